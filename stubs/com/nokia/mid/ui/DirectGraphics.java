/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. It draws
 * through a MIDP 2 Graphics: images and 4444 ARGB pixel arrays, flipped (8192 horizontally, 16384
 * vertically) and then turned counter-clockwise (90, 180 or 270 added to the flips).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The real Nokia DirectGraphics is an interface handed out by DirectUtils. In this stub it is a
 * class that offers only drawImage and drawPixels, without the polygon, triangle and other pixel
 * methods of that API.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        draw(argb, width, height, x, y, anchor, manipulation);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        // This stub accepts only 4444 ARGB pixels and rejects every other format with
        // IllegalArgumentException. The Nokia API also defines other formats, such as 444 RGB and
        // 8888 ARGB.
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12) & 15 : 15;
                argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8
                        | (p & 15) * 17;
            }
        }
        draw(argb, width, height, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    private void draw(int[] argb, int width, int height, int x, int y, int anchor, int manipulation) {
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        int turns = (manipulation & 0x1fff) / 90 % 4;
        int outW = turns % 2 == 0 ? width : height;
        int outH = turns % 2 == 0 ? height : width;
        int[] out = new int[argb.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int sx = flipX ? width - 1 - col : col;
                int sy = flipY ? height - 1 - row : row;
                int dx = sx;
                int dy = sy;
                // each counter-clockwise quarter turn sends (x, y) in a w x h picture to (y, w - 1 - x)
                int w = width;
                int h = height;
                for (int t = 0; t < turns; t++) {
                    int nx = dy;
                    dy = w - 1 - dx;
                    dx = nx;
                    int nw = h;
                    h = w;
                    w = nw;
                }
                out[dy * outW + dx] = argb[row * width + col];
            }
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= outW;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= outW / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= outH;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= outH / 2;
        }
        // MicroEmulator's drawRGB does not clip to an image's edges, so only the part inside the clip is
        // handed on
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + outW, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + outH, graphics.getClipY() + graphics.getClipHeight());
        if (left < right && top < bottom) {
            graphics.drawRGB(out, (top - y) * outW + left - x, outW, left, top, right - left, bottom - top, true);
        }
    }
}
