/*
 * Forwards copyOf to java.util.Arrays; the private constructor blocks instantiation.
 */
package org.netbeans.reload.util;

public final class Arrays {
    private Arrays() {}

    public static <T> T[] copyOf(T[] original, int newLength) {
        return java.util.Arrays.copyOf(original, newLength);
    }
}
