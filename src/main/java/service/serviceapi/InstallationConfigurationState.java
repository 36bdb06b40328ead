/*
 * Serializable record of an installation's configuration, filled through setters and read back
 * through getters; getConfigurationState condenses it into one printable line. A fresh instance
 * reports everything missing, because the three booleans start false and the registry status
 * starts at MISSING_BOTH, while every licence key starts null.
 */
package service.serviceapi;

import java.io.Serializable;

/**
 * What is configured in one installation: its configuration files, registry keys and licence
 * keys. A new instance has everything missing.
 */
public class InstallationConfigurationState implements Serializable {

    /**
     * A fixed serial id keeps serialized copies readable on both sides as long as the fields stay
     * the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Which registry keys exist: the per-user (client) keys, the machine-wide (server) keys, both
     * or neither.
     */
    public enum RegistryStatus {
        /**
         * In getConfigurationState, MISSING_BOTH counts as both client and server keys missing.
         */
        OK, MISSING_CLIENT, MISSING_SERVER, MISSING_BOTH
    }

    private boolean existConfigIni;
    private boolean existDaletServiceXml;
    private boolean existDaletSoftwareXml;
    /**
     * Defaults to MISSING_BOTH, so both registry parts are listed as missing until a setter
     * changes it.
     */
    private RegistryStatus existRegistryKeys = RegistryStatus.MISSING_BOTH;
    /**
     * Licence keys stay null until set; getConfigurationState does not look at them.
     */
    private String clientLicenseKey;
    private String serverLicenseKey;
    private String dispatchLicenseKey;
    private String oneCutLicenseKey;
    private String webServiceLicenseKey;

    public boolean getExistConfigIni() {
        return existConfigIni;
    }

    public void setExistConfigIni(boolean existConfigIni) {
        this.existConfigIni = existConfigIni;
    }

    public boolean getExistDaletServiceXml() {
        return existDaletServiceXml;
    }

    public void setExistDaletServiceXml(boolean existDaletServiceXml) {
        this.existDaletServiceXml = existDaletServiceXml;
    }

    public boolean getExistDaletSoftwareXml() {
        return existDaletSoftwareXml;
    }

    public void setExistDaletSoftwareXml(boolean existDaletSoftwareXml) {
        this.existDaletSoftwareXml = existDaletSoftwareXml;
    }

    public RegistryStatus getExistRegistryKeys() {
        return existRegistryKeys;
    }

    public void setExistRegistryKeys(RegistryStatus existRegistryKeys) {
        this.existRegistryKeys = existRegistryKeys;
    }

    public String getClientLicenseKey() {
        return clientLicenseKey;
    }

    public void setClientLicenseKey(String clientLicenseKey) {
        this.clientLicenseKey = clientLicenseKey;
    }

    public String getServerLicenseKey() {
        return serverLicenseKey;
    }

    public void setServerLicenseKey(String serverLicenseKey) {
        this.serverLicenseKey = serverLicenseKey;
    }

    public String getDispatchLicenseKey() {
        return dispatchLicenseKey;
    }

    public void setDispatchLicenseKey(String dispatchLicenseKey) {
        this.dispatchLicenseKey = dispatchLicenseKey;
    }

    public String getOneCutLicenseKey() {
        return oneCutLicenseKey;
    }

    public void setOneCutLicenseKey(String oneCutLicenseKey) {
        this.oneCutLicenseKey = oneCutLicenseKey;
    }

    public String getWebServiceLicenseKey() {
        return webServiceLicenseKey;
    }

    public void setWebServiceLicenseKey(String webServiceLicenseKey) {
        this.webServiceLicenseKey = webServiceLicenseKey;
    }

    /**
     * Printable summary, e.g. "configured" or "missing: config.ini, server registry keys".
     */
    public String getConfigurationState() {
        // Each missing part is appended with a leading ", " so that the first separator can be cut
        // off at the end.
        StringBuilder missing = new StringBuilder();
        if (!existConfigIni) {
            missing.append(", config.ini");
        }
        if (!existDaletServiceXml) {
            missing.append(", service xml");
        }
        if (!existDaletSoftwareXml) {
            missing.append(", software xml");
        }
        // MISSING_BOTH matches this check and the next one.
        if (existRegistryKeys == RegistryStatus.MISSING_CLIENT || existRegistryKeys == RegistryStatus.MISSING_BOTH) {
            missing.append(", client registry keys");
        }
        if (existRegistryKeys == RegistryStatus.MISSING_SERVER || existRegistryKeys == RegistryStatus.MISSING_BOTH) {
            missing.append(", server registry keys");
        }
        // Example: with only config.ini absent and status MISSING_SERVER the builder holds ",
        // config.ini, server registry keys", and substring(2) drops the leading ", " to give
        // "missing: config.ini, server registry keys". When nothing is missing, the builder is
        // empty and "configured" is returned.
        return missing.length() == 0 ? "configured" : "missing: " + missing.substring(2);
    }
}
