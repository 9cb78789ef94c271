package unnamed;

/** Keeps the last key codes the canvas received. */
public final class InputHandler {

    private static final int[] keys = new int[8];
    private static int next;

    private InputHandler() {
    }

    public static synchronized void record(int key) {
        keys[next] = key;
        next = (next + 1) % keys.length;
    }
}
