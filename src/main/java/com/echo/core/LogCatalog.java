/*
 * Builds a newest-first list of log files for the primary game directory. It walks "logs" and
 * "crash-reports" up to three levels deep, then adds a fixed set of known file paths, dropping any
 * path already listed. readLog returns the tail of one file as lines: gzip archives go through
 * LogGzipExtractor, .json files are pretty-printed, and other files are read as UTF-8. Read errors
 * come back as message lines instead of exceptions. The walk skips the ".echo-extracted"
 * directory, which is the same name LogGzipExtractor uses for its cache, so extracted copies never
 * appear beside their archives.
 */
package com.echo.core;

import com.echo.EchoPlatform;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Discovers log files in the game directory for inspection and retrieval.
 */
public final class LogCatalog {
    /**
     * Uses the host's default time zone, so the same file can show different times on different
     * machines.
     */
    private static final DateTimeFormatter DISPLAY_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withLocale(Locale.ROOT).withZone(ZoneId.systemDefault());

    /**
     * Size and modification time are captured when the catalog is built and are not refreshed
     * later.
     */
    public record LogFile(Path path, String name, long sizeBytes, long modifiedMs) {
        public String formattedTime() {
            return formatTime(modifiedMs);
        }

        public String formattedSize() {
            return formatSize(sizeBytes);
        }

        public boolean compressed() {
            return LogGzipExtractor.isGzipArchive(path);
        }

