package com.elneto.storyquest.client.gui;

import com.elneto.storyquest.quest.MarkerIcon;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared drawing helpers for {@link MarkerIcon} thumbnails, tinting a glyph with a given colour.
 */
final class MarkerIcons
{
    private MarkerIcons()
    {
    }

    /** Draws {@code icon} as a square {@code size} px thumbnail tinted {@code rgb}. */
    static void draw(GuiGraphics graphics, MarkerIcon icon, int x, int y, int size, int rgb, float alpha)
    {
        float red = ((rgb >> 16) & 0xFF) / 255.0F;
        float green = ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;
        // The tint multiplies the texture colours. It is reset to white afterwards so later draws
        // are not tinted.
        graphics.setColor(red, green, blue, alpha);
        // The whole 32 x 32 texture is scaled to size x size.
        graphics.blit(icon.texture(), x, y, size, size, 0.0F, 0.0F, 32, 32, 32, 32);
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
