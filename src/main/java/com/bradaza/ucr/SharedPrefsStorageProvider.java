/*
 * An IStorageProvider over one SharedPreferences file, ucr_tracker. Each value's key is a fixed
 * prefix plus suffixes, so several trackers share the file without clashing. Writes use apply,
 * which returns at once and writes to disk later.
 */
package com.bradaza.ucr;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsStorageProvider implements IStorageProvider {

    private static final String KEY_LAST_UPLOAD_TIME = "last_upload_time_";
    private static final String KEY_CONFIG = "gpr_config_";

    private final SharedPreferences preferences;
    private final String trackerSuffix;

    public SharedPrefsStorageProvider(Context context, UCRTrackerSettings settings) {
        this.preferences = context.getSharedPreferences("ucr_tracker", Context.MODE_PRIVATE);
        // The suffix is read once for getLastUploadTime, while updateLastUploadTime takes its own,
        // so the two refer to the same key only when callers pass this same suffix.
        this.trackerSuffix = settings.getTrackerSuffix();
    }

    @Override
    public long getLastUploadTime() {
        // Returns 0 when no upload time is stored.
        return preferences.getLong(KEY_LAST_UPLOAD_TIME + trackerSuffix, 0);
    }

    @Override
    public void updateLastUploadTime(String trackerSuffix, long time) {
        preferences.edit().putLong(KEY_LAST_UPLOAD_TIME + trackerSuffix, time).apply();
    }

    @Override
    public String getCachedConfig(String databaseSuffix, String gprConfigUrl) {
        return preferences.getString(KEY_CONFIG + databaseSuffix + "_" + gprConfigUrl, null);
    }

    @Override
    public void cacheConfig(String databaseSuffix, String gprConfigUrl, String config) {
        preferences.edit().putString(KEY_CONFIG + databaseSuffix + "_" + gprConfigUrl, config).apply();
    }
}
