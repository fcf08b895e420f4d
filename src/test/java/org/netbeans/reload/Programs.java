package org.netbeans.reload;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

/**
 * Compiles the test programs the way the README says (--release 7) and starts them in a new JVM,
 * with or without the packaged agent.
 */
final class Programs {
    static final File AGENT = new File("target/reload-agent.jar").getAbsoluteFile();
    static final File STUBS = new File("target/reload-agent-stubs.jar").getAbsoluteFile();

    private Programs() {}

    static File tempDir() throws Exception {
        return Files.createTempDirectory("reload").toFile();
    }

    /** Compiles every .java file under the given folders into a new folder. */
    static File compile(String classpath, File... sourceDirs) throws Exception {
        File out = tempDir();
        // The release matches the README; -Xlint:-options turns off the option warnings that javac
        // gives for an old release.
        List<String> args = new ArrayList<String>(Arrays.asList("--release", "7", "-nowarn", "-Xlint:-options", "-d", out.getPath()));
        if (classpath != null) {
            args.addAll(Arrays.asList("-cp", classpath));
        }
        for (File dir : sourceDirs) {
            Files.walk(dir.toPath()).filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
        }
        // javac returns 0 on success; the message lists the arguments so a failure can be rerun by
        // hand.
        assertEquals("javac " + args, 0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return out;
    }

    static File resource(String path) {
        return new File("src/test/resources/programs/" + path).getAbsoluteFile();
    }

    /** Runs a main class; agentArgs null means without the agent, "" with it and no arguments. */
    static String run(String agentArgs, String classpath, String main, String... extra) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("java"));
        if (agentArgs != null) {
            // With the agent the JVM also runs with verification off and with the stubs jar
            // patched into jdk.unsupported.
            cmd.add("-Xverify:none");
            cmd.add("--patch-module");
            cmd.add("jdk.unsupported=" + STUBS);
            cmd.add("-javaagent:" + AGENT + (agentArgs.isEmpty() ? "" : "=" + agentArgs));
        }
        // Extra options go before -cp and the main class; anything after the main class would
        // reach the program as arguments.
        cmd.addAll(Arrays.asList(extra));
        cmd.addAll(Arrays.asList("-cp", classpath, main));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All output is read before waitFor, so the program can't stall on a full pipe.
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        String text = out.toString();
        assertEquals(text, 0, p.waitFor());
        return text;
    }

    /** A class file the debug output wrote, as text, to look for the names in it. */
    static String classText(File dir, String path) throws Exception {
        // ISO-8859-1 maps each byte to one char, so no byte fails to decode and ASCII names can be
        // found with contains.
        return new String(Files.readAllBytes(new File(dir, path).toPath()), "ISO-8859-1");
    }

    /** The program's own lines: what follows the agent's closing line, less the debug notices. */
    static String programOutput(String output) {
        String done = "Done, continuing starting application...\n";
        int at = output.indexOf(done);
        // Without the closing line the whole output is kept; "x\nDone, continuing starting
        // application...\nhi\n" gives "hi\n".
        return (at < 0 ? output : output.substring(at + done.length())).replaceAll("Writing class file information.*\n", "");
    }
}
