/*
 * An immutable pair of carrier id and base URL given to HydraSdk.init; only the carrier id has a
 * getter.
 */
package com.anchorfree.hydrasdk.api;

import android.support.annotation.NonNull;

public class ClientInfo {

    @NonNull
    private final String carrierId;
    @NonNull
    private final String baseUrl;

    public ClientInfo(@NonNull String carrierId, @NonNull String baseUrl) {
        this.carrierId = carrierId;
        this.baseUrl = baseUrl;
    }

    @NonNull
    public String getCarrierId() {
        return carrierId;
    }
}
