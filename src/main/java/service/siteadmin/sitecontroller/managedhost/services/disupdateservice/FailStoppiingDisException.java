/*
 * Checked exception for a failed stop of the installer service; each of its four constructors
 * passes the given message and cause unchanged to Exception.
 */
package service.siteadmin.sitecontroller.managedhost.services.disupdateservice;

public class FailStoppiingDisException extends Exception {

    private static final long serialVersionUID = 1L;

    public FailStoppiingDisException() {
    }

    public FailStoppiingDisException(String message) {
        super(message);
    }

    public FailStoppiingDisException(Throwable cause) {
        super(cause);
    }

    public FailStoppiingDisException(String message, Throwable cause) {
        super(message, cause);
    }

}
