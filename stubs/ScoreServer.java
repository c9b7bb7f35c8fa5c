// Stand-in for the online score server, which can't be had here: it keeps each player's best time
// per track and answers the ordered list. Run: java stubs/ScoreServer.java [port]
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;

public class ScoreServer {
    public static void main(String[] args) throws Exception {
        Map<String, int[]> best = new TreeMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8090), 0);
        server.createContext("/", x -> {
            Map<String, String> q = new HashMap<>();
            for (String p : x.getRequestURI().getRawQuery().split("&"))
                q.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
            String[] times = q.get("s").split(",");
            int track = Integer.parseInt(q.get("t"));
            List<String> rows = new ArrayList<>();
            synchronized (best) {
                int[] mine = best.computeIfAbsent(q.get("n"), k -> new int[times.length]);
                for (int t = 0; t < times.length; t++) {
                    int ms = Integer.parseInt(times[t]);
                    if (ms >= 0 && (mine[t] <= 0 || ms < mine[t]))
                        mine[t] = ms;
                }
                for (Map.Entry<String, int[]> e : best.entrySet())
                    for (int t = 0; t < e.getValue().length; t++)
                        if (e.getValue()[t] > 0 && (track < 0 || t == track))
                            rows.add(String.format("%d %09d %s %d.%02d", t + 1, e.getValue()[t], e.getKey(), e.getValue()[t] / 1000, e.getValue()[t] % 1000 / 10));
            }
            Collections.sort(rows);
            StringBuilder body = new StringBuilder();
            for (String row : rows)
                body.append(track < 0 ? row.substring(0, 2) : "").append(row.substring(row.indexOf(' ', 2) + 1)).append('\n');
            byte[] bytes = body.toString().getBytes("UTF-8");
            x.sendResponseHeaders(200, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        server.start();
    }
}
