package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TodesursacheTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.WeitereKlassifikationTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.Profile;
import de.dalredor.EVAClient.module.krebsregister.persistence.DiagnoseInfo;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.FurtherClassification;
import de.dalredor.EVAClient.module.krebsregister.utility.FurtherClassificationList;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A Swing panel for one report's data. It holds the therapy recommendations, tumor conference,
 * death, diagnosis, performance status, health insurance, cTNM and pTNM, and further
 * classifications. Like any Swing component, it should be built and changed on the event dispatch
 * thread.
 */
public class ReportDataForm extends JPanel {

    /**
     * These strings equal the texts of the checkboxes immunTherapyAndSubstances through noTherapy
     * below. If either side is edited alone, the texts no longer match.
     */
    private final String strImmunTherapyAndSubstances = "IZ: Immun-/Antikörpertherapie + zielgerichtete Substanzen";
    private final String strWatchfulWaiting = "WW: Watchful Waiting";
    private final String strActiveSurveillance = "AS: Active Surveillance";
    private final String strWaitAndSee = "WS: Wait and see";
    private final String strOperation = "OP: Operation";
    private final String strRadioTherapy = "ST: Strahlentherapie";
    private final String strOthers = "SO: Sonstiges";
    private final String strNoTherapy = "KW: keine weitere tumorspezifische Therapie empfohlen";

    private final JCheckBox chemoTherapy = new JCheckBox("CH: Chemotherapie");
    private final JCheckBox hormonTherapy = new JCheckBox("HO: Hormontherapie");
    private final JCheckBox immunTherapy = new JCheckBox("IM: Immun-/Antikörpertherapie");
    private final JCheckBox substances = new JCheckBox("ZS: zielgerichtete Substanzen");
    private final JCheckBox stemCellTransplantation = new JCheckBox("SZ: Stammzelltransplantation (inkl. Knochenmarktransplantation)");
    private final JCheckBox chemoImmunTherapy = new JCheckBox("CI: Chemo- + Immun-/Antikörpertherapie");
    private final JCheckBox chemoTherapyAndSubstances = new JCheckBox("CZ: Chemotherapie + zielgerichtete Substanzen");
    private final JCheckBox chemoImmunTherapyAndSubstances = new JCheckBox("CIZ: Chemo- + Immun-/Antikörpertherapie + zielgerichtete Substanzen");
    private final JCheckBox immunTherapyAndSubstances = new JCheckBox("IZ: Immun-/Antikörpertherapie + zielgerichtete Substanzen");
    private final JCheckBox watchfulWaiting = new JCheckBox("WW: Watchful Waiting");
    private final JCheckBox activeSurveillance = new JCheckBox("AS: Active Surveillance");
    private final JCheckBox waitAndSee = new JCheckBox("WS: Wait and see");
    private final JCheckBox operation = new JCheckBox("OP: Operation");
    private final JCheckBox radioTherapy = new JCheckBox("ST: Strahlentherapie");
    private final JCheckBox others = new JCheckBox("SO: Sonstiges");
    private final JCheckBox noTherapy = new JCheckBox("KW: keine weitere tumorspezifische Therapie empfohlen");

    private final JPanel plTumorkonferenz = new JPanel(new GridBagLayout());

    /**
     * Only the radio buttons added to a ButtonGroup become mutually exclusive. Declaring the group
     * does not link any buttons by itself.
     */
    private final ButtonGroup bgBeginnGenauigkeitTumorkonferenz = new ButtonGroup();
    private DateField dfTumorkonferenzDatum;
    /**
     * This stays null until an ID is assigned. The same holds for ctnmID and ptnmID.
     */
    private String tumorkonferenzID;

