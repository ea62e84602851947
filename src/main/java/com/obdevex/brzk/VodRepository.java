package com.obdevex.brzk;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

final class VodRepository {
    private static final String MOVIES_BASE = "https://catalog.example/movies/raw/";
    private static final String SERIES_URL = "https://catalog.example/series/raw/SeriesBase";
    private static String currentMovieFeed;
    private static byte[] currentMovieData;
    private static byte[] seriesIndex;

    static synchronized void clearCache() {
        currentMovieFeed = null;
        seriesIndex = null;
        currentMovieData = null;
    }

    static final class Entry {
        final String title, link, poster, info, date, genre;
        Entry(String title, String link, String poster, String info, String date) {
            this.title = title; this.link = link; this.poster = poster; this.info = info;
            this.date = date; genre = genre(info);
        }
    }

    static List<Entry> movies(String feed, int page) throws Exception {
        if (!feed.matches("[a-z]+\\.xml")) throw new IllegalArgumentException("Categoria inválida");
        byte[] data;
        synchronized (VodRepository.class) {
            if (!feed.equals(currentMovieFeed) || currentMovieData == null) {
                currentMovieData = fetch(MOVIES_BASE + feed, 25_000_000);
                currentMovieFeed = feed;
            }
            data = currentMovieData;
        }
        return compatible(parse(data, feed.equals("lancamentos.xml") ? null : "page_" + page,
                "item", "title", "link"), false);
    }

    static List<Entry> series() throws Exception {
        byte[] data;
        synchronized (VodRepository.class) {
            if (seriesIndex == null) seriesIndex = fetch(SERIES_URL, 12_000_000);
            data = seriesIndex;
        }
        return compatible(parse(data, null, "channel", "name", "externallink"), true);
    }

    // Keeps only entries whose link the resolver can play.
    private static List<Entry> compatible(List<Entry> input, boolean series) {
        List<Entry> entries = new ArrayList<>();
        for (Entry entry : input) {
            String link = entry.link;
            if (series ? !VodResolver.seriesSlug(link).isEmpty()
                    : !VodResolver.movieSlug(link).isEmpty() || directVideo(entry.link)) entries.add(entry);
        }
        return entries;
    }

    // When a page tag is given, only items inside that page element are read.
    private static List<Entry> parse(byte[] data, String page, String item,
                                     String titleTag, String linkTag) throws Exception {
        List<Entry> entries = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(data), "UTF-8");
        boolean inPage = page == null;
        boolean inItem = false;
        String tag, title = "", link = "", poster = "", info = "", date = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (page != null && page.equals(tag)) inPage = true;
                else if (inPage && item.equals(tag)) {
                    inItem = true; title = link = poster = info = date = "";
                } else if (inItem) {
                    if (titleTag.equals(tag)) title = parser.nextText();
                    else if (linkTag.equals(tag)) link = parser.nextText();
                    else if ("thumbnail".equals(tag)) poster = parser.nextText();
                    else if ("info".equals(tag)) info = parser.nextText();
                    else if ("date".equals(tag)) date = parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG && inItem && item.equals(tag)) {
                String name = plain(title);
                if (!name.isEmpty() && !link.isEmpty() && !link.equals("here")
                        && !name.contains("PRÓXIMA PÁGINA") && !name.contains("PÁGINA ANTERIOR"))
                    entries.add(new Entry(name, link, poster, plain(info), plain(date)));
                inItem = false;
            } else if (event == XmlPullParser.END_TAG && page != null && page.equals(tag)) break;
        }
        if (entries.isEmpty()) throw new IllegalStateException("Nenhum título foi encontrado neste catálogo.");
        return entries;
    }

    // Strips bracketed formatting tags and turns [CR] into line breaks.
    private static String plain(String text) {
        return text.replace("[CR]", "\n").replaceAll("\\[[^]]*]", "")
                .replaceAll("[ \\t]+", " ").trim();
    }

    private static String genre(String info) {
        String text = plain(info);
        Matcher matcher = Pattern.compile("Gêneros?:\\s*([^\\n]+)", Pattern.CASE_INSENSITIVE).matcher(text);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    static byte[] fetch(String address, int maximum) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(25_000);
        connection.setRequestProperty("User-Agent", "CatalogClient/1.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > maximum)
                        throw new IllegalStateException("O catálogo ultrapassa o tamanho permitido.");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    static boolean directVideo(String link) {
        String value = link.toLowerCase(Locale.ROOT);
        return (value.startsWith("https://") || value.startsWith("http://"))
                && (value.contains(".m3u8") || value.contains(".mp4"));
    }
}
