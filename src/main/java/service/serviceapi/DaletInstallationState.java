package service.serviceapi;

/**
 * Life-cycle state of one installation on a host. At most one installation per host is ACTIVE or
 * RUNNING.
 */
public enum DaletInstallationState {
    /** On disk, not the active installation. */
    INSTALLED,
    /** The host's active installation, its services stopped. */
    ACTIVE,
    /** The active installation with its services running. */
    RUNNING,
    /** Not identified yet, e.g. a descriptor built from a setup file name. */
    UNRECOGNIZED
}
