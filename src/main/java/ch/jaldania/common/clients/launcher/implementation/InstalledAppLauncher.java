package ch.jaldania.common.clients.launcher.implementation;

import ch.jaldania.client.browser.App;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;
import ch.jaldania.updater.Updater;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * What the platform launchers share: each program is a Java program, started with the running
 * installation's java and class path; phase II of the update runs the unpacked update instead,
 * which is laid out like an installation of the same platform.
 */
abstract class InstalledAppLauncher extends Launcher {
    /**
     * The daemon is another program of the installation; its main class is not in this project.
     */
    static final String DAEMON_MAIN_CLASS = "ch.jaldania.client.daemon.Daemon";

    private final Path runtimeInInstallation;
    private final Path appInInstallation;
    private final Path binaryPathToBasePath;

    /**
     * @param runtimeInInstallation where the installation keeps its Java runtime, relative to the base path
     * @param appInInstallation     where the installation keeps its jars, relative to the base path
     * @param binaryPathToBasePath  the way from the folder of the app's binary to the base path
     */
    InstalledAppLauncher(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory,
                         Path runtimeInInstallation, Path appInInstallation, Path binaryPathToBasePath) {
        super(jaldaNiaPaths, loggerFactory);
        this.runtimeInInstallation = runtimeInInstallation;
        this.appInInstallation = appInInstallation;
        this.binaryPathToBasePath = binaryPathToBasePath;
    }

    @Override
    public Path getBasePath() {
        // The pattern is quoted so the separator (a backslash on Windows) and the folder names
        // match literally. The $ ties the match to the end of the path, for example /lib/runtime
        // on Linux.
        return calculateBasePath(Pattern.quote(File.separator + runtimeInInstallation) + "$", binaryPathToBasePath);
    }

    @Override
    public List<String> getLaunchCommand(final Program program, final boolean headless) {
        Path javaHome = Path.of(System.getProperty("java.home"));
        String classPath = System.getProperty("java.class.path");
        if (program == Program.updaterPhaseII) {
            // Phase II runs from the unpacked update. Because the update has the same layout, the
            // installation's relative runtime and app folders apply inside it.
            final Path update = paths.getUpdateArtifactExtractionDirectory();
            javaHome = update.resolve(runtimeInInstallation);
            classPath = update.resolve(appInInstallation) + File.separator + "*";
        }
        // The base path always comes from the running installation, even in phase II. It and -cp
        // come before the main class, so the JVM reads them as options.
        final List<String> command = new ArrayList<>(List.of(
                javaHome.resolve("bin").resolve("java").toString(),
                BASE_PATH_PROPERTY + getBasePath(),
                "-cp",
                classPath
        ));
        // A Program without a case here would get no main class.
        switch (program) {
            case daemon -> command.add(DAEMON_MAIN_CLASS);
            case browserWrapper -> command.add(App.class.getName());
            case updaterPhaseII -> command.addAll(List.of(Updater.class.getName(), UPDATE_PHASE_PARAMETER + 2, UPDATE_HEADLESS_PARAMETER + headless));
            case updaterPhaseIV -> command.addAll(List.of(Updater.class.getName(), UPDATE_PHASE_PARAMETER + 4, UPDATE_HEADLESS_PARAMETER + headless));
        }
        return command;
    }
}
