/*
 * Backs a Swing table with one row per managed host, each row a list of cells indexed by the
 * column layout from the injected ManagedHostsColumns. Public update methods find a row by
 * case-insensitive host name and may first add columns for new installation id/version pairs. They
 * then write cells and fire the matching change events so attached views repaint. Adding a column
 * appends a null cell to every existing row, so old rows grow with the columns. Cells hold status
 * enums, Progress objects, installation state reports or version strings, and a Progress at 100
 * percent is swapped for a state report on the next full host update.
 */
package service.siteadmin.guiComponents.managedhoststable;

import com.google.inject.Inject;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import notifications.disconnectionstatus.DisConnectionStatus;
import notifications.installationdata.InstallationState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.notifications.Progress;
import service.siteadmin.sitecontroller.managedhost.data.InstallationStateReport;

/**
 * This is the source for the data that will be displayed in the hosts
 * table.
 */
public class ManagedHostsTableDataModel extends AbstractTableModel {
    private static final Logger logger = LoggerFactory.getLogger(ManagedHostsTableDataModel.class);
    /**
     * Returned by getRowIndexByHostName when no row matches; callers compare against it.
     */
    private static final int INDEX_NOT_FOUND = -1;
    private static final long serialVersionUID = 1L;

    /**
     * Contains the entire table's data.
     */
    private ArrayList<ArrayList<Object>> tableRowData;
    /**
     * Owns the column layout: it gives the index of every fixed and per-installation column and
     * reports whether an added installation column is new.
     */
    private ManagedHostsColumns columns;

    /**
     * Starts with no rows; rows are only added through addNewHostRowIfNotExist or
     * updateHostInstallationState.
     */
    @Inject
    public ManagedHostsTableDataModel(ManagedHostsColumns colHeaders) {

        super();
        this.columns = colHeaders;
        this.tableRowData = new ArrayList<>(0);
    }

    @Override
    public String getColumnName(int col) {
        return this.columns.getHeaderString(col);
    }

    @Override
    public int getRowCount() {
        return this.tableRowData.size();
    }

    @Override
    public int getColumnCount() {
        return this.columns.size();
    }

