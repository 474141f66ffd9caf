/*
 * Drives the export and import commands end to end in a running test game, reading the chat lines
 * the developer player receives, the files under the game directory and the quests held in the
 * world's saved data. Each test starts with a developer player and seeds quests through
 * importQuests or a file written under the quest folder. It then types /storyquest commands and
 * compares the replies, the files on disk and the client cache. Most tests assign dev before
 * calling run, because run reads that player's received list.
 */
package com.elneto.storyquest.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneto.storyquest.GameTestBase;
import com.elneto.storyquest.client.ClientQuestCache;
import com.elneto.storyquest.quest.Quest;
import com.elneto.storyquest.quest.QuestSavedData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Jobs 10 and 11: export and import of quest files, with the validation that stops or warns. */
class ImportExportTest extends GameTestBase {
    /**
     * Set at the start of each test; run and every assertion on received lines read this player.
     */
    ServerPlayer dev;

    List<String> run(String line) {
        // Marks how many lines the player already had, so only the lines this command produced are
        // returned; the chat filter then drops payload, sound and action-bar lines, so index 0 is
        // the first chat reply.
        int mark = dev.received().size();
        game.command("Dev", line);
        return dev.received().subList(mark, dev.received().size()).stream().filter(l -> l.startsWith("chat")).toList();
    }

    List<CompoundTag> worldQuests() {
        // Saves every world quest to NBT in sortedQuests order, giving a list that equals can
        // compare before and after a round trip.
        return QuestSavedData.get(game.server()).sortedQuests().stream().map(Quest::save).toList();
    }

    Path quests() {
        // Export writes here, and import resolves a bare file name such as back or new against
        // this folder.
        return gameDir.resolve("config/storyquest/quests");
    }

    @Test
    void exportWritesTheModVersionAndImportsBackToEqualQuests() throws Exception {
        dev = startWithDev();
        // Sets nearly every quest field, plus one visit objective with its marker options, so the
        // exported JSON must carry each of them back unchanged.
        String camp = """
                {"id": "camp", "title": "Camp", "chapter": "Two", "order": 3, "description": "d", "narrator": "n", "intro": "i",
                 "outro": "o", "startCommands": "s", "completeCommands": "c", "visible": false, "manualStart": true, "autoStart": true,
                 "autoComplete": false, "requireAll": false, "hideUntilAvailable": true, "branch": "b", "scope": "shared",
                 "requiredQuests": ["fort"], "objectives": [{"type": "visit", "text": "Go", "dimension": "minecraft:the_nether",
                 "x": 1.5, "y": 2.0, "z": -3.0, "radius": 7.0, "markerVisible": false, "markerBeam": false, "markerColor": "#12AB34",
                 "markerIcon": "star", "markerText": "here"}]}""";
        importQuests("q", camp);
        List<CompoundTag> before = worldQuests();
        String line = run("/storyquest export").get(0);
        // The export name carries a stamp of digits and dashes, so a pattern is matched instead of
        // a fixed file name.
        assertTrue(line.matches("chat: Exported 1 quest\\(s\\) to .*quests-[0-9-]+\\.json"), line);
        Path file;
        try (var files = Files.list(quests())) {
            // Only one export has run, so the first file starting with quests- is the one just
            // written.
            file = files.filter(f -> f.getFileName().toString().startsWith("quests-")).findFirst().orElseThrow();
        }
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("1.0.0", root.get("modVersion").getAsString());
        // Both sides are parsed, so the comparison is between JSON trees and ignores the spacing
        // of the text block.
        assertEquals(JsonParser.parseString(camp), root.getAsJsonArray("quests").get(0));
        // Renaming the file lets the import command name it simply as back.
        Files.move(file, quests().resolve("back.json"));
        assertEquals(List.of("chat: Invalid file name: Use only letters, digits, '_' and '-' in the file name."),
                run("/storyquest export a+b"));
        // contains is used because an import can send other chat lines, such as the backup notice,
        // before the count.
        assertTrue(run("/storyquest import back replace confirm").contains("chat: Imported 1 quest(s) (replace)"));
        // A confirmed replace with the exported file must rebuild NBT equal to what the world held
        // before.
        assertEquals(before, worldQuests());
    }

