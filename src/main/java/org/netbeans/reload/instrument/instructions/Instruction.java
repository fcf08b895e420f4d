/*
 * Records one zero-operand opcode so it can be replayed later into an ASM method visitor.
 */
package org.netbeans.reload.instrument.instructions;

import org.objectweb.asm.MethodVisitor;

public class Instruction implements IInstruction {

    private int opcode;

    public Instruction(int opcode) {
        this.opcode = opcode;
    }

    public void visitInstruction(MethodVisitor mv) {
        mv.visitInsn(opcode);
    }
}
