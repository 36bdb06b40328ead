/*
 * Entry point for the site admin tool. It first sets up log4j with a log file named after the
 * local host, then takes the presenter from the global injector and starts the GUI. An optional
 * first argument only chooses the flag passed to startGui.
 */
package service.siteadmin;

import com.dalet.dtk.runtime.LocalHostAddressHelper;
import com.dalet.util.OsIdentifier;

import java.io.File;
import java.net.UnknownHostException;

import javax.swing.UnsupportedLookAndFeelException;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.conf.GlobalInjector;
import service.serviceapi.commons.DaletDirectoryStructure;
import service.siteadmin.maincontrolpanel.DaletSiteAdminPresenter;

public class Main {
    private static final Logger logger = LoggerFactory.getLogger(Main.class);
    private static final String INSTALLER_LOG4J_CONFIG_FILE = "installerXmlLog4j2Config.xml";

    public static void main(String[] args)
            throws ClassNotFoundException, UnsupportedLookAndFeelException, InstantiationException, IllegalAccessException, UnknownHostException {
        //InitLogging;
        String logFileName = "log\\DaletInstallerSiteAdmin@" + LocalHostAddressHelper.getInstance().getPublishOrHostName() + ".log";
        // When the version is 6.0 or higher, the log goes under the installer admin data
        // directory. Otherwise it stays relative to the working directory.
        if (OsIdentifier.getInstance().getWindowsVersion() >= 6.0) {
            logFileName = DaletDirectoryStructure.getDaletInstallerAdminDataDirOnLocalHostForWin7_2008() + File.separator + logFileName;
        }
        // The file name is put in the ThreadContext before Configurator.initialize, so it is
        // already present when the configuration is loaded.
        ThreadContext.put("AgentFile.name", logFileName);
        Configurator.initialize(null, INSTALLER_LOG4J_CONFIG_FILE);

        try {
            DaletSiteAdminPresenter daletSiteAdmin = GlobalInjector.getInstance().getInjector().getInstance(DaletSiteAdminPresenter.class);
            // Only "-fastSplash" as the first argument, in any case, passes false to startGui. Any
            // other first argument, or none, passes true.
            if (args.length > 0 && args[0].equalsIgnoreCase("-fastSplash")) {
                daletSiteAdmin.startGui(false);
            } else {
                daletSiteAdmin.startGui(true);
            }


        } catch (Exception ex) {
            // Failures while getting the presenter or starting the GUI are logged with an empty
            // message and not rethrown, so main returns normally.
            logger.error("", ex);
        }
    }
}
