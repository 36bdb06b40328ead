package notifications;

/**
 * A host was removed from the managed hosts.
 */
public class HostRemovedNotification extends DaletInstallerAdminNotification {

    /**
     * Carries only the host name of the host that was removed.
     */
    public HostRemovedNotification(String hostName) {
        super(hostName);
    }
}
