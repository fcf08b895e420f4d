/*
 * Every method is first passed to the superclass visitor. Only the one named getFieldAccessor with
 * descriptor (Object)FieldAccessor is then wrapped in a GetFieldAccessorAdapter, so other
 * overloads and methods keep the visitor the superclass returned.
 */
package org.netbeans.reload.instrument;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * Boot class adapter for java/lang/reflect/Field: its accessor lookup hands out a
 * ReloadSafeFieldAccessorFactory accessor for instance fields (GetFieldAccessorAdapter).
 */
class JavaLangReflectFieldClassAdapter extends BootClassAdapter {

    JavaLangReflectFieldClassAdapter(BootTransformer bootTransformer, String name, ClassVisitor cv) {
        super(bootTransformer, name, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (name.equals("getFieldAccessor") && desc.equals("(Ljava/lang/Object;)Lsun/reflect/FieldAccessor;")) {
            return new GetFieldAccessorAdapter(mv, access, name, desc);
        }
        return mv;
    }
}
