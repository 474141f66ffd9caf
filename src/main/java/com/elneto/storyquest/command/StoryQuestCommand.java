/*
 * Registers the /storyquest command tree and runs each subcommand by looking up quests in
 * QuestSavedData and handing the per-player work to QuestManager. Most handlers look up a quest,
 * loop over the target players and count how many QuestManager calls return true. They then pass
 * that count to feedback, which reports zero as a failure and otherwise returns the count as the
 * command result. Export and import move the whole quest set through QuestJson and QuestStorage.
 * Import validates the file, makes a backup, changes the saved data, clears progress for dropped
 * quests and resyncs every online player.
 */
package com.elneto.storyquest.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.elneto.storyquest.network.QuestPayloads;
import com.elneto.storyquest.quest.PlayerProgress;
import com.elneto.storyquest.quest.Quest;
import com.elneto.storyquest.quest.QuestJson;
import com.elneto.storyquest.quest.QuestManager;
import com.elneto.storyquest.quest.QuestSavedData;
import com.elneto.storyquest.quest.SharedQuestProgress;
import com.elneto.storyquest.storage.QuestStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static holder for the command registration and its handlers; the private constructor keeps it
 * from being instantiated.
 */
public final class StoryQuestCommand {
    /**
     * The lambda reads the quest ids each time suggestions are requested, so quests added by
     * import or the editor are suggested without registering the command again.
     */
    private static final SuggestionProvider<CommandSourceStack> QUEST_IDS =
            (context, builder) -> SharedSuggestionProvider.suggest(
                    QuestSavedData.get(context.getSource().getServer()).ids(), builder);

    private StoryQuestCommand() {
    }

