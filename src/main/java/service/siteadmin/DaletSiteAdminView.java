/*
 * Builds the site admin main window: a bold header label above a split pane, with a navigation
 * tree on the left and a tabbed pane of pages on the right whose tab strip is hidden. Each page
 * panel is named with the bracketed path of a tree node, and selecting a node selects the panel
 * whose name matches that path text. The constructor order matters: $$$setupUI$$$ creates the tree
 * first and then the containers, initTabs fills the tabbed pane, and only then is the root page
 * selected. The remaining methods are modal dialogs parented to the main panel, which return null
 * or false on cancel, and progress monitors for adding setup files.
 */
package service.siteadmin;

import com.dalet.util.Pair;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.Utilities.DaletInstallationTypeFileFilter;
import service.conf.HostInformation;
import service.serviceapi.daletconfigurationsservice.DSN;
import service.siteadmin.GuiTabs.DaletInstallerSiteAdminMainPage;
import service.siteadmin.GuiTabs.HostsManagementPage;
import service.siteadmin.GuiTabs.LocalRepositoryPage;
import service.siteadmin.GuiTabs.MainConfigurationPage;
import service.siteadmin.GuiTabs.MainControlPanelPage;
import service.siteadmin.GuiTabs.ManualAddHostDialog;
import service.siteadmin.GuiTabs.NewLogPanel;
import service.siteadmin.GuiTabs.OperationAndStatusPage;
import service.siteadmin.GuiTabs.UserCredentialsDialog;
import service.siteadmin.guiComponents.managedhoststable.ManagedHostsJTable;

import tools.credentials.UserCredentials;

public class DaletSiteAdminView {
    private static final Logger logger = LoggerFactory.getLogger(DaletSiteAdminView.class);
    private JPanel LeftPanel_Tree;
    private JTree tree1;
    private JTabbedPane PageContainer;
    private JPanel mainJPanel;
    private JPanel PageContainerPanel;
    private JLabel UpperLabel;
    /**
     * Holds each monitor opened by showLocalRepositoryAddSetupProgressMonitorBar until
     * removeLocalRepositoryAddSetupProgressMonitorBar closes it.
     */
    private Set<ProgressMonitor> localRepositoryAddSetupProgressMonitorBarSet = new HashSet<>();
    private NewLogPanel NewLogsPanel;
    /**
     * While false, the custom tabbed-pane UI reports a tab area height of -1, so the tab headers
     * take no space.
     */
    private final boolean showTabsHeader = false;
    /**
     * Each row is one branch: its first entry is the branch label and the rest are its leaves.
     * Joined under the root, they must match the panel names set in initTabs. For example, the row
     * "Operations & Status" with the leaf "Logs" gives "[Dalet Installer Site Admin, Operations &
     * Status, Logs]".
     */
    private String[][] treeData = {{"Main configuration", "Hosts Management", "Local repository"},
            {"Operations & Status", "Main Control Panel", "Logs"}};


    private MainConfigurationPage mainConfigurationPage;
    private OperationAndStatusPage operationAndStatusPage;
    private LocalRepositoryPage localRepositoryPage;
    private HostsManagementPage hostsManagementPage;
    private MainControlPanelPage mainControlPanelPage;

    /**
     * The header label and both containers are created in $$$setupUI$$$, and initTabs hands them
     * to the pages, so it must run first.
     */
    protected DaletSiteAdminView(ManagedHostsJTable managedHostsJTable) {
        $$$setupUI$$$();

        initTabs(managedHostsJTable);
        initTabPageUI();
        // Shows the root page at start-up. The text must equal the name given to
        // daletInstallerSiteAdminPanel.
        switchToCorrectTab("[Dalet Installer Site Admin]");
    }

    public NewLogPanel getNewLogsPanel() {
        return NewLogsPanel;
    }

    public HostsManagementPage getHostsManagementPage() {
        return hostsManagementPage;
    }

    public LocalRepositoryPage getLocalRepositoryPage() {
        return localRepositoryPage;
    }

    public MainControlPanelPage getMainControlPanelPage() {
        return mainControlPanelPage;
    }

