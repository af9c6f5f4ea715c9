/*
 * Holds the configuration a UCRTracker runs with. The constructor stores class references by name:
 * the storage provider becomes one class name, and the transports become an ordered list of class
 * names. The getters return the stored fields directly, so lists and sets are shared rather than
 * copied.
 */
package com.bradaza.ucr;

import com.bradaza.ucr.transport.ITrackerTransport;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class UCRTrackerSettings {
    String appName;
    String ucrUrl;
    String versionName;
    int versionCode;
    UCRTracker.User user;
    String deviceId;
    String trackerSuffix;
    long minUploadItemsCount;
    long minUploadDelayMillis;
    String protocol;
    String gprConfigUrl;
    /**
     * Holds the caller's set itself, so later changes to that set show up here.
     */
    final Set<String> pinningCerts;
    List<String> transportList;
    String storageProvider;
    String transportSettings;

    /**
     * Returns the internal list, so a caller that changes it changes these settings.
     */
    public List<String> getTransportList() {
        return transportList;
    }

    public UCRTrackerSettings(String appName, String ucrUrl, String protocol,
                              String versionName, int versionCode, UCRTracker.User user, long minUploadItemsCount,
                              long minUploadDelayMillis, String trackerSuffix, String deviceId,
                              String gprConfigUrl, Class<? extends IStorageProvider> storageProvider, Set<String> pinningCerts,
                              List<Class<? extends ITrackerTransport>> transportList, String transportSettings) {
        this.appName = appName;
        this.ucrUrl = ucrUrl;
        this.protocol = protocol;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.user = user;
        this.minUploadItemsCount = minUploadItemsCount;
        this.minUploadDelayMillis = minUploadDelayMillis;
        this.trackerSuffix = trackerSuffix;
        this.deviceId = deviceId;
        this.gprConfigUrl = gprConfigUrl;
        this.pinningCerts = pinningCerts;
        // The same default that UCRTrackerBuilder.build applies, kept here for callers that pass
        // null directly.
        this.storageProvider = storageProvider != null ? storageProvider.getName() : SharedPrefsStorageProvider.class.getName();
        // Class names keep the transport order, e.g. [DefaultTrackerTransport, A] becomes the two
        // names in that order; a null transportList throws NullPointerException in the loop.
        this.transportList = new LinkedList<>();
        for (Class<? extends ITrackerTransport> transportClass : transportList) {
            this.transportList.add(transportClass.getName());
        }
        this.transportSettings = transportSettings;
    }

    public String getAppName() {
        return appName;
    }

    public String getUcrUrl() {
        return ucrUrl;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public UCRTracker.User getUser() {
        return user;
    }

    public long getMinUploadItemsCount() {
        return minUploadItemsCount;
    }

    public long getMinUploadDelayMillis() {
        return minUploadDelayMillis;
    }

    public String getTrackerSuffix() {
        return trackerSuffix;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getGprConfigUrl() {
        return gprConfigUrl;
    }

    public Set<String> getPinningCerts() {
        return pinningCerts;
    }

    public String getTransportSettings() {
        return transportSettings;
    }

    public String getStorageProvider() {
        return storageProvider;
    }
}
