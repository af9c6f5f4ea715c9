package com.anchorfree.hydrasdk.reconnect;

import android.support.annotation.NonNull;

import com.anchorfree.hydrasdk.StartListener;

/**
 * Decides whether an exception of the VPN asks for a restart; a handler that takes it tells its
 * StartListener when to start again.
 */
public abstract class BaseExceptionHandler {

    /**
     * Null until setStartListener runs; it must be set before the handler asks for a start.
     */
    protected StartListener startListener;

    public void setStartListener(@NonNull StartListener startListener) {
        this.startListener = startListener;
    }

    /**
     * @return true when this handler took the exception.
     */
    public abstract boolean onException(@NonNull Throwable e, boolean online);

    /**
     * Lifecycle hooks with empty defaults; subclasses override only those they need.
     */
    public void started() {
    }

    public void stopped() {
    }
}
