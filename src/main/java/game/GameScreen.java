/*
 * Runs a top-down racing game on a MIDP Canvas as a state machine held in screenState: 7 splash, 2
 * staged loading, 1 menus, 3 track select, 5 race settings, 4 race, 9 results, 8 final screen.
 * Each call to run waits until at least 100 ms have passed since the previous frame, then calls
 * tick for logic and repaint, and re-queues itself with Display.callSerially. tick and
 * renderScreen are synchronized and both branch on screenState, so a state change never lands in
 * the middle of a draw. Key handlers only record codes in keyCode and lastKey, and tick consumes
 * them; screen changes go through pendingAction and setScreen, where 127 means move to the next
 * state. During a race the wrapping 1024x2048 tile world is scrolled through two swapped
 * off-screen frames: the previous frame is copied with a shift, and only the newly exposed strips
 * of 8x8 tiles are drawn.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all game state is public and static; the constructor stores the single instance in
 * instance.
 */
public final class GameScreen extends Canvas implements Runnable, Constants
{
	/**
	 * Advance widths in pixels for the bitmap font, indexed by glyph number: the character code
	 * minus 32 for bytes below 128, or the accentMap entry for bytes above 127. drawText and
	 * textWidth both step x by these values, so the two always agree on a string's width.
	 */
	public static byte[] charWidths = { 5, 5, 8, 8, 8, 8, 8, 5, 6, 6, 8, 7, 5, 7, 5, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 7, 7, 7, 8,
			8, 7, 7, 7, 7, 7, 7, 7, 7, 3, 7, 7, 6, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 7, 7, 6, 8, 6, 8, 8, 4, 7, 7,
			7, 7, 7, 7, 7, 7, 3, 5, 7, 5, 8, 7, 7, 7, 7, 7, 7, 6, 7, 7, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 5, 7,
			7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 5, 7, 7, 7, 7, 7, 7, 7 };
	/**
	 * Text tables read through getText as labels[table][index]: table 0 holds screen texts, table
	 * 1 menu labels followed by option values, table 2 help lines, and table 3 is indexed by car
	 * number in drawRankList.
	 */
	public static String[][] labels;
	/**
	 * 0 while running and 127 while the pause menu is open; while it is non-zero, tick stops
	 * counting stateTicks and skips race logic, and playJingle and vibrate do nothing.
	 */
	public static byte pauseState;
	private byte selectedCar;
	public static Sprite menuSprite;
	public static Sprite fontSprite;
	private byte loadStage;
	/**
	 * Filled by loadMath with 129 bytes that follow the first 406 bytes of tablas.bin.
	 */
	public static byte[] frameSizes = new byte[129];
	public static Sprite arrowSprite;
	public static byte flashFrame;
	public static byte keyFrame;
	public static byte bonusLimit;
	public static byte flashFlag;
	public static Graphics spareGraphics;
	public static Graphics auxGraphics;
	public static Image imgTiles1;
	public static Image imgTiles2;
	public static Image imgTiles3;
	public static Image frameImageBack;
	private long frameTimeMillis;
	private int fontHeight;
	/**
	 * Filled by loadPaths with (cellsTotal-1)*4 shorts. With 180 slots the largest path loadPaths
	 * can store is 45 cells, because 45*4 = 180 fits trackXs and 44*4 = 176 fits here.
	 */
	public static short[] trackX = new short[180];
	public static short cellsTotal;
	public static short[] trackXs = new short[180];
	/**
	 * 6400 shorts, read as 100 blocks of 8x8 tile entries, 64 per block. tileValue and
	 * tileValueAlt keep only the low 11 bits as the tile number.
	 */
	public static short[] tileMap = new short[6400];
	public static Sprite boxesSprite;
	private int subOffsetX;
	private int subOffsetY;
	public static Sprite carSelectSprite;
	public static byte standingsPage;
	public static Sprite cartSprite;
	public static Sprite barColorSprite;
	public static byte pauseSelect;
	public static String finalTimeText;
	private byte helpPage;
	public static int carDeltaX;
	public static int lastDeltaX;
	private int cameraX;
	public static int carDeltaY;
	public static int lastDeltaY;
	private int cameraY;
	private int startTileX;
	private int startTileY;
	public static Sprite ferrariSprite;
	public static Sprite mclarenSprite;
	public static Sprite toyotaSprite;
	private long frameStamp;
	public static Sprite scoreboardSprite;
	private byte lastHundredths;
	private byte lastSeconds;
	private int offsetX;
	private int offsetY;
	private int dx;
	private int dy;
	public static short bonusTimer;
	/**
	 * Six cars are created in initGame; only the first RacerCar.racerCount are ticked and drawn.
	 * Car 0 is the player, and the camera, HUD and records follow it.
	 */
	public static RacerCar[] cars = new RacerCar[6];
	public static Sprite flagSprite;
	private Font smallFont;
	public static Graphics currentGraphics;
	public static byte screenState;
	public static Sprite renaultSprite;
	private int lineHeight;
	/**
	 * Pairs of x and y offsets in pixels, added by gridPosition to a track's first grid spot for
	 * slots 1 to 5.
	 */
	private final short[] laneOffsets = { -16, 48, -64, 64, -80, 112, -128, 128, -144, 176 };
	private boolean redrawBackground;
	public static boolean needRedraw;
	/**
	 * Two entries per track, the first grid spot's x and then its y, so 18 entries cover tracks 0
	 * to 8.
	 */
	private final short[] tileOffsets = { 511, 1388, 2367, 1708, 383, 1516, 1407, 1516, 3455, 1260, 3391, 1196, 3455, 1388, 3519,
			1516, 2431, 1580 };
	public static GameScreen instance;
	public static byte keyCode;
	private static int lastKeyPressed;
	public static Sprite trafficLightSprite;
	private short[] labelWidths;
	/**
	 * One track layout: 32 rows of 16 block numbers, each block 64 pixels square, so the world is
	 * 16*64 = 1024 wide and 32*64 = 2048 tall. These are the sizes Wrap1024 and Wrap2048 wrap at.
	 */
	public static byte[] trackData = new byte[512];
	public static Sprite brakeSprite;
	public static String messageText;
	public static String alertText;
	public static String titleText;
	private static long startTimeMillis;
	private byte lastMinutes;
	/**
	 * 20 rows of four 14-bit fixed-point cubic Bernstein weights, built by buildCurveTable.
	 */
	public static int[] curveTable;
	private int viewWidthPx;
	private int viewHeightPx;
	/**
	 * Requested screen change, applied at the start of the next tick by setScreen, which then
	 * returns without running any other logic that tick; 0 means none and 127 means advance.
	 */
	public static byte pendingAction;
	private boolean showFeedback;
	private int colCount;
	private int rowCount;
	public static Sprite numbersSprite;
	private byte lastLapsToGo;
	private byte lastActiveCount;
	public static byte flashStep;
	public static byte selectedTrack;
	public static byte totalLaps;
	public static byte raceMode;
	public static Random random;
	public static Sprite dirtSprite;
	public static Graphics backBuffer;
	public static Graphics spareBuffer;
	public static Graphics tileBuffer;
	public static Graphics auxBuffer;
	public static Image frameBuffer;
	public static Image backFrameBuffer;
	public static int screenHeight;
	public static int screenWidth;
	private byte lastTensSeconds;
	/**
	 * Set to 1 so the track select and race settings screens repaint their option panels once;
	 * they reset it to 0 after drawing.
	 */
	public static byte menuDirty;
	private byte optionIndex;
	private byte menuIndex;
	public static Sprite smokeSprite;
	/**
	 * Holds one total time per track, nine slots to match the nine tracks in tileOffsets;
	 * drawSetup stores the player's total time here in multi-race mode.
	 */
	private static int[] savedTimes = new int[9];
	private byte menuState;
	public static short[] tableValues = new short[512];
	/**
	 * Entry i is 2 to the power i-1 for i of 1 and above, and entry 0 is 0.
	 */
	public static int[] powersOfTwo = { 0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
			262144, 524288, 1048576 };
	private Thread gameThread;
	public static byte modeFlag;
	/**
	 * Counts ticks since the last setScreen, which resets it to 0. Screens draw their static parts
	 * only when it is 0 or 1 and redraw changing parts afterwards, so resetting it forces a full
	 * repaint.
	 */
	public static int stateTicks;
	public static Sprite bgSprite;
	private String menuLabelText;
	private short anchorX;
	public static byte trackSelect;
	public static byte keyRepeat;
	public static Graphics tileGraphics;
	public static Graphics backGraphics;
	static int vibrate_length = 0;
	static long vibrate_time = 0L;
	public static Image frameImage;
	private byte menuId;
	public static byte lastKey;
	private short cameraOffsetX;
	private short cameraOffsetY;

	/**
	* Constructor - Inicializa la clase y comienza la carga del juego.
	*/
	public GameScreen()
	{
		// Full-screen mode is set before initGame, which stores getWidth and getHeight as the
		// screen size.
		setFullScreenMode(true);
		GameScreen.instance = this;
		try
		{
			// Any exception from initGame is caught and dropped here, so state set after the
			// failing step keeps its default values.
			initGame();
		}
		catch (Exception e)
		{
		}
	}

	/**
	* Dibuja un fotograma de un sprite.
	*/
	private void drawFrame(Graphics g, Sprite sprite, int frame, int imageIndex, int x, int y, int anchor, int transform)
	{
		Graphics target = g;
		// Per-frame sprites keep each frame in a separate PNG named path + frame + ".png", loaded
		// on every draw. The garbage collector runs before and after each load, and imageIndex and
		// transform are not used in this case.
		if (sprite.loadPerFrame)
		{
			// Cada fotograma es una imagen propia que se carga al dibujarla
			System.gc();
			Image image = null;
			try
			{
				image = Image.createImage(sprite.path + frame + ".png");
			}
			catch (Exception e)
			{
			}
			target.drawImage(image, x, y, anchor);
			System.gc();
			return;
		}
		short w;
		short h;
		int srcX;
		int srcY;
		// With at most two rects, every frame has the same width and height, and the frame's
		// position follows from its index in a grid.
		if (sprite.rects.length <= 2)
		{
			w = sprite.rects[0];
			h = sprite.rects[1];
			// Horizontal sheets number frames row by row. With a sheet 64 px wide and w 16, perRow
			// is 4, so frame 5 sits at srcX 16, srcY h. Vertical sheets number frames column by
			// column.
			if (!sprite.vertical)
			{
				int perRow = sprite.images[imageIndex].getWidth() / w;
				srcX = frame % perRow * w;
				srcY = frame / perRow * h;
			}
			else
			{
				int perCol = sprite.images[imageIndex].getHeight() / h;
				srcX = frame / perCol * w;
				srcY = frame % perCol * h;
			}
		}
		else
		{
			// Otherwise rects holds four shorts per frame: width, height, source x and source y.
			w = sprite.rects[frame * 4 + 0];
			h = sprite.rects[frame * 4 + 1];
			srcX = sprite.rects[frame * 4 + 2];
			srcY = sprite.rects[frame * 4 + 3];
		}
		// El fotograma puede estar en una de las siguientes imágenes
		for (; srcY >= sprite.images[imageIndex].getHeight(); srcY -= sprite.images[imageIndex].getHeight(), imageIndex++)
		{
		}
		// After the loop, srcY is relative to the image that holds the frame. With images 100 px
		// tall, srcY 130 moves to imageIndex+1 at row 30; transform and anchor go straight to
		// drawRegion.
		target.drawRegion(sprite.images[imageIndex], srcX, srcY, w, h, transform, x, y, anchor);
	}

	/**
	* Obtiene el texto del archivo.
	*/
	protected final String getText(byte index, byte table)
	{
		// index is a byte, so only entries 0 to 127 of a table can be reached; callers cast their
		// sums to byte before calling.
		return labels[table][index];
	}

	/**
	* Rota una posición de coordenadas dentro de rangos.
	*/
	public static final int Wrap1024(int sx, int inc)
	{
		// Adds inc and subtracts 1024 at most once, so sx must be in 0..1023 and inc must be below
		// 1024, e.g. 1020+8 gives 4. A negative inc that drops below 0 is not corrected;
		// Unwrap1024 handles that direction.
		int r;
		if ((r = sx + inc) >= 1024)
			r -= 1024;
		return r;
	}

	public static final int Wrap2048(int sy, int inc)
	{
		// Same as Wrap1024 with the 2048-pixel world height, e.g. 2044+8 gives 4.
		int r;
		if ((r = sy + inc) >= 2048)
			r -= 2048;
		return r;
	}

