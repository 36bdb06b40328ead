/*
 * Loads the configuration through the persistent manager on first use and hands out copies of it.
 * getConf and setConf are synchronized on the service to guard the cached instance. When loading
 * fails, a default configuration is created and saved in its place. setConf both replaces the
 * cache and saves it, with save errors only logged.
 */
package service.conf;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.credentials.UserCredentials;

public class ConfigurationsService {
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationsService.class);
	private ConfigurationsPersistentManager persistentManager;
	private Configurations conf = null;
	
	@Inject
	private ConfigurationsService(ConfigurationsPersistentManager persistentManager) {
		this.persistentManager = persistentManager;
	}
	
	public synchronized Configurations getConf() {
		if (conf==null) {
			initConf();
		}
		// Callers get a copy, so their site additions and removals reach the cache only through
		// setConf; the group objects are shared, though.
		return (Configurations)conf.clone();
	}
	
	private void initConf() {
	    try {
	        conf = persistentManager.load();
	    } catch (IOException e) {
	        // The defaults are saved over the persistent file, which after a failed load may
	        // already have been renamed to a backup.
	        logger.warn("Can not load configurations from persistentManager, creating default configurations. The error is {}",e.getMessage(), e);
	        Configurations defaultConf = new Configurations();
	        setConf(defaultConf);
	    }
	}

	public boolean userCanLogin(UserCredentials user,String machineName) {
		return persistentManager.userCanLogin(user, machineName);
	}
	
	
	public synchronized void setConf(Configurations conf) {
		this.conf = conf;
		try {
			persistentManager.save(conf);
		} catch (IOException e) {
			 logger.warn(e.getMessage(), e);
		}
	}
	
	/**
	 * A load failure propagates before setConf, leaving the cached configuration unchanged.
	 */
	public void loadConfFromFile(File file) throws IOException {
		Configurations loadedConf = persistentManager.load(file);
		setConf(loadedConf);
	}
}
