/*
 * Presents the client plugins of a ModulesDeployment as a two-column Swing table of name and
 * used/not-used check box, backed by parallel lists built from the plugin map's keys in sorted
 * order. Toggling a check box writes 1 or 0 back into that map, so the caller's ModulesDeployment
 * holds the edits.
 */
package service.siteadmin.deploymentTableDataModels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.serviceapi.ModulesDeployment;

public class ClientApplicationsDeploymentTableDataModel extends  AbstractTableModel{
    private static final Logger logger = LoggerFactory.getLogger(ClientApplicationsDeploymentTableDataModel.class);
    private ModulesDeployment modulesDeployment;
    private ArrayList<String> clientPluginsNames;
    private ArrayList<Boolean> clientPluginsUsedOrNot;

    public ClientApplicationsDeploymentTableDataModel(ModulesDeployment modulesDeployment) {
        this.modulesDeployment = modulesDeployment;
        Set<String> clientPluginsNamesSet = modulesDeployment.getClientPlugins().keySet();
        List<String> sortedClientPluginsNames = new ArrayList<>(clientPluginsNamesSet);
        Collections.sort(sortedClientPluginsNames);
        clientPluginsNames = new ArrayList<>(sortedClientPluginsNames.size());
        clientPluginsUsedOrNot = new ArrayList<>(sortedClientPluginsNames.size());

        for (String clientPluginName : sortedClientPluginsNames) {
            clientPluginsNames.add(clientPluginName);
            // A stored 0 reads as unused and any other number, for example 2, reads as used; once
            // edited, the entry holds 1 or 0.
            if (modulesDeployment.getClientPlugins().get(clientPluginName).equals(0)) {
                clientPluginsUsedOrNot.add(false);
            }
            else {
                clientPluginsUsedOrNot.add(true);
            }

        }

    }


    @Override
    public Class getColumnClass (int c){
        // Uses the type of row 0's value, so column 1 reports Boolean and renders as a check box;
        // with no plugins the getValueAt fallback makes every column String.
        return getValueAt(0, c).getClass();
    }


    @Override
    public int getRowCount() {
        return clientPluginsNames.size();
    }

    @Override
    public int getColumnCount() {
        // first col is the client plugin name, second col is the used / not used checkbox
        return 2;
    }



    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Without this guard the row-0 probe in getColumnClass would index an empty list.
        if (!clientPluginsNames.isEmpty()) {
            if (columnIndex == 0) {

                return clientPluginsNames.get(rowIndex);

            } else if (columnIndex == 1) {
                return clientPluginsUsedOrNot.get(rowIndex);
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
               case 0: return "DaletPlus Client Plugin";
               case 1: return "Used / Not Used";

          }
          return "";
     }


    /**
     * Only the check-box column is written, and the list and the map entry are updated together so
     * the display and the deployment stay in step.
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int colIndex)
    {
        if (colIndex == 1) {
            String clientPluginName = clientPluginsNames.get(rowIndex);
            clientPluginsUsedOrNot.set(rowIndex, (Boolean) value);
            if ( (value instanceof Boolean) && (value.equals(true))) {
                    modulesDeployment.getClientPlugins().put(clientPluginName, 1);
            }
            else if ( (value instanceof Boolean) && (value.equals(false))) {
                    modulesDeployment.getClientPlugins().put(clientPluginName, 0);
            }
            else {
                logger.error("The table's value inserted is not Boolean as expected");
            }
        }
    }

    /**
     * Plugin names stay read-only; only the flag column can be edited.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex){
       return (columnIndex == 1);
    }
}
