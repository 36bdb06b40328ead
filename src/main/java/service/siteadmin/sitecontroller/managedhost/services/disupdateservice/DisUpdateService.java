/*
 * Starts, stops and installs the installer service on a remote host, and reports each step as a
 * connection-status notification on the injected event service. Each public method publishes a
 * transitional status (STARTING, STOPPING or UPDATING) before handing off to the launcher or
 * installer, and publishes NOT_CONNECTED when that work fails. Stopping publishes NOT_CONNECTED
 * whether it succeeds or fails. Launching first pings the host through an MBean stub and refuses
 * to start if the service answers.
 */
package service.siteadmin.sitecontroller.managedhost.services.disupdateservice;

import com.google.inject.Inject;

import java.io.IOException;

import notifications.DaletInstallerAdminNotification;
import notifications.disconnectionstatus.DisConnectionStatus;
import notifications.disconnectionstatus.DisConnectionStatusNotification;

import org.bushe.swing.event.EventService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.Utilities.disInstaller.DISInstallerIfc;
import service.Utilities.disInstaller.DaletInstallerServiceLauncher;
import service.Utilities.disInstaller.FailedInstallingDisException;
import service.serviceapi.GlobalInstallerIfc;

import tools.jmxtools.mbeanstubfactory.MBeanStubFactory;

public class DisUpdateService {

    /**
     * Milliseconds the launch call sleeps after the launcher returns, which gives the remote
     * service time to set up RMI; 5000 is five seconds.
     */
    private static final int DELAY_TO_WAIT_FOR_RMI_INITIALIZATION = 5000;

    private static final Logger logger = LoggerFactory.getLogger(DisUpdateService.class);

    private DISInstallerIfc disInstaller;

    private DaletInstallerServiceLauncher launcher;

    private final EventService eventService;

    private MBeanStubFactory stubFactory;

    @Inject
    public DisUpdateService(DISInstallerIfc disInstaller, DaletInstallerServiceLauncher launcher, EventService eventService, MBeanStubFactory stubFactory) {
        this.disInstaller = disInstaller;
        this.launcher = launcher;
        this.eventService = eventService;
        this.stubFactory = stubFactory;
    }

    /**
     * The finally block publishes NOT_CONNECTED whether or not the stop succeeds, so listeners are
     * not left at STOPPING; an IOException from the launcher still propagates after it.
     */
    public void stopDaletInstallerService(String hostName) throws IOException {
        publishHostStoppingNotification(hostName);
        try {
            launcher.stop(hostName);
        }
        finally {
            publishHostNotConnectedNotification(hostName);
        }
    }

    /**
     * Throws before publishing anything when the service already answers a ping, so a refused
     * launch sends no STARTING status.
     */
    public void lunchDaletInstallerService(String hostName, String userName, String password) throws IOException, InterruptedException,
            DaletInstallerServiceAlreadyRunningException {
        if (isDisRunning(hostName)) {
            throw new DaletInstallerServiceAlreadyRunningException("dis on " + hostName + " is already running, stop it first");
        }
        publishHostStartingNotification(hostName);

        try {
            launcher.lunch(hostName, userName, password);
            // A successful launch blocks the caller for this fixed delay and publishes no further
            // status here.
            Thread.sleep(DELAY_TO_WAIT_FOR_RMI_INITIALIZATION);
        }
        catch (InterruptedException e) {
            publishHostNotConnectedNotification(hostName);
            throw e;
        }
        catch (IOException e) {
            logger.error("failed starting Dalet Installer Service on host " + hostName, e);
            publishHostNotConnectedNotification(hostName);
            throw e;
        }
    }

    /**
     * Publishes UPDATING first; on IOException or FailedInstallingDisException it logs the error,
     * resets the host to NOT_CONNECTED and rethrows the same exception.
     */
    public void installDaletInstallerService(String hostName, String userName, String password, boolean withCredential) throws IOException,
            FailedInstallingDisException {
        publishHostUpdatingNotification(hostName);
        try {
            disInstaller.installDIS(hostName, userName, password, withCredential);
        }
        catch (IOException | FailedInstallingDisException e) {
            logger.error("failed installing dis on host " + hostName, e);
            publishHostNotConnectedNotification(hostName);
            throw e;
        }
    }

    /**
     * Any IOException from creating the stub or from the ping counts as not running; other
     * exceptions propagate to the launch caller.
     */
    private boolean isDisRunning(String hostName) {
        try {
            GlobalInstallerIfc daletInstallerServiceManager = stubFactory.create(GlobalInstallerIfc.class, hostName);
            daletInstallerServiceManager.ping();
            logger.debug("dis is already running " + hostName);
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    private void publishHostUpdatingNotification(String hostName) {
        DisConnectionStatusNotification notification = new DisConnectionStatusNotification(hostName, DisConnectionStatus.UPDATING);
        publishNotification(notification);
    }

    private void publishHostStartingNotification(String hostName) {
        DisConnectionStatusNotification notification = new DisConnectionStatusNotification(hostName, DisConnectionStatus.STARTING);
        publishNotification(notification);
    }

    private void publishHostStoppingNotification(String hostName) {
        DisConnectionStatusNotification notification = new DisConnectionStatusNotification(hostName, DisConnectionStatus.STOPPING);
        publishNotification(notification);
    }

    private void publishHostNotConnectedNotification(String hostName) {
        DisConnectionStatusNotification notification = new DisConnectionStatusNotification(hostName, DisConnectionStatus.NOT_CONNECTED);
        publishNotification(notification);
    }

    /**
     * Every status helper above passes its notification through here, where it is logged and then
     * published.
     */
    private void publishNotification(DaletInstallerAdminNotification notification) {
        logger.debug("publishing: " + notification);
        eventService.publish(notification);
    }
}
