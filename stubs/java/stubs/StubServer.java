package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for every outside host that the app reaches: one HTTP server on a free loopback port.
 * HttpsRouting puts the host that a request was meant for first in the path. A host with a stand-in
 * of its own (the panels, the video site) answers the rest; any other host serves the files under stubs/hosts/HOST.
 * What none holds gets 404. Every request is kept in REQUESTS, so the tests can see what the app
 * asked for.
 */
public final class StubServer {
    interface Host { void serve(HttpExchange exchange, String path, String query) throws IOException; }

    /** A request as the app made it: its https address and headers. */
    public static final class Request {
        public final String url; public final Headers headers;
        Request(String url, Headers headers) { this.url = url; this.headers = headers; }
    }

    public static final List<Request> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    static final Path ROOT = Paths.get("stubs");
    private static final Map<String, Host> HOSTS = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            Panels.register(HOSTS);
            VideoSite.register(HOSTS);
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StubServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.setProperty("stubs.port", String.valueOf(server.getAddress().getPort()));
        HttpsRouting.install();
    }

    /** The requests whose address contains the text. */
    public static List<Request> requests(String text) {
        List<Request> found = new ArrayList<>();
        synchronized (REQUESTS) { for (Request request : REQUESTS) if (request.url.contains(text)) found.add(request); }
        return found;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            int slash = path.indexOf('/', 1);
            String name = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String query = exchange.getRequestURI().getRawQuery();
            path = slash < 0 ? "/" : path.substring(slash);
            REQUESTS.add(new Request("https://" + name + path + (query == null ? "" : "?" + query),
                    exchange.getRequestHeaders()));
            Host host = HOSTS.get(name);
            if (host != null) host.serve(exchange, path, query == null ? "" : query);
            else file(exchange, ROOT.resolve("hosts").resolve(name + path).normalize());
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("&")) parameters.put(pair.split("=", 2)[0], pair.substring(pair.indexOf('=') + 1));
        return parameters;
    }

    static void file(HttpExchange exchange, Path file) throws IOException {
        if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) notFound(exchange);
        else send(exchange, 200, type(file.toString()), Files.readAllBytes(file));
    }

    private static String type(String name) {
        return name.endsWith(".json") ? "application/json" : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : "text/xml; charset=utf-8";
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "não encontrado");
    }
}
