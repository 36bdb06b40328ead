/*
 * Sent when an installation becomes the active one; it carries the installation's descriptor, with
 * its text form as message and type "installer.installation.changed". Process routes it to the
 * processor's activation handler, since the type string is shared with the other descriptor
 * notifications.
 */
package service.serviceapi.notifications.activateinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * An installation became the active one.
 */
public class DaletInstallationActivatedNotification extends DaletInstallationNotificationBase {

    private static final long serialVersionUID = 1L;

    public DaletInstallationActivatedNotification(Object source, long sequenceNumber, String hostName, DaletInstallationDescriptor daletInstallationDescriptor) {
        super(source, sequenceNumber, hostName, daletInstallationDescriptor);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processDaletInstallationActivatedNotification(this);
    }
}
