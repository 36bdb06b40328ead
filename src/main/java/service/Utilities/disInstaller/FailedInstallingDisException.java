/*
 * Checked exception for a failed agent installation, offering the four standard Exception
 * constructors and a fixed serialVersionUID.
 */
package service.Utilities.disInstaller;

public class FailedInstallingDisException extends Exception {
	private static final long serialVersionUID = 1L;

	public FailedInstallingDisException() {
		super();
	}

	public FailedInstallingDisException(String message) {
		super(message);
	}

	public FailedInstallingDisException(Throwable cause) {
		super(cause);
	}

	public FailedInstallingDisException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
