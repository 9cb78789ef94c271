package unnamed;

import java.lang.reflect.Field;

import main.GameMidlet;

/**
 * Starts main.GameMidlet in MicroEmulator's headless host (memory record stores) once per test
 * JVM and drives the GameCanvas it creates with keys, as a phone would.
 */
public final class GameHarness {

    private static GameCanvas canvas;

    private GameHarness() {
    }

    public static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(() -> org.microemu.app.Headless.main(
                    new String[] {"--rms", "memory", "--appclassloader", "system", "main.GameMidlet"}));
            host.setDaemon(true);
            host.start();
            waitFor(() -> GameMidlet.instance != null && GameMidlet.instance.sc != null, 20000);
            canvas = GameMidlet.instance.sc;
        }
        return canvas;
    }

    /** Presses and releases a key, and waits until the game loop has taken it. */
    public static void press(int key) throws Exception {
        canvas.keyPressed(key);
        waitFor(() -> ((Integer) get("keyCode")) == 0, 5000);
        ticks(1);
        canvas.keyReleased(key);
    }

    public static void ticks(int n) throws InterruptedException {
        Thread.sleep(60L * n);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    public static Object getStatic(String name) throws Exception {
        return get(name);
    }

    public static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    public static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    /** From the splash, or from a screen that F2 leaves, to the main menu's first entry. */
    public static GameCanvas toMenu() throws Exception {
        start();
        if (GameCanvas.gameMode != 1) {
            press(GameCanvas.gameMode == 0 ? -5 : -7);
        }
        waitFor(() -> GameCanvas.gameMode == 1, 10000);
        canvas.frameIndex = 0;
        return canvas;
    }

    /** From the main menu through the difficulty screen (row 0..2) to the level list. */
    public static void toLevelList(int difficultyRow) throws Exception {
        openEntry(0, 18);
        for (int i = 0; i < difficultyRow; i++) {
            press(-2);
        }
        press(-5);
        waitFor(() -> GameCanvas.gameMode == 3, 5000);
    }

    /** On the level list: slides to theme n (0..2) and starts its first level. */
    public static void playFirstLevelOfTheme(int theme) throws Exception {
        for (int i = 0; i < theme; i++) {
            press(-2);
            waitFor(() -> !(Boolean) get("dragging"), 5000);
        }
        press(-5);
    }

    /** From a level in play: opens the magic screen and casts spell n; false if it was refused. */
    public static boolean cast(int spell) throws Exception {
        press(42);
        waitFor(() -> ((Byte) get("currentStage")) == 2, 5000);
        for (int i = 0; i < spell; i++) {
            press(-4);
        }
        press(-5);
        if (!(Boolean) get("castAnimating") && !(Boolean) get("castSlideStart") && ((Byte) get("currentStage")) == 2) {
            return false;
        }
        waitFor(() -> ((Byte) get("currentStage")) == 1, 5000);
        return true;
    }

    /** Starts level 1 of theme n (0..2) from the main menu, past the tutorial. */
    public static void playLevelOne(int theme) throws Exception {
        toLevelList(0);
        playFirstLevelOfTheme(theme);
        if (GameCanvas.gameMode == 16) {
            press(-6);
        }
        waitFor(() -> GameCanvas.gameMode == 3 && ((Byte) get("currentStage")) == 1, 5000);
    }

    /** From the main menu to the level editor's menu. */
    public static void toEditor() throws Exception {
        openEntry(2, 5);
        waitFor(() -> GameCanvas.dialogState == 0 && !GameCanvas.transitioning, 5000);
    }

    /** On the editor menu: opens entry n and waits for its screen, state. */
    public static void editorEntry(int n, int state) throws Exception {
        set("menuIndex", n);
        press(-5);
        waitFor(() -> GameCanvas.dialogState == state && !GameCanvas.transitioning, 5000);
    }

    /** In an editor table: F2, then Add (0), Delete (1) or Complete (2). */
    public static void action(int n) throws Exception {
        press(-7);
        for (int i = 0; i < n; i++) {
            press(-2);
        }
        press(-5);
    }

    /** In an editor table: moves to field f of the selected row and types a number into it. */
    public static void type(int field, String digits) throws Exception {
        while (((Integer) get("fieldIndex")) != field) {
            press(-4);
        }
        press(-5);
        while (((StringBuffer) get("inputBuffer")).length() > 0) {
            press(35);
        }
        for (int i = 0; i < digits.length(); i++) {
            press(48 + digits.charAt(i) - '0');
        }
        press(-4);
    }

    /** Starts stubs/LevelServer.java on a free local port, seeded with the game's levels. */
    public static java.io.File startServer() throws Exception {
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        java.io.File dir = java.nio.file.Files.createTempDirectory("levels").toFile();
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "stubs/LevelServer.java", "--port", String.valueOf(port),
                "--dir", dir.getPath(), "--seed", "src/main/resources/dat").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String url = "http://127.0.0.1:" + port + "/";
        waitFor(() -> {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 30000);
        System.setProperty("levels.server", url);
        return dir;
    }

    /** From the main menu: searches category and order (rows 0..) and waits for the list. */
    public static void search(int category, int order) throws Exception {
        GameCanvas.fromNames = null;
        openEntry(3, 6);
        waitFor(() -> GameCanvas.onlineScreen == 0 && !GameCanvas.transitioning, 5000);
        for (int i = 0; i < category; i++) {
            press(-2);
        }
        press(-5);
        waitFor(() -> GameCanvas.onlineScreen == 1 && !GameCanvas.transitioning, 5000);
        for (int i = 0; i < order; i++) {
            press(-2);
        }
        press(-5);
        waitFor(() -> GameCanvas.onlineScreen == 2 && GameCanvas.fromNames != null, 10000);
    }

    /** On the search list: downloads the selected level and waits for its text. */
    public static void download() throws Exception {
        GameCanvas.currentKey = null;
        press(-5);
        waitFor(() -> GameCanvas.onlineScreen == 4 && GameCanvas.currentKey != null, 10000);
    }

    /** The body hanging on the crane, found where the game finds it. */
    public static Body hanging() {
        return GameCanvas.physics.bodies.get(GameCanvas.activeCount + pieceIndex() + GameCanvas.bonusCount);
    }

    public static int pieceIndex() {
        try {
            return (Integer) get("pieceIndex");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens main-menu entry n and waits for its screen. */
    public static void openEntry(int n, int mode) throws Exception {
        toMenu();
        for (int i = 0; i < n; i++) {
            press(-2);
        }
        press(-5);
        waitFor(() -> GameCanvas.gameMode == mode, 10000);
    }
}
