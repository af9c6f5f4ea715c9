/*
 * Runs the tracker's upload path. init builds the storage provider and transports by reflection,
 * then registers two receivers. An upload is queued by each stored-event broadcast, each change to
 * a connected network and each configuration update a transport reports. Uploads run in queue
 * order on one background thread. Each upload visits every transport, reads the events for the
 * tracker suffix and that transport's key, and deletes only the ids the transport lists when it
 * returns true.
 */
package com.bradaza.ucr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.anchorfree.hydrasdk.utils.Logger;
import com.bradaza.ucr.tracker.EventHelper;
import com.bradaza.ucr.tracker.JsonEvent;
import com.bradaza.ucr.transport.ITrackerTransport;
import com.bradaza.ucr.transport.ITransportListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the tracker's transports: creates the storage provider and each transport named in the
 * settings, and hands every transport the stored events of its key, one upload at a time off the
 * main thread.
 */
public class TrackerRemote implements ITransportListener {

    private static final Logger logger = Logger.create("TrackerRemote");

    /**
     * With a single thread, uploads never overlap, so two runs can't read and send the same rows
     * at once.
     */
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Filled in init in the order of the settings' transport list, which is also the order each
     * upload visits them.
     */
    private final List<ITrackerTransport> transports = new ArrayList<>();
    private UCRTrackerSettings settings;
    private EventHelper eventHelper;

    public void init(final Context context, UCRTrackerSettings settings) {
        this.settings = settings;
        this.eventHelper = new EventHelper(context);
        try {
            // The named class needs a public (Context, UCRTrackerSettings) constructor, or this
            // throws before any transport is created.
            IStorageProvider storageProvider = (IStorageProvider) Class.forName(settings.getStorageProvider())
                    .getConstructor(Context.class, UCRTrackerSettings.class)
                    .newInstance(context, settings);
            for (String transportClass : settings.getTransportList()) {
                ITrackerTransport transport = (ITrackerTransport) Class.forName(transportClass)
                        .getConstructor(Context.class, UCRTrackerSettings.class, IStorageProvider.class)
                        .newInstance(context, settings, storageProvider);
                transport.setTransportListener(this);
                transports.add(transport);
            }
        } catch (Exception e) {
            logger.error(e);
        }

        // The receivers are registered even when creation failed; uploads then run over whatever
        // transports were added, possibly none.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                upload();
            }
        }, new IntentFilter(EventHelper.actionEventStored(context)), Context.RECEIVER_NOT_EXPORTED);

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // The receiver skips the sticky broadcast delivered on registration, and a missing
                // or disconnected network also returns without uploading.
                if (isInitialStickyBroadcast() || networkInfo == null || !networkInfo.isConnected()) {
                    return;
                }
                for (ITrackerTransport transport : transports) {
                    // Each transport hears it is online before the upload below is queued.
                    transport.onBecameOnline(context);
                }
                upload();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onConfigurationUpdated() {
        upload();
    }

    private void upload() {
        uploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (ITrackerTransport transport : transports) {
                    try {
                        // Events come back in id order, which is the order they were stored.
                        List<JsonEvent> events = eventHelper.getEvents(settings.getTrackerSuffix(), transport.getKey());
                        List<String> outList = new ArrayList<>();
                        // Ids reach outList only through the transport; on false nothing is
                        // removed, and the same events are read again on the next upload.
                        if (transport.upload(events, outList)) {
                            eventHelper.removeEvents(outList);
                        }
                    } catch (Exception e) {
                        // A failure for one transport is logged, and the loop moves on to the
                        // next.
                        logger.error(e);
                    }
                }
            }
        });
    }
}
