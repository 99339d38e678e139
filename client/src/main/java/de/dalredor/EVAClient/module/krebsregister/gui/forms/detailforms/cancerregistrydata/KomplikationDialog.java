/*
 * Shows a modal dialog that records one complication, either as an abbreviation from a fixed list
 * or as an ICD code with a version, and returns it as a delimited string. getInstance builds one
 * shared dialog, whose constructor lays out the components once. Each showDialog call refills and
 * resets the fields, prefills them from a saved string, then blocks in setVisible until a button
 * calls exit. exit either runs save, which writes returnValue, or clears it, and then disposes the
 * window. Because the same instance is reused, all per-call state is reset in showDialog before
 * the dialog becomes visible.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import util.Misc;

public class KomplikationDialog extends JDialog {
    private final EVAClientInterface evaClient;

    enum ActionEnum {SAVE, CANCEL}

    private final JPanel plKomplikationen = new JPanel(new GridBagLayout());
    private final JLabel lbAbbreviation = new JLabel("Kürzel: ");
    private final JLabel lbIcdCode = new JLabel("ICD-Code: ");
    private final JLabel lbIcdVersion = new JLabel("ICD-Code-Version: ");
    private final JComboBox cbIcdVersion = new JComboBox();
    private final JComboBox cbAbbreviation = new JComboBox();
    private final JTextField tfIcdCode = new JTextField(20);
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int smallGap = GbcUtility.getInstance().getSmallGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();
    private JPanel mainPanel;
    private JPanel centerPanel;
    private JButton saveButton;
    private JButton cancelButton;
    /**
     * Carries the result from save or exit back to showDialog, which returns it once the modal
     * wait ends; it stays empty if the window is closed without a button.
     */
    private String returnValue = "";
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * dialog to other threads.
     */
    private volatile static KomplikationDialog instance;

    private KomplikationDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        setTitle("Komplikation");
        initComponents();
    }

    /**
     * The client argument is used only by the first call; later calls return the existing dialog,
     * still bound to the first client's main frame.
     */
    public static KomplikationDialog getInstance(EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (KomplikationDialog.class) {
                if (instance == null) {
                    instance = new KomplikationDialog(evaClient);
                }
            }
        }
        return instance;
    }

    /**
     * values is a previously returned string to prefill from, and trenner is the delimiter it was
     * written with; both may be null or empty to start blank.
     */
    public String showDialog(String values, String trenner) {
        setModal(true);
        setResizable(false);
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());
        // Both combo boxes are refilled on every show, and index 0 is then selected; for the
        // abbreviation box that index is the initial string from getKuerzel.
        ComboBoxUtility.getInstance().fillComboBox(cbIcdVersion, ComboBoxUtility.getInstance().getICDVersion());
        ComboBoxUtility.getInstance().fillComboBox(cbAbbreviation, getKuerzel());
        cbAbbreviation.setSelectedIndex(0);
        cbIcdVersion.setSelectedIndex(0);
        tfIcdCode.setText("");
        // Prefilling runs after the reset so that saved values override the defaults chosen just
        // above.
        fillExistungValues(values, trenner);
        // Clears any result left over from an earlier use of this shared instance.
        returnValue = "";
        requestFocusInWindow();
        // setVisible on a modal dialog blocks until exit calls dispose, so the return below sees
        // the value written by save.
        setVisible(true);
        return returnValue;
    }

    /**
     * Every entry after index 0 has the form "CODE: description"; getKuerzelIndex matches on
     * "CODE: " and save cuts at ": ", so new entries must keep this form, and the array size must
     * grow with them.
     */
    private String[] getKuerzel() {
        String[] array = new String[78];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "ABD: Abszeß in einem Drainagekanal";
        array[2] = "ABS: Abszeß, intraabdominaler oder intrathorakaler";
        array[3] = "ASF: Abszeß, subfaszialer";
        array[4] = "ANI: Akute Niereninsuffizienz";
        array[5] = "AEP: Alkoholentzugspsychose";
        array[6] = "ALR: Allergische Reaktion ohne Schocksymptomatik";
        array[7] = "ANS: Anaphylaktischer Schock";
        array[8] = "AEE: Anastomoseninsuffizienz einer Enterostomie";
        array[9] = "API: Apoplektischer Insult";
        array[10] = "BIF: Biliäre Fistel";
        array[11] = "BOG: Blutung, obere gastrointestinale (z.B \"Stressulkus\")";
        array[12] = "BOE: Bolusverlegung eines Endotubus";
        array[13] = "BSI: Bronchusstumpfinsuffizienz";
        array[14] = "CHI: Cholangitis";
        array[15] = "DAI: Darmanastomoseinsuffizienz";
        array[16] = "DPS: Darmpassagestörungen (z.B. protrahierte Atonie, Subileus, Ileus)";
        array[17] = "DIC: Disseminierte intravasale Koagulopathie";
        array[18] = "DEP: Drogenentzugspsychose";
        array[19] = "DLU: Druck- und Lagerungsschäden, z.B. Dekubitalulzera";
        array[20] = "DSI: Duodenalstumpfinsuffizienz";
        array[21] = "ENF: Enterale Fistel";
        array[22] = "GER: Gerinnungsstörung";
        array[23] = "HEM: Hämatemesis";
        array[24] = "HUR: Hämaturie";
        array[25] = "HAE: Hämorrhagischer Schock";
        array[26] = "HFI: Harnfistel";
        array[27] = "HNK: Hautnekrose im Operationsbereich";
        array[28] = "HZI: Herzinsuffizienz";
        array[29] = "HRS: Herzrhythmusstörungen";
        array[30] = "HNA: Hirnnervenausfälle";
        array[31] = "HOP: Hirnorganisches Psychosyndrom (z.B. \"Durchgangssyndrom\")";
        array[32] = "HYB: Hyperbilirubinämie";
        array[33] = "HYF: Hypopharynxfistel";
        array[34] = "IFV: Ileofemorale Venenthrombose";
        array[35] = "KAS: Kardiogener Schock";
        array[36] = "KES: Komplikationen einer Stomaanlage";
        array[37] = "KIM: Komplikation eines Implantates (Gefäßprothese, Totalendoprothese, Katheter), z.B. Dislokation";
        array[38] = "KRA: Krampfanfall";
        array[39] = "KDS: Kurzdarmsyndrom";
        array[40] = "LEV: Leberversagen";
        array[41] = "LOE: Lungenödem";
        array[42] = "LYF: Lymphfistel";
        array[43] = "LYE: Lymphozele";
        array[44] = "MES: Magenentleerungsstörung";
        array[45] = "MIL: Mechanischer Ileus";
        array[46] = "MED: Mediastinitis";
        array[47] = "MAT: Mesenterialarterien- oder -venenthrombose";
        array[48] = "MYI: Myokardinfarkt";
        array[49] = "RNB: Nachblutung, revisionsbedürftig, anderweitig nicht erwähnt";
        array[50] = "NAB: Nachblutung, nicht revisionsbedürftig, anderweitig nicht erwähnt";
        array[51] = "NIN: Nahtinsuffizienz, anderweitig nicht erwähnt";
        array[52] = "OES: Ösophagitis";
        array[53] = "OSM: Osteitis, Osteomyelitis";
        array[54] = "PAF: Pankreasfistel";
        array[55] = "PIT: Pankreatitis";
        array[56] = "PAB: Peranale Blutung";
        array[57] = "PPA: Periphere Parese";
        array[58] = "PAV: Peripherer arterieller Verschluß (Embolie, Thrombose)";
        array[59] = "PER: Peritonitis";
        array[60] = "PLB: Platzbauch";
        array[61] = "PEY: Pleuraempyem";
        array[62] = "PLE: Pleuraerguß";
        array[63] = "PMN: Pneumonie";
        array[64] = "PNT: Pneumothorax";
        array[65] = "PDA: Protrahierte Darmatonie (paralytischer Ileus)";
        array[66] = "PAE: Pulmonalarterienembolie";
        array[67] = "RPA: Rekurrensparese";
        array[68] = "RIN: Respiratorische Insuffizienz";
        array[69] = "SKI: Septische Komplikation eines Implantates";
        array[70] = "SES: Septischer Schock";
        array[71] = "SFH: Störungen des Flüssigkeits-, Elektrolyt- und Säurebasenhaushaltes";
        array[72] = "STK: Stomakomplikation (z.B. Blutung, Nekrose, Stenose)";
        array[73] = "TZP: Thrombozytopenie";
        array[74] = "TIA: TIA (transitorische ischämische Attacke) oder RIND (reversibles ischämisches neurologisches Defizit)";
        array[75] = "TRZ: Transfusionszwischenfall";
        array[76] = "WUH: Wundhämatom (konservativ therapiert)";
        array[77] = "WSS: Wundheilungsstörung, subkutane";
        return array;
    }

    /**
     * Each field is located by its label, cut at the next trenner, and stripped of the label. With
     * trenner "||" and values "Kuerzel:PMN||", the text becomes "PMN" and getKuerzelIndex selects
     * index 63. Each label that is present must be followed by trenner, since otherwise indexOf
     * returns -1 and substring(0, -1) throws.
     */
    private void fillExistungValues(String values, String trenner) {
        if (values == null || values.isEmpty()) return;
        String tmp = "";
        if (values.contains("ICD-Code:")) {
            tmp = values.substring(values.indexOf("ICD-Code:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("ICD-Code:", "");
            tfIcdCode.setText(tmp);
        }
        if (values.contains("Version:")) {
            tmp = values.substring(values.indexOf("Version:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Version:", "");
            // The version text is mapped to an index in the same getICDVersion list that filled
            // this combo box in showDialog.
            cbIcdVersion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getICDVersion(), tmp));
        }
        if (values.contains("Kuerzel:")) {
            tmp = values.substring(values.indexOf("Kuerzel:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Kuerzel:", "");
            cbAbbreviation.setSelectedIndex(getKuerzelIndex(tmp));
        }
    }

    /**
     * Returns the list index whose entry starts with the code plus ": ", so "PA" cannot match
     * "PAF: …". It returns 0, the initial entry, when the code is unknown or empty.
     */
    private int getKuerzelIndex(String kuerzel) {
        String[] array = getKuerzel();
        // Starts at 1 so the initial entry at index 0 is never compared.
        for (int i = 1; i < array.length; i++) {
            if (array[i].startsWith(kuerzel + ": ")) return i;
        }
        return 0;
    }

    /**
     * dispose ends the modal block in showDialog; a cancel clears returnValue so the caller
     * receives an empty string.
     */
    private void exit(ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            save();
        } else returnValue = "";
        dispose();
    }

    /**
     * Always writes with "||", whatever trenner showDialog was given. An abbreviation takes
     * precedence, and the ICD fields are then dropped. "PMN: Pneumonie" yields "PMN" followed by
     * three delimiters, "PMN||||||". With no abbreviation, code C and version V yield "||C||V||".
     * If neither is filled, the result is empty.
     */
    private void save() {
        String trenner = "||";
        // An abbreviation item containing "..." counts as nothing selected; a code of only spaces
        // is not empty and is still saved.
        if ((cbAbbreviation.getSelectedItem() == null || cbAbbreviation.getSelectedItem().toString().contains("...")) && tfIcdCode.getText().isEmpty()) {
            returnValue = "";
        } else {
            String tmp = "";
            if (cbAbbreviation.getSelectedItem() != null && !cbAbbreviation.getSelectedItem().toString().contains("...")) {
                tmp = cbAbbreviation.getSelectedItem().toString();
                // Every list entry past the first contains ": ", and items containing "..." were
                // excluded above, so indexOf does not return -1 here.
                tmp = tmp.substring(0, tmp.indexOf(": "));
            }
            returnValue = tmp + trenner;
            if (tmp.isEmpty()) {
                returnValue += tfIcdCode.getText() +
                        trenner +
                        (cbIcdVersion.getSelectedItem() != null ? cbIcdVersion.getSelectedItem().toString() : "") +
                        trenner;
            } else returnValue += trenner + trenner;
        }
    }

    /**
     * Runs once from the constructor; showDialog later refills the combo boxes but never rebuilds
     * the layout.
     */
    private void initComponents() {
        // Construct components
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new GridBagLayout());
        int row = 0;

        //init
        ComboBoxUtility.getInstance().fillComboBox(cbIcdVersion, ComboBoxUtility.getInstance().getICDVersion());

        // row is pre-incremented, so the hint takes row 1 and each label sits in column 0 with its
        // field in column 1 of the same row.
        plKomplikationen.add(new JLabel("Bitte nur entweder Kürzel oder ICD-Code ausfüllen."), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plKomplikationen.add(lbAbbreviation, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plKomplikationen.add(cbAbbreviation, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plKomplikationen.add(lbIcdCode, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plKomplikationen.add(tfIcdCode, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plKomplikationen.add(lbIcdVersion, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plKomplikationen.add(cbIcdVersion, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        // The form panel takes row 0 of centerPanel and the separator added below takes row 1.
        centerPanel.add(plKomplikationen, Misc.createGBC(0, 0, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        //Buttons
        saveButton = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

        // Associations
        saveButton.addActionListener(e -> exit(ActionEnum.SAVE));
        cancelButton.addActionListener(e -> exit(ActionEnum.CANCEL));

        //Panels
        centerPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(saveButton, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonPanel.add(cancelButton, Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        mainPanel.add(centerPanel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
    }

    /**
     * Selects the first button whose action command equals existingValues and stops; every element
     * of the enumeration must be an AbstractButton or the cast throws.
     */
    private void setSelectedRadioButton(String existingValues, Enumeration enumeration) {
        if (existingValues == null || existingValues.isEmpty()) return;
        while (enumeration.hasMoreElements()) {
            AbstractButton abstractButton = (AbstractButton) enumeration.nextElement();
            if (abstractButton.getActionCommand().equals(existingValues)) {
                abstractButton.setSelected(true);
                break;
            }
        }
    }
}
