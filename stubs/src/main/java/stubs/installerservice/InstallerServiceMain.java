// Stand-in for the installer service process that runs on each managed host and serves GlobalInstallerIfc over JMX.
package stubs.installerservice;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.Utilities.localdisinstallation.LocalDISInstallation;
import service.guicemodule.annotations.LocalDaletInatalationDirOptions;
import service.serviceapi.GlobalInstallerIfc;

import tools.jmxtools.mbeanstubfactory.MBeanStubFactory;

/**
 * Runs one host's installer service: {@code InstallerServiceMain <host name or loopback address>}.
 * <p>
 * It binds an RMI registry and a JMX RMI connector server to that host's address only, on the port
 * MBeanStubFactory connects to (system property dis.jmx.port, default 9999), so that one service
 * per loopback address (host1.site.test at 127.0.0.1, host2.site.test at 127.0.0.2) runs side by
 * side. The GlobalInstallerIfc MBean is registered under the name MBeanStubFactory looks up. The
 * service reports the version of the {@code daletInstaller_<digits>.exe} in ./ or ./package/, as
 * the admin does, so both must run from the same folder. It serves until shutdown() is called.
 */
public final class InstallerServiceMain {

	private static final Logger logger = LoggerFactory.getLogger(InstallerServiceMain.class);

	/** Where the installer file is looked for: the admin's own list. */
	private static final List<String> INSTALLER_DIRECTORIES = Arrays.asList(".\\", ".\\package\\");

	/** Time for the reply to shutdown() to reach the caller before the connector closes. */
	private static final long SHUTDOWN_DELAY_MILLIS = 500;

	private InstallerServiceMain() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: " + InstallerServiceMain.class.getName() + " <host name or loopback address>");
			System.exit(2);
		}
		Configurator.setRootLevel(Level.INFO);

		InetAddress address = InetAddress.getByName(args[0]);
		if (!address.isLoopbackAddress()) {
			throw new IllegalArgumentException(args[0] + " resolves to " + address.getHostAddress() + ", not a loopback address");
		}
		String hostName = address.getHostName();
		String ip = address.getHostAddress();
		int port = MBeanStubFactory.getPort();
		// The stubs handed to clients point back at this address.
		System.setProperty("java.rmi.server.hostname", ip);

		ObjectName name = new ObjectName(GlobalInstallerIfc.class.getPackage().getName(), "type", GlobalInstallerIfc.class.getSimpleName());
		NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
		InstallerService service = new InstallerService(hostName, readInstallerVersion(), machineKeys(hostName, ip), broadcaster, name);
		MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
		mbeanServer.registerMBean(new StandardEmitterMBean(service, GlobalInstallerIfc.class, broadcaster), name);

		LoopbackServerSocketFactory socketFactory = new LoopbackServerSocketFactory(address);
		Registry registry = LocateRegistry.createRegistry(port, null, socketFactory);
		Map<String, Object> environment = new HashMap<>();
		environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, socketFactory);
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://" + ip + ":" + port + "/jndi/rmi://" + ip + ":" + port + "/jmxrmi");
		JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, environment, mbeanServer);
		connectorServer.start();
		logger.info("Installer service for {} ({}) version {} serving {} as {}", hostName, ip, service.getDaletInstallerVersion(), url, name);

		service.awaitShutdown();
		Thread.sleep(SHUTDOWN_DELAY_MILLIS);
		connectorServer.stop();
		UnicastRemoteObject.unexportObject(registry, true);
		logger.info("Installer service for {} stopped", hostName);
		System.exit(0);
	}

	/**
	 * The digits of daletInstaller_&lt;digits&gt;.exe, found by the admin's own LocalDISInstallation.
	 */
	private static String readInstallerVersion() {
		return Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(List.class).annotatedWith(LocalDaletInatalationDirOptions.class).toInstance(INSTALLER_DIRECTORIES);
			}
		}).getInstance(LocalDISInstallation.class).getVersion();
	}

	/**
	 * One machine-key file, its content a fingerprint of this host's name and address.
	 */
	private static Map<String, String> machineKeys(String hostName, String ip) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest((hostName.toUpperCase() + "/" + ip).getBytes(StandardCharsets.UTF_8));
		StringBuilder fingerprint = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			fingerprint.append(String.format("%02X", hash[i]));
		}
		Map<String, String> keys = new HashMap<>();
		keys.put(hostName.split("\\.")[0].toUpperCase() + ".key", fingerprint.toString());
		return keys;
	}
}
