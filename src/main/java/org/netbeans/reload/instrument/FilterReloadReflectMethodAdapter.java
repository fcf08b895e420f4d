/*
 * Rewrites a reflection lookup method so that members whose names start with reload$ stay hidden.
 * When single is set, the name in the first argument is checked on entry, and a prefixed name
 * throws. Otherwise each returned array is passed through ReloadFacade's filter. The fields flag
 * chooses between the field and method variants.
 */
package org.netbeans.reload.instrument;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class FilterReloadReflectMethodAdapter extends BootInstanceMethodAdapter {

    /**
     * Selects the field exception and filter rather than the method ones.
     */
    private final boolean fields;
    /**
     * True for lookups of one member by name, false for methods that return an array.
     */
    private final boolean single;

    public FilterReloadReflectMethodAdapter(MethodVisitor mv, int access, String name, String desc, AbstractTransformClassAdapter transformAdapter, boolean fields, boolean single) {
        super(mv, access, name, desc, transformAdapter);
        this.fields = fields;
        this.single = single;
    }

    @Override
    protected void onMethodEnter() {
        if (single) {
            Label labelContinue = new Label();
            // Slot 1 holds the first argument of an instance method, here the member name; for
            // example "reload$x" makes startsWith true, so the jump is not taken and the exception
            // is thrown with that name as its message.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitLdcInsn("reload$");
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
            mv.visitJumpInsn(Opcodes.IFEQ, labelContinue);
            String exceptionClass = fields ? "java/lang/NoSuchFieldException" : "java/lang/NoSuchMethodException";
            mv.visitTypeInsn(Opcodes.NEW, exceptionClass);
            mv.visitInsn(Opcodes.DUP);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, exceptionClass, "<init>", "(Ljava/lang/String;)V");
            mv.visitInsn(Opcodes.ATHROW);
            mv.visitLabel(labelContinue);
        }

        // The name check is emitted before the superclass adapter's entry code.
        super.onMethodEnter();
    }

    @Override
    protected void onMethodExit(int opcode) {
        // At ARETURN the array is on top of the stack; the static call consumes it and pushes the
        // filtered array, so the method returns that instead.
        if (!single && opcode == Opcodes.ARETURN) {
            if (fields) {
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "filterReloadFields", "([Ljava/lang/reflect/Field;)[Ljava/lang/reflect/Field;");
            } else {
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "filterReloadMethods", "([Ljava/lang/reflect/Method;)[Ljava/lang/reflect/Method;");
            }
        }
        // The superclass adapter's exit code is emitted after the filter call, still ahead of the
        // return instruction.
        super.onMethodExit(opcode);
    }
}
