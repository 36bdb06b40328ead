/*
 * Builds the main control page around a hosts table that the caller supplies, and hands its
 * buttons and menu items out through getters so that other code can attach the actions. A ribbon
 * of four buttons picks which one of four operation toolbars is visible and marks the chosen one
 * in bold. The filter text box replaces the table sorter's row filter. Every model change or
 * filter change re-runs the logic that hides version columns with no values in the visible rows.
 * Clicks on the table either open a popup of host and version operations or write a styled summary
 * of the clicked cell into the right-hand text pane. The constructor has to run the layout setup
 * before it wires anything, because every widget field is created there.
 */
package service.siteadmin.GuiTabs;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import notifications.disconnectionstatus.DisConnectionStatus;
import notifications.installationdata.InstallationState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.Utilities.ManagedHostRowFilter;
import service.serviceapi.InstallationConfigurationState;
import service.siteadmin.guiComponents.managedhoststable.ManagedHostsTableDataModel;
import service.siteadmin.sitecontroller.managedhost.data.InstallationStateReport;

import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.BinaryFileDescriptor;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.InstallationFilesRevisionsReport;
import tools.dalletinstallationinfofileutils.versioninfo.InstallationRevisionsReports.JavaModuleDescriptor;

/**
 * handles all Graphical user Interface events from the main control panel page and send notefications to callers
 * about these events
 */
public class MainControlPanelPage {
    /**
     * Shared by all instances; it is used only to trace popup cell coordinates and to report
     * failed inserts into the summary.
     */
    private static final Logger logger = LoggerFactory.getLogger(MainControlPanelPage.class);
    /**
     * Root panel of the page, returned by getMainControlPanelPage; it shares its name with the
     * class, so code inside the class reaches it only through this field.
     */
    private JPanel MainControlPanelPage;
    private JTable                        statusAndOperationsTable;
    private JLabel                        mainControlPanelLabel;
    private JToolBar                      DISOperationsToolBar;
    /**
     * The table's own model, cast once in the constructor; version columns, host names and summary
     * values are all read from it using model indices.
     */
    private ManagedHostsTableDataModel    tableModel;
    private JButton RefreshHostsButton;
    private JButton refreshSelectedDISButton;
    private JButton startDISButton;
    private JButton stopDISButton;
    private JButton updateDISButton;

    private JButton stopDaletButton;
    private JButton startDaletButton;
    private JButton setActiveVersionButton;
    private JButton addVersionButton;
    private JButton removeVersionButton;
    private JButton configureVersionButton;
    private JTextPane VersionSummeryList;
    private JScrollPane VersionSummeryListScrollPane;
    private JSplitPane MainControlPanelSplitPane;
    private JPanel SplitPanelJPanel;
    private JToolBar filterToolbar;
    private JTextField txtFilter;
    private JToolBar AdvancedJToolBar;
    private JToolBar MainRibbonJToolBar;
    private JButton DISOperationsButton;
    private JButton daletOperationsButton;
    private JButton advancedButton;
    private JToolBar DaletOperationsToolBar;
    private JButton createDSNOnRemoteButton;
    private JButton setServerLicenseKeyButton;
    private JButton setDispatchServerLicenseButton;
    private JButton SetOneCutLicenseButton;
    private JButton SetWebServiceLicenseButton;
    private JButton modulesDeploymentButton;
    private JToolBar ModulesDistributionJToolBar;
    private JButton setApplicationServersDistributionButton;
    private JButton setDaletPlusClientPluginsDistributionButton;
    private JButton setClientLicenseKeyButton;
    private JButton startNSClientButton;
    private JCheckBox checkBoxAllJava;

    private JMenuItem startDisContextMenuItem;
    private JMenuItem stopDaletContextMenuItem;
    private JMenuItem startDaletContextMenuItem;
    private JMenu DaletSubContextMenu;
    private JMenuItem updateDisContextMenuItem;
    private JMenuItem stopDisContextMenuItem;
    private JMenuItem reconnectToDisContextMenuItem;
    private JPanel mainJPanel;
    private JPanel PageContainerPanel;
    private JLabel UpperLabel;

    /**
     * These four styles are registered on the current summary document and are rebuilt every time
     * that document is replaced, so they are never reused across documents.
     */
    private MutableAttributeSet regularStyle;
    /**
     * Current document of the summary pane; each cell summary swaps in a fresh document and
     * reassigns this field.
     */
    private StyledDocument doc;
    private Style boldStyle;
    /**
     * Platform line break taken from the system property, appended to each summary line so the
     * pane breaks lines the way the host system does.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private Style greenStyle;
    private Style redStyle;
    /**
     * Built over tableModel and installed on the table, so the table's row indices are view
     * indices that must be converted before the model is used.
     */
    private TableRowSorter<ManagedHostsTableDataModel> sorter;

    /**
     * Passed to setMaxItems on the two scrolling popups (add version and copy configuration); the
     * flat popups built by createContextJPopupMenu take no such cap.
     */
    private final int MAX_VERSIONS_SCROLLED = 15; // maximum dalet versions that will be scrolled
    // at dynamic context menu (and not complete menu)

