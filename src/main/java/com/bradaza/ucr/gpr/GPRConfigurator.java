/*
 * Supplies a report URL and its configuration to a listener, preferring a configuration that the
 * storage provider has cached under the database suffix and config URL. Without a cache entry it
 * downloads the JSON on its own background thread, parses it, and hands it to a probe that tries
 * each domain. A successful probe stores the configuration, with its failed domains, in the cache
 * before notifying the listener. Callbacks arrive on different threads: the cached path answers on
 * the caller's thread, download and parse errors on the background thread, and probe results on
 * the main thread.
 */
package com.bradaza.ucr.gpr;

import android.content.Context;

import com.anchorfree.hydrasdk.utils.Logger;
import com.google.gson.Gson;
import com.bradaza.ucr.IStorageProvider;
import com.bradaza.ucr.RequestHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GPRConfigurator {

    private static final Logger logger = Logger.create("GPRConfigurator");

    private final String databaseSuffix;
    private final Set<String> sslPinning;
    private String gprConfigUrl;
    private GPRProbe gprProbe;

    private final IStorageProvider storageProvider;

    /**
     * One thread per configurator, so downloads from repeated calls run one after another.
     */
    private final ExecutorService asyncExecutor =  Executors.newSingleThreadExecutor();

    public GPRConfigurator(String databaseSuffix
            , String gprConfigUrl
            , IStorageProvider storageProvider
            , Set<String> sslPinning) {
        this.databaseSuffix = databaseSuffix;
        this.gprConfigUrl = gprConfigUrl;
        this.storageProvider = storageProvider;
        this.sslPinning = sslPinning;
    }

    /**
     * Only a null URL is rejected up front; every later failure also reaches the listener through
     * configurationError.
     */
    public void updateConfiguration(final Context context, final GPRConfiguratorListener listener) {
        if (gprConfigUrl == null) {
            listener.configurationError(new RuntimeException("GPR configuration URL is empty"));
            return;
        }

        checkCacheAndDownload(context, listener);
    }

    private void checkCacheAndDownload(final Context context, final GPRConfiguratorListener listener) {
        try {
            // A cache hit never triggers a download, so a stored configuration is reused for as
            // long as the storage provider returns it. A cached string that Gson cannot parse
            // throws here and is reported as an error.
            GPRConfiguration gprConfiguration = getCachedConfig(context);
            if (gprConfiguration != null) {
                provideCachedConfiguration(gprConfiguration, listener);
            } else {
                downloadConfiguration(context, listener);
            }
        } catch (Exception e) {
            logger.error(e);
            listener.configurationError(e);
        }
    }

    /**
     * Picks a domain without any network call. With no failures recorded, the first primary domain
     * is used. Otherwise primary and then backup domains are scanned for the first one not in the
     * failed list: primary [a, b], backup [c] and failed [a] give b, while failed [a, b, c] falls
     * back to a.
     */
    private void provideCachedConfiguration(GPRConfiguration gprConfiguration, GPRConfiguratorListener listener) {
        List<String> failedDomains = gprConfiguration.getDomainsFailed();
        List<String> primaryDomains = gprConfiguration.getDomainsPrimary();

        if (failedDomains== null || failedDomains.isEmpty()) {
            //Get primary element
            if (!primaryDomains.isEmpty()) {
                GPRURL gprurl = new GPRURL.Builder()
                        .setDomain(primaryDomains.get(0))
                        .setReportName(gprConfiguration.getReportName())
                        .build();
                listener.configurationObtained(gprurl.asString(), gprConfiguration);
            } else {
                listener.configurationError(new IllegalArgumentException("Primary domains empty"));
            }
        } else {
            //get not failed
            List<String> allDomains = new ArrayList<>(primaryDomains);
            allDomains.addAll(gprConfiguration.getDomainsBackup());
            String aliveUrl = null;
            for (String s : allDomains) {
                // The probe records the failed domains, so a dead one is skipped here.
                if (!failedDomains.contains(s)) {
                    aliveUrl = s;
                    break;
                }
            }
            if (aliveUrl == null) {
                // When failures are recorded but both domain lists are empty, this get throws, and
                // the exception reaches the listener through the catch in checkCacheAndDownload.
                aliveUrl = allDomains.get(0);
            }
            GPRURL gprurl = new GPRURL.Builder()
                    .setDomain(aliveUrl)
                    .setReportName(gprConfiguration.getReportName())
                    .build();
            listener.configurationObtained(gprurl.asString(), gprConfiguration);
        }
    }


    private void downloadConfiguration(final Context context, final GPRConfiguratorListener listener) {
        asyncExecutor.submit(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpURLConnection = null;
                try {
                    httpURLConnection = RequestHelper.get(gprConfigUrl, sslPinning);
                    // The whole response body is read into one string before parsing; a request or
                    // read failure goes to the catch below.
                    String response = RequestHelper.readStream(httpURLConnection.getInputStream());
                    GPRConfiguration gprConfiguration = GPRConfiguration.fromJson(response);
                    probeConfiguration(context, gprConfiguration, listener);
                } catch (Exception e) {
                    logger.error(e);
                    listener.configurationError(e);
                } finally {
                    RequestHelper.close(httpURLConnection);
                }
            }
        });
    }

    /**
     * A configuration that parses to null is reported as an error instead of being probed.
     */
    private void probeConfiguration(final Context context, final GPRConfiguration configuration, final GPRConfiguratorListener listener) {
        if (configuration == null) {
            logger.error("Unable to parse GPR configuration");
            listener.configurationError(new RuntimeException("Unable to parse GPR configuration"));
            return;
        }

        // The probe is kept in a field until one of its callbacks clears it.
        gprProbe = new GPRProbe();
        GPRProbeListener gprProbeListener = new GPRProbeListener() {
            @Override
            public void probeFinished(String availableHost, List<String> failedDomains) {
                gprProbeFinished(availableHost, failedDomains, configuration, context, listener);
            }

            @Override
            public void probeError(Exception e, List<String> failedDomains) {
                logger.error(e);
                gprProbeFailed(e, failedDomains, configuration, listener);
            }
        };
        gprProbe.probeAvailableHost(configuration, gprProbeListener, sslPinning);
    }

    /**
     * A failed probe stores its failed domains only on this in-memory configuration and caches
     * nothing, so the next update downloads again.
     */
    private void gprProbeFailed(Exception e, List<String> failedDomains, GPRConfiguration configuration, GPRConfiguratorListener listener) {
        configuration.setDomainsFailed(failedDomains);
        listener.configurationError(e);
        gprProbe = null;
    }

    /**
     * Caching happens before the listener is told, so a configuration read back later already
     * lists the failed domains, which provideCachedConfiguration then skips.
     */
    private void gprProbeFinished(String availableHost, List<String> failedDomains, GPRConfiguration configuration, Context context, GPRConfiguratorListener listener) {
        //push to cache
        configuration.setDomainsFailed(failedDomains);
        cacheConfig(context, configuration);
        listener.configurationObtained(availableHost, configuration);
        gprProbe = null;
    }

    private GPRConfiguration getCachedConfig(Context context) {
        String json = storageProvider.getCachedConfig(databaseSuffix, gprConfigUrl);
        if (json == null) {
            return null;
        }
        return GPRConfiguration.fromJson(json);
    }

    /**
     * Stored under the same suffix and URL key that getCachedConfig reads, so the two must stay in
     * step.
     */
    private void cacheConfig(Context context, GPRConfiguration configuration) {
        Gson gson = new Gson();
        storageProvider.cacheConfig(databaseSuffix, gprConfigUrl, gson.toJson(configuration));
    }
}
