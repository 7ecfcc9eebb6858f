/*
 * Shows a crash analysis as a scrollable left panel and a filterable raw-log panel on the right.
 * The left panel holds the summary, suspected mods, conflicts, suggested fixes and source file
 * name. Footer buttons go back, relaunch, open the logs folder, copy the log, or open
 * ModHubScreen. openIfNeeded builds the analysis and queues the screen on the client thread. init
 * and resize both rebuild every widget, render recomputes metrics each frame, and the left panel's
 * scroll limits are shared between renderAnalysisPanel and echoMouseScrolled.
 */
package com.echo.ui;

import com.echo.core.CrashAnalyzer;
import com.echo.core.CrashReportCatalog;
import com.echo.core.CrashSessionTracker;
import com.echo.core.EchoReloadConfig;
import com.echo.core.GameRelauncher;
import com.echo.core.LogAnalyzer;
import com.echo.util.OsCompat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Crash analysis with suspected mods, conflicts, and relaunch. */
public class CrashAnalysisScreen extends EchoScreen {
	private final Screen parent;
	private final CrashAnalyzer.CrashAnalysis analysis;
	private UiMetrics metrics;
	private ScrollableTextWidget logOutput;
	private EditBox searchField;
	/**
	 * Starts true, so the raw log is visible on first open; rebuilds read it to restore the toggle
	 * state.
	 */
	private boolean rawLogExpanded = true;
	/**
	 * Always held trimmed and lower-cased by the search box responder, so refreshLog can compare
	 * without normalizing again.
	 */
	private String searchQuery = "";
	/**
	 * Pixel offset of the left panel's content; it is subtracted from the starting y when drawing.
	 */
	private double analysisScroll;
	/**
	 * Written by renderAnalysisPanel and read by echoMouseScrolled, so the scroll clamp uses the
	 * previous frame's content height and is 0 before the first render.
	 */
	private int maxScroll;
	private EchoButtonWidget toggleLogButton;

	public CrashAnalysisScreen(Screen parent, CrashAnalyzer.CrashAnalysis analysis) {
		super(Component.translatable("echoreload.crash.title"));
		this.parent = parent;
		this.analysis = analysis;
	}

	public static void openIfNeeded(Minecraft client, Screen parent) {
		// When no startup report is due, no analysis is built and no screen opens.
		if (!CrashAnalyzer.shouldShowOnStartup()) {
			return;
		}
		CrashAnalyzer.CrashAnalysis report = CrashAnalyzer.analyzePending();
		// client.execute queues the screen switch as a client task instead of switching inside the
		// caller.
		client.execute(() -> client.setScreen(new CrashAnalysisScreen(parent, report)));
	}

	@Override
	public void resize(Minecraft mc, int width, int height) {
		super.resize(mc, width, height);
		rebuildLayout();
	}

	@Override
	protected void init() {
		metrics = UiMetrics.of(this.width, this.height);
		rebuildLayout();
	}

