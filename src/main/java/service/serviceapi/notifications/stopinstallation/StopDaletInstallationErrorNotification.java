/*
 * Error notification for a failed stop of the active installation; it keeps the exception, takes
 * its message as the notification text under type "installer.error", and process passes it to the
 * processor's stop error handler.
 */
package service.serviceapi.notifications.stopinstallation;

import service.serviceapi.notifications.DaletInstallationErrorNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * Stopping the active installation failed.
 */
public class StopDaletInstallationErrorNotification extends DaletInstallationErrorNotificationBase {

    private static final long serialVersionUID = 1L;

    public StopDaletInstallationErrorNotification(Object source, long sequenceNumber, String hostName, Exception exception) {
        super(source, sequenceNumber, hostName, exception);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processStopDaletInstallationErrorNotification(this);
    }
}
