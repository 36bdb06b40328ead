/*
 * Mutable holder for one entry of a network view: its name, status, type and domain, plus a list
 * of DC servers and the one currently chosen. toString returns only the name, so any component
 * that renders by toString shows the name.
 */
package service.siteadmin.guiComponents.managedhoststable;

import java.util.ArrayList;
import java.util.List;

public class NetworkTreeDataObject {
    String Name;
    NetworkTreeDataObjectStatus status;
    NetworkTreeDataObjectType type;
    String domain;
    List<String> dcServers = new ArrayList<>();
    String currentDcServer = "";

    public NetworkTreeDataObject(String name, NetworkTreeDataObjectStatus status, NetworkTreeDataObjectType type,
                                 String domain) {
        Name = name;
        this.status = status;
        this.type = type;
        this.domain = domain;
    }

    public String getCurrentDcServer() {
        return this.currentDcServer;
    }

    public void setCurrentDcServer(String currentDcServer) {
        this.currentDcServer = currentDcServer;
    }

    /**
     * Stores the passed list itself, and getDcServers returns that same instance, so the caller
     * and this object share one list and its changes.
     */
    public void setDcServers(List<String> value) {
        this.dcServers = value;
    }

    public List<String> getDcServers() {
        return this.dcServers;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public NetworkTreeDataObjectStatus getStatus() {
        return status;
    }

    public void setStatus(NetworkTreeDataObjectStatus status) {
        this.status = status;
    }

    public NetworkTreeDataObjectType getType() {
        return type;
    }

    public void setType(NetworkTreeDataObjectType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.Name;
    }

}
