/*
 * Covers the player journal. J sends a sync request, and its reply opens QuestJournalScreen, which
 * lists quests by chapter with state icons beside a details pane. Track, Untrack and Accept each
 * go to the server, and the screen changes only when the resulting sync returns. Server-side
 * refusals of journal starts are checked too. The last test checks that ClientQuestCache keeps
 * solo and shared progress apart and empties on leaving.
 */
package com.elneto.storyquest.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneto.storyquest.GameTestBase;
import com.elneto.storyquest.client.ClientQuestCache;
import com.elneto.storyquest.network.QuestPayloads;
import com.elneto.storyquest.quest.PlayerProgress;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Frame;

class JournalScreenTest extends GameTestBase {
    /**
     * Four quest objects joined by "|" and split in openJournal. elder auto-starts, herbs needs
     * elder, side is manualStart, and fixed is neither.
     */
    private static final String QUESTS = "{id:elder,title:'Find the Elder',chapter:One,autoStart:true,description:'Go north.',"
            + "objectives:[{text:'Reach the hut'}]}|{id:herbs,title:'Gather Herbs',chapter:One,manualStart:true,requiredQuests:[elder]}"
            + "|{id:side,title:'Side Job',manualStart:true}|{id:fixed,title:Fixed}";

    private Client openJournal(ServerPlayer dev) throws Exception {
        importQuests("j", QUESTS.split("\\|"));
        Client c = game.client();
        // The size before the key press marks where new lines begin, so the first one after it
        // must be the sync payload.
        int mark = dev.received().size();
        c.pressKey("J");
        game.tick(1);
        assertTrue(dev.received().get(mark).startsWith("payload: storyquest:sync"), dev.received().toString());
        assertInstanceOf(QuestJournalScreen.class, c.screen());
        return c;
    }

    private static void clickText(Client c, String text) {
        Frame.Text t = c.frame().text(text);
        c.click(t.x() + 1, t.y() + 1);
    }

    @Test
    void keyJOpensTheJournalByChapterWithDetailsTrackAndAccept() throws Exception {
        ServerPlayer dev = startWithDev();
        Client c = openJournal(dev);
        Frame f = c.frame();
        // The no-chapter group comes before One. The active elder has ●, the locked herbs ✖, the
        // other two ○. elder is selected, with its chapter, state, objectives and description
        // shown.
        assertTrue(String.join("|", f.texts()).contains("No chapter|○|Fixed|○|Side Job|One|●|Find the Elder|✖|Gather Herbs|"
                + "Find the Elder|One  ·  Active|Objectives|• Reach the hut|Go north."), f.toString());
        assertFalse(f.toString().contains("storyquest.") || f.toString().contains("MISSING"), f.toString());

        c.click("Untrack");
        assertEquals("", PlayerProgress.of(dev).tracked());
        // The tracked id is empty after untracking. The button label flips only once the server's
        // sync has returned.
        assertEquals("Track", c.frame().widget("Track").label(), "the server's sync came back");
        c.click("Track");
        assertEquals("elder", PlayerProgress.of(dev).tracked());
        assertEquals("Untrack", c.frame().widget("Untrack").label());

        clickText(c, "Gather Herbs");
        assertTrue(c.frame().contains("One  ·  Locked") && c.frame().contains("• Find the Elder"), c.frame().toString());
        // A locked quest offers no Accept button.
        assertFalse(c.frame().widget("Accept") != null);
        clickText(c, "Side Job");
        c.click("Accept");
        assertTrue(PlayerProgress.of(dev).isActive("side"));
        assertTrue(dev.received().contains("chat: Quest started: Side Job"));
        game.command("Dev", "/storyquest complete elder");
        // Completing elder marks it ✔, unlocks herbs to ○ and leaves the accepted side active.
        assertTrue(String.join("|", c.frame().texts()).contains("●|Side Job|One|✔|Find the Elder|○|Gather Herbs"));
        c.pressKey("ESCAPE");
        assertNull(c.screen());
        // fixed is not manualStart, so a StartQuest sent directly without the journal is still
        // refused by the server.
        PacketDistributor.sendToServer(new QuestPayloads.StartQuest("fixed"));
        assertFalse(PlayerProgress.of(dev).isActive("fixed"));
        assertEquals("actionbar: This quest cannot be started from the journal", dev.received().get(dev.received().size() - 1));
    }

    @Test
    void acceptIsRefusedWhenTheConfigForbidsJournalStarts() throws Exception {
        // With journal starts turned off in the common config, even a manualStart quest is
        // refused.
        write("config/storyquest-common.toml", "allowManualStartFromJournal = false\n");
        ServerPlayer dev = startWithDev();
        Client c = openJournal(dev);
        clickText(c, "Side Job");
        c.click("Accept");
        assertFalse(PlayerProgress.of(dev).isActive("side"));
        assertEquals("actionbar: This quest cannot be started from the journal", dev.received().get(dev.received().size() - 1));
    }

    @Test
    void theCacheKeepsSoloAndSharedProgressApart() throws Exception {
        startWithDev();
        // s quests are solo and h quests shared. s2 requires the shared h1, while h2 and h3 share
        // branch b with the solo s3.
        importQuests("c", "{id:s1,objectives:[{},{}]}", "{id:s2,requiredQuests:[h1]}", "{id:s3,branch:b}",
                "{id:h1,scope:shared,objectives:[{}]}", "{id:h2,scope:shared,branch:b,objectives:[{},{}]}",
                "{id:h3,scope:shared,branch:b}");
        for (String line : new String[] {"start s1", "objective complete s1 1", "start h1", "complete h1", "start h2",
                "objective complete h2 2", "track h2"}) {
            game.command("Dev", "/storyquest " + line);
        }
        // Commands number objectives from 1 but the cache from 0, so "objective complete s1 1"
        // shows as objective 0 of s1.
        assertTrue(ClientQuestCache.isActive("s1") && ClientQuestCache.isObjectiveDone("s1", 0));
        assertFalse(ClientQuestCache.isObjectiveDone("s1", 1) || ClientQuestCache.isObjectiveDone("h2", 0));
        assertTrue(ClientQuestCache.isObjectiveDone("h2", 1));
        assertTrue(ClientQuestCache.isCompleted("h1") && !ClientQuestCache.isActive("h1"));
        // The shared h1 is complete, so s2's requirement is met.
        assertTrue(ClientQuestCache.requirementsMet(ClientQuestCache.get("s2")) && ClientQuestCache.canStart(ClientQuestCache.get("s2")));
        // h2 was started in branch b, so it is the winner for h3. Being active already, h2 cannot
        // be started again.
        assertEquals("h2", ClientQuestCache.branchWinner(ClientQuestCache.get("h3")).id);
        assertFalse(ClientQuestCache.branchLocked(ClientQuestCache.get("s3")), "a shared quest does not lock a solo branch");
        assertFalse(ClientQuestCache.canStart(ClientQuestCache.get("h2")));
        assertEquals("h2", ClientQuestCache.trackedQuest().id);
        game.leave("Dev");
        // Leaving the world empties the cache.
        assertFalse(ClientQuestCache.hasQuests());
    }
}
