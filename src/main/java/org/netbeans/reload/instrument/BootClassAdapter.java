/*
 * Instruments a boot class for reloading: while ASM walks the class, it records the superclass and
 * each field with the BootTransformer and picks a method adapter for each method by whether the
 * method can be overridden or is a constructor. ASM calls visit first, so isFinal is known before
 * any visitMethod call. Interfaces and classes flagged special keep their methods unchanged.
 */
package org.netbeans.reload.instrument;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * ClassAdapter for boot classes (ala. java.*)
 *
 */
class BootClassAdapter extends AbstractTransformClassAdapter {

    /**
     * When true, visitMethod passes every method through unchanged, as it does for interfaces.
     */
    protected boolean isSpecial = false;
    /**
     * The constructor replaces this getInstance value with its argument.
     */
    private BootTransformer bootTransformer = BootTransformer.getInstance();
    private boolean isFinal = false;

    public BootClassAdapter(BootTransformer bootTransformer, String name, ClassVisitor cv) {
        super(cv, name);
        this.bootTransformer = bootTransformer;
    }


    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // Read by visitMethod: methods of a final class cannot be overridden, so none of them get
        // the instance adapter.
        isFinal = AccessUtil.is(access, Opcodes.ACC_FINAL);
        bootTransformer.addSuperClass(getClassName(),superName);
    }

    @Override
    public FieldVisitor visitField(
            int access,
            String name,
            String desc,
            String signature,
            Object value) {
        // Field access flags are kept both in this adapter and in the transformer's per-class
        // record, and the field itself is passed on unchanged.
        addFieldAccess(name,access);
        bootTransformer.addField(getClassName(), name,access,desc);
        return super.visitField(access, name, desc, signature, value);
    }

    @Override
    public MethodVisitor visitMethod(
            int access,
            String name,
            String desc,
            String signature,
            String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        MethodVisitor adapter;

        // Example: a public non-static method of a non-final class goes to
        // BootInstanceMethodAdapter, a constructor to ConstructorAdapter, and a private or static
        // method to DefaultMethodAdapter.
        if (!isInterface && !isSpecial) {
            // all instance methods that may be overriden by subclasses
            if (!isFinal && !AccessUtil.isStatic(access) &&
                ((AccessUtil.isPublic(access) || AccessUtil.isProtected(access)))
                && !name.equals("<init>")) {
                adapter = new BootInstanceMethodAdapter(mv, access, name, desc, this);
            }
            else {
                if (name.equals("<init>")) {
                    adapter = new ConstructorAdapter(mv, access, name, desc, this);
                } else {
                    adapter = new DefaultMethodAdapter(mv, access, name, desc, this);
                    
                }
            }
            
            // The chosen adapter is wrapped in AnalyzeWrapper, which also receives the class name,
            // access flags and method signature.
            return new AnalyzeWrapper(getClassName(),access, name, desc, adapter);
        } else {
            adapter = mv;
        }
        return adapter;
    }
}
