/*
 * Holds a domain name, its list of user credentials and a password field that the setter fills
 * only with encrypted text. The varargs constructor copies its arguments into a list the object
 * owns. The list constructor and setUsers keep the caller's list itself, so later changes made
 * through either reference are shared.
 */
package service.conf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.credentials.CouldNotEncryptTextException;
import tools.credentials.TextEncryptor;
import tools.credentials.UserCredentials;

public class DomainCredential {

	private static final Logger logger = LoggerFactory
			.getLogger(DomainCredential.class);

	String domainName;

	/**
	 * Starts empty so the varargs constructor can append to it; a call with no credentials leaves
	 * it empty.
	 */
	List<UserCredentials> users = new ArrayList<UserCredentials>();

	String userName;
	String passowrd;

	public DomainCredential(String domainName, UserCredentials... users) {
		this.domainName=domainName;
		Collections.addAll(this.users, users);
	}
	
	public DomainCredential(String name, List<UserCredentials> users) {
		this.domainName = name;
		this.users = users;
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
	 * If encryption fails, the error is logged and the field becomes an empty string, so the plain
	 * text is never stored.
	 */
	public void setPassowrd(String password) {

		try {
			this.passowrd = TextEncryptor.getInstance().EncryptText(password);
		} catch (CouldNotEncryptTextException e) {
			logger.error("Could not encrypt password , no password will be saved" , e);
			this.passowrd = "";
		}
	}
}
