/*
 * Shows the client's cached quests as a scrollable list grouped under chapter headers, next to a
 * details pane for one selected quest, and sends track or start requests to the server. init lays
 * out the panel and buttons and builds the row list. Each frame, render rebuilds that list
 * whenever ClientQuestCache reports a new version, then draws the list and details and updates the
 * buttons. Clicks and wheel input over the list change selectedId and scroll, which both draw
 * methods read. All quest state is read from ClientQuestCache; Track and Accept only send payloads
 * to the server.
 */
package com.elneto.storyquest.client.gui;

import com.elneto.storyquest.client.ClientQuestCache;
import com.elneto.storyquest.client.StoryQuestClientConfig;
import com.elneto.storyquest.network.QuestPayloads;
import com.elneto.storyquest.quest.Objective;
import com.elneto.storyquest.quest.Quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** Player-facing journal: a chapter-grouped quest list plus a details pane. */
public class QuestJournalScreen extends Screen {
    /**
     * Pixel height of every list row, header or quest. Drawing, click hit-testing and the scroll
     * limit all multiply or divide by it, so they line up only while all three use it.
     */
    private static final int ROW_HEIGHT = 18;

    /** A row in the flattened list — either a chapter header or a quest entry. */
    private record Row(String questId, String chapter, boolean header) {}

    /**
     * Flattened list in cache order. A header row is inserted whenever the trimmed chapter differs
     * from the previous quest's, so a chapter whose quests are not next to each other in the cache
     * gets more than one header.
     */
    private final List<Row> rows = new ArrayList<>();
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int listWidth;
    /**
     * Vertical pixel offset into the list, kept within 0..maxScroll().
     */
    private int scroll;
    /**
     * Quest id shown in the details pane; stays null when the cache has no quests.
     */
    private String selectedId;
    /**
     * Cache version at the last rebuild; render compares it each frame so rows are rebuilt only
     * when the cache changed.
     */
    private int seenVersion = -1;

    /**
     * Kept as fields so render can switch their active state, label and visibility every frame.
     */
    private Button trackButton;
    private Button acceptButton;

    public QuestJournalScreen() {
        super(Component.translatable("storyquest.journal.title"));
    }

    @Override
    protected void init() {
        // The panel is at most 540x320 but keeps a 10-pixel margin on each side in smaller
        // windows; e.g. a 400-wide window gives a 380-wide panel.
        this.panelWidth = Math.min(540, this.width - 20);
        this.panelHeight = Math.min(320, this.height - 20);
        this.panelX = (this.width - this.panelWidth) / 2;
        this.panelY = (this.height - this.panelHeight) / 2;
        // The list column is a third of the panel clamped to 120..180; a 540 panel gives 180, and
        // a 300 panel gives 100, raised to 120.
        this.listWidth = Math.max(120, Math.min(180, this.panelWidth / 3));

        // Recording the version before the rebuild stops the first render from rebuilding again.
        this.seenVersion = ClientQuestCache.version();
        rebuildRows();

        // All three buttons share a row 26 pixels above the panel bottom, placed right to left:
        // Close, then Track 96 pixels further left, then Accept another 96 to the left of that.
        int buttonY = this.panelY + this.panelHeight - 26;
        addRenderableWidget(Button.builder(Component.translatable("storyquest.button.close"),
                        button -> onClose())
                .bounds(this.panelX + this.panelWidth - 78, buttonY, 70, 18).build());
        this.trackButton = addRenderableWidget(Button.builder(
                        Component.translatable("storyquest.journal.track"), button -> toggleTrack())
                .bounds(this.panelX + this.panelWidth - 78 - 96, buttonY, 90, 18).build());
        this.acceptButton = addRenderableWidget(Button.builder(
                        Component.translatable("storyquest.journal.accept"), button -> accept())
                .bounds(this.panelX + this.panelWidth - 78 - 96 - 96, buttonY, 90, 18).build());
    }

