/*
 * Runs Main in a child JVM that uses this JVM's java binary and class path. Standard error is
 * merged into standard output so one reader sees all output. The tests check that running with no
 * arguments prints a usage line and exits with status 1. They also check that starting with
 * front-http.xml prints the start line, and that a SIGTERM then produces the stop line and the
 * process exits.
 */
package com.talrinor.front.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Main as its own process, the way the README starts it. */
public class MainTest {

    /**
     * Builds six fixed command elements and then appends the arguments: copyOf extends the array
     * and arraycopy fills the tail, so one argument gives seven elements.
     */
    private static Process main(String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] command = { java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
                             System.getProperty("java.class.path"), Main.class.getName() };
        command = Arrays.copyOf(command, command.length + args.length);
        System.arraycopy(args, 0, command, command.length - args.length, args.length);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Reads the output until a line contains the text; false at its end. */
    private static boolean waitFor(BufferedReader out, String text) throws Exception {
        // Blocks on each line. It returns false only if the output ends without the text
        // appearing.
        for (String line; (line = out.readLine()) != null;) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withoutArgumentsPrintsUsageAndExits1() throws Exception {
        Process p = main();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        assertTrue(waitFor(out, "eg : Main xxx.xml"));
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
    }

    @Test
    public void startsWithTheExampleAndStopsOnSigterm() throws Exception {
        Process p = main("front-http.xml");
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        try {
            assertTrue(waitFor(out, "start front server end..."));
            // SIGTERM, leaving the output open (Process.destroy would close it)
            new ProcessBuilder("kill", "-TERM", String.valueOf(p.pid())).start().waitFor();
            assertTrue(waitFor(out, "stop front server end..."));
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // Forced termination in finally keeps the child from outliving a failed assertion.
            p.destroyForcibly();
        }
    }
}
