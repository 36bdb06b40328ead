/*
 * Error notification for a failed switch of the active installation; its type is the shared
 * "installer.error", so the type alone does not tell it from the activation error, and process
 * calls the switch error handler of the processor.
 */
package service.serviceapi.notifications.activateinstallation;

import service.serviceapi.notifications.DaletInstallationErrorNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * Switching the active installation failed.
 */
public class SwitchDaletInstallationErrorNotification extends DaletInstallationErrorNotificationBase {

    private static final long serialVersionUID = 1L;

    public SwitchDaletInstallationErrorNotification(Object source, long sequenceNumber, String hostName, Exception exception) {
        super(source, sequenceNumber, hostName, exception);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processSwitchDaletInstallationErrorNotification(this);
    }
}
