/*
 * Error notification for failures outside any one installer operation; it reuses the base type
 * "installer.error" and differs from its sibling error notifications only by the processor method
 * it calls.
 */
package service.serviceapi.notifications;

import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * A failure not tied to one operation, e.g. of the monitoring agent.
 */
public class DaletInstallationGenericErrorNotification extends DaletInstallationErrorNotificationBase {

    private static final long serialVersionUID = 1L;

    public DaletInstallationGenericErrorNotification(Object source, long sequenceNumber, String hostName, Exception exception) {
        super(source, sequenceNumber, hostName, exception);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        // Double dispatch: the processor learns the concrete type without an instanceof check.
        processor.processGenericDaletInstallationErrorNotification(this);
    }
}
