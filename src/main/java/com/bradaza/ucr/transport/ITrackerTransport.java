package com.bradaza.ucr.transport;

import android.content.Context;

import com.bradaza.ucr.IStorageProvider;
import com.bradaza.ucr.UCRTrackerSettings;
import com.bradaza.ucr.tracker.JsonEvent;

import java.util.List;

/**
 * Sends the events stored under its key. Created by name from UCRTrackerSettings, with a
 * (Context, UCRTrackerSettings, IStorageProvider) constructor.
 */
public interface ITrackerTransport {

    /**
     * TrackerRemote hands these to the constructor instead of calling init.
     */
    void init(Context context, UCRTrackerSettings settings, IStorageProvider storageProvider);

    /**
     * Called on each change to a connected network, before the upload pass it starts.
     */
    void onBecameOnline(Context context);

    /**
     * Puts the ids of the events it sent into outList and returns true when they may leave the
     * store.
     */
    boolean upload(List<JsonEvent> events, List<String> outList);

    /**
     * Picks this transport's events: matched against event_suffix in the store.
     */
    String getKey();

    void setTransportListener(ITransportListener transportListener);
}
