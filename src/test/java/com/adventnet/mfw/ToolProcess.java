package com.adventnet.mfw;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command-line tool of the program in its own JVM, as the installation's scripts run it:
 * the test's class path, the given console input, and its exit status and console output back.
 */
public final class ToolProcess {

    public final int exitCode;
    public final String output;

    private ToolProcess(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /**
     * Runs the tool class in a new JVM with the test's class path. A null input writes nothing,
     * but stdin is always closed so the tool reads end of input.
     */
    public static ToolProcess run(Class<?> tool, String input, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // the database of the tests, when one is named
        if (System.getProperty("db.name") != null) {
            cmd.add("-Ddb.name=" + System.getProperty("db.name"));
        }
        cmd.add(tool.getName());
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so output holds both.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            if (input != null) {
                in.write(input.getBytes(StandardCharsets.UTF_8));
            }
        }
        // All output is read before waiting, so a full pipe cannot block the tool. The 120-second
        // wait starts only once its output has closed.
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException(tool.getName() + " did not end");
        }
        return new ToolProcess(p.exitValue(), new String(out, StandardCharsets.UTF_8));
    }
}
