package service.siteadmin.maincontrolpanel;

import static service.SiteRig.HOST1;
import static service.SiteRig.HOST2;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import service.SiteRig;

/**
 * "Update DIS" on both hosts, which run on this machine, so the admin logs in to both. On each the
 * update stops the service, runs the installer (which fails here: on host1 it does not run, on
 * host2 the connect step refuses), finds the service down and starts it again through
 * stubs/bin/WMIC.
 */
class UpdateInstallerServiceTest {

    /**
     * The processes started by the test are gone after the update. What runs now was started
     * through WMIC, so it is stopped by host name.
     */
    @AfterAll
    static void stopWhatWmicStarted() throws Exception {
        SiteRig.shutdownService("host1.site.test");
        SiteRig.shutdownService("host2.site.test");
    }

    @Test
    void updateDisReinstallsOnBothHosts() throws Exception {
        Process host1Service = SiteRig.startService("host1.site.test");
        Process host2Service = SiteRig.startService("host2.site.test");
        SiteRig.manage("Newsroom", HOST1, HOST2);
        SiteRig.startAdmin();
        SiteRig.waitFor(() -> "1".equals(SiteRig.cell(HOST1, "DIS Version")) && "1".equals(SiteRig.cell(HOST2, "DIS Version")), 30000);

        SiteRig.selectHosts(HOST1, HOST2);
        SiteRig.onEdt(() -> SiteRig.page().getUpdateDISButton().doClick());
        // Both services going down shows that the update reached its stop step. The version check
        // below then cannot pass on the connection made before the update.
        SiteRig.waitFor(() -> !host1Service.isAlive() && !host2Service.isAlive(), 20000);
        for (String host : new String[] {HOST1, HOST2}) {
            // A host is done only when no task runs and its version reads again, which is after
            // WMIC restarted it. The 90 s per host covers stop, failing installer and restart.
            SiteRig.waitFor(() -> !SiteRig.host(host).hasRunningTask() && "1".equals(SiteRig.cell(host, "DIS Version")), 90000);
        }
    }
}
