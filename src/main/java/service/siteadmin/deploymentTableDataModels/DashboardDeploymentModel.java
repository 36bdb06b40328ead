/*
 * Holds a single deploy flag, false until setDeploy changes it, shared between the dialog and its
 * caller.
 */
package service.siteadmin.deploymentTableDataModels;

public class DashboardDeploymentModel {

    private boolean deploy = false;

    public boolean isDeploy() {
        return deploy;
    }

    public void setDeploy(boolean deploy) {
        this.deploy = deploy;
    }


}
