/*
 * Base of the warning notifications: the warning text is the JMX notification message, sent under
 * type "installer.warn".
 */
package service.serviceapi.notifications;

/**
 * A warning from the installer service.
 */
public abstract class DaletInstallationWarnNotificationBase extends DaletInstallerServiceNotification {

    private static final long serialVersionUID = 1L;

    protected DaletInstallationWarnNotificationBase(Object source, long sequenceNumber, String hostName,
                                                    String warnMessage) {
        super("installer.warn", source, sequenceNumber, warnMessage, hostName);
    }

    /**
     * Returns the stored notification message; there is no separate warning field.
     */
    public String getWarnMessage() {
        return getMessage();
    }
}
