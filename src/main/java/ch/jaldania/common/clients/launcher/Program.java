package ch.jaldania.common.clients.launcher;

/**
 * The programs that a {@link Launcher} can start.
 */
public enum Program {
    /**
     * Each value needs a case in InstalledAppLauncher.getLaunchCommand, which adds its main class.
     */
    daemon,
    browserWrapper,
    updaterPhaseII,
    updaterPhaseIV
}
