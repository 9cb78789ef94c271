package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers, the screen layout tables, the font and the tables of the level being
 * played.
 */
public final class Gfx {

    /** Set first: GameCanvas field initialisers read it through labelWidth and lineHeight. */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static int lineHeight = font.getHeight() + 6;

    /**
     * [screen][row][x, y, cursorX, cursorY]: 0 main menu, 1 unused, 2 editor menu, 3 online
     * categories, 4 online search types. Row 0 holds the x, y of the screen's panel image.
     */
    public static int[][][] layout = {
        {{0, 60}, {40, 70, 16, 73}, {40, 96, 16, 99}, {40, 122, 16, 125}, {40, 148, 16, 151},
            {40, 174, 16, 177}, {40, 200, 16, 203}, {40, 226, 16, 229}},
        {},
        {{0, 39}, {40, 49, 16, 52}, {40, 79, 16, 82}, {40, 109, 16, 112}, {40, 139, 16, 142},
            {40, 169, 16, 172}, {40, 199, 16, 202}},
        {{0, 100}, {40, 120, 16, 123}, {40, 160, 16, 163}},
        {{0, 90}, {40, 105, 16, 108}, {40, 140, 16, 143}, {40, 175, 16, 178}}
    };

    /** The theme flag, the level bar, the "up" arrow and the "down" arrow of the level list. */
    public static int[][] selectPositions = {{45, 35}, {24, 200}, {112, 15}, {112, 170}};

    /** The four spell icons on the magic screen. */
    public static int[][] markerPositions = {{60, 30}, {104, 30}, {148, 30}, {192, 30}};

    public static String[] magicTexts = {
        "Песочные часы: обратный отсчёт короче на 3 секунды. Цена: 1 мана.",
        "Часы богов: обратный отсчёт короче на 3 секунды. Цена: 2 маны.",
        "Выбор: уберите одну фигуру из очереди (влево/вправо, затем 5). Цена: 2 маны.",
        "Сеть: внизу натягивается сеть, которая ловит падающие фигуры. Цена: 3 маны."
    };

    /** Rows of {shape, x, y, w or r, h, angle, code}. */
    public static short[][] staticBodies = new short[0][7];
    /** The piece queue: rows of {shape, w or r, h, mass, -, angle, -}. */
    public static short[][] movers = new short[0][7];
    /** Stars: rows of {kind, x, y, -, -, -, code}. */
    public static short[][] decorations = new short[0][7];
    /** Bodies a star code 11..19 adds: rows of {shape, x, y, w or r, h, angle, code}. */
    public static short[][] gravityData = new short[9][7];

    public static boolean[][] levelCleared = new boolean[3][10];

    /** Crane offset from GameCanvas.centerX. */
    public static int scrollOffset;
    /** Swing phase, 0..27. */
    public static int tiltIndex;
    public static int cursor;
    public static int limit;

    public static int[][] frameTable;
    public static int[][] moduleTable;
    public static int[][] clipTable;
    public static int[][] offsetTable;

    private Gfx() {
    }

    /** The levels of a theme that the list lets you pick: the cleared ones and the next. */
    public static int levelCount(int slot) {
        int n = 0;
        while (n < 10 && levelCleared[slot][n]) {
            n++;
        }
        return n < 10 ? n + 1 : 10;
    }

    public static int labelWidth() {
        int w = Math.max(font.stringWidth("Complete "), font.stringWidth("В меню ")) + 4;
        return Math.min(w, 80);
    }

    public static int labelHeight() {
        return font.getHeight() + 8;
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/res/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, Font f, boolean plain) {
        if (s == null) {
            return;
        }
        g.setFont(f);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void drawBorderedText(Graphics g, String s, int x, int y, int anchor, int color, int outline, Font f) {
        g.setFont(f);
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h, int arc, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.drawRoundRect(x, y, w, h, arc, arc);
    }

    public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arc, int color) {
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, arc, arc);
    }

    /** x, y is the top-left corner of the circle's square. */
    public static void fillCircle(Graphics g, int x, int y, int diameter, int color) {
        g.setColor(color);
        g.fillArc(x, y, diameter, diameter, 0, 360);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void fillTriangle(Graphics g, Vec2 a, Vec2 b, Vec2 c) {
        g.fillTriangle((int) a.x, (int) a.y, (int) b.x, (int) b.y, (int) c.x, (int) c.y);
    }

    public static void drawLine(Graphics g, Vec2 a, Vec2 b) {
        g.drawLine((int) a.x, (int) a.y, (int) b.x, (int) b.y);
    }

    public static boolean inRect(int px, int py, int x1, int y1, int x2, int y2) {
        return px >= x1 && px <= x2 && py >= y1 && py <= y2;
    }
}
