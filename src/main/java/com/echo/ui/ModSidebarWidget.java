/*
 * Keeps the full mod list and a derived visibleMods list, draws the visible mods as selectable
 * rows and reports clicks to a callback. Each setter that changes contents or criteria calls
 * applyFilter, which rebuilds visibleMods by simple-view check, category, then text search, sorts
 * the result and clamps the scroll offset. Rendering, click hit-testing and maxScroll all use the
 * same geometry (pad at the top, then rows of metrics.rowH), so a row's drawn position and its
 * clickable area line up. Selection is held by object identity and is set either by a click, which
 * also fires onSelect, or by setSelected, which does not.
 */
package com.echo.ui;

import com.echo.core.ModCatalogFilters;
import com.echo.core.ModDiagnostics;
import com.echo.core.ModEntry;
import com.echo.core.ModIssue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Searchable, filterable, sortable mod list with selection. */
public class ModSidebarWidget extends EchoClickableWidget {

    /**
     * Placeholder metrics used until setMetrics supplies the real ones.
     */
    private UiMetrics metrics = UiMetrics.of(400, 240);
    private final List<ModEntry> allMods = new ArrayList<>();
    private final List<ModEntry> visibleMods = new ArrayList<>();
    /**
     * Never null: a null argument to setIssueMap is stored as an empty map, so the HAS_ISSUES
     * filter and the severity lookup can always read it.
     */
    private Map<String, List<ModIssue>> issueMap = Map.of();
    private double scrollOffset;
    private Consumer<ModEntry> onSelect;
    private ModEntry selected;
    private String textFilter = "";
    private ModListFilter listFilter = ModListFilter.ALL;
    private ModListSort listSort = ModListSort.NAME;
    /**
     * Starts in simple view, where only mods ModCatalogFilters.isPrimaryMod accepts can be shown.
     */
    private boolean simpleView = true;

    public ModSidebarWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public void setMetrics(UiMetrics metrics) {
        this.metrics = metrics != null ? metrics : UiMetrics.of(width, height);
    }

    public void setOnSelect(Consumer<ModEntry> onSelect) {
        this.onSelect = onSelect;
    }

    public void setMods(List<ModEntry> mods) {
        allMods.clear();
        // The entries are copied into this widget's list, so later changes to the caller's list
        // are not seen until setMods is called again.
        allMods.addAll(mods);
        applyFilter();
    }

    public void setIssueMap(Map<String, List<ModIssue>> issueMap) {
        this.issueMap = issueMap != null ? issueMap : Map.of();
        applyFilter();
    }

    public void setTextFilter(String filter) {
        // Trimmed and lower-cased with Locale.ROOT to match the lower-cased fields compared in
        // applyFilter; null clears the search.
        this.textFilter = filter != null ? filter.trim().toLowerCase(Locale.ROOT) : "";
        applyFilter();
    }

    public void setListFilter(ModListFilter listFilter) {
        this.listFilter = listFilter;
        applyFilter();
    }

    public void setListSort(ModListSort listSort) {
        this.listSort = listSort;
        applyFilter();
    }

    public void setSimpleView(boolean simpleView) {
        this.simpleView = simpleView;
        applyFilter();
    }

    public boolean isSimpleView() {
        return simpleView;
    }

    public void setSelected(ModEntry selected) {
        // Only changes the highlight: it fires no callback and does not check that the mod is
        // visible.
        this.selected = selected;
    }

    public List<ModEntry> getVisibleMods() {
        // Returns an unmodifiable snapshot, so callers cannot alter the widget's list.
        return List.copyOf(visibleMods);
    }

    private void applyFilter() {
        visibleMods.clear();
        for (ModEntry mod : allMods) {
            if (simpleView && !ModCatalogFilters.isPrimaryMod(mod)) {
                continue;
            }
            if (!passesListFilter(mod)) {
                continue;
            }
            if (!textFilter.isEmpty()) {
                // The query matches as a substring of the display name, id, file name or
                // description, all compared in lower case.
                boolean match = mod.displayName().toLowerCase(Locale.ROOT).contains(textFilter)
                        || mod.metadata().id().toLowerCase(Locale.ROOT).contains(textFilter)
                        || mod.fileName().toLowerCase(Locale.ROOT).contains(textFilter)
                        || mod.metadata().description().toLowerCase(Locale.ROOT).contains(textFilter);
                if (!match) {
                    continue;
                }
            }
            visibleMods.add(mod);
        }
        visibleMods.sort(comparatorForSort());
        // The scroll position is kept rather than reset, but clamped so a shorter result list
        // cannot leave the view past its end.
        scrollOffset = Math.min(scrollOffset, maxScroll());
    }

