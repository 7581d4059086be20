package ch.jaldania.common.clients.launcher.implementation;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import java.nio.file.Path;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Launches the programs of a Linux installation: the runtime in lib/runtime, the jars in lib/app and the binary in
 * bin.
 */
public class LinuxLauncher extends InstalledAppLauncher {
    public LinuxLauncher(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        // The binary is in bin, one folder below the base path, hence "..".
        super(jaldaNiaPaths, loggerFactory, Path.of("lib", "runtime"), Path.of("lib", "app"), Path.of(".."));
    }
}
