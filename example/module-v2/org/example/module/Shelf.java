/*
 * check() copies slot 0 into slot 1 and reports the length, whether both slots match, and next()
 * through slot 1.
 */
package org.example.module;

/** Version 2 of a holder of counters. */
public class Shelf {
    private Counter[] items;

    public Shelf() {
        items = new Counter[3];
        items[0] = new Counter();
    }

    public String check() {
        items[1] = items[0];
        return "v2 shelf: length=" + items.length + " same=" + (items[1] == items[0]) + " next=" + items[1].next();
    }
}