    private final JPanel plTod = new JPanel(new GridBagLayout());
    private final JLabel lbTodesursache = new JLabel("<html><b>Todesursache</b></html>");
    private final JLabel lbTodTumorbedingt = new JLabel("Tod tumorbedingt: ");
    private final JLabel lbAbschlussID = new JLabel("Abschluss-ID: ");
    private final JLabel lbSterbedatum = new JLabel("Sterbedatum: ");
    private final JTextField tfAbschlussID = new JTextField();
    /**
     * This group is meant for the Ja/Nein/unbekannt buttons, so at most one of them can be
     * selected.
     */
    private final ButtonGroup bgTod = new ButtonGroup();
    private final JRadioButton tumorbedingtJ = new JRadioButton("Ja");
    private final JRadioButton tumorbedingtN = new JRadioButton("Nein");
    private final JRadioButton tumorbedingtU = new JRadioButton("unbekannt");
    private final TodesursacheTableModel todesursacheTableModel = new TodesursacheTableModel();
    private final JTable tabTodesursache = new JTable();
    /**
     * These counters start at 0 and are kept apart from the row counts of their table models.
     */
    private int countTodesursache = 0;
    private JButton addTodesursacheButton;
    private JButton removeTodesursacheButton;

    private DateField dfSterbedatum;

    private final JPanel plDiagnose = new JPanel(new GridBagLayout());
    private final JLabel lbDiagnoseText = new JLabel("Primärtumor Diagnosetext: ");
    /**
     * Rows and columns set the preferred size only. The text length is not limited.
     */
    private final JTextArea taDiagnoseText = new JTextArea(5, 30);
    private final JLabel lbIcdCode = new JLabel("Primärtumor Topographie ICD-O: ");
    private final JTextField tfIcdCode = new JTextField();
    private final JLabel lbFreitext = new JLabel("Primärtumor Topographie Freitext: ");
    private final JTextArea taFreitext = new JTextArea(3, 30);
    private final JLabel lbDiagnosesicherung = new JLabel("Diagnosesicherung: ");
    
    private final JComboBox cbDiagnosesicherung = new JComboBox();

