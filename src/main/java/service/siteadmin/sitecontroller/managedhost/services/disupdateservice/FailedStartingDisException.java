/*
 * Checked exception for a failed start of the installer service; each of its four constructors
 * passes the given message and cause unchanged to Exception.
 */
package service.siteadmin.sitecontroller.managedhost.services.disupdateservice;

public class FailedStartingDisException extends Exception {

    private static final long serialVersionUID = 1L;

    public FailedStartingDisException() {
    }

    public FailedStartingDisException(String message) {
        super(message);
    }

    public FailedStartingDisException(Throwable cause) {
        super(cause);
    }

    public FailedStartingDisException(String message, Throwable cause) {
        super(message, cause);
    }

}
