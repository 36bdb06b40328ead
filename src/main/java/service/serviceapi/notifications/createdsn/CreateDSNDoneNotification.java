/*
 * Info notification sent when a DSN was created; the given text is the message under type
 * "installer.info", and process passes it to the processor's DSN done handler rather than to the
 * generic info one.
 */
package service.serviceapi.notifications.createdsn;

import service.serviceapi.notifications.DaletInstallationInfoNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * A DSN was created.
 */
public class CreateDSNDoneNotification extends DaletInstallationInfoNotificationBase {

    private static final long serialVersionUID = 1L;

    public CreateDSNDoneNotification(Object source, long sequenceNumber, String hostName, String infoMessage) {
        super(source, sequenceNumber, hostName, infoMessage);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processCreateDSNDoneNotification(this);
    }
}
