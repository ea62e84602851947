package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Xtream-style channel panels that the channel catalog names, each answering from
 * its own table of accounts and channels: player_api.php (the account check), get.php (the M3U
 * list of its channels) and /live/USER/PASSWORD/ID.m3u8 (a live HLS playlist whose media sequence
 * moves on with time, every entry the 4 s sample stubs/media/sample.ts).
 */
final class Panels {
    private static final int SEGMENT_MS = 4000;

    private final List<String> accounts;
    /** Channel id, name, and the User-Agent that its M3U entry asks for, or null. */
    private final String[][] channels;
    private final String base;

    private Panels(String host, List<String> accounts, String[][] channels) {
        this.base = "https://" + host; this.accounts = accounts; this.channels = channels;
    }

    static void register(Map<String, StubServer.Host> hosts) {
        // The catalog lists "ana:velha" before "ana:senha1": this panel refuses it.
        hosts.put("panel-a.example", new Panels("panel-a.example", Arrays.asList("ana:senha1"), new String[][] {
                {"101", "Esporte Total FHD", null}, {"102", "Esporte Total HD", null},
                {"103", "Turma Kids HD", null}, {"104", "Canal Rural SD", null}})::serve);
        hosts.put("panel-b.example", new Panels("panel-b.example", Arrays.asList("bruno:senha2"), new String[][] {
                {"201", "Esporte Total SD", null}, {"202", "Cine Estreias HD", null},
                {"203", "Série Mania HD", null}, {"204", "Jornal 24h HD", null},
                {"205", "Rádio Hits FHD", "RadioPlayer/2.0"}})::serve);
    }

    private void serve(HttpExchange exchange, String path, String query) throws IOException {
        Map<String, String> parameters = StubServer.parameters(query);
        String account = parameters.get("username") + ":" + parameters.get("password");
        if (path.equals("/player_api.php")) {
            StubServer.send(exchange, 200, "application/json",
                    "{\"user_info\": {\"auth\": " + (accounts.contains(account) ? 1 : 0) + "}}");
        } else if (path.equals("/get.php") && accounts.contains(account)) {
            StringBuilder list = new StringBuilder("#EXTM3U\n");
            for (String[] channel : channels) {
                list.append("#EXTINF:-1 tvg-id=\"").append(channel[0]).append("\" group-title=\"Canais\",")
                        .append(channel[1]).append('\n');
                if (channel[2] != null) list.append("#EXTVLCOPT:http-user-agent=").append(channel[2]).append('\n');
                list.append(base).append("/live/").append(account.replace(':', '/')).append('/')
                        .append(channel[0]).append(".m3u8\n");
            }
            StubServer.send(exchange, 200, "audio/x-mpegurl", list.toString());
        } else if (path.startsWith("/live/")) live(exchange, path.split("/"));
        else StubServer.notFound(exchange);
    }

    // path: "", "live", user, password, "ID.m3u8" or "ID-SEQUENCE.ts"
    private void live(HttpExchange exchange, String[] path) throws IOException {
        if (path.length != 5) { StubServer.notFound(exchange); return; }
        if (!accounts.contains(path[2] + ":" + path[3])) { StubServer.send(exchange, 403, "text/plain", "acesso negado"); return; }
        String id = path[4].replaceAll("[-.].*", "");
        if (Arrays.stream(channels).noneMatch(channel -> channel[0].equals(id))) StubServer.notFound(exchange);
        else if (path[4].endsWith(".ts")) StubServer.file(exchange, StubServer.ROOT.resolve("media/sample.ts"));
        else if (!path[4].equals(id + ".m3u8")) StubServer.notFound(exchange);
        else {
            long sequence = System.currentTimeMillis() / SEGMENT_MS;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n")
                    .append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n')
                    .append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(sequence).append('\n');
            // Each entry is the same sample, so each starts its timestamps anew.
            for (long entry = sequence; entry < sequence + 4; entry++)
                playlist.append("#EXT-X-DISCONTINUITY\n#EXTINF:4.0,\n").append(id).append('-').append(entry).append(".ts\n");
            StubServer.send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString());
        }
    }
}
