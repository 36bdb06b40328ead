/*
 * Turns installer-service notifications for one managed host into updates of that host's
 * installation data and into events on the event service. A notification arrives through
 * handleNotification and is passed back to this processor, where its type selects a processXxx
 * handler. State changes replace a matching descriptor in the host's installed versions, additions
 * append one and deletions remove one. Info, warn and error notifications are stamped with the
 * host name and published, and errors also cancel the host's running task and make the proxy
 * refresh its data. The proxy must be given once through init before notifications arrive, since
 * every handler except the progress one reads it.
 */
package service.siteadmin.sitecontroller.managedhost.services.disproxyservice;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import java.net.UnknownHostException;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;

import notifications.installationdata.HostInstallationData;

import org.bushe.swing.event.EventService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationErrorNotificationBase;
import service.serviceapi.notifications.DaletInstallationGenericErrorNotification;
import service.serviceapi.notifications.DaletInstallationGenericInfoNotification;
import service.serviceapi.notifications.DaletInstallationGenericWarnNotification;
import service.serviceapi.notifications.DaletInstallationInformationGenericUpdate;
import service.serviceapi.notifications.DaletInstallationNotificationBase;
import service.serviceapi.notifications.DaletInstallerServiceNotification;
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
import service.serviceapi.notifications.createdsn.CreateDSNErrorNotification;
import service.serviceapi.notifications.deactivateinstallation.DaletInstallationDeactivatedNotification;
import service.serviceapi.notifications.deactivateinstallation.DeactivateDaletInstallationErrorNotification;
import service.serviceapi.notifications.deleteinstallation.DaletInstallationDeletedNotification;
import service.serviceapi.notifications.deleteinstallation.DeleteDaletInstallationErrorNotification;
import service.serviceapi.notifications.modulesdeployment.ModulesDeploymentDoneNotification;
import service.serviceapi.notifications.modulesdeployment.ModulesDeploymentErrorNotification;
import service.serviceapi.notifications.processor.DaletInstallerServiceNotificationProcessorIfc;
import service.serviceapi.notifications.startinstallation.DaletInstallationStartedNotification;
import service.serviceapi.notifications.startinstallation.StartDaletInstallationErrorNotification;
import service.serviceapi.notifications.stopinstallation.DaletInstallationStoppedNotification;
import service.serviceapi.notifications.stopinstallation.StopDaletInstallationErrorNotification;
import service.siteadmin.sitecontroller.ManagedHostsControl;
import service.siteadmin.sitecontroller.managedhost.HostOperationManager;
import service.siteadmin.sitecontroller.managedhost.HostOperationManagerIfc;

import tools.nettools.NslookupUtil;

/**
 * handles dalet installation notifications
 *
 */
