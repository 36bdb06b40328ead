package service.serviceapi.commons;

import java.io.File;

/**
 * Well-known directories of the installer tools on the local machine.
 */
public final class DaletDirectoryStructure {

    private DaletDirectoryStructure() {
    }

    /**
     * The admin tool's machine-wide data directory (under ProgramData, Windows 6.0 and later). The
     * callers create it lazily.
     */
    public static String getDaletInstallerAdminDataDirOnLocalHostForWin7_2008() {
        String programData = System.getenv("ProgramData");
        // Without the ProgramData variable, e.g. off Windows, the user's home directory is used
        // instead.
        if (programData == null) {
            programData = System.getProperty("user.home");
        }
        // Example: "C:\ProgramData\InstallerSiteAdmin" on Windows.
        return programData + File.separator + "InstallerSiteAdmin";
    }
}
