package ch.jaldania.common.clients.launcher.implementation;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import java.nio.file.Path;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Launches the programs of a Windows installation: the runtime in runtime, the jars in app and the binary in the
 * base folder itself.
 */
public class WindowsLauncher extends InstalledAppLauncher {
    public WindowsLauncher(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        super(jaldaNiaPaths, loggerFactory, Path.of("runtime"), Path.of("app"), Path.of("."));
    }
}
