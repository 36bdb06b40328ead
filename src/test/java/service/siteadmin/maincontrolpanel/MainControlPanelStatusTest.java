/*
 * Checks the hosts table of the main control panel against two running services in different
 * sites: host1 with 5.1 revision 1234 active, and host2 with nothing installed. Each test first
 * waits until both hosts show "1" in DIS Version, because the tests share one admin and one of
 * them stops and restarts host2's service. Cells are read through SiteRig.cell by host and column
 * name. Selection, filtering, column moves and clicks go through the page's JTable on the event
 * dispatch thread.
 */
package service.siteadmin.maincontrolpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static service.SiteRig.HOST1;
import static service.SiteRig.HOST2;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import notifications.disconnectionstatus.DisConnectionStatus;
import notifications.installationdata.InstallationState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import service.SiteRig;
import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.Progress;
import service.siteadmin.guiComponents.managedhoststable.ManagedHostsTableDataModel;
import service.siteadmin.guiComponents.managedhoststable.cellrenderers.DisVersionDisplayCellRenderer;
import service.siteadmin.repository.RepositoryManager;
import service.siteadmin.sitecontroller.managedhost.data.InstallationStateReport;

/**
 * The hosts table of the main control panel: host1 (site Newsroom) has version 5.1 revision 1234
 * active, host2 (site Lab) has none. The cell icons follow the states asserted here; they are not
 * asserted themselves, because InstallationStateCellRenderer also probes port 9999 of each host.
 */
class MainControlPanelStatusTest {

    /**
     * Holds setup files whose names carry the version, revision and language that the table shows
     * back.
     */
    @TempDir
    static File setups;

    @BeforeAll
    static void startSite() throws Exception {
        SiteRig.startService("host1.site.test");
        SiteRig.startService("host2.site.test");
        SiteRig.installActive("host1.site.test", new File(setups, "DaletPlus_5.1_1234_English_x64.exe"));
        SiteRig.manage("Newsroom", HOST1);
        SiteRig.manage("Lab", HOST2);
        SiteRig.startAdmin();
    }

    private static void waitConnected() throws InterruptedException {
        // Both cells must read "1"; the 30 s limit covers the admin's first connection after
        // start.
        SiteRig.waitFor(() -> "1".equals(SiteRig.cell(HOST1, "DIS Version")) && "1".equals(SiteRig.cell(HOST2, "DIS Version")), 30000);
    }

    @Test
    void connectsToEveryManagedHostAtStart() throws Exception {
        waitConnected();
    }

    /**
     * A service lost after the admin connected to it at start is shown as not connected, and is
     * read again once it is back and the hosts are refreshed.
     */
    @Test
    void lostServiceIsShownUntilItIsBack() throws Exception {
        waitConnected();
        SiteRig.shutdownService("host2.site.test");
        // The cell turns NOT_CONNECTED while the service is down, with no refresh needed.
        SiteRig.waitFor(() -> SiteRig.cell(HOST2, "DIS Version") == DisConnectionStatus.NOT_CONNECTED, 30000);
        SiteRig.startService("host2.site.test");
        SiteRig.onEdt(() -> SiteRig.page().getRefreshHostsButton().doClick());
        waitConnected();
    }

    @Test
    void tableShowsInstalledAndActiveVersionsAndAddProgress() throws Exception {
        waitConnected();
        // Column 5.1_1234 holds an InstallationStateReport per host; host1's is active but not
        // configured.
        assertEquals(InstallationState.ACTIVE_NOT_CONFIGURED, ((InstallationStateReport) SiteRig.cell(HOST1, "5.1_1234")).getInstallationState());
        // getSelf gives 1234 here, the revision in the setup's name.
        assertEquals(1234, ((DaletInstallationDescriptor) SiteRig.cell(HOST1, "Active Dalet version")).getSelf());
        assertEquals("5.1_1234", SiteRig.cell(HOST1, "Last Known Dalet Version"));
        // host2 has no value in a version column it has nothing installed for.
        assertNull(SiteRig.cell(HOST2, "5.1_1234"));

        // Copy-on-write, because the listener adds from whatever thread fires table events while
        // the test thread reads the list afterwards.
        List<Integer> progress = new CopyOnWriteArrayList<>();
        SiteRig.get(ManagedHostsTableDataModel.class).addTableModelListener(e -> {
            Object value = SiteRig.cell(HOST2, "5.2_2001");
            // While the add runs, the cell holds a Progress; once it is done, it holds an
            // InstallationStateReport, which this check skips.
            if (value instanceof Progress) {
                progress.add(((Progress) value).getPercentage());
            }
        });
        File setup = new File(setups, "DaletPlus_5.2_2001_English_x64.exe");
        // An empty file is enough, since the descriptor is derived from the file's name by
        // getVersionDecriptor.
        setup.createNewFile();
        SiteRig.host(HOST2).addDaletInstallation(setup.getPath(), SiteRig.get(RepositoryManager.class).getVersionDecriptor(setup.getName()));
        SiteRig.waitFor(() -> SiteRig.cell(HOST2, "5.2_2001") instanceof InstallationStateReport, 20000);
        // At least one table event saw 100 percent; the message lists every percentage recorded.
        assertTrue(progress.contains(100), "progress shown: " + progress);
        assertEquals(InstallationState.FOUND_NOT_CONFIGURED, ((InstallationStateReport) SiteRig.cell(HOST2, "5.2_2001")).getInstallationState());
    }

