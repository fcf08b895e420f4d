/*
 * Represents one loaded version of a named module, bound to one class loader, and keeps static
 * registries that all versions share: versions lists every version per name in creation order,
 * loaderMap finds the version that owns a loader, and currentModules holds the latest version per
 * name. Creating a version registers it, builds a linked pair of correspondence maps with each
 * earlier version of the same name, and clears isCurrent on those earlier versions. Objects cross
 * versions through convertToModule, which uses those maps, or through getTargetObject, which
 * follows each object's reload$getCurrent link.
 */
package org.netbeans.reload;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.netbeans.reload.util.ArrayList;
import org.netbeans.reload.util.Collections;
import org.netbeans.reload.util.HashMap;

public final class ReloadModule {

    /**
     * Raised only by incrementGlobalId and read by the constructor to stamp reloadId.
     */
    static volatile int globalReloadId;

    /**
     * Lists are in creation order, so getTargetModule scans from the end to find the newest
     * current version first.
     */
    private static final Map<String, List<ReloadModule>> versions =
            Collections.synchronizedMap(new HashMap<String, List<ReloadModule>>(128));

    private static final Map<ClassLoader, ReloadModule> loaderMap =
            Collections.synchronizedMap(new HashMap<ClassLoader, ReloadModule>());

    /**
     * The newest module created under each name; it is copied into snapshots.
     */
    private static final Map<String, ReloadModule> currentModules =
            Collections.synchronizedMap(new HashMap<String, ReloadModule>(64));
    private ClassLoader cl;

    private final int reloadId;
    private final String moduleName;

    /**
     * Class name to Class, filled by register and by the lazy loads in getClass.
     */
    private final HashMap<String, Class> loadedClasses = new HashMap<String, Class>(128);
    /**
     * Module name to the version of that module that was current when this module was built.
     */
    private final HashMap<String, ReloadModule> snapShot = new HashMap<String, ReloadModule>(64);

    /**
     * One map per other version of the same module name, created in addVersion; CorrespondenceMap
     * uses these to turn objects of this version into objects of the key version.
     */
    private final Map<ReloadModule, CorrespondenceMap> correspondenceMaps;

    public volatile boolean isCurrent;

    private final InstanceSet<Reload$Marker> activeInstances = new InstanceSet<Reload$Marker>();

    ReloadModule(ClassLoader cl, String moduleName) {
        this.correspondenceMaps = new WeakIdentityHashMap<ReloadModule, CorrespondenceMap>();
        this.cl = cl;
        this.moduleName = moduleName;
        this.isCurrent = true;
        // A negative global id is stamped as 0, the same as before any reload step.
        this.reloadId = globalReloadId > 0 ? globalReloadId : 0;
        // Must run before the loop below, because that loop reads versions.get(moduleName) and a
        // new name has no list until addVersion adds one.
        addVersion(this);
        loaderMap.put(cl, this);
        // The order of module initialization is not defined, we need to snapshot the whole board 
        // after all modules have been created, put getReloadId == 1 condition here as initSnapShots()
        // should be called only once - that is after the zero reload step.
        if (globalReloadId == 1) {
            initSnapShots();
        }
        currentModules.put(moduleName, this);
        snapShot.putAll(currentModules);
        //There can be only one current reload module for a module name at all time!
        for (ReloadModule reMod : versions.get(moduleName)) {
            // The newest version keeps the true value set above; every earlier version with the
            // same name is marked not current.
            if (reMod != this) { reMod.isCurrent = false; }
        }       
    } 

