/*
 * Base class adapter for the class transforms. In visit it records the superclass and class flags,
 * and for classes that are neither interfaces nor BootClassAdapter it opens two generated
 * no-argument methods, reload$$nullProxyState and reload$$nullStaticProxyState, on the downstream
 * visitor. These methods stay open, and code can add instructions to them through the getters
 * until visitEnd closes them. Field access flags of the visited class are recorded by key. Boot
 * superclass fields come from the BootTransformer singleton, and the ones that share a name are
 * worked out once and cached. visit must run before the other calls, since it sets superName and
 * the state visitors.
 */
package org.netbeans.reload.instrument;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.netbeans.reload.util.ArrayList;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public abstract class AbstractTransformClassAdapter extends ClassAdapter implements Opcodes {
    /**
     * Keys are whatever callers pass, either plain names or the name:desc keys from
     * getFieldAccessKey, so both lookup forms must use the same form of key.
     */
    private Map<String, Integer> fieldCache = new HashMap<String, Integer>();
    private final String className;
    private String superName;    
    private MethodVisitor stateMethodVisitor;
    private MethodVisitor staticStateMethodVisitor;
    protected boolean isInterface;
    protected boolean isFinal;
    protected boolean isInnerClass;
    private Map<String, ArrayList<BootTransformer.FieldInfo>> duplicateVisibleSuperFields;
    
    AbstractTransformClassAdapter(ClassVisitor cv, String className) {
        super(cv);                
        // Internal form with slashes, so "a.b.C" becomes "a/b/C" and can be compared with the
        // owner strings ASM passes in getFieldAccess.
        this.className = className.replace(".", "/");
    }
        
    String getClassName() {
        return className;
    }        
    
    Integer getFieldAccess(String owner, String fieldName) {
        // A field of any other owner gives null, the same result as an unrecorded field of this
        // class.
        return className.equals(owner) ? fieldCache.get(fieldName) : null; 
    }
    
    void addFieldAccess(String name, int access) {
        fieldCache.put(name, access);
    }

    /**
     * The key of a field in the recorded field accesses, also the one reload$$hasMethod is asked
     * about.
     */
    static String getFieldAccessKey(String name, String desc) {
        // For example, a field named count of type int gives "count:I".
        return name + ":" + desc;
    }

    void addFieldAccess(String name, String desc, int access) {
        addFieldAccess(getFieldAccessKey(name, desc), access);
    }

    Integer getFieldAccess(String owner, String name, String desc) {
        return getFieldAccess(owner, getFieldAccessKey(name, desc));
    }

    Map<String, Integer> getFieldAccess() {
        return fieldCache;
    }

    boolean isSuperBootClass() {
        return BootTransformer.getInstance().isBootClass(superName);
    }

    /**
     * The fields of the boot superclasses, nearest first; null when the superclass is no boot
     * class.
     */
    List<BootTransformer.FieldInfo> getSuperFields() {
        // getFields returns a fresh list: the superclass's own fields, then the fields of each
        // further registered ancestor.
        return isSuperBootClass() ? BootTransformer.getInstance().getFields(superName) : null;
    }

    /**
     * The instance fields visible here from the boot superclasses, by name, for the names that
     * more than one of them declares.
     */
    Map<String, ArrayList<BootTransformer.FieldInfo>> getDuplicateVisibleSuperFields() {
        // worked out once a class: hasMultipleVisibleSuperField asks for every inherited field
        if (duplicateVisibleSuperFields != null) {
            return duplicateVisibleSuperFields;
        }
        Map<String, ArrayList<BootTransformer.FieldInfo>> visible = new HashMap<String, ArrayList<BootTransformer.FieldInfo>>();
        List<BootTransformer.FieldInfo> fields = getSuperFields();
        if (fields != null) {
            for (BootTransformer.FieldInfo field : fields) {
                // Keeps only the instance fields this class can reference: static, private and
                // other-package package-private fields are skipped.
                if (AccessUtil.isStatic(field.access) || AccessUtil.isPrivate(field.access)
                        || (AccessUtil.isPackagePrivate(field.access) && !FieldUtil.isSamePackage(className, field.className))) {
                    continue;
                }
                if (!visible.containsKey(field.name)) {
                    visible.put(field.name, new ArrayList<BootTransformer.FieldInfo>());
                }
                // Lists keep the nearest-first order, so if A declares protected int x and its
                // superclass B declares public int x, "x" maps to [A.x, B.x].
                visible.get(field.name).add(field);
            }
        }
        // Drops names with a single entry, leaving only shadowed names; when nothing is shadowed
        // the map is empty but non-null, so the cache check still hits.
        Iterator<ArrayList<BootTransformer.FieldInfo>> it = visible.values().iterator();
        while (it.hasNext()) {
            if (it.next().size() < 2) {
                it.remove();
            }
        }
        duplicateVisibleSuperFields = visible;
        return visible;
    }

    boolean hasMultipleVisibleSuperField(BootTransformer.FieldInfo field) {
        // Compares names only, so two inherited fields with the same name and different types also
        // count.
        return getDuplicateVisibleSuperFields().containsKey(field.name);
    }
    
    @Override
    public void visit(int version, int access, String name,
            String signature, String superName, String[] interfaces) {
        this.superName = superName;
        isFinal = AccessUtil.is(access, Opcodes.ACC_FINAL);
        super.visit(version, access, name, signature, superName, interfaces);
        
        isInterface = (access & Opcodes.ACC_INTERFACE) == Opcodes.ACC_INTERFACE;
        // Both methods are opened right after the header is passed on; interfaces and
        // BootClassAdapter get neither, and their getters return null.
        if (!isInterface && !(this instanceof BootClassAdapter)) {
            stateMethodVisitor = cv.visitMethod(ACC_PUBLIC, "reload$$nullProxyState", "()V", null, null);
            staticStateMethodVisitor = cv.visitMethod(ACC_PUBLIC | ACC_STATIC, "reload$$nullStaticProxyState", "()V", null, null);
        }
    }

    public MethodVisitor getStateMethodVisitor() {
        return stateMethodVisitor;
    }
    
    MethodVisitor getStaticStateMethodVisitor() {
        return staticStateMethodVisitor;
    }
    
    String getSuperName() {
        return superName;
    }
    
    @Override
    public void visitEnd() {
        if (!isInterface && !(this instanceof BootClassAdapter)) {
            // A boot superclass gets neither method from this adapter, so the chained call is only
            // emitted for non-boot superclasses.
            if (!BootTransformer.getInstance().isBootClass(superName)) {
                //add call to superclass null-proxy state
                stateMethodVisitor.visitVarInsn(ALOAD, 0);
                stateMethodVisitor.visitMethodInsn(INVOKESPECIAL, superName, "reload$$nullProxyState", "()V");
            }
            stateMethodVisitor.visitInsn(Opcodes.RETURN);
            // The limits are fixed, not computed: code added through getStateMethodVisitor must
            // fit two stack slots and use only local 0 (this), and the static method gets one
            // stack slot and no locals.
            stateMethodVisitor.visitMaxs(2, 1);
            stateMethodVisitor.visitEnd();
            
            staticStateMethodVisitor.visitInsn(Opcodes.RETURN);
            staticStateMethodVisitor.visitMaxs(1, 0);            
            staticStateMethodVisitor.visitEnd();
        }
        
        // Runs last so both generated methods are complete before the class is closed downstream.
        super.visitEnd();
    }
    
}
