// Stand-in for the outside library's class com.dalet.util.keyregistry.exceptions.CouldNotCreateRegKeyException.
package com.dalet.util.keyregistry.exceptions;

/**
 * Checked; deliberately not an IOException, since callers catch IOException before this one.
 */
public class CouldNotCreateRegKeyException extends Exception {

	private static final long serialVersionUID = 1L;

	public CouldNotCreateRegKeyException(String message) {
		super(message);
	}
}
