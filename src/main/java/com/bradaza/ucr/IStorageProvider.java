package com.bradaza.ucr;

/**
 * Keeps the tracker's upload time and its cached GPR configuration. Created by name from
 * UCRTrackerSettings, with a (Context, UCRTrackerSettings) constructor.
 */
public interface IStorageProvider {

    /**
     * Takes no suffix, unlike updateLastUploadTime; an implementation reads with its own.
     */
    long getLastUploadTime();

    void updateLastUploadTime(String trackerSuffix, long time);

    /**
     * Keyed by both suffix and config URL, so each pair has its own cached config.
     */
    String getCachedConfig(String databaseSuffix, String gprConfigUrl);

    void cacheConfig(String databaseSuffix, String gprConfigUrl, String config);
}
