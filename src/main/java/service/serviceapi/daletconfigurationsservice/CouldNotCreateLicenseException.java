package service.serviceapi.daletconfigurationsservice;

/**
 * A licence key could not be written: unknown installation or empty key.
 */
public class CouldNotCreateLicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by all five licence setters of the installer interface.
     */
    public CouldNotCreateLicenseException(String message) {
        super(message);
    }
}
