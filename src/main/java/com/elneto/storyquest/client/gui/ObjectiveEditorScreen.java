/*
 * Edits one quest objective on a panel that writes straight into the Objective passed in as draft.
 * init lays out widgets by draft.type: a VISIT objective gets dimension, coordinate, radius and
 * marker controls, and any other type gets only the text box and a hint. Typed values are copied
 * back into the draft by captureFields before the widgets are rebuilt or the marker editor opens,
 * so nothing typed is lost. confirm reads the boxes again with trimming and passes the draft to
 * parent.applyObjective(index, draft). Cancel only switches back to the parent, and changes
 * already written into the draft stay on that object.
 */
package com.elneto.storyquest.client.gui;

import com.elneto.storyquest.client.StoryQuestClientConfig;
import com.elneto.storyquest.quest.MarkerIcon;
import com.elneto.storyquest.quest.Objective;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class ObjectiveEditorScreen extends Screen {
    private final QuestFormScreen parent;
    private final int index;
    /**
     * The objective being edited in place: the type toggle, useMyPosition, captureFields and
     * confirm all assign its fields directly.
     */
    private final Objective draft;
    /**
     * Only chooses the header text in render.
     */
    private final boolean isNew;

    private final List<Label> labels = new ArrayList<>();
    private int panelX, panelY, panelWidth, panelHeight;
    private int contentX, contentY, contentWidth;
    private EditBox textBox, dimensionBox, xBox, yBox, zBox, radiusBox;
    /**
     * A value of -1 means there is no marker summary to draw; only the VISIT layout sets it to a
     * real position.
     */
    private int markerSummaryX = -1, markerSummaryY;

    public ObjectiveEditorScreen(QuestFormScreen parent, int index, Objective draft, boolean isNew) {
        super(Component.translatable("storyquest.editor.objective_title"));
        this.parent = parent;
        this.index = index;
        this.draft = draft;
        this.isNew = isNew;
    }

    @Override
    protected void init() {
        // The panel is capped at 400x270 but shrinks to keep an 8px margin on each side of small
        // windows.
        panelWidth = Math.min(400, width - 16);
        panelHeight = Math.min(270, height - 16);
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        contentX = panelX + 16;
        contentY = panelY + 38;
        contentWidth = panelWidth - 32;
        // init runs again on every rebuildWidgets and resize, so old labels and box references are
        // dropped first; for non-VISIT types the boxes stay null, which the null checks in
        // captureFields and useMyPosition depend on.
        labels.clear();
        textBox = dimensionBox = xBox = yBox = zBox = radiusBox = null;
        markerSummaryX = -1;

        int y = contentY;
        addRenderableWidget(Button.builder(typeLabel(), button -> {
            // Save the typed values before toggling, because rebuildWidgets recreates every box
            // from the draft's values.
            captureFields();
            // Only VISIT becomes MANUAL; any other type becomes VISIT.
            draft.type = draft.type == Objective.Type.VISIT ? Objective.Type.MANUAL : Objective.Type.VISIT;
            rebuildWidgets();
        }).bounds(contentX, y, 150, 18).build());
        y += 26;
        labels.add(new Label(contentX, y + 5, Component.translatable("storyquest.editor.field.objective_text")));
        textBox = addEditBox(contentX + 96, y, contentWidth - 96, draft.text, 200);
        y += 26;

        if (draft.type == Objective.Type.VISIT) {
            labels.add(new Label(contentX, y + 5, Component.translatable("storyquest.editor.field.dimension")));
            dimensionBox = addEditBox(contentX + 96, y, contentWidth - 96, draft.normalizeDimension(), 100);
            y += 26;

            // Three boxes with two 4px gaps share the width after the 96px label column; for
            // example, a contentWidth of 368 gives (368 - 96 - 8) / 3 = 88.
            int coordinateWidth = (contentWidth - 96 - 8) / 3;
            labels.add(new Label(contentX, y + 5, Component.translatable("storyquest.editor.field.coordinates")));
            xBox = addEditBox(contentX + 96, y, coordinateWidth, format(draft.x), 32);
            yBox = addEditBox(contentX + 96 + coordinateWidth + 4, y, coordinateWidth, format(draft.y), 32);
            zBox = addEditBox(contentX + 96 + (coordinateWidth + 4) * 2, y, coordinateWidth, format(draft.z), 32);
            y += 26;

            labels.add(new Label(contentX, y + 5, Component.translatable("storyquest.editor.field.radius")));
            radiusBox = addEditBox(contentX + 96, y, 60, format(draft.radius), 10);
            addRenderableWidget(Button.builder(Component.translatable("storyquest.editor.my_position"), button -> useMyPosition())
                    .bounds(contentX + 164, y, 120, 18).build());
            y += 26;

            labels.add(new Label(contentX, y + 5, Component.translatable("storyquest.editor.field.marker")));
            addRenderableWidget(Button.builder(Component.translatable("storyquest.editor.marker_button"), button -> openMarkerEditor())
                    .bounds(contentX + 96, y, 120, 18).build());
            // The summary starts 6px to the right of the 120px marker button and is drawn in
            // render.
            markerSummaryX = contentX + 96 + 126;
            markerSummaryY = y + 3;
            y += 26;
            int buttonY = panelY + panelHeight - 26;
            // The visit hint is added only if it ends at least 10px above the OK/Cancel row.
            if (y + 10 < buttonY) labels.add(new Label(contentX, y, Component.translatable("storyquest.editor.hint.visit")));
        } else {
            labels.add(new Label(contentX, y, Component.translatable("storyquest.editor.hint.manual")));
        }

        int buttonY = panelY + panelHeight - 26;
        addRenderableWidget(Button.builder(Component.translatable("storyquest.button.ok"), button -> confirm())
                .bounds(panelX + panelWidth - 16 - 70, buttonY, 70, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("storyquest.button.cancel"), button -> cancel())
                .bounds(panelX + panelWidth - 16 - 70 - 80, buttonY, 76, 18).build());
    }

    /**
     * A null value shows as empty text, and the returned box is already registered as a widget of
     * this screen.
     */
    private EditBox addEditBox(int x, int y, int width, String value, int max) {
        EditBox box = new EditBox(font, x, y, width, 18, Component.empty());
        box.setMaxLength(max);
        box.setValue(value == null ? "" : value);
        return addRenderableWidget(box);
    }

    private Component typeLabel() {
        Component type = Component.translatable(draft.type.translationKey());
        return Component.translatable("storyquest.editor.type_label", type);
    }

    /**
     * Does nothing when there is no player. The position is written into the draft and mirrored
     * into the boxes, so a later captureFields or confirm reads the same values back; the radius
     * is left unchanged.
     */
    private void useMyPosition() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        draft.dimension = player.level().dimension().location().toString();
        draft.x = player.getX(); draft.y = player.getY(); draft.z = player.getZ();
        if (dimensionBox != null) dimensionBox.setValue(draft.dimension);
        if (xBox != null) xBox.setValue(format(draft.x));
        if (yBox != null) yBox.setValue(format(draft.y));
        if (zBox != null) zBox.setValue(format(draft.z));
    }

    private void captureFields() {
        if (textBox != null) draft.text = textBox.getValue();
        if (draft.type == Objective.Type.VISIT) {
            if (dimensionBox != null) draft.dimension = dimensionBox.getValue();
            draft.x = parseDouble(xBox, draft.x);
            draft.y = parseDouble(yBox, draft.y);
            draft.z = parseDouble(zBox, draft.z);
            // The radius is clamped to 0.5..512: "1000" gives 512, "0" gives 0.5, and unparseable
            // text keeps the previous radius.
            draft.radius = Math.max(0.5, Math.min(512, parseDouble(radiusBox, draft.radius)));
        }
    }

    private void openMarkerEditor() {
        // Capture first so the draft holds what was typed while another screen is shown, since
        // init rebuilds the boxes from draft values whenever it runs again.
        captureFields();
        if (minecraft != null) minecraft.setScreen(new MarkerEditorScreen(this, draft, draft.copy()));
    }

    private void confirm() {
        // The text is trimmed, and blank text falls back to a numbered default that counts from
        // one, so index 2 becomes objective 3.
        draft.text = textBox == null ? draft.text : textBox.getValue().trim();
        if (draft.text.isBlank()) draft.text = Component.translatable("storyquest.editor.objective", index + 1).getString();
        if (draft.type == Objective.Type.VISIT) {
            // Unlike captureFields, confirm trims the dimension.
            if (dimensionBox != null) draft.dimension = dimensionBox.getValue().trim();
            draft.x = parseDouble(xBox, draft.x);
            draft.y = parseDouble(yBox, draft.y);
            draft.z = parseDouble(zBox, draft.z);
            draft.radius = Math.max(0.5, Math.min(512, parseDouble(radiusBox, draft.radius)));
        }
        // The parent receives this same draft object.
        parent.applyObjective(index, draft);
        if (minecraft != null) minecraft.setScreen(parent);
    }

    private void cancel() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public void onClose() {
        cancel();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int accent = StoryQuestClientConfig.accentColor();
        graphics.fill(panelX - 1, panelY - 1, panelX + panelWidth + 1, panelY + panelHeight + 1, accent);
        // Keeps the configured panel RGB but forces its alpha to 0xF0.
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight,
                (StoryQuestClientConfig.panelColor() & 0x00FFFFFF) | 0xF0000000);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + 30, 0x30FFFFFF);
        graphics.fill(panelX, panelY + 30, panelX + panelWidth, panelY + 31, accent);
        Component header = isNew
                ? Component.translatable("storyquest.editor.new_objective_title")
                : Component.translatable("storyquest.editor.objective_title_number", index + 1);
        graphics.drawString(font, header, contentX, panelY + 9, accent, true);

        for (Label label : labels) graphics.drawString(font, label.text(), label.x(), label.y(), 0xFFA8ADBC, false);
        if (draft.type == Objective.Type.VISIT && markerSummaryX >= 0) {
            if (!draft.markerVisible) {
                graphics.drawString(font, Component.translatable("storyquest.editor.marker_hidden"), markerSummaryX, markerSummaryY, 0xFF6A6F80, false);
            } else {
                // A missing icon is shown as CHECK.
                MarkerIcon icon = draft.markerIcon == null ? MarkerIcon.CHECK : draft.markerIcon;
                MarkerIcons.draw(graphics, icon, markerSummaryX, markerSummaryY - 4, 16, draft.markerColor, 1.0F);
                String text = MarkerEditorScreen.formatColor(draft.markerColor) + "  " + draft.markerLabel();
                // The summary text starts after the 16px icon plus a 4px gap and is cut at the
                // content's right edge, with no less than 30px left for it.
                int maxWidth = Math.max(30, contentX + contentWidth - (markerSummaryX + 20));
                text = font.plainSubstrByWidth(text, maxWidth);
                graphics.drawString(font, text, markerSummaryX + 20, markerSummaryY, 0xFFA8ADBC, false);
            }
        }
        // Widgets are drawn last, on top of the panel and labels.
        for (Renderable renderable : this.renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private record Label(int x, int y, Component text) {
    }

    private static double parseDouble(EditBox box, double fallback) {
        if (box == null) return fallback;
        // The text is trimmed before parsing, and any text that cannot be parsed keeps the
        // fallback.
        try { return Double.parseDouble(box.getValue().trim()); } catch (NumberFormatException exception) { return fallback; }
    }

    private static String format(double value) {
        // Values within 0.0001 of a whole number print without decimals; others print with two
        // decimals and a dot under Locale.ROOT. For example, 64.00005 gives "64" and 12.5 gives
        // "12.50".
        if (Math.abs(value - Math.rint(value)) < 0.0001) return Long.toString((long) Math.rint(value));
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
