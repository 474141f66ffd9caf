// Stand-in for net.minecraft.nbt.ByteTag: one byte, also the form of booleans.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte data) implements NumericTag {
    /**
     * Each call makes a new instance, where the game returns cached ones.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    public static ByteTag valueOf(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }

    public byte getId() { return TAG_BYTE; }

    public Number getAsNumber() { return data; }

    public ByteTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeByte(data); }

    @Override public String toString() { return data + "b"; }
}
