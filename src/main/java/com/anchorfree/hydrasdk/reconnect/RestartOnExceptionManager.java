/*
 * Restarts the VPN after failures that registered exception handlers accept. It follows the
 * current session (location, policy, extra) from package-local VPN broadcasts and persists it in
 * DBStoreHelper as Base64-encoded Parcel bytes, which the constructor reads back. When a handler
 * calls onStartRequired, a main-looper Handler message drives performStartWithRetry. That method
 * checks the VPN state and then waits, reports success, or calls fastStart with the saved session.
 * Failures reschedule the message with a delay that grows with retryCount; once maxRetryCount is
 * passed, the delegate's fastStartFailed decides whether retrying continues without limit.
 * isStarted gates this flow, and stop broadcasts clear it.
 */
package com.anchorfree.hydrasdk.reconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.anchorfree.hydrasdk.StartListener;
import com.anchorfree.hydrasdk.callbacks.Callback;
import com.anchorfree.hydrasdk.callbacks.VpnStateListener;
import com.anchorfree.hydrasdk.exceptions.HydraException;
import com.anchorfree.hydrasdk.exceptions.NetworkRelatedException;
import com.anchorfree.hydrasdk.exceptions.VPNException;
import com.anchorfree.hydrasdk.exceptions.WrongStateException;
import com.anchorfree.hydrasdk.store.DBStoreHelper;
import com.anchorfree.hydrasdk.utils.Logger;
import com.anchorfree.hydrasdk.vpnservice.ConnectionStatus;
import com.anchorfree.hydrasdk.vpnservice.VPNState;
import com.anchorfree.hydrasdk.vpnservice.credentials.AppPolicy;
import com.anchorfree.vpnsdk.userprocess.ConnectionAttemptId;
import com.anchorfree.vpnsdk.userprocess.VpnBroadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RestartOnExceptionManager implements StartListener, VpnStateListener {

    /**
     * Message id of a scheduled VPN start
     */
    private static final int MSG_VPN_START = 100;

    public static final int DEFAULT_RETRY_COUNT = 3;
    /**
     * Serves both as the minimum delay of any scheduled start and as the per-retry step of the
     * backoff in sendStartMsg.
     */
    private static final long DEFAULT_START_DELAY =  TimeUnit.SECONDS.toMillis(1);

    private RestartDelegate restartDelegate;
    /**
     * Set when the delegate declines to give up after retries are exhausted. This lifts the retry
     * limit until started() or stopped() clears it again.
     */
    private boolean continueTillConnected = false;
    private final int maxRetryCount;
    private final Logger logger = Logger.create("VpnExceptionHandler");
    private final DBStoreHelper prefs;
    /**
     * True while a recovery start is running; read by callers through isInConnection.
     */
    private AtomicBoolean inConnection = new AtomicBoolean();
    /**
     * Starts true; cleared by stop and by the stop broadcast. While it is false, onStartRequired,
     * handle and scheduled start messages all do nothing.
     */
    private volatile boolean isStarted = true;
    /**
     * Failed attempts in the current recovery cycle. It is reset on success, on onStartRequired,
     * and when a network error occurs while offline.
     */
    private int retryCount;

    private VpnBroadcastReceiver vpnBroadcastReceiver;

    private VpnBroadcast vpnBroadcast;

    @NonNull
    private static final String EXTRA_SESSION_INFO = "extras:restart:session_info";

    /**
     * Last known session; null means there is nothing to restart.
     */
    VpnBroadcast.SessionInfo sessionInfo;
    /**
     * Refreshed from the delegate before each fastStart and retry, then passed into fastStart.
     */
    private ConnectionAttemptId lastConnectionAttempt;

    /**
     * Order matters: handle stops at the first handler that accepts the exception.
     */
    private List<BaseExceptionHandler> handlers;

    public RestartOnExceptionManager(
            Context context,
            RestartDelegate restartDelegate,
            int maxRetryCount) {
        this.restartDelegate = restartDelegate;
        this.maxRetryCount = maxRetryCount;
        this.handlers = new ArrayList<>();
        this.prefs = DBStoreHelper.get(context);
        // Reaching CONNECTED then calls started() on this manager.
        restartDelegate.addVpnListener(this);

        vpnBroadcastReceiver = new VpnBroadcastReceiver();
        vpnBroadcast = new VpnBroadcast(context);
        IntentFilter vpnBroadcastFilter = new IntentFilter();
        vpnBroadcastFilter.addAction(VpnBroadcast.actionStarting(context));
        vpnBroadcastFilter.addAction(VpnBroadcast.actionUpdating(context));
        vpnBroadcastFilter.addAction(VpnBroadcast.actionStop(context));
        context.registerReceiver(vpnBroadcastReceiver, vpnBroadcastFilter, Context.RECEIVER_NOT_EXPORTED);
        // Restores a session persisted by an earlier instance, so a restart can happen before any
        // new broadcast arrives.
        readSessionInfo();
    }

    private void stopped() {
        isStarted = false;
        continueTillConnected = false;

        for (BaseExceptionHandler handler : handlers) {
            handler.stopped();
        }

    }


    /**
     * Clears continueTillConnected so later failures are bounded by maxRetryCount again;
     * retryCount is left untouched here.
     */
    public void started(){
        continueTillConnected = false;
        for (BaseExceptionHandler handler : handlers) {
            handler.started();
        }

    }

    @Override
    public void vpnStateChanged(VPNState state) {
        switch (state) {
            case CONNECTED:
                started();
                break;
        }
    }

    @Override
    public void vpnError(VPNException e) {

    }

    private class VpnBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A starting broadcast carries the full session and replaces the stored one.
            if (VpnBroadcast.actionStarting(context).equals(action)) {
                isStarted = true;
                sessionInfo = intent.getParcelableExtra("extra:extra");
            }
            if (VpnBroadcast.actionUpdating(context).equals(action)) {
                isStarted = true;
                VpnBroadcast.SessionInfo sessionInfoDelta = intent.getParcelableExtra("extra:extra");
                // An update only supplies location, reason and extra. The previous policy is kept,
                // or AppPolicy.forAll() is used when no session is known yet.
                sessionInfo =
                        new VpnBroadcast.SessionInfo(
                                sessionInfoDelta.getLocation(),
                                sessionInfo == null ? AppPolicy.forAll() : sessionInfo.getPolicy(),
                                sessionInfoDelta.getReason(),
                                sessionInfoDelta.getExtra()
                        );
            }
            // Stop clears and unpersists the session through stop(); every other registered action
            // persists the session it just updated.
            if (VpnBroadcast.actionStop(context).equals(action)) {
                isStarted = false;
                stop();
            } else {
                writeSessionInfo();
            }
        }
    }

    private void performStartWithRetry(final int msgVpnStart, final boolean notifyFailed) {
        // CONNECTED ends the cycle as a success. Transitional states reschedule without an error,
        // so retryCount does not grow while the service is busy. IDLE and PAUSED start a real
        // attempt. A failed state lookup reschedules with the error, which counts as a retry.
        restartDelegate.getState(new Callback<VPNState>() {
            @Override public void success(@NonNull VPNState state) {
                logger.debug("performStartWithRetry with state: %s", state);
                switch (state) {

                    case CONNECTED:
                        logger.debug("performStartWithRetry return as already in connected");
                        restartDelegate.fastStartSuccess();
                        inConnection.set(false);
                        retryCount = 0;
                        break;
                    case CONNECTING_CREDENTIALS:
                    case CONNECTING_PERMISSIONS:
                    case CONNECTING_VPN:
                    case DISCONNECTING:
                        sendStartMsg(msgVpnStart, null);
                        break;
                    case IDLE:
                    case PAUSED:
                        realFastStart(msgVpnStart, notifyFailed);
                }
            }

            @Override public void failure(@NonNull final HydraException e) {
                sendStartMsg(msgVpnStart, e);

            }
        });


    }

    private void realFastStart( final int msgVpnStart, final boolean notifyFailed) {
        // Without a saved session there is nothing to restart, so the cycle ends here.
        if (sessionInfo == null) {
            inConnection.set(false);
            return;
        }

        restartDelegate.getConnectionStatus(new Callback<ConnectionStatus>() {
            @Override
            public void success(@NonNull ConnectionStatus status) {

                lastConnectionAttempt = status.getConnectionAttemptId();

                restartDelegate.fastStart(
                        sessionInfo.getLocation(),
                        sessionInfo.getPolicy(),
                        sessionInfo.getExtra(),
                        lastConnectionAttempt,
                        notifyFailed,
                        new Callback<Bundle>() {
                            @Override
                            public void success(Bundle bundle) {
                                restartDelegate.fastStartSuccess();
                                logger.debug("Success start after VpnException");
                                inConnection.set(false);
                                retryCount = 0;
                            }

                            @Override
                            public void failure(@NonNull final HydraException e) {
                                logger.error("Fail to start after VpnException %s", e);
                                logger.error(e);

                                // Another process is already starting the VPN; the start is
                                // rescheduled without an error, so it does not count against the
                                // retry limit.
                                if (e instanceof WrongStateException) {
                                    logger.debug("Already notifyStarting in another process, retry while not get state connected");
                                    sendStartMsg(MSG_VPN_START, null);
                                } else {
                                    restartDelegate.getState(new Callback<VPNState>() {
                                        @Override
                                        public void success(@NonNull VPNState state) {
                                            // The VPN came up despite the error, so the cycle ends
                                            // without calling fastStartSuccess.
                                            if (state == VPNState.CONNECTED) {
                                                logger.debug("performStartWithRetry return as already in connected");
                                                inConnection.set(false);
                                                retryCount = 0;
                                            } else {
                                                // if it's network related exception make sure the device has an internet access
                                                if (e instanceof NetworkRelatedException) {
                                                    logger.debug("Got network exception on retry");

                                                    // When offline, the count is reset and no further
                                                    // start is scheduled from here.
                                                    if (!restartDelegate.isOnline()) {
                                                        retryCount = 0;
                                                        return;
                                                    }
                                                }
                                                logger.debug("Retry to start");
                                                restartDelegate.getConnectionStatus(new Callback<ConnectionStatus>() {
                                                    @Override
                                                    public void success(@NonNull ConnectionStatus status) {
                                                        lastConnectionAttempt = status.getConnectionAttemptId();
                                                        // Passing the error makes the handler count this as
                                                        // a retry.
                                                        sendStartMsg(MSG_VPN_START, e);
                                                    }

                                                    @Override
                                                    public void failure(@NonNull HydraException e) {
                                                        // A failed status lookup restarts the cycle
                                                        // immediately, without a delay or a retry increment.
                                                        performStartWithRetry(MSG_VPN_START, false);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void failure(@NonNull HydraException e) {
                                            performStartWithRetry(MSG_VPN_START, false);
                                        }
                                    });
                                }
                            }
                        }
                );
            }

            @Override public void failure(@NonNull HydraException e) {
                // As in the inner callbacks, a failed status lookup restarts the cycle directly.
                performStartWithRetry(MSG_VPN_START, false);
            }
        });
    }

    private void sendStartMsg(int msgVpnStart, HydraException e) {
        // Removing pending messages first keeps at most one scheduled start.
        scheduledStartHandler.removeMessages(msgVpnStart);
        // Delay is max(retryCount × 1s, 1s): 1s for retryCount 0 or 1, 3s for 3. The error travels
        // in msg.obj so the handler knows whether to count a retry.
        scheduledStartHandler
                .sendMessageDelayed(
                        Message.obtain(scheduledStartHandler, msgVpnStart, e),
                        Math.max(retryCount * DEFAULT_START_DELAY, DEFAULT_START_DELAY));
    }

    /**
     * Handler to schedule recovery starts
     */
    private final Handler scheduledStartHandler = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);

            HydraException e;

            if (msg.obj instanceof HydraException) {
                e = (HydraException) msg.obj;
            } else {
                e = null;
            }

            if (msg.what == MSG_VPN_START) {
                // Gives up only when the count is past the limit, the limit is not -1 (unlimited),
                // continueTillConnected is off, and this message carries an error. With
                // maxRetryCount 3, the first attempt plus retries at retryCount 1 through 4 run,
                // with delays of 1, 1, 2, 3 and 4 seconds, before fastStartFailed is called.
                if (retryCount > maxRetryCount && maxRetryCount != -1 && !continueTillConnected && e != null) {

                    inConnection.set(false);
                    // A false return means the delegate wants to keep going, so retrying resumes
                    // with no limit. Each later failure still raises retryCount and so lengthens
                    // the delay.
                    if (!restartDelegate.fastStartFailed(e)) {
                        continueTillConnected = true;
                        sendStartMsg(MSG_VPN_START, null);
                    }
                } else {

                    // Messages that arrive after a stop are dropped.
                    if (isStarted) {
                        if (e != null) {
                            // Only error-carrying messages count, so the first start and waits on
                            // busy states are free.
                            retryCount++;
                        }

                        inConnection.set(true);

                        performStartWithRetry(MSG_VPN_START, false);
                    }
                }
            }
        }
    };

    /**
     * Entry point for handlers: begins a fresh cycle with a zero count and replaces any pending
     * start. A requested delay of 0 still becomes 1000 ms.
     */
    @Override public void onStartRequired(long delay) {

        if (!isStarted) return;
        retryCount = 0;
        scheduledStartHandler.removeMessages(MSG_VPN_START);
        scheduledStartHandler.sendEmptyMessageDelayed(MSG_VPN_START, Math.max(delay, DEFAULT_START_DELAY));
    }

    public void addHandlers(List<BaseExceptionHandler> list) {
        for (BaseExceptionHandler handler : list) {
            addHandler(handler);
        }
    }

    public synchronized void addHandler(BaseExceptionHandler handler) {
        // Gives the handler a way back to this manager's onStartRequired.
        handler.setStartListener(this);
        handlers.add(handler);
    }

    public synchronized void removeHandler(BaseExceptionHandler handler) {
        handlers.remove(handler);
    }

    public void stop() {
        sessionInfo = null;
        // Removes the persisted session, so a later instance's readSessionInfo finds nothing to
        // restart.
        writeSessionInfo();

        inConnection.set(false);
        isStarted = false;
        stopped();
    }

    /**
     * Returns false when stopped or when no handler accepts the exception. Each handler also
     * receives the delegate's current online status.
     */
    public synchronized boolean handle(Throwable e) {
        if (!isStarted) return false;
        for (BaseExceptionHandler handler : handlers) {
            if (handler.onException(e, restartDelegate.isOnline())) {
                return true;
            }
        }
        return false;
    }

    public boolean isInConnection() {
        return inConnection.get();
    }

    private void writeSessionInfo() {
        // A null session removes the stored key rather than writing an empty value.
        if (sessionInfo != null) {

            Parcel parcel = Parcel.obtain();

            try {
                parcel.writeParcelable(sessionInfo, 0);
                byte[] bytes = parcel.marshall();
                // The same Base64 flags are used when decoding in readSessionInfo; the two must
                // match.
                prefs.edit().putString(EXTRA_SESSION_INFO, new String(Base64.encode(bytes, Base64.NO_CLOSE | Base64.NO_WRAP | Base64.NO_PADDING))).apply();
            } catch (Throwable t) {
                // On failure the stored value is left as it was.
                logger.error(t);
            }

            parcel.recycle();
        } else {
            prefs.edit().remove(EXTRA_SESSION_INFO).apply();
        }
    }

    private void readSessionInfo() {
        String encode = prefs.getString(EXTRA_SESSION_INFO, "");
        if (!TextUtils.isEmpty(encode)) {
            byte[] bytes = Base64.decode(encode, Base64.NO_CLOSE | Base64.NO_WRAP | Base64.NO_PADDING);

            Parcel parcel = Parcel.obtain();
            try {

                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the data position at the end, so it must be rewound before
                // reading.
                parcel.setDataPosition(0);

                this.sessionInfo = parcel.readParcelable(VpnBroadcast.SessionInfo.class.getClassLoader());

            } catch (Throwable t) {
                // Undecodable data is logged and the session is left as it was, null when called
                // from the constructor.
                logger.error(t);
            }

            parcel.recycle();
        } else {
            sessionInfo = null;
        }
    }

    /**
     * Operations the manager needs from the VPN side: state and status queries, the fastStart call
     * itself, and the success and failure reports.
     */
    public interface RestartDelegate {

        /**
         * Called once retries are exhausted; returning false makes the manager keep retrying
         * without a limit.
         */
        boolean fastStartFailed(@NonNull HydraException e);

        void fastStartSuccess();

        void fastStart(@NonNull String location, @NonNull AppPolicy policy, @NonNull Bundle bundle, @Nullable ConnectionAttemptId connectionAttemptId, boolean retry, @NonNull Callback<Bundle> callback);

        void addVpnListener(@NonNull VpnStateListener vpnStateListener);

        void getState(@NonNull Callback<VPNState> stateCallback);

        void getConnectionStatus(@NonNull Callback<ConnectionStatus> connectionStatusCallback);

        boolean isOnline();

        void removeVpnListener(@NonNull VpnStateListener vpnStateListener);


    }
}
