package service.serviceapi.daletconfigurationsservice;

/**
 * A DSN to create lacks one of its required fields.
 */
public class MissingKeyInDSNException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message is passed to Exception unchanged and is what getMessage returns to the caller.
     */
    public MissingKeyInDSNException(String message) {
        super(message);
    }
}
