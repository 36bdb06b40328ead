/*
 * Connects the main control panel's buttons, context menus and status table to per-host
 * operations. Most actions read the hosts selected in the view, look each one up in
 * ManagedHostsControl and call a HostOperationManagerIfc method one host at a time. A failure on
 * one host is logged or shown, and the loop moves on to the next host. Version menus list either
 * the union of versions installed on the selected hosts (add, remove, activate, configure) or
 * their intersection (licenses, distributions, dashboard), and the chosen item's action command is
 * parsed back into a DaletInstallationDescriptor. init must be called after construction; it
 * registers the listeners, marks hosts not connected and starts a background reconnect. Refresh
 * and reconnect run in SwingWorkers kept in fields so only one of each runs at a time.
 */
package service.siteadmin.maincontrolpanel;

import com.dalet.util.Pair;
import com.dalet.util.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.dalet.util.keyregistry.exceptions.OperationFailedException;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.ModulesDeployment;
import service.serviceapi.daletconfigurationsservice.CouldNotGetClientPluginsFromRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifyDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.CouldNotModifytClientPluginsInRegistryException;
import service.serviceapi.daletconfigurationsservice.CouldNotParseDaletSoftwareXmlException;
import service.serviceapi.daletconfigurationsservice.DSN;
import service.siteadmin.DaletSiteAdminView;
import service.siteadmin.GuiTabs.MainControlPanelPage;
import service.siteadmin.GuiTabs.SetApplicationServersDistributionDialog;
import service.siteadmin.GuiTabs.SetClientApplicationsDistributionDialog;
import service.siteadmin.GuiTabs.SetComplexLicenseDialog;
import service.siteadmin.GuiTabs.StartDashboardOnHostDialog;
import service.siteadmin.deploymentTableDataModels.ApplicationServersDeploymentTableDataModel;
import service.siteadmin.deploymentTableDataModels.ClientApplicationsDeploymentTableDataModel;
import service.siteadmin.deploymentTableDataModels.DashboardDeploymentModel;
import service.siteadmin.deploymentTableDataModels.ModulesDeploymentWrapper;
import service.siteadmin.repository.RepositoryManager;
import service.siteadmin.sitecontroller.ManagedHostsControl;
import service.siteadmin.sitecontroller.managedhost.HostOperationManager;
import service.siteadmin.sitecontroller.managedhost.HostOperationManagerIfc;
import service.siteadmin.sitecontroller.managedhost.OtherOperationInProgressException;
import service.siteadmin.sitecontroller.managedhost.operations.OperationBase;

import tools.dalletinstallationinfofileutils.setupfile.SetupFileBuilder;

/**
 * Presenter for MainControlPanelPage. Its only state of its own is two worker references and the
 * last dashboard checkbox choice. Host selections, host controls and installation data are read
 * from the view and ManagedHostsControl at the moment each action runs, so nothing here can go
 * stale between actions.
 */
public class MainControlPanelPresenter {

    private static final Logger logger = LoggerFactory.getLogger(MainControlPanelPresenter.class);
    /**
     * Filled with the Dalet version string through String.format just before each
     * SetComplexLicenseDialog is built, by all four complex-license methods.
     */
    private static final String CALLING_MSG_TEMPLATE = "Calling SetComplexLicenseDialog with daletVersion = %s";

    /**
     * Most recent refresh worker, or null before the first refresh. refreshHostsInstallationData
     * checks it so that a second refresh is not started while one is still running.
     */
    private RefreshHostDataWorker refreshHostDataWorker = null;
    /**
     * Most recent reconnect worker, or null before the first reconnect. reconnect checks it the
     * same way, so overlapping reconnect requests are ignored.
     */
    private ReconnectWorker reconnectWorker = null;
    /**
     * For "add without configuring" items the item's own text is not used. The setup file name is
     * the text of the submenu that owns the item, as read by getMenuItemParentText.
     */
    private final ActionListener addDaletVersionActionListener = (e) -> {
        String daletVersionFileName = getMenuItemParentText(e);
        logger.debug("Add version: {}, WithoutConfiguring", daletVersionFileName);
        addDaletVersionToSelectedHosts(daletVersionFileName);
    };
    /**
     * Here the item's action command is the representational string of the installed version to
     * copy configuration from. The owning submenu's text is the setup file name to add.
     */
    private final ActionListener addDaletVersionAndConfigureActionListener = (e) -> {
        String fromVersionString = e.getActionCommand();
        DaletInstallationDescriptor configureFromVersion = DaletInstallationDescriptor
                .fromRepresentalString(fromVersionString);
        String daletVersionFileName = getMenuItemParentText(e);
        logger.debug("Add version: {}, Configure from version: {}", daletVersionFileName, fromVersionString);
        addDaletVersionAndConfigureToSelectedHosts(daletVersionFileName, configureFromVersion);
    };
    /**
     * The action command carries the representational string of the installed version. It is
     * parsed back into a descriptor so its state (ACTIVE or not) and its id can be used for
     * confirmation and deletion.
     */
    private final ActionListener removeDaletVersionActionListener = (e) -> {
        logger.debug(String.valueOf(e));
        String daletInstallationDescriptorString = e.getActionCommand();
        DaletInstallationDescriptor des = DaletInstallationDescriptor.fromRepresentalString(daletInstallationDescriptorString);
        removeDaletVersionFromSelectedHosts(des);
    };
    /**
     * Both versions come from menu text. The action command is the source version, and the owning
     * submenu's text is the version being configured; both are parsed with fromRepresentalString.
     */
    private final ActionListener configureDaletVersionActionListener = (e) -> {
        String fromVersionString = e.getActionCommand();
        DaletInstallationDescriptor configureFromVersion = DaletInstallationDescriptor
                .fromRepresentalString(fromVersionString);
        String configureVersionString = getMenuItemParentText(e);
        DaletInstallationDescriptor configureVersion = DaletInstallationDescriptor
                .fromRepresentalString(configureVersionString);
        logger.debug("Configure version: {}, From version: {}", configureVersionString, fromVersionString);
        configureVersionForSelectedHosts(configureVersion, configureFromVersion);
    };

    /**
     * Source of HostOperationManagerIfc instances by host name. Every action looks hosts up here
     * at call time rather than caching them.
     */
    private final ManagedHostsControl managedHostsControl;
    private final RepositoryManager repositoryManager;
    /**
     * Supplies the selected host names, the buttons and menu items that init wires up, and the
     * methods that build the version menus.
     */
    private final MainControlPanelPage view;
    /**
     * Owner of the modal dialogs used here (DSN, client license key, OK/Cancel and Yes/No/Cancel
     * confirmations) and of the main panel used to parent error messages.
     */
    private final DaletSiteAdminView parentView;

    /**
     * Walks from the clicked item to its JPopupMenu, then to the JMenu that opened that popup, and
     * returns that menu's text. For example, an item inside a submenu titled "V1" yields "V1". The
     * item must sit in a submenu's popup; any other arrangement throws ClassCastException at one
     * of the casts.
     */
    private String getMenuItemParentText(ActionEvent e) {
        return ((JMenu) ((JPopupMenu) ((JMenuItem) e.getSource()).getParent()).getInvoker()).getText();
    }

    /**
     * Refreshes every managed host, not just the selected ones. The request goes through the same
     * single-worker guard as a refresh of the selected hosts.
     */
    private void refreshAllHostsInstallationData() {
        Collection<HostOperationManagerIfc> mangedHosts = managedHostsControl.getAllHosts();
        refreshHostsInstallationData(mangedHosts);
    }

    /**
     * Only stores its collaborators. No listener is registered and no host is contacted until init
     * is called.
     */
    MainControlPanelPresenter(MainControlPanelPage daletSiteAdminView, ManagedHostsControl siteControl,
                              RepositoryManager repositoryManager, DaletSiteAdminView parentView) {
        this.view = daletSiteAdminView;
        this.parentView = parentView;
        this.managedHostsControl = siteControl;
        this.repositoryManager = repositoryManager;
    }

