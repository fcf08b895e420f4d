package org.netbeans.reload.util;

/**
 * The runtime's own HashSet type, kept under org/netbeans/reload/ so that the transformers leave it
 * alone.
 */
public class HashSet<E> extends java.util.HashSet<E> {
    /**
     * Declared explicitly because the capacity constructor removes the implicit no-argument one.
     */
    public HashSet() {
    }

    public HashSet(int initialCapacity) {
        super(initialCapacity);
    }
}
