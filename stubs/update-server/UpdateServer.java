/*
 * Stand-in for the update server (another program). It answers UpdateChecker's request,
 * GET /api/version/android, with the version it was given as plain text, and serves a small page at
 * /dl/android.
 *
 *   java stubs/update-server/UpdateServer.java --port 47900 --version 0.8.0
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        int port = 47900;
        String version = "0.7.0";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--version" -> version = args[++i];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        String latest = version;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/version/android", ex -> reply(ex, "text/plain", latest));
        server.createContext("/dl/android", ex -> reply(ex, "text/html",
                "<html><body><h1>QuavoNo " + latest + "</h1><p>Android package download.</p></body></html>"));
        server.start();
        System.out.println("update server on 127.0.0.1:" + port + ", latest " + latest);
    }

    static void reply(HttpExchange ex, String type, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
