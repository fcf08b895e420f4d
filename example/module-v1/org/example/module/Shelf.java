package org.example.module;

/** Version 1 of a holder of counters. */
public class Shelf {
    private Counter[] items;

    public Shelf() {
        // Three slots; only slot 0 is filled, so slots 1 and 2 stay null.
        items = new Counter[3];
        items[0] = new Counter();
    }

    public String check() {
        return "v1 shelf";
    }
}
