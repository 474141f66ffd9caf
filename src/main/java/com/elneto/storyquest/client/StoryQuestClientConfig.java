/*
 * Declares the client-side settings for the quest tracker HUD, the in-world waypoint markers and
 * compass, and the quest UI colors. All of them are registered on one shared builder and then
 * frozen into SPEC. Each value is read with get() where it is used, so the renderer picks up the
 * current setting on every frame. The two colors are stored as text and turned into packed ARGB
 * integers by accentColor and panelColor, which fall back to fixed defaults when the text cannot
 * be parsed.
 */
package com.elneto.storyquest.client;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class StoryQuestClientConfig {
    public enum HudAnchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /**
     * Static fields initialize in source order, so the builder must come first and every define
     * call must run before SPEC is built below; a value declared after SPEC would not be part of
     * it.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // ─────────────────────────────────────────────────────────────────────
    // Quest tracker HUD
    // ─────────────────────────────────────────────────────────────────────
    public static final ModConfigSpec.BooleanValue SHOW_HUD = BUILDER
            .comment("Show the active quest tracker on the screen.")
            .define("showHud", true);
    public static final ModConfigSpec.EnumValue<HudAnchor> HUD_ANCHOR = BUILDER
            .comment("Screen corner where the quest tracker is placed.")
            .defineEnum("hudAnchor", HudAnchor.TOP_RIGHT);
    public static final ModConfigSpec.IntValue HUD_OFFSET_X = BUILDER
            .comment("Horizontal distance from the chosen screen corner.")
            .defineInRange("hudOffsetX", 8, -2000, 2000);
    public static final ModConfigSpec.IntValue HUD_OFFSET_Y = BUILDER
            .comment("Vertical distance from the chosen screen corner.")
            .defineInRange("hudOffsetY", 8, -2000, 2000);
    public static final ModConfigSpec.DoubleValue HUD_SCALE = BUILDER
            .comment("Scale of the quest tracker.")
            .defineInRange("hudScale", 1.0, 0.5, 2.0);
    public static final ModConfigSpec.IntValue HUD_MAX_OBJECTIVES = BUILDER
            .comment("Maximum number of objectives shown in the tracker.")
            .defineInRange("hudMaxObjectives", 5, 1, 20);
    public static final ModConfigSpec.DoubleValue HUD_BACKGROUND_OPACITY = BUILDER
            .comment("Opacity of the tracker background, 0.0 - 1.0.")
            .defineInRange("hudBackgroundOpacity", 0.55, 0.0, 1.0);

    // ─────────────────────────────────────────────────────────────────────
    // Quest waypoints
    // ─────────────────────────────────────────────────────────────────────
    public static final ModConfigSpec.BooleanValue WAYPOINTS_ENABLED = BUILDER
            .comment("Show quest markers in the world and on the waypoint compass.")
            .define("waypointsEnabled", true);
    public static final ModConfigSpec.BooleanValue WAYPOINT_COMPASS = BUILDER
            .comment("Show the compass bar with the direction and distance to the tracked objective.")
            .define("waypointCompass", true);
    public static final ModConfigSpec.IntValue WAYPOINT_COMPASS_OFFSET_X = BUILDER
            .comment("Horizontal offset of the waypoint compass from the top center of the screen.")
            .defineInRange("waypointCompassOffsetX", 0, -2000, 2000);
    public static final ModConfigSpec.IntValue WAYPOINT_COMPASS_OFFSET_Y = BUILDER
            .comment("Vertical offset of the waypoint compass from the top of the screen.")
            .defineInRange("waypointCompassOffsetY", 8, 0, 2000);
    public static final ModConfigSpec.BooleanValue WAYPOINT_BEAMS = BUILDER
            .comment("Show vertical light beams above objective locations. Each objective can turn its own beam off.")
            .define("waypointBeams", true);
    public static final ModConfigSpec.DoubleValue WAYPOINT_BEAM_HEIGHT = BUILDER
            .comment("Height of the light beam in blocks.")
            .defineInRange("waypointBeamHeight", 48.0, 8.0, 256.0);
    /**
     * WaypointRenderer hides markers beyond this distance and fades them over the last 64 blocks
     * before it; 0 turns off both the cutoff and that fade.
     */
    public static final ModConfigSpec.IntValue WAYPOINT_MAX_DISTANCE = BUILDER
            .comment("Maximum distance in blocks at which objective markers are shown. 0 means no limit.")
            .defineInRange("waypointMaxDistance", 512, 0, 4096);
    public static final ModConfigSpec.DoubleValue WAYPOINT_ICON_SCALE = BUILDER
            .comment("Scale of the floating marker icons.")
            .defineInRange("waypointIconScale", 1.0, 0.5, 2.0);

    // ─────────────────────────────────────────────────────────────────────
    // Theme palette for the quest UI
    // ─────────────────────────────────────────────────────────────────────
    public static final ModConfigSpec.ConfigValue<String> ACCENT_COLOR = BUILDER
            .comment("Accent color used by quest UI, as #RRGGBB.")
            .define("accentColor", "#FFC94A");
    public static final ModConfigSpec.ConfigValue<String> PANEL_COLOR = BUILDER
            .comment("Panel background color used by quest UI, as #RRGGBB.")
            .define("panelColor", "#12141C");

    /**
     * Built only after every define call above has run, so it holds all of the values declared in
     * this class.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Only static members are used, so no instances are created.
     */
    private StoryQuestClientConfig() {}

    public static int accentColor() {
        // The fallback is the default string with a fully opaque alpha byte, so a malformed
        // setting looks the same as the default.
        return parseColor(ACCENT_COLOR.get(), 0xFFFFC94A);
    }

    public static int panelColor() {
        return parseColor(PANEL_COLOR.get(), 0xFF12141C);
    }

    /**
     * Accepts six hex digits (RRGGBB, forced opaque) or eight (AARRGGBB, alpha kept as written);
     * null, any other length, or text that is not hex returns the fallback.
     */
    private static int parseColor(String value, int fallback) {
        if (value == null) return fallback;
        // replace removes every '#', not only a leading one, and trim drops surrounding spaces
        // before the length check.
        String hex = value.trim().replace("#", "");
        try {
            if (hex.length() == 6) {
                // Example: "#12141C" becomes "12141C", parses to 0x12141C, and OR with 0xFF000000
                // gives 0xFF12141C.
                return 0xFF000000 | Integer.parseInt(hex, 16);
            }
            if (hex.length() == 8) {
                // Parsed as a long because eight hex digits starting at 8 or above exceed
                // Integer.MAX_VALUE, and parseInt would throw; the cast keeps the low 32 bits, so
                // "80FFFFFF" becomes 0x80FFFFFF.
                return (int) Long.parseLong(hex, 16);
            }
            return fallback;
        } catch (NumberFormatException ex) {
            // Text of a valid length that contains characters other than hex digits lands here.
            return fallback;
        }
    }
}
