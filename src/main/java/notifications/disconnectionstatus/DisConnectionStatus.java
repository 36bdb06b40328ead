package notifications.disconnectionstatus;

/**
 * State of the connection to a host's installer service. A connected host has no constant here:
 * the table shows the service's version instead.
 */
public enum DisConnectionStatus {
    /** Row just added, or selected for an operation. */
    PENDING,
    /** Trying the host name, then the FQDN, then the IP. */
    CONNECTING,
    /** Connected and re-reading the installation data. */
    REFRESHING,
    /**
     * The service could not be reached; this is shown where a connected host shows its version.
     */
    NOT_CONNECTED,
    /** The service is being launched on the host. */
    STARTING,
    /** The service is being stopped. */
    STOPPING,
    /** The service is being (re)installed. */
    UPDATING
}
