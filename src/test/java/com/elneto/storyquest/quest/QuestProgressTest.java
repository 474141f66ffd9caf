/*
 * Checks how quest progress moves on the server and reaches the client. Progress is driven by
 * position checks on ticks, commands run as chains, joins, respawns, dimension changes, packets
 * from the client, restarts and the common config file. Quests are built as JSON through q and
 * visit, and the tests read the received lines since a mark, along with the client quest cache.
 * Shared quests are checked from two players, and backups are counted in the folder under the game
 * directory.
 */
package com.elneto.storyquest.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneto.storyquest.GameTestBase;
import com.elneto.storyquest.client.ClientQuestCache;
import com.elneto.storyquest.client.gui.DialogueScreen;
import com.elneto.storyquest.network.QuestPayloads;

import java.io.File;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Jobs 16 to 23: quest progress on the server, driven by joins, moves, ticks, commands, packets and restarts. */
class QuestProgressTest extends GameTestBase {
    private static String q(String id, String rest) {
        // The title is the upper-cased id, e.g. q("well", "") gives {"id": "well", "title":
        // "WELL"}, which is why messages read WELL or FIRST.
        return "{\"id\": \"" + id + "\", \"title\": \"" + id.toUpperCase() + "\"" + (rest.isEmpty() ? "" : ", " + rest) + "}";
    }

    private static String visit(String text, int x, String dimension) {
        // A visit objective centred on (x, 64, 0) with radius 5 in the named dimension.
        return "{\"type\": \"visit\", \"text\": \"" + text + "\", \"x\": " + x + ", \"y\": 64, \"z\": 0, \"radius\": 5, \"dimension\": \"" + dimension + "\"}";
    }

    private static List<String> since(ServerPlayer player, int mark) {
        // Lines received since the mark; read right away, before more messages arrive.
        return player.received().subList(mark, player.received().size());
    }

    @Test
    void visitObjectivesCompleteInsideTheAreaOfTheirDimension() throws Exception {
        ServerPlayer dev = startWithDev();
        importQuests("visit", q("well", "\"autoStart\": true, \"objectives\": [" + visit("Reach the well", 100, "overworld") + "]"),
                q("gate", "\"autoStart\": true, \"autoComplete\": false, \"objectives\": [" + visit("Reach the gate", 200, "overworld") + "]"));
        int mark = dev.received().size();
        // (106, 64, 0) is 6 blocks from the well, outside radius 5, so nothing completes.
        game.teleport("Dev", 106, 64, 0, "overworld", 0);
        game.tick(10);
        // The right coordinates in the wrong dimension must not count either.
        game.teleport("Dev", 100, 64, 0, "the_nether", 0);
        game.tick(10);
        assertFalse(since(dev, mark).stream().anyMatch(line -> line.startsWith("chat: Objective")), since(dev, mark).toString());
        // 4 blocks away, inside the radius, so the objective and its single-objective quest
        // complete.
        game.teleport("Dev", 104, 64, 0, "overworld", 0);
        game.tick(10);
        assertTrue(since(dev, mark).containsAll(List.of("chat: Objective completed: Reach the well", "chat: Quest completed: WELL")));
        // 3 blocks from the gate on z; the objective is done but the quest stays open.
        game.teleport("Dev", 200, 64, 3, "overworld", 0);
        game.tick(10);
        assertTrue(ClientQuestCache.isObjectiveDone("gate", 0));
        assertTrue(ClientQuestCache.isActive("gate"), "autoComplete off keeps the quest active");
    }

    @Test
    void completionRunsCommandsDialoguesAndStartsUnlockedQuestsInAChain() throws Exception {
        ServerPlayer dev = startWithDev();
        // completeCommands holds two lines split by \n, one with a leading slash and one without,
        // and both must run.
        importQuests("chain", q("first", "\"startCommands\": \"/storyquest dialogue %player% Guide Welcome\", \"outro\": \"Well done\","
                        + " \"completeCommands\": \"/storyquest start next %player%\\nstoryquest dialogue %player% Elder Go on\""),
                q("next", "\"intro\": \"The road is long\""),
                q("third", "\"autoStart\": true, \"requiredQuests\": [\"first\"], \"startCommands\": \"storyquest complete third %player%\""),
                q("fourth", "\"autoStart\": true, \"requiredQuests\": [\"third\"]"));
        // Dev loses operator rights and the commands come from the console, so quest commands
        // still run for a plain player.
        game.setOp("Dev", false);
        int mark = dev.received().size();
        game.command(null, "/storyquest start first Dev");
        assertTrue(since(dev, mark).contains("payload: storyquest:open_dialogue OpenDialogue[title=, speaker=Guide, text=Welcome]"));
        game.command(null, "/storyquest complete first Dev");
        List<String> lines = since(dev, mark);
        // Completing first starts next by command, and auto-starts third, which now has its
        // requirement; third's start command completes it, which auto-starts fourth. The outro
        // dialogue is titled FIRST and next's intro is titled NEXT.
        assertTrue(lines.containsAll(List.of("chat: Quest completed: FIRST", "chat: Quest started: NEXT", "chat: Quest completed: THIRD", "chat: Quest started: FOURTH",
                "payload: storyquest:open_dialogue OpenDialogue[title=, speaker=Elder, text=Go on]",
                "payload: storyquest:open_dialogue OpenDialogue[title=FIRST, speaker=, text=Well done]",
                "payload: storyquest:open_dialogue OpenDialogue[title=NEXT, speaker=, text=The road is long]")), lines.toString());
        assertInstanceOf(DialogueScreen.class, Minecraft.getInstance().screen);
        assertTrue(ClientQuestCache.isActive("next") && ClientQuestCache.isActive("fourth"));
    }

