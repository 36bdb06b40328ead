/*
 * Checked exception thrown when a launch is refused because the host's installer service already
 * answers a ping, so the caller must stop it before starting again.
 */
package service.siteadmin.sitecontroller.managedhost.services.disupdateservice;

public class DaletInstallerServiceAlreadyRunningException extends Exception {

    public DaletInstallerServiceAlreadyRunningException() {
    }

    public DaletInstallerServiceAlreadyRunningException(String message) {
        super(message);
    }

    public DaletInstallerServiceAlreadyRunningException(Throwable cause) {
        super(cause);
    }

    public DaletInstallerServiceAlreadyRunningException(String message, Throwable cause) {
        super(message, cause);
    }

}
