package service.siteadmin.GuiTabs;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import service.conf.Configurations;
import service.conf.ConfigurationsService;
import service.conf.HostInformation;
import service.siteadmin.Errors.NoCredentialsException;
import service.siteadmin.guiComponents.managedhoststable.cellrenderers.HostsCredentialsStatusCellRenderer;

/**
 * Modal dialog listing the hosts whose credentials are being tested, one row per host in the
 * order given. The test itself runs elsewhere and reports each result through updateHostStatus.
 */
public class TestHostsCredentialsDialog extends JDialog {

    private static final int STATUS_COLUMN = 2;

    private JPanel panelContainer;
    private JTable hostsTable;
    private JButton close;

    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"Host", "User", "Status"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            // Read-only: the status changes only through updateHostStatus.
            return false;
        }
    };

    /**
     * Rows follow the order of hosts; updateHostStatus uses that index, so callers must keep the
     * same order.
     */
    public TestHostsCredentialsDialog(ArrayList<HostInformation> hosts, ConfigurationsService confService) {
        $$$setupUI$$$();
        setTitle("Test Hosts Credentials");
        setContentPane(panelContainer);
        // Being modal, setVisible(true) blocks its caller until Close, so results have to come
        // from other threads.
        setModal(true);
        getRootPane().setDefaultButton(close);

        Configurations configurations = confService.getConf();
        for (HostInformation host : hosts) {
            String userName;
            try {
                userName = configurations.getAdminUserNameForHost(host);
            } catch (NoCredentialsException e) {
                // A host with no stored admin credentials is still listed, with "-" as its user,
                // instead of failing the dialog.
                userName = "-";
            }
            // The status starts blank; the test sets CHECKING when it reaches the row.
            model.addRow(new Object[]{host.getHostName(), userName, ""});
        }
        hostsTable.setModel(model);
        // Set after setModel, because setModel rebuilds the columns and would drop a renderer set
        // earlier.
        hostsTable.getColumnModel().getColumn(STATUS_COLUMN).setCellRenderer(new HostsCredentialsStatusCellRenderer());

        close.addActionListener(e -> dispose());

        // Closing goes only through the window listener below, which disposes the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });

        // The caller packs again but does not place the dialog, so it is centred here.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * May be called from any thread, also before the dialog is shown; the model is changed on the
     * event thread.
     */
    public void updateHostStatus(int row, String status) {
        // row must lie between 0 and hosts.size() - 1, or setValueAt throws on the event thread.
        // Updates run in the order they are posted, so the last status sent for a row is the one
        // shown.
        SwingUtilities.invokeLater(() -> model.setValueAt(status, row, STATUS_COLUMN));
    }

    /**
     * Builds the layout: a description label, the hosts table, and a Close button on the right.
     */
    private void $$$setupUI$$$() {
        panelContainer = new JPanel();
        // A 3 x 2 grid: the label and table span both columns, and the spacer in column 0 pushes
        // Close to the right.
        panelContainer.setLayout(new GridLayoutManager(3, 2, new Insets(10, 10, 10, 10), -1, -1));
        final JLabel label1 = new JLabel();
        label1.setText("Testing the admin user credentials of the selected hosts:");
        panelContainer.add(label1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        // The table area asks for 450 x 200 pixels and grows with the dialog.
        panelContainer.add(scrollPane1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(450, 200), null, 0, false));
        hostsTable = new JTable();
        hostsTable.setRowHeight(20);
        scrollPane1.setViewportView(hostsTable);
        final Spacer spacer1 = new Spacer();
        panelContainer.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        close = new JButton();
        close.setText("Close");
        panelContainer.add(close, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return panelContainer;
    }
}
