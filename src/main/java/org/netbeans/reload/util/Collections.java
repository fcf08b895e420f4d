/*
 * Forwards synchronizedMap to java.util.Collections; the private constructor prevents instances.
 */
package org.netbeans.reload.util;

import java.util.Map;

public final class Collections {
    private Collections() {}

    public static <K, V> Map<K, V> synchronizedMap(Map<K, V> map) {
        return java.util.Collections.synchronizedMap(map);
    }
}
