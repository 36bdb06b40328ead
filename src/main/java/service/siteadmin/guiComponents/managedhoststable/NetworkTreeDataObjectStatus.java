/*
 * Status values for a network tree entry, each printed through toString as its capitalised label
 * rather than its constant name.
 */
package service.siteadmin.guiComponents.managedhoststable;

public enum NetworkTreeDataObjectStatus {
    UNKNOWN("Unknown"), ERROR("Error"), PENDING("Pending"), SEARCHING("Searching"), READY("Ready");

    private final String str;

    NetworkTreeDataObjectStatus(String str) {
        this.str = str;
    }

    /**
     * For example SEARCHING prints as "Searching".
     */
    public String toString() {
        return this.str;
    }
}
