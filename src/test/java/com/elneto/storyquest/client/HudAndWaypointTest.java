/*
 * Exercises what the client draws for the tracked quest: the HUD tracker panel, the waypoint
 * compass, and in-world markers and beams. It also covers client colour parsing and the
 * QuestWaypoints list that feeds those views. Most tests write storyquest-client.toml before
 * startWithDev so the settings are read at startup, then import and start a quest, which makes it
 * the tracked one. Named sections of the rendered frame are then inspected after teleports, which
 * give x, y, z, dimension and yaw.
 */
package com.elneto.storyquest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneto.storyquest.GameTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Frame;

class HudAndWaypointTest extends GameTestBase {
    /**
     * One manual objective, then three visits: Village at x 100 with a red star marker, Mine at z
     * 300, and Fort at x 5 in the nether.
     */
    private static final String ELDER = "{\"id\":\"elder\",\"title\":\"Find the Elder\",\"objectives\":[{\"text\":\"Talk\"},"
            + visit("Village", 100, 0, ",\"markerColor\":\"#FF0000\",\"markerIcon\":\"star\"") + ","
            + visit("Mine", 0, 300, "") + "," + visit("Fort", 5, 0, ",\"dimension\":\"the_nether\"") + "]}";

    /**
     * Doubles print with a decimal, so 100 becomes "x":100.0. extra is pasted raw inside the
     * object, so a non-empty extra must start with a comma.
     */
    private static String visit(String text, double x, double z, String extra) {
        return "{\"type\":\"visit\",\"text\":\"" + text + "\",\"x\":" + x + ",\"y\":64,\"z\":" + z + extra + "}";
    }

    private Frame section(String name) {
        return game.client().frame().section(name);
    }

    /**
     * The client toml is written before the game starts so the client config is loaded with it;
     * starting elder also makes it the tracked quest.
     */
    private void startElder(String clientToml) throws Exception {
        write("config/storyquest-client.toml", clientToml);
        startWithDev();
        importQuests("elder", ELDER);
        game.command("Dev", "/storyquest start elder");
    }

    @Test
    void hudShowsTrackedQuestInConfiguredCornerAndHidesWithoutTrackOrWithF1() throws Exception {
        startElder("hudAnchor = \"BOTTOM_LEFT\"\nhudOffsetX = 10\nhudOffsetY = 6\nhudScale = 2.0\nhudMaxObjectives = 2\n"
                + "waypointsEnabled = false\n");
        // Objective numbers in the command are 1-based, so 1 completes Talk.
        game.command("Dev", "/storyquest objective complete elder 1");
        Frame hud = section("storyquest:quest_tracker");
        // hudMaxObjectives 2 lists Talk (done) and Village (open); "+2" counts the hidden Mine and
        // Fort.
        assertEquals(List.of("Find the Elder", "\u2714 Talk", "\u2022 Village", "+2"), hud.texts(), hud.toString());
        // 100x50 panel at scale 2, bottom left: x 10, y 270 - 6 - 100
        assertEquals("fill 10,164 to 210,264 #8C12141C", hud.fills().get(0).toString());
        assertEquals(2f, hud.text("Talk").scale());
        // waypointsEnabled false removes both the in-world markers and the compass.
        assertTrue(section("world").isEmpty() && section("storyquest:waypoint_compass").isEmpty(), "waypointsEnabled = false");

        // F1 toggles the hidden-GUI state. The second press restores it, so the empty tracker
        // after untrack is caused only by the missing tracked quest.
        game.client().pressKey("F1");
        assertTrue(section("storyquest:quest_tracker").isEmpty(), "hideGui");
        game.client().pressKey("F1");
        game.command("Dev", "/storyquest untrack");
        assertTrue(section("storyquest:quest_tracker").isEmpty(), "no tracked quest");
        game.command("Dev", "/storyquest track elder");
        assertEquals("Find the Elder", section("storyquest:quest_tracker").texts().get(0));
    }

