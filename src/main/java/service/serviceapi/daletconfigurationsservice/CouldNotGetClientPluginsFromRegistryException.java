package service.serviceapi.daletconfigurationsservice;

/**
 * The client plugins of an installation could not be read.
 */
public class CouldNotGetClientPluginsFromRegistryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by getModulesDeployment when the client plugin part cannot be read.
     */
    public CouldNotGetClientPluginsFromRegistryException(String message) {
        super(message);
    }
}
