/*
 * Records a local-variable opcode with its slot index and replays both through visitVarInsn on an
 * ASM visitor.
 */
package org.netbeans.reload.instrument.instructions;

import org.objectweb.asm.MethodVisitor;

public class VarInstruction implements IInstruction {

    private int opcode;
    private int var;

    public VarInstruction(int opcode, int var) {
        this.opcode = opcode;
        this.var = var;
    }

    public void visitInstruction(MethodVisitor mv) {
        mv.visitVarInsn(opcode, var);
    }
}
