package org.netbeans.reload.instrument;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Adapter for jumps, class initializations and some basic instructions.
 */
class DefaultMethodAdapter extends AdviceAdapter {
    private AbstractTransformClassAdapter transformAdapter;
    
    /** 
     * This value will be increased, if a stack variable is introduced inside the
     * method additionally to the calculated stack max
     */
    private int stackAddition = 0;

    /**
     * Creates the instance of the DefaultMethodAdapter.
     * @param mv Underlying MethodVisitor
     * @param access Access flag for the method, i.e. synchronized
     * @param name Name of the method, i.e. methodName
     * @param signature Signature of the method (params + return type)
     * @param transformAdapter The class transformation adapter
     */
    DefaultMethodAdapter(MethodVisitor mv, int access, String name, 
            String signature, AbstractTransformClassAdapter transformAdapter) {
        
        super(mv, access, name, signature);
        this.transformAdapter = transformAdapter;
    }
    
    /**
     * This instruction is special if it is a short cut evaluation. So if and or or
     * instructions.
     * @param opcode Operation Code for the jump, i.e. ifeq
     * @param label Label of the target for the jump
     */
    @Override
    public void visitJumpInsn(int opcode, Label label) {
        // If Util emits its own replacement for the jump, the original jump is dropped.
        if(!Util.checkForCompare(mv, opcode, label)) {
            super.visitJumpInsn(opcode, label);
        }
    }
    
    /**
     * Special handling of method calls, e.g. for finding classes.
     * @param opcode Meaning of the call.
     * @param owner Name of the class that is affected by this call.
     * @param name Name of the method that is executed.
     * @param desc Descriptor of the method, so the parameters and the return type.
     */
    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        if(!Util.checkForClassInstructions(mv, opcode, owner, name, desc)) {
            super.visitMethodInsn(opcode, owner, name, desc);
        }
        else {
            // Transformed calls may push up to two extra values, so the stack maximum is raised
            // once for the whole method.
            stackAddition = Math.max(stackAddition, 2); // maybe we need 2 items on the stack
        }
    }
    
    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        if(!FieldUtil.transformFieldInst(transformAdapter, mv, opcode, owner, name, desc)) {
            super.visitFieldInsn(opcode, owner, name, desc);
        }
        else {
            // Transformed field access may need two extra stack slots, which are added in
            // visitMaxs.
            stackAddition = Math.max(stackAddition, 2); // maybe we need 2 items on the stack
        }
    }
    
    /**
     * Adds the extra stack slots needed by transformed field and method instructions
     * to the given maximum stack.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        super.visitMaxs(maxStack + stackAddition, maxLocals);
    }

    
    @Override
    public void visitInsn(int opcode) {
        Util.checkForMonitor(mv, opcode);
        super.visitInsn(opcode);
    }
}
