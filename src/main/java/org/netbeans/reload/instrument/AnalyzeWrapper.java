package org.netbeans.reload.instrument;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AnalyzerAdapter;

/**
 * Outermost method visitor: follows the operand-stack types of the original code, so that AALOAD,
 * AASTORE and ARRAYLENGTH on object arrays can be routed through ReloadFacade
 * (Util.checkForArrayOpcodes), then hands every instruction on to the adapter.
 */
class AnalyzeWrapper extends AnalyzerAdapter {

    AnalyzeWrapper(String owner, int access, String name, String desc, MethodVisitor adapter) {
        super(owner, access, name, desc, adapter);
    }

    /**
     * Compressed frames (BootTransformer reads with flags 0) are handed on as they are; the stack
     * is unknown from there on. Read with SKIP_FRAMES, no frame arrives and the stack is unknown
     * after each unconditional jump.
     */
    @Override
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        if (type == Opcodes.F_NEW) {
            super.visitFrame(type, nLocal, local, nStack, stack);
        } else {
            mv.visitFrame(type, nLocal, local, nStack, stack);
            this.locals = null;
            this.stack = null;
        }
    }

    @Override
    public void visitInsn(int opcode) {
        if (stack != null && Util.checkForArrayOpcodes(mv, opcode, this)) {
            // the replacement went to the adapter; the analyzer still follows the original opcode
            MethodVisitor adapter = mv;
            mv = null;
            super.visitInsn(opcode);
            mv = adapter;
        } else {
            super.visitInsn(opcode);
        }
    }
}
