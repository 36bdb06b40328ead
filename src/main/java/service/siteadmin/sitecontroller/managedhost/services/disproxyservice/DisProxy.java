/*
 * Keeps one managed host's remote installer service reachable over JMX, caches what it reports
 * about the host, and publishes every change on the event bus. init must run first: it stores the
 * host, resets the cached snapshot and starts a Watchdog on a one-thread scheduler. The Watchdog
 * pings while the host is connected, tears the link down when a ping fails, and retries the
 * connection after four minutes. connectToDis, disconnectFromDis, the data refresh and each
 * Watchdog run synchronize on the proxy, so a check and the teardown or reconnect it leads to do
 * not interleave. Each command method first publishes a HostCommandSentNotification built from the
 * cached descriptors and then forwards the call to the remote stub.
 */
package service.siteadmin.sitecontroller.managedhost.services.disproxyservice;

import com.dalet.util.keyregistry.exceptions.OperationFailedException;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceNotFoundException;

import notifications.DaletInstallerAdminNotification;
import notifications.HostUpdatedNotification;
import notifications.disconnectionstatus.DisConnectionStatus;
import notifications.disconnectionstatus.DisConnectionStatusNotification;
import notifications.hostcommands.HostCommandSentNotification;
import notifications.installationdata.HostInstallationData;
import notifications.installationdata.InstallationState;

import org.bushe.swing.event.EventService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.conf.HostInformation;
import service.guicemodule.annotations.LocalDISVersion;
import service.guicemodule.annotations.ValidatConnected;
import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.GlobalInstallerIfc;
import service.serviceapi.IllegalInstallationStateException;
import service.serviceapi.ModulesDeployment;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateDSNException;
import service.serviceapi.daletconfigurationsservice.CouldNotCreateLicenseException;
import service.serviceapi.daletconfigurationsservice.CouldNotGetClientPluginsFromRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyLicenseKeyException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifytClientPluginsInRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotParseDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotReadMachineKeyException;
import service.serviceapi.daletconfigurationsservice.DSN;
import service.serviceapi.daletconfigurationsservice.MissingKeyInDSNException;

import tools.jmxtools.mbeanstubfactory.MBeanStubFactory;

/**
 * Proxy to the Dalet Installer Service of a managed host. Keeps the installation data of the host and watches the connection to it.
 * 
 */
public class DisProxy implements DisProxyIfc {

    /**
     * Compared with the version the host reports, to choose which error message a failed data read
     * logs.
     */
    private final String localDsiVersion;
    private HostInformation hostInformation;
    private MBeanStubFactory stubFactory;

    private static final Logger logger = LoggerFactory.getLogger(DisProxy.class);
    private final EventService eventService;

    /**
     * Snapshot of the host's installation data. It is replaced, never changed in place, and is
     * non-null once init has run, because the publish methods read its hostName.
     */
    private HostInstallationData hostInstallationData;


    /**
     * Set only after a stub was created and cleared by updateHostStateToNotConnected; the Watchdog
     * pings only while it is true.
     */
    private boolean isConnectedToHost;
    private ManagedHostDSINotificationProcessor managedHostDSINotificationProcessor;
    private GlobalInstallerIfc installerIfc;

    /**
     * One thread, so two Watchdog runs never execute at the same time.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Future of the current Watchdog. It is null until init, is cancelled by a disconnect, and is
     * replaced when a connect fails or a cancelled one is restarted.
     */
    private ScheduledFuture<?> handle;

    private static final String COULD_NOT_CREATE_DSN_EXCEPTION_KEY = "CouldNotCreateDsnException";
    private static final String COULD_NOT_MODIFY_LICENSE_KEY_EXCEPTION_KEY = "CouldNotModifyLicenseKeyException";

    /**
     * Set by disconnectFromDis so that a Watchdog run already queued or waiting for the lock
     * returns without reconnecting.
     */
    private boolean isDisConnectCalled = false;

    /**
     * Only wires dependencies. hostInformation, hostInstallationData and handle stay null until
     * init, and most methods read one of them.
     */
    @Inject
    public DisProxy(final EventService eventService, final MBeanStubFactory stubFactory,
            @LocalDISVersion final String localDsiVersion, final ManagedHostDSINotificationProcessor managedHostDSINotificationProcessor) {

        this.scheduler = Executors.newScheduledThreadPool(1);
        this.managedHostDSINotificationProcessor = managedHostDSINotificationProcessor;
        this.eventService = eventService;
        this.stubFactory = stubFactory;
        this.localDsiVersion = localDsiVersion;
    }


