/*
 * Each get builds a new wrapper over the same named preferences file, and reads and writes go
 * straight to SharedPreferences.
 */
package com.anchorfree.hydrasdk.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The SDK's key-value store, kept in one SharedPreferences file that every process reads.
 */
public class DBStoreHelper {

    @NonNull
    private final SharedPreferences preferences;

    private DBStoreHelper(@NonNull Context context) {
        preferences = context.getSharedPreferences("hydrasdk_store", Context.MODE_PRIVATE);
    }

    @NonNull
    public static DBStoreHelper get(@NonNull Context context) {
        // No caching happens here, but within a process the platform returns the same
        // SharedPreferences object for the same file name.
        return new DBStoreHelper(context);
    }

    @NonNull
    public SharedPreferences.Editor edit() {
        // Returns a fresh editor, and its changes take effect only once the caller calls apply or
        // commit.
        return preferences.edit();
    }

    @Nullable
    public String getString(@NonNull String key, @Nullable String defValue) {
        return preferences.getString(key, defValue);
    }
}
