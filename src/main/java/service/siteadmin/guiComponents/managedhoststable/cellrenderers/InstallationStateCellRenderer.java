/*
 * Renders the installation-state column of the managed hosts table. Each call first checks whether
 * the row's host is reachable by attempting a TCP connection. The probe runs on a shared thread
 * pool, and its answer is cached per host name for ten seconds. An unreachable host shows the
 * disconnect icon whatever the cell holds. Otherwise the cell value picks the component: a
 * Progress becomes a progress bar kept per row and column, and a report or state becomes a label
 * whose icon is chosen by the state. Selection and focus colours are applied last, and never to
 * progress bars.
 */
package service.siteadmin.guiComponents.managedhoststable.cellrenderers;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Component;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import notifications.installationdata.InstallationState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.guicemodule.annotations.HighlightColor;
import service.serviceapi.notifications.Progress;
import service.siteadmin.sitecontroller.managedhost.data.InstallationStateReport;

public class InstallationStateCellRenderer implements TableCellRenderer {

	/**
	 * Seconds after a probe result is written before the cache drops it, so the next lookup probes
	 * the host again.
	 */
	public static final int CONNECTION_CACHE_EXPIRE_TIMEOUT = 10;
	private final ImageIcon disconnectIcon;
	private ImageIcon okIcon;
	private ImageIcon okIconNotConfigured;
	private Color highlightColor;
	private ImageIcon workingIcon;
	private ImageIcon okIconActiveVersionRunning;
	private ImageIcon okIconActiveVersionStopped;
	private ImageIcon okIconActiveVersionStoppedNotConfigured;
	private ImageIcon okIconActiveVersionRunningNotConfigured;
	private ImageIcon okIconWarning;
	private ImageIcon okIconActiveVersionStoppedWarning;
	private ImageIcon okIconActiveVersionRunningwarning;
	/**
	 * Static, so every renderer instance shares these ten threads for reachability probes; at most
	 * ten probes run at once and the rest queue.
	 */
	private static ExecutorService connectionLookupExecutor = Executors.newFixedThreadPool(10);

	// Caches per host whether its service port could not be reached
	LoadingCache<String, Boolean> connectionStatusCache = CacheBuilder.newBuilder().maximumSize(10000)
			.expireAfterWrite(CONNECTION_CACHE_EXPIRE_TIMEOUT, TimeUnit.SECONDS)
			.build(new CacheLoader<String, Boolean>() {
				// A null host counts as connected. Otherwise any failure to connect to port 9999
				// within 100 milliseconds, including an unresolvable host name, marks the host as
				// disconnected. Try-with-resources closes the socket whether or not the connect
				// succeeded.
				public Boolean load(String hostName) {
					Boolean disconnect = false;
					if (hostName != null) {
						try (Socket s = new Socket()) {
							SocketAddress sa = new InetSocketAddress(hostName.toString(), 9999);
							s.connect(sa, 100);
						} catch (Exception ex) {
							disconnect = true;
						}
					}
					return disconnect;
				}
			});

	/**
	 * Key for the per-cell progress bar map. equals compares both sides, so mirror cells such as
	 * (1, 2) and (2, 1) share the XOR hash 3 yet still compare unequal.
	 */
	public class Pair<L, R> {

		private final L left;
		private final R right;

		public Pair(L left, R right) {
			this.left = left;
			this.right = right;
		}

		public L getLeft() {
			return left;
		}

		public R getRight() {
			return right;
		}

		public int hashCode() {
			return left.hashCode() ^ right.hashCode();
		}

		public boolean equals(Object o) {
			if (o == null)
				return false;
			if (!(o instanceof Pair))
				return false;
			Pair pairo = (Pair) o;
			return this.left.equals(pairo.getLeft()) && this.right.equals(pairo.getRight());
		}

	}

	/**
	 * Holds one progress bar per view row and column, so repeated repaints of a cell update the
	 * same bar instead of creating a new one.
	 */
	private Map<Pair<Integer, Integer>, JProgressBar> progressBarPerCell;
	private static final Logger logger = LoggerFactory.getLogger(InstallationStateCellRenderer.class);

