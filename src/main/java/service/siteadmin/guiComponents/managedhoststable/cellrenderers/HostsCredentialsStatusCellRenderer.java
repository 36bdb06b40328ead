/*
 * Renders a host's credential-test status as a centred icon with a tooltip. The icon is picked by
 * a case-insensitive match of the cell's string against five keywords, and the label never gets
 * text. Selected rows get a blue background and a white foreground.
 */
package service.siteadmin.guiComponents.managedhoststable.cellrenderers;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class HostsCredentialsStatusCellRenderer implements TableCellRenderer {
	private static final String VERSION_DOES_NOT_MATCH = "Warning , This hosts version does not match admin version";
	private static final long serialVersionUID = 1L;
	private ImageIcon errorIcon;
	private static final String VERSION_MATCH = "DIS is running and up to date";
	private ImageIcon disOkIcon;
	private ImageIcon workingIcon;
	private ImageIcon unknownIcon;
	private ImageIcon localhostIcon;

	/**
	 * Icons are resolved from the classpath root once here and shared by all labels this renderer
	 * returns.
	 */
	public HostsCredentialsStatusCellRenderer() {
		this.errorIcon = createImageIcon("/Images/menu-exit.png", "Wrong Credentials");
		this.disOkIcon = createImageIcon("/Images/dialog-ok-2.png", "Good Credentials");
		this.workingIcon = createImageIcon("/Images/hourglass.png", "Testing Credentials");
		this.unknownIcon = createImageIcon("/Images/dialog-question-red.png", "Unknown result");
		this.localhostIcon = createImageIcon("/Images/icon_localhost.png", "Local Host");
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
		// Null becomes the empty string, which matches no keyword and so renders a plain white
		// centred cell with no icon or tooltip.
		if (value == null) {
			value = "";
		}
		label.setHorizontalAlignment(SwingConstants.CENTER);
		// Non-String values skip the keyword checks entirely and, like unmatched strings such as
		// "PASSED", get no icon.
		if (value instanceof String) {
			String strValue = (String) value;
			// equalsIgnoreCase lets "checking", "Checking" and "CHECKING" all select the hourglass
			// icon.
			if (strValue.equalsIgnoreCase("CHECKING")) {
				label.setIcon(workingIcon);
				label.setToolTipText("Test in progress..");
			} else if (strValue.equalsIgnoreCase("OK")) {
				label.setIcon(disOkIcon);
				label.setToolTipText("All Good !");
			} else if (strValue.equalsIgnoreCase("ERROR")) {
				label.setIcon(errorIcon);
				label.setToolTipText("Wrong Credentials");
			} else if (strValue.equalsIgnoreCase("UNKNOWN")) {
				label.setIcon(unknownIcon);
				label.setToolTipText(
						"Unknown error , Possible problems : 1) general Error (see log) 2) this is your local host (Test credentials cannot work on local host currently) ");
			} else if (strValue.equalsIgnoreCase("LOCALHOST")) {
				label.setIcon(localhostIcon);
				label.setToolTipText("Local Host. Credentials will not be tested!");
			}
		}
		// Applied after the icon, so selection changes only the colours and the icon and tooltip
		// stay.
		renderSelectedColor(isSelected, label);

		return label;
	}

	private void renderSelectedColor(boolean isSelected, JLabel label) {
		if (isSelected) {
			label.setBackground(Color.blue);
			label.setForeground(Color.WHITE);
		}
	}

}
