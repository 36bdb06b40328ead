package service.siteadmin.sitecontroller.managedhost;

import com.dalet.util.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Future;

import notifications.installationdata.HostInstallationData;

import service.conf.HostInformation;
import service.serviceapi.DaletInstallationDescriptor;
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

/**
 * Per-host operation facade. Most methods return a Future and throw
 * OtherOperationInProgressException when another operation already holds the host, so only one
 * operation runs per host at a time.
 */
public interface HostOperationManagerIfc {
	// --------------------------manage daletinstaller--------------------------------
	/**
	 * Starts the service, connects to it, executes startup operations and starts monitoring it, all in one operation.
	 * <p>
	 * During execution, the operation fires notifications about the various actions deeds.
	 * <p>
	 * Usage: When dalet installer is not installed on the target machine, we start it ourselves and later directly
	 * import all services data.
	 * 
	 * @throws OtherOperationInProgressException
	 *             Thrown if another operation was already in progress.
	 */
	Future<Void> lunchAndConnectToDaletInstallerService() throws OtherOperationInProgressException;

	/**
	 * Upgrades the Dalet Installer Service, connects to it, executes startup operations and starts monitoring it.
	 * 
	 * @throws OtherOperationInProgressException
	 *             Thrown if another operation was already in progress.
	 */
	Future<Void> upgradeDaletInstallerService(boolean withCredential) throws OtherOperationInProgressException;

	/**
	 * Disconnects from the Dalet Installer Service and stops the service, execute shutdown operations and stop
	 * monitoring it, all in one operation.
	 * <p>
	 * During execution, the operation fires notifications about the various actions deeds.
	 * 
	 * @throws OtherOperationInProgressException
	 *             Thrown if another operation was already in progress.
	 */
	Future<Void> disconnectAndStopDaletInstallerService() throws OtherOperationInProgressException;

	// --------------------------visible version information----------------------------

	/**
	 * gets the available Dalet operation information
	 */
	HostInformation getHostInformation();

	// --------------------------handling license files ----------------------------
	/**
	 * Gets a list of all machine key files in %ALLUSERSPROFILE%\Dalet\Machine Keys\, on the connected machine.
	 * 
	 * <p>
	 * This operation is a non-asynchronous blocking method for getting data, because we want to allow parallelism in
	 * reading data from different machines.
	 * 
	 * @return Map of machine key file names (as keys) and their contents (as values). Contents may be null on failure
	 *         during reading a file.
	 * @throws CouldNotReadMachineKeyException
	 *             Thrown when the machine keys directory on the connected machine exists but we fail to access it.
	 * @throws CouldNotReadLicenseException
	 *             Thrown when the licenses directory on the connected machine exists but we fail to access it.
	 */
	Map<String, String> getMachineKeys() throws CouldNotReadLicenseException, CouldNotReadMachineKeyException;

	// --------------------------visible installations information----------------------------

	/**
	 * gets the available Dalet _installtions informaiton
	 */
	HostInstallationData getHostInstallationData();

	/**
	 * refresh this host installation data
	 * 
	 * @throws OtherOperationInProgressException
	 */
	Future<Void> refreshHostInstallaitonData() throws OtherOperationInProgressException;

	/**
	 * Connect to Dispatch service (DIS) and set the HostAddress HostInstallationData.connectedDISHostname
	 * 
	 * @throws OtherOperationInProgressException
	 */
	Future<Void> connectToDis(long delay, long rate) throws OtherOperationInProgressException;
	
	/**
	 * disconnecting for this host from the DIS
	 * 
	 */
	void disconnectFromDis();
	
	// ---------------------------------------------------------------------------------
	// ----------------------------complex daletinstallation
	// operations------------------------------
	// ---------------------------------------------------------------------------------

	Future<Void> complexActivateDaletInstallation(long installationId, boolean needRemoveLogs) throws OtherOperationInProgressException;

