/*
 * Collects host names in a modal dialog and turns them into HostInformation entries. The user
 * types one entry per line, and OK resolves each line through NslookupUtil. If any line fails, the
 * failed lines are listed in an error box and the dialog stays open for correction. Otherwise the
 * de-duplicated results are stored and the dialog is disposed. Cancel only hides it, so getHosts,
 * read after setVisible(true) returns, is null unless an OK pass succeeded.
 */
package service.siteadmin.GuiTabs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.conf.HostInformation;

import tools.nettools.NslookupUtil;

public class ManualAddHostDialog extends JDialog {
	private static final Logger logger = LoggerFactory.getLogger(ManualAddHostDialog.class);
    private NoTabJTextArea hostNamesTA;
    /**
     * Stays null until an OK press with no bad lines, so null tells the caller that no list was
     * accepted.
     */
    private ArrayList<HostInformation> hostList;

    public ManualAddHostDialog(Component parentComponent, String message){
        setLocationRelativeTo(parentComponent);
        // Modal, so setVisible(true) blocks the caller until the dialog is hidden or disposed,
        // which is what lets main read getHosts right after it.
        setModal(true);
        setTitle(message);
        // The hint is real text in the area, not a placeholder, so handleInput reads it as a host
        // line unless the user deletes it.
        hostNamesTA = new NoTabJTextArea("Enter <host-name> or <host-name>@<domain-name> or IP-address like xxx.xxx.xxx.xxx");
        hostNamesTA.setRows(3);
        hostNamesTA.setFont(new Font("Arial", Font.BOLD, 14));
        JScrollPane scrollPane = new JScrollPane(hostNamesTA);
        scrollPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(5, 5, 10, 5),
                scrollPane.getBorder()));

        JPanel optionPane = new JPanel();
        optionPane.setLayout(new BoxLayout(optionPane, BoxLayout.PAGE_AXIS));
        optionPane.setBorder(
                BorderFactory.createEmptyBorder(10, 10, 7, 10));
        JLabel label = new JLabel("Host Name(s) (Add one or more separated by new line)");
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        optionPane.add(label);
        optionPane.add(scrollPane);

        // Create the Ok button.
        JButton okButton = new JButton("OK");
        // The lookups run on the event thread inside this handler, so the dialog does not respond
        // until every line has been resolved.
        okButton.addActionListener(e -> handleInput());

        // Create the Cancel button.
        JButton cancelButton = new JButton("Cancel");
        // Hides without touching hostList, so getHosts still returns null.
        cancelButton.addActionListener(e -> setVisible(false));

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
        buttonPane.add(okButton);
        buttonPane.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPane.add(cancelButton);
        okButton.setPreferredSize(cancelButton.getPreferredSize());
        optionPane.add(buttonPane);

        JPanel leftPan = new JPanel();
        JLabel iconLabel = new JLabel(UIManager.getIcon("OptionPane.questionIcon"));
        iconLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 0));
        leftPan.add(iconLabel, "North");

        JPanel rootPanel = new JPanel(new BorderLayout());
        rootPanel.add(leftPan, "West");
        rootPanel.add(optionPane, "Center");
        setContentPane(rootPanel);
        getRootPane().setDefaultButton(okButton);
        okButton.requestFocus();
        pack();
        setResizable(false);
    }

    /**
     * Resolves every line before deciding: one failure keeps the whole batch out of hostList, and
     * the user must fix or remove the listed lines and press OK again.
     */
    private void handleInput(){
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        String hostNamesTAText = hostNamesTA.getText();
        ArrayList<HostInformation> result = new ArrayList<>(0);
        // The tokenizer treats each separator character as a delimiter and returns no empty
        // tokens, so blank lines are skipped; other lines are used exactly as typed, without
        // trimming.
        StringTokenizer stringTokenizer = new StringTokenizer(hostNamesTAText, System.getProperty("line.separator"));
        StringBuilder incorrectHostsList = new StringBuilder();
        while (stringTokenizer.hasMoreTokens()){
            String line = stringTokenizer.nextToken();
            String canonicalHostName;
            String hostName;
            if (line.contains("@")){
                hostName = line.replace("@", ".");
            }
            else{
                hostName = line;
            }
            try{
            	canonicalHostName = NslookupUtil.getCanonicalNameOrException(hostName);            	
                // A resolved name without a dot is treated like a failed lookup, so a bare name
                // that DNS does not place in a domain is reported instead of added.
                if (!canonicalHostName.contains(".")){
                    throw new UnknownHostException(String.format("DNS returns that Host [%s] is NOT in Domain!", hostName));
                }
            }catch(UnknownHostException e){
            	logger.warn(e.getMessage());
                // The line as typed is listed, not the rewritten name, so the user sees their own
                // input.
                incorrectHostsList.append(line).append("\n");
                continue;
            }
            result.add(new HostInformation(canonicalHostName, "", "HOST"));
        }
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        if (incorrectHostsList.length() > 0) {
            JTextArea hostsWithNoDomainsTextArea = new JTextArea(incorrectHostsList.toString());
            hostsWithNoDomainsTextArea.setRows(3);
            hostsWithNoDomainsTextArea.setEditable(false);
            JScrollPane hostsWithoutDomainsPane = new JScrollPane(hostsWithNoDomainsTextArea);
            JOptionPane.showMessageDialog(
                    this,

                    new JComponent[]{
                            new JLabel("The following host details are wrong for network Name Service: "),
                            hostsWithoutDomainsPane,
                            new JLabel("Correct it or remove from the list")
                    },
                    "Illegal host details",
                    JOptionPane.ERROR_MESSAGE);
        } else {
            hostList = removeDuplications(result);
            dispose();
        }
    }

    /**
     * Keeps the first of each set of equal entries, in input order, with equality decided by
     * HostInformation.equals through List.contains; each entry is checked against everything kept
     * so far.
     */
    private ArrayList<HostInformation> removeDuplications(ArrayList<HostInformation> sourceList){
        ArrayList<HostInformation> list = new ArrayList<>();
        sourceList.stream()
                .filter(newHostInfo -> !list.contains(newHostInfo))
                .forEach(list::add);
        return list;
    }

    public ArrayList<HostInformation> getHosts(){
        return hostList;
    }

    /**
     * Resolves two sample names up front and throws UnknownHostException if either fails, then
     * shows the dialog and prints each accepted host as name@domain.
     */
    public static void main(String[] args) throws IOException {
        InetAddress.getByName("dev-host1.example");
        InetAddress.getByName("qa-host2.example");
        ManualAddHostDialog d = new ManualAddHostDialog(null, "Add new host");
        d.setVisible(true);
        ArrayList<HostInformation> hostList = d.getHosts();
        if (hostList != null) {
            String res = "";
            for (HostInformation hostInformation : hostList) {
                res += hostInformation.getHostName() + "@" + hostInformation.getDomainName() + "\n";
            }
            System.out.println(res);
        }
    }


}