    /**
     * Only journal, the bare editor-free forms of track and untrack, and their self-targeted
     * branches need no permission; every other branch and the targets forms of track and untrack
     * require permission level 2. Each branch with an optional targets argument falls back to the
     * executing player through self, which fails when the source is not a player.
     */
    public static void register(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        // The import branch maps the bare name and "merge" to the same merge call, while "replace"
        // alone reaches importQuests with confirmed false and only asks for confirmation. Dialogue
        // uses a quoted-string speaker so it can hold spaces, and a greedy text that takes the
        // rest of the line. The objective index parser rejects values below 1 before the handler
        // runs.
        dispatcher.register(Commands.literal("storyquest")
                .then(Commands.literal("journal")
                        .executes(StoryQuestCommand::journal))
                .then(Commands.literal("editor").requires(source -> source.hasPermission(2))
                        .executes(StoryQuestCommand::editor))
                .then(Commands.literal("list").requires(source -> source.hasPermission(2))
                        .executes(StoryQuestCommand::list))
                .then(Commands.literal("start").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("quest", StringArgumentType.word()).suggests(QUEST_IDS)
                                .executes(context -> start(context, List.of(self(context))))
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(context -> start(context, EntityArgument.getPlayers(context, "targets"))))))
                .then(Commands.literal("force-start").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("quest", StringArgumentType.word()).suggests(QUEST_IDS)
                                .executes(context -> forceStart(context, List.of(self(context))))
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(context -> forceStart(context, EntityArgument.getPlayers(context, "targets"))))))
                .then(Commands.literal("complete").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("quest", StringArgumentType.word()).suggests(QUEST_IDS)
                                .executes(context -> complete(context, List.of(self(context))))
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(context -> complete(context, EntityArgument.getPlayers(context, "targets"))))))
                .then(Commands.literal("objective").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("complete")
                                .then(Commands.argument("quest", StringArgumentType.word()).suggests(QUEST_IDS)
                                        .then(Commands.argument("index", IntegerArgumentType.integer(1))
                                                .executes(context -> objective(context, List.of(self(context)),
                                                        IntegerArgumentType.getInteger(context, "index")))
                                                .then(Commands.argument("targets", EntityArgument.players())
                                                        .executes(context -> objective(context, EntityArgument.getPlayers(context, "targets"),
                                                                IntegerArgumentType.getInteger(context, "index"))))))))
                .then(Commands.literal("track")
                        .then(Commands.argument("quest", StringArgumentType.word()).suggests(QUEST_IDS)
                                .executes(context -> track(context, List.of(self(context)),
                                        StringArgumentType.getString(context, "quest")))
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .requires(source -> source.hasPermission(2))
                                        .executes(context -> track(context, EntityArgument.getPlayers(context, "targets"),
                                                StringArgumentType.getString(context, "quest"))))))
                .then(Commands.literal("untrack")
                        .executes(context -> untrack(context, List.of(self(context))))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> untrack(context, EntityArgument.getPlayers(context, "targets")))))
                .then(Commands.literal("reset").requires(source -> source.hasPermission(2))
                        .executes(context -> reset(context, List.of(self(context))))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(context -> reset(context, EntityArgument.getPlayers(context, "targets")))))
                .then(Commands.literal("reset-shared").requires(source -> source.hasPermission(2))
                        .executes(context -> resetShared(context, ""))
                        .then(Commands.argument("quest", StringArgumentType.word()).suggests(QUEST_IDS)
                                .executes(context -> resetShared(context, StringArgumentType.getString(context, "quest")))))
                .then(Commands.literal("export").requires(source -> source.hasPermission(2))
                        .executes(context -> export(context, ""))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(context -> export(context, StringArgumentType.getString(context, "name")))))
                .then(Commands.literal("import").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(context -> importQuests(context, StringArgumentType.getString(context, "name"), false, false))
                                .then(Commands.literal("merge")
                                        .executes(context -> importQuests(context, StringArgumentType.getString(context, "name"), false, false)))
                                .then(Commands.literal("replace")
                                        .executes(context -> importQuests(context, StringArgumentType.getString(context, "name"), true, false))
                                        .then(Commands.literal("confirm")
                                                .executes(context -> importQuests(context, StringArgumentType.getString(context, "name"), true, true))))))
                .then(Commands.literal("dialogue").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("speaker", StringArgumentType.string())
                                        .then(Commands.argument("text", StringArgumentType.greedyString())
                                                .executes(StoryQuestCommand::dialogue))))));
    }

    /**
     * Syncing before sending the open packet makes the client hold current quest data when the
     * journal screen appears.
     */
    private static int journal(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = self(context);
        QuestManager.sync(player);
        PacketDistributor.sendToPlayer(player, new QuestPayloads.OpenJournal());
        return 1;
    }

    /**
     * Needs a player source, since self throws for the console or a command block.
     */
    private static int editor(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        QuestManager.openEditor(self(context));
        return 1;
    }

    /**
     * Returns the number of quests listed, or 0 with a failure message when no quests exist; lines
     * go only to the caller because the broadcast flag is false.
     */
    private static int list(CommandContext<CommandSourceStack> context) {
        List<Quest> quests = QuestSavedData.get(context.getSource().getServer()).sortedQuests();
        if (quests.isEmpty()) {
            context.getSource().sendFailure(Component.translatable("storyquest.command.no_quests"));
            return 0;
        }
        for (Quest quest : quests) {
            // A blank chapter is shown with a translated placeholder instead of an empty segment.
            Component chapter = quest.chapter.isBlank()
                    ? Component.translatable("storyquest.journal.no_chapter") : Component.literal(quest.chapter);
            context.getSource().sendSuccess(() -> Component.literal("- ")
                    .append(Component.literal(quest.id).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" | " + quest.title + " | ").append(chapter)), false);
        }
        return quests.size();
    }

    /**
     * The result counts only players for whom startQuest returned true; for example, three targets
     * where two calls succeed give result 2 and a message showing 2.
     */
    private static int start(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> targets) {
        Quest quest = getQuest(context);
        if (quest == null) return 0;
        int count = 0;
        for (ServerPlayer target : targets) if (QuestManager.startQuest(target, quest)) count++;
        return feedback(context, count, "storyquest.command.started", quest.title, count);
    }

    /**
     * Same flow as start, but through startQuestForced; both report with the same "started"
     * message key.
     */
    private static int forceStart(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> targets) {
        Quest quest = getQuest(context);
        if (quest == null) return 0;
        int count = 0;
        for (ServerPlayer target : targets) if (QuestManager.startQuestForced(target, quest)) count++;
        return feedback(context, count, "storyquest.command.started", quest.title, count);
    }

    /**
     * Counts only players for whom completeQuest returned true; zero successes becomes the
     * no_targets failure in feedback.
     */
    private static int complete(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> targets) {
        Quest quest = getQuest(context);
        if (quest == null) return 0;
        int count = 0;
        for (ServerPlayer target : targets) if (QuestManager.completeQuest(target, quest)) count++;
        return feedback(context, count, "storyquest.command.completed", quest.title, count);
    }

    private static int objective(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> targets, int oneBasedIndex) {
        Quest quest = getQuest(context);
        if (quest == null) return 0;
        // Converts the 1-based index typed by the user to a list index; with three objectives, an
        // input of 4 gives 3, fails the bound check and is reported back as 4.
        int index = oneBasedIndex - 1;
        if (index < 0 || index >= quest.objectives.size()) {
            context.getSource().sendFailure(Component.translatable("storyquest.command.no_objective", oneBasedIndex));
            return 0;
        }
        int count = 0;
        // The message names the chosen objective through its displayText, after the loop has
        // counted players for whom completeObjective returned true.
        for (ServerPlayer target : targets) if (QuestManager.completeObjective(target, quest, index, true)) count++;
        return feedback(context, count, "storyquest.command.objective_done", quest.objectives.get(index).displayText(), count);
    }

    /**
     * Takes the id directly instead of using getQuest, but likewise stops before touching any
     * player when the id is unknown.
     */
    private static int track(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> targets, String questId) {
        Quest quest = QuestSavedData.get(context.getSource().getServer()).get(questId);
        if (quest == null) {
            context.getSource().sendFailure(Component.translatable("storyquest.command.unknown_quest", questId));
            return 0;
        }
        int count = 0;
        for (ServerPlayer target : targets) if (QuestManager.setTracked(target, questId)) count++;
        return feedback(context, count, "storyquest.command.tracked", quest.title, count);
    }

    private static int untrack(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> targets) {
        int count = 0;
        // Counts the players for whom setTracked returned true; the message carries no quest name,
        // so an empty subject is passed.
        for (ServerPlayer target : targets) if (QuestManager.setTracked(target, "")) count++;
        return feedback(context, count, "storyquest.command.untracked", "", count);
    }

    private static int reset(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> targets) {
        // QuestManager.reset returns nothing, so every target is counted as handled and the result
        // equals the number of targets.
        for (ServerPlayer target : targets) QuestManager.reset(target);
        return feedback(context, targets.size(), "storyquest.command.reset", "", targets.size());
    }

    /**
     * The result is always 1, since nothing reports failure here; the broadcast message shows "*"
     * when the quest id is null or blank.
     */
    private static int resetShared(CommandContext<CommandSourceStack> context, String questId) {
        QuestManager.resetShared(context.getSource().getServer(), questId);
        context.getSource().sendSuccess(() -> Component.translatable("storyquest.command.shared_reset",
                Component.literal(questId == null || questId.isBlank() ? "*" : questId)), true);
        return 1;
    }

    /**
     * A blank or missing name falls back to QuestStorage.defaultExportName; the result is the
     * number of quests written.
     */
    private static int export(CommandContext<CommandSourceStack> context, String requestedName) {
        String name = requestedName == null || requestedName.isBlank()
                ? QuestStorage.defaultExportName() : requestedName;
        try {
            // resolveJson may reject the name with IllegalArgumentException, which is reported as
            // an invalid file rather than a write failure.
            Path path = QuestStorage.resolveJson(name);
            List<Quest> quests = QuestSavedData.get(context.getSource().getServer()).sortedQuests();
            // Quests are written in sortedQuests order, the same order that list shows.
            QuestStorage.write(path, QuestJson.toJson(quests));
            context.getSource().sendSuccess(() -> Component.translatable("storyquest.command.exported",
                    quests.size(), Component.literal(path.toAbsolutePath().toString())), true);
            return quests.size();
        } catch (IllegalArgumentException exception) {
            context.getSource().sendFailure(Component.translatable("storyquest.command.invalid_file", exception.getMessage()));
            return 0;
        } catch (IOException exception) {
            context.getSource().sendFailure(Component.translatable("storyquest.command.export_failed", exception.getMessage()));
            return 0;
        }
    }

    /**
     * Works in fixed stages, each able to stop the command: confirm replace, resolve the path,
     * read and parse, validate, back up, and only then change the data. Failures before the backup
     * leave the saved quests and player progress unchanged.
     */
    private static int importQuests(CommandContext<CommandSourceStack> context, String name, boolean replace, boolean confirmed) {
        // A replace without confirm stops before any file is touched.
        if (replace && !confirmed) {
            context.getSource().sendFailure(Component.translatable("storyquest.command.import_confirm"));
            return 0;
        }
        Path path;
        try {
            path = QuestStorage.resolveJson(name);
        } catch (IllegalArgumentException exception) {
            context.getSource().sendFailure(Component.translatable("storyquest.command.invalid_file", exception.getMessage()));
            return 0;
        }
        // A missing file gets its own message with the absolute path, so the user sees where the
        // file was expected.
        if (!Files.exists(path)) {
            context.getSource().sendFailure(Component.translatable("storyquest.command.import_missing",
                    Component.literal(path.toAbsolutePath().toString())));
            return 0;
        }
        QuestJson.Result result;
        try {
            result = QuestJson.parse(QuestStorage.read(path));
        } catch (IOException exception) {
            context.getSource().sendFailure(Component.translatable("storyquest.command.import_failed", exception.getMessage()));
            return 0;
        }
        QuestSavedData data = QuestSavedData.get(context.getSource().getServer());
        // In replace mode the current quests are about to be dropped, so the import is validated
        // against an empty list. Merge validates against a copy of the current quests.
        List<Quest> existing = replace ? List.of() : new ArrayList<>(data.quests());
        QuestJson.validateAgainst(result.quests, existing, result.errors, result.warnings);
        // Any error aborts before the backup and before the data changes, and only the first five
        // errors are printed.
        if (!result.ok()) {
            sendIssues(context.getSource(), result.errors);
            return 0;
        }
        try {
            // A backup is taken before the data changes; a null result gets no message and import
            // goes on, but an IOException aborts the import.
            Path backup = QuestStorage.backup(context.getSource().getServer());
            if (backup != null) context.getSource().sendSuccess(() -> Component.translatable("storyquest.command.backup_created",
                    Component.literal(backup.toAbsolutePath().toString())), false);
        } catch (IOException exception) {
            context.getSource().sendFailure(Component.translatable("storyquest.command.backup_failed", exception.getMessage()));
            return 0;
        }
        // Imported ids are gathered first so replace can tell which old quests survive the import.
        List<String> importedIds = new ArrayList<>();
        for (Quest quest : result.quests) importedIds.add(quest.id);
        List<String> removedIds = new ArrayList<>();
        if (replace) {
            // Removed ids must be collected before clear empties the data; a quest whose id is
            // also in the file is not counted as removed, so its progress is kept.
            for (Quest old : data.quests()) if (!importedIds.contains(old.id)) removedIds.add(old.id);
            data.clear();
        }
        // In merge mode data is not cleared first, so quests absent from the file remain alongside
        // the imported ones.
        for (Quest quest : result.quests) data.put(quest);
        // Progress for removed quests is dropped from online players' PlayerProgress and from
        // shared progress; offline players are not visited in this loop.
        for (String removedId : removedIds) {
            for (ServerPlayer online : context.getSource().getServer().getPlayerList().getPlayers()) {
                PlayerProgress.of(online).forgetQuest(removedId);
            }
            SharedQuestProgress.get(context.getSource().getServer()).forgetQuest(removedId);
        }
        // Syncing all players and then running autoStart for each online player lets clients and
        // auto-start rules see the new quest set.
        QuestManager.syncAll(context.getSource().getServer());
        for (ServerPlayer online : context.getSource().getServer().getPlayerList().getPlayers()) {
            QuestManager.autoStart(online);
        }
        // Validation warnings do not block the import and are shown only to the caller after the
        // data has changed.
        for (String warning : result.warnings) context.getSource().sendSuccess(() -> Component.translatable(
                "storyquest.command.import_warning", Component.literal(warning)), false);
        String mode = replace ? "replace" : "merge";
        context.getSource().sendSuccess(() -> Component.translatable("storyquest.command.imported",
                result.quests.size(), Component.literal(mode)), true);
        return result.quests.size();
    }

    /**
     * Limits output to five issues and summarises the rest; with eight errors, five lines are
     * sent, then a "more issues" line carrying 3.
     */
    private static void sendIssues(CommandSourceStack source, List<String> issues) {
        int shown = Math.min(5, issues.size());
        for (int i = 0; i < shown; i++) source.sendFailure(Component.literal(issues.get(i)));
        if (issues.size() > shown) source.sendFailure(Component.translatable(
                "storyquest.command.more_issues", issues.size() - shown));
    }

    /**
     * Sends the same speaker and text to each target, passing an empty string as the first
     * argument; every target is counted, so the result is the target count.
     */
    private static int dialogue(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
        String speaker = StringArgumentType.getString(context, "speaker");
        String text = StringArgumentType.getString(context, "text");
        for (ServerPlayer target : targets) QuestManager.sendDialogue(target, "", speaker, text);
        return feedback(context, targets.size(), "storyquest.command.dialogue", "", targets.size());
    }

    /**
     * Sends the unknown-quest failure itself, so callers only need to return 0 when this returns
     * null.
     */
    private static Quest getQuest(CommandContext<CommandSourceStack> context) {
        String id = StringArgumentType.getString(context, "quest");
        Quest quest = QuestSavedData.get(context.getSource().getServer()).get(id);
        if (quest == null) context.getSource().sendFailure(Component.translatable("storyquest.command.unknown_quest", id));
        return quest;
    }

    /**
     * getPlayerOrException throws CommandSyntaxException for a non-player source, which Brigadier
     * reports to the sender as a command error.
     */
    private static ServerPlayer self(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return context.getSource().getPlayerOrException();
    }

    /**
     * Every call site here passes the same value as count and players. Zero or less becomes the
     * no_targets failure with result 0. Otherwise the message is built once, broadcast with the
     * subject in yellow, and the count becomes the command result.
     */
    private static int feedback(CommandContext<CommandSourceStack> context, int count, String key, String subject, int players) {
        if (count <= 0) {
            context.getSource().sendFailure(Component.translatable("storyquest.command.no_targets"));
            return 0;
        }
        Component message = Component.translatable(key, Component.literal(subject).withStyle(ChatFormatting.YELLOW), players);
        context.getSource().sendSuccess(() -> message, true);
        return count;
    }
}
