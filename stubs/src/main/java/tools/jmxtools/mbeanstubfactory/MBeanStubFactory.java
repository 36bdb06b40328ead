// Stand-in for the outside library's class tools.jmxtools.mbeanstubfactory.MBeanStubFactory.
package tools.jmxtools.mbeanstubfactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Creates JMX proxies ("stubs") of MBeans on remote hosts, over the RMI connector at
 * service:jmx:rmi:///jndi/rmi://&lt;host&gt;:&lt;port&gt;/jmxrmi. The MBean of interface ifc is
 * looked up as &lt;package of ifc&gt;:type=&lt;simple name of ifc&gt;. The port is the system
 * property dis.jmx.port, default 9999. Each stub keeps its own connection, which
 * closeJmxConnection closes.
 */
public class MBeanStubFactory {

	public static final String PORT_PROPERTY = "dis.jmx.port";
	public static final int DEFAULT_PORT = 9999;

	private static final long CONNECT_TIMEOUT_SECONDS = 10;

	private final Map<Object, StubConnection> connections = new IdentityHashMap<>();

	private final ExecutorService connectExecutor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "jmx-connect");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * The JMX port on every host: the system property dis.jmx.port, default 9999.
	 */
	public static int getPort() {
		return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
	}

	/**
	 * A missing MBean is reported as IOException.
	 */
	public <T> T create(Class<T> ifc, String host) throws IOException {
		ObjectName name = objectNameOf(ifc);
		JMXConnector connector = connect(host);
		try {
			if (!connector.getMBeanServerConnection().isRegistered(name)) {
				throw new IOException("No MBean " + name + " on host " + host);
			}
			return register(connector, name, ifc);
		} catch (IOException | RuntimeException e) {
			closeQuietly(connector);
			throw e;
		}
	}

	/**
	 * Also adds the listener to the MBean's notifications. A missing MBean is reported as
	 * InstanceNotFoundException.
	 */
	public <T> T create(Class<T> ifc, String host, NotificationListener listener) throws IOException, InstanceNotFoundException {
		ObjectName name = objectNameOf(ifc);
		JMXConnector connector = connect(host);
		try {
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			if (!connection.isRegistered(name)) {
				throw new InstanceNotFoundException("No MBean " + name + " on host " + host);
			}
			connection.addNotificationListener(name, listener, null, null);
			return register(connector, name, ifc);
		} catch (IOException | InstanceNotFoundException | RuntimeException e) {
			closeQuietly(connector);
			throw e;
		}
	}

	public void removeListener(Object stub, NotificationListener listener) throws IOException, InstanceNotFoundException, ListenerNotFoundException {
		StubConnection stubConnection = lookup(stub);
		stubConnection.connector.getMBeanServerConnection().removeNotificationListener(stubConnection.name, listener);
	}

	public void closeJmxConnection(Object stub) throws IOException {
		StubConnection stubConnection;
		synchronized (connections) {
			stubConnection = connections.remove(stub);
		}
		if (stubConnection == null) {
			throw new IllegalArgumentException("Not a stub of this factory: " + stub);
		}
		stubConnection.connector.close();
	}

	private static ObjectName objectNameOf(Class<?> ifc) throws IOException {
		try {
			return new ObjectName(ifc.getPackage().getName(), "type", ifc.getSimpleName());
		} catch (MalformedObjectNameException e) {
			throw new IOException("No object name for " + ifc.getName(), e);
		}
	}

	/**
	 * Gives up after CONNECT_TIMEOUT_SECONDS with an IOException.
	 */
	private JMXConnector connect(String host) throws IOException {
		final JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + getPort() + "/jmxrmi");
		Future<JMXConnector> future = connectExecutor.submit(() -> JMXConnectorFactory.connect(url));
		try {
			return future.get(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			future.cancel(true);
			throw new IOException("Timed out connecting to " + url);
		} catch (InterruptedException e) {
			future.cancel(true);
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted connecting to " + url);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			throw new IOException("Could not connect to " + url, cause);
		}
	}

	private <T> T register(JMXConnector connector, ObjectName name, Class<T> ifc) throws IOException {
		T stub = MBeanServerInvocationHandler.newProxyInstance(connector.getMBeanServerConnection(), name, ifc, true);
		synchronized (connections) {
			connections.put(stub, new StubConnection(connector, name));
		}
		return stub;
	}

	private StubConnection lookup(Object stub) {
		StubConnection stubConnection;
		synchronized (connections) {
			stubConnection = connections.get(stub);
		}
		if (stubConnection == null) {
			throw new IllegalArgumentException("Not a stub of this factory: " + stub);
		}
		return stubConnection;
	}

	private static void closeQuietly(JMXConnector connector) {
		try {
			connector.close();
		} catch (IOException ignored) {
			// The connection is being given up anyway.
		}
	}

	private static final class StubConnection {
		private final JMXConnector connector;
		private final ObjectName name;

		StubConnection(JMXConnector connector, ObjectName name) {
			this.connector = connector;
			this.name = name;
		}
	}
}
