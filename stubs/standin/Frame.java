// Stand-in host API: one rendered frame, a printable list of what was drawn (sections, strings, fills, widgets, textures, world quads).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public final class Frame {
    /** Starts a part of the frame: "world", a HUD layer id, or "screen <class>". */
    public record Section(String name) {
        @Override
        public String toString() {
            return "== " + name + " ==";
        }
    }

    public record Text(String text, float x, float y, int color, boolean shadow, float scale) {
        @Override
        public String toString() {
            return "text \"" + text + "\" at " + n(x) + "," + n(y) + " " + hex(color) + (shadow ? " shadow" : "")
                    + (scale != 1 ? " scale " + n(scale) : "");
        }
    }

    public record Fill(float x1, float y1, float x2, float y2, int color) {
        @Override
        public String toString() {
            return "fill " + n(x1) + "," + n(y1) + " to " + n(x2) + "," + n(y2) + " " + hex(color);
        }
    }

    public record Widget(String kind, String label, float x, float y, float width, float height,
            boolean active, boolean focused, boolean hint) {
        @Override
        public String toString() {
            return kind + (hint ? " hint" : "") + " \"" + label.replace("\n", "\\n") + "\" at " + n(x) + "," + n(y)
                    + " " + n(width) + "x" + n(height) + (active ? "" : " inactive") + (focused ? " focused" : "");
        }
    }

    public record Texture(String id, float x, float y, float width, float height, float rotation, int tint, boolean missing) {
        @Override
        public String toString() {
            return "texture " + id + " at " + n(x) + "," + n(y) + " " + n(width) + "x" + n(height)
                    + (Math.abs(rotation) > 0.05 ? " rot " + n(rotation) : "") + " tint " + hex(tint) + (missing ? " MISSING" : "");
        }
    }

    /** A world quad: camera-relative corners, each vertex {x, y, z, r, g, b, a, u, v, light}. */
    public record Quad(String renderType, List<float[]> vertices, boolean missing) {
        public int color() {
            float[] v = vertices.get(0);
            return Math.round(v[6] * 255) << 24 | Math.round(v[3] * 255) << 16 | Math.round(v[4] * 255) << 8 | Math.round(v[5] * 255);
        }

        @Override
        public String toString() {
            return "quad " + renderType + " " + hex(color()) + vertices.stream()
                    .map(v -> String.format(Locale.ROOT, " (%.2f,%.2f,%.2f)", v[0], v[1], v[2]))
                    .collect(Collectors.joining()) + (missing ? " MISSING" : "");
        }
    }

    private final List<Object> items = new ArrayList<>();

    public void add(Object item) {
        items.add(item);
    }

    public List<Object> items() {
        return items;
    }

    public List<String> lines() {
        return items.stream().map(Object::toString).toList();
    }

    public boolean contains(String part) {
        return lines().stream().anyMatch(line -> line.contains(part));
    }

    /** The items of one section (e.g. "world", "storyquest:quest_tracker", "screen DialogueScreen"), as a frame. */
    public Frame section(String name) {
        Frame part = new Frame();
        boolean in = false;
        for (Object item : items) {
            if (item instanceof Section s) {
                in = s.name().equals(name) || s.name().startsWith(name + " ");
            } else if (in) {
                part.add(item);
            }
        }
        return part;
    }

    public List<Text> textItems() {
        return of(Text.class);
    }

    public List<String> texts() {
        return textItems().stream().map(Text::text).toList();
    }

    /** The first string drawn that contains the given text, or null. */
    public Text text(String part) {
        return textItems().stream().filter(t -> t.text().contains(part)).findFirst().orElse(null);
    }

    public List<Fill> fills() {
        return of(Fill.class);
    }

    public List<Widget> widgets() {
        return of(Widget.class);
    }

    /** The widget with exactly this label, else the first whose label contains it, or null. */
    public Widget widget(String label) {
        List<Widget> all = widgets();
        return all.stream().filter(w -> w.label().equals(label)).findFirst()
                .orElse(all.stream().filter(w -> w.label().contains(label)).findFirst().orElse(null));
    }

    public List<Texture> textures() {
        return of(Texture.class);
    }

    public List<Quad> quads() {
        return of(Quad.class);
    }

    public List<Quad> quads(String renderTypePrefix) {
        return quads().stream().filter(q -> q.renderType().startsWith(renderTypePrefix)).toList();
    }

    public boolean isEmpty() {
        return items.stream().allMatch(item -> item instanceof Section);
    }

    private <T> List<T> of(Class<T> type) {
        return items.stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Override
    public String toString() {
        return String.join("\n", lines());
    }

    static String n(float value) {
        return value == Math.rint(value) ? Integer.toString((int) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    static String hex(int color) {
        return String.format("#%08X", color);
    }
}
