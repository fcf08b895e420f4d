/*
 * Emits INVOKEVIRTUAL instructions through an ASM MethodVisitor that call four instance methods on
 * the class named by CLASS_ReloadModule, using the owner, name and descriptor constants declared
 * here. Each invoke helper adds only the call instruction, so the caller must already have pushed
 * the receiver and any argument, and the call leaves its result on the operand stack.
 */
package org.netbeans.reload.instrument.generate;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Generate calls to <code>ReloadModule</code>.
 */
public class GenerateReloadModule {

  /**
   * The name of the <code>ReloadModule</code> class.
   */
  public static final String CLASS_ReloadModule =
    "org/netbeans/reload/ReloadModule";

  /**
   * The type descriptor of the <code>ReloadModule</code> class.
   */
  public static final String TYPE_ReloadModule =
    "L" + CLASS_ReloadModule + ";";

  /**
   * The <code>ReloadModule.isCurrent</code> method.
   */
  public static final String METHOD_isCurrent_CLASS =
    CLASS_ReloadModule;
  public static final String METHOD_isCurrent_NAME =
    "isCurrent";
  /**
   * A descriptor with no arguments and a boolean result, so the call leaves an int of 0 or 1 on
   * the stack.
   */
  public static final String METHOD_isCurrent_SIGNATURE =
    "()Z";

  /**
   * The <code>ReloadModule.getTargetModule</code> method.
   */
  public static final String METHOD_getTargetModule_CLASS =
    CLASS_ReloadModule;
  public static final String METHOD_getTargetModule_NAME =
    "getTargetModule";
  /**
   * Built from TYPE_ReloadModule, so it reads as no arguments returning a ReloadModule reference,
   * and it follows any change to CLASS_ReloadModule.
   */
  public static final String METHOD_getTargetModule_SIGNATURE =
    "()" + TYPE_ReloadModule;

  /**
   * The <code>ReloadModule.getTargetClass</code> method.
   */
  public static final String METHOD_getTargetClass_CLASS =
    CLASS_ReloadModule;
  public static final String METHOD_getTargetClass_NAME =
    "getTargetClass";
  /**
   * Takes one String and returns a java.lang.Class.
   */
  public static final String METHOD_getTargetClass_SIGNATURE =
    "(Ljava/lang/String;)Ljava/lang/Class;";

  /**
   * The <code>ReloadModule.getTargetObject</code> method.
   */
  public static final String METHOD_getTargetObject_CLASS =
    CLASS_ReloadModule;
  public static final String METHOD_getTargetObject_NAME =
    "getTargetObject";
  /**
   * The '$' marks Marker as a class nested inside Reload, in internal binary-name form.
   */
  public static final String METHOD_getTargetObject_SIGNATURE =
    "(Lorg/netbeans/reload/Reload$Marker;)Lorg/netbeans/reload/Reload$Marker;";

  /**
   * Generate bytecodes for a call of
   * <code>ReloadModule.getTargetClass</code>.
   */
  public static void invokeGetTargetClass(MethodVisitor mv, String className) {
    // Expects a ReloadModule reference with a String above it on the stack, and replaces both with
    // a Class reference.
    mv.visitMethodInsn(
      Opcodes.INVOKEVIRTUAL,
      METHOD_getTargetClass_CLASS,
      METHOD_getTargetClass_NAME,
      METHOD_getTargetClass_SIGNATURE);
  }

  /**
   * Generate bytecodes for a call of
   * <code>ReloadModule.getTargetModule</code>.
   */
  public static void invokeGetTargetModule(MethodVisitor mv) {
    // Pops the ReloadModule receiver and pushes the returned ReloadModule.
    mv.visitMethodInsn(
      Opcodes.INVOKEVIRTUAL,
      METHOD_getTargetModule_CLASS,
      METHOD_getTargetModule_NAME,
      METHOD_getTargetModule_SIGNATURE
      );
  }

  /**
   * Generate bytecodes for a call of
   * <code>ReloadModule.getTargetObject</code>.
   */
  public static void invokeGetTargetObject(MethodVisitor mv) {
    // Pops the receiver and a Marker argument, then pushes the returned Marker.
    mv.visitMethodInsn(
      Opcodes.INVOKEVIRTUAL,
      METHOD_getTargetObject_CLASS,
      METHOD_getTargetObject_NAME,
      METHOD_getTargetObject_SIGNATURE
      );
  }

  /**
   * Generate bytecodes for a call of <code>ReloadModule.isCurrent</code>.
   */
  public static void invokeIsCurrent(MethodVisitor mv) {
    // Pops the receiver and pushes the boolean result as an int.
    mv.visitMethodInsn(
      Opcodes.INVOKEVIRTUAL,
      METHOD_isCurrent_CLASS,
      METHOD_isCurrent_NAME,
      METHOD_isCurrent_SIGNATURE
      );
  }

}
