/*
 * Keeps managed hosts table rows whose first or second column contains a given text, ignoring
 * case.
 */
package service.Utilities;

import javax.swing.RowFilter;

import service.siteadmin.guiComponents.managedhoststable.ManagedHostsTableDataModel;

public class ManagedHostRowFilter extends RowFilter<ManagedHostsTableDataModel, Object> {

    private String matcher;

    public ManagedHostRowFilter(String matcher) {
        this.matcher = matcher.toLowerCase();
    }

    public boolean include(Entry<? extends ManagedHostsTableDataModel, ? extends Object> entry) {
        // Both sides are lowercased, so matcher "Ab" keeps a row whose column 0 is "lab1".
        return entry.getStringValue(0).toLowerCase().contains(matcher) ||
        entry.getStringValue(1).toLowerCase().contains(matcher);
    }
}
