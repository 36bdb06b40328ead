/*
 * Declares what a per-host proxy offers: its setup and connection lifecycle, a ping, license and
 * DSN configuration, and the installation lifecycle (add, activate, switch, deactivate, delete,
 * start, stop). It also covers modules deployment, client plugins and a dashboard setting. Most
 * calls that act on the host carry @ValidatConnected. getHostName, init, the connection methods,
 * getHostInstallationData, configureVersionFromVersion, addDaletInstallationAndConfigure and the
 * modules, plugin and dashboard methods carry no such mark.
 */
package service.siteadmin.sitecontroller.managedhost.services.disproxyservice;

import com.dalet.util.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.IOException;
import java.util.Map;

import notifications.installationdata.HostInstallationData;

import service.conf.HostInformation;
import service.guicemodule.annotations.ValidatConnected;
import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.ModulesDeployment;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotGetClientPluginsFromRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyLicenseKeyException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifytClientPluginsInRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotParseDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadMachineKeyException;
import service.serviceapi.daletconfigurationsservice.DSN;

@SuppressWarnings("checkstyle:TypeNameCheck")
public interface DisProxyIfc {

    @ValidatConnected
    void updateHostDataFromDaletInstallerService() throws IOException;

    String getHostName();

    /**
     * Takes the host information and, like getHostName, carries no connection mark and declares no
     * checked exception.
     */
    void init(final HostInformation aHostInfo);

    /**
     * Connecting may fail with IOException; disconnectFromDis declares no checked exception, and
     * isConnectedToHost reports the resulting state as a boolean.
     */
    void connectToDis() throws IOException;

    void disconnectFromDis();

    boolean isConnectedToHost();

    /**
     * Returns a boxed Long, not a primitive long.
     */
    @ValidatConnected
    Long ping() throws IOException;

    /**
     * This and the other four license setters share one shape: an installation id, a license
     * string, and the same two checked failures for creating or modifying the license.
     */
    @ValidatConnected
    void setClientLicense(long installationId, String license) throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    @ValidatConnected
    void setServerLicense(long installationId, String license)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    @ValidatConnected
    void setOneCutLicense(long installationId, String license)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    @ValidatConnected
    void setWebServiceLicense(long installationId, String license)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    /**
     * Returns keys as a String-to-String map; reading can fail either on the license or on the
     * machine key.
     */
    @ValidatConnected
    Map<String, String> getMachineKeys() throws CouldNotReadLicenseException, CouldNotReadMachineKeyException;

    @ValidatConnected
    void setDispatchServerLicense(long installationId, String license)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    /**
     * Declares no checked exception, so failures can only surface as unchecked exceptions.
     */
    @ValidatConnected
    void createDsn(DSN newDsn, boolean modifyExisting);

    /**
     * Carries no connection mark, unlike updateHostDataFromDaletInstallerService.
     */
    HostInstallationData getHostInstallationData();

    /**
     * Activate, switch, deactivate and delete all declare IllegalInstallationStateException,
     * OperationFailedException and IOException; start and stop add InterruptedException.
     */
    @ValidatConnected
    void activateDaletInstallation(long revisionId, String daletServiceUser, String daletServicePassword) throws IllegalInstallationStateException, OperationFailedException, IOException;

    /**
     * deleteCurrentLogs selects whether the current logs are deleted as part of the switch.
     */
    @ValidatConnected
    void switchActiveDaletInstallation(long revisionId, String daletServiceUser, String daletServicePassword, boolean deleteCurrentLogs) throws IllegalInstallationStateException, OperationFailedException, IOException;

    /**
     * Takes a setup path, a descriptor and credentials, and unlike the other lifecycle calls does
     * not declare IllegalInstallationStateException.
     */
    @ValidatConnected
    void addDaletInstallation(String daletVersionSetupPath, DaletInstallationDescriptor desc, String user, String password) throws IOException, OperationFailedException;

    @ValidatConnected
    void deactivateDaletInstallation() throws IllegalInstallationStateException, OperationFailedException, IOException;

    @ValidatConnected
    void deleteDaletInstallation(long id) throws IllegalInstallationStateException, OperationFailedException, IOException;

    @ValidatConnected
    void startDaletInstallation() throws InterruptedException, IllegalInstallationStateException, IOException, OperationFailedException;

    @ValidatConnected
    void stopDaletInstallation() throws InterruptedException, OperationFailedException, IllegalInstallationStateException, IOException;

    /**
     * Not marked ValidatConnected. Copies configuration from fromVersion to configureVersion.
     */
    void configureVersionFromVersion(long configureVersion, long fromVersion, boolean forceConfigure);

    /**
     * Unlike addDaletInstallation it takes the revision to configure from and is not marked
     * ValidatConnected, so a connection check cannot be assumed.
     */
    void addDaletInstallationAndConfigure(String daletVersionSetupPath, DaletInstallationDescriptor addVersionDescriptor, long configureFrom, String user, String password) throws IOException, OperationFailedException, InterruptedException;

    /**
     * Reads and writes the modules deployment of one installation, keyed by its id; both sides can
     * fail on the XML file or on the client plugin registry entries.
     */
    ModulesDeployment getModulesDistribution(final long installationId) throws CouldNotParseDaletSoftwareXmlException, CouldNotGetClientPluginsFromRegistryException;

    void setModulesDistribution(final long installationId, final ModulesDeployment deploym) throws CouldNotModifyDaletSoftwareXmlException, CouldNotModifytClientPluginsInRegistryException;

    /**
     * Returns a String-to-Integer map and can fail with IOException or when a registry key cannot
     * be created.
     */
    Map<String, Integer>getDaletPlusClientPlugins(long installationId) throws IOException, CouldNotCreateRegKeyException;

    /**
     * Takes an enabled flag plus service credentials and declares no checked exception.
     */
    void setDashboard(final long installationId, final boolean aDashboardEnabled, final String userNameNscpService,
                      final String passwordNscpService);
}
