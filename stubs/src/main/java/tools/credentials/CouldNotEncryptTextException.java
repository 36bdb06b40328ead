// Stand-in for the outside library's class tools.credentials.CouldNotEncryptTextException.
package tools.credentials;

public class CouldNotEncryptTextException extends Exception {

	private static final long serialVersionUID = 1L;

	public CouldNotEncryptTextException(String message, Throwable cause) {
		super(message, cause);
	}
}
