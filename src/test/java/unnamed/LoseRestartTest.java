/*
 * Plays the first level of theme index 2, which is levelIndex 20, and loses the round on purpose.
 * The test shifts the hanging piece through Gfx.scrollOffset before dropping it with 53. It then
 * checks that -7 restarts the level with piece 0 hanging and marked, and that -6 returns to stage
 * 0 with bufferImage released, before -7 leads to mode 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.pieceIndex;
import static unnamed.GameHarness.get;
import static unnamed.GameHarness.hanging;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.set;
import static unnamed.GameHarness.ticks;
import static unnamed.GameHarness.waitFor;

import org.junit.Test;

/** On theme 3, a fallen piece loses; F2 restarts, F1 goes back. */
public class LoseRestartTest {



    @Test
    public void fallenPieceLosesThenRestartAndBack() throws Exception {
        GameCanvas c = GameHarness.start();
        Gfx.levelCleared[2][0] = true;
        GameHarness.toLevelList(0);
        GameHarness.playFirstLevelOfTheme(2);
        waitFor(() -> ((Byte) get("currentStage")) == 1, 5000);
        assertEquals(20, GameCanvas.levelIndex);
        Gfx.scrollOffset = 150;
        // PlayJobTest shows that the piece's x follows centerX plus scrollOffset; three ticks let
        // the piece take the new offset of 150 before it is dropped.
        GameHarness.ticks(3);
        press(53);
        waitFor(() -> (Boolean) get("roundLost"), 10000);
        assertFalse((Boolean) get("roundWon"));

        press(-7);
        waitFor(() -> !(Boolean) get("roundLost"), 5000);
        assertEquals(0, pieceIndex());
        assertTrue(hanging().marked);

        press(-6);
        assertEquals((byte) 0, get("currentStage"));
        assertEquals(null, get("bufferImage"));
        press(-7);
        waitFor(() -> GameCanvas.gameMode == 1, 5000);
    }
}
