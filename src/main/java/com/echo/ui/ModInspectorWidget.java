/*
 * Builds a list of text lines describing one mod and draws them in a clipped, scrollable panel.
 * inspect rebuilds the list from the mod's metadata, the jar found on disk (inspected by
 * ModJarInspector), the diagnostics for the mod's id and, in debug mode, internal state, then
 * resets scrolling to the top. renderEcho colors each line by its prefix and skips lines outside
 * the panel. Content height, and so scroll limits, comes from the line count and the current
 * metrics, which setMetrics replaces.
 */
package com.echo.ui;

import com.echo.core.DependencyEntry;
import com.echo.core.ModCatalogFilters;
import com.echo.core.ModEntry;
import com.echo.core.ModIssue;
import com.echo.core.ModJarInspector;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Mod detail panel with jar inspection. */
public class ModInspectorWidget extends EchoClickableWidget {

    /**
     * Placeholder metrics used until setMetrics supplies the real ones.
     */
    private UiMetrics metrics = UiMetrics.of(400, 240);
    private final List<String> lines = new ArrayList<>();
    private double scrollOffset;

    public ModInspectorWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public void setMetrics(UiMetrics metrics) {
        // A null argument falls back to metrics derived from this widget's own size.
        this.metrics = metrics != null ? metrics : UiMetrics.of(width, height);
    }

    public void inspect(ModEntry mod, Map<String, List<ModIssue>> issues, boolean debugMode) {
        lines.clear();
        // With no selection the panel holds only a translated prompt, and the scroll position is
        // reset so the prompt is visible.
        if (mod == null) {
            lines.add(Component.translatable("echoreload.detail.select").getString());
            scrollOffset = 0;
            return;
        }

        // The two-character prefix marks the title line; renderEcho recognizes it, strips it and
        // draws the rest in the accent color.
        lines.add("\ufffdl" + mod.displayName());
        lines.add("id: " + mod.metadata().id());
        lines.add("version: " + mod.metadata().version());
        lines.add("status: " + mod.statusLabel());
        // Optional metadata fields get a line only when they have non-blank text.
        if (!mod.metadata().environment().isBlank()) {
            lines.add("environment: " + mod.metadata().environment());
        }
        if (!mod.metadata().license().isBlank()) {
            lines.add("license: " + mod.metadata().license());
        }
        if (!mod.metadata().authorsLine().isBlank()) {
            lines.add("authors: " + mod.metadata().authorsLine());
        }
        if (mod.path() != null) {
            lines.add("jar: " + mod.path().toAbsolutePath());
            lines.add("size: " + mod.formattedSize());
            // The jar is inspected again on each inspect call, and only when the mod has a path on
            // disk.
            ModJarInspector.JarDetails jar = ModJarInspector.inspect(mod.path());
            if (!jar.sha256Short().isEmpty()) {
                lines.add("sha256: " + jar.sha256Short() + "\ufffd");
            }
            if (!jar.accessWidener().isBlank()) {
                lines.add("accessWidener: " + jar.accessWidener());
            }
            if (!jar.mixinConfigFiles().isEmpty()) {
                lines.add("mixin configs:");
                jar.mixinConfigFiles().forEach(m -> lines.add("  \ufffd " + m));
            }
        }
        if (!mod.metadata().description().isBlank()) {
            lines.add("");
            lines.add("description:");
            // The description is broken into lines of at most about 72 characters; see wrap.
            wrap(mod.metadata().description(), 72).forEach(lines::add);
        }
        if (!mod.metadata().dependencies().isEmpty()) {
            lines.add("");
            lines.add("dependencies:");
            for (DependencyEntry d : mod.metadata().dependencies()) {
                lines.add("  " + d.displayLine());
            }
        }
        if (!mod.metadata().mixins().isEmpty()) {
            lines.add("");
            lines.add("fabric.mod.json mixins:");
            mod.metadata().mixins().forEach(m -> lines.add("  \ufffd " + m));
        }
        if (mod.hasConfig()) {
            lines.add("");
            lines.add("config files:");
            mod.configFiles().forEach(p -> lines.add("  \ufffd " + p.getFileName()));
        }
        // Issues are keyed by mod id. The map itself must be non-null, since get is called on it
        // directly.
        List<ModIssue> modIssues = issues.get(mod.metadata().id());
        if (modIssues != null && !modIssues.isEmpty()) {
            lines.add("");
            lines.add("diagnostics:");
            for (ModIssue issue : modIssues) {
                // These prefixes are what renderEcho looks for to draw ERROR lines in the error
                // color and WARN lines in the warning color.
                String prefix = switch (issue.severity()) {
                    case ERROR -> "ERROR";
                    case WARNING -> "WARN";
                    case INFO -> "INFO";
                };
                lines.add("  " + prefix + " " + issue.message());
            }
        }
        if (debugMode) {
            lines.add("");
            lines.add("-- debug --");
            lines.add("loaded=" + mod.loadedInGame() + " enabled=" + mod.enabled()
                    + " jarOnDisk=" + mod.jarOnDisk());
            lines.add("primaryMod=" + ModCatalogFilters.isPrimaryMod(mod));
            lines.add("libraryMod=" + ModCatalogFilters.isLibraryMod(mod));
            lines.add("statusKey=" + mod.statusSortKey());
            if (mod.path() != null) {
                try {
                    // If the size cannot be read, the jarBytes line is simply left out.
                    lines.add("jarBytes=" + Files.size(mod.path()));
                } catch (Exception ignored) {
                }
            }
            lines.add("depends: " + mod.metadata().dependencies().size()
                    + " mixins(json): " + mod.metadata().mixins().size());
        }
        // A newly inspected mod always starts scrolled to the top.
        scrollOffset = 0;
    }

