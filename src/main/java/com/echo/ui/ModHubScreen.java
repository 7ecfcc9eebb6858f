/*
 * Builds a three-tab hub screen over the installed mods: a mod list with an inspector, a form that
 * edits the selected mod's config files, and a tools panel with an output pane. rebuildLayout
 * creates the tab buttons, toolbar, body and footer widgets, then refreshModList fills the sidebar
 * and picks a selection; tab switches and toggles either reposition these widgets or rebuild them
 * all. The fields allMods, issueMap, selectedMod, configFiles with configFileIndex, and
 * currentDocument with savedSnapshot are shared by every handler. Config inputs come from the form
 * through callbacks and are tracked separately so they can be dropped on each reload. A return
 * state can be captured before a relaunch and reapplied once after the first layout.
 */
package com.echo.ui;

import com.echo.EchoPlatform;
import com.echo.core.CrashAnalyzer;
import com.echo.core.DiagnosticsReporter;
import com.echo.core.EchoReloadConfig;
import com.echo.core.EnvironmentDump;
import com.echo.core.GameDirectory;
import com.echo.core.GameRelauncher;
import com.echo.core.LaunchCommandCapture;
import com.echo.core.LegacyModCleanup;
import com.echo.core.ModCatalog;
import com.echo.core.ModCatalogFilters;
import com.echo.core.ModConfigManager;
import com.echo.core.ModDiagnostics;
import com.echo.core.ModEntry;
import com.echo.core.ModInstaller;
import com.echo.core.ModIssue;
import com.echo.core.ModpackExporter;
import com.echo.core.PreloadScheduler;
import com.echo.core.config.ConfigDocument;
import com.echo.core.config.ConfigDocumentParser;
import com.echo.core.config.ConfigDocumentWriter;
import com.echo.core.config.ConfigField;
import com.echo.core.config.ConfigFormat;
import com.echo.platform.ScreenCompat;
import com.echo.platform.WidgetDimensions;
import com.echo.util.EchoCollections;
import com.echo.util.OsCompat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ModHubScreen extends Screen {
    /**
     * Screen shown again by onClose.
     */
    private final Screen parent;

    /**
     * Recomputed from the current width and height at init, on every rebuild or relayout, and on
     * every render, so positions always follow the latest screen size.
     */
    private UiMetrics metrics;
    private HubTab activeTab = HubTab.MODS;
    private ModListFilter listFilter = ModListFilter.ALL;
    private ModListSort listSort = ModListSort.NAME;
    /**
     * When false and debug mode is off, the sidebar uses its simple view, and on the mods tab the
     * sidebar takes the width metrics gives for the simple list.
     */
    private boolean showAllMods;

    private ModSidebarWidget sidebar;
    private ConfigFormWidget configForm;
    private ModInspectorWidget inspector;
    private ToolsPanelWidget toolsPanel;
    private ToolsOutputWidget toolsOutput;
    private EditBox searchField;
    /**
     * Text field that receives key and character input on the config tab; reset to null whenever
     * config inputs are hidden, removed or rebuilt, so input never goes to a field that is gone.
     */
    private EchoTextFieldWidget activeConfigField;

    private EchoButtonWidget reloadButton;
    private EchoButtonWidget saveButton;
    private EchoButtonWidget revertButton;
    private EchoButtonWidget prevFileButton;
    private EchoButtonWidget nextFileButton;
    private EchoButtonWidget showAllModsButton;
    private EchoButtonWidget filterButton;
    private EchoButtonWidget sortButton;
    /**
     * One button per HubTab, added in values() order; updateTabSelection pairs them with the enum
     * by index.
     */
    private final List<EchoButtonWidget> tabButtons = new ArrayList<>();
    /**
     * Config form inputs registered through the form's callbacks, kept apart from the other
     * widgets so clearDynamicWidgets can remove exactly these.
     */
    private final List<AbstractWidget> dynamicWidgets = new ArrayList<>();

    private List<ModEntry> allMods = List.of();
    /**
     * Diagnostics for allMods, rebuilt on each refreshModList and by the diagnostics tool, and
     * passed to the sidebar and inspector.
     */
    private java.util.Map<String, List<ModIssue>> issueMap = java.util.Map.of();
    private ModCatalog.ModCatalogSummary summary;
    private ModEntry selectedMod;
    private List<Path> configFiles = List.of();
    private int configFileIndex;
    /**
     * Document the config form edits; null when the mod has no config files or the file failed to
     * parse.
     */
    private ConfigDocument currentDocument;
    /**
     * Copy of currentDocument as last loaded or saved; revertConfig restores from it.
     */
    private ConfigDocument savedSnapshot;
    /**
     * Drawn at the right of the footer; render picks its colour from its text and shortens it past
     * 40 characters.
     */
    private Component statusText = Component.empty();
    /**
     * Given only through the second constructor; init applies it once after the first layout and
     * clears it, so a later init does not apply it again.
     */
    private com.echo.core.HubReturnTracker.State pendingRestore;

    public ModHubScreen(Screen parent) {
        super(Component.translatable("echoreload.hub.title"));
        this.parent = parent;
    }

    public ModHubScreen(Screen parent, com.echo.core.HubReturnTracker.State restore) {
        super(Component.translatable("echoreload.hub.title"));
        this.parent = parent;
        this.pendingRestore = restore;
    }

    @Override
    public void resize(Minecraft mc, int width, int height) {
        // Every widget is then rebuilt for the new size through rebuildLayout.
        super.resize(mc, width, height);
        rebuildLayout();
    }

    @Override
    protected void init() {
        // Paired with the shutdown calls in onClose, removed and applyReload.
        PreloadScheduler.onHubOpened();
        this.metrics = UiMetrics.of(this.width, this.height);
        rebuildLayout();
        // Applied after rebuildLayout because restoring needs the sidebar, inspector and the mod
        // list that refreshModList filled.
        if (pendingRestore != null) {
            applyRestoreState(pendingRestore);
            pendingRestore = null;
        }
    }

    /**
     * Stores enums by name and the mod by id so applyRestoreState can map them back with valueOf
     * and an id lookup; the id is null with nothing selected and the search text empty before the
     * toolbar exists.
     */
    public com.echo.core.HubReturnTracker.State captureReturnState() {
        return new com.echo.core.HubReturnTracker.State(
                activeTab.name(),
                selectedMod != null ? selectedMod.metadata().id() : null,
                configFileIndex,
                showAllMods,
                listFilter.name(),
                listSort.name(),
                searchField != null ? searchField.getValue() : "");
    }

    /**
     * Steps run in order: enums and toggles first, then the sidebar settings, the search text, the
     * selection, the file index, and last the tab-specific layout.
     */
    private void applyRestoreState(com.echo.core.HubReturnTracker.State state) {
        try {
            // An unknown tab name falls back to the mods tab.
            activeTab = HubTab.valueOf(state.activeTab());
        } catch (IllegalArgumentException ignored) {
            activeTab = HubTab.MODS;
        }
        showAllMods = state.showAllMods();
        // Filter and sort share one try, so a bad filter name leaves both at their current values,
        // while a bad sort name still keeps the filter already read.
        try {
            listFilter = ModListFilter.valueOf(state.listFilter());
            listSort = ModListSort.valueOf(state.listSort());
        } catch (IllegalArgumentException ignored) {
        }
        if (sidebar != null) {
            sidebar.setSimpleView(!showAllMods && !EchoReloadConfig.get().debugMode());
            sidebar.setListFilter(listFilter);
            sidebar.setListSort(listSort);
        }
        if (searchField != null && state.searchText() != null) {
            searchField.setValue(state.searchText());
            if (sidebar != null) {
                sidebar.setTextFilter(state.searchText());
            }
        }
        // Looks the id up in allMods as refreshModList left it; if no entry matches, the selection
        // made automatically during layout stays.
        if (state.selectedModId() != null && !state.selectedModId().isBlank()) {
            allMods.stream()
                    .filter(m -> m.metadata().id().equals(state.selectedModId()))
                    .findFirst()
                    .ifPresent(this::selectMod);
            // floorMod wraps the stored index into the current file count, e.g. index 5 with 3
            // files gives 2; activeTab was already set above, so on the config tab selectMod
            // loaded file 0 and the index chosen here is loaded again below.
            if (!configFiles.isEmpty()) {
                configFileIndex = Math.floorMod(state.configFileIndex(), configFiles.size());
            }
        }
        // Since activeTab is already TOOLS, switchTab sees the previous tab as tools and runs the
        // full rebuild the tools body needs; the earlier layout in init was built for the default
        // mods tab.
        if (activeTab == HubTab.TOOLS) {
            switchTab(HubTab.TOOLS);
        } else if (activeTab == HubTab.CONFIG) {
            updateTabSelection();
            updateTabVisibility();
            relayoutModsTab();
            if (selectedMod != null) {
                // Loads the file at the restored index, replacing the one selectMod loaded at
                // index 0.
                loadConfigDocument();
            }
        } else {
            updateTabSelection();
            updateTabVisibility();
            relayoutModsTab();
            if (selectedMod != null) {
                inspector.inspect(selectedMod, issueMap, EchoReloadConfig.get().debugMode());
            }
        }
        statusText = Component.translatable("echoreload.hub.restored");
    }

    /**
     * Order matters: updateTabVisibility reads the body and footer widgets without null checks,
     * and refreshModList needs the sidebar and inspector, so both run only after all layout steps.
     */
    private void rebuildLayout() {
        // Runs before clearWidgets so text fields are deselected and the form's own input lists
        // are emptied, not only the screen's widget list.
        clearDynamicWidgets();
        clearWidgets();

        this.metrics = UiMetrics.of(this.width, this.height);
        tabButtons.clear();

        // Tabs get equal widths from metrics and are placed left to right, each one gap apart.
        int tabW = metrics.tabWidth(HubTab.values().length);
        int tabX = metrics.pad;
        int tabY = metrics.headerH + metrics.gap;
        for (HubTab tab : HubTab.values()) {
            // Each button's action captures its own tab, and the one for activeTab is built
            // selected.
            EchoButtonWidget btn = EchoButtonWidget.styledBuilder(
                            Component.translatable("echoreload.tab." + tab.name().toLowerCase()),
                            b -> switchTab(tab))
                    .dimensions(tabX, tabY, tabW, metrics.tabH)
                    .selected(tab == activeTab)
                    .build();
            tabButtons.add(btn);
            addRenderableWidget(btn);
            tabX += tabW + metrics.gap;
        }

        layoutToolbar();
        layoutBody();
        layoutFooter();
        refreshModList();
        updateTabVisibility();
    }

    /**
     * Positions and sizes of the toolbar row, computed once and used both to create and to move
     * the toolbar widgets.
     */
    private record ToolbarLayout(
            int y,
            int toolH,
            int searchX,
            int searchW,
            int showAllX,
            int showAllW,
            int filterX,
            int filterW,
            int sortX,
            int sortW) {
    }

    /**
     * On the mods tab a cluster of show-all, filter and sort buttons is right-aligned; with a gap
     * of 4 and wide metrics its width is 72 + 4 + 26 + 4 + 26 = 132 when iconBtnW is 26. On other
     * tabs the cluster width is 0, and updateTabVisibility hides those buttons there.
     */
    private ToolbarLayout computeToolbarLayout() {
        int y = metrics.toolbarY();
        int toolH = metrics.toolbarH;
        boolean modsTab = activeTab == HubTab.MODS;

        int showAllW = metrics.narrow ? 64 : 72;
        // Icon buttons are at least 26 wide, or 4 more than the small button height when that is
        // larger.
        int iconBtnW = Math.max(26, metrics.btnSmallH + 4);
        int clusterW = modsTab
                ? showAllW + metrics.gap + iconBtnW + metrics.gap + iconBtnW
                : 0;
        int toolbarRight = metrics.screenW - metrics.pad;
        int clusterX = toolbarRight - clusterW;
        int searchX = metrics.pad;
        // On mods and config the search box matches the sidebar width so it sits above the list;
        // elsewhere it spans the screen less padding, with at least 80 or 140.
        int searchW = switch (activeTab) {
            case MODS -> Math.max(80, metrics.sidebarWidth(!showAllMods));
            case CONFIG -> Math.max(80, metrics.configSidebarW);
            default -> Math.max(140, metrics.screenW - metrics.pad * 2);
        };

        // Left to right: show-all, then filter one gap after it, then sort one gap after filter.
        int showAllX = clusterX;
        int filterX = showAllX + showAllW + metrics.gap;
        int sortX = filterX + iconBtnW + metrics.gap;

        return new ToolbarLayout(
                y,
                toolH,
                searchX,
                searchW,
                showAllX,
                showAllW,
                filterX,
                iconBtnW,
                sortX,
                iconBtnW);
    }

    /**
     * Moves and resizes the existing toolbar widgets instead of recreating them, so the search
     * text and widget state survive a tab change or toggle.
     */
    private void applyToolbarLayout(ToolbarLayout t) {
        if (searchField != null) {
            searchField.setPosition(t.searchX, t.y);
            WidgetDimensions.resize(searchField, t.searchW, t.toolH);
        }
        if (showAllModsButton != null) {
            showAllModsButton.setPosition(t.showAllX, t.y);
            WidgetDimensions.resize(showAllModsButton, t.showAllW, t.toolH);
            // Label and tooltip are refreshed here because toggleShowAllMods relies on this to
            // update the button on the mods tab.
            showAllModsButton.setMessage(Component.translatable(
                    showAllMods ? "echoreload.simple.off" : "echoreload.simple.on"));
            showAllModsButton.setTooltipText(Component.translatable(
                    showAllMods ? "echoreload.simple.off.tooltip" : "echoreload.simple.on.tooltip"));
        }
        if (filterButton != null) {
            filterButton.setPosition(t.filterX, t.y);
            WidgetDimensions.resize(filterButton, t.filterW, t.toolH);
        }
        if (sortButton != null) {
            sortButton.setPosition(t.sortX, t.y);
            WidgetDimensions.resize(sortButton, t.sortW, t.toolH);
        }
        refreshToolbarTooltips();
    }

    /**
     * Creates new toolbar widgets after clearWidgets has dropped the old ones; the previous search
     * text is read before the old field is replaced.
     */
    private void layoutToolbar() {
        ToolbarLayout t = computeToolbarLayout();
        String prevSearch = searchField != null ? searchField.getValue() : "";
        searchField = new EditBox(this.font, t.searchX, t.y, t.searchW, t.toolH,
                Component.translatable("echoreload.search"));
        searchField.setHint(Component.translatable("echoreload.search"));
        searchField.setMaxLength(128);
        if (!prevSearch.isEmpty()) {
            searchField.setValue(prevSearch);
        }
        // Set after setValue, so the carried-over text is not sent through the responder;
        // layoutBody and refreshModList push it into the sidebar instead.
        searchField.setResponder(s -> {
            if (sidebar != null) {
                sidebar.setTextFilter(s);
            }
        });
        addRenderableWidget(searchField);

        showAllModsButton = EchoButtonWidget.styledBuilder(
                Component.translatable(showAllMods ? "echoreload.simple.off" : "echoreload.simple.on"),
                b -> toggleShowAllMods())
                .tooltip(Component.translatable(showAllMods
                        ? "echoreload.simple.off.tooltip"
                        : "echoreload.simple.on.tooltip"))
                .dimensions(t.showAllX, t.y, t.showAllW, t.toolH)
                .build();
        addRenderableWidget(showAllModsButton);

        // The label stays fixed; the current filter is shown in the tooltip set by
        // refreshToolbarTooltips.
        filterButton = EchoButtonWidget.styledBuilder(
                Component.literal("?"),
                b -> cycleFilter())
                .dimensions(t.filterX, t.y, t.filterW, t.toolH)
                .build();
        addRenderableWidget(filterButton);

        sortButton = EchoButtonWidget.styledBuilder(
                Component.literal("?"),
                b -> cycleSort())
                .dimensions(t.sortX, t.y, t.sortW, t.toolH)
                .build();
        addRenderableWidget(sortButton);

        refreshToolbarTooltips();
    }

    /**
     * The config tab uses its own fixed sidebar width; the simple-list width is used only on the
     * mods tab with show-all off.
     */
    private int sidebarWidthForActiveTab() {
        if (activeTab == HubTab.CONFIG) {
            return metrics.configSidebarW;
        }
        return metrics.sidebarWidth(activeTab == HubTab.MODS && !showAllMods);
    }

    /**
     * Moves only the sidebar, config form, inspector and file buttons; the tools widgets keep
     * their layoutBody bounds, which fits because any change into or out of the tools tab goes
     * through rebuildLayout instead.
     */
    private void relayoutBodyPanels() {
        this.metrics = UiMetrics.of(this.width, this.height);
        int bodyTop = metrics.bodyTop();
        int bodyH = metrics.bodyHeight();
        int sidebarW = sidebarWidthForActiveTab();
        int mainX = metrics.mainX(sidebarW);
        int mainW = metrics.mainWidth(sidebarW);

        if (sidebar != null) {
            sidebar.setPosition(metrics.pad, bodyTop);
            // Width is kept at least 1 even when the computed sidebar width is zero.
            WidgetDimensions.resize(sidebar, Math.max(1, sidebarW), bodyH);
            sidebar.setSimpleView(!showAllMods && !EchoReloadConfig.get().debugMode());
            sidebar.visible = activeTab == HubTab.MODS || activeTab == HubTab.CONFIG;
        }
        if (configForm != null) {
            configForm.setPosition(mainX, bodyTop);
            WidgetDimensions.resize(configForm, mainW, bodyH);
            configForm.setMetrics(metrics);
            // The form places its input widgets again against its new bounds.
            configForm.repositionInputs();
        }
        if (inspector != null) {
            inspector.setPosition(mainX, bodyTop);
            WidgetDimensions.resize(inspector, mainW, bodyH);
        }
        if (prevFileButton != null) {
            // The file buttons sit in the toolbar row, clear of the config form's rows.
            int cfgBtnY = metrics.toolbarY();
            // Each file button is 20 wide: prev covers 52 to 32 from the main area's right edge
            // and next 28 to 8, leaving 4 between them and 8 to the edge.
            prevFileButton.setPosition(mainX + mainW - 52, cfgBtnY);
            nextFileButton.setPosition(mainX + mainW - 28, cfgBtnY);
        }
    }

    /**
     * Used for tab changes between mods and config and for the show-all toggle, where widths
     * change but no widgets need creating.
     */
    private void relayoutModsTab() {
        this.metrics = UiMetrics.of(this.width, this.height);
        applyToolbarLayout(computeToolbarLayout());
        relayoutBodyPanels();
    }

    /**
     * Tooltip keys come from the lower-cased enum names, so each filter and sort value needs a
     * matching translation.
     */
    private void refreshToolbarTooltips() {
        if (filterButton != null) {
            filterButton.setTooltipText(Component.translatable("echoreload.filter." + listFilter.name().toLowerCase()));
        }
        if (sortButton != null) {
            sortButton.setTooltipText(Component.translatable("echoreload.sort." + listSort.name().toLowerCase()));
        }
    }

    /**
     * Creates every body widget on each rebuild, including ones hidden on the current tab, so
     * later handlers can use them without null checks.
     */
    private void layoutBody() {
        int bodyTop = metrics.bodyTop();
        int bodyH = metrics.bodyHeight();
        boolean toolsTab = activeTab == HubTab.TOOLS;
        int sidebarW = toolsTab ? 0 : sidebarWidthForActiveTab();
        int mainX = toolsTab ? metrics.pad : metrics.mainX(sidebarW);
        int mainW = toolsTab
                ? (metrics.screenW - metrics.pad * 2)
                : metrics.mainWidth(sidebarW);

        // The sidebar is built even on the tools tab, hidden there, because refreshModList and
        // selectMod use it without a null check.
        sidebar = new ModSidebarWidget(metrics.pad, bodyTop, Math.max(1, sidebarW), bodyH);
        sidebar.setMetrics(metrics);
        sidebar.setOnSelect(this::selectMod);
        sidebar.setSimpleView(!showAllMods && !EchoReloadConfig.get().debugMode());
        sidebar.visible = !toolsTab && sidebarW > 0;
        addRenderableWidget(sidebar);

        configForm = new ConfigFormWidget(mainX, bodyTop, mainW, bodyH);
        configForm.setMetrics(metrics);
        addRenderableWidget(configForm);

        inspector = new ModInspectorWidget(mainX, bodyTop, mainW, bodyH);
        inspector.setMetrics(metrics);
        addRenderableWidget(inspector);

        if (toolsTab) {
            // The tools tab splits the full width around one gap, with any odd pixel going right:
            // mainW 401 and gap 4 give 198 left and 199 right.
            int leftW = (mainW - metrics.gap) / 2;
            int rightW = mainW - leftW - metrics.gap;
            toolsPanel = new ToolsPanelWidget(mainX, bodyTop, leftW, bodyH, this::runTool);
            toolsPanel.setMetrics(metrics);
            addRenderableWidget(toolsPanel);
            toolsOutput = new ToolsOutputWidget(mainX + leftW + metrics.gap, bodyTop, rightW, bodyH, this::onModListChoice);
            toolsOutput.setMetrics(metrics);
            toolsOutput.showTextLines(List.of(Component.translatable("echoreload.tools.output_hint")));
            addRenderableWidget(toolsOutput);
        } else {
            // Outside the tools tab these widgets are stacked but hidden; the panel height is a
            // third of the body, capped at 120, e.g. 100 for a body of 300.
            int toolsPanelH = Math.min(120, bodyH / 3);
            toolsPanel = new ToolsPanelWidget(mainX, bodyTop, mainW, toolsPanelH, this::runTool);
            toolsPanel.setMetrics(metrics);
            addRenderableWidget(toolsPanel);

            toolsOutput = new ToolsOutputWidget(mainX, bodyTop + toolsPanelH + metrics.gap, mainW, bodyH - toolsPanelH - metrics.gap, this::onModListChoice);
            toolsOutput.setMetrics(metrics);
            addRenderableWidget(toolsOutput);
        }

        // File buttons go in the toolbar row, using the same right-edge offsets as
        // relayoutBodyPanels.
        int cfgBtnY = metrics.toolbarY();
        prevFileButton = EchoButtonWidget.styledBuilder(
                Component.literal("\ufffd"),
                b -> cycleConfigFile(-1))
                .tooltip(Component.translatable("echoreload.config.prev_file"))
                .dimensions(mainX + mainW - 52, cfgBtnY, 20, metrics.btnSmallH)
                .build();
        nextFileButton = EchoButtonWidget.styledBuilder(
                Component.literal("\ufffd"),
                b -> cycleConfigFile(1))
                .tooltip(Component.translatable("echoreload.config.next_file"))
                .dimensions(mainX + mainW - 28, cfgBtnY, 20, metrics.btnSmallH)
                .build();
        addRenderableWidget(prevFileButton);
        addRenderableWidget(nextFileButton);

        // Carries the selection into the new sidebar, since the old one was discarded.
        if (selectedMod != null) {
            sidebar.setSelected(selectedMod);
        }
        // The search responder only fires on edits, so the new sidebar is given the current text
        // directly.
        if (searchField != null && sidebar != null) {
            sidebar.setTextFilter(searchField.getValue());
        }

        // On the config tab the form is rebuilt too: the file is loaded if none is open yet,
        // otherwise inputs are recreated from currentDocument without reading the file again.
        if (activeTab == HubTab.CONFIG && selectedMod != null) {
            if (currentDocument == null && !configFiles.isEmpty()) {
                loadConfigDocument();
            } else if (currentDocument != null) {
                reloadConfigForm();
            }
        }
    }

    /**
     * Back, save and revert sit left to right at widths 50, 50 and 54; reload is right-aligned and
     * at most 120 wide. With width 300, pad 8 and gap 4, x reaches 116 before revert, so reload
     * gets min(120, 176) = 120 at x 172.
     */
    private void layoutFooter() {
        int y = metrics.footerY();
        int h = metrics.btnH;
        int x = metrics.pad;

        addRenderableWidget(EchoButtonWidget.styledBuilder(
                        Component.translatable("echoreload.button.back"),
                        b -> onClose())
                .dimensions(x, y, 50, h)
                .build());

        x += 50 + metrics.gap;
        saveButton = EchoButtonWidget.styledBuilder(
                        Component.translatable("echoreload.button.save"),
                        b -> saveConfig())
                .dimensions(x, y, 50, h)
                .build();
        addRenderableWidget(saveButton);

        x += 50 + metrics.gap;
        revertButton = EchoButtonWidget.styledBuilder(
                        Component.translatable("echoreload.button.revert"),
                        b -> revertConfig())
                .dimensions(x, y, 54, h)
                .build();
        addRenderableWidget(revertButton);

        int reloadW = Math.min(120, width - x - metrics.pad);
        reloadButton = EchoButtonWidget.styledBuilder(
                        Component.translatable("echoreload.button.reload"),
                        b -> applyReload())
                .tooltip(Component.translatable("echoreload.button.reload.tooltip"))
                .dimensions(width - metrics.pad - reloadW, y, reloadW, h)
                .selected(true)
                .build();
        reloadButton.active = true;
        addRenderableWidget(reloadButton);
    }

    /**
     * Pairs buttons with enum values by index, stopping at the shorter of the two.
     */
    private void updateTabSelection() {
        HubTab[] tabs = HubTab.values();
        for (int i = 0; i < tabButtons.size() && i < tabs.length; i++) {
            tabButtons.get(i).setSelected(tabs[i] == activeTab);
        }
    }

    /**
     * refreshModList runs again so the sidebar and selection follow the new view.
     */
    private void toggleShowAllMods() {
        this.showAllMods = !this.showAllMods;
        if (sidebar != null) {
            sidebar.setSimpleView(!this.showAllMods && !EchoReloadConfig.get().debugMode());
        }
        refreshModList();
        // On the mods tab the sidebar width depends on this toggle, so the toolbar and body are
        // repositioned; on other tabs only the button text changes.
        if (activeTab == HubTab.MODS) {
            relayoutModsTab();
        } else if (showAllModsButton != null) {
            showAllModsButton.setMessage(Component.translatable(
                    showAllMods ? "echoreload.simple.off" : "echoreload.simple.on"));
            showAllModsButton.setTooltipText(Component.translatable(
                    showAllMods ? "echoreload.simple.off.tooltip" : "echoreload.simple.on.tooltip"));
        }
    }

    /**
     * Leaving config removes its inputs first. A change into or out of tools rebuilds everything,
     * and other changes only reposition and refresh the tab's contents.
     */
    private void switchTab(HubTab tab) {
        HubTab previous = activeTab;
        if (previous == HubTab.CONFIG && tab != HubTab.CONFIG) {
            clearDynamicWidgets();
        }

        this.activeTab = tab;
        // The tools tab uses a different body layout, so entering or leaving it needs a full rebuild
        if (tab == HubTab.TOOLS || previous == HubTab.TOOLS) {
            rebuildLayout();
            // As from Mods, the config tab shows the selected mod's file.
            if (tab == HubTab.CONFIG && selectedMod != null) {
                loadConfigDocument();
            }
            return;
        }

        updateTabSelection();
        updateTabVisibility();
        if (tab == HubTab.CONFIG || tab == HubTab.MODS || previous == HubTab.CONFIG || previous == HubTab.MODS) {
            relayoutModsTab();
        }
        // Entering the config tab reads the selected file from disk again, so the form shows the
        // file as it is now.
        if (activeTab == HubTab.CONFIG && selectedMod != null) {
            loadConfigDocument();
        }
        if (activeTab == HubTab.MODS && selectedMod != null) {
            inspector.inspect(selectedMod, issueMap, EchoReloadConfig.get().debugMode());
        }
    }

    /**
     * Reads the body and footer widgets without null checks, so it must run after layoutBody and
     * layoutFooter.
     */
    private void updateTabVisibility() {
        boolean config = activeTab == HubTab.CONFIG;
        boolean tools = activeTab == HubTab.TOOLS;
        boolean mods = activeTab == HubTab.MODS;

        if (searchField != null) {
            searchField.visible = mods || config;
        }
        if (showAllModsButton != null) {
            showAllModsButton.visible = mods;
        }
        if (filterButton != null) {
            filterButton.visible = mods;
        }
        if (sortButton != null) {
            sortButton.visible = mods;
        }
        if (sidebar != null) {
            sidebar.visible = mods || config;
        }
        configForm.visible = config;
        inspector.visible = mods;
        toolsPanel.visible = tools;
        toolsOutput.visible = tools;
        saveButton.visible = config;
        revertButton.visible = config;
        // File arrows appear only when the selected mod has more than one config file.
        prevFileButton.visible = config && configFiles.size() > 1;
        nextFileButton.visible = config && configFiles.size() > 1;
        setConfigInputsVisible(config);
        // The form's own rule then shows only the rows that overlap it, as after a scroll.
        if (config) {
            configForm.repositionInputs();
        }
    }

    /**
     * Hidden text fields are deselected so none keeps a cursor, and activeConfigField is cleared
     * so keys are no longer routed to a hidden field.
     */
    private void setConfigInputsVisible(boolean visible) {
        for (AbstractWidget w : dynamicWidgets) {
            w.visible = visible;
            if (!visible && w instanceof EchoTextFieldWidget field) {
                field.setSelected(false);
            }
        }
        if (!visible) {
            activeConfigField = null;
        }
    }

    /**
     * Advances by ordinal and wraps, so the last filter goes back to the first.
     */
    private void cycleFilter() {
        ModListFilter[] values = ModListFilter.values();
        listFilter = values[(listFilter.ordinal() + 1) % values.length];
        if (sidebar != null) {
            sidebar.setListFilter(listFilter);
        }
        statusText = Component.translatable("echoreload.filter." + listFilter.name().toLowerCase());
        refreshToolbarTooltips();
    }

    /**
     * Same wrap-around cycle as cycleFilter, over the sort values.
     */
    private void cycleSort() {
        ModListSort[] values = ModListSort.values();
        listSort = values[(listSort.ordinal() + 1) % values.length];
        if (sidebar != null) {
            sidebar.setListSort(listSort);
        }
        statusText = Component.translatable("echoreload.sort." + listSort.name().toLowerCase());
        refreshToolbarTooltips();
    }

    /**
     * Saves the return state before anything else, so a hub opened later can restore the tab,
     * selection and search; the preload scheduler is stopped next.
     */
    private void applyReload() {
        com.echo.core.HubReturnTracker.save(captureReturnState());
        PreloadScheduler.shutdown();
        // With external restart turned off, the message is shown and then the client is stopped
        // directly.
        if (!EchoReloadConfig.get().allowExternalRestart()) {
            statusText = Component.translatable("echoreload.status.restart_disabled");
            if (toolsOutput != null) {
                showToolResult(List.of(
                        Component.translatable("echoreload.status.restart_disabled"),
                        Component.translatable("echoreload.restart.disabled.hint"),
                        Component.translatable("echoreload.restart.enable_hint")), statusText);
            }
            if (minecraft != null) {
                minecraft.stop();
            }
            return;
        }

        ReloadProgressOverlay.begin();
        statusText = Component.translatable("echoreload.status.reloading");
        if (toolsOutput != null) {
            List<Component> hints = new ArrayList<>();
            hints.add(Component.translatable("echoreload.status.reloading"));
            hints.add(Component.translatable("echoreload.reload.hint"));
            // The extra hint is added when no saved launch command exists or the saved one fails
            // isValid.
            if (LaunchCommandCapture.loadFullCommand()
                    .filter(LaunchCommandCapture::isValid).isEmpty()) {
                hints.add(Component.translatable("echoreload.restart.no_command"));
            }
            showToolResult(hints, statusText);
        }
        // Only the DISABLED, NO_SAVED_COMMAND and FAILED outcomes stop the client here; any other
        // outcome does nothing in this handler.
        Runnable restart = () -> {
            switch (GameRelauncher.tryRelaunchAndExit()) {
                case DISABLED, NO_SAVED_COMMAND, FAILED -> {
                    if (minecraft != null) {
                        minecraft.stop();
                    }
                }
                default -> {
                }
            }
        };
        // Runs through the client's execute when a client exists, otherwise directly.
        if (minecraft != null) {
            minecraft.execute(restart);
        } else {
            restart.run();
        }
    }

    private void showToolResult(List<Component> lines, Component status) {
        if (toolsOutput != null) {
            toolsOutput.showTextLines(lines);
        }
        statusText = status;
    }

    private void showModListMenu() {
        if (toolsOutput != null) {
            toolsOutput.showModListMenu();
        }
        statusText = Component.translatable("echoreload.tools.mod_list.menu");
    }

    /**
     * Choice 1 copies the simple list; any other value copies the full list.
     */
    private void onModListChoice(int choice) {
        copyModList(choice == 1);
    }

    /**
     * The action number comes from the tools panel: 0 to 11 map to the cases below, and other
     * numbers do nothing. Any exception from a tool is shown in the output pane and logged, so one
     * failing tool never leaves the screen.
     */
    private void runTool(int action) {
        try {
            switch (action) {
                case 0 -> showDiagnosticsReport();
                case 1 -> showToolResult(literalLines(EnvironmentDump.build()), Component.empty());
                case 2 -> openLogViewer();
                case 3 -> openCrashAnalysis();
                case 4 -> exportModpackJson(false);
                case 5 -> showModListMenu();
                case 6 -> {
                    Path mods = ModInstaller.getModsFolder();
                    OsCompat.openFolder(mods);
                    showToolResult(List.of(
                            Component.translatable("echoreload.tools.opened_folder"),
                            Component.literal(mods.toAbsolutePath().toString())), Component.empty());
                }
                case 7 -> {
                    Path cfg = ModConfigManager.getConfigRoot();
                    OsCompat.openFolder(cfg);
                    showToolResult(List.of(
                            Component.translatable("echoreload.tools.opened_folder"),
                            Component.literal(cfg.toAbsolutePath().toString())), Component.empty());
                }
                case 8 -> {
                    // Logs are taken from the logs folder under the game directory.
                    Path logsDir = GameDirectory.get().resolve("logs");
                    OsCompat.openFolder(logsDir);
                    showToolResult(List.of(
                            Component.translatable("echoreload.tools.opened_folder"),
                            Component.literal(logsDir.toAbsolutePath().toString())), Component.empty());
                }
                case 9 -> toggleDebugMode();
                case 10 -> toggleAllowRestart();
                case 11 -> toggleLegacyCleanup();
                default -> {
                }
            }
        } catch (Exception e) {
            showToolResult(List.of(Component.translatable("echoreload.tools.failed", e.getMessage())),
                    Component.translatable("echoreload.tools.failed_title"));
            EchoPlatform.LOGGER.error("Tool action failed", e);
        }
    }

    private void openLogViewer() {
        if (minecraft == null) {
            return;
        }
        // This screen is passed as parent so the log viewer can return here.
        minecraft.setScreen(new LogListScreen(this));
    }

    /**
     * Fills the output pane with a short preview first, then opens the full analysis screen as a
     * client task; when there are neither suspected mods nor log lines, hint lines are added to
     * the preview.
     */
    private void openCrashAnalysis() {
        CrashAnalyzer.CrashAnalysis analysis = CrashAnalyzer.analyzePending();
        List<Component> preview = new ArrayList<>();
        preview.add(Component.translatable("echoreload.crash.preview_summary", analysis.summary()));
        preview.add(Component.literal(analysis.detailSubtitle()));
        if (analysis.suspectedMods().isEmpty() && analysis.logLines().isEmpty()) {
            preview.add(Component.empty());
            preview.add(Component.translatable("echoreload.crash.preview_empty"));
            preview.add(Component.translatable("echoreload.crash.preview_empty_hint"));
        }
        showToolResult(preview, Component.empty());
        if (minecraft != null) {
            minecraft.execute(() -> minecraft.setScreen(new CrashAnalysisScreen(this, analysis)));
        }
    }

    private void copyModList(boolean simple) {
        String list = simple ? ModpackExporter.exportSimpleList(allMods) : ModpackExporter.exportFullList(allMods);
        if (ClipboardHelper.copy(minecraft, list)) {
            // Counts non-blank lines not starting with "#", e.g. "# header", "A", "", "B" counts
            // 2.
            int lines = (int) list.lines().filter(l -> !l.isBlank() && !l.startsWith("#")).count();
            showToolResult(List.of(
                    Component.translatable(simple ? "echoreload.tools.copied_simple" : "echoreload.tools.copied_full", lines),
                    Component.translatable(simple ? "echoreload.tools.copied_simple_hint" : "echoreload.tools.copied_full_hint")),
                    Component.translatable("echoreload.tools.copied"));
        } else {
            showToolResult(List.of(
                    Component.translatable("echoreload.tools.clipboard_failed")),
                    Component.translatable("echoreload.tools.clipboard_failed_title"));
        }
    }

    private void toggleAllowRestart() {
        EchoReloadConfig.toggleAllowExternalRestart();
        // The state is read back after the toggle, so the message shows the new value.
        boolean on = EchoReloadConfig.get().allowExternalRestart();
        Component state = on
                ? Component.translatable("echoreload.state.on")
                : Component.translatable("echoreload.state.off");
        showToolResult(List.of(
                Component.translatable("echoreload.tools.restart_toggle", state),
                Component.translatable(on ? "echoreload.tools.restart_on" : "echoreload.tools.restart_off")),
                Component.translatable("echoreload.tools.restart_toggle", state));
    }

    private void toggleLegacyCleanup() {
        EchoReloadConfig.toggleAllowLegacyJarCleanup();
        boolean on = EchoReloadConfig.get().allowLegacyJarCleanup();
        // Turning cleanup on quarantines at once and reports how many jars moved, if any.
        if (on) {
            int moved = LegacyModCleanup.quarantineSupersededJars();
            if (moved > 0) {
                statusText = Component.translatable("echoreload.mods.legacy_quarantined", moved);
            }
        }
        Component state = on
                ? Component.translatable("echoreload.state.on")
                : Component.translatable("echoreload.state.off");
        showToolResult(List.of(
                Component.translatable("echoreload.tools.legacy_toggle", state),
                Component.translatable(on ? "echoreload.tools.legacy_on" : "echoreload.tools.legacy_off")),
                Component.translatable("echoreload.tools.legacy_toggle", state));
    }

    /**
     * Debug mode forces the full list view and changes what the inspector shows, so both are
     * refreshed with the new flag.
     */
    private void toggleDebugMode() {
        EchoReloadConfig.toggleDebugMode();
        boolean on = EchoReloadConfig.get().debugMode();
        if (sidebar != null) {
            sidebar.setSimpleView(!showAllMods && !on);
            refreshModList();
        }
        Component state = on
                ? Component.translatable("echoreload.state.on")
                : Component.translatable("echoreload.state.off");
        showToolResult(List.of(
                Component.translatable("echoreload.tools.debug", state),
                Component.translatable(on ? "echoreload.tools.debug_on_list" : "echoreload.tools.debug_off_list"),
                Component.translatable(on ? "echoreload.tools.debug_on_inspector" : "echoreload.tools.debug_off_inspector")),
                Component.translatable("echoreload.tools.debug", state));
        if (selectedMod != null) {
            inspector.inspect(selectedMod, issueMap, on);
        }
    }

    private void exportModpackJson(boolean simple) {
        try {
            Path out = ModpackExporter.writeManifest(allMods, simple);
            try {
                // A failure to open the folder is only logged; the export is still reported as
                // done.
                OsCompat.openFolder(out.getParent());
            } catch (Exception openErr) {
                EchoPlatform.LOGGER.warn("Could not open export folder", openErr);
            }

            // The mods the file holds: the simple export keeps only primary mods, and a disabled
            // entry only in the simple export when it has no jar on disk.
            long count = allMods.stream()
                    .filter(m -> !simple || ModCatalogFilters.isPrimaryMod(m))
                    .filter(m -> m.enabled() || (simple && !m.jarOnDisk()))
                    .count();
            showToolResult(List.of(
                    Component.translatable("echoreload.tools.export_path"),
                    Component.literal(out.toAbsolutePath().toString()),
                    Component.translatable(simple ? "echoreload.tools.export_type_simple" : "echoreload.tools.export_type_full"),
                    Component.translatable("echoreload.tools.export_count", count)),
                    Component.translatable("echoreload.tools.exported"));
        } catch (Exception e) {
            showToolResult(List.of(Component.translatable("echoreload.tools.export_failed", e.getMessage())),
                    Component.translatable("echoreload.tools.export_failed_title"));
            EchoPlatform.LOGGER.error("Modpack export failed", e);
        }
    }

    /**
     * Analyses again so the report, sidebar and inspector all share the same fresh issue map.
     */
    private void showDiagnosticsReport() {
        issueMap = ModDiagnostics.analyze(allMods);
        if (sidebar != null) {
            sidebar.setIssueMap(issueMap);
        }
        if (selectedMod != null) {
            inspector.inspect(selectedMod, issueMap, EchoReloadConfig.get().debugMode());
        }
        showToolResult(literalLines(DiagnosticsReporter.buildFullReport(allMods, issueMap)),
                Component.translatable("echoreload.tools.diagnostics.done"));
    }

    /**
     * Wraps each string as a literal component, keeping order.
     */
    private static List<Component> literalLines(List<String> lines) {
        List<Component> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            out.add(Component.literal(line));
        }
        return out;
    }

    /**
     * Text fields are deselected before removal, and the form's own input lists are emptied too,
     * because mouse and key routing scan those lists.
     */
    private void clearDynamicWidgets() {
        activeConfigField = null;
        for (AbstractWidget w : dynamicWidgets) {
            if (w instanceof EchoTextFieldWidget field) {
                field.setSelected(false);
            }
            removeWidget(w);
        }
        dynamicWidgets.clear();
        if (configForm != null) {
            configForm.getTextInputs().clear();
            configForm.getBooleanToggles().clear();
        }
    }

    /**
     * Passed to the config form as a callback; the field is tracked for removal and added to the
     * screen.
     */
    private void registerConfigField(EchoTextFieldWidget field) {
        dynamicWidgets.add(field);
        addRenderableWidget(field);
    }

    /**
     * Passed to the config form as a callback for boolean toggles, tracked the same way as text
     * fields.
     */
    private void registerConfigBooleanToggle(BooleanToggleWidget toggle) {
        dynamicWidgets.add(toggle);
        addRenderableWidget(toggle);
    }

    /**
     * Rebuilds each field through withValue with its own value, then builds a document with those
     * fields; null gives null.
     */
    private static ConfigDocument deepCopy(ConfigDocument doc) {
        if (doc == null) {
            return null;
        }
        List<ConfigField> fields = doc.fields().stream()
                .map(f -> f.withValue(f.value()))
                .toList();
        return doc.withFields(fields);
    }

    /**
     * Order: quarantine superseded jars, list mods, analyse, summarise, then push everything into
     * the sidebar. The sidebar is used without a null check, so this must follow layoutBody. An
     * IOException leaves the previous data and shows its message.
     */
    private void refreshModList() {
        try {
            int quarantined = LegacyModCleanup.quarantineSupersededJars();
            if (quarantined > 0) {
                statusText = Component.translatable("echoreload.mods.legacy_quarantined", quarantined);
            }

            allMods = ModCatalog.listAllMods();
            issueMap = ModDiagnostics.analyze(allMods);
            summary = ModCatalog.summarize(allMods, issueMap);

            sidebar.setMods(allMods);
            sidebar.setIssueMap(issueMap);
            sidebar.setListFilter(listFilter);
            sidebar.setListSort(listSort);
            sidebar.setSimpleView(!showAllMods && !EchoReloadConfig.get().debugMode());
            sidebar.setTextFilter(searchField != null ? searchField.getValue() : "");

            // The same mod is found again by id and replaced with the fresh entry; if no entry
            // matches, selectedMod keeps the old entry.
            if (selectedMod != null) {
                allMods.stream()
                        .filter(m -> m.metadata().id().equals(selectedMod.metadata().id()))
                        .findFirst()
                        .ifPresent(m -> {
                            selectedMod = m;
                            sidebar.setSelected(m);
                            inspector.inspect(m, issueMap, EchoReloadConfig.get().debugMode());
                        });
            } else if (!sidebar.getVisibleMods().isEmpty()) {
                selectMod(EchoCollections.first(sidebar.getVisibleMods()));
            } else if (!allMods.isEmpty()) {
                allMods.stream()
                        .filter(m -> "echoreload".equals(m.metadata().id()))
                        .findFirst()
                        .or(() -> allMods.stream().filter(ModCatalogFilters::isPrimaryMod).findFirst())
                        .ifPresentOrElse(this::selectMod, () -> selectMod(EchoCollections.first(allMods)));
            }
        } catch (IOException e) {
            EchoPlatform.LOGGER.error("Failed to list mods", e);
            statusText = Component.literal(e.getMessage());
        }
    }

    /**
     * Config files come from the entry when it reports config, else from a lookup by mod id, and
     * the file index resets to 0.
     */
    private void selectMod(ModEntry mod) {
        this.selectedMod = mod;
        sidebar.setSelected(mod);
        this.configFiles = mod.hasConfig() ? mod.configFiles() : ModConfigManager.findConfigFiles(mod.metadata().id());
        this.configFileIndex = 0;
        inspector.inspect(mod, issueMap, EchoReloadConfig.get().debugMode());

        // On the config tab the new mod's file is loaded at once; on other tabs old config inputs
        // are removed so none stay behind from the previous mod.
        if (activeTab == HubTab.CONFIG) {
            // The file arrows depend on this mod's file count.
            updateTabVisibility();
            loadConfigDocument();
        } else {
            clearDynamicWidgets();
        }
    }

    /**
     * Does nothing with one file or none; otherwise wraps, e.g. 3 files, index 0, delta -1 gives
     * 2.
     */
    private void cycleConfigFile(int delta) {
        if (configFiles.size() <= 1) {
            return;
        }
        configFileIndex = Math.floorMod(configFileIndex + delta, configFiles.size());
        loadConfigDocument();
    }

    /**
     * Save and revert are disabled first and enabled only for a structured document, so an empty
     * list or a parse failure leaves them off.
     */
    private void loadConfigDocument() {
        saveButton.active = false;
        revertButton.active = false;
        // With no files the form is still rebuilt, showing an empty document.
        if (configFiles.isEmpty()) {
            currentDocument = null;
            savedSnapshot = null;
            reloadConfigForm();
            return;
        }
        try {
            Path path = configFiles.get(configFileIndex);
            currentDocument = ConfigDocumentParser.parse(path);
            savedSnapshot = deepCopy(currentDocument);
            saveButton.active = currentDocument.structured();
            revertButton.active = currentDocument.structured();
            reloadConfigForm();
            statusText = Component.empty();
        } catch (Exception e) {
            // The file that failed is the one shown, so the previous document is dropped.
            currentDocument = null;
            savedSnapshot = null;
            reloadConfigForm();
            statusText = Component.literal(e.getMessage());
            EchoPlatform.LOGGER.error("Failed to load config", e);
        }
    }

    /**
     * When no document is loaded, an empty structured document with an unknown format is loaded
     * instead, so the form shows no rows.
     */
    private void reloadConfigForm() {
        if (configForm == null) {
            return;
        }
        activeConfigField = null;
        clearDynamicWidgets();
        ConfigDocument doc = currentDocument != null
                ? currentDocument
                : ConfigDocument.structured(Path.of("none"), ConfigFormat.UNKNOWN, List.of());
        configForm.load(doc, this::registerConfigField, this::registerConfigBooleanToggle);
    }

    /**
     * Writes the form's fields, then parses the file again so the form and snapshot show what the
     * file now holds. On failure currentDocument stays unchanged and the error is shown.
     */
    private void saveConfig() {
        if (currentDocument == null || !currentDocument.structured()) {
            return;
        }
        try {
            ConfigDocument updated = currentDocument.withFields(configForm.getFields());
            ConfigDocumentWriter.write(updated);
            currentDocument = ConfigDocumentParser.parse(updated.path());
            savedSnapshot = deepCopy(currentDocument);
            reloadConfigForm();
            statusText = Component.translatable("echoreload.config.saved");
        } catch (Exception e) {
            statusText = Component.translatable("echoreload.config.save_failed", e.getMessage());
            EchoPlatform.LOGGER.error("Config save failed", e);
        }
    }

    /**
     * If the form has inputs, the snapshot's values are applied into them in place; if it has
     * none, the form is rebuilt from the restored document.
     */
    private void revertConfig() {
        if (savedSnapshot == null || !savedSnapshot.structured() || configForm == null) {
            return;
        }
        currentDocument = deepCopy(savedSnapshot);
        if (configForm.getTextInputs().isEmpty() && configForm.getBooleanToggles().isEmpty()) {
            reloadConfigForm();
        } else {
            configForm.applyFromDocument(currentDocument);
        }
        statusText = Component.translatable("echoreload.config.reverted");
    }

    /**
     * Order: escape, then the config save and revert chords, then reload, then the active config
     * field, then the base screen. Chords are checked before the field, so a chord key is never
     * typed into it.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EchoInput.isEscape(keyCode)) {
            onClose();
            return true;
        }

        if (activeTab == HubTab.CONFIG) {
            if (EchoInput.isSaveChord(keyCode)) {
                saveConfig();
                return true;
            }
            if (EchoInput.isRevertChord(keyCode)) {
                revertConfig();
                return true;
            }
        }

        if (EchoInput.isReloadChord(keyCode)) {
            applyReload();
            return true;
        }

        EchoTextFieldWidget field = getActiveConfigField();
        if (field != null && field.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Characters go to the active config field first, and to the base screen only if the field
     * does not take them.
     */
    @Override
    public boolean charTyped(char chr, int modifiers) {
        EchoTextFieldWidget field = getActiveConfigField();
        if (field != null && field.charTyped(chr, modifiers)) {
            return true;
        }
        return super.charTyped(chr, modifiers);
    }

    /**
     * Only the config tab routes input; the remembered field is used while visible, else the first
     * visible selected text input of the form.
     */
    private EchoTextFieldWidget getActiveConfigField() {
        if (activeTab != HubTab.CONFIG || configForm == null) {
            return null;
        }
        if (activeConfigField != null && activeConfigField.visible) {
            return activeConfigField;
        }
        for (EchoTextFieldWidget field : configForm.getTextInputs()) {
            if (field.visible && field.isSelected()) {
                return field;
            }
        }
        return null;
    }

    /**
     * Leaves exactly one form text field selected and moves the screen's focus to it, so key and
     * character routing and the focus path agree.
     */
    private void focusConfigField(EchoTextFieldWidget field) {
        if (configForm != null) {
            for (EchoTextFieldWidget other : configForm.getTextInputs()) {
                other.setSelected(other == field);
            }
        }
        activeConfigField = field;
        field.setSelected(true);
        changeFocus(ComponentPath.leaf(field));
    }

    /**
     * On the config tab, toggles get the click first, then text fields; a click on neither drops
     * the field selection but still reaches the base screen.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (activeTab == HubTab.CONFIG && configForm != null) {
            for (BooleanToggleWidget toggle : configForm.getBooleanToggles()) {
                if (toggle.visible && toggle.mouseClicked(mouseX, mouseY, button)) {
                    return true;
                }
            }
            for (EchoTextFieldWidget field : configForm.getTextInputs()) {
                if (field.visible && field.isMouseOver(mouseX, mouseY)) {
                    field.mouseClicked(mouseX, mouseY, button);
                    focusConfigField(field);
                    return true;
                }
            }
            if (activeConfigField != null) {
                activeConfigField.setSelected(false);
                activeConfigField = null;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Draws background, header, debug badge, stats, panel accent, file label, footer and status,
     * then the widgets through super, with deferred tooltips last so they sit on top.
     */
    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        this.metrics = UiMetrics.of(this.width, this.height);
        ScreenCompat.renderPanelBackground(this, context, mouseX, mouseY, delta);
        context.fill(0, 0, this.width, this.height, UiTheme.BG);

        Component subtitle = buildSubtitle();
        EchoUi.drawHeader(context, this.font, metrics,
                Component.translatable("echoreload.hub.title"),
                subtitle);

        if (EchoReloadConfig.get().debugMode()) {
            Component dbg = Component.translatable("echoreload.hub.debug_badge");
            context.drawString(this.font, dbg, this.width - metrics.pad - this.font.width(dbg), metrics.pad, UiTheme.WARNING);
        }

        if (summary != null) {
            Component stats = Component.translatable("echoreload.hub.stats",
                    summary.jarCount(),
                    summary.runningCount(),
                    summary.errorCount());
            int sw = this.font.width(stats);
            // Stats are right-aligned at y 10 when compact and 22 otherwise, in the error colour
            // when any error is counted.
            context.drawString(this.font, stats, this.width - metrics.pad - sw,
                    metrics.compact ? 10 : 22,
                    summary.errorCount() > 0 ? UiTheme.ERROR : UiTheme.TEXT_MUTED);
        }

        int bodyTop = metrics.bodyTop();
        // The sidebar's actual width is used when it exists, so the accent panel matches the
        // laid-out widgets. The tools tab has no sidebar, as in layoutBody.
        int sidebarW = sidebar != null ? sidebar.getWidth() : sidebarWidthForActiveTab();
        boolean toolsTab = activeTab == HubTab.TOOLS;
        int mainX = toolsTab ? metrics.pad : metrics.mainX(sidebarW);
        int mainW = toolsTab ? metrics.screenW - metrics.pad * 2 : metrics.mainWidth(sidebarW);
        int panelH = metrics.bodyHeight();

        if (activeTab == HubTab.CONFIG || activeTab == HubTab.MODS || activeTab == HubTab.TOOLS) {
            EchoUi.fillPanelAccent(context, mainX, bodyTop, mainW, panelH);
        }

        if (activeTab == HubTab.CONFIG && selectedMod != null && !configFiles.isEmpty()) {
            Path path = configFiles.get(configFileIndex);
            // With several files the label shows a one-based position, e.g. index 1 of 3 appears
            // as 2 of 3.
            Component fileLabel = configFiles.size() > 1
                    ? Component.translatable("echoreload.config.file_index",
                            configFileIndex + 1,
                            configFiles.size(),
                            path.getFileName().toString())
                    : Component.literal(path.getFileName().toString());
            // Right-aligned before the file buttons in the toolbar row, clear of the search box.
            context.drawString(this.font, fileLabel, mainX + mainW - 52 - metrics.gap - this.font.width(fileLabel),
                    metrics.toolbarY() + (metrics.toolbarH - 8) / 2, UiTheme.TEXT_PRIMARY);
        }

        EchoUi.drawFooter(context, metrics);

        if (!statusText.getString().isEmpty()) {
            String plain = statusText.getString().toLowerCase(java.util.Locale.ROOT);
            // Colour depends on the shown text: any "fail" gives the error colour, "revert" or
            // "saved" gives success, anything else muted.
            int color = plain.contains("fail") ? UiTheme.ERROR
                    : (plain.contains("revert") || plain.contains("saved")) ? UiTheme.SUCCESS : UiTheme.TEXT_MUTED;
            Component display = statusText;
            // Text over 40 characters is cut to its first 37 plus an ellipsis.
            if (plain.length() > 40) {
                display = Component.literal(statusText.getString().substring(0, 37) + "…");
            }
            context.drawString(this.font, display,
                    this.width - metrics.pad - this.font.width(display),
                    metrics.footerY() - metrics.lineH - 2, color);
        }

        super.render(context, mouseX, mouseY, delta);
        EchoTooltipScreen.renderDeferredTooltips(this, context, mouseX, mouseY);
    }

    private Component buildSubtitle() {
        // Compact metrics show no subtitle even with a mod selected; without a version only the
        // mod id is shown.
        if (selectedMod != null && !metrics.compact) {
            if (selectedMod.displayVersion().isBlank()) {
                return Component.literal(selectedMod.metadata().id());
            }
            return Component.translatable("echoreload.hub.mod_subtitle",
                    selectedMod.metadata().id(),
                    selectedMod.displayVersion());
        }
        return metrics.compact
                ? Component.empty()
                : Component.translatable("echoreload.hub.subtitle");
    }

    @Override
    public void onClose() {
        PreloadScheduler.shutdown();
        // Returns to the parent screen only when a client is present.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Also runs when another screen replaces this one, such as the log viewer or crash screen
     * opened from the tools tab.
     */
    @Override
    public void removed() {
        clearDynamicWidgets();
        PreloadScheduler.shutdown();
    }

    /**
     * The game keeps running while the hub is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
