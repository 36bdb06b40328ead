// Stand-in for the installer service that runs on each managed host: its JMX interface GlobalInstallerIfc, kept in memory.
package stubs.installerservice;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.GlobalInstallerIfc;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.InstallationConfigurationState;
import service.serviceapi.InstallationConfigurationState.RegistryStatus;
import service.serviceapi.ModulesDeployment;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateDSNException;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotParseDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.DSN;
import service.serviceapi.daletconfigurationsservice.MissingKeyInDSNException;
import service.serviceapi.notifications.DaletInstallationGenericErrorNotification;
import service.serviceapi.notifications.DaletInstallationGenericInfoNotification;
import service.serviceapi.notifications.DaletInstallationInformationGenericUpdate;
import service.serviceapi.notifications.Progress;
import service.serviceapi.notifications.activateinstallation.ActivateDaletInstallationErrorNotification;
import service.serviceapi.notifications.activateinstallation.ActivateDaletInstallationWarnNotification;
import service.serviceapi.notifications.activateinstallation.DaletInstallationActivatedNotification;
import service.serviceapi.notifications.activateinstallation.SwitchDaletInstallationErrorNotification;
import service.serviceapi.notifications.addinsallation.AddDaletInstallationErrorNotification;
import service.serviceapi.notifications.addinsallation.AddDaletInstallationProgressNotification;
import service.serviceapi.notifications.addinsallation.DaletInstallationAddedNotification;
import service.serviceapi.notifications.configureinstallation.ConfigureInstallationDoneNotification;
import service.serviceapi.notifications.configureinstallation.ConfigureInstallationErrorNotification;
import service.serviceapi.notifications.createdsn.CreateDSNDoneNotification;
import service.serviceapi.notifications.deactivateinstallation.DaletInstallationDeactivatedNotification;
import service.serviceapi.notifications.deleteinstallation.DaletInstallationDeletedNotification;
import service.serviceapi.notifications.modulesdeployment.ModulesDeploymentDoneNotification;
import service.serviceapi.notifications.startinstallation.DaletInstallationStartedNotification;
import service.serviceapi.notifications.startinstallation.StartDaletInstallationErrorNotification;
import service.serviceapi.notifications.stopinstallation.DaletInstallationStoppedNotification;

import tools.dalletinstallationinfofileutils.setupfile.SetupFileBuilder;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.BinaryFilesReport;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.InstallationFilesRevisionsReport;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.JavaModulesReport;

/**
 * The installations of one host, kept in memory; every change is answered with the notifications
 * the admin's notification processor handles.
 * <p>
 * The model: an added installation is INSTALLED with nothing configured. Activating it registers
 * its services under the service account, which writes config.ini and the service xml; writing
 * the module layout writes the software xml; the server and client licences write the server
 * and client registry keys; all of these make the admin's "configured". configureVersion copies this configuration between installations.
 */
public class InstallerService implements GlobalInstallerIfc {

	private static final Logger logger = LoggerFactory.getLogger(InstallerService.class);

	/** The application servers and client plugins each setup installs; none is used after an add. */
	private static final String[] APPLICATION_SERVERS = { "MediaServer", "IngestServer", "WorkflowServer" };
	private static final String[] CLIENT_PLUGINS = { "Browser", "Editor", "Logger" };

	private final String hostName;
	private final String installerVersion;
	private final Map<String, String> machineKeys;
	private final NotificationBroadcasterSupport broadcaster;
	private final ObjectName source;
	private final SetupFileBuilder setupFileBuilder = new SetupFileBuilder();
	private final AtomicLong sequence = new AtomicLong();
	private final CountDownLatch shutdownLatch = new CountDownLatch(1);

	private final List<Installation> installations = new ArrayList<>();
	private final Map<String, DSN> dsns = new HashMap<>();

