package mod;

/** A module class that version 2 no longer has. */
public class Gone {
    /**
     * Called by GoneChecks before the switch; version 2 has no Gone class.
     */
    public static String name(Object o) {
        return "gone " + o;
    }
}
