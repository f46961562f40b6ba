package game;

import com.nokia.mid.ui.DirectGraphics;

/**
 * Draws car frames through the DirectGraphics that Racer.setGraphics hands on. A frame number counts
 * 32 headings; mirrorFrames gives the sheet frame (0..16) and the flip for it. The frame is centred on
 * (x + 4, y + 40): x and y are race view coordinates, and the view stands at (4, 40) on the screen.
 */
public class CarPainter {
    DirectGraphics graphics;

    public void drawCar(TileSheet sheet, int frame, int x, int y) {
        short[] pick = GameView.mirrorFrames[frame];
        int index = pick[0] * 2 % sheet.sizes.length;
        short width = sheet.sizes[index];
        short height = sheet.sizes[index + 1];
        graphics.drawPixels(sheet.pixels[pick[0]], true, 0, width, x + 4 - width / 2, y + 40 - height / 2,
                width, height, pick[1], DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
}
