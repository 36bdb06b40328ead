/*
 * Exercises the Logs page of an admin started through Main.main with -fastSplash, with the
 * repository pointed at a temp folder until the class ends. Each test logs distinctive lines
 * through SLF4J, or through the log4j API for fatal, and waits until the text pane shows them. It
 * then drives the level and host filters, the search field, the Auto scroll box, Clear and Save
 * Log, reading Swing state on the event dispatch thread. All tests share one pane, so checks look
 * only for lines unique to the test.
 */
package service.siteadmin.maincontrolpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.SiteRig;
import service.conf.HostInformation;
import service.siteadmin.GuiTabs.NewLogPanel;
import service.siteadmin.Main;
import service.siteadmin.sitecontroller.ManagedHostsControl;

/**
 * The Logs jobs, on the page of the admin started by Main (which sets up log4j from the program's
 * configuration file), with lines the test logs through the program's logging.
 */
class LogsPagePresenterTest {

    private static final Logger logger = LoggerFactory.getLogger(LogsPagePresenterTest.class);

    @TempDir
    static Path tempDir;

    private static File savedRepository;
    private static NewLogPanel panel;
    private static JTextPane pane;

    @BeforeAll
    static void startAdminAsMainDoes() throws Exception {
        // Set before Main runs, so the admin it starts uses the temp folder.
        savedRepository = SiteRig.setRepository(tempDir.toFile());
        Main.main(new String[]{"-fastSplash"});
        panel = SiteRig.view().getNewLogsPanel();
        pane = panel.getLogsTextPane();
    }

    @AfterAll
    static void restoreRepository() {
        SiteRig.setRepository(savedRepository);
    }

    @Test
    void theProgramsLogIsShownLive() throws Exception {
        logger.error("shown live 1");
        waitForShown("shown live 1");
    }

    @Test
    void aLineIsKeptFromFatalDownToTheChosenLevelAndDroppedBelowIt() throws Exception {
        // Logged before INFO is chosen; the assertion further down shows that choosing INFO does
        // not bring it into the pane.
        logger.info("info before the change");
        select(panel.getLogLevelComboBox(), Level.INFO);
        // SLF4J has no fatal level, so the log4j API is used for this one line.
        LogManager.getLogger(LogsPagePresenterTest.class).fatal("fatal at info");
        logger.error("error at info");
        logger.info("info at info");
        logger.debug("debug at info");
        logger.error("last at info");
        // Waits only for the last line logged, then checks the earlier ones, which rely on being
        // shown first.
        waitForShown("last at info");
        assertTrue(text().contains("fatal at info") && text().contains("error at info") && text().contains("info at info"));
        assertFalse(text().contains("debug at info") || text().contains("info before the change"));
        // Leaves the level at ERROR, so info and debug lines from later tests stay out of the
        // pane.
        select(panel.getLogLevelComboBox(), Level.ERROR);
    }

    @Test
    void oneHostShowsOnlyTheLinesThatNameItWhateverTheCase() throws Exception {
        SiteRig.get(ManagedHostsControl.class).addHost(new HostInformation("HOST1.SITE.TEST", "", "HOST"));
        logger.error("host line 1 from host1.site.test");
        logger.error("other line 1");
        waitForShown("other line 1");
        // Refresh rebuilds the host filter's items so the newly added host can be chosen.
        SiteRig.onEdt(() -> panel.getRefreshHostsListBtn().doClick());
        JComboBox<?> hosts = panel.getLogHostsListFilter();
        assertTrue(items(hosts).contains("HOST1.SITE.TEST"));
        select(hosts, "HOST1.SITE.TEST");
        logger.error("other line 2");
        logger.error("host line 2 from HOST1.SITE.TEST");
        waitForShown("host line 2");
        assertTrue(text().contains("host line 1"));
        assertFalse(text().contains("other line"));
        select(hosts, "<ALL HOSTS>");
        assertTrue(text().contains("other line 1") && text().contains("other line 2") && text().contains("host line 1"));
    }

    @Test
    void theSearchTextIsHighlightedWhereverItIsInTheLog() throws Exception {
        logger.error("first Zebra line");
        // The second match follows a line break and uses a different case, so the search must span
        // lines and ignore case.
        logger.error("second line\nwith zebra after a break");
        waitForShown("with zebra");
        setSearchText("zEBRA");
        // Exactly two green highlights are expected, each covering just the five letters of one
        // match.
        SiteRig.waitFor(() -> highlighted().size() == 2, 10000);
        for (String highlighted : highlighted()) {
            assertTrue("zebra".equalsIgnoreCase(highlighted), highlighted);
        }
        // An empty search must clear every search highlight.
        setSearchText("");
        SiteRig.waitFor(() -> highlighted().isEmpty(), 10000);
    }

