// Stand-in for the outside library's class com.dalet.util.OsIdentifier.
package com.dalet.util;

public class OsIdentifier {

	private static final OsIdentifier instance = new OsIdentifier();

	private OsIdentifier() {}

	public static OsIdentifier getInstance() {
		return instance;
	}

	/**
	 * On Windows, the major.minor of "os.version" ("10.0" gives 10.0, "6.1" gives 6.1). On any
	 * other OS, 0.0.
	 */
	public double getWindowsVersion() {
		String osName = System.getProperty("os.name", "");
		if (!osName.startsWith("Windows")) {
			return 0.0;
		}
		String[] parts = System.getProperty("os.version", "0").split("\\.");
		String majorMinor = parts.length > 1 ? parts[0] + "." + parts[1] : parts[0];
		try {
			return Double.parseDouble(majorMinor);
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}
}
