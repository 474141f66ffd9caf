/*
 * Runs the server-side quest flow: periodic checks of visit objectives, starting and completing
 * quests and objectives, chained auto-starts, editor saves and deletes, and sending state to
 * clients. Solo quests keep progress per player in PlayerProgress, while shared quests keep one
 * server-wide SharedQuestProgress. For shared quests, commands, messages and sounds go to every
 * online player. Public entry points that change state end by syncing either the acting player or
 * all players. The internal helpers do not sync, so their callers must. The two static fields are
 * plain unsynchronized statics shared by every caller.
 */
package com.elneto.storyquest.quest;

import com.elneto.storyquest.StoryQuest;
import com.elneto.storyquest.config.StoryQuestConfig;
import com.elneto.storyquest.network.QuestPayloads;
import com.elneto.storyquest.storage.QuestStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Only static members; every method works on the server passed in or on the player's server.
 */
public final class QuestManager {
    /**
     * Counts calls to tick since the last visit check; it is set back to 0 each time a check runs.
     */
    private static int tickCounter;
    // Prevents autoStart from re-entering itself through quest completion callbacks.
    private static boolean refreshingAvailability;

    /**
     * Private so the class cannot be instantiated.
     */
    private QuestManager() {
    }

    /**
     * Runs visit checks only once every interval calls. With an interval of 20, calls 1 to 19 only
     * raise the counter, and call 20 resets it and scans every online player. Math.max turns a
     * configured 0 or negative value into 1, so a check then runs on every call.
     */
    public static void tick(MinecraftServer server) {
        int interval = Math.max(1, StoryQuestConfig.VISIT_CHECK_INTERVAL.get());
        if (++tickCounter < interval) {
            return;
        }
        tickCounter = 0;

        QuestSavedData data = QuestSavedData.get(server);
        // With no quests defined there is nothing to check, but the counter has already been
        // reset.
        if (data.quests().isEmpty()) {
            return;
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            checkVisits(player, data);
        }
    }

    /**
     * Checks solo quests first, then shared ones. Each half stops after the first completed visit
     * objective, so one call completes at most one solo and one shared visit objective. Others
     * wait for a later check.
     */
    private static void checkVisits(ServerPlayer player, QuestSavedData data) {
        PlayerProgress personal = PlayerProgress.of(player);
        Set<String> active = personal.active();
        if (!active.isEmpty()) {
            String dimension = player.level().dimension().location().toString();
            // Iterates over a copy because completing an objective can auto-complete the quest and
            // change the active set.
            for (String questId : new ArrayList<>(active)) {
                if (!personal.isActive(questId)) {
                    continue;
                }
                Quest quest = data.get(questId);
                // Shared quest ids that appear in the personal set are skipped here; shared quests
                // are handled only against shared progress below.
                if (quest != null && quest.scope != Quest.Scope.SHARED
                        && checkVisitObjectives(player, quest, personal, dimension)) {
                    break;
                }
            }
        }

        // Shared progress is scanned once for each online player, so whichever player stands in
        // the area completes the objective for everyone.
        SharedQuestProgress shared = SharedQuestProgress.get(player.getServer());
        Set<String> sharedActive = shared.progress().active();
        if (sharedActive.isEmpty()) {
            return;
        }
        String dimension = player.level().dimension().location().toString();
        for (String questId : new ArrayList<>(sharedActive)) {
            if (!shared.isActive(questId)) {
                continue;
            }
            Quest quest = data.get(questId);
            if (quest != null && quest.scope == Quest.Scope.SHARED
                    && checkVisitObjectives(player, quest, shared.progress(), dimension)) {
                break;
            }
        }
    }

