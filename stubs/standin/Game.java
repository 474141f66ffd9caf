// Stand-in host API: starts a game (client with integrated server, or dedicated server) and drives players, commands, ticks and saves.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Game {
    /** Receives every line a player is sent (prefixed "[name] " for players without the local client). */
    public static Consumer<String> printer;
    private static Game current;

    private final Path gameDir;
    private final Path worldDir;
    private Client client;
    private MinecraftServer server;
    private boolean running;

    private Game(Path gameDir, Dist dist) {
        this.gameDir = gameDir;
        this.worldDir = dist.isClient() ? gameDir.resolve("saves").resolve("world") : gameDir.resolve("world");
    }

    public static Game start(Path gameDir, Dist dist) {
        FMLEnvironment.dist = dist;
        FMLPaths.loadAbsolutePaths(gameDir);
        NeoForge.EVENT_BUS.clear();
        ModList.get().clear();
        PayloadRegistrar.clearAll();
        Game game = new Game(gameDir, dist);
        current = game;
        game.server = new MinecraftServer(game.worldDir);
        if (dist.isClient()) {
            game.client = new Client(game);
        }
        ModLoader.load(dist, game.client);
        game.startServer();
        return game;
    }

    public static Game current() {
        return current;
    }

    private void startServer() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        running = true;
    }

    public MinecraftServer server() {
        return server;
    }

    public Client client() {
        return client;
    }

    public Path gameDir() {
        return gameDir;
    }

    /** The first player online on a client game is the local player (it gets the client). */
    public ServerPlayer join(String name, boolean op) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            throw new IllegalStateException(name + " is already online");
        }
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name);
        player.teleportTo(server.overworld(), 0.5, 64, 0.5, 0, 0);
        player.setPermissionLevel(op ? 4 : 0);
        boolean local = client != null && server.getPlayerList().getPlayers().stream().noneMatch(ServerPlayer::hasLocalClient);
        player.setLocalClient(local);
        server.getPlayerList().placeNewPlayer(player);
        if (local) {
            client.localPlayerJoined(player);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void leave(String name) {
        ServerPlayer player = online(name);
        if (player.hasLocalClient()) {
            client.localPlayerLeft();
        }
        server.getPlayerList().remove(player);
    }

    /** The online player of that name, or null. */
    public ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    public void setOp(String name, boolean op) {
        online(name).setPermissionLevel(op ? 4 : 0);
    }

    /** Moves the player; a dimension id without namespace means minecraft. */
    public void teleport(String name, double x, double y, double z, String dimension, float yaw) {
        ServerPlayer player = online(name);
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        if (id == null) {
            throw new IllegalArgumentException("Invalid dimension id: " + dimension);
        }
        ResourceKey<Level> from = player.level().dimension();
        ServerLevel target = server.addLevel(ResourceKey.of(id));
        player.teleportTo(target, x, y, z, yaw, 0);
        if (!from.equals(target.dimension())) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
        }
    }

    /** As after a death: only the PlayerPersisted part of the persistent data stays; back at the overworld spawn. */
    public void respawn(String name) {
        ServerPlayer player = online(name);
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.contains("PlayerPersisted", Tag.TAG_COMPOUND) ? data.getCompound("PlayerPersisted") : null;
        for (String key : new ArrayList<>(data.getAllKeys())) {
            data.remove(key);
        }
        if (persisted != null) {
            data.put("PlayerPersisted", persisted);
        }
        player.teleportTo(server.overworld(), 0.5, 64, 0.5, 0, 0);
        // Unlike the game, respawning here keeps the same ServerPlayer object and posts no
        // PlayerEvent.Clone. The persistent data is pruned in place instead, and the player always
        // returns to the fixed spot 0.5, 64, 0.5 in the overworld. In the game, a new player
        // entity is built, Clone fires, and only then does PlayerRespawnEvent follow.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    /** A line typed in chat by that player (a null name: the server console). */
    public void command(String playerName, String line) {
        server.getCommands().performPrefixedCommand(source(playerName), line);
    }

    public List<String> completions(String playerName, String partialLine) {
        return server.getCommands().completions(source(playerName), partialLine);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            if (client != null) {
                client.tick();
            }
        }
    }

    public void save() {
        server.saveEverything();
    }

    /** Stops the server and starts a new one on the same world; players have to join again. */
    public void restart() {
        stop();
        server = new MinecraftServer(worldDir);
        startServer();
    }

    /** Every player leaves (their files are written), then the world data is saved. */
    public void stop() {
        if (!running) {
            return;
        }
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
            leave(player.getScoreboardName());
        }
        server.saveEverything();
        running = false;
    }

    private CommandSourceStack source(String playerName) {
        return playerName == null ? server.createCommandSourceStack() : online(playerName).createCommandSourceStack();
    }

    private ServerPlayer online(String name) {
        ServerPlayer player = player(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }
}
