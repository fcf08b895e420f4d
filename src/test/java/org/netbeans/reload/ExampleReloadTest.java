/*
 * Runs the example script once for the whole class and keeps its merged output in a static field,
 * so each test only checks that one whole line is present. Setup fails unless the script exits
 * with status zero and prints the version 1 line.
 */
package org.netbeans.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reload jobs, through the example's module and host as the README runs them
 * (example/run.sh): version 1 is loaded and used, then version 2 is announced.
 */
public class ExampleReloadTest {
    private static String output;

    @BeforeClass
    public static void runExample() throws Exception {
        // Error output is merged into standard output so failure messages appear in the assertion
        // text. The stream is read to its end before waitFor, so the child never blocks on a full
        // pipe.
        Process p = new ProcessBuilder("bash", "example/run.sh").redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        output = out.toString();
        assertEquals(output, 0, p.waitFor());
        assertTrue(output, output.contains("version 1: next=1 next=2 v1 v1 shelf v1 describe\n"));
    }

    private static void assertLine(String line) {
        // The newlines on both sides make this a whole-line match. A longer line that merely
        // contains the text does not pass, and the very first line of output can never match.
        assertTrue(output, output.contains("\n" + line + "\n"));
    }

    @Test
    public void oldObjectRunsNewCodeWithItsStateAndHashCode() {
        assertLine("instance: next=12 next=22 v2 (new in v2) same hash=true");
    }

    @Test
    public void oldClassRunsNewStaticCodeAndKeepsStaticState() {
        assertLine("static: v2 describe: created=2, label=set by version 1");
    }

    @Test
    public void removedMethodRunsOldBodyOnCurrentStateAndItsNewMakesNewVersion() {
        assertLine("removed method: count=122 made=v2 (new in v2) then next=132");
    }

    @Test
    public void arraysAndClassChecksSpanBothVersions() {
        assertLine("array: v2 shelf: length=3 same=true next=10");
        assertLine("classes: isInstance=true,true isAssignableFrom=true,true");
    }

    @Test
    public void convertedObjectsAreListedWithTheNewVersion() {
        assertLine("version 2 instances: 3");
    }
}