    /**
     * Must be called once, after construction. Each call adds another listener to every component,
     * so a second call would make each button run its action twice.
     */
    public void init() {
        view.getAddVersionButton().addActionListener(this::showPopupAddVersionToSelectedHosts);
        view.getSetActiveVersionButton().addActionListener(this::showPopupSetActiveVersionToSelectedHosts);

        view.getRemoveVersionButton().addActionListener(this::showPopupRemoveVersionFromSelectedHosts);
        view.getConfigureVersionButton().addActionListener(this::showPopupSetVersionConfigurationFromSelectedHosts);

        // Rebuilds the whole version-related submenu whenever the submenu's change state fires.
        // The union of selected hosts' versions and the repository content are recomputed each
        // time, so the menu reflects the selection at that moment.
        view.getDaletSubContextMenu().addChangeListener(e -> {
            // update context menu
            List<String> menuOptions = getSelectedHostsVersionUnion();
            // The same union list is turned into two separate arrays: one feeds the remove-version
            // entries and the other the set-active entries.
            view.updateVersionRelatedContextMenu(addDaletVersionActionListener,
                    addDaletVersionAndConfigureActionListener, repositoryManager.getRepositoryContent(),
                    removeDaletVersionActionListener, menuOptions.toArray(new String[menuOptions.size()]),
                    setActiveDaletVersionActionListener, menuOptions.toArray(new String[menuOptions.size()]),
                    configureDaletVersionActionListener);

        });
        view.getRefreshHostsButton().addActionListener(e -> refreshAllHostsInstallationData());
        // The selection is read before going asynchronous, so the view is queried on the event
        // thread. Only the per-host upgrade calls run on the default CompletableFuture async
        // executor.
        ActionListener updateDisActionListener = (e) -> {
            Set<String> selectedHostNames = view.getSelectedHostsFromMangedHostsTable(false);
            CompletableFuture.runAsync(() -> {
                upgradeDaletInstallerService(selectedHostNames);
            });
        };
        // The context-menu item and the toolbar button share one listener instance, so both behave
        // identically.
        view.getUpdateDisContextMenuItem().addActionListener(updateDisActionListener);
        view.getUpdateDISButton().addActionListener(updateDisActionListener);

        ActionListener stopDaletActionListener = e -> {
            stopDaletVersionForSelectedHosts();
        };

        view.getStopDaletButton().addActionListener(stopDaletActionListener);
        view.getStopDaletContextMenuItem().addActionListener(stopDaletActionListener);

        ActionListener createDsnOnRemoteMachineActionListener = e -> {
            createDsnOnRemoteMachine();
        };

        // These license handlers do not change anything themselves. Each one only opens a menu of
        // versions installed on all selected hosts; picking a version then opens the matching
        // license dialog.
        ActionListener setClientLicenseOnRemoteMachineActionListener = e -> {
            setClientLicenseOnRemoteMachine();
        };

        ActionListener setServerLicenseOnRemoteMachineActionListener = e -> {
            setServerLicenseOnRemoteMachine();
        };
        ActionListener setOneCutLicenseOnRemoteMachineActionListener = e -> {
            setOneCutLicenseOnRemoteMachine();
        };
        ActionListener setWebServiceLicenseOnRemoteMachineActionListener = e -> {
            setWebServiceLicenseOnRemoteMachine();
        };
        ActionListener setDispatchLicenseOnRemoteMachineActionListener = e -> {
            setDispatchServerLicenseOnRemoteMachine();
        };
        view.getCreateDSNOnRemoteButton().addActionListener(createDsnOnRemoteMachineActionListener);
        view.getConfigureClientLicenseButton().addActionListener(setClientLicenseOnRemoteMachineActionListener);
        view.getSetServerLicenseKeyButton().addActionListener(setServerLicenseOnRemoteMachineActionListener);
        view.getSetOneCutLicenseButton().addActionListener(setOneCutLicenseOnRemoteMachineActionListener);
        view.getSetWebServiceLicenseButton().addActionListener(setWebServiceLicenseOnRemoteMachineActionListener);
        view.getSetDispatchServerLicenseButton().addActionListener(setDispatchLicenseOnRemoteMachineActionListener);

        ActionListener startDaletActionListener = e -> {
            startDaletVersionForSelectedHosts();
        };
        view.getStartDaletButton().addActionListener(startDaletActionListener);
        view.getStartDaletContextMenuItem().addActionListener(startDaletActionListener);

        ActionListener stopDisOnSelectedHostsListener = e -> {
            stopDisOnSelectedHosts();
        };
        view.getStopDisContextMenuItem().addActionListener(stopDisOnSelectedHostsListener);
        view.getStopDISButton().addActionListener(stopDisOnSelectedHostsListener);

        ActionListener startSelectedHostsListener = e -> {
            startDisOnSelectedHosts();
        };
        view.getStartDISButton().addActionListener(startSelectedHostsListener);
        view.getStartDisContextMenuItem().addActionListener(startSelectedHostsListener);

        // Despite its name, this listener refreshes installation data for the selected hosts
        // through RefreshHostDataWorker. It does not disconnect and reconnect; that happens only
        // through ReconnectWorker.
        ActionListener reconnectToSelectedHostsListener = e -> {
            refreshSelectedHostsInstallationData();
        };
        view.getReconnectToDisContextMenuItem().addActionListener(reconnectToSelectedHostsListener);
        view.getRefreshSelectedDISButton().addActionListener(reconnectToSelectedHostsListener);
        ActionListener setApplicationServersDistributionListener = e -> {
            setApplicationServersDistributionOnRemoteMachine();
        };
        view.getSetApplicationServersDistributionButton().addActionListener(setApplicationServersDistributionListener);

        ActionListener setClientPluginsDistributionListener = e -> {
            setClientPluginsDistributionOnRemoteMachine();
        };
        view.getSetDaletPlusClientPluginsDistributionButton().addActionListener(setClientPluginsDistributionListener);

        // The NS client button opens the dashboard menu. The chosen version then leads to
        // startDashboardNsClient.
        ActionListener startNSClient = e -> {
            startNSClientOnRemoteMachine();
        };
        view.getStartNSClientButton().addActionListener(startNSClient);

        // Installs the mouse handling for the status table before any host connection is
        // attempted.
        addMenuToStatusAndOperationsTable();

        Collection<HostOperationManagerIfc> managedHosts = managedHostsControl.getAllHosts();
        // Each host from getAllHosts is cast to HostOperationManager inside this loop. The cast
        // only succeeds for that concrete type and throws ClassCastException for any other
        // implementation.
        for (HostOperationManagerIfc managedHost : managedHosts) {
            String hostName = managedHost.getHostInformation().getHostName();
            // Just to make sure we don't crash immediate
            if (!managedHostsControl.containsHost(hostName)) {
                // break ends the whole loop, so hosts after the first missing name are not marked
                // not-connected either.
                break;
            }
            ((HostOperationManager) managedHost).updateHostStateToNotConnected();
        }

        // Connection to DIS if possible
        connectToAllHosts();
    }