	/**
	 * @param hostName         the name this host is reached by; set on the notifications
	 * @param installerVersion the digits of the installer file the service was installed from
	 * @param machineKeys      machine-key file name to content
	 * @param broadcaster      sends the notifications to the MBean's listeners
	 * @param source           the MBean's name, the source of every notification
	 */
	public InstallerService(String hostName, String installerVersion, Map<String, String> machineKeys,
			NotificationBroadcasterSupport broadcaster, ObjectName source) {
		this.hostName = hostName;
		this.installerVersion = installerVersion;
		this.machineKeys = machineKeys;
		this.broadcaster = broadcaster;
		this.source = source;
	}

	/**
	 * Blocks until shutdown() is called.
	 */
	public void awaitShutdown() throws InterruptedException {
		shutdownLatch.await();
	}

	@Override
	public Long ping() {
		return System.currentTimeMillis();
	}

	@Override
	public void shutdown() {
		logger.info("Shutdown requested");
		shutdownLatch.countDown();
	}

	@Override
	public String getDaletInstallerVersion() {
		return installerVersion;
	}

	@Override
	public Map<String, String> getMachineKeys() {
		return new HashMap<>(machineKeys);
	}

	@Override
	public synchronized List<DaletInstallationDescriptor> getInstalledVersions() {
		List<DaletInstallationDescriptor> descriptors = new ArrayList<>();
		for (Installation installation : installations) {
			descriptors.add(installation.descriptor());
		}
		return descriptors;
	}

	@Override
	public synchronized void addDaletInstallation(String setupPath, boolean needInstallJava, String user, String password) {
		add(setupPath, needInstallJava);
	}

	@Override
	public synchronized void addDaletInstallationAndConfigure(String setupPath, long configureFromRevisionId, boolean needInstallJava,
			String user, String password) {
		Installation added = add(setupPath, needInstallJava);
		if (added != null) {
			configure(added.self, configureFromRevisionId, false);
		}
	}

	@Override
	public synchronized void activateDaletInstallation(long revisionId, String serviceUser, String servicePassword)
			throws IllegalInstallationStateException {
		Installation installation = get(revisionId);
		Installation active = findActive();
		if (active != null) {
			throw new IllegalInstallationStateException("Installation " + active.self + " is already active on " + hostName);
		}
		if (isBlank(serviceUser)) {
			send(new ActivateDaletInstallationErrorNotification(source, sequence.incrementAndGet(), hostName,
					new OperationFailedException("Activate installation " + revisionId + " failed: no service user given")));
			return;
		}
		activate(installation);
	}

	/**
	 * The stand-in keeps no logs, so deleteCurrentLogs has nothing to delete.
	 */
	@Override
	public synchronized void switchActiveDaletInstallation(long revisionId, String serviceUser, String servicePassword,
			boolean deleteCurrentLogs) throws IllegalInstallationStateException {
		Installation installation = get(revisionId);
		Installation active = findActive();
		if (active == null) {
			throw new IllegalInstallationStateException("No active installation on " + hostName + " to switch from");
		}
		if (active == installation) {
			throw new IllegalInstallationStateException("Installation " + revisionId + " is already active on " + hostName);
		}
		if (isBlank(serviceUser)) {
			send(new SwitchDaletInstallationErrorNotification(source, sequence.incrementAndGet(), hostName,
					new OperationFailedException("Switch to installation " + revisionId + " failed: no service user given")));
			return;
		}
		active.state = DaletInstallationState.INSTALLED;
		send(new DaletInstallationDeactivatedNotification(source, sequence.incrementAndGet(), hostName, active.descriptor()));
		activate(installation);
	}

	@Override
	public synchronized void deactivateDaletInstallation() throws IllegalInstallationStateException {
		Installation active = findActive();
		if (active == null) {
			throw new IllegalInstallationStateException("No active installation on " + hostName);
		}
		active.state = DaletInstallationState.INSTALLED;
		send(new DaletInstallationDeactivatedNotification(source, sequence.incrementAndGet(), hostName, active.descriptor()));
	}

