package org.netbeans.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Sync mode, reflective field access on module objects, JDK superclasses of module classes, and
 * proxies, in programs run under the agent.
 */
public class RemainingJobsTest {

    /** The checking hosts of check/, with the example's host; runs one on two module versions. */
    private static String runHost(String agentArgs, String main, File v1, File v2) throws Exception {
        // The host is compiled against the agent and stubs jars; each module version is then
        // compiled against the host.
        String tools = Programs.AGENT + File.pathSeparator + Programs.STUBS;
        File host = Programs.compile(tools, new File("example/host"), new File("stubs/org/netbeans/StandardModule.java"),
                Programs.resource("switch"));
        File one = Programs.compile(host.getPath(), v1);
        File two = Programs.compile(host.getPath(), v2);
        // Each version's folder reaches the host as a system property; the extras go before -cp,
        // so they are JVM options.
        return Programs.programOutput(Programs.run(agentArgs, host.getPath(), main, "-Dv1=" + one, "-Dv2=" + two));
    }

    @Test
    public void syncModeRoutesMonitorsAndTwoThreadsStillAgree() throws Exception {
        String cp = Programs.compile(null, Programs.resource("sync")).getPath();
        File dir = Programs.tempDir();
        // Agent arguments are separated by ';'; the path ends in '/' so the class files are
        // written under dir.
        String out = Programs.run("sync=on;path=" + dir + "/;start=demo", cp, "demo.Sync");
        assertTrue(out, out.contains(" - Synchronization transformations enabled!\n"));
        // an exception out of a synchronized method reaches its caller
        assertEquals("caught For input string: \"x\"\nsum=5050 blocks=200\n", Programs.programOutput(out));
        String instrumented = Programs.classText(dir, "instrumented/demo/Sync.class");
        // The instrumented class must call getMonitor, which shows that its monitors were routed.
        assertTrue(instrumented.contains("getMonitor"));

        // synchronized methods of a module class, and the monitor of a version-1 object taken
        // before any call after the switch
        out = runHost("sync=on", "check.MonitorChecks", Programs.resource("module/v1"), Programs.resource("module/v2"));
        // The output must match exactly, so no stray line from either version may appear.
        assertEquals("adds: 2000 4000\nsum=5050\n", out);
    }

    @Test
    public void moduleClassesWithJdkSuperclassesKeepTheirBootStateAcrossTheSwitch() throws Exception {
        String out = runHost("", "check.JdkSuperChecks", Programs.resource("module/v1"), Programs.resource("module/v2"));
        assertEquals("v1 renamed clicks=2 listeners=0 / v1 made in v1 source=host\n"
                + "v2 renamed clicks=12 listeners=0 HALF_UP / v2 made in v1 source=host\n", out);
    }

    @Test
    public void aStaticMethodWhoseLookUpFailsAfterTheSwitchLeavesItsClassUnlocked() throws Exception {
        String out = runHost("", "check.GoneChecks", Programs.resource("module/v1"), Programs.resource("module/v2"));
        // Only the end is fixed: the lines before it may vary.
        assertTrue(out, out.endsWith("gone before / failed locked=false\n"));
    }

    @Test
    public void afterTheSwitchMonitorsAndReflectiveFieldsFollowTheCurrentVersion() throws Exception {
        String out = runHost("sync=on", "check.SwitchChecks", new File("example/module-v1"), new File("example/module-v2"));
        assertTrue(out, out.contains("class: true false\nmonitor: true true true\nwaited\n"));
        // count was 12 after the switch; setInt(40) then next() gives 50, set(5) then next() 15
        assertTrue(out, out.contains("field: 12 12\nset: 50 15\nplain: 7 7\n"));
    }

    @Test
    public void proxiesOfTheHostWorkUnderTheAgent() throws Exception {
        String cp = Programs.compile(null, Programs.resource("proxy")).getPath();
        // The expected name is the one the JDK gives to this program's first proxy class.
        assertEquals("hello proxy from jdk.proxy1.$Proxy0\n", Programs.programOutput(Programs.run("", cp, "demo.Proxied")));
    }
}
