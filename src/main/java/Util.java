import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util {
    private static Random random = new Random();
    private static int scrollOffset;

    /** Returns null when the resource is absent. */
    public static Image loadImage(String path) {
        try {
            // Callers must cope with null; Animation skips drawing without an image.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont(Globals.font);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * One line inside the box x1, y1 - x2, y2. A line wider than the box scrolls left by step px
     * a frame and starts again once it has gone by.
     */
    public static void drawScrollText(Graphics graphics, String text, int step, int x1, int y1, int x2, int y2) {
        int width = Globals.font.stringWidth(text);
        int offset = 0;
        if (width > x2 - x1) {
            // The scroll runs modulo text width plus box width. With a box of 100 and text of 150,
            // offset goes from -100 (text at the right edge) to 149 (text gone). scrollOffset is
            // shared by every call, so two scrolling lines in one frame advance each other.
            scrollOffset = (scrollOffset + step) % (width + x2 - x1);
            offset = scrollOffset - (x2 - x1);
        }
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
        drawText(graphics, text, x1 - offset, y1, 0);
        // The clip is reset to the full screen rather than restored.
        graphics.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
    }

    public static void drawTextBox(Graphics graphics, String text, int x, int y, int width, int height) {
        String[] lines = splitLines(text, width);
        graphics.setClip(x, y, width, height);
        for (int i = 0; i < lines.length; i++) {
            drawText(graphics, lines[i], x, y + (i * Globals.font.getHeight()), 0);
        }
        graphics.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
    }

    /** Lines no wider than width px; text has no spaces to break at, so any character may start a line. */
    public static String[] splitLines(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                // A newline ends the line and is dropped. Blank lines are kept, but a final
                // newline adds none: "ab\n" gives one line.
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int charWidth = Globals.font.charWidth(c);
            // A character wider than width still goes on a line of its own, so every character is
            // placed.
            if (lineWidth + charWidth > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += charWidth;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static int random(int n) {
        // n must be positive.
        return random.nextInt(n);
    }

    public static int randomRange(int a, int b) {
        // Both ends are included: randomRange(3, 5) gives 3, 4 or 5.
        return a + random(b - a + 1);
    }

    public static boolean chance(int percent) {
        // percent 0 never passes; 100 or more always does.
        return random(100) < percent;
    }
}
