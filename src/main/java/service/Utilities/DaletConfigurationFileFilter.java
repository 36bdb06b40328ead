/*
 * Swing file-chooser filter that keeps directories visible for browsing and shows files ending in
 * ".installerConfig".
 */
package service.Utilities;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for exported site configurations (*.installerConfig).
 */
public class DaletConfigurationFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		// The suffix test is case-sensitive, so "site.INSTALLERCONFIG" is hidden.
		return f.isDirectory() || f.getName().endsWith(".installerConfig");
	}

	@Override
	public String getDescription() {
		return "Installer configuration (*.installerConfig)";
	}
}
