/*
 * Shared base of the failure notifications: every subclass is sent with type "installer.error" and
 * keeps the exception that caused the failure.
 */
package service.serviceapi.notifications;

/**
 * An operation of the installer service failed; carries the exception.
 */
public abstract class DaletInstallationErrorNotificationBase extends DaletInstallerServiceNotification {

    private static final long serialVersionUID = 1L;

    private final Exception exception;

    protected DaletInstallationErrorNotificationBase(Object source, long sequenceNumber, String hostName,
                                                     Exception exception) {
        // The exception's own message becomes the notification text, so a null exception fails
        // here with a NullPointerException.
        super("installer.error", source, sequenceNumber, exception.getMessage(), hostName);
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