    @Test
    void joiningStartsAutoStartQuestsAndRespawnOrDimensionChangeSyncs() throws Exception {
        startWithDev();
        // later waits on other, which is never completed, so only intro starts on join.
        importQuests("join", q("intro", "\"autoStart\": true"), q("later", "\"autoStart\": true, \"requiredQuests\": [\"other\"]"), q("other", ""));
        ServerPlayer alex = game.join("Alex", false);
        assertTrue(alex.received().contains("chat: Quest started: INTRO"));
        assertTrue(alex.received().get(alex.received().size() - 1).startsWith("payload: storyquest:sync"));
        // The last line after joining is a sync that lists only intro as active.
        assertTrue(alex.received().get(alex.received().size() - 1).contains("Active:[\"intro\"]"), "later waits for other");
        int mark = alex.received().size();
        game.respawn("Alex");
        game.teleport("Alex", 0, 64, 0, "the_end", 0);
        // One sync for the respawn and one for the dimension change.
        assertEquals(2, since(alex, mark).stream().filter(line -> line.startsWith("payload: storyquest:sync")).count());
    }

    @Test
    void sharedQuestProgressReachesEveryPlayerAndTrackingFallsBack() throws Exception {
        ServerPlayer dev = startWithDev();
        ServerPlayer alex = game.join("Alex", true);
        importQuests("party", q("camp", "\"scope\": \"shared\""), q("tower", "\"scope\": \"shared\""),
                q("party", "\"scope\": \"shared\", \"objectives\": [" + visit("Reach the tower", 50, "overworld") + "]"));
        // Dev starts party first, so it becomes the tracked quest on Dev's client.
        game.command("Dev", "/storyquest start party");
        game.command("Alex", "/storyquest start camp");
        game.command("Alex", "/storyquest start tower");
        assertEquals("party", ClientQuestCache.tracked());
        int devMark = dev.received().size(), alexMark = alex.received().size();
        // Alex alone reaches the tower, but party is shared, so both players get the objective and
        // completion messages.
        game.teleport("Alex", 50, 64, 0, "overworld", 0);
        game.tick(10);
        for (List<String> lines : List.of(since(dev, devMark), since(alex, alexMark))) {
            assertTrue(lines.containsAll(List.of("chat: Objective completed: Reach the tower", "chat: Quest completed: PARTY")), lines.toString());
        }
        assertTrue(ClientQuestCache.isCompleted("party"));
        // Once party ends, tracking moves to another active quest, camp here.
        assertEquals("camp", ClientQuestCache.tracked(), "the tracked quest ended");
        // Deleting camp from the client moves tracking on again, to tower.
        PacketDistributor.sendToServer(new QuestPayloads.DeleteQuest("camp"));
        assertEquals("tower", ClientQuestCache.tracked(), "the tracked quest was deleted");
        game.command("Dev", "/storyquest reset-shared party");
        // The shared reset clears both the completion and the objective.
        assertFalse(ClientQuestCache.isCompleted("party") || ClientQuestCache.isObjectiveDone("party", 0));
        game.command("Alex", "/storyquest start party");
        assertTrue(ClientQuestCache.isActive("party"));
    }

