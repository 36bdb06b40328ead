/*
 * Manages operations on one remote host. Read-only queries go straight to the proxy on the
 * caller's thread. Changing work is wrapped in an inner CallableOperation or ScheduledOperation
 * and handed to the single-operation executor; submit declares OtherOperationInProgressException.
 * Most changing calls first compare the host's installer version with the injected local version,
 * and on a mismatch they log and return null instead of a Future. Credentials come from
 * ConfigurationsService for each host. init must run before any task is built, because each task
 * constructor reads hostInformation and each doWork reads disProxy.
 */
package service.siteadmin.sitecontroller.managedhost;

import com.dalet.util.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import notifications.installationdata.HostInstallationData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.conf.ConfigurationsService;
import service.conf.HostInformation;
import service.guicemodule.annotations.LocalDISVersion;
import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.ModulesDeployment;
import service.serviceapi.daletconfigurationsservice.CouldNotGetClientPluginsFromRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifytClientPluginsInRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotParseDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadMachineKeyException;
import service.serviceapi.daletconfigurationsservice.DSN;
import service.siteadmin.Errors.NoCredentialsException;
import service.siteadmin.sitecontroller.managedhost.operations.CallableOperation;
import service.siteadmin.sitecontroller.managedhost.operations.ScheduledOperation;
import service.siteadmin.sitecontroller.managedhost.operations.SingleOperationExecutorService;
import service.siteadmin.sitecontroller.managedhost.services.disproxyservice.DisProxy;
import service.siteadmin.sitecontroller.managedhost.services.disproxyservice.DisProxyIfc;
import service.siteadmin.sitecontroller.managedhost.services.disupdateservice.DaletInstallerServiceAlreadyRunningException;
import service.siteadmin.sitecontroller.managedhost.services.disupdateservice.DisUpdateService;

import tools.credentials.UserCredentials;

/**
 * Serves exactly one host, since hostInformation and disProxy are single fields set by init.
 */
public class HostOperationManager implements HostOperationManagerIfc
{

	private static final Logger	logger	= LoggerFactory.getLogger(HostOperationManager.class);

	/**
	 * Stays null until init. Each doWork reads this field when it runs, not when it is built, so
	 * calling init again changes which proxy queued tasks use.
	 */
	private DisProxyIfc                disProxy;

	/**
	 * Used only by the tasks that stop, install or launch the installer service on the host by
	 * name, outside the proxy connection.
	 */
	private DisUpdateService		disUpdateService;
	


	/**
	 * Every queued operation passes through this wrapper, and hasRunningTask and cancelRunningTask
	 * query it for the current operation.
	 */
	private SingleOperationExecutorService executorServiceWrapper;

	/**
	 * Also null until init. Its host name is passed to every operation's super constructor, and
	 * all credential lookups are keyed on it.
	 */
	private HostInformation	       hostInformation;

	/**
	 * Supplies two credential sets per host: service credentials for installation operations and
	 * admin credentials for the installer service and the dashboard. It also supplies the login
	 * check used before an upgrade.
	 */
	private final ConfigurationsService	configurationsService;

	/**
	 * The three timings are milliseconds and are consumed by connectToDisWithRetries through
	 * Thread.sleep. With these values a fully failing run takes about 10000 + 5 × 2000 = 20000 ms,
	 * plus the time of the attempts themselves.
	 */
	private static final int	       CONNECT_TO_DIS_AFTER_STARTING_IT_RATE		= 2	* 1000;
	private static final int	       CONNECT_TO_DIS_AFTER_STARTING_IT_RETRIES	= 5;
	private static final int	       CONNECT_TO_DIS_AFTER_STARTING_IT_DELAY		= 10 * 1000;
	

	/**
	 * Compared case-insensitively against the installer version the host reports. A mismatch
	 * blocks most changing operations.
	 */
	private String localDisVersion;
	
	@Inject
	private HostOperationManager(SingleOperationExecutorService asyncOperationExecutorService,
	        								DisUpdateService disUpdateService,
	                                        ConfigurationsService configurationsService, 
	                                        @LocalDISVersion String localDisVersion)
	{
		this.executorServiceWrapper = asyncOperationExecutorService;
		this.disUpdateService = disUpdateService;
		this.configurationsService = configurationsService;
		this.disProxy = null;
		this.localDisVersion = localDisVersion;
	}

	/**
	 * Must run before any operation is built or submitted. Every task constructor reads
	 * hostInformation.getHostName() and every doWork uses disProxy.
	 */
	protected void init(DisProxyIfc managedHostBlocking, HostInformation hostInformation)
	{
		this.disProxy = managedHostBlocking;
		this.hostInformation = hostInformation;
	}

	public SingleOperationExecutorService getExecutorServiceWrapper()
	{
		return executorServiceWrapper;
	}


	/**
	 * Casts the proxy to the concrete DisProxy class. If init was given another DisProxyIfc
	 * implementation, this throws ClassCastException, and before init it throws
	 * NullPointerException.
	 */
	public void updateHostStateToNotConnected()
	{
		((DisProxy)this.disProxy).updateHostStateToNotConnected();
	}

	/*
	 * validate host DIS version is matching DIS Admin version
	 */
	private boolean isHostVersionValid(String operationName)
	{
		// Reads the installer version from the proxy's installation data on every call, so the
		// check follows the latest data the proxy holds. For example, "5.1.0-RC" and "5.1.0-rc"
		// match because the comparison ignores case.
		String installerVersion = disProxy.getHostInstallationData().getInstallerVersion();
		if(installerVersion.equalsIgnoreCase(localDisVersion))
			return true;
		else
		{
			// operationName only labels this log line. Some callers prefix it with a space, which
			// is why the messages differ slightly.
			logger.error(String.format("Host %s: DIS version (%s) does not match with DIS Admin version (%s). Ignored operation '%s'",hostInformation.getHostName(), installerVersion,localDisVersion,operationName));
			// A false result makes the calling method return null, or in addDaletInstallation
			// queue nothing, so callers must handle a null Future.
			return false;
		}
	}
	
