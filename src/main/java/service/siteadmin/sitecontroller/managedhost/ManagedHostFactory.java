/*
 * Builds a host operation manager for one host from the Guice injector, pairing it with a per-host
 * DIS proxy that is initialised first.
 */
package service.siteadmin.sitecontroller.managedhost;

import com.google.inject.Inject;
import com.google.inject.Injector;

import service.conf.HostInformation;
import service.siteadmin.sitecontroller.managedhost.services.disproxyservice.DisProxy;
import service.siteadmin.sitecontroller.managedhost.services.disproxyservice.DisProxyIfc;

public class ManagedHostFactory implements ManagedHostFactoryIfc {
	private Injector injector;
	
	@Inject
	public  ManagedHostFactory(Injector injector) {
		super();
		this.injector = injector;
	}

	@Override
	public HostOperationManagerIfc create(HostInformation host) {
		// Both objects come from the injector and are then given the host through init, before the
		// manager is returned.
		DisProxyIfc managedHostBlocking = injector.getInstance(DisProxy.class);
		managedHostBlocking.init(host);
		HostOperationManager hostControlAsync = injector.getInstance(HostOperationManager.class);
		hostControlAsync.init(managedHostBlocking, host);		
		return hostControlAsync;
	}
}
