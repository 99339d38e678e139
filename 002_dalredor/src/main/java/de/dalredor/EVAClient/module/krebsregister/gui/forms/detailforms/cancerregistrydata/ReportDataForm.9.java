package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Form panel for report data. Saved values arrive as one string of "Label:value$&" segments, and
 * the fillExisting methods copy them back into the matching fields and combo boxes.
 */
public class ReportDataForm extends javax.swing.JPanel
{

    private final JPanel plModule = new JPanel(new GridBagLayout());
    private final JPanel plModulDKKR = new JPanel(new GridBagLayout());

    private final JPanel plModulMalignesMelanom = new JPanel(new GridBagLayout());

    private final JTextField tfSicherheitsabstandPrimaertumor = new JTextField(20);
    private final JTextField tfTumordicke = new JTextField(20);
    private final JTextField tfLDH = new JTextField(20);
    private final JComboBox cbUlzeration = new JComboBox();
    
    /**
     * Read only by repaintPlModule, so after changing this or the other show flags, call it again
     * to add or drop the module panel.
     */
    private boolean showModulMelanom = false;
    
    private final JPanel plModulDarm = new JPanel(new GridBagLayout());

    private final JComboBox cbRASMutation = new JComboBox();
    private final JComboBox cbASA = new JComboBox();
    private final JComboBox cbRektumAnzeichnungStomaposition = new JComboBox();
    private final JComboBox cbArtEingriff = new JComboBox();
    private final JComboBox cbRektumQualitaetTME = new JComboBox();
    private final JTextField tfRektumAbstandAnokutanlinie = new JTextField(20);
    private final JTextField tfRektumAbstandAboralerResektionsrand = new JTextField(20);
    private final JTextField tfRektumAbstandCircResektionsebene = new JTextField(20);
    private final JTextField tfRektumMRTDuennschichtAngabemesorektaleFaszie = new JTextField(20);
    
    private boolean showModulDarm = false;    

    private final JPanel plModulProstata = new JPanel(new GridBagLayout());
    
    private boolean showModulProstata = false;
    
    private final JPanel plModulMamma = new JPanel(new GridBagLayout());
    
    private boolean showModulMamma = false;
    
    private final JTable tabSubstances = new JTable();
    
    private final JComboBox cbMeldeanlassSyst = new JComboBox();
    private final JComboBox cbIntentionSyst = new JComboBox();
    private final JComboBox cbKindOfTherapy = new JComboBox();
    private final JComboBox cbEndeGrundSyst = new JComboBox();
    private final JTextField tfProtokoll = new JTextField(20);

    private final JButton removeSubstancesButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
    private final ButtonGroup bgBeginnGenauigkeitSyst = new ButtonGroup();
    private final DateField dfDateBeginSyst;
    private final DateField dfDateEndSyst;

    /**
     * Enables the substance remove button only while it is above zero. Zero or a negative count
     * disables it.
     */
    private int countSubstances = 0;
    
    private final JPanel plModulGeneral = new JPanel(new GridBagLayout());
    private final JComboBox cbStellungOP = new JComboBox();
    private final JComboBox cbKomplikation = new JComboBox();

    private final String reportingType;

	/**
	 * Only consulted when repaintPlModule runs, together with reportingType, to decide whether the
	 * DKKR panel is shown.
	 */
	boolean isChild= false;

