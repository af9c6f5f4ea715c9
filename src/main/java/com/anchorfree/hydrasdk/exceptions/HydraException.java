/*
 * The base checked exception of the SDK, carrying only a message.
 */
package com.anchorfree.hydrasdk.exceptions;

public class HydraException extends Exception {

    public HydraException(String message) {
        super(message);
    }
}
