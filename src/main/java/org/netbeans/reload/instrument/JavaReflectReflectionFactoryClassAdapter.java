/*
 * Every method first goes through the superclass visitor. Only newFieldAccessor with descriptor
 * (Field, boolean)FieldAccessor is then wrapped in a NewFieldAccessorAdapter; any other method or
 * overload keeps the visitor the superclass returned.
 */
package org.netbeans.reload.instrument;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * Boot class adapter for sun/reflect/ReflectionFactory: newFieldAccessor(Field, boolean) hands out
 * a ReloadSafeFieldAccessorFactory accessor for instance fields (NewFieldAccessorAdapter).
 */
class JavaReflectReflectionFactoryClassAdapter extends BootClassAdapter {

    JavaReflectReflectionFactoryClassAdapter(BootTransformer bootTransformer, String name, ClassVisitor cv) {
        super(bootTransformer, name, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (name.equals("newFieldAccessor") && desc.equals("(Ljava/lang/reflect/Field;Z)Lsun/reflect/FieldAccessor;")) {
            return new NewFieldAccessorAdapter(mv, access, name, desc);
        }
        return mv;
    }
}