public class ManagedHostDSINotificationProcessor implements
        DaletInstallerServiceNotificationProcessorIfc, NotificationListener {
    private final static Logger logger = LoggerFactory.getLogger(ManagedHostDSINotificationProcessor.class);

    /**
     * The host proxy whose installation data these handlers read and replace; null until init sets
     * it, and set at most once.
     */
    private DisProxy managedHost = null;
    /**
     * Bus on which progress, info, warn and error notifications are republished for other
     * listeners.
     */
    private final EventService eventService;

    /**
     * Private constructor for injection; the proxy is not injected here and comes later through
     * init.
     */
    @Inject
    private ManagedHostDSINotificationProcessor(EventService eventService) {
        this.eventService = eventService;
    }

    /**
     * JMX entry point: only DaletInstallerServiceNotification instances are processed, and any
     * other notification is logged as a warning and dropped.
     */
    @Override
    public void handleNotification(Notification notification, Object handBack) {
        if (notification instanceof DaletInstallerServiceNotification) {
            logger.debug("Received notification: {}", notification);

            process((DaletInstallerServiceNotification) notification);
        } else {
            logger.warn("Received unrecognized notification: {}", notification);
        }
    }

    /**
     * Binds this processor to one proxy; a second call throws
     * NotificationProcessorRuntimeException even when given the same proxy, so one processor
     * serves one host.
     */
    public void init(DisProxy managedHost) {
        if (this.managedHost != null) {
            throw new NotificationProcessorRuntimeException("ManagedHost was already set.");
        }
        this.managedHost = managedHost;
    }

    /**
     * Passes this processor to the notification, which chooses the handler for its own type.
     */
    public void process(DaletInstallerServiceNotification notification) {
        notification.process(this);
    }

    /**
     * Progress is forwarded unchanged, without stamping the host name or touching installation
     * data.
     */
    @Override
    public void processAddDaletInstallationProgressNotification(
            AddDaletInstallationProgressNotification notification) {
        eventService.publish(notification);
    }

    @Override
    public void processDaletInstallationActivatedNotification(
            DaletInstallationActivatedNotification notification) {
        processDaletInstallationStateChangeNotification(notification);
    }

    /**
     * Appends the reported descriptor to the installed versions and stores rebuilt
     * HostInstallationData; there is no duplicate check, so a descriptor already in the list is
     * added a second time.
     */
    @Override
    public void processDaletInstallationAddedNotification(
            final DaletInstallationAddedNotification notification) {
        HostInstallationData oldData = managedHost.getHostInstallationData();
        List<DaletInstallationDescriptor> installedVersions = oldData
                .getInstalledVersions();
        DaletInstallationDescriptor newVersionDescriptor = notification
                .getDaletInstallationDescriptor();
        // The list returned by getInstalledVersions is modified in place and then handed to the
        // new data object.
        installedVersions.add(newVersionDescriptor);
        HostInstallationData newData = createNewHostData(oldData, installedVersions);
        managedHost.setHostInstallationData(newData);
        logger.info("AddDaletInstallation ended successfully on {}", notification.getHostname());
    }

    /**
     * create an instance of new HostInstallationData in which all data is the
     * same as oldData except for the DaletInstallationDescriptors
     *
     * @param oldData              - old HostInstallationData
     * @param installedVersions    - the list of DaletInstallationDescriptors
     * @return -new HostInstallationData
     */
    private HostInstallationData createNewHostData(HostInstallationData oldData,
            List<DaletInstallationDescriptor> installedVersions) {
        // Installer version, host name and machine keys are copied from oldData, and the third
        // constructor argument is always passed as true.
        return new HostInstallationData(installedVersions,
                oldData.installerVersion, true, oldData.hostName, oldData.getMachineKeys());
    }

    @Override
    public void processDaletInstallationDeactivatedNotification(
            DaletInstallationDeactivatedNotification notification) {
        processDaletInstallationStateChangeNotification(notification);
    }

    /**
     * Shared by the activated, deactivated, started, stopped, configure-done and generic-update
     * handlers: finds the installed descriptor whose getSelf() matches the changed one, swaps in
     * the new descriptor and stores the rebuilt data.
     */
    private void processDaletInstallationStateChangeNotification(
            DaletInstallationNotificationBase notification) {
        final DaletInstallationDescriptor changedDaletInstallationDescriptor = notification
                .getDaletInstallationDescriptor();
        HostInstallationData oldData = managedHost.getHostInstallationData();
        List<DaletInstallationDescriptor> installedVersions = oldData
                .getInstalledVersions();
        final DescriptorFilter filter = new DescriptorFilter(
                changedDaletInstallationDescriptor);
        // Iterables.find throws NoSuchElementException when nothing matches, so an update for an
        // installation not in the list stops here before the list or the stored data is changed.
        DaletInstallationDescriptor modifiedVersion = Iterables.find(
                installedVersions, filter);
        installedVersions.remove(modifiedVersion);
        // Removing and then adding moves the entry to the end: with [A, B, C] and an update B' for
        // B, the list becomes [A, C, B'].
        installedVersions.add(changedDaletInstallationDescriptor);
        HostInstallationData newData = createNewHostData(oldData, installedVersions);

        // A deactivation does not update the host installation data here
        if (!(notification instanceof DaletInstallationDeactivatedNotification)) {
            managedHost.setHostInstallationData(newData);
        }
    }

    /**
     * Removes the installed descriptor whose getSelf() matches the reported one and stores the
     * rebuilt data; an unmatched descriptor makes Iterables.find throw before anything is changed.
     */
    @Override
    public void processDaletInstallationDeletedNotification(
            DaletInstallationDeletedNotification notification) {
        final DaletInstallationDescriptor changedDaletInstallationDescriptor = notification
                .getDaletInstallationDescriptor();
        HostInstallationData oldData = managedHost.getHostInstallationData();
        List<DaletInstallationDescriptor> installedVersions = oldData
                .getInstalledVersions();
        final DescriptorFilter filter = new DescriptorFilter(
                changedDaletInstallationDescriptor);
        DaletInstallationDescriptor deletedVersion = Iterables.find(
                installedVersions, filter);
        installedVersions.remove(deletedVersion);
        HostInstallationData newData = createNewHostData(oldData, installedVersions);
        managedHost.setHostInstallationData(newData);
    }

    @Override
    public void processDaletInstallationStartedNotification(
            DaletInstallationStartedNotification notification) {
        processDaletInstallationStateChangeNotification(notification);
    }

    @Override
    public void processDaletInstallationStoppedNotification(
            DaletInstallationStoppedNotification notification) {
        processDaletInstallationStateChangeNotification(notification);
    }

    /**
     * Common path for error notifications: resolves the canonical host name, cancels the running
     * task of that host's operation manager, stamps the plain host name, publishes, and only then
     * asks the proxy to reload its data from the installer service.
     */
    @SuppressWarnings("rawtypes")
    private void processErrorNotification(
            DaletInstallationErrorNotificationBase notification) {
        String targetHost;
        try {
            // The map of managed hosts is keyed by canonical host name, so the plain name is
            // resolved first, as the key was; if it cannot be resolved the error is only logged
            // and is not published.
            targetHost = NslookupUtil.getCanonicalName(managedHost.getHostName());
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
            return;
        }

        // The registered manager is cast to HostOperationManager to reach its executor wrapper, so
        // the task still running for this host is cancelled before listeners hear of the error.
        HostOperationManagerIfc hostManager =
                ManagedHostsControl.getManagedHostsMap().get(targetHost);
        ((HostOperationManager) hostManager).getExecutorServiceWrapper().cancelRunningTask();

        // The plain name is stamped here, not the canonical one used for the lookup.
        notification.setHostName(this.managedHost.getHostName());
        eventService.publish(notification);
        managedHost.updateHostDataFromDaletInstallerService();
    }

    /**
     * The warn and info paths only stamp the host name and publish; they leave running tasks and
     * host data alone.
     */
    private void processWarnNotification(DaletInstallerServiceNotification notification) {
        notification.setHostName(this.managedHost.getHostName());
        this.eventService.publish(notification);
    }

    /**
     * Also used for the modules-deployment-done, create-DSN-done and create-DSN-error
     * notifications.
     */
    private void processInfoNotification(DaletInstallerServiceNotification notification) {
        notification.setHostName(this.managedHost.getHostName());
        this.eventService.publish(notification);
    }

    @Override
    public void processActivateDaletInstallationErrorNotification(
            ActivateDaletInstallationErrorNotification notification) {
        processErrorNotification(notification);
    }

    @Override
    public void processSwitchDaletInstallationErrorNotification(
            SwitchDaletInstallationErrorNotification notification) {
        processErrorNotification(notification);
    }

    @Override
    public void processAddDaletInstallationErrorNotification(
            AddDaletInstallationErrorNotification notification) {
        processErrorNotification(notification);
    }

    @Override
    public void processDeactivateDaletInstallationErrorNotification(
            DeactivateDaletInstallationErrorNotification notification) {
        processErrorNotification(notification);
    }

    @Override
    public void processDeleteDaletInstallationErrorNotification(
            DeleteDaletInstallationErrorNotification notification) {
        processErrorNotification(notification);
    }

    @Override
    public void processActivateDaletInstallationWarnNotification(
            ActivateDaletInstallationWarnNotification notification) {
        processWarnNotification(notification);
    }

    @Override
    public void processGenericDaletInstallationWarnNotification(
            DaletInstallationGenericWarnNotification notification) {
        processWarnNotification(notification);
    }

    @Override
    public void processGenericDaletInstallationErrorNotification(
            DaletInstallationGenericErrorNotification notification) {
        processErrorNotification(notification);
    }

    @Override
    public void processGenericDaletInstallationInfoNotification(
            DaletInstallationGenericInfoNotification notification) {
        processInfoNotification(notification);
    }

    @Override
    public void processConfigureInstallationDoneNotification(
            ConfigureInstallationDoneNotification notification) {
        processDaletInstallationStateChangeNotification(notification);
    }

    @Override
    public void processConfigureInstallationErrorNotification(
            ConfigureInstallationErrorNotification notification) {
        processErrorNotification(notification);
    }

    @Override
    public void processDaletInstallationInformationGenericUpdate(
            DaletInstallationInformationGenericUpdate notification) {
        processDaletInstallationStateChangeNotification(notification);
    }

    @Override
    public void processStartDaletInstallationErrorNotification(
            StartDaletInstallationErrorNotification notification) {
        processErrorNotification(notification);
    }

    @Override
    public void processStopDaletInstallationErrorNotification(
            StopDaletInstallationErrorNotification notification) {
        processErrorNotification(notification);
    }

    /**
     * Guava predicate under which a descriptor counts as the same entry when its getSelf() value
     * compares equal by == to that of the changed descriptor.
     */
    private final class DescriptorFilter implements
            Predicate<DaletInstallationDescriptor> {
        private final DaletInstallationDescriptor changedDaletInstallationDescriptor;

        private DescriptorFilter(
                DaletInstallationDescriptor changedDaletInstallationDescriptor) {
            this.changedDaletInstallationDescriptor = changedDaletInstallationDescriptor;
        }

        @Override
        public boolean apply(DaletInstallationDescriptor descriptor) {
            return descriptor.getSelf() == this.changedDaletInstallationDescriptor
                    .getSelf();
        }
    }

    @Override
    public void processModulesDeploymentDoneNotification(
            ModulesDeploymentDoneNotification notification) {
        processInfoNotification(notification);
    }

    @Override
    public void processModulesDeploymentErrorNotification(
            ModulesDeploymentErrorNotification notification) {
        processErrorNotification(notification);
    }

    @Override
    public void processCreateDSNDoneNotification(
            CreateDSNDoneNotification notification) {
        processInfoNotification(notification);
    }

    @Override
    public void processCreateDSNErrorNotification(
            CreateDSNErrorNotification notification) {
        // Routed through the info path, so unlike the other error handlers this one cancels no
        // task and triggers no data refresh.
        processInfoNotification(notification);
    }

}
