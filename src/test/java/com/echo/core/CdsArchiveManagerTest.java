/*
 * Checks that the class-data-sharing archive and its meta file are generated only when the config
 * allows it, and that the matching JVM arguments are offered only then. It also checks that a
 * stale or unreadable meta file starts a new generation. Each scenario writes config JSON, reloads
 * EchoReloadConfig, schedules generation, then waits on the background thread, which it finds by
 * name. The config is static state, so the AfterEach hook puts default settings back and other
 * test classes never see this test's flags.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.echo.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CdsArchiveManagerTest {
    @TempDir
    Path dir;

    @AfterEach
    void defaults() {
        EchoReloadConfig.update(EchoReloadConfig.Settings.defaults());
    }

    /** The background dump, if one is running. */
    private static Thread generator() {
        // Looks the worker up by its thread name. A null result is how the test tells "scheduling
        // started nothing" apart from "a dump is running".
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("echoreload-cds-gen")).findFirst().orElse(null);
    }

    private void generate(String settings) throws Exception {
        // The config directory must already exist, so the test creates it before its first call.
        Files.writeString(dir.resolve("config/echoreload.json"), settings);
        EchoReloadConfig.load();
        CdsArchiveManager.scheduleArchiveGenerationIfNeeded();
        Thread gen = generator();
        if (gen != null) {
            // The wait is capped at 60 seconds, so a hung dump makes the following assertions fail
            // instead of blocking the build.
            gen.join(60_000);
        }
    }

    @Test
    void archiveIsMadeWhenAllowedAndRemadeWhenStale() throws Exception {
        GameRun.runtime(dir);
        Files.createDirectories(dir.resolve("config"));
        // Both files sit directly under the runtime directory handed to GameRun.runtime.
        Path archive = dir.resolve("echoreload-cds.jsa");
        Path meta = dir.resolve("echoreload-cds-meta.json");
        // An empty JSON object leaves CDS off, so neither file may appear and the argument list
        // stays empty.
        generate("{}");
        assertFalse(Files.exists(archive) || Files.exists(meta));
        assertEquals(List.of(), CdsArchiveManager.getCdsJvmArgs());
        generate("{\"allowCdsArchive\":true}");
        // The meta text from a good run becomes the reference that each regeneration below must
        // reproduce.
        String hash = Files.readString(meta);
        assertEquals(List.of("-Xshare:on", "-XX:SharedArchiveFile=" + archive), CdsArchiveManager.getCdsJvmArgs());
        // Up to date: nothing runs.
        CdsArchiveManager.scheduleArchiveGenerationIfNeeded();
        // A null thread shows that a matching meta file schedules no work.
        assertNull(generator());
        // A stale or truncated meta makes a new one.
        for (String old : new String[] {"{\"versionHash\":\"0123\"}", "{\"versionHash\":"}) {
            Files.writeString(meta, old);
            CdsArchiveManager.scheduleArchiveGenerationIfNeeded();
            Thread gen = generator();
            assertNotNull(gen);
            gen.join(60_000);
            assertEquals(hash, Files.readString(meta));
        }
        // Switched off, the archive left from before is not used.
        generate("{}");
        assertEquals(List.of(), CdsArchiveManager.getCdsJvmArgs());
    }
}
