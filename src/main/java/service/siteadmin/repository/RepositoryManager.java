/*
 * Keeps a directory of setup executables, resolved from the configuration with the system temp
 * folder as the fallback, and lists, adds, removes and describes the setup files in it. A setup is
 * added by starting a progress-monitored copy that publishes through the shared event service.
 * Each running copy is tracked by its UUID in activeAddDaletSetupJobs. An entry leaves that map
 * either through cancelAddDaletSetupJob or when a DoneNotification with its id reaches the
 * subscriber registered in the constructor. Version descriptors are built by parsing the setup
 * file name with SetupFileBuilder.
 */
package service.siteadmin.repository;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bushe.swing.event.EventService;
import org.bushe.swing.event.EventSubscriber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.Utilities.DiskUtilities;
import service.conf.Configurations;
import service.conf.ConfigurationsService;
import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;
import service.serviceapi.InstallationConfigurationState;

import tools.dalletinstallationinfofileutils.setupfile.SetupFileBuilder;
import tools.nettools.ProgressMonitoredDataTransferEventService;

public class RepositoryManager {

	private ConfigurationsService confService;

	private SetupFileBuilder setupFileBuilder;

	private final EventService eventService;

	/**
	 * Plain HashMap with no locking, so concurrent add and cancel calls must be serialized by the
	 * caller. Entries are removed on cancel and when a transfer finishes.
	 */
	private Map<UUID, ProgressMonitoredDataTransferEventService> activeAddDaletSetupJobs;

	/**
	 * Held here because the event service keeps only a weak reference to it.
	 */
	private final EventSubscriber<ProgressMonitoredDataTransferEventService.DoneNotification> addDaletSetupJobDoneSubscriber =
			notification -> activeAddDaletSetupJobs.remove(notification.getId());

	private static final Logger logger = LoggerFactory.getLogger(RepositoryManager.class);

	@Inject
	public RepositoryManager(DiskUtilities diskUtilities, ConfigurationsService confService, SetupFileBuilder setupFileBuilder,
			EventService eventService) {
		super();
		activeAddDaletSetupJobs = new HashMap<>();
		this.confService = confService;
		this.setupFileBuilder = setupFileBuilder;
		this.eventService = eventService;
		// Every DoneNotification published on this event service reaches the subscriber, but only
		// ids present in the map remove anything; HashMap.remove ignores unknown ids.
		eventService.subscribe(ProgressMonitoredDataTransferEventService.DoneNotification.class, addDaletSetupJobDoneSubscriber);
	}

	public String[] getRepositoryContent() {
		File repositoryDirectory = getRepositoryDirectory();
		if (repositoryDirectory != null) {
			// File.list returns null when the path is not a directory or cannot be read, which is
			// why null is replaced by an empty array.
			String[] repContent = repositoryDirectory.list(new DaletInstallationSetupFileNameFilter());
			if (repContent == null) {
				repContent = new String[0];
			}
			// Cuts at the first ".exe", so "DaletPlus_a.exe" becomes "DaletPlus_a", and
			// "DaletPlus_a.exe.exe" also becomes "DaletPlus_a".
			for (int i = 0; i < repContent.length; i++) {
				// removing ".exe".
				repContent[i] = repContent[i].substring(0, repContent[i].indexOf(".exe"));
			}
			return repContent;
		}
		return new String[0];
	}

	public File getRepositoryDirectory() {
		Configurations conf = confService.getConf();
		File repositoryDirectory = conf.getRepositoryDirectory();
		// when no repository directory is configured (null or empty path), the TEMP folder is used by default.
		if (repositoryDirectory == null || repositoryDirectory.getPath().isEmpty()) {
			repositoryDirectory = new File(System.getProperty("java.io.tmpdir"));
		}
		return repositoryDirectory;
	}

	public UUID addDaletSetup(File src) throws IOException {
		// The copy keeps the source's base name inside the resolved repository directory.
		File to = new File(getRepositoryDirectory(), src.getName());
		FileInputStream from = new FileInputStream(src);
		// A missing source has already failed at the FileInputStream constructor with
		// FileNotFoundException, so the size read here comes from an existing file.
		long transferMaxSize = src.length();
		ProgressMonitoredDataTransferEventService progressMonitoredDataTransfer;
		// The job is registered only after the transfer starts; if the transfer cannot be built
		// or started, nothing is tracked and the opened input stream is closed here.
		try {
			progressMonitoredDataTransfer = new ProgressMonitoredDataTransferEventService(
					from, to, transferMaxSize, true, eventService);
			progressMonitoredDataTransfer.startTransfer();
		} catch (IOException | RuntimeException e) {
			from.close();
			// The multi-catch rethrow keeps the original exception type, so callers still see an
			// IOException or the unchecked exception as thrown.
			throw e;
		}

		UUID id = progressMonitoredDataTransfer.getId();
		activeAddDaletSetupJobs.put(id, progressMonitoredDataTransfer);
		return id;
	}

	public boolean cancelAddDaletSetupJob(UUID jobId) throws NoSuchJobException {
		// An id that was never issued, or whose job already finished or was cancelled, is absent
		// and yields NoSuchJobException.
		ProgressMonitoredDataTransferEventService job = activeAddDaletSetupJobs.get(jobId);
		if (job == null) {
			throw new NoSuchJobException("job id = " + jobId);
		}

		job.cancel();

		File targetFile = job.getTempFile();
		activeAddDaletSetupJobs.remove(jobId);
		// File.delete returns false when the file is already absent or cannot be removed, so false
		// does not mean the cancel failed.
		return targetFile.delete();
	}

	public void removeDaletSetup(String RepositoryFileName) {
		// Reverses the listing names: a space-bracket suffix is stripped and ".exe" appended, e.g.
		// "DaletPlus_1 [x64]" becomes "DaletPlus_1.exe".
		File destFile = new File(getRepositoryDirectory(), RepositoryFileName.replaceAll(" \\[.*\\]", "") + ".exe");
		if (destFile.exists()) {
			destFile.delete();
		} else {
			logger.error("Setup file " + destFile.getAbsolutePath() + " is missed ");
		}
	}

	public void setRepositoryDirectory(String newDir) {
		Configurations conf = confService.getConf();
		// Passing an empty string stores an empty path, which getRepositoryDirectory treats as
		// unset and maps to the temp folder.
		conf.setRepositoryDirectory(new File(newDir));
		confService.setConf(conf);
	}

	public String fullSetupFullPath(String daletVersionFileName) {
		File setup = new File(getRepositoryDirectory(), daletVersionFileName);
		// The result is absolute even when the configured directory is relative.
		return setup.getAbsolutePath();
	}

	public DaletInstallationDescriptor getVersionDecriptor(String setupFileName) throws SetupFileBuilder.IllegalFileNameException {
		// Any of the four parses may throw IllegalFileNameException, and no descriptor is built
		// then.
		long revisionId = setupFileBuilder.parseRevision(setupFileName);
		String daletVersion = setupFileBuilder.parseDaletVersion(setupFileName);
		String daletLanguage = setupFileBuilder.parseDaletLanguage(setupFileName);
		boolean is64 = setupFileBuilder.parseIs64(setupFileName);
		return new DaletInstallationDescriptor(revisionId, daletVersion, DaletInstallationState.UNRECOGNIZED,new InstallationConfigurationState(), daletLanguage,
				is64);
	}

	private final class DaletInstallationSetupFileNameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			// The prefix and suffix checks are case-sensitive, so "DaletPlus_x.EXE" is not listed.
			return (name.startsWith("DaletGalaxy_") || name.startsWith("DaletPlus_")) && name.endsWith(".exe");
		}
	}
}
