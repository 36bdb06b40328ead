package service;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import service.conf.Configurations;
import service.conf.ConfigurationsService;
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
}
