/*
 * Builds and runs the main site-administration window. The constructor stores the services,
 * subscribes the notification processor to five notification classes on the event service and
 * prepares the legend dialog. startGui then builds the frame with a minimum size and a menu,
 * optionally plays a splash animation before showing the frame, and creates the page presenters.
 * Last, it wires the page tree so that selecting the hosts management page reloads that page's
 * host list. The view, host control, repository manager and executor are shared with the page
 * presenters it creates.
 */
package service.siteadmin.maincontrolpanel;

import com.google.inject.Inject;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.SplashScreen;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import notifications.DaletInstallerAdminNotification;

import org.bushe.swing.event.EventService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.Utilities.DiskUtilities;
import service.Utilities.localdisinstallation.LocalDISInstallationVersionProvider;
import service.conf.ConfigurationsService;
import service.serviceapi.notifications.DaletInstallationErrorNotificationBase;
import service.serviceapi.notifications.DaletInstallationInfoNotificationBase;
import service.serviceapi.notifications.DaletInstallationWarnNotificationBase;
import service.serviceapi.notifications.addinsallation.AddDaletInstallationProgressNotification;
import service.siteadmin.DaletSiteAdminView;
import service.siteadmin.PopupLegend;
import service.siteadmin.repository.RepositoryManager;
import service.siteadmin.sitecontroller.ManagedHostsControl;

public class DaletSiteAdminPresenter
{
    private static final Logger logger = LoggerFactory.getLogger(DaletSiteAdminPresenter.class);
    private ScheduledExecutorService executorService;
    private DaletSiteAdminView view;
    private RepositoryManager repositoryManager;
    private ManagedHostsControl managedHostsControl;
    private JFrame frame;
    private JDialog legendFrame;
    private LocalDISInstallationVersionProvider localInstallationVersionProvider;
    private DiskUtilities diskUtil;
    private ConfigurationsService confService;
    private EventService eventService;
    private HostsManagementPresenter hostsManagementPresenter;

    @Inject
    public DaletSiteAdminPresenter(EventService eventService,
                                   DaletSiteAdminView daletSiteAdminView,
                                   DaletInstallerAdminNotificationProcessor adminNotificationProcessor,
                                   RepositoryManager repositoryManager,
                                   ManagedHostsControl siteControl,
                                   ScheduledExecutorService executorService,
                                   LocalDISInstallationVersionProvider localInstallationVersionProvider,
                                   DiskUtilities diskUtil,
                                   ConfigurationsService confService)
    {
        this.diskUtil = diskUtil;
        this.localInstallationVersionProvider = localInstallationVersionProvider;
        this.view = daletSiteAdminView;
        this.repositoryManager = repositoryManager;
        this.managedHostsControl = siteControl;
        this.executorService = executorService;
        this.confService = confService;
        this.eventService = eventService;
        // A strong subscription keeps the event service holding the processor, so it stays
        // subscribed even though this class keeps no field for it. One processor instance receives
        // all five classes.
        this.eventService.subscribeStrongly(DaletInstallerAdminNotification.class, adminNotificationProcessor);
        this.eventService.subscribeStrongly(AddDaletInstallationProgressNotification.class, adminNotificationProcessor);
        this.eventService.subscribeStrongly(DaletInstallationErrorNotificationBase.class, adminNotificationProcessor);
        this.eventService.subscribeStrongly(DaletInstallationWarnNotificationBase.class, adminNotificationProcessor);
        this.eventService.subscribeStrongly(DaletInstallationInfoNotificationBase.class, adminNotificationProcessor);
        // This runs inside the constructor, before startGui creates the frame. The dialog's owner
        // is whatever window holds the main panel at this point, possibly none.
        initLegendPopUp();
    }


    private ImageIcon createImageIcon(String path, String description)
    {
        return new ImageIcon(this.getClass().getResource(path), description);
    }

    public void startGui(boolean showSplash)
    {
        frame = new JFrame("Dalet Installer Site Admin  (Version " + localInstallationVersionProvider.get() + ")");
        frame.addComponentListener(new ComponentAdapter(){
            @Override
            public void componentResized(ComponentEvent e)
            {
                // Enforces a minimum of 950 x 750. For example, a drag to 800 x 900 is set back to
                // 950 x 900, and the table is then stretched to the new size.
                frame.setSize(Math.max(950, frame.getWidth()), Math.max(750, frame.getHeight()));
                view.getMainControlPanelPage().extendTableSize();
            }
        });
        frame.setIconImage(createImageIcon("/Images/system-search-2.png", "").getImage());
        addMainMenu();
        frame.setContentPane(view.getMainGuiJPanel());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The frame is packed before the splash runs, but it stays hidden until the splash has
        // finished.
        frame.pack();
        // When enabled, this blocks for at least 5 seconds (100 frames at 50 ms each) before the
        // frame is shown.
        showSplashScreen(showSplash);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        frame.toFront();

        initPresenters();

        // This runs last, so hostsManagementPresenter is assigned before any tree selection can
        // reach initPageData.
        associateHandlers();
    }