    @Override
    @ValidatConnected
    public synchronized void updateHostDataFromDaletInstallerService() {

        // Four placeholders: the host name twice, then the local version, then the version the
        // agent reported.
        final String errorMsgTemplate = "You must update the DIS on host [%s]. Could not parse data arrived from agent on host [%s]. The local version is [%s]. The agent version is [%s]";

        // Published before any remote call, so listeners see REFRESHING even when the read fails.
        publishHostRefreshInstallationDataNotification();
        // The "-1" default keeps the version checks in the catch blocks usable when
        // getDaletInstallerVersion itself throws. It then differs from any real local version, so
        // the update message is logged.
        String daletInstallerVersion = "-1";
        Map<String, String> machineKeys = null;
        List<DaletInstallationDescriptor> installedVersions = null;

        try {
            daletInstallerVersion = installerIfc.getDaletInstallerVersion();
            machineKeys = installerIfc.getMachineKeys();
            installedVersions = installerIfc.getInstalledVersions();

            // The list is copied into a CopyOnWriteArrayList. The snapshot gets true for the flag
            // that updateHostDataToNotConnected sets to false.
            final HostInstallationData data = new HostInstallationData(new CopyOnWriteArrayList<DaletInstallationDescriptor>(installedVersions),
                    daletInstallerVersion, true, hostInformation.getHostName(), machineKeys);

            setHostInstallationData(data);

        } catch (final InvalidObjectException e) {
            // A version mismatch is taken as the probable cause of the parse failure. With local
            // "7.2" and agent "7.1" the update message is logged; with equal versions the
            // exception itself is logged.
            if (!daletInstallerVersion.equalsIgnoreCase(localDsiVersion)) {
                logger.error(String.format(errorMsgTemplate, hostInformation.getHostName(), hostInformation.getHostName(), localDsiVersion,
                        daletInstallerVersion));
            } else {
                logger.error(e.getMessage(), e);
            }

            // Keeps the reported version and any machine keys read before the failure. machineKeys
            // is still null if getMachineKeys or an earlier call threw; the installation list is
            // always empty here.
            final HostInstallationData data = new HostInstallationData(new ArrayList<DaletInstallationDescriptor>(), daletInstallerVersion, true,
                    hostInformation.getHostName(), machineKeys);

            setHostInstallationData(data);

        } catch (final UndeclaredThrowableException e) {
            try {
                // The stub is recreated by plain host name only, not by FQDN or IP, and the old
                // one's JMX connection, with its listener, is closed. If this fails, the values
                // read before the failure are kept.
                final GlobalInstallerIfc oldInstallerIfc = installerIfc;
                installerIfc = createInstallerServiceByName(hostInformation.getHostName());
                stubFactory.closeJmxConnection(oldInstallerIfc);
                daletInstallerVersion = installerIfc.getDaletInstallerVersion();
                machineKeys = installerIfc.getMachineKeys();
                installedVersions = installerIfc.getInstalledVersions();
            } catch (final Exception ioe) {
                logger.error(ioe.getMessage(), ioe);
            }

            // Uses the values from the retry if it got that far, otherwise those read before the
            // first failure.
            if (!daletInstallerVersion.equalsIgnoreCase(localDsiVersion)) {
                logger.error(String.format(errorMsgTemplate, hostInformation.getHostName(), hostInformation.getHostName(), localDsiVersion,
                        daletInstallerVersion), e);
            } else {

                logger.error(e.getMessage(), e);
            }
            // installedVersions is null when neither attempt reached getInstalledVersions, so an
            // empty list is used instead.
            final HostInstallationData data = new HostInstallationData(installedVersions == null ? new ArrayList<DaletInstallationDescriptor>()
                    : new CopyOnWriteArrayList<DaletInstallationDescriptor>(installedVersions), daletInstallerVersion, true, hostInformation.getHostName(),
                    machineKeys);

            setHostInstallationData(data);
        } catch (final Exception e) {

            // The cached snapshot is left unchanged. verifyConnectionToHost then pings and tears
            // the link down if the host does not answer or was not marked connected.
            logger.error(String.format("Failed to update data for host: %s", hostInformation.getHostName()), e);
            logger.debug(e.getMessage(), e);
            verifyConnectionToHost();
        }

    }

