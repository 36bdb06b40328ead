/*
 * Exercises the Local repository page of a running admin whose repository is a temp folder: setups
 * written into or deleted from it, the Refresh, Add, Delete and Change buttons, and Cancel in the
 * progress monitor. Dialogs are answered through SiteRig.answer futures registered before the
 * button press that opens them. Every read of the visible list goes through listed() on the event
 * dispatch thread. The directory watch may lag, so tests poll with waitFor rather than asserting
 * at once, and most tests delete the setups they created so later tests see only their own files.
 */
package service.siteadmin.maincontrolpanel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import service.SiteRig;
import service.siteadmin.GuiTabs.LocalRepositoryPage;
import service.siteadmin.repository.RepositoryManager;

/**
 * The Local repository jobs, run on the page of the started admin with the repository set to a
 * folder of the test's own.
 */
class LocalRepositoryPresenterTest {

    @TempDir
    static Path tempDir;

    /**
     * Repository in place before this class, put back in restoreRepository so the temp folder does
     * not stay the admin's setting.
     */
    private static File savedRepository;
    private static LocalRepositoryPage page;

    @BeforeAll
    static void startAdminOnOwnRepository() throws Exception {
        // Set before the admin starts, so the page comes up watching the temp folder.
        savedRepository = SiteRig.setRepository(Files.createDirectory(tempDir.resolve("repository")).toFile());
        SiteRig.startAdmin();
        page = SiteRig.view().getLocalRepositoryPage();
    }

    @AfterAll
    static void restoreRepository() {
        SiteRig.setRepository(savedRepository);
    }

    @Test
    void directoryWatchShowsSetupsCopiedInAndDropsDeletedOnes() throws Exception {
        File setup = copyInUntilListed(new File(repository(), "DaletPlus_4.5_100_English_x64.exe"));
        assertTrue(setup.delete());
        // The list shows names without the .exe extension, so the bare name is matched.
        SiteRig.waitFor(() -> !listed().contains("DaletPlus_4.5_100_English_x64"), 10000);
    }

    @Test
    void refreshReloadsTheListFromDisk() throws Exception {
        write(new File(repository(), "DaletGalaxy_2.0_7_French_x86.exe"), 10);
        // lets the directory watch report the file before the list is emptied
        Thread.sleep(500);
        // With the model emptied by hand, only the Refresh click can put the file back.
        SiteRig.onEdt(() -> page.setRepositoryContentList(new String[0]));
        SiteRig.onEdt(() -> page.getRefreshButton().doClick());
        assertTrue(listed().contains("DaletGalaxy_2.0_7_French_x86"));
        assertTrue(new File(repository(), "DaletGalaxy_2.0_7_French_x86.exe").delete());
    }

    @Test
    void addSetupCopiesTheChosenFileIntoTheRepository() throws Exception {
        File source = write(tempDir.resolve("DaletPlus_5.0_200_English_x64.exe").toFile(), 300000);
        // Registered before the press, since the press opens the Open chooser that this future
        // answers with the source file.
        CompletableFuture<String> chooser = SiteRig.answer("Open", SiteRig.choosing(source, true), null);
        SiteRig.press(page.getAddButton());
        chooser.join();
        File copy = new File(repository(), source.getName());
        SiteRig.waitFor(() -> listed().contains("DaletPlus_5.0_200_English_x64"), 10000);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        // The copy is written through a .part file, and none may be left once the copy is listed.
        assertFalse(new File(repository(), source.getName() + ".part").exists());
        assertTrue(copy.delete());
    }

