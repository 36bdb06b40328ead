/*
 * Drives the hosts-management page through two Swing trees. The Network tree is filled in the
 * background from the logon domain, its trusted domains and their computers. The managed-hosts
 * tree of sites, groups and hosts is built from the stored configuration. init wires the page's
 * buttons and popup triggers to context menus whose entries read the current selection, change the
 * configuration fetched from confService, store it back with setConf and then mirror the change on
 * the tree nodes. Directory lookups and credential tests run as Runnables on the shared executor,
 * handing each node change to the event thread with SwingUtilities.invokeLater; importing a
 * configuration, or changing the default credentials, ends by relaunching the jar and exiting.
 */
package service.siteadmin.maincontrolpanel;

import static service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectStatus.ERROR;
import static service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectStatus.READY;
import static service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectType.DOMAIN;
import static service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectType.GROUP;
import static service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectType.HOST;
import static service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectType.OU;
import static service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectType.SITE;
import static service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectType.UNKNOWN;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.Utilities.disInstaller.DisInstallerWmic;
import service.Utilities.disInstaller.HostFingerprintUtils;
import service.conf.Configurations;
import service.conf.ConfigurationsPersistentManager;
import service.conf.ConfigurationsService;
import service.conf.DomainCredential;
import service.conf.GlobalInjector;
import service.conf.GroupAlreadyExistException;
import service.conf.GroupInformation;
import service.conf.HostInformation;
import service.conf.MachineCredential;
import service.conf.NotExistingPathException;
import service.conf.Users;
import service.siteadmin.DaletSiteAdminView;
import service.siteadmin.Errors.NoItemSelectedException;
import service.siteadmin.GuiTabs.ContextMenuElementData;
import service.siteadmin.GuiTabs.HostsManagementPage;
import service.siteadmin.GuiTabs.TestHostsCredentialsDialog;
import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObject;
import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectStatus;
import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectType;
import service.siteadmin.sitecontroller.ManagedHostsControl;
import service.siteadmin.sitecontroller.managedhost.HostOperationManagerIfc;
import service.siteadmin.sitecontroller.managedhost.OtherOperationInProgressException;

import tools.credentials.UserCredentials;
import tools.nettools.HostIPTools;
import tools.nettools.LdapDomainAccess;
import tools.nettools.NslookupUtil;
import tools.nettools.activedirectory.ComputerDirectoryEntry;
import tools.nettools.activedirectory.DistinguishedName;

/**
 * Holds no tree data of its own: the nodes live in the view's trees and the persistent data in
 * confService, so every action reads both again when it runs.
 */
public class HostsManagementPresenter {
    private ConfigurationsService                               confService;
    /**
     * Tracks the live per-host operation managers; adding a host registers it here as well as in
     * the configuration, and removal asks this control first because it can refuse a host that has
     * pending work.
     */
    private ManagedHostsControl                                 managedHostsControl;
    /**
     * Runs domain discovery, domain refresh and credential checks so that these network calls do
     * not block the event thread.
     */
    private ScheduledExecutorService                            executorService;
    private static final Logger                                 logger                   = LoggerFactory
            .getLogger(HostsManagementPresenter.class);
    private HostsManagementPage                                 view;
    private DaletSiteAdminView                                  parentView;

    /**
     * These two keys serve both as menu labels and as titles of the dialogs shown by the import
     * and export actions.
     */
    private static final String                                 EXPORT_KEY               = "Export configuration";
    private static final String                                 IMPORT_KEY               = "Import configuration";
    /**
     * Label of the Network tree root; init and the discovery task swap the root's user object
     * between SEARCHING, READY and ERROR objects that all carry this name.
     */
    private static final String                                 NETWORK_KEY              = "Network";

    private final Pattern hostPattern = Pattern.compile(".*[a-zA-Z].*");

    /**
     * Only stores its collaborators; no listener is attached and no discovery starts until init
     * runs.
     */
    HostsManagementPresenter(
            HostsManagementPage hostsManagementPage,
            ConfigurationsService confService,
            ManagedHostsControl siteControl,
            ScheduledExecutorService executorService,
            DaletSiteAdminView parentView) {

        this.view = hostsManagementPage;
        this.parentView = parentView;
        this.confService = confService;
        this.managedHostsControl = siteControl;
        this.executorService = executorService;
    }

    /**
     * Rebuilds the managed-hosts tree from the configured sites, queues a background refresh of
     * whichever Network tree domains are selected, and sorts the children of each site by name.
     */
    void initGuiManagedHostsList() {
        Map<String, service.conf.GroupInformation> managedSites = confService.getConf().getManagedSites();
        // Build the tree
        DefaultMutableTreeNode managedHostsTreeRoot = view.getManagedHostsRoot();
        // Clearing first lets this run more than once without duplicating site nodes.
        managedHostsTreeRoot.removeAllChildren();
        buildTreeFromConf(managedHostsTreeRoot, managedSites.values());

        // Build the domains tree
        updateGuiDomainHostsList();

        view.getManagedHostsTree().updateUI();
        // Sorting reorders the children of each site only and calls updateUI again afterwards.
        sortManagesHostsList();
    }

    /**
     * Recursively turns configured groups into nodes under root. Identity against the view's root
     * decides the type: direct children of the managed-hosts root become SITE nodes and every
     * deeper group becomes GROUP. Sites and groups carry an empty domain, hosts carry their
     * configured domain name, and every node starts READY.
     */
    private void buildTreeFromConf(DefaultMutableTreeNode root, Collection<service.conf.GroupInformation> children) {
        for (service.conf.GroupInformation group: children) {
            Map<String, service.conf.GroupInformation> subGroups = group.getSubGroups();
            Map<String, service.conf.HostInformation> managedHosts = group.getManagedHosts();

            DefaultMutableTreeNode child;
            if (root == view.getManagedHostsRoot()) {
                // This is a site node
                child = new DefaultMutableTreeNode(new NetworkTreeDataObject(group.getName(),
                        NetworkTreeDataObjectStatus.READY,
                        NetworkTreeDataObjectType.SITE,
                        ""));
            } else {
                // This is a group node
                child = new DefaultMutableTreeNode(new NetworkTreeDataObject(group.getName(),
                        NetworkTreeDataObjectStatus.READY,
                        NetworkTreeDataObjectType.GROUP,
                        ""));
            }
            // First add groups children
            buildTreeFromConf(child, subGroups.values());
            // Hosts are appended after the subgroup nodes, so before sorting a node lists its
            // groups first, then its hosts in map order.
            for(service.conf.HostInformation hostInfo: managedHosts.values() ){
                child.add(new DefaultMutableTreeNode(new NetworkTreeDataObject(hostInfo.getHostName(),
                        NetworkTreeDataObjectStatus.READY,
                        NetworkTreeDataObjectType.HOST,
                        hostInfo.getDomainName())));
            }
            // The child joins root only after its whole subtree has been built.
            root.add(child);
        }
    }

