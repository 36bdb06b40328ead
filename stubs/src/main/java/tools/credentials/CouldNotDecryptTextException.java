// Stand-in for the outside library's class tools.credentials.CouldNotDecryptTextException.
package tools.credentials;

public class CouldNotDecryptTextException extends Exception {

	private static final long serialVersionUID = 1L;

	public CouldNotDecryptTextException(String message, Throwable cause) {
		super(message, cause);
	}
}
