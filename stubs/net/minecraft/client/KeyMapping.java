// Stand-in for a key binding: a key code whose presses (with no screen open) count clicks that consumeClick() takes.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final int key;
    private int clickCount;

    /**
     * Only the key code is kept, unlike the game's key mapping.
     */
    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.key = keyCode;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public int keyCode() {
        return key;
    }

    public void click() {
        clickCount++;
    }

    public void release() {
        clickCount = 0;
    }
}
