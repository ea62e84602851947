/*
 * Answers the stub server's requests for four hosts, all built from the FILMS and SERIES tables:
 * the two site hosts return a series page with its video id and seasons (or a JSON redirect when
 * another host owns that series), JSON episode lists, and JSON player data naming a MixDrop code.
 * The embed host turns such a code into a packed script that unpacks to an .mp4 address on the
 * video host. The video host then sends stubs/media/sample.mp4, except for the slow film, whose
 * file goes out one byte every three seconds.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the video site that VodResolver reads (VodResolver.SITE and its mirror), for its
 * MixDrop-style embed host, whose player script it packs in the p,a,c,k,e,d form itself, and for
 * the video host, which serves stubs/media/sample.mp4 for any .mp4 and drips the slow title's
 * answer a byte at a time. Everything comes from the two tables below.
 */
final class VideoSite {
    private static final String SITE = "www.overflix.center", MIRROR = "www.overflix.locker";
    private static final String EMBED = "embed.example", VIDEOS = "videos.example", SLOW = "sl104";

    /** Film id and its dubbed MixDrop code; "hide" has no dubbed server. */
    private static final Map<String, String> FILMS = Map.of("101", "rf101", "103", "hide", "104", SLOW);

    /** Series: slug, video id, the host that serves its page, then each season: number, episodes as id=title|…. */
    private static final String[][] SERIES = {
            {"vidas-cruzadas-dublado-501", "501", SITE, "1", "5011=Piloto|5012=O Acordo", "2", "5021=Recomeço"},
            {"riso-solto-dublado-502", "502", MIRROR, "1", "5111=Estreia"},
            {"galaxia-perdida-dublado-503", "503", SITE, "1", "", "2", "5321=Sinal Perdido"},
            {"planeta-vermelho-dublado-504", "504", "www.overflix.moved", "1", "5411=Chegada"},
    };

    static void register(Map<String, StubServer.Host> hosts) {
        hosts.put(SITE, (exchange, path, query) -> site(exchange, SITE, path, query));
        hosts.put(MIRROR, (exchange, path, query) -> site(exchange, MIRROR, path, query));
        hosts.put(EMBED, VideoSite::embed);
        hosts.put(VIDEOS, VideoSite::video);
    }

    private static void site(HttpExchange exchange, String host, String path, String query) throws IOException {
        Matcher page = Pattern.compile("/series/online/([a-z0-9-]+)/").matcher(path);
        Map<String, String> parameters = StubServer.parameters(query);
        String id = parameters.get("id");
        if (page.matches()) {
            for (String[] series : SERIES) if (series[0].equals(page.group(1))) {
                if (!series[2].equals(host)) {
                    json(exchange, "{\"redirect\": \"https://" + series[2] + path + "\"}");
                    return;
                }
                StringBuilder html = new StringBuilder("<html><body><div class=\"player\" data-video-id=\"")
                        .append(series[1]).append("\"></div><ul>");
                for (int i = 3; i < series.length; i += 2)
                    html.append("<li data-season=\"").append(series[i]).append("\">Temporada ").append(series[i]).append("</li>");
                StubServer.send(exchange, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString());
                return;
            }
        } else if (path.equals("/index.php") && "episodesList".equals(parameters.get("do"))) {
            for (String[] series : SERIES)
                for (int i = 3; i < series.length; i += 2)
                    if (series[1].equals(id) && series[i].equals(parameters.get("season"))) {
                        List<String> episodes = new ArrayList<>();
                        for (String episode : series[i + 1].split("\\|")) if (!episode.isEmpty()) {
                            String[] parts = episode.split("=");
                            episodes.add("{\"url\": \"https://" + SITE + "/episodio/" + series[0].replaceAll("-dublado-[0-9]+$", "")
                                    + "-" + parts[0] + "/\", \"number\": \""
                                    + (episodes.size() + 1) + "\", \"title\": \"" + parts[1] + "\"}");
                        }
                        json(exchange, "{\"episodes\": [" + String.join(", ", episodes) + "]}");
                        return;
                    }
        } else if (path.equals("/index.php") && "playerData".equals(parameters.get("do")) && code(id) != null) {
            json(exchange, "{\"servers_dub\": \"mixdrop=" + code(id) + "&amp;streamtape=st" + id + "\", \"players\": ["
                    + "{\"label\": \"StreamTape\", \"url\": \"https://streamtape.example/e/\"}, "
                    + "{\"label\": \"MixDrop\", \"url\": \"https://" + EMBED + "/e/\"}]}");
            return;
        }
        StubServer.notFound(exchange);
    }

    /** The MixDrop code of a film or an episode id, or null. */
    private static String code(String id) {
        if (FILMS.containsKey(id)) return FILMS.get(id);
        for (String[] series : SERIES)
            for (int i = 4; i < series.length; i += 2)
                if (("|" + series[i]).contains("|" + id + "=")) return "ep" + id;
        return null;
    }

    private static void embed(HttpExchange exchange, String path, String query) throws IOException {
        String code = path.substring(path.lastIndexOf('/') + 1);
        if (!path.startsWith("/e/") || !(FILMS.containsValue(code) || code.startsWith("ep") && code(code.substring(2)) != null)) {
            StubServer.notFound(exchange);
            return;
        }
        // Packs the player script: each word becomes its base-36 index into the dictionary.
        Map<String, String> dictionary = new LinkedHashMap<>();
        Matcher words = Pattern.compile("\\b[0-9a-zA-Z]+\\b").matcher("MDCore.wurl=\"//" + VIDEOS + "/" + code + ".mp4\"");
        StringBuffer packed = new StringBuffer();
        while (words.find())
            words.appendReplacement(packed, dictionary.computeIfAbsent(words.group(), word -> Integer.toString(dictionary.size(), 36)));
        words.appendTail(packed);
        StubServer.send(exchange, 200, "text/html; charset=utf-8", "<html><body><div id=\"player\"></div><script>"
                + "eval(function(p,a,c,k,e,d){e=function(c){return c.toString(36)};while(c--)if(k[c])p=p.replace("
                + "new RegExp('\\\\b'+e(c)+'\\\\b','g'),k[c]);return p}('" + packed + "',36," + dictionary.size() + ",'"
                + String.join("|", dictionary.keySet()) + "'.split('|'),0,{}))</script></body></html>");
    }

    private static void video(HttpExchange exchange, String path, String query) throws IOException {
        if (!path.endsWith(".mp4")) { StubServer.notFound(exchange); return; }
        if (!path.equals("/" + SLOW + ".mp4")) { StubServer.file(exchange, StubServer.ROOT.resolve("media/sample.mp4")); return; }
        byte[] sample = Files.readAllBytes(StubServer.ROOT.resolve("media/sample.mp4"));
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, sample.length);
        try (OutputStream output = exchange.getResponseBody()) {
            for (byte value : sample) { output.write(value); output.flush(); Thread.sleep(3000); }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        StubServer.send(exchange, 200, "application/json", body);
    }
}
