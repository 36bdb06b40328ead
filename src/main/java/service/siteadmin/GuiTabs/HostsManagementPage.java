package service.siteadmin.GuiTabs;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;

import service.Utilities.DaletConfigurationFileFilter;
import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObject;
import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectStatus;
import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectType;
import service.siteadmin.guiComponents.managedhoststable.cellrenderers.HostsTreeRenderer;

@SuppressWarnings("ALL")
public class HostsManagementPage {
    private JPanel HostsManagementPage;
    private JButton addHostToManagedHostsListBtn;
    private JButton removeHostToManagedHostsListBtn;
    private JTree managedHostsTree;
    private JTree DomainHostsTree;
    private JButton refreshListButton;
    private JButton CredentialsButton;
    private JButton SiteManagementButton;
    private JPanel HostsPanel;
    private JScrollPane ManagesHostsScrollPane;
    private JToolBar DomainHostsToolBar;
    private JPanel ManagedHostsPanel;
    private JPanel DomainHostsPanel;
    private JButton ExportImportButton;

    private JPanel mainJPanel;
    private JPanel PageContainerPanel;
    private JLabel UpperLabel;

    private DefaultMutableTreeNode domainsHostsRoot;
    private DefaultMutableTreeNode managedHostsRoot;


    public JPanel getHostsManagementPage() {
        return HostsManagementPage;
    }

    public JButton getAddHostToManagedHostsListBtn() {
        return addHostToManagedHostsListBtn;
    }

    public JButton getRemoveHostToManagedHostsListBtn() {
        return removeHostToManagedHostsListBtn;
    }

    public JTree getManagedHostsTree() {
        return managedHostsTree;
    }

    public JTree getDomainHostsTree() {
        return DomainHostsTree;
    }

    public DefaultMutableTreeNode getDomainsHostsRoot() {
        return domainsHostsRoot;
    }

    public DefaultMutableTreeNode getManagedHostsRoot() {
        return managedHostsRoot;
    }

    public JToolBar getDomainHostsToolBar() {
        return DomainHostsToolBar;
    }

    public JScrollPane getManagesHostsScrollPane() {
        return ManagesHostsScrollPane;
    }

    public JPanel getManagedHostsPanel() {
        return ManagedHostsPanel;
    }

    public JPanel getDomainHostsPanel() {
        return DomainHostsPanel;
    }

    public JButton getExportImportButton() {
        return ExportImportButton;
    }

    public JButton getRefreshListButton() {
        return refreshListButton;
    }

    public JButton getCredentialsButton() {
        return CredentialsButton;
    }

    public JButton getSiteManagementButton() {
        return SiteManagementButton;
    }

    public HostsManagementPage(JPanel mainJPanel, JPanel PageContainerPanel, JLabel UpperLabel) {
        this.mainJPanel = mainJPanel;
        this.PageContainerPanel = PageContainerPanel;
        this.UpperLabel = UpperLabel;
    }

    private void createUIComponents() {
        initDomainHostsTree();
        initManagedHostsTree();
    }

    private void initDomainHostsTreeIcons(){
        HostsTreeRenderer renderer = new HostsTreeRenderer();
        DomainHostsTree.setCellRenderer(renderer);
    }

    private void initManagedHostsTreeIcons(){
        HostsTreeRenderer renderer = new HostsTreeRenderer();
        managedHostsTree.setCellRenderer(renderer);
    }

    private void initDomainHostsTree(){
        domainsHostsRoot = new DefaultMutableTreeNode(new NetworkTreeDataObject("Network", NetworkTreeDataObjectStatus.READY, NetworkTreeDataObjectType.UNKNOWN, ""));
        DomainHostsTree = new JTree(domainsHostsRoot);
        initDomainHostsTreeIcons();
    }

    private void initManagedHostsTree(){
        managedHostsRoot = new DefaultMutableTreeNode(new NetworkTreeDataObject("Network", NetworkTreeDataObjectStatus.READY, NetworkTreeDataObjectType.UNKNOWN, ""));
        managedHostsTree = new JTree(managedHostsRoot);
        initManagedHostsTreeIcons();
    }

    private JMenuItem[] createNoVersionsMenuItems(){
        JMenuItem[] returnVal = new JMenuItem[1];
        returnVal[0] = new JMenuItem("No items available");
        returnVal[0].setEnabled(false);
        return returnVal;
    }

    private JMenuItem[] createContextMenuItems(
            ActionListener[] actionListener, String [] menuOptions, Boolean[] enabled){

        if (menuOptions.length>0) {
            JMenuItem[] menuItems = new JMenuItem[menuOptions.length];
            for (int i = 0; i < menuOptions.length; i++) {
                menuItems[i] = new JMenuItem(menuOptions[i]);
                menuItems[i].setEnabled(enabled[i]);
                menuItems[i].addActionListener(actionListener[i]);
            }
            return menuItems;
        }
        else return createNoVersionsMenuItems();
    }