	/**
	 * Every widget is rebuilt from scratch. rawLogExpanded and searchQuery are fields, so they
	 * survive a resize, and the new search box takes over the old one's text.
	 */
	private void rebuildLayout() {
		clearWidgets();
		metrics = UiMetrics.of(this.width, this.height);

		int leftW = metrics.analysisPanelWidth();
		// As in render, the raw log starts at the left pad on narrow layouts.
		int rightX = metrics.narrow ? metrics.pad : metrics.pad + leftW + metrics.gap;
		int rightW = metrics.screenW - rightX - metrics.pad;
		int toolbarY = metrics.toolbarY();
		int bodyTop = metrics.bodyTop();
		int bodyH = metrics.bodyHeight();
		int footerY = metrics.footerY();
		int btnH = metrics.btnH;

		String prevSearch = searchField != null ? searchField.getValue() : "";
		// Leaves 96 px plus a gap for the toggle button beside it, but never goes below 60 px
		// wide.
		searchField = new EditBox(this.font, rightX, toolbarY,
				Math.max(60, rightW - 96 - metrics.gap), metrics.toolbarH,
				Component.translatable("echoreload.logs.search"));
		searchField.setMaxLength(256);
		searchField.setHint(Component.translatable("echoreload.logs.search"));
		// The old text is restored before the responder is attached, so no refresh fires here;
		// searchQuery already holds the matching value.
		searchField.setValue(prevSearch);
		searchField.setResponder(s -> {
			// Null text becomes an empty query, which shows every line.
			searchQuery = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
			refreshLog();
		});
		addRenderableWidget(searchField);

		// Right-aligned in the toolbar: its left edge is rightX + rightW - 96.
		toggleLogButton = EchoButtonWidget.styledBuilder(
						Component.translatable(rawLogExpanded ? "echoreload.crash.hide_log" : "echoreload.crash.show_log"),
						b -> toggleRawLog())
				.dimensions(rightX + rightW - 96, toolbarY, 96, metrics.toolbarH)
				.selected(rawLogExpanded)
				.build();
		addRenderableWidget(toggleLogButton);

		logOutput = new ScrollableTextWidget(rightX, bodyTop, rightW, bodyH);
		logOutput.setMetrics(metrics);
		// The widget keeps its lines while hidden; only visibility follows the toggle.
		logOutput.visible = rawLogExpanded;
		addRenderableWidget(logOutput);

		// Must run after logOutput is assigned, because refreshLog returns early while it is null.
		refreshLog();

		// Footer buttons run left to right, each adding its width plus gap. With pad 8 and gap 4:
		// Back at 8, Relaunch at 68, Open logs at 144.
		int bx = metrics.pad;
		addRenderableWidget(EchoButtonWidget.styledBuilder(Component.translatable("echoreload.button.back"),
						b -> dismiss())
				.dimensions(bx, footerY, 56, btnH).build());
		bx += 56 + metrics.gap;
		addRenderableWidget(EchoButtonWidget.styledBuilder(Component.translatable("echoreload.crash.relaunch"),
						b -> onRelaunchClicked())
				.dimensions(bx, footerY, 72, btnH).build());
		bx += 72 + metrics.gap;
		addRenderableWidget(EchoButtonWidget.styledBuilder(Component.translatable("echoreload.crash.open_logs"),
						b -> OsCompat.openFolder(CrashReportCatalog.gameDir().resolve("logs")))
				.dimensions(bx, footerY, 80, btnH).build());
		bx += 80 + metrics.gap;
		// Anchored from the right edge, 200 px in, so it sits left of the 88 px hub button with 24
		// px between them.
		addRenderableWidget(EchoButtonWidget.styledBuilder(Component.translatable("echoreload.crash.copy_log"), b -> copyLog())
				.dimensions(metrics.screenW - metrics.pad - 200, footerY, 88, btnH).build());

		addRenderableWidget(EchoButtonWidget.styledBuilder(Component.translatable("echoreload.button.echo_reload"),
				b -> {
			if (minecraft != null) {
				minecraft.setScreen(new ModHubScreen(parent));
			}
				}).dimensions(metrics.screenW - metrics.pad - 88, footerY, 88, btnH).build());
	}

	private void toggleRawLog() {
		// Only visibility and the button's label and selection change; no widgets are rebuilt.
		rawLogExpanded = !rawLogExpanded;
		if (logOutput != null) {
			logOutput.visible = rawLogExpanded;
		}
		if (toggleLogButton != null) {
			toggleLogButton.setMessage(Component.translatable(
					rawLogExpanded ? "echoreload.crash.hide_log" : "echoreload.crash.show_log"));
			toggleLogButton.setSelected(rawLogExpanded);
		}
	}

	/**
	 * Keeps lines whose lower-cased text contains the query; an empty query keeps all of them.
	 */
	private void refreshLog() {
		if (logOutput == null) {
			return;
		}
		List<String> filtered = new ArrayList<>();
		for (String line : analysis.logLines()) {
			if (!searchQuery.isEmpty() && !line.toLowerCase(Locale.ROOT).contains(searchQuery)) {
				continue;
			}
			filtered.add(line);
		}
		// When nothing matches, or the log is empty, a single translated placeholder line keeps
		// the panel from being blank.
		if (filtered.isEmpty()) {
			filtered.add(Component.translatable("echoreload.logs.no_lines").getString());
		}
		logOutput.setLines(filtered);
	}

	private void copyLog() {
		if (minecraft != null) {
			// Copies the whole log joined with newlines, ignoring the current search filter.
			minecraft.keyboardHandler.setClipboard(String.join("\n", analysis.logLines()));
		}
	}

	private void onRelaunchClicked() {
		// With external restart disallowed, the game just stops without a relaunch attempt.
		if (!EchoReloadConfig.get().allowExternalRestart()) {
			if (minecraft != null) {
				minecraft.stop();
			}
			return;
		}
		switch (GameRelauncher.tryRelaunchAndExit()) {
			// These results mean no new process was started, so the game is stopped here; for any
			// other result this method does nothing more.
			case DISABLED, NO_SAVED_COMMAND, FAILED -> {
				if (minecraft != null) {
					minecraft.stop();
				}
			}
			default -> {
			}
		}
	}

	private void dismiss() {
		// Clears the pending crash and records a clean shutdown before returning to the parent
		// screen.
		CrashSessionTracker.clearPending();
		CrashSessionTracker.onCleanShutdown();
		if (minecraft != null) {
			minecraft.setScreen(parent);
		}
	}

