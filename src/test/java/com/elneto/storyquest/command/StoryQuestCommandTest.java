/*
 * Runs each /storyquest subcommand as an operator or a plain player would type it, and checks the
 * chat, action-bar, sound and payload lines each player receives, the screen the client opens and
 * the client quest cache. The quest JSON in ELDER and NEXT covers requirements, dialogue and
 * objectives. run captures only the lines sent while one command ran, and has asserts that
 * expected lines appear in any order. Refusals are checked as well: unknown quests, unmet
 * requirements, branch locks, player scope and commands that need operator rights.
 */
package com.elneto.storyquest.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneto.storyquest.GameTestBase;
import com.elneto.storyquest.client.ClientQuestCache;
import com.elneto.storyquest.client.gui.DialogueScreen;
import com.elneto.storyquest.client.gui.QuestEditorScreen;
import com.elneto.storyquest.client.gui.QuestJournalScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Jobs 2 to 9 and 12 to 15: each /storyquest command typed by a player, and the refusals they rest on. */
class StoryQuestCommandTest extends GameTestBase {
    /**
     * Two objectives, an intro and an outro, so the tests can check objective numbering and both
     * dialogues.
     */
    static final String ELDER = "{\"id\": \"elder\", \"title\": \"Find the Elder\", \"chapter\": \"One\", \"intro\": \"Welcome\","
            + " \"outro\": \"Farewell\", \"objectives\": [{\"text\": \"Walk\"}, {\"text\": \"Talk\"}]}";
    /**
     * Auto-starts once elder is completed, so it serves both as a refused start and as the quest
     * unlocked by completion.
     */
    static final String NEXT = "{\"id\": \"next\", \"title\": \"Next\", \"autoStart\": true, \"requiredQuests\": [\"elder\"]}";

    ServerPlayer dev;

    /** What the player was sent while the typed line ran. */
    List<String> run(ServerPlayer player, String who, String line) {
        // The player watched and the sender are separate, so one player's command can be checked
        // from another player's messages.
        int mark = player.received().size();
        game.command(who, line);
        // Copies the slice so the returned list stays fixed as more messages arrive.
        return List.copyOf(player.received().subList(mark, player.received().size()));
    }

    List<String> run(String line) {
        return run(dev, "Dev", line);
    }

    static void has(List<String> lines, String... expected) {
        // Each expected line must appear somewhere in the list; order and extra lines are ignored.
        for (String line : expected) assertTrue(lines.contains(line), line + " in " + lines);
    }

    @Test
    void listShowsIdTitleAndChapter() throws Exception {
        dev = startWithDev();
        has(run("/storyquest list"), "chat: There are no quests in this world");
        importQuests("q", ELDER, "{\"id\": \"side\", \"title\": \"Side\"}");
        // A quest with no chapter is listed as No chapter.
        assertEquals(List.of("chat: - side | Side | No chapter", "chat: - elder | Find the Elder | One"), run("/storyquest list"));
    }

    @Test
    void startNeedsRequirementsThenSendsMessageSoundIntroAndStartCommands() throws Exception {
        dev = startWithDev();
        ServerPlayer bob = game.join("Bob", false);
        importQuests("q", ELDER, NEXT, "{\"id\": \"side\", \"title\": \"Side\"}",
                "{\"id\": \"tool\", \"title\": \"Tool\", \"startCommands\": \"storyquest force-start side %player%\"}");
        // next needs elder completed, so the player gets an action-bar refusal and the sender a
        // summary that no one started it.
        assertEquals(List.of("actionbar: The quest's requirements are not met", "chat: No player could start the quest"),
                run("/storyquest start next"));
        List<String> lines = run("/storyquest start elder");
        has(lines, "chat: Quest started: Find the Elder", "sound: minecraft:entity.experience_orb.pickup 0.7 1.0",
                "chat: Started Find the Elder for 1 player(s)");
        // Starting elder opens its intro as a dialogue on the client, the developer's screen.
        assertInstanceOf(DialogueScreen.class, Minecraft.getInstance().screen);
        assertTrue(game.client().frame().contains("Welcome"));
        // Watches Bob while Dev targets everyone; tool's start command force-starts side with
        // %player% filled in for each target, so Bob gets both start messages.
        has(run(bob, "Dev", "/storyquest start tool @a"), "chat: Quest started: Tool", "chat: Quest started: Side");
        // Checked over Dev's whole history because that run watched Bob.
        has(dev.received(), "chat: Started Tool for 2 player(s)");
        assertTrue(ClientQuestCache.isActive("side"), "start commands ran for each target");
        // side is already active for Bob, so starting it again is refused.
        has(run("/storyquest start side Bob"), "chat: No player could start the quest");
    }

