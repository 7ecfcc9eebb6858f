/*
 * Carries the mod hub's UI state across a game restart through echo-reload/return-to-hub.json
 * under GameDirectory. save() writes a State record as JSON before the restart. consume() reads it
 * on the next launch and deletes the file, so a saved state is restored at most once. A missing,
 * empty or unreadable file, or one whose activeTab is blank, yields an empty Optional.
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
import java.util.Optional;

/**
 * Remembers the mod hub state after an external restart so the next launch can reopen it.
 */
public final class HubReturnTracker {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public record State(
        String activeTab,
        String selectedModId,
        int configFileIndex,
        boolean showAllMods,
        String listFilter,
        String listSort,
        String searchText
    ) {}

    private HubReturnTracker() {}

    private static Path flagPath() {
        return GameDirectory.get().resolve("echo-reload").resolve("return-to-hub.json");
    }

    public static void save(State state) {
        // A null state is ignored, and any file already pending is left as it was.
        if (state == null) return;
        try {
            Files.createDirectories(flagPath().getParent());
            try (Writer w = Files.newBufferedWriter(flagPath())) {
                GSON.toJson(state, w);
            }
            EchoPlatform.LOGGER.info("Saved hub return state for next launch (tab={})", state.activeTab());
        } catch (IOException e) {
            EchoPlatform.LOGGER.warn("Failed to save hub return state", e);
        }
    }

    /** Returns saved state once (consumes the flag file). Empty if none pending. */
    public static Optional<State> consume() {
        // The path is resolved once so the read and both deletes hit the same file even if the
        // GameDirectory override changes meanwhile.
        Path path = flagPath();
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }
        try (Reader r = Files.newBufferedReader(path)) {
            State state = GSON.fromJson(r, State.class);
            // The file is deleted right after parsing and before the checks below, so a state with
            // a blank tab is discarded as well.
            Files.deleteIfExists(path);
            // activeTab is the one required field; without it there is nothing to reopen.
            if (state == null || state.activeTab() == null || state.activeTab().isBlank()) {
                return Optional.empty();
            }
            EchoPlatform.LOGGER.info("Restoring mod hub after restart (tab={})", state.activeTab());
            return Optional.of(state);
        } catch (IOException | JsonParseException e) {
            EchoPlatform.LOGGER.warn("Failed to read hub return state", e);
            // A corrupt file is also removed so it cannot fail again on every launch; a failed
            // delete is ignored.
            try {
                Files.deleteIfExists(path);
            } catch (IOException ignored) {
            }
            return Optional.empty();
        }
    }
}