    /**
     * Each time the snapshot changes through this method, HostUpdatedNotification is published
     * with the new data.
     */
    final void setHostInstallationData(final HostInstallationData hostInstallationData) {

        this.hostInstallationData = hostInstallationData;
        publishHostDataUpdatedNotification();
    }

    private void updateHostDataToNotConnected() {
        // Null installation list and version, false, and an empty key map. No
        // HostUpdatedNotification is published from here; updateHostStateToNotConnected publishes
        // NOT_CONNECTED afterwards.
        hostInstallationData = new HostInstallationData(null, null, false, hostInformation.getHostName(), new HashMap<String, String>());

    }

    private void publishHostDataUpdatedNotification() {
        final HostUpdatedNotification notification = new HostUpdatedNotification(hostInstallationData);
        publishNotification(notification);

    }

    private void publishHostConnectingNotification() {
        // The host name comes from the snapshot, so this depends on init having set
        // hostInstallationData.
        final DisConnectionStatusNotification notification = new DisConnectionStatusNotification(hostInstallationData.hostName,
                DisConnectionStatus.CONNECTING);
        publishNotification(notification);

    }

    private void publishHostNotConnectedNotification() {
        final DisConnectionStatusNotification notification = new DisConnectionStatusNotification(hostInstallationData.hostName,
                DisConnectionStatus.NOT_CONNECTED);
        publishNotification(notification);

    }

    private void publishHostRefreshInstallationDataNotification() {
        final DisConnectionStatusNotification notification = new DisConnectionStatusNotification(hostInstallationData.hostName,
                DisConnectionStatus.REFRESHING);
        publishNotification(notification);

    }

    /**
     * Every notification of this proxy passes through here to the shared event service.
     */
    private void publishNotification(final DaletInstallerAdminNotification notification) {

        logger.debug("publishing(): {}", notification);
        eventService.publish(notification);
    }

    @Override
    public String getHostName() {

        return hostInformation.getHostName();
    }


    @Override
    public void init(final HostInformation host) {

        this.hostInformation = host;
        // The notification processor is given this proxy before any stub is created, because
        // createInstallerServiceByName registers that processor with each stub.
        this.managedHostDSINotificationProcessor.init(this);
        updateHostDataToNotConnected();

        // First run 5 seconds after init, then 9 seconds after each run ends (fixed delay, not
        // fixed rate).
        this.handle = this.scheduler.scheduleWithFixedDelay(new Watchdog(), 5, 9, TimeUnit.SECONDS);


    }


    @Override
    public synchronized void connectToDis() {
        // Clearing the flag lets Watchdog runs act again after an earlier disconnectFromDis.
        isDisConnectCalled = false;
        // A disconnect cancelled the watchdog; connecting again starts it again.
        if (handle.isCancelled()) {
            handle = scheduler.scheduleWithFixedDelay(new Watchdog(), 5, 9, TimeUnit.SECONDS);
        }

        // When already connected, only the Watchdog restart above has any effect.
        if (isConnectedToHost) {
            return;
        }

        // Drops any leftover stub and publishes NOT_CONNECTED before the attempt, so each attempt
        // starts from a clean state.
        updateHostStateToNotConnected();
        tryConnectingToDIS();
    }



    private void tryConnectingToDIS() {
        isDisConnectCalled = false;

        // Both addresses are computed before any attempt. For host "srv01" in domain "lab" the
        // FQDN is "srv01.lab", and the IP comes from resolving "srv01".
        final String fqdn = getFullyQualifiedDomainName();
        final String ipAddress = getIpForHost(fqdn);

        try {
            publishHostConnectingNotification();

            // try the host name first, then the FQDN, then the IP address
            if (!createInstallerService(hostInformation.getHostName()) && !createInstallerService(fqdn) && (ipAddress.isEmpty()
                    || !createInstallerService(ipAddress))) {
                // ConnectException is an IOException, so this is handled by the catch below, which
                // schedules the delayed retry.
                throw new ConnectException(String.format("Dalet Installer Service on Host %s is unreachable", hostInformation.getHostName()));
            }

            // Marked connected before the data read. If that read fails with a general exception,
            // its verifyConnectionToHost can undo this.
            isConnectedToHost = true;
            updateHostDataFromDaletInstallerService();
        } catch (final IOException e) {
            try {
                // Resolving the address just to log it can itself fail; that failure is logged and
                // teardown still runs in finally.
                logger.debug(String.format("Can not connect to Dalet Installer on host %s address: %s. Reason: %s", hostInformation.getHostName(),
                        InetAddress.getByName(hostInformation.getHostName()).getHostAddress(), e.getMessage()), e);
            } catch (final UnknownHostException e1) {
                logger.error(e1.getMessage(), e1);
            } finally {
                updateHostStateToNotConnected();
                // Replaces the current Watchdog with a fixed-rate one that first runs 360 seconds
                // later. Its new lastStopTime is the creation time, so at that first run 360000 ms
                // is already past the 240000 ms limit, and it retries at once.
                handle.cancel(true);
                handle = scheduler.scheduleAtFixedRate(new Watchdog(), 360, 9, TimeUnit.SECONDS);

            }
        }
    }

