/*
 * Builds the desktop window that shows the daemon's web interface in a WebView. Startup is
 * expressed as LaunchProgress parts, and the results of some parts are the inputs of later ones.
 * The WebView is created and configured and the auth cookie registered before the daemon URL is
 * loaded, while the stored window geometry is fetched through GuiConfigHandler and applied on a
 * separate branch. The stage is shown only when the page load, the sizing and the config handler
 * are all done; after that, every move or resize is sent back for storage. A JavaScript bridge
 * routes the page's console output to Java, and a locale script makes the page format dates and
 * numbers in the desktop's locale.
 */
package ch.jaldania.common.clients.gui.browser;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.common.clients.gui.IconService;
import ch.jaldania.common.clients.gui.launch.LaunchProgress;
import ch.jaldania.common.clients.gui.launch.LaunchProgressPart;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.clients.services.DaemonThreadFactory;
import ch.jaldania.common.services.Constants;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.CookieHandler;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import netscape.javascript.JSObject;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFXGui {
    private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Half of this value becomes the stage's minimum width: 1366 / 2 = 683 pixels.
     */
    private static final double POPULAR_SCREEN_WIDTH_MINIMUM = 1366;
    /**
     * Single scheduler thread for the one-second reload retry and the delayed screenshot. Its
     * tasks that touch JavaFX objects go back to the FX thread with Platform.runLater.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors
            .newSingleThreadScheduledExecutor(new DaemonThreadFactory(i -> MethodHandles.lookup().lookupClass().getSimpleName()));

    /**
     * Null until the stage-initialisation part creates it. configureJavascriptBridge hands it to
     * the page each time the bridge is attached.
     */
    @GuardedBy(lock = GuardedByLock.DEDICATED_THREAD)
    private @Nullable
    volatile JavaFxGuiActions javascriptBridgeObject;
    @GuardedBy(lock = GuardedByLock.DEDICATED_THREAD)
    private final Stage stage;

    public JavaFXGui(Stage stage) {
        this.stage = stage;
    }

    /**
     * Creating and discarding a WebView loads the web engine classes ahead of time. A WebView can
     * only be constructed on the JavaFX application thread, so callers must be on it.
     */
    public static void preloadRequiredResources() {
        new WebView();
    }

    /**
     * Wires up all parts and returns at once. toAwaitBeforePageLoad gates both the page load and
     * the config fetch, and onClose runs after the window is hidden on a close request. The
     * returned future completes with a consumer that loads a URL into the engine; like any
     * WebEngine call, that consumer must be used on the JavaFX application thread.
     */
    public CompletableFuture<Consumer<String>> buildGUI(
            final LaunchProgress launchProgress,
            final LaunchProgressPart<?> toAwaitBeforePageLoad,
            final DaemonInfo daemonInfo,
            final Runnable onClose
    ) {

        // The stage can be initialized first...
        launchProgress.new PartBuilder("Setting icon", 20)
                .build(
                        () ->
                        {
                            // Image(InputStream) decodes the icon right here, and a missing
                            // resource fails this part with the NullPointerException from
                            // IconService.
                            stage.getIcons().add(new Image(IconService.getLargestIconAsStream()));
                            return Constants.VOID;
                        }
                );

        // ... for creating the webview on the dedicated thread...
        LaunchProgressPart<WebView> creationOfWebView =
                launchProgress.new PartBuilder("Creation of WebView", 1400)
                        .runOnFxThread().build(WebView::new);

        // ... and for completing it after the webview was loaded
        LaunchProgressPart<Void> loadingDaemonIntoView = launchProgress.new PartBuilder("Loading of daemon into the view", 2300)
                .buildManuallyCompletable();


        // Receives the WebView from creationOfWebView and yields its engine, which the cookie
        // part, the page-load part and the returned future all depend on. Both listeners are
        // registered here, before any load starts, so no document change or load state is missed.
        LaunchProgressPart<WebEngine> initialisationOfStage =
                launchProgress.new PartBuilder("Initialisation of stage", 62).runOnFxThread().build(
                        creationOfWebView,
                        webView ->
                        {
                            webView.setContextMenuEnabled(false);

                            final WebEngine engine = webView.getEngine();
                            // Must be assigned before configureJavascriptBridge below, which
                            // passes this field to the page.
                            this.javascriptBridgeObject = new JavaFxGuiActions(stage, engine);

                            // First attachment, to the engine's initial page, before the daemon
                            // URL is loaded.
                            configureJavascriptBridge(engine);

                            // inject the user locale whenever a document is attached to the engine
                            engine.documentProperty()
                                    .addListener((observable, oldDocument, newDocument) -> {
                                        // The document property can change to null, which is
                                        // skipped. The script's own marker makes repeated
                                        // injection of the same tag into one window a no-op.
                                        if (newDocument != null) {
                                            injectUserLocale(engine);
                                        }
                                    });

                            // As the BorderPane's centre, the WebView is resized to fill the scene
                            // and follows the stage size.
                            final BorderPane borderPane = new BorderPane(webView);
                            engine.getLoadWorker()
                                    .stateProperty()
                                    .addListener(
                                            (observable, oldState, newState) ->
                                            {
                                                // Each successful load attaches the bridge again,
                                                // because a newly loaded page has its own window
                                                // object, and then completes loadingDaemonIntoView,
                                                // which the final part is waiting for.
                                                if (newState == Worker.State.SUCCEEDED) {
                                                    // re-inject the javascript bridge
                                                    configureJavascriptBridge(engine);
                                                    loadingDaemonIntoView.markCompleted(Constants.VOID);

                                                } else if (newState == Worker.State.FAILED) {
                                                    // can be read from engine.getLoadWorker().getException()
                                                    logger.error(
                                                            "Failed to load " + engine.getLocation(),
                                                            engine.getLoadWorker().getException()
                                                    );
                                                    // retry after 1 second.
                                                    scheduledExecutorService.schedule(
                                                            () ->
                                                            {
                                                                // The retry loads the daemon base URL, not the
                                                                // failed location. It goes through Platform.runLater
                                                                // because the scheduler thread must not touch the
                                                                // engine. A retry that fails schedules the next one,
                                                                // so attempts repeat every second until a load
                                                                // succeeds.
                                                                Platform.runLater(
                                                                        () -> engine.load(daemonInfo.getUrl())
                                                                );
                                                            },
                                                            1000,
                                                            TimeUnit.MILLISECONDS
                                                    );
                                                } else {
                                                    // Other states, such as SCHEDULED, RUNNING or
                                                    // CANCELLED, are only logged.
                                                    logger.debug(
                                                            "Web view: {} ({})",
                                                            newState, engine.getLocation()
                                                    );
                                                }
                                            }
                                    );

                            // Has an effect only when the screenshotFile system property is set.
                            maybeScreenshotToFile(stage, webView);

                            // Minimum window size is 683 by 500 pixels.
                            stage.setMinWidth(POPULAR_SCREEN_WIDTH_MINIMUM / 2);
                            stage.setMinHeight(500);
                            stage.setScene(new Scene(borderPane));
                            stage.setTitle("Crow Backup");
                            // The window is hidden first so it disappears before onClose and
                            // before the shutdown request, which blocks this FX thread until the
                            // daemon answers or 5 seconds pass.
                            stage.setOnCloseRequest(
                                    event ->
                                    {
                                        stage.hide();
                                        onClose.run();
                                        shutdownDaemonIfNotLoggedIn(daemonInfo);
                                    }
                            );

                            // The engine becomes the result of this part.
                            return engine;
                        }

                );

        // Depends on stage initialisation only for ordering; the engine argument is unused. The
        // cookie is stored in the default CookieHandler under the daemon URL, which the WebView
        // uses for its requests to the daemon. A failure is only logged, and the page load still
        // goes ahead.
        final LaunchProgressPart<Void> preparingAuthCookie = launchProgress.new PartBuilder(
                "Preparing auth cookie",
                20
        ).build(
                initialisationOfStage,
                engine -> {
                    try {
                        CookieHandler.getDefault().put(
                                URI.create(daemonInfo.getUrl()),
                                Map.of(
                                        "Set-Cookie",
                                        List.of(daemonInfo.getLocalGuiAuthCookieHeaderSetterString())
                                )
                        );
                    } catch (IOException e) {
                        logger.error("Failed to set cookie", e);
                    }
                    return Constants.VOID;
                }

        );

        // Now load the root daemon URL
        launchProgress.new PartBuilder("Start loading of daemon into the view", 20)
                .runOnFxThread().build(
                        toAwaitBeforePageLoad,
                        initialisationOfStage,
                        preparingAuthCookie,
                        (empty, engine, cookieHandler) ->
                        {
                            // Runs only once toAwaitBeforePageLoad, the engine and the cookie are
                            // ready; the first and third results are unused. markStarted opens the
                            // manually completable part, and the SUCCEEDED listener closes it.
                            loadingDaemonIntoView.markStarted();
                            engine.load(daemonInfo.getUrl());
                        }
                );

        // Has no dependencies, so it can run alongside the WebView chain. The same handler serves
        // the config fetch and the move and resize listeners.
        final LaunchProgressPart<GuiConfigHandler> creationOfGuiConfigHandler =
                launchProgress.new PartBuilder("Creation of GuiConfigHandler", 1000)
                        .build(() -> new GuiConfigHandler(daemonInfo));

        // Also waits for toAwaitBeforePageLoad, so the daemon is queried only after that part.
        // Empty means nothing is stored or the request failed.
        final LaunchProgressPart<Optional<GuiConfig>> guiConfigFromStorage =
                launchProgress.new PartBuilder("Fetching of GUI configuration", 60).build(
                        toAwaitBeforePageLoad,
                        creationOfGuiConfigHandler,
                        (empty, guiConfigHandler) -> { return guiConfigHandler.get(); }
                );

        final LaunchProgressPart<Void> calculationOfSizes =
                launchProgress.new PartBuilder("Calculation of sizes", 1).runOnFxThread().build(
                        guiConfigFromStorage,
                        storedGuiConfig ->
                        {
                            // Sizes are clamped to the primary screen. For example, on a 1920×1080
                            // screen with no stored config, the defaults of 1728×972 are applied
                            // and x and y stay -1.
                            final var primaryScreenBounds = Screen.getPrimary().getBounds();
                            GuiConfig guiConfig =
                                    storedGuiConfig.orElseGet(() -> calculateDefaultSizes(primaryScreenBounds));
                            stage.setWidth(Math.min(guiConfig.width(), primaryScreenBounds.getWidth()));
                            stage.setHeight(Math.min(guiConfig.height(), primaryScreenBounds.getHeight()));
                            // Only positive stored coordinates are applied, so the -1 defaults,
                            // zero and negative values all leave placement to the platform. The
                            // clamp keeps the window on the primary screen: x 1500 with width 1728
                            // on a 1920-wide screen becomes 1920 - 1728 = 192.
                            if (guiConfig.x() > 0) {
                                stage.setX(Math.min(
                                        guiConfig.x(),
                                        primaryScreenBounds.getWidth() - stage.getWidth()
                                ));
                            }
                            // Same rule vertically, bounded by the screen height minus the stage
                            // height.
                            if (guiConfig.y() > 0) {
                                stage.setY(Math.min(
                                        guiConfig.y(),
                                        primaryScreenBounds.getHeight() - stage.getHeight()
                                ));
                            }

                            return Constants.VOID;
                        }
                );

        /* Show stage as soon as all previous initializations and the page load is completed.
         */
        launchProgress.new PartBuilder("Finishing loading of GUI", 1000)
                .runOnFxThread().build(
                        loadingDaemonIntoView,
                        calculationOfSizes,
                        creationOfGuiConfigHandler,
                        (empty, none, guiConfigHandler) ->
                        {
                            // show the window
                            stage.show();
                            // Listeners are added only after show(), so the sizing and placement
                            // applied before are not written back. From here on, any change of x,
                            // y, width or height stores the whole geometry.
                            stage.xProperty().addListener(
                                    (observable, oldValue, newValue) ->
                                            JavaFXGui.this.resizedOrMoved(
                                                    observable,
                                                    oldValue,
                                                    newValue,
                                                    guiConfigHandler
                                            )
                            );
                            stage.yProperty().addListener(
                                    (observable, oldValue, newValue) ->
                                            JavaFXGui.this.resizedOrMoved(
                                                    observable,
                                                    oldValue,
                                                    newValue,
                                                    guiConfigHandler
                                            )
                            );
                            stage.widthProperty().addListener(
                                    (observable, oldValue, newValue) ->
                                            JavaFXGui.this.resizedOrMoved(
                                                    observable,
                                                    oldValue,
                                                    newValue,
                                                    guiConfigHandler
                                            )
                            );
                            stage.heightProperty().addListener(
                                    (observable, oldValue, newValue) ->
                                            JavaFXGui.this.resizedOrMoved(
                                                    observable,
                                                    oldValue,
                                                    newValue,
                                                    guiConfigHandler
                                            )
                            );

                            // Marks the whole launch as finished once the window is visible and
                            // the listeners are in place.
                            launchProgress.markFinished();
                        }
                );

        // Completes as soon as initialisationOfStage does, independent of the page load. The
        // consumer loads whatever URL it is given into the same engine.
        return initialisationOfStage.toCompletableFuture().thenApply(webEngine -> webEngine::load);

    }

    /**
     * With the screenshotFile property set, this replaces the stage's on-shown handler. Two
     * seconds after the stage is shown, it renders the WebView on the FX thread, writes a PNG to
     * that path and exits the JVM with status 38. An IOException is logged and the process keeps
     * running. A write that returns false is logged but still exits.
     */
    private void maybeScreenshotToFile(Stage stage, WebView webView) {
        Optional.ofNullable(System.getProperty("screenshotFile"))
                .ifPresent(exportFile ->
                        stage.setOnShown(event ->
                                this.scheduledExecutorService.schedule(
                                        () -> Platform.runLater(() -> {
                                            try {
                                                final WritableImage snapshot =
                                                        webView.snapshot(new SnapshotParameters(), null);

                                                final BufferedImage bufferedImage = new BufferedImage(
                                                        (int) snapshot.getWidth(),
                                                        (int) snapshot.getHeight(),
                                                        BufferedImage.TYPE_INT_ARGB
                                                );
                                                // Pixels are copied one by one, converting JavaFX's
                                                // 0..1 colour components to 8-bit channels packed as
                                                // ARGB. For example, opacity 1.0 and red 0.5 give
                                                // alpha 255 and red (int) 127.5 = 127.
                                                for (int y = 0; y < snapshot.getHeight(); y++) {
                                                    for (int x = 0; x < snapshot.getWidth(); x++) {
                                                        Color fxColor = snapshot.getPixelReader().getColor(x, y);
                                                        // JavaFX Color to ARGB int
                                                        int argb = ((int) (fxColor.getOpacity() * 255) << 24)
                                                                | ((int) (fxColor.getRed() * 255) << 16)
                                                                | ((int) (fxColor.getGreen() * 255) << 8)
                                                                | ((int) (fxColor.getBlue() * 255));
                                                        bufferedImage.setRGB(x, y, argb);
                                                    }
                                                }
                                                // ImageIO.write returns false when no writer exists
                                                // for the requested format.
                                                final boolean result =
                                                        ImageIO.write(bufferedImage, "png", new File(exportFile));

                                                if (!result) {
                                                    logger.error("Could not write image to file, probably the " +
                                                            "format " + "is not supported");
                                                }

                                                System.exit(38);
                                            } catch (IOException e) {
                                                logger.error("Could not export image to file", e);
                                            }
                                        }),
                                        2,
                                        TimeUnit.SECONDS
                                )
                        )
                );
    }

    /**
     * Exposes javascriptBridgeObject to the page as window.guiActions. Uncaught errors and
     * unhandled promise rejections are turned into console.error calls. console.log, console.warn
     * and console.error are then redirected to the bridge, so page output reaches the Java side.
     * The order matters because the overrides call guiActions, which must already be set. It runs
     * on the FX thread, both at initialisation and after every successful load.
     */
    private void configureJavascriptBridge(WebEngine engine) {
        ((JSObject) engine.executeScript("window")).setMember("guiActions", this.javascriptBridgeObject);

        engine.executeScript(
                """
                        window.addEventListener('unhandledrejection', function (e) {
                          console.error("Error occurred: " + e.reason.message);
                        });window.addEventListener("error", function (e) {
                           console.error("Error occurred: " + e.error.message);
                           return false;
                        })"""
        );

        // Only the first argument of each console call is forwarded, and warnings go to
        // guiActions.log rather than a level of their own.
        engine.executeScript("console.log = function(message) { guiActions.log(message); };");
        engine.executeScript("console.warn = function(message) { guiActions.log(message); };");
        engine.executeScript("console.error = function(message) { guiActions.error(message); };");
    }

    /**
     * Template with one %s for a language tag. In the page, it makes navigator.language and
     * navigator.languages report that tag. It also wraps the Intl constructors and the Date and
     * Number toLocale methods, so a call with no locales argument uses the tag, while calls that
     * pass locales are unchanged. The window.__jaldaniaUserLocale marker stops a second run with
     * the same tag from stacking wrappers.
     */
    private static final String LOCALE_OVERRIDE_JS = """
            (function() {
                var userLocale = '%s';
                if (window.__jaldaniaUserLocale === userLocale) return;
                window.__jaldaniaUserLocale = userLocale;
                try {
                    Object.defineProperty(navigator, 'language', { get: function() { return userLocale; }, configurable: true });
                    Object.defineProperty(navigator, 'languages', { get: function() { return [userLocale]; }, configurable: true });
                } catch (e) {}
                ['DateTimeFormat','NumberFormat','Collator','RelativeTimeFormat','PluralRules','ListFormat'].forEach(function(name) {
                    if (typeof Intl[name] !== 'function') return;
                    var Original = Intl[name];
                    var Wrapped = function(locales, options) {
                        if (locales === undefined) locales = userLocale;
                        return new Original(locales, options);
                    };
                    Wrapped.prototype = Original.prototype;
                    Object.setPrototypeOf(Wrapped, Original);
                    Intl[name] = Wrapped;
                });
                function wrapProto(proto, method) {
                    var orig = proto[method];
                    if (typeof orig !== 'function') return;
                    proto[method] = function(locales, options) {
                        if (locales === undefined) locales = userLocale;
                        return orig.call(this, locales, options);
                    };
                }
                ['toLocaleString','toLocaleDateString','toLocaleTimeString'].forEach(function(m) { wrapProto(Date.prototype, m); });
                wrapProto(Number.prototype, 'toLocaleString');
            })();
            """;

    private void injectUserLocale(WebEngine engine) {
        // The FORMAT category is the one that governs date and number formatting; a tag looks like
        // de-CH. 'und' is the tag of an undetermined locale, for which nothing is injected.
        final String localeTag = Locale.getDefault(Locale.Category.FORMAT).toLanguageTag();
        if ("und".equals(localeTag)) return;
        engine.executeScript(LOCALE_OVERRIDE_JS.formatted(localeTag));
    }

    /**
     * POSTs a JSON string reason to api/shutdown/ifNotLoggedIn and waits synchronously for the
     * reply, for up to 5 seconds. A connection failure is expected when the daemon has already
     * terminated, so it is only logged at trace level.
     */
    private void shutdownDaemonIfNotLoggedIn(DaemonInfo daemonInfo) {
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(daemonInfo.getUrl() + "api/shutdown/ifNotLoggedIn"))
                .header("Cookie", daemonInfo.getLocalGuiAuthCookieRequestHeader())
                .POST(HttpRequest.BodyPublishers.ofString(
                        "\"User closed the window and was not logged in\""
                ))
                .timeout(Duration.of(5, ChronoUnit.SECONDS))
                .build();

        // A fresh client per call, closed by try-with-resources once the send returns.
        try (HttpClient httpClient = HttpClient.newHttpClient()) {
            httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            logger.trace("Connection failed, probably daemon terminated", e);
        } catch (InterruptedException e) {
            logger.error("Could not terminate daemon (if not logged in)", e);
        }
    }

    /**
     * The changed property and its values are ignored; the full current geometry is read from the
     * stage. A single move therefore stores width, height, x and y together. store only queues the
     * write, so frequent calls while dragging do not block the FX thread.
     */
    private void resizedOrMoved(
            ObservableValue<? extends Number> observable,
            Number oldValue,
            Number newValue,
            GuiConfigHandler configHandler
    ) {
        configHandler.store(
                new GuiConfig(this.stage.getWidth(), this.stage.getHeight(), this.stage.getX(), this.stage.getY())
        );
    }

    /**
     * The default size is 90% of the screen, capped at 2000×1000. For example, 2560×1440 gives
     * 2000×1000 and 1366×768 gives about 1229×691. The -1 position tells calculationOfSizes to
     * leave placement to the platform.
     */
    private static GuiConfig calculateDefaultSizes(Rectangle2D screenBounds) {
        return new GuiConfig(
                Math.min(2000, 0.9 * screenBounds.getWidth()),
                Math.min(1000, 0.9 * screenBounds.getHeight()),
                -1,
                -1
        );
    }

    @Override
    public String toString() {
        return "JavaFxGui{" +
                "stage=" + stage +
                '}';
    }
}
