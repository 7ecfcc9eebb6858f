/*
 * Shows one log file in a scrollable text panel, with a search box and three mutually exclusive
 * line-filter buttons above it. init loads the lines into allLines, and rebuildLayout recreates
 * every widget on init and on resize, carrying over the typed search text and the chosen filter.
 * Each search edit or filter click goes through refreshLogDisplay, which rebuilds the shown list
 * from allLines and hands it to the text widget. The "!" footer button opens LogIssuesScreen on
 * the same loaded lines, and closing returns to the parent screen.
 */
package com.echo.ui;

import com.echo.core.LogCatalog;
import com.echo.core.LogGzipExtractor;
import com.echo.platform.ScreenCompat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class LogViewerScreen extends Screen {

    /**
     * Which lines refreshLogDisplay keeps before the search text is applied; the ERRORS and
     * WARNINGS rules are in passesLineFilter.
     */
    public enum LineFilter {
        ALL,
        ERRORS,
        WARNINGS
    }

    private final Screen parent;
    private final Path logPath;
    /**
     * Every line read from the log, unfiltered. The filters and LogIssuesScreen read from this
     * list; it is refilled only in init.
     */
    private final List<String> allLines = new ArrayList<>();

    private UiMetrics metrics;
    private EditBox searchField;
    private ScrollableTextWidget logOutput;
    private LineFilter lineFilter = LineFilter.ALL;
    private String searchQuery = "";
    private EchoButtonWidget filterAllButton;
    private EchoButtonWidget filterErrorsButton;
    private EchoButtonWidget filterWarningsButton;
    private EchoButtonWidget foundIssuesButton;

    public LogViewerScreen(Screen parent, Path logPath) {
        // The log's file name is the argument of the translated title, so the header names the
        // file being viewed.
        super(Component.translatable("echoreload.logs.viewer", logPath.getFileName().toString()));
        this.parent = parent;
        this.logPath = logPath;
    }

    @Override
    public void resize(Minecraft mc, int width, int height) {
        super.resize(mc, width, height);
        // The widgets are placed from the screen size, so a resize must recreate them at the new
        // positions.
        rebuildLayout();
    }

    @Override
    protected void init() {
        // Clearing first keeps a repeated init from appending the same log a second time.
        allLines.clear();
        // The log is read once here with 20000 passed to LogCatalog.readLog; later filtering and
        // searching work only on this in-memory copy.
        allLines.addAll(LogCatalog.readLog(logPath, 20000));
        metrics = UiMetrics.of(width, height);
        rebuildLayout();
    }

    private void rebuildLayout() {
        // Drops the previous widgets so a rebuild doesn't stack a second set on top of the old
        // one.
        clearWidgets();
        metrics = UiMetrics.of(width, height);
        int contentX = metrics.pad;
        int contentW = metrics.screenW - metrics.pad * 2;

        int searchY = metrics.simpleToolbarY();
        int filterY = metrics.subToolbarY();
        int bodyTop = metrics.simpleBodyTop();
        int bodyH = metrics.simpleBodyHeight();
        int toolH = metrics.toolbarH;

        // Read before searchField is replaced, so the user's query survives a resize.
        String prevSearch = searchField != null ? searchField.getValue() : "";
        searchField = new EditBox(
                font,
                contentX,
                searchY,
                contentW,
                toolH,
                Component.translatable("echoreload.logs.search"));
        searchField.setMaxLength(256);
        searchField.setHint(Component.translatable("echoreload.logs.search"));
        // The text is restored before the responder is attached, so restoring it starts no
        // refresh. searchQuery still holds the earlier normalized query, and the refreshLogDisplay
        // call at the end of this method applies it.
        searchField.setValue(prevSearch);
        searchField.setResponder(s -> {
            // Trimmed and lower-cased with Locale.ROOT so it compares directly against the
            // lower-cased lines in refreshLogDisplay.
            searchQuery = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
            refreshLogDisplay();
        });
        addRenderableWidget(searchField);

        // Three equal buttons share the width left after two gaps; for example contentW 300 and
        // gap 4 give (300 - 8) / 3 = 97 each. The 48-pixel floor applies even when three such
        // buttons exceed contentW.
        int filterBtnW = Math.max(48, (contentW - metrics.gap * 2) / 3);
        filterAllButton = EchoButtonWidget.styledBuilder(
                        Component.translatable("echoreload.logs.filter.all"),
                        b -> setFilter(LineFilter.ALL))
                .dimensions(contentX, filterY, filterBtnW, toolH)
                .build();
        filterErrorsButton = EchoButtonWidget.styledBuilder(
                        Component.translatable("echoreload.logs.filter.errors"),
                        b -> setFilter(LineFilter.ERRORS))
                .dimensions(contentX + filterBtnW + metrics.gap, filterY, filterBtnW, toolH)
                .build();
        filterWarningsButton = EchoButtonWidget.styledBuilder(
                        Component.translatable("echoreload.logs.filter.warnings"),
                        b -> setFilter(LineFilter.WARNINGS))
                .dimensions(contentX + (filterBtnW + metrics.gap) * 2, filterY, filterBtnW, toolH)
                .build();
        addRenderableWidget(filterAllButton);
        addRenderableWidget(filterErrorsButton);
        addRenderableWidget(filterWarningsButton);
        // lineFilter outlives the rebuild, so the new buttons must be told which one is
        // highlighted.
        updateFilterSelection();

        logOutput = new ScrollableTextWidget(contentX, bodyTop, contentW, bodyH);
        logOutput.setMetrics(metrics);
        addRenderableWidget(logOutput);

        addRenderableWidget(EchoButtonWidget.styledBuilder(
                        Component.translatable("echoreload.button.back"),
                        b -> onClose())
                .dimensions(metrics.pad, metrics.footerY(), 56, metrics.btnH)
                .build());

        // A square icon button of side btnH, right-aligned in the footer opposite the Back button.
        int issueBtn = metrics.btnH;
        foundIssuesButton = EchoButtonWidget.styledBuilder(
                        Component.literal("!"),
                        b -> openFoundIssues())
                .dimensions(metrics.screenW - metrics.pad - issueBtn, metrics.footerY(), issueBtn, issueBtn)
                .iconOnly(true)
                .tooltip(Component.translatable("echoreload.logs.found_issues"))
                .build();
        addRenderableWidget(foundIssuesButton);

        // Fills the freshly created logOutput with the current filter and query applied.
        refreshLogDisplay();
    }

    private void openFoundIssues() {
        if (minecraft != null) {
            // Passes this screen as the parent, so leaving the issues screen comes back here, and
            // passes the already-loaded lines instead of reading the file again.
            minecraft.setScreen(new LogIssuesScreen(this, logPath, allLines));
        }
    }

    private void setFilter(LineFilter filter) {
        this.lineFilter = filter;
        updateFilterSelection();
        refreshLogDisplay();
    }

    private void updateFilterSelection() {
        if (filterAllButton != null) {
            filterAllButton.setSelected(lineFilter == LineFilter.ALL);
        }
        if (filterErrorsButton != null) {
            filterErrorsButton.setSelected(lineFilter == LineFilter.ERRORS);
        }
        if (filterWarningsButton != null) {
            filterWarningsButton.setSelected(lineFilter == LineFilter.WARNINGS);
        }
    }

    private void refreshLogDisplay() {
        // Nothing to update until rebuildLayout has created the output widget.
        if (logOutput == null) {
            return;
        }
        // A line is shown only if it passes the category filter and, when a query is set, also
        // contains the query. For example, with ERRORS and query "mixin", a line "[ERROR] Mixin
        // apply failed" is kept and "[WARN] mixin" is dropped.
        List<String> filtered = new ArrayList<>();
        for (String line : allLines) {
            if (!passesLineFilter(line)) {
                continue;
            }
            if (!searchQuery.isEmpty() && !line.toLowerCase(Locale.ROOT).contains(searchQuery)) {
                continue;
            }
            filtered.add(line);
        }
        if (filtered.isEmpty()) {
            // Gives the panel a translated placeholder line so an empty result is not a blank box.
            filtered.add(Component.translatable("echoreload.logs.no_lines").getString());
        }
        logOutput.setLines(filtered);
    }

    private boolean passesLineFilter(String line) {
        String lower = line.toLowerCase(Locale.ROOT);
        return switch (lineFilter) {
            case ALL -> true;
            // Case-insensitive substring tests anywhere in the line, so a line that only mentions
            // "Exception" or "FATAL" in its text also counts as an error.
            case ERRORS -> lower.contains("[error]") || lower.contains("error") || lower.contains("exception") || lower.contains("fatal");
            case WARNINGS -> lower.contains("[warn]") || lower.contains("warn");
        };
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Recomputed every frame so the drawing uses the current screen size.
        metrics = UiMetrics.of(width, height);
        ScreenCompat.renderPanelBackground(this, context, mouseX, mouseY, delta);
        context.fill(0, 0, width, height, UiTheme.BG);
        Component subtitle;
        // Gzip archives show the name with a trailing ".gz" removed case-insensitively plus the
        // line count, with no size; "client.log.gz" shows as "client.log".
        if (LogGzipExtractor.isGzipArchive(logPath)) {
            subtitle = Component.translatable(
                    "echoreload.logs.viewer_subtitle_gzip",
                    logPath.getFileName().toString().replaceAll("(?i)\\.gz$", ""),
                    allLines.size());
        } else {
            // Stays 0 when Files.size fails, so the subtitle still renders and shows a zero size.
            long size = 0L;
            try {
                size = Files.size(logPath);
            } catch (Exception ignored) {
            }
            subtitle = Component.translatable(
                    "echoreload.logs.viewer_subtitle",
                    logPath.getFileName().toString(),
                    LogCatalog.formatSize(size),
                    allLines.size());
        }
        // The order matters: background and themed fill first, then header, body accent and
        // footer, then the widgets through super.render, and deferred tooltips last so they draw
        // above everything.
        EchoUi.drawHeader(context, font, metrics, title, subtitle);
        EchoUi.fillPanelAccent(context, metrics.pad, metrics.simpleBodyTop(), metrics.screenW - metrics.pad * 2, metrics.simpleBodyHeight());
        EchoUi.drawFooter(context, metrics);
        super.render(context, mouseX, mouseY, delta);
        EchoTooltipScreen.renderDeferredTooltips(this, context, mouseX, mouseY);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            // Returns to the screen that opened the viewer rather than closing all screens.
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the log is open.
        return false;
    }
}
