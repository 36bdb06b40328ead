package service;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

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
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * What the tests share: the program started as Main starts it (one injector a test JVM, in
 * target/test-run), installer service stand-ins started as processes on their loopback addresses,
 * and answers to the modal dialogs the program opens.
 */
public final class SiteRig {

    private static final List<Process> services = new ArrayList<>();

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
        return GlobalInjector.getInstance().getInjector().getInstance(type);
    }

    public static DaletSiteAdminView view() {
        return get(DaletSiteAdminView.class);
    }

    /**
     * Starts the installer service stand-in for the host in its own JVM, as stubs/bin/start-site
     * does, in the given working folder (null: this JVM's), where it reads its version from the
     * daletInstaller_&lt;n&gt;.exe, and waits until it answers. The process ends with this JVM.
     */
    public static Process startService(String host, File directory) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-D" + MBeanStubFactory.PORT_PROPERTY + "=" + MBeanStubFactory.getPort(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "stubs.installerservice.InstallerServiceMain", host);
        builder.directory(directory).redirectErrorStream(true).redirectOutput(new File("service-" + host + ".log"));
        Process process = builder.start();
        synchronized (services) {
            if (services.isEmpty()) {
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

    public static void stopService(Process process) throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }

    /**
     * True once the service's MBean answers: its port accepts connections a little before that.
     */
    private static boolean answers(String host) {
        MBeanStubFactory factory = new MBeanStubFactory();
        try {
            factory.closeJmxConnection(factory.create(GlobalInstallerIfc.class, host));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + millis + " ms");
            }
            Thread.sleep(100);
        }
    }

    public static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    /**
     * Waits for a showing modal dialog whose title contains titlePart, then presses its button
     * with the given text (from a background thread, so a blocking caller can be answered).
     */
    public static Thread answer(String titlePart, String buttonText) {
        Thread thread = new Thread(() -> {
            try {
                waitFor(() -> findDialog(titlePart) != null, 20000);
                JDialog dialog = findDialog(titlePart);
                SwingUtilities.invokeLater(() -> findButton(dialog, buttonText).doClick());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        thread.start();
        return thread;
    }

    public static JDialog findDialog(String titlePart) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getTitle() != null
                    && ((JDialog) window).getTitle().contains(titlePart)) {
                return (JDialog) window;
            }
        }
        return null;
    }

    public static AbstractButton findButton(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                AbstractButton found = findButton((Container) component, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Process startService(String host) throws Exception {
        return startService(host, null);
    }

    /**
     * Waits until the admin runs no operation on the host (one may still be starting its service),
     * then stops the service stand-in that answers for the host, whoever started it (e.g. "Start
     * DIS" through stubs/bin/WMIC); nothing happens when none answers.
     */
    public static void shutdownService(String host) throws InterruptedException {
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
        return new MBeanStubFactory().create(GlobalInstallerIfc.class, host);
    }

    /**
     * Adds a site managing the hosts to the configuration, so that the admin started afterwards
     * connects to them at start. A configuration file an earlier test JVM left is dropped first,
     * and this one is deleted when this JVM ends.
     */
    public static void manage(String site, String... hostNames) {
        File file = get(ConfigurationsPersistentManager.class).getPersistentFile();
        file.delete();
        file.deleteOnExit();
        ConfigurationsService service = get(ConfigurationsService.class);
        Configurations conf = service.getConf();
        conf.addManagedSite(new GroupInformation(site));
        try {
            for (String hostName : hostNames) {
                conf.addManagedHost(new HostInformation(hostName, "", "HOST"), new String[] { site });
            }
        } catch (NotExistingPathException e) {
            throw new IllegalStateException(e);
        }
        service.setConf(conf);
    }

    /**
     * Selects the rows of the main control panel's hosts table that show these hosts, as clicks do.
     */
    public static void selectHosts(String... hostNames) throws Exception {
        JTable table = page().getStatusAndOperationsTable();
        onEdt(() -> {
            table.clearSelection();
            for (int row = 0; row < table.getRowCount(); row++) {
                for (String hostName : hostNames) {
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

    /**
     * The first component of the type inside the container, or null.
     */
    public static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The admin's manager of the host, through which the presenters run its operations.
     */
    public static HostOperationManagerIfc host(String hostName) {
        return get(ManagedHostsControl.class).getManagedHost(hostName);
    }

    /** The managed hosts' names as the admin writes them. */
    public static final String HOST1 = "HOST1.SITE.TEST";
    public static final String HOST2 = "HOST2.SITE.TEST";

    /**
     * Adds the version of the setup file (made empty: the service reads only its name) to the
     * host's service and makes it the active one, as it is before the admin starts.
     */
    public static void installActive(String host, File setup) throws Exception {
        setup.createNewFile();
        GlobalInstallerIfc service = service(host);
        service.addDaletInstallation(setup.getPath(), false, "user", "password");
        service.activateDaletInstallation(new SetupFileBuilder().parseRevision(setup.getName()), "user", "password");
    }

    public static MainControlPanelPage page() {
        return view().getMainControlPanelPage();
    }


    /**
     * Like answer, but first hands the dialog to fill on the event thread (type a name, pick a
     * file), then presses buttonText unless it is null. The future gives the dialog's texts as
     * they were when it showed, once the press is queued on the event thread.
     */
    public static CompletableFuture<String> answer(String titlePart, Consumer<JDialog> fill, String buttonText) {
        CompletableFuture<String> texts = new CompletableFuture<>();
        new Thread(() -> {
            try {
                waitFor(() -> findDialog(titlePart) != null, 20000);
                JDialog dialog = findDialog(titlePart);
                String shown = texts(dialog);
                SwingUtilities.invokeLater(() -> {
                    fill.accept(dialog);
                    if (buttonText != null) {
                        findButton(dialog, buttonText).doClick();
                    }
                });
                texts.complete(shown);
            } catch (Throwable e) {
                texts.completeExceptionally(e);
            }
        }).start();
        return texts;
    }

    /**
     * The texts of the labels and text components in the container, one a line.
     */
    public static String texts(Container container) {
        StringBuilder texts = new StringBuilder();
        for (Component component : components(container, Component.class)) {
            if (component instanceof JLabel && ((JLabel) component).getText() != null) {
                texts.append(((JLabel) component).getText()).append('\n');
            } else if (component instanceof JTextComponent) {
                texts.append(((JTextComponent) component).getText()).append('\n');
            }
        }
        return texts.toString();
    }

    /**
     * The components of the given type in the container, depth first in layout order.
     */
    public static <T> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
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

    /**
     * Waits for a showing menu item (e.g. of a popup menu the program just opened), closes the
     * menu and clicks the item without waiting for what it opens.
     */
    public static void clickMenuItem(String text) throws InterruptedException {
        List<JMenuItem> items = new ArrayList<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                for (JMenuItem item : components(window, JMenuItem.class)) {
                    if (item.isShowing() && text.equals(item.getText())) {
                        items.add(item);
                    }
                }
            }
            return !items.isEmpty();
        }, 20000);
        SwingUtilities.invokeLater(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            items.get(0).doClick();
        });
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
     * Opens a page by selecting it in the page tree, as a user does (the root first, so the page
     * loads again when it was already selected).
     */
    public static void showPage(String... names) throws Exception {
        JTree pages = view().getPageManager();
        onEdt(() -> pages.setSelectionPath(treePath(pages)));
        onEdt(() -> pages.setSelectionPath(treePath(pages, names)));
    }

    /**
     * The configuration as the program last saved it (registeredHosts.xml in the working folder).
     */
    public static Configurations savedConfiguration() throws IOException {
        return new ConfigurationsPersistentManager(new File("registeredHosts.xml")).load();
    }


    /**
     * Like answer, but first types the texts into the dialog's text fields, in their order on screen.
     */
    public static Thread fill(String titlePart, String buttonText, String... texts) {
        Thread thread = new Thread(() -> {
            try {
                waitFor(() -> findDialog(titlePart) != null, 20000);
                JDialog dialog = findDialog(titlePart);
                SwingUtilities.invokeLater(() -> {
                    List<javax.swing.text.JTextComponent> fields = new ArrayList<>();
                    collect(dialog, javax.swing.text.JTextComponent.class, fields);
                    for (int i = 0; i < texts.length; i++) {
                        fields.get(i).setText(texts[i]);
                    }
                    findButton(dialog, buttonText).doClick();
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        thread.start();
        return thread;
    }

    public static <T extends Component> void collect(Container container, Class<T> type, List<T> found) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                collect((Container) component, type, found);
            }
        }
    }

    /**
     * Clicks the item reached through the given texts (sub menus first) in the popup menu now
     * showing; call it on the event thread.
     */
    public static void clickMenu(String... texts) {
        javax.swing.MenuElement menu = javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0];
        for (String text : texts) {
            javax.swing.MenuElement next = null;
            for (javax.swing.MenuElement item : (menu instanceof javax.swing.JMenu ? ((javax.swing.JMenu) menu).getPopupMenu() : menu).getSubElements()) {
                if (item instanceof javax.swing.JMenuItem && text.equals(((javax.swing.JMenuItem) item).getText())) {
                    next = item;
                }
            }
            menu = next;
        }
        javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
        ((javax.swing.JMenuItem) menu).doClick();
    }


    /**
     * Waits for a showing file chooser dialog whose title contains titlePart, selects file in it,
     * then approves it or, with the file still selected, cancels it (from a background thread).
     */
    public static Thread chooseFile(String titlePart, File file, boolean approve) {
        return answerWith(titlePart, dialog -> {
            JFileChooser chooser = findComponent(dialog, JFileChooser.class);
            chooser.setSelectedFile(file);
            if (approve) {
                chooser.approveSelection();
            } else {
                chooser.cancelSelection();
            }
        });
    }

    /**
     * Waits for a showing input dialog whose title contains titlePart, types text into its field
     * and presses OK (from a background thread).
     */
    public static Thread answerInput(String titlePart, String text) {
        return answerWith(titlePart, dialog -> {
            findComponent(dialog, JTextField.class).setText(text);
            findButton(dialog, "OK").doClick();
        });
    }

    private static Thread answerWith(String titlePart, Consumer<JDialog> action) {
        Thread thread = new Thread(() -> {
            try {
                waitFor(() -> findDialog(titlePart) != null, 20000);
                JDialog dialog = findDialog(titlePart);
                SwingUtilities.invokeLater(() -> action.accept(dialog));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        thread.start();
        return thread;
    }

    public static <T extends Component> T findComponent(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = findComponent((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
     * Shows the page of the page tree node with this name, as a click in the tree does.
     */
    public static void openPage(String nodeName) throws Exception {
        onEdt(() -> {
            JTree tree = view().getPageManager();
            Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).breadthFirstEnumeration();
            while (nodes.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
                if (nodeName.equals(node.toString())) {
                    tree.setSelectionPath(new TreePath(node.getPath()));
                }
            }
        });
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
                item.set(null);
                for (Component component : menu.getComponents()) {
                    if (component instanceof JMenuItem && text.equals(((JMenuItem) component).getText())) {
                        item.set((JMenuItem) component);
                    }
                }
                if (item.get() == null) {
                    throw new AssertionError("no menu entry " + text);
                }
                if (item.get() instanceof JMenu) {
                    menu = ((JMenu) item.get()).getPopupMenu();
                }
            }
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
        press(item.get());
    }

    private static JPopupMenu openPopup() {
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        return path.length > 0 && path[0] instanceof JPopupMenu ? (JPopupMenu) path[0] : null;
    }

    /**
     * Waits for a showing dialog whose title contains titlePart (opened through press or choose),
     * hands it to fill on the event thread, e.g. to type into its fields or read them, presses its
     * button with the given text and returns once the code that opened the dialog has gone on to
     * its end.
     */
    public static void reply(String titlePart, Consumer<JDialog> fill, String buttonText) throws Exception {
        waitFor(() -> findDialog(titlePart) != null, 20000);
        JDialog dialog = findDialog(titlePart);
        onEdt(() -> {
            fill.accept(dialog);
            findButton(dialog, buttonText).doClick();
        });
        settle(titlePart);
    }

    /**
     * As reply, but closes the dialog as its window's close button does.
     */
    public static void close(String titlePart) throws Exception {
        waitFor(() -> findDialog(titlePart) != null, 20000);
        JDialog dialog = findDialog(titlePart);
        onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        settle(titlePart);
    }

    /**
     * Once the dialog is gone, an empty event runs after the rest of the event that showed it.
     */
    private static void settle(String titlePart) throws Exception {
        waitFor(() -> findDialog(titlePart) == null, 20000);
        onEdt(() -> {
        });
    }

    /**
     * The components of this type inside the container, in the order they were added.
     */
    public static <T> List<T> findAll(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(findAll((Container) component, type));
            }
        }
        return found;
    }
}
