/*
 * Holds the listener given through setTransportListener for subclasses; the rest of
 * ITrackerTransport is left to them.
 */
package com.bradaza.ucr.transport;

public abstract class BaseTrackerTransport implements ITrackerTransport {

    protected ITransportListener transportListener;

    @Override
    public void setTransportListener(ITransportListener transportListener) {
        this.transportListener = transportListener;
    }
}
