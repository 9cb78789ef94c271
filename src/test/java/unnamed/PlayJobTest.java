/*
 * Walks one round of the first theme from start to end. It opens the difficulty and level list
 * with toLevelList(1), pages through the tutorial with three -5 presses, moves the first piece and
 * drops every queued piece, and finishes with key 35. It expects a win, stage 5 with a positive
 * totalScore, and a difficultyValue of 10. Confirming the results must mark level 0 cleared, add
 * one mana and return to mode 16.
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

/** Difficulty, play on theme 1 and its results. */
public class PlayJobTest {



    @Test
    public void difficultyListTutorialPlayWinResultsAndNextLevel() throws Exception {
        GameCanvas c = GameHarness.start();
        GameHarness.toLevelList(1);
        assertEquals(2, GameCanvas.difficulty);
        assertEquals((byte) 0, get("currentStage"));
        assertEquals(1, Gfx.levelCount(0));

        GameHarness.playFirstLevelOfTheme(0);
        assertEquals(16, GameCanvas.gameMode);
        press(-5);
        press(-5);
        press(-5);
        waitFor(() -> GameCanvas.gameMode == 3 && ((Byte) get("currentStage")) == 1, 5000);
        assertEquals(0, GameCanvas.levelIndex);

        Body piece = hanging();
        assertTrue(piece.marked);
        // Holding -4 for 20 ticks leaves scrollOffset at 50. Three more ticks bring the hanging
        // piece to centerX plus that offset, at height 60.
        c.keyPressed(-4);
        ticks(20);
        c.keyReleased(-4);
        assertEquals(50, Gfx.scrollOffset);
        ticks(3);
        assertEquals(GameCanvas.centerX + 50, piece.position.x, 0.01f);
        assertEquals(60f, piece.position.y, 0.01f);

        int pieces = Gfx.movers.length;
        set("timeLimit", 1500);
        for (int i = 0; i < pieces; i++) {
            assertSame(hanging(), GameCanvas.physics.bodies.get(GameCanvas.selectedIndex));
            press(53);
            waitFor(() -> !(Boolean) get("flashing"), 5000);
            ticks(12);
        }
        assertEquals(pieces, pieceIndex());
        assertTrue(GameCanvas.timerRunning);
        // With every piece down, the timer runs. Key 35, the MIDP pound key, opens a dialog, and
        // the physics must report panel groups before the win is awaited.
        press(35);
        assertTrue((Boolean) get("dialogOpen"));
        assertTrue(GameCanvas.physics.getPanelGroups().size() > 0);
        waitFor(() -> (Boolean) get("roundWon"), 10000);
        assertFalse((Boolean) get("roundLost"));
        waitFor(() -> ((Byte) get("currentStage")) == 5, 20000);
        assertTrue(GameCanvas.totalScore > 0);

        assertEquals(10, get("difficultyValue"));
        assertEquals(GameCanvas.totalScore, get("roundScore"));
        int mana = GameCanvas.mana;
        press(-5);
        assertTrue(Gfx.levelCleared[0][0]);
        assertEquals(mana + 1, GameCanvas.mana);
        assertEquals(16, GameCanvas.gameMode);
    }
}
