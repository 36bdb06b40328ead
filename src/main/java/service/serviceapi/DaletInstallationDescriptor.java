package service.serviceapi;

import java.io.Serializable;

import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.InstallationFilesRevisionsReport;

/**
 * One installation on a host, identified by its revision id ("self") and version label. Copies sent
 * by the installer service replace the admin's copy; equality is by (self, version).
 */
public class DaletInstallationDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * toRepresentalString gives "<version> (<id>)", e.g. "5.1 SP2 (123456)". The state is not part
     * of it, so the same installation on several hosts gives the same text.
     */
    private static final String ID_OPEN = " (";
    private static final String ID_CLOSE = ")";

    private final long self;
    private final String daletVersion;
    private final DaletInstallationState state;
    private final InstallationConfigurationState configurationState;
    private final String setupLanguage;
    private final boolean is64;
    /**
     * Mutable, unlike the identity fields, and not part of equals or hashCode.
     */
    private boolean needInstallJava;
    /** Null until the host has compared the installed files with the expected revisions. */
    private InstallationFilesRevisionsReport filesRevisionsReport;

    public DaletInstallationDescriptor(long revisionId, String daletVersion, DaletInstallationState state,
                                       InstallationConfigurationState configurationState, String setupLanguage,
                                       boolean is64) {
        this.self = revisionId;
        this.daletVersion = daletVersion;
        this.state = state;
        this.configurationState = configurationState;
        this.setupLanguage = setupLanguage;
        this.is64 = is64;
    }

    /**
     * Restores id and version from {@link #toRepresentalString()}; the state of the result is
     * UNRECOGNIZED and its configuration empty.
     */
    public static DaletInstallationDescriptor fromRepresentalString(String representalString) {
        String text = representalString.trim();
        // Uses lastIndexOf, so a version containing " (" still splits at the id: "5.1 (beta)
        // (123)" gives version "5.1 (beta)".
        int open = text.lastIndexOf(ID_OPEN);
        if (open < 0 || !text.endsWith(ID_CLOSE)) {
            throw new IllegalArgumentException("Not a version text: " + representalString);
        }
        // Throws NumberFormatException if the text between the brackets is not a long, e.g. "5.1
        // (abc)".
        long id = Long.parseLong(text.substring(open + ID_OPEN.length(), text.length() - ID_CLOSE.length()));
        // Equality uses only id and version, so the result equals the descriptor the text came
        // from, unless that version began with spaces, which trim drops.
        return new DaletInstallationDescriptor(id, text.substring(0, open), DaletInstallationState.UNRECOGNIZED,
                new InstallationConfigurationState(), null, false);
    }

    public String toRepresentalString() {
        return daletVersion + ID_OPEN + self + ID_CLOSE;
    }

    public long getSelf() {
        return self;
    }

    public String getDaletVersion() {
        return daletVersion;
    }

    public DaletInstallationState getState() {
        return state;
    }

    public InstallationConfigurationState getConfigurationState() {
        return configurationState;
    }

    public String getSetupLanguage() {
        return setupLanguage;
    }

    public boolean isNeedInstallJava() {
        return needInstallJava;
    }

    public void setNeedInstallJava(boolean needInstallJava) {
        this.needInstallJava = needInstallJava;
    }

    public InstallationFilesRevisionsReport getFilesRevisionsReport() {
        return filesRevisionsReport;
    }

    /**
     * Set after construction; equality ignores it, so a descriptor with a report equals one
     * without.
     */
    public void setFilesRevisionsReport(InstallationFilesRevisionsReport filesRevisionsReport) {
        this.filesRevisionsReport = filesRevisionsReport;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DaletInstallationDescriptor)) {
            return false;
        }
        DaletInstallationDescriptor other = (DaletInstallationDescriptor) o;
        // State, configuration, language and 64-bit are ignored, so the same installation stays
        // equal across state changes.
        return self == other.self
                && (daletVersion == null ? other.daletVersion == null : daletVersion.equals(other.daletVersion));
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; a null version contributes 0.
        return 31 * Long.hashCode(self) + (daletVersion == null ? 0 : daletVersion.hashCode());
    }

    @Override
    public String toString() {
        // Prints the configuration summary, not the object, e.g. "configuration=missing:
        // config.ini".
        return "DaletInstallationDescriptor [self=" + self + ", version=" + daletVersion + ", state=" + state
                + ", language=" + setupLanguage + ", 64bit=" + is64 + ", configuration="
                + (configurationState == null ? null : configurationState.getConfigurationState()) + "]";
    }
}
