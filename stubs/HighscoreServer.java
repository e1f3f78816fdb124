// Stand-in for the game's highscore server (the feed "highscore" of src/main/resources/data.xml).
// It keeps each submitted nickname, score and hash in memory and answers the table as XML:
//   GET /highscores?nick=NAME&score=N&hash=H  -> submits when nick and score are given, then
//   <highscores><entry rank="1" name="NAME" score="N" hash="H"/>...</highscores> (best 10).
// Start: java stubs/HighscoreServer.java [port]   (default 8092)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every accepted submission in one in-memory list that all requests share, locked while it
 * is changed and read. A submission is added only when nick is non-empty and score is all digits,
 * and the list is then re-sorted by descending score before the top ten are written.
 */
public class HighscoreServer {
    record Entry(String name, int score, String hash) {}

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        List<Entry> table = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/highscores", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String nick = query.getOrDefault("nick", ""), score = query.getOrDefault("score", "");
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<highscores>\n");
            synchronized (table) {
                if (!nick.isEmpty() && score.matches("\\d+")) {
                    table.add(new Entry(nick, Integer.parseInt(score), query.getOrDefault("hash", "")));
                    table.sort((a, b) -> b.score() - a.score());
                }
                for (int i = 0; i < table.size() && i < 10; i++)
                    xml.append("  <entry rank=\"").append(i + 1).append("\" name=\"").append(escape(table.get(i).name()))
                       .append("\" score=\"").append(table.get(i).score()).append("\" hash=\"")
                       .append(escape(table.get(i).hash())).append("\"/>\n");
            }
            byte[] body = xml.append("</highscores>\n").toString().getBytes(StandardCharsets.UTF_8);
            System.out.println("GET " + exchange.getRequestURI() + " -> " + table.size() + " entries");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("highscore stand-in on http://localhost:" + port + "/highscores");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
