/*
 * Checks that an HTTPS server's certificate chain, once validated against the device's default
 * trust store, contains at least one public key whose SHA-256 hash matches a known pin. The
 * connection-level entry point applies the check only to HTTPS connections on API 17 and later;
 * plain HTTP and older platforms pass without a check. A mismatch is reported by throwing, and a
 * passing check returns true.
 */
package com.bradaza.ucr.pinning;

import android.annotation.TargetApi;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.util.Base64;

import com.anchorfree.hydrasdk.utils.Logger;

import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 *         Helper class for SSL Certificate pinning validation
 */

public class SSLPinningHelper {

    public static Logger logger = Logger.create("SSLPinningHelper");

    /**
     * Each certificate's encoded public key is hashed on its own, because digest() resets the
     * MessageDigest after each call, and the hash is encoded as Base64 without line breaks. The
     * first matching pin returns at once; otherwise every computed pin is listed in the thrown
     * exception. Known pins must be bare Base64 strings, since the sha256/ prefix appears only in
     * the message. An empty chain ends in the exception.
     */
    public static void validatePinning(X509TrustManagerExtensions trustManagerExt, HttpsURLConnection connection,
                                       Set<String> knownPins)
            throws SSLException {
        String subject = "Certificate pinning failure";
        String peerUnverifiedMessage = "\n  Peer certificate chain:\n";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Certificate cert : trustedChain(trustManagerExt, connection)) {
                byte[] publicKey = cert.getPublicKey().getEncoded();
                digest.update(publicKey, 0, publicKey.length);
                String pin = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
                peerUnverifiedMessage += "    sha256/" + pin + "\n";
                if (knownPins.contains(pin)) {
                    return;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }

        throw new SSLPeerUnverifiedException(subject + peerUnverifiedMessage);
    }

    /**
     * Returns the chain that the platform built and verified for the URL's host, which may differ
     * from the raw server list; a chain that fails the trust check raises an SSLException.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static List<X509Certificate> trustedChain(X509TrustManagerExtensions trustManagerExt, HttpsURLConnection connection) throws SSLException {

        Certificate[] certificates = connection.getServerCertificates();
        final X509Certificate[] x509Certificates = Arrays.copyOf(certificates, certificates.length, X509Certificate[].class);
        String host = connection.getURL().getHost();
        try {
            return trustManagerExt.checkServerTrusted(x509Certificates, "RSA", host);
        } catch (CertificateException e) {
            throw new SSLException(e);
        }
    }

    /**
     * Builds the extensions object that trustedChain uses to validate a chain together with the
     * host name.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static X509TrustManagerExtensions trust() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        trustManagerFactory.init((KeyStore) null);

        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        X509TrustManager x509TrustManager = null;

        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                x509TrustManager = (X509TrustManager) trustManager;
                break;
            }
        }

        return new X509TrustManagerExtensions(x509TrustManager);
    }


    /**
     * Returns true whenever it does not throw; pinning failures surface only as exceptions.
     */
    public static boolean validatePinning(HttpURLConnection connection, Set<String> knownPins) throws Exception {

        if (connection instanceof HttpsURLConnection) {

            // The runtime check is needed because X509TrustManagerExtensions exists only from API
            // 17; the TargetApi annotations on the helpers do not guard calls at runtime.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                X509TrustManagerExtensions trustManagerExt = trust();
                SSLPinningHelper.validatePinning(trustManagerExt, (HttpsURLConnection) connection, knownPins);
            } else {
                logger.debug("Version < Build.VERSION_CODES.JELLY_BEAN_MR1. Skip pinning");
            }
        } else {
            logger.debug("Http connection. Skip pinning");
        }

        return true;
    }
}