    /**
     * Walks objectives in index order and completes the first unfinished VISIT objective whose
     * area contains the player's position in this dimension. It returns true after that single
     * completion, or false when none matched.
     */
    private static boolean checkVisitObjectives(ServerPlayer player, Quest quest, QuestProgressData progress,
            String dimension) {
        for (int index = 0; index < quest.objectives.size(); index++) {
            Objective objective = quest.objectives.get(index);
            if (objective.type != Objective.Type.VISIT || progress.isObjectiveDone(quest.id, index)) {
                continue;
            }
            if (!objective.isInArea(dimension, player.getX(), player.getY(), player.getZ())) {
                continue;
            }
            // Announced, so the usual objective message plays; this can also auto-complete the
            // whole quest.
            completeObjective(player, quest, index, true);
            return true;
        }
        return false;
    }

    public static boolean startQuest(ServerPlayer player, Quest quest) {
        return startQuest(player, quest, false);
    }

    /**
     * With force set, the blocker checks are skipped. startQuestInternal still refuses a quest
     * that is already active or completed, and then returns false without any message.
     */
    public static boolean startQuest(ServerPlayer player, Quest quest, boolean force) {
        if (!force) {
            Component blocker = startBlocker(player, quest);
            if (blocker != null) {
                if (StoryQuestConfig.SHOW_MESSAGES.get()) {
                    // The second argument true shows the text on the action bar rather than in
                    // chat.
                    player.displayClientMessage(blocker.copy().withStyle(ChatFormatting.RED), true);
                }
                return false;
            }
        }

        boolean started = startQuestInternal(player, quest);
        // Shared starts change every player's view, so all players are synced; a solo start only
        // needs the starter synced.
        if (started) {
            if (quest.scope == Quest.Scope.SHARED) {
                syncAll(player.getServer());
            } else {
                sync(player);
            }
        }
        return started;
    }

    public static boolean startQuestForced(ServerPlayer player, Quest quest) {
        return startQuest(player, quest, true);
    }

    /**
     * Returns the reason a start is refused, or null when nothing blocks it. Null is also returned
     * for a quest that is already active or completed, so such a quest passes here and is then
     * rejected quietly by startQuestInternal.
     */
    private static Component startBlocker(ServerPlayer player, Quest quest) {
        if (quest == null) {
            return Component.translatable("storyquest.message.cannot_start");
        }
        QuestSavedData data = QuestSavedData.get(player.getServer());
        // Branch locks are judged only against quests of the same scope; requirements, in
        // contrast, may point to quests of either scope through requirementCompleted.
        List<Quest> scoped = sameScopeQuests(quest, data.quests());
        if (quest.scope == Quest.Scope.SHARED) {
            SharedQuestProgress shared = SharedQuestProgress.get(player.getServer());
            if (shared.isCompleted(quest.id) || shared.isActive(quest.id)) {
                return null;
            }
            if (!QuestConditions.requirementsMet(quest, id -> requirementCompleted(player, id, data))) {
                return Component.translatable("storyquest.message.requirements_not_met");
            }
            if (QuestConditions.branchLocked(quest, id -> shared.isActive(id) || shared.isCompleted(id), scoped)) {
                return Component.translatable("storyquest.message.branch_locked");
            }
            return null;
        }
        PlayerProgress progress = PlayerProgress.of(player);
        if (progress.isCompleted(quest.id) || progress.isActive(quest.id)) {
            return null;
        }
        if (!QuestConditions.requirementsMet(quest, id -> requirementCompleted(player, id, data))) {
            return Component.translatable("storyquest.message.requirements_not_met");
        }
        if (QuestConditions.branchLocked(quest, id -> progress.isActive(id) || progress.isCompleted(id), scoped)) {
            return Component.translatable("storyquest.message.branch_locked");
        }
        return null;
    }

