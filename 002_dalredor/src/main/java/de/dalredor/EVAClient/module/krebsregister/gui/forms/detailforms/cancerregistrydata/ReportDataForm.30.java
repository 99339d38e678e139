package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.GeneticModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.GeneticTableModel;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Panel for the report data of the registry modules Allgemein, Mamma, Darm, Prostata and Genetik.
 * The fill methods read "Label:value$&" strings into the matching fields.
 */
public class ReportDataForm extends JPanel {

    private final ButtonGroup bgBeginnGenauigkeitHist = new ButtonGroup();
    private DateField dfDatumHistologie;

    
    private final JComboBox cbRASMutation = new JComboBox();
    private final JComboBox cbASA = new JComboBox();

    
    private final JComboBox cbGradRektumAnastomoseninsuffizienz = new JComboBox();
    private final JComboBox cbRektumAnzeichnungStomaposition = new JComboBox();
    private final JComboBox cbArtEingriff = new JComboBox();
    private final JComboBox cbRektumQualitaetTME = new JComboBox();
    private final JTextField tfRektumAbstandAnokutanlinie = new JTextField(20);
    private final JTextField tfRektumAbstandAboralerResektionsrand = new JTextField(20);
    private final JTextField tfRektumAbstandCircResektionsebene = new JTextField(20);
    private final JTextField tfRektumMRTDuennschichtAngabemesorektaleFaszie = new JTextField(20);

    
    private final JComboBox cbKomplPostOP = new JComboBox();

    //Modul Prostata
    private final JComboBox cbAnlassGleasonScore = new JComboBox();
    private final JComboBox cbErgebnisGleasonScore = new JComboBox();
    private final JComboBox cbGradSekundaer = new JComboBox();
    private final JComboBox cbGradPrimaer = new JComboBox();

 
    private final JTextField tfCaBefallStanze = new JTextField();
    private final JTextField tfAnzahlPosStanzen = new JTextField();
    private final JTextField tfPsa = new JTextField();
    private final JTextField tfAnzahlStanzen = new JTextField();
    private DateField dfDatumPSA;
    private DateField dfDatumStanzen;

    //Menopausenstatus
    private final JComboBox cbMenopausestatus = new JComboBox();
    //ER
    private final JComboBox cbRezeptorstatusOestrogen = new JComboBox();
    //PR
    private final JComboBox cbRezeptorstatusProgesteron = new JComboBox();
    private final JComboBox cbHer2neuStatus = new JComboBox();
    private final JComboBox cbPraeopDrahtmarkierung = new JComboBox();
    private final JComboBox cbIntraopPraeparatkontrolle = new JComboBox();
    private final JTextField tfTumorgroesseInvasiv = new JTextField();
    private final JTextField tfTumorgroesseDCIS = new JTextField();

    private final DateField dfDateSocial;
    private final DateField dfDatePsycho;
    private final DateField dfDateStudy;
    //Genetik Register
    private final JButton removeGeneticButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
    private final GeneticTableModel geneticTableModel = new GeneticTableModel();
    private final JTable tabGenetic = new JTable();
    /**
     * Drives the delete button and the number of rows saveGenetic writes.
     */
    private int countGenetic = 0;
    
    private final JTextField tfDiagnoseDatum = new JTextField( 10 );
    /**
     * Accuracy code of the diagnosis date. The default "E" compares down to the day.
     */
    private String diagnoseDatumGenauigkeit = "E";


    protected EVAClientInterface evaClient;
    private Long patientID;

    

