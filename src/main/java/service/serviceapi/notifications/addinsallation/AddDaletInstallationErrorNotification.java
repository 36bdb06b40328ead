/*
 * Error notification for a failed add of an installation, holding the exception and its message
 * under type "installer.error"; process passes it to the processor's add error handler, while add
 * progress is reported on its own type.
 */
package service.serviceapi.notifications.addinsallation;

import service.serviceapi.notifications.DaletInstallationErrorNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * Adding an installation failed.
 */
public class AddDaletInstallationErrorNotification extends DaletInstallationErrorNotificationBase {

    private static final long serialVersionUID = 1L;

    public AddDaletInstallationErrorNotification(Object source, long sequenceNumber, String hostName, Exception exception) {
        super(source, sequenceNumber, hostName, exception);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processAddDaletInstallationErrorNotification(this);
    }
}