    /*
     * Return true if another version of this module has loaded
     * a class with the same name.
     */
    public boolean hasPreviousVersion(Class clazz) {
        // A version stamped with id 0 never reports a predecessor, even if an earlier module with
        // the same name loaded the class.
        if (getReloadId() == 0) { return false; }
        for (ReloadModule module : versions.get(moduleName)) {
            if (module != this) {
                if (module.loadedClasses.containsKey(clazz.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void initSnapShots() {
        for (ReloadModule rm : currentModules.values()) {
            rm.snapShot.putAll(currentModules);
        }
    }

    /**
     * Classes from an unknown loader get a new module named "Unknown", so every such module
     * becomes another version of the same name and marks the previous one not current.
     */
    public static final ReloadModule register(Class<Reload$Marker> cl) {
        ReloadModule rm = loaderMap.get(cl.getClassLoader());
        if (rm == null) {
            rm = new ReloadModule(cl.getClassLoader(), "Unknown");
        }
        rm.loadedClasses.put(cl.getName(), cl);
        return rm;
    }

    public static final ReloadModule getModuleFromClassLoader(ClassLoader cl) {
        return loaderMap.get(cl);
    }

    public static final void incrementGlobalId() {
        globalReloadId++;
    }

    /**
     * Each earlier version gets a map pair with the new one before the new one joins the list, so
     * every two versions share exactly one pair of maps.
     */
    private static void addVersion(ReloadModule rm) {
        if (versions.containsKey(rm.moduleName)) {
            List<ReloadModule> list = versions.get(rm.moduleName);
            for (ReloadModule reMod : list) {
                reMod.addCorrespondentVersion(rm);
            }
            list.add(rm);
        } else {
            List<ReloadModule> l = new ArrayList<ReloadModule>();
            l.add(rm);
            versions.put(rm.moduleName, l);
        }
    }

    /**
     * Expects the loader to be registered, because the lookup result is dereferenced without a
     * null check.
     */
    static final int getIDFromClassLoader(ClassLoader cl) {
        return loaderMap.get(cl).reloadId;
    }

    /**
     * For another version, CorrespondenceMap.get returns the stored counterpart, or creates a
     * proxy or a new instance when there is none.
     */
    final Object convertToModule(Reload$Marker key, ReloadModule convertTo) {
        if (convertTo == this) {
            return key;
        } else {
            return correspondenceMaps.get(convertTo).get(key);
        }
    }

    public final void addActiveInstance(Reload$Marker marker) {
        activeInstances.addInstance(marker);
    }

    /**
     * The map is chosen by the module of the target object, and CorrespondenceMap writes both
     * directions. When no map exists, for example when the target is in this same module, the
     * exception is swallowed and nothing is recorded.
     */
    final void addCorrespondence(Reload$Marker from, Reload$Marker to) {
        if (from == null || to == null) {
            return;
        }
        try {
            correspondenceMaps.get(to.reload$$getReloadModule()).addCorrespondence(from, to);
        } catch (Exception e) {
        }
    }

    public final ReloadModule getTargetModule() {
        List<ReloadModule> ver = versions.get(moduleName);
        for (int i = ver.size() - 1; i >= 0; i--) {
            ReloadModule reMod = ver.get(i);
            if (reMod.isCurrent) {
                return reMod;
            }
        }
        // Reached only when no version of this name is current.
        System.out.println("This cannot happen without a serious bug!!");
        return null;
    }

    public final Class getClass(Class clazz) {
        return getClass(clazz.getName());
    }

    private final Class internalLoadClass(String className) {
        try {
            return cl.loadClass(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A failed load stores null, so a later call for the same name retries the load.
     */
    public final Class getClass(String className) {
        Class c = loadedClasses.get(className);
        if (c == null) {
            c = internalLoadClass(className);
            loadedClasses.put(className, c);
        }
        return c;
    }

    /**
     * Turns an internal name such as a/b/C into the binary name a.b.C before the lookup.
     */
    public final Class getTargetClass(String name) {
        return getClass(name.replace('/', '.'));
    }

    /**
     * Follows the reload$getCurrent links recursively. Example: a v1 object links to a v2 object,
     * which links to a v3 object, and this is v3, so the v2 object is passed to the recursive
     * call, which returns the v3 object.
     */
    public final Reload$Marker getTargetObject(Reload$Marker marker) {
        if (marker == null) { return null; }
        ReloadModule rm = marker.reload$$getReloadModule();
        if (rm == this) { return marker; }
        //Something is not correct, obj should have been converted.
        //Find out whatsup.
        Reload$Marker target = marker.reload$getCurrent();
        if (target == null) {
            //This situation is not likely to come except for setState, do a desperate attempt
            target = InstanceFactory.createNewInstance(marker, this);
        }
        if (target.reload$$getReloadModule() != this) {
            return getTargetObject(target);
        } else {
            return target;
        }
    }
    
    boolean correspondsTo(ReloadModule otherModule) {
        return moduleName.equals(otherModule.moduleName);
    }

    /**
     * The result includes this version's own class, in version order.
     */
    ArrayList<Class> getCorrespondingClasses(Class clazz) {
        String className = clazz.getName();
        ArrayList<Class> result = new ArrayList<Class>();
        for (ReloadModule rm : versions.get(moduleName)) {
            if (rm.loadedClasses.containsKey(className)) {
                result.add(rm.loadedClasses.get(className));
            }
        }
        return result;
    }

    /**
     * Reads the maps directly, so it never creates proxies and finds at most one counterpart per
     * other version.
     */
    ArrayList<Reload$Marker> getCorrespondingObjects(Object owner) {
        ArrayList<Reload$Marker> list = new ArrayList<Reload$Marker>();
        for (CorrespondenceMap map : correspondenceMaps.values()) {
            Reload$Marker marker = map.rawGet(owner);
            if (marker != null) {
                list.add(marker);
            }
        }
        return list;
    }

    /**
     * Each map is the reverse of the other, so a correspondence added to either one is also
     * written in the opposite direction.
     */
    private void addCorrespondentVersion(ReloadModule rm) {
        CorrespondenceMap from = new CorrespondenceMap(this, rm);
        correspondenceMaps.put(rm, from);
        CorrespondenceMap to = new CorrespondenceMap(rm, this);
        rm.correspondenceMaps.put(this, to);
        from.setReverse(to);
        to.setReverse(from);
    }

    /**
     * Matches by module instance, not by name.
     */
    public final boolean isModuleInSnapShot(ReloadModule rm) {
        return snapShot.values().contains(rm);
    }

    /**
     * Falls back to rm itself when no module with that name was in the snapshot.
     */
    public final ReloadModule getSnapShotModule(ReloadModule rm) {
        ReloadModule result = snapShot.get(rm.moduleName);
        return result == null ? rm : result;
    }

    public final boolean isCurrent() {
        return isCurrent;
    }

    int getReloadId() {
        return reloadId;
    }

    Class<?> loadClass(String name) throws ClassNotFoundException {
        return cl.loadClass(name);
    }

    Iterator getActiveInstances() {
        return activeInstances.iterator();
    }

    @Override
    public String toString() {
        return moduleName + " [" + reloadId + "]";
    }

}