    private final JPanel plLeistungszustand = new JPanel(new GridBagLayout());
    private final JPanel plSystem = new JPanel(new GridBagLayout());
    /**
     * The red star in the label marks the performance status as a required field.
     */
    private final JLabel lbLeistungszustand = new JLabel("<html>Allgemeiner Leistungszustand<span style='color:red'><b> *</b></span></html>");
    /**
     * bgLeistungszustand is for the grade buttons and bgClassification for the ECOG/Karnofsky
     * choice. A ButtonGroup keeps at most one of its added buttons selected, so keeping them apart
     * lets one scale and one grade be selected at once.
     */
    private final ButtonGroup bgLeistungszustand = new ButtonGroup();
    private final ButtonGroup bgClassification = new ButtonGroup();
    /**
     * ECOG grades run from 0 to 4. Karnofsky runs from 100% down to 10% in steps of 10. "U -
     * Unbekannt" stands outside both scales.
     */
    private final JRadioButton ecog0 = new JRadioButton("0 - Normale, uneingeschränkte Aktivität, wie vor der Erkrankung");
    private final JRadioButton ecog1 = new JRadioButton("1 - Einschränkung bei körperlicher Anstrengung, gehfähig, leichte körperliche Arbeit möglich");
    private final JRadioButton ecog2 = new JRadioButton("2 - Gehfähig, Selbstversorgung möglich, aber nicht arbeitsfähig, kann mehr als 50% der Wachzeit aufstehen");
    private final JRadioButton ecog3 = new JRadioButton("3 - Nur begrenzte Selbstversorgung möglich; 50% oder mehr der Wachzeit an Bett oder Stuhl gebunden ");
    private final JRadioButton ecog4 = new JRadioButton("4 - Völlig pflegebedürftig, keinerlei Selbstversorgung möglich, völlig an Bett oder Stuhl gebunden");
    private final JRadioButton karnofsky100 = new JRadioButton("100% - Normalzustand, keine Beschwerden, keine manifeste Erkrankung");
    private final JRadioButton karnofsky90 = new JRadioButton("90% - Normale Leistungsfähigkeit, minimale Krankheitssymptome");
    private final JRadioButton karnofsky80 = new JRadioButton("80% - Normale Leistungsfähigkeit mit Anstrengung, geringe Krankheitssymptome");
    private final JRadioButton karnofsky70 = new JRadioButton("70% - Eingeschränkte Leistungsfähigkeit, arbeitsunfähig, kann sich selbst versorgen");
    private final JRadioButton karnofsky60 = new JRadioButton("60% - Eingeschränkte Leistungsfähigkeit, benötigt gelegentlich fremde Hilfe");
    private final JRadioButton karnofsky50 = new JRadioButton("50% - Eingeschränkte Leistungsfähigkeit, braucht krankenpflegerische und ärztliche Betreuung, nicht dauernd bettlägerig");
    private final JRadioButton karnofsky40 = new JRadioButton("40% - Bettlägerig, spezielle Pflege erforderlich");
    private final JRadioButton karnofsky30 = new JRadioButton("30% - Schwer krank, Krankenhauspflege notwendig");
    private final JRadioButton karnofsky20 = new JRadioButton("20% - Schwer krank, Krankenhauspflege und supportive Maßnahmen erforderlich");
    private final JRadioButton karnofsky10 = new JRadioButton("10% - Moribund, Krankheit schreitet schnell fort");
    private final JRadioButton unknown = new JRadioButton("U - Unbekannt");
    private final JLabel lbClassification = new JLabel("Klasiifikation: ");
    private final JRadioButton ecog = new JRadioButton("ECOG");
    private final JRadioButton karnofsky = new JRadioButton("Karnofsky");
    private final JPanel plReportData = new JPanel(new GridBagLayout());
    private final JPanel plReportTumor = new JPanel(new GridBagLayout());
    private final JLabel lbDiagnose = new JLabel("Diagnose: ");
    private final JLabel lbMorphologieCode = new JLabel("Morphologie Code: ");
    private final JTextField tfDiagnose = new JTextField();
    private final JLabel lbMeldebegruendung = new JLabel("Meldebegründung: ");
    private final JLabel lbMelderID = new JLabel("Meldung mit Melder-ID von: ");
    private final JLabel lbAnmerkung = new JLabel("Anmerkung: ");
    private final JLabel lbEigeneLeistung = new JLabel("Eigene Leistung: ");
    private final JLabel lbZertifizierung = new JLabel("Zertifizierung: ");
    private final JLabel lbMeldepflicht = new JLabel("Einwilligung nicht meldepflichtig: ");
    private final JLabel lbDiagnoseAnlass = new JLabel("Diagnoseanlass: ");
    private final JLabel lbDiagnoseAnlassNW = new JLabel("Anlass der Tumordiagnose: ");
    private final JLabel lbDeutsch = new JLabel("Anlass der Staatsangehörigkeit Deustch: ");
    private final JLabel lbDiagnosedatum = new JLabel("Diagnosedatum: ");
    private final JTextField tfDiagnoseDatum = new JTextField(10);
    private final JLabel lbDiagnosedatumGenauigkeit = new JLabel("Datumsgenauigkeit: ");
    private final JTextField tfDiagnoseDatumGenauigkeit = new JTextField(20);
    /**
     * This starts as "E" rather than empty or null, so it holds a value before any diagnosis date
     * is loaded.
     */
    private String diagnoseDatumGenauigkeit = "E";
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
    private List<DiagnoseInfo> diagnoseList;
    /**
     * This starts as an empty string, not null, so string methods can be called on it before an ID
     * is assigned.
     */
    private String tumorID = "";

