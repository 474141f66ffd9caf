// Stand-in for net.minecraft.nbt.DoubleTag: one double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double data) implements NumericTag {
    /**
     * Each call is new; the game reuses a shared zero.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    public byte getId() { return TAG_DOUBLE; }

    public Number getAsNumber() { return data; }

    public DoubleTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeDouble(data); }

    @Override public String toString() { return data + "d"; }
}
