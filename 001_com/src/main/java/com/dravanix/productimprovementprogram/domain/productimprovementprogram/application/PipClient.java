/*
 * Sends product improvement program (PIP) events to the PIP server. Each call tracks one user:
 * it sends the user's properties and then the event, stamped with the user's PIP id and, where
 * known, the browser's session and device. Nothing is sent when PIP is off for the user, and a
 * failure to send never reaches the caller.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

public interface PipClient {

    void trackUserAndEvent(PipUser user, PipEvent event, PipSessionId sessionId, PipDeviceId deviceId);
}
