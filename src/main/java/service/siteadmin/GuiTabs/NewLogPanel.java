/*
 * Builds the system log page: a read-only text pane with a toolbar, log-level and host filter
 * combo boxes, and a field whose text is highlighted in the log. $$$setupUI$$$ lays out the form
 * and first calls createUIComponents to create the pane and the level combo box it places, and the
 * constructor attaches listeners only after both exist. Every change to the log text or the search
 * field starts a HighLighter worker, which hands the work back to the event thread to drop this
 * panel's old highlights and mark each case-insensitive match. The shared disableTextEvents flag
 * lets callers switch off highlighting and auto-scroll handling of the log pane during bulk
 * updates; the search field ignores it. Getters expose the components so other code can wire them.
 */
package service.siteadmin.GuiTabs;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.apache.logging.log4j.Level;

import service.Utilities.DaletLogTypeFileFilter;

/**
 * It registers itself as a ComponentListener on LogsPage, but every callback is empty.
 */
public class NewLogPanel implements ComponentListener {
    private JPanel LogsPage;
    private JTextPane logsTextPane;
    private JButton clearLogButton;
    private JButton saveLogButton;
    private JComboBox logLevelComboBox;

    private JCheckBox autoScrollingCheckBox;
    private JTextField SearchTextField;
    private JComboBox LogHostsListFilter;
    private JButton RefreshHostsListBtn;

    /**
     * Every highlight this panel adds uses this painter, and its type is how
     * clearPreviousHighlight finds them again.
     */
    private final MyHighlightPainter highlightPainter;
    /**
     * This is display order in the combo box, not severity order. It is set with the field
     * initializers, so it already holds its values when the constructor's $$$setupUI$$$ call
     * reaches initLogLevels.
     */
    private final Level[] LOG_LEVELS = new Level[]{Level.ERROR, Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ALL};
    /**
     * When true, the log pane's document and caret listeners return at once; only
     * disableTextPaneEvents and enableTextPaneEvents change it.
     */
    private boolean disableTextEvents;

    public JButton getRefreshHostsListBtn() {
        return RefreshHostsListBtn;
    }

