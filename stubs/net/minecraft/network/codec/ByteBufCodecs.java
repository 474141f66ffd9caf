// Stand-in for net.minecraft.network.codec.ByteBufCodecs: the codecs for strings and compound tags.
package net.minecraft.network.codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        public String decode(FriendlyByteBuf buf) { return buf.readUtf(); }

        public void encode(FriendlyByteBuf buf, String value) { buf.writeUtf(value); }
    };

    StreamCodec<FriendlyByteBuf, CompoundTag> COMPOUND_TAG = new StreamCodec<>() {
        public CompoundTag decode(FriendlyByteBuf buf) { return buf.readNbt(); }

        public void encode(FriendlyByteBuf buf, CompoundTag value) { buf.writeNbt(value); }
    };
}
