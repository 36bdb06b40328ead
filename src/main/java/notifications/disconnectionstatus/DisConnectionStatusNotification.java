/*
 * Event pairing a host name with its new connection status for listeners on the event bus.
 */
package notifications.disconnectionstatus;

import notifications.DaletInstallerAdminNotification;

/**
 * The connection to a host's installer service changed.
 */
public class DisConnectionStatusNotification extends DaletInstallerAdminNotification {

    private final DisConnectionStatus status;

    public DisConnectionStatusNotification(String hostName, DisConnectionStatus status) {
        super(hostName);
        this.status = status;
    }

    public DisConnectionStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Appends the status to the base text, e.g. "DisConnectionStatusNotification [host=PC1]
        // CONNECTING".
        return super.toString() + " " + status;
    }
}
