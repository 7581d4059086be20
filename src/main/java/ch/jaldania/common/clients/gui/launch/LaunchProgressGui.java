package ch.jaldania.common.clients.gui.launch;

import ch.jaldania.common.clients.gui.IconService;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A small window with a progress bar that follows the launch progress; shown when created, which
 * must be on the FX thread.
 */
public class LaunchProgressGui {
    private final Stage stage = new Stage(StageStyle.UTILITY);

    public LaunchProgressGui(LaunchProgress launchProgress) {
        // Starts at the current value, because the listener below only sees changes made after it
        // is attached.
        final ProgressBar progressBar = new ProgressBar(launchProgress.getProgress().get());
        progressBar.setPrefWidth(300);
        // The progress is set from other threads, the bar may only be changed on the FX thread.
        launchProgress.getProgress().addListener((observable, oldValue, newValue) ->
                Platform.runLater(() -> progressBar.setProgress(newValue.doubleValue())));
        final StackPane pane = new StackPane(progressBar);
        pane.setPrefSize(340, 60);
        stage.setScene(new Scene(pane));
        stage.setTitle("Starting");
        stage.getIcons().add(new Image(IconService.getLargestIconAsStream()));
        stage.show();
    }

    /**
     * Closes the window; may be called from any thread.
     */
    public void hide() {
        // Stage.close must run on the FX thread. runLater lets other threads call this method, and
        // queues the close behind progress updates already waiting.
        Platform.runLater(stage::close);
    }
}