	// **** HOSTS SERVICES
	@Override
	public HostInformation getHostInformation()
	{
		return this.hostInformation;
	}

	@Override
	public Map<String, String> getMachineKeys() throws CouldNotReadLicenseException, CouldNotReadMachineKeyException
	{
		// Each query below delegates directly on the caller's thread and does not go through the
		// executor's single-operation check.
		return this.disProxy.getMachineKeys();
	}

	@Override
	public HostInstallationData getHostInstallationData()
	{
		return this.disProxy.getHostInstallationData();
	}

	@Override
	public ModulesDeployment getModulesDistribution(long installationVersion) throws CouldNotParseDaletSoftwareXmlException, CouldNotGetClientPluginsFromRegistryException
	{
		return this.disProxy.getModulesDistribution(installationVersion);
	}

	@Override
	public void setModulesDistribution(long revisionId, ModulesDeployment modulesDeployment)
			throws CouldNotModifyDaletSoftwareXmlException, CouldNotModifytClientPluginsInRegistryException
	{
		this.disProxy.setModulesDistribution(revisionId, modulesDeployment);
	}

	@Override
	public Map<String, Integer> getDaletPlusClientPlugins(long revisionId) throws IOException, CouldNotCreateRegKeyException
	{
		return this.disProxy.getDaletPlusClientPlugins(revisionId);
	}

	@Override
	public Future<Void> refreshHostInstallaitonData() throws OtherOperationInProgressException
	{
		// No version check here, so installation data can be refreshed even when the host's
		// installer version differs from the local one.
		RefreshHostInstallationDataOperation task = new RefreshHostInstallationDataOperation();
		return this.executorServiceWrapper.submit(task);
	}

	/**
	 * Synchronized on this manager. It only delegates; what cancelling does to a running doWork is
	 * decided by the wrapper.
	 */
	private synchronized void cancelRunningTask()
	{
		this.executorServiceWrapper.cancelRunningTask();
	}

	@Override
	public Future<Void> complexActivateDaletInstallation(long revisionId, boolean needRemoveLogs) throws OtherOperationInProgressException
	{
		// The version check runs before the task is built, so a mismatched host never has its
		// constructor called or anything submitted.
		if(isHostVersionValid(" Activate dalet installation : " + revisionId))
		{
			ActivateDaletInstallationOperation task = new ActivateDaletInstallationOperation(revisionId, needRemoveLogs);
			return this.executorServiceWrapper.submit(task);
		}
		// Returned only when the version check failed. Nothing was queued.
		return null;
	}

	@Override
	public void addDaletInstallation(String daletVersionSetupPath, DaletInstallationDescriptor desc) throws OtherOperationInProgressException, OperationFailedException
	{
		// The version check comes before the credential lookup, so a mismatched host never touches
		// the configuration.
		if(isHostVersionValid(" Add dalet installation : " + desc.getDaletVersion()))
		{
			String hostUserName;
			String hostPassword;
			try
			{
				// Service credentials are read now, on the caller's thread, and frozen into the
				// task. A change to the configuration after submit does not affect the queued
				// task.
				hostUserName = this.configurationsService.getConf().getServiceUserNameForHost(hostInformation);
				hostPassword = this.configurationsService.getConf().getServicePasswordForHost(hostInformation);
			}
			catch(NoCredentialsException ex)
			{
	
				// A missing credential becomes OperationFailedException for the caller, and
				// nothing is queued.
				throw new OperationFailedException(ex);
			}
	
			AddDaletInstallationOperation task = new AddDaletInstallationOperation(daletVersionSetupPath, desc, hostUserName, hostPassword);
			// The Future from submit is not returned by this void method. The caller can follow
			// progress only through hasRunningTask or the installation data.
			this.executorServiceWrapper.submit(task);
		}
	}

	@Override
	public Future<Void> addDaletInstallationAndConfigure(String daletVersionSetupPath, DaletInstallationDescriptor addVersionDecriptor,
			DaletInstallationDescriptor configureFromVersion) throws OtherOperationInProgressException, OperationFailedException
	{
		// Same order as addDaletInstallation: version check, then service credentials read on the
		// caller's thread, then submit.
		if(isHostVersionValid(" Add dalet installation and configure : " + addVersionDecriptor.getDaletVersion()))
		{
			String hostUserName;
			String hostPassword;
			try
			{
				hostUserName = this.configurationsService.getConf().getServiceUserNameForHost(hostInformation);
				hostPassword = this.configurationsService.getConf().getServicePasswordForHost(hostInformation);
			}
			catch(NoCredentialsException ex)
			{
	
				throw new OperationFailedException(ex);
			}
			// configureFromVersion is kept as a whole descriptor, but only its id reaches the
			// proxy in doWork.
			AddDaletInstallationAndConfigureOperation task = new AddDaletInstallationAndConfigureOperation(daletVersionSetupPath, addVersionDecriptor,
					configureFromVersion, hostUserName, hostPassword);
			return this.executorServiceWrapper.submit(task);
		}
		return null;
	}

