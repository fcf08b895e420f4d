package check;

import java.util.concurrent.Callable;

import javax.swing.JPanel;

import org.netbeans.reload.ReloadModule;

/**
 * Module classes with JDK superclasses across the switch: the version-1 objects run version 2's
 * code on their own fields and on the JDK superclass fields set before. Modules as -Dv1= and -Dv2=.
 */
public class JdkSuperChecks {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        ClassLoader v1 = SwitchChecks.load("v1");
        JPanel pane = (JPanel) Class.forName("mod.Pane", true, v1).newInstance();
        Callable<?> event = (Callable<?>) Class.forName("mod.Event", true, v1).getConstructor(Object.class).newInstance("host");
        // Sets a JPanel field before the switch, so version 2 must read it.
        pane.setName("renamed");
        System.out.println(((Callable<?>) pane).call() + " / " + event.call());
        ReloadModule.incrementGlobalId();
        SwitchChecks.load("v2");
        // Same objects, now running version 2's code: clicks goes from version 1's 2 to 12.
        System.out.println(((Callable<?>) pane).call() + " / " + event.call());
    }
}
