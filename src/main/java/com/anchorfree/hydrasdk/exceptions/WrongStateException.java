/*
 * Another HydraException subtype that carries only a message.
 */
package com.anchorfree.hydrasdk.exceptions;

public class WrongStateException extends HydraException {

    public WrongStateException(String message) {
        super(message);
    }
}
