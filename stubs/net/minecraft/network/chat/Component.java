// Stand-in for net.minecraft.network.chat.Component: chat text (literal or translated) with its formats and siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent empty() {
        return new MutableComponent("", null, null);
    }

    String getString();

    MutableComponent copy();

    List<ChatFormatting> formats();

    default int color() {
        for (ChatFormatting f : formats()) if (f.isColor()) return f.getColor();
        return -1;
    }

    /**
     * Gives the plain string with every format dropped, unlike the game, which keeps each part's
     * style.
     */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString());
    }
}
