/*
 * Warning notification not tied to one operation; it carries type "installer.warn" like the
 * activation warning, and process routes it to the generic warning handler of the processor
 * instead.
 */
package service.serviceapi.notifications;

import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * A warning not tied to one operation.
 */
public class DaletInstallationGenericWarnNotification extends DaletInstallationWarnNotificationBase {

    private static final long serialVersionUID = 1L;

    public DaletInstallationGenericWarnNotification(Object source, long sequenceNumber, String hostName, String warnMessage) {
        super(source, sequenceNumber, hostName, warnMessage);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processGenericDaletInstallationWarnNotification(this);
    }
}
