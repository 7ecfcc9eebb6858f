/*
 * Finds crash-related files under the game directory: latest.log, echo-background.log, and .txt or
 * .log files directly inside crash-reports. listArtifacts records each file with its modification
 * time and sorts them newest first. sourcesForAnalysis takes the newest crash report, then adds
 * whichever of the two logs exist. mergeSources joins their text, with a header for each file, for
 * CrashAnalyzer to read.
 */
package com.echo.core;

import com.echo.util.EchoCollections;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Discovers crash reports and logs under the game directory. */
public final class CrashReportCatalog {
   public enum ArtifactKind {
      CRASH_REPORT,
      LATEST_LOG,
      BACKGROUND_LOG
   }

   public record CrashArtifact(Path filePath, String name, long modifiedMs, ArtifactKind kind) {
   }

   private CrashReportCatalog() {
   }

   public static Path gameDir() {
      return GameDirectory.get();
   }

   public static Path latestLog() {
      return gameDir().resolve("logs").resolve("latest.log");
   }

   public static Path backgroundLog() {
      return gameDir().resolve("echo-background.log");
   }

   public static Path crashReportsDir() {
      return gameDir().resolve("crash-reports");
   }

   public static List<CrashArtifact> listArtifacts() {
      List<CrashArtifact> out = new ArrayList<>();
      addIfPresent(out, latestLog(), ArtifactKind.LATEST_LOG);
      Path bg = backgroundLog();
      if (Files.isRegularFile(bg)) {
         addIfPresent(out, bg, ArtifactKind.BACKGROUND_LOG);
      }
      Path dir = crashReportsDir();
      if (Files.isDirectory(dir)) {
         // If listing the directory fails, the error is ignored and only the logs already found
         // are returned.
         try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(candidate -> Files.isRegularFile(candidate))
               .filter(p -> {
                  // The extension check ignores case, so "REPORT.TXT" is included.
                  String n = p.getFileName().toString().toLowerCase();
                  return n.endsWith(".txt") || n.endsWith(".log");
               })
               .forEach(p -> addIfPresent(out, p, ArtifactKind.CRASH_REPORT));
         } catch (IOException ignored) {
         }
      }
      // Newest first. Files with equal times keep their insertion order, because List.sort is
      // stable.
      out.sort(Comparator.comparing(CrashArtifact::modifiedMs).reversed());
      return out;
   }

   public static CrashArtifact newestArtifact() {
      List<CrashArtifact> all = listArtifacts();
      // Null when no file was found.
      return all.isEmpty() ? null : EchoCollections.first(all);
   }

   /** Files to analyze for a crash — newest crash report first, then logs. */
   public static List<Path> sourcesForAnalysis() {
      List<Path> paths = new ArrayList<>();
      // listArtifacts is sorted newest first, so the first CRASH_REPORT is the newest report.
      listArtifacts().stream()
         .filter(a -> a.kind() == ArtifactKind.CRASH_REPORT)
         .findFirst()
         .ifPresent(a -> paths.add(a.filePath()));
      Path latest = latestLog();
      if (Files.isRegularFile(latest) && !paths.contains(latest)) {
         paths.add(latest);
      }
      Path bg = backgroundLog();
      if (Files.isRegularFile(bg) && !paths.contains(bg)) {
         paths.add(bg);
      }
      return paths;
   }

   public static List<String> readLines(Path path, int maxLines) {
      return LogCatalog.readLog(path, maxLines);
   }

   public static List<String> mergeSources(List<Path> sources, int maxLinesPerFile) {
      List<String> merged = new ArrayList<>();
      for (Path source : sources) {
         // Missing sources are skipped and get no header.
         if (!Files.isRegularFile(source)) {
            continue;
         }
         // Each file gets a "--- name ---" header and a trailing blank line, so two files read as
         // 3 lines each give 10 merged lines.
         merged.add("--- " + source.getFileName() + " ---");
         merged.addAll(readLines(source, maxLinesPerFile));
         merged.add("");
      }
      // Never returns an empty list: when no source exists, a single placeholder line is returned.
      if (merged.isEmpty()) {
         merged.add("(no log or crash report files found)");
      }
      return merged;
   }

   private static void addIfPresent(List<CrashArtifact> out, Path path, ArtifactKind kind) {
      // Files whose timestamp cannot be read are left out.
      if (!Files.isRegularFile(path)) {
         return;
      }
      try {
         out.add(new CrashArtifact(path, path.getFileName().toString(), Files.getLastModifiedTime(path).toMillis(), kind));
      } catch (IOException ignored) {
      }
   }
}
