/*
 * Edits the admin and service credentials held in a list of UserCredentials. The constructor reads
 * each role's name and password through the Users helpers and fills the four fields. A stored
 * password is shown only as a fixed placeholder, and OK turns an untouched placeholder back into
 * the stored value. The caller shows the modal dialog, which blocks until it is disposed, and then
 * calls getUsers; Cancel and the close box leave the result null.
 */
package service.siteadmin.GuiTabs;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import service.conf.Users;

import tools.credentials.UserCredentials;

/**
 * Modal dialog that edits the admin and service user of a credentials list. The given list is
 * only read; OK builds new UserCredentials objects.
 */
public class UserCredentialsDialog extends JDialog {

    /**
     * Shown instead of a stored password, so neither the password nor its length is revealed.
     * Left unchanged, it stands for the stored password.
     */
    private static final String DUMMY_PASSWORD = "********";

    /**
     * All components are created by $$$setupUI$$$, so none of them may be touched before it runs
     * in the constructor.
     */
    private JPanel panelContainer;
    private JTextField adminUserNameField;
    private JPasswordField adminPasswordField;
    private JTextField serviceUserNameField;
    private JPasswordField servicePasswordField;
    private JButton ok;
    private JButton cancel;

    /**
     * The stored passwords, kept so that a field still showing the placeholder can be mapped back
     * to them on OK.
     */
    private final String adminPassword;
    private final String servicePassword;

    /**
     * Stays null until OK, so a cancelled or closed dialog returns null.
     */
    private List<UserCredentials> users;

    public UserCredentialsDialog(List<UserCredentials> defaultUsers) {
        // Must come first, since the lines below fill fields it creates.
        $$$setupUI$$$();
        setContentPane(panelContainer);
        setModal(true);
        getRootPane().setDefaultButton(ok);

        // The passwords are read before the fields are filled because initialPasswordText and
        // later enteredPassword compare against them.
        adminPassword = Users.getAdminPassword(defaultUsers);
        servicePassword = Users.getServicePassword(defaultUsers);
        adminUserNameField.setText(Users.getAdminUserName(defaultUsers));
        // A stored "abc" shows as "********", while a stored null or "" shows an empty field.
        adminPasswordField.setText(initialPasswordText(adminPassword));
        serviceUserNameField.setText(Users.getServiceUserName(defaultUsers));
        servicePasswordField.setText(initialPasswordText(servicePassword));

        ok.addActionListener(e -> onOK());
        cancel.addActionListener(e -> onCancel());

        // The close box is handled by the listener below, which cancels, so closing never builds a
        // result.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });
    }

    private static String initialPasswordText(String password) {
        // This function is used both to fill a field and, in enteredPassword, to recognise a field
        // the user did not change, so the two must stay identical.
        return (password == null || password.isEmpty()) ? "" : DUMMY_PASSWORD;
    }

    /**
     * Builds the result in role order, ADMIN then SERVICE. A role whose user name is left empty is
     * left out, so an unchanged dialog returns a list equal to the one it was given.
     */
    private void onOK() {
        List<UserCredentials> result = new ArrayList<>();
        // The order of the Role constants decides the order of the result list.
        for (UserCredentials.Role role : UserCredentials.Role.values()) {
            String name;
            String password;
            switch (role) {
                case ADMIN:
                    name = adminUserNameField.getText();
                    password = enteredPassword(adminPasswordField, adminPassword);
                    break;
                case SERVICE:
                    name = serviceUserNameField.getText();
                    password = enteredPassword(servicePasswordField, servicePassword);
                    break;
                default:
                    // Any other role constant ends up here. The exception leaves the listener
                    // before users is set, so the dialog stays open with a null result, and a new
                    // role needs its own case.
                    throw new UnknownUserRoleException(role);
            }
            // Only the check is trimmed; the name is stored as typed. A blank name drops the whole
            // role, including any password entered for it.
            if (!name.trim().isEmpty()) {
                result.add(new UserCredentials(name, password, role));
            }
        }
        // Assigned only after the loop, so users is either null or complete.
        users = result;
        dispose();
    }

    /**
     * Returns the stored password when the field still holds what the dialog put in it.
     */
    private static String enteredPassword(JPasswordField field, String storedPassword) {
        // getPassword returns a char array, which is turned into a String for the comparison.
        String text = new String(field.getPassword());
        // Take a stored "abc": an untouched field holds "********" and gives "abc", while a field
        // the user cleared gives "". Take a stored null: the field starts empty, so leaving it
        // empty gives null, not "". Typing exactly the placeholder also counts as unchanged.
        if (text.equals(initialPasswordText(storedPassword))) {
            return storedPassword;
        }
        return text;
    }

    private void onCancel() {
        // Leaves users untouched, so it stays null unless OK already ran.
        dispose();
    }

    /**
     * Returns the entered users, or null if the dialog was cancelled or closed.
     */
    public List<UserCredentials> getUsers() {
        // Returns the list built by onOK itself, not a copy made here.
        return users;
    }

    /**
     * Builds the layout: a label and a field for each of the four values, then the OK and Cancel
     * buttons on the right.
     */
    private void $$$setupUI$$$() {
        panelContainer = new JPanel();
        // Five rows by two columns: four label and field rows, then a button panel spanning both
        // columns.
        panelContainer.setLayout(new GridLayoutManager(5, 2, new Insets(10, 10, 10, 10), -1, -1));
        final JLabel label1 = new JLabel();
        label1.setText("Admin user name:");
        panelContainer.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        adminUserNameField = new JTextField();
        // The preferred width is 200 and -1 keeps the default height; the field grows horizontally
        // with the dialog.
        panelContainer.add(adminUserNameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null, 0, false));
        final JLabel label2 = new JLabel();
        label2.setText("Admin password:");
        panelContainer.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        adminPasswordField = new JPasswordField();
        panelContainer.add(adminPasswordField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null, 0, false));
        final JLabel label3 = new JLabel();
        label3.setText("Service user name:");
        panelContainer.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        serviceUserNameField = new JTextField();
        panelContainer.add(serviceUserNameField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null, 0, false));
        final JLabel label4 = new JLabel();
        label4.setText("Service password:");
        panelContainer.add(label4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        servicePasswordField = new JPasswordField();
        panelContainer.add(servicePasswordField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null, 0, false));
        final JPanel buttonsPanel = new JPanel();
        // A 1 by 3 panel where the spacer takes the spare width, placing OK and Cancel on the
        // right.
        buttonsPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panelContainer.add(buttonsPanel, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        buttonsPanel.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        ok = new JButton();
        ok.setText("OK");
        buttonsPanel.add(ok, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancel = new JButton();
        cancel.setText("Cancel");
        buttonsPanel.add(cancel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        // The same panel that the constructor installs as the content pane.
        return panelContainer;
    }
}
