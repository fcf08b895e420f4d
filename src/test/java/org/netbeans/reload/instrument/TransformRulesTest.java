/*
 * Rewrites hand-built application classes with TransformAdapter, then checks the calls in the
 * result and, by loading and invoking it, that behaviour is kept. Object array loads go through
 * ReloadFacade while int array length and switches stay as they are. Field reads and writes use
 * generated accessors, and a native method keeps a wrapper under its own name while the native
 * body moves to a renamed method. FieldUtil's state field names are checked last.
 */
package org.netbeans.reload.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

/**
 * Rules of the rewriting of application classes.
 */
public class TransformRulesTest {

    private static byte[] transform(String name, byte[] bytes) {
        // ClassWriter(0) computes no sizes, so the stack and locals in the output are whatever the
        // adapter writes. SKIP_FRAMES drops any frames of the input.
        ClassWriter cw = new ClassWriter(0);
        new ClassReader(bytes).accept(new TransformAdapter(cw, name), ClassReader.SKIP_FRAMES);
        return cw.toByteArray();
    }

    @Test
    public void objectArraysGoThroughTheFacadeAlsoAfterAJumpAndPrimitiveArraysAndSwitchesStayAsTheyAre() throws Exception {
        ClassWriter cw = ClassFiles.begin("app/Arrays", "java/lang/Object");
        // static String pick(String[] a, boolean second) { int i = second ? 1 : 0; return a[i]; }
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "pick", "([Ljava/lang/String;Z)Ljava/lang/String;", null, null);
        mv.visitCode();
        Label zero = new Label();
        Label join = new Label();
        // The conditional compiles to a jump and a join, and the array load comes after the join,
        // so the rewrite must follow both paths to it.
        mv.visitVarInsn(ILOAD, 1);
        mv.visitJumpInsn(IFEQ, zero);
        mv.visitInsn(ICONST_1);
        mv.visitJumpInsn(GOTO, join);
        mv.visitLabel(zero);
        mv.visitInsn(ICONST_0);
        mv.visitLabel(join);
        mv.visitVarInsn(ISTORE, 2);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ILOAD, 2);
        mv.visitInsn(AALOAD);
        mv.visitInsn(ARETURN);
        // Given by hand: two stack slots (array and index) and three locals (a, second, i).
        mv.visitMaxs(2, 3);
        mv.visitEnd();
        // static int length(int[] a) { return a.length; }
        mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "length", "([I)I", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitInsn(ARRAYLENGTH);
        mv.visitInsn(IRETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        // static int code(int key) { switch (key) { case 10: return 1; case 1000: return 2; default: return 0; } }
        mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "code", "(I)I", null, null);
        mv.visitCode();
        Label ten = new Label();
        Label thousand = new Label();
        Label other = new Label();
        mv.visitVarInsn(ILOAD, 0);
        // A lookupswitch with the sparse keys 10 and 1000, whose targets the rewrite must follow
        // while leaving the switch itself as it was.
        mv.visitLookupSwitchInsn(other, new int[] { 10, 1000 }, new Label[] { ten, thousand });
        mv.visitLabel(ten);
        mv.visitInsn(ICONST_1);
        mv.visitInsn(IRETURN);
        mv.visitLabel(thousand);
        mv.visitInsn(ICONST_2);
        mv.visitInsn(IRETURN);
        mv.visitLabel(other);
        mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        byte[] rewritten = transform("app/Arrays", cw.toByteArray());

        assertTrue(ClassFiles.calls(rewritten, "pick").contains("org/netbeans/reload/ReloadFacade.arrayLoad"));
        assertFalse(ClassFiles.calls(rewritten, "length").contains("org/netbeans/reload/ReloadFacade.arrayLength"));
        Class<?> type = ClassFiles.load("app.Arrays", rewritten);
        // second is true, so i = 1 and a[1] is "b".
        assertEquals("b", type.getMethod("pick", String[].class, boolean.class).invoke(null, new String[] { "a", "b" }, true));
        assertEquals(3, type.getMethod("length", int[].class).invoke(null, new int[3]));
        // the jump targets of a switch are followed, and the switch stays what it was
        assertEquals(2, type.getMethod("code", int.class).invoke(null, 1000));
        assertEquals(0, type.getMethod("code", int.class).invoke(null, 5));
    }

    @Test
    public void fieldAccessGoesThroughTheGeneratedAccessorsAndWorksOnPlainObjects() throws Exception {
        ClassWriter cw = ClassFiles.begin("app/Box", "java/lang/Object");
        // content is private and final, yet the test expects even its reads and writes to go
        // through the generated accessors.
        cw.visitField(ACC_PRIVATE | ACC_FINAL, "content", "J", null, null).visitEnd();
        // long swap(long v) { long old = content; content = v; return old; }
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "swap", "(J)J", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, "app/Box", "content", "J");
        // The long old goes in locals 3 and 4, since this takes 0 and v takes 1 and 2.
        mv.visitVarInsn(LSTORE, 3);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(LLOAD, 1);
        mv.visitFieldInsn(PUTFIELD, "app/Box", "content", "J");
        mv.visitVarInsn(LLOAD, 3);
        mv.visitInsn(LRETURN);
        // Three stack slots for this plus a long value, and five locals for this, v and old.
        mv.visitMaxs(3, 5);
        mv.visitEnd();
        byte[] rewritten = transform("app/Box", cw.toByteArray());

        List<String> calls = ClassFiles.calls(rewritten, "swap");
        assertTrue(calls.toString(), calls.contains("app/Box.reload$instance$getcontent"));
        assertTrue(calls.toString(), calls.contains("app/Box.reload$instance$setcontent"));
        Object box = ClassFiles.load("app.Box", rewritten).newInstance();
        box.getClass().getMethod("swap", long.class).invoke(box, 5L);
        // The first swap stores 5 and returns the initial 0; the second stores 9 and returns 5.
        assertEquals(5L, box.getClass().getMethod("swap", long.class).invoke(box, 9L));
    }

    @Test
    public void theWrapperOfANativeMethodHasRoomForAllItsArguments() throws Exception {
        ClassWriter cw = ClassFiles.begin("app/Natives", "java/lang/Object");
        // native long sum(long a, ..., long j): the call to the native method pushes 21 slots
        cw.visitMethod(ACC_PUBLIC | ACC_NATIVE, "sum", "(JJJJJJJJJJ)J", null, null).visitEnd();
        Class<?> type = ClassFiles.load("app.Natives", transform("app/Natives", cw.toByteArray()));
        Class<?>[] longs = new Class<?>[10];
        java.util.Arrays.fill(longs, long.class);
        // After the rewrite, sum has a body and is no longer native, while the native method lives
        // on as reload$$native$sum with the same parameters.
        assertFalse(Modifier.isNative(type.getDeclaredMethod("sum", longs).getModifiers()));
        assertTrue(Modifier.isNative(type.getDeclaredMethod("reload$$native$sum", longs).getModifiers()));
    }

    @Test
    public void stateFieldNamesAreAsUniqueAsTheFieldsVisibility() {
        // A private field keeps the whole class name, with package dots turned to underscores and
        // a $ before the class name.
        assertEquals("reload$$state$a_b$C$x", FieldUtil.generateStateFieldName("a.b.C", "x", ACC_PRIVATE));
        // A package-level field (access 0) drops the class name, and slashes count like dots:
        // "a/b/C" gives a_b.
        assertEquals("reload$$state$a_b$$x", FieldUtil.generateStateFieldName("a/b/C", "x", 0));
        // A protected field drops the package as well, leaving only "$$" before the field name.
        assertEquals("reload$$state$$$x", FieldUtil.generateStateFieldName("a/b/C", "x", ACC_PROTECTED));
        // A class in the default package gets an emptyPackageName part where the package would be.
        assertEquals("reload$$state$$emptyPackageName$$C$x", FieldUtil.generateStateFieldName("C", "x", ACC_PRIVATE));
    }
}
