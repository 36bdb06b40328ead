package service.siteadmin.GuiTabs;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.InstallationConfigurationState;
import service.siteadmin.sitecontroller.managedhost.HostOperationManagerIfc;

/**
 * Modal dialog that sets the Server, OneCut, WebService or Dispatch license key of one version on
 * the selected hosts. Each host gets its own row with its machine keys, its current key and an
 * editable new key; OK applies every new key that is not empty.
 */
public class SetComplexLicenseDialog extends JDialog {
    private static final Logger logger = LoggerFactory.getLogger(SetComplexLicenseDialog.class);

    private static final int MACHINE_KEYS_COLUMN = 1;
    private static final int NEW_KEY_COLUMN = 3;

    private JPanel panelContainer;
    private JLabel descriptionLabel;
    private JTable hostsTable;
    private JButton ok;
    private JButton cancel;

    private final long versionId;
    private final String licenseType;
    /**
     * Row i of the table belongs to hostControls.get(i); null entries are rows that cannot be set.
     */
    private final ArrayList<HostOperationManagerIfc> hostControls;

    private final DefaultTableModel model = new DefaultTableModel(
            new Object[]{"Host", "Machine key(s)", "Current license key", "New license key"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return column == NEW_KEY_COLUMN && hostControls.get(row) != null;
        }
    };

    public SetComplexLicenseDialog(String daletVersion, long versionId,
                                   ArrayList<HostOperationManagerIfc> hostControls, String licenseType) {
        this.versionId = versionId;
        this.hostControls = hostControls;
        this.licenseType = licenseType;
        $$$setupUI$$$();
        setTitle("Set " + licenseType + " license key");
        setContentPane(panelContainer);
        setModal(true);
        getRootPane().setDefaultButton(ok);
        descriptionLabel.setText("Enter the new " + licenseType + " license key of version " + daletVersion
                + " for each host. Hosts left empty are not changed.");

        for (int row = 0; row < hostControls.size(); row++) {
            HostOperationManagerIfc hostControl = hostControls.get(row);
            if (hostControl == null) {
                model.addRow(new Object[]{"?", "ERROR: the host is not managed", "", ""});
                continue;
            }
            model.addRow(new Object[]{hostControl.getHostInformation().getHostName(), "Loading...",
                    getCurrentLicenseKey(hostControl), ""});
            loadMachineKeys(hostControl, row);
        }
        hostsTable.setModel(model);

        ok.addActionListener(e -> onOK());
        cancel.addActionListener(e -> dispose());

        // Closing goes only through the window listener below, which disposes the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
    }

    /**
     * Reads the key from the host's cached installation data; a missing version gives "".
     */
    private String getCurrentLicenseKey(HostOperationManagerIfc hostControl) {
        try {
            InstallationConfigurationState state = hostControl.getHostInstallationData()
                    .getInstallationDescriptor(versionId).getConfigurationState();
            switch (licenseType.toLowerCase()) {
                case "server":
                    return state.getServerLicenseKey();
                case "onecut":
                    return state.getOneCutLicenseKey();
                case "webservice":
                    return state.getWebServiceLicenseKey();
                case "dispatch":
                    return state.getDispatchLicenseKey();
                default:
                    throw new IllegalArgumentException("Unknown license type: " + licenseType);
            }
        } catch (Exception e) {// NOSONAR
            logger.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * getMachineKeys blocks on the host, so each host is read on its own worker and its row is
     * filled when the keys arrive.
     */
    private void loadMachineKeys(HostOperationManagerIfc hostControl, int row) {
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                Map<String, String> machineKeys = hostControl.getMachineKeys();
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, String> machineKey : machineKeys.entrySet()) {
                    if (text.length() > 0) {
                        text.append(", ");
                    }
                    // A file that could not be read has a null content; its name is shown instead.
                    text.append(machineKey.getValue() != null ? machineKey.getValue().trim() : machineKey.getKey());
                }
                return text.toString();
            }

            @Override
            protected void done() {
                String text;
                try {
                    text = get();
                } catch (Exception e) {// NOSONAR
                    logger.error("Could not read the machine keys of " + hostControl.getHostInformation().getHostName(), e);
                    text = "ERROR: could not read the machine keys";
                }
                model.setValueAt(text, row, MACHINE_KEYS_COLUMN);
            }
        }.execute();
    }

    /**
     * Starts the license change on every host with a new key; hosts that refuse it are listed in
     * one message before the dialog closes.
     */
    private void onOK() {
        if (hostsTable.isEditing()) {
            hostsTable.getCellEditor().stopCellEditing();
        }
        StringBuilder failures = new StringBuilder();
        for (int row = 0; row < hostControls.size(); row++) {
            HostOperationManagerIfc hostControl = hostControls.get(row);
            String licenseKey = ((String) model.getValueAt(row, NEW_KEY_COLUMN)).trim();
            if (hostControl == null || licenseKey.isEmpty()) {
                continue;
            }
            String hostName = hostControl.getHostInformation().getHostName();
            try {
                switch (licenseType.toLowerCase()) {
                    case "server":
                        hostControl.setServerLicense(versionId, licenseKey);
                        break;
                    case "onecut":
                        hostControl.setOneCutLicense(versionId, licenseKey);
                        break;
                    case "webservice":
                        hostControl.setWebServiceLicense(versionId, licenseKey);
                        break;
                    case "dispatch":
                        hostControl.setDispatchServerLicense(versionId, licenseKey);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown license type: " + licenseType);
                }
            } catch (Exception e) {// NOSONAR
                logger.error("Could not set the " + licenseType + " license on " + hostName, e);
                failures.append(hostName).append(": ").append(e.getMessage()).append("\n");
            }
        }
        if (failures.length() > 0) {
            JOptionPane.showMessageDialog(this, "The " + licenseType + " license could not be set on:\n" + failures,
                    getTitle(), JOptionPane.ERROR_MESSAGE);
        }
        dispose();
    }

    /**
     * Builds the layout: a description label, the hosts table, and the OK and Cancel buttons on
     * the right.
     */
    private void $$$setupUI$$$() {
        panelContainer = new JPanel();
        panelContainer.setLayout(new GridLayoutManager(3, 3, new Insets(10, 10, 10, 10), -1, -1));
        descriptionLabel = new JLabel();
        descriptionLabel.setText("");
        panelContainer.add(descriptionLabel, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        panelContainer.add(scrollPane1, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(700, 200), null, 0, false));
        hostsTable = new JTable();
        scrollPane1.setViewportView(hostsTable);
        final Spacer spacer1 = new Spacer();
        panelContainer.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        ok = new JButton();
        ok.setText("OK");
        panelContainer.add(ok, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancel = new JButton();
        cancel.setText("Cancel");
        panelContainer.add(cancel, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return panelContainer;
    }
}
