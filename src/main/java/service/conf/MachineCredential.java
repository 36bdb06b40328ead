/*
 * Holds a machine name, a domain name and a list of user credentials. The userName and password
 * fields are read only while deserialising: if the data has no users list, readResolve builds an
 * admin credential and a service credential from them. The password is decrypted through
 * getPassword on that path.
 */
package service.conf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.credentials.CouldNotDecryptTextException;
import tools.credentials.TextEncryptor;
import tools.credentials.UserCredentials;

public class MachineCredential {
	private static final Logger logger = LoggerFactory
			.getLogger(MachineCredential.class);
	String userName;
	String password;
	String machineName;
	String domainName;

	List<UserCredentials> users = new ArrayList<UserCredentials>();

	public MachineCredential(String machineName, String domainName, UserCredentials... users) {
		this.machineName = machineName;
		this.domainName = domainName;
		Collections.addAll(this.users, users);
	}

	/**
	 * Keeps the caller's list reference, so changes through either side are shared.
	 */
	public MachineCredential(String hostName, String domainName, List<UserCredentials> defaultUsers) {
		this.machineName = hostName;
		this.domainName = domainName;
		this.users = defaultUsers;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public List<UserCredentials> getUsers() {
		return users;
	}

	public void setUsers(List<UserCredentials> users) {
		this.users = users;
	}

	/**
	 * XStream calls this after loading; the two entries built here share one name and one
	 * decrypted password and differ only in role.
	 */
	private MachineCredential readResolve() {
		if (this.users == null) {
			logger.debug("The loaded configuration does not contain \"users\" xml tag for machine " + this.machineName + ", therefore it should be added manually.");
			UserCredentials adminUserCredentials = new UserCredentials(this.userName, getPassword(), UserCredentials.Role.ADMIN);
			UserCredentials serviceUserCredentials = new UserCredentials(this.userName, getPassword(), UserCredentials.Role.SERVICE);
			users = new ArrayList<UserCredentials>();
			users.add(adminUserCredentials);
			users.add(serviceUserCredentials);
		}
		return this;
	}

	/**
	 * If decryption fails, the stored value is returned unchanged, so a caller may get the
	 * encrypted text back.
	 */
	@Deprecated
	public String getPassword() {
		try {
			return TextEncryptor.getInstance().DecryptText(this.password);
		} catch (CouldNotDecryptTextException e) {
			logger.error("Could not decrypt password ,  password will not be decoded" , e);
			return this.password;
		}
	}
}
