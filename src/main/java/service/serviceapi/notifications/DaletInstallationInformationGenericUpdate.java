/*
 * Reports a changed descriptor of an installation outside the add, activate, configure and other
 * lifecycle notifications; like them it uses type "installer.installation.changed", so a listener
 * that needs the exact kind calls process, which sends it to the processor's generic update
 * handler.
 */
package service.serviceapi.notifications;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * The descriptor of an installation changed, e.g. a licence key.
 */
public class DaletInstallationInformationGenericUpdate extends DaletInstallationNotificationBase {

    private static final long serialVersionUID = 1L;

    public DaletInstallationInformationGenericUpdate(Object source, long sequenceNumber, String hostName, DaletInstallationDescriptor daletInstallationDescriptor) {
        super(source, sequenceNumber, hostName, daletInstallationDescriptor);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processDaletInstallationInformationGenericUpdate(this);
    }
}
