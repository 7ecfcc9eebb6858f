/*
 * Builds, repairs and stores the command line used to restart the game.
 * captureFromCurrentProcess() rebuilds a command from the running JVM. normalize() rewrites every
 * --gameDir to one argument holding the canonical GameDirectory path, and isValid() checks the
 * joined text for loader markers. save() writes the command to echo-reload/last-command.json and
 * also refreshes the launch profile through LaunchProfileWriter. captureAndSaveIfBetter() keeps an
 * existing valid saved command unless the fresh capture comes from the development launcher.
 * resolveRelaunchCommand() prefers the saved command and falls back to a fresh capture.
 */
package com.echo.core;

import com.echo.EchoPlatform;
import com.echo.runtime.LoaderKind;
import com.echo.runtime.RuntimeBridge;
import com.echo.util.EchoCollections;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Persists the real game launch command for restart.
 * Falls back to a best-effort command when not launched through an external launcher.
 */
public final class LaunchCommandCapture {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Fully qualified main-class names that are searched for in the sun.java.command property and
     * in captured commands.
     */
    private static final String KNOT_CLIENT = "net.fabricmc.loader.impl.launch.knot.KnotClient";
    private static final String DEV_LAUNCHER = "net.fabricmc.devlaunchinjector.Main";

    private LaunchCommandCapture() {}

    public static Path lastCommandPath() {
        return GameDirectory.get().resolve("echo-reload").resolve("last-command.json");
    }

    public record StoredCommand(String java, List<String> args) {}

    /**
     * Captures the current JVM as a launch command and saves it if it looks like a real game launch.
     * Prefers launcher-provided command lines ({@code sun.java.command}) when available.
     */
    public static void captureAndSaveIfBetter() {
        // Nothing is captured or stored while external restart is disabled in the config.
        if (!EchoReloadConfig.get().allowExternalRestart()) {
            return;
        }
        List<String> command = normalize(captureFromCurrentProcess());
        if (!isValid(command)) {
            EchoPlatform.LOGGER.debug("Skipping launch command save — captured line does not look like a CurseForge/Fabric instance");
            return;
        }

        Optional<List<String>> existing = loadFullCommand();
        // A saved command with a split or stale --gameDir is normalized and rewritten, and in that
        // case the fresh capture is not stored.
        if (existing.isPresent() && hasBrokenGameDir(existing.get())) {
            save(normalize(existing.get()));
            EchoPlatform.LOGGER.info("Repaired saved launch command (--gameDir had been split across multiple arguments)");
            return;
        }
        // An already valid saved command wins over the fresh capture, except that a capture
        // started by the development launcher replaces it.
        if (existing.isPresent() && isValid(existing.get()) && !isDevelopmentLauncher(command)) {
            return;
        }

        save(command);
        EchoPlatform.LOGGER.info("Saved launch command for restart ({} args)", command.size());
    }

