/*
 * Shows and edits a set of module settings as a Swing form, reading each section from the server
 * as text and writing it back as global nodes under "KRMPRM". The constructor first loads the text
 * groups, because init fills both text-group combo boxes from that list, then builds the form,
 * locks the controls and calls loadData. Each load method runs a loadConfig command and cuts its
 * "Key:value" parts out of a "##"-separated reply. The edit button unlocks the controls, and
 * save() sends one Globals set per section. Read or write failures are only logged, so controls
 * keep their defaults or current values.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.RadioButtonUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.Textgroup;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import util.Misc;

/**
 * A panel that lives in the sidebar flow: it opens locked, the edit action unlocks it, and save()
 * writes every section and locks the hide controls again when the checkbox is cleared.
 */
public class ConfigurationPanel extends JPanel {

    private final EVAClientInterface evaClient;
    private final Sidebar sidebar;
    private JButton updateButton;
    private final GridBagConstraints mainGridBagConstraints;
    /**
     * Spacing values for the Insets used in init, all taken from the shared GbcUtility instance
     * when the panel is created.
     */
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int smallGap = GbcUtility.getInstance().getSmallGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();
    /**
     * Free text for the hide section; save writes it unchanged, and an empty field is stored as an
     * empty value.
     */
    private final JTextField tfText = new JTextField(50);
    private final JComboBox cbTextGroup = new JComboBox();
    private final JComboBox cbTextGroupSend = new JComboBox();
    private final JComboBox cbZertifizierung = new JComboBox();
    private final JComboBox cbSystem = new JComboBox();
    private final JComboBox cbVersionSideEffects = new JComboBox();
    /**
     * Filled once by loadTextgroups in the constructor and never changed later;
     * getTextgroupsAsArray turns it into the entries of both text-group combo boxes.
     */
    private final List<Textgroup> listTextgroups = new ArrayList<>();
    
    /**
     * Each group pairs a short and a long radio button, so exactly one choice per row is possible
     * once one is selected.
     */
    private final ButtonGroup bgTNM = new ButtonGroup();
    private final ButtonGroup bgTNMT = new ButtonGroup();
    private final ButtonGroup bgTNMN = new ButtonGroup();
    private final ButtonGroup bgTNMM = new ButtonGroup();
    
    private final ButtonGroup bgVDiagnose = new ButtonGroup();
    private final ButtonGroup bgOptionalDiagnose = new ButtonGroup();
    
    /**
     * The action commands set in init ("show"/"hide", "short"/"long") are the values saved to the
     * server and matched again when loading, not the visible German labels.
     */
    private final JRadioButton rbVDiagnoseEin = new JRadioButton("einblenden");
    private final JRadioButton rbVDiagnoseAus = new JRadioButton("ausblenden");
    private final JRadioButton rbOptionalDiagnoseEin = new JRadioButton("einblenden");
    private final JRadioButton rbOptionalDiagnoseAus = new JRadioButton("ausblenden");
    private final JRadioButton rbTNMshort = new JRadioButton("verkürzte Darstellung");
    private final JRadioButton rbTNMlong = new JRadioButton("Darstellung mit Auswahllisten");
    private final JRadioButton rbTNMTshort = new JRadioButton("verkürzte Auswahlliste");
    private final JRadioButton rbTNMTlong = new JRadioButton("komplette Auswahlliste");
    private final JRadioButton rbTNMMshort = new JRadioButton("verkürzte Auswahlliste");
    private final JRadioButton rbTNMMlong = new JRadioButton("komplette Auswahlliste");
    private final JRadioButton rbTNMNshort = new JRadioButton("verkürzte Auswahlliste");
    private final JRadioButton rbTNMNlong = new JRadioButton("komplette Auswahlliste");
    /**
     * Controls whether the text group and text fields can be edited; toogleFields and loadHideData
     * set those two fields from this box instead of from their enabled argument.
     */
    private JCheckBox chkFallakte = new JCheckBox("Eintrag in Fallakte, wenn für Diagnose keine Meldung erfolgen soll");

    /**
     * Builds the whole form; by the time the constructor returns, the controls show the server
     * values and are locked.
     */
    public ConfigurationPanel(EVAClientInterface evaClient, Sidebar sidebar) {
        this.evaClient = evaClient;
        this.sidebar = sidebar;

        this.setLayout(new GridBagLayout());

        // Shared constraints for the three rows of this panel; init starts with a two-column
        // heading and then narrows gridwidth to 1 for the rows below it.
        mainGridBagConstraints = new GridBagConstraints();

        mainGridBagConstraints.gridx = 0;
        mainGridBagConstraints.gridy = 0;
        mainGridBagConstraints.gridwidth = 2;
        mainGridBagConstraints.insets = new Insets(5, 5, 5, 5);
        mainGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        // Must run before init, because init fills cbTextGroup and cbTextGroupSend from
        // listTextgroups; if it ran later, both combo boxes would hold only the initial entry.
        loadTextgroups();

        init();
    }

