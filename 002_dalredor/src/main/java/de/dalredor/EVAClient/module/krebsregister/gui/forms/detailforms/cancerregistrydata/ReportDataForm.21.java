package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.Profile;
import de.dalredor.EVAClient.module.krebsregister.persistence.DiagnoseInfo;
import de.dalredor.EVAClient.module.krebsregister.persistence.DiagnoseRepository;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

// Builds the report data panels of the cancer registry form: the mammary module,
// the tumor and report fields, and the registry-specific entries.
public class ReportDataForm extends JPanel {

    /**
     * Labels gathered at the end of fillPlReportData into warning groups. Nothing removes entries,
     * so they only accumulate.
     */
    private ArrayList<JLabel> obligatedLabelsList = new ArrayList<JLabel>();
    private ArrayList<JLabel> dimensionLabelsList = new ArrayList<JLabel>();

    // Daten für Mamma
    private final JPanel plModulMamma = new JPanel(new GridBagLayout());
    private final JComboBox cbMenopausestatus = new JComboBox();
    private final JComboBox cbRezeptorstatusOestrogen = new JComboBox();
    private final JComboBox cbRezeptorstatusProgesteron = new JComboBox();
    private final JComboBox cbHer2neuStatus = new JComboBox();
    private final JComboBox cbPraeopDrahtmarkierung = new JComboBox();
    private final JComboBox cbIntraopPraeparatkontrolle = new JComboBox();
    private final JLabel lbMenopausestatus = new JLabel(
            "Prätherapeutischer Menopausenstatus");
    private final JLabel lbRezeptorstatusOestrogen = new JLabel(
            "Rezeptorstatus Oestrogen");
    private final JLabel lbRezeptorstatusProgesteron = new JLabel(
            "Rezeptorstatus Progesteron");
    private final JLabel lbHer2neuStatus = new JLabel("Her2neuStatus");
    private final JLabel lbPraeopDrahtmarkierung = new JLabel(
            "präoperative Drahtmarkierung");
    private final JLabel lbIntraopPraeparatkontrolle = new JLabel(
            "intraoperative Präparatkontrolle");
    private final JLabel lbTumorgroesseInvasiv = new JLabel("Tumorgröße invasiv");
    private final JLabel lbTumorgroesseDCIS = new JLabel("Tumorgröße DCIS");
    private final JTextField tfTumorgroesseInvasiv = new JTextField();
    private final JTextField tfTumorgroesseDCIS = new JTextField();

    // Daten für Meldung
    private final JPanel plReportData = new JPanel(new GridBagLayout());
    private final JPanel plReportTumor = new JPanel(new GridBagLayout());
    private final JLabel lbDiagnose = new JLabel("Diagnose: ");
    private final JLabel lbMorphologieCode = new JLabel("Morphologie Code: ");
    private final JTextField tfDiagnose = new JTextField();
    private final JLabel lbMeldebegruendung = new JLabel(
            "Meldebegründung: ");
    private final JLabel lbMelderID = new JLabel("Meldung mit Melder-ID von: ");
    private final JLabel lbAnmerkung = new JLabel("Anmerkung: ");
    private final JLabel lbEigeneLeistung = new JLabel("Eigene Leistung: ");
    private final JLabel lbZertifizierung = new JLabel("Zertifizierung: ");
    private final JLabel lbMeldepflicht = new JLabel(
            "Einwilligung nicht meldepflichtig: ");
    private final JLabel lbDiagnoseAnlass = new JLabel("Diagnoseanlass: ");
    private final JLabel lbDiagnoseAnlassNW = new JLabel(
            "Anlass der Tumordiagnose: ");
    private final JLabel lbDeutsch = new JLabel(
            "Anlass der Staatsangehörigkeit Deustch: ");
    private final JLabel lbDiagnosedatum = new JLabel("Diagnosedatum: ");
    private final JTextField tfDiagnoseDatum = new JTextField(10);
    private final JLabel lbDiagnosedatumGenauigkeit = new JLabel(
            "Datumsgenauigkeit: ");
    private final JTextField tfDiagnoseDatumGenauigkeit = new JTextField(20);
    private final JTextField tfMorphologieCode = new JTextField(10);
    private final JLabel lbSeitenlokalisation = new JLabel("Seitenlokalisation: ");
    private final JTextField tfSeitenlokalisation = new JTextField();
    private final ExtendedPopupComboBox cbMeldebegruendung = new ExtendedPopupComboBox();
    private final JComboBox cbZertifizierung = new JComboBox();
    private final JComboBox cbMeldepflicht = new JComboBox();
    private final JComboBox cbDiagnoseAnlass = new JComboBox();
    private final ExtendedPopupComboBox cbDiagnoseAnlassNW = new ExtendedPopupComboBox();
    private final JComboBox cbDeutsch = new JComboBox();
    private final JTextField tfMelderID = new JTextField();
    private final JTextField tfAnmerkung = new JTextField();
    private final ButtonGroup bgEigeneLeistung = new ButtonGroup();

