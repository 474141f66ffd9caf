/*
 * Declares the custom packet records exchanged for the quest system, each carrying its own Type id
 * and StreamCodec. Every id lives in the "storyquest" namespace, so each path must be unique among
 * these records. Payloads holding quest data carry a whole CompoundTag; the ones that name a
 * single quest carry only its id string; OpenDialogue carries three strings; and the field-less
 * records use unit codecs, so nothing but the packet id goes on the wire. ServerPayloadHandler
 * consumes RequestSync, RequestEditor, SaveQuest, DeleteQuest, StartQuest and TrackQuest, using
 * the records' accessors to read their contents.
 */
package com.elneto.storyquest.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class QuestPayloads {
    private QuestPayloads() {
    }

    /**
     * Builds every payload id, for example "sync" becomes storyquest:sync, so two records given
     * the same path would clash.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("storyquest", path);
    }

    public record Sync(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(id("sync"));
        /**
         * composite writes the single tag through the accessor and decodes by passing it to the
         * canonical constructor, so the record field and the codec must stay in step.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG, Sync::data,
            Sync::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record OpenEditor(CompoundTag data) implements CustomPacketPayload {
        public static final Type<OpenEditor> TYPE = new Type<>(id("open_editor"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenEditor> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG, OpenEditor::data,
            OpenEditor::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record OpenDialogue(String title, String speaker, String text) implements CustomPacketPayload {
        public static final Type<OpenDialogue> TYPE = new Type<>(id("open_dialogue"));
        /**
         * The order of the pairs is the wire order: title, then speaker, then text. Reordering
         * them changes the format that both sides must read.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenDialogue> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, OpenDialogue::title,
            ByteBufCodecs.STRING_UTF8, OpenDialogue::speaker,
            ByteBufCodecs.STRING_UTF8, OpenDialogue::text,
            OpenDialogue::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record OpenJournal() implements CustomPacketPayload {
        public static final Type<OpenJournal> TYPE = new Type<>(id("open_journal"));
        /**
         * A unit codec writes no bytes and decodes to this one shared instance, which works only
         * because the record has no fields.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenJournal> STREAM_CODEC = StreamCodec.unit(new OpenJournal());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record RequestSync() implements CustomPacketPayload {
        public static final Type<RequestSync> TYPE = new Type<>(id("request_sync"));
        /**
         * Carries no data; the sender's identity comes from the handling context.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestSync> STREAM_CODEC = StreamCodec.unit(new RequestSync());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record RequestEditor() implements CustomPacketPayload {
        public static final Type<RequestEditor> TYPE = new Type<>(id("request_editor"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestEditor> STREAM_CODEC = StreamCodec.unit(new RequestEditor());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SaveQuest(CompoundTag quest) implements CustomPacketPayload {
        public static final Type<SaveQuest> TYPE = new Type<>(id("save_quest"));
        /**
         * Carries one quest as a whole tag; its contents are interpreted by
         * QuestManager.saveQuest, not here.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SaveQuest> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG, SaveQuest::quest,
            SaveQuest::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record DeleteQuest(String questId) implements CustomPacketPayload {
        public static final Type<DeleteQuest> TYPE = new Type<>(id("delete_quest"));
        /**
         * Only the quest id string is sent, so the receiver must look the quest up itself.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DeleteQuest> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, DeleteQuest::questId,
            DeleteQuest::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record StartQuest(String questId) implements CustomPacketPayload {
        public static final Type<StartQuest> TYPE = new Type<>(id("start_quest"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartQuest> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, StartQuest::questId,
            StartQuest::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record TrackQuest(String questId) implements CustomPacketPayload {
        public static final Type<TrackQuest> TYPE = new Type<>(id("track_quest"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TrackQuest> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, TrackQuest::questId,
            TrackQuest::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
