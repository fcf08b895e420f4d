/*
 * Holds the names and descriptors of the members that instrumentation adds to classes implementing
 * Reload$Marker, with helpers that emit a single field access or call against a given owner. Most
 * of the fields are static and reached with GETSTATIC or PUTSTATIC. reload$current is an instance
 * field, and updateMe and nullProxyState are virtual calls, so those helpers need an object
 * reference already on the stack. The lock helpers fetch the shared static ReentrantReadWriteLock
 * and lock or unlock one of its two views. Callers must pair each lock with an unlock.
 */
package org.netbeans.reload.instrument.generate;

import org.objectweb.asm.MethodVisitor;

import static org.netbeans.reload.instrument.generate.GenerateByteCode.*;
import static org.objectweb.asm.Opcodes.*;

/**
 * The suppression covers the deprecated four-argument visitMethodInsn form used by the invoke and
 * lock helpers.
 */
@SuppressWarnings("deprecation")
public class GenerateReloadMarker {
    // Reload$Marker
    public static final String CLASS_ReloadMarker = "org/netbeans/reload/Reload$Marker";
    public static final String TYPE_ReloadMarker = "L" + CLASS_ReloadMarker + ";";

    public static final String METHOD_getReloadModule_NAME = "reload$$getReloadModule";
    public static final String METHOD_getReloadModule_SIGNATURE = "()Lorg/netbeans/reload/ReloadModule;";

    public static final String METHOD_getReloadTargetModule_NAME = "reload$$getReloadTargetModule";
    /**
     * The target-module getter reuses the module getter's descriptor: no arguments, returning a
     * ReloadModule.
     */
    public static final String METHOD_getReloadTargetModule_SIGNATURE =
            METHOD_getReloadModule_SIGNATURE;

    public static final String METHOD_nullAccessors_NAME = "reload$$nullAccessors";
    public static final String METHOD_nullAccessors_SIGNATURE = "()V";

    public static final String METHOD_nullProxyState_NAME = "reload$$nullProxyState";
    public static final String METHOD_nullProxyState_SIGNATURE = "()V";

    public static final String METHOD_staticUpdateMe_NAME = "reload$$staticUpdateMe";
    /**
     * The static and the instance update methods both return a boolean, which the helpers leave on
     * the stack for the caller to test or discard.
     */
    public static final String METHOD_staticUpdateMe_SIGNATURE = "()Z";

    public static final String METHOD_updateMe_NAME = "reload$$updateMe";
    public static final String METHOD_updateMe_SIGNATURE = "()Z";

    public static final String METHOD_hasMethod_NAME = "reload$$hasMethod";
    public static final String METHOD_hasMethod_SIGNATURE = "(Ljava/lang/String;)Z";

    /**
     * A base name only: the accessor helpers append an index, so idx 3 gives the static fields
     * "reload$con3" and "reload$ma3".
     */
    public static final String FIELD_constructorAccessor_NAME = "reload$con";
    public static final String FIELD_constructorAccessor_SIGNATURE = TYPE_ConstructorAccessor;

    public static final String FIELD_methodAccessor_NAME = "reload$ma";
    public static final String FIELD_methodAccessor_SIGNATURE = TYPE_MethodAccessor;

    public static final String FIELD_rmTarget_NAME = "reload$$rmTarget";
    public static final String FIELD_rmTarget_SIGNATURE = "Lorg/netbeans/reload/ReloadModule;";

    public static final String FIELD_targetClass_NAME = "reload$targetClass";
    public static final String FIELD_targetClass_SIGNATURE = TYPE_Class;

    /**
     * The only instance field here, typed as the marker interface. Its helpers use GETFIELD and
     * PUTFIELD rather than the static forms.
     */
    public static final String FIELD_current_NAME = "reload$current";
    public static final String FIELD_current_SIGNATURE = TYPE_ReloadMarker;

    public static final String FIELD_rm_NAME = "reload$$rm";
    public static final String FIELD_rm_SIGNATURE = "Lorg/netbeans/reload/ReloadModule;";

    public static final String FIELD_lock_NAME = "reload$$lock";
    public static final String FIELD_lock_SIGNATURE = "Ljava/util/concurrent/locks/ReentrantReadWriteLock;";
    
    /**
     * The hash code constants have no helper in this class, so code using them must emit its own
     * field instructions with these names.
     */
    public static final String FIELD_hashCode_NAME = "reload$$hashCode";
    public static final String FIELD_hashCode_SIGNATURE = "I";
    
    public static final String FIELD_identityHashCode_NAME = "reload$$identityHashCode";
    public static final String FIELD_identityHashCode_SIGNATURE = "I";
    
    public static final String FIELD_methodSet_NAME = "reload$$methodSet";
    public static final String FIELD_methodSet_SIGNATURE = "Lorg/netbeans/reload/util/HashSet;";

    public static void getRm(MethodVisitor mv, String owner) {
        mv.visitFieldInsn(GETSTATIC, owner, FIELD_rm_NAME, FIELD_rm_SIGNATURE);
    }

    /**
     * GETFIELD pops the object reference, so the caller pushes the instance first. The current
     * marker is left in its place.
     */
    public static void getCurrent(MethodVisitor mv, String owner) {
        mv.visitFieldInsn(GETFIELD, owner, FIELD_current_NAME, FIELD_current_SIGNATURE);
    }

    /**
     * Needs the instance and then the new marker value on the stack, and consumes both.
     */
    public static void putCurrent(MethodVisitor mv, String owner) {
        mv.visitFieldInsn(PUTFIELD, owner, FIELD_current_NAME, FIELD_current_SIGNATURE);
    }

