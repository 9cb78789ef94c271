package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request to the level server, on its own thread. The URLs the game builds start with the
 * placeholder http://levels.example; the system property levels.server (for example
 * http://127.0.0.1:8765/) replaces it with server + type + "?". Answers are DataInputStream
 * values. Type 0 (search) answers a count, then id, title and author for each level; type 1
 * (publish) posts the level tables of Gfx in the level file format and answers the new id;
 * type 2 (vote) answers the level's new score; type 3 (one level) answers the level's text and
 * its bytes.
 */
public class HttpTask implements Runnable {

    static final String PLACEHOLDER = "http://levels.example";

    private final String url;
    private final int type;

    public HttpTask(String url, int type) {
        this.url = url;
        this.type = type;
        new Thread(this).start();
    }

    static String resolve(String url, int type) {
        String server = System.getProperty("levels.server");
        if (server == null || !url.startsWith(PLACEHOLDER)) {
            return url;
        }
        return server + type + "?" + url.substring(PLACEHOLDER.length());
    }

    public void run() {
        HttpConnection c = null;
        DataInputStream in = null;
        try {
            c = (HttpConnection) Connector.open(resolve(url, type));
            if (type == 1) {
                byte[] body = levelFile();
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = c.openOutputStream();
                out.write(body);
                out.close();
            }
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("level server: " + c.getResponseCode());
            }
            in = c.openDataInputStream();
            read(in, type);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Fills the GameCanvas fields from an answer. */
    static void read(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 0: {
                int n = in.readInt();
                String[] names = new String[n];
                String[] authors = new String[n];
                int[] ids = new int[n];
                for (int i = 0; i < n; i++) {
                    ids[i] = in.readInt();
                    names[i] = in.readUTF();
                    authors[i] = in.readUTF();
                }
                GameCanvas.stageIds = ids;
                GameCanvas.authors = authors;
                GameCanvas.fromNames = names;
                GameCanvas.itemCount = n;
                break;
            }
            case 3: {
                String text = in.readUTF();
                byte[] level = new byte[in.readInt()];
                in.readFully(level);
                GameCanvas.levelBytes = level;
                GameCanvas.currentKey = text;
                break;
            }
            default:
                in.readInt();
                break;
        }
    }

    /** The level tables of Gfx in the level file format. */
    static byte[] levelFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        short[][][] tables = {Gfx.staticBodies, Gfx.movers, Gfx.decorations, Gfx.gravityData};
        for (int t = 0; t < tables.length; t++) {
            out.writeInt(tables[t].length * 7);
            for (int i = 0; i < tables[t].length; i++) {
                for (int j = 0; j < 7; j++) {
                    out.writeShort(tables[t][i][j]);
                }
            }
        }
        return bytes.toByteArray();
    }
}
