/*
 * Info notification for messages outside any one installer operation; it is sent with type
 * "installer.info", so only its process method tells it apart from other info notifications such
 * as the DSN and module deployment ones.
 */
package service.serviceapi.notifications;

import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * An information message not tied to one operation.
 */
public class DaletInstallationGenericInfoNotification extends DaletInstallationInfoNotificationBase {

    private static final long serialVersionUID = 1L;

    public DaletInstallationGenericInfoNotification(Object source, long sequenceNumber, String hostName, String infoMessage) {
        super(source, sequenceNumber, hostName, infoMessage);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processGenericDaletInstallationInfoNotification(this);
    }
}
