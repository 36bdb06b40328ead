/*
 * Tests the Export and Import items of Hosts Management in a fixed order. The setup saves a
 * one-site configuration with a local repository folder. It then writes a second configuration,
 * holding only the Imported site and no repository, to a file for the import tests. Each test arms
 * SiteRig answers for the file chooser and the message dialogs before choosing the menu item. It
 * then checks either the exported file or the configuration the program saved.
 */
package service.siteadmin.maincontrolpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import service.SiteRig;
import service.conf.Configurations;
import service.conf.ConfigurationsPersistentManager;
import service.conf.ConfigurationsService;
import service.conf.GroupInformation;
import service.conf.HostInformation;
import service.siteadmin.GuiTabs.HostsManagementPage;

/**
 * Hosts Management > Export \ Import: export the configuration, import one and restart (last, as
 * the restart is left at its final dialog).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExportImportConfigurationTest {

    /**
     * Absolute, so that File.equals matches the folder the program saves, which compares path
     * strings.
     */
    private static final File REPOSITORY = new File("repository-kept").getAbsoluteFile();

    private static ConfigurationsService confService;
    private static HostsManagementPage page;
    private static File imported;

    @BeforeAll
    static void start() throws Throwable {
        SiteRig.startAdmin();
        confService = SiteRig.get(ConfigurationsService.class);
        page = SiteRig.view().getHostsManagementPage();
        Configurations conf = confService.getConf();
        // Sites are cleared first, so North is the only site and the asserted lists are exact.
        conf.setSites(new HashMap<>());
        conf.addManagedSite(new GroupInformation("North"));
        conf.addManagedHost(new HostInformation("HOST1.SITE.TEST", "", "HOST"), new String[]{"North"});
        conf.setRepositoryDirectory(REPOSITORY);
        confService.setConf(conf);

        // Derived from the service's configuration but given only the Imported site and no
        // repository. It is written only to imported.installerConfig, never through setConf.
        Configurations other = confService.getConf();
        other.setSites(new HashMap<>());
        other.addManagedSite(new GroupInformation("Imported"));
        other.setRepositoryDirectory(null);
        imported = new File("imported.installerConfig").getAbsoluteFile();
        new ConfigurationsPersistentManager(imported).save(other);
        SiteRig.showPage("Main configuration", "Hosts Management");
    }

    private static void exportImport(String item) throws Exception {
        SiteRig.press(page.getExportImportButton());
        SiteRig.choose(item);
    }

    @Test
    @Order(1)
    void exportWritesTheConfigurationWithoutTheRepository() throws Exception {
        File exported = new File("exported").getAbsoluteFile();
        // The chooser is given the path without an extension. The file is read back below with
        // .installerConfig added.
        Future<String> chosen = SiteRig.answer("Save", SiteRig.choosing(exported, true), null);
        Future<String> done = SiteRig.answer("Export configuration", dialog -> { }, "OK");
        exportImport("Export configuration");
        chosen.get(20, TimeUnit.SECONDS);
        assertTrue(done.get(20, TimeUnit.SECONDS).contains("Configuration saved successfully"));
        Configurations written = new ConfigurationsPersistentManager(new File(exported.getPath() + ".installerConfig")).load();
        assertEquals("[HOST1.SITE.TEST]", written.getSiteByName("North").getManagedHosts().values().toString());
        assertNull(written.getRepositoryDirectory());
        // The repository is left out of the written file only; the running configuration still
        // holds it.
        assertEquals(REPOSITORY, confService.getConf().getRepositoryDirectory());
    }

    private static void importChoosing(boolean approve) throws Exception {
        // approve false answers the chooser with the file highlighted but not accepted.
        Future<String> chosen = SiteRig.answer("Open", SiteRig.choosing(imported, approve), null);
        exportImport("Import configuration");
        chosen.get(20, TimeUnit.SECONDS);
    }

    /**
     * Cancel with a file highlighted imports nothing: the program only says the import is aborted.
     */
    @Test
    @Order(2)
    void cancelledImportKeepsTheConfiguration() throws Exception {
        importChoosing(false);
        assertTrue(SiteRig.answer("Import configuration", dialog -> { }, "OK").get(20, TimeUnit.SECONDS).contains("importing configuration is aborted"));
        SiteRig.onEdt(() -> { }); // the OK has been handled
        // An aborted import raises no restart prompt, and the saved sites stay as the setup left
        // them.
        assertNull(SiteRig.findDialog("Restart required"));
        assertEquals("[North]", SiteRig.savedConfiguration().getManagedSites().keySet().toString());
    }

    /**
     * The chosen file replaces the configuration, keeping the local repository folder, and the
     * program restarts.
     */
    @Test
    @Order(3)
    void importReplacesTheConfigurationAndRestarts() throws Exception {
        importChoosing(true);
        // Reuses the restart helper of HostsManagementPresenterTest, which leaves the final
        // restart dialog open.
        HostsManagementPresenterTest.waitForRestart();
        assertEquals("[Imported]", SiteRig.savedConfiguration().getManagedSites().keySet().toString());
        // The repository folder kept before the import survives it, even though the imported file
        // held none.
        assertEquals(REPOSITORY, SiteRig.savedConfiguration().getRepositoryDirectory());
    }
}
