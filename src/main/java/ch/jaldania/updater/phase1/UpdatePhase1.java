/*
 * Runs the first update phase: it checks the downloaded artifact against its signature, unpacks it
 * into a cleared extraction directory, and then deletes the artifact and its signature either way.
 * After a successful unpack it asks the running daemon over HTTP to shut down, waits for it and
 * launches updater phase II. Otherwise it launches phase IV. The shared progress value moves from
 * 0 to 1, and during unpacking it is bound so that the unpacker's own progress fills the 0.3 to
 * 0.6 range.
 */
package ch.jaldania.updater.phase1;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.clients.services.FileHelper;
import ch.jaldania.updater.Updater;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import javafx.beans.property.SimpleDoubleProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implements phase I of the update procedure. */
public class UpdatePhase1 implements Updater.Phase {
  private static final Logger logger =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private final JaldaNiaPaths paths;
  private final SimpleDoubleProperty progress;

  public UpdatePhase1(JaldaNiaPaths paths, SimpleDoubleProperty innerProgress) {
    this.paths = paths;
    this.progress = innerProgress;
  }

  @Override
  public Optional<Process> run(boolean headlessUpdate) throws IOException {
    // Stays false when the signature check fails, so an unverified artifact is never unpacked and
    // phase IV runs.
    boolean unpackSuccessful = false;
    if (checkSignature()) {
      progress.set(0.2);
      // Removes an earlier extraction so the directory holds only this artifact's files.
      if (paths.getUpdateArtifactExtractionDirectory().toFile().exists()) {
        FileHelper.deleteRecursively(paths.getUpdateArtifactExtractionDirectory());
      }
      progress.set(0.3);
      SimpleDoubleProperty unpackProgress = new SimpleDoubleProperty(0);
      // Maps unpack progress 0–1 onto 0.3–0.6, for example 0.5 unpacked gives 0.3 + 0.15 = 0.45.
      progress.bind(unpackProgress.multiply(0.3).add(0.3));
      Unpacker unpacker = new Unpacker(paths.getUpdateArtifact(), paths.getUpdateArtifactExtractionDirectory());
      if (unpacker.unpackArtifact(unpackProgress)) {
        unpackSuccessful = true;
      }
      // Must come before the next set call, because setting a bound JavaFX property throws.
      progress.unbind();
    }
    progress.set(0.6);
    // Runs whatever the outcome, so a rejected or half-unpacked artifact is also removed.
    deleteUpdateArtifacts();
    progress.set(0.7);
    Launcher launcher = Launcher.getPlatformInstance(paths, LoggerFactory::getLogger);

    Optional<Process> process;
    if (unpackSuccessful) {
      // Shutdown is requested and awaited only on the success path; on failure the daemon is left
      // alone.
      terminateDaemon(new DaemonInfo(paths));
      launcher.awaitShutdown(Program.daemon);
      progress.set(0.85);
      process = launcher.launch(Program.updaterPhaseII, headlessUpdate);
    } else {
      logger.error("Failed to unpack new artifact, starting old version again");
      process = launcher.launch(Program.updaterPhaseIV, headlessUpdate);
    }
    progress.set(1);
    return process;
  }

  private boolean checkSignature() {
    SignatureChecker signatureChecker =
        new SignatureChecker(paths.getUpdateArtifact(), paths.getUpdateArtifactSignature());
    if (signatureChecker.isSignatureCorrect()) {
      return true;
    }
    logger.error("Signature of downloaded artifact was invalid");
    return false;
  }

  private void deleteUpdateArtifacts() {
    // Failed deletions are only logged and do not stop the update.
    if (!paths.getUpdateArtifact().toFile().delete()) {
      logger.error("Could not delete successfully extracted artifact file " + paths.getUpdateArtifact());
    }
    if (!paths.getUpdateArtifactSignature().toFile().delete()) {
      logger.error(
          "Could not delete signature of successfully extracted artifact "
              + paths.getUpdateArtifactSignature());
    }
  }

  /**
   * Posts to the daemon's gracefulShutdown endpoint, authenticated by the local GUI cookie, with a
   * five-second timeout. The response is not inspected. Any IOException, including a refused
   * connection or a timeout, is swallowed so that an unreachable daemon does not abort the update,
   * while an interruption is logged.
   */
  void terminateDaemon(DaemonInfo daemonInfo) {

    HttpRequest request =
        HttpRequest.newBuilder()
            .uri(URI.create(daemonInfo.getUrl() + "api/gracefulShutdown"))
            .header("Cookie", daemonInfo.getLocalGuiAuthCookieRequestHeader())
            .POST(HttpRequest.BodyPublishers.ofString("\"Crow Backup is being updated\""))
            .timeout(Duration.of(5, ChronoUnit.SECONDS))
            .build();
    try (HttpClient httpClient = HttpClient.newHttpClient()) {
      httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
    } catch (IOException ignored) {
    } catch (InterruptedException e) {
      logger.error("Could not terminate daemon (if not logged in)", e);
    }
  }
}
