package org.netbeans.reload.instrument.instructions;

import org.objectweb.asm.MethodVisitor;

/**
 * One recorded bytecode instruction that can be replayed later into any ASM method visitor.
 */
public interface IInstruction {
    /**
     * visit instruction in method visitor
     */
    void visitInstruction(MethodVisitor mv);
}
