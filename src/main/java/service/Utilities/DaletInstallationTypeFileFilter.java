package service.Utilities;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for setup files that the local repository lists: the same two name
 * prefixes and ".exe" suffix that RepositoryManager accepts.
 */
public class DaletInstallationTypeFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		// Directories pass so the user can navigate to the setup files.
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		// Case-sensitive: "DaletPlus_5.1.EXE" is rejected.
		return (name.startsWith("DaletGalaxy_") || name.startsWith("DaletPlus_")) && name.endsWith(".exe");
	}

	@Override
	public String getDescription() {
		return "Installation setup files (DaletGalaxy_*.exe, DaletPlus_*.exe)";
	}
}
