/*
 * Guice module that wires the site admin GUI: configuration persistence, managed host control, the
 * installer and remote process killer, the Swing event bus, the view, the presenter, the managed
 * hosts table and a shared scheduled executor. Most bindings are singletons, so all injection
 * points in one injector share one instance. The protected bind methods let a subclass replace the
 * persistent file, the install directory options, host control or the event service.
 */
package service.guicemodule;

import com.dalet.util.OsIdentifier;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;

import java.awt.Color;
import java.awt.Toolkit;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.swing.UIManager;

import org.bushe.swing.event.EventService;
import org.bushe.swing.event.SwingEventService;

import service.Utilities.disInstaller.DISInstallerIfc;
import service.Utilities.disInstaller.DisInstallerWmic;
import service.Utilities.localdisinstallation.LocalDISInstallation;
import service.Utilities.localdisinstallation.LocalDISInstallationVersionProvider;
import service.conf.ConfigurationsPersistentManager;
import service.conf.ConfigurationsService;
import service.guicemodule.annotations.HighlightColor;
import service.guicemodule.annotations.LocalDISVersion;
import service.guicemodule.annotations.LocalDaletInatalationDirOptions;
import service.guicemodule.annotations.PersistentFile;
import service.guicemodule.annotations.ValidatConnected;
import service.serviceapi.commons.DaletDirectoryStructure;
import service.siteadmin.DaletSiteAdminView;
import service.siteadmin.DaletSiteAdminViewProvider;
import service.siteadmin.guiComponents.managedhoststable.ManagedHostsColumns;
import service.siteadmin.guiComponents.managedhoststable.ManagedHostsJTable;
import service.siteadmin.guiComponents.managedhoststable.ManagedHostsTableDataModel;
import service.siteadmin.maincontrolpanel.DaletSiteAdminPresenter;
import service.siteadmin.sitecontroller.ManagedHostsControl;
import service.siteadmin.sitecontroller.managedhost.ManagedHostFactory;
import service.siteadmin.sitecontroller.managedhost.ManagedHostFactoryIfc;
import service.siteadmin.sitecontroller.managedhost.services.disproxyservice.ValidateConnentedMethodInterceptor;

import tools.nettools.LocalHostNameProvider;
import tools.nettools.guicemodule.annotations.PathToDaletInstallerCmd;
import tools.nettools.processes.RemoteProcessKillerIfc;
import tools.nettools.processes.TaskKillRemoteProcessKiller;
import tools.nettools.remoteprocessexecutor.wmi.WmiRemoteProcessExecutorProvider;

public class SiteAdminGuiDeployModule extends AbstractModule {

	/**
	 * Used as the core pool size; a ScheduledThreadPoolExecutor does not grow past its core size,
	 * so at most this many scheduled tasks run at once.
	 */
	private static final int MAX_THREAD_POOL = 300;
	/**
	 * A bare file name; bindPersistentFile either puts it under a data directory or leaves it
	 * relative to the working directory.
	 */
	private static String XML_DATA_PERSISTENT_FILE = "registeredHosts.xml";

	@Override
	protected void configure() {
		bindConfigurations();
		bindHostControl();
		bind(WmiRemoteProcessExecutorProvider.class).in(Singleton.class);

		bindDISInstaller();

		bindEventService();

		bindView();
		bind(DaletSiteAdminPresenter.class).in(Singleton.class);
		bind(LocalHostNameProvider.class).in(Singleton.class);
		bind(ManagedHostsControl.class).in(Singleton.class);
	}

	private void bindView() {
		// The provider builds the view, and the Singleton scope means it runs at most once per
		// injector.
		bind(DaletSiteAdminView.class).toProvider(
				DaletSiteAdminViewProvider.class).in(Singleton.class);
		bindManagedHostTable();
		
	}

	private void bindManagedHostTable() {
		bind(ManagedHostsJTable.class).in(Singleton.class);
		bind(ManagedHostsTableDataModel.class).in(Singleton.class);
		bind(ManagedHostsColumns.class).in(Singleton.class);
		
		// Read from a Windows desktop property; it is null on other platforms and Guice toInstance
		// rejects a null instance, so the look and feel's table selection colour stands in.
		Color color = (Color) Toolkit.getDefaultToolkit().getDesktopProperty("win.item.highlightColor");
		bind(Color.class).annotatedWith(HighlightColor.class).toInstance(color != null ? color : UIManager.getColor("Table.selectionBackground"));
	}

	private void bindDISInstaller() {
		// These bindings have no scope, so each injection gets a new installer or process killer.
		bind(DISInstallerIfc.class).to(DisInstallerWmic.class);
		bind(RemoteProcessKillerIfc.class).to(TaskKillRemoteProcessKiller.class);
		bindLocalDisInstallation();
		bindLocalDaletInstallationDirOptions();
	}

	protected void bindLocalDaletInstallationDirOptions() {
		// Windows-style relative paths for the current directory and its package subfolder,
		// resolved against the working directory.
		List<String> options = Arrays.asList(".\\", ".\\package\\");
		// Bound to the raw List type, so an injection point must also declare a raw List with this
		// annotation to match the key.
		bind(List.class).annotatedWith(LocalDaletInatalationDirOptions.class).toInstance(options);
	}

	private void bindLocalDisInstallation() {
		bind(LocalDISInstallation.class).in(Singleton.class);
		// The binding has no scope, so the provider is called again for every injection of the
		// annotated String.
		bind(String.class).annotatedWith(LocalDISVersion.class).toProvider(LocalDISInstallationVersionProvider.class);
		// A relative file, resolved against the process working directory when it is used.
		bind(File.class).annotatedWith(PathToDaletInstallerCmd.class).toInstance(new File("DaletInstallerCmd.exe"));
	}

	@Provides
	@Singleton
	protected ScheduledExecutorService provideScheduledThreadPoolExecutor() {
		// The Singleton scope means every ScheduledExecutorService injection shares this one pool.
		return new ScheduledThreadPoolExecutor(MAX_THREAD_POOL);
	}

	private void bindConfigurations() {
		bind(ConfigurationsService.class).in(Singleton.class);
		bind(ConfigurationsPersistentManager.class).in(Singleton.class);
		bindPersistentFile();
	}

	protected void bindPersistentFile() {
		// On Windows version 6.0 or later the file goes in the admin data directory; otherwise it
		// stays relative to the working directory.
		if(OsIdentifier.getInstance().getWindowsVersion() >= 6.0) {
			bind(File.class).annotatedWith(PersistentFile.class).toInstance(new File(DaletDirectoryStructure.getDaletInstallerAdminDataDirOnLocalHostForWin7_2008(),XML_DATA_PERSISTENT_FILE));
		}else {
			bind(File.class).annotatedWith(PersistentFile.class).toInstance(new File(XML_DATA_PERSISTENT_FILE));
		}
	}

	protected void bindHostControl() {
		bind(ManagedHostFactoryIfc.class).to(ManagedHostFactory.class);
		// One interceptor instance serves every method carrying ValidatConnected on any class
		// Guice builds; instances bound with toInstance are not intercepted.
		ValidateConnentedMethodInterceptor interceptor = new ValidateConnentedMethodInterceptor();
		bindInterceptor(Matchers.any(), Matchers.annotatedWith(ValidatConnected.class), interceptor);
	}

	protected void bindEventService() {
		// A singleton, so publishers and subscribers share one event bus.
		bind(EventService.class).to(SwingEventService.class).in(Singleton.class);
	}
}
