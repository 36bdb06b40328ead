package service.siteadmin.sitecontroller;

import com.google.inject.Inject;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import notifications.DaletInstallerAdminNotification;
import notifications.HostAddedNotification;
import notifications.HostRemovedNotification;

import org.bushe.swing.event.EventService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.conf.ConfigurationsService;
import service.conf.HostInformation;
import service.siteadmin.sitecontroller.managedhost.HostOperationManagerIfc;
import service.siteadmin.sitecontroller.managedhost.ManagedHostFactoryIfc;

import tools.nettools.NslookupUtil;

//This class is managing the hosts objects and jobs on this hosts
//this is the model facade of the host tab
public class ManagedHostsControl {
	private static final Logger logger = LoggerFactory.getLogger(ManagedHostsControl.class);
	/**
	 * A host name containing any letter is treated as a DNS name; one without letters is treated
	 * as an IP.
	 */
	private final Pattern hostPattern = Pattern.compile(".*[a-zA-Z].*");

	// map of all hosts objects that are associated with the configuration
	private static Map<String, HostOperationManagerIfc> managedHostsMap = new TreeMap<>(String::compareToIgnoreCase);

	private EventService eventService;
	private ManagedHostFactoryIfc hostControlFactory;
	private ConfigurationsService confService;

	@Inject
	public ManagedHostsControl(EventService eventService, ManagedHostFactoryIfc hostControlFactory,
			ConfigurationsService confService) {
		super();
		this.eventService = eventService;
		this.hostControlFactory = hostControlFactory;
		this.confService = confService;
		// Fills the shared map from configuration at construction time, so each new instance
		// re-adds every configured host.
		addHostsAtStartup();
	}

	
	public static Map<String, HostOperationManagerIfc> getManagedHostsMap() {
		return managedHostsMap;
	}

	private void addHostsAtStartup() {
		Map<String, HostInformation> hosts = confService.getConf().getAllManagedHosts();
		hosts.values().forEach(host -> createAndAddManagedHostToMap(host, getCanonicalName(host)));
	}

	/**
	 * adds a host to the control under this tab
	 * 
	 * @param host
	 *            the host to add, identified by its DNS name or IP
	 */
	public HostOperationManagerIfc addHost(HostInformation host) {
		HostOperationManagerIfc managedHost;

		// Entries are stored under the canonical name, so a short name or IP finds its host too.
		String canonicalName = getCanonicalName(host);
		if (managedHostsMap.containsKey(canonicalName)) {
			logger.info("host {} is already added", host);
			managedHost = managedHostsMap.get(canonicalName);
		} else {
			HostAddedNotification hostAddedNotification = new HostAddedNotification(host.getHostName());
			publishNotification(hostAddedNotification);
			logger.info("adding host {}", host);
			managedHost = createAndAddManagedHostToMap(host, canonicalName);
		}
		return managedHost;
	}

	public String getSiteNameForManagedHost(String hostName) {
		String siteName = confService.getConf().getSiteNameByHostName(hostName);
		if (siteName == null)
			return "";

		return siteName;
	}

	public String getPathForManagedHost(String hostName) {
		String path = confService.getConf().getHostPathByName(hostName);
		if (path == null)
			return "";

		return path;
	}

	/**
	 * The key is the canonical name, looked up once by the caller: looking it up sets the host's
	 * domain name as a side effect, after which an IP would give itself.
	 */
	private HostOperationManagerIfc createAndAddManagedHostToMap(HostInformation host, String canonicalName) {
		HostOperationManagerIfc managedHost;
		// create the managedHostBlocking and inject it to hostControlAsync
		managedHost = hostControlFactory.create(host);
		managedHostsMap.put(canonicalName, managedHost);
		return managedHost;
	}

	/**
	 * NSLookup canonical name of the given ip/hostname
	 * 
	 * @param host
	 * @return the canonical name
	 */
	private String getCanonicalName(HostInformation host) {

		// if its provided with domain - use it
		if (!host.getDomainName().isEmpty()) {
			// if the host name already contains domain name - we dont change it!
			if (host.getHostName().contains(".")) {
				return host.getHostName();
			}
			return String.format("%s.%s", host.getHostName(), host.getDomainName());
		}

		// lookup the domain data
		String canonicalName = null;
		try {
			// A DNS lookup happens here only when no domain name is configured.
			canonicalName = NslookupUtil.getCanonicalName(host.getHostName());
		} catch (UnknownHostException e) {
			logger.error("getCanonicalName", e);
		}
		if (canonicalName == null) {
			// lookup failed - keep the given host name
			canonicalName = host.getHostName();
		}
		if (!canonicalName.equalsIgnoreCase(host.getHostName())) {
			// Stores the part after the first dot in upper case, e.g. "pc1.corp.local" gives
			// domain "CORP.LOCAL".
			host.setDomainName(canonicalName.substring(canonicalName.indexOf('.') + 1).toUpperCase());
		}
		return canonicalName.toUpperCase();

	}

