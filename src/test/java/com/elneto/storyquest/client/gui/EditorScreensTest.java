/*
 * Drives the op-only quest editor from the client. K requests editor data, and a tick lets the
 * reply open QuestEditorScreen. From there the quest list, the tabbed quest form, the conditions
 * screen, the objective editor and the marker editor are used through clicks, keys and typing.
 * Saving sends the quest to the server, so results are read back from QuestSavedData and
 * ClientQuestCache. openEditor sets the shared client c that every helper uses, so it must run
 * first.
 */
package com.elneto.storyquest.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneto.storyquest.GameTestBase;
import com.elneto.storyquest.client.ClientQuestCache;
import com.elneto.storyquest.quest.MarkerIcon;
import com.elneto.storyquest.quest.Objective;
import com.elneto.storyquest.quest.Quest;
import com.elneto.storyquest.quest.QuestSavedData;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Frame;

class EditorScreensTest extends GameTestBase {
    private Client c;

    /**
     * Quest objects may use unquoted keys and single quotes, as in {id:shown}; the import accepts
     * that syntax.
     */
    private ServerPlayer openEditor(String... quests) throws Exception {
        ServerPlayer dev = startWithDev();
        importQuests("e", quests);
        c = game.client();
        c.pressKey("K");
        // One tick lets the editor request reach the server and the reply come back to open the
        // screen.
        game.tick(1);
        assertInstanceOf(QuestEditorScreen.class, c.screen());
        return dev;
    }

    private Quest stored(String id) {
        return QuestSavedData.get(game.server()).get(id);
    }

    /**
     * Every frame read through this helper fails the test if an untranslated "storyquest." key or
     * "MISSING" text is visible.
     */
    private Frame frame() {
        Frame f = c.frame();
        assertFalse(f.toString().contains("storyquest.") || f.toString().contains("MISSING"), f.toString());
        return f;
    }

    private void clickText(String text) {
        Frame.Text t = frame().section("screen").text(text);
        c.click(t.x() + 1, t.y() + 1);
    }

    /** Clicks the n-th field of that kind ("editbox" or "multiline"), selects all of it and types the text over it. */
    private void fill(String kind, int n, String text) {
        // n counts only widgets of the given kind, zero-based, in frame order. Select-all plus
        // backspace empties the field, so the typed text replaces it rather than adding to it.
        Frame.Widget w = frame().widgets().stream().filter(x -> x.kind().equals(kind)).toList().get(n);
        c.click(w.x() + 2, w.y() + 2);
        c.pressKey("CTRL+A");
        c.pressKey("BACKSPACE");
        c.type(text);
    }

    @Test
    void keyKOpensTheEditorWithEveryQuestForAnOpOnly() throws Exception {
        ServerPlayer dev = openEditor("{id:shown}", "{id:secret,visible:false}");
        // "1 / 1   (2)" means page 1 of 1 with two quests; the invisible quest is listed too.
        assertTrue(frame().texts().containsAll(List.of("Quest Editor", "1 / 1   (2)", "shown", "secret")), frame().toString());
        c.pressKey("ESCAPE");
        assertNull(c.screen());
        game.setOp("Dev", false);
        c.pressKey("K");
        game.tick(1);
        assertNull(c.screen());
        // Once op is removed, K opens nothing and the server answers with an action-bar refusal.
        assertEquals("actionbar: You do not have permission to use the quest editor", dev.received().get(dev.received().size() - 1));
    }

