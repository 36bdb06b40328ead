/*
 * Drives the Main Control Panel's version, licence, DSN, distribution and monitoring jobs through
 * buttons, menus and dialogs, and checks the results on the admin's host operation managers for
 * HOST1 and HOST2. The class setup starts both services and the admin, and points the repository
 * manager at a temporary folder. It also collects info notifications into infos, then registers
 * and connects both hosts and waits for their installation data. The hosts are shared by all
 * tests, so each test uses version ids of its own, and install skips anything already present. The
 * helpers open, reply and waitUntil press a button and pick a menu path, answer the dialog that
 * opens, and poll until the hosts are free.
 */
package service.siteadmin.maincontrolpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.params.provider.Arguments.arguments;
import static service.SiteRig.HOST1;
import static service.SiteRig.HOST2;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.bushe.swing.event.EventService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import service.SiteRig;
import service.conf.HostInformation;
import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.InstallationConfigurationState;
import service.serviceapi.ModulesDeployment;
import service.serviceapi.notifications.DaletInstallationInfoNotificationBase;
import service.serviceapi.notifications.addinsallation.AddDaletInstallationErrorNotification;
import service.siteadmin.GuiTabs.MainControlPanelPage;
import service.siteadmin.repository.RepositoryManager;
import service.siteadmin.sitecontroller.ManagedHostsControl;
import service.siteadmin.sitecontroller.managedhost.HostOperationManagerIfc;

/**
 * The version, licence and distribution jobs of the Main Control Panel, clicked as a user does,
 * against two hosts with an installer service stand-in each and setups in a repository folder of
 * the test's own. Each test works on versions of its own.
 */
class VersionJobsTest {

    /**
     * Milliseconds, the limit for every waitUntil and notification wait.
     */
    private static final long TIMEOUT = 30000;

    /**
     * Static, so one folder serves the whole class; JUnit creates it before startSite runs.
     */
    @TempDir
    static Path repository;

    private static MainControlPanelPage page;
    private static RepositoryManager repositoryManager;
    /**
     * Insertion order is kept, so loops over hosts, and onHosts with no names, visit HOST1 before
     * HOST2.
     */
    private static final Map<String, HostOperationManagerIfc> hosts = new LinkedHashMap<>();
    /** "host: message" of every info notification that reached the admin. */
    private static final List<String> infos = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startSite() throws Exception {
        SiteRig.startService("host1.site.test");
        SiteRig.startService("host2.site.test");
        SiteRig.startAdmin();
        SiteRig.showPage("Operations & Status", "Main Control Panel");
        page = SiteRig.page();
        repositoryManager = SiteRig.get(RepositoryManager.class);
        // Setup files that setupFile creates land in the folder the admin lists and installs from.
        repositoryManager.setRepositoryDirectory(repository.toString());
        // Strongly subscribed, because the lambda has no other reference, and a weakly held
        // subscriber could be collected and stop recording.
        SiteRig.get(EventService.class).subscribeStrongly(DaletInstallationInfoNotificationBase.class, notification -> infos.add(
                ((DaletInstallationInfoNotificationBase) notification).getHostname() + ": "
                        + ((DaletInstallationInfoNotificationBase) notification).getInfoMessage()));
        for (String name : new String[] { HOST1, HOST2 }) {
            // Both hosts are added and connected here, so the tests need not wait for the admin to
            // connect on its own.
            HostOperationManagerIfc host = SiteRig.get(ManagedHostsControl.class).addHost(new HostInformation(name, "", "HOST"));
            host.connectToDis(-1, -1);
            hosts.put(name, host);
        }
        // Once this holds, state and configuration can read getHostInstallationData without
        // meeting null data.
        waitUntil(host -> host.getHostInstallationData() != null && host.getHostInstallationData().getInstallerVersion() != null, HOST1, HOST2);
    }

