package ch.jaldania.updater;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.updater.phase1.UpdatePhase1;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Optional;

import javafx.beans.property.SimpleDoubleProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The updater's start: runs the phase given by {@link Launcher#UPDATE_PHASE_PARAMETER}, each phase
 * launching the program that carries the update on.
 */
public class Updater {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * One phase of the update procedure.
     */
    public interface Phase {
        /**
         * @return the process that the phase launched to carry the update on, if any
         */
        Optional<Process> run(boolean headlessUpdate) throws IOException;
    }

    public static void main(String[] args) throws IOException {
        // A missing phase parameter gives "", which falls to the unknown-phase branch.
        final String phaseNumber = readParameter(args, Launcher.UPDATE_PHASE_PARAMETER).orElse("");
        // Anything other than "true" (in any case) means false.
        final boolean headlessUpdate = Boolean.parseBoolean(readParameter(args, Launcher.UPDATE_HEADLESS_PARAMETER).orElse("false"));

        final Phase phase;
        // Only phase 1 is dispatched here.
        if (phaseNumber.equals("1")) {
            phase = new UpdatePhase1(new JaldaNiaPaths(), new SimpleDoubleProperty(0));
        } else {
            logger.error("Unknown update phase '{}' in {}", phaseNumber, Arrays.toString(args));
            System.exit(1);
            // The compiler does not know that exit never returns. Without this return, phase would
            // count as unassigned below.
            return;
        }
        phase.run(headlessUpdate).ifPresentOrElse(
                process -> logger.info("Update phase {} launched process {}", phaseNumber, process.pid()),
                () -> logger.info("Update phase {} launched no process", phaseNumber)
        );
    }

    /**
     * The first argument that starts with the prefix wins, and the rest of that argument is the
     * value. For example, with prefix "p=", the argument "p=2" gives "2".
     */
    private static Optional<String> readParameter(String[] args, String parameter) {
        return Arrays.stream(args)
                .filter(arg -> arg.startsWith(parameter))
                .map(arg -> arg.substring(parameter.length()))
                .findFirst();
    }
}
