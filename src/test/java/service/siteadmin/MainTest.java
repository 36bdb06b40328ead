package service.siteadmin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import service.SiteRig;

class MainTest {

    /**
     * Without -fastSplash the program shows the splash first; a JVM started without one (as tests
     * are) goes on to the main window.
     */
    @Test
    void startWithoutFastSplashShowsTheMainWindow() throws Exception {
        Main.main(new String[0]);
        // The splash comes before the main window, so this polls for up to 20 seconds instead of
        // asserting at once.
        SiteRig.waitFor(() -> SiteRig.view().getMainGuiJPanel().isShowing(), 20000);
        assertEquals("Dalet Installer Site Admin  (Version 1)",
                ((JFrame) SwingUtilities.getWindowAncestor(SiteRig.view().getMainGuiJPanel())).getTitle());
    }
}
