// Stand-in for Minecraft's ServerPlayer: a connected player; everything it is sent is kept as printable lines.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import standin.Game;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final List<String> received = new ArrayList<>();
    private int permissionLevel;
    private boolean localClient;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    /**
     * Compares against a stored level that starts at 0, unlike the game, which takes the level
     * from the server's operator list.
     */
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public int permissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean hasLocalClient() {
        return localClient;
    }

    public void setLocalClient(boolean localClient) {
        this.localClient = localClient;
    }

    /**
     * The pitch argument is ignored and no packets are sent, unlike the game's teleportTo.
     */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
    }

    /**
     * The text is only recorded and printed here, unlike the game, which sends the client a system
     * chat packet.
     */
    public void sendSystemMessage(Component component) {
        record("chat: " + component.getString());
    }

    public void displayClientMessage(Component component, boolean actionBar) {
        record((actionBar ? "actionbar: " : "chat: ") + component.getString());
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        record("sound: " + sound.getLocation() + " " + volume + " " + pitch);
    }

    public void recordPayload(CustomPacketPayload payload) {
        record("payload: " + payload.type().id() + " " + payload);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel, getScoreboardName(), false);
    }

    public List<String> received() {
        return Collections.unmodifiableList(received);
    }

    private void record(String line) {
        received.add(line);
        Consumer<String> printer = Game.printer;
        if (printer != null) {
            printer.accept(localClient ? line : "[" + getScoreboardName() + "] " + line);
        }
    }
}
