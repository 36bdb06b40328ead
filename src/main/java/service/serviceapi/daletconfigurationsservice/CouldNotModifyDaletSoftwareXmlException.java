package service.serviceapi.daletconfigurationsservice;

/**
 * The module layout of an installation could not be written.
 */
public class CouldNotModifyDaletSoftwareXmlException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by setModulesDeployment when the module layout cannot be written.
     */
    public CouldNotModifyDaletSoftwareXmlException(String message) {
        super(message);
    }
}
