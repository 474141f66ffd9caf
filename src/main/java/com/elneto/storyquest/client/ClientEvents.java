/*
 * Client game-bus listener that turns key presses into server requests and resets cached quest
 * data on disconnect. Each client tick drains the journal and editor keys. The journal opens right
 * away from cached data while a fresh sync is requested. The editor only asks the server and waits
 * for its reply. The two key mappings defined here are registered with the game by
 * ClientModEvents.registerKeys.
 */
package com.elneto.storyquest.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.elneto.storyquest.StoryQuest;
import com.elneto.storyquest.client.gui.QuestJournalScreen;
import com.elneto.storyquest.network.QuestPayloads;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = StoryQuest.MODID, value = Dist.CLIENT)
public final class ClientEvents {
    /**
     * IN_GAME context keeps the binding from conflicting with keys used inside GUIs; the default
     * key is J.
     */
    public static final KeyMapping OPEN_JOURNAL = new KeyMapping(
            "key.storyquest.journal",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            "key.categories.storyquest");

    public static final KeyMapping OPEN_EDITOR = new KeyMapping(
            "key.storyquest.editor",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.storyquest");

    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Does nothing without a player or while any screen is open, so presses never stack a new
        // screen on top of an open one.
        if (minecraft.player == null || minecraft.screen != null) {
            return;
        }
        // The loop drains every queued press. The journal first shows whatever is cached, and the
        // RequestSync reply later refreshes it through ClientPayloadHandler.handleSync.
        while (OPEN_JOURNAL.consumeClick()) {
            PacketDistributor.sendToServer(new QuestPayloads.RequestSync());
            minecraft.setScreen(new QuestJournalScreen());
        }
        while (OPEN_EDITOR.consumeClick()) {
            // No screen is opened here; the editor appears only when the server answers with an
            // OpenEditor payload.
            PacketDistributor.sendToServer(new QuestPayloads.RequestEditor());
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout stops quest data from one server from showing on the next one joined.
        ClientQuestCache.clear();
    }
}
