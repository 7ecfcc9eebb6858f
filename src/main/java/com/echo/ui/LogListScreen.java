/*
 * Lists log files from LogCatalog, sorts them by modification time or size, and opens
 * LogViewerScreen for the chosen file. allFiles holds the catalog snapshot, applySort derives
 * visibleFiles from it, and the LogFileListWidget receives visibleFiles whenever either changes. A
 * toolbar row holds four sort buttons and a Refresh button that reloads the catalog; Back returns
 * to the parent screen.
 */
package com.echo.ui;

import com.echo.core.LogCatalog;
import com.echo.platform.ScreenCompat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class LogListScreen extends Screen {

    public enum FileSort {
        NEWEST, OLDEST, LARGEST, SMALLEST
    }

    private final Screen parent;
    /**
     * Empty immutable lists until the first refresh.
     */
    private List<LogCatalog.LogFile> allFiles = List.of();
    private List<LogCatalog.LogFile> visibleFiles = List.of();
    private FileSort fileSort = FileSort.NEWEST;
    private UiMetrics metrics;
    private LogFileListWidget logFileList;

    public LogListScreen(Screen parent) {
        super(Component.translatable("echoreload.logs.title"));
        this.parent = parent;
    }

    @Override
    public void resize(Minecraft mc, int width, int height) {
        super.resize(mc, width, height);
        // refreshFiles pushes the new list to the old widget before rebuildLayout clears it, and
        // the rebuilt widget then receives the same visibleFiles.
        refreshFiles();
        rebuildLayout();
    }

    @Override
    protected void init() {
        // On the first init logFileList is still null, so refreshFiles only fills the lists and
        // rebuildLayout hands them to the new widget.
        refreshFiles();
        this.metrics = UiMetrics.of(this.width, this.height);
        rebuildLayout();
    }

    /**
     * Reads the catalog again, reapplies the current sort and updates an existing widget in place,
     * without rebuilding the layout.
     */
    private void refreshFiles() {
        allFiles = LogCatalog.listLogFiles();
        applySort();
        if (logFileList != null) {
            logFileList.setFiles(visibleFiles);
        }
    }

    private void rebuildLayout() {
        clearWidgets();
        this.metrics = UiMetrics.of(this.width, this.height);

        int sy = metrics.simpleToolbarY();
        int sh = metrics.toolbarH;
        int sx = metrics.pad;
        int sortGap = metrics.gap;
        int sortW = metrics.screenW - metrics.pad * 2;
        // Five equal buttons across the toolbar: the width minus four gaps, divided by five, with
        // a 52-pixel minimum; e.g. sortW 400 and gap 4 give (400-16)/5 = 76.
        int sortBtnW = Math.max(52, (sortW - sortGap * 4) / 5);

        addRenderableWidget(EchoButtonWidget.styledBuilder(Component.translatable("echoreload.logs.sort.newest"), b -> setSort(FileSort.NEWEST))
                .dimensions(sx, sy, sortBtnW, sh).build());
        sx += sortBtnW + sortGap;
        addRenderableWidget(EchoButtonWidget.styledBuilder(Component.translatable("echoreload.logs.sort.oldest"), b -> setSort(FileSort.OLDEST))
                .dimensions(sx, sy, sortBtnW, sh).build());
        sx += sortBtnW + sortGap;
        addRenderableWidget(EchoButtonWidget.styledBuilder(Component.translatable("echoreload.logs.sort.largest"), b -> setSort(FileSort.LARGEST))
                .dimensions(sx, sy, sortBtnW, sh).build());
        sx += sortBtnW + sortGap;
        addRenderableWidget(EchoButtonWidget.styledBuilder(Component.translatable("echoreload.logs.sort.smallest"), b -> setSort(FileSort.SMALLEST))
                .dimensions(sx, sy, sortBtnW, sh).build());
        sx += sortBtnW + sortGap;
        addRenderableWidget(EchoButtonWidget.styledBuilder(Component.translatable("echoreload.logs.refresh"), b -> refreshFiles())
                .dimensions(sx, sy, sortBtnW, sh).build());

        // The list fills the body area below the single toolbar row.
        int listY = metrics.singleToolbarBodyTop();
        int listH = metrics.singleToolbarBodyHeight();
        int listX = metrics.pad;
        int listW = metrics.screenW - metrics.pad * 2;
        this.logFileList = new LogFileListWidget(listX, listY, listW, listH);
        this.logFileList.setMetrics(metrics);
        // An absolute path to the logs folder under the primary game directory, shown only when
        // the list is empty.
        Path logsFolder = LogCatalog.primaryGameDir().resolve("logs").toAbsolutePath();
        this.logFileList.setLogsFolderHint(logsFolder.toString());
        this.logFileList.setFiles(visibleFiles);
        // The viewer gets this screen as its parent, so leaving it comes back here.
        this.logFileList.setOnSelect(file -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(new LogViewerScreen(this, file.path()));
            }
        });
        addRenderableWidget(this.logFileList);

        addRenderableWidget(EchoButtonWidget.styledBuilder(Component.translatable("echoreload.button.back"), b -> onClose())
                .dimensions(metrics.pad, metrics.footerY(), 56, metrics.btnH).build());
    }

    /**
     * Re-sorts the current snapshot without reloading from disk.
     */
    private void setSort(FileSort sort) {
        this.fileSort = sort;
        applySort();
        if (this.logFileList != null) {
            this.logFileList.setFiles(visibleFiles);
        }
    }

    /**
     * Sorts a copy so allFiles keeps catalog order; NEWEST and LARGEST reverse the ascending
     * comparators. List.sort is stable, so entries with equal keys keep their catalog order.
     */
    private void applySort() {
        List<LogCatalog.LogFile> sorted = new ArrayList<>(allFiles);
        Comparator<LogCatalog.LogFile> cmp = switch (fileSort) {
            case NEWEST -> Comparator.comparing(LogCatalog.LogFile::modifiedMs).reversed();
            case OLDEST -> Comparator.comparing(LogCatalog.LogFile::modifiedMs);
            case LARGEST -> Comparator.comparing(LogCatalog.LogFile::sizeBytes).reversed();
            case SMALLEST -> Comparator.comparing(LogCatalog.LogFile::sizeBytes);
        };
        sorted.sort(cmp);
        visibleFiles = sorted;
    }

    /**
     * A pick-a-file prompt when the list is empty, otherwise the file count.
     */
    private String headerSubtitle() {
        if (visibleFiles.isEmpty()) {
            return Component.translatable("echoreload.logs.pick_file").getString();
        }
        return Component.translatable("echoreload.logs.file_count", visibleFiles.size()).getString();
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Metrics are recomputed each frame so the header and footer match the current window
        // size.
        this.metrics = UiMetrics.of(this.width, this.height);
        ScreenCompat.renderPanelBackground(this, context, mouseX, mouseY, delta);
        context.fill(0, 0, this.width, this.height, UiTheme.BG);

        EchoUi.drawHeader(context, font, metrics,
                Component.translatable("echoreload.logs.title").getString(),
                headerSubtitle());
        EchoUi.drawFooter(context, metrics);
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
        return false;
    }
}
