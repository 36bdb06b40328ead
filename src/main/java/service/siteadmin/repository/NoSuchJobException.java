package service.siteadmin.repository;

/**
 * this exception is thrown if no job exists to the given id
 *
 *
 */
public class NoSuchJobException extends Exception {

	/**
	 * Checked exception, so callers of job lookups such as cancelAddDaletSetupJob must handle or
	 * declare it; the detail message carries the unknown job id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new exception with {@code null} as its detail message. The cause is not initialized, and may
	 * subsequently be initialized by a call to {@link #initCause}.
	 */
	public NoSuchJobException() {
		// Leaves message and cause null; prefer the message form so logs show which id was
		// missing.
		super();
	}

	/**
	 * Constructs a new exception with the specified detail message. The cause is not initialized, and may subsequently
	 * be initialized by a call to {@link #initCause}.
	 *
	 * @param message
	 *            the detail message. The detail message is saved for later retrieval by the {@link #getMessage()}
	 *            method.
	 */
	public NoSuchJobException(String message) {
		// Used by RepositoryManager with a message of the form "job id = <uuid>".
		super(message);
	}

	/**
	 * Constructs a new exception with the specified cause and a detail message of (cause==null ? null : cause.toString())
	 * (which typically contains the class and detail message of cause). This constructor is useful for exceptions that
	 * are little more than wrappers for other throwables (for example,
	 * {@link java.security.PrivilegedActionException}).
	 *
	 * @param cause
	 *            the cause (which is saved for later retrieval by the {@link #getCause()} method). (A null value is
	 *            permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public NoSuchJobException(Throwable cause) {
		// Wraps a lower-level failure; the message becomes the cause's toString, or null when
		// cause is null.
		super(cause);
	}

	/**
	 * Constructs a new exception with the specified detail message and cause.
	 *
	 * <p>
	 * Note that the detail message associated with {@code cause} is <i>not</i> automatically incorporated into this
	 * exception's detail message.
	 *
	 * @param message
	 *            the detail message (which is saved for later retrieval by the {@link #getMessage()} method).
	 * @param cause
	 *            the cause (which is saved for later retrieval by the {@link #getCause()} method). (A null value is
	 *            permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public NoSuchJobException(String message, Throwable cause) {
		super(message, cause);
	}

}
