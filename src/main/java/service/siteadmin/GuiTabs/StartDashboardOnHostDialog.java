/*
 * Shows a modal dialog in which a check box sets, for one version, the deploy flag of a
 * DashboardDeploymentModel that the caller passes in. The constructor builds the widgets through
 * $$$setupUI$$$, copies lastCheckBoxState into both the check box and the model, and then wires
 * the listeners. From then on every toggle writes straight into the model, so the caller's OK
 * listener can read isDeploy when OK is clicked. OK, Cancel and the close button all end by
 * disposing the dialog, and nothing reverts a toggle made before Cancel.
 */
package service.siteadmin.GuiTabs;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import service.siteadmin.deploymentTableDataModels.DashboardDeploymentModel;

public class StartDashboardOnHostDialog extends JDialog {

    private  JCheckBox checkBox1;
    private  JTextPane textPane1;

    private JButton ok;
    private JButton cancel;
    private JPanel panelContainer;
    private JPanel buttonsPanel;
    private void createUIComponents() {
    }
    /**
     * Field initialisers run before the constructor body, so this prefix is ready when the
     * constructor appends the version id to it.
     */
    String text =
    "By clicking \"Ok\" button, the selected Dalet monitoring application will\n  " +
    "be available for installation on all selected hosts for dalet version: ";

    /**
     * Passed in by the caller; the dialog only writes its deploy flag.
     */
    DashboardDeploymentModel dashboardDeploymentModel;

    public StartDashboardOnHostDialog(long versionId,DashboardDeploymentModel dashboardDeploymentModel
            , ActionListener dashboardOkButtonListener, String hostName, boolean lastCheckBoxState)
    {

        this.dashboardDeploymentModel = dashboardDeploymentModel;
        // Creates every widget field, and all later steps dereference them, so this call must come
        // before any of them.
        $$$setupUI$$$();
        setTitle("Set Dalet Monitored hosts");
        setContentPane(panelContainer);
        checkBox1.setSelected(lastCheckBoxState);
        // The item listener is not attached yet, so setSelected above sends nothing to the model;
        // the state is pushed here by hand.
        dashboardDeploymentModel.setDeploy(lastCheckBoxState);
        checkBox1.setText(" Set Dalet Monitoring for all selected hosts for version " + versionId);
        textPane1.setText(text + versionId);
        setModal(true);
        getRootPane().setDefaultButton(ok);
        // Set before pack, so the packed window comes out at 400 by 250 pixels.
        setPreferredSize(new Dimension(400, 250));

        ActionListener cancelListener =new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        };

        // Fires on both select and deselect, keeping the model in step with the box.
        checkBox1.addItemListener(e -> setDeployState());

        // Closing from the title bar is left to the window listener below, which disposes through
        // onCancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        cancel.addActionListener(cancelListener);
        // Both the caller's listener and the cancel listener are attached to OK, so one click runs
        // the caller's action and also closes the dialog.
        ok.addActionListener(dashboardOkButtonListener);
        ok.addActionListener(cancelListener);

        // call onCancel() when cross is clicked
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

        pack();
        // Passing null centres the dialog on the screen; it runs after pack, so the packed size
        // is centred.
        setLocationRelativeTo(null);
    }


    /**
     * Reads the box's current state rather than the event, so the model always matches what the
     * box shows.
     */
    private void setDeployState(){
        dashboardDeploymentModel.setDeploy(checkBox1.isSelected());
    }


    private void onCancel() {
        dispose();
    }



    /**
     * Lays out a three-row, two-column grid. The check box and the text pane each span the full
     * width of the first two rows, and the third row holds a panel with OK to the left of Cancel,
     * plus a spacer. The constructor overwrites the selection and text set here.
     */
    private void $$$setupUI$$$() {
        panelContainer = new JPanel();
        panelContainer.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        checkBox1 = new JCheckBox();
        checkBox1.setSelected(true);
        checkBox1.setText("CheckBox");
        panelContainer.add(checkBox1, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        textPane1 = new JTextPane();
        textPane1.setBackground(new Color(-2697514));
        textPane1.setText("");
        panelContainer.add(textPane1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 106), null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panelContainer.add(panel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(74, 60), null, 0, false));
        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(buttonsPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        cancel = new JButton();
        cancel.setText("Cancel");
        buttonsPanel.add(cancel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ok = new JButton();
        ok.setText("OK");
        buttonsPanel.add(ok, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panelContainer.add(spacer1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return panelContainer;
    }

}
