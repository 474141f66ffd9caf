// Stand-in for GUI drawing: records fills, strings, textures and widgets into the frame at their pose-transformed position.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import standin.Frame;

public class GuiGraphics {
    private final Frame frame;
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final Deque<float[]> scissors = new ArrayDeque<>();
    private final float[] color = {1, 1, 1, 1};

    public GuiGraphics(Frame frame, int width, int height) {
        this.frame = frame;
        this.width = width;
        this.height = height;
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    /**
     * Here the colour only tints later blit records, and fills and text ignore it; the game sets a
     * global shader colour instead.
     */
    public void setColor(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        float[] r = rect(x1, y1, x2, y2);
        if (visible(r)) {
            frame.add(new Frame.Fill(r[0], r[1], r[2], r[3], color));
        }
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return text(font, text, x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        int styled = text.color();
        return text(font, text.getString(), x, y, styled == -1 ? color : (color & 0xFF000000) | styled, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return text(font, text.text(), x, y, color, shadow);
    }

    private int text(Font font, String text, int x, int y, int color, boolean shadow) {
        float[] r = rect(x, y, x + font.width(text), y + font.lineHeight);
        if (visible(r)) {
            Vector3f at = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
            int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
            frame.add(new Frame.Text(text, at.x, at.y, argb, shadow, scale()));
        }
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height,
            float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        boolean missing = Minecraft.getInstance().getTextureManager().getTexture(texture).isMissing();
        if (!visible(rect(x, y, x + width, y + height))) {
            return;
        }
        Matrix4f m = pose.last().pose();
        Vector3f at = m.transformPosition(x, y, 0, new Vector3f());
        float rotation = (float) Math.toDegrees(Math.atan2(m.m01(), m.m00()));
        int tint = argb(color[3], color[0], color[1], color[2]);
        frame.add(new Frame.Texture(texture.toString(), at.x, at.y, width * scale(), height * scale(), rotation, tint, missing));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        float[] r = rect(x1, y1, x2, y2);
        float[] s = scissors.peek();
        scissors.push(s == null ? r : new float[] {Math.max(r[0], s[0]), Math.max(r[1], s[1]), Math.min(r[2], s[2]), Math.min(r[3], s[3])});
    }

    /**
     * An unmatched call fails with ArrayDeque's NoSuchElementException here; the game throws an
     * IllegalStateException for scissor stack underflow.
     */
    public void disableScissor() {
        scissors.pop();
    }

    /** Host hook for widgets: records one widget with its bounds, label and state. */
    public void recordWidget(String kind, String label, int x, int y, int w, int h, boolean active, boolean focused, boolean hint) {
        float[] r = rect(x, y, x + w, y + h);
        if (visible(r)) {
            frame.add(new Frame.Widget(kind, label, r[0], r[1], r[2] - r[0], r[3] - r[1], active, focused, hint));
        }
    }

    private static int argb(float a, float r, float g, float b) {
        return Math.round(a * 255) << 24 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    private float scale() {
        Matrix4f m = pose.last().pose();
        return (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01());
    }

    private float[] rect(float x1, float y1, float x2, float y2) {
        Matrix4f m = pose.last().pose();
        Vector3f a = m.transformPosition(x1, y1, 0, new Vector3f());
        Vector3f b = m.transformPosition(x2, y2, 0, new Vector3f());
        return new float[] {Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)};
    }

    /**
     * An element that only partly overlaps the scissor is still recorded whole here, while the
     * game clips its pixels to the scissor rectangle.
     */
    private boolean visible(float[] r) {
        float[] s = scissors.peek();
        return s == null || (r[0] < s[2] && r[2] > s[0] && r[1] < s[3] && r[3] > s[1]);
    }
}
