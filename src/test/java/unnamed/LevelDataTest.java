/*
 * Checks how level data loads into the Gfx tables and which levels the list opens. Bundled files
 * are read through LevelLoader, downloaded bytes through the private loadLevelData, with byte
 * arrays built by tables. A third test sets levelCleared directly and reads levelCount.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the level list and play rest on: level files, and which levels are open. */
public class LevelDataTest {

    /**
     * Encodes tables the way loadLevelData reads them: for each table an int of rows times 7, then
     * every row's seven shorts. Two piece rows give the int 14 and 14 shorts, 32 bytes.
     */
    private static byte[] tables(short[][]... tables) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (short[][] t : tables) {
            out.writeInt(t.length * 7);
            for (short[] row : t) {
                for (short v : row) {
                    out.writeShort(v);
                }
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void levelFilesHoldTwoToFourTables() throws Exception {
        GameHarness.start();
        LevelLoader.load("/dat/1.btb");
        assertEquals(1, Gfx.staticBodies.length);
        assertEquals(3, Gfx.movers.length);
        assertEquals(1, Gfx.decorations.length);
        // Level 1 has 0 in gravityData column 6, while level 5 has 11 there and in decorations row
        // 1, and holds at least nine gravity rows.
        assertEquals(0, Gfx.gravityData[0][6]);

        LevelLoader.load("/dat/5.btb");
        assertEquals(11, Gfx.decorations[1][6]);
        assertEquals(11, Gfx.gravityData[0][6]);
        assertTrue(Gfx.gravityData.length >= 9);
        // Every level file from 1 to 30 must hold at least one static row and three to eight
        // movers.
        for (int level = 1; level <= 30; level++) {
            LevelLoader.load("/dat/" + level + ".btb");
            assertTrue(Gfx.staticBodies.length > 0);
            assertTrue(Gfx.movers.length >= 3 && Gfx.movers.length <= 8);
        }
    }

    @Test
    public void downloadedLevelsReadOptionalTablesAndStopAtAShortFile() throws Exception {
        GameHarness.start();
        Method read = GameCanvas.class.getDeclaredMethod("loadLevelData", byte[].class);
        read.setAccessible(true);
        short[][] statics = {{0, 120, 290, 200, 20, 0, 20}};
        short[][] pieces = {{0, 40, 20, 2, 0, 0, 0}, {1, 12, 0, 1, 0, 0, 0}};
        // Decorations are emptied first, so a file of only two tables must leave them empty.
        Gfx.decorations = new short[0][7];
        read.invoke(GameHarness.start(), tables(statics, pieces));
        assertEquals(1, Gfx.staticBodies.length);
        assertEquals(2, Gfx.movers.length);
        assertEquals(0, Gfx.decorations.length);

        short[][] stars = {{3, 100, 150, 0, 0, 0, 12}};
        short[][] added = {{0, 30, 200, 20, 20, 0, 12}};
        // With four tables, the stars table fills decorations and the fourth fills gravityData.
        read.invoke(GameHarness.start(), tables(statics, pieces, stars, added));
        assertEquals(12, Gfx.decorations[0][6]);
        assertEquals(30, Gfx.gravityData[0][1]);

        // whole is 64 bytes: 4 + 28 for the statics, then 32 for the pieces; the 20-byte cut keeps
        // the count and eight shorts, which is one full row and one short more.
        byte[] whole = tables(new short[][] {{0, 1, 2, 3, 4, 5, 6}, {0, 1, 2, 3, 4, 5, 6}}, pieces);
        byte[] cut = new byte[20];
        System.arraycopy(whole, 0, cut, 0, cut.length);
        read.invoke(GameHarness.start(), cut);
        // Only the complete row is read, and movers keep the two rows left by the previous read.
        assertEquals(1, Gfx.staticBodies.length);
        assertEquals(2, Gfx.movers.length);
    }

    @Test
    public void theListOpensTheClearedLevelsAndTheNext() throws Exception {
        GameHarness.start();
        // At this point one level of theme 2 is open.
        assertEquals(1, Gfx.levelCount(2));
        Gfx.levelCleared[2][0] = true;
        Gfx.levelCleared[2][1] = true;
        // Clearing levels 0 and 1 opens three: the two cleared ones and the next.
        assertEquals(3, Gfx.levelCount(2));
        for (int i = 0; i < 10; i++) {
            Gfx.levelCleared[2][i] = true;
        }
        // With all ten cleared, the count stays at ten.
        assertEquals(10, Gfx.levelCount(2));
    }
}
