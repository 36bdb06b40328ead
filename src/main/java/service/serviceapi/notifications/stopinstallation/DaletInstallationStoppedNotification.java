/*
 * Descriptor notification for stopped services of the active installation: the descriptor's text
 * form is the message under the shared type "installer.installation.changed", and process sends it
 * to the processor's stopped handler, since the type string alone does not tell it from the
 * started one.
 */
package service.serviceapi.notifications.stopinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * The services of the active installation were stopped.
 */
public class DaletInstallationStoppedNotification extends DaletInstallationNotificationBase {

    private static final long serialVersionUID = 1L;

    public DaletInstallationStoppedNotification(Object source, long sequenceNumber, String hostName, DaletInstallationDescriptor daletInstallationDescriptor) {
        super(source, sequenceNumber, hostName, daletInstallationDescriptor);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processDaletInstallationStoppedNotification(this);
    }
}
