package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.DistantMetastasesTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.GeneticTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.KomplikationTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.OpsTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.PredictionsTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.RadioTherapyTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SideEffectTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SubstancesTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SurgeonTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SyndromTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TherapyStudyTableModel;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Swing panel for a cancer registry report that holds one group of components per report section.
 * Each section sits on its own GridBagLayout panel. Components are created as fields, so they
 * exist before any layout code runs.
 */
public class ReportDataForm extends JPanel {
	private final JTabbedPane plTabbedPane = new JTabbedPane();
	/**
	 * The value carries a leading and a trailing space, so any equals() comparison against it only
	 * matches text with the same padding; trimming either side breaks the match.
	 */
	private final String initialDateOBDS = " 01.01.2000 ";
	private final JPanel plModule = new JPanel(new GridBagLayout());
	/**
	 * Not final and not created here, so these panels are null until built. Code that adds to them
	 * must run after that point.
	 */
	private JPanel plMainPredictions;
	private JPanel plMainGenetic;
	private JPanel plMainFM;
	private JPanel plGrunddatenDiagnose;
	/**
	 * Both lists start empty and, being non-final, can be replaced as well as filled.
	 */
	private ArrayList<JLabel> obligatedLabelsList = new ArrayList<>();
	private ArrayList<JLabel> dimensionLabelsList = new ArrayList<>();
	/**
	 * Started as empty strings rather than null, so string calls and concatenation on them work
	 * before any value is set.
	 */
	private String tnmTyp = "";
	private String tnmTValues = "";
	private String tnmNValues = "";
	private String tnmMValues = "";
	/**
	 * No initializer, so this is null until assigned, unlike the TNM strings above.
	 */
	private String versionSideEffects;
	private final JPanel plHistologie = new JPanel(new GridBagLayout());
	/**
	 * Preferred size hint of 3 rows by 30 columns. The layout may still stretch or shrink the
	 * area.
	 */
	private final JTextArea taMorphologieText = new JTextArea(3, 30);
	/**
	 * Built with no column count, so its preferred width comes from its content and the layout,
	 * not from a fixed number of columns.
	 */
	private final JTextField tfHistologySubmitNr = new JTextField();
	private final JTextField tfMorphologieICD = new JTextField();
	private final JTextField tfLkExamines = new JTextField();
	private final JTextField tfLkInfested = new JTextField();
	private final JTextField tfSentinelLkExamines = new JTextField();
	private final JTextField tfSentinelLkInfested = new JTextField();
	private final JComboBox cbGrading = new JComboBox();
	/**
	 * Same at-most-one rule for the buttons added to this group. No button is selected at start.
	 */
	private final ButtonGroup bgBeginnGenauigkeitHist = new ButtonGroup();
	private final JLabel lbDatumHistologie = new JLabel("Histologiedatum: ");
	private final JLabel lbHistologySubmitNr = new JLabel(
			"Histologie-Einsendenr.: ");
	private final JLabel lbMorphologieICD = new JLabel("Morphologie-ICD-O: ");
	private final JLabel lbMorphologieText = new JLabel(
			"Morphologie-Freitext: ");
	private final JLabel lbGrading = new JLabel("Grading: ");
	private final JLabel lbLkExamines = new JLabel("Lymphknoten untersucht: ");
	private final JLabel lbLkInfested = new JLabel("Lymphknoten befallen: ");
	private final JLabel lbSentinelLkExamines = new JLabel(
			"Sentinel-Lymphknoten untersucht: ");
	private final JLabel lbSentinelLkInfested = new JLabel(
			"Sentinel-Lymphknoten befallen: ");
	/**
	 * Icon-only button: the empty text leaves just the search icon visible.
	 */
	private final JButton morphologieSearchButton = new JButton("", Icons
			.getImageIcon("16", "medical", "Search"));
	private final JButton topographieSearchButton = new JButton("", Icons
			.getImageIcon("16", "medical", "Search"));
	/**
	 * Null until assigned. The same holds for systID, verlaufID, radioTherapyID and opID.
	 */
	private String histologyID;
	/**
	 * Not final and not initialized, so this stays null until assigned. Any use before that throws
	 * a NullPointerException.
	 */
	private DateField dfDatumHistologie;

