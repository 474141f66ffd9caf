/*
 * Client-side mirror of quest definitions and progress, rebuilt wholesale from the server's sync
 * tag. update wipes every collection and then reads the quest list, the player's own progress plus
 * tracked id, and the progress shared by SHARED-scope quests. Queries choose the personal or
 * shared sets by the quest's scope. Condition checks delegate to QuestConditions with lookups
 * bound to this cache. A version counter increases on every update and clear, so readers can
 * detect changes by comparing an int.
 */
package com.elneto.storyquest.client;

import com.elneto.storyquest.quest.Quest;
import com.elneto.storyquest.quest.QuestConditions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class ClientQuestCache {
    /**
     * Keyed by quest id in the order received; callers wanting display order use quests(), which
     * sorts.
     */
    private static final Map<String, Quest> QUESTS = new LinkedHashMap<>();
    private static final Set<String> ACTIVE = new LinkedHashSet<>();
    private static final Set<String> COMPLETED = new LinkedHashSet<>();
    private static final Map<String, Set<Integer>> OBJECTIVES = new LinkedHashMap<>();
    /**
     * The shared sets hold progress only for quests whose scope is SHARED; all other quests use
     * the personal sets above.
     */
    private static final Set<String> SHARED_ACTIVE = new LinkedHashSet<>();
    private static final Set<String> SHARED_COMPLETED = new LinkedHashSet<>();
    private static final Map<String, Set<Integer>> SHARED_OBJECTIVES = new LinkedHashMap<>();
    /**
     * Empty string means nothing is tracked; it stays non-null because getString yields "" for a
     * missing key.
     */
    private static String tracked = "";
    /**
     * Only ever incremented, never reset, so any change between two reads shows as a different
     * number.
     */
    private static int version;

    private ClientQuestCache() {
    }

    /**
     * Expected layout: a "Quests" list of compounds, a "Progress" compound that also carries
     * "Tracked", and a "Shared" compound. A missing section reads as an empty tag, leaving that
     * part of the cache empty.
     */
    public static void update(CompoundTag tag) {
        QUESTS.clear();
        ACTIVE.clear();
        COMPLETED.clear();
        OBJECTIVES.clear();
        SHARED_ACTIVE.clear();
        SHARED_COMPLETED.clear();
        SHARED_OBJECTIVES.clear();
        tracked = "";
        ListTag questList = tag.getList("Quests", Tag.TAG_COMPOUND);
        for (int i = 0; i < questList.size(); i++) {
            Quest quest = Quest.load(questList.getCompound(i));
            // Quests with a blank id are dropped; if two share an id, the later one replaces the
            // earlier.
            if (!quest.id.isBlank()) {
                QUESTS.put(quest.id, quest);
            }
        }
        CompoundTag progress = tag.getCompound("Progress");
        readProgress(progress, ACTIVE, COMPLETED, OBJECTIVES);
        tracked = progress.getString("Tracked");
        CompoundTag shared = tag.getCompound("Shared");
        // The shared compound uses the same layout as personal progress, but any "Tracked" entry
        // in it is ignored.
        readProgress(shared, SHARED_ACTIVE, SHARED_COMPLETED, SHARED_OBJECTIVES);
        version++;
    }

    /**
     * Adds into the given collections without clearing them, so callers reset them first. An
     * "Objectives" entry like q1: [0, 2] becomes q1 → {0, 2}, the indexes of finished objectives.
     */
    private static void readProgress(CompoundTag progress, Set<String> active, Set<String> completed,
            Map<String, Set<Integer>> objectives) {
        readStrings(progress.getList("Active", Tag.TAG_STRING), active);
        readStrings(progress.getList("Completed", Tag.TAG_STRING), completed);
        CompoundTag objectiveTag = progress.getCompound("Objectives");
        for (String questId : objectiveTag.getAllKeys()) {
            ListTag done = objectiveTag.getList(questId, Tag.TAG_INT);
            Set<Integer> indexes = new LinkedHashSet<>();
            for (int i = 0; i < done.size(); i++) {
                indexes.add(done.getInt(i));
            }
            objectives.put(questId, indexes);
        }
    }

    /**
     * Same reset as update without reading anything; the version bump still tells open screens to
     * refresh.
     */
    public static void clear() {
        QUESTS.clear();
        ACTIVE.clear();
        COMPLETED.clear();
        OBJECTIVES.clear();
        SHARED_ACTIVE.clear();
        SHARED_COMPLETED.clear();
        SHARED_OBJECTIVES.clear();
        tracked = "";
        version++;
    }

    public static int version() {
        return version;
    }

    public static List<Quest> quests() {
        List<Quest> list = new ArrayList<>(QUESTS.values());
        // Orders by chapter ignoring case, then by numeric order, then by title ignoring case;
        // chapters "b" and "A" sort as "A", then "b".
        list.sort(Comparator.comparing((Quest quest) -> quest.chapter.toLowerCase(Locale.ROOT))
                .thenComparingInt(quest -> quest.order)
                .thenComparing(quest -> quest.title.toLowerCase(Locale.ROOT)));
        return list;
    }

    public static Quest get(String questId) {
        return questId == null ? null : QUESTS.get(questId);
    }

    public static boolean hasQuests() {
        return !QUESTS.isEmpty();
    }

    public static boolean isActive(String questId) {
        Quest quest = get(questId);
        // Ids not present in QUESTS fall back to the personal sets.
        if (quest != null && quest.scope == Quest.Scope.SHARED) {
            return SHARED_ACTIVE.contains(questId);
        }
        return ACTIVE.contains(questId);
    }

    public static boolean isCompleted(String questId) {
        Quest quest = get(questId);
        if (quest != null && quest.scope == Quest.Scope.SHARED) {
            return SHARED_COMPLETED.contains(questId);
        }
        return COMPLETED.contains(questId);
    }

    public static boolean isObjectiveDone(String questId, int index) {
        Quest quest = get(questId);
        Set<Integer> done = quest != null && quest.scope == Quest.Scope.SHARED
                ? SHARED_OBJECTIVES.get(questId)
                : OBJECTIVES.get(questId);
        return done != null && done.contains(index);
    }

    public static String tracked() {
        return tracked;
    }

    public static Quest trackedQuest() {
        Quest quest = get(tracked);
        // Returns null when the tracked id is blank, unknown or no longer active, so a completed
        // tracked quest drops off the HUD and compass.
        return quest != null && isActive(quest.id) ? quest : null;
    }

    public static boolean requirementsMet(Quest quest) {
        return QuestConditions.requirementsMet(quest, ClientQuestCache::requirementCompleted);
    }

    /**
     * Branch checks see only quests of the same scope, with their status read from the target's
     * scope.
     */
    public static boolean branchLocked(Quest quest) {
        return QuestConditions.branchLocked(
                quest,
                id -> activeOrCompleted(quest, id),
                sameScopeQuests(quest));
    }

    public static Quest branchWinner(Quest quest) {
        return QuestConditions.branchWinner(quest, id -> activeOrCompleted(quest, id), sameScopeQuests(quest));
    }

    public static boolean canStart(Quest quest) {
        return QuestConditions.canStart(
                quest,
                ClientQuestCache::requirementCompleted,
                id -> activeOrCompleted(quest, id),
                sameScopeQuests(quest));
    }

    public static List<String> missingRequirements(Quest quest) {
        return QuestConditions.missingRequirements(quest, ClientQuestCache::requirementCompleted);
    }

    /**
     * The required quest's own scope picks the set, so a personal quest can depend on a shared
     * one; an unknown id is looked up in the personal completions.
     */
    private static boolean requirementCompleted(String requiredId) {
        Quest required = get(requiredId);
        if (required != null && required.scope == Quest.Scope.SHARED) {
            return SHARED_COMPLETED.contains(requiredId);
        }
        return COMPLETED.contains(requiredId);
    }

    /**
     * Uses the target quest's scope, not the scope of questId, to pick which sets to search.
     */
    private static boolean activeOrCompleted(Quest target, String questId) {
        if (target.scope == Quest.Scope.SHARED) {
            return SHARED_ACTIVE.contains(questId) || SHARED_COMPLETED.contains(questId);
        }
        return ACTIVE.contains(questId) || COMPLETED.contains(questId);
    }

    private static List<Quest> sameScopeQuests(Quest target) {
        List<Quest> list = new ArrayList<>();
        for (Quest quest : QUESTS.values()) {
            if (quest.scope == target.scope) {
                list.add(quest);
            }
        }
        return list;
    }

    private static void readStrings(ListTag list, Set<String> target) {
        for (int i = 0; i < list.size(); i++) {
            String value = list.getString(i);
            // Blank entries are skipped so they never count as an active or completed quest id.
            if (!value.isBlank()) {
                target.add(value);
            }
        }
    }
}
