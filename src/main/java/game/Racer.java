package game;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One car of a race, and the race-wide state GameView reads. Positions are 16.16 fixed point world
 * pixels; a heading counts 320 steps a turn, 40 pointing down the screen, 120 right, 200 up and 280
 * left. Speeds are in 1/256 pixel a frame. The player (car 0) drives with GameView.keyState: it speeds
 * up by itself, the down key brakes and left and right steer. The computer cars follow the racing line
 * of the track; in an online race the other cars are the other players', moved by Session.
 */
public class Racer {
    public static byte racerCount;
    public static byte[] racerOrder = new byte[6];
    public static byte[] rankOrder = new byte[6];
    public static int countdown;
    public static byte engineLevel;
    public static byte tireLevel;
    public static byte brakeLevel;
    public static byte finishFrame;
    public static byte gearMode;
    public static CarPainter painter = new CarPainter();

    // the low 5 bits of a block entry: what the ground does to a car
    static final int ROAD = 0;
    static final int GRASS = 1;
    static final int START_LINE = 2;
    static final int CHECKPOINT = 3;
    static final int OFF_ROAD_SPEED = 2048;
    static final int UNTIMED = 268435455;

    /** The racing line sampled from the track's Bezier pieces, x and y a point. */
    static int[] lineX;
    static int[] lineY;

    public int posX;
    public int posY;
    public short heading;
    public short smoothHeading;
    public byte segment;
    public short screenX;
    public short screenY;
    public int speed;
    public int maxSpeed;
    public byte lap;
    public int lapTime;
    public int bestLap;
    public int totalTime;
    public int displayTime;
    public byte finishState;
    public int points;
    public int wins;
    public int frame;
    public int speedSample;
    public byte offTrack;

    byte car;
    int waypoint;
    boolean braking;
    int surface;
    boolean checked;
    int effectFrame;

    public static void setGraphics(DirectGraphics graphics) {
        painter.graphics = graphics;
    }

    /** Race progress: laps done and the nearest point of the racing line. */
    int progress() {
        return lap * lineX.length + waypoint;
    }

    /**
     * Orders racerOrder by place: finished cars first by total time, then the others by progress.
     * GameView calls it with 1 every frame and with 0 once the race is over; the rule is the same.
     */
    public static void sortRacers(byte live) {
        Racer[] racers = GameView.racers;
        for (int i = 1; i < racerCount; i++) {
            byte id = racerOrder[i];
            int j = i;
            while (j > 0 && ahead(racers[id], racers[racerOrder[j - 1]])) {
                racerOrder[j] = racerOrder[j - 1];
                j--;
            }
            racerOrder[j] = id;
        }
    }

    static boolean ahead(Racer a, Racer b) {
        if (a.finishState != b.finishState) {
            return a.finishState > b.finishState;
        }
        if (a.finishState != 0) {
            return a.totalTime < b.totalTime;
        }
        return a.progress() > b.progress();
    }

    /** Steers and throttles the computer cars along the racing line for the next frame. */
    public static void updateOpponents() {
        for (int i = 1; i < racerCount; i++) {
            GameView.racers[i].followLine();
        }
    }

    void followLine() {
        int n = lineX.length;
        int target = (waypoint + 3) % n;
        int wanted = headingTo(lineX[target] - (posX >> 16), lineY[target] - (posY >> 16));
        int turn = turnBetween(heading, wanted);
        int step = 10;
        if (turn > step) {
            turn = step;
        } else if (turn < -step) {
            turn = -step;
        }
        heading = (short) ((heading + turn + 320) % 320);
        int ahead = (waypoint + 9) % n;
        int bend = turnBetween(wanted, headingTo(lineX[ahead] - lineX[target], lineY[ahead] - lineY[target]));
        braking = (bend > 30 || bend < -30) && speed > 2816;
    }

    /** Sets the places of the championship table: most points first, then most wins. */
    public static void finishRace() {
        Racer[] racers = GameView.racers;
        for (byte i = 0; i < 6; i++) {
            rankOrder[i] = i;
        }
        for (int i = 1; i < 6; i++) {
            byte id = rankOrder[i];
            int j = i;
            while (j > 0 && (racers[id].points > racers[rankOrder[j - 1]].points
                    || racers[id].points == racers[rankOrder[j - 1]].points
                    && racers[id].wins > racers[rankOrder[j - 1]].wins)) {
                rankOrder[j] = rankOrder[j - 1];
                j--;
            }
            rankOrder[j] = id;
        }
    }

