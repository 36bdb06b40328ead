package service.serviceapi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Module layout of one installation: application server name and client plugin name, each mapped
 * to 1 (deployed / used) or 0 (not).
 */
public class ModulesDeployment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Maps start empty, not null. An empty map sent to setModulesDeployment leaves that part
     * unchanged.
     */
    private Map<String, Integer> applicationServers = new HashMap<>();
    private Map<String, Integer> clientPlugins = new HashMap<>();

    public Map<String, Integer> getApplicationServers() {
        return applicationServers;
    }

    /**
     * The map is stored as given, not copied.
     */
    public void setApplicationServers(Map<String, Integer> applicationServers) {
        this.applicationServers = applicationServers;
    }

    public Map<String, Integer> getClientPlugins() {
        return clientPlugins;
    }

    public void setClientPlugins(Map<String, Integer> clientPlugins) {
        this.clientPlugins = clientPlugins;
    }
}
