/*
 * Drives the dialog text and the wipe directly on an off-screen 240 by 320 image, without the game
 * loop. The dialog test wraps a story line two lines a page, reveals it one character per update
 * and checks paging and follow-ups. The wipe test counts the frames of a close and an open and
 * samples the centre pixel.
 */
package gamePackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.DialogController;
import unnamed.WipeEffect;

public class DialogAndWipeTest extends GameDriver {
    /**
     * Returns the wrapped lines that drawText leaves in DialogController's private static field.
     */
    static String[] lines() throws Exception {
        Field field = DialogController.class.getDeclaredField("lines");
        field.setAccessible(true);
        return (String[]) field.get(null);
    }

    @Test
    public void theEventTextWrapsPagesAndRevealsWithoutItsControlCharacter() throws Exception {
        Graphics g = Image.createImage(240, 320).getGraphics();
        Font font = Font.getFont(64, 0, 8);
        g.setFont(font);
        // The wrap width is seven of one wide character, and the box is two lines tall.
        int width = font.charWidth('\u54c8') * 7;
        String text = GameText.storyLines[1];
        DialogController.reset();
        DialogController.drawText(g, text, 0xFFFFFF, 0, 0, width, font.getHeight() * 2);

        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines().length; i++) {
            assertTrue(font.stringWidth(lines()[i]) <= width);
            joined.append(lines()[i]);
        }
        assertEquals("all but the leading control character", text.substring(1), joined.toString());

        int pages = 1;
        for (; ; pages++) {
            assertFalse(DialogController.isPageComplete());
            int length = lines()[2 * pages - 2].length() + (2 * pages - 1 < lines().length ? lines()[2 * pages - 1].length() : 0);
            for (int i = 0; i < length; i++) {
                DialogController.update();
            }
            assertTrue("a character a frame", DialogController.isPageComplete());
            if (!DialogController.hasNextPage()) {
                break;
            }
        }
        assertEquals("two lines a page", (lines().length + 1) / 2, pages);
        assertFalse("a line ending in a space closes its conversation", DialogController.hasFollowUp());

        DialogController.setActive(false);
        DialogController.drawText(g, GameText.storyLines[0], 0xFFFFFF, 0, 0, width, font.getHeight() * 2);
        assertFalse(DialogController.isPageComplete());
        DialogController.skipToEnd();
        assertTrue(DialogController.isPageComplete());
        assertTrue("the mission text is continued by the next line", DialogController.hasFollowUp());
        DialogController.reset();
        assertFalse(DialogController.hasFollowUp());
    }

    @Test
    public void aWipeCompletesOnItsLastFrameThenStartsOver() throws Exception {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        int[] pixel = new int[1];
        int frames = 1;
        // play completes on its FRAMES-th call, 30, and frames counts that call.
        while (!WipeEffect.play(g, true, 2)) {
            frames++;
        }
        // The closed bands are each 160*30/30 = 160 tall, so the bottom one starts at row 160 and
        // covers the centre.
        image.getRGB(pixel, 0, 1, 120, 160, 1, 1);
        assertEquals("closed to black", 0, pixel[0] & 0xFFFFFF);
        int opening = 1;
        while (!WipeEffect.play(g, false, 0)) {
            opening++;
        }
        // play reset its counter on completing, so opening also takes 30 calls.
        assertEquals(frames, opening);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        // The first opening frame covers 29, so each band is 160*29/30 = 154 tall and rows 154 to
        // 165 keep the white fill.
        WipeEffect.play(g, false, 0);
        image.getRGB(pixel, 0, 1, 120, 160, 1, 1);
        assertEquals("an opening wipe shows the middle first", 0xFFFFFF, pixel[0] & 0xFFFFFF);
    }
}