    @Test
    void compassPointsToNearestVisitFromPlayersYawThenHereThenOtherDimension() throws Exception {
        // showHud false hides only the tracker; the compass checked next still draws.
        startElder("showHud = false\n");
        assertTrue(section("storyquest:quest_tracker").isEmpty(), "showHud = false");
        // From x 0.5, z 0 the Village at x 100 is 99.5 blocks off and shown as 100m. Mine is 300
        // away and Fort is in another dimension, so Village is the nearest.
        game.teleport("Dev", 0.5, 64, 0, "overworld", 0);
        Frame compass = section("storyquest:waypoint_compass");
        assertEquals(List.of("Village", "100m"), compass.texts(), compass.toString());
        Frame.Texture arrow = compass.textures().get(0);
        assertEquals("storyquest:textures/marker/arrow.png", arrow.id());
        // Yaw 0 faces south, so a target due east sits to the left at -90 degrees. At yaw -90
        // (facing east) the same target points straight up at 0.
        assertEquals(-90, arrow.rotation(), 0.5, "east of a player facing south: to the left");
        // The second texture is the objective's star icon, tinted with its #FF0000 marker colour
        // given full alpha.
        assertEquals("texture storyquest:textures/marker/star.png at 201,13 12x12 tint #FFFF0000", compass.textures().get(1).toString());
        game.teleport("Dev", 0.5, 64, 0, "overworld", -90);
        assertEquals(0, section("storyquest:waypoint_compass").textures().get(0).rotation(), 0.5, "facing east: straight up");
        // At z 250 Mine is 50 blocks away while Village is about 269 (sqrt of 100² + 250²), so
        // Mine wins despite being listed later.
        game.teleport("Dev", 0, 64, 250, "overworld", 0);
        assertEquals(List.of("Mine", "50m"), section("storyquest:waypoint_compass").texts(), "the nearest, not the first");

        // About 3.6 blocks from Village (dx 2, dz 3), close enough that "Here" replaces the
        // distance.
        game.teleport("Dev", 98, 64, 3, "overworld", 0);
        assertEquals(List.of("Village", "Here"), section("storyquest:waypoint_compass").texts());
        // No visit lies in the end, so Village is shown with "Other dimension". Only the marker
        // icon is drawn; there is no arrow.
        game.teleport("Dev", 0, 64, 0, "the_end", 0);
        compass = section("storyquest:waypoint_compass");
        assertEquals(List.of("Village", "Other dimension"), compass.texts());
        assertEquals(List.of("storyquest:textures/marker/star.png"), compass.textures().stream().map(Frame.Texture::id).toList());
    }

    @Test
    void worldMarkersOverTheNearestEightWithinDistanceAndBeamsWhereAllowed() throws Exception {
        // Ten visits P1 to P10 along x at 10, 20 … 100, all at z 0.5; only P1 has its beam turned
        // off.
        StringBuilder objectives = new StringBuilder(visit("P1", 10, 0.5, ",\"markerBeam\":false"));
        for (int i = 2; i <= 10; i++) {
            objectives.append(",").append(visit("P" + i, i * 10, 0.5, ""));
        }
        write("config/storyquest-client.toml", "waypointCompass = false\nwaypointMaxDistance = 100\n");
        startWithDev();
        importQuests("row", "{\"id\":\"row\",\"objectives\":[" + objectives + "]}");
        game.command("Dev", "/storyquest start row");

        Frame world = section("world");
        // From x 0.5 the points are 9.5 to 99.5 blocks away, yet only the nearest eight get icons.
        // Fourteen beam quads follow: P2 to P8 take two each, P1 none.
        assertEquals(List.of(10, 20, 30, 40, 50, 60, 70, 80), iconXs(world, 0.5), world.toString());
        assertEquals(14, world.quads("debug_quads").size(), "two quads a beam, none for P1");
        // The second icon uses the check texture, since no markerIcon was given.
        assertTrue(world.quads("text_see_through").get(1).renderType().contains("marker/check.png"));
        assertEquals(0xFF, world.quads("text_see_through").get(0).color() >>> 24);
        // The nearest icon is fully opaque. The eighth, at 79.5 blocks, drops below alpha 0x60 as
        // distance nears waypointMaxDistance 100.
        assertTrue(world.quads("text_see_through").get(7).color() >>> 24 < 0x60, "fading toward waypointMaxDistance");
        assertTrue(section("storyquest:waypoint_compass").isEmpty(), "waypointCompass = false");

        game.teleport("Dev", 10, 64, 0.5, "overworld", 0);
        // Standing on P1 (distance 0) drops its marker, so P2 to P9 become the eight nearest.
        assertEquals(List.of(20, 30, 40, 50, 60, 70, 80, 90), iconXs(section("world"), 10), "P1 is under 2 blocks away");
        game.teleport("Dev", 155, 64, 0.5, "overworld", 0);
        // At x 155, P5 at x 50 is 105 blocks away, past the 100 limit, so only P10 (55 blocks)
        // down to P6 (95) remain, nearest first.
        assertEquals(List.of(100, 90, 80, 70, 60), iconXs(section("world"), 155), "P5 is 105 blocks away");
    }

    /**
     * Icon quad vertices are relative to the player. The midpoint of the first two vertices' x
     * plus playerX, rounded, gives the marker's block x: a midpoint of 9.5 seen from x 0.5 yields
     * 10.
     */
    private static List<Integer> iconXs(Frame world, double playerX) {
        return world.quads("text_see_through").stream()
                .map(q -> (int) Math.round(playerX + (q.vertices().get(0)[0] + q.vertices().get(1)[0]) / 2)).toList();
    }

