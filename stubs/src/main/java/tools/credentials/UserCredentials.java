// Stand-in for the outside library's class tools.credentials.UserCredentials.
package tools.credentials;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A user name, its role and its password. The password is kept only encrypted (Base64 text from
 * TextEncryptor) in the field "password"; XStream writes the fields name, password and role.
 * Equality compares name, role and the decrypted password, because encrypting the same password
 * twice gives different texts.
 */
public class UserCredentials {

	private static final Logger logger = LoggerFactory.getLogger(UserCredentials.class);

	public enum Role {
		ADMIN, SERVICE
	}

	private String name;
	private String password;
	private Role role;

	/**
	 * A null password is stored as null.
	 */
	public UserCredentials(String name, String plainPassword, Role role) {
		this.name = name;
		this.role = role;
		setDecryptedPassword(plainPassword);
	}

	/**
	 * Copies all fields, keeping the encrypted password as is.
	 */
	public UserCredentials(UserCredentials other) {
		this.name = other.name;
		this.password = other.password;
		this.role = other.role;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns null when there is no password or it cannot be decrypted.
	 */
	public String getDecryptedPassword() {
		try {
			return TextEncryptor.getInstance().DecryptText(password);
		} catch (CouldNotDecryptTextException e) {
			logger.error("Could not decrypt the password of user " + name, e);
			return null;
		}
	}

	/**
	 * Encrypts and stores the password. If encryption fails, no password is stored.
	 */
	public void setDecryptedPassword(String plainPassword) {
		try {
			this.password = TextEncryptor.getInstance().EncryptText(plainPassword);
		} catch (CouldNotEncryptTextException e) {
			logger.error("Could not encrypt the password of user " + name, e);
			this.password = null;
		}
	}

	public Role getRole() {
		return role;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UserCredentials)) {
			return false;
		}
		UserCredentials other = (UserCredentials) o;
		return Objects.equals(name, other.name) && role == other.role
				&& Objects.equals(getDecryptedPassword(), other.getDecryptedPassword());
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, role, getDecryptedPassword());
	}
}