    //GENETIK REGISTER------------------------------------------------------------
    private void addGenetic(String value) {
        if (value != null) {
            if (!value.isEmpty()) {
                countGenetic++;
                // The trailing space keeps a last empty field, because String.split drops trailing
                // empty strings. With countGenetic 2 and value "a$&b$&c$&d$&e$&", the string
                // becomes "2$&a$&b$&c$&d$&e$& " and splits into 7 parts, the last one " ".
                String tmp = countGenetic + "||" + value + " ";
                // Input fields may be separated by either "||" or "$&", and both end up as "$&".
                // The counter, joined with "||", becomes the first field.
                tmp = tmp.replace("||", "$&");//unify separators
                tmp = tmp.replace("Datum:", ""); //remove
                tmp = tmp.replace("Genauigkeit:", ""); //remove
                tmp = tmp.replace("Bezeichnung:", ""); //remove
                tmp = tmp.replace("Sonstige Auspraegung:", ""); //remove
                // "Sonstige Auspraegung:" has to be removed before "Auspraegung:". In the other
                // order the shorter label would match inside the longer one and leave "Sonstige "
                // in the field.
                tmp = tmp.replace("Auspraegung:", ""); //remove
                String array[] = tmp.split("\\$\\&");
                // Only the counter plus exactly six fields becomes a row. Any other count adds no
                // row.
                if (array.length == 7) {
                    // Trimmed because the split leaves the spaces that stood around each removed
                    // label.
                    if ("I".equals(array[4].trim())) {
                        array[4] = "T";
                    }
                    GeneticModel model = new GeneticModel(array);
                    // The same model goes into all six columns. saveGenetic reads it back from
                    // column 0 only.
                    geneticTableModel.addRow(new Object[]{model, model, model, model,model,model});
                }
            }
        }
        // Runs even when nothing was added, so the delete button follows countGenetic after every
        // call.
        validateButtonsGenetic();
        this.revalidate();
        this.repaint();
    }

    //*******************TABLE BUTTON OPERATION***************************//
    /**
     * Remove a row
     */
    private void removeGenetic(int selectedRow) {
        // Keeps countGenetic equal to the row count that saveGenetic relies on. selectedRow goes
        // straight to the table model, so it must be a model index, not a view index.
        countGenetic--;
        geneticTableModel.removeRow(selectedRow);
        this.revalidate();
        this.repaint();
    }

    /**
     * Validate buttons
     */
    private void validateButtonsGenetic() {
        // The delete button is enabled only while at least one row is counted.
        if (countGenetic > 0) {
            removeGeneticButton.setEnabled(true);
        } else {
            removeGeneticButton.setEnabled(false);
        }
    }
    
 //*******************Genetik***************************//

