/*
 * Collects one radiotherapy record in a Swing form and returns it as one delimited text.
 * getInstance builds the dialog once, and the constructor and initComponents create and lay out
 * the controls. showDialog resets every control, loads earlier text through fillExistungValues and
 * then blocks on the modal setVisible. Both buttons go through exit, which either lets save build
 * returnValue or blanks it, then disposes the window so showDialog can return that field. While
 * the form is open, the Applikationsart combo box runs validateApplikationsart to enable the
 * fitting controls, swap the Strahlenart list and switch the units, and the version radio buttons
 * swap the Zielgebiet list.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.ObligatedLabels;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import util.Misc;

/**
 * Modal dialog for one radiotherapy record. It is filled from a "key:value" string and returns one
 * in the same form, or "" on cancel or when a required field is missing. One instance is shared,
 * so showDialog resets it before every use.
 */
public class BestrahlungDialog extends JDialog {
    /**
     * Which button closed the dialog. Only SAVE builds a return value.
     */
    enum ActionEnum{SAVE, CANCEL}

    /**
     * Labels that get the required-field marking. initComponents clears the list, adds four labels
     * to it and passes it to ObligatedLabels once all controls are placed.
     */
    private ArrayList<JLabel> obligatedLabelsList = new ArrayList();

    /**
     * The client given to the first getInstance call. It supplies the main frame that showDialog
     * centers the dialog on, and it is handed to both DateFields.
     */
    private final EVAClientInterface evaClient;

    /**
     * Captions for the form rows. They are final and assigned in the constructor before
     * initComponents runs, because initComponents adds them to plRadiotherapy and a null component
     * cannot be added to a container.
     */
    private final JLabel lbRadiochemo ;
    private final JLabel lbStereotaktisch ;
    private final JLabel lbAtemgetriggert ;
    private final JLabel lbInterEndo ;
    private final JLabel lbRateType ;
    private final JLabel lbZielgebiet ;
    private final JLabel lbSeiteZielgebiet ;
    private final JLabel lbStrahlenart ;
    private final JLabel lbGesamtdosis ;
    private final JLabel lbEinzeldosis ;
    private final JLabel lbBoost ;
    private final JLabel lbDateBegin ;
    private final JLabel lbEnde ;
    private final JLabel lbApplikationsart  ;
    private final JLabel lbMetabolischTyp  ;
    /**
     * Fixed "Gy" captions that share a grid cell with the unit combo boxes. save reads their text
     * as the unit whenever the matching combo box is hidden, which is the case for every
     * Applikationsart except Metabolisch.
     */
    private final JLabel lbEinheitGesamtdosis ;
    private final JLabel lbEinheitEinzeldosis ;

    /**
     * Holds the 2014 and 2021 version buttons. Its selected action command chooses the list in
     * getZielgebiet, and save writes it as "Zielgebiet Version".
     */
    private final ButtonGroup bgZielgebiet = new ButtonGroup();
    /**
     * Holds the "I" and "K" buttons, which are enabled only while Kontakt is chosen.
     */
    private final ButtonGroup bgInterstitiellEndokavitaer = new ButtonGroup();
    /**
     * Holds the "RCJ" and "RCN" buttons, which are enabled only while Perkutan is chosen.
     */
    private final ButtonGroup bgRadiochemo = new ButtonGroup();
    /**
     * Its action listener, added in initComponents, runs validateApplikationsart on every
     * selection. Loading or resetting this combo box therefore also sets the state of the
     * dependent controls.
     */
    private final JComboBox cbApplikationsart = new JComboBox();
    private final JComboBox cbRateType = new JComboBox();
    private final JComboBox cbMetabolischTyp = new JComboBox();
    private final JComboBox cbSeiteZielgebiet = new JComboBox();
    /**
     * Holds either the standard list or the nuclide list, depending on the last branch
     * validateApplikationsart took. fillExistungValues must look up a stored value in that same
     * list, otherwise the index it computes points to another entry.
     */
    private final JComboBox cbStrahlenart = new JComboBox();
    private final JComboBox cbBoost = new JComboBox();
    /**
     * Filled only in the Metabolisch branch of validateApplikationsart and hidden in every other
     * branch, so they hold no items until Metabolisch has been chosen once.
     */
    private final JComboBox cbEinheitGesamtdosis = new JComboBox();
    private final JComboBox cbEinheitEinzeldosis = new JComboBox();
    /**
     * Refilled from getZielgebiet whenever the version changes, so its items always belong to the
     * version selected in bgZielgebiet.
     */
    private final ExtendedPopupComboBox cbZielgebiet = new ExtendedPopupComboBox();
    /**
     * Dose entry fields, 10 columns wide. A DecimalKeyListener filters typed characters, and save
     * writes the text with commas turned into dots.
     */
    private final JTextField tfGesamtdosis = new JTextField(10);
    private final JTextField tfEinzeldosis = new JTextField(10);

    /**
     * save writes "X" for a checked box and an empty value otherwise, and fillExistungValues reads
     * the same two forms back.
     */
    private final JCheckBox chkStereotaktisch = new JCheckBox();
    private final JCheckBox chkAtemgetriggert = new JCheckBox();

    /**
     * The grid of form rows. initComponents puts each caption in column 0 and its control from
     * column 1 on, using a row counter that grows by one for each row.
     */
    private final JPanel plRadiotherapy = new JPanel(new GridBagLayout());

    /**
     * Passed to both DateFields as their initial date argument.
     */
    private final String initialDateOBDS = " 01.01.2000 ";

    /**
     * Gap sizes taken from GbcUtility when the instance is built. initComponents uses them in the
     * insets of every placed component.
     */
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int smallGap = GbcUtility.getInstance().getSmallGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();

    /**
     * Created in initComponents rather than at the declaration, because the DateField constructor
     * needs evaClient, which is still null while the field initializers run.
     */
    private DateField dfDateBegin;
    private DateField dfDateEnd;

    /**
     * Built in initComponents. mainPanel becomes the content pane, with centerPanel at the top and
     * the button row at the bottom.
     */
    private JPanel mainPanel;
    private JPanel centerPanel;
    private JButton saveButton;
    private JButton cancelButton;

    /**
     * Set by exit before dispose and read by showDialog once the modal setVisible returns.
     */
    private String returnValue = "";

    /**
     * volatile is needed for the double-checked locking in getInstance; without it another thread
     * could see a partly built dialog.
     */
    private static volatile BestrahlungDialog instance;

    /**
     * Private, so the dialog is created only through getInstance. The order matters: evaClient and
     * the labels must be set before initComponents reads them.
     */
    private BestrahlungDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        setTitle("Bestrahlung");

        lbRadiochemo =  new JLabel("Radiochemo: ");
        lbStereotaktisch = new JLabel("Stereotaktisch: ");
        lbAtemgetriggert =  new JLabel("Atemgetriggert: ");
        lbInterEndo =  new JLabel("Interstitiell endokavitaer: ");
        lbRateType = new JLabel("Rate Type: ");
        lbZielgebiet = new JLabel("Zielgebietschlüssel: ");
        lbSeiteZielgebiet = new JLabel("Seite Zielgebiet: ");
        lbStrahlenart = new JLabel("Strahlenart: ");
        lbGesamtdosis = new JLabel("Gesamtdosis: ");
        lbEinzeldosis = new JLabel("Einzeldosis: ");
        lbBoost = new JLabel("Boost: ");
        lbDateBegin = new JLabel("Beginn: ");
        lbEnde = new JLabel("Ende: ");
        lbApplikationsart  = new JLabel("Applikationsart: ");
        lbMetabolischTyp  = new JLabel("Metabolisch Typ:");
        lbEinheitGesamtdosis = new JLabel("Gy");
        lbEinheitEinzeldosis = new JLabel("Gy");