    private String getFullyQualifiedDomainName() {
        // A dotted host name is taken as already qualified. Otherwise the domain is appended:
        // "srv01" with domain "lab" gives "srv01.lab".
        if (hostInformation.getHostName().contains(".")) {
            return hostInformation.getHostName();
        } else {
            return String.format("%s.%s", hostInformation.getHostName(), hostInformation.getDomainName());
        }
    }

    private String getIpForHost(final String fqdn) {
        // Returns an empty string when nothing resolves, which tryConnectingToDIS treats as "skip
        // the IP attempt".
        String address = "";
        try {
            address = InetAddress.getByName(hostInformation.getHostName()).getHostAddress();

            // The FQDN is tried only when the plain name resolved to an empty address. If
            // resolving the plain name throws, the catch ends the lookup.
            if (address.isEmpty()) {
                address = InetAddress.getByName(fqdn).getHostAddress();
            }
        } catch (final Exception ex) {
            logger.debug(String.format("Failed to retrieve IP address for host %s", hostInformation.getHostName()), ex);
        }

        return address;
    }

    /**
     * installerIfc changes only on success, so a failed attempt leaves the previous value (null
     * during a connect) in place. Any exception becomes false.
     */
    private boolean createInstallerService(final String host) {
        try {
            installerIfc = createInstallerServiceByName(host);
            return true;
        } catch (final Exception ex) {
            logger.debug(String.format("Failed connection using FQDN %s", host), ex);
        }
        return false;
    }

    private GlobalInstallerIfc createInstallerServiceByName(final String hostName) throws IOException, InstanceNotFoundException {
        // Passes the notification processor to the factory with the stub;
        // updateHostStateToNotConnected later removes that same processor from the stub.
        return (GlobalInstallerIfc) stubFactory.create(GlobalInstallerIfc.class, hostName, managedHostDSINotificationProcessor);
    }




    /**
     * Any failure, including a null stub, counts as no answer, so callers need no exception
     * handling.
     */
    private boolean pingWorks() {

        try {
            installerIfc.ping();
            return true;
        } catch (final Exception e) {
            logger.debug("pingWorks(): ", e);
        }

        return false;
    }


    /**
     * Cancels the watchdog before marking the host not connected, so no concurrent reconnect can
     * race the teardown. The handle is not rescheduled here; connectToDis and connect failures
     * create a new one.
     */
    @Override
    public synchronized void disconnectFromDis() {
        // Set before anything else so that a Watchdog run waiting for the lock returns at once
        // when it gets in.
        isDisConnectCalled = true;

        // handle is still null if init has not run.
        if (handle != null) {
            handle.cancel(true);
        }
        // When already disconnected, nothing is torn down and no NOT_CONNECTED is published again.
        if (!isConnectedToHost) {
            return;
        }

        updateHostStateToNotConnected();
    }



    /**
     * Public and synchronized because the Watchdog, connect paths and failed reads all call it. It
     * can run again on a torn-down proxy, and then it only resets the snapshot and publishes
     * again.
     */
    public synchronized void updateHostStateToNotConnected() {
        this.isConnectedToHost = false;
        if (installerIfc != null) {

            try {
                // The listener is removed before the connection is closed. Each step has its own
                // try, so a failure in one still lets the other run and the stub reference is
                // cleared.
                stubFactory.removeListener(installerIfc, managedHostDSINotificationProcessor);
            } catch (final Exception e) {
                logger.error(e.getMessage(), e);
            }

            try {
                stubFactory.closeJmxConnection(installerIfc);
            } catch (final Exception e) {
                logger.error(e.getMessage(), e);
            }

            this.installerIfc = null;
        }


        // The snapshot is reset before NOT_CONNECTED is published, since that notification reads
        // its host name.
        updateHostDataToNotConnected();

        publishHostNotConnectedNotification();
    }


