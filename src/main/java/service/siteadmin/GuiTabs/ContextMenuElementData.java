package service.siteadmin.GuiTabs;

import java.awt.event.ActionListener;
import java.util.List;

/**
 * One entry of a context menu built by HostsManagementPage. An entry with a sub menu becomes a
 * JMenu holding the sub entries; an entry without one (null) becomes a plain menu item.
 */
public class ContextMenuElementData {
    private final String name;
    private final boolean enabled;
    private final ActionListener actionListener;
    /**
     * Not set by the constructor, so it stays null, making the entry a plain item, until
     * setSubMenu is called.
     */
    private List<ContextMenuElementData> subMenu;

    public ContextMenuElementData(String name, boolean enabled, ActionListener actionListener) {
        this.name = name;
        this.enabled = enabled;
        this.actionListener = actionListener;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ActionListener getActionListener() {
        return actionListener;
    }

    public List<ContextMenuElementData> getSubMenu() {
        return subMenu;
    }

    /**
     * The list is kept as given, not copied, so later changes to it show in the entry.
     */
    public void setSubMenu(List<ContextMenuElementData> subMenu) {
        this.subMenu = subMenu;
    }
}
