/*
 * Drives one editor session end to end against a local level server. It fills the statics table,
 * adds five piece rows, test-plays and wins the round, and publishes with every text field at full
 * length. It then searches for and downloads the level, and checks that each text and the level
 * bytes come back unchanged. Each stage waits for the screen it expects before pressing on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.action;
import static unnamed.GameHarness.editorEntry;
import static unnamed.GameHarness.get;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.set;
import static unnamed.GameHarness.type;
import static unnamed.GameHarness.waitFor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import main.GameMidlet;

/** Build a level in the editor, test-play it, publish it, find it online. */
public class EditorJobTest {

    @Test
    public void editTablesTestPlayPublishAndFindIt() throws Exception {
        GameHarness.startServer();
        GameCanvas c = GameHarness.start();
        GameHarness.toEditor();

        // Statics table: two Adds, then moving around and typing 200, 120 and 290 into fields 2, 4
        // and 5 of the selected row.
        editorEntry(0, 1);
        action(0);
        action(0);
        press(-5);
        press(-2);
        press(-2);
        press(-1);
        type(2, "200");
        type(4, "120");
        type(5, "290");
        press(-2);
        // A Delete after two Adds must leave exactly one row; action(2) then completes the table.
        action(1);
        ItemList statics = (ItemList) get("staticRows");
        assertEquals(1, statics.count);
        action(2);
        waitFor(() -> GameCanvas.dialogState == 0 && !GameCanvas.transitioning, 5000);

        editorEntry(1, 2);
        // Five Adds in the pieces table give the five movers checked during test play.
        for (int i = 0; i < 5; i++) {
            action(0);
        }
        action(2);
        waitFor(() -> GameCanvas.dialogState == 0 && !GameCanvas.transitioning, 5000);

        editorEntry(4, 5);
        waitFor(() -> Gfx.staticBodies.length == 1 && GameCanvas.physics.bodies.size() == 2, 5000);
        assertEquals((byte) 1, get("currentStage"));
        // The typed values reappear in other columns: field 4 (120) in column 1, field 5 (290) in
        // column 2, field 2 (200) in column 3.
        assertArrayEquals(new short[] {1, 120, 290, 200, 20, 0, 20}, Gfx.staticBodies[0]);
        assertEquals(5, Gfx.movers.length);
        set("timeLimit", 1000);
        // With the time limit set to 1000, key 53 is pressed once per piece, each time only after
        // flashing has ended; the round must end won and not lost.
        for (int i = 0; i < 5; i++) {
            waitFor(() -> !(Boolean) get("flashing"), 5000);
            press(53);
        }
        waitFor(() -> (Boolean) get("roundWon") && (Boolean) get("publishUnlocked"), 10000);
        assertTrue(!(Boolean) get("roundLost"));
        press(-5);
        waitFor(() -> GameCanvas.dialogState == 0 && !GameCanvas.transitioning, 5000);

        editorEntry(5, 0);
        waitFor(() -> c.publishForm != null, 5000);
        AboutScreen form = c.publishForm;
        waitFor(() -> GameMidlet.dis.getCurrent() == form.screen, 5000);
        // Every field full of two-byte letters: the saved stage's meta must still fit its length byte.
        TextField title = (TextField) field(form, "title");
        TextField author = (TextField) field(form, "author");
        TextField text = (TextField) field(form, "text");
        // Each string is cut or built to exactly getMaxSize characters, so every field sits at its
        // limit.
        title.setString("Башня".repeat(50).substring(0, title.getMaxSize()));
        author.setString("Я".repeat(author.getMaxSize()));
        text.setString("Пять кубиков & пол".repeat(15).substring(0, text.getMaxSize()));
        // Invokes the form's own send command directly, as if chosen on the phone, then waits for
        // the display to return to the canvas.
        form.commandAction((Command) field(form, "send"), form.screen);
        waitFor(() -> GameMidlet.dis.getCurrent() == c, 5000);

        // Calls keyPressed directly, without the release and the wait that press adds.
        c.keyPressed(-5);
        press(-7);
        waitFor(() -> GameCanvas.gameMode == 1, 5000);
        // Category 1, order 0 must list only this one level, with the published title and author.
        GameHarness.search(1, 0);
        assertEquals(1, GameCanvas.itemCount);
        assertEquals(title.getString(), GameCanvas.fromNames[0]);
        assertEquals(author.getString(), GameCanvas.authors[0]);
        GameHarness.download();
        assertEquals(text.getString(), GameCanvas.currentKey);
        // The downloaded bytes must equal what HttpTask.levelFile returns.
        assertArrayEquals(HttpTask.levelFile(), GameCanvas.levelBytes);

        press(-6);
        // After -6 leads to mode 11, the title still heads fromNames and the text is the first of
        // levelKeys.
        waitFor(() -> GameCanvas.gameMode == 11, 5000);
        assertEquals(title.getString(), GameCanvas.fromNames[0]);
        assertEquals(text.getString(), ((String[]) get("levelKeys"))[0]);
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, not inherited ones; a
     * missing name throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
