// Stand-in for the outside library's NslookupUtil class.
package tools.nettools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host name and domain controller lookups over java.net.
 */
public final class NslookupUtil {
    private static final Logger logger = LoggerFactory.getLogger(NslookupUtil.class);

    private NslookupUtil() {
    }

    /**
     * The fully qualified name of the host. Falls back to the given name when no matching DNS name is found.
     */
    public static String getCanonicalName(String host) throws UnknownHostException {
        String name = lookupCanonicalName(host);
        return name != null ? name : host;
    }

    /**
     * Like getCanonicalName, but an IP whose reverse lookup yields no name throws instead of being returned.
     */
    public static String getCanonicalNameOrException(String host) throws UnknownHostException {
        String name = lookupCanonicalName(host);
        if (name == null) {
            if (isIpLiteral(host)) {
                throw new UnknownHostException("No DNS name found for [" + host + "]");
            }
            return host;
        }
        return name;
    }

    /**
     * The reverse lookup name of the host's address, or null when there is none. For a name (not an IP) the
     * reverse name is taken only when it is the same host, i.e. has the same first label; for an alias or an
     * address shared with other names (e.g. loopback) the given name is kept.
     */
    private static String lookupCanonicalName(String host) throws UnknownHostException {
        InetAddress address = InetAddress.getByName(host);
        String reverseName = address.getCanonicalHostName();
        if (reverseName.equals(address.getHostAddress())) {
            return null;
        }
        if (isIpLiteral(host) || firstLabel(reverseName).equalsIgnoreCase(firstLabel(host))) {
            return reverseName;
        }
        return host;
    }

    private static String firstLabel(String name) {
        int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static boolean isIpLiteral(String host) {
        return host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.contains(":");
    }

    /**
     * The domain controllers of a DNS domain: the addresses the domain name resolves to, as
     * `nslookup <domain>` lists them for a directory domain. No DNS server is asked for SRV records, so runs
     * resolve from the hosts file alone. Never empty.
     */
    public static List<String> findAllDcServersOfDomain(String dnsDomain) throws NamingException {
        Set<String> addresses = new LinkedHashSet<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(dnsDomain)) {
                addresses.add(address.getHostAddress());
            }
        } catch (UnknownHostException e) {
            logger.debug("No address for domain [{}]: {}", dnsDomain, e.getMessage());
        }
        if (addresses.isEmpty()) {
            throw new NameNotFoundException("No domain controller found for domain [" + dnsDomain + "]");
        }
        return new ArrayList<>(addresses);
    }
}
