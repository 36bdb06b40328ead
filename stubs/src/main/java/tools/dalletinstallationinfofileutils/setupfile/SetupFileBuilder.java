// Stand-in for the outside library's class tools.dalletinstallationinfofileutils.setupfile.SetupFileBuilder.
package tools.dalletinstallationinfofileutils.setupfile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the installation data from a setup file name. The only accepted format is
 * <pre>
 *   &lt;Product&gt;_&lt;version&gt;_&lt;revision&gt;_&lt;language&gt;_&lt;arch&gt;.exe
 * </pre>
 * where
 * <ul>
 * <li>Product is one of the two names whose files the repository lists (its file-name prefixes
 * without the underscore),</li>
 * <li>version is dot-separated numbers with at least one dot, e.g. 4.0 or 4.5.2,</li>
 * <li>revision is the installation id, 1 to 18 digits,</li>
 * <li>language is letters only, e.g. English,</li>
 * <li>arch is x64 (64-bit) or x86 (32-bit).</li>
 * </ul>
 * Example: {@code DaletPlus_4.5.2_123456_English_x64.exe}. Any other name throws
 * IllegalFileNameException.
 */
public class SetupFileBuilder {

	private static final Pattern SETUP_FILE_NAME =
			Pattern.compile("(DaletPlus|DaletGalaxy)_(\\d+(?:\\.\\d+)+)_(\\d{1,18})_([A-Za-z]+)_(x64|x86)\\.exe");

	public static class IllegalFileNameException extends Exception {

		private static final long serialVersionUID = 1L;

		public IllegalFileNameException(String message) {
			super(message);
		}
	}

	public long parseRevision(String setupFileName) throws IllegalFileNameException {
		return Long.parseLong(match(setupFileName).group(3));
	}

	public String parseDaletVersion(String setupFileName) throws IllegalFileNameException {
		return match(setupFileName).group(2);
	}

	public String parseDaletLanguage(String setupFileName) throws IllegalFileNameException {
		return match(setupFileName).group(4);
	}

	public boolean parseIs64(String setupFileName) throws IllegalFileNameException {
		return "x64".equals(match(setupFileName).group(5));
	}

	private Matcher match(String setupFileName) throws IllegalFileNameException {
		Matcher matcher = SETUP_FILE_NAME.matcher(setupFileName == null ? "" : setupFileName);
		if (!matcher.matches()) {
			throw new IllegalFileNameException("Setup file name " + setupFileName
					+ " does not match <Product>_<version>_<revision>_<language>_<x64|x86>.exe");
		}
		return matcher;
	}
}
