/*
 * Turns merged log and crash-report text into a report for the crash screen. analyze reads up to
 * 5000 lines per source and derives a summary and severity from the first matching pattern family.
 * It then scores mods named in loader errors, stack frames and "Caused by" lines, pairs
 * conflicting mods, and adds targeted suggestions to LogAnalyzer's. analyzePending feeds it
 * CrashSessionTracker's pending record plus the catalog's sources. shouldShowOnStartup decides
 * whether the last session warrants the screen. Mod ids are checked against the runtime's loaded
 * mods, and built-in ids are never suspected.
 */
package com.echo.core;

import com.echo.runtime.LoadedModInfo;
import com.echo.runtime.RuntimeBridge;
import com.echo.util.EchoCollections;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Crash-specific insight: suspected mods, conflicts, and trigger context. */
public final class CrashAnalyzer {
   /**
    * severity is "critical" at three or more hits and "warning" otherwise. reason is the first
    * reason recorded for that id.
    */
   public record SuspectedMod(String modId, String displayName, String reason, String severity) {
   }

   /**
    * modA and modB are the first two loaded ids found on one line. When no line yields such a
    * pair, they are the top two suspects instead.
    */
   public record ModConflict(String modA, String modB, String reason, String severity) {
   }

   /**
    * exitCode and triggerReason may be null. primarySource is the first source, or null when no
    * sources were given. logLines holds the merged lines the analysis ran over.
    */
   public record CrashAnalysis(
      String summary,
      String severity,
      String detailSubtitle,
      List<SuspectedMod> suspectedMods,
      List<ModConflict> conflicts,
      List<LogAnalyzer.Suggestion> suggestions,
      List<String> logLines,
      Path primarySource,
      Integer exitCode,
      String triggerReason
   ) {
   }

   /**
    * The greedy group backtracks to the last dot before a non-name character. For "    at
    * com.foo.Bar.run(" it captures "com.foo.Bar".
    */
   private static final Pattern STACK_AT = Pattern.compile("\\s+at\\s+([\\w.$]+)\\.");
   /**
    * Has three alternatives, each with its own group: Mod [x], mod "x", or mod id: x. Only one
    * group is set per match, which is why firstNonNull picks among them.
    */
   private static final Pattern FABRIC_MOD = Pattern.compile("Mod \\[([^\\]]+)\\]|mod \"([^\"]+)\"|mod id[: ]+([a-z0-9_-]+)", Pattern.CASE_INSENSITIVE);
   private static final Pattern MIXIN_TARGET = Pattern.compile("Mixin apply.*?failed.*?\\(([^)]+)\\)", Pattern.CASE_INSENSITIVE);
   private static final Pattern INCOMPATIBLE = Pattern.compile("Incompatible mods? found|requires version|breaks with|conflicts with", Pattern.CASE_INSENSITIVE);
   private static final Pattern REGISTRY = Pattern.compile("Missing.*registry|Unknown registry|unregistered", Pattern.CASE_INSENSITIVE);

   private CrashAnalyzer() {
   }

   public static CrashAnalysis analyze(String triggerReason, Integer exitCode, List<Path> sources) {
      List<String> lines = CrashReportCatalog.mergeSources(sources, 5000);
      Path primary = sources.isEmpty() ? null : EchoCollections.first(sources);

      String summary = buildSummary(lines);
      String severity = summarySeverity(lines);
      List<SuspectedMod> mods = findSuspectedMods(lines);
      List<ModConflict> conflicts = findConflicts(lines, mods);
      List<LogAnalyzer.Suggestion> suggestions = new ArrayList<>(LogAnalyzer.analyze(lines));
      addTargetedSuggestions(suggestions, lines, mods, conflicts);

      String subtitle = triggerReason != null ? triggerReason : "Crash detected from log files";
      // An exit code of 0 is left out of the subtitle. For example, reason "X" with code 1 gives
      // "X (exit code 1)".
      if (exitCode != null && exitCode != 0) {
         subtitle += " (exit code " + exitCode + ")";
      }

      return new CrashAnalysis(summary, severity, subtitle, mods, conflicts, suggestions, lines, primary, exitCode, triggerReason);
   }

