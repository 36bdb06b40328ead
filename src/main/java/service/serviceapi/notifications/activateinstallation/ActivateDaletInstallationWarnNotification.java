/*
 * Warning notification for an activation that ended with a warning; it is sent as type
 * "installer.warn" with the given text as message, and process routes it to the activation warning
 * handler of the processor.
 */
package service.serviceapi.notifications.activateinstallation;

import service.serviceapi.notifications.DaletInstallationWarnNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * An installation was activated with a warning.
 */
public class ActivateDaletInstallationWarnNotification extends DaletInstallationWarnNotificationBase {

    private static final long serialVersionUID = 1L;

    public ActivateDaletInstallationWarnNotification(Object source, long sequenceNumber, String hostName, String warnMessage) {
        super(source, sequenceNumber, hostName, warnMessage);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processActivateDaletInstallationWarnNotification(this);
    }
}
