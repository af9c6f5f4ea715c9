/*
 * An immutable holder of the ConnectionAttemptId for one connection attempt; the id is fixed at
 * construction.
 */
package com.anchorfree.hydrasdk.vpnservice;

import android.support.annotation.NonNull;

import com.anchorfree.vpnsdk.userprocess.ConnectionAttemptId;

public class ConnectionStatus {

    @NonNull
    private final ConnectionAttemptId connectionAttemptId;

    public ConnectionStatus(@NonNull ConnectionAttemptId connectionAttemptId) {
        this.connectionAttemptId = connectionAttemptId;
    }

    @NonNull
    public ConnectionAttemptId getConnectionAttemptId() {
        return connectionAttemptId;
    }
}
