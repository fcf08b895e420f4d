/*
 * Loads version 1 of the example module's Counter through a registered module loader, advances it
 * twice, raises the global id and loads version 2. It then prints checks on the version-1 object:
 * whether its class is the version-2 class, which monitor ReloadMonitorManager gives it and its
 * current instance, a wait and notify on it, and reads and writes of its count field through an
 * accessor made before the switch. It ends with the same accessor factory on a plain field of this
 * host.
 */
package check;

import java.io.File;
import java.net.URL;

import org.example.api.Service;
import org.netbeans.StandardModule;
import org.netbeans.reload.ReloadFacade;
import org.netbeans.reload.ReloadModule;
import org.netbeans.reload.ReloadMonitorManager;
import org.netbeans.reload.ReloadSafeFieldAccessorFactory;

import sun.reflect.FieldAccessor;

/**
 * A host of the example module that checks, after the switch to version 2, the monitor and the
 * reflective field access of a version-1 object. The module folders come as -Dv1= and -Dv2=.
 */
public class SwitchChecks {
    int value = 1;

    public static void main(String[] args) throws Exception {
        final Service counter = (Service) Class.forName("org.example.module.Counter", true, load("v1")).newInstance();
        Object monitor = ReloadMonitorManager.getMonitor(counter);
        FieldAccessor count = ReloadSafeFieldAccessorFactory.newFieldAccessor(counter.getClass().getDeclaredField("count"), false);
        counter.next();
        counter.next();
        // The global id is raised before version 2's loader is made and registered, the same order
        // every check in this folder uses.
        ReloadModule.incrementGlobalId();
        Class<?> counter2 = Class.forName("org.example.module.Counter", true, load("v2"));
        counter.next();
        // a class of version 1 is the same class as its version 2, and another class is not
        Class<?> shelf2 = Class.forName("org.example.module.Shelf", false, counter2.getClassLoader());
        System.out.println("class: " + (counter.getClass() == counter2) + " " + (counter.getClass() == shelf2));

        Object current = ReloadFacade.getCurrentInstance(counter);
        System.out.println("monitor: " + (current != counter) + " " + (ReloadMonitorManager.getMonitor(counter) == monitor)
                + " " + (ReloadMonitorManager.getMonitor(current) == monitor));
        Thread notifier = new Thread() {
            public void run() {
                synchronized (counter) {
                    counter.notifyAll();
                }
            }
        };
        // The notifier cannot enter its synchronized block until wait releases this lock, so its
        // notifyAll cannot come before the wait.
        synchronized (counter) {
            notifier.start();
            counter.wait();
        }
        System.out.println("waited");

        System.out.println("field: " + count.get(counter) + " " + count.getInt(counter));
        count.setInt(counter, 40);
        int afterSetInt = counter.next();
        count.set(counter, Integer.valueOf(5));
        System.out.println("set: " + afterSetInt + " " + counter.next());

        SwitchChecks plain = new SwitchChecks();
        FieldAccessor value = ReloadSafeFieldAccessorFactory.newFieldAccessor(SwitchChecks.class.getDeclaredField("value"), false);
        value.set(plain, Integer.valueOf(7));
        System.out.println("plain: " + value.get(plain) + " " + plain.value);
    }

    /**
     * Each call makes a new loader over the folder named by the system property, with this class's
     * loader as parent, and registers it under "example".
     */
    static ClassLoader load(String version) throws Exception {
        URL[] path = { new File(System.getProperty(version)).toURI().toURL() };
        ClassLoader loader = new StandardModule.OneModuleClassLoader(path, SwitchChecks.class.getClassLoader());
        ReloadFacade.registerClassLoader(loader, "example");
        return loader;
    }
}
