package ch.jaldania.common.clients.launcher.implementation;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import java.nio.file.Path;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Launches the programs of a macOS installation: the runtime in Contents/runtime/Contents/Home, the jars in Contents/app
 * and the binary in Contents/MacOS.
 */
public class MacLauncher extends InstalledAppLauncher {
    public MacLauncher(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        // The binary is in Contents/MacOS, two folders below the base path, hence "../..".
        super(jaldaNiaPaths, loggerFactory, Path.of("Contents", "runtime", "Contents", "Home"), Path.of("Contents", "app"), Path.of("..", ".."));
    }
}
