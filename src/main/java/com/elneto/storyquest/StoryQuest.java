/*
 * Boots the mod on both physical sides: the constructor hooks payload registration onto the mod
 * bus, registers the common config and subscribes this instance to the game bus. Payload
 * registration declares six client-to-server messages, all handled by ServerPayloadHandler, and
 * four server-to-client messages whose handlers depend on which side is running. The game-bus
 * handlers register commands, log the world's quest count at startup and drive QuestManager once
 * per server tick. They also push quest state to a player on login, respawn and dimension change.
 */
package com.elneto.storyquest;

import com.mojang.logging.LogUtils;
import com.elneto.storyquest.client.ClientPayloadHandler;
import com.elneto.storyquest.command.StoryQuestCommand;
import com.elneto.storyquest.config.StoryQuestConfig;
import com.elneto.storyquest.network.QuestPayloads;
import com.elneto.storyquest.network.ServerPayloadHandler;
import com.elneto.storyquest.quest.QuestManager;
import com.elneto.storyquest.quest.QuestSavedData;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

@Mod(StoryQuest.MODID)
public class StoryQuest {
    public static final String MODID = "storyquest";
    public static final Logger LOGGER = LogUtils.getLogger();

    public StoryQuest(IEventBus modEventBus, ModContainer modContainer) {
        // RegisterPayloadHandlersEvent fires on the mod bus, not on NeoForge.EVENT_BUS, so this
        // listener must be added here rather than through the @SubscribeEvent methods below.
        modEventBus.addListener(StoryQuest::registerPayloads);
        modContainer.registerConfig(ModConfig.Type.COMMON, StoryQuestConfig.SPEC);
        // Registering the instance is what activates the non-static @SubscribeEvent methods of
        // this class; static listeners would be ignored by an instance registration.
        NeoForge.EVENT_BUS.register(this);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The string is the network version of this channel; client and server registrations are
        // compared by it, so it has to change together with any payload's wire format.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(
                QuestPayloads.RequestSync.TYPE,
                QuestPayloads.RequestSync.STREAM_CODEC,
                ServerPayloadHandler::handleRequestSync);
        registrar.playToServer(
                QuestPayloads.RequestEditor.TYPE,
                QuestPayloads.RequestEditor.STREAM_CODEC,
                ServerPayloadHandler::handleRequestEditor);
        registrar.playToServer(
                QuestPayloads.SaveQuest.TYPE,
                QuestPayloads.SaveQuest.STREAM_CODEC,
                ServerPayloadHandler::handleSaveQuest);
        registrar.playToServer(
                QuestPayloads.DeleteQuest.TYPE,
                QuestPayloads.DeleteQuest.STREAM_CODEC,
                ServerPayloadHandler::handleDeleteQuest);
        registrar.playToServer(
                QuestPayloads.StartQuest.TYPE,
                QuestPayloads.StartQuest.STREAM_CODEC,
                ServerPayloadHandler::handleStartQuest);
        registrar.playToServer(
                QuestPayloads.TrackQuest.TYPE,
                QuestPayloads.TrackQuest.STREAM_CODEC,
                ServerPayloadHandler::handleTrackQuest);

        // Client-bound payloads are still registered on a dedicated server so the server knows
        // their types and codecs and can send them; only the handler differs, because the screen
        // classes exist only on the client.
        if (FMLEnvironment.dist.isClient()) {
            registerClientHandlers(registrar);
        } else {
            registrar.playToClient(
                    QuestPayloads.Sync.TYPE,
                    QuestPayloads.Sync.STREAM_CODEC,
                    StoryQuest::ignorePayload);
            registrar.playToClient(
                    QuestPayloads.OpenEditor.TYPE,
                    QuestPayloads.OpenEditor.STREAM_CODEC,
                    StoryQuest::ignorePayload);
            registrar.playToClient(
                    QuestPayloads.OpenDialogue.TYPE,
                    QuestPayloads.OpenDialogue.STREAM_CODEC,
                    StoryQuest::ignorePayload);
            registrar.playToClient(
                    QuestPayloads.OpenJournal.TYPE,
                    QuestPayloads.OpenJournal.STREAM_CODEC,
                    StoryQuest::ignorePayload);
        }
    }

    /**
     * Called only on the physical client, so ClientPayloadHandler and the screens it opens are
     * linked only on that side.
     */
    private static void registerClientHandlers(PayloadRegistrar registrar) {
        registrar.playToClient(
                QuestPayloads.Sync.TYPE,
                QuestPayloads.Sync.STREAM_CODEC,
                ClientPayloadHandler::handleSync);
        registrar.playToClient(
                QuestPayloads.OpenEditor.TYPE,
                QuestPayloads.OpenEditor.STREAM_CODEC,
                ClientPayloadHandler::handleOpenEditor);
        registrar.playToClient(
                QuestPayloads.OpenDialogue.TYPE,
                QuestPayloads.OpenDialogue.STREAM_CODEC,
                ClientPayloadHandler::handleOpenDialogue);
        registrar.playToClient(
                QuestPayloads.OpenJournal.TYPE,
                QuestPayloads.OpenJournal.STREAM_CODEC,
                ClientPayloadHandler::handleOpenJournal);
    }

    /**
     * Generic no-op so one method reference fits the handler signature of every client-bound
     * payload type on a dedicated server.
     */
    private static <T extends CustomPacketPayload> void ignorePayload(T payload, IPayloadContext context) {
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        StoryQuestCommand.register(event);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Reads the world's quest store once at startup just to log how many quests it holds.
        LOGGER.info("StoryQuest loaded: {} quest(s) in this world",
                QuestSavedData.get(event.getServer()).quests().size());
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Post runs after the server's own work for the tick, so QuestManager sees each tick's
        // finished world state.
        QuestManager.tick(event.getServer());
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // getEntity() is typed as Player; the pattern limits the work to ServerPlayer, which
        // QuestManager's methods take.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Auto-start runs before sync so that the first packet the player receives already
            // includes any quests started on login.
            QuestManager.autoStart(player);
            QuestManager.sync(player);
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Re-sends the full quest state so the client's cache matches the server after the
            // player is recreated on respawn.
            QuestManager.sync(player);
        }
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Same full resync after a dimension change.
            QuestManager.sync(player);
        }
    }
}
