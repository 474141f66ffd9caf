/*
 * Edits one quest across four tabs and sends it to the server on save. `init` sizes the panel,
 * adds the tab strip and the save/cancel row, then builds only the current tab's widgets. Each
 * widget writes into `draft` through its responder, so `rebuildWidgets` (tab switch, scroll,
 * removal) shows the same values again. Conditions and objectives are edited on sub-screens that
 * return here, and objectives come back through `applyObjective`. `save` normalizes and checks the
 * id, deletes the old id on rename, sends the quest, updates the parent's local list and returns
 * to the parent.
 */
package com.elneto.storyquest.client.gui;

import com.elneto.storyquest.client.StoryQuestClientConfig;
import com.elneto.storyquest.network.QuestPayloads;
import com.elneto.storyquest.quest.MarkerIcon;
import com.elneto.storyquest.quest.Objective;
import com.elneto.storyquest.quest.Quest;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Four tabbed editor for a single quest. Live {@link EditBox} widgets write
 * straight into the draft on every keystroke, so tab switches are safe and the
 * current tab's widgets are simply rebuilt from the draft.
 */
public class QuestFormScreen extends Screen {
    /**
     * Constant order sets the left-to-right order of the tab buttons, and each key is the
     * translation key for that button's label.
     */
    private enum Tab {
        MAIN("storyquest.editor.tab.main"),
        TEXT("storyquest.editor.tab.text"),
        OBJECTIVES("storyquest.editor.tab.objectives"),
        SCRIPT("storyquest.editor.tab.script");

        private final String key;

        Tab(String key) {
            this.key = key;
        }
    }

    /**
     * Static text collected by the build methods and drawn by `render` every frame.
     */
    private record Label(int x, int y, Component text) {
    }

    private final QuestEditorScreen parent;
    private final Quest draft;
    /**
     * Id at the time the screen was opened, compared in `save` to detect a rename and handed to
     * sub-screens through `originalId()`.
     */
    private final String originalId;

    /**
     * Kept so `render` can deactivate the button of the active tab.
     */
    private final Map<Tab, Button> tabButtons = new EnumMap<>(Tab.class);
    private final List<Label> labels = new ArrayList<>();
    /**
     * `init` never resets this field, so a rebuild or a return from a sub-screen reopens the same
     * tab.
     */
    private Tab tab = Tab.MAIN;
    private Component error;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentBottom;
    /**
     * Index of the first objective shown; `objectiveRowsTop` and `objectiveRows` are set by
     * `buildObjectives` and read by `render` and `mouseScrolled`.
     */
    private int objectiveScroll;
    private int objectiveRowsTop;
    private int objectiveRows;

    public QuestFormScreen(QuestEditorScreen parent, Quest quest) {
        super(Component.translatable("storyquest.editor.form_title", quest.id));
        this.parent = parent;
        this.draft = quest;
        this.originalId = quest.id;
        // Runs before `init`, so every widget is filled from the sanitized values.
        quest.sanitize();
    }

    @Override
    protected void init() {
        // The panel is capped at 520x336 and keeps an 8px margin on smaller screens. For example,
        // width 400 gives panelWidth 384 and panelX 8. Content is inset 16px, starts below the
        // title and tabs, and ends above the save/cancel row.
        panelWidth = Math.min(520, width - 16);
        panelHeight = Math.min(336, height - 16);
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        contentX = panelX + 16;
        contentWidth = panelWidth - 32;
        contentY = panelY + 48;
        contentBottom = panelY + panelHeight - 32;
        // `init` runs again on every rebuild, and these two collections belong to this class, so
        // they are emptied here to avoid duplicate labels and stale buttons.
        labels.clear();
        tabButtons.clear();

        Tab[] tabs = Tab.values();
        // Tabs share the content width with 4px gaps. For example, contentWidth 488 gives (488 -
        // 12) / 4 = 119px per tab.
        int tabWidth = (contentWidth - 4 * (tabs.length - 1)) / tabs.length;
        for (int index = 0; index < tabs.length; index++) {
            Tab value = tabs[index];
            Button button = addRenderableWidget(Button.builder(Component.translatable(value.key),
                            widget -> switchTab(value))
                    .bounds(contentX + index * (tabWidth + 4), panelY + 26, tabWidth, 18).build());
            tabButtons.put(value, button);
        }

        // Save sits at the right edge, and cancel sits 82px further left (78 wide plus a 4px gap).
        int bottom = panelY + panelHeight - 26;
        addRenderableWidget(Button.builder(Component.translatable("storyquest.button.save"), button -> save())
                .bounds(panelX + panelWidth - 16 - 76, bottom, 76, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("storyquest.button.cancel"), button -> cancel())
                .bounds(panelX + panelWidth - 16 - 76 - 82, bottom, 78, 18).build());

        // Only the selected tab's widgets exist at any time; the others are rebuilt from `draft`
        // when chosen.
        switch (tab) {
            case MAIN -> buildMain();
            case TEXT -> buildText();
            case OBJECTIVES -> buildObjectives();
            case SCRIPT -> buildScript();
        }
    }

