package service;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import service.conf.Configurations;
import service.conf.ConfigurationsPersistentManager;
import service.conf.ConfigurationsService;
import service.conf.GlobalInjector;
import service.conf.GroupInformation;
import service.conf.HostInformation;
import service.conf.NotExistingPathException;
import service.serviceapi.GlobalInstallerIfc;
import service.siteadmin.DaletSiteAdminView;
import service.siteadmin.GuiTabs.MainControlPanelPage;
import service.siteadmin.guiComponents.managedhoststable.ManagedHostsTableDataModel;
import service.siteadmin.maincontrolpanel.DaletSiteAdminPresenter;
import service.siteadmin.sitecontroller.ManagedHostsControl;
import service.siteadmin.sitecontroller.managedhost.HostOperationManagerIfc;

import tools.dalletinstallationinfofileutils.setupfile.SetupFileBuilder;
import tools.jmxtools.mbeanstubfactory.MBeanStubFactory;

/**
 * What the tests share: the program started as Main starts it (one injector a test JVM, in
 * target/test-run), installer service stand-ins started as processes on their loopback addresses,
 * and answers to the modal dialogs the program opens.
 */
public final class SiteRig {

    /** The managed hosts' names as the admin writes them. */
    public static final String HOST1 = "HOST1.SITE.TEST";
    public static final String HOST2 = "HOST2.SITE.TEST";

    /**
     * The program's configuration file in the working folder, which every test JVM shares:
     * surefire runs each test class in a JVM of its own, all in target/test-run.
     */
    private static final File CONFIGURATION = new File("registeredHosts.xml");

    /**
     * The processes startService started. They are guarded by locking the list and killed by a
     * single shutdown hook.
     */
    private static final List<Process> services = new ArrayList<>();

    /*
     * Each test JVM starts without a configuration: the file an earlier JVM left is dropped as soon
     * as a test uses the rig (a test that starts the program through Main first finds none, as the
     * JVM before dropped its own when it ended).
     */
    static {
        CONFIGURATION.delete();
        // Removes the file this JVM writes, but only when the JVM ends normally.
        CONFIGURATION.deleteOnExit();
    }

    private SiteRig() {
    }

    /**
     * Starts the admin's main window without the splash, as "-fastSplash" does.
     */
    public static DaletSiteAdminPresenter startAdmin() {
        DaletSiteAdminPresenter presenter = GlobalInjector.getInstance().getInjector().getInstance(DaletSiteAdminPresenter.class);
        presenter.startGui(false);
        return presenter;
    }

    public static <T> T get(Class<T> type) {
        // Every lookup goes through the program's own injector, the one Main uses.
        return GlobalInjector.getInstance().getInjector().getInstance(type);
    }

    public static DaletSiteAdminView view() {
        return get(DaletSiteAdminView.class);
    }

    public static MainControlPanelPage page() {
        return view().getMainControlPanelPage();
    }

    /**
     * The admin's manager of the host, through which the presenters run its operations.
     */
    public static HostOperationManagerIfc host(String hostName) {
        return get(ManagedHostsControl.class).getManagedHost(hostName);
    }

    /**
     * Adds a site managing the hosts to the configuration, so that the admin started afterwards
     * connects to them at start.
     */
    public static void manage(String site, String... hostNames) {
        ConfigurationsService service = get(ConfigurationsService.class);
        Configurations conf = service.getConf();
        conf.addManagedSite(new GroupInformation(site));
        try {
            for (String hostName : hostNames) {
                // Each host is added with an empty domain, under the site just added.
                conf.addManagedHost(new HostInformation(hostName, "", "HOST"), new String[] { site });
            }
        } catch (NotExistingPathException e) {
            // The site was added just above, so a missing path means the configuration is not as
            // expected.
            throw new IllegalStateException(e);
        }
        // Handed back to the service, so the change holds whether or not getConf gave a copy.
        service.setConf(conf);
    }

    /**
     * Sets the configured repository folder (null for none) and returns the one set before, so
     * that a test can keep the admin off the real temporary folder and put the setting back.
     */
    public static File setRepository(File folder) {
        ConfigurationsService confService = get(ConfigurationsService.class);
        Configurations conf = confService.getConf();
        File before = conf.getRepositoryDirectory();
        conf.setRepositoryDirectory(folder);
        confService.setConf(conf);
        return before;
    }

