/*
 * Finds an installer executable in one of several injected candidate directories and derives a
 * version string from its file name. getInstallFilePath checks the options in list order and
 * caches the first directory whose prefix/suffix-filtered listing is non-empty. getInstallFileName
 * takes the first filtered entry in that directory. getVersion caches the digits captured between
 * prefix and suffix. Nothing touches the disk until one of these getters is first called, so a
 * missing installer shows up as an exception then rather than at construction.
 */
package service.Utilities.localdisinstallation;

import com.google.inject.Inject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.Utilities.DiskUtilities;
import service.guicemodule.annotations.LocalDaletInatalationDirOptions;

public class LocalDISInstallation {
    
    private static final Logger logger = LoggerFactory.getLogger(LocalDISInstallation.class);
    public static final String FILENAME_PREFIX = "daletInstaller_";
    private final static String FILENAME_SUFFIX = ".exe";
    /**
     * Whole-name pattern with the digits as group 1, e.g. "daletInstaller_512.exe" gives "512".
     */
    private final static String FILENAME_PATTERN = FILENAME_PREFIX + "([0-9]++)" + FILENAME_SUFFIX;
    
    private DiskUtilities diskUtilities = new DiskUtilities();
    private String path;
    private List<String> localDaletInstallationDirOptions;
    private String version;


	@Inject
    private LocalDISInstallation(@LocalDaletInatalationDirOptions List localDaletInstallationDirOptions) {
        this.localDaletInstallationDirOptions = localDaletInstallationDirOptions;
        this.path = null;
    }
    
    public String getInstallFileName() {
        String installFilePath = getInstallFilePath();
        // Uses the cached directory, so it scans only that directory and not the other options.
        String[] content = diskUtilities.getFilteredDirectoryContent(installFilePath, FILENAME_PREFIX, FILENAME_SUFFIX);
        return content[0]; //TODO: if empty place diffrent exeption than array index out of bounds
    }

    public String getInstallFilePath() {
        // A failed search throws before assignment, leaving path null so a later call searches
        // again.
        if (path == null) {
            path = readInstallFilePathFromDisk(localDaletInstallationDirOptions);
        }
        return path;
    }

    /**
     * An empty option list throws at once; otherwise the first directory holding a matching file
     * wins even if later ones also match.
     */
    private String readInstallFilePathFromDisk(List<String> pathOptions) {
        for (String option : pathOptions) {
            if (findInstallation(option))
                return option;
        }
        throw new RuntimeException("Cant find installation file (at:'" + pathOptions); //TODO: define exeption
    }
        
    private boolean findInstallation(String path) {
        boolean ans = true;
        // True only when the filtered listing is both non-null and non-empty.
        String[] content = diskUtilities.getFilteredDirectoryContent(path, FILENAME_PREFIX, FILENAME_SUFFIX);
        if (content == null || content.length == 0)
            ans = false;
       return ans;
    }
    
    public String getVersion() {
        if (version == null) {
            version = readVersionFromSetupFileName();
        }
        return version;
    }
    
    /**
     * The prefix/suffix filter alone lets through names like "daletInstaller_beta.exe"; such a
     * name fails the full match here and is logged and thrown.
     */
    private String readVersionFromSetupFileName() {
        Pattern pattern = Pattern.compile(FILENAME_PATTERN);
        String installFileName = getInstallFileName();
        Matcher matcher = pattern.matcher(installFileName);
        if (!matcher.matches()) {
            String errMsg = "Installation file name does not match pattern :" + FILENAME_PATTERN;
            logger.error(errMsg);
            throw new RuntimeException(errMsg);
        }
        
        return matcher.group(1);
    }
}