    private final JPanel plHealthInsurance = new JPanel(new GridBagLayout());
    private final JLabel lbVersicherungsart = new JLabel("Versicherungsart:          ");
    // Each label has a plain text and a red-starred text marking the field as required
    private final String lbIknrLabelTextRed = "<html>IK-Nummer<span style='color:red'><b>*</b></span> :</html>";
    private final String lbIknrLabelTextNormal = "IK-Nummer: ";
    private final JLabel lbIknr = new JLabel(lbIknrLabelTextNormal);
    private final String lbKrankenkasseLabelTextRed = "<html>Krankenkasse<span style='color:red'><b>*</b></span> :</html>";
    private final String lbKrankenkasseLabelTextNormal = "Krankenkasse: ";
    private final JLabel lbKrankenkasse = new JLabel(lbKrankenkasseLabelTextNormal);
    private final String lbVersichertennummerLabelTextRed = "<html>Versichertennummer<span style='color:red'><b>*</b></span> :</html>";
    private final String lbVersichertennummerLabelTextNormal = "Versichertennummer: ";
    private final JLabel lbVersichertennummer = new JLabel(lbVersichertennummerLabelTextNormal);
    private final String lbErsatzkodeLabelTextRed = "<html>Ersatzkode<span style='color:red'><b>*</b></span> :</html>";
    private final String lbErsatzkodeLabelTextNormal = "Ersatzkode: ";
    private final JLabel lbErsatzkode = new JLabel(lbErsatzkodeLabelTextNormal);
    
    private final JComboBox cbVersicherungsart = new JComboBox();
    
    private final ExtendedPopupComboBox cbErsatzkode = new ExtendedPopupComboBox();
    /**
     * The hint states the rule for the insurance fields. With Versicherungsart "sonstige", either
     * Ersatzkode is filled, or both Krankenkasse and Versichertennummer are.
     */
    private final JLabel lbHinweis = new JLabel("<html>Hinweis: Bei Versicherungsart <b>sonstige</b> muss entweder <b>Ersatzkode</b> <br/> oder <b>Krankenkasse und Versichertenummer</b> angegeben werden.</html>");
    private final JTextField tfIknr = new JTextField();
    private final JTextField tfKrankenkasse = new JTextField();
    private final JTextField tfVersichertennummer = new JTextField();
    /**
     * Each c-prefixed TNM widget below has a p-prefixed counterpart with the same label text and
     * column width. A layout or width change made to one set leaves the two panels unlike unless
     * it is repeated in the other.
     */
    private final JPanel plcTNM = new JPanel(new GridBagLayout());
    private final JLabel lbcVersion = new JLabel("Auflage");
    private final JLabel lbcDatum = new JLabel("Datum");
    private final JLabel lbcT = new JLabel("T");
    private final JLabel lbcN = new JLabel("N");
    private final JLabel lbcM = new JLabel("M");
    private final JLabel lbcMSymbol = new JLabel("(m)");
    private final JLabel lbcYSymbol = new JLabel("y");
    private final JLabel lbcRSymbol = new JLabel("r");
    private final JLabel lbcASymbol = new JLabel("a");
    private final JLabel lbcStadium = new JLabel("Stadium");
    private final JLabel lbcSerumtumormarker = new JLabel("S");
    private final JLabel lbcPerineuralinvasion = new JLabel("Pn");
    private final JLabel lbcLymphgefaessinvasion = new JLabel("L");
    private final JLabel lbcVeneninvasion = new JLabel("V");
    /**
     * Each "p" label is a separate instance, and so are the two "TNM" labels. A Swing component
     * can have only one parent, so one shared label would leave all but one of these places empty.
     */
    private final JLabel lbcCpuPraefixT = new JLabel("p");
    private final JLabel lbcCpuPraefixN = new JLabel("p");
    private final JLabel lbcCpuPraefixM = new JLabel("p");
    /**
     * The column count only sets the preferred width. It does not limit how many characters can be
     * typed.
     */
    private final JTextField tfcT = new JTextField(2);
    private final JTextField tfcN = new JTextField(2);
    private final JTextField tfcM = new JTextField(2);
    private final JTextField tfcMSymbol = new JTextField(2);
    private final JTextField tfcYSymbol = new JTextField(2);
    private final JTextField tfcRSymbol = new JTextField(2);
    private final JTextField tfcASymbol = new JTextField(2);
    /**
     * Stadium and Pn get three columns, while the other single-code fields get two.
     */
    private final JTextField tfcStadium = new JTextField(3);
    private final JTextField tfcSerumtumormarker = new JTextField(2);
    private final JTextField tfcPerineuralinvasion = new JTextField(3);
    private final JTextField tfcLymphgefaessinvasion = new JTextField(2);
    private final JTextField tfcVeneninvasion = new JTextField(2);
    private final JTextField tfcCpuPraefixT = new JTextField(2);
    private final JTextField tfcCpuPraefixN = new JTextField(2);
    private final JTextField tfcCpuPraefixM = new JTextField(2);
    private final JTextField tfcTNMVersion = new JTextField(2);
    
