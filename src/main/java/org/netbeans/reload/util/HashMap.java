package org.netbeans.reload.util;

/**
 * The runtime's own HashMap type, kept under org/netbeans/reload/ so that the transformers leave it
 * alone.
 */
public class HashMap<K, V> extends java.util.HashMap<K, V> {
    /**
     * Declared explicitly because the capacity constructor removes the implicit no-argument one.
     */
    public HashMap() {
    }

    public HashMap(int initialCapacity) {
        super(initialCapacity);
    }
}
