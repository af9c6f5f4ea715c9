/*
 * Stand-in for the report server and the GPR configuration host, which can't be had here: a small
 * HTTP (or HTTPS) server on 127.0.0.1. At /config it serves a GPR configuration that names its own
 * address (behind a dead primary domain when asked), it answers the hello probe at the report URL
 * and records every other event line posted there. The configuration can be made to answer with
 * an error or with another body.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradaza.ucr.gpr.GPRProbe;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class ReportServer {

    public static final String REPORT_NAME = "report";

    /** The path of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Each event line posted to the report URL, hello probes left out. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** Status of the /config answer. */
    public volatile int configStatus = 200;
    /** Served at /config instead of the configuration, when set. */
    public volatile String configBody;
    /** Lists a domain that answers 503 ahead of this server, which stays as the backup. */
    public volatile boolean deadPrimary;

    private final HttpServer server;

    public ReportServer() throws IOException {
        this(null);
    }

    public ReportServer(SSLContext sslContext) throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (sslContext == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public String configUrl() {
        return url() + "/config";
    }

    public String reportUrl() {
        return url() + "/" + REPORT_NAME;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 404;
        String answer = "";
        if (path.equals("/config")) {
            status = configStatus;
            answer = configBody != null ? configBody : configuration();
        } else if (path.equals("/" + REPORT_NAME)) {
            status = 200;
            for (String line : body.split("\n")) {
                if (!line.isEmpty() && !line.equals(GPRProbe.HELLO_PAYLOAD)) {
                    events.add(line);
                }
            }
        } else if (path.startsWith("/dead/")) {
            status = 503;
        }
        requests.add(path);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String configuration() {
        String primary = deadPrimary ? url() + "/dead" : url();
        return "{\"config_version\":\"1\",\"report_name\":\"" + REPORT_NAME + "\","
                + "\"domains\":{\"primary\":[\"" + primary + "\"],\"backup\":[\"" + url() + "\"]}}";
    }

    /**
     * Runs the main looper's work, as the app's main thread would, until the condition holds
     * (10 s at the most).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
