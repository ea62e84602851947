package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for every outside host that the app reaches: one HTTP server on a free loopback port.
 * HttpsRouting puts the host that a request was meant for first in the path; each host's stand-in
 * answers the rest, and a host or path that none holds gets 404.
 */
public final class StubServer {
    interface Host { void serve(HttpExchange exchange, String path, String query) throws IOException; }

    private static final Map<String, Host> HOSTS = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StubServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.setProperty("stubs.port", String.valueOf(server.getAddress().getPort()));
        HttpsRouting.install();
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            int slash = path.indexOf('/', 1);
            Host host = HOSTS.get(slash < 0 ? path.substring(1) : path.substring(1, slash));
            String query = exchange.getRequestURI().getRawQuery();
            if (host == null) notFound(exchange);
            else host.serve(exchange, slash < 0 ? "/" : path.substring(slash), query == null ? "" : query);
        } finally {
            exchange.close();
        }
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