    /**
     * Records the start and runs side effects without syncing. A shared start runs the start
     * commands once per online player, with %player% filled in for each one. It also auto-tracks
     * the quest for any player who tracks nothing.
     */
    private static boolean startQuestInternal(ServerPlayer player, Quest quest) {
        if (quest == null) {
            return false;
        }
        MinecraftServer server = player.getServer();
        if (quest.scope == Quest.Scope.SHARED) {
            SharedQuestProgress shared = SharedQuestProgress.get(server);
            if (shared.isCompleted(quest.id) || shared.isActive(quest.id)) {
                return false;
            }
            shared.startQuest(quest);
            for (ServerPlayer online : server.getPlayerList().getPlayers()) {
                runCommands(online, quest.startCommands);
                notifyStarted(online, quest);
                PlayerProgress progress = PlayerProgress.of(online);
                if (progress.tracked().isBlank()) {
                    progress.setTrackedRaw(quest.id);
                }
            }
            return true;
        }

        PlayerProgress progress = PlayerProgress.of(player);
        if (progress.isCompleted(quest.id) || progress.isActive(quest.id)) {
            return false;
        }
        progress.startQuest(quest);
        runCommands(player, quest.startCommands);
        notifyStarted(player, quest);
        return true;
    }

    /**
     * The intro dialogue is skipped when blank; sendDialogue would also ignore it.
     */
    private static void notifyStarted(ServerPlayer player, Quest quest) {
        if (StoryQuestConfig.SHOW_MESSAGES.get()) {
            player.displayClientMessage(Component.translatable("storyquest.message.quest_started",
                    Component.literal(quest.title)).withStyle(ChatFormatting.GOLD), false);
        }
        if (!quest.intro.isBlank()) {
            sendDialogue(player, quest.title, quest.narrator, quest.intro);
        }
        playSound(player, SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F);
    }

    /**
     * Solo completion checks only that the quest is not already completed, so a quest that was
     * never started can be completed directly.
     */
    public static boolean completeQuest(ServerPlayer player, Quest quest) {
        if (quest == null) {
            return false;
        }
        if (quest.scope == Quest.Scope.SHARED) {
            return completeSharedQuest(player, quest);
        }
        PlayerProgress progress = PlayerProgress.of(player);
        if (progress.isCompleted(quest.id)) {
            return false;
        }
        progress.completeQuest(quest);
        runCommands(player, quest.completeCommands);
        notifyCompleted(player, quest);
        // autoStart runs before the final sync so newly unlocked quests appear in it; autoStart
        // may also sync on its own.
        autoStart(player);
        sync(player);
        return true;
    }

