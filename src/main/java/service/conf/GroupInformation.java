/*
 * A named tree of groups, where each node keeps subgroups keyed by name and managed hosts keyed by
 * a resolved name. Add, lookup and removal of hosts all build the key the same way: the canonical
 * DNS name, or "host.domain" when resolution fails. So a host is found only if DNS behaves the
 * same way as when it was added.
 */
package service.conf;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import tools.nettools.NslookupUtil;

public class GroupInformation {

	/**
	 * The alias makes XStream write this field as a "name" element.
	 */
	@XStreamAlias("name")
	private String groupName;
	private Map<String, HostInformation> managedHosts;
	private Map<String, GroupInformation> subGroups;

	public GroupInformation(String groupName) {
		this.groupName = groupName;
		subGroups = new HashMap<String, GroupInformation>(0);
		managedHosts = new HashMap<String, HostInformation>(0);
	}

	public String getName() {
		return groupName;
	}

	public void setName(String siteName) {
		this.groupName = siteName;
	}

	public void addSubGroup(GroupInformation subGroup) {
		if (subGroup == null) {
			return;
		}
		// A subgroup with an existing name replaces the earlier one, and a null argument is
		// ignored.
		subGroups.put(subGroup.getName(), subGroup);
	}

	public GroupInformation getSubGroupByName(String subGroupName) {
		return subGroups.get(subGroupName);
	}

	public Map<String, GroupInformation> getSubGroups() {
		return subGroups;
	}

	public GroupInformation removeSubGroup(String subGroupName) {
		return subGroups.remove(subGroupName);
	}

	public Map<String, HostInformation> getManagedHosts() {
		return managedHosts;
	}

	public void setManagedHosts(Map<String, HostInformation> managedHosts) {
		this.managedHosts = managedHosts;
	}

	/**
	 * Example: host "srv1" in domain "corp" is stored under its canonical DNS name, or under
	 * "srv1.corp" if resolution throws UnknownHostException.
	 */
	public void addHostToManagedHosts(HostInformation host) {
		try {
			String canonicalHostName = NslookupUtil.getCanonicalName(host.getHostName());
			this.managedHosts.put(canonicalHostName, host);
		} catch (UnknownHostException e) {
			this.managedHosts.put(host.getHostName()+"."+host.getDomainName(), host);
		}
	}

	/**
	 * domainName is used only when canonical resolution fails; a host that is not there gives
	 * null.
	 */
	public HostInformation getManagedHost(String hostName, String domainName) {
		try {
			String canonicalHostName = NslookupUtil.getCanonicalName(hostName);
			return this.managedHosts.get(canonicalHostName);
		} catch (UnknownHostException e) {
			return this.managedHosts.get(hostName + "." +domainName);
		}
	}

	public void removeManagedHost(String hostName , String domainName) {
		try {
			String canonicalHostName = NslookupUtil.getCanonicalName(hostName);
			this.managedHosts.remove(canonicalHostName);
		} catch (UnknownHostException e) {
			this.managedHosts.remove(hostName+"."+domainName);
		}
	}

	@Override
	public String toString() {
		return groupName;
	}

	/**
	 * XStream calls this after deserialising, and XML without these elements leaves the maps null,
	 * so empty maps are put in.
	 */
	private GroupInformation readResolve() {
		if (this.subGroups == null) {
			this.subGroups = new HashMap<String, GroupInformation>(0);
		}
		if (this.managedHosts == null) {
			this.managedHosts = new HashMap<String, HostInformation>(0);
		}
		return this;
	}
}
