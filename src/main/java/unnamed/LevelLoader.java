package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a level file into the Gfx tables. The file holds up to four tables, each an int count of
 * shorts (a multiple of 7) followed by that many shorts, rows of 7: static bodies, pieces, stars
 * and the bodies the stars add. The last two may be missing; then they are empty.
 */
public final class LevelLoader {

    private LevelLoader() {
    }

    public static void load(String path) {
        Gfx.decorations = new short[0][7];
        Gfx.gravityData = new short[9][7];
        try {
            InputStream in = LevelLoader.class.getResourceAsStream(path);
            if (in == null) {
                throw new IOException("no level " + path);
            }
            DataInputStream data = new DataInputStream(in);
            try {
                Gfx.staticBodies = readTable(data, 0);
                Gfx.movers = readTable(data, 0);
                if (data.available() > 0) {
                    Gfx.decorations = readTable(data, 0);
                }
                if (data.available() > 0) {
                    Gfx.gravityData = readTable(data, 9);
                }
            } finally {
                data.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A table of at least minRows rows; rows past the file's stay zero. */
    private static short[][] readTable(DataInputStream data, int minRows) throws IOException {
        int rows = data.readInt() / 7;
        short[][] table = new short[Math.max(rows, minRows)][7];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < 7; j++) {
                table[i][j] = data.readShort();
            }
        }
        return table;
    }
}
