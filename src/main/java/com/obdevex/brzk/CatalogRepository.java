package com.obdevex.brzk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogRepository {
    private static final String CATALOG_URL = "https://catalog.example/live/raw/channels.json";
    private static final List<String> CATEGORIES =
            Arrays.asList(MainActivity.CATEGORY_NAMES).subList(2, MainActivity.CATEGORY_NAMES.length);
    private static final Pattern QUALITY = Pattern.compile("\\b(4K|FHD|HD|SD)$");

    private CatalogRepository() {}

    static final class Catalog {
        final List<Channel> channels = new ArrayList<>();
        final Map<Integer, Server> servers = new HashMap<>();
    }

    static final class Channel {
        final String name, category; final List<Source> sources;
        Channel(String name, String category, List<Source> sources) {
            this.name = name; this.category = category; this.sources = sources;
        }
    }

    // A server source has no directUrl; a direct one has no server (0) and no channelId.
    static final class Source {
        final String directUrl, channelId, quality; final Map<String, String> headers; final int server;
        Source(String directUrl, Map<String, String> headers, int server, String channelId, String quality) {
            this.directUrl = directUrl; this.headers = headers; this.server = server;
            this.channelId = channelId; this.quality = quality;
        }
    }

    static final class Server {
        final String url; final List<String> accounts;
        Server(String url, List<String> accounts) { this.url = url; this.accounts = accounts; }
    }

    static Catalog load(String personalList) throws Exception {
        Catalog catalog = new Catalog();
        try {
            JSONObject data = new JSONObject(new String(VodRepository.fetch(CATALOG_URL, 8_000_000), StandardCharsets.UTF_8));
            JSONArray servers = data.getJSONArray("servers");
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                List<String> accounts = new ArrayList<>();
                JSONArray list = server.getJSONArray("accounts");
                for (int j = 0; j < list.length(); j++) accounts.add(list.getString(j));
                catalog.servers.put(server.getInt("number"), new Server(server.getString("url"), accounts));
            }
            JSONArray channels = data.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                String category = channel.optString("category");
                List<Source> sources = new ArrayList<>();
                JSONArray list = channel.getJSONArray("sources");
                for (int j = 0; j < list.length(); j++) {
                    JSONObject source = list.getJSONObject(j);
                    Map<String, String> headers = new HashMap<>();
                    JSONObject names = source.optJSONObject("headers");
                    if (names != null) for (String name : names.keySet()) headers.put(name, names.getString(name));
                    sources.add(new Source(source.has("url") ? source.getString("url") : null, headers,
                            source.optInt("server"), source.optString("id"), source.optString("quality", "HD")));
                }
                catalog.channels.add(new Channel(channel.getString("name"),
                        CATEGORIES.contains(category) ? category : "Outros canais", sources));
            }
        } catch (JSONException error) {
            throw new IllegalStateException("A lista de canais está em um formato inválido.");
        }
        if (!personalList.isEmpty())
            catalog.channels.addAll(parseM3u(new String(VodRepository.fetch(personalList, 8_000_000), StandardCharsets.UTF_8)));
        return catalog;
    }

    // Each #EXTINF line names the channel at the next address; #EXTVLCOPT lines before it add headers.
    private static List<Channel> parseM3u(String text) {
        if (!text.trim().startsWith("#EXTM3U")) throw new IllegalStateException("A lista M3U é inválida.");
        List<Channel> channels = new ArrayList<>();
        String name = null;
        Map<String, String> headers = new HashMap<>();
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF:")) {
                name = line.substring(line.indexOf(',', Math.max(line.lastIndexOf('"'), 0)) + 1).trim();
                headers = new HashMap<>();
            } else if (line.startsWith("#EXTVLCOPT:http-user-agent=")) headers.put("User-Agent", line.substring(27));
            else if (line.startsWith("#EXTVLCOPT:http-referrer=")) headers.put("Referer", line.substring(25));
            else if (name != null && !line.isEmpty() && !line.startsWith("#")) {
                Matcher label = QUALITY.matcher(name.toUpperCase(Locale.ROOT));
                String quality = label.find() ? label.group(1) : "HD";
                List<Source> sources = new ArrayList<>();
                sources.add(new Source(line, headers, 0, "", quality));
                channels.add(new Channel(name, "Minha lista", sources));
                name = null;
            }
        }
        return channels;
    }

    static boolean accountWorks(Server server, String account) {
        String[] login = account.split(":", 2);
        try {
            String answer = new String(VodRepository.fetch(server.url + "/player_api.php?username=" + login[0]
                    + "&password=" + login[1], 1_000_000), StandardCharsets.UTF_8);
            return new JSONObject(answer).getJSONObject("user_info").optInt("auth") == 1;
        } catch (Exception failed) {
            return false;
        }
    }

    static String resolve(Server server, String account, String channelId) {
        String[] login = account.split(":", 2);
        return server.url + "/live/" + login[0] + "/" + login[1] + "/" + channelId + ".m3u8";
    }
}
