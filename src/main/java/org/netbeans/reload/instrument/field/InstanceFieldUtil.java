/*
 * generateMethods derives the state flag's name, emits a getter and a setter, declares the flag as
 * a public synthetic transient boolean, and appends code to the adapter's state method that sets
 * the flag on the object. Both accessors open with jumpUnlessStale, which splits callers into
 * three paths: objects that are no Reload$Marker go straight to the plain field instruction,
 * current ones check the flag, and stale ones are forwarded to ReloadFacade with the current
 * version on the stack. pushStateArguments supplies the four arguments shared by
 * findAndUpdateState and clearStates.
 */
package org.netbeans.reload.instrument.field;

import org.netbeans.reload.instrument.AbstractTransformClassAdapter;
import org.netbeans.reload.instrument.FieldUtil;
import org.netbeans.reload.instrument.PrimitiveTypes;
import org.netbeans.reload.instrument.generate.GenerateByteCode;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import static org.objectweb.asm.Opcodes.*;

/**
 * Generates the static accessor methods and a boolean state flag for one instance field; the
 * instance counterpart of StaticFieldUtil. FieldUtil.transformFieldInst turns GETFIELD and PUTFIELD
 * into calls of these accessors. On an object of a version that is no longer current they read and
 * write the field on its current version; on a current object whose state flag is set (by
 * reload$$nullProxyState) they first take the value over from a corresponding object of another
 * version.
 */
public class InstanceFieldUtil {

    private static final String MARKER = "org/netbeans/reload/Reload$Marker";
    private static final String FACADE = "org/netbeans/reload/ReloadFacade";

    public static void generateMethods(ClassVisitor classVisitor, String owner, String className,
            int access, String fieldName, String fieldSignature, AbstractTransformClassAdapter adapter) {
        String stateFieldName = FieldUtil.generateStateFieldName(owner, fieldName, access);
        // This is the same flag arithmetic as for the boot accessors: field-only bits are dropped
        // because on methods they mean varargs and bridge.
        int methodAccess = (access & (~(ACC_TRANSIENT | ACC_VOLATILE | ACC_FINAL))) | ACC_STATIC | ACC_SYNTHETIC;
        generateGetMethod(classVisitor, owner, methodAccess, fieldName, fieldSignature, stateFieldName);
        generatePutMethod(classVisitor, owner, methodAccess, fieldName, fieldSignature, stateFieldName);

        classVisitor.visitField(ACC_PUBLIC | ACC_SYNTHETIC | ACC_TRANSIENT, stateFieldName, "Z", null, null).visitEnd();
        // One store of true per field handled here is appended to the state method, so running
        // that method raises the flag of each such field on the object.
        MethodVisitor stateMethodVisitor = adapter.getStateMethodVisitor();
        stateMethodVisitor.visitVarInsn(ALOAD, 0);
        stateMethodVisitor.visitInsn(ICONST_1);
        stateMethodVisitor.visitFieldInsn(PUTFIELD, owner, stateFieldName, "Z");
    }

    /**
     * Jumps to labelPlain for an object that is no Reload$Marker, to labelCurrent for one of the
     * current version (or of no module), and falls through for a stale one.
     */
    private static void jumpUnlessStale(MethodVisitor mv, Label labelPlain, Label labelCurrent) {
        Label labelNoModule = new Label();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(INSTANCEOF, MARKER);
        mv.visitJumpInsn(IFEQ, labelPlain);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(CHECKCAST, MARKER);
        mv.visitMethodInsn(INVOKEINTERFACE, MARKER, "reload$$getReloadModule", "()Lorg/netbeans/reload/ReloadModule;");
        // DUP keeps the module for isCurrent while IFNULL consumes the copy.
        mv.visitInsn(DUP);
        mv.visitJumpInsn(IFNULL, labelNoModule);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/netbeans/reload/ReloadModule", "isCurrent", "()Z");
        mv.visitJumpInsn(IFNE, labelCurrent);
        Label labelStale = new Label();
        // Skips the no-module block, whose only job is to drop the null left by DUP, so both ways
        // into labelCurrent arrive with an empty stack.
        mv.visitJumpInsn(GOTO, labelStale);
        mv.visitLabel(labelNoModule);
        mv.visitInsn(POP);
        mv.visitJumpInsn(GOTO, labelCurrent);
        mv.visitLabel(labelStale);
        // stale: the accessor of the current version runs on the current object
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(CHECKCAST, MARKER);
        // The stale path falls through to the caller with the current-version Marker as the only
        // stack entry.
        mv.visitMethodInsn(INVOKESTATIC, FACADE, "getCurrentVersion",
                "(Lorg/netbeans/reload/Reload$Marker;)Lorg/netbeans/reload/Reload$Marker;");
    }

    private static void pushStateArguments(MethodVisitor mv, String owner, String fieldName, String stateFieldName) {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitLdcInsn(fieldName);
        mv.visitLdcInsn(stateFieldName);
        // The order and types match the (Object, String, String, String) descriptor of both
        // ReloadFacade calls: object, field name, flag name, owner's internal name.
        mv.visitLdcInsn(owner);
    }