    private final Insets insMeldedaten = new Insets(smallGap, smallGap, mediumGap, mediumGap);

    
    // fill Existing Colorektales Karzinom Values
    private void fillExistingValuesDarm(String values) {
        
        // Null or empty means a new entry. Nothing is filled and the form is not relaid out.
        if (values != null && !values.isEmpty()) {

            String tmp = "";

            // Every label must be followed by a "$&" somewhere after it. Otherwise indexOf returns
            // -1 and substring throws StringIndexOutOfBoundsException. indexOf also takes the
            // first occurrence, so a label that ends another label's text would match that one
            // instead.
            if (values.contains("Rektum Abstand Anokutanlinie:")) {
                tmp = values.substring(values.indexOf("Rektum Abstand Anokutanlinie:"));
                // For "ASA: 2$&RAS Mutation:N$&", the segment "ASA: 2" becomes " 2" after the
                // label is removed, and "2" after trimming.
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Rektum Abstand Anokutanlinie:", "");

                tfRektumAbstandAnokutanlinie.setText(tmp.trim());
            }
            
            if (values.contains("Rektum Abstand aboraler Resektionsrand:")) {
                tmp = values.substring(values.indexOf("Rektum Abstand aboraler Resektionsrand:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Rektum Abstand aboraler Resektionsrand:", "");

                tfRektumAbstandAboralerResektionsrand.setText(tmp.trim());
            }
            
            if (values.contains("Rektum Abstand circ Resektionsebene:")) {
                tmp = values.substring(values.indexOf("Rektum Abstand circ Resektionsebene:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Rektum Abstand circ Resektionsebene:", "");

                tfRektumAbstandCircResektionsebene.setText(tmp.trim());
            }
            
            if (values.contains("Rektum Qualitaet TME:")) {
                tmp = values.substring(values.indexOf("Rektum Qualitaet TME:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Rektum Qualitaet TME:", "");

                // The trimmed text is looked up in the option list to get the index, so it must
                // match an entry of that list.
                cbRektumQualitaetTME.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getGradDarm(), tmp.trim()));
            }
            
            if (values.contains("Rektum MRT Duennschicht Angabe mesorektale Faszie:")) {
                tmp = values.substring(values.indexOf("Rektum MRT Duennschicht Angabe mesorektale Faszie:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Rektum MRT Duennschicht Angabe mesorektale Faszie:", "");

                tfRektumMRTDuennschichtAngabemesorektaleFaszie.setText(tmp.trim());
            }
            
            if (values.contains("Eingriff:")) {
                tmp = values.substring(values.indexOf("Eingriff:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Eingriff:", "");

                cbArtEingriff.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getEingriff(), tmp.trim()));
            }
            
            if (values.contains("Rektum Anzeichnung Stomaposition:")) {
                tmp = values.substring(values.indexOf("Rektum Anzeichnung Stomaposition:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Rektum Anzeichnung Stomaposition:", "");

                cbRektumAnzeichnungStomaposition.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getAnzeichnung(), tmp.trim()));
            }
            
            if (values.contains("Rektum Anzeichnung Stomaposition:")) {
                tmp = values.substring(values.indexOf("Rektum Anzeichnung Stomaposition:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Rektum Anzeichnung Stomaposition:", "");

                cbRektumAnzeichnungStomaposition.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getGradDarm2(), tmp.trim()));
            }
            
            if (values.contains("ASA:")) {
                tmp = values.substring(values.indexOf("ASA:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("ASA:", "");

                cbASA.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getASA(), tmp.trim()));
            }
            
            if (values.contains("RAS Mutation:")) {
                tmp = values.substring(values.indexOf("RAS Mutation:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("RAS Mutation:", "");

                cbRASMutation.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getRASMutation(), tmp.trim()));
            }

            revalidate();
            repaint();
        } // else new entry
    }

    
    // fill Existing Malignes Melanom Values
    private void fillExistingValuesModulMalignesMelanom(String values) {
        
        // Null or empty leaves the melanoma fields as they are.
        if (values != null && !values.isEmpty()) {

            String tmp = "";

            if (values.contains("Sicherheitsabstand Primaertumor:")) {
                tmp = values.substring(values.indexOf("Sicherheitsabstand Primaertumor:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Sicherheitsabstand Primaertumor:", "");

                tfSicherheitsabstandPrimaertumor.setText(tmp.trim());
            }
           
            if (values.contains("Tumordicke:")) {
                tmp = values.substring(values.indexOf("Tumordicke:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Tumordicke:", "");

                tfTumordicke.setText(tmp.trim());
            }
            
            if (values.contains("LDH:")) {
                tmp = values.substring(values.indexOf("LDH:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("LDH:", "");

                tfLDH.setText(tmp.trim());
            }
            
            if (values.contains("Ulzeration:")) {
                tmp = values.substring(values.indexOf("Ulzeration:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Ulzeration:", "");

                // Ulzeration uses the shared J/N/U option list, not a module-specific one.
                cbUlzeration.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getJNU(), tmp.trim()));
            }
        }
    }

    
    // fill Existing Diagnose additional Klassifikationen
    private void fillExistingValuesWeitereKlassifikationen(String values) {
        if (values != null && !values.isEmpty()) {

            // The regex needs an escaped caret, because a bare ^ is an anchor. "A^B" yields two
            // entries, and trailing empty pieces are dropped by split.
            String[] array = values.split("\\^");

            for (String arrayString : array) {
                addWeitereKlassifikation(arrayString);
            }
            revalidate();
            repaint();
        }
    }

    
    // fill Existing OP Komplikationen Values
    private void fillExistingValuesKomplikationen(String values) {
        if (values != null && !values.isEmpty()) {
            String tmp = "";
            boolean komplikationVorhanden = false;

            if (values.contains("Komplikation vorhanden:")) {
                tmp = values.substring(values.indexOf("Komplikation vorhanden:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Komplikation vorhanden:", "");

                // The flag is set only when the raw text is exactly "J", with no surrounding
                // spaces, even though the combo lookup below uses the trimmed text.
                if ("J".equals(tmp)) {
                    komplikationVorhanden = true;
                }
                cbKomplikation.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getJNU(), tmp.trim()));
            }
            
            // The complication list is read only when the flag above was set. An empty value still
            // gives one call with "".
            if (komplikationVorhanden && values.contains("Komplikationen:")) {
                tmp = values.substring(values.indexOf("Komplikationen:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Komplikationen:", "");

                String[] array = tmp.split("\\^");


                for (String arrayString : array) {
                    addKomplikation(false, arrayString);
                }

            }

            // Runs even when no complication labels are present, so the buttons match whatever
            // entries exist.
            validateButtonsKomplikation();
        }
    }

    
    // fill Existing chemotherapeutische Systemtherapie Values
    private void fillExistingValuesSyst(String values) {

        if (values != null && !values.isEmpty()) {

            String tmp = "";

            if (values.contains("Intention:")) {
                tmp = values.substring(values.indexOf("Intention:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Intention:", "");

                // Unlike the Darm values, these systemic values are looked up without trimming, so
                // any spacing must match the list entries.
                cbIntentionSyst.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getIntentionSyst(), tmp));
            }
            
            if (values.contains("Meldeanlass:")) {
                tmp = values.substring(values.indexOf("Meldeanlass:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Meldeanlass:", "");

                // The stored text passes through lowerToUpperFirst before the lookup, so it is
                // compared in that adjusted form.
                tmp = lowerToUpperFirst(tmp);
                cbMeldeanlassSyst.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getMeldeanlassST(), tmp));
            }
            
            if (values.contains("Stellung OP:")) {
                tmp = values.substring(values.indexOf("Stellung OP:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Stellung OP:", "");

                cbStellungOP.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getStellungOP(), tmp));
            }
            
            // "Beginn:" does not match inside "Beginn Genauigkeit:", because that label has a
            // space after "Beginn". The same holds for "Ende:" and "Ende Grund:".
            if (values.contains("Beginn:")) {
                tmp = values.substring(values.indexOf("Beginn:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Beginn:", "");

                dfDateBeginSyst.setDate(tmp);
            }

            if (values.contains("Beginn Genauigkeit:")) {
                tmp = values.substring(values.indexOf("Beginn Genauigkeit:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Beginn Genauigkeit:", "");

                // Accuracies "M" and "V" both select the "T" button. Any other value is passed to
                // setSelectedRadioButton unchanged.
                if ("M".equals(tmp.trim()) || "V".equals(tmp.trim())) {
                    tmp = "T";
                }

                setSelectedRadioButton(tmp, bgBeginnGenauigkeitSyst.getElements(), "");
            }

            if (values.contains("Protokoll:")) {
                tmp = values.substring(values.indexOf("Protokoll:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Protokoll:", "");
                // Unlike the Darm text fields, the protocol text is shown untrimmed.
                tfProtokoll.setText(tmp);
            }
           
            
            if (values.contains("Ende:")) {
                tmp = values.substring(values.indexOf("Ende:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Ende:", "");

                dfDateEndSyst.setDate(tmp);
            }
            
            if (values.contains("Ende Grund:")) {
                tmp = values.substring(values.indexOf("Ende Grund:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Ende Grund:", "");

                cbEndeGrundSyst.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getEndeGrundSyst(), tmp));
            }
            
            if (values.contains("Therapieart:"))
            {
                tmp = values.substring(values.indexOf("Therapieart:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Therapieart:", "");
                cbKindOfTherapy.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getKindOfTherapy(), tmp));
            }
            
            
            // Each ^-separated piece becomes one substance. addSubstance gets false here, as
            // addKomplikation does for loaded complications.
            if (values.contains("Substanz:")) {
                tmp = values.substring(values.indexOf("Substanz:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Substanz:", "");

                String[] array = tmp.split("\\^");

                for (String arrayString : array) {
                    addSubstance(false, arrayString);
                }

            }
            // Selects the first row only when rows exist, because setRowSelectionInterval(0, 0) on
            // an empty table throws IllegalArgumentException.
            if (tabSubstances.getRowCount() > 0) {
                tabSubstances.setRowSelectionInterval(0, 0);
            }
            
            // Runs after all substances are added, so the button reflects the final
            // countSubstances.
            validateButtonsSubstances();
            revalidate();
            repaint();
            
        }
        // else new entry
    }

    
    // enable or disable the remove button for substances
    private void validateButtonsSubstances() {
        if (countSubstances > 0) {

            removeSubstancesButton.setEnabled(true);
        } else {

            removeSubstancesButton.setEnabled(false);
        }

    }

    private void repaintPlModule() {
        int row = 0;

        // Clears and rebuilds on every call, so repeated calls do not stack duplicate panels.
        plModule.removeAll();

        createTitledBorder(plModulGeneral, "Modul Allgemein");
        // The general module is always shown in row 0. The other modules follow in a fixed order:
        // DKKR, Mamma, Prostata, Darm, Melanom.
        plModule.add(plModulGeneral, util.Misc.createGBC(0, row, 1, insMeldedaten));


		// DKKR is shown only for child patients, and only for reporting types "Diagnose", "OP" or
		// "Verlauf".
		if(isChild && ("Diagnose".equals(reportingType) || "OP".equals(reportingType) || "Verlauf".equals(reportingType)))
		{
            createTitledBorder(plModulDKKR, "Modul DKKR");
            // The row is advanced only for modules that are added, so the visible panels occupy
            // consecutive rows without gaps.
            plModule.add(plModulDKKR, util.Misc.createGBC(0, ++row, -1, insMeldedaten));    
		}
        
        if(showModulMamma)
        {
            createTitledBorder(plModulMamma, "Modul Mamma");
            plModule.add(plModulMamma, util.Misc.createGBC(0, ++row, -1, insMeldedaten));
        }
        
        if(showModulProstata)
        {
            createTitledBorder(plModulProstata, "Modul Prostata");
            plModule.add(plModulProstata, util.Misc.createGBC(0, ++row, -1, insMeldedaten));  
        }
        
        if(showModulDarm)
        {
            createTitledBorder(plModulDarm, "Modul Darm");
            plModule.add(plModulDarm, util.Misc.createGBC(0, ++row, -1, insMeldedaten)); 
        }
        
        if(showModulMelanom)
        {
            createTitledBorder(plModulMalignesMelanom, "Modul Malignes Melanom");
            plModule.add(plModulMalignesMelanom, util.Misc.createGBC(0, ++row, -1, insMeldedaten)); 
        }
       
        // Empty filler panels go beside the last module row and on one further row.
        plModule.add(new JPanel(), util.Misc.createGBC(1, row, -1));
        plModule.add(new JPanel(), util.Misc.createGBC(1, ++row, 1, -1));
        
        // Needed after removeAll and add, or Swing keeps the old layout on screen.
        revalidate();
        repaint();
    }

}
