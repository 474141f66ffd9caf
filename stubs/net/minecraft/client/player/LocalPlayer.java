// Stand-in for the client's player: follows the local ServerPlayer (position, yaw, name) and lives in the ClientLevel.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;
    private final ClientLevel clientLevel;

    public LocalPlayer(ServerPlayer serverPlayer, ClientLevel clientLevel) {
        super();
        this.serverPlayer = serverPlayer;
        this.clientLevel = clientLevel;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    @Override
    public double getX() {
        // Position, yaw and name are read live from the ServerPlayer here; the game's LocalPlayer
        // keeps its own client-side copy, updated from the server.
        return serverPlayer.getX();
    }

    @Override
    public double getY() {
        return serverPlayer.getY();
    }

    @Override
    public double getZ() {
        return serverPlayer.getZ();
    }

    @Override
    public Vec3 position() {
        return serverPlayer.position();
    }

    @Override
    public float getYRot() {
        return serverPlayer.getYRot();
    }

    @Override
    public ClientLevel level() {
        return clientLevel;
    }

    @Override
    public String getScoreboardName() {
        return serverPlayer.getScoreboardName();
    }
}
