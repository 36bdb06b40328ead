/*
 * Event carrying a host's new installation snapshot; its host name is taken from the snapshot
 * itself, so the two always agree.
 */
package notifications;

import notifications.installationdata.HostInstallationData;

/**
 * The installation data of a host was replaced.
 */
public class HostUpdatedNotification extends DaletInstallerAdminNotification {

    public final HostInstallationData hostInstallationData;

    public HostUpdatedNotification(HostInstallationData hostInstallationData) {
        // A null snapshot throws here, before the field is set.
        super(hostInstallationData.hostName);
        this.hostInstallationData = hostInstallationData;
    }
}
