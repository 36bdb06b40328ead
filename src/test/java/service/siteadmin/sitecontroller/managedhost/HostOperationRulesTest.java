package service.siteadmin.sitecontroller.managedhost;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static service.SiteRig.HOST1;
import static service.SiteRig.HOST2;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import service.SiteRig;
import service.siteadmin.repository.RepositoryManager;

/**
 * The rules every host operation of the main control panel goes through, called as the presenters
 * call them: one operation a host at a time, only hosts whose service version is the admin's, and
 * an error the service reports shown to the user and ending the operation it stopped. host1's
 * service has the admin's version 1, host2's runs from a folder with daletInstaller_2.exe; both
 * have version 5.1 revision 1234 active.
 */
class HostOperationRulesTest {

    @TempDir
    static File setups;

    @BeforeAll
    static void startSite() throws Exception {
        // host2's service runs from here, so it reports installer version 2 against the admin's 1.
        File otherVersion = new File(setups, "other");
        otherVersion.mkdir();
        new File(otherVersion, "daletInstaller_2.exe").createNewFile();
        SiteRig.startService("host1.site.test");
        SiteRig.startService("host2.site.test", otherVersion);
        SiteRig.installActive("host1.site.test", new File(setups, "DaletPlus_5.1_1234_English_x64.exe"));
        SiteRig.installActive("host2.site.test", new File(setups, "DaletPlus_5.1_1234_English_x64.exe"));
        SiteRig.manage("Newsroom", HOST1, HOST2);
        SiteRig.startAdmin();
        // Waiting for both hosts to be idle matters because a task still running from startup
        // would make every test's operation be refused.
        SiteRig.waitFor(() -> "1".equals(SiteRig.cell(HOST1, "DIS Version")) && "2".equals(SiteRig.cell(HOST2, "DIS Version"))
                && !SiteRig.host(HOST1).hasRunningTask() && !SiteRig.host(HOST2).hasRunningTask(), 30000);
    }

    @Test
    void hostRefusesAnOperationWhileAnotherRuns() throws Exception {
        HostOperationManagerIfc host1 = SiteRig.host(HOST1);
        // "Start DIS" on a running service only reconnects, after waiting for it to come up
        Future<Void> startDis = host1.lunchAndConnectToDaletInstallerService();
        assertThrows(OtherOperationInProgressException.class, host1::stopDaletInstallation);
        // The start and refresh are awaited so host1 is idle again; test order is not fixed, and a
        // task left running would fail the others.
        startDis.get(60, TimeUnit.SECONDS);
        host1.refreshHostInstallaitonData().get(20, TimeUnit.SECONDS);
    }

    @Test
    void hostWhoseServiceVersionDiffersIsRefused() throws Exception {
        // Null means the operation was refused before any task started.
        assertNull(SiteRig.host(HOST2).startDaletInstallation());
        assertFalse(SiteRig.host(HOST2).hasRunningTask());
        // The same call on host1, whose version matches, runs and is awaited so host1 ends idle.
        SiteRig.host(HOST1).startDaletInstallation().get(20, TimeUnit.SECONDS);
    }

    @Test
    void errorFromTheServiceReachesTheUserAndFreesTheHost() throws Exception {
        HostOperationManagerIfc host1 = SiteRig.host(HOST1);
        // This file is never created in the setup folder, so the service answers with "cannot find
        // setup file".
        String missing = "DaletPlus_5.2_2001_English_x64.exe";
        // the add runs until the version shows up on the host, so only the error can end it
        host1.addDaletInstallation(new File(setups, missing).getPath(), SiteRig.get(RepositoryManager.class).getVersionDecriptor(missing));
        SiteRig.waitFor(() -> SiteRig.findDialog("Info") != null, 20000);
        JDialog dialog = SiteRig.findDialog("Info");
        String message = String.valueOf(SiteRig.components(dialog.getContentPane(), JOptionPane.class).get(0).getMessage());
        // Swing components must be touched on the event dispatch thread.
        SiteRig.onEdt(() -> SiteRig.findButton(dialog, "OK").doClick());
        assertTrue(message.contains("cannot find setup file"), message);
        assertFalse(host1.hasRunningTask());
    }
}
