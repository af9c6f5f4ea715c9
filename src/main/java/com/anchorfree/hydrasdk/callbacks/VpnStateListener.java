/*
 * Listener for changes of VPNState and for VPN errors given as VPNException.
 */
package com.anchorfree.hydrasdk.callbacks;

import com.anchorfree.hydrasdk.exceptions.VPNException;
import com.anchorfree.hydrasdk.vpnservice.VPNState;

public interface VpnStateListener {

    void vpnStateChanged(VPNState state);

    void vpnError(VPNException e);
}