    public MainControlPanelPage(JTable managedHostsJTable, JPanel mainJPanel, JPanel PageContainerPanel,
                                JLabel UpperLabel) {
        // Must be assigned before the layout setup runs, because that setup adds the mouse
        // listener to this table and places it in the scroll pane.
        this.statusAndOperationsTable = managedHostsJTable;

        // The cast fails with a ClassCastException if the table was built with any other model
        // type, so callers must construct the table with a ManagedHostsTableDataModel.
        this.tableModel = (ManagedHostsTableDataModel) statusAndOperationsTable.getModel();
        // Any insert, update or delete in the model re-checks which version columns should be
        // collapsed, so new host data can reveal or hide columns without further calls.
        tableModel.addTableModelListener(e -> hideUnusedVersion());

        this.sorter = new TableRowSorter<>(tableModel);
        statusAndOperationsTable.setRowSorter(sorter);
        // Stopping users from dragging columns keeps view column order equal to model order, which
        // hideUnusedVersion and the fixed three-column offset depend on.
        statusAndOperationsTable.getTableHeader().setReorderingAllowed(false);
        // Creates every widget field; txtFilter, the toolbars and the ribbon buttons are null
        // until this returns, so the steps below must follow it.
        $$$setupUI$$$();
        // These three are used only to compute where the version popups appear; they are stored
        // after setup because the setup never reads them.
        this.mainJPanel = mainJPanel;
        this.PageContainerPanel = PageContainerPanel;
        this.UpperLabel = UpperLabel;
        // The context menu items must exist before createContextMenu or
        // updateVersionRelatedContextMenu is called, since both add these same instances.
        this.initContextMenuItems();
        // Runs after setup because it registers listeners on ribbon buttons that the setup
        // creates.
        this.initAutomaticShowHide();
        // All three document events route to the same handler, so typing, deleting and attribute
        // changes each rebuild the row filter.
        txtFilter.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onFilterTextChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                onFilterTextChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                onFilterTextChanged();
            }
        });
        checkBoxAllJava.addChangeListener(changeEvent -> {
        });
    }

    /**
     * Sets the starting toolbar visibility and wires the four ribbon buttons. Each handler shows
     * exactly one toolbar, hides the other three, and resets the ribbon fonts so that only the
     * pressed button is bold.
     */
    private void initAutomaticShowHide() {
        AdvancedJToolBar.setVisible(false);
        DISOperationsToolBar.setVisible(false);
        // The operations toolbar starts visible, which matches the bold font that the setup gives
        // daletOperationsButton, so the ribbon highlight is correct before any click.
        DaletOperationsToolBar.setVisible(true);
        ModulesDistributionJToolBar.setVisible(false);

        // Modules Deployment shows ModulesDistributionJToolBar, whose three buttons anchor the
        // distribution popups.
        modulesDeploymentButton.addActionListener(e -> {
            AdvancedJToolBar.setVisible(false);
            DISOperationsToolBar.setVisible(false);
            DaletOperationsToolBar.setVisible(false);
            ModulesDistributionJToolBar.setVisible(true);

            // Both fonts take their face and size
            // from DISOperationsButton, so all four ribbon buttons share that face, and the bold
            // one marks the visible toolbar.
            Font bold = new Font(DISOperationsButton.getFont().getName(), Font.BOLD,
                    DISOperationsButton.getFont().getSize());
            Font regular = new Font(DISOperationsButton.getFont().getName(), Font.PLAIN,
                    DISOperationsButton.getFont().getSize());

            DISOperationsButton.setFont(regular);
            daletOperationsButton.setFont(regular);
            advancedButton.setFont(regular);
            modulesDeploymentButton.setFont(bold);
        });
        // The button labelled Licensing shows AdvancedJToolBar, which holds the license key
        // buttons and the remote DSN button.
        advancedButton.addActionListener(e -> {
            AdvancedJToolBar.setVisible(true);
            DISOperationsToolBar.setVisible(false);
            DaletOperationsToolBar.setVisible(false);
            ModulesDistributionJToolBar.setVisible(false);

            // Same derivation as in the other handlers: face and size come from
            // DISOperationsButton and only the style changes.
            Font bold = new Font(DISOperationsButton.getFont().getName(), Font.BOLD,
                    DISOperationsButton.getFont().getSize());
            Font regular = new Font(DISOperationsButton.getFont().getName(), Font.PLAIN,
                    DISOperationsButton.getFont().getSize());

            DISOperationsButton.setFont(regular);
            daletOperationsButton.setFont(regular);
            advancedButton.setFont(bold);
            modulesDeploymentButton.setFont(regular);

        });

        // Shows the toolbar with refresh, start, stop and update for the selected hosts.
        DISOperationsButton.addActionListener(e -> {
            AdvancedJToolBar.setVisible(false);
            DISOperationsToolBar.setVisible(true);
            DaletOperationsToolBar.setVisible(false);
            ModulesDistributionJToolBar.setVisible(false);

            Font bold = new Font(DISOperationsButton.getFont().getName(), Font.BOLD,
                    DISOperationsButton.getFont().getSize());
            Font regular = new Font(DISOperationsButton.getFont().getName(), Font.PLAIN,
                    DISOperationsButton.getFont().getSize());

            DISOperationsButton.setFont(bold);
            daletOperationsButton.setFont(regular);
            advancedButton.setFont(regular);
            modulesDeploymentButton.setFont(regular);
        });

        // Shows the version toolbar again; this is the same state the page opens in.
        daletOperationsButton.addActionListener(e -> {
            AdvancedJToolBar.setVisible(false);
            DISOperationsToolBar.setVisible(false);
            DaletOperationsToolBar.setVisible(true);
            ModulesDistributionJToolBar.setVisible(false);

            Font bold = new Font(DISOperationsButton.getFont().getName(), Font.BOLD,
                    DISOperationsButton.getFont().getSize());
            Font regular = new Font(DISOperationsButton.getFont().getName(), Font.PLAIN,
                    DISOperationsButton.getFont().getSize());

            DISOperationsButton.setFont(regular);
            daletOperationsButton.setFont(bold);
            advancedButton.setFont(regular);
            modulesDeploymentButton.setFont(regular);
        });
    }

    /**
     * Creates the table's context menu items exactly once; their listeners are attached by outside
     * code through the getters, so they must survive every menu rebuild and are never recreated.
     */
    private void initContextMenuItems() {
        startDisContextMenuItem = new JMenuItem("Start selected DIS");
        stopDaletContextMenuItem = new JMenuItem("Stop Dalet");
        startDaletContextMenuItem = new JMenuItem("Start Dalet");
        // This submenu is emptied and refilled by updateVersionRelatedContextMenu, and stays empty
        // until that method is first called.
        DaletSubContextMenu = new JMenu("Dalet Operations");
        updateDisContextMenuItem = new JMenuItem("Update DIS on selected hosts");
        stopDisContextMenuItem = new JMenuItem("Stop selected DIS");
        reconnectToDisContextMenuItem = new JMenuItem("Refresh selected DIS");
    }

    /**
     * Returns the live submenu; anything added to it from outside is dropped on the next
     * updateVersionRelatedContextMenu call, which starts with removeAll.
     */
    public JMenu getDaletSubContextMenu() {
        return DaletSubContextMenu;
    }

    public JMenuItem getUpdateDisContextMenuItem() {
        return updateDisContextMenuItem;
    }

    public JMenuItem getStopDisContextMenuItem() {
        return stopDisContextMenuItem;
    }

    public JMenuItem getReconnectToDisContextMenuItem() {
        return reconnectToDisContextMenuItem;
    }

    /**
     * Returns the inner panel; the wrapper panel built in setup is not kept, so adding this panel
     * to another container moves it out of that wrapper.
     */
    public JPanel getMainControlPanelPage() {
        return MainControlPanelPage;
    }

    public JMenuItem getStartDisContextMenuItem() {
        return startDisContextMenuItem;
    }

    public JMenuItem getStopDaletContextMenuItem() {
        return stopDaletContextMenuItem;
    }

    public JMenuItem getStartDaletContextMenuItem() {
        return startDaletContextMenuItem;
    }

    public JTable getStatusAndOperationsTable() {
        return statusAndOperationsTable;
    }

    /**
     * The button labelled Refresh ALL, as opposed to refreshSelectedDISButton, which acts on the
     * selection.
     */
    public JButton getRefreshHostsButton() {
        return RefreshHostsButton;
    }

    public JButton getRefreshSelectedDISButton() {
        return refreshSelectedDISButton;
    }

    public JButton getStartDISButton() {
        return startDISButton;
    }

    public JButton getStopDISButton() {
        return stopDISButton;
    }

    public JButton getUpdateDISButton() {
        return updateDISButton;
    }

    public JButton getStopDaletButton() {
        return stopDaletButton;
    }

    public JButton getCreateDSNOnRemoteButton() { return createDSNOnRemoteButton; }

    /**
     * Returns setClientLicenseKeyButton, the first button on the licensing toolbar.
     */
    public JButton getConfigureClientLicenseButton() { return setClientLicenseKeyButton; }

    public JButton getSetServerLicenseKeyButton() {return setServerLicenseKeyButton;}

    public JButton getSetApplicationServersDistributionButton() { return setApplicationServersDistributionButton; }

    public JButton getSetDaletPlusClientPluginsDistributionButton() { return setDaletPlusClientPluginsDistributionButton; }

    public JButton getSetOneCutLicenseButton() { return SetOneCutLicenseButton; }

    public JButton getSetWebServiceLicenseButton() { return SetWebServiceLicenseButton; }

    public JButton getSetDispatchServerLicenseButton() {return setDispatchServerLicenseButton;}

    public JButton getStartDaletButton() {
        return startDaletButton;
    }

    public JButton getSetActiveVersionButton() {
        return setActiveVersionButton;
    }

    public JButton getAddVersionButton() {
        return addVersionButton;
    }

    public JButton getRemoveVersionButton() {
        return removeVersionButton;
    }

    public JButton getConfigureVersionButton() {
        return configureVersionButton;
    }

    /**
     * 
     * @return names of all hosts selected at selected hosts table view
     */
    public Set<String> getSelectedHostsFromMangedHostsTable(boolean markAsPending) {
        // Gets view indices of the selected rows; with an empty selection the array is empty and
        // an empty result comes back.
        int selectedRows[] = statusAndOperationsTable.getSelectedRows();
        for (int index = 0; index < selectedRows.length; index++) {
            // Overwrites each view index with its model index, because sorting and filtering
            // reorder the view. For example, if the filter hides model rows 0 and 1, view row 0 is
            // model row 2.
            selectedRows[index] = statusAndOperationsTable.convertRowIndexToModel(selectedRows[index]);
            // When requested, each host's status is set to PENDING in the model before the names
            // are collected, which fires a model change and so re-runs the column hiding.
            if (markAsPending)
                tableModel.updateDisConnectionStatus(tableModel.getHostName(selectedRows[index]),DisConnectionStatus.PENDING);
        }
        return tableModel.getHostNames(selectedRows);
    }

    public void showConfigureVersionSelectionContextMenu(ActionListener configureVersionActionListener,
            String[] versionList) {
        // Arrays.sort sorts the caller's array in place, so the caller sees it reordered; every
        // show method below does the same.
        Arrays.sort(versionList);
        // Builds the two-level menu, first version then copy source, in a scrolling popup capped
        // at MAX_VERSIONS_SCROLLED visible items.
        JScrollPopupMenu menu = createContextJPopupMenuForTwoVersions(configureVersionActionListener, versionList, "Copy configuration from");
        menu.adjustWidth();
        // Coordinates are relative to mainJPanel, the component the popup is shown on, so the
        // button's offset inside PageContainerPanel is added to that panel's own offset.
        int x = PageContainerPanel.getX() + configureVersionButton.getX();
        // The vertical offset sums the upper label height and the container and toolbar offsets,
        // plus height*2 - height/2 of the button under integer division. For a 28 px button that
        // is 56 - 14 = 42; for 29 px it is 58 - 14 = 44.
        int y = UpperLabel.getHeight() +  PageContainerPanel.getY() + DaletOperationsToolBar.getY() +configureVersionButton.getY() +
                            (configureVersionButton.getHeight()*2 - configureVersionButton.getHeight()/2);
        menu.show(mainJPanel,x,y);
    }

    public void showAddDaletVersionContextMenu(ActionListener addVersionActionListener, ActionListener addVersionAndConfigureActionListener,
                                                String VersionList[], String[] existingVersions) {
        // Sorts the available versions in place; the existing versions are sorted later, inside
        // createAddVersionSubMenus.
        Arrays.sort(VersionList);
        JScrollPopupMenu menu = createContextJPopupMenuForAddVersion(addVersionActionListener, addVersionAndConfigureActionListener, VersionList,
                                                existingVersions);
        // Uses the same placement formula as the configure popup, anchored on addVersionButton,
        // which sits on DaletOperationsToolBar, so that toolbar's y offset is added.
        menu.show(mainJPanel, PageContainerPanel.getX() + addVersionButton.getX(),
                UpperLabel.getHeight() +  PageContainerPanel.getY() + DaletOperationsToolBar.getY() +addVersionButton.getY() +
                            (addVersionButton.getHeight()*2 - addVersionButton.getHeight()/2));
    }

    /*Set context menu on Remove Version related options*/
    public void showRemoveVersionSelectionContextMenu(ActionListener removeVersionActionListener, String VersionList[]) {
        Arrays.sort(VersionList);
        JPopupMenu menu = createContextJPopupMenu(removeVersionActionListener, VersionList);
        menu.show(mainJPanel, PageContainerPanel.getX() + removeVersionButton.getX(),
                UpperLabel.getHeight() +  PageContainerPanel.getY() + DaletOperationsToolBar.getY()+removeVersionButton.getY()+
                (removeVersionButton.getHeight()*2 - removeVersionButton.getHeight()/2));
    }

    /**
     * Same flat menu and placement, anchored on setActiveVersionButton in the operations toolbar.
     */
    public void showSetVersionSelectionContextMenu(ActionListener setDaletVersionActionListener, String VersionList[]) {
        Arrays.sort(VersionList);
        JPopupMenu menu = createContextJPopupMenu(setDaletVersionActionListener, VersionList);
        menu.show(mainJPanel, PageContainerPanel.getX() + this.setActiveVersionButton.getX(),
                UpperLabel.getHeight() +  PageContainerPanel.getY() +  DaletOperationsToolBar.getY() + this.setActiveVersionButton.getY()+
                        (setActiveVersionButton.getHeight()*2 - setActiveVersionButton.getHeight()/2));
    }

    /**
     * The license popups anchor on buttons in AdvancedJToolBar, so that toolbar's y offset
     * replaces the operations toolbar's offset used by the version popups.
     */
    public void showSetClientLicenseSelectionContextMenu(ActionListener setClientLicenseKeyActionListener, String VersionList[]) {
        Arrays.sort(VersionList);
        JPopupMenu menu = createContextJPopupMenu(setClientLicenseKeyActionListener, VersionList);
        int x = PageContainerPanel.getX() + this.setClientLicenseKeyButton.getX();
        // Same 1.5 button heights below the button's top as the other popups, computed with
        // integer division.
        int y = UpperLabel.getHeight() +  PageContainerPanel.getY() +  AdvancedJToolBar.getY() + this.setClientLicenseKeyButton.getY()+
                        (setClientLicenseKeyButton.getHeight()*2 - setClientLicenseKeyButton.getHeight()/2);
        menu.show(mainJPanel,x,y);
    }

    /**
     * Flat version list anchored on setServerLicenseKeyButton; choosing an item fires the given
     * listener with that item's text.
     */
    public void showSetServerLicenseSelectionContextMenu(ActionListener setServerLicenseKeyActionListener, String VersionList[]) {
        Arrays.sort(VersionList);
        JPopupMenu menu = createContextJPopupMenu(setServerLicenseKeyActionListener, VersionList);
        menu.show(mainJPanel, PageContainerPanel.getX() + this.setServerLicenseKeyButton.getX(),
                UpperLabel.getHeight() +  PageContainerPanel.getY() + AdvancedJToolBar.getY() +this.setServerLicenseKeyButton.getY()+
                        (setServerLicenseKeyButton.getHeight()*2 - setServerLicenseKeyButton.getHeight()/2));
    }

    /**
     * Flat version list anchored on SetOneCutLicenseButton in the licensing toolbar.
     */
    public void showSetOneCutLicenseSelectionContextMenu(ActionListener setOneCutLicenseKeyActionListener, String VersionList[]) {
        Arrays.sort(VersionList);
        JPopupMenu menu = createContextJPopupMenu(setOneCutLicenseKeyActionListener, VersionList);
        menu.show(mainJPanel, PageContainerPanel.getX() + this.SetOneCutLicenseButton.getX(),
                UpperLabel.getHeight() +  PageContainerPanel.getY() + AdvancedJToolBar.getY() +this.SetOneCutLicenseButton.getY()+
                        (SetOneCutLicenseButton.getHeight()*2 - SetOneCutLicenseButton.getHeight()/2));
    }

    /**
     * Flat version list anchored on SetWebServiceLicenseButton in the licensing toolbar.
     */
    public void showSetWebServiceLicenseSelectionContextMenu(ActionListener setWebServiceLicenseKeyActionListener, String VersionList[]) {
        Arrays.sort(VersionList);
        JPopupMenu menu = createContextJPopupMenu(setWebServiceLicenseKeyActionListener, VersionList);
        menu.show(mainJPanel, PageContainerPanel.getX() + this.SetWebServiceLicenseButton.getX(),
                UpperLabel.getHeight() +  PageContainerPanel.getY() + AdvancedJToolBar.getY() +this.SetWebServiceLicenseButton.getY()+
                        (SetWebServiceLicenseButton.getHeight()*2 - SetWebServiceLicenseButton.getHeight()/2));
    }

    /**
     * Flat version list anchored on setDispatchServerLicenseButton in the licensing toolbar.
     */
    public void showSetDispatchServerLicenseSelectionContextMenu(ActionListener setDispatchServerLicenseKeyActionListener, String VersionList[]) {
        Arrays.sort(VersionList);
        JPopupMenu menu = createContextJPopupMenu(setDispatchServerLicenseKeyActionListener, VersionList);
        menu.show(mainJPanel, PageContainerPanel.getX() + this.setDispatchServerLicenseButton.getX(),
                UpperLabel.getHeight() +  PageContainerPanel.getY() + AdvancedJToolBar.getY() +this.setDispatchServerLicenseButton.getY()+
                        (setDispatchServerLicenseButton.getHeight()*2 - setDispatchServerLicenseButton.getHeight()/2));
    }

    /**
     * The distribution popups anchor on buttons in ModulesDistributionJToolBar and add that
     * toolbar's y offset.
     */
    public void showSetApplicationServersDistributionContextMenu(ActionListener setApplicationServersDistributionActionListener, String versionList[]){
        Arrays.sort(versionList);
        JPopupMenu menu = createContextJPopupMenu(setApplicationServersDistributionActionListener, versionList);
        menu.show(mainJPanel, PageContainerPanel.getX() + this.setApplicationServersDistributionButton.getX(),
                UpperLabel.getHeight() +  PageContainerPanel.getY() + ModulesDistributionJToolBar.getY() +this.setApplicationServersDistributionButton.getY()+
                        (setApplicationServersDistributionButton.getHeight()*2 - setApplicationServersDistributionButton.getHeight()/2));
    }

    /**
     * Flat version list anchored on setDaletPlusClientPluginsDistributionButton.
     */
    public void showSetClientPluginsDistributionContextMenu(ActionListener setClientPluginsDistributionActionListener, String versionList[]){
        Arrays.sort(versionList);
        JPopupMenu menu = createContextJPopupMenu(setClientPluginsDistributionActionListener, versionList);
        menu.show(mainJPanel, PageContainerPanel.getX() + this.setDaletPlusClientPluginsDistributionButton.getX(),
                UpperLabel.getHeight() +  PageContainerPanel.getY() + ModulesDistributionJToolBar.getY() +this.setDaletPlusClientPluginsDistributionButton.getY()+
                        (setDaletPlusClientPluginsDistributionButton.getHeight()*2 - setDaletPlusClientPluginsDistributionButton.getHeight()/2));
    }

    /**
     * Anchored on startNSClientButton, the third button of the distribution toolbar.
     */
    public void showSetDashbordPluginsDistributionContextMenu(ActionListener setDashboardPluginsDistributionActionListener, String versionList[]){
        Arrays.sort(versionList);
        JPopupMenu menu = createContextJPopupMenu(setDashboardPluginsDistributionActionListener, versionList);
        menu.show(mainJPanel, PageContainerPanel.getX() + this.startNSClientButton.getX(),
                UpperLabel.getHeight() +  PageContainerPanel.getY() + ModulesDistributionJToolBar.getY() +this.startNSClientButton.getY()+
                        (startNSClientButton.getHeight()*2 - startNSClientButton.getHeight()/2));
    }


    /**
     * Builds a new popup on every right-click, but it reuses the persistent menu items. A Swing
     * component can have only one parent, so each add moves the item out of the previous popup
     * instead of copying it.
     */
    public JPopupMenu createContextMenu(int row, int col) {
        JPopupMenu contextMenu = new JPopupMenu();
        JMenu disSubContextMenu = new JMenu("DIS Operations");
        disSubContextMenu.add(this.startDisContextMenuItem);
        disSubContextMenu.add(this.stopDisContextMenuItem);
        disSubContextMenu.add(this.updateDisContextMenuItem);
        disSubContextMenu.add(this.reconnectToDisContextMenuItem);
        contextMenu.add(disSubContextMenu);
        // The version submenu shows whatever updateVersionRelatedContextMenu last placed in it;
        // before the first call it is an empty submenu.
        contextMenu.add(DaletSubContextMenu);

        // The clicked cell only reaches the log; the menu contents are the same for every row and
        // column.
        logger.debug("row,col : {},{}", row, col);
        return contextMenu;
    }

    /**
     * Builds one submenu per version that can be added. Each submenu holds a heading, a Do not
     * configure item wired to the plain add listener, and one item per existing version wired to
     * the add-and-configure listener.
     */
    private JMenuItem[] createAddVersionSubMenus(ActionListener addVersionActionListener, ActionListener addVersionAndConfigureActionListsner,
                                                 String[] versionList, String[] existingVersions) {
        // With nothing to add, a single disabled placeholder is returned, so callers never build
        // an empty popup.
        if (versionList.length == 0) {
            return createNoVersionsMenuItems();
        }
        Arrays.sort(versionList);
        // Sorts the caller's existingVersions in place, so the copy sources appear in the same
        // order inside every submenu.
        Arrays.sort(existingVersions);
        JMenuItem[] subMenus = new JMenuItem[versionList.length];
        for (int installVersionIndex = 0; installVersionIndex < versionList.length; installVersionIndex++) {
            // The submenu's text is the version to add, while the clicked item's text names only
            // the copy source or Do not configure, so a listener that needs both must also read
            // the enclosing submenu.
            subMenus[installVersionIndex] = new JMenu(versionList[installVersionIndex]);
            subMenus[installVersionIndex].add(createTitleMenuItem("Copy configuration from"));
            JMenuItem doNotConfigure = new JMenuItem("Do not configure");
            doNotConfigure.addActionListener(addVersionActionListener);
            subMenus[installVersionIndex].add(doNotConfigure);
            // For versions [A, B] and existing [X], each of A and B holds the heading, Do not
            // configure and X. With no existing versions, only the heading and Do not configure
            // remain.
            for (String existingVersion : existingVersions) {
                JMenuItem menuItem = new JMenuItem(existingVersion);
                menuItem.addActionListener(addVersionAndConfigureActionListsner);
                subMenus[installVersionIndex].add(menuItem);
            }
        }
        return subMenus;
    }

    /**
     * Produces one listener-wired item per distinct version, or a disabled placeholder when the
     * array is empty.
     */
    private JMenuItem[] createContextMenuItems(ActionListener actionListener, String[] versions) {
        Arrays.sort(versions);
        if (versions.length > 0) {
            ArrayList<String>uniqueLines = new ArrayList<>();
            HashSet<String> set = new HashSet<>();
            for(String str : versions){
                // The duplicate key drops spaces, and trim then removes any remaining leading or
                // trailing whitespace. The first spelling in sorted order wins: for "7.1 SP2" and
                // "7.1SP2" both keys are "7.1SP2", and "7.1 SP2" sorts first because a space comes
                // before 'S'.
                String key = str.replace(" ","").trim();
                if(!set.contains(key)){
                    set.add(key);
                    // The item keeps the original text, spaces included, because listeners receive
                    // the item's text rather than the key.
                    uniqueLines.add(str);
                }
            }


            JMenuItem[] menuItems = new JMenuItem[uniqueLines.size()];
            for (int i = 0; i<uniqueLines.size(); i++) {
                menuItems[i] = new JMenuItem(uniqueLines.get(i));
                menuItems[i].addActionListener(actionListener);
            }
            return menuItems;
        } else {
            return createNoVersionsMenuItems();
        }
    }

    /**
     * Headings get bold italic on the item's default face and size; no listener is attached, so
     * selecting one fires nothing.
     */
    private JMenuItem createTitleMenuItem(String title) {
        JMenuItem ans = new JMenuItem(title);
        Font font = ans.getFont();
        ans.setFont(new Font(font.getName(), Font.BOLD | Font.ITALIC, font.getSize()));
        return ans;
    }

    /**
     * Disabled, so the placeholder cannot fire any listener even when it is added to a popup.
     */
    private JMenuItem[] createNoVersionsMenuItems() {
        JMenuItem returnVal[] = new JMenuItem[1];
        returnVal[0] = new JMenuItem("No versions available");
        returnVal[0].setEnabled(false);
        return returnVal;
    }

    /**
     * Builds a submenu for each target version whose items are all the other versions; the
     * listener fires on the chosen source. It does not sort, so callers sort first.
     */
    private JMenuItem[] createContextMenuSubMenus(ActionListener actionListener, String[] versions,
            String secondVersionTitle) {
        // With zero or one version there is no other version to list, so the disabled placeholder
        // is returned instead.
        if (versions.length <= 1) {
            return createNoVersionsMenuItems();
        }

        JMenuItem[] subMenus = new JMenuItem[versions.length];
        // For [A, B, C] this gives A: B, C; B: A, C; C: A, B, each under the heading, so n
        // versions produce n*(n-1) items; 3 versions give 6. Duplicate names are not filtered
        // here.
        for (int firstVersionIndex = 0; firstVersionIndex < versions.length; firstVersionIndex++) {
            subMenus[firstVersionIndex] = new JMenu(versions[firstVersionIndex]);
            subMenus[firstVersionIndex].add(createTitleMenuItem(secondVersionTitle));
            for (int secVersionIndex = 0; secVersionIndex < versions.length; secVersionIndex++) {
                // Skipping its own index keeps a version from being offered as its own copy
                // source.
                if (secVersionIndex != firstVersionIndex) {
                    JMenuItem menuItem = new JMenuItem(versions[secVersionIndex]);
                    menuItem.addActionListener(actionListener);
                    subMenus[firstVersionIndex].add(menuItem);
                }
            }
        }
        return subMenus;
    }

    /********************************************************************************************
     *
     * This section creates the menus of buttons and context menu items controlling versions
     *
     * 
     ********************************************************************************************/

    private JPopupMenu createContextJPopupMenu(ActionListener actionListener, String[] VersionList) {
        // Flat popup for single-choice actions; it has no scroll cap, so a long list shows every
        // item.
        Arrays.sort(VersionList);
        JPopupMenu contextMenu = new JPopupMenu();
        JMenuItem[] menuItems = createContextMenuItems(actionListener, VersionList);
        for (JMenuItem menuItem : menuItems) {
            contextMenu.add(menuItem);
        }
        return contextMenu;
    }

    private JScrollPopupMenu createContextJPopupMenuForTwoVersions(ActionListener actionListener, String[] versionList,
            String secondVersionTitle) {
        // Scrolling popup so that a long list of versions does not grow past the capped number of
        // visible items.
        JScrollPopupMenu contextMenu = new JScrollPopupMenu();
        contextMenu.setMaxItems(MAX_VERSIONS_SCROLLED);

        JMenuItem[] menuItems = createContextMenuSubMenus(actionListener, versionList, secondVersionTitle);
        
        for (JMenuItem menuItem : menuItems) {
            contextMenu.add(menuItem);
        }
        return contextMenu;
    }

    /**
     * The same flat list as createContextJPopupMenu, but wrapped in a JMenu so it can nest under
     * the version submenu of the table's context menu.
     */
    private JMenu createRepositoryVersionContextMenu(String label, ActionListener actionListener, String[] versions) {
        Arrays.sort(versions);

        JMenu contextMenu = new JMenu(label);
        JMenuItem[] menuItems = createContextMenuItems(actionListener, versions);
        for (JMenuItem menuItem : menuItems) {
            contextMenu.add(menuItem);
        }
        return contextMenu;
    }

    private JScrollPopupMenu createContextJPopupMenuForAddVersion(ActionListener addVersionActionListener,
                                                                    ActionListener addVersionAndConfigureActionListsner,
                                                                    String[] versionList, String[] existingVersions) {
        Arrays.sort(versionList);
        // The add menu scrolls like the configure menu because each top-level entry is itself a
        // submenu.
        JScrollPopupMenu contextMenu = new JScrollPopupMenu();
        contextMenu.setMaxItems(MAX_VERSIONS_SCROLLED);
        JMenuItem[] menuItems = createAddVersionSubMenus(addVersionActionListener, addVersionAndConfigureActionListsner, versionList, existingVersions);
        for (JMenuItem menuItem : menuItems) {
            contextMenu.add(menuItem);
        }
        return contextMenu;
    }

    /**
     * The nested form of the add menu, used inside the table context menu; the toolbar uses the
     * scrolling popup form.
     */
    private JMenu createAddVersionContextMenu(ActionListener addVersionActionListener,
                                              ActionListener addVersionAndConfigureActionListsner,
                                              String[] versionList, String[] existingVersions) {
        Arrays.sort(versionList);
        JMenu contextMenu = new JMenu("Add Dalet Version");
        JMenuItem menuItems[] = createAddVersionSubMenus(addVersionActionListener, addVersionAndConfigureActionListsner, versionList, existingVersions);
        for (JMenuItem menuItem : menuItems) {
            contextMenu.add(menuItem);
        }
        return contextMenu;
    }

    /**
     * Uses the existing versions for both levels, so configuring requires at least two installed
     * versions; otherwise the submenu holds only the disabled placeholder.
     */
    private JMenu createConfigureVersionContextMenu(ActionListener configureVersionListener, String[] existingVersions) {
        Arrays.sort(existingVersions);
        JMenu contextMenu = new JMenu("Set Version Configuration");
        JMenuItem[] menuItems = createContextMenuSubMenus(configureVersionListener, existingVersions,
                "Copy configuration from");
        for (JMenuItem menuItem : menuItems) {
            contextMenu.add(menuItem);
        }
        return contextMenu;
    }

    /**
     * Rebuilds the version submenu of the table popup. All three arrays are sorted in place.
     * existingVersions feeds the add, configure and remove menus, and setActiveVersions feeds only
     * the set-active menu.
     */
    public void updateVersionRelatedContextMenu(ActionListener addActionListener, ActionListener addAndConfigureActionListener, String[] addVersions,
            ActionListener removeActionListenr, String[] existingVersions, ActionListener setActiveVersionActionLitener, String[] setActiveVersions,
            ActionListener configureVersionListener) {
        Arrays.sort(addVersions);
        Arrays.sort(existingVersions);
        Arrays.sort(setActiveVersions);
        // Clears the old entries first, so repeated calls replace the menu instead of adding to
        // it.
        DaletSubContextMenu.removeAll();
        JMenu addDaletVersionContextMenuItem = createAddVersionContextMenu(addActionListener, addAndConfigureActionListener, addVersions, existingVersions);
        JMenu configureDaletVersionContextMenuItem = createConfigureVersionContextMenu(configureVersionListener, existingVersions);
        JMenu removeDaletVersionContextMenuItem = createRepositoryVersionContextMenu("Remove Dalet Version", removeActionListenr, existingVersions);
        JMenu setActiveDaletVersionContextMenuItem = createRepositoryVersionContextMenu("Set Active Version", setActiveVersionActionLitener, setActiveVersions);
        DaletSubContextMenu.add(addDaletVersionContextMenuItem);
        DaletSubContextMenu.add(configureDaletVersionContextMenuItem);
        // The start and stop items are the persistent fields, re-added after removeAll, so
        // listeners attached through their getters keep working.
        DaletSubContextMenu.add(startDaletContextMenuItem);
        DaletSubContextMenu.add(stopDaletContextMenuItem);
        DaletSubContextMenu.add(setActiveDaletVersionContextMenuItem);
        DaletSubContextMenu.add(removeDaletVersionContextMenuItem);
    }

    /********************************************************************************************
     *
     * This section handles table filter changed events from a swing component thats
     * responsible for allowing filtering of hosts table by the user
     *
     * 
     ********************************************************************************************/

    private void onFilterTextChanged() {
        // A new filter is built from the current text on every edit; the sorter applies it at
        // once.
        this.sorter.setRowFilter(new ManagedHostRowFilter(txtFilter.getText()));
        // Column hiding reads the table's visible rows, so it has to run again after the filter
        // changes. If the filter leaves two rows that are both empty in a version column, that
        // column collapses even when hidden rows have values there.
        this.hideUnusedVersion();
    }

    /********************************************************************************************
     *
     * This section enables and controls automatic hidding and presenting of
     * currently unused columns / version columns
     *
     * 
     ********************************************************************************************/

    /**
     * hides dalet versions columns that are empty
     */
    private void hideUnusedVersion() {
        // Column count comes from the column model and row count from the view, so only rows that
        // pass the filter are checked.
        int columnCount = this.statusAndOperationsTable.getColumnModel().getColumnCount();
        int rowCount = this.statusAndOperationsTable.getRowCount();
        // ignore first 3 columns which are status columns and not version columns
        for (int i = 3; i < columnCount; i++) {
            boolean shouldHideCol = true;
            // Every visible row is checked; a single non-null value anywhere keeps the column
            // shown.
            for (int j = 0; j < rowCount; j++) {
                if (statusAndOperationsTable.getValueAt(j, i) != null)
                    shouldHideCol = false;
            }

            TableColumn column = statusAndOperationsTable.getColumnModel().getColumn(i);
            Font f = statusAndOperationsTable.getFont();
            FontMetrics fm = statusAndOperationsTable.getFontMetrics(f);
            // Header text width in the table font becomes the preferred width when the column is
            // shown again.
            int width = fm.stringWidth(column.getHeaderValue().toString());

            if (shouldHideCol) {
                // Min width drops to 0 before max width is set, because TableColumn keeps the max
                // at least as large as the min; with the min still at 15, a max of 0 would be
                // raised to 15.
                column.setPreferredWidth(column.getWidth());
                column.setMinWidth(0);
                column.setMaxWidth(0);
            } else {
                // This will happen if the column is previously hidden and we want it to be
                // displayed again
                column.setMaxWidth(320000);
                column.setMinWidth(15);
                // The preferred width is clamped between the min and max, so a header narrower
                // than 15 px still gets 15 px; a header measuring 40 px gets 40.
                column.setPreferredWidth(width);
            }
        }
    }

    /**
     * adds the mouse handling (context menu and version summary) to the hosts table
     */
    private void createUIComponents() {

        // Attached during layout setup, using the table given to the constructor. The same handler
        // runs on press and on release, because the popup trigger fires on press on some platforms
        // and on release on others.
        statusAndOperationsTable.addMouseListener(new MouseAdapter() {

            private void ShowPopup(final MouseEvent ev) {
                if (ev.isPopupTrigger()) {
                    // A disabled table gets no popup. A point below the last row gives rowAtPoint
                    // -1, which fails the bounds check, so no menu appears there.
                    if (statusAndOperationsTable.isEnabled()) {
                        Point p = new Point(ev.getX(), ev.getY());
                        int col = statusAndOperationsTable.columnAtPoint(p);
                        int row = statusAndOperationsTable.rowAtPoint(p);
                        if ((row >= 0) && (row < statusAndOperationsTable.getRowCount())) {
                            JPopupMenu contextMenu = createContextMenu(row, col);
                            // The popup is shown at the click point in the table's own
                            // coordinates.
                            if (contextMenu != null && contextMenu.getComponentCount() > 0)
                                contextMenu.show(statusAndOperationsTable, p.x, p.y);
                        }
                    }
                } else if (ev.getClickCount() == 2) {
                    Point p = new Point(ev.getX(), ev.getY());
                    int col = statusAndOperationsTable.columnAtPoint(p);
                    int modelCol = col;
                    if (col != -1)
                        modelCol = statusAndOperationsTable.convertColumnIndexToModel(col);
                    int row = statusAndOperationsTable.rowAtPoint(p);
                    int modelRow = row;
                    if (row != -1)
                        modelRow = statusAndOperationsTable.convertRowIndexToModel(row);
                } else {
                    // Any other click converts the point to model indices before showing the
                    // summary; a press on empty space below the rows gives row -1 and is ignored.
                    Point p = new Point(ev.getX(), ev.getY());
                    int col = statusAndOperationsTable.columnAtPoint(p);
                    int modelCol = col;
                    if (col != -1)
                        modelCol = statusAndOperationsTable.convertColumnIndexToModel(col);
                    int row = statusAndOperationsTable.rowAtPoint(p);

                    int modelRow = row;
                    if (row != -1) {
                        modelRow = statusAndOperationsTable.convertRowIndexToModel(row);
                        // Passes a model column and model row, matching how the summary reads
                        // tableModel directly.
                        updateVersionSummeryListOfCell(modelCol, modelRow);
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent ev) {
                ShowPopup(ev);
            }

            @Override
            public void mouseReleased(MouseEvent ev) {
                ShowPopup(ev);
            }
        });

    }

    /**
     * Registers the four named styles on the current doc, which is why it runs after each new
     * document is installed. All four derive from the default style. The color constructors take
     * packed RGB integers.
     */
    private void initStyles() {
        Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

        regularStyle = doc.addStyle("regular", def);
        StyleConstants.setFontFamily(regularStyle, "SansSerif");

        boldStyle = doc.addStyle("bold", def);
        StyleConstants.setForeground(boldStyle, Color.black);
        StyleConstants.setBold(boldStyle, true);

        greenStyle = doc.addStyle("green", def);
        StyleConstants.setForeground(greenStyle, new Color(170769));
        StyleConstants.setBold(greenStyle, true);

        redStyle = doc.addStyle("red", def);
        StyleConstants.setForeground(redStyle, new Color(13565952));
        StyleConstants.setBold(redStyle, true);
    }

    public void updateVersionSummeryListOfCell(int col, int rowInModel) {
        // A fresh document discards the previous summary; the doc field and the styles are then
        // rebuilt on that document, in that order.
        VersionSummeryList.setDocument(new DefaultStyledDocument());
        doc = VersionSummeryList.getStyledDocument();
        initStyles();
        try {

            // Each insert appends at the current length, so the text appears in call order.
            doc.insertString(doc.getLength(), "Version Summary" + LINE_SEPARATOR, boldStyle);
            doc.insertString(doc.getLength(), "----------------------" + LINE_SEPARATOR, boldStyle);
            doc.insertString(doc.getLength(), "Host:", regularStyle);
            // The host name is read from model column 0, whichever column was clicked.
            doc.insertString(doc.getLength(), tableModel.getValueAt(rowInModel, 0) + LINE_SEPARATOR, boldStyle);
            doc.insertString(doc.getLength(), "Version:", regularStyle);
            doc.insertString(doc.getLength(), tableModel.getColumnName(col) + LINE_SEPARATOR, boldStyle);
            Object valueObject = tableModel.getValueAt(rowInModel, col);
            // An empty cell shows only the host and column header and a no-information line.
            if (valueObject == null) {
                doc.insertString(doc.getLength(),
                        LINE_SEPARATOR + "No more information available." + LINE_SEPARATOR, regularStyle);
            } else {
                // A bare state prints one line. A full report prints state, language,
                // configuration, file revisions and licensing. Any other value type prints only
                // the header lines.
                if (valueObject instanceof InstallationState) {
                    InstallationState state = (InstallationState) valueObject;
                    doc.insertString(doc.getLength(), "Installation state:", regularStyle);
                    doc.insertString(doc.getLength(), state.toString() + LINE_SEPARATOR, boldStyle);
                } else if (valueObject instanceof InstallationStateReport) {
                    InstallationStateReport report = (InstallationStateReport) valueObject;

                    doc.insertString(doc.getLength(), "Installation state:", regularStyle);
                    doc.insertString(doc.getLength(), report.getInstallationState().toString() + LINE_SEPARATOR,
                            boldStyle);

                    doc.insertString(doc.getLength(), "Installation Language:", regularStyle);
                    String Language = report.getDescriptor().getSetupLanguage();
                    // A missing setup language is shown with its fallback wording rather than as
                    // null.
                    if (Language == null) {
                        Language = "Unknown , Assuming English";
                    }
                    doc.insertString(doc.getLength(), Language + LINE_SEPARATOR + LINE_SEPARATOR, boldStyle);


                    doc.insertString(doc.getLength(), "Configuration report" + LINE_SEPARATOR, boldStyle);
                    doc.insertString(doc.getLength(), "-------------------------" + LINE_SEPARATOR, boldStyle);

                    InstallationConfigurationState configurationState = report.getDescriptor()
                            .getConfigurationState();

                    // The green line appears only when all three files exist and the registry
                    // status is OK; otherwise each problem gets its own red line.
                    if (configurationState.getExistConfigIni() && configurationState.getExistDaletServiceXml()
                            && configurationState.getExistDaletSoftwareXml()
                            && configurationState.getExistRegistryKeys() == InstallationConfigurationState.RegistryStatus.OK) {
                        doc.insertString(doc.getLength(), "All configuration is OK" + LINE_SEPARATOR, greenStyle);
                    } else {

                        if (!configurationState.getExistConfigIni()) {
                            doc.insertString(doc.getLength(), "Config.ini is missing." + LINE_SEPARATOR, redStyle);
                        }
                        if (!configurationState.getExistDaletServiceXml()) {
                            doc.insertString(doc.getLength(), "DaletService.xml is missing." + LINE_SEPARATOR,
                                    redStyle);
                        }
                        if (!configurationState.getExistDaletSoftwareXml()) {
                            doc.insertString(doc.getLength(), "DaletSoftware.xml is missing." + LINE_SEPARATOR,
                                    redStyle);
                        }
                        // MISSING_BOTH prints both registry lines and each other missing status
                        // prints one; with status OK nothing is printed here, so a missing
                        // Config.ini with OK registry gives a single red line.
                        if (configurationState
                                .getExistRegistryKeys() == InstallationConfigurationState.RegistryStatus.MISSING_BOTH) {
                            doc.insertString(doc.getLength(),
                                    "Client Registry keys are missing. (HKEY_CURRENT_USER)" + LINE_SEPARATOR,
                                    redStyle);
                            doc.insertString(doc.getLength(),
                                    "Server Registry keys are missing. (HKEY_LOCAL_MACHINE)" + LINE_SEPARATOR,
                                    redStyle);
                        } else if (configurationState
                                .getExistRegistryKeys() == InstallationConfigurationState.RegistryStatus.MISSING_CLIENT) {
                            doc.insertString(doc.getLength(),
                                    "Client Registry keys are missing. (HKEY_CURRENT_USER)" + LINE_SEPARATOR,
                                    redStyle);
                        } else if (configurationState
                                .getExistRegistryKeys() == InstallationConfigurationState.RegistryStatus.MISSING_SERVER) {
                            doc.insertString(doc.getLength(),
                                    "Server Registry keys are missing. (HKEY_LOCAL_MACHINE)" + LINE_SEPARATOR,
                                    redStyle);
                        }
                    }

                    InstallationFilesRevisionsReport filesReport = report.getDescriptor().getFilesRevisionsReport();
                    // With no revisions report, both the modules section and the binaries section
                    // are replaced by one bold not-ready message.
                    if (filesReport == null) {
                        doc.insertString(doc.getLength(), LINE_SEPARATOR + "Binaries and Java modules report "
                                + LINE_SEPARATOR + "was not found or not ready yet" + LINE_SEPARATOR, boldStyle);

                    } else {
                        doc.insertString(doc.getLength(),
                                LINE_SEPARATOR + "Wrong version Java Modules" + LINE_SEPARATOR, boldStyle);
                        doc.insertString(doc.getLength(), "----------------------------------" + LINE_SEPARATOR,
                                boldStyle);

                        // An empty list of module descriptors counts as all modules OK; each
                        // listed module is printed in red with its revision.
                        if (filesReport.getJavaModulesReport().getModulesDescriptors().isEmpty()) {
                            doc.insertString(doc.getLength(), "All java modules are OK" + LINE_SEPARATOR,
                                    greenStyle);
                        } else {
                            for (JavaModuleDescriptor javaModuleDescriptor : filesReport.getJavaModulesReport()
                                    .getModulesDescriptors()) {
                                doc.insertString(doc.getLength(),
                                        javaModuleDescriptor.getModuleName() + " Revision :"
                                                + javaModuleDescriptor.getRevision() + LINE_SEPARATOR,
                                        redStyle);
                            }
                        }

                        doc.insertString(doc.getLength(), LINE_SEPARATOR + "Wrong binaries version" + LINE_SEPARATOR,
                                boldStyle);
                        doc.insertString(doc.getLength(), "--------------------------------" + LINE_SEPARATOR,
                                boldStyle);

                        // Same rule for binaries: an empty descriptor list gives the green line,
                        // otherwise each file is printed with its revision.
                        if (filesReport.getBinaryFilesReport().getBinariesDescriptors().isEmpty()) {
                            doc.insertString(doc.getLength(), "All binaries are OK" + LINE_SEPARATOR, greenStyle);
                        } else {
                            for (BinaryFileDescriptor binaryModuleDescriptor : filesReport.getBinaryFilesReport()
                                    .getBinariesDescriptors()) {
                                doc.insertString(doc.getLength(),
                                        binaryModuleDescriptor.getFileName() + " Revision :"
                                                + binaryModuleDescriptor.getRevision() + LINE_SEPARATOR,
                                        redStyle);
                            }
                        }
                    }

                    doc.insertString(doc.getLength(), LINE_SEPARATOR + "Licensing Summary" + LINE_SEPARATOR,
                            boldStyle);
                    doc.insertString(doc.getLength(), "-------------------------" + LINE_SEPARATOR, boldStyle);

                    // Any version string containing the substring 4.0, such as 4.0.1, leaves out
                    // the client license key line; the other four keys are always printed.
                    if (!report.getDescriptor().getDaletVersion().contains("4.0")) {
                        doc.insertString(doc.getLength(), "Client license key:", regularStyle);
                        String clientLicense = report.getDescriptor().getConfigurationState().getClientLicenseKey();
                        // A null key is printed as the text null, through Java string
                        // concatenation.
                        doc.insertString(doc.getLength(), clientLicense + LINE_SEPARATOR, boldStyle);
                    }


                    doc.insertString(doc.getLength(), "Server license key:", regularStyle);
                    String serverLicenseKey = report.getDescriptor().getConfigurationState().getServerLicenseKey();
                    doc.insertString(doc.getLength(), serverLicenseKey + LINE_SEPARATOR, boldStyle);

                    doc.insertString(doc.getLength(), "Dispatch license key:", regularStyle);
                    String dispatchLicense = report.getDescriptor().getConfigurationState().getDispatchLicenseKey();
                    doc.insertString(doc.getLength(), dispatchLicense + LINE_SEPARATOR, boldStyle);

                    doc.insertString(doc.getLength(), "OneCut license key:", regularStyle);
                    String oneCutLicense = report.getDescriptor().getConfigurationState().getOneCutLicenseKey();
                    doc.insertString(doc.getLength(), oneCutLicense + LINE_SEPARATOR, boldStyle);

                    doc.insertString(doc.getLength(), "WebService license key:", regularStyle);
                    String webServiceLicense = report.getDescriptor().getConfigurationState().getWebServiceLicenseKey();
                    doc.insertString(doc.getLength(), webServiceLicense + LINE_SEPARATOR + LINE_SEPARATOR, boldStyle);
                }
            }
            // Puts the caret back at offset 0 so the pane shows the top of the summary rather than
            // the end where the inserts left it.
            VersionSummeryList.select(0, 0);
        } catch (BadLocationException e) {
            // Insert offsets always equal the current length, so this path is reached only if the
            // document rejects an insert.
            logger.error("error getting license " + e, e);

        }
    }

    public void extendTableSize() {
        // Proportional location: 0.86 gives the table side 86 percent of the split width.
        // JSplitPane applies this only once the pane has a size, so it has effect only after
        // layout.
        MainControlPanelSplitPane.setDividerLocation(0.86);
    }

    public JButton getStartNSClientButton() {
        return startNSClientButton;
    }

    /**
     * Returns true when the checkbox is selected.
     */
    public boolean getInstallAllJavaAgent() {
        // Reads the checkbox on the operations toolbar; it starts unselected.
        return checkBoxAllJava.isSelected();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT
     * edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Must run first: it adds the table's mouse listener, which needs statusAndOperationsTable
        // already assigned by the constructor.
        createUIComponents();
        JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        MainControlPanelPage = new JPanel();
        // Nine grid rows in one column: title, description, ribbon, then four operation toolbars
        // in rows 3 to 6, and the split area in row 7; nothing is added at row 8.
        MainControlPanelPage.setLayout(new GridLayoutManager(9, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(MainControlPanelPage, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                false));
        final JLabel label1 = new JLabel();
        label1.setText(
                "Use this page to see hosts status , control dalet installer state , dalet Plus state and installed dalet versions");
        MainControlPanelPage.add(label1,
                new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mainControlPanelLabel = new JLabel();
        mainControlPanelLabel
                .setFont(new Font(mainControlPanelLabel.getFont().getName(), Font.BOLD, 22));
        // Each icon must exist on the classpath under /Images; getResource returns null otherwise
        // and the ImageIcon constructor fails.
        mainControlPanelLabel.setIcon(new ImageIcon(getClass().getResource("/Images/preferences-desktop-2.png")));
        mainControlPanelLabel.setText("Main Control Panel");
        MainControlPanelPage.add(mainControlPanelLabel,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        DISOperationsToolBar = new JToolBar();
        DISOperationsToolBar.setFloatable(false);
        DISOperationsToolBar.setRollover(true);
        // A look-and-feel hint asking for rollover button borders, set together with setRollover.
        DISOperationsToolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        MainControlPanelPage.add(DISOperationsToolBar,
                new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                        new Dimension(-1, 20), null, 0, false));
        DISOperationsToolBar.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null,
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font(
                        DISOperationsToolBar.getFont().getName(), DISOperationsToolBar.getFont().getStyle(),
                        DISOperationsToolBar.getFont().getSize())));
        refreshSelectedDISButton = new JButton();
        refreshSelectedDISButton.setIcon(new ImageIcon(getClass().getResource("/Images/page-refresh.png")));
        refreshSelectedDISButton.setText("Refresh");
        // Mnemonic H with displayed index 6 underlines the 'h' in "Refresh" (R0 e1 f2 r3 e4 s5
        // h6).
        refreshSelectedDISButton.setMnemonic('H');
        refreshSelectedDISButton.setDisplayedMnemonicIndex(6);
        refreshSelectedDISButton.setToolTipText("Refresh selected hosts");
        DISOperationsToolBar.add(refreshSelectedDISButton);
        RefreshHostsButton = new JButton();
        RefreshHostsButton.setIcon(new ImageIcon(getClass().getResource("/Images/arrow-refresh.png")));
        RefreshHostsButton.setText("Refresh ALL");
        // Index 2 of "Refresh ALL" is the 'f' that matches mnemonic F.
        RefreshHostsButton.setMnemonic('F');
        RefreshHostsButton.setDisplayedMnemonicIndex(2);
        RefreshHostsButton.setToolTipText("Force reload of data from all managed hosts (might take a while)");
        DISOperationsToolBar.add(RefreshHostsButton);
        startDISButton = new JButton();
        startDISButton.setIcon(new ImageIcon(getClass().getResource("/Images/arrow-right-3.png")));
        startDISButton.setText("Start DIS");
        startDISButton.setToolTipText("Start Dalet Installer Service on selected machines");
        DISOperationsToolBar.add(startDISButton);
        stopDISButton = new JButton();
        stopDISButton.setIcon(new ImageIcon(getClass().getResource("/Images/application-exit-4.png")));
        stopDISButton.setText("Stop DIS");
        stopDISButton.setToolTipText("Stop Dalet Installer Service on selected machines");
        DISOperationsToolBar.add(stopDISButton);
        updateDISButton = new JButton();
        updateDISButton.setIcon(new ImageIcon(getClass().getResource("/Images/update-product.png")));
        updateDISButton.setText("Update DIS");
        updateDISButton.setToolTipText("Update Dalet Installer Service on selected machines");
        DISOperationsToolBar.add(updateDISButton);
        SplitPanelJPanel = new JPanel();
        SplitPanelJPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        MainControlPanelPage.add(SplitPanelJPanel,
                new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                        false));
        MainControlPanelSplitPane = new JSplitPane();
        // The split pane holds the table and filter on the left and the summary pane on the right;
        // extendTableSize moves its divider.
        SplitPanelJPanel.add(MainControlPanelSplitPane,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        null, new Dimension(200, 200), null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        MainControlPanelSplitPane.setLeftComponent(panel2);
        final JScrollPane scrollPane1 = new JScrollPane();
        // The scroll pane shows the table header automatically once the table becomes its viewport
        // view.
        panel2.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                false));
        scrollPane1.setViewportView(statusAndOperationsTable);
        filterToolbar = new JToolBar();
        filterToolbar.setFloatable(false);
        panel2.add(filterToolbar,
                new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                        new Dimension(-1, 20), null, 0, false));
        filterToolbar.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        filterToolbar.add(panel3);
        final JLabel label2 = new JLabel();
        label2.setText("    Filter:");
        panel3.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // The filter field is given a minimum width of 150 and a preferred width of 180 so it
        // stays usable inside the narrow toolbar.
        txtFilter = new JTextField();
        panel3.add(txtFilter,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                        new Dimension(150, -1), new Dimension(180, -1), 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        // Integer.MAX_VALUE in both directions removes the size cap on the summary side.
        panel4.setMaximumSize(new Dimension(2147483647, 2147483647));
        MainControlPanelSplitPane.setRightComponent(panel4);
        VersionSummeryListScrollPane = new JScrollPane();
        panel4.add(VersionSummeryListScrollPane,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                        new Dimension(50, -1), new Dimension(150, -1), null, 0, false));
        VersionSummeryList = new JTextPane();
        // Read-only, because the content is rebuilt from the model on each click.
        VersionSummeryList.setEditable(false);
        VersionSummeryListScrollPane.setViewportView(VersionSummeryList);
        DaletOperationsToolBar = new JToolBar();
        DaletOperationsToolBar.setFloatable(false);
        DaletOperationsToolBar.setRollover(true);
        DaletOperationsToolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        MainControlPanelPage.add(DaletOperationsToolBar,
                new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                        new Dimension(-1, 20), null, 0, false));
        DaletOperationsToolBar.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null,
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font(
                        DaletOperationsToolBar.getFont().getName(), DaletOperationsToolBar.getFont().getStyle(),
                        DaletOperationsToolBar.getFont().getSize())));
        stopDaletButton = new JButton();
        stopDaletButton.setIcon(new ImageIcon(getClass().getResource("/Images/media-playback-stop-4.png")));
        stopDaletButton.setText("Stop Dalet");
        stopDaletButton.setMnemonic('S');
        // Index 0 of "Stop Dalet" is the S of mnemonic S.
        stopDaletButton.setDisplayedMnemonicIndex(0);
        stopDaletButton.setToolTipText("Stop Currently Active and running dalet version");
        DaletOperationsToolBar.add(stopDaletButton);
        startDaletButton = new JButton();
        startDaletButton.setIcon(new ImageIcon(getClass().getResource("/Images/media-playback-start-4.png")));
        startDaletButton.setText("Start Dalet");
        startDaletButton.setMnemonic('T');
        // Index 1 of "Start Dalet" is the 't', which differs from the stop button's S.
        startDaletButton.setDisplayedMnemonicIndex(1);
        startDaletButton.setToolTipText("Start Currently Active and running dalet version");
        DaletOperationsToolBar.add(startDaletButton);
        setActiveVersionButton = new JButton();
        setActiveVersionButton.setHideActionText(false);
        setActiveVersionButton.setIcon(new ImageIcon(getClass().getResource("/Images/cog-go.png")));
        setActiveVersionButton.setText("Set Active Version");
        setActiveVersionButton.setMnemonic('I');
        // Index 7 of "Set Active Version" is the 'i' of mnemonic I (S0 e1 t2 space3 A4 c5 t6 i7).
        setActiveVersionButton.setDisplayedMnemonicIndex(7);
        setActiveVersionButton.setToolTipText("Set dalet active version");
        DaletOperationsToolBar.add(setActiveVersionButton);
        addVersionButton = new JButton();
        addVersionButton.setIcon(new ImageIcon(getClass().getResource("/Images/list-add-2.png")));
        addVersionButton.setText("Add Version");
        addVersionButton.setMnemonic('V');
        // Index 4 of "Add Version" is the V of mnemonic V.
        addVersionButton.setDisplayedMnemonicIndex(4);
        addVersionButton.setToolTipText("Add new dalet Version to selected hosts");
        DaletOperationsToolBar.add(addVersionButton);
        removeVersionButton = new JButton();
        removeVersionButton.setIcon(new ImageIcon(getClass().getResource("/Images/list-remove-2.png")));
        removeVersionButton.setText("Remove Version");
        removeVersionButton.setMnemonic('M');
        // Index 2 of "Remove Version" is the 'm' of mnemonic M.
        removeVersionButton.setDisplayedMnemonicIndex(2);
        removeVersionButton.setToolTipText("Remove Dalet Version from selected hosts");
        DaletOperationsToolBar.add(removeVersionButton);
        configureVersionButton = new JButton();
        configureVersionButton.setIcon(new ImageIcon(getClass().getResource("/Images/configure-version-button.png")));
        configureVersionButton.setText("Set Version Configuration");
        configureVersionButton.setMnemonic('C');
        // Index 12 of "Set Version Configuration" is the C of mnemonic C (space at 11, C at 12).
        configureVersionButton.setDisplayedMnemonicIndex(12);
        configureVersionButton.setToolTipText("Complete missing configurations for Dalet Version at selected hosts");
        DaletOperationsToolBar.add(configureVersionButton);
        checkBoxAllJava = new JCheckBox();
        checkBoxAllJava.setText("Install All Agents");
        checkBoxAllJava.setToolTipText("Mark this checkbox to automatically install all Java agents. If unmarked, agents will be installed on demand when created in the Remote Admin.");
        checkBoxAllJava.setSelected(false);
        DaletOperationsToolBar.add(checkBoxAllJava);
        AdvancedJToolBar = new JToolBar();
        AdvancedJToolBar.setFloatable(false);
        // Orientation 0 is SwingConstants.HORIZONTAL.
        AdvancedJToolBar.setOrientation(0);
        AdvancedJToolBar.setRollover(true);
        AdvancedJToolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        MainControlPanelPage.add(AdvancedJToolBar,
                new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                        new Dimension(-1, 20), null, 0, false));
        AdvancedJToolBar.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null,
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font(
                        AdvancedJToolBar.getFont().getName(), AdvancedJToolBar.getFont().getStyle(),
                        AdvancedJToolBar.getFont().getSize())));
        setClientLicenseKeyButton = new JButton();
        setClientLicenseKeyButton.setIcon(new ImageIcon(getClass().getResource("/Images/registry_down.png")));
        setClientLicenseKeyButton.setText("Set Client License Key");
        AdvancedJToolBar.add(setClientLicenseKeyButton);
        setServerLicenseKeyButton = new JButton();
        setServerLicenseKeyButton.setIcon(new ImageIcon(getClass().getResource("/Images/registry_down.png")));
        setServerLicenseKeyButton.setText("Set Server License Key");
        AdvancedJToolBar.add(setServerLicenseKeyButton);
        SetOneCutLicenseButton = new JButton();
        SetOneCutLicenseButton.setIcon(new ImageIcon(getClass().getResource("/Images/registry_down.png")));
        SetOneCutLicenseButton.setText("Set OneCut License Key");
        AdvancedJToolBar.add(SetOneCutLicenseButton);
        SetWebServiceLicenseButton = new JButton();
        SetWebServiceLicenseButton.setIcon(new ImageIcon(getClass().getResource("/Images/registry_down.png")));
        SetWebServiceLicenseButton.setText("Set WebService License Key");
        AdvancedJToolBar.add(SetWebServiceLicenseButton);
        setDispatchServerLicenseButton = new JButton();
        setDispatchServerLicenseButton.setIcon(new ImageIcon(getClass().getResource("/Images/registry_down.png")));
        setDispatchServerLicenseButton.setText("Set Dispatch server License Key");
        AdvancedJToolBar.add(setDispatchServerLicenseButton);
        createDSNOnRemoteButton = new JButton();
        createDSNOnRemoteButton.setEnabled(true);
        createDSNOnRemoteButton.setIcon(new ImageIcon(getClass().getResource("/Images/odbc.png")));
        createDSNOnRemoteButton.setText("Create DSN on remote machine");
        AdvancedJToolBar.add(createDSNOnRemoteButton);
        MainRibbonJToolBar = new JToolBar();
        MainRibbonJToolBar.setFloatable(false);
        MainRibbonJToolBar.setRollover(true);
        MainRibbonJToolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        MainControlPanelPage.add(MainRibbonJToolBar,
                new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                        new Dimension(-1, 20), null, 0, false));
        MainRibbonJToolBar
                .setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null,
                        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(-16777216)));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel5.setInheritsPopupMenu(true);
        // Each ribbon button sits in its own panel whose max width (120, 128, 90 and 154) keeps
        // the toolbar's box layout from stretching the buttons across the row.
        panel5.setMaximumSize(new Dimension(120, 2147483647));
        MainRibbonJToolBar.add(panel5);
        DISOperationsButton = new JButton();
        // Rebuilds the font with its own name, style and size; this is also the source the ribbon
        // handlers use for face and size.
        DISOperationsButton.setFont(new Font(DISOperationsButton.getFont().getName(), DISOperationsButton.getFont().getStyle(),
                DISOperationsButton.getFont().getSize()));
        DISOperationsButton.setText("DIS Operations");
        panel5.add(DISOperationsButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                false));
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel6.setMaximumSize(new Dimension(128, 2147483647));
        MainRibbonJToolBar.add(panel6);
        daletOperationsButton = new JButton();
        // Starts bold to match DaletOperationsToolBar being the only toolbar visible at start.
        daletOperationsButton.setFont(
                new Font(daletOperationsButton.getFont().getName(), Font.BOLD, daletOperationsButton.getFont().getSize()));
        daletOperationsButton.setText("Dalet Operations");
        panel6.add(daletOperationsButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                false));
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel7.setInheritsPopupMenu(false);
        panel7.setMaximumSize(new Dimension(90, 2147483647));
        MainRibbonJToolBar.add(panel7);
        advancedButton = new JButton();
        advancedButton.setFont(new Font(advancedButton.getFont().getName(), advancedButton.getFont().getStyle(),
                advancedButton.getFont().getSize()));
        // This button shows AdvancedJToolBar, the toolbar that holds the license key buttons.
        advancedButton.setText("Licensing");
        panel7.add(advancedButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                false));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel8.setInheritsPopupMenu(false);
        panel8.setMaximumSize(new Dimension(154, 2147483647));
        MainRibbonJToolBar.add(panel8);
        modulesDeploymentButton = new JButton();
        modulesDeploymentButton.setMargin(new Insets(2, 14, 2, 14));
        modulesDeploymentButton.setOpaque(false);
        modulesDeploymentButton.setText("Modules Deployment");
        // Client property asking that the button not take its text from an attached Action.
        modulesDeploymentButton.putClientProperty("hideActionText", Boolean.TRUE);
        panel8.add(modulesDeploymentButton,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                        false));
        ModulesDistributionJToolBar = new JToolBar();
        ModulesDistributionJToolBar.setFloatable(false);
        ModulesDistributionJToolBar.setRollover(true);
        ModulesDistributionJToolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        // Row 6 of the page grid; this toolbar is hidden until Modules Deployment is pressed.
        MainControlPanelPage.add(ModulesDistributionJToolBar,
                new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                        new Dimension(-1, 20), null, 0, false));
        ModulesDistributionJToolBar.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null));
        setApplicationServersDistributionButton = new JButton();
        setApplicationServersDistributionButton
                .setIcon(new ImageIcon(getClass().getResource("/Images/modules_distribution.png")));
        setApplicationServersDistributionButton.setText("Set Application Servers Distribution");
        ModulesDistributionJToolBar.add(setApplicationServersDistributionButton);
        setDaletPlusClientPluginsDistributionButton = new JButton();
        setDaletPlusClientPluginsDistributionButton
                .setIcon(new ImageIcon(getClass().getResource("/Images/modules_distribution.png")));
        setDaletPlusClientPluginsDistributionButton.setText("Set DaletPlusClient Plugins Distribution");
        ModulesDistributionJToolBar.add(setDaletPlusClientPluginsDistributionButton);
        // Third distribution button; showSetDashbordPluginsDistributionContextMenu positions its
        // popup under this button.
        startNSClientButton = new JButton();
        startNSClientButton.setIcon(new ImageIcon(getClass().getResource("/Images/modules_distribution.png")));
        startNSClientButton.setText("Set Dalet Monitored Hosts");
        ModulesDistributionJToolBar.add(startNSClientButton);
    }

}
