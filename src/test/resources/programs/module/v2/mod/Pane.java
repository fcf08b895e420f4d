package mod;

import java.math.RoundingMode;
import java.util.concurrent.Callable;

import javax.swing.JPanel;

/** Version 2 of a module class with a JDK superclass; it reads a JDK class not loaded before. */
public class Pane extends JPanel implements Callable<String> {
    private int clicks = 5;

    public String call() {
        // Adds ten to the current count, including a count a version-1 object carries over.
        clicks += 10;
        return "v2 " + getName() + " clicks=" + clicks + " listeners=" + listenerList.getListenerCount() + " " + RoundingMode.HALF_UP;
    }
}