    public static void getRmTarget(MethodVisitor mv, String owner) {
        mv.visitFieldInsn(GETSTATIC, owner, FIELD_rmTarget_NAME, FIELD_rmTarget_SIGNATURE);
    }

    /**
     * Pops a ReloadModule from the stack and stores it in the owner's static target field.
     */
    public static void putRmTarget(MethodVisitor mv, String owner) {
        mv.visitFieldInsn(PUTSTATIC, owner, FIELD_rmTarget_NAME, FIELD_rmTarget_SIGNATURE);
    }

    public static void getTargetClass(MethodVisitor mv, String owner) {
        mv.visitFieldInsn(GETSTATIC, owner, FIELD_targetClass_NAME, FIELD_targetClass_SIGNATURE);
    }

    public static void putTargetClass(MethodVisitor mv, String owner) {
        mv.visitFieldInsn(PUTSTATIC, owner, FIELD_targetClass_NAME, FIELD_targetClass_SIGNATURE);
    }

    /**
     * The owner must declare a field for that exact index. The name is only built at emit time, so
     * a missing field surfaces later as a linkage error.
     */
    public static void getConstructorAccessor(MethodVisitor mv, String owner, int idx) {
        mv.visitFieldInsn(GETSTATIC, owner, FIELD_constructorAccessor_NAME + idx, FIELD_constructorAccessor_SIGNATURE);
    }

    public static void putConstructorAccessor(MethodVisitor mv, String owner, int idx) {
        mv.visitFieldInsn(PUTSTATIC, owner, FIELD_constructorAccessor_NAME + idx, FIELD_constructorAccessor_SIGNATURE);
    }

    public static void getMethodAccessor(MethodVisitor mv, String owner, int idx) {
        mv.visitFieldInsn(GETSTATIC, owner, FIELD_methodAccessor_NAME + idx, FIELD_methodAccessor_SIGNATURE);
    }

    public static void putMethodAccessor(MethodVisitor mv, String owner, int idx) {
        mv.visitFieldInsn(PUTSTATIC, owner, FIELD_methodAccessor_NAME + idx, FIELD_methodAccessor_SIGNATURE);
    }

    public static void getMethodSet(MethodVisitor mv, String owner) {
        mv.visitFieldInsn(GETSTATIC, owner, FIELD_methodSet_NAME, FIELD_methodSet_SIGNATURE);
    }

    public static void invokeStaticUpdateMe(MethodVisitor mv, String owner) {
        mv.visitMethodInsn(INVOKESTATIC, owner, METHOD_staticUpdateMe_NAME, METHOD_staticUpdateMe_SIGNATURE);
    }

    public static void invokeUpdateMe(MethodVisitor mv, String owner) {
        // INVOKEVIRTUAL consumes the receiver pushed by the caller and leaves the boolean result.
        mv.visitMethodInsn(INVOKEVIRTUAL, owner, METHOD_updateMe_NAME, METHOD_updateMe_SIGNATURE);
    }

    public static void invokeNullStatic(MethodVisitor mv, String owner) {
        mv.visitMethodInsn(INVOKESTATIC, owner, METHOD_nullAccessors_NAME, METHOD_nullAccessors_SIGNATURE);
    }

    public static void invokeNullProxyState(MethodVisitor mv, String owner) {
        mv.visitMethodInsn(INVOKEVIRTUAL, owner, METHOD_nullProxyState_NAME, METHOD_nullProxyState_SIGNATURE);
    }
    
    public static void invokeHasMethod(MethodVisitor mv, String owner) {
        // Static call that expects a String already on the stack and leaves a boolean.
        mv.visitMethodInsn(INVOKESTATIC, owner, METHOD_hasMethod_NAME, METHOD_hasMethod_SIGNATURE);
    }
    
    /**
     * Net stack effect is zero: the lock object is fetched, writeLock() is called on it, and the
     * view it returns is consumed by lock(). The lock is reentrant, so a thread may lock
     * repeatedly but must unlock the same number of times.
     */
    public static void writeLock(MethodVisitor mv, String owner) {
        mv.visitFieldInsn(GETSTATIC, owner, FIELD_lock_NAME, FIELD_lock_SIGNATURE);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock", "writeLock", "()Ljava/util/concurrent/locks/ReentrantReadWriteLock$WriteLock;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$WriteLock", "lock", "()V");
    }
    
    /**
     * Must run on the thread that holds the write lock. ReentrantReadWriteLock throws
     * IllegalMonitorStateException for an unlock that thread does not hold.
     */
    public static void writeUnlock(MethodVisitor mv, String owner) {
        mv.visitFieldInsn(GETSTATIC, owner, FIELD_lock_NAME, FIELD_lock_SIGNATURE);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock", "writeLock", "()Ljava/util/concurrent/locks/ReentrantReadWriteLock$WriteLock;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$WriteLock", "unlock", "()V");
    }
    
    /**
     * Read locks can be held by several threads at once, but they are blocked while another thread
     * holds the write lock.
     */
    public static void readLock(MethodVisitor mv, String owner) {
        mv.visitFieldInsn(GETSTATIC, owner, FIELD_lock_NAME, FIELD_lock_SIGNATURE);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock", "readLock", "()Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "lock", "()V");
    }
    
    /**
     * Releases one hold of the read lock, which needs a matching earlier readLock call.
     */
    public static void readUnlock(MethodVisitor mv, String owner) {
        mv.visitFieldInsn(GETSTATIC, owner, FIELD_lock_NAME, FIELD_lock_SIGNATURE);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock", "readLock", "()Ljava/util/concurrent/locks/ReentrantReadWriteLock$ReadLock;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/concurrent/locks/ReentrantReadWriteLock$ReadLock", "unlock", "()V");
    }
}