    // ArrayLists
    private List<DiagnoseInfo> diagnoseList;

    // VERSICHERUNGSART
    private final JLabel lbVersicherungsart = new JLabel("Versicherungsart:          ");

    // PATIENTENDATEN
    private Long patientID;

    //GBC stuff
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();

    /**
     * Only the value "Diagnose" enables the diagnosis-occasion row for KRNI and KRSH. Any other
     * value leaves that row out.
     */
    private final String reportingType;

    private Profile profile;
    private Dimension formTextfieldDimension;

    /**
     * Rebuilds the mamma module from scratch: it fills the choice lists, then lays out one
     * label/value pair per row in two columns.
     */
    private void fillPlModulMamma() {
        int row = 0;

        // FILLCOMBOBOXES
        ComboBoxUtility.getInstance().fillComboBox(cbMenopausestatus, getMenopausenstatus());
        ComboBoxUtility.getInstance().fillComboBox(cbRezeptorstatusOestrogen, getRezeptorstatus());
        ComboBoxUtility.getInstance().fillComboBox(cbRezeptorstatusProgesteron, getRezeptorstatus());
        // Her2neu offers the same choices as the hormone receptor statuses.
        ComboBoxUtility.getInstance().fillComboBox(cbHer2neuStatus, getRezeptorstatus());
        ComboBoxUtility.getInstance().fillComboBox(cbPraeopDrahtmarkierung, getDrahtmarkierung());
        ComboBoxUtility.getInstance().fillComboBox(cbIntraopPraeparatkontrolle, getBildgebung());

        // PLMODULMAMMA
        plModulMamma.removeAll();

        // Präther. Menopausenstatus
        plModulMamma.add(lbMenopausestatus, Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plModulMamma.add(cbMenopausestatus, Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));

        // Rezeptorstatus Oestrogen
        plModulMamma.add(lbRezeptorstatusOestrogen, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulMamma.add(cbRezeptorstatusOestrogen, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        // Rezeptorstatus Progesteron
        plModulMamma.add(lbRezeptorstatusProgesteron, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulMamma.add(cbRezeptorstatusProgesteron, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        //Her2neuStatus
        plModulMamma.add(lbHer2neuStatus, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulMamma.add(cbHer2neuStatus, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        // präoperative Drahtmarkierung
        plModulMamma.add(lbPraeopDrahtmarkierung, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulMamma.add(cbPraeopDrahtmarkierung, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        // intraoperative Präparatkontrolle
        plModulMamma.add(lbIntraopPraeparatkontrolle, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulMamma.add(cbIntraopPraeparatkontrolle, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        // Tumorgröße invasiv
        plModulMamma.add(lbTumorgroesseInvasiv, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulMamma.add(tfTumorgroesseInvasiv, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        // Tumorgröße DCIS
        plModulMamma.add(lbTumorgroesseDCIS, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulMamma.add(tfTumorgroesseDCIS, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        // add() and removeAll() only invalidate the layout. Without revalidate the new rows are
        // not laid out, and without repaint leftovers of the previous contents can stay on screen.
        revalidate();
        repaint();
    }

    //Felder für Meldedaten ausfüllen
    private void fillPlReportData() {
        // Both panels are appended to without clearing them first, unlike the mamma panel. Each
        // further call adds another set of rows to the same grid and another copy of every label
        // to the two warning lists.
        int row = 0;
        // Tumor fields and report fields live in separate panels with independent grids, so each
        // needs its own row counter.
        int rowTumor = 0;

        //FILLCOMBOBOXES
        ComboBoxUtility.getInstance().fillComboBox(cbMeldebegruendung, fillMeldebegruendung());
        ComboBoxUtility.getInstance().fillComboBox(cbZertifizierung, ComboBoxUtility.getInstance().fillZertifizierung());

        // GridBagLayout shrinks a component to its minimum size when space is short. Setting both
        // sizes keeps the long reason texts from collapsing the combo box.
        cbMeldebegruendung.setMinimumSize(formTextfieldDimension);
        cbMeldebegruendung.setPreferredSize(formTextfieldDimension);

        //PATIENTENDATEN
        fillInfosfromCancer();

        //eigene Leistung-RadioButtons
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        JRadioButton bgElYes = new JRadioButton("Ja");
        // The group's selected model carries this command, so a "Ja" choice reads back as "J" and
        // a "Nein" choice as "N". If neither button is selected the group has no selection at all.
        bgElYes.setActionCommand("J");
        bgEigeneLeistung.add(bgElYes);
        JRadioButton bgElNo = new JRadioButton("Nein");
        bgElNo.setActionCommand("N");
        bgEigeneLeistung.add(bgElNo);
        buttonPanel.add(bgElYes, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonPanel.add(bgElNo, Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        //PLREPORTTUMOR
        // Diagnose / Angabe ICD-10
        plReportTumor.add(lbDiagnose, Misc.createGBC(0, rowTumor, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plReportTumor.add(tfDiagnose, Misc.createGBC(1, rowTumor, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        // Diagnosis, date and date precision are shown for reference only. The user cannot edit
        // them in this form.
        tfDiagnose.setEnabled(false);

        //Diagnosedatum
        plReportTumor.add(lbDiagnosedatum, Misc.createGBC(0, ++rowTumor, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plReportTumor.add(tfDiagnoseDatum, Misc.createGBC(1, rowTumor, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        tfDiagnoseDatum.setEnabled(false);

        //Datumsgenauigkeit
        plReportTumor.add(lbDiagnosedatumGenauigkeit, Misc.createGBC(0, ++rowTumor, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plReportTumor.add(tfDiagnoseDatumGenauigkeit, Misc.createGBC(1, rowTumor, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        tfDiagnoseDatumGenauigkeit.setEnabled(false);

        //SEITENLOKALISATION
        plReportTumor.add(lbSeitenlokalisation, Misc.createGBC(0, ++rowTumor, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plReportTumor.add(tfSeitenlokalisation, Misc.createGBC(1, rowTumor, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        // The field is both read-only and disabled, so it is neither typed into nor focused. Its
        // value can only be set from code.
        tfSeitenlokalisation.setEditable(false);
        tfSeitenlokalisation.setEnabled(false);

        //Morphologie Code
        plReportTumor.add(lbMorphologieCode, Misc.createGBC(0, ++rowTumor, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plReportTumor.add(tfMorphologieCode, Misc.createGBC(1, rowTumor, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        //PLREPORTDATA
        plReportData.add(lbMelderID, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plReportData.add(tfMelderID, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        // The reporter ID is display-only, like the diagnosis fields.
        tfMelderID.setEnabled(false);

        //Meldebegründung
        plReportData.add(lbMeldebegruendung, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plReportData.add(cbMeldebegruendung, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        //Anmerkung
        plReportData.add(lbAnmerkung, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plReportData.add(tfAnmerkung, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        //eigene Leistung
        plReportData.add(lbEigeneLeistung, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        // The radio-button panel spans a single column, unlike the other value fields, which are
        // given -1.
        plReportData.add(buttonPanel, Misc.createGBC(1, row, 1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        //Zertifizierung
        plReportData.add(lbZertifizierung, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plReportData.add(cbZertifizierung, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        //Krebsregisterspezifisches
        if (profile.getKrebsregister() != null && !profile.getKrebsregister().isEmpty()) {
            // KRNI
            if ("KRNI".equals(profile.getKrebsregister())) {
                // Only the KRNI registry shows the yes/no consent row.
                ComboBoxUtility.getInstance().fillComboBox(cbMeldepflicht, ComboBoxUtility.getInstance().getJN());

                //Einwilligung nicht meldepflichtig
                plReportData.add(lbMeldepflicht, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
                plReportData.add(cbMeldepflicht, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
            }

            //Krebsregisterspezifisches KRNW
            if ("KRNW".equals(profile.getKrebsregister())) {
                // For KRNW the nationality answer also allows a third choice, unlike the yes/no
                // list used for KRNI.
                ComboBoxUtility.getInstance().fillComboBox(cbDeutsch, ComboBoxUtility.getInstance().getJNU());
                ComboBoxUtility.getInstance().fillComboBox(cbDiagnoseAnlassNW, getDiagnoseAnlassNW());

                //Anlass der Tumordiagnose
                plReportData.add(lbDiagnoseAnlassNW, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
                plReportData.add(cbDiagnoseAnlassNW, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

                //Deutsch
                plReportData.add(lbDeutsch, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
                plReportData.add(cbDeutsch, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
            }

            //Krebsregisterspezifisches KRNI / KRSH, nur bei Diagnosemeldung
            if (("KRNI".equals(profile.getKrebsregister()) || "KRSH".equals(profile.getKrebsregister()))
                    && "Diagnose".equals(reportingType)) {
                ComboBoxUtility.getInstance().fillComboBox(cbDiagnoseAnlass, getDiagnoseAnlassNI());

                //KRNI/KRSH Diagnoseanlass
                plReportData.add(lbDiagnoseAnlass, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
                // This is the last possible row, so it alone gets a bottom inset to leave space
                // under the panel.
                plReportData.add(cbDiagnoseAnlass, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, mediumGap, mediumGap)));
            }
        }
        //END CRSPEZIFISCHES

        //Warnungsgruppen befüllen
        obligatedLabelsList.addAll(Arrays.asList(new JLabel[]{lbMelderID, lbMeldebegruendung, lbEigeneLeistung,
                lbSeitenlokalisation, lbDiagnose, lbDiagnosedatum, lbVersicherungsart}));
        dimensionLabelsList.addAll(Arrays.asList(new JLabel[]{lbDiagnose, lbMeldebegruendung, lbMelderID, lbAnmerkung, lbEigeneLeistung,
                lbZertifizierung, lbMeldepflicht, lbDiagnoseAnlass, lbDiagnosedatum, lbSeitenlokalisation}));
    }

    /**
     * @return the ICD codes of the patient's diagnoses
     */
    private String[] fillDiagnose() {
        // diagnoseList is kept in a field so that index i of the returned array and entry i of the
        // list refer to the same diagnosis.
        diagnoseList = DiagnoseRepository.getInstance().fillDiagnose(patientID);

        // With no diagnoses an empty array is returned rather than null, so callers can fill a
        // combo box without a null check.
        if (!diagnoseList.isEmpty()) {
            String[] stringArray = new String[diagnoseList.size()];
            for (int i = 0; i < diagnoseList.size(); i++) {
                stringArray[i] = diagnoseList.get(i).getIcd();
            }
            return stringArray;
        } else {
            return new String[]{};
        }
    }

    private String[] fillMeldebegruendung() {
        String[] array = new String[6];
        // Index 0 is the neutral initial entry, so the real reasons start at index 1. Each reason
        // begins with its one-letter code followed by a colon.
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "I: Patientin/Patient wurde informiert und hat nicht widersprochen";
        array[2] = "A: Ausnahme: Patientenunterrichtung entfallen wegen möglicher gesundheitlicher Nachteile";
        array[3] = "D: Meldung von Ärzten ohne unmittelbaren Patientenkontakt";
        array[4] = "W: Patient hat der personenbezogenen Speicherung widersprochen";
        array[5] = "V: Verstorben";

        return array;
    }
}
