/*
 * Shows the problems found in one log file. The constructor runs LogIssueFinder.analyze once, init
 * turns the results into text lines, and rebuildLayout puts those lines in a ScrollableTextWidget
 * next to a Back button that returns to the parent screen. Each frame draws the background, a
 * header whose subtitle gives the issue, error and warning counts and the file name, the accent
 * panel behind the text and the footer, then the widgets on top.
 */
package com.echo.ui;

import com.echo.core.LogIssueFinder;
import com.echo.core.ModIssue;
import com.echo.platform.ScreenCompat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class LogIssuesScreen extends Screen {

    private final Screen parent;
    private final Path logPath;
    private final List<LogIssueFinder.FoundIssue> issues;
    private final List<String> displayLines = new ArrayList<>();
    private UiMetrics metrics;
    private ScrollableTextWidget issueOutput;

    public LogIssuesScreen(Screen parent, Path logPath, List<String> logLines) {
        super(Component.translatable("echoreload.logs.found_issues"));
        this.parent = parent;
        this.logPath = logPath;
        // Analysis runs only here, so init and resize reuse the same results.
        this.issues = LogIssueFinder.analyze(logPath, logLines);
    }

    @Override
    public void resize(Minecraft mc, int width, int height) {
        // Rebuilds widgets from the existing displayLines; the text lines are not recomputed on
        // resize.
        super.resize(mc, width, height);
        rebuildLayout();
    }

    @Override
    protected void init() {
        // Lines are built before the layout so the new text widget receives them.
        buildDisplayLines();
        this.metrics = UiMetrics.of(this.width, this.height);
        rebuildLayout();
    }

    /**
     * Each issue becomes a heading line, its detail and an optional related-mods line, with a
     * blank line between issues. Category names have underscores turned into spaces and are shown
     * in upper case (A_B becomes "A B"). An empty result gives a single no-issues line.
     */
    private void buildDisplayLines() {
        displayLines.clear();
        if (issues.isEmpty()) {
            displayLines.add(Component.translatable("echoreload.logs.issues.none").getString());
            return;
        }
        for (int i = 0; i < issues.size(); i++) {
            LogIssueFinder.FoundIssue issue = issues.get(i);
            if (i > 0) {
                displayLines.add("");
            }
            String sev = issue.severity().name();
            String cat = issue.category().name().toLowerCase(Locale.ROOT).replace('_', ' ');
            displayLines.add(Component.translatable(
                    "echoreload.logs.issue_line",
                    sev,
                    cat.toUpperCase(Locale.ROOT),
                    issue.title()).getString());
            displayLines.add(issue.detail());
            if (issue.relatedMods() != null && !issue.relatedMods().isBlank()) {
                displayLines.add(Component.translatable("echoreload.logs.issue_mods", issue.relatedMods()).getString());
            }
        }
    }

    private void rebuildLayout() {
        // Clearing first keeps a resize from stacking duplicate widgets.
        clearWidgets();
        this.metrics = UiMetrics.of(this.width, this.height);
        int contentX = metrics.pad;
        int contentW = metrics.screenW - metrics.pad * 2;
        int y = metrics.simpleToolbarY();
        int h = metrics.simpleBodyHeight();
        // The text widget fills the same rectangle as the accent panel that render draws behind
        // it.
        this.issueOutput = new ScrollableTextWidget(contentX, y, contentW, h);
        this.issueOutput.setMetrics(metrics);
        this.issueOutput.setLines(displayLines);
        addRenderableWidget(this.issueOutput);

        addRenderableWidget(EchoButtonWidget.styledBuilder(Component.translatable("echoreload.button.back"), b -> onClose())
                .dimensions(metrics.pad, metrics.footerY(), 56, metrics.btnH).build());
    }

    /**
     * A linear pass over the issues; render calls it twice on each frame.
     */
    private int countBySeverity(ModIssue.Severity severity) {
        return (int) issues.stream().filter(i -> i.severity() == severity).count();
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Metrics are recomputed every frame so the chrome follows the current window size.
        this.metrics = UiMetrics.of(this.width, this.height);
        ScreenCompat.renderPanelBackground(this, context, mouseX, mouseY, delta);
        context.fill(0, 0, this.width, this.height, UiTheme.BG);

        int errors = countBySeverity(ModIssue.Severity.ERROR);
        int warnings = countBySeverity(ModIssue.Severity.WARNING);
        Component subtitle = Component.translatable(
                "echoreload.logs.issues_subtitle",
                issues.size(), errors, warnings,
                logPath.getFileName().toString());
        EchoUi.drawHeader(context, font, metrics, this.title, subtitle);
        EchoUi.fillPanelAccent(context, metrics.pad, metrics.simpleToolbarY(),
                metrics.screenW - metrics.pad * 2, metrics.simpleBodyHeight());
        EchoUi.drawFooter(context, metrics);
        // The widgets are drawn after the chrome so they sit on top, and deferred tooltips are
        // drawn last.
        super.render(context, mouseX, mouseY, delta);
        EchoTooltipScreen.renderDeferredTooltips(this, context, mouseX, mouseY);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while this screen is open.
        return false;
    }
}
