/*
 * Holds one mutable quest objective, either a manual step or a visit to a location, together with
 * how its marker is displayed. isInArea tests a position against a sphere in one dimension, and
 * only VISIT objectives can match. save and load round-trip every field through a CompoundTag,
 * with load filling defaults for missing keys. copy goes through the same save and load path.
 */
package com.elneto.storyquest.quest;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class Objective {
    public enum Type {
        MANUAL,
        VISIT;

        public String translationKey() {
            return "storyquest.objective.type." + name().toLowerCase(Locale.ROOT);
        }
    }

    public Type type = Type.MANUAL;
    public String text = "";

    /**
     * The value may be written without a namespace or in any case; normalizeDimension turns it
     * into a namespaced id when it is compared or saved.
     */
    public String dimension = "minecraft:overworld";
    public double x;
    public double y;
    public double z;
    public double radius = 5.0D;
    public boolean markerVisible = true;
    public boolean markerBeam = true;
    /**
     * Only the low 24 bits are used as RGB by markerRgb, so 0xFFFFC94A renders the same as
     * 0xFFC94A.
     */
    public int markerColor = 0xFFC94A;
    public MarkerIcon markerIcon = MarkerIcon.CHECK;
    public String markerText = "";

    /**
     * Because copy goes through save and load, the copy gets a normalized dimension and has a null
     * text or icon replaced by its default.
     */
    public Objective copy() {
        return load(save());
    }

    public String displayText() {
        return text == null || text.isBlank() ? "Objective" : text;
    }

    /**
     * Falls back to displayText, so when both text and markerText are blank the label is
     * "Objective".
     */
    public String markerLabel() {
        return markerText == null || markerText.isBlank() ? displayText() : markerText.trim();
    }

    public int markerRgb() {
        return markerColor & 0xFFFFFF;
    }

    /**
     * Copies only the marker fields and leaves type, text, position and radius unchanged; a null
     * icon or text is replaced by its default.
     */
    public void copyMarkerFrom(Objective other) {
        this.markerVisible = other.markerVisible;
        this.markerBeam = other.markerBeam;
        this.markerColor = other.markerColor;
        this.markerIcon = other.markerIcon == null ? MarkerIcon.CHECK : other.markerIcon;
        this.markerText = other.markerText == null ? "" : other.markerText;
    }

    public boolean isInArea(String dimensionId, double px, double py, double pz) {
        if (type != Type.VISIT) {
            return false;
        }
        // If the configured dimension cannot be parsed as a resource location, the objective never
        // counts as reached.
        ResourceLocation expected = ResourceLocation.tryParse(normalizeDimension());
        if (expected == null) {
            return false;
        }
        // An unparsable dimensionId yields null, and equals then returns false.
        ResourceLocation actual = ResourceLocation.tryParse(dimensionId);
        if (!expected.equals(actual)) {
            return false;
        }
        // A radius of zero or less is treated as 5.0. Squared distances avoid a square root and
        // the boundary is inclusive: with radius 5 and offset (3, 0, 4), 9 + 0 + 16 = 25 <= 25, so
        // the position is inside.
        double r = radius > 0.0D ? radius : 5.0D;
        double dx = px - x;
        double dy = py - y;
        double dz = pz - z;
        return dx * dx + dy * dy + dz * dz <= r * r;
    }

    /**
     * For example, " Nether " becomes "minecraft:nether", while "mymod:Void" becomes "mymod:void"
     * because it already has a namespace.
     */
    public String normalizeDimension() {
        if (dimension == null || dimension.isBlank()) {
            return "minecraft:overworld";
        }
        String trimmed = dimension.trim().toLowerCase(Locale.ROOT);
        return trimmed.contains(":") ? trimmed : "minecraft:" + trimmed;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", type.name());
        tag.putString("text", text == null ? "" : text);
        tag.putString("dimension", normalizeDimension());
        tag.putDouble("x", x);
        tag.putDouble("y", y);
        tag.putDouble("z", z);
        tag.putDouble("radius", radius);
        tag.putBoolean("markerVisible", markerVisible);
        tag.putBoolean("markerBeam", markerBeam);
        tag.putInt("markerColor", markerColor);
        tag.putString("markerIcon", markerIcon == null ? MarkerIcon.CHECK.name() : markerIcon.name());
        tag.putString("markerText", markerText == null ? "" : markerText);
        return tag;
    }

    public static Objective load(CompoundTag tag) {
        Objective objective = new Objective();
        try {
            // A missing key reads as "", and valueOf then throws, which falls back to MANUAL;
            // lowercase values such as "visit" are accepted because of toUpperCase.
            objective.type = Type.valueOf(tag.getString("type").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            objective.type = Type.MANUAL;
        }
        objective.text = tag.contains("text", Tag.TAG_STRING) ? tag.getString("text") : "";
        objective.dimension = tag.contains("dimension", Tag.TAG_STRING) ? tag.getString("dimension") : "minecraft:overworld";
        objective.x = tag.getDouble("x");
        objective.y = tag.getDouble("y");
        objective.z = tag.getDouble("z");
        // The key is checked without a tag type; a missing radius defaults to 5.0.
        objective.radius = tag.contains("radius") ? tag.getDouble("radius") : 5.0D;
        // Booleans are stored as byte tags, and an absent key defaults to true.
        objective.markerVisible = !tag.contains("markerVisible", Tag.TAG_BYTE) || tag.getBoolean("markerVisible");
        objective.markerBeam = !tag.contains("markerBeam", Tag.TAG_BYTE) || tag.getBoolean("markerBeam");
        objective.markerColor = tag.contains("markerColor", Tag.TAG_INT) ? tag.getInt("markerColor") : 0xFFC94A;
        // A missing icon passes "" to byName, which resolves it to CHECK.
        objective.markerIcon = MarkerIcon.byName(tag.contains("markerIcon", Tag.TAG_STRING) ? tag.getString("markerIcon") : "");
        objective.markerText = tag.contains("markerText", Tag.TAG_STRING) ? tag.getString("markerText") : "";
        return objective;
    }
}
