/*
 * Sent when the active installation was deactivated; it carries that installation's descriptor,
 * whose text form is the message, under the shared type "installer.installation.changed". Process
 * routes it to the processor's deactivated handler, since the type string alone does not tell it
 * from the activated one.
 */
package service.serviceapi.notifications.deactivateinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * The active installation was deactivated.
 */
public class DaletInstallationDeactivatedNotification extends DaletInstallationNotificationBase {

    private static final long serialVersionUID = 1L;

    public DaletInstallationDeactivatedNotification(Object source, long sequenceNumber, String hostName, DaletInstallationDescriptor daletInstallationDescriptor) {
        super(source, sequenceNumber, hostName, daletInstallationDescriptor);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processDaletInstallationDeactivatedNotification(this);
    }
}
