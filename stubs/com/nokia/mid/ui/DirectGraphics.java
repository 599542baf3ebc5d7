/*
 * Stand-in for the Nokia UI API type of the same name, which no registry serves. Only the two
 * calls the game makes: drawPixels of 4444 ARGB shorts through Graphics.drawRGB, and getPixels in
 * 444 format read from the mutable image behind the Graphics (MicroEmulator's DisplayGraphics).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;

    private Graphics graphics;

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    /**
     * Draws width x height pixels taken from pixels[offset], scanlength apart. Without
     * transparency every pixel is opaque; FLIP_HORIZONTAL mirrors the drawn region.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        if (width <= 0 || height <= 0)
        {
            return;
        }
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12) & 0xf : 0xf;
                int argb = (a * 17) << 24 | (((p >> 8) & 0xf) * 17) << 16 | (((p >> 4) & 0xf) * 17) << 8 | (p & 0xf) * 17;
                // Only FLIP_HORIZONTAL is honoured and format is never checked; the Nokia API also
                // applies the vertical flip and rotations named by other manipulation bits.
                int dest = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                rgb[row * width + dest] = argb;
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
    }

    /**
     * Reads the region at (x, y) of the image behind the Graphics into 444 shorts, 0x0RGB.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
    {
        // format is ignored and the result is always 444; Nokia's getPixels fills the format it is
        // given.
        int[] rgb = new int[width * height];
        ((DisplayGraphics) graphics).getImage().getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int c = rgb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >> 12) & 0xf00 | (c >> 8) & 0xf0 | (c >> 4) & 0xf);
            }
        }
    }
}
