/*
 * Runs ModDiagnostics.analyze over hand-built ModEntry lists, after setting up a game directory
 * through GameRun.runtime. The analysis returns findings grouped by mod id. The tests cover
 * dependency checks, status and duplicate rules, and the error-count and severity summaries. They
 * also check how mentions in logs/latest.log turn into LOG_SIGNAL issues.
 */
package com.echo.core;

import static com.echo.core.DependencyEntry.Kind.BREAKS;
import static com.echo.core.DependencyEntry.Kind.CONFLICTS;
import static com.echo.core.DependencyEntry.Kind.DEPENDS;
import static com.echo.core.DependencyEntry.Kind.SUGGESTS;
import static com.echo.core.ModIssue.Severity.ERROR;
import static com.echo.core.ModIssue.Severity.INFO;
import static com.echo.core.ModIssue.Severity.WARNING;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.echo.GameRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the stand-in loader, which has minecraft, neoforge and echoreload loaded. */
class ModDiagnosticsTest {
    /**
     * JUnit makes a fresh directory for each test, so every test gets its own logs folder.
     */
    @TempDir
    Path gameDir;

    @BeforeEach
    void runtime() throws IOException {
        // Runs before each test, because analyze consults the running loader for built-in and
        // loaded ids.
        GameRun.runtime(gameDir);
    }

    /**
     * Builds an entry whose path is id + ".jar" only when onDisk is true, with size 0 and no
     * config files. The metadata uses the id as the name and carries the given dependencies.
     */
    static ModEntry mod(String id, boolean enabled, boolean loaded, boolean onDisk, DependencyEntry... deps) {
        return new ModEntry(onDisk ? Path.of(id + ".jar") : null,
                new ModMetadata(id, id, "1", "", List.of(), "*", "", List.of(deps), List.of(), List.of()),
                enabled, loaded, onDisk, 0, List.of());
    }

    /**
     * Reduces findings to their types, so assertions can check kind and order without the message
     * text.
     */
    static List<ModIssue.Type> types(List<ModIssue> issues) {
        return issues.stream().map(ModIssue::type).toList();
    }

    @Test
    void dependencyRules() {
        // Uses a mutable list so the loop below can add the extra dependents.
        List<ModEntry> mods = new ArrayList<>(List.of(
                mod("a", true, true, true,
                        new DependencyEntry("zeta", "[1,)", DEPENDS),
                        new DependencyEntry("opt", "*", SUGGESTS),
                        // Built in, loaded by the runtime, loaded as an entry: none is missing.
                        new DependencyEntry("fabric-api-base", "*", DEPENDS),
                        new DependencyEntry("minecraft", "*", DEPENDS),
                        new DependencyEntry("c", "*", DEPENDS),
                        new DependencyEntry("echoreload", "", BREAKS),
                        new DependencyEntry("absent", "*", CONFLICTS)),
                mod("c", true, true, true)));
        // Adds four more dependents of zeta, five in all. The message names the first four in list
        // order and ends with "…".
        for (int i = 1; i <= 4; i++) {
            mods.add(mod("m" + i, true, true, true, new DependencyEntry("zeta", "*", DEPENDS)));
        }

        // Only zeta, opt and the BREAKS on echoreload produce findings for a. The entry "absent"
        // is not loaded, so a CONFLICTS rule on it is silent, and the empty version range on
        // echoreload still counts as a match.
        assertEquals(List.of(
                new ModIssue(ERROR, ModIssue.Type.MISSING_DEPENDENCY, "a",
                        "Missing depends: zeta ([1,)) — needed because a, m1, m2, m3, … depend(s) on it"),
                new ModIssue(WARNING, ModIssue.Type.OPTIONAL_DEPENDENCY_MISSING, "a", "Missing suggests: opt (*)"),
                new ModIssue(ERROR, ModIssue.Type.BREAKS_CONFLICT, "a", "BREAKS with loaded mod: echoreload")),
                ModDiagnostics.analyze(mods).get("a"));
    }

