package unnamed;

/** Application settings. */
public final class Settings {

    /** Whether the music plays; read once after the splash. */
    public static boolean musicOn = true;

    private Settings() {
    }
}