	/**
	 * Add a Dalet installation
	 * 
	 * @param setupFile
	 * @param dalatCongurations
	 */
	void addDaletInstallation(String setupFile, DaletInstallationDescriptor dalatCongurations) throws OtherOperationInProgressException, OperationFailedException;

	/**
	 * Add the selected Dalet version and congiure it
	 * 
	 * @param setupFileName
	 *            the setup file of the version to add
	 * @param newVersionDescriptor
	 *            it's the version to configure
	 * @param configuredVersion
	 *            it would be the currently configured installation
	 * @throws OperationFailedException
	 */
	Future<Void> addDaletInstallationAndConfigure(String setupFileName, DaletInstallationDescriptor newVersionDescriptor,
			DaletInstallationDescriptor configuredVersion) throws OtherOperationInProgressException, OperationFailedException;

	/**
	 * Deletes daletSoftware version from machine
	 * 
	 * @param id
	 *            of the version to delete
	 * @throws OtherOperationInProgressException
	 */
	Future<Void> deleteDaletInstallation(long id) throws OtherOperationInProgressException;

	// ----------------------------simple daletinstallation
	// operations--------------------------------
	Future<Void> startDaletInstallation() throws OtherOperationInProgressException;

	/**
	 * Pairs with startDaletInstallation; both are rejected while another operation runs.
	 */
	Future<Void> stopDaletInstallation() throws OtherOperationInProgressException;

	/**
	 * The Future yields a long measured by the implementation; its meaning is not defined here.
	 */
	Future<Long> ping() throws OtherOperationInProgressException;

	/**
	 * Copies configuration from fromVersion to versionToConfigure; the flag's meaning is fixed by the
	 * implementation.
	 */
	Future<Void> configureVersionFromVersion(DaletInstallationDescriptor versionToConfigure, DaletInstallationDescriptor fromVersion, boolean forceConfigure) throws OtherOperationInProgressException;

	/**
	 * Set Client license
	 * 
	 * @param dalatVersion
	 *            daletVersion of the Client of whom the license key is set
	 * @param licenseFullPath
	 *            The new license to be set to the Dalet module
	 * @throws CouldNotCreateLicenseException
	 *             Indicates that the given license file was corrupted and could not be created or parsed
	 * @throws CouldNotModifyLicenseKeyException
	 *             Indicates that the setting of the license key inside the Dalet module's registry failed
	 * @throws OtherOperationInProgressException
	 *             Indicates that another operation is taking place on the host waiting for available from the host so
	 *             that the current operation could begin
	 */
	public Future<Void> setClientLicense(long dalatVersion, String licenseFullPath)
			throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException, OtherOperationInProgressException;

	/**
	 * Set Server license
	 * 
	 * @param dalatVersion
	 *            daletVersion of the Server of whom the license key is set
	 * @param licenseFullPath
	 *            The new license to be set to the Dalet module
	 * @throws CouldNotCreateLicenseException
	 *             Indicates that the given license file was corrupted and could not be created or parsed
	 * @throws CouldNotModifyLicenseKeyException
	 *             Indicates that the setting of the license key inside the Dalet module's registry failed
	 * @throws OtherOperationInProgressException
	 *             Indicates that another operation is taking place on the host waiting for available from the host so
	 *             that the current operation could begin
	 */
	public Future<Void> setServerLicense(long dalatVersion, String licenseFullPath)
			throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException, OtherOperationInProgressException;

	/**
	 * Set One Cut license
	 * 
	 * @param dalatVersion
	 *            daletVersion of the Server of whom the license key is set
	 * @param licenseFullPath
	 *            The new license to be set to the Dalet module
	 * @throws CouldNotCreateLicenseException
	 *             Indicates that the given license file was corrupted and could not be created or parsed
	 * @throws CouldNotModifyLicenseKeyException
	 *             Indicates that the setting of the license key inside the Dalet module's registry failed
	 * @throws OtherOperationInProgressException
	 *             Indicates that another operation is taking place on the host waiting for available from the host so
	 *             that the current operation could begin
	 */
	public Future<Void> setOneCutLicense(long dalatVersion, String licenseFullPath)
			throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException, OtherOperationInProgressException;

