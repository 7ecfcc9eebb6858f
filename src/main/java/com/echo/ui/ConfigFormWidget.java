/*
 * Shows a scrollable form of labelled inputs for a configuration document. load builds one toggle
 * per boolean field and one text input per other field, and hands each one to a caller-supplied
 * register callback. Inputs are matched to fields by order: the n-th boolean field maps to the
 * n-th toggle, and the n-th non-boolean field maps to the n-th text input. getFields,
 * syncWidgetValues and repositionInputs each walk fields with two separate counters to keep that
 * mapping. Input callbacks write edits back into fields, and scrolling moves the inputs by
 * recomputing their positions.
 */
package com.echo.ui;

import com.echo.core.config.ConfigDocument;
import com.echo.core.config.ConfigField;
import com.echo.core.config.ConfigFieldType;
import com.echo.platform.WidgetDimensions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class ConfigFormWidget extends EchoClickableWidget {

    /**
     * Inputs built in load take their height from metrics.inputH, so setMetrics must run before
     * load for those heights to apply.
     */
    private UiMetrics metrics = UiMetrics.of(400, 240);

    private final List<ConfigField> fields = new ArrayList<>();
    private final List<EchoTextFieldWidget> textInputs = new ArrayList<>();
    private final List<BooleanToggleWidget> booleanToggles = new ArrayList<>();
    /**
     * Pixel offset of the content, kept between 0 and maxScroll by the scroll handler.
     */
    private double scrollOffset;
    /**
     * When false, render shows a message instead of rows, and no inputs exist.
     */
    private boolean structured = true;

    public ConfigFormWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public void setMetrics(UiMetrics metrics) {
        // Null falls back to metrics derived from the widget's current size.
        this.metrics = metrics != null ? metrics : UiMetrics.of(width, height);
    }

    public void load(ConfigDocument document, Consumer<EchoTextFieldWidget> registerTextField,
                     Consumer<BooleanToggleWidget> registerBooleanToggle) {
        fields.clear();
        clearInputs();
        structured = document.structured();
        if (document.structured()) {
            fields.addAll(document.fields());
            rebuildInputs(registerTextField, registerBooleanToggle);
        }
        // Scroll is reset and inputs placed right away, because they are created at 0,0 with a
        // placeholder width.
        scrollOffset = 0;
        repositionInputs();
    }

    /**
     * Builds a new list that takes each field's current value from its matching widget; a field
     * with no matching widget keeps its stored value.
     */
    public List<ConfigField> getFields() {
        List<ConfigField> out = new ArrayList<>();
        int textIndex = 0;
        int boolIndex = 0;
        for (ConfigField f : fields) {
            if (f.type() == ConfigFieldType.BOOLEAN) {
                if (boolIndex < booleanToggles.size()) {
                    out.add(f.withValue(booleanToggles.get(boolIndex).getValue()));
                    boolIndex++;
                } else {
                    out.add(f);
                }
            } else {
                if (textIndex < textInputs.size()) {
                    out.add(f.withValue(textInputs.get(textIndex).getValue()));
                    textIndex++;
                } else {
                    out.add(f);
                }
            }
        }
        return out;
    }

    private void rebuildInputs(Consumer<EchoTextFieldWidget> registerTextField,
                               Consumer<BooleanToggleWidget> registerBooleanToggle) {
        for (int i = 0; i < fields.size(); i++) {
            ConfigField field = fields.get(i);
            if (field.type() == ConfigFieldType.BOOLEAN) {
                // Copies the index for the callback, which replaces the field at that index so
                // fields tracks the toggle's state.
                int fieldIndex = i;
                BooleanToggleWidget toggle = new BooleanToggleWidget(0, 0, 100, metrics.inputH, field.boolValue(),
                    val -> fields.set(fieldIndex, fields.get(fieldIndex).withValue(val ? "true" : "false")));
                booleanToggles.add(toggle);
                registerBooleanToggle.accept(toggle);
            } else {
                EchoTextFieldWidget input = new EchoTextFieldWidget(Minecraft.getInstance().font, 0, 0, 100, metrics.inputH,
                    Component.literal(field.path()));
                // Allows values up to 2048 characters.
                input.setMaxLength(2048);
                input.setValue(field.value());

                if (field.type() == ConfigFieldType.NUMBER) {
                    // Accepts an optional leading minus, digits and at most one dot. "-3.5", "-"
                    // and "." pass, and "1e3" is rejected. Empty text is allowed so the box can be
                    // cleared.
                    input.setFilter(s -> s.isEmpty() || s.matches("-?\\d*\\.?\\d*"));
                }

                int fieldIndex = i;
                // Each edit is written back into fields at this row's index.
                input.setResponder(text -> fields.set(fieldIndex, fields.get(fieldIndex).withValue(text)));
                textInputs.add(input);
                registerTextField.accept(input);
            }
        }
    }

    private void clearInputs() {
        textInputs.clear();
        booleanToggles.clear();
    }

    public List<EchoTextFieldWidget> getTextInputs() {
        return textInputs;
    }

    public List<BooleanToggleWidget> getBooleanToggles() {
        return booleanToggles;
    }

    /**
     * Swaps in new field values without rebuilding widgets, matching them by order. If the new
     * document has more fields of one kind than there are widgets, the extra fields get no input.
     * Unstructured documents are ignored.
     */
    public void applyFromDocument(ConfigDocument document) {
        if (!document.structured()) return;
        fields.clear();
        fields.addAll(document.fields());
        syncWidgetValues();
        repositionInputs();
    }

    private void syncWidgetValues() {
        int textIndex = 0;
        int boolIndex = 0;
        for (ConfigField f : fields) {
            if (f.type() == ConfigFieldType.BOOLEAN) {
                // Sets the toggle silently so its callback does not write back into fields while
                // they are being replaced.
                if (boolIndex < booleanToggles.size()) booleanToggles.get(boolIndex).setValueSilent(f.boolValue());
                boolIndex++;
            } else {
                if (textIndex < textInputs.size()) {
                    textInputs.get(textIndex).setValue(f.value());
                    textIndex++;
                }
            }
        }
    }

    private record FieldLayout(int labelX, int labelW, int inputX, int inputW) {}

    /**
     * Sizes the label column to the widest label plus padding, clamped between a scaled minimum of
     * at least 56 px and 48% of the width. For example, with scale 1, pad 6, widest label 120 and
     * width 300, the bounds are 60 and 144, giving 126.
     */
    private FieldLayout computeFieldLayout(Font tr) {
        int maxLabelPx = 0;
        for (ConfigField field : fields) {
            maxLabelPx = Math.max(maxLabelPx, tr.width(field.label()));
        }
        int minLabelW = Math.max(56, Math.round(60f * metrics.scale));
        int maxLabelW = Math.max(minLabelW, Math.round(width * 0.48f));
        int labelW = Mth.clamp(maxLabelPx + metrics.pad, minLabelW, maxLabelW);
        int labelX = getX() + metrics.pad;
        int inputX = labelX + labelW + metrics.gap;
        // The input column takes the remaining width but never less than 72 px, so on a narrow
        // widget it can run past the right edge.
        int inputW = Math.max(72, getX() + width - inputX - metrics.pad);
        return new FieldLayout(labelX, labelW, inputX, inputW);
    }

    /**
     * Places rows fieldRow apart, starting gap below the top and shifted up by the scroll. Each
     * input sits 2 px below its row top and is hidden when its row lies entirely outside the
     * widget's vertical span, which makes mouseClicked skip it.
     */
    public void repositionInputs() {
        if (fields.isEmpty()) return;
        Font tr = Minecraft.getInstance().font;
        FieldLayout layout = computeFieldLayout(tr);
        // Truncated to whole pixels, the same way render offsets its labels, so labels and inputs
        // stay aligned.
        int scroll = (int) scrollOffset;
        int y = getY() + metrics.gap;

        int textIndex = 0;
        int boolIndex = 0;
        for (ConfigField field : fields) {
            int rowY = y - scroll;
            // A row stays visible if any part overlaps. For example, with top 50, height 100 and
            // fieldRow 24, a row at y=30 reaches 54 and is shown.
            boolean rowVisible = rowY + metrics.fieldRow > getY() && rowY < getY() + height;
            if (field.type() == ConfigFieldType.BOOLEAN) {
                if (boolIndex < booleanToggles.size()) {
                    BooleanToggleWidget toggle = booleanToggles.get(boolIndex);
                    toggle.setPosition(layout.inputX(), rowY + 2);
                    WidgetDimensions.resize(toggle, layout.inputW(), metrics.inputH);
                    toggle.visible = rowVisible;
                }
                boolIndex++;
            } else {
                if (textIndex < textInputs.size()) {
                    EchoTextFieldWidget input = textInputs.get(textIndex);
                    input.setPosition(layout.inputX(), rowY + 2);
                    WidgetDimensions.resize(input, layout.inputW(), metrics.inputH);
                    input.visible = rowVisible;
                    textIndex++;
                }
            }
            y += metrics.fieldRow;
        }
    }

    /**
     * Counts rows plus one gap above and one below. For example, 10 fields at fieldRow 24 with gap
     * 4 give 248, and with height 200 the maximum scroll is 48.
     */
    private int contentHeight() {
        return fields.size() * metrics.fieldRow + metrics.gap * 2;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight() - height);
    }

    @Override
    protected void renderEcho(GuiGraphics context, int mouseX, int mouseY, float delta) {
        EchoUi.fillPanel(context, getX(), getY(), width, height);

        // The unstructured message takes precedence over the empty-form message.
        if (!structured) {
            Font tr = Minecraft.getInstance().font;
            context.drawCenteredString(tr, Component.translatable("echoreload.config.unstructured").getString(),
                getX() + width / 2, getY() + height / 2 - 4, UiTheme.TEXT_MUTED);
            return;
        }
        if (fields.isEmpty()) {
            Font tr = Minecraft.getInstance().font;
            context.drawCenteredString(tr, Component.translatable("echoreload.config.none").getString(),
                getX() + width / 2, getY() + height / 2 - 4, UiTheme.TEXT_MUTED);
            return;
        }

        // Clips labels to the widget bounds so rows that are partly scrolled out are cut off.
        context.enableScissor(getX(), getY(), getX() + width, getY() + height);
        Font tr = Minecraft.getInstance().font;
        FieldLayout layout = computeFieldLayout(tr);
        // Labels are shortened to the number of characters that fit the label column minus its
        // padding.
        int labelMaxChars = metrics.charsForWidth(layout.labelW() - metrics.pad);
        int y = getY() + metrics.gap - (int) scrollOffset;
        for (ConfigField field : fields) {
            // Rows fully outside the view are skipped, but y still advances so later rows keep
            // their positions.
            if (y + metrics.fieldRow < getY() || y > getY() + height) {
                y += metrics.fieldRow;
                continue;
            }
            String label = EchoUi.truncateText(field.label(), labelMaxChars);
            context.drawString(tr, label, layout.labelX(), y + 5, UiTheme.TEXT_MUTED, true);
            y += metrics.fieldRow;
        }
        context.disableScissor();

        if (maxScroll() > 0) {
            double ratio = maxScroll() > 0 ? scrollOffset / maxScroll() : 0;
            // The thumb size is passed as the percentage of content visible; for example, 200 of
            // 248 px gives 80.
            EchoUi.drawScrollbar(context, getX() + width - 4, getY() + 2, height - 4, ratio, (int)(100.0 * height / contentHeight()));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        // Text inputs get the click first, then toggles; only visible inputs are tried, and the
        // first one that consumes the click ends the search.
        for (EchoTextFieldWidget input : textInputs) {
            if (input.visible && input.mouseClicked(mouseX, mouseY, button)) return true;
        }
        for (BooleanToggleWidget toggle : booleanToggles) {
            if (toggle.visible && toggle.mouseClicked(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    protected boolean echoMouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // The wheel is declined while the pointer is over a text input, leaving the event for that
        // input.
        for (EchoTextFieldWidget input : textInputs) {
            if (input.isMouseOver(mouseX, mouseY)) return false;
        }
        // Each wheel unit moves the view by 1.5 lines, for example 15 px when lineH is 10. A
        // positive amount lowers the offset to show earlier rows, and the result is clamped to the
        // valid range.
        scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset - verticalAmount * metrics.lineH * 1.5));
        // Inputs are moved so they follow the new offset.
        repositionInputs();
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput builder) {
        this.defaultButtonNarrationText(builder);
    }
}
