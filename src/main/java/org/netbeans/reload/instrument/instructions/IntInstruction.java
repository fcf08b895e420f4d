/*
 * Stores an opcode and its int operand and emits them unchanged through visitIntInsn on the
 * visitor given to visitInstruction.
 */
package org.netbeans.reload.instrument.instructions;

import org.objectweb.asm.MethodVisitor;

/**
 * Replays BIPUSH, SIPUSH or NEWARRAY with its operand.
 */
public class IntInstruction implements IInstruction {

    private int opcode;
    private int operand;

    public IntInstruction(int opcode, int operand) {
        this.opcode = opcode;
        this.operand = operand;
    }

    public void visitInstruction(MethodVisitor mv) {
        mv.visitIntInsn(opcode, operand);
    }
}
