// Stand-in for net.minecraft.nbt.IntTag: one 32-bit integer.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int data) implements NumericTag {
    /**
     * Each call is new; the game caches small values.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    public byte getId() { return TAG_INT; }

    public Number getAsNumber() { return data; }

    public IntTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeInt(data); }

    @Override public String toString() { return Integer.toString(data); }
}
