package unnamed;

/** Half extents of an axis-aligned box around a body's position. */
public class Bounds {

    public final float halfWidth;
    public final float halfHeight;

    public Bounds(float halfWidth, float halfHeight) {
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
    }

    /** Whether these bounds placed at (x, y) overlap the other bounds placed at (ox, oy). */
    public boolean overlaps(float x, float y, Bounds other, float ox, float oy) {
        return Math.abs(x - ox) <= halfWidth + other.halfWidth
                && Math.abs(y - oy) <= halfHeight + other.halfHeight;
    }
}
