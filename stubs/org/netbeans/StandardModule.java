/*
 * Stand-in for the NetBeans platform's module system, the host that loads modules (not part of this
 * project). Only OneModuleClassLoader is here: a plain class loader over one module's classes, the
 * loader whose classes the agent rewrites as module classes.
 */
package org.netbeans;

import java.net.URL;
import java.net.URLClassLoader;

public class StandardModule {
    public static class OneModuleClassLoader extends URLClassLoader {
        public OneModuleClassLoader(URL[] classPath, ClassLoader parent) {
            super(classPath, parent);
        }
    }
}
