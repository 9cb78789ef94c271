/*
 * Starts the game: each startApp fetches the display, creates the game canvas only the first time
 * and then refreshes it, so resuming after a pause reuses the same canvas. Both destroyApp and
 * quitApp set GameCanvas.exitRequested. Only quitApp also ends the MIDlet, which it reaches
 * through the static instance.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/** The MIDlet: starts the game canvas, which begins with the splash. */
public class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static Display dis;
    /** The game canvas. */
    public GameCanvas sc;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        dis = Display.getDisplay(this);
        if (sc == null) {
            sc = new GameCanvas((byte) 0);
        }
        sc.refresh();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.exitRequested = true;
    }

    public static void quitApp() {
        GameCanvas.exitRequested = true;
        instance.notifyDestroyed();
    }

    /** Opens the game's info link. */
    public void link() {
        try {
            platformRequest("http://levels.example/");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