    private void buildMain() {
        int gap = 12;
        int labelWidth = 84;
        // The left column takes 55% of the width minus the gap, at least 150px, and the right
        // column gets the rest, at least 90px. For example, contentWidth 488 gives left 261 and
        // right 215.
        int leftWidth = Math.max(150, (contentWidth - gap) * 55 / 100);
        int rightX = contentX + leftWidth + gap;
        int rightWidth = Math.max(90, contentWidth - leftWidth - gap);
        int y = contentY;

        labels.add(new Label(contentX, y + 5, Component.translatable("storyquest.editor.field.id")));
        addEditBox(contentX + labelWidth, y, leftWidth - labelWidth, draft.id, value -> draft.id = value, 64);
        y += 22;
        labels.add(new Label(contentX, y + 5, Component.translatable("storyquest.editor.field.title")));
        addEditBox(contentX + labelWidth, y, leftWidth - labelWidth, draft.title, value -> draft.title = value, 200);
        y += 22;
        labels.add(new Label(contentX, y + 5, Component.translatable("storyquest.editor.field.chapter")));
        addEditBox(contentX + labelWidth, y, leftWidth - labelWidth, draft.chapter, value -> draft.chapter = value, 100);
        y += 22;
        labels.add(new Label(contentX, y + 5, Component.translatable("storyquest.editor.field.order")));
        // A non-numeric entry such as "" or "-" makes `parseInt` return the current order, so
        // partial typing leaves `draft.order` unchanged.
        addEditBox(contentX + labelWidth, y, 50, Integer.toString(draft.order),
                value -> draft.order = parseInt(value, draft.order), 6);
        y += 22;

        // The description box fills the right column's height but stays within 44 to 96px.
        int descHeight = Math.max(44, Math.min(96, contentBottom - 48 - (contentY + 12)));
        labels.add(new Label(rightX, contentY, Component.translatable("storyquest.editor.field.description")));
        addMultiLine(rightX, contentY + 12, rightWidth, descHeight, draft.description,
                value -> draft.description = value);

        // Flags start below whichever ends lower: the four left fields (contentY + 94) or the
        // description box (contentY + 12 + descHeight + 6).
        int flagsTop = Math.max(y + 6, contentY + 12 + descHeight + 6);
        int flagWidth = (contentWidth - 6) / 2;
        addFlagButton(contentX, flagsTop, flagWidth, "storyquest.editor.flag.visible",
                () -> draft.visible, () -> draft.visible = !draft.visible);
        addFlagButton(contentX + flagWidth + 6, flagsTop, flagWidth, "storyquest.editor.flag.manual_start",
                () -> draft.manualStart, () -> draft.manualStart = !draft.manualStart);
        addFlagButton(contentX, flagsTop + 20, flagWidth, "storyquest.editor.flag.auto_start",
                () -> draft.autoStart, () -> draft.autoStart = !draft.autoStart);
        addFlagButton(contentX + flagWidth + 6, flagsTop + 20, flagWidth, "storyquest.editor.flag.auto_complete",
                () -> draft.autoComplete, () -> draft.autoComplete = !draft.autoComplete);

        // Prerequisites / gating / scope live on a sub-screen.
        int conditionsY = flagsTop + 46;
        // The button is only added when it fits above the content bottom, so very short screens
        // show neither it nor the summary.
        if (conditionsY < contentBottom - 10) {
            addRenderableWidget(Button.builder(Component.translatable("storyquest.editor.conditions_button"),
                            button -> openConditions())
                    .bounds(contentX, conditionsY, 150, 18).build());
            labels.add(new Label(contentX + 158, conditionsY + 5, conditionSummary()));
        }
    }

