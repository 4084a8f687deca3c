/*
 * Wraps a string into lines by measured character width, groups the lines into pages and reveals
 * the current page a character at a time. Whenever active is false, the next draw call runs start,
 * which rewraps the text and goes back to page zero. Callers then advance the reveal with update,
 * drawParagraph or skipToEnd, turn pages with hasNextPage and test isFinished. All state is static
 * and shared by every caller; reset clears it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Reveals a text a character at a time, one page of wrapped lines after another
 * (drawText/update), or as a whole paragraph (drawParagraph).
 */
public final class DialogController {
    // the text as given, its wrapped lines without the leading control character
    private static String text;
    private static String[] lines;
    private static int linesPerPage;
    private static int page;
    /**
     * Characters revealed so far on the current page, counted across its lines with no line
     * breaks.
     */
    private static int shown;
    private static boolean active;

    public static void reset() {
        text = null;
        lines = null;
        page = 0;
        shown = 0;
        active = false;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public static void drawText(Graphics g, String value, int color, int x, int y, int w, int h) {
        if (!active) {
            // Lines per page come from the box height, e.g. h 100 with a 20-pixel font gives 5.
            start(g.getFont(), value, w, h / g.getFont().getHeight());
        }
        draw(g, color, x, y, g.getFont().getHeight());
    }

    public static void drawParagraph(Graphics g, String value, int x, int y, int w, int h, int color, int speed, int gap) {
        if (!active) {
            // Short.MAX_VALUE lines per page puts the whole text on a single page.
            start(g.getFont(), value, w, Short.MAX_VALUE);
        }
        shown += speed;
        if (shown > pageLength()) {
            shown = pageLength();
        }
        draw(g, color, x, y, g.getFont().getHeight() + gap);
    }

    public static void update() {
        if (shown < pageLength()) {
            ++shown;
        }
    }

    public static boolean isPageComplete() {
        return shown >= pageLength();
    }

    public static void skipToEnd() {
        shown = pageLength();
    }

    public static boolean hasNextPage() {
        // Moves on only if the next page starts inside lines, e.g. 7 lines at 3 per page stops
        // after page 2, since 3*3 >= 7.
        if ((page + 1) * linesPerPage >= lines.length) {
            return false;
        }
        ++page;
        shown = 0;
        return true;
    }

    public static boolean isFinished() {
        return lines != null && (page + 1) * linesPerPage >= lines.length && isPageComplete();
    }

    // a conversation's closing line ends with a space; any other line is continued by the next one
    public static boolean hasFollowUp() {
        return text != null && !text.endsWith(" ");
    }

    private static void start(Font font, String value, int width, int pageLines) {
        text = value;
        page = 0;
        shown = 0;
        active = true;
        // Keeps at least one line per page; with zero, every page range would be empty.
        linesPerPage = pageLines < 1 ? 1 : pageLines;
        // A leading control character is dropped from the wrapped lines but kept in text.
        int begin = value.length() > 0 && value.charAt(0) < ' ' ? 1 : 0;
        Vector wrapped = new Vector();
        int lineWidth = 0;
        for (int i = begin; i < value.length(); i++) {
            int charWidth = font.charWidth(value.charAt(i));
            // The i > begin test gives each line at least one character, even one wider than
            // width.
            if (lineWidth + charWidth > width && i > begin) {
                wrapped.addElement(value.substring(begin, i));
                begin = i;
                lineWidth = 0;
            }
            lineWidth += charWidth;
        }
        wrapped.addElement(value.substring(begin));
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
    }

    private static int pageLength() {
        int length = 0;
        for (int i = page * linesPerPage; i < lines.length && i < (page + 1) * linesPerPage; i++) {
            length += lines[i].length();
        }
        return length;
    }

    private static void draw(Graphics g, int color, int x, int y, int lineHeight) {
        g.setColor(color);
        int left = shown;
        // Spends shown across the page's lines, e.g. lines of 10 and 8 with shown 13 draw the
        // first line whole and 3 characters of the second.
        for (int i = page * linesPerPage; left > 0 && i < lines.length && i < (page + 1) * linesPerPage; i++) {
            String line = lines[i];
            g.drawString(left < line.length() ? line.substring(0, left) : line, x, y, Graphics.TOP | Graphics.LEFT);
            left -= line.length();
            y += lineHeight;
        }
    }
}
