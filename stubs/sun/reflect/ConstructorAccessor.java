/*
 * Stand-in for the JDK 6-8 internal interface sun.reflect.ConstructorAccessor, which the Java 17
 * host lacks: calls one constructor. Patched into jdk.unsupported (see README).
 */
package sun.reflect;

import java.lang.reflect.InvocationTargetException;

public interface ConstructorAccessor {
    Object newInstance(Object[] args) throws InstantiationException, IllegalArgumentException, InvocationTargetException;
}
