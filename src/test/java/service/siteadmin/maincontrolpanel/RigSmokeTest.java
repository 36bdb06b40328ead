package service.siteadmin.maincontrolpanel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;

import org.junit.jupiter.api.Test;

import service.SiteRig;
import service.conf.HostInformation;
import service.siteadmin.sitecontroller.ManagedHostsControl;
import service.siteadmin.sitecontroller.managedhost.HostOperationManagerIfc;

class RigSmokeTest {

    @Test
    void adminConnectsToAServiceStandIn() throws Exception {
        SiteRig.startService("host1.site.test");
        SiteRig.startAdmin();
        ManagedHostsControl control = SiteRig.get(ManagedHostsControl.class);
        HostOperationManagerIfc host = control.addHost(new HostInformation("HOST1.SITE.TEST", "", "HOST"));
        host.connectToDis(-1, -1);
        SiteRig.waitFor(() -> host.getHostInstallationData() != null && host.getHostInstallationData().getInstallerVersion() != null, 30000);
        Collection<?> versions = host.getHostInstallationData().getInstalledVersions();
        assertTrue(versions.isEmpty());
    }
}