	private final JPanel plModulDKKR = new JPanel(new GridBagLayout());
	private final JComboBox cbMeldungEW = new JComboBox();
	private final JComboBox cbMeldungAustausch = new JComboBox();
	private final JComboBox cbTherapieStudie = new JComboBox();
	private final JButton addStudieButton = new JButton("Hinzuf\u00fcgen", Icons
			.getSmallImageIcon("actions", "list-add"));
	private final JButton removeStudieButton = new JButton("L\u00f6schen",
			Icons.getSmallImageIcon("actions", "edit-delete"));
	private final JTable tabTherapyStudy = new JTable();
	private final TherapyStudyTableModel therapyStudyTableModel = new TherapyStudyTableModel();
	/**
	 * Each table on this form has its own int counter, and each starts at zero.
	 */
	private int countStudie = 0;
	private final JButton addSyndromButton = new JButton("Hinzuf\u00fcgen", Icons
			.getSmallImageIcon("actions", "list-add"));
	private final JButton removeSyndromButton = new JButton("L\u00f6schen",
			Icons.getSmallImageIcon("actions", "edit-delete"));
	private final JTable tabSyndrom = new JTable();
	private final SyndromTableModel syndromTableModel = new SyndromTableModel();
	private int countSyndrom = 0;

	private final JPanel plModulMalignesMelanom = new JPanel(new GridBagLayout());
	/**
	 * The 20 is a preferred width in columns, not a limit on how many characters can be entered.
	 */
	private final JTextField tfSicherheitsabstandPrimaertumor = new JTextField(20);
	private final JTextField tfTumordicke = new JTextField(20);
	private final JTextField tfLDH = new JTextField(20);
	private final JComboBox cbUlzeration = new JComboBox();
	/**
	 * The show flags for the melanoma, colorectal, prostate and breast modules all start false.
	 */
	private boolean showModulMelanom = false;

	private final JPanel plModulDarm = new JPanel(new GridBagLayout());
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
	private final JLabel lbRektumAbstandAnokutanlinie = new JLabel( "Rektum Abstand Anokutanlinie");
	private final JLabel lbRektumAbstandAboralerResektionsrand = new JLabel("Rektum Abstand aboraler Resektionsrand");
	private final JLabel lbRektumAbstandCircResektionsebene = new JLabel("Rektum Abstand circ Resektionsebene");
	/**
	 * Literal umlaut in the source, so this text shows correctly only if the compiler reads the
	 * file in the encoding it was saved in.
	 */
	private final JLabel lbRektumQualitaetTME = new JLabel("Rektum Qualität TME");
	private final JLabel lbRektumMRTDuennschichtAngabemesorektaleFaszie = new JLabel("Rektum MRT Dünnschicht Angabe mesorektale Faszie");
	private final JLabel lbArtEingriff = new JLabel("Modalität der Eingriffsdurchführung");
	private final JLabel lbRektumAnzeichnungStomaposition = new JLabel("Präoperative Anzeichnung der Stomaposition");
	private final JLabel lbGradRektumAnastomoseninsuffizienz = new JLabel("Grad Rektum Anastomoseninsuffizienz");
	private final JLabel lbASA = new JLabel("ASA");
	private final JLabel lbRASMutation = new JLabel("RAS Mutation");
	private boolean showModulDarm = false;