   public static CrashAnalysis analyzePending() {
      CrashSessionTracker.PendingCrash pending = CrashSessionTracker.readPending();
      List<Path> sources = new ArrayList<>(CrashReportCatalog.sourcesForAnalysis());
      if (pending != null && pending.sourcePaths() != null) {
         for (String p : pending.sourcePaths()) {
            Path path = Path.of(p);
            // Each pending path that is not already present goes to the front, so pending [a, b]
            // with catalog [c] becomes [b, a, c].
            if (!sources.contains(path)) {
               sources.add(0, path);
            }
         }
      }
      // With no pending record, a generic reason and no exit code are used.
      String reason = pending != null ? pending.reason() : "Previous session ended unexpectedly";
      Integer code = pending != null ? pending.exitCode() : null;
      return analyze(reason, code, sources);
   }

   public static boolean shouldShowOnStartup() {
      if (CrashSessionTracker.hasPendingCrash()) {
         return true;
      }
      // A clean shutdown with no pending record never shows the screen.
      if (!CrashSessionTracker.hadUncleanShutdown()) {
         return false;
      }
      CrashReportCatalog.CrashArtifact newest = CrashReportCatalog.newestArtifact();
      if (newest == null) {
         // When no file is catalogued, it falls back to scanning up to 200 lines of latest.log for
         // crash phrases.
         return hasCrashSignals(CrashReportCatalog.readLines(CrashReportCatalog.latestLog(), 200));
      }
      long sessionStart = readSessionStartMs();
      // Files up to one minute older than the session start still count. For example, a start at
      // 100000 ms accepts files modified at 40000 ms or later.
      return newest.modifiedMs() >= sessionStart - 60_000L;
   }

   private static long readSessionStartMs() {
      return CrashSessionTracker.sessionStartedAtMs();
   }

   private static boolean hasCrashSignals(List<String> lines) {
      for (String line : lines) {
         String lower = line.toLowerCase(Locale.ROOT);
         if (lower.contains("game crashed") || lower.contains("reported exception") || lower.contains("fatal error") || lower.contains("outofmemoryerror")) {
            return true;
         }
      }
      return false;
   }

   /**
    * Checks each family across all lines in a fixed priority: memory, mixin, incompatibility,
    * registry, then the first exception line. So an out-of-memory line anywhere outranks an
    * earlier mixin failure.
    */
   private static String buildSummary(List<String> lines) {
      for (String line : lines) {
         String lower = line.toLowerCase(Locale.ROOT);
         if (lower.contains("outofmemoryerror") || lower.contains("out of memory")) {
            return "The game ran out of memory (OutOfMemoryError).";
         }
      }
      for (String line : lines) {
         if (MIXIN_TARGET.matcher(line).find() || line.toLowerCase(Locale.ROOT).contains("mixin apply")) {
            return "A mod mixin failed to apply — usually a version mismatch or incompatible mod.";
         }
      }
      for (String line : lines) {
         if (INCOMPATIBLE.matcher(line).find()) {
            return "Fabric detected incompatible or conflicting mods.";
         }
      }
      for (String line : lines) {
         if (REGISTRY.matcher(line).find()) {
            return "Missing or invalid registry entries — often caused by mod version skew.";
         }
      }
      for (String line : lines) {
         // Lines beginning with "at " are skipped so that the exception's own line is reported
         // rather than a stack frame.
         if (line.contains("Exception") && !line.trim().startsWith("at ")) {
            String ex = line.trim();
            // Capped at 120 characters: the first 117 are kept, followed by "...".
            if (ex.length() > 120) {
               ex = ex.substring(0, 117) + "...";
            }
            return "Java exception: " + ex;
         }
      }
      return "The game stopped unexpectedly. Review suspected mods and the log below.";
   }

   /**
    * Reads the wording of the summary rather than the lines, so it has to stay in step with the
    * texts in buildSummary. The registry summary gives "warning", and the fallback summary gives
    * "info".
    */
   private static String summarySeverity(List<String> lines) {
      String s = buildSummary(lines).toLowerCase(Locale.ROOT);
      if (s.contains("out of memory") || s.contains("mixin") || s.contains("incompatible")) {
         return "critical";
      }
      if (s.contains("exception") || s.contains("registry")) {
         return "warning";
      }
      return "info";
   }