	/**
	 * Set WebService license
	 * 
	 * @param dalatVersion
	 *            daletVersion of the Server of whom the license key is set
	 * @param licenseFullPath
	 *            The new WebService license to the Dalet module
	 * @throws CouldNotCreateLicenseException
	 *             Indicates that the given license file was corrupted and could not be created or parsed
	 * @throws CouldNotModifyLicenseKeyException
	 *             Indicates that the setting of the license key inside the Dalet module's registry failed
	 * @throws OtherOperationInProgressException
	 *             Indicates that another operation is taking place on the host waiting for available from the host so
	 *             that the current operation could begin
	 */
	public Future<Void> setWebServiceLicense(long dalatVersion, String licenseFullPath)
			throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException, OtherOperationInProgressException;

	/**
	 * Set the DispatchServer license
	 * 
	 * @param dalatVersion
	 *            daletVersion of the Server of whom the license key is set
	 * @param licenseFullPath
	 *            The new DispatchServer license to the Dalet module
	 * @throws CouldNotCreateLicenseException
	 *             Indicates that the given license file was corrupted and could not be created or parsed
	 * @throws CouldNotModifyLicenseKeyException
	 *             Indicates that the setting of the license key inside the Dalet module's registry failed
	 * @throws OtherOperationInProgressException
	 *             Indicates that another operation is taking place on the host waiting for available from the host so
	 *             that the current operation could begin
	 */
	public Future<Void> setDispatchServerLicense(long dalatVersion, String licenseFullPath)
			throws CouldNotCreateLicenseException, CouldNotModifyLicenseKeyException, OtherOperationInProgressException;

	/**
	 * Create DSN for a DaletVersion.
	 * <p>
	 * i.e. a DNS (Dalet name server).
	 * <p>
	 * The DSN file extension name is the DNS name.
	 * 
	 * @param dsn
	 * @param modifyExisting
	 * @throws OtherOperationInProgressException
	 */
	public Future<Void> CreateDSN(DSN dsn, boolean modifyExisting) throws OtherOperationInProgressException;

	/**
	 * If the software.xml exists in a daletVersion installation directory on host (if there is no one then DAM is not
	 * installed), this operation analyzes the Dalet software.xml of the given installation version.
	 * 
	 * @param daletVersion
	 *            of whose .dhf file we want to get
	 * @return the module distribution
	 * @throws CouldNotParseDaletSoftwareXmlException
	 * @throws CouldNotGetClientPluginsFromRegistryException
	 */
	public ModulesDeployment getModulesDistribution(long daletVersion)
			throws CouldNotParseDaletSoftwareXmlException, CouldNotGetClientPluginsFromRegistryException;

	/**
	 * Modifies the given daletVersion to configure the given module distribution
	 * 
	 * @param daletVersion
	 *            of which .dhf file we want to set
	 * @param modulesDeployment
	 *            the modules distribution to configure for the daletVersion
	 * @throws CouldNotModifyDaletSoftwareXmlException
	 * @throws CouldNotModifytClientPluginsInRegistryException
	 */
	public void setModulesDistribution(long daletVersion, ModulesDeployment modulesDeployment)
			throws CouldNotModifyDaletSoftwareXmlException, CouldNotModifytClientPluginsInRegistryException;

	/**
	 * Blocking registry read of plugin names and their integer values for the given version.
	 */
	Map<String, Integer> getDaletPlusClientPlugins(long daletVersion) throws IOException, CouldNotCreateRegKeyException;

	/**
	 * A true result blocks host removal in ManagedHostsControl.removeHost.
	 */
	public boolean hasRunningTask();

	public void setDashboard(long daletVersion, boolean useDashbourd);
}