    @Test
    void clientConfigColoursAndTheSettingsScreenFactory() throws Exception {
        startElder("accentColor = \"#00FF00\"\npanelColor = \"#102030\"\nhudBackgroundOpacity = 0.5\nwaypointBeams = false\n");
        Frame frame = game.client().frame();
        // The accent colour #00FF00 is given full alpha when used for the tracker title.
        assertEquals(0xFF00FF00, frame.section("storyquest:quest_tracker").text("Find the Elder").color());
        // hudBackgroundOpacity 0.5 becomes alpha 0x80 (0.5 × 255, rounded) over panelColor. The
        // compass background uses the same RGB with alpha 0xB4.
        assertEquals(0x80102030, frame.section("storyquest:quest_tracker").fills().get(0).color());
        assertEquals(0xB4102030, frame.section("storyquest:waypoint_compass").fills().get(0).color());
        assertTrue(frame.section("world").quads("debug_quads").isEmpty(), "waypointBeams = false");
        // Only Village and Mine are drawn: Talk is not a visit and Fort is in the nether.
        assertEquals(2, frame.section("world").quads("text_see_through").size(), "icons for Village and Mine");

        game.client().openSettings("storyquest");
        // Opening the settings goes through the config screen factory the client class registered.
        assertTrue(game.client().frame().contains("== screen ConfigurationScreen \"StoryQuest configuration\""));
    }

    @Test
    void leavingTheWorldEmptiesTheClientQuestCache() throws Exception {
        startElder("");
        assertEquals("Find the Elder", section("storyquest:quest_tracker").texts().get(0));
        game.leave("Dev");
        // Leaving the world clears both the cached quests and the tracked quest.
        assertTrue(ClientQuestCache.quests().isEmpty());
        assertNull(ClientQuestCache.trackedQuest());
    }

    @Test
    void colourParsingTakesRgbOrArgbHexAndFallsBackOnAnythingElse() throws Exception {
        // Surrounding spaces are trimmed and eight digits are read as ARGB, giving 0x80FF0000. The
        // five-digit "#12345" falls back to the default panel colour 0xFF12141C.
        StoryQuestClientConfig.SPEC.load(write("a.toml", "accentColor = \" 80ff0000 \"\npanelColor = \"#12345\"\n"));
        assertEquals(0x80FF0000, StoryQuestClientConfig.accentColor());
        assertEquals(0xFF12141C, StoryQuestClientConfig.panelColor());
        StoryQuestClientConfig.SPEC.load(write("b.toml", "accentColor = \"#GGGGGG\"\npanelColor = \"##abcdef\"\n"));
        // Non-hex "#GGGGGG" falls back to the default accent 0xFFFFC94A, while "##abcdef" still
        // parses to 0xFFABCDEF.
        assertEquals(0xFFFFC94A, StoryQuestClientConfig.accentColor());
        assertEquals(0xFFABCDEF, StoryQuestClientConfig.panelColor());
        // Loading a file that does not exist leaves both colours at their defaults.
        StoryQuestClientConfig.SPEC.load(gameDir.resolve("missing.toml"));
        assertEquals(0xFFFFC94A, StoryQuestClientConfig.accentColor());
        assertEquals(0xFF12141C, StoryQuestClientConfig.panelColor());
    }

    @Test
    void waypointsAreTheTrackedQuestsUnfinishedShownVisitObjectives() throws Exception {
        // Only Fort and Hut should become waypoints. Talk is not a visit, Done is completed below,
        // and Hidden has markerVisible false.
        startWithDev();
        importQuests("w", "{\"id\":\"w\",\"objectives\":[{\"text\":\"Talk\"}," + visit("Done", 1, 1, "") + ","
                + visit("Hidden", 2, 2, ",\"markerVisible\":false") + "," + visit("Fort", 3, 3, ",\"dimension\":\"The_Nether\"") + ","
                + visit("Hut", 4, 4, ",\"markerText\":\" Elder's hut \",\"markerColor\":\"#ABCDEF\"") + "]}");
        game.command("Dev", "/storyquest start w");
        // Completing objective 2 (1-based) finishes Done.
        game.command("Dev", "/storyquest objective complete w 2");
        List<QuestWaypoints.Waypoint> active = QuestWaypoints.active();
        assertEquals(List.of("Fort", "Elder's hut"), active.stream().map(QuestWaypoints.Waypoint::label).toList());
        // objectiveIndex is 0-based, so Fort and Hut are 3 and 4.
        assertEquals(List.of(3, 4), active.stream().map(QuestWaypoints.Waypoint::objectiveIndex).toList());
        // The dimension "The_Nether" is lowercased and given the minecraft namespace. The marker
        // text " Elder's hut " is trimmed to form the label.
        assertEquals("minecraft:the_nether", active.get(0).dimension());
        // The waypoint colour is plain RGB, without an alpha byte.
        assertEquals(0xABCDEF, active.get(1).color());
        game.command("Dev", "/storyquest untrack");
        // Waypoints come only from the tracked quest, so untracking empties the list.
        assertTrue(QuestWaypoints.active().isEmpty());
    }
}
