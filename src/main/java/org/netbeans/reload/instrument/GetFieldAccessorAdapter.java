package org.netbeans.reload.instrument;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * ASM Adapter to transform methods from java.lang.reflect.Field
 * 
 * This is used for a Field implementation that is used by Reload.
 *
 */
class GetFieldAccessorAdapter extends AdviceAdapter {

    /**
     * 
     * @see AdviceAdapter#AdviceAdapter(org.objectweb.asm.MethodVisitor, int, java.lang.String, java.lang.String) 
     */
    public GetFieldAccessorAdapter(MethodVisitor mv, int access, String name, String desc) {
        super(mv, access, name, desc);
    }

    /**
     * For get, we use the method with 2 stack slots
     * 
     * @see MethodVisitor#visitMaxs(int, int) 
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // The inserted code pushes the Field and a boolean, so at least two stack slots are
        // needed.
        super.visitMaxs(Math.max(maxStack, 2), maxLocals);
    }
    
    /**
     * For instance fields the method returns an accessor created by
     * ReloadSafeFieldAccessorFactory. For static fields the original code runs.
     */
    @Override
    protected void onMethodEnter() {
        Label end = new Label();

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(java.lang.reflect.Field.class), "getModifiers", "()I");
        mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(java.lang.reflect.Modifier.class), "isStatic", "(I)Z");

        // Static fields skip the injected code and run the method's own body.
        mv.visitJumpInsn(IFNE, end); // if true, then static we skip the code, otherwise execute the code

        mv.visitVarInsn(ALOAD, 0);
        // The boolean argument to newFieldAccessor is always true here.
        mv.visitInsn(ICONST_1); // true
        mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadSafeFieldAccessorFactory", "newFieldAccessor", 
                "(Ljava/lang/reflect/Field;Z)Lsun/reflect/FieldAccessor;");

        // For instance fields the method returns the new accessor before its own body runs.
        mv.visitInsn(ARETURN);
        
        mv.visitLabel(end);
    }
}
