/*
 * Renders a host's DIS status cell as a label. The value is either a DisConnectionStatus, shown as
 * its text with a status icon and colour, or a version string. A version string is compared
 * exactly with the injected local DIS version and shows either a warning or an OK icon. A null
 * value is rendered as NOT_CONNECTED. On both paths the selection colouring is applied last, so it
 * overrides the status colours, and the icons are loaded once in the constructor and reused for
 * every cell.
 */
package service.siteadmin.guiComponents.managedhoststable.cellrenderers;

import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import notifications.disconnectionstatus.DisConnectionStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.guicemodule.annotations.HighlightColor;
import service.guicemodule.annotations.LocalDISVersion;

public class DisVersionDisplayCellRenderer implements TableCellRenderer {
	private static final String VERSION_DOES_NOT_MATCH = "Warning , This hosts version does not match admin version please update DIS";
	private static final Logger logger = LoggerFactory.getLogger(DisVersionDisplayCellRenderer.class);
	private static final long serialVersionUID = 1L;
	private ImageIcon versionIsNotUpdatedIcon;

	private ImageIcon errorIcon;
	private final String localDisVersion;
	private Color highlightColor;
	private ImageIcon startingIcon;
	private ImageIcon updatingIcon;
	private ImageIcon connectingIcon;
	private ImageIcon disOkIcon;

	private static final String VERSION_MATCH = "DIS is running and up to date";
	private ImageIcon pendingIcon;

	/**
	 * Guice builds the renderer through this private constructor, supplying the local DIS version
	 * and the selection highlight colour from their binding annotations.
	 */
	@Inject
	private DisVersionDisplayCellRenderer(@LocalDISVersion String localDisVersion, @HighlightColor Color highlightColor) {
		this.localDisVersion = localDisVersion;
		this.errorIcon = createImageIcon("/Images/emblem-important.png", DisConnectionStatus.NOT_CONNECTED.toString());
		this.versionIsNotUpdatedIcon = createImageIcon("/Images/warningIcon.gif", VERSION_DOES_NOT_MATCH);
		this.startingIcon = createImageIcon("/Images/go-next-view.png", DisConnectionStatus.STARTING.toString());
		this.updatingIcon = createImageIcon("/Images/add-to-desktop.png", DisConnectionStatus.UPDATING.toString());
		this.pendingIcon = createImageIcon("/Images/document-open-recent-2.png", DisConnectionStatus.PENDING.toString());
		this.connectingIcon = createImageIcon("/Images/hourglass.png", DisConnectionStatus.CONNECTING.toString());
		this.disOkIcon = createImageIcon("/Images/checkbox.png", VERSION_MATCH);
		this.highlightColor = highlightColor;
	}

	private ImageIcon createImageIcon(String path, String description) {
		URL resource = this.getClass().getResource(path);
		return new ImageIcon(resource, description);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {

		JLabel label = new JLabel();
		label.setBackground(Color.white);
		label.setOpaque(true);
		if (value == null) {
			value = DisConnectionStatus.NOT_CONNECTED;
		}

		if (value instanceof DisConnectionStatus) {
			DisConnectionStatus status = (DisConnectionStatus) value;
			renderDisConnectionStatus(label, status);
		} else {
			// Anything that is neither null nor a DisConnectionStatus must be a String, or this
			// cast throws ClassCastException.
			String version = (String) value;
			renderKnownVersionLabel(version, label);

		}
		// Runs after the status or version rendering so that a selected row's highlight background
		// and white text replace the colours set there.
		renderSelectedColor(isSelected, label);

		return label;
	}

	private void renderDisConnectionStatus(JLabel label, DisConnectionStatus status) {
		String statusStr = status.toString();
		label.setText(statusStr);
		label.setToolTipText(statusStr);
		// Text and tooltip are already set, so a status without a case here keeps its name but
		// gets no icon and the default foreground.
		switch (status) {
		case CONNECTING:
			label.setForeground(Color.black);
			label.setIcon(connectingIcon);
			break;
		case NOT_CONNECTED:
			label.setForeground(Color.red);
			label.setIcon(errorIcon);
			break;
		case PENDING:
			label.setForeground(Color.black);
			label.setIcon(pendingIcon);
			break;
		case STARTING:
			label.setForeground(Color.blue);
			label.setIcon(startingIcon);
			break;
		case UPDATING:
			label.setForeground(Color.black);
			label.setIcon(updatingIcon);
			break;
		default:
			break;
		}
	}

	private void renderSelectedColor(boolean isSelected, JLabel label) {
		if (isSelected) {
			label.setBackground(highlightColor);
			label.setForeground(Color.WHITE);
		}
	}

	private void renderKnownVersionLabel(String version, JLabel label) {
		if (!isUpdated(version)) {
			label.setText("Warning");
			label.setIcon(versionIsNotUpdatedIcon);
			label.setToolTipText(VERSION_DOES_NOT_MATCH + " (Version " + version + ")");
			label.setForeground(Color.red);
		} else {
			label.setForeground(Color.GREEN);
			label.setIcon(disOkIcon);
			label.setToolTipText(VERSION_MATCH + " (Version " + version + ")");
			// The up-to-date case sets no text, so centring leaves only the icon in the middle of
			// the cell, with the version shown only in the tooltip.
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setHorizontalTextPosition(SwingConstants.CENTER);
		}
	}

	/**
	 * The comparison is exact and case-sensitive: with a local version "7.1", a cell holding
	 * "7.1.0" or "v7.1" is treated as not updated and shows the red warning.
	 */
	private boolean isUpdated(String version) {
		return version.equals(localDisVersion);
	}

}
