/*
 * Error notification for a failed deactivation of the active installation; it keeps the exception,
 * uses its message as the notification text under type "installer.error", and process passes it to
 * the processor's deactivate error handler.
 */
package service.serviceapi.notifications.deactivateinstallation;

import service.serviceapi.notifications.DaletInstallationErrorNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * Deactivating the active installation failed.
 */
public class DeactivateDaletInstallationErrorNotification extends DaletInstallationErrorNotificationBase {

    private static final long serialVersionUID = 1L;

    public DeactivateDaletInstallationErrorNotification(Object source, long sequenceNumber, String hostName, Exception exception) {
        super(source, sequenceNumber, hostName, exception);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processDeactivateDaletInstallationErrorNotification(this);
    }
}
