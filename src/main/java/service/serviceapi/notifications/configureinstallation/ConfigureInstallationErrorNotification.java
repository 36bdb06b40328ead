/*
 * Error notification for a failed configuration of an installation; the exception's message is the
 * notification message, the exception stays readable through getException, and process sends it to
 * the processor's configure error handler.
 */
package service.serviceapi.notifications.configureinstallation;

import service.serviceapi.notifications.DaletInstallationErrorNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * Configuring an installation failed.
 */
public class ConfigureInstallationErrorNotification extends DaletInstallationErrorNotificationBase {

    private static final long serialVersionUID = 1L;

    public ConfigureInstallationErrorNotification(Object source, long sequenceNumber, String hostName, Exception exception) {
        super(source, sequenceNumber, hostName, exception);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processConfigureInstallationErrorNotification(this);
    }
}