    /**
     * Builds a one-line summary of the conditions: required quest count (wording depends on
     * `requireAll`), hidden-until-available, shared scope and branch name, joined with a middle
     * dot. It returns the "none" text when no part applies.
     */
    private Component conditionSummary() {
        List<String> parts = new ArrayList<>();
        if (!draft.requiredQuests.isEmpty()) {
            parts.add(Component.translatable(draft.requireAll
                    ? "storyquest.editor.conditions.summary_after"
                    : "storyquest.editor.conditions.summary_any", draft.requiredQuests.size()).getString());
        }
        if (draft.hideUntilAvailable) {
            parts.add(Component.translatable("storyquest.editor.conditions.summary_hidden").getString());
        }
        if (draft.scope == Quest.Scope.SHARED) {
            parts.add(Component.translatable("storyquest.editor.conditions.summary_shared").getString());
        }
        if (!draft.branch.isBlank()) {
            parts.add(Component.translatable("storyquest.editor.conditions.summary_branch", draft.branch).getString());
        }
        if (parts.isEmpty()) {
            return Component.translatable("storyquest.editor.conditions.summary_none");
        }
        return Component.literal(String.join("  \u00b7  ", parts));
    }

    private void openConditions() {
        if (minecraft != null) {
            // Passing this screen lets the conditions screen return here; that reruns `init`,
            // which refreshes the summary from `draft`.
            minecraft.setScreen(new QuestConditionsScreen(this, draft));
        }
    }

    /**
     * Package-level accessors used by the sub-screens opened from this one.
     */
    List<Quest> allQuests() {
        return parent.allQuests();
    }

    String originalId() {
        return originalId;
    }

    private void buildText() {
        int y = contentY;
        labels.add(new Label(contentX, y + 5, Component.translatable("storyquest.editor.field.narrator")));
        addEditBox(contentX + 96, y, contentWidth - 96, draft.narrator, value -> draft.narrator = value, 100);
        y += 24;

        // Intro and outro split the height left under the narrator row, less 51px for their
        // labels, gaps and the hint, each clamped to 32 to 56px. For example, 200px left gives 149
        // / 2 = 74, clamped to 56.
        int boxHeight = clampBox((contentBottom - y - 51) / 2, 32, 56);
        labels.add(new Label(contentX, y, Component.translatable("storyquest.editor.field.intro")));
        addMultiLine(contentX, y + 12, contentWidth, boxHeight, draft.intro, value -> draft.intro = value);
        y += 12 + boxHeight + 8;
        labels.add(new Label(contentX, y, Component.translatable("storyquest.editor.field.outro")));
        addMultiLine(contentX, y + 12, contentWidth, boxHeight, draft.outro, value -> draft.outro = value);
        y += 12 + boxHeight + 8;
        labels.add(new Label(contentX, y, Component.translatable("storyquest.editor.hint.pages")));
    }