   /**
    * Each mention adds one point: a loader-error match, a stack frame whose package maps to a
    * loaded mod, or a loaded id appearing in a "Caused by:" line. The eight highest scores are
    * kept, and ties come out in HashMap iteration order.
    */
   private static List<SuspectedMod> findSuspectedMods(List<String> lines) {
      Map<String, Integer> scores = new HashMap<>();
      Map<String, String> reasons = new LinkedHashMap<>();
      Set<String> knownIds = knownModIds();

      for (String line : lines) {
         Matcher fm = FABRIC_MOD.matcher(line);
         // One line can yield several loader-error ids, and repeats of the same id each score.
         while (fm.find()) {
            String id = firstNonNull(fm.group(1), fm.group(2), fm.group(3));
            if (id != null && !isBuiltin(id)) {
               bump(scores, reasons, id, "Mentioned in Fabric loader error");
            }
         }
         Matcher stack = STACK_AT.matcher(line);
         // Only the first stack-frame match on a line is used.
         if (stack.find()) {
            String pkg = stack.group(1);
            String guessed = guessModFromPackage(pkg, knownIds);
            if (guessed != null) {
               bump(scores, reasons, guessed, "Stack trace: " + pkg);
            }
         }
         if (line.toLowerCase(Locale.ROOT).contains("caused by:")) {
            for (String id : knownIds) {
               if (line.contains(id)) {
                  bump(scores, reasons, id, "Exception chain references this mod");
               }
            }
         }
      }

      return scores.entrySet().stream()
         .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
         .limit(8)
         .map(e -> {
            String id = e.getKey();
            // For example, an id found three times scores 3 and is "critical", while two hits give
            // "warning".
            String sev = e.getValue() >= 3 ? "critical" : "warning";
            return new SuspectedMod(id, displayName(id), reasons.getOrDefault(id, "Referenced in crash log"), sev);
         })
         .toList();
   }

   /**
    * Pairs the first two ids on lines that mention incompatibility or a failed mixin. The dedup
    * key is ordered, so "a|b" and "b|a" are kept apart. At most five conflicts are returned.
    */
   private static List<ModConflict> findConflicts(List<String> lines, List<SuspectedMod> suspected) {
      List<ModConflict> out = new ArrayList<>();
      Set<String> seen = new HashSet<>();
      for (String line : lines) {
         String lower = line.toLowerCase(Locale.ROOT);
         if (lower.contains("incompatible") || lower.contains("breaks with") || lower.contains("conflicts with")) {
            List<String> ids = extractModIdsFromLine(line);
            if (ids.size() >= 2) {
               String key = ids.get(0) + "|" + ids.get(1);
               if (seen.add(key)) {
                  out.add(new ModConflict(ids.get(0), ids.get(1), truncate(line, 100), "critical"));
               }
            }
         }
         if (lower.contains("mixin") && lower.contains("failed")) {
            List<String> ids = extractModIdsFromLine(line);
            // Shares the seen set with the branch above, so a line that matches both adds only one
            // conflict.
            if (ids.size() >= 2 && seen.add(ids.get(0) + "|" + ids.get(1))) {
               out.add(new ModConflict(ids.get(0), ids.get(1),
                  "Both may inject mixins into the same class — update or remove one.", "warning"));
            }
         }
      }
      // Fallback pairing of the top two suspects, used only when no line produced a pair.
      if (out.isEmpty() && suspected.size() >= 2) {
         out.add(new ModConflict(suspected.get(0).modId(), suspected.get(1).modId(),
            "These mods appear most often in the crash log — try disabling one at a time.", "warning"));
      }
      return out.stream().limit(5).toList();
   }

   /**
    * Scans lowercase tokens of three or more characters that start with a letter. It keeps those
    * that are loaded, non-built-in mod ids, in line order, without repeats, and at most four.
    */
   private static List<String> extractModIdsFromLine(String line) {
      List<String> ids = new ArrayList<>();
      Matcher m = Pattern.compile("[a-z][a-z0-9_-]{2,}").matcher(line);
      Set<String> known = knownModIds();
      while (m.find()) {
         String id = m.group();
         if (known.contains(id) && !isBuiltin(id)) {
            ids.add(id);
         }
      }
      return ids.stream().distinct().limit(4).toList();
   }

