/*
 * Receives either an endpoint with its GPRConfiguration or the exception that stopped it.
 */
package com.bradaza.ucr.gpr;

public interface GPRConfiguratorListener {

    void configurationObtained(String endpoint, GPRConfiguration gprConfiguration);

    void configurationError(Exception ex);
}
