/*
 * Sent after an installation was deleted; the descriptor's text form is the message under type
 * "installer.installation.changed". Process routes it to the processor's deleted handler, since
 * that shared type string alone does not tell it from the other descriptor notifications.
 */
package service.serviceapi.notifications.deleteinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * An installation was deleted; the descriptor is its last state.
 */
public class DaletInstallationDeletedNotification extends DaletInstallationNotificationBase {

    private static final long serialVersionUID = 1L;

    public DaletInstallationDeletedNotification(Object source, long sequenceNumber, String hostName, DaletInstallationDescriptor daletInstallationDescriptor) {
        super(source, sequenceNumber, hostName, daletInstallationDescriptor);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processDaletInstallationDeletedNotification(this);
    }
}