    @Override
    public synchronized boolean isConnectedToHost() {
        return isConnectedToHost;
    }


    @Override
    @ValidatConnected
    public synchronized Long ping() throws IOException {

        // Returns whatever the remote ping returns; unlike pingWorks, a failure is thrown to the
        // caller.
        return installerIfc.ping();
    }


    @Override
    public void setClientLicense(final long revisionId, final String licenseValue) {

        final String errorMsgTemplate = "SetClientLicense Failed (%s), Reason is %s";
        try {
            // The descriptor comes from the cached snapshot, not from the host, so it reflects the
            // last data refresh.
            final DaletInstallationDescriptor newActiveInstallationDesc = hostInstallationData.getInstallationDescriptor(revisionId);
            // CONFIGURING is announced before the remote call and is not withdrawn when the call
            // throws.
            publishHostCommandSentNotification(newActiveInstallationDesc, InstallationState.CONFIGURING);
            installerIfc.setClientLicense(revisionId, licenseValue);
        } catch (final CouldNotCreateLicenseException e) {
            logger.error(String.format(errorMsgTemplate, COULD_NOT_CREATE_DSN_EXCEPTION_KEY, e.toString()), e);
        } catch (final CouldNotModifyLicenseKeyException e) {
            logger.error(String.format(errorMsgTemplate, COULD_NOT_MODIFY_LICENSE_KEY_EXCEPTION_KEY, e.toString()), e);
        }
    }

