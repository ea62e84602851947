package stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stand-in for the internet: sends every https request made in this JVM to the stub server on
 * loopback, as http://127.0.0.1:PORT/HOST/PATH, so the app's addresses stay as they are.
 */
final class HttpsRouting extends URLStreamHandler {
    static void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new HttpsRouting() : null);
        } catch (Error alreadyInstalled) {
            // A factory can be set once a JVM; an earlier one, of another class loader, reads the
            // same port property.
        }
    }

    @Override protected URLConnection openConnection(URL url) throws IOException {
        int port = Integer.parseInt(System.getProperty("stubs.port"));
        return new URL("http", "127.0.0.1", port, "/" + url.getHost() + url.getFile()).openConnection();
    }
}
