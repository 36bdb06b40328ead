/*
 * Holds the application's configuration: a credential set, a tree of named groups whose roots are
 * the top-level sites, a repository directory and a Swing look-and-feel class name. Groups are
 * reached by name paths walked from the sites map down through each group's sub-group map, and
 * host queries recurse the whole tree. Credentials for a host are resolved by falling back from
 * machine to domain to default users. clone builds a new sites map but shares the group objects
 * and the credentials object, so edits inside a group affect the source too.
 */
package service.conf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.siteadmin.Errors.NoCredentialsException;

import tools.credentials.UserCredentials;

public class Configurations
{
	private static final Logger logger = LoggerFactory.getLogger(Configurations.class);

	CredentialInformation credentials;
	Map<String, GroupInformation> sites;
	File repositoryDirectory;
	String lookAndFeel;

	/**
	 * Starts from defaults. ConfigurationsService uses this when the persistent file cannot be
	 * loaded.
	 */
	protected Configurations() {
		setDefaultValues();
	}

	/**
	 * Copying the sites map lets callers add or remove sites on the copy without touching the
	 * source; the GroupInformation values and credentials are still the same instances.
	 */
	private Configurations(Configurations configurations)
	{
		this.credentials = configurations.credentials;
		this.sites = new HashMap<String, GroupInformation>(configurations.sites);
		this.repositoryDirectory = configurations.repositoryDirectory;
		this.lookAndFeel = configurations.lookAndFeel;
	}

	/**
	 * Two placeholder users, one per role, empty domain and machine maps, no sites and the
	 * platform look and feel; repositoryDirectory stays null.
	 */
	private void setDefaultValues()
	{
		List<UserCredentials> defaultUsers = new ArrayList<UserCredentials>();
		defaultUsers.add(new UserCredentials("service@domain.example", "<DEFAULT_PASSWORD>", UserCredentials.Role.ADMIN));
		defaultUsers.add(new UserCredentials("service@domain.example", "<DEFAULT_PASSWORD>", UserCredentials.Role.SERVICE));
		credentials = new CredentialInformation(defaultUsers, new HashMap<String, DomainCredential>(0), new HashMap<String, MachineCredential>());
		sites = new HashMap<String, GroupInformation>();
		this.lookAndFeel = UIManager.getSystemLookAndFeelClassName();
	}

	public File getRepositoryDirectory()
	{
		return repositoryDirectory;
	}

	public void setRepositoryDirectory(File repDir)
	{
		this.repositoryDirectory = repDir;
	}
	
	public CredentialInformation getCredentials()
	{
		return credentials;
	}
	
	/**
	 * All four host getters go through getUserInfo, so each throws NoCredentialsException when no
	 * level yields a usable user of that role.
	 */
	public String getAdminUserNameForHost(HostInformation host) throws NoCredentialsException {
		return getUserInfo(host, UserCredentials.Role.ADMIN).getName();
	}
	
	public String getAdminPasswordForHost(HostInformation host) throws NoCredentialsException
	{
		return getUserInfo(host, UserCredentials.Role.ADMIN).getDecryptedPassword();
	}
	
	public String getServiceUserNameForHost(HostInformation host) throws NoCredentialsException {
		return getUserInfo(host, UserCredentials.Role.SERVICE).getName();
	}
	
	public String getServicePasswordForHost(HostInformation host) throws NoCredentialsException
	{
		return getUserInfo(host, UserCredentials.Role.SERVICE).getDecryptedPassword();
	}
	
