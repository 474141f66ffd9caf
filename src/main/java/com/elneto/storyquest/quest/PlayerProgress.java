/*
 * Stores one player's quest progress in the player's persistent NBT under
 * PlayerPersisted/storyquest_progress, adding a tracked-quest id to the QuestProgressData base.
 * The overrides keep the tracked id pointing at an active quest where they can. Starting a quest
 * tracks it when nothing is tracked yet. Completing or forgetting the tracked quest moves tracking
 * to another active quest, if one exists. snapshot adds the tracked id to the base output.
 */
package com.elneto.storyquest.quest;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerProgress extends QuestProgressData {
    public static final String KEY = "storyquest_progress";
    private static final String TRACKED = "Tracked";

    private PlayerProgress(CompoundTag tag) {
        super(tag);
    }

    /**
     * Creates the PlayerPersisted and progress compounds on first access, so a new player starts
     * with an empty progress tag.
     */
    public static PlayerProgress of(ServerPlayer player) {
        // Kept under the "PlayerPersisted" sub-tag so progress is carried over on respawn.
        CompoundTag persistent = player.getPersistentData();
        CompoundTag persisted;
        if (persistent.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            persisted = persistent.getCompound("PlayerPersisted");
        } else {
            persisted = new CompoundTag();
            persistent.put("PlayerPersisted", persisted);
        }
        if (!persisted.contains(KEY, Tag.TAG_COMPOUND)) {
            persisted.put(KEY, new CompoundTag());
        }
        return new PlayerProgress(persisted.getCompound(KEY));
    }

    /**
     * A null id is never tracked; tracked() returns "" when no id has been stored, because
     * getString defaults to "".
     */
    public boolean isTracked(String questId) {
        return questId != null && questId.equals(tracked());
    }

    public String tracked() {
        return tag.getString(TRACKED);
    }

    @Override
    public void startQuest(Quest quest) {
        // A completed quest is neither restarted nor tracked again.
        if (isCompleted(quest.id)) {
            return;
        }
        super.startQuest(quest);
        // Tracking is taken only when nothing is tracked, so starting a second quest leaves the
        // first one tracked.
        if (isActive(quest.id) && tracked().isBlank()) {
            setTracked(quest.id);
        }
    }

    @Override
    public void completeQuest(Quest quest) {
        boolean wasTracked = isTracked(quest.id);
        super.completeQuest(quest);
        // With no other quest of the player's own active, the old id stays: QuestManager.sync falls back to a shared quest or clears it.
        Set<String> active = active();
        if (wasTracked && !active.isEmpty()) {
            // The replacement is whichever element the active set yields first, so the choice
            // follows the set's iteration order.
            setTracked(active.iterator().next());
        }
    }

    public void setTracked(String questId) {
        String value = questId == null ? "" : questId;
        // A non-blank id that is not active is ignored, leaving tracking unchanged; a null or
        // blank id clears tracking.
        if (!value.isBlank() && !isActive(value)) {
            return;
        }
        setTrackedRaw(value);
    }

    /**
     * Skips the active check used by setTracked and stores the value exactly as given, with null
     * stored as "".
     */
    public void setTrackedRaw(String questId) {
        tag.putString(TRACKED, questId == null ? "" : questId);
    }

    @Override
    public void forgetQuest(String questId) {
        boolean wasTracked = isTracked(questId);
        super.forgetQuest(questId);
        Set<String> active = active();
        if (wasTracked && !active.isEmpty()) {
            setTrackedRaw(active.iterator().next());
        }
    }

    /**
     * Only acts when questId is tracked and another quest is active, moving tracking to that
     * quest; otherwise the tracked id stays as it is.
     */
    public void clearTrackedIf(String questId) {
        if (!isTracked(questId)) {
            return;
        }
        Set<String> active = active();
        if (!active.isEmpty()) {
            setTrackedRaw(active.iterator().next());
        }
    }

    @Override
    public CompoundTag snapshot() {
        CompoundTag out = super.snapshot();
        // Writes the tracked id under "Tracked", overwriting any key of that name in the base
        // snapshot.
        out.put(TRACKED, StringTag.valueOf(tracked()));
        return out;
    }
}
