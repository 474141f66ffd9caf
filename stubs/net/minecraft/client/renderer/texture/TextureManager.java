// Stand-in for the texture manager: reads assets/<ns>/<path> from the classpath once; a missing or unreadable image is logged and marked missing.
package net.minecraft.client.renderer.texture;

import com.mojang.logging.LogUtils;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;

public class TextureManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(ResourceLocation location) {
        // Textures come straight off the classpath, not from resource packs, and a failed load is
        // cached as a texture flagged missing rather than as the game's shared missing texture.
        return textures.computeIfAbsent(location, TextureManager::load);
    }

    private static AbstractTexture load(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new IOException("not an image: " + path);
            }
            return new AbstractTexture(false);
        } catch (IOException e) {
            LOGGER.error("Failed to load texture: {} ({})", location, e.toString());
            return new AbstractTexture(true);
        }
    }
}