    /**
     * Adds a mouse listener to the status and operations table that either shows a per-cell
     * context menu or updates the version summary for the clicked cell.
     */
    private void addMenuToStatusAndOperationsTable() {
        JTable statusAndOperationsTable = view.getStatusAndOperationsTable();
        statusAndOperationsTable.addMouseListener(new MouseAdapter() {
            // Called on both press and release because isPopupTrigger is true on press on some
            // platforms and on release on others. When the event is not a popup trigger, the
            // clicked cell instead drives the version summary.
            private void showPopup(MouseEvent ev) {
                // A popup trigger on a disabled table does not enter this branch; it falls through
                // to the summary update below.
                if (ev.isPopupTrigger() && statusAndOperationsTable.isEnabled()) {
                    Point p = new Point(ev.getX(), ev.getY());
                    // View indices are passed to createContextMenu as they are, with no model
                    // conversion, unlike the summary branch below. rowAtPoint returns -1 outside
                    // the rows, which the bounds check rejects.
                    int col = statusAndOperationsTable.columnAtPoint(p);
                    int row = statusAndOperationsTable.rowAtPoint(p);
                    if (row >= 0 && row < statusAndOperationsTable.getRowCount()) {
                        JPopupMenu contextMenu = view.createContextMenu(row, col);
                        // An empty menu, meaning createContextMenu added nothing for that cell, is
                        // not shown at all.
                        if (contextMenu.getComponentCount() > 0) {
                            contextMenu.show(statusAndOperationsTable, p.x, p.y);
                        }
                    }
                    // Returning here keeps a popup trigger from also updating the version summary.
                    return;
                }
                // Converts to model indices so that sorting or column reordering does not change
                // which cell is summarized. A point right of the last column leaves col at -1, and
                // a point below the last row does nothing.
                Point p = new Point(ev.getX(), ev.getY());

                int col = statusAndOperationsTable.columnAtPoint(p);
                if (col != -1)
                    col = statusAndOperationsTable.convertColumnIndexToModel(col);
                int row = statusAndOperationsTable.rowAtPoint(p);
                if (row != -1) {
                    row = statusAndOperationsTable.convertRowIndexToModel(row);
                    view.updateVersionSummeryListOfCell(col, row);
                }

            }

            @Override
            public void mousePressed(MouseEvent ev) {
                showPopup(ev);
            }

            @Override
            public void mouseReleased(MouseEvent ev) {
                showPopup(ev);
            }
        });
    }

    /**
     * The client license menu lists only the versions installed on every selected host, so the
     * chosen version exists on all of them.
     */
    private void setClientLicenseOnRemoteMachine() {
        List<String> menuOptions = getSelectedHostsVersionIntersection();

        view.showSetClientLicenseSelectionContextMenu(setClientLicenseKeyActionListener,
                menuOptions.toArray(new String[menuOptions.size()]));
    }

    /**
     * Same pattern as the client license. The chosen version opens a SetComplexLicenseDialog of
     * type "Server" through setServersLicenseKeyActionListener.
     */
    private void setServerLicenseOnRemoteMachine() {
        List<String> menuOptions = getSelectedHostsVersionIntersection();

        view.showSetServerLicenseSelectionContextMenu(setServersLicenseKeyActionListener,
                menuOptions.toArray(new String[menuOptions.size()]));
    }

    private void setOneCutLicenseOnRemoteMachine() {
        List<String> menuOptions = getSelectedHostsVersionIntersection();

        view.showSetOneCutLicenseSelectionContextMenu(setOneCutLicenseKeyActionListener,
                menuOptions.toArray(new String[menuOptions.size()]));
    }
    private void setWebServiceLicenseOnRemoteMachine() {
        List<String> menuOptions = getSelectedHostsVersionIntersection();

        view.showSetWebServiceLicenseSelectionContextMenu(setWebServiceLicenseKeyActionListener,
                menuOptions.toArray(new String[menuOptions.size()]));
    }
    private void setDispatchServerLicenseOnRemoteMachine() {
        List<String> menuOptions = getSelectedHostsVersionIntersection();

        view.showSetDispatchServerLicenseSelectionContextMenu(setDispatchServerLicenseKeyActionListener,
                menuOptions.toArray(new String[menuOptions.size()]));
    }

    /**
     * Offers only the versions common to all selected hosts, because the distribution dialog
     * aggregates each application server's state across all of them for one version.
     */
    private void setApplicationServersDistributionOnRemoteMachine() {
        List<String> menuOptions = getSelectedHostsVersionIntersection();
        logger.debug("The common versions installed on all selected hosts are: {}", menuOptions);
        view.showSetApplicationServersDistributionContextMenu(setApplicationServersDistributionActionListener,
                menuOptions.toArray(new String[menuOptions.size()]));
    }

    /**
     * Also limited to common versions, although the dialog that follows reads its plugin list from
     * the first selected host only.
     */
    private void setClientPluginsDistributionOnRemoteMachine() {
        List<String> menuOptions = getSelectedHostsVersionIntersection();

        view.showSetClientPluginsDistributionContextMenu(setClientPluginsDistributionActionListener,
                menuOptions.toArray(new String[menuOptions.size()]));
    }

    private void startNSClientOnRemoteMachine() {
        List<String> menuOptions = getSelectedHostsVersionIntersection();

        view.showSetDashbordPluginsDistributionContextMenu(setDashboardPluginsDistributionActionListener,
                menuOptions.toArray(new String[menuOptions.size()]));
    }

