/*
 * Stores one constant and later emits it as an LDC instruction into the given ASM visitor.
 */
package org.netbeans.reload.instrument.instructions;

import org.objectweb.asm.MethodVisitor;

public class LdcInstruction implements IInstruction {

    private Object cst;

    public LdcInstruction(Object cst) {
        this.cst = cst;
    }

    public void visitInstruction(MethodVisitor mv) {
        mv.visitLdcInsn(cst);
    }
}