    /**
     * Every panel added here must be named, because switchToCorrectTab calls getName() on each
     * component. The order of adding does not matter, since pages are found by name and not by
     * index.
     */
    private void initTabs(ManagedHostsJTable managedHostsJTable) {
        //### Log tab content ###
        NewLogsPanel = new NewLogPanel();
        JPanel panel = NewLogsPanel.getLogsPage();
        panel.setName("[Dalet Installer Site Admin, Operations & Status, Logs]");
        PageContainer.add(panel);

        //### MainConfiguration tab content ###
        mainConfigurationPage = new MainConfigurationPage();
        JPanel mainConfigurationPanel = mainConfigurationPage.getMainConfigurationPage();
        mainConfigurationPanel.setName("[Dalet Installer Site Admin, Main configuration]");
        PageContainer.add(mainConfigurationPanel);

        //### DaletInstallerSiteAdminMainPage tab content ###
        DaletInstallerSiteAdminMainPage daletInstallerSiteAdminPage = new DaletInstallerSiteAdminMainPage();
        JPanel daletInstallerSiteAdminPanel = daletInstallerSiteAdminPage.getDaletInstallerSiteAdminPage();
        daletInstallerSiteAdminPanel.setName("[Dalet Installer Site Admin]");
        PageContainer.add(daletInstallerSiteAdminPanel);

        //#### OperationsAndStatus tab content ###
        operationAndStatusPage = new OperationAndStatusPage();
        JPanel operationAndStatusPanel = operationAndStatusPage.getOperationsAndStatusPage();
        operationAndStatusPanel.setName("[Dalet Installer Site Admin, Operations & Status]");
        PageContainer.add(operationAndStatusPanel);

        localRepositoryPage = new LocalRepositoryPage();
        JPanel localRepositoryPanel = localRepositoryPage.getLocalRepositoryPage();
        localRepositoryPanel.setName("[Dalet Installer Site Admin, Main configuration, Local repository]");
        PageContainer.add(localRepositoryPanel);

        // The page gets the shared main panel, page container and header label, all of which must
        // already exist from $$$setupUI$$$.
        hostsManagementPage = new HostsManagementPage(mainJPanel, PageContainerPanel, UpperLabel);
        JPanel hostsManagementPanel = hostsManagementPage.getHostsManagementPage();
        hostsManagementPanel.setName("[Dalet Installer Site Admin, Main configuration, Hosts Management]");
        PageContainer.add(hostsManagementPanel);

        // The managed hosts table comes in from the provider, which takes it from the injector.
        mainControlPanelPage = new MainControlPanelPage(managedHostsJTable, mainJPanel, PageContainerPanel, UpperLabel);
        JPanel mainControlPanelPanel = mainControlPanelPage.getMainControlPanelPage();
        mainControlPanelPanel.setName("[Dalet Installer Site Admin, Operations & Status, Main Control Panel]");
        PageContainer.add(mainControlPanelPanel);
    }

    public JPanel getLeftPanel_Tree() {
        return LeftPanel_Tree;
    }

    public JTree getPageManager() {
        return tree1;
    }

    /**
     * With no icon and no choice list, JOptionPane shows a free text field prefilled with
     * defaultValue. It returns the typed text, or null on cancel or close.
     */
    public String showSimpleInputDialog(String messageString, String dialogHeader, String defaultValue) {
        return (String) JOptionPane.showInputDialog(
                mainJPanel,
                messageString,
                dialogHeader,
                JOptionPane.PLAIN_MESSAGE,
                null,
                null,
                defaultValue);
    }

    public void showErrorDialog(String message, String dialogHeader){
        JOptionPane.showMessageDialog(mainJPanel, message, dialogHeader, JOptionPane.ERROR_MESSAGE);
    }


    public void showInformationDialog(String message, String dialogHeader){
        JOptionPane.showMessageDialog(mainJPanel, message, dialogHeader, JOptionPane.INFORMATION_MESSAGE);
    }

    public String showGroupNameInputDialog(String messageString, String title, String defaultValue) {

       // rejects any text containing a backslash or a slash
       PlainDocument filter = new PlainDocument() {
            @Override
            public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
                if (str.indexOf('\\') == -1 && str.indexOf('/') == -1) {
                    super.insertString(offset, str, attr);
                }
            }
        };

        //create a text field and specify that a document filter
        //should be applied to it
        JTextField nameField = new JTextField();
        nameField.setColumns(30);
        // The document is set before setText, so the default value also passes through the filter.
        nameField.setDocument(filter);
       nameField.setText(defaultValue);

