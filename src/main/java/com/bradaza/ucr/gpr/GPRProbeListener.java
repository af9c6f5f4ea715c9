/*
 * Receives the probe result: the reachable host or an error, each with the failed domains.
 */
package com.bradaza.ucr.gpr;

import java.util.List;

public interface GPRProbeListener {

    void probeFinished(String availableHost, List<String> failedDomains);

    void probeError(Exception e, List<String> failedDomains);
}
