/*
 * Connects the logs tab to log4j. A TextListLogAppender attached to the root logger feeds the text
 * pane, and a LevelRangeFilter on that appender decides which levels appear. init must run first,
 * because addLoggerToGui creates the appender that the clear and host-filter handlers later call.
 * Changing the level combo replaces the appender's filter and updates the loggers. The host combo
 * is rebuilt from the managed hosts on focus, on popup or on refresh, and save writes the pane's
 * text to a chosen file.
 */
package service.siteadmin.maincontrolpanel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.DefaultCaret;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;

import service.Utilities.DiskUtilities;
import service.conf.HostInformation;
import service.siteadmin.GuiTabs.NewLogPanel;
import service.siteadmin.TextListLogAppender;
import service.siteadmin.sitecontroller.ManagedHostsControl;

public class LogsPagePresenter {

	/**
	 * The level filter currently attached to the appender; it is replaced each time the level
	 * combo changes.
	 */
	private LevelRangeFilter logLevelFilter;
	private final DiskUtilities diskUtil;
	private final NewLogPanel view;
	private TextListLogAppender textListLogAppender;
	private final ManagedHostsControl managedHostsControl;

	LogsPagePresenter(NewLogPanel view, DiskUtilities diskUtil, ManagedHostsControl managedHostsControl){
		this.view=view;
		this.diskUtil=diskUtil;
		// The starting filter admits FATAL down to TRACE, which is every level from FATAL through
		// TRACE; null results fall back to the filter's defaults.
		this.logLevelFilter=LevelRangeFilter.createFilter(Level.FATAL, Level.TRACE, null,null);
		this.logLevelFilter.start();
		this.managedHostsControl=managedHostsControl;
	}


	public void init(){
		// Must run before AssociateHandlers, whose clear and host listeners call the appender
		// created there.
		addLoggerToGui();
		AssociateHandlers();
		refreshHostsListsComboBox();
		view.getLogHostsListFilter().addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				refreshHostsListsComboBox();
			}

			@Override
			public void focusLost(FocusEvent e) {

			}
		});
	}

	public NewLogPanel getView() {
		return view;
	}

	@SuppressWarnings("unchecked")
	private void changeLogLevel(){
		JComboBox logLevelComboBox = view.getLogLevelComboBox();
		Level minLogLevel= (Level) logLevelComboBox.getSelectedItem();
		// In log4j, FATAL is the most severe bound and the selected level the least severe, so
		// choosing INFO passes FATAL, ERROR, WARN and INFO and denies the rest.
		LevelRangeFilter filter=LevelRangeFilter.createFilter(Level.FATAL, minLogLevel,Filter.Result.ACCEPT,Filter.Result.DENY);
		// Any earlier filter is stopped and removed first, so only one level filter stays on the
		// appender.
		if (textListLogAppender.hasFilter()) {
			textListLogAppender.getFilter().stop();
			textListLogAppender.removeFilter(textListLogAppender.getFilter());
		}
		filter.start();
		logLevelFilter=filter;
		textListLogAppender.addFilter(logLevelFilter);
		((LoggerContext) LogManager.getContext(false)).updateLoggers();
	}
	private void saveLog(){
		// The information dialog appears before every save; if the file dialog is cancelled it
		// returns null and nothing is written.
		JOptionPane.showMessageDialog(view.getLogsPage(), "When sending logs to the developer , please use log files from the disk !", "Information", JOptionPane.INFORMATION_MESSAGE);
		File logfile = view.displayLogFileSaveDialog();
		if (null!=logfile){
			// Saves the pane's current text, not the log files on disk.
			diskUtil.writeStringToFile(logfile, view.getLogsTextPane().getText());
		}

	}

	private void addLoggerToGui() {
		JComboBox logLevelComboBox = view.getLogLevelComboBox();
		logLevelComboBox.addActionListener(e -> changeLogLevel());
		JTextPane logsTextPane = view.getLogsTextPane();
		DefaultCaret caret = (DefaultCaret)logsTextPane.getCaret();
		// ALWAYS_UPDATE moves the caret on every document change, even from threads other than the
		// event thread, so the pane scrolls to follow new log lines.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		textListLogAppender=TextListLogAppender.createTextListLogAppender(this,managedHostsControl);
		textListLogAppender.start();
		// The starting filter is attached and then replaced at once by changeLogLevel, which reads
		// the combo's current selection.
		textListLogAppender.addFilter(logLevelFilter);
		changeLogLevel();
		textListLogAppender.addToRootLogger();
		((LoggerContext) LogManager.getContext(false)).updateLoggers();
	}

	private void AssociateHandlers(){
		view.getSaveLogButton().addActionListener(e -> saveLog());

		view.getClearButton().addActionListener(e -> textListLogAppender.clear());

		// The selected string, either "<ALL HOSTS>" or a host name, is passed to the appender as
		// its display mode.
		view.getLogHostsListFilter().addActionListener(e -> textListLogAppender.ChangeDisplayMode((String) view.getLogHostsListFilter().getSelectedItem()));


		view.getRefreshHostsListBtn().addActionListener(e -> refreshHostsListsComboBox());

		view.getLogHostsListFilter().addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				refreshHostsListsComboBox();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {

			}
		});
	}

	private void refreshHostsListsComboBox() {
		Set<HostInformation> allHosts = managedHostsControl.getAllHostNames();
		JComboBox hostsFilterCombo = view.getLogHostsListFilter();
		// The old selection is kept because the combo is emptied and rebuilt.
		Object selectedItem = hostsFilterCombo.getSelectedItem();
		hostsFilterCombo.removeAllItems();
		hostsFilterCombo.addItem("<ALL HOSTS>");

		// Host names follow the fixed "<ALL HOSTS>" entry and are sorted ignoring case, so "beta"
		// comes before "Gamma".
		Stream<String > hostNames = allHosts.stream().map(HostInformation::getHostName).sorted(String::compareToIgnoreCase);
		hostNames.forEach(hostsFilterCombo::addItem);


		// With no earlier selection, index 0 ("<ALL HOSTS>") is chosen; otherwise the previous
		// value is selected again by equality.
		if (selectedItem==null) {
			hostsFilterCombo.setSelectedIndex(0);
		}
		else{
			hostsFilterCombo.setSelectedItem(selectedItem);
		}
	}


}
