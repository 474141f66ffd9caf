/*
 * Draws quest waypoint markers into the world each frame for the player's current dimension.
 * onRenderLevel takes the active waypoints from QuestWaypoints, measures each one's distance from
 * the camera, drops those too close or past the configured limit, sorts the rest nearest first and
 * keeps at most MAX_MARKERS. That list feeds renderBeams, when beams are enabled, and then
 * renderIcons; both take alpha from fade, so markers dim near the distance limit and close to the
 * camera. Beams share one quad batch that is flushed once, while each icon is flushed as soon as
 * it is written.
 */
package com.elneto.storyquest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.elneto.storyquest.quest.MarkerIcon;
import com.elneto.storyquest.quest.Objective;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "storyquest", value = Dist.CLIENT)
public final class WaypointRenderer {

    /**
     * Pairs a waypoint with its camera distance so the sort and both fades reuse one measurement.
     */
    private record Target(QuestWaypoints.Waypoint waypoint, double distance) {}

    /** Only the nearest targets are drawn. */
    private static final int MAX_MARKERS = 8;
    /** Icons keep a roughly constant on-screen size: the scale grows with distance. */
    private static final double ICON_SCALE_PER_BLOCK = 0.022;
    /** Half-width of the light beam quad, in blocks. */
    private static final float BEAM_WIDTH = 0.08F;

    private WaypointRenderer() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages each frame; without this check the markers would be
        // drawn more than once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn with no player or level loaded, while the GUI is hidden, or when the
        // event carries no pose stack.
        if (minecraft.player == null || minecraft.level == null
                || minecraft.options.hideGui || event.getPoseStack() == null) {
            return;
        }
        if (!StoryQuestClientConfig.WAYPOINTS_ENABLED.get()) return;

        List<QuestWaypoints.Waypoint> all = QuestWaypoints.active();
        if (all.isEmpty()) return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        // Waypoints store their dimension as this id string, so any waypoint in another dimension
        // is skipped.
        String dimension = minecraft.level.dimension().location().toString();
        int maxDistance = StoryQuestClientConfig.WAYPOINT_MAX_DISTANCE.get();

        List<Target> targets = new ArrayList<>();
        for (QuestWaypoints.Waypoint waypoint : all) {
            if (!waypoint.dimension().equals(dimension)) continue;
            Objective objective = waypoint.objective();
            double dx = objective.x - cam.x;
            // Distance is measured to a point 1.5 blocks above the objective, not to the icon
            // height of 2.2 used in renderIcons.
            double dy = objective.y + 1.5 - cam.y;
            double dz = objective.z - cam.z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (maxDistance > 0 && distance > maxDistance) continue;
            // Skip targets right next to the camera.
            if (distance < 2.0) continue;
            targets.add(new Target(waypoint, distance));
        }
        if (targets.isEmpty()) return;

        // Sorting before the cut keeps the nearest targets: with 12 candidates, only the 8 closest
        // are drawn.
        targets.sort(Comparator.comparingDouble(Target::distance));
        // subList gives a view of the sorted list, which is only read from here on.
        if (targets.size() > MAX_MARKERS) targets = targets.subList(0, MAX_MARKERS);

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // The fractional tick is added to the game time so the icon bob moves smoothly between
        // ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        long gameTime = minecraft.level.getGameTime();