    @Test
    void editorPagesSelectsOpensAndDeletes() throws Exception {
        openEditor(IntStream.rangeClosed(1, 9).mapToObj(i -> "{id:q" + i + "}").toArray(String[]::new));
        // With nine quests q9 falls on page 2, so a page holds eight.
        assertTrue(frame().contains("\"1 / 2   (9)\"") && !frame().contains("\"q9\""));
        c.click("▶");
        assertTrue(frame().contains("\"2 / 2   (9)\"") && frame().contains("\"q9\""));
        // Scrolling up (+1) goes back a page and scrolling down (-1) goes forward.
        c.scroll(240, 100, 1);
        assertTrue(frame().contains("\"1 / 2   (9)\""));
        c.scroll(240, 100, -1);
        assertTrue(frame().contains("\"2 / 2   (9)\""));
        c.click("◀");
        clickText("q3");
        c.click("Edit");
        assertEquals("Quest: q3", c.screen().getTitle().getString());
        c.pressKey("ESCAPE");
        Frame.Text q4 = frame().text("q4");
        // A double-click on a row opens that quest just as selecting it and pressing Edit does.
        c.doubleClick(q4.x(), q4.y());
        assertEquals("Quest: q4", c.screen().getTitle().getString());
        c.click("Cancel");
        c.click("New");
        // New fills in the id quest_1 and the title New Quest.
        assertTrue(frame().contains("editbox \"quest_1\"") && frame().contains("editbox \"New Quest\""));
        c.pressKey("ESCAPE");
        clickText("q2");
        c.click("Delete");
        // Delete removes the quest on the server at once. Eight quests then fit on one page.
        assertNull(stored("q2"));
        assertTrue(frame().contains("\"1 / 1   (8)\"") && !frame().contains("\"q2\""));
    }

    @Test
    void questFormWritesEveryTabIntoTheQuestAndSavesItUnderItsNewId() throws Exception {
        openEditor("{id:herbs,title:'Gather Herbs'}", "{id:elder}");
        clickText("herbs");
        c.click("Edit");
        // On the first tab the edit boxes are, in order, id, title, chapter and order; the
        // multiline box is the description.
        fill("editbox", 0, "well");
        fill("editbox", 1, "The Well");
        fill("editbox", 2, "Two");
        fill("editbox", 3, "3");
        fill("multiline", 0, "Dig deep.");
        // Checkbox labels show the current state, so clicking these turns Manual start on and Auto
        // complete off.
        c.click("[  ] Manual start");
        c.click("[✔] Auto complete");
        c.click("Text");
        fill("editbox", 0, "Ann");
        // The intro keeps its "|" separators verbatim.
        fill("multiline", 0, "Hi|Bye");
        fill("multiline", 1, "Done");
        c.click("Script");
        fill("multiline", 0, "say a\nsay b");
        fill("multiline", 1, "say c");
        c.click("Objectives");
        c.click("+ Objective");
        // Confirming a new objective unchanged gives a manual objective named Objective 1.
        c.click("OK");
        assertTrue(frame().contains("1. [Manual] Objective 1"));
        c.click("Save");
        // Saving under the changed id stores the quest as well and drops herbs.
        assertNull(stored("herbs"));
        Quest q = stored("well");
        assertEquals(List.of("The Well", "Two", 3, "Dig deep.", true, false, "Ann", "Hi|Bye", "Done", "say a\nsay b", "say c", 1),
                List.of(q.title, q.chapter, q.order, q.description, q.manualStart, q.autoComplete, q.narrator, q.intro, q.outro,
                        q.startCommands, q.completeCommands, q.objectives.size()));
        assertEquals("The Well", ClientQuestCache.get("well").title);
        // The list row now shows the new title and "chapter  count obj." as its second line.
        assertTrue(frame().contains("\"The Well\"") && frame().contains("\"Two  1 obj.\"") && !frame().contains("\"herbs\""));
    }

    @Test
    void questFormRefusesBadIdsAndCyclesAndDiscardsOnCancelOrEscape() throws Exception {
        // elder requires gate, a quest that does not exist yet.
        ServerPlayer dev = openEditor("{id:elder,title:Elder,requiredQuests:[gate]}");
        c.click("Edit");
        fill("editbox", 1, "Changed");
        // Cancel and Escape both drop the edit, so the stored title stays Elder.
        c.click("Cancel");
        c.click("Edit");
        assertTrue(frame().contains("editbox \"Elder\""));
        fill("editbox", 1, "Changed");
        c.pressKey("ESCAPE");
        assertTrue(frame().contains("\"Elder\""));
        c.click("New");
        fill("editbox", 0, "Bad Id!");
        c.click("Save");
        // The bad id is refused on the form and nothing is sent.
        assertTrue(frame().contains("\"Invalid id: use a-z, 0-9 and _\""));
        // The new quest is made to require elder, which sets up the cycle tried below.
        c.click("Conditions...");
        clickText("Elder");
        c.click("Done");
        fill("editbox", 0, "elder");
        c.click("Save");
        assertTrue(frame().contains("\"A quest with id elder already exists\""));
        fill("editbox", 0, "gate");
        c.click("Save");
        // With id gate the chain gate → elder → gate is closed. The form allows it, but the server
        // refuses on the action bar, stores nothing and leaves elder unchanged.
        assertEquals("actionbar: Requirement cycle: gate -> elder -> gate", dev.received().get(dev.received().size() - 1));
        assertNull(stored("gate"));
        assertEquals("Elder", stored("elder").title);
    }

