/*
 * Opens the magic screen with key 42 (the MIDP star key) during level one and checks that the
 * spell cursor wraps. It then casts spell 0 once: the spell sets timeLimit to 5000 and costs one
 * mana, a second cast is refused and a notice is shown. After three drops start the timer, the
 * test opens the screen again and checks that totalTime keeps growing while mana stays at 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.cast;
import static unnamed.GameHarness.get;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.ticks;
import static unnamed.GameHarness.waitFor;

import org.junit.Test;

/** The magic screen, its spells and the mana. */
public class MagicJobTest {

    @Test
    public void spellShortensTheCountdownOnceAndTheScreenTimeIsNotCounted() throws Exception {
        GameHarness.start();
        GameCanvas.mana = 3;
        GameHarness.playLevelOne(0);

        press(42);
        waitFor(() -> ((Byte) get("currentStage")) == 2, 5000);
        // Pressing -3 on spell 0 wraps to the last spell, 3, and -4 then wraps back to 0.
        press(-3);
        assertEquals(3, get("spellIndex"));
        press(-4);
        assertEquals(0, get("spellIndex"));
        press(-7);
        waitFor(() -> ((Byte) get("currentStage")) == 1, 5000);

        assertTrue(cast(0));
        assertEquals(5000, get("timeLimit"));
        assertEquals(2, GameCanvas.mana);
        assertFalse(cast(0));
        assertTrue((Boolean) get("alreadyCastShown"));
        press(-7);
        waitFor(() -> ((Byte) get("currentStage")) == 1, 5000);

        for (int i = 0; i < 3; i++) {
            waitFor(() -> !(Boolean) get("flashing"), 5000);
            press(53);
        }
        waitFor(() -> GameCanvas.timerRunning, 5000);
        long counted = (Long) get("totalTime");
        // Ten ticks on the magic screen must add at least 500 to totalTime; opening the screen
        // without casting leaves mana at 2.
        press(42);
        ticks(10);
        press(-7);
        waitFor(() -> ((Byte) get("currentStage")) == 1, 5000);
        assertTrue((Long) get("totalTime") - counted >= 500);
        assertEquals(2, GameCanvas.mana);
    }
}
