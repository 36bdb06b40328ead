package service.conf;

/**
 * Extends Throwable, so a catch of Exception does not catch it.
 */
public class NotExistingPathException extends Throwable {
	public NotExistingPathException(String path) {
		super("Path does not exist: " + path);
	}
	
}
