/*
 * Checks that RequestHelper.post over HTTPS goes through only when a pin matches the server's
 * public key. The JVM trusts the same PKCS12 store the server uses, so the certificate passes and
 * only the pin decides. A wrong pin ends in SSLPeerUnverifiedException, and no request is recorded
 * for it.
 */
package com.bradaza.ucr.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradaza.ucr.RequestHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class SSLPinningHelperTest {

    /** A self-signed key for 127.0.0.1, trusted by this JVM below. */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static String keyStorePath;

    @BeforeClass
    public static void trustTheTestServer() throws Exception {
        keyStorePath = new File(SSLPinningHelperTest.class.getResource("/pinning.p12").toURI()).getPath();
        // These properties are read when the JVM's default SSL context is first created, so they
        // are set before any connection in this class.
        System.setProperty("javax.net.ssl.trustStore", keyStorePath);
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Test
    public void onlyAServerWithAPinnedKeyGetsTheRequest() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The key managers give the server its certificate, and the null trust managers and random
        // source fall back to the defaults.
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        // The pin is the Base64 of a SHA-256 digest taken over the encoded public key of the
        // "server" entry.
        String pin = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(keyStore.getCertificate("server").getPublicKey().getEncoded()));
        ReportServer server = new ReportServer(sslContext);
        try {
            HttpURLConnection connection = RequestHelper.post(server.reportUrl(), "{\"event\":\"pinned\"}", Collections.singleton(pin));
            assertTrue(RequestHelper.isSuccess(connection));
            RequestHelper.close(connection);
            assertEquals(Collections.singletonList("{\"event\":\"pinned\"}"), server.events);

            try {
                RequestHelper.post(server.reportUrl(), "{\"event\":\"refused\"}",
                        Collections.singleton("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="));
                fail("A server with no pinned key was accepted");
            } catch (SSLPeerUnverifiedException e) {
                // The message lists the server's own pin in sha256/ form.
                assertTrue(e.getMessage(), e.getMessage().contains("sha256/" + pin));
            }
            // Only the pinned post reached the handler.
            assertEquals(1, server.requests.size());
        } finally {
            server.stop();
        }
    }
}