    @Test
    void forceStartPassesRequirementsAndBranchLock() throws Exception {
        dev = startWithDev();
        // left and right share the branch road, so choosing one locks the other.
        importQuests("q", ELDER, NEXT, "{\"id\": \"left\", \"branch\": \"road\"}", "{\"id\": \"right\", \"branch\": \"road\"}");
        run("/storyquest start left");
        has(run("/storyquest start right"), "actionbar: Another quest of this branch was already chosen");
        // force-start skips the branch lock here and next's unmet requirement below.
        has(run("/storyquest force-start right"), "chat: Quest started: right", "chat: Started right for 1 player(s)");
        has(run("/storyquest force-start next"), "chat: Quest started: Next");
        assertTrue(ClientQuestCache.isActive("right") && ClientQuestCache.isActive("next"));
    }

    @Test
    void completeSendsOutroRunsCommandsAndStartsUnlockedQuests() throws Exception {
        dev = startWithDev();
        // Adds completeCommands by inserting it before the outro key of ELDER.
        importQuests("q", ELDER.replace("\"outro\"", "\"completeCommands\": \"storyquest force-start side %player%\", \"outro\""),
                NEXT, "{\"id\": \"side\", \"title\": \"Side\"}");
        List<String> lines = run("/storyquest complete elder");
        // Completing elder runs the command that starts side and unlocks next, which auto-starts
        // because its one requirement is now met.
        has(lines, "chat: Quest completed: Find the Elder", "sound: minecraft:entity.player.levelup 0.7 1.0",
                "chat: Quest started: Side", "chat: Quest started: Next", "chat: Completed Find the Elder for 1 player(s)");
        assertTrue(game.client().frame().contains("Farewell"), "outro dialogue");
        assertTrue(ClientQuestCache.isCompleted("elder") && ClientQuestCache.isActive("next"));
    }

    @Test
    void objectiveCompleteMarksOneAndTheLastCompletesTheQuest() throws Exception {
        dev = startWithDev();
        // replace is case-sensitive, so only the id becomes manual; the title stays Find the
        // Elder. This copy also turns autoComplete off.
        importQuests("q", ELDER, ELDER.replace("elder", "manual").replace("\"intro\"", "\"autoComplete\": false, \"intro\""));
        run("/storyquest start elder");
        run("/storyquest start manual");
        // Objectives are numbered from 1, so 3 is past the two that elder has.
        has(run("/storyquest objective complete elder 3"), "chat: The quest has no objective 3");
        assertEquals(List.of("chat: Objective completed: Walk", "sound: minecraft:entity.experience_orb.pickup 0.7 1.6"),
                run("/storyquest objective complete elder 1").subList(0, 2));
        // The cache takes a 0-based index, so objective 1 of the command is index 0 here.
        assertTrue(ClientQuestCache.isObjectiveDone("elder", 0) && ClientQuestCache.isActive("elder"));
        // Finishing the last objective completes the quest, since elder keeps autoComplete on.
        has(run("/storyquest objective complete elder 2"), "chat: Quest completed: Find the Elder",
                "chat: Objective 'Talk' done for 1 player(s)");
        run("/storyquest objective complete manual 1");
        run("/storyquest objective complete manual 2");
        assertTrue(ClientQuestCache.isCompleted("elder") && ClientQuestCache.isActive("manual"), "autoComplete off keeps it active");
    }

    @Test
    void trackFollowsOnlyAnActiveQuestAndUntrackClearsIt() throws Exception {
        dev = startWithDev();
        ServerPlayer bob = game.join("Bob", false);
        importQuests("q", ELDER, "{\"id\": \"side\", \"title\": \"Side\"}", NEXT);
        run("/storyquest start elder @a");
        run("/storyquest start side @a");
        // Starting side later does not move tracking off elder.
        assertEquals("elder", ClientQuestCache.tracked());
        has(run("/storyquest track side"), "chat: Tracking Side for 1 player(s)");
        assertEquals("side", ClientQuestCache.tracked());
        // next is not active, so tracking is refused with the same message used for a failed
        // start.
        has(run("/storyquest track next"), "chat: No player could start the quest");
        // A plain player may track a quest for themselves.
        has(run(bob, "Bob", "/storyquest track side"), "chat: Tracking Side for 1 player(s)");
        // Untracking everyone leaves the client with an empty tracked id.
        has(run("/storyquest untrack @a"), "chat: Stopped tracking for 2 player(s)");
        assertEquals("", ClientQuestCache.tracked());
    }