    private void initPresenters() {

        // A NullPointerException while building the logs page is logged, and the remaining
        // presenters are still created.
        try {
            LogsPagePresenter logsPagePresenter = new LogsPagePresenter(view.getNewLogsPanel(),diskUtil,managedHostsControl);
            logsPagePresenter.init();
        } catch (NullPointerException e) {
            logger.error(e.getMessage(),e);
        }
        LocalRepositoryPresenter localRepositoryPresenter = new LocalRepositoryPresenter(eventService, view.getLocalRepositoryPage(),repositoryManager,view);
        localRepositoryPresenter.init();
        // The presenter is kept in a field because initPageData calls it on later page selections.
        hostsManagementPresenter = new HostsManagementPresenter(view.getHostsManagementPage(),confService,managedHostsControl,executorService,view);
        hostsManagementPresenter.init();
        MainControlPanelPresenter mainControlPanelPresenter = new MainControlPanelPresenter(view.getMainControlPanelPage(),managedHostsControl,repositoryManager,view);
        mainControlPanelPresenter.init();


    }

    @SuppressWarnings("FieldCanBeLocal")
    private ActionListener exitMenuActionListener=e-> System.exit(0);
    @SuppressWarnings("FieldCanBeLocal")
    private ActionListener aboutMenuActionListener=e->view.showAbout(localInstallationVersionProvider.get());
    @SuppressWarnings("FieldCanBeLocal")
    private ActionListener legendMenuActionListener=e-> showLegend();

    private void showLegend() {
        // The dialog is modal, so it is positioned first; setVisible then blocks until the user
        // closes it.
        legendFrame.setLocationRelativeTo(frame);
        legendFrame.toFront();
        legendFrame.setVisible(true);
    }
    private void initLegendPopUp() {
        PopupLegend popupLegend = new PopupLegend();
        legendFrame=new JDialog(SwingUtilities.getWindowAncestor(view.getMainGuiJPanel()));
        legendFrame.setIconImage(createImageIcon("/Images/menu-legend.png", "").getImage());
        legendFrame.setResizable(false);
        legendFrame.setContentPane(popupLegend.getMainPanel());
        legendFrame.setModal(true);
        legendFrame.pack();
        legendFrame.setAlwaysOnTop(true);
    }

    private void addMainMenu()
    {
        // The negative left inset pulls the menu item text toward the left edge.
        Insets stickToLeft = new Insets(3,-10,3,3);
        JMenuBar mainMenu = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenuItem exitMenuItem = new JMenuItem("Exit");
        exitMenuItem.addActionListener(exitMenuActionListener);
        exitMenuItem.setMargin(stickToLeft);
        fileMenu.add(exitMenuItem);
        mainMenu.add(fileMenu);
        JMenu helpMenu = new JMenu("Help");
        JMenuItem legendMenu=new JMenuItem("Legend");
        legendMenu.addActionListener(legendMenuActionListener);
        legendMenu.setMargin(stickToLeft);
        JMenuItem aboutMenu = new JMenuItem("About");
        aboutMenu.addActionListener(aboutMenuActionListener);
        aboutMenu.setMargin(stickToLeft);
        legendMenu.setAlignmentX(Component.LEFT_ALIGNMENT);
        helpMenu.add(legendMenu);
        helpMenu.add(aboutMenu);
        mainMenu.add(helpMenu);
        frame.setJMenuBar(mainMenu);
    }

    private static void renderSplashFrame(Graphics2D g, int frame,String version) {
        final String[] dots = {".", "..", "..."};
        // The Clear composite erases the strip to transparent, and setPaintMode restores normal
        // drawing before the text is drawn.
        g.setComposite(AlphaComposite.Clear);
        // Clears the strip at y 480-520 that holds the text drawn at y 500.
        g.fillRect(0, 480, 400, 40);
        g.setPaintMode();
        Color fontColor=new Color(243,159,52);
        g.setColor(fontColor);
        // The dot count cycles every 5 frames. Frames 0-4 show ".", 5-9 show "..", 10-14 show
        // "...", and frame 15 starts over. The trailing "..." is always there.
        g.drawString("Dalet Installer Site Admin version "+ version + " is loading " + dots[(frame / 5) % 3] + "...", 51, 500);
    }

    private void showSplashScreen(boolean show)
    {
        if (show) {

            // This is null when the JVM was started with no splash image.
            final SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash == null) {
                logger.error("could not initialize splash graphics (1)");
                return;
            }

            final Graphics2D splashGraphics = splash.createGraphics();
            if (splashGraphics == null) {
                logger.error("could not initialize splash graphics (2)");
                return;
            }
            for (int i = 0; i < 100; i++) {
                renderSplashFrame(splashGraphics, i, localInstallationVersionProvider.get());
                splash.update();
                try {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    logger.error(e.getMessage(),e);
                    // The interrupt flag is restored. Each later sleep then throws at once, so the
                    // remaining frames are drawn without delay.
                    Thread.currentThread().interrupt();
                }
            }
            // Closing the splash here lets startGui go on to show the main frame.
            splash.close();
        }
    }

    private void associateHandlers()
    {
        JTree pageManager = view.getPageManager();

        // The new lead path is null when the selection is cleared.
        pageManager.addTreeSelectionListener(e->{
            if (e.getNewLeadSelectionPath() != null) {
                initPageData(e.getNewLeadSelectionPath().toString());
            }
        });
    }



    private void initPageData(String fullPageName) {
        // The selection path prints as a bracketed, comma-separated list of node names, compared
        // case-insensitively. Only this page triggers a reload, and it reloads on every selection.
        if("[Dalet Installer Site Admin, Main configuration, Hosts Management]".equalsIgnoreCase(fullPageName)) {
            hostsManagementPresenter.initGuiManagedHostsList();

        }

    }


}
