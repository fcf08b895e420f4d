package check;

import org.netbeans.reload.ReloadModule;

/**
 * Synchronized methods of a module class, before and after the switch, through the version-1
 * object. Modules as -Dv1= and -Dv2=.
 */
public class MonitorChecks {
    public static void main(String[] args) throws Exception {
        // Slots belongs to the host, so box is called without naming the module class.
        final Slots box = (Slots) Class.forName("mod.Box", true, SwitchChecks.load("v1")).newInstance();
        // Prints adds: 2000 only if add is atomic; the second run then gives 4000.
        System.out.print("adds: " + adds(box));
        ReloadModule.incrementGlobalId();
        SwitchChecks.load("v2");
        // the monitor of the version-1 object, before any call after the switch
        synchronized (box) {
            box.notifyAll();
        }
        System.out.println(" " + adds(box));
        Thread producer = new Thread() {
            public void run() {
                try {
                    for (int i = 1; i <= 100; i++) box.put(i);
                } catch (InterruptedException e) {
                }
            }
        };
        producer.start();
        int sum = 0;
        // 100 takes of 1..100 give sum=5050 only if each value is handed over exactly once.
        for (int i = 0; i < 100; i++) sum += box.take();
        producer.join();
        System.out.println("sum=" + sum);
    }

    /** Four threads each add 1 five hundred times; the total after. */
    private static int adds(final Slots box) throws InterruptedException {
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 500; i++) box.add(1);
                }
            };
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        return box.add(0);
    }
}
