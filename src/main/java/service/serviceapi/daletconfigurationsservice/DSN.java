/*
 * Immutable value: every field is final and set once by the constructor, and the class is
 * Serializable so it can be passed in the createDSN call. Only four fields have getters.
 */
package service.serviceapi.daletconfigurationsservice;

import java.io.Serializable;

/**
 * An ODBC data source that the installer service creates on its host.
 */
public class DSN implements Serializable {

    /**
     * A fixed serial id for the serialized copy.
     */
    private static final long serialVersionUID = 1L;

    private final String description;
    private final String server;
    private final boolean trustedConnection;
    private final String database;
    private final String driverName;
    private final String dsnName;
    private final String language;
    private final boolean is64;

    public DSN(String description, String server, boolean trustedConnection, String database, String driverName,
               String dsnName, String language, boolean is64) {
        this.description = description;
        this.server = server;
        this.trustedConnection = trustedConnection;
        this.database = database;
        this.driverName = driverName;
        this.dsnName = dsnName;
        this.language = language;
        this.is64 = is64;
    }

    public String getDSNName() {
        return dsnName;
    }

    public String getServer() {
        return server;
    }

    public String getDatabase() {
        return database;
    }

    public String getDriverName() {
        return driverName;
    }

    @Override
    public String toString() {
        // Lists every field, so it is the only way to read trustedConnection, language, is64 and
        // description; null fields print as "null".
        return "DSN [name=" + dsnName + ", server=" + server + ", database=" + database + ", driver=" + driverName
                + ", trustedConnection=" + trustedConnection + ", language=" + language + ", 64bit=" + is64
                + ", description=" + description + "]";
    }
}