    /**
     * Greedy word wrap: words are split on whitespace runs and a line is emitted when the next
     * word plus a space would exceed width. With width 10, "alpha beta gamma" gives "alpha" (6 + 4
     * + 1 = 11 > 10), then "beta", then "gamma".
     */
    private static List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            if (line.length() + w.length() + 1 > width) {
                out.add(line.toString().trim());
                line = new StringBuilder();
            }
            line.append(w).append(' ');
        }
        // Emits the last partly filled line, which the loop never flushes.
        if (!line.isEmpty()) {
            out.add(line.toString().trim());
        }
        return out;
    }

    private int contentHeight() {
        // Total drawn height: one lineH per line plus pad above and below.
        return lines.size() * metrics.lineH + metrics.pad * 2;
    }

    private int maxScroll() {
        // Zero when everything fits, which also hides the scrollbar.
        return Math.max(0, contentHeight() - height);
    }

    @Override
    protected void renderEcho(GuiGraphics context, int mouseX, int mouseY, float delta) {
        EchoUi.fillPanel(context, getX(), getY(), width, height);
        context.enableScissor(getX(), getY(), getX() + width, getY() + height);
        Font tr = Minecraft.getInstance().font;
        // The first line starts pad below the top, moved up by the scroll offset.
        int y = getY() + metrics.pad - (int) scrollOffset;
        for (String line : lines) {
            // Lines entirely outside the panel are not drawn but still advance y, so later lines
            // keep their positions.
            if (y + metrics.lineH < getY() || y >= getY() + height) {
                y += metrics.lineH;
                continue;
            }
            int color = UiTheme.TEXT_PRIMARY;
            // Colors are chosen by line prefix, and the first match wins. ERROR and WARN count after
            // the diagnostics indent.
            if (line.stripLeading().startsWith("ERROR")) color = UiTheme.ERROR;
            else if (line.stripLeading().startsWith("WARN")) color = UiTheme.WARNING;
            else if (line.startsWith("\ufffdl")) {
                color = UiTheme.ACCENT;
                line = line.substring(2);
            } else if (line.startsWith("  ")) {
                color = UiTheme.TEXT_MUTED;
            }
            context.drawString(tr, line, getX() + metrics.pad, y, color, true);
            y += metrics.lineH;
        }
        context.disableScissor();
        if (maxScroll() > 0) {
            // Scroll position passed as a 0 to 1 fraction, with thumb size as the percentage of
            // content visible; height 100 over content 400 gives 25.
            EchoUi.drawScrollbar(context, getX() + width - 5, getY() + 2, height - 4, scrollOffset / maxScroll(),
                    (int) (100.0 * height / contentHeight()));
        }
    }

    @Override
    protected boolean echoMouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isMouseOver(mouseX, mouseY)) {
            // Each wheel unit moves 12 pixels; wheel-up (positive) lowers the offset, and the
            // result is clamped to 0..maxScroll.
            scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset - verticalAmount * 12));
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput builder) {
        defaultButtonNarrationText(builder);
    }
}
