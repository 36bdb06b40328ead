/*
 * Builds one label component that every tree row reuses: each call first lets the default renderer
 * set the text, colours and icon for the value, then overrides icon, text and tooltip only when
 * the node's user object is a NetworkTreeDataObject. The nine icons are loaded from the class path
 * once, in the constructor, and shared by every row.
 */
package service.siteadmin.guiComponents.managedhoststable.cellrenderers;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObject;
import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectStatus;
import service.siteadmin.guiComponents.managedhoststable.NetworkTreeDataObjectType;

/**
 * Renders the nodes of the domain and managed hosts trees: an icon by node type, replaced by a
 * status icon while a node is searching, pending or failed. A domain's tooltip shows its domain
 * controller, or for a failed domain the error text kept in the same field.
 */
public class HostsTreeRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	private final ImageIcon networkIcon;
	private final ImageIcon domainIcon;
	private final ImageIcon ouIcon;
	private final ImageIcon hostIcon;
	private final ImageIcon siteIcon;
	private final ImageIcon groupIcon;
	private final ImageIcon searchingIcon;
	private final ImageIcon pendingIcon;
	private final ImageIcon errorIcon;
	/**
	 * Only the last tree seen is remembered, so a renderer shared by two trees registers again
	 * each time it switches between them.
	 */
	private JTree tooltipsRegisteredTree;

	public HostsTreeRenderer() {
		networkIcon = createImageIcon("/Images/system-search-2.png", "Network");
		domainIcon = createImageIcon("/Images/odbc.png", "Domain");
		ouIcon = createImageIcon("/Images/document-open-8.png", "Organizational unit");
		hostIcon = createImageIcon("/Images/computer-3.png", "Host");
		siteIcon = createImageIcon("/Images/network-local-Arrow-down.png", "Site");
		groupIcon = createImageIcon("/Images/folder-open-5.png", "Group");
		searchingIcon = createImageIcon("/Images/hourglass.png", "Searching");
		pendingIcon = createImageIcon("/Images/document-open-recent-2.png", "Pending");
		errorIcon = createImageIcon("/Images/emblem-important.png", "Error");
	}

	private ImageIcon createImageIcon(String path, String description) {
		return new ImageIcon(this.getClass().getResource(path), description);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// The superclass sets the text from the value's toString, the selection colours and a
		// default icon; nodes that are not network data objects keep exactly that result.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// A tree shows renderer tooltips only once it is registered with the tooltip manager.
		if (tooltipsRegisteredTree != tree) {
			ToolTipManager.sharedInstance().registerComponent(tree);
			tooltipsRegisteredTree = tree;
		}
		// Because this component is reused for every row, the tooltip must be cleared here;
		// otherwise a host row drawn after a domain row would show that domain's tooltip.
		setToolTipText(null);

		Object userObject = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : null;
		if (!(userObject instanceof NetworkTreeDataObject)) {
			return this;
		}
		NetworkTreeDataObject node = (NetworkTreeDataObject) userObject;
		String text = node.getName();
		NetworkTreeDataObjectStatus status = node.getStatus();
		// A status icon wins over the type icon. For example, a domain "CORP" that is searching
		// shows the hourglass with the text "CORP (searching...)", while a pending one changes
		// only its icon and keeps its plain name.
		if (status == NetworkTreeDataObjectStatus.SEARCHING) {
			setIcon(searchingIcon);
			text += " (searching...)";
		} else if (status == NetworkTreeDataObjectStatus.PENDING) {
			setIcon(pendingIcon);
		} else if (status == NetworkTreeDataObjectStatus.ERROR) {
			setIcon(errorIcon);
			text += " (error)";
		} else {
			setIcon(typeIcon(node));
		}
		setText(text);

		// The tooltip depends on the node's type alone, so a domain gets one in every status
		// branch above.
		if (node.getType() == NetworkTreeDataObjectType.DOMAIN) {
			if (status == NetworkTreeDataObjectStatus.ERROR) {
				// For a failed domain the field holds error text, so it is shown without the
				// "Domain controller" prefix.
				setToolTipText(node.getCurrentDcServer());
			} else {
				setToolTipText("Domain controller: " + node.getCurrentDcServer());
			}
		}
		return this;
	}

	private ImageIcon typeIcon(NetworkTreeDataObject node) {
		switch (node.getType()) {
		case DOMAIN:
			return domainIcon;
		case OU:
			return ouIcon;
		case HOST:
			return hostIcon;
		case SITE:
			return siteIcon;
		case GROUP:
			return groupIcon;
		// Types not listed above, such as the network root, fall back to the network icon.
		default:
			return networkIcon;
		}
	}
}