	/**
	 * Gets UserInfo. Tries to get it from (priority order):<br>
	 * 1. Machine credentials for {@code host}<br>
	 * 2. Domain credentials for {@code host}'s domain<br>
	 * 3. Configurations' default.<br>
	 * @param host must not be {@code null}
	 * @return UserInfo
	 * @throws NoCredentialsException
	 */
	private UserCredentials getUserInfo(HostInformation host, UserCredentials.Role role) throws NoCredentialsException{
		// A level is skipped when it has no entry for the host, no user of the role, or a user
		// whose decrypted password is null. For example, a machine entry whose admin password
		// decrypts to null falls through to the domain entry.
		logger.debug("getUserInfo for: " + host.getHostName());
		MachineCredential specificHostCredentials = credentials.getMachineCredential(
				host.getHostName(), host.getDomainName());
		
		if (specificHostCredentials != null) {
			UserCredentials userByRole = Users.findUserByRole(specificHostCredentials.getUsers(), role);
			logger.debug("getUserInfo - specificHostCredentials::userByRole" + (userByRole == null ? "null" : "found - "+userByRole.getName()));
			if (userByRole != null) {
				String password = userByRole.getDecryptedPassword();
				if (password != null) {
					return userByRole;
				}
			}
		}			
		
		DomainCredential domainCredentials = credentials.getDomainCredential(host.getDomainName());
		if (domainCredentials != null) {
			UserCredentials userByRole = Users.findUserByRole(domainCredentials.getUsers(), role);
			if (userByRole != null) {
				logger.debug("getUserInfo - domainCredentials::userByRole" + (userByRole == null ? "null" : "found - "+userByRole.getName()));
				String password = userByRole.getDecryptedPassword();
				if (password != null) {
					return userByRole;
				}
			}else {
				// Logged only when a domain entry exists but lacks a user of the requested role.
				logger.info("please specify credentials for host: " +host.getHostName());
			}
		}
		
		UserCredentials userByRole = Users.findUserByRole(credentials.getDefaultUsers(), role);
		logger.debug("getUserInfo - userByRole: " + (userByRole == null ? "null" : "found - "+userByRole.getName()));
		if (userByRole != null) {
			String password = userByRole.getDecryptedPassword();
			if (password != null) {
				return userByRole;
			}
		}
		
		// Reached only after machine, domain and default levels all failed.
		String roleStr = role.toString();
		logger.warn("getUserInfo - No credentials defined for role ");
		throw new NoCredentialsException("No credentials defined for role " + roleStr + " on host "
				+ host.getHostName() + ".");
	}
	
	public void setCredentials(CredentialInformation credentials) {
		this.credentials = credentials;
	}

	public void setSites(Map<String, GroupInformation> sites)
	{
		this.sites = sites;
	}

	public GroupInformation getSiteByName(String siteName)
	{
		// Sites are keyed by their own name, as addManagedSite stores them.
		return sites.get(siteName);
	}

	public Map<String, GroupInformation> getManagedSites()
	{
		return sites;
	}

	public void addManagedSites(Map<String, GroupInformation> Sites)
	{
		sites.putAll(Sites);
	}

	public void addManagedSite(GroupInformation site)
	{
		// A site with the same name replaces the one already stored.
		sites.put(site.getName(), site);
	}

	public void removeManagedSite(String site)
	{
		sites.remove(site);
	}

	public GroupInformation removeManagedGroup(String groupName, String[] parentPath) throws NotExistingPathException
	{
		// A missing path segment raises NotExistingPathException before anything is removed.
		GroupInformation parent = getGroupByPath(parentPath);
		return parent.removeSubGroup(groupName);
	}

	public void removeManagedHost(HostInformation host, String[] groupPath) throws NotExistingPathException
	{
		GroupInformation group = getGroupByPath(groupPath);
		// getGroupByPath returns null only for an empty path; in that case nothing is removed.
		if (group != null)
		{
			group.removeManagedHost(host.getHostName(), host.getDomainName());
		}
	}

	public void addManagedHost(HostInformation host, String[] groupPath) throws NotExistingPathException
	{
		GroupInformation group = getGroupByPath(groupPath);
		if (group != null)
		{
			group.addHostToManagedHosts(host);
		}
	}

	/**
	 * Compares each host's getHostName, ignoring case, and returns the first site in map iteration
	 * order containing it; returns an empty string rather than null when none does.
	 */
	public String getSiteNameByHostName(String hostName)
	{
		for (GroupInformation site : sites.values())
		{
			Map<String, HostInformation> managedHostsInSite = getHostsRecursively(site);
			for (HostInformation host : managedHostsInSite.values())
			{
				if (host.getHostName().equalsIgnoreCase(hostName))
				{
					return site.getName();
				}
			}
		}

		return "";
	}

	public Map<String, HostInformation> getAllManagedHosts()
	{
		// Keys come from each group's managed-host map; if the same key appears in several groups,
		// the entry from the group visited last is kept.
		Map<String, HostInformation> hosts = new HashMap<String, HostInformation>(0);
		collectHostsRecursively(hosts, sites.values());
		return hosts;
	}