	private final JPanel plModulProstata = new JPanel(new GridBagLayout());
	private final JComboBox cbKomplPostOP = new JComboBox();
	private final JComboBox cbAnlassGleasonScore = new JComboBox();
	private final JComboBox cbErgebnisGleasonScore = new JComboBox();
	private final JComboBox cbGradSekundaer = new JComboBox();
	private final JComboBox cbGradPrimaer = new JComboBox();
	private final JTextField tfCaBefallStanze = new JTextField();
	private final JTextField tfAnzahlPosStanzen = new JTextField();
	private final JTextField tfPsa = new JTextField();
	private final JTextField tfAnzahlStanzen = new JTextField();
	private final JLabel lbKomplPostOP = new JLabel("Komplikationen Post-OP Clavien-Dindo: ");
	private final JLabel lbAnlassGleasonScore = new JLabel("Anlass Gleason-Score: ");
	private final JLabel lbErgebnisGleasonScore = new JLabel("Ergebnis Gleason-Score: ");
	private final JLabel lbGradSekundaer = new JLabel("sekundärer Gleason Grad zum Gleason-Score: ");
	private final JLabel lbGradPrimaer = new JLabel("primärer Gleason Grad zum Gleason-Score: ");
	private final JLabel lbCaBefallStanze = new JLabel("Befall der Stanzen (%): ");
	private final JLabel lbAnzahlPosStanzen = new JLabel("Anzahl der positiven Stanzen: ");
	private final JLabel lbPsa = new JLabel("PSA-Wert: ");
	private final JLabel lbAnzahlStanzen = new JLabel("Anzahl der entnommenen Stanzen: ");
	private final JLabel lbDatumPSA = new JLabel("Datum der Blutentnahme zur PSA-Bestimmung: ");
	private final JLabel lbDatumStanzen = new JLabel("Datum der Entnahme der Stanzen: ");
	/**
	 * Like the histology date, these two date fields are null until assigned, unlike the final
	 * system therapy and follow-up date fields.
	 */
	private DateField dfDatumPSA;
	private DateField dfDatumStanzen;
	private boolean showModulProstata = false;

	// Modul BRK
	private final JPanel plModulMamma = new JPanel(new GridBagLayout());
	/**
	 * Breast module: combo boxes for menopause, receptor and HER2 status, plus the two tumour size
	 * fields below.
	 */
	private final JComboBox cbMenopausestatus = new JComboBox();
	private final JComboBox cbRezeptorstatusOestrogen = new JComboBox();
	private final JComboBox cbRezeptorstatusProgesteron = new JComboBox();
	private final JComboBox cbHer2neuStatus = new JComboBox();
	private final JComboBox cbPraeopDrahtmarkierung = new JComboBox();
	private final JComboBox cbIntraopPraeparatkontrolle = new JComboBox();
	private final JLabel lbMenopausestatus = new JLabel("Prätherapeutischer Menopausenstatus");
	private final JLabel lbRezeptorstatusOestrogen = new JLabel("Rezeptorstatus Oestrogen");
	private final JLabel lbRezeptorstatusProgesteron = new JLabel("Rezeptorstatus Progesteron");
	private final JLabel lbHer2neuStatus = new JLabel("Her2neuStatus");
	private final JLabel lbPraeopDrahtmarkierung = new JLabel("präoperative Drahtmarkierung");
	private final JLabel lbIntraopPraeparatkontrolle = new JLabel("intraoperative Präparatkontrolle");
	private final JLabel lbTumorgroesseInvasiv = new JLabel("Tumorgröße invasiv");
	private final JLabel lbTumorgroesseDCIS = new JLabel("Tumorgröße DCIS");
	private final JTextField tfTumorgroesseInvasiv = new JTextField();
	private final JTextField tfTumorgroesseDCIS = new JTextField();
	private boolean showModulMamma = false;

