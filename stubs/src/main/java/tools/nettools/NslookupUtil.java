// Stand-in for the outside library's NslookupUtil class.
package tools.nettools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host name and domain controller lookups over java.net and the JNDI DNS provider.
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
     * The domain controllers of a DNS domain: the targets of its `_ldap._tcp.dc._msdcs.<domain>` SRV records,
     * by priority then weight, asked of the DNS server the system property dns.server names (else the
     * system's); where there are none, the addresses the domain name itself resolves to. Never empty.
     */
    public static List<String> findAllDcServersOfDomain(String dnsDomain) throws NamingException {
        Set<String> servers = new LinkedHashSet<>();
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        env.put(Context.PROVIDER_URL, "dns://" + System.getProperty("dns.server", ""));
        try {
            Attribute records = new InitialDirContext(env)
                    .getAttributes("_ldap._tcp.dc._msdcs." + dnsDomain, new String[]{"SRV"}).get("SRV");
            List<String[]> srv = new ArrayList<>();
            for (int i = 0; records != null && i < records.size(); i++) {
                // priority weight port target
                srv.add(records.get(i).toString().split(" "));
            }
            srv.sort(Comparator.<String[]>comparingInt(r -> Integer.parseInt(r[0]))
                    .thenComparing(r -> -Integer.parseInt(r[1])));
            for (String[] record : srv) {
                servers.add(record[3].endsWith(".") ? record[3].substring(0, record[3].length() - 1) : record[3]);
            }
        } catch (NamingException e) {
            logger.debug("No SRV record for the controllers of [{}]: {}", dnsDomain, e.getMessage());
        }
        if (servers.isEmpty()) {
            try {
                for (InetAddress address : InetAddress.getAllByName(dnsDomain)) {
                    servers.add(address.getHostAddress());
                }
            } catch (UnknownHostException e) {
                logger.debug("No address for domain [{}]: {}", dnsDomain, e.getMessage());
            }
        }
        if (servers.isEmpty()) {
            throw new NameNotFoundException("No domain controller found for domain [" + dnsDomain + "]");
        }
        return new ArrayList<>(servers);
    }
}
