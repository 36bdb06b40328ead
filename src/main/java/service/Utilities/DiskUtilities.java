package service.Utilities;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small file helpers; stateless, so it is both created with new and injected.
 */
public class DiskUtilities {
	private static final Logger logger = LoggerFactory.getLogger(DiskUtilities.class);

	public DiskUtilities() {
	}

	/**
	 * Names (without path) of the entries in dirPath that start with prefix and end with suffix;
	 * null when the directory does not exist or cannot be read. Windows separators in dirPath
	 * (".\\package\\") are read as this platform's separator.
	 */
	public String[] getFilteredDirectoryContent(String dirPath, String prefix, String suffix) {
		// An empty prefix or suffix matches every name. The order of the returned names is not
		// defined.
		return new File(dirPath.replace('\\', File.separatorChar)).list((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
	}

	/**
	 * Failures are logged, not thrown; false means the file was not written.
	 */
	public boolean writeStringToFile(File file, String text) {
		try {
			// Overwrites an existing file and creates missing parent directories; the text is
			// always written as UTF-8.
			FileUtils.writeStringToFile(file, text, "UTF-8");
			return true;
		} catch (IOException e) {
			logger.error("Could not write file " + file.getAbsolutePath(), e);
			return false;
		}
	}
}
