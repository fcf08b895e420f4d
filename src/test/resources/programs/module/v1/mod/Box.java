package mod;

import check.Slots;

/** A module class whose synchronized methods wait and notify; version 2 is the same. */
public class Box implements Slots {
    private int total;
    private int slot = -1;

    public synchronized int add(int n) {
        int before = total;
        // The yield between the read and the write would lose updates from other threads if the
        // monitor were not held.
        Thread.yield();
        total = before + n;
        return total;
    }

    public synchronized void put(int v) throws InterruptedException {
        while (slot >= 0) wait();
        slot = v;
        notifyAll();
    }

    public synchronized int take() throws InterruptedException {
        while (slot < 0) wait();
        int v = slot;
        slot = -1;
        notifyAll();
        return v;
    }
}
