/*
 * Plays level one with argument 2, whose Gfx.movers queue holds five pieces, and sets mana
 * directly before each group of casts. Spell 1 is refused when mana is too low. Spells 0 and 1
 * together bring timeLimit to 2000. Spell 2 removes the piece under a cursor from the queue: at
 * the head, after one drop, and when only the last piece is left. Spell 3 adds a static net at y
 * 294. restart and drop bring the level to each of these states.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.cast;
import static unnamed.GameHarness.pieceIndex;
import static unnamed.GameHarness.get;
import static unnamed.GameHarness.hanging;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import org.junit.Test;

/** The rules of the spells: cost, once per level, the time floor, the queue and the net. */
public class MagicRulesTest {

    /**
     * Pressing -7 restarts the level. The wait ends when piece 0 hangs again and spell2Cast is
     * false, so the next section can cast spell 2 again.
     */
    private static void restart() throws Exception {
        press(-7);
        waitFor(() -> pieceIndex() == 0 && hanging().marked && !(Boolean) get("spell2Cast"), 5000);
    }

    /**
     * Waits for any running flash to end before pressing 53, then waits for the flash that this
     * drop starts. This keeps two drops in a row from landing in the same flash.
     */
    private static void drop() throws Exception {
        waitFor(() -> !(Boolean) get("flashing"), 5000);
        press(53);
        waitFor(() -> (Boolean) get("flashing"), 5000);
    }

    @Test
    public void spellsCostManaAndTheirEffectsKeepTheQueueRight() throws Exception {
        GameHarness.start();
        GameHarness.playLevelOne(2);
        short[][] queue = Gfx.movers;
        assertEquals(5, queue.length);

        GameCanvas.mana = 1;
        assertFalse(cast(1));
        assertTrue((Boolean) get("dialogVisible"));
        press(-7);
        waitFor(() -> ((Byte) get("currentStage")) == 1, 5000);

        GameCanvas.mana = 20;
        assertTrue(cast(0));
        assertTrue(cast(1));
        assertEquals(2000, get("timeLimit"));
        // The sum is 20 - 1 for spell 0 - 2 for spell 1 = 17; because spell 1 costs 2, the single
        // mana set earlier was not enough.
        assertEquals(17, GameCanvas.mana);

        // spell 2 at the start of the queue: the hanging piece goes, the next one hangs
        assertTrue(cast(2));
        assertTrue((Boolean) get("blinkOn"));
        press(-5);
        assertEquals(4, Gfx.movers.length);
        assertArrayEquals(queue[1], Gfx.movers[0]);
        Body[] cells = (Body[]) get("cells");
        assertSame(cells[0], hanging());
        assertSame(hanging(), GameCanvas.physics.bodies.get(GameCanvas.selectedIndex));
        // Exactly one body lies past activeCount in physics.bodies: the piece that now hangs.
        assertEquals(1, GameCanvas.physics.bodies.size() - GameCanvas.activeCount);

        // in the middle, after a drop
        restart();
        drop();
        waitFor(() -> hanging().marked, 5000);
        Body hangingBefore = hanging();
        assertTrue(cast(2));
        press(-4);
        press(-4);
        // After one drop the cursor starts at 1, and two -4 presses bring it to 3. Removing slot 3
        // moves queue[4] up into it, while the piece that was already hanging stays.
        assertEquals(3, get("cursorPos"));
        press(-5);
        assertArrayEquals(queue[4], Gfx.movers[3]);
        assertEquals(4, ((Body[]) get("cells")).length);
        assertSame(hangingBefore, hanging());
        assertEquals(1, pieceIndex());

        // at the end: only the last piece is left hanging
        restart();
        for (int i = 0; i < 4; i++) {
            drop();
        }
        waitFor(() -> pieceIndex() == 4 && hanging().marked, 5000);
        assertTrue(cast(2));
        assertTrue((Boolean) get("confirmPending"));
        press(-5);
        assertEquals(5, pieceIndex());
        assertTrue(GameCanvas.timerRunning);
        for (int i = 0; i < GameCanvas.physics.bodies.size(); i++) {
            assertFalse(GameCanvas.physics.bodies.get(i).marked);
        }

        // the net: a static body at the bottom, and later pieces still hang where they are looked for
        restart();
        // activeCount is read before the cast, because the net is counted as one more static body.
        int statics = GameCanvas.activeCount;
        assertTrue(cast(3));
        assertEquals(statics + 1, GameCanvas.activeCount);
        Body net = GameCanvas.physics.bodies.get(GameCanvas.physics.bodies.size() - 1);
        assertTrue(net.isStatic);
        assertEquals(294f, net.position.y, 0.01f);
        drop();
        waitFor(() -> pieceIndex() == 1 && hanging().marked, 5000);
        assertSame(((Body[]) get("cells"))[1], hanging());
    }
}
