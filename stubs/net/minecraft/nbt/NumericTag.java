// Stand-in for net.minecraft.nbt.NumericTag: a number tag that reads as any numeric type.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();

    default int getAsInt() { return getAsNumber().intValue(); }

    default double getAsDouble() { return getAsNumber().doubleValue(); }

    default byte getAsByte() { return getAsNumber().byteValue(); }
}
