package game;

/**
 * The second phone of an online test: a game of its own in its own JVM, played through its keys. It
 * joins the game named AAAAA (argument "name") or any open game ("any"), picks a track, races, and
 * says on standard output what it sees: LOBBY, SELECT, RACE, STANDINGS with every row, MENU.
 * Arguments: the stand-in's port, how to join, the player's name (five letters).
 */
public class SecondPlayer {
    public static void main(String[] args) throws Exception {
        Emulator.useProxy(Integer.parseInt(args[0]));
        Emulator game = Emulator.start(true).toMenu();
        System.arraycopy(args[2].getBytes(), 0, (byte[]) game.get("MainClass", "userName"), 0, 5);
        game.set(game.get("MainClass", "instance"), "subscribed", (byte) 1);
        game.pick(1);
        game.pick(1);
        game.key(-6);
        Emulator.waitFor(() -> game.number(game.view(), "menuId") == 4);
        game.pick(args[1].equals("name") ? 1 : 2);
        if (args[1].equals("name")) {
            game.key(-6);
        }
        Emulator.waitFor(() -> game.number(game.view(), "subState") == 6);
        say("LOBBY");
        game.waitScreen(3);
        say("SELECT");
        Emulator.waitFor(() -> game.number("GameView", "frameCount") > 2);
        game.key(-6);
        game.waitScreen(4);
        say("RACE");
        game.driveToStandings();
        Emulator.waitFor(() -> game.number("GameView", "frameCount") > 3);
        StringBuilder rows = new StringBuilder("STANDINGS");
        byte[] order = (byte[]) game.get("Racer", "racerOrder");
        for (int place = 0; place < game.number("Racer", "racerCount"); place++) {
            rows.append(' ').append(game.call(game.view(), "playerName", order[place])).append('=')
                    .append(game.number(game.car(order[place]), "totalTime"));
        }
        say(rows.toString());
        Emulator.waitFor(() -> game.number("GameView", "screenState") == 1
                && game.number(game.view(), "subState") == 0);
        say("MENU");
        System.exit(0);
    }

    static void say(String line) {
        System.out.println("SECOND " + line);
        System.out.flush();
    }
}