    /**
     * Rows are 24px tall, and at least one row is always laid out. Scroll is clamped so the last
     * page is full. For example, 10 objectives with 6 rows allow scroll 0 to 4.
     */
    private void buildObjectives() {
        labels.add(new Label(contentX, contentY + 2,
                Component.translatable("storyquest.editor.objectives_header", draft.objectives.size())));
        objectiveRowsTop = contentY + 18;
        int addButtonHeight = 20;
        int available = contentBottom - objectiveRowsTop - addButtonHeight - 4;
        objectiveRows = Math.max(1, available / 24);
        int maxScroll = Math.max(0, draft.objectives.size() - objectiveRows);
        objectiveScroll = Math.max(0, Math.min(objectiveScroll, maxScroll));

        // Buttons are created only for visible rows, so each rebuild after a scroll or removal
        // rebinds them to the right objectives.
        int shown = Math.min(objectiveRows, Math.max(0, draft.objectives.size() - objectiveScroll));
        for (int index = 0; index < shown; index++) {
            // The index is fixed at build time; it stays correct because every change to the list
            // or the scroll rebuilds the widgets.
            final int objectiveIndex = objectiveScroll + index;
            int rowY = objectiveRowsTop + index * 24;
            addRenderableWidget(Button.builder(Component.translatable("storyquest.button.edit_short"),
                            button -> openObjective(objectiveIndex))
                    .bounds(contentX + contentWidth - 66, rowY + 1, 44, 18).build());
            addRenderableWidget(Button.builder(Component.literal("X"),
                            button -> removeObjective(objectiveIndex))
                    .bounds(contentX + contentWidth - 20, rowY + 1, 20, 18).build());
        }
        // Passing the current size makes `openObjective` treat it as a new objective.
        addRenderableWidget(Button.builder(Component.translatable("storyquest.button.add_objective"),
                        button -> openObjective(draft.objectives.size()))
                .bounds(contentX, objectiveRowsTop + objectiveRows * 24 + 2, 120, 18).build());
    }

    private void buildScript() {
        int y = contentY;
        // Same split as the text tab, but each command box is clamped to 40 to 70px.
        int boxHeight = clampBox((contentBottom - y - 51) / 2, 40, 70);
        labels.add(new Label(contentX, y, Component.translatable("storyquest.editor.field.start_commands")));
        addMultiLine(contentX, y + 12, contentWidth, boxHeight, draft.startCommands,
                value -> draft.startCommands = value);
        y += 12 + boxHeight + 8;
        labels.add(new Label(contentX, y, Component.translatable("storyquest.editor.field.complete_commands")));
        addMultiLine(contentX, y + 12, contentWidth, boxHeight, draft.completeCommands,
                value -> draft.completeCommands = value);
        y += 12 + boxHeight + 8;
        labels.add(new Label(contentX, y, Component.translatable("storyquest.editor.hint.commands")));
    }

