// Stand-in for the client's level: the dimension and game time of the local player's server level.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerPlayer player;

    public ClientLevel(ServerPlayer player) {
        super();
        this.player = player;
    }

    @Override
    public ResourceKey<Level> dimension() {
        return player.level().dimension();
    }

    @Override
    public long getGameTime() {
        return player.level().getGameTime();
    }
}
