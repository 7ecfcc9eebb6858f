package com.echo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in game (stubs/) with the mod, as run.sh starts it, on a command script, and
 * keeps what it printed: the screen dump after the start and after each command.
 */
public final class GameRun {
    private final List<String> dumps = new ArrayList<>();
    private final int exitCode;

    private GameRun(String output, int exitCode) {
        this.exitCode = exitCode;
        StringBuilder dump = new StringBuilder();
        for (String line : output.split("\n")) {
            if (line.startsWith("> ")) {
                dumps.add(dump.toString());
                dump.setLength(0);
            }
            dump.append(line).append('\n');
        }
        dumps.add(dump.toString());
    }

    public static GameRun play(Path gameDir, String... commands) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "cpw.mods.bootstraplauncher.BootstrapLauncher", "--gameDir", gameDir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        process.getOutputStream().write((String.join("\n", commands) + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("the game did not stop:\n" + output);
        }
        return new GameRun(output, process.exitValue());
    }

    /** The screen as printed after the start (0) or after command n (1-based). */
    public String screen(int n) {
        return dumps.get(n);
    }

    public String last() {
        return dumps.get(dumps.size() - 1);
    }

    public int exitCode() {
        return exitCode;
    }
}
