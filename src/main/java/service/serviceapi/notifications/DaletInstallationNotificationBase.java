/*
 * Base of the notifications that carry one installation's descriptor: all subclasses share the
 * type "installer.installation.changed", and the descriptor's text form becomes the notification
 * message.
 */
package service.serviceapi.notifications;

import service.serviceapi.DaletInstallationDescriptor;

/**
 * A change of one installation; carries the full descriptor after the change.
 */
public abstract class DaletInstallationNotificationBase extends DaletInstallerServiceNotification {

    private static final long serialVersionUID = 1L;

    private final DaletInstallationDescriptor daletInstallationDescriptor;

    protected DaletInstallationNotificationBase(Object source, long sequenceNumber, String hostName,
                                                DaletInstallationDescriptor daletInstallationDescriptor) {
        // String.valueOf gives a null descriptor the message "null" rather than throwing.
        super("installer.installation.changed", source, sequenceNumber,
                String.valueOf(daletInstallationDescriptor), hostName);
        this.daletInstallationDescriptor = daletInstallationDescriptor;
    }

    public DaletInstallationDescriptor getDaletInstallationDescriptor() {
        return daletInstallationDescriptor;
    }
}