	@Inject
	private InstallationStateCellRenderer(@HighlightColor Color highlightColor) {
		this.highlightColor = highlightColor;
		okIcon = createImageIcon("/Images/dialog-ok-2.png", "Version Installed");
		okIconNotConfigured = createImageIcon("/Images/dialog-ok-2-red.png", "Version Installed");
		disconnectIcon = createImageIcon("/Images/disconnect.png", "Can't connect to host");
		okIconWarning = createImageIcon("/Images/dialog-ok-2-yellow.png", "Version Installed");
		okIconActiveVersionStopped = createImageIcon("/Images/dialog-ok-stopped.png", "Version Installed and Active (Stopped)");
		okIconActiveVersionStoppedNotConfigured = createImageIcon("/Images/dialog-ok-red-stopped.png", "Version Installed and Active (Stopped)");
		okIconActiveVersionRunningNotConfigured = createImageIcon("/Images/dialog-ok-red.png", "Version Installed and Active (Running)");
		okIconActiveVersionStoppedWarning = createImageIcon("/Images/dialog-ok-stopped-yellow.png", "Version Installed and Active (Stopped)");
		okIconActiveVersionRunningwarning = createImageIcon("/Images/dialog-ok-yellow.png", "Version Installed and Active (Running)");
		okIconActiveVersionRunning = createImageIcon("/Images/dialog-ok.png", "Version Installed and Active (Running)");
		workingIcon = createImageIcon("/Images/player-time-2.png", "Working...");
		this.progressBarPerCell = new HashMap<>();
	}

	private ImageIcon createImageIcon(String path, String description) {
		return new ImageIcon(this.getClass().getResource(path), description);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		boolean isProgressBar = false;
		Component res = null;
		if (value == null) {
			value = InstallationState.NOT_FOUND;
		}

		// Model column 0 must hold the host name, wherever the user dragged it. A null host name
		// is probed as "", which the cache loader treats as a real host.
		Object hostNameObj = table.getValueAt(row, table.convertColumnIndexToView(0));
		// This check blocks the painting thread for at most 25 milliseconds per cell.
		boolean disconnect = isDisconnect(hostNameObj == null ? "" : hostNameObj.toString());

		// Reachability takes precedence: a disconnected host shows the disconnect icon even when
		// the cell holds progress, and the type dispatch below is skipped.
		if (disconnect) {
			res = resInstallationState(InstallationState.DISCONNECT);

		}
		if (!disconnect) {
			if (value instanceof Progress) {
				res = renderProgress((Progress) value, row, column);
				isProgressBar = true;
			} else if (value instanceof InstallationStateReport) {
				res = resInstallationState((InstallationStateReport) value);
			} else if (value instanceof InstallationState) {
				res = resInstallationState((InstallationState) value);

			} else {
				// Reached only for a reachable host; any value type other than the three handled
				// ones aborts rendering, with the value's text as the message.
				throw new IllegalArgumentException(value.toString());
			}
		}

		if (res != null && isSelected && !isProgressBar) {
			res.setForeground(Color.WHITE);
			res.setBackground(highlightColor);
		}
		// Runs after the selection colouring, so a focused selected cell ends with a cyan
		// background and the white foreground set by selection.
		if (res != null && hasFocus && !isProgressBar) {
			res.setBackground(Color.cyan);
		}

		return res;

	}