        // Builds and places all controls and sets their initial enable state. After this the
        // dialog is ready for showDialog.
        initComponents();
    }

    /**
     * Keeps the evaClient of the first call for the life of the instance; later arguments are
     * ignored.
     */
    public static BestrahlungDialog getInstance(EVAClientInterface evaClient) {
        // Fast path without locking once the instance exists. The volatile read makes the fully
        // built object visible.
        if (instance == null) {
            // Only one thread at a time can get past this point to build the dialog.
            synchronized (BestrahlungDialog.class) {
                // Checked again inside the lock, because another thread may have built the
                // instance while this one waited. Without this check, two dialogs could be
                // created.
                if (instance == null) {
                    instance = new BestrahlungDialog(evaClient);
                }
            }
        }
        // Every caller gets the same dialog, and with it the same controls and the same
        // returnValue field.
        return instance;
    }

    /**
     * Reuses the single instance, so every field read back by save must be reset here first. The
     * call blocks until exit disposes the dialog because the dialog is modal. values is a string
     * built by save earlier, or null or empty for a new record. save always writes "||", so a
     * result reads back only when trenner is "||".
     */
    public String showDialog(String values, String trenner) {
        // Clears the result of the previous use. If the window is closed through its frame instead
        // of a button, exit never runs and "" is returned.
        returnValue = "";
        // Modality makes the setVisible call below wait until the dialog is disposed or hidden.
        setModal(true);
        setResizable(false);
        // Sizes the window to the preferred sizes of its controls before it is placed, because
        // centering needs the final size.
        pack();
        // Centers the dialog over the client's main frame.
        setLocationRelativeTo(evaClient.getMainFrame());

        // Setting an index on cbApplikationsart fires its action listener even when the index does
        // not change, so validateApplikationsart runs and sets the dependent controls for the
        // initial entry.
        cbApplikationsart.setSelectedIndex(0);
        // Index 0 is the initial entry of each of these lists, so for a new record the combo boxes
        // show no choice.
        cbBoost.setSelectedIndex(0);
        cbMetabolischTyp.setSelectedIndex(0);
        cbRateType.setSelectedIndex(0);
        cbSeiteZielgebiet.setSelectedIndex(0);
        cbStrahlenart.setSelectedIndex(0);

        // Empty text clears both date fields. A begin date must be entered again before save
        // accepts the record.
        dfDateBegin.setDate("");
        dfDateEnd.setDate("");
        // Clears doses left over from an earlier record.
        tfEinzeldosis.setText("");
        tfGesamtdosis.setText("");
        // Both checkboxes start unchecked. fillExistungValues checks them only for a stored "X".
        chkStereotaktisch.setSelected(false);
        chkAtemgetriggert.setSelected(false);
        // An earlier record may have switched to 2014. The 2021 button is selected again by its
        // action command, and the next line refills the list by hand.
        setSelectedRadioButton("2021", bgZielgebiet.getElements());
        ComboBoxUtility.getInstance().fillComboBox(cbZielgebiet, getZielgebiet());
        // Starts the Zielgebiet choice at the initial entry.
        cbZielgebiet.setSelectedIndex(0);
        // Both groups start cleared and disabled. Loading an Applikationsart below re-enables the
        // group that fits it.
        bgInterstitiellEndokavitaer.clearSelection();
        bgRadiochemo.clearSelection();
        setButtonGroupEnable(false, bgInterstitiellEndokavitaer.getElements());
        setButtonGroupEnable(false, bgRadiochemo.getElements());

        // Must run after the reset, so keys missing from values keep the cleared state.
        fillExistungValues(values, trenner);

        // Asks for keyboard focus for the dialog window before it is shown.
        this.requestFocusInWindow();
        // Blocks here while the dialog is open. exit runs on the event thread and disposes the
        // dialog, which lets this call return.
        this.setVisible(true);

        // Holds what exit left: the text built by save, or "" on cancel, on missing required
        // fields, or when the window was closed without a button.
        return returnValue;
    }

    /**
     * bgZielgebiet always has a selection here, because rb2021 is selected in initComponents and
     * this group is never cleared. Any command other than "2014" gives the 2021 list.
     */
    private String[] getZielgebiet(){
        // Example: after a click on 2014 the command is "2014" and the 151-slot list is used.
        // Otherwise the 98-slot 2021 list is used.
        if("2014".equals(bgZielgebiet.getSelection().getActionCommand())) {
            return getZielgebiet2014();
        }else {
            return getZielgebiet2021();
        }
    }

    /**
     * Index 0 is the shared initial entry. The other entries read "code: text", and save stores
     * only the code before the first colon, e.g. "3.4". The size is 98: 1 initial entry plus 97
     * target areas.
     */
    private String[] getZielgebiet2021(){
        String [] array = new String[98];
        array[0] =  ComboBoxUtility.getInstance().getInitialString();
        // The number before the dot groups the entries from 1 to 10. Within each group, the number
        // after the dot counts up from 1.
        array[1] = "1.1: Ganzhirn (Neurokranium, inkl. Meningen)";
        array[2] = "1.2: Teilhirn (frontal/parietal/occipital/temporal/Kleinhirn)";
        array[3] = "1.3: Neuroachse/Rückenmark";
        array[4] = "1.4: Hypophyse";
        array[5] = "1.5: Hirn sonstiges";
        array[6] = "2.1: Auge (r, l)";
        array[7] = "2.2: Nase/Nasennebenhöhle";
        array[8] = "2.3: Mundhöhle inkl. Mundhöhlenvorhof";
        array[9] = "2.4: Ohr (r, l)";
        array[10] = "2.5: Speicheldrüse (r, l)";
        array[11] = "2.6: Pharynx";
        array[12] = "2.7: Nasopharynx";
        array[13] = "2.8: Oropharynx";
        array[14] = "2.9: Hypopharynx";
        array[15] = "2.10: Larynx";
        array[16] = "2.11: Schilddrüse";
        array[17] = "2.12: Kopf-Hals sonstige";
        array[18] = "3.1: Mamma als Ganzbrust (r, l)";
        array[19] = "3.2: Mamma als Teilbrust (r, l)";
        array[20] = "3.3: Thoraxwand, ggf. r, l";
        array[21] = "3.4: Lunge (r, l)";
        array[22] = "3.5: Ösophagus";
        array[23] = "3.6: Mediastinum (mediastinaler Lymphabfluss ist unter Pkt.9 zu kodieren)";
        array[24] = "3.7: Thymus";
        array[25] = "3.8: Thorax sonstige";
        array[26] = "4.1: Magen";
        array[27] = "4.2: Pankreas";
        array[28] = "4.3: Leber, auch bei Teilbestrahlung";
        array[29] = "4.4: Milz";
        array[30] = "4.5: Niere (r, l)";
        array[31] = "4.6: Nebenniere (r, l)";
        array[32] = "4.7: Retroperitoneum (z. B. Sarkome)";
        array[33] = "4.8: Ureter";
        array[34] = "4.9: Bauchwand (z. B. Sarkome)";
        array[35] = "4.10: Oberbauch";
        array[36] = "4.11: Gallengänge";
        array[37] = "4.12: Gallenblase";
        array[38] = "4.13: Abdomen sonstige";
        array[39] = "5.1: Rektum";
        array[40] = "5.2: Analbereich";
        array[41] = "5.3: Harnblase";
        array[42] = "5.4: Prostata";
        array[43] = "5.5: Hoden (r, l)";
        array[44] = "5.6: Penis";
        array[45] = "5.7: Uterus";
        array[46] = "5.8: Zervix";
        array[47] = "5.9: Vulva";
        array[48] = "5.10: Vagina";
        array[49] = "5.11: Beckenwand";
        array[50] = "5.12: Becken sonstige";
        array[51] = "6.1: Schädel";
        array[52] = "6.2: Schädelbasis";
        array[53] = "6.3: Orbita (r, l)";
        array[54] = "6.4: Halswirbelsäule";
        array[55] = "6.5: Brustwirbelsäule";
        array[56] = "6.6: Lendenwirbelsäule";
        array[57] = "6.7: Sacrum/Coccygeum";
        array[58] = "6.8: Rippen (r, l)";
        array[59] = "6.9: Sternum";
        array[60] = "6.10: Schulter (r, l)";
        array[61] = "6.11: Oberarm (r, l)";
        array[62] = "6.12: Unterarm (r, l)";
        array[63] = "6.13: Hand (r, l)";
        array[64] = "6.14: Becken (r, l)";
        array[65] = "6.15: Hüfte (r, l)";
        array[66] = "6.16: Oberschenkel (r, l)";
        array[67] = "6.17: Unterschenkel (r, l)";
        array[68] = "6.18: Fuß (r, l)";
        array[69] = "7.1: Kopf, Gesicht, Hals";
        array[70] = "7.2: obere Extremität inkl. Schulter (r, l)";
        array[71] = "7.3: untere Extremität und Hüfte (r, l)";
        array[72] = "7.4: Thorax";
        array[73] = "7.5: Abdomen";
        array[74] = "7.6: Becken";
        array[75] = "7.7: Stammes o. n. A.";
        array[76] = "7.8: mehrere Bereiche überlappend";
        array[77] = "7.9: sonstige Weichteile o. n. A.";
        array[78] = "8.1: Ganzhaut";
        array[79] = "8.2: Teilbereiche";
        array[80] = "9.1: Cervikale Lymphknoten (r, l)";
        array[81] = "9.2: Supra-/infraclavikuläre Lymphknoten (r, l)";
        array[82] = "9.3: Axilläre Lymphknoten (r, l)";
        array[83] = "9.4: Retrosternale/sternale/Mammaria interna Lymphknoten";
        array[84] = "9.5: Mediastinale Lymphknoten";
        array[85] = "9.6: Hiläre Lymphknoten";
        array[86] = "9.7: Intraabdominale Lymphknoten (z. B. subphrenisch, perigastrisch, peripankreatisch, Leber-, Milzhilus)";
        array[87] = "9.8: Paraaortale Lymphknoten";
        array[88] = "9.9: Retroperitoneale Lymphknoten";
        array[89] = "9.10: Beckenlymphabfluss (r, l) (Iliakal commun, extern, intern, obturatorisch, präsakral)";
        array[90] = "9.11: Inguinale Lymphknoten (r, l)";
        array[91] = "9.12: Involved Node";
        array[92] = "9.13: Involved Site";
        array[93] = "9.14: Involved Field";
        array[94] = "9.15: Sonstige Lymphknoten";
        array[95] = "10.1: Ganzkörperbestrahlung bei allogener Stammzelltransplantation";
        array[96] = "10.2: operative Zugangswege";
        array[97] = "10.3: Sonstige, nicht genannte Zielgebiete";
        return array;
    }

    /**
     * Same layout as the 2021 list with 151 slots. Codes may end in "+" or "-", e.g. "2.1.+:
     * Orbita mit Lk" is stored as "2.1.+".
     */
    private String[] getZielgebiet2014(){
        String [] array = new String[151];
        array[0] =  ComboBoxUtility.getInstance().getInitialString();
        // Entries with a single number, such as "1.: ZNS", come before the entries whose code
        // begins with that number. The "+" and "-" entries follow their base code, but not always
        // in the same order; for example, 5.2 lists "-" before "+".
        array[1] = "1.: ZNS";
        array[2] = "1.1.: Ganzhirn";
        array[3] = "1.2.: Teilhirn";
        array[4] = "1.3.: Neuroachse";
        array[5] = "2.: Kopf-Hals";
        array[6] = "2.+: Kopf-Hals mit Lk";
        array[7] = "2.-: Kopf-Hals ohne Lk";
        array[8] = "2.1.: Orbita, o.n.A.";
        array[9] = "2.1.+: Orbita mit Lk";
        array[10] = "2.1.-: Orbita ohne Lk";
        array[11] = "2.2.: Nase/ Nasennebenhöhle, o.n.A.";
        array[12] = "2.2.+: Nase/ Nasennebenhöhle mit Lk";
        array[13] = "2.2.-: Nase/ Nasennebenhöhle ohne Lk";
        array[14] = "2.3.: Mundhöhle, o.n.A.";
        array[15] = "2.3.+: Mundhöhle mit Lk";
        array[16] = "2.3.-: Mundhöhle ohne Lk";
        array[17] = "2.4.: Ohr, o.n.A.";
        array[18] = "2.4.+: Ohr mit Lk";
        array[19] = "2.4.-: Ohr ohne Lk";
        array[20] = "2.5.: Speicheldrüse, o.n.A.";
        array[21] = "2.5.+: Speicheldrüse mit Lk";
        array[22] = "2.5.-: Speicheldrüse ohne Lk";
        array[23] = "2.6.: Pharynx, o.n.A.";
        array[24] = "2.6.+: Pharynx mit Lk";
        array[25] = "2.6.-: Pharynx ohne Lk";
        array[26] = "2.7.: Larynx, o.n.A.";
        array[27] = "2.7.+: Larynx mit Lk";
        array[28] = "2.7.-: Larynx ohne Lk";
        array[29] = "2.8.: Schilddrüse, o.n.A.";
        array[30] = "2.8.+: Schilddrüse mit Lk";
        array[31] = "2.8.-: Schilddrüse ohne Lk";
        array[32] = "2.9.: Halslymphknoten";
        array[33] = "3.: Thorax";
        array[34] = "3.+: Thorax mit Lk";
        array[35] = "3.-: Thorax ohne Lk";
        array[36] = "3.1.: Mamma als Ganzbrust, o.n.A.";
        array[37] = "3.1.+: Mamma als Ganzbrust mit Lk";
        array[38] = "3.1.-: Mamma als Ganzbrust ohne Lk";
        array[39] = "3.2.: Mamma als Teilbrust, o.n.A.";
        array[40] = "3.2.+: Mamma als Teilbrust mit Lk";
        array[41] = "3.2.-: Mamma als Teilbrust ohne Lk";
        array[42] = "3.3.: Brustwand";
        array[43] = "3.3.+: Brustwand mit Lk";
        array[44] = "3.3.-: Brustwand ohne Lk";
        array[45] = "3.4.: Lunge, o.n.A.";
        array[46] = "3.4.+: Lunge mit Lk";
        array[47] = "3.4.-: Lunge ohne Lk";
        array[48] = "3.5.: Ösophagus, o.n.A.";
        array[49] = "3.5.+: Ösophagus mit Lk";
        array[50] = "3.5.-: Ösophagus ohne Lk";
        array[51] = "3.6.: Thymus, o.n.A.";
        array[52] = "3.6.+: Thymus mit Lk";
        array[53] = "3.6.-: Thymus ohne Lk";
        array[54] = "3.7.: Mediastinale Lymphknoten";
        array[55] = "4.: Abdomen (ohne Becken)";
        array[56] = "4.+: Abdomen (ohne Becken) mit Lk";
        array[57] = "4.-: Abdomen (ohne Becken) ohne Lk";
        array[58] = "4.1.: Magen, o.n.A.";
        array[59] = "4.1.+: Magen mit Lk";
        array[60] = "4.1.-: Magen ohne Lk";
        array[61] = "4.2.: Pankreas, o.n.A.";
        array[62] = "4.2.+: Pankreas mit Lk";
        array[63] = "4.2.-: Pankreas ohne Lk";
        array[64] = "4.3.: Leber, o.n.A.";
        array[65] = "4.3.+: Leber mit Lk";
        array[66] = "4.3.-: Leber ohne Lk";
        array[67] = "4.4.: Milz, o.n.A.";
        array[68] = "4.4.+: Milz mit Lk";
        array[69] = "4.4.-: Milz ohne Lk";
        array[70] = "4.5.: Niere, o.n.A.";
        array[71] = "4.5.+: Niere mit Lk";
        array[72] = "4.5.-: Niere ohne Lk";
        array[73] = "4.6.: Nebenniere, o.n.A.";
        array[74] = "4.6.+: Nebenniere mit Lk";
        array[75] = "4.6.-: Nebenniere ohne Lk";
        array[76] = "4.7.: Retroperitoneale Lymphknoten";
        array[77] = "4.8.: Retroperitoneum, o.n.A.";
        array[78] = "4.8.+: Retroperitoneum mit Lk";
        array[79] = "4.8.-: Retroperitoneum ohne Lk";
        array[80] = "4.9.: Bauchwand, o.n.A.";
        array[81] = "4.9.+: Bauchwand mit Lk";
        array[82] = "4.9.-: Bauchwand ohne Lk";
        array[83] = "5.: Becken";
        array[84] = "5.+: Becken mit Lk";
        array[85] = "5.-: Becken ohne Lk";
        array[86] = "5.1.: Rektum, o.n.A.";
        array[87] = "5.1.+: Rektum mit Lk";
        array[88] = "5.1.-: Rektum ohne Lk";
        array[89] = "5.2.: Analbereich, o.n.A.";
        array[90] = "5.2.-: Analbereich ohne Lk";
        array[91] = "5.2.+: Analbereich mit Lk";
        array[92] = "5.3.: Harnblase, o.n.A.";
        array[93] = "5.3.-: Harnblase ohne Lk";
        array[94] = "5.3.+: Harnblase mit Lk";
        array[95] = "5.4.: Prostata, o.n.A.";
        array[96] = "5.4.+: Prostata mit Lk";
        array[97] = "5.4.-: Prostata ohne Lk";
        array[98] = "5.5.: Hoden, o.n.A.";
        array[99] = "5.5.+: Hoden mit Lk";
        array[100] = "5.5.-: Hoden ohne Lk";
        array[101] = "5.6.: Penis, o.n.A.";
        array[102] = "5.6.+: Penis mit Lk";
        array[103] = "5.6.-: Penis ohne Lk";
        array[104] = "5.7.: Uterus und Zervix, o.n.A.";
        array[105] = "5.7.+: Uterus und Zervix mit Lk";
        array[106] = "5.7.2.-: Zervix ohne Lymphknoten";
        array[107] = "5.7.2.+: Zervix mit Lymphknoten";
        array[108] = "5.7.2.: Zervix";
        array[109] = "5.7.1.-: Uterus ohne Lymphknoten";
        array[110] = "5.7.1.+: Uterus mit Lymphknoten";
        array[111] = "5.7.1.: Uterus";
        array[112] = "5.7.-: Uterus und Zervix ohne Lk";
        array[113] = "5.8.: Ovar, o.n.A.";
        array[114] = "5.8.-: Ovar ohne Lk";
        array[115] = "5.8.+: Ovar mit Lk";
        array[116] = "5.9.: Vulva, o.n.A.";
        array[117] = "5.9.-: Vulva ohne Lk";
        array[118] = "5.9.+: Vulva mit Lk";
        array[119] = "5.10.: Vagina, o.n.A.";
        array[120] = "5.10.+: Vagina mit Lk";
        array[121] = "5.10.-: Vagina ohne Lk";
        array[122] = "5.11.: Beckenwand, o.n.A.";
        array[123] = "5.11.+: Beckenwand mit Lk";
        array[124] = "5.11.-: Beckenwand ohne Lk";
        array[125] = "5.12.: Beckenlymphkn. (ohne Primtu.)";
        array[126] = "6.: Stütz-/Bewegungsapparat";
        array[127] = "6.1.: Schädelknochen";
        array[128] = "6.2.: Rippen";
        array[129] = "6.3.: Sternum";
        array[130] = "6.4.: HWS";
        array[131] = "6.5.: BWS";
        array[132] = "6.6.: LWS";
        array[133] = "6.7.: knöchernes Becken";
        array[134] = "6.8.: Hüfte";
        array[135] = "6.9.: Achsel";
        array[136] = "6.10.: Oberarm";
        array[137] = "6.11.: Unterarm";
        array[138] = "6.12.: Hand";
        array[139] = "6.13.: Leiste";
        array[140] = "6.14.: Oberschenkel";
        array[141] = "6.15.: Unterschenkel";
        array[142] = "6.16.: Fuß";
        array[143] = "7.: Haut";
        array[144] = "7.+: Haut mit Lymphknoten";
        array[145] = "7.-: Haut ohne Lymphknoten";
        array[146] = "7.1.: Primärer Hauttumor";
        array[147] = "7.2.: Hautmetastasen";
        array[148] = "8.: Sonstiges";
        array[149] = "8.1.: Ganzkörperbestrahlung";
        array[150] = "8.2.: Mantelfeldbestrahlung";

        return array;
    }

    /**
     * Each value is the text between "Key:" and the next trenner, e.g. "Gesamtdosis:50.4||" gives
     * "50.4". Only the first occurrence of a key is read. A key that appears must be followed by
     * trenner later in values, otherwise indexOf returns -1 and substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    private void fillExistungValues(String values, String trenner) {
        // A new record has no stored text, so every control keeps the state set by showDialog.
        if(values == null || values.isEmpty()) return;

        if(values.contains("Beginn:")) {
            // Cuts from the key to the end of values. The next step cuts at the first trenner
            // after the key.
            String tmp = values.substring(values.indexOf("Beginn:"));
            tmp = tmp.substring(0,tmp.indexOf(trenner));
            // Removes the key and leaves only the value. An empty value such as "Beginn:||" gives
            // "".
            tmp =tmp.replace("Beginn:", "");
            // A date stored by save goes back into the field unchanged.
            dfDateBegin.setDate(tmp);
        }

        // "Gesamtdosis Einheit:" does not contain "Gesamtdosis:", so the unit key is not picked up
        // here.
        if(values.contains("Gesamtdosis:")) {
          // Same three steps as for Beginn: cut from the key, cut at trenner, strip the key.
          String tmp = values.substring(values.indexOf("Gesamtdosis:"));
          tmp = tmp.substring(0,tmp.indexOf(trenner));
          tmp =tmp.replace("Gesamtdosis:", "");
          // setText bypasses the DecimalKeyListener, so the stored text appears exactly as saved,
          // e.g. "50.4".
          tfGesamtdosis.setText(tmp);
        }

        if(values.contains("Einzeldosis:")) {
            // Only the dose value is read here. The unit has its own block further down, which
            // runs only while the unit combo box is visible.
            String tmp = values.substring(values.indexOf("Einzeldosis:"));
            tmp = tmp.substring(0,tmp.indexOf(trenner));
            tmp =tmp.replace("Einzeldosis:", "");
            tfEinzeldosis.setText(tmp);
        }

        if(values.contains("Ende:")){
            // save writes this key even when there is no end date, so "Ende:||" is common and
            // leaves the field empty.
            String tmp = values.substring(values.indexOf("Ende:"));
            tmp = tmp.substring(0,tmp.indexOf(trenner));
            tmp =tmp.replace("Ende:", "");
            dfDateEnd.setDate(tmp);
        }

        // Must run before the "Zielgebiet:" block. It selects the version button and refills
        // cbZielgebiet, so the code below is looked up in the list of that version. setSelected on
        // a radio button fires no action event, so the list has to be refilled here. "Zielgebiet
        // Version:" does not contain "Zielgebiet:", so the two keys do not collide.
        if(values.contains("Zielgebiet Version:")) {
            String tmp = values.substring(values.indexOf("Zielgebiet Version:"));
            tmp = tmp.substring(0,tmp.indexOf(trenner));
            tmp =tmp.replace("Zielgebiet Version:", "");
            // A version string that matches neither command leaves the current button selected,
            // which after the reset is 2021.
            setSelectedRadioButton(tmp, bgZielgebiet.getElements());
            // The refill is needed because the list depends on the version just selected.
            ComboBoxUtility.getInstance().fillComboBox(cbZielgebiet, getZielgebiet());
        }

        if(values.contains("Zielgebiet:")) {
            String tmp = values.substring(values.indexOf("Zielgebiet:"));
            tmp = tmp.substring(0,tmp.indexOf(trenner));
            tmp =tmp.replace("Zielgebiet:", "");
            // The stored code, e.g. "3.4", is matched through ComboBoxUtility.getSelectedIndex
            // against a fresh array from getZielgebiet, which has the same content as the list
            // just loaded for the selected version.
            cbZielgebiet.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getZielgebiet(), tmp));
        }

        // Selecting the stored Applikationsart fires validateApplikationsart, which re-enables the
        // radio groups, checkboxes and unit controls that fit it after showDialog disabled them.
        if(values.contains("Applikationsart:")) {
            String tmp = values.substring(values.indexOf("Applikationsart:"));
            tmp = tmp.substring(0,tmp.indexOf(trenner));
            tmp =tmp.replace("Applikationsart:", "");
            // Example: "Applikationsart:Metabolisch||" selects "Metabolisch". The listener then
            // loads the nuclide list and shows the Bq unit boxes, which the later blocks read.
            cbApplikationsart.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getApplikationsart(), tmp));
        }

        if(values.contains("Seite:")) {
            String tmp = values.substring(values.indexOf("Seite:"));
            tmp = tmp.substring(0,tmp.indexOf(trenner));
            tmp =tmp.replace("Seite:", "");
            // Seite values are single letters such as "L" and are stored without extra text.
            cbSeiteZielgebiet.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getSeiteZielgebiet(), tmp));
        }

        if(values.contains("Strahlenart:")) {
            String tmp = values.substring(values.indexOf("Strahlenart:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Strahlenart:", "");
            // Must run after the Applikationsart block: the list chosen here by the same test has
            // to match the list validateApplikationsart already put into cbStrahlenart.
            cbStrahlenart.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(
                    "Metabolisch".equals(cbApplikationsart.getSelectedItem().toString()) ? getStrahlenartNuklide() : getStrahlenart(), tmp));
        }

        // isVisible is true here only when the Applikationsart block above selected Metabolisch.
        // For other kinds the stored "Gy" is skipped, and the fixed label shows it.
        if(values.contains("Gesamtdosis Einheit:") && cbEinheitGesamtdosis.isVisible()) {
            String tmp = values.substring(values.indexOf("Gesamtdosis Einheit:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Gesamtdosis Einheit:", "");
            // Example: "Gesamtdosis Einheit:MBq||" selects "MBq" among the three Bq units.
            cbEinheitGesamtdosis.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getEinheitDosisAktivitaetsTyp(), tmp));
        }

        // Read only under the same visibility condition as the Gesamtdosis unit.
        if(values.contains("Einzeldosis Einheit:") && cbEinheitEinzeldosis.isVisible()) {
            String tmp = values.substring(values.indexOf("Einzeldosis Einheit:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Einzeldosis Einheit:", "");
            cbEinheitEinzeldosis.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getEinheitDosisAktivitaetsTyp(), tmp));
        }

        if(values.contains("Rate Type:")) {
            String tmp = values.substring(values.indexOf("Rate Type:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Rate Type:", "");
            // Rate Type is stored as the bare item, e.g. "HDR", so it equals a list entry.
            cbRateType.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getRateType(), tmp));
        }

        if(values.contains("Boost:")) {
            String tmp = values.substring(values.indexOf("Boost:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Boost:", "");
            // The stored value is only the code, e.g. "SEQ", while the entries read "SEQ:
            // sequentieller Boost". Finding the entry is left to ComboBoxUtility.getSelectedIndex.
            cbBoost.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getBoost(), tmp));
        }

        if(values.contains("Metabolisch Typ:")) {
            String tmp = values.substring(values.indexOf("Metabolisch Typ:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Metabolisch Typ:", "");
            // Like Boost, the stored code, e.g. "PSMA", stands for a longer list entry.
            cbMetabolischTyp.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getMetabolischTyp(), tmp));
        }

        if(values.contains("Stereotaktisch:")) {
            String tmp = values.substring(values.indexOf("Stereotaktisch:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Stereotaktisch:", "");
            // Only "X" checks the box, matching what save writes. An empty value unchecks it.
            chkStereotaktisch.setSelected("X".equals(tmp));
        }
        // Same "X" rule as for Stereotaktisch.
        if(values.contains("Atemgetriggert:")) {
            String tmp = values.substring(values.indexOf("Atemgetriggert:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Atemgetriggert:", "");
            chkAtemgetriggert.setSelected("X".equals(tmp));
        }

        if(values.contains("Radiochemo:")) {
            // A stored selection is loaded even when validateApplikationsart left this group
            // disabled, because selecting a button in code does not check whether it is enabled.
            String tmp = values.substring(values.indexOf("Radiochemo:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Radiochemo:", "");
            // Matched against the action commands "RCJ" and "RCN". An empty value leaves the group
            // cleared by showDialog.
            setSelectedRadioButton(tmp, bgRadiochemo.getElements());
        }

        if(values.contains("Interstitiell endokavitaer:")) {
            // Read the same way as Radiochemo, and also loaded while the group is disabled.
            String tmp = values.substring(values.indexOf("Interstitiell endokavitaer:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("Interstitiell endokavitaer:", "");
            // Matched against the action commands "I" and "K". An empty value leaves the group
            // cleared.
            setSelectedRadioButton(tmp, bgInterstitiellEndokavitaer.getElements());
        }
    }

    /**
     * SAVE sets returnValue through save, which can set it to "" when required fields are missing.
     * CANCEL always sets "". dispose ends the blocking setVisible in showDialog, and the instance
     * can be shown again.
     */
    private void exit(ActionEnum actionEnum) {
        // Only SAVE runs save. The else branch covers CANCEL.
        if(actionEnum.equals(ActionEnum.SAVE)) {
            save();
        }else{
            returnValue = "";
        }

        // Releases the window and ends the modal wait in showDialog. The components stay in place,
        // so the next showDialog can show the same dialog again.
        dispose();
    }

    /**
     * Required fields are the begin date, a Zielgebiet entry, an Applikationsart entry and a
     * selected Zielgebiet version.
     */
    private boolean checkObligatedFields() {
        // DateField.getDate must be neither null nor empty.
        if (!(dfDateBegin.getDate() != null && !dfDateBegin.getDate().isEmpty())) {
            return false;
        }

        // An item must be selected, and its text must not be empty.
        if (!(cbZielgebiet.getSelectedItem() != null && !cbZielgebiet.getSelectedItem().toString().isEmpty())) {
            return false;
        }

        // Same test for Applikationsart.
        if (!(cbApplikationsart.getSelectedItem() != null && !cbApplikationsart.getSelectedItem().toString().isEmpty())) {
            return false;
        }

        // save reads the action command of this selection directly, so a selection must exist.
        if(!(bgZielgebiet.getSelection() != null)){
            return false;
        }
        // All four required fields are present.
        return true;
    }

    // Builds the result as "key:value||" pairs; empty when an obligated field is missing
    private void save() {
        // The separator is fixed here. fillExistungValues splits on the caller's trenner instead,
        // so a result reads back only with "||".
        String trenner="||";
        // Scratch string reused for several fields below.
        String tmp="";
        if(!checkObligatedFields()){
            // A failed check leaves the empty result that showDialog returns.
            returnValue="";
            return;
        }

        // Keys are appended in a fixed order, each followed by "||", e.g.
        // "Beginn:<date>||Ende:||Applikationsart:Perkutan||Zielgebiet:3.4||Zielgebiet
        // Version:2021||". The begin date is not null here, because checkObligatedFields has just
        // tested it.
        returnValue = "Beginn:" + dfDateBegin.getDate() + trenner;
        // The end date is optional, and null is written as an empty value.
        returnValue += "Ende:" + (dfDateEnd.getDate() != null ? dfDateEnd.getDate() : "") + trenner;

        // An entry containing "..." is written as an empty value.
        returnValue += "Applikationsart:" + (cbApplikationsart.getSelectedItem().toString().contains("...")
                ? "" : cbApplikationsart.getSelectedItem().toString()) + trenner;

        // Not null, because checkObligatedFields required a selected item.
        tmp = cbZielgebiet.getSelectedItem().toString();
        // Keeps only the code before the first colon, e.g. "9.12: Involved Node" is stored as
        // "9.12".
        returnValue += "Zielgebiet:" + (tmp.contains("...") ? "" : tmp.substring(0, tmp.indexOf(":")))  + trenner;
        // Writes "2014" or "2021", the action command of the selected version button.
        returnValue += "Zielgebiet Version:" + bgZielgebiet.getSelection().getActionCommand()  + trenner;

        // Single letters such as "L" are written as they are.
        returnValue += "Seite:" + (cbSeiteZielgebiet.getSelectedItem().toString().contains("...")
                ? "" : cbSeiteZielgebiet.getSelectedItem().toString()) + trenner;

        // The item is written as it is, e.g. "Co-60" or a nuclide such as "Lu-177".
        returnValue += "Strahlenart:" + (cbStrahlenart.getSelectedItem().toString().contains("...")
                ? "" : cbStrahlenart.getSelectedItem().toString()) + trenner;

        // A comma becomes a dot, so "1,8" is stored as "1.8". The text is not checked further.
        tmp = tfGesamtdosis.getText();
        // Replaces every comma, so "50,4" becomes "50.4".
        if(tmp != null){
            tmp = tmp.replace(",",".");
        }
        // Example: "Gesamtdosis:50.4||". An empty field gives "Gesamtdosis:||".
        returnValue += "Gesamtdosis:" + tmp + trenner;

        // Exactly one of the unit combo box and the "Gy" label is visible, because
        // validateApplikationsart switches them together. The unit is taken from whichever is
        // shown: a Bq unit for Metabolisch, "Gy" otherwise.
        if(cbEinheitGesamtdosis.isVisible()){
            // A Bq unit such as "MBq".
            tmp = cbEinheitGesamtdosis.getSelectedItem().toString();
        }else{
            // The fixed text "Gy".
            tmp = lbEinheitGesamtdosis.getText();
        }
        returnValue += "Gesamtdosis Einheit:" + tmp + trenner;

        // Same comma rule as for Gesamtdosis.
        tmp = tfEinzeldosis.getText();
        if(tmp != null){
            tmp = tmp.replace(",",".");
        }
        // Example: "Einzeldosis:1.8||".
        returnValue += "Einzeldosis:" + tmp + trenner;

        if(cbEinheitEinzeldosis.isVisible()){
            // Same choice between combo box and label as for the total dose.
            tmp = cbEinheitEinzeldosis.getSelectedItem().toString();
        }else{
            tmp = lbEinheitEinzeldosis.getText();
        }
        returnValue += "Einzeldosis Einheit:" + tmp + trenner;

        // Keeps the code before the colon, e.g. "SEQ: sequentieller Boost" is stored as "SEQ".
        tmp = cbBoost.getSelectedItem().toString().contains("...")? "" : cbBoost.getSelectedItem().toString();
        // An entry containing "..." gives "" above, and this test skips the cut in that case,
        // because an empty string holds no colon.
        if(!tmp.isEmpty()) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
        }
        returnValue += "Boost:" + tmp + trenner;
        // Checkboxes and radio groups are written even when validateApplikationsart has disabled
        // them.
        returnValue += "Stereotaktisch:" + (chkStereotaktisch.isSelected() ? "X" : "") + trenner;
        returnValue += "Atemgetriggert:" + (chkAtemgetriggert.isSelected() ? "X" : "") + trenner;

        // "RCJ" or "RCN", or an empty value when no button of the group is selected.
        returnValue += "Radiochemo:" + (bgRadiochemo.getSelection() != null ? bgRadiochemo.getSelection().getActionCommand() : "") + trenner;
        // "I" or "K", or an empty value when no button is selected.
        returnValue += "Interstitiell endokavitaer:" + (bgInterstitiellEndokavitaer.getSelection() != null ? bgInterstitiellEndokavitaer.getSelection().getActionCommand() : "") + trenner;
        // Uses the index instead of the "..." test: index 0 writes an empty value, any other index
        // writes the item, e.g. "HDR".
        returnValue += "Rate Type:" + (cbRateType.getSelectedItem() != null && cbRateType.getSelectedIndex() > 0? cbRateType.getSelectedItem().toString() : "") + trenner;

        // Keeps the code before the colon, e.g. "PSMA: PSMA-Therapie" is stored as "PSMA".
        tmp = cbMetabolischTyp.getSelectedItem().toString().contains("...")? "" : cbMetabolischTyp.getSelectedItem().toString();
        // Same cut as for Boost.
        if(!tmp.isEmpty()) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
        }
        // Last pair. The result always ends with the separator.
        returnValue += "Metabolisch Typ:" + tmp + trenner;
    }

    private void initComponents() {
        // The content pane: the form sits at the top and the button row at the bottom.
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new GridBagLayout());
        // Incremented before each row is placed, so the first form row is row 1.
        int row=0;
        obligatedLabelsList.clear();

        // Both date fields get the same format name and the same initial date argument.
        dfDateBegin = new DateField(evaClient, "germanDate", initialDateOBDS);
        dfDateEnd = new DateField(evaClient, "germanDate", initialDateOBDS);

        // The action listener on cbApplikationsart is added only after these fills, so filling
        // does not trigger validateApplikationsart while the form is still being built.
        ComboBoxUtility.getInstance().fillComboBox(cbApplikationsart, getApplikationsart());
        ComboBoxUtility.getInstance().fillComboBox(cbSeiteZielgebiet, getSeiteZielgebiet());
        ComboBoxUtility.getInstance().fillComboBox(cbStrahlenart, getStrahlenart());
        ComboBoxUtility.getInstance().fillComboBox(cbRateType, getRateType());
        ComboBoxUtility.getInstance().fillComboBox(cbBoost, getBoost());
        ComboBoxUtility.getInstance().fillComboBox(cbMetabolischTyp, getMetabolischTyp());

        // Every selection on cbApplikationsart, whether by the user or by code, runs
        // validateApplikationsart again.
        cbApplikationsart.addActionListener(e -> {
            validateApplikationsart();
        });

        // Each dose field gets its own filter instance.
        tfGesamtdosis.addKeyListener(new DecimalKeyListener());
        tfEinzeldosis.addKeyListener(new DecimalKeyListener());

        // Caption in column 0 and date field from column 1 on, in a new row.
        plRadiotherapy.add(lbDateBegin, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(dfDateBegin, Misc.createGBC(1, row, 2, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbEnde, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(dfDateEnd, Misc.createGBC(1, row, 2, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbApplikationsart, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(cbApplikationsart, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // Local buttons. Later code reaches them only through bgRadiochemo.getElements.
        JRadioButton rbRCJ = new JRadioButton("mit Chemotherapie/Sensitizer");
        JRadioButton rbRCN = new JRadioButton("ohne Chemotherapie/Sensitizer");

        bgRadiochemo.add(rbRCJ);
        bgRadiochemo.add(rbRCN);
        // These commands are what save writes and what setSelectedRadioButton compares against.
        rbRCJ.setActionCommand("RCJ");
        rbRCN.setActionCommand("RCN");

        // Both choices sit in one sub-panel, so together they take a single cell of the form grid.
        JPanel plButtonRC = new JPanel(new GridBagLayout());
        plButtonRC.add(rbRCJ, Misc.createGBC(1, 0, 1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plButtonRC.add(rbRCN, Misc.createGBC(2, 0, 1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbRadiochemo, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(plButtonRC, Misc.createGBC(1, row, 3, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbStereotaktisch, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(chkStereotaktisch, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbAtemgetriggert, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(chkAtemgetriggert, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // Follows the same pattern as the Radiochemo pair: a group, action commands and one
        // sub-panel.
        JRadioButton rbI = new JRadioButton("interstitiell");
        JRadioButton rbK = new JRadioButton("endokavitär");

        bgInterstitiellEndokavitaer.add(rbI);
        bgInterstitiellEndokavitaer.add(rbK);
        rbI.setActionCommand("I");
        rbK.setActionCommand("K");

        JPanel plButtonIE = new JPanel(new GridBagLayout());
        plButtonIE.add(rbI, Misc.createGBC(1, 0, 1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plButtonIE.add(rbK, Misc.createGBC(2, 0, 1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbInterEndo, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(plButtonIE, Misc.createGBC(1, row, 2, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbRateType, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(cbRateType, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbMetabolischTyp, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(cbMetabolischTyp, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // Each button's text and action command are the same version number.
        JRadioButton rb2014 = new JRadioButton("2014");
        JRadioButton rb2021 = new JRadioButton("2021");

        bgZielgebiet.add(rb2014);
        bgZielgebiet.add(rb2021);
        rb2014.setActionCommand("2014");
        rb2021.setActionCommand("2021");
        // Choosing a version refills cbZielgebiet with the list for that version.
        rb2014.addActionListener(l ->
        {
            // Refills only for the button that is now selected.
            if(rb2014.isSelected()){
                ComboBoxUtility.getInstance().fillComboBox(cbZielgebiet, getZielgebiet());
            }
        });
        rb2021.addActionListener(l ->
        {
            if(rb2021.isSelected()){
                ComboBoxUtility.getInstance().fillComboBox(cbZielgebiet, getZielgebiet());
            }
        });
        // setSelected fires no action event, so the first fill of cbZielgebiet is done explicitly.
        // Together with rb2021 this sets the 2021 list as the default.
        rb2021.setSelected(true);
        ComboBoxUtility.getInstance().fillComboBox(cbZielgebiet, getZielgebiet());

        // Version buttons and the code combo box share one row, with the buttons in columns 0 and
        // 1 and the combo box in column 2.
        JPanel plZielgebiet = new JPanel(new GridBagLayout());
        plZielgebiet.add(rb2014, Misc.createGBC(0, 0, 1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plZielgebiet.add(rb2021, Misc.createGBC(1, 0, 1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plZielgebiet.add(cbZielgebiet, Misc.createGBC(2, 0, 1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbZielgebiet, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        plRadiotherapy.add(plZielgebiet, Misc.createGBC(1, row, 3, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbSeiteZielgebiet, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(cbSeiteZielgebiet, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbStrahlenart, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(cbStrahlenart, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // Dose field in column 0, unit in column 1.
        JPanel plGesamtdosis = new JPanel(new GridBagLayout());
        // The unit label and the unit combo box share cell (1, 0). validateApplikationsart shows
        // one of them and hides the other.
        plGesamtdosis.add(tfGesamtdosis,Misc.createGBC(0, 0, -1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plGesamtdosis.add(lbEinheitGesamtdosis,Misc.createGBC(1, 0, -1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plGesamtdosis.add(cbEinheitGesamtdosis,Misc.createGBC(1, 0, -1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbGesamtdosis, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(plGesamtdosis, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        JPanel plEinzeldosis = new JPanel(new GridBagLayout());
        plEinzeldosis.add(tfEinzeldosis, Misc.createGBC(0, 0, -1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plEinzeldosis.add(lbEinheitEinzeldosis, Misc.createGBC(1, 0, -1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plEinzeldosis.add(cbEinheitEinzeldosis, Misc.createGBC(1, 0, -1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbEinzeldosis, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(plEinzeldosis, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plRadiotherapy.add(lbBoost, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(cbBoost, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // Sets the initial enable and visibility state once all controls exist. It needs
        // cbApplikationsart to have a selected item, because getSelectedItem().toString() is
        // called on it directly.
        validateApplikationsart();

        centerPanel.add(plRadiotherapy, Misc.createGBC(0, 0, -1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // Each button carries a small icon from the client's icon set.
        saveButton = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

        // Leads to exit with SAVE, which runs save and closes the dialog.
        saveButton.addActionListener(l -> {
            exit(ActionEnum.SAVE);
        });

        // Leads to exit with CANCEL, which blanks the result and closes the dialog.
        cancelButton.addActionListener(l -> {
            exit(ActionEnum.CANCEL);
        });

        // Separator in row 1, between the form and the button row.
        centerPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        JPanel buttonPanel = new JPanel(new GridBagLayout());

        buttonPanel.add(saveButton, Misc.createGBC(0, 0, 1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonPanel.add(cancelButton, Misc.createGBC(1, 0, 1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        mainPanel.add(centerPanel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        this.setContentPane(mainPanel);

        // These labels get the required-field marking from ObligatedLabels.
        obligatedLabelsList.addAll(Arrays.asList(lbDateBegin, lbApplikationsart, lbZielgebiet, lbSeiteZielgebiet));

        // Marks the four listed labels. The set is fixed when the dialog is built.
        ObligatedLabels.getInstance().makeObligatedLabels(obligatedLabelsList);
    }

    /**
     * Seite choices. save writes the selected letter as it is.
     */
    private String[] getSeiteZielgebiet(){
        String[] array = new String[7];
        array[0] =  ComboBoxUtility.getInstance().getInitialString();
        array[1] =  "L";
        array[2] = "R";
        array[3] = "B";
        array[4] = "M";
        array[5] = "U";
        array[6] = "T";
        return array;
    }

    /**
     * Offered only while Kontakt is chosen. save keeps the bare item and writes "" for index 0.
     */
    private String[] getRateType(){
        String[] array = new String[4];
        array[0] =  ComboBoxUtility.getInstance().getInitialString();
        array[1] = "HDR";
        array[2] = "LDR";
        array[3] = "PDR";
        return array;
    }

    /**
     * Standard list, loaded by initComponents and by the Perkutan, Kontakt and Sonstige branches
     * of validateApplikationsart.
     */
    private String[] getStrahlenart(){
        String[] array = new String[9];
        array[0] =  ComboBoxUtility.getInstance().getInitialString();
        array[1] = "UH";
        array[2] = "EL";
        array[3] = "NE";
        array[4] = "PN";
        array[5] = "SI";
        array[6] = "RO";
        array[7] = "Co-60";
        array[8] = "SO";
        return array;
    }

    /**
     * Units offered for Metabolisch. Unlike the other lists, there is no initial entry at index 0.
     */
    private String[] getEinheitDosisAktivitaetsTyp(){
        String[] array = new String[3];
        array[0] =  "GBq";
        array[1] = "MBq";
        array[2] = "kBq";
        return array;
    }

    /**
     * Used for Strahlenart in place of getStrahlenart while Metabolisch is chosen.
     */
    private String[] getStrahlenartNuklide(){
        String[] array = new String[12];
        array[0] =  ComboBoxUtility.getInstance().getInitialString();
        array[1] =  "Lu-177";
        array[2] = "J-131";
        array[3] = "Y-90";
        array[4] = "Ra-223";
        array[5] = "Ac-225";
        array[6] = "Sm-153";
        array[7] = "Co-60";
        array[8] = "Tb-161";
        array[9] = "Sr-89";
        array[10] = "Ir-192";
        array[11] = "SONU";
        return array;
    }

    /**
     * Entries read "code: text", and save keeps only the code.
     */
    private String[] getMetabolischTyp(){
        String[] array = new String[6];
        array[0] =  ComboBoxUtility.getInstance().getInitialString();
        array[1] =  "SIRT: selektive interne Radio-Therapie";
        array[2] = "PRRT: Peptid-Radio-Rezeptor-Therapie";
        array[3] = "PSMA: PSMA-Therapie";
        array[4] = "RJT: Radiojod-Therapie";
        array[5] = "RIT: Radioimmun-Therapie";
        return array;
    }

    /**
     * validateApplikationsart compares the selected item with these exact texts, so a changed
     * spelling here would fall into its last branch.
     */
    private String[] getApplikationsart(){
        String[] array = new String[5];
        array[0] =  ComboBoxUtility.getInstance().getInitialString();
        array[1] =  "Perkutan";
        array[2] = "Kontakt";
        array[3] = "Metabolisch";
        array[4] = "Sonstige";

        return array;
    }

    /**
     * Entries read "code: text", and save keeps only the code, e.g. "N".
     */
    private String[] getBoost(){
        String[] array = new String[6];
        array[0] =  ComboBoxUtility.getInstance().getInitialString();
        array[1] =  "J: ja, mit Boost o. n. A.";
        array[2] = "SIB: simultan integrierter Boost";
        array[3] = "SEQ: sequentieller Boost";
        array[4] = "KON: konkomitanter Boost";
        array[5] = "N: nein, ohne Boost";
        return array;
    }

    /**
     * ButtonGroup elements are AbstractButtons, so the cast holds.
     */
    private void setButtonGroupEnable(boolean enable, Enumeration elements) {
        // Walks the buttons of the group and gives each the same enabled state. An empty
        // enumeration does nothing.
        while (elements.hasMoreElements()) {
            AbstractButton button = (AbstractButton) elements.nextElement();
            button.setEnabled(enable);
        }
    }

    /**
     * Enables only the controls that fit the chosen Applikationsart. Perkutan enables Radiochemo,
     * Stereotaktisch, Atemgetriggert and Boost. Kontakt enables Interstitiell/Endokavitär, Rate
     * Type and Boost. Metabolisch enables Metabolisch Typ and Boost, switches to the nuclide list
     * and shows the Bq units. Sonstige and the initial entry disable all of them. Disabling a
     * control does not clear its value.
     */
    private void validateApplikationsart() {
        // Reads the text of the current entry. The branches below compare it with the texts from
        // getApplikationsart.
        String tmp = cbApplikationsart.getSelectedItem().toString() ;
        if(tmp != null){
            // Perkutan turns off the Kontakt and Metabolisch controls, reloads the standard
            // Strahlenart list and shows the "Gy" labels.
            if("Perkutan".equals(tmp)){
                setButtonGroupEnable(true, bgRadiochemo.getElements());
                chkStereotaktisch.setEnabled(true);
                chkAtemgetriggert.setEnabled(true);
                setButtonGroupEnable(false, bgInterstitiellEndokavitaer.getElements());
                cbRateType.setEnabled(false);
                cbMetabolischTyp.setEnabled(false);
                cbBoost.setEnabled(true);
                ComboBoxUtility.getInstance().fillComboBox(cbStrahlenart, getStrahlenart());
                cbEinheitGesamtdosis.setVisible(false);
                cbEinheitEinzeldosis.setVisible(false);
                lbEinheitEinzeldosis.setVisible(true);
                lbEinheitGesamtdosis.setVisible(true);

            }else if("Kontakt".equals(tmp)){
                // Kontakt turns on I/K and Rate Type, turns off the Perkutan and Metabolisch
                // controls, and keeps "Gy".
                setButtonGroupEnable(false, bgRadiochemo.getElements());
                chkStereotaktisch.setEnabled(false);
                chkAtemgetriggert.setEnabled(false);
                setButtonGroupEnable(true, bgInterstitiellEndokavitaer.getElements());
                cbRateType.setEnabled(true);
                cbMetabolischTyp.setEnabled(false);
                cbBoost.setEnabled(true);
                cbEinheitGesamtdosis.setVisible(false);
                cbEinheitEinzeldosis.setVisible(false);
                lbEinheitEinzeldosis.setVisible(true);
                lbEinheitGesamtdosis.setVisible(true);
                ComboBoxUtility.getInstance().fillComboBox(cbStrahlenart, getStrahlenart());

            }else if("Metabolisch".equals(tmp)){
                // Metabolisch turns off the Perkutan and Kontakt controls, turns on Metabolisch
                // Typ and Boost, and swaps the units below.
                setButtonGroupEnable(false, bgRadiochemo.getElements());
                chkStereotaktisch.setEnabled(false);
                chkAtemgetriggert.setEnabled(false);
                setButtonGroupEnable(false, bgInterstitiellEndokavitaer.getElements());
                cbRateType.setEnabled(false);
                cbMetabolischTyp.setEnabled(true);
                cbBoost.setEnabled(true);
                // The unit combo boxes are filled only in this branch, each time Metabolisch is
                // chosen. The Strahlenart list is replaced by the nuclide list.
                ComboBoxUtility.getInstance().fillComboBox(cbStrahlenart, getStrahlenartNuklide());
                ComboBoxUtility.getInstance().fillComboBox(cbEinheitGesamtdosis, getEinheitDosisAktivitaetsTyp());
                ComboBoxUtility.getInstance().fillComboBox(cbEinheitEinzeldosis, getEinheitDosisAktivitaetsTyp());
                cbEinheitGesamtdosis.setVisible(true);
                cbEinheitEinzeldosis.setVisible(true);
                lbEinheitEinzeldosis.setVisible(false);
                lbEinheitGesamtdosis.setVisible(false);


            }else if("Sonstige".equals(tmp)){
                // Sonstige turns every dependent control off, Boost included, reloads the standard
                // Strahlenart list and shows "Gy".
                setButtonGroupEnable(false, bgRadiochemo.getElements());
                chkStereotaktisch.setEnabled(false);
                chkAtemgetriggert.setEnabled(false);
                setButtonGroupEnable(false, bgInterstitiellEndokavitaer.getElements());
                cbRateType.setEnabled(false);
                cbMetabolischTyp.setEnabled(false);
                cbBoost.setEnabled(false);
                ComboBoxUtility.getInstance().fillComboBox(cbStrahlenart, getStrahlenart());
                cbEinheitGesamtdosis.setVisible(false);
                cbEinheitEinzeldosis.setVisible(false);
                lbEinheitEinzeldosis.setVisible(true);
                lbEinheitGesamtdosis.setVisible(true);

            }else{
                // The initial entry, or any text not listed, also turns everything off and shows
                // "Gy", but leaves the Strahlenart list as it was.
                setButtonGroupEnable(false, bgRadiochemo.getElements());
                chkStereotaktisch.setEnabled(false);
                chkAtemgetriggert.setEnabled(false);
                setButtonGroupEnable(false, bgInterstitiellEndokavitaer.getElements());
                cbRateType.setEnabled(false);
                cbMetabolischTyp.setEnabled(false);
                cbBoost.setEnabled(false);
                cbEinheitGesamtdosis.setVisible(false);
                cbEinheitEinzeldosis.setVisible(false);
                lbEinheitEinzeldosis.setVisible(true);
                lbEinheitGesamtdosis.setVisible(true);
            }
        }
    }

    /**
     * Drops typed characters other than digits, '.' and ','. save later turns ',' into '.'. Only
     * typed keys pass through this filter.
     */
    public class DecimalKeyListener implements KeyListener {
        @Override
        public void keyTyped(KeyEvent e) {
            // keyTyped reports the character itself, so this one check covers digits and both
            // decimal marks.
            char c = e.getKeyChar();
            if (!Character.isDigit(c) && c != '.' && c != ',') {
                // Consuming the event stops the text field from inserting the character: "a" or
                // "-" is dropped, while "5", "." and "," pass.
                e.consume();
            }
        }

        /**
         * Not needed for the filter, but the KeyListener interface requires it.
         */
        @Override
        public void keyPressed(KeyEvent e) {
        }

        /**
         * Also required by the interface and left empty.
         */
        @Override
        public void keyReleased(KeyEvent e) {
        }
    }

    private boolean validateZielgebiet(){
       return validateZielgebiet2021();

    }

    private boolean validateZielgebiet2021(){
        String tmp = cbZielgebiet.getSelectedItem().toString();
        if(!tmp.isEmpty()) {
            tmp = tmp.substring(0, tmp.indexOf("."));
            Integer firstnumber = Integer.valueOf(tmp);
            tmp = cbZielgebiet.getSelectedItem().toString();
            tmp = tmp.substring(tmp.indexOf(".") + 1);
            Integer secondnumber = Integer.valueOf(tmp);
            switch (firstnumber) {
                case 1:
                    if (secondnumber <= 5 && secondnumber >= 1) {
                        return true;
                    } else {
                        return false;
                    }
                case 2:
                    if (secondnumber <= 12 && secondnumber >= 1) {
                        return true;
                    } else {
                        return false;
                    }
                case 3:
                    if (secondnumber <= 8 && secondnumber >= 1) {
                        return true;
                    } else {
                        return false;
                    }
                case 4:
                    if (secondnumber <= 13 && secondnumber >= 1) {
                        return true;
                    } else {
                        return false;
                    }
                case 5:
                    if (secondnumber <= 12 && secondnumber >= 1) {
                        return true;
                    } else {
                        return false;
                    }
                case 6:
                    if (secondnumber <= 19 && secondnumber >= 1) {
                        return true;
                    } else {
                        return false;
                    }
                case 7:
                    if (secondnumber <= 9 && secondnumber >= 1) {
                        return true;
                    } else {
                        return false;
                    }
                case 8:
                    if (secondnumber <= 2 && secondnumber >= 1) {
                        return true;
                    } else {
                        return false;
                    }
                case 9:
                    if (secondnumber <= 15 && secondnumber >= 1) {
                        return true;
                    } else {
                        return false;
                    }
                case 10:
                    if (secondnumber <= 3 && secondnumber >= 1) {
                        return true;
                    } else {
                        return false;
                    }
            }
        }
        return false;
    }

    /**
     * Selects the first button whose action command equals existingValues. Null or empty leaves
     * the group unchanged, and a value with no matching command selects nothing.
     */
    private void setSelectedRadioButton(String existingValues, Enumeration elements) {
        // An empty value, as save writes for an empty group, keeps the cleared state.
        if(existingValues == null || existingValues.isEmpty()) return;

        // Goes through the buttons in the order they were added to the group.
        while (elements.hasMoreElements()) {
            AbstractButton button = (AbstractButton) elements.nextElement();
            // Exact, case-sensitive match against commands such as "RCJ" or "2014".
            if(button.getActionCommand().equals(existingValues)){
                // Selecting through the button also updates the group, which deselects the other
                // button of the pair.
                button.setSelected(true);
                // Stops at the first button that matches.
                return;
            }
        }
    }

}
