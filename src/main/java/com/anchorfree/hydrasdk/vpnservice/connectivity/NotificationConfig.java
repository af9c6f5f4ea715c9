/*
 * An immutable notification title and message, either of which may be null; only the title has a
 * getter.
 */
package com.anchorfree.hydrasdk.vpnservice.connectivity;

import android.support.annotation.Nullable;

public class NotificationConfig {

    @Nullable
    private final String title;
    @Nullable
    private final String message;

    public NotificationConfig(@Nullable String title, @Nullable String message) {
        this.title = title;
        this.message = message;
    }

    @Nullable
    public String getTitle() {
        return title;
    }
}
