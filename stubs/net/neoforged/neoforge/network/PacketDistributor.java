// Stand-in for net.neoforged.neoforge.network.PacketDistributor: sends payloads through their codec bytes to the other side's handler.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * There is no connection. The payload is encoded and decoded in memory, and a local client's
     * handler runs at once, inside this call. NeoForge instead sends the bytes over the
     * connection, so the handler runs later.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (CustomPacketPayload p : all(payload, payloads)) {
            Registration<?> reg = PayloadRegistrar.toClient(p.type().id());
            if (reg == null) throw new IllegalStateException("Payload " + p.type().id() + " may not be sent to the client: it is not registered");
            CustomPacketPayload received = roundTrip(reg, p);
            player.recordPayload(received);
            if (player.hasLocalClient()) handle(reg, received, Minecraft.getInstance().player);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (CustomPacketPayload p : all(payload, payloads)) {
            Registration<?> reg = PayloadRegistrar.toServer(p.type().id());
            if (reg == null) throw new IllegalStateException("Payload " + p.type().id() + " may not be sent to the server: it is not registered");
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.player == null) throw new IllegalStateException("Cannot send " + p.type().id() + ": not connected to a server");
            // The decoded payload goes straight to the server handler within this call, with the
            // local player's server player as sender.
            handle(reg, roundTrip(reg, p), minecraft.player.serverPlayer());
        }
    }

    private static CustomPacketPayload[] all(CustomPacketPayload first, CustomPacketPayload[] rest) {
        CustomPacketPayload[] out = new CustomPacketPayload[rest.length + 1];
        out[0] = first;
        System.arraycopy(rest, 0, out, 1, rest.length);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Registration<T> reg, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        reg.codec().encode(buf, (T) payload);
        T decoded = reg.codec().decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException("Payload " + payload.type().id() + " was larger than I expected, found " + buf.readableBytes() + " bytes extra");
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Registration<T> reg, CustomPacketPayload payload, Player player) {
        IPayloadContext context = () -> player;
        reg.handler().handle((T) payload, context);
    }
}
