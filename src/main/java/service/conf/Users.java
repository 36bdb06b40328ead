/*
 * Static helpers that read or change the admin and service entries of a credential list, each by
 * finding the first entry with the matching role. The setters change the found object in place, so
 * every holder of that list sees the change. When no entry has the role, the getters return null
 * and the setters do nothing.
 */
package service.conf;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.credentials.UserCredentials;

public class Users {

	private static final Logger logger = LoggerFactory.getLogger(UserCredentials.class);

	private Users() {}

	/**
	 * Scans in list order and skips null entries; if two entries share the role, only the first is
	 * ever returned, and a null list throws NullPointerException.
	 */
	public static UserCredentials findUserByRole(List<UserCredentials> users, UserCredentials.Role role) {
		for (UserCredentials user : users) {
			if(user!=null && user.getRole()==role) {
				String roleStr = role.toString();
				logger.debug("User found for role " + roleStr);
				return user;
			}
		}
		return null;
	}

	public static String getAdminUserName(List<UserCredentials> users) {
		UserCredentials admin = findUserByRole(users, UserCredentials.Role.ADMIN);
		if(admin != null) {
			return admin.getName();
		}
		return null;
	}

	public static void setAdminUserPassword(String password, List<UserCredentials> users) {
		UserCredentials admin = findUserByRole(users, UserCredentials.Role.ADMIN);
		if(admin != null) {
			// Hands over the password as given; how it is stored is up to UserCredentials.
			admin.setDecryptedPassword(password);
		}
	}

	public static void setAdminUserName(String name, List<UserCredentials> users) {
		UserCredentials admin = findUserByRole(users, UserCredentials.Role.ADMIN);
		if(admin != null) {
			admin.setName(name);
		}
	}

	/**
	 * Example: for a list holding only an ADMIN entry, this does nothing.
	 */
	public static void setServiceUserPassword(String password, List<UserCredentials> users) {
		UserCredentials user = findUserByRole(users, UserCredentials.Role.SERVICE);
		if(user != null) {
			user.setDecryptedPassword(password);
		}
	}

	public static void setServiceUserName(String name, List<UserCredentials> users) {
		UserCredentials user = findUserByRole(users, UserCredentials.Role.SERVICE);
		if(user != null) {
			user.setName(name);
		}
	}

	public static String getAdminPassword(List<UserCredentials> users) {
		UserCredentials admin = findUserByRole(users, UserCredentials.Role.ADMIN);
		if(admin != null) {
			return admin.getDecryptedPassword();
		}
		return null;
	}

	public static String getServiceUserName(List<UserCredentials> users) {
		UserCredentials user = findUserByRole(users, UserCredentials.Role.SERVICE);
		if(user != null) {
			return user.getName();
		}
		return null;
	}

	public static String getServicePassword(List<UserCredentials> users) {
		UserCredentials user = findUserByRole(users, UserCredentials.Role.SERVICE);
		if(user != null) {
			return user.getDecryptedPassword();
		}
		return null;
	}
}
