package service.serviceapi.daletconfigurationsservice;

/**
 * A licence key of an installation could not be read.
 */
public class CouldNotReadLicenseException extends Exception {

    /**
     * Only the default constructor exists, so instances carry no message.
     */
    private static final long serialVersionUID = 1L;
}