   private static void addTargetedSuggestions(List<LogAnalyzer.Suggestion> out, List<String> lines,
      List<SuspectedMod> mods, List<ModConflict> conflicts) {
      // The top suspect's suggestion goes before all of LogAnalyzer's. Conflict suggestions and at
      // most one memory suggestion are appended at the end.
      if (!mods.isEmpty()) {
         // The highest-scoring mod, since findSuspectedMods sorts by score in descending order.
         SuspectedMod top = EchoCollections.first(mods);
         out.add(0, new LogAnalyzer.Suggestion("error",
            "Try removing or updating: " + top.modId(),
            "Disable `" + top.modId() + "` in your mods folder and relaunch. If the crash stops, update or replace that mod."));
      }
      for (ModConflict c : conflicts) {
         out.add(new LogAnalyzer.Suggestion("warn",
            "Conflict: " + c.modA() + " ↔ " + c.modB(),
            c.reason() + " Remove one mod or find versions that support each other."));
      }
      for (String line : lines) {
         if (line.toLowerCase(Locale.ROOT).contains("outofmemory")) {
            out.add(new LogAnalyzer.Suggestion("warn", "JVM memory", "In your launcher, increase allocated RAM (e.g. -Xmx4G) or remove heavy mods/packs."));
            break;
         }
      }
   }

   /**
    * Adds one to the id's score. The reason kept is the first one recorded, because putIfAbsent
    * ignores later ones.
    */
   private static void bump(Map<String, Integer> scores, Map<String, String> reasons, String id, String reason) {
      if (isBuiltin(id)) {
         return;
      }
      scores.merge(id, 1, Integer::sum);
      reasons.putIfAbsent(id, reason);
   }

   /**
    * Vanilla, Mojang and Fabric packages never map to a mod. A known id with hyphens dropped
    * matches when it equals the second segment with underscores dropped (any case), or appears
    * anywhere in the package. For example, "example-mod" matches "com.example_mod.Foo". Built-in
    * ids are skipped; among the others the first hit in set order wins.
    */
   private static String guessModFromPackage(String pkg, Set<String> knownIds) {
      if (pkg.startsWith("net.minecraft") || pkg.startsWith("com.mojang") || pkg.startsWith("net.fabricmc")) {
         return null;
      }
      String[] parts = pkg.split("\\.");
      if (parts.length >= 2) {
         for (String id : knownIds) {
            if (!isBuiltin(id) && (id.replace("-", "").equalsIgnoreCase(parts[1].replace("_", ""))
               || pkg.contains(id.replace("-", "")))) {
               return id;
            }
         }
         // Fallback for com, io and dev packages: takes the second segment, changes underscores to
         // hyphens and lower-cases it, so "dev.some_mod.X" gives "some-mod" if that id is loaded.
         if (parts[0].equals("com") || parts[0].equals("io") || parts[0].equals("dev")) {
            String candidate = parts[1].replace('_', '-').toLowerCase(Locale.ROOT);
            if (knownIds.contains(candidate)) {
               return candidate;
            }
         }
      }
      return null;
   }

   /**
    * Built fresh on every call. Any Throwable from the runtime bridge leaves it empty, which turns
    * off all id matching.
    */
   private static Set<String> knownModIds() {
      Set<String> known = new HashSet<>();
      try {
         known.addAll(RuntimeBridge.get().loadedModIds());
      } catch (Throwable ignored) {
      }
      return known;
   }

   /**
    * Falls back to the id itself when no loaded mod has that id or when the lookup throws.
    */
   private static String displayName(String modId) {
      try {
         return RuntimeBridge.get().loadedMods().stream()
            .filter(m -> m.id().equals(modId))
            .map(LoadedModInfo::name)
            .findFirst()
            .orElse(modId);
      } catch (Throwable ignored) {
         return modId;
      }
   }

   private static boolean isBuiltin(String id) {
      // Ids that are never scored, paired or guessed from a package.
      return Set.of("minecraft", "java", "fabricloader", "fabric", "fabric-api", "neoforge", "forge").contains(id);
   }

   /**
    * Returns the first value that is neither null nor blank, or null when there is none.
    */
   private static String firstNonNull(String... vals) {
      for (String v : vals) {
         if (v != null && !v.isBlank()) {
            return v;
         }
      }
      return null;
   }

   private static String truncate(String s, int max) {
      // For example, with max 100 it keeps 97 characters followed by "...".
      return s.length() <= max ? s : s.substring(0, max - 3) + "...";
   }
}
