/*
 * Checks the quest rules with plain in-memory objects and no world or save file. It covers which
 * quests may start under requirement and branch rules, how required-quest links are walked for
 * cycles, how progress records starts, objectives and completion, and how ids and edited quests
 * are cleaned. The quest helper builds each quest, and lambdas such as "a"::equals stand in for
 * saved progress. In the progress test the calls run in order on one data object, so each
 * assertion depends on the state left by the calls before it.
 */
package com.elneto.storyquest.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The rules the progress jobs rest on: conditions, progress data, sanitizing and ids. */
class QuestRulesTest {
    private static Quest quest(String id, String... required) {
        Quest quest = new Quest();
        quest.id = id;
        quest.requiredQuests.addAll(List.of(required));
        return quest;
    }

    @Test
    void conditionsDecideRequirementsBranchesStartsAndCycles() {
        Quest a = quest("a"), b = quest("b"), c = quest("c", "a", "b");
        List<Quest> all = List.of(a, b, c);
        // Only quest a counts as done, so c, which needs a and b, is still missing b.
        Predicate<String> onlyA = "a"::equals;
        assertFalse(QuestConditions.requirementsMet(c, onlyA));
        assertEquals(List.of("b"), QuestConditions.missingRequirements(c, onlyA));
        // With requireAll off, one met requirement is enough: a alone satisfies c, while a
        // predicate that meets none still fails.
        c.requireAll = false;
        assertTrue(QuestConditions.requirementsMet(c, onlyA));
        assertFalse(QuestConditions.requirementsMet(c, id -> false));

        // Sharing a branch makes a and b exclusive: once a counts, b's winner is a, but a is never
        // locked out by its own entry.
        a.branch = "path";
        b.branch = "path";
        assertSame(a, QuestConditions.branchWinner(b, onlyA, all));
        assertNull(QuestConditions.branchWinner(a, onlyA, all), "a quest does not lock itself");
        assertFalse(QuestConditions.canStart(b, onlyA, onlyA, all), "branch chosen");
        assertFalse(QuestConditions.canStart(a, onlyA, onlyA, all), "already started or done");
        assertTrue(QuestConditions.canStart(c, onlyA, onlyA, all));
        assertFalse(QuestConditions.canStart(c, id -> false, id -> false, all), "requirements");

        assertEquals(List.of(), QuestConditions.findCycle(c, all));
        // A quest with id a that now requires c closes the loop a, c, a, because the stored c
        // still requires a.
        Quest looped = quest("a", "c");
        assertEquals(List.of("a", "c", "a"), QuestConditions.findCycle(looped, all), "the edited quest replaces its stored copy");
        assertEquals(List.of(), QuestConditions.findCycle(quest("d", "missing"), all));
    }

    @Test
    void progressDataStartsCompletesMarksAndForgets() {
        QuestProgressData data = new QuestProgressData(new CompoundTag());
        Quest q = quest("q");
        q.objectives.add(new Objective());
        q.objectives.add(new Objective());
        // Objective 1 is marked before 0 to show that order does not matter: allObjectivesDone
        // turns true only once both indexes are marked.
        data.startQuest(q);
        data.markObjective("q", 1);
        assertTrue(data.isActive("q") && data.isObjectiveDone("q", 1) && !data.allObjectivesDone(q));
        data.markObjective("q", 0);
        assertTrue(data.allObjectivesDone(q));
        data.completeQuest(q);
        // Restarting a completed quest is expected to change nothing: it stays completed and
        // inactive, and its objective marks are gone.
        data.startQuest(q);
        assertTrue(data.isCompleted("q") && !data.isActive("q") && data.completedObjectives("q").isEmpty(), "done stays done");
        data.forgetQuest("q");
        assertFalse(data.isCompleted("q"));

        PlayerProgress player = PlayerProgress.of(new ServerPlayer(null, null, "P"));
        Quest one = quest("one"), two = quest("two");
        player.startQuest(one);
        player.startQuest(two);
        assertEquals("one", player.tracked(), "the first started quest is tracked");
        player.setTracked("ghost");
        assertEquals("one", player.tracked(), "only an active quest can be tracked");
        player.completeQuest(one);
        assertEquals("two", player.tracked(), "falls back to another active quest");
    }

    @Test
    void sanitizeAndIdRules() {
        // Expected trace: the outer spaces are dropped, letters are lowered, and both the single
        // space and the double hyphen become one underscore.
        assertEquals("old_tower_2", Quest.sanitizeId("  Old Tower--2 "));
        assertEquals(64, Quest.sanitizeId("a".repeat(80)).length());
        assertTrue(Quest.isValidId("elder_1"));
        for (String bad : new String[] {"", "Elder", "a-b", "a b", "a".repeat(65)}) {
            assertFalse(Quest.isValidId(bad), bad);
        }

        // The requirements mix padding, upper case, a duplicate, the quest's own sanitized id and
        // a blank, and sanitize must reduce them all to "a".
        Quest q = quest("Old Tower", " A ", "a", "old_tower", "");
        q.title = "  ";
        q.branch = " Path ";
        Objective objective = new Objective();
        // Out-of-range values: radius 9999 should clamp to 512, the top byte of 0xFF123456 should
        // be dropped to leave 0x123456, and a null icon should become CHECK.
        objective.radius = 9999;
        objective.markerColor = 0xFF123456;
        objective.markerIcon = null;
        q.objectives.add(objective);
        q.objectives.add(null);
        q.sanitize();
        assertEquals("old_tower", q.id);
        assertEquals("old_tower", q.title, "a blank title becomes the id");
        assertEquals(List.of("a"), q.requiredQuests, "trimmed, lower case, once, never itself");
        assertEquals("path", q.branch);
        assertEquals(1, q.objectives.size());
        assertEquals("Objective 1", objective.text);
        assertEquals(512, objective.radius);
        assertEquals(0x123456, objective.markerColor);
        assertSame(MarkerIcon.CHECK, objective.markerIcon);

        Quest old = Quest.load(new CompoundTag());
        assertTrue(old.visible && old.autoComplete && old.requireAll, "flags absent from older data default to on");
        assertSame(Quest.Scope.SOLO, old.scope);
    }
}
