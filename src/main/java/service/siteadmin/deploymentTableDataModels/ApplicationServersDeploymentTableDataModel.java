/*
 * Presents the application servers of a ModulesDeploymentWrapper as a two-column Swing table of
 * name and used/not-used check box. The constructor copies the map's keys in sorted order into two
 * parallel lists indexed by row, so servers added to the map later do not appear. Editing a check
 * box updates the list and writes a new state back into the wrapper's live map, which
 * getModulesDeploymentWrapper exposes to the caller.
 */
package service.siteadmin.deploymentTableDataModels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationServersDeploymentTableDataModel extends  AbstractTableModel{
    private static final Logger logger = LoggerFactory.getLogger(ApplicationServersDeploymentTableDataModel.class);
    private ModulesDeploymentWrapper modulesDeploymentWrapper;
    /**
     * Parallel with appServersUsedOrNot; both lists share the same row index.
     */
    private ArrayList<String> appServersNames;
    private ArrayList<Boolean> appServersUsedOrNot;

    public ApplicationServersDeploymentTableDataModel(ModulesDeploymentWrapper modulesDeploymentWrapper) {
        this.modulesDeploymentWrapper = modulesDeploymentWrapper;
        Set<String> appServersNamesSet = modulesDeploymentWrapper.getAppServersDistributionState().keySet();
        List<String> sortedAppServersNames = new ArrayList<>(appServersNamesSet);
        Collections.sort(sortedAppServersNames);
        appServersNames = new ArrayList<>(sortedAppServersNames.size());
        appServersUsedOrNot = new ArrayList<>(sortedAppServersNames.size());

        for (String appServerName : sortedAppServersNames) {
            appServersNames.add(appServerName);
            // Only NOT_DISTRIBUTED_ON_ANY_HOST reads as unused, so a server distributed on some
            // hosts shows ticked.
            if (modulesDeploymentWrapper.getAppServersDistributionState().get(appServerName).equals(ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts.NOT_DISTRIBUTED_ON_ANY_HOST)) {
                appServersUsedOrNot.add(false);
            }
            else {
                appServersUsedOrNot.add(true);
            }

        }

    }

    public ModulesDeploymentWrapper getModulesDeploymentWrapper() {
        return modulesDeploymentWrapper;
    }

    @Override
    public Class getColumnClass (int c){
        // Takes the class from row 0: String for names and Boolean for the flag, which makes
        // JTable draw a check box; an empty table yields String from the fallback in getValueAt.
        return getValueAt(0, c).getClass();
    }


    @Override
    public int getRowCount() {
        return appServersNames.size();
    }

    @Override
    public int getColumnCount() {
        // first col is the app server name, second col is the used / not used checkbox
        return 2;
    }



    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Guards the empty table, so the row-0 probe in getColumnClass gets a string instead of
        // indexing past the end.
        if (!appServersNames.isEmpty()) {
            if (columnIndex == 0) {

                return appServersNames.get(rowIndex);

            } else if (columnIndex == 1) {
                return appServersUsedOrNot.get(rowIndex);
            }
            else {
                return "??";
            }
        }
        else {
            return "???";
        }
    }




     @Override
     public String getColumnName(int column) {
          switch (column) {
               case 0: return "Application Server";
               case 1: return "Used / Not Used";

          }
          return "";
     }


    /**
     * Only column 1 is stored, and ticking or unticking maps to the two extreme states: a server
     * on some hosts that is unticked and then ticked ends as DISTRIBUTED_ON_ALL_HOSTS.
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int colIndex)
    {
        if (colIndex == 1) {
            String appServerName = appServersNames.get(rowIndex);
            appServersUsedOrNot.set(rowIndex, (Boolean) value);
            if (value.getClass() == Boolean.class) {
                if (value.equals(true)) {
                    modulesDeploymentWrapper.getAppServersDistributionState().put(appServerName, ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts.DISTRIBUTED_ON_ALL_HOSTS);
                } else {
                    modulesDeploymentWrapper.getAppServersDistributionState().put(appServerName, ModulesDeploymentWrapper.AppServerDistributionStateOnAllHosts.NOT_DISTRIBUTED_ON_ANY_HOST);

                }
            }
            else {
                logger.error("The table's value inserted is not Boolean as expected");
            }
        }
    }

    public boolean isCellEditable(int rowIndex, int columnIndex){
        return (columnIndex == 1);
    }



}
