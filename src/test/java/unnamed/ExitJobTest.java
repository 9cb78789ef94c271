/*
 * Enters main-menu entry 6 and leaves it with -7. It then sets a cleared level, mana and score,
 * and leaves the same screen with -6, which must store them. After those fields are zeroed,
 * building a MenuController on "gameRms" must load the same values back, and a final -7 requests
 * exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.openEntry;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import org.junit.Test;

/** The exit screens save the progress, which the next start loads. */
public class ExitJobTest {

    @Test
    public void exitSavesProgressThatTheNextStartLoads() throws Exception {
        openEntry(6, 30);
        press(-7);
        waitFor(() -> GameCanvas.gameMode == 1, 5000);

        Gfx.levelCleared[1][3] = true;
        GameCanvas.mana = 4;
        GameCanvas.totalScore = 250;
        openEntry(6, 30);
        press(-6);
        waitFor(() -> GameCanvas.gameMode == 31, 5000);

        Gfx.levelCleared[1][3] = false;
        GameCanvas.mana = 0;
        GameCanvas.totalScore = 0;
        new MenuController("gameRms", 1);
        assertTrue(Gfx.levelCleared[1][3]);
        assertEquals(4, GameCanvas.mana);
        assertEquals(250, GameCanvas.totalScore);

        press(-7);
        waitFor(() -> GameCanvas.exitRequested, 5000);
    }
}
