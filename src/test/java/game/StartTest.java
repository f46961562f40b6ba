package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsWithSplashThenLoadsThenShowsTheMenuStrip() throws Exception {
        Emulator game = Emulator.start();
        assertEquals(7, game.number("GameView", "screenState"));
        Thread.sleep(500);
        game.key(-5);
        game.waitScreen(2, 2000);
        game.waitScreen(1, 5000);
        Object view = game.view();
        assertEquals(0, game.number(view, "subState"));
        assertEquals(0, game.number(view, "menuId"));
        assertTrue(((String) game.get(view, "menuText")).startsWith("Ayuda-Jugar-Opciones-Salir-"));
    }
}
