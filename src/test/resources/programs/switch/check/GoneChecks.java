package check;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.netbeans.reload.ReloadModule;

/**
 * A static method of a module class that version 2 no longer has, called after the switch: the
 * look-up of its version-2 method fails, and the class's lock is free again. Modules as -Dv1= and
 * -Dv2=.
 */
public class GoneChecks {
    public static void main(String[] args) throws Exception {
        Class<?> gone = Class.forName("mod.Gone", true, SwitchChecks.load("v1"));
        Object before = gone.getMethod("name", Object.class).invoke(null, "before");
        ReloadModule.incrementGlobalId();
        SwitchChecks.load("v2");
        Object after;
        try {
            // The version-2 look-up fails inside the call, and that surfaces as
            // InvocationTargetException.
            after = gone.getMethod("name", Object.class).invoke(null, "after");
        } catch (InvocationTargetException e) {
            after = "failed";
        }
        // reload$$lock is not declared in Gone's source; it is static, hence get(null).
        Field lock = gone.getDeclaredField("reload$$lock");
        lock.setAccessible(true);
        // Prints locked=false when the failed call released the write lock.
        System.out.println(before + " / " + after + " locked=" + ((ReentrantReadWriteLock) lock.get(null)).isWriteLocked());
    }
}