	@Override
	public synchronized void deleteDaletInstallation(long revisionId) throws IllegalInstallationStateException {
		Installation installation = get(revisionId);
		if (installation.state != DaletInstallationState.INSTALLED) {
			throw new IllegalInstallationStateException("Installation " + revisionId + " is active on " + hostName + ", deactivate it first");
		}
		installations.remove(installation);
		send(new DaletInstallationDeletedNotification(source, sequence.incrementAndGet(), hostName, installation.descriptor()));
	}

	@Override
	public synchronized void startDaletInstallation() throws IllegalInstallationStateException {
		Installation active = getActive();
		if (active.state == DaletInstallationState.RUNNING) {
			throw new IllegalInstallationStateException("Installation " + active.self + " is already running on " + hostName);
		}
		active.state = DaletInstallationState.RUNNING;
		send(new DaletInstallationStartedNotification(source, sequence.incrementAndGet(), hostName, active.descriptor()));
	}

	@Override
	public synchronized void stopDaletInstallation() throws IllegalInstallationStateException {
		Installation active = getActive();
		if (active.state != DaletInstallationState.RUNNING) {
			throw new IllegalInstallationStateException("Installation " + active.self + " is not running on " + hostName);
		}
		active.state = DaletInstallationState.ACTIVE;
		send(new DaletInstallationStoppedNotification(source, sequence.incrementAndGet(), hostName, active.descriptor()));
	}

	@Override
	public synchronized void configureVersion(long targetRevisionId, long fromRevisionId, boolean force) {
		configure(targetRevisionId, fromRevisionId, force);
	}

	@Override
	public synchronized void setClientLicense(long revisionId, String key) throws CouldNotCreateLicenseException {
		Installation installation = licenceTarget(revisionId, key, "client");
		installation.configuration.setClientLicenseKey(key);
		installation.configuration.setExistRegistryKeys(registryStatus(true, hasServerKeys(installation.configuration)));
		sendUpdate(installation);
	}

	@Override
	public synchronized void setServerLicense(long revisionId, String key) throws CouldNotCreateLicenseException {
		Installation installation = licenceTarget(revisionId, key, "server");
		installation.configuration.setServerLicenseKey(key);
		installation.configuration.setExistRegistryKeys(registryStatus(hasClientKeys(installation.configuration), true));
		sendUpdate(installation);
	}

	@Override
	public synchronized void setOneCutLicense(long revisionId, String key) throws CouldNotCreateLicenseException {
		Installation installation = licenceTarget(revisionId, key, "OneCut");
		installation.configuration.setOneCutLicenseKey(key);
		sendUpdate(installation);
	}

	@Override
	public synchronized void setWebServiceLicense(long revisionId, String key) throws CouldNotCreateLicenseException {
		Installation installation = licenceTarget(revisionId, key, "web service");
		installation.configuration.setWebServiceLicenseKey(key);
		sendUpdate(installation);
	}

	@Override
	public synchronized void setDispatchLicense(long revisionId, String key) throws CouldNotCreateLicenseException {
		Installation installation = licenceTarget(revisionId, key, "dispatch");
		installation.configuration.setDispatchLicenseKey(key);
		sendUpdate(installation);
	}

	@Override
	public synchronized void createDSN(DSN dsn, boolean overwriteIfExists) throws MissingKeyInDSNException, CouldNotCreateDSNException {
		if (isBlank(dsn.getDSNName()) || isBlank(dsn.getServer()) || isBlank(dsn.getDatabase()) || isBlank(dsn.getDriverName())) {
			throw new MissingKeyInDSNException("DSN name, server, database and driver are all needed: " + dsn);
		}
		if (dsns.containsKey(dsn.getDSNName()) && !overwriteIfExists) {
			throw new CouldNotCreateDSNException("DSN " + dsn.getDSNName() + " already exists on " + hostName);
		}
		dsns.put(dsn.getDSNName(), dsn);
		send(new CreateDSNDoneNotification(source, sequence.incrementAndGet(), hostName, "DSN " + dsn.getDSNName() + " created"));
	}

