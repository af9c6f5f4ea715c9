/*
 * A HydraException subtype for network-related failures, carrying only a message.
 */
package com.anchorfree.hydrasdk.exceptions;

public class NetworkRelatedException extends HydraException {

    public NetworkRelatedException(String message) {
        super(message);
    }
}
