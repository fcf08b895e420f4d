/*
 * Runs BootTransformer, TransformAdapter and SimpleTransformer on class files built here with ASM.
 * It then reads back the calls in the result through ClassFiles.calls and, where the class can
 * run, loads it in a fresh loader and invokes it. Rewritten boot methods must call ReloadFacade to
 * test the receiver's version and to read and write fields. Field and ReflectionFactory must hand
 * out accessors from ReloadSafeFieldAccessorFactory. An application subclass of transformed boot
 * classes must get accessor methods for the fields it inherits, and a class named like a proxy
 * must answer a null module.
 */
package org.netbeans.reload.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import java.util.List;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

/**
 * The boot rewrite and the proxy rule, on class files that the tests make (the JDK's own are newer
 * than ASM 3 and stay as they are).
 */
public class BootRewriteTest {

    /**
     * boot/Widget: protected int size; public int grow() { size = size + 1; return size; }
     * public long first(long a, long b) { return a; }
     */
    private static byte[] widget() {
        ClassWriter cw = ClassFiles.begin("boot/Widget", "java/lang/Object");
        cw.visitField(ACC_PROTECTED, "size", "I", null, null).visitEnd();
        // grow reads size, adds one and writes it back, so it holds both a field read and a field
        // write for the rewrite to replace.
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "grow", "()I", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, "boot/Widget", "size", "I");
        mv.visitInsn(ICONST_1);
        mv.visitInsn(IADD);
        mv.visitFieldInsn(PUTFIELD, "boot/Widget", "size", "I");
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, "boot/Widget", "size", "I");
        mv.visitInsn(IRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        // first takes two longs, so the receiver plus its arguments fill five local slots (1 + 2 +
        // 2). It returns a, which sits in slot 1.
        mv = cw.visitMethod(ACC_PUBLIC, "first", "(JJ)J", null, null);
        mv.visitCode();
        mv.visitVarInsn(LLOAD, 1);
        mv.visitInsn(LRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        return cw.toByteArray();
    }

    private static byte[] withMethod(String name, int access, String method, String desc) {
        ClassWriter cw = ClassFiles.begin(name, "java/lang/Object");
        MethodVisitor mv = cw.visitMethod(access, method, desc, null, null);
        mv.visitCode();
        // The body only returns null: these classes are never run, only the calls in the rewritten
        // method are inspected.
        mv.visitInsn(ACONST_NULL);
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        // An empty static checkInitted gives the class the method that the rewritten
        // newFieldAccessor is expected to call.
        mv = cw.visitMethod(ACC_STATIC, "checkInitted", "()V", null, null);
        mv.visitCode();
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        return cw.toByteArray();
    }

    @Test
    public void bootMethodsForwardStaleMarkersAndFieldsGoThroughTheFacade() throws Exception {
        byte[] rewritten = BootTransformer.getInstance().transform(null, "boot/Widget", null, null, widget());
        List<String> calls = ClassFiles.calls(rewritten, "grow");
        // The entry right after grow's header is the first call inside its body, so the version
        // check must come before any other call.
        assertEquals("org/netbeans/reload/ReloadFacade.isCurrentVersion", calls.get(calls.indexOf("#grow ()I") + 1));
        assertTrue(calls.toString(), calls.contains("org/netbeans/reload/ReloadFacade.getCurrentInstance"));
        assertTrue(calls.toString(), calls.contains("org/netbeans/reload/ReloadFacade.bootGetField"));
        assertTrue(calls.toString(), calls.contains("org/netbeans/reload/ReloadFacade.bootPutField"));

        // on an object that is no Reload$Marker the rewritten code works as before
        Object widget = ClassFiles.load("boot.Widget", rewritten).newInstance();
        // The first call sets size to 1 and the second returns 2. The object is no marker, so the
        // rewritten reads and writes act on its own field.
        widget.getClass().getMethod("grow").invoke(widget);
        assertEquals(2, widget.getClass().getMethod("grow").invoke(widget));
        // the forwarding of a method needs room for the receiver and all its arguments
        assertEquals(5L, widget.getClass().getMethod("first", long.class, long.class).invoke(widget, 5L, 7L));
    }

    @Test
    public void reflectionHandsOutReloadSafeAccessorsForInstanceFields() throws Exception {
        String factory = "org/netbeans/reload/ReloadSafeFieldAccessorFactory.newFieldAccessor";
        byte[] field = BootTransformer.getInstance().transform(null, "java/lang/reflect/Field", null, null,
                withMethod("java/lang/reflect/Field", ACC_PRIVATE, "getFieldAccessor", "(Ljava/lang/Object;)Lsun/reflect/FieldAccessor;"));
        List<String> calls = ClassFiles.calls(field, "getFieldAccessor");
        // The rewritten getFieldAccessor tests Modifier.isStatic and calls the factory, in line
        // with the factory being meant for instance fields.
        assertTrue(calls.toString(), calls.contains("java/lang/reflect/Modifier.isStatic") && calls.contains(factory));

        byte[] reflectionFactory = BootTransformer.getInstance().transform(null, "sun/reflect/ReflectionFactory", null, null,
                withMethod("sun/reflect/ReflectionFactory", ACC_PUBLIC, "newFieldAccessor", "(Ljava/lang/reflect/Field;Z)Lsun/reflect/FieldAccessor;"));
        calls = ClassFiles.calls(reflectionFactory, "newFieldAccessor");
        assertTrue(calls.toString(), calls.contains("sun/reflect/ReflectionFactory.checkInitted") && calls.contains(factory));
    }

    @Test
    public void subclassesOfBootClassesGetAccessorsForTheFieldsTheyInheritAndSee() throws Exception {
        ClassWriter base = ClassFiles.begin("boot/Base", "java/lang/Object");
        base.visitField(ACC_PROTECTED, "size", "I", null, null).visitEnd();
        base.visitField(ACC_PRIVATE, "hidden", "I", null, null).visitEnd();
        base.visitField(ACC_PROTECTED | ACC_STATIC, "count", "I", null, null).visitEnd();
        // Base and Middle go through the boot transformer before Leaf is rewritten, and their
        // returned bytes are dropped. The checks below expect Leaf's accessors to follow the
        // fields these two classes declare.
        BootTransformer.getInstance().transform(null, "boot/Base", null, null, base.toByteArray());
        ClassWriter middle = ClassFiles.begin("boot/Middle", "boot/Base");
        middle.visitField(ACC_PUBLIC, "size", "J", null, null).visitEnd();
        middle.visitField(ACC_PUBLIC, "name", "Ljava/lang/String;", null, null).visitEnd();
        BootTransformer.getInstance().transform(null, "boot/Middle", null, null, middle.toByteArray());

        ClassWriter cw = new ClassWriter(0);
        ClassReader app = new ClassReader(ClassFiles.begin("app/Leaf", "boot/Middle").toByteArray());
        app.accept(new TransformAdapter(cw, "app/Leaf"), ClassReader.SKIP_FRAMES);
        // An empty method name matches no method, so the list holds only the "#name desc" header
        // of each method in Leaf.
        String methods = ClassFiles.calls(cw.toByteArray(), "").toString();
        // size is declared twice: an accessor for each descriptor, from the nearest class having it
        assertTrue(methods, methods.contains("#reload$instance$getsize (Ljava/lang/Object;Ljava/lang/Class;)J"));
        assertTrue(methods, methods.contains("#reload$instance$getsize (Ljava/lang/Object;Ljava/lang/Class;)I"));
        assertTrue(methods, methods.contains("#reload$instance$setname (Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Class;)V"));
        // hidden is private and count is static, so neither gets an accessor in Leaf.
        assertFalse(methods, methods.contains("gethidden") || methods.contains("getcount"));
    }

    @Test
    public void aClassNamedLikeAProxyAnswersNoModule() throws Exception {
        byte[] proxy = ClassFiles.begin("$Proxy7", "java/lang/Object").toByteArray();
        byte[] rewritten = new SimpleTransformer().transform(getClass().getClassLoader(), "$Proxy7", null, null, proxy);
        Class<?> type = ClassFiles.load("$Proxy7", rewritten);
        // reload$$getReloadModule, added by the rewrite, returns null on a new instance of the
        // proxy-named class.
        assertNull(type.getMethod("reload$$getReloadModule").invoke(type.newInstance()));
    }
}