    @Test
    void autoScrollOffKeepsTheCaretWhereTheUserPutItAndOnMovesItToTheEnd() throws Exception {
        logger.error("scroll 1");
        waitForShown("scroll 1");
        // Auto scroll is on at this point, so the caret is moved to the end even though it was
        // just set to 0.
        SiteRig.onEdt(() -> pane.setCaretPosition(0));
        SiteRig.onEdt(() -> assertEquals(pane.getDocument().getLength(), pane.getCaretPosition()));

        // The first click turns auto scroll off.
        SiteRig.onEdt(() -> findAutoScroll().doClick());
        int[] caret = new int[1];
        SiteRig.onEdt(() -> caret[0] = pane.getCaretPosition());
        logger.error("scroll 2");
        waitForShown("scroll 2");
        // With auto scroll off, a new line must not move the caret from where it was.
        SiteRig.onEdt(() -> assertEquals(caret[0], pane.getCaretPosition()));

        SiteRig.onEdt(() -> findAutoScroll().doClick());
        SiteRig.onEdt(() -> assertEquals(pane.getDocument().getLength(), pane.getCaretPosition()));
        // After auto scroll is turned back on, the caret's update policy is ALWAYS_UPDATE.
        assertEquals(DefaultCaret.ALWAYS_UPDATE, ((DefaultCaret) pane.getCaret()).getUpdatePolicy());
    }

    @Test
    void clearedLinesDoNotComeBackWithALaterFilterChange() throws Exception {
        logger.error("before clear");
        waitForShown("before clear");
        SiteRig.onEdt(() -> panel.getClearButton().doClick());
        assertFalse(text().contains("before clear"));
        logger.error("after clear");
        waitForShown("after clear");
        // Rebuilding the host list and choosing ALL HOSTS redraws the pane from the filter, and
        // the cleared line must not come back.
        SiteRig.onEdt(() -> panel.getRefreshHostsListBtn().doClick());
        select(panel.getLogHostsListFilter(), "<ALL HOSTS>");
        assertTrue(text().contains("after clear"));
        assertFalse(text().contains("before clear"));
    }

    @Test
    void saveLogWritesTheShownLogToTheChosenFileAddingLogWhenItHasNoExtension() throws Exception {
        logger.error("saved line");
        waitForShown("saved line");
        File chosen = tempDir.resolve("saved").toFile();
        saveLog(chosen, true);
        // The chosen name has no extension, so .log is appended: saved becomes saved.log.
        File written = new File(chosen.getPath() + ".log");
        SiteRig.waitFor(written::exists, 10000);
        String saved = new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8);
        // The file must hold a prefix of the pane's text, since more lines may be shown after the
        // save.
        assertTrue(saved.contains("saved line") && text().startsWith(saved));
    }

    @Test
    void saveLogCancelledWithANameTypedWritesNothing() throws Exception {
        // The name already ends in .log, and approve is false, so the chooser is cancelled with a
        // name typed in.
        File chosen = tempDir.resolve("cancelled.log").toFile();
        saveLog(chosen, false);
        // Lets queued events finish before checking that no file appeared.
        SiteRig.onEdt(() -> { });
        assertFalse(chosen.exists());
    }

    private static void saveLog(File chosen, boolean approve) throws Exception {
        // Both futures are registered before the press: one presses OK on an Information dialog,
        // and the other answers the Save chooser.
        CompletableFuture<String> information = SiteRig.answer("Information", dialog -> { }, "OK");
        CompletableFuture<String> chooser = SiteRig.answer("Save", SiteRig.choosing(chosen, approve), null);
        SiteRig.press(panel.getSaveLogButton());
        information.join();
        chooser.join();
        // Returns only after the chooser has closed, so callers check files after the save dialog
        // is gone.
        SiteRig.waitFor(() -> SiteRig.findDialog("Save") == null, 10000);
    }

    private static void setSearchText(String search) throws Exception {
        // The first text field on the Logs page is used as the search field.
        SiteRig.onEdt(() -> SiteRig.components(panel.getLogsPage(), JTextField.class).get(0).setText(search));
    }

    private static JCheckBox findAutoScroll() {
        return (JCheckBox) SiteRig.findButton(panel.getLogsPage(), "Auto scroll");
    }

    private static List<String> highlighted() {
        List<String> texts = new ArrayList<>();
        try {
            SiteRig.onEdt(() -> {
                for (Highlighter.Highlight highlight : pane.getHighlighter().getHighlights()) {
                    // The green colour tells search highlights apart from other highlights drawn
                    // with the same painter class, such as a selection.
                    if (highlight.getPainter() instanceof DefaultHighlighter.DefaultHighlightPainter
                            && Color.green.equals(((DefaultHighlighter.DefaultHighlightPainter) highlight.getPainter()).getColor())) {
                        texts.add(textAt(highlight.getStartOffset(), highlight.getEndOffset()));
                    }
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return texts;
    }

    private static String textAt(int start, int end) {
        try {
            // getText takes a start and a length, so the length is end minus start.
            return pane.getDocument().getText(start, end - start);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Object> items(JComboBox<?> combo) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            items.add(combo.getItemAt(i));
        }
        return items;
    }

    private static void select(JComboBox<?> combo, Object item) throws Exception {
        SiteRig.onEdt(() -> combo.setSelectedItem(item));
        // The empty task lets the events triggered by the selection finish before the caller reads
        // the pane.
        SiteRig.onEdt(() -> { });
    }

    private static String text() {
        String[] text = new String[1];
        try {
            // A one-element array lets the lambda hand the text back to the calling thread.
            SiteRig.onEdt(() -> text[0] = pane.getText());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return text[0];
    }

    private static void waitForShown(String line) throws InterruptedException {
        SiteRig.waitFor(() -> text().contains(line), 10000);
    }
}
