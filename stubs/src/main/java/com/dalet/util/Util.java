// Stand-in for the outside library's class com.dalet.util.Util.
package com.dalet.util;

public final class Util {

	private Util() {}

	/**
	 * Returns an Exception as is and wraps any other Throwable into a new Exception. An Error is
	 * rethrown directly, not wrapped.
	 */
	public static Exception trowableAsException(Throwable t) {
		if (t instanceof Exception) {
			return (Exception) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return new Exception(t);
	}
}
