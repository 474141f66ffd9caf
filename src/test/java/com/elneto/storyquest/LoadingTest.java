/*
 * Checks that the mod boots on each side. On a client game it builds both mod classes, registers
 * its server-bound payloads and two configs, runs commands, and delivers syncs to the client
 * cache. On a dedicated server it registers one config, and client-bound syncs change nothing on
 * the client. Each test starts its own game through GameTestBase and reads the joined player's
 * received lines (chat, action bar, payload) to see what the server sent.
 */
package com.elneto.storyquest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneto.storyquest.client.ClientQuestCache;
import com.elneto.storyquest.client.gui.QuestJournalScreen;
import com.elneto.storyquest.network.QuestPayloads;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

import standin.Game;

class LoadingTest extends GameTestBase {
    @Test
    void clientGameLoadsBothModClassesCommandsPayloadsAndConfig() throws Exception {
        write("config/storyquest-common.toml", "showChatMessages = false\n");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is redirected only while the game starts, so the load message can be
        // captured. The finally block restores it even if start throws; otherwise all later error
        // output would go into the buffer.
        System.setErr(new PrintStream(log, true));
        try {
            game = Game.start(gameDir, Dist.CLIENT);
        } finally {
            System.setErr(err);
        }
        // The count is 0 because the fresh temporary game folder holds no quest files yet. The
        // whole log is the failure message.
        assertTrue(log.toString().contains("StoryQuest loaded: 0 quest(s) in this world"), log.toString());

        ModContainer container = ModList.get().getModContainerById("storyquest").orElseThrow();
        assertEquals("1.0.0", container.getModInfo().getVersion());
        // The config screen factory is attached as a custom extension, so its presence means the
        // client mod class was constructed.
        assertTrue(container.getCustomExtension(IConfigScreenFactory.class).isPresent(), "StoryQuestClient constructed");
        // Two configs on the client side: the common toml written above and the client one.
        assertEquals(2, container.getConfigs().size());
        for (var type : List.of(QuestPayloads.RequestSync.TYPE, QuestPayloads.RequestEditor.TYPE, QuestPayloads.SaveQuest.TYPE,
                QuestPayloads.DeleteQuest.TYPE, QuestPayloads.StartQuest.TYPE, QuestPayloads.TrackQuest.TYPE)) {
            // Each of the six client-to-server payload types must have a server-side registration;
            // the payload id doubles as the failure message.
            assertNotNull(PayloadRegistrar.toServer(type.id()), type.id().toString());
        }

        ServerPlayer dev = game.join("Dev", true);
        game.command("Dev", "/storyquest start missing");
        assertTrue(dev.received().contains("chat: Unknown quest: missing"), dev.received().toString());
        game.command("Dev", "/storyquest journal");
        assertInstanceOf(QuestJournalScreen.class, Minecraft.getInstance().screen);

        // The quest has autoStart true, so importing it starts it and sends a sync; the cache must
        // then show it active. The common toml written at the start keeps the "Quest started" chat
        // line from being sent.
        write("config/storyquest/quests/one.json", "{\"formatVersion\": 1, \"quests\": [{\"id\": \"one\", \"autoStart\": true}]}");
        game.command("Dev", "/storyquest import one");
        assertTrue(ClientQuestCache.isActive("one"), "the sync reached the client handler");
        assertFalse(dev.received().stream().anyMatch(line -> line.startsWith("chat: Quest started")),
                "showChatMessages = false was read from storyquest-common.toml");
    }

    @Test
    void dedicatedServerLeavesTheClientOutAndIgnoresClientPayloads() throws Exception {
        game = Game.start(gameDir, Dist.DEDICATED_SERVER);
        ModContainer container = ModList.get().getModContainerById("storyquest").orElseThrow();
        assertTrue(container.getCustomExtension(IConfigScreenFactory.class).isEmpty(), "StoryQuestClient not constructed");
        // Only the common config is registered when the client class is not constructed.
        assertEquals(1, container.getConfigs().size());

        ServerPlayer admin = game.join("Admin", true);
        write("config/storyquest/quests/one.json", "{\"formatVersion\": 1, \"quests\": [{\"id\": \"one\", \"autoStart\": true}]}");
        game.command("Admin", "/storyquest import one");
        assertTrue(admin.received().stream().anyMatch(line -> line.startsWith("payload: storyquest:sync")));
        // The server still sends the sync payload, yet the client cache never learns of the quest,
        // so get returns null.
        assertEquals(null, ClientQuestCache.get("one"), "the client-bound sync went to the no-op handler");
    }
}
