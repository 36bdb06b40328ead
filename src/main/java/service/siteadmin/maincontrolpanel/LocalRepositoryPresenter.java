/*
 * Manages the local setup repository tab: it lists the repository's files, adds a chosen setup
 * file as an asynchronous job, deletes selected entries and switches the repository directory.
 * Each add returns a job UUID that keys a ProgressMonitor in a shared map. Progress and done
 * notifications from the event service look up the monitor by that id, then update or close it and
 * refresh the list. A DirectoryMonitoring task runs on a single-thread executor that is replaced
 * when the directory is changed. init must be called after construction to wire the buttons and
 * show the first listing.
 */
package service.siteadmin.maincontrolpanel;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventService;
import org.bushe.swing.event.EventSubscriber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.siteadmin.DaletSiteAdminView;
import service.siteadmin.GuiTabs.LocalRepositoryPage;
import service.siteadmin.repository.DirectoryMonitoring;
import service.siteadmin.repository.NoSuchJobException;
import service.siteadmin.repository.RepositoryManager;

import tools.nettools.ProgressMonitoredDataTransferEventService;

public class LocalRepositoryPresenter {
    private static final Logger logger = LoggerFactory.getLogger(LocalRepositoryPresenter.class);

    private DirectoryMonitoring dirMonitoring;
    private final RepositoryManager repositoryManager;
    private final LocalRepositoryPage view;
    private final DaletSiteAdminView parentView;
    /**
     * Single-thread pool that runs only the DirectoryMonitoring task; changeRepositoryDirectory
     * shuts it down and replaces it, so the field is not final.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(1);
    /**
     * Shared across all add jobs: it is reset before each add and set once a monitor's dialog has
     * been made non-resizable, so the reflective lookup repeats until the dialog exists and then
     * stops.
     */
    private boolean isSetNotResizeable;

    public LocalRepositoryPresenter(EventService eventService, LocalRepositoryPage view,
                                    RepositoryManager repositoryManager,DaletSiteAdminView parentView) {
        this.repositoryManager = repositoryManager;
        this.view = view;
        this.parentView=parentView;
        // Field initializers run before the constructor body, so both subscriber fields declared
        // below are already set here. subscribeStrongly keeps hard references, so the event
        // service does not drop these anonymous subscribers the way it can drop weakly held ones.
        eventService.subscribeStrongly(ProgressMonitoredDataTransferEventService.DoneNotification.class,
                addSetupToLocalRepositoryDoneEventSubscriber);
        eventService.subscribeStrongly(ProgressMonitoredDataTransferEventService.ProgressNotification.class,
                addSetupToLocalRepositoryProgressEventSubscriber);

        // The monitor receives this presenter and starts on the background thread at once, before
        // init has wired the view.
        dirMonitoring = new DirectoryMonitoring(this);
        executorService.execute(dirMonitoring);
    }