	// Systemtherapie
	private final JPanel plSyst = new JPanel(new GridBagLayout());
	/**
	 * System therapy: a substances table with add and remove buttons, begin and end dates, and one
	 * button group.
	 */
	private final JTable tabSubstances = new JTable();
	private final SubstancesTableModel substancesTableModel = new SubstancesTableModel();
	private final JLabel lbMeldeanlassSyst = new JLabel("Meldeanlass: ");
	private final JLabel lbDateBeginSyst = new JLabel("Beginn: ");
	private final JLabel lbDateEndSyst = new JLabel("Ende: ");
	private final JLabel lbProtokoll = new JLabel("Protokoll: ");
	private final JLabel lbIntentionSyst = new JLabel("Intention: ");
	private final JLabel lbStellungOP = new JLabel("Stellung zur OP: ");
	private final JLabel lbKindOfTherapy = new JLabel("Therapieart: ");
	private final JComboBox cbMeldeanlassSyst = new JComboBox();
	private final JComboBox cbIntentionSyst = new JComboBox();
	private final JComboBox cbKindOfTherapy = new JComboBox();
	private final JComboBox cbEndeGrundSyst = new JComboBox();
	private final JTextField tfProtokoll = new JTextField(20);
	private final JButton addSubstancesButton = new JButton("Hinzuf\u00fcgen",
			Icons.getSmallImageIcon("actions", "list-add"));
	private final JButton removeSubstancesButton = new JButton("L\u00f6schen",
			Icons.getSmallImageIcon("actions", "edit-delete"));
	private final ButtonGroup bgBeginnGenauigkeitSyst = new ButtonGroup();
	/**
	 * Declared final with no initializer, so every constructor must assign this date field exactly
	 * once before it returns, or the class will not compile. The same applies to the other final
	 * DateFields below.
	 */
	private final DateField dfDateBeginSyst;
	private final DateField dfDateEndSyst;
	private String systID;
	private int countSubstances = 0;

	// Verlauf
	private final JPanel plVerlauf = new JPanel(new GridBagLayout());
	private final JComboBox cbMeldeanlassV = new JComboBox();
	private final ExtendedPopupComboBox cbGesamtbeurteilung = new ExtendedPopupComboBox();
	private final JComboBox cbLokTumorstatus = new JComboBox();
	private final JComboBox cbLymphknotenTumorstatus = new JComboBox();
	private final JComboBox cbFernmetastasenTumorstatus = new JComboBox();
	private final JLabel lbMeldeanlassV = new JLabel("Meldeanlass: ");
	private final JLabel lbDateUntersuchung = new JLabel(
	"Untersuchungsdatum: ");
	private final JLabel lbGesamtbeurteilung = new JLabel(
	"Gesamtbeurteilung Tumorstatus: ");
	private final JLabel lbLokTumorstatus = new JLabel("Lokaler Tumorstatus: ");
	private final JLabel lbLymphknotenTumorstatus = new JLabel(
	"Tumorstatus Lymphknoten: ");
	private final JLabel lbFernmetastasenTumorstatus = new JLabel(
	"Tumorstatus Fernmetastasen: ");
	private final DateField dfDateUntersuchung;
	private String verlaufID;

	// Allgemein
	private final JPanel plModulGeneral = new JPanel(new GridBagLayout());
	private final DateField dfDateSocial;
	private final DateField dfDatePsycho;
	private final DateField dfDateStudy;
	private final JLabel lbDateSocial = new JLabel("Sozialdienstkontakt: ");
	private final JLabel lbDatePsycho = new JLabel("Psychoonkologiekontakt: ");
	private final JLabel lbDateStudy = new JLabel("Studienteilnahme: ");

	// Strahlentherapie
	private final JPanel plRadiotherapy = new JPanel(new GridBagLayout());
	private final JComboBox cbMeldeanlassST = new JComboBox();
	private final JComboBox cbIntention = new JComboBox();
	private final JComboBox cbStellungOP = new JComboBox();
	private final JComboBox cbEndeGrund = new JComboBox();
	private final JLabel lbEndeGrund = new JLabel("Ende Grund: ");
	private final JLabel lbMeldeanlassST = new JLabel("Meldeanlass: ");
	private final JLabel lbIntention = new JLabel("Intention: ");
	private final JButton addRadioTherapyButton = new JButton("Hinzuf\u00fcgen",
			Icons.getSmallImageIcon("actions", "list-add"));
	private final JButton removeRadioTherapyButton = new JButton("L\u00f6schen",
			Icons.getSmallImageIcon("actions", "edit-delete"));
	private final JButton editRadioTherapyButton = new JButton("Editieren", Icons
			.getSmallImageIcon("actions", "document-edit"));
	/**
	 * A model and a table are kept as separate fields, so the table shows these rows only once the
	 * model is set on it. The same pattern holds for the other table sections.
	 */
	private final RadioTherapyTableModel radioTherapyTableModel = new RadioTherapyTableModel();
	private final JTable tabRadioTherapy = new JTable();
	private String radioTherapyID;
	private int merkNr = 0;
	private int countRadioTherapy = 0;