    @Test
    void conditionsScreenPicksRequirementsAndPolicyAndRefusesACycle() throws Exception {
        // elder is autoStart in branch east, party is shared, and later requires herbs.
        openEditor("{id:herbs,autoStart:true}", "{id:elder,title:'Find the Elder',autoStart:true,branch:east}",
                "{id:party,title:Party,scope:shared}", "{id:later,title:Later,requiredQuests:[herbs]}");
        clickText("herbs");
        c.click("Edit");
        c.click("Conditions...");
        // The first edit box filters the quest list, so "par" hides Later.
        fill("editbox", 0, "par");
        assertFalse(frame().contains("Later"));
        clickText("[  ] Party");
        assertTrue(frame().contains("\"[✔] Party\"") && frame().contains("\"1 selected\""));
        // Picking a shared quest as a requirement of a solo one raises the mixed-scope warning;
        // Clear removes the pick and the warning.
        assertTrue(frame().contains("\"Mixed solo/shared requirement: party\""));
        c.click("Clear");
        assertTrue(frame().contains("\"0 selected\"") && !frame().contains("Mixed"));
        fill("editbox", 0, "");
        fill("editbox", 1, "east");
        // The second edit box is the branch. Putting autoStart herbs into east next to autoStart
        // elder triggers the warning.
        assertTrue(frame().contains("\"Several autoStart quests in this branch (elder)\""));
        // Each click flips its setting. The summary below shows "any", "hidden" and "shared" as
        // the results.
        c.click("All required");
        c.click("Always visible");
        c.click("Solo");
        clickText("Later");
        c.click("Done");
        // later already requires herbs, so Done refuses and the screen stays open.
        assertTrue(frame().contains("\"Requirement cycle: herbs -> later -> herbs\""));
        clickText("Later");
        clickText("Find the Elder");
        c.click("Done");
        String summary = "After any of 1 quest(s)  ·  hidden  ·  shared  ·  Branch east";
        assertTrue(frame().contains(summary), frame().toString());
        c.click("Conditions...");
        c.click("Clear");
        // Cancel on the reopened conditions screen discards the Clear, so the summary is
        // unchanged.
        c.click("Cancel");
        assertTrue(frame().contains(summary));
        c.click("Save");
        Quest q = stored("herbs");
        assertEquals(List.of(List.of("elder"), false, true, Quest.Scope.SHARED, "east"),
                List.of(q.requiredQuests, q.requireAll, q.hideUntilAvailable, q.scope, q.branch));
    }

