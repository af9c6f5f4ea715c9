/*
 * Keeps the client info, notification config and SDK settings of this process in static fields,
 * and every method runs under the class lock. init stores them through internalInit and, with a
 * count one above the stored one, passes them to initBroadcast.sdkInit. A call of internalInit
 * with fromBroadcast true stores values without passing them on. update replaces only the
 * notification config and forwards it through sdkUpdate.
 */
package com.anchorfree.hydrasdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.anchorfree.hydrasdk.api.ClientInfo;
import com.anchorfree.hydrasdk.vpnservice.connectivity.NotificationConfig;

/**
 * Keeps the SDK state of this process. An init or update here reaches the other processes of the
 * app through their SDKInitBroadcast.
 */
public class HydraSdk {

    static SDKInitBroadcast initBroadcast;
    static Context context;
    static ClientInfo clientInfo;
    static NotificationConfig notificationConfig;
    static HydraSDKConfig config;
    /**
     * Starts at 0, so the first init in a process passes a count of 1; internalInit may also set
     * it from a count it is given.
     */
    static int initCount = 0;

    public static synchronized void init(@NonNull Context context, @NonNull ClientInfo clientInfo, @Nullable NotificationConfig notificationConfig, @NonNull HydraSDKConfig config) {
        internalInit(context, clientInfo, notificationConfig, config, false, initCount + 1);
    }

    public static synchronized void update(@Nullable NotificationConfig notificationConfig) {
        internalUpdate(notificationConfig);
        // initBroadcast is set only by internalInit, so update needs an earlier init in this
        // process, or this line throws NullPointerException.
        initBroadcast.sdkUpdate(context, notificationConfig);
    }

    static synchronized void internalInit(@NonNull Context context, @NonNull ClientInfo clientInfo, @Nullable NotificationConfig notificationConfig, @NonNull HydraSDKConfig config, boolean fromBroadcast, int count) {
        // Keeping the application context, not the caller's, stops the static field from holding
        // an Activity.
        HydraSdk.context = context.getApplicationContext();
        // The broadcast object is created once per process, and later inits reuse it.
        if (initBroadcast == null) {
            initBroadcast = new SDKInitBroadcast(HydraSdk.context);
        }
        HydraSdk.clientInfo = clientInfo;
        HydraSdk.notificationConfig = notificationConfig;
        HydraSdk.config = config;
        HydraSdk.initCount = count;
        // Only a call with fromBroadcast false sends the values on, and init always passes false.
        if (!fromBroadcast) {
            initBroadcast.sdkInit(HydraSdk.context, clientInfo, notificationConfig, config, count);
        }
    }

    static synchronized void internalUpdate(@Nullable NotificationConfig notificationConfig) {
        HydraSdk.notificationConfig = notificationConfig;
    }

    @Nullable
    public static synchronized ClientInfo getClientInfo() {
        return clientInfo;
    }

    @Nullable
    public static synchronized NotificationConfig getNotificationConfig() {
        return notificationConfig;
    }
}