    @Test
    void filterKeepsTheHostsWhoseNameOrSiteMatches() throws Exception {
        waitConnected();
        JTextField filter = SiteRig.components(SiteRig.page().getMainControlPanelPage(), JTextField.class).get(0);
        SiteRig.onEdt(() -> filter.setText("host1"));
        // "host1" matches host1's name, and "lab" matches host2's site Lab, so the filter ignores
        // case and looks at both name and site.
        assertEquals(List.of(HOST1), shownHosts());
        SiteRig.onEdt(() -> filter.setText("lab"));
        assertEquals(List.of(HOST2), shownHosts());
        SiteRig.onEdt(() -> filter.setText(""));
        assertEquals(2, shownHosts().size());
    }

    private static List<Object> shownHosts() {
        JTable table = SiteRig.page().getStatusAndOperationsTable();
        List<Object> hosts = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            // Column 0 holds the host name, read in view order after filtering.
            hosts.add(table.getValueAt(row, 0));
        }
        return hosts;
    }

    @Test
    void aDraggedColumnKeepsItsRenderer() throws Exception {
        waitConnected();
        JTable table = SiteRig.page().getStatusAndOperationsTable();
        SiteRig.onEdt(() -> {
            // getColumnIndex gives the view index, so the move puts DIS Version first; the
            // renderer must follow the column, not the position.
            int dis = table.getColumnModel().getColumnIndex("DIS Version");
            table.getColumnModel().moveColumn(dis, 0);
            try {
                assertTrue(table.getCellRenderer(0, 0) instanceof DisVersionDisplayCellRenderer);
            } finally {
                // Moved back in finally, so other tests find the column where it was.
                table.getColumnModel().moveColumn(0, dis);
            }
        });
    }

    @Test
    void theSelectionStaysOnTheSelectedHostThroughNewColumnsAndRowChanges() throws Exception {
        waitConnected();
        ManagedHostsTableDataModel model = SiteRig.get(ManagedHostsTableDataModel.class);
        SiteRig.onEdt(() -> {
            model.addNewHostRowIfNotExist("HOST3.SITE.TEST", "Lab");
            model.addNewHostRowIfNotExist("HOST4.SITE.TEST", "Lab");
        });
        try {
            SiteRig.selectHosts("HOST4.SITE.TEST");
            // A structure change, a status update for HOST5 and removing HOST3's row must each
            // leave the selection on HOST4.
            SiteRig.onEdt(model::fireTableStructureChanged);
            SiteRig.onEdt(() -> model.updateDisConnectionStatus("HOST5.SITE.TEST", DisConnectionStatus.PENDING));
            SiteRig.onEdt(() -> model.removeHostRow("HOST3.SITE.TEST"));
            SiteRig.onEdt(() -> assertEquals(Set.of("HOST4.SITE.TEST"), SiteRig.page().getSelectedHostsFromMangedHostsTable(false)));
        } finally {
            SiteRig.onEdt(() -> {
                // Removes both added rows whatever point the test reached.
                model.removeHostRow("HOST3.SITE.TEST");
                model.removeHostRow("HOST4.SITE.TEST");
            });
        }
    }

    @Test
    void clickOnAVersionCellShowsItsSummary() throws Exception {
        waitConnected();
        JTable table = SiteRig.page().getStatusAndOperationsTable();
        SiteRig.onEdt(() -> {
            // laid out as on screen first, or the click's own layout moves the columns under it
            SwingUtilities.getWindowAncestor(table).validate();
            // The rectangle of host1's row in the 5.1_1234 column, both in view order; the press
            // lands at its centre.
            Rectangle cell = table.getCellRect(shownHosts().indexOf(HOST1), table.getColumnModel().getColumnIndex("5.1_1234"), true);
            // A single left-button press dispatched directly, with no release or click event after
            // it.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    cell.x + cell.width / 2, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
        });
        // The first text pane on the page holds the summary of the pressed cell.
        String summary = SiteRig.components(SiteRig.page().getMainControlPanelPage(), JTextPane.class).get(0).getText();
        assertTrue(summary.contains("Host:" + HOST1), summary);
        assertTrue(summary.contains("Installation state:ACTIVE_NOT_CONFIGURED"), summary);
        assertTrue(summary.contains("Installation Language:English"), summary);
        assertTrue(summary.contains("DaletSoftware.xml is missing."), summary);
        assertTrue(summary.contains("Server Registry keys are missing."), summary);
        assertTrue(summary.contains("All java modules are OK") && summary.contains("All binaries are OK"), summary);
    }
}
