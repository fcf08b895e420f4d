package org.netbeans.reload.instrument;

import java.util.List;

import org.netbeans.reload.instrument.instructions.IInstruction;
import org.netbeans.reload.util.ArrayList;

/**
 * The recorded instructions of one field initialisation of a constructor, in order.
 */
class InstructionBlock {
    /**
     * The returned list is this live list, not a copy, so callers see later additions in recording
     * order.
     */
    private final List<IInstruction> instructions = new ArrayList<IInstruction>();

    void addInstruction(IInstruction instruction) {
        instructions.add(instruction);
    }

    List<IInstruction> getInstructions() {
        return instructions;
    }
}
