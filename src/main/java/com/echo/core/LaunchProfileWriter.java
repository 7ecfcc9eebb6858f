/*
 * Writes echo-reload/launch-profile.json, which splits a normalized launch command into the
 * executable, the JVM arguments, the game arguments, the game directory and a millisecond
 * timestamp. writeFromCommand() is package-private and is called from LaunchCommandCapture.save(),
 * so the profile is rewritten whenever a launch command is stored. updateFromCurrentProcess() only
 * delegates to captureAndSaveIfBetter(), which does nothing while external restart is disabled.
 */
package com.echo.core;

import com.echo.EchoPlatform;
import com.echo.util.EchoCollections;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Writes detailed launch profile JSON.
 */
public final class LaunchProfileWriter {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public record LaunchProfile(
        String javaExecutable,
        List<String> jvmArgs,
        List<String> gameArgs,
        String gameDir,
        long updatedAtMs
    ) {}

    public record LastCommand(String java, List<String> args) {}

    private LaunchProfileWriter() {}

    public static Path profilePath() {
        return GameDirectory.get().resolve("echo-reload").resolve("launch-profile.json");
    }

    public static void updateFromCurrentProcess() {
        LaunchCommandCapture.captureAndSaveIfBetter();
    }

    static void writeFromCommand(List<String> command) {
        if (command == null || command.isEmpty()) {
            return;
        }
        // Normalizing first makes the stored game arguments carry the same single canonical
        // --gameDir as last-command.json.
        command = LaunchCommandCapture.normalize(command);
        try {
            Files.createDirectories(GameDirectory.get().resolve("echo-reload"));

            // The gameDir field comes from GameDirectory rather than from the command's own
            // arguments.
            LaunchProfile profile = new LaunchProfile(
                EchoCollections.first(command),
                jvmArgsFrom(command),
                gameArgsFrom(command),
                GameDirectory.get().toAbsolutePath().toString(),
                System.currentTimeMillis()
            );
            try (Writer w = Files.newBufferedWriter(profilePath())) {
                GSON.toJson(profile, w);
            }
        } catch (Exception e) {
            EchoPlatform.LOGGER.warn("Could not write launch profile", e);
        }
    }

    private static List<String> jvmArgsFrom(List<String> command) {
        // JVM args lie between the executable and "-cp". Without "-cp" at index 1 or later,
        // everything after the executable is returned. Example: [java, -Xmx4G, -cp, a.jar, Main,
        // --gameDir, d] gives [-Xmx4G].
        int cp = command.indexOf("-cp");
        if (cp >= 1) {
            return List.copyOf(command.subList(1, cp));
        }
        if (command.size() > 1) {
            return List.copyOf(command.subList(1, command.size()));
        }
        return List.of();
    }

    private static List<String> gameArgsFrom(List<String> command) {
        // Game arguments start two places after -cp, skipping the classpath value, so they include
        // the main class; for example [java, -Xmx4G, -cp, a.jar, Main, --gameDir, d] gives [Main,
        // --gameDir, d]. The result is empty when there is no -cp or nothing follows its value.
        int cp = command.indexOf("-cp");
        if (cp >= 0 && cp + 2 < command.size()) {
            return List.copyOf(command.subList(cp + 2, command.size()));
        }
        return List.of();
    }
}
