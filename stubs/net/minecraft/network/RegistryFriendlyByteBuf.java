// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf: the play-phase buffer (no registries here).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * No RegistryAccess is taken here, unlike Minecraft's constructor.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
