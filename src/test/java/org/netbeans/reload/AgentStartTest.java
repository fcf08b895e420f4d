/*
 * Each test compiles sources with Programs.compile and runs a main class through Programs.run with
 * an options string as its first argument. It then checks the printed text or the class files that
 * the options ask to be written to a temporary folder.
 */
package org.netbeans.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The jobs of the agent on a plain program: start, debug output, native methods.
 */
public class AgentStartTest {

    @Test
    public void programComputesTheSameUnderTheAgent() throws Exception {
        String cp = Programs.compile(null, Programs.resource("start")).getPath();
        // The program runs once with null options and again with empty options. The second run
        // must print the boot-instrumenting line and, once Programs.programOutput has reduced it,
        // match the first run exactly.
        String plain = Programs.run(null, cp, "demo.Main");
        String agent = Programs.run("", cp, "demo.Main");
        assertTrue(agent, agent.contains("Instrumenting Boot Classes\n"));
        assertEquals(plain, Programs.programOutput(agent));
        assertTrue(plain, plain.startsWith("twice=46 counter=6\nlen=3 same=true other=false\nhash=true\nfmt 42 x\njdk x=3 source=here listeners=0\n"));
    }

    @Test
    public void debugArgumentsWriteOriginalAndInstrumentedClasses() throws Exception {
        String cp = Programs.compile(null, Programs.resource("start")).getPath();
        File dir = Programs.tempDir();
        String out = Programs.run("path=" + dir + "/;start=demo", cp, "demo.Main");
        assertTrue(out, out.contains("Writing class file information for [simple]: demo/Main$Sub"));
        String instrumented = Programs.classText(dir, "instrumented/demo/Main$Sub.class");
        // The original copy must carry no reload$ names, while the instrumented copy has a
        // generated getter.
        assertFalse(Programs.classText(dir, "original/demo/Main$Sub.class").contains("reload$"));
        assertTrue(instrumented.contains("reload$instance$getvalue"));

        File one = Programs.tempDir();
        // With BUILDBOOT and class=demo.Main, only that class is written, not its nested class.
        out = Programs.run("BUILDBOOT;class=demo.Main;path=" + one + "/", cp, "demo.Main");
        assertTrue(out, out.contains(" - Building boot class replacements!"));
        assertTrue(new File(one, "instrumented/demo/Main.class").exists());
        assertFalse(new File(one, "instrumented/demo/Main$Sub.class").exists());
    }

    @Test
    public void aClassOfTheDefaultPackageInTheArgumentsIsHarmless() throws Exception {
        // The class sits in the default package and the options name it with class=Hello; the
        // program must still print its field value.
        File src = Programs.tempDir();
        // Thread, a JDK superclass, has package-private fields, which the class cannot see
        Files.write(new File(src, "Hello.java").toPath(),
                ("public class Hello extends Thread { int n = 5; public static void main(String[] a) { System.out.println(\"hello \" + Other.n(new Hello())); } }\n"
                        + "class Other { static int n(Hello h) { return h.n; } }").getBytes());
        String cp = Programs.compile(null, src).getPath();
        String out = Programs.run("class=Hello;path=" + Programs.tempDir() + "/", cp, "Hello");
        assertEquals("hello 5\n", Programs.programOutput(out));
    }

    @Test
    public void nativeMethodsStillReachTheirLibrary() throws Exception {
        File lib = Programs.tempDir();
        String javaHome = System.getProperty("java.home");
        // Builds libnat.so from nat.c with gcc against the JDK's include and include/linux
        // headers, so the test needs gcc and a Linux-style JDK.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + javaHome + "/include", "-I" + javaHome + "/include/linux",
                "-o", new File(lib, "libnat.so").getPath(), Programs.resource("nat/nat.c").getPath()).inheritIO().start();
        assertEquals(0, gcc.waitFor());
        String cp = Programs.compile(null, Programs.resource("nat")).getPath();
        File dir = Programs.tempDir();
        String out = Programs.run("path=" + dir + "/;start=demo", cp, "demo.Nat", "-Djava.library.path=" + lib);
        assertEquals("add=5 twice=42\n", Programs.programOutput(out));
        // The instrumented class must mention reload$$native$add, while the call still reaches the
        // native library.
        String instrumented = Programs.classText(dir, "instrumented/demo/Nat.class");
        assertTrue(instrumented.contains("reload$$native$add"));
    }
}