    private final JComboBox cbcUiccStadium = new JComboBox();
    private DateField dfctnmDatum;
    private String ctnmID;
    private final JPanel plpTNM = new JPanel(new GridBagLayout());
    private final JLabel lbpVersion = new JLabel("Auflage");
    private final JLabel lbpDatum = new JLabel("Datum");
    private final JLabel lbpTNM = new JLabel("TNM");
    private final JLabel lbcTNM = new JLabel("TNM");
    private final JLabel lbpT = new JLabel("T");
    private final JLabel lbpN = new JLabel("N");
    private final JLabel lbpM = new JLabel("M");
    private final JLabel lbpMSymbol = new JLabel("(m)");
    private final JLabel lbpYSymbol = new JLabel("y");
    private final JLabel lbpRSymbol = new JLabel("r");
    private final JLabel lbpASymbol = new JLabel("a");
    private final JLabel lbpStadium = new JLabel("Stadium");
    private final JLabel lbpSerumtumormarker = new JLabel("S");
    private final JLabel lbpPerineuralinvasion = new JLabel("Pn");
    private final JLabel lbpLymphgefaessinvasion = new JLabel("L");
    private final JLabel lbpVeneninvasion = new JLabel("V");
    private final JLabel lbpCpuPraefixT = new JLabel("p");
    private final JLabel lbpCpuPraefixN = new JLabel("p");
    private final JLabel lbpCpuPraefixM = new JLabel("p");
    private final JTextField tfpT = new JTextField(2);
    private final JTextField tfpN = new JTextField(2);
    private final JTextField tfpM = new JTextField(2);
    private final JTextField tfpMSymbol = new JTextField(2);
    private final JTextField tfpYSymbol = new JTextField(2);
    private final JTextField tfpRSymbol = new JTextField(2);
    private final JTextField tfpASymbol = new JTextField(2);
    private final JTextField tfpStadium = new JTextField(3);
    private final JTextField tfpSerumtumormarker = new JTextField(2);
    private final JTextField tfpPerineuralinvasion = new JTextField(3);
    private final JTextField tfpLymphgefaessinvasion = new JTextField(2);
    private final JTextField tfpVeneninvasion = new JTextField(2);
    private final JTextField tfpCpuPraefixT = new JTextField(2);
    private final JTextField tfpCpuPraefixN = new JTextField(2);
    private final JTextField tfpCpuPraefixM = new JTextField(2);
    private final JTextField tfpTNMVersion = new JTextField(2);
    private final JTextField tfpFill = new JTextField(2);
    
    private final JComboBox cbpUiccStadium = new JComboBox();
    
    private JComboBox cbpSerumtumormarker = new JComboBox();
    
    private JComboBox cbpPerineuralinvasion = new JComboBox();
    
    private JComboBox cbpLymphgefaessinvasion = new JComboBox();
    
    private JComboBox cbpVeneninvasion = new JComboBox();
    
    private JComboBox cbpVersionTNM = new JComboBox();
    
    private JComboBox cbpCpuPraefixT = new JComboBox();
    