    /**
     * Builds a new array on every call and is used both to fill cbVersionSideEffects and to look
     * up the saved version in loadNebenwirkung, so the order of entries is what ties a stored
     * value to an index.
     */
    private String[] fillVersion() {
        String[] array = new String[5];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "4";
        array[2] = "4.03";
        array[3] = "5.0";
        array[4] = "Sonstige";
        return array;
    }

    /**
     * Lays out the sections one below the other in plConfig, wires the checkbox, adds the heading,
     * edit button and config panel to this panel, then locks the controls and loads the saved
     * values.
     */
    private void init() {
        String heading = "Einstellungen für das Krebsregistermodul";
        JLabel lbHeading = new JLabel(heading);
        lbHeading.setFont(FontProvider.getInstance().getFont20());

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        updateButton = new JButton(new UpdateAction());
        buttonPanel.add(updateButton);

        // Each text-group combo box gets its own fresh array with the initial entry at index 0, so
        // combo index i matches listTextgroups entry i - 1.
        ComboBoxUtility.getInstance().fillComboBox(cbTextGroup, getTextgroupsAsArray());
        ComboBoxUtility.getInstance().fillComboBox(cbTextGroupSend, getTextgroupsAsArray());
        ComboBoxUtility.getInstance().fillComboBox(cbZertifizierung, ComboBoxUtility.getInstance().fillZertifizierung());
        ComboBoxUtility.getInstance().fillComboBox(cbSystem, ComboBoxUtility.getInstance().fillSystemAllgLeistungszustand());
        ComboBoxUtility.getInstance().fillComboBox(cbVersionSideEffects, fillVersion());
        JPanel plConfig = new JPanel(new GridBagLayout());

        JLabel lbTextGroupInfo = new JLabel("<html><b>Einstellungen zum Ablegen von Informationen in der Fallakte:</b></html>");
        JLabel lbHide = new JLabel("<html><b>Einstellungen für \"Diagnose ausblenden\":</b></html>");
        JLabel lbTextGroup = new JLabel("Textgruppe: ");
        JLabel lbText = new JLabel("Text: ");
        // Row counter shared by every section of plConfig; each label or control row increments it
        // first, so a section added in between shifts all later rows down.
        int row = 0;
        plConfig.add(lbTextGroupInfo, Misc.createGBC(0, row, 2, new Insets(largeGap, mediumGap, zeroGap, mediumGap)));

        row++;
        plConfig.add(lbHide, Misc.createGBC(0, row, 2, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));

        row++;
        plConfig.add(chkFallakte, Misc.createGBC(0, row, 2, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));

        row++;
        plConfig.add(lbTextGroup, Misc.createGBC(0, row, 1, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));
        // RELATIVE as gridwidth makes the control the next-to-last cell of its row, right after
        // the label in column 0.
        plConfig.add(cbTextGroup, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(smallGap, 0, zeroGap, mediumGap)));
        row++;
        plConfig.add(lbText, Misc.createGBC(0, row, 1, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));
        plConfig.add(tfText, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(smallGap, 0, zeroGap, mediumGap)));

        //Diagnose
        JLabel lbDiagnoseInfo = new JLabel("<html><b>Einstellungen für das Anzeigen von Diagnosen:</b></html>");
        // A separate grid for the radio rows, so the label and both buttons of each row line up in
        // their own three columns inside one plConfig cell.
        JPanel buttonDiagnosePanel = new JPanel(new GridBagLayout());

        bgVDiagnose.add(rbVDiagnoseEin);
        bgVDiagnose.add(rbVDiagnoseAus);
        rbVDiagnoseEin.setActionCommand("show");
        rbVDiagnoseAus.setActionCommand("hide");
        bgOptionalDiagnose.add(rbOptionalDiagnoseEin);
        bgOptionalDiagnose.add(rbOptionalDiagnoseAus);
        rbOptionalDiagnoseEin.setActionCommand("show");
        rbOptionalDiagnoseAus.setActionCommand("hide");

        // Both diagnosis groups start on "show"; loadDiagnoseData overwrites this only if the
        // server reply holds a "Typ:" part.
        RadioButtonUtility.getInstance().setSelectedRadioButton("show", bgVDiagnose.getElements());
        RadioButtonUtility.getInstance().setSelectedRadioButton("show", bgOptionalDiagnose.getElements());

        buttonDiagnosePanel.add(new JLabel("Verdachtsdiagnose: "), Misc.createGBC(0, 0, 1, new Insets(0, 0, 0, mediumGap)));
        buttonDiagnosePanel.add(rbVDiagnoseEin, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, mediumGap)));
        buttonDiagnosePanel.add(rbVDiagnoseAus, Misc.createGBC(2, 0, 1, new Insets(0, 0, 0, mediumGap)));

        buttonDiagnosePanel.add(new JLabel("optionale Diagnosen: "), Misc.createGBC(0, 1, 1, new Insets(0, 0, 0, mediumGap)));
        buttonDiagnosePanel.add(rbOptionalDiagnoseEin, Misc.createGBC(1, 1, 1, new Insets(0, 0, 0, mediumGap)));
        buttonDiagnosePanel.add(rbOptionalDiagnoseAus, Misc.createGBC(2, 1, 1, new Insets(0, 0, 0, mediumGap)));

        // An empty label in a row of its own with largeGap above it acts as the spacer between
        // sections; the same pattern repeats before each later section.
        JLabel label = new JLabel("      ");
        row++;
        plConfig.add(label, Misc.createGBC(0, row, 1, new Insets(largeGap, mediumGap, zeroGap, mediumGap)));
        row++;
        plConfig.add(lbDiagnoseInfo, Misc.createGBC(0, row, 2, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));
        row++;
        plConfig.add(buttonDiagnosePanel, Misc.createGBC(0, row, 2, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));

        //Senden
        JLabel lbSend = new JLabel("<html><b>Einstellungen für das Versenden von Meldungen:</b></html>");
        JLabel lbTextGroupSend = new JLabel("Textgruppe: ");

        label = new JLabel("      ");
        row++;
        plConfig.add(label, Misc.createGBC(0, row, 1, new Insets(largeGap, mediumGap, zeroGap, mediumGap)));

        row++;
        plConfig.add(lbSend, Misc.createGBC(0, row, 2, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));
        row++;
        plConfig.add(lbTextGroupSend, Misc.createGBC(0, row, 1, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));
        plConfig.add(cbTextGroupSend, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(smallGap, 0, zeroGap, mediumGap)));

        //Meldeinformationen
        JLabel lbMeldeInfo = new JLabel("<html><b>Einstellungen zu Meldeinformationen:</b></html>");
        JLabel lbZertifizierung = new JLabel("Zertifizierung: ");

        label = new JLabel("      ");
        row++;
        plConfig.add(label, Misc.createGBC(0, row, 1, new Insets(largeGap, mediumGap, zeroGap, mediumGap)));
        row++;
        plConfig.add(lbMeldeInfo, Misc.createGBC(0, row, 2, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));
        row++;
        plConfig.add(lbZertifizierung, Misc.createGBC(0, row, 1, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));
        plConfig.add(cbZertifizierung, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(smallGap, 0, zeroGap, mediumGap)));

        //Leistungszustand
        JLabel lbAllgLeistungszustandInfo = new JLabel("<html><b>Einstellungen zum Allgemeinen Leistungszustand:</b></html>");
        JLabel lbSystem = new JLabel("Klassifizierung nach: ");

        label = new JLabel("      ");
        row++;
        plConfig.add(label, Misc.createGBC(0, row, 1, new Insets(largeGap, mediumGap, zeroGap, mediumGap)));
        row++;
        plConfig.add(lbAllgLeistungszustandInfo, Misc.createGBC(0, row, 2, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));
        row++;
        plConfig.add(lbSystem, Misc.createGBC(0, row, 1, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));
        plConfig.add(cbSystem, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(smallGap, 0, zeroGap, mediumGap)));

        //TNM
        JLabel lbTNM = new JLabel("<html><b>Einstellungen zur Anzeige TNM:</b></html>");
        JPanel buttonTNMPanel = new JPanel(new GridBagLayout());

        bgTNM.add(rbTNMshort);
        bgTNM.add(rbTNMlong);
        rbTNMshort.setActionCommand("short");
        rbTNMlong.setActionCommand("long");

        // Every TNM group starts on "short"; loadTNM replaces each choice only when its key is
        // found in the server reply.
        RadioButtonUtility.getInstance().setSelectedRadioButton("short", bgTNM.getElements());

        buttonTNMPanel.add(new JLabel("Allgemeine Darstellung: "), Misc.createGBC(0, 0, 1, new Insets(0, 0, 0, mediumGap)));
        buttonTNMPanel.add(rbTNMshort, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, mediumGap)));
        buttonTNMPanel.add(rbTNMlong, Misc.createGBC(2, 0, 1, new Insets(0, 0, 0, mediumGap)));

        bgTNMT.add(rbTNMTshort);
        bgTNMT.add(rbTNMTlong);
        rbTNMTshort.setActionCommand("short");
        rbTNMTlong.setActionCommand("long");

        RadioButtonUtility.getInstance().setSelectedRadioButton("short", bgTNMT.getElements());

        buttonTNMPanel.add(new JLabel("Befüllung T-Values: "), Misc.createGBC(0, 1, 1, new Insets(0, 0, 0, mediumGap)));
        buttonTNMPanel.add(rbTNMTshort, Misc.createGBC(1, 1, 1, new Insets(0, 0, 0, mediumGap)));
        buttonTNMPanel.add(rbTNMTlong, Misc.createGBC(2, 1, 1, new Insets(0, 0, 0, mediumGap)));

        bgTNMN.add(rbTNMNshort);
        bgTNMN.add(rbTNMNlong);
        rbTNMNshort.setActionCommand("short");
        rbTNMNlong.setActionCommand("long");

        RadioButtonUtility.getInstance().setSelectedRadioButton("short", bgTNMN.getElements());

        buttonTNMPanel.add(new JLabel("Befüllung N-Values: "), Misc.createGBC(0, 2, 1, new Insets(0, 0, 0, mediumGap)));
        buttonTNMPanel.add(rbTNMNshort, Misc.createGBC(1, 2, 1, new Insets(0, 0, 0, mediumGap)));
        buttonTNMPanel.add(rbTNMNlong, Misc.createGBC(2, 2, 1, new Insets(0, 0, 0, mediumGap)));

        bgTNMM.add(rbTNMMshort);
        bgTNMM.add(rbTNMMlong);
        rbTNMMshort.setActionCommand("short");
        rbTNMMlong.setActionCommand("long");

        RadioButtonUtility.getInstance().setSelectedRadioButton("short", bgTNMM.getElements());

        buttonTNMPanel.add(new JLabel("Befüllung M-Values: "), Misc.createGBC(0, 3, 1, new Insets(0, 0, 0, mediumGap)));
        buttonTNMPanel.add(rbTNMMshort, Misc.createGBC(1, 3, 1, new Insets(0, 0, 0, mediumGap)));
        buttonTNMPanel.add(rbTNMMlong, Misc.createGBC(2, 3, 1, new Insets(0, 0, 0, mediumGap)));

        label = new JLabel("      ");
        row++;
        plConfig.add(label, Misc.createGBC(0, row, 1, new Insets(largeGap, mediumGap, zeroGap, mediumGap)));

        row++;
        plConfig.add(lbTNM, Misc.createGBC(0, row, 2, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));
        row++;
        plConfig.add(buttonTNMPanel, Misc.createGBC(0, row, 2, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));

        //Nebenwirkungen
        JLabel lbSideEffects = new JLabel("<html><b>Einstellungen zu Nebenwirkungen:</b></html>");
        JLabel lbVersionSideEffects = new JLabel("Version: ");

        label = new JLabel("      ");
        row++;
        plConfig.add(label, Misc.createGBC(0, row, 1, new Insets(largeGap, mediumGap, zeroGap, mediumGap)));
        row++;
        plConfig.add(lbSideEffects, Misc.createGBC(0, row, 2, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));
        row++;
        plConfig.add(lbVersionSideEffects, Misc.createGBC(0, row, 1, new Insets(smallGap, mediumGap, zeroGap, mediumGap)));
        plConfig.add(cbVersionSideEffects, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(smallGap, 0, zeroGap, mediumGap)));

        // Clicking the checkbox unlocks all other sections as well, and toogleFields then enables
        // the text group and text only if the box is now ticked.
        chkFallakte.addActionListener((ActionEvent e) -> {
            toogleFields(true);
        });
        
        // The heading is added while gridwidth is still 2 from the constructor; the following rows
        // use width 1 and move one grid row down each.
        this.add(lbHeading, mainGridBagConstraints);

        mainGridBagConstraints.gridwidth = 1;
        mainGridBagConstraints.gridy++;
        this.add(buttonPanel, mainGridBagConstraints);
        mainGridBagConstraints.gridy++;
        this.add(plConfig, mainGridBagConstraints);

        // Locks everything first so the form starts read-only; loadData then only changes the lock
        // of the hide fields, based on the stored checkbox value.
        this.toogleFields(false);
        loadData();
        // Sets the sidebar's cancel button mode to 0 for the read-only state; the edit action
        // switches it to 6.
        sidebar.switchCancelButtonAction(0);
    }

    /**
     * Each section is read by its own server command and parsed on its own, so a failed or empty
     * reply leaves only that section at its defaults.
     */
    public void loadData() {
        loadHideData();
        loadSendData();
        loadZertifizierung();
        loadSystem();
        loadTNM();
        loadNebenwirkung();
        loadDiagnoseData();
    }

    /**
     * Reads the hide section and sets the combo box, the checkbox with the lock state of the two
     * hide fields, and the text field.
     */
    private void loadHideData() {
        String values = "";
        try {
            // The server command's output is returned as one string; on failure the error is
            // logged and values stays "", so none of the parts below is applied.
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"HIDE\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Cuts one key out of the reply: with "Fallakte:X##TextGroup:AB##Text:Hallo", substring
        // gives "TextGroup:AB##Text:Hallo", the "##" cut gives "TextGroup:AB", and removing the
        // key leaves "AB".
        if (values != null && !values.isEmpty() && values.contains("TextGroup:")) {
            String tmp = values.substring(values.indexOf("TextGroup:"));
            tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
            tmp = tmp.replace("TextGroup:", "");
            // The stored value is matched against freshly built "short - name" entries; the index
            // returned by ComboBoxUtility becomes the selection.
            cbTextGroup.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getTextgroupsAsArray(), tmp));
        }

        if (values != null && !values.isEmpty() && values.contains("Fallakte:")) {
            String tmp = values.substring(values.indexOf("Fallakte:"));
            tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
            tmp = tmp.replace("Fallakte:", "");
            // Only the exact value "X", after trimming, ticks the box; any other text, including
            // an empty one, clears it.
            chkFallakte.setSelected("X".equals(tmp.trim()));
            // Sets the hide fields' lock directly from the stored checkbox value, overriding the
            // lock that init applied just before loadData.
            cbTextGroup.setEnabled(chkFallakte.isSelected());
            cbTextGroup.setEditable(chkFallakte.isSelected());
            tfText.setEnabled(chkFallakte.isSelected());
            tfText.setEditable(chkFallakte.isSelected());
        }

        // The last part of a reply has no "##" after it and is taken to the end, so
        // "…##Text:Hallo" yields "Hallo"; the text is not trimmed.
        if (values != null && !values.isEmpty() && values.contains("Text:")) {
            String tmp = values.substring(values.indexOf("Text:"));
            tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
            tmp = tmp.replace("Text:", "");
            tfText.setText(tmp);
        }
    }
    
    /**
     * Both commands share one try block, so if the first read fails the optional-diagnosis read is
     * skipped and its group stays on "show".
     */
    private void loadDiagnoseData() {
        String values = "";
        try {
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"Diagnose\")");
            
            if (values != null && !values.isEmpty() && values.contains("Typ:")) {
                String tmp = values.substring(values.indexOf("Typ:"));
                tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
                tmp = tmp.replace("Typ:", "");
                // The value is used as an action command, so "show" or "hide" select the matching
                // radio button of the suspected-diagnosis group.
                RadioButtonUtility.getInstance().setSelectedRadioButton(tmp, bgVDiagnose.getElements());
            }
            
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"optionaleDiagnose\")");
            
            if (values != null && !values.isEmpty() && values.contains("Typ:")) {
                String tmp = values.substring(values.indexOf("Typ:"));
                tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
                tmp = tmp.replace("Typ:", "");
                RadioButtonUtility.getInstance().setSelectedRadioButton(tmp, bgOptionalDiagnose.getElements());
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void save() {
        // Hide settings are written in both cases, so a cleared checkbox is stored as well. When it
        // is cleared, the update button is disabled and the controls are locked again. The
        // other sections are saved in both cases.
        if (chkFallakte.isSelected()) {
            updateButton.setEnabled(true);
            saveHideGlobal();
        } else {
            updateButton.setEnabled(false);
            saveHideGlobal();
            this.toogleFields(false);
        }

        // Each save method catches and logs its own errors, so a failed write in one section does
        // not stop the later sections from being sent.
        saveSendGlobal();
        saveMeldungGlobal();
        saveAllgLeistungszustandGlobal();
        saveTNMGlobal();
        saveNebenwirkungGlobal();
        saveDiagnoseGlobal();
    }

    /**
     * Writes the selected classification system as node "System" under the "Leistungszustand"
     * subscript.
     */
    private void saveAllgLeistungszustandGlobal() {
        try {
            Globals meldungGlobal = new Globals("KRMPRM", new String[]{"Leistungszustand"});
            Global zertifizierung = new Global(new String[]{"System"});
            // getSelectedItem() is used as text; the combo box was filled from
            // fillSystemAllgLeistungszustand in init.
            String tmp = cbSystem.getSelectedItem().toString();

            // An entry containing "..." is not written, so the set is sent without a System node;
            // the full display text is stored otherwise.
            if (!tmp.contains("...")) {
                zertifizierung.setValue(tmp);
                meldungGlobal.addGlobal(zertifizierung);
            }

            // The set is sent even when no node was added to it.
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), meldungGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ConfigurationPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes the certification setting under "Meldung" in the same way, but stores only the part
     * of the entry before the first colon.
     */
    private void saveMeldungGlobal() {
        try {
            Globals meldungGlobal = new Globals("KRMPRM", new String[]{"Meldung"});
            Global zertifizierung = new Global(new String[]{"Zertifizierung"});
            String tmp = cbZertifizierung.getSelectedItem().toString();

            if (!tmp.contains("...")) {
                // "A: description" becomes "A", and an entry without a colon is stored trimmed as
                // it is.
                tmp = tmp.contains(":") ? tmp.substring(0, tmp.indexOf(":")).trim() : tmp.trim();
                zertifizierung.setValue(tmp);
                meldungGlobal.addGlobal(zertifizierung);
            }

            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), meldungGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ConfigurationPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Same cut-out parsing as loadHideData, for the single text-group value of the send section.
     */
    private void loadSendData() {
        String values = "";
        try {
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"SEND\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (values != null && !values.isEmpty() && values.contains("TextGroup:")) {
            String tmp = values.substring(values.indexOf("TextGroup:"));
            tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
            tmp = tmp.replace("TextGroup:", "");
            cbTextGroupSend.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getTextgroupsAsArray(), tmp));
        }
    }

    /**
     * Builds one set with up to three nodes, Fallakte, TextGroup and Text, and sends it in one
     * call.
     */
    private void saveHideGlobal() {
        try {
            Globals hideGlobal = new Globals("KRMPRM", new String[]{"HIDE"});
            Global fallakte = new Global(new String[]{"Fallakte"});
            // A cleared checkbox is stored as an empty value.
            fallakte.setValue(chkFallakte.isSelected() ? "X" : "");

            hideGlobal.addGlobal(fallakte);

            Global textGroup = new Global(new String[]{"TextGroup"});
            String tmp = cbTextGroup.getSelectedItem().toString();

            if (!tmp.contains("...")) {
                // Keeps only the short name from a "short - name" entry: in "AB - Name" the dash
                // is at index 3, substring(0, 2) gives "AB", and trim removes spaces; an entry
                // without a dash after index 0 is stored trimmed as it is.
                textGroup.setValue(tmp.indexOf("-") > 0 ? tmp.substring(0, tmp.indexOf("-") - 1).trim() : tmp.trim());
                hideGlobal.addGlobal(textGroup);
            }

            Global text = new Global(new String[]{"Text"});
            // The text is sent as it is, even when the field is locked or empty.
            text.setValue(tfText.getText());
            hideGlobal.addGlobal(text);

            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), hideGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ConfigurationPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes only the TextGroup node of the send section, using the same short-name cut as
     * saveHideGlobal.
     */
    private void saveSendGlobal() {
        try {
            Globals sendGlobal = new Globals("KRMPRM", new String[]{"SEND"});

            Global textGroup = new Global(new String[]{"TextGroup"});
            String tmp = cbTextGroupSend.getSelectedItem().toString();

            if (!tmp.contains("...")) {
                textGroup.setValue(tmp.indexOf("-") > 0 ? tmp.substring(0, tmp.indexOf("-") - 1).trim() : tmp.trim());
                sendGlobal.addGlobal(textGroup);
            }

            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), sendGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ConfigurationPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Fills listTextgroups from the server's "TG" entries in "PRM"; without a connector or direct
     * access the list stays empty and both text-group combos hold only the initial entry.
     */
    private void loadTextgroups() {
        if (evaClient.getEVAConnector() != null && evaClient.getEVAConnector().getEVADirect() != null) {
            Globals globals;
            try {
                globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "PRM", 1, new String[]{"TG"});

                for (Global glo : globals.getGlobals()) {
                    // Entries without any index are skipped; each other entry becomes a Textgroup
                    // from its first index and its value, in the order the server returns them.
                    if (glo.getIndizes().length >= 1) {
                        listTextgroups.add(new Textgroup(glo.getIndizes()[0], glo.getValue()));
                    }
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                Logger.getLogger(ConfigurationPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * The edit action behind updateButton; it only unlocks the controls, and saving is triggered
     * elsewhere through save().
     */
    private class UpdateAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "user-properties");

        public UpdateAction() {
            this.putValue(Action.NAME, "Bearbeiten");
            // The mnemonic 'B' makes the button reachable with the platform's mnemonic key plus B.
            this.putValue(Action.MNEMONIC_KEY, (int) 'B');
            this.putValue(Action.SHORT_DESCRIPTION, "Konfiguration bearbeiten");
            this.putValue(Action.SMALL_ICON, icon);
            this.putValue(Action.LARGE_ICON_KEY, icon);
            this.setEnabled(true);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Unlocks every section; the text group and text follow the checkbox state, not this
            // argument.
            toogleFields(true);
            // Puts the sidebar's cancel button into mode 6 while editing; init used mode 0.
            sidebar.switchCancelButtonAction(6);
        }
    }

    /**
     * Sets the lock of all controls except the checkbox itself: the text group and text follow
     * chkFallakte, every other control follows the argument.
     */
    private void toogleFields(boolean enabled) {
        if (chkFallakte.isSelected()) {
            cbTextGroup.setEnabled(true);
            cbTextGroup.setEditable(true);
            tfText.setEnabled(true);
            tfText.setEditable(true);
        } else {
            cbTextGroup.setEnabled(false);
            cbTextGroup.setEditable(false);
            tfText.setEnabled(false);
            tfText.setEditable(false);
        }
        // Combo boxes get setEditable as well as setEnabled, so when unlocked they also accept
        // typed text that is not in their list.
        cbTextGroupSend.setEnabled(enabled);
        cbTextGroupSend.setEditable(enabled);
        cbSystem.setEnabled(enabled);
        cbSystem.setEditable(enabled);
        cbZertifizierung.setEnabled(enabled);
        cbZertifizierung.setEditable(enabled);
        rbVDiagnoseEin.setEnabled(enabled);
        rbVDiagnoseAus.setEnabled(enabled);
        rbOptionalDiagnoseEin.setEnabled(enabled);
        rbOptionalDiagnoseAus.setEnabled(enabled);
        rbTNMshort.setEnabled(enabled);
        rbTNMlong.setEnabled(enabled);
        rbTNMTshort.setEnabled(enabled);
        rbTNMTlong.setEnabled(enabled);
        rbTNMNshort.setEnabled(enabled);
        rbTNMNlong.setEnabled(enabled);
        rbTNMMshort.setEnabled(enabled);
        rbTNMMlong.setEnabled(enabled);
        cbVersionSideEffects.setEnabled(enabled);
        cbVersionSideEffects.setEditable(enabled);
    }

    /**
     * Builds an array one longer than the list: with two text groups it has length 3, the initial
     * entry at 0 and "short - name" at 1 and 2.
     */
    private String[] getTextgroupsAsArray() {
        int size = listTextgroups.size();
        int i = 1;
        String[] array = new String[size + 1];
        array[0] = ComboBoxUtility.getInstance().getInitialString();

        for (Textgroup entry : listTextgroups) {
            // The " - " separator here is what saveHideGlobal and saveSendGlobal search for to get
            // the short name back.
            array[i] = entry.getShortName() + " - " + entry.getName();
            i++;
        }
        return array;
    }

    /**
     * Reads the stored version and selects it by its position in fillVersion, so a value not in
     * that list relies on what getSelectedIndex returns for no match.
     */
    private void loadNebenwirkung() {
        String values = "";
        try {
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"Nebenwirkung\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (values != null && !values.isEmpty() && values.contains("Version:")) {
            String tmp = values.substring(values.indexOf("Version:"));
            tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
            tmp = tmp.replace("Version:", "");
            cbVersionSideEffects.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(fillVersion(), tmp));
        }
    }

    /**
     * Reads the stored certification and looks it up in a new fillZertifizierung array; the value
     * was stored without its text after the colon, so matching depends on how getSelectedIndex
     * compares.
     */
    private void loadZertifizierung() {
        String values = "";
        try {
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"Meldung\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (values != null && !values.isEmpty() && values.contains("Zertifizierung:")) {
            String tmp = values.substring(values.indexOf("Zertifizierung:"));
            tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
            tmp = tmp.replace("Zertifizierung:", "");
            cbZertifizierung.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillZertifizierung(), tmp));
        }
    }

    /**
     * Reads the stored classification system and selects it by looking it up in a new
     * fillSystemAllgLeistungszustand array.
     */
    private void loadSystem() {
        String values = "";
        try {
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"Leistungszustand\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (values != null && !values.isEmpty() && values.contains("System:")) {
            String tmp = values.substring(values.indexOf("System:"));
            tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
            tmp = tmp.replace("System:", "");
            cbSystem.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillSystemAllgLeistungszustand(), tmp));
        }
    }

    /**
     * Reads four keys from one TNM reply, each cut out up to its own "##", and applies each one to
     * its radio group only if the key is present.
     */
    private void loadTNM() {
        String values = "";
        try {
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"TNM\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
        }

        // "Typ:" is looked up only within the TNM reply, so it does not clash with the diagnosis
        // "Typ:" keys, which come from other commands.
        if (values != null && !values.isEmpty() && values.contains("Typ:")) {
            String tmp = values.substring(values.indexOf("Typ:"));
            tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
            tmp = tmp.replace("Typ:", "");
            RadioButtonUtility.getInstance().setSelectedRadioButton(tmp, bgTNM.getElements());
        }

        if (values != null && !values.isEmpty() && values.contains("T-Values:")) {
            String tmp = values.substring(values.indexOf("T-Values:"));
            tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
            tmp = tmp.replace("T-Values:", "");
            RadioButtonUtility.getInstance().setSelectedRadioButton(tmp, bgTNMT.getElements());
        }

        if (values != null && !values.isEmpty() && values.contains("N-Values:")) {
            String tmp = values.substring(values.indexOf("N-Values:"));
            tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
            tmp = tmp.replace("N-Values:", "");
            RadioButtonUtility.getInstance().setSelectedRadioButton(tmp, bgTNMN.getElements());
        }

        if (values != null && !values.isEmpty() && values.contains("M-Values:")) {
            String tmp = values.substring(values.indexOf("M-Values:"));
            tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
            tmp = tmp.replace("M-Values:", "");
            RadioButtonUtility.getInstance().setSelectedRadioButton(tmp, bgTNMM.getElements());
        }
    }

    /**
     * Writes the four TNM choices as the action commands of the selected buttons, "short" or
     * "long", all in one set.
     */
    private void saveTNMGlobal() {
        try {
            Globals meldungGlobal = new Globals("KRMPRM", new String[]{"TNM"});
            Global typTNM = new Global(new String[]{"Typ"});
            // getSelection() gives the button model of the selected radio button, whose action
            // command was set in init.
            String tmp = bgTNM.getSelection().getActionCommand();

            typTNM.setValue(tmp);
            meldungGlobal.addGlobal(typTNM);
          
            Global typTNMT = new Global(new String[]{"T-Values"});
            tmp = bgTNMT.getSelection().getActionCommand();

            typTNMT.setValue(tmp);
            meldungGlobal.addGlobal(typTNMT);
            
            Global typTNMN = new Global(new String[]{"N-Values"});
            tmp = bgTNMN.getSelection().getActionCommand();

            typTNMN.setValue(tmp);
            meldungGlobal.addGlobal(typTNMN);
            
            Global typTNMM = new Global(new String[]{"M-Values"});
            tmp = bgTNMM.getSelection().getActionCommand();

            typTNMM.setValue(tmp);
            meldungGlobal.addGlobal(typTNMM);

            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), meldungGlobal);
            
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ConfigurationPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Sends two separate sets, "Diagnose" and "optionaleDiagnose", each with a single Typ node
     * holding "show" or "hide".
     */
    private void saveDiagnoseGlobal() {
        try {
            Globals meldungGlobal = new Globals("KRMPRM", new String[]{"Diagnose"});
            Global typDiagnose = new Global(new String[]{"Typ"});
            String tmp = bgVDiagnose.getSelection().getActionCommand();

            typDiagnose.setValue(tmp);
            meldungGlobal.addGlobal(typDiagnose);
            
            // The first set is sent before the second is built, so if the second send fails, the
            // first value is already stored.
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), meldungGlobal);
            
            meldungGlobal = new Globals("KRMPRM", new String[]{"optionaleDiagnose"});
            typDiagnose = new Global(new String[]{"Typ"});
            tmp = bgOptionalDiagnose.getSelection().getActionCommand();

            typDiagnose.setValue(tmp);
            meldungGlobal.addGlobal(typDiagnose);
          
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), meldungGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ConfigurationPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Unlike the other save methods, this one sends nothing at all when the selected version
     * contains "...", so the stored version stays unchanged.
     */
    private void saveNebenwirkungGlobal() {
        boolean toSave = false;
        try {
            Globals meldungGlobal = new Globals("KRMPRM", new String[]{"Nebenwirkung"});
            Global typTNM = new Global(new String[]{"Version"});
            String tmp = cbVersionSideEffects.getSelectedItem().toString();

            if (!tmp.contains("...")) {
                typTNM.setValue(tmp);
                meldungGlobal.addGlobal(typTNM);
                toSave = true;
            }

            // toSave is true only when the Version node was added just above.
            if (toSave) {
                evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), meldungGlobal);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ConfigurationPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
