/*
 * Sent once an installation was added; it carries the new installation's descriptor, whose text
 * form is the message, under the shared type "installer.installation.changed", and process passes
 * it to the processor's added handler, not to the progress one.
 */
package service.serviceapi.notifications.addinsallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * An installation was added.
 */
public class DaletInstallationAddedNotification extends DaletInstallationNotificationBase {

    private static final long serialVersionUID = 1L;

    public DaletInstallationAddedNotification(Object source, long sequenceNumber, String hostName, DaletInstallationDescriptor daletInstallationDescriptor) {
        super(source, sequenceNumber, hostName, daletInstallationDescriptor);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processDaletInstallationAddedNotification(this);
    }
}
