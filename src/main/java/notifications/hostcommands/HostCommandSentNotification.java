/*
 * Event announcing that a command is going to a host, carrying the transient cell state to show
 * and the installation it concerns. Both values are stored as given without checks, so either may
 * be null, and toString then prints "null" for it.
 */
package notifications.hostcommands;

import notifications.DaletInstallerAdminNotification;
import notifications.installationdata.InstallationState;

import service.serviceapi.DaletInstallationDescriptor;

/**
 * A command is about to be sent to a host; the installation's cell shows the transient state.
 */
public class HostCommandSentNotification extends DaletInstallerAdminNotification {

    private final InstallationState installationState;
    /**
     * Identifies which installation's cell gets the transient state; descriptors are equal when
     * their revision id and version match.
     */
    private final DaletInstallationDescriptor daletInstallationDescriptor;

    public HostCommandSentNotification(String hostName, InstallationState installationState,
                                       DaletInstallationDescriptor daletInstallationDescriptor) {
        super(hostName);
        this.installationState = installationState;
        this.daletInstallationDescriptor = daletInstallationDescriptor;
    }

    public InstallationState getInstallationState() {
        return installationState;
    }

    public DaletInstallationDescriptor getDaletInstallationDescriptor() {
        return daletInstallationDescriptor;
    }

    @Override
    public String toString() {
        return super.toString() + " " + installationState + " " + daletInstallationDescriptor;
    }
}
