/*
 * Exposes the installation's version as a Guice provider by delegating each get() to
 * LocalDISInstallation, which reads the version lazily and caches it.
 */
package service.Utilities.localdisinstallation;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class LocalDISInstallationVersionProvider implements Provider<String> {
    LocalDISInstallation localDISInstallation;
    
    @Inject
    private LocalDISInstallationVersionProvider(LocalDISInstallation localDISInstallation) {
        this.localDISInstallation = localDISInstallation;
    }
    
    @Override
    public String get() {
        return localDISInstallation.getVersion();
    }
}
