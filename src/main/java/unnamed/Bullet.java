package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated sprite: the frames of its animations are rectangles of one png, listed in a .dat
 * file. The .dat file is a DataInputStream of shorts: the number of animations, then for each
 * animation its number of frames, then for each frame x, y, w, h (the rectangle in the png),
 * ox, oy (the rectangle's offset from the anchor) and the ticks it is shown for.
 */
public class Bullet {

    public boolean active = true;
    public int x;
    public int y;

    private Image image;
    private short[][][] frames = new short[0][][];
    private int anim = -1;
    private int frame;
    private int tick;

    public Bullet(String datPath, String pngPath) {
        try {
            image = Image.createImage(pngPath);
            InputStream in = getClass().getResourceAsStream(datPath);
            DataInputStream data = new DataInputStream(in);
            frames = new short[data.readShort()][][];
            for (int a = 0; a < frames.length; a++) {
                frames[a] = new short[data.readShort()][7];
                for (int f = 0; f < frames[a].length; f++) {
                    for (int k = 0; k < 7; k++) {
                        frames[a][f][k] = data.readShort();
                    }
                }
            }
            data.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the current frame of animation anim anchored at (x, y), mirrored horizontally when
     * mirror is set and vertically when flip is set, and advances one tick. Returns -1 on the call
     * that ends the animation, which then starts again, and the frame drawn otherwise.
     */
    public int draw(Graphics g, int anim, int x, int y, boolean mirror, boolean flip) {
        if (anim != this.anim) {
            this.anim = anim;
            frame = 0;
            tick = 0;
        }
        if (image == null || anim < 0 || anim >= frames.length || frames[anim].length == 0) {
            return -1;
        }
        short[] f = frames[anim][frame];
        int transform = mirror ? (flip ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        int dx = mirror ? x - f[4] - f[2] : x + f[4];
        int dy = flip ? y - f[5] - f[3] : y + f[5];
        g.drawRegion(image, f[0], f[1], f[2], f[3], transform, dx, dy, Graphics.TOP | Graphics.LEFT);
        int shown = frame;
        if (++tick >= f[6]) {
            tick = 0;
            if (++frame >= frames[anim].length) {
                frame = 0;
                return -1;
            }
        }
        return shown;
    }
}
