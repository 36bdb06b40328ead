package service.serviceapi;

/**
 * Thrown by the installer service when an installation's state forbids the operation, e.g.
 * deleting the active installation or starting with none active.
 */
public class IllegalInstallationStateException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers of the interface methods must handle or declare it.
     */
    public IllegalInstallationStateException(String message) {
        super(message);
    }
}
