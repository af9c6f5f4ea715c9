/*
 * A HydraException subtype that VpnStateListener.vpnError receives; message only.
 */
package com.anchorfree.hydrasdk.exceptions;

public class VPNException extends HydraException {

    public VPNException(String message) {
        super(message);
    }
}
