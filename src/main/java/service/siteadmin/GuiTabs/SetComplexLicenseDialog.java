package service.siteadmin.GuiTabs;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JOptionPane;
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
public class SetComplexLicenseDialog extends TableDialog {
    private static final Logger logger = LoggerFactory.getLogger(SetComplexLicenseDialog.class);

    private static final int MACHINE_KEYS_COLUMN = 1;
    private static final int NEW_KEY_COLUMN = 3;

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
            // Only the new-key cell of a managed host can be edited, so an unmanaged row keeps the
            // "" it was added with.
            return column == NEW_KEY_COLUMN && hostControls.get(row) != null;
        }
    };

    public SetComplexLicenseDialog(String daletVersion, long versionId,
                                   ArrayList<HostOperationManagerIfc> hostControls, String licenseType) {
        // No listener is needed: onOK below replaces the base one and never calls it.
        super("Set " + licenseType + " license key", null);
        this.versionId = versionId;
        this.hostControls = hostControls;
        this.licenseType = licenseType;

        for (int row = 0; row < hostControls.size(); row++) {
            HostOperationManagerIfc hostControl = hostControls.get(row);
            if (hostControl == null) {
                // The placeholder keeps row i matched to hostControls.get(i); onOK skips it
                // through the null check.
                model.addRow(new Object[]{"?", "ERROR: the host is not managed", "", ""});
                continue;
            }
            model.addRow(new Object[]{hostControl.getHostInformation().getHostName(), "Loading...",
                    getCurrentLicenseKey(hostControl), ""});
            // The row index is captured for the worker; rows are never removed, so it still points
            // at this host when the keys arrive.
            loadMachineKeys(hostControl, row);
        }
        setContent("Enter the new " + licenseType + " license key of version " + daletVersion
                + " for each host. Hosts left empty are not changed.", model);
    }

    /**
     * Reads the key from the host's cached installation data; a missing version gives "".
     */
    private String getCurrentLicenseKey(HostOperationManagerIfc hostControl) {
        try {
            InstallationConfigurationState state = hostControl.getHostInstallationData()
                    .getInstallationDescriptor(versionId).getConfigurationState();
            // The type is matched ignoring case, so "OneCut" and "onecut" both work; the given
            // spelling is kept for titles and messages.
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
                    // Caught below, so an unknown type shows an empty current key and is logged
                    // instead of stopping the dialog from opening.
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
                // Runs off the event thread; the map's iteration order decides the order of the
                // keys, joined by ", ".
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
                    // get() rethrows a failure of doInBackground, so any error on the host ends in
                    // the message below. done runs on the event thread, so the model may be
                    // changed here.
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
    @Override
    protected void onOK(ActionEvent event) {
        StringBuilder failures = new StringBuilder();
        for (int row = 0; row < hostControls.size(); row++) {
            HostOperationManagerIfc hostControl = hostControls.get(row);
            // Trimmed, so a key of only spaces counts as empty and leaves that host unchanged; a
            // key with spaces around it is sent without them.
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
                        // Thrown inside the try, so an unknown type is listed as a failure for
                        // each host rather than ending the loop.
                        throw new IllegalArgumentException("Unknown license type: " + licenseType);
                }
            } catch (Exception e) {// NOSONAR
                logger.error("Could not set the " + licenseType + " license on " + hostName, e);
                failures.append(hostName).append(": ").append(e.getMessage()).append("\n");
            }
        }
        // Every host is tried before this single message, so one refusal does not stop the others.
        if (failures.length() > 0) {
            JOptionPane.showMessageDialog(this, "The " + licenseType + " license could not be set on:\n" + failures,
                    getTitle(), JOptionPane.ERROR_MESSAGE);
        }
        // The dialog closes even after failures; the keys that were typed are not kept.
        dispose();
    }
}
