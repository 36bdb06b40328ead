/*
 * Reports how far adding an installation has got: it pairs the installation's descriptor with a
 * Progress value and, unlike the other notifications, sends its own type "installer.add.progress",
 * so a listener can filter for it by type alone. Process routes it to the processor's add progress
 * handler.
 */
package service.serviceapi.notifications.addinsallation;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallerServiceNotification;
import service.serviceapi.notifications.Progress;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;

/**
 * Progress of adding an installation. Deliberately outside the info, warn and error families: the
 * admin subscribes to it on its own.
 */
public class AddDaletInstallationProgressNotification extends DaletInstallerServiceNotification {

    private static final long serialVersionUID = 1L;

    private final DaletInstallationDescriptor installationDesc;
    private final Progress progress;

    public AddDaletInstallationProgressNotification(Object source, long sequenceNumber, String hostName,
                                                    DaletInstallationDescriptor installationDesc, Progress progress) {
        // Message is the progress then the descriptor, for example "40% " followed by the
        // descriptor's text; string concatenation turns a null progress or descriptor into "null"
        // instead of failing.
        super("installer.add.progress", source, sequenceNumber, progress + " " + installationDesc, hostName);
        this.installationDesc = installationDesc;
        this.progress = progress;
    }

    public DaletInstallationDescriptor getInstallationDesc() {
        return installationDesc;
    }

    public Progress getProgress() {
        return progress;
    }

    @Override
    public void process(DaletInstallerServiceNotificationProcessorIfc processor) {
        processor.processAddDaletInstallationProgressNotification(this);
    }
}
