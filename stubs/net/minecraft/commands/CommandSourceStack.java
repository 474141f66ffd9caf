// Stand-in for CommandSourceStack: who runs a command (player or console), with permission level and output routing.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final ServerPlayer player; // null for the console
    private final int permissionLevel;
    private final String textName;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel, String textName, boolean silent) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.silent = silent;
    }

    public MinecraftServer getServer() { return server; }
    public ServerPlayer getPlayer() { return player; }
    public Entity getEntity() { return player; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public CommandSourceStack withPermission(int level) {
        return level == permissionLevel ? this : new CommandSourceStack(server, player, level, textName, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return silent ? this : new CommandSourceStack(server, player, permissionLevel, textName, true);
    }

    // As in the game: a silent source drops all output; a broadcast also reaches the other ops and the server log.
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (silent) return;
        Component text = message.get();
        send(text);
        // No game rules are checked here; the game tests sendCommandFeedback before telling the
        // other ops and logAdminCommands before writing to the server log.
        if (!broadcastToOps) return;
        // The game sends a translatable admin message styled gray and italic; this builds a
        // literal one in gray only.
        Component admin = Component.literal("[" + textName + ": ").append(text).append("]").withStyle(ChatFormatting.GRAY);
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other != player && other.hasPermissions(2)) other.sendSystemMessage(admin);
        }
        if (player != null) server.sendSystemMessage(admin);
    }

    public void sendFailure(Component message) {
        if (!silent) send(message.copy().withStyle(ChatFormatting.RED));
    }

    private void send(Component component) {
        if (player != null) player.sendSystemMessage(component);
        else server.sendSystemMessage(component);
    }
}
