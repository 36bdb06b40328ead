/*
 * Turns event-bus notifications about managed hosts and installations into managed-hosts table
 * updates, log entries or information dialogs. onEvent logs each event and hands it to process,
 * which picks a single handler by the event's runtime type. Most host handlers first ask the host
 * control whether the host is managed and drop the event if it is not. They then write to the
 * table model, using host names, site names or paths looked up through that same control. Error
 * notifications whose message holds certain phrases also open modal message boxes.
 */
package service.siteadmin.maincontrolpanel;

import com.google.inject.Inject;

import java.util.List;
import java.util.Objects;

import javax.swing.JOptionPane;

import notifications.HostAddedNotification;
import notifications.HostRemovedNotification;
import notifications.HostUpdatedNotification;
import notifications.disconnectionstatus.DisConnectionStatus;
import notifications.disconnectionstatus.DisConnectionStatusNotification;
import notifications.hostcommands.HostCommandSentNotification;
import notifications.installationdata.HostInstallationData;
import notifications.installationdata.InstallationState;

import org.bushe.swing.event.EventSubscriber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.notifications.DaletInstallationErrorNotificationBase;
import service.serviceapi.notifications.DaletInstallationGenericErrorNotification;
import service.serviceapi.notifications.DaletInstallationInfoNotificationBase;
import service.serviceapi.notifications.DaletInstallationWarnNotificationBase;
import service.serviceapi.notifications.Progress;
import service.serviceapi.notifications.addinsallation.AddDaletInstallationProgressNotification;
import service.serviceapi.notifications.addinsallation.DaletInstallationAddedNotification;
import service.siteadmin.guiComponents.managedhoststable.ManagedHostsTableDataModel;
import service.siteadmin.sitecontroller.ManagedHostsControl;
import service.siteadmin.sitecontroller.managedhost.HostOperationManagerIfc;

/**
 * Instances come from the injector through the private constructor, and DaletSiteAdminPresenter
 * subscribes one instance to five notification classes.
 */
public class DaletInstallerAdminNotificationProcessor implements EventSubscriber<Object>
{
    private static final Logger logger = LoggerFactory.getLogger(DaletInstallerAdminNotificationProcessor.class);
    private ManagedHostsTableDataModel mangedHostsTableModel;
    private ManagedHostsControl managedHostsControl;

    @Inject
    private DaletInstallerAdminNotificationProcessor(ManagedHostsTableDataModel mangedHostsTableModel,
                                                     ManagedHostsControl managedHostsControl)
    {
        this.mangedHostsTableModel = mangedHostsTableModel;
        this.managedHostsControl = managedHostsControl;
    }

    @Override
    public void onEvent(Object notification)
    {
        logger.debug("Process notification: {}", notification);
        process(notification);
    }

    private void process(Object notification)
    {
        // The first matching branch wins, so an event that is an instance of several listed types
        // is handled once, by the earliest. Types matching no branch get only the debug line from
        // onEvent.
        if (notification instanceof DaletInstallationInfoNotificationBase)
        {
            processDaletInstallationInfoNotificationBase((DaletInstallationInfoNotificationBase) notification);
        }
        else if (notification instanceof HostUpdatedNotification)
        {
            processHostUpdatedNotification((HostUpdatedNotification) notification);
        }
        else if(notification instanceof AddDaletInstallationProgressNotification)
        {
            processAddDaletInstallationProgressNotification((AddDaletInstallationProgressNotification) notification);
        }
        else if(notification instanceof HostCommandSentNotification)
        {
            processHostCommandSentNotification((HostCommandSentNotification) notification);
        }
        else if(notification instanceof DisConnectionStatusNotification)
        {
            processDisConnectionStatusNotification((DisConnectionStatusNotification) notification);
        }
        else if(notification instanceof DaletInstallationGenericErrorNotification)
        {
            // The generic error branch is tested before the error base branch. If a generic error
            // is also an error base, it is only logged here and never reaches the dialog checks.
            processDaletInstallationGenericErrorNotification((DaletInstallationGenericErrorNotification) notification);
        }
        else if(notification instanceof DaletInstallationErrorNotificationBase)
        {
            processDaletInstallationErrorNotificationBase((DaletInstallationErrorNotificationBase) notification);
        }
        else if(notification instanceof HostRemovedNotification)
        {
            processHostRemovedNotification((HostRemovedNotification) notification);
        }
        else if(notification instanceof HostAddedNotification)
        {
            processHostAddedNotification((HostAddedNotification) notification);
        }
        else if(notification instanceof DaletInstallationWarnNotificationBase)
        {
            processDaletInstallationWarnNotificationBase((DaletInstallationWarnNotificationBase) notification);
        }
        else if(notification instanceof DaletInstallationAddedNotification)
        {
            processDaletInstallationAddedNotification((DaletInstallationAddedNotification)notification);
        }
    }

