package service.siteadmin.GuiTabs;

import java.awt.event.ActionListener;

import service.siteadmin.deploymentTableDataModels.ApplicationServersDeploymentTableDataModel;

/**
 * Modal dialog that shows which application servers are used for one version on the selected
 * hosts; the checkboxes write straight into the model's deployment wrapper.
 */
public class SetApplicationServersDistributionDialog extends TableDialog {

    /**
     * OK commits any cell still being edited, hands its event to okListener and closes the dialog;
     * Cancel and closing the window never call the listener.
     */
    public SetApplicationServersDistributionDialog(long versionId, ActionListener okListener,
                                                   ApplicationServersDeploymentTableDataModel model, String hosts) {
        super("Set Application Servers Distribution", okListener);
        setContent("Application servers for version " + versionId + " on hosts " + hosts, model);
    }
}
