/*
 * Checks the order in which Configurations looks up admin and service credentials for a host. A
 * credential for the exact host and domain wins, then one for the domain, then the default users.
 * Once the defaults are emptied, a lookup that finds nothing throws NoCredentialsException.
 */
package service.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import service.siteadmin.Errors.NoCredentialsException;

import tools.credentials.UserCredentials;
import tools.credentials.UserCredentials.Role;

class ConfigurationsTest {

    /**
     * Each role is looked up for the host first, then for its domain, then in the defaults.
     */
    @Test
    void credentialsFallBackFromHostToDomainToDefault() throws Exception {
        Configurations conf = new Configurations();
        CredentialInformation credentials = conf.getCredentials();
        credentials.addMachineCredential(new MachineCredential("HOST1", "SITE.TEST", new UserCredentials("host-admin", "h", Role.ADMIN)));
        credentials.addDomainCredential(new DomainCredential("SITE.TEST", new UserCredentials("domain-admin", "d", Role.ADMIN)));
        HostInformation host1 = new HostInformation("HOST1", "SITE.TEST", "HOST");
        HostInformation host2 = new HostInformation("HOST2", "SITE.TEST", "HOST");
        // Same host name as host2 but another domain, so neither the machine nor the domain
        // credential matches and the admin name comes from the defaults a new Configurations
        // starts with.
        HostInformation elsewhere = new HostInformation("HOST2", "OTHER.TEST", "HOST");

        assertEquals("host-admin", conf.getAdminUserNameForHost(host1));
        assertEquals("h", conf.getAdminPasswordForHost(host1));
        assertEquals("domain-admin", conf.getAdminUserNameForHost(host2));
        assertEquals("d", conf.getAdminPasswordForHost(host2));
        // Both added credentials hold only an ADMIN user, so the service user for host1 still
        // falls through to the defaults.
        assertEquals("service@domain.example", conf.getServiceUserNameForHost(host1));
        assertEquals("service@domain.example", conf.getAdminUserNameForHost(elsewhere));

        // With an empty default list, the service lookup for host1 has nowhere left to fall back
        // to.
        credentials.setDefaultUsers(new ArrayList<>());
        assertThrows(NoCredentialsException.class, () -> conf.getServicePasswordForHost(host1));
    }
}
