package service.siteadmin.repository;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.siteadmin.maincontrolpanel.LocalRepositoryPresenter;

/**
 * Watches the repository directory and refreshes the presenter's list on the event thread
 * whenever a file there is created, deleted or modified. It runs until its watcher is closed or
 * its thread is interrupted.
 */
public class DirectoryMonitoring implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(DirectoryMonitoring.class);

	private final LocalRepositoryPresenter presenter;

	/**
	 * Null until run() starts; the presenter closes it to stop the monitoring.
	 */
	public volatile WatchService watcher;

	public DirectoryMonitoring(LocalRepositoryPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void run() {
		Path dir = presenter.getRepositoryManager().getRepositoryDirectory().toPath();
		try {
			// Created here rather than in the constructor, so a resubmitted instance gets a fresh
			// watcher after the old one was closed.
			watcher = FileSystems.getDefault().newWatchService();
			dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
					StandardWatchEventKinds.ENTRY_MODIFY);
		} catch (IOException e) {
			logger.error("Cannot monitor repository directory " + dir, e);
			// The watcher may already exist when register fails, so it is closed here as well.
			closeWatcher();
			return;
		}
		logger.debug("Monitoring repository directory {}", dir);
		try {
			while (true) {
				// Blocks until a change. Closing the watcher from another thread ends the wait
				// with ClosedWatchServiceException.
				WatchKey key = watcher.take();
				// The events are drained but not read, since any change reloads the whole list. A
				// key reset with events still pending would be signalled again at once.
				key.pollEvents();
				// One refresh for each signalled key, however many files changed. Swing is only
				// touched on the event thread.
				SwingUtilities.invokeLater(presenter::refreshRepository);
				// A key that is no longer valid means the directory itself went away.
				if (!key.reset()) {
					logger.warn("Repository directory {} is no longer monitored", dir);
					break;
				}
			}
		} catch (ClosedWatchServiceException | InterruptedException e) {
			logger.debug("Stopped monitoring repository directory {}", dir);
		}
		// Reached after every way of stopping. Closing a watcher that is already closed has no
		// effect.
		closeWatcher();
	}

	private void closeWatcher() {
		if (watcher == null) {
			return;
		}
		try {
			watcher.close();
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
		}
	}
}
