package gamePackage;

import javax.microedition.lcdui.Image;

/**
 * Sprite sheet data. The image is not kept across resets and is looked up again by imageIndex.
 */
public final class SpriteSheet {
    Image image;
    int imageIndex;
    // x, y, width, height of each image region
    byte[] regions;
    // per frame: its hit box, then its attack box (left, top, right, bottom)
    byte[] frameBoxes;

    // per frame: (region, transform, dx, dy) for each part
    byte[][] frameParts;

    // per animation: (frame, duration) pairs
    byte[][] animationFrames;

    // Number of frames in each animation
    byte[] frameCounts;

    byte[] auxData;
    // per animation: velocity x, y, acceleration x, y
    short[] motion;

    public SpriteSheet() {
        imageIndex = -1;
    }

    /**
     * Index 8 clears the image. Any other unlisted index, including the initial -1, leaves it as
     * it was. Always returns true.
     */
    final boolean selectImage() {
        switch (imageIndex) {
            case 0: image = GameCanvas.peopleImage; break;
            case 1: image = GameCanvas.ceoImage; break;
            case 2: image = GameCanvas.bishaImage; break;
            case 3: image = GameCanvas.npc1Image; break;
            case 4: image = GameCanvas.drugImage; break;
            case 5: image = GameCanvas.npc2Image; break;
            case 6: image = GameCanvas.npc3Image; break;
            case 7: image = GameCanvas.bossImage; break;
            case 8: image = null; break;
            default: break;
        }
        return true;
    }

    /**
     * Pairs are (frame, duration), so index 2 reads element 4. Returns -1 for an out-of-range
     * animation or index.
     */
    public final int getFrameValue(int animation, int index) {
        if (animation < 0 || animation >= frameCounts.length) return -1;
        if (index < 0 || index >= frameCounts[animation]) return -1;
        return animationFrames[animation][index << 1];
    }
}