    /**
     * The configuration as the program last saved it.
     */
    public static Configurations savedConfiguration() throws IOException {
        return new ConfigurationsPersistentManager(CONFIGURATION).load();
    }

    public static Process startService(String host) throws Exception {
        return startService(host, null);
    }

    /**
     * A JVM for the main class with this JVM's hosts file, JMX port and class path.
     */
    public static ProcessBuilder java(String mainClass, String... args) {
        // The child runs the same Java, resolves the test host names through the same hosts file
        // and reaches the same JMX port. Outside surefire the plain class path is used.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-D" + MBeanStubFactory.PORT_PROPERTY + "=" + MBeanStubFactory.getPort(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), mainClass));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command);
    }

    /**
     * Starts the installer service stand-in for the host in its own JVM, as stubs/bin/start-site
     * does, in the given working folder (null: this JVM's), where it reads its version from the
     * daletInstaller_&lt;n&gt;.exe, and waits until it answers. The process ends with this JVM.
     */
    public static Process startService(String host, File directory) throws Exception {
        ProcessBuilder builder = java("stubs.installerservice.InstallerServiceMain", host);
        // A null directory keeps this JVM's working folder. The log file name is relative, so it
        // is resolved against this JVM's folder whatever directory the child gets.
        builder.directory(directory).redirectErrorStream(true).redirectOutput(new File("service-" + host + ".log"));
        Process process = builder.start();
        synchronized (services) {
            if (services.isEmpty()) {
                // Added only for the first process. The hook walks the list at exit, so it also
                // kills every process added later.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> services.forEach(Process::destroyForcibly)));
            }
            services.add(process);
        }
        waitFor(() -> answers(host) || !process.isAlive(), 30000);
        if (!process.isAlive()) {
            throw new IllegalStateException("installer service stand-in for " + host + " ended, see target/test-run/service-" + host + ".log");
        }
        return process;
    }

    /**
     * True once the service's MBean answers: its port accepts connections a little before that.
     */
    private static boolean answers(String host) {
        MBeanStubFactory factory = new MBeanStubFactory();
        try {
            // Each probe closes its connection, so polling leaves no JMX connections open.
            factory.closeJmxConnection(factory.create(GlobalInstallerIfc.class, host));
            return true;
        } catch (Exception e) {
            // Any failure counts as not answering yet.
            return false;
        }
    }

    /**
     * Waits until the admin runs no operation on the host (one may still be starting its service),
     * then stops the service stand-in that answers for the host, whoever started it (e.g. "Start
     * DIS" through stubs/bin/WMIC); nothing happens when none answers.
     */
    public static void shutdownService(String host) throws InterruptedException {
        // Fails with an AssertionError when the host still runs a task after 90 s.
        waitFor(() -> !host(host).hasRunningTask(), 90000);
        try {
            service(host).shutdown();
        } catch (Exception e) {
            // none running
        }
    }

    /**
     * A JMX stub of the service stand-in for the host, to set up its installations as they are
     * before the admin starts.
     */
    public static GlobalInstallerIfc service(String host) throws IOException {
        // A new connection on every call, not closed here.
        return new MBeanStubFactory().create(GlobalInstallerIfc.class, host);
    }

