package unnamed;

/**
 * A fixed pool of scratch vectors. acquire hands out a free one, or null when none is left;
 * reset frees them all (each physics sub-step and each level load).
 */
public final class VecPool {

    private static final Vec2[] pool = new Vec2[64];
    private static final boolean[] used = new boolean[pool.length];

    static {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Vec2();
        }
    }

    private VecPool() {
    }

    public static Vec2 acquire(Vec2 init) {
        return init == null ? acquire(0f, 0f) : acquire(init.x, init.y);
    }

    public static synchronized Vec2 acquire(float x, float y) {
        for (int i = 0; i < pool.length; i++) {
            if (!used[i]) {
                used[i] = true;
                pool[i].x = x;
                pool[i].y = y;
                return pool[i];
            }
        }
        return null;
    }

    public static synchronized void release(Vec2 v) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == v) {
                used[i] = false;
                return;
            }
        }
    }

    public static synchronized void reset() {
        for (int i = 0; i < used.length; i++) {
            used[i] = false;
        }
    }
}