	@Override
	public Future<Void> deleteDaletInstallation(long revisionId) throws OtherOperationInProgressException
	{
		if(isHostVersionValid(" delete dalet installation : " + revisionId))
		{
			DeleteDaletInstallationOperation task = new DeleteDaletInstallationOperation(revisionId);
			return this.executorServiceWrapper.submit(task);
		}
		return null;
	}

	@Override
	public Future<Void> startDaletInstallation() throws OtherOperationInProgressException
	{
		if(isHostVersionValid(" Start dalet installation"))
		{
			StartDaletInstallationOperation task = new StartDaletInstallationOperation();
			return this.executorServiceWrapper.submit(task);
		}
		return null;
	}

	@Override
	public Future<Void> stopDaletInstallation() throws OtherOperationInProgressException
	{
		if(isHostVersionValid(" stop dalet installation  "))
		{
			StopDaletInstallationOperation task = new StopDaletInstallationOperation();
			return this.executorServiceWrapper.submit(task);
		}
		return null;
	}

	@Override
	public Future<Void> connectToDis(long delay, long rate) throws OtherOperationInProgressException
	{
		// Chooses the schedule from the sentinel -1. (-1, -1) means one attempt now. (d, -1) with
		// d ≥ 0 means one attempt after d seconds. Any other pair runs a fixed-rate job. For
		// example, (5, -1) connects once after 5 s, and (0, 30) tries now and then every 30 s
		// until ConnectScheduledOperation stops itself.
		if(rate == -1 && delay == -1)
		{
			ConnectToDisOperation connectToDisOperation = new ConnectToDisOperation();
			return this.executorServiceWrapper.submit(connectToDisOperation);
		}
		else if(rate == -1 && delay >= 0)
		{
			ConnectToDisOperation connectToDisOperation = new ConnectToDisOperation();
			// The unit here is seconds, unlike the millisecond constants used by
			// connectToDisWithRetries.
			return this.executorServiceWrapper.schedule(connectToDisOperation, delay, TimeUnit.SECONDS);
		}
		else
		{
			ConnectScheduledOperation task = new ConnectScheduledOperation();
			// Each call creates a new ConnectScheduledOperation, so its retry counter starts at
			// zero for every schedule.
			return this.executorServiceWrapper.scheduleAtFixedRate(task, delay, rate, TimeUnit.SECONDS);
		}
	}

	@Override
	public Future<Long> ping() throws OtherOperationInProgressException
	{
		// Ping is not version-gated. The Long result is whatever the proxy's ping returns.
		PingOperation task = new PingOperation();
		return this.executorServiceWrapper.submit(task);
	}

	@Override
	public Future<Void> configureVersionFromVersion(DaletInstallationDescriptor versionToConfigure, DaletInstallationDescriptor fromVersion,
			boolean forceConfigure) throws OtherOperationInProgressException
	{
		// The log label reads both descriptors in full. Only their ids from getSelf are passed
		// into the task.
		if(isHostVersionValid(" Configure version from "+ fromVersion.getDaletVersion() + " to " + versionToConfigure.getDaletVersion()))
		{
			ConfigureVersionFromVersionOperation task = new ConfigureVersionFromVersionOperation(versionToConfigure.getSelf(), fromVersion.getSelf(), forceConfigure);
			return this.executorServiceWrapper.submit(task);
		}
		return null;
	}

	@Override
	public Future<Void> setClientLicense(long installationDescriptor, String licenseValue) throws OtherOperationInProgressException
	{
		// The five license setters share one pattern and differ only in the proxy method their
		// task calls. The long argument is an installation id, not a descriptor object.
		if(isHostVersionValid("Set client license key: " + installationDescriptor))
		{
			SetDaletInstallationClientLicenseTask task = new SetDaletInstallationClientLicenseTask(installationDescriptor, licenseValue);
			return this.executorServiceWrapper.submit(task);
		}
		return null;
	}

	@Override
	public Future<Void> setServerLicense(long installationDescriptor, String licenseValue) throws OtherOperationInProgressException
	{
		if(isHostVersionValid("Set server license key: " + installationDescriptor))
		{
			SetDaletInstallationServerLicenseTask task = new SetDaletInstallationServerLicenseTask(installationDescriptor, licenseValue);
			return this.executorServiceWrapper.submit(task);
		}
		return null;
	}

	@Override
	public Future<Void> setOneCutLicense(long installationDescriptor, String licenseValue) throws OtherOperationInProgressException
	{
		if(isHostVersionValid( "Set OneCut license key: " + installationDescriptor))
		{
			SetDaletInstallationOneCutLicenseTask task = new SetDaletInstallationOneCutLicenseTask(installationDescriptor, licenseValue);
			return this.executorServiceWrapper.submit(task);
		}
		return null;
	}

	@Override
	public Future<Void> setWebServiceLicense(long installationDescriptor, String licenseValue) throws OtherOperationInProgressException
	{
		if(isHostVersionValid("Set WebService (API2) license key: " + installationDescriptor))
		{
			SetDaletInstallationWebServiceLicenseTask task = new SetDaletInstallationWebServiceLicenseTask(installationDescriptor, licenseValue);
			return this.executorServiceWrapper.submit(task);
		}
		return null;
	}

	@Override
	public Future<Void> setDispatchServerLicense(long installationDescriptor, String licenseValue) throws OtherOperationInProgressException
	{
		if(isHostVersionValid("Set Dispatch server license key: " + installationDescriptor))
		{
			SetDaletInstallationDispatchServerLicenseTask task = new SetDaletInstallationDispatchServerLicenseTask(installationDescriptor, licenseValue);
			return this.executorServiceWrapper.submit(task);
		}
		return null;
	}

