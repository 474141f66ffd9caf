/*
 * Lists the marker icons and derives each one's lowercase id, translation key and texture path
 * from the constant name; for example, STAR gives "star", "storyquest.marker.icon.star" and
 * storyquest:textures/marker/star.png.
 */
package com.elneto.storyquest.quest;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public enum MarkerIcon {
    CHECK,
    PIN,
    STAR;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "storyquest.marker.icon." + id();
    }

    public ResourceLocation texture() {
        return ResourceLocation.fromNamespaceAndPath("storyquest", "textures/marker/" + id() + ".png");
    }

    /**
     * Wraps around the end: STAR has ordinal 2, (2 + 1) % 3 = 0, so it returns CHECK.
     */
    public MarkerIcon next() {
        MarkerIcon[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * Matching ignores case, and null, empty or unknown names fall back to CHECK instead of
     * throwing.
     */
    public static MarkerIcon byName(String name) {
        if (name == null) {
            return CHECK;
        }
        for (MarkerIcon icon : values()) {
            if (icon.name().equalsIgnoreCase(name)) {
                return icon;
            }
        }
        return CHECK;
    }
}
