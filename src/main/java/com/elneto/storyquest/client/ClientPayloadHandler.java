/*
 * Client-side handlers for the four server-to-client payloads, wired in
 * StoryQuest.registerClientHandlers. Each one defers its work with enqueueWork, so cache updates
 * and screen changes run on the main client thread instead of the network thread that decoded the
 * packet.
 */
package com.elneto.storyquest.client;

import com.elneto.storyquest.client.gui.DialogueScreen;
import com.elneto.storyquest.client.gui.QuestEditorScreen;
import com.elneto.storyquest.client.gui.QuestJournalScreen;
import com.elneto.storyquest.network.QuestPayloads;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientPayloadHandler {
    private ClientPayloadHandler() {
    }

    public static void handleSync(QuestPayloads.Sync payload, IPayloadContext context) {
        // A Sync payload replaces the whole client cache instead of merging into it.
        context.enqueueWork(() -> ClientQuestCache.update(payload.data()));
    }

    public static void handleOpenEditor(QuestPayloads.OpenEditor payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new QuestEditorScreen(payload.data())));
    }

    public static void handleOpenDialogue(QuestPayloads.OpenDialogue payload, IPayloadContext context) {
        // The dialogue screen is built only from the payload's three strings and does not read the
        // quest cache.
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(
                new DialogueScreen(payload.title(), payload.speaker(), payload.text())));
    }

    public static void handleOpenJournal(QuestPayloads.OpenJournal payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Leaves an already open journal in place instead of swapping it for a new instance.
            if (!(Minecraft.getInstance().screen instanceof QuestJournalScreen)) {
                Minecraft.getInstance().setScreen(new QuestJournalScreen());
            }
        });
    }
}
