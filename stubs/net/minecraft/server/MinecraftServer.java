// Stand-in for Minecraft's MinecraftServer: levels, players, commands and data over one world folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final List<String> consoleOutput = new ArrayList<>();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        addLevel(Level.OVERWORLD);
        addLevel(Level.NETHER);
        addLevel(Level.END);
    }

    /** The level of that dimension, created on first use (overworld data in data/, others in dimensions/ns/path/data). */
    public ServerLevel addLevel(ResourceKey<Level> key) {
        // The Nether and End get their data under dimensions/minecraft/<path>/data here, unlike
        // the game, which keeps them in the DIM-1 and DIM1 folders.
        return levels.computeIfAbsent(key, k -> new ServerLevel(this, k, k.equals(Level.OVERWORLD)
                ? worldDir.resolve("data")
                : worldDir.resolve("dimensions").resolve(k.location().getNamespace()).resolve(k.location().getPath()).resolve("data")));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public int getTickCount() {
        return tickCount;
    }

    public void sendSystemMessage(Component component) {
        String text = component.getString();
        LOGGER.info(text);
        consoleOutput.add(text);
    }

    public List<String> consoleOutput() {
        return Collections.unmodifiableList(consoleOutput);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, "Server", false);
    }

    /**
     * Posts the Pre and Post events back to back with nothing ticked between them, unlike the
     * game, which ticks every level and connection in between.
     */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Writes every online player's file and every dirty SavedData. */
    public void saveEverything() {
        playerList.saveAll();
        levels.values().forEach(level -> level.getDataStorage().save());
    }
}
