// Stand-in for net.minecraft.nbt.StringTag: one string (null is refused, as in the game).
package net.minecraft.nbt;

import com.mojang.logging.LogUtils;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Objects;

public record StringTag(String data) implements Tag {
    public StringTag {
        Objects.requireNonNull(data, "Null string not allowed");
    }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    public byte getId() { return TAG_STRING; }

    public StringTag copy() { return this; }

    public void write(DataOutput out) throws IOException {
        try {
            out.writeUTF(data);
        } catch (UTFDataFormatException e) {
            LogUtils.getLogger().error("Failed to write NBT String", e);
            out.writeUTF("");
        }
    }

    @Override public String getAsString() { return data; }

    @Override public String toString() { return quote(data); }

    static String quote(String s) {
        // Always uses double quotes; the game uses single quotes when the text's first quote mark
        // is a double quote.
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
