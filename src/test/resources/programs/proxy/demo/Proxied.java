/*
 * Builds a dynamic proxy for Greeter whose handler ignores the called method and greets its first
 * argument. It then prints that greeting and the name of the proxy class the JDK generated.
 */
package demo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class Proxied {
    public interface Greeter {
        String greet(String name);
    }

    public static void main(String[] args) throws Exception {
        Greeter g = (Greeter) Proxy.newProxyInstance(Proxied.class.getClassLoader(), new Class[] { Greeter.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] a) {
                        return "hello " + a[0];
                    }
                });
        System.out.println(g.greet("proxy") + " from " + g.getClass().getName());
    }
}