    private void processDaletInstallationAddedNotification(DaletInstallationAddedNotification notification) {
        final String hostname=notification.getHostname();
        if(!managedHostsControl.containsHost(hostname))
        {
            logger.error("managedHostsControl cant find host: {}",hostname);
            return;
        }
        // The table row is keyed by the normalized host name, while the site name is looked up
        // with the name as received. The state is always FOUND, whatever the descriptor holds.
        final DaletInstallationDescriptor dec = notification.getDaletInstallationDescriptor();
        final InstallationState state = InstallationState.FOUND;
        this.mangedHostsTableModel.updateHostInstallationState(managedHostsControl.normalizeHostName(hostname), dec, state, managedHostsControl.getSiteNameForManagedHost(hostname));
    }

    private void processDaletInstallationInfoNotificationBase(DaletInstallationInfoNotificationBase notification) {
        logger.info("{}:{}",notification.getHostname(),notification.getInfoMessage());
    }

    private void processDaletInstallationWarnNotificationBase(DaletInstallationWarnNotificationBase notification) {
        logger.warn("{}:{}",notification.getHostname(),notification.getWarnMessage());
    }

    private void processHostCommandSentNotification(HostCommandSentNotification notification) {
        String hostname=notification.getHostname();
        if(!managedHostsControl.containsHost(hostname))return;
        DaletInstallationDescriptor desc=notification.getDaletInstallationDescriptor();
        InstallationState installationState=notification.getInstallationState();
        // The host name is passed to the table unchanged, not normalized, together with whatever
        // installation state the notification carries.
        this.mangedHostsTableModel.updateHostInstallationState(hostname, desc, installationState, managedHostsControl.getSiteNameForManagedHost(hostname));
    }

    private void processDaletInstallationGenericErrorNotification(DaletInstallationGenericErrorNotification notification) {
        // The notification text is logged at error level, and the exception message only at debug
        // level.
        logger.error(notification.toString());
        logger.debug(notification.getException().getMessage());
    }

    private void processDaletInstallationErrorNotificationBase(DaletInstallationErrorNotificationBase notification) {
        Exception exception = notification.getException();
        // A message-less exception is checked as empty text, so it opens no dialog.
        String text = Objects.toString(exception.getMessage(), "");
        // The three phrase checks are separate ifs, not else-ifs. A message containing two of the
        // phrases opens two dialogs, one after the other.
        if(text.contains("you already have existing folder"))
        {
            String alreadyHaveMessage = notification.getException().getMessage();
            logger.debug(alreadyHaveMessage);
            // The dialog shows the text after the first colon. For example, "Copy failed: you
            // already have existing folder X" becomes " you already have existing folder X" plus
            // the advice line. With no colon, indexOf gives -1, and -1 + 1 = 0 keeps the whole
            // message. The modal dialog blocks the calling thread until it is closed.
            JOptionPane.showMessageDialog(null,alreadyHaveMessage.substring(alreadyHaveMessage.indexOf(':') + 1) +
                                          "\nplease delete it and try again", "Info", JOptionPane.INFORMATION_MESSAGE);
        }
        if(text.contains("cannot find"))
        {
            String notExistMessage = notification.getException().getMessage();
            logger.debug(notExistMessage);
            JOptionPane.showMessageDialog(null,notExistMessage.substring(notExistMessage.indexOf(':')+1), "Info", JOptionPane.INFORMATION_MESSAGE);
        }
        if(text.contains(".try to move dpshare folder from"))
        {
            String message = notification.getException().getMessage();
            logger.debug(message);
            JOptionPane.showMessageDialog(null,message.substring(message.indexOf(':')+1), "Info", JOptionPane.INFORMATION_MESSAGE);

        }
        // Every error notification ends up logged here, whether or not a dialog was shown.
        logger.error(notification.toString());
    }