    /**
     * Out-of-range row or column indices are swallowed and yield null rather than an exception.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object value = null;
        try {
            ArrayList<Object> row = this.tableRowData.get(rowIndex);
            value = row.get(columnIndex);
        } catch (IndexOutOfBoundsException ex) {
            /* Do nothing */
        }
        return value;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;

    }

    /**
     * Writes the cell and fires a single-cell event; the private setDataAt below writes with no
     * event, for batched writes that end in one row update.
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int colIndex) {

        setDataAt(value, rowIndex, colIndex);

        fireTableCellUpdated(rowIndex, colIndex);
    }

    private void setDataAt(Object value, int rowIndex, int colIndex) {

        ArrayList<Object> row = this.tableRowData.get(rowIndex);
        row.set(colIndex, value);
    }

    /**
     * The row is appended, so its index is always the last one, and the insert event fires after
     * the add so listeners already see the larger row count.
     */
    private int addRow(ArrayList<Object> rowData) {
        this.tableRowData.add(rowData);
        int newIndex = this.getRowCount() - 1;
        this.fireTableRowsInserted(newIndex, newIndex);
        return newIndex;
    }

    /**
     * Unknown host names are ignored; a removal shifts every later row up by one index.
     */
    public void removeHostRow(String hostName) {
        int rowIndex = this.getRowIndexByHostName(hostName);
        if (rowIndex != INDEX_NOT_FOUND) {
            this.tableRowData.remove(rowIndex);
            this.fireTableRowsDeleted(rowIndex, rowIndex);
        }
    }

    /**
     * Linear scan comparing the first cell of each row with equalsIgnoreCase, so "HOST1" and
     * "host1" match the same row; returns the first match or INDEX_NOT_FOUND. The cast needs that
     * first cell to be a String or null.
     */
    private int getRowIndexByHostName(String hostname) {
        int index = 0;
        for (ArrayList<Object> row : this.tableRowData) {
            String currHostname = (String) row.get(0);
            if (hostname.equalsIgnoreCase(currHostname)) {

                return index;
            }
            index++;
        }
        return ManagedHostsTableDataModel.INDEX_NOT_FOUND;
    }

    /**
     * This method is called whenever a new dalet installation is received
     * it will add a column to the model. if such column is new.
     * it will check if it is a new dalet version and update the column
     * accordingly. A newDaletInstallationId-newDaletInstallationVer
     * column basically
     */
    private void addNewDaletInstallationColumn(long daletInstallationId,
                                               String daletInstallationVersion) {
        /**
         * Updates the columns structure and check if it was a new
         * installation
         */
        if (columns.addDaletInstallationColumn(daletInstallationId, daletInstallationVersion)) {

            /**
             * Add the new column data to all existing rows
             */
            for (ArrayList<Object> aTableRowData : this.tableRowData) {
                // Pads each existing row with an empty cell before the structure event, so
                // getValueAt on old rows stays in range for the new column.
                aTableRowData.add(null);
            }

            /**
             * if everything is ok then fireTableStructureChanged is called to
             * update the tableModel listeners
             */
            this.fireTableStructureChanged();
        }
    }

    /*
     * If the host already exists then only it's connection status is
     * set to pending, otherwise it adds row and sets connection
     * status to pending
     */
    public int addNewHostRowIfNotExist(String hostname, String siteName) {
        // An existing host keeps all its cells; only its status is set to PENDING, and that call
        // also fires a row update.
        int rowIndex = this.getRowIndexByHostName(hostname);

        if (rowIndex == INDEX_NOT_FOUND) {
            rowIndex = addEmptyRow(hostname, siteName);
        }

        // Update the status to Pending.
        updateDisConnectionStatus(hostname, DisConnectionStatus.PENDING);

        return rowIndex;
    }

    private ArrayList<Object> createEmptyRowData(String hostname, String siteName) {
        int columnCount = this.getColumnCount();
        // Filled with nulls up to the current column count so the index-based set calls below stay
        // in range; only the host and site cells get values.
        ArrayList<Object> rowData = new ArrayList<>(this.columns.size());

        for (int i = 0; i < columnCount; i++) {
            rowData.add(null);
        }

        /**
         * Set the initial row hostName and HostSite Name along with null data in
         * the other columns
         **/
        rowData.set(this.columns.getHostNameColIndex(), hostname);
        rowData.set(this.columns.getHostSiteNameColIndex(), siteName);

        return rowData;
    }

    public void updateHostRow(final String hostname, final String installerVersion,
                              List<DaletInstallationDescriptor> installedVersions) {
        // Columns are added before anything else so each descriptor's column exists when its cell
        // is written; this happens even when the host has no row.
        addColumnsIfVersionIsNew(installedVersions);

        int rowIndex = getRowIndexByHostName(hostname);
        if (rowIndex == INDEX_NOT_FOUND) {
            // Unlike updateHostInstallationState, an unknown host is not given a new row here.
            return;
        }

        // Wipes old installation cells so versions no longer reported vanish; unfinished Progress
        // cells and the last-known version survive.
        clearRow(rowIndex);

        int colIndex = columns.getDisVersionColIndex();
        setDataAt(installerVersion, rowIndex, colIndex);

        int activeVerColIndex = columns.getDaletActiveVersionColumnIndex();
        int lastKnownVersionColIndex = columns.getLastVerKnownColumnIndex();

        boolean stuckOnCopy = true;

        // Another thread may change the caller's list during the copy, so the copy is retried,
        // yielding between tries, until it completes; only the copy is iterated afterward.
        List<DaletInstallationDescriptor> copyInstalledVersions = new ArrayList<>();
        // Retry the copy until the list is not modified concurrently
        while (stuckOnCopy) {
            try {
                copyInstalledVersions = new ArrayList<>(installedVersions);
                stuckOnCopy = false;
            } catch (java.util.ConcurrentModificationException ex) {
                Thread.yield();
            }
        }
        for (DaletInstallationDescriptor descriptor : copyInstalledVersions) {

            colIndex = this.columns.getDaletInstallationColumnIndex(descriptor.getSelf(),
                    descriptor.getDaletVersion());

            // A descriptor with no column is logged. Only the version "Unrecognized" is rescued,
            // by using the column registered for the same id with version "4.0"; all others are
            // skipped.
            if (colIndex == -1) {
                logger.error("error in received versions");
                if (!descriptor.getDaletVersion().equals("Unrecognized")) {
                    continue;
                }
                colIndex = this.columns.getDaletInstallationColumnIndex(descriptor.getSelf(),
                        "4.0");
            }

            InstallationStateReport stateReport = new InstallationStateReport(descriptor);
            Object cell = this.tableRowData.get(rowIndex).get(colIndex);
            // An install in progress keeps its progress bar until it reaches 100, and only then is
            // it replaced by the state report; any other cell is overwritten at once.
            if (cell instanceof Progress) {
                int progress;
                progress = ((Progress) cell).getPercentage();
                logger.debug("progress bar found white value of {}", progress);
                if (progress == 100) {
                    logger.debug("progress bar is done");
                    this.setValueAt(stateReport, rowIndex, colIndex);
                }
            }
            else {
                this.setValueAt(stateReport, rowIndex, colIndex);
            }
            // Active or running installations put the descriptor in the active-version cell and
            // version + "_" + id in the last-known cell, e.g. version "5.1" with id 7 gives
            // "5.1_7". When several qualify, the last one in the list wins.
            if (descriptor.getState() == DaletInstallationState.ACTIVE ||
                    descriptor.getState() == DaletInstallationState.RUNNING) {

                setDataAt(descriptor, rowIndex, activeVerColIndex);
                setDataAt(descriptor.getDaletVersion() + "_" + descriptor.getSelf(),
                        rowIndex, lastKnownVersionColIndex);
            }
        }
        // Sweeps every row, not just this host's, turning each finished progress bar into a report
        // with no descriptor; indexOf locates positions by equals, so it returns the first equal
        // row or cell.
        for (final ArrayList<Object> row : this.tableRowData) {
            for (final Object cell : row) {
                if (cell instanceof Progress) {
                    int progress;
                    progress = ((Progress) cell).getPercentage();
                    if (progress == 100) {
                        int r = this.tableRowData.indexOf(row);
                        int c = row.indexOf(cell);
                        InstallationStateReport stateReport = new InstallationStateReport(null);
                        this.setValueAt(stateReport, r, c);
                        this.fireTableRowsUpdated(r, r);
                    }
                }

            }
        }
        // One final row event covers the cells written through setDataAt, which fired nothing
        // themselves.
        this.fireTableRowsUpdated(rowIndex, rowIndex);
    }

    /**
     * Starts at column 2, so the first two cells are never touched. Any non-null cell is cleared
     * except the last-known-version column and Progress cells at 99 percent or less, so a running
     * install keeps showing.
     */
    private void clearRow(int rowIndex) {
        if (rowIndex == INDEX_NOT_FOUND) {
            return;
        }
        ArrayList<Object> rowData = this.tableRowData.get(rowIndex);
        for (int i = 2; i < getColumnCount(); i++) {
            if (rowData.get(i) != null) {
                if (i != this.columns.getLastVerKnownColumnIndex()) {
                    if (rowData.get(i) instanceof Progress) {
                        if (((Progress) rowData.get(i)).getPercentage() > 99) {
                            rowData.set(i, null);
                        }
                    }
                    else {
                        rowData.set(i, null);
                    }
                }
            }
        }
        this.tableRowData.set(rowIndex, rowData);
    }

    /**
     * Same find-or-add as addNewHostRowIfNotExist, but the status is not set to PENDING.
     */
    private int getRowIndexOrAddRowByHostName(String hostname, String siteName) {
        int rowIndex = getRowIndexByHostName(hostname);
        if (rowIndex == INDEX_NOT_FOUND) {
            rowIndex = addEmptyRow(hostname, siteName);
        }
        return rowIndex;
    }

    private int addEmptyRow(String hostname, String siteName) {
        ArrayList<Object> rowData = createEmptyRowData(hostname, siteName);
        return addRow(rowData);
    }

    private void addColumnsIfVersionIsNew(List<DaletInstallationDescriptor> installedVersions) {
        for (DaletInstallationDescriptor daletInstallationDescriptor : installedVersions) {
            addColumnIfVersionIsNew(daletInstallationDescriptor);
        }

    }

    private void addColumnIfVersionIsNew(final DaletInstallationDescriptor daletInstallationDescriptor) {
        long daletInstallationId = daletInstallationDescriptor.getSelf();
        String daletVersion = daletInstallationDescriptor.getDaletVersion();
        addNewDaletInstallationColumn(daletInstallationId, daletVersion);
    }

    public String getHostName(int rowIndex) {
        int colIndex = this.columns.getHostNameColIndex();
        return (String) getValueAt(rowIndex, colIndex);
    }

    /**
     * Duplicate names collapse in the set; an index past the last row adds null through
     * getValueAt.
     */
    public Set<String> getHostNames(int[] rowIndexes) {
        Set<String> hostsNames = new HashSet<>();
        for (int rowIndex : rowIndexes) {
            String name = getHostName(rowIndex);
            hostsNames.add(name);
        }
        return hostsNames;
    }

    /**
     * desc may be null: then no column is added and no cell is written, but a found row still gets
     * an update event.
     */
    public void updateHostAddInstallationProgress(String hostname, DaletInstallationDescriptor desc, Progress progress) {
        logger.debug("updateHostAddInstallationProgress: {} {} {}", hostname, desc, progress);
        /* If the host installer version is new, add a new column to table */
        if (desc != null) {
            addColumnIfVersionIsNew(desc);
        }

        // A qualified name that matches no row is retried with the part before the first dot, e.g.
        // "host1.corp.local" becomes "host1".
        int rowIndex = getRowIndexByHostName(hostname);
        if (rowIndex == INDEX_NOT_FOUND) {
            String host[] = hostname.split("\\.");
            rowIndex = getRowIndexByHostName(host[0]);
        }

        if (rowIndex != INDEX_NOT_FOUND) {

            /* Set the new installation's cell's state */
             if (desc != null) {
                 int colIndex = this.columns.getDaletInstallationColumnIndex(desc.getSelf(),
                         desc.getDaletVersion());
                 this.setValueAt(progress, rowIndex, colIndex);
             }
        }
        else {
            logger.debug("updateHostAddInstallationProgress rowIndex = INDEX_NOT_FOUND: {}", rowIndex);
        }

        logger.debug("updateHostAddInstallationProgress.fireTableRowsUpdated {}", rowIndex);
        // Row -1 would read as the header row, a structure change, so an unknown host fires nothing.
        if (rowIndex != INDEX_NOT_FOUND) {
            this.fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }

    /**
     * this method handles DIS VERSIONS
     */
    public void updateDisConnectionStatus(String hostname, DisConnectionStatus status) {

        int rowIndex = -1;

        rowIndex = getRowIndexByHostName(hostname);

        // NOT_CONNECTED clears the host's installation cells before the status is written, so a
        // disconnected host shows no stale versions; the & evaluates both sides, but clearing
        // needs both to hold.
        final boolean eliminateOldColumns = ((status == DisConnectionStatus.NOT_CONNECTED) &
                (rowIndex != INDEX_NOT_FOUND));
        if (eliminateOldColumns) {
            clearRow(rowIndex);
        }

        final int colIndex = this.columns.getDisVersionColIndex();
        // An unknown host has no row to write to.
        if (rowIndex == INDEX_NOT_FOUND) {
            return;
        }
        this.setValueAt(status, rowIndex, colIndex);

        this.fireTableRowsUpdated(rowIndex, rowIndex);
    }

    public void updateHostInstallationState(final String hostname,
                                            final DaletInstallationDescriptor desc, final InstallationState state,
                                            final String siteName) {

        // desc must be non-null here since its id and version are read at once; a missing host row
        // is created with the given site name, and each write fires its own cell event through
        // setValueAt.
        addColumnIfVersionIsNew(desc);

        final int rowIndex = getRowIndexOrAddRowByHostName(hostname, siteName);
        final long installationId = desc.getSelf();

        final int colIndex = this.columns.getDaletInstallationColumnIndex(installationId,
                desc.getDaletVersion());
        final int lastVerKnownColIndex = this.columns.getLastVerKnownColumnIndex();

        this.setValueAt(state, rowIndex, colIndex);
        /*
         * Remember the last known Dalet version if the installation is active or running
         */
        if (state == InstallationState.ACTIVE || state == InstallationState.RUNNING) {
            // Same "version_id" text as in updateHostRow, e.g. "5.1_7".
            this.setValueAt(desc.getDaletVersion() + "_" + desc.getSelf(), rowIndex, lastVerKnownColIndex);
        }
    }

    /**
     * Sets a fixed preferred width on a column when its header is
     * double-clicked.
     */
    class ColumnListener extends MouseAdapter {
        protected JTable table;

        public ColumnListener(JTable t) {
            table = t;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            TableColumnModel colModel = table.getColumnModel();
            int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
            table.getTableHeader().getName();

            // When user double-clicks the table header.
            if (e.getClickCount() == 2) {
                // Double-clicking the header of a column past index 2 widens it to 200 pixels, and
                // columns 0 to 2 are set to 111; the repaint below runs on every click, single
                // clicks included.
                if (columnModelIndex > 2) {
                    table.getColumnModel().getColumn(columnModelIndex).setPreferredWidth(200);
                }
                else {
                    table.getColumnModel().getColumn(columnModelIndex).setPreferredWidth(111);
                }
            }
            table.repaint();
        }
    }
}