	// Nebenwirkungen
	private final JPanel plSideEffects = new JPanel(new GridBagLayout());
	private final JButton addSideEffectsButton = new JButton("Hinzuf\u00fcgen", Icons
			.getSmallImageIcon("actions", "list-add"));
	private final JButton removeSideEffectsButton = new JButton("L\u00f6schen",
			Icons.getSmallImageIcon("actions", "edit-delete"));
	private final ButtonGroup bgSideEffectSchwGrad = new ButtonGroup();
	private final JLabel lbDocumentation = new JLabel("Art der Dokumentation: ");
	private final JLabel lbSchweregrad = new JLabel("Schweregrad: ");
	/**
	 * Text that starts with "<html>" is rendered by Swing as HTML, which is what makes this
	 * caption bold.
	 */
	private final JLabel lbNebenwirkungen = new JLabel(
	"<html><b>Nebenwirkungen</html>");
	private final JLabel lbEndeGrundSyst = new JLabel("Grund: ");
	private final SideEffectTableModel sideEffectTableModel = new SideEffectTableModel();
	private final JTable tabSideEffects = new JTable();
	private int countSideEffects = 0;

	// Fernmetastasen
	private final JPanel plDistantMetastases = new JPanel(new GridBagLayout());
	private final JButton addDistantMetastasesButton = new JButton(
	"Hinzuf\u00fcgen", Icons.getSmallImageIcon("actions", "list-add"));
	private final JButton removeDistantMetastasesButton = new JButton(
	"L\u00f6schen", Icons.getSmallImageIcon("actions", "edit-delete"));
	private final DistantMetastasesTableModel distantMetastasesTableModel = new DistantMetastasesTableModel();
	private final JTable tabDistantMetastases = new JTable();
	private int countDistantMetastases = 0;

	// Prädisposition
	private final JPanel plPredictions = new JPanel(new GridBagLayout());
	private final JButton addPredictionsButton = new JButton("Hinzuf\u00fcgen", Icons
			.getSmallImageIcon("actions", "list-add"));
	private final JButton removePredictionsButton = new JButton("L\u00f6schen",
			Icons.getSmallImageIcon("actions", "edit-delete"));
	private final PredictionsTableModel predictionsTableModel = new PredictionsTableModel();
	private final JTable tabPredictions = new JTable();
	private int countPredictions = 0;

	// Genetische Varianten
	private final JPanel plGenetic = new JPanel(new GridBagLayout());
	private final JButton addGeneticButton = new JButton("Hinzuf\u00fcgen", Icons
			.getSmallImageIcon("actions", "list-add"));
	private final JButton removeGeneticButton = new JButton("L\u00f6schen", Icons
			.getSmallImageIcon("actions", "edit-delete"));
	private final GeneticTableModel geneticTableModel = new GeneticTableModel();
	private final JTable tabGenetic = new JTable();
	private int countGenetic = 0;

