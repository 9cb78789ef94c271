/*
 * Checks the editor tables through the running canvas. The first test walks the pieces table: a
 * row cap of nine, a scrolled window, field moves that skip, and numeric entry that holds three
 * digits, deletes with # and tracks one leading zero. The second calls loadTables on hand-made
 * rows and checks how each table's fields land in the columns of the Gfx arrays.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.action;
import static unnamed.GameHarness.editorEntry;
import static unnamed.GameHarness.get;
import static unnamed.GameHarness.press;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The rules of the editor tables: the row cap, the window, fields, numeric entry and export. */
public class EditorRulesTest {

    /**
     * The table shows a window of rows: selectedRow is the position inside it and extraOffset how
     * far it is scrolled, so their sum is the entry index.
     */
    private static int selected() throws Exception {
        return (Integer) get("selectedRow") + (Integer) get("extraOffset");
    }

    @Test
    public void tablesCapRowsScrollSkipFieldsAndTakeThreeDigits() throws Exception {
        GameHarness.start();
        GameHarness.toEditor();
        editorEntry(1, 2);
        ItemList pieces = (ItemList) get("pieceRows");

        // Delete on an empty table removes nothing and closes the action menu.
        action(1);
        assertEquals(0, pieces.count);
        assertFalse((Boolean) get("actionMenuOpen"));

        for (int i = 0; i < 10; i++) {
            action(0);
        }
        // Ten Adds give only nine rows, and with nine rows the window is scrolled by two.
        assertEquals(9, pieces.count);
        assertEquals(2, get("extraOffset"));
        // Three presses of -1 bring the selection back to entry 0.
        press(-1);
        press(-1);
        press(-1);
        assertEquals(0, selected());
        // Nine presses of -2 from entry 0 stop at the last entry, 8: the window stays scrolled by
        // two and the in-window row stops at 6.
        for (int i = 0; i < 9; i++) {
            press(-2);
        }
        assertEquals(6, get("selectedRow"));
        assertEquals(2, get("extraOffset"));
        assertEquals(8, selected());

        press(-5);
        press(-2);
        assertEquals(1, ((Cell) pieces.get(8)).id);
        // Three presses of -4 from field 0 land on field 4, so at least one field is passed over.
        press(-4);
        press(-4);
        press(-4);
        assertEquals(4, get("fieldIndex"));

        press(-5);
        // Editing starts with the field's current value already in the buffer.
        assertEquals("30", get("inputBuffer").toString());
        // Keys 48 to 57 are the digits: 1 makes 301, and 2 is dropped because the value holds at
        // most three digits.
        press(49);
        press(50);
        assertEquals(301, ((Cell) pieces.get(8)).extra);
        // Each # removes the last digit: 301 becomes 30, then 3.
        press(35);
        press(35);
        assertEquals(3, ((Cell) pieces.get(8)).extra);
        // A third # empties the buffer but editing goes on, and -4 does not leave the field while
        // editing.
        press(35);
        assertTrue((Boolean) get("editing"));
        press(-4);
        assertEquals(4, get("fieldIndex"));
        // Typing 0 then 5 gives 5 and records a leading zero for field 4.
        press(48);
        press(53);
        assertEquals(5, ((Cell) pieces.get(8)).extra);
        assertEquals(1, get("leadingZeroMode"));
        assertEquals(4, get("leadingZeroCol"));
        // The zero is drawn in front of the typed field alone, not in the same column of other rows.
        assertEquals("05", drawnRow(8).get(3));
        assertEquals("30", drawnRow(7).get(3));
        // A third digit keeps the zero mode: 0, 5, 7 gives 57.
        press(55);
        assertEquals(57, ((Cell) pieces.get(8)).extra);
        assertEquals(1, get("leadingZeroMode"));
        // Three # empty the buffer; the next digit, 8, starts afresh and clears the zero mode.
        press(35);
        press(35);
        press(35);
        press(56);
        assertEquals(8, ((Cell) pieces.get(8)).extra);
        assertEquals(0, get("leadingZeroMode"));
        // Off the number field # changes nothing: the buffer left behind is no value for field 0.
        press(57);
        // -4 from field 4 wraps back to field 0.
        press(-4);
        assertEquals(0, get("fieldIndex"));
        press(35);
        assertEquals(1, ((Cell) pieces.get(8)).id);
        assertEquals(89, ((Cell) pieces.get(8)).extra);
    }

    @Test
    public void testRunTablesTakeTheirColumnsFromTheRows() throws Exception {
        GameCanvas c = GameHarness.start();
        ((ItemList) get("staticRows")).add(new Cell(2, 45, 30, 40, 100, 200, 21));
        ((ItemList) get("pieceRows")).add(new Cell(1, 90, 12, 14, 7));
        ((ItemList) get("starRows")).add(new Cell(1, 50, 60, 11));
        ((ItemList) get("extraRows")).add(new Cell(0, 180, 8, 9, 10, 11, 11));
        // loadTables is private, so it is reached by reflection; each table's new row is read back
        // as the last row of its Gfx array.
        Method load = GameCanvas.class.getDeclaredMethod("loadTables");
        load.setAccessible(true);
        load.invoke(c);
        // Statics: fields 4 and 5 move to columns 1 and 2, fields 2 and 3 to columns 3 and 4, and
        // field 1 to column 5, so Cell(2,45,30,40,100,200,21) becomes {2,100,200,30,40,45,21}.
        assertArrayEquals(new short[] {2, 100, 200, 30, 40, 45, 21}, last(Gfx.staticBodies));
        // Pieces: the five-field cell is padded with zeros, and field 1 (90) goes to column 5.
        assertArrayEquals(new short[] {1, 12, 14, 7, 0, 90, 0}, last(Gfx.movers));
        // Stars: the id 1 is stored as 4, and the last field goes to column 6.
        assertArrayEquals(new short[] {4, 50, 60, 0, 0, 0, 11}, last(Gfx.decorations));
        // Extras: fields 4 and 5 lead, then fields 2 and 3, then field 1 in column 5.
        assertArrayEquals(new short[] {0, 10, 11, 8, 9, 180, 11}, last(Gfx.gravityData));
    }

    /** The texts drawRow draws for entry index of the pieces table, in order. */
    private static List<String> drawnRow(int index) throws Exception {
        List<String> texts = new ArrayList<>();
        // Only drawString records anything; font and colour calls are ignored, so the list holds
        // just the texts in draw order.
        Graphics g = new Graphics() {
            public void setFont(Font f) {
            }

            public void setColor(int color) {
            }

            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s);
            }
        };
        Method draw = GameCanvas.class.getDeclaredMethod("drawRow", Graphics.class, int.class, int.class, int.class);
        draw.setAccessible(true);
        // start returns the running canvas, so the row is drawn from the game's live tables.
        draw.invoke(GameHarness.start(), g, index, 0, 2);
        return texts;
    }

    private static short[] last(short[][] table) {
        // Throws if the table is empty.
        return table[table.length - 1];
    }
}
