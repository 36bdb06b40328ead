/*
 * Checks that the two refresh buttons reach services that were started only after the admin's
 * first connection attempts to both hosts had failed. The class setup watches each host's DIS
 * Version cell for CONNECTING, starts the admin, waits until both hosts were tried and then
 * settled, and only then starts the services. The tests run in annotation order, so the first
 * leaves HOST1 unconnected and the second then shows Refresh ALL reading it too.
 */
package service.siteadmin.maincontrolpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static service.SiteRig.HOST1;
import static service.SiteRig.HOST2;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import notifications.disconnectionstatus.DisConnectionStatus;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import service.SiteRig;
import service.siteadmin.guiComponents.managedhoststable.ManagedHostsTableDataModel;

/**
 * "Refresh" and "Refresh ALL" reach services that came up after the admin's own attempt to
 * connect at start failed (the admin itself tries again only minutes later).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RefreshHostsTest {

    @BeforeAll
    static void startAdminThenServices() throws Exception {
        SiteRig.manage("Newsroom", HOST1, HOST2);
        // A concurrent set, because the table listener adds to it while waitFor polls it.
        Set<String> tried = ConcurrentHashMap.newKeySet();
        // Seeing CONNECTING proves an attempt was made; gaveUp alone could hold before either host
        // was ever tried.
        SiteRig.get(ManagedHostsTableDataModel.class).addTableModelListener(e -> {
            for (String host : new String[] { HOST1, HOST2 }) {
                if (SiteRig.cell(host, "DIS Version") == DisConnectionStatus.CONNECTING) {
                    tried.add(host);
                }
            }
        });
        // The listener is registered before the admin starts, so the first CONNECTING is not
        // missed.
        SiteRig.startAdmin();
        // The services come up only after both attempts have ended, so any later connection must
        // come from the buttons.
        SiteRig.waitFor(() -> tried.size() == 2 && gaveUp(HOST1) && gaveUp(HOST2), 30000);
        SiteRig.startService("host1.site.test");
        SiteRig.startService("host2.site.test");
    }

    /**
     * A running task means an attempt is still under way, even if the cell already reads
     * NOT_CONNECTED.
     */
    private static boolean gaveUp(String host) {
        return SiteRig.cell(host, "DIS Version") == DisConnectionStatus.NOT_CONNECTED && !SiteRig.host(host).hasRunningTask();
    }

    @Test
    @Order(1)
    void refreshReadsTheSelectedHostsOnly() throws Exception {
        SiteRig.selectHosts(HOST2);
        SiteRig.onEdt(() -> SiteRig.page().getRefreshSelectedDISButton().doClick());
        SiteRig.waitFor(() -> "1".equals(SiteRig.cell(HOST2, "DIS Version")), 20000);
        // Only HOST2 was selected, so HOST1 has to stay as the failed start left it.
        assertEquals(DisConnectionStatus.NOT_CONNECTED, SiteRig.cell(HOST1, "DIS Version"));
    }

    @Test
    @Order(2)
    void refreshAllReadsEveryHost() throws Exception {
        SiteRig.onEdt(() -> SiteRig.page().getRefreshHostsButton().doClick());
        SiteRig.waitFor(() -> "1".equals(SiteRig.cell(HOST1, "DIS Version")) && "1".equals(SiteRig.cell(HOST2, "DIS Version")), 20000);
    }
}
