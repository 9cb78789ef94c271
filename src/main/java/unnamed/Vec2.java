package unnamed;

/** A 2-D vector of floats, in screen pixels (y grows downward). */
public class Vec2 {

    public float x;
    public float y;

    public Vec2() {
    }

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2(Vec2 v) {
        this(v.x, v.y);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void add(Vec2 v) {
        x += v.x;
        y += v.y;
    }

    /** Scales to length 1; a zero vector stays zero. */
    public void normalize() {
        float len = (float) Math.sqrt(x * x + y * y);
        if (len > 0f) {
            x /= len;
            y /= len;
        }
    }

    public float dot(Vec2 v) {
        return x * v.x + y * v.y;
    }

    /** Turns the vector a quarter turn: (x, y) becomes (-y, x). */
    public void perpendicular() {
        float t = x;
        x = -y;
        y = t;
    }

    public void set(Vec2 v) {
        x = v.x;
        y = v.y;
    }
}
