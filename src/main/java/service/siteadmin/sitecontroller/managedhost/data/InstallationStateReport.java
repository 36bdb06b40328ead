/*
 * Classifies one installation from its descriptor into an InstallationState and a one-line text
 * summary, both computed once in the constructor and kept beside the descriptor. descriptorToState
 * combines three inputs into one of the ACTIVE, RUNNING or FOUND states, each as a plain, WARNING
 * or NOT_CONFIGURED variant: the revisions report (unexpected binaries or Java modules), the
 * presence of the configuration files, and the registry key status. A null descriptor gives
 * FOUND_WARNING with placeholder text. Both values have setters and are never recomputed, so once
 * set by a caller they can differ from the descriptor.
 */
package service.siteadmin.sitecontroller.managedhost.data;

import java.util.List;

import notifications.installationdata.InstallationState;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.InstallationConfigurationState;

import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.BinaryFileDescriptor;

public class InstallationStateReport {

    private InstallationState installationState;
    private String textualReport;
    private DaletInstallationDescriptor descriptor;

    public InstallationStateReport(final DaletInstallationDescriptor aDescriptor) {
        descriptor = aDescriptor;
        // Without a descriptor no checks can run, so the report falls back to a warning state and
        // a text whose bracket shows that state's name.
        if (aDescriptor != null) {
            installationState = descriptorToState(aDescriptor);
            textualReport = descriptorToTextualReport(aDescriptor, installationState);
        } else {
            installationState = InstallationState.FOUND_WARNING;
            textualReport = "Dalet version ?????? [" + installationState + "]";
        }
    }

    public DaletInstallationDescriptor getDescriptor() {
        return descriptor;
    }

    private static String descriptorToTextualReport(final DaletInstallationDescriptor aDescriptor,
                                             final InstallationState aInstallationState) {
        // Gives "Dalet version <getSelf()> [<configuration state>]"; the bracket is read from the
        // descriptor's configuration state, not from the computed InstallationState.
        return "Dalet version " + aDescriptor.getSelf() + " [" + aDescriptor.getConfigurationState().getConfigurationState() + "]";
    }

    @SuppressWarnings("checkstyle:BooleanExpressionComplexity")
    private static InstallationState descriptorToState(final DaletInstallationDescriptor aDescriptor) {
        boolean haveWrongFileVersions = false;
        boolean haveWrongJavaModules = false;
        boolean haveClientRegistryKey;
        boolean haveDaletSoftwareXml;
        boolean haveDaletServiceXml;
        boolean haveConfigIni;
        boolean haveServerRegistryKey;
        InstallationState res;
        DaletInstallationState descState = aDescriptor.getState();

        // When no revisions report exists, both mismatch flags stay false, so only the
        // configuration checks and the descriptor state decide the result.
        if (aDescriptor.getFilesRevisionsReport() != null) {
            List<BinaryFileDescriptor> binariesDescriptors = aDescriptor.getFilesRevisionsReport().
                    getBinaryFilesReport().getBinariesDescriptors();

            if (binariesDescriptors != null) {
                // Any listed binary counts as a wrong version; an empty list means none.
                haveWrongFileVersions = !binariesDescriptors.isEmpty();
                // A single tolerated case: exactly one entry, named VTRConnectorDLL.dll
                // (case-insensitive) with that exact revision, is not counted. With two entries
                // the flag stays true even if one of them matches.
                if ((binariesDescriptors.size() == 1) &&
                        binariesDescriptors.get(0).getFileName().equalsIgnoreCase(
                                "VTRConnectorDLL.dll") && (binariesDescriptors.get(0).getRevision() == 22595)) {
                    haveWrongFileVersions = false;
                }
            }
            // getBinaryFilesReport() and getJavaModulesReport() are dereferenced without null
            // checks, so both must be present whenever the revisions report is; any listed module
            // counts as a mismatch.
            if ((aDescriptor.getFilesRevisionsReport().getJavaModulesReport().getModulesDescriptors()) != null) {
                haveWrongJavaModules = aDescriptor.getFilesRevisionsReport().getJavaModulesReport().
                        getModulesDescriptors().size() != 0;
            }
        }

        aDescriptor.getConfigurationState().getExistRegistryKeys();

        haveDaletSoftwareXml = aDescriptor.getConfigurationState().getExistDaletSoftwareXml();
        haveDaletServiceXml = aDescriptor.getConfigurationState().getExistDaletServiceXml();
        haveConfigIni = aDescriptor.getConfigurationState().getExistConfigIni();
        // The registry status is split into two flags: the client key counts as present for OK or
        // MISSING_SERVER, and the server key for OK or MISSING_CLIENT.
        haveClientRegistryKey = aDescriptor.getConfigurationState().getExistRegistryKeys() ==
                InstallationConfigurationState.RegistryStatus.OK ||
                aDescriptor.getConfigurationState().getExistRegistryKeys() ==
                        InstallationConfigurationState.RegistryStatus.MISSING_SERVER;
        haveServerRegistryKey = aDescriptor.getConfigurationState().getExistRegistryKeys() ==
                InstallationConfigurationState.RegistryStatus.OK ||
                aDescriptor.getConfigurationState().getExistRegistryKeys() ==
                        InstallationConfigurationState.RegistryStatus.MISSING_CLIENT;

        // The default is returned whenever descState matches none of ACTIVE, RUNNING or INSTALLED
        // in the branch that gets taken.
        res = InstallationState.FOUND_NOT_CONFIGURED;


        // All three configuration files plus the server key, with no mismatched binaries or
        // modules, give the plain state.
        if (haveConfigIni && haveDaletServiceXml && haveDaletSoftwareXml &&
                !haveWrongFileVersions && !haveWrongJavaModules && haveServerRegistryKey) {

            if (descState == DaletInstallationState.ACTIVE) {
                res = InstallationState.ACTIVE;
            } else if (descState == DaletInstallationState.RUNNING) {
                res = InstallationState.RUNNING;
            } else if (descState == DaletInstallationState.INSTALLED) {
                res = InstallationState.FOUND;
            }
        } else if (haveConfigIni && haveDaletServiceXml && haveDaletSoftwareXml
                && haveServerRegistryKey) {
            if (descState == DaletInstallationState.ACTIVE) {
                res = InstallationState.ACTIVE_WARNING;
            } else if (descState == DaletInstallationState.RUNNING) {
                res = InstallationState.RUNNING_WARNING;
            } else if (descState == DaletInstallationState.INSTALLED) {
                res = InstallationState.FOUND_WARNING;
            }
        } else if (descState == DaletInstallationState.ACTIVE) {
            res = InstallationState.ACTIVE_NOT_CONFIGURED;

        } else if (descState == DaletInstallationState.RUNNING) {
            res = InstallationState.RUNNING_NOT_CONFIGURED;

        } else if (descState == DaletInstallationState.INSTALLED) {
            res = InstallationState.FOUND_NOT_CONFIGURED;
        }

        return res;
    }

    public InstallationState getInstallationState() {
        return installationState;
    }

    /**
     * Overwrites the computed state; the textual report is not updated to match.
     */
    public void setInstallationState(final InstallationState aInstallationState) {
        this.installationState = aInstallationState;
    }

    public String getTextualReport() {
        return textualReport;
    }

    public void setTextualReport(final String aTextualReport) {
        this.textualReport = aTextualReport;
    }

}
