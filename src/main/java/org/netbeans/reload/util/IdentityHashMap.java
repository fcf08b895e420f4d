package org.netbeans.reload.util;

/**
 * The runtime's own IdentityHashMap type, kept under org/netbeans/reload/ so that the transformers
 * leave it alone.
 */
public class IdentityHashMap<K, V> extends java.util.IdentityHashMap<K, V> {
}
