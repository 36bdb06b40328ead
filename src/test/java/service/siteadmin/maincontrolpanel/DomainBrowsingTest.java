/*
 * Starts an in-memory LDAP directory through DomainDirectoryMain on a free local port. It sets
 * site.test as the user's DNS domain and saves a default admin before the admin GUI opens. Tests
 * drive the Network tree with synthetic mouse events and the Refresh, Credentials and Site
 * Management buttons, answering dialogs through SiteRig. Results are read back from tree nodes
 * flattened into strings, from dialog tables, or from the saved Configurations. All tests share
 * one directory, one page and one tree set up once for the class.
 */
package service.siteadmin.maincontrolpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import service.SiteRig;
import service.conf.Configurations;
import service.conf.ConfigurationsService;
import service.conf.MachineCredential;
import service.siteadmin.GuiTabs.HostsManagementPage;
import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObject;
import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectStatus;

import stubs.directory.DomainDirectoryMain;

import tools.credentials.UserCredentials;
import tools.nettools.NslookupUtil;

/**
 * The Network tree of Hosts Management against the directory stand-in: the logon domain site.test
 * (controllers 127.0.0.1 and 127.0.0.2) and the domain it trusts, partner.test, whose admin has
 * its own password.
 */
class DomainBrowsingTest {

