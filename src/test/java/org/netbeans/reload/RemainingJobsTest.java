package org.netbeans.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Sync mode, reflective field access on module objects, and proxies, in programs run under the
 * agent.
 */
public class RemainingJobsTest {

    @Test
    public void syncModeRoutesMonitorsAndTwoThreadsStillAgree() throws Exception {
        String cp = Programs.compile(null, Programs.resource("sync")).getPath();
        File dir = Programs.tempDir();
        String out = Programs.run("sync=on;path=" + dir + "/;start=demo", cp, "demo.Sync");
        assertTrue(out, out.contains(" - Synchronization transformations enabled!\n"));
        assertEquals("sum=5050 blocks=200\n", Programs.programOutput(out));
        String instrumented = Programs.classText(dir, "instrumented/demo/Sync.class");
        assertTrue(instrumented.contains("getMonitor"));
    }

    @Test
    public void afterTheSwitchMonitorsAndReflectiveFieldsFollowTheCurrentVersion() throws Exception {
        String tools = Programs.AGENT + File.pathSeparator + Programs.STUBS;
        File host = Programs.compile(tools, new File("example/host"), new File("stubs/org/netbeans/StandardModule.java"),
                Programs.resource("switch"));
        File v1 = Programs.compile(host.getPath(), new File("example/module-v1"));
        File v2 = Programs.compile(host.getPath(), new File("example/module-v2"));
        String out = Programs.programOutput(Programs.run("sync=on", host.getPath(), "check.SwitchChecks", "-Dv1=" + v1, "-Dv2=" + v2));
        assertTrue(out, out.contains("monitor: true true true\nwaited\n"));
        // count was 12 after the switch; setInt(40) then next() gives 50, set(5) then next() 15
        assertTrue(out, out.contains("field: 12 12\nset: 50 15\nplain: 7 7\n"));
    }

    @Test
    public void proxiesOfTheHostWorkUnderTheAgent() throws Exception {
        String cp = Programs.compile(null, Programs.resource("proxy")).getPath();
        assertEquals("hello proxy from jdk.proxy1.$Proxy0\n", Programs.programOutput(Programs.run("", cp, "demo.Proxied")));
    }
}
