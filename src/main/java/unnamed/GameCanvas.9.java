package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that drives its own update and paint loop on a separate thread. It keeps four ItemList
 * tables of Cell values, draws them as rows of numbers with an inline editor, and copies them into
 * AnimationData arrays.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    public static int centerX = 120;
    public static int animTick = 0;
    public boolean running = true;
    private long elapsed = 0L;
    private long frameElapsed = 0L;
    public  static boolean gameRunning = false;
    public  static boolean exitRequested = false;
    private boolean flashing = false;
    private boolean dirty2;
    private boolean hasItemThree;
    private static StringBuffer inputBuffer;
    private static int blinkCounter = 0;
    private int hudX = 0;
    private int fieldIndex = 0;
    private int buttonPadding = 15;
    private int buttonSpacing = 2;
    private int buttonHeight = 14;
    private int buttonWidth = 40;
    private int buttonMargin = 44;
    private int col3Spacing = 55;
    private int col1Spacing = 33;
    private int cellSize = 40;
    private int extraOffset = 0;
    private boolean editing = false;
    /**
     * Last pixel row above the bottom margin of a 240-pixel layout.
     */
    private int bottomY = 240 - AnimationData.getBottomMargin() - 1;
    private ItemList bulletPool = new ItemList();
    private ItemList dragPoint = new ItemList();
    private ItemList effectPool = new ItemList();
    private ItemList gravityVector = new ItemList();
    /**
     * Shared by parseAndFlagZero and drawRow: mode 1 means the column in leadingZeroCol is drawn
     * with a "0" prefix.
     */
    private static int leadingZeroMode = 0;
    private static int leadingZeroCol = 0;
    private int frameCount;
    public boolean busy;

    /**
     * Fixed-pace loop that targets one frame per 50 ms. Work time is subtracted from the sleep, so
     * a 30 ms frame sleeps 20 ms. Overrunning frames still sleep 1 ms to let other threads run.
     */
    public final void run()
    {
        this.busy = false;
        while (!exitRequested)
        {
            this.elapsed = System.currentTimeMillis();
            // Update and paint run only while gameRunning is set and busy is clear. The loop keeps
            // pacing and polling exitRequested either way.
            if ((gameRunning) && (!this.busy))
            {
                updateState();
                updateGame2();
                repaint();
                // Waits for the paint to finish, so frameElapsed includes drawing time.
                serviceRepaints();
            }
            this.frameElapsed = (System.currentTimeMillis() - this.elapsed);
            if (this.frameElapsed < 50L)
            {
                try
                {
                    Thread.sleep(50L - this.frameElapsed);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                try
                {
                    Thread.sleep(1L);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void loadTables()
    {
        int len1 = bulletPool.size;
        int len2 = dragPoint.size;
        int len3 = effectPool.size;
        int len4 = gravityVector.size;
        Cell cell = null;
        // Each call replaces the arrays, so the lengths always match the lists at the moment of
        // the call. Values are narrowed to short, so anything outside -32768 to 32767 wraps.
        AnimationData.bulletData = new short[len1][7];
        AnimationData.dragData = new short[len2][7];
        AnimationData.effectData = new short[len3][7];
        AnimationData.gravityData = new short[len4][7];
        int i = 0;
        for(i = 0; i < len1; i++)
        {
            cell = (Cell)bulletPool.get(i);
            // Column order differs per table. Here first and second go to slots 3 and 4, while
            // dragData puts them in 1 and 2.
            AnimationData.bulletData[i][0] = (short)cell.id;
            AnimationData.bulletData[i][1] = (short)cell.third;
            AnimationData.bulletData[i][2] = (short)cell.fourth;
            AnimationData.bulletData[i][3] = (short)cell.first;
            AnimationData.bulletData[i][4] = (short)cell.second;
            AnimationData.bulletData[i][5] = (short)cell.number;
            AnimationData.bulletData[i][6] = (short)cell.last;
        }
        for(i = 0; i < len2; i++)
        {
            cell = (Cell)dragPoint.get(i);
            // dragData slots 4 and 6 are never written and stay 0. effectData only fills slots 0,
            // 1, 2 and 6.
            AnimationData.dragData[i][0] = (short)cell.id;
            AnimationData.dragData[i][1] = (short)cell.first;
            AnimationData.dragData[i][2] = (short)cell.second;
            AnimationData.dragData[i][3] = (short)cell.extra;
            AnimationData.dragData[i][5] = (short)cell.number;
        }
        for(i = 0; i < len3; i++)
        {
            cell = (Cell)effectPool.get(i);
            AnimationData.effectData[i][0] = (short)cell.id;
            AnimationData.effectData[i][1] = (short)cell.third;
            AnimationData.effectData[i][2] = (short)cell.fourth;
            AnimationData.effectData[i][6] = (short)cell.last;
        }
        for(i = 0; i < len4; i++)
        {
            cell = (Cell)gravityVector.get(i);
            AnimationData.gravityData[i][0] = (short)cell.id;
            AnimationData.gravityData[i][1] = (short)cell.third;
            AnimationData.gravityData[i][2] = (short)cell.fourth;
            AnimationData.gravityData[i][3] = (short)cell.first;
            AnimationData.gravityData[i][4] = (short)cell.second;
            AnimationData.gravityData[i][5] = (short)cell.number;
            AnimationData.gravityData[i][6] = (short)cell.last;
        }
    }

    private static Vec2[] computeRotatedPoints(int width, int height, int angle)
    {
        Vec2 origin = null;
        PointTransform tr1 = null;
        PointTransform tr2 = null;
        Vec2[] base = new Vec2[3];
        // Vec2Pool.obtain may return null, so each point falls back to a new Vec2. The three
        // points are the corners (0, height), (0, 0) and (width, 0).
        base[0] = Vec2Pool.obtain(0.0F, height);
        if (base[0] == null) {
            base[0] = new Vec2(0.0F, height);
        }
        base[1] = Vec2Pool.obtain(0.0F, 0.0F);
        if (base[1] == null) {
            base[1] = new Vec2(0.0F, 0.0F);
        }
        base[2] = Vec2Pool.obtain(width, 0.0F);
        if (base[2] == null) {
            base[2] = new Vec2(width, 0.0F);
        }
        tr1 = new PointTransform(base);
        origin = tr1.origin;
        // Points relative to the origin of the first transform
        Vec2[] rel = new Vec2[3];
        rel[0] = Vec2Pool.obtain(base[0].getX() - origin.x, base[0].getY() - origin.y);
        if (rel[0] == null) {
            rel[0] = new Vec2(base[0].getX() - origin.x, base[0].getY() - origin.y);
        }
        rel[1] = Vec2Pool.obtain(base[1].getX() - origin.x, base[1].getY() - origin.y);
        if (rel[1] == null) {
            rel[1] = new Vec2(base[1].getX() - origin.x, base[1].getY() - origin.y);
        }
        rel[2] = Vec2Pool.obtain(base[2].getX() - origin.x, base[2].getY() - origin.y);
        if (rel[2] == null) {
            rel[2] = new Vec2(base[2].getX() - origin.x, base[2].getY() - origin.y);
        }
        tr2 = new PointTransform(rel);
        // Degrees to radians
        Vec2[] rotated = tr2.rotate(new Vec2(0.0F, 0.0F), angle * 0.017453292F);
        return rotated;
    }

    // Remembers whether the typed number had a leading zero, so it can be drawn with it
    private int parseAndFlagZero(StringBuffer buf)
    {
        String txt = buf.toString();
        // Throws NumberFormatException on an empty buffer or any non-digit text, before either
        // flag is touched.
        int val = Integer.parseInt(txt);
        // A leading zero is assumed when the text is longer than the value needs, e.g. "07" gives
        // 7 and "042" gives 42. Only the column is recorded, not the row, and drawRow prepends a
        // single "0" to that column in every row it draws.
        if ((buf.length() == 2) && (val < 10) || (
                (buf.length() == 3) && (val < 100)))
        {
            leadingZeroMode = 1;
            leadingZeroCol = this.fieldIndex;
        }
        else
        {
            leadingZeroMode = 0;
            leadingZeroCol = 0;
        }
        return val;
    }

    private void loadCellText(int row, int col, int tableType)
    {
        Cell f = null;
        String value = null;
        switch (tableType)
        {
            case 1:
                f = (Cell)this.bulletPool.get(row);
                switch (col)
                {
                    case 2:
                        value = String.valueOf(f.first);
                        break;
                    case 3:
                        value = String.valueOf(f.second);
                        break;
                    case 4:
                        value = String.valueOf(f.third);
                        break;
                    case 5:
                        value = String.valueOf(f.fourth);
                        break;
                }
                break;
            case 2:
                f = (Cell)this.dragPoint.get(row);
                switch (col)
                {
                    case 2:
                        value = String.valueOf(f.first);
                        break;
                    case 3:
                        value = String.valueOf(f.second);
                        break;
                    case 4:
                        value = String.valueOf(f.extra);
                        break;
                }
                break;
            case 3:
                f = (Cell)this.effectPool.get(row);
                switch (col)
                {
                    case 1:
                        value = String.valueOf(f.third);
                        break;
                    case 2:
                        value = String.valueOf(f.fourth);
                }
                break;
            case 4:
                f = (Cell)this.gravityVector.get(row);
                switch (col)
                {
                    case 2:
                        value = String.valueOf(f.first);
                        break;
                    case 3:
                        value = String.valueOf(f.second);
                        break;
                    case 4:
                        value = String.valueOf(f.third);
                        break;
                    case 5:
                        value = String.valueOf(f.fourth);
                }
                break;
        }

        // value stays null when col has no case for this table, and new StringBuffer(null) throws
        // NullPointerException. Valid columns are 2 to 5 for tables 1 and 4, 2 to 4 for table 2,
        // and 1 to 2 for table 3, the same columns drawRow treats as editable.
        inputBuffer = new StringBuffer(value);
    }

    private void drawRow(Graphics g, int cellIndex, int row, int tableType)
    {
        Cell cell = null;
        switch (tableType)
        {
            case 1:
                cell = (Cell)this.bulletPool.get(cellIndex);
                // Table 1 columns sit at buttonSpacing + k * col1Spacing + 3, e.g. k = 2 gives 2 +
                // 66 + 3 = 71. The last column uses 6 * 33 + 5 + 2 = 205. Rows start at y =
                // buttonWidth + row * cellSize, e.g. row 2 gives 40 + 80 = 120.
                AnimationData.drawText(g, String.valueOf(cell.number), this.buttonSpacing + this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                AnimationData.drawText(g, String.valueOf(cell.last), this.buttonSpacing + 6 * this.col1Spacing + 5, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                // The field being edited is skipped here, so the typed text and cursor take its
                // place. It matches when editing is on, cellIndex minus extraOffset equals hudX,
                // and fieldIndex equals this column number.
                if (!this.editing || cellIndex - this.extraOffset != this.hudX || this.fieldIndex != 2) {
                    if ((leadingZeroMode == 1) && (leadingZeroCol == 2)) {
                        AnimationData.drawText(g, "0" + String.valueOf(cell.first), this.buttonSpacing + 2 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    } else {
                        AnimationData.drawText(g, String.valueOf(cell.first), this.buttonSpacing + 2 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.hudX || this.fieldIndex != 3) {
                    if ((leadingZeroMode == 1) && (leadingZeroCol == 3)) {
                        AnimationData.drawText(g, "0" + String.valueOf(cell.second), this.buttonSpacing + 3 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    } else {
                        AnimationData.drawText(g, String.valueOf(cell.second), this.buttonSpacing + 3 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.hudX || this.fieldIndex != 4) {
                    if ((leadingZeroMode == 1) && (leadingZeroCol == 4)) {
                        AnimationData.drawText(g, "0" + String.valueOf(cell.third), this.buttonSpacing + 4 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    } else {
                        AnimationData.drawText(g, String.valueOf(cell.third), this.buttonSpacing + 4 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.hudX || this.fieldIndex != 5) {
                    if ((leadingZeroMode == 1) && (leadingZeroCol == 5)) {
                        AnimationData.drawText(g, "0" + String.valueOf(cell.fourth), this.buttonSpacing + 5 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    } else {
                        AnimationData.drawText(g, String.valueOf(cell.fourth), this.buttonSpacing + 5 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    }
                }
                break;
            case 2:
                cell = (Cell)this.dragPoint.get(cellIndex);
                // Table 2 columns sit at buttonPadding + k * buttonMargin + 3, e.g. k = 4 gives 15
                // + 176 + 3 = 194.
                AnimationData.drawText(g, String.valueOf(cell.number), this.buttonPadding + this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                if (!this.editing || cellIndex - this.extraOffset != this.hudX || this.fieldIndex != 2) {
                    if ((leadingZeroMode == 1) && (leadingZeroCol == 2)) {
                        AnimationData.drawText(g, "0" + String.valueOf(cell.first), this.buttonPadding + 2 * this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    } else {
                        AnimationData.drawText(g, String.valueOf(cell.first), this.buttonPadding + 2 * this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.hudX || this.fieldIndex != 3) {
                    if ((leadingZeroMode == 1) && (leadingZeroCol == 3)) {
                        AnimationData.drawText(g, "0" + String.valueOf(cell.second), this.buttonPadding + 3 * this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    } else {
                        AnimationData.drawText(g, String.valueOf(cell.second), this.buttonPadding + 3 * this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.hudX || this.fieldIndex != 4) {
                    if ((leadingZeroMode == 1) && (leadingZeroCol == 4)) {
                        AnimationData.drawText(g, "0" + String.valueOf(cell.extra), this.buttonPadding + 4 * this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    } else {
                        AnimationData.drawText(g, String.valueOf(cell.extra), this.buttonPadding + 4 * this.buttonMargin + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    }
                }
                break;
            case 3:
                cell = (Cell)this.effectPool.get(cellIndex);
                // Table 3 columns sit at buttonHeight + k * col3Spacing + 3. The value in column 3
                // is never editable.
                AnimationData.drawText(g, String.valueOf(cell.last), this.buttonHeight + 3 * this.col3Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                if (!this.editing || cellIndex - this.extraOffset != this.hudX || this.fieldIndex != 1) {
                    if ((leadingZeroMode == 1) && (leadingZeroCol == 1)) {
                        AnimationData.drawText(g, "0" + String.valueOf(cell.third), this.buttonHeight + this.col3Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    } else {
                        AnimationData.drawText(g, String.valueOf(cell.third), this.buttonHeight + this.col3Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.hudX || this.fieldIndex != 2) {
                    if ((leadingZeroMode == 1) && (leadingZeroCol == 2)) {
                        AnimationData.drawText(g, "0" + String.valueOf(cell.fourth), this.buttonHeight + 2 * this.col3Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    } else {
                        AnimationData.drawText(g, String.valueOf(cell.fourth), this.buttonHeight + 2 * this.col3Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    }
                }
                break;
            case 4:
                cell = (Cell)this.gravityVector.get(cellIndex);
                AnimationData.drawText(g, String.valueOf(cell.number), this.buttonSpacing + this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                AnimationData.drawText(g, String.valueOf(cell.last), this.buttonSpacing + 6 * this.col1Spacing + 5, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                if (!this.editing || cellIndex - this.extraOffset != this.hudX || this.fieldIndex != 2) {
                    if ((leadingZeroMode == 1) && (leadingZeroCol == 2)) {
                        AnimationData.drawText(g, "0" + String.valueOf(cell.first), this.buttonSpacing + 2 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    } else {
                        AnimationData.drawText(g, String.valueOf(cell.first), this.buttonSpacing + 2 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.hudX || this.fieldIndex != 3) {
                    if ((leadingZeroMode == 1) && (leadingZeroCol == 3)) {
                        AnimationData.drawText(g, "0" + String.valueOf(cell.second), this.buttonSpacing + 3 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    } else {
                        AnimationData.drawText(g, String.valueOf(cell.second), this.buttonSpacing + 3 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.hudX || this.fieldIndex != 4) {
                    if ((leadingZeroMode == 1) && (leadingZeroCol == 4)) {
                        AnimationData.drawText(g, "0" + String.valueOf(cell.third), this.buttonSpacing + 4 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    } else {
                        AnimationData.drawText(g, String.valueOf(cell.third), this.buttonSpacing + 4 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    }
                }
                if (!this.editing || cellIndex - this.extraOffset != this.hudX || this.fieldIndex != 5) {
                    if ((leadingZeroMode == 1) && (leadingZeroCol == 5)) {
                        AnimationData.drawText(g, "0" + String.valueOf(cell.fourth), this.buttonSpacing + 5 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    } else {
                        AnimationData.drawText(g, String.valueOf(cell.fourth), this.buttonSpacing + 5 * this.col1Spacing + 3, this.buttonWidth + row * this.cellSize, 20, 11591910, AnimationData.font, true);
                    }
                }
                break;
        }
    }

    // Blinking text cursor after the typed digits
    private void drawCursor(Graphics g, int row, int column, int tableType)
    {
        // Digit widths are taken from the glyph '3' times the buffer length, so the cursor lands
        // right after the typed digits only while the font draws every digit at the same width.
        // inputBuffer must already be set by loadCellText, or this throws.
        int textWidth = AnimationData.font.charWidth('3') * inputBuffer.length();
        int cursorX = 0;
        int cursorY = 0;
        switch (tableType)
        {
            case 1:
                // Uses the same x formula and column multiplier as drawRow for this table, plus
                // the text width. y is 2 px above the row's text.
                cursorX = this.buttonSpacing + column * this.col1Spacing + 3 + textWidth;
                cursorY = this.buttonWidth + row * this.cellSize - 2;
                // Blink cycle: counts 0 to 4 draw in the first color (5 frames), 5 to 8 in the
                // second (4 frames), and at 9 the counter resets with nothing drawn that frame.
                // That is 10 frames, about 500 ms at the 50 ms frame pace in run(). blinkCounter
                // is static, so every canvas shares the same phase.
                if (blinkCounter <= 4)
                {
                    AnimationData.drawText(g, "I", cursorX, cursorY, 20, 11591910, AnimationData.font, true);
                    blinkCounter += 1;
                }
                else if ((blinkCounter > 4) && (blinkCounter <= 8))
                {
                    AnimationData.drawText(g, "I", cursorX, cursorY, 20, 8947848, AnimationData.font, true);
                    blinkCounter += 1;
                }
                else if (blinkCounter >= 8)
                {
                    blinkCounter = 0;
                }
                break;
            case 2:
                cursorX = this.buttonPadding + column * this.buttonMargin + 3 + textWidth;
                cursorY = this.buttonWidth + row * this.cellSize - 2;
                if (blinkCounter <= 4)
                {
                    AnimationData.drawText(g, "I", cursorX, cursorY, 20, 11591910, AnimationData.font, true);
                    blinkCounter += 1;
                }
                else if ((blinkCounter > 4) && (blinkCounter <= 8))
                {
                    AnimationData.drawText(g, "I", cursorX, cursorY, 20, 8947848, AnimationData.font, true);
                    blinkCounter += 1;
                }
                else if (blinkCounter >= 8)
                {
                    blinkCounter = 0;
                }
                break;
            case 3:
                cursorX = this.buttonHeight + column * this.col3Spacing + 3 + textWidth;
                cursorY = this.buttonWidth + row * this.cellSize - 2;
                if (blinkCounter <= 4)
                {
                    AnimationData.drawText(g, "I", cursorX, cursorY, 20, 11591910, AnimationData.font, true);
                    blinkCounter += 1;
                }
                else if ((blinkCounter > 4) && (blinkCounter <= 8))
                {
                    AnimationData.drawText(g, "I", cursorX, cursorY, 20, 8947848, AnimationData.font, true);
                    blinkCounter += 1;
                }
                else if (blinkCounter >= 8)
                {
                    blinkCounter = 0;
                }
                break;
            case 4:
                cursorX = this.buttonSpacing + column * this.col1Spacing + 3 + textWidth;
                cursorY = this.buttonWidth + row * this.cellSize - 2;
                if (blinkCounter <= 4)
                {
                    AnimationData.drawText(g, "I", cursorX, cursorY, 20, 11591910, AnimationData.font, true);
                    blinkCounter += 1;
                }
                else if ((blinkCounter > 4) && (blinkCounter <= 8))
                {
                    AnimationData.drawText(g, "I", cursorX, cursorY, 20, 8947848, AnimationData.font, true);
                    blinkCounter += 1;
                }
                else if (blinkCounter >= 8)
                {
                    blinkCounter = 0;
                }
                break;
        }
    }
}
