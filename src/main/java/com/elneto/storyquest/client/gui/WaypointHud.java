/*
 * Draws a compact bar, centred horizontally, that points toward the closest active waypoint while
 * a quest is tracked. render returns early unless there is a player, a level, a visible GUI, both
 * waypoint config flags are on, a quest is tracked and at least one waypoint is active. It picks
 * the nearest waypoint in the player's dimension by straight-line distance, and falls back to the
 * first one from another dimension. It then sizes the bar to fit its text and draws the
 * background, a rotated arrow, the marker icon, the label and the distance.
 */
package com.elneto.storyquest.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.elneto.storyquest.client.ClientQuestCache;
import com.elneto.storyquest.client.QuestWaypoints;
import com.elneto.storyquest.client.StoryQuestClientConfig;
import com.elneto.storyquest.quest.MarkerIcon;
import com.elneto.storyquest.quest.Objective;
import com.elneto.storyquest.quest.Quest;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * HUD strip with an arrow pointing to the tracked quest's nearest waypoint in the current
 * dimension, plus the waypoint label and distance.
 */
public final class WaypointHud {
    /**
     * 32x32 texture drawn scaled down to ARROW_SIZE and tinted with the waypoint colour.
     */
    private static final ResourceLocation ARROW =
            ResourceLocation.fromNamespaceAndPath("storyquest", "textures/marker/arrow.png");

    /**
     * Layout sizes in GUI pixels; the bar width is added up from these plus the measured text
     * widths.
     */
    private static final int HEIGHT = 22;
    private static final int PADDING = 8;
    private static final int ARROW_SIZE = 12;
    private static final int ICON_SIZE = 12;
    private static final int GAP = 4;

    private WaypointHud() {
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.options.hideGui) {
            return;
        }
        if (!StoryQuestClientConfig.WAYPOINTS_ENABLED.get() || !StoryQuestClientConfig.WAYPOINT_COMPASS.get()) {
            return;
        }
        Quest tracked = ClientQuestCache.trackedQuest();
        if (tracked == null) {
            return;
        }
        List<QuestWaypoints.Waypoint> active = QuestWaypoints.active();
        if (active.isEmpty()) {
            return;
        }

        String dimension = minecraft.level.dimension().location().toString();

        QuestWaypoints.Waypoint target = null;
        QuestWaypoints.Waypoint otherDimension = null;
        double targetDistance = Double.MAX_VALUE;
        // Keeps the nearest waypoint in the player's dimension; waypoints in other dimensions only
        // record the first one seen, which is used when none share the player's dimension.
        for (QuestWaypoints.Waypoint candidate : active) {
            if (!candidate.dimension().equals(dimension)) {
                if (otherDimension == null) {
                    otherDimension = candidate;
                }
                continue;
            }
            Objective objective = candidate.objective();
            double dx = objective.x - minecraft.player.getX();
            double dy = objective.y - minecraft.player.getY();
            double dz = objective.z - minecraft.player.getZ();
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance < targetDistance) {
                targetDistance = distance;
                target = candidate;
            }
        }
        // Records whether the target came from another dimension, which hides the arrow and
        // replaces the distance text.
        boolean otherDimensionOnly = target == null;
        if (target == null) {
            target = otherDimension;
        }
        if (target == null) {
            return;
        }

        Objective objective = target.objective();
        // here is only worked out for targets in the same dimension; isInArea decides whether the
        // player stands inside the objective's area.
        boolean here = !otherDimensionOnly
                && objective.isInArea(dimension, minecraft.player.getX(),
                        minecraft.player.getY(), minecraft.player.getZ());

        Component distanceText;
        if (otherDimensionOnly) {
            distanceText = Component.translatable("storyquest.waypoint.other_dimension");
        } else if (here) {
            distanceText = Component.translatable("storyquest.waypoint.here");
        } else {
            // Distance is shown in whole blocks, rounded; e.g. 12.6 shows as 13.
            distanceText = Component.translatable("storyquest.waypoint.distance",
                    Math.round(targetDistance));
        }

        // The label is cut to 150 pixels so the bar cannot grow without limit.
        String label = minecraft.font.plainSubstrByWidth(target.label(), 150);
        String distanceString = distanceText.getString();
        int labelWidth = minecraft.font.width(label);
        int distanceWidth = minecraft.font.width(distanceString);
        // Bar width is padding, arrow, gap, icon, gap, label, a 12-pixel gap, distance, and
        // padding again.
        int width = PADDING + ARROW_SIZE + GAP + ICON_SIZE + GAP + labelWidth + 12 + distanceWidth + PADDING;
        // Centred on the GUI width, then moved by the configured offsets.
        int x = (graphics.guiWidth() - width) / 2 + StoryQuestClientConfig.WAYPOINT_COMPASS_OFFSET_X.get();
        int y = StoryQuestClientConfig.WAYPOINT_COMPASS_OFFSET_Y.get();

        int rgb = target.color();
        // Splits the 0xRRGGBB colour into 0..1 floats to tint the arrow; e.g. 0xFF8000 gives 1.0,
        // about 0.5, and 0.
        float red = ((rgb >> 16) & 0xFF) / 255.0F;
        float green = ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;
        // The accent stripe is forced to full alpha, while the background uses the panel colour at
        // alpha 0xB4.
        int accent = 0xFF000000 | rgb;
        int background = (StoryQuestClientConfig.panelColor() & 0x00FFFFFF) | 0xB4000000;
        graphics.fill(x, y, x + width, y + HEIGHT, background);
        graphics.fill(x, y, x + 3, y + HEIGHT, accent);

        if (!otherDimensionOnly) {
            Camera camera = minecraft.gameRenderer.getMainCamera();
            Vec3 position = camera.getPosition();
            float cameraYaw = camera.getYRot();
            double dx = objective.x - position.x;
            double dz = objective.z - position.z;
            // atan2(-dx, dz) gives the yaw at which the camera would face the target, using the
            // same convention as camera yaw. Their difference, wrapped to -180..180, is how far to
            // turn the arrow. A target straight ahead gives 0.
            float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float arrowRotation = Mth.wrapDegrees(targetYaw - cameraYaw);

            PoseStack pose = graphics.pose();
            // The arrow turns around its own centre because the pose moves there first and the
            // quad is drawn centred on the origin.
            pose.pushPose();
            pose.translate(x + PADDING + ARROW_SIZE / 2.0F, y + HEIGHT / 2.0F, 0.0F);
            pose.mulPose(Axis.ZP.rotationDegrees(arrowRotation));
            graphics.setColor(red, green, blue, 1.0F);
            graphics.blit(ARROW, -ARROW_SIZE / 2, -ARROW_SIZE / 2,
                    ARROW_SIZE, ARROW_SIZE, 0.0F, 0.0F, 32, 32, 32, 32);
            // Resets the tint so later HUD drawing is not coloured.
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            pose.popPose();
        }

        // Objectives without a marker icon fall back to CHECK.
        MarkerIcon icon = objective.markerIcon == null ? MarkerIcon.CHECK : objective.markerIcon;
        int iconX = x + PADDING + ARROW_SIZE + GAP;
        MarkerIcons.draw(graphics, icon, iconX, y + (HEIGHT - ICON_SIZE) / 2, ICON_SIZE, rgb, 1.0F);

        int labelX = iconX + ICON_SIZE + GAP;
        graphics.drawString(minecraft.font, label, labelX, y + 7, 0xFFE8E8EE, true);
        graphics.drawString(minecraft.font, distanceString,
                x + width - PADDING - distanceWidth, y + 7,
                here ? 0xFF7CD992 : 0xFFB9BECC, false);
    }
}
