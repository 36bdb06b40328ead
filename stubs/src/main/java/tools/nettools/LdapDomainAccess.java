// Stand-in for the outside library's LdapDomainAccess class.
package tools.nettools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import tools.nettools.activedirectory.ComputerDirectoryEntry;
import tools.nettools.activedirectory.DistinguishedName;

/**
 * Reads a domain's directory over JNDI LDAP with a simple bind. The DCs are tried in order
 * (ldap://dc:port for each); the port comes from the system property ldap.port, default 389.
 */
public class LdapDomainAccess {
    private static final int PAGE_SIZE = 500;

    private final Hashtable<String, String> env = new Hashtable<>();
    private final String baseDn;

    public LdapDomainAccess(List<String> dcServers, String dnsDomain, String user, String password) {
        String port = System.getProperty("ldap.port", "389");
        StringBuilder url = new StringBuilder();
        for (String dc : dcServers) {
            url.append(url.length() == 0 ? "" : " ").append("ldap://").append(dc).append(':').append(port);
        }
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url.toString());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        // a UPN (user@domain), a down-level name (DOMAIN\name) or a DN is used as given
        boolean qualified = user.contains("@") || user.contains("\\") || user.contains("=");
        env.put(Context.SECURITY_PRINCIPAL, qualified ? user : user + "@" + dnsDomain);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        env.put("com.sun.jndi.ldap.read.timeout", "60000");
        baseDn = "DC=" + String.join(",DC=", dnsDomain.split("\\."));
    }

    /**
     * The logon domain in DNS form, or "" when unknown. On Windows this is the env USERDNSDOMAIN; elsewhere
     * that env if set, else the system property user.dns.domain, else the DNS suffix of the local canonical
     * host name, else "".
     */
    public static String getCurrentLogonDomainAsDnsStyleName() {
        String domain = System.getenv("USERDNSDOMAIN");
        if (domain == null || domain.isEmpty()) {
            domain = System.getProperty("user.dns.domain");
        }
        if (domain == null || domain.isEmpty()) {
            try {
                InetAddress localHost = InetAddress.getLocalHost();
                String name = localHost.getCanonicalHostName();
                int dot = name.indexOf('.');
                domain = name.equals(localHost.getHostAddress()) || dot < 0 ? "" : name.substring(dot + 1);
            } catch (UnknownHostException e) {
                domain = "";
            }
        }
        return domain;
    }

    /**
     * The trust partners listed under CN=System of the domain. The list is mutable.
     */
    public List<String> getTrustedDomains() throws NamingException {
        List<String> trustedDomains = new ArrayList<>();
        LdapContext ctx = new InitialLdapContext(env, null);
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            controls.setReturningAttributes(new String[]{"trustPartner"});
            NamingEnumeration<SearchResult> results = ctx.search("CN=System," + baseDn, "(objectClass=trustedDomain)", controls);
            while (results.hasMore()) {
                Attribute trustPartner = results.next().getAttributes().get("trustPartner");
                if (trustPartner != null) {
                    trustedDomains.add(String.valueOf(trustPartner.get()));
                }
            }
        } finally {
            ctx.close();
        }
        return trustedDomains;
    }

    /**
     * All computer objects of the domain, read page by page.
     */
    public List<ComputerDirectoryEntry> getComputerListFromDomain() throws NamingException, IOException {
        List<ComputerDirectoryEntry> computers = new ArrayList<>();
        LdapContext ctx = new InitialLdapContext(env, null);
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[]{"cn"});
            byte[] cookie = null;
            do {
                ctx.setRequestControls(new Control[]{new PagedResultsControl(PAGE_SIZE, cookie, Control.NONCRITICAL)});
                NamingEnumeration<SearchResult> results = ctx.search(baseDn, "(objectCategory=computer)", controls);
                try {
                    while (results.hasMore()) {
                        SearchResult result = results.next();
                        Attribute cn = result.getAttributes().get("cn");
                        if (cn != null) {
                            computers.add(new ComputerDirectoryEntry(String.valueOf(cn.get()),
                                    new DistinguishedName(result.getNameInNamespace())));
                        }
                    }
                } catch (PartialResultException e) {
                    // search references (referrals) returned at the domain root are not followed
                }
                cookie = null;
                Control[] responseControls = ctx.getResponseControls();
                if (responseControls != null) {
                    for (Control control : responseControls) {
                        if (control instanceof PagedResultsResponseControl) {
                            cookie = ((PagedResultsResponseControl) control).getCookie();
                        }
                    }
                }
            } while (cookie != null && cookie.length > 0);
        } finally {
            ctx.close();
        }
        return computers;
    }
}
