/*
 * Keeps its own copies of both ends, so later changes to the caller's vectors do not move it;
 * along projects a point onto a..b and clamps the fraction to 0..1, closestPoint turns that
 * fraction into a point, and distanceSq measures from p to that point.
 */
package unnamed;

/** The segment from a to b. */
public class Segment {

    private final Vec2 a;
    private final Vec2 b;

    public Segment(Vec2 a, Vec2 b) {
        this.a = new Vec2(a);
        this.b = new Vec2(b);
    }

    /** Where along a..b (0..1) the point nearest p lies. */
    private float along(Vec2 p) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float len2 = dx * dx + dy * dy;
        // A segment whose ends coincide has no direction, so every point maps to a.
        if (len2 == 0f) {
            return 0f;
        }
        // For a=(0,0), b=(10,0), p=(15,3): t = 150/100 = 1.5, clamped to 1, so the nearest point
        // is b and distanceSq gives 25 + 9 = 34.
        float t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }

    public void closestPoint(Vec2 p, Vec2 out) {
        float t = along(p);
        out.x = a.x + (b.x - a.x) * t;
        out.y = a.y + (b.y - a.y) * t;
    }

    public float distanceSq(Vec2 p) {
        Vec2 c = new Vec2();
        closestPoint(p, c);
        float dx = p.x - c.x;
        float dy = p.y - c.y;
        return dx * dx + dy * dy;
    }
}
