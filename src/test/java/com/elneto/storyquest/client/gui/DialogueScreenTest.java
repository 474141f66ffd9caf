/*
 * Checks that the dialogue command opens a paged DialogueScreen for the named player, showing the
 * speaker and a page counter. Pages split at each "|" and overlong pages split again by length.
 * The Next button, space, a click on the screen and Enter each move forward, and on the last page
 * Enter closes the screen.
 */
package com.elneto.storyquest.client.gui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneto.storyquest.GameTestBase;

import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Frame;

class DialogueScreenTest extends GameTestBase {
    @Test
    void dialoguePagesAtBarsAndByLengthAndAdvancesByNextClickSpaceAndEnter() throws Exception {
        startWithDev();
        // Three bar-separated parts make four pages, because the 200-word middle part plus "end"
        // is too long for one page and is split in two.
        game.command("Dev", "/storyquest dialogue Dev Elder Hello there|" + "word ".repeat(200) + "end|Farewell");
        Client c = game.client();
        assertInstanceOf(DialogueScreen.class, c.screen());
        Frame f = c.frame().section("screen");
        assertTrue(f.contains("\"Elder\"") && f.contains("\"Hello there\"") && f.contains("\"1 / 4\""), f.toString());
        c.click("Next");
        f = c.frame().section("screen");
        assertTrue(f.contains("\"2 / 4\"") && f.texts().stream().filter(t -> t.startsWith("word word")).count() > 5, f.toString());
        c.pressKey("SPACE");
        f = c.frame().section("screen");
        assertTrue(f.contains("\"3 / 4\"") && f.texts().stream().anyMatch(t -> t.endsWith("word end")), f.toString());
        // A plain click on the screen body advances just like Next.
        c.click(240, 120);
        f = c.frame().section("screen");
        // The last page has no Next button; the following Enter closes the screen instead of
        // paging.
        assertTrue(f.contains("\"4 / 4\"") && f.contains("\"Farewell\"") && f.widget("Next") == null, f.toString());
        c.pressKey("ENTER");
        assertNull(c.screen());
    }
}
