/*
 * Swing file-chooser filter listing directories and ".log" files.
 */
package service.Utilities;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for saved logs (*.log).
 */
public class DaletLogTypeFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		// Case-sensitive: "trace.LOG" is not shown, while directories stay visible for browsing.
		return f.isDirectory() || f.getName().endsWith(".log");
	}

	@Override
	public String getDescription() {
		return "Log files (*.log)";
	}
}
