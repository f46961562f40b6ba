package game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator without a window, through its own MIDlet class loader (the game's
 * resources load only there), and reaches the game's classes by reflection through that loader. The
 * record store is kept in files under a folder of the test's own, so a second start reads what the
 * first one saved.
 */
public class Emulator {
    static File home;
    ClassLoader loader;

    static Emulator start() throws Exception {
        return start(false);
    }

    /** Starts the game; with freshStore, on a record store that holds nothing yet. */
    static Emulator start(boolean freshStore) throws Exception {
        if (home == null || freshStore) {
            home = Files.createTempDirectory("racer-home").toFile();
            System.setProperty("user.home", home.getPath());
        }
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "176", "208", "game.MainClass"});
        Emulator emulator = new Emulator();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.MainClass"), 10000);
        emulator.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor(() -> emulator.get("GameView", "instance") != null, 10000);
        return emulator;
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    Class<?> type(String name) {
        try {
            return loader.loadClass("game." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class, or a field of an object. */
    Object get(Object owner, String name) {
        try {
            if (owner instanceof String) {
                return field(type((String) owner), name).get(null);
            }
            return field(owner.getClass(), name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    int number(Object owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    void set(Object owner, String name, Object value) {
        try {
            if (owner instanceof String) {
                field(type((String) owner), name).set(null, value);
            } else {
                field(owner.getClass(), name).set(owner, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    Object call(Object owner, String name, Object... args) {
        try {
            Class<?> type = owner instanceof String ? type((String) owner) : owner.getClass();
            Object target = owner instanceof String ? null : owner;
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    Object view() {
        return get("GameView", "instance");
    }

    /** Presses and releases a key through the emulator's display, as its window does. */
    void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    /** Waits for the screen (and, on the menu screen, the sub-screen) the game is showing. */
    void waitScreen(int screen, long millis) throws InterruptedException {
        waitFor(() -> number("GameView", "screenState") == screen, millis);
    }

    /** Skips the splash and the loading screen to the main menu strip. */
    Emulator toMenu() throws InterruptedException {
        waitFor(() -> number("GameView", "frameCount") > 4, 5000);
        key(-5);
        waitScreen(1, 5000);
        waitFor(() -> number("GameView", "frameCount") > 1, 2000);
        return this;
    }

    /** From the main menu, picks Jugar, Un jugador and the mode, up to the track select screen. */
    void toTrackSelect(int mode) throws InterruptedException {
        pick(1);
        pick(0);
        pick(mode);
        waitScreen(3, 3000);
    }

    /**
     * From the main menu, picks Jugar, Un jugador and the mode (0 practice, 1 race, 2 championship),
     * then the track shown on the track select screen.
     */
    void startRace(int mode) throws InterruptedException {
        toTrackSelect(mode);
        waitFor(() -> number("GameView", "frameCount") > 2, 2000);
        key(-6);
        if (mode != 1) {
            waitScreen(5, 3000);
            key(-6);
        }
        waitScreen(4, 3000);
    }

    /** Points the game's HTTP connections at a server on this machine, as the start command does. */
    static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    /** Waits for the ranking screen in the given step (5 ask, 7 name entry, 6 answer shown). */
    void waitRanking(int step) throws InterruptedException {
        waitFor(() -> number("GameView", "screenState") == 1 && number(view(), "subState") == 3
                && number(view(), "httpState") == step && number("GameView", "frameCount") > 1, 5000);
    }

    Object car(int index) {
        return ((Object[]) get("GameView", "racers"))[index];
    }

    private volatile boolean driving;
    private int held;

    /**
     * Drives the player's car as a person would: holds left or right while the car points away from
     * the racing line a little ahead of it. Until stopDriving.
     */
    void drive() {
        driving = true;
        Thread driver = new Thread(() -> {
            while (driving) {
                try {
                    steer();
                    Thread.sleep(10);
                } catch (Exception e) {
                    // the race may be between screens
                }
            }
        });
        driver.setDaemon(true);
        driver.start();
    }

    private void steer() {
        int[] lineX = (int[]) get("Racer", "lineX");
        int[] lineY = (int[]) get("Racer", "lineY");
        Object car = car(0);
        int key = 0;
        if (lineX != null && number("GameView", "screenState") == 4 && number("GameView", "menuOpen") == 0) {
            int target = (number(car, "waypoint") + 4) % lineX.length;
            int x = number(car, "posX") >> 16;
            int y = number(car, "posY") >> 16;
            int steps = (int) Math.round(Math.atan2(lineX[target] - x, lineY[target] - y) * 160 / Math.PI);
            int wanted = (steps + 40 + 640) % 320;
            int turn = (wanted - number(car, "heading") + 480) % 320 - 160;
            key = turn > 8 ? -3 : turn < -8 ? -4 : 0;
        }
        if (key != held) {
            if (held != 0) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
            }
            if (key != 0) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            }
            held = key;
        }
    }

    void stopDriving() {
        driving = false;
    }

    /** Drives the player's car, a frame every 15 ms, until the standings show. */
    void driveToStandings() throws InterruptedException {
        set("GameView", "frameMillis", 15L);
        drive();
        try {
            waitScreen(9, 240000);
        } finally {
            stopDriving();
        }
    }

    /** Moves along the current menu strip to item and picks it with the select key. */
    void pick(int item) throws InterruptedException {
        while (number(view(), "menuIndex") != item) {
            key(-4);
        }
        key(-5);
    }
}
