// Stand-in for Minecraft's PlayerList: the players online in join order, with their data files.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerList.class);
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Reads the player's file (persistent data, dimension, position) and adds it to the list. */
    public void placeNewPlayer(ServerPlayer player) {
        Path file = file(player);
        if (Files.exists(file)) {
            try {
                CompoundTag root = NbtIo.readCompressed(file);
                player.getPersistentData().merge(root.getCompound("NeoForgeData"));
                ResourceLocation dimension = ResourceLocation.tryParse(root.getString("Dimension"));
                // Position is read as a compound with X, Y, Z and Yaw, unlike the game's Pos and
                // Rotation lists, so game player files load no position here.
                if (dimension != null && root.contains("Pos", Tag.TAG_COMPOUND)) {
                    CompoundTag pos = root.getCompound("Pos");
                    player.teleportTo(server.addLevel(ResourceKey.of(dimension)), pos.getDouble("X"),
                            pos.getDouble("Y"), pos.getDouble("Z"), (float) pos.getDouble("Yaw"), 0);
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Failed to load player data for {}", player.getScoreboardName(), e);
            }
        }
        players.add(player);
        LOGGER.info("{} joined the game", player.getScoreboardName());
    }

    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
        LOGGER.info("{} left the game", player.getScoreboardName());
    }

    public void saveAll() {
        players.forEach(this::save);
    }

    private void save(ServerPlayer player) {
        CompoundTag root = new CompoundTag();
        root.put("NeoForgeData", player.getPersistentData());
        root.putString("Dimension", player.level().dimension().location().toString());
        CompoundTag pos = new CompoundTag();
        pos.putDouble("X", player.getX());
        pos.putDouble("Y", player.getY());
        pos.putDouble("Z", player.getZ());
        pos.putDouble("Yaw", player.getYRot());
        root.put("Pos", pos);
        try {
            Files.createDirectories(file(player).getParent());
            NbtIo.writeCompressed(root, file(player));
        } catch (IOException e) {
            LOGGER.error("Failed to save player data for {}", player.getScoreboardName(), e);
        }
    }

    /**
     * Files are named after the scoreboard name here, unlike the game, which names each player
     * file by UUID.
     */
    private Path file(ServerPlayer player) {
        return server.getWorldPath(LevelResource.ROOT).resolve("playerdata").resolve(player.getScoreboardName() + ".dat");
    }
}