        //create a JOptionPane showing the message and nameField
        //with OK and Cancel buttons
        Object[] message      = {messageString, nameField};
        Object[] options      = {"OK", "Cancel"};
        // Closing the window returns -1, so it falls into the same null result as Cancel, which
        // returns 1.
        int pressedButton = JOptionPane.showOptionDialog(mainJPanel,
                                                        message,
                                                        title,
                                                        JOptionPane.DEFAULT_OPTION,
                                                        JOptionPane.PLAIN_MESSAGE,
                                                        null,
                                                        options,
                                                        nameField);

        //return input if the value for pressedButton is zero
        // which is the value returned when the user presses
        //the first button(the OK button)
        if(pressedButton != 0) //an int other than zero was returned which means
            return null;       //they did not press the ok button
        else
            return nameField.getText();
    }

    /**
     * Returns JOptionPane's YES_OPTION, NO_OPTION, CANCEL_OPTION or CLOSED_OPTION code unchanged,
     * for callers to compare against those constants.
     */
    public int showYesNoCancelDialog(String message, String dialogHeader){
        return JOptionPane.showConfirmDialog(mainJPanel, message, dialogHeader, JOptionPane.YES_NO_CANCEL_OPTION);
    }

    public void showAbout(String revision){
        JOptionPane.showMessageDialog(mainJPanel, "Dalet Installer Ver. "+
                revision + "\n (c) Dalet Digital Media Systems 2021", "About", JOptionPane.INFORMATION_MESSAGE);
    }

    public File displayFileOpenDialog() {
        JFileChooser fc = new JFileChooser();
        DaletInstallationTypeFileFilter filter = new DaletInstallationTypeFileFilter();
        fc.setFileFilter(filter);
        int result = fc.showOpenDialog(mainJPanel);
        // JFileChooser.APPROVE_OPTION and JOptionPane.OK_OPTION are both 0, so only an approved
        // choice returns the file. Cancel or an error gives null.
        if(result == JOptionPane.OK_OPTION) {
            return fc.getSelectedFile();
        }
        return null;
    }

    public List<UserCredentials> showUserPasswordDialog(String message, List<UserCredentials> defaultUsers) {
        UserCredentialsDialog dialog = new UserCredentialsDialog(defaultUsers);
        dialog.setResizable(false);
        dialog.setTitle(message);
        // The dialog is packed before setLocationRelativeTo(null), so it is centred on the screen
        // at its final size. The users are read once setVisible returns.
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        return dialog.getUsers();
    }

    public void showBasicLostDialog(String title, String Message1, String Message2, String[] ListContent){
        JList content = new JList(ListContent);
        // Disabling the list makes it display-only, shown below the two message labels.
        content.setEnabled(false);
        final JComponent[] inputs = new JComponent[] {
                new JLabel(Message1),
                new JLabel (Message2),
                content
        };

        JOptionPane.showMessageDialog(mainJPanel,inputs,title, JOptionPane.PLAIN_MESSAGE);
    }

    public String DisplayClientLicenseKeyDialog(String whatKey, String OldValue) {

        JTextField ClientKey = new JTextField(OldValue);
        final JComponent[] inputs = new JComponent[] {
                new JLabel (whatKey+"license key:" ),
                ClientKey,
        };

        // The key field starts with OldValue. OK returns the field text, while Cancel or closing
        // the window returns null.
        final int result = JOptionPane
                .showConfirmDialog(mainJPanel,
                        inputs,
                        "Enter " + whatKey + " license key:",
                        JOptionPane.OK_CANCEL_OPTION);

        if (result == JOptionPane.OK_OPTION) {
            return ClientKey.getText();
        } else {
            return null;
        }

    }

    /**
     * This is the only driver offered to the DSN dialog's combo box.
     */
    private static String[] getODBCDriverNames() {
        List<String> driverNames = new ArrayList<>();
        driverNames.add("SQL Server Native Client 11.0");
        return driverNames.toArray(new String[0]);
    }



    public Pair<Boolean, DSN> DisplayNewDSNDialog() {
        JTextField DSNName = new JTextField("");
        JTextField server = new JTextField("");
        JTextField database = new JTextField("");
        // A JComboBox built from a non-empty array selects its first item, so getSelectedItem()
        // below has a value even if the user never touches it.
        JComboBox driverName = new JComboBox(getODBCDriverNames());
        JTextField language = new JTextField("English");
        // The language is fixed at "English" and cannot be edited.
        language.setEditable(false);
        JTextField description = new JTextField("");
        JCheckBox trustedConnection = new JCheckBox("");
        JCheckBox OverwriteDSN = new JCheckBox("");
        JCheckBox is64 = new JCheckBox("");
        final JComponent[] inputs = new JComponent[] {
                new JLabel("Overwrite DSN if already exists ?"),
                OverwriteDSN,
                new JLabel ("Is Dalet 64 bit installation ?"),
                is64,
                new JLabel ("DSN name:"),
                DSNName,
                new JLabel ("Server name:" ),
                server,
                new JLabel ("Database name:" ),
                database,
                new JLabel ("Driver name(Compatible with Dalet):"),
                driverName,
                new JLabel ("Language:"),
                language,
                new JLabel ("Use trusted connection:"),
                trustedConnection,
                new JLabel ("Description:"),
                description
        };

        // Returns null on cancel or close. On OK, the pair holds the overwrite flag first and the
        // new DSN second.
        final int selectedOption = JOptionPane
                .showConfirmDialog(mainJPanel,
                        inputs,
                        "Enter DSN Details:",
                        JOptionPane.OK_CANCEL_OPTION);

        if (selectedOption == JOptionPane.OK_OPTION) {
            Pair<Boolean, DSN> returnVal = new Pair<>();
            returnVal.setFirst(OverwriteDSN.isSelected());
            // The DSN constructor takes description, server, trusted flag, database, driver, DSN
            // name, language and 64-bit flag. This order differs from the on-screen order, so any
            // new field must follow the constructor.
            returnVal.setSecond(new DSN(description.getText(),server.getText(),trustedConnection.isSelected(),database.getText(),driverName.getSelectedItem().toString(),DSNName.getText(),language.getText(), is64.isSelected()));
            return returnVal;
        } else {
            return null;
        }

    }

    public ArrayList<HostInformation> showManualAddHostDialog(String message){
        ManualAddHostDialog dialog = new ManualAddHostDialog(mainJPanel, message);
        dialog.setVisible(true);

        // The hosts are read from the dialog after setVisible returns.
        return dialog.getHosts();
    }

    private void initTabPageUI(){
        // Replaces the tabbed pane's look so that pages change only through switchToCorrectTab. A
        // tab area height of -1 hides the tab strip, and a null mouse listener means
        // BasicTabbedPaneUI installs no click handler on the tabs.
        PageContainer.setUI(new BasicTabbedPaneUI() {
            protected int calculateTabAreaHeight(int tabPlacement, int horizRunCount, int maxTabHeight) {
                if(showTabsHeader) return super.calculateTabAreaHeight(tabPlacement, horizRunCount, maxTabHeight);
                return -1;
            }

            protected MouseListener createMouseListener() {
                return null;
            }
        });
    }

    /**
     * Compares names without regard to case and does not stop at the first hit, so if two panels
     * share a name the last one is selected. If no panel matches, a message dialog names the
     * missing page.
     */
    private void switchToCorrectTab(String tabName){
        boolean found = false;
        for (int i = 0; i < PageContainer.getComponentCount(); i++){
            if (PageContainer.getComponentAt(i).getName().equalsIgnoreCase(tabName)){
                PageContainer.setSelectedComponent(PageContainer.getComponentAt(i));
                found = true;
            }
        }

        if(!found)
            JOptionPane.showMessageDialog(mainJPanel, "Sorry , Could not find page :"+tabName);
    }

    private void initTree(){
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Dalet Installer Site Admin");

        // the first entry of each row is the branch, the rest are its leaves
        for (String[] treeNodes:treeData) {
            // For a non-empty row this placeholder is replaced at j == 0 and never added. Only an
            // empty row would add this blank node to the root.
            DefaultMutableTreeNode currentNode = new DefaultMutableTreeNode("");
            for(int j = 0;j < treeNodes.length; j++){
                if(j == 0) {
                    currentNode = new DefaultMutableTreeNode(treeNodes[0]);
                }else{
                    currentNode.add(new DefaultMutableTreeNode(treeNodes[j]));
                }
            }
            root.add(currentNode);
        }
        // tree1 is created here, before $$$setupUI$$$ puts it into the scroll pane. A JTree shows
        // the tree's root node by default.
        tree1 = new JTree(root);

        // The name of a tree branch or the root, for example "[Dalet Installer Site Admin,
        // Operations & Status]", has a matching panel, so every node can be selected. A null new
        // lead path, such as after clearing the selection, leaves the page as it is.
        tree1.addTreeSelectionListener(e -> {
            if (e.getNewLeadSelectionPath() != null) {
                switchToCorrectTab(e.getNewLeadSelectionPath().toString());
            }
        });
        initMainTreeIcons();

    }

    private ImageIcon createImageIcon(String path, String description) {
        return new ImageIcon(getClass().getResource(path), description);
    }

    /**
     * Only leaves get the custom icon. Branches and the root keep the renderer's default icons.
     */
    private void initMainTreeIcons(){
        ImageIcon leafIcon = createImageIcon("/Images/application-default-icon.png","");
        if(leafIcon != null){
            DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
            renderer.setLeafIcon(leafIcon);
            tree1.setCellRenderer(renderer);
        }
    }

    public JPanel getMainGuiJPanel() {
        return mainJPanel;
    }

    /**
     * $$$setupUI$$$ calls this first, so tree1 exists when it is placed in the scroll pane.
     */
    private void createUIComponents() {
        initTree();
    }

    /**
     * Only OK gives true; both Cancel and closing the dialog give false.
     */
    public boolean showOkCancelDialog(String message, String dialogHeader) {
        int res = JOptionPane.showConfirmDialog(mainJPanel, message, dialogHeader, JOptionPane.OK_CANCEL_OPTION);
        return res == JOptionPane.OK_OPTION;
    }

    public ProgressMonitor showLocalRepositoryAddSetupProgressMonitorBar(int setupSize) {
        // Progress runs from 0 to setupSize, so the caller reports progress in the same units.
        // With 1000 ms to pop up, a quick add may finish before any window appears.
        ProgressMonitor monitor = new ProgressMonitor(mainJPanel, "Adding Dalet setup file...", null, 0, setupSize);
        monitor.setMillisToPopup(1000);
        localRepositoryAddSetupProgressMonitorBarSet.add(monitor);
        return monitor;
    }

    public void removeLocalRepositoryAddSetupProgressMonitorBar(ProgressMonitor monitor) {
        // The monitor should be one returned by showLocalRepositoryAddSetupProgressMonitorBar. It
        // is closed and then dropped from the tracking set.
        monitor.close();
        localRepositoryAddSetupProgressMonitorBarSet.remove(monitor);
    }

    /**
     * Builds the component hierarchy and layout of the main panel.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        mainJPanel = new JPanel();
        // This is a two-row, one-column grid: row 0 holds the header label and row 1 the split
        // pane.
        mainJPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainJPanel.setMinimumSize(new Dimension(800, 600));
        mainJPanel.setName("");
        mainJPanel.setPreferredSize(new Dimension(800, 600));
        final JSplitPane splitPane1 = new JSplitPane();
        mainJPanel.add(splitPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null, 0, false));
        LeftPanel_Tree = new JPanel();
        LeftPanel_Tree.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        splitPane1.setLeftComponent(LeftPanel_Tree);
        final JScrollPane scrollPane1 = new JScrollPane();
        LeftPanel_Tree.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(200, -1), null, null, 0, false));
        // This depends on tree1 already built by createUIComponents; otherwise the scroll pane
        // would show nothing.
        scrollPane1.setViewportView(tree1);
        PageContainerPanel = new JPanel();
        PageContainerPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        splitPane1.setRightComponent(PageContainerPanel);
        PageContainer = new JTabbedPane();
        // The GridConstraints sizes are given in the order minimum, preferred and maximum, so the
        // tabbed pane asks for at least 600 by 600.
        PageContainerPanel.add(PageContainer, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(600, 600), new Dimension(200, 200), null, 0, false));
        UpperLabel = new JLabel();
        UpperLabel.setFont(new Font(UpperLabel.getFont().getName(), Font.BOLD, 22));
        UpperLabel.setIcon(new ImageIcon(getClass().getResource("/Images/daletLogo2.png")));
        UpperLabel.setText("Dalet Installer Site Admin");
        mainJPanel.add(UpperLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainJPanel;
    }
}
