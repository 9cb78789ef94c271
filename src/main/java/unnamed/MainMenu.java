/*
 * Word-wraps a string to the box width and draws the lines that fit, starting from a top index and
 * clipped to the box. setText rebuilds the lines and resets scrolling to the first line; stepIn
 * and stepOut move the top line by one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A box of word-wrapped text that scrolls line by line. */
public class MainMenu {

    private final Font font;
    private final int color;
    private final int x;
    private final int y;
    private final int w;
    private final int h;
    private String text;
    private String[] lines = new String[0];
    private int top;

    public MainMenu(Font font, int color, int x, int y, int w, int h) {
        this.font = font;
        this.color = color;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public void setText(String s) {
        // Passing the same text again is ignored, so repeated calls keep the scroll position; null
        // is ignored as well.
        if (s == null || s.equals(text)) {
            return;
        }
        text = s;
        top = 0;
        Vector out = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            int j = s.indexOf(' ', i);
            String word = j < 0 ? s.substring(i) : s.substring(i, j);
            i = j < 0 ? s.length() : j + 1;
            String tried = line.length() == 0 ? word : line + " " + word;
            // A word always goes onto an empty line, even one wider than w, so the loop never
            // stalls; such a line is clipped when drawn. Example: with w = 50, a line "ab" of 20
            // px and " cd" tried as 45 px, the word fits and the line grows.
            if (font.stringWidth(tried) <= w || line.length() == 0) {
                line.setLength(0);
                line.append(tried);
            } else {
                out.addElement(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) {
            out.addElement(line.toString());
        }
        lines = new String[out.size()];
        out.copyInto(lines);
    }

    public void draw(Graphics g) {
        g.setClip(x, y, w, h);
        g.setFont(font);
        g.setColor(color);
        int lh = font.getHeight();
        // Stops at the first line whose top is at or below the box bottom, so a partly visible
        // last line is drawn and clipped.
        for (int i = top; i < lines.length && (i - top) * lh < h; i++) {
            g.drawString(lines[i], x, y + (i - top) * lh, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full 240x320 clip for whatever is drawn next.
        g.setClip(0, 0, 240, 320);
    }

    /** Scrolls back one line. */
    public void stepIn() {
        if (top > 0) {
            top--;
        }
    }

    /** Scrolls forward one line, until the last line is in the box. */
    public void stepOut() {
        int visible = Math.max(1, h / font.getHeight());
        if (top < lines.length - visible) {
            top++;
        }
    }
}