	@Override
	public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
		metrics = UiMetrics.of(this.width, this.height);
		renderPanelBackground(context, mouseX, mouseY, delta);
		// A full-screen BG fill drawn over the panel background, so everything below draws on a
		// uniform base.
		context.fill(0, 0, this.width, this.height, UiTheme.BG);

		// Only the severity string "critical" gives the error color; any other value, including
		// null, gives the warning color.
		int headerColor = "critical".equals(analysis.severity()) ? UiTheme.ERROR : UiTheme.WARNING;
		EchoUi.drawHeader(context, this.font, metrics,
				Component.translatable("echoreload.crash.title").getString(), analysis.detailSubtitle());
		// A 2-pixel strip along the bottom edge of the header, colored by severity.
		context.fill(0, metrics.headerH - 2, this.width, metrics.headerH, headerColor);

		int leftW = metrics.analysisPanelWidth();
		int bodyTop = metrics.bodyTop();
		int bodyH = metrics.bodyHeight();
		int rightX = metrics.narrow ? metrics.pad : metrics.pad + leftW + metrics.gap;
		int rightW = metrics.screenW - rightX - metrics.pad;

		EchoUi.fillPanelAccent(context, metrics.pad, bodyTop, leftW, bodyH);
		renderAnalysisPanel(context, metrics.pad, bodyTop, leftW, bodyH, mouseX, mouseY);

		// The label and backdrop are drawn only when the log is expanded; the log widget itself is
		// drawn by super.render.
		if (rawLogExpanded && logOutput != null) {
			context.drawString(this.font, Component.translatable("echoreload.crash.raw_log").getString(),
					rightX, bodyTop - metrics.lineH - 2, UiTheme.TEXT_MUTED);
			EchoUi.fillPanel(context, rightX, bodyTop, rightW, bodyH);
		}

		String summary = analysis.summary();
		int sw = this.font.width(summary);
		// Centered horizontally: with width 400 and text width 120, x = 200 - 60 = 140.
		context.drawString(this.font, summary, this.width / 2 - sw / 2, metrics.headerH + 4,
				"critical".equals(analysis.severity()) ? UiTheme.ERROR : UiTheme.WARNING);

