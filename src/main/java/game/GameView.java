/*
 * Runs the whole game on one full-screen canvas: each frame, tick advances a screen state machine
 * held in screenState, then a repaint lets paint draw that same state through its own draw method.
 * Nearly all state sits in static fields shared by both sides. A screen change asked for during a
 * frame waits in pendingScreen until the next tick. The race view scrolls a wrapping tile map
 * through two off-screen images that swap each frame. Menus and network dialogs are sub-states of
 * screen 1, and online a second thread polls Session whenever tick is not running.
 */
package game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView extends FullCanvas implements GameData {
    /**
     * Text tables read through text(index, table): as their callers use them, table 0 holds screen
     * messages, table 1 menu labels, table 2 help lines and table 3 the names shown for offline
     * racers.
     */
    public static String[][] strings;
    /**
     * Set by the constructor so static code can reach the single canvas.
     */
    public static GameView instance;
    public static TileSheet titleSheet;
    public static TileSheet faceSheet;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static DirectGraphics directDraw;
    public static Graphics drawDevice;
    public static short[] debugColors = {128, 1};
    /**
     * Map of the current track as 32 rows of 16 cells, one byte per cell, each cell covering 96 ×
     * 96 pixels. That makes the map 1536 × 3072 pixels, the periods used by the wrap helpers.
     * Bytes are read back as unsigned 0..255.
     */
    public static byte[] trackCells = new byte[512];
    /**
     * Route data for the current track loaded from trazadas.bin: pointCount points of four shorts
     * each, and four control shorts for each gap between points. 180 entries leave room for at
     * most 45 points.
     */
    public static short[] trajectoryPoints = new short[180];
    public static short[] trajectoryControls = new short[180];
    public static short pointCount;
    /**
     * Tile layouts of 100 cells, 64 entries each in row-major 8 × 8 order. An entry keeps its tile
     * index in bits 8 to 15 and its transform index in bits 5 to 7.
     */
    public static short[] blockTable = new short[6400];
    public static TileSheet charSheetA;
    public static TileSheet charSheetB;
    /**
     * The two images of the track view. backBuffer and frontBuffer below alias these; swapBuffers
     * exchanges the aliases, and drawTrack's full redraw binds them back to A and B.
     */
    public static Image bufferImageA;
    public static Image bufferImageB;
    public static Graphics bufferGraphicsA;
    public static Graphics bufferGraphicsB;
    public static DirectGraphics bufferDirectA;
    public static DirectGraphics bufferDirectB;
    public static Image backBuffer;
    public static Image frontBuffer;
    public static Graphics backGraphics;
    public static Graphics frontGraphics;
    public static DirectGraphics backDirect;
    public static DirectGraphics frontDirect;
    /**
     * 28224 shorts is exactly 168 × 168, one short per pixel of the track view.
     */
    public static short[] shortBuffer = new short[28224];
    public static TileSheet introSheet;
    /**
     * Time the splash started, taken on its first counted frame and compared against 11 seconds.
     */
    private static long screenTimer;
    public static String menuMusic;
    public static String introMusic;
    public static String finalMusic;
    public static String recordMusic;
    public static short[] paletteColors;
    /**
     * 127 while the pause menu is open and 0 otherwise. While it is set, tick stops counting
     * frames and playMusic stays silent.
     */
    public static byte menuOpen;
    public static byte menuCursor;
    public static byte raceLaps;
    public static TileSheet fontSheet;
    public static int stateCode;
    /**
     * Held direction or action key, always stored as a KEY_NUM constant even when an arrow key was
     * pressed. Handlers clear it to 0 when they take a step, so one press moves a menu by one
     * entry.
     */
    public static byte keyState;
    /**
     * Soft key last pressed on the menu screen, kept only so drawMainMenu can highlight the
     * matching corner box for one paint.
     */
    private static int lastKey;
    public static byte keyRepeat;
    public static byte trackIndex;
    /**
     * 0 runs one car alone and 1 a race against a full grid. 2 runs over every open track, each
     * visited first with a one-lap timed run and then with a race scored in points.
     */
    public static byte gameMode;
    /**
     * In mode 2 this is 1 during the one-lap run and 0 during the race. Mode 0 also keeps it at 1,
     * so its flow passes through the options screen.
     */
    public static byte timeTrial;
    /**
     * In mode 2, nonzero once the standings show points instead of times. The next advance then
     * moves on to the following open track.
     */
    public static byte showPoints;
    public static int[] curveTable;
    /**
     * Frames left to show the best lap in the HUD clock instead of the running lap time.
     * drawRaceHud counts it down while the player has not finished.
     */
    public static short bestLapFrames;
    /**
     * Slot 0 is the local player: the camera follows it, and the HUD finds its place as the entry
     * equal to 0 in Racer.racerOrder.
     */
    public static Racer[] racers = new Racer[6];
    public static TileSheet carSheetB;
    public static TileSheet carSheetC;
    public static TileSheet carSheetD;
    public static TileSheet numberSheet;
    public static TileSheet lightSheet;
    public static TileSheet carSheet;
    public static TileSheet smokeSheet;
    public static TileSheet dirtSheet;
    public static TileSheet hudSheet;
    public static TileSheet flagSheet;
    public static TileSheet circuitSheet;
    public static TileSheet barSheet;
    public static TileSheet boxSheet;
    public static TileSheet brakeSheet;
    public Thread loopThread;
    /**
     * Target frame length in milliseconds. The frame loop pads shorter frames up to it with
     * busyWait.
     */
    public static long frameMillis;
    /**
     * Set by beginRace so the next drawTrack paints every tile instead of scrolling the previous
     * frame.
     */
    public static boolean fullRedraw;
    public static boolean refreshFlag;
    /**
     * Top-left map pixel of the track view, derived by setupCamera from the player's position. It
     * may lie outside the map; drawTrack wraps it.
     */
    public static int cameraX;
    public static int cameraY;
    public static int prevCameraX;
    public static int prevCameraY;
    /**
     * Lookup tables filled from tablas.bin by loadTables in the last loading step.
     */
    public static byte[] arcTangents = new byte[129];
    public static short[] sines = new short[512];
    public static byte trackId;
    public static byte flashTimer;
    /**
     * Bit 0 asks updateFlash to stop the warning flash; bit 1 arms it.
     */
    public static byte bendWarning;
    public static byte flashFrame;
    public static byte flashThreshold;
    public static byte flashMode;
    public static TileSheet arrowSheet;
    public static byte selectedIndex;
    private byte paidState;
    /**
     * Maps thirty-two heading steps to a sprite frame and a DirectGraphics manipulation. 90, 180
     * and 270 rotate, 8192 is FLIP_HORIZONTAL and 16384 FLIP_VERTICAL. 8282, 16564 and 8462 add a
     * flip to a rotation, so five drawn frames cover the whole circle.
     */
    public static short[][] directionFrames = {{4, 90}, {3, 90}, {2, 90}, {1, 90}, {0, 90}, {1, 8282}, {2, 8282},
            {3, 8282}, {4, 180}, {3, 180}, {2, 180}, {1, 180}, {0, 180}, {1, 16564}, {2, 16564}, {3, 16564},
            {4, 270}, {3, 270}, {2, 270}, {1, 270}, {0, 270}, {1, 8462}, {2, 8462}, {3, 8462}, {4, 0}, {3, 0},
            {2, 0}, {1, 0}, {0, 0}, {1, 16384}, {2, 16384}, {3, 16384}};
    /**
     * Maps thirty-two steps to one of 17 frames. 8192 (FLIP_HORIZONTAL) mirrors the frames for the
     * opposite side.
     */
    public static final short[][] mirrorFrames = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {3, 8192}, {2, 8192},
            {1, 8192}, {0, 8192}, {16, 8192}, {15, 8192}, {14, 8192}, {13, 8192}, {12, 8192}, {11, 8192},
            {10, 8192}, {9, 8192}, {8, 8192}, {7, 8192}, {6, 8192}, {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 0},
            {10, 0}, {11, 0}, {12, 0}, {13, 0}, {14, 0}, {15, 0}, {16, 0}};
    /**
     * Entry n holds 2 to the power n − 1 for n from 1 to 21, with 0 at index 0.
     */
    public static int[] bitValues = {0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
            32768, 65536, 131072, 262144, 524288, 1048576};
    /**
     * Advance width in pixels of each font glyph. It is indexed the same way drawText and
     * textWidth pick glyphs: the ASCII code minus 32, or the GameData.charMap entry for high
     * bytes. A space is 5 pixels and 'A' is 7.
     */
    public static byte[] charWidths = {5, 5, 8, 8, 8, 8, 8, 5, 6, 6, 8, 7, 5, 7, 5, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 5, 5, 7, 7, 7, 8, 8, 7, 7, 7, 7, 7, 7, 7, 7, 3, 7, 7, 6, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 7, 7, 6,
            8, 6, 8, 8, 4, 7, 7, 7, 7, 7, 7, 7, 7, 3, 5, 7, 5, 8, 7, 7, 7, 7, 7, 7, 6, 7, 7, 8, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 4, 4, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 5, 7, 7, 7, 7, 7, 7, 7};
    /**
     * Current screen: 7 splash, 2 loading, 1 menus and network dialogs, 3 track selection, 5 the
     * three-setting options screen, 4 race, 9 standings and 8 final results. Both tick and
     * paintScreen branch on it.
     */
    public static byte screenState;
    /**
     * Screen change waiting for the next tick, which applies it and does nothing else that frame.
     * 127 means "advance to whatever screen follows the current one", and 0 means no change.
     */
    private byte pendingScreen;
    /**
     * Loading steps left, counted down from 5 by loadSheets once per frame so the progress bar can
     * repaint between the slow steps.
     */
    private byte loadStage;
    /**
     * Frames since the last setScreen. Many draw methods paint their static parts only when it is
     * 0 or 1, so resetting it forces a full repaint.
     */
    public static int frameCount;
    /**
     * Digits last drawn in the HUD. drawRaceHud redraws a digit only when it changes, and
     * beginRace sets these to −1 so the first frame draws them all.
     */
    private byte lastHundreds;
    private byte lastTens;
    private byte lastUnits;
    private byte lastMinutes;
    private byte lastLap;
    private byte lastPosition;
    /**
     * Row of the local player in the last standings list, read by the final results screen; 0
     * means first place.
     */
    private byte selectedSlot;
    private Font screenFont;
    /**
     * Labels of the open menu, each followed by "-", repeated three times by openMenu so the
     * scrolled strip has text on both sides of the centred item.
     */
    private String menuText;
    private short menuX;
    private byte menuIndex;
    private byte menuId;
    /**
     * Which dialog the menu screen runs: 0 menu strip, 1 help, 2 and 8 purchase and download, 3
     * ranking upload, 4 name entry, 5 connecting, 6 lobby, 7 subscription.
     */
    private byte subState;
    private short[] menuWidths;
    private byte pageIndex;
    /**
     * True while the frame loop is inside tick. The polling thread enters its poll loop only while
     * this is false.
     */
    public static boolean drawing;
    public static boolean polling;
    public static boolean quit;
    /**
     * While this is true and the game is online, the polling thread loops on Session.poll. The
     * frame loop sets it when it starts an exchange.
     */
    public static boolean exchanging;
    public static boolean actionDone;
    public static boolean allReady;
    public static boolean online;
    private byte subscriptionDone;
    public static byte rankState;
    public static Session session;
    public static int elapsed;
    /**
     * Soft key code (−5, −6 or −7) waiting for tick to act on it. Handlers reset it to 0 once they
     * have used it.
     */
    private byte pendingKey;
    private byte tabIndex;
    /**
     * 1 asks the select and options screens to repaint their changing panels on the next paint;
     * those draw methods clear it.
     */
    public static byte repaintNeeded;
    /**
     * Transform index of the tile just looked up, left by tileInRow or tileInColumn for the draw
     * call that follows.
     */
    private byte tileFlip;
    /**
     * Offset at which blitBack copies the previous frame. It is the negated camera movement, so
     * the old picture shifts against the camera.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Height and width of the part of the view still covered by the shifted previous frame.
     */
    private int visibleHeight;
    private int visibleWidth;
    /**
     * Screen x, count and map x of the tile columns newly exposed this frame, set by prepareLeft
     * or prepareRight.
     */
    private int columnOffset;
    private int columnCount;
    private int columnX;
    /**
     * Screen y, count and map y of the tile rows newly exposed this frame, set by prepareUp or
     * prepareDown.
     */
    private int rowOffset;
    private int rowCount;
    private int rowY;
    /**
     * Camera movement since the previous frame in pixels, from updateDeltas.
     */
    private int deltaX;
    private int deltaY;
    /**
     * Camera position reduced into the map: 0..1535 across and 0..3071 down.
     */
    private int wrappedX;
    private int wrappedY;
    /**
     * Set by beginRace so the race screen paints its HUD background once before the first frame.
     */
    private boolean initPending;
    /**
     * Pole position per track as x, y pairs for nine tracks. startPosition adds gridOffsets to
     * them and scales the result by 12/8.
     */
    private final short[] startPositions = {511, 1388, 2367, 1708, 383, 1516, 1407, 1516, 3455, 1260, 3391, 1196,
            3455, 1388, 3519, 1516, 2431, 1580};
    /**
     * x, y offsets from the pole for grid slots 1 to 5.
     */
    private final short[] gridOffsets = {-16, 48, -64, 64, -80, 112, -128, 128, -144, 176};
    /**
     * DirectGraphics manipulation for each 3-bit tile transform index. Bit 0 adds FLIP_HORIZONTAL
     * (8192), bit 1 FLIP_VERTICAL (16384) and bit 2 ROTATE_90 (90), so index 5 gives 8192 + 90 =
     * 8282.
     */
    private static final short[] transforms = {0, 8192, 16384, 24576, 90, 8282, 16474, 24666};
    /**
     * Frame timing of the frame loop: when the last frame's work ended and when the current frame
     * began.
     */
    private long lastFrameTime;
    private long frameStartTime;
    /**
     * Player's total per track, written by the standings screen in the mode 2 race.
     */
    private static int[] bestLaps = new int[9];
    /**
     * Look-ahead shift from setOffset, 0 to 72 pixels per axis, added to the 48-pixel base of the
     * player's spot in the view.
     */
    private short offsetX;
    private short offsetY;
    private String statusText;
    private String detailText;
    /**
     * Step of whichever network dialog is open, with meanings set by each handler. In the download
     * and ranking flows 5 is a confirmation prompt, 3 an error and 6 the final step; in the
     * download flow 4 is also an error.
     */
    private byte httpState;
    /**
     * Best time parsed from the ranking reply; 0 hides the result view.
     */
    private int rankTime;
    private HttpConnection connection;
    private InputStream input;
    /**
     * Which of the five letters the name editors change, 0..4 with wrap-around.
     */
    private int nameCursor;
    private boolean nameSaved = false;
    private boolean drawStarted;
    private Thread drawThread;
    private long interval = 71L;
    /**
     * Five-letter name edited on the name entry screen before it is stored in Session and the
     * settings.
     */
    private byte[] nameChars = new byte[5];
    /**
     * Set on the first standings frame by checkNewRecord; while true, the player's row blinks.
     */
    private boolean newRecord;
    /**
     * Height of screenFont; the standings, results and pause layouts derive their row sizes from
     * it.
     */
    private int fontHeight;
    private int lineHeight;

    /**
     * Reports a fixed height of 208 pixels. The layouts below assume it, for example the line at y
     * 188 where the bottom bar starts.
     */
    public int getHeight() {
        return 208;
    }

    /**
     * Stores the instance before init, so the threads that init starts can already use it. Any
     * exception from init is dropped, leaving the canvas partly set up.
     */
    public GameView() {
        instance = this;
        try {
            init();
        } catch (Exception e1) {}
    }

    /**
     * Plays the named track only when sound is on and the pause menu is closed.
     */
    public static void playMusic(String name, int loop) {
        if (MainClass.instance.sound == 1 && menuOpen == 0) {
            MainClass.playMusic(name);
        }
    }

    // waits without yielding the thread
    public static void busyWait(long millis) {
        // Used for frame padding and timed pauses. It holds up the calling thread for the whole
        // wait.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < millis) {}
    }

    /**
     * Tracks come in groups of three. Group 0 (tracks 0–2) is always open, group 1 needs bit value
     * 2 in flags and group 2 bit value 4. For example, index 4 is in group 1 and opens only when
     * flags & 2 is set; indexes 9 and above are never open.
     */
    public static boolean isUnlocked(byte index, byte flags) {
        if (index / 3 == 0) {
            return true;
        }
        if (index / 3 == 1 && (flags & 2) != 0) {
            return true;
        }
        if (index / 3 == 2 && (flags & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Scales a 0..99 value into 0..max by dividing by 101 / (max + 1) and clamping any overshoot.
     * With max 3 the divisor is 25, giving 0..3. With max 15 the divisor is 6, so 96..99 would
     * give 16 and are clamped to 15. max must stay below 100, or the divisor becomes 0.
     */
    public static int randomInt(int max) {
        int value = Math.abs(random.nextInt()) % 100 / (101 / (max + 1));
        if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Forces the given number of synchronous paints, each after a repaint request, and counts each
     * as a frame. Used to show a state at once before a blocking wait.
     */
    public synchronized void repaintFrames(int times) {
        for (int i = 0; i < times; i++) {
            repaint();
            serviceRepaints();
            frameCount++;
        }
    }

    /**
     * Sets up timing, racers, screen metrics and the font, enters the splash screen and then
     * starts the two threads. The racers must exist before any tick runs, since update and draw
     * code index them directly.
     */
    private void init() {
        System.gc();
        Thread.yield();
        frameStartTime = System.currentTimeMillis();
        lastFrameTime = frameStartTime;
        // 115 ms per frame, about 8.7 frames per second.
        frameMillis = 115L;
        random = new Random();
        for (int i = 0; i < 6; i++) {
            racers[i] = new Racer();
        }
        stateCode = 0;
        keyState = 0;
        lastKey = 0;
        pendingKey = 0;
        frameCount = 0;
        menuOpen = 0;
        screenWidth = getWidth();
        // getHeight is overridden, so this is always 208.
        screenHeight = getHeight();
        screenFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        measureFont();
        // Starts on the splash screen; pendingScreen is cleared afterwards because setScreen does
        // not touch it.
        setScreen((byte) 7);
        pendingScreen = 0;
        selectedIndex = 0;
        // Polling thread. While offline it idles in 20 ms sleeps. Online, whenever the frame loop
        // is not inside tick, it spins on Session.poll for as long as exchanging stays set. After
        // each successful poll it steps pollIndex through 0..9 and lets session.update act on the
        // result.
        loopThread = new Thread() {
            public synchronized void run() {
                while (!quit) {
                    if (!online) {
                        try {
                            Thread.sleep(20L);
                            continue;
                        } catch (Exception e1) {
                            continue;
                        }
                    }
                    try {
                        if (!drawing) {
                            while (exchanging) {
                                polling = true;
                                if (session.poll(Session.pollIndex) != 0) {
                                    polling = false;
                                    // Stamped on every successful poll; tick compares it with the
                                    // clock to notice a silent connection.
                                    Session.lastPoll = System.currentTimeMillis();
                                    Session.pollIndex++;
                                    if (Session.pollIndex == 10) {
                                        Session.pollIndex = 0;
                                    }
                                    session.update();
                                }
                            }
                        }
                        Thread.yield();
                    } catch (Exception e1) {}
                }
                Thread.yield();
            }
        };
        // Frame loop: one call runs one tick, requests a repaint, does the online exchange step,
        // pads the frame to frameMillis and queues itself again with callSerially. The first frame
        // runs on this thread; after that, every frame runs on the display's event thread, one
        // after another.
        drawThread = new Thread() {
            public synchronized void run() {
                drawing = true;
                tick();
                // Only queues a paint, which is serviced before the next queued call of this
                // runnable.
                GameView.this.repaint();
                if (online) {
                    session.receive();
                    // Outside a race (local state not 5), or on the standings screen, an exchange
                    // starts only in Session.phase 4, and the frame then waits for the polling
                    // thread to finish it. During a race an exchange starts whenever none is
                    // running, and the frame goes on without waiting.
                    if (Session.playerStates[Session.currentPlayer] != 5 || screenState == 9) {
                        if (Session.phase == 4) {
                            session.startExchange();
                            exchanging = true;
                        }
                        // Cleared before waiting, so the polling thread's check of drawing lets it
                        // enter its poll loop.
                        drawing = false;
                        while (exchanging) {
                            Thread.yield();
                        }
                    } else {
                        if (!exchanging) {
                            session.startExchange();
                            exchanging = true;
                        }
                        drawing = false;
                    }
                }
                Thread.yield();
                lastFrameTime = System.currentTimeMillis();
                // Pads short frames: if tick and the exchange took 40 ms, busyWait adds 75 ms to
                // reach 115. Longer frames get no wait and simply run late.
                if (lastFrameTime - frameStartTime < frameMillis) {
                    busyWait(frameMillis - (lastFrameTime - frameStartTime));
                }
                frameStartTime = System.currentTimeMillis();
                Display.getDisplay(MainClass.instance).callSerially(this);
            }
        };
        quit = false;
        loopThread.start();
        drawStarted = false;
        drawThread.start();
    }

    /**
     * Advances the current screen by one frame. A pending screen change takes the whole tick: it
     * is applied and the method returns. The new screen therefore shows frameCount 0 on its first
     * paint and starts counting on the next tick.
     */
    private void tick() {
        if (pendingScreen != 0) {
            setScreen(pendingScreen);
            pendingScreen = 0;
            return;
        }
        if (menuOpen == 0) {
            // Frames are not counted while the pause menu is open, so every timing based on
            // frameCount freezes with the game.
            frameCount++;
            // If the counter ever wraps round to 0 it jumps to 5000, so it does not land on the
            // first-frame values the screens test for.
            if (frameCount == 0) {
                frameCount = 5000;
            }
        }
        // Time since the polling thread last polled successfully. After 10 seconds without a poll
        // during Session.phase 4, rankState 2 and closeDelay 30 make paintScreen show the
        // connection message.
        elapsed = (int) (System.currentTimeMillis() - Session.lastPoll);
        if (online && Session.phase == 4) {
            if ((Session.closeDelay == 0 || rankState != 2) && elapsed > 10000) {
                Session.closeDelay = 30;
                rankState = 2;
            }
        }
        // Splash: the time is taken on frame 1, the music starts on frame 5 and the screen
        // advances by itself after 11 seconds. A key can skip it earlier through keyPressed.
        if (screenState == 7) {
            if (frameCount == 1) {
                screenTimer = System.currentTimeMillis();
            }
            if (frameCount == 5) {
                playMusic(introMusic, 1);
            }
            if (System.currentTimeMillis() - screenTimer > 11000L) {
                pendingScreen = 127;
            }
        } else if (screenState == 2) {
            if (frameCount == 1) {
                playMusic(menuMusic, 1);
            }
            if (loadStage != 0) {
                loadSheets();
            } else {
                pendingScreen = 127;
            }
        } else if (screenState == 1) {
            handleMenuScreen();
        } else if (screenState == 4) {
            if (frameCount > 30) {
                handlePauseMenu();
                if (menuOpen == 0) {
                    updateRace();
                }
            }
        } else if (screenState == 9) {
            if (pendingKey == -7) {
                MainClass.stopMusic(recordMusic);
                pendingKey = 0;
                pendingScreen = 127;
            }
        } else if (screenState == 3) {
            if (online && Session.playerStates[Session.currentPlayer] == 7) {
                handleStart();
            } else {
                handleMenu();
            }
        } else if (screenState == 5) {
            if (keyState == KEY_NUM2) {
                keyState = 0;
                tabIndex--;
                if (tabIndex < 0) {
                    tabIndex = 2;
                }
                repaintNeeded = 1;
            } else if (keyState == KEY_NUM8) {
                keyState = 0;
                tabIndex++;
                if (tabIndex > 2) {
                    tabIndex = 0;
                }
                repaintNeeded = 1;
            } else if (pendingKey != -6 && pendingKey != -5) {
                if (pendingKey == -7) {
                    pendingKey = 0;
                    repaintNeeded = 1;
                    if (tabIndex == 0) {
                        Racer.engineLevel++;
                        if (Racer.engineLevel == 3) {
                            Racer.engineLevel = 0;
                        }
                    } else if (tabIndex == 1) {
                        Racer.tireLevel++;
                        // Masking with 1 makes the tire level alternate between 0 and 1.
                        Racer.tireLevel &= 1;
                    } else {
                        Racer.brakeLevel++;
                        if (Racer.brakeLevel == 4) {
                            Racer.brakeLevel = 0;
                        }
                    }
                }
            } else {
                pendingKey = 0;
                setScreen((byte) 127);
            }
        }
    }

    /**
     * Handles the track selection keys. Moving is blocked in mode 2, which picks the track itself,
     * and while waiting online. Online, locked tracks are skipped; the loop ends because tracks
     * 0–2 are always open.
     */
    private void handleMenu() {
        if (keyState == KEY_NUM8 && gameMode < 2 && (!online || Session.playerStates[Session.currentPlayer] != 7)) {
            repaintNeeded = 1;
            keyState = 0;
            selectedIndex++;
            if (selectedIndex == 9) {
                // Nine tracks, so the index wraps from 8 to 0 and from 0 back to 8.
                selectedIndex = 0;
            }
            if (online) {
                while (!isUnlocked(selectedIndex, MainClass.level)) {
                    selectedIndex++;
                    if (selectedIndex == 9) {
                        selectedIndex = 0;
                    }
                }
            }
        } else if (keyState == KEY_NUM2 && gameMode < 2 && (!online || Session.playerStates[Session.currentPlayer] != 7)) {
            repaintNeeded = 1;
            keyState = 0;
            selectedIndex--;
            if (selectedIndex == -1) {
                selectedIndex = 8;
            }
            if (online) {
                while (!isUnlocked(selectedIndex, MainClass.level)) {
                    selectedIndex--;
                    if (selectedIndex == -1) {
                        selectedIndex = 8;
                    }
                }
            }
        } else if (pendingKey != -6 && pendingKey != -5 || online && Session.playerStates[Session.currentPlayer] == 7) {
            if (pendingKey == -7) {
                pendingKey = 0;
                // A locked choice is not kept when leaving, so the next visit starts on track 0.
                if (!isTrackOpen(selectedIndex)) {
                    selectedIndex = 0;
                    trackIndex = 0;
                }
                if (online) {
                    session.leave();
                }
                openMenu((byte) 0, GameData.defaultItems[0]);
                pendingScreen = 1;
            }
        } else {
            // Select or the left soft key: modes 0 and 1 take the highlighted track, while mode 2
            // keeps its own trackIndex.
            pendingKey = 0;
            if (gameMode < 2) {
                trackIndex = selectedIndex;
            }
            // Online the choice is only announced: the player enters state 7 and handleStart takes
            // over. frameCount 1 makes the next paint redraw the screen with the waiting text.
            if (online) {
                actionDone = false;
                allReady = false;
                Session.playerStates[Session.currentPlayer] = 7;
                session.selectTrack(trackIndex);
                if (Session.host) {
                    Session.playerTracks[Session.currentPlayer * 2] = trackIndex;
                    Session.playerTracks[Session.currentPlayer * 2 + 1] = MainClass.level;
                }
                frameCount = 1;
                repaintNeeded = 1;
                return;
            }
            // Offline, an open track advances, to the options screen or straight to the race. A
            // locked one starts the purchase flow for its group of three.
            if (isUnlocked(selectedIndex, MainClass.level)) {
                setScreen((byte) 127);
            } else {
                trackId = (byte) (selectedIndex / 3);
                frameCount = 0;
                startPurchase();
                setScreen((byte) 1);
            }
        }
    }

    /**
     * Starts the race once all online players have chosen. Each player first locks the session
     * once: the host at once, others when the host's state is 7, and a non-host also reports
     * ready. The rest runs only on the host, which waits until every seat is empty or waiting and
     * has a measured round trip.
     */
    private synchronized void handleStart() {
        if (!actionDone && (Session.host || Session.playerStates[Session.hostIndex] == 7)) {
            session.lock();
            actionDone = true;
            if (!Session.host) {
                session.sendReady();
            }
        }
        if (Session.host) {
            if (!allReady) {
                Session.playerCount = 0;
                // Stops at the first seat in any other state. allReady is set only when the loop
                // gets through seat 3, so an earlier stop retries on the next tick with
                // playerCount counted afresh.
                for (int i = 0; i < 4 && (Session.playerStates[i] == 0 || Session.playerStates[i] == 7); i++) {
                    if (Session.playerStates[i] == 7) {
                        // A waiting seat with no round-trip measurement yet makes the host try
                        // again on the next tick.
                        if (Session.roundTrips[i] == 0) {
                            return;
                        }
                        // Waiting seats are numbered into rankIds in seat order, and myIndex
                        // records the host's own position in that list.
                        Session.rankIds[Session.playerCount] = Session.playerIds[i];
                        if (Session.currentPlayer == i) {
                            Session.myIndex = (short) Session.playerCount;
                        }
                        Session.playerCount++;
                    }
                    if (i == 3) {
                        allReady = true;
                    }
                }
                return;
            }
            // The delay sent to the others is the slowest other round trip plus the host's own;
            // for example, 200 and 80 give 280 ms. The host then waits that long plus one second,
            // so all players start together.
            short best = 0;
            for (int i = 0; i < 4; i++) {
                if (Session.roundTrips[i] > best && i != Session.currentPlayer) {
                    best = Session.roundTrips[i];
                }
            }
            short delay = (short) (best + Session.roundTrips[Session.currentPlayer]);
            trackIndex = session.nextTrack();
            session.sendResult(delay, trackIndex);
            selectedIndex = trackIndex;
            frameCount = 1;
            repaintNeeded = 1;
            Session.lastResult = 1;
            // Paints the announced track at once, before the long waits below hold up the thread.
            repaintFrames(1);
            busyWait(delay + 1000);
            Session.playerStates[Session.currentPlayer] = 5;
            long start = System.currentTimeMillis();
            beginRace();
            long now = System.currentTimeMillis();
            // Pads loading so at least 5 seconds pass from the start of beginRace to the race
            // screen. For example, a 1.2 s load is followed by 3.8 s of waiting.
            if (start + 5000L > now) {
                busyWait(start + 5000L - now);
            }
            setScreen((byte) 4);
        }
    }

    /**
     * Same test as isUnlocked, applied to the levels saved in MainClass.level.
     */
    private boolean isTrackOpen(byte index) {
        if (index / 3 == 0) {
            return true;
        }
        if (index / 3 == 1 && (MainClass.level & 2) != 0) {
            return true;
        }
        if (index / 3 == 2 && (MainClass.level & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * One race step: moves every racer, updates the warning flash, re-sorts the order, drives the
     * offline opponents, runs the end countdown and finally moves the camera.
     */
    private void updateRace() {
        for (int i = 0; i < Racer.racerCount; i++) {
            racers[i].update();
        }
        updateFlash();
        Racer.sortRacers((byte) 1);
        if (!online) {
            Racer.updateOpponents();
        }
        // Racer.countdown counts down each frame while nonzero. When it reaches 1 offline, each
        // unfinished car gets its current lap time plus a random 0 to 5000 ms, so every car has a
        // total for the final order; randomInt(50) = 12, for example, adds 1200 ms.
        if (Racer.countdown != 0) {
            Racer.countdown--;
            if (Racer.countdown == 1) {
                if (!online) {
                    for (byte i = 0; i < Racer.racerCount; i++) {
                        if (racers[i].finishState == 0) {
                            racers[i].totalTime += racers[i].lapTime + randomInt(50) * 100;
                        }
                    }
                    Racer.sortRacers((byte) 0);
                    // Only the mode 2 race scores: the winner gets a win, and each place adds
                    // pointsTable[place] to that car's points.
                    if (gameMode == 2 && timeTrial == 0) {
                        racers[Racer.racerOrder[0]].wins++;
                        for (byte i = 0; i < Racer.racerCount; i++) {
                            racers[Racer.racerOrder[i]].points += GameData.pointsTable[i];
                        }
                        Racer.finishRace();
                    }
                    pendingScreen = 9;
                } else {
                    // Online the countdown restarts at 16 instead of ending the race here.
                    Racer.countdown = 16;
                }
            }
        }
        updateDeltas();
    }

    /**
     * Clears the track choice, the three settings and all points. openMenu calls it whenever the
     * main menu opens, so each new game starts from these defaults.
     */
    private void resetOptions() {
        trackIndex = 0;
        Racer.brakeLevel = 1;
        Racer.tireLevel = 1;
        Racer.engineLevel = 0;
        tabIndex = 0;
        for (int i = 0; i < 6; i++) {
            racers[i].points = 0;
        }
    }

    /**
     * Prepares a race on trackIndex: loads the track data, chooses laps and car count, sets the
     * grid order and starting spots, centres the camera and resets the HUD caches. It must run
     * before the race screen shows, since drawRaceScene relies on the fullRedraw and initPending
     * flags set here.
     */
    public void beginRace() {
        loadTrack(trackIndex);
        Session.sendIndex = 0;
        Session.receiveIndex = 0;
        if (online) {
            raceLaps = 3;
        } else {
            // Online races always have 3 laps and the mode 2 timed run has 1. Otherwise the 3, 5
            // or 7 chosen in the options menu apply.
            raceLaps = gameMode == 2 && timeTrial == 1 ? (byte) 1 : MainClass.instance.laps;
        }
        // Longer races use a smaller gearMode: 8 for 3 laps, 4 for 5 and 2 for 7.
        Racer.gearMode = 8;
        if (raceLaps == 5) {
            Racer.gearMode = 4;
        } else if (raceLaps == 7) {
            Racer.gearMode = 2;
        }
        if (gameMode == 0) {
            Racer.racerCount = 1;
        } else if (online) {
            Racer.racerCount = Session.playerCount;
        } else {
            Racer.racerCount = 6;
        }
        fullRedraw = true;
        initPending = true;
        byte nextSlot = 1;
        // racerOrder[i] is the car on grid slot i. Offline mode 1 puts car i + 1 on slot i and the
        // player on slot 5 at the back. In mode 1 online, the local player's car 0 takes slot
        // myIndex. Mode 0 and the timed run use the identity order. The mode 2 race keeps the
        // order of the last sort, so its grid follows the timed run.
        for (byte i = 0; i < Racer.racerCount; i++) {
            if (gameMode == 1) {
                if (online) {
                    if (i == Session.myIndex) {
                        Racer.racerOrder[i] = 0;
                    } else {
                        Racer.racerOrder[i] = nextSlot;
                        nextSlot++;
                    }
                } else {
                    Racer.racerOrder[i] = (byte) (i == 5 ? 0 : i + 1);
                }
            } else if (gameMode != 2 || timeTrial == 1) {
                Racer.racerOrder[i] = i;
            }
            // Grid races start each car on its own slot; solo and timed runs start every car from
            // the slot 5 spot.
            if (gameMode != 0 && (gameMode != 2 || timeTrial != 1)) {
                racers[Racer.racerOrder[i]].init(startPosition(trackIndex, i, (byte) 0),
                        startPosition(trackIndex, i, (byte) 1), Racer.racerOrder[i], (byte) 16, i);
            } else {
                racers[i].init(startPosition(trackIndex, 5, (byte) 0), startPosition(trackIndex, 5, (byte) 1), i,
                        (byte) 16, (byte) 0);
            }
        }
        // The previous camera is set to the new one, so the first frame's scroll deltas are 0.
        setupCamera();
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        deltaX = 0;
        deltaY = 0;
        lastHundreds = -1;
        lastTens = -1;
        lastUnits = -1;
        lastMinutes = -1;
        lastLap = -1;
        lastPosition = -1;
        bestLapFrames = 0;
        Racer.countdown = 0;
        Racer.finishFrame = 31;
        // Outside mode 1 a stronger engine lowers finishFrame from 31. With 3 laps or fewer, level
        // 1 gives 30 and level 2 gives 29; with 5 laps only level 2 changes it, to 30.
        if (gameMode != 1 || gameMode == 2 && timeTrial == 0) {
            if (raceLaps <= 3) {
                if (Racer.engineLevel == 1) {
                    Racer.finishFrame = 30;
                } else if (Racer.engineLevel == 2) {
                    Racer.finishFrame = 29;
                }
            } else if (raceLaps == 5 && Racer.engineLevel == 2) {
                Racer.finishFrame = 30;
            }
        }
        flashTimer = 0;
        bendWarning = 0;
    }

    /**
     * Starting spot on one axis: the track's pole x or y plus the slot's grid offset, scaled by
     * 12/8. For example, track 1, slot 2, axis 0 takes 2367 − 64 = 2303 and returns 2303 × 12 / 8
     * = 3454. Slot 0 is the pole itself, and gridOffsets covers slots 1 to 5.
     */
    private short startPosition(byte track, int slot, byte axis) {
        short position = startPositions[track * 2 + axis];
        if (slot != 0) {
            position += gridOffsets[(slot - 1) * 2 + axis];
        }
        return (short) (position * 12 / 8);
    }

    /**
     * Moves the camera and records how far it moved since the previous frame; drawTrack scrolls by
     * these deltas.
     */
    private void updateDeltas() {
        setupCamera();
        deltaX = cameraX - prevCameraX;
        deltaY = cameraY - prevCameraY;
        prevCameraX = cameraX;
        prevCameraY = cameraY;
    }

    /**
     * Eases the player's smoothed heading towards its real heading, places the camera so the
     * player sits at the look-ahead spot, and fills in each racer's position in the view.
     */
    private void setupCamera() {
        // turns the camera heading towards the player's heading on a 320-step circle
        int diff = racers[0].heading - racers[0].smoothHeading;
        byte forward = 0;
        // diff becomes the distance the short way round, and forward says whether smoothHeading
        // must grow. For example, heading 10 with smoothed heading 300 gives −290, taken as 30 the
        // other way with forward 1. The smoothed heading then climbs 306, 312, 318, wraps to 4 and
        // reaches 10.
        if (diff < 0) {
            diff = -diff;
            forward = 1;
        }
        if (diff > 160) {
            diff = 320 - diff;
        } else {
            forward ^= 1;
        }
        // Within 6 steps it snaps to the target, so it does not swing back and forth around it.
        if (diff < 6) {
            racers[0].smoothHeading = racers[0].heading;
        } else if (forward != 0) {
            racers[0].smoothHeading += 6;
            if (racers[0].smoothHeading >= 320) {
                racers[0].smoothHeading -= 320;
            }
        } else {
            racers[0].smoothHeading -= 6;
            if (racers[0].smoothHeading < 0) {
                racers[0].smoothHeading += 320;
            }
        }
        setOffset(racers[0].smoothHeading);
        // The player is drawn 48 pixels plus the look-ahead offset from the view's corner.
        // Positions carry 16 fractional bits, so >> 16 gives pixels.
        int centerX = 48 + offsetX;
        int centerY = 48 + offsetY;
        cameraX = (racers[0].posX >> 16) - centerX;
        cameraY = (racers[0].posY >> 16) - centerY;
        for (int i = 0; i < Racer.racerCount; i++) {
            int x = racers[i].posX >> 16;
            int y = racers[i].posY >> 16;
            // moveTable holds four entries per track: x and y factors and two segment ids. When
            // the player and another car sit on those two segments, the other car is shifted by
            // 1536 × the x factor and 3072 × the y factor. This is a whole number of map periods,
            // so the car is drawn near the player.
            if (i != 0 && (racers[0].segment == GameData.moveTable[trackIndex * 4 + 2]
                    && racers[i].segment == GameData.moveTable[trackIndex * 4 + 3]
                    || racers[0].segment == GameData.moveTable[trackIndex * 4 + 3]
                    && racers[i].segment == GameData.moveTable[trackIndex * 4 + 2])) {
                if (racers[0].segment == GameData.moveTable[trackIndex * 4 + 2]) {
                    x -= 1536 * GameData.moveTable[trackIndex * 4];
                    y -= 3072 * GameData.moveTable[trackIndex * 4 + 1];
                } else {
                    x += 1536 * GameData.moveTable[trackIndex * 4];
                    y += 3072 * GameData.moveTable[trackIndex * 4 + 1];
                }
            }
            racers[i].screenX = (short) (x - cameraX);
            racers[i].screenY = (short) (y - cameraY);
        }
    }

    /**
     * Look-ahead offset for a heading on the 320-step circle. The heading is split into four
     * 80-step quarters, and in each the offset runs along one side of a roughly 72 × 72 square.
     * For example, heading 100 is quarter 1, step 20, giving offsetX 0 and offsetY 20 × 90 / 100 =
     * 18.
     */
    private void setOffset(short heading) {
        int side = 80;
        // 7200 / 80 = 90, so step × 90 / 100 maps steps 0..80 onto 0..72 pixels.
        short scaleX = (short) (7200 / side);
        short scaleY = (short) (7200 / side);
        int quadrant;
        for (quadrant = 0; quadrant < 4 && heading >= (quadrant + 1) * 80; quadrant++) {}
        short step = (short) (heading % 80);
        if (quadrant == 0) {
            offsetX = (short) ((side - step) * scaleX / 100);
            offsetY = 0;
        } else if (quadrant == 1) {
            offsetX = 0;
            offsetY = (short) (step * scaleY / 100);
        } else if (quadrant == 2) {
            offsetX = (short) (step * scaleX / 100);
            offsetY = (short) ((side - 1) * scaleY / 100);
        } else {
            offsetX = (short) ((side - 1) * scaleX / 100);
            offsetY = (short) ((side - step) * scaleY / 100);
        }
    }

    /**
     * Caches this paint's Graphics in drawDevice and directDraw, which drawSprite and drawText
     * use, then draws the current screen. Online, rankState 1 or 2 adds a three-line message on
     * top.
     */
    private void paintScreen(Graphics g) {
        directDraw = DirectUtils.getDirectGraphics(g);
        drawDevice = g;
        if (screenState == 7) {
            drawSplash(g);
        } else if (screenState == 2) {
            drawLoading(g);
        } else if (screenState == 1) {
            drawMenuScreen(g);
        } else if (screenState == 3) {
            drawSelectScreen(g);
        } else if (screenState == 5) {
            drawOptionsScreen(g);
        } else if (screenState == 9) {
            drawStandings(g);
        } else if (screenState == 8) {
            drawResultsScreen(g);
        } else if (screenState == 4) {
            drawRaceScene(g);
        }
        if (online && rankState < 3 && rankState != 0) {
            drawCentered(text((byte) 88, (byte) 0), g, -56798, (short) 60);
            int line = 93;
            if (rankState == 2) {
                line = 95;
            }
            drawCentered(text((byte) line, (byte) 0), g, -56798, (short) 83);
            drawCentered(text((byte) (line + 1), (byte) 0), g, -56798, (short) 106);
        }
    }

    /**
     * Bit 0 of bendWarning stops the flash and clears itself. The flash starts when bendWarning is
     * 2 or 3, none is running, and the player's speed sample exceeds flashThreshold.
     */
    private void updateFlash() {
        if ((bendWarning & 1) == 1) {
            flashTimer = 0;
            bendWarning &= 0xfe;
        }
        if (bendWarning >> 1 == 1 && flashTimer == 0 && racers[0].speedSample > flashThreshold) {
            flashTimer = 1;
        }
    }

    /**
     * Draws the warning box while flashTimer runs, as long as the player is on track and no end
     * countdown runs. With flashMode set, the colour is red plus green 255 − 25 × timer: frame 1
     * gives green 230 and frame 10 gives 5. The timer stops at 10, and the box stays until
     * updateFlash resets it.
     */
    private void drawFlash(Graphics g) {
        if (Racer.countdown == 0 && racers[0].offTrack == 0) {
            if (flashTimer != 0) {
                int steps = 10;
                int color = -16742145;
                if (flashMode != 0) {
                    color = 0xffff0000 | 255 - 255 / steps * flashTimer << 8;
                }
                g.setColor(color);
                g.fillRect(81, 117, 14, 14);
                drawSprite(directDraw, arrowSheet, flashFrame, 80, 116, 20, 0);
                flashTimer++;
                if (flashTimer > steps) {
                    flashTimer = (byte) steps;
                }
            }
        }
    }

    /**
     * Draws one race frame, or the pause menu instead while it is open. The HUD background is
     * painted once per race; the track, cars and HUD changes are drawn every frame.
     */
    private void drawRaceScene(Graphics g) {
        if (menuOpen == 0) {
            if (initPending) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(-16750985);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawSprite(directDraw, hudSheet, 0, 0, 0, 20, 0);
                drawDigit(raceLaps, (short) 111, (short) 15);
                drawDigit(Racer.racerCount, (short) 163, (short) 15);
                initPending = false;
            }
            if (refreshFlag) {
                drawDigit(Racer.racerCount, (short) 163, (short) 15);
                refreshFlag = false;
            }
            drawTrack(g);
            // Cars are clipped to the 168 × 168 view at (4, 40). The clip is set again before each
            // car, since drawing a car may change it.
            g.setClip(4, 40, 168, 168);
            g.clipRect(4, 40, 168, 168);
            Racer.setGraphics(directDraw);
            for (int i = 0; i < Racer.racerCount; i++) {
                g.setClip(4, 40, 168, 168);
                g.clipRect(4, 40, 168, 168);
                racers[i].draw(g);
                racers[i].updateEffects();
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            drawRaceHud(g);
            drawFlash(g);
            // Start lights show for the first 34 frames. Later, while the end countdown is above
            // 50, a finish banner shows; between 31 and 50, in races only, the player's final time
            // shows.
            if (frameCount < 34) {
                drawCountdown(g);
            } else if (Racer.countdown > 50) {
                if (timeTrial == 1) {
                    drawCentered(text((byte) 38, (byte) 0), g, -8960, (short) 82);
                } else {
                    drawCentered(text((byte) 13, (byte) 0) + " " + text((byte) 16, (byte) 0), g, -8960,
                            (short) 82);
                }
            } else if (Racer.countdown > 30 && Racer.countdown <= 50 && timeTrial == 0) {
                drawCentered(text((byte) 47, (byte) 0), g, -8960, (short) 77);
                String pad = racers[0].displayTime % 60000 < 10000 ? "0" : "";
                drawCentered(Integer.toString(racers[0].displayTime / 60000) + "'" + pad
                        + Integer.toString(racers[0].displayTime % 60000 / 1000) + "''"
                        + Integer.toString(racers[0].displayTime % 1000 / 100), g, -1, (short) 114);
            }
        } else {
            drawPauseMenu(g);
        }
        g.setFont(screenFont);
        g.setColor(16777215);
    }

    /**
     * Updates the HUD speed bar and the lap, place and clock digits, repainting each digit only
     * when it differs from the one last drawn.
     */
    private void drawRaceHud(Graphics g) {
        int speed = racers[0].speed;
        // Speed is clamped at 1536, so the bar runs 0..40 units of 3 pixels, and the black
        // rectangle covers the unfilled part. At maxSpeed the bar is 40 and the rectangle has
        // width 0; at 1536 it hides all 120 pixels.
        if (speed < 1536) {
            speed = 1536;
        }
        byte bar = (byte) ((speed - 1536) * 40 / (racers[0].maxSpeed - 1536));
        drawSprite(directDraw, barSheet, 0, 0, 28, 20, 0);
        g.setColor(0);
        g.fillRect(49 + bar * 3, 31, (40 - bar) * 3, 5);
        byte lap = racers[0].lap == 0 ? (byte) 1 : racers[0].lap;
        if (lap > raceLaps) {
            lap = raceLaps;
        }
        if (lap != lastLap) {
            drawDigit(lap, (short) 98, (short) 15);
            lastLap = lap;
        }
        byte position;
        // Place is the index in racerOrder that holds car 0, the player.
        for (position = 0; position < Racer.racerCount && Racer.racerOrder[position] != 0; position++) {}
        if (position != lastPosition) {
            drawDigit((byte) (position + 1), (short) 150, (short) 15);
            lastPosition = position;
        }
        int time = racers[0].lapTime;
        // While bestLapFrames runs, the clock shows the best lap instead of the current one.
        if (bestLapFrames != 0) {
            time = racers[0].bestLap;
            if (racers[0].finishState == 0) {
                bestLapFrames--;
            }
        }
        int x = 54;
        // Splits milliseconds into digits: 83450 gives minutes 1, a seconds part of 23450, tens 2,
        // units 3 and tenths 4 (the digit stored in hundreds).
        byte hundreds = (byte) (time % 1000 / 100);
        if (hundreds != lastHundreds) {
            drawDigit(hundreds, (short) x, (short) 15);
        }
        lastHundreds = hundreds;
        byte minutes = (byte) (time / 60000);
        short minutesX = (short) (x - 27);
        if (minutes != lastMinutes) {
            drawDigit(minutes, minutesX, (short) 15);
        }
        lastMinutes = minutes;
        short tensX = (short) (minutesX + 9);
        int seconds = time % 60000;
        byte tens = (byte) (seconds / 10000);
        if (tens != lastTens) {
            drawDigit(tens, tensX, (short) 15);
        }
        lastTens = tens;
        byte units = (byte) (seconds % 10000 / 1000);
        short unitsX = (short) (tensX + 7);
        if (units != lastUnits) {
            drawDigit(units, unitsX, (short) 15);
        }
        lastUnits = units;
    }

    private void drawDigit(byte value, short x, short y) {
        drawSprite(directDraw, numberSheet, value, x, y, 20, 0);
    }

    /**
     * Frames 4..27 switch on one more light every 6 frames: 4–9 show 3 off and 1 on, 10–15 two of
     * each, 16–21 one off, and 22–27 all on. Outside that range all four are off. Off lights are
     * drawn from x 72 rightwards, lit ones from x 96 leftwards.
     */
    private void drawCountdown(Graphics g) {
        byte lightsOff;
        if (frameCount >= 4 && frameCount <= 27) {
            lightsOff = (byte) (4 - ((frameCount - 4) / 6 + 1));
        } else {
            lightsOff = 4;
        }
        for (byte i = 0; i < lightsOff; i++) {
            drawSprite(directDraw, lightSheet, 0, 72 + i * 8, 40, 20, 0);
        }
        byte lightsOn = (byte) (4 - lightsOff);
        for (byte i = 0; i < lightsOn; i++) {
            drawSprite(directDraw, lightSheet, 1, 96 - i * 8, 40, 20, 0);
        }
    }

    /**
     * Standings after a race. Frame 1 draws the static layout, decides newRecord and draws the
     * list for the mode; afterwards only a record keeps redrawing the player's row so it blinks.
     * The list starts below y 22 + fontHeight + 1 and holds six rows of (208 − that − 2) / 6
     * pixels; fontHeight 14 gives rows 28 pixels high.
     */
    private void drawStandings(Graphics g) {
        g.setFont(screenFont);
        if (frameCount == 1) {
            newRecord = checkNewRecord();
            g.setColor(-16750985);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(-16764109);
            g.fillRect(136, 194, 39, 13);
            g.setFont(screenFont);
            g.setColor(-1);
            g.drawRect(1, 22, 132, fontHeight - 1);
            g.drawRect(1, 22 + fontHeight + 1, 132, 208 - (22 + fontHeight + 1) - 1);
            g.drawRect(135, 193, 40, 14);
            g.drawRect(135, 22, 40, 22 + fontHeight + 1 + (208 - (22 + fontHeight + 1)) - 15 - 22 - 1 - 1);
            g.setColor(-16777216);
            g.drawLine(0, 21, screenWidth, 21);
            g.setColor(-8960);
            g.drawLine(0, 20, screenWidth, 20);
            g.setColor(-16764109);
            g.fillRect(2, 22 + fontHeight + 1 + 1, 131, 208 - (22 + fontHeight + 1) - 2);
            g.setClip(136, 23, 39, 22 + fontHeight + 1 + (208 - (22 + fontHeight + 1)) - 15 - 22 - 1 - 2);
            // Centres the face picture vertically in the right-hand column. If it would end above
            // the column's bottom, it is moved down to end there.
            int faceY = 23 - (faceSheet.sizes[1]
                    - (22 + fontHeight + 1 + (208 - (22 + fontHeight + 1)) - 15 - 22 - 1) - 2 >> 1);
            if (faceY + faceSheet.sizes[1]
                    < 22 + (22 + fontHeight + 1 + (208 - (22 + fontHeight + 1)) - 15 - 22 - 1)) {
                faceY = 22 + (22 + fontHeight + 1 + (208 - (22 + fontHeight + 1)) - 15 - 22 - 1)
                        - faceSheet.sizes[1];
            }
            drawSprite(directDraw, faceSheet, 0,
                    136 - (faceSheet.sizes[0] - 41 - 2 >> 1),
                    faceY, 20, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            // The continue label shows offline and to the host, the players for whom keyPressed
            // queues the key that advances.
            if (Session.host || !online) {
                drawText(text((byte) 9, (byte) 0), 155, 207, 33);
            }
            int headerColor = -7816261;
            int columnTitle = 36;
            int title;
            if (gameMode == 0) {
                title = 65;
                drawPlayerList(g, (byte) 0, (short) 55, (byte) 1);
            } else if (gameMode == 1) {
                title = 33;
                drawPlayerList(g, (byte) 0,
                        (short) (22 + fontHeight + 1 + 1 + 2 + ((208 - (22 + fontHeight + 1) - 2) / 6 >> 1)
                                + (fontHeight >> 1)), (byte) 1);
            } else if (timeTrial == 1) {
                title = 32;
                drawPlayerList(g, (byte) 0,
                        (short) (22 + fontHeight + 1 + 1 + 2 + ((208 - (22 + fontHeight + 1) - 2) / 6 >> 1)
                                + (fontHeight >> 1)), (byte) 1);
            } else if (showPoints == 0) {
                title = 33;
                drawPlayerList(g, (byte) 0,
                        (short) (22 + fontHeight + 1 + 1 + 2 + ((208 - (22 + fontHeight + 1) - 2) / 6 >> 1)
                                + (fontHeight >> 1)), (byte) 1);
                // The mode 2 race records the player's total for this track in bestLaps.
                bestLaps[trackIndex] = racers[0].totalTime;
            } else {
                headerColor = -8960;
                title = 34;
                columnTitle = 37;
                drawPlayerList(g, (byte) 1,
                        (short) (22 + fontHeight + 1 + 1 + 2 + ((208 - (22 + fontHeight + 1) - 2) / 6 >> 1)
                                + (fontHeight >> 1)), (byte) 1);
                // The points view shows no record blink.
                newRecord = false;
            }
            g.setColor(headerColor);
            g.fillRect(2, 23, 131, fontHeight - 2);
            drawText(text((byte) title, (byte) 0), 2, 17, 36);
            g.setColor(-16777216);
            g.drawString(text((byte) 35, (byte) 0), 3, 22 + (fontHeight >> 1) - (fontHeight >> 1) + 2, 20);
            g.drawString(text((byte) columnTitle, (byte) 0), 129, 22 + (fontHeight >> 1) - (fontHeight >> 1) + 2,
                    24);
        }
        if (newRecord) {
            drawPlayerList(g, (byte) 0,
                    (short) (22 + fontHeight + 1 + 1 + 2 + ((208 - (22 + fontHeight + 1) - 2) / 6 >> 1)
                            + (fontHeight >> 1)), (byte) 0);
            if (frameCount == 3) {
                playMusic(recordMusic, 1);
            }
        }
    }

    /**
     * Draws the standings rows. Mode 0 uses finishing order with times (the solo mode shows
     * displayTime, the others totalTime); mode 1 uses rankOrder with points. The player's row (car
     * 0) is highlighted, and its row number is kept in selectedSlot. With showAll 0, only that row
     * is cleared and redrawn.
     */
    private void drawPlayerList(Graphics g, byte mode, short top, byte showAll) {
        for (byte row = 0; row < Racer.racerCount; row++) {
            byte slot;
            int value;
            if (mode == 0) {
                slot = Racer.racerOrder[row];
                value = gameMode == 0 ? racers[slot].displayTime : racers[slot].totalTime;
            } else {
                slot = Racer.rankOrder[row];
                value = racers[slot].points;
            }
            if (slot == 0) {
                if (showAll == 0) {
                    g.setColor(-16764109);
                    g.fillRect(2, top + row * ((208 - (22 + fontHeight + 1) - 2) / 6) - lineHeight, 131, lineHeight);
                }
                g.setColor(-8960);
                selectedSlot = row;
            } else {
                g.setColor(-1);
            }
            String prefix = Integer.toString(row + 1) + " ";
            if (gameMode == 0) {
                prefix = "";
            }
            // During a record, the player's row alternates every 4 frames between the record text
            // and the name with time.
            if (slot == 0 && newRecord && frameCount % 8 < 4 && mode == 0) {
                g.drawString(prefix + text((byte) 11, (byte) 0), 5,
                        top + row * ((208 - (22 + fontHeight + 1) - 2) / 6) + 2, 36);
            } else if (showAll == 1 || slot == 0) {
                g.drawString(prefix + playerName(slot), 5, top + row * ((208 - (22 + fontHeight + 1) - 2) / 6) + 2,
                        36);
                drawTimeText((short) 129, (short) (top + row * ((208 - (22 + fontHeight + 1) - 2) / 6)), value, g,
                        mode, 40);
            }
        }
    }

    /**
     * Online, seatOrder maps the list position to an index into rankIds, and that id is looked up
     * among the four seats. The name is cut at its first underscore, so stored names are expected
     * to contain one.
     */
    private String playerName(byte slot) {
        if (online) {
            short id = Session.rankIds[GameData.seatOrder[Session.myIndex][slot]];
            int i;
            for (i = 0; i < 4 && Session.playerIds[i] != id; i++) {}
            return Session.names[i].substring(0, Session.names[i].indexOf("_"));
        }
        return text(slot, (byte) 3);
    }

    /**
     * Track selection. Frame 1 draws the frame and header, and repaintNeeded redraws the track
     * panel. The invite text, car preview and locked-track blink update every frame.
     */
    private void drawSelectScreen(Graphics g) {
        if (frameCount == 1) {
            g.setColor(-16750985);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(-1);
            g.drawRect(12, 28, 73, 72);
            g.drawRect(12, 114, 151, screenHeight - 13 - 4 - 114 - 12 - 1);
            g.drawRect(162, 28, 8, 72);
            g.setColor(-16764109);
            g.fillRect(163, 29, 8, 72);
            g.setColor(-16777216);
            g.drawLine(0, 21, screenWidth, 21);
            g.drawLine(0, screenHeight - 13 - 4, screenWidth, screenHeight - 13 - 4);
            g.setColor(-8960);
            g.drawLine(0, 22, screenWidth, 22);
            g.drawLine(0, screenHeight - 13 - 4 + 1, screenWidth, screenHeight - 13 - 4 + 1);
            if (online) {
                if (Session.playerStates[Session.currentPlayer] != 7) {
                    drawText(text((byte) 88, (byte) 0), screenWidth - 1, screenHeight, 40);
                }
            } else {
                drawText(text((byte) 4, (byte) 0), screenWidth - 1, screenHeight, 40);
            }
            if (gameMode < 2) {
                if (online && Session.playerStates[Session.currentPlayer] == 7) {
                    if (Session.lastResult == 1) {
                        drawText(text((byte) 91, (byte) 0), 2, 17, 36);
                    } else {
                        drawText(text((byte) 92, (byte) 0), 2, 17, 36);
                    }
                } else {
                    drawText(text((byte) 14, (byte) 0), 2, 17, 36);
                }
            } else if (timeTrial == 1) {
                drawText(text((byte) 30, (byte) 0), 2, 17, 36);
            } else {
                drawText(text((byte) 29, (byte) 0), 2, 17, 36);
            }
        }
        if (frameCount >= 1) {
            g.setFont(screenFont);
            byte track = gameMode < 2 ? selectedIndex : trackIndex;
            if (repaintNeeded == 1) {
                repaintNeeded = 0;
                g.setColor(-16764109);
                g.fillRect(13, 29, 72, 71);
                g.fillRect(13, 115, 150, screenHeight - 13 - 4 - 114 - 12 - 2);
                if (gameMode < 2) {
                    drawText("^", 76, 26, 20);
                    drawText("_", 76, 99, 36);
                }
                // First track of the selected track's group of three, whose flags and names fill
                // the list.
                int firstFlag = track / 3 * 3;
                if (isTrackOpen(track)) {
                    g.setColor(-16750985);
                    g.fillRect(86, 28, screenWidth - 86, 73);
                    // Circuit picture: frame track % 3 of image track / 3.
                    drawSprite(directDraw, circuitSheet, track % 3, track / 3, 86 + (screenWidth - 86 >> 1) - 43, 35,
                            20, 0);
                    g.setColor(-16750985);
                    g.fillRect(0, screenHeight - 13, screenWidth >> 1, screenHeight - (screenHeight - 13));
                    if (!online || Session.playerStates[Session.currentPlayer] != 7) {
                        drawText(text((byte) 15, (byte) 0), 1, screenHeight, 36);
                    }
                    g.setColor(-1);
                    // Best time for the chosen lap count, from row (laps >> 1) − 1 of scoreTable:
                    // 3 laps read row 0, 5 laps row 1 and 7 laps row 2.
                    drawTimeText((short) 16, (short) (114 + (screenHeight - 13 - 4 - 114 - 12) - 4),
                            MainClass.scoreTable[(MainClass.instance.laps >> 1) - 1][track], g, (byte) 0, 36);
                } else {
                    g.setColor(-1);
                    g.drawString("-----", 16, 114 + (screenHeight - 13 - 4 - 114 - 12) - 4 + 2, 36);
                }
                for (int i = 0; i < 3; i++) {
                    drawSprite(directDraw, flagSheet, firstFlag + i, 15, 32 + 23 * i, 20, 0);
                }
                // Mode 4 draws glyphs from the font's second image for the other tracks; mode 3
                // draws from the first image for the selected one.
                fontSheet.modes[0] = 4;
                for (int i = 0; i < 3; i++) {
                    if (track % 3 != i) {
                        drawText(text((byte) (52 + i + track / 3 * 3), (byte) 0), 41, 46 + 23 * i, 36);
                    }
                }
                fontSheet.modes[0] = 3;
                drawText(text((byte) (52 + track), (byte) 0), 41, 46 + 23 * (track % 3), 36);
                drawText(text((byte) 31, (byte) 0), 16, 132, 36);
            }
            if (online) {
                g.setColor(-16764109);
                g.fillRect(64, 115, 87, screenHeight - 13 - 4 - 114 - 12 - 2);
                if (Session.inviteFlag == 1 && frameCount % 4 < 2) {
                    g.setColor(-1);
                    g.drawString(text((byte) 104, (byte) 0), 64,
                            114 + ((screenHeight - 13 - 4 - 114 - 12) / 3 + lineHeight / 2) + 2, 36);
                    g.drawString(text((byte) 105, (byte) 0), 64,
                            114 + ((screenHeight - 13 - 4 - 114 - 12) * 2 / 3 + lineHeight / 2) + 2, 36);
                }
            }
            if (!online) {
                racers[0].frame = 16;
                drawCarPreview(g);
                racers[0].frame = 16;
            }
            if (!isTrackOpen(track)) {
                g.setColor(-16750985);
                g.fillRect(86, 28, screenWidth - 86, 73);
                g.fillRect(1, screenHeight - 13, screenWidth >> 1, screenHeight - (screenHeight - 13));
                // A locked track blinks its notice, 3 frames on and 3 off.
                if (frameCount % 6 < 3) {
                    g.setColor(-1);
                    g.drawString(text((byte) 3, (byte) 0), 86 + (screenWidth - 86 >> 1), 59, 33);
                    g.drawString(text((byte) 5, (byte) 0), 86 + (screenWidth - 86 >> 1), 88, 33);
                    drawText(text((byte) 6, (byte) 0), 1, screenHeight, 36);
                }
            }
        }
    }

    /**
     * Draws the player's car in the preview box, placing it through the racer's screen position.
     */
    private void drawCarPreview(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(-16764109);
        g.fillRect(116, 114 + (screenHeight - 13 - 4 - 114 - 12 >> 1) - 16, 32, 32);
        racers[0].screenX = 132;
        racers[0].screenY = (short) (114 + (screenHeight - 13 - 4 - 114 - 12 >> 1));
        g.clipRect(0, 0, screenWidth, screenHeight);
        Racer.setGraphics(directDraw);
        Racer.painter.drawCar(carSheet, racers[0].frame, racers[0].screenX - 4, racers[0].screenY - 40);
    }

    private void drawResultsScreen(Graphics g) {
        int top = lineHeight + 2 + 3;
        int area = 208 - top - fontHeight - 4;
        int headerHeight = area * 2 / 8;
        int listHeight = area * 6 / 8;
        int listTop = top + headerHeight + 4;
        g.setFont(screenFont);
        if (frameCount == 0) {
            g.setColor(-16750985);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(-1);
            g.drawRect(2, top, screenWidth - 4, headerHeight - 1);
            g.drawRect(2, listTop, screenWidth - 4, listHeight - 1);
            g.setColor(-16764109);
            g.fillRect(3, listTop + 1, screenWidth - 4 - 1, listHeight - 2);
            g.setColor(-8960);
            g.drawLine(0, 22, screenWidth, 22);
            g.drawString(text((byte) 10, (byte) 0), screenWidth / 2, screenHeight + 2, 33);
            drawText(text((byte) 39, (byte) 0), 2, 2, 4);
            g.setColor(-1);
            int step = listHeight / 4;
            int lineY = listTop + (step - lineHeight >> 1);
            g.drawString(text((byte) 41, (byte) 0) + " " + Integer.toString(selectedSlot + 1), screenWidth / 2,
                    lineY + 2, 17);
            g.drawString(text((byte) 42, (byte) 0), screenWidth / 2, lineY + step + 2, 17);
            // The last line depends on whether the player was first in the standings (selectedSlot
            // 0).
            String points = selectedSlot == 0 ? text((byte) 45, (byte) 0) : text((byte) 44, (byte) 0);
            g.drawString(text((byte) 43, (byte) 0), screenWidth / 2, lineY + step * 2 + 2, 17);
            g.drawString(points, screenWidth / 2, lineY + step * 3 + 2, 17);
        }
        if (frameCount == 5) {
            playMusic(finalMusic, 0);
        }
        // The header text shows while frameCount % 8 is 5 to 7, and the box is cleared on the
        // other frames, giving a blink.
        if (frameCount % 8 > 4) {
            g.setColor(-16777216);
            g.drawString(text((byte) 40, (byte) 0), screenWidth / 2, top + (headerHeight - lineHeight >> 1) + 2, 17);
        } else {
            g.setColor(-7816261);
            g.fillRect(3, top + 1, screenWidth - 4 - 1, headerHeight - 2);
        }
    }

    /**
     * Options screen with three rows, each a third of the box picture's height. The highlighted
     * row is filled red when repaintNeeded is set, and the three values are drawn every frame.
     */
    private void drawOptionsScreen(Graphics g) {
        int top = 19 + (screenHeight - 13 - 4 - 15
                - boxSheet.sizes[1] >> 1);
        g.setFont(screenFont);
        if (frameCount == 0) {
            g.setColor(-16750985);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawSprite(directDraw, boxSheet, 0, 2, top, 20, 0);
            drawText(text((byte) 17, (byte) 0), 2, 17, 36);
            g.setColor(-16777216);
            g.drawLine(0, 21, screenWidth, 21);
            g.drawLine(0, screenHeight - 13 - 4, screenWidth, screenHeight - 13 - 4);
            g.setColor(-8960);
            g.drawLine(0, 22, screenWidth, 22);
            g.drawLine(0, screenHeight - 13 - 4 + 1, screenWidth, screenHeight - 13 - 4 + 1);
            drawText(text((byte) 26, (byte) 0), screenWidth - 1, screenHeight, 40);
            drawText(text((byte) 27, (byte) 0), 1, screenHeight, 36);
            g.setColor(-1);
            g.drawRect(2 + boxSheet.sizes[0] + 4,
                    top + boxSheet.sizes[1] / 3
                    - (boxSheet.sizes[1] / 3 >> 1) - 13,
                    172 - (2 + boxSheet.sizes[0] + 4) - 1, 26);
            g.drawRect(2 + boxSheet.sizes[0] + 4,
                    top + boxSheet.sizes[1] / 3
                    - (boxSheet.sizes[1] / 3 >> 1) - 13
                    + boxSheet.sizes[1] / 3,
                    172 - (2 + boxSheet.sizes[0] + 4) - 1, 26);
            g.drawRect(2 + boxSheet.sizes[0] + 4,
                    top + boxSheet.sizes[1] / 3
                    - (boxSheet.sizes[1] / 3 >> 1) - 13
                    + boxSheet.sizes[1] / 3 * 2,
                    172 - (2 + boxSheet.sizes[0] + 4) - 1, 26);
        }
        if (repaintNeeded == 1) {
            repaintNeeded = 0;
            for (int i = 0; i < 3; i++) {
                if (tabIndex != i) {
                    g.setColor(-16764109);
                    g.fillRect(2 + boxSheet.sizes[0] + 4 + 1,
                            top + boxSheet.sizes[1] / 3
                            - (boxSheet.sizes[1] / 3 >> 1) - 13 + 1
                            + i * (boxSheet.sizes[1] / 3),
                            172 - (2 + boxSheet.sizes[0] + 4) - 2,
                            25);
                }
            }
            g.setColor(-3407872);
            g.fillRect(2 + boxSheet.sizes[0] + 4 + 1,
                    top + boxSheet.sizes[1] / 3
                    - (boxSheet.sizes[1] / 3 >> 1) - 13 + 1
                    + tabIndex * (boxSheet.sizes[1] / 3),
                    172 - (2 + boxSheet.sizes[0] + 4) - 2, 25);
        }
        drawText(text((byte) (21 + Racer.engineLevel), (byte) 0),
                2 + boxSheet.sizes[0] + 4
                + (172 - (2 + boxSheet.sizes[0] + 4) >> 1),
                top + boxSheet.sizes[1] / 3
                - (boxSheet.sizes[1] / 3 >> 1) - 13 + 13 + 6, 33);
        drawText(text((byte) (24 + Racer.tireLevel), (byte) 0),
                2 + boxSheet.sizes[0] + 4
                + (172 - (2 + boxSheet.sizes[0] + 4) >> 1),
                top + boxSheet.sizes[1] / 3
                - (boxSheet.sizes[1] / 3 >> 1) - 13 + 13 + 6
                + boxSheet.sizes[1] / 3, 33);
        // Brake level 0..3 shows as 25, 50, 75 or 100 percent.
        drawText(Integer.toString((Racer.brakeLevel + 1) * 25) + "%",
                2 + boxSheet.sizes[0] + 4
                + (172 - (2 + boxSheet.sizes[0] + 4) >> 1),
                top + boxSheet.sizes[1] / 3
                - (boxSheet.sizes[1] / 3 >> 1) - 13 + 13 + 6
                + boxSheet.sizes[1] / 3 * 2, 33);
    }

    /**
     * Mode 0 formats milliseconds as minutes'seconds''tenths, with the seconds padded to two
     * digits: 65000 gives 1'05''0 and 83450 gives 1'23''4. Racer.UNTIMED shows a text instead.
     * Mode 1 shows the value as points.
     */
    private void drawTimeText(short x, short y, int value, Graphics g, byte mode, int anchor) {
        if (mode == 0) {
            if (value == Racer.UNTIMED) {
                g.drawString(text((byte) 97, (byte) 0), x, y + 2, anchor);
            } else {
                String pad = value % 60000 < 10000 ? "0" : "";
                g.drawString(Integer.toString(value / 60000) + "'" + pad + Integer.toString(value % 60000 / 1000)
                        + "''" + Integer.toString(value % 1000 / 100), x, y + 2, anchor);
            }
        } else {
            g.drawString(Integer.toString(value) + " " + text((byte) 37, (byte) 0), x, y + 2, anchor);
        }
    }

    /**
     * Exchanges the back and front aliases, so the image just shown becomes the next frame's
     * source for blitBack.
     */
    private void swapBuffers() {
        Graphics graphics = backGraphics;
        backGraphics = frontGraphics;
        frontGraphics = graphics;
        Image image = backBuffer;
        backBuffer = frontBuffer;
        frontBuffer = image;
        DirectGraphics direct = backDirect;
        backDirect = frontDirect;
        frontDirect = direct;
    }

    // scrolls the previous frame and draws only the newly exposed tile rows and columns
    private void drawTrack(Graphics g) {
        wrappedX = cameraX;
        wrappedY = cameraY;
        // Wraps the camera into the map: positions past the end are reduced modulo the period, and
        // negatives get one period added, so x −20 becomes 1516.
        if (wrappedX >= 1536) {
            wrappedX -= 1536 * (wrappedX / 1536);
        } else if (wrappedX < 0) {
            wrappedX += 1536;
        }
        if (wrappedY >= 3072) {
            wrappedY -= 3072 * (wrappedY / 3072);
        } else if (wrappedY < 0) {
            wrappedY += 3072;
        }
        // Full redraw: 15 × 15 tiles (180 pixels) cover the 168-pixel view plus the partly visible
        // tile. Drawing starts at the tile holding the camera's corner, x % 12 pixels left of the
        // view's edge.
        if (fullRedraw) {
            backGraphics = bufferGraphicsA;
            frontGraphics = bufferGraphicsB;
            backDirect = bufferDirectA;
            frontDirect = bufferDirectB;
            backBuffer = bufferImageA;
            frontBuffer = bufferImageB;
            drawTileRows(wrappedX - wrappedX % 12, wrappedY - wrappedY % 12, 15, 15, -wrappedX % 12,
                    -wrappedY % 12, g);
            g.setClip(4, 40, 168, 168);
            g.drawImage(backBuffer, 4, 40, 20);
            swapBuffers();
            fullRedraw = false;
        } else {
            // Otherwise the previous frame is copied, shifted by the camera movement, and only the
            // exposed strips are drawn. Whole columns, 15 tiles high, fill in horizontal movement;
            // rows over the remaining 15 − columnCount columns fill in vertical movement.
            visibleHeight = 168 - Math.abs(deltaY);
            visibleWidth = 168 - Math.abs(deltaX);
            // No horizontal movement also takes this branch; the left strip then covers at most
            // the partial tile at the left edge.
            if (deltaX <= 0) {
                prepareLeft();
                if (deltaY <= 0) {
                    prepareUp();
                    blitBack();
                    drawTileColumns(columnX, rowY, columnCount, 15, columnOffset, rowOffset, g);
                    // Rows start to the right of the new columns, so the corner where both strips
                    // meet is drawn once.
                    drawTileRows(wrapAddX(columnX, columnCount * 12), rowY, 15 - columnCount, rowCount,
                            columnOffset + columnCount * 12, rowOffset, g);
                } else if (deltaY > 0) {
                    prepareDown();
                    blitBack();
                    drawTileColumns(columnX, wrappedY - wrappedY % 12, columnCount, 15, columnOffset,
                            -wrappedY % 12, g);
                    drawTileRows(wrapAddX(columnX, columnCount * 12), rowY, 15 - columnCount, rowCount,
                            columnOffset + columnCount * 12, rowOffset, g);
                } else {
                    scrollY = 0;
                    blitBack();
                    drawTileColumns(columnX, wrappedY - wrappedY % 12, columnCount, 15, columnOffset,
                            -wrappedY % 12, g);
                }
            } else if (deltaX > 0) {
                prepareRight();
                if (deltaY < 0) {
                    prepareUp();
                    blitBack();
                    drawTileColumns(columnX, rowY, columnCount, 15, columnOffset, rowOffset, g);
                    // Moving right, the new columns are on the right, so the rows start at the
                    // view's left edge.
                    drawTileRows(wrappedX - wrappedX % 12, rowY, 15 - columnCount, rowCount, -wrappedX % 12,
                            rowOffset, g);
                } else if (deltaY > 0) {
                    prepareDown();
                    blitBack();
                    drawTileColumns(columnX, wrappedY - wrappedY % 12, columnCount, 15, columnOffset,
                            -wrappedY % 12, g);
                    drawTileRows(wrappedX - wrappedX % 12, rowY, 15 - columnCount, rowCount, -wrappedX % 12,
                            rowOffset, g);
                } else {
                    scrollY = 0;
                    blitBack();
                    drawTileColumns(columnX, wrappedY - wrappedY % 12, columnCount, 15, columnOffset,
                            -wrappedY % 12, g);
                }
            } else if (deltaY < 0) {
                prepareUp();
                scrollX = 0;
                blitBack();
                drawTileRows(wrappedX - wrappedX % 12, rowY, 15, rowCount, -wrappedX % 12, rowOffset, g);
            } else if (deltaY > 0) {
                prepareDown();
                scrollX = 0;
                blitBack();
                drawTileRows(wrappedX - wrappedX % 12, rowY, 15, rowCount, -wrappedX % 12, rowOffset, g);
            }
            g.setClip(4, 40, 168, 168);
            g.drawImage(backBuffer, 4, 40, 20);
            swapBuffers();
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Moving left exposes columns at the left edge. Example: wrappedX 100 and deltaX −10 give
     * columnOffset −4 and columnCount (4 + 10 + 11) / 12 = 2. The tiles at screen x −4 and 8 then
     * cover the 10 new pixels, starting from map x 96.
     */
    private void prepareLeft() {
        scrollX = -deltaX;
        columnOffset = -wrappedX % 12;
        columnCount = (-columnOffset - deltaX + 11) / 12;
        columnX = wrapSubX(wrappedX, -columnOffset);
    }

    /**
     * Moving right exposes columns at the right edge, starting at the last tile boundary inside
     * the still-covered width. Example: wrappedX 100 and deltaX 10 give visibleWidth 158,
     * firstEdge 8, columnOffset 8 + 144 = 152 and columnCount (168 − 152 + 11) / 12 = 2, starting
     * from map x 252.
     */
    private void prepareRight() {
        scrollX = -deltaX;
        int firstEdge = 12 - wrappedX % 12;
        columnOffset = firstEdge + (visibleWidth - firstEdge) / 12 * 12;
        columnCount = (168 - columnOffset + 11) / 12;
        columnX = wrapAddX(wrappedX, columnOffset);
    }

    /**
     * Upward movement exposes rows at the top, with the same arithmetic as prepareLeft on the y
     * axis.
     */
    private void prepareUp() {
        scrollY = -deltaY;
        rowOffset = -wrappedY % 12;
        rowCount = (-rowOffset - deltaY + 11) / 12;
        rowY = wrapAddY(wrappedY, rowOffset);
    }

    /**
     * Downward movement exposes rows at the bottom, with the same arithmetic as prepareRight on
     * the y axis.
     */
    private void prepareDown() {
        scrollY = -deltaY;
        int firstEdge = 12 - wrappedY % 12;
        rowOffset = firstEdge + (visibleHeight - firstEdge) / 12 * 12;
        rowCount = (168 - rowOffset + 11) / 12;
        rowY = wrapAddY(wrappedY, rowOffset);
    }

    /**
     * Copies the previous frame into the back buffer, shifted by the scroll offsets. Pixels it
     * leaves uncovered keep old content until the strips repaint them.
     */
    private void blitBack() {
        backGraphics.drawImage(frontBuffer, scrollX, scrollY, 20);
    }

    /**
     * Draws a block of tiles row by row into the back buffer, from map (startX, startY) to screen
     * (screenX, screenY), wrapping map coordinates at the edges. Tiles 0..63 come from
     * charSheetA's images and higher ones from charSheetB's 4444 ARGB pixel arrays, each drawn
     * with its entry's transform.
     */
    private void drawTileRows(int startX, int startY, int columns, int rows, int screenX, int screenY, Graphics g) {
        int x = startX;
        int y = startY;
        int drawX = screenX;
        int drawY = screenY;
        for (int row = 0; row < rows; row++) {
            int rowStartX = x;
            int rowStartDrawX = drawX;
            int cellRow = y / 96;
            // Row of the tile inside its 96-pixel cell, times 8 entries per layout row.
            int blockRow = y % 96 / 12 * 8;
            for (int column = 0; column < columns; column++) {
                int tile = tileInRow(x, blockRow, cellInRow(x, cellRow));
                if (tile < 64) {
                    backDirect.drawImage(charSheetA.images[tile], drawX, drawY, 0, transforms[tileFlip]);
                } else {
                    backDirect.drawPixels(charSheetB.pixels[tile - 64], false, 0, 12, drawX, drawY, 12, 12,
                            transforms[tileFlip], DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                drawX += 12;
                x = wrapAddX(x, 12);
            }
            drawY += 12;
            y = wrapAddY(y, 12);
            drawX = rowStartDrawX;
            x = rowStartX;
        }
    }

    /**
     * Same as drawTileRows but column by column, so each column looks up its cell column once.
     */
    private void drawTileColumns(int startX, int startY, int columns, int rows, int screenX, int screenY,
                                 Graphics g) {
        int x = startX;
        int y = startY;
        int drawX = screenX;
        int drawY = screenY;
        for (int column = 0; column < columns; column++) {
            int columnStartY = y;
            int columnStartDrawY = drawY;
            int cellColumn = x / 96;
            int blockColumn = x % 96 / 12;
            for (int row = 0; row < rows; row++) {
                int tile = tileInColumn(blockColumn, y, cellInColumn(cellColumn, y));
                if (tile < 64) {
                    backDirect.drawImage(charSheetA.images[tile], drawX, drawY, 0, transforms[tileFlip]);
                } else {
                    backDirect.drawPixels(charSheetB.pixels[tile - 64], false, 0, 12, drawX, drawY, 12, 12,
                            transforms[tileFlip], DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                drawY += 12;
                y = wrapAddY(y, 12);
            }
            drawX += 12;
            x = wrapAddX(x, 12);
            drawY = columnStartDrawY;
            y = columnStartY;
        }
    }

    /**
     * Cell under map x in the given cell row, with 16 cells per row. The byte is signed, so a
     * stored −56 reads as 200.
     */
    private int cellInRow(int x, int row) {
        int cell = trackCells[row * 16 + x / 96];
        if (cell < 0) {
            cell += 256;
        }
        return cell;
    }

    /**
     * Same lookup with the cell column known and the row taken from map y.
     */
    private int cellInColumn(int column, int y) {
        int cell = trackCells[y / 96 * 16 + column];
        if (cell < 0) {
            cell += 256;
        }
        return cell;
    }

    // returns the tile index of a block entry and stores its transform in tileFlip
    private int tileInRow(int x, int blockRow, int cell) {
        int blockColumn = x % 96 / 12;
        // Example: a raw entry of 6752 (0x1A60) shifted right by 5 is 211, giving transform 211 &
        // 7 = 3 and tile 211 >> 3 = 26. The low five bits play no part here.
        short entry = (short) (blockTable[cell * 8 * 8 + blockRow + blockColumn] >> 5);
        tileFlip = (byte) (entry & 7);
        return (short) (entry >> 3) & 0xff;
    }

    private int tileInColumn(int blockColumn, int y, int cell) {
        int blockRow = y % 96 / 12 * 8;
        short entry = (short) (blockTable[cell * 8 * 8 + blockRow + blockColumn] >> 5);
        tileFlip = (byte) (entry & 7);
        return (short) (entry >> 3) & 0xff;
    }

    /**
     * Adds with a single wrap at 1536, so x must lie in 0..1535 and amount stay below 1536; 1530 +
     * 12 gives 6.
     */
    public static int wrapAddX(int x, int amount) {
        int result = x + amount;
        if (result >= 1536) {
            result -= 1536;
        }
        return result;
    }

    /**
     * Single wrap below 0: 4 − 12 gives 1528.
     */
    public static int wrapSubX(int x, int amount) {
        int result = x - amount;
        if (result < 0) {
            result += 1536;
        }
        return result;
    }

    /**
     * Same as wrapAddX with the 3072-pixel map height.
     */
    public static int wrapAddY(int y, int amount) {
        int result = y + amount;
        if (result >= 3072) {
            result -= 3072;
        }
        return result;
    }

    public static int wrapSubY(int y, int amount) {
        int result = y - amount;
        if (result < 0) {
            result += 3072;
        }
        return result;
    }

    // 127 advances to the screen that follows the current one
    public void setScreen(byte state) {
        System.gc();
        // Every screen starts from frameCount 0, so its static parts get drawn.
        frameCount = 0;
        if (state != 127) {
            screenState = state;
        } else if (screenState == 7) {
            screenState = 2;
        } else if (screenState == 2) {
            screenState = 1;
            subState = 0;
        } else if (screenState == 1) {
            if (menuMusic != null) {
                MainClass.stopMusic(menuMusic);
                menuMusic = null;
            }
            repaintNeeded = 1;
            screenState = 3;
        } else if (screenState == 3) {
            // Mode 0 and the mode 2 timed run go through the options screen. Other offline races
            // start at once; online the screen stays and handleStart starts the race.
            if (gameMode != 1 && timeTrial == 1) {
                repaintNeeded = 1;
                screenState = 5;
            } else if (!online) {
                beginRace();
                screenState = 4;
            }
        } else if (screenState == 5) {
            beginRace();
            screenState = 4;
        } else if (screenState == 9) {
            // Online the round restarts: the player goes back to state 3, tells the others and
            // returns to track selection, and the host also starts the new round.
            if (online) {
                Session.playerStates[Session.currentPlayer] = 3;
                session.sendState((byte) 3);
                session.resetRound();
                if (Session.host) {
                    session.startRound();
                }
                screenState = 3;
            } else {
                subState = 0;
                if (gameMode == 0) {
                    screenState = 1;
                } else if (gameMode == 1) {
                    // A mode 1 record is uploaded to the ranking only for 3-lap races.
                    if (newRecord && raceLaps == 3) {
                        startRankingUpload();
                    }
                    screenState = 1;
                } else if (gameMode == 2) {
                    if (timeTrial == 1) {
                        timeTrial = 0;
                        showPoints = 0;
                        repaintNeeded = 1;
                        screenState = 3;
                    } else if (showPoints != 0) {
                        // Skips locked tracks; index 9 means every track is done.
                        do {
                            trackIndex++;
                        } while (!isTrackOpen(trackIndex) && trackIndex != 9);
                        if (trackIndex == 9) {
                            frameCount = 0;
                            screenState = 8;
                        } else {
                            timeTrial = 1;
                            repaintNeeded = 1;
                            screenState = 3;
                        }
                    } else if (newRecord) {
                        startRankingUpload();
                        screenState = 1;
                    } else {
                        showPoints = 1;
                    }
                }
            }
        } else if (screenState == 8) {
            MainClass.stopMusic(finalMusic);
            screenState = 1;
            subState = 0;
        }
        // Entering loading frees the intro's music and images before loading the title and face
        // pictures. loadStage 5 gives the loading screen one first frame with nothing loaded.
        if (screenState == 2) {
            MainClass.stopMusic(introMusic);
            introMusic = null;
            introSheet = null;
            System.gc();
            titleSheet = new TileSheet(null, "/f1/Resources/alo2_scr.png", 1, 0, null, null, (byte) 0, null);
            faceSheet = new TileSheet(null, "/f1/Resources/careto.png", 1, 0, null, null, (byte) 0, null);
            loadStage = 5;
        } else if (screenState == 1 && subState == 0) {
            openMenu((byte) 0, GameData.defaultItems[0]);
        }
        if (screenState == 3) {
            repaintNeeded = 1;
        }
    }

    /**
     * Players already subscribed go straight to the online menu (id 4); others start the request
     * handled by handleSubscription.
     */
    private void startSubscription() {
        frameCount = 0;
        if (MainClass.instance.subscribed == 1) {
            openMenu((byte) 4, GameData.defaultItems[4]);
            subState = 0;
            online = true;
        } else {
            httpState = 0;
            statusText = text((byte) 49, (byte) 0);
            detailText = null;
            subState = 7;
            subscriptionDone = 0;
        }
    }

    /**
     * Opens the ranking dialog on its confirmation prompt.
     */
    private void startRankingUpload() {
        httpState = 5;
        statusText = text((byte) 68, (byte) 0);
        detailText = null;
        subState = 3;
    }

    /**
     * Puts the menu screen into sub-state 8, so the next tick calls checkPurchase.
     */
    private void startPurchase() {
        screenState = 1;
        subState = 8;
        httpState = 0;
        statusText = text((byte) 81, (byte) 0);
        detailText = text((byte) 82, (byte) 0);
    }

    /**
     * Runs a blocking HTTP request on the frame loop, then hands over to handleDownload by leaving
     * sub-state 2 with an httpState for it. An exception leaves httpState 4, an error that
     * handleDownload shows for 100 frames or until the right soft key.
     */
    private void checkPurchase() {
        String url = "http://wap.store.example/paid.php?track=" + trackId + "&userid="
                + MainClass.instance.getAppProperty("userid") + "&juego=GAME_ID";
        screenState = 1;
        subState = 2;
        statusText = text((byte) 81, (byte) 0);
        detailText = text((byte) 82, (byte) 0);
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("POST");
            if (connection.getResponseCode() == 200) {
                input = connection.openInputStream();
                char reply = (char) input.read();
                input.close();
                int result = 88;
                if (result == 89) {
                    httpState = 0;
                    statusText = text((byte) 49, (byte) 0);
                    detailText = null;
                    paidState = 1;
                } else if (result == 78) {
                    httpState = 5;
                    statusText = text((byte) 69, (byte) 0);
                    detailText = text((byte) 70, (byte) 0);
                    paidState = 0;
                } else if (result == 88) {
                    httpState = 4;
                    statusText = text((byte) 110, (byte) 0);
                    detailText = text((byte) 20, (byte) 0);
                } else if (result == 68) {
                    httpState = 4;
                    statusText = text((byte) 18, (byte) 0);
                    if (trackId == 1) {
                        detailText = text((byte) 19, (byte) 0) + " 1 de Junio";
                    } else {
                        detailText = text((byte) 19, (byte) 0) + " 3 de Agosto";
                    }
                } else {
                    httpState = 4;
                    statusText = text((byte) 61, (byte) 0);
                    detailText = null;
                }
            } else {
                httpState = 4;
                statusText = text((byte) 61, (byte) 0);
                detailText = null;
            }
            if (connection != null) {
                connection.close();
            }
            connection = null;
        } catch (Exception e1) {
            httpState = 4;
            statusText = text((byte) 111, (byte) 0);
            detailText = text((byte) 112, (byte) 0);
        }
    }

    /**
     * Checks for a new best total, only offline and only in mode 1 or the mode 2 race. For 5 or 7
     * laps the best is stored at once; for 3 laps it is stored by handleRanking after the upload
     * dialog.
     */
    private boolean checkNewRecord() {
        boolean record = false;
        if ((gameMode == 1 || timeTrial == 0) && !online) {
            int total = racers[0].totalTime;
            if (total < MainClass.scoreTable[(MainClass.instance.laps >> 1) - 1][trackIndex]) {
                record = true;
                if (MainClass.instance.laps != 3) {
                    MainClass.scoreTable[(MainClass.instance.laps >> 1) - 1][trackIndex] = racers[0].totalTime;
                    MainClass.instance.saveSettings((byte) 0);
                }
            }
        }
        return record;
    }

    /**
     * Loads resources in steps so the progress bar advances between them. Stage 4 loads the track
     * tiles, 3 the menu pictures, 2 the player's car, arrows and lights, and 1 the rival cars,
     * effects, HUD and tables; stage 5 loads nothing. Each call lowers loadStage by one.
     */
    private void loadSheets() {
        if (loadStage == 4) {
            loadTileSheets();
        } else if (loadStage == 3) {
            boxSheet = new TileSheet(null, "/f1/Resources/boxes.png", 1, 0, null, null, (byte) 0, null);
            flagSheet = new TileSheet(null, "/f1/Resources/banderas.png", 9, 0, null, null, (byte) 0, null);
            circuitSheet = new TileSheet(null, "/f1/Resources/cir+", 771, 0, null, null, (byte) 0, null);
        } else if (loadStage == 2) {
            // All four car sheets come from the same file with different palettes.
            carSheet = new TileSheet(true, null, "/f1/Resources/imag_8bit.bin", (short) 17, (short) 0,
                    GameData.playerPalette, GameData.carFrames, (byte) 19, GameData.carSize);
            arrowSheet = new TileSheet(null, "/f1/Resources/flechas.png", 16, 0, null, null, (byte) 0,
                    GameData.arrowSizes, true);
            lightSheet = new TileSheet(null, "/f1/Resources/semaforo.png", 2, 0, null, null, (byte) 0, null);
        } else if (loadStage == 1) {
            carSheetB = new TileSheet(true, null, "/f1/Resources/imag_8bit.bin", (short) 17, (short) 0,
                    GameData.rivalPalette1, GameData.carFrames, (byte) 19, GameData.carSize);
            carSheetC = new TileSheet(true, null, "/f1/Resources/imag_8bit.bin", (short) 17, (short) 0,
                    GameData.rivalPalette2, GameData.carFrames, (byte) 19, GameData.carSize);
            carSheetD = new TileSheet(true, null, "/f1/Resources/imag_8bit.bin", (short) 17, (short) 0,
                    GameData.rivalPalette3, GameData.carFrames, (byte) 19, GameData.carSize);
            smokeSheet = new TileSheet(null, "/f1/Resources/humo.png", 4, 0, null, null, (byte) 0, null);
            dirtSheet = new TileSheet(null, "/f1/Resources/tierra.png", 4, 0, null, null, (byte) 0, null);
            brakeSheet = new TileSheet(null, "/f1/Resources/frenada.png", 16, 0, null, null, (byte) 0, null);
            hudSheet = new TileSheet(null, "/f1/Resources/marcador.png", 1, 0, null, null, (byte) 0, null);
            numberSheet = new TileSheet(null, "/f1/Resources/numeros.png", 10, 0, null, null, (byte) 0, null);
            barSheet = new TileSheet(null, "/f1/Resources/bar_color.png", 1, 0, null, null, (byte) 0, null);
            buildCurveTable();
            loadTables();
        }
        loadStage--;
    }

    /**
     * Loads one track's data, collecting garbage before and after the reads.
     */
    private void loadTrack(byte track) {
        System.gc();
        loadBlocks(track);
        loadTrajectories(track);
        loadTrackCells(track);
        System.gc();
    }

    /**
     * Each track in trazadas.bin holds a short pointCount, then pointCount × 4 shorts of points
     * and (pointCount − 1) × 4 shorts of controls. Earlier tracks are skipped by byte count,
     * pointCount × 8 + (pointCount − 1) × 8; 20 points skip 312 bytes. Read errors are ignored and
     * leave the previous data.
     */
    private void loadTrajectories(byte track) {
        try {
            InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/f1/Resources/trazadas.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            for (byte t = 0; t < track; t++) {
                pointCount = stream.readShort();
                // skip may pass fewer bytes than asked, so it is repeated until the whole track is
                // passed.
                for (int i = 0; i < pointCount * 4 * 2 + (pointCount - 1) * 2 * 2 * 2; i = (int) (i
                        + stream.skip(pointCount * 4 * 2 + (pointCount - 1) * 2 * 2 * 2 - i))) {}
            }
            pointCount = stream.readShort();
            for (int i = 0; i < pointCount * 4; i++) {
                trajectoryPoints[i] = stream.readShort();
            }
            for (int i = 0; i < (pointCount - 1) * 2 * 2; i++) {
                trajectoryControls[i] = stream.readShort();
            }
            stream.close();
        } catch (Exception e1) {}
    }

    // cubic Bezier weights in 14-bit fixed point, 20 steps
    private void buildCurveTable() {
        curveTable = new int[80];
        int t = 0;
        int step = 819;
        // t takes 0, 819, … 15561, so the last step stops short of 16384. t = 0 gives weights
        // 16384, 0, 0, 0, and each group of four sums to about 16384.
        for (int i = 0; i < 80; i += 4) {
            curveTable[i] = ((16384 - t) * (16384 - t) >> 14) * (16384 - t) >> 14;
            curveTable[i + 1] = (3 * t * (16384 - t) >> 14) * (16384 - t) >> 14;
            curveTable[i + 2] = 3 * (t * t >> 14) * (16384 - t) >> 14;
            curveTable[i + 3] = (t * t >> 14) * t >> 14;
            t += step;
        }
    }

    /**
     * Skips the first 406 bytes of tablas.bin, then reads 129 bytes into arcTangents and 512
     * shorts into sines. Errors are ignored.
     */
    private void loadTables() {
        try {
            InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/f1/Resources/tablas.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            for (int i = 0; i < 406; i = (int) (i + stream.skip(406 - i))) {}
            for (int i = 0; i < 129; i++) {
                arcTangents[i] = stream.readByte();
            }
            for (int i = 0; i < 512; i++) {
                sines[i] = stream.readShort();
            }
            stream.close();
        } catch (Exception e1) {}
    }

    /**
     * Each track takes 512 bytes in tracks.bin, so track n starts at n × 512. The read repeats
     * because read may return fewer bytes than asked.
     */
    private void loadTrackCells(byte track) {
        try {
            InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/f1/Resources/tracks.bin");
            for (int i = 0; i < track * 32 * 16; i = (int) (i + resourceAsStream.skip(track * 32 * 16 - i))) {}
            for (int i = 0; i < trackCells.length; i += resourceAsStream.read(trackCells, i, trackCells.length - i)) {}
            resourceAsStream.close();
        } catch (Exception e1) {}
    }

    /**
     * Builds the tile sheets from CARACTER.BIN: 64 tiles from index 0 into charSheetA and 120 from
     * index 64 into charSheetB. The 184-byte palette stores each byte read plus 5.
     */
    private void loadTileSheets() {
        byte[] palette = new byte[184];
        short[] tileSize = {12, 12};
        try {
            InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/f1/Resources/PALTABLE.BIN");
            for (int i = 0; i < 184; i++) {
                palette[i] = (byte) (resourceAsStream.read() + 5);
            }
            resourceAsStream.close();
        } catch (IOException e1) {}
        charSheetA = new TileSheet(true, null, "/f1/Resources/CARACTER.BIN", (short) 64, (short) 0, palette,
                GameData.tileFrames, (byte) 6, tileSize);
        charSheetB = new TileSheet(true, null, "/f1/Resources/CARACTER.BIN", (short) 120, (short) 64, palette,
                GameData.tileFrames, (byte) 18, tileSize);
    }

    /**
     * Reads all 6400 block entries from BLOQUES.BIN, the same for each track.
     */
    private void loadBlocks(byte track) {
        try {
            InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/f1/Resources/BLOQUES.BIN");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            for (int i = 0; i < 6400; i++) {
                blockTable[i] = stream.readShort();
            }
            stream.close();
        } catch (Exception e1) {}
    }

    /**
     * Progress is 5 − loadStage + 1 sixths: loadStage 5 shows one sixth and 0 the full bar.
     */
    private void drawLoading(Graphics g) {
        if (frameCount == 0) {
            drawTitle();
        }
        drawProgressBar(g, text((byte) 2, (byte) 0), 5 - loadStage + 1, 6);
    }

    /**
     * The red bar is filled − 2 pixels wide; with barWidth 120 and step 3 of 6, filled is 60 and
     * 58 pixels are drawn.
     */
    private void drawProgressBar(Graphics g, String label, int step, int steps) {
        g.setColor(-11184811);
        g.fillRect(0, 188, screenWidth, screenHeight - 188);
        g.setColor(0);
        g.fillRect(0, 188, screenWidth, 1);
        fontSheet.modes[0] = 3;
        int margin = 2;
        drawText(label, margin, 188 + (screenHeight - 188 - fontSheet.sizes[1] - (fontSheet.sizes[1] - 13) >> 1), 4);
        int barX = margin + textWidth(label) + margin;
        int barY = 188 + (screenHeight - 188 - 6 >> 1);
        int barWidth = screenWidth - margin - barX;
        int filled = step * barWidth / steps;
        g.setColor(0);
        g.fillRect(barX, barY, barWidth, 6);
        g.setColor(-65536);
        g.fillRect(barX + 1, barY + 1, filled - 2, 4);
    }

    /**
     * Splash: covers the screen with background frames 2..5 of introSheet and draws a line on
     * every other row. It then draws the logo (frame 0) and its subtitle (frame 1) with random
     * jitter, randomly skipping frames so they flicker.
     */
    private void drawSplash(Graphics g) {
        int phase = frameCount % 4;
        // shake is 0 or 1: with period 4, frames 0 and 1 of each four give 0 and frames 2 and 3
        // give 1.
        int period = randomInt(15) + 1;
        int shake = frameCount % period * 2 / period;
        int row = 0;
        int y = 0;
        // A sizes array of length 2 holds one size for every frame. Otherwise it holds four values
        // per frame (width, height, x, y), so indexes 8 and 9 are frame 2's size.
        while (row < screenHeight / (introSheet.sizes.length == 2 ? introSheet.sizes[1] : introSheet.sizes[9]) + 1) {
            int frame = phase + row % 2 * 2;
            if (frame >= 4) {
                frame = 0;
            }
            int column = 0;
            int x = 0;
            while (column < screenWidth / (introSheet.sizes.length == 2 ? introSheet.sizes[0] : introSheet.sizes[8])
                    + 1) {
                drawSprite(directDraw, introSheet, 2 + frame, x, y, 20, 0);
                if (++frame >= 4) {
                    frame = 0;
                }
                column++;
                x += introSheet.sizes.length == 2 ? introSheet.sizes[0] : introSheet.sizes[8];
            }
            row++;
            y += introSheet.sizes.length == 2 ? introSheet.sizes[1] : introSheet.sizes[9];
        }
        g.setColor(153, 170, 0);
        for (int i = 0; i < screenHeight / 2; i++) {
            g.fillRect(0, i * 2, screenWidth, 1);
        }
        int logoX = screenWidth - introSheet.sizes[0] >> 1;
        // The logo is skipped on frames divisible by 30 + randomInt(5).
        if (frameCount % (30 + randomInt(5)) != 0) {
            int centerY = screenHeight >> 1;
            short logoHeight = introSheet.sizes[1];
            drawSprite(directDraw, introSheet, 0, logoX + randomInt(4) * shake,
                    centerY - (logoHeight >> 1) + randomInt(3) * shake, 20, 0);
        }
        if (frameCount % (20 + randomInt(6)) != 0) {
            int subtitleX = logoX + introSheet.sizes[0]
                    - (introSheet.sizes.length == 2 ? introSheet.sizes[0] : introSheet.sizes[4]);
            int centerY = screenHeight >> 1;
            short subtitleOffset = introSheet.sizes.length == 2 ? introSheet.sizes[1] : introSheet.sizes[5];
            drawSprite(directDraw, introSheet, 1, subtitleX + randomInt(2) * shake,
                    centerY + subtitleOffset + randomInt(1) * shake, 20, 0);
        }
    }

    private void drawTitle() {
        drawSprite(directDraw, titleSheet, 0, 0, 0, 20, 0);
    }

    /**
     * Draws centred text with a black copy 2 pixels right and 2 pixels down as a shadow; anchor 17
     * is HCENTER | TOP.
     */
    private void drawCentered(String s, Graphics g, int color, short y) {
        g.setFont(screenFont);
        g.setColor(-16777216);
        g.drawString(s, screenWidth / 2 + 2, y + 9 + 2, 17);
        g.setColor(color);
        g.drawString(s, screenWidth / 2, y + 7 + 2, 17);
    }

    /**
     * Pause handling during the race. Any queued soft key opens the closed menu with cursor 0.
     * With the menu open, cursor 0 closes it and cursor 1 quits. Quitting online sets
     * Session.closeDelay 1 and rankState 3, unless the connection message is already up (rankState
     * 2); otherwise it returns to the main menu. Keys 2 and 8 move the cursor.
     */
    private void handlePauseMenu() {
        if (pendingKey != 0) {
            if (screenState == 4) {
                if (menuOpen == 0) {
                    menuOpen = 127;
                    menuCursor = 0;
                } else {
                    if (menuCursor != 0) {
                        if (online && rankState != 2) {
                            Session.closeDelay = 1;
                            rankState = 3;
                        } else {
                            openMenu((byte) 0, GameData.defaultItems[0]);
                            pendingScreen = 1;
                        }
                        menuOpen = 0;
                    }
                    menuOpen = 0;
                }
            }
            pendingKey = 0;
        } else if (keyState == KEY_NUM2 && menuOpen != 0 && menuCursor != 0) {
            menuCursor = 0;
            keyState = 0;
        } else if (keyState == KEY_NUM8 && menuOpen != 0 && menuCursor != 1) {
            menuCursor = 1;
            keyState = 0;
        }
    }

    /**
     * Two-line pause box at y 82, with the row under the cursor highlighted.
     */
    private void drawPauseMenu(Graphics g) {
        int top = 82;
        if (menuOpen != 0) {
            g.setColor(0);
            g.fillRect(22, top, 132, (fontHeight + 4) * 2 + 2);
            g.setColor(-11184811);
            g.fillRect(23, top + 1, 130, (fontHeight + 4) * 2);
            g.setColor(-16750985);
            g.fillRect(23, top + 1 + menuCursor * (fontHeight + 4), 130, fontHeight + 4);
            g.setFont(screenFont);
            g.setColor(-1);
            g.drawString(text((byte) 0, (byte) 0), screenWidth / 2, top + 1 + 2 + 2, 17);
            g.drawString(text((byte) 1, (byte) 0), screenWidth / 2, top + 1 + (fontHeight + 4) + 2 + 2, 17);
        }
    }

    /**
     * Opens the five-letter name editor; subState is set before setScreen so the menu screen keeps
     * this dialog.
     */
    private void openNameEntry() {
        subState = 4;
        nameCursor = 0;
        frameCount = 0;
        setScreen((byte) 1);
    }

    /**
     * Opens the connecting dialog with Session.phase 0, which also shows the two hint lines.
     */
    private void openConnect() {
        subState = 5;
        Session.phase = 0;
        frameCount = 0;
        setScreen((byte) 1);
        Session.statusLine = text((byte) 49, (byte) 0);
        Session.message = text((byte) 8, (byte) 0);
        Session.hint = text((byte) 81, (byte) 0);
        Session.hintDetail = text((byte) 82, (byte) 0);
    }

    /**
     * Joins a game: marks the player as state 2, then runs a fixed handshake. Channel 0 is opened,
     * written and read with 2, then channel 1 with 3; any failing step disconnects and stops.
     * Success clears the invite flag and sends states 2 and 10.
     */
    private void joinSession() {
        Session.playerStates[Session.currentPlayer] = 2;
        subState = 6;
        frameCount = 0;
        setScreen((byte) 1);
        if (!session.openChannel((byte) 0)) {
            session.disconnect();
            return;
        }
        if (!session.writeChannel((byte) 0, (byte) 2)) {
            session.disconnect();
            return;
        }
        if (!session.readChannel((byte) 0, (byte) 2)) {
            session.disconnect();
            return;
        }
        if (!session.openChannel((byte) 1)) {
            session.disconnect();
            return;
        }
        if (!session.writeChannel((byte) 1, (byte) 3)) {
            session.disconnect();
            return;
        }
        if (!session.readChannel((byte) 1, (byte) 3)) {
            session.disconnect();
            return;
        }
        Session.inviteFlag = 0;
        session.sendState((byte) 2);
        session.sendState((byte) 10);
    }

    // builds the scrolling menu line; 127 keeps the current item
    public void openMenu(byte id, byte item) {
        if (item != 127) {
            menuIndex = item;
        }
        menuId = id;
        // Opening the main menu also clears the options and points for a new game.
        if (menuId == 0) {
            resetOptions();
        }
        subState = 0;
        menuText = "";
        menuWidths = new short[GameData.menuSizes[menuId]];
        int total = 0;
        for (int i = 0; i < GameData.menuSizes.length; i++) {
            total += GameData.menuSizes[i];
        }
        // This menu's labels start in table 1 after all earlier menus' labels; with sizes 4 and 3,
        // menu 1 starts at 4. Menu 1's first two labels also get the sound state and the lap
        // count. The sound text is the entry after every menu's labels, plus the sound value.
        for (int i = 0; i < GameData.menuSizes[menuId]; i++) {
            int first = 0;
            for (int j = 0; j < menuId; j++) {
                first += GameData.menuSizes[j];
            }
            String label = text((byte) (first + i), (byte) 1);
            if (menuId == 1) {
                if (i == 0) {
                    label = label + text((byte) (total + MainClass.instance.sound), (byte) 1);
                }
                if (i == 1) {
                    label = label + " " + Integer.toString(MainClass.instance.laps);
                }
            }
            String entry = label + "-";
            menuText = menuText + entry;
            menuWidths[i] = (short) textWidth(entry);
        }
        menuText = menuText + menuText + menuText;
    }

    private void openHelp() {
        subState = 1;
        frameCount = 0;
        pageIndex = 0;
    }

    /**
     * Runs the menu screen's current sub-state. In sub-state 0, keys 4 or 2 step to the previous
     * item and 6 or 8 to the next, with wrap-around. Reaching the menu's default item rebuilds the
     * menu with openMenu.
     */
    private void handleMenuScreen() {
        if (subState == 0) {
            if (pendingKey != 0) {
                selectMenuItem();
                pendingKey = 0;
            } else if (keyState != KEY_NUM4 && keyState != KEY_NUM2) {
                if (keyState == KEY_NUM6 || keyState == KEY_NUM8) {
                    menuX -= menuWidths[menuIndex] + textWidth("-");
                    menuIndex++;
                    if (menuIndex > GameData.menuSizes[menuId] - 1) {
                        menuIndex = 0;
                    }
                    if (GameData.defaultItems[menuId] == menuIndex) {
                        openMenu(menuId, GameData.defaultItems[menuId]);
                    }
                    keyState = 0;
                }
            } else {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = (byte) (GameData.menuSizes[menuId] - 1);
                }
                menuX += menuWidths[menuIndex] + textWidth("-");
                if (GameData.defaultItems[menuId] == menuIndex) {
                    openMenu(menuId, GameData.defaultItems[menuId]);
                }
                keyState = 0;
            }
        } else if (subState == 8) {
            // frameCount is reset so handleDownload waits two frames, letting the message paint
            // before its next blocking request.
            frameCount = 0;
            checkPurchase();
        } else if (subState == 2) {
            handleDownload();
        } else if (subState == 3) {
            handleRanking();
        } else if (subState == 1) {
            handleHelp();
        } else if (subState == 7) {
            handleSubscription();
        } else if (subState == 5) {
            handleConnect();
        } else if (subState == 6) {
            handleLobby();
        } else if (subState == 4) {
            handleNameEntry();
        }
    }

    /**
     * Acts on the chosen menu item. Main menu (0): help, play, options or exit. Options (1):
     * toggle sound, cycle laps 3 → 5 → 7 → 3, or save and go back. Play (3): offline modes,
     * online, or back. Modes (2): sets gameMode, with index 3 going back. Online (4): sets
     * connectMode; 0 and 1 edit a host name before connecting, 2 connects at once and others go
     * back.
     */
    private void selectMenuItem() {
        if (menuId == 0) {
            if (menuIndex == 0) {
                openHelp();
            } else if (menuIndex == 1) {
                openMenu((byte) 3, GameData.defaultItems[3]);
            } else if (menuIndex == 2) {
                openMenu((byte) 1, GameData.defaultItems[1]);
            } else if (menuIndex == 3) {
                MainClass.exit();
            }
        } else if (menuId == 1) {
            if (menuIndex == 0) {
                // ~sound & 1 flips 0 and 1.
                MainClass.instance.sound = (byte) (~MainClass.instance.sound & 1);
                openMenu((byte) 1, (byte) 127);
            }
            if (menuIndex == 1) {
                MainClass.instance.laps += 2;
                if (MainClass.instance.laps > 7) {
                    MainClass.instance.laps = 3;
                }
                openMenu((byte) 1, (byte) 127);
            }
            if (menuIndex == 2) {
                openMenu((byte) 0, GameData.defaultItems[0]);
                MainClass.instance.saveSettings((byte) 0);
            }
        } else if (menuId == 3) {
            if (menuIndex == 0) {
                online = false;
                openMenu((byte) 2, GameData.defaultItems[2]);
            } else {
                if (menuIndex == 1) {
                    // A new Session is created each time online play is chosen, and the name
                    // editor starts from the stored user name.
                    session = new Session();
                    session.init();
                    for (int i = 0; i < 5; i++) {
                        nameChars[i] = MainClass.userName[i];
                    }
                    openNameEntry();
                    return;
                }
                openMenu((byte) 0, GameData.defaultItems[0]);
            }
        } else if (menuId == 2) {
            gameMode = menuIndex;
            // Only mode 1 starts without the timed-run flag.
            if (gameMode == 1) {
                timeTrial = 0;
            } else {
                timeTrial = 1;
            }
            if (menuIndex == 3) {
                openMenu((byte) 0, GameData.defaultItems[0]);
            } else {
                pendingScreen = 127;
            }
        } else if (menuId == 4) {
            Session.connectMode = menuIndex;
            if (menuIndex < 2) {
                for (int i = 0; i < 5; i++) {
                    // Host names start as AAAAA (65 is 'A' in ASCII).
                    nameChars[i] = 65;
                }
                openNameEntry();
                return;
            }
            if (menuIndex == 2) {
                openConnect();
            } else {
                openMenu((byte) 0, GameData.defaultItems[0]);
            }
        }
    }

    /**
     * Purchase and download dialog. It skips its first two frames so the message paints before a
     * blocking request. httpState 5 is a prompt and 0 sends the request; 1 and 2 unlock the tracks
     * and confirm. 3 and 4 show errors, and 6 returns to track selection.
     */
    private void handleDownload() {
        if (frameCount <= 1) {
            return;
        }
        try {
            if (httpState == 5 && pendingKey != 0) {
                if (pendingKey != -6 && pendingKey != -5) {
                    if (pendingKey == -7) {
                        httpState = 6;
                    }
                } else {
                    statusText = text((byte) 49, (byte) 0);
                    detailText = null;
                    httpState = 0;
                }
                pendingKey = 0;
            }
            if (httpState == 0) {
                String url;
                // Until paidState is 1, the request checks payment. A reply starting with 'O' sets
                // paidState and leaves httpState 0, so the next tick sends the second request.
                if (paidState == 0) {
                    url = "http://premium.store.example/premium/app_access/p150/juegos/bin/racer/tracks.php?track="
                            + trackId + "&userid=" + MainClass.instance.getAppProperty("userid") + "&w=1"
                            + "&juego=GAME_ID";
                } else {
                    url = "http://wap.store.example/addon.php?track=" + trackId + "&version=" + "NOFILE" + "&userid="
                            + MainClass.instance.getAppProperty("userid") + "&juego=GAME_ID";
                }
                statusText = text((byte) 49, (byte) 0);
                detailText = null;
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod("POST");
                int responseCode = connection.getResponseCode();
                frameCount = 0;
                if (responseCode == 200) {
                    if (paidState == 0) {
                        input = connection.openInputStream();
                        char reply = (char) input.read();
                        input.close();
                        if (reply == 'O') {
                            paidState = 1;
                            connection.close();
                        } else {
                            statusText = text((byte) 12, (byte) 0);
                            detailText = null;
                            httpState = 3;
                        }
                    } else {
                        httpState = 1;
                    }
                } else {
                    statusText = text((byte) 61, (byte) 0);
                    detailText = "Codigo error : " + responseCode;
                    httpState = 3;
                }
            } else if (httpState == 1) {
                statusText = text((byte) 28, (byte) 0);
                detailText = null;
                httpState = 2;
                // trackId 1 sets level bit value 2 and trackId 2 bit value 4, the bits isUnlocked
                // tests for groups 1 and 2.
                MainClass.level |= trackId << 1;
                MainClass.instance.saveSettings((byte) 0);
                frameCount = 0;
            } else if (httpState == 2 && frameCount < 50) {
                connection.close();
                statusText = text((byte) 46, (byte) 0);
                detailText = null;
            } else if (httpState == 2 && frameCount >= 50) {
                httpState = 6;
            } else if (httpState == 3) {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                if (pendingKey != 0) {
                    frameCount = 0;
                    if (pendingKey == -7) {
                        httpState = 6;
                    } else {
                        httpState = 0;
                        statusText = text((byte) 49, (byte) 0);
                        detailText = null;
                    }
                    pendingKey = 0;
                }
            } else if (httpState == 4) {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                if (pendingKey == -7) {
                    pendingKey = 0;
                    httpState = 6;
                } else if (frameCount >= 100) {
                    httpState = 6;
                }
            } else if (httpState == 6) {
                repaintNeeded = 1;
                frameCount = 0;
                screenState = 3;
            }
        } catch (Exception e1) {
            frameCount = 0;
            httpState = 4;
            statusText = text((byte) 111, (byte) 0);
            detailText = text((byte) 112, (byte) 0);
        }
    }

    /**
     * Ranking upload dialog; it skips two frames so each message paints before a blocking call. 5
     * asks whether to upload and 7 edits the name. 0 sends the track, total time and name, and 1
     * reads the reply. 6 shows the result and then returns, and 3 is an error with retry.
     */
    private void handleRanking() {
        if (frameCount <= 1) {
            return;
        }
        try {
            if (httpState == 5) {
                if (pendingKey != -6 && pendingKey != -5) {
                    if (pendingKey == -7) {
                        statusText = null;
                        detailText = null;
                        pendingKey = 0;
                        // frameCount 500 makes state 6 finish on the next tick, and rankTime 0
                        // hides the result view.
                        frameCount = 500;
                        rankTime = 0;
                        httpState = 6;
                    }
                } else {
                    statusText = text((byte) 49, (byte) 0);
                    detailText = null;
                    pendingKey = 0;
                    frameCount = 0;
                    httpState = 7;
                }
            } else if (httpState == 7) {
                handleRankingName();
            } else if (httpState == 0) {
                String url = "http://wap.store.example/ranking.php?track=" + trackIndex + "&total_time="
                        + racers[0].totalTime + "&userid=" + MainClass.instance.getAppProperty("userid")
                        + "&username=" + Session.encode(new String(MainClass.userName)) + "&juego=GAME_ID";
                statusText = text((byte) 49, (byte) 0);
                detailText = null;
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod("POST");
                int responseCode = connection.getResponseCode();
                frameCount = 0;
                if (responseCode == HttpConnection.HTTP_OK) {
                    httpState = 1;
                } else {
                    statusText = text((byte) 61, (byte) 0);
                    detailText = "Codigo error: " + responseCode;
                    httpState = 3;
                }
            } else {
                if (httpState == 1) {
                    // reply: 5-character position, CR LF, best time, CR LF, best name, CR
                    input = connection.openInputStream();
                    byte[] buffer = new byte[10];
                    input.read(buffer, 0, 5);
                    statusText = new String(buffer, 0, 5);
                    detailText = "";
                    input.skip(2L);
                    int timeLength = readField(input, buffer);
                    rankTime = Integer.valueOf(new String(buffer, 0, timeLength)).intValue();
                    input.skip(1L);
                    int nameLength = readField(input, buffer);
                    detailText = "-" + new String(buffer, 0, nameLength) + "-";
                    httpState = 6;
                    frameCount = 0;
                    input.close();
                    httpState = 6;
                    frameCount = 0;
                    return;
                }
                if (httpState == 6 && frameCount < 100) {
                    // The 3-lap best is stored here whether or not the upload worked, since
                    // checkNewRecord leaves it to this dialog.
                    if (MainClass.instance.laps == 3) {
                        MainClass.scoreTable[(MainClass.instance.laps >> 1) - 1][trackIndex] = racers[0].totalTime;
                        MainClass.instance.saveSettings((byte) 0);
                    }
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    if (pendingKey == -7) {
                        pendingKey = 0;
                        httpState = 0;
                        frameCount = 0;
                        // Mode 2 goes back to the standings showing points; other modes go to the
                        // main menu.
                        if (gameMode == 2) {
                            showPoints = 1;
                            setScreen((byte) 9);
                        } else {
                            subState = 0;
                            openMenu((byte) 0, GameData.defaultItems[0]);
                        }
                    }
                } else if (httpState == 6 && frameCount >= 100) {
                    if (MainClass.instance.laps == 3) {
                        MainClass.scoreTable[(MainClass.instance.laps >> 1) - 1][trackIndex] = racers[0].totalTime;
                        MainClass.instance.saveSettings((byte) 0);
                    }
                    frameCount = 0;
                    httpState = 0;
                    if (gameMode == 2) {
                        showPoints = 1;
                        setScreen((byte) 9);
                    } else {
                        subState = 0;
                        openMenu((byte) 0, GameData.defaultItems[0]);
                    }
                } else if (httpState == 3) {
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    if (pendingKey != 0) {
                        if (pendingKey == -7) {
                            httpState = 6;
                            frameCount = 500;
                        } else {
                            frameCount = 0;
                            httpState = 0;
                            statusText = text((byte) 49, (byte) 0);
                            detailText = null;
                        }
                        pendingKey = 0;
                    }
                }
            }
        } catch (Exception e1) {
            frameCount = 0;
            httpState = 3;
            statusText = text((byte) 111, (byte) 0);
            detailText = text((byte) 112, (byte) 0);
        }
    }

    // reads bytes up to a CR into buffer and returns their count
    private int readField(InputStream in, byte[] buffer) throws IOException {
        int length = 0;
        int b = in.read();
        while (b != 13) {
            // End of stream, or a field longer than the buffer, throws; the caller turns that into
            // its error state. The CR is consumed but not stored, so "83450\r" returns 5.
            if (b < 0 || length == buffer.length) {
                throw new IOException();
            }
            buffer[length++] = (byte) b;
            b = in.read();
        }
        return length;
    }

    /**
     * Subscription request: 0 sends it and 1 reads the first reply byte, where '1' (49) marks the
     * player subscribed and saves it. 6 shows the outcome for 100 frames, then opens the online
     * menu or, without a subscription, the main menu.
     */
    private void handleSubscription() {
        try {
            if (httpState == 0) {
                String userId = MainClass.instance.getAppProperty("userid");
                connection = (HttpConnection) Connector.open("http://203.0.113.10/mvc/FA?o=alta&id=" + userId + "&n="
                        + Session.encode(MainClass.nickname) + "&d=30");
                connection.setRequestMethod("POST");
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    httpState = 1;
                } else {
                    statusText = text((byte) 61, (byte) 0);
                    detailText = "Codigo error : " + responseCode;
                    httpState = 6;
                    connection.close();
                }
            } else if (httpState == 1) {
                input = connection.openInputStream();
                if ((byte) input.read() == 49) {
                    statusText = text((byte) 101, (byte) 0);
                    detailText = text((byte) 102, (byte) 0);
                    MainClass.instance.subscribed = 1;
                    subscriptionDone = 1;
                    MainClass.instance.saveSettings((byte) 0);
                } else {
                    statusText = text((byte) 61, (byte) 0);
                }
                input.close();
                connection.close();
                httpState = 6;
            } else if (httpState == 6 && frameCount >= 100) {
                frameCount = 0;
                subState = 0;
                if (subscriptionDone == 1) {
                    openMenu((byte) 4, GameData.defaultItems[4]);
                    online = true;
                } else {
                    openMenu((byte) 0, GameData.defaultItems[0]);
                }
            }
        } catch (Exception e1) {
            Session.close(connection);
            frameCount = 0;
            httpState = 6;
            statusText = text((byte) 111, (byte) 0);
            detailText = text((byte) 112, (byte) 0);
        }
    }

    /**
     * Retries on each tick. While the player's state is 0, the call for connectMode must return
     * true first: createGame for 0, findGame with 4 or 8 for 1 and 2. In state 6 confirmJoin must
     * succeed; then joinSession runs.
     */
    private void handleConnect() {
        if (Session.connectMode == 0 && Session.playerStates[Session.currentPlayer] == 0) {
            if (!session.createGame()) {
                return;
            }
        } else if (Session.connectMode == 1 && Session.playerStates[Session.currentPlayer] == 0) {
            if (!session.findGame((byte) 4)) {
                return;
            }
        } else if (Session.connectMode == 2 && Session.playerStates[Session.currentPlayer] == 0
                && !session.findGame((byte) 8)) {
            return;
        }
        if (Session.playerStates[Session.currentPlayer] == 6 && !session.confirmJoin()) {
            return;
        }
        joinSession();
        Session.statusLine = text((byte) 80, (byte) 0);
    }

    /**
     * Lobby: the host's left soft key starts a round when readyCount is at least 2. Otherwise it
     * shows two messages for 1 s and 0.5 s, then disconnects. The right soft key leaves.
     */
    private void handleLobby() {
        if (frameCount == 1) {
            Session.statusLine = text((byte) 89, (byte) 0);
        }
        if (Session.host && pendingKey == -6) {
            pendingKey = 0;
            if (session.readyCount() < 2) {
                Session.statusLine = text((byte) 90, (byte) 0);
                // Forced paints make the messages visible during the busy waits.
                repaint();
                serviceRepaints();
                busyWait(1000L);
                Session.statusLine = text((byte) 88, (byte) 0);
                repaint();
                serviceRepaints();
                busyWait(500L);
                session.disconnect();
            } else {
                Session.playerStates[Session.currentPlayer] = 3;
                session.sendState((byte) 3);
                session.resetRound();
                session.startRound();
                setScreen((byte) 3);
            }
        } else if (pendingKey == -7) {
            pendingKey = 0;
            session.leave();
        }
    }

    /**
     * Edits MainClass.userName. 4 and 6 move the cursor with wrap-around, and 2 and 8 step the
     * letter through A..Z and '-'. Down from 'A' gives '-' and from '-' gives 'Z'; up from 'Z'
     * gives '-' and from '-' gives 'A'. Select or the left soft key saves and sends; the right
     * soft key skips the upload.
     */
    private void handleRankingName() {
        if (pendingKey != -6 && pendingKey != -5) {
            if (pendingKey == -7) {
                pendingKey = 0;
                frameCount = 500;
                rankTime = 0;
                httpState = 6;
            } else if (keyState == KEY_NUM4) {
                keyState = 0;
                nameCursor--;
                if (nameCursor < 0) {
                    nameCursor = 4;
                }
            } else if (keyState == KEY_NUM6) {
                keyState = 0;
                nameCursor++;
                if (nameCursor > 4) {
                    nameCursor = 0;
                }
            } else if (keyState == KEY_NUM2) {
                keyState = 0;
                MainClass.userName[nameCursor]--;
                if (MainClass.userName[nameCursor] == 64) {
                    MainClass.userName[nameCursor] = 45;
                } else if (MainClass.userName[nameCursor] == 44) {
                    MainClass.userName[nameCursor] = 90;
                }
            } else if (keyState == KEY_NUM8) {
                keyState = 0;
                MainClass.userName[nameCursor]++;
                if (MainClass.userName[nameCursor] == 91) {
                    MainClass.userName[nameCursor] = 45;
                } else if (MainClass.userName[nameCursor] == 46) {
                    MainClass.userName[nameCursor] = 65;
                }
            }
        } else {
            pendingKey = 0;
            frameCount = 0;
            httpState = 0;
            MainClass.instance.saveSettings((byte) 0);
            nameSaved = true;
        }
    }

    /**
     * Same editor on nameChars, with a space in place of '-'. Confirming from the play menu (id 3)
     * stores the name as session name, nickname and user name, then starts the subscription. From
     * the online menu it becomes the host name and connecting starts.
     */
    private void handleNameEntry() {
        if (pendingKey != -7 && pendingKey != -5 && pendingKey != -6) {
            if (keyState == KEY_NUM4) {
                keyState = 0;
                nameCursor--;
                if (nameCursor < 0) {
                    nameCursor = 4;
                }
            } else if (keyState == KEY_NUM6) {
                keyState = 0;
                nameCursor++;
                if (nameCursor > 4) {
                    nameCursor = 0;
                }
            } else if (keyState == KEY_NUM2) {
                keyState = 0;
                nameChars[nameCursor]--;
                if (nameChars[nameCursor] == 64) {
                    nameChars[nameCursor] = 32;
                } else if (nameChars[nameCursor] == 31) {
                    nameChars[nameCursor] = 90;
                }
            } else if (keyState == KEY_NUM8) {
                keyState = 0;
                nameChars[nameCursor]++;
                if (nameChars[nameCursor] == 91) {
                    nameChars[nameCursor] = 32;
                } else if (nameChars[nameCursor] == 33) {
                    nameChars[nameCursor] = 65;
                }
            }
        } else {
            pendingKey = 0;
            if (menuId == 3) {
                Session.names[Session.currentPlayer] = new String(nameChars);
                MainClass.nickname = Session.names[Session.currentPlayer];
                for (int i = 0; i < 5; i++) {
                    MainClass.userName[i] = nameChars[i];
                }
                MainClass.instance.saveSettings((byte) 0);
                subState = 7;
                startSubscription();
                return;
            }
            Session.hostName = new String(nameChars);
            openConnect();
        }
    }

    /**
     * Help pages run 0..8; each page change resets frameCount so the page is drawn again.
     */
    private void handleHelp() {
        if (pendingKey == -7) {
            openMenu((byte) 0, GameData.defaultItems[0]);
            pendingKey = 0;
            frameCount = 0;
        } else if (keyState == KEY_NUM2 && pageIndex != 0) {
            pageIndex--;
            keyState = 0;
            frameCount = 0;
        } else if (keyState == KEY_NUM8 && pageIndex < 8) {
            pageIndex++;
            keyState = 0;
            frameCount = 0;
        }
    }

    private void drawMenuScreen(Graphics g) {
        if (subState == 0) {
            drawMainMenu(g);
        } else if (subState == 1) {
            drawHelpScreen(g);
        } else if (subState == 4) {
            drawNameEntryScreen(g);
        } else if (subState == 5) {
            drawConnectScreen(g);
        } else if (subState == 7) {
            drawSubscriptionScreen(g);
        } else if (subState == 6) {
            drawLobbyScreen(g);
        } else if (subState != 2 && subState != 8) {
            if (subState == 3) {
                drawRankingScreen(g);
            }
        } else {
            drawDownloadScreen(g);
        }
    }

    /**
     * Main menu strip: on every frame with no queued key, menuX is set so the highlighted item of
     * the middle copy is centred. The strip is drawn in the font's second image, and the item
     * again in the first with angle brackets. Example, 176-pixel screen: widths 40, 30, 50, 20,
     * item 1 and dash width 5 give 88 − 140 − 40 − 13 = −105.
     */
    private void drawMainMenu(Graphics g) {
        if (frameCount == 1) {
            drawTitle();
        }
        if (frameCount >= 1) {
            if (pendingKey == 0) {
                menuX = (short) (screenWidth / 2);
                for (int i = 0; i < GameData.menuSizes[menuId]; i++) {
                    menuX -= menuWidths[i];
                }
                for (int i = 0; i < menuIndex; i++) {
                    menuX -= menuWidths[i];
                }
                menuX -= menuWidths[menuIndex] / 2 - textWidth("-") / 2;
                g.setColor(-11184811);
                g.fillRect(0, 188, screenWidth, screenHeight - 188);
                fontSheet.modes[0] = 4;
                drawText(menuText, menuX,
                        188 + (screenHeight - 188 - fontSheet.sizes[1] - (fontSheet.sizes[1] - 13) >> 1), 4);
                fontSheet.modes[0] = 3;
                int first = 0;
                for (int i = 0; i < menuId; i++) {
                    first += GameData.menuSizes[i];
                }
                int total = 0;
                for (int i = 0; i < GameData.menuSizes.length; i++) {
                    total += GameData.menuSizes[i];
                }
                String label = "<" + text((byte) (first + menuIndex), (byte) 1);
                if (menuId == 1) {
                    if (menuIndex == 0) {
                        label = label + text((byte) (total + MainClass.instance.sound), (byte) 1);
                    }
                    if (menuIndex == 1) {
                        label = label + " " + Integer.toString(MainClass.instance.laps);
                    }
                }
                drawText(label + ">", screenWidth / 2 - (menuWidths[menuIndex] + textWidth("-")) / 2,
                        188 + (screenHeight - 188 - fontSheet.sizes[1] - (fontSheet.sizes[1] - 13) >> 1), 4);
            }
            g.setColor(0);
            g.fillRect(0, 188, screenWidth, 1);
            g.fillRect(0, 188, 20, screenHeight - 188);
            // The corner box flashes for the soft key just pressed; lastKey is then cleared so the
            // flash lasts one paint.
            if (lastKey == -6 || lastKey == -5) {
                g.setColor(-16750985);
                g.fillRect(1, 189, 18, screenHeight - 188 - 2);
            }
            g.setColor(0);
            g.fillRect(screenWidth - 20, 188, 20, screenHeight - 188);
            if (lastKey == -7 || lastKey == -5) {
                g.setColor(-16750985);
                g.fillRect(screenWidth - 19, 189, 18, screenHeight - 188 - 2);
            }
            lastKey = 0;
            drawText(text((byte) 9, (byte) 0), 10,
                    188 + (screenHeight - 188 - fontSheet.sizes[1] - (fontSheet.sizes[1] - 13) >> 1), 1);
            drawText(text((byte) 9, (byte) 0), screenWidth - 10,
                    188 + (screenHeight - 188 - fontSheet.sizes[1] - (fontSheet.sizes[1] - 13) >> 1), 1);
        }
    }

    private void drawDownloadScreen(Graphics g) {
        if (httpState == 3) {
            drawFrame(g, (byte) 48, (byte) 62, (byte) 27);
        } else if (httpState == 4) {
            drawFrame(g, (byte) 48, (byte) 8, (byte) 4);
        } else if (httpState == 5) {
            drawFrame(g, (byte) 48, (byte) 15, (byte) 64);
        } else {
            drawFrame(g, (byte) 48, (byte) 8, (byte) 8);
        }
        drawText(statusText, screenWidth / 2, 83, 1);
        if (detailText != null) {
            drawText(detailText, screenWidth / 2, 104, 1);
        }
    }

    /**
     * Shows the state's frame and status text. Once a reply gave rankTime, it shows the server's
     * position with its best time, and the best name next to the player's total.
     */
    private void drawRankingScreen(Graphics g) {
        if (httpState == 3) {
            drawFrame(g, (byte) 11, (byte) 62, (byte) 0);
        } else if (httpState == 5) {
            drawFrame(g, (byte) 11, (byte) 63, (byte) 64);
        } else if (httpState == 7) {
            drawRankingNameScreen(g, MainClass.userName);
        } else if (frameCount < 100) {
            drawFrame(g, (byte) 11, (byte) 8, (byte) 0);
        }
        if (httpState != 6 && httpState != 7) {
            drawText(statusText, screenWidth / 2, 72, 1);
            if (detailText != null) {
                drawText(detailText, screenWidth / 2, 104, 1);
            }
        } else if (httpState == 6 && rankTime != 0) {
            g.setColor(-1);
            drawText(text((byte) 65, (byte) 0), screenWidth / 2, 41, 1);
            drawText(statusText, screenWidth / 5, 72, 1);
            drawTimeText((short) (screenWidth / 2), (short) 72, rankTime, g, (byte) 0, 20);
            drawText(text((byte) 66, (byte) 0), screenWidth / 2, 104, 1);
            drawText(detailText, screenWidth / 5, 135, 1);
            drawTimeText((short) (screenWidth / 2), (short) 135, racers[0].totalTime, g, (byte) 0, 20);
        }
    }

    private void drawSubscriptionScreen(Graphics g) {
        int top = 76;
        drawFrame(g, (byte) 100, (byte) 8, (byte) 8);
        if (statusText != null) {
            drawText(statusText, screenWidth / 2, top + 16, 1);
        }
        if (detailText != null) {
            drawText(detailText, screenWidth / 2, top + 34, 1);
        }
    }

    private void drawConnectScreen(Graphics g) {
        int top = 40;
        if (Session.connectMode == 0) {
            drawFrame(g, (byte) 83, (byte) 8, (byte) 8);
        } else {
            drawFrame(g, (byte) 84, (byte) 8, (byte) 8);
        }
        drawText(Session.statusLine, screenWidth / 2, top + 20, 1);
        drawText(Session.message, screenWidth / 2, top + 40, 1);
        if (Session.phase == 0) {
            drawText(Session.hint, screenWidth / 2, top + 70, 1);
            drawText(Session.hintDetail, screenWidth / 2, top + 85, 1);
        }
    }

    /**
     * Lists each occupied seat's name, cut at the underscore, beside a car drawn from that seat's
     * colour sheet; the host gets a different left key label.
     */
    private void drawLobbyScreen(Graphics g) {
        int top = 50;
        int left = 22;
        int leftKey = 8;
        if (Session.host) {
            leftKey = 87;
        }
        drawFrame(g, (byte) 86, (byte) leftKey, (byte) 88);
        drawText(Session.statusLine, screenWidth / 2, top, 1);
        drawText(text((byte) 85, (byte) 0), left, top + 20, 4);
        Racer.setGraphics(directDraw);
        for (int i = 0; i < 4; i++) {
            if (Session.playerStates[i] != 0) {
                drawText(Session.names[i].substring(0, Session.names[i].indexOf("_")), left + 2, top + 40 + i * 24, 4);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.clipRect(0, 0, screenWidth, screenHeight);
                if (i == 0) {
                    Racer.painter.drawCar(carSheet, 28, 116, top - 40 + 40 + i * 24 + 10);
                } else if (i == 1) {
                    Racer.painter.drawCar(carSheetB, 28, 116, top - 40 + 40 + i * 24 + 10);
                } else if (i == 2) {
                    Racer.painter.drawCar(carSheetC, 28, 116, top - 40 + 40 + i * 24 + 10);
                } else {
                    Racer.painter.drawCar(carSheetD, 28, 116, top - 40 + 40 + i * 24 + 10);
                }
            }
        }
    }

    private void drawNameEntryScreen(Graphics g) {
        int top = 40;
        if (frameCount <= 1) {
            if (menuId == 3) {
                drawFrame(g, (byte) 78, (byte) 8, (byte) 9);
                drawText(text((byte) 71, (byte) 0), screenWidth / 2, top + 98, 1);
                drawText(text((byte) 72, (byte) 0), screenWidth / 2, top + 110, 1);
                drawText(text((byte) 73, (byte) 0), screenWidth / 2, top + 122, 1);
                drawText(text((byte) 67, (byte) 0), screenWidth / 2, top, 1);
            } else {
                drawFrame(g, (byte) 79, (byte) 8, (byte) 9);
                drawText(text((byte) 74, (byte) 0), screenWidth / 2, top + 98, 1);
                drawText(text((byte) 75, (byte) 0), screenWidth / 2, top + 110, 1);
                drawText(text((byte) 76, (byte) 0), screenWidth / 2, top + 122, 1);
                drawText(text((byte) 77, (byte) 0), screenWidth / 2, top, 1);
            }
        }
        drawNameBoxes(g, nameChars);
    }

    private void drawRankingNameScreen(Graphics g, byte[] chars) {
        if (frameCount <= 1) {
            drawFrame(g, (byte) 65, (byte) 15, (byte) 64);
        }
        drawNameBoxes(g, chars);
    }

    /**
     * Five boxes 21 pixels apart, with the cursor's box highlighted. The letters are redrawn every
     * frame, the arrows only on the first two frames.
     */
    private void drawNameBoxes(Graphics g, byte[] chars) {
        int top = 44;
        int left = screenWidth - 105 >> 1;
        if (frameCount <= 1) {
            g.setColor(-16750985);
            g.fillRect(left, top + 31, 106, 22);
            drawText("<", left - 8, top + 32, 1);
            drawText(">", left + 105 + 8, top + 32, 1);
            drawText("^", screenWidth / 2, top + 16, 1);
            drawText("_", screenWidth / 2, top + 32 + 20, 1);
        }
        for (int i = 0; i < 5; i++) {
            int color = -11184811;
            if (i == nameCursor) {
                color = -16750985;
            }
            g.setColor(color);
            g.fillRect(left + 1 + i * 21, top + 32, 20, 20);
            drawText(new String(chars, i, 1), left + 6 + i * 21, top + 32 + 20 - 3, 36);
        }
    }

    /**
     * Page p starts in table 2 at the sum of helpLines for the earlier pages. Its first line is
     * the centred title, and the remaining helpLines[p] − 1 lines follow 17 pixels apart.
     */
    private void drawHelpScreen(Graphics g) {
        int top = 25;
        byte first = 0;
        for (int i = 0; i < pageIndex; i++) {
            first += GameData.helpLines[i];
        }
        if (frameCount == 1) {
            drawFrame(g, (byte) 7, (byte) 8, (byte) 4);
            drawText(text(first, (byte) 2), screenWidth / 2, top, 1);
            for (int i = 0; i < GameData.helpLines[pageIndex] - 1; i++) {
                drawText(text((byte) (first + i + 1), (byte) 2), 4, top + 17 * (i + 1), 4);
            }
        }
        if (pageIndex > 0 && frameCount >= 1) {
            drawText("^", screenWidth / 2, 188, 1);
        }
        if (pageIndex < 8 && frameCount >= 1) {
            drawText("_", screenWidth / 2, 193, 1);
        }
    }

    /**
     * Common dialog background: title bar, body fill and bottom bar with the two soft key labels,
     * all from table 0.
     */
    private void drawFrame(Graphics g, byte title, byte leftKey, byte rightKey) {
        drawTitle();
        g.setColor(-816491179);
        g.fillRect(0, 0, screenWidth, screenHeight);
        fontSheet.modes[0] = 3;
        g.setColor(-16750985);
        g.fillRect(0, 0, screenWidth, 17);
        drawText(text(title, (byte) 0), screenWidth / 2, 13, 33);
        g.setColor(-11184811);
        g.fillRect(0, 188, screenWidth, screenHeight - 188);
        g.setColor(0);
        g.fillRect(0, 188, screenWidth, 1);
        drawText(text(leftKey, (byte) 0), 2, screenHeight, 36);
        drawText(text(rightKey, (byte) 0), screenWidth - 2, screenHeight, 40);
    }

    protected void showNotify() {}

    /**
     * When the canvas is hidden, a running race pauses by opening the pause menu, and the
     * connecting dialog replaces its hints.
     */
    protected void hideNotify() {
        if (screenState == 4) {
            menuOpen = 127;
            menuCursor = 0;
        } else if (screenState == 1 && subState == 5) {
            Session.hint = text((byte) 8, (byte) 0);
            Session.hintDetail = text((byte) 8, (byte) 0);
        }
    }

    /**
     * Indexes are bytes, so only entries 0..127 of a table are reachable.
     */
    protected String text(byte index, byte table) {
        return strings[table][index];
    }

    /**
     * Clears keyState when the released key is the one it holds, with the right, left and centre
     * keys matched to 6, 4 and 5. Up and down arrows (−1, −2) match no case, so a 2 or 8 they set
     * stays until a handler clears it.
     */
    protected synchronized void keyReleased(int keyCode) {
        if (keyCode == -4 && keyState == KEY_NUM6) {
            keyState = 0;
        } else if (keyCode == -3 && keyState == KEY_NUM4) {
            keyState = 0;
        } else if (keyCode == -5 && keyState == KEY_NUM5) {
            keyState = 0;
        } else if (keyCode == KEY_NUM7 && keyState == KEY_NUM7) {
            keyState = 0;
        } else if (keyCode == KEY_NUM9 && keyState == KEY_NUM9) {
            keyState = 0;
        } else if (keyCode == keyState) {
            keyState = 0;
        }
    }

    /**
     * Soft keys are −6, −7, and −5 outside an unpaused race. They go to pendingKey on the menu,
     * select, options and race screens, and on the standings for the offline player or the host;
     * elsewhere they skip the splash and final results after frame 1. Other keys become keyState,
     * with arrows mapped to 2, 8, 4 and 6, and skip those two screens after frame 3.
     */
    protected synchronized void keyPressed(int keyCode) {
        if (keyCode != -6 && keyCode != -7 && (keyCode != -5 || screenState == 4 && menuOpen == 0)) {
            if (keyCode != -1 && keyCode != KEY_NUM2) {
                if (keyCode != -2 && keyCode != KEY_NUM8) {
                    if (keyCode != -3 && keyCode != KEY_NUM4) {
                        if (keyCode != -4 && keyCode != KEY_NUM6) {
                            if (keyCode != KEY_NUM5 && keyCode != -5) {
                                if (keyCode == KEY_NUM7) {
                                    keyState = KEY_NUM7;
                                    keyRepeat = 0;
                                } else if (keyCode == KEY_NUM9) {
                                    keyState = KEY_NUM9;
                                    keyRepeat = 0;
                                }
                            } else {
                                keyState = KEY_NUM5;
                            }
                        } else {
                            keyState = KEY_NUM6;
                            keyRepeat = 0;
                        }
                    } else {
                        keyState = KEY_NUM4;
                        keyRepeat = 0;
                    }
                } else {
                    keyState = KEY_NUM8;
                }
            } else {
                keyState = KEY_NUM2;
            }
            if (frameCount > 3 && (screenState == 7 || screenState == 8)) {
                pendingScreen = 127;
            }
        } else {
            if (screenState == 1) {
                lastKey = keyCode;
            }
            if (screenState == 1) {
                pendingKey = (byte) keyCode;
            } else if (screenState != 3 && (screenState != 9 || online && !Session.host) && screenState != 5
                    && screenState != 4) {
                if ((screenState == 8 || screenState == 7) && frameCount > 1) {
                    pendingScreen = 127;
                }
            } else {
                pendingKey = (byte) keyCode;
            }
        }
    }

    public void paint(Graphics g) {
        paintScreen(g);
    }

    /**
     * Vibrates at frequency 100 only when vibration is on; if the device throws
     * IllegalStateException, vibration is stopped.
     */
    public static void vibrate(int duration) {
        if (MainClass.instance.vibration == 1) {
            try {
                DeviceControl.startVibra(100, duration);
            } catch (IllegalStateException e1) {
                DeviceControl.stopVibra();
            }
        }
    }

    private void measureFont() {
        fontHeight = screenFont.getHeight();
        lineHeight = fontHeight;
    }

    // draws text with the bitmap font; anchor bits: 8 right, 1 centre, 32 baseline
    private void drawText(String s, int x, int y, int anchor) {
        // Negative bytes (codes 128..255 in a single-byte encoding) map through charMap at code +
        // 256 − 192, so only 192..255 are covered. ASCII maps to code − 32.
        byte[] bytes = s.getBytes();
        int width = textWidth(s);
        if ((anchor & 8) == 8) {
            x -= width;
        } else if ((anchor & 1) == 1) {
            x -= width / 2;
        }
        // Without the baseline bit, y moves down by the glyph height. Glyphs are then drawn 13
        // pixels above y, from image 0 when fontSheet.modes[0] is 3 and image 1 otherwise.
        if ((anchor & 0x20) != 32) {
            y += fontSheet.sizes[1];
        }
        for (int i = 0; i < s.length(); i++) {
            short code = bytes[i];
            short glyph;
            if (code < 0) {
                glyph = GameData.charMap[code + 256 - 192];
            } else {
                glyph = (short) (code - 32);
            }
            if (x > -10 || x < screenWidth) {
                drawSprite(directDraw, fontSheet, glyph, fontSheet.modes[0] == 3 ? 0 : 1, x, y - 13, 20, 0);
            }
            x += charWidths[glyph];
        }
    }

    /**
     * Sums glyph widths with the same mapping as drawText, so "AB" is 7 + 7 = 14 pixels.
     */
    private int textWidth(String s) {
        byte[] bytes = s.getBytes();
        int length = s.length();
        int width = 0;
        for (int i = 0; i < length; i++) {
            short code = bytes[i];
            short glyph;
            if (code < 0) {
                glyph = GameData.charMap[code + 256 - 192];
            } else {
                glyph = (short) (code - 32);
            }
            width += charWidths[glyph];
        }
        return width;
    }

    public void drawSprite(DirectGraphics graphics, TileSheet sheet, int frame, int image, int x, int y, int anchor,
                           int manipulation) {
        drawSpriteFrame(graphics, sheet, frame, image, x, y, anchor, manipulation);
    }

    public void drawSprite(DirectGraphics graphics, TileSheet sheet, int frame, int x, int y, int anchor,
                           int manipulation) {
        drawSpriteFrame(graphics, sheet, frame, 0, x, y, anchor, manipulation);
    }

    /**
     * Draws one frame through drawDevice, the Graphics saved by paintScreen. Packed sheets are
     * drawn by clipping to the frame's rectangle and drawing the whole image shifted so the frame
     * lands at (x, y). Sheets kept as separate files load path + frame + ".png" on each call.
     */
    private void drawSpriteFrame(DirectGraphics graphics, TileSheet sheet, int frame, int image, int x, int y,
                                 int anchor, int manipulation) {
        Graphics g = drawDevice;
        if (!sheet.separateFiles) {
            short width;
            short height;
            int sourceX;
            int sourceY;
            if (sheet.sizes.length <= 2) {
                width = sheet.sizes[0];
                height = sheet.sizes[1];
                if (!sheet.vertical) {
                    // Uniform frames run across rows, or down columns when vertical. With 10-pixel
                    // frames in a 40-pixel-wide image there are 4 per row, so frame 6 starts at
                    // (20, 10).
                    int perRow = sheet.images[image].getWidth() / width;
                    sourceX = frame % perRow * width;
                    sourceY = frame / perRow * height;
                } else {
                    int perColumn = sheet.images[image].getHeight() / height;
                    sourceX = frame / perColumn * width;
                    sourceY = frame % perColumn * height;
                }
            } else {
                width = sheet.sizes[frame * 4 + 0];
                height = sheet.sizes[frame * 4 + 1];
                sourceX = sheet.sizes[frame * 4 + 2];
                sourceY = sheet.sizes[frame * 4 + 3];
            }
            // frames past the end of one image continue in the next one
            for (; sourceY >= sheet.images[image].getHeight(); sourceY -= sheet.images[image].getHeight(), image++) {}
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int shiftX = 0;
            int shiftY = 0;
            if ((anchor & 1) == 1) {
                shiftX = -sheet.images[image].getWidth() >> 1;
            }
            // Returns without drawing when the frame lies wholly outside the current clip.
            if (x + shiftX >= clipX + clipWidth) {
                return;
            }
            if (y + shiftY >= clipY + clipHeight) {
                return;
            }
            if (y + height <= clipY) {
                return;
            }
            if (x + width <= clipX) {
                return;
            }
            if (y + shiftY > clipY + clipHeight) {
                return;
            }
            g.clipRect(x + shiftX, y + shiftY, width, height);
            g.drawImage(sheet.images[image], x - sourceX, y - sourceY, anchor);
            // Restores the caller's clip, which the clipRect above narrowed.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        // Frames kept as separate files are loaded fresh on each draw, with garbage collection
        // before and after the load.
        System.gc();
        Image picture = null;
        try {
            picture = Image.createImage(sheet.path + frame + ".png");
        } catch (Exception e1) {}
        g.drawImage(picture, x, y, anchor);
        System.gc();
    }
}