    @Test
    void importMergesOrAfterConfirmReplacesAndForgetsRemovedQuests() throws Exception {
        dev = startWithDev();
        importQuests("old", "{\"id\": \"a\", \"title\": \"Old A\"}", "{\"id\": \"b\", \"title\": \"B\"}");
        // b gets active progress so the later replace can be shown to forget it.
        run("/storyquest start b");
        // The world is saved before importing so its quests are on disk; the backups folder is
        // counted after both imports.
        game.save();
        write("config/storyquest/quests/new.json", "{\"quests\": [{\"id\": \"a\", \"title\": \"New A\"}, {\"id\": \"c\"}]}");
        // Merge overwrites a with the file's version, adds c and keeps b; the count is the two
        // quests the file holds.
        List<String> lines = run("/storyquest import new merge");
        assertTrue(lines.get(0).startsWith("chat: Backup of the world's quests written to "), lines.toString());
        assertEquals("chat: Imported 2 quest(s) (merge)", lines.get(1));
        assertEquals("New A", ClientQuestCache.get("a").title);
        assertTrue(ClientQuestCache.isActive("b") && ClientQuestCache.get("c") != null);
        assertEquals(List.of("chat: Replace deletes every quest of this world that the file does not hold. Run the command"
                + " again with 'replace confirm' to go ahead."), run("/storyquest import new replace"));
        assertTrue(ClientQuestCache.get("b") != null);
        // Index 1 because the backup notice comes first.
        assertEquals("chat: Imported 2 quest(s) (replace)", run("/storyquest import new replace confirm").get(1));
        assertNull(ClientQuestCache.get("b"));
        assertFalse(ClientQuestCache.isActive("b"));
        try (var files = Files.list(gameDir.resolve("config/storyquest/backups"))) {
            // Two backups: one from the merge and one from the confirmed replace; the unconfirmed
            // replace wrote none.
            assertEquals(2, files.count());
        }
        assertEquals(List.of("chat: No quest file at " + quests().resolve("gone.json").toAbsolutePath()), run("/storyquest import gone"));
    }

    @Test
    void errorsStopTheImportAndShowAtMostFive() throws Exception {
        dev = startWithDev();
        // The quests array is never closed, so parsing fails before any quest is checked.
        write("config/storyquest/quests/broken.json", "{\"quests\": [");
        assertTrue(run("/storyquest import broken").get(0).startsWith("chat: Invalid JSON: "));
        // Each quest breaks one rule: an id with a space and capitals, a radius of 0 below the 0.5
        // minimum, a colour not in #RRGGBB form, and a second quest with id far. Quests are named
        // by position when their id is invalid and by id otherwise, and objectives are counted
        // from 1.
        importQuests("bad", "{\"id\": \"Bad Id\"}", "{\"id\": \"far\", \"objectives\": [{\"radius\": 0}]}",
                "{\"id\": \"red\", \"objectives\": [{\"markerColor\": \"red\"}]}", "{\"id\": \"far\"}");
        assertEquals(List.of("chat: Quest #1: invalid id 'Bad Id'.", "chat: Quest far objective #1: radius must be between 0.5 and 512.",
                "chat: Quest red objective #1: markerColor must be #RRGGBB.", "chat: Duplicate quest id: far"), run("/storyquest import bad"));
        List<String> cycle = List.of("{\"id\": \"a\", \"requiredQuests\": [\"b\"]}", "{\"id\": \"b\", \"requiredQuests\": [\"a\"]}");
        // a requires b and b requires a, so the cycle is reported once from each quest; the last
        // two received lines hold both reports.
        importQuests("cycle", cycle.toArray(String[]::new));
        assertEquals(List.of("chat: Condition cycle: a -> b -> a", "chat: Condition cycle: b -> a -> b"),
                dev.received().subList(dev.received().size() - 2, dev.received().size()));
        // These ids yield more than five errors; only five are listed, then a count of the rest.
        importQuests("many", "{\"id\": \"1\"}", "{\"id\": \"-\"}", "{\"id\": \"+\"}", "{\"id\": \".\"}", "{\"id\": \"A\"}",
                "{\"id\": \"B\"}", "{\"id\": \"C\"}");
        assertEquals("chat: ...and 1 more", dev.received().get(dev.received().size() - 1));
        // Every import in this test had errors, so none of them stored a quest.
        assertTrue(QuestSavedData.get(game.server()).quests().isEmpty(), "nothing imported");
    }

    @Test
    void warningsAreShownAndTheImportGoesOn() throws Exception {
        dev = startWithDev();
        // a needs a quest that does not exist, the shared p needs a (which sets no scope), and l
        // and r both auto-start in branch x. These warnings do not stop the import, so all four
        // quests are still imported.
        importQuests("warn", "{\"id\": \"a\", \"requiredQuests\": [\"ghost\"]}", "{\"id\": \"p\", \"scope\": \"shared\","
                + " \"requiredQuests\": [\"a\"]}", "{\"id\": \"l\", \"branch\": \"x\", \"autoStart\": true}",
                "{\"id\": \"r\", \"branch\": \"x\", \"autoStart\": true}");
        assertEquals(List.of("chat: Warning: Missing quest requirement: ghost (in a).", "chat: Warning: Mixed personal/shared chain: p requires a.",
                "chat: Warning: More than one autoStart quest in branch SOLO:x.", "chat: Imported 4 quest(s) (merge)"),
                dev.received().subList(dev.received().size() - 4, dev.received().size()));
    }
}