    public NewLogPanel() {
        // This must run first, because it creates every component the listeners below are attached
        // to.
        $$$setupUI$$$();

        clearLogButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clearing is itself a document change, so unless events are disabled it also
                // triggers a re-highlight run.
                logsTextPane.setText("");
            }
        });

        autoScrollingCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Toggles on the caret's current policy, not the checkbox state: any policy other
                // than ALWAYS_UPDATE becomes ALWAYS_UPDATE with a jump to the end, and
                // ALWAYS_UPDATE becomes NEVER_UPDATE. The cast assumes the installed caret is a
                // DefaultCaret.
                DefaultCaret caret = (DefaultCaret) logsTextPane.getCaret();
                if (caret.getUpdatePolicy() == DefaultCaret.ALWAYS_UPDATE) {
                    caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
                } else {
                    caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
                    logsTextPane.repaint();
                    // Moving the caret to the document length scrolls the view to the last line.
                    logsTextPane.setCaretPosition(logsTextPane.getDocument().getLength());
                }
            }
        });

        // Each insert, removal or attribute change queues a full re-highlight, so appending many
        // lines one at a time schedules that many runs unless events are disabled around the
        // append.
        logsTextPane.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                if (disableTextEvents) {
                    return;
                }
                updateHighlights();

            }

            public void removeUpdate(DocumentEvent e) {
                if (disableTextEvents) {
                    return;
                }
                updateHighlights();
            }

            public void changedUpdate(DocumentEvent e) {
                if (disableTextEvents) {
                    return;
                }
                updateHighlights();
            }
        });


        logsTextPane.addCaretListener(new CaretListener() {

            // Guards against re-entry, because setCaretPosition below fires caretUpdate on this
            // same listener again.
            boolean isRecursiveCall = false;

            @Override
            public void caretUpdate(CaretEvent e) {
                if (disableTextEvents) {
                    return;
                }
                if (isRecursiveCall) return;
                isRecursiveCall = true;


                try {
                    // Acts only when nothing is selected (dot equals mark), so a user selecting
                    // text to copy is not pulled to the end.
                    if (e.getDot() == e.getMark() && autoScrollingCheckBox.isSelected()) {
                        DefaultCaret caret = (DefaultCaret) logsTextPane.getCaret();
                        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
                        logsTextPane.repaint();
                        logsTextPane.setCaretPosition(logsTextPane.getDocument().getLength());
                    }
                } finally {
                    // It is reset in finally so that an exception cannot leave the listener muted.
                    isRecursiveCall = false;
                }
            }
        });
        logsTextPane.setEditable(false);
        LogsPage.addComponentListener(this);

        // Edits to the search term re-highlight whether or not disableTextEvents is set.
        SearchTextField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateHighlights();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateHighlights();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateHighlights();
            }
        });
        highlightPainter = new MyHighlightPainter(Color.green);
    }


    public JComboBox getLogHostsListFilter() {
        return LogHostsListFilter;
    }

    /**
     * Returns at once; the actual work happens when the worker's thread posts it back to the event
     * thread.
     */
    private void updateHighlights() {
        HighLighter highLighter = new HighLighter();
        highLighter.execute(); //Execute in a background thread

    }

    @Override
    public void componentResized(ComponentEvent e) {

    }

    @Override
    public void componentMoved(ComponentEvent e) {

    }

    @Override
    public void componentShown(ComponentEvent e) {

    }

    @Override
    public void componentHidden(ComponentEvent e) {

    }

    /**
     * Adds no behaviour; its distinct type sets this panel's highlights apart from other
     * highlights on the pane.
     */
    class MyHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {
        public MyHighlightPainter(Color color) {
            super(color);
        }
    }

    /**
     * Changes made while events are disabled are not highlighted or auto-scrolled until the next
     * log change after enableTextPaneEvents.
     */
    public void disableTextPaneEvents() {
        disableTextEvents = true;
    }

    public void enableTextPaneEvents() {
        disableTextEvents = false;
    }

    public JButton getClearButton() {
        return clearLogButton;
    }

    /**
     * Builds the panel's components and layout (GUI Designer form code).
     */
    private void $$$setupUI$$$() {
        // Creates logsTextPane and logLevelComboBox, which the code below uses without
        // constructing them.
        createUIComponents();
        JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        LogsPage = new JPanel();
        // Eight rows by three columns, holding in order the title, the description, the note, the
        // level filter, the host filter, the toolbar, the log area and the highlight row.
        LogsPage.setLayout(new GridLayoutManager(8, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(LogsPage, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        // The log area is the only row set to want extra height, so it takes the spare vertical
        // space when the page is resized.
        LogsPage.add(scrollPane1, new GridConstraints(6, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        logsTextPane.setText("");
        scrollPane1.setViewportView(logsTextPane);
        final JLabel label1 = new JLabel();
        label1.setFont(new Font(label1.getFont().getName(), Font.BOLD, 22));
        // Icons load from classpath resources, and getResource returns null for a missing path,
        // which makes the ImageIcon constructor fail; every icon path must exist for the panel to
        // build.
        label1.setIcon(new ImageIcon(getClass().getResource("/Images/accessories-text-editor-6.png")));
        label1.setText("System Log");
        LogsPage.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label2 = new JLabel();
        label2.setText("Here you can browse and save the system log");
        LogsPage.add(label2, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JToolBar toolBar1 = new JToolBar();
        toolBar1.setFloatable(false);
        LogsPage.add(toolBar1, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 20), null, 0, false));
        toolBar1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), null));
        clearLogButton = new JButton();
        clearLogButton.setIcon(new ImageIcon(getClass().getResource("/Images/trash-empty-3.png")));
        clearLogButton.setText("Clear Log");
        toolBar1.add(clearLogButton);
        saveLogButton = new JButton();
        saveLogButton.setIcon(new ImageIcon(getClass().getResource("/Images/media-floppy-4.png")));
        saveLogButton.setText("Save Log");
        saveLogButton.setToolTipText("Save the log to a file");
        toolBar1.add(saveLogButton);
        autoScrollingCheckBox = new JCheckBox();
        // Starts selected, and the caret listener reads this state to decide whether to follow new
        // text.
        autoScrollingCheckBox.setSelected(true);
        autoScrollingCheckBox.setText("Auto scroll");
        autoScrollingCheckBox.setToolTipText("Enable auto scroll of logs");
        toolBar1.add(autoScrollingCheckBox);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        LogsPage.add(panel2, new GridConstraints(7, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JLabel label3 = new JLabel();
        label3.setFont(new Font(label3.getFont().getName(), Font.BOLD, label3.getFont().getSize()));
        label3.setText("Highlight text :");
        panel2.add(label3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        SearchTextField = new JTextField();
        panel2.add(SearchTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final JLabel label4 = new JLabel();
        label4.setText("Filter the log according to log level:");
        LogsPage.add(label4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(263, 14), null, 0, false));
        final JLabel label5 = new JLabel();
        label5.setForeground(new Color(-16750900));
        label5.setText("Note: Only recent logs are displayed.");
        LogsPage.add(label5, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label6 = new JLabel();
        label6.setText("Display logs for host :");
        LogsPage.add(label6, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        logLevelComboBox.setToolTipText("Filter the log according to log level");
        LogsPage.add(logLevelComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        LogHostsListFilter = new JComboBox();
        LogHostsListFilter.setToolTipText("Filter logs according to host");
        LogsPage.add(LogHostsListFilter, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        RefreshHostsListBtn = new JButton();
        RefreshHostsListBtn.setIcon(new ImageIcon(getClass().getResource("/Images/arrow-refresh.png")));
        RefreshHostsListBtn.setText("");
        RefreshHostsListBtn.setToolTipText("Refresh hosts list");
        LogsPage.add(RefreshHostsListBtn, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    //searches for string findWhat and highlights all occurrences
    private void highlightText(String findWhat) {

        // This check also protects the loop below: an empty pattern would match at the same index
        // forever, because index would never advance.
        if (findWhat.length() > 0) {
            // Both the text and the term are lower-cased, so matching ignores case.
            String logtext = logsTextPane.getText().toLowerCase();
            findWhat = findWhat.toLowerCase();
            Highlighter highlighter = logsTextPane.getHighlighter();
            int index = 0;
            int previousIndex = 0;
            // getText() returns line ends as the platform separator, two characters ("\r\n") on
            // Windows, while the document counts one, so offsets drift by one for each preceding
            // "\r\n"; this running count subtracts it, e.g. a match after 3 of them at text index
            // 40 is placed at document offset 37.
            int lineBreakCorrectionIndex = 0;
            while ((index = logtext.indexOf(findWhat, index)) >= 0) {
                // Adds only the breaks between the previous match and this one to a running total;
                // e.g. breaks at 5 and 20 with matches at 10 and 40 give totals of 1, then 2.
                lineBreakCorrectionIndex += countOccurencesOfLineBreaksInRange(previousIndex, index, logtext);
                previousIndex = index;
                try {
                    // A match whose corrected range falls outside the document throws
                    // BadLocationException, which is ignored so the remaining matches are still
                    // tried.
                    highlighter.addHighlight(index - lineBreakCorrectionIndex, index + findWhat.length() - lineBreakCorrectionIndex, highlightPainter);
                } catch (BadLocationException e) {
                }
                // Steps past the whole match, also one that could not be marked, so overlapping
                // matches are not highlighted, e.g. "aa" in "aaa" marks only the first two characters.
                index += findWhat.length();
            }
        }

    }

    /**
     * E.g. in "a\r\nb\r\nc" the range [0, 4) counts the break at 1 only, since the next one starts
     * at 4, which is not below index.
     */
    private int countOccurencesOfLineBreaksInRange(int previousIndex, int index, String text) {
        int result = 0;
        // Counts "\r\n" line breaks in [previousIndex, index); a break at index itself is not counted.
        for (int tempIndex = text.indexOf("\r\n", previousIndex); tempIndex < index && tempIndex != -1; tempIndex = text.indexOf("\r\n", tempIndex + 1)) {
            result++;
        }
        return result;
    }

    //removes only our private highlights
    private void clearPreviousHighlight() {
        Highlighter highelighter = logsTextPane.getHighlighter();
        Highlighter.Highlight[] highelights = highelighter.getHighlights();
        for (Highlighter.Highlight highelight : highelights) {
            // Highlights from any other painter are left in place.
            if (highelight.getPainter() instanceof NewLogPanel.MyHighlightPainter) {
                highelighter.removeHighlight(highelight);
            }
        }
    }

    public JPanel getLogsPage() {
        return LogsPage;
    }

    public JTextPane getLogsTextPane() {
        return logsTextPane;
    }

    public JButton getSaveLogButton() {
        return saveLogButton;
    }

    public JComboBox getLogLevelComboBox() {
        return logLevelComboBox;
    }

    private void initLogLevels() {
        logLevelComboBox = new JComboBox(LOG_LEVELS);
        // Index 0 is ERROR, the first entry of LOG_LEVELS.
        logLevelComboBox.setSelectedIndex(0);
    }

    private void createUIComponents() {
        initLogLevels();
        // Together these overrides turn off line wrapping, so long lines scroll horizontally
        // instead of wrapping.
        logsTextPane = new JTextPane() {
            @Override
            public void setSize(Dimension d) {
                // The pane is never narrower than its parent, which is the viewport once it sits
                // in the scroll pane, so short content still fills the visible width.
                if (d.width < getParent().getSize().width) {
                    d.width = getParent().getSize().width;
                }
                super.setSize(d);
            }

            @Override
            public boolean getScrollableTracksViewportWidth() {
                // False keeps the pane at its own width rather than the viewport's, which lets
                // lines extend past the right edge.
                return false;
            }
        };
    }

    public File displayLogFileSaveDialog() {
        JFileChooser fc = new JFileChooser();
        DaletLogTypeFileFilter filter = new DaletLogTypeFileFilter();
        fc.setFileFilter(filter);
        // Returns null when the user cancels or closes the chooser.
        if (fc.showSaveDialog(LogsPage) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        // Adds .log only when the chosen name has no dot, e.g. today becomes today.log, while
        // run.1 is kept as it is.
        if (!fc.getSelectedFile().getName().contains(".")) {
            return new File(fc.getSelectedFile().toString() + ".log");
        }
        return fc.getSelectedFile();
    }


    /**
     * Its background thread only waits: invokeAndWait runs the clearing and marking on the event
     * thread, where Swing components must be touched, and blocks the worker until that work is
     * done. The returned 1 is not read here.
     */
    public class HighLighter extends SwingWorker<Integer, String> {
        @Override
        protected Integer doInBackground() throws Exception {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // Old marks are removed first, so a changed or shortened search term leaves no
                    // stale highlights.
                    clearPreviousHighlight();
                    highlightText(SearchTextField.getText());
                }
            });

            return 1;
        }
    }

}
