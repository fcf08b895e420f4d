/*
 * Stores the opcode, owner, name and descriptor of a method call and replays them through the
 * four-argument visitMethodInsn on the visitor given to visitInstruction.
 */
package org.netbeans.reload.instrument.instructions;

import org.objectweb.asm.MethodVisitor;

/**
 * Replays a MethodInsn instruction.
 */
public class MethodInstruction implements IInstruction {

    private int opcode;
    private String owner;
    private String name;
    private String desc;

    public MethodInstruction(int opcode, String owner, String name, String desc) {
        this.opcode = opcode;
        this.owner = owner;
        this.name = name;
        this.desc = desc;
    }

    public void visitInstruction(MethodVisitor mv) {
        mv.visitMethodInsn(opcode, owner, name, desc);
    }
}
