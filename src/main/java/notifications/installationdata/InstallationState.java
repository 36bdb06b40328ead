package notifications.installationdata;

/**
 * What a cell of the managed hosts table shows for one installation on one host.
 */
public enum InstallationState {
    // derived from a descriptor: INSTALLED gives FOUND, ACTIVE and RUNNING keep their names;
    // _WARNING = configured but wrong file revisions, _NOT_CONFIGURED = configuration missing
    FOUND,
    FOUND_WARNING,
    /**
     * Missing configuration and wrong file revisions are separate suffixes; each state carries at
     * most one.
     */
    FOUND_NOT_CONFIGURED,
    ACTIVE,
    ACTIVE_WARNING,
    ACTIVE_NOT_CONFIGURED,
    RUNNING,
    RUNNING_WARNING,
    RUNNING_NOT_CONFIGURED,
    /** Not installed on this host. */
    NOT_FOUND,
    /** The host's installer service is unreachable. */
    DISCONNECT,
    // transient: a command was sent and its result has not arrived yet
    ADDING,
    ACTIVATING,
    DEACTIVATING,
    DELETING,
    /**
     * Same names as in DisConnectionStatus, but these describe one installation, not the host's
     * service.
     */
    STARTING,
    STOPPING,
    CONFIGURING,
    /** The server licence changed while running; a restart is needed. */
    RUNNING_WITH_OLD_SERVER_KEY
}
