/*
 * Drives the managed-hosts tree of Hosts Management, with SiteRig services running for host1 and
 * host2. Most tests begin with configure, which unregisters every host from ManagedHostsControl,
 * saves a fresh configuration built from compact entries and registers its hosts again. This keeps
 * the tests independent, except for the credentials test, which must run last. Each test acts
 * through the page's buttons and menus, answering dialogs through futures armed beforehand. It
 * then checks the tree as an outline string, the hosts ManagedHostsControl holds, and the
 * configuration SiteRig reads back as saved.
 */
package service.siteadmin.maincontrolpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import service.SiteRig;
import service.conf.Configurations;
import service.conf.ConfigurationsService;
import service.conf.GroupInformation;
import service.conf.HostInformation;
import service.conf.Users;
import service.siteadmin.GuiTabs.HostsManagementPage;
import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObject;
import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectStatus;
import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectType;
import service.siteadmin.sitecontroller.ManagedHostsControl;
import service.siteadmin.sitecontroller.managedhost.HostOperationManagerIfc;

import tools.credentials.UserCredentials;

/**
 * The Hosts Management jobs on the managed tree: see it, add hosts from the domain tree or by
 * hand, remove them, add and remove sites and groups, and set the default credentials (last, as
 * it ends in the restart).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostsManagementPresenterTest {

    private static ConfigurationsService confService;
    private static ManagedHostsControl control;
    private static HostsManagementPage page;

    @BeforeAll
    static void start() throws Exception {
        SiteRig.startService("host1.site.test");
        SiteRig.startService("host2.site.test");
        SiteRig.startAdmin();
        confService = SiteRig.get(ConfigurationsService.class);
        control = SiteRig.get(ManagedHostsControl.class);
        page = SiteRig.view().getHostsManagementPage();
    }

    /**
     * Saves a configuration with these sites and groups ("site" or "site/group") and these hosts
     * ("site/group:HOST"), known to the program as at its start, then opens the page.
     */
    private static void configure(String... entries) throws Throwable {
        // removeHost is retried until it returns true, with up to 30 s per host, so no host from
        // an earlier test stays registered.
        for (HostInformation host : control.getAllHostNames()) {
            SiteRig.waitFor(() -> control.removeHost(host), 30000);
        }
        Configurations conf = confService.getConf();
        // The sites are replaced by an empty map, so only the entries given here exist afterwards.
        conf.setSites(new HashMap<>());
        for (String entry : entries) {
            // For example, North/Racks:HOST1.SITE.TEST splits into the path [North, Racks] and
            // host HOST1.SITE.TEST; North alone is a site; North/Racks, with no host, is group
            // Racks under [North].
            String[] hostSplit = entry.split(":");
            String[] path = hostSplit[0].split("/");
            if (hostSplit.length > 1) {
                conf.addManagedHost(new HostInformation(hostSplit[1], "", "HOST"), path);
                // The host is also registered with ManagedHostsControl, as the class javadoc says
                // the program knows it at start.
                control.addHost(new HostInformation(hostSplit[1], "", "HOST"));
            } else if (path.length == 1) {
                conf.addManagedSite(new GroupInformation(path[0]));
            } else {
                // The last path segment names the group; the segments before it are its parent
                // path.
                conf.addGroup(path[path.length - 1], Arrays.copyOf(path, path.length - 1));
            }
        }
        confService.setConf(conf);
        SiteRig.showPage("Main configuration", "Hosts Management");
    }

    /**
     * The managed tree as "name[children]", read on the event thread.
     */
    private static String managedTree() {
        String[] text = new String[1];
        try {
            // The tree is read on the event thread, and the one-element array carries the text
            // out. Any exception becomes unchecked so that the method can serve as a waitFor
            // condition.
            SiteRig.onEdt(() -> text[0] = outline(page.getManagedHostsRoot()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return text[0];
    }

    private static void waitForManagedTree(String expected) throws InterruptedException {
        try {
            // On timeout, the AssertionError from waitFor gives way to assertEquals, whose failure
            // message shows both the expected and the actual outline.
            SiteRig.waitFor(() -> expected.equals(managedTree()), 20000);
        } catch (AssertionError e) {
            assertEquals(expected, managedTree());
        }
    }

    private static String outline(TreeNode node) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            text.append(i > 0 ? ", " : "").append(child);
            // Brackets are printed for any non-leaf and for any leaf that is not a host. An empty
            // site or group therefore reads North[], while a host reads as its bare name.
            if (!child.isLeaf() || ((NetworkTreeDataObject) ((DefaultMutableTreeNode) child).getUserObject()).getType() != NetworkTreeDataObjectType.HOST) {
                text.append('[').append(outline(child)).append(']');
            }
        }
        return text.toString();
    }

    private static void selectManaged(String... names) throws Exception {
        SiteRig.onEdt(() -> page.getManagedHostsTree().setSelectionPath(SiteRig.treePath(page.getManagedHostsTree(), names)));
    }

    private static void siteManagement(String item) throws Exception {
        SiteRig.press(page.getSiteManagementButton());
        SiteRig.choose(item);
    }

    private static boolean connected(String host) {
        HostOperationManagerIfc managed = control.getManagedHost(host);
        // A host counts as connected only once its installation data reports an installer version;
        // a null at any step means it has not reported yet.
        return managed != null && managed.getHostInstallationData() != null && managed.getHostInstallationData().getInstallerVersion() != null;
    }

    @Test
    void treeShowsTheSitesGroupsAndHostsOfTheConfiguration() throws Throwable {
        configure("North", "North/Racks", "North/Aisle", "North/Racks:HOST1.SITE.TEST", "North:HOST2.SITE.TEST");
        // Racks was added before Aisle, yet the expected outline lists children by name, with
        // groups and hosts mixed.
        waitForManagedTree("North[Aisle[], HOST2.SITE.TEST, Racks[HOST1.SITE.TEST]]");
    }

    @Test
    void addHostPickedInTheDomainTree() throws Throwable {
        configure("North");
        DefaultMutableTreeNode domains = page.getDomainsHostsRoot();
        // Waits for the program's own domain search to end, so that it does not replace the nodes
        // built below.
        SiteRig.waitFor(() -> ((NetworkTreeDataObject) domains.getUserObject()).getStatus() != NetworkTreeDataObjectStatus.SEARCHING, 30000);
        // A domain tree holding only host2 in site.test is built by hand and selected. updateUI
        // makes the tree show the replaced nodes.
        DefaultMutableTreeNode host = new DefaultMutableTreeNode(new NetworkTreeDataObject("host2", NetworkTreeDataObjectStatus.READY, NetworkTreeDataObjectType.HOST, "site.test"));
        SiteRig.onEdt(() -> {
            DefaultMutableTreeNode domain = new DefaultMutableTreeNode(new NetworkTreeDataObject("site.test", NetworkTreeDataObjectStatus.READY, NetworkTreeDataObjectType.DOMAIN, ""));
            domains.removeAllChildren();
            domains.add(domain);
            domain.add(host);
            page.getDomainHostsTree().updateUI();
            page.getDomainHostsTree().setSelectionPath(SiteRig.treePath(page.getDomainHostsTree(), "site.test", "host2"));
        });
        selectManaged("North");
        SiteRig.press(page.getAddHostToManagedHostsListBtn());
        SiteRig.waitFor(() -> connected("host2.site.test"), 30000);
        waitForManagedTree("North[HOST2.SITE.TEST]");
        // The short name picked in the tree is saved under host2.site.test, while the tree shows
        // the name upper-cased.
        assertEquals("[host2.site.test]", SiteRig.savedConfiguration().getSiteByName("North").getManagedHosts().keySet().toString());
    }

    /**
     * A name that resolves only without a dot is listed back; the user removes it and the rest are
     * added by their DNS names.
     */
    @Test
    void addHostsByHandAfterTheWrongNameIsListedBack() throws Throwable {
        configure("North");
        selectManaged("North");
        // Three lines are entered. The first answer only types and confirms; the program then
        // lists back the lines it cannot use.
        Future<String> entered = SiteRig.answer("Add new host", dialog -> hostsText(dialog).setText("host1@site.test\nHOST1\n127.0.0.2"), "OK");
        siteManagement("Add Host Manually");
        entered.get(20, TimeUnit.SECONDS);
        String wrong = SiteRig.answer("Illegal host details", dialog -> { }, "OK").get(20, TimeUnit.SECONDS);
        // Only HOST1 is listed back, so the other two lines were accepted.
        assertTrue(wrong.contains("HOST1\n") && !wrong.contains("host1@") && !wrong.contains("127.0.0.2"), wrong);
        // The dialog opens again, and the listed-back name is left out of the text typed this
        // time.
        SiteRig.answer("Add new host", dialog -> hostsText(dialog).setText("host1@site.test\n127.0.0.2"), "OK").get(20, TimeUnit.SECONDS);
        SiteRig.waitFor(() -> connected("host1.site.test") && connected("host2.site.test"), 30000);
        waitForManagedTree("North[host1.site.test, host2.site.test]");
        assertEquals(2, SiteRig.savedConfiguration().getSiteByName("North").getManagedHosts().size());
    }

    private static JTextArea hostsText(JDialog dialog) {
        return SiteRig.components(dialog, JTextArea.class).get(0);
    }

    @Test
    void aHostAlreadyManagedIsRefused() throws Throwable {
        configure("North", "North:HOST1.SITE.TEST");
        selectManaged("North");
        // Both answers are armed before the menu item, so the entry dialog and then the refusal
        // are each answered in turn.
        SiteRig.answer("Add new host", dialog -> hostsText(dialog).setText("host1@site.test"), "OK");
        Future<String> refused = SiteRig.answer("Can't add hosts", dialog -> { }, "OK");
        siteManagement("Add Host Manually");
        assertTrue(refused.get(20, TimeUnit.SECONDS).contains("already appear in managed hosts"));
        waitForManagedTree("North[HOST1.SITE.TEST]");
        assertEquals(1, SiteRig.savedConfiguration().getSiteByName("North").getManagedHosts().size());
    }

    /**
     * A managed host is found under its DNS name by its short name, and a host whose name only
     * begins with or holds that short name is not taken for it.
     */
    @Test
    void aManagedHostIsFoundByItsOwnShortNameOnly() throws Throwable {
        configure("North", "North:HOST2.SITE.TEST");
        // Adding the short name host2 returns the host already managed as host2.site.test instead
        // of registering a new one.
        assertSame(control.getManagedHost("host2.site.test"), control.addHost(new HostInformation("host2", "", "HOST")));
        // HOST20 begins with the short name and EDITHOST2 holds it; both are added as hosts of
        // their own.
        control.addHost(new HostInformation("HOST20.SITE.TEST", "", "HOST"));
        control.addHost(new HostInformation("EDITHOST2.SITE.TEST", "", "HOST"));
        control.removeHost(new HostInformation("HOST2.SITE.TEST", "", "HOST"));
        // With HOST2.SITE.TEST removed, neither remaining host is found as HOST2, and the name
        // normalizes to itself.
        assertFalse(control.containsHost("HOST2"));
        assertEquals("HOST2", control.normalizeHostName("HOST2"));
    }

    @Test
    void removeSelectedHost() throws Throwable {
        configure("North", "North:HOST1.SITE.TEST", "North:HOST2.SITE.TEST");
        selectManaged("North", "HOST2.SITE.TEST");
        SiteRig.press(page.getRemoveHostToManagedHostsListBtn());
        SiteRig.waitFor(() -> control.getManagedHost("host2.site.test") == null, 10000);
        waitForManagedTree("North[HOST1.SITE.TEST]");
        assertEquals("[HOST1.SITE.TEST]", SiteRig.savedConfiguration().getSiteByName("North").getManagedHosts().values().toString());
    }

    @Test
    void addSite() throws Throwable {
        configure();
        // With nothing selected, Add Site adds a site; OK on the dialog's default name gives
        // Site1.
        SiteRig.onEdt(page.getManagedHostsTree()::clearSelection);
        Future<String> name = SiteRig.answer("Add new Site", dialog -> { }, "OK");
        siteManagement("Add Site");
        name.get(20, TimeUnit.SECONDS);
        waitForManagedTree("Site1[]");
        assertEquals("[Site1]", SiteRig.savedConfiguration().getManagedSites().keySet().toString());
    }

    @Test
    void removeSiteWithItsHostsAndTheHostsOfItsGroups() throws Throwable {
        configure("North", "North/Racks", "South", "North:HOST1.SITE.TEST", "North/Racks:HOST2.SITE.TEST");
        selectManaged("North");
        Future<String> confirm = SiteRig.answer("Confirm sites removal", dialog -> { }, "OK");
        siteManagement("Remove Selected Site(s)");
        confirm.get(20, TimeUnit.SECONDS);
        // Both the host directly under North and the one in its group Racks must be dropped from
        // ManagedHostsControl.
        SiteRig.waitFor(() -> control.getManagedHost("host1.site.test") == null && control.getManagedHost("host2.site.test") == null, 10000);
        waitForManagedTree("South[]");
        assertEquals("[South]", SiteRig.savedConfiguration().getManagedSites().keySet().toString());
    }

    @Test
    void addGroup() throws Throwable {
        configure("North");
        selectManaged("North");
        // Confirming the dialog unchanged is expected to add a group named Group1 under the
        // selected site.
        Future<String> name = SiteRig.answer("Add new group", dialog -> { }, "OK");
        siteManagement("Add Group");
        name.get(20, TimeUnit.SECONDS);
        waitForManagedTree("North[Group1[]]");
        assertEquals("[Group1]", SiteRig.savedConfiguration().getSiteByName("North").getSubGroups().keySet().toString());
    }

    @Test
    void removeGroupWithItsHosts() throws Throwable {
        configure("North", "North/Racks", "North/Aisle", "North/Racks:HOST1.SITE.TEST");
        selectManaged("North", "Racks");
        Future<String> confirm = SiteRig.answer("Confirm groups removal", dialog -> { }, "OK");
        siteManagement("Remove Selected Group(s)");
        confirm.get(20, TimeUnit.SECONDS);
        SiteRig.waitFor(() -> control.getManagedHost("host1.site.test") == null, 10000);
        waitForManagedTree("North[Aisle[]]");
        assertEquals("[Aisle]", SiteRig.savedConfiguration().getSiteByName("North").getSubGroups().keySet().toString());
    }

    @Test
    void siteAndGroupNamesWithASlashAreRefused() throws Throwable {
        configure("North");
        SiteRig.onEdt(page.getManagedHostsTree()::clearSelection);
        // The site name is refused without any further dialog being answered, so the test goes
        // straight on to the group.
        Future<String> site = SiteRig.answer("Add new Site", dialog -> nameField(dialog).setText("South/East"), "OK");
        siteManagement("Add Site");
        site.get(20, TimeUnit.SECONDS);
        selectManaged("North");
        Future<String> group = SiteRig.answer("Add new group", dialog -> nameField(dialog).setText("Racks/1"), "OK");
        siteManagement("Add Group");
        group.get(20, TimeUnit.SECONDS);
        SiteRig.onEdt(() -> { }); // the OK has been handled
        // Neither name was added: the tree and the saved configuration still hold North alone,
        // with no group.
        waitForManagedTree("North[]");
        assertEquals("[North]", SiteRig.savedConfiguration().getManagedSites().keySet().toString());
        assertTrue(SiteRig.savedConfiguration().getSiteByName("North").getSubGroups().isEmpty());
    }

    private static JTextField nameField(JDialog dialog) {
        return SiteRig.components(dialog, JTextField.class).get(0);
    }

    /**
     * Answers "Application must restart" and waits for the restart from the jar to be tried. Tests
     * do not run from a jar, so it stops at "failed to auto-restart", which is left open: its OK
     * would end the JVM.
     */
    static void waitForRestart() throws Exception {
        assertTrue(SiteRig.answer("Restart required", dialog -> { }, "OK").get(20, TimeUnit.SECONDS).contains("Application must restart"));
        // The failure message opens under the same dialog title, so the wait checks the text of
        // whichever dialog is found under that title.
        SiteRig.waitFor(() -> SiteRig.findDialog("Restart required") != null
                && SiteRig.texts(SiteRig.findDialog("Restart required")).contains("failed to auto-restart"), 20000);
    }

    /**
     * The new default credentials are saved, then the program restarts itself.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void setDefaultCredentialsSavesThemAndRestarts() throws Throwable {
        // Runs last because its @Order of Integer.MAX_VALUE sorts after the default order of the
        // unannotated tests, and it ends at the open restart dialog.
        configure("North");
        selectManaged("North");
        Future<String> credentials = SiteRig.answer("Enter default user name and password", SiteRig.typing("admin@site.test", "secret"), "OK");
        siteManagement("Set Default Credentials");
        credentials.get(20, TimeUnit.SECONDS);
        waitForRestart();
        // Read back from the saved configuration after the restart was tried. The Users helpers
        // pick the admin entry out of the list.
        List<UserCredentials> users = SiteRig.savedConfiguration().getCredentials().getDefaultUsers();
        assertEquals("admin@site.test", Users.getAdminUserName(users));
        assertEquals("secret", Users.getAdminPassword(users));
    }
}
