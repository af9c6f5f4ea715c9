/*
 * Finds the first reachable report endpoint among a configuration's primary and then backup
 * domains by posting a small hello event to each in turn. The checks run on one executor shared by
 * every probe instance, so probes from different configurators queue behind each other. The
 * outcome is posted back to the main looper. The listener gets either the working URL or the last
 * error, plus the domains that failed before that answer.
 */
package com.bradaza.ucr.gpr;

import android.os.Handler;
import android.os.Looper;

import com.bradaza.ucr.RequestHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GPRProbe {
    public static final String HELLO_PAYLOAD = "{\"payload\":{\"hello\":\"world\"},\"event\":\"hello\"}";
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public void probeAvailableHost(final GPRConfiguration configuration, final GPRProbeListener listener, final Set<String> sslPinning) {
        // The candidate list is copied on the caller's thread before the background work starts.
        final List<String> candidates = new ArrayList<>(configuration.getDomainsPrimary());
        candidates.addAll(configuration.getDomainsBackup());
        final Handler exitHandler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                runProbeFromDifferentThread(candidates, configuration, exitHandler, listener, sslPinning);
            }
        });

    }

    private void runProbeFromDifferentThread(List<String> candidates, GPRConfiguration configuration, Handler exitHandler, final GPRProbeListener listener, Set<String> sslPinning) {
        String availableUrl = null;
        // Replaced by the error of each failed domain, so the error callback carries the last
        // failure seen.
        Exception exception = new IllegalArgumentException("No domains to probe");
        final List<String> failedDomains = new ArrayList<>();

        // Candidates [a, b, c], where a throws, b answers with an error status and c succeeds, end
        // with c's URL and a failed list of [a, b]; c is never added.
        for (String domain : candidates) {
            String url = new GPRURL.Builder()
                    .setDomain(domain)
                    .setReportName(configuration.getReportName())
                    .build()
                    .asString();
            HttpURLConnection connection = null;
            try {
                connection = RequestHelper.post(url, HELLO_PAYLOAD, sslPinning);
                if (RequestHelper.isSuccess(connection)) {
                    // The listener receives this full URL, not the bare domain.
                    availableUrl = url;
                    break;
                } else {
                    exception = new RuntimeException("Unable to reach UCR [" + url + "] " +
                            "Server error code " + connection.getResponseCode());
                    // Failed entries hold bare domains, as the cached configuration lists them.
                    failedDomains.add(domain);
                }
            } catch (Exception e) {
                exception = e;
                failedDomains.add(domain);
            } finally {
                RequestHelper.close(connection);
            }
        }

        // With no candidates the loop never runs, so the error callback gets the initial exception
        // and an empty failed list.
        final Exception finalException = exception;
        final String finalAvailableUrl = availableUrl;

        exitHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finalAvailableUrl != null) {
                    listener.probeFinished(finalAvailableUrl, failedDomains);
                } else {
                    listener.probeError(finalException, failedDomains);
                }
            }
        });
    }
}
