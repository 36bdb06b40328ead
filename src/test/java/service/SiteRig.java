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
}