        if (StoryQuestClientConfig.WAYPOINT_BEAMS.get()) {
            renderBeams(pose, buffers, cam, targets, maxDistance);
        }
        renderIcons(pose, buffers, camera, cam, targets, maxDistance, minecraft, partialTick, gameTime);
    }

    private static void renderBeams(
            PoseStack pose,
            MultiBufferSource.BufferSource buffers,
            Vec3 cam,
            List<Target> targets,
            int maxDistance
    ) {
        // Beam height in blocks, limited to 8 through 256 by the config range.
        double configuredHeight = StoryQuestClientConfig.WAYPOINT_BEAM_HEIGHT.get();
        float height = (float) configuredHeight;
        // Every beam goes into this one buffer and is flushed together after the loop.
        VertexConsumer consumer = buffers.getBuffer(RenderType.debugQuads());
        boolean wrote = false;
        for (Target target : targets) {
            Objective objective = target.waypoint().objective();
            if (!objective.markerBeam) continue;
            // Beams use 30% of the fade: at 480 blocks with a 512 limit, fade gives 0.5, so beam
            // alpha is 0.15.
            float alpha = fade(target.distance(), maxDistance) * 0.30F;
            if (alpha <= 0.01F) continue;
            int rgb = target.waypoint().color();
            // The color is unpacked as 0xRRGGBB; any bits above the low 24 are ignored.
            float r = ((rgb >> 16) & 0xFF) / 255.0F;
            float g = ((rgb >> 8) & 0xFF) / 255.0F;
            float b = (rgb & 0xFF) / 255.0F;

            pose.pushPose();
            // Moves the origin to the objective's coordinates relative to the camera, lifted 0.05
            // blocks; the quads then run from local y 0 up to height.
            pose.translate(objective.x - cam.x, objective.y + 0.05 - cam.y, objective.z - cam.z);
            PoseStack.Pose last = pose.last();
            // Two perpendicular quads cross at the block, so the beam reads
            // as a cross from every horizontal direction.
            addBeamQuad(consumer, last, r, g, b, alpha,
                    -BEAM_WIDTH, 0, 0, BEAM_WIDTH, 0, 0, BEAM_WIDTH, height, 0, -BEAM_WIDTH, height, 0);
            addBeamQuad(consumer, last, r, g, b, alpha,
                    0, 0, -BEAM_WIDTH, 0, 0, BEAM_WIDTH, 0, height, BEAM_WIDTH, 0, height, -BEAM_WIDTH);
            pose.popPose();
            wrote = true;
        }
        // The batch is flushed only if at least one quad was written.
        if (wrote) buffers.endBatch(RenderType.debugQuads());
    }

    /**
     * Emits the four corners in the order given, all with one color, so the caller must pass them
     * in winding order around the quad.
     */
    private static void addBeamQuad(
            VertexConsumer consumer,
            PoseStack.Pose last,
            float r, float g, float b, float alpha,
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            float dx, float dy, float dz
    ) {
        consumer.addVertex(last, ax, ay, az).setColor(r, g, b, alpha);
        consumer.addVertex(last, bx, by, bz).setColor(r, g, b, alpha);
        consumer.addVertex(last, cx, cy, cz).setColor(r, g, b, alpha);
        consumer.addVertex(last, dx, dy, dz).setColor(r, g, b, alpha);
    }

    private static void renderIcons(
            PoseStack pose,
            MultiBufferSource.BufferSource buffers,
            Camera camera,
            Vec3 cam,
            List<Target> targets,
            int maxDistance,
            Minecraft minecraft,
            float partialTick,
            long gameTime
    ) {
        double iconConfigScale = StoryQuestClientConfig.WAYPOINT_ICON_SCALE.get();
        for (Target target : targets) {
            Objective objective = target.waypoint().objective();
            // markerVisible hides only the icon; the beam is controlled separately by markerBeam.
            if (!objective.markerVisible) continue;
            float alpha = fade(target.distance(), maxDistance);
            if (alpha <= 0.01F) continue;
            int rgb = target.waypoint().color();
            float r = ((rgb >> 16) & 0xFF) / 255.0F;
            float g = ((rgb >> 8) & 0xFF) / 255.0F;
            float b = (rgb & 0xFF) / 255.0F;

            // Grow with distance so the icon keeps a stable screen presence,
            // but cap it so it never becomes a wall across the screen.
            float radius = (float) (target.distance() * ICON_SCALE_PER_BLOCK * iconConfigScale);
            // Example at scale 1.0: 100 blocks gives 100 × 0.022 = 2.2. The lower clamp applies
            // under about 6.8 blocks and the upper one past about 364.
            radius = Mth.clamp(radius, 0.15F, 8.0F);
            // A faint vertical bob.
            double bob = Math.sin((gameTime + partialTick) * 0.08 + objective.x * 0.7);
            double y = objective.y + 2.2 + bob * 0.12;

            pose.pushPose();
            pose.translate(objective.x - cam.x, y - cam.y, objective.z - cam.z);
            // Applying the camera rotation turns the quad to face the viewer from any angle.
            pose.mulPose(camera.rotation());

            PoseStack.Pose last = pose.last();
            // An objective without an icon falls back to CHECK.
            MarkerIcon icon = objective.markerIcon == null ? MarkerIcon.CHECK : objective.markerIcon;
            // Make sure the icon texture is loaded before it is drawn.
            minecraft.getTextureManager().getTexture(icon.texture());
            // Icons draw through walls (see-through layer), so a waypoint
            // stays visible when terrain hides the block.
            RenderType renderType = RenderType.textSeeThrough(icon.texture());
            VertexConsumer consumer = buffers.getBuffer(renderType);
            // V is 1 at the bottom corners and 0 at the top, so the texture appears upright on the
            // billboard.
            consumer.addVertex(last, -radius, -radius, 0.0F)
                    .setColor(r, g, b, alpha).setUv(0.0F, 1.0F)
                    .setLight(0xF000F0);
            consumer.addVertex(last, radius, -radius, 0.0F)
                    .setColor(r, g, b, alpha).setUv(1.0F, 1.0F)
                    .setLight(0xF000F0);
            consumer.addVertex(last, radius, radius, 0.0F)
                    .setColor(r, g, b, alpha).setUv(1.0F, 0.0F)
                    .setLight(0xF000F0);
            consumer.addVertex(last, -radius, radius, 0.0F)
                    .setColor(r, g, b, alpha).setUv(0.0F, 0.0F)
                    .setLight(0xF000F0);
            // Each icon is flushed right away because icons can use different texture render
            // types.
            buffers.endBatch(renderType);
            pose.popPose();
        }
    }

    /**
     * Multiplies two factors, each clamped to 0 through 1. Example with a 512 limit: at 3 blocks,
     * the far factor is 1 and the near factor is (3 − 2) / 4 = 0.25, so alpha is 0.25.
     */
    private static float fade(double distance, int maxDistance) {
        float alpha = 1.0F;
        if (maxDistance > 0) {
            // Soft fade over the last 64 blocks before the view limit.
            alpha *= Mth.clamp((float) ((maxDistance - distance) / 64.0), 0.0F, 1.0F);
        }
        // And a soft fade-in, so markers never pop into existence up close.
        alpha *= Mth.clamp((float) ((distance - 2.0) / 4.0), 0.0F, 1.0F);
        // With maxDistance 0, only the near fade-in applies.
        return alpha;
    }
}