        /** Name shown in the UI (without .gz suffix for archives). */
        public String displayName() {
            // Both branches strip the last three characters: "latest.log.gz" becomes "latest.log"
            // and "crash.gz" becomes "crash". The cache file name appends ".log" in the second
            // case instead.
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".log.gz")) {
                return name.substring(0, name.length() - 3);
            }
            if (lower.endsWith(".gz")) {
                return name.substring(0, name.length() - 3);
            }
            return name;
        }

        public String subtitle() {
            // Tested before the .json check, so a ".json.gz" file is labelled gzip.
            if (compressed()) {
                return "gzip · " + formattedSize();
            }
            if (name.toLowerCase(Locale.ROOT).endsWith(".json")) {
                return "json · " + formattedSize();
            }
            return formattedSize();
        }
    }

    private LogCatalog() {}

    public static String formatTime(long modifiedMs) {
        return DISPLAY_TIME.format(Instant.ofEpochMilli(modifiedMs));
    }

    /**
     * Uses integer division below 1 MB: 1536 gives "1 KB" and 1048575 gives "1023 KB"; 1572864
     * gives "1.5 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    public static Path primaryGameDir() {
        return GameDirectory.get().toAbsolutePath().normalize();
    }

    public static List<LogFile> listLogFiles() {
        // The insertion-ordered set drops duplicate directories and keeps their scan order.
        Set<Path> gameDirs = new LinkedHashSet<>();
        gameDirs.add(primaryGameDir());
        List<LogFile> files = new ArrayList<>();
        for (Path gameDir : gameDirs) {
            collectFromGameDir(files, gameDir);
        }

        // List.sort is stable, so files with equal times keep the order in which they were
        // collected.
        files.sort(Comparator.comparing(LogFile::modifiedMs).reversed());
        return files;
    }

    private static void collectFromGameDir(List<LogFile> files, Path gameDir) {
        collectFromDirectory(files, gameDir.resolve("logs"));
        collectFromDirectory(files, gameDir.resolve("crash-reports"));

        // These run after the walk, so logs/latest.log, which the walk already found, is skipped
        // by the duplicate check in addFile; the root-level files are found only here.
        addFile(files, gameDir.resolve("logs").resolve("latest.log"));
        addFile(files, gameDir.resolve("logs").resolve("stdout-logs.txt"));
        addFile(files, gameDir.resolve("debug.log"));
        addFile(files, gameDir.resolve("launcher_log.txt"));
        addFile(files, gameDir.resolve("echo-background.log"));
    }

    private static void collectFromDirectory(List<LogFile> files, Path dir) {
        collectFromDirectory(files, dir, 0, 3);
    }

    /**
     * The starting folder is depth 0, so subfolders down to depth 3 are listed; a folder at depth
     * 4 returns at once.
     */
    private static void collectFromDirectory(List<LogFile> files, Path dir, int depth, int maxDepth) {
        if (!Files.isDirectory(dir) || depth > maxDepth) return;
        String dirName = dir.getFileName() != null ? dir.getFileName().toString() : "";
        if (".echo-extracted".equals(dirName)) {
            return;
        }
        // A folder that cannot be listed is logged and skipped, and its siblings are still
        // scanned.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    collectFromDirectory(files, entry, depth + 1, maxDepth);
                    continue;
                }
                addFile(files, entry);
            }
        } catch (IOException e) {
            EchoPlatform.LOGGER.warn("Failed to list log directory {}", dir, e);
        }
    }

    private static boolean isLogFile(Path path) {
        String n = path.getFileName().toString().toLowerCase(Locale.ROOT);
        // The bare ".gz" test accepts any gzip name whatever its inner extension, for example
        // "notes.tar.gz".
        return n.endsWith(".log")
                || n.endsWith(".log.gz")
                || n.endsWith(".txt")
                || n.endsWith(".txt.gz")
                || n.endsWith(".json")
                || n.endsWith(".json.gz")
                || n.endsWith(".gz");
    }

    /**
     * The duplicate check is a linear scan over normalized absolute paths. A file whose size or
     * time cannot be read is skipped with a debug message.
     */
    private static void addFile(List<LogFile> files, Path path) {
        if (!Files.exists(path) || Files.isDirectory(path) || !isLogFile(path)) return;
        Path absolute = path.toAbsolutePath().normalize();
        for (LogFile existing : files) {
            if (existing.path().toAbsolutePath().normalize().equals(absolute)) {
                return;
            }
        }
        try {
            files.add(new LogFile(
                    path,
                    path.getFileName().toString(),
                    Files.size(path),
                    Files.getLastModifiedTime(path).toMillis()));
        } catch (IOException e) {
            EchoPlatform.LOGGER.debug("Skipping log file {}: {}", path, e.getMessage());
        }
    }

    public static List<String> readLog(Path path, int maxLines) {
        if (!Files.isRegularFile(path)) {
            return List.of("(file not found: " + path.getFileName() + ")");
        }

        try {
            List<String> lines;
            if (LogGzipExtractor.isGzipArchive(path)) {
                lines = LogGzipExtractor.readLines(path, maxLines);
            } else if (isJsonFile(path)) {
                lines = readJsonLines(path, maxLines);
            } else {
                // The whole file is read into memory before the tail is taken.
                List<String> all = Files.readAllLines(path, StandardCharsets.UTF_8);
                int from = Math.max(0, all.size() - maxLines);
                lines = new ArrayList<>(all.subList(from, all.size()));
            }
            // An empty result, including one from an empty archive, becomes a single placeholder
            // line.
            if (!lines.isEmpty()) {
                return lines;
            }
            return List.of("(empty log file)");
        } catch (IOException e) {
            EchoPlatform.LOGGER.warn("Failed to read log {}", path, e);
            return List.of(
                    "Failed to read log: " + e.getMessage(),
                    "",
                    "If this is a .log.gz archive, try Refresh on the log list after restarting the game.");
        }
    }

    /** Returns a file that can be read as plain text (.log extracted from .log.gz, or the path itself). */
    public static Path readablePath(Path path) throws IOException {
        // May decompress the archive into the extraction cache before returning the path.
        return LogGzipExtractor.ensureReadable(path);
    }

    private static boolean isJsonFile(Path path) {
        String n = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return n.endsWith(".json");
    }

    private static List<String> readJsonLines(Path path, int maxLines) throws IOException {
        // Trimming first means a file of only whitespace gets the placeholder.
        String raw = Files.readString(path, StandardCharsets.UTF_8).trim();
        if (raw.isEmpty()) {
            return List.of("(empty JSON file)");
        }
        try {
            JsonElement element = JsonParser.parseString(raw);
            Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
            String pretty = gson.toJson(element);
            // The limit of -1 keeps trailing empty strings, so blank lines at the end are not
            // lost.
            List<String> all = new ArrayList<>(List.of(pretty.split("\n", -1)));
            int from = Math.max(0, all.size() - maxLines);
            return new ArrayList<>(all.subList(from, all.size()));
        } catch (JsonSyntaxException e) {
            EchoPlatform.LOGGER.debug("JSON pretty-print failed for {}, showing raw", path.getFileName());
            List<String> all = Files.readAllLines(path, StandardCharsets.UTF_8);
            int from = Math.max(0, all.size() - maxLines);
            return new ArrayList<>(all.subList(from, all.size()));
        }
    }

}
