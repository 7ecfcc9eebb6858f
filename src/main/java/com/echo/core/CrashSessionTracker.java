/*
 * Keeps two JSON files in config/echo-reload under the game directory: session.json holds the
 * session status and pending-crash.json holds the last detected crash awaiting display.
 * onClientStarted marks the session "running", onCleanShutdown marks it "clean" and deletes the
 * pending record, and onCrashDetected marks it "crashed" and writes one. Reads turn missing or
 * unparsable files into null or a fresh running state instead of failing.
 */
package com.echo.core;

import com.echo.EchoPlatform;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/**
 * Tracks unclean shutdowns and pending crash handoff between game process and Echo UI.
 */
public final class CrashSessionTracker {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved on each call, so every read and write follows the current GameDirectory.get()
     * value.
     */
    private static Path dir() { return GameDirectory.get().resolve("config").resolve("echo-reload"); }

    /**
     * As written here, status is "running", "clean" or "crashed"; endedAtMs stays 0 while running,
     * and lastCrashReport holds the primary source path of the last crash.
     */
    public record SessionState(String status, long startedAtMs, long endedAtMs, String lastCrashReport) {
        static SessionState running() {
            return new SessionState("running", Instant.now().toEpochMilli(), 0L, null);
        }
    }

    public record PendingCrash(String reason, Integer exitCode, long detectedAtMs,
                               String primarySource, List<String> sourcePaths) {}

    /** How the previous session ended, read by onClientStarted; null before that call. */
    private static Boolean previousUnclean;

    private CrashSessionTracker() {}

    /**
     * Keeps how the previous session ended, for hadUncleanShutdown to answer from for the rest
     * of this session, then overwrites it with "running".
     */
    public static void onClientStarted() {
        previousUnclean = hadUncleanShutdown();
        try {
            Files.createDirectories(dir());
        } catch (IOException e) {
            EchoPlatform.LOGGER.warn("Could not create echo-reload config dir", e);
        }
        writeSession(SessionState.running());
    }

    public static void onCleanShutdown() {
        SessionState prev = readSession();
        // startedAtMs and lastCrashReport carry over from the stored state; if none is readable,
        // the fallback running state makes startedAtMs roughly now.
        writeSession(new SessionState("clean", prev.startedAtMs(), Instant.now().toEpochMilli(), prev.lastCrashReport()));
        // Afterwards hasPendingCrash and readPending report no crash.
        clearPending();
    }

    public static void onCrashDetected(String reason, Integer exitCode, Path primarySource, List<Path> sources) {
        SessionState prev = readSession();
        String reportPath = primarySource != null ? primarySource.toString() : null;
        // lastCrashReport is replaced rather than kept, so it becomes null when no primary source
        // is given.
        writeSession(new SessionState("crashed", prev.startedAtMs(), Instant.now().toEpochMilli(), reportPath));

        // sources must not be null; an empty list stores an empty sourcePaths array.
        List<String> paths = sources.stream().map(Path::toString).toList();
        PendingCrash pending = new PendingCrash(reason, exitCode, Instant.now().toEpochMilli(),
                primarySource != null ? primarySource.toString() : null, paths);
        // The directory is not created here; this relies on writeSession just above having created
        // it. Failures go to System.err rather than the logger.
        try (Writer w = Files.newBufferedWriter(dir().resolve("pending-crash.json"))) {
            GSON.toJson(pending, w);
        } catch (IOException e) {
            System.err.println("Echo Reload: failed to write pending crash: " + e.getMessage());
        }
    }

    public static boolean hasPendingCrash() {
        return Files.isRegularFile(dir().resolve("pending-crash.json"));
    }

    public static PendingCrash readPending() {
        Path pending = dir().resolve("pending-crash.json");
        if (!Files.isRegularFile(pending)) {
            return null;
        }
        try {
            try (Reader r = Files.newBufferedReader(pending)) {
                // An empty file makes fromJson return null, which callers see just like a missing
                // file.
                return GSON.fromJson(r, PendingCrash.class);
            }
        } catch (IOException | JsonParseException ignored) {
            return null;
        }
    }

    public static void clearPending() {
        try {
            Files.deleteIfExists(dir().resolve("pending-crash.json"));
        } catch (IOException ignored) {}
    }

    /**
     * Whether the previous session ended unclean. A session still marked "running" never reached
     * onCleanShutdown, so it counts as unclean along with "crashed"; with no session file there
     * was no previous session. After onClientStarted this answers what that call read.
     */
    public static boolean hadUncleanShutdown() {
        if (previousUnclean != null) {
            return previousUnclean;
        }
        if (!Files.isRegularFile(dir().resolve("session.json"))) {
            return false;
        }
        SessionState s = readSession();
        return "running".equals(s.status()) || "crashed".equals(s.status());
    }

    public static long sessionStartedAtMs() {
        return readSession().startedAtMs();
    }

    private static SessionState readSession() {
        Path session = dir().resolve("session.json");
        if (!Files.isRegularFile(session)) {
            // Missing, empty or unreadable files all yield a new running state stamped with the
            // current time, so a returned value is never null.
            return SessionState.running();
        }
        try {
            try (Reader r = Files.newBufferedReader(session)) {
                SessionState s = GSON.fromJson(r, SessionState.class);
                return s != null ? s : SessionState.running();
            }
        } catch (IOException | JsonParseException e) {
            return SessionState.running();
        }
    }

    private static void writeSession(SessionState state) {
        try {
            // Creating the directory here lets session writes succeed even before onClientStarted
            // has run.
            Files.createDirectories(dir());
            try (Writer w = Files.newBufferedWriter(dir().resolve("session.json"))) {
                GSON.toJson(state, w);
            }
        } catch (IOException e) {
            EchoPlatform.LOGGER.warn("Failed to write session state", e);
        }
    }
}
