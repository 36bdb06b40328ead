package service.siteadmin.maincontrolpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static service.SiteRig.HOST1;
import static service.SiteRig.HOST2;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import service.SiteRig;

/**
 * "Update DIS" on both hosts. On this machine the admin can log in only to host1, this machine
 * itself (the WMI stand-in answers no other host): there the update stops the service, runs the
 * installer (which does not run here), finds the service down and starts it again through
 * stubs/bin/WMIC. host2 is refused before anything is stopped.
 */
class UpdateInstallerServiceTest {

    @AfterAll
    static void stopWhatWmicStarted() throws Exception {
        SiteRig.shutdownService("host1.site.test");
    }

    @Test
    void updateDisReinstallsWhereTheAdminCanLogIn() throws Exception {
        Process host1Service = SiteRig.startService("host1.site.test");
        Process host2Service = SiteRig.startService("host2.site.test");
        SiteRig.manage("Newsroom", HOST1, HOST2);
        SiteRig.startAdmin();
        SiteRig.waitFor(() -> "1".equals(SiteRig.cell(HOST1, "DIS Version")) && "1".equals(SiteRig.cell(HOST2, "DIS Version")), 30000);

        SiteRig.selectHosts(HOST1, HOST2);
        SiteRig.onEdt(() -> SiteRig.page().getUpdateDISButton().doClick());
        SiteRig.waitFor(() -> !host1Service.isAlive(), 20000);
        SiteRig.waitFor(() -> !SiteRig.host(HOST1).hasRunningTask() && "1".equals(SiteRig.cell(HOST1, "DIS Version")), 90000);
        assertTrue(host2Service.isAlive());
        assertEquals("1", SiteRig.cell(HOST2, "DIS Version"));
    }
}
