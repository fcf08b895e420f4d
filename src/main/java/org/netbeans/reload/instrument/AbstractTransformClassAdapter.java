package org.netbeans.reload.instrument;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Base for class adapters that add two no-arg state methods, one instance and one static, to every
 * non-interface class except those handled by BootClassAdapter.
 */
abstract class AbstractTransformClassAdapter extends ClassAdapter implements Opcodes {
    private Map<String, Integer> fieldCache = new HashMap<String, Integer>();
    private final String className;
    private String superName;    
    private MethodVisitor stateMethodVisitor;
    private MethodVisitor staticStateMethodVisitor;
    protected boolean isInterface;
    
    AbstractTransformClassAdapter(ClassVisitor cv, String className) {
        super(cv);                
        // Stored in internal form, e.g. "a.b.C" becomes "a/b/C", so it can be compared with owner
        // names from bytecode.
        this.className = className.replace(".", "/");
    }
        
    String getClassName() {
        return className;
    }        
    
    /**
     * Returns null for fields of other classes or fields never recorded, so callers must treat
     * null as "unknown".
     */
    Integer getFieldAccess(String owner, String fieldName) {
        return className.equals(owner) ? fieldCache.get(fieldName) : null; 
    }
    
    void addFieldAccess(String name, int access) {
        fieldCache.put(name, access);
    }
    
    @Override
    public void visit(int version, int access, String name,
            String signature, String superName, String[] interfaces) {
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
        
        // Both state method visitors stay null for interfaces and boot classes; visitEnd checks
        // the same condition before using them.
        isInterface = (access & Opcodes.ACC_INTERFACE) == Opcodes.ACC_INTERFACE;
        if (!isInterface && !(this instanceof BootClassAdapter)) {
            stateMethodVisitor = cv.visitMethod(ACC_PUBLIC, "reload$$nullProxyState", "()V", null, null);
            staticStateMethodVisitor = cv.visitMethod(ACC_PUBLIC | ACC_STATIC, "reload$$nullStaticProxyState", "()V", null, null);
        }
    }

    MethodVisitor getStateMethodVisitor() {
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
            // The instance state method chains to the superclass's version only when the
            // superclass is not a registered boot class.
            if (!BootTransformer.getInstance().isBootClass(superName)) {
                //add call to superclass null-proxy state
                stateMethodVisitor.visitVarInsn(ALOAD, 0);
                stateMethodVisitor.visitMethodInsn(INVOKESPECIAL, superName, "reload$$nullProxyState", "()V");
            }
            stateMethodVisitor.visitInsn(Opcodes.RETURN);
            // Stack 2 covers the extra this pushed for the super call; locals 1 is this.
            stateMethodVisitor.visitMaxs(2, 1);
            stateMethodVisitor.visitEnd();
            
            staticStateMethodVisitor.visitInsn(Opcodes.RETURN);
            // A static method with no arguments has no locals.
            staticStateMethodVisitor.visitMaxs(1, 0);            
            staticStateMethodVisitor.visitEnd();
        }
        
        // Runs last so the state methods are finished before the class is closed.
        super.visitEnd();
    }
    
}
