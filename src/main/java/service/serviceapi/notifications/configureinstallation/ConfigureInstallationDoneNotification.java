/*
 * Sent after an installation was configured; it carries the descriptor after configuring, with its
 * text form as message, under type "installer.installation.changed". Process routes it to the
 * processor's configure done handler, which the shared type string alone cannot tell apart.
 */
package service.serviceapi.notifications.configureinstallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * An installation was configured.
 */
public class ConfigureInstallationDoneNotification extends DaletInstallationNotificationBase {

    private static final long serialVersionUID = 1L;

    public ConfigureInstallationDoneNotification(Object source, long sequenceNumber, String hostName, DaletInstallationDescriptor daletInstallationDescriptor) {
        super(source, sequenceNumber, hostName, daletInstallationDescriptor);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processConfigureInstallationDoneNotification(this);
    }
}
