package ch.jaldania.common.clients.launcher.implementation;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Starts nothing: used on an unknown platform or with ch.jaldania.client.daemon.launch.skip=true,
 * where the programs are started by other means and only awaited.
 */
public class NullObjectLauncher extends Launcher {
    public NullObjectLauncher(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        super(jaldaNiaPaths, loggerFactory);
    }

    @Override
    public Optional<Process> launch(Program program, boolean headless) {
        logger.info("Not launching {}: it is to be started by other means", program);
        // The result is empty because no process was started, so callers must await the program
        // without a handle.
        return Optional.empty();
    }

    @Override
    public List<String> getLaunchCommand(Program program, boolean headless) {
        // An empty command, since there is nothing to run.
        return List.of();
    }

    /**
     * No installation layout is known: the base.path property, else java.home as it is.
     */
    @Override
    public Path getBasePath() {
        // "^$" matches only an empty path, so no runtime folder is cut off, and "." keeps the path
        // where it is.
        return calculateBasePath("^$", Path.of("."));
    }
}
