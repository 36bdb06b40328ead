package notifications;

/**
 * A host was added to the managed hosts.
 */
public class HostAddedNotification extends DaletInstallerAdminNotification {

    /**
     * Carries only the host name, with no installation data.
     */
    public HostAddedNotification(String hostName) {
        super(hostName);
    }
}
