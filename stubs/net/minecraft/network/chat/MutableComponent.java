// Stand-in for net.minecraft.network.chat.MutableComponent: a Component that takes formats and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting... added) {
        for (ChatFormatting f : added) {
            if (f == ChatFormatting.RESET) formats.clear();
            else {
                if (f.isColor()) formats.removeIf(ChatFormatting::isColor);
                if (!formats.contains(f)) formats.add(f);
            }
        }
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public List<ChatFormatting> formats() { return formats; }

    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : standin.Lang.translate(key, args));
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        copy.formats.addAll(formats);
        return copy;
    }

    @Override public String toString() { return getString(); }
}
