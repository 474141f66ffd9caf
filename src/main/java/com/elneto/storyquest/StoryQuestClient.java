/*
 * Client-only companion entry point for the same mod id, constructed only on the physical client.
 * It registers key mappings and HUD layers on the mod bus, registers the client config and
 * supplies a config screen factory.
 */
package com.elneto.storyquest;

import com.elneto.storyquest.client.ClientModEvents;
import com.elneto.storyquest.client.StoryQuestClientConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = StoryQuest.MODID, dist = Dist.CLIENT)
public class StoryQuestClient {
    public StoryQuestClient(IEventBus modEventBus, ModContainer container) {
        modEventBus.addListener(ClientModEvents::registerKeys);
        modEventBus.addListener(ClientModEvents::registerGuiLayers);
        container.registerConfig(ModConfig.Type.CLIENT, StoryQuestClientConfig.SPEC);
        // ConfigurationScreen::new lets the mod list open a screen generated from this mod's
        // registered configs.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