    private void processDisConnectionStatusNotification(DisConnectionStatusNotification notification) {
        String hostName=notification.getHostname();
        if(!managedHostsControl.containsHost(hostName))return;
        // Even a host that passes containsHost may have no manager here, and then the status
        // change is dropped.
        HostOperationManagerIfc hostManager=managedHostsControl.getManagedHost(hostName);
        if(hostManager!=null) {
            // The path lookup uses the domain-qualified name. Host "host1" with domain "corp"
            // gives "host1.corp", and an empty domain leaves "host1". The row itself is keyed by
            // the short name.
            String domainName = hostManager.getHostInformation().getDomainName();
            DisConnectionStatus status = notification.getStatus();
            // Add the host row to the table if it does not exist yet.
            mangedHostsTableModel.addNewHostRowIfNotExist(hostName,
                    managedHostsControl.getPathForManagedHost(domainName.isEmpty()? hostName : hostName+"."+domainName));
            // The row is added first, so this status update always has a row to land on.
            mangedHostsTableModel.updateDisConnectionStatus(hostName, status);
        }
    }

    private void processAddDaletInstallationProgressNotification(AddDaletInstallationProgressNotification notification) {
        final String hostname=notification.getHostname();

        if(!managedHostsControl.containsHost(hostname))
        {
            logger.error("managedHostsControl cant find host: {}",hostname);
            return;
        }
        final Progress progress=notification.getProgress();
        final DaletInstallationDescriptor daletInstallationDesc=notification.getInstallationDesc();
        // Progress goes to the row under the normalized host name, together with the descriptor of
        // the installation being added.
        this.mangedHostsTableModel.updateHostAddInstallationProgress(managedHostsControl.normalizeHostName(hostname),daletInstallationDesc,progress);
    }

    private void processHostUpdatedNotification(HostUpdatedNotification notification) {
        if(notification==null)return;

        // Installer version and installed list are read from public fields, and the row is
        // refreshed with them.
        final HostInstallationData data=notification.hostInstallationData;
        final String hostName = data.hostName;

        if(!managedHostsControl.containsHost(hostName))
            return;

        final String installerVersion = data.installerVersion;
        List<DaletInstallationDescriptor> installedVersions=data.installedVersions;
        mangedHostsTableModel.updateHostRow(hostName,installerVersion,installedVersions);
    }

    private void processHostAddedNotification(HostAddedNotification notification) {
        final String hostName = notification.getHostname();
        if(!managedHostsControl.containsHost(hostName))
            return;
        // The path is looked up with the host name as received, without the domain qualification
        // used by the disconnection handler.
        mangedHostsTableModel.addNewHostRowIfNotExist(hostName,managedHostsControl.getPathForManagedHost(hostName));

    }

    private void processHostRemovedNotification(HostRemovedNotification notification) {
        final String hostName = notification.hostName;
        // Unlike the other host handlers, this one does no containsHost check, so the row is
        // removed whatever the host control currently lists.
        mangedHostsTableModel.removeHostRow(hostName);

    }


}
