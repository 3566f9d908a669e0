// Stand-in for the online ranking's server, which cannot be had: a plain HTTP server on this
// machine's loopback, at the port of the JAD's URL-0. It keeps nicknames and scores while it runs.
// Run: java stubs/RankingServer.java bubble.jad
// Every answer starts with a status byte: 0 ok, 2 nickname refused, 3 nickname taken + a suggestion,
// 6 error + a code byte, 7 unknown player. A ranking: byte count, int own rank (1-based, 0 none),
// then count times (text name, 3 bytes tag, long score); a text is a byte count and UTF-8.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

public class RankingServer {
    static final Set<String> players = new HashSet<>();
    // one row a score sent: nickname, tag (the weekday it was sent), score
    static final List<Object[]> scores = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = 8765;
        for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "bubble.jad"))) {
            if (line.startsWith("URL-0:")) port = new URL(line.substring(6).trim()).getPort();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", RankingServer::answer);
        server.start();
        System.out.println("ranking stand-in on port " + port);
    }

    static synchronized void answer(HttpExchange exchange) throws IOException {
        String nick = String.valueOf(exchange.getRequestHeaders().getFirst("X-Nickname")).toUpperCase();
        DataInputStream body = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/check")) {
                out.writeByte(0);
            } else if (path.equals("/register")) {
                register(new String(body.readAllBytes(), "UTF-8").toUpperCase(), out);
            } else if (!players.contains(nick)) {
                out.writeByte(7);
            } else if (path.equals("/score")) {
                int game = body.readByte(), version = body.readByte(), kind = body.readByte();
                long score = body.readLong();
                if (game != 1 || version != 1 || kind != 3 || body.readByte() != 9) {
                    error(out, 1);
                } else {
                    String day = new java.text.SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date()).toUpperCase();
                    scores.add(new Object[]{nick, day, score});
                    out.writeByte(0);
                    ranking(nick, 1, out);
                }
            } else if (path.equals("/list")) {
                int mode = body.readByte();
                if ((mode != 1 && mode != 2) || body.readByte() != 9) {
                    error(out, 2);
                } else {
                    out.writeByte(0);
                    ranking(nick, mode, out);
                }
            } else {
                error(out, 3);
            }
        } catch (EOFException e) {
            bytes.reset();
            error(out, 4);
        }
        byte[] answer = bytes.toByteArray();
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
        System.out.println(path + " " + nick + " -> status " + answer[0]);
    }

    static void error(DataOutputStream out, int code) throws IOException {
        out.writeByte(6);
        out.writeByte(code);
    }

    // 3 to 8 letters and digits; a taken one gets a free one with a number after it
    static void register(String nick, DataOutputStream out) throws IOException {
        if (!nick.matches("[A-Z0-9]{3,8}")) {
            out.writeByte(2);
        } else if (players.contains(nick)) {
            String base = nick.substring(0, Math.min(nick.length(), 7));
            int n = 1;
            while (players.contains(base + n)) n++;
            out.writeByte(3);
            text(out, base + n);
        } else {
            players.add(nick);
            out.writeByte(0);
        }
    }

    // mode 1: the best scores; mode 2: each player's best score once. At most ten rows; a player
    // ranked below them is shown in the last row.
    static void ranking(String nick, int mode, DataOutputStream out) throws IOException {
        List<Object[]> rows = new ArrayList<>(scores);
        rows.sort((a, b) -> Long.compare((Long) b[2], (Long) a[2]));
        if (mode == 2) {
            Set<String> seen = new HashSet<>();
            rows.removeIf(row -> !seen.add((String) row[0]));
        }
        int own = 0;
        for (int i = 0; i < rows.size() && own == 0; i++) if (rows.get(i)[0].equals(nick)) own = i + 1;
        List<Object[]> shown = new ArrayList<>(rows.subList(0, Math.min(10, rows.size())));
        if (own > 10) shown.set(9, rows.get(own - 1));
        out.writeByte(shown.size());
        out.writeInt(own);
        for (Object[] row : shown) {
            text(out, (String) row[0]);
            out.write(((String) row[1]).getBytes("UTF-8"), 0, 3);
            out.writeLong((Long) row[2]);
        }
    }

    static void text(DataOutputStream out, String text) throws IOException {
        byte[] data = text.getBytes("UTF-8");
        out.writeByte(data.length);
        out.write(data);
    }
}