    /** Places the car on the grid for a new race; points and wins stay for the championship. */
    public void init(short x, short y, byte car, byte direction, byte gridSlot) {
        this.car = car;
        posX = x << 16;
        posY = y << 16;
        heading = (short) ((direction * 10 + 40) % 320);
        smoothHeading = heading;
        frame = heading / 10;
        speed = 0;
        speedSample = 0;
        maxSpeed = car == 0 ? 5120 + engineLevel * 256 : 4480 + car * 96;
        lap = 0;
        lapTime = 0;
        totalTime = 0;
        bestLap = UNTIMED;
        displayTime = UNTIMED;
        finishState = 0;
        offTrack = 0;
        checked = false;
        buildLine();
        waypoint = lineX.length - 1;
        findWaypoint(lineX.length);
        surface = surfaceAt();
    }

    /** Samples the track's racing line: 20 points a piece through curveTable's weights. */
    static void buildLine() {
        int pieces = GameView.pointCount - 1;
        short[] p = GameView.trajectoryPoints;
        short[] c = GameView.trajectoryControls;
        int[] w = GameView.curveTable;
        lineX = new int[pieces * 20];
        lineY = new int[pieces * 20];
        for (int i = 0; i < pieces; i++) {
            for (int s = 0; s < 20; s++) {
                lineX[i * 20 + s] = w[s * 4] * p[i * 4] + w[s * 4 + 1] * c[i * 4] + w[s * 4 + 2] * c[i * 4 + 2]
                        + w[s * 4 + 3] * p[i * 4 + 4] >> 14;
                lineY[i * 20 + s] = w[s * 4] * p[i * 4 + 1] + w[s * 4 + 1] * c[i * 4 + 1]
                        + w[s * 4 + 2] * c[i * 4 + 3] + w[s * 4 + 3] * p[i * 4 + 5] >> 14;
            }
        }
    }

