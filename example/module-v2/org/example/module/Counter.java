/*
 * Version 2: next() adds 10 instead of 1, version() also reports the new note field, legacy() is
 * gone, and the static describe() reports created and label.
 */
package org.example.module;

import org.example.api.Service;

/** Version 2 of the example module's counter. */
public class Counter implements Service {
    public static int created;
    public static String label = "set by version 2";
    private int count;
    private String note = "new in v2";

    public Counter() {
        created++;
    }

    public int next() {
        count += 10;
        return count;
    }

    public String version() {
        return "v2 (" + note + ")";
    }

    public int identity() {
        return hashCode();
    }

    public static String describe() {
        return "v2 describe: created=" + created + ", label=" + label;
    }
}
