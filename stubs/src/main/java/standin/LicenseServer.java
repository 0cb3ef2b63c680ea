/*
 * Stand-in for the licence server, for runs and tests on this machine. It always refuses: every
 * key check gets "status=invalid" and every order-code claim gets "status=unknown-code", in the
 * protocol the plug-in's LicenseService speaks (HTTP POST of a form to /check or /claim, answer
 * as plain "name=value" lines). It never confirms a key. JDK HTTP server only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServer {

    private final HttpServer server;

    private LicenseServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on the loopback address; port 0 takes any free port. */
    public static LicenseServer start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/check", exchange -> refuse(exchange, "invalid"));
            server.createContext("/claim", exchange -> refuse(exchange, "unknown-code"));
            server.start();
            return new LicenseServer(server);
        } catch (IOException failure) {
            throw new UncheckedIOException("The stand-in licence server could not bind port " + port, failure);
        }
    }

    /** The port actually bound. */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void refuse(HttpExchange exchange, String status) throws IOException {
        try (exchange) {
            // The request body is read to its end so the client's write completes.
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = ("status=" + status + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