	public Map<String, HostInformation> getHostsRecursively(GroupInformation group)
	{
		Map<String, HostInformation> hosts = new HashMap<String, HostInformation>(0);
		Collection<GroupInformation> groups = new ArrayList<GroupInformation>();
		groups.add(group);
		collectHostsRecursively(hosts, groups);
		return hosts;
	}

	/**
	 * Depth-first: each group adds its own hosts and then recurses into its sub-groups.
	 */
	private void collectHostsRecursively(Map<String, HostInformation> hosts, Collection<GroupInformation> children)
	{
		for (GroupInformation group : children)
		{
			Map<String, GroupInformation> subGroups = group.getSubGroups();
			Map<String, HostInformation> managedHosts = group.getManagedHosts();
			hosts.putAll(managedHosts);
			collectHostsRecursively(hosts, subGroups.values());
		}
	}

	public void addGroup(String groupName, String[] parentPath) throws NotExistingPathException, GroupAlreadyExistException
	{
		GroupInformation parentGroup = getGroupByPath(parentPath);
		// Only the direct parent is checked for a clash, so the same name may exist under other
		// parents.
		if (parentGroup.getSubGroupByName(groupName) != null)
		{
			throw new GroupAlreadyExistException(groupName);
		}

		parentGroup.addSubGroup(new GroupInformation(groupName));
	}

	public GroupInformation getGroupByName(String groupName) {
		
		// Only asks each site's getSubGroupByName and stops at the first non-null answer; site
		// names themselves are not compared, and an empty sites map returns null.
		GroupInformation subGroup = null;

		for (GroupInformation site : sites.values())
		{
			subGroup = site.getSubGroupByName(groupName);
			if(subGroup != null)
				break;
		}

		return subGroup;
	}

	public GroupInformation getGroupByPath(String[] groupPath) throws NotExistingPathException
	{
		// The first element is looked up among sites and each later one among the previous group's
		// sub-groups. For {"Paris","News"}, a missing "News" throws with path "Paris/News/". An
		// empty array returns null.
		Map<String, GroupInformation> groupMap = sites;
		GroupInformation groupInfo = null;
		String path = "";

		for (String aGroupPath : groupPath)
		{
			groupInfo = groupMap.get(aGroupPath);
			path += aGroupPath + "/";

			if (groupInfo == null)
				throw new NotExistingPathException(path);

			groupMap = groupInfo.getSubGroups();
		}

		return groupInfo;
	}
	
	/**
	 * Returns the "/"-separated path of groups down to the group that manages the host,
	 * or {@code null} if no group manages it.
	 */
	public String getHostPathByName(String hostName)
	{
		// For a site "Paris" whose sub-group "News" manages "srv1", this returns "Paris/News".
		return collectHostPathRecursively(hostName, sites.values());
	}
	
	/**
	 * Searches the given groups and their sub groups for the first group that manages the host
	 * and returns its path relative to {@code children}, or {@code null} if not found.
	 */
	private String collectHostPathRecursively(String hostName, Collection<GroupInformation> children)
	{
		// A group's own hosts are checked before its sub-groups, and the first match in iteration
		// order wins.
		for (GroupInformation group : children)
		{
			Map<String, GroupInformation> subGroups = group.getSubGroups();
			Map<String, HostInformation> managedHosts = group.getManagedHosts();
			
			// Keys are DNS names, so they compare case-insensitively.
			if (managedHosts.keySet().stream().anyMatch(hostName::equalsIgnoreCase))
			{
				return group.getName();
			}
			
			String subPath = collectHostPathRecursively(hostName, subGroups.values());
			if (subPath != null)
			{
				// Each level prepends its own name, building the path from the site downward.
				return group.getName() + "/" + subPath;
			}
		}
		
		return null;
	}

	public String getLookAndFeel()
	{
		return lookAndFeel;
	}

	public void setLookAndFeel(String lookAndFeel)
	{
		this.lookAndFeel = lookAndFeel;
	}

	@Override
	public Object clone()
	{
		// Uses the copy constructor, so the result has its own sites map.
		return new Configurations(this);
	}

	public long getVersion()
	{
		// Written by save as the version comment; any file whose first line carries a version
		// number is read with the current serializer.
		return 1;
	}
}
