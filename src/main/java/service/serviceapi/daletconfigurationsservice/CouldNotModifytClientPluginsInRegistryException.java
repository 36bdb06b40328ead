package service.serviceapi.daletconfigurationsservice;

/**
 * The client plugins of an installation could not be written.
 */
public class CouldNotModifytClientPluginsInRegistryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by setModulesDeployment when the client plugin part cannot be written.
     */
    public CouldNotModifytClientPluginsInRegistryException(String message) {
        super(message);
    }
}