    /**
     * Rebuilds rows from the cache order, then repairs the selection and scroll so they stay valid
     * after quests appear or disappear.
     */
    private void rebuildRows() {
        this.rows.clear();
        String lastChapter = null;
        for (Quest quest : ClientQuestCache.quests()) {
            // Null and padded chapters are normalised, so " Intro" and "Intro" share one header,
            // and null and blank both fall into the no-chapter group.
            String chapter = quest.chapter == null ? "" : quest.chapter.trim();
            // lastChapter starts null, which equals no string, so the first quest always gets a
            // header.
            if (!chapter.equals(lastChapter)) {
                this.rows.add(new Row("", chapter, true));
                lastChapter = chapter;
            }
            this.rows.add(new Row(quest.id, "", false));
        }

        // Drops a selection whose quest is no longer in the cache.
        if (this.selectedId != null && ClientQuestCache.get(this.selectedId) == null) {
            this.selectedId = null;
        }
        // Fallback selection is the tracked quest if the cache has it, otherwise the first quest
        // row; with no quests it stays null.
        if (this.selectedId == null) {
            String tracked = ClientQuestCache.tracked();
            if (!tracked.isBlank() && ClientQuestCache.get(tracked) != null) {
                this.selectedId = tracked;
            } else {
                for (Row row : this.rows) {
                    if (!row.header()) {
                        this.selectedId = row.questId();
                        break;
                    }
                }
            }
        }
        // Scroll is clamped again because the list may have shrunk.
        this.scroll = Math.max(0, Math.min(this.scroll, maxScroll()));
    }

