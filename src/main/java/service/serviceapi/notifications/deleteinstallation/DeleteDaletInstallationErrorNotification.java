/*
 * Error notification for a failed delete of an installation; the exception travels with it and its
 * message becomes the notification text under type "installer.error", while process sends it to
 * the processor's delete error handler.
 */
package service.serviceapi.notifications.deleteinstallation;

import service.serviceapi.notifications.DaletInstallationErrorNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * Deleting an installation failed.
 */
public class DeleteDaletInstallationErrorNotification extends DaletInstallationErrorNotificationBase {

    private static final long serialVersionUID = 1L;

    public DeleteDaletInstallationErrorNotification(Object source, long sequenceNumber, String hostName, Exception exception) {
        super(source, sequenceNumber, hostName, exception);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processDeleteDaletInstallationErrorNotification(this);
    }
}