	@Override
	public synchronized ModulesDeployment getModulesDeployment(long revisionId) throws CouldNotParseDaletSoftwareXmlException {
		Installation installation = find(revisionId);
		if (installation == null) {
			throw new CouldNotParseDaletSoftwareXmlException("Installation " + revisionId + " not found on " + hostName);
		}
		ModulesDeployment deployment = new ModulesDeployment();
		deployment.setApplicationServers(new HashMap<>(installation.applicationServers));
		deployment.setClientPlugins(new HashMap<>(installation.clientPlugins));
		return deployment;
	}

	/**
	 * Entries are merged one by one, so an empty map leaves that part as it is.
	 */
	@Override
	public synchronized void setModulesDeployment(long revisionId, ModulesDeployment modulesDeployment)
			throws CouldNotModifyDaletSoftwareXmlException {
		Installation installation = find(revisionId);
		if (installation == null) {
			throw new CouldNotModifyDaletSoftwareXmlException("Installation " + revisionId + " not found on " + hostName);
		}
		installation.applicationServers.putAll(modulesDeployment.getApplicationServers());
		installation.clientPlugins.putAll(modulesDeployment.getClientPlugins());
		installation.configuration.setExistDaletSoftwareXml(true);
		sendUpdate(installation);
		send(new ModulesDeploymentDoneNotification(source, sequence.incrementAndGet(), hostName,
				"Modules deployment of installation " + revisionId + " written"));
	}

	@Override
	public synchronized Map<String, Integer> getDaletPlusClientPlugins(long revisionId) throws IOException {
		Installation installation = find(revisionId);
		if (installation == null) {
			throw new IOException("Installation " + revisionId + " not found on " + hostName);
		}
		return new HashMap<>(installation.clientPlugins);
	}

	@Override
	public synchronized void setDashboard(long revisionId, boolean start, String adminUser, String adminPassword) {
		Installation installation = find(revisionId);
		String problem = null;
		if (installation == null) {
			problem = "Installation " + revisionId + " not found on " + hostName;
		} else if (start && isBlank(adminUser)) {
			problem = "Starting the monitoring agent of installation " + revisionId + " needs an admin user";
		}
		if (problem != null) {
			send(new DaletInstallationGenericErrorNotification(source, sequence.incrementAndGet(), hostName,
					new OperationFailedException(problem)));
			return;
		}
		installation.dashboard = start;
		send(new DaletInstallationGenericInfoNotification(source, sequence.incrementAndGet(), hostName,
				"Monitoring agent of installation " + revisionId + (start ? " started" : " stopped")));
	}

	/**
	 * Reads the installation from the setup file's name; the file itself must exist. Sends the
	 * progress up to 100 and then Added, or (progress 100 and) AddDaletInstallationError.
	 *
	 * @return the new installation, or null if the add failed
	 */
	private Installation add(String setupPath, boolean needInstallJava) {
		File setupFile = new File(setupPath);
		String fileName = setupFile.getName();
		Installation installation;
		try {
			installation = new Installation(setupFileBuilder.parseRevision(fileName), setupFileBuilder.parseDaletVersion(fileName),
					setupFileBuilder.parseDaletLanguage(fileName), setupFileBuilder.parseIs64(fileName));
		} catch (SetupFileBuilder.IllegalFileNameException e) {
			send(new AddDaletInstallationErrorNotification(source, sequence.incrementAndGet(), hostName,
					new OperationFailedException("Add installation failed: " + e.getMessage())));
			return null;
		}
		installation.needInstallJava = needInstallJava;

		String problem = null;
		if (!setupFile.isFile()) {
			problem = "Add installation " + installation.self + " failed: cannot find setup file " + setupPath;
		} else if (find(installation.self) != null) {
			problem = "Add installation " + installation.self + " failed: you already have existing folder for installation "
					+ installation.self;
		}
		if (problem != null) {
			send(progress(installation, 100));
			send(new AddDaletInstallationErrorNotification(source, sequence.incrementAndGet(), hostName,
					new OperationFailedException(problem)));
			return null;
		}

		for (int percentage = 0; percentage <= 100; percentage += 25) {
			send(progress(installation, percentage));
		}
		installations.add(installation);
		send(new DaletInstallationAddedNotification(source, sequence.incrementAndGet(), hostName, installation.descriptor()));
		return installation;
	}