    @Test
    void resetForgetsOwnProgressAndResetSharedTheParty() throws Exception {
        dev = startWithDev();
        ServerPlayer bob = game.join("Bob", false);
        importQuests("q", ELDER, "{\"id\": \"camp\", \"title\": \"Camp\", \"scope\": \"shared\"}",
                "{\"id\": \"fort\", \"scope\": \"shared\"}");
        run("/storyquest complete elder @a");
        // Dev resets only Bob, so Bob is told and Dev's completed elder stays.
        has(run(bob, "Dev", "/storyquest reset Bob"), "chat: Your quest progress was reset");
        assertTrue(ClientQuestCache.isCompleted("elder"), "Dev's progress kept");
        // With no target, the command resets the sender.
        has(run("/storyquest reset"), "chat: Your quest progress was reset", "chat: Reset quest progress of 1 player(s)");
        assertFalse(ClientQuestCache.isCompleted("elder"));
        run("/storyquest start camp");
        // Dev starts fort while Bob is watched; Bob gets the start message because the quest is
        // shared, and the id shows because fort has no title.
        has(run(bob, "Dev", "/storyquest start fort"), "chat: Quest started: fort");
        // Only camp is cleared; fort stays active.
        has(run("/storyquest reset-shared camp"), "chat: Reset shared progress of camp");
        assertTrue(!ClientQuestCache.isActive("camp") && ClientQuestCache.isActive("fort"));
        // With no id, all shared progress is cleared, shown as *.
        has(run("/storyquest reset-shared"), "chat: Reset shared progress of *");
        assertFalse(ClientQuestCache.isActive("fort"));
        // After the shared reset camp can be started again.
        has(run(bob, "Dev", "/storyquest start camp"), "chat: Quest started: Camp");
    }

    @Test
    void dialogueJournalAndEditorReachTheClient() throws Exception {
        dev = startWithDev();
        ServerPlayer bob = game.join("Bob", false);
        importQuests("q", ELDER, NEXT);
        // The arguments are targets, a quoted speaker and the text, where | splits it into pages.
        has(run("/storyquest dialogue @a \"Old Man\" Hello there|Second page"), "chat: Opened the dialogue for 2 player(s)");
        assertInstanceOf(DialogueScreen.class, Minecraft.getInstance().screen);
        assertTrue(game.client().frame().contains("Old Man") && game.client().frame().contains("Hello there"));
        // Bob's client is not shown, so the test checks that the dialogue payload was the last
        // thing he received.
        assertTrue(bob.received().get(bob.received().size() - 1).startsWith("payload: storyquest:open_dialogue"));

        List<String> lines = run(bob, "Bob", "/storyquest journal");
        // Bob's journal request gets a fresh sync before the open_journal payload.
        assertTrue(lines.get(0).startsWith("payload: storyquest:sync") && lines.get(1).startsWith("payload: storyquest:open_journal"));
        run("/storyquest journal");
        // Dev is the shown client, so his journal opens as a screen.
        assertInstanceOf(QuestJournalScreen.class, Minecraft.getInstance().screen);

        run("/storyquest editor");
        assertInstanceOf(QuestEditorScreen.class, Minecraft.getInstance().screen);
        // The editor shows the titles of both imported quests.
        assertTrue(game.client().frame().contains("Find the Elder") && game.client().frame().contains("Next"));
    }

    @Test
    void tabCompletionListsQuestIds() throws Exception {
        dev = startWithDev();
        game.join("Bob", false);
        importQuests("q", ELDER, NEXT);
        // Each subcommand that takes a quest id suggests every id.
        for (String line : List.of("start ", "force-start ", "complete ", "objective complete ", "track ", "reset-shared ")) {
            assertEquals(List.of("elder", "next"), game.completions("Dev", "/storyquest " + line), line);
        }
        // Suggestions are filtered by the typed prefix.
        assertEquals(List.of("next"), game.completions("Dev", "/storyquest start n"));
        // A plain player is offered only the three subcommands open to them.
        assertEquals(List.of("journal", "track", "untrack"), game.completions("Bob", "/storyquest "));
    }

    @Test
    void refusalsUnknownQuestsAndNonOps() throws Exception {
        dev = startWithDev();
        ServerPlayer bob = game.join("Bob", false);
        importQuests("q", ELDER);
        for (String line : List.of("start", "force-start", "complete", "objective complete", "track")) {
            // objective complete also needs an objective number before the id can be rejected.
            String suffix = line.startsWith("objective") ? " 1" : "";
            assertEquals("chat: Unknown quest: nope", run("/storyquest " + line + " nope" + suffix).get(0), line);
        }
        for (String line : List.of("list", "start elder", "force-start elder", "complete elder", "objective complete elder 1",
                "reset", "reset-shared", "export x", "import q", "dialogue Bob a b", "editor", "track elder Dev", "untrack Dev")) {
            assertEquals(List.of("chat: Incorrect argument for command"), run(bob, "Bob", "/storyquest " + line).subList(0, 1), line);
        }
        // None of Bob's refused commands changed Dev's quests.
        assertFalse(ClientQuestCache.isActive("elder") || ClientQuestCache.isCompleted("elder"));
        // Once Dev loses operator rights, editor no longer opens a screen.
        game.setOp("Dev", false);
        run("/storyquest editor");
        assertNull(Minecraft.getInstance().screen);
        // A null sender runs the command from the console, so its summary goes to console output
        // rather than to a player.
        has(run(dev, null, "/storyquest start elder Dev"), "chat: Quest started: Find the Elder");
        assertTrue(game.server().consoleOutput().contains("Started Find the Elder for 1 player(s)"));
    }
}
