/*
 * Maps each application server name to its distribution state across hosts; the getter returns the
 * live map, so table edits land here directly.
 */
package service.siteadmin.deploymentTableDataModels;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the application servers' distribution state that the deployment tables show and edit.
 */
public class ModulesDeploymentWrapper {

    public static enum AppServerDistributionStateOnAllHosts {
        DISTRIBUTED_ON_ALL_HOSTS, DISTRIBUTED_ON_SOME_HOSTS,
        NOT_DISTRIBUTED_ON_ANY_HOST
    }

    /**
     * Starts empty rather than null, so keySet works before any map is set.
     */
    private Map<String, AppServerDistributionStateOnAllHosts> appServersDistributionState = new HashMap<>();

    public Map<String, AppServerDistributionStateOnAllHosts> getAppServersDistributionState() {
        return appServersDistributionState;
    }

    public void setAppServersDistributionState(Map<String, AppServerDistributionStateOnAllHosts> appServersDistributionState) {
        this.appServersDistributionState = appServersDistributionState;
    }
}
