/*
 * Sends batches of tracker events over HTTP to an endpoint learned at runtime from a remote
 * configuration. The constructor and onBecameOnline both call init, which, when a config URL is
 * set, asks a GPRConfigurator for the configuration. Its callback stores the endpoint, adds any
 * extra pinned certificates to the shared pinning set and notifies the listener; an error clears
 * the endpoint instead. upload sends nothing until an endpoint is known, enough events are queued
 * and the minimum delay since the last successful upload has passed.
 */
package com.bradaza.ucr.transport;

import android.content.Context;
import android.text.TextUtils;

import com.anchorfree.hydrasdk.utils.Logger;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradaza.ucr.IStorageProvider;
import com.bradaza.ucr.RequestHelper;
import com.bradaza.ucr.UCRTrackerSettings;
import com.bradaza.ucr.gpr.GPRConfiguration;
import com.bradaza.ucr.gpr.GPRConfigurator;
import com.bradaza.ucr.gpr.GPRConfiguratorListener;
import com.bradaza.ucr.tracker.JsonEvent;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

public class DefaultTrackerTransport extends BaseTrackerTransport {

    public static final String TRANSPORT_KEY = "default";
    /**
     * Certificates from each obtained configuration are added to this set, and every post request
     * uses it.
     */
    final Set<String> sslPinning;
    Logger logger = Logger.create("DefaultTrackerTransport");
    /**
     * Stays empty until a configuration callback sets it; upload returns false while it is empty
     * or null.
     */
    String ucrEndpointUrl = "";
    UCRTrackerSettings settings;
    IStorageProvider storageProvider;
    private GPRConfigurator gprConfigurator;

    public DefaultTrackerTransport(Context context, UCRTrackerSettings settings, IStorageProvider storageProvider) {
        this.sslPinning = settings.getPinningCerts();
        this.settings = settings;
        this.storageProvider = storageProvider;
        init(context, settings, storageProvider);

    }

    @Override
    public void onBecameOnline(Context context) {
        init(context, settings, storageProvider);
    }

    @Override
    public boolean upload(List<JsonEvent> events, List<String> outList) {
        if (TextUtils.isEmpty(ucrEndpointUrl)) {
            return false;
        }
        if (events.size() < settings.getMinUploadItemsCount()) {
            return false;
        }
        final long lastUploadTime = storageProvider.getLastUploadTime();
        final long currentTimeMillis = System.currentTimeMillis();
        // For example, with a minimum delay of 60000 ms and a last upload 30000 ms ago, the batch
        // is held back.
        if (currentTimeMillis - lastUploadTime < settings.getMinUploadDelayMillis()) {
            return false;
        }
        Gson gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        StringBuilder sb = new StringBuilder();
        for (JsonEvent event : events) {
            // Ids are appended before the request, so outList holds them even when the method
            // later returns false.
            outList.add(event.id);
            // Each event becomes one JSON line with lower-case, underscore-separated field names.
            sb.append(gson.toJson(event) + "\n");
        }
        HttpURLConnection conn = null;
        if (sb.length() > 0) {
            logger.debug("Perform Request data: " + sb);
            try {
                conn = RequestHelper.post(ucrEndpointUrl, sb.toString(), sslPinning);
                if (RequestHelper.isSuccess(conn)) {
                    storageProvider.updateLastUploadTime(settings.getTrackerSuffix(), System.currentTimeMillis());
                }
                // Returns true whenever the post completes without an exception, but only a
                // successful response advances the last upload time.
                return true;
            } catch (Exception e) {
                logger.error(e);
                return false;
            } finally {
                RequestHelper.close(conn);
            }
        } else return true;
    }

    public void setUcrEndpointUrl(String ucrEndpointUrl) {
        this.ucrEndpointUrl = ucrEndpointUrl;
    }

    @Override
    public void init(Context context, UCRTrackerSettings settings, IStorageProvider storageProvider) {
        // Without a config URL, no configurator is created and the endpoint keeps its current
        // value.
        if (null == settings.getGprConfigUrl()) {
            return;
        }
        gprConfigurator = new GPRConfigurator(settings.getTrackerSuffix(), settings.getGprConfigUrl(), storageProvider, settings.getPinningCerts());

        gprConfigurator.updateConfiguration(context, new GPRConfiguratorListener() {
            @Override
            public void configurationObtained(String endpoint, GPRConfiguration gprConfiguration) {
                if (null != gprConfiguration.getPinningCerts()) {
                    sslPinning.addAll(gprConfiguration.getPinningCerts());
                }
                setUcrEndpointUrl(endpoint);
                if (transportListener != null) {
                    transportListener.onConfigurationUpdated();
                }
            }

            @Override
            public void configurationError(Exception ex) {
                // Clearing the endpoint makes upload return false until a later init obtains a
                // configuration.
                setUcrEndpointUrl(null);
                gprConfigurator = null;
            }
        });
    }

    @Override
    public String getKey() {
        return TRANSPORT_KEY;
    }
}