    /**
     * Attaches every button and mouse listener, puts the Network root into SEARCHING with Refresh
     * disabled, and queues UpdateDomainHostsTask, which enables Refresh again once discovery
     * completes without error.
     */
    public void init(){
        view.getSiteManagementButton().addActionListener(this::showContextMenuForManagedHosts);
        view.getExportImportButton().addActionListener(e -> showPopupExportImport());
        view.getCredentialsButton().addActionListener(this::showPopupCredentialsOptions);
        // Refresh reloads only the domains selected in the Network tree at click time; the task
        // skips any other selected node.
        view.getRefreshListButton().addActionListener(e -> updateGuiDomainHostsList());
        view.getAddHostToManagedHostsListBtn().addActionListener(e -> addSelectedHostsToManagedHosts());
        // Every selected node is passed, but removal acts on HOST nodes alone.
        view.getRemoveHostToManagedHostsListBtn().addActionListener(e -> removeSelectedHostsFromManagedHosts(getSelectedNodes()));

        // Right click for domain host right click menu
        view.getDomainHostsTree().addMouseListener(new java.awt.event.MouseAdapter() {
            // The trigger is checked on both press and release because platforms differ on which
            // of the two events reports isPopupTrigger.
            private void showPopup(MouseEvent ev) {
                if (ev.isPopupTrigger()) {
                    showPopupCredentialsOptions(ev);
                }
            }

            @Override
            public void mousePressed(MouseEvent ev) {
                showPopup(ev);
            }

            @Override
            public void mouseReleased(MouseEvent ev) {

                view.getRefreshListButton().setEnabled(true);
                showPopup(ev);
            }
        });
        // Same pattern for the managed-hosts tree, opening the site-management menu at the
        // pointer.
        view.getManagedHostsTree().addMouseListener(new java.awt.event.MouseAdapter() {
            private void showPopup(MouseEvent ev) {
                if (ev.isPopupTrigger()) {
                    showContextMenuForManagedHosts(ev);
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

        // Setup the GUI for setting the domain hosts tree.
        view.getRefreshListButton().setEnabled(false);
        // The root stays SEARCHING until UpdateDomainHostsTask replaces it with a READY or ERROR
        // object.
        view.getDomainsHostsRoot().setUserObject(new NetworkTreeDataObject(NETWORK_KEY,
                NetworkTreeDataObjectStatus.SEARCHING,
                NetworkTreeDataObjectType.UNKNOWN,
                ""));
        view.getDomainHostsTree().updateUI();

        // Launch the thread for updating the tree
        executorService.execute(new UpdateDomainHostsTask());
    }

    /**
     * Only the children of each site are ordered; the sites themselves and the contents of nested
     * groups keep their order.
     */
    private void sortManagesHostsList() {
        int childCount =  view.getManagedHostsRoot().getChildCount();
        for(int i = 0; i < childCount; i++){
            orderChildren((DefaultMutableTreeNode) view.getManagedHostsRoot().getChildAt(i));
        }
        view.getManagedHostsTree().updateUI();
    }

    /**
     * Three parallel lists describe the menu, entry i of each giving the label, enabled flag and
     * action of the same item, so they must always grow together.
     */
    private void showPopupExportImport() {
        List<String> menuOptions = new ArrayList<>(0);
        List<Boolean> menuEnabled = new ArrayList<>(0);
        List<java.awt.event.ActionListener> actions = new ArrayList<>(0);

        menuOptions.add(EXPORT_KEY);
        menuEnabled.add(true);
        actions.add((ActionEvent e1) -> exportConfiguration());

        menuOptions.add(IMPORT_KEY);
        menuEnabled.add(true);
        actions.add((ActionEvent e1) -> importConfiguration());
        view.showImportExportContextMenu(actions.toArray(new java.awt.event.ActionListener[actions.size()]),
                menuOptions.toArray(new String[menuOptions.size()]),
                menuEnabled.toArray(new Boolean[menuEnabled.size()]));
    }

    /**
     * Replaces the whole configuration with a chosen file while keeping this machine's repository
     * directory, then restarts the application.
     */
    private void importConfiguration() {
        File destFile = view.displayConfigurationFilesOpenDialog();
        // A null file from the open dialog aborts with an error dialog and leaves the
        // configuration untouched.
        if (destFile == null) {
            parentView.showErrorDialog(
                    "Could not load configuration file, importing configuration is aborted",
                    IMPORT_KEY);
        } else {
            try {

                //update conf : load our conf , get the old repo value , load imported conf , set the old repo to new conf
                // get repository directory
                Configurations conf = confService.getConf();
                // The directory is read from the current configuration before loading; the loaded
                // configuration is fetched again with getConf afterwards to receive it.
                File repositoryDirectory = conf.getRepositoryDirectory();
                //load new conf
                confService.loadConfFromFile(destFile);
                //get new conf
                conf = confService.getConf();
                //set old repo
                conf.setRepositoryDirectory(repositoryDirectory);

                //set updated conf
                confService.setConf(conf);
                // restartInstaller ends with System.exit, so nothing runs after a successful
                // import.
                restartInstaller();

            } catch (IOException e) {
                // When loading throws IOException, the error is shown and logged and no restart
                // takes place.
                parentView.showErrorDialog(
                        "Could not load configuration file , load configuration aborted, see log for details",
                        IMPORT_KEY);
                logger.error("Could not load configuration file " + destFile.getAbsolutePath() + ", load configuration aborted, the error is " + e.getMessage(), e);
            }
        }
    }

    /**
     * Writes the current configuration to a user-chosen file; a cancelled dialog (null file)
     * returns without any message.
     */
    private void exportConfiguration() {
        File destFile = view.displayConfigurationFilesSaveDialog();
        if(destFile == null) {
            return ;
        }

        ConfigurationsPersistentManager persistentManager = new ConfigurationsPersistentManager(destFile);
        try {

            //don't save the repository directory
            Configurations conf = confService.getConf();
            // The repository directory is cleared before saving so the file carries none;
            // importConfiguration puts the local one back on import.
            conf.setRepositoryDirectory(null);

            // An IOException from save is turned into an error dialog and a log entry by the catch
            // below.
            persistentManager.save(conf);
            parentView.showInformationDialog("Configuration saved successfully", EXPORT_KEY);

        } catch (IOException e) {
            parentView.showErrorDialog(
                    "Error exporting configuration , check log for details",
                    EXPORT_KEY);
            logger.error("Could not export configuration file! error is : " + e.toString(), e);
        }
    }


    /**
     * Restarts the current Jar
     *
     * @return If the jar file has been restarted
     */
    private boolean restartApplication(Object classInJarFile) {
        // The new process uses the same Java installation as the running JVM.
        final String javaBin = System.getProperty("java.home") + "/bin/java";
        File currentJar;

        try {
            // The code-source location of the passed object's class is the jar or directory it was
            // loaded from; any failure to resolve it, such as a missing code source, returns
            // false.
            currentJar = new File(classInJarFile.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return false;
        }

        /* is it a jar file? */
        if (!currentJar.getName().endsWith(".jar")) {
            // Running from a class directory rather than a jar cannot be relaunched this way, so
            // false is returned.
            return false;
        }

        /* Build command: java -jar application.jar */
        final String[] toExec = new String[]{javaBin, "-jar", currentJar.getPath()};

        try {
            // exec starts the child process without waiting for it; the caller exits right after,
            // leaving the new instance running.
            Runtime.getRuntime().exec(toExec);
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Shows a notice, tries to relaunch, shows an error if the relaunch failed, and exits with
     * status 0 either way; both callers therefore store the configuration with setConf before
     * calling.
     */
    private void restartInstaller() {
        parentView.showInformationDialog("Application must restart for the changes to take effect , click OK to restart", "Restart required");
        if(!restartApplication(this)){
            parentView.showErrorDialog("Application failed to auto-restart please restart manually, click OK to quit","Restart required");
        }
        System.exit(0);

    }

    /**
     * A null selection shows no menu. A mouse event places the menu at the pointer's screen
     * position; any other event, such as the Credentials button action, uses the view's
     * credentials menu.
     */
    private void showPopupCredentialsOptions(AWTEvent e) {
        //get the selected item from the domain host tree
        TreePath[] selectedValues = view.getDomainHostsTree().getSelectionPaths();
        if (selectedValues == null) return;
        // Only when the Network root is the single selection does the default-credentials menu
        // appear; the root together with other nodes gets the domain and host menu.
        boolean onlyNetworkRootSelected = selectedValues.length == 1
                && selectedValues[0].getLastPathComponent() == view.getDomainsHostsRoot();
        ArrayList<ContextMenuElementData> menuContent;
        if (onlyNetworkRootSelected){
            menuContent = createContextMenuContentForNetworkRootOnly();
        } else {
            menuContent = createContextMenuContentForDomainsAndHosts();
        }
        if (e instanceof MouseEvent) {
            view.showContextMenuAtPoint(menuContent, new Point(((MouseEvent)e).getXOnScreen(), ((MouseEvent)e).getYOnScreen()));
        } else {
            view.showCredentialsMngmntContextMenu(menuContent);
        }
    }

    /**
     * Single-entry menu; its action edits the default credentials and restarts the application
     * when they change.
     */
    private ArrayList<ContextMenuElementData> createContextMenuContentForNetworkRootOnly() {
        ArrayList<ContextMenuElementData> menuContent = new ArrayList<>(0);
        ContextMenuElementData setDefaultCredentialsMenu = new ContextMenuElementData("Set Default Credentials",
                true,
                e1 -> showAndSetDefaultUserPassword());
        menuContent.add(setDefaultCredentialsMenu);
        return menuContent;
    }

    /**
     * Domains and hosts are read from the selection once, when the menu is built. The host actions
     * keep the lists captured here, while the domain actions read the selection again when
     * clicked.
     */
    private ArrayList<ContextMenuElementData> createContextMenuContentForDomainsAndHosts() {
        ArrayList<ContextMenuElementData> menuContent = new ArrayList<>(0);
        ArrayList<NetworkTreeDataObject> selectedDomains = getSelectedDomainFromDomainHostList();
        ArrayList<HostInformation> selectedHosts = getSelectedHostsFromDomainHostList();

        // Add a domain controller selection menu if only a single domain is selected
        if (selectedDomains.size() == 1) {
            // The parent entry has a no-op action; the choice is made in its submenu, which has
            // one entry per domain controller known for the domain.
            ContextMenuElementData domainSelectionMenu = new ContextMenuElementData("Select domain controller",
                    true,
                    e1 -> {});
            NetworkTreeDataObject networkTreeDataObject = selectedDomains.get(0);
            List<String> dcServers = networkTreeDataObject.getDcServers();
            List<ContextMenuElementData> domainControllers = new ArrayList<>();
            // Each submenu entry captures its own server name and, when clicked, makes it the
            // current controller of the selected domain.
            for(String dcServer: dcServers) {
                ContextMenuElementData newElement = new ContextMenuElementData(dcServer,
                        true,
                        e -> setDCforSelectedDomain(dcServer));
                domainControllers.add(newElement);
            }
            domainSelectionMenu.setSubMenu(domainControllers);
            menuContent.add(domainSelectionMenu);
        }

        // This action makes sense only if at least one domain has been selected
        ContextMenuElementData refreshSelectedDomain = new ContextMenuElementData("Refresh selected domain",
                !selectedDomains.isEmpty(),
                e1 -> updateGuiDomainHostsList());
        // Refresh reloads every domain in the current selection, not only the one the menu was
        // opened on.
        menuContent.add(refreshSelectedDomain);

        // This action makes sense only if at least one domain has been selected
        ContextMenuElementData setCredentialsSelectedDomain = new ContextMenuElementData(
                "Set Credentials for Selected Domain(s)",
                !selectedDomains.isEmpty(),
                e1 -> showAndSetDomainUserPassword());
        menuContent.add(setCredentialsSelectedDomain);

        // This action makes sense only if at least one host has been selected
        ContextMenuElementData setCredentialsSelectedHost = new ContextMenuElementData(
                "Set Credentials for Selected Host(s)",
                !selectedHosts.isEmpty(),
                e1 -> showAndSetHostsUserPassword(selectedHosts));
        menuContent.add(setCredentialsSelectedHost);

        // This action makes sense only if at least one host has been selected
        ContextMenuElementData testCredentialsSelectedHost = new ContextMenuElementData(
                "Test Credentials for Selected Host(s)",
                !selectedHosts.isEmpty(),
                e -> testUserAndPasswordForSelectedHosts(selectedHosts));
        menuContent.add(testCredentialsSelectedHost);

        return menuContent;
    }

    /**
     * Re-reads the selection and does nothing unless exactly one READY or PENDING domain is
     * selected. The chosen server is stored on that node's data object, and the refresh that
     * follows queries only the current controller, which is how the choice takes effect.
     */
    private void setDCforSelectedDomain(String dcServer) {
        ArrayList<NetworkTreeDataObject> selectedDomainFromDomainHostList = getSelectedDomainFromDomainHostList();
        if(selectedDomainFromDomainHostList.size() != 1) return;
        NetworkTreeDataObject networkTreeDataObject = selectedDomainFromDomainHostList.get(0);
        networkTreeDataObject.setCurrentDcServer(dcServer);
        updateGuiDomainHostsList();
    }

    /**
     * Mouse events open the menu at the pointer, button actions open the view's site-management
     * menu, and any other event type shows nothing.
     */
    private void showContextMenuForManagedHosts(AWTEvent e) {
        ArrayList<ContextMenuElementData> menuContent = createContextMenuForManagedHosts();
        if (e instanceof MouseEvent) {
            view.showContextMenuAtPoint(menuContent, new Point(((MouseEvent)e).getXOnScreen(), ((MouseEvent)e).getYOnScreen()));
        } else if (e instanceof ActionEvent) {
            view.showSiteManagementContextMenu(menuContent);
        }
    }


    /**
     * The menu depends on the selection. With nothing usable selected it offers only Add Site;
     * exactly one site or exactly one group adds the site and group entries; the host entries
     * follow whenever anything usable is selected, enabled only when hosts are among it.
     */
    private ArrayList<ContextMenuElementData> createContextMenuForManagedHosts() {
        ArrayList<HostInformation> selectedHosts = getSelectedHostsFromManagedHostsList();
        ArrayList<String> selectedSites = getSelectedSitesFromManagedHostList();
        ArrayList<String> selectedGroups = getSelectedGroupsFromManagedHostList();

        // Hosts count whatever their status, but sites and groups count only when READY, so a
        // selection of non-READY sites or groups alone also gives the Add Site menu.
        boolean addSiteOnly = selectedHosts.isEmpty() && selectedGroups.isEmpty() && selectedSites.isEmpty();
        // Example: one site plus any number of hosts counts as one site selected, while one site
        // and one group together do not.
        boolean oneGroupOrSiteSelected = (selectedSites.size() == 1 && selectedGroups.isEmpty()) || (selectedSites.isEmpty() && selectedGroups.size() == 1);

        ArrayList<ContextMenuElementData> menuContent = new ArrayList<>(0);
        if (addSiteOnly) {
            ContextMenuElementData addSiteMenu = new ContextMenuElementData("Add Site",true, e -> addNewSite());
            menuContent.add(addSiteMenu);
        } else {
            // Inside this branch oneGroupOrSiteSelected is true, so Set Default Credentials, Add
            // Group and Add Host Manually are always enabled here; Remove Selected Site(s) is
            // enabled only when the single item is a site, Remove Selected Group(s) only when it
            // is a group.
            if (oneGroupOrSiteSelected) {
                ContextMenuElementData setDefaultCredentialsMenu = new ContextMenuElementData("Set Default Credentials",
                        true,
                        e -> showAndSetDefaultUserPassword());
                menuContent.add(setDefaultCredentialsMenu);

                // This action makes sense only if at least one site has been selected
                ContextMenuElementData removeSelectedSiteMenu = new ContextMenuElementData(
                        "Remove Selected Site(s)",
                        !selectedSites.isEmpty(),
                        e -> removeSelectedSites());
                menuContent.add(removeSelectedSiteMenu);

                // Can make a group only if a single site or group is selected
                ContextMenuElementData addGroup = new ContextMenuElementData("Add Group",oneGroupOrSiteSelected, e -> addNewGroup());
                menuContent.add(addGroup);

                // This action makes sense only if at least one group has been selected
                ContextMenuElementData removeSelectedGroupMenu = new ContextMenuElementData(
                        "Remove Selected Group(s)",
                        !selectedGroups.isEmpty(),
                        e -> removeSelectedGroups());
                menuContent.add(removeSelectedGroupMenu);

                // We can add a host only if a single site or group is selected
                ContextMenuElementData addHostManually = new ContextMenuElementData("Add Host Manually",
                        oneGroupOrSiteSelected,
                        e -> manualAddHost());
                menuContent.add(addHostManually);

            }
            // The host entries act on the hosts captured when the menu was built.
            ContextMenuElementData setCredentials = new ContextMenuElementData("Set Credentials for Selected Host(s)",
                    !selectedHosts.isEmpty(),
                    e -> showAndSetHostsUserPassword(selectedHosts));
            menuContent.add(setCredentials);

            // Add option for removing the hosts
            ContextMenuElementData removeHosts = new ContextMenuElementData("Remove Selected Host(s)",
                    !selectedHosts.isEmpty(),
                    e -> removeSelectedHostsFromManagedHosts(getSelectedNodes()));
            menuContent.add(removeHosts);

            // Add option for testing credentials for specific hosts
            ContextMenuElementData testCredentials = new ContextMenuElementData(
                    "Test Credentials for Selected Host(s)",
                    !selectedHosts.isEmpty(),
                    e -> testUserAndPasswordForSelectedHosts(selectedHosts));
            menuContent.add(testCredentials);

        }
        return menuContent;
    }

    /**
     * Walks up from the node's parent and returns the nearest DOMAIN ancestor, or null at the top
     * of the tree. Each ancestor's user object is cast to NetworkTreeDataObject, so any other kind
     * of user object on the way would fail the cast.
     */
    private DefaultMutableTreeNode getParentDomainTreeNode(DefaultMutableTreeNode childTreeNode) {
        TreeNode currentNode = childTreeNode.getParent();
        while (currentNode != null && ( currentNode instanceof DefaultMutableTreeNode )) {
            DefaultMutableTreeNode currentNodeAsDMTN = (DefaultMutableTreeNode) currentNode;
            if (((NetworkTreeDataObject)currentNodeAsDMTN.getUserObject()).getType().equals(NetworkTreeDataObjectType.DOMAIN)) {
                return  currentNodeAsDMTN;
            }
            currentNode = currentNode.getParent();
        }
        return null;
    }

    /**
     * Collects READY host nodes that sit under a READY domain, resolving each name to its
     * canonical DNS name in upper case. Hosts under a domain that is PENDING, SEARCHING or in
     * ERROR are left out, and a name that fails to resolve is logged and skipped. Each result
     * carries an empty domain and the type "host".
     */
    private ArrayList<HostInformation> getSelectedHostsFromDomainHostList() {
        TreePath[] selectedValues = view.getDomainHostsTree().getSelectionPaths();
        ArrayList<HostInformation> hostList = new ArrayList<>(0);
        assert selectedValues != null;
        for (TreePath singlePath: selectedValues) {
            DefaultMutableTreeNode selectedHostTreeNode = ((DefaultMutableTreeNode) singlePath.getLastPathComponent());
            NetworkTreeDataObject networkTreeDataObject = (NetworkTreeDataObject)selectedHostTreeNode.getUserObject();
            if (networkTreeDataObject.getType() == NetworkTreeDataObjectType.HOST &&
                    networkTreeDataObject.getStatus() == NetworkTreeDataObjectStatus.READY) {
                // The domain ancestor may be several OU levels above the host node.
                DefaultMutableTreeNode parentDomainTreeNode = getParentDomainTreeNode(selectedHostTreeNode);
                if (parentDomainTreeNode != null) {
                    NetworkTreeDataObject hostDomainNetworkObject = (NetworkTreeDataObject)parentDomainTreeNode.getUserObject();
                    if (hostDomainNetworkObject.getStatus() == NetworkTreeDataObjectStatus.READY) {
                        hostDomainNetworkObject.getName();
                        try {
                            // Example: a node named srv01 that resolves to srv01.corp.example
                            // gives the host name SRV01.CORP.EXAMPLE.
                            hostList.add(new HostInformation(NslookupUtil.getCanonicalName(	networkTreeDataObject.getName()).toUpperCase(), "", "host"));
                        } catch (UnknownHostException e) {
                            logger.error("UNREAL CATCH!!!!",e);
                        }
                    }
                }
            }
        }
        return hostList;
    }

    /**
     * PENDING is the state UpdateDomainHostsTask gives a domain it has found, so freshly
     * discovered domains can be refreshed or given credentials before their first browse;
     * SEARCHING and ERROR domains are excluded.
     */
    private ArrayList<NetworkTreeDataObject> getSelectedDomainFromDomainHostList() {
        TreePath[] selectedValues = view.getDomainHostsTree().getSelectionPaths();
        ArrayList<NetworkTreeDataObject> returnVal = new ArrayList<>(0);
        assert selectedValues != null;
        for (TreePath singlePath: selectedValues) {
            NetworkTreeDataObject networkTreeDataObject = (NetworkTreeDataObject)((DefaultMutableTreeNode) singlePath.getLastPathComponent()).getUserObject();
            if (networkTreeDataObject.getType() == NetworkTreeDataObjectType.DOMAIN &&
                    (networkTreeDataObject.getStatus() == NetworkTreeDataObjectStatus.READY ||
                     networkTreeDataObject.getStatus() == NetworkTreeDataObjectStatus.PENDING)) {
                returnVal.add(networkTreeDataObject);
            }
        }
        return returnVal;
    }

    /**
     * Names of READY site nodes in the managed-hosts selection; an empty list when nothing is
     * selected.
     */
    private ArrayList<String> getSelectedSitesFromManagedHostList() {
        TreePath[] selectedValues = view.getManagedHostsTree().getSelectionPaths();
        ArrayList<String> siteList = new ArrayList<>(0);
        if  (selectedValues != null && selectedValues.length > 0) {
            for (TreePath singlePath: selectedValues) {
                NetworkTreeDataObject networkTreeDataObject = (NetworkTreeDataObject)((DefaultMutableTreeNode) singlePath.getLastPathComponent()).getUserObject();
                if (networkTreeDataObject.getType() == NetworkTreeDataObjectType.SITE &&
                        networkTreeDataObject.getStatus() == NetworkTreeDataObjectStatus.READY) {
                    siteList.add(networkTreeDataObject.getName());
                }
            }
        }
        return siteList;
    }

    /**
     * Same as the site lookup, for READY group nodes.
     */
    private ArrayList<String> getSelectedGroupsFromManagedHostList() {
        TreePath[] selectedValues = view.getManagedHostsTree().getSelectionPaths();
        ArrayList<String> groupList = new ArrayList<>(0);
        if  (selectedValues != null && selectedValues.length > 0) {
            for (TreePath singlePath: selectedValues) {
                NetworkTreeDataObject networkTreeDataObject = (NetworkTreeDataObject)((DefaultMutableTreeNode) singlePath.getLastPathComponent()).getUserObject();
                if (networkTreeDataObject.getType() == NetworkTreeDataObjectType.GROUP &&
                        networkTreeDataObject.getStatus() == NetworkTreeDataObjectStatus.READY) {
                    groupList.add(networkTreeDataObject.getName());
                }
            }
        }
        return groupList;
    }

    /**
     * Returns the nodes themselves, since removing a group needs its tree path and its parent.
     */
    private ArrayList<DefaultMutableTreeNode> getSelectedGroupNodes() {
        TreePath[] selectedValues = view.getManagedHostsTree().getSelectionPaths();
        ArrayList<DefaultMutableTreeNode> nodeList = new ArrayList<>(0);
        if  (selectedValues != null && selectedValues.length > 0) {
            for (TreePath singlePath: selectedValues) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) singlePath.getLastPathComponent();
                if (isReadyGroupNode(node)) {
                    nodeList.add(node);
                }
            }
        }
        return nodeList;
    }

    /**
     * True only for a GROUP node in READY state; the node's user object must be a
     * NetworkTreeDataObject.
     */
    private boolean isReadyGroupNode(DefaultMutableTreeNode node) {
        NetworkTreeDataObject nodeDataObject = (NetworkTreeDataObject) node.getUserObject();
        boolean res  = false;
        res = nodeDataObject.getType() == NetworkTreeDataObjectType.GROUP;
        res = res && nodeDataObject.getStatus() == NetworkTreeDataObjectStatus.READY;
        return res;
    }

    /**
     * Counterpart of isReadyGroupNode for SITE nodes.
     */
    private boolean isReadySiteNode(DefaultMutableTreeNode node) {
        NetworkTreeDataObject nodeDataObject = (NetworkTreeDataObject) node.getUserObject();
        boolean res  = false;
        res = nodeDataObject.getType() == NetworkTreeDataObjectType.SITE;
        res = res && nodeDataObject.getStatus() == NetworkTreeDataObjectStatus.READY;
        return res;
    }

    /**
     * Hosts come from the Network tree selection and go to the single selected site or group of
     * the managed-hosts tree.
     */
    private void addSelectedHostsToManagedHosts() {

        ArrayList<HostInformation> selectedHosts = getSelectedHostsFromDomainHostList();
        addHostsToManagedHosts(selectedHosts);
    }

    /**
     * A null result means the dialog was cancelled; the target site or group is checked later, in
     * addHostsToManagedHosts.
     */
    private void manualAddHost(){
        ArrayList<HostInformation> hostInfoList = parentView.showManualAddHostDialog("Add new host");

        if ( hostInfoList != null){
            addHostsToManagedHosts(hostInfoList);
        }
    }

    /**
     * The target is the one selected site or group. New hosts are added to the configuration under
     * its path and registered for connection, the configuration is stored once, and only the new
     * hosts become tree nodes. Hosts already known to the control are skipped and listed in one
     * error dialog. A NoItemSelectedException reports the missing selection; a
     * NotExistingPathException is only logged.
     */
    private void addHostsToManagedHosts(ArrayList<HostInformation> selectedHosts) {
        try {
            DefaultMutableTreeNode selectedNode = getSelectedNode();
            // getSelectedNode already limits the node to a site or group; this adds the READY
            // requirement.
            if (isReadyGroupNode(selectedNode) || isReadySiteNode(selectedNode)) {
                Configurations configurations = confService.getConf();
                ArrayList<HostInformation> alreadyManagedHosts = new ArrayList<>(0);


                for (HostInformation host : selectedHosts) {

                    // Duplicates are judged by host name against the live control, not against the
                    // configuration.
                    if (managedHostsControl.containsHost(host.getHostName())) {
                        alreadyManagedHosts.add(host);
                    }
                    else {
                        // A NotExistingPathException here leaves the loop at once, so setConf and
                        // the tree update below are not reached in that call.
                        configurations.addManagedHost(host, getNodePath(selectedNode));
                        connectToDisOnHost(host);
                    }

                }
                confService.setConf(configurations);
                // removeAll changes the caller's list, leaving only the hosts that were really
                // added for the tree update.
                selectedHosts.removeAll(alreadyManagedHosts);
                updateGuiManagedHostsListAddHosts(selectedNode, selectedHosts);

                if (!alreadyManagedHosts.isEmpty()) {
                    parentView.showErrorDialog("The host(s) " + alreadyManagedHosts + " already appear in managed hosts.",
                            "Can't add hosts");

                }

            } else {
                parentView.showErrorDialog("No group or site is selected. You must select a group or site in order to add hosts.",
                        "No group or site is selected");
            }
        } catch (NoItemSelectedException e) {
            logger.error(e.getMessage(), e);
            parentView.showErrorDialog("You must select a (single) site or group in order to add hosts", "No selected site or group");
        } catch (NotExistingPathException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Registers the host with the control and asks the returned manager to start connecting.
     */
    private void connectToDisOnHost(HostInformation host) {
        HostOperationManagerIfc managedHost = managedHostsControl.addHost(host);

        try {
            managedHost.connectToDis(-1L, -1L);
        } catch (OtherOperationInProgressException e) {
        }
    }

    /**
     * Builds the name path of a node without the invisible tree root, which is how the
     * configuration addresses sites and groups. Example: root, SiteA, Lab gives {"SiteA", "Lab"}.
     * Each name is the node's toString, which DefaultMutableTreeNode takes from its user object.
     */
    private String[] getNodePath(DefaultMutableTreeNode selectedNode) {
        TreeNode[] treeNodes = selectedNode.getPath();
        // For the root itself the path is an empty array.
        String path[] = new String[treeNodes.length - 1];
        for (int i = 1; i < treeNodes.length; i++) {
            path[i - 1] = treeNodes[i].toString();
        }
        return path;
    }

    /**
     * Every selected managed-hosts node, of any type and status; an empty list when nothing is
     * selected.
     */
    private ArrayList<DefaultMutableTreeNode> getSelectedNodes() {
        TreePath[] selectedValues = view.getManagedHostsTree().getSelectionPaths();
        ArrayList<DefaultMutableTreeNode> nodeList = new ArrayList<>(0);
        if  (selectedValues != null && selectedValues.length > 0) {
            for (TreePath singlePath: selectedValues) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) singlePath.getLastPathComponent();
                    nodeList.add(node);
            }
        }
        return nodeList;
    }

    /**
     * Adds one READY HOST node per host under the parent, expands the parent so they show, then
     * re-sorts the site children. A null parent only produces a debug log entry.
     */
    private void updateGuiManagedHostsListAddHosts(DefaultMutableTreeNode parentNode, ArrayList<HostInformation> selectedHosts) {
            if (parentNode != null) {
                for (HostInformation host : selectedHosts) {
                    parentNode.add(new DefaultMutableTreeNode(new NetworkTreeDataObject(
                            host.getHostName(),
                            READY,
                            HOST,
                            host.getDomainName())));
                }
                view.getManagedHostsTree().expandPath(new TreePath(parentNode.getPath()));
                view.getManagedHostsTree().updateUI();
                sortManagesHostsList();
                return;
            }
            logger.debug("Add hosts(UI): Could not find selected group or site node to add new hosts.");
    }

    /**
     * For each HOST node, asks the control to drop the host; if it agrees, the node is queued for
     * removal and the host is taken out of the configuration under its parent's path. Non-host
     * nodes are ignored. Refused hosts stay in the configuration and the tree and are listed in a
     * dialog. The configuration is stored once, then the nodes leave the tree.
     */
    private void removeSelectedHostsFromManagedHosts(ArrayList<DefaultMutableTreeNode> selectedNodes) {
        Configurations conf = confService.getConf();
        ArrayList<DefaultMutableTreeNode> removedHostsNodes = new ArrayList<>(0);

        ArrayList<String> notRemovedHosts = new ArrayList<>();
        for (DefaultMutableTreeNode node: selectedNodes) {
            NetworkTreeDataObject selectedItem = (NetworkTreeDataObject) node.getUserObject();
            if (selectedItem.getType() == HOST) {
                // The host is identified by node name and domain, the two values buildTreeFromConf
                // and updateGuiManagedHostsListAddHosts put on the node.
                HostInformation hostInfo = new HostInformation(selectedItem.getName(), selectedItem.getDomain(), "HOST");
                boolean removeHostGui = true;
                try {
                    // An IndexOutOfBoundsException from the control leaves the flag true, so the
                    // host is still removed from the configuration and the tree.
                    removeHostGui = managedHostsControl.removeHost(hostInfo);
                }
                catch (IndexOutOfBoundsException e){
                    //do nothing
                }

                if (removeHostGui){
                    removedHostsNodes.add(node);
                    try {
                        // A NotExistingPathException is only logged; the node still leaves the
                        // tree.
                        conf.removeManagedHost(hostInfo, getNodePath((DefaultMutableTreeNode) node.getParent()));
                    } catch (NotExistingPathException e) {
                        logger.debug("Remove host: " + e.getMessage());
                    }
                }
                else {
                    notRemovedHosts.add(hostInfo.getHostName());
                }
            }
        }
        // Stored even when no node was a host.
        confService.setConf(conf);

        updateGuiManagedHostsListRemoveNodes(removedHostsNodes);

        if (!notRemovedHosts.isEmpty()){
            parentView.showBasicLostDialog("Remove hosts",
                                           "The following hosts have pending operation waiting and cannot be removed at the moment",
                                           "Please try again once the operation is completed",
                                            notRemovedHosts.toArray(new String[notRemovedHosts.size()]));
        }
     }

    /**
     * Succeeds only for exactly one selected node of type SITE or GROUP. Status is not checked
     * here, so callers that need READY check it themselves.
     */
    private DefaultMutableTreeNode getSelectedNode() throws NoItemSelectedException {
        TreePath[] selectionPaths = view.getManagedHostsTree().getSelectionPaths();
        if (selectionPaths == null || selectionPaths.length != 1) {
            throw  new NoItemSelectedException("no item or multiple items are selected in the managed hosts dialog box (!=1)");
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPaths[0].getLastPathComponent();
        NetworkTreeDataObject nodeObject =  (NetworkTreeDataObject) node.getUserObject();
        if (nodeObject.getType() != SITE && nodeObject.getType() != GROUP) {
            throw new NoItemSelectedException("No selected site or group node");
        }

        return node;
    }

    /**
     * Walks every node under the named site, inside its groups too; hosts of other sites are never
     * returned here. Each match is inserted at the front of the list, so the result is in reverse
     * walk order.
     */
    private List<DefaultMutableTreeNode> hostsNodesByName(String siteName, HashMap<String, Object> hostsNames) {
        DefaultMutableTreeNode managedHostsTreeRoot = view.getManagedHostsRoot();

        List<DefaultMutableTreeNode> hostNodes = new ArrayList<>();
        Enumeration siteNodes = managedHostsTreeRoot.children();
        while (siteNodes.hasMoreElements()){
            DefaultMutableTreeNode siteNode = (DefaultMutableTreeNode) siteNodes.nextElement();
            // Sites are matched by exact, case-sensitive name.
            if (!((NetworkTreeDataObject) siteNode.getUserObject()).getName().equals(siteName)) {
                continue;
            }
            // The depth-first walk visits the site node and its groups as well as hosts, so a
            // non-host node can match by name too; removeSelectedHostsFromManagedHosts ignores any
            // node that is not a HOST.
            Enumeration siteHostNodes = siteNode.depthFirstEnumeration();
            while (siteHostNodes.hasMoreElements()) {
                DefaultMutableTreeNode hostNode = (DefaultMutableTreeNode) siteHostNodes.nextElement();
                NetworkTreeDataObject hostNodeObject = (NetworkTreeDataObject)hostNode.getUserObject();
                String hostName = hostNodeObject.getName();
                if (hostNameIsFound(hostsNames, hostName)) {
                    hostNodes.add(0, hostNode);
                }
            }
        }
        return hostNodes;
    }

    /**
     * Compares one tree host name with each key of hostsNames and returns true on the first match;
     * the values are never read.
     */
    private boolean hostNameIsFound(HashMap<String, Object> hostsNames, String hostName) {
        boolean ans = false;
        Matcher matcher =  hostPattern.matcher(hostName);
        // A name without ASCII letters is treated as an IP address and needs an exact match; IPv6
        // text such as fe80::1 contains letters and so takes the containment path.
        boolean isIp = matcher == null || !matcher.matches();

        Set<String> names = hostsNames.keySet();
        for(String name : names) {

            // If this is IP, need exact match (ignore case)
            // If it is a HOST name then need containment of host names. This is needed in case the hosts in the GUI
            // are stated as fully qualified names x.y.z.com but the tested name is only x for example
            if (isIp) {
                if (name.equalsIgnoreCase(hostName)) {
                    ans = true;
                    break;
                }
            } else {
                // Example: tree name srv01 matches the key SRV01.corp.local because the
                // upper-cased key contains SRV01; a short key against a longer tree name does not
                // match.
                if (name.toUpperCase().contains(hostName.toUpperCase())) {
                    ans = true;
                    break;
                 }
            }
        }
        return ans;
    }

    /**
     * No status check here: every selected HOST node counts, built from its node name and domain
     * with the type "HOST".
     */
    private ArrayList<HostInformation> getSelectedHostsFromManagedHostsList() {
        TreePath[] selectedValues = view.getManagedHostsTree().getSelectionPaths();
        ArrayList<HostInformation> hostList = new ArrayList<>();
        if (selectedValues == null) {
            return hostList;
        }
        for (TreePath singlePath: selectedValues) {
            NetworkTreeDataObject selectedItem = (NetworkTreeDataObject)((DefaultMutableTreeNode) singlePath.getLastPathComponent()).getUserObject();
            if (selectedItem.getType() == HOST) {
                hostList.add(new HostInformation(selectedItem.getName(), selectedItem.getDomain(), "HOST"));
            }
        }

        return hostList ;
    }

    /**
     * Asks for a name prefilled with Site1; null or empty input does nothing. A name already used
     * as a site key is refused. Otherwise a READY SITE node is appended to the tree and the site
     * is added to the configuration and stored.
     */
    private void addNewSite() {
        String newSiteName = parentView.showGroupNameInputDialog("Enter new site name:","Add new Site","Site1");
        if ((newSiteName != null) && !newSiteName.equals("")) {

            Configurations conf = confService.getConf();
            // The check is an exact map lookup, so names differing only in case count as different
            // sites.
            if (conf.getManagedSites().get(newSiteName) != null) {
                parentView.showErrorDialog("Site '" + newSiteName + "' already exists , please choose a different name", "Site already exists");
                return ;
            }

            DefaultMutableTreeNode managedHostsTreeRoot = view.getManagedHostsRoot();

            DefaultMutableTreeNode site = new DefaultMutableTreeNode(new NetworkTreeDataObject(
                    newSiteName,
                    READY,
                    SITE,
                    ""));
            // The new node is appended last; site nodes are never re-sorted.
            managedHostsTreeRoot.add(site);
            view.getManagedHostsTree().updateUI();

            Configurations configurations = confService.getConf();
            configurations.addManagedSite(new GroupInformation(newSiteName));
            confService.setConf(configurations);
            return ;
        }
    }

    /**
     * Asks for confirmation, then for each site removes its hosts the way the host menu does,
     * drops the site from the configuration and stores it; the site nodes, with everything under
     * them, leave the tree only after the loop.
     */
    private void removeSelectedSites() {
        ArrayList<String> selectedSites = getSelectedSitesFromManagedHostList();
        if (selectedSites.isEmpty()) {
            parentView.showErrorDialog("No sites selected , please select at least one","No Sites Selected");
            return ;
        }

        if(parentView.showOkCancelDialog("Remove sites :" + selectedSites.toString() + " ?","Confirm sites removal")) {
            Configurations configurations  = confService.getConf();

            for (String siteName : selectedSites) {
                GroupInformation siteInfo = configurations.getSiteByName(siteName);

                // Collects the hosts of the site and of all its nested groups; hostsNodesByName
                // finds their nodes anywhere under this site's node.
                Map<String, HostInformation> siteHosts = configurations.getHostsRecursively(siteInfo);

                // Only the keys matter to hostsNodesByName, so a map of any other type is copied
                // into a HashMap of the needed type.
                HashMap<String, Object> hashMapHosts = (siteHosts instanceof HashMap) ? (HashMap)siteHosts
                        : new HashMap<>(siteHosts);

                // hostsNodesByName builds an ArrayList, so this cast holds.
                ArrayList<DefaultMutableTreeNode> hostNodes = (ArrayList)hostsNodesByName(siteName, hashMapHosts);
                // This call stores the configuration itself and removes the found host nodes
                // before the site node goes.
                removeSelectedHostsFromManagedHosts(hostNodes);

                configurations.removeManagedSite(siteName);
                confService.setConf(configurations);
            }

            updateGuiManagedHostsListRemoveSites(selectedSites);
        }
    }

    /**
     * Looks only at direct children of the root, matching names exactly; matches are inserted at
     * the front, so the result is in reverse child order. The map's values are never read.
     */
    private List<DefaultMutableTreeNode> sitesNodesByNames(DefaultMutableTreeNode managedHostsTreeRoot, HashMap<String, Object> sitesNames) {
        List<DefaultMutableTreeNode> res = new ArrayList<>();

        Enumeration allSiteNodes = managedHostsTreeRoot.children();
        while (allSiteNodes.hasMoreElements()){
            DefaultMutableTreeNode siteNode = (DefaultMutableTreeNode)allSiteNodes.nextElement();
            NetworkTreeDataObject nodeObject = (NetworkTreeDataObject) siteNode.getUserObject();
            if (sitesNames.containsKey(nodeObject.getName())){
                res.add(0, siteNode);
            }
        }

        return res;
    }

    /**
     * The map serves as a name set, and every value in it is null.
     */
    private HashMap<String, Object> buildMapFromList(ArrayList<String> selectedSites) {
        HashMap<String, Object> sitesNames = new HashMap<>();
        for (String selectedSite: selectedSites) {
            sitesNames.put(selectedSite, null);
        }

        return sitesNames;
    }

    private void updateGuiManagedHostsListRemoveSites(ArrayList<String> selectedSites) {
        DefaultMutableTreeNode managedHostsTreeRoot = view.getManagedHostsRoot();
        HashMap<String, Object> sitesToRemoveNames = buildMapFromList(selectedSites);
        List<DefaultMutableTreeNode> sitesToRemove = sitesNodesByNames(managedHostsTreeRoot, sitesToRemoveNames);
        updateGuiManagedHostsListRemoveNodes(sitesToRemove);
    }

    /**
     * removeNodeFromParent notifies the tree model's listeners and removes each node's subtree
     * with it. DefaultTreeModel throws IllegalArgumentException for a node that has no parent, so
     * the same node must not be listed twice.
     */
    private void updateGuiManagedHostsListRemoveNodes(List<DefaultMutableTreeNode> nodesToRemove) {
        DefaultTreeModel treeDataModel = (DefaultTreeModel) view.getManagedHostsTree().getModel();

        nodesToRemove.forEach((node) -> treeDataModel.removeNodeFromParent(node));
        view.getManagedHostsTree().updateUI();
    }

    /**
     * Order matters here: selection check, name prompt, configuration change and store, and only
     * then the tree node, so a failed configuration change leaves the tree as it was.
     */
    private void addNewGroup() {
        DefaultMutableTreeNode selectedNode = null;

        try {
            selectedNode = getSelectedNode();
        } catch (NoItemSelectedException e) {
            parentView.showErrorDialog("You must select a (single) site or group in order to add groups","No site/group is selected");
            logger.debug(e.getMessage());
            return;
        }

        String newGroupName = parentView.showGroupNameInputDialog("Enter new group name:","Add new group","Group1");

        // Cancelled (null) or empty names produce only a debug log entry.
        if (newGroupName == null || newGroupName.equals("")) {
            logger.debug("Add new group (UI): group name is empty.");
            return;
        }

        Configurations configurations = confService.getConf();
        try {

            configurations.addGroup(newGroupName, getNodePath(selectedNode)); // validate that the group does not exists, and that the parent group is not null
            confService.setConf(configurations); // persisting conf

        } catch (NotExistingPathException e) {
            logger.debug(e.getMessage());
            return;
        } catch (GroupAlreadyExistException e) {
            parentView.showErrorDialog("Group '" + newGroupName + "' already exists , please choose a different name","Group already exists");
            return ;
        }

        DefaultMutableTreeNode newGroupNode = new DefaultMutableTreeNode(new NetworkTreeDataObject(
                newGroupName,
                READY,
                GROUP,
                ""));
        // The new group is appended last under its parent, which is then expanded.
        selectedNode.add(newGroupNode);
        view.getManagedHostsTree().expandPath(new TreePath(selectedNode.getPath()));
        view.getManagedHostsTree().updateUI();
    }

    /**
     * Confirms, removes the groups from the configuration, then removes their nodes; the
     * confirmation lists the texts of the selected nodes.
     */
    private void removeSelectedGroups() {
        List<DefaultMutableTreeNode> selectedGroups = getSelectedGroupNodes();
        if (selectedGroups.isEmpty()) {
            parentView.showErrorDialog("No group selected , please select at least one","No Groups Selected");
            return ;
        }

        if(parentView.showOkCancelDialog("Remove group/s :" + selectedGroups.toString() + " ?","Confirm groups removal")){

            // The configuration goes first, since removeGroups reads each node's parent and path,
            // which would be gone once the nodes left the tree.
            removeGroups(selectedGroups);
            updateGuiManagedHostsListRemoveNodes(selectedGroups);
        }
    }

    /**
     * For each group node, every host in it and in its nested groups is removed from the control,
     * then the group is removed from the configuration under its parent's path; the configuration
     * is stored once at the end.
     */
    private void removeGroups(List<DefaultMutableTreeNode> groupNodes) {
        Configurations configurations = confService.getConf();

        for(DefaultMutableTreeNode node : groupNodes) {
            // The parent path addresses the group for removal; the group's own path is used to
            // look it up.
            String[] parentPath = getNodePath((DefaultMutableTreeNode) node.getParent());
            String groupName = ((NetworkTreeDataObject)node.getUserObject()).getName();

            try {
                // If an enclosing group was removed earlier in this loop, the lookup raises
                // NotExistingPathException and the group is skipped with a debug log entry.
                GroupInformation group = configurations.getGroupByPath(getNodePath(node));

                Map<String, HostInformation> groupHosts = configurations.getHostsRecursively(group);

                for(service.conf.HostInformation managedHost : groupHosts.values() ) {

                    logger.info("Remove host: {}", managedHost);
                    // A host the control refuses to drop is only logged; the loop goes on and the
                    // group is still removed from the configuration.
                    if (!managedHostsControl.removeHost(managedHost)){
                        logger.error("The host {} has running task. Can't be removed.", managedHost);
                    }
                }

                configurations.removeManagedGroup(groupName, parentPath);
            } catch (NotExistingPathException e) {
                logger.debug("Remove Group: " + e.getMessage());
            }
        }


        confService.setConf(configurations);
    }

    /**
     * Disables Refresh and queues a reload of the selected Network tree paths; the task enables
     * Refresh again on the event thread when done.
     */
    private void updateGuiDomainHostsList() {

        /* Don't allow button pressing while handling a refresh list event */
        view.getRefreshListButton().setEnabled(false);

        /* Refresh the selected domains in the background */
        TreePath[] selectedDomains = view.getDomainHostsTree().getSelectionPaths();

        // The selection was taken before queuing, so later selection changes do not alter what
        // this refresh touches.
        executorService.execute(new UpdateSpecificDomainHostsTask(selectedDomains));
    }

    /**
     * Orders tree nodes by the names on their NetworkTreeDataObject, using String.compareTo.
     */
    private class NameNodeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            DefaultMutableTreeNode node1 = (DefaultMutableTreeNode) o1;
            DefaultMutableTreeNode node2 = (DefaultMutableTreeNode) o2;
            NetworkTreeDataObject dataObject1 = (NetworkTreeDataObject) node1.getUserObject();
            NetworkTreeDataObject dataObject2 = (NetworkTreeDataObject) node2.getUserObject();

            // Case-sensitive: Zeta sorts before alpha because upper-case letters come first.
            return dataObject1.getName().compareTo(dataObject2.getName());
        }
    }

    /**
     * Re-links a node's children in name order. Nodes are removed and re-added directly, without
     * model events, so callers refresh the tree with updateUI afterwards. Only this one level is
     * sorted.
     */
    private void orderChildren(DefaultMutableTreeNode parent) {
        if (parent == null) {
            return;
        }
        // The children are copied first because removeAllChildren would empty the enumeration
        // being read.
        ArrayList children = Collections.list(parent.children());
        children.sort(new NameNodeComparator());
        parent.removeAllChildren();
        for (Object aChildren : children) {
            parent.add((DefaultMutableTreeNode) aChildren);
        }
    }

    /**
     * Shows the default credentials for editing and, when the returned list differs from a copy
     * taken before the dialog, stores it and restarts. A null or empty result, or no change, keeps
     * everything as it was.
     */
    private void showAndSetDefaultUserPassword(){
        Configurations configuration = confService.getConf();
        List<UserCredentials> defaultUsers = new ArrayList<>();
        try {
            // Any failure to read the defaults leaves an empty list for the dialog.
            defaultUsers = configuration.getCredentials().getDefaultUsers();
        } catch (Exception ignored) {  }
        // The copy is taken before the dialog, so the comparison below sees the values as they
        // were even if the dialog changes the entries it was given.
        List<UserCredentials> originList = cloneList(defaultUsers);
        defaultUsers = parentView.showUserPasswordDialog("Enter default user name and password", defaultUsers);
        if (defaultUsers == null || defaultUsers.isEmpty()) return ;
        // Equality is List.equals, element by element through UserCredentials.equals.
        if (!defaultUsers.equals(originList)) {
            configuration.getCredentials().setDefaultUsers(defaultUsers);
            confService.setConf(configuration);
            restartInstaller();
        }
    }

    /**
     * Copies each entry with the UserCredentials copy constructor, so the new list shares no entry
     * objects with the source.
     */
    private List<UserCredentials> cloneList(List<UserCredentials> defaultUsers) {
        return defaultUsers.stream().map(UserCredentials::new).collect(Collectors.toList());
    }

    /**
     * Tests each host in list order on the executor and writes a status label into the matching
     * row of the dialog.
     */
    private class CheckHostsStatusTask implements Runnable {

        private TestHostsCredentialsDialog dialog;
        private List<HostInformation> selectedHosts;

        CheckHostsStatusTask(TestHostsCredentialsDialog dialog, ArrayList<HostInformation> selectedHosts) {
            this.dialog = dialog;
            this.selectedHosts = selectedHosts;
        }


        /**
         *
         * @param host
         * @return 0 = Ok , 1 = Failed to connect , 2 = Unknown error , 3 = Local host , cant test
         */
        private int testHostCredentials(HostInformation host) {
            HostIPTools hostIPTools = new HostIPTools();
            // A local host is reported as 3 before any credentials are looked up.
            if (hostIPTools.isLocalHost(host.getHostName())) {
                logger.debug("Test credentials on local host is not supported.");
                return 3;
            }
            Configurations configurations = confService.getConf();
            String hostPasswrd, hostUserName, hostOsType;
            try {
                // Either lookup failing returns 2 without contacting the host.
                hostPasswrd = configurations.getAdminPasswordForHost(host);
                hostUserName = configurations.getAdminUserNameForHost(host);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Here it is not possible to determine the OS. Just report that we cannot test it.
                return 2;
            }
            try {
                // Only the results win and linux lead to a verdict; any other OS string falls
                // through to 2.
                hostOsType = HostFingerprintUtils.getOsTypeFromRemoteHost(host.getHostName(), hostUserName, hostPasswrd, "DaletKey.ppk");
            } catch (Exception e) {
                logger.error(e.getMessage(), e);

                // Here it is not possible to determine the OS. Just report that we cannot test it.
                return 2;
            }
            // For Windows, a remote CPU data-width query through WMIC is the real check: a reply
            // containing datawidth, in any case, gives 0, while no such reply or an exception
            // gives 1.
            if (hostOsType.equals("win")) {
                DisInstallerWmic disInstallerWmic = GlobalInjector.getInstance().getInjector().getInstance(DisInstallerWmic.class);
                int ok = 1;
                try {
                    String result = disInstallerWmic.getRemoteHostCPUDataWidth(host.getHostName(), hostUserName, hostPasswrd);
                    if (result !=null && result.toLowerCase().contains("datawidth")) {
                        ok = 0;
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                return ok;
            } else if (hostOsType.equals("linux")) {
                // Linux hosts count as OK once the OS probe has returned, with no further check.
                return 0;
            }
            return 2;
        }

        @Override
        public void run() {
            // Row i of the dialog matches index i of the host list, which is why the dialog is
            // built from the same list.
            for (int i  = 0; i < selectedHosts.size(); i++) {

                // Each row shows CHECKING while its own test runs.
                dialog.updateHostStatus(i, "CHECKING");
                int result = testHostCredentials(selectedHosts.get(i));
                if (result == 0 ) {
                    dialog.updateHostStatus(i, "OK");
                } else if (result == 1) {
                    dialog.updateHostStatus(i, "ERROR");
                } else if (result == 2) {
                    dialog.updateHostStatus(i, "UNKNOWN");
                } else if (result == 3) {
                    dialog.updateHostStatus(i, "LOCALHOST");
                }

            }
        }
    }

    /**
     * The check is queued before the dialog is shown, so the task may start updating rows while
     * the dialog is still being packed and shown.
     */
    private void testUserAndPasswordForSelectedHosts(ArrayList<HostInformation> selectedHosts) {
        TestHostsCredentialsDialog dialog = new TestHostsCredentialsDialog(selectedHosts, confService);
        CheckHostsStatusTask updateHostTask = new CheckHostsStatusTask(dialog, selectedHosts);
        executorService.execute(updateHostTask);

        dialog.pack();
        dialog.setVisible(true);
    }


    /**
     * Builds one credentials list per selected host and decides what to prefill. A single host
     * shows its own list with its name in the title; several hosts show the first list only if
     * every list agrees with it, otherwise an empty dialog. Example: A {admin, svc} and B {admin,
     * svc} prefill {admin, svc}, while B {admin} alone differs in size and gives an empty dialog.
     */
    private void showAndSetHostsUserPassword(List<HostInformation> selectedHosts) {
        if (selectedHosts.isEmpty()) return ;
        Configurations configuration = confService.getConf();

        String title = "Selected Hosts Credentials:";
        List<List<UserCredentials>> users = getUsersFromConfiguration(selectedHosts, configuration);

        List<UserCredentials> defaultUsers = new ArrayList<>();


        // getUsersFromConfiguration adds exactly one list per host, so a size of 1 means a single
        // selected host.
        if (users.size() == 1) {
            HostInformation hostInfo = selectedHosts.get(0);
            title = "Host '" + hostInfo.getHostName() + "' Credentials :";
            defaultUsers = users.get(0);
        } else {
            boolean sameUser = true;
            /* Go over all users, in case they are the same, show the user name and dummy password.
            *  Otherwise leave empty dialog box.
            * */
            for (int i = 1; i < users.size(); i++) {
                // Lists of different lengths differ; two empty lists, as the same empty defaults
                // give, are the same.
                if (users.get(0).size() != users.get(i).size()
                        || !users.get(0).isEmpty() && !users.get(0).get(0).equals(users.get(i).get(0))) {
                    sameUser = false;
                }
                // Only the first two entries are compared.
                if (users.get(0).size() > 1 && users.get(i).size() > 1 && !users.get(0).get(1).equals(users.get(i).get(1))) {
                    sameUser = false;
                }
            }
            if (sameUser) {
                defaultUsers = users.get(0);
            }
        }

        // The credentials entered here are then saved for every selected host alike.
        editAndSaveUserCredentials(title, defaultUsers, selectedHosts, configuration);
    }

    /**
     * For each host, its own machine credentials are used when they exist and are non-empty, else
     * a copy of the default credentials.
     */
    private List<List<UserCredentials>> getUsersFromConfiguration(List<HostInformation> selectedHosts, Configurations configuration) {
        List<List<UserCredentials>> users = new ArrayList<>();
        for (HostInformation hostInfo : selectedHosts) {
            MachineCredential machineCredentials = configuration.getCredentials().getMachineCredential(hostInfo.getHostName(),hostInfo.getDomainName());
            int size = users.size();
            if (machineCredentials != null && !machineCredentials.getUsers().isEmpty()){
                users.add(machineCredentials.getUsers());
            }
            // Comparing the size before and after guarantees exactly one list per host, keeping
            // indexes aligned with selectedHosts.
            if (size == users.size()) {
                users.add(cloneList(configuration.getCredentials().getDefaultUsers()));
            }
        }
        return users;
    }

    /**
     * A null or empty dialog result changes nothing. Otherwise each host gets a new machine
     * credential built from at most the first two entered entries, and the configuration is stored
     * once; unlike the default credentials, no restart follows.
     */
    private void editAndSaveUserCredentials(String title, List<UserCredentials> defaultUsers, List<HostInformation> selectedHosts, Configurations configuration) {
        List<UserCredentials> defUsers = parentView.showUserPasswordDialog(title, defaultUsers);
        if (defUsers == null || defUsers.isEmpty()) return ;

        for (HostInformation hostInfo : selectedHosts) {
            List<UserCredentials> myUsers   = new ArrayList<>();
            // Fresh objects are built per host from name, decrypted password and role, so hosts do
            // not share credential entries.
            myUsers.add(new UserCredentials(defUsers.get(0).getName(), defUsers.get(0).getDecryptedPassword(), defUsers.get(0).getRole()));
            if (defUsers.size() > 1) {
                myUsers.add(new UserCredentials(defUsers.get(1).getName(), defUsers.get(1).getDecryptedPassword(), defUsers.get(1).getRole()));
            }
            configuration.getCredentials().addMachineCredential(new MachineCredential(hostInfo.getHostName(), hostInfo.getDomainName(), myUsers));
        }
        confService.setConf(configuration);
    }

    /**
     * Rebuilds the Network tree: the logon domain first, then every domain it trusts. It runs on
     * the executor thread and hands its changes of the Swing nodes to the event thread.
     */
    private class UpdateDomainHostsTask implements Runnable {

        /**
         * Each step that touches nodes goes through invokeLater, and such steps run in the order
         * queued, so the clear below happens before any domain node is added.
         */
        @Override
        public void run() {
            SwingUtilities.invokeLater(() -> view.getDomainsHostsRoot().setUserObject(new NetworkTreeDataObject(NETWORK_KEY,
                    NetworkTreeDataObjectStatus.SEARCHING,
                    NetworkTreeDataObjectType.UNKNOWN,
                    "")));
            // Only the reference to the root is read here; its user object and children are
            // changed later, on the event thread.
            DefaultMutableTreeNode domainHostsRoot = view.getDomainsHostsRoot();
            SwingUtilities.invokeLater(domainHostsRoot::removeAllChildren);
            List<String> domainsNameList;
            try {
                // A null or empty logon domain raises AuthenticationException into the catch
                // below, which marks the root ERROR.
                String currentDomain = LdapDomainAccess.getCurrentLogonDomainAsDnsStyleName();
                if ((currentDomain == null) || currentDomain.length() == 0) {
                    throw new AuthenticationException("Cannot determine the domain name. You must run this program with a domain user.");
                }
                List<String> domainControllers = NslookupUtil.findAllDcServersOfDomain(currentDomain);
                String adminUserName = Users.getAdminUserName(confService.getConf().getCredentials().getDefaultUsers());
                String adminPassword = Users.getAdminPassword(confService.getConf().getCredentials().getDefaultUsers());
                // Trusted domains are looked up through the logon domain's controllers with the
                // default administrator credentials.
                LdapDomainAccess currentDomainAccess = new LdapDomainAccess(domainControllers, currentDomain, adminUserName, adminPassword);
                domainsNameList = currentDomainAccess.getTrustedDomains();
                // The logon domain is inserted at index 0, so it becomes the first node under
                // Network.
                domainsNameList.add(0, currentDomain);
            } catch (Exception e) {
                // Any failure before the domain loop shows the root in ERROR with no domain nodes
                // and returns; the Refresh button is not enabled on this path.
                SwingUtilities.invokeLater(() -> {
                    view.getDomainsHostsRoot().setUserObject(new NetworkTreeDataObject(NETWORK_KEY,
                            NetworkTreeDataObjectStatus.ERROR,
                            NetworkTreeDataObjectType.UNKNOWN,
                            ""));
                    view.getDomainHostsTree().expandRow(0);
                    view.getDomainHostsTree().updateUI();
                });
                logger.error(e.getMessage(), e);
                return;
            }
            // Add a node for each domain
            for (String domainName : domainsNameList) {
                try {
                    // Each domain is added as PENDING with its controller list and the first
                    // controller as current; a NamingException turns it into an ERROR node
                    // instead.
                    List<String> dcServers = NslookupUtil.findAllDcServersOfDomain(domainName);
                    NetworkTreeDataObject networkTreeDataObject = new NetworkTreeDataObject(domainName,
                            NetworkTreeDataObjectStatus.PENDING,
                            NetworkTreeDataObjectType.DOMAIN,
                            "");
                    networkTreeDataObject.setDcServers(dcServers);
                    // A domain whose DC lookup returns an empty list is shown failed, as one whose
                    // lookup throws.
                    if (dcServers.isEmpty()) {
                        // An empty controller list is thrown as NameNotFoundException, which the
                        // NamingException catch handles.
                        throw new NameNotFoundException("No domain controller found for domain " + domainName);
                    }
                    // Example: a lookup giving {dc1, dc2} makes dc1 current, and the controller
                    // submenu lists both.
                    networkTreeDataObject.setCurrentDcServer(dcServers.get(0));
                    DefaultMutableTreeNode currentNode = new DefaultMutableTreeNode(networkTreeDataObject);
                    SwingUtilities.invokeLater(() -> domainHostsRoot.add(currentNode));
                } catch (NamingException e) {
                    // The ERROR node holds the exception message in its current-controller field,
                    // and its controller list stays unset.
                    logger.warn("Cannot find domain " + domainName + ". " + e.getMessage(), e);
                    NetworkTreeDataObject networkTreeDataObject = new NetworkTreeDataObject(domainName,
                            NetworkTreeDataObjectStatus.ERROR,
                            NetworkTreeDataObjectType.DOMAIN,
                            "");
                    networkTreeDataObject.setCurrentDcServer(e.getMessage());
                    DefaultMutableTreeNode currentNode = new DefaultMutableTreeNode(networkTreeDataObject);
                    SwingUtilities.invokeLater(() -> domainHostsRoot.add(currentNode));
                }
            }
            // Queued after every domain add, so the root turns READY, is expanded and Refresh is
            // enabled only once all domain nodes are in place.
            SwingUtilities.invokeLater(() -> {
                view.getDomainsHostsRoot().setUserObject(new NetworkTreeDataObject(NETWORK_KEY,
                        NetworkTreeDataObjectStatus.READY,
                        NetworkTreeDataObjectType.UNKNOWN,
                        ""));
                view.getDomainHostsTree().expandRow(0); // Expand the network
                view.getDomainHostsTree().updateUI();

                // Allow to press the refresh button again, now that we finished the refresh
                view.getRefreshListButton().setEnabled(true);
            });
        }
    }

    /**
     * Reloads the computers under the given Network tree paths. Each path ending at a DOMAIN node
     * is cleared, set SEARCHING, filled from the directory and set READY; other paths are skipped.
     * Refresh is enabled again at the end.
     */
    private class UpdateSpecificDomainHostsTask implements Runnable {
        private TreePath[] nodesToRefresh;
        private UpdateSpecificDomainHostsTask(TreePath[] nodesToRefresh) {
            // No selection gives null paths, which refresh nothing.
            this.nodesToRefresh = nodesToRefresh == null ? new TreePath[0] : nodesToRefresh;
        }

        /**
         * Finds a direct child of the given type whose name matches case-insensitively, or null
         * when none does.
         */
        private DefaultMutableTreeNode findChildTreeNode(DefaultMutableTreeNode parent,
                                                         NetworkTreeDataObjectType childType,
                                                         String childName) {
            Enumeration childNodes = parent.children();
            while (childNodes.hasMoreElements()) {
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)childNodes.nextElement();
                NetworkTreeDataObject dataObject = (NetworkTreeDataObject) childNode.getUserObject();
                if (dataObject.getType().equals(childType) && dataObject.getName().equalsIgnoreCase(childName)) {
                    return childNode;
                }
            }
            return null;
        }

        /**
         * Runs on the event thread, queued by run. Each OU entry of the computer's distinguished
         * name reuses or creates one OU level below the domain, in the order the RDN list holds
         * them, and the computer becomes a HOST node at the deepest level; other RDN types add no
         * level. Example: RDNs listed as OU=Servers then OU=Lab give domain, Servers, Lab,
         * computer.
         */
        private void buildTreePathFromDomainNodeToComputerNode(DefaultMutableTreeNode domainNode, String domainName, ComputerDirectoryEntry computerDE) {
            DefaultMutableTreeNode currentTreeNode = domainNode;
            for(DistinguishedName.RdnEntry rdnEntry : computerDE.dn.RDNs) {
                if (rdnEntry.rdnType == DistinguishedName.RdnType.OU) {
                    DefaultMutableTreeNode newChildTreeNode = findChildTreeNode(currentTreeNode, OU, rdnEntry.value);
                    if (newChildTreeNode == null) {
                        NetworkTreeDataObject newDataObject = new NetworkTreeDataObject(rdnEntry.value,
                                READY,
                                OU,
                                domainName);
                        newChildTreeNode = new DefaultMutableTreeNode(newDataObject);
                        currentTreeNode.add(newChildTreeNode);
                    }
                    currentTreeNode = newChildTreeNode;
                }
            }
            NetworkTreeDataObject newDataObject = new NetworkTreeDataObject(computerDE.name,
                    READY,
                    HOST,
                    domainName);
            DefaultMutableTreeNode newChildTreeNode = new DefaultMutableTreeNode(newDataObject);
            currentTreeNode.add(newChildTreeNode);
        }

        @Override
        public void run() {
            for(TreePath aNodesToRefresh : nodesToRefresh) {
                // This is the domain
                DefaultMutableTreeNode nodeToRefresh = (DefaultMutableTreeNode) aNodesToRefresh.getLastPathComponent();
                NetworkTreeDataObject dataObject = (NetworkTreeDataObject)nodeToRefresh.getUserObject();
                String domainName = dataObject.getName();

                // Reach AD and add the domain hosts.
                if (dataObject.getType().equals(NetworkTreeDataObjectType.DOMAIN)) {
                    // The SEARCHING object copies only the current controller, not the controller
                    // list.
                    NetworkTreeDataObject searchingDataObject = new NetworkTreeDataObject(domainName,
                            NetworkTreeDataObjectStatus.SEARCHING,
                            NetworkTreeDataObjectType.DOMAIN,
                            "");
                    searchingDataObject.setCurrentDcServer(dataObject.getCurrentDcServer());
                    // The nodes are changed on the event thread, in the order the changes are
                    // handed over.
                    SwingUtilities.invokeLater(() -> {
                        // Clearing runs on the event thread and is queued before any computer node
                        // below.
                        nodeToRefresh.removeAllChildren();
                        nodeToRefresh.setUserObject(searchingDataObject);
                        view.getDomainHostsTree().updateUI();
                    });
                    try {
                        // Credentials stored for the domain take precedence; otherwise the default
                        // administrator name and password are used.
                        DomainCredential domainCredential= confService.getConf().getCredentials().getDomainCredential(domainName);
                        String username, password;
                        if (domainCredential != null) {
                            username = Users.getAdminUserName(domainCredential.getUsers());
                            password = Users.getAdminPassword(domainCredential.getUsers());
                        } else {
                            username = Users.getAdminUserName(confService.getConf().getCredentials().getDefaultUsers());
                            password = Users.getAdminPassword(confService.getConf().getCredentials().getDefaultUsers());
                        }
                        // Only the current controller is queried, which is how the controller
                        // submenu takes effect.
                        LdapDomainAccess domainAccess = new LdapDomainAccess(Collections.singletonList(dataObject.getCurrentDcServer()), domainName, username, password);
                        List<ComputerDirectoryEntry> hostsInDomain = domainAccess.getComputerListFromDomain();
                        for (ComputerDirectoryEntry aHostsInDomain : hostsInDomain) {
                            // One event-thread task per computer, each capturing its own directory
                            // entry.
                            SwingUtilities.invokeLater(() -> buildTreePathFromDomainNodeToComputerNode(nodeToRefresh, domainName, aHostsInDomain));
                        }
                    } catch (Exception e) {
                        // Any failure leaves one <Error browsing domain> child, and the domain is
                        // still marked READY below.
                        SwingUtilities.invokeLater(() -> nodeToRefresh.add(new DefaultMutableTreeNode(new NetworkTreeDataObject("<Error browsing domain>",
                                                                                               ERROR,
                                                                                               UNKNOWN,
                                                                                               ""))));
                    }
                    // The READY object carries the controller list and current controller forward,
                    // so later refreshes and the controller submenu still see them.
                    NetworkTreeDataObject newUserObject = new NetworkTreeDataObject(domainName,
                                                          READY,
                                                          DOMAIN,
                                                          "");
                    newUserObject.setDcServers(dataObject.getDcServers());
                    newUserObject.setCurrentDcServer(dataObject.getCurrentDcServer());
                    // Queued after every computer node, so READY shows only once they are all in
                    // place.
                    SwingUtilities.invokeLater(() -> {
                        nodeToRefresh.setUserObject(newUserObject);
                        view.getDomainHostsTree().updateUI();
                    });
                }
            }
            // Allow to press the refresh button again, now that we finished the refresh
            SwingUtilities.invokeLater(() -> view.getRefreshListButton().setEnabled(true));
        }
    }

    /**
     * Asks in turn for the credentials of each selected READY or PENDING domain and records each
     * answer as that domain's credential; the configuration is stored once after the loop.
     */
    private void showAndSetDomainUserPassword() {
        ArrayList<NetworkTreeDataObject> selectedDomains = getSelectedDomainFromDomainHostList();
        Configurations configuration = confService.getConf();
        for (NetworkTreeDataObject domain : selectedDomains) {
            List<UserCredentials> users = new ArrayList<>();
            try {
                DomainCredential domainCredential = configuration.getCredentials().getDomainCredential(domain.getName());
                // When no credential is stored for the domain, or reading it fails, the dialog
                // starts from an empty list.
                users = domainCredential.getUsers();
            } catch (Exception ignored) { }

            // A stored list of more than two entries is cleared, so the dialog then starts empty.
            if (users.size() > 2) {
                users.clear();
            }
            // The title is built from the domain object's text.
            users = parentView.showUserPasswordDialog("Domain '"+ domain +"' Credentials", users);
            // A cancelled or empty answer for any domain ends the method at once, without reaching
            // the setConf call below.
            if (users == null || users.isEmpty() ) return ;
            configuration.getCredentials().addDomainCredential(new DomainCredential(domain.getName(),users));
        }
        confService.setConf(configuration);
    }
}