	// Operation
	private final JPanel plOperation = new JPanel(new GridBagLayout());
	private final JComboBox cbIntentionOp = new JComboBox();
	private final JComboBox cbLocalResidualstatus = new JComboBox();
	private final JComboBox cbGesResidualstatus = new JComboBox();
	private final JButton addOpsButton = new JButton("Hinzuf\u00fcgen", Icons
			.getSmallImageIcon("actions", "list-add"));
	private final JButton removeOpsButton = new JButton("L\u00f6schen", Icons
			.getSmallImageIcon("actions", "edit-delete"));
	private final JButton addSurgeonButton = new JButton("Hinzuf\u00fcgen",
			Icons.getSmallImageIcon("actions", "list-add"));
	private final JButton removeSurgeonButton = new JButton("L\u00f6schen",
			Icons.getSmallImageIcon("actions", "edit-delete"));
	private final OpsTableModel opsTableModel = new OpsTableModel();
	private final JTable tabOps = new JTable();
	private final SurgeonTableModel surgeonTableModel = new SurgeonTableModel();
	/**
	 * Two tables for one operation: OPS codes and surgeons, each with its own add and remove
	 * buttons and counter.
	 */
	private final JTable tabSurgeon = new JTable();
	private final JLabel lbDateOp = new JLabel("Datum der OP: ");
	private final JLabel lbIntentionOp = new JLabel("Intention: ");
	private final JLabel lbLocalResidualstatus = new JLabel(
	"Lokale Beurteilung Residualstatus: ");
	private final JLabel lbGesResidualstatus = new JLabel(
	"Gesamtbeurteilung Residualstatus: ");
	private final DateField dfDateOp;
	private String opID;
	/**
	 * Null until assigned, like komplikationScrollPane.
	 */
	private JScrollPane opsScrollPane;
	private int countOps = 0;
	private int countSurgeon = 0;

	// Komplikationen
	private final JPanel plKomplikationen = new JPanel(new GridBagLayout());
	private final JButton addKomplikationButton = new JButton("Hinzuf\u00fcgen", Icons
			.getSmallImageIcon("actions", "list-add"));
	private final JButton removeKomplikationButton = new JButton("L\u00f6schen",
			Icons.getSmallImageIcon("actions", "edit-delete"));
	private final KomplikationTableModel komplikationTableModel = new KomplikationTableModel();
	private final JTable tabKomplikation = new JTable();
	private final JLabel lbKomplikation = new JLabel("Komplikation vorhanden: ");
	private final JComboBox cbKomplikation = new JComboBox();
	private int countComplication = 0;
	private JScrollPane komplikationScrollPane;

	// Tumorkonferenzdaten
	private final JComboBox cbTumorKonferenzTyp = new JComboBox();
	private final JComboBox cbTumorkonferenzMeldeanlass = new JComboBox();
	/**
	 * A ButtonGroup allows at most one of its buttons to be selected. Until one is clicked or set,
	 * neither "Ja" nor "Nein" is selected, so readers must handle the no-selection state.
	 */
	private final ButtonGroup bgTumorkonferenz = new ButtonGroup();
	private final JRadioButton abweichungJ = new JRadioButton("Ja");
	private final JRadioButton abweichungN = new JRadioButton("Nein");
	private final JLabel lbTumorkonferenzDatum = new JLabel("Datum: ");
	private final JLabel lbTumorkonferenzMeldeanlass = new JLabel("Meldeanlass: ");
	private final JLabel lbTumorKonferenzTyp = new JLabel("Typ: ");
	private final JLabel lbTumorkonferenzAbweichung = new JLabel(
	"Abweichung Patientenwunsch: ");
	/**
	 * Each therapy type text puts a short code before ": " and a German label after it. Any exact
	 * string comparison depends on the whole text, so the code and label must change together.
	 */
	private final String strChemoTherapy = "CH: Chemotherapie";
	private final String strHormonTherapy = "HO: Hormontherapie";
	private final String strImmunTherapy = "IM: Immun-/Antikörpertherapie";
	private final String strSubstances = "ZS: zielgerichtete Substanzen";
	private final String strStemCellTransplantation = "SZ: Stammzelltransplantation (inkl. Knochenmarktransplantation)";
	private final String strChemoImmunTherapy = "CI: Chemo- + Immun-/Antikörpertherapie";
	private final String strChemoTherapyAndSubstances = "CZ: Chemotherapie + zielgerichtete Substanzen";
	private final String strChemoImmunTherapyAndSubstances = "CIZ: Chemo- + Immun-/Antikörpertherapie + zielgerichtete Substanzen";

}
