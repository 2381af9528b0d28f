/*
 * Stand-in for the vendor's telemetry (analytics) service, which can't be had here. It sends
 * nothing: each event is only logged.
 */
package t3.utils.telemetry;

import org.pmw.tinylog.Logger;

public enum TelemetryClient {
    INSTANCE;

    public void sendTelemetryEnabled() {
        Logger.info("Telemetry enabled (nothing is sent).");
    }

    public void sendTelemetryDisabled() {
        Logger.info("Telemetry disabled (nothing is sent).");
    }
}
