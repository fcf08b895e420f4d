package org.netbeans.reload.instrument;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Method adapter that, for non-static fields, lets the field accessor be
 * created by ReloadSafeFieldAccessorFactory instead of the original code.
 */
class NewFieldAccessorAdapter extends AdviceAdapter {

    public NewFieldAccessorAdapter(MethodVisitor mv, int access, String name, String desc) {
        super(mv, access, name, desc);
    }

    /**
     * here we insert the piece of code that looks like the following:
     *
     * <pre><code>
     * if (!Modifier.isStatic(field.getModifiers())) {
     *     ReflectionFactory.checkInitted();
     *     return ReloadSafeFieldAccessorFactory.newFieldAccessor(field, override);
     * }
     * </code></pre>
     *
     * <p>Static fields fall through to the original method body.</p>
     */
    @Override
    protected void onMethodEnter() {
        // Local 1 is the Field and local 2 is the boolean override flag. The method being wrapped
        // must take the arguments in that order.
        Label labelEnd = new Label();
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Field", "getModifiers", "()I");
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/reflect/Modifier", "isStatic", "(I)Z");
        mv.visitJumpInsn(IFNE, labelEnd);
        // checkInitted runs before the factory is called, so the reflection factory setup has
        // happened first.
        mv.visitMethodInsn(INVOKESTATIC, "sun/reflect/ReflectionFactory", "checkInitted", "()V");
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ILOAD, 2);
        mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadSafeFieldAccessorFactory", "newFieldAccessor", "(Ljava/lang/reflect/Field;Z)Lsun/reflect/FieldAccessor;");
        mv.visitInsn(ARETURN);
        // For static fields, execution continues at this label into the unmodified original body.
        mv.visitLabel(labelEnd);
    }


}
