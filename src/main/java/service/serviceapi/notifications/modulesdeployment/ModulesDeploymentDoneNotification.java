/*
 * Info notification for finished module deployment; the given text is the message under type
 * "installer.info", and process passes it to the processor's modules deployment done handler
 * rather than the generic info one.
 */
package service.serviceapi.notifications.modulesdeployment;

import service.serviceapi.notifications.DaletInstallationInfoNotificationBase;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * The module layout of an installation was written.
 */
public class ModulesDeploymentDoneNotification extends DaletInstallationInfoNotificationBase {

    private static final long serialVersionUID = 1L;

    public ModulesDeploymentDoneNotification(Object source, long sequenceNumber, String hostName, String infoMessage) {
        super(source, sequenceNumber, hostName, infoMessage);
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processModulesDeploymentDoneNotification(this);
    }
}
