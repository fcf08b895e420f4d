package org.netbeans.reload.util;

/**
 * The runtime's own ArrayList type, kept under org/netbeans/reload/ so that the transformers leave it
 * alone.
 */
public class ArrayList<E> extends java.util.ArrayList<E> {
    /**
     * Declared explicitly because the capacity constructor removes the implicit no-argument one.
     */
    public ArrayList() {
    }

    public ArrayList(int initialCapacity) {
        super(initialCapacity);
    }
}
