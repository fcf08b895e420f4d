/*
 * Holds the internal names and descriptors of the static ReloadFacade and ReloadMonitorManager
 * entry points that instrumented code calls, with a helper that emits an INVOKESTATIC to each. The
 * helpers emit only the call itself. The caller must already have pushed the arguments in
 * descriptor order, and any result is left on the operand stack. invokeGetAccessor chooses among
 * three accessor lookups by inspecting the target method's argument types. The type descriptors
 * for accessors, Object and Class come from GenerateByteCode.
 */
package org.netbeans.reload.instrument.generate;

import org.netbeans.reload.instrument.Util;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import static org.netbeans.reload.instrument.generate.GenerateByteCode.*;
import static org.objectweb.asm.Opcodes.*;

/**
 * The four-argument visitMethodInsn form used throughout is deprecated in ASM, hence the
 * suppression.
 */
@SuppressWarnings("deprecation")
public class GenerateReloadFacade {
    // ReloadFacade
    public static final String CLASS_ReloadFacade = "org/netbeans/reload/ReloadFacade";
    public static final String TYPE_ReloadFacade = "L" + CLASS_ReloadFacade + ";";
    public static final String CLASS_ReloadMonitorManager = "org/netbeans/reload/ReloadMonitorManager";
    public static final String TYPE_ReloadMonitorManager = "L" + CLASS_ReloadMonitorManager + ";";

    public static final String METHOD_getAccessorNoParams_CLASS = CLASS_ReloadFacade;
    public static final String METHOD_getAccessorNoParams_NAME = "getAccessorNoParams";
    /**
     * Takes a method name and a Class and returns a MethodAccessor. Nothing else is pushed for a
     * target with no parameters.
     */
    public static final String METHOD_getAccessorNoParams_SIGNATURE =
            "(Ljava/lang/String;Ljava/lang/Class;)" + TYPE_MethodAccessor;

    public static final String METHOD_getAccessorPrimitive_CLASS = CLASS_ReloadFacade;
    public static final String METHOD_getAccessorPrimitive_NAME = "getAccessorPrimitive";
    /**
     * getAccessorPrimitive and getAccessorWithParams share one descriptor and differ only by name,
     * so invokeGetAccessor alone decides which one runs.
     */
    public static final String METHOD_getAccessorPrimitive_SIGNATURE =
            "(Ljava/lang/String;Ljava/lang/Class;[Ljava/lang/Class;)" + TYPE_MethodAccessor;

    public static final String METHOD_getAccessorWithParams_CLASS = CLASS_ReloadFacade;
    public static final String METHOD_getAccessorWithParams_NAME = "getAccessorWithParams";
    public static final String METHOD_getAccessorWithParams_SIGNATURE =
            "(Ljava/lang/String;Ljava/lang/Class;[Ljava/lang/Class;)" + TYPE_MethodAccessor;

    public static final String METHOD_invokeWithParams_CLASS = CLASS_ReloadFacade;
    public static final String METHOD_invokeWithParams_NAME = "invokeWithParams";
    /**
     * Stack before the call: accessor, Object, two Class values, and the Object[] of arguments.
     * The Object result is left on the stack.
     */
    public static final String METHOD_invokeWithParams_SIGNATURE =
            "(" + TYPE_MethodAccessor + TYPE_Object + TYPE_Class + TYPE_Class
                + "[" + TYPE_Object + ")" + TYPE_Object;

    public static final String METHOD_invokeNewConstructor_CLASS = CLASS_ReloadFacade;
    public static final String METHOD_invokeNewConstructor_NAME = "invokeNewConstructor";
    /**
     * The constructor variant takes a Reload$Marker in place of the plain Object and returns
     * nothing, so the stack is empty of its arguments afterwards.
     */
    public static final String METHOD_invokeNewConstructor_SIGNATURE =
            "(" + TYPE_ConstructorAccessor + "L" + "org/netbeans/reload/Reload$Marker;"
                + TYPE_Class + "[" + TYPE_Object + ")V";

    public static final String METHOD_getMonitor_CLASS = CLASS_ReloadMonitorManager;
    public static final String METHOD_getMonitor_NAME = "getMonitor";
    /**
     * Takes and returns Object on ReloadMonitorManager, so the caller has to cast the returned
     * monitor if it needs a narrower type.
     */
    public static final String METHOD_getMonitor_SIGNATURE = "(" + TYPE_Object + ")" + TYPE_Object;

    public static void invokeGetAccessorNoParams(MethodVisitor mv) {
        mv.visitMethodInsn(INVOKESTATIC,
                METHOD_getAccessorNoParams_CLASS,
                METHOD_getAccessorNoParams_NAME,
                METHOD_getAccessorNoParams_SIGNATURE);
    }

    public static void invokeGetAccessorPrimitive(MethodVisitor mv) {
        mv.visitMethodInsn(INVOKESTATIC,
                METHOD_getAccessorPrimitive_CLASS,
                METHOD_getAccessorPrimitive_NAME,
                METHOD_getAccessorPrimitive_SIGNATURE);
    }

    public static void invokeGetAccessorWithParams(MethodVisitor mv) {
        mv.visitMethodInsn(INVOKESTATIC,
                METHOD_getAccessorWithParams_CLASS,
                METHOD_getAccessorWithParams_NAME,
                METHOD_getAccessorWithParams_SIGNATURE);
    }

    /**
     * For an empty argument list, no Class array is pushed and the two-argument lookup is called.
     * Otherwise the Class array is pushed first, so it becomes the third argument of whichever
     * lookup follows.
     */
    public static void invokeGetAccessor(MethodVisitor mv, Type[] arguments) {
        boolean isPrimitiveOnly = true;
        if (arguments.length == 0) {
            invokeGetAccessorNoParams(mv);
        } else {
            // arrays and objects need the general accessor lookup
            for (Type a : arguments) {
                // ASM orders sorts with VOID and the eight primitives below ARRAY, and OBJECT
                // above it. So (int, long) stays primitive-only, while (int, String) or (int[])
                // switches to getAccessorWithParams at the first such argument.
                if (a.getSort() >= Type.ARRAY) {
                    isPrimitiveOnly = false;
                    break;
                }
            }

            Util.loadClassArray(mv, arguments);
            if (isPrimitiveOnly) {
                invokeGetAccessorPrimitive(mv);
            } else {
                invokeGetAccessorWithParams(mv);
            }
        }
    }

    public static void invokeGetMonitor(MethodVisitor mv) {
        mv.visitMethodInsn(INVOKESTATIC,
                METHOD_getMonitor_CLASS,
                METHOD_getMonitor_NAME,
                METHOD_getMonitor_SIGNATURE);
    }

    public static void invokeInvokeWithParams(MethodVisitor mv) {
        mv.visitMethodInsn(INVOKESTATIC,
                METHOD_invokeWithParams_CLASS,
                METHOD_invokeWithParams_NAME,
                METHOD_invokeWithParams_SIGNATURE);
    }

    public static void invokeInvokeNewConstructor(MethodVisitor mv) {
        mv.visitMethodInsn(INVOKESTATIC,
                METHOD_invokeNewConstructor_CLASS,
                METHOD_invokeNewConstructor_NAME,
                METHOD_invokeNewConstructor_SIGNATURE);
    }
}
