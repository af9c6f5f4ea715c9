package com.anchorfree.hydrasdk.vpnservice;

/**
 * Connection states, from IDLE through three connecting steps to DISCONNECTING.
 */
public enum VPNState {
    IDLE,
    CONNECTING_PERMISSIONS,
    CONNECTING_CREDENTIALS,
    CONNECTING_VPN,
    CONNECTED,
    PAUSED,
    DISCONNECTING
}
