// Stand-in for the outside library's class com.dalet.dtk.runtime.LocalHostAddressHelper.
package com.dalet.dtk.runtime;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LocalHostAddressHelper {

	private static final LocalHostAddressHelper instance = new LocalHostAddressHelper();

	private LocalHostAddressHelper() {}

	public static LocalHostAddressHelper getInstance() {
		return instance;
	}

	/**
	 * The name by which other machines reach this one: the system property
	 * "java.rmi.server.hostname" if set, else the local host name. When the local host name cannot
	 * be resolved, falls back to the environment variable HOSTNAME, then to "localhost".
	 */
	public String getPublishOrHostName() throws UnknownHostException {
		String published = System.getProperty("java.rmi.server.hostname");
		if (published != null && !published.isEmpty()) {
			return published;
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			String envName = System.getenv("HOSTNAME");
			return envName != null && !envName.isEmpty() ? envName : "localhost";
		}
	}
}
