// Stand-in for the outside library's DistinguishedName class.
package tools.nettools.activedirectory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * A parsed distinguished name. RDNs are kept in the order of the DN string, from the leaf to the root.
 */
public class DistinguishedName {

    public enum RdnType { CN, OU, DC, OTHER }

    public static class RdnEntry {
        public final RdnType rdnType;
        public final String value;

        public RdnEntry(RdnType rdnType, String value) {
            this.rdnType = rdnType;
            this.value = value;
        }
    }

    public final List<RdnEntry> RDNs;

    public DistinguishedName(String dn) throws InvalidNameException {
        // LdapName lists the root side first, so reverse it to get the DN string order
        List<Rdn> rdns = new ArrayList<>(new LdapName(dn).getRdns());
        Collections.reverse(rdns);
        List<RdnEntry> entries = new ArrayList<>();
        for (Rdn rdn : rdns) {
            entries.add(new RdnEntry(typeOf(rdn.getType()), String.valueOf(rdn.getValue())));
        }
        this.RDNs = Collections.unmodifiableList(entries);
    }

    private static RdnType typeOf(String type) {
        for (RdnType rdnType : RdnType.values()) {
            if (rdnType.name().equalsIgnoreCase(type)) {
                return rdnType;
            }
        }
        return RdnType.OTHER;
    }
}