	@Override
	public Future<Void> CreateDSN(DSN newDsn, boolean modifyExisting) throws OtherOperationInProgressException
	{
		// newDsn.toString() is evaluated to build the label before the check, so a null newDsn
		// throws here before anything is queued.
		if(isHostVersionValid("Setting new DSN with the following details " + newDsn.toString()))
		{
			CreateNewDSNTask task = new CreateNewDSNTask(newDsn, modifyExisting);
			return this.executorServiceWrapper.submit(task);
		}
		return null;
	}

	@Override
	public boolean hasRunningTask()
	{
		try
		{
			// validateNoOtherOperationRunning throws while an operation is active. A
			// NullPointerException from the check is also reported as busy.
			this.executorServiceWrapper.validateNoOtherOperationRunning();
		}
		catch(OtherOperationInProgressException | NullPointerException e)
		{
			return true;
		}
		return false;
	}

	@Override
	public void setDashboard(long versionId, boolean toStart)
	{
		try
		{
			// Uses admin credentials, not service credentials. The call runs synchronously on the
			// caller's thread instead of through the executor.
			String passwordNscpService = this.configurationsService.getConf().getAdminPasswordForHost(hostInformation);
			String userNameNscpService = this.configurationsService.getConf().getAdminUserNameForHost(hostInformation);
			this.disProxy.setDashboard(versionId, toStart, userNameNscpService, passwordNscpService);

		}
		catch(NoCredentialsException e)
		{
			// A missing credential is only logged. The caller gets no exception and no result, and
			// the proxy is not called.
			logger.error("Unable to get credentials for NSClient installation operation cancelled", e);
		}

	}

	@Override
	public void disconnectFromDis()
	{
		// The running operation is cancelled before the connection is dropped. Both steps run on
		// the caller's thread, so this works even while another operation occupies the executor.
		cancelRunningTask();
		disProxy.disconnectFromDis();
	}

	@Override
	public Future<Void> disconnectAndStopDaletInstallerService() throws OtherOperationInProgressException
	{
		// Not version-gated. The disconnect and stop run inside the executor like other
		// operations.
		DisconnectAndStopDaletInstallerServiceTask task = new DisconnectAndStopDaletInstallerServiceTask();
		return this.executorServiceWrapper.submit(task);
	}


