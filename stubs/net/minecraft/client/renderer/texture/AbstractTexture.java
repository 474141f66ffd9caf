// Stand-in for a loaded texture: only whether it fell back to the missing texture.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
    private final boolean missing;

    public AbstractTexture(boolean missing) {
        this.missing = missing;
    }

    public boolean isMissing() {
        return missing;
    }
}