    @Test
    void requirementsHiddenQuestsAndBranchesAsTheServerDecides() throws Exception {
        ServerPlayer dev = startWithDev();
        importQuests("rules", q("a", ""), q("b", ""),
                q("all", "\"requiredQuests\": [\"a\", \"b\"]"),
                q("any", "\"requiredQuests\": [\"a\", \"b\"], \"requireAll\": false"),
                q("hidden", "\"requiredQuests\": [\"a\"], \"hideUntilAvailable\": true"),
                q("left", "\"branch\": \"path\""), q("right", "\"branch\": \"path\""));
        // hidden needs a and hides until available, so the client is not sent it yet.
        assertNull(ClientQuestCache.get("hidden"));
        game.command("Dev", "/storyquest start any");
        // any has requireAll off but still needs at least one of a and b.
        assertTrue(dev.received().contains("actionbar: The quest's requirements are not met"));
        game.command("Dev", "/storyquest complete a");
        // Completing a makes hidden available, so the client now has it.
        assertTrue(ClientQuestCache.get("hidden") != null);
        game.command("Dev", "/storyquest start any");
        game.command("Dev", "/storyquest start all");
        // any now needs only a; all still needs b.
        assertTrue(ClientQuestCache.isActive("any") && !ClientQuestCache.isActive("all"));
        game.command("Dev", "/storyquest start left");
        game.command("Dev", "/storyquest start right");
        // The branch refusal is second to last, so one more line follows it.
        assertEquals("actionbar: Another quest of this branch was already chosen", dev.received().get(dev.received().size() - 2));
        assertFalse(ClientQuestCache.isActive("right"));
    }

    @Test
    void questsAndProgressSurviveARestartAndARespawn() throws Exception {
        startWithDev();
        importQuests("keep", q("solo", "\"autoStart\": true, \"objectives\": [{\"text\": \"One\"}, {\"text\": \"Two\"}]"),
                q("group", "\"autoStart\": true, \"scope\": \"shared\", \"objectives\": [{\"text\": \"One\"}, {\"text\": \"Two\"}]"));
        // Only objective 2 of solo is done, index 1 in the cache.
        game.command("Dev", "/storyquest objective complete solo 2");
        game.command("Dev", "/storyquest objective complete group 1");
        // After the restart Dev joins and respawns, and the progress saved before must come back.
        game.restart();
        game.join("Dev", true);
        game.respawn("Dev");
        assertTrue(ClientQuestCache.isActive("solo") && ClientQuestCache.isObjectiveDone("solo", 1) && !ClientQuestCache.isObjectiveDone("solo", 0));
        assertTrue(ClientQuestCache.isActive("group") && ClientQuestCache.isObjectiveDone("group", 0));
    }

    @Test
    void saveDeleteAndImportBackUpTheQuestFileKeepingTheNewest20() throws Exception {
        startWithDev();
        importQuests("one", q("one", ""));
        File backups = gameDir.resolve("config/storyquest/backups").toFile();
        // list returns null while the folder does not exist.
        assertNull(backups.list(), "no quest file on disk yet");
        // Saving writes the quest file, so later changes have something to back up.
        game.save();
        Quest quest = new Quest();
        quest.id = "two";
        // Saving a new quest from the client writes the first backup.
        PacketDistributor.sendToServer(new QuestPayloads.SaveQuest(quest.save()));
        assertEquals(1, backups.list().length);
        PacketDistributor.sendToServer(new QuestPayloads.DeleteQuest("one"));
        assertEquals(2, backups.list().length);
        // Twenty more imports would bring the count to 22, yet the folder holds 20 afterwards.
        for (int i = 0; i < 20; i++) {
            game.command("Dev", "/storyquest import one");
        }
        assertEquals(20, backups.list().length);
    }

    @Test
    void commonConfigChangesIntervalMessagesSoundsAndManualStart() throws Exception {
        // Written before the game starts; visits are then checked every 40 ticks, and chat
        // messages, sounds and manual starts are all off.
        write("config/storyquest-common.toml", "visitCheckIntervalTicks = 40\nshowChatMessages = false\nplaySounds = false\nallowManualStartFromJournal = false\n");
        ServerPlayer dev = startWithDev();
        importQuests("cfg", q("walk", "\"autoStart\": true, \"objectives\": [" + visit("Here", 0, "overworld") + ", " + visit("There", 100, "overworld") + "]"),
                q("offer", "\"manualStart\": true"));
        // Ticks one at a time until the first visit is seen done, so the loop stops right on a
        // check.
        for (int t = 0; t < 40 && !ClientQuestCache.isObjectiveDone("walk", 0); t++) {
            game.tick(1);
        }
        assertTrue(ClientQuestCache.isObjectiveDone("walk", 0));
        game.teleport("Dev", 100, 64, 0, "overworld", 0);
        // 39 ticks later the next check has not run yet, so the second visit is not counted.
        game.tick(39);
        assertFalse(ClientQuestCache.isCompleted("walk"));
        // The 40th tick runs the check, which completes walk.
        game.tick(1);
        assertTrue(ClientQuestCache.isCompleted("walk"));
        // Manual start from the journal is off, so the StartQuest packet starts nothing.
        PacketDistributor.sendToServer(new QuestPayloads.StartQuest("offer"));
        assertFalse(ClientQuestCache.isActive("offer"));
        // With messages and sounds off, no quest or objective chat line, action-bar line or sound
        // was ever sent.
        assertFalse(dev.received().stream().anyMatch(line -> line.matches("(chat: (Quest|Objective)|actionbar|sound).*")), dev.received().toString());
    }
}
