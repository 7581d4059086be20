package ch.jaldania;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Points the daemon port of the test JVM at a free port, so that no daemon on the default port is
 * touched.
 */
public final class TestDaemonPort {
    private TestDaemonPort() {
    }

    public static int useFreePort() throws IOException {
        // Port 0 lets the OS pick a free loopback port. The socket is closed on return, so the
        // daemon can then bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("client-port", String.valueOf(socket.getLocalPort()));
            return socket.getLocalPort();
        }
    }
}
