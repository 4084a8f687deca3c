package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen wipe drawn over the frame: black bands from the top and bottom edges
 * that open to show the screen or close over it.
 */
public final class WipeEffect {
    private static final int FRAMES = 30;
    private static int frame;

    // draws one frame of the wipe; true on the frame it completes, when the next wipe starts over
    public static boolean play(Graphics g, boolean close, int kind) {
        ++frame;
        int covered = close ? frame : FRAMES - frame;
        int band = 160 * covered / FRAMES;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, band);
        g.fillRect(0, 320 - band, 240, band);
        if (frame < FRAMES) {
            return false;
        }
        frame = 0;
        return true;
    }
}
