// Stands in for the phone's Nokia UI API: draws one-bit bitmaps onto a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {

        this.g = g;
    }

    // format 1: rows, offset and scanlength in pixels, most significant bit leftmost;
    // format -1: bytes are columns of 8 pixels, least significant bit on top, offset and scanlength in bytes
    public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {

        // manipulation is ignored here, while Nokia's drawPixels flips or rotates the image by it.
        for (int j = 0; j < height; j++) {

            for (int i = 0; i < width; i++) {

                int index, bit;

                if (format == 1) {

                    int p = offset + j * scanlength + i;
                    index = p >> 3;
                    bit = 7 - (p & 7);

                } else {

                    index = offset + (j >> 3) * scanlength + i;
                    bit = j & 7;
                }

                if (transparencyMask == null || (transparencyMask[index] >> bit & 1) != 0) {

                    g.setColor((pixels[index] >> bit & 1) != 0 ? 0 : 0xffffff);
                    g.fillRect(x + i, y + j, 1, 1);
                }
            }
        }
    }
}
