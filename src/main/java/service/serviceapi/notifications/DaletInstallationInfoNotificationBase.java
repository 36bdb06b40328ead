/*
 * Base of the info notifications: the message is stored as the JMX notification message under type
 * "installer.info".
 */
package service.serviceapi.notifications;

/**
 * An information message from the installer service.
 */
public abstract class DaletInstallationInfoNotificationBase extends DaletInstallerServiceNotification {

    private static final long serialVersionUID = 1L;

    protected DaletInstallationInfoNotificationBase(Object source, long sequenceNumber, String hostName,
                                                    String infoMessage) {
        super("installer.info", source, sequenceNumber, infoMessage, hostName);
    }

    /**
     * Same value as getMessage; no separate field holds it.
     */
    public String getInfoMessage() {
        return getMessage();
    }
}
