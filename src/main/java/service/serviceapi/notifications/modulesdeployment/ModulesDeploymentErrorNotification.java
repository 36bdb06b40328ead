/*
 * Error notification for a failed module deployment; it keeps the exception, takes its message as
 * the notification text under type "installer.error", and process sends it to the processor's
 * modules deployment error handler.
 */
package service.serviceapi.notifications.modulesdeployment;

import service.serviceapi.notifications.DaletInstallationErrorNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * Writing the module layout of an installation failed.
 */
public class ModulesDeploymentErrorNotification extends DaletInstallationErrorNotificationBase {

    private static final long serialVersionUID = 1L;

    public ModulesDeploymentErrorNotification(Object source, long sequenceNumber, String hostName, Exception exception) {
        super(source, sequenceNumber, hostName, exception);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processModulesDeploymentErrorNotification(this);
    }
}