		EchoUi.drawFooter(context, metrics);
		// Widgets are drawn after the panels so they sit on top, and tooltips are drawn last of
		// all.
		super.render(context, mouseX, mouseY, delta);
		EchoTooltipScreen.renderDeferredTooltips(this, context, mouseX, mouseY);
	}

	private void renderAnalysisPanel(GuiGraphics context, int x, int y, int w, int h, int mouseX, int mouseY) {
		// Scissoring clips scrolled content to the panel. Each draw helper returns the next y,
		// which chains the sections.
		context.enableScissor(x, y, x + w, y + h);
		int cy = y + metrics.pad - (int) analysisScroll;
		cy = drawSectionTitle(context, x, cy, w, Component.translatable("echoreload.crash.summary").getString(), UiTheme.ACCENT);
		cy = drawWrapped(context, x + metrics.pad, cy, w - metrics.pad * 2, analysis.summary(),
				"critical".equals(analysis.severity()) ? UiTheme.ERROR : UiTheme.TEXT_PRIMARY);
		cy += metrics.gap;

		if (!analysis.suspectedMods().isEmpty()) {
			cy = drawSectionTitle(context, x, cy, w,
					Component.translatable("echoreload.crash.suspected_mods").getString(), UiTheme.WARNING);
			for (CrashAnalyzer.SuspectedMod mod : analysis.suspectedMods()) {
				int color = "critical".equals(mod.severity()) ? UiTheme.ERROR : UiTheme.WARNING;
				context.drawString(this.font,
						Component.translatable("echoreload.crash.suspected_mod_line",
								mod.displayName(), mod.modId()),
						x + metrics.pad, cy, color);
				cy += metrics.lineH + 2;
				cy = drawWrapped(context, x + metrics.pad + 4, cy, w - metrics.pad * 2 - 4,
						mod.reason(), UiTheme.TEXT_MUTED);
				cy += metrics.gap / 2;
			}
			cy += metrics.gap / 2;
		}

		if (!analysis.conflicts().isEmpty()) {
			cy = drawSectionTitle(context, x, cy, w, Component.translatable("echoreload.crash.conflicts").getString(), UiTheme.ERROR);
			for (CrashAnalyzer.ModConflict c : analysis.conflicts()) {
				context.drawString(this.font,
						Component.translatable("echoreload.crash.conflict_line", c.modA(), c.modB()),
						x + metrics.pad, cy, UiTheme.ERROR);
				cy += metrics.lineH + 2;
				cy = drawWrapped(context, x + metrics.pad + 4, cy, w - metrics.pad * 2 - 4, c.reason(), UiTheme.TEXT_MUTED);
				cy += metrics.gap / 2;
			}
			cy += metrics.gap / 2;
		}

		cy = drawSectionTitle(context, x, cy, w, Component.translatable("echoreload.crash.fixes").getString(), UiTheme.SUCCESS);
		// The fixes title is always drawn, even when there are no suggestions. Color is "error" →
		// ERROR, "warn" → WARNING, anything else → INFO.
		for (LogAnalyzer.Suggestion s : analysis.suggestions()) {
			int color = switch (s.severity()) {
				case "error" -> UiTheme.ERROR;
				case "warn" -> UiTheme.WARNING;
				default -> UiTheme.INFO;
			};
			context.drawString(this.font, s.title(), x + metrics.pad, cy, color, true);
			cy += metrics.lineH + 2;
			cy = drawWrapped(context, x + metrics.pad + 4, cy, w - metrics.pad * 2 - 4, s.detail(), UiTheme.TEXT_MUTED);
			cy += metrics.gap;
		}

		if (analysis.primarySource() != null) {
			cy = drawSectionTitle(context, x, cy, w, Component.translatable("echoreload.crash.source").getString(), UiTheme.TEXT_MUTED);
			Path src = analysis.primarySource();
			// Only the file name is shown, not the full path.
			context.drawString(this.font, src.getFileName().toString(), x + metrics.pad, cy, UiTheme.TEXT_MUTED, true);
			cy += metrics.lineH;
		}

		context.disableScissor();
		// Adding the scroll back gives the unscrolled height. With contentH 350 and h 200,
		// maxScroll is 150.
		int contentH = cy + (int) analysisScroll - y;
		maxScroll = Math.max(0, contentH - h);
		// Drawn only while hovered and scrollable, which also keeps maxScroll and contentH nonzero
		// for the divisions. With h 200 and contentH 350, the size argument is 57.
		if (maxScroll > 0 && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
			EchoUi.drawScrollbar(context, x + w - 5, y + 2, h - 4,
					analysisScroll / maxScroll, (int) (100.0 * h / contentH));
		}
	}

	private int drawSectionTitle(GuiGraphics context, int x, int y, int w, String title, int color) {
		context.drawString(this.font, title, x + metrics.pad, y, color, true);
		// A title takes one line plus 4 px of spacing.
		return y + metrics.lineH + 4;
	}

	/**
	 * Converts pixel width to a character budget via metrics, then advances one lineH per wrapped
	 * line.
	 */
	private int drawWrapped(GuiGraphics context, int x, int y, int maxW, String text, int color) {
		int chars = metrics.charsForWidth(maxW);
		for (String line : wrap(text, chars)) {
			context.drawString(this.font, line, x, y, color, true);
			y += metrics.lineH;
		}
		return y;
	}

	/**
	 * Greedy word wrap on single spaces; words are never split, so a word longer than maxChars
	 * gets a line of its own. Empty text yields no lines. With maxChars 10, "crash in mod loader"
	 * becomes "crash in" and "mod loader".
	 */
	private static List<String> wrap(String text, int maxChars) {
		List<String> lines = new ArrayList<>();
		String[] words = text.split(" ");
		StringBuilder line = new StringBuilder();
		for (String word : words) {
			// The +1 counts the joining space; a break happens only when the line already has
			// text.
			if (line.length() + word.length() + 1 > maxChars && !line.isEmpty()) {
				lines.add(line.toString());
				line = new StringBuilder();
			}
			if (!line.isEmpty()) {
				line.append(' ');
			}
			line.append(word);
		}
		if (!line.isEmpty()) {
			lines.add(line.toString());
		}
		return lines;
	}

	@Override
	protected boolean echoMouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		metrics = UiMetrics.of(this.width, this.height);
		int leftW = metrics.analysisPanelWidth();
		int bodyTop = metrics.bodyTop();
		int bodyH = metrics.bodyHeight();
		// Uses the same panel bounds as render. Scrolling outside the analysis panel returns
		// false, so the event stays unhandled here.
		if (mouseX >= metrics.pad && mouseX < metrics.pad + leftW && mouseY >= bodyTop && mouseY < bodyTop + bodyH) {
			// One notch moves 1.5 lines (13.5 px when lineH is 9). Scrolling up lowers the offset,
			// which stays between 0 and the last drawn maxScroll.
			analysisScroll = Math.min(maxScroll, Math.max(0, analysisScroll - verticalAmount * metrics.lineH * 1.5));
			return true;
		}
		return false;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
