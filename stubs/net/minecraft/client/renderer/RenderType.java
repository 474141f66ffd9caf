// Stand-in for a render type: a name and, for textured types, the texture it binds.
package net.minecraft.client.renderer;

import java.util.Objects;
import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads", null);
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    public static RenderType textSeeThrough(ResourceLocation texture) {
        // Each call builds a new object, where the game caches one per texture; equals and
        // hashCode on name and texture still make copies match as map keys.
        return new RenderType("text_see_through", texture);
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && name.equals(other.name) && Objects.equals(texture, other.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
