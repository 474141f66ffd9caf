/*
 * Reads and edits one set of quest progress held in the CompoundTag passed to the constructor, so
 * every change is written into that tag. The tag holds an Active and a Completed list of quest
 * ids, plus an Objectives compound that maps each quest id to a list of completed objective
 * indices. Nothing is cached: each query decodes the lists again, and each change rewrites the
 * whole affected list. startQuest, markObjective and completeQuest form the usual lifecycle, and
 * completeQuest also clears the quest's objective progress.
 */
package com.elneto.storyquest.quest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** NBT-backed quest progress: active and completed quests plus completed objective indices. */
public class QuestProgressData {
    protected static final String ACTIVE = "Active";
    protected static final String COMPLETED = "Completed";
    protected static final String OBJECTIVES = "Objectives";

    /**
     * Held by reference, not copied, so whoever passed it in sees every edit.
     */
    protected final CompoundTag tag;

    public QuestProgressData(CompoundTag tag) {
        this.tag = tag;
    }

    public Set<String> active() {
        return readStrings(ACTIVE);
    }

    public Set<String> completed() {
        return readStrings(COMPLETED);
    }

    public boolean isActive(String questId) {
        return active().contains(questId);
    }

    public boolean isCompleted(String questId) {
        return completed().contains(questId);
    }

    /**
     * A missing Objectives compound or quest entry gives an empty set, because Minecraft's getters
     * return empty tags instead of null.
     */
    public Set<Integer> completedObjectives(String questId) {
        Set<Integer> result = new LinkedHashSet<>();
        CompoundTag objectives = this.tag.getCompound(OBJECTIVES);
        ListTag list = objectives.getList(questId, Tag.TAG_INT);
        for (int i = 0; i < list.size(); i++) {
            result.add(list.getInt(i));
        }
        return result;
    }

    public boolean isObjectiveDone(String questId, int index) {
        return completedObjectives(questId).contains(index);
    }

    /**
     * A quest with no objectives counts as done; stored indices at or beyond the objective count
     * are ignored.
     */
    public boolean allObjectivesDone(Quest quest) {
        Set<Integer> done = completedObjectives(quest.id);
        for (int i = 0; i < quest.objectives.size(); i++) {
            if (!done.contains(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A completed quest is never restarted, and an already active quest causes no write.
     */
    public void startQuest(Quest quest) {
        if (isCompleted(quest.id)) {
            return;
        }
        Set<String> active = active();
        if (active.add(quest.id)) {
            writeStrings(ACTIVE, active);
        }
    }

    /** Removes from active and records completion. Safe to call repeatedly. */
    public void completeQuest(Quest quest) {
        // A quest that was neither active nor completed is still recorded as completed, so a quest
        // can be completed without ever being started.
        Set<String> active = active();
        if (active.remove(quest.id)) {
            writeStrings(ACTIVE, active);
        } else if (this.isCompleted(quest.id)) {
            return;
        }
        Set<String> completed = completed();
        completed.add(quest.id);
        writeStrings(COMPLETED, completed);
        // Objective indices are only kept while a quest is running.
        clearObjectives(quest.id);
    }

    public void markObjective(String questId, int index) {
        Set<Integer> done = completedObjectives(questId);
        // A duplicate index returns without writing.
        if (!done.add(index)) {
            return;
        }
        // The Objectives compound is created on first use. The list is rebuilt in the set's order,
        // which is the stored order with the new index appended.
        CompoundTag objectives = this.tag.contains(OBJECTIVES, Tag.TAG_COMPOUND)
                ? this.tag.getCompound(OBJECTIVES) : new CompoundTag();
        ListTag list = new ListTag();
        for (int value : done) {
            list.add(IntTag.valueOf(value));
        }
        objectives.put(questId, list);
        this.tag.put(OBJECTIVES, objectives);
    }

    public void clearObjectives(String questId) {
        if (!this.tag.contains(OBJECTIVES, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag objectives = this.tag.getCompound(OBJECTIVES);
        if (objectives.contains(questId)) {
            objectives.remove(questId);
            this.tag.put(OBJECTIVES, objectives);
        }
    }

    /** Drops all progress for a quest: active, completed and objectives. */
    public void forgetQuest(String questId) {
        Set<String> active = active();
        if (active.remove(questId)) {
            writeStrings(ACTIVE, active);
        }
        Set<String> completed = completed();
        if (completed.remove(questId)) {
            writeStrings(COMPLETED, completed);
        }
        clearObjectives(questId);
    }

    public void reset() {
        // Keys are copied first, because removing entries from the key set while iterating over it
        // would fail.
        List<String> keys = new ArrayList<>(this.tag.getAllKeys());
        for (String key : keys) {
            this.tag.remove(key);
        }
    }

    /**
     * Deep copy of the three progress entries, each present even when empty; later edits to this
     * object do not affect it, and any other keys in the tag are not copied.
     */
    public CompoundTag snapshot() {
        CompoundTag out = new CompoundTag();
        out.put(ACTIVE, copyStringList(ACTIVE));
        out.put(COMPLETED, copyStringList(COMPLETED));
        CompoundTag objectivesCopy = new CompoundTag();
        CompoundTag objectives = this.tag.getCompound(OBJECTIVES);
        for (String key : objectives.getAllKeys()) {
            objectivesCopy.put(key, objectives.getList(key, Tag.TAG_INT).copy());
        }
        out.put(OBJECTIVES, objectivesCopy);
        return out;
    }

    protected Set<String> readStrings(String key) {
        Set<String> result = new LinkedHashSet<>();
        ListTag list = this.tag.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            String value = list.getString(i);
            // Blank entries are skipped when reading.
            if (!value.isBlank()) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Replaces the whole list, in the set's iteration order.
     */
    protected void writeStrings(String key, Set<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            list.add(StringTag.valueOf(value));
        }
        this.tag.put(key, list);
    }

    protected ListTag copyStringList(String key) {
        ListTag copy = new ListTag();
        ListTag list = this.tag.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            copy.add(StringTag.valueOf(list.getString(i)));
        }
        return copy;
    }
}
