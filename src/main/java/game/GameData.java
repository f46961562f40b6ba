/*
 * Holds fixed lookup tables as constants of an interface, so a class that implements it, as
 * MainClass does, can read them by bare name. MainClass uses scoreWeights to seed the default high
 * scores. It also passes spriteRects and tileSize as frame-size data when it builds its two tile
 * sheets.
 */
package game;

/**
 * Each field is implicitly public, static and final: the array reference cannot change, but its
 * elements can still be written at run time.
 */
public interface GameData {
    byte[] menuSizes = new byte[]{4, 3, 4, 3, 4};
    byte[] helpLines = new byte[]{6, 6, 6, 5, 9, 8, 8, 6, 9};
    byte[] defaultItems = new byte[]{1, 0, 1, 0, 2, 0};
    /**
     * Row i begins with index i and then lists the other five indices from 0 to 5 in ascending
     * order.
     */
    byte[][] seatOrder = new byte[][]{{0, 1, 2, 3, 4, 5}, {1, 0, 2, 3, 4, 5}, {2, 0, 1, 3, 4, 5}, {3, 0, 1, 2, 4, 5}, {4, 0, 1, 2, 3, 5}, {5, 0, 1, 2, 3, 4}};
    /**
     * Row i is the identity order with 0 moved to position i, the values before it shifting left
     * by one.
     */
    byte[][] permutationsB = new byte[][]{{0, 1, 2, 3, 4, 5}, {1, 0, 2, 3, 4, 5}, {1, 2, 0, 3, 4, 5}, {1, 2, 3, 0, 4, 5}, {1, 2, 3, 4, 0, 5}, {1, 2, 3, 4, 5, 0}};
    byte[] tierCounts = new byte[]{1, 1, 2, 2, 3, 4, 5, 7, 9, 15};
    boolean[] tileFrames = new boolean[]{false};
    byte[] startValue = new byte[]{5};
    short[] spriteRects = new short[]{160, 32, 0, 0, 88, 16, 0, 64, 32, 32, 0, 32, 32, 32, 32, 32, 32, 32, 64, 32, 32, 32, 96, 32};
    byte[] cycleCount = new byte[]{4};
    boolean[] loopFlag = new boolean[]{true};
    /**
     * The single {w, h} pair is cycled by buildSpriteRects to lay out the font sheet.
     */
    short[] tileSize = new short[]{8, 16};
    byte[] charMap = new byte[]{91, 92, 0, 0, 93, 0, 0, 94, 95, 96, 0, 97, 98, 99, 0, 100, 0, 101, 102, 103, 0, 0, 104, 0, 0, 105, 106, 0, 107, 0, 0, 108, 109, 110, 0, 0, 111, 0, 0, 112, 113, 114, 0, 115, 116, 117, 0, 118, 0, 119, 120, 121, 0, 0, 122, 0, 0, 123, 124, 0, 125};
    /**
     * Nine entries, one per column of MainClass.scoreTable; resetDefaults multiplies each by 3, 5
     * or 7 for rows 0, 1 and 2, so 131170 becomes 393510, 655850 and 918190.
     */
    int[] scoreWeights = new int[]{131170, 155317, 140671, 137150, 143447, 129983, 116480, 149382, 133546};
    byte[] pointPair = new byte[]{68, 6};
    byte[] pointsTable = new byte[]{10, 8, 6, 5, 4, 3};
    /**
     * Seventeen pairs, identical to spriteCoordsB except the third entry, which is 31 here and 32
     * there.
     */
    short[] carSize = new short[]{32, 30, 31, 31, 32, 32, 32, 32, 32, 32, 32, 26, 32, 26, 32, 27, 32, 27, 32, 28, 32, 26, 32, 24, 32, 22, 32, 18, 32, 21, 32, 24, 32, 29};
    byte[] playerPalette = new byte[]{46};
    short[] spriteCoordsB = new short[]{32, 30, 32, 31, 32, 32, 32, 32, 32, 32, 32, 26, 32, 26, 32, 27, 32, 27, 32, 28, 32, 26, 32, 24, 32, 22, 32, 18, 32, 21, 32, 24, 32, 29};
    byte[] rivalPalette1 = new byte[]{62};
    byte[] rivalPalette2 = new byte[]{78};
    byte[] rivalPalette3 = new byte[]{94};
    byte[] frameTimes = new byte[]{30, 30, 30, 30, 30, 30, 30, 30, 30, 41, 41, 41, 41, 42, 42, 42, 42, 42};
    short[] frameSizes = new short[]{20, 20, 18, 20, 14, 20, 14, 18, 18, 18, 20, 17, 20, 14, 20, 11, 20, 16, 8, 8, 8, 8, 8, 8, 8, 8, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    byte[] offsetT = new byte[]{31};
    byte[] animFrames = new byte[]{33, 34, 34, 34, 34, 33, 38, 39, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32};
    short[] codeLengths = new short[]{88, 8, 8, 8, 8, 8, 8, 8, 8, 8, 128, 8, 8, 8, 8, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8, 6, 8};
    boolean[] activeFlags = new boolean[]{false, true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false};
    byte[] offsetR = new byte[]{37};
    byte[] offsetM = new byte[]{36};
    byte[] offsetE = new byte[]{32};
    byte[] offsetU = new byte[]{35};
    byte[] moveTable = new byte[]{1, 1, 0, 5, -1, 1, 2, 5, 1, 1, 0, 5, 0, 1, 1, 5, -3, 1, 3, 4, -2, 1, 3, 5, -2, 1, 3, 5, -3, 1, 3, 4, -1, 1, 2, 5};
    /**
     * In each pair the second value is the first plus 8192, for example 270 and 8462.
     */
    short[] angleTable = new short[]{0, 8192, 270, 8462, 180, 8372, 90, 8282};
    byte[] offsetY = new byte[]{40};
    boolean[] carFrames = new boolean[]{true};
    short[] arrowSizes = new short[]{16, 16};
    /**
     * Seven rows of nine values each.
     */
    byte[][] difficultyTable = new byte[][]{{3, 3, 3, 2, 2, 1, 1, 1, 1}, {3, 3, 3, 3, 3, 3, 4, 4, 4}, {3, 3, 3, 4, 5, 6, 7, 8, 9}, {3, 4, 5, 6, 8, 10, 12, 15, 17}, {3, 5, 8, 11, 15, 19, 21, 22, 23}, {3, 3, 3, 4, 4, 4, 4, 5, 5}, {1, 2, 2, 3, 3, 3, 3, 4, 4}};
    short[] colorCodes = new short[]{3264, 3255, 3240, 3217, 3195, 3165, 3708};
}
