/*
 * Static drawing helpers for dialog panels, single lines and button frames, each drawing onto the
 * Graphics it is given.
 */
package tortatro;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the frames and lines that the forms are built of.
 */
public final class Painter {
    /**
     * A dialog panel, dark so that the dialog's yellow lines and text show on it.
     */
    public static void drawFrame(int x, int y, int width, int height, Graphics g) {
        g.setColor(0x31294A);
        g.fillRect(x, y, width, height);
    }

    /**
     * A line of length pixels from (x, y), downward or to the right, in the current colour.
     */
    public static void drawLine(int x, int y, int length, boolean vertical, Graphics g) {
        if (vertical) {
            // Uses length - 1 because drawLine includes both end points, so exactly length pixels
            // are covered; a length of 1 draws one pixel.
            g.drawLine(x, y, x, y + length - 1);
        } else {
            g.drawLine(x, y, x + length - 1, y);
        }
    }

    /**
     * Icon 0, the only one the forms draw, is a button's frame: one pixel around the 36x16 fill
     * that goes 2 px right and 3 px down of (x, y).
     */
    public static void drawIcon(Graphics g, int x, int y, int index) {
        // drawRect(x + 1, y + 2, 37, 17) covers 38 by 18 pixels, from x + 1 to x + 38 and from y +
        // 2 to y + 19.
        g.drawRect(x + 1, y + 2, 37, 17);
    }
}