    @Test
    void objectiveEditorEditsAVisitAreaAndAManualObjective() throws Exception {
        openEditor("{id:elder,objectives:[{type:visit,text:'Reach the hut',x:10,y:64,z:10}]}");
        c.click("Edit");
        c.click("Objectives");
        // No radius was given, and the list shows r=5.
        assertTrue(frame().contains("\"1. [Visit] Reach the hut\"") && frame().contains("\"10 64 10  r=5\""));
        c.click("Edit");
        game.teleport("Dev", 100, 70, -20, "the_end", 0);
        // My position fills the dimension and the coordinates from the player's current place.
        c.click("My position");
        for (String value : new String[] {"minecraft:the_end", "100", "70", "-20"}) {
            assertTrue(frame().contains("editbox \"" + value + "\""), value);
        }
        c.click("Marker...");
        assertInstanceOf(MarkerEditorScreen.class, c.screen());
        c.click("Cancel");
        // The first Cancel leaves the marker editor, the second the objective editor, and neither
        // keeps a change.
        c.click("Cancel");
        assertTrue(frame().contains("\"10 64 10  r=5\""));
        c.click("Edit");
        fill("editbox", 0, "Reach the tower");
        // The edit boxes are text, dimension, x, y, z and radius. "the_nether" is stored with the
        // minecraft namespace.
        fill("editbox", 1, "the_nether");
        fill("editbox", 2, "1");
        fill("editbox", 3, "2");
        fill("editbox", 4, "3.5");
        fill("editbox", 5, "8");
        c.click("OK");
        // The list rounds coordinates, so z 3.5 is shown as 4.
        assertTrue(frame().contains("\"1. [Visit] Reach the tower\"") && frame().contains("\"1 2 4  r=8\""));
        c.click("+ Objective");
        // The type button names the current type. Clicking "Type: Manual" switches to Visit and
        // shows the area hint; clicking again goes back to Manual.
        c.click("Type: Manual");
        assertTrue(frame().contains("\"Completed when a player enters the area.\""));
        c.click("Type: Visit");
        fill("editbox", 0, "Talk");
        c.click("OK");
        c.click("Save");
        List<Objective> o = stored("elder").objectives;
        assertEquals(List.of(Objective.Type.VISIT, "Reach the tower", "minecraft:the_nether", 1.0, 2.0, 3.5, 8.0, Objective.Type.MANUAL, "Talk"),
                List.of(o.get(0).type, o.get(0).text, o.get(0).dimension, o.get(0).x, o.get(0).y, o.get(0).z, o.get(0).radius,
                        o.get(1).type, o.get(1).text));
    }

    @Test
    void markerEditorTogglesTypesPicksAndCyclesThenWritesBack() throws Exception {
        openEditor("{id:elder,objectives:[{type:visit,text:'Reach the hut'}]}");
        c.click("Edit");
        c.click("Objectives");
        c.click("Edit");
        c.click("Marker...");
        c.click("[✔] Beam");
        c.click("[✔] Show marker");
        // Both toggles flip off, and their labels change to match.
        assertTrue(frame().contains("\"[  ] Show marker\"") && frame().contains("\"[  ] Beam\""));
        fill("editbox", 0, "Hut");
        fill("editbox", 1, "#12345G");
        c.click("OK");
        // An invalid colour blocks OK and keeps the editor open with this message.
        assertTrue(frame().contains("\"Colour must be #RRGGBB\""));
        fill("editbox", 1, "3366ff");
        // Six digits without "#" are accepted. The preview tints the default check icon with full
        // alpha.
        assertTrue(frame().contains("marker/check.png at") && frame().contains("tint #FF3366FF"), frame().toString());
        // The swatch is found by its colour; clicking it copies that colour into the field.
        Frame.Fill swatch = frame().fills().stream().filter(f -> f.color() == 0xFF7CD992).findFirst().orElseThrow();
        c.click(swatch.x1() + 2, swatch.y1() + 2);
        c.click("Check");
        c.click("Pin");
        // The icon button names the current icon, and each click moves to the next one: Check to
        // Pin, then Pin to Star.
        assertTrue(frame().contains("editbox \"#7CD992\"") && frame().contains("marker/star.png at") && frame().contains("tint #FF7CD992"));
        c.click("OK");
        // A hidden marker is summarised as "Marker hidden" in the objective editor.
        assertTrue(frame().contains("\"Marker hidden\""));
        c.click("OK");
        c.click("Save");
        Objective o = stored("elder").objectives.get(0);
        assertEquals(List.of(false, false, "Hut", 0x7CD992, MarkerIcon.STAR),
                List.of(o.markerVisible, o.markerBeam, o.markerText, o.markerColor, o.markerIcon));
    }

    @Test
    void markerColourParsingTakesSixHexDigitsOnly() {
        // parseColor trims the text, allows an optional "#" and needs exactly six hex digits,
        // returning plain RGB. Any other input, null included, gives null.
        assertEquals(0x7CD992, MarkerEditorScreen.parseColor(" #7cd992 "));
        assertEquals(0xFFFFFF, MarkerEditorScreen.parseColor("FFFFFF"));
        for (String bad : new String[] {null, "", "#FFF", "#FFFFFFF", "#GGGGGG", "#-00001", "+12345"}) {
            assertNull(MarkerEditorScreen.parseColor(bad), bad);
        }
        // formatColor drops the alpha byte and zero-pads to six digits.
        assertEquals("#07CD99", MarkerEditorScreen.formatColor(0xFF07CD99));
    }
}
