/*
 * Contract for creating the operation manager of one host.
 */
package service.siteadmin.sitecontroller.managedhost;

import service.conf.HostInformation;

public interface ManagedHostFactoryIfc {
	
	HostOperationManagerIfc create(HostInformation host);
}
