/*
 * Mod-bus listeners wired by StoryQuestClient: one registers the two key mappings from
 * ClientEvents, the other adds the quest tracker and waypoint compass HUD layers above the vanilla
 * hotbar. Each layer's render method is called by the game every frame the HUD is drawn.
 */
package com.elneto.storyquest.client;

import com.elneto.storyquest.StoryQuest;
import com.elneto.storyquest.client.gui.QuestHud;
import com.elneto.storyquest.client.gui.WaypointHud;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class ClientModEvents {
    private ClientModEvents() {
    }

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(ClientEvents.OPEN_JOURNAL);
        event.register(ClientEvents.OPEN_EDITOR);
    }

    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Layer ids are namespaced with the mod id and must be unique among registered GUI layers.
        event.registerAbove(
                VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath(StoryQuest.MODID, "quest_tracker"),
                QuestHud::render);
        event.registerAbove(
                VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath(StoryQuest.MODID, "waypoint_compass"),
                WaypointHud::render);
    }
}