	/**
	* Da valor a una pantalla.
	*/
	public final void setScreen(byte n)
	{
		// Any value other than 127 is entered directly. 127 follows the flow 7→2, 2→1, 1→3, 3→5 or
		// 4, 5→4, 8→1, and from 9 goes to 1, 3 or 8 depending on the race mode.
		System.gc();
		stateTicks = 0;
		if (n != 127)
			screenState = n;
		else if (screenState == 7)
			screenState = 2;
		else if (screenState == 2)
		{
			screenState = 1;
			menuState = 0;
		}
		else if (screenState == 1)
		{
			if (messageText != null)
			{
				MainClass.stopMusic(messageText);
				messageText = null;
			}
			menuDirty = 1;
			screenState = 3;
		}
		else if (screenState == 3)
		{
			// Outside raceMode 1, a pass with modeFlag 1 goes through the race settings screen
			// first; otherwise the track is built and the race starts at once.
			if (raceMode != 1 && modeFlag == 1)
			{
				menuDirty = 1;
				screenState = 5;
			}
			else
			{
				startRace();
				screenState = 4;
			}
		}
		else if (screenState == 5)
		{
			startRace();
			screenState = 4;
		}
		else if (screenState == 9)
		{
			menuState = 0;
			if (raceMode == 0)
				screenState = 1;
			else if (raceMode == 1)
				screenState = 1;
			else if (raceMode == 2)
			{
				// In raceMode 2 a modeFlag 1 race (one lap) is followed by track select again with
				// modeFlag 0. After that race, the first advance shows the standings page, and the
				// next one moves to the following track.
				if (modeFlag == 1)
				{
					modeFlag = 0;
					standingsPage = 0;
					menuDirty = 1;
					screenState = 3;
				}
				else if (standingsPage != 0)
				{
					// Steps selectedTrack forward to the next open track. Reaching 3 ends the run
					// on screen 8; e.g. from track 1 the loop stops at 2 and a new one-lap pass
					// starts there.
					do
					{
						selectedTrack++;
					}
					while (!isUnlocked(selectedTrack) && selectedTrack != 3);
					if (selectedTrack == 3)
					{
						stateTicks = 0;
						screenState = 8;
					}
					else
					{
						modeFlag = 1;
						menuDirty = 1;
						screenState = 3;
					}
				}
				else
				{
					standingsPage = 1;
				}
			}
		}
		else if (screenState == 8)
		{
			MainClass.stopMusic(finalTimeText);
			screenState = 1;
			menuState = 0;
		}
		// Entering the loading screen releases the splash music and image, loads only the two menu
		// images, and sets loadStage to 5 so tick loads the rest one stage per frame. It returns
		// before openMenu, which runs only when state 1 is entered.
		if (screenState == 2)
		{
			MainClass.stopMusic(titleText);
			titleText = null;
			bgSprite = null;
			System.gc();
			menuSprite = new Sprite(null, "/f1/Resources/alo2_scr.png", 1, 0, null, null, (byte) 0, null);
			carSelectSprite = new Sprite(null, "/f1/Resources/careto.png", 1, 0, null, null, (byte) 0, null);
			loadStage = 5;
			return;
		}
		if (screenState == 1 && menuState == 0)
			openMenu((byte) 0, menuDefaults[0]);
	}

	/**
	* Dibuja barra informativa.
	*/
	private void drawInfoBar(Graphics g, byte text1, byte text2, byte text3)
	{
		drawTitleBackground();
		// Graphics.setColor(int) ignores the high byte, so the leading byte in these colour
		// constants has no effect and every fill is opaque.
		g.setColor(0xCF555555);
		g.fillRect(0, 0, screenWidth - 0, screenHeight - 0);
		// flags[0] selects the font image drawText uses: 3 picks image 0, any other value picks
		// image 1.
		fontSprite.flags[0] = 3;
		g.setColor(0xFF006677);
		g.fillRect(0, 0, screenWidth - 0, 17);
		drawText(getText(text1, (byte) 0), screenWidth / 2, 13, 33);
		g.setColor(0xFF555555);
		g.fillRect(0, 156, screenWidth, screenHeight - 156);
		g.setColor(0);
		g.fillRect(0, 156, screenWidth, 1);
		drawText(getText(text2, (byte) 0), 2, screenHeight, 36);
		drawText(getText(text3, (byte) 0), screenWidth - 2, screenHeight, 40);
	}

	/**
	* Copia el fotograma anterior desplazado.
	*/
	private void copyBackFrame()
	{
		// Draws the previous frame into the new one shifted by offsetX and offsetY, which the
		// prepare*Strip methods set to -dx and -dy. The reused area lands where the scrolled view
		// needs it, leaving only the exposed strips to be drawn as tiles.
		backGraphics.drawImage(frameImageBack, offsetX, offsetY, 20);
	}

