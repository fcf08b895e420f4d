/*
 * Drives one reload by hand: version 1 of the module gets its own registered loader, a Counter and
 * a Shelf are made from it and called, then the global id is advanced and version 2 gets a second
 * registered loader. Everything afterwards goes through the version 1 objects and the version 1
 * Counter class. Each printed line shows what those calls now yield: instance and static methods,
 * a method version 2 lacks, array access in Shelf, type checks across the two Counter classes, and
 * how many live objects ReloadFacade lists for the version 2 loader.
 */
package org.example.host;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Iterator;

import org.example.api.Service;
import org.netbeans.StandardModule;
import org.netbeans.reload.ReloadFacade;
import org.netbeans.reload.ReloadModule;

/**
 * Does what the platform does with a module, and no more: loads version 1, announces version 2,
 * and calls the objects and classes of version 1 before and after.
 * Arguments: the class folders of version 1 and version 2 of the module.
 */
public class Host {
    private static final String COUNTER = "org.example.module.Counter";

    public static void main(String[] args) throws Exception {
        ClassLoader v1 = load(args[0]);
        Class<?> counter1 = Class.forName(COUNTER, true, v1);
        Service counter = (Service) counter1.newInstance();
        Object shelf = Class.forName("org.example.module.Shelf", true, v1).newInstance();
        // Taken before the reload so that a later line can check that the same object keeps its
        // hash code and identity.
        int hash = counter.hashCode();
        System.out.println("version 1: next=" + counter.next() + " next=" + counter.next() + " " + counter.version()
                + " " + call(shelf, "check") + " " + call(null, counter1, "describe"));

        ReloadModule.incrementGlobalId();
        ClassLoader v2 = load(args[1]);
        Class<?> counter2 = Class.forName(COUNTER, true, v2);

        System.out.println("instance: next=" + counter.next() + " next=" + counter.next() + " " + counter.version()
                + " same hash=" + (hash == counter.hashCode() && hash == counter.identity()));
        System.out.println("static: " + call(null, counter1, "describe"));
        System.out.println("removed method: " + call(counter, "legacy") + " then next=" + counter.next());
        System.out.println("array: " + call(shelf, "check"));
        System.out.println("classes: isInstance=" + counter2.isInstance(counter) + "," + counter1.isInstance(counter2.newInstance())
                + " isAssignableFrom=" + counter1.isAssignableFrom(counter2) + "," + counter2.isAssignableFrom(counter1));
        int live = 0;
        // The loop only counts: it.next() sits in the update clause, so each element is stepped
        // past once.
        for (Iterator<?> it = ReloadFacade.getInstanceList(v2); it.hasNext(); it.next()) {
            live++;
        }
        System.out.println("version 2 instances: " + live);
    }

    /** A new version of the module: its own loader, registered before its classes load. */
    private static ClassLoader load(String classes) throws Exception {
        URL[] path = { new File(classes).toURI().toURL() };
        ClassLoader loader = new StandardModule.OneModuleClassLoader(path, Host.class.getClassLoader());
        ReloadFacade.registerClassLoader(loader, "example");
        return loader;
    }

    private static Object call(Object target, String method) throws Exception {
        return call(target, target.getClass(), method);
    }

    private static Object call(Object target, Class<?> type, String method) throws Exception {
        Method m = type.getMethod(method);
        return m.invoke(target);
    }
}
