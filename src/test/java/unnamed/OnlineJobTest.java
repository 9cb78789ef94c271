/*
 * Runs against the server that GameHarness.startServer starts; the server keeps its levels in the
 * returned folder. The test searches category 0, pages through the results, downloads a level and
 * checks its title, author and text. It then saves the level with -6 into the saved list in mode
 * 11. There it votes until 20.properties holds score=1, plays the level in mode 12 with eight
 * pieces, and comes back to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.get;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import org.junit.Test;

/** Search, page and download online levels, then the saved stages. */
public class OnlineJobTest {

    @Test
    public void searchPageDownloadSaveVoteAndPlay() throws Exception {
        java.io.File store = GameHarness.startServer();
        GameCanvas c = GameHarness.start();
        GameHarness.search(0, 0);
        assertEquals(30, GameCanvas.itemCount);
        assertEquals("Уровень 30", GameCanvas.fromNames[0]);
        press(-4);
        // The thirty results are listed newest first, starting with level 30. Pressing -4 pages to
        // row 9, and -2 then moves one row further, so the level downloaded is Уровень 20.
        assertEquals(9, get("firstRow"));
        press(-2);
        GameHarness.download();
        assertEquals("Уровень 20", get("currentTitle"));
        assertEquals("Тотем", get("currentAuthor"));
        assertEquals("Уровень 20 из игры.", GameCanvas.currentKey);
        assertNotNull(GameCanvas.levelBytes);

        press(-6);
        waitFor(() -> GameCanvas.gameMode == 11, 5000);
        assertEquals(1, GameCanvas.itemCount);
        assertEquals("Уровень 20", GameCanvas.fromNames[0]);

        press(-5);
        assertEquals((byte) 1, c.listState);
        press(-1);
        java.io.File meta = new java.io.File(store, "20.properties");
        // The vote is checked through the level's properties file in the server folder, which the
        // server rewrites after each vote.
        waitFor(() -> new String(java.nio.file.Files.readAllBytes(meta.toPath())).contains("score=1"), 10000);

        press(-5);
        waitFor(() -> GameCanvas.gameMode == 12 && ((Byte) get("currentStage")) == 1, 5000);
        assertEquals(8, Gfx.movers.length);
        assertNotNull(c.star1Image);
        press(-6);
        waitFor(() -> GameCanvas.gameMode == 11 && c.listState == 1, 5000);
        press(-7);
        press(-7);
        waitFor(() -> GameCanvas.gameMode == 1, 5000);
        assertNotNull(c.backgroundImage);
        assertTrue(c.frameImages[0] != null);
    }
}
