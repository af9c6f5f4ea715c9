/*
 * Collects tracker configuration through chained setters and turns it into a UCRTrackerSettings
 * and a UCRTracker in build. Unset fields stay null, except the version, upload thresholds and
 * suffix, which have defaults, and the storage provider, which build fills in. build always puts
 * DefaultTrackerTransport at the head of the transport list, ahead of the transports added by the
 * caller. The builder can be reused, but every tracker it builds shares its pinning-cert set.
 */
package com.bradaza.ucr;

import android.content.Context;

import com.bradaza.ucr.transport.DefaultTrackerTransport;
import com.bradaza.ucr.transport.ITrackerTransport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UCRTrackerBuilder {
    private Context context;
    private String versionName = "1.8.4";
    private int versionCode = 100050;
    private String ucrHost;
    private UCRTracker.User user;
    private String appName;
    private String deviceID;
    private String gprConfigUrl;
    private Class<? extends IStorageProvider> storageProvider;
    /**
     * The settings keep this same set, so certs added after build also reach trackers already
     * built; a cert added twice is stored once.
     */
    private Set<String> pinningCerts = new HashSet<>();
    /**
     * Holds only the transports the caller added; build prepends DefaultTrackerTransport to a copy
     * of this list.
     */
    private List<Class<? extends ITrackerTransport>> transportList = new ArrayList<>();
    private String transportSettings;
    private String protocol;
    private long minUploadItemsCount = 10;
    /**
     * 20 * 60 * 1000 = 1,200,000 ms, which is twenty minutes.
     */
    private long minUploadDelayMillis = 20 * 60 * 1000;
    public static final String DEFAULT_SUFFIX = "default";
    /**
     * The tracker passes this value to EventHelper with every event, next to the per-call suffix.
     */
    private String trackerSuffix = DEFAULT_SUFFIX;

    public UCRTrackerBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public UCRTrackerBuilder setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    @Deprecated
    public UCRTrackerBuilder setUcrHost(String ucrHost) {
        this.ucrHost = ucrHost;
        return this;
    }

    public UCRTrackerBuilder setGPRConfigUrl(String gprConfigUrl) {
        this.gprConfigUrl = gprConfigUrl;
        return this;
    }

    public UCRTrackerBuilder setTransportSettings(String transportSettings) {
        this.transportSettings = transportSettings;
        return this;
    }

    public UCRTrackerBuilder setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public UCRTrackerBuilder setUser(UCRTracker.User user) {
        this.user = user;
        return this;
    }

    public UCRTrackerBuilder setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public UCRTrackerBuilder setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public UCRTrackerBuilder setMinUploadItemsCount(long minUploadItemsCount) {
        this.minUploadItemsCount = minUploadItemsCount;
        return this;
    }

    public UCRTrackerBuilder setMinUploadDelayMillis(long minUploadDelayMillis) {
        this.minUploadDelayMillis = minUploadDelayMillis;
        return this;
    }

    public UCRTrackerBuilder setSuffix(String trackerSuffix) {
        this.trackerSuffix = trackerSuffix;
        return this;
    }

    public UCRTrackerBuilder setDeviceId(String deviceID) {
        this.deviceID = deviceID;
        return this;
    }

    public UCRTrackerBuilder setStorageProvider(Class<? extends IStorageProvider> storageProvider) {
        this.storageProvider = storageProvider;
        return this;
    }

    public UCRTrackerBuilder addPinningCerts(String cert) {
        pinningCerts.add(cert);
        return this;
    }

    /**
     * Order is kept and duplicates are not filtered, so the same class added twice appears twice.
     */
    public UCRTrackerBuilder addTransport(Class<? extends ITrackerTransport> transportClass) {
        transportList.add(transportClass);
        return this;
    }

    @Deprecated
    public UCRTracker createUCRTracker() {
        return build();
    }

    /**
     * Each call makes a new list, so repeated builds never stack the default transport;
     * addTransport(A) gives [DefaultTrackerTransport, A], and adding DefaultTrackerTransport by
     * hand lists it twice.
     */
    public UCRTracker build() {
        List<Class<? extends ITrackerTransport>> transportList = new ArrayList<>();
        transportList.add(DefaultTrackerTransport.class);
        transportList.addAll(this.transportList);
        // The default is written back into the builder field, so later builds see it as set.
        if (this.storageProvider == null) {
            this.storageProvider = SharedPrefsStorageProvider.class;
        }
        UCRTrackerSettings settings = new UCRTrackerSettings(
                appName,
                ucrHost,
                protocol,
                versionName,
                versionCode,
                user,
                minUploadItemsCount,
                minUploadDelayMillis,
                trackerSuffix,
                deviceID,
                gprConfigUrl,
                storageProvider,
                pinningCerts,
                transportList,
                transportSettings
        );
        // context is not null-checked; it goes directly to the tracker's constructor.
        return new UCRTracker(context, settings);
    }

}