    private JMenuItem[] createContextMenuItems(
            List<ContextMenuElementData> elements) {
        if (!elements.isEmpty()) {
            JMenuItem[] menuItems = new JMenuItem[elements.size()];
            int count=0;
            for(ContextMenuElementData element : elements) {
                if (element.getSubMenu()==null) {
                    menuItems[count] = new JMenuItem(element.getName());
                    menuItems[count].setEnabled(element.isEnabled());
                    menuItems[count].addActionListener(element.getActionListener());
                }
                else {
                    menuItems[count] = new JMenu(element.getName());
                    JMenuItem[] contextMenuItems = createContextMenuItems(element.getSubMenu());
                    for (JMenuItem contextMenuItem : contextMenuItems) {
                        menuItems[count].add(contextMenuItem);
                    }
                }
                count++;
            }
            return menuItems;
        } else return createNoVersionsMenuItems();
    }

    private JPopupMenu createContextJPopupMenu(ActionListener[] actionListeners,
                                               String [] menuOptions,Boolean[] enabled){
        JPopupMenu contextMenu = new JPopupMenu();
        JMenuItem[] menuItems = createContextMenuItems(actionListeners,menuOptions,enabled);
        for (JMenuItem menuItem : menuItems) {
            contextMenu.add(menuItem);
        }
        return  contextMenu;
    }

    private JPopupMenu createContextJPopupMenu(List<ContextMenuElementData> elements){
        JPopupMenu contextMenu = new JPopupMenu();
        JMenuItem[] menuItems = createContextMenuItems(elements);
        for (JMenuItem menuItem : menuItems) {
            contextMenu.add(menuItem);
        }
        return  contextMenu;
    }

    /**
     * return a file descriptor of the configuration file to save (path+name), or null if the dialog was not approved
     */
    public File displayConfigurationFilesSaveDialog(){
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(new File(".."));
        DaletConfigurationFileFilter filter = new DaletConfigurationFileFilter();
        fc.setFileFilter(filter);
        int pressedButton =fc.showSaveDialog(mainJPanel);
        if (pressedButton ==JFileChooser.APPROVE_OPTION) {
            File exportFile = fc.getSelectedFile();
            if (!exportFile.getName().endsWith(".installerConfig")){
                exportFile = new File(exportFile.getAbsolutePath()+".installerConfig");
            }
            return exportFile;
        }
        else return null;
    }

    /**
     * return a file descriptor of the selected configuration file (path+name), or null unless approved
     */
    public File displayConfigurationFilesOpenDialog(){
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(new File(".."));
        FileFilter filter = new DaletConfigurationFileFilter();
        fc.setFileFilter(filter);
        if (fc.showOpenDialog(mainJPanel) == JFileChooser.APPROVE_OPTION) {
            return fc.getSelectedFile();
        }
        else return null;
    }

    public void showSiteManagementContextMenu(List<ContextMenuElementData> elements){
        JPopupMenu menu = createContextJPopupMenu(elements);
        menu.show(mainJPanel,
                (int)(SiteManagementButton.getLocationOnScreen().getX()-mainJPanel.getLocationOnScreen().getX()),
                (int)(SiteManagementButton.getLocationOnScreen().getY()+SiteManagementButton.getHeight()-mainJPanel.getLocationOnScreen().getY()));
    }

    public void showCredentialsMngmntContextMenu(List<ContextMenuElementData> elements){
        JPopupMenu menu = createContextJPopupMenu(elements);
        menu.show(mainJPanel,
                (int)(CredentialsButton.getLocationOnScreen().getX()-mainJPanel.getLocationOnScreen().getX()),
                (int)(CredentialsButton.getLocationOnScreen().getY()+CredentialsButton.getHeight()-mainJPanel.getLocationOnScreen().getY()));
    }

    public void showImportExportContextMenu(ActionListener[] actionListeners,
                                   String [] menuOptions,Boolean[] enabled){
        JPopupMenu menu = createContextJPopupMenu(actionListeners,menuOptions,enabled);
        menu.show(mainJPanel,
                (int)(ExportImportButton.getLocationOnScreen().getX()-mainJPanel.getLocationOnScreen().getX()),
                (int)(ExportImportButton.getLocationOnScreen().getY()+ExportImportButton.getHeight()-mainJPanel.getLocationOnScreen().getY()));
    }

