package ch.jaldania.common.clients.gui.browser;

import java.lang.invoke.MethodHandles;

import javafx.scene.web.WebEngine;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The object that the page sees as window.guiActions; its public methods are called from
 * JavaScript.
 */
public class JavaFxGuiActions {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Stage stage;
    private final WebEngine engine;

    public JavaFxGuiActions(Stage stage, WebEngine engine) {
        this.stage = stage;
        this.engine = engine;
    }

    /**
     * Receives the page's console.log and console.warn.
     */
    public void log(String message) {
        // The page text is passed as an argument, not as the pattern, so braces in it are logged
        // as they are.
        logger.info("Web console: {}", message);
    }

    /**
     * Receives the page's console.error and its uncaught errors.
     */
    public void error(String message) {
        // Logged at error level, so page failures stand out from ordinary console output.
        logger.error("Web console: {}", message);
    }

    @Override
    public String toString() {
        return "JavaFxGuiActions{" +
                "stage=" + stage +
                ", engine=" + engine +
                '}';
    }
}
