/*
 * Edits a quest's prerequisites, require-all/any mode, hide-until-available flag, scope and branch
 * on a copy of that quest. The constructor builds a sorted list of candidate quests from the
 * parent, leaving out the quest itself. On the left is a searchable, scrollable list: clicking a
 * row toggles its id in draft.requiredQuests, and required ids with no matching candidate appear
 * first as missing rows. The buttons and branch box on the right write straight into the draft.
 * done sanitizes the draft and checks for a dependency cycle among the parent's quests; it shows
 * an error and stays open on a cycle, and otherwise copies the conditions into the target.
 */
package com.elneto.storyquest.client.gui;

import com.elneto.storyquest.client.StoryQuestClientConfig;
import com.elneto.storyquest.quest.Quest;
import com.elneto.storyquest.quest.QuestConditions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Dedicated management interface for quest dependencies and activation policy.
 *
 * <p>The screen edits a disconnected draft so Cancel leaves the quest untouched.
 * The conditions are applied to the quest when Done is pressed.</p>
 */
public class QuestConditionsScreen extends Screen {
    /**
     * Row height is used both to draw rows and to turn a click's Y position back into a row index.
     */
    private static final int ROW_HEIGHT = 20;
    private final QuestFormScreen parent;
    private final Quest target;
    private final Quest draft;
    private final List<Label> labels = new ArrayList<>();
    /**
     * The candidates that can be selected as prerequisites, sorted once in the constructor.
     */
    private final List<Quest> allQuests;

    private int panelX, panelY, panelWidth, panelHeight;
    private int contentX, contentY, contentWidth, contentBottom;
    private int listX, listY, listWidth, listHeight, rightX, rightWidth;
    /**
     * Index of the first visible row; drawList and mouseScrolled clamp it, and a change in the
     * search resets it to 0.
     */
    private int scroll;
    /**
     * Holds trimmed, lowercased text and outlives init, which seeds the rebuilt search box from
     * it.
     */
    private String search = "";
    private EditBox searchBox;
    private EditBox branchBox;
    private Button modeButton;
    private Button hideButton;
    private Button scopeButton;
    /**
     * Set only by done when a cycle is found.
     */
    private Component error;

    public QuestConditionsScreen(QuestFormScreen parent, Quest quest) {
        super(Component.translatable("storyquest.editor.conditions_title"));
        this.parent = parent;
        this.target = quest;
        this.draft = quest.copy();
        this.allQuests = parent.allQuests();
        // Both the quest's current id and the parent's original id are removed, so a quest whose
        // id is being changed cannot be picked as its own prerequisite.
        this.allQuests.removeIf(existing -> existing.id.equals(quest.id)
                || existing.id.equals(parent.originalId()));
        // Sorted by chapter ignoring case, then by order, then by title ignoring case.
        this.allQuests.sort(Comparator.comparing((Quest candidate) -> candidate.chapter.toLowerCase(Locale.ROOT))
                .thenComparingInt(candidate -> candidate.order)
                .thenComparing(candidate -> candidate.title.toLowerCase(Locale.ROOT)));
    }

    @Override
    protected void init() {
        panelWidth = Math.min(540, width - 16);
        panelHeight = Math.min(300, height - 16);
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        contentX = panelX + 14;
        contentWidth = panelWidth - 28;
        contentY = panelY + 36;
        int buttonY = panelY + panelHeight - 26;
        contentBottom = buttonY - 6;
        int gap = 12;
        // The list takes 55% of the content width, kept between 150 and 260: a width of 512 gives
        // 281, which becomes 260, and a width of 300 gives 165.
        listWidth = Math.max(150, Math.min(260, contentWidth * 55 / 100));
        rightX = contentX + listWidth + gap;
        // The right column is at least 80 wide, even where that reaches past the panel.
        rightWidth = Math.max(80, contentX + contentWidth - rightX);

        labels.clear();
        labels.add(new Label(contentX, contentY, Component.translatable("storyquest.editor.conditions.requirements")));
        labels.add(new Label(rightX, contentY, Component.translatable("storyquest.editor.conditions.mode")));
        labels.add(new Label(rightX, contentY + 32, Component.translatable("storyquest.editor.conditions.visibility")));
        labels.add(new Label(rightX, contentY + 64, Component.translatable("storyquest.editor.conditions.scope")));
        labels.add(new Label(rightX, contentY + 96, Component.translatable("storyquest.editor.conditions.branch")));

        int searchY = contentY + 13;
        searchBox = new EditBox(font, contentX, searchY, listWidth, 18, Component.empty());
        searchBox.setMaxLength(64);
        searchBox.setValue(search);
        searchBox.setResponder(value -> {
            // The search is normalized here so that matchesSearch only lowercases the candidate
            // side; the list jumps back to the top.
            search = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            scroll = 0;
        });
        addRenderableWidget(searchBox);

        modeButton = addRenderableWidget(Button.builder(modeLabel(), button -> {
            draft.requireAll = !draft.requireAll;
            button.setMessage(modeLabel());
        }).bounds(rightX, contentY + 13, rightWidth, 18).build());
        hideButton = addRenderableWidget(Button.builder(hideLabel(), button -> {
            draft.hideUntilAvailable = !draft.hideUntilAvailable;
            button.setMessage(hideLabel());
        }).bounds(rightX, contentY + 44, rightWidth, 18).build());
        scopeButton = addRenderableWidget(Button.builder(scopeLabel(), button -> {
            draft.scope = draft.scope == Quest.Scope.SHARED ? Quest.Scope.SOLO : Quest.Scope.SHARED;
            button.setMessage(scopeLabel());
        }).bounds(rightX, contentY + 76, rightWidth, 18).build());
        branchBox = new EditBox(font, rightX, contentY + 108, rightWidth, 18, Component.empty());
        branchBox.setMaxLength(64);
        branchBox.setValue(draft.branch == null ? "" : draft.branch);
        // The branch is stored on every keystroke, and done reads the box once more.
        branchBox.setResponder(value -> draft.branch = value == null ? "" : value);
        addRenderableWidget(branchBox);

        // Empties the requirements on the draft at once; the target is unchanged until Done.
        addRenderableWidget(Button.builder(Component.translatable("storyquest.editor.conditions.clear"), button -> draft.requiredQuests.clear())
                .bounds(contentX, buttonY, 88, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("storyquest.button.done"), button -> done())
                .bounds(panelX + panelWidth - 14 - 70, buttonY, 70, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("storyquest.button.cancel"), button -> cancel())
                .bounds(panelX + panelWidth - 14 - 70 - 76, buttonY, 70, 18).build());

        listY = contentY + 38;
        listX = contentX;
        // At least 20px, which is one row.
        listHeight = Math.max(20, contentBottom - listY);
    }

