/*
 * An EventObject whose call() returns "v1", its what text and the source given to the constructor.
 */
package mod;

import java.util.EventObject;
import java.util.concurrent.Callable;

/** Version 1 of a module event. */
public class Event extends EventObject implements Callable<String> {
    private String what = "made in v1";

    public Event(Object source) {
        super(source);
    }

    public String call() {
        return "v1 " + what + " source=" + source;
    }
}
