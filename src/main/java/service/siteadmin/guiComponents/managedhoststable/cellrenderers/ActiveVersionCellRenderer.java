/*
 * Renders a table cell holding a DaletInstallationDescriptor as a white, opaque label that shows
 * the version text and an icon chosen from the installation state. Both icons are loaded once in
 * the constructor and shared by every label the renderer returns.
 */
package service.siteadmin.guiComponents.managedhoststable.cellrenderers;

import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.DaletInstallationDescriptor;
import service.serviceapi.DaletInstallationState;

public class ActiveVersionCellRenderer implements TableCellRenderer {
	private ImageIcon runningIcon;
	private ImageIcon stoppedIcon;
	private static final Logger logger = LoggerFactory.getLogger(ActiveVersionCellRenderer.class);

	@Inject
	public ActiveVersionCellRenderer() {
		runningIcon = createImageIcon("/Images/media-playback-start-4.png", "Version is running");
		stoppedIcon = createImageIcon("/Images/media-playback-stop-4.png", "Version is stopped");
	}

	private ImageIcon createImageIcon(String path, String description) {
		// The leading slash makes the path resolve from the classpath root rather than from this
		// class's package.
		URL resource = this.getClass().getResource(path);
		return new ImageIcon(resource, description);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {

		// A new label is built on every call, so nothing set for one cell carries over to the
		// next, and a null value leaves the label blank.
		JLabel label = new JLabel();
		label.setBackground(Color.white);
		label.setForeground(Color.black);
		label.setOpaque(true);
		if (value != null) {
			// Any non-null value must be a DaletInstallationDescriptor, or this cast throws
			// ClassCastException.
			DaletInstallationDescriptor descriptor = (DaletInstallationDescriptor) value;
			// Joins the version and getSelf() with an underscore, so a version "5.2" and a self of
			// "3" give "5.2_3".
			String text = descriptor.getDaletVersion() + "_" + descriptor.getSelf();

			label.setText(text);
			if (descriptor.getState() == DaletInstallationState.ACTIVE) {
				label.setIcon(stoppedIcon);
			} else {
				label.setIcon(runningIcon);
			}

		}
		return label;
	}

}
