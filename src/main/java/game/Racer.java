package game;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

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

    public int posX;
    public int posY;
    public short heading;
    public short smoothHeading;
    public byte segment;
    public short screenX;
    public short screenY;
    public int speed;
    public int maxSpeed;
    public byte gear;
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

    public static void setGraphics(DirectGraphics graphics) {
        painter.graphics = graphics;
    }

    public static void sortRacers(byte byTime) {}

    public static void updateOpponents() {}

    public static void finishRace() {}

    public void init(short x, short y, byte slot, byte direction, byte gridSlot) {}

    public void update() {}

    public void draw(Graphics g) {}

    public void updateEffects() {}
}
