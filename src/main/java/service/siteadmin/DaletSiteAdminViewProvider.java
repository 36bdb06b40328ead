/*
 * Guice provider that builds a single DaletSiteAdminView eagerly in its constructor and returns
 * that same instance from every get(). Before building it, it sets the Swing look and feel named
 * in the configuration. It then takes the managed hosts table straight from the injector and
 * passes it to the view.
 */
package service.siteadmin;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;

import javax.swing.UIManager;

import service.conf.Configurations;
import service.conf.ConfigurationsService;
import service.siteadmin.guiComponents.managedhoststable.ManagedHostsJTable;

public class DaletSiteAdminViewProvider implements Provider<DaletSiteAdminView> {

    DaletSiteAdminView instance;

    @Inject
    public DaletSiteAdminViewProvider(ConfigurationsService confService, Injector injector) {

        // The look and feel is set before any view component exists, because Swing components take
        // the UI delegates that are current when they are created.
        initUIManager(confService);
        ManagedHostsJTable managedHostsJTable = injector.getInstance(ManagedHostsJTable.class);
        instance = new DaletSiteAdminView(managedHostsJTable);
    }

    @Override
    public DaletSiteAdminView get() {
        return instance;
    }

    private void initUIManager(ConfigurationsService confService) {
        // Any failure, such as a look-and-feel class that cannot be found or loaded, is rethrown
        // unchecked. Constructing the provider then fails instead of building a view with the old
        // look and feel.
        try {
            Configurations conf = confService.getConf();
            String lookAndFeel = conf.getLookAndFeel();
            UIManager.setLookAndFeel(lookAndFeel);
        } catch (Exception e) {
            throw new RuntimeException("Can not init uiManager", e);
        }
    }
}
