/*
 * Checks synchronized methods and blocks: an exception thrown inside a synchronized method, and a
 * producer and consumer handing 100 values through a one-slot buffer guarded by the object's
 * monitor. A separate lock object counts each put and take.
 */
package demo;

public class Sync {
    /**
     * -1 marks the slot as empty, so only non-negative values can pass through put and take.
     */
    private int slot = -1;
    private final Object lock = new Object();
    private int blocks;

    synchronized void put(int v) throws InterruptedException {
        while (slot >= 0) wait();
        slot = v;
        notifyAll();
    }

    synchronized int take() throws InterruptedException {
        while (slot < 0) wait();
        int v = slot;
        slot = -1;
        notifyAll();
        return v;
    }

    synchronized int parse(String text) {
        return Integer.parseInt(text);
    }

    void count() {
        synchronized (lock) { blocks++; }
    }

    public static void main(String[] args) throws Exception {
        final Sync s = new Sync();
        try {
            s.parse("x");
        } catch (NumberFormatException e) {
            System.out.println("caught " + e.getMessage());
        }
        Thread producer = new Thread() {
            public void run() {
                try { for (int i = 1; i <= 100; i++) { s.put(i); s.count(); } } catch (InterruptedException e) { }
            }
        };
        producer.start();
        int sum = 0;
        for (int i = 0; i < 100; i++) { sum += s.take(); s.count(); }
        producer.join();
        // Prints sum=5050 (1 through 100) and blocks=200, one count for each put and each take.
        System.out.println("sum=" + sum + " blocks=" + s.blocks);
    }
}
