package service.serviceapi;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import service.serviceapi.daletconfigurationsservice.CouldNotCreateDSNException;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotGetClientPluginsFromRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyLicenseKeyException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifytClientPluginsInRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotParseDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.DSN;
import service.serviceapi.daletconfigurationsservice.MissingKeyInDSNException;

/**
 * Management interface of the installer service that runs on each managed host, reached over JMX.
 * The service answers most operations asynchronously with notifications (see
 * service.serviceapi.notifications); the exceptions declared here are those raised before the
 * operation starts.
 */
public interface GlobalInstallerIfc {

    /**
     * Liveness check; returns the service's current time in milliseconds.
     */
    Long ping() throws IOException;

    /**
     * Stops the service process shortly after returning.
     */
    void shutdown() throws IOException;

    /**
     * The version of the installer the service was installed from; the admin only works with a
     * service of its own version.
     */
    String getDaletInstallerVersion() throws IOException;

    /**
     * Machine-key file name to content.
     */
    Map<String, String> getMachineKeys();

    /**
     * The service's current view; descriptors received here replace the admin's copies.
     */
    List<DaletInstallationDescriptor> getInstalledVersions() throws IOException;

    /**
     * Installs the setup file at setupPath; the file name gives version, revision, language and
     * 64-bit.
     */
    void addDaletInstallation(String setupPath, boolean needInstallJava, String user, String password)
            throws IOException, OperationFailedException;

    /**
     * As addDaletInstallation, then copies the configuration of configureFromRevisionId.
     */
    void addDaletInstallationAndConfigure(String setupPath, long configureFromRevisionId, boolean needInstallJava,
                                          String user, String password)
            throws IOException, OperationFailedException, InterruptedException;

    /**
     * Fails with IllegalInstallationStateException when the installation's state forbids
     * activation.
     */
    void activateDaletInstallation(long revisionId, String serviceUser, String servicePassword)
            throws IllegalInstallationStateException, OperationFailedException, IOException;

    /**
     * At most one installation is ACTIVE or RUNNING, so this moves that role to revisionId instead
     * of adding a second one.
     */
    void switchActiveDaletInstallation(long revisionId, String serviceUser, String servicePassword,
                                       boolean deleteCurrentLogs)
            throws IllegalInstallationStateException, OperationFailedException, IOException;

    /**
     * Takes no id, because it acts on the single active installation.
     */
    void deactivateDaletInstallation() throws IllegalInstallationStateException, OperationFailedException, IOException;

    /**
     * The service refuses to delete the active installation and raises
     * IllegalInstallationStateException.
     */
    void deleteDaletInstallation(long revisionId)
            throws IllegalInstallationStateException, OperationFailedException, IOException;

    /**
     * Acts on the active installation; with none active, the service raises
     * IllegalInstallationStateException.
     */
    void startDaletInstallation()
            throws InterruptedException, IllegalInstallationStateException, OperationFailedException, IOException;

    /**
     * Also takes no id. The call may block, hence InterruptedException.
     */
    void stopDaletInstallation()
            throws InterruptedException, IllegalInstallationStateException, OperationFailedException, IOException;

    /**
     * Copies the configuration of fromRevisionId into targetRevisionId; without force only what is
     * missing in the target.
     */
    void configureVersion(long targetRevisionId, long fromRevisionId, boolean force);

    /**
     * The licence setters throw CouldNotCreateLicenseException for an unknown revision id or an
     * empty key.
     */
    void setClientLicense(long revisionId, String key)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    /**
     * Changing the server key of a RUNNING installation only takes effect after a restart, which
     * the table shows as RUNNING_WITH_OLD_SERVER_KEY.
     */
    void setServerLicense(long revisionId, String key)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    void setOneCutLicense(long revisionId, String key)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    void setWebServiceLicense(long revisionId, String key)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    void setDispatchLicense(long revisionId, String key)
            throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException;

    /**
     * With overwriteIfExists false, an existing DSN of the same name gives
     * CouldNotCreateDSNException.
     */
    void createDSN(DSN dsn, boolean overwriteIfExists) throws MissingKeyInDSNException, CouldNotCreateDSNException;

    /**
     * Both maps use 1 for deployed or used and 0 for not.
     */
    ModulesDeployment getModulesDeployment(long revisionId)
            throws CouldNotParseDaletSoftwareXmlException, CouldNotGetClientPluginsFromRegistryException;

    /**
     * Merges the given maps into the installation's layout entry by entry; an empty map leaves that
     * part unchanged.
     */
    void setModulesDeployment(long revisionId, ModulesDeployment modulesDeployment)
            throws CouldNotModifyDaletSoftwareXmlException, CouldNotModifytClientPluginsInRegistryException;

    /**
     * Client plugin name to 1 (used) or 0 (unused).
     */
    Map<String, Integer> getDaletPlusClientPlugins(long revisionId) throws IOException;

    /**
     * Turns the monitoring agent of an installation on or off.
     */
    void setDashboard(long revisionId, boolean start, String adminUser, String adminPassword);
}
