package ch.jaldania.common.clients.launcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the data folder and the daemon port of the running program on to the Java programs that it
 * launches, so that they use the same folder, cookie and port.
 */
public class KeepProcessHierarchyAlive {
    /**
     * These keys must match the properties that the programs read. TestDaemonPort sets client-port
     * in the same way.
     */
    private static final List<String> HANDED_ON_PROPERTIES = List.of("ch.jaldania.client.folder", "client-port");

    private KeepProcessHierarchyAlive() {
    }

    /**
     * @param command a Java command: the java binary first, then its arguments
     * @return the command with each property that is set in this JVM added after the java binary,
     * or the command unchanged when none is set
     */
    public static List<String> addPropertyIfNeeded(List<String> command) {
        final List<String> properties = HANDED_ON_PROPERTIES.stream()
                .filter(name -> System.getProperty(name) != null)
                .map(name -> "-D" + name + "=" + System.getProperty(name))
                .toList();
        if (properties.isEmpty()) {
            // The same list is returned, not a copy.
            return command;
        }
        final List<String> extendedCommand = new ArrayList<>(command);
        // Index 1 is right after the java binary, where the options still reach the JVM. An empty
        // command throws here. For example, [java, -cp, x, Main] becomes [java, -Dclient-port=5,
        // -cp, x, Main].
        extendedCommand.addAll(1, properties);
        return extendedCommand;
    }
}
