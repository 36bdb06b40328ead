package notifications.installationdata;

import java.util.List;
import java.util.Map;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;

/**
 * The admin's snapshot of one host: its installations, the version of its installer service and
 * its machine keys. The installations list is the live list given to the constructor.
 */
public class HostInstallationData {

    /**
     * Public and final but not copied: changes to the caller's list show here. It may be null; the
     * lookups below treat null as empty.
     */
    public final List<DaletInstallationDescriptor> installedVersions;
    public final String installerVersion;
    public final String hostName;
    private final boolean connected;
    /**
     * Machine-key file name to content, stored as given.
     */
    private final Map<String, String> machineKeys;

    public HostInstallationData(List<DaletInstallationDescriptor> installedVersions, String installerVersion,
                                boolean connected, String hostName, Map<String, String> machineKeys) {
        this.installedVersions = installedVersions;
        this.installerVersion = installerVersion;
        this.connected = connected;
        this.hostName = hostName;
        this.machineKeys = machineKeys;
    }

    public List<DaletInstallationDescriptor> getInstalledVersions() {
        return installedVersions;
    }

    public String getInstallerVersion() {
        return installerVersion;
    }

    public Map<String, String> getMachineKeys() {
        return machineKeys;
    }

    /**
     * The installation with this id, or null.
     */
    public DaletInstallationDescriptor getInstallationDescriptor(long revisionId) {
        if (installedVersions != null) {
            for (DaletInstallationDescriptor descriptor : installedVersions) {
                // Compares only the revision id, not the version as the descriptor's equals does;
                // the first match wins.
                if (descriptor.getSelf() == revisionId) {
                    return descriptor;
                }
            }
        }
        return null;
    }

    /**
     * The installation that is ACTIVE or RUNNING, or null.
     */
    public DaletInstallationDescriptor getActiveInstallationDescriptor() {
        if (installedVersions != null) {
            for (DaletInstallationDescriptor descriptor : installedVersions) {
                // Returns the first ACTIVE or RUNNING entry; a host keeps at most one.
                if (descriptor.getState() == DaletInstallationState.ACTIVE
                        || descriptor.getState() == DaletInstallationState.RUNNING) {
                    return descriptor;
                }
            }
        }
        return null;
    }
}
