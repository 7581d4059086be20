/*
 * Reads and writes the window geometry that the local daemon keeps at its api/gui/config path over
 * HTTP, sending the daemon's local GUI auth cookie with every request. get() blocks the caller and
 * turns every failure into an empty Optional. store() hands each write to one background thread
 * and cancels a write that is still pending, so a burst of changes mostly ends with only the
 * latest geometry being sent. JSON mapping in both directions goes through one shared
 * ObjectMapper.
 */
package ch.jaldania.common.clients.gui.browser;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.clients.services.DaemonThreadFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuiConfigHandler {
    private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final int HTTP_STATUS_OK = HttpURLConnection.HTTP_OK;
    private static final int HTTP_STATUS_NO_CONTENT = HttpURLConnection.HTTP_NO_CONTENT;
    private final URI guiConfigUrl;
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final ObjectMapper jsonObjectMapper = new ObjectMapper();
    /**
     * One worker thread, so writes run one at a time in the order they were submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor(
            new DaemonThreadFactory(i -> MethodHandles.lookup().lookupClass().getSimpleName())
    );
    private final DaemonInfo daemonInfo;

    /**
     * Last submitted write. It is read and replaced only inside the synchronized store(), which is
     * how a newer write can cancel an older one.
     */
    @GuardedBy(lock = GuardedByLock.THIS)
    private @Nullable
    Future<?> storingFuture = null;

    public GuiConfigHandler(DaemonInfo daemonInfo) {
        this.daemonInfo = daemonInfo;
        this.guiConfigUrl = URI.create(daemonInfo.getUrl() + "api/gui/config");
    }

    /**
     * Synchronous GET with a 5-second timeout. A timeout arrives as an IOException and is logged
     * and returned as empty like any other connection failure.
     */
    public Optional<GuiConfig> get() {
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(guiConfigUrl)
                .header("Cookie", daemonInfo.getLocalGuiAuthCookieRequestHeader())
                .GET()
                .timeout(Duration.of(5, ChronoUnit.SECONDS))
                .build();

        final HttpResponse<String> response;
        try {
            response = this.httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        } catch (IOException | InterruptedException e) {
            logger.error("Could not get config from daemon: " + guiConfigUrl, e);
            return Optional.empty();
        }
        // 200 carries a JSON config and 204 means the daemon has none stored. Any other status is
        // logged and treated as absent.
        return switch (response.statusCode()) {
            case HTTP_STATUS_OK -> parse(response.body());
            case HTTP_STATUS_NO_CONTENT -> Optional.empty();
            default -> {
                logger.error("Could not get config from daemon, got http status " + response.statusCode());
                yield Optional.empty();
            }
        };
    }

    /**
     * Returns immediately. cancel(true) drops a write that is still queued and interrupts one that
     * is sending, which then ends in the InterruptedException branch and is only logged at debug
     * level.
     */
    public synchronized void store(GuiConfig guiConfig) {
        if (this.storingFuture != null && !this.storingFuture.isDone()) {
            // cancel old submission
            this.storingFuture.cancel(true);
        }

        this.storingFuture = executorService.submit(() -> {
            // Serialisation happens inside the task. Its RuntimeException is not caught here, nor
            // is the one thrown for a non-2xx status; both end up in the task's Future.
            final String configString = toString(guiConfig);
            final HttpRequest request = HttpRequest.newBuilder()
                    .uri(guiConfigUrl)
                    .header("Cookie", daemonInfo.getLocalGuiAuthCookieRequestHeader())
                    .header("Content-Type", "text/plain")
                    .POST(HttpRequest.BodyPublishers.ofString(configString))
                    .timeout(Duration.of(10, ChronoUnit.SECONDS))
                    .build();

            try {
                HttpResponse<byte[]> response = this.httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
                // Any 2xx status counts as success. The body is read as bytes only so it can go
                // into the error message.
                if (response.statusCode() < 200 || response.statusCode() > 299) {
                    throw new RuntimeException("daemon returned status code " + response.statusCode() + " on " +
                            "calling " + request + ": " + new String(response.body()));
                }
            } catch (IOException e) {
                logger.error("Could not store config with daemon: " + guiConfigUrl, e);
            } catch (InterruptedException e) {
                logger.debug("Storing configuration to daemon got interrupted.");
            }
        });
    }

    private Optional<GuiConfig> parse(String s) {
        try {
            // Optional.ofNullable covers a body that is the JSON literal null, which Jackson maps
            // to null. A malformed body is logged together with its text and yields empty.
            return Optional.ofNullable(this.jsonObjectMapper.readValue(s, GuiConfig.class));
        } catch (IOException e) {
            logger.error("Could not parse configuration:\n'" + s + "'", e);
        }
        return Optional.empty();
    }

    private String toString(GuiConfig guiConfig) {
        try {
            return this.jsonObjectMapper.writeValueAsString(guiConfig);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Could not map configuration to string: " + guiConfig, e);
        }
    }

    @Override
    public String toString() {
        return "GuiConfigHandler{" +
                "guiConfigUrl=" + guiConfigUrl +
                '}';
    }
}
