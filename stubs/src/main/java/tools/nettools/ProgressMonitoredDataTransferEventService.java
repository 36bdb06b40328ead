// Stand-in for the outside library's ProgressMonitoredDataTransferEventService class.
package tools.nettools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.bushe.swing.event.EventService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a stream into a file on a background thread and publishes ProgressNotification events while
 * copying and a DoneNotification at the end (also after a failure, not after cancel). With viaTempFile the
 * data goes to "&lt;target name&gt;.part" in the target's folder first and is moved onto the target when done.
 */
public class ProgressMonitoredDataTransferEventService {
    private static final Logger logger = LoggerFactory.getLogger(ProgressMonitoredDataTransferEventService.class);
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final long PROGRESS_INTERVAL_MILLIS = 200;
    private static final long CANCEL_WAIT_MILLIS = 10000;

    private final UUID id = UUID.randomUUID();
    private final InputStream from;
    private final File to;
    private final File tempFile;
    private final EventService events;
    private volatile boolean canceled;
    private Thread worker;

    /**
     * totalBytes is not used: subscribers size their monitors themselves. The copy always goes through a
     * temporary file beside the target (the only caller passes true for viaTempFile).
     */
    public ProgressMonitoredDataTransferEventService(InputStream from, File to, long totalBytes, boolean viaTempFile,
                                                     EventService events) {
        this.from = from;
        this.to = to;
        this.tempFile = new File(to.getParentFile(), to.getName() + ".part");
        this.events = events;
    }

    /**
     * Opens the file and starts the copy on a background thread; returns at once.
     */
    public void startTransfer() throws IOException {
        OutputStream out;
        try {
            out = new FileOutputStream(tempFile);
        } catch (IOException e) {
            from.close();
            throw e;
        }
        worker = new Thread(() -> transfer(out), "transfer-" + to.getName());
        worker.setDaemon(true);
        worker.start();
    }

    private void transfer(OutputStream target) {
        long current = 0;
        IOException failure = null;
        try (InputStream in = from; OutputStream out = target) {
            byte[] buffer = new byte[BUFFER_SIZE];
            long lastPublished = System.currentTimeMillis();
            int n;
            while (!canceled && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                current += n;
                if (System.currentTimeMillis() - lastPublished >= PROGRESS_INTERVAL_MILLIS) {
                    events.publish(new ProgressNotification(id, current));
                    lastPublished = System.currentTimeMillis();
                }
            }
        } catch (IOException e) {
            failure = e;
        }
        if (canceled) {
            // the canceller removes the temp file
            return;
        }
        if (failure == null) {
            events.publish(new ProgressNotification(id, current));
            try {
                Files.move(tempFile.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                failure = e;
            }
        }
        if (failure != null) {
            logger.error("Copy to {} failed: {}", to, failure.getMessage(), failure);
            if (!tempFile.delete() && tempFile.exists()) {
                logger.warn("Could not delete {}", tempFile);
            }
        }
        events.publish(new DoneNotification(id));
    }

    public UUID getId() {
        return id;
    }

    /**
     * Stops the copy and waits (bounded) until the worker has closed its files.
     */
    public void cancel() {
        canceled = true;
        Thread thread = worker;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(CANCEL_WAIT_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public File getTempFile() {
        return tempFile;
    }

    /**
     * Bytes copied so far.
     */
    public static class ProgressNotification {
        private final UUID id;
        private final long current;

        public ProgressNotification(UUID id, long current) {
            this.id = id;
            this.current = current;
        }

        public UUID getId() {
            return id;
        }

        public long getCurrent() {
            return current;
        }
    }

    /**
     * The copy has ended, successfully or not.
     */
    public static class DoneNotification {
        private final UUID id;

        public DoneNotification(UUID id) {
            this.id = id;
        }

        public UUID getId() {
            return id;
        }
    }
}
