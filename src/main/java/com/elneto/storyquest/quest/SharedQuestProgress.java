package com.elneto.storyquest.quest;

import java.util.ArrayList;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-side quest progress shared by every player, stored in a {@link SavedData} file.
 *
 * <p>It is a thin {@code SavedData} wrapper over {@link QuestProgressData}: every mutation forwards to
 * it and marks the data dirty.
 */
public final class SharedQuestProgress extends SavedData {

    /** The {@link SavedData} file name under the overworld's {@code data/} folder. */
    public static final String DATA_NAME = "storyquest_shared_progress";

    private final QuestProgressData progress;

    public SharedQuestProgress() {
        this(new CompoundTag());
    }

    private SharedQuestProgress(CompoundTag data) {
        // The stored tag seeds the progress; an empty tag means no quest has been started.
        this.progress = new QuestProgressData(data);
    }

    /** The server-wide progress store, created empty on first use. */
    public static SharedQuestProgress get(MinecraftServer server) {
        // The data lives in the overworld's storage, so every dimension shares one instance. The
        // first call creates it empty; later loads go through load.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SharedQuestProgress::new, SharedQuestProgress::load), DATA_NAME);
    }

    public static SharedQuestProgress load(CompoundTag tag, HolderLookup.Provider provider) {
        return new SharedQuestProgress(tag);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Clear the tag first so only the current snapshot is written.
        for (String key : new ArrayList<>(tag.getAllKeys())) {
            tag.remove(key);
        }
        // The snapshot is merged into the caller's tag, which the loop above has emptied, so
        // quests that were forgotten or reset leave no stale keys behind.
        tag.merge(progress.snapshot());
        return tag;
    }

    // --- Delegation to QuestProgressData ------------------------------------------------------

    public QuestProgressData progress() { return progress; }

    /**
     * Changes made directly on progress() skip setDirty, so they are saved only if something else
     * marks this data dirty.
     */
    public boolean isActive(String questId) { return progress.isActive(questId); }

    public boolean isCompleted(String questId) { return progress.isCompleted(questId); }

    public boolean isObjectiveDone(String questId, int index) { return progress.isObjectiveDone(questId, index); }

    /** Whether every objective of {@code quest} has been marked done. */
    public boolean allObjectivesDone(Quest quest) { return progress.allObjectivesDone(quest); }

    /** Start {@code quest}, then persist. */
    public void startQuest(Quest quest) {
        progress.startQuest(quest);
        // Without setDirty the change stays in memory and is lost on restart, because only dirty
        // data is written on the next world save.
        setDirty();
    }

    /** Complete {@code quest}, then persist. */
    public void completeQuest(Quest quest) {
        progress.completeQuest(quest);
        setDirty();
    }

    /** Mark one objective done for {@code questId}, then persist. */
    public void markObjective(String questId, int objIndex) {
        progress.markObjective(questId, objIndex);
        setDirty();
    }

    /** Forget {@code questId}, then persist. */
    public void forgetQuest(String questId) {
        progress.forgetQuest(questId);
        setDirty();
    }

    /** Reset all progress, then persist. */
    public void reset() {
        progress.reset();
        setDirty();
    }

    /** The persistable NBT body of the progress. */
    public CompoundTag snapshot() { return progress.snapshot(); }
}
