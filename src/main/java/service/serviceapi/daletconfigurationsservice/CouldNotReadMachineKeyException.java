package service.serviceapi.daletconfigurationsservice;

/**
 * The machine keys of a host could not be read.
 */
public class CouldNotReadMachineKeyException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the underlying failure as its cause.
     */
    public CouldNotReadMachineKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
