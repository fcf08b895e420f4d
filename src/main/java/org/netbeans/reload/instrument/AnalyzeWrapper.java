package org.netbeans.reload.instrument;

import java.util.List;

import org.netbeans.reload.util.ArrayList;
import org.netbeans.reload.util.HashMap;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AnalyzerAdapter;

/**
 * Outermost method visitor: follows the operand-stack types of the original code, so that AALOAD,
 * AASTORE and ARRAYLENGTH on object arrays can be routed through ReloadFacade
 * (Util.checkForArrayOpcodes), then hands every instruction on to the adapter.
 */
class AnalyzeWrapper extends AnalyzerAdapter {

    /**
     * The locals and stack at each jump target, as the jumps to it leave them. Read with
     * SKIP_FRAMES no frame arrives, so after an unconditional jump the types are taken up again
     * from here at the next target.
     */
    private final HashMap<Label, List[]> targets = new HashMap<Label, List[]>();

    AnalyzeWrapper(String owner, int access, String name, String desc, MethodVisitor adapter) {
        super(owner, access, name, desc, adapter);
    }

    /**
     * Compressed frames (BootTransformer reads with flags 0) are dropped: the adapters behind
     * insert code that they would have to describe, and take expanded frames only. Runs use
     * -Xverify:none.
     */
    @Override
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        // Only F_NEW frames are passed on; all other frame types are dropped.
        if (type == Opcodes.F_NEW) {
            super.visitFrame(type, nLocal, local, nStack, stack);
        }
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        // After GOTO the analyzer clears the stack, so the state must be taken before it.
        // Conditional jumps are taken after, when their operands are popped.
        if (opcode == Opcodes.GOTO) {
            remember(label, 0);
            super.visitJumpInsn(opcode, label);
        } else {
            super.visitJumpInsn(opcode, label);
            remember(label, 0);
        }
    }

    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
        // Taken before super, because after a switch the analyzer has no stack left.
        rememberSwitch(dflt, labels);
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        rememberSwitch(dflt, labels);
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    /** The switch pops its key before it jumps. */
    private void rememberSwitch(Label dflt, Label[] labels) {
        remember(dflt, 1);
        for (Label label : labels) {
            remember(label, 1);
        }
    }

    private void remember(Label label, int popped) {
        // Null stack means unreachable code. The first jump to a label sets its types; later jumps
        // to it are assumed to agree.
        if (stack != null && !targets.containsKey(label)) {
            List<Object> stackAtTarget = new ArrayList<Object>();
            // Copied because the analyzer's lists go on changing. Example: stack [I, String] at a
            // switch with popped 1 becomes [I].
            stackAtTarget.addAll(stack.subList(0, stack.size() - popped));
            List<Object> localsAtTarget = new ArrayList<Object>();
            localsAtTarget.addAll(locals);
            targets.put(label, new List[] { localsAtTarget, stackAtTarget });
        }
    }

    @Override
    public void visitLabel(Label label) {
        super.visitLabel(label);
        // Restores only where the analyzer lost track. A label reached by falling through keeps
        // the state it has.
        if (stack == null && targets.containsKey(label)) {
            locals = new ArrayList<Object>();
            locals.addAll(targets.get(label)[0]);
            stack = new ArrayList<Object>();
            stack.addAll(targets.get(label)[1]);
        }
    }

    @Override
    public void visitInsn(int opcode) {
        // No stack means unreachable code, where there is no element type to check.
        if (stack != null && Util.checkForArrayOpcodes(mv, opcode, this)) {
            // the replacement went to the adapter; the analyzer still follows the original opcode
            MethodVisitor adapter = mv;
            // With mv null, super updates its types for the original opcode but emits nothing. mv
            // is set back right after.
            mv = null;
            super.visitInsn(opcode);
            mv = adapter;
        } else {
            super.visitInsn(opcode);
        }
    }
}