	@Override
	public Future<Void> upgradeDaletInstallerService(boolean withCredential) throws OtherOperationInProgressException
	{
		try
		{

			// Admin credentials are checked with userCanLogin on the caller's thread before
			// anything is queued. A failed check returns null and submits nothing.
			String username = configurationsService.getConf().getAdminUserNameForHost(hostInformation);
			String password = configurationsService.getConf().getAdminPasswordForHost(hostInformation);
			UserCredentials userCredentials = new UserCredentials(username,password,UserCredentials.Role.ADMIN);
			boolean userCanLogin = this.configurationsService.userCanLogin(userCredentials,
			        this.hostInformation.getHostName());

			if(!userCanLogin)
			{
				logger.error("Failed login to host: {}. Update DIS failed according to wrong credentials or WMI is down/disabled",this.hostInformation.getHostName());
				return null;
			}
			// withCredential is passed unchanged to installDaletInstallerService inside the task.
			return this.executorServiceWrapper.submit(new UpgradeDaletInstallerServiceTask(username, password, withCredential));
		}
		catch(NoCredentialsException e)
		{
			// A missing admin credential is logged and yields null instead of an exception.
			logger.error("Operation failed due to missing admin user for host " + this.hostInformation.getHostName() + " exception msg: " + e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Future<Void> lunchAndConnectToDaletInstallerService() throws OtherOperationInProgressException
	{
		try
		{

			// Unlike the upgrade, this path has no login check and no version check. It reads the
			// admin credentials and queues the launch directly.
			String username = configurationsService.getConf().getAdminUserNameForHost(hostInformation);
			String password = configurationsService.getConf().getAdminPasswordForHost(hostInformation);
			LunchAndConnectToDisTask task = new LunchAndConnectToDisTask(username, password);
			return this.executorServiceWrapper.submit(task);
		}
		catch(NoCredentialsException e)
		{
			logger.error("Operation failed due to missing admin user for host " + this.hostInformation.getHostName() + " exception msg: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Launches the installer service on the host, then reconnects the proxy through
	 * connectToDisWithRetries with the default timings.
	 */
	public class LunchAndConnectToDisTask extends CallableOperation<Void>
	{
		private final String	password;
		private final String	userName;

		LunchAndConnectToDisTask(String userName, String password)
		{
			// The host name is read when the task is built, which is why init must have run before
			// the task is created.
			super(HostOperationManager.this.hostInformation.getHostName());
			this.userName = userName;
			this.password = password;
		}

		@Override
		public String getName()
		{
			return "LunchAndConnectToDis";
		}

		@Override
		public Void doWork() throws Exception
		{
			try
			{
				// An already-running service is only logged, so the flow still moves on to
				// connecting.
				HostOperationManager.this.disUpdateService.lunchDaletInstallerService(HostOperationManager.this.hostInformation.getHostName(), userName, password);
			}
			catch(DaletInstallerServiceAlreadyRunningException e)
			{
				logger.error(e.getMessage(), e);
			}
			// With 10000 ms initial delay, 2000 ms between attempts and 5 attempts, a full failure
			// takes about 20 s.
			connectToDisWithRetries(CONNECT_TO_DIS_AFTER_STARTING_IT_DELAY, CONNECT_TO_DIS_AFTER_STARTING_IT_RATE, CONNECT_TO_DIS_AFTER_STARTING_IT_RETRIES);	
			// The task completes normally even if every connection attempt failed. Connection
			// state has to be read from the proxy's isConnectedToHost.
			return null;
		}
	}

	/**
	 * Waits delay ms, then tries to connect to the DIS up to retries times,
	 * sleeping rate ms after each attempt that leaves the host not connected (connectToDis
	 * reports a failed connection by that state, not by an exception).
	 *
	 * @throws InterruptedException
	 */
	private void connectToDisWithRetries(long delay, long rate, long retries) throws InterruptedException
	{
		logger.trace(String.format("connect to dalet installer service with retries %s , rate %s , delay %s",retries,rate,delay));
		// An interrupt during either sleep raises InterruptedException, which leaves the method at
		// once and ends any remaining attempts.
		Thread.sleep(delay);
		for(int i = 0; i < retries; i++)
		{
			try
			{
				disProxy.connectToDis();
				// Success is judged by the proxy's connected state after the call, not just by
				// connectToDis returning.
				if(disProxy.isConnectedToHost())
				{
					return;
				}
			}
			catch(Exception e)
			{
				// A thrown exception counts as one failed attempt, and the loop goes on to the
				// next.
				logger.error(e.getMessage(),e);
			}
			// The sleep also follows the last failed attempt. So five failures at 2000 ms cost 5 ×
			// 2000 ms on top of the initial delay before the method returns.
			Thread.sleep(rate);
		}
	}

	

	/**
	 * Replaces the installer service on the host, then reconnects. If that fails, it launches the
	 * service explicitly and tries once more.
	 */
	public final class UpgradeDaletInstallerServiceTask extends CallableOperation<Void>
	{

		private final String	password;
		private final String	userName;
		private boolean withCredential;

		UpgradeDaletInstallerServiceTask(String userName, String password, boolean withCredential)
		{
			super(HostOperationManager.this.hostInformation.getHostName());
			this.userName = userName;
			this.password = password;
			this.withCredential = withCredential;
		}

		@Override
		public String getName()
		{
			return "UpgradeDaletInstallerService";
		}

		@Override
		public Void doWork() throws Exception
		{
			// The order is disconnect, stop, reinstall, reconnect. Only the reconnect runs inside
			// the retry helper; any exception from the first three steps ends the task.
			HostOperationManager.this.disProxy.disconnectFromDis();
			HostOperationManager.this.disUpdateService.stopDaletInstallerService(HostOperationManager.this.hostInformation.getHostName());
			HostOperationManager.this.disUpdateService.installDaletInstallerService(HostOperationManager.this.hostInformation.getHostName(), userName, password, withCredential);
			// Attempts here are 4 × 2000 = 8000 ms apart, so this first reconnect round can take
			// about 10 + 5 × 8 = 50 s before the fallback.
			connectToDisWithRetries(CONNECT_TO_DIS_AFTER_STARTING_IT_DELAY, 4 * CONNECT_TO_DIS_AFTER_STARTING_IT_RATE, CONNECT_TO_DIS_AFTER_STARTING_IT_RETRIES);
			if(!disProxy.isConnectedToHost())
			{
				// Unlike LunchAndConnectToDisTask, an already-running exception from this launch
				// is not caught and ends the task with that exception.
				HostOperationManager.this.disUpdateService.lunchDaletInstallerService(HostOperationManager.this.hostInformation.getHostName(), userName, password);
				// The second round uses the normal 2000 ms rate, adding up to about 20 s more.
				connectToDisWithRetries(CONNECT_TO_DIS_AFTER_STARTING_IT_DELAY, CONNECT_TO_DIS_AFTER_STARTING_IT_RATE, CONNECT_TO_DIS_AFTER_STARTING_IT_RETRIES);
			}
			return null;
		}
	}

	/**
	 * Disconnects the proxy first, then stops the service on the host by name. The service is
	 * stopped, not removed.
	 */
	public final class DisconnectAndStopDaletInstallerServiceTask extends CallableOperation<Void>
	{
		DisconnectAndStopDaletInstallerServiceTask()
		{
			super(HostOperationManager.this.hostInformation.getHostName());
		}

		@Override
		public String getName()
		{
			return "DisconnectAndStopDaletInstallerService";
		}

		@Override
		public Void doWork() throws Exception
		{
			HostOperationManager.this.disProxy.disconnectFromDis();
			HostOperationManager.this.disUpdateService.stopDaletInstallerService(HostOperationManager.this.hostInformation.getHostName());

			return null;
		}
	}

	/**
	 * Activates a revision. It activates directly when nothing is active and switches when another
	 * revision is active.
	 */
	private final class ActivateDaletInstallationOperation extends CallableOperation<Void>
	{

		private long	revisionId;
		private boolean needRemoveLogs;

		ActivateDaletInstallationOperation(long revisionId, boolean needRemoveLogs)
		{
			super(HostOperationManager.this.hostInformation.getHostName());
			this.revisionId = revisionId;
			this.needRemoveLogs = needRemoveLogs;
		}

		@Override
		public String getName()
		{
			return "Activating Dalet Installation Version " + revisionId;
		}

		@Override
		public Void doWork() throws Exception
		{
			HostInstallationData hostInstallationData = HostOperationManager.this.disProxy.getHostInstallationData();
			// -1 means the installation data has no active descriptor.
			long activeInstallationId = getActiveInstallationId(hostInstallationData);

			// Requesting the revision that is already active only logs a warning and completes
			// normally.
			if(activeInstallationId == revisionId)
			{
				logger.warn("No need to Activate version " + revisionId + ". It is already activated!");
				return null;
			}

			// For example, with nothing active and a request for 9, activateDaletInstallation is
			// called. With 7 active and a request for 9, the switch path runs and is the only one
			// to receive needRemoveLogs.
			if(activeInstallationId == -1)
			{
				logger.debug("Activating version " + revisionId);
				// Credentials are read when the task runs, not at submit time, so a
				// NoCredentialsException surfaces as the task's failure.
				String hostUserName = HostOperationManager.this.configurationsService.getConf().getServiceUserNameForHost(HostOperationManager.this.hostInformation);
				String hostPassword = HostOperationManager.this.configurationsService.getConf().getServicePasswordForHost(HostOperationManager.this.hostInformation);
				HostOperationManager.this.disProxy.activateDaletInstallation(revisionId, hostUserName, hostPassword);
			}
			else
			{
				logger.debug("Switching version from " + activeInstallationId + " to " + revisionId);

				String hostUserName = HostOperationManager.this.configurationsService.getConf().getServiceUserNameForHost(HostOperationManager.this.hostInformation);
				String hostPassword = HostOperationManager.this.configurationsService.getConf().getServicePasswordForHost(HostOperationManager.this.hostInformation);
				logger.debug("Set user for hosts DaletService: " + hostUserName + " ,on host:" + HostOperationManager.this.hostInformation.getHostName());
				HostOperationManager.this.disProxy.switchActiveDaletInstallation(revisionId, hostUserName, hostPassword, needRemoveLogs);
			}
			return null;
		}
	}

	/**
	 * Returns the active descriptor's id from getSelf, or -1 when no descriptor is active.
	 */
	private long getActiveInstallationId(HostInstallationData hostInstallationData)
	{
		DaletInstallationDescriptor activeInstallationDescriptor = hostInstallationData.getActiveInstallationDescriptor();
		long res = -1;
		if(activeInstallationDescriptor != null)
			res = activeInstallationDescriptor.getSelf();
		return res;
	}

	/**
	 * Queues one installation. Its credentials and descriptor were captured when it was submitted.
	 */
	private final class AddDaletInstallationOperation extends CallableOperation<Void>
	{

		private String	daletVersionSetupPath;
		private DaletInstallationDescriptor	addVersionDescriptor;
		private final String	user;
		private final String	password;

		AddDaletInstallationOperation(String daletVersionSetupPath, DaletInstallationDescriptor desc, String user, String password)
		{
			super(HostOperationManager.this.hostInformation.getHostName());
			this.daletVersionSetupPath = daletVersionSetupPath;
			this.addVersionDescriptor = desc;
			this.user = user;
			this.password = password;

		}

		@Override
		public Void doWork() throws Exception
		{
			HostOperationManager.this.disProxy.addDaletInstallation(this.daletVersionSetupPath, this.addVersionDescriptor, this.user, this.password);
			return null;
		}

		/**
		 * Overrides isDone to check the host's installation data instead of the task's own state.
		 * It returns true once an installed version matches the added descriptor. An empty
		 * installed list gives false.
		 */
		@Override
		public boolean isDone()
		{

			boolean res = false;

			// Goes through the manager's getHostInstallationData, so the answer is only as current
			// as the data the proxy holds.
			HostInstallationData hostInstallationData = HostOperationManager.this.getHostInstallationData();
			List<DaletInstallationDescriptor> daletInstallationDescriptors = hostInstallationData.getInstalledVersions();

			for(DaletInstallationDescriptor daletInstallationDescriptor : daletInstallationDescriptors)
			{
				// Both the id and the version string must match. A matching id with a different
				// version string still counts as not done.
				if(daletInstallationDescriptor.getSelf() == this.addVersionDescriptor.getSelf() && daletInstallationDescriptor.getDaletVersion().equals(this.addVersionDescriptor.getDaletVersion()))
				{
					res = true;
					break;
				}
				// Logs each non-matching entry before moving on, so one isDone call over n entries
				// can log up to n lines.
				logger.info("AddDaletInstallationOperation.isDone: addVersionDescriptor.getId " + this.addVersionDescriptor.getSelf() + " daletInstallationDescriptor.getId " + daletInstallationDescriptor.getSelf()
				        + " daletInstallationDescriptor.getDaletVersion " + daletInstallationDescriptor.getDaletVersion() + " addVersionDescriptor.getDaletVersion " + this.addVersionDescriptor.getDaletVersion());
			}

			return res;
		}

		@Override
		public String getName()
		{
			return "AddDaletInstallation " + this.addVersionDescriptor.getSelf();
		}

	}

	/**
	 * Adds an installation and configures it from an existing one in a single proxy call.
	 */
	private final class AddDaletInstallationAndConfigureOperation extends CallableOperation<Void>
	{

		private String	daletVersionSetupPath;
		private DaletInstallationDescriptor	addVersionDescriptor;
		private DaletInstallationDescriptor	configureFromVersion;
		private final String	user;
		private final String	password;

		AddDaletInstallationAndConfigureOperation(String daletVersionSetupPath, DaletInstallationDescriptor addVersionDescriptor, DaletInstallationDescriptor configureFromVersion,
				String user, String password)
		{
			super(HostOperationManager.this.hostInformation.getHostName());
			this.daletVersionSetupPath = daletVersionSetupPath;
			this.addVersionDescriptor = addVersionDescriptor;
			this.configureFromVersion = configureFromVersion;
			this.user = user;
			this.password = password;

		}

		@Override
		public Void doWork() throws Exception
		{
			try
			{
				HostOperationManager.this.disProxy.addDaletInstallationAndConfigure(this.daletVersionSetupPath, this.addVersionDescriptor, this.configureFromVersion.getSelf(), this.user,
						this.password);
			}
			catch(Exception e)
			{
				logger.error("Add Dalet installation" + this.addVersionDescriptor.getSelf() + " and configure from " + this.configureFromVersion.getSelf() + " failed: " + e.getMessage(), e);
			}
			return null;
		}

		@Override
		public String getName()
		{
			return "AddDaletInstallation " + this.addVersionDescriptor.getSelf() + " and configure from " + this.configureFromVersion.getSelf();
		}
	}

	/**
	 * Deletes a revision. If the revision is the active one, it deactivates it first.
	 */
	private final class DeleteDaletInstallationOperation extends CallableOperation<Void>
	{

		private long	revisionId;

		DeleteDaletInstallationOperation(long revisionId)
		{
			super(HostOperationManager.this.hostInformation.getHostName());
			this.revisionId = revisionId;
		}

		@Override
		public Void doWork() throws Exception
		{
			HostInstallationData hostInstallationData = HostOperationManager.this.disProxy.getHostInstallationData();
			long activeInstallationId = getActiveInstallationId(hostInstallationData);
			// The comparison uses the installation data read at run time, not the state when the
			// task was submitted.
			if(activeInstallationId == revisionId)
			{
				logger.info("Deleting host " + getHostname() + " active version - " + revisionId + ". Will first deactivate it.");
				// Deactivation must come before the delete, so the delete call never targets the
				// revision that is currently active.
				HostOperationManager.this.disProxy.deactivateDaletInstallation();
			}
			HostOperationManager.this.disProxy.deleteDaletInstallation(revisionId);
			return null;
		}

		@Override
		public String getName()
		{
			return "DeleteDaletInstallation " + this.revisionId;
		}

	}

	private final class StartDaletInstallationOperation extends CallableOperation<Void>
	{

		private StartDaletInstallationOperation()
		{
			super(HostOperationManager.this.hostInformation.getHostName());
		}

		@Override
		public Void doWork() throws Exception
		{
			HostOperationManager.this.disProxy.startDaletInstallation();
			return null;
		}

		@Override
		public String getName()
		{
			return "StartDaletInstallation";
		}

	}

	private final class StopDaletInstallationOperation extends CallableOperation<Void>
	{

		StopDaletInstallationOperation()
		{
			super(HostOperationManager.this.hostInformation.getHostName());
		}

		@Override
		public Void doWork() throws Exception
		{
			HostOperationManager.this.disProxy.stopDaletInstallation();
			return null;
		}

		@Override
		public String getName()
		{
			return "StopDaletInstallation";
		}

	}

	/**
	 * Makes a single connection attempt. Unlike the retrying paths, any exception propagates to
	 * the Future.
	 */
	private final class ConnectToDisOperation extends CallableOperation<Void>
	{

		ConnectToDisOperation()
		{
			super(HostOperationManager.this.hostInformation.getHostName());
		}

		@Override
		public Void doWork() throws Exception
		{
			HostOperationManager.this.disProxy.connectToDis();
			return null;
		}

		@Override
		public String getName()
		{
			return "ConnectToDis";
		}

	}

	private final class RefreshHostInstallationDataOperation extends CallableOperation<Void>
	{

		RefreshHostInstallationDataOperation()
		{
			super(HostOperationManager.this.hostInformation.getHostName());
		}

		@Override
		public Void doWork() throws Exception
		{
			// Asks the proxy to reload installation data from the installer service. The query
			// methods above then read that data.
			HostOperationManager.this.disProxy.updateHostDataFromDaletInstallerService();
			return null;
		}

		@Override
		public String getName()
		{
			return "RefreshHostInstallationData";
		}

	}

	private final class PingOperation extends CallableOperation<Long>
	{

		PingOperation()
		{
			super(HostOperationManager.this.hostInformation.getHostName());
		}

		@Override
		public Long doWork() throws Exception
		{
			// The Long returned by the proxy becomes the Future's value unchanged.
			return HostOperationManager.this.disProxy.ping();
		}

		@Override
		public String getName()
		{
			return "Ping";
		}

	}

	/**
	 * Repeated connect job used by the fixed-rate branch of connectToDis. Each run is one attempt,
	 * and the job stops itself after a success or after too many failures.
	 */
	private final class ConnectScheduledOperation extends ScheduledOperation
	{
		/**
		 * The stop test is retry > RETRIES, so failures 1 to 5 keep the job running and the sixth
		 * stops it, allowing at most six attempts.
		 */
		private static final int	RETRIES	= 5;
		private int	         retry;

		ConnectScheduledOperation()
		{
			super(HostOperationManager.this.hostInformation.getHostName());
			this.retry = 0;
		}

		@Override
		public Void doWork()
		{
			// Exceptions never leave doWork. The scheduled run keeps firing until stop() is called,
			// instead of ending on the first failure.
			try
			{
				HostOperationManager.this.disProxy.connectToDis();
				// Stops as soon as connectToDis returns without throwing. Unlike
				// connectToDisWithRetries, this does not check isConnectedToHost.
				stop();
			}
			catch(Exception e)
			{
				logger.error(e.getMessage(),e);
				// The counter is per instance and counts only thrown attempts. It is never reset,
				// because a success stops the job.
				this.retry++;
				if(this.retry > RETRIES)
				{
					stop();
				}
			}
			return null;
		}

		@Override
		public String getName()
		{
			return "ConnectToDis";
		}

	}

	/**
	 * Configures one installation from another by id. forceConfigure is passed through to the
	 * proxy unchanged.
	 */
	private final class ConfigureVersionFromVersionOperation extends CallableOperation<Void>
	{

		private final long	configureVersion;
		private final long	fromVersion;
		private final boolean	forceConfigure;

		ConfigureVersionFromVersionOperation(long configureVersion, long fromVersion, boolean forceConfigure)
		{
			super(HostOperationManager.this.hostInformation.getHostName());
			this.configureVersion = configureVersion;
			this.fromVersion = fromVersion;
			this.forceConfigure = forceConfigure;
		}

		@Override
		public Void doWork() throws Exception
		{
			HostOperationManager.this.disProxy.configureVersionFromVersion(this.configureVersion, this.fromVersion, this.forceConfigure);
			return null;
		}

		@Override
		public String getName()
		{
			return "ConfigureVersionFromVersion (" + this.configureVersion + " from " + this.fromVersion + ")";
		}

	}

	/**
	 * Sets the client license for one installation id. The four license tasks after it differ only
	 * in their name and in the proxy method they call.
	 */
	private final class SetDaletInstallationClientLicenseTask extends CallableOperation<Void>
	{

		private long	installationDescriptor;
		private String	licenseValue;

		SetDaletInstallationClientLicenseTask(long installationDescriptor, String licenseValue)
		{
			super(HostOperationManager.this.hostInformation.getHostName());
			this.installationDescriptor = installationDescriptor;
			this.licenseValue = licenseValue;

		}

		@Override
		public String getName()
		{
			return "SetClientLicenseKey";
		}

		@Override
		public Void doWork() throws Exception
		{
			HostOperationManager.this.disProxy.setClientLicense(this.installationDescriptor, this.licenseValue);
			return null;
		}

	}

	/**
	 * Server license variant. The value is passed through to setServerLicense unchanged.
	 */
	private final class SetDaletInstallationServerLicenseTask extends CallableOperation<Void>
	{

		private long	installationDescriptor;
		private String	licenseValue;

		SetDaletInstallationServerLicenseTask(long installationDescriptor, String licenseValue)
		{
			super(HostOperationManager.this.hostInformation.getHostName());
			this.installationDescriptor = installationDescriptor;
			this.licenseValue = licenseValue;

		}

		@Override
		public String getName()
		{
			return "SetServerLicenseKey";
		}

		@Override
		public Void doWork() throws Exception
		{
			HostOperationManager.this.disProxy.setServerLicense(this.installationDescriptor, this.licenseValue);
			return null;
		}

	}

	/**
	 * OneCut license variant, delegating to setOneCutLicense.
	 */
	private final class SetDaletInstallationOneCutLicenseTask extends CallableOperation<Void>
	{
		private long	installationDescriptor;
		private String	licenseValue;

		SetDaletInstallationOneCutLicenseTask(long installationDescriptor, String licenseValue)
		{
			super(HostOperationManager.this.hostInformation.getHostName());
			this.installationDescriptor = installationDescriptor;
			this.licenseValue = licenseValue;

		}

		@Override
		public String getName()
		{
			return "SetOneCutLicenseKey";
		}

		@Override
		public Void doWork() throws Exception
		{
			HostOperationManager.this.disProxy.setOneCutLicense(this.installationDescriptor, this.licenseValue);
			return null;
		}

	}

	/**
	 * Web service license variant, delegating to setWebServiceLicense.
	 */
	private final class SetDaletInstallationWebServiceLicenseTask extends CallableOperation<Void>
	{

		private long	installationDescriptor;
		private String	licenseValue;

		SetDaletInstallationWebServiceLicenseTask(long installationDescriptor, String licenseValue)
		{
			super(HostOperationManager.this.hostInformation.getHostName());
			this.installationDescriptor = installationDescriptor;
			this.licenseValue = licenseValue;

		}

		@Override
		public String getName()
		{
			return "SetWebServiceLicenseKey";
		}

		@Override
		public Void doWork() throws Exception
		{
			HostOperationManager.this.disProxy.setWebServiceLicense(this.installationDescriptor, this.licenseValue);
			return null;
		}

	}

	/**
	 * Dispatch server license variant, delegating to setDispatchServerLicense.
	 */
	private final class SetDaletInstallationDispatchServerLicenseTask extends CallableOperation<Void>
	{

		private long	installationDescriptor;
		private String	licenseValue;

		SetDaletInstallationDispatchServerLicenseTask(long installationDescriptor, String licenseValue)
		{
			super(HostOperationManager.this.hostInformation.getHostName());
			this.installationDescriptor = installationDescriptor;
			this.licenseValue = licenseValue;

		}

		@Override
		public String getName()
		{
			return "SetDispatchServerLicenseKey";
		}

		@Override
		public Void doWork() throws Exception
		{
			HostOperationManager.this.disProxy.setDispatchServerLicense(this.installationDescriptor, this.licenseValue);
			return null;
		}

	}

	/**
	 * Creates a DSN, or modifies an existing one when modifyExisting is true, through the proxy's
	 * createDsn.
	 */
	private final class CreateNewDSNTask extends CallableOperation<Void>
	{

		private DSN	newDsn;
		private boolean modifyExisting;

		CreateNewDSNTask(DSN newDsn, boolean modifyExisting)
		{
			super(HostOperationManager.this.hostInformation.getHostName());
			this.newDsn = newDsn;
			this.modifyExisting = modifyExisting;
		}

		@Override
		public String getName()
		{
			// The name reads newDsn's DSN name, so newDsn must be non-null whenever the executor
			// asks for the name.
			return "CreateNewDSN " + this.newDsn.getDSNName();
		}

		@Override
		public Void doWork() throws Exception
		{
			HostOperationManager.this.disProxy.createDsn(this.newDsn, this.modifyExisting);
			return null;
		}

	}
}