	private void publishNotification(DaletInstallerAdminNotification notification) {
		logger.debug("Publishing: {}", notification);
		eventService.publish(notification);
	}

	/**
	 * Returns null if the canonical name of hostName can't be looked up or no managed host is registered under it.
	 * 
	 * @param hostName
	 */
	public HostOperationManagerIfc getManagedHost(String hostName) {
		HostOperationManagerIfc managedHost = null;
		try {
			// The lookup result is used without upper-casing; this still matches because map keys
			// ignore case.
			String canonicalHostName = NslookupUtil.getCanonicalName(hostName);
			managedHost = managedHostsMap.get(canonicalHostName);
		} catch (UnknownHostException e) {
			logger.error("getManagedHost", e);
		}
		return managedHost;
	}

	public Set<HostOperationManagerIfc> getManagedHosts(Collection<String> hostNames) {
		Set<HostOperationManagerIfc> ans = new HashSet<>();
		for (String hostname : hostNames) {
			HostOperationManagerIfc managedHost = getManagedHost(hostname);
			// A name that cannot be resolved adds null, so the returned set may hold one null
			// element.
			ans.add(managedHost);
		}
		return ans;
	}

	// stop monitoring this host and drop it from the managed hosts
	public boolean removeHost(HostInformation host) {
		String hostName = host.getHostName().toUpperCase();
		logger.info("removing host {}", host.getHostName());
		HostOperationManagerIfc hostControl = managedHostsMap.get(hostName);
		if (hostControl == null) {
			// For a short name, retry with "<name>.<domain>", the form getCanonicalName builds
			// when a domain is configured.
			if (!hostName.contains(".")) {
				// removing host with ip and domain - look for the canonical name
				hostName = String.format("%s.%s", hostName, host.getDomainName());
			}
			hostControl = managedHostsMap.get(hostName);
		}

		// A host with a running task is never removed; the caller gets false.
		if (hostControl == null || hostControl.hasRunningTask()) {
			logger.error("Cant delete host");
			return false;
		}

		logger.info("delete host: " + hostName);
		managedHostsMap.remove(hostName);
		// Removed from the map before disconnecting, so later lookups do not return a host that is
		// being shut down.
		hostControl.disconnectFromDis();
		HostRemovedNotification hostRemovedNotification = new HostRemovedNotification(host.getHostName());
		publishNotification(hostRemovedNotification);
		return true;
	}

	// get all host names
	public Collection<HostOperationManagerIfc> getAllHosts() {
		return managedHostsMap.values();
	}

	public Set<HostInformation> getAllHostNames() {
		Collection<HostOperationManagerIfc> allHosts = getAllHosts();
		return allHosts.stream().map(HostOperationManagerIfc::getHostInformation).collect(Collectors.toSet());
	}

	/**
	 * checks if the host is already in list (ignore case)
	 * @param hostname
	 */
	public boolean containsHost(String hostname) {
		for (String name : managedHostsMap.keySet()) {
			// The whole name, or a short name before the domain: "HOST1" matches a stored
			// "HOST1.DOMAIN" but not "HOST10.DOMAIN".
			if (name.equalsIgnoreCase(hostname) || name.toUpperCase().startsWith(hostname.toUpperCase() + ".")) {
				return true;
			}
		}
		return false;
	}
	
	public String normalizeHostName(String hostname) {
		Matcher matcher = hostPattern.matcher(hostname);
		// Values with no letters, i.e. IPs, need an exact match; names match a stored key that is
		// the name itself or the name followed by a domain.
		boolean isIp = matcher != null && matcher.matches() ? false : true;
		for (String name : managedHostsMap.keySet()) {
			if (isIp) {
				if (name.equalsIgnoreCase(hostname))
					return name;
			} else {
				if (name.equalsIgnoreCase(hostname) || name.toUpperCase().startsWith(hostname.toUpperCase() + "."))
					return name;
			}
		}

		return hostname;

	}
	
}
