/*
 * Stand-in for the JDK 6-8 internal interface sun.reflect.MethodAccessor, which the Java 17 host
 * lacks: calls one method. Patched into jdk.unsupported (see README).
 */
package sun.reflect;

import java.lang.reflect.InvocationTargetException;

public interface MethodAccessor {
    Object invoke(Object obj, Object[] args) throws IllegalArgumentException, InvocationTargetException;
}
