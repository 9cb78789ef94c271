/*
 * Stand-in for the game's level server (the real one is not part of this project). A small HTTP
 * server on 127.0.0.1 that keeps the published levels in a folder and answers the game's four
 * requests for real. Start it with
 *
 *     java stubs/LevelServer.java [--port 8765] [--dir levels] [--seed src/main/resources/dat]
 *
 * and start the game with -Dlevels.server=http://127.0.0.1:8765/ . With --seed, an empty folder
 * is first filled with the game's own levels (category 0). Requests are /<type>?<query>; answers
 * are DataOutputStream values:
 *   0 search   <category>&pointSearch=<1 newest, 2 best voted, 3 by title>&pageSize=<n>&appId=..
 *              -> int count, then per level: int id, UTF title, UTF author
 *   1 publish  title=..&author=..&text=.. with the level file as the POST body (category 1)
 *              -> int id
 *   2 vote     <id>&pointEva=<0 up, 1 down>  -> int the level's new score
 *   3 level    <id>  -> UTF text, int length, the level file
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LevelServer {

    private final File dir;

    LevelServer(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        int port = 8765;
        File dir = new File("levels");
        File seed = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--dir" -> dir = new File(args[i + 1]);
                case "--seed" -> seed = new File(args[i + 1]);
                default -> throw new IllegalArgumentException(args[i]);
            }
        }
        dir.mkdirs();
        LevelServer levels = new LevelServer(dir);
        if (seed != null && levels.ids().isEmpty()) {
            for (int n = 1; new File(seed, n + ".btb").exists(); n++) {
                levels.save(0, "Уровень " + n, "Тотем", "Уровень " + n + " из игры.",
                        Files.readAllBytes(new File(seed, n + ".btb").toPath()));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", levels::handle);
        server.start();
        System.out.println("level server on http://127.0.0.1:" + port + "/ with " + levels.ids().size() + " levels");
    }

    private void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> q = parse(query == null ? "" : query);
            synchronized (this) {
                switch (Integer.parseInt(path)) {
                    case 0 -> search(q, out);
                    case 1 -> out.writeInt(save(1, q.get("title"), q.get("author"), q.get("text"),
                            ex.getRequestBody().readAllBytes()));
                    case 2 -> out.writeInt(vote(Integer.parseInt(q.get("")), "0".equals(q.get("pointEva")) ? 1 : -1));
                    case 3 -> level(Integer.parseInt(q.get("")), out);
                    default -> status = 404;
                }
            }
        } catch (IOException | RuntimeException e) {
            status = 400;
            bytes.reset();
        }
        ex.sendResponseHeaders(status, bytes.size() == 0 ? -1 : bytes.size());
        try (OutputStream body = ex.getResponseBody()) {
            body.write(bytes.toByteArray());
        }
    }

    /** The query's values; the value that comes without a name is stored under "". */
    static Map<String, String> parse(String query) {
        Map<String, String> q = new HashMap<>();
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? "" : part.substring(0, eq);
            String value = eq < 0 ? part : part.substring(eq + 1);
            q.put(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private void search(Map<String, String> q, DataOutputStream out) throws IOException {
        int category = Integer.parseInt(q.get(""));
        int order = Integer.parseInt(q.getOrDefault("pointSearch", "1"));
        int size = Integer.parseInt(q.getOrDefault("pageSize", "50"));
        List<Properties> found = new ArrayList<>();
        for (int id : ids()) {
            Properties p = meta(id);
            if (Integer.parseInt(p.getProperty("category")) == category) {
                found.add(p);
            }
        }
        Comparator<Properties> byId = Comparator.comparingInt(p -> Integer.parseInt(p.getProperty("id")));
        found.sort(switch (order) {
            case 2 -> Comparator.<Properties>comparingInt(p -> Integer.parseInt(p.getProperty("score"))).reversed().thenComparing(byId);
            case 3 -> Comparator.<Properties, String>comparing(p -> p.getProperty("title")).thenComparing(byId);
            default -> byId.reversed();
        });
        int n = Math.min(size, found.size());
        out.writeInt(n);
        for (Properties p : found.subList(0, n)) {
            out.writeInt(Integer.parseInt(p.getProperty("id")));
            out.writeUTF(p.getProperty("title"));
            out.writeUTF(p.getProperty("author"));
        }
    }

    private void level(int id, DataOutputStream out) throws IOException {
        Properties p = meta(id);
        byte[] data = Files.readAllBytes(new File(dir, id + ".btb").toPath());
        out.writeUTF(p.getProperty("text"));
        out.writeInt(data.length);
        out.write(data);
    }

    private int vote(int id, int delta) throws IOException {
        Properties p = meta(id);
        int score = Integer.parseInt(p.getProperty("score")) + delta;
        p.setProperty("score", String.valueOf(score));
        store(id, p);
        return score;
    }

    private int save(int category, String title, String author, String text, byte[] data) throws IOException {
        int id = ids().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        Files.write(new File(dir, id + ".btb").toPath(), data);
        Properties p = new Properties();
        p.setProperty("id", String.valueOf(id));
        p.setProperty("category", String.valueOf(category));
        p.setProperty("title", title == null ? "" : title);
        p.setProperty("author", author == null ? "" : author);
        p.setProperty("text", text == null ? "" : text);
        p.setProperty("score", "0");
        store(id, p);
        return id;
    }

    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.endsWith(".properties")) {
                ids.add(Integer.parseInt(name.substring(0, name.length() - ".properties".length())));
            }
        }
        return ids;
    }

    private Properties meta(int id) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, id + ".properties"))) {
            p.load(in);
        }
        return p;
    }

    private void store(int id, Properties p) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dir, id + ".properties"))) {
            p.store(out, null);
        }
    }
}