    private boolean passesListFilter(ModEntry mod) {
        return switch (listFilter) {
            case ALL -> true;
            case LOADED -> mod.loadedInGame();
            // NOT_LOADED means the jar is present and enabled but the mod isn't running; LIBRARY
            // means the mod is running with no jar on disk.
            case NOT_LOADED -> mod.jarOnDisk() && mod.enabled() && !mod.loadedInGame();
            case HAS_CONFIG -> mod.hasConfig();
            case HAS_ISSUES -> ModDiagnostics.hasIssues(mod, issueMap);
            case DISABLED -> mod.jarOnDisk() && !mod.enabled();
            case LIBRARY -> !mod.jarOnDisk() && mod.loadedInGame();
        };
    }

    private Comparator<ModEntry> comparatorForSort() {
        return switch (listSort) {
            case NAME -> Comparator.comparing(ModEntry::displayName, String.CASE_INSENSITIVE_ORDER);
            case ID -> Comparator.comparing(m -> m.metadata().id(), String.CASE_INSENSITIVE_ORDER);
            // Largest jars first. List.sort is stable, so equal sizes keep their order from
            // allMods.
            case SIZE -> Comparator.<ModEntry>comparingLong(ModEntry::jarSizeBytes).reversed();
            // Status groups first, then by name within a group.
            case STATUS -> Comparator.<ModEntry>comparingInt(ModEntry::statusSortKey)
                    .thenComparing(ModEntry::displayName, String.CASE_INSENSITIVE_ORDER);
        };
    }

    private int rowHeight() {
        return metrics.rowH;
    }

    private int maxScroll() {
        // Rows plus top pad, minus the visible height; 20 rows of 24 with pad 4 in a 200-high
        // widget give 480 + 4 - 200 = 284.
        return Math.max(0, visibleMods.size() * rowHeight() + metrics.pad - height);
    }

    @Override
    protected void renderEcho(GuiGraphics context, int mouseX, int mouseY, float delta) {
        EchoUi.fillPanel(context, getX(), getY(), width, height);
        context.enableScissor(getX(), getY(), getX() + width, getY() + height);
        Font tr = Minecraft.getInstance().font;

        if (visibleMods.isEmpty()) {
            // Tells an empty catalog apart from filters that match nothing.
            String msg = allMods.isEmpty()
                    ? Component.translatable("echoreload.list.empty").getString()
                    : Component.translatable("echoreload.list.no_match").getString();
            context.drawCenteredString(tr, msg, getX() + width / 2, getY() + height / 2 - 4, UiTheme.TEXT_MUTED);
        } else {
            int y = getY() + metrics.pad - (int) scrollOffset;
            int rowH = rowHeight();
            for (ModEntry mod : visibleMods) {
                // Only rows overlapping the panel are drawn, but y advances for every row.
                if (y + rowH >= getY() && y <= getY() + height) {
                    String sub = mod.metadata().id();
                    if (!mod.displayVersion().isBlank()) {
                        sub += " \ufffd " + mod.displayVersion();
                    }
                    // Compact metrics drop the status and size text entirely.
                    String extra = metrics.compact ? "" : mod.statusLabel()
                            + (mod.formattedSize().isEmpty() ? "" : " \ufffd " + mod.formattedSize());
                    ModIssue.Severity sev = ModDiagnostics.worstSeverity(mod, issueMap);
                    // The selected row is chosen by reference equality, so a different entry
                    // object for the same mod is not highlighted.
                    EchoUi.drawModRow(context, tr, metrics, getX() + 3, y, width - 6, rowH, mod.displayName(), sub,
                            extra, mod.hasConfig(), mod == selected, mod.loadedInGame(), sev, mouseX, mouseY);
                }
                y += rowH;
            }
        }
        context.disableScissor();
        if (maxScroll() > 0) {
            EchoUi.drawScrollbar(context, getX() + width - 4, getY() + 2, height - 4, scrollOffset / maxScroll(),
                    (int) (100.0 * height / (visibleMods.size() * rowHeight())));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks inside the widget count, and only after setOnSelect has been called.
        if (button == 0 && isMouseOver(mouseX, mouseY) && onSelect != null) {
            // Inverts the row layout used in render: with top 50, pad 4, rowH 24, scroll 30 and
            // mouseY 100, (100 - 50 + 30 - 4) / 24 = 3.17, which floors to row 3, drawn at 96 to
            // 120.
            int index = (int) Math.floor((mouseY - getY() + scrollOffset - metrics.pad) / rowHeight());
            if (index >= 0 && index < visibleMods.size()) {
                ModEntry mod = visibleMods.get(index);
                selected = mod;
                onSelect.accept(mod);
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean echoMouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isMouseOver(mouseX, mouseY)) {
            // Each wheel unit scrolls one and a half text lines, clamped to 0..maxScroll.
            scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset - verticalAmount * metrics.lineH * 1.5));
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput builder) {
        defaultButtonNarrationText(builder);
    }
}
