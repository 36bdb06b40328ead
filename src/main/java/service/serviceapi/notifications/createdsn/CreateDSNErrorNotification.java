/*
 * Error notification for a failed DSN creation; it holds the exception, whose message is the
 * notification text under type "installer.error", and process sends it to the processor's DSN
 * error handler.
 */
package service.serviceapi.notifications.createdsn;

import service.serviceapi.notifications.DaletInstallationErrorNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * Creating a DSN failed.
 */
public class CreateDSNErrorNotification extends DaletInstallationErrorNotificationBase {

    private static final long serialVersionUID = 1L;

    public CreateDSNErrorNotification(Object source, long sequenceNumber, String hostName, Exception exception) {
        super(source, sequenceNumber, hostName, exception);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processCreateDSNErrorNotification(this);
    }
}
