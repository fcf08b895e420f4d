package org.netbeans.reload.instrument.instructions;

import org.objectweb.asm.MethodVisitor;

/**
 * Replays NEW, ANEWARRAY, CHECKCAST or INSTANCEOF with its internal type name.
 */
public class TypeInstruction implements IInstruction {

    private int opcode;
    private String type;

    public TypeInstruction(int opcode, String type) {
        this.opcode = opcode;
        this.type = type;
    }

    public void visitInstruction(MethodVisitor mv) {
        // The type is an internal name such as java/lang/String; for ANEWARRAY it is the element
        // type.
        mv.visitTypeInsn(opcode, type);
    }
}
