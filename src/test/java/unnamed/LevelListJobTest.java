/*
 * Drives the level list through GameHarness key presses and reads its private fields by name with
 * get. The first test marks levels 0 to 2 of theme index 1 cleared, slides between theme slots and
 * moves the choice within them. The second test leaves a tutorial with -6 and checks that it
 * reopens on page 0. Both tests press -7 at the end and wait for game mode 1.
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

/** The level list. */
public class LevelListJobTest {

    @Test
    public void levelListSlidesThemesAndPicksOpenLevels() throws Exception {
        GameHarness.start();
        Gfx.levelCleared[1][0] = true;
        Gfx.levelCleared[1][1] = true;
        Gfx.levelCleared[1][2] = true;
        GameHarness.toLevelList(0);
        press(-2);
        // The slide between themes takes several frames, so currentSlot is read only after
        // dragging turns false again.
        waitFor(() -> !(Boolean) get("dragging"), 5000);
        assertEquals(1, get("currentSlot"));
        // With three levels cleared, six -4 presses are expected to stop at choice 3, one past the
        // last cleared level, not at 6.
        for (int i = 0; i < 6; i++) {
            press(-4);
        }
        assertEquals(3, get("choiceIndex"));
        press(-3);
        assertEquals(2, get("choiceIndex"));
        press(-1);
        waitFor(() -> !(Boolean) get("dragging"), 5000);
        assertEquals(0, get("currentSlot"));
        assertEquals(0, get("choiceIndex"));
        press(-7);
        waitFor(() -> GameCanvas.gameMode == 1, 5000);
    }

    @Test
    public void aTutorialLeftWithF1OpensOnItsFirstPageNextTime() throws Exception {
        GameHarness.start();
        Gfx.levelCleared[0][0] = true;
        GameHarness.toLevelList(0);
        press(-4);
        press(-5);
        assertEquals(16, GameCanvas.gameMode);
        // Key 53 is the MIDP code for the 5 key; here it turns the tutorial from page 0 to page 1.
        press(53);
        assertEquals(1, get("tutorialPage"));
        press(-6);
        waitFor(() -> GameCanvas.gameMode == 3 && ((Byte) get("currentStage")) == 1, 5000);
        press(-6);
        press(-4);
        press(-5);
        assertEquals(16, GameCanvas.gameMode);
        assertEquals(1, get("choiceIndex"));
        // The tutorial was left on page 1, yet reopening it must show page 0.
        assertEquals(0, get("tutorialPage"));
        press(-6);
        waitFor(() -> ((Byte) get("currentStage")) == 1, 5000);
        press(-6);
        press(-7);
        waitFor(() -> GameCanvas.gameMode == 1, 5000);
    }
}