    @Test
    void statusAndDuplicateRules() {
        Map<String, List<ModIssue>> issues = ModDiagnostics.analyze(List.of(
                mod("off", false, false, true),
                mod("new", true, false, true),
                mod("lib", true, true, false),
                mod("ghost", true, false, false),
                mod("x.jar", true, true, true),
                // Both dup jars need the missing lib: one finding, naming dup once.
                mod("dup", true, true, true, new DependencyEntry("lib0", "*", DEPENDS)),
                mod("dup", false, true, true, new DependencyEntry("lib0", "*", DEPENDS)),
                // Not a jar: not counted as a third copy.
                mod("dup", true, true, false)));

        // A disabled entry gets DISABLED only.
        assertEquals(List.of(ModIssue.Type.DISABLED), types(issues.get("off")));
        // Enabled and on disk but not loaded gives NOT_LOADED.
        assertEquals(List.of(ModIssue.Type.NOT_LOADED), types(issues.get("new")));
        // Loaded with no file gives RUNTIME_ONLY.
        assertEquals(List.of(ModIssue.Type.RUNTIME_ONLY), types(issues.get("lib")));
        // An entry that matches no rule still gets a key, mapped to an empty list rather than
        // null.
        assertEquals(List.of(), issues.get("ghost"));
        // The id "x.jar" triggers INVALID_JAR.
        assertEquals(List.of(ModIssue.Type.INVALID_JAR), types(issues.get("x.jar")));
        // Findings from all three dup entries are pooled under one key, in the order shown.
        assertEquals(List.of(ModIssue.Type.MISSING_DEPENDENCY, ModIssue.Type.DISABLED, ModIssue.Type.RUNTIME_ONLY,
                ModIssue.Type.DUPLICATE_ID), types(issues.get("dup")));
        assertEquals("Missing depends: lib0 (*) — needed because dup depend(s) on it", issues.get("dup").get(0).message());
        // Only the two on-disk jars are counted; the third dup entry has no file.
        assertEquals("2 jars share this mod id", issues.get("dup").get(issues.get("dup").size() - 1).message());
        // The stats and the row colours.
        assertEquals(3, ModDiagnostics.countErrors(issues));
        // worstSeverity looks findings up by the entry's id, so a freshly built entry finds the
        // map's list. "off" holds only DISABLED, so the result is INFO.
        assertEquals(INFO, ModDiagnostics.worstSeverity(mod("off", false, false, true), issues));
        assertEquals(WARNING, ModDiagnostics.worstSeverity(mod("new", true, false, true), issues));
        // The dup list includes MISSING_DEPENDENCY, so the worst severity is ERROR.
        assertEquals(ERROR, ModDiagnostics.worstSeverity(mod("dup", true, true, true), issues));
    }

    @Test
    void logSignalNeedsTwoErrorLinesAndALoadedMod() throws IOException {
        Files.createDirectories(gameDir.resolve("logs"));
        // Two of the alpha lines read as errors and "alpha started" does not. Gamma also has two
        // error lines, but it is not loaded, so it gets no signal.
        Files.writeString(gameDir.resolve("logs/latest.log"), String.join("\n",
                "alpha failed to start", "Exception in gamma", "alpha started", "gamma: incompatible",
                "beta FAILED", "alpha: exception"));
        Map<String, List<ModIssue>> issues = ModDiagnostics.analyze(List.of(
                mod("alpha", true, true, true), mod("beta", true, true, true), mod("gamma", false, false, true),
                // A second beta jar does not make its one line two hits.
                mod("beta", false, false, true)));

        // alpha is loaded and mentioned twice, which meets both conditions in the test name.
        assertEquals(List.of(new ModIssue(WARNING, ModIssue.Type.LOG_SIGNAL, "alpha",
                "Mentioned 2 times in recent latest.log errors")), issues.get("alpha"));
        // beta has one error line, so it gets no LOG_SIGNAL even with two entries. Its DISABLED
        // comes from the second, disabled jar.
        assertEquals(List.of(ModIssue.Type.DISABLED, ModIssue.Type.DUPLICATE_ID), types(issues.get("beta")));
        assertEquals(List.of(ModIssue.Type.DISABLED), types(issues.get("gamma")));
    }
}
