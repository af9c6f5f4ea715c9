/*
 * Stand-in for the VPN side, a device that can't be had here. It is the caller that hands
 * RestartOnExceptionManager its RestartDelegate and exception handler: it keeps a VPNState that
 * fastStart moves to CONNECTED (or fails, as often as asked), gives each connection status a fresh
 * attempt id, tells its listeners of state changes and sends VpnBroadcast's starting, updating and
 * stop broadcasts for its session.
 */
package stubs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.anchorfree.hydrasdk.callbacks.Callback;
import com.anchorfree.hydrasdk.callbacks.VpnStateListener;
import com.anchorfree.hydrasdk.exceptions.HydraException;
import com.anchorfree.hydrasdk.exceptions.VPNException;
import com.anchorfree.hydrasdk.reconnect.BaseExceptionHandler;
import com.anchorfree.hydrasdk.reconnect.RestartOnExceptionManager;
import com.anchorfree.hydrasdk.vpnservice.ConnectionStatus;
import com.anchorfree.hydrasdk.vpnservice.VPNState;
import com.anchorfree.hydrasdk.vpnservice.credentials.AppPolicy;
import com.anchorfree.vpnsdk.userprocess.ConnectionAttemptId;
import com.anchorfree.vpnsdk.userprocess.VpnBroadcast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnSide implements RestartOnExceptionManager.RestartDelegate {

    private final VpnBroadcast vpnBroadcast;
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();

    public VPNState state = VPNState.IDLE;
    public boolean online = true;
    /** How many of the next fastStarts fail, and with what. */
    public int failures;
    public HydraException failure = new VPNException("Tunnel failed");
    /** fastStartFailed's answer: true when the failure is taken and no more starts are wanted. */
    public boolean giveUp = true;

    /** What the last fastStart was given, and what the manager reported. */
    public int fastStarts;
    public int successes;
    public String location;
    public AppPolicy policy;
    public Bundle extra;
    public ConnectionAttemptId attemptId;
    public ConnectionAttemptId lastIssuedAttemptId;
    public HydraException failedWith;

    public VpnSide(Context context) {
        vpnBroadcast = new VpnBroadcast(context);
    }

    public void startSession(String location, AppPolicy policy, Bundle extra) {
        setState(VPNState.CONNECTED);
        vpnBroadcast.notifyStarting(new VpnBroadcast.SessionInfo(location, policy, "start", extra));
    }

    public void updateSession(String location, Bundle extra) {
        vpnBroadcast.notifyUpdating(new VpnBroadcast.SessionInfo(location, AppPolicy.forAll(), "update", extra));
    }

    public void stopSession() {
        setState(VPNState.IDLE);
        vpnBroadcast.notifyStop(null);
    }

    public void setState(VPNState state) {
        this.state = state;
        for (VpnStateListener listener : listeners) {
            listener.vpnStateChanged(state);
        }
    }

    @Override
    public boolean fastStartFailed(@NonNull HydraException e) {
        failedWith = e;
        return giveUp;
    }

    @Override
    public void fastStartSuccess() {
        successes++;
    }

    @Override
    public void fastStart(@NonNull String location, @NonNull AppPolicy policy, @NonNull Bundle bundle, @Nullable ConnectionAttemptId connectionAttemptId, boolean retry, @NonNull Callback<Bundle> callback) {
        fastStarts++;
        this.location = location;
        this.policy = policy;
        this.extra = bundle;
        this.attemptId = connectionAttemptId;
        if (failures > 0) {
            failures--;
            callback.failure(failure);
        } else {
            setState(VPNState.CONNECTED);
            callback.success(new Bundle());
        }
    }

    @Override
    public void addVpnListener(@NonNull VpnStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeVpnListener(@NonNull VpnStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void getState(@NonNull Callback<VPNState> stateCallback) {
        stateCallback.success(state);
    }

    @Override
    public void getConnectionStatus(@NonNull Callback<ConnectionStatus> connectionStatusCallback) {
        lastIssuedAttemptId = new ConnectionAttemptId();
        connectionStatusCallback.success(new ConnectionStatus(lastIssuedAttemptId));
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /**
     * The VPN side's handler: a VPNException asks for a start right away.
     */
    public static class RestartHandler extends BaseExceptionHandler {

        @Override
        public boolean onException(@NonNull Throwable e, boolean online) {
            if (e instanceof VPNException) {
                startListener.onStartRequired(0);
                return true;
            }
            return false;
        }
    }
}
