/*
 * An EventObject whose call reports its own field and the source inherited from the JDK
 * superclass.
 */
package mod;

import java.util.EventObject;
import java.util.concurrent.Callable;

/** Version 2 of a module event. */
public class Event extends EventObject implements Callable<String> {
    private String what = "made in v2";

    public Event(Object source) {
        super(source);
    }

    public String call() {
        return "v2 " + what + " source=" + source;
    }
}