    private final EventSubscriber<ProgressMonitoredDataTransferEventService.ProgressNotification> addSetupToLocalRepositoryProgressEventSubscriber = new EventSubscriber<ProgressMonitoredDataTransferEventService.ProgressNotification>() {
        @Override
        public void onEvent(ProgressMonitoredDataTransferEventService.ProgressNotification notification) {
            // The notification id is the job UUID that addDaletSetup returned in
            // addNewItemToRepository.
            ProgressMonitor progressMonitor = addSetupToLocalRepositoryJobsToProgressMonitorComponentMap.get(notification.getId());
            if (progressMonitor.isCanceled()) {
                progressMonitor.close();
                try {
                    // A false result means the temporary copy could not be deleted, and this is
                    // shown to the user and logged; a NoSuchJobException is only logged.
                    boolean deleteSuccessful = repositoryManager.cancelAddDaletSetupJob(notification.getId());
                    if (!deleteSuccessful) {
                        parentView.showErrorDialog("Could not delete temporary setup file , the file might not be usable", "add setup aborted");
                        logger.warn("Could not delete temp file during file adding");
                    }
                } catch (NoSuchJobException e) {
                    logger.warn("revived progress notification to non existing job",e);
                }
                refreshRepository();
            } else {
                setNotResizeable(progressMonitor);
                // Progress arrives as a byte count and is divided by 1024 to match the KiB maximum
                // set when the monitor was created. For a 5,242,880-byte file the maximum is 5120,
                // so 2,621,440 bytes done shows 2560. The update is posted to the Swing event
                // thread.
                SwingUtilities.invokeLater(() -> progressMonitor.setProgress((int) (notification.getCurrent() / 1024)));
            }

        }

        // ProgressMonitor offers no accessor for its dialog, so the private field is read reflectively
        private void setNotResizeable(ProgressMonitor progressMonitor) {
            if (!isSetNotResizeable) {
                try {
                    Field f = progressMonitor.getClass().getDeclaredField("dialog");
                    f.setAccessible(true);
                    JDialog dialog = (JDialog) f.get(progressMonitor);
                    // ProgressMonitor creates its dialog only after a delay, so a null here leaves
                    // the flag false and the lookup runs again on the next notification.
                    if (dialog != null) {
                        dialog.setResizable(false);
                        isSetNotResizeable = true;
                    }
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    };


    private final EventSubscriber<ProgressMonitoredDataTransferEventService.DoneNotification> addSetupToLocalRepositoryDoneEventSubscriber = new EventSubscriber<ProgressMonitoredDataTransferEventService.DoneNotification>() {
        @Override
        public void onEvent(ProgressMonitoredDataTransferEventService.DoneNotification notification) {
            // Closes the job's monitor, refreshes the listing so the new file appears, then drops
            // the job's map entry.
            ProgressMonitor progressMonitor = addSetupToLocalRepositoryJobsToProgressMonitorComponentMap.get(notification.getId());
            progressMonitor.close();
            refreshRepository();
            addSetupToLocalRepositoryJobsToProgressMonitorComponentMap.remove(notification.getId());
        }
    };

    /**
     * Maps each add job's UUID to its progress monitor; entries are written in
     * addNewItemToRepository and read by both subscribers.
     */
    private final Map<UUID, ProgressMonitor> addSetupToLocalRepositoryJobsToProgressMonitorComponentMap = new HashMap<>();

    public void init() {
        // Wires the four buttons and the Delete key to their handlers, then shows the directory
        // path and its contents.
        view.getAddButton().addActionListener(e -> addNewItemToRepository());

        view.getDeleteButton().addActionListener(e -> deleteSelectedFromRepository());

        view.getChangeButton().addActionListener(e -> changeRepositoryDirectory());

        view.getRefreshButton().addActionListener(e -> refreshRepository());

        view.getRepositoryContentList().addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {

            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    deleteSelectedFromRepository();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {

            }
        });

        initRepositoryView();
    }

    public void refreshRepository() {
        String[] repositoryContent = repositoryManager.getRepositoryContent();
        // Sorts in natural String order, which is case-sensitive: "b.exe" and "A.exe" list as
        // "A.exe", "b.exe" because uppercase letters sort first.
        Arrays.sort(repositoryContent);
        view.setRepositoryContentList(repositoryContent);
    }

    private void deleteSelectedFromRepository() {
        List<String> fileNames = view.getRepositoryContentList().getSelectedValuesList();
        // With nothing selected the method returns without asking for confirmation.
        if (fileNames==null||fileNames.isEmpty()){
            return;
        }
        boolean isOkPressed = parentView.showOkCancelDialog("Are you sure?","Remove dalet version");
        if (isOkPressed){
            // The selection is read again after the modal dialog closes, so the removal acts on
            // whatever is selected when OK is pressed.
            fileNames = view.getRepositoryContentList().getSelectedValuesList();
            fileNames.forEach(repositoryManager::removeDaletSetup);
            refreshRepository();
        }

    }

    private void initRepositoryView() {
        File repDir = repositoryManager.getRepositoryDirectory();
        // With no directory configured the label is left blank.
        String repDirPath = repDir == null ? "" : repDir.getAbsolutePath();
        view.setlocalRepositoryDirectoryLabel(repDirPath);
        refreshRepository();
    }


    private void changeRepositoryDirectory() {
        try {
            // The watcher is closed and the executor interrupted so the running monitor stops; the
            // wait is capped at five seconds, and an interrupt or close failure is only logged.
            if (dirMonitoring.watcher != null) {
                dirMonitoring.watcher.close();
            }
            executorService.shutdownNow();
            executorService.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException | IOException e) {
            logger.error(e.getMessage(),e);
        }
        // A fresh executor is always created because the old one was shut down above.
        executorService = Executors.newFixedThreadPool(1);
        File oldRepositoryDirectory = repositoryManager.getRepositoryDirectory();
        String repDir = oldRepositoryDirectory == null ? "" : oldRepositoryDirectory.getAbsolutePath();
        // The dialog is prefilled with the current path; null means the user cancelled, and the
        // directory stays as it was.
        String newDir = parentView.showSimpleInputDialog("Enter new repository Directory","New Repository directory",repDir);
        if (newDir!=null) {
            repositoryManager.setRepositoryDirectory(newDir);
            initRepositoryView();
            dirMonitoring = new DirectoryMonitoring(this);
        }
        // Submits either the new monitor or, after a cancel, the existing monitor object to the
        // fresh executor.
        executorService.execute(dirMonitoring);
    }


    private void addNewItemToRepository() {
        File sourceFile = parentView.displayFileOpenDialog();
        // Reset so that the new job's monitor dialog is made non-resizable once it appears.
        isSetNotResizeable = false;
        if (null != sourceFile) {
            try {
                UUID jobId = repositoryManager.addDaletSetup(sourceFile);
                // The monitor's maximum is the file size in KiB, so 1,048,576 bytes gives 1024.
                // The map entry is added right after the job is started.
                ProgressMonitor progressMonitor = parentView.showLocalRepositoryAddSetupProgressMonitorBar((int) (sourceFile.length() / 1024));
                addSetupToLocalRepositoryJobsToProgressMonitorComponentMap.put(jobId, progressMonitor);
            } catch (IOException e) {
                logger.error(e.getMessage(),e);
                parentView.showErrorDialog("Could not add the setup file: " + e.getMessage(), "add setup failed");
            }
        }
    }

    public RepositoryManager getRepositoryManager() {
        return repositoryManager;

    }
}