    public static Optional<List<String>> loadFullCommand() {
        Path path = lastCommandPath();
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }
        try (Reader r = Files.newBufferedReader(path)) {
            StoredCommand stored = GSON.fromJson(r, StoredCommand.class);
            // A record without a Java executable cannot be run, so it counts as nothing saved.
            if (stored == null || stored.java() == null || stored.java().isBlank()) {
                return Optional.empty();
            }
            List<String> full = new ArrayList<>();
            full.add(stored.java());
            // A null args list is allowed and gives a command holding only the executable.
            if (stored.args() != null) {
                full.addAll(stored.args());
            }
            return Optional.of(normalize(full));
        } catch (Exception e) {
            EchoPlatform.LOGGER.warn("Could not read {}", path, e);
            return Optional.empty();
        }
    }

    /**
     * Picks the best command to restart with: saved launcher command first, then a fresh process snapshot.
     */
    public static List<String> resolveRelaunchCommand() {
        Optional<List<String>> saved = loadFullCommand();
        if (saved.isPresent() && isValid(saved.get())) {
            List<String> command = saved.get();
            // A valid saved command whose --gameDir is split or points somewhere else is
            // normalized and saved back before use.
            if (hasBrokenGameDir(command)) {
                command = normalize(command);
                save(command);
            }
            return command;
        }

        // Without a usable saved command, a fresh capture is taken and stored only if it passes
        // isValid().
        List<String> captured = normalize(captureFromCurrentProcess());
        if (isValid(captured)) {
            save(captured);
            return captured;
        }

        EchoPlatform.LOGGER.warn("Using best-effort launch command — play once from CurseForge if restart opens the wrong instance");
        // An invalid capture is still returned, so callers must run isValid() themselves, as
        // tryRelaunchAndExit() does.
        return captured;
    }

    public static boolean isValid(List<String> command) {
        // A command needs at least the executable plus one more argument.
        if (command == null || command.size() < 2) {
            return false;
        }
        String joined = String.join(" ", command).toLowerCase(Locale.ROOT);
        // A development-launcher command counts as valid only inside a development environment,
        // whatever the loader kind.
        if (joined.contains("devlaunchinjector")) {
            return RuntimeBridge.get().isDevelopmentEnvironment();
        }
        // Lowercase substring checks per loader; for example, a Fabric command containing
        // net.fabricmc...KnotClient matches "knotclient".
        return switch (RuntimeBridge.get().kind()) {
            case FABRIC -> joined.contains("knotclient") || joined.contains("fabric-loader");
            case NEOFORGE -> joined.contains("bootstraplauncher") || joined.contains("neoforge")
                || joined.contains("modlauncher");
            case FORGE -> joined.contains("bootstraplauncher") || joined.contains("forge")
                || joined.contains("modlauncher");
        };
    }

    /**
     * Ensures {@code --gameDir} is one argument pointing at the active instance.
     */
    public static List<String> normalize(List<String> command) {
        // A null or empty input yields an immutable empty list.
        if (command == null || command.isEmpty()) {
            return List.of();
        }
        String gameDir = canonicalGameDir();
        List<String> out = new ArrayList<>(command.size());
        for (int i = 0; i < command.size(); i++) {
            String arg = command.get(i);
            // Each --gameDir gets the canonical path, and every following token up to the next
            // "--" flag is dropped; for example [java, --gameDir, C:\My, Games, --width, 800]
            // becomes [java, --gameDir, <canonical>, --width, 800].
            if ("--gameDir".equals(arg)) {
                out.add("--gameDir");
                out.add(gameDir);
                i++;
                while (i < command.size() && !command.get(i).startsWith("--")) {
                    i++;
                }
                // Steps back one so that the loop's own increment lands on the next flag instead
                // of skipping it. A trailing --gameDir still gets the canonical path.
                i--;
                continue;
            }
            out.add(arg);
        }
        return out;
    }

    private static String canonicalGameDir() {
        return GameDirectory.get().toAbsolutePath().normalize().toString();
    }

    private static boolean hasBrokenGameDir(List<String> command) {
        // Only the first --gameDir is checked; a flag that is absent or comes last is not reported
        // as broken.
        int idx = command.indexOf("--gameDir");
        if (idx < 0 || idx + 1 >= command.size()) {
            return false;
        }
        // A non-flag token two places after the flag means the path was split across several
        // arguments.
        if (idx + 2 < command.size() && !command.get(idx + 2).startsWith("--")) {
            return true;
        }
        try {
            Path saved = Path.of(command.get(idx + 1)).toAbsolutePath().normalize();
            Path canonical = Path.of(canonicalGameDir());
            // The command is also broken when the saved path is not an existing directory or
            // differs from the canonical one; a path string that cannot be parsed throws and
            // counts as broken.
            return !Files.isDirectory(saved) || !saved.equals(canonical);
        } catch (Exception e) {
            return true;
        }
    }

    private static boolean isDevelopmentLauncher(List<String> command) {
        // A case-sensitive match on the exact class name, unlike the lowercase check in isValid().
        return String.join(" ", command).contains(DEV_LAUNCHER);
    }

    public static List<String> captureFromCurrentProcess() {
        List<String> command = new ArrayList<>();
        command.add(resolveJavaExecutable());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());

        String cp = System.getProperty("java.class.path");
        // The runtime classpath is added only when the JVM input arguments do not already contain
        // the exact tokens -cp or --classpath.
        if (cp != null && !cp.isBlank() && !commandContainsClasspathFlag(command)) {
            command.add("-cp");
            command.add(cp);
        }

        // sun.java.command holds the main class or jar followed by the program arguments. When it
        // is empty, a non-development run gets a loader main class plus synthesized game
        // arguments, and a development run gets only the development launcher class.
        String sun = System.getProperty("sun.java.command", "").trim();
        if (!sun.isEmpty()) {
            appendSunJavaCommand(command, sun);
        } else if (!RuntimeBridge.get().isDevelopmentEnvironment()) {
            if (RuntimeBridge.get().kind() == LoaderKind.FABRIC) {
                command.add(KNOT_CLIENT);
            } else {
                command.add("cpw.mods.bootstraplauncher.BootstrapLauncher");
            }
            appendDefaultGameArgs(command);
        } else {
            command.add(DEV_LAUNCHER);
        }

        return normalize(command);
    }

    private static void appendSunJavaCommand(List<String> command, String sun) {
        // For Knot launches, any text before the class name is dropped and the remainder is
        // tokenized so that paths containing spaces stay whole.
        int knot = sun.indexOf(KNOT_CLIENT);
        if (knot >= 0) {
            command.add(KNOT_CLIENT);
            appendTokenizedGameArgs(command, sun.substring(knot + KNOT_CLIENT.length()).trim());
            return;
        }

        if (sun.contains(DEV_LAUNCHER)) {
            // Development-launcher commands are split on runs of whitespace with no quote
            // handling.
            String[] parts = sun.split("\\s+");
            command.add(parts[0]);
            if (parts.length > 1) {
                command.addAll(Arrays.asList(parts).subList(1, parts.length));
            }
            return;
        }

        String[] parts = sun.split("\\s+");
        // A first token ending in .jar is re-run with -jar; otherwise it is taken as the main
        // class. The property is trimmed and non-empty, so parts[0] is never empty.
        if (parts[0].endsWith(".jar")) {
            command.add("-jar");
            command.add(parts[0]);
            if (parts.length > 1) {
                command.addAll(Arrays.asList(parts).subList(1, parts.length));
            }
        } else {
            command.add(parts[0]);
            if (parts.length > 1) {
                command.addAll(Arrays.asList(parts).subList(1, parts.length));
            }
        }
    }

    /** Splits launcher game args, keeping space-separated gameDir paths in one argument. */
    private static void appendTokenizedGameArgs(List<String> command, String argString) {
        if (argString.isEmpty()) {
            return;
        }
        int i = 0;
        while (i < argString.length()) {
            while (i < argString.length() && Character.isWhitespace(argString.charAt(i))) {
                i++;
            }
            if (i >= argString.length()) {
                break;
            }

            // A quoted token is added without its quotes, and an unclosed quote runs to the end of
            // the string.
            if (argString.charAt(i) == '"') {
                int end = argString.indexOf('"', i + 1);
                if (end < 0) {
                    end = argString.length();
                }
                command.add(argString.substring(i + 1, end));
                i = end + 1;
                continue;
            }

            int start = i;
            while (i < argString.length() && !Character.isWhitespace(argString.charAt(i))) {
                i++;
            }
            String token = argString.substring(start, i);
            command.add(token);

            // Tokens that are not "--" flags, or that carry their value after "=", stand alone;
            // any other flag consumes the next token as its value.
            if (!token.startsWith("--") || token.contains("=")) {
                continue;
            }

            while (i < argString.length() && Character.isWhitespace(argString.charAt(i))) {
                i++;
            }
            if (i >= argString.length()) {
                break;
            }

            if (argString.charAt(i) == '"') {
                int end = argString.indexOf('"', i + 1);
                if (end < 0) {
                    end = argString.length();
                }
                command.add(argString.substring(i + 1, end));
                i = end + 1;
                continue;
            }

            int valueStart = i;
            while (i < argString.length() && !Character.isWhitespace(argString.charAt(i))) {
                i++;
            }
            String value = argString.substring(valueStart, i);

            // For --gameDir, the following tokens are joined with single spaces until the next
            // "--" token; for example, "--gameDir /a  b --width 800" gives "/a b" and then
            // continues at --width.
            if ("--gameDir".equals(token) && i < argString.length()) {
                StringBuilder path = new StringBuilder(value);
                while (i < argString.length()) {
                    while (i < argString.length() && Character.isWhitespace(argString.charAt(i))) {
                        i++;
                    }
                    if (i >= argString.length()) {
                        break;
                    }
                    int peek = i;
                    while (peek < argString.length() && !Character.isWhitespace(argString.charAt(peek))) {
                        peek++;
                    }
                    String next = argString.substring(i, peek);
                    if (next.startsWith("--")) {
                        break;
                    }
                    path.append(" ").append(next);
                    i = peek;
                }
                command.add(path.toString());
                continue;
            }

            command.add(value);
        }
    }

    private static boolean commandContainsClasspathFlag(List<String> command) {
        return command.contains("-cp") || command.contains("--classpath");
    }

    private static void appendDefaultGameArgs(List<String> command) {
        // Synthesized game arguments: --gameDir always, --assetsDir only if an assets folder
        // exists, --version when a "minecraft" version is reported, and --versionDir for a
        // subfolder of versions.
        Path gameDir = RuntimeBridge.get().gameDir();
        command.add("--gameDir");
        command.add(gameDir.toAbsolutePath().toString());

        Path assets = gameDir.resolve("assets");
        if (Files.isDirectory(assets)) {
            command.add("--assetsDir");
            command.add(assets.toAbsolutePath().toString());
        }

        RuntimeBridge.get().modVersion("minecraft").ifPresent(version -> {
            command.add("--version");
            command.add(version);
        });

        Path versionsDir = gameDir.resolve("versions");
        if (Files.isDirectory(versionsDir)) {
            // Files.list has no defined order, so the folder chosen is whichever the listing
            // returns first; listing errors just leave out --versionDir.
            try (Stream<Path> stream = Files.list(versionsDir)) {
                stream.filter(Files::isDirectory)
                    .map(p -> p.getFileName().toString())
                    .filter(name -> !name.equals(".DS_Store"))
                    .findFirst()
                    .ifPresent(name -> {
                        command.add("--versionDir");
                        command.add(versionsDir.resolve(name).toAbsolutePath().toString());
                    });
            } catch (Exception ignored) {
            }
        }
    }

    private static void save(List<String> command) {
        // An empty command is not stored, so the existing file stays in place.
        if (command.isEmpty()) {
            return;
        }
        command = normalize(command);
        try {
            Path dir = GameDirectory.get().resolve("echo-reload");
            Files.createDirectories(dir);
            // Stored as the executable plus the remaining arguments, which is the shape
            // loadFullCommand() joins back together.
            StoredCommand stored = new StoredCommand(EchoCollections.first(command),
                List.copyOf(command.subList(1, command.size())));
            try (Writer w = Files.newBufferedWriter(lastCommandPath())) {
                GSON.toJson(stored, w);
            }
            LaunchProfileWriter.writeFromCommand(command);
        } catch (Exception e) {
            EchoPlatform.LOGGER.warn("Could not save launch command", e);
        }
    }

    private static String resolveJavaExecutable() {
        // Uses the current process's executable path when the OS reports it, otherwise
        // java.home/bin/java, with java.exe on Windows.
        return ProcessHandle.current().info().command().orElseGet(() -> {
            String home = System.getProperty("java.home");
            String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? "java.exe"
                : "java";
            return Path.of(home, "bin", name).toAbsolutePath().toString();
        });
    }
}
