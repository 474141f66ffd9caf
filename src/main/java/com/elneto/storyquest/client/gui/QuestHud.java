/*
 * Draws the tracked quest from `ClientQuestCache` as a corner panel on the HUD. It does nothing
 * when there is no player, the GUI is hidden, the HUD is turned off, or nothing is tracked.
 * Otherwise it measures the title and the first `HUD_MAX_OBJECTIVES` objectives to size the panel,
 * places it at the configured corner with its offsets and scale, and draws inside a pushed pose.
 * Done objectives get a check mark and green text, and the rest collapse into a "+N" line.
 */
package com.elneto.storyquest.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.elneto.storyquest.client.ClientQuestCache;
import com.elneto.storyquest.client.StoryQuestClientConfig;
import com.elneto.storyquest.quest.Objective;
import com.elneto.storyquest.quest.Quest;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Draws the tracked quest and its objective checklist on the in-game HUD. */
public final class QuestHud {
    /**
     * Holds no state; only the static `render` is used.
     */
    private QuestHud() {
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui) {
            return;
        }
        if (!StoryQuestClientConfig.SHOW_HUD.get()) {
            return;
        }
        Quest quest = ClientQuestCache.trackedQuest();
        if (quest == null) {
            return;
        }

        List<Objective> objectives = quest.objectives;
        int maxObjectives = StoryQuestClientConfig.HUD_MAX_OBJECTIVES.get();
        int shown = Math.min(objectives.size(), maxObjectives);
        // Number of objectives left out by the configured limit, shown as "+N".
        int overflow = objectives.size() - shown;
        // Width limit in unscaled units, applied to the title and each line before scaling.
        int maxTextWidth = 190;

        String title = minecraft.font.plainSubstrByWidth(quest.title, maxTextWidth);
        int contentWidth = minecraft.font.width(title);
        String[] lines = new String[shown];
        boolean[] doneFlags = new boolean[shown];
        for (int i = 0; i < shown; i++) {
            Objective objective = objectives.get(i);
            // Completion is looked up by quest id and objective position, so the flag follows each
            // objective's place in the list.
            boolean done = ClientQuestCache.isObjectiveDone(quest.id, i);
            String prefix = done ? "\u2714 " : "\u2022 ";
            String text = prefix + objective.displayText();
            lines[i] = minecraft.font.plainSubstrByWidth(text, maxTextWidth);
            doneFlags[i] = done;
            contentWidth = Math.max(contentWidth, minecraft.font.width(lines[i]));
        }
        if (overflow > 0) {
            contentWidth = Math.max(contentWidth, minecraft.font.width("+" + overflow));
        }

        // The panel is at least 96px wide. Its height is a 16px header, 10px per line, one
        // optional overflow line and 4px padding. For example, 3 shown with 2 hidden gives 16 + 30
        // + 10 + 4 = 60.
        int panelWidth = Math.max(96, contentWidth + 16);
        int panelHeight = 16 + shown * 10 + (overflow > 0 ? 10 : 0) + 4;
        double scale = StoryQuestClientConfig.HUD_SCALE.get();
        // Scaled size is used for anchoring, so right and bottom anchors keep the panel's far edge
        // exactly the offset away from the screen edge. For example, width 120 at scale 1.5 gives
        // 180.
        int scaledWidth = (int) Math.ceil(panelWidth * scale);
        int scaledHeight = (int) Math.ceil(panelHeight * scale);
        int offsetX = StoryQuestClientConfig.HUD_OFFSET_X.get();
        int offsetY = StoryQuestClientConfig.HUD_OFFSET_Y.get();
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        // TOP_LEFT and BOTTOM_LEFT count as left, and TOP_LEFT and TOP_RIGHT count as top; any
        // other anchor measures from the right or bottom.
        boolean left = StoryQuestClientConfig.HUD_ANCHOR.get() == StoryQuestClientConfig.HudAnchor.TOP_LEFT
                || StoryQuestClientConfig.HUD_ANCHOR.get() == StoryQuestClientConfig.HudAnchor.BOTTOM_LEFT;
        boolean top = StoryQuestClientConfig.HUD_ANCHOR.get() == StoryQuestClientConfig.HudAnchor.TOP_LEFT
                || StoryQuestClientConfig.HUD_ANCHOR.get() == StoryQuestClientConfig.HudAnchor.TOP_RIGHT;
        int x = left ? offsetX : screenWidth - offsetX - scaledWidth;
        int y = top ? offsetY : screenHeight - offsetY - scaledHeight;

        // Opacity becomes the alpha byte. For example, 0.5 gives round(127.5) = 128, which is
        // 0x80000000 after the shift.
        int alpha = (int) Math.round(StoryQuestClientConfig.HUD_BACKGROUND_OPACITY.get() * 255.0) << 24;
        int background = (StoryQuestClientConfig.panelColor() & 0xFFFFFF) | alpha;
        int accent = StoryQuestClientConfig.accentColor();
        PoseStack pose = graphics.pose();
        // Translate, then scale, so the drawing below uses unscaled coordinates from the panel
        // origin; `popPose` restores the transform for later HUD drawing.
        pose.pushPose();
        pose.translate(x, y, 0.0F);
        pose.scale((float) scale, (float) scale, 1.0F);
        graphics.fill(0, 0, panelWidth, panelHeight, background);
        graphics.fill(0, 0, 3, panelHeight, accent);
        graphics.drawString(minecraft.font, title, 8, 5, accent, true);

        int lineY = 17;
        for (int i = 0; i < shown; i++) {
            int color = doneFlags[i] ? 0xFF7CD992 : 0xFFD8D8DE;
            graphics.drawString(minecraft.font, lines[i], 8, lineY, color, false);
            lineY += 10;
        }
        if (overflow > 0) {
            graphics.drawString(minecraft.font, "+" + overflow, 8, lineY, 0xFF8A8FA0, false);
        }
        pose.popPose();
    }
}