    /**
     * The selection is captured before the modal DSN dialog opens, so later selection changes do
     * not affect this run. A null result means the dialog was cancelled and nothing is created.
     */
    private void createDsnOnRemoteMachine() {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        Pair<Boolean, DSN> result = parentView.DisplayNewDSNDialog();
        if (result != null) {
            for (String hostName : selectedHosts) {
                HostOperationManagerIfc hostControl = managedHostsControl.getManagedHost(hostName);
                try {
                    // Passes the DSN (second) and the boolean flag (first) from the dialog result
                    // to each host.
                    hostControl.CreateDSN(result.getSecond(), result.getFirst());
                } catch (Exception e) {
                    // A failure is reported in a message dialog naming the host and also logged.
                    // The loop then continues with the next host.
                    JOptionPane.showMessageDialog(null, "DSN creation on host " + hostName
                            + " didn't succeed because of the exception: " + e.getMessage());
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Activates the version with the given id on each selected host. The log-removal question is
     * asked once and the answer applies to every host.
     */
    private void setActiveDaletVersionOnSelectedHosts(Long revisionId) {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        int dialogResult;
        // Closing the confirmation window returns CLOSED_OPTION and re-shows the question, so the
        // loop only ends on Yes or No.
        do {
            dialogResult = JOptionPane.showConfirmDialog(null, "Would you like to remove logs from the former version?", // NOSONAR
                    "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        } while (dialogResult == JOptionPane.CLOSED_OPTION);
        boolean needRemoveLogs = dialogResult == JOptionPane.YES_OPTION;
        for (String hostName : selectedHosts) {
            HostOperationManagerIfc hostControl = managedHostsControl.getManagedHost(hostName);
            try {
                // A failure on one host is logged with its host name, and activation continues on
                // the others.
                hostControl.complexActivateDaletInstallation(revisionId, needRemoveLogs);
            } catch (Exception e) {
                logger.error("setActiveDaletVersion on host " + hostName + " failed. Error:", e);
            }
        }
    }

    /**
     * Although declared after init in the source, this field, like every field initializer, is set
     * before the constructor body runs, so it already exists when init hands it to the view.
     */
    private final ActionListener setActiveDaletVersionActionListener = (event) -> {
        logger.debug(event.toString());
        String daletInstallationDescriptorString = event.getActionCommand();
        DaletInstallationDescriptor des = DaletInstallationDescriptor
                .fromRepresentalString(daletInstallationDescriptorString);
        setActiveDaletVersionOnSelectedHosts(des.getSelf());
    };

    private final ActionListener setClientLicenseKeyActionListener = (e) -> {
        logger.debug(e.toString());
        String daletInstallationDescriptorString = e.getActionCommand();
        // The descriptor string is trimmed and rejected with an info message when it starts with
        // "4.0". Nothing is parsed or changed in that case.
        if (daletInstallationDescriptorString.trim().startsWith("4.0")) {
            JOptionPane.showMessageDialog(null, "This function is available just for 3.5 and 1.4 Dalet versions",
                    "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        DaletInstallationDescriptor des = DaletInstallationDescriptor
                .fromRepresentalString(daletInstallationDescriptorString);
        setClientLicenseKeyOnSelectedHosts(des.getSelf());

    };

    /**
     * Runs in two passes: first it reads an existing key to prefill the dialog, then it writes the
     * entered key to every selected host for the given version id.
     */
    private void setClientLicenseKeyOnSelectedHosts(long versionDescriptor) {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        String oldLicenseKey = null;
        // Each successful read overwrites the previous one. The dialog is therefore prefilled with
        // the key of the last host, in set iteration order, whose read succeeded, or with null if
        // none did.
        for (String hostName : selectedHosts) {
            HostOperationManagerIfc hostControl = managedHostsControl.getManagedHost(hostName);
            try {
                DaletInstallationDescriptor installationDescriptor = hostControl.getHostInstallationData()
                        .getInstallationDescriptor(versionDescriptor);
                // The regex removes every line feed and every pipe immediately followed by a
                // carriage return. trim then strips the surrounding whitespace, including a lone
                // trailing carriage return.
                oldLicenseKey = installationDescriptor.getConfigurationState().getClientLicenseKey()
                        .replaceAll("(\\|\\r|\\n)", "").trim();
            } catch (Exception e) {// NOSONAR
                logger.error(e.getMessage(), e);
            }
        }
        // A null return means the dialog was cancelled, and no host is written. Otherwise the same
        // key goes to every selected host.
        String licenseKey = parentView.DisplayClientLicenseKeyDialog("Client", oldLicenseKey);
        if (licenseKey != null) {
            for (String hostName : selectedHosts) {
                HostOperationManagerIfc hostControl = managedHostsControl.getManagedHost(hostName);
                try {
                    hostControl.setClientLicense(versionDescriptor, licenseKey);
                } catch (Exception e) {// NOSONAR
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Passes both the descriptor's Dalet version string and its id. The complex license dialog
     * needs the version for its logic and the id to address the installation.
     */
    private final ActionListener setServersLicenseKeyActionListener = (e) -> {
        logger.debug(e.toString());
        String daletInstallationDescriptorString = e.getActionCommand();
        DaletInstallationDescriptor des = DaletInstallationDescriptor
                .fromRepresentalString(daletInstallationDescriptorString);
        setServerLicenseKeyOnSelectedHosts(des.getDaletVersion(), des.getSelf());

    };
    private final ActionListener setOneCutLicenseKeyActionListener = (e) -> {
        logger.debug(e.toString());
        String daletInstallationDescriptorString = e.getActionCommand();
        DaletInstallationDescriptor des = DaletInstallationDescriptor
                .fromRepresentalString(daletInstallationDescriptorString);

        setOneCutLicenseKeyOnSelectedHosts(des.getDaletVersion(), des.getSelf());

    };
    private final ActionListener setWebServiceLicenseKeyActionListener = (e) -> {
        logger.debug(e.toString());
        String daletInstallationDescriptorString = e.getActionCommand();
        DaletInstallationDescriptor des = DaletInstallationDescriptor
                .fromRepresentalString(daletInstallationDescriptorString);

        setWebServiceLicenseKeyOnSelectedHosts(des.getDaletVersion(), des.getSelf());

    };

    /**
     * Only gathers the host controls, in selection order, and opens the dialog. Any license
     * writing is done through the dialog with the "Server" type string.
     */
    private void setServerLicenseKeyOnSelectedHosts(String daletVersion, long versionDescriptor) {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        ArrayList<HostOperationManagerIfc> hostControls = new ArrayList<>(selectedHosts.size());

        for (String hostName : selectedHosts) {
            hostControls.add(managedHostsControl.getManagedHost(hostName));
        }
        logger.debug(String.format(CALLING_MSG_TEMPLATE, daletVersion));
        SetComplexLicenseDialog serverLicenseDialog = new SetComplexLicenseDialog(daletVersion, versionDescriptor,
                hostControls, "Server");
        // pack sizes the dialog to its contents before setLocationRelativeTo(null) centers it on
        // the screen; this order makes the centering use the final size.
        serverLicenseDialog.pack();
        serverLicenseDialog.setLocationRelativeTo(null);
        serverLicenseDialog.setVisible(true);
    }

    /**
     * Identical to the server variant except that the dialog type string is "oneCut".
     */
    private void setOneCutLicenseKeyOnSelectedHosts(String daletVersion, long versionDescriptor) {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        ArrayList<HostOperationManagerIfc> hostControls = new ArrayList<>(selectedHosts.size());

        for (String hostName : selectedHosts) {
            hostControls.add(managedHostsControl.getManagedHost(hostName));
        }
        logger.debug(String.format(CALLING_MSG_TEMPLATE, daletVersion));
        SetComplexLicenseDialog serverLicenseDialog = new SetComplexLicenseDialog(daletVersion, versionDescriptor,
                hostControls, "oneCut");
        serverLicenseDialog.pack();
        serverLicenseDialog.setLocationRelativeTo(null);
        serverLicenseDialog.setVisible(true);
    }
    /**
     * Identical to the server variant except that the dialog type string is "WebService".
     */
    private void setWebServiceLicenseKeyOnSelectedHosts(String daletVersion, long versionDescriptor) {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        ArrayList<HostOperationManagerIfc> hostControls = new ArrayList<>(selectedHosts.size());

        for (String hostName : selectedHosts) {
            hostControls.add(managedHostsControl.getManagedHost(hostName));
        }
        logger.debug(String.format(CALLING_MSG_TEMPLATE, daletVersion));
        SetComplexLicenseDialog serverLicenseDialog = new SetComplexLicenseDialog(daletVersion, versionDescriptor,
                hostControls, "WebService");
        serverLicenseDialog.pack();
        serverLicenseDialog.setLocationRelativeTo(null);
        serverLicenseDialog.setVisible(true);
    }


    private final ActionListener setDispatchServerLicenseKeyActionListener = (e) -> {
        logger.debug(e.toString());
        String daletInstallationDescriptorString = e.getActionCommand();
        DaletInstallationDescriptor des = DaletInstallationDescriptor
                .fromRepresentalString(daletInstallationDescriptorString);
        setDispatchServerLicenseKeyOnSelectedHosts(des.getDaletVersion(), des.getSelf());

    };

    /**
     * Identical to the server variant except that the dialog type string is "Dispatch".
     */
    private void setDispatchServerLicenseKeyOnSelectedHosts(String daletVersion, long versionDescriptor) {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        ArrayList<HostOperationManagerIfc> hostControls = new ArrayList<>(selectedHosts.size());

        for (String hostName : selectedHosts) {
            hostControls.add(managedHostsControl.getManagedHost(hostName));
        }
        logger.debug(String.format(CALLING_MSG_TEMPLATE, daletVersion));

        SetComplexLicenseDialog serverLicenseDialog = new SetComplexLicenseDialog(daletVersion, versionDescriptor,
                hostControls, "Dispatch");
        serverLicenseDialog.pack();
        serverLicenseDialog.setLocationRelativeTo(null);
        serverLicenseDialog.setVisible(true);
    }

    /**
     * Parses the chosen version and opens the application servers dialog for that version id on
     * the selected hosts.
     */
    private final ActionListener setApplicationServersDistributionActionListener = (e) -> {
        logger.debug(e.toString());
        String daletInstallationDescriptorString = e.getActionCommand();
        DaletInstallationDescriptor des = DaletInstallationDescriptor
                .fromRepresentalString(daletInstallationDescriptorString);
        setApplicationServersDistributionOnSelectedHosts(des.getSelf());
    };

    private final ActionListener setClientPluginsDistributionActionListener = (e) -> {
        logger.debug(e.toString());
        String daletInstallationDescriptorString = e.getActionCommand();
        DaletInstallationDescriptor des = DaletInstallationDescriptor
                .fromRepresentalString(daletInstallationDescriptorString);
        setClientPluginsDistributionOnSelectedHosts(des.getSelf());
    };

    /**
     * Parses the chosen version and opens the dashboard dialog for that version id on the selected
     * hosts.
     */
    private final ActionListener setDashboardPluginsDistributionActionListener = (e) -> {
        logger.debug(e.toString());
        String daletInstallationDescriptorString = e.getActionCommand();
        DaletInstallationDescriptor des = DaletInstallationDescriptor
                .fromRepresentalString(daletInstallationDescriptorString);
        startDashboardNsClient(des.getSelf());
    };

    /**
     * Builds one combined view of every application server across all selected hosts and opens the
     * dialog. On OK, the same resulting deployment is sent to every selected host.
     */
    private void setApplicationServersDistributionOnSelectedHosts(long versionId) {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        ArrayList<HostOperationManagerIfc> hostControls = new ArrayList<>(selectedHosts.size());
        for (String hostName : selectedHosts) {
            hostControls.add(managedHostsControl.getManagedHost(hostName));
        }

        ModulesDeploymentWrapper modulesDeploymentWrapper = getModulesDeploymentFromAllSelectedHosts(hostControls,
                versionId);
        logger.debug("App servers deployment on all hosts is: " + modulesDeploymentWrapper.toString());
        // The OK listener reads the wrapper when OK is pressed, not when the dialog opens. The
        // deployment it sends therefore reflects the wrapper's state at that moment.
        ActionListener okButtonListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ModulesDeployment modulesDistribution = getModulesDeploymentFromDeploymentWrapper(
                        modulesDeploymentWrapper);
                onOK(hostControls, modulesDistribution, versionId);
            }

            /**
             * Gets the application server state for which user authorised deployment.
             * Returns 0 - if application server should not be deployed Returns 1 - if
             * application server should be deployed
             */
            private ModulesDeployment getModulesDeploymentFromDeploymentWrapper(
                    ModulesDeploymentWrapper modulesDeploymentWrapper) {
                ModulesDeployment result = new ModulesDeployment();
                Map<String, Integer> appServersDeployment = new HashMap<>();
                for (String appServerName : modulesDeploymentWrapper.getAppServersDistributionState().keySet()) {
                    ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts appServerDistributionStateOnAllHosts = modulesDeploymentWrapper
                            .getAppServersDistributionState().get(appServerName);
                    // Both DISTRIBUTED_ON_ALL_HOSTS and DISTRIBUTED_ON_SOME_HOSTS map to 1. A
                    // server present on only some hosts is therefore set for deployment on every
                    // selected host. Any state other than the three handled is logged and left out
                    // of the map.
                    if (appServerDistributionStateOnAllHosts
                            .equals(ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts.DISTRIBUTED_ON_ALL_HOSTS)
                            || appServerDistributionStateOnAllHosts
                            .equals(ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts.DISTRIBUTED_ON_SOME_HOSTS)) {
                        appServersDeployment.put(appServerName, 1);
                    } else if (appServerDistributionStateOnAllHosts
                            .equals(ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts.NOT_DISTRIBUTED_ON_ANY_HOST)) {
                        appServersDeployment.put(appServerName, 0);
                    } else {
                        logger.error("Distributed state of " + appServerName + " is not identified!");
                    }
                }

                // put computed app servers deployment to the modules deployment.
                result.setApplicationServers(appServersDeployment);

                // adding empty client plugins
                result.setClientPlugins(new HashMap<>());

                return result;
            }
        };

        // The table model and the OK listener share the same wrapper instance.
        ApplicationServersDeploymentTableDataModel dataModel = new ApplicationServersDeploymentTableDataModel(
                modulesDeploymentWrapper);
        SetApplicationServersDistributionDialog setApplicationServersDistributionDialog = new SetApplicationServersDistributionDialog(
                versionId, okButtonListener, dataModel, selectedHosts.toString());
        setApplicationServersDistributionDialog.pack();
        setApplicationServersDistributionDialog.setLocationRelativeTo(null);
        setApplicationServersDistributionDialog.setVisible(true);

    }

    /**
     * Unlike the application servers dialog, nothing is aggregated here. One host's module
     * distribution becomes the starting point for all selected hosts.
     */
    private void setClientPluginsDistributionOnSelectedHosts(long versionId) {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        ArrayList<HostOperationManagerIfc> hostControls = new ArrayList<>(selectedHosts.size());

        for (String hostName : selectedHosts) {
            hostControls.add(managedHostsControl.getManagedHost(hostName));
        }
        // take modules distribution from the first host.
        ModulesDeployment modulesDistribution = getModulesDistributionFromHost(hostControls.get(0), versionId);

        // The same ModulesDeployment object is given to the table model and captured here. OK
        // sends that object as it is at click time to every selected host.
        ActionListener okButtonListener = (e) -> onOK(hostControls, modulesDistribution, versionId);

        ClientApplicationsDeploymentTableDataModel dataModel = new ClientApplicationsDeploymentTableDataModel(
                modulesDistribution);
        // The dialog is labelled with the first host's name only, even though OK applies the
        // distribution to every selected host.
        String hostName = hostControls.get(0).getHostInformation().getHostName();
        SetClientApplicationsDistributionDialog setClientApplicationsDistributionDialog = new SetClientApplicationsDistributionDialog(
                versionId, okButtonListener, dataModel, hostName);
        setClientApplicationsDistributionDialog.setVisible(true);
    }

    /**
     * The dashboard checkbox choice from the last OK, used to preset the next dashboard dialog. It
     * starts as true and is changed only when OK is pressed.
     */
    private boolean lastCheckBoxState = true;

    /**
     * Opens the dashboard dialog for the selected hosts; the deploy choice is read from a fresh
     * DashboardDeploymentModel when OK is pressed.
     */
    private void startDashboardNsClient(long versionId) {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        ArrayList<HostOperationManagerIfc> hostControls = new ArrayList<>(selectedHosts.size());

        for (String hostName : selectedHosts) {
            hostControls.add(managedHostsControl.getManagedHost(hostName));
        }

        DashboardDeploymentModel dashboardDeploymentModel = new DashboardDeploymentModel();
        // isDeploy is read inside the lambda, so the value sent is the model's state at click
        // time.
        ActionListener dashboardOkButtonListener = (e) -> onDashboardDialogOK(hostControls, dashboardDeploymentModel.isDeploy(), versionId);
        String hostName = hostControls.get(0).getHostInformation().getHostName();
        StartDashboardOnHostDialog startDashboardOnHostDialog = new StartDashboardOnHostDialog(versionId,
                dashboardDeploymentModel, dashboardOkButtonListener, hostName, lastCheckBoxState);
        startDashboardOnHostDialog.setVisible(true);

    }

    private void onDashboardDialogOK(ArrayList<HostOperationManagerIfc> hostControls,
                                     boolean toStart, long versionId) {
        // Stored before any host is contacted, so the next dialog is preset to this choice
        // whatever the outcome on the hosts.
        lastCheckBoxState = toStart;
        logger.info("Will send setDashboardCommand value = " + toStart);
        for (HostOperationManagerIfc hostControl : hostControls) {
            hostControl.setDashboard(versionId, toStart);
        }

    }

    /**
     * Shared by the client plugins and application servers dialogs. Each host receives the same
     * ModulesDeployment for the version id. A checked failure is logged with the host name, and
     * the loop continues.
     */
    private void onOK(ArrayList<HostOperationManagerIfc> hostControls, ModulesDeployment modulesDistribution,
                      long versionId) {
        for (HostOperationManagerIfc hostControl : hostControls) {
            try {
                hostControl.setModulesDistribution(versionId, modulesDistribution);
            } catch (CouldNotModifyDaletSoftwareXmlException | CouldNotModifytClientPluginsInRegistryException e) {
                logger.error("Could not modify Application Servers distribution on host: "
                        + hostControl.getHostInformation().getHostName() + " for revision: " + versionId, e); // NOSONAR
                logger.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * calls <code>getModulesDistribution()</code> and
     * <code>getDaletPlusClientPlugins()</code> in order to build
     * ModulesDistribution instance.
     *
     * @param hostOperationManagerIfc host to retrieve data from.
     * @param currentRevisionId       current revision id.
     * @return ModulesDistribution instance.
     */
    private ModulesDeployment getModulesDistributionFromHost(HostOperationManagerIfc hostOperationManagerIfc,
                                                             long currentRevisionId) {
        logger.debug("Retrieving Modules Distribution from host: "
                + hostOperationManagerIfc.getHostInformation().getHostName());
        try {

            ModulesDeployment modulesDistribution = hostOperationManagerIfc.getModulesDistribution(currentRevisionId);
            // When the host's deployment lists no client plugins, the plugin map is filled from
            // the host's Dalet Plus client plugin registry for that revision.
            if (modulesDistribution.getClientPlugins().isEmpty()) {
                Map<String, Integer> daletPlusClientPlugins = hostOperationManagerIfc
                        .getDaletPlusClientPlugins(currentRevisionId);
                modulesDistribution.setClientPlugins(daletPlusClientPlugins);
            }

            return modulesDistribution;

        } catch (CouldNotParseDaletSoftwareXmlException | CouldNotGetClientPluginsFromRegistryException e) {
            logger.error(String.format("Could not get Retrieving Modules Distribution from host [%s] for version [%s]",
                    hostOperationManagerIfc.getHostInformation().getHostName(), currentRevisionId), e); // NOSONAR
        } catch (IOException e) {
            logger.error(
                    String.format("Could not get DaletPlusClient applications list from host [%s] for version [%s]",
                            hostOperationManagerIfc.getHostInformation().getHostName(), currentRevisionId),
                    e); // NOSONAR
        } catch (CouldNotCreateRegKeyException e) {
            logger.error(String.format(
                    "Could not create DaletPlusClient\\ApplicationsInstalled registry on host [%s]  for version [%s]",
                    hostOperationManagerIfc.getHostInformation().getHostName(), currentRevisionId), e); // NOSONAR
        }

        // Reached only after one of the caught failures. Callers get a new ModulesDeployment
        // instead of an exception, so an unreadable host is treated as if it reported that default
        // object.
        return new ModulesDeployment();

    }

    /**
     * Seeds one state per application server from the first host, then folds in each further host.
     * Trace: H1 {A=1, B=0}, H2 {A=1, B=1}, H3 {A=0} gives A=ALL, B=NONE after H1; B=SOME after H2;
     * A=SOME after H3.
     */
    private ModulesDeploymentWrapper getModulesDeploymentFromAllSelectedHosts(
            ArrayList<HostOperationManagerIfc> hostControls, long versionId) {

        ModulesDeploymentWrapper modulesDeploymentWrapper = new ModulesDeploymentWrapper();
        Map<String, Integer> applicationServers = getModulesDistributionFromHost(hostControls.get(0), versionId)
                .getApplicationServers();
        for (Map.Entry<String, Integer> appServerEntry : applicationServers.entrySet()) {
            // Only the value 1 counts as distributed; any other value seeds
            // NOT_DISTRIBUTED_ON_ANY_HOST. The first host alone decides which server names appear
            // at all.
            if (applicationServers.get(appServerEntry.getKey()).equals(1)) {
                modulesDeploymentWrapper.getAppServersDistributionState().put(appServerEntry.getKey(),
                        ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts.DISTRIBUTED_ON_ALL_HOSTS);
            } else {
                modulesDeploymentWrapper.getAppServersDistributionState().put(appServerEntry.getKey(),
                        ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts.NOT_DISTRIBUTED_ON_ANY_HOST);
            }
        }
        // With a single host, the seeded states already describe all selected hosts.
        if (hostControls.size() < 2) {
            return modulesDeploymentWrapper;
        }

        for (int i = 1; i < hostControls.size(); i++) {
            ModulesDeployment appServersDistributionOnIHost = getModulesDistributionFromHost(hostControls.get(i),
                    versionId);
            updateModulesDeploymentStateWithNextHost(modulesDeploymentWrapper, appServersDistributionOnIHost);
        }

        return modulesDeploymentWrapper;
    }

    /**
     * A server marked not distributed on any host becomes distributed on some hosts when the next
     * host reports 1, and one marked distributed on all hosts when it reports anything else. A
     * server the first host did not list has no state and is skipped. Example: first host A=0,
     * second host A=1 gives DISTRIBUTED_ON_SOME_HOSTS for A; A=0 on both stays NOT_DISTRIBUTED_ON_ANY_HOST.
     */
    private void updateModulesDeploymentStateWithNextHost(ModulesDeploymentWrapper modulesDeploymentWrapper,
                                                          ModulesDeployment appServersDistributionOnAHost) {

        // Only servers listed by the next host are examined. A server that host omits keeps its
        // state, even DISTRIBUTED_ON_ALL_HOSTS. With H1 {A=1} and H2 {}, A stays ALL.
        Map<String, Integer> applicationServers = appServersDistributionOnAHost.getApplicationServers();
        Map<String, ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts> appServersDistributionState = modulesDeploymentWrapper
                .getAppServersDistributionState();
        for (Map.Entry<String, Integer> appServerEntry : applicationServers.entrySet()) {
            Integer appServerDistributionState = applicationServers.get(appServerEntry.getKey());
            ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts appServerDistributionStateOnAllHosts = appServersDistributionState
                    .get(appServerEntry.getKey());
            // Both mixed cases lead to DISTRIBUTED_ON_SOME_HOSTS, and no branch ever changes SOME
            // back. Once mixed, a server stays mixed for the remaining hosts.
            if ((appServerDistributionState.equals(1)
                    && appServerDistributionStateOnAllHosts
                    == ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts.NOT_DISTRIBUTED_ON_ANY_HOST)
                    || (!appServerDistributionState.equals(1)
                    && appServerDistributionStateOnAllHosts
                    == ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts.DISTRIBUTED_ON_ALL_HOSTS)) {
                appServersDistributionState.put(appServerEntry.getKey(),
                        ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts.DISTRIBUTED_ON_SOME_HOSTS);
            }
        }

    }

    /**
     * Stops the installation on each selected host. A failure is logged and the loop continues
     * with the next host.
     */
    private void stopDaletVersionForSelectedHosts() {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        logger.info("Stop dalet for hosts: " + Arrays.toString(selectedHosts.toArray()));
        for (String hostName : selectedHosts) {
            HostOperationManagerIfc hostControl = managedHostsControl.getManagedHost(hostName);
            try {
                hostControl.stopDaletInstallation();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Starts the installation on each selected host. A failure is logged and the loop continues
     * with the next host.
     */
    private void startDaletVersionForSelectedHosts() {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        logger.info("Start dalet for hosts: " + Arrays.toString(selectedHosts.toArray()));
        for (String hostName : selectedHosts) {
            HostOperationManagerIfc hostControl = managedHostsControl.getManagedHost(hostName);
            try {
                logger.info("Start dalet for host: " + hostName);
                hostControl.startDaletInstallation();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Builds the Add Version menu from a worker thread: repository content and the version union
     * are gathered in doInBackground.
     */
    public class GetRepositoryContent extends SwingWorker<Integer, String> {
        @Override
        protected Integer doInBackground() throws Exception {

            String[] repositoryContent = repositoryManager.getRepositoryContent();
            List<String> existingVersions = getSelectedHostsVersionUnion();
            // invokeAndWait runs the menu display on the event dispatch thread and blocks the
            // worker until it returns.
            SwingUtilities.invokeAndWait(() -> view.showAddDaletVersionContextMenu(addDaletVersionActionListener,
                    addDaletVersionAndConfigureActionListener, repositoryContent,
                    existingVersions.toArray(new String[existingVersions.size()])));
            return 1; // this value is not used
        }
    }

    /**
     * A new worker is started on every click, with no guard against one already running, unlike
     * the refresh and reconnect workers.
     */
    private void showPopupAddVersionToSelectedHosts(ActionEvent e) {
        GetRepositoryContent getRepositoryContent = new GetRepositoryContent();
        getRepositoryContent.execute();
    }

    /**
     * Offers every version installed on at least one selected host; the chosen one is then
     * activated on all selected hosts.
     */
    private void showPopupSetActiveVersionToSelectedHosts(ActionEvent e) {
        List<String> menuOptions = getSelectedHostsVersionUnion();
        view.showSetVersionSelectionContextMenu(setActiveDaletVersionActionListener,
                menuOptions.toArray(new String[menuOptions.size()]));
    }

    private void showPopupRemoveVersionFromSelectedHosts(ActionEvent e) {
        List<String> menuOptions = getSelectedHostsVersionUnion();
        view.showRemoveVersionSelectionContextMenu(removeDaletVersionActionListener,
                menuOptions.toArray(new String[menuOptions.size()]));
    }

    private void showPopupSetVersionConfigurationFromSelectedHosts(ActionEvent e) {
        List<String> menuOptions = getSelectedHostsVersionUnion();
        view.showConfigureVersionSelectionContextMenu(configureDaletVersionActionListener,
                menuOptions.toArray(new String[menuOptions.size()]));
    }

    /**
     * Deduplicates by representational string, so a version installed on several hosts appears
     * once. The order comes from a HashSet and is not fixed.
     */
    private List<String> getSelectedHostsVersionUnion() {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        Set<DaletInstallationDescriptor> descriptorSet = getInstalledVersionOnHosts(selectedHosts);
        Set<String> menuOptions = new HashSet<>();
        for (DaletInstallationDescriptor daletInstallationDescriptor : descriptorSet) {
            menuOptions.add(daletInstallationDescriptor.toRepresentalString());
        }
        return new ArrayList<>(menuOptions);
    }

    /**
     * Returns the representational strings of versions installed on every selected host. An empty
     * selection gives an empty list. The order is not fixed.
     */
    private List<String> getSelectedHostsVersionIntersection() {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        Set<DaletInstallationDescriptor> descriptorSet = getCommonInstalledVersionsOnHosts(selectedHosts);
        List<String> menuOptions = new ArrayList<>();
        for (DaletInstallationDescriptor daletInstallationDescriptor : descriptorSet) {
            menuOptions.add(daletInstallationDescriptor.toRepresentalString());
        }
        return menuOptions;
    }

    /**
     * Adds the version in the repository setup file to each selected host without configuring it.
     */
    private void addDaletVersionToSelectedHosts(String daletVersionFileName) {
        String daletVersionSetupFileName = daletVersionFileName;
        // The suffix test is contains, not endsWith: "Setup" becomes "Setup.exe", while
        // "a.exe.bak" is left unchanged.
        if (!daletVersionSetupFileName.contains(".exe")) {
            daletVersionSetupFileName += ".exe";
        }
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        String daletVersionSetupPath = repositoryManager.fullSetupFullPath(daletVersionSetupFileName);
        DaletInstallationDescriptor versionDescriptor;
        // An unusable file name aborts before any host is contacted; the error is only logged.
        try {
            versionDescriptor = repositoryManager.getVersionDecriptor(daletVersionSetupFileName);
        } catch (SetupFileBuilder.IllegalFileNameException e1) {
            logger.error(e1.getMessage(), e1);
            return;
        }
        for (String hostName : selectedHosts) {
            HostOperationManagerIfc hostControl = managedHostsControl.getManagedHost(hostName);
            try {
                // One descriptor object is shared by all hosts. Its install-Java flag is reset
                // from the view's checkbox before each host's call.
                versionDescriptor.setNeedInstallJava(view.getInstallAllJavaAgent());
                hostControl.addDaletInstallation(daletVersionSetupPath, versionDescriptor); // NOSONAR
            } catch (OtherOperationInProgressException e) {
                handleOtherOperationInProgressException(e);
            } catch (OperationFailedException e) {
                handleOperationFailedException(e);
            }
        }
    }

    /**
     * Same flow as adding a version, but each host also copies configuration from
     * configureFromVersion after installing.
     */
    private void addDaletVersionAndConfigureToSelectedHosts(String daletVersionFileName,
                                                            DaletInstallationDescriptor configureFromVersion) {
        String daletVersionSetupFileName = daletVersionFileName;
        if (!daletVersionSetupFileName.contains(".exe")) {
            daletVersionSetupFileName += ".exe";
        }
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        String daletVersionSetupPath = repositoryManager.fullSetupFullPath(daletVersionSetupFileName);
        DaletInstallationDescriptor addVersionDescriptor;
        try {
            addVersionDescriptor = repositoryManager.getVersionDecriptor(daletVersionSetupFileName);
        } catch (SetupFileBuilder.IllegalFileNameException e1) {
            logger.error(e1.getMessage(), e1);
            return;
        }
        for (String hostName : selectedHosts) {
            HostOperationManagerIfc hostControl = managedHostsControl.getManagedHost(hostName);
            try {
                addVersionDescriptor.setNeedInstallJava(view.getInstallAllJavaAgent());
                hostControl.addDaletInstallationAndConfigure(daletVersionSetupPath, addVersionDescriptor,
                        configureFromVersion);
            } catch (OtherOperationInProgressException e) {
                handleOtherOperationInProgressException(e);
            } catch (OperationFailedException e) {
                handleOperationFailedException(e);
            }
        }
    }

    private void removeDaletVersionFromSelectedHosts(DaletInstallationDescriptor daletInstallation) {
        boolean isOkPressed;
        // An ACTIVE version gets a stronger warning text. Either way, cancelling aborts before any
        // host is touched.
        if (daletInstallation.getState() == DaletInstallationState.ACTIVE) {
            isOkPressed = parentView.showOkCancelDialog("This is an active version, Are you sure?",
                    "Remove dalet version " + daletInstallation.getSelf());
        } else {
            isOkPressed = parentView.showOkCancelDialog("Are you sure?",
                    "Remove dalet version " + daletInstallation.getSelf());
        }
        if (isOkPressed) {
            Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
            for (String hostName : selectedHosts) {
                HostOperationManagerIfc hostControl = managedHostsControl.getManagedHost(hostName);
                try {
                    // Deletion is addressed by the descriptor's id. A failure on one host is
                    // logged and the remaining hosts are still processed.
                    hostControl.deleteDaletInstallation(daletInstallation.getSelf());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    private void configureVersionForSelectedHosts(DaletInstallationDescriptor versionToConfigure,
                                                  DaletInstallationDescriptor fromVersion) {
        // Cancel, or closing the dialog, aborts; Yes overrides existing configuration; No only
        // completes missing configuration.
        int selectedOption = parentView.showYesNoCancelDialog(
                "Would you like to override existing configuration? \n(Press 'No' if you only wish to complete missing configurations)",
                "Configure Dalet v." + versionToConfigure.getSelf() + ", from v." + fromVersion.getSelf());
        if (selectedOption == JOptionPane.CANCEL_OPTION || selectedOption == JOptionPane.CLOSED_OPTION) {
            return;
        }
        // Yes forces configuration over existing values; No passes false, which completes only the
        // missing configuration.
        boolean forceConfigure = selectedOption == JOptionPane.YES_OPTION;
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        for (String hostName : selectedHosts) {
            HostOperationManagerIfc hostControl = managedHostsControl.getManagedHost(hostName);
            try {
                hostControl.configureVersionFromVersion(versionToConfigure, fromVersion, forceConfigure);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Launches and connects the installer service on each selected host. Only the busy-host
     * exception is handled here.
     */
    private void startDisOnSelectedHosts() {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        for (String hostName : selectedHosts) {
            HostOperationManagerIfc hostControl = managedHostsControl.getManagedHost(hostName);
            try {
                hostControl.lunchAndConnectToDaletInstallerService();
            } catch (OtherOperationInProgressException e) {
                handleOtherOperationInProgressException(e);
            }
        }
    }

    /**
     * Disconnects from and stops the installer service on each selected host, one after another.
     */
    private void stopDisOnSelectedHosts() {
        Set<String> selectedHosts = view.getSelectedHostsFromMangedHostsTable(false);
        for (String hostName : selectedHosts) {
            HostOperationManagerIfc hostControl = managedHostsControl.getManagedHost(hostName);
            try {
                hostControl.disconnectAndStopDaletInstallerService();
            } catch (OtherOperationInProgressException e) {
                handleOtherOperationInProgressException(e);
            }
        }
    }

    /**
     * Refreshes only the selected hosts, through the same single-worker guard as a refresh of all
     * hosts.
     */
    private void refreshSelectedHostsInstallationData() {
        Set<String> hostNames = view.getSelectedHostsFromMangedHostsTable(false);
        Set<HostOperationManagerIfc> managedHosts = managedHostsControl.getManagedHosts(hostNames);
        refreshHostsInstallationData(managedHosts);
    }

    /**
     * Refreshes installation data host by host on a background thread. A busy host is logged and
     * skipped.
     */
    private final class RefreshHostDataWorker extends SwingWorker<Void, Void> {
        final Collection<HostOperationManagerIfc> managedHosts;

        private RefreshHostDataWorker(Collection<HostOperationManagerIfc> mangedHosts) {
            this.managedHosts = mangedHosts;
        }

        @Override
        public Void doInBackground() {
            for (HostOperationManagerIfc mangedHost : managedHosts) {
                try {
                    mangedHost.refreshHostInstallaitonData();
                } catch (OtherOperationInProgressException e) {
                    handleOtherOperationInProgressException(e);
                }
            }

            return null;
        }
    }

    private void refreshHostsInstallationData(Collection<HostOperationManagerIfc> mangedHosts) { // NOSONAR
        // a refresh that is still running makes this request be ignored
        if (refreshHostDataWorker == null || refreshHostDataWorker.isDone() || refreshHostDataWorker.isCancelled()) {

            // The worker is stored before execute, so a request arriving while it runs sees it as
            // not done and is ignored.
            refreshHostDataWorker = new RefreshHostDataWorker(mangedHosts);
            refreshHostDataWorker.execute();
        }
    }

    /**
     * Only logs the busy host and the name of the running operation; the user sees no dialog. It
     * is called from background workers as well as from event handlers.
     */
    private void handleOtherOperationInProgressException(OtherOperationInProgressException e) {
        OperationBase<?> operation = e.getOperation();

        String operationName = operation.getName();
        String hostname = operation.getHostname();

        logger.info("Could not complete request on host: " + hostname + ", other operation in progress:  "
                + operationName);
    }

    /**
     * Shows the failure modally over the main panel. In the add-version loops the next host is not
     * processed until the message is dismissed.
     */
    private void handleOperationFailedException(OperationFailedException e) {
        JOptionPane.showMessageDialog(parentView.getMainGuiJPanel(), e.getMessage());
    }

    /**
     * Runs on the CompletableFuture thread started in init. The upgrade is requested with true for
     * each host in turn.
     */
    private void upgradeDaletInstallerService(Set<String> hostNames) {
        for (String hostName : hostNames) {
            HostOperationManagerIfc hostControl = managedHostsControl.getManagedHost(hostName);
            try {
                hostControl.upgradeDaletInstallerService(true);
            } catch (OtherOperationInProgressException e) {
                handleOtherOperationInProgressException(e);
            }
        }
    }

    /**
     * Reconnects hosts one after another on a background thread. A busy host is logged and
     * skipped.
     */
    private final class ReconnectWorker extends SwingWorker<Void, Void> {
        final Collection<HostOperationManagerIfc> managedHosts;

        private ReconnectWorker(Collection<HostOperationManagerIfc> managedHosts) {
            this.managedHosts = managedHosts;
        }

        @Override
        public Void doInBackground() {
            for (HostOperationManagerIfc managedHost : managedHosts) {
                try {
                    // Disconnecting first means an existing connection is dropped before the new
                    // connect attempt, which is made with -1L for both arguments.
                    managedHost.disconnectFromDis();
                    managedHost.connectToDis(-1L, -1L);
                } catch (OtherOperationInProgressException e) {
                    handleOtherOperationInProgressException(e);
                }
            }
            return null;
        }
    }

    /**
     * Reconnects every managed host through the single-worker guard; init calls it last, after
     * marking hosts not connected.
     */
    private void connectToAllHosts() {// NOSONAR
        Collection<HostOperationManagerIfc> managedHosts = managedHostsControl.getAllHosts();
        reconnect(managedHosts);
    }

    private void reconnect(Collection<HostOperationManagerIfc> mangedHosts) {
        // a reconnect that is still running makes this request be ignored
        if (reconnectWorker == null || reconnectWorker.isDone() || reconnectWorker.isCancelled()) {
            // The worker is stored before execute, so a later call made while it runs is ignored
            // by the check above.
            reconnectWorker = new ReconnectWorker(mangedHosts);
            reconnectWorker.execute();
        }
    }


    /**
     * Collects the union of installed versions across the given hosts, relying on the descriptor's
     * equals and hashCode. A host whose data cannot be read is logged and contributes nothing.
     */
    private Set<DaletInstallationDescriptor> getInstalledVersionOnHosts(Set<String> selectedHosts) {
        Set<DaletInstallationDescriptor> res = new HashSet<>();
        for (String selectedHost : selectedHosts) {
            try {
                HostOperationManagerIfc managedHost = managedHostsControl.getManagedHost(selectedHost);
                res.addAll(managedHost.getHostInstallationData().getInstalledVersions());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return res;
    }

    /*
     * return a list of versions that are installed on all selected hosts
     */
    private Set<DaletInstallationDescriptor> getCommonInstalledVersionsOnHosts(Set<String> selectedHosts) {
        Set<DaletInstallationDescriptor> res = new HashSet<>();
        // Each version of each host is checked against every host, so a common version is found
        // from the first host and re-added harmlessly by later ones. Trace: H1 {a, b}, H2 {b, c}
        // gives {b}. Here, unlike the union, a failure reading a host is not caught.
        for (String selectedHost : selectedHosts) {
            List<DaletInstallationDescriptor> hostInstalledVersions = managedHostsControl
                    .getManagedHost(selectedHost).getHostInstallationData().getInstalledVersions();
            for (DaletInstallationDescriptor version : hostInstalledVersions) {
                if (isVersionInstalledOnAllHosts(version, selectedHosts)) {
                    res.add(version);
                }
            }
        }
        return res;
    }

    /*
     * return true if this version is installed on all the selected hosts
     */
    private boolean isVersionInstalledOnAllHosts(DaletInstallationDescriptor version, Set<String> selectedHosts) {
        for (String host : selectedHosts) {
            // The installed list is fetched again from each host for every version being checked,
            // so the cost grows with hosts times hosts times versions.
            List<DaletInstallationDescriptor> hostInstalledVersions = managedHostsControl.getManagedHost(host)
                    .getHostInstallationData().getInstalledVersions();
            if (!hostInstalledVersions.contains(version)) {
                return false;
            }
        }
        return true;
    }
}