    private JComboBox cbpCpuPraefixN = new JComboBox();
    
    private JComboBox cbpCpuPraefixM = new JComboBox();
    
    private JComboBox cbpT = new JComboBox();
    
    private JComboBox cbpN = new JComboBox();
    
    private JComboBox cbpM = new JComboBox();
    
    private JComboBox cbpSymbol = new JComboBox();
    
    private JComboBox cbcSerumtumormarker = new JComboBox();
    
    private JComboBox cbcPerineuralinvasion = new JComboBox();
    
    private JComboBox cbcLymphgefaessinvasion = new JComboBox();
    
    private JComboBox cbcVeneninvasion = new JComboBox();
    
    private JComboBox cbcVersionTNM = new JComboBox();
    
    private JComboBox cbcCpuPraefixT = new JComboBox();
    
    private JComboBox cbcCpuPraefixN = new JComboBox();
    
    private JComboBox cbcCpuPraefixM = new JComboBox();
    
    private JComboBox cbcT = new JComboBox();
    
    private JComboBox cbcN = new JComboBox();
    
    private JComboBox cbcM = new JComboBox();
    
    private JComboBox cbcSymbol = new JComboBox();
    private JCheckBox chkcSymbolA = new JCheckBox();
    private JCheckBox chkpSymbolA = new JCheckBox();
    /**
     * A final field with no initializer must be assigned exactly once in every constructor. The
     * same holds for existingValues and reportingType.
     */
    private final DateField dfptnmDatum;
    private String ptnmID;
    /**
     * The list starts empty, not null, so it can be iterated before any classification is added.
     */
    private ArrayList<FurtherClassification> classificationList = new ArrayList<FurtherClassification>();
    private final JPanel plWeitereKlassifikationen = new JPanel(new GridBagLayout());
    private final WeitereKlassifikationTableModel weitereKlassifikationTableModel = new WeitereKlassifikationTableModel();
    private final JTable tabWeitereKlassifikationen = new JTable();
    /**
     * This starts at 0, like countTodesursache, and is not taken from
     * weitereKlassifikationTableModel.
     */
    private int countWeitereKlassifikationen = 0;
    private final JButton addWeitereKlassifikationButton = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeWeitereKlassifikationButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
    /**
     * The further-classification section starts with this flag off.
     */
    private boolean showWeitereKlassifikation = false;
    /**
     * The gaps are copied into int fields once, when this form is built. A later change in
     * GbcUtility does not reach a form that already exists.
     */
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int smallGap = GbcUtility.getInstance().getSmallGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();
    private final HashMap<String, String> existingValues;
    private final String reportingType;
    private final JPanel plMeldedaten = new JPanel(new GridBagLayout());
    private FurtherClassificationList furtherClassificationList;
    private Profile profile;
    boolean isChild = false;
    /**
     * Protected, so subclasses can reach the client and the sidebar directly.
     */
    protected EVAClientInterface evaClient;
    protected Sidebar sidebar;
    private int ID = 0;
    private Dimension formTextfieldDimension;
    /**
     * This is boxed, so it stays null until assigned. Unboxing it to a long while still null
     * throws NullPointerException.
     */
    private Long patientID;

    /**
     * Insets take top, left, bottom, right, so this gives smallGap above and left and mediumGap
     * below and right. It must stay below the gap fields: Java rejects a field initializer that
     * names a later-declared field by its simple name.
     */
    private final Insets insMeldedaten = new Insets(smallGap, smallGap, mediumGap, mediumGap);

    /**
     * These maps start empty. HashMap.get on a key that was never put returns null, not an empty
     * list.
     */
    private Map<String, List<String>> mapTNMTValues = new HashMap<String, List<String>>();
    private Map<String, List<String>> mapTNMNValues = new HashMap<String, List<String>>();
    private Map<String, List<String>> mapTNMMValues = new HashMap<String, List<String>>();

}
