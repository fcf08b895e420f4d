package check;

/** What the host knows of the module's Box. */
public interface Slots {
    /**
     * Returns the total after adding n, so add(0) reads the total.
     */
    int add(int n);

    void put(int v) throws InterruptedException;

    int take() throws InterruptedException;
}