    /**
     * The repository's partial file is made a pipe that the test drains slowly, so the copy lasts
     * long enough for the progress monitor to pop up.
     */
    @Test
    void cancelInTheProgressMonitorStopsTheCopyAndLeavesNoPartialFile() throws Exception {
        // 8 << 20 is 8 MiB; at 16384 bytes per read and a 20 ms pause, the reader needs about 512
        // reads, over ten seconds, which is long enough for the progress monitor and Cancel.
        File source = write(tempDir.resolve("DaletPlus_6.0_300_English_x64.exe").toFile(), 8 << 20);
        File partial = new File(repository(), source.getName() + ".part");
        // mkfifo turns the partial-file path into a named pipe, so the copy's writes block on the
        // slow reader below; a nonzero exit fails the test before anything is copied.
        assertEquals(0, new ProcessBuilder("mkfifo", partial.getPath()).start().waitFor());
        // Opening the pipe for reading blocks until the copy opens it for writing, and read
        // returns -1 only once the writer closes it.
        Thread slowDisk = new Thread(() -> {
            try (InputStream in = new FileInputStream(partial)) {
                byte[] buffer = new byte[16384];
                while (in.read(buffer) != -1) {
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Daemon, so a reader still blocked on the pipe cannot keep the JVM alive.
        slowDisk.setDaemon(true);
        slowDisk.start();
        CompletableFuture<String> chooser = SiteRig.answer("Open", SiteRig.choosing(source, true), null);
        // The empty lambda leaves the dialog as it is; Cancel is the button pressed.
        CompletableFuture<String> cancel = SiteRig.answer("Progress", dialog -> { }, "Cancel");
        SiteRig.press(page.getAddButton());
        chooser.join();
        cancel.join();
        // The reader can finish only after the writer side is closed, so its exit within 20 s
        // shows that Cancel closed the copy stream.
        slowDisk.join(20000);
        assertFalse(slowDisk.isAlive());
        SiteRig.waitFor(() -> !partial.exists(), 10000);
        assertFalse(new File(repository(), source.getName()).exists());
        assertFalse(listed().contains("DaletPlus_6.0_300_English_x64"));
    }

    @Test
    void deleteRemovesTheSelectedSetupsOnlyAfterOk() throws Exception {
        // Not waited for in the list; only the file to be removed must be listed before it can be
        // selected.
        File kept = write(new File(repository(), "DaletPlus_7.0_1_English_x64.exe"), 10);
        File removed = copyInUntilListed(new File(repository(), "DaletPlus_7.1_2_English_x64.exe"));
        JList<?> list = page.getRepositoryContentList();
        int index = listed().indexOf("DaletPlus_7.1_2_English_x64");
        SiteRig.onEdt(() -> list.setSelectedIndex(index));

        CompletableFuture<String> cancel = SiteRig.answer("Remove dalet version", dialog -> { }, "Cancel");
        SiteRig.press(page.getDeleteButton());
        cancel.join();
        // Running an empty task on the event dispatch thread lets events queued before it finish,
        // so the file is checked after the Cancel answer has been handled.
        SiteRig.onEdt(() -> { });
        assertTrue(removed.exists());

        CompletableFuture<String> ok = SiteRig.answer("Remove dalet version", dialog -> { }, "OK");
        KeyEvent delete = new KeyEvent(list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE,
                KeyEvent.CHAR_UNDEFINED);
        // Sends a Delete key press straight to the list's key listeners on the event dispatch
        // thread; this second way of deleting is confirmed with OK.
        SwingUtilities.invokeLater(() -> Arrays.stream(list.getKeyListeners()).forEach(l -> l.keyPressed(delete)));
        ok.join();
        SiteRig.waitFor(() -> !removed.exists(), 10000);
        assertTrue(kept.exists());
        SiteRig.waitFor(() -> !listed().contains("DaletPlus_7.1_2_English_x64"), 10000);
        assertTrue(kept.delete());
    }

    @Test
    void changeMovesTheWatchToTheNewFolderAndSavesIt() throws Exception {
        File oldFolder = repository();
        // The first Change is cancelled, so the watch must stay on the old folder and the label
        // must keep its path.
        CompletableFuture<String> cancel = SiteRig.answer("New Repository directory", dialog -> { }, "Cancel");
        SiteRig.press(page.getChangeButton());
        cancel.join();
        File stillWatched = copyInUntilListed(new File(oldFolder, "DaletPlus_8.0_1_English_x64.exe"));
        assertEquals(oldFolder.getAbsolutePath(), page.getLocalRepositoryDirectoryLabel().getText());

        File newFolder = Files.createDirectory(tempDir.resolve("other-repository")).toFile();
        // Written before the change, so it can only appear by the page reading the new folder.
        write(new File(newFolder, "DaletGalaxy_8.1_2_English_x64.exe"), 10);
        CompletableFuture<String> change = SiteRig.answer("New Repository directory", SiteRig.typing(newFolder.getPath()), "OK");
        SiteRig.press(page.getChangeButton());
        change.join();
        SiteRig.waitFor(() -> newFolder.getAbsolutePath().equals(page.getLocalRepositoryDirectoryLabel().getText()), 10000);
        SiteRig.waitFor(() -> listed().contains("DaletGalaxy_8.1_2_English_x64"), 10000);
        // The old folder's setup is gone from the list once the new folder is shown.
        assertFalse(listed().contains("DaletPlus_8.0_1_English_x64"));
        // A write after the change must be reported, which shows the watch moved to the new
        // folder.
        copyInUntilListed(new File(newFolder, "DaletPlus_8.2_3_English_x64.exe"));
        assertEquals(newFolder, SiteRig.savedConfiguration().getRepositoryDirectory());
        // The old folder is no longer the repository, so this file is deleted directly.
        assertTrue(stillWatched.delete());
    }

    private static File repository() {
        // Read from the RepositoryManager on each call, so after a Change it returns the new
        // folder.
        return SiteRig.get(RepositoryManager.class).getRepositoryDirectory();
    }

    private static List<String> listed() {
        List<String> names = new ArrayList<>();
        try {
            // The model is read on the event dispatch thread; any failure is rethrown unchecked so
            // this helper can run inside waitFor lambdas.
            SiteRig.onEdt(() -> {
                ListModel<?> model = page.getRepositoryContentList().getModel();
                for (int i = 0; i < model.getSize(); i++) {
                    names.add((String) model.getElementAt(i));
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    /**
     * Writes the setup again until the list shows it: the watch may still be registering after a
     * start or a Change, and each write is a change it reports once it is.
     */
    private static File copyInUntilListed(File setup) throws InterruptedException {
        // Drops the last four characters, which must be .exe, to get the form the list shows.
        String name = setup.getName().substring(0, setup.getName().length() - ".exe".length());
        // write never returns null, so each poll rewrites the file before checking the list; every
        // rewrite is a fresh change for the watch to report.
        SiteRig.waitFor(() -> write(setup, 10) != null && listed().contains(name), 10000);
        return setup;
    }

    private static File write(File file, int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so files of the same size always get the same bytes.
        new Random(size).nextBytes(data);
        try {
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            // Unchecked, so write can be called inside the waitFor lambda in copyInUntilListed.
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
