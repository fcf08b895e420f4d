/*
 * Keeps one field instruction's opcode, owner, name and descriptor and replays them unchanged as
 * visitFieldInsn on whichever visitor visitInstruction receives, as often as it is called.
 */
package org.netbeans.reload.instrument.instructions;

import org.objectweb.asm.MethodVisitor;

/**
 * Replays a FieldInsn instruction.
 */
public class FieldInstruction implements IInstruction {

    private int opcode;
    private String owner;
    private String name;
    private String desc;

    public FieldInstruction(int opcode, String owner, String name, String desc) {
        this.opcode = opcode;
        this.owner = owner;
        this.name = name;
        this.desc = desc;
    }

    public void visitInstruction(MethodVisitor mv) {
        mv.visitFieldInsn(opcode, owner, name, desc);
    }
}