	private Notification progress(Installation installation, int percentage) {
		return new AddDaletInstallationProgressNotification(source, sequence.incrementAndGet(), hostName, installation.descriptor(),
				new Progress(percentage));
	}

	/**
	 * Registers the services of the installation under the service account, which writes config.ini
	 * and the service xml. Warns when the installation is still not configured.
	 */
	private void activate(Installation installation) {
		installation.state = DaletInstallationState.ACTIVE;
		installation.configuration.setExistConfigIni(true);
		installation.configuration.setExistDaletServiceXml(true);
		send(new DaletInstallationActivatedNotification(source, sequence.incrementAndGet(), hostName, installation.descriptor()));
		if (!isConfigured(installation.configuration)) {
			send(new ActivateDaletInstallationWarnNotification(source, sequence.incrementAndGet(), hostName,
					"Installation " + installation.self + " is active but not configured, " + installation.configuration.getConfigurationState()));
		}
	}

	private void configure(long targetRevisionId, long fromRevisionId, boolean force) {
		Installation target = find(targetRevisionId);
		Installation from = find(fromRevisionId);
		if (target == null || from == null) {
			send(new ConfigureInstallationErrorNotification(source, sequence.incrementAndGet(), hostName,
					new OperationFailedException("Configure installation " + targetRevisionId + " from " + fromRevisionId
							+ " failed: cannot find installation " + (target == null ? targetRevisionId : fromRevisionId))));
			return;
		}
		copyConfiguration(from.configuration, target.configuration, force);
		send(new ConfigureInstallationDoneNotification(source, sequence.incrementAndGet(), hostName, target.descriptor()));
	}

	private Installation licenceTarget(long revisionId, String key, String licence) throws CouldNotCreateLicenseException {
		Installation installation = find(revisionId);
		if (installation == null) {
			throw new CouldNotCreateLicenseException("Installation " + revisionId + " not found on " + hostName);
		}
		if (isBlank(key)) {
			throw new CouldNotCreateLicenseException("Empty " + licence + " licence key for installation " + revisionId);
		}
		return installation;
	}

	private void sendUpdate(Installation installation) {
		send(new DaletInstallationInformationGenericUpdate(source, sequence.incrementAndGet(), hostName, installation.descriptor()));
	}

	private void send(Notification notification) {
		logger.info("Sending {}", notification);
		broadcaster.sendNotification(notification);
	}

	private Installation find(long revisionId) {
		for (Installation installation : installations) {
			if (installation.self == revisionId) {
				return installation;
			}
		}
		return null;
	}

	private Installation get(long revisionId) throws IllegalInstallationStateException {
		Installation installation = find(revisionId);
		if (installation == null) {
			throw new IllegalInstallationStateException("Installation " + revisionId + " not found on " + hostName);
		}
		return installation;
	}

	private Installation findActive() {
		for (Installation installation : installations) {
			if (installation.state != DaletInstallationState.INSTALLED) {
				return installation;
			}
		}
		return null;
	}

	private Installation getActive() throws IllegalInstallationStateException {
		Installation active = findActive();
		if (active == null) {
			throw new IllegalInstallationStateException("No active installation on " + hostName);
		}
		return active;
	}

	/**
	 * Config files and server registry keys, as the admin counts "configured".
	 */
	private static boolean isConfigured(InstallationConfigurationState configuration) {
		return configuration.getExistConfigIni() && configuration.getExistDaletServiceXml() && configuration.getExistDaletSoftwareXml()
				&& hasServerKeys(configuration);
	}

