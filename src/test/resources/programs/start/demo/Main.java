/*
 * Prints a static counter, subclass reads of inherited fields, array slots compared by identity,
 * identity hash codes, formatting and collections. It also prints fields that subclasses read from
 * JDK superclasses (EventObject.source and JPanel's listenerList), and a field of java.awt.Point.
 */
package demo;

import java.util.*;

public class Main {
    static int counter = 5;
    protected String name = "base";
    int value;

    static class Sub extends Main {
        int twice() { return value * 2 + name.length(); }
    }

    // subclasses of JDK classes that read inherited fields
    static class Event extends EventObject {
        Event(Object source) { super(source); }
        Object where() { return source; }
    }

    static class Panel extends javax.swing.JPanel {
        int listeners() { return listenerList.getListenerCount(); }
    }

    public static void main(String[] args) {
        // Set first because AWT reads this property once and keeps the answer, so the JPanel
        // subclass made later runs without a display.
        System.setProperty("java.awt.headless", "true");
        Sub s = new Sub();
        s.value = 21;
        counter++;
        // Prints twice=46 (21 * 2 plus 4, the length of "base") and counter=6.
        System.out.println("twice=" + s.twice() + " counter=" + counter);
        Main[] arr = new Main[3];
        arr[0] = s; arr[1] = new Main();
        System.out.println("len=" + arr.length + " same=" + (arr[0] == s) + " other=" + (arr[1] == s));
        // True because neither Sub nor Main overrides hashCode.
        System.out.println("hash=" + (s.hashCode() == System.identityHashCode(s)));
        System.out.println(String.format("fmt %d %s", 42, "x"));
        // a field of a JDK class that is not loaded yet
        System.out.println("jdk x=" + new java.awt.Point(3, 4).x + " source=" + new Event("here").where() + " listeners=" + new Panel().listeners());
        List<String> l = new ArrayList<String>(); l.add("a"); l.add("b");
        Map<String, Integer> m = new HashMap<String, Integer>(); m.put("k", 7);
        System.out.println(l + " " + m);
    }
}
