/*
 * Checks CrashAnalyzer.analyze on small crash logs written to one temp file. It covers how summary
 * and severity are chosen, how suspected mods are ranked from stack frames, Caused-by lines and
 * quoted names, and how conflicts and suggestions follow from those suspects. Mod ids are passed
 * to GameRun.runtime before each scenario so the analyzer has ids to match against.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.echo.GameRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrashAnalyzerTest {
    @TempDir
    Path dir;

    /**
     * Each call overwrites crash.txt and analyzes it as the only source, with reason "Boom" and
     * exit code 1.
     */
    private CrashAnalyzer.CrashAnalysis analyze(String... lines) throws IOException {
        Path log = Files.writeString(dir.resolve("crash.txt"), String.join("\n", lines));
        return CrashAnalyzer.analyze("Boom", 1, List.of(log));
    }

    @Test
    void summaryGoesByCategoryThenException() throws IOException {
        GameRun.runtime(dir);
        // The out-of-memory line wins over the mixin line. The summary names the error, severity
        // is critical, and a "JVM memory" suggestion is offered.
        CrashAnalyzer.CrashAnalysis oom = analyze("Mixin apply failed for x", "java.lang.OutOfMemoryError: heap");
        assertEquals("The game ran out of memory (OutOfMemoryError).", oom.summary());
        assertEquals("critical", oom.severity());
        // The reason and exit code combine, so "Boom" and 1 give "Boom (exit code 1)".
        assertEquals("Boom (exit code 1)", oom.detailSubtitle());
        assertTrue(oom.suggestions().stream().anyMatch(s -> s.title().equals("JVM memory")));
        // With no category matched, the summary quotes the Caused-by line, not the frame line, and
        // severity drops to warning.
        CrashAnalyzer.CrashAnalysis ex = analyze("\tat java.lang.Exception.x(A.java)", "Caused by: java.lang.IllegalStateException: bad");
        assertEquals("Java exception: Caused by: java.lang.IllegalStateException: bad", ex.summary());
        assertEquals("warning", ex.severity());
        // Nothing recognisable falls back to the generic summary at info level.
        CrashAnalyzer.CrashAnalysis fine = analyze("all fine");
        assertEquals("The game stopped unexpectedly. Review suspected mods and the log below.", fine.summary());
        assertEquals("info", fine.severity());
    }

    @Test
    void suspectsAndConflicts() throws IOException {
        GameRun.runtime(dir, "alpha", "beta");
        // Three stack frames in alpha, two Caused-by lines naming beta, and a builtin loader id.
        CrashAnalyzer.CrashAnalysis a = analyze("\tat alpha.core.Thing.run(Thing.java:1)",
                "\tat alpha.core.Thing.go(Thing.java:2)", "\tat alpha.core.Other.go(Other.java:3)",
                "Caused by: java.lang.RuntimeException: beta broke", "Caused by: beta again", "Mod [minecraft] failed");
        // alpha comes first and is critical, with the first frame's class, alpha.core.Thing, as
        // evidence. beta comes from the Caused-by lines and is a warning. The "minecraft" id is
        // not a suspect at all.
        assertEquals(List.of(
                new CrashAnalyzer.SuspectedMod("alpha", "alpha mod", "Stack trace: alpha.core.Thing", "critical"),
                new CrashAnalyzer.SuspectedMod("beta", "beta mod", "Exception chain references this mod", "warning")),
                a.suspectedMods());
        // No explicit conflict: the top two suspects are paired.
        assertEquals(List.of("alpha", "beta"), List.of(a.conflicts().get(0).modA(), a.conflicts().get(0).modB()));
        // The first suggestion names the top suspect.
        assertEquals("Try removing or updating: alpha", a.suggestions().get(0).title());
        // "gamma" leads the suspects even though only alpha and beta were given to runtime. The
        // "breaks with" line becomes a critical conflict with beta as modA, alpha as modB and the
        // line itself as evidence.
        CrashAnalyzer.CrashAnalysis b = analyze("Mod \"gamma\" failed", "beta breaks with alpha");
        assertEquals("gamma", b.suspectedMods().get(0).modId());
        assertEquals(List.of(new CrashAnalyzer.ModConflict("beta", "alpha", "beta breaks with alpha", "critical")),
                b.conflicts());
        // A built-in id inside the package does not take the frame from the mod.
        GameRun.runtime(dir.resolve("c"), "alphamod", "betamod", "neoforge");
        CrashAnalyzer.CrashAnalysis c = analyze("\tat com.alphamod.neoforge.Init.a(Init.java:1)",
                "\tat com.alphamod.neoforge.Init.b(Init.java:2)", "\tat com.betamod.neoforge.Hooks.c(Hooks.java:3)");
        // alphamod, with two frames, ranks ahead of betamod, with one.
        assertEquals(List.of("alphamod", "betamod"), c.suspectedMods().stream().map(CrashAnalyzer.SuspectedMod::modId).toList());
    }
}
