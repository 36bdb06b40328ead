/*
 * Error notification for a failed start of the active installation; it keeps the exception, takes
 * its message as the notification text under type "installer.error", and process passes it to the
 * processor's start error handler.
 */
package service.serviceapi.notifications.startinstallation;

import service.serviceapi.notifications.DaletInstallationErrorNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * Starting the active installation failed.
 */
public class StartDaletInstallationErrorNotification extends DaletInstallationErrorNotificationBase {

    private static final long serialVersionUID = 1L;

    public StartDaletInstallationErrorNotification(Object source, long sequenceNumber, String hostName, Exception exception) {
        super(source, sequenceNumber, hostName, exception);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processStartDaletInstallationErrorNotification(this);
    }
}
