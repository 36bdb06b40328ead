package service;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import service.conf.GlobalInjector;
import service.siteadmin.DaletSiteAdminView;
import service.siteadmin.maincontrolpanel.DaletSiteAdminPresenter;

import tools.jmxtools.mbeanstubfactory.MBeanStubFactory;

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
     * does, and waits until it accepts connections. The process ends with this JVM.
     */
    public static Process startService(String host) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-D" + MBeanStubFactory.PORT_PROPERTY + "=" + MBeanStubFactory.getPort(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "stubs.installerservice.InstallerServiceMain", host);
        builder.redirectErrorStream(true).redirectOutput(new File("service-" + host + ".log"));
        Process process = builder.start();
        synchronized (services) {
            if (services.isEmpty()) {
                Runtime.getRuntime().addShutdownHook(new Thread(() -> services.forEach(Process::destroyForcibly)));
            }
            services.add(process);
        }
        waitFor(() -> accepts(host, MBeanStubFactory.getPort()) || !process.isAlive(), 30000);
        if (!process.isAlive()) {
            throw new IllegalStateException("installer service stand-in for " + host + " ended, see target/test-run/service-" + host + ".log");
        }
        return process;
    }

    public static void stopService(Process process) throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }

    private static boolean accepts(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 500);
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
