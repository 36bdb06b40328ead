// Stand-in for the outside library's class com.dalet.util.keyregistry.exceptions.OperationFailedException.
package com.dalet.util.keyregistry.exceptions;

/**
 * Checked failure of a host operation; it also crosses JMX, so its serialVersionUID is fixed.
 */
public class OperationFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperationFailedException(String message) {
		super(message);
	}

	public OperationFailedException(Throwable cause) {
		super(cause);
	}
}
