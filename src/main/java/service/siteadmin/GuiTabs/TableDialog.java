/*
 * Subclasses call the constructor with a title and a listener, then setContent with a description
 * and a model; setContent has to come after construction because pack sizes the dialog to the
 * table it holds. OK first commits any open cell edit and then calls onOK. The default onOK
 * forwards the event to okListener and disposes, so a null listener only works when a subclass
 * overrides onOK. Cancel and the window's close box only dispose, and neither calls onOK.
 */
package service.siteadmin.GuiTabs;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Modal dialog with a description, one table and OK / Cancel. OK first commits a cell still being
 * edited, because the subclasses read the table's model at once.
 */
class TableDialog extends JDialog {

    private JPanel panelContainer;
    private JLabel descriptionLabel;
    protected JTable table;
    private JButton ok;
    private JButton cancel;
    private final ActionListener okListener;

    /**
     * OK hands its event to okListener and closes the dialog, unless a subclass overrides onOK.
     */
    TableDialog(String title, ActionListener okListener) {
        // Stored before the layout is built; only the default onOK reads it.
        this.okListener = okListener;
        // Creates panelContainer, table, ok and cancel, which every later line of the constructor
        // uses.
        $$$setupUI$$$();
        setTitle(title);
        setContentPane(panelContainer);
        setModal(true);
        // Lets the look and feel fire OK from the keyboard through the same listener, so the edit
        // commit below also applies then.
        getRootPane().setDefaultButton(ok);

        ok.addActionListener(e -> {
            if (table.isEditing()) {
                // isEditing guarantees a non-null editor. Without this the value being typed, such
                // as a new license key, would never reach the model that onOK reads.
                table.getCellEditor().stopCellEditing();
            }
            onOK(e);
        });
        // Dispose only, so nothing in the table is applied.
        cancel.addActionListener(e -> dispose());

        // The close box is routed to the listener below, which behaves like Cancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
    }

    /**
     * An override replaces both steps and must call dispose itself, as SetComplexLicenseDialog
     * does.
     */
    protected void onOK(ActionEvent e) {
        okListener.actionPerformed(e);
        dispose();
    }

    /**
     * Shows the description and the model, then sizes and centres the dialog.
     */
    protected void setContent(String description, TableModel model) {
        descriptionLabel.setText(description);
        // The model is set before pack so the preferred size includes the table's columns.
        table.setModel(model);
        pack();
        // A null argument centres the dialog on the screen.
        setLocationRelativeTo(null);
    }

    /**
     * Builds the layout: a description label, the table, and the OK and Cancel buttons on the
     * right.
     */
    private void $$$setupUI$$$() {
        panelContainer = new JPanel();
        // A 3 by 3 grid holds the label in row 0, the table in row 1, and the spacer, OK and
        // Cancel in row 2.
        panelContainer.setLayout(new GridLayoutManager(3, 3, new Insets(10, 10, 10, 10), -1, -1));
        descriptionLabel = new JLabel();
        descriptionLabel.setText("");
        panelContainer.add(descriptionLabel, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        // The scroll pane spans all three columns, grows with the dialog and prefers 600 by 220.
        panelContainer.add(scrollPane1, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(600, 220), null, 0, false));
        table = new JTable();
        scrollPane1.setViewportView(table);
        final Spacer spacer1 = new Spacer();
        // The spacer in column 0 takes the spare width and pushes both buttons to the right.
        panelContainer.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        ok = new JButton();
        ok.setText("OK");
        panelContainer.add(ok, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancel = new JButton();
        cancel.setText("Cancel");
        panelContainer.add(cancel, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return panelContainer;
    }
}
