package service.serviceapi.daletconfigurationsservice;

/**
 * The module layout of an installation could not be read.
 */
public class CouldNotParseDaletSoftwareXmlException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by getModulesDeployment, alongside the client plugin read failure.
     */
    public CouldNotParseDaletSoftwareXmlException(String message) {
        super(message);
    }
}
