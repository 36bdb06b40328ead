package service.serviceapi.daletconfigurationsservice;

/**
 * A DSN could not be created, e.g. it exists and may not be overwritten.
 */
public class CouldNotCreateDSNException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by createDSN, e.g. when overwriteIfExists is false and the DSN already exists.
     */
    public CouldNotCreateDSNException(String message) {
        super(message);
    }
}
