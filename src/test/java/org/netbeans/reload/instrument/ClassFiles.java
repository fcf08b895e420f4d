/*
 * Builds minimal public classes with ASM, lists method headers and the calls inside one chosen
 * method of a class file, and defines a class from bytes in a fresh loader so tests can run
 * rewritten code.
 */
package org.netbeans.reload.instrument;

import static org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.EmptyVisitor;

/**
 * Small class files made with ASM for the tests of the rewriting, and a look at the result.
 */
final class ClassFiles {
    private ClassFiles() {}

    static ClassWriter begin(String name, String superName) {
        // COMPUTE_MAXS lets callers pass visitMaxs(0, 0) and have stack and local sizes computed
        // for them.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V1_5, ACC_PUBLIC, name, null, superName, null);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        // The constructor only calls the superclass's no-argument constructor, so the superclass
        // must have one.
        mv.visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V");
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        return cw;
    }

    /** "owner.name" of each method call in the given method, and "#name desc" of each method. */
    static List<String> calls(byte[] bytes, final String method) {
        final List<String> result = new ArrayList<String>();
        new ClassReader(bytes).accept(new EmptyVisitor() {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                result.add("#" + name + " " + desc);
                // Returning this for the chosen method routes its instructions to visitMethodInsn
                // below; returning null skips the bodies of all other methods, though their
                // headers are still listed.
                return name.equals(method) ? this : null;
            }

            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                result.add(owner + "." + name);
            }
        }, 0);
        return result;
    }

    static Class<?> load(final String name, final byte[] bytes) throws Exception {
        return new ClassLoader(ClassFiles.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String n) throws ClassNotFoundException {
                // Only the given name is defined from the bytes. loadClass asks the parent first,
                // so a class of that name the parent can see would be taken from it instead. Each
                // call makes a new loader, so the same name can be loaded again.
                return n.equals(name) ? defineClass(n, bytes, 0, bytes.length) : super.findClass(n);
            }
        }.loadClass(name);
    }
}
