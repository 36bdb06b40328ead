/*
 * Error notification for a failed activation: it carries the exception under type
 * "installer.error", and process sends it to the processor's activation error handler, since the
 * type string alone does not tell it from the other error notifications.
 */
package service.serviceapi.notifications.activateinstallation;

import service.serviceapi.notifications.DaletInstallationErrorNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * Activating an installation failed.
 */
public class ActivateDaletInstallationErrorNotification extends DaletInstallationErrorNotificationBase {

    private static final long serialVersionUID = 1L;

    public ActivateDaletInstallationErrorNotification(Object source, long sequenceNumber, String hostName, Exception exception) {
        super(source, sequenceNumber, hostName, exception);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processActivateDaletInstallationErrorNotification(this);
    }
}