    /**
     * The first activation has none to switch from, the second switches; the service stand-in keeps
     * no logs, so the answer about the old version's logs is given but not checked.
     */
    @Test
    void activatesAVersionThenSwitchesToAnother() throws Exception {
        // Both versions go on both hosts, so the first activation has nothing active to switch
        // from and the second has 201 to switch from.
        install("5.0", 201, HOST1, HOST2);
        install("5.0", 202, HOST1, HOST2);
        SiteRig.selectHosts(HOST1, HOST2);

        activate("5.0 (201)", "No");
        waitUntil(host -> state(host, 201) == DaletInstallationState.ACTIVE, HOST1, HOST2);
        activate("5.0 (202)", "Yes");
        // Switching must leave the old version installed, not removed.
        waitUntil(host -> state(host, 202) == DaletInstallationState.ACTIVE && state(host, 201) == DaletInstallationState.INSTALLED,
                HOST1, HOST2);
    }

    @Test
    void addsAVersionFromTheRepository() throws Exception {
        // Only the file is put in place; unlike install, nothing is added to the hosts here.
        setupFile("5.1", 301);
        SiteRig.selectHosts(HOST1, HOST2);
        installAllAgents(true);

        // The menu lists the setup by its file name without .exe, then offers a version to
        // configure from, or not to.
        open(page.getAddVersionButton(), "DaletPlus_5.1_301_English_x64", "Do not configure");
        waitUntil(host -> state(host, 301) == DaletInstallationState.INSTALLED, HOST1, HOST2);
        waitUntil(host -> host.getHostInstallationData().getInstallationDescriptor(301).isNeedInstallJava(), HOST1, HOST2);
    }

    @Test
    void addsAVersionConfiguredFromAnInstalledOne() throws Exception {
        install("5.2", 401, HOST1, HOST2);
        // The key is set on 401 before the add, so that choosing 5.2 (401) as the source must
        // carry KEY-401 over to 402.
        onHosts(host -> host.setClientLicense(401, "KEY-401"));
        setupFile("5.3", 402);
        SiteRig.selectHosts(HOST1, HOST2);
        installAllAgents(false);

        open(page.getAddVersionButton(), "DaletPlus_5.3_402_English_x64", "5.2 (401)");
        waitUntil(host -> state(host, 402) != null && "KEY-401".equals(configuration(host, 402).getClientLicenseKey()), HOST1, HOST2);
        assertFalse(hosts.get(HOST1).getHostInstallationData().getInstallationDescriptor(402).isNeedInstallJava());
    }

    /**
     * The service refuses to delete an active version, so this passes only if the admin
     * deactivates it first.
     */
    @Test
    void removesTheActiveVersionDeactivatingItFirst() throws Exception {
        install("5.4", 501, HOST1, HOST2);
        // Activated straight through the host manager, so that only the removal goes through the
        // panel.
        onHosts(host -> host.complexActivateDaletInstallation(501, false));
        waitUntil(host -> state(host, 501) == DaletInstallationState.ACTIVE, HOST1, HOST2);
        SiteRig.selectHosts(HOST1, HOST2);

        open(page.getRemoveVersionButton(), "5.4 (501)");
        // The confirmation needs no input, only OK.
        reply("Remove dalet version 501", dialog -> { }, "OK");
        waitUntil(host -> state(host, 501) == null, HOST1, HOST2);
    }

    @Test
    void configuresAVersionFromAnotherCompletingThenOverriding() throws Exception {
        install("6.0", 601, HOST1, HOST2);
        install("6.0", 602, HOST1, HOST2);
        // 601 has both a client and a server key, while 602 has only its own client key.
        onHosts(host -> host.setClientLicense(601, "FROM"));
        onHosts(host -> host.setServerLicense(601, "SERVER"));
        onHosts(host -> host.setClientLicense(602, "OWN"));
        SiteRig.selectHosts(HOST1, HOST2);

        // Answering No completes without overriding: 602 gets the SERVER key it lacked, but keeps
        // its client key OWN.
        configure("6.0 (602)", "6.0 (601)", "No");
        waitUntil(host -> "SERVER".equals(configuration(host, 602).getServerLicenseKey()), HOST1, HOST2);
        assertEquals("OWN", configuration(HOST1, 602).getClientLicenseKey());
        // Answering Yes overrides, so 602's client key OWN is replaced by FROM from 601.
        configure("6.0 (602)", "6.0 (601)", "Yes");
        waitUntil(host -> "FROM".equals(configuration(host, 602).getClientLicenseKey()), HOST1, HOST2);
    }

