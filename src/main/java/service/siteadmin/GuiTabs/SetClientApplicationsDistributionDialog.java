package service.siteadmin.GuiTabs;

import java.awt.event.ActionListener;

import service.siteadmin.deploymentTableDataModels.ClientApplicationsDeploymentTableDataModel;

/**
 * Modal dialog that shows which client plugins the first selected host uses for one version; the
 * checkboxes write straight into the model's modules deployment, which OK applies to all hosts.
 */
public class SetClientApplicationsDistributionDialog extends TableDialog {

    /**
     * hostName only labels the description. OK commits any open cell edit, passes its event to
     * okListener and closes; Cancel and closing the window skip the listener.
     */
    public SetClientApplicationsDistributionDialog(long versionId, ActionListener okListener,
                                                   ClientApplicationsDeploymentTableDataModel model, String hostName) {
        super("Set Client Applications Distribution", okListener);
        setContent("Client plugins of host " + hostName + " for version " + versionId
                + ", to be set on all selected hosts", model);
    }
}
