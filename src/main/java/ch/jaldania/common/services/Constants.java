package ch.jaldania.common.services;

import ch.jaldania.architecture.ActualValueIsImmutable;

import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Properties;

@SuppressWarnings("HideUtilityClassConstructor")
public class Constants {
  /** Maximum duration a connection is allowed to last. */
  public static final Duration MAX_CONNECTION_DURATION = Duration.ofMinutes(1);

  /**
   * The version of the Crow Backup software running.
   *
   * <p>Read from {@code /crow-version.properties} on the classpath.
   */
  public static final String APP_VERSION;

  static {
    // Runs once on class load; a missing or unreadable file or a missing crow.version key fails
    // class initialisation, so any use of Constants then fails.
    Properties crowProperties = new Properties();
    try {
      // getResourceAsStream returns null when the file is absent, which Properties.load rejects.
      crowProperties.load(Constants.class.getResourceAsStream("/crow-version.properties"));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    //noinspection ConstantConditions
    APP_VERSION = Objects.requireNonNull((String) crowProperties.get("crow.version"));
  }

  /** The default port that Crow Backup Daemon runs on. */
  public static final int DAEMON_DEFAULT_PORT = 58300;

  /** Maximum time between reconnections after an error occurred. */
  public static final Duration MAX_LETTERBOX_RECONNECTION_DELAY =
      Duration.of(30, ChronoUnit.SECONDS);

  /** Maximum of bytes a message from the server per length field can contain. */
  public static final int MAX_MESSAGE_BYTES = 1_100_000;

  /**
   * Non-final only so generic code can pass a Void value; it is always null.
   */
  @ActualValueIsImmutable
  @SuppressWarnings("AssignmentToNull")
  public static Void VOID = null;

  private static final String SERVER_URL_PROPERTY = "ch.jaldania.server.url";

  public static String getServerUrl() {
    // The system property overrides the default server, which lets test or alternate setups
    // redirect clients.
    return System.getProperty(SERVER_URL_PROPERTY, "https://api.cloudsafe.example");
  }

  private Constants() {}
}
