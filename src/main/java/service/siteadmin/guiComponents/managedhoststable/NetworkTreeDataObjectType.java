/*
 * Kinds of network tree entry (domain, site, host, group, OU or unknown), each printed through
 * toString as its label rather than its constant name.
 */
package service.siteadmin.guiComponents.managedhoststable;

public enum NetworkTreeDataObjectType {
    UNKNOWN("Unknown"), DOMAIN("Domain"), HOST("Host"), SITE("Site"), GROUP("Group"), OU("OU");

    private final String str;

    NetworkTreeDataObjectType(String str) {
        this.str = str;
    }

    /**
     * For example DOMAIN prints as "Domain" and OU as "OU".
     */
    public String toString() {
        return this.str;
    }
}
