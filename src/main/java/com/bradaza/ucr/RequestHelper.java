/*
 * Static HTTP helpers for the tracker. post and get open a connection with 15 s timeouts, connect,
 * check pins when they are given, then read the response code. The caller owns the returned
 * connection: it checks it with isSuccess, reads the body with readStream and ends it with close.
 */
package com.bradaza.ucr;

import com.bradaza.ucr.pinning.SSLPinningHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

/**
 * Sends the tracker's requests. Each returned connection has its response ready; with pins set,
 * the server's chain is checked after the handshake and before anything is sent.
 */
public class RequestHelper {

    /**
     * Applies to both connecting and reading, so either step stalling over 15 seconds fails with a
     * SocketTimeoutException.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public static HttpURLConnection post(String url, String body, Set<String> sslPinning) throws Exception {
        // Encoding first gives the byte count, not the char count, for the fixed length; "é" is
        // one char but two bytes.
        byte[] bytes = body.getBytes("UTF-8");
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Sends Content-Length up front and does not buffer the body; writing more or fewer bytes
        // than this fails.
        connection.setFixedLengthStreamingMode(bytes.length);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Must follow the setters above, because the request method, properties and streaming mode
        // can't change once connected.
        connect(connection, sslPinning);
        OutputStream outputStream = connection.getOutputStream();
        try {
            outputStream.write(bytes);
        } finally {
            outputStream.close();
        }
        // Reading the code waits for the server's reply; a 4xx or 5xx does not throw here, and
        // isSuccess is left to judge it.
        connection.getResponseCode();
        return connection;
    }

    public static HttpURLConnection get(String url, Set<String> sslPinning) throws Exception {
        HttpURLConnection connection = open(url);
        connect(connection, sslPinning);
        connection.getResponseCode();
        return connection;
    }

    public static boolean isSuccess(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // Any 2xx counts: 204 passes, while 302 and 404 do not.
        return code >= 200 && code < 300;
    }

    public static void close(HttpURLConnection connection) {
        // Accepts null, so callers can call it even when opening failed.
        if (connection != null) {
            connection.disconnect();
        }
    }

    public static String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, read);
            }
        } finally {
            // The stream is closed even when a read throws.
            inputStream.close();
        }
        // The bytes are decoded once at the end, so a UTF-8 character split across two 4096-byte
        // reads stays whole.
        return result.toString("UTF-8");
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    private static void connect(HttpURLConnection connection, Set<String> sslPinning) throws Exception {
        connection.connect();
        // A null or empty pin set skips validation.
        if (sslPinning != null && !sslPinning.isEmpty()) {
            try {
                SSLPinningHelper.validatePinning(connection, sslPinning);
            } catch (Exception e) {
                // On a failed pin check the connection is dropped before the exception goes up, so
                // nothing is written on it.
                connection.disconnect();
                throw e;
            }
        }
    }
}
