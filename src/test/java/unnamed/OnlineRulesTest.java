/*
 * Tests the online parts without the screens. HttpTask.resolve and HttpTask.read are fed
 * hand-built DataOutputStream answers, and an HttpTask is sent to port 1. Saved records are read
 * through the private openSavedStages method. A twenty-row list in mode 6 is paged with the keys.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.GameHarness.get;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.ticks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the online screens rest on: answers, a server that is away, saved records, paging. */
public class OnlineRulesTest {

    @Test
    public void answersFillTheListAndTheLevel() throws Exception {
        GameHarness.start();
        System.setProperty("levels.server", "http://127.0.0.1:1/");
        assertEquals("http://127.0.0.1:1/2?7&pointEva=1", HttpTask.resolve("http://levels.example7&pointEva=1", 2));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A search answer: count 2, then an id, a title and an author for each level. This is the
        // layout LevelServer writes for type 0.
        out.writeInt(2);
        out.writeInt(41);
        out.writeUTF("Мост");
        out.writeUTF("Аня");
        out.writeInt(42);
        out.writeUTF("Стена");
        out.writeUTF("Олег");
        HttpTask.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
        assertEquals(2, GameCanvas.itemCount);
        assertArrayEquals(new int[] {41, 42}, GameCanvas.stageIds);
        assertEquals("Стена", GameCanvas.fromNames[1]);
        assertEquals("Олег", GameCanvas.authors[1]);

        bytes.reset();
        // A type 3 answer: the text, the length 3, and then those three bytes.
        out.writeUTF("текст");
        out.writeInt(3);
        out.write(new byte[] {1, 2, 3});
        HttpTask.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 3);
        assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.levelBytes);
        assertEquals("текст", GameCanvas.currentKey);
    }

    @Test
    public void anUnreachableServerLeavesTheListEmpty() throws Exception {
        GameHarness.start();
        System.setProperty("levels.server", "http://127.0.0.1:1/");
        // fromNames is cleared first, so a null after twenty ticks shows that no answer filled the
        // list; nothing is expected to listen on port 1.
        GameCanvas.fromNames = null;
        new HttpTask("http://levels.example0&pointSearch=1&pageSize=50&appId=2", 0);
        ticks(20);
        assertNull(GameCanvas.fromNames);
    }

    @Test
    public void savedStagesAreReadFromTheirRecords() throws Exception {
        GameCanvas c = GameHarness.start();
        MenuController store = new MenuController("stageStore", 2);
        // Each meta is title&author&text&size. The first text contains & itself and must come back
        // whole, so the reader has to take the first two fields and the last one and leave
        // everything between them as the text. The second text is empty.
        store.commit(record("Мост&Аня&через реку & лес&41", new byte[] {9, 8}));
        store.commit(record("Стена&Олег&&42", new byte[] {7}));
        store.close();
        Method open = GameCanvas.class.getDeclaredMethod("openSavedStages");
        open.setAccessible(true);
        open.invoke(c);
        assertEquals(11, GameCanvas.gameMode);
        assertEquals(2, GameCanvas.itemCount);
        assertEquals("Мост", GameCanvas.fromNames[0]);
        assertEquals("Олег", GameCanvas.authors[1]);
        assertArrayEquals(new String[] {"через реку & лес", ""}, (String[]) get("levelKeys"));
        assertArrayEquals(new int[] {41, 42}, (int[]) get("levelSizes"));
        assertArrayEquals(new byte[] {9, 8}, ((byte[][]) get("levelData"))[0]);
    }

    /**
     * Builds one stored record: a byte holding the meta length, the meta in the platform's default
     * charset, then the level bytes. The Cyrillic meta is counted in encoded bytes, not in
     * characters.
     */
    private static byte[] record(String meta, byte[] level) throws Exception {
        byte[] m = meta.getBytes();
        byte[] r = new byte[1 + m.length + level.length];
        r[0] = (byte) m.length;
        System.arraycopy(m, 0, r, 1, m.length);
        System.arraycopy(level, 0, r, 1 + m.length, level.length);
        return r;
    }

    @Test
    public void theListPagesByNineAndSlidesByOne() throws Exception {
        GameHarness.toMenu();
        String[] names = new String[20];
        for (int i = 0; i < names.length; i++) {
            names[i] = "L" + i;
        }
        GameCanvas.stageIds = new int[20];
        GameCanvas.authors = names;
        GameCanvas.fromNames = names;
        GameCanvas.itemCount = 20;
        // The list is filled by hand and mode 6 with onlineScreen 2 is set directly, so no search
        // is needed.
        GameCanvas.onlineScreen = 2;
        GameCanvas.gameMode = 6;
        // With 20 rows and pages of nine, two -4 presses give 0, 9, 18, and a third stays at 18.
        // Three -3 presses return to 0.
        press(-4);
        press(-4);
        assertEquals(18, get("firstRow"));
        press(-4);
        assertEquals(18, get("firstRow"));
        press(-3);
        press(-3);
        press(-3);
        assertEquals(0, get("firstRow"));
        // The highlight moves down to the ninth visible row, index 8, and from then on each press
        // slides firstRow by one: 12 presses - 8 = 4. Twenty more presses stop at 11, where rows
        // 11 to 19 fill the last page.
        for (int i = 0; i < 12; i++) {
            press(-2);
        }
        assertEquals(8, get("highlightIndex"));
        assertEquals(4, get("firstRow"));
        for (int i = 0; i < 20; i++) {
            press(-2);
        }
        assertEquals(11, get("firstRow"));
        // Pressing -1 slides the window up by one and leaves the highlight on row 8.
        press(-1);
        assertEquals(10, get("firstRow"));
        assertEquals(8, get("highlightIndex"));
        press(-7);
        assertEquals(0, get("firstRow"));
        assertNull(GameCanvas.fromNames);
    }
}
