/*
 * Emits two static synthetic methods into the visited class: a getter taking (Object, Class) and a
 * setter taking (Object, value, Class), named by FieldUtil.generateAccessorName. Both begin with
 * an INSTANCEOF Reload$Marker test that chooses between the ReloadFacade call and a plain GETFIELD
 * or PUTFIELD on className.
 */
package org.netbeans.reload.instrument.field;

import org.netbeans.reload.instrument.FieldUtil;
import org.netbeans.reload.instrument.PrimitiveTypes;
import org.netbeans.reload.instrument.generate.GenerateByteCode;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import static org.objectweb.asm.Opcodes.*;

/**
 * Generates, in a class, the instance field accessors for a field it inherits from a boot
 * superclass: a Reload$Marker object's field is read and written on its current version through
 * ReloadFacade.bootGetField / bootPutField, any other object's directly.
 */
public class BootFieldUtil {

    public static void generateMethods(ClassVisitor classVisitor, String className, String fieldOwner,
            String fieldName, String fieldSignature, int access) {
        // Transient and volatile share their bits with varargs and bridge on methods, so the
        // field-only flags are cleared before static and synthetic are added; a private final
        // field (0x0012) gives 0x100A.
        access = (access & (~(ACC_TRANSIENT | ACC_VOLATILE | ACC_FINAL))) | ACC_STATIC | ACC_SYNTHETIC;
        Type type = Type.getType(fieldSignature);
        boolean primitive = FieldUtil.isPrimitive(fieldSignature);

        MethodVisitor mv = classVisitor.visitMethod(access, FieldUtil.generateAccessorName(fieldName, true),
                "(Ljava/lang/Object;Ljava/lang/Class;)" + fieldSignature, null, null);
        mv.visitCode();
        Label labelPlain = new Label();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(INSTANCEOF, "org/netbeans/reload/Reload$Marker");
        mv.visitJumpInsn(IFEQ, labelPlain);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitLdcInsn(fieldName);
        mv.visitLdcInsn(Type.getObjectType(fieldOwner));
        mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "bootGetField",
                "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;");
        // The Object result goes to GenerateByteCode.returnType with a descriptor that returns the
        // field type. That call must end this branch, because the plain path's label follows
        // directly.
        GenerateByteCode.returnType(mv, "()" + fieldSignature);
        mv.visitLabel(labelPlain);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(CHECKCAST, className);
        mv.visitFieldInsn(GETFIELD, className, fieldName, fieldSignature);
        mv.visitInsn(type.getOpcode(IRETURN));
        // The stack peaks at three in the marker branch (object, name, class); the locals are the
        // two parameters.
        mv.visitMaxs(3, 2);
        mv.visitEnd();

        mv = classVisitor.visitMethod(access, FieldUtil.generateAccessorName(fieldName, false),
                "(Ljava/lang/Object;" + fieldSignature + "Ljava/lang/Class;)V", null, null);
        mv.visitCode();
        labelPlain = new Label();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(INSTANCEOF, "org/netbeans/reload/Reload$Marker");
        mv.visitJumpInsn(IFEQ, labelPlain);
        mv.visitVarInsn(ALOAD, 0);
        // type.getOpcode(ILOAD) picks the load that matches the field, e.g. LLOAD for J and ALOAD
        // for references.
        mv.visitVarInsn(type.getOpcode(ILOAD), 1);
        if (primitive) {
            PrimitiveTypes.valueOf(fieldSignature).box(mv);
        }
        mv.visitLdcInsn(fieldName);
        mv.visitLdcInsn(Type.getObjectType(fieldOwner));
        mv.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "bootPutField",
                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Class;)V");
        mv.visitInsn(RETURN);
        mv.visitLabel(labelPlain);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(CHECKCAST, className);
        mv.visitVarInsn(type.getOpcode(ILOAD), 1);
        mv.visitFieldInsn(PUTFIELD, className, fieldName, fieldSignature);
        mv.visitInsn(RETURN);
        // The marker branch peaks at four (object, boxed value, name, class); the locals are
        // object, value and class, so a long or double field needs four slots.
        mv.visitMaxs(4, 2 + type.getSize());
        mv.visitEnd();
    }
}