    private Component modeLabel() {
        return Component.translatable(draft.requireAll
                ? "storyquest.editor.conditions.mode_all"
                : "storyquest.editor.conditions.mode_any");
    }

    private Component hideLabel() {
        return Component.translatable(draft.hideUntilAvailable
                ? "storyquest.editor.conditions.hide_on"
                : "storyquest.editor.conditions.hide_off");
    }

    private Component scopeLabel() {
        return Component.translatable(draft.scope == Quest.Scope.SHARED
                ? "storyquest.editor.conditions.scope_shared"
                : "storyquest.editor.conditions.scope_solo");
    }

    /**
     * Rebuilt on every render, click and scroll so it follows the search and the current
     * selection. Missing required ids come first, followed by the sorted candidates.
     */
    private List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        for (String selectedId : draft.requiredQuests) {
            boolean known = false;
            for (Quest quest : allQuests) if (quest.id.equals(selectedId)) { known = true; break; }
            // Missing rows pass the id as both arguments, so they are matched on the id alone.
            if (!known && matchesSearch(selectedId, selectedId)) {
                rows.add(new Row(selectedId, Component.translatable("storyquest.editor.conditions.missing", selectedId).getString(), true));
            }
        }
        for (Quest quest : allQuests) {
            if (matchesSearch(quest.id, quest.title)) rows.add(new Row(quest.id, quest.title, false));
        }
        return rows;
    }

    private boolean matchesSearch(String id, String title) {
        if (search.isBlank()) return true;
        return id.toLowerCase(Locale.ROOT).contains(search) || title.toLowerCase(Locale.ROOT).contains(search);
    }

    /**
     * The first warning found wins: a required quest with a different scope is checked before an
     * auto-start branch clash. Null means there is nothing to report, and warnings never block
     * done.
     */
    private Component conditionWarning() {
        for (String selectedId : draft.requiredQuests) {
            for (Quest quest : allQuests) {
                if (quest.id.equals(selectedId) && quest.scope != draft.scope) {
                    return Component.translatable("storyquest.editor.conditions.mixed_scope", selectedId);
                }
            }
        }
        // A clash needs the draft to auto-start with a non-blank branch and another auto-start
        // quest of the same scope with exactly the same branch.
        if (draft.autoStart && draft.branch != null && !draft.branch.isBlank()) {
            for (Quest quest : allQuests) {
                if (quest.autoStart && quest.scope == draft.scope && draft.branch.equals(quest.branch)) {
                    return Component.translatable("storyquest.editor.conditions.auto_branch", quest.id);
                }
            }
        }
        return null;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int accent = StoryQuestClientConfig.accentColor();
        graphics.fill(panelX - 1, panelY - 1, panelX + panelWidth + 1, panelY + panelHeight + 1, accent);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight,
                (StoryQuestClientConfig.panelColor() & 0x00FFFFFF) | 0xF0000000);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + 24, 0x30FFFFFF);
        graphics.fill(panelX, panelY + 24, panelX + panelWidth, panelY + 25, accent);
        graphics.drawString(font, title, panelX + 10, panelY + 8, accent, true);
        Component warning = conditionWarning();
        // The warning sits in the header to the right of the title and is cut to panelWidth - 180.
        if (warning != null) graphics.drawString(font, font.plainSubstrByWidth(warning.getString(), panelWidth - 180), panelX + 160, panelY + 8, 0xFFFFB86B, false);
        if (error != null) graphics.drawString(font, font.plainSubstrByWidth(error.getString(), panelWidth - 24), panelX + 12, panelY + panelHeight - 40, 0xFFFF6B6B, false);

        for (Label label : labels) graphics.drawString(font, label.text(), label.x(), label.y(), 0xFFA8ADBC, false);
        String selectedCount = Component.translatable("storyquest.editor.conditions.selected", draft.requiredQuests.size()).getString();
        // Right-aligned to the list's right edge.
        graphics.drawString(font, selectedCount, contentX + listWidth - font.width(selectedCount), contentY, 0xFF6A6F80, false);
        drawList(graphics, mouseX, mouseY);
        drawHint(graphics);
        for (Renderable renderable : this.renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawList(GuiGraphics graphics, int mouseX, int mouseY) {
        List<Row> rows = rows();
        // Rows that only partly fit are not counted, so a height of 190 gives 9 rows. Scroll is
        // clamped here because the search or the Clear button can shorten the list.
        int visibleRows = Math.max(1, listHeight / ROW_HEIGHT);
        int maxScroll = Math.max(0, rows.size() - visibleRows);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        graphics.fill(listX, listY, listX + listWidth, listY + listHeight, 0x40000000);
        // Clips row text and the hover highlight to the list box.
        graphics.enableScissor(listX, listY, listX + listWidth, listY + listHeight);
        for (int visible = 0; visible < visibleRows; visible++) {
            int index = scroll + visible;
            if (index >= rows.size()) break;
            Row row = rows.get(index);
            int y = listY + visible * ROW_HEIGHT;
            boolean hovered = mouseX >= listX && mouseX < listX + listWidth && mouseY >= y && mouseY < y + ROW_HEIGHT;
            boolean selected = draft.requiredQuests.contains(row.id());
            if (hovered) graphics.fill(listX, y, listX + listWidth, y + ROW_HEIGHT, 0x20FFFFFF);
            String mark = selected ? "[\u2714] " : "[  ] ";
            String text = mark + row.title();
            graphics.drawString(font, font.plainSubstrByWidth(text, listWidth - 8), listX + 4, y + 6,
                    row.missing() ? 0xFFFF6B6B : 0xFFD8D8DE, false);
        }
        graphics.disableScissor();
    }

    private void drawHint(GuiGraphics graphics) {
        int y = contentY + 134;
        List<FormattedCharSequence> lines = font.split(Component.translatable("storyquest.editor.conditions.hint"), rightWidth);
        for (FormattedCharSequence line : lines) {
            // Stops drawing hint lines within 10px of the bottom of the content area.
            if (y > contentBottom - 10) break;
            graphics.drawString(font, line, rightX, y, 0xFF6A6F80, false);
            y += 10;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first; after that, only a left click inside the list toggles a
        // row.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (button != 0 || mouseX < listX || mouseX >= listX + listWidth || mouseY < listY || mouseY >= listY + listHeight) return false;
        List<Row> rows = rows();
        // A click 45px below the top of the list maps to row 45 / 20 = 2, plus scroll.
        int index = scroll + (int) ((mouseY - listY) / ROW_HEIGHT);
        if (index < 0 || index >= rows.size()) return false;
        String id = rows.get(index).id();
        // removeIf drops every copy of the id, so duplicate entries are cleared in one click.
        if (draft.requiredQuests.contains(id)) draft.requiredQuests.removeIf(id::equals);
        else draft.requiredQuests.add(id);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (mouseX >= listX && mouseX < listX + listWidth && mouseY >= listY && mouseY < listY + listHeight) {
            int visibleRows = Math.max(1, listHeight / ROW_HEIGHT);
            int maxScroll = Math.max(0, rows().size() - visibleRows);
            // Moves one row per scroll step; a positive deltaY scrolls up.
            scroll = Math.max(0, Math.min(maxScroll, scroll + (deltaY > 0 ? -1 : 1)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    private void done() {
        draft.branch = branchBox == null ? "" : branchBox.getValue();
        // Removes any reference to the quest itself under either its old or its new id.
        draft.requiredQuests.removeIf(id -> id.equals(target.id) || id.equals(draft.id));
        draft.sanitize();
        // The cycle check runs over the parent's quests with the stored quest replaced by the
        // draft, so the check uses the edited dependencies.
        List<Quest> all = new ArrayList<>(parent.allQuests());
        all.removeIf(quest -> quest.id.equals(target.id) || quest.id.equals(draft.id));
        all.add(draft);
        List<String> cycle = QuestConditions.findCycle(draft, all);
        if (!cycle.isEmpty()) {
            error = Component.translatable("storyquest.editor.conditions.cycle", String.join(" -> ", cycle));
            return;
        }
        // This is the only place the target changes, and only its conditions are copied; Cancel
        // leaves the target as it was.
        target.copyConditionsFrom(draft);
        if (minecraft != null) minecraft.setScreen(parent);
    }

    private void cancel() { if (minecraft != null) minecraft.setScreen(parent); }
    @Override public void onClose() { cancel(); }
    @Override public boolean isPauseScreen() { return false; }

    private record Row(String id, String title, boolean missing) {}
    private record Label(int x, int y, Component text) {}
}
