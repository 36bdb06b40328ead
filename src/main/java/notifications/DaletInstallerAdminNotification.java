package notifications;

/**
 * Root of the admin's own events about managed hosts, published on the local event bus.
 */
public abstract class DaletInstallerAdminNotification {

    /**
     * Public and final; getHostname returns the same value, so either name reads it.
     */
    public final String hostName;

    protected DaletInstallerAdminNotification(String hostName) {
        this.hostName = hostName;
    }

    public String getHostname() {
        return hostName;
    }

    @Override
    public String toString() {
        // Subclasses append their own fields after this text.
        return getClass().getSimpleName() + " [host=" + hostName + "]";
    }
}