	/**
	* Carga el mapa desde el archivo.
	*/
	private void loadTiles(byte index)
	{
		try
		{
			InputStream tiles = new Object().getClass().getResourceAsStream("/f1/Resources/BLOQUES.BIN");
			DataInputStream dis = new DataInputStream(tiles);
			// Reads 6400 big-endian shorts; if the stream fails part way, the catch keeps whatever
			// earlier entries already hold.
			for (int i = 0; i < 6400; i++)
				tileMap[i] = dis.readShort();
			dis.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	* Carga las capas de caracteres.
	*/
	private void loadCharsets()
	{
		try
		{
			// Tile numbers 0-383 come from the first sheet, 384-767 from the second and 768 and
			// above from the third; drawTileRows and drawTileColumns pick the sheet and subtract
			// the base.
			imgTiles1 = Image.createImage("/f1/Resources/caracteres01.png");
			imgTiles2 = Image.createImage("/f1/Resources/caracteres02.png");
			imgTiles3 = Image.createImage("/f1/Resources/caracteres03.png");
		}
		catch (Exception e)
		{
		}
	}

	/**
	* Carga los bloques que forman la pista.
	*/
	private void loadTrack(byte index)
	{
		try
		{
			InputStream tracks = new Object().getClass().getResourceAsStream("/f1/Resources/tracks.bin");
			DataInputStream dis = new DataInputStream(tracks);
			// Each track occupies a fixed 512-byte record (16 x 32 blocks), so track k starts at
			// byte k * 512. A skip or read may stop short: the records up to track k are read whole.
			try
			{
				// Reads index+1 records into the same 512-byte buffer, so only the last one read
				// stays; e.g. index 2 reads three records and keeps the third.
				for (int k = 0; k <= index; k++)
					dis.readFully(trackData);
			}
			finally
			{
				dis.close();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	* Dibuja un tile de 8x8 del fondo.
	*/
	final void drawTile(Graphics g, Image s, int n, int x, int y)
	{
		try
		{
			int srcX;
			int srcY;
			if (s != imgTiles3)
			{
				// Sheets hold 16 tiles per 8-pixel row, so tile 35 sits at srcX 24, srcY 16.
				// Clipping to the 8x8 target and drawing the whole sheet shifted by the source
				// offset shows just that tile.
				srcX = n % 16 * 8;
				srcY = n / 16 * 8;
			}
			else
			{
				srcX = n % 16 * 8;
				srcY = n / 16 * 8;
			}
			// The clip is left set to this cell; callers reset the clip on the tile Graphics after
			// a batch.
			g.setClip(x, y, 8, 8);
			g.drawImage(s, x - srcX, y - srcY, 20);
		}
		catch (Exception e)
		{
		}
	}

	/**
	* Dibuja sprite.
	*/
	public final void drawSprite(Graphics g, Sprite m, int seq, int x, int y, int anchor, int transform)
	{
		// Uses image 0 of the sprite as the starting image; drawFrame may still move to a later
		// image when the frame lies below the first one.
		drawFrame(g, m, seq, 0, x, y, anchor, transform);
	}

	/**
	* Dibuja sprite.
	*/
	public final void drawSprite(Graphics g, Sprite m, int seq, int id, int x, int y, int anchor, int transform)
	{
		drawFrame(g, m, seq, id, x, y, anchor, transform);
	}

	/**
	* Prepara la franja inferior cuando la vista baja.
	*/
	private void prepareBottomStrip()
	{
		// The view moved down, so the old content moves up by dy and new rows are needed at the
		// bottom. first is the screen y of the first tile boundary, and subOffsetY is the last
		// boundary at or before viewHeightPx. E.g. cameraY 13, dy 5: viewHeightPx 123, first 3,
		// subOffsetY 123, rowCount 1, startTileY 136.
		offsetY = -dy;
		int first = 8 - cameraY % 8;
		subOffsetY = first + (viewHeightPx - first) / 8 * 8;
		rowCount = (128 - subOffsetY + 7) / 8;
		startTileY = Wrap2048(cameraY, subOffsetY);
	}

	/**
	* Dibuja los números.
	*/
	private void drawDigit(byte digit, short x, short y)
	{
		// Numbers sprite frames are the digits, so digit must be 0-9; the HUD passes a single
		// digit each time.
		drawSprite(currentGraphics, numbersSprite, digit, x, y, 20, 0);
	}

	/**
	* Dibuja el HUD.
	*/
	private void drawHud(Graphics g)
	{
		int speed;
		// Speed is clamped to at least 1024, and bar gives 0 to 28 filled segments of 3 px. E.g.
		// topSpeed 3072 and speed 2048 give bar 14, so a black rectangle from x 82, 42 px wide,
		// hides the unfilled part.
		if ((speed = cars[0].speed) < 1024)
			speed = 1024;
		byte bar = (byte) ((speed - 1024) * 28 / (cars[0].topSpeed - 1024));
		drawSprite(currentGraphics, barColorSprite, 0, 0, 24, 20, 0);
		g.setColor(0);
		g.fillRect(40 + bar * 3, 25, (28 - bar) * 3, 5);
		byte lap;
		// Shows lap 1 before the first lap is counted and never more than totalLaps. Each HUD
		// digit is redrawn only when it changes, because the race screen is not cleared between
		// frames.
		if ((lap = cars[0].laps == 0 ? (byte) 1 : cars[0].laps) > totalLaps)
			lap = totalLaps;
		if (lap != lastLapsToGo)
		{
			drawDigit(lap, (short) 64, (short) 12);
			lastLapsToGo = lap;
		}
		byte place;
		// Counts the cars ranked ahead of car 0, so the shown position is place+1.
		for (place = 0; place < RacerCar.racerCount && RacerCar.rank[place] != 0; place++)
		{
		}
		if (place != lastActiveCount)
		{
			drawDigit((byte) (place + 1), (short) 99, (short) 12);
			lastActiveCount = place;
		}
		int time = cars[0].lapTime;
		// While bonusTimer is non-zero the last lap time is shown instead of the running one; it
		// counts down only while car 0 has not finished.
		if (bonusTimer != 0)
		{
			time = cars[0].lastLapTime;
			if (cars[0].finished == 0)
				bonusTimer--;
		}
		byte hundredths;
		// time is in milliseconds. E.g. 83450 gives minutes 1, rest 23450, tens 2, seconds 3 and,
		// at this line, the tenths digit 4.
		if ((hundredths = (byte) (time % 1000 / 100)) != lastHundredths)
			drawDigit(hundredths, (short) 40, (short) 12);
		lastHundredths = hundredths;
		byte minutes;
		if ((minutes = (byte) (time / 60000)) != lastMinutes)
			drawDigit(minutes, (short) 13, (short) 12);
		lastMinutes = minutes;
		int rest;
		byte tens;
		if ((tens = (byte) ((rest = time % 60000) / 10000)) != lastTensSeconds)
			drawDigit(tens, (short) 22, (short) 12);
		lastTensSeconds = tens;
		byte seconds;
		if ((seconds = (byte) (rest % 10000 / 1000)) != lastSeconds)
			drawDigit(seconds, (short) 29, (short) 12);
		lastSeconds = seconds;
	}

	/**
	* Dibuja un tiempo o una puntuación.
	*/
	private void drawTime(short x, short y, int time, Graphics g, byte mode, int anchor)
	{
		if (mode == 0)
		{
			// Mode 0 prints minutes'seconds''tenths with seconds padded to two digits, e.g. 83450
			// ms gives 1'23''4 and 65000 gives 1'05''0. Other modes print the number followed by
			// text 37.
			String pad = time % 60000 < 10000 ? "0" : "";
			g.drawString(Integer.toString(time / 60000) + "'" + pad + Integer.toString(time % 60000 / 1000) + "''"
					+ Integer.toString(time % 1000 / 100), x, y, anchor);
			return;
		}
		g.drawString(Integer.toString(time) + " " + getText((byte) 37, (byte) 0), x, y, anchor);
	}

	/**
	* Carga las tablas para el juego.
	*/
	private void loadMath()
	{
		try
		{
			InputStream in = new Object().getClass().getResourceAsStream("/f1/Resources/tablas.bin");
			DataInputStream tables = new DataInputStream(in);
			// The first 406 bytes of tablas.bin are skipped; the 129 frame sizes and 512 table
			// shorts follow in that order.
			tables.readFully(new byte[406]);
			for (int i = 0; i < 129; i++)
				frameSizes[i] = tables.readByte();
			for (int i = 0; i < 512; i++)
				tableValues[i] = tables.readShort();
			tables.close();
		}
		catch (Exception e)
		{
		}
	}

	private int trackRowBlock(int sx, int row)
	{
		int t;
		// Block number at block row row and world x sx; bytes are signed, so adding 256 gives the
		// block range 0 to 255.
		if ((t = trackData[row * 16 + sx / 64]) < 0)
			t += 256;
		return t;
	}

	private int trackColBlock(int col, int y)
	{
		int t;
		if ((t = trackData[y / 64 * 16 + col]) < 0)
			t += 256;
		return t;
	}

	/**
	 * rowOffset is the tile row inside the block times 8, computed once per row by drawTileRows;
	 * col is the tile column inside the block.
	 */
	private int tileValue(int sx, int rowOffset, int block)
	{
		int col = sx % 64 / 8;
		return tileMap[block * 8 * 8 + rowOffset + col] & 0x7ff;
	}

	private int tileValueAlt(int col, int y, int block)
	{
		// Column-order version of tileValue: the row inside the block comes from y, while
		// drawTileColumns computes col once per column.
		int rowOffset = y % 64 / 8 * 8;
		return tileMap[block * 8 * 8 + rowOffset + col] & 0x7ff;
	}

	/**
	* Posición de salida de un coche en la parrilla.
	*/
	private short gridPosition(byte track, int slot, byte axis)
	{
		// axis 0 gives x and axis 1 gives y; slot 0 is the track's first grid spot and slot s adds
		// pair s-1 of laneOffsets. E.g. track 0, slot 2, axis 0: 511 + (-64) = 447.
		short pos = tileOffsets[track * 2 + axis];
		if (slot != 0)
			pos += laneOffsets[(slot - 1) * 2 + axis];
		return (short) (pos * 8 / 8);
	}

	/**
	* Actualiza la cámara y la posición en pantalla de los coches.
	*/
	private void updateScroll()
	{
		// Moves the displayed heading toward the real heading by at most 6 units per tick on a
		// 320-unit circle, taking the shorter way. E.g. heading 10 and shown 300 give diff 290,
		// turned into 30 the other way, so the shown heading goes to 306.
		int diff = cars[0].heading - cars[0].prevDisplayHeading;
		byte turn = 0;
		if (diff < 0)
		{
			diff = -diff;
			turn = 1;
		}
		if (diff > 160)
			diff = 320 - diff;
		else
			turn ^= 1;
		if (diff < 6)
			cars[0].prevDisplayHeading = cars[0].heading;
		else if (turn != 0)
		{
			cars[0].prevDisplayHeading += 6;
			if (cars[0].prevDisplayHeading >= 320)
				cars[0].prevDisplayHeading -= 320;
		}
		else
		{
			cars[0].prevDisplayHeading -= 6;
			if (cars[0].prevDisplayHeading < 0)
				cars[0].prevDisplayHeading += 320;
		}
		setAnchor(cars[0].prevDisplayHeading);
		// World positions are 16.16 fixed point. carDeltaX and carDeltaY are the world pixel at
		// the view's top-left corner, placing the player at 24 plus the heading-dependent offset
		// from setAnchor.
		int tmpX = 24 + cameraOffsetX;
		int tmpY = 24 + cameraOffsetY;
		carDeltaX = (cars[0].worldX >> 16) - tmpX;
		carDeltaY = (cars[0].worldY >> 16) - tmpY;
		for (int i = 0; i < RacerCar.racerCount; i++)
		{
			int carX = cars[i].worldX >> 16;
			int carY = cars[i].worldY >> 16;
			// Coches al otro lado del borde donde el mapa se repite
			if (i != 0 && (cars[0].trackCell == trackLinks[selectedTrack * 4 + 2] && cars[i].trackCell == trackLinks[selectedTrack * 4 + 3]
					|| cars[0].trackCell == trackLinks[selectedTrack * 4 + 3] && cars[i].trackCell == trackLinks[selectedTrack * 4 + 2]))
			{
				if (cars[0].trackCell == trackLinks[selectedTrack * 4 + 2])
				{
					carX -= 1024 * trackLinks[selectedTrack * 4];
					carY -= 2048 * trackLinks[selectedTrack * 4 + 1];
				}
				else
				{
					carX += 1024 * trackLinks[selectedTrack * 4];
					carY += 2048 * trackLinks[selectedTrack * 4 + 1];
				}
			}
			cars[i].screenX = (short) (carX - carDeltaX);
			cars[i].screenY = (short) (carY - carDeltaY);
		}
	}

	/**
	* Establece el desplazamiento de la cámara según el ángulo de la vista.
	*/
	private void setAnchor(short dir)
	{
		int side;
		// Splits the 0-319 heading into four 80-unit sides, and offset is the position within the
		// side. E.g. dir 100 gives side 1, offset 20, so the camera offset is x 0, y 20; on side
		// 0, offset 0 gives x 64.
		for (side = 0; side < 4 && dir >= (side + 1) * 80; side++)
		{
		}
		short offset = (short) (dir % 80);
		if (side == 0)
		{
			cameraOffsetX = (short) ((80 - offset) * 80 / 100);
			cameraOffsetY = 0;
			return;
		}
		if (side == 1)
		{
			cameraOffsetX = 0;
			cameraOffsetY = (short) (offset * 100 / 100);
			return;
		}
		if (side == 2)
		{
			cameraOffsetX = (short) (offset * 80 / 100);
			cameraOffsetY = 79;
			return;
		}
		cameraOffsetX = 63;
		cameraOffsetY = (short) ((80 - offset) * 100 / 100);
	}

	/**
	* Guarda el record de carrera.
	*/
	private boolean checkLapRecord()
	{
		boolean record = false;
		// difficulty 3, 5 and 7 map to score rows 0, 1 and 2 through (difficulty>>1)-1. Records
		// count only in raceMode 1 or when modeFlag is 0, and at difficulty 3 a faster time is
		// reported but not stored or saved.
		if ((raceMode == 1 || modeFlag == 0) && cars[0].totalTime < MainClass.scores[(MainClass.instance.difficulty >> 1) - 1][selectedTrack])
		{
			record = true;
			if (MainClass.instance.difficulty != 3)
			{
				MainClass.scores[(MainClass.instance.difficulty >> 1) - 1][selectedTrack] = cars[0].totalTime;
				MainClass.instance.saveRecord((byte) 0);
			}
		}
		return record;
	}

	/**
	* Pausa la carrera cuando la pantalla se oculta.
	*/
	protected final void hideNotify()
	{
		// When the canvas is hidden during a race, the pause menu opens with its first entry
		// selected.
		if (screenState == 4)
		{
			pauseState = 127;
			pauseSelect = 0;
		}
	}

	/**
	* Carga las trazadas.
	*/
	private void loadPaths(byte index)
	{
		try
		{
			InputStream in = new Object().getClass().getResourceAsStream("/f1/Resources/trazadas.bin");
			DataInputStream path = new DataInputStream(in);
			// Each record is a short count n, then n*4 shorts, then (n-1)*4 shorts. Skipping
			// earlier tracks passes n*8 + (n-1)*8 bytes, e.g. 152 bytes for n 10.
			for (byte j = 0; j < index; j++)
			{
				cellsTotal = path.readShort();
				path.skip(cellsTotal * 4 * 2 + (cellsTotal - 1) * 2 * 2 * 2);
			}
			cellsTotal = path.readShort();
			for (int i = 0; i < cellsTotal * 4; i++)
				trackXs[i] = path.readShort();
			for (int i = 0; i < (cellsTotal - 1) * 2 * 2; i++)
				trackX[i] = path.readShort();
			path.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	* Pesos de Bézier cúbica en punto fijo de 14 bits.
	*/
	private void buildCurveTable()
	{
		curveTable = new int[80];
		int t = 0;
		// t advances by 819, about 1/20 of 16384, giving 20 steps from 0 to 15561, so t = 1 itself
		// is not in the table. Each group holds (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3, summing to
		// about 16384; the first group is 16384, 0, 0, 0.
		for (int s = 0; s < 80; s += 4)
		{
			curveTable[s] = ((16384 - t) * (16384 - t) >> 14) * (16384 - t) >> 14;
			curveTable[s + 1] = (3 * t * (16384 - t) >> 14) * (16384 - t) >> 14;
			curveTable[s + 2] = 3 * (t * t >> 14) * (16384 - t) >> 14;
			curveTable[s + 3] = (t * t >> 14) * t >> 14;
			t += 819;
		}
	}

	/**
	* Carga todos los datos de una pista.
	*/
	private void buildTrack(byte index)
	{
		// Tiles, paths and the block layout are loaded in sequence between garbage collections;
		// startRace calls this before placing cars, since gridPosition and the renderer read this
		// data.
		System.gc();
		loadTiles(index);
		loadPaths(index);
		loadTrack(index);
		System.gc();
	}

	/**
	* Abre las páginas de ayuda.
	*/
	private void openHelp()
	{
		menuState = 1;
		stateTicks = 0;
		helpPage = 0;
	}

	private void resetRace()
	{
		// Restores default race settings for the settings screen and clears every car's score;
		// openMenu calls it whenever the main menu opens.
		selectedTrack = 0;
		RacerCar.difficulty = 1;
		RacerCar.gameMode = 1;
		RacerCar.trackId = 0;
		optionIndex = 0;
		for (int i = 0; i < 6; i++)
		{
			cars[i].score = 0;
		}
	}

	private void measureFont()
	{
		// Both heights come from the small bold system font chosen in initGame; screen layouts use
		// them for row spacing.
		lineHeight = smallFont.getHeight();
		fontHeight = lineHeight;
	}

	/**
	* Abre el menú.
	*/
	public final void openMenu(byte menu, byte set)
	{
		// 127 keeps the current menuIndex, so options can be rebuilt after a value changes without
		// moving the cursor.
		if (set != 127)
		{
			menuIndex = set;
		}
		menuId = menu;
		if (menuId == 0)
			resetRace();
		menuState = 0;
		menuLabelText = "";
		// The labels of menu m start after those of all earlier menus, and option values start
		// after every menu's labels at sumValue. If menus 0 and 1 held 4 entries each, menu 2
		// would start at label 8.
		labelWidths = new short[menuSizes[menuId]];
		int sumValue = 0;
		for (int i = 0; i < menuSizes.length; i++)
		{
			sumValue += menuSizes[i];
		}
		for (int i = 0; i < menuSizes[menuId]; i++)
		{
			int index = 0;
			for (int j = 0; j < menuId; j++)
			{
				index += menuSizes[j];
			}
			String label = getText((byte) (index + i), (byte) 1);
			// In the options menu each label gets its current value appended: sound mode and game
			// mode as text from table 1, and difficulty as a number.
			if (menuId == 1)
			{
				if (i == 1)
					label = label + getText((byte) (sumValue + MainClass.instance.soundMode), (byte) 1);
				if (i == 0)
					label = label + getText((byte) (sumValue + MainClass.instance.gameMode), (byte) 1);
				if (i == 2)
					label = label + " " + Integer.toString(MainClass.instance.difficulty);
			}
			String title = label + "-";
			menuLabelText = menuLabelText + title;
			// Each width includes the trailing "-", so stepping by labelWidths moves exactly one
			// entry along the strip.
			labelWidths[i] = (short) textWidth(title);
		}
		// The strip is stored three times, so drawMenuList can centre any entry in the middle copy
		// and still have text on both sides as the strip scrolls.
		menuLabelText = menuLabelText + menuLabelText + menuLabelText;
	}

	/**
	* Inicializa el juego.
	*/
	private void initGame()
	{
		System.gc();
		Thread.yield();
		frameTimeMillis = System.currentTimeMillis();
		frameStamp = frameTimeMillis;
		random = new Random();
		for (int i = 0; i < 6; i++)
		{
			// Cars must exist before setScreen or any drawing touches cars.
			cars[i] = new RacerCar();
		}
		keyCode = 0;
		lastKeyPressed = 0;
		lastKey = 0;
		stateTicks = 0;
		pauseState = 0;
		screenWidth = getWidth();
		screenHeight = getHeight();
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		measureFont();
		// Enters the splash directly rather than through 127, then clears any action the call left
		// pending.
		setScreen((byte) 7);
		pendingAction = 0;
		trackSelect = 0;
	}

	protected final synchronized void keyPressed(int n)
	{
		// Codes -1, -4 and -26 act as select and back keys, and -26 also acts as fire during a
		// running race. On the menu they are kept in lastKey and lastKeyPressed; on splash and
		// final screens they advance after the first tick.
		if (n == -1 || n == -4 || (n == -26 && (screenState != 4 || pauseState != 0)))
		{
			if (screenState == 1)
				lastKeyPressed = n;
			if (screenState == 1)
				lastKey = (byte) n;
			else if (pauseState == 0 && screenState != 3 && screenState != 9 && screenState != 5 && (screenState != 4 || pauseState != 0))
			{
				if ((screenState == 8 || screenState == 7) && stateTicks > 1)
					pendingAction = 127;
			}
			else
				lastKey = (byte) n;
			return;
		}
		// Arriba
		if (n == getKeyCode(UP) || n == 50)
			keyCode = 50;
		// Abajo
		else if (n == getKeyCode(DOWN) || n == 56)
			keyCode = 56;
		// Izquierda
		else if (n == getKeyCode(LEFT) || n == 52)
		{
			keyCode = 52;
			keyRepeat = 0;
		}
		// Derecha
		else if (n == getKeyCode(RIGHT) || n == 54)
		{
			keyCode = 54;
			keyRepeat = 0;
		}
		// Fuego
		else if (n == 53 || n == -26)
			keyCode = 53;
		else if (n == 55)
		{
			keyCode = 55;
			keyRepeat = 0;
		}
		else if (n == 57)
		{
			keyCode = 57;
			keyRepeat = 0;
		}
		// On the splash, loading, final and results screens (results only after its first tick),
		// any key requests the next state.
		if (pauseState == 0 && screenState != 3 && screenState != 5 && screenState != 4 && screenState != 1
				&& screenState != 2 && (screenState != 9 || stateTicks > 1))
			pendingAction = 127;
	}

	protected final synchronized void keyReleased(int n)
	{
		// The menu clears keyCode itself after acting on a key, so releasing a key there leaves it
		// alone.
		if (screenState != 1)
			keyCode = 0;
	}

	/**
	* Prepara la franja izquierda cuando la vista va a la izquierda.
	*/
	private void prepareLeftStrip()
	{
		// The view moved left, so new columns are needed at the left edge. subOffsetX is the
		// screen x of the first tile column, from 0 to -7. E.g. cameraX 13, dx -5: subOffsetX -5,
		// colCount 2, startTileX 8.
		offsetX = -dx;
		subOffsetX = -cameraX % 8;
		colCount = (-subOffsetX - dx + 7) / 8;
		startTileX = Unwrap1024(cameraX, -subOffsetX);
	}

	/**
	* Carga los recursos del juego por etapas.
	*/
	private void loadMenuImages()
	{
		// Runs once per tick from loadStage 5 down to 1, each stage loading one group of
		// resources: stage 5 loads nothing, stage 4 the tile sheets, then sprites. loadStage
		// reaches 0 after five ticks, and then tick advances to the menu.
		if (loadStage == 4)
		{
			loadCharsets();
		}
		else if (loadStage == 3)
		{
			boxesSprite = new Sprite(null, "/f1/Resources/boxes.png", 1, 0, null, null, (byte) 0, null);
			flagSprite = new Sprite(null, "/f1/Resources/banderas.png", 9, 0, null, null, (byte) 0, null);
			cartSprite = new Sprite(null, "/f1/Resources/cir+", 771, 0, null, null, (byte) 0, null);
		}
		else if (loadStage == 2)
		{
			renaultSprite = new Sprite(null, "/f1/Resources/renault_t.png", 0, 0, null, null, (byte) 0, carFrameSizes);
			arrowSprite = new Sprite(null, "/f1/Resources/flechas.png", 16, 0, null, null, (byte) 0, arrowRects, true);
			trafficLightSprite = new Sprite(null, "/f1/Resources/semaforo.png", 2, 0, null, null, (byte) 0, null);
		}
		else if (loadStage == 1)
		{
			ferrariSprite = new Sprite(null, "/f1/Resources/ferrari_t.png", 0, 0, null, null, (byte) 0, carFrameSizes);
			mclarenSprite = new Sprite(null, "/f1/Resources/mclaren_t.png", 0, 0, null, null, (byte) 0, carFrameSizes);
			toyotaSprite = new Sprite(null, "/f1/Resources/toyota_t.png", 0, 0, null, null, (byte) 0, carFrameSizes);
			smokeSprite = new Sprite(null, "/f1/Resources/humo.png", 4, 0, null, null, (byte) 0, null);
			dirtSprite = new Sprite(null, "/f1/Resources/tierra.png", 4, 0, null, null, (byte) 0, null);
			brakeSprite = new Sprite(null, "/f1/Resources/frenada.png", 16, 0, null, null, (byte) 0, null);
			scoreboardSprite = new Sprite(null, "/f1/Resources/marcador.png", 1, 0, null, null, (byte) 0, null);
			numbersSprite = new Sprite(null, "/f1/Resources/numeros.png", 10, 0, null, null, (byte) 0, null);
			barColorSprite = new Sprite(null, "/f1/Resources/bar_color.png", 1, 0, null, null, (byte) 0, null);
			// The curve table and loadMath tables are built in the last loading stage, after the
			// sprites.
			buildCurveTable();
			loadMath();
		}
		loadStage--;
	}

	/**
	* Actualiza la cámara y el desplazamiento desde el fotograma anterior.
	*/
	private void updateTimers()
	{
		updateScroll();
		// dx and dy are how far the view's top-left moved since the last frame; drawScene uses
		// their signs to choose which strips to redraw.
		dx = carDeltaX - lastDeltaX;
		dy = carDeltaY - lastDeltaY;
		lastDeltaX = carDeltaX;
		lastDeltaY = carDeltaY;
	}

	public final void paint(Graphics g)
	{
		renderScreen(g);
	}

	/**
	* Dibuja la flecha de aviso.
	*/
	private void drawFlash(Graphics g)
	{
		// The warning shows only while no finish countdown runs and car 0's raceState is 0.
		// flashStep climbs from 1 to 10 and stays there.
		if (RacerCar.recoverTimer == 0 && cars[0].raceState == 0)
		{
			if (flashStep != 0)
			{
				int c = 0xFF0088FF;
				if (flashFlag != 0)
				{
					// With flashFlag set the square turns red with green 255-25*flashStep, e.g.
					// 230 at step 1 and 5 at step 10; << binds tighter than |.
					c = 0xFFFF0000 | (255 - 25 * flashStep) << 8;
				}
				g.setColor(c);
				g.fillRect(59, 101, 14, 14);
				drawSprite(currentGraphics, arrowSprite, flashFrame, 58, 100, 20, 0);
				flashStep++;
				if (flashStep > 10)
					flashStep = 10;
			}
		}
	}

	/**
	* Dibuja los tiles columna a columna.
	*/
	private void drawTileColumns(int worldX, int worldY, int cols, int rows, int screenX, int screenY, Graphics g)
	{
		int x = worldX;
		int y = worldY;
		int px = screenX;
		int py = screenY;
		// Draws column by column, going down each column and wrapping y at 2048 and x at 1024;
		// tiles go to tileGraphics and g is not used. E.g. tile 400 uses the second sheet as tile
		// 16.
		for (int i = 0; i < cols; i++)
		{
			int startY = y;
			int startPy = py;
			int blockX = x / 64;
			int col = x % 64 / 8;
			for (int j = 0; j < rows; j++)
			{
				int tile;
				if ((tile = tileValueAlt(col, y, trackColBlock(blockX, y))) >= 768)
					drawTile(tileGraphics, imgTiles3, tile - 768, px, py);
				else if (tile >= 384)
					drawTile(tileGraphics, imgTiles2, tile - 384, px, py);
				else
					drawTile(tileGraphics, imgTiles1, tile, px, py);
				py += 8;
				y = Wrap2048(y, 8);
			}
			px += 8;
			x = Wrap1024(x, 8);
			py = startPy;
			y = startY;
		}
	}

	/**
	* Dibuja los tiles fila a fila.
	*/
	private void drawTileRows(int worldX, int worldY, int cols, int rows, int screenX, int screenY, Graphics g)
	{
		int x = worldX;
		int y = worldY;
		int px = screenX;
		int py = screenY;
		// Row-major counterpart of drawTileColumns: the block row and in-block row offset are
		// computed once per row, then x steps across, wrapping at 1024.
		for (int i = 0; i < rows; i++)
		{
			int startX = x;
			int startPx = px;
			int blockY = y / 64;
			int rowOffset = y % 64 / 8 * 8;
			for (int j = 0; j < cols; j++)
			{
				int tile;
				if ((tile = tileValue(x, rowOffset, trackRowBlock(x, blockY))) >= 768)
					drawTile(tileGraphics, imgTiles3, tile - 768, px, py);
				else if (tile >= 384)
					drawTile(tileGraphics, imgTiles2, tile - 384, px, py);
				else
					drawTile(tileGraphics, imgTiles1, tile, px, py);
				px += 8;
				x = Wrap1024(x, 8);
			}
			py += 8;
			y = Wrap2048(y, 8);
			px = startPx;
			x = startX;
		}
	}

	/**
	* Dibuja el coche girando en la selección de pista.
	*/
	private void drawCarIcon(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFF003333);
		g.fillRect(98, 100 + (screenHeight - 13 - 4 - 100 - 3 >> 1) - 10, 20, 20);
		// Moves car 0's screen position to the preview spot; startRace later recomputes it through
		// updateScroll.
		cars[0].screenX = 108;
		cars[0].screenY = (short) (100 + (screenHeight - 13 - 4 - 100 - 3 >> 1));
		// carFrameSizes holds a width and height pair per heading, used here to centre each
		// rotation frame on the same point.
		drawSprite(currentGraphics, renaultSprite, cars[0].displayHeading, cars[0].screenX - carFrameSizes[cars[0].displayHeading * 2] / 2,
				cars[0].screenY - carFrameSizes[cars[0].displayHeading * 2 + 1] / 2, 20, 0);
	}

	/**
	* Dibuja la pantalla final del campeonato.
	*/
	private void drawMessageScreen(Graphics g)
	{
		// Layout assumes a 176-pixel-tall area: a title box using two eighths of the free height
		// and a list box using six eighths with four rows.
		int top = fontHeight + 2 + 3;
		int totalSpace = 176 - top - lineHeight - 4;
		int titleH = totalSpace * 2 / 8;
		int listH = totalSpace * 6 / 8;
		int bottomY = top + titleH + 4;
		g.setFont(smallFont);
		if (stateTicks == 0)
		{
			g.setColor(0xFF006677);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFFFF);
			g.drawRect(2, top, screenWidth - 4, titleH - 1);
			g.drawRect(2, bottomY, screenWidth - 4, listH - 1);
			g.setColor(0xFF003333);
			g.fillRect(3, bottomY + 1, screenWidth - 4 - 1, listH - 2);
			g.setColor(0xFFFFDD00);
			g.drawLine(0, 26, screenWidth, 26);
			g.drawString(getText((byte) 10, (byte) 0), screenWidth / 2, screenHeight, 33);
			drawText(getText((byte) 39, (byte) 0), 2, 2, 4);
			g.setColor(0xFFFFFFFF);
			int itemH = listH / 4;
			int base = bottomY + (itemH - fontHeight >> 1);
			// selectedCar holds the player's place index set by drawRankList on the results
			// screen, so it is shown one-based and place 0 picks text 45.
			g.drawString(getText((byte) 41, (byte) 0) + " " + Integer.toString(selectedCar + 1), screenWidth / 2, base, 17);
			g.drawString(getText((byte) 42, (byte) 0), screenWidth / 2, base + itemH, 17);
			String result = selectedCar == 0 ? getText((byte) 45, (byte) 0) : getText((byte) 44, (byte) 0);
			g.drawString(getText((byte) 43, (byte) 0), screenWidth / 2, base + itemH * 2, 17);
			g.drawString(result, screenWidth / 2, base + itemH * 3, 17);
		}
		if (stateTicks == 5)
			playJingle(finalTimeText, 0);
		// Ticks with remainder 5 to 7 of 8 show the title text and the others clear its box, so
		// the title blinks with an 8-tick period.
		if (stateTicks % 8 > 4)
		{
			g.setColor(0xFF000000);
			g.drawString(getText((byte) 40, (byte) 0), screenWidth / 2, top + (titleH - fontHeight >> 1), 17);
			return;
		}
		g.setColor(0xFF88BBBB);
		g.fillRect(3, top + 1, screenWidth - 4 - 1, titleH - 2);
	}

	/**
	* Dibuja la pantalla de carrera.
	*/
	private void drawRaceScreen(Graphics g)
	{
		if (pauseState != 0)
		{
			drawPause(g);
			return;
		}
		// The scoreboard frame and the fixed lap and racer totals are drawn only once per race,
		// after startRace sets redrawBackground.
		if (redrawBackground)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFF006677);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawSprite(currentGraphics, scoreboardSprite, 0, 0, 0, 20, 0);
			drawDigit(totalLaps, (short) 77, (short) 12);
			drawDigit(RacerCar.racerCount, (short) 112, (short) 12);
			redrawBackground = false;
		}
		drawScene(g);
		// Cars are clipped to the 112x128 view at (10,40), the same area drawScene blits the frame
		// into.
		g.setClip(10, 40, 112, 128);
		for (int i = 0; i < RacerCar.racerCount; i++)
		{
			cars[i].draw(g);
			cars[i].drawEffects();
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		drawHud(g);
		drawFlash(g);
		// Lights show for the first 34 ticks; tick starts race logic after tick 30.
		if (stateTicks < 34)
		{
			drawCountdownLights(g);
			return;
		}
		// recoverTimer counts down after the race ends: above 50 a banner shows, from 31 to 50
		// (with modeFlag 0) the best lap shows, and at 1 updateRace requests the results screen.
		if (RacerCar.recoverTimer > 50)
		{
			if (modeFlag == 1)
				drawShadowText(getText((byte) 38, (byte) 0), g, 0xFFFFDD00, (short) 74);
			else
				drawShadowText(getText((byte) 13, (byte) 0) + " " + getText((byte) 16, (byte) 0), g, 0xFFFFDD00, (short) 74);
			return;
		}
		if (RacerCar.recoverTimer > 30 && RacerCar.recoverTimer <= 50 && modeFlag == 0)
		{
			drawShadowText(getText((byte) 47, (byte) 0), g, 0xFFFFDD00, (short) 70);
			String pad = cars[0].bestLapTime % 60000 < 10000 ? "0" : "";
			drawShadowText(Integer.toString(cars[0].bestLapTime / 60000) + "'" + pad + Integer.toString(cars[0].bestLapTime % 60000 / 1000) + "''"
					+ Integer.toString(cars[0].bestLapTime % 1000 / 100), g, 0xFFFFFFFF, (short) 100);
		}
	}

	/**
	* Dibuja el fondo de título.
	*/
	private void drawTitleBackground()
	{
		drawSprite(currentGraphics, menuSprite, 0, 0, 0, 20, 0);
	}

	/**
	* Dibuja la pantalla Splash.
	*/
	private void drawSplash(Graphics g)
	{
		// Fills the screen with background tiles using frames 2 to 5 in turn, each row starting
		// two frames later than the one above, then draws a line every 2 pixels.
		int frameBase = stateTicks % 4;
		int period = randomInt(15) + 1;
		int shake = stateTicks % period * 2 / period;
		int row = 0;
		int y = 0;
		// rects of length 2 means one size for all frames; otherwise entries 8 and 9 are the width
		// and height of frame 2, following drawFrame's four-shorts-per-frame layout.
		while (row < screenHeight / (bgSprite.rects.length == 2 ? bgSprite.rects[1] : bgSprite.rects[9]) + 1)
		{
			int frame;
			if ((frame = frameBase + row % 2 * 2) >= 4)
				frame = 0;
			int col = 0;
			int x = 0;
			while (col < screenWidth / (bgSprite.rects.length == 2 ? bgSprite.rects[0] : bgSprite.rects[8]) + 1)
			{
				drawSprite(currentGraphics, bgSprite, 2 + frame, x, y, 20, 0);
				if (++frame >= 4)
					frame = 0;
				col++;
				x += bgSprite.rects.length == 2 ? bgSprite.rects[0] : bgSprite.rects[8];
			}
			row++;
			y += bgSprite.rects.length == 2 ? bgSprite.rects[1] : bgSprite.rects[9];
		}
		g.setColor(153, 170, 0);
		for (int line = 0; line < screenHeight / 2; line++)
			g.fillRect(0, line * 2, screenWidth, 1);
		int cx = screenWidth - (bgSprite.rects.length == 2 ? bgSprite.rects[0] : bgSprite.rects[0]) >> 1;
		// The two overlay frames jitter by random multiples of shake and are skipped on ticks
		// divisible by a random period, so they flicker.
		if (stateTicks % (30 + randomInt(5)) != 0)
		{
			int cy = screenHeight >> 1;
			short h = bgSprite.rects.length == 2 ? bgSprite.rects[1] : bgSprite.rects[1];
			drawSprite(currentGraphics, bgSprite, 0, cx + randomInt(4) * shake, cy - (h >> 1) + randomInt(3) * shake, 20, 0);
		}
		if (stateTicks % (20 + randomInt(6)) != 0)
		{
			int cx2 = cx + (bgSprite.rects.length == 2 ? bgSprite.rects[0] : bgSprite.rects[0]) - (bgSprite.rects.length == 2 ? bgSprite.rects[0] : bgSprite.rects[4]);
			int cy = screenHeight >> 1;
			short h = bgSprite.rects.length == 2 ? bgSprite.rects[1] : bgSprite.rects[5];
			drawSprite(currentGraphics, bgSprite, 1, cx2 + randomInt(2) * shake, cy + h + randomInt(1) * shake, 20, 0);
		}
	}

	/**
	* Dibuja el loading durante la carga.
	*/
	private void drawLoading(Graphics g)
	{
		if (stateTicks == 0)
			drawTitleBackground();
		// loadStage runs from 5 to 0, so progress reads steps 1 to 6 of 6, e.g. stage 3 shows 3 of
		// 6.
		drawProgressBar(g, getText((byte) 2, (byte) 0), 5 - loadStage + 1, 6);
	}

	/**
	* Dibuja la barra de progreso de carga.
	*/
	private void drawProgressBar(Graphics g, String text, int step, int maxProgress)
	{
		g.setColor(0xFF555555);
		g.fillRect(0, 156, screenWidth, screenHeight - 156);
		g.setColor(0);
		g.fillRect(0, 156, screenWidth, 1);
		fontSprite.flags[0] = 3;
		drawText(text, 2, 156 + (screenHeight - 156 - fontSprite.rects[1] - (fontSprite.rects[1] - 13) >> 1), 4);
		// The bar fills the space right of the label. E.g. barW 60 at step 3 of 6 gives fill 30
		// and a red inner bar 28 px wide.
		int barX = 2 + textWidth(text) + 2;
		int barY = 156 + (screenHeight - 156 - 6 >> 1);
		int barW = screenWidth - 2 - barX;
		int fill = step * barW / maxProgress;
		g.setColor(0);
		g.fillRect(barX, barY, barW, 6);
		g.setColor(0xFFFF0000);
		g.fillRect(barX + 1, barY + 1, fill - 2, 4);
	}

	/**
	* Dibuja el menú.
	*/
	private void drawMenu(Graphics g)
	{
		if (menuState == 0)
		{
			drawMenuList(g);
			return;
		}
		if (menuState == 1)
			drawMenuPage(g);
	}

	/**
	* Dibuja una página de ayuda.
	*/
	private void drawMenuPage(Graphics g)
	{
		byte startIdx = 0;
		// A page's first line index is the sum of the line counts of earlier pages. That first
		// line is centred as a title, and the up and down marks show while earlier or later pages
		// exist (pages 0 to 3).
		for (int i = 0; i < helpPage; i++)
			startIdx += helpPageLines[i];
		if (stateTicks == 1)
		{
			drawInfoBar(g, (byte) 7, (byte) 8, (byte) 4);
			drawText(getText(startIdx, (byte) 2), screenWidth / 2, 29, 1);
			for (int j = 0; j < helpPageLines[helpPage] - 1; j++)
				drawText(getText((byte) (startIdx + j + 1), (byte) 2), 4, 29 + 13 * (j + 1), 4);
		}
		if (helpPage > 0 && stateTicks >= 1)
			drawText("^", screenWidth / 2, 156, 1);
		if (helpPage < 3 && stateTicks >= 1)
			drawText("_", screenWidth / 2, 161, 1);
	}

	/**
	* Dibuja la lista del menú.
	*/
	private void drawMenuList(Graphics g)
	{
		if (stateTicks == 1)
		{
			drawTitleBackground();
		}
		if (stateTicks >= 1)
		{
			// The strip is drawn only while no select key is waiting in lastKey, so the frame
			// where a choice is made leaves the old bar on screen.
			if (lastKey == 0)
			{
				// Centra la opción elegida en la copia central de la tira de opciones
				anchorX = (short) (screenWidth / 2);
				for (int i = 0; i < menuSizes[menuId]; i++)
				{
					anchorX -= labelWidths[i];
				}
				for (int i = 0; i < menuIndex; i++)
				{
					anchorX -= labelWidths[i];
				}
				anchorX -= labelWidths[menuIndex] / 2 - textWidth("-") / 2;
				g.setColor(0xFF555555);
				g.fillRect(0, 156, screenWidth, screenHeight - 156);
				// Image 1 draws the scrolling strip and image 0 draws the selected entry framed by
				// "<" and ">" on top of it.
				fontSprite.flags[0] = 4;
				drawText(menuLabelText, anchorX, 156 + (screenHeight - 156 - fontSprite.rects[1] - (fontSprite.rects[1] - 13) >> 1), 4);
				fontSprite.flags[0] = 3;
				int index = 0;
				for (int i = 0; i < menuId; i++)
				{
					index += menuSizes[i];
				}
				int sumValue = 0;
				for (int i = 0; i < menuSizes.length; i++)
				{
					sumValue += menuSizes[i];
				}
				String menu = "<" + getText((byte) (index + menuIndex), (byte) 1);
				if (menuId == 1)
				{
					if (menuIndex == 1)
						menu = menu + getText((byte) (sumValue + MainClass.instance.soundMode), (byte) 1);
					if (menuIndex == 0)
						menu = menu + getText((byte) (sumValue + MainClass.instance.gameMode), (byte) 1);
					if (menuIndex == 2)
						menu = menu + " " + Integer.toString(MainClass.instance.difficulty);
				}
				drawText(menu + ">", screenWidth / 2 - (labelWidths[menuIndex] + textWidth("-")) / 2,
						156 + (screenHeight - 156 - fontSprite.rects[1] - (fontSprite.rects[1] - 13) >> 1), 4);
			}
			g.setColor(0);
			g.fillRect(0, 156, screenWidth, 1);
			g.fillRect(0, 156, 20, screenHeight - 156);
			// lastKeyPressed lights the left or right soft-key box for the one frame after a
			// press, then is cleared.
			if (lastKeyPressed == -1 || lastKeyPressed == -26)
			{
				g.setColor(0xFF006677);
				g.fillRect(1, 157, 18, screenHeight - 156 - 2);
			}
			g.setColor(0);
			g.fillRect(screenWidth - 20, 156, 20, screenHeight - 156);
			if (lastKeyPressed == -4 || lastKeyPressed == -26)
			{
				g.setColor(0xFF006677);
				g.fillRect(screenWidth - 19, 157, 18, screenHeight - 156 - 2);
			}
			lastKeyPressed = 0;
			drawText(getText((byte) 9, (byte) 0), 10, 156 + (screenHeight - 156 - fontSprite.rects[1] - (fontSprite.rects[1] - 13) >> 1), 1);
			drawText(getText((byte) 9, (byte) 0), screenWidth - 10, 156 + (screenHeight - 156 - fontSprite.rects[1] - (fontSprite.rects[1] - 13) >> 1), 1);
		}
	}

	/**
	* Dibuja la pantalla de la pausa.
	*/
	private void drawPause(Graphics g)
	{
		if (pauseState != 0)
		{
			g.setColor(0);
			// Two rows lineHeight+4 tall; the highlighted row follows pauseSelect, 0 for the first
			// entry and 1 for the second.
			g.fillRect(16, 74, 99, (lineHeight + 4) * 2 + 2);
			g.setColor(0xFF555555);
			g.fillRect(17, 75, 97, (lineHeight + 4) * 2);
			g.setColor(0xFF006677);
			g.fillRect(17, 75 + pauseSelect * (lineHeight + 4), 97, lineHeight + 4);
			g.setFont(smallFont);
			g.setColor(0xFFFFFFFF);
			g.drawString(getText((byte) 0, (byte) 0), screenWidth / 2, 77, 17);
			g.drawString(getText((byte) 1, (byte) 0), screenWidth / 2, 75 + (lineHeight + 4) + 2, 17);
		}
	}

	/**
	* Dibuja la lista de posiciones o de puntos.
	*/
	private void drawRankList(Graphics g, byte mode, short top, byte disableId)
	{
		// Mode 0 lists cars by rank with best lap (raceMode 0) or total time; mode 1 lists them by
		// startRank with points. Row spacing is (176-(27+lineHeight)-2)/6, e.g. 22 px for
		// lineHeight 12.
		for (byte i = 0; i < RacerCar.racerCount; i++)
		{
			byte id;
			int t;
			if (mode == 0)
			{
				id = RacerCar.rank[i];
				t = raceMode == 0 ? cars[id].bestLapTime : cars[id].totalTime;
			}
			else
			{
				id = RacerCar.startRank[i];
				t = cars[id].score;
			}
			// disableId 1 draws every row; 0 redraws only the player's row, used each tick for the
			// blinking record text.
			if (id == 0)
			{
				if (disableId == 0)
				{
					g.setColor(0xFF003333);
					g.fillRect(2, top + i * ((176 - (26 + lineHeight + 1) - 2) / 6) - fontHeight, 98, fontHeight);
				}
				g.setColor(0xFFFFDD00);
				// The player's row index is stored as selectedCar, which the final screen reads as
				// the finishing place.
				selectedCar = i;
			}
			else
				g.setColor(0xFFFFFFFF);
			String place = Integer.toString(i + 1) + " ";
			if (raceMode == 0)
				place = "";
			if (id == 0 && showFeedback && stateTicks % 8 < 4 && mode == 0)
				g.drawString(place + getText((byte) 11, (byte) 0), 7, top + i * ((176 - (26 + lineHeight + 1) - 2) / 6), 36);
			else if (disableId == 1 || id == 0)
			{
				g.drawString(place + getText(id, (byte) 3), 7, top + i * ((176 - (26 + lineHeight + 1) - 2) / 6), 36);
				drawTime((short) 94, (short) (top + i * ((176 - (26 + lineHeight + 1) - 2) / 6)), t, g, mode, 40);
			}
		}
	}

	/**
	* Dibuja la pantalla de resultados.
	*/
	private void drawSetup(Graphics g)
	{
		g.setFont(smallFont);
		if (stateTicks == 1)
		{
			// The record check runs once, on the first drawn tick of the results screen, since it
			// may store and save a new best time.
			showFeedback = checkLapRecord();
			g.setColor(0xFF006677);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFF003333);
			g.fillRect(103, 162, 28, 13);
			g.setFont(smallFont);
			g.setColor(0xFFFFFFFF);
			g.drawRect(1, 26, 99, lineHeight - 1);
			g.drawRect(1, 26 + lineHeight + 1, 99, 176 - (26 + lineHeight + 1) - 1);
			g.drawRect(102, 161, 29, 14);
			g.drawRect(102, 26, 29, 26 + lineHeight + 1 + (176 - (26 + lineHeight + 1)) - 15 - 26 - 1 - 1);
			g.setColor(0xFF000000);
			g.drawLine(0, 25, screenWidth, 25);
			g.setColor(0xFFFFDD00);
			g.drawLine(0, 24, screenWidth, 24);
			g.setColor(0xFF003333);
			g.fillRect(2, 26 + lineHeight + 1 + 1, 98, 176 - (26 + lineHeight + 1) - 2);
			g.setClip(103, 27, 28, 26 + lineHeight + 1 + (176 - (26 + lineHeight + 1)) - 15 - 26 - 1 - 2);
			int yy;
			if ((yy = 27 - ((carSelectSprite.rects.length == 2 ? carSelectSprite.rects[1] : carSelectSprite.rects[1])
					- (26 + lineHeight + 1 + (176 - (26 + lineHeight + 1)) - 15 - 26 - 1) - 2 >> 1))
					+ (carSelectSprite.rects.length == 2 ? carSelectSprite.rects[1] : carSelectSprite.rects[1])
					< 26 + (26 + lineHeight + 1 + (176 - (26 + lineHeight + 1)) - 15 - 26 - 1))
			{
				yy = 26 + (26 + lineHeight + 1 + (176 - (26 + lineHeight + 1)) - 15 - 26 - 1)
						- (carSelectSprite.rects.length == 2 ? carSelectSprite.rects[1] : carSelectSprite.rects[1]);
			}
			drawSprite(currentGraphics, carSelectSprite, 0,
					103 - ((carSelectSprite.rects.length == 2 ? carSelectSprite.rects[0] : carSelectSprite.rects[0]) - 30 - 2 >> 1), yy, 20, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawText(getText((byte) 9, (byte) 0), 117, 175, 33);
			int color = 0xFF88BBBB;
			int textHead = 36;
			// sound holds the header text index, chosen by mode: time attack, single race, one-lap
			// pass, race results or the points page.
			int sound;
			if (raceMode == 0)
			{
				sound = 65;
				drawRankList(g, (byte) 0, (short) 55, (byte) 1);
			}
			else if (raceMode == 1)
			{
				sound = 33;
				drawRankList(g, (byte) 0, (short) (26 + lineHeight + 1 + 1 + 2 + ((176 - (26 + lineHeight + 1) - 2) / 6 >> 1) + (lineHeight >> 1)), (byte) 1);
			}
			else if (modeFlag == 1)
			{
				sound = 32;
				drawRankList(g, (byte) 0, (short) (26 + lineHeight + 1 + 1 + 2 + ((176 - (26 + lineHeight + 1) - 2) / 6 >> 1) + (lineHeight >> 1)), (byte) 1);
			}
			else if (standingsPage == 0)
			{
				sound = 33;
				drawRankList(g, (byte) 0, (short) (26 + lineHeight + 1 + 1 + 2 + ((176 - (26 + lineHeight + 1) - 2) / 6 >> 1) + (lineHeight >> 1)), (byte) 1);
				// In multi-race mode the player's total time is kept per track when the race
				// results page is first shown.
				savedTimes[selectedTrack] = cars[0].totalTime;
			}
			else
			{
				color = 0xFFFFDD00;
				sound = 34;
				textHead = 37;
				drawRankList(g, (byte) 1, (short) (26 + lineHeight + 1 + 1 + 2 + ((176 - (26 + lineHeight + 1) - 2) / 6 >> 1) + (lineHeight >> 1)), (byte) 1);
				showFeedback = false;
			}
			g.setColor(color);
			g.fillRect(2, 27, 98, lineHeight - 2);
			drawText(getText((byte) sound, (byte) 0), 2, 19, 36);
			g.setColor(0xFF000000);
			g.drawString(getText((byte) 35, (byte) 0), 3, 26 + (lineHeight >> 1) - (lineHeight >> 1), 20);
			g.drawString(getText((byte) textHead, (byte) 0), 94, 26 + (lineHeight >> 1) - (lineHeight >> 1), 24);
		}
		// While a record was set, the player's row is redrawn every tick to blink, and the record
		// jingle plays on tick 3.
		if (showFeedback)
		{
			drawRankList(g, (byte) 0, (short) (26 + lineHeight + 1 + 1 + 2 + ((176 - (26 + lineHeight + 1) - 2) / 6 >> 1) + (lineHeight >> 1)), (byte) 0);
			if (stateTicks == 3)
				playJingle(alertText, 1);
		}
	}

	/**
	* Dibuja la pantalla que está actualmente activa.
	*/
	private synchronized void renderScreen(Graphics g)
	{
		// Drawing helpers draw through currentGraphics, so it must be set before any of them run.
		currentGraphics = g;
		if (screenState == 7)
		{
			drawSplash(g);
			return;
		}
		if (screenState == 2)
		{
			drawLoading(g);
			return;
		}
		if (screenState == 1)
		{
			drawMenu(g);
			return;
		}
		if (screenState == 3)
		{
			drawTrackSelect(g);
			return;
		}
		if (screenState == 5)
		{
			drawCarSelect(g);
			return;
		}
		if (screenState == 9)
		{
			drawSetup(g);
			return;
		}
		if (screenState == 8)
		{
			drawMessageScreen(g);
			return;
		}
		if (screenState == 4)
			drawRaceScreen(g);
	}

	/**
	* Dibuja la pantalla de selección de pista.
	*/
	private void drawTrackSelect(Graphics g)
	{
		if (stateTicks == 1)
		{
			g.setColor(0xFF006677);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFFFF);
			g.drawRect(2, 36, 54, 60);
			g.drawRect(2, 100, 125, screenHeight - 13 - 4 - 100 - 3 - 1);
			g.drawRect(121, 36, 6, 60);
			g.setColor(0xFF003333);
			g.fillRect(122, 37, 6, 60);
			g.setColor(0xFF000000);
			g.drawLine(0, 25, screenWidth, 25);
			g.drawLine(0, screenHeight - 13 - 4, screenWidth, screenHeight - 13 - 4);
			g.setColor(0xFFFFDD00);
			g.drawLine(0, 26, screenWidth, 26);
			g.drawLine(0, screenHeight - 13 - 4 + 1, screenWidth, screenHeight - 13 - 4 + 1);
			drawText(getText((byte) 4, (byte) 0), screenWidth - 1, screenHeight, 40);
			if (raceMode < 2)
				drawText(getText((byte) 14, (byte) 0), 2, 19, 36);
			else if (modeFlag == 1)
				drawText(getText((byte) 30, (byte) 0), 2, 19, 36);
			else
				drawText(getText((byte) 29, (byte) 0), 2, 19, 36);
		}
		if (stateTicks >= 1)
		{
			g.setFont(smallFont);
			// raceMode 0 and 1 show the track under the cursor; multi-race mode shows
			// selectedTrack, which setScreen advances.
			byte iconTrack = raceMode < 2 ? trackSelect : selectedTrack;
			if (menuDirty == 1)
			{
				menuDirty = 0;
				g.setColor(0xFF003333);
				g.fillRect(3, 37, 53, 59);
				g.fillRect(3, 101, 124, screenHeight - 13 - 4 - 100 - 3 - 2);
				if (raceMode < 2)
				{
					drawText("^", 47, 34, 20);
					drawText("_", 47, 95, 36);
				}
				// baseTrack is the first track of the group of three holding iconTrack, used to
				// draw that group's three flags.
				int baseTrack = iconTrack / 3 * 3;
				if (isUnlocked(iconTrack))
				{
					g.setColor(0xFF006677);
					g.fillRect(57, 36, screenWidth - 57, 61);
					drawSprite(currentGraphics, cartSprite, iconTrack % 3, iconTrack / 3, 57 + (screenWidth - 57 >> 1) - 28, 46, 20, 0);
					g.setColor(0xFF006677);
					g.fillRect(0, screenHeight - 13, (screenWidth >> 1) + 0, screenHeight - (screenHeight - 13));
					drawText(getText((byte) 15, (byte) 0), 1, screenHeight, 36);
					g.setColor(0xFFFFFFFF);
					drawTime((short) 6, (short) (100 + (screenHeight - 13 - 4 - 100 - 3) - 6),
							MainClass.scores[(MainClass.instance.difficulty >> 1) - 1][iconTrack], g, (byte) 0, 36);
				}
				else
				{
					g.setColor(0xFFFFFFFF);
					g.drawString("-----", 6, 100 + (screenHeight - 13 - 4 - 100 - 3) - 6, 36);
				}
				for (int t = 0; t < 3; t++)
				{
					drawSprite(currentGraphics, flagSprite, baseTrack + t, 5, 41 + 19 * t, 20, 0);
				}
				fontSprite.flags[0] = 4;
				for (int t = 0; t < 3; t++)
				{
					if (iconTrack != t)
						drawText(getText((byte) (52 + t + iconTrack / 3 * 3), (byte) 0), 23, 52 + 19 * t, 36);
				}
				fontSprite.flags[0] = 3;
				drawText(getText((byte) (52 + iconTrack), (byte) 0), 23, 52 + 19 * (iconTrack % 3), 36);
				drawText(getText((byte) 31, (byte) 0), 6, 120, 36);
			}
			// The preview car turns one frame per tick through 32 headings.
			cars[0].displayHeading = (byte) (stateTicks & 0x1f);
			drawCarIcon(g);
			if (!isUnlocked(iconTrack))
			{
				g.setColor(0xFF006677);
				g.fillRect(57, 36, screenWidth - 57, 61);
				g.fillRect(1, screenHeight - 13, (screenWidth >> 1) + 0, screenHeight - (screenHeight - 13));
				if (stateTicks % 6 < 3)
				{
					g.setColor(0xFFFFFFFF);
					g.drawString(getText((byte) 3, (byte) 0), 57 + (screenWidth - 57 >> 1), 60, 33);
					g.drawString(getText((byte) 5, (byte) 0), 57 + (screenWidth - 57 >> 1), 84, 33);
					drawText(getText((byte) 6, (byte) 0), 1, screenHeight, 36);
				}
			}
		}
	}

	/**
	* Dibuja la pantalla de ajustes de la carrera.
	*/
	private void drawCarSelect(Graphics g)
	{
		// boxesSprite's height is split into three equal option rows, and top centres the image
		// between the header and footer lines.
		int top = 21 + (screenHeight - 13 - 4 - 15 - (boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) >> 1);
		g.setFont(smallFont);
		if (stateTicks == 0)
		{
			g.setColor(0xFF006677);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawSprite(currentGraphics, boxesSprite, 0, 2, top, 20, 0);
			drawText(getText((byte) 17, (byte) 0), 2, 19, 36);
			g.setColor(0xFF000000);
			g.drawLine(0, 25, screenWidth, 25);
			g.drawLine(0, screenHeight - 13 - 4, screenWidth, screenHeight - 13 - 4);
			g.setColor(0xFFFFDD00);
			g.drawLine(0, 26, screenWidth, 26);
			g.drawLine(0, screenHeight - 13 - 4 + 1, screenWidth, screenHeight - 13 - 4 + 1);
			drawText(getText((byte) 26, (byte) 0), screenWidth - 1, screenHeight, 40);
			drawText(getText((byte) 27, (byte) 0), 1, screenHeight, 36);
			g.setColor(0xFFFFFFFF);
			g.drawRect(2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4,
					top + (boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 - ((boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 >> 1) - 11,
					128 - (2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4) - 1, 22);
			g.drawRect(2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4,
					top + (boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 - ((boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 >> 1) - 11
					+ (boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3,
					128 - (2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4) - 1, 22);
			g.drawRect(2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4,
					top + (boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 - ((boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 >> 1) - 11
					+ (boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 * 2,
					128 - (2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4) - 1, 22);
		}
		// Unselected rows are cleared and the row at optionIndex is filled red; tick sets
		// menuDirty whenever the cursor or a value changes.
		if (menuDirty == 1)
		{
			menuDirty = 0;
			for (int i = 0; i < 3; i++)
			{
				if (optionIndex != i)
				{
					g.setColor(0xFF003333);
					g.fillRect(2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4 + 1,
							top + (boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3
							- ((boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 >> 1) - 11 + 1
							+ i * ((boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3),
							128 - (2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4) - 2, 21);
				}
			}
			g.setColor(0xFFCC0000);
			g.fillRect(2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4 + 1,
					top + (boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3
					- ((boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 >> 1) - 11 + 1
					+ optionIndex * ((boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3),
					128 - (2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4) - 2, 21);
		}
		drawText(getText((byte) (21 + RacerCar.trackId), (byte) 0),
				2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4 + (128 - (2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4) >> 1),
				top + (boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 - ((boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 >> 1) - 11 + 11 + 6, 33);
		drawText(getText((byte) (24 + RacerCar.gameMode), (byte) 0),
				2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4 + (128 - (2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4) >> 1),
				top + (boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 - ((boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 >> 1) - 11 + 11 + 6
				+ (boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3, 33);
		// difficulty 0 to 3 is shown as 25 to 100 percent, e.g. 1 gives 50%.
		drawText(Integer.toString((RacerCar.difficulty + 1) * 25) + "%",
				2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4 + (128 - (2 + (boxesSprite.rects.length == 2 ? boxesSprite.rects[0] : boxesSprite.rects[0]) + 4) >> 1),
				top + (boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 - ((boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 >> 1) - 11 + 11 + 6
				+ (boxesSprite.rects.length == 2 ? boxesSprite.rects[1] : boxesSprite.rects[1]) / 3 * 2, 33);
	}

	/**
	* Dibuja el semáforo de salida.
	*/
	private void drawCountdownLights(Graphics g)
	{
		byte lt;
		// lt is how many lights use frame 0: ticks 4-9 give 3, 10-15 give 2, 16-21 give 1, 22-27
		// give 0, and other ticks give 4. Frame 0 lights fill from the left and frame 1 lights
		// from the right.
		if (stateTicks >= 4 && stateTicks <= 27)
			lt = (byte) (4 - ((stateTicks - 4) / 6 + 1));
		else
			lt = 4;
		for (byte i = 0; i < lt; i++)
			drawSprite(currentGraphics, trafficLightSprite, 0, 50 + i * 8, 40, 20, 0);
		byte off = (byte) (4 - lt);
		for (byte i = 0; i < off; i++)
			drawSprite(currentGraphics, trafficLightSprite, 1, 74 - i * 8, 40, 20, 0);
	}

	public static final void playJingle(String m, int loop)
	{
		// Music plays only when gameMode is 1 and the game is not paused.
		if (MainClass.instance.gameMode == 1 && pauseState == 0)
		{
			MainClass.playMusic(m);
		}
	}

	public static final void vibrate(int period)
	{
		if (MainClass.instance.soundMode == 1 && pauseState == 0)
		{
			// A new vibration is ignored until the previous one's length plus 50 ms has passed,
			// and periods below 50 ms are raised to 50.
			if (System.currentTimeMillis() - vibrate_time < vibrate_length + 50)
				return;
			if (period < 50)
				period = 50;
			try
			{
				vibrate_time = System.currentTimeMillis();
				vibrate_length = period;
				Display.getDisplay(MainClass.instance).vibrate(period);
			}
			catch (IllegalStateException e)
			{
				// If vibrate throws IllegalStateException, the stored length is cleared and
				// vibration is switched off.
				vibrate_length = 0;
				Display.getDisplay(MainClass.instance).vibrate(0);
			}
		}
	}

	/**
	* Dibuja texto con la fuente de mapa de bits.
	*/
	private void drawText(String string, int x, int y, int anchor)
	{
		byte[] s = string.getBytes();
		int w = textWidth(string);
		// Anchor bits follow Graphics: RIGHT (8) shifts left by the full width and HCENTER (1) by
		// half. Any y without BOTTOM (32) is moved down by one glyph height, since glyphs are
		// drawn 13 px above y.
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			x -= w;
		else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			x -= w / 2;
		if ((anchor & Graphics.BOTTOM) != Graphics.BOTTOM)
			y += fontSprite.rects[1];
		for (int i = 0; i < string.length(); i++)
		{
			short code;
			short c;
			// Bytes above 127 come out negative, and code+256-192 indexes accentMap, so byte 0xE1
			// reads entry 33. ASCII glyphs are the code minus 32, e.g. 'A' is glyph 33. The loop
			// assumes one byte per character.
			if ((code = (short) s[i]) < 0)
				c = (short) accentMap[code + 256 - 192];
			else
				c = (short) (code - 32);
			if (x > -10 || x < screenWidth)
				drawSprite(currentGraphics, fontSprite, c, fontSprite.flags[0] == 3 ? 0 : 1, x, y - 13, 20, 0);
			x += charWidths[c];
		}
	}

	/**
	* Actualiza el aviso de la flecha.
	*/
	private void updateKeys()
	{
		// Bit 0 of keyFrame clears the warning and is then reset. When keyFrame is 2 or 3 and car
		// 0's progress passes bonusLimit, the warning starts at step 1.
		if ((keyFrame & 1) == 1)
		{
			flashStep = 0;
			keyFrame &= 0xfe;
		}
		if (keyFrame >> 1 == 1 && flashStep == 0 && cars[0].progress > bonusLimit)
			flashStep = 1;
	}

	/**
	* Navega por las páginas de ayuda.
	*/
	private void handleMenuKeys()
	{
		// Code -4 leaves help for the main menu; up and down turn pages 0 to 3, and stateTicks
		// reset makes drawMenuPage repaint the page.
		if (lastKey == -4)
		{
			openMenu((byte) 0, menuDefaults[0]);
			lastKey = 0;
			stateTicks = 0;
			return;
		}
		if (keyCode == 50 && helpPage != 0)
		{
			helpPage--;
			keyCode = 0;
			stateTicks = 0;
			return;
		}
		if (keyCode == 56 && helpPage < 3)
		{
			helpPage++;
			keyCode = 0;
			stateTicks = 0;
		}
	}

	/**
	* Avanza un paso de la carrera.
	*/
	private void updateRace()
	{
		// Each tick moves all racing cars, updates the warning and re-sorts ranks before checking
		// the finish countdown.
		for (int i = 0; i < RacerCar.racerCount; i++)
		{
			cars[i].tick();
		}
		updateKeys();
		RacerCar.sortByOrder((byte) 1);
		RacerCar.sortRacers();
		if (RacerCar.recoverTimer != 0)
		{
			RacerCar.recoverTimer--;
			if (RacerCar.recoverTimer == 1)
			{
				// When the finish countdown reaches 1, each unfinished car gets its current lap
				// time plus a random 0 to 5000 ms added to its total. Ranks are then sorted again.
				for (byte i = 0; i < RacerCar.racerCount; i++)
				{
					if (cars[i].finished == 0)
						cars[i].totalTime += cars[i].lapTime + randomInt(50) * 100;
				}
				RacerCar.sortByOrder((byte) 0);
				// In multi-race mode races after the one-lap pass award racePoints by finishing
				// place and re-sort by score before the results screen.
				if (raceMode == 2 && modeFlag == 0)
				{
					cars[RacerCar.rank[0]].spinCount++;
					for (byte j = 0; j < RacerCar.racerCount; j++)
					{
						cars[RacerCar.rank[j]].score += racePoints[j];
					}
					RacerCar.sortByScore();
				}
				pendingAction = 9;
			}
		}
		// The camera is updated after the cars move, so drawScene scrolls to their new positions.
		updateTimers();
	}

	/**
	* Ejecuta la opción elegida del menú.
	*/
	private void selectMenuItem()
	{
		if (menuId == 0)
		{
			// Main menu entries in order: help, race type menu, options menu, quit.
			if (menuIndex == 0)
				openHelp();
			else if (menuIndex == 1)
				openMenu((byte) 2, menuDefaults[2]);
			else if (menuIndex == 2)
				openMenu((byte) 1, menuDefaults[1]);
			else if (menuIndex == 3)
				MainClass.quit();
			return;
		}
		if (menuId == 1)
		{
			if (menuIndex == 1)
			{
				// ~x & 1 flips 0 and 1, and openMenu with 127 rebuilds the labels to show the new
				// value while keeping the cursor.
				MainClass.instance.soundMode = (byte) (~MainClass.instance.soundMode & 1);
				openMenu((byte) 1, (byte) 127);
			}
			if (menuIndex == 0)
			{
				MainClass.instance.gameMode = (byte) (~MainClass.instance.gameMode & 1);
				openMenu((byte) 1, (byte) 127);
			}
			if (menuIndex == 2)
			{
				// Difficulty cycles 3, 5, 7, 3; startRace uses it as the lap count and the score
				// table row is (difficulty>>1)-1.
				MainClass.instance.difficulty += 2;
				if (MainClass.instance.difficulty > 7)
					MainClass.instance.difficulty = 3;
				openMenu((byte) 1, (byte) 127);
			}
			if (menuIndex == 3)
			{
				openMenu((byte) 0, menuDefaults[0]);
				MainClass.instance.saveRecord((byte) 0);
			}
			return;
		}
		if (menuId == 2)
		{
			// The race type menu index is the race mode, and only raceMode 1 starts with modeFlag
			// 0. Index 3 returns to the main menu, and the others advance to track select.
			raceMode = menuIndex;
			if (raceMode == 1)
				modeFlag = 0;
			else
				modeFlag = 1;
			if (menuIndex == 3)
			{
				openMenu((byte) 0, menuDefaults[0]);
				return;
			}
			pendingAction = 127;
		}
	}

	private void handleMenuNav()
	{
		if (menuState == 0)
		{
			// A waiting select key runs the highlighted entry; left or up and right or down move
			// the cursor with wrap-around.
			if (lastKey != 0)
			{
				selectMenuItem();
				lastKey = 0;
			}
			else if (keyCode == 52 || keyCode == 50) // izquierda
			{
				menuIndex--;
				if (menuIndex < 0)
					menuIndex = (byte) (menuSizes[menuId] - 1);
				anchorX += labelWidths[menuIndex] + textWidth("-");
				// Landing on the menu's default entry rebuilds the menu, which resets menuState
				// and the label strip.
				if (menuDefaults[menuId] == menuIndex)
					openMenu(menuId, menuDefaults[menuId]);
				keyCode = 0;
			}
			else if (keyCode == 54 || keyCode == 56) // derecha
			{
				anchorX -= labelWidths[menuIndex] + textWidth("-");
				menuIndex++;
				if (menuIndex > menuSizes[menuId] - 1)
					menuIndex = 0;
				if (menuDefaults[menuId] == menuIndex)
					openMenu(menuId, menuDefaults[menuId]);
				keyCode = 0;
			}
			return;
		}
		if (menuState == 1)
			handleMenuKeys();
	}

	/**
	* Gestiona el menú de pausa.
	*/
	private void handleBack()
	{
		if (lastKey != 0)
		{
			// The select key opens the pause menu during a race. Inside the menu, the second entry
			// goes to the main menu through pendingAction 1, and the first entry resumes.
			if (pauseState == 0)
			{
				pauseState = 127;
				pauseSelect = 0;
			}
			else
			{
				if (pauseSelect != 0)
				{
					openMenu((byte) 0, menuDefaults[0]);
					pendingAction = 1;
					pauseState = 0;
				}
				pauseState = 0;
				keyCode = 0;
			}
			lastKey = 0;
			return;
		}
		if (keyCode == 50 && pauseState != 0 && pauseSelect != 0)
		{
			pauseSelect = 0;
			keyCode = 0;
			return;
		}
		if (keyCode == 56 && pauseState != 0 && pauseSelect != 1)
		{
			pauseSelect = 1;
			keyCode = 0;
		}
	}

	/**
	* Avanza un fotograma de la lógica.
	*/
	private synchronized void tick()
	{
		// A pending screen change takes the whole tick; logic for the new screen starts on the
		// next one.
		if (pendingAction != 0)
		{
			setScreen(pendingAction);
			pendingAction = 0;
			return;
		}
		if (pauseState == 0)
		{
			stateTicks++;
			// Should stateTicks ever wrap to 0, it jumps to 5000 so the once-only branches for
			// ticks 0 to 5 do not fire again.
			if (stateTicks == 0)
				stateTicks = 5000;
		}
		if (screenState == 7)
		{
			if (stateTicks == 1)
				startTimeMillis = System.currentTimeMillis();
			if (stateTicks == 5)
				playJingle(titleText, 1);
			// The splash advances on its own after 11 seconds of wall time, measured from its
			// first tick.
			if (System.currentTimeMillis() - startTimeMillis > 11000L)
				pendingAction = 127;
			return;
		}
		if (screenState == 2)
		{
			if (stateTicks == 1)
				playJingle(messageText, 1);
			if (loadStage != 0)
				loadMenuImages();
			else
				pendingAction = 127;
			return;
		}
		if (screenState == 1)
		{
			handleMenuNav();
			return;
		}
		if (screenState == 4)
		{
			// Race logic and pause keys start after 30 ticks, while the starting lights are shown.
			if (stateTicks > 30)
			{
				handleBack();
				if (pauseState == 0)
					updateRace();
			}
			return;
		}
		if (screenState == 9)
		{
			// On results, -4 stops the record jingle and advances; setScreen decides whether that
			// means the menu, the next track, standings or the final screen.
			if (lastKey == -4)
			{
				MainClass.stopMusic(alertText);
				lastKey = 0;
				pendingAction = 127;
			}
			return;
		}
		if (screenState == 3)
		{
			handleTrackSelect();
			return;
		}
		if (screenState == 5)
		{
			// On race settings, up and down move between the three options with wrap-around. Code
			// -1 or -26 starts the race, and -4 cycles the highlighted value: trackId 0-2,
			// gameMode 0-1, difficulty 0-3.
			if (keyCode == 50)
			{
				keyCode = 0;
				optionIndex--;
				if (optionIndex < 0)
					optionIndex = 2;
				menuDirty = 1;
				return;
			}
			if (keyCode == 56)
			{
				keyCode = 0;
				optionIndex++;
				if (optionIndex > 2)
					optionIndex = 0;
				menuDirty = 1;
				return;
			}
			if (lastKey == -1 || lastKey == -26)
			{
				lastKey = 0;
				setScreen((byte) 127);
				return;
			}
			if (lastKey == -4)
			{
				lastKey = 0;
				menuDirty = 1;
				if (optionIndex == 0)
				{
					RacerCar.trackId++;
					if (RacerCar.trackId == 3)
						RacerCar.trackId = 0;
					return;
				}
				if (optionIndex == 1)
				{
					RacerCar.gameMode++;
					RacerCar.gameMode &= 1;
					return;
				}
				RacerCar.difficulty++;
				if (RacerCar.difficulty == 4)
					RacerCar.difficulty = 0;
			}
		}
	}

	private void handleTrackSelect()
	{
		// Only raceMode 0 and 1 let the player pick among tracks 0-2; multi-race mode keeps the
		// track chosen by setScreen.
		if (keyCode == 56 && raceMode < 2)
		{
			menuDirty = 1;
			keyCode = 0;
			trackSelect++;
			if (trackSelect == 3)
				trackSelect = 0;
			return;
		}
		if (keyCode == 50 && raceMode < 2)
		{
			menuDirty = 1;
			keyCode = 0;
			trackSelect--;
			if (trackSelect == -1)
				trackSelect = 2;
			return;
		}
		if (lastKey != -1 && lastKey != -26)
		{
			if (lastKey == -4)
			{
				lastKey = 0;
				if (!isUnlocked(trackSelect))
				{
					trackSelect = 0;
					selectedTrack = 0;
				}
				openMenu((byte) 0, menuDefaults[0]);
				pendingAction = 1;
			}
			return;
		}
		// Code -1 or -26 confirms: the cursor becomes selectedTrack, except in multi-race mode,
		// and setScreen(127) moves to settings or starts the race.
		lastKey = 0;
		if (raceMode < 2)
			selectedTrack = trackSelect;
		setScreen((byte) 127);
	}

	/**
	* Prepara la franja derecha cuando la vista va a la derecha.
	*/
	private void prepareRightStrip()
	{
		// The view moved right, so new columns are needed at the right edge, starting at the last
		// tile boundary inside the kept area. E.g. cameraX 13, dx 5: viewWidthPx 107, subOffsetX
		// 107, colCount 1, startTileX 120.
		offsetX = -dx;
		int first = 8 - cameraX % 8;
		subOffsetX = first + (viewWidthPx - first) / 8 * 8;
		colCount = (112 - subOffsetX + 7) / 8;
		startTileX = Wrap1024(cameraX, subOffsetX);
	}

	/**
	* Devuelve un número aleatorio entre 0 y blocks.
	*/
	public static final int randomInt(int blocks)
	{
		// r is 0 to 99 and is split into buckets 101/(blocks+1) wide, with results above blocks
		// clamped. E.g. blocks 3 gives buckets of 25 and results 0-3; blocks 50 gives buckets of
		// 1, so r from 50 to 99 all return 50.
		int r = Math.abs(random.nextInt()) % 100;
		int v;
		if ((v = r / (101 / (blocks + 1))) > blocks)
			v = blocks;
		return v;
	}

	public final void run()
	{
		try
		{
			Thread.yield();
			Thread.sleep(1L);
		}
		catch (Exception e)
		{
		}
		frameStamp = System.currentTimeMillis();
		synchronized (this)
		{
			// Waits until 100 ms have passed since the last frame started, limiting the game to
			// about 10 ticks per second.
			if (frameStamp < frameTimeMillis + 100L)
			{
				try
				{
					wait(frameTimeMillis + 100L - frameStamp);
				}
				catch (Exception e)
				{
				}
			}
		}
		frameStamp = System.currentTimeMillis();
		frameTimeMillis = frameStamp;
		// Logic runs before repaint so each painted frame shows the state after this tick.
		// callSerially queues the next run after pending repaints.
		tick();
		repaint();
		if (MainClass.instance != null)
			Display.getDisplay(MainClass.instance).callSerially(this);
	}

	/**
	* Dibuja el fondo de la pista, redibujando sólo las franjas nuevas.
	*/
	private void drawScene(Graphics g)
	{
		cameraX = carDeltaX;
		cameraY = carDeltaY;
		// Wraps the camera into the world: values at or above the size are reduced by whole
		// multiples, while negatives get one size added, so they must be above -1024 and -2048.
		if (cameraX >= 1024)
			cameraX -= 1024 * (cameraX / 1024);
		else if (cameraX < 0)
			cameraX += 1024;
		if (cameraY >= 2048)
			cameraY -= 2048 * (cameraY / 2048);
		else if (cameraY < 0)
			cameraY += 2048;
		// A full redraw uses the base buffer set and draws a 15x17 tile grid, 120x136 px, which
		// covers the 112x128 view at any offset within a tile of up to 7 px.
		if (needRedraw)
		{
			backGraphics = backBuffer;
			auxGraphics = spareBuffer;
			tileGraphics = tileBuffer;
			spareGraphics = auxBuffer;
			frameImage = frameBuffer;
			frameImageBack = backFrameBuffer;
			tileGraphics.setClip(0, 0, frameImage.getWidth(), frameImage.getHeight());
			spareGraphics.setClip(0, 0, frameImageBack.getWidth(), frameImage.getHeight());
			drawTileRows(cameraX - cameraX % 8, cameraY - cameraY % 8, 15, 17, -cameraX % 8, -cameraY % 8, g);
			g.setClip(10, 40, 112, 128);
			g.drawImage(frameImage, 10, 40, 20);
			swapBuffers();
			needRedraw = false;
			tileGraphics.setClip(0, 0, frameImage.getWidth(), frameImage.getHeight());
			return;
		}
		// The area kept from the last frame is the view minus the distance moved; each sign
		// combination of dx and dy redraws only the exposed left or right columns and top or
		// bottom rows.
		viewHeightPx = 128 - Math.abs(dy);
		viewWidthPx = 112 - Math.abs(dx);
		if (dx <= 0)
		{
			prepareLeftStrip();
			if (dy <= 0)
			{
				prepareTopStrip();
				copyBackFrame();
				// Exposed columns are drawn full height (17 rows), and exposed rows only across
				// the remaining 15-colCount columns, so no tile is drawn twice.
				drawTileColumns(startTileX, startTileY, colCount, 17, subOffsetX, subOffsetY, g);
				drawTileRows(Wrap1024(startTileX, colCount * 8), startTileY, 15 - colCount, rowCount, subOffsetX + colCount * 8, subOffsetY, g);
				RacerCar.drawMarkers(tileGraphics);
			}
			else if (dy > 0)
			{
				prepareBottomStrip();
				copyBackFrame();
				drawTileColumns(startTileX, cameraY - cameraY % 8, colCount, 17, subOffsetX, -cameraY % 8, g);
				drawTileRows(Wrap1024(startTileX, colCount * 8), startTileY, 15 - colCount, rowCount, subOffsetX + colCount * 8, subOffsetY, g);
				RacerCar.drawMarkers(tileGraphics);
			}
			else
			{
				offsetY = 0;
				copyBackFrame();
				drawTileColumns(startTileX, cameraY - cameraY % 8, colCount, 17, subOffsetX, -cameraY % 8, g);
				RacerCar.drawMarkers(tileGraphics);
			}
		}
		else if (dx > 0)
		{
			prepareRightStrip();
			if (dy < 0)
			{
				prepareTopStrip();
				copyBackFrame();
				drawTileColumns(startTileX, startTileY, colCount, 17, subOffsetX, subOffsetY, g);
				drawTileRows(cameraX - cameraX % 8, startTileY, 15 - colCount, rowCount, -cameraX % 8, subOffsetY, g);
				RacerCar.drawMarkers(tileGraphics);
			}
			else if (dy > 0)
			{
				prepareBottomStrip();
				copyBackFrame();
				drawTileColumns(startTileX, cameraY - cameraY % 8, colCount, 17, subOffsetX, -cameraY % 8, g);
				drawTileRows(cameraX - cameraX % 8, startTileY, 15 - colCount, rowCount, -cameraX % 8, subOffsetY, g);
				RacerCar.drawMarkers(tileGraphics);
			}
			else
			{
				offsetY = 0;
				copyBackFrame();
				drawTileColumns(startTileX, cameraY - cameraY % 8, colCount, 17, subOffsetX, -cameraY % 8, g);
				RacerCar.drawMarkers(tileGraphics);
			}
		}
		else if (dy < 0)
		{
			prepareTopStrip();
			offsetX = 0;
			copyBackFrame();
			drawTileRows(cameraX - cameraX % 8, startTileY, 15, rowCount, -cameraX % 8, subOffsetY, g);
			RacerCar.drawMarkers(tileGraphics);
		}
		else if (dy > 0)
		{
			prepareBottomStrip();
			offsetX = 0;
			copyBackFrame();
			drawTileRows(cameraX - cameraX % 8, startTileY, 15, rowCount, -cameraX % 8, subOffsetY, g);
			RacerCar.drawMarkers(tileGraphics);
		}
		// The finished frame is blitted into the view, then the buffers are swapped so it becomes
		// the source for the next frame's shifted copy.
		g.setClip(10, 40, 112, 128);
		g.drawImage(frameImage, 10, 40, 20);
		swapBuffers();
		g.setClip(0, 0, screenWidth, screenHeight);
		tileGraphics.setClip(0, 0, frameImage.getWidth(), frameImage.getHeight());
	}

	/**
	* Prepara la pista y los coches para empezar la carrera.
	*/
	public final void startRace()
	{
		buildTrack(selectedTrack);
		// multi-race one-lap passes run a single lap; otherwise the lap count is the difficulty,
		// 3, 5 or 7, with totalDistance 8, 4 or 2.
		totalLaps = raceMode == 2 && modeFlag == 1 ? (byte) 1 : MainClass.instance.difficulty;
		RacerCar.totalDistance = 8;
		if (totalLaps == 5)
		{
			RacerCar.totalDistance = 4;
		}
		else if (totalLaps == 7)
		{
			RacerCar.totalDistance = 2;
		}
		if (raceMode == 0)
			RacerCar.racerCount = 1;
		else
			RacerCar.racerCount = 6;
		needRedraw = true;
		redrawBackground = true;
		for (byte i = 0; i < RacerCar.racerCount; i++)
		{
			// In raceMode 1 the player is placed in grid slot 5, behind cars 1 to 5. In multi-race
			// mode after the first race, the existing rank order decides the grid.
			if (raceMode == 1)
				RacerCar.rank[i] = (byte) (i == 5 ? 0 : i + 1);
			else if (raceMode != 2 || modeFlag == 1)
				RacerCar.rank[i] = i;
			if (raceMode != 0 && (raceMode != 2 || modeFlag != 1))
				cars[RacerCar.rank[i]].reset(gridPosition(selectedTrack, i, (byte) 0), gridPosition(selectedTrack, i, (byte) 1), RacerCar.rank[i], (byte) 16, i);
			else
				cars[i].reset(gridPosition(selectedTrack, 5, (byte) 0), gridPosition(selectedTrack, 5, (byte) 1), i, (byte) 16, (byte) 0);
		}
		// Running updateScroll and copying its result into lastDeltaX and lastDeltaY makes the
		// first frame's dx and dy zero, and the -1 HUD caches force every digit to draw.
		updateScroll();
		lastDeltaX = carDeltaX;
		lastDeltaY = carDeltaY;
		dx = 0;
		dy = 0;
		lastHundredths = -1;
		lastTensSeconds = -1;
		lastSeconds = -1;
		lastMinutes = -1;
		lastLapsToGo = -1;
		lastActiveCount = -1;
		bonusTimer = 0;
		RacerCar.recoverTimer = 0;
		RacerCar.lapsToGo = 31;
		// Outside raceMode 1, short races set lapsToGo lower by trackId: up to 3 laps gives 30 or
		// 29, and 5 laps on trackId 2 gives 30.
		if (raceMode != 1 || raceMode == 2 && modeFlag == 0)
		{
			if (totalLaps <= 3)
			{
				if (RacerCar.trackId == 1)
					RacerCar.lapsToGo = 30;
				else if (RacerCar.trackId == 2)
					RacerCar.lapsToGo = 29;
			}
			else if (totalLaps == 5 && RacerCar.trackId == 2)
				RacerCar.lapsToGo = 30;
		}
		flashStep = 0;
		keyFrame = 0;
	}

	/**
	* Dibuja un texto con sombra.
	*/
	private void drawShadowText(String text, Graphics g, int color, short y)
	{
		g.setFont(smallFont);
		g.setColor(0xFF000000);
		// The shadow copy sits 2 px right and 2 px lower than the coloured text drawn over it.
		g.drawString(text, screenWidth / 2 + 2, y + 9, 17);
		g.setColor(color);
		g.drawString(text, screenWidth / 2, y + 7, 17);
	}

	protected final void showNotify()
	{
	}

	public final synchronized void startThread()
	{
		// Only the first frame runs on this thread; run then re-queues itself through
		// Display.callSerially.
		gameThread = new Thread(this);
		gameThread.start();
	}

	private int textWidth(String s)
	{
		// Must match drawText glyph for glyph, since callers centre and right-align text with this
		// width.
		byte[] c = s.getBytes();
		int n = s.length();
		int w = 0;
		for (int j = 0; j < n; j++)
		{
			short code;
			short i;
			if ((code = (short) c[j]) < 0)
				i = (short) accentMap[code + 256 - 192];
			else
				i = (short) (code - 32);
			w += charWidths[i];
		}
		return w;
	}

	public static final int Unwrap1024(int sx, int dec)
	{
		int r;
		// Subtracts dec and adds 1024 at most once, e.g. 3-8 gives 1019; dec must be between 0 and
		// 1024.
		if ((r = sx - dec) < 0)
			r += 1024;
		return r;
	}

	public static final int Unwrap2048(int sy, int dec)
	{
		int r;
		// Same as Unwrap1024 with the 2048-pixel height.
		if ((r = sy - dec) < 0)
			r += 2048;
		return r;
	}

	/**
	* Intercambia el buffer.
	*/
	private void swapBuffers()
	{
		// The three pairs are exchanged together so the drawing Graphics and images keep matching;
		// the frame just shown becomes frameImageBack for copyBackFrame.
		Graphics tb = backGraphics;
		backGraphics = auxGraphics;
		auxGraphics = tb;
		Image tf = frameImage;
		frameImage = frameImageBack;
		frameImageBack = tf;
		Graphics tt = tileGraphics;
		tileGraphics = spareGraphics;
		spareGraphics = tt;
	}

	/**
	* Verifica por bloqueo de pista.
	*/
	private boolean isUnlocked(byte track)
	{
		// Returns true for every track.
		return true;
	}

	/**
	* Prepara la franja superior cuando la vista sube.
	*/
	private void prepareTopStrip()
	{
		// The view moved up, so new rows are needed at the top from subOffsetY, 0 to -7, down to
		// -dy. E.g. cameraY 13, dy -5: subOffsetY -5, rowCount 2, startTileY 8.
		offsetY = -dy;
		subOffsetY = -cameraY % 8;
		rowCount = (-subOffsetY - dy + 7) / 8;
		startTileY = Wrap2048(cameraY, subOffsetY);
	}
}
