package gamePackage;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    Image image;
    int frameIndex;
    byte[] paletteData;
    byte[] rawData;

    byte[][] frameOffsets;

    // Frame sub-rect entries: index [frame][slot*2]
    byte[][] frameEntries;

    // Number of sub-entries per frame slot
    byte[] frameCounts;

    byte[] auxData;
    short[] shortData;

    public SpriteSheet() {
        frameIndex = -1;
    }

    final boolean selectImage() {
        switch (frameIndex) {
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

    public final int getFrameValue(int frame, int index) {
        if (frame < 0 || frame >= frameCounts.length) return -1;
        if (index < 0 || index >= frameCounts[frame]) return -1;
        return frameEntries[frame][index << 1];
    }
}
