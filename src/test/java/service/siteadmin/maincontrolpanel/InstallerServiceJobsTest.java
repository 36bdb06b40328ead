/*
 * Drives the Start DIS and Stop DIS buttons against two hosts: host1's service is started here and
 * kept as a Process, and host2 is managed with no service running. Each test selects one host,
 * clicks its button on the event dispatch thread, then polls the DIS Version cell until it reaches
 * the expected state. The after-all hook shuts down host2's service, which the Start test brings
 * up.
 */
package service.siteadmin.maincontrolpanel;

import static service.SiteRig.HOST1;
import static service.SiteRig.HOST2;

import notifications.disconnectionstatus.DisConnectionStatus;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.SiteRig;

/**
 * "Start DIS" and "Stop DIS" on the selected hosts: host1's service runs at start, host2's does
 * not. Starting goes through stubs/bin/WMIC, which the build puts on the PATH of the tests.
 */
class InstallerServiceJobsTest {

    /**
     * Kept so the Stop test can check that the process itself has ended, not only the table cell.
     */
    private static Process host1Service;

    @BeforeAll
    static void startSite() throws Exception {
        host1Service = SiteRig.startService("host1.site.test");
        SiteRig.manage("Newsroom", HOST1, HOST2);
        SiteRig.startAdmin();
        // Both hosts must be settled before any test runs: host1 reads "1", and host2 is not
        // connected with no task still running, so the Start test begins from a known state.
        SiteRig.waitFor(() -> "1".equals(SiteRig.cell(HOST1, "DIS Version"))
                && SiteRig.cell(HOST2, "DIS Version") == DisConnectionStatus.NOT_CONNECTED && !SiteRig.host(HOST2).hasRunningTask(), 30000);
    }

    @AfterAll
    static void stopWhatWmicStarted() throws Exception {
        // Only host2's service is shut down here; host1's service is left to the Stop test.
        SiteRig.shutdownService("host2.site.test");
    }

    @Test
    void startDisStartsTheServiceAndConnects() throws Exception {
        SiteRig.selectHosts(HOST2);
        SiteRig.onEdt(() -> SiteRig.page().getStartDISButton().doClick());
        SiteRig.waitFor(() -> "1".equals(SiteRig.cell(HOST2, "DIS Version")), 60000);
    }

    @Test
    void stopDisStopsTheService() throws Exception {
        SiteRig.selectHosts(HOST1);
        SiteRig.onEdt(() -> SiteRig.page().getStopDISButton().doClick());
        SiteRig.waitFor(() -> !host1Service.isAlive() && SiteRig.cell(HOST1, "DIS Version") == DisConnectionStatus.NOT_CONNECTED, 20000);
    }
}
