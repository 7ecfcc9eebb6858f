/*
 * Checks that CrashReportHtmlExporter writes a CrashAnalysis as HTML to
 * echo-reload/crash-report.html under the game directory and returns that path. Every text field
 * must be HTML-escaped, and empty sections must be left out. A second write to the same directory
 * must replace the page completely.
 */
package com.echo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrashReportHtmlExporterTest {

    /**
     * Builds a fixed analysis with angle brackets in the subtitle, an ampersand in the suggestion,
     * and a log line containing <init>, so each field's escaping can be seen. The conflict list is
     * empty.
     */
    private static CrashAnalyzer.CrashAnalysis analysis(String summary, List<CrashAnalyzer.SuspectedMod> mods) {
        return new CrashAnalyzer.CrashAnalysis(summary, "critical", "Crash <at> start", mods, List.of(),
                List.of(new LogAnalyzer.Suggestion("warn", "Update", "Get a & b")),
                List.of("at x.<init>", "line 2"), null, 1, "test");
    }

    @Test
    void writesEscapedReportAndOverwritesIt(@TempDir Path gameDir) throws Exception {
        Path html = CrashReportHtmlExporter.write(gameDir, analysis("Boom <b>", List.of(
                new CrashAnalyzer.SuspectedMod("alpha", "Alpha & Co", "in stack", "critical"))));

        assertEquals(gameDir.resolve("echo-reload/crash-report.html"), html);
        String text = Files.readString(html);
        assertTrue(text.contains(".summary{font-size:1.1rem;color:#e85d5d;}"), text);
        // The analyzers' "error" and "warning" tags are styled like critical and warn.
        assertTrue(text.contains(".critical,.error{") && text.contains(".warn,.warning{"), text);
        assertTrue(text.contains("<p class=\"sub\">Crash &lt;at&gt; start</p>"), text);
        assertTrue(text.contains("<div class=\"summary\">Boom &lt;b&gt;</div>"), text);
        // A suspected mod renders as a tag carrying its severity as a CSS class, the escaped
        // display name in bold, the id in parentheses, then the reason after a dash.
        assertTrue(text.contains("<h2>Suspected mods</h2><ul><li><span class=\"tag critical\">critical</span>"
                + "<strong>Alpha &amp; Co</strong> (alpha) — in stack</li>"), text);
        // With an empty conflict list, no conflict section is written.
        assertFalse(text.contains("Possible conflicts"), text);
        assertTrue(text.contains("<strong>Update</strong> — Get a &amp; b</li>"), text);
        // Log lines go inside one pre block, each escaped and ending with a newline.
        assertTrue(text.contains("<pre>at x.&lt;init&gt;\nline 2\n</pre>"), text);

        CrashReportHtmlExporter.write(gameDir, analysis("Second", List.of()));
        String second = Files.readString(html);
        // None of the first report remains, and the empty mod list drops its section.
        assertTrue(second.contains(">Second</div>") && !second.contains("Boom"), second);
        assertFalse(second.contains("Suspected mods"), second);
    }
}