    @Test
    void closingTheConfigureDialogConfiguresNothing() throws Exception {
        install("6.1", 701, HOST1);
        install("6.1", 702, HOST1);
        onHosts(host -> host.setClientLicense(701, "FROM"), HOST1);
        SiteRig.selectHosts(HOST1);

        open(page.getConfigureVersionButton(), "6.1 (702)", "6.1 (701)");
        // Closes the dialog through its window close event and presses no button, hence null.
        reply("Configure Dalet v.702", dialog -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)), null);
        // refused if a configure had been started, and rereads what the host has
        hosts.get(HOST1).refreshHostInstallaitonData().get();
        // Had 701 been copied, the key would read FROM; null shows that nothing was configured.
        assertNull(configuration(HOST1, 702).getClientLicenseKey());
    }

    @Test
    void setsTheClientLicenceKey() throws Exception {
        install("6.2", 801, HOST1, HOST2);
        SiteRig.selectHosts(HOST1, HOST2);

        open(page.getConfigureClientLicenseButton(), "6.2 (801)");
        // The dialog's first text field takes the key.
        reply("Enter Client license key", dialog -> SiteRig.components(dialog, JTextField.class).get(0).setText("CLIENT-801"), "OK");
        waitUntil(host -> "CLIENT-801".equals(configuration(host, 801).getClientLicenseKey()), HOST1, HOST2);
    }

    /**
     * Each entry gives the type word used in the dialog title and in the key, the button that
     * opens the job, and the getter that reads the key back.
     */
    static Stream<Arguments> complexLicences() {
        return Stream.of(
                arguments("Server", (Function<MainControlPanelPage, JButton>) MainControlPanelPage::getSetServerLicenseKeyButton,
                        (Function<InstallationConfigurationState, String>) InstallationConfigurationState::getServerLicenseKey),
                arguments("oneCut", (Function<MainControlPanelPage, JButton>) MainControlPanelPage::getSetOneCutLicenseButton,
                        (Function<InstallationConfigurationState, String>) InstallationConfigurationState::getOneCutLicenseKey),
                arguments("WebService", (Function<MainControlPanelPage, JButton>) MainControlPanelPage::getSetWebServiceLicenseButton,
                        (Function<InstallationConfigurationState, String>) InstallationConfigurationState::getWebServiceLicenseKey),
                arguments("Dispatch", (Function<MainControlPanelPage, JButton>) MainControlPanelPage::getSetDispatchServerLicenseButton,
                        (Function<InstallationConfigurationState, String>) InstallationConfigurationState::getDispatchLicenseKey));
    }

    /**
     * Each host's row of the dialog gets a key of its own.
     */
    @ParameterizedTest
    @MethodSource("complexLicences")
    void setsAServerOneCutWebServiceOrDispatchLicenceKeyPerHost(String type, Function<MainControlPanelPage, JButton> button,
            Function<InstallationConfigurationState, String> key) throws Exception {
        install("6.3", 901, HOST1, HOST2);
        SiteRig.selectHosts(HOST1, HOST2);

        open(button.apply(page), "6.3 (901)");
        reply("Set " + type + " license key", dialog -> {
            JTable table = SiteRig.components(dialog, JTable.class).get(0);
            for (int row = 0; row < table.getRowCount(); row++) {
                // Column 0 holds the row's host name and column 3 the key, so on HOST1 with type
                // Server the key becomes Server@ followed by HOST1's name.
                table.setValueAt(type + "@" + table.getValueAt(row, 0), row, 3);
            }
        }, "OK");
        // The key is rebuilt from the host's own name, so it matches only if the dialog rows
        // showed the same names.
        waitUntil(host -> (type + "@" + host.getHostInformation().getHostName()).equals(key.apply(configuration(host, 901))), HOST1, HOST2);
    }

    /**
     * The service refuses a DSN with an empty server name, so only the complete one is reported
     * created.
     */
    @Test
    void createsADsnAndRefusesOneWithAnEmptyField() throws Exception {
        SiteRig.selectHosts(HOST1);

        // The server name is empty, so the service is expected to refuse this one.
        createDsn("DSN_NO_SERVER", "");
        // Waits for the first request to finish before sending the second, so the two do not
        // overlap on HOST1.
        waitUntilFree(HOST1);
        createDsn("DSN_COMPLETE", "sqlserver");
        // Infos are stored as host: message, so the prefix ties the report to HOST1.
        SiteRig.waitFor(() -> infos.stream().anyMatch(info -> info.startsWith(HOST1) && info.contains("DSN_COMPLETE")), TIMEOUT);
        // This is checked only after the complete DSN was reported, by which time the refused
        // request had already ended.
        assertEquals(0, infos.stream().filter(info -> info.contains("DSN_NO_SERVER")).count());
    }

    /**
     * A server on for one host only shows ticked ("some hosts") and OK then turns it on for both;
     * a server off on both stays unticked and off.
     */
    @Test
    void mergesTheApplicationServersDistributionOfTwoHosts() throws Exception {
        install("7.0", 1001, HOST1, HOST2);
        // The server names HOST1 reports for 1001; whichever the key iterator returns first
        // becomes the one turned on.
        Map<String, Integer> servers = hosts.get(HOST1).getModulesDistribution(1001).getApplicationServers();
        String server = servers.keySet().iterator().next();
        ModulesDeployment oneServerOn = new ModulesDeployment();
        oneServerOn.getApplicationServers().put(server, 1);
        // Only HOST1 gets the new deployment, which lists just that server at 1; HOST2 keeps what
        // install gave it.
        hosts.get(HOST1).setModulesDistribution(1001, oneServerOn);
        SiteRig.selectHosts(HOST1, HOST2);

        Map<String, Boolean> shown = new HashMap<>();
        open(page.getSetApplicationServersDistributionButton(), "7.0 (1001)");
        reply("Set Application Servers Distribution", dialog -> {
            JTable table = SiteRig.components(dialog, JTable.class).get(0);
            for (int row = 0; row < table.getRowCount(); row++) {
                // Records the tick shown in column 1 for each server name in column 0.
                shown.put((String) table.getValueAt(row, 0), (Boolean) table.getValueAt(row, 1));
            }
        }, "OK");

        Map<String, Boolean> expectedShown = new HashMap<>();
        Map<String, Integer> expected = new HashMap<>();
        // For example, with servers A and B and A chosen, the expected dialog shows A true and B
        // false, and each host ends with A at 1 and B at 0.
        for (String name : servers.keySet()) {
            expectedShown.put(name, name.equals(server));
            expected.put(name, name.equals(server) ? 1 : 0);
        }
        assertEquals(expectedShown, shown);
        // After OK, both hosts must hold the same map, so HOST2 has gained the server as well.
        for (HostOperationManagerIfc host : hosts.values()) {
            assertEquals(expected, host.getModulesDistribution(1001).getApplicationServers());
        }
    }

    /**
     * Each host lists a server the other does not; the dialog still opens.
     */
    @Test
    void opensTheApplicationServersDistributionOfHostsListingDifferentServers() throws Exception {
        install("7.3", 1301, HOST1, HOST2);
        for (String name : new String[] { HOST1, HOST2 }) {
            ModulesDeployment own = new ModulesDeployment();
            // Each host gets a server name built from its own name, so the two lists share no
            // entry.
            own.getApplicationServers().put("Only on " + name, 1);
            hosts.get(name).setModulesDistribution(1301, own);
        }
        SiteRig.selectHosts(HOST1, HOST2);

        open(page.getSetApplicationServersDistributionButton(), "7.3 (1301)");
        // Cancel changes nothing; the test passes if the dialog was found and answered.
        reply("Set Application Servers Distribution", dialog -> { }, "Cancel");
    }

    @Test
    void anInstallationErrorWithoutMessageTextIsTaken() {
        // new Exception() has no message, so getMessage returns null; the test passes if onEvent
        // does not throw on it.
        SiteRig.get(DaletInstallerAdminNotificationProcessor.class)
                .onEvent(new AddDaletInstallationErrorNotification(this, 1, HOST1, new Exception()));
    }

    @Test
    void setsTheClientPluginsOfTheFirstHostOnEverySelectedHost() throws Exception {
        install("7.1", 1101, HOST1, HOST2);
        SiteRig.selectHosts(HOST1, HOST2);

        String[] plugin = new String[1];
        open(page.getSetDaletPlusClientPluginsDistributionButton(), "7.1 (1101)");
        reply("Set Client Applications Distribution", dialog -> {
            JTable table = SiteRig.components(dialog, JTable.class).get(0);
            // Reads the plugin name of the table's first row and ticks it in column 1.
            plugin[0] = (String) table.getValueAt(0, 0);
            table.setValueAt(true, 0, 1);
        }, "OK");

        for (HostOperationManagerIfc host : hosts.values()) {
            // The tick has to reach every selected host, not only the one the rows came from.
            assertEquals(1, host.getModulesDistribution(1101).getClientPlugins().get(plugin[0]));
        }
    }

    @Test
    void startsTheMonitoringOfTheSelectedHosts() throws Exception {
        install("7.2", 1201, HOST1, HOST2);
        SiteRig.selectHosts(HOST1, HOST2);

        open(page.getStartNSClientButton(), "7.2 (1201)");
        reply("Set Dalet Monitored hosts", dialog -> { }, "OK");
        // Every host needs its own report, one that starts with its name and mentions 1201
        // started.
        SiteRig.waitFor(() -> hosts.keySet().stream().allMatch(
                host -> infos.stream().anyMatch(info -> info.startsWith(host) && info.contains("1201 started"))), TIMEOUT);
    }

    /**
     * Presses the button and picks the entry the menu it shows offers under these texts.
     */
    private static void open(JButton button, String... menuPath) throws Exception {
        SiteRig.press(button);
        SiteRig.choose(menuPath);
    }

    /**
     * Answers the dialog the last press opened, then returns once the code that opened it has gone
     * on to its end.
     */
    private static void reply(String titlePart, Consumer<JDialog> fill, String buttonText) throws Exception {
        // Gives up after 20 seconds if the dialog was not answered or the job did not end.
        SiteRig.answer(titlePart, fill, buttonText).get(20, TimeUnit.SECONDS);
        SiteRig.onEdt(() -> { });
    }

    private static void installAllAgents(boolean tick) throws Exception {
        // The Install All Agents control is found by its text in the panel and set on the event
        // thread.
        SiteRig.onEdt(() -> SiteRig.findButton(page.getMainControlPanelPage(), "Install All Agents").setSelected(tick));
    }

    private static void activate(String version, String removeLogs) throws Exception {
        open(page.getSetActiveVersionButton(), version);
        // The activation warning's buttons are Yes and No, and removeLogs picks one of them.
        reply("Warning", dialog -> { }, removeLogs);
    }

    private static void configure(String version, String fromVersion, String override) throws Exception {
        open(page.getConfigureVersionButton(), version, fromVersion);
        // Like removeLogs, override is the text of the button to press.
        reply("Configure Dalet", dialog -> { }, override);
    }

    private static void createDsn(String name, String server) throws Exception {
        SiteRig.press(page.getCreateDSNOnRemoteButton());
        reply("Enter DSN Details", dialog -> {
            // Text fields in the order the dialog holds them: name, then server, then a third
            // field that always gets media.
            List<JTextField> fields = SiteRig.components(dialog, JTextField.class);
            fields.get(0).setText(name);
            fields.get(1).setText(server);
            fields.get(2).setText("media");
        }, "OK");
    }

    /**
     * Puts a blank setup file of this version in the local repository, unless it is there.
     */
    private static void setupFile(String version, long id) throws Exception {
        // The version and id are joined into the setup name; for example, 5.1 and 301 give the
        // name that addsAVersionFromTheRepository picks from the menu without .exe.
        Path setup = repository.resolve("DaletPlus_" + version + "_" + id + "_English_x64.exe");
        // Files.createFile throws if the file exists, so calling again with the same version does
        // not fail.
        if (!Files.exists(setup)) {
            Files.createFile(setup);
        }
    }

    /**
     * Adds the version on these hosts the way the Add Version job does, unless it is there.
     */
    private static void install(String version, long id, String... hostNames) throws Exception {
        setupFile(version, id);
        String fileName = "DaletPlus_" + version + "_" + id + "_English_x64.exe";
        for (String hostName : hostNames) {
            // A host that already lists the id is skipped, so repeated installs do not add the
            // same version twice.
            if (state(hosts.get(hostName), id) == null) {
                hosts.get(hostName).addDaletInstallation(repositoryManager.fullSetupFullPath(fileName),
                        repositoryManager.getVersionDecriptor(fileName));
            }
        }
        // Waits on every named host, even one that was skipped, since an earlier add may still be
        // running there.
        waitUntil(host -> state(host, id) != null, hostNames);
    }

    /**
     * Unlike Consumer, this lets the lambdas call host methods that throw checked exceptions.
     */
    private interface HostAction {
        void run(HostOperationManagerIfc host) throws Exception;
    }

    /**
     * Runs the action on each host (all hosts if none is named) and waits until the host is free.
     */
    private static void onHosts(HostAction action, String... hostNames) throws Exception {
        // With no names given, all hosts are used, in insertion order.
        for (String hostName : hostNames.length > 0 ? hostNames : hosts.keySet().toArray(new String[0])) {
            action.run(hosts.get(hostName));
            // Each host must be free before the next one is acted on, so the actions do not
            // overlap.
            waitUntilFree(hostName);
        }
    }

    /**
     * Waits until the condition holds on each named host and no operation runs there.
     */
    private static void waitUntil(Predicate<HostOperationManagerIfc> condition, String... hostNames) throws InterruptedException {
        // Requiring no running task as well means later reads see the finished result of an
        // operation, not data from partway through it.
        SiteRig.waitFor(() -> Stream.of(hostNames).map(hosts::get).allMatch(host -> condition.test(host) && !host.hasRunningTask()), TIMEOUT);
    }

    private static void waitUntilFree(String... hostNames) throws InterruptedException {
        // The condition is always true, so only the running tasks are waited for.
        waitUntil(host -> true, hostNames);
    }

    private static DaletInstallationState state(HostOperationManagerIfc host, long id) {
        // A null descriptor means the id is not on the host, and callers such as install and the
        // removal test take a null state to mean absent.
        DaletInstallationDescriptor descriptor = host.getHostInstallationData().getInstallationDescriptor(id);
        return descriptor == null ? null : descriptor.getState();
    }

    private static InstallationConfigurationState configuration(HostOperationManagerIfc host, long id) {
        // The descriptor is read without a null check, so the id must already be on the host.
        return host.getHostInstallationData().getInstallationDescriptor(id).getConfigurationState();
    }

    private static InstallationConfigurationState configuration(String hostName, long id) {
        return configuration(hosts.get(hostName), id);
    }
}
