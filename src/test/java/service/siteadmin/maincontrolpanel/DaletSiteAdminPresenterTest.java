/*
 * Starts the admin GUI once in this JVM through Main with -fastSplash, keeps its frame, and drives
 * the frame's menus and page tree through Swing calls plus SiteRig's waits and dialog answers.
 * Clicks that open a modal dialog are posted with invokeLater so the test thread is free to wait
 * for the dialog. Dialog answers are armed before such clicks. Exit is checked in a separate JVM
 * because it ends the process it runs in.
 */
package service.siteadmin.maincontrolpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import service.SiteRig;
import service.siteadmin.Main;


/**
 * The main window's jobs: start with -fastSplash, switch pages, Exit, Legend and About.
 */
class DaletSiteAdminPresenterTest {

    /**
     * Set once in start and shared by every test, which all work on this one window.
     */
    private static JFrame frame;

    @BeforeAll
    static void start() throws Exception {
        Main.main(new String[]{"-fastSplash"});
        frame = (JFrame) SwingUtilities.getWindowAncestor(SiteRig.view().getMainGuiJPanel());
    }

    /**
     * Matches on the visible menu text and item text and returns the first match. A missing pair
     * fails the test with an AssertionError naming both.
     */
    static JMenuItem menuItem(JFrame frame, String menu, String item) {
        JMenuBar bar = frame.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
                if (menu.equals(bar.getMenu(i).getText()) && item.equals(bar.getMenu(i).getItem(j).getText())) {
                    return bar.getMenu(i).getItem(j);
                }
            }
        }
        throw new AssertionError("no menu item " + menu + " > " + item);
    }

    @Test
    void fastSplashStartShowsTheWindowWithTheLocalInstallerVersion() {
        assertTrue(frame.isShowing());
        assertEquals("Dalet Installer Site Admin  (Version 1)", frame.getTitle());
    }

    @Test
    void everyNodeOfThePageTreeShowsItsPage() throws Exception {
        JTree pages = SiteRig.view().getPageManager();
        // The container is the JTabbedPane that holds the Hosts Management page. The checks below
        // expect each page component to be named after the string form of its tree path.
        JTabbedPane container = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class,
                SiteRig.view().getHostsManagementPage().getHostsManagementPage());
        SiteRig.onEdt(() -> {
            // getRowCount is read again on each pass, so rows that appear only after an earlier
            // row is expanded are also reached.
            for (int row = 0; row < pages.getRowCount(); row++) {
                pages.expandRow(row);
            }
        });
        assertEquals(7, pages.getRowCount());
        for (int row = 0; row < pages.getRowCount(); row++) {
            TreePath path = pages.getPathForRow(row);
            // Posted without waiting. The loop then allows up to 5 s for the matching page to
            // become the selected, showing tab.
            SwingUtilities.invokeLater(() -> pages.setSelectionPath(path));
            SiteRig.waitFor(() -> path.toString().equals(container.getSelectedComponent().getName())
                    && container.getSelectedComponent().isShowing(), 5000);
        }
    }

    @Test
    void collapsingTheBranchOfTheSelectedPageShowsTheBranchPage() throws Exception {
        JTree pages = SiteRig.view().getPageManager();
        JTabbedPane container = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class,
                SiteRig.view().getHostsManagementPage().getHostsManagementPage());
        TreePath leaf = SiteRig.treePath(pages, "Main configuration", "Hosts Management");
        SiteRig.onEdt(() -> pages.setSelectionPath(leaf));
        // Collapsing the parent of the selected leaf leaves the parent selected, so the parent's
        // page is expected in the container.
        SiteRig.onEdt(() -> pages.collapsePath(leaf.getParentPath()));
        assertEquals(leaf.getParentPath().toString(), container.getSelectedComponent().getName());
    }

    @Test
    void legendShowsTheIconMeanings() throws Exception {
        // Legend opens a modal dialog, so the click is posted and the test thread scans all
        // windows for a showing JDialog with the legend's text.
        SwingUtilities.invokeLater(menuItem(frame, "Help", "Legend")::doClick);
        // A one-element array lets the polling lambda hand back the dialog it found.
        JDialog[] legend = new JDialog[1];
        SiteRig.waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && SiteRig.texts((JDialog) window).contains("Version is running")) {
                    legend[0] = (JDialog) window;
                }
            }
            return legend[0] != null;
        }, 10000);
        assertTrue(legend[0].isModal());
        // Hides the modal legend so later clicks on this shared frame are not blocked by it.
        SiteRig.onEdt(() -> legend[0].setVisible(false));
    }

    @Test
    void aboutShowsTheLocalInstallerVersion() throws Exception {
        // Armed before the click so that it catches the About dialog, presses OK and returns the
        // dialog's text.
        Future<String> about = SiteRig.answer("About", dialog -> { }, "OK");
        SwingUtilities.invokeLater(menuItem(frame, "Help", "About")::doClick);
        assertTrue(about.get(20, TimeUnit.SECONDS).contains("Dalet Installer Ver. 1"));
    }

    /**
     * File > Exit ends the JVM, so it is clicked in a program of its own (ExitProbe), which ends
     * with 0 only through the menu item.
     */
    @Test
    void exitEndsTheProgram() throws Exception {
        // Starts ExitProbe's main in a new JVM through SiteRig.java. Its output goes to
        // exit-probe.log for reading when the test fails.
        Process probe = SiteRig.java(ExitProbe.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("exit-probe.log")).start();
        assertTrue(probe.waitFor(60, TimeUnit.SECONDS), "the probe is still running");
        // Only the Exit item can produce 0: the probe exits with 3 if it is still alive 20 s after
        // the click, and with 2 on any throwable.
        assertEquals(0, probe.exitValue());
    }

    static class ExitProbe {
        public static void main(String[] args) {
            try {
                SiteRig.startAdmin();
                JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(SiteRig.view().getMainGuiJPanel());
                // onEdt returns once the click has run; if Exit ends the JVM, the lines below are
                // never reached.
                SiteRig.onEdt(menuItem(frame, "File", "Exit")::doClick);
                Thread.sleep(20000);
                System.exit(3);
            } catch (Throwable e) {
                e.printStackTrace();
                System.exit(2);
            }
        }
    }
}
