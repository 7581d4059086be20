/*
 * Stand-in for the daemon, which is another program and not part of this project: a small HTTP
 * server on loopback that answers the calls this project makes, with the port, data folder and
 * auth cookie of DaemonInfo and JaldaNiaPaths. It has no login, so it never counts as logged in.
 */
package ch.jaldania.client.daemon;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.services.DaemonInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class Daemon {
    private static final String PAGE = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><title>Daemon stand-in</title></head>
            <body>
            <h1>Daemon stand-in</h1>
            <p id="language"></p>
            <p id="date"></p>
            <script>
              // Runs after the browser wrapper has bridged the console and injected its locale.
              setTimeout(function () {
                document.getElementById('language').textContent = 'navigator.language: ' + navigator.language;
                document.getElementById('date').textContent = 'Date: ' + new Date().toLocaleString();
                console.log('Daemon stand-in page shows ' + navigator.language);
              }, 1000);
            </script>
            </body></html>
            """;

    private final Path configFile;
    private final String authCookie;
    private final HttpServer server;

    public Daemon(JaldaNiaPaths paths) throws IOException {
        final DaemonInfo daemonInfo = new DaemonInfo(paths);
        this.configFile = paths.getConfigFile();
        this.authCookie = daemonInfo.getLocalGuiAuthCookieRequestHeader();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), daemonInfo.getPort()), 0);
        this.server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new Daemon(new JaldaNiaPaths()).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        if (Arrays.stream(cookies.split(";")).map(String::trim).noneMatch(authCookie::equals)) {
            respond(exchange, 403, "text/plain", "missing auth cookie");
            return;
        }
        switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
            case "GET /" -> respond(exchange, 200, "text/html", PAGE);
            case "GET /api/ping" -> respond(exchange, 200, "text/plain", "pong");
            case "GET /api/gui/config" -> {
                if (Files.exists(configFile)) {
                    respond(exchange, 200, "application/json", Files.readString(configFile));
                } else {
                    respond(exchange, 204, "text/plain", "");
                }
            }
            case "POST /api/gui/config" -> {
                Files.write(configFile, exchange.getRequestBody().readAllBytes());
                respond(exchange, 204, "text/plain", "");
            }
            case "POST /api/shutdown/ifNotLoggedIn", "POST /api/gracefulShutdown" -> {
                respond(exchange, 200, "text/plain", "stopping");
                // Stopping waits for the handler, so it runs on a thread of its own.
                new Thread(this::stop).start();
            }
            default -> respond(exchange, 404, "text/plain", "not found");
        }
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().put("Content-Type", List.of(contentType + "; charset=utf-8"));
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (var responseBody = exchange.getResponseBody()) {
            responseBody.write(bytes);
        }
    }
}