    public void showContextMenuAtPoint(List<ContextMenuElementData> menuOptions, Point AbsolutePointOnScreen) {
        JPopupMenu menu = createContextJPopupMenu(menuOptions);
        menu.show(mainJPanel,
                (int)(AbsolutePointOnScreen.getX()-mainJPanel.getLocationOnScreen().getX()),
                (int)(AbsolutePointOnScreen.getY()-mainJPanel.getLocationOnScreen().getY()));
    }
    {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
        $$$setupUI$$$();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        HostsManagementPage = new JPanel();
        HostsManagementPage.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(HostsManagementPage, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JLabel label1 = new JLabel();
        label1.setFont(new Font(label1.getFont().getName(), Font.BOLD, 22));
        label1.setIcon(new ImageIcon(getClass().getResource("/Images/computer-3.png")));
        label1.setText("Hosts Management");
        HostsManagementPage.add(label1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label2 = new JLabel();
        label2.setText("Use this page to add \\ remove hosts from the list of hosts that the application will manage ");
        HostsManagementPage.add(label2, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(321, 30), null, 0, false));
        HostsPanel = new JPanel();
        HostsPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1));
        HostsManagementPage.add(HostsPanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        HostsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), null));
        addHostToManagedHostsListBtn = new JButton();
        addHostToManagedHostsListBtn.setIcon(new ImageIcon(getClass().getResource("/Images/go-next-4.png")));
        addHostToManagedHostsListBtn.setText("");
        addHostToManagedHostsListBtn.setToolTipText("Add selected host(s)");
        HostsPanel.add(addHostToManagedHostsListBtn, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        DomainHostsPanel = new JPanel();
        DomainHostsPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1));
        HostsPanel.add(DomainHostsPanel, new GridConstraints(0, 0, 4, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(305, 387), null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        DomainHostsPanel.add(scrollPane1, new GridConstraints(2, 0, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(291, 320), null, 0, false));
        scrollPane1.setViewportView(DomainHostsTree);
        DomainHostsToolBar = new JToolBar();
        DomainHostsPanel.add(DomainHostsToolBar, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(291, 20), null, 0, false));
        DomainHostsToolBar.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null));
        refreshListButton = new JButton();
        refreshListButton.setIcon(new ImageIcon(getClass().getResource("/Images/arrow-refresh.png")));
        refreshListButton.setText("Refresh selected domain");
        refreshListButton.setToolTipText("Refresh the list of hosts by re-scanning the domain (fast)");
        DomainHostsToolBar.add(refreshListButton);
        CredentialsButton = new JButton();
        CredentialsButton.setIcon(new ImageIcon(getClass().getResource("/Images/document-encrypt-3.png")));
        CredentialsButton.setText("Credentials");
        CredentialsButton.setToolTipText("Set user and password that the system will use to access remote hosts  \nNOTE: This button change only the selected hosts from the domain list");
        DomainHostsToolBar.add(CredentialsButton);
        final JLabel label3 = new JLabel();
        label3.setFont(new Font(label3.getFont().getName(), Font.BOLD, label3.getFont().getSize()));
        label3.setText("Hosts listed in the domain");
        DomainHostsPanel.add(label3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(291, 14), null, 0, false));
        ManagedHostsPanel = new JPanel();
        ManagedHostsPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1));
        HostsPanel.add(ManagedHostsPanel, new GridConstraints(0, 2, 4, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        ManagesHostsScrollPane = new JScrollPane();
        ManagedHostsPanel.add(ManagesHostsScrollPane, new GridConstraints(2, 0, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(281, 320), null, 0, false));
        ManagesHostsScrollPane.setViewportView(managedHostsTree);
        final JToolBar toolBar1 = new JToolBar();
        ManagedHostsPanel.add(toolBar1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(281, 20), null, 0, false));
        toolBar1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null));
        SiteManagementButton = new JButton();
        SiteManagementButton.setHideActionText(false);
        SiteManagementButton.setHorizontalAlignment(2);
        SiteManagementButton.setIcon(new ImageIcon(getClass().getResource("/Images/network-local-Arrow-down.png")));
        SiteManagementButton.setText("Site Management");
        SiteManagementButton.setToolTipText("Add or remove Site");
        toolBar1.add(SiteManagementButton);
        ExportImportButton = new JButton();
        ExportImportButton.setIcon(new ImageIcon(getClass().getResource("/Images/media-floppy-4-Dropdown.png")));
        ExportImportButton.setText("Export \\ Import");
        toolBar1.add(ExportImportButton);
        final JLabel label4 = new JLabel();
        label4.setFont(new Font(label4.getFont().getName(), Font.BOLD, label4.getFont().getSize()));
        label4.setText("Hosts managed by the application");
        ManagedHostsPanel.add(label4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(281, 14), null, 0, false));
        removeHostToManagedHostsListBtn = new JButton();
        removeHostToManagedHostsListBtn.setIcon(new ImageIcon(getClass().getResource("/Images/go-previous-4.png")));
        removeHostToManagedHostsListBtn.setText("");
        removeHostToManagedHostsListBtn.setToolTipText("Remove selected host(s)");
        HostsPanel.add(removeHostToManagedHostsListBtn, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }
}