    @Override
    public void setServerLicense(final long revisionId, final String licenseValue) {

        final String errorMsgTemplate = "SetServerLicense Failed (%s), Reason is %s";
        try {
            final DaletInstallationDescriptor newActiveInstallationDesc = hostInstallationData.getInstallationDescriptor(revisionId);
            publishHostCommandSentNotification(newActiveInstallationDesc, InstallationState.CONFIGURING);
            installerIfc.setServerLicense(revisionId, licenseValue);
            // Checked against the cached state from before the call: an installation that was
            // running keeps the old server key until restarted, so that state is announced.
            if (newActiveInstallationDesc.getState() == DaletInstallationState.RUNNING) {

                publishHostCommandSentNotification(newActiveInstallationDesc, InstallationState.RUNNING_WITH_OLD_SERVER_KEY);
                // Blocks the calling thread for 10 seconds after the announcement. The method is
                // not synchronized, so other callers of the proxy are not held.
                TimeUnit.SECONDS.sleep(10);
            }
        } catch (final CouldNotCreateLicenseException e) {
            logger.error(String.format(errorMsgTemplate, COULD_NOT_CREATE_DSN_EXCEPTION_KEY, e.toString()), e);
        } catch (final CouldNotModifyLicenseKeyException e) {
            logger.error(String.format(errorMsgTemplate, COULD_NOT_MODIFY_LICENSE_KEY_EXCEPTION_KEY, e.toString()), e);
        } catch (final InterruptedException e) {
            // The interrupt flag is restored so that code higher up the calling thread can still
            // see the interruption.
            logger.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void setOneCutLicense(final long revisionId, final String licenseValue) {

        final String errorMsgTemplate = "SetOneCutLicense Failed (%s), Reason is %s";
        try {
            final DaletInstallationDescriptor newActiveInstallationDesc = hostInstallationData.getInstallationDescriptor(revisionId);
            publishHostCommandSentNotification(newActiveInstallationDesc, InstallationState.CONFIGURING);
            installerIfc.setOneCutLicense(revisionId, licenseValue);
        } catch (final CouldNotCreateLicenseException e) {
            logger.error(String.format(errorMsgTemplate, COULD_NOT_CREATE_DSN_EXCEPTION_KEY, e.toString()), e);
        } catch (final CouldNotModifyLicenseKeyException e) {
            logger.error(String.format(errorMsgTemplate, COULD_NOT_MODIFY_LICENSE_KEY_EXCEPTION_KEY, e.toString()), e);
        }

    }

    @Override
    public void setWebServiceLicense(final long revisionId, final String licenseValue) {

        final String errorMsgTemplate = "SetWebServiceLicense Failed (%s), Reason is %s";
        try {
            final DaletInstallationDescriptor newActiveInstallationDesc = hostInstallationData.getInstallationDescriptor(revisionId);
            publishHostCommandSentNotification(newActiveInstallationDesc, InstallationState.CONFIGURING);
            installerIfc.setWebServiceLicense(revisionId, licenseValue);
        } catch (final CouldNotCreateLicenseException e) {
            logger.error(String.format(errorMsgTemplate, COULD_NOT_CREATE_DSN_EXCEPTION_KEY, e.toString()), e);
        } catch (final CouldNotModifyLicenseKeyException e) {
            logger.error(String.format(errorMsgTemplate, COULD_NOT_MODIFY_LICENSE_KEY_EXCEPTION_KEY, e.toString()), e);
        }

    }

    @Override
    public Map<String, String> getMachineKeys() throws CouldNotReadMachineKeyException {

        try {
            // Reads the keys live from the host rather than from the cached snapshot.
            return installerIfc.getMachineKeys();
        } catch (final Exception e) {
            logger.error(e.getMessage(), e);
            final String errorMsg = String.format("Interrupted exception caught while getting machine hardware key, no key will be retrieved: %s",
                    e.getMessage());
            logger.warn(errorMsg);
            // Every failure, whatever its type, is wrapped in the checked
            // CouldNotReadMachineKeyException.
            throw new CouldNotReadMachineKeyException(errorMsg, e);
        }
    }

    @Override
    public void setDispatchServerLicense(final long revisionId, final String licenseValue) {

        final String errorMsgTemplate = "SetClientLicense Failed (%s), Reason is: %s";
        try {
            // Same pattern as the other license setters, but it forwards to setDispatchLicense on
            // the stub.
            final DaletInstallationDescriptor newActiveInstallationDesc = hostInstallationData.getInstallationDescriptor(revisionId);
            publishHostCommandSentNotification(newActiveInstallationDesc, InstallationState.CONFIGURING);
            installerIfc.setDispatchLicense(revisionId, licenseValue);
        } catch (final CouldNotCreateLicenseException e) {
            logger.error(String.format(errorMsgTemplate, COULD_NOT_CREATE_DSN_EXCEPTION_KEY, e.toString()), e);
        } catch (final CouldNotModifyLicenseKeyException e) {
            logger.error(String.format(errorMsgTemplate, COULD_NOT_MODIFY_LICENSE_KEY_EXCEPTION_KEY, e.toString()), e);
        }

    }

    /**
     * Creates a DSN on the host.
     * 
     * @param newDsn
     *            The DSN to create.
     * @param modifyExisting
     *            Whether an existing DSN may be modified.
     */
    @Override
    public void createDsn(final DSN newDsn, final boolean modifyExisting) {
        try {
            // Both DSN failures are only logged, so callers cannot tell whether the DSN was
            // created.
            installerIfc.createDSN(newDsn, modifyExisting);
        } catch (final MissingKeyInDSNException e) {
            logger.error(String.format("Missing elementary key in provided DSN, DSN was not created, error is: %s", e.getMessage()), e);
        } catch (final CouldNotCreateDSNException e) {
            logger.error(String.format("General Error, DSN was not created, error is: %s", e.getMessage()), e);
        }
    }

    @Override
    public HostInstallationData getHostInstallationData() {
        // Before a successful read, or after a teardown, this is the not-connected snapshot with a
        // null installation list.
        return hostInstallationData;
    }



    @Override
    @ValidatConnected
    public void activateDaletInstallation(final long revisionId, final String daletServiceUser, final String daletServicePassword)
            throws IllegalInstallationStateException, OperationFailedException, IOException {
        final DaletInstallationDescriptor newActiveInstallationDesc = hostInstallationData.getInstallationDescriptor(revisionId);
        // ACTIVATING is published before the remote call; if the call throws, the exception
        // reaches the caller and the notification is not withdrawn.
        publishHostCommandSentNotification(newActiveInstallationDesc, InstallationState.ACTIVATING);
        installerIfc.activateDaletInstallation(revisionId, daletServiceUser, daletServicePassword);

    }

    @Override
    @ValidatConnected
    public void switchActiveDaletInstallation(final long revisionId, final String daletServiceUser, final String daletServicePassword,
            final boolean deleteCurrentLogs) throws IllegalInstallationStateException, OperationFailedException, IOException {
        // The current active installation is announced as DEACTIVATING, if there is one, before
        // the target is announced as ACTIVATING, so listeners see the switch in order.
        final DaletInstallationDescriptor activeInstallationDesc = hostInstallationData.getActiveInstallationDescriptor();
        if (activeInstallationDesc != null) {
            publishHostCommandSentNotification(activeInstallationDesc, InstallationState.DEACTIVATING);
        }


        final DaletInstallationDescriptor newActiveInstallationDesc = hostInstallationData.getInstallationDescriptor(revisionId);
        publishHostCommandSentNotification(newActiveInstallationDesc, InstallationState.ACTIVATING);
        installerIfc.switchActiveDaletInstallation(revisionId, daletServiceUser, daletServicePassword, deleteCurrentLogs);
    }

    @Override
    @ValidatConnected
    public void addDaletInstallation(final String daletVersionSetupPath, final DaletInstallationDescriptor desc, final String user,
            final String password) throws IOException, OperationFailedException {
        // The whole descriptor is announced, but only its isNeedInstallJava value and the setup
        // path are sent to the host.
        publishHostCommandSentNotification(desc, InstallationState.ADDING);
        installerIfc.addDaletInstallation(daletVersionSetupPath, desc.isNeedInstallJava(), user, password);
    }


    @Override
    @ValidatConnected
    public void deactivateDaletInstallation() throws IllegalInstallationStateException, OperationFailedException, IOException {
        final DaletInstallationDescriptor activeInstallationDesc = hostInstallationData.getActiveInstallationDescriptor();
        // With no active installation in the cached snapshot, the remote call is skipped entirely.
        if (activeInstallationDesc == null) {
            return;
        }
        publishHostCommandSentNotification(activeInstallationDesc, InstallationState.DEACTIVATING);
        installerIfc.deactivateDaletInstallation();
    }

    @Override
    @ValidatConnected
    public void deleteDaletInstallation(final long revisionId) throws IllegalInstallationStateException, OperationFailedException, IOException {
        final DaletInstallationDescriptor desc = hostInstallationData.getInstallationDescriptor(revisionId);
        // The descriptor is looked up before deletion, so the notification can still carry it.
        publishHostCommandSentNotification(desc, InstallationState.DELETING);
        installerIfc.deleteDaletInstallation(revisionId);
    }

    @Override
    @ValidatConnected
    public void startDaletInstallation() throws InterruptedException, IllegalInstallationStateException, IOException, OperationFailedException {
        // With no active installation nothing is announced, and the service reports the error.
        final DaletInstallationDescriptor activeInstallationDesc = hostInstallationData.getActiveInstallationDescriptor();
        if (activeInstallationDesc != null) {
            publishHostCommandSentNotification(activeInstallationDesc, InstallationState.STARTING);
        }
        // String.valueOf turns a missing descriptor into "null" instead of failing.
        final String activeDescriptor = String.valueOf(activeInstallationDesc);
        logger.info("Start dalet for installation: {}", activeDescriptor);
        installerIfc.startDaletInstallation();
    }

    @Override
    @ValidatConnected
    public void stopDaletInstallation() throws InterruptedException, OperationFailedException, IllegalInstallationStateException, IOException {
        final DaletInstallationDescriptor activeInstallationDesc = hostInstallationData.getActiveInstallationDescriptor();
        if (activeInstallationDesc != null) {
            // As with start, STOPPING is announced only for a known active installation, but the
            // stop is always sent.
            publishHostCommandSentNotification(activeInstallationDesc, InstallationState.STOPPING);
        }
        installerIfc.stopDaletInstallation();
    }


    // Marks the host as not connected unless it is connected and answers a ping.
    private void verifyConnectionToHost() {

        // The tag stays as it is; only the CONNECTED or NOT CONNECTED word changes.
        final String debugMsgTemplate = "ManagedHostBlocking.verifyConnectionToHost: {}";

        if (isConnectedToHost && pingWorks()) {
            logger.debug(debugMsgTemplate, "CONNECTED");
        } else {
            logger.debug(debugMsgTemplate, "NOT CONNECTED");
            updateHostStateToNotConnected();
        }
    }

    private void publishHostCommandSentNotification(final DaletInstallationDescriptor desc, final InstallationState command) {
        // Uses the host name from hostInformation, not from the snapshot, so it does not depend on
        // the snapshot's state.
        final HostCommandSentNotification notification = new HostCommandSentNotification(hostInformation.getHostName(), command, desc);
        publishNotification(notification);
    }

    @Override
    public void configureVersionFromVersion(final long configureVersion, final long fromVersion, final boolean forceConfigure) {
        // Every failure, including the descriptor lookup, is caught and logged, so callers cannot
        // tell whether configuration started.
        try {
            publishHostCommandSentNotification(hostInstallationData.getInstallationDescriptor(configureVersion), InstallationState.CONFIGURING);
            installerIfc.configureVersion(configureVersion, fromVersion, forceConfigure);
        } catch (final Exception e) {
            logger.error(String.format("Configure version %s from %s failed: %s", configureVersion, fromVersion, e.getMessage()), e);
        }

    }

    @Override
    public void addDaletInstallationAndConfigure(final String daletVersionSetupPath, final DaletInstallationDescriptor addVersionDescriptor,
            final long configureFrom, final String user, final String password) throws IOException, OperationFailedException, InterruptedException {
        // Like addDaletInstallation, but also passes configureFrom, the revision whose
        // configuration the new one starts from.
        publishHostCommandSentNotification(addVersionDescriptor, InstallationState.ADDING);
        installerIfc.addDaletInstallationAndConfigure(daletVersionSetupPath, configureFrom, addVersionDescriptor.isNeedInstallJava(), user, password);
    }

    @Override
    public ModulesDeployment getModulesDistribution(final long revisionId) throws CouldNotParseDaletSoftwareXmlException,
    CouldNotGetClientPluginsFromRegistryException {
        // Passed straight to the stub with no notification; the parse and registry exceptions
        // reach the caller.
        return installerIfc.getModulesDeployment(revisionId);
    }


    @Override
    public void setModulesDistribution(final long revisionId, final ModulesDeployment modulesDeployment)
            throws CouldNotModifyDaletSoftwareXmlException, CouldNotModifytClientPluginsInRegistryException {
        installerIfc.setModulesDeployment(revisionId, modulesDeployment);
    }

    @Override
    public Map<String, Integer> getDaletPlusClientPlugins(final long revisionId) throws IOException {
        // Read live from the host; no notification is published.
        return installerIfc.getDaletPlusClientPlugins(revisionId);
    }



    @Override
    public void setDashboard(final long versionId, final boolean toStart, final String userNameNscpService, final String passwordNscpService) {
        // Forwarded without catching anything, so any failure of the stub reaches the caller.
        installerIfc.setDashboard(versionId, toStart, userNameNscpService, passwordNscpService);
    }



    /**
     * Reconnect and liveness checker. A new one is created for each schedule, so lastStopTime
     * restarts at the moment it is built.
     */
    class Watchdog implements Runnable {

        /**
         * 4 * 60000 = 240000 ms. A lost host is retried only once more time than this has passed
         * since lastStopTime.
         */
        private static final long DELAY_FOR_NEW_TRY = 4 * 60000; // 4 minutes

        private long lastStopTime = System.currentTimeMillis();

        @Override
        public void run() {
            // Under the proxy's lock, like connectToDis and disconnectFromDis, so a check and the
            // reconnect or teardown it leads to are not mixed with theirs.
            synchronized (DisProxy.this) {
                if (isDisConnectCalled) {
                    return;
                }

                logger.trace("DisProxy$Watchdog.run -> test connectivity.....");

                // A failed ping while marked connected tears the link down and restarts the
                // four-minute wait from now.
                if (isConnectedToHost() && (!pingWorks())) {
                    logger.info("DisProxy$Watchdog.run -> I thought I was connected. Turn out I am not....:-(");
                    updateHostStateToNotConnected();
                    lastStopTime = System.currentTimeMillis();
                } else if (isConnectedToHost()) {
                    logger.trace("DisProxy$Watchdog.run -> connection OK ");
                } else {
                    // With lastStopTime at 0 and runs every 9 seconds, runs at 9 s through 234 s
                    // only log, and the run at 243 s is the first past 240000 ms and reconnects.
                    final long delay = System.currentTimeMillis() - lastStopTime;
                    logger.debug("Now: {}, lastStopTime: {}, delay: {}", System.currentTimeMillis(), lastStopTime, delay);

                    if (delay > DELAY_FOR_NEW_TRY) {
                        // A failed attempt cancels this Watchdog's future and schedules a new one,
                        // so this instance stops after the current run.
                        tryConnectingToDIS();
                        // Restarts the wait after an attempt, successful or not.
                        lastStopTime = System.currentTimeMillis();
                    } else {
                        logger.trace("DisProxy$Watchdog.run -> I am not connected. Nothing to check...");
                    }
                }
            }
        }
    }


}
