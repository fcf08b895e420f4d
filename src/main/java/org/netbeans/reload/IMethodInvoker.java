/*
 * Declares calls that invoke methods and constructors by name and parameter types on an owner
 * object or class version, plus version checks and an Instrumentation hook.
 */
package org.netbeans.reload;

import java.lang.instrument.Instrumentation;

public interface IMethodInvoker {

    /**
     * Declared to throw Throwable, so implementations may let whatever the invoked method throws
     * pass through.
     */
    Object invoke(String methodName, Object owner, Class version,
            Class[] paramTypes, Object... args) throws Throwable;

    void invokeConstructor(Object owner, Class[] paramTypes, Object... args);

    boolean isCurrentStatic(Class version);

    boolean isCurrentVersion(Object owner);

    Object invokeStatic(String methodName, Class version, Class[] paramTypes,
            Object... args) throws Throwable;

    Object getKnownVersion(Object owner);

    void registerInstrumentation(Instrumentation instr);

}
