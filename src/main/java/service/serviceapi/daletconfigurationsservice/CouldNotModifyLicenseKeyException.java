package service.serviceapi.daletconfigurationsservice;

/**
 * An existing licence key could not be changed.
 */
public class CouldNotModifyLicenseKeyException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by the licence setters, alongside CouldNotCreateLicenseException.
     */
    public CouldNotModifyLicenseKeyException(String message) {
        super(message);
    }
}
