/*
 * Checks star codes fired when a dropped piece touches a star. The first body in c.starWorld is
 * given style 13 and placed at 120,120, and Gfx.gravityData is replaced with three rows. The first
 * drop must raise baseIndex to 2 and add three bodies to physics. A second star, with style 22 and
 * kind 4, must remove the physics body that was given style 22, lowering activeCount by one and
 * setting bonusCount to 2. After each change, the hanging piece must still be the body at
 * selectedIndex.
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

/** Stars touched by a piece fire their codes. */
public class StarCodesTest {



    @Test
    public void starCodesAddAndRemoveBodiesAndTheNextPieceIsStillFound() throws Exception {
        GameCanvas c = GameHarness.start();
        GameHarness.toLevelList(1);
        GameHarness.playFirstLevelOfTheme(0);
        press(-5);
        press(-5);
        press(-5);
        waitFor(() -> GameCanvas.gameMode == 3 && ((Byte) get("currentStage")) == 1, 5000);
        // Gfx.scrollOffset is static, so it is reset here in case another test left it shifted.
        Gfx.scrollOffset = 0;
        PhysicsWorld stars = c.starWorld;
        Body add = stars.bodies.get(0);
        add.setPosition(120, 120);
        add.style = 13;
        Gfx.gravityData = new short[][] {{0, 20, 200, 20, 20, 0, 13}, {1, 220, 200, 10, 0, 0, 13}, {0, 0, 0, 9, 9, 0, 14}};
        GameCanvas.physics.bodies.get(0).style = 22;
        int statics = GameCanvas.activeCount;
        int before = GameCanvas.physics.bodies.size();

        press(53);
        waitFor(() -> GameCanvas.baseIndex == 2, 5000);
        waitFor(() -> pieceIndex() == 1 && hanging().marked, 5000);
        assertEquals(before + 3, GameCanvas.physics.bodies.size());
        assertEquals(0, GameCanvas.bonusCount);

        Body remove = new NetBody("star", new CircleShape(10f));
        remove.style = 22;
        remove.kind = 4;
        remove.setPosition(120, 120);
        stars.add(remove);
        waitFor(() -> !(Boolean) get("flashing"), 5000);
        press(53);
        waitFor(() -> GameCanvas.activeCount == statics - 1, 5000);
        waitFor(() -> pieceIndex() == 2 && hanging().marked, 5000);
        assertEquals(2, GameCanvas.bonusCount);
        Body next = hanging();
        assertTrue(next.marked);
        assertSame(next, GameCanvas.physics.bodies.get(GameCanvas.selectedIndex));
        assertEquals(1, get("comboTier4Hits"));
    }
}