    private static InMemoryDirectoryServer directory;
    private static HostsManagementPage page;
    private static JTree tree;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("ldap.port", String.valueOf(probe.getLocalPort()));
        }
        // Set before the admin starts. The tests then expect site.test to be listed as the logon
        // domain, ahead of the domain it trusts.
        System.setProperty("user.dns.domain", "site.test");
        directory = DomainDirectoryMain.start();
        SiteRig.manage("Newsroom", "HOST1", "HOST2", "HOST3");
        ConfigurationsService confService = SiteRig.get(ConfigurationsService.class);
        Configurations conf = confService.getConf();
        // Saved through setConf before startAdmin, so the program starts with this single default
        // admin. Only partner.test later gets credentials of its own.
        conf.getCredentials().setDefaultUsers(Collections.singletonList(
                new UserCredentials("admin", "site-secret", UserCredentials.Role.ADMIN)));
        confService.setConf(conf);

        SiteRig.startAdmin();
        page = SiteRig.view().getHostsManagementPage();
        tree = page.getDomainHostsTree();
        // The root's data object reaching READY marks the end of the domain search, so no test
        // reads the root's children before it is complete.
        SiteRig.waitFor(() -> data(page.getDomainsHostsRoot()).getStatus() == NetworkTreeDataObjectStatus.READY, 30000);
        SiteRig.showPage("Main configuration", "Hosts Management");
    }

    @AfterAll
    static void stop() {
        // true also closes any client connections still open to the directory.
        directory.shutDown(true);
    }

    @Test
    void listsTheLogonDomainFirstThenTheDomainsItTrusts() {
        // Compared as a printed list, so the order of the root's children is part of the check.
        assertEquals("[site.test, partner.test]", Collections.list(page.getDomainsHostsRoot().children()).toString());
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), data(node("site.test")).getDcServers());
    }

    @Test
    void refreshListsTheComputersOfTheSelectedDomainUnderTheirOUs() throws Exception {
        click(node("site.test"), 0);
        refresh(() -> page.getRefreshListButton().doClick());
        // describe prints each OU followed by its hosts, so this checks both the OUs found and
        // where each computer sits.
        assertEquals("[Servers[HOST1], Workstations[HOST2]]", describe(node("site.test")));
    }

    @Test
    void refreshWithNoDomainSelectedCanBePressedAgain() throws Exception {
        SiteRig.onEdt(tree::clearSelection);
        refresh(() -> page.getRefreshListButton().doClick());
    }

    @Test
    void browsingGoesThroughTheChosenController() throws Exception {
        directory.shutDown("127.0.0.1", true);
        try {
            click(node("site.test"), 0);
            SiteRig.onEdt(() -> page.getCredentialsButton().doClick());
            // Choosing the controller is what starts the refresh that the following call waits
            // for.
            SiteRig.choose("Select domain controller", "127.0.0.2");
            refresh(() -> { }); // the choice, pressed before this, starts the refresh
            assertEquals("[Servers[HOST1], Workstations[HOST2]]", describe(node("site.test")));
        } finally {
            directory.startListening("127.0.0.1");
        }
    }

    @Test
    void aDomainIsBrowsedWithTheCredentialsSetForIt() throws Exception {
        click(node("partner.test"), 0);
        // Armed before the button, because the credentials dialog opens from the menu choice below
        // and blocks while it is showing.
        CompletableFuture<String> answer = SiteRig.answer("Domain 'partner.test' Credentials", SiteRig.typing("admin", "partner-secret"), "OK");
        SiteRig.onEdt(() -> page.getCredentialsButton().doClick());
        SiteRig.choose("Set Credentials for Selected Domain(s)");
        // join waits until the dialog has been filled in and confirmed, so the refresh that
        // follows uses the partner.test credentials.
        answer.join();
        refresh(() -> page.getRefreshListButton().doClick());
        assertEquals("[Servers[PARTNER1]]", describe(node("partner.test")));
    }

    @Test
    void credentialsSetForSelectedHostsAreSavedForEachOfThem() throws Exception {
        browseSiteAndSelectBothHosts();
        CompletableFuture<String> answer = SiteRig.answer("Selected Hosts Credentials", SiteRig.typing("hostadmin", "host-secret"), "OK");
        SiteRig.choose("Set Credentials for Selected Host(s)");
        answer.join();
        Configurations conf = SiteRig.get(ConfigurationsService.class).getConf();
        // Polled because saving may finish after the dialog closes. A count of 2 means one machine
        // credential for each selected host.
        SiteRig.waitFor(() -> conf.getCredentials().getMachineCredentials().size() == 2, 10000);
        // Reads the first user of every machine credential, so both hosts must carry the typed
        // name.
        assertEquals(Arrays.asList("hostadmin", "hostadmin"), conf.getCredentials().getMachineCredentials().values().stream()
                .map(credential -> credential.getUsers().get(0).getName()).collect(Collectors.toList()));
    }

    /**
     * The first host has an admin and a service user, the other one user only: the dialog opens
     * empty.
     */
    @Test
    void credentialsOfHostsWithDifferentUsersOpenEmpty() throws Exception {
        ConfigurationsService confService = SiteRig.get(ConfigurationsService.class);
        Configurations conf = confService.getConf();
        // Keyed by HOST1's canonical name as resolved here, upper-cased, with an empty domain. The
        // credential holds two users, whereas HOST2 is given none.
        conf.getCredentials().addMachineCredential(new MachineCredential(NslookupUtil.getCanonicalName("HOST1").toUpperCase(), "",
                new UserCredentials("admin1", "a", UserCredentials.Role.ADMIN), new UserCredentials("service1", "s", UserCredentials.Role.SERVICE)));
        confService.setConf(conf);
        browseSiteAndSelectBothHosts();
        CompletableFuture<String> answer = SiteRig.answer("Selected Hosts Credentials", dialog -> { }, "Cancel");
        SiteRig.choose("Set Credentials for Selected Host(s)");
        // Cancel leaves the configuration unchanged. The dialog text read back must not show the
        // first host's admin.
        assertFalse(answer.get(20, TimeUnit.SECONDS).contains("admin1"));
    }

    /**
     * Through the managed tree, whose hosts need not resolve: HOST3 is in no hosts file, so
     * nothing reaches it.
     */
    @Test
    void testingCredentialsSkipsThisMachineAndFailsForAHostNothingReaches() throws Exception {
        JTree managed = page.getManagedHostsTree();
        // All three managed hosts are selected at once so the test dialog checks each of them.
        SiteRig.onEdt(() -> managed.setSelectionPaths(new TreePath[] {SiteRig.treePath(managed, "Newsroom", "HOST1"),
                SiteRig.treePath(managed, "Newsroom", "HOST2"), SiteRig.treePath(managed, "Newsroom", "HOST3")}));
        SiteRig.onEdt(() -> page.getSiteManagementButton().doClick());
        SiteRig.choose("Test Credentials for Selected Host(s)");
        SiteRig.waitFor(() -> SiteRig.findDialog("Test Hosts Credentials") != null, 20000);
        JTable table = SiteRig.components(SiteRig.findDialog("Test Hosts Credentials"), JTable.class).get(0);
        Map<Object, Object> status = new HashMap<>();
        // Copies each row's host and status into the map until no status is empty or CHECKING. The
        // map keeps the latest value for each host.
        SiteRig.waitFor(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                status.put(table.getValueAt(row, 0), table.getValueAt(row, 2));
            }
            return !status.containsValue("") && !status.containsValue("CHECKING");
        }, 30000);
        // Closes the test dialog before the assertion, so a failure does not leave it open for
        // later tests.
        SiteRig.answer("Test Hosts Credentials", dialog -> { }, "Close").join();
        // A TreeMap sorts by host name, so the printed order does not depend on the table's row
        // order.
        assertEquals("{HOST1=LOCALHOST, HOST2=OK, HOST3=ERROR}", new TreeMap<>(status).toString());
    }

    /**
     * Browses site.test, selects its two hosts and opens the Credentials menu, which stays showing.
     */
    private void browseSiteAndSelectBothHosts() throws Exception {
        click(node("site.test"), 0);
        refresh(() -> page.getRefreshListButton().doClick());
        // Both OUs are expanded first, so the hosts under them have visible rows that click can
        // locate.
        SiteRig.onEdt(() -> tree.expandPath(new TreePath(node("site.test", "Workstations").getPath())));
        SiteRig.onEdt(() -> tree.expandPath(new TreePath(node("site.test", "Servers").getPath())));
        click(node("site.test", "Servers", "HOST1"), 0);
        // CTRL_DOWN_MASK adds HOST2 to the selection instead of replacing HOST1.
        click(node("site.test", "Workstations", "HOST2"), InputEvent.CTRL_DOWN_MASK);
        // Leaves the Credentials menu showing; the caller picks one of its items with
        // SiteRig.choose.
        SiteRig.onEdt(() -> page.getCredentialsButton().doClick());
    }

    /**
     * Runs the action that starts a refresh on the event thread, then waits until the refresh has
     * ended, which enables the refresh button again.
     */
    private static void refresh(Runnable action) throws Exception {
        SiteRig.onEdt(action);
        // A refresh that never ends fails the calling test after 30 s.
        SiteRig.waitFor(() -> page.getRefreshListButton().isEnabled(), 30000);
    }

    /**
     * Presses and releases the mouse on the node's row, as a user selects it.
     */
    private static void click(DefaultMutableTreeNode node, int modifiers) throws Exception {
        SiteRig.onEdt(() -> {
            // getPathBounds works in tree coordinates. The event is aimed 5 pixels inside the
            // row's left edge, at half its height.
            Rectangle row = tree.getPathBounds(new TreePath(node.getPath()));
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                // BUTTON1_DOWN_MASK is combined with the caller's modifiers, such as
                // CTRL_DOWN_MASK, so the tree sees a left-button press with those keys held.
                tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(), modifiers | InputEvent.BUTTON1_DOWN_MASK,
                        row.x + 5, row.y + row.height / 2, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /**
     * Walks down from the domains root, matching one data-object name per argument, and fails with
     * the first name not found. With no names it returns the root.
     */
    private static DefaultMutableTreeNode node(String... names) {
        DefaultMutableTreeNode node = page.getDomainsHostsRoot();
        for (String name : names) {
            node = Collections.list(node.children()).stream().map(DefaultMutableTreeNode.class::cast)
                    .filter(child -> data(child).getName().equals(name)).findFirst().orElseThrow(() -> new AssertionError(name));
        }
        return node;
    }

    /**
     * Non-leaf children print as their name followed by their own list, leaves as the name alone,
     * giving for example [Servers[HOST1], Workstations[HOST2]].
     */
    private static String describe(DefaultMutableTreeNode node) {
        return Collections.list(node.children()).stream().map(DefaultMutableTreeNode.class::cast)
                .map(child -> child.isLeaf() ? child.toString() : child + describe(child))
                .collect(Collectors.toList()).toString();
    }

    private static NetworkTreeDataObject data(DefaultMutableTreeNode node) {
        return (NetworkTreeDataObject) node.getUserObject();
    }
}