    private static void generateGetMethod(ClassVisitor classVisitor, String owner, int access,
            String fieldName, String fieldSignature, String stateFieldName) {
        String getMethodName = FieldUtil.generateAccessorName(fieldName, true);
        Type type = Type.getType(fieldSignature);
        MethodVisitor mv = classVisitor.visitMethod(access, getMethodName,
                "(Ljava/lang/Object;Ljava/lang/Class;)" + fieldSignature, null, null);
        mv.visitCode();
        Label labelPlain = new Label();
        Label labelCurrent = new Label();

        jumpUnlessStale(mv, labelPlain, labelCurrent);
        mv.visitLdcInsn(getMethodName);
        mv.visitVarInsn(ALOAD, 1);
        // The stack here holds the current marker, the getter's name and the caller's Class
        // argument.
        mv.visitMethodInsn(INVOKESTATIC, FACADE, "invokeGetField",
                "(Lorg/netbeans/reload/Reload$Marker;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;");
        GenerateByteCode.returnType(mv, "()" + fieldSignature);

        // current version: take the value over first if the state flag is set
        mv.visitLabel(labelCurrent);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(CHECKCAST, owner);
        mv.visitFieldInsn(GETFIELD, owner, stateFieldName, "Z");
        // A clear flag means no takeover is pending, so the field is read directly.
        mv.visitJumpInsn(IFEQ, labelPlain);
        pushStateArguments(mv, owner, fieldName, stateFieldName);
        // There is no return after the takeover: control falls into the plain read, which returns
        // the value just taken over.
        mv.visitMethodInsn(INVOKESTATIC, FACADE, "findAndUpdateState",
                "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");

        mv.visitLabel(labelPlain);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(CHECKCAST, owner);
        mv.visitFieldInsn(GETFIELD, owner, fieldName, fieldSignature);
        mv.visitInsn(type.getOpcode(IRETURN));
        // Four is the depth pushed by pushStateArguments; the locals are the object and the Class
        // argument.
        mv.visitMaxs(4, 2);
        mv.visitEnd();
    }

    private static void generatePutMethod(ClassVisitor classVisitor, String owner, int access,
            String fieldName, String fieldSignature, String stateFieldName) {
        String setMethodName = FieldUtil.generateAccessorName(fieldName, false);
        Type type = Type.getType(fieldSignature);
        // The Class argument follows the value, so it sits in slot 2 for most fields and in slot 3
        // for a long or double.
        int classSlot = 1 + type.getSize();
        MethodVisitor mv = classVisitor.visitMethod(access, setMethodName,
                "(Ljava/lang/Object;" + fieldSignature + "Ljava/lang/Class;)V", null, null);
        mv.visitCode();
        Label labelPlain = new Label();
        Label labelCurrent = new Label();
        Label labelEnd = new Label();

        jumpUnlessStale(mv, labelPlain, labelCurrent);
        mv.visitLdcInsn(setMethodName);
        mv.visitVarInsn(type.getOpcode(ILOAD), 1);
        // invokeSetField receives the boxed value together with a Class for the declared type:
        // either the primitive's type pushed by PrimitiveTypes or the field's own type as a class
        // constant.
        if (FieldUtil.isPrimitive(fieldSignature)) {
            PrimitiveTypes.valueOf(fieldSignature).box(mv);
            PrimitiveTypes.valueOf(fieldSignature).type(mv);
        } else {
            mv.visitLdcInsn(type);
        }
        mv.visitVarInsn(ALOAD, classSlot);
        mv.visitMethodInsn(INVOKESTATIC, FACADE, "invokeSetField",
                "(Lorg/netbeans/reload/Reload$Marker;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/Class;)V");
        mv.visitInsn(RETURN);

        // current version: store, then the other versions stop holding the field
        mv.visitLabel(labelCurrent);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(CHECKCAST, owner);
        mv.visitVarInsn(type.getOpcode(ILOAD), 1);
        // The new value is stored before the flag is looked at, so it is in place whatever
        // clearStates does.
        mv.visitFieldInsn(PUTFIELD, owner, fieldName, fieldSignature);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(CHECKCAST, owner);
        mv.visitFieldInsn(GETFIELD, owner, stateFieldName, "Z");
        mv.visitJumpInsn(IFEQ, labelEnd);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(CHECKCAST, owner);
        // The flag is lowered on this object before clearStates runs for the others.
        mv.visitInsn(ICONST_0);
        mv.visitFieldInsn(PUTFIELD, owner, stateFieldName, "Z");
        pushStateArguments(mv, owner, fieldName, stateFieldName);
        mv.visitMethodInsn(INVOKESTATIC, FACADE, "clearStates",
                "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        mv.visitJumpInsn(GOTO, labelEnd);

        mv.visitLabel(labelPlain);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(CHECKCAST, owner);
        mv.visitVarInsn(type.getOpcode(ILOAD), 1);
        mv.visitFieldInsn(PUTFIELD, owner, fieldName, fieldSignature);
        mv.visitLabel(labelEnd);
        mv.visitInsn(RETURN);
        // The locals are object, value and Class, e.g. four slots for a long field.
        mv.visitMaxs(6, classSlot + 1);
        mv.visitEnd();
    }
}
