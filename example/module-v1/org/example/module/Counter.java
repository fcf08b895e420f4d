/*
 * Version 1: each next() adds 1 to this object's count, every construction increments the static
 * created, and legacy() adds 100 and then builds one more Counter, so created grows too.
 */
package org.example.module;

import org.example.api.Service;

/** Version 1 of the example module's counter. */
public class Counter implements Service {
    public static int created;
    public static String label = "set by version 1";
    private int count;

    public Counter() {
        created++;
    }

    public int next() {
        count += 1;
        return count;
    }

    public String version() {
        return "v1";
    }

    public int identity() {
        return hashCode();
    }

    public static String describe() {
        return "v1 describe";
    }

    /** Only version 1 has this method. */
    public String legacy() {
        count += 100;
        Counter made = new Counter();
        return "count=" + count + " made=" + made.version();
    }
}
