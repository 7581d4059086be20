/*
 * Verifies that a signature file holds a SHA256withRSA signature over an artifact file, using an
 * RSA public key read from a PEM resource on the class path. isSignatureCorrect streams the
 * artifact into the verifier, then reads the whole signature file and checks it. Each call reads
 * the key resource anew, and every I/O or crypto failure caught there ends in false rather than an
 * exception.
 */
package ch.jaldania.updater.phase1;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the detached SHA256withRSA signature of an update artifact against the update-signing
 * public key that ships with this program.
 */
public class SignatureChecker {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String PUBLIC_KEY_RESOURCE = "update-signing-key.pub.pem";

    private final Path artifact;
    private final Path signature;

    public SignatureChecker(Path artifact, Path signature) {
        this.artifact = artifact;
        this.signature = signature;
    }

    /**
     * @return true only if the signature file holds a valid signature of the artifact; a missing
     * file or any error gives false
     */
    public boolean isSignatureCorrect() {
        try (InputStream artifactStream = Files.newInputStream(artifact)) {
            final Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(readPublicKey());
            // The artifact is fed in 64 KiB chunks so that a large artifact need not fit in
            // memory; only the bytes actually read into each chunk are passed on.
            final byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = artifactStream.read(buffer)) != -1) {
                verifier.update(buffer, 0, read);
            }
            return verifier.verify(Files.readAllBytes(signature));
        } catch (IOException | GeneralSecurityException e) {
            logger.error("Could not check the signature " + signature + " of " + artifact, e);
            return false;
        }
    }

    private static PublicKey readPublicKey() throws IOException, GeneralSecurityException {
        // The resource name is resolved relative to this class's package; a missing resource
        // throws NullPointerException, which the catch in isSignatureCorrect does not take.
        try (InputStream keyStream = Objects.requireNonNull(SignatureChecker.class.getResourceAsStream(PUBLIC_KEY_RESOURCE))) {
            final String pem = new String(keyStream.readAllBytes(), StandardCharsets.US_ASCII);
            final String base64 = pem.replaceAll("-----[A-Z ]+-----|\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        }
    }
}
