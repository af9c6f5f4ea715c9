/*
 * A single no-argument callback for when the configuration has been updated.
 */
package com.bradaza.ucr.transport;

public interface ITransportListener {

    void onConfigurationUpdated();
}
