/*
 * Relays SDK initialisation and notification updates through package-scoped broadcasts that this
 * receiver also listens for. The constructor registers for two actions built from the app's
 * package name. sdkInit stores a count and, after a five-second delay on the main looper,
 * broadcasts the client info, notification config and SDK config as Gson JSON extras. onReceive
 * decodes those extras and calls HydraSdk.internalInit only when the received count is greater
 * than the count this instance last stored; update broadcasts go straight to
 * HydraSdk.internalUpdate.
 */
package com.anchorfree.hydrasdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.anchorfree.hydrasdk.api.ClientInfo;
import com.anchorfree.hydrasdk.utils.Logger;
import com.anchorfree.hydrasdk.vpnservice.connectivity.NotificationConfig;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

public class SDKInitBroadcast extends BroadcastReceiver {

    @NonNull
    private final Handler uiHandler;


    /**
     * Count last stored by sdkInit. Init broadcasts whose count is not greater than it are
     * ignored. For example, after sdkInit(..., 3) this instance skips its own delayed broadcast
     * carrying 3, while an instance still at 0 applies it.
     */
    private int initCount = 0;

    @NonNull
    private static final Logger logger = Logger.create("SDKInitBroadcast");

    public SDKInitBroadcast(@NonNull Context context) {
        uiHandler = new Handler(Looper.getMainLooper());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(initAction(context));
        intentFilter.addAction(updateAction(context));
        // Not exported, so only broadcasts from this app reach the receiver; both actions carry
        // the package prefix that sdkInit and sdkUpdate also use.
        context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @NonNull
    private String initAction(@NonNull Context context) {
        return String.format("%s.sdk.action.init", context.getPackageName());
    }

    @NonNull
    private String updateAction(@NonNull Context context) {
        return String.format("%s.sdk.action.update", context.getPackageName());
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        if (initAction(context).equals(intent.getAction())) {
            try {
                Gson gson = new Gson();
                ClientInfo clientInfo = gson.fromJson(intent.getStringExtra("extra:client"), ClientInfo.class);
                NotificationConfig notificationConfig = gson.fromJson(intent.getStringExtra("extra:notification"), NotificationConfig.class);
                HydraSDKConfig hydraSDKConfig = gson.fromJson(intent.getStringExtra("extra:sdk"), HydraSDKConfig.class);
                // A missing count extra reads as 0, which never exceeds the initial initCount of
                // 0.
                int count = intent.getIntExtra("extra:count", 0);
                if (count > initCount) {
                    // The trailing true and the count are passed through to HydraSdk.internalInit
                    // unchanged.
                    HydraSdk.internalInit(context, clientInfo, notificationConfig, hydraSDKConfig, true, count);
                }


            } catch (Throwable t) {
                // Any JSON or init failure is logged and swallowed so the broadcast does not crash
                // the receiving process.
                logger.error(t);
            }

        } else if (updateAction(context).equals(intent.getAction())) {
            Gson gson = new Gson();
            NotificationConfig notificationConfig = gson.fromJson(intent.getStringExtra("extra:notification"), NotificationConfig.class);
            HydraSdk.internalUpdate(notificationConfig);
        }
    }

    public void sdkInit(@NonNull final Context context, @NonNull final ClientInfo clientInfo, @Nullable final NotificationConfig notificationConfig, @NonNull final HydraSDKConfig config, final int initCount) {
        // Stored immediately rather than inside the runnable, so by the time the broadcast arrives
        // this instance already holds the same count and skips it.
        this.initCount = initCount;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(initAction(context));
                // Restricting the intent to this package limits delivery to this app's receivers.
                intent.setPackage(context.getPackageName());
                Gson gson = new Gson();
                intent.putExtra("extra:client", gson.toJson(clientInfo));
                // A null notificationConfig is serialised by Gson as the JSON literal null, which
                // onReceive parses back to null.
                intent.putExtra("extra:notification", gson.toJson(notificationConfig));
                intent.putExtra("extra:sdk", gson.toJson(config));
                intent.putExtra("extra:count", initCount);
                context.sendBroadcast(intent);
            }
        }, TimeUnit.SECONDS.toMillis(5));
    }

    /**
     * Sent without delay or count, so every registered receiver in the app applies the
     * notification config.
     */
    public void sdkUpdate(@NonNull Context context, @Nullable NotificationConfig notificationConfig) {
        Intent intent = new Intent(updateAction(context));
        intent.setPackage(context.getPackageName());
        Gson gson = new Gson();
        intent.putExtra("extra:notification", gson.toJson(notificationConfig));
        context.sendBroadcast(intent);
    }
}