    /** Moves waypoint on to the nearest of the next few points of the line. */
    void findWaypoint(int window) {
        int n = lineX.length;
        int x = posX >> 16;
        int y = posY >> 16;
        int best = waypoint;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i <= window && i < n; i++) {
            int k = (waypoint + i) % n;
            int distance = Math.abs(lineX[k] - x) + Math.abs(lineY[k] - y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = k;
            }
        }
        waypoint = best;
    }

    /** The ground under the car: the low 5 bits of its block entry, the map wrapping both ways. */
    int surfaceAt() {
        int x = posX >> 16;
        int y = posY >> 16;
        while (x < 0) {
            x += 1536;
        }
        while (y < 0) {
            y += 3072;
        }
        x %= 1536;
        y %= 3072;
        int cell = GameView.trackCells[y / 96 * 16 + x / 96] & 0xff;
        segment = (byte) cell;
        return GameView.blockTable[cell * 64 + y % 96 / 12 * 8 + x % 96 / 12] & 31;
    }

    public void update() {
        if (GameView.online && car != 0) {
            // another player's car: Session takes its moves from that player's phone
            frame = heading / 10;
            surface = surfaceAt();
            findWaypoint(6);
            return;
        }
        if (car == 0 && finishState == 0) {
            drive();
        } else if (car == 0) {
            followLine();
        }
        if (braking) {
            speed -= 96 + brakeLevel * 64;
        } else {
            speed += car == 0 ? 80 + engineLevel * 16 : 80;
        }
        int limit = offTrack != 0 ? OFF_ROAD_SPEED : maxSpeed;
        if (speed > limit) {
            speed = speed - 192 < limit ? limit : speed - 192;
        }
        if (speed < 0) {
            speed = 0;
        }
        short[] sine = GameView.sines;
        int lastY = posY;
        posX += speed * sine[(heading + 280) % 320] >> 6;
        posY += speed * sine[(heading + 40) % 320] >> 6;
        frame = heading / 10;
        speedSample = speed >> 8;
        int lastSurface = surface;
        surface = surfaceAt();
        offTrack = (byte) (surface == GRASS ? 1 : 0);
        if (surface == CHECKPOINT) {
            checked = true;
        }
        findWaypoint(6);
        lapTime += GameView.frameMillis;
        if (lastSurface == START_LINE && surface != START_LINE && posY < lastY && (checked || lap == 0)) {
            crossLine();
        }
        if (car == 0) {
            warnOfBend();
        }
        collide();
    }

    /** The player's controls: down brakes, left and right turn faster the longer they are held. */
    void drive() {
        braking = GameView.keyState == Canvas.KEY_NUM8;
        if (GameView.keyState == Canvas.KEY_NUM4 || GameView.keyState == Canvas.KEY_NUM6) {
            int turn = 6 + tireLevel * 2 + (GameView.keyRepeat < 4 ? GameView.keyRepeat : 4);
            if (speed < 512) {
                turn = speed * turn / 512;
            }
            heading = (short) ((heading + (GameView.keyState == Canvas.KEY_NUM4 ? turn : 320 - turn)) % 320);
            if (GameView.keyRepeat < 4) {
                GameView.keyRepeat++;
            }
        }
    }

    /** A lap ends on the start line: the first crossing only starts lap 1. */
    void crossLine() {
        checked = false;
        totalTime += lapTime;
        if (lap > 0 && lapTime < bestLap) {
            bestLap = lapTime;
        }
        if (lap > 0 && car == 0) {
            GameView.bestLapFrames = 20;
        }
        lapTime = 0;
        lap++;
        if (lap > GameView.raceLaps && finishState == 0) {
            finishState = 1;
            displayTime = bestLap;
            GameView.refreshFlag = true;
            if (car == 0 && countdown == 0) {
                countdown = 70;
            }
        }
    }

    /** Lights the arrow of a bend ahead when the player comes too fast. */
    void warnOfBend() {
        int n = lineX.length;
        int near = (waypoint + 3) % n;
        int far = (waypoint + 15) % n;
        int bend = headingTo(lineX[far] - lineX[near], lineY[far] - lineY[near]);
        int turn = turnBetween(heading, bend);
        if (turn > 40 || turn < -40) {
            GameView.bendWarning = 2;
            GameView.flashFrame = (byte) (bend * 16 / 320);
            GameView.flashThreshold = 14;
            GameView.flashMode = (byte) (speedSample > 18 ? 1 : 0);
        } else if (GameView.bendWarning == 2) {
            GameView.bendWarning = 1;
        }
    }

    /**
     * Cars closer than 20 pixels push apart and lose speed; a crash shakes the player's phone. Each car
     * meets the cars after it, so a pair is handled once a frame.
     */
    void collide() {
        if (GameView.timeTrial == 1) {
            return;
        }
        for (int i = car + 1; i < racerCount; i++) {
            Racer other = GameView.racers[i];
            int dx = (posX - other.posX) >> 16;
            int dy = (posY - other.posY) >> 16;
            if (dx * dx + dy * dy < 400) {
                int pushX = dx == 0 && dy == 0 ? 1 : dx;
                posX += pushX << 14;
                posY += dy << 14;
                other.posX -= pushX << 14;
                other.posY -= dy << 14;
                if (speed > 1024 || other.speed > 1024) {
                    speed = speed * 3 / 4;
                    other.speed = other.speed * 3 / 4;
                    if (car == 0 || other.car == 0) {
                        GameView.vibrate(200);
                    }
                }
            }
        }
    }

    public void draw(Graphics g) {
        if (screenX > -20 && screenX < 188 && screenY > -20 && screenY < 188) {
            painter.drawCar(sheet(), frame, screenX, screenY);
        }
    }

    TileSheet sheet() {
        if (car == 0) {
            return GameView.carSheet;
        }
        int rival = car % 3;
        return rival == 1 ? GameView.carSheetB : rival == 2 ? GameView.carSheetC : GameView.carSheetD;
    }

    /** Smoke while a car pulls away, dirt off the road, brake marks while braking hard. */
    public void updateEffects() {
        TileSheet effect = null;
        int picture = 0;
        effectFrame = (effectFrame + 1) & 3;
        if (offTrack != 0 && speed > 0) {
            effect = GameView.dirtSheet;
            picture = effectFrame;
        } else if (braking && speed > 2048) {
            effect = GameView.brakeSheet;
            picture = heading * 16 / 320;
        } else if (speed > 0 && speed < 1536 && !braking) {
            effect = GameView.smokeSheet;
            picture = effectFrame;
        }
        if (effect != null && screenX > 0 && screenX < 168 && screenY > 0 && screenY < 168) {
            GameView.instance.drawSprite(GameView.directDraw, effect, picture, screenX + 4, screenY + 40, 20, 0);
        }
    }

    /** The heading of a vector, through the table of arc tangents. */
    static int headingTo(int x, int y) {
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        if (ax == 0 && ay == 0) {
            return 40;
        }
        int angle = ax <= ay ? GameView.arcTangents[ax * 128 / ay] : 80 - GameView.arcTangents[ay * 128 / ax];
        if (x >= 0 && y < 0) {
            angle = 160 - angle;
        } else if (x < 0 && y < 0) {
            angle = 160 + angle;
        } else if (x < 0) {
            angle = 320 - angle;
        }
        return (angle + 40) % 320;
    }

    /** The shortest turn from one heading to another, -160..159 steps. */
    static int turnBetween(int from, int to) {
        return (to - from + 480) % 320 - 160;
    }
}