    private static int clampBox(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The null value becomes empty. The responder is attached after `setValue`, so filling the box
     * does not write back into `draft`.
     */
    private void addEditBox(int x, int y, int width, String value, Consumer<String> responder, int maxLength) {
        EditBox box = new EditBox(font, x, y, width, 18, Component.empty());
        // Must precede `setValue`, because `EditBox` truncates the value to the current max length
        // (default 32), which would cut longer titles.
        box.setMaxLength(maxLength);
        box.setValue(value == null ? "" : value);
        box.setResponder(responder);
        addRenderableWidget(box);
    }

    private void addMultiLine(int x, int y, int width, int height, String value, Consumer<String> responder) {
        MultiLineEditBox box = new MultiLineEditBox(font, x, y, width, height, Component.empty(), Component.empty());
        // Set before `setValue` for the same reason, so stored text up to 4000 characters is shown
        // whole. The listener is attached afterwards, so filling does not call it.
        box.setCharacterLimit(4000);
        box.setValue(value == null ? "" : value);
        box.setValueListener(responder);
        addRenderableWidget(box);
    }

    /**
     * The click toggles the draft flag, then re-reads it through the getter, so the checkbox label
     * always shows the stored value.
     */
    private void addFlagButton(int x, int y, int width, String key, BooleanSupplier getter, Runnable toggler) {
        Button button = Button.builder(flagLabel(key, getter.getAsBoolean()), widget -> {
            toggler.run();
            widget.setMessage(flagLabel(key, getter.getAsBoolean()));
        }).bounds(x, y, width, 18).build();
        addRenderableWidget(button);
    }

    private static Component flagLabel(String key, boolean value) {
        return Component.literal(value ? "[\u2714] " : "[  ] ").append(Component.translatable(key));
    }

    /**
     * `rebuildWidgets` reruns `init`, which builds the widgets for the newly stored tab.
     */
    private void switchTab(Tab value) {
        tab = value;
        rebuildWidgets();
    }

    /**
     * Any index outside the list counts as new. A new objective gets numbered default text and,
     * when a player exists, the player's dimension and position; an existing one is copied, so the
     * editor changes `draft` only through `applyObjective`. New objectives are given index size,
     * which `applyObjective` appends.
     */
    private void openObjective(int index) {
        boolean isNew = index < 0 || index >= draft.objectives.size();
        Objective objective;
        if (isNew) {
            objective = new Objective();
            objective.text = Component.translatable("storyquest.editor.new_objective", draft.objectives.size() + 1)
                    .getString();
            if (Minecraft.getInstance().player != null) {
                LocalPlayer player = Minecraft.getInstance().player;
                objective.dimension = player.level().dimension().location().toString();
                objective.x = player.getX();
                objective.y = player.getY();
                objective.z = player.getZ();
            }
        } else {
            objective = draft.objectives.get(index).copy();
        }
        if (minecraft != null) {
            minecraft.setScreen(new ObjectiveEditorScreen(this, isNew ? draft.objectives.size() : index,
                    objective, isNew));
        }
    }

    /**
     * Clamps the scroll to the shortened list before rebuilding, so the last page stays full.
     */
    private void removeObjective(int index) {
        if (index >= 0 && index < draft.objectives.size()) {
            draft.objectives.remove(index);
            objectiveScroll = Math.max(0, Math.min(objectiveScroll,
                    Math.max(0, draft.objectives.size() - objectiveRows)));
            rebuildWidgets();
        }
    }

    /** Stores an edited objective at its index, or appends it when the index is out of range. */
    public void applyObjective(int index, Objective objective) {
        // No widgets are rebuilt here; the list refreshes when this screen is shown again and
        // `init` runs.
        if (index >= 0 && index < draft.objectives.size()) {
            draft.objectives.set(index, objective);
        } else {
            draft.objectives.add(objective);
        }
    }

    /**
     * The id is trimmed and lowercased with `Locale.ROOT` so the result does not depend on the
     * user's locale. An invalid or already taken id sets `error`, which `render` shows in the
     * header, and keeps the screen open.
     */
    private void save() {
        error = null;
        String id = draft.id == null ? "" : draft.id.trim().toLowerCase(Locale.ROOT);
        if (!Quest.isValidId(id)) {
            error = Component.translatable("storyquest.message.invalid_id");
            return;
        }
        // Compares the normalized id, so changing "intro" to " Town_Hall " yields "town_hall",
        // which counts as a rename.
        boolean renamed = !id.equals(originalId);
        if (renamed && parent.contains(id)) {
            error = Component.translatable("storyquest.message.duplicate_id", id);
            return;
        }
        // Stored before `sanitize` and `save()`, so both the payload and the local list use the
        // normalized id.
        draft.id = id;
        draft.sanitize();
        if (renamed && parent.contains(originalId)) {
            // On rename, delete the quest under its old id before saving under the new one.
            PacketDistributor.sendToServer(new QuestPayloads.DeleteQuest(originalId));
            parent.removeLocal(originalId);
        }
        // `upsert` updates the parent's list right away, without waiting for any reply from the
        // server.
        PacketDistributor.sendToServer(new QuestPayloads.SaveQuest(draft.save()));
        parent.upsert(draft);
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Sends nothing; changes already written into the `draft` object are not undone here.
     */
    private void cancel() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Escape takes the cancel path.
     */
    @Override
    public void onClose() {
        cancel();
    }

    /**
     * Keeps a single-player world running while the editor is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Draws the accent border, the panel with its alpha forced, the header band, labels, objective
     * rows and separator, then the widgets. The final loop draws renderables directly instead of
     * calling `super.render`, which would paint the background a second time.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int accent = StoryQuestClientConfig.accentColor();
        graphics.fill(panelX - 1, panelY - 1, panelX + panelWidth + 1, panelY + panelHeight + 1, accent);
        // Keeps the configured RGB and forces alpha 0xF0 (240), so the panel is nearly opaque
        // whatever the config alpha is.
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight,
                (StoryQuestClientConfig.panelColor() & 0xFFFFFF) | 0xF0000000);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + 44, 0x30FFFFFF);
        graphics.fill(panelX, panelY + 44, panelX + panelWidth, panelY + 45, accent);
        graphics.drawString(font, Component.translatable("storyquest.editor.form_title", draft.id),
                contentX, panelY + 9, accent, true);
        if (error != null) {
            // Right-aligned on the title line so it does not cover the quest title.
            graphics.drawString(font, error, contentX + contentWidth - font.width(error), panelY + 9,
                    0xFFFF6B6B, false);
        }
        for (Label label : labels) {
            graphics.drawString(font, label.text(), label.x(), label.y(), 0xFFA8ADBC, false);
        }
        if (tab == Tab.OBJECTIVES) {
            drawObjectiveRows(graphics);
        }
        // Updated every frame, so the disabled tab button always marks the current tab.
        for (Map.Entry<Tab, Button> entry : tabButtons.entrySet()) {
            entry.getValue().active = entry.getKey() != tab;
        }
        graphics.fill(panelX, contentBottom + 4, panelX + panelWidth, contentBottom + 5, 0x30FFFFFF);
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Each row shows a 1-based number, the translated type and the text, cut to leave 72px for the
     * edit and X buttons. VISIT rows add a second line with the coordinates and radius, plus a
     * marker icon (CHECK when none is set) when the marker is visible.
     */
    private void drawObjectiveRows(GuiGraphics graphics) {
        if (draft.objectives.isEmpty()) {
            graphics.drawString(font, Component.translatable("storyquest.editor.no_objectives"),
                    contentX, objectiveRowsTop + 4, 0xFF8A8FA0, false);
            return;
        }
        int shown = Math.min(objectiveRows, draft.objectives.size() - objectiveScroll);
        for (int index = 0; index < shown; index++) {
            int objectiveIndex = objectiveScroll + index;
            int rowY = objectiveRowsTop + index * 24;
            Objective objective = draft.objectives.get(objectiveIndex);
            String type = Component.translatable(objective.type.translationKey()).getString();
            String line = (objectiveIndex + 1) + ". [" + type + "] " + objective.displayText();
            graphics.drawString(font, font.plainSubstrByWidth(line, contentWidth - 72),
                    contentX, rowY + 6, 0xFFD8D8DE, false);
            if (objective.type == Objective.Type.VISIT) {
                String coords = String.format(Locale.ROOT, "%.0f %.0f %.0f  r=%.0f",
                        objective.x, objective.y, objective.z, objective.radius);
                if (objective.markerVisible) {
                    MarkerIcon icon = objective.markerIcon == null ? MarkerIcon.CHECK : objective.markerIcon;
                    MarkerIcons.draw(graphics, icon, contentX, rowY + 13, 10, objective.markerColor, 0.9F);
                }
                graphics.drawString(font, coords, contentX + 14, rowY + 16, 0xFF6A6F80, false);
            }
        }
        // Shows the visible range beside the add button. For example, scroll 4 with 6 rows of 10
        // objectives gives "5-10 / 10".
        if (draft.objectives.size() > objectiveRows) {
            String more = (objectiveScroll + 1) + "-" + (objectiveScroll + shown) + " / " + draft.objectives.size();
            graphics.drawString(font, more, contentX + contentWidth - font.width(more) - 70,
                    objectiveRowsTop + objectiveRows * 24 + 7, 0xFF6A6F80, false);
        }
    }

    /**
     * Moves one row per wheel event whatever its size, upward for positive scrollY. The event is
     * consumed on the objectives tab whenever the list overflows, even at either end, and widgets
     * are rebuilt only when the position actually changes.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (tab == Tab.OBJECTIVES && draft.objectives.size() > objectiveRows) {
            int maxScroll = draft.objectives.size() - objectiveRows;
            int next = Math.max(0, Math.min(maxScroll, objectiveScroll + (scrollY > 0 ? -1 : 1)));
            if (next != objectiveScroll) {
                objectiveScroll = next;
                rebuildWidgets();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Trims before parsing; empty, non-numeric or out-of-int-range input returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
