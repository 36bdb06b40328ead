// Stand-in for the outside library's class tools.jmxtools.guicemodule.MBeanRmiDeployModule.
package tools.jmxtools.guicemodule;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import tools.jmxtools.mbeanstubfactory.MBeanStubFactory;

/**
 * Binds the JMX stub factory as a singleton, so its stub-to-connection registry is shared.
 */
public class MBeanRmiDeployModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(MBeanStubFactory.class).in(Singleton.class);
	}
}
