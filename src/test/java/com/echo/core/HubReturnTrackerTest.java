package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HubReturnTrackerTest {
    @TempDir
    Path dir;

    @Test
    void stateIsConsumedOnceAndBadFilesAreDropped() throws IOException {
        CrashAnalyzerTest.install(dir);
        HubReturnTracker.State state = new HubReturnTracker.State("CONFIG", "alpha", 1, true, "ALL", "NAME", "al");
        HubReturnTracker.save(state);
        assertEquals(Optional.of(state), HubReturnTracker.consume());
        assertEquals(Optional.empty(), HubReturnTracker.consume());
        Path file = dir.resolve("echo-reload/return-to-hub.json");
        // A blank tab, then a truncated file: neither is offered, and both are deleted.
        for (String json : new String[] {"{\"activeTab\":\" \"}", "{\"activeTab\":\"TOO"}) {
            Files.writeString(file, json);
            assertEquals(Optional.empty(), HubReturnTracker.consume(), json);
            assertFalse(Files.exists(file), json);
        }
        HubReturnTracker.save(null);
        assertFalse(Files.exists(file));
    }
}
