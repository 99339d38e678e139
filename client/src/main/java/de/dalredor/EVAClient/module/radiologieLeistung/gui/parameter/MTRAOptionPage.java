/*
 * Maintains MTRA entries in ^RLPRM under subscript "MTA". Each code has a node holding its name
 * and a "DK" child holding a documentation code. initComponents loads the MTRA and
 * documentation-code lists into two combo boxes. Choosing an MTRA sets mtra, fills the form from
 * mtraMap through refreshValues, and swaps the create button for delete. saveSettings writes both
 * nodes in one SET command and then rebuilds the page, and the create and delete buttons rebuild
 * it as well, so the lists are reloaded from the server after each change.
 */
package de.dalredor.EVAClient.module.radiologieLeistung.gui.parameter;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MTRAOptionPage extends OptionPage {

    private EVAClientInterface evaClient = RadiologieLeistung.evaClient;
    private String mtra;
    private JPanel topPanel, mainPanel, centerPanel;
    private JTextField kuerzelFeld, nameFeld;
    private JComboBox<String> mtraComboBox, dkComboBox;
    private JButton neuButton, löschenButton;
    /**
     * mtraMap mixes two kinds of keys: the code maps to the name, and the code plus ";DK" maps to
     * the documentation code (e.g. "AB" → name, "AB;DK" → "X1"). dkMap maps each documentation
     * code to its description.
     */
    private Map<String, String> mtraMap, dkMap;

    public MTRAOptionPage(String name, Icon icon) {
        super(name, icon);
    }

    @Override
    public void initComponents() {
        super.initComponents();
        mtra = "";
        mainPanel = new JPanel(new BorderLayout());
        topPanel = new JPanel();
        centerPanel = new JPanel(new MigLayout("nogrid,gap 5"));

        JLabel mtraLabel = new JLabel("MTRA");
        mtraComboBox = createMTRAComboBox();
        // The key field is locked while an existing MTRA is shown, so its code cannot be changed.
        // It is unlocked again when the empty entry is chosen.
        mtraComboBox.addItemListener((ItemEvent e) -> {
            if (mtraComboBox.getSelectedItem() != null && !mtraComboBox.getSelectedItem().toString().isEmpty()) {
                mtra = mtraComboBox.getSelectedItem().toString().split("\\(")[0].trim();
                refreshValues();
                topPanel.remove(neuButton);
                topPanel.add(löschenButton);
                kuerzelFeld.setEnabled(false);
            } else {
                mtra = "";
                refreshValues();
                topPanel.remove(löschenButton);
                topPanel.add(neuButton);
                kuerzelFeld.setEnabled(true);

            }
        });
        neuButton = new JButton("MTRA anlegen");
        neuButton.addActionListener((ActionEvent e) -> {
            // There is no existing-code check here. Saving a code that is already present
            // overwrites its name and DK nodes through the SET in saveSettings.
            mtra = kuerzelFeld.getText();
            saveSettings();
            // saveSettings has already rebuilt the page on its non-failing path; this rebuild runs
            // after that one.
            MTRAOptionPage.this.removeAll();
            initComponents();
            revalidate();
            repaint();
        });

        löschenButton = new JButton("MTRA löschen");
        löschenButton.addActionListener((ActionEvent e) -> {
            if (mtraComboBox.getSelectedItem() != null) {
                String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, "Radiologie Leistungen", "MTRA löschen", "Möchten Sie wirklich den MTRA " + mtra + " löschen?", "1", false, null);
                // The entry is removed only when the dialog returns "2".
                if (answer.equals("2")){
                    // A MUMPS KILL removes the node together with its descendants, so the "DK"
                    // child goes as well.
                    String command = "K ^RLPRM(\"MTA\",\"" + mtra.replace("\"", "\"\"") + "\")";
                    try {
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
                        mtra = "";
                        MTRAOptionPage.this.removeAll();
                        initComponents();
                        revalidate();
                        repaint();
                    } catch (RemoteException | MumpsExecuteException ex) {
                        evaClient.getLogger().log(Level.SEVERE, null, ex);
                    }
                }
            }
        });

        topPanel.add(mtraLabel);
        topPanel.add(mtraComboBox);
        topPanel.add(neuButton);

        JLabel kuerzelLabel = new JLabel("Kürzel");
        kuerzelFeld = new JTextField();
        JLabel nameLabel = new JLabel("Name");
        nameFeld = new JTextField();
        JLabel dkLabel = new JLabel("Dokukürzel");
        dkComboBox = createDKComboBox();

        centerPanel.add(kuerzelLabel);
        centerPanel.add(kuerzelFeld, "w 100,wrap");
        centerPanel.add(nameLabel);
        centerPanel.add(nameFeld, "w 200,wrap");
        centerPanel.add(dkLabel);
        centerPanel.add(dkComboBox);

        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        add(mainPanel);

    }

    /**
     * erstellt ComboBox für MTRAs
     */
    private ListExComboBox createMTRAComboBox() {
        ListExComboBox comboBox = new ListExComboBox();
        comboBox.addItem("");
        mtraMap = new HashMap<>();
        String command = "W $$GetMTAs^RLV2()";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] mtras = returnString.split("\\$\\?");
            for (String mta : mtras) {
                // Skips empty entries, which also keeps an empty server reply from adding a second
                // blank item.
                if (mta.isEmpty()) {
                    continue;
                }
                String[] mtraSplit = mta.split(";");
                String kuerzel = mtraSplit[0];
                String bezeichnung = mtraSplit.length > 1 ? mtraSplit[1] : "";
                String dk = mtraSplit.length > 2 ? mtraSplit[2] : "";
                mtraMap.put(kuerzel, bezeichnung);
                // The documentation code is stored under a derived key in the same map, so
                // refreshValues needs only the MTRA code to find both values.
                mtraMap.put(kuerzel + ";DK", dk);
                comboBox.addItem(kuerzel + " (" + bezeichnung + ")");

            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        return comboBox;
    }

    /**
     * erstellt ComboBox mit Dokukürzeln
     */
    private ListExComboBox createDKComboBox() {
        ListExComboBox comboBox = new ListExComboBox();
        comboBox.addItem("");
        dkMap = new HashMap<>();
        String command = "W $$getDKs^RLV2()";
        try {
            String returnString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] dks = returnString.split("\\$\\?");
            for (String dk : dks) {
                // Unlike the MTRA list, empty entries are not skipped here.
                String[] dksplit = dk.split(";");
                String kuerzel = dksplit[0];
                String bezeichnung = dksplit.length > 1 ? dksplit[1] : "";

                dkMap.put(kuerzel, bezeichnung);
                comboBox.addItem(kuerzel + " (" + bezeichnung + ")");
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE, null, ex);
        }
        comboBox.setRenderer(new CommonComboBoxRenderer());
        comboBox.setBackground(new Color(210, 230, 255));
        return comboBox;

    }

    /**
     * erneuert die Felder
     */
    private void refreshValues() {
        // createMTRAComboBox assigns mtraMap before its server call, so a failed load still leaves
        // an empty map rather than null.
        if (mtraMap != null) {
            kuerzelFeld.setText(mtra);
            nameFeld.setText(mtraMap.get(mtra) != null ? mtraMap.get(mtra) : "");
            String dk = mtraMap.get(mtra + ";DK");
            // Resetting first means a missing or empty DK code leaves the empty entry selected.
            // Otherwise the "CODE (Bezeichnung)" text is rebuilt to match the item text
            // createDKComboBox added.
            dkComboBox.setSelectedItem("");
            if (dk != null && !dk.isEmpty()) {
                dkComboBox.setSelectedItem(dk + " (" + dkMap.get(dk) + ")");
            }

        } else {
            kuerzelFeld.setText("");
            nameFeld.setText("");
            dkComboBox.setSelectedItem("");
        }
        revalidate();
        repaint();
    }

    /**
     * Speichert die Daten in das PRM Global
     */
    @Override
    public void saveSettings() {
        super.saveSettings();
        if (kuerzelFeld != null && !kuerzelFeld.getText().isEmpty()) {
            // Anführungszeichen für das MUMPS-Stringliteral verdoppeln
            String kuerzel = kuerzelFeld.getText().replace("\"", "\"\"");
            // For key "AB", name "Name" and DK item "X1 (Röntgen)", this sends S
            // ^RLPRM("MTA","AB")="Name",^RLPRM("MTA","AB","DK")="X1".
            String command = "S ^RLPRM(\"MTA\",\"" + kuerzel + "\")=\"" + nameFeld.getText().replace("\"", "\"\"") + "\",^RLPRM(\"MTA\",\"" + kuerzel + "\",\"DK\")=\"" + dkComboBox.getSelectedItem().toString().split("\\(")[0].trim().replace("\"", "\"\"") + "\"";
            try {
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.SEVERE, null, ex);
                // On failure the user is told, and the method returns before the rebuild, so the
                // typed values remain in the form.
                EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), getLocation(), 2, "Radiologie Leistungen", "Speichern fehlgeschlagen", "Der MTRA konnte nicht gespeichert werden.");
                return;
            }
        }
        // The page is rebuilt after every save that did not fail, even when nothing was written, so
        // both combo boxes reload from the server.
        MTRAOptionPage.this.removeAll();
        initComponents();
        revalidate();
        repaint();
    }

}