	/**
	 * With force everything is overwritten, otherwise only what the target misses is filled in.
	 */
	private static void copyConfiguration(InstallationConfigurationState from, InstallationConfigurationState to, boolean force) {
		to.setExistConfigIni(force ? from.getExistConfigIni() : to.getExistConfigIni() || from.getExistConfigIni());
		to.setExistDaletServiceXml(force ? from.getExistDaletServiceXml() : to.getExistDaletServiceXml() || from.getExistDaletServiceXml());
		to.setExistDaletSoftwareXml(force ? from.getExistDaletSoftwareXml() : to.getExistDaletSoftwareXml() || from.getExistDaletSoftwareXml());
		to.setExistRegistryKeys(force ? from.getExistRegistryKeys()
				: registryStatus(hasClientKeys(to) || hasClientKeys(from), hasServerKeys(to) || hasServerKeys(from)));
		if (force || to.getClientLicenseKey() == null) {
			to.setClientLicenseKey(from.getClientLicenseKey());
		}
		if (force || to.getServerLicenseKey() == null) {
			to.setServerLicenseKey(from.getServerLicenseKey());
		}
		if (force || to.getDispatchLicenseKey() == null) {
			to.setDispatchLicenseKey(from.getDispatchLicenseKey());
		}
		if (force || to.getOneCutLicenseKey() == null) {
			to.setOneCutLicenseKey(from.getOneCutLicenseKey());
		}
		if (force || to.getWebServiceLicenseKey() == null) {
			to.setWebServiceLicenseKey(from.getWebServiceLicenseKey());
		}
	}

	private static boolean hasClientKeys(InstallationConfigurationState configuration) {
		return configuration.getExistRegistryKeys() == RegistryStatus.OK || configuration.getExistRegistryKeys() == RegistryStatus.MISSING_SERVER;
	}

	private static boolean hasServerKeys(InstallationConfigurationState configuration) {
		return configuration.getExistRegistryKeys() == RegistryStatus.OK || configuration.getExistRegistryKeys() == RegistryStatus.MISSING_CLIENT;
	}

	private static RegistryStatus registryStatus(boolean clientKeys, boolean serverKeys) {
		if (clientKeys && serverKeys) {
			return RegistryStatus.OK;
		}
		if (serverKeys) {
			return RegistryStatus.MISSING_CLIENT;
		}
		return clientKeys ? RegistryStatus.MISSING_SERVER : RegistryStatus.MISSING_BOTH;
	}

	private static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	/**
	 * One installation on this host; the revision from the setup file name is its id.
	 */
	private static final class Installation {
		private final long self;
		private final String version;
		private final String language;
		private final boolean is64;
		private boolean needInstallJava;
		private DaletInstallationState state = DaletInstallationState.INSTALLED;
		private final InstallationConfigurationState configuration = new InstallationConfigurationState();
		private final Map<String, Integer> applicationServers = new LinkedHashMap<>();
		private final Map<String, Integer> clientPlugins = new LinkedHashMap<>();
		private boolean dashboard;

		private Installation(long self, String version, String language, boolean is64) {
			this.self = self;
			this.version = version;
			this.language = language;
			this.is64 = is64;
			for (String server : APPLICATION_SERVERS) {
				applicationServers.put(server, 0);
			}
			for (String plugin : CLIENT_PLUGINS) {
				clientPlugins.put(plugin, 0);
			}
		}

		/**
		 * A copy that later changes do not reach: notifications are serialized only when the
		 * admin fetches them.
		 */
		private DaletInstallationDescriptor descriptor() {
			InstallationConfigurationState copy = new InstallationConfigurationState();
			copyConfiguration(configuration, copy, true);
			DaletInstallationDescriptor descriptor = new DaletInstallationDescriptor(self, version, state, copy, language, is64);
			descriptor.setNeedInstallJava(needInstallJava);
			// Every binary and java module is at the revision its setup brought: none is listed.
			descriptor.setFilesRevisionsReport(new InstallationFilesRevisionsReport(
					new BinaryFilesReport(Collections.emptyList()), new JavaModulesReport(Collections.emptyList())));
			return descriptor;
		}
	}
}
