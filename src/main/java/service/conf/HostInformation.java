package service.conf;

/**
 * A managed host as stored in the configuration file (XStream alias "host"): its DNS name, its
 * domain and the node type it was added as.
 */
public class HostInformation {

	private String hostName;
	/**
	 * Never null: "" when the domain is not known.
	 */
	private String domainName;
	/**
	 * Node type the host was added as ("HOST" or "host"); kept for the configuration file only.
	 */
	private String type;

	public HostInformation(String hostName, String domainName, String type) {
		this.hostName = hostName;
		this.domainName = domainName;
		this.type = type;
	}

	public String getHostName() {
		return hostName;
	}

	public String getDomainName() {
		return domainName;
	}

	/**
	 * The domain is part of equals and hashCode, so change it only while the object is in no hash
	 * set or map key.
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	/**
	 * Two spellings of one host are equal: host name and domain are compared ignoring case, the
	 * type is not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof HostInformation)) {
			return false;
		}
		HostInformation other = (HostInformation) o;
		// Needs a non-null host name and domain; readResolve supplies "" for files without a
		// domain.
		return hostName.equalsIgnoreCase(other.hostName) && domainName.equalsIgnoreCase(other.domainName);
	}

	@Override
	public int hashCode() {
		// Lower-cased to agree with equalsIgnoreCase, so "pc1" and "PC1" hash alike.
		return 31 * hostName.toLowerCase().hashCode() + domainName.toLowerCase().hashCode();
	}

	/**
	 * Shown to the user, e.g. "PC1", or "PC1@CORP.LOCAL" when the domain is known.
	 */
	@Override
	public String toString() {
		if (domainName.isEmpty()) {
			return hostName;
		}
		return hostName + "@" + domainName;
	}

	/**
	 * Called after XStream reads the object; older files may lack the domain, so a null domain
	 * becomes "".
	 */
	private HostInformation readResolve() {
		if (this.domainName == null) {
			this.domainName = "";
		}
		return this;
	}
}
