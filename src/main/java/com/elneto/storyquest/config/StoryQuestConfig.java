/*
 * Declares the mod's NeoForge config spec with four settings: how often visit objectives are
 * checked, whether chat messages and sounds are used, and whether quests may be accepted from the
 * journal. Each value is defined on one shared builder, and SPEC is built from it last.
 */
package com.elneto.storyquest.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class StoryQuestConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Allowed range is 1 to 200 ticks; the default of 10 means a check twice per second.
     */
    public static final ModConfigSpec.IntValue VISIT_CHECK_INTERVAL = BUILDER
        .comment("How often visit objectives are checked, in ticks. 20 ticks = 1 second.")
        .defineInRange("visitCheckIntervalTicks", 10, 1, 200);

    public static final ModConfigSpec.BooleanValue SHOW_MESSAGES = BUILDER
        .comment("Send quest progress messages to the player's chat.")
        .define("showChatMessages", true);

    public static final ModConfigSpec.BooleanValue PLAY_SOUNDS = BUILDER
        .comment("Play a notification sound when quests or objectives are completed.")
        .define("playSounds", true);

    public static final ModConfigSpec.BooleanValue ALLOW_MANUAL_START = BUILDER
        .comment("Allow players to accept quests from the journal if the quest allows manual start.")
        .define("allowManualStartFromJournal", true);

    /**
     * Static fields initialize top to bottom, so build() runs only after every define call above;
     * a value defined below this line would not be part of SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private StoryQuestConfig() {
    }
}
