package com.echo;

import com.echo.core.GameDirectory;
import com.echo.runtime.NeoForgeRuntime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Runs the stand-in game (stubs/) with the mod, as run.sh starts it, on commands sent to its
 * standard input, and keeps what it printed: the screen dump after the start and after each
 * command (a relaunched game's output follows in the same stream).
 */
public final class GameRun {
    private final Process process;
    private final OutputStream input;
    private final List<String> dumps = new ArrayList<>();
    private int exitCode;

    private GameRun(Process process) {
        this.process = process;
        this.input = process.getOutputStream();
    }

    /**
     * The output goes through cat: a relaunched game outlives the first process, and Java stops
     * reading a process's output when that process exits.
     */
    public static GameRun start(Path gameDir) throws IOException {
        return new GameRun(new ProcessBuilder("bash", "-c", "set -o pipefail; \"$0\" \"$@\" | cat",
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "cpw.mods.bootstraplauncher.BootstrapLauncher", "--gameDir", gameDir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start());
    }

    public static GameRun play(Path gameDir, String... commands) throws IOException, InterruptedException {
        return start(gameDir).send(commands).finish();
    }

    /** Marks the previous session as ended cleanly, so the start shows the title screen. */
    public static void cleanSession(Path gameDir) throws IOException {
        Path session = gameDir.resolve("config").resolve("echo-reload").resolve("session.json");
        Files.createDirectories(session.getParent());
        Files.writeString(session, "{\"status\":\"clean\"}");
    }

    /** Writes config/echoreload.json; settings left out are off. */
    public static void settings(Path gameDir, String json) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config").resolve("echoreload.json"), json);
    }

    /** Writes a jar holding one file, such as META-INF/neoforge.mods.toml or fabric.mod.json. */
    public static void jar(Path jar, String entry, String content) throws IOException {
        Files.createDirectories(jar.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * In this JVM: the real runtime bridge over the stand-in's mod list for a game dir whose mods
     * folder holds a loaded mod for each id.
     */
    public static void runtime(Path gameDir, String... modIds) throws IOException {
        for (String id : modIds) {
            jar(gameDir.resolve("mods/" + id + ".jar"), "META-INF/neoforge.mods.toml",
                    "modLoader=\"javafml\"\n[[mods]]\nmodId=\"" + id + "\"\nversion=\"1.0\"\ndisplayName=\"" + id + " mod\"\n");
        }
        FMLPaths.GAMEDIR.set(gameDir);
        ModList.discover(gameDir, GameRun.class.getClassLoader());
        NeoForgeRuntime.install();
        GameDirectory.clearOverride();
    }

    public GameRun send(String... commands) throws IOException {
        for (String command : commands) {
            input.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        }
        input.flush();
        return this;
    }

    /** Ends the input (the game quits) and waits for the game and any relaunched one. */
    public GameRun finish() throws IOException, InterruptedException {
        input.close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("the game did not stop:\n" + output);
        }
        exitCode = process.exitValue();
        StringBuilder dump = new StringBuilder();
        for (String line : output.split("\n")) {
            if (line.startsWith("> ")) {
                dumps.add(dump.toString());
                dump.setLength(0);
            }
            dump.append(line).append('\n');
        }
        dumps.add(dump.toString());
        return this;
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
