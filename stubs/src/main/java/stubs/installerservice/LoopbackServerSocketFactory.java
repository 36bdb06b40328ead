// Stand-in part: server sockets of the installer service stand-in (InstallerServiceMain), bound to one address.
package stubs.installerservice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Opens RMI server sockets on one local address only, so that one installer service stand-in per
 * loopback address (127.0.0.1, 127.0.0.2, ...) can use the same port. Equal factories let RMI share
 * one listening socket between the registry and the JMX connector.
 */
class LoopbackServerSocketFactory implements RMIServerSocketFactory {

	private final InetAddress address;

	LoopbackServerSocketFactory(InetAddress address) {
		this.address = address;
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return new ServerSocket(port, 50, address);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LoopbackServerSocketFactory && ((LoopbackServerSocketFactory) o).address.equals(address);
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}
}
