/*
 * Gives rewritten classes one static entry point so that objects and classes from different
 * reloaded versions of a module can work together. Identity, cast and assignability checks are
 * routed through ReloadModule correspondence or through an optional checker. Forwarded methods and
 * constructors get accessors built against the target version, and marker arguments and return
 * values pass through convertArgument. Field and static-state helpers move values between
 * corresponding objects or classes using generated state flags. Arrays whose leaf type is a marker
 * reach other versions as empty proxy arrays; arrayLoad, arrayStore and arrayLength redirect
 * element access on a proxy to the original array.
 */
package org.netbeans.reload;

import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.reload.instrument.BootTransformer;
import org.netbeans.reload.instrument.field.StaticFieldUtil;
import org.netbeans.reload.util.ArrayList;
import org.netbeans.reload.util.Arrays;
import org.netbeans.reload.util.HashMap;
import org.netbeans.reload.util.IdentityHashMap;

import sun.reflect.ConstructorAccessor;
import sun.reflect.MethodAccessor;
import sun.reflect.Reflection;
import sun.reflect.ReflectionFactory;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public final class ReloadFacade {
    
    public static final boolean DEBUG = false;

    /**
     * Shared zero-length array, used as the argument list for no-argument accessor calls and as
     * the parameter types for the getter lookup in getStaticValue.
     */
    private static final Class[] emptyParam = new Class[0];
    private static Map<ClassLoader,InstanceSet> namespaceInstances = new HashMap<ClassLoader, InstanceSet>(100);
    /**
     * When non-null, notEquals, cast, checkCast and asSubClass delegate to it; when null they fall
     * back to plain Java semantics.
     */
    private static ICorrespondenceChecker checker;
    private static boolean isUpdateInProgress = false;

    private ReloadFacade() {}
    
    public static void startUpdateProcess(){
        isUpdateInProgress = true;
    }
    
    public static void updateProcessDone(){
        isUpdateInProgress = false;
    }
       
    /**
     * The cast to Reload$Marker happens before any module lookup, so a non-marker obj throws
     * ClassCastException here.
     */
    public static void addActiveInstance(ClassLoader cl, Object obj) {
        addNewInstance(cl, (Reload$Marker) obj);
    }
    
    /**
     * An instance whose class loader has no registered module is dropped without notice.
     */
    public static void addNewInstance(ClassLoader cl, Reload$Marker marker) {
        ReloadModule rm = ReloadModule.getModuleFromClassLoader(cl);
        if (rm != null) {
            rm.addActiveInstance(marker);
        }
    }

    /**
     * Unlike addNewInstance there is no null check, so a loader with no module makes this throw
     * NullPointerException.
     */
    public static Iterator getInstanceList(ClassLoader cl) {
        ReloadModule rm = ReloadModule.getModuleFromClassLoader(cl);
        return rm.getActiveInstances();
    }
    /**
     * Non-marker objects always count as current; for a marker the answer comes from the module of
     * its own class loader.
     */
    public static boolean isCurrentVersion(Object obj){
        if (obj instanceof Reload$Marker)
            return ReloadModule.getModuleFromClassLoader(obj.getClass().getClassLoader()).isCurrent();
        return true;
    }
    
    /**
     * Removes Reload$Marker from an interface list by copying all but the last entry and, if the
     * marker was not last, moving the last entry into its slot. Example: [A, Marker, B] copies to
     * [A, Marker], then slot 1 takes B, giving [A, B]. A list without the marker, or an empty one,
     * is returned unchanged. Only the first marker entry is replaced.
     */
    public static Class[] getInterfaces(Class[] cls){
        if (cls.length == 0) return cls;
        Class[] res = Arrays.copyOf(cls,cls.length-1);
        if (cls[cls.length-1] == Reload$Marker.class) return res;
        for (int i = 0; i < res.length; i++) {
            if (res[i] == Reload$Marker.class){
                res[i] = cls[cls.length-1];
                return res;
            }
        }
        return cls;
    }

    /**
     * Reload$Marker is reported as not an interface so that it stays hidden from interface checks.
     */
    public static boolean isInterface(Class cls) {
        return (cls != Reload$Marker.class && cls.isInterface());
    }
    
    public static boolean isCurrentStatic(Class<?> cl){
        return ReloadModule.getModuleFromClassLoader(cl.getClassLoader()).isCurrent();
    }
    
    /**
     * The marker is asked to refresh its current link before the link is read. A proxy that is not
     * a marker throws ClassCastException.
     */
    public static Object getCurrentInstance(Object proxy) {
        Reload$Marker marker = (Reload$Marker) proxy;
        marker.reload$$updateMe();
        return marker.reload$getCurrent();
    }
    
    public static boolean notEquals(Object o1, Object o2){
        if (checker != null) return checker.notEquals(o1, o2);
        // With no checker installed, the objects are compared by identity.
        return o1 != o2;
    }
    
    /**
     * With no checker, Class.cast throws ClassCastException on a mismatch and returns null
     * unchanged.
     */
    public static Object cast(Class<?> castTo, Object toCast){
        if (checker != null) return checker.cast(castTo, toCast);
        return castTo.cast(toCast);
    }
    
    /**
     * With no checker the object is returned as is, with no type check at all.
     */
    public static Object checkCast(Object toCast, Class<?> castTo){
        if (checker != null) return checker.checkCast(toCast,castTo);
        return toCast;
    }
    
    /**
     * Plain assignability is tried first. Only when it fails and both classes are markers is
     * assignFrom mapped by name to its counterpart in the snapshot of its module that cl's module
     * sees, and that counterpart tested instead.
     */
    public static boolean isAsignableFrom(Class<?> cl, Class<?> assignFrom){
        // check sub-class 
        boolean ret = cl.isAssignableFrom(assignFrom);
        if (ret) return ret; 

        // final check: different correspondence or completely irrelevant
        if (Reload$Marker.class.isAssignableFrom(cl) && Reload$Marker.class.isAssignableFrom(assignFrom)){
            // resolve the class that corresponds to assignFrom in the snapshot seen by cl
            ReloadModule clModule = ReloadModule.getModuleFromClassLoader(cl.getClassLoader());
            ReloadModule fromModule = ReloadModule.getModuleFromClassLoader(assignFrom.getClassLoader());
            ReloadModule snapshotModule = clModule.getSnapShotModule(fromModule);

            // The lookup is by name, so a class with no same-named counterpart in the snapshot
            // keeps the false result.
            Class targetClass = snapshotModule.getTargetClass(assignFrom.getName());

            if (targetClass == null) return ret;
            return cl.isAssignableFrom(targetClass);
        }
        // For a non-marker pair this repeats the first check, so the result here is false.
        return cl.isAssignableFrom(assignFrom);
    }
    
    /**
     * A null object or a null class gives false. Otherwise the object's runtime class goes through
     * the version-aware assignability check.
     */
    public static boolean isInstance(Class<?> cl, Object obj){
        return (obj != null && cl != null)?ReloadFacade.isAsignableFrom(cl,obj.getClass()) : false;
    }
    
    public static Class<?> asSubClass(Class<?> c1, Class<?> c2){
        if (checker != null) return checker.asSubClass(c1, c2);
        return c1.asSubclass(c2);
    }
    
    /**
     * True means the two are treated as different. Before any reload (globalReloadId 0) this is
     * plain reference inequality. Two marker classes are the same when checkClassCmp finds that
     * they correspond.
     */
    public static boolean ifAcmp(Object o1, Object o2) {
        if (ReloadModule.globalReloadId == 0) {
            return o1 != o2;
        }
        if (o1 == o2) {
            return false;
        }
        if (o1 instanceof Class && o2 instanceof Class) {
            if (Reload$Marker.class.isAssignableFrom((Class) o1) && Reload$Marker.class.isAssignableFrom((Class) o2)) {
                return !checkClassCmp((Class) o1, (Class) o2);
            }
        }
        if (o1 instanceof Reload$Marker && o2 instanceof Reload$Marker) {
            return ifAcmpMarker((Reload$Marker) o1, (Reload$Marker) o2);
        }
        return o1 != o2;
    }

    /**
     * Marker instances are still compared by reference, so two corresponding versions of one
     * object count as different here.
     */
    private static boolean ifAcmpMarker(Reload$Marker o1, Reload$Marker o2) {
        return o1 != o2;
    }

    /** Two versions of one class: the same name, in versions of the same module. */
    private static boolean checkClassCmp(Class cl1, Class cl2){
        return cl1.getName().equals(cl2.getName()) && ReloadModule.getModuleFromClassLoader(cl1.getClassLoader()).correspondsTo(ReloadModule.getModuleFromClassLoader(cl2.getClassLoader()));
    }
       
    /**
     * Each call constructs a new ReloadModule for the given loader and module name.
     */
    public static ReloadModule registerClassLoader(ClassLoader cl, String moduleName) {
        return new ReloadModule(cl, moduleName);
    }
    
    /**
     * Converts a marker object to the version known to the given class.
     * 
     * @param obj
     * @param clazz
     * @return 
     */
    public static Object getKnownVersion(Object obj, Class clazz){
        // Non-marker values, including arrays and null, pass through unchanged. By contrast,
        // convertArgument would also convert arrays.
        if (obj instanceof Reload$Marker) obj = convertArgument(obj, clazz);
        return obj;        
    }
        
    /**
     * Converts a marker object to the version known to the class that called the calling method.
     * @param obj
     * @return 
     */
    public static Object getKnownVersion(Object obj){
        // Depth 3 skips Reflection, this method and the method that called it, which gives the
        // class that called that method: for the forwarding code of a boot class, which belongs to
        // no module, the caller of the boot method. Adding a wrapper in between shifts the depth
        // and resolves the wrong class.
        return getKnownVersion(obj, Reflection.getCallerClass(3));
    }
    
    
    /**
     * Maps a type to the same-named class in the module of target's loader and keeps the array
     * depth. For Foo[][] it strips two levels, looks up Foo's counterpart Foo', then wraps twice
     * with Array.newInstance(type, 0).getClass() to get Foo'[][]. Non-marker types, including
     * primitives and arrays of them, come back unchanged. A failed lookup prints its stack trace
     * and returns the original type.
     */
    private static Class<?> convertParamType(Class<?> param, Class<?> target) {
        ReloadModule targetModule = ReloadModule.getModuleFromClassLoader(target.getClassLoader());
        Class<?> orgParam = param;
        try {
            if (param.isArray()) {
                int arraydepth = 0;
                while (param.isArray()) {
                    arraydepth++;
                    param = param.getComponentType();
                }
                if (!Reload$Marker.class.isAssignableFrom(param)) {
                    return orgParam;
                }
                Class<?> type = targetModule.getClass(param);
                for (int i = 0; i < arraydepth; i++) {
                    type = Array.newInstance(type, 0).getClass();
                }
                return type;
            } else if (!Reload$Marker.class.isAssignableFrom(param)) {
                return orgParam;
            }
            return targetModule.getClass(param);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            return orgParam;
        }
    }

    

    /**
     * Builds raw MethodAccessor and ConstructorAccessor objects directly from reflected members;
     * every accessor lookup in this class goes through it.
     */
    static ReflectionFactory rf = ReflectionFactory.getReflectionFactory();
    /**
     * Overwrites the caller's paramtypes array in place with the converted types, so the caller
     * sees target-version classes afterwards. A method that cannot be found yields null, and the
     * invoke methods turn that into IllegalClassFormatException.
     */
    public static final MethodAccessor getAccessorWithParams(String methodName, Class<?> target, Class<?>[] paramtypes) {
        {            // replace all reloadmarker classes with target correspondence classes
            int i = 0;
            for (Class<?> c : paramtypes) {
                paramtypes[i++] = convertParamType(c, target);
            }
        }

        try {
            Method m = findMethod(target, methodName, paramtypes);
            if (m == null){
                return null;
            }
            return rf.newMethodAccessor(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passing null parameter types makes getDeclaredMethod match a method with no parameters.
     */
    public static final MethodAccessor getAccessorNoParams(String methodName, Class<?> target) {
        try {
            Method m = findMethod(target, methodName, null);
            if (m == null){
                return null;
            }
            return rf.newMethodAccessor(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Searches declared methods, including non-public ones, from target up the superclass chain
     * and stops after Object. Interface methods are not searched. A chain that reaches null
     * without passing Object, as for an interface, ends in a NullPointerException that the callers
     * catch.
     */
    private static Method findMethod(Class target, String methodName, Class[] params) {
        try {
            return target.getDeclaredMethod(methodName, params);
        } catch (NoSuchMethodException e) {
            if (target != Object.class) {
                return findMethod(target.getSuperclass(), methodName, params);
            }
        }
        return null;
    }

    /**
     * Uses the same lookup as getAccessorWithParams, but takes the parameter types as given, with
     * no conversion to the target version.
     */
    public static final MethodAccessor getAccessorPrimitive(String methodName, Class<?> target, Class<?>[] paramtypes) {
        try {
            if (target == null) System.out.println("the target was null!!");
            Method m = findMethod(target, methodName, paramtypes);
            if (m == null){
                return null;
            }
            return rf.newMethodAccessor(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts each argument in place to the version known to targetClass, invokes the accessor,
     * and converts a non-null result back to the version invokerClass knows. An
     * InvocationTargetException is unwrapped, so the forwarded method's own exception reaches the
     * caller as if it had been thrown directly.
     */
    public static final Object invokeWithParams(MethodAccessor ma,  Object target, Class<Reload$Marker> targetClass,Class invokerClass, Object[] params) throws Throwable {
        if (ma == null)
            throw new java.lang.instrument.IllegalClassFormatException("Error in method-forwarding, destination method not found.");
        Object ret = null;
        int length = params.length;
        for (int i = 0; i < length; i++) {
            params[i] = convertArgument(params[i], targetClass);
        }
        try {
            ret = ma.invoke(target, params);
            if (ret == null){
                return null;
            }
        } catch (InvocationTargetException e) {
            throw e.getCause()!=null?e.getCause():e;
        }
        
        return convertArgument(ret,invokerClass);
    }

    /**
     * Primitive arrays cannot hold markers and are returned as is. All other arrays go through
     * arrayGetVersion.
     */
    private static Object convertArray(Object object, Class<?> targetClass){
        if (object.getClass().isArray() && !object.getClass().getComponentType().isPrimitive()){
            return arrayGetVersion((Object[]) object,targetClass);
        }
        return object;
    }
    
    /**
     * emptyParam is typed as Class[], but here it serves only as a zero-length argument list.
     */
    public static final void invokeSimpleVoid(MethodAccessor ma, Object target) throws Throwable {
        if (ma == null){
            throw new java.lang.instrument.IllegalClassFormatException("Error in method-forwarding, destination method not found.");
        }
        ma.invoke(target, emptyParam);
    }

    /**
     * The result is returned as the accessor produces it: boxed for primitives and not passed
     * through convertArgument.
     */
    public static final Object invokeSimplePrimitive(MethodAccessor ma, Object target) throws Throwable {
        if (ma == null){
            throw new java.lang.instrument.IllegalClassFormatException("Error in method-forwarding, destination method not found.");
        }
        return ma.invoke(target, emptyParam);
    }


    /**
     * Arguments and result pass through unchanged, with no version conversion.
     */
    public static final Object invokePrimitiveParams(MethodAccessor ma, Object target, Object[] params) throws Throwable {
        if (ma == null){
            throw new java.lang.instrument.IllegalClassFormatException("Error in method-forwarding, destination method not found.");
        }
        return ma.invoke(target, params);
    }


    /**
     * Converts marker parameter types in place, like getAccessorWithParams, but inline and without
     * array handling, so arrays of markers keep their original type. A failed class lookup leaves
     * that slot as it was after printing the class name. Any failure to find or build the
     * constructor returns null.
     */
    public static final ConstructorAccessor getConAccessorWithParams(Class<?> target, Class<?>[] paramTypes) {
        {
            int i = 0;
            ReloadModule targetModule = ReloadModule.getModuleFromClassLoader(target.getClassLoader());
            for (Class<?> c : paramTypes) {
                if (Reload$Marker.class.isAssignableFrom(c)) {
                    try {
                        paramTypes[i] = targetModule.getClass(c);
                    } catch (Exception e) {
                        System.out.println("could not load class: " + c.getName());
                    }
                }
                i++;
            }
        }
        try {
            return rf.newConstructorAccessor(target.getDeclaredConstructor(paramTypes));
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Builds the new-version instance for an existing caller object. Arguments are converted to
     * targetClass's version, the instance is created, recorded in caller's module as corresponding
     * to caller, and set as caller's current version. Failures after the null check are printed
     * and swallowed, so a failed construction leaves caller without a new current version.
     */
    public static void invokeNewConstructor(ConstructorAccessor ca, Reload$Marker caller, Class<?> targetClass, Object[] params) throws Throwable {
        if (ca == null) {
                throw new java.lang.instrument.IllegalClassFormatException("Error in method-forwarding, destination method not found.");
        }

        try {
            int length = params.length;
            for (int i = 0; i < length; i++) {
                params[i] = convertArgument(params[i], targetClass);
            }
            Reload$Marker newInstance = (Reload$Marker) ca.newInstance(params);
            
            caller.reload$$getReloadModule().addCorrespondence(caller, newInstance);
            caller.reload$setCurrent(newInstance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Markers go to convertMarker and non-primitive arrays to the proxy mechanism; null and every
     * other value pass through unchanged.
     */
    public static final Object convertArgument(Object object, Class<?> caller){
        if (object instanceof Reload$Marker){
            return convertMarker((Reload$Marker) object, caller);
        } else if (object != null && object.getClass().isArray()){
            return convertArray(object,caller);
        }
        return object;
    }

    
    
    /**
     * Before any reload (globalReloadId 0), and for a caller whose class loader has no module, the
     * marker is returned as is. Otherwise it is converted into the snapshot of the marker's module
     * that the caller's module sees through getSnapShotModule. A marker with no module is only
     * reported on the console before the call on it.
     */
    public static final Object convertMarker(Reload$Marker marker, Class<?> callerClass) {
        if (ReloadModule.globalReloadId == 0) return marker;
        ReloadModule callerModule = ReloadModule.getModuleFromClassLoader(callerClass.getClassLoader());
        if (callerModule == null){
            return marker;
        }
        ReloadModule rm = marker.reload$$getReloadModule();
        if (rm == null) System.out.println("the reload module was null!!");
        return rm.convertToModule(marker, callerModule.getSnapShotModule(rm));
    }


    /**
     * Works like findMethod, but when no class up to Object declares the field, the
     * NoSuchFieldException thrown at Object is rethrown.
     */
    private static Field findField(Class owner, String fieldName) throws NoSuchFieldException {
        try {
            return owner.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            if (owner != Object.class) {
                return findField(owner.getSuperclass(), fieldName);
            } else {
                throw e;
            }
        }
    }

    /**
     * Writes the value into the field declared by bootClass on the current version of owner, so
     * state set through an older reference lands on the object that now holds it. Any failure,
     * including a non-marker owner, is printed and ignored.
     */
    public static void bootPutField(Object owner, Object value, String fieldName, Class bootClass){
        try {
            Reload$Marker current = getCurrentVersion((Reload$Marker) owner);
            Field field = findField(bootClass, fieldName);
            UnsafeAccessField.setFieldValue(field,current,value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Tries the cached current link first and asks the marker to update only when that link is
     * null. As a last resort it falls back to the marker itself, so a non-null marker never yields
     * null.
     */
    public static Reload$Marker getCurrentVersion(Reload$Marker marker) {
        // dig out the "right object" to set the state on
        Reload$Marker current = marker.reload$getCurrent();
        if (current == null) {
            marker.reload$$updateMe();
            current = marker.reload$getCurrent();
            if (current == null) {
                current = marker;
            }
        }
        return current;
    }
    
    /**
     * Starts from the superclass of from's class and climbs to the first class BootTransformer
     * reports as a boot class. It then copies every instance field declared from that class up to,
     * but not including, Object from from to to. Fields declared in the reloadable subclasses are
     * not copied. The same Field objects are used on both objects, so to must be an instance of
     * those boot classes too.
     */
    public static void transferBootState(Reload$Marker from, Reload$Marker to){
        Class clazz = from.getClass().getSuperclass();
        BootTransformer bootTransformer = BootTransformer.getInstance();
        while (!bootTransformer.isBootClass(clazz)){
            clazz = clazz.getSuperclass();
        }
        while (clazz != Object.class){
            for (Field field1 : clazz.getDeclaredFields()) {
                if (!Modifier.isStatic(field1.getModifiers())){
                    UnsafeAccessField.setFieldValue(field1,to,UnsafeAccessField.getFieldValue(field1,from));
                }
            }
            clazz = clazz.getSuperclass();
        }
    }
    
    /**
     * Reading counterpart of bootPutField. A failure returns null, which cannot be told apart from
     * a stored null.
     */
    public static Object bootGetField(Object owner, String fieldName, Class bootClass){
        try {
            Reload$Marker current = getCurrentVersion((Reload$Marker) owner);
            Field field = findField(bootClass, fieldName);
            return UnsafeAccessField.getFieldValue(field,current);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Pulls the value of one instance field into owner from a corresponding object of another
     * version. The fast path walks the correspondents from the end of the list and takes the first
     * whose reload$$hasState is false: it clears that object's state, converts the value to
     * owner's version and stores it with reload$$setState. If none qualifies, the slow path finds,
     * by reflection, a correspondent whose boolean state field is false and copies its converted
     * field value. It then sets owner's flag to false and the source's flag to true.
     */
    public static void findAndUpdateState(Object owner, String fieldName, String stateFieldName, String fieldClassName){
        ReloadModule rm = ((Reload$Marker)owner).reload$$getReloadModule();
        // A marker whose module link is not yet set falls back to the module of its class loader.
        if (rm == null) rm = ReloadModule.getModuleFromClassLoader(owner.getClass().getClassLoader());
        ArrayList<Reload$Marker> correspondingObjects = rm.getCorrespondingObjects(owner);
        for (int index = correspondingObjects.size() -1 ; index >= 0; index--){
            Reload$Marker marker = correspondingObjects.get(index);
            if (marker != owner){
                // only update if this isn't the object we already have the data for
                if (!marker.reload$$hasState(fieldClassName,fieldName))
                {
                    Object value = marker.reload$$clearState(fieldClassName,fieldName);
                    value = convertArgument(value,owner.getClass());
                    ((Reload$Marker) owner).reload$$setState(fieldClassName, fieldName, value);
                    return;
                }
            }
        }

        // Reached only when no correspondent passed the fast-path check.
        System.out.println("findAndUpdateState: Failed fast update on "+fieldName+" for "+owner.getClass().getName());
        
        // slow path: copy the field value reflectively from a corresponding object
        Field myField;
        Field myState;
        try{
            myField = findField(owner.getClass(),fieldName);   
            myState = findField(owner.getClass(),stateFieldName);
            myField.setAccessible(true);
            myState.setAccessible(true);            
        } catch (NoSuchFieldException noSuchFieldException){
            noSuchFieldException.printStackTrace();
            return;
        }
        
        // The list is fetched again and walked from the front this time. The first correspondent
        // with a false flag supplies the value, and the method returns after that one copy.
        for (Reload$Marker marker : rm.getCorrespondingObjects(owner)){
            if (marker != owner){
                try {
                    Field state = findField(marker.getClass(),stateFieldName);
                    // A correspondent that lacks the field or its state field throws
                    // NoSuchFieldException, which is skipped silently so the next correspondent is
                    // tried.
                    if (!((Boolean)UnsafeAccessField.getFieldValue(state,marker))){ // check for initializedState
                        Field field = findField(marker.getClass(),fieldName);
                        field.setAccessible(true);
                        Object value = UnsafeAccessField.getFieldValue(field, marker);
                        value = convertArgument(value, owner.getClass());
                        UnsafeAccessField.setFieldValue(myField, owner, value); 
                        UnsafeAccessField.setFieldValue(myState, owner, false); // clear the state flag
                        UnsafeAccessField.setFieldValue(state, marker, true); // set and mark as initialized
                        return;
                    }
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace(System.out);
                } catch (NoSuchFieldException ex) {
                }
            }
        }
    }

    /**
     * Marks the field as taken on corresponding objects without copying anything. The fast path
     * clears the state of the first qualifying correspondent from the end of the list and returns.
     * Otherwise the slow path sets the state flag to true on every correspondent whose flag is
     * false; unlike the fast path, it does not stop at the first match.
     */
    public static void clearStates(Object owner, String fieldName, String stateFieldName, String fieldClassName){
        ReloadModule rm = ((Reload$Marker)owner).reload$$getReloadModule();
        if (rm == null) rm = ReloadModule.getModuleFromClassLoader(owner.getClass().getClassLoader());
        
        ArrayList<Reload$Marker> correspondingObjects = rm.getCorrespondingObjects(owner);
        for (int index = correspondingObjects.size() -1 ; index >= 0; index--){
            Reload$Marker marker = correspondingObjects.get(index);
            if (marker != owner){
                // only update if this isn't the object we already have the data for
                if (!marker.reload$$hasState(fieldClassName,fieldName))
                {
                    marker.reload$$clearState(fieldClassName,fieldName);
                    return;
                }
            }
        }
        // slow path: mark the state fields of corresponding objects reflectively
        System.out.println("clearStates: Failed fast update on "+fieldName+" for "+owner.getClass().getName());
        
        for (Reload$Marker marker : rm.getCorrespondingObjects(owner)){
            if (marker != owner){
                try {
                    Field field = findField(marker.getClass(),fieldName);
                    Field state = findField(marker.getClass(),stateFieldName);
                    if (!((Boolean)UnsafeAccessField.getFieldValue(state,marker))){ // check for initializedState
                        field.setAccessible(true);
                        UnsafeAccessField.setFieldValue(state, marker, true); // set and mark as initialized
                    }
                } catch (IllegalArgumentException ex) {
                    Logger.getLogger(ReloadFacade.class.getName()).log(Level.SEVERE, null, ex);
                } catch (NoSuchFieldException ex) {
                }
            }
        }        
        
    }
    
        
    /**
     * Caches of generated getter and setter accessors, keyed first by the resolved declaring class
     * and then by method name. Entries are added on first use, and nothing in this class removes
     * them.
     */
    private final static IdentityHashMap<Class,IdentityHashMap<String, MethodAccessor>> getters = new IdentityHashMap<Class,IdentityHashMap<String, MethodAccessor>>();
    private final static IdentityHashMap<Class,IdentityHashMap<String, MethodAccessor>> setters = new IdentityHashMap<Class,IdentityHashMap<String, MethodAccessor>>();
    
    /**
     * Resolves declaringClass to the version matching owner: owner's own class when the names
     * match, otherwise the counterpart in owner's module. It then finds, caches and invokes a
     * static accessor taking (Object, Class) with owner and the resolved class. The result is
     * converted to the version known to the original declaring class. Errors are logged and yield
     * null.
     */
    public static Object invokeGetField(Reload$Marker owner, String methodName, Class declaringClass){
        Object value = null;
        Class callingClass = declaringClass;
        try {
            Class ownerClass = owner.getClass();
            if (ownerClass.getName() == declaringClass.getName()){
                declaringClass = ownerClass;
            } else {            
                declaringClass = convertParamType(declaringClass, ownerClass);
            }
            
            IdentityHashMap<String,MethodAccessor> map = getters.get(declaringClass); 
            if (map == null) {
                map = new IdentityHashMap<String, MethodAccessor>();
                getters.put(declaringClass, map);
            }
            MethodAccessor m = map.get(methodName);
            if (m == null){
                Method method = findMethod(declaringClass, methodName, new Class[]{Object.class,Class.class});
                // A missing accessor is turned into a NullPointerException, so the shared handler
                // logs it and null is returned.
                if (method == null) throw new NullPointerException();
                m = rf.newMethodAccessor(method);
                map.put(methodName, m);
            }
            value = m.invoke(null, new Object[]{owner,declaringClass});
            value = convertArgument(value, callingClass);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            Logger.getLogger(ReloadFacade.class.getName()).log(Level.SEVERE, null, ex);
        }
        return value;
    }
    
    /**
     * Converts the argument to owner's version, resolves declaringClass as invokeGetField does,
     * and calls a static accessor taking (Object, paramType, Class). paramType is converted only
     * on a cache miss, because the cache key is the method name alone.
     */
    public static void invokeSetField(Reload$Marker owner, String methodName,Object argument, Class paramType, Class declaringClass){
        try {
            Class ownerClass = owner.getClass();
            argument = convertArgument(argument, ownerClass);
            if (ownerClass.getName() == declaringClass.getName()){
                declaringClass = ownerClass;
            } else {
                declaringClass = convertParamType(declaringClass, ownerClass);
            }
            
            IdentityHashMap<String,MethodAccessor> map = setters.get(declaringClass);
            if (map == null) {
                map = new IdentityHashMap<String, MethodAccessor>();
                setters.put(declaringClass, map);
            }
            MethodAccessor m = map.get(methodName);
            if (m == null){
                paramType = convertParamType(paramType,ownerClass);
                Method method = findMethod(declaringClass, methodName, new Class[]{Object.class,paramType,Class.class});
                if (method == null) throw new NullPointerException();
                m = rf.newMethodAccessor(method);
                map.put(methodName, m);
            }
            m.invoke(null, new Object[]{owner,argument,declaringClass});
        } catch (Exception ex) {
            Logger.getLogger(ReloadFacade.class.getName()).log(Level.SEVERE, null, ex);
        }
        return;
    }

    /**
     * Maps each proxy array to the original array it stands for.
     */
    private static HashMap<Object[],Object[]> arrayProxyMap = new HashMap<Object[], Object[]>();
    /**
     * For each original array, records the proxy already made per target module, so repeated
     * conversions for one module reuse one proxy. Nothing in this class removes entries, so
     * originals and proxies stay reachable.
     */
    private static HashMap<Object[],HashMap<ReloadModule,Object[]>> arrayEnvMap = new HashMap<Object[], HashMap<ReloadModule,Object[]>>();
    
    private static boolean arrayIsProxy(Object[] a){
        return arrayProxyMap.containsKey(a);
    }

    private static Object[] arrayOriginal(Object[] a){
        if (arrayIsProxy(a)) 
            return arrayProxyMap.get(a);
        return a;
    }
    
    /**
     * Finds the innermost component type. Arrays whose leaf type is not a marker, such as Object[]
     * or String[][], are returned unchanged even if they hold marker elements.
     */
    private static Object[] arrayGetVersion(Object[] a, Class<?> targetClass){
        Class<?> componentType = a.getClass().getComponentType();
        while (componentType.isArray()){
            componentType = componentType.getComponentType();
        }
        if (!Reload$Marker.class.isAssignableFrom(componentType)) 
            return a; // only support reload marker at component positions for now
        return arrayZeroCopy(a,targetClass);
    }

    /**
     * Always resolves a proxy to its original first, so proxies never chain. The proxy is a
     * zero-length array of the target version's component type: it holds no elements, and
     * arrayLoad, arrayStore and arrayLength redirect access on it to the original. Example: a
     * Foo[] of length 5 passed to module M becomes a Foo'[0], and arrayLength reports 5 for it.
     */
    private static Object[] arrayZeroCopy(Object[] a, Class<?> targetClass){
        a = arrayOriginal(a);
        
        if (!arrayEnvMap.containsKey(a))
            arrayEnvMap.put(a, new HashMap<ReloadModule, Object[]>());
        HashMap<ReloadModule, Object[]> map = arrayEnvMap.get(a);
        ReloadModule targetEnviroment = ReloadModule.getModuleFromClassLoader(targetClass.getClassLoader());
        Object[] returnArray = map.get(targetEnviroment); 
        if (returnArray == null){
            Class originalType = a.getClass().getComponentType();
            
            Class targetArrayType = convertParamType(originalType, targetClass);
            // empty proxy array; element access is redirected to the original array
            returnArray = (Object []) Array.newInstance(targetArrayType, 0);
            map.put(targetEnviroment, returnArray);
        }
        // Put again on every call, which rewrites the same mapping when the proxy came from the
        // cache.
        arrayProxyMap.put(returnArray, a);
        return returnArray;
    }
    
    private static Object[] arrayActiveVersion(Object[] a){
        if (arrayIsProxy(a)) 
            return arrayOriginal(a);
        return a;
    }
    
    /**
     * For a proxy, reads from the original and converts the element to the version of the proxy's
     * component type. The index is checked against the original's length, not the proxy's zero
     * length. A non-proxy array is read directly.
     */
    public static Object arrayLoad(Object[] a, int index){
        if (arrayIsProxy(a)){
            Object[] a2 = arrayActiveVersion(a);
            Object value = a2[index];
            if (a2 != a){
                value = convertArgument(value, a.getClass().getComponentType());
            }
            return value;
        }
        return a[index];
    }

    /**
     * Writes through a proxy into the original. The value is first converted to the original's
     * component type, because an instance of another version's class is not assignable there and
     * the store would raise ArrayStoreException.
     */
    public static void arrayStore(Object[] a, int index, Object value){
        if (arrayIsProxy(a)){
            // use active version
            Object[] a2 = arrayActiveVersion(a);
            // convert iff a2 is targetVersion
            if (a2 != a){
                value = convertArgument(value, a2.getClass().getComponentType());
            }
            a = a2;
        }
        a[index] = value;
    }

    /**
     * A proxy reports the length of its original array; any other array reports its own length.
     */
    public static int arrayLength(Object[] a){
        if (arrayIsProxy(a)) 
            a = arrayActiveVersion(a);
        return a.length;
    }
    
    /**
     * Maps clazz by name to its counterpart in the target module of clazz's module. A class whose
     * loader has no module throws NullPointerException here, which the static accessors below
     * catch.
     */
    public static Class getCurrentClass(Class clazz){
        ReloadModule module = ReloadModule.getModuleFromClassLoader(clazz.getClassLoader());
        return module.getTargetModule().getClass(clazz);
    }
    
    /**
     * Only static fields of interfaces can be read directly.
     * @param clazz
     * @return 
     */
    public static boolean canReadStaticDirectly(Class clazz){
        // Only interfaces qualify, since their static fields are read in place rather than through
        // generated accessors.
        if (clazz.isInterface()) return true;
        return false;
    }

    /**
     * Reads a static field through a generated getter on the current version of clazz;
     * StaticFieldUtil names the getter when passed true. The value is converted back to clazz's
     * version. Any failure is printed and returns null.
     */
    public static Object getStaticValue(Class clazz, String fieldName){
        // generate accessor name
        
        try {
            //setup the method signature to lookup
            Class currentClass = getCurrentClass(clazz);
            Method m = findMethod(currentClass, StaticFieldUtil.generateAccessorName(fieldName, true),emptyParam);
            m.setAccessible(true);
            // invoke using standardreflection
            return convertArgument(m.invoke(null), clazz);
        } catch (Exception e){
            e.printStackTrace(System.out);
            return null;
        }
    }
    
    /**
     * Converts both the value and the parameter type to the current version before the lookup,
     * because getDeclaredMethod matches parameter types exactly and the generated setter takes the
     * current version's class.
     */
    public static void setStaticValue(Class clazz, String fieldName, Class paramClass, Object value){
        // generate accessor name
        
        try {
            //setup the method signature to lookup
            Class currentClass = getCurrentClass(clazz);
            value = convertArgument(value, currentClass);
            paramClass = convertParamType(paramClass, currentClass);
            Method m = findMethod(currentClass, StaticFieldUtil.generateAccessorName(fieldName, false),new Class[]{paramClass});
            m.setAccessible(true);
            // invoke using standardreflection
            m.invoke(null, value);
        } catch (Exception e){
            e.printStackTrace(System.out);
        }
    }
    
    
    /**
     * For each corresponding class other than clazz whose static state flag is false, sets the
     * flag to true and nulls a reference-typed field. Primitive fields keep their value. A missing
     * field is reported on the console, and the next class is tried.
     */
    public static void clearStaticState(Class clazz, String fieldName){
System.out.println("clearing state for "+fieldName);        
        ReloadModule rm = ReloadModule.getModuleFromClassLoader(clazz.getClassLoader());
        String stateFieldName = StaticFieldUtil.generateStateFieldName(fieldName);
        
            for (Class cl : rm.getCorrespondingClasses(clazz)) {
                if (clazz == cl) {
                    continue;
                }
                try {
                    Field field = findField(cl, fieldName);
                    Field state = findField(cl, stateFieldName);
                    if (!((Boolean) UnsafeAccessField.getFieldValue(state, null))) { // check for initializedState
                        field.setAccessible(true);
                        UnsafeAccessField.setFieldValue(state, null, true); // set and mark as initialized
                        if (!field.getType().isPrimitive()){
                            UnsafeAccessField.setFieldValue(field, null, null);
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    Logger.getLogger(ReloadFacade.class.getName()).log(Level.SEVERE, null, ex);
                } catch (NoSuchFieldException ex) {
                    System.out.println("caught a field not found exception...");
                }
            }        
    }
    
    /**
     * Static counterpart of the slow path in findAndUpdateState. It copies the field from each
     * corresponding class whose flag is false into clazz, converting to clazz's version, and flips
     * both flags. It does not stop after the first copy, so when several classes qualify the last
     * one visited wins.
     */
    public static void findAndUpdateStaticState(Class clazz, String fieldName) {
        ReloadModule rm = ReloadModule.getModuleFromClassLoader(clazz.getClassLoader());
        String stateFieldName = StaticFieldUtil.generateStateFieldName(fieldName);
        Field myField;
        Field myState;
        try {
            myField = findField(clazz, fieldName);
            myState = findField(clazz, stateFieldName);
            myField.setAccessible(true);
            myState.setAccessible(true);
        } catch (NoSuchFieldException noSuchFieldException) {
            noSuchFieldException.printStackTrace();
            return;
        }
        
        for (Class cl : rm.getCorrespondingClasses(clazz)) {
            if (clazz == cl) {
                continue;
            }
            try {
                Field field = findField(cl, fieldName);
                Field state = findField(cl, stateFieldName);
                if (!((Boolean) UnsafeAccessField.getFieldValue(state, null))) { // check for initializedState
                    field.setAccessible(true);
                    Object value = UnsafeAccessField.getFieldValue(field, null);
                    value = convertArgument(value, clazz);
                    UnsafeAccessField.setFieldValue(myField, null, value);
                    UnsafeAccessField.setFieldValue(myState, null, false); // clear the state flag
                    UnsafeAccessField.setFieldValue(state, null, true); // set and mark as initialized
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace(System.out);
            } catch (NoSuchFieldException ex) {
                ex.printStackTrace(System.out);
            }
        }
    }
    
    /**
     * Drops only fields that are both synthetic and named with the reload$ prefix. A synthetic
     * field with another name, or a non-synthetic reload$ field, is kept. Order is preserved.
     */
    public static Field[] filterReloadFields(Field[] fields){
            ArrayList<Field> list = new ArrayList<Field>();
            for (Field f : fields){
                if (!f.isSynthetic() || !f.getName().startsWith("reload$")) {
                list.add(f);
                }
            }
            return list.toArray(new Field[list.size()]);
    }

    /**
     * Applies the same rule as filterReloadFields: only methods that are both synthetic and
     * prefixed reload$ are dropped.
     */
    public static Method[] filterReloadMethods(Method[] methods){
            ArrayList<Method> list = new ArrayList<Method>();
            for (Method m : methods){
                if (!m.isSynthetic() || !m.getName().startsWith("reload$")){
                    list.add(m);
                }
            }
            return list.toArray(new Method[list.size()]);
    }

    /**
     * Returns the marker's own reload$$hashCode only when objHash equals the marker's
     * reload$$identityHashCode and the stored hash is non-zero. In every other case objHash comes
     * back unchanged, including when the marker calls throw, which is printed.
     */
    public static int getHashCode(Object obj, int objHash){
        if (obj instanceof Reload$Marker){
            try {
                Reload$Marker marker = (Reload$Marker) obj;
                if (marker.reload$$identityHashCode() != objHash) return objHash;
                int hash = marker.reload$$hashCode();
                if (hash == 0) return objHash;
                return hash;
            }
            catch (Throwable e){
                System.out.println(e.getMessage());
                System.out.println("Exception occured for: "+obj.getClass());
            }
        }
        return objHash;
    }    
}
