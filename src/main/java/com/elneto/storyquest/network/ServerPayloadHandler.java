/*
 * Receives the client-to-server quest packets and forwards each one to QuestManager for the
 * sending player. Every handler defers its work with enqueueWork and runs it only when the context
 * player is a ServerPlayer. Opening the editor, saving a quest and deleting a quest require
 * permission level 2. A refused editor request shows a red message, while refused saves and
 * deletes are dropped without feedback. Sync, start and track requests are passed on with no
 * permission check here.
 */
package com.elneto.storyquest.network;

import com.elneto.storyquest.quest.QuestManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerPayloadHandler {
    private ServerPayloadHandler() {
    }

    public static void handleRequestSync(QuestPayloads.RequestSync payload, IPayloadContext context) {
        // enqueueWork runs the lambda on the main server thread rather than the network thread
        // that delivered the packet, so QuestManager sees game state from the thread that owns it.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                QuestManager.sync(player);
            }
        });
    }

    public static void handleRequestEditor(QuestPayloads.RequestEditor payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!player.hasPermissions(2)) {
                    // The true flag shows the message in the action bar instead of the chat log.
                    player.displayClientMessage(Component.translatable("storyquest.message.no_permission").withStyle(ChatFormatting.RED), true);
                    return;
                }
                QuestManager.openEditor(player);
            }
        });
    }

    public static void handleSaveQuest(QuestPayloads.SaveQuest payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Permission is checked again here because any client can send SaveQuest directly,
            // without first opening the editor.
            if (context.player() instanceof ServerPlayer player && player.hasPermissions(2)) {
                QuestManager.saveQuest(player, payload.quest());
            }
        });
    }

    public static void handleDeleteQuest(QuestPayloads.DeleteQuest payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The same level-2 check as saving; a player without it gets no reply.
            if (context.player() instanceof ServerPlayer player && player.hasPermissions(2)) {
                QuestManager.deleteQuest(player, payload.questId());
            }
        });
    }

    public static void handleStartQuest(QuestPayloads.StartQuest payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // No permission is checked here; any decision about whether the quest may be
                // started is left to QuestManager.
                QuestManager.startFromJournal(player, payload.questId());
            }
        });
    }

    public static void handleTrackQuest(QuestPayloads.TrackQuest payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                QuestManager.setTracked(player, payload.questId());
            }
        });
    }
}
