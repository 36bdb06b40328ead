/*
 * Holds one Guice injector built from the site admin GUI module and the MBean RMI module, created
 * when getInstance is first called.
 */
package service.conf;

import com.google.inject.Guice;
import com.google.inject.Injector;

import service.guicemodule.SiteAdminGuiDeployModule;

import tools.jmxtools.guicemodule.MBeanRmiDeployModule;

public class GlobalInjector {

	private Injector injector;
	
	public static class Holder {
		private Holder() {}

		/**
		 * The JVM initialises Holder once on first use, so concurrent first callers get the same
		 * instance without locking.
		 */
		private static GlobalInjector instance = new GlobalInjector();
	}
	private GlobalInjector() {
		injector = Guice.createInjector(new SiteAdminGuiDeployModule(), new MBeanRmiDeployModule());
	}
	
	public static GlobalInjector getInstance(){
		return Holder.instance;
	}
	
	public Injector getInjector() {
		return injector;
	}
	
}
