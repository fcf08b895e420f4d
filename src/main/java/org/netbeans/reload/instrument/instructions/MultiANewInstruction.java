/*
 * Keeps an array type descriptor and dimension count, replaying them as one MULTIANEWARRAY
 * instruction.
 */
package org.netbeans.reload.instrument.instructions;

import org.objectweb.asm.MethodVisitor;

public class MultiANewInstruction implements IInstruction {

    private String desc;
    /**
     * Number of dimension sizes the instruction pops from the operand stack.
     */
    private int dims;

    public MultiANewInstruction(String desc, int dims) {
        this.desc = desc;
        this.dims = dims;
    }

    public void visitInstruction(MethodVisitor mv) {
        mv.visitMultiANewArrayInsn(desc, dims);
    }
}
