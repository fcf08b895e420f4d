/*
 * Stand-in for the JDK 6-8 internal class sun.reflect.ReflectionFactory, which on the Java 17 host
 * has none of the accessor factories: hands out accessors that call through java.lang.reflect.
 * Patched into jdk.unsupported (see README).
 */
package sun.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionFactory {
    private static final ReflectionFactory soleInstance = new ReflectionFactory();

    private ReflectionFactory() {}

    public static ReflectionFactory getReflectionFactory() {
        return soleInstance;
    }

    public MethodAccessor newMethodAccessor(final Method method) {
        // This stub makes the caller's Method object accessible, unlike the JDK 8 factory, whose
        // accessors skip access checks without changing it.
        method.setAccessible(true);
        return new MethodAccessor() {
            public Object invoke(Object obj, Object[] args) throws IllegalArgumentException, InvocationTargetException {
                try {
                    return method.invoke(obj, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        };
    }

    public ConstructorAccessor newConstructorAccessor(final Constructor<?> constructor) {
        constructor.setAccessible(true);
        return new ConstructorAccessor() {
            public Object newInstance(Object[] args) throws InstantiationException, IllegalArgumentException, InvocationTargetException {
                try {
                    return constructor.newInstance(args);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        };
    }
}