    /**
     * Largest scroll offset is total row height minus the visible list height, never below zero;
     * e.g. 20 rows in a 320-high panel gives 360 - 242 = 118.
     */
    private int maxScroll() {
        // This height must match the list height used by drawQuestList, mouseClicked and
        // mouseScrolled.
        int visibleHeight = this.panelHeight - 78;
        return Math.max(0, this.rows.size() * ROW_HEIGHT - visibleHeight);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Polling the version here is how the open screen picks up cache updates.
        if (this.seenVersion != ClientQuestCache.version()) {
            this.seenVersion = ClientQuestCache.version();
            rebuildRows();
        }

        renderBackground(graphics, mouseX, mouseY, partialTick);

        int accent = StoryQuestClientConfig.accentColor();
        int panelColor = StoryQuestClientConfig.panelColor();
        // Forces the configured panel colour to alpha 0xF0, so the panel is nearly opaque whatever
        // alpha the config supplies.
        int opaquePanel = (panelColor & 0x00FFFFFF) | 0xF0000000;
        graphics.fill(this.panelX - 1, this.panelY - 1,
                this.panelX + this.panelWidth + 1, this.panelY + this.panelHeight + 1, accent);
        graphics.fill(this.panelX, this.panelY,
                this.panelX + this.panelWidth, this.panelY + this.panelHeight, opaquePanel);
        // Faint 24-pixel title bar, followed by a one-pixel accent line under it.
        graphics.fill(this.panelX, this.panelY,
                this.panelX + this.panelWidth, this.panelY + 24, 0x30FFFFFF);
        graphics.fill(this.panelX, this.panelY + 24,
                this.panelX + this.panelWidth, this.panelY + 25, accent);

        graphics.drawString(this.font, this.title, this.panelX + 10, this.panelY + 8, accent, true);
        // Number of quest rows, so one per quest, drawn right-aligned in the title bar.
        String summary = Long.toString(rows.stream().filter(row -> !row.header()).count());
        graphics.drawString(this.font, summary,
                this.panelX + this.panelWidth - 10 - this.font.width(summary),
                this.panelY + 8, 0xFF8A8FA0, false);

        drawQuestList(graphics, mouseX, mouseY);
        drawDetails(graphics);

        // Track can only be clicked for an active quest, and its label reads Untrack when that
        // quest is already tracked. Accept shows only for a quest that is not active, not
        // completed, marked manualStart, and that canStart allows.
        Quest selected = ClientQuestCache.get(this.selectedId);
        boolean active = selected != null && ClientQuestCache.isActive(selected.id);
        boolean tracked = selected != null && selected.id.equals(ClientQuestCache.tracked());
        this.trackButton.active = active;
        this.trackButton.setMessage(Component.translatable(tracked
                ? "storyquest.journal.untrack" : "storyquest.journal.track"));
        this.acceptButton.visible = selected != null && !active
                && !ClientQuestCache.isCompleted(selected.id)
                && selected.manualStart
                && ClientQuestCache.canStart(selected);

        // Widgets are drawn after all panel fills so the buttons sit on top.
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Rows are laid out from listY minus scroll; the scissor clips rows that are cut by the top or
     * bottom edge.
     */
    private void drawQuestList(GuiGraphics graphics, int mouseX, int mouseY) {
        int listX = this.panelX + 8;
        int listY = this.panelY + 34;
        int listHeight = this.panelHeight - 78;
        graphics.fill(listX, listY, listX + this.listWidth, listY + listHeight, 0x40000000);
        graphics.enableScissor(listX, listY, listX + this.listWidth, listY + listHeight);

        int y = listY - this.scroll;
        for (Row row : this.rows) {
            // Only rows overlapping the visible band are drawn, but y still advances for every row
            // so positions stay aligned with click indices.
            if (y + ROW_HEIGHT >= listY && y <= listY + listHeight) {
                if (row.header()) {
                    String label = row.chapter().isBlank()
                            ? Component.translatable("storyquest.journal.no_chapter").getString()
                            : row.chapter();
                    graphics.drawString(this.font,
                            this.font.plainSubstrByWidth(label, this.listWidth - 8),
                            listX + 4, y + 5, 0xFF8A8FA0, false);
                    graphics.fill(listX + 4, y + 16,
                            listX + this.listWidth - 4, y + 17, 0x40FFFFFF);
                } else {
                    // A quest row whose id is gone from the cache draws nothing but still takes up
                    // its height.
                    Quest quest = ClientQuestCache.get(row.questId());
                    if (quest != null) {
                        boolean selected = quest.id.equals(this.selectedId);
                        // The hover highlight shows only when the row is not selected; the
                        // selected row gets a brighter fill and an accent bar at its left edge.
                        boolean hovered = mouseX >= listX && mouseX < listX + this.listWidth
                                && mouseY >= y && mouseY < y + ROW_HEIGHT;
                        if (selected) {
                            graphics.fill(listX, y, listX + this.listWidth, y + ROW_HEIGHT, 0x50FFFFFF);
                            graphics.fill(listX, y, listX + 2, y + ROW_HEIGHT, StoryQuestClientConfig.accentColor());
                        } else if (hovered) {
                            graphics.fill(listX, y, listX + this.listWidth, y + ROW_HEIGHT, 0x20FFFFFF);
                        }
                        String marker;
                        int markerColor;
                        // Marker priority is completed, then active, then blocked when canStart is
                        // false, otherwise available.
                        if (ClientQuestCache.isCompleted(quest.id)) {
                            marker = "✔";
                            markerColor = 0xFF7CD992;
                        } else if (ClientQuestCache.isActive(quest.id)) {
                            marker = "●";
                            markerColor = StoryQuestClientConfig.accentColor();
                        } else if (!ClientQuestCache.canStart(quest)) {
                            marker = "✖";
                            markerColor = 0xFFFF6B6B;
                        } else {
                            marker = "○";
                            markerColor = 0xFF9A9FB0;
                        }
                        graphics.drawString(this.font, marker, listX + 6, y + 5, markerColor, false);
                        // Title width leaves 24 pixels for the marker column and padding.
                        graphics.drawString(this.font,
                                this.font.plainSubstrByWidth(quest.title, this.listWidth - 24),
                                listX + 18, y + 5, selected ? 0xFFFFFFFF : 0xFFD8D8DE, false);
                    }
                }
            }
            y += ROW_HEIGHT;
        }
        graphics.disableScissor();
    }

    /**
     * Draws the selected quest from the top down, moving y after each section, so later sections
     * move down when earlier ones are present.
     */
    private void drawDetails(GuiGraphics graphics) {
        int detailX = this.panelX + this.listWidth + 20;
        // The details column runs from 20 pixels right of the list to 10 pixels short of the
        // panel's right edge.
        int detailWidth = (this.panelX + this.panelWidth - 10) - detailX;
        Quest quest = ClientQuestCache.get(this.selectedId);
        if (quest == null) {
            graphics.drawString(this.font, Component.translatable("storyquest.journal.empty"),
                    detailX, this.panelY + 44, 0xFF8A8FA0, false);
            graphics.drawString(this.font, Component.translatable("storyquest.journal.empty_hint"),
                    detailX, this.panelY + 60, 0xFF6A6F80, false);
            return;
        }

        graphics.drawString(this.font, this.font.plainSubstrByWidth(quest.title, detailWidth),
                detailX, this.panelY + 38, StoryQuestClientConfig.accentColor(), true);

        // State checks are ordered so completed and active win over a branch lock, and a branch
        // lock wins over unmet requirements.
        boolean branchLocked = ClientQuestCache.branchLocked(quest);
        String stateLabel;
        int stateColor;
        if (ClientQuestCache.isCompleted(quest.id)) {
            stateLabel = Component.translatable("storyquest.journal.state.completed").getString();
            stateColor = 0xFF7CD992;
        } else if (ClientQuestCache.isActive(quest.id)) {
            stateLabel = Component.translatable("storyquest.journal.state.active").getString();
            stateColor = StoryQuestClientConfig.accentColor();
        } else if (branchLocked) {
            stateLabel = Component.translatable("storyquest.journal.state.branch_locked").getString();
            stateColor = 0xFFFF9B6B;
        } else if (!ClientQuestCache.requirementsMet(quest)) {
            stateLabel = Component.translatable("storyquest.journal.state.locked").getString();
            stateColor = 0xFFFF6B6B;
        } else {
            stateLabel = Component.translatable("storyquest.journal.state.available").getString();
            stateColor = 0xFF9A9FB0;
        }
        // Shared scope only adds a tag to the label; the colour still comes from the state.
        if (quest.scope == Quest.Scope.SHARED) {
            stateLabel = stateLabel + "  ·  "
                    + Component.translatable("storyquest.journal.shared").getString();
        }
        // Chapter and state share one line, cut to the column width.
        String chapter = quest.chapter.isBlank()
                ? Component.translatable("storyquest.journal.no_chapter").getString() : quest.chapter;
        graphics.drawString(this.font,
                this.font.plainSubstrByWidth(chapter + "  ·  " + stateLabel, detailWidth),
                detailX, this.panelY + 53, stateColor, false);

        graphics.fill(detailX, this.panelY + 66,
                detailX + detailWidth, this.panelY + 67, 0x40FFFFFF);
        int y = this.panelY + 74;

        if (!quest.requiredQuests.isEmpty()) {
            // requireAll picks the header meaning every listed quest is needed, rather than any
            // one.
            String headerKey = quest.requireAll
                    ? "storyquest.journal.requirements" : "storyquest.journal.requirements_any";
            graphics.drawString(this.font, Component.translatable(headerKey), detailX, y, 0xFF8A8FA0, false);
            y += 13;
            // At most four requirements are listed, and the rest are summed up as "+N"; e.g. six
            // requirements show four lines, then "+2".
            int shown = Math.min(quest.requiredQuests.size(), 4);
            for (int i = 0; i < shown; i++) {
                String requiredId = quest.requiredQuests.get(i);
                // A required id that is not in the cache shows a translated placeholder name, but
                // its done mark still comes from isCompleted.
                Quest required = ClientQuestCache.get(requiredId);
                String name = required == null
                        ? Component.translatable("storyquest.journal.requirement_unknown").getString()
                        : required.title;
                boolean done = ClientQuestCache.isCompleted(requiredId);
                String prefix = done ? "✔ " : "• ";
                graphics.drawString(this.font, this.font.plainSubstrByWidth(prefix + name, detailWidth),
                        detailX, y, done ? 0xFF7CD992 : 0xFFD8D8DE, false);
                y += 11;
            }
            if (quest.requiredQuests.size() > shown) {
                graphics.drawString(this.font, "+" + (quest.requiredQuests.size() - shown),
                        detailX, y, 0xFF8A8FA0, false);
                y += 11;
            }
            y += 4;
        }

        if (branchLocked) {
            Quest winner = ClientQuestCache.branchWinner(quest);
            // The line shows "???" when branchWinner returns null.
            String winnerName = winner == null ? "???" : winner.title;
            String line = Component.translatable("storyquest.journal.branch_chosen", winnerName).getString();
            graphics.drawString(this.font, this.font.plainSubstrByWidth(line, detailWidth),
                    detailX, y, 0xFFFF9B6B, false);
            y += 13;
        }

        if (!quest.objectives.isEmpty()) {
            graphics.drawString(this.font, Component.translatable("storyquest.journal.objectives"),
                    detailX, y, 0xFF8A8FA0, false);
            y += 13;
            // Up to seven objectives are drawn. Index i is passed to isObjectiveDone, so done
            // flags match objectives by their position in the list.
            int shown = Math.min(quest.objectives.size(), 7);
            for (int i = 0; i < shown; i++) {
                Objective objective = quest.objectives.get(i);
                boolean done = ClientQuestCache.isObjectiveDone(quest.id, i);
                String prefix = done ? "✔ " : "• ";
                graphics.drawString(this.font,
                        this.font.plainSubstrByWidth(prefix + objective.displayText(), detailWidth),
                        detailX, y, done ? 0xFF7CD992 : 0xFFD8D8DE, false);
                y += 11;
            }
            if (quest.objectives.size() > shown) {
                graphics.drawString(this.font, "+" + (quest.objectives.size() - shown),
                        detailX, y, 0xFF8A8FA0, false);
                y += 11;
            }
            y += 4;
        }

        // The description wraps to the column width and fills only the space left above the button
        // row, at 10 pixels per line, dropping the lines that don't fit; e.g. with 120 pixels
        // left, 12 lines are drawn.
        if (!quest.description.isBlank()) {
            List<FormattedCharSequence> lines = this.font.split(
                    Component.literal(quest.description), detailWidth);
            int linesAvailable = Math.max(0, (this.panelY + this.panelHeight - 56 - y) / 10);
            for (int i = 0; i < Math.min(lines.size(), linesAvailable); i++) {
                graphics.drawString(this.font, lines.get(i), detailX, y, 0xFFB8BCC8, false);
                y += 10;
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons take priority over list selection.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // Only the primary mouse button selects rows.
        if (button != 0) {
            return false;
        }
        int listX = this.panelX + 8;
        int listY = this.panelY + 34;
        int listHeight = this.panelHeight - 78;
        if (mouseX < listX || mouseX >= listX + this.listWidth
                || mouseY < listY || mouseY >= listY + listHeight) {
            return false;
        }
        // Row index comes from the scrolled offset; e.g. scroll 30 and a click 10 pixels below
        // listY gives (10 + 30) / 18 = 2, the third row. Clicks on header rows select nothing.
        int index = (int) ((mouseY - listY + this.scroll) / ROW_HEIGHT);
        if (index >= 0 && index < this.rows.size()) {
            Row row = this.rows.get(index);
            if (!row.header()) {
                this.selectedId = row.questId();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int listX = this.panelX + 8;
        int listY = this.panelY + 34;
        if (mouseX >= listX && mouseX < listX + this.listWidth
                && mouseY >= listY && mouseY < listY + this.panelHeight - 78) {
            // Each wheel step moves one row height. A positive scrollY (up) lowers the offset, and
            // the result is clamped to 0..maxScroll().
            this.scroll = Math.max(0, Math.min(maxScroll(), this.scroll - (int) Math.round(scrollY * ROW_HEIGHT)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Sends the selected active quest's id to track it, or an empty id when it is already the
     * tracked quest; does nothing for missing or inactive quests.
     */
    private void toggleTrack() {
        Quest quest = ClientQuestCache.get(this.selectedId);
        if (quest == null || !ClientQuestCache.isActive(quest.id)) {
            return;
        }
        String id = quest.id.equals(ClientQuestCache.tracked()) ? "" : quest.id;
        PacketDistributor.sendToServer(new QuestPayloads.TrackQuest(id));
    }

    /**
     * Asks the server to start the selected quest; render shows the Accept button only when the
     * quest qualifies.
     */
    private void accept() {
        Quest quest = ClientQuestCache.get(this.selectedId);
        if (quest == null) {
            return;
        }
        PacketDistributor.sendToServer(new QuestPayloads.StartQuest(quest.id));
    }

    /**
     * The journal does not pause the game while it is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
