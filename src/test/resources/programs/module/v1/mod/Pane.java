package mod;

import java.util.concurrent.Callable;

import javax.swing.JPanel;

/** Version 1 of a module class with a JDK superclass. */
public class Pane extends JPanel implements Callable<String> {
    private int clicks = 1;

    /**
     * Each call adds one, so the first call reports clicks=2.
     */
    public String call() {
        clicks++;
        return "v1 " + getName() + " clicks=" + clicks + " listeners=" + listenerList.getListenerCount();
    }
}
