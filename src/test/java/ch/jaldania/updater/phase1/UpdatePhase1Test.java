/*
 * Writes an xz-compressed tar update artifact into a temporary folder before each test and runs
 * UpdatePhase1 on it. The unpacked java is a shell script that records its arguments. A matching
 * signature must unpack the artifact, delete the artifact and its signature, set progress to 1.0
 * and start phase two from the unpacked files. A signature over other bytes must delete everything
 * and start phase four of the installed version instead.
 */
package ch.jaldania.updater.phase1;

import ch.jaldania.TestDaemonPort;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleDoubleProperty;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdatePhase1Test {
    /**
     * Stands in for the java of the unpacked update: records its arguments beside itself.
     */
    private static final String RECORDING_JAVA = "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/arguments.txt\"\n";

    @TempDir
    Path folder;
    private JaldaNiaPaths paths;
    private int port;

    @BeforeEach
    void writeUpdate() throws Exception {
        // This port reappears as -Dclient-port in the arguments recorded by phase two.
        port = TestDaemonPort.useFreePort();
        paths = new JaldaNiaPaths(folder);
        // Closing the tar stream also closes the xz and file streams, which completes the
        // compressed artifact before any test reads it.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new XZCompressorOutputStream(Files.newOutputStream(paths.getUpdateArtifact())))) {
            // Mode 0755 keeps the script executable after extraction, which the first test checks.
            addEntry(tar, "lib/runtime/bin/java", 0755, RECORDING_JAVA);
            addEntry(tar, "lib/app/client.jar", 0644, "jar");
        }
    }

    @Test
    void unpacksASignedUpdateAndStartsPhaseTwoFromIt() throws Exception {
        Files.write(paths.getUpdateArtifactSignature(), sign(Files.readAllBytes(paths.getUpdateArtifact())));
        final SimpleDoubleProperty progress = new SimpleDoubleProperty(0);

        // run(true) hands back the started process. The flag reappears as --headlessUpdate=true in
        // the recorded arguments.
        final Process phaseTwo = new UpdatePhase1(paths, progress).run(true).orElseThrow();

        assertTrue(phaseTwo.waitFor(10, TimeUnit.SECONDS));
        final Path update = paths.getUpdateArtifactExtractionDirectory();
        assertTrue(Files.isExecutable(update.resolve("lib/runtime/bin/java")));
        assertEquals("jar", Files.readString(update.resolve("lib/app/client.jar")));
        // echo writes every argument after the executable, joined by spaces, and trim drops its
        // newline. The classpath points into the unpacked lib/app, while base.path stays the
        // installed java.home.
        assertEquals(String.join(" ", "-Dclient-port=" + port, "-Dbase.path=" + System.getProperty("java.home"),
                        "-cp", update.resolve("lib/app") + "/*", "ch.jaldania.updater.Updater", "--phase=2", "--headlessUpdate=true"),
                Files.readString(update.resolve("lib/runtime/bin/arguments.txt")).trim());
        assertFalse(Files.exists(paths.getUpdateArtifact()) || Files.exists(paths.getUpdateArtifactSignature()));
        assertEquals(1.0, progress.get());
    }

    @Test
    void wrongSignatureDeletesTheUpdateAndRestartsTheInstalledVersion() throws Exception {
        // The signature covers different bytes, so verifying the artifact fails.
        Files.write(paths.getUpdateArtifactSignature(), sign("another artifact".getBytes(StandardCharsets.UTF_8)));

        final Process phaseFour = new UpdatePhase1(paths, new SimpleDoubleProperty(0)).run(true).orElseThrow();

        // The arguments are read before waiting, since the system may no longer report them for a
        // process that has exited.
        final List<String> arguments = List.of(phaseFour.info().arguments().orElseThrow());
        phaseFour.waitFor(30, TimeUnit.SECONDS);
        // The last three arguments are the main class, the phase and the headless flag.
        assertEquals(List.of("ch.jaldania.updater.Updater", "--phase=4", "--headlessUpdate=true"),
                arguments.subList(arguments.size() - 3, arguments.size()));
        assertFalse(Files.exists(paths.getUpdateArtifactExtractionDirectory()));
        assertFalse(Files.exists(paths.getUpdateArtifact()) || Files.exists(paths.getUpdateArtifactSignature()));
    }

    /**
     * The size must be set before putArchiveEntry because the tar header records it. Commons
     * Compress rejects writing more bytes than declared, and closeArchiveEntry fails if fewer were
     * written.
     */
    private static void addEntry(TarArchiveOutputStream tar, String name, int mode, String content) throws Exception {
        final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        final TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setMode(mode);
        entry.setSize(bytes.length);
        tar.putArchiveEntry(entry);
        tar.write(bytes);
        tar.closeArchiveEntry();
    }

    /**
     * Signs as `openssl dgst -sha256 -sign` does, with the stand-in key in stubs/.
     */
    private static byte[] sign(byte[] data) throws Exception {
        // The path is relative, so the tests must run from the folder that holds stubs.
        final String pem = Files.readString(Path.of("stubs", "update-signing-key.pem"));
        // Skips any text before the BEGIN line, then strips the armour lines and all whitespace,
        // leaving base64 DER. PKCS8EncodedKeySpec accepts only a PKCS#8 private key.
        final String base64 = pem.substring(pem.indexOf("-----BEGIN")).replaceAll("-----[A-Z ]+-----|\\s", "");
        final Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64))));
        signer.update(data);
        return signer.sign();
    }
}
