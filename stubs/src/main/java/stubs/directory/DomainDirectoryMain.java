// Stand-in for the domain controllers of the logon domain site.test and its trusted domain partner.test.
package stubs.directory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * An in-memory directory holding both domains: computers in OUs, one admin user each
 * (admin@site.test / site-secret, admin@partner.test / partner-secret) and site.test's trust of
 * partner.test. It listens on every address site.test resolves to (its controllers), at the
 * port of the system property ldap.port (default 389). As in the real directory, a simple bind
 * may name the user by its user principal name.
 */
public final class DomainDirectoryMain {

    private static final String[] BASES = {"DC=site,DC=test", "DC=partner,DC=test"};

    private DomainDirectoryMain() {
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    public static InMemoryDirectoryServer start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASES);
        // Schema checking is off here, unlike a real domain controller, which checks every added
        // entry against its schema.
        config.setSchema(null);
        int port = Integer.getInteger("ldap.port", 389);
        List<InMemoryListenerConfig> listeners = new ArrayList<>();
        for (InetAddress address : InetAddress.getAllByName("site.test")) {
            listeners.add(InMemoryListenerConfig.createLDAPConfig(address.getHostAddress(), address, port, null));
        }
        config.setListenerConfigs(listeners);
        UpnBind upnBind = new UpnBind();
        config.addInMemoryOperationInterceptor(upnBind);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        upnBind.server = server;
        addDomain(server, "site", "site-secret", "HOST1,OU=Servers", "HOST2,OU=Workstations");
        server.add("dn: CN=System,DC=site,DC=test", "objectClass: container");
        server.add("dn: CN=partner.test,CN=System,DC=site,DC=test", "objectClass: trustedDomain",
                "trustPartner: partner.test");
        addDomain(server, "partner", "partner-secret", "PARTNER1,OU=Servers");
        server.startListening();
        return server;
    }

    private static void addDomain(InMemoryDirectoryServer server, String dc, String password, String... computers)
            throws Exception {
        String base = "DC=" + dc + ",DC=test";
        server.add("dn: " + base, "objectClass: domain", "dc: " + dc);
        server.add("dn: CN=Users," + base, "objectClass: container");
        server.add("dn: CN=admin,CN=Users," + base, "objectClass: user", "userPrincipalName: admin@" + dc + ".test",
                "userPassword: " + password);
        for (String computer : computers) {
            String ou = computer.substring(computer.indexOf(',') + 1) + "," + base;
            if (server.getEntry(ou) == null) {
                server.add("dn: " + ou, "objectClass: organizationalUnit");
            }
            server.add("dn: CN=" + computer + "," + base, "objectClass: computer", "objectCategory: computer");
        }
    }

    /**
     * Turns a bind as user@domain into a bind as the DN of the user with that principal name; an
     * unknown principal name gets invalid credentials.
     */
    private static class UpnBind extends InMemoryOperationInterceptor {
        private InMemoryDirectoryServer server;

        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            SimpleBindRequest bind = request.getRequest();
            if (!bind.getBindDN().contains("@")) {
                return;
            }
            for (String base : BASES) {
                SearchResultEntry user = server.searchForEntry(base, SearchScope.SUB,
                        Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
                if (user != null) {
                    request.setRequest(new SimpleBindRequest(user.getDN(), bind.getPassword().getValue()));
                    return;
                }
            }
            throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "No user " + bind.getBindDN());
        }
    }
}
