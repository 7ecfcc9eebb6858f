/*
 * Walks one session through CrashSessionTracker's states: no session file, started, crash
 * recorded, and clean shutdown. The tracker keeps its state in config/echo-reload/session.json.
 * hadUncleanShutdown describes the session before the current one, so it stays false throughout,
 * because the first check found no file.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.echo.GameRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrashSessionTrackerTest {
    @TempDir
    Path dir;

    @Test
    void sessionGoesRunningCrashedClean() throws IOException {
        GameRun.runtime(dir);
        // No session file: no previous session.
        assertFalse(CrashSessionTracker.hadUncleanShutdown());
        assertNull(CrashSessionTracker.readPending());
        CrashSessionTracker.onClientStarted();
        // The start time is kept so a later assertion can show that a clean shutdown does not
        // reset it.
        long started = CrashSessionTracker.sessionStartedAtMs();
        assertFalse(CrashSessionTracker.hadUncleanShutdown());
        Path report = dir.resolve("crash-reports/r.txt");
        // The pending record stores the reason, the exit code, the primary report as a path
        // string, and every source path given.
        CrashSessionTracker.onCrashDetected("Boom", 3, report, List.of(report, dir.resolve("logs/latest.log")));
        assertTrue(CrashSessionTracker.hasPendingCrash());
        CrashSessionTracker.PendingCrash pending = CrashSessionTracker.readPending();
        assertEquals("Boom", pending.reason());
        assertEquals(3, pending.exitCode());
        assertEquals(report.toString(), pending.primarySource());
        assertEquals(2, pending.sourcePaths().size());
        // Recording a crash does not change the answer about the previous session.
        assertFalse(CrashSessionTracker.hadUncleanShutdown());
        CrashSessionTracker.onCleanShutdown();
        // Still how the session before this one ended.
        assertFalse(CrashSessionTracker.hadUncleanShutdown());
        assertFalse(CrashSessionTracker.hasPendingCrash());
        assertEquals(started, CrashSessionTracker.sessionStartedAtMs());
        // A truncated file reads as a session still running.
        Files.writeString(dir.resolve("config/echo-reload/session.json"), "{\"status\":\"cl");
        // A corrupt session file must not make a clean shutdown throw, and the test passes only if
        // this call returns normally.
        CrashSessionTracker.onCleanShutdown();
    }
}
