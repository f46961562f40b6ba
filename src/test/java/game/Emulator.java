package game;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.EventDispatcher;

/**
 * Runs the game in MicroEmulator without a window, through its own MIDlet class loader (the game's
 * resources load only there), and reaches the game's classes by reflection through that loader. The
 * record store is kept in files under a folder of the test's own, so a second start reads what the
 * first one saved. Every wait is on the game's own state, and gives up only after LIMIT: the machines
 * that run the tests are shared, and their speed varies.
 */
public class Emulator {
    static final long LIMIT = 600000;
    static File home;
    static Emulator last;
    ClassLoader loader;

    static Emulator start() throws Exception {
        return start(false);
    }

    /** Starts the game, once the one started before has ended; with freshStore, on an empty record store. */
    static Emulator start(boolean freshStore) throws Exception {
        endLast();
        if (home == null || freshStore) {
            home = Files.createTempDirectory("racer-home").toFile();
            System.setProperty("user.home", home.getPath());
        }
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "176", "208", "game.MainClass"});
        Emulator emulator = new Emulator();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.MainClass"));
        emulator.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor(() -> emulator.get("GameView", "instance") != null);
        last = emulator;
        return emulator;
    }

    /**
     * Ends the game started before, if it still runs: its loop thread by the game's own flag, and its
     * frame loop by stopping its display's event thread between two frames. The first frame runs on a
     * thread of its own, so two frames go by first: then the loop runs on the event thread alone.
     */
    static void endLast() throws Exception {
        if (last == null || last.get("MainClass", "instance") == null
                || MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != last.loader) {
            return;
        }
        last.frames(2);
        last.set("GameView", "quit", true);
        Field events = Display.class.getDeclaredField("eventDispatcher");
        events.setAccessible(true);
        EventDispatcher dispatcher = (EventDispatcher) events.get(Display.getDisplay(MIDletBridge.getCurrentMIDlet()));
        last.betweenFrames(() -> {
            dispatcher.cancel();
            return null;
        });
    }

    /** Runs work on the game's event thread between two of its frames, as the game's own calls run. */
    <T> T betweenFrames(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(LIMIT, TimeUnit.MILLISECONDS);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + LIMIT;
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

    /**
     * Presses and releases a key through the emulator's display, as its window does. The game reads
     * keys once a frame, so each stays for two frames: one whole frame sees it.
     */
    void key(int code) throws InterruptedException {
        hold(code, 2);
    }

    /** Holds a key down for the given number of frames, then lets it go for two. */
    void hold(int code, int frames) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        frames(frames);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frames(2);
    }

    /** The colour of a pixel of the phone's screen, as the game last drew it. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Waits until the game's loop has begun n more frames (it notes each frame's start), or has ended. */
    void frames(int n) throws InterruptedException {
        Object view = view();
        long[] start = {((Number) get(view, "frameStartTime")).longValue()};
        int[] begun = {0};
        waitFor(() -> {
            long now = ((Number) get(view, "frameStartTime")).longValue();
            if (now != start[0]) {
                start[0] = now;
                begun[0]++;
            }
            return begun[0] >= n || get("MainClass", "instance") == null;
        });
    }

    /** Waits for the screen the game is showing. */
    void waitScreen(int screen) throws InterruptedException {
        waitFor(() -> number("GameView", "screenState") == screen);
    }

    /** Skips the splash and the loading screen to the main menu strip. */
    Emulator toMenu() throws InterruptedException {
        waitFor(() -> number("GameView", "frameCount") > 4);
        key(-5);
        waitScreen(1);
        waitFor(() -> number("GameView", "frameCount") > 1);
        return this;
    }

    /** From the main menu, picks Jugar, Un jugador and the mode, up to the track select screen. */
    void toTrackSelect(int mode) throws InterruptedException {
        pick(1);
        pick(0);
        pick(mode);
        waitScreen(3);
    }

    /**
     * From the main menu, picks Jugar, Un jugador and the mode (0 practice, 1 race, 2 championship),
     * then the track shown on the track select screen.
     */
    void startRace(int mode) throws InterruptedException {
        toTrackSelect(mode);
        waitFor(() -> number("GameView", "frameCount") > 2);
        key(-6);
        if (mode != 1) {
            waitScreen(5);
            key(-6);
        }
        waitScreen(4);
    }

    /** Points the game's HTTP connections at a server on this machine, as the start command does. */
    static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    /**
     * Starts a server on this machine that answers status and body to any request and notes its query,
     * and points the game's HTTP connections at it.
     */
    static HttpServer serve(int status, String body, List<String> queries) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] bytes = body.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        useProxy(http.getAddress().getPort());
        return http;
    }

    /** Waits for the ranking screen in the given step (5 ask, 7 name entry, 6 answer shown). */
    void waitRanking(int step) throws InterruptedException {
        waitFor(() -> number("GameView", "screenState") == 1 && number(view(), "subState") == 3
                && number(view(), "httpState") == step && number("GameView", "frameCount") > 1);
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
            waitScreen(9);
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