	// A lookup that fails or takes too long counts as connected
	private boolean isDisconnect(String hostName) {
		// The 25 ms wait is shorter than the 100 ms connect timeout, so a first probe of an
		// unreachable host usually times out here and reports connected. The task keeps running
		// and fills the cache, so later repaints within the ten seconds read the cached
		// disconnect.
		Future<Boolean> future = connectionLookupExecutor.submit(() -> connectionStatusCache.get(hostName));
		try {
			return future.get(25, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			return false;
		}
	}

	private Component resInstallationState(InstallationStateReport stateReport) {
		// The cast holds because the state overload always returns a label from createLabel; the
		// report only adds its text as the tooltip.
		JLabel label = (JLabel) resInstallationState(stateReport.getInstallationState());
		label.setToolTipText(stateReport.getTextualReport());
		return label;
	}

	private Component resInstallationState(InstallationState state) {
		JLabel label = createLabel();
		switch (state) {
		case FOUND:
			renderVersionExists(label);
			break;
		case FOUND_NOT_CONFIGURED:
			renderVersionExistsNotConfigured(label);
			break;
		case FOUND_WARNING:
			renderVersionExistsWarning(label);
			break;
		case RUNNING:
			renderVersionActiveRunning(label);
			break;
		case ACTIVE:
			renderVersionActiveStopped(label);
			break;
		case ACTIVE_NOT_CONFIGURED:
			renderVersionActiveStoppedNotConfigured(label);
			break;
		case RUNNING_NOT_CONFIGURED:
			renderVersionActiveRunningNotConfigured(label);
			break;
		case ACTIVE_WARNING:
			renderVersionActiveStoppedWarning(label);
			break;
		case RUNNING_WARNING:
			renderVersionActiveRunningWarning(label);
			break;
		// NOT_FOUND, which is also what a null cell becomes, leaves a blank white centred label.
		case NOT_FOUND:
			break;
		case DISCONNECT:
			renderHostDisconnect(label);
			break;
		// Any state without its own case is shown by name with the working icon.
		default:
			renderWorkingState(label, state);
			break;
		}
		return label;
	}

	private Component renderProgress(Progress progress, int row, int column) {
		Pair<Integer, Integer> cell = new Pair<>(row, column);
		Integer percentage = progress.getPercentage();
		JProgressBar progressBar;
		if (progressBarPerCell.containsKey(cell)) {
			progressBar = progressBarPerCell.get(cell);
		} else {
			// A new bar spans 0 to 100 to match a percentage, and it is stored so that later
			// progress for the same cell updates it.
			progressBar = new JProgressBar(0, 100);
			progressBarPerCell.put(cell, progressBar);
		}
		progressBar.setValue(percentage);
		progressBar.setString(percentage.toString());
		progressBar.setBackground(Color.WHITE);
		logger.debug("renderProgress: progressbar rendered, progress is {}", percentage);

		return progressBar;
	}

	private void renderWorkingState(JLabel label, InstallationState state) {
		label.setText(state.toString());
		label.setIcon(workingIcon);

	}

	/**
	 * Every state label starts opaque, centred and white, so the icon sits on a plain background
	 * that the selection colouring can replace.
	 */
	private JLabel createLabel() {
		JLabel label = new JLabel();
		label.setOpaque(true);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBackground(Color.WHITE);
		return label;
	}

	private void renderVersionExists(JLabel label) {
		label.setIcon(okIcon);
	}

	private void renderVersionExistsNotConfigured(JLabel label) {
		label.setIcon(okIconNotConfigured);
	}

	private void renderVersionExistsWarning(JLabel label) {
		label.setIcon(okIconWarning);
	}

	private void renderVersionActiveRunning(JLabel label) {
		label.setIcon(okIconActiveVersionRunning);
	}

	private void renderVersionActiveStopped(JLabel label) {
		label.setIcon(okIconActiveVersionStopped);
	}

	private void renderVersionActiveStoppedNotConfigured(JLabel label) {
		label.setIcon(okIconActiveVersionStoppedNotConfigured);
	}

	private void renderVersionActiveRunningNotConfigured(JLabel label) {
		label.setIcon(okIconActiveVersionRunningNotConfigured);
	}

	private void renderVersionActiveStoppedWarning(JLabel label) {
		label.setIcon(okIconActiveVersionStoppedWarning);
	}

	private void renderVersionActiveRunningWarning(JLabel label) {
		label.setIcon(okIconActiveVersionRunningwarning);
	}
	
	private void renderHostDisconnect(JLabel label) {
		label.setIcon(disconnectIcon);
	}

}
