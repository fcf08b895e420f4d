/*
 * Both isProxy overloads print which one was chosen by the argument's static type and return
 * false.
 */
package org.netbeans.reload;

public class ProxyChecker {

    public boolean isProxy(Object obj) {
        System.out.println("Object version called");
        return false;
    }

    public boolean isProxy(Reload$Marker marker) {
        System.out.println("Marker version called");
        return false;
    }

}
