/*
 * Reroutes reads and writes of one static field through generated synthetic accessors, each
 * guarded by a per-field boolean state flag. generateMethods is the entry point. It derives the
 * accessor access bits, emits the getter and the setter into classVisitor, then declares the flag
 * and appends code to staticMethodVisitor that sets the flag to true. While the flag is true, the
 * getter asks ReloadFacade whether the owner class is the current version. If it is, the getter
 * refreshes state before a plain read; if not, it fetches the value from ReloadFacade. A setter
 * call on the current version stores directly and clears the flag.
 */
package org.netbeans.reload.instrument.field;

import org.netbeans.reload.instrument.FieldUtil;
import org.netbeans.reload.instrument.PrimitiveTypes;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import static org.objectweb.asm.Opcodes.*;

public class StaticFieldUtil {

    public static void generateMethods(ClassVisitor classVisitor, String owner,
            int access, String fieldName, String fieldSignature,
            MethodVisitor staticMethodVisitor) {
        // For methods, ACC_VOLATILE and ACC_TRANSIENT share bit values with ACC_BRIDGE and
        // ACC_VARARGS, so they are masked off along with ACC_FINAL, and ACC_SYNTHETIC is added.
        // For example, private static final (0x001A) becomes 0x000A, then 0x100A.
        access = (access & (~(ACC_TRANSIENT | ACC_VOLATILE | ACC_FINAL)))
                | ACC_SYNTHETIC;
        generateGetMethod(classVisitor, owner, access, fieldName, fieldSignature);
        generatePutMethod(classVisitor, owner, access, fieldName, fieldSignature);
        // The getter and setter read and write the state field, so its name must match
        // generateStateFieldName in all three steps.
        generateStateField(classVisitor, owner, access, fieldName, staticMethodVisitor);
    }

    /**
     * Emits a no-argument getter returning the field type. Unlike the setter, ACC_STATIC is not
     * added here, so the getter is static only if the access passed in already carries it.
     */
    private static void generateGetMethod(ClassVisitor classVisitor, String owner,
            int access, String fieldName, String fieldSignature) {
        String stateFieldName = generateStateFieldName(fieldName);
        String getMethodName = generateAccessorName(fieldName, true);
        String getMethodSignature = "()" + fieldSignature;

        MethodVisitor mwGet = classVisitor.visitMethod(access, getMethodName, getMethodSignature, null, null);

        Label labelNotStateSet = new Label();
        Label labelTheEnd = new Label();
        Label labelNotCurrent = new Label();

        // state flag cleared: read the field directly
        mwGet.visitFieldInsn(GETSTATIC, owner, stateFieldName, "Z");
        mwGet.visitJumpInsn(Opcodes.IFNE, labelNotStateSet);
        mwGet.visitFieldInsn(GETSTATIC, owner, fieldName, fieldSignature);
        mwGet.visitJumpInsn(Opcodes.GOTO, labelTheEnd);

        // state flag set: check whether this class is the current version
        mwGet.visitLabel(labelNotStateSet);
        // LDC of an object Type pushes the owner's Class, which every ReloadFacade call in these
        // accessors takes as its first argument.
        mwGet.visitLdcInsn(Type.getType("L" + owner + ";"));
        mwGet.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "isCurrentStatic",
                "(Ljava/lang/Class;)Z");
        mwGet.visitJumpInsn(Opcodes.IFEQ, labelNotCurrent);

