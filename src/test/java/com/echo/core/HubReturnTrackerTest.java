/*
 * Checks the one-shot hand-off file echo-reload/return-to-hub.json. A saved State comes back once
 * from consume and is then gone. Content that cannot be used yields empty, and the file is
 * deleted. Saving null leaves no file behind.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.echo.GameRun;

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
        GameRun.runtime(dir);
        HubReturnTracker.State state = new HubReturnTracker.State("CONFIG", "alpha", 1, true, "ALL", "NAME", "al");
        HubReturnTracker.save(state);
        assertEquals(Optional.of(state), HubReturnTracker.consume());
        // The first consume removed the file, so a second one finds nothing.
        assertEquals(Optional.empty(), HubReturnTracker.consume());
        Path file = dir.resolve("echo-reload/return-to-hub.json");
        // A blank tab or a truncated file is not offered, and the file is deleted.
        for (String text : new String[] {"{\"activeTab\":\" \"}", "{\"activeTab\":\"CON"}) {
            Files.writeString(file, text);
            assertEquals(Optional.empty(), HubReturnTracker.consume());
            assertFalse(Files.exists(file));
        }
        // No file exists after the loop, and saving null must not create one.
        HubReturnTracker.save(null);
        assertFalse(Files.exists(file));
    }
}
