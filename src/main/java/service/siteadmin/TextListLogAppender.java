package service.siteadmin;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;

import service.siteadmin.GuiTabs.NewLogPanel;
import service.siteadmin.maincontrolpanel.LogsPagePresenter;
import service.siteadmin.sitecontroller.ManagedHostsControl;

/**
 * Log4j appender behind the Logs page: keeps the most recent formatted lines and shows those that
 * mention the chosen host in the page's text pane. It is created and attached by code, not by the
 * log4j configuration file.
 */
public class TextListLogAppender extends AbstractAppender {
    private static final String APPENDER_NAME = "TextListLogAppender";
    /**
     * Each line ends with %n, so stored lines are concatenated as they are, with no separator
     * added.
     */
    private static final String PATTERN = "%d{HH:mm:ss,SSS} %-5level [%t] %c{1} - %msg%n";
    private static final String ALL_HOSTS = "<ALL HOSTS>";
    /**
     * Only this many recent lines are kept; older ones are dropped first.
     */
    private static final int MAX_LINES = 5000;

    private final NewLogPanel view;
    /**
     * Read and changed only on the event thread, like the pane.
     */
    private final Deque<String> lines = new ArrayDeque<>();
    /**
     * Lower-case host the pane is filtered by, or null for all hosts. Event thread only.
     */
    private String hostFilter;

    private TextListLogAppender(NewLogPanel view) {
        // No filter; true makes log4j ignore an exception thrown by append instead of passing it
        // to the code that logged.
        super(APPENDER_NAME, null, PatternLayout.newBuilder().withPattern(PATTERN).build(), true, Property.EMPTY_ARRAY);
        this.view = view;
    }

    /**
     * The host filter takes its names from the page's combo box, so the hosts control is not
     * needed here.
     */
    public static TextListLogAppender createTextListLogAppender(LogsPagePresenter presenter, ManagedHostsControl managedHostsControl) {
        return new TextListLogAppender(presenter.getView());
    }

    /**
     * Called on any logging thread; the event is formatted at once (log4j may reuse it) and the
     * list and pane are updated on the event thread.
     */
    @Override
    public void append(LogEvent event) {
        String line = getLayout().toSerializable(event).toString();
        // Tasks run in the order they are posted, so the lines keep their logging order across
        // threads.
        SwingUtilities.invokeLater(() -> {
            lines.addLast(line);
            // At most one line is added before this check, so the list never holds more than
            // MAX_LINES lines.
            if (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
            // The whole formatted line is matched, so the host may appear in the message, the
            // thread name or the logger name.
            if (passesHostFilter(line)) {
                Document document = view.getLogsTextPane().getDocument();
                try {
                    document.insertString(document.getLength(), line, null);
                } catch (BadLocationException e) {
                    // Not logged: logging here would come back to this appender.
                }
            }
        });
    }

    public void addToRootLogger() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        // Registered in the configuration and on the root logger with no level and no filter, so
        // it receives every event the root logger passes on.
        config.addAppender(this);
        config.getRootLogger().addAppender(this, null, null);
        // Makes the loggers that already exist use the changed configuration.
        ctx.updateLoggers();
    }

    /**
     * Forgets the stored lines too, so a later host change does not bring them back.
     */
    public void clear() {
        SwingUtilities.invokeLater(() -> {
            lines.clear();
            // The list is emptied in the same task as the pane, so a later ChangeDisplayMode has
            // nothing old to show.
            view.getLogsTextPane().setText("");
        });
    }

    /**
     * Shows only the stored lines that mention host (ignoring case); null or "<ALL HOSTS>" shows
     * all of them. The combo box passes null while it is being refilled.
     */
    public void ChangeDisplayMode(String host) {
        SwingUtilities.invokeLater(() -> {
            // The filter is lower-cased once here; each line is lower-cased when it is tested.
            hostFilter = host == null || ALL_HOSTS.equals(host) ? null : host.toLowerCase();
            StringBuilder text = new StringBuilder();
            for (String line : lines) {
                if (passesHostFilter(line)) {
                    text.append(line);
                }
            }
            JTextPane pane = view.getLogsTextPane();
            // One bulk rewrite, without the page reacting to each document and caret change.
            view.disableTextPaneEvents();
            pane.setText(text.toString());
            view.enableTextPaneEvents();
        });
    }

    private boolean passesHostFilter(String line) {
        // A substring match: the filter "web" also shows lines of "web2" and "myweb".
        return hostFilter == null || line.toLowerCase().contains(hostFilter);
    }
}