        // current class: update the static state, then read the field
        mwGet.visitLdcInsn(Type.getType("L" + owner + ";"));
        mwGet.visitLdcInsn(fieldName);
        // The update runs before the GETSTATIC, so the read returns whatever value the update
        // leaves in the field.
        mwGet.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "findAndUpdateStaticState",
                "(Ljava/lang/Class;Ljava/lang/String;)V");
        mwGet.visitFieldInsn(GETSTATIC, owner, fieldName, fieldSignature);
        mwGet.visitJumpInsn(Opcodes.GOTO, labelTheEnd);

        // not the current class: fetch the value through ReloadFacade
        mwGet.visitLabel(labelNotCurrent);
        mwGet.visitLdcInsn(Type.getType("L" + owner + ";"));
        mwGet.visitLdcInsn(fieldName);
        mwGet.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "getStaticValue",
                "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/Object;");
        // getStaticValue returns Object. A primitive field is unboxed through PrimitiveTypes, and
        // a reference is cast to its internal name: for "Ljava/lang/String;" the cast is to
        // java/lang/String.
        if (FieldUtil.isPrimitive(fieldSignature)) {
            PrimitiveTypes.valueOf(fieldSignature).unbox(mwGet);
        } else {
            mwGet.visitTypeInsn(Opcodes.CHECKCAST, Type.getType(fieldSignature).getInternalName());
        }
        mwGet.visitLabel(labelTheEnd);
        // All three paths meet here with the value on the stack. The return opcode follows the
        // field type: "J" gives LRETURN, "I" gives IRETURN, and an object gives ARETURN.
        mwGet.visitInsn(Type.getType(fieldSignature).getOpcode(Opcodes.IRETURN));
        mwGet.visitMaxs(4, 1);
        mwGet.visitEnd();
    }

    private static void generatePutMethod(ClassVisitor classVisitor, String owner,
            int access, String fieldName, String fieldSignature) {
        String stateFieldName = generateStateFieldName(fieldName);
        String setMethodName = generateAccessorName(fieldName, false);

        // The setter takes the new value as its only argument, in local 0, and returns void.
        MethodVisitor mwSet = classVisitor.visitMethod(ACC_STATIC | access, setMethodName, "(" + fieldSignature + ")V", null, null);

        Label labelNotCurrent = new Label();
        Label labelTheEnd = new Label();

        // not the current class: store the value through ReloadFacade;
        // otherwise store the field and, if the state flag is set,
        // clear the flag and the static state

        mwSet.visitLdcInsn(Type.getType("L" + owner + ";"));
        mwSet.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "isCurrentStatic",
                "(Ljava/lang/Class;)Z");
        mwSet.visitJumpInsn(Opcodes.IFEQ, labelNotCurrent);
        // The typed load matches the argument: "D" gives DLOAD and an object gives ALOAD.
        mwSet.visitVarInsn(Type.getType(fieldSignature).getOpcode(Opcodes.ILOAD), 0);
        mwSet.visitFieldInsn(PUTSTATIC, owner, fieldName, fieldSignature);
        mwSet.visitFieldInsn(GETSTATIC, owner, stateFieldName, "Z");
        mwSet.visitJumpInsn(IFEQ, labelTheEnd);
        // Once the flag is cleared, later setter calls on the current version skip
        // clearStaticState, and the getter goes back to direct reads.
        mwSet.visitInsn(ICONST_0);
        mwSet.visitFieldInsn(PUTSTATIC, owner, stateFieldName, "Z");
        mwSet.visitLdcInsn(Type.getType("L" + owner + ";"));
        mwSet.visitLdcInsn(fieldName);
        mwSet.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "clearStaticState",
                "(Ljava/lang/Class;Ljava/lang/String;)V");
        mwSet.visitJumpInsn(Opcodes.GOTO, labelTheEnd);
        mwSet.visitLabel(labelNotCurrent);
        mwSet.visitLdcInsn(Type.getType("L" + owner + ";"));
        mwSet.visitLdcInsn(fieldName);
        // Pushes the field's declared type as the third setStaticValue argument. A primitive value
        // is then boxed so that it fits the Object parameter.
        mwSet.visitLdcInsn(Type.getType(fieldSignature));
        mwSet.visitVarInsn(Type.getType(fieldSignature).getOpcode(Opcodes.ILOAD), 0);
        if (FieldUtil.isPrimitive(fieldSignature)) {
            PrimitiveTypes.valueOf(fieldSignature).box(mwSet);
        }
        mwSet.visitMethodInsn(INVOKESTATIC, "org/netbeans/reload/ReloadFacade", "setStaticValue",
                "(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/Class;Ljava/lang/Object;)V");
        mwSet.visitLabel(labelTheEnd);
        mwSet.visitInsn(Opcodes.RETURN);
        mwSet.visitMaxs(5, 3);
        mwSet.visitEnd();
    }

    /**
     * For a field "count" this gives "reload$$staticstate$count". The field name is appended
     * unchanged.
     */
    public static String generateStateFieldName(String fieldName) {
        return "reload$$staticstate$" + fieldName;

    }

    public static String generateAccessorName(String fieldName, boolean getter) {
        // For "count" this gives "reload$$static$getcount" or "reload$$static$setcount", with no
        // capitalisation.
        return "reload$$static$" + (getter ? "get" : "set") + fieldName;
    }

    static void generateStateField(ClassVisitor classVisitor, String owner,
            int access, String fieldName, MethodVisitor staticMethodVisitor) {

        // fieldName now holds the flag name, so the declaration and the store below use the same
        // name.
        fieldName = generateStateFieldName(fieldName);

        classVisitor.visitField(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, fieldName, "Z", null, null).visitEnd();

        // Sets the flag to true inside the code emitted through staticMethodVisitor. Until that
        // code runs, the flag keeps the boolean default false, and the getter reads the field
        // directly.
        staticMethodVisitor.visitInsn(Opcodes.ICONST_1);
        staticMethodVisitor.visitFieldInsn(Opcodes.PUTSTATIC, owner, fieldName, "Z");
    }
}
