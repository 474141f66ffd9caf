/*
 * Keeps every quest definition in one map keyed by quest id and persists that map with the world.
 * get returns the single instance from the overworld's data storage, either creating it empty or
 * loading it from the Quests list. put, remove and clear mark the data dirty so that the game
 * writes it back through save.
 */
package com.elneto.storyquest.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * All quest definitions, persisted in the overworld's data storage.
 */
public final class QuestSavedData extends SavedData {
    public static final String DATA_NAME = "storyquest_quests";

    /**
     * Insertion order is kept, so quests() and ids() return quests in the order they were loaded
     * or put.
     */
    private final Map<String, Quest> quests = new LinkedHashMap<>();

    public static QuestSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(QuestSavedData::new, QuestSavedData::load), DATA_NAME);
    }

    /**
     * Entries with a blank id are dropped, and when an id repeats, the later entry wins.
     */
    public static QuestSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        QuestSavedData data = new QuestSavedData();
        ListTag list = tag.getList("Quests", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Quest quest = Quest.load(list.getCompound(i));
            if (!quest.id.isBlank()) {
                data.quests.put(quest.id, quest);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Merges into the tag it is given rather than replacing it.
        tag.merge(this.toTag());
        return tag;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Quest quest : this.quests.values()) {
            list.add(quest.save());
        }
        tag.put("Quests", list);
        return tag;
    }

    public Collection<Quest> quests() {
        // A live view of the map that reflects later changes. Editing a returned Quest in place
        // does not mark the data dirty; pass it to put so it gets saved.
        return this.quests.values();
    }

    public List<Quest> sortedQuests() {
        List<Quest> list = new ArrayList<>(this.quests.values());
        // Sorted by chapter ignoring case, then by order, then by title ignoring case.
        list.sort(Comparator.comparing((Quest quest) -> quest.chapter.toLowerCase(Locale.ROOT))
                .thenComparingInt(quest -> quest.order)
                .thenComparing(quest -> quest.title.toLowerCase(Locale.ROOT)));
        return list;
    }

    public Quest get(String id) {
        return id == null ? null : this.quests.get(id);
    }

    public void put(Quest quest) {
        // Sanitized before storing; a quest with the same id is replaced.
        quest.sanitize();
        this.quests.put(quest.id, quest);
        this.setDirty();
    }

    public boolean remove(String id) {
        boolean removed = this.quests.remove(id) != null;
        if (removed) {
            this.setDirty();
        }
        return removed;
    }

    public void clear() {
        this.quests.clear();
        this.setDirty();
    }

    public List<String> ids() {
        return new ArrayList<>(this.quests.keySet());
    }

    /** Creates an unsaved quest with the first free quest_N id. */
    public Quest createQuest() {
        // Takes the lowest free number: with quest_1 and quest_3 stored it returns quest_2. order
        // is set to the current quest count, and the quest is not added, so callers must put it.
        int index = 1;
        while (this.quests.containsKey("quest_" + index)) {
            index++;
        }
        Quest quest = new Quest();
        quest.id = "quest_" + index;
        quest.title = "New quest";
        quest.chapter = "";
        quest.order = this.quests.size();
        return quest;
    }
}
