/*
 * Checks start-up: screen state 7 first, then after key -5 state 2 and then the menu in state 1,
 * with menu 0 and its Spanish item strip.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsWithSplashThenLoadsThenShowsTheMenuStrip() throws Exception {
        Emulator game = Emulator.start();
        assertEquals(7, game.number("GameView", "screenState"));
        Emulator.waitFor(() -> game.number("GameView", "frameCount") > 4);
        game.key(-5);
        game.waitScreen(2);
        game.waitScreen(1);
        Emulator.waitFor(() -> game.number("GameView", "frameCount") > 1);
        Object view = game.view();
        assertEquals(0, game.number(view, "subState"));
        assertEquals(0, game.number(view, "menuId"));
        assertTrue(((String) game.get(view, "menuText")).startsWith("Ayuda-Jugar-Opciones-Salir-"));
    }
}
