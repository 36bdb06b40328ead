/*
 * Starts two services, installs the same active version on each, starts the installation on host2
 * only and puts both hosts in one managed site before opening the admin. Each test selects one
 * host, clicks a button on the event thread and polls the version's cell until it reports the
 * expected state. The two tests touch different hosts, so they do not depend on the order in which
 * they run.
 */
package service.siteadmin.maincontrolpanel;

import static service.SiteRig.HOST1;
import static service.SiteRig.HOST2;

import java.io.File;

import notifications.installationdata.InstallationState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import service.SiteRig;
import service.siteadmin.sitecontroller.managedhost.data.InstallationStateReport;

/**
 * "Start Dalet" and "Stop Dalet" on the selected hosts: version 5.1 revision 1234 is active on
 * both, stopped on host1 and running on host2.
 */
class ActiveVersionJobsTest {

    @TempDir
    static File setups;

    @BeforeAll
    static void startSite() throws Exception {
        for (String host : new String[] { "host1.site.test", "host2.site.test" }) {
            SiteRig.startService(host);
            SiteRig.installActive(host, new File(setups, "DaletPlus_5.1_1234_English_x64.exe"));
        }
        SiteRig.service("host2.site.test").startDaletInstallation();
        SiteRig.manage("Newsroom", HOST1, HOST2);
        SiteRig.startAdmin();
        // Both tests start from these two states, so the setup waits up to 30 s for both hosts to
        // have reported through the admin.
        SiteRig.waitFor(() -> state(HOST1) == InstallationState.ACTIVE_NOT_CONFIGURED && state(HOST2) == InstallationState.RUNNING_NOT_CONFIGURED, 30000);
    }

    private static InstallationState state(String host) {
        Object cell = SiteRig.cell(host, "5.1_1234");
        // Yields null while the cell holds anything but a report, such as before the first report
        // arrives, so waitFor keeps polling rather than failing on a cast.
        return cell instanceof InstallationStateReport ? ((InstallationStateReport) cell).getInstallationState() : null;
    }

    @Test
    void startDaletRunsTheActiveVersion() throws Exception {
        // Only HOST1 is selected, so the click acts on the stopped host alone.
        SiteRig.selectHosts(HOST1);
        SiteRig.onEdt(() -> SiteRig.page().getStartDaletButton().doClick());
        SiteRig.waitFor(() -> state(HOST1) == InstallationState.RUNNING_NOT_CONFIGURED, 20000);
    }

    @Test
    void stopDaletStopsTheActiveVersion() throws Exception {
        // Only HOST2, the host whose installation was started in the setup, is selected here.
        SiteRig.selectHosts(HOST2);
        SiteRig.onEdt(() -> SiteRig.page().getStopDaletButton().doClick());
        SiteRig.waitFor(() -> state(HOST2) == InstallationState.ACTIVE_NOT_CONFIGURED, 20000);
    }
}
