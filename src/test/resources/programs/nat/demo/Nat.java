/*
 * Loads library nat on class init and prints an instance and a static native call's results.
 */
package demo;

public class Nat {
    static { System.loadLibrary("nat"); }
    public native int add(int a, int b);
    public static native int twice(int a);
    public static void main(String[] args) {
        System.out.println("add=" + new Nat().add(2, 3) + " twice=" + twice(21));
    }
}
