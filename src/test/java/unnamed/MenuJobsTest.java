/*
 * Covers the screens around play: the splash leading to the main menu, the wrap of the menu over
 * seven entries, entries opened with openEntry, the scrolling text box on its own, the music
 * toggle, and hiding the canvas together with the touch bar. Most tests go back with -7 and then
 * wait until game mode 1 is reached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.get;
import static unnamed.GameHarness.openEntry;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.ticks;
import static unnamed.GameHarness.waitFor;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Splash, main menu, help, music, pause and touch. */
public class MenuJobsTest {

    @Test
    public void splashThenAnyKeyOpensTheMainMenu() throws Exception {
        GameCanvas c = GameHarness.start();
        // The splash either moves on by itself or shows its banner, and either one ends the wait.
        waitFor(() -> GameCanvas.gameMode != 0 || (Boolean) get("bannerShown"), 10000);
        GameHarness.toMenu();
        assertNotNull(c.backgroundImage);
        assertNotNull(c.frameImages[6]);
        assertFalse((Boolean) get("firstFrame"));
    }

    @Test
    public void mainMenuWrapsOverSevenEntries() throws Exception {
        GameCanvas c = GameHarness.toMenu();
        // Pressing -1 on entry 0 wraps to entry 6, and -2 on entry 6 wraps to 0; the loop then
        // steps through entries 1 to 6 one at a time.
        press(-1);
        assertEquals(6, c.frameIndex);
        press(-2);
        assertEquals(0, c.frameIndex);
        for (int i = 1; i <= 6; i++) {
            press(-2);
            assertEquals(i, c.frameIndex);
        }
    }

    @Test
    public void moreGamesSavesAndComesBackToTheMenu() throws Exception {
        openEntry(1, 32);
        waitFor(() -> GameCanvas.gameMode == 1, 5000);
    }

    @Test
    public void helpShowsTheTextAndScrolls() throws Exception {
        GameCanvas c = GameHarness.start();
        openEntry(4, 17);
        assertNotNull(c.textBox);
        c.keyPressed(-2);
        // While -2 is held, downHeld2 becomes true only after some frames; the key release clears
        // it at once, with no wait.
        waitFor(() -> (Boolean) get("downHeld2"), 5000);
        c.keyReleased(-2);
        assertFalse((Boolean) get("downHeld2"));
        press(-7);
        waitFor(() -> GameCanvas.gameMode == 1, 5000);
    }

    @Test
    public void textBoxScrollsWithinItsLines() throws Exception {
        GameHarness.start();
        // The box is 100 wide and two font lines high, so fourteen words wrap to more lines than
        // fit, which leaves room to scroll.
        MainMenu box = new MainMenu(Gfx.font, 0, 0, 0, 100, Font.getDefaultFont().getHeight() * 2);
        box.setText("one two three four five six seven eight nine ten eleven twelve thirteen fourteen");
        java.lang.reflect.Field top = MainMenu.class.getDeclaredField("top");
        top.setAccessible(true);
        // stepIn at the top keeps top at 0. Fifty stepOut calls reach the last position, one more
        // call stays there, and setting the same text again keeps that position.
        box.stepIn();
        assertEquals(0, top.getInt(box));
        for (int i = 0; i < 50; i++) {
            box.stepOut();
        }
        int last = top.getInt(box);
        assertTrue(last > 0);
        box.stepOut();
        assertEquals(last, top.getInt(box));
        box.setText("one two three four five six seven eight nine ten eleven twelve thirteen fourteen");
        assertEquals(last, top.getInt(box));
    }

    @Test
    public void musicScreenTogglesAtOnce() throws Exception {
        GameCanvas c = GameHarness.start();
        openEntry(5, 19);
        boolean before = (Boolean) get("musicEnabled");
        press(-5);
        assertEquals(!before, get("musicEnabled"));
        press(-5);
        assertEquals(before, get("musicEnabled"));
        press(-7);
        waitFor(() -> GameCanvas.gameMode == 1, 5000);
    }

    @Test
    public void hiddenCanvasWaitsForAKeyAndTouchBarActsAsKeys() throws Exception {
        GameCanvas c = GameHarness.toMenu();
        // Hiding the canvas pauses it, and showing it again leaves it paused. Touches at y 318 map
        // x 5 to -6, x 235 to -7 and x 120 to 42; a touch at y 100 leaves keyCode at 42.
        c.hideNotify();
        assertTrue(c.paused);
        c.showNotify();
        c.pointerPressed(5, 318);
        ticks(3);
        assertEquals(-6, get("keyCode"));
        c.pointerPressed(235, 318);
        assertEquals(-7, get("keyCode"));
        c.pointerPressed(120, 318);
        assertEquals(42, get("keyCode"));
        c.pointerPressed(120, 100);
        assertEquals(42, get("keyCode"));
        // The key that ends the pause is not passed on to the menu: frameIndex stays 0 once
        // keyCode drops back to 0.
        c.keyPressed(-2);
        assertFalse(c.paused);
        waitFor(() -> ((Integer) get("keyCode")) == 0, 5000);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(0, c.frameIndex);
    }
}