    /**
     * Adds the version of the setup file (made empty: the service reads only its name) to the
     * host's service and makes it the active one, as it is before the admin starts.
     */
    public static void installActive(String host, File setup) throws Exception {
        // Leaves a file that already exists as it is.
        setup.createNewFile();
        GlobalInstallerIfc service = service(host);
        service.addDaletInstallation(setup.getPath(), false, "user", "password");
        // The version comes from the setup file's name.
        service.activateDaletInstallation(new SetupFileBuilder().parseRevision(setup.getName()), "user", "password");
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is tested before the deadline, so one that already holds returns without
        // sleeping. After that it is polled every 100 ms, and the wait can run past millis by one
        // poll.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + millis + " ms");
            }
            Thread.sleep(100);
        }
    }

    public static void onEdt(Runnable action) throws Exception {
        // Must not be called on the event thread. An exception from the action reaches the caller
        // wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(action);
    }

    /**
     * The components of the given type in the container, depth first in layout order.
     */
    public static <T> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Each component is tested before its children, which gives pre-order.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(components((Container) component, type));
            }
        }
        return found;
    }

    public static AbstractButton findButton(Container container, String text) {
        for (AbstractButton button : components(container, AbstractButton.class)) {
            // The first button in layout order with exactly this text. Returns null when there is
            // none.
            if (text.equals(button.getText())) {
                return button;
            }
        }
        return null;
    }

    public static JDialog findDialog(String titlePart) {
        for (Window window : Window.getWindows()) {
            // Only dialogs that are showing count, and the first match in Window.getWindows order
            // wins.
            if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getTitle() != null
                    && ((JDialog) window).getTitle().contains(titlePart)) {
                return (JDialog) window;
            }
        }
        return null;
    }

    /**
     * The texts of the labels and text components in the container, one a line.
     */
    public static String texts(Container container) {
        StringBuilder texts = new StringBuilder();
        for (Component component : components(container, Component.class)) {
            // Labels with no text are skipped. A text component's text is appended as it is.
            if (component instanceof JLabel && ((JLabel) component).getText() != null) {
                texts.append(((JLabel) component).getText()).append('\n');
            } else if (component instanceof JTextComponent) {
                texts.append(((JTextComponent) component).getText()).append('\n');
            }
        }
        return texts.toString();
    }

    /**
     * The path of the tree from its root down through the children with the given names.
     */
    public static TreePath treePath(JTree tree, String... names) {
        TreeNode node = (TreeNode) tree.getModel().getRoot();
        TreePath path = new TreePath(node);
        for (String name : names) {
            TreeNode next = null;
            for (int i = 0; i < node.getChildCount(); i++) {
                // With no break, the last child of that name wins when names repeat.
                if (name.equals(node.getChildAt(i).toString())) {
                    next = node.getChildAt(i);
                }
            }
            if (next == null) {
                throw new AssertionError("no node " + name + " under " + path);
            }
            node = next;
            path = path.pathByAddingChild(node);
        }
        return path;
    }

    /**
     * Answers a modal dialog from a background thread, so that the code that blocks showing it can
     * be answered: waits for a showing dialog whose title contains titlePart, hands it on the event
     * thread to fill (type into its fields, pick a file, read them), then presses its button with
     * buttonText unless that is null. The future gives the dialog's texts as they were when it
     * showed, once fill has run and the press comes next; it fails when the dialog does not show or
     * fill throws. To go on once the code that opened the dialog has gone on, join it, then run an
     * empty event with onEdt.
     */
    public static CompletableFuture<String> answer(String titlePart, Consumer<JDialog> fill, String buttonText) {
        CompletableFuture<String> texts = new CompletableFuture<>();
        new Thread(() -> {
            try {
                waitFor(() -> findDialog(titlePart) != null, 20000);
                JDialog dialog = findDialog(titlePart);
                // Read before fill runs, so the texts are those the dialog opened with.
                String shown = texts(dialog);
                SwingUtilities.invokeLater(() -> {
                    try {
                        fill.accept(dialog);
                    } catch (Throwable e) {
                        texts.completeExceptionally(e);
                        return;
                    }
                    // Completed before the press, so a joiner goes on while the press is still to
                    // come in this same event.
                    texts.complete(shown);
                    if (buttonText != null) {
                        // A button that is not found throws here on the event thread, after the
                        // future has already completed.
                        findButton(dialog, buttonText).doClick();
                    }
                });
            } catch (Throwable e) {
                texts.completeExceptionally(e);
            }
        }).start();
        return texts;
    }

    /**
     * A fill for answer that types the texts into the dialog's text components, in their order on
     * screen.
     */
    public static Consumer<JDialog> typing(String... texts) {
        return dialog -> {
            List<JTextComponent> fields = components(dialog, JTextComponent.class);
            for (int i = 0; i < texts.length; i++) {
                // More texts than fields throws, which fails the future. Fields past the last text
                // keep their contents.
                fields.get(i).setText(texts[i]);
            }
        };
    }

    /**
     * A fill for answer (with no button) that selects the file in a file chooser dialog, then
     * approves it or, with the file still selected, cancels it.
     */
    public static Consumer<JDialog> choosing(File file, boolean approve) {
        return dialog -> {
            // The first chooser in the dialog. With none, get throws and the future fails.
            JFileChooser chooser = components(dialog, JFileChooser.class).get(0);
            chooser.setSelectedFile(file);
            if (approve) {
                // Approving or cancelling closes the chooser's dialog itself, so no button is
                // pressed.
                chooser.approveSelection();
            } else {
                chooser.cancelSelection();
            }
        };
    }

    /**
     * Presses the button later on the event thread, so that a modal dialog it opens does not block
     * the caller.
     */
    public static void press(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Waits for the popup menu the program shows, closes it and presses the item reached through
     * the submenus of the given texts (the last text names the item), as press does.
     */
    public static void choose(String... path) throws Exception {
        waitFor(() -> openPopup() != null, 20000);
        AtomicReference<JMenuItem> item = new AtomicReference<>();
        onEdt(() -> {
            JPopupMenu menu = openPopup();
            for (String text : path) {
                // Reset at each level, so an entry found one level up cannot stand in for a
                // missing one.
                item.set(null);
                for (Component component : menu.getComponents()) {
                    // With no break, the last entry of that text wins.
                    if (component instanceof JMenuItem && text.equals(((JMenuItem) component).getText())) {
                        item.set((JMenuItem) component);
                    }
                }
                if (item.get() == null) {
                    throw new AssertionError("no menu entry " + text);
                }
                if (item.get() instanceof JMenu) {
                    // Only a submenu changes the menu searched next. After a plain item, the next
                    // text is looked up in the same menu.
                    menu = ((JMenu) item.get()).getPopupMenu();
                }
            }
            // Closes every open popup before the press, so the item's action runs with no menu
            // showing.
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
        // Runs after onEdt has returned, in a later event.
        press(item.get());
    }

    private static JPopupMenu openPopup() {
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        // Only a popup at the head of the selection path counts. A menu bar's path does not start
        // with a popup.
        return path.length > 0 && path[0] instanceof JPopupMenu ? (JPopupMenu) path[0] : null;
    }

    /**
     * Opens a page by selecting it in the page tree, as a user does (the root first, so the page
     * loads again when it was already selected).
     */
    public static void showPage(String... names) throws Exception {
        JTree pages = view().getPageManager();
        // No names give the root's path.
        onEdt(() -> pages.setSelectionPath(treePath(pages)));
        onEdt(() -> pages.setSelectionPath(treePath(pages, names)));
    }

    /**
     * Selects the rows of the main control panel's hosts table that show these hosts, as clicks do.
     */
    public static void selectHosts(String... hostNames) throws Exception {
        JTable table = page().getStatusAndOperationsTable();
        // Waits for the row count only, not for these hosts' rows.
        waitFor(() -> table.getRowCount() >= hostNames.length, 30000);
        onEdt(() -> {
            table.clearSelection();
            for (int row = 0; row < table.getRowCount(); row++) {
                for (String hostName : hostNames) {
                    // Case-insensitive match on column 0. Every matching row is added to the
                    // selection.
                    if (hostName.equalsIgnoreCase(String.valueOf(table.getValueAt(row, 0)))) {
                        table.addRowSelectionInterval(row, row);
                    }
                }
            }
        });
    }

    /**
     * The value the hosts table model holds for the host under the column header, or null.
     */
    public static Object cell(String hostName, String columnName) {
        ManagedHostsTableDataModel model = get(ManagedHostsTableDataModel.class);
        for (int row = 0; row < model.getRowCount(); row++) {
            // The first row whose host name matches, ignoring case. The column name must match
            // exactly.
            if (hostName.equalsIgnoreCase(model.getHostName(row))) {
                for (int col = 0; col < model.getColumnCount(); col++) {
                    if (model.getColumnName(col).equals(columnName)) {
                        return model.getValueAt(row, col);
                    }
                }
            }
        }
        return null;
    }
}
