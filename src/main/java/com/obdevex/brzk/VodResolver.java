package com.obdevex.brzk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class VodResolver {
    private static final String SITE = "https://www.overflix.center";
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 13) Chrome/120.0.0.0 Safari/537.36";

    private VodResolver() {}
    static String movieSlug(String link) { return token(link, "movie2="); }
    static String seriesSlug(String link) {
        String slug = token(link, "serie3=");
        return slug.endsWith("-dublado-" + numericId(slug)) ? slug : "";
    }

    // Extracts the slug after the marker; it must end in a numeric id.
    private static String token(String link, String marker) {
        int start = link.indexOf(marker);
        if (start < 0) return "";
        String raw = link.substring(start + marker.length()).split("[|#&]", 2)[0];
        return raw.matches("[a-zA-Z0-9-]+") && !numericId(raw).isEmpty() ? raw : "";
    }

    private static String numericId(String slug) {
        Matcher matcher = Pattern.compile("(?:^|-)([0-9]+)$").matcher(slug);
        return matcher.find() ? matcher.group(1) : "";
    }

    static Show show(String slug) throws Exception {
        String page = SITE + "/series/online/" + slug + "/";
        String html = get(page, SITE, false);
        if (html.startsWith("{\"redirect\"")) {
            String redirect = new JSONObject(html).optString("redirect", "");
            if (!redirect.startsWith("https://www.overflix.locker/"))
                throw new IllegalStateException("O serviço mudou de endereço.");
            html = get(redirect, page, false);
        }
        Matcher idMatcher = Pattern.compile("data-video-id=\"([0-9]+)\"").matcher(html);
        if (!idMatcher.find()) throw new IllegalStateException("A série não tem episódios disponíveis.");
        Matcher seasonMatcher = Pattern.compile("data-season=\"([0-9]+)\"").matcher(html);
        LinkedHashSet<String> seasons = new LinkedHashSet<>();
        while (seasonMatcher.find()) seasons.add(seasonMatcher.group(1));
        if (seasons.isEmpty()) throw new IllegalStateException("Nenhuma temporada encontrada.");
        return new Show(slug, idMatcher.group(1), new ArrayList<>(seasons));
    }

    static List<Episode> episodes(Show show, String season) throws Exception {
        String referer = SITE + "/series/online/" + show.slug + "/";
        String url = SITE + "/index.php?app=videobox&module=video&controller=view"
                + "&do=episodesList&id=" + show.id + "&season=" + season + "&audio=Dublado";
        JSONArray list = redirectedJson(url, referer).optJSONArray("episodes");
        if (list == null || list.length() == 0)
            throw new IllegalStateException("Esta temporada não tem episódios disponíveis.");
        List<Episode> episodes = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String page = item.optString("url", "");
            if (page.startsWith("https://") && !numericId(page.replaceAll("/+$", "")).isEmpty()) {
                String title = "Episódio " + item.optString("number", String.valueOf(i + 1));
                String name = item.optString("title", "");
                if (!name.isEmpty()) title += " · " + name;
                episodes.add(new Episode(title, page));
            }
        }
        if (episodes.isEmpty()) throw new IllegalStateException("Não há episódios para reproduzir.");
        return episodes;
    }

    static Video movie(String slug) throws Exception {
        return video(numericId(slug), SITE + "/filmes/online/" + slug + "/");
    }

    static Video episode(Episode episode) throws Exception {
        return video(numericId(episode.pageUrl.replaceAll("/+$", "")), episode.pageUrl);
    }

    // Finds the dubbed MixDrop embed and reads the video address from its packed player script.
    private static Video video(String id, String referer) throws Exception {
        if (id.isEmpty()) throw new IllegalArgumentException("Identificador inválido.");
        String url = SITE + "/index.php?app=videobox&module=video&controller=view"
                + "&do=playerData&id=" + id;
        JSONObject data = redirectedJson(url, referer);
        String mixdropId = "", playerUrl = "";
        for (String setting : data.optString("servers_dub", "").replace("&amp;", "&").split("&")) {
            if (setting.startsWith("mixdrop=")) mixdropId = setting.substring(8);
        }
        if (mixdropId.isEmpty() || mixdropId.equals("hide"))
            throw new IllegalStateException("O servidor em português está indisponível para este título.");
        JSONArray players = data.optJSONArray("players");
        if (players != null) for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.getJSONObject(i);
            if (player.optString("label").equalsIgnoreCase("MixDrop"))
                playerUrl = player.optString("url");
        }
        if (!playerUrl.startsWith("https://") || !mixdropId.matches("[a-zA-Z0-9]+"))
            throw new IllegalStateException("Nenhum servidor de vídeo válido foi encontrado.");
        String embed = playerUrl + mixdropId;
        Matcher packed = Pattern.compile("eval\\(function\\(p,a,c,k,e,d\\).*?</script>", Pattern.DOTALL)
                .matcher(get(embed, referer));
        if (!packed.find()) throw new IllegalStateException("O servidor mudou o reprodutor.");
        String code = unpack(packed.group());
        Matcher wurl = Pattern.compile("MDCore\\.wurl=\"([^\"]+)\"").matcher(code);
        if (!wurl.find()) throw new IllegalStateException("Não foi possível obter o vídeo.");
        String video = wurl.group(1);
        if (video.startsWith("//")) video = "https:" + video;
        if (!video.startsWith("https://") || !video.contains(".mp4"))
            throw new IllegalStateException("O vídeo é incompatível com o reprodutor.");
        return new Video(video, embed);
    }

    // Follows a JSON redirect only when it stays on the known mirror.
    private static JSONObject redirectedJson(String url, String referer) throws Exception {
        JSONObject data = new JSONObject(get(url, referer));
        String redirect = data.optString("redirect", "");
        if (!redirect.isEmpty()) {
            if (!redirect.startsWith("https://www.overflix.locker/"))
                throw new IllegalStateException("O serviço mudou de endereço.");
            data = new JSONObject(get(redirect, referer));
        }
        return data;
    }

    // Reverses the p,a,c,k,e,d packer: each word is a base-N index into the dictionary.
    private static String unpack(String script) throws Exception {
        Matcher matcher = Pattern.compile("\\}\\('((?:\\\\.|[^'\\\\])*)',\\s*(\\d+),\\s*(\\d+),\\s*'([^']*)'\\.split\\('\\|'\\)")
                .matcher(script);
        if (!matcher.find()) throw new IllegalStateException("Formato de vídeo desconhecido.");
        String source = matcher.group(1).replace("\\'", "'").replace("\\\\", "\\");
        int radix = Integer.parseInt(matcher.group(2)), count = Integer.parseInt(matcher.group(3));
        String[] dictionary = matcher.group(4).split("\\|", -1);
        if (radix < 2 || radix > 62 || count > dictionary.length)
            throw new IllegalStateException("Formato de vídeo desconhecido.");
        Matcher words = Pattern.compile("\\b[0-9a-zA-Z]+\\b").matcher(source);
        StringBuffer output = new StringBuffer();
        while (words.find()) {
            int index = unbase(words.group(), radix);
            String value = index >= 0 && index < count && !dictionary[index].isEmpty()
                    ? dictionary[index] : words.group();
            words.appendReplacement(output, Matcher.quoteReplacement(value));
        }
        words.appendTail(output);
        return output.toString();
    }

    private static int unbase(String value, int radix) {
        String digits = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        long result = 0;
        for (int i = 0; i < value.length(); i++) {
            int digit = digits.indexOf(value.charAt(i));
            if (digit < 0 || digit >= radix) return -1;
            result = result * radix + digit;
            if (result > 10_000) return -1;
        }
        return (int) result;
    }

    private static String get(String url, String referer) throws Exception {
        return get(url, referer, true);
    }

    private static String get(String url, String referer, boolean ajax) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Referer", referer);
        if (ajax) connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IllegalStateException("O servidor respondeu " + connection.getResponseCode() + ".");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (output.size() + read > 2_000_000)
                        throw new IllegalStateException("A resposta do servidor é grande demais.");
                    output.write(buffer, 0, read);
                }
                return output.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    static final class Show {
        final String slug, id; final List<String> seasons;
        Show(String slug, String id, List<String> seasons) { this.slug = slug; this.id = id; this.seasons = seasons; }
    }
    static final class Episode {
        final String title, pageUrl;
        Episode(String title, String pageUrl) { this.title = title; this.pageUrl = pageUrl; }
    }
    static final class Video {
        final String url, referer;
        Video(String url, String referer) { this.url = url; this.referer = referer; }
    }
}
