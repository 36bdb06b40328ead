// Stand-in for the outside library's NslookupUtil class.
package tools.nettools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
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
     * The domain controllers of a DNS domain, from the SRV records _ldap._tcp.dc._msdcs.&lt;domain&gt; ordered by
     * priority and weight. Without such records, the domain name's own addresses. Never empty.
     */
    public static List<String> findAllDcServersOfDomain(String dnsDomain) throws NamingException {
        List<String> dcServers = findDcServersBySrv(dnsDomain);
        if (!dcServers.isEmpty()) {
            return dcServers;
        }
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

    private static List<String> findDcServersBySrv(String dnsDomain) {
        List<String[]> records = new ArrayList<>();
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        env.put(Context.PROVIDER_URL, "dns:");
        try {
            DirContext ctx = new InitialDirContext(env);
            try {
                Attribute srv = ctx.getAttributes("_ldap._tcp.dc._msdcs." + dnsDomain, new String[]{"SRV"}).get("SRV");
                if (srv != null) {
                    NamingEnumeration<?> values = srv.getAll();
                    while (values.hasMore()) {
                        // "priority weight port target."
                        records.add(String.valueOf(values.next()).trim().split("\\s+"));
                    }
                }
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            logger.debug("No SRV record for the domain controllers of [{}]: {}", dnsDomain, e.toString());
        }
        records.sort((a, b) -> {
            int byPriority = Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0]));
            return byPriority != 0 ? byPriority : Integer.compare(Integer.parseInt(b[1]), Integer.parseInt(a[1]));
        });
        Set<String> dcServers = new LinkedHashSet<>();
        for (String[] record : records) {
            String target = record[3];
            dcServers.add(target.endsWith(".") ? target.substring(0, target.length() - 1) : target);
        }
        return new ArrayList<>(dcServers);
    }
}