    /**
     * Save Genetik
     */
    public boolean saveGenetic(String lfdnr) {
        try {
            //Kill the old Genetik
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Genetik"});
            //Save the new Genetik
            if (countGenetic > 0) {
                for (int i = 0; i < countGenetic; i++) {
                    // One node per row under KRM, patient, lfdnr, "Genetik", numbered from 1 up to
                    // countGenetic.
                    Globals geneticsGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Genetik", String.valueOf(i + 1)});
                    // Rows are saved in view order, so a sorted table is numbered as displayed.
                    // countGenetic must not exceed the table's row count, or the index conversion
                    // throws IndexOutOfBoundsException.
                    int selectedRowModel = tabGenetic.convertRowIndexToModel(i);
                    GeneticModel model = (GeneticModel) tabGenetic.getModel().getValueAt(selectedRowModel, 0);
                    Global datum = new Global(new String[]{"Datum"});
                    // Stored as yyyy-MM-dd, the same form isHistologyBeforeDiagnosis compares.
                    String dateObds = DateUtility.convertToFormat(model.getDatum(), "yyyy-MM-dd");
                    datum.setValue(dateObds);
                    geneticsGlobal.addGlobal(datum);
                    Global genauigkeit = new Global(new String[]{"Genauigkeit"});
                    genauigkeit.setValue(model.getGenauigkeit());
                    geneticsGlobal.addGlobal(genauigkeit);
                    Global specification = new Global(new String[]{"Auspraegung"});
                    specification.setValue(model.getAuspraegung());
                    geneticsGlobal.addGlobal(specification);
                    // auspraegungsonstige
                    Global otherSpecification = new Global(new String[]{"Sonstige Auspraegung"});
                    otherSpecification.setValue(model.getSonstAuspraegung());
                    geneticsGlobal.addGlobal(otherSpecification);
                    //Gen
                    Global name = new Global(new String[]{"Bezeichnung"});
                    name.setValue(model.getBezeichnung());
                    geneticsGlobal.addGlobal(name);
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), geneticsGlobal);
                }
            }
            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

    }

    /**
     * Allgemeines Modul füllen
     *
     * @param values The text we fill the form with
     */
    private void fillExistingValuesModulAllgemein(String values) {
        // Each label is read on its own. Absent labels leave their field unchanged, and null or
        // empty input changes nothing and skips the repaint.
        if (values != null) {
            if (!values.isEmpty()) {
                if (values.contains("Sozialdienstkontakt:")) {
                    String tmp = values.substring(values.indexOf("Sozialdienstkontakt:"));
                    // Every label found must have a "$&" somewhere after it. Otherwise indexOf
                    // returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException. For
                    // "Sozialdienstkontakt:X$&..." the date field receives "X".
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Sozialdienstkontakt:", "");
                    dfDateSocial.setDate(tmp);
                }
                if (values.contains("Psychoonkologiekontakt:")) {
                    String tmp = values.substring(values.indexOf("Psychoonkologiekontakt:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Psychoonkologiekontakt:", "");
                    dfDatePsycho.setDate(tmp);
                }
                if (values.contains("Studienteilnahme:")) {
                    String tmp = values.substring(values.indexOf("Studienteilnahme:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Studienteilnahme:", "");
                    dfDateStudy.setDate(tmp);
                }
                this.revalidate();
                this.repaint();
            }
        }
    }

    /**
     * Modul Mamma füllen
     *
     * @param values The text we fill the form with
     */
    private void fillExistingValuesModulMamma(String values) {
        if (values != null) {
            if (!values.isEmpty()) {
                if (values.contains("Menopausestatus:")) {
                    String tmp = values.substring(values.indexOf("Menopausestatus:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Menopausestatus:", "");
                    // The trimmed text is looked up in the option list to find the index to
                    // select.
                    cbMenopausestatus.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getMenopausenstatus(), tmp.trim()));
                }
                if (values.contains("Her2neuStatus:")) {
                    String tmp = values.substring(values.indexOf("Her2neuStatus:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Her2neuStatus:", "");
                    cbHer2neuStatus.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getRezeptorstatus(), tmp.trim()));
                }
                if (values.contains("PraeopDrahtmarkierung:")) {
                    String tmp = values.substring(values.indexOf("PraeopDrahtmarkierung:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("PraeopDrahtmarkierung:", "");
                    cbPraeopDrahtmarkierung.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getDrahtmarkierung(), tmp.trim()));
                }
                if (values.contains("IntraopPraeparatkontrolle:")) {
                    String tmp = values.substring(values.indexOf("IntraopPraeparatkontrolle:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("IntraopPraeparatkontrolle:", "");
                    cbIntraopPraeparatkontrolle.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getBildgebung(), tmp.trim()));
                }
                if (values.contains("RezeptorstatusProgesteron:")) {
                    String tmp = values.substring(values.indexOf("RezeptorstatusProgesteron:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("RezeptorstatusProgesteron:", "");
                    cbRezeptorstatusProgesteron.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getRezeptorstatus(), tmp.trim()));
                }
                if (values.contains("RezeptorstatusOestrogen:")) {
                    String tmp = values.substring(values.indexOf("RezeptorstatusOestrogen:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("RezeptorstatusOestrogen:", "");
                    cbRezeptorstatusOestrogen.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getRezeptorstatus(), tmp.trim()));
                }
                if (values.contains("TumorgroesseDCIS:")) {
                    String tmp = values.substring(values.indexOf("TumorgroesseDCIS:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("TumorgroesseDCIS:", "");
                    tfTumorgroesseDCIS.setText(tmp.trim());
                }
                if (values.contains("TumorgroesseInvasiv:")) {
                    String tmp = values.substring(values.indexOf("TumorgroesseInvasiv:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("TumorgroesseInvasiv:", "");
                    tfTumorgroesseInvasiv.setText(tmp.trim());
                }
                this.revalidate();
                this.repaint();
            }
        }
    }

/**
 * Modul Darm füllen
 *
 * @param values The text we fill the form with
 */
private void fillExistingValuesModulDarm(String values) {
        if (values != null) {
            if (!values.isEmpty()) {
                if (values.contains("Rektum Abstand Anokutanlinie:")) {
                    String tmp = values.substring(values.indexOf("Rektum Abstand Anokutanlinie:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Rektum Abstand Anokutanlinie:", "");
                    // Unlike the Mamma text fields, this value is not trimmed, so surrounding
                    // spaces stay in the field.
                    tfRektumAbstandAnokutanlinie.setText(tmp);
                }
                if (values.contains("Rektum Abstand aboraler Resektionsrand:")) {
                    String tmp = values.substring(values.indexOf("Rektum Abstand aboraler Resektionsrand:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Rektum Abstand aboraler Resektionsrand:", "");
                    tfRektumAbstandAboralerResektionsrand.setText(tmp);
                }
                if (values.contains("Rektum Abstand circ Resektionsebene:")) {
                    String tmp = values.substring(values.indexOf("Rektum Abstand circ Resektionsebene:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Rektum Abstand circ Resektionsebene:", "");
                    tfRektumAbstandCircResektionsebene.setText(tmp);
                }
                if (values.contains("Rektum MRT Duennschicht Angabe mesorektale Faszie:")) {
                    String tmp = values.substring(values.indexOf("Rektum MRT Duennschicht Angabe mesorektale Faszie:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Rektum MRT Duennschicht Angabe mesorektale Faszie:", "");
                    tfRektumMRTDuennschichtAngabemesorektaleFaszie.setText(tmp);
                }

                if (values.contains("Grad Rektum Anastomoseninsuffizienz:")) {
                    String tmp = values.substring(values.indexOf("Grad Rektum Anastomoseninsuffizienz:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Grad Rektum Anastomoseninsuffizienz:", "");
                    cbGradRektumAnastomoseninsuffizienz.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getGradDarm2(), tmp.trim()));
                }

                if (values.contains("Rektum Anzeichnung Stomaposition:")) {
                    String tmp = values.substring(values.indexOf("Rektum Anzeichnung Stomaposition:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Rektum Anzeichnung Stomaposition:", "");
                    cbRektumAnzeichnungStomaposition.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getAnzeichnung(), tmp.trim()));
                }

                if (values.contains("Eingriff:")) {
                    String tmp = values.substring(values.indexOf("Eingriff:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Eingriff:", "");
                    cbArtEingriff.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getEingriff(), tmp.trim()));

                }
                if (values.contains("Rektum Qualitaet TME:")) {
                    String tmp = values.substring(values.indexOf("Rektum Qualitaet TME:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Rektum Qualitaet TME:", "");
                    cbRektumQualitaetTME.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getGradDarm(), tmp.trim()));
                }

                if (values.contains("ASA:")) {
                    String tmp = values.substring(values.indexOf("ASA:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("ASA:", "");
                    cbASA.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getASA(), tmp.trim()));
                }

                if (values.contains("RAS Mutation:")) {
                    String tmp = values.substring(values.indexOf("RAS Mutation:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("RAS Mutation:", "");
                    cbRASMutation.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getRASMutation(), tmp.trim()));
                }

                this.revalidate();
                this.repaint();
            }
        }
    }

    /**
     * Modul Prostata füllen
     *
     * @param values The text we fill the form with
     */
    private void fillExistingValuesModulProstata(String values) {
        if (values != null) {
            if (!values.isEmpty()) {
                if (values.contains("caBefallStanze:")) {
                    String tmp = values.substring(values.indexOf("caBefallStanze:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("caBefallStanze:", "");
                    tfCaBefallStanze.setText(tmp);
                }
                if (values.contains("AnzahlPositivStanzen:")) {
                    String tmp = values.substring(values.indexOf("AnzahlPositivStanzen:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("AnzahlPositivStanzen:", "");
                    tfAnzahlPosStanzen.setText(tmp);
                }
                if (values.contains("PSA:")) {
                    // indexOf takes the first occurrence, and "PSA:" also occurs inside "Datum
                    // PSA:". The plain PSA entry has to come before "Datum PSA:" in the string, or
                    // this field receives the text after "Datum PSA:".
                    String tmp = values.substring(values.indexOf("PSA:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("PSA:", "");
                    tfPsa.setText(tmp);
                }
                if (values.contains("AnzahlStanzen:")) {
                    String tmp = values.substring(values.indexOf("AnzahlStanzen:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("AnzahlStanzen:", "");
                    tfAnzahlStanzen.setText(tmp);
                }
                if (values.contains("Komplikationen Post-OP:")) {
                    String tmp = values.substring(values.indexOf("Komplikationen Post-OP:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Komplikationen Post-OP:", "");
                    cbKomplPostOP.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getJNU(), tmp.trim()));
                }
                
                if (values.contains("Anlass Gleason-Score:")) {
                    String tmp = values.substring(values.indexOf("Anlass Gleason-Score:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Anlass Gleason-Score:", "");
                    cbAnlassGleasonScore.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getAnlass(), tmp.trim()));
                }
                
                if (values.contains("Ergebnis Gleason-Score:")) {
                    String tmp = values.substring(values.indexOf("Ergebnis Gleason-Score:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Ergebnis Gleason-Score:", "");
                    cbErgebnisGleasonScore.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getErgebnis(), tmp.trim()));
                }
                
                if (values.contains("Grad Sekundaer:")) {
                    String tmp = values.substring(values.indexOf("Grad Sekundaer:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Grad Sekundaer:", "");
                    cbGradSekundaer.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getGradProstata(), tmp.trim()));
                }
                
                if (values.contains("Grad Primaer:")) {
                    String tmp = values.substring(values.indexOf("Grad Primaer:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Grad Primaer:", "");
                    cbGradPrimaer.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getGradProstata(), tmp.trim()));
                }
                
                if (values.contains("Datum PSA:")) {
                    String tmp = values.substring(values.indexOf("Datum PSA:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Datum PSA:", "");
                    dfDatumPSA.setDate(tmp);
                }
                
                if (values.contains("Datum Stanzen:")) {
                    String tmp = values.substring(values.indexOf("Datum Stanzen:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Datum Stanzen:", "");
                    dfDatumStanzen.setDate(tmp);
                }
                
                this.revalidate();
                this.repaint();
            }
        }
    }

    /**
     * Trim ICD Code: removes trailing non-digit characters
     * 
     * @param icdcode ICD code
     * @return Trimmed ICD code
     */
    private String trimICD(String icdcode) {
        // Null or empty input returns "".
        String erg = "";
        if (icdcode != null) {
            if (icdcode.length() > 0) {
                String tmp = icdcode;
                Boolean b = true;
                while (b) {
                    // The loop stops at the last digit, so "C18X" becomes "C18". Input must
                    // contain a digit. Without one, the string shrinks to "" and charAt(-1) throws
                    // StringIndexOutOfBoundsException.
                    if (Character.isDigit(tmp.charAt(tmp.length() - 1))) {
                        b = false;
                    } else {
                        tmp = tmp.substring(0, tmp.length() - 1);
                    }
                }
                erg = tmp;
            }
        }
        return erg;
    }
    

    

    /**
     * Check if histology date is before diagnosis date while comparing the
     * accuracy.
     * @return true if histology date is before diagnosis date, false otherwise.
     */
    private boolean isHistologyBeforeDiagnosis() {
        if( this.dfDatumHistologie == null ) {
            return false;        //no histology date field, nothing to check
        }
        String histFull = this.dfDatumHistologie.getDateObdsFromGerman();
        String diagnoseFull = DateUtility.convertToFormat( this.tfDiagnoseDatum.getText().trim(), "yyyy-MM-dd" );
        // A null or empty date on either side never counts as before.
        if( (histFull == null) || histFull.isEmpty() || (diagnoseFull == null) || diagnoseFull.isEmpty() ) {
            return false;
        }
        // With no radio button selected, the histology date counts as exact ("E").
        String accHist = this.bgBeginnGenauigkeitHist.getSelection() == null ? "E" : this.bgBeginnGenauigkeitHist.getSelection().getActionCommand();
        //compare only as far as the less accurate of both dates allows
        int compLength = Math.min( comparableDateLength( accHist ), comparableDateLength( this.diagnoseDatumGenauigkeit ) );
        // Both strings are yyyy-MM-dd, so their first 10, 7 or 4 characters are the full date,
        // year-month or year. Histology accuracy "T" against an exact diagnosis gives min(7, 10) =
        // 7, so only year and month are compared.
        String hist = histFull.substring( 0, compLength );
        
        String diagnose = diagnoseFull.substring( 0, compLength );
        // Zero-padded yyyy-MM-dd strings sort lexicographically in date order. The comparison is
        // strict, so an equal prefix, such as the same month at month accuracy, is not before.
        return hist.compareTo( diagnose ) < 0;
    }

    /**
     * Return length of date for filtering the strings before comparison with another date of the same accuracy 
     * @param accuracy Accuracy to get the date length for
     * @return Accuracy based date length 
     */
    private int comparableDateLength(String accuracy) {
        int compLength;
        // A switch on a null String throws NullPointerException, so the accuracy must not be null.
        // This includes an action command never set on the selected button.
        switch( accuracy ) {
            // "E" compares 10 characters (day), "T" compares 7 (month).
            case "E":
                compLength = "yyyy-MM-dd".length();
                break;
            case "T":
                compLength = "yyyy-MM".length();
                break;
            default: //any other accuracy compares the year only
                compLength = "yyyy".length();
        }
        return compLength;
    }
}