    /**
     * The first loop gives every online player commands, messages and tracking cleanup. Only then
     * does the second loop run autoStart per player, so unlocks are evaluated after the shared
     * completion is fully recorded.
     */
    private static boolean completeSharedQuest(ServerPlayer player, Quest quest) {
        MinecraftServer server = player.getServer();
        SharedQuestProgress shared = SharedQuestProgress.get(server);
        if (shared.isCompleted(quest.id)) {
            return false;
        }
        shared.completeQuest(quest);
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            runCommands(online, quest.completeCommands);
            notifyCompleted(online, quest);
            // Clears the player's tracked quest only if it is this one.
            PlayerProgress.of(online).clearTrackedIf(quest.id);
        }
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            autoStart(online);
        }
        syncAll(server);
        return true;
    }

    private static void notifyCompleted(ServerPlayer player, Quest quest) {
        if (StoryQuestConfig.SHOW_MESSAGES.get()) {
            player.displayClientMessage(Component.translatable("storyquest.message.quest_completed",
                    Component.literal(quest.title)).withStyle(ChatFormatting.GREEN), false);
        }
        if (!quest.outro.isBlank()) {
            sendDialogue(player, quest.title, quest.narrator, quest.outro);
        }
        playSound(player, SoundEvents.PLAYER_LEVELUP, 1.0F);
    }

    /**
     * Returns false for a null quest, an index outside 0..size-1, or an objective already done.
     * Shared objectives notify all online players and then either auto-complete, which itself
     * broadcasts a sync, or broadcast one sync. Solo objectives sync the player first;
     * auto-completion then syncs again.
     */
    public static boolean completeObjective(ServerPlayer player, Quest quest, int index, boolean announce) {
        if (quest == null || index < 0 || index >= quest.objectives.size()) {
            return false;
        }

        if (quest.scope == Quest.Scope.SHARED) {
            MinecraftServer server = player.getServer();
            SharedQuestProgress shared = SharedQuestProgress.get(server);
            if (shared.isObjectiveDone(quest.id, index)) {
                return false;
            }
            shared.markObjective(quest.id, index);
            // For shared quests the sound is inside the announce check, while the solo branch
            // below plays it even when announce is false.
            if (announce && StoryQuestConfig.SHOW_MESSAGES.get()) {
                Objective objective = quest.objectives.get(index);
                Component message = Component.translatable("storyquest.message.objective_completed",
                        Component.literal(objective.displayText())).withStyle(ChatFormatting.YELLOW);
                for (ServerPlayer online : server.getPlayerList().getPlayers()) {
                    online.displayClientMessage(message, false);
                    playSound(online, SoundEvents.EXPERIENCE_ORB_PICKUP, 1.6F);
                }
            }
            if (quest.autoComplete && shared.allObjectivesDone(quest)) {
                completeSharedQuest(player, quest);
            } else {
                syncAll(server);
            }
            return true;
        }

        PlayerProgress progress = PlayerProgress.of(player);
        if (progress.isObjectiveDone(quest.id, index)) {
            return false;
        }
        progress.markObjective(quest.id, index);
        if (announce && StoryQuestConfig.SHOW_MESSAGES.get()) {
            Objective objective = quest.objectives.get(index);
            player.displayClientMessage(Component.translatable("storyquest.message.objective_completed",
                    Component.literal(objective.displayText())).withStyle(ChatFormatting.YELLOW), false);
        }
        playSound(player, SoundEvents.EXPERIENCE_ORB_PICKUP, 1.6F);
        sync(player);

        if (quest.autoComplete && progress.allObjectivesDone(quest)) {
            completeQuest(player, quest);
        }
        return true;
    }

    /**
     * Only quests marked for manual start can be opened from the journal, and only while the
     * config allows it. A quest that is already active is just tracked, a completed one returns
     * false without a message, and anything else goes through the normal checked startQuest.
     */
    public static boolean startFromJournal(ServerPlayer player, String questId) {
        QuestSavedData data = QuestSavedData.get(player.getServer());
        Quest quest = data.get(questId);
        if (quest == null) {
            return false;
        }
        if (quest.manualStart && StoryQuestConfig.ALLOW_MANUAL_START.get()) {
            if (quest.scope == Quest.Scope.SHARED) {
                SharedQuestProgress shared = SharedQuestProgress.get(player.getServer());
                if (shared.isCompleted(quest.id)) {
                    return false;
                }
                if (shared.isActive(quest.id)) {
                    // Shared quests are tracked with setTrackedRaw, matching how the other shared
                    // paths set tracking.
                    PlayerProgress.of(player).setTrackedRaw(quest.id);
                    sync(player);
                    return true;
                }
            } else {
                PlayerProgress progress = PlayerProgress.of(player);
                if (progress.isCompleted(quest.id)) {
                    return false;
                }
                if (progress.isActive(quest.id)) {
                    progress.setTracked(quest.id);
                    sync(player);
                    return true;
                }
            }
            return startQuest(player, quest);
        }
        if (StoryQuestConfig.SHOW_MESSAGES.get()) {
            player.displayClientMessage(Component.translatable("storyquest.message.cannot_start")
                    .withStyle(ChatFormatting.RED), true);
        }
        return false;
    }

    /**
     * A null or blank id clears tracking and returns true. Otherwise the quest must exist and be
     * active in its own scope, either shared progress or the player's, before it can be tracked.
     */
    public static boolean setTracked(ServerPlayer player, String questId) {
        String value = questId == null ? "" : questId;
        QuestSavedData data = QuestSavedData.get(player.getServer());
        if (value.isBlank()) {
            PlayerProgress.of(player).setTrackedRaw("");
            sync(player);
            return true;
        }

        Quest quest = data.get(value);
        if (quest == null) {
            return false;
        }
        if (quest.scope == Quest.Scope.SHARED) {
            if (!SharedQuestProgress.get(player.getServer()).isActive(value)) {
                return false;
            }
            PlayerProgress.of(player).setTrackedRaw(value);
        } else {
            PlayerProgress progress = PlayerProgress.of(player);
            if (!progress.isActive(value)) {
                return false;
            }
            progress.setTracked(value);
        }
        sync(player);
        return true;
    }

    /**
     * Clears only this player's personal progress; shared progress is untouched.
     */
    public static void reset(ServerPlayer player) {
        PlayerProgress.of(player).reset();
        sync(player);
        if (StoryQuestConfig.SHOW_MESSAGES.get()) {
            player.displayClientMessage(Component.translatable("storyquest.message.reset")
                    .withStyle(ChatFormatting.GRAY), false);
        }
    }

    /**
     * A null or blank id wipes all shared progress; otherwise only that quest is forgotten. After
     * a full wipe, any player tracking a shared quest or an id that no longer resolves to a quest
     * has tracking cleared, while players tracking solo quests keep them.
     */
    public static void resetShared(MinecraftServer server, String questId) {
        QuestSavedData data = QuestSavedData.get(server);
        SharedQuestProgress shared = SharedQuestProgress.get(server);
        boolean all = questId == null || questId.isBlank();
        if (all) {
            shared.reset();
        } else {
            shared.forgetQuest(questId);
        }
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            PlayerProgress progress = PlayerProgress.of(online);
            if (all) {
                Quest tracked = data.get(progress.tracked());
                if (tracked == null || tracked.scope == Quest.Scope.SHARED) {
                    progress.setTrackedRaw("");
                }
            } else {
                progress.clearTrackedIf(questId);
            }
        }
        syncAll(server);
    }

    /**
     * The flag makes nested calls return at once. Such calls can happen when start commands
     * complete quests, because completion calls autoStart again; the outer loop's next pass picks
     * up what they would have started.
     */
    public static void autoStart(ServerPlayer player) {
        if (refreshingAvailability) {
            return;
        }
        refreshingAvailability = true;
        try {
            MinecraftServer server = player.getServer();
            QuestSavedData data = QuestSavedData.get(server);
            boolean changed = false;
            boolean sharedChanged = false;
            boolean started;
            // Counts extra passes. A pass that starts nothing ends the loop, so a quiet run costs
            // one pass and the total never exceeds 100.
            int guard = 0;
            // Repeat while new quests start, since one start may unlock others; capped at 100 rounds.
            do {
                started = false;
                for (Quest quest : data.sortedQuests()) {
                    // A quest is skipped unless it is marked autoStart, is neither active nor
                    // completed in its scope, and meets its conditions.
                    if (!quest.autoStart || isActiveOrCompleted(player, quest) || !canStartFor(player, quest, data)) {
                        continue;
                    }
                    if (startQuestInternal(player, quest)) {
                        started = true;
                        changed = true;
                        if (quest.scope == Quest.Scope.SHARED) {
                            sharedChanged = true;
                        }
                    }
                }
            } while (started && ++guard < 100);
            // A shared start affects everyone, so all players are synced; otherwise only this
            // player is synced, and only if something started.
            if (sharedChanged) {
                syncAll(server);
            } else if (changed) {
                sync(player);
            }
        } finally {
            // Cleared in finally so an exception cannot leave autoStart permanently disabled.
            refreshingAvailability = false;
        }
    }

    /**
     * Looks up state in shared or personal progress, depending on the quest's scope.
     */
    private static boolean isActiveOrCompleted(ServerPlayer player, Quest quest) {
        if (quest.scope == Quest.Scope.SHARED) {
            SharedQuestProgress shared = SharedQuestProgress.get(player.getServer());
            return shared.isActive(quest.id) || shared.isCompleted(quest.id);
        }
        PlayerProgress progress = PlayerProgress.of(player);
        return progress.isActive(quest.id) || progress.isCompleted(quest.id);
    }

    /**
     * Applies the same requirement and branch rules as startBlocker, through
     * QuestConditions.canStart, with the sibling set limited to same-scope quests.
     */
    private static boolean canStartFor(ServerPlayer player, Quest quest, QuestSavedData data) {
        List<Quest> scoped = sameScopeQuests(quest, data.quests());
        if (quest.scope == Quest.Scope.SHARED) {
            SharedQuestProgress shared = SharedQuestProgress.get(player.getServer());
            return QuestConditions.canStart(quest,
                    id -> requirementCompleted(player, id, data),
                    id -> shared.isActive(id) || shared.isCompleted(id),
                    scoped);
        }
        PlayerProgress progress = PlayerProgress.of(player);
        return QuestConditions.canStart(quest,
                id -> requirementCompleted(player, id, data),
                id -> progress.isActive(id) || progress.isCompleted(id),
                scoped);
    }

    /**
     * Keeps the input order and may return the quest itself among the candidates.
     */
    private static List<Quest> sameScopeQuests(Quest quest, Collection<Quest> all) {
        List<Quest> scoped = new ArrayList<>();
        for (Quest candidate : all) {
            if (candidate.scope == quest.scope) {
                scoped.add(candidate);
            }
        }
        return scoped;
    }

    /**
     * The required quest's own scope decides where completion is looked up. An id with no matching
     * quest is checked against personal progress.
     */
    private static boolean requirementCompleted(ServerPlayer player, String requiredId, QuestSavedData data) {
        Quest required = data.get(requiredId);
        if (required != null && required.scope == Quest.Scope.SHARED) {
            return SharedQuestProgress.get(player.getServer()).isCompleted(requiredId);
        }
        return PlayerProgress.of(player).isCompleted(requiredId);
    }

    /**
     * Sends the whole quest set as one tag for the editor screen.
     */
    public static void openEditor(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new QuestPayloads.OpenEditor(QuestSavedData.get(player.getServer()).toTag()));
    }

    /**
     * The loaded quest's id must be non-blank and equal to the raw id in the tag; otherwise
     * loading changed or lost it and the save is rejected.
     */
    public static boolean saveQuest(ServerPlayer player, CompoundTag tag) {
        String requestedId = tag.getString("id");
        Quest quest = Quest.load(tag);
        if (quest.id.isBlank() || !quest.id.equals(requestedId)) {
            if (StoryQuestConfig.SHOW_MESSAGES.get()) {
                player.displayClientMessage(Component.translatable("storyquest.message.invalid_id")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }

        QuestSavedData data = QuestSavedData.get(player.getServer());
        // The cycle check runs on a candidate list in which the new version replaces any old quest
        // with the same id, so stored data is changed only after the check passes.
        List<Quest> all = new ArrayList<>(data.quests());
        all.removeIf(existing -> existing.id.equals(quest.id));
        all.add(quest);
        List<String> cycle = QuestConditions.findCycle(quest, all);
        // An empty list means no condition cycle; otherwise the ids of the cycle are shown joined
        // by arrows.
        if (!cycle.isEmpty()) {
            if (StoryQuestConfig.SHOW_MESSAGES.get()) {
                player.displayClientMessage(Component.translatable("storyquest.message.condition_cycle",
                        Component.literal(String.join(" -> ", cycle))).withStyle(ChatFormatting.RED), true);
            }
            return false;
        }

        // The backup is taken before the quest is stored, so it holds the state before this save;
        // a failed backup does not stop the save.
        backupQuests(player);
        data.put(quest);
        syncAll(player.getServer());
        // Saved conditions may unlock quests, so every online player gets an autoStart pass after
        // the broadcast sync.
        for (ServerPlayer online : player.getServer().getPlayerList().getPlayers()) {
            autoStart(online);
        }
        if (StoryQuestConfig.SHOW_MESSAGES.get()) {
            player.displayClientMessage(Component.translatable("storyquest.message.saved",
                    Component.literal(quest.id)).withStyle(ChatFormatting.GRAY), true);
        }
        return true;
    }

    /**
     * Backs up, removes the quest, and drops its shared progress. It strips the id from other
     * quests' requirements and clears it from each online player's progress and tracking. Then it
     * reruns autoStart, since removed requirements can unlock quests, and syncs everyone.
     */
    public static boolean deleteQuest(ServerPlayer player, String questId) {
        QuestSavedData data = QuestSavedData.get(player.getServer());
        Quest deleted = data.get(questId);
        if (deleted == null) {
            return false;
        }
        backupQuests(player);
        // If removal fails after the backup, the method returns false and nothing else is changed.
        if (!data.remove(questId)) {
            return false;
        }

        if (deleted != null && deleted.scope == Quest.Scope.SHARED) {
            SharedQuestProgress.get(player.getServer()).forgetQuest(questId);
        }

        // Iterates a copy because data.put is called inside the loop on the same collection.
        for (Quest other : new ArrayList<>(data.quests())) {
            if (other.requiredQuests.remove(questId)) {
                data.put(other);
            }
        }

        MinecraftServer server = player.getServer();
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            PlayerProgress progress = PlayerProgress.of(online);
            progress.forgetQuest(questId);
            progress.clearTrackedIf(questId);
            sync(online);
        }
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            autoStart(online);
        }
        syncAll(server);
        if (StoryQuestConfig.SHOW_MESSAGES.get()) {
            player.displayClientMessage(Component.translatable("storyquest.message.deleted",
                    Component.literal(questId)).withStyle(ChatFormatting.GRAY), true);
        }
        return true;
    }

    /**
     * A failed backup is only logged, and the caller goes on with its change.
     */
    private static void backupQuests(ServerPlayer player) {
        try {
            QuestStorage.backup(player.getServer());
        } catch (IOException exception) {
            StoryQuest.LOGGER.warn("Could not back up StoryQuest data before saving", exception);
        }
    }

    /**
     * Fixes the tracked id before snapshotting so the client never receives a stale one. The
     * payload holds only the quests visible to this player, the player's own progress, and the
     * full shared progress.
     */
    public static void sync(ServerPlayer player) {
        QuestSavedData data = QuestSavedData.get(player.getServer());
        PlayerProgress progress = PlayerProgress.of(player);
        sanitizeTracked(player, progress, data);
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        for (Quest quest : data.sortedQuests()) {
            if (!isVisibleTo(player, quest, data)) {
                continue;
            }
            list.add(quest.save());
        }
        root.put("Quests", list);
        root.put("Progress", progress.snapshot());
        root.put("Shared", SharedQuestProgress.get(player.getServer()).snapshot());
        PacketDistributor.sendToPlayer(player, new QuestPayloads.Sync(root));
    }

    /**
     * Keeps the tracked id only while its quest exists and is active in its scope. Otherwise it
     * switches to the first active solo quest in sorted order, then the first active shared one,
     * or to empty when none is active.
     */
    private static void sanitizeTracked(ServerPlayer player, PlayerProgress progress, QuestSavedData data) {
        String tracked = progress.tracked();
        if (tracked.isBlank()) {
            return;
        }
        Quest quest = data.get(tracked);
        boolean active = quest != null && (quest.scope == Quest.Scope.SHARED
                ? SharedQuestProgress.get(player.getServer()).isActive(tracked)
                : progress.isActive(tracked));
        if (active) {
            return;
        }

        // Fall back to the first active solo quest, then the first active shared quest.
        String fallback = "";
        for (Quest candidate : data.sortedQuests()) {
            if (candidate.scope == Quest.Scope.SOLO && progress.isActive(candidate.id)) {
                fallback = candidate.id;
                break;
            }
        }
        if (fallback.isBlank()) {
            SharedQuestProgress shared = SharedQuestProgress.get(player.getServer());
            for (Quest candidate : data.sortedQuests()) {
                if (candidate.scope == Quest.Scope.SHARED && shared.isActive(candidate.id)) {
                    fallback = candidate.id;
                    break;
                }
            }
        }
        progress.setTrackedRaw(fallback);
    }

    /**
     * Active or completed quests are always sent, even when hidden. Others are sent only if
     * visible and, when hideUntilAvailable is set, only once their requirements are met. Branch
     * locks are not considered here.
     */
    private static boolean isVisibleTo(ServerPlayer player, Quest quest, QuestSavedData data) {
        if (quest.scope == Quest.Scope.SHARED) {
            SharedQuestProgress shared = SharedQuestProgress.get(player.getServer());
            if (shared.isActive(quest.id) || shared.isCompleted(quest.id)) {
                return true;
            }
            if (!quest.visible) {
                return false;
            }
            return !quest.hideUntilAvailable
                    || QuestConditions.requirementsMet(quest, id -> requirementCompleted(player, id, data));
        }
        PlayerProgress progress = PlayerProgress.of(player);
        if (progress.isActive(quest.id) || progress.isCompleted(quest.id)) {
            return true;
        }
        if (!quest.visible) {
            return false;
        }
        return !quest.hideUntilAvailable
                || QuestConditions.requirementsMet(quest, id -> requirementCompleted(player, id, data));
    }

    public static void syncAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sync(player);
        }
    }

    /**
     * Null or blank text sends nothing; a null title or speaker is sent as an empty string.
     */
    public static void sendDialogue(ServerPlayer player, String title, String speaker, String text) {
        if (text == null || text.isBlank()) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new QuestPayloads.OpenDialogue(
                title == null ? "" : title,
                speaker == null ? "" : speaker,
                text));
    }

    /**
     * Splits on each semicolon and newline, trims each part, skips empty ones, and drops one
     * leading slash. For example, "/say hi;;time set day" runs "say hi" and then "time set day".
     * Each command runs on its own, so one failure is logged and the rest still run.
     */
    public static void runCommands(ServerPlayer player, String rawCommands) {
        if (rawCommands == null || rawCommands.isBlank()) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }

        // Commands are separated by semicolons or newlines; %player% becomes the player's name.
        for (String part : rawCommands.split("[;\\n]")) {
            String command = part.trim();
            if (command.isEmpty()) {
                continue;
            }
            if (command.startsWith("/")) {
                command = command.substring(1);
            }
            command = command.replace("%player%", player.getScoreboardName());

            try {
                // The source is built from the player, so the command runs as that player but at
                // permission level 2, with its feedback suppressed.
                CommandSourceStack source = player.createCommandSourceStack().withPermission(2).withSuppressedOutput();
                server.getCommands().performPrefixedCommand(source, command);
            } catch (Exception exception) {
                StoryQuest.LOGGER.warn("Failed to run quest command '{}' for {}", command, player.getScoreboardName(), exception);
            }
        }
    }

    /**
     * Plays at a fixed volume of 0.7 only for this player, and only when sounds are enabled in the
     * config.
     */
    private static void playSound(ServerPlayer player, SoundEvent sound, float pitch) {
        if (StoryQuestConfig.PLAY_SOUNDS.get()) {
            player.playNotifySound(sound, SoundSource.PLAYERS, 0.7F, pitch);
        }
    }
}
