/*
 * Drives the main menu strip with arrow and soft keys and checks the view's fields after each
 * press: wraparound scrolling, the help pages, options kept in the record store across a restart,
 * and exit. Each test calls Emulator.start, which first ends the game before it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void leftAndRightScrollTheStripAndWrapAround() throws Exception {
        Emulator game = Emulator.start().toMenu();
        Object view = game.view();
        assertEquals(1, game.number(view, "menuIndex"));
        // Key -3 moves one item left; from 0 it wraps to 3, the last of the four items, and -4
        // from 3 wraps back to 0.
        game.key(-3);
        assertEquals(0, game.number(view, "menuIndex"));
        game.key(-3);
        assertEquals(3, game.number(view, "menuIndex"));
        game.key(-4);
        assertEquals(0, game.number(view, "menuIndex"));
        game.key(-4);
        game.key(-4);
        // Two right presses reach item 2, and the -6 soft key opens it as menu 1, the options list
        // showing its defaults.
        game.key(-6);
        assertEquals(1, game.number(view, "menuId"));
        assertTrue(((String) game.get(view, "menuText")).startsWith("Sonido: Si-Vueltas 3-Atras-"));
    }

    @Test
    public void helpShowsNinePagesAndGoesBack() throws Exception {
        Emulator game = Emulator.start().toMenu();
        Object view = game.view();
        game.pick(0);
        assertEquals(1, game.number(view, "subState"));
        // On page 0 the back key stays put; nine forward presses stop at page 8, the last page.
        game.key(-1);
        assertEquals(0, game.number(view, "pageIndex"));
        for (int page = 1; page <= 9; page++) {
            game.key(-2);
        }
        assertEquals(8, game.number(view, "pageIndex"));
        game.key(-1);
        assertEquals(7, game.number(view, "pageIndex"));
        game.key(-7);
        assertEquals(0, game.number(view, "subState"));
        assertEquals(0, game.number(view, "menuId"));
    }

    @Test
    public void optionsAreSavedAndReadAtTheNextStart() throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        Object view = game.view();
        game.pick(2);
        game.pick(0);
        game.pick(1);
        game.pick(1);
        Object main = game.get("MainClass", "instance");
        assertEquals(0, game.number(main, "sound"));
        assertEquals(7, game.number(main, "laps"));
        game.pick(2);
        assertEquals(0, game.number(view, "menuId"));

        // Without freshStore the same home folder is kept, so this start reads the options the
        // first one saved.
        Emulator again = Emulator.start();
        Object next = again.get("MainClass", "instance");
        assertEquals(0, again.number(next, "sound"));
        assertEquals(7, again.number(next, "laps"));
        again.toMenu().pick(2);
        assertTrue(((String) again.get(again.view(), "menuText")).startsWith("Sonido: No-Vueltas 7-Atras-"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator game = Emulator.start().toMenu();
        game.pick(3);
        Emulator.waitFor(() -> game.get("MainClass", "instance") == null);
        assertNull(game.get("MainClass", "instance"));
    }
}
