package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;
import com.jidesoft.swing.JideButton;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import util.Misc;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.DistantMetastasesModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.DistantMetastasesTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.DistantMetastasesTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.GeneticModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.GeneticTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.GeneticTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.KomplikationModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.KomplikationTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.KomplikationTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.OpsModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.OpsTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.OpsTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.PredictionsModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.PredictionsTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.PredictionsTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.RadioTherapyModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.RadioTherapyTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.RadioTherapyTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SideEffectModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SideEffectTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SideEffectTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SubstancesModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SubstancesTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SubstancesTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SurgeonModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SurgeonTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SurgeonTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SyndromModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SyndromTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SyndromTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TherapyStudyModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TherapyStudyTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TherapyStudyTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TodesursacheModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TodesursacheTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TodesursacheTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.WeitereKlassifikationModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.WeitereKlassifikationTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.WeitereKlassifikationTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.Profile;
import de.dalredor.EVAClient.module.krebsregister.gui.validation.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.krebsregister.persistence.DiagnoseInfo;
import de.dalredor.EVAClient.module.krebsregister.persistence.DiagnoseRepository;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.FurtherClassification;
import de.dalredor.EVAClient.module.krebsregister.utility.FurtherClassificationList;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.MeldefristHelper;
import de.dalredor.EVAClient.module.krebsregister.utility.ObligatedLabels;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;
import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Swing panel for a cancer registry report that holds one group of components per report section.
 * Each section sits on its own GridBagLayout panel. Components are created as fields, so they
 * exist before any layout code runs.
 */
public class ReportDataForm extends JPanel {

    // Components for Histologie-data.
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
     * Labels gathered at the end of fillPlReportData into warning groups. Nothing removes entries,
     * so they only accumulate.
     */
    private ArrayList<JLabel> obligatedLabelsList = new ArrayList<JLabel>();
	private ArrayList<JLabel> dimensionLabelsList = new ArrayList<>();

    /**
     * An empty string means the TNM layout has not been loaded yet. savecTNM and savepTNM call
     * loadConfigTNM lazily while it stays empty.
     */
    private String tnmTyp = "";

    /**
     * Each field holds the text after its key in the TNM config. Only the value "long" changes
     * what the fill methods return.
     */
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

//-- Swing --
    private final JComboBox cbMeldungEW = new JComboBox();                  // Meldungsdaten - Einwilligung
    private final JComboBox cbMeldungAustausch = new JComboBox();                // Meldung nach Auftausch mit behandelnden Koll.
    private final JComboBox cbTherapieStudie = new JComboBox();             // Meldungsdaten - Therapiestudie
	private final JButton addStudieButton = new JButton("Hinzuf\u00fcgen", Icons
			.getSmallImageIcon("actions", "list-add"));
	private final JButton removeStudieButton = new JButton("L\u00f6schen",
			Icons.getSmallImageIcon("actions", "edit-delete"));
    //                      Therapiestudie
    private final JTable tabTherapyStudy = new JTable();
	private final TherapyStudyTableModel therapyStudyTableModel = new TherapyStudyTableModel();
    /**
     * Number of therapy study rows written by saveModulDKKR. It must stay in step with the rows
     * shown in tabTherapyStudy.
     */
    private int countStudie = 0;
	private final JButton addSyndromButton = new JButton("Hinzuf\u00fcgen", Icons
			.getSmallImageIcon("actions", "list-add"));
	private final JButton removeSyndromButton = new JButton("L\u00f6schen",
			Icons.getSmallImageIcon("actions", "edit-delete"));
    //                      Syndrom
    private final JTable tabSyndrom = new JTable();
	private final SyndromTableModel syndromTableModel = new SyndromTableModel();
    /**
     * Number of syndrom rows written by saveModulDKKR. It must stay in step with the rows shown in
     * tabSyndrom.
     */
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
     * Read only by repaintPlModule, so after changing this or the other show flags, call it again
     * to add or drop the module panel.
     */
    private boolean showModulMelanom = false;

	private final JPanel plModulDarm = new JPanel(new GridBagLayout());

    // Modul Darm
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

    // Modul Prostata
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

    // Daten für Mamma
    private final JPanel plModulMamma = new JPanel(new GridBagLayout());
	/**
	 * Breast module: combo boxes for menopause, receptor and HER2 status, plus the two tumour size
	 * fields below.
	 */
	private final JComboBox cbMenopausestatus = new JComboBox();
    //ER
    private final JComboBox cbRezeptorstatusOestrogen = new JComboBox();
    //PR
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

    /**
     * Enables the substance remove button only while it is above zero. Zero or a negative count
     * disables it.
     */
    private int countSubstances = 0;

	// Verlauf
	private final JPanel plVerlauf = new JPanel(new GridBagLayout());

    // Verlauf
    private final JComboBox cbMeldeanlassV = new JComboBox();             // Meldeanlass
    /**
     * An ExtendedPopupComboBox, unlike the plain JComboBox fields, but it is filled through
     * setSelectedIndex just like them.
     */
    private final ExtendedPopupComboBox cbGesamtbeurteilung = new ExtendedPopupComboBox();
    private final JComboBox cbLokTumorstatus = new JComboBox();           //lokaler Tumorstatus
    private final JComboBox cbLymphknotenTumorstatus = new JComboBox();       //Lymphknotenstatus
    private final JComboBox cbFernmetastasenTumorstatus = new JComboBox();      //Fernmetastasenstatus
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
    private final DateField dfDateUntersuchung;                                // Untersuchungsdatum
	private String verlaufID;

	// Allgemein
	private final JPanel plModulGeneral = new JPanel(new GridBagLayout());
	private final DateField dfDateSocial;
	private final DateField dfDatePsycho;
	private final DateField dfDateStudy;
	private final JLabel lbDateSocial = new JLabel("Sozialdienstkontakt: ");
	private final JLabel lbDatePsycho = new JLabel("Psychoonkologiekontakt: ");
	private final JLabel lbDateStudy = new JLabel("Studienteilnahme: ");
    
    // Bestrahlung ========================================
    private final JPanel plRadiotherapy = new JPanel(new GridBagLayout());

    // ST
    private final JComboBox cbMeldeanlassST = new JComboBox();            // Meldeanlass
    private final JComboBox cbIntention = new JComboBox();                // Intention
    private final JComboBox cbStellungOP = new JComboBox();               // OP + adjuvante Therapie
    private final JComboBox cbEndeGrund = new JComboBox();                // Grund für Therapieende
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
    //                  Bestrahlung
    private final JTable tabRadioTherapy = new JTable();
	private String radioTherapyID;
    private int merkNr = 0;             // Nr des gerade editierten Bestrahlungs-Eintrags, 0 wenn keiner
    /**
     * Number of radiation rows written by saveRadioTherapy. It must stay in step with the rows
     * shown in tabRadioTherapy.
     */
    private int countRadioTherapy = 0;

	// Nebenwirkungen
	private final JPanel plSideEffects = new JPanel(new GridBagLayout());
	private final JButton addSideEffectsButton = new JButton("Hinzuf\u00fcgen", Icons
			.getSmallImageIcon("actions", "list-add"));
	private final JButton removeSideEffectsButton = new JButton("L\u00f6schen",
			Icons.getSmallImageIcon("actions", "edit-delete"));
    private final ButtonGroup bgSideEffectSchwGrad = new ButtonGroup();     // Optionbuttons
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
    private final JTable tabSideEffects = new JTable();                     // Tabelle
    /**
     * These counters drive the enabled state of the matching remove buttons.
     */
    private int countSideEffects = 0;

	// Fernmetastasen
	private final JPanel plDistantMetastases = new JPanel(new GridBagLayout());
	private final JButton addDistantMetastasesButton = new JButton(
	"Hinzuf\u00fcgen", Icons.getSmallImageIcon("actions", "list-add"));
	private final JButton removeDistantMetastasesButton = new JButton(
	"L\u00f6schen", Icons.getSmallImageIcon("actions", "edit-delete"));
	private final DistantMetastasesTableModel distantMetastasesTableModel = new DistantMetastasesTableModel();

    //Fernmetastasen
    private final JTable tabDistantMetastases = new JTable();
    /**
     * Number of rows to write from tabDistantMetastases. It must stay in step with the table's row
     * count.
     */
    private int countDistantMetastases = 0;

	// Prädisposition
	private final JPanel plPredictions = new JPanel(new GridBagLayout());
	private final JButton addPredictionsButton = new JButton("Hinzuf\u00fcgen", Icons
			.getSmallImageIcon("actions", "list-add"));
	private final JButton removePredictionsButton = new JButton("L\u00f6schen",
			Icons.getSmallImageIcon("actions", "edit-delete"));
	private final PredictionsTableModel predictionsTableModel = new PredictionsTableModel();
    //Frühere Tumorerkrankungen
    private final JTable tabPredictions = new JTable();
    private int countPredictions = 0;       // Anzahl der Einträge für Prädiktive Faktoren

	// Genetische Varianten
	private final JPanel plGenetic = new JPanel(new GridBagLayout());
	private final JButton addGeneticButton = new JButton("Hinzuf\u00fcgen", Icons
			.getSmallImageIcon("actions", "list-add"));
    //Genetik Register
    private final JButton removeGeneticButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
	private final GeneticTableModel geneticTableModel = new GeneticTableModel();
	private final JTable tabGenetic = new JTable();
    /**
     * Drives the delete button and the number of rows saveGenetic writes.
     */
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

    // Diverse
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
    /**
     * Must always equal the number of rows in opsTableModel. saveOperation loops over this count
     * rather than the table, so add and remove must change the two together.
     */
    private int countOps = 0;
    /**
     * Same rule as countOps, for surgeonTableModel rows.
     */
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

    /**
     * Must equal the number of rows in komplikationTableModel. addKomplikation and
     * removeKomplikation adjust it, and saveKomplikationen loops over exactly this many table
     * rows.
     */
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

    //plTod
    private final JPanel plTod = new JPanel(new GridBagLayout());
    private final JLabel lbTodesursache = new JLabel("<html><b>Todesursache</b></html>");
    private final JLabel lbTodTumorbedingt = new JLabel("Tod tumorbedingt: ");
    private final JLabel lbAbschlussID = new JLabel("Abschluss-ID: ");
    private final JLabel lbSterbedatum = new JLabel("Sterbedatum: ");
    //Tod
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
    //Todesursache
    private final JTable tabTodesursache = new JTable();
    /**
     * Counts the rows added through addTodesursache. Each new entry takes the incremented value as
     * its leading number, and the remove button is enabled only while the count is above zero.
     */
    private int countTodesursache = 0;
    private JButton addTodesursacheButton;
    private JButton removeTodesursacheButton;
    //Sterbedaten
    private DateField dfSterbedatum;

    // Diagnose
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

    //LEISTUNGSZUSTAND
    private final JPanel plSystem = new JPanel(new GridBagLayout()); //panel for rediobuttons
  /**
   * This HTML text is also used as a border title, so the red asterisk appears on the
   * Leistungszustand section too.
   */
  private final JLabel lbLeistungszustand = new JLabel("<html>Allgemeiner Leistungszustand<span style='color:red'><b> *</b></span></html>");
    /**
     * bgLeistungszustand is for the grade buttons and bgClassification for the ECOG/Karnofsky
     * choice. A ButtonGroup keeps at most one of its added buttons selected, so keeping them apart
     * lets one scale and one grade be selected at once.
     */
    private final ButtonGroup bgLeistungszustand = new ButtonGroup();

    /**
     * Holds only the ECOG and Karnofsky selector buttons, so selecting one system deselects the
     * other.
     */
    private final ButtonGroup bgClassification = new ButtonGroup(); //group for selecting a specific system
    /**
     * ECOG grades run from 0 to 4. Karnofsky runs from 100% down to 10% in steps of 10. "U -
     * Unbekannt" stands outside both scales.
     */
    private final JRadioButton ecog0 = new JRadioButton("0 - Normale, uneingeschränkte Aktivität, wie vor der Erkrankung");
    private final JRadioButton ecog1 = new JRadioButton("1 - Einschränkung bei körperlicher Anstrengung, gehfähig, leichte körperliche Arbeit möglich");
    private final JRadioButton ecog2 = new JRadioButton("2 - Gehfähig, Selbstversorgung möglich, aber nicht arbeitsfähig, kann mehr als 50% der Wachzeit aufstehen");
    private final JRadioButton ecog3 = new JRadioButton("3 - Nur begrenzte Selbstversorgung möglich; 50% oder mehr der Wachzeit an Bett oder Stuhl gebunden ");
    private final JRadioButton ecog4 = new JRadioButton("4 - Völlig pflegebedürftig, keinerlei Selbstversorgung möglich, völlig an Bett oder Stuhl gebunden");

    //buttons for Karnofsky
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

    //unknown status for both classification standards
    private final JRadioButton unknown = new JRadioButton("U - Unbekannt");
    private final JLabel lbClassification = new JLabel("Klasiifikation: ");

    //selectbuttons for ecog or karnofsky table
    private final JRadioButton ecog = new JRadioButton("ECOG");
    private final JRadioButton karnofsky = new JRadioButton("Karnofsky");

    // Daten für Meldung
    private final JPanel plReportData = new JPanel(new GridBagLayout());
    private final JPanel plReportTumor = new JPanel(new GridBagLayout());
    private final JLabel lbDiagnose = new JLabel("Diagnose: ");
    private final JLabel lbMorphologieCode = new JLabel("Morphologie Code: ");

	/** Diagnosis */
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
     * Precision of the diagnosis date, stored next to it under "Diagnosedatum Genauigkeit". It
     * starts as "E".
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

    // ArrayLists
    private List<DiagnoseInfo> diagnoseList;
    /**
     * This starts as an empty string, not null, so string methods can be called on it before an ID
     * is assigned.
     */
    private String tumorID = "";

    //KOSTENTRÄGER
    private final JPanel plHealthInsurance = new JPanel(new GridBagLayout());

    // VERSICHERUNGSART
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
    //combobox
    private final JComboBox cbVersicherungsart = new JComboBox();
    
    private final ExtendedPopupComboBox cbErsatzkode = new ExtendedPopupComboBox();
    /**
     * The hint states the rule for the insurance fields. With Versicherungsart "sonstige", either
     * Ersatzkode is filled, or both Krankenkasse and Versichertennummer are.
     */
    private final JLabel lbHinweis = new JLabel("<html>Hinweis: Bei Versicherungsart <b>sonstige</b> muss entweder <b>Ersatzkode</b> <br/> oder <b>Krankenkasse und Versichertenummer</b> angegeben werden.</html>");
    //textfields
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
     * cTNM text fields, written by fillExistingValuescTNM when tnmTyp is "short". The constructor
     * argument only sets the preferred width in columns; it does not limit the input length.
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
    //cTNM
    private String ctnmID;

    // TNM Pathological
    private final JPanel plpTNM = new JPanel(new GridBagLayout());
	/**
	 * The pathological panel has its own labels even where the text matches the clinical ones,
	 * because a Swing component can belong to only one container at a time.
	 */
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

    /**
     * pTNM text fields, written by fillExistingValuespTNM when tnmTyp is "short".
     */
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

    /**
     * List-layout controls. The cbp* boxes belong to pTNM and the cbc* boxes to cTNM.
     * cbpT/cbpN/cbpM and cbcT/cbcN/cbcM are the ones whose items depend on the diagnosis.
     */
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
	/* clinical */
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
    /**
     * Shared by both fill methods for the a symbol in the list layout. There is no separate pTNM
     * check box.
     */
    private JCheckBox chkcSymbolA = new JCheckBox();
    private JCheckBox chkpSymbolA = new JCheckBox();
    /**
     * A final field with no initializer must be assigned exactly once in every constructor. The
     * same holds for existingValues and reportingType.
     */
    private final DateField dfptnmDatum;

    /**
     * Written as the "ID" node of the pTNM subtree.
     */
    private String ptnmID;
    /**
     * The list starts empty, not null, so it can be iterated before any classification is added.
     */
    private ArrayList<FurtherClassification> classificationList = new ArrayList<FurtherClassification>();

    // Weitere Klassifikationen
    private final JPanel plWeitereKlassifikationen = new JPanel(new GridBagLayout());
    private final WeitereKlassifikationTableModel weitereKlassifikationTableModel = new WeitereKlassifikationTableModel();
    //weitere Klassifikationen
    private final JTable tabWeitereKlassifikationen = new JTable();
    /**
     * Running number given to each further classification with a non-empty value. It becomes the
     * first field of that entry.
     */
    private int countWeitereKlassifikationen = 0;
    private final JButton addWeitereKlassifikationButton = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeWeitereKlassifikationButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
    /**
     * The further-classification section starts with this flag off.
     */
    private boolean showWeitereKlassifikation = false;
	/**
	 * The gaps are read once, when the panel is created, from the shared GbcUtility instance.
	 * Later changes there do not reach an existing form.
	 */
	private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int smallGap = GbcUtility.getInstance().getSmallGap();

  /**
   * This field must stay above insMeldedaten, because Java rejects a field initializer that reads
   * a field declared later.
   */
  private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();

    /**
     * Keyed by module name ("ModulMamma", "ModulDarm", "ModulMalignesMelanom", "ModulProstata"). A
     * missing key leaves that module without prefilled values.
     */
    private final java.util.HashMap<String, String> existingValues;

    /**
     * Only the value "Diagnose" enables the diagnosis-occasion row for KRNI and KRSH. Any other
     * value leaves that row out.
     */
    private final String reportingType;
    private final JPanel plMeldedaten = new JPanel(new GridBagLayout());
    private FurtherClassificationList furtherClassificationList;
    private Profile profile;

	/**
	 * Only consulted when repaintPlModule runs, together with reportingType, to decide whether the
	 * DKKR panel is shown.
	 */
	boolean isChild= false;
    /**
     * Protected, so subclasses can reach the client and the sidebar directly.
     */
    protected EVAClientInterface evaClient;
    protected Sidebar sidebar;
    private int ID = 0;
    private Dimension formTextfieldDimension;         //size for form textfields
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


    /**
     * Creates new Reportform
     */
    public ReportDataForm(final EVAClientInterface evaClient, Sidebar sidebar,
            JideButton sidebarButton, String reportingType, HashMap<String, String> existingValues,
            String tumorID, Long patientID) {
        this.evaClient = evaClient;
        furtherClassificationList = new FurtherClassificationList(this.evaClient);
        this.sidebar = sidebar;
        ID = 1;
        this.existingValues = existingValues;
        this.reportingType = reportingType;
        // tumorID must not be null, because trim() is called on it directly.
        this.tumorID = tumorID.trim();
        this.patientID = patientID;
        EVAPatient patient = null;
        try {
            patient = this.evaClient.getEVAConnector().getEVAPatient(this.evaClient.getUCI(), patientID);
        } catch (PatientNotExistentException ex) {
            // A missing patient is only logged, under the Sidebar logger, and the form is still
            // built.
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (patient != null) {
            // If the patient lookup fails, isChild keeps its default of false, so an unknown
            // patient is treated as an adult. Age 18 and above counts as adult.
            if (patient.getAge() >= 18) {
                isChild = false;
            } else {
                isChild = true;
            }
        }
        // The reporter ID is prefilled with the profile name only when the profile was populated
        // from Mumps. Otherwise it stays empty, and profile is the empty shared one.
        profile = Profile.getInstance();
        if (Profile.isPopulatedFromMumps()) {
            tfMelderID.setText(profile.getName());
        }
        dfDateOp = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfDateSocial = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfDatePsycho = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfDateStudy = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfDateBeginSyst = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfDateEndSyst = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfDateUntersuchung = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfctnmDatum = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfptnmDatum = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfSterbedatum = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfTumorkonferenzDatum = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        fillDiagnose();
        fillTNM();
        initComponents();
        loadConfig();
        // existingValues must not be null. An empty map means a new report, so prefilling and
        // setDiagnose(false) are skipped.
        if (!existingValues.isEmpty()) {
            fillExistingValues();
            setDiagnose(false);
        }

        // This runs after components are built and existing values are filled, so it acts on the
        // final label set.
        ObligatedLabels.getInstance().makeObligatedLabels(obligatedLabelsList);
        repaintPlModule();
        revalidate();
    }

    private int size(int px) {
        // Scales a pixel size by the client font factor and truncates it. For example, 20 px at
        // factor 1.25 gives 25, and 15 px at 1.3 gives 19 (19.5 truncated).
        return (int) (((double) px) * evaClient.getFontSizeFactor());
    }


    /**
     * This method looks for the biggest width and height produced by a set of
     * JLabels. Each label gets this width and height as its preferred size,
     * so every label should be exactly the same size, ensuring the optical
     * impression of well-alignment.
     */
    private void makeDimensionLabels(ArrayList<JLabel> labels) {
        int maxWidth = 0;
        int maxHeight = 0;

        for (JLabel lab : labels) {
            // The three trailing spaces widen every label by the same amount, leaving a gap before
            // the field that follows.
            Dimension stringBoundaries = de.dalredor.EVAClient.module.epa2.util.Misc.calculateStringBoundaries(lab, lab.getText() + "   ");

            maxWidth = Math.max(maxWidth, stringBoundaries.width);
            maxHeight = Math.max(maxHeight, stringBoundaries.height);
        }

        // With an empty list, this 0x0 size is never applied, because the second loop does
        // nothing.
        Dimension preferredSize = new Dimension(maxWidth, maxHeight);

        for (JLabel lab : labels) {
            lab.setPreferredSize(preferredSize);
        }
    }

  /**
   * Each call appends tabs and registers button listeners. Only obligatedLabelsList and plModule
   * are emptied beforehand.
   */
  private void initComponents() {

    // Set before any fill method runs. The height comes from a default JTextField, so sized fields
    // keep the text field height of the current look and feel.
    formTextfieldDimension = new Dimension(size(250), (int) new JTextField().getPreferredSize().getHeight());

    // rowRight keeps counting across several wrapper panels, so later panels start at high gridy
    // values. GridBagLayout only uses the relative order of rows, so the skipped rows take no
    // space. For Diagnose, the first panel uses rows 0 to 5, then plMainPredictions 6 and 7,
    // plMainGenetic 8 and 9, and plMainFM 10 and 11.
    int rowLeft = 0;
    int rowRight = 0;

    obligatedLabelsList.clear();

    fillPlReportData();
    fillPlHealthInsurance();

    createTitledBorder(plReportTumor, "Tumorzuordnung");
    createTitledBorder(plReportData, "Meldeinformationen");
    createTitledBorder(plHealthInsurance, "Kasseninformationen");
    plMeldedaten.add(plReportTumor, util.Misc.createGBC(0, rowLeft, 3, insMeldedaten));
    plMeldedaten.add(plReportData, util.Misc.createGBC(0, ++rowLeft, 3, insMeldedaten));
    plMeldedaten.add(plHealthInsurance, util.Misc.createGBC(0, ++rowLeft, 3, insMeldedaten));
    plMeldedaten.add(new JPanel(), util.Misc.createGBC(1, ++rowLeft, 1, -1));
    plMeldedaten.add(new JPanel(), util.Misc.createGBC(1, 0, -1));

    // A red asterisk in a tab title marks the tab as mandatory. The same markup is used for each
    // type's main tab.
    plTabbedPane.addTab("<html>Meldedaten <span style='color:red'><b>*</b></span></html>", plMeldedaten);

    // Calling equals on the constant keeps a null reportingType from throwing.
    if ("Diagnose".equals(reportingType)) {

      fillPlDiagnose();
      fillPlLeistungszustand();
      fillPlcTNM();
      fillPlpTNM();
      fillPlModulAllgemein();
      fillPlModulDKKR();
      fillPlHistologie();
      fillPlPredictions();
      fillPlGenetic();
      fillPlDistantMetastases();

      createTitledBorder(plDiagnose, "Diagnose");
      createTitledBorder(plHistologie, "Histologie");
      // The label's HTML text is passed as the title, not a plain string, so the mandatory marker
      // carries over.
      createTitledBorder(plLeistungszustand, lbLeistungszustand.getText());
      createTitledBorder(plcTNM, "cTNM");
      createTitledBorder(plpTNM, "pTNM");
      createTitledBorder(plModulGeneral, "Modul Allgemein");

      // A new wrapper is built on each call. A Swing component has one parent, so adding a shared
      // section here moves it out of any earlier wrapper.
      plGrunddatenDiagnose = new JPanel(new GridBagLayout());
      plGrunddatenDiagnose.add(plDiagnose, util.Misc.createGBC(0, rowRight, 3, insMeldedaten));
      plGrunddatenDiagnose.add(plLeistungszustand, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(plcTNM, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(plpTNM, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(plHistologie, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plMainPredictions = new JPanel(new GridBagLayout());
      // This continues from row 5 of plGrunddatenDiagnose. It does not restart at 0.
      plMainPredictions.add(plPredictions, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plMainPredictions.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plMainPredictions.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plMainGenetic = new JPanel(new GridBagLayout());
      plMainGenetic.add(plGenetic, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plMainGenetic.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plMainGenetic.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plMainFM = new JPanel(new GridBagLayout());
      plMainFM.add(plDistantMetastases, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plMainFM.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plMainFM.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      // plModule is a final field that outlives each call, so it is emptied before plModulGeneral
      // is added again. The other wrappers are created fresh instead.
      plModule.removeAll();
      plModule.add(plModulGeneral, util.Misc.createGBC(0, 0, 1, insMeldedaten));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("<html>Diagnose <span style='color:red'><b>*</b></span></html>", plGrunddatenDiagnose);
      plTabbedPane.addTab("Frühere Tumorerkrankung", plMainPredictions);
      plTabbedPane.addTab("Fernmetastasen", plMainFM);
      plTabbedPane.addTab("Genetik", plMainGenetic);
      plTabbedPane.addTab("Modulangaben", plModule);

    } else if ("Tod".equals(reportingType)) {

      fillPlTod();

      plGrunddatenDiagnose = new JPanel(new GridBagLayout());
      // rowRight is still 0 here, and the fillers use fixed rows 0 and 1.
      plGrunddatenDiagnose.add(plTod, util.Misc.createGBC(0, rowRight, 2, insMeldedaten));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("<html>Tod <span style='color:red'><b>*</b></span></html>", plGrunddatenDiagnose);

    } else if ("Tumorkonferenz".equals(reportingType)) {

      fillPlTumorkonferenz();

      plGrunddatenDiagnose = new JPanel(new GridBagLayout());
      plGrunddatenDiagnose.add(plTumorkonferenz, util.Misc.createGBC(0, rowRight, 2, insMeldedaten));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("<html>Tumorkonferenz <span style='color:red'><b>*</b></span></html>", plGrunddatenDiagnose);

    } else if ("OP".equals(reportingType)) {

      fillPlOperation();
      fillPlKomplikationen();
      fillPlcTNM();
      fillPlModulAllgemein();
      fillPlModulDKKR();
      fillPlHistologie();
      fillPlGenetic();

      createTitledBorder(plOperation, "Operation");
      createTitledBorder(plModulGeneral, "Modul Allgemein");
      // For OP and Verlauf, the same plcTNM panel is titled TNM instead of cTNM.
      createTitledBorder(plcTNM, "TNM");
      createTitledBorder(plKomplikationen, "Komplikationen");
      createTitledBorder(plHistologie, "Histologie");

      plGrunddatenDiagnose = new JPanel(new GridBagLayout());
      plGrunddatenDiagnose.add(plOperation, util.Misc.createGBC(0, rowRight, 3, insMeldedaten));
      plGrunddatenDiagnose.add(plKomplikationen, util.Misc.createGBC(0, ++rowRight, 3, insMeldedaten));
      plGrunddatenDiagnose.add(plcTNM, util.Misc.createGBC(0, ++rowRight, 3, insMeldedaten));
      plGrunddatenDiagnose.add(plHistologie, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));

      plModule.removeAll();
      plModule.add(plModulGeneral, util.Misc.createGBC(0, 0, 1, insMeldedaten));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plMainGenetic = new JPanel(new GridBagLayout());
      // Rows continue from 3, so Genetik uses rows 4 and 5.
      plMainGenetic.add(plGenetic, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plMainGenetic.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plMainGenetic.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plTabbedPane.addTab("<html>Operation <span style='color:red'><b>*</b></span></html>", plGrunddatenDiagnose);
      plTabbedPane.addTab("Genetik", plMainGenetic);
      plTabbedPane.addTab("Modulangaben", plModule);

    } else if ("Strahlentherapie".equals(reportingType)) {

      fillPlRadiotherapy();
      fillPlSideEffects();
      fillPlModulAllgemein();

      // BorderLayout.NORTH gives the side-effects panel its preferred height at the top instead of
      // stretching it over the whole tab.
      JPanel plTmpSideEffects = new JPanel(new BorderLayout());
      plTmpSideEffects.add(plSideEffects, BorderLayout.NORTH);

      JPanel plTmpRadioTherapy = new JPanel(new GridBagLayout());
      plTmpRadioTherapy.add(plRadiotherapy, util.Misc.createGBC(0, 0, 1, insMeldedaten));
      plTmpRadioTherapy.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plTmpRadioTherapy.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("<html>Strahlentherapie <span style='color:red'><b>*</b></span></html>", plTmpRadioTherapy);
      plTabbedPane.addTab("<html>Nebenwirkungen <span style='color:red'><b>*</b></span></html>", plTmpSideEffects);

      createTitledBorder(plModulGeneral, "Modul Allgemein");

      plModule.removeAll();
      plModule.add(plModulGeneral, util.Misc.createGBC(0, 0, 1, insMeldedaten));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("Modulangaben", plModule);

    } else if ("Systemische Therapie".equals(reportingType)) {

      fillPlSyst();
      fillPlSideEffects();
      fillPlModulAllgemein();

      JPanel plTmpSideEffects = new JPanel(new BorderLayout());
      plTmpSideEffects.add(plSideEffects, BorderLayout.NORTH);

      // plSyst is added as the tab directly, without a wrapper panel or titled border.
      plTabbedPane.addTab("<html>Systemische Therapie <span style='color:red'><b>*</b></span></html>", plSyst);
      plTabbedPane.addTab("<html>Nebenwirkungen <span style='color:red'><b>*</b></span></html>", plTmpSideEffects);

      createTitledBorder(plModulGeneral, "Modul Allgemein");

      plModule.removeAll();
      plModule.add(plModulGeneral, util.Misc.createGBC(0, 0, 1, insMeldedaten));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("Modulangaben", plModule);

    } else if ("Verlauf".equals(reportingType)) {

      fillPlVerlauf();
      fillPlLeistungszustand();
      fillPlHistologie();
      fillPlModulAllgemein();
      fillPlModulDKKR();
      fillPlDistantMetastases();
      fillPlGenetic();
      fillPlcTNM();

      createTitledBorder(plVerlauf, "Verlauf");
      createTitledBorder(plLeistungszustand, lbLeistungszustand.getText());
      createTitledBorder(plModulGeneral, "Modul Allgemein");
      createTitledBorder(plHistologie, "Histologie");
      createTitledBorder(plcTNM, "TNM");

      plGrunddatenDiagnose = new JPanel(new GridBagLayout());
      plGrunddatenDiagnose.add(plVerlauf, util.Misc.createGBC(0, rowRight, 3, insMeldedaten));
      plGrunddatenDiagnose.add(plLeistungszustand, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(plcTNM, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(plHistologie, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plMainPredictions = new JPanel(new GridBagLayout());
      // In this branch, plMainPredictions holds plDistantMetastases and is shown as the
      // Fernmetastasen tab.
      plMainPredictions.add(plDistantMetastases, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plMainPredictions.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plMainPredictions.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plMainGenetic = new JPanel(new GridBagLayout());
      plMainGenetic.add(plGenetic, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plMainGenetic.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plMainGenetic.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plModule.removeAll();
      plModule.add(plModulGeneral, util.Misc.createGBC(0, 0, 1, insMeldedaten));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("<html>Verlauf <span style='color:red'><b>*</b></span></html>", plGrunddatenDiagnose);
      plTabbedPane.addTab("Fernmetastasen", plMainPredictions);
      plTabbedPane.addTab("Genetik", plMainGenetic);
      plTabbedPane.addTab("Modulangaben", plModule);
    }

    // This tab is added last, after the type-specific tabs, and only if showWeitereKlassifikation
    // is already true when this runs.
    if (showWeitereKlassifikation) {
      plTabbedPane.addTab("Weitere Klassifikationen", plWeitereKlassifikationen);
      repaint();
    }

    addWeitereKlassifikationButton.addActionListener(e -> {
      // The dialog receives the current classificationList. The entry it returns is passed
      // straight to addWeitereKlassifikation.
      String newEntry = WeitereKlassifikationDialog.getInstance(evaClient).showDialog("", "", classificationList);
      addWeitereKlassifikation(newEntry);
    });

    removeWeitereKlassifikationButton.addActionListener(e -> {
      int selectedRow = tabWeitereKlassifikationen.getSelectedRow();
      // getSelectedRow returns -1 when no row is selected. Nothing is removed in that case.
      if (selectedRow < 0) {
        return;
      }
      removeWeitereKlassifikation(selectedRow);
      // The sidebar's form fields are revalidated after the entry is gone, and then this panel is.
      sidebar.revalidateCancerRegistryDataFormFields();
      revalidate();
      // The counter is read after removal. The button is disabled once no entries remain.
      if (countWeitereKlassifikationen == 0) {
        removeWeitereKlassifikationButton.setEnabled(false);
      }
    });

    this.setLayout(new GridBagLayout());
    // Only the bottom edge of the tabbed pane gets a gap.
    add(plTabbedPane, util.Misc.createGBC(0, 0, -1, -1, new Insets(0, 0, mediumGap, 0)));
  }


    // DiagnoseAnlassNI
    private String[] getDiagnoseAnlassNI() {
        // Every option list starts with the initial entry, followed by items of the form "code:
        // text".
        return new String[]{ComboBoxUtility.getInstance().getInitialString(),
                "M: Mammographie-Screening",
                "K: Koloskopie-Screenin",
                "H: Hautkrebs-Screening",
                "S: Sonstiges-Screening",
                "E: Selbstuntersuchung",
                "F: Früherkennungsuntersuchung",
                "T: Tumorsymptomatik",
                "X: Sonstiges",
                "U: Unbekannt"};
    }

    // DiagnoseAnlassNW
    private String[] getDiagnoseAnlassNW() {
        return new String[]{ComboBoxUtility.getInstance().getInitialString(),
                "F: Früherkennung; im Rahmen eines gesetzlichen/organisierten Screening/Früherkennungsprogramms, z.B. Haut, Cervix, Darm, Brust",
                "A: Andere Früherkennung; außerhalb gesetzlicher/organisierter Programme (z.B. Igelleistungen)",
                "N: Nachsorge; Diagnose eines neuen Primärtumors im Rahmen einer Nachsorgeuntersuchung",
                "T: Tumorsymptomatik; Diagnose im Rahmen einer Untersuchung aufgrund von Erkrankungssymptomen, z.B. Tastbefund, Blut im Stuhl",
                "S: Sonstiges; Sonstiger bekannter Anlass",
                "U: Unbekannt; Der Anlass ist unbekannt"};
    }


    // Residualstatus
    private String[] getResidualstatus() {
        return new String[]{ComboBoxUtility.getInstance().getInitialString(),
                "R0: kein Residualtumor",
                "R1: mikroskopischer Residualtumor",
                "R2: makroskopischer Residualtumor",
                "R1(is): In-Situ-Rest",
                "R1(cy+): cytologischer Rest",
                "RX: Vorhandensein von Residualtumor kann nicht beurteilt werden"};
    }

    // Intention
    private String[] getIntention() {
        return new String[]{ComboBoxUtility.getInstance().getInitialString(),
                "K: kurativ",
                "P: palliativ",
                "D: diagnostisch",
                "R: Revision/Komplikation",
                "S: Sonstiges",
                "X: fehlende Angabe"};
    }


    private void fillPlKomplikationen() {
        // vertical counter
        int row = 0;

        ComboBoxUtility.getInstance().fillComboBox(cbKomplikation, ComboBoxUtility.getInstance().getJNU());
        cbKomplikation.addActionListener(e -> {

            // Items containing "..." are skipped. For other items, only the code before the first
            // ":" is compared.
            String tmp = cbKomplikation.getSelectedItem().toString();
            if (!tmp.contains("...")) {
                // Kuerzel bleibt
                tmp = tmp.substring(0, tmp.indexOf(":"));
                // Only "J" enables adding. Any other choice disables the button but leaves
                // existing rows in the table.
                if ("J".equals(tmp)) {
                    addKomplikationButton.setEnabled(true);
                } else {
                    addKomplikationButton.setEnabled(false);
                }
            }

        });
        komplikationScrollPane = new JScrollPane(tabKomplikation);
        komplikationScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        komplikationScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        // Column widths come from the current font, so they scale with it. Example: with 7px per
        // "x" and 3px per space, 62 and 104, giving a scroll pane 62 + 3 * 104 = 374 wide.
        int columnWidth1 = getFontMetrics(this.getFont()).stringWidth(" xxxxxxxx ");
        int columnWidth2 = getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxxxxx ");
        tabKomplikation.setModel(komplikationTableModel);
        tabKomplikation.getTableHeader().setReorderingAllowed(false);
        tabKomplikation.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabKomplikation.setDefaultRenderer(Object.class, new KomplikationTableCellRenderer());
        tabKomplikation.getColumnModel().getColumn(0).setPreferredWidth(columnWidth1);
        tabKomplikation.getColumnModel().getColumn(1).setPreferredWidth(columnWidth2);
        tabKomplikation.getColumnModel().getColumn(2).setPreferredWidth(columnWidth2);
        tabKomplikation.getColumnModel().getColumn(3).setPreferredWidth(columnWidth2);
        // The height is taken from tabOps, which never gets rows or a model. That is the JTable
        // default, e.g. 16 * 1.5 = 24.
        tabKomplikation.setRowHeight((int) (tabOps.getRowHeight() * 1.5));
        tabKomplikation.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabKomplikation.setSelectionForeground(Color.WHITE);
        JPanel buttonKomplikationPanel = new JPanel(new GridBagLayout());
        buttonKomplikationPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        addKomplikationButton.addActionListener(e -> {
            String newEntry = KomplikationDialog.getInstance(evaClient).showDialog("", "");
            addKomplikation(true, newEntry);
        });
        removeKomplikationButton.addActionListener(e -> {
            int selectedRow = tabKomplikation.getSelectedRow();
            // getSelectedRow returns -1 when nothing is selected, so the click does nothing.
            if (selectedRow < 0) {
                return;
            }
            removeKomplikation(selectedRow);

            sidebar.revalidateCancerRegistryDataFormFields();
            this.revalidate();

            // Disables deleting once countComplication has dropped to zero after the removal.
            if (countComplication == 0) {
                removeKomplikationButton.setEnabled(false);
            }
        });
        buttonKomplikationPanel.add(addKomplikationButton, Misc.createGBC(0, 0, -1,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonKomplikationPanel.add(removeKomplikationButton, Misc.createGBC(0, 1, -1,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        // Preselects the first row when the model already holds rows.
        if (tabKomplikation.getRowCount() > 0) {
            tabKomplikation.setRowSelectionInterval(0, 0);
        }

        // Spaltenwerte in setPreferredWidth muessen uebereinstimmen
        int width = columnWidth1 + 3 * columnWidth2;
        Misc.setComponentSize(komplikationScrollPane, new Dimension(width, 150));

        plKomplikationen.add(lbKomplikation, Misc.createGBC(0, ++row, 1,
                new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plKomplikationen.add(cbKomplikation, Misc.createGBC(1, row, -1,
                new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plKomplikationen.add(buttonKomplikationPanel, Misc.createGBC(0, ++row, 1,
                new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plKomplikationen.add(komplikationScrollPane, Misc.createGBC(1, row, -1,
                new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // lbKomplikation counts as a mandatory field label.
        obligatedLabelsList.addAll(Arrays.asList(lbKomplikation));

        // Buttons aktualisieren
        validateButtonsKomplikation();


        this.revalidate();
        this.repaint();
    }

    // Weitere Klassifikation hinzufuegen
    private void addWeitereKlassifikation(String value) {
        // A null or empty value adds nothing, but the buttons and layout are still refreshed.
        if (value != null && !value.isEmpty()) {
            String tmp;

            // Incremented before building the entry, so the new number becomes the first field.
            countWeitereKlassifikationen++;

            // Felder sind durch "||" getrennt; die Feldbezeichnungen werden vor dem Aufteilen entfernt
            tmp = countWeitereKlassifikationen + "||" + value + " ";
            // "||" is swapped for the literal "$&" because split takes a regex, and "||" as a
            // regex would match the empty string between every character. The split pattern below
            // escapes both characters.
            tmp = tmp.replace("||", "$&");
            tmp = tmp.replace("Datum:", "");
            tmp = tmp.replace("Genauigkeit:", "");
            tmp = tmp.replace("Name:", "");
            tmp = tmp.replace("Stadium:", "");
            // Splitting happens after the labels are removed, so each part holds only the value,
            // possibly with leading blanks.
            String[] entry = tmp.split("\\$\\&");
            // Only an entry of exactly six parts is added: the counter plus five fields. Any other
            // count adds no row.
            if (entry.length == 6) {
                // Datum ins Anzeigeformat bringen
                String datum = DateUtility.convertToFormat(entry[1].trim(), "dd.MM.yyyy");
                if (datum != null) {
                    entry[1] = datum;
                }
                WeitereKlassifikationModel model = new WeitereKlassifikationModel(entry);
                // The same model object fills all five columns of the row.
                weitereKlassifikationTableModel.addRow(new Object[]{model, model, model, model, model});
            }
        }

        validateButtonsWeitereKlassifikation();
        this.revalidate();
        this.repaint();

    }


    // Weitere Klassifikationen
    private void fillPlWeitereKlassifikationen() {
        // vertical counter
        int row = 0;
        JScrollPane weitereKlassifikationScrollPane = new JScrollPane(tabWeitereKlassifikationen);
        weitereKlassifikationScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        weitereKlassifikationScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        int columnWidth1 = getFontMetrics(this.getFont()).stringWidth(" xxxxxxxx ");
        int columnWidth2 = getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxx ");
        tabWeitereKlassifikationen.setModel(weitereKlassifikationTableModel);
        tabWeitereKlassifikationen.getTableHeader().setReorderingAllowed(false);
        tabWeitereKlassifikationen.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabWeitereKlassifikationen.setDefaultRenderer(Object.class, new WeitereKlassifikationTableCellRenderer());

        tabWeitereKlassifikationen.getColumnModel().getColumn(0).setPreferredWidth(columnWidth1);
        tabWeitereKlassifikationen.getColumnModel().getColumn(1).setPreferredWidth(columnWidth2);
        tabWeitereKlassifikationen.getColumnModel().getColumn(2).setPreferredWidth(columnWidth2);
        tabWeitereKlassifikationen.getColumnModel().getColumn(3).setPreferredWidth(columnWidth2);
        // This reads the table's own height before it is changed. Calling this method again would
        // multiply it by 1.5 once more.
        tabWeitereKlassifikationen.setRowHeight((int) (tabWeitereKlassifikationen.getRowHeight() * 1.5));
        tabWeitereKlassifikationen.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabWeitereKlassifikationen.setSelectionForeground(Color.WHITE);
        JPanel buttonWeitereKlassifikationPanel = new JPanel(new GridBagLayout());
        buttonWeitereKlassifikationPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonWeitereKlassifikationPanel.add(addWeitereKlassifikationButton, Misc.createGBC(0, 0, -1,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonWeitereKlassifikationPanel.add(removeWeitereKlassifikationButton, Misc.createGBC(0, 1, -1,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        // Spaltenwerte in setPreferredWidth muessen uebereinstimmen
        int width = columnWidth1 + 3 * columnWidth2;
        Misc.setComponentSize(weitereKlassifikationScrollPane, new Dimension(width, 150));
        // Clears the panel first so a repeated call rebuilds it instead of adding the components
        // twice.
        plWeitereKlassifikationen.removeAll();
        // The blank label is an empty spacer row above the heading.
        plWeitereKlassifikationen.add(new JLabel("   "), Misc.createGBC(0, row, 1,
                new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plWeitereKlassifikationen.add(new JLabel("<html><b>Weitere Klassifikationen</b></html>"), Misc.createGBC(0, ++row, 1,
                new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        plWeitereKlassifikationen.add(buttonWeitereKlassifikationPanel, Misc.createGBC(0, ++row, 1,
                new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plWeitereKlassifikationen.add(weitereKlassifikationScrollPane, Misc.createGBC(1, row, -1,
                new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        // Fuellpanels in Spalte 2
        plWeitereKlassifikationen.add(new JPanel(), Misc.createGBC(2, row, -1));
        plWeitereKlassifikationen.add(new JPanel(), Misc.createGBC(2, ++row, 1, -1));
        validateButtonsWeitereKlassifikation();
        this.revalidate();
        this.repaint();
    }


    // Loeschen-Button je nach Anzahl der Eintraege aktivieren
    private void validateButtonsWeitereKlassifikation() {
        // Buttons aktualisieren
        if (countWeitereKlassifikationen > 0) {
            removeWeitereKlassifikationButton.setEnabled(true);
        } else {
            removeWeitereKlassifikationButton.setEnabled(false);
        }
    }


    private void fillPlOperation() {
        int row = 0;
        ComboBoxUtility.getInstance().fillComboBox(cbLocalResidualstatus, getResidualstatus());
        ComboBoxUtility.getInstance().fillComboBox(cbGesResidualstatus, getResidualstatus());
        ComboBoxUtility.getInstance().fillComboBox(cbIntentionOp, getIntention());
        opsScrollPane = new JScrollPane(tabOps);
        opsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        opsScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        // Column widths come from the current font's width of fixed sample strings, so the tables
        // scale with the font. The first column fits about 8 characters plus padding and the
        // others about 24.
        int columnFirstWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int columnSecondWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxx ");
        int columnThirdWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxx ");
        int columnFourthWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxx ");

        tabOps.setModel(opsTableModel);

        tabOps.getTableHeader().setReorderingAllowed(false);
        tabOps.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabOps.setDefaultRenderer(Object.class, new OpsTableCellRenderer());
        tabOps.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
        tabOps.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);
        tabOps.getColumnModel().getColumn(2).setPreferredWidth(columnThirdWidth);
        // Rows are one and a half times the default height, e.g. 16 px becomes 24 px, with the
        // fraction truncated.
        tabOps.setRowHeight((int) (tabOps.getRowHeight() * 1.5));
        tabOps.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabOps.setSelectionForeground(Color.WHITE);

        JPanel buttonOpsPanel = new JPanel(new GridBagLayout());
        buttonOpsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        addOpsButton.addActionListener((e) -> {
            String newEntry = OpsDialog.getInstance(evaClient, patientID, tumorID).showDialog("", "");
            addOps(true, newEntry);
        });

        removeOpsButton.addActionListener((e) -> {
            int selectedRow = tabOps.getSelectedRow();

            // No selection gives -1, so the click does nothing and the count is left unchanged.
            if (selectedRow < 0) {

                return;
            }

            removeOps(selectedRow);
            sidebar.revalidateCancerRegistryDataFormFields();
            revalidate();

            // The button is disabled once the last row is gone.
            if (countOps == 0) {
                removeOpsButton.setEnabled(false);
            }

        });

        buttonOpsPanel.add(addOpsButton, Misc.createGBC(0, 0, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonOpsPanel.add(removeOpsButton, Misc.createGBC(0, 1, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        // The OPS table only sizes three columns, so only three widths are summed. The surgeon
        // table below adds the fourth.
        int width = columnFirstWidth + columnSecondWidth + columnThirdWidth;

        Misc.setComponentSize(opsScrollPane, new Dimension(width, 150));

        JScrollPane surgeonScrollPane = new JScrollPane(tabSurgeon);
        surgeonScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        surgeonScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        tabSurgeon.setModel(surgeonTableModel);

        tabSurgeon.getTableHeader().setReorderingAllowed(false);
        tabSurgeon.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabSurgeon.setDefaultRenderer(Object.class, new SurgeonTableCellRenderer());
        tabSurgeon.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
        tabSurgeon.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);
        tabSurgeon.getColumnModel().getColumn(2).setPreferredWidth(columnThirdWidth);
        tabSurgeon.getColumnModel().getColumn(3).setPreferredWidth(columnFourthWidth);
        tabSurgeon.setRowHeight((int) (tabSurgeon.getRowHeight() * 1.5));
        tabSurgeon.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabSurgeon.setSelectionForeground(Color.WHITE);
        tabSurgeon.setPreferredScrollableViewportSize(null);

        width = columnFirstWidth + columnSecondWidth + columnThirdWidth + columnFourthWidth;

        JPanel buttonSurgeonPanel = new JPanel(new GridBagLayout());
        buttonSurgeonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        addSurgeonButton.addActionListener((e) -> {
        String newEntry = SurgeonDialog.getInstance(evaClient).showDialog("", "");
                    addSurgeon(true, newEntry);
                });

                removeSurgeonButton.addActionListener((e) -> {
                    int selectedRow = tabSurgeon.getSelectedRow();

                    if (selectedRow < 0) {

                        return;
                    }

                    removeSurgeon(selectedRow);

                    if (countSurgeon == 0) {
                        removeSurgeonButton.setEnabled(false);
                    }

                });
                // Pre-incremented from 0, so the surgeon buttons sit in rows 1 and 2 of their own
                // panel.
                buttonSurgeonPanel.add(addSurgeonButton, Misc.createGBC(0, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
                buttonSurgeonPanel.add(removeSurgeonButton, Misc.createGBC(0, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
                Misc.setComponentSize(surgeonScrollPane, new Dimension(width, 150));

                // If the tables were filled before layout, the first row is selected so that
                // Löschen works at once.
                if (tabOps.getRowCount() > 0) {
                    tabOps.setRowSelectionInterval(0, 0);
                }

                if (tabSurgeon.getRowCount() > 0) {
                    tabSurgeon.setRowSelectionInterval(0, 0);
                }
                

        // The row counter was used by the surgeon button panel and is reset here for the main
        // grid.
        row = 0;
        plOperation.add(lbDateOp, Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(dfDateOp, Misc.createGBC(1, row, 2, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        plOperation.add(lbIntentionOp, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(cbIntentionOp, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plOperation.add(lbLocalResidualstatus, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(cbLocalResidualstatus, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plOperation.add(lbGesResidualstatus, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(cbGesResidualstatus, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plOperation.add(new JLabel("    "), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(new JLabel("<html><b>OPS-Schlüssel<span style='color:red'> *</span></b></html>"), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(buttonOpsPanel, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(opsScrollPane, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plOperation.add(new JLabel("<html><b>Operateur</b></html>"), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(buttonSurgeonPanel, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(surgeonScrollPane, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        // Date and intention are the required fields. Their labels are listed so the mandatory
        // check and the label sizing can find them.
        obligatedLabelsList.addAll(Arrays.asList(lbIntentionOp, lbDateOp));
        dimensionLabelsList.addAll(Arrays.asList(lbIntentionOp, lbDateOp));
        validateButtonsOperation();
        revalidate();
        repaint();

    }

    /**
     * Takes the stored OP record ID from a string shaped like "...ID:<id>$&...". For example,
     * "A$&ID:abc$&B" gives "abc". The "$&" separator must follow the ID, or substring is given -1
     * and throws. With no stored ID, a new random UUID is made, so every call on an unsaved record
     * gives a different ID.
     */
    private void determineOpID() {
        String values = existingValues.get("OP");

        if (values != null && !values.isEmpty() && values.contains("ID:")) {
            String tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            opID = tmp;
        }
        else {
            opID = UUID.randomUUID().toString();
        }

    }

    /**
     * Same parsing as determineOpID, using the "SYST" entry.
     */
    private void determineSystID() {
        String values = existingValues.get("SYST");

        if (values != null && !values.isEmpty() && values.contains("ID:")) {
            String tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            systID = tmp;

        }
        else {
            systID = UUID.randomUUID().toString();
        }

    }

    /**
     * Same parsing as determineOpID, using the "Verlauf" entry.
     */
    private void determineVerlaufID() {
        String values = existingValues.get("Verlauf");

        if (values != null && !values.isEmpty() && values.contains("ID:")) {
            String tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            verlaufID = tmp;

        }
        else {
            verlaufID = UUID.randomUUID().toString();
        }

    }

    /**
     * Writes the whole operation node for one report number. Returns false only when a database
     * write fails. An empty date counts as "nothing to save" and returns true.
     */
    public boolean saveOperation(String lfdnr) {
        // The ID is resolved first because it is written into the node further down.
        determineOpID();
        Globals opGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(this.patientID), lfdnr, "OP"});

        String allInserted = checkObligatedFieldsOperation();
        Global missingFields = new Global(new String[]{"missing fields"});
        // The flag is "X" when the mandatory check reports missing fields, and empty otherwise.
        // The list itself is stored next to it.
        String tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        opGlobal.addGlobal(missingFields);

        Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        opGlobal.addGlobal(missingFieldsList);

        // With no date nothing is written at all, not even the missing-fields flags. The existing
        // node is not deleted either.
        if (dfDateOp.getDate() == null || dfDateOp.getDate().isEmpty()) {

            String message = "Es gibt keine Daten für Operation.";
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.FINEST, message);
            return true;
        }

        Global id = new Global(new String[]{"ID"});
        id.setValue(opID);
        opGlobal.addGlobal(id);

        if (dfDateOp.getDate() != null) {
            Global datum = new Global(new String[]{"Datum"});
            datum.setValue(dfDateOp.getDateObdsFromGerman());
            opGlobal.addGlobal(datum);
        }

        Global locResStatus = new Global(new String[]{"Lokaler Residualstatus"});
        // Combo entries look like "<code>: <text>", and only the code before ": " is stored. For
        // example, "A: text" stores "A". An entry with a colon but no following space makes
        // indexOf return -1, and substring then throws. Entries without a colon are not stored.
        tmp = cbLocalResidualstatus.getSelectedItem().toString();

        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            locResStatus.setValue(tmp);
            opGlobal.addGlobal(locResStatus);
        }

        Global gesResStatus = new Global(new String[]{"Gesamtbeurteilung Residualstatus"});
        tmp = cbGesResidualstatus.getSelectedItem().toString();

        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            gesResStatus.setValue(tmp);
            opGlobal.addGlobal(gesResStatus);
        }

        Global intention = new Global(new String[]{"Intention"});
        tmp = cbIntentionOp.getSelectedItem().toString();

        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            intention.setValue(tmp);
            opGlobal.addGlobal(intention);
        }

        // The entire OP subtree, including old OPS and Operateur children, is deleted before the
        // new values are written. This way, removed rows do not survive. The children must
        // therefore be written after this step, never before.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(this.patientID), lfdnr, "OP"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), opGlobal);
        }
        catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        // Each OPS row goes under a 1-based subscript, so rows 0..n-1 are stored as 1..n. A
        // failure stops the loop and returns false. Rows already written stay, and the parent node
        // has already been replaced.
        if (countOps > 0) {
            for (int i = 0; i < countOps; i++) {
                Globals opsGlobal = new Globals("KRMDATA",
                        new String[]{"KRM", String.valueOf(this.patientID), lfdnr, "OP", "OPS", String.valueOf(i + 1)});
                // Converts the view row index to the model index, in case the table order differs
                // from the model.
                int selectedRowModel = tabOps.convertRowIndexToModel(i);
                OpsModel model = (OpsModel) tabOps.getModel().getValueAt(selectedRowModel, 0);
                Global icdcode = new Global(new String[]{"OPS-Schluessel"});
                tmp = model.getOps();
                icdcode.setValue(tmp);
                opsGlobal.addGlobal(icdcode);
                Global versionGlobal = new Global(new String[]{"Version"});
                versionGlobal.setValue(model.getVersion());
                opsGlobal.addGlobal(versionGlobal);

                try {
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), opsGlobal);
                }
                catch (RemoteException | MumpsExecuteException ex) {
                    String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                    Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                    return false;
                }

            }
        }
        // Surgeons use the same 1-based layout and the same partial-failure behaviour as the OPS
        // rows above.
        if (countSurgeon > 0) {
                for (int i = 0; i < countSurgeon; i++) {
                    Globals surgeonGlobal = new Globals("KRMDATA",
                            new String[]{"KRM", String.valueOf(this.patientID), lfdnr, "OP", "Operateur", String.valueOf(i + 1)});
                    int selectedRowModel = tabSurgeon.convertRowIndexToModel(i);
                    SurgeonModel model = (SurgeonModel) tabSurgeon.getModel().getValueAt(selectedRowModel, 0);
                    Global icdcode = new Global(new String[]{"Name"});
                    icdcode.setValue(model.getName());
                    surgeonGlobal.addGlobal(icdcode);
                    Global versionGlobal = new Global(new String[]{"Vorname"});
                    versionGlobal.setValue(model.getFirstname());
                    surgeonGlobal.addGlobal(versionGlobal);
                    Global mainGlobal = new Global(new String[]{"Hauptoperateur"});
                    mainGlobal.setValue(model.getMainSurgeon());
                    surgeonGlobal.addGlobal(mainGlobal);

                    try {
                        evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), surgeonGlobal);
                    } catch (RemoteException | MumpsExecuteException ex) {
                        String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                        Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                        return false;
                    }

                }
            }

        return true;
    }

    private void removeWeitereKlassifikation(int selectedRow) {
        // The counter is decremented before the row is removed so that it keeps matching the model
        // row count.
        countWeitereKlassifikationen--;
        weitereKlassifikationTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    private void removeOps(int selectedRow) {
        // Keeps countOps equal to the OPS row count that saveOperation relies on.
        countOps--;
        opsTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    private void removeSurgeon(int selectedRow) {
            // Keeps countSurgeon equal to the surgeon row count that saveOperation relies on.
            countSurgeon--;
            surgeonTableModel.removeRow(selectedRow);
            revalidate();
            repaint();
        }

    /**
     * Operationen eintragen
     */
    private void fillExistingValuesOperation(String values) {

        if (values != null && !values.isEmpty()) {

            String tmp;

            if (values.contains("Datum:")) {
                tmp = values.substring(values.indexOf("Datum:"));
                // Each key must be followed by "$&" somewhere after it, or indexOf returns -1 and
                // substring throws StringIndexOutOfBoundsException. Only the first occurrence of a
                // key is read.
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Datum:", "");
                dfDateOp.setDate(tmp);
            }

            if (values.contains("Intention:")) {
                tmp = values.substring(values.indexOf("Intention:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Intention:", "");
                cbIntentionOp.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getIntention(), tmp));
            }

            if (values.contains("Lokaler Residualstatus:")) {
                tmp = values.substring(values.indexOf("Lokaler Residualstatus:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Lokaler Residualstatus:", "");
                cbLocalResidualstatus.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getResidualstatus(), tmp));
            }

            if (values.contains("Gesamtbeurteilung Residualstatus:")) {
                tmp = values.substring(values.indexOf("Gesamtbeurteilung Residualstatus:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Gesamtbeurteilung Residualstatus:", "");
                cbGesResidualstatus.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getResidualstatus(), tmp));
            }

            if (values.contains("OPS:")) {
                tmp = values.substring(values.indexOf("OPS:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("OPS:", "");
                // One OPS segment can hold several entries joined by "^". Each entry keeps its
                // fields joined by "||", because the segment cannot contain "$&".
                String[] array = tmp.split("\\^");
                for (String s : array) {
                    addOps(false, s);
                }
            }

            if (values.contains("Operateur:")) {
                tmp = values.substring(values.indexOf("Operateur:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Operateur:", "");
                String[] array = tmp.split("\\^");
                for (String s : array) {
                    addSurgeon(false, s);
                }
            }

            // Preselect the first row once filling is done, so the remove buttons act on a visible
            // selection.
            if (tabOps.getRowCount() > 0) {
                tabOps.setRowSelectionInterval(0, 0);
            }

            if (tabSurgeon.getRowCount() > 0) {
                tabSurgeon.setRowSelectionInterval(0, 0);
            }

            validateButtonsOperation();

            revalidate();
            repaint();

        }

    }

    private void validateButtonsKomplikation() {

        if (countComplication > 0) {
            removeKomplikationButton.setEnabled(true);
        } else {
            removeKomplikationButton.setEnabled(false);
        }

        // Requires a selected item, or toString throws NullPointerException. An entry containing
        // "..." counts as a placeholder and disables adding.
        if (!cbKomplikation.getSelectedItem().toString().contains("...")) {
            addKomplikationButton.setEnabled(true);
        } else {
            addKomplikationButton.setEnabled(false);
        }

    }

    /**
     * Removing is enabled only while the matching counter is above zero.
     */
    private void validateButtonsOperation() {

        if (countOps > 0) {
            removeOpsButton.setEnabled(true);
        } else {
            removeOpsButton.setEnabled(false);
        }

        if (countSurgeon > 0) {
            removeSurgeonButton.setEnabled(true);
        } else {
            removeSurgeonButton.setEnabled(false);
        }

    }

    /**
     * OPS dem Table-Model hinzufügen.
     */
    private void addOps(boolean resetFocus, String value) {

        if (value != null && !value.isEmpty()) {

            // The counter is raised before the field check, and its new value becomes the first
            // field of the entry.
            countOps = countOps + 1;

            // The trailing space keeps an empty last field alive, since String.split drops
            // trailing empty strings. For example, countOps 3 and value "a||b||c||" give
            // "3$&a$&b$&c$& ", which splits into five parts, the last being " ".
            String tmp = countOps + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");

            // Only a five-field entry carries a date in entry[3]. It is copied to the operation
            // date only when that date is still empty, so the first dated OPS wins and an explicit
            // "Datum:" already set is kept.
            if (entry.length == 5) {
                if (dfDateOp.getDate().isEmpty()) {
                    dfDateOp.setDate(entry[3]);
                }
            }

            if (entry.length >= 4) {
                OpsModel model = new OpsModel(entry);
                // The same model object fills every column, and the table model and renderer pick
                // the shown field per column.
                opsTableModel.addRow(new Object[]{model, model, model});
            }

        }

        if (resetFocus) {
            cbIntentionOp.requestFocusInWindow();
        }

        validateButtonsOperation();

        revalidate();
        repaint();

    }

    /**
     * Adds one surgeon entry in the same "||" format as OPS entries.
     */
    private void addSurgeon(boolean resetFocus, String value) {

        if (value != null && !value.isEmpty()) {

            countSurgeon = countSurgeon + 1;

            String tmp = countSurgeon + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");

            // A surgeon row needs exactly five fields after the counter prefix. Anything else is
            // counted but not added to the table.
            if (entry.length == 5) {
                SurgeonModel model = new SurgeonModel(entry);
                surgeonTableModel.addRow(new Object[]{model, model, model, model});
            }

        }

        if (resetFocus) {
            cbIntentionOp.requestFocusInWindow();
        }

        revalidate();
        repaint();

    }

    private void fillPlModulAllgemein() {

        int row = 0;

        // Only the first row gets a medium top gap and only the last row a medium bottom gap,
        // framing the three date rows.
        plModulGeneral.add(lbDateSocial, Misc.createGBC(0, row, 1, new Insets(mediumGap, smallGap, zeroGap, smallGap)));
        plModulGeneral.add(dfDateSocial, Misc.createGBC(1, row, 1, new Insets(mediumGap, 0, zeroGap, smallGap)));

        plModulGeneral.add(lbDatePsycho, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, smallGap, zeroGap, smallGap)));
        plModulGeneral.add(dfDatePsycho, Misc.createGBC(1, row, 1, new Insets(zeroGap, 0, zeroGap, smallGap)));

        plModulGeneral.add(lbDateStudy, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, smallGap, zeroGap, smallGap)));
        plModulGeneral.add(dfDateStudy, Misc.createGBC(1, row, 1, new Insets(zeroGap, 0, mediumGap, smallGap)));

    }

    private void fillPlSideEffects() {

        int row = 0;

        // Column widths follow the current font, measured on sample strings of 8 and 14 characters
        // plus padding, so they scale with the font size.
        int column1Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int column3Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxx ");

        JScrollPane sideEffectsScrollPane = new JScrollPane(tabSideEffects);
        // Scroll 16 pixels per step instead of Swing's default of 1.
        sideEffectsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        sideEffectsScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        tabSideEffects.setModel(sideEffectTableModel);
        tabSideEffects.getTableHeader().setReorderingAllowed(false);
        tabSideEffects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabSideEffects.setDefaultRenderer(Object.class, new SideEffectTableCellRenderer());
        tabSideEffects.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        tabSideEffects.getColumnModel().getColumn(1).setPreferredWidth(column3Width);
        tabSideEffects.getColumnModel().getColumn(2).setPreferredWidth(column3Width);
        tabSideEffects.getColumnModel().getColumn(3).setPreferredWidth(column3Width);
        tabSideEffects.getColumnModel().getColumn(4).setPreferredWidth(column3Width);
        // Rows are made 1.5 times the default height.
        tabSideEffects.setRowHeight((int) (tabSideEffects.getRowHeight() * 1.5));
        tabSideEffects.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabSideEffects.setSelectionForeground(Color.WHITE);
        tabSideEffects.setPreferredScrollableViewportSize(null);

        // The scroll pane width is the first column plus three wide columns, with a fixed height
        // of 150.
        int width = column1Width + 3 * column3Width;

        JPanel buttonSideEffectsPanel = new JPanel(new GridBagLayout());
        buttonSideEffectsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        addSideEffectsButton.addActionListener(e -> {
            String trenner = "||";
            String medDRACode = NebenwirkungDialog.getInstance(evaClient).showDialog("", "");
            // An empty result means no side effect was chosen, so nothing is added.
            if (medDRACode.isEmpty()) {
                return;
            }
            // The dialog result is expected as "name$&code". Fewer than two parts makes
            // medDRACodeArray[1] throw ArrayIndexOutOfBoundsException.
            String[] medDRACodeArray = medDRACode.split("\\$&");

            // The template fixes the field order name, grade, code, version, separated by "||" and
            // ended by "^". Each replace inserts a value right after its label.
            String newEntry = "Bezeichnung:" + trenner + "Grad:" + trenner + "MedDRA-Code:" + trenner + "Version:" + trenner + "^";
            newEntry = newEntry.replace("MedDRA-Code:", "MedDRA-Code:" + medDRACodeArray[1]);
            newEntry = newEntry.replace("Bezeichnung:", "Bezeichnung:" + medDRACodeArray[0]);
            newEntry = newEntry.replace("Version:", "Version:" + versionSideEffects);
            // Before any severity button is chosen the group has no selection, and the grade field
            // stays empty.
            if (bgSideEffectSchwGrad.getSelection() != null) {
                newEntry = newEntry.replace("Grad:", "Grad:" + bgSideEffectSchwGrad.getSelection().getActionCommand());
            }

            addSideEffect(true, newEntry);
        });

        removeSideEffectsButton.addActionListener(e -> {
            int selectedRow = tabSideEffects.getSelectedRow();
            // No row is selected, so there is nothing to remove.
            if (selectedRow < 0) return;

            removeSideEffect(selectedRow);

            // Once the last side effect is gone, removing is disabled again.
            if (countSideEffects == 0) {
                removeSideEffectsButton.setEnabled(false);
            }
        });

        // The row counter is shared with the main panel below, so that panel continues at row 3.
        // GridBagLayout gives rows without components zero height, so only the order matters.
        buttonSideEffectsPanel.add(addSideEffectsButton, Misc.createGBC(0, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonSideEffectsPanel.add(removeSideEffectsButton, Misc.createGBC(0, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        Misc.setComponentSize(sideEffectsScrollPane, new Dimension(width, 150));

        if (tabSideEffects.getRowCount() > 0) {
            tabSideEffects.setRowSelectionInterval(0, 0);
        }

        JPanel buttonSchweregradPanel = new JPanel(new GridBagLayout());

        JRadioButton rbSchwGradK = new JRadioButton("keine");
        JRadioButton rbSchwGrad1 = new JRadioButton("mild");
        JRadioButton rbSchwGrad2 = new JRadioButton("moderat");
        JRadioButton rbSchwGrad3 = new JRadioButton("schwerwiegend");
        JRadioButton rbSchwGrad4 = new JRadioButton("lebensbedrohlich");
        JRadioButton rbSchwGrad5 = new JRadioButton("tödlich");
        JRadioButton rbSchwGradU = new JRadioButton("unbekannt");

        bgSideEffectSchwGrad.add(rbSchwGradK);
        bgSideEffectSchwGrad.add(rbSchwGrad1);
        bgSideEffectSchwGrad.add(rbSchwGrad2);
        bgSideEffectSchwGrad.add(rbSchwGrad3);
        bgSideEffectSchwGrad.add(rbSchwGrad4);
        bgSideEffectSchwGrad.add(rbSchwGrad5);
        bgSideEffectSchwGrad.add(rbSchwGradU);

        // These action commands, not the button texts, are what gets written into the grade field.
        rbSchwGradK.setActionCommand("K");
        rbSchwGrad1.setActionCommand("1");
        rbSchwGrad2.setActionCommand("2");
        rbSchwGrad3.setActionCommand("3");
        rbSchwGrad4.setActionCommand("4");
        rbSchwGrad5.setActionCommand("5");
        rbSchwGradU.setActionCommand("U");

        rbSchwGradK.addActionListener(e -> validateKindOfSideEffect());
        rbSchwGrad1.addActionListener(e -> validateKindOfSideEffect());
        rbSchwGrad2.addActionListener(e -> validateKindOfSideEffect());
        rbSchwGrad3.addActionListener(e -> validateKindOfSideEffect());
        rbSchwGrad4.addActionListener(e -> validateKindOfSideEffect());
        rbSchwGrad5.addActionListener(e -> validateKindOfSideEffect());
        rbSchwGradU.addActionListener(e -> validateKindOfSideEffect());

        buttonSchweregradPanel.add(rbSchwGradK, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonSchweregradPanel.add(rbSchwGrad1, Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonSchweregradPanel.add(rbSchwGrad2, Misc.createGBC(2, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonSchweregradPanel.add(rbSchwGrad3, Misc.createGBC(3, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonSchweregradPanel.add(rbSchwGrad4, Misc.createGBC(4, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonSchweregradPanel.add(rbSchwGrad5, Misc.createGBC(5, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        buttonSchweregradPanel.add(rbSchwGradU, Misc.createGBC(6, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        // oben

        plSideEffects.add(lbSchweregrad, Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plSideEffects.add(buttonSchweregradPanel, Misc.createGBC(1, row, 2, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        // Blank labels act as vertical spacers around the heading.
        plSideEffects.add(new JLabel("         "), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSideEffects.add(lbNebenwirkungen, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSideEffects.add(new JLabel("         "), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        // links

        plSideEffects.add(buttonSideEffectsPanel, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        // rechts

        plSideEffects.add(sideEffectsScrollPane, Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        // Empty panel in the third column fills the leftover width to the right of the table.
        plSideEffects.add(new JPanel(), Misc.createGBC(2, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        obligatedLabelsList.addAll(Arrays.asList(lbDocumentation));

        validateKindOfSideEffect();
        validateButtonsSideEffect();

        revalidate();
        repaint();

    }


    /**
     * Erzeugt Panel: Formular "Fernmetastasen"
     */    
    private void fillPlDistantMetastases() {
        int line = 0;  
        // Column widths come from sample strings in the panel's font, so they scale with the font
        // size. The date pattern sizes the date column.
        int width1 = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int width2 = getFontMetrics(getFont()).stringWidth(" xx.xx.xxxx ");
        int width3 = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxx ");
        JScrollPane scrollPane = new JScrollPane(tabDistantMetastases);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        tabDistantMetastases.setModel(distantMetastasesTableModel);
        // Reordering is disabled because the widths and renderer are set by column index and rely
        // on the view order matching the model.
        tabDistantMetastases.getTableHeader().setReorderingAllowed(false);
        // Single selection matches the remove button, which deletes only getSelectedRow().
        tabDistantMetastases.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabDistantMetastases.setDefaultRenderer(Object.class, new DistantMetastasesTableCellRenderer());
        tabDistantMetastases.getColumnModel().getColumn(0).setPreferredWidth(width1);
        tabDistantMetastases.getColumnModel().getColumn(1).setPreferredWidth(width2);
        tabDistantMetastases.getColumnModel().getColumn(3).setPreferredWidth(width3);
        // The cast truncates: a base height of 16 gives 24, and 17 gives 25.
        tabDistantMetastases.setRowHeight((int)(tabDistantMetastases.getRowHeight()*1.5));
        tabDistantMetastases.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabDistantMetastases.setSelectionForeground(Color.WHITE);
        tabDistantMetastases.setPreferredScrollableViewportSize(null);
        // This sums columns 0, 1 and 3 only. Column 2 gets no preferred width and is not counted.
        int width = width1 + width2 + width3;
//
        final JPanel plButtonsDistantMetastases = new JPanel(new GridBagLayout());
        plButtonsDistantMetastases.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        // This adds a listener on every call, so the fill method must run only once per form, or
        // each click would open the dialog several times.
        addDistantMetastasesButton.addActionListener(e -> {
            String value = FernmetastasenDialog.getInstance(evaClient).showDialog("","");
            addDistantMetastases(value);
        });  
        removeDistantMetastasesButton.addActionListener(e -> {
            int row = tabDistantMetastases.getSelectedRow();  
            // A row of -1 means nothing is selected, so the click does nothing.
            if (row < 0) {
                return;
            }
            removeDistantMetastases(row);  
            // The remove button is disabled when the last row is removed and is enabled again by
            // validateButtonsDistantMetastases.
            if (countDistantMetastases == 0) {
                removeDistantMetastasesButton.setEnabled(false);
            }
        });        
        // The two buttons take rows 1 and 2 of their own panel. The same counter then goes on in
        // the outer panel, where GridBagLayout gives the unused rows 1 and 2 no height.
        plButtonsDistantMetastases.add(addDistantMetastasesButton, 
                util.Misc.createGBC(0, ++line,-1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        plButtonsDistantMetastases.add(removeDistantMetastasesButton, 
                util.Misc.createGBC(0, ++line,-1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        util.Misc.setComponentSize(scrollPane, new Dimension(width, 150));        
        // Only called with rows present, because setRowSelectionInterval(0, 0) throws on an empty
        // table.
        if (tabDistantMetastases.getRowCount() > 0) {
            tabDistantMetastases.setRowSelectionInterval(0, 0);
        }
//
        plDistantMetastases.add(new JLabel("         "), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plDistantMetastases.add(new JLabel("<html><b>Fernmetastasen</b></html>"), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plDistantMetastases.add(new JLabel("         "), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plDistantMetastases.add(plButtonsDistantMetastases, 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));        
        // The table shares the button panel's row, one column to the right, so the buttons sit
        // beside it.
        plDistantMetastases.add(scrollPane, 
                util.Misc.createGBC(1,line,-1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        // Sets the remove button's initial state from the current entry count.
        validateButtonsDistantMetastases();
        revalidate();
        repaint();
    }
    
    /**
     * Erzeugt Panel: Formular "Frühere Tumorerkrankungen"
     */    
    private void fillPlPredictions() {
        int line = 0;  
        // Same sizing as the distant metastases table: columns 0, 1 and 3, summed into width.
        int width1 = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int width2 = getFontMetrics(getFont()).stringWidth(" xx.xx.xxxx ");
        int width3 = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxx ");
        JScrollPane scrollPane = new JScrollPane(tabPredictions);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        tabPredictions.setModel(predictionsTableModel);
        tabPredictions.getTableHeader().setReorderingAllowed(false);
        tabPredictions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabPredictions.setDefaultRenderer(Object.class, new PredictionsTableCellRenderer());
        tabPredictions.getColumnModel().getColumn(0).setPreferredWidth(width1);
        tabPredictions.getColumnModel().getColumn(1).setPreferredWidth(width2);
        tabPredictions.getColumnModel().getColumn(3).setPreferredWidth(width3);
        tabPredictions.setRowHeight((int)(tabPredictions.getRowHeight()*1.5));
        tabPredictions.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabPredictions.setSelectionForeground(Color.WHITE);
        tabPredictions.setPreferredScrollableViewportSize(null);
        int width = width1 + width2 + width3;
//
        final JPanel plButtonsPredictions = new JPanel(new GridBagLayout());
        plButtonsPredictions.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        addPredictionsButton.addActionListener(e -> {
            String value = PredictionsDialog.getInstance(evaClient).showDialog("","");
            addPredictions(value);
        });  
        // Same remove rule as for distant metastases: no selection means no action, and an empty
        // table disables the button.
        removePredictionsButton.addActionListener(e -> {
            int row = tabPredictions.getSelectedRow();  
            if (row < 0) {
                return;
            }
            removePredictions(row);  
            if (countPredictions == 0) {
                removePredictionsButton.setEnabled(false);
            }
        });        
        plButtonsPredictions.add(addPredictionsButton, 
                util.Misc.createGBC(0, ++line,-1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        plButtonsPredictions.add(removePredictionsButton, 
                util.Misc.createGBC(0, ++line,-1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        util.Misc.setComponentSize(scrollPane, new Dimension(width, 150));        
        if (tabPredictions.getRowCount() > 0) {
            tabPredictions.setRowSelectionInterval(0, 0);
        }
//
        plPredictions.add(new JLabel("         "), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plPredictions.add(new JLabel("<html><b>Frühere Tumorerkrankungen</b></html>"), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plPredictions.add(new JLabel("         "), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plPredictions.add(plButtonsPredictions, 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));        
        plPredictions.add(scrollPane, 
                util.Misc.createGBC(1,line,-1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        validateButtonsPredictions();

        revalidate();
        repaint();
    }
    
    /**
     * Erzeugt Panel: Formular "Genetik"
     */    
    private void fillPlGenetic() {
        int line = 0;  
        int width1 = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int width2 = getFontMetrics(getFont()).stringWidth(" xx.xx.xxxx ");
        int width3 = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxx ");
        JScrollPane scrollPane = new JScrollPane(tabGenetic);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        tabGenetic.setModel(geneticTableModel);
        tabGenetic.getTableHeader().setReorderingAllowed(false);
        tabGenetic.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabGenetic.setDefaultRenderer(Object.class, new GeneticTableCellRenderer());
        tabGenetic.getColumnModel().getColumn(0).setPreferredWidth(width1);
        tabGenetic.getColumnModel().getColumn(1).setPreferredWidth(width2);
        // Here columns 2 to 5 all take the wide sample width, so the total below is width1 +
        // width2 + 4 × width3.
        tabGenetic.getColumnModel().getColumn(2).setPreferredWidth(width3);
        tabGenetic.getColumnModel().getColumn(3).setPreferredWidth(width3);
        tabGenetic.getColumnModel().getColumn(4).setPreferredWidth(width3);
        tabGenetic.getColumnModel().getColumn(5).setPreferredWidth(width3);
        tabGenetic.setRowHeight((int)(tabGenetic.getRowHeight()*1.5));
        tabGenetic.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabGenetic.setSelectionForeground(Color.WHITE);
        tabGenetic.setPreferredScrollableViewportSize(null);
        // Unlike the other two tables, every sized column is counted here.
        int width = width1 + width2 + 4*width3;
//
        final JPanel plButtonsGenetic = new JPanel(new GridBagLayout());
        plButtonsGenetic.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        addGeneticButton.addActionListener(e -> {
            String value = GenetikDialog.getInstance(evaClient).showDialog("","");
            addGenetic(value);
        });  
        // Same remove rule as for distant metastases: no selection means no action, and an empty
        // table disables the button.
        removeGeneticButton.addActionListener(e -> {
            int row = tabGenetic.getSelectedRow();  
            if (row < 0) {
                return;
            }
            removeGenetic(row);  
            if (countGenetic == 0) {
                removeGeneticButton.setEnabled(false);
            }
        });        
        plButtonsGenetic.add(addGeneticButton, 
                util.Misc.createGBC(0, ++line,-1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        plButtonsGenetic.add(removeGeneticButton, 
                util.Misc.createGBC(0, ++line,-1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        util.Misc.setComponentSize(scrollPane, new Dimension(width, 150));        
        if (tabGenetic.getRowCount() > 0) {
            tabGenetic.setRowSelectionInterval(0, 0);
        }
//
        plGenetic.add(new JLabel("         "), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plGenetic.add(new JLabel("<html><b>Genetische Variante</b></html>"), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plGenetic.add(new JLabel("         "), 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plGenetic.add(plButtonsGenetic, 
                util.Misc.createGBC(0,++line,1,new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));        
        plGenetic.add(scrollPane, 
                util.Misc.createGBC(1,line,-1,new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        validateButtonsGenetic();
        revalidate();
        repaint();
    }
    
    /**
     * Überprüft, ob Daten in der anelegten Komponente vorhanden sind
     * Button Löschen grau darstellen, wenn keine vorhanden sind
     */
    private void validateButtonsSideEffect() {
        // Überprüft, ob Daten in der anelegten Komponente vorhanden sind
        if (countSideEffects > 0) {
            // Enabled only while at least one side effect exists.
            removeSideEffectsButton.setEnabled(true);
        } else {
            removeSideEffectsButton.setEnabled(false);
        }
    }
    
    /**
     * Überprüft, ob Art der Dokumentation Schweregrad ist 
     * Wenn ja, werden angelegte Nebenwirkungen gelöscht.
     */
    private void validateKindOfSideEffect() 
    {
        if (bgSideEffectSchwGrad.getSelection() != null)
        {
            // Bei Schweregrad-Dokumentation keine Nebenwirkungen
            if ("1".equals(bgSideEffectSchwGrad.getSelection().getActionCommand()) ||
                "2".equals(bgSideEffectSchwGrad.getSelection().getActionCommand()) ||
                "K".equals(bgSideEffectSchwGrad.getSelection().getActionCommand()) ||
                "U".equals(bgSideEffectSchwGrad.getSelection().getActionCommand())) 
            {
                addSideEffectsButton.setEnabled(false);
                removeSideEffectsButton.setEnabled(false);
                // The red star moves to whichever of the two labels is currently required.
                lbSchweregrad.setText("<html>Schweregrad <span style='color:red'><b>*</b></span> :</html>");
                lbNebenwirkungen.setText("<html><b>Nebenwirkungen</html>");
                if (countSideEffects > 0)
                {
                    String details = "Die Art der Dokumentation wurde auf Schweregrad geändert. \r\n "
                               + "Es werden alle Einträge zu den Nebenwirkungen gelöscht.";
                    // The dialog is shown before the removal, so the user sees the message while
                    // the entries are still listed.
                    EvaOkDialog.getInstance(evaClient).showDialog(this, null, 1, "ST", "", details);
                    removeAllSideEffect();
                }
            }
            else 
            {
                addSideEffectsButton.setEnabled(true);
                lbSchweregrad.setText("Schweregrad: ");
                lbNebenwirkungen.setText("<html><b>Nebenwirkungen  <span style='color:red'><b>*</b></span></html>");  
                // The remove button is enabled here from the table's row count, not from
                // countSideEffects.
                if (tabSideEffects.getRowCount() > 0)
                {
                   removeSideEffectsButton.setEnabled(true); 
                }
            }
        }
        else 
        {
            // With no option chosen nothing may be added. The remove button keeps whatever state
            // it had.
            addSideEffectsButton.setEnabled(false);
        }
    }       
    /**
     * Bestehende Eintäge Meldungsdaten anzeigen
     * @param values        Daten Meldungsdaten
     */
    private void fillExistingValuesDKKR(String values) {
        int pos, end;
        String[] tmpVal;
        String tmp;
        // A null or empty string leaves every combo box and list unchanged, and skips the
        // revalidate and repaint.
        if (values != null && !values.isEmpty()) {
//-- Einwilligung --       
            if (values.contains("Einwilligung:")) {
                pos = values.indexOf("Einwilligung:");
                tmp = values.substring(pos);
                // Each field must be closed by "$&", the last one included; without it end is -1
                // and substring throws StringIndexOutOfBoundsException.
                end = tmp.indexOf("$&");
                tmp = tmp.substring(0, end);
                // Only the cut-out segment is touched, so removing the key cannot affect the other
                // fields in values.
                tmp = tmp.replace("Einwilligung:","");
                cbMeldungEW.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getMeldungDKKR(), tmp.trim()));  
            }
//-- Datenaustausch DKKR --  
            if (values.contains("Datenaustausch DKKR:")) {
                pos = values.indexOf("Datenaustausch DKKR:");
                tmp = values.substring(pos);
                end = tmp.indexOf("$&");
                tmp = tmp.substring(0, end);
                tmp = tmp.replace("Datenaustausch DKKR:","");
                cbMeldungAustausch.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getAustauschDKKR(), tmp.trim()));  
            }
//-- Therapiestudiepatient --  
            if (values.contains("Therapiestudiepatient:")) {
                pos = values.indexOf("Therapiestudiepatient:");
                tmp = values.substring(pos);
                end = tmp.indexOf("$&");
                tmp = tmp.substring(0, end);
                tmp = tmp.replace("Therapiestudiepatient:","");
                cbTherapieStudie.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getJNU(), tmp.trim()));  
            }
//-- Therapiestudie --  
            if (values.contains("Therapiestudie:")) {
                // The colon keeps this key apart from "Therapiestudiepatient:", which contains
                // "Therapiestudie" followed by "p", so the checks do not match each other's field.
                pos = values.indexOf("Therapiestudie:");
                tmp = values.substring(pos);
                end = tmp.indexOf("$&");
                tmp = tmp.substring(0, end);
                tmp = tmp.replace("Therapiestudie:","");
                // The caret is escaped because split takes a regex and a bare "^" is an anchor.
                // "A^B" gives two entries and "A^" gives one, since trailing empties are dropped.
                // An empty field still gives one empty entry, so addStudie is called once with "".
                tmpVal = tmp.split("\\^");
                for (String tmpVal1 : tmpVal) {
                    addStudie(false, tmpVal1);
                }
            }
//-- Syndrom --  
            if (values.contains("Syndrom:")) {
                pos = values.indexOf("Syndrom:");
                tmp = values.substring(pos);
                end = tmp.indexOf("$&");
                tmp = tmp.substring(0, end);
                tmp = tmp.replace("Syndrom:","");
                // Same split rule as the study list: an empty field still calls addSyndrom once
                // with an empty string.
                tmpVal = tmp.split("\\^");
                for (String tmpVal1 : tmpVal) {
                    addSyndrom(false, tmpVal1);
                }
            }     
            revalidate();
            repaint();
        } 
    }    

    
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


    /**
     * Lets only digit strings reach the document through insert and replace. A null string, an
     * empty string or one with any non-digit character is dropped entirely, not trimmed. Deletions
     * go through remove() and pass unchanged.
     */
    class NumberDocumentFilter extends DocumentFilter {

        @Override
        public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            if (string == null) {
                return;
            }

            // Only allow integers.
            if (string.matches("\\d+")) {
                super.insertString(fb, offset, string, attr);
            }
        }

        @Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            if (text == null) {
                return;
            }

            // Only allow integers.
            if (text.matches("\\d+")) {
                super.replace(fb, offset, length, text, attrs);
            }
        }

    }

    private void fillPlHistologie() {
        // Each ++row starts a new grid row. The label goes in column 0, the input in column 1, and
        // the search button or info icon in column 2.
        int row = 0;

        ComboBoxUtility.getInstance().fillComboBox(this.cbGrading, getGradingHistologie());

        // One icon instance is shared by the four labels, and each label carries its own tooltip.
        ImageIcon infoIcon = Icons.getImageIcon("16", "status", "dialog-information");
        JLabel lbInfoIcon1 = new JLabel(infoIcon);
        lbInfoIcon1.setToolTipText("Bitte nur Zahlen eingeben.");

        JLabel lbInfoIcon2 = new JLabel(infoIcon);
        lbInfoIcon2.setToolTipText("Bitte nur Zahlen eingeben.");

        JLabel lbInfoIcon3 = new JLabel(infoIcon);
        lbInfoIcon3.setToolTipText("Bitte nur Zahlen eingeben.");

        JLabel lbInfoIcon4 = new JLabel(infoIcon);
        lbInfoIcon4.setToolTipText("Bitte nur Zahlen eingeben.");

        this.dfDatumHistologie = new DateField(evaClient, "germanDate", " 01.01.2000 ");

        JPanel plBeginn = new JPanel(new GridBagLayout());
        JRadioButton rbExakt = new JRadioButton("exakt");
        // The action command letters are what the group's selected model reports for the date
        // precision. "exakt" is preselected so the group never starts without a selection.
        rbExakt.setActionCommand("E");
        JRadioButton rbTagGeschaetzt = new JRadioButton("Tag gesch\u00e4tzt");
        rbTagGeschaetzt.setActionCommand("T");
        JRadioButton rbMonatGeschaetzt = new JRadioButton("Monat gesch\u00e4tzt");
        rbMonatGeschaetzt.setActionCommand("M");
        JRadioButton rbVollstaendigGeschaetzt = new JRadioButton("vollst\u00e4ndig gesch\u00e4tzt");
        rbVollstaendigGeschaetzt.setActionCommand("V");

        this.bgBeginnGenauigkeitHist.add(rbExakt);
        this.bgBeginnGenauigkeitHist.add(rbTagGeschaetzt);
        this.bgBeginnGenauigkeitHist.add(rbMonatGeschaetzt);
        this.bgBeginnGenauigkeitHist.add(rbVollstaendigGeschaetzt);
        rbExakt.setSelected(true);

        // Both morphology fields are read-only in the form and are filled from the search dialog
        // or from stored values.
        this.tfMorphologieICD.setEditable(false);
        this.taMorphologieText.setEditable(false);

        this.morphologieSearchButton.addActionListener(e -> {

            String trenner = "||";
            // An empty result means nothing was chosen, and both morphology fields keep their
            // text.
            String morphologie = MorphologieDialog.getInstance(evaClient).showDialog("", "");
            if (morphologie.isEmpty()) {
                return;
            }

            // The dialog returns "<text>$&<ICD-O code>".
            String[] morphologieArray = morphologie.split("\\$&");

            this.tfMorphologieICD.setText(morphologieArray[1]);
            this.taMorphologieText.setText(morphologieArray[0]);
        });

        plBeginn.add(this.dfDatumHistologie, util.Misc.createGBC(0, 0, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        plBeginn.add(rbExakt, util.Misc.createGBC(1, 0, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        plBeginn.add(rbTagGeschaetzt, util.Misc.createGBC(2, 0, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        plBeginn.add(rbMonatGeschaetzt, util.Misc.createGBC(3, 0, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        plBeginn.add(rbVollstaendigGeschaetzt, util.Misc.createGBC(4, 0, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.lbDatumHistologie, util.Misc.createGBC(0, row, 1, new Insets(this.mediumGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(plBeginn, util.Misc.createGBC(1, row, 3, new Insets(this.mediumGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.lbHistologySubmitNr, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.tfHistologySubmitNr, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.lbMorphologieICD, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.tfMorphologieICD, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.morphologieSearchButton, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.lbMorphologieText, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.taMorphologieText, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.lbGrading, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.cbGrading, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        ((AbstractDocument) this.tfLkExamines.getDocument()).setDocumentFilter(new ReportDataForm.NumberDocumentFilter());
        this.plHistologie.add(this.lbLkExamines, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.tfLkExamines, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(lbInfoIcon1, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        ((AbstractDocument) this.tfLkInfested.getDocument()).setDocumentFilter(new NumberDocumentFilter());
        this.plHistologie.add(this.lbLkInfested, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.tfLkInfested, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(lbInfoIcon2, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        ((AbstractDocument) this.tfSentinelLkExamines.getDocument()).setDocumentFilter(new NumberDocumentFilter());
        this.plHistologie.add(this.lbSentinelLkExamines, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.tfSentinelLkExamines, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(lbInfoIcon3, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        ((AbstractDocument) this.tfSentinelLkInfested.getDocument()).setDocumentFilter(new NumberDocumentFilter());
        this.plHistologie.add(this.lbSentinelLkInfested, util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(this.tfSentinelLkInfested, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        this.plHistologie.add(lbInfoIcon4, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));

        // One shared listener reacts to every kind of change in all seven text fields, so the
        // marks follow typing, deleting and setText alike.
        DocumentListener histologyDocumentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateHistologyObligatedMarks();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateHistologyObligatedMarks();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateHistologyObligatedMarks();
            }
        };

        for (JTextComponent histologyField : new JTextComponent[]{
                this.tfHistologySubmitNr,
                this.tfMorphologieICD,
                this.taMorphologieText,
                this.tfLkExamines,
                this.tfLkInfested,
                this.tfSentinelLkExamines,
                this.tfSentinelLkInfested}) {
            histologyField.getDocument().addDocumentListener(histologyDocumentListener);
        }

        this.cbGrading.addActionListener(e -> updateHistologyObligatedMarks());
        this.dfDatumHistologie.addChangeListener(previousDateTime -> updateHistologyObligatedMarks());
        // Run once now so the marks match the empty form before the first edit.
        updateHistologyObligatedMarks();

        // Components were added after the panel may already be shown, so the layout has to be
        // recomputed.
        revalidate();
        repaint();

    }

    /**
     * Index 0 is the placeholder entry, and each later entry starts with its code before the
     * colon. A new array is built on each call, and its order sets both the combo box items and
     * the lookup in fillExistingValuesHistologie.
     */
    private String[] getGradingHistologie() {
        String[] gradingArray = new String[13];

        gradingArray[0] = ComboBoxUtility.getInstance().getInitialString();
        gradingArray[1] = "0: Malignes Melanom der Konjunktiva";
        gradingArray[2] = "1: Gut differenziert";
        gradingArray[3] = "2: M\u00e4\u00dfig differenziert";
        gradingArray[4] = "3: Schlecht differenziert";
        gradingArray[5] = "4: Undifferenziert";
        gradingArray[6] = "X: Nicht bestimmbar";
        gradingArray[7] = "L: Low grade (G1 oder G2)";
        gradingArray[8] = "M: Intermediate (G2 oder G3)";
        gradingArray[9] = "H: High grade (G3 oder G4)";
        gradingArray[10] = "B: Borderline";
        gradingArray[11] = "U: Unbekannt";
        gradingArray[12] = "T: Trifft nicht zu";

        return gradingArray;
    }

    private void fillExistingValuesHistologie(String values) {

        if (values == null || values.isEmpty()) {
            return;
        }

        String tmp;

        // The values string is a series of "Key:value$&" entries. Every key that is present must
        // be followed by "$&", otherwise indexOf returns -1 and substring throws. A missing key
        // leaves its field as it was, and any text after the colon is kept untrimmed.
        if (values.contains("Datum:")) {
            tmp = values.substring(values.indexOf("Datum:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Datum:", "");
            // dfDatumHistologie is only created in fillPlHistologie, so that method must run
            // before this one.
            this.dfDatumHistologie.setDate(tmp);
        }

        if (values.contains("Grading:")) {
            tmp = values.substring(values.indexOf("Grading:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Grading:", "");
            // The lookup searches the same array that filled the combo box, so the stored text
            // must match one of those entries after trimming.
            this.cbGrading.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getGradingHistologie(), tmp.trim()));
        }

        if (values.contains("Morphologie Freitext:")) {
            tmp = values.substring(values.indexOf("Morphologie Freitext:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Morphologie Freitext:", "");
            this.taMorphologieText.setText(tmp);
        }

        if (values.contains("Einsendenummer:")) {
            tmp = values.substring(values.indexOf("Einsendenummer:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Einsendenummer:", "");
            this.tfHistologySubmitNr.setText(tmp);
        }

        if (values.contains("Morphologie ICD_O_Code:")) {
            tmp = values.substring(values.indexOf("Morphologie ICD_O_Code:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Morphologie ICD_O_Code:", "");
            this.tfMorphologieICD.setText(tmp);
        }

        if (values.contains("Lymphknoten untersucht:")) {
            // The sentinel key ends with this key, and indexOf returns the first match. If the
            // sentinel entry comes earlier in values, this field gets the sentinel count instead.
            // For example, "Sentinel Lymphknoten untersucht:2$&Lymphknoten untersucht:5$&" fills
            // both fields with "2".
            tmp = values.substring(values.indexOf("Lymphknoten untersucht:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Lymphknoten untersucht:", "");
            this.tfLkExamines.setText(tmp);
        }

        if (values.contains("Lymphknoten befallen:")) {
            tmp = values.substring(values.indexOf("Lymphknoten befallen:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Lymphknoten befallen:", "");
            this.tfLkInfested.setText(tmp);
        }

        if (values.contains("Sentinel Lymphknoten untersucht:")) {
            tmp = values.substring(values.indexOf("Sentinel Lymphknoten untersucht:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Sentinel Lymphknoten untersucht:", "");
            this.tfSentinelLkExamines.setText(tmp);
        }

        if (values.contains("Sentinel Lymphknoten befallen:")) {
            tmp = values.substring(values.indexOf("Sentinel Lymphknoten befallen:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Sentinel Lymphknoten befallen:", "");
            this.tfSentinelLkInfested.setText(tmp);
        }

        // Relayout after the fields receive their stored values.
        revalidate();
        repaint();
    }

    /////////////////////////////////////////////
    // WEITERE_KLASSIFIKATIONEN
    /////////////////////////////////////////////
    private void checkWeitereKlassifikation(String diagnose) {
        // Clearing first replaces the classifications of an earlier diagnosis instead of adding to
        // them. furtherClassificationList must be set before this is called.
        this.classificationList.clear();
        this.classificationList.addAll(this.furtherClassificationList.getClassificationsForDiagnose(diagnose));

        repaintPlWeitereKlassifikationen();
    }

    /**
     * The panel and its tab are always removed first, then refilled and added again as the last
     * tab only when there are classifications. An empty list leaves the tab hidden and the flag
     * false.
     */
    private void repaintPlWeitereKlassifikationen() {
        this.plWeitereKlassifikationen.removeAll();
        this.plTabbedPane.remove(this.plWeitereKlassifikationen);
        showWeitereKlassifikation = false;

        if (!this.classificationList.isEmpty()) {
            fillPlWeitereKlassifikationen();
            this.plTabbedPane.addTab("Weitere Klassifikationen", plWeitereKlassifikationen);
            this.showWeitereKlassifikation = true;
            repaint();
        }
    }

    /**
     * Light grey line border with the title at the leading top edge.
     */
    private void createTitledBorder(JPanel panel, String title) {
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), title, TitledBorder.LEADING, TitledBorder.TOP));
    }

    public void setFocus() {
    }

    /**
     * Writes the "Meldung" node for report number lfdnr. It returns false when the tumour ID is
     * missing or the database write fails, and true otherwise.
     */
    private boolean saveMeldung(String meldungID, String lfdnr)
    {
        // Without a tumour ID nothing is written at all, not even the missing-fields markers, and
        // the caller gets false.
        if (tumorID == null || tumorID.isEmpty()) {
            return false;
        }
        // An empty result means every required field is filled. Otherwise the text is stored as
        // the list, and the flag below becomes "X".
        String allInserted = checkObligatedFieldsMeldung();
        Globals meldung = new Globals("KRMDATA",
                                      new String[]
                                      {
                                          "KRM", String.valueOf(patientID),
                                          lfdnr, "Meldung"});

        // Meldung
        String tmp;
        Global missingFields = new Global(new String[]
                                          {
                                              "missing fields"});
        // The flag is "" when complete and "X" when anything is missing, so readers can test it
        // without parsing the list.
        tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        meldung.addGlobal(missingFields);
        Global missingFieldsList = new Global(new String[]
                                              {
                                                  "missing fields list"});
        missingFieldsList.setValue(allInserted);
        meldung.addGlobal(missingFieldsList);

        Global versicherungsart = new Global(new String[]
                                             {
                                                 "Kasse"
                                             });
        tmp = cbVersicherungsart.getSelectedItem().toString();
        if (tmp != null) {
            versicherungsart.setValue(tmp);
            meldung.addGlobal(versicherungsart);
        }

        Global ersatzkode = new Global(new String[]
                                       {
                                           "Ersatzkode"
                                       });
        // Combo entries are shown as "code: text", and only the code in front of the first ": " is
        // stored. For example, "2: Beschreibung" stores "2". An entry with no colon writes no node
        // at all.
        tmp = cbErsatzkode.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                ersatzkode.setValue(tmp);
                meldung.addGlobal(ersatzkode);
            }
        }

        Global iknrText = new Global(new String[]
                                     {
                                         "IKNR"
                                     });
        // IKNR, insurer name and insurance number are written only when non-empty. Since the node
        // was killed, clearing a field removes the stored value.
        if (!tfIknr.getText().isEmpty()) {
            iknrText.setValue(tfIknr.getText());
            meldung.addGlobal(iknrText);
        }

        Global kkName = new Global(new String[]
                                   {
                                       "KrankenkassenName"
                                   });
        if (!tfKrankenkasse.getText().isEmpty()) {
            kkName.setValue(tfKrankenkasse.getText());
            meldung.addGlobal(kkName);
        }

        Global versichertenNr = new Global(new String[]
                                           {
                                               "Versichertennummer"
                                           });
        if (!tfVersichertennummer.getText().isEmpty()) {
            versichertenNr.setValue(tfVersichertennummer.getText());
            meldung.addGlobal(versichertenNr);
        }

        Global createDate = new Global(new String[]
                                       {
                                           "erstellt"
                                       });
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // This is the client's current local time at save, for example "yyyy-MM-dd HH:mm:ss"
        // filled in. It is rewritten on every save, so "erstellt" holds the time of the last save,
        // not the first.
        String date = sdf.format(new Date());
        createDate.setValue(date);
        meldung.addGlobal(createDate);

        Global melder = new Global(new String[]
                                   {
                                       "MelderID"
                                   });
        // profile must be set before saving. MelderID, AbsenderID, BSNR and, below, the KVNR for
        // the deadline are all read from it.
        melder.setValue(profile.getMelderID());
        meldung.addGlobal(melder);

        Global absender = new Global(new String[]
                                     {
                                         "AbsenderID"
                                     });
        absender.setValue(profile.getAbsenderID());
        meldung.addGlobal(absender);

        Global bsnr = new Global(new String[]
                                 {
                                     "BSNR"
                                 });
        bsnr.setValue(profile.getBsnr());
        meldung.addGlobal(bsnr);

        Global meldundId = new Global(new String[]
                                      {
                                          "MeldungID"
                                      });
        // meldungID must be non-null. Surrounding whitespace is removed before storing.
        meldundId.setValue(meldungID.trim());
        meldung.addGlobal(meldundId);

        Global meldungstyp = new Global(new String[]
                                        {
                                            "Meldungstyp"
                                        });
        // The stored type is whatever ComboBoxUtility maps the trimmed reportingType to, with the
        // flag true.
        meldungstyp.setValue(ComboBoxUtility.getInstance().getReportingType(reportingType.trim(), true));
        meldung.addGlobal(meldungstyp);

        Global meldebegruendung = new Global(new String[]
                                             {
                                                 "Meldebegruendung"
                                             });
        // Same "code: text" split as Ersatzkode. Only entries containing a colon produce a
        // Meldebegruendung node.
        tmp = cbMeldebegruendung.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                meldebegruendung.setValue(tmp);
                meldung.addGlobal(meldebegruendung);
            }
        }

        Global diagnose = new Global(new String[]
                                     {
                                         "Diagnose"
                                     });
        tmp = tfDiagnose.getText();
        // Every asterisk is removed from the diagnosis code, for example "C34.1*" becomes "C34.1".
        tmp = tmp.replace("*", "");
        diagnose.setValue(tmp);
        meldung.addGlobal(diagnose);

        Global morphologie = new Global(new String[]
                                        {
                                            "MorphologieCode"
                                        });
        tmp = tfMorphologieCode.getText();
        morphologie.setValue(tmp);
        meldung.addGlobal(morphologie);

        Global tumor = new Global(new String[]
                                  {
                                      "TumorID"
                                  });
        tumor.setValue(tumorID);
        meldung.addGlobal(tumor);

        Global seitenlokalisation = new Global(new String[]
                                               {
                                                   "Seitenlokalisation"
                                               });
        tmp = tfSeitenlokalisation.getText();
        if (tmp != null) {
            seitenlokalisation.setValue(tmp);
            meldung.addGlobal(seitenlokalisation);
        }

        Global diagnosedatum = new Global(new String[]
                                          {
                                              "Diagnosedatum"
                                          });
        // The form's date text is stored in yyyy-MM-dd form, as converted by DateUtility.
        String dateObds = DateUtility.convertToFormat(tfDiagnoseDatum.getText(), "yyyy-MM-dd");
        diagnosedatum.setValue(dateObds);
        meldung.addGlobal(diagnosedatum);

        Global diagnosedatumGenauigkeitGlobal = new Global(new String[]
                                                           {
                                                               "Diagnosedatum Genauigkeit"
                                                           });

        // The precision is written as held in the field, which is "E" unless something changed it.
        diagnosedatumGenauigkeitGlobal.setValue(diagnoseDatumGenauigkeit);
        meldung.addGlobal(diagnosedatumGenauigkeitGlobal);

        Global meldefrist = new Global(new String[]
                                       {
                                           "Meldefrist"
                                       });
        // The deadline is computed at save time from the profile's KVNR. It is not taken from any
        // input on this form.
        meldefrist.setValue(MeldefristHelper.getInstance().calcMeldefrist(profile.getKvnr()));
        meldung.addGlobal(meldefrist);

        Global anmerkungValue = new Global(new String[]
                                           {
                                               "Anmerkung"
                                           });
        // Anmerkung is always written, even when empty, so an empty field stores an empty value.
        anmerkungValue.setValue(tfAnmerkung.getText());
        meldung.addGlobal(anmerkungValue);

        // EigeneLeistung is written only when a radio button in the group is selected. The stored
        // value is that button's action command.
        if (bgEigeneLeistung.getSelection() != null) {
            Global eigeneLeistung = new Global(new String[]
                                               {
                                                   "EigeneLeistung"
                                               });
            eigeneLeistung.setValue(bgEigeneLeistung.getSelection().getActionCommand());
            meldung.addGlobal(eigeneLeistung);
        }

        Global zertifizierungsTyp = new Global(new String[]
                                               {
                                                   "ZertifizierungsTyp"
                                               });
        // Only the code before ": " is kept. An entry without a colon leaves ZertifizierungsTyp
        // unwritten.
        tmp = cbZertifizierung.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                zertifizierungsTyp.setValue(tmp);
                meldung.addGlobal(zertifizierungsTyp);
            }
        }

        if (cbMeldepflicht != null) {
            // The remaining combos are read only when something is selected. With no selection
            // their node is absent after the kill.
            if (cbMeldepflicht.getSelectedItem() != null) {
                Global einwilligungNI = new Global(new String[]
                                                   {
                                                       "Einwilligung nicht meldepflichtig"
                                                   });
                tmp = cbMeldepflicht.getSelectedItem().toString();
                if (tmp != null) {
                    if (tmp.contains(":")) {
                        tmp = tmp.substring(0, tmp.indexOf(": "));
                        einwilligungNI.setValue(tmp);
                        meldung.addGlobal(einwilligungNI);
                    }
                }
            }
        }

        if (cbDiagnoseAnlass != null) {
            if (cbDiagnoseAnlass.getSelectedItem() != null) {
                Global diagnoseAnlassNI = new Global(new String[]
                                                     {
                                                         "Diagnoseanlass"
                                                     });
                tmp = cbDiagnoseAnlass.getSelectedItem().toString();
                if (tmp != null) {
                    if (tmp.contains(":")) {
                        tmp = tmp.substring(0, tmp.indexOf(": "));
                        diagnoseAnlassNI.setValue(tmp);
                        meldung.addGlobal(diagnoseAnlassNI);
                    }
                }
            }
        }

        if (cbDiagnoseAnlassNW != null) {
            if (cbDiagnoseAnlassNW.getSelectedItem() != null) {
                Global diagnoseAnlassNW = new Global(new String[]
                                                     {
                                                         "Diagnoseanlass NW"
                                                     });
                tmp = cbDiagnoseAnlassNW.getSelectedItem().toString();
                if (tmp != null) {
                    if (tmp.contains(":")) {
                        tmp = tmp.substring(0, tmp.indexOf(": "));
                        diagnoseAnlassNW.setValue(tmp);
                        meldung.addGlobal(diagnoseAnlassNW);
                    }
                }
            }
        }

        if (cbDeutsch != null) {
            if (cbDeutsch.getSelectedItem() != null) {
                Global deutsch = new Global(new String[]
                                            {
                                                "Staatsangehoerigkeit Deutsch"
                                            });
                tmp = cbDeutsch.getSelectedItem().toString();
                if (tmp != null) {
                    if (tmp.contains(":")) {
                        tmp = tmp.substring(0, tmp.indexOf(": "));
                        deutsch.setValue(tmp);
                        meldung.addGlobal(deutsch);
                    }
                }
            }
        }

        // Write to database
        try {
            // The kill must run before setGlobals. Because the whole "Meldung" node is removed
            // first, any optional entry skipped in this save disappears from the database instead
            // of keeping its old value, such as a cleared IKNR or an unselected combo. If the kill
            // succeeds and setGlobals then fails, the node stays deleted and the method returns
            // false.
            evaClient.getEVAConnector().
                    killGlobal(evaClient.getUCI(), "^KRMDATA",
                               new String[]
                               {
                                   "KRM",
                                   String.valueOf(patientID), lfdnr, "Meldung"
                               });
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), meldung);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true;
    }

    /**
     * Writes the "Grunddaten Diagnose" node for lfdnr. Unlike saveMeldung it does not require a
     * tumour ID. It returns false only when the database write fails.
     */
    private boolean saveDiagnose(String lfdnr)
    {
        Globals grunddaten = new Globals("KRMDATA",
                                         new String[]
                                         {
                                             "KRM", String.valueOf(patientID),
                                             lfdnr, "Grunddaten Diagnose"});

        String tmp;
        // Same convention as in saveMeldung: an empty result gives an empty flag, anything else
        // gives "X" plus the list.
        String allInserted = checkObligatedFieldsDiagnose();
        Global missingFields = new Global(new String[]
                                          {
                                              "missing fields"});
        tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        grunddaten.addGlobal(missingFields);
        Global missingFieldsList = new Global(new String[]
                                              {
                                                  "missing fields list"});
        missingFieldsList.setValue(allInserted);
        grunddaten.addGlobal(missingFieldsList);

        Global text = new Global(new String[]
                                 {
                                     "Primaertumor Diagnosetext"
                                 });
        // Free text areas are written as is, including empty text and line breaks.
        text.setValue(taDiagnoseText.getText());
        grunddaten.addGlobal(text);

        Global icdCodeGlobal = new Global(new String[]
                                          {
                                              "Primaertumor Topographie ICD_O_CODE"
                                          });
        icdCodeGlobal.setValue(tfIcdCode.getText());
        grunddaten.addGlobal(icdCodeGlobal);

        Global icdVersion = new Global(new String[]
                                       {
                                           "Primaertumor Topographie ICD_O_Version"
                                       });
        // The ICD-O version is always the fixed value "33", whatever was entered.
        icdVersion.setValue("33");
        grunddaten.addGlobal(icdVersion);

        Global freitext = new Global(new String[]
                                     {
                                         "Primaertumor Topographie Freitext"
                                     });
        freitext.setValue(taFreitext.getText());
        grunddaten.addGlobal(freitext);

        Global diagnosesicherung = new Global(new String[]
                                              {
                                                  "Diagnosesicherung"
                                              });
        // Only the code before ": " is stored. An entry without a colon writes no
        // Diagnosesicherung node.
        tmp = cbDiagnosesicherung.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                diagnosesicherung.setValue(tmp);
                grunddaten.addGlobal(diagnosesicherung);
            }
        }

        // Write to database
        try {
            // The whole "Grunddaten Diagnose" node is deleted before the rewrite, so a
            // Diagnosesicherung entry without a code leaves no stored value. If setGlobals fails
            // after the kill, the node is gone and the method returns false.
            evaClient.getEVAConnector().
                    killGlobal(evaClient.getUCI(), "^KRMDATA",
                               new String[]
                               {
                                   "KRM",
                                   String.valueOf(patientID), lfdnr,
                                   "Grunddaten Diagnose"
                               });
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), grunddaten);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true;
    }

    /**
     * Writes the "pTNM" node for lfdnr when a pTNM date is set. It returns false only when the
     * database write fails.
     */
    private boolean savepTNMshort(String lfdnr)
    {
        // With no pTNM date nothing is written and the stored pTNM node is left as it was. The
        // method still reports success, so callers cannot tell a skipped save from a written one.
        if (dfptnmDatum.getDate() == null) {
            return true;
        }
        // ptnmID is read after this call, and the "ID" node gets whatever value it holds at that
        // point.
        determinepTNMID();
        String tmp = "";
        Globals tnmGlobal = new Globals("KRMDATA", new String[]
                                        {
                                            "KRM", String.valueOf(patientID),
                                            lfdnr, "pTNM"});

        // ID
        Global id = new Global(new String[]
                               {
                                   "ID"
                               });
        id.setValue(ptnmID);
        tnmGlobal.addGlobal(id);
        // Datum
        if (dfptnmDatum.getDate() != null) {
            Global datum = new Global(new String[]
                                      {
                                          "Datum"
                                      });
            datum.setValue(dfptnmDatum.getDateObdsFromGerman());
            tnmGlobal.addGlobal(datum);
        }
        // aSymbol
        Global aGlobal = new Global(new String[]
                                    {
                                        "aSymbol"
                                    });
        // All pTNM text fields are written even when empty, so a blank field stores an empty value
        // rather than being omitted.
        aGlobal.setValue(tfpASymbol.getText());
        tnmGlobal.addGlobal(aGlobal);
        // rSymbol
        Global rGlobal = new Global(new String[]
                                    {
                                        "rSymbol"
                                    });
        rGlobal.setValue(tfpRSymbol.getText());
        tnmGlobal.addGlobal(rGlobal);
        // ySymbol
        Global yGlobal = new Global(new String[]
                                    {
                                        "ySymbol"
                                    });
        yGlobal.setValue(tfpYSymbol.getText());
        tnmGlobal.addGlobal(yGlobal);
        // mSymbol
        Global mGlobal = new Global(new String[]
                                    {
                                        "mSymbol"
                                    });
        mGlobal.setValue(tfpMSymbol.getText());
        tnmGlobal.addGlobal(mGlobal);
        // tText
        Global tTextGlobal = new Global(new String[]
                                        {
                                            "tText"
                                        });
        tTextGlobal.setValue(tfpT.getText());
        tnmGlobal.addGlobal(tTextGlobal);
        // nText
        Global nTextGlobal = new Global(new String[]
                                        {
                                            "nText"
                                        });
        nTextGlobal.setValue(tfpN.getText());
        tnmGlobal.addGlobal(nTextGlobal);
        // mText
        Global mTextGlobal = new Global(new String[]
                                        {
                                            "mText"
                                        });
        mTextGlobal.setValue(tfpM.getText());
        tnmGlobal.addGlobal(mTextGlobal);
        // UICCStadium
        Global uicc = new Global(new String[]
                                 {
                                     "UICCStadium"
                                 });
        uicc.setValue(tfpStadium.getText());
        tnmGlobal.addGlobal(uicc);
        // Serumtumormarker
        Global serumtumormarkerGlobal = new Global(new String[]
                                                   {
                                                       "Serumtumormarker"
                                                   });
        serumtumormarkerGlobal.setValue(tfpSerumtumormarker.getText());
        tnmGlobal.addGlobal(serumtumormarkerGlobal);
        // Perineuralinvasion
        Global perineuralinvasionGlobal = new Global(new String[]
                                                     {
                                                         "Perineuralinvasion"
                                                     });
        perineuralinvasionGlobal.setValue(tfpPerineuralinvasion.getText());
        tnmGlobal.addGlobal(perineuralinvasionGlobal);
        // Lymphgefaessinvasion
        Global lymphgefaessinvasionGlobal = new Global(new String[]
                                                       {
                                                           "Lymphgefaessinvasion"
                                                       });
        lymphgefaessinvasionGlobal.setValue(tfpLymphgefaessinvasion.getText());
        tnmGlobal.addGlobal(lymphgefaessinvasionGlobal);
        // Veneninvasion
        Global veneninvasionGlobal = new Global(new String[]
                                                {
                                                    "Veneninvasion"
                                                });
        veneninvasionGlobal.setValue(tfpVeneninvasion.getText());
        tnmGlobal.addGlobal(veneninvasionGlobal);
        // Version
        Global versionGlobal = new Global(new String[]
                                          {
                                              "Version"
                                          });
        versionGlobal.setValue(tfpTNMVersion.getText());
        tnmGlobal.addGlobal(versionGlobal);
        // cpuPraefixT
        Global cpuPraefixTGlobal = new Global(new String[]
                                              {
                                                  "cpuPraefixT"
                                              });
        cpuPraefixTGlobal.setValue(tfpCpuPraefixT.getText());
        tnmGlobal.addGlobal(cpuPraefixTGlobal);
        // cpuPraefixN
        Global cpuPraefixNGlobal = new Global(new String[]
                                              {
                                                  "cpuPraefixN"
                                              });
        cpuPraefixNGlobal.setValue(tfpCpuPraefixN.getText());
        tnmGlobal.addGlobal(cpuPraefixNGlobal);
        // cpuPraefixM
        Global cpuPraefixMGlobal = new Global(new String[]
                                              {
                                                  "cpuPraefixM"
                                              });
        cpuPraefixMGlobal.setValue(tfpCpuPraefixM.getText());
        tnmGlobal.addGlobal(cpuPraefixMGlobal);

        // Write to database
        try {
            // The whole "pTNM" node is deleted and rewritten. This only happens when a pTNM date
            // is set, because the early return skips both the kill and the write.
            evaClient.getEVAConnector().
                    killGlobal(evaClient.getUCI(), "^KRMDATA",
                               new String[]
                               {
                                   "KRM",
                                   String.valueOf(patientID), lfdnr, "pTNM"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), tnmGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true;
    }
    

    /**
     * Writes the pTNM section from the combo-box form. Returns false only when the database write
     * fails.
     */
    private boolean savepTNMlong(final String lfdnr) {
        // Without a pTNM date nothing is written and the call counts as success. The stored pTNM
        // node is not killed in that case, so earlier data stays in place.
        if (dfptnmDatum.getDate() == null) {
            return true;
        }
        // ptnmID is read right after this call and becomes the ID node.
        determinepTNMID();

        // Subscripts here must match those passed to killGlobal below, or the delete and the write
        // would hit different nodes.
        Globals tnmGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "pTNM"});

        Global id = new Global(new String[]{"ID"});
        id.setValue(ptnmID);
        tnmGlobal.addGlobal(id);

        if (dfptnmDatum.getDate() != null) {
            Global datum = new Global(new String[]{"Datum"});
            datum.setValue(dfptnmDatum.getDateObdsFromGerman());
            tnmGlobal.addGlobal(datum);
        }

        Global aGlobal = new Global(new String[]{"aSymbol"});
        // Stored as "X" when the box is checked and as an empty string otherwise.
        aGlobal.setValue(chkpSymbolA.isSelected() ? "X" : "");
        tnmGlobal.addGlobal(aGlobal);

        // Every combo box must have a selected item here, since toString is called on it directly.
        // An item containing "..." counts as no choice, so its node is left out of the write.
        String tmp = cbpT.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global tTextGlobal = new Global(new String[]{"tText"});
            tTextGlobal.setValue(tmp);
            tnmGlobal.addGlobal(tTextGlobal);
        }

        tmp = cbpSymbol.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global mSymbolGlobal = new Global(new String[]{"mSymbol"});
            mSymbolGlobal.setValue(tmp);
            tnmGlobal.addGlobal(mSymbolGlobal);
        }

        tmp = cbpN.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global nTextGlobal = new Global(new String[]{"nText"});
            nTextGlobal.setValue(tmp);
            tnmGlobal.addGlobal(nTextGlobal);
        }

        tmp = cbpM.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global mTextGlobal = new Global(new String[]{"mText"});
            mTextGlobal.setValue(tmp);
            tnmGlobal.addGlobal(mTextGlobal);
        }

        tmp = cbpUiccStadium.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global uicc = new Global(new String[]{"UICCStadium"});
            uicc.setValue(tmp);
            tnmGlobal.addGlobal(uicc);
        }

        tmp = cbpSerumtumormarker.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            // Only the code before the first colon is stored, e.g. "X:abc" becomes "X". Any real
            // choice in these four boxes must contain a colon, because indexOf returns -1
            // otherwise and substring throws.
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global serumtumormarkerGlobal = new Global(new String[]{"Serumtumormarker"});
            serumtumormarkerGlobal.setValue(tmp);
            tnmGlobal.addGlobal(serumtumormarkerGlobal);
        }

        tmp = cbpPerineuralinvasion.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global perineuralinvasionGlobal = new Global(new String[]{"Perineuralinvasion"});
            perineuralinvasionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(perineuralinvasionGlobal);
        }

        tmp = cbpLymphgefaessinvasion.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global lymphgefaessinvasionGlobal = new Global(new String[]{"Lymphgefaessinvasion"});
            lymphgefaessinvasionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(lymphgefaessinvasionGlobal);
        }

        tmp = cbpVeneninvasion.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global veneninvasionGlobal = new Global(new String[]{"Veneninvasion"});
            veneninvasionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(veneninvasionGlobal);
        }

        tmp = cbpVersionTNM.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global versionGlobal = new Global(new String[]{"Version"});
            versionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(versionGlobal);
        }

        tmp = cbpCpuPraefixT.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global cpuPraefixTGlobal = new Global(new String[]{"cpuPraefixT"});
            cpuPraefixTGlobal.setValue(tmp);
            tnmGlobal.addGlobal(cpuPraefixTGlobal);
        }

        tmp = cbpCpuPraefixN.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global cpuPraefixNGlobal = new Global(new String[]{"cpuPraefixN"});
            cpuPraefixNGlobal.setValue(tmp);
            tnmGlobal.addGlobal(cpuPraefixNGlobal);
        }

        tmp = cbpCpuPraefixM.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global cpuPraefixMGlobal = new Global(new String[]{"cpuPraefixM"});
            cpuPraefixMGlobal.setValue(tmp);
            tnmGlobal.addGlobal(cpuPraefixMGlobal);
        }

        // The whole pTNM subtree is killed before writing. Nodes left out because of a "..."
        // placeholder then carry no stale values from an earlier save. If setGlobals fails after
        // the kill, the subtree stays deleted and false is returned.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "pTNM"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), tnmGlobal);

            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Long-form cTNM save. It mirrors savepTNMlong, reading the cbc* boxes and writing under
     * "cTNM".
     */
    private boolean savecTNMlong(final String lfdnr) {
        if (dfctnmDatum.getDate() == null) {
            return true;
        }
        // ctnmID is read right after this call and becomes the ID node.
        determinecTNMID();

        String tmp = "";

        Globals tnmGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "cTNM"});

        Global id = new Global(new String[]{"ID"});
        id.setValue(ctnmID);
        tnmGlobal.addGlobal(id);

        if (dfctnmDatum.getDate() != null) {
            Global datum = new Global(new String[]{"Datum"});
            datum.setValue(dfctnmDatum.getDateObdsFromGerman());
            tnmGlobal.addGlobal(datum);
        }

        Global aGlobal = new Global(new String[]{"aSymbol"});
        aGlobal.setValue(chkcSymbolA.isSelected() ? "X" : "");
        tnmGlobal.addGlobal(aGlobal);

        // Same placeholder rule as in the pTNM save: a selected item containing "..." is not
        // written.
        tmp = cbcT.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global tTextGlobal = new Global(new String[]{"tText"});
            tTextGlobal.setValue(tmp);
            tnmGlobal.addGlobal(tTextGlobal);
        }

        tmp = cbcSymbol.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global mSymbolGlobal = new Global(new String[]{"mSymbol"});
            mSymbolGlobal.setValue(tmp);
            tnmGlobal.addGlobal(mSymbolGlobal);
        }

        tmp = cbcN.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global nTextGlobal = new Global(new String[]{"nText"});
            nTextGlobal.setValue(tmp);
            tnmGlobal.addGlobal(nTextGlobal);
        }

        tmp = cbcM.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global mTextGlobal = new Global(new String[]{"mText"});
            mTextGlobal.setValue(tmp);
            tnmGlobal.addGlobal(mTextGlobal);
        }

        tmp = cbcUiccStadium.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global uicc = new Global(new String[]{"UICCStadium"});
            uicc.setValue(tmp);
            tnmGlobal.addGlobal(uicc);
        }

        tmp = cbcSerumtumormarker.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            // Same colon rule as in the pTNM save: the part before the first colon is stored, and
            // a missing colon throws.
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global serumtumormarkerGlobal = new Global(new String[]{"Serumtumormarker"});
            serumtumormarkerGlobal.setValue(tmp);
            tnmGlobal.addGlobal(serumtumormarkerGlobal);
        }

        tmp = cbcPerineuralinvasion.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global perineuralinvasionGlobal = new Global(new String[]{"Perineuralinvasion"});
            perineuralinvasionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(perineuralinvasionGlobal);
        }

        tmp = cbcLymphgefaessinvasion.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global lymphgefaessinvasionGlobal = new Global(new String[]{"Lymphgefaessinvasion"});
            lymphgefaessinvasionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(lymphgefaessinvasionGlobal);
        }

        tmp = cbcVeneninvasion.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));

            Global veneninvasionGlobal = new Global(new String[]{"Veneninvasion"});
            veneninvasionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(veneninvasionGlobal);
        }

        tmp = cbcVersionTNM.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global versionGlobal = new Global(new String[]{"Version"});
            versionGlobal.setValue(tmp);
            tnmGlobal.addGlobal(versionGlobal);
        }

        tmp = cbcCpuPraefixT.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global cpuPraefixTGlobal = new Global(new String[]{"cpuPraefixT"});
            cpuPraefixTGlobal.setValue(tmp);
            tnmGlobal.addGlobal(cpuPraefixTGlobal);
        }

        tmp = cbcCpuPraefixN.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global cpuPraefixNGlobal = new Global(new String[]{"cpuPraefixN"});
            cpuPraefixNGlobal.setValue(tmp);
            tnmGlobal.addGlobal(cpuPraefixNGlobal);
        }

        tmp = cbcCpuPraefixM.getSelectedItem().toString();

        if (!tmp.contains("...")) {
            Global cpuPraefixMGlobal = new Global(new String[]{"cpuPraefixM"});
            cpuPraefixMGlobal.setValue(tmp);
            tnmGlobal.addGlobal(cpuPraefixMGlobal);
        }

        // Kill first, then write, so the stored cTNM node holds only the nodes built above.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "cTNM"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), tnmGlobal);

            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Any tnmTyp other than "short" selects the long form. This includes a value still empty after
     * loading, which also makes the next save try loading again.
     */
    private boolean savecTNM(final String lfdnr) {
        if (tnmTyp.isEmpty()) {
            loadConfigTNM();
        }

        return "short".equals(tnmTyp) ? savecTNMshort(lfdnr) : savecTNMlong(lfdnr);
    }

    private boolean savepTNM(final String lfdnr) {
        if (tnmTyp.isEmpty()) {
            loadConfigTNM();
        }

        return "short".equals(tnmTyp) ? savepTNMshort(lfdnr) : savepTNMlong(lfdnr);
    }

    /**
     * Short-form cTNM save from plain text fields. Unlike the long form, every node is written
     * even when its text is empty, so the stored node always has the full set of keys.
     */
    private boolean savecTNMshort(final String lfdnr) {
        if (dfctnmDatum.getDate() == null) {
            return true;
        }
        // ctnmID is read right after this call and becomes the ID node.
        determinecTNMID();

        String tmp = "";

        Globals tnmGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "cTNM"});

        Global id = new Global(new String[]{"ID"});
        id.setValue(ctnmID);
        tnmGlobal.addGlobal(id);

        if (dfctnmDatum.getDate() != null) {
            Global datum = new Global(new String[]{"Datum"});
            datum.setValue(dfctnmDatum.getDateObdsFromGerman());
            tnmGlobal.addGlobal(datum);
        }

        // In the short form, the a, r, y and m symbols are each stored as typed, with no "X"
        // mapping.
        Global aGlobal = new Global(new String[]{"aSymbol"});
        aGlobal.setValue(tfcASymbol.getText());
        tnmGlobal.addGlobal(aGlobal);

        Global rGlobal = new Global(new String[]{"rSymbol"});
        rGlobal.setValue(tfcRSymbol.getText());
        tnmGlobal.addGlobal(rGlobal);

        Global yGlobal = new Global(new String[]{"ySymbol"});
        yGlobal.setValue(tfcYSymbol.getText());
        tnmGlobal.addGlobal(yGlobal);

        Global mGlobal = new Global(new String[]{"mSymbol"});
        mGlobal.setValue(tfcMSymbol.getText());
        tnmGlobal.addGlobal(mGlobal);

        Global tTextGlobal = new Global(new String[]{"tText"});
        tTextGlobal.setValue(tfcT.getText());
        tnmGlobal.addGlobal(tTextGlobal);

        Global nTextGlobal = new Global(new String[]{"nText"});
        nTextGlobal.setValue(tfcN.getText());
        tnmGlobal.addGlobal(nTextGlobal);

        Global mTextGlobal = new Global(new String[]{"mText"});
        mTextGlobal.setValue(tfcM.getText());
        tnmGlobal.addGlobal(mTextGlobal);

        Global uicc = new Global(new String[]{"UICCStadium"});
        uicc.setValue(tfcStadium.getText());
        tnmGlobal.addGlobal(uicc);

        Global serumtumormarkerGlobal = new Global(new String[]{"Serumtumormarker"});
        serumtumormarkerGlobal.setValue(tfcSerumtumormarker.getText());
        tnmGlobal.addGlobal(serumtumormarkerGlobal);

        Global perineuralinvasionGlobal = new Global(new String[]{"Perineuralinvasion"});
        perineuralinvasionGlobal.setValue(tfcPerineuralinvasion.getText());
        tnmGlobal.addGlobal(perineuralinvasionGlobal);

        Global lymphgefaessinvasionGlobal = new Global(new String[]{"Lymphgefaessinvasion"});
        lymphgefaessinvasionGlobal.setValue(tfcLymphgefaessinvasion.getText());
        tnmGlobal.addGlobal(lymphgefaessinvasionGlobal);

        Global veneninvasionGlobal = new Global(new String[]{"Veneninvasion"});
        veneninvasionGlobal.setValue(tfcVeneninvasion.getText());
        tnmGlobal.addGlobal(veneninvasionGlobal);

        Global versionGlobal = new Global(new String[]{"Version"});
        versionGlobal.setValue(tfcTNMVersion.getText());
        tnmGlobal.addGlobal(versionGlobal);

        Global cpuPraefixTGlobal = new Global(new String[]{"cpuPraefixT"});
        cpuPraefixTGlobal.setValue(tfcCpuPraefixT.getText());
        tnmGlobal.addGlobal(cpuPraefixTGlobal);

        Global cpuPraefixNGlobal = new Global(new String[]{"cpuPraefixN"});
        cpuPraefixNGlobal.setValue(tfcCpuPraefixN.getText());
        tnmGlobal.addGlobal(cpuPraefixNGlobal);

        Global cpuPraefixMGlobal = new Global(new String[]{"cpuPraefixM"});
        cpuPraefixMGlobal.setValue(tfcCpuPraefixM.getText());
        tnmGlobal.addGlobal(cpuPraefixMGlobal);

        try {
            // The subscripts must match the Globals root above so the kill clears exactly the node
            // rewritten next.
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "cTNM"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), tnmGlobal);
            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Writes the Leistungszustand section. There is no early return, so this node is always killed
     * and rewritten, even when nothing is selected.
     */
    private boolean saveLeistungszustand(final String lfdnr) {
        String tmp = "";

        final Globals general = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Leistungszustand"});

        // An empty result means all obligatory fields are filled. Otherwise the result is stored
        // verbatim as the missing fields list.
        final String allInserted = checkObligatedFieldsLeistungzustand();

        Global missingFields = new Global(new String[]{"missing fields"});
        // "X" flags that at least one obligatory field is missing. The flag is empty when the list
        // is empty.
        tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        general.addGlobal(missingFields);

        Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        general.addGlobal(missingFieldsList);

        // The percentage node is written only when a button is selected. After the kill, an
        // unselected state therefore leaves no stored value.
        if (bgLeistungszustand.getSelection() != null) {
            tmp = bgLeistungszustand.getSelection().getActionCommand();

            // When a Leistungszustand button is selected, a classification must be selected too,
            // since getSelection is dereferenced directly.
            if ("Karnofsky".equals(bgClassification.getSelection().getActionCommand())) {
                // Karnofsky values get a trailing "%" unless they already contain one or are "U",
                // e.g. "80" becomes "80%". Values under any other classification are stored
                // unchanged.
                if (!(tmp.contains("%") || "U".equals(tmp))) {
                    tmp = tmp + "%";
                }
            }

            Global text = new Global(new String[]{"percentage"});
            text.setValue(tmp);
            general.addGlobal(text);
        }

        // Same order as the TNM saves: delete the node, then write the rebuilt one. Errors are
        // logged and reported as false.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Leistungszustand"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), general);
            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    public boolean saveWeitereKlassifikation(final String lfdnr) {
        try {
            //delete potential entries from former try
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "weitere Klassifikationen"});
            if (countWeitereKlassifikationen > 0) {
                // countWeitereKlassifikationen is the row count. It must not exceed the table's
                // visible rows, or the index conversion below fails.
                for (int i = 0; i < countWeitereKlassifikationen; i++) {
                    final Globals classificationGlobal = new Globals("KRMDATA", new String[]{"KRM",
                        String.valueOf(patientID), lfdnr, "weitere Klassifikationen", String.valueOf(i + 1)});

                    // Rows are numbered from 1 in the order the table currently shows them. The
                    // model index is only used to fetch the row object, so sorting the view
                    // changes the stored numbering.
                    final int selectedRowModel = tabWeitereKlassifikationen.convertRowIndexToModel(i);
                    final WeitereKlassifikationModel model = (WeitereKlassifikationModel) tabWeitereKlassifikationen.getModel().getValueAt(selectedRowModel, 0);

                    final Global datum = new Global(new String[]{"Datum"});
                    final String dateObds = DateUtility.convertToFormat(model.getDatum(), "yyyy-MM-dd");
                    // If the date cannot be converted to yyyy-MM-dd, the text as entered is stored
                    // rather than nothing.
                    datum.setValue(dateObds == null ? model.getDatum() : dateObds);
                    classificationGlobal.addGlobal(datum);

                    final Global genauigkeit = new Global(new String[]{"Genauigkeit"});
                    genauigkeit.setValue(model.getDatumGenauigkeit());
                    classificationGlobal.addGlobal(genauigkeit);

                    final Global name = new Global(new String[]{"Name"});
                    name.setValue(model.getKlassifikation());
                    classificationGlobal.addGlobal(name);

                    final Global stadium = new Global(new String[]{"Stadium"});
                    stadium.setValue(model.getStadium());
                    classificationGlobal.addGlobal(stadium);

                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), classificationGlobal);
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true;
    }

    public boolean save(final String meldungID, final String lfdnr) {

        boolean returnValue = false;

        // Both ids must be usable as global subscripts. Null, empty and the literal text "null"
        // (what String.valueOf gives for a null reference) are all rejected before anything is
        // written.
        if (meldungID == null || meldungID.isEmpty() || "null".equals(meldungID) || lfdnr == null || lfdnr.isEmpty() || "null".equals(lfdnr)) {
            return false;
        }

        returnValue = saveMeldung(meldungID, lfdnr);

        // "&=" on booleans does not short-circuit, so every save step still runs after an earlier
        // one failed. The result is true only if all of them succeeded, and a partial failure
        // leaves the other sections written.
        if ("Diagnose".equals(reportingType)) {
            returnValue &= saveDiagnose(lfdnr);
            returnValue &= saveLeistungszustand(lfdnr);
            returnValue &= savecTNM(lfdnr);
            returnValue &= savepTNM(lfdnr);
            returnValue &= saveModulGeneral(lfdnr);
            returnValue &= saveHistologie(lfdnr);
            returnValue &= saveDistantMetastases(lfdnr);
            returnValue &= savePredictions(lfdnr);
            returnValue &= saveGenetic(lfdnr);
        } else if ("Tod".equals(reportingType)) {
            returnValue &= saveTod(lfdnr);
        } else if ("Tumorkonferenz".equals(reportingType)) {
            returnValue &= saveTumorkonferenz(lfdnr);
        } else if ("OP".equals(reportingType)) {
            returnValue &= saveOperation(lfdnr);
            returnValue &= saveModulGeneral(lfdnr);
            returnValue &= saveKomplikationen(lfdnr);
            returnValue &= saveHistologie(lfdnr);
            returnValue &= savecTNM(lfdnr);
            returnValue &= saveGenetic(lfdnr);
        } else if ("Strahlentherapie".equals(reportingType)) {
            returnValue &= saveRadioTherapy(lfdnr);
            returnValue &= saveModulGeneral(lfdnr);
        } else if ("Verlauf".equals(reportingType)) {
            returnValue &= saveVerlauf(lfdnr);
            returnValue &= saveLeistungszustand(lfdnr);
            returnValue &= saveModulGeneral(lfdnr);
            returnValue &= saveHistologie(lfdnr);
            returnValue &= saveDistantMetastases(lfdnr);
            returnValue &= savecTNM(lfdnr);
            returnValue &= saveGenetic(lfdnr);
        } else if ("Systemische Therapie".equals(reportingType)) {
            returnValue &= saveSYST(lfdnr);
            returnValue &= saveModulGeneral(lfdnr);
        }

        // These optional tabs are saved after the type-specific sections and independently of
        // their result.
        if (showWeitereKlassifikation) {
            returnValue &= saveWeitereKlassifikation(lfdnr);
        }

        if (showModulMamma) {
            returnValue &= saveModulMamma(lfdnr);
        }
        if (showModulDarm) {
            returnValue &= saveModulDarm(lfdnr);
        }
        if (showModulMelanom) {
            returnValue &= saveModulMalignesMelanom(lfdnr);
        }
        if (showModulProstata) {
            returnValue &= saveModulProstata(lfdnr);
        }
        // The DKKR module is saved only for child patients and only for the Diagnose, OP and
        // Verlauf report types.
        if (isChild) {
            if ("Diagnose".equals(reportingType) || "OP".equals(reportingType) || "Verlauf".equals(reportingType)) {
                returnValue &= saveModulDKKR(lfdnr);
            }
        }

        return returnValue;
    }

    public boolean saveDistantMetastases(final String lfdnr) {
        try {
            //delete potential entries from former try
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Fernmetastasen"});
            // With no rows the method still succeeds, and the kill above has emptied the stored
            // list.
            if (countDistantMetastases > 0) {
                for (int i = 0; i < countDistantMetastases; i++) {
                    final Globals metastasesGlobal = new Globals("KRMDATA", new String[]{"KRM",
                        String.valueOf(patientID), lfdnr, "Fernmetastasen", String.valueOf(i + 1)});

                    final int selectedRowModel = tabDistantMetastases.convertRowIndexToModel(i);
                    final DistantMetastasesModel model = (DistantMetastasesModel) tabDistantMetastases.getModel().getValueAt(selectedRowModel, 0);

                    final Global datum = new Global(new String[]{"Diagnosedatum"});
                    final String dateObds = DateUtility.convertToFormat(model.getDatum(), "yyyy-MM-dd");
                    // Unlike the other classifications, there is no fallback here: an
                    // unconvertible date is stored as whatever convertToFormat returned.
                    datum.setValue(dateObds);
                    metastasesGlobal.addGlobal(datum);

                    final Global genauigkeit = new Global(new String[]{"Genauigkeit"});
                    genauigkeit.setValue(model.getGenauigkeit());
                    metastasesGlobal.addGlobal(genauigkeit);

                    final Global local = new Global(new String[]{"Lokalisation"});
                    local.setValue(model.getLokalisation());
                    metastasesGlobal.addGlobal(local);
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), metastasesGlobal);
                }
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true;
    }

    public boolean savePredictions(final String lfdnr) {
        try {
            //delete potential entries from former try
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "fruehere Tumorerkrankungen"});
            if (countPredictions > 0) {
                for (int i = 0; i < countPredictions; i++) {
                    final Globals predictionsGlobal = new Globals("KRMDATA", new String[]{"KRM",
                        String.valueOf(patientID), lfdnr, "fruehere Tumorerkrankungen", String.valueOf(i + 1)});

                    final int selectedRowModel = tabPredictions.convertRowIndexToModel(i);
                    final PredictionsModel model = (PredictionsModel) tabPredictions.getModel().getValueAt(selectedRowModel, 0);

                    final Global datum = new Global(new String[]{"Datum"});
                    // This date is stored as entered, without conversion to yyyy-MM-dd.
                    datum.setValue(model.getDatum());
                    predictionsGlobal.addGlobal(datum);

                    final Global icdCode = new Global(new String[]{"ICD-Code"});
                    icdCode.setValue(model.getICDCode());
                    predictionsGlobal.addGlobal(icdCode);

                    final Global name = new Global(new String[]{"Bezeichnung"});
                    name.setValue(model.getBezeichnung());
                    predictionsGlobal.addGlobal(name);

                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), predictionsGlobal);
                }
            }

        } catch (RemoteException | MumpsExecuteException ex) {
            final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true;
    }

    private boolean saveTumorkonferenz(final String lfdnr) {
        final Globals conferenceGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Tumorkonferenz"});
        determineKonferenzID();
        // A stored entry of "ID:$&" yields an empty ID. The conference is then not saved at all.
        if (tumorkonferenzID.isEmpty()) {
            final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: "
                    + "es konnte keine Tumorkonferenz-ID vergeben werden.";
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message);
            return false;
        }
        final String allInserted = checkObligatedFieldsTumorkonferenz();
        final Global missingFields = new Global(new String[]{"missing fields"});
        // The flag is "X" when at least one obligatory field is reported missing and empty
        // otherwise. The list itself is stored alongside.
        String tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        conferenceGlobal.addGlobal(missingFields);

        final Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        conferenceGlobal.addGlobal(missingFieldsList);

        final Global id = new Global(new String[]{"ID"});
        id.setValue(tumorkonferenzID);
        conferenceGlobal.addGlobal(id);

        if (dfTumorkonferenzDatum.getDate() != null) {
            final Global datum = new Global(new String[]{"Datum"});
            datum.setValue(dfTumorkonferenzDatum.getDateObdsFromGerman());
            conferenceGlobal.addGlobal(datum);
        }

        if (bgBeginnGenauigkeitTumorkonferenz.getSelection() != null) {
            final Global beginnGenauigkeit = new Global(new String[]{"Beginn Genauigkeit"});
            tmp = bgBeginnGenauigkeitTumorkonferenz.getSelection().getActionCommand();
            beginnGenauigkeit.setValue(tmp);
            conferenceGlobal.addGlobal(beginnGenauigkeit);
        }

        final Global meldeanlass = new Global(new String[]{"Meldeanlass"});
        tmp = cbTumorkonferenzMeldeanlass.getSelectedItem().toString();
        // The reporting reason is stored in lower case, whatever case the combo box shows.
        tmp = tmp.toLowerCase();
        meldeanlass.setValue(tmp);
        conferenceGlobal.addGlobal(meldeanlass);

        final Global specification = new Global(new String[]{"Typ"});
        tmp = cbTumorKonferenzTyp.getSelectedItem().toString();
        // Only entries of the form "<code>: <text>" are stored, and only the code before ": " is
        // kept, e.g. "AB: Beschreibung" gives "AB". Entries without a colon leave Typ unset.
        if (tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            specification.setValue(tmp);
            conferenceGlobal.addGlobal(specification);
        }

        final String konferenzen = getKonferenzListe();
        // The list is comma separated without trimming, so " AS" would not match. Each recognised
        // code becomes its own subscript marked "X". Unknown codes are ignored, and a repeated
        // code just writes the same subscript again.
        final String[] konferenzenArray = konferenzen.split(",");
        for (final String entry : konferenzenArray) {
            switch (entry) {
                case "AS": {
                    final Global globalAS = new Global(new String[]{"AS"});
                    globalAS.setValue("X");
                    conferenceGlobal.addGlobal(globalAS);
                    break;
                }
                case "CH": {
                    final Global globalCH = new Global(new String[]{"CH"});
                    globalCH.setValue("X");
                    conferenceGlobal.addGlobal(globalCH);
                    break;
                }
                case "HO": {
                    final Global globalHO = new Global(new String[]{"HO"});
                    globalHO.setValue("X");
                    conferenceGlobal.addGlobal(globalHO);
                    break;
                }
                case "IM": {
                    final Global globalIM = new Global(new String[]{"IM"});
                    globalIM.setValue("X");
                    conferenceGlobal.addGlobal(globalIM);
                    break;
                }
                case "ZS": {
                    final Global globalZS = new Global(new String[]{"ZS"});
                    globalZS.setValue("X");
                    conferenceGlobal.addGlobal(globalZS);
                    break;
                }
                case "SZ": {
                    final Global globalSZ = new Global(new String[]{"SZ"});
                    globalSZ.setValue("X");
                    conferenceGlobal.addGlobal(globalSZ);
                    break;
                }
                case "CI": {
                    final Global globalCI = new Global(new String[]{"CI"});
                    globalCI.setValue("X");
                    conferenceGlobal.addGlobal(globalCI);
                    break;
                }
                case "CZ": {
                    final Global globalCZ = new Global(new String[]{"CZ"});
                    globalCZ.setValue("X");
                    conferenceGlobal.addGlobal(globalCZ);
                    break;
                }
                case "CIZ": {
                    final Global globalCIZ = new Global(new String[]{"CIZ"});
                    globalCIZ.setValue("X");
                    conferenceGlobal.addGlobal(globalCIZ);
                    break;
                }
                case "IZ": {
                    final Global globalIZ = new Global(new String[]{"IZ"});
                    globalIZ.setValue("X");
                    conferenceGlobal.addGlobal(globalIZ);
                    break;
                }
                case "WW": {
                    final Global globalWW = new Global(new String[]{"WW"});
                    globalWW.setValue("X");
                    conferenceGlobal.addGlobal(globalWW);
                    break;
                }
                case "WS": {
                    final Global globalWS = new Global(new String[]{"WS"});
                    globalWS.setValue("X");
                    conferenceGlobal.addGlobal(globalWS);
                    break;
                }
                case "OP": {
                    final Global globalOP = new Global(new String[]{"OP"});
                    globalOP.setValue("X");
                    conferenceGlobal.addGlobal(globalOP);
                    break;
                }
                case "ST": {
                    final Global globalST = new Global(new String[]{"ST"});
                    globalST.setValue("X");
                    conferenceGlobal.addGlobal(globalST);
                    break;
                }
                case "SO": {
                    final Global globalSO = new Global(new String[]{"SO"});
                    globalSO.setValue("X");
                    conferenceGlobal.addGlobal(globalSO);
                    break;
                }
                case "KW": {
                    final Global globalKW = new Global(new String[]{"KW"});
                    globalKW.setValue("X");
                    conferenceGlobal.addGlobal(globalKW);
                    break;
                }
                default:
                    break;
            }
        }

        if (bgTumorkonferenz.getSelection() != null) {
            final Global deviationPatientRequest = new Global(new String[]{"Abweichung Patientenwunsch"});
            deviationPatientRequest.setValue(bgTumorkonferenz.getSelection().getActionCommand());
            conferenceGlobal.addGlobal(deviationPatientRequest);
        }

        // The old node is removed right before writing so that flags or fields unset in this save
        // do not survive from an earlier one.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Tumorkonferenz"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), conferenceGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        return true;
    }

    private boolean saveTod(final String lfdnr) {
        //einmaliger Eintrag fortlaufende Nummer, Sterbedatum,tumorbedingt, Abschluss-ID -> eine Ebene
        //mehrere Todesursachen, einmaliger Eintrag -> ICD Code -> zwei Ebenen
        final Globals deathGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Tod"});

        // Without a death date nothing is written and the call counts as a success. Any Tod node
        // stored earlier under this lfdnr stays untouched.
        if (dfSterbedatum.getDate() != null && !dfSterbedatum.getDate().isEmpty()) {
            final Global sterbedatumGlobal = new Global(new String[]{"Sterbedatum"});
            sterbedatumGlobal.setValue(dfSterbedatum.getDateObdsFromGerman());
            deathGlobal.addGlobal(sterbedatumGlobal);

            final String allInserted = checkObligatedFieldsTod();
            final Global missingFields = new Global(new String[]{"missing fields"});
            String tmp = allInserted.isEmpty() ? "" : "X";
            missingFields.setValue(tmp);
            deathGlobal.addGlobal(missingFields);

            final Global missingFieldsList = new Global(new String[]{"missing fields list"});
            missingFieldsList.setValue(allInserted);
            deathGlobal.addGlobal(missingFieldsList);

            if (bgTod.getSelection() != null) {
                final Global turmorelated = new Global(new String[]{"tumorbedingt"});
                turmorelated.setValue(bgTod.getSelection().getActionCommand());
                deathGlobal.addGlobal(turmorelated);
            }

            final Global completionID = new Global(new String[]{"Abschluss-ID"});
            completionID.setValue(tfAbschlussID.getText());
            deathGlobal.addGlobal(completionID);

            try {
                // Deleting the whole Tod node also removes the Todesursache rows stored beneath
                // it. The cause rows below must therefore be written only after this kill and set,
                // never before.
                evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Tod"});
                evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), deathGlobal);
            } catch (RemoteException | MumpsExecuteException ex) {
                final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                return false;
            }

            // Causes are numbered from 1 in table view order, like the other row lists. A failure
            // here leaves the main Tod entries and any earlier causes already written.
            if (countTodesursache > 0) {
                for (int i = 0; i < countTodesursache; i++) {

                    final Globals deathReasonGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID),
                        lfdnr, "Tod", "Todesursache", String.valueOf(i + 1)});

                    final int selectedRowModel = tabTodesursache.convertRowIndexToModel(i);
                    final TodesursacheModel model = (TodesursacheModel) tabTodesursache.getModel().getValueAt(selectedRowModel, 0);

                    final Global icdcode = new Global(new String[]{"ICD-Code"});
                    icdcode.setValue(model.getCode());
                    deathReasonGlobal.addGlobal(icdcode);

                    final Global versionGlobal = new Global(new String[]{"Version"});
                    versionGlobal.setValue(model.getVersion());
                    deathReasonGlobal.addGlobal(versionGlobal);

                    try {
                        evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), deathReasonGlobal);
                    } catch (RemoteException | MumpsExecuteException ex) {
                        final String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                        Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                        return false;
                    }
                }
            }
        } else {
            final String message = "Es gibt keine Daten für Todesmeldung.";
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.FINEST, message);
            return true;
        }
        return true;
    }

    /**
     * Reuses the ID stored with the existing conference so a re-save keeps the same identity,
     * otherwise creates a fresh UUID. The stored text holds "key:value" pairs ended by "$&". For
     * "Datum:x$&ID:abc$&" the first "ID:" starts the slice, it is cut at the next "$&", and "abc"
     * remains.
     */
    private void determineKonferenzID() {
        String tmp;
        final String values = existingValues.get("Tumorkonferenz");
        if (values != null && !values.isEmpty() && values.contains("ID:")) {
            tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            tumorkonferenzID = tmp;
        } else {
            tumorkonferenzID = UUID.randomUUID().toString();
        }
    }

    /**
     * Same "ID:<value>$&" parsing as for the conference, applied to the stored cTNM values; a new
     * UUID is used when none is found.
     */
    private void determinecTNMID() {
        String tmp;
        final String values = existingValues.get("cTNM");
        if (values != null && !values.isEmpty() && values.contains("ID:")) {
            tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            ctnmID = tmp;
        } else {
            ctnmID = UUID.randomUUID().toString();
        }
    }

    
    /**
     * Keeps the ID stored in the pTNM section, so a reopened record stays bound to the same pTNM
     * entry. Without one, a new random UUID is used. The first "ID:" in the string is taken, and a
     * "$&" must follow it or substring throws. Example: "ID:abc$&T:1$&" gives "abc".
     */
    private void determinepTNMID() {
        String values = existingValues.get("pTNM");

        if (values != null && !values.isEmpty() && values.contains("ID:")) {
            String tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            ptnmID = tmp;
        } else {
            ptnmID = UUID.randomUUID().toString();
        }
    }

    /**
     * Index 0 is the placeholder, so array positions do not match the code digits: position 3
     * holds code 4. getSelectedIndex matches stored text against this array, so order and wording
     * must match what was saved.
     */
    private String[] fillDiagnosesicherung() {
        String[] diagnosisConfirmationArray = new String[8];
        diagnosisConfirmationArray[0] = ComboBoxUtility.getInstance().getInitialString();
        diagnosisConfirmationArray[1] = "1: Klinisch ohne tumorspezifische Diagnostik (nur körperliche Untersuchung)";
        diagnosisConfirmationArray[2] = "2: Klinisch: Klinische Diagnose vor dem Sterbedatum durchgeführt";
        diagnosisConfirmationArray[3] = "4: Spezifische Tumormarker";
        diagnosisConfirmationArray[4] = "5: Zytologisch: Untersuchung von Zellen aus primären Lokalisationen";
        diagnosisConfirmationArray[5] = "6: Histologie einer Metastase.";
        diagnosisConfirmationArray[6] = "7: Histologische Untersuchung von Gewebe des Primärtumors.";
        diagnosisConfirmationArray[7] = "9: Unbekannt";

        return diagnosisConfirmationArray;
    }

    /**
     * The texts "GKV", "PKV" and "sonstige" are compared literally in
     * fillExistingValuesKrankenkasse. Renaming one here changes which fields get enabled there.
     */
    private String[] fillKasse() {
        String[] values = new String[4];
        values[0] = ComboBoxUtility.getInstance().getInitialString();
        values[1] = "GKV";
        values[2] = "PKV";
        values[3] = "sonstige";

        return values;
    }

    /**
     * On a remote or MUMPS failure the error is logged and "" is returned, so callers see an empty
     * field rather than an exception.
     */
    private String getVersichertennummer() {
        String returnValue = "";
        try {
            returnValue = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getVersichertennr^KRMDATA(" + patientID + ")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnValue;
    }

    private String getKrankenkasse() {
        String returnValue = "";
        try {
            returnValue = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getKassenname^KRMDATA(" + patientID + ")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnValue;
    }

    private String getIKNR() {
        String returnValue = "";
        try {
            returnValue = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getIKNR^KRMDATA(" + patientID + ")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        return returnValue;
    }

    private String[] fillOtherCodes() {
        String[] values = new String[6];
        values[0] = ComboBoxUtility.getInstance().getInitialString();
        values[1] = "970000011: Selbstzahler";
        values[2] = "970001001: Kostenträger ohne IK-Nummer (z.B. Gefängnisinsassen, ...)";
        values[3] = "970100001: Asylbewerber";
        values[4] = "970000022: Privatversichert, Kasse unbekannt";
        values[5] = "970000099: Keine Angabe zum Kostenträger";

        return values;
    }

    /**
     * HashMap gives no key order. cTNM and pTNM receive tfDiagnose's text as it is at that moment,
     * and only the "Meldung" section sets it. Keys not listed here are ignored.
     */
    private void fillExistingValues() {
        Set<String> keys = existingValues.keySet();

        for (String key : keys) {
            switch (key) {
                case "Meldung":
                    fillExistingValuesMeldung(existingValues.get(key));
                    break;
                case "Leistungszustand":
                    fillExistingValuesLeistungszustand(existingValues.get(key));
                    break;
                case "cTNM":
                    fillExistingValuescTNM(existingValues.get(key), tfDiagnose.getText());
                    break;
                case "pTNM":
                    fillExistingValuespTNM(existingValues.get(key), tfDiagnose.getText());
                    break;
                case "Grunddaten Diagnose":
                    fillExistingValuesDiagnose(existingValues.get(key));
                    break;
                case "Tod":
                    fillExistingValuesTod(existingValues.get(key));
                    break;
                case "Tumorkonferenz":
                    fillExistingValuesTumorkonferenz(existingValues.get(key));
                    break;
                case "OP":
                    fillExistingValuesOperation(existingValues.get(key));
                    // The OP fields are filled before the buttons are validated, so the validation
                    // sees the loaded state.
                    validateButtonsOperation();
                    break;
                case "ST":
                    fillExistingValuesRadiotherapy(existingValues.get(key));
                    // Radiotherapy and side effects are read from the same ST string. Validation
                    // runs only after both are filled.
                    fillExistingValuesSideEffects(existingValues.get(key));
                    validateButtonsRadiotherapy();
                    validateKindOfSideEffect();
                    validateButtonsSideEffect();
                    break;
                case "Verlauf":
                    fillExistingValuesVerlauf(existingValues.get(key));
                    break;
                case "Komplikationen":
                    fillExistingValuesKomplikationen(existingValues.get(key));
                    break;
                case "SYST":
                    fillExistingValuesSyst(existingValues.get(key));
                    // Side effects for SYST also come from the SYST string itself.
                    fillExistingValuesSideEffects(existingValues.get(key));
                    break;
                case "Histologie":
                    fillExistingValuesHistologie(existingValues.get(key));
                    break;
                case "ModulDKKR":
                    fillExistingValuesDKKR(existingValues.get(key));
                    break;
                case "ModuleAllgemein":
                    fillExistingValuesModulAllgemein(existingValues.get(key));
                    break;
                case "weitere Klassifikationen":
                    fillExistingValuesWeitereKlassifikationen(existingValues.get(key));
                    break;
                case "Fernmetastasen":
                    fillExistingValuesDistantMetastases(existingValues.get(key));
                    validateButtonsDistantMetastases();
                    break;
                case "fruehere Tumorerkrankungen":
                    fillExistingValuesPredictions(existingValues.get(key));
                    validateButtonsPredictions();
                    break;
                case "Genetik":
                    fillExistingValuesGenetic(existingValues.get(key));
                    validateButtonsGenetic();
                    break;
            }
        }

        // Fields may have been enabled, relabelled or re-selected above, so the layout and
        // painting are refreshed once after all sections.
        revalidate();
        repaint();
    }

    /**
     * Reads the insurance part of the Meldung string and sets which insurance fields are enabled
     * and required. Each key needs a "$&" after it, or substring throws.
     */
    private void fillExistingValuesKrankenkasse(String values) {

        if (values != null && !values.isEmpty() && values.contains("Kasse:")) {
            String tmp = values.substring(values.indexOf("Kasse:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Kasse:", "");
            // Surrounding spaces are trimmed so the text can match a fillKasse entry. Example:
            // "Kasse: GKV $&" selects "GKV".
            cbVersicherungsart.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(fillKasse(), tmp.trim())));
        }

        if (values != null && !values.isEmpty() && values.contains("IKNR:")) {
            String tmp = values.substring(values.indexOf("IKNR:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("IKNR:", "");
            tfIknr.setText(tmp.trim());
        }

        if (values != null && !values.isEmpty() && values.contains("KrankenkassenName:")) {
            String tmp = values.substring(values.indexOf("KrankenkassenName:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("KrankenkassenName:", "");
            tfKrankenkasse.setText(tmp.trim());
        }

        // The enabling below depends on the insurance type just selected. A red asterisk on a
        // label marks the field as required.
        String versicherungsart = cbVersicherungsart.getSelectedItem().toString();
        if (versicherungsart != null) {
            if ("sonstige".equals(versicherungsart)) {
                tfKrankenkasse.setEnabled(true);
                tfVersichertennummer.setEnabled(true);
                cbErsatzkode.setEnabled(true);
            } else {
                if ("GKV".equals(versicherungsart)) {
                    // This checks tfVersichertennummer before the stored number is written below.
                    // For a loaded record the field is therefore still empty here, or holds its
                    // earlier text.
                    if (tfKrankenkasse.getText().isEmpty()) {
                        lbKrankenkasse.setText("<html>Krankenkasse<span style='color:red'><b>*</b></span> :</html>");
                        tfKrankenkasse.setEditable(true);
                        tfKrankenkasse.setEnabled(true);
                    }
                    if (tfVersichertennummer.getText().isEmpty()) {
                        lbVersichertennummer.setText("<html>Versichertennummer<span style='color:red'><b>*</b></span> :</html>");
                        tfVersichertennummer.setEditable(true);
                        tfVersichertennummer.setEnabled(true);
                    }
                } else if ("PKV".equals(versicherungsart)) {
                    if (tfIknr.getText().isEmpty()) {
                        lbIknr.setText("<html>IK-Nummer<span style='color:red'><b>*</b></span> :</html>");
                        tfIknr.setEditable(true);
                        tfIknr.setEnabled(true);
                    }
                    lbVersichertennummer.setText("Versichertennummer: ");
                } else {
                    tfKrankenkasse.setEnabled(false);
                    tfVersichertennummer.setEnabled(false);
                }
                // The replacement code is only available for "sonstige".
                cbErsatzkode.setEnabled(false);
            }
        }

        // This runs after the enable/required decision above.
        if (values != null && !values.isEmpty() && values.contains("Versichertennummer:")) {
            String tmp = values.substring(values.indexOf("Versichertennummer:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Versichertennummer:", "");
            tfVersichertennummer.setText(tmp.trim());
        }

        if (values != null && !values.isEmpty() && values.contains("Ersatzkode:")) {
            String tmp = values.substring(values.indexOf("Ersatzkode:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Ersatzkode:", "");
            cbErsatzkode.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(fillOtherCodes(), tmp.trim())));
        }

        // setKasse runs last, so it sees every insurance field already loaded.
        setKasse();
    }

    /**
     * Reads the Meldung section. Diagnosis, morphology and side texts are kept untrimmed. Combo
     * values are trimmed before they are looked up.
     */
    private void fillExistingValuesMeldung(String values) {

        if (values != null && !values.isEmpty() && values.contains("Diagnose:")) {
            String tmp = values.substring(values.indexOf("Diagnose:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Diagnose:", "");
            tfDiagnose.setText(tmp);
        }

        if (values != null && !values.isEmpty() && values.contains("MorphologieCode:")) {
            String tmp = values.substring(values.indexOf("MorphologieCode:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("MorphologieCode:", "");
            tfMorphologieCode.setText(tmp);
        }

        if (values != null && !values.isEmpty() && values.contains("Seitenlokalisation:")) {
            String tmp = values.substring(values.indexOf("Seitenlokalisation:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Seitenlokalisation:", "");
            tfSeitenlokalisation.setText(tmp);
        }

        if (values != null && !values.isEmpty() && values.contains("Meldebegruendung:")) {
            String tmp = values.substring(values.indexOf("Meldebegruendung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Meldebegruendung:", "");
            cbMeldebegruendung.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(fillMeldebegruendung(), tmp.trim()));
        }

        // The reporter ID always comes from the current profile and is never read from the stored
        // string.
        tfMelderID.setText(profile.getName());

        // Some fields exist only for certain registries. Only KRNI reads the consent flag. KRNI
        // and KRSH share the NI reason list. Only KRNW reads the NW reason and the nationality.
        if (profile.getKrebsregister() != null && !profile.getKrebsregister().isEmpty()) {
            if ("KRNI".equals(profile.getKrebsregister()) && values != null && !values.isEmpty()
                    && values.contains("Einwilligung nicht meldepflichtig:")) {
                String tmp = values.substring(values.indexOf("Einwilligung nicht meldepflichtig:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Einwilligung nicht meldepflichtig:", "");
                cbMeldepflicht.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getJN(), tmp.trim())));
            }

            if (("KRNI".equals(profile.getKrebsregister()) || "KRSH".equals(profile.getKrebsregister()))
                    && values != null && !values.isEmpty()
                    && values.contains("Diagnoseanlass:")) {
                String tmp = values.substring(values.indexOf("Diagnoseanlass:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Diagnoseanlass:", "");
                cbDiagnoseAnlass.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(getDiagnoseAnlassNI(), tmp.trim())));
            }

            if ("KRNW".equals(profile.getKrebsregister())) {
                if (values != null && !values.isEmpty()
                        && values.contains("Diagnoseanlass NW:")) {
                    // "Diagnoseanlass NW:" is a separate key. "Diagnoseanlass:" does not match it,
                    // because the colon follows "anlass" directly.
                    String tmp = values.substring(values.indexOf("Diagnoseanlass NW:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Diagnoseanlass NW:", "");
                    cbDiagnoseAnlassNW.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(getDiagnoseAnlassNW(), tmp.trim())));
                }

                if (values != null && !values.isEmpty()
                        && values.contains("Staatsangehoerigkeit Deutsch:")) {
                    String tmp = values.substring(values.indexOf("Staatsangehoerigkeit Deutsch:"));
                    tmp = tmp.substring(0, tmp.indexOf("$&"));
                    tmp = tmp.replace("Staatsangehoerigkeit Deutsch:", "");
                    cbDeutsch.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getJNU(), tmp.trim())));
                }
            }

        }

        if (values != null && !values.isEmpty() && values.contains("Anmerkung:")) {
            String tmp = values.substring(values.indexOf("Anmerkung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Anmerkung:", "");
            tfAnmerkung.setText(tmp.trim());
        }

        if (values != null && !values.isEmpty() && values.contains("EigeneLeistung:")) {
            String tmp = values.substring(values.indexOf("EigeneLeistung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("EigeneLeistung:", "");
            setSelectedRadioButton(tmp, bgEigeneLeistung.getElements(), "Eigene Leistung");
        }

        if (values != null && !values.isEmpty() && values.contains("ZertifizierungsTyp:")) {
            String tmp = values.substring(values.indexOf("ZertifizierungsTyp:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ZertifizierungsTyp:", "");
            cbZertifizierung.setSelectedIndex((ComboBoxUtility.getInstance()
                    .getSelectedIndex(ComboBoxUtility.getInstance().fillZertifizierung(), tmp.trim())));
        }

        // Insurance data is stored inside the Meldung string, so it loads only when that section
        // is present.
        fillExistingValuesKrankenkasse(values);
    }

    /**
     * Texts are set untrimmed, keeping any spaces stored around them. Only the diagnosis
     * confirmation is trimmed for its lookup.
     */
    private void fillExistingValuesDiagnose(String values) {
        if (values != null && !values.isEmpty() && values.contains("Primaertumor Diagnosetext:")) {
            String tmp = values.substring(values.indexOf("Primaertumor Diagnosetext:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Primaertumor Diagnosetext:", "");
            taDiagnoseText.setText(tmp);
        }

        if (values != null && !values.isEmpty() && values.contains("Primaertumor Topographie ICD_O_CODE:")) {
            String tmp = values.substring(values.indexOf("Primaertumor Topographie ICD_O_CODE:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Primaertumor Topographie ICD_O_CODE:", "");
            tfIcdCode.setText(tmp);
        }

        if (values != null && !values.isEmpty() && values.contains("Primaertumor Topographie Freitext:")) {
            String tmp = values.substring(values.indexOf("Primaertumor Topographie Freitext:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Primaertumor Topographie Freitext:", "");
            taFreitext.setText(tmp);
        }

        if (values != null && !values.isEmpty() && values.contains("Diagnosesicherung:")) {
            String tmp = values.substring(values.indexOf("Diagnosesicherung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Diagnosesicherung:", "");
            // Matches against fillDiagnosesicherung, so the stored text must equal one of its
            // entries.
            cbDiagnosesicherung.setSelectedIndex((ComboBoxUtility.getInstance().getSelectedIndex(this.fillDiagnosesicherung(), tmp.trim())));
        }
    }

    /**
     * values must not be null. A "%" marks the Karnofsky scale and anything else means ECOG.
     * Example: "80%" selects Karnofsky and then the button "80"; "1" selects ECOG and then "1".
     */
    private void fillExistingValuesLeistungszustand(String values) {
        String value = values;

        if (values.contains("%")) {
            setSelectedRadioButton("Karnofsky", bgClassification.getElements(), "Leistungszustand");
            value = values.replace("%", "");
        } else {
            setSelectedRadioButton("ECOG", bgClassification.getElements(), "Leistungszustand");
        }
        // The scale is chosen and repaintPlLeistungszustand is run before the value is looked up
        // in bgLeistungszustand. Keep this order.
        repaintPlLeistungszustand();
        setSelectedRadioButton(value, bgLeistungszustand.getElements(), "Leistungszustand");
    }


    // <editor-fold defaultstate="collapsed" desc="fillExistingValues">
    private void fillExistingValuespTNM(String values, String diagnose) {
        // Fills the pTNM controls (tfp*, cbp*, dfptnmDatum) from a "key:value$&" string. Null or
        // empty input changes nothing. Keys that are missing leave their control untouched, so
        // earlier contents stay until overwritten.
        if (values != null && !values.isEmpty()) {

            // tnmTyp decides, for every key below, whether the raw text goes into a text field or
            // is matched against a list. It is loaded only while still empty, so the first call
            // pays for loadConfigTNM and later calls reuse it.
            if (this.tnmTyp.isEmpty()) {
                this.loadConfigTNM();
            }

            String tmp;
            if (values.contains("Datum:")) {
                // Each entry is read as key, value, then the "$&" terminator. The key is found by
                // its first occurrence anywhere in the string, the segment is cut at the next
                // "$&", and the key text is removed. For "Version:8$&tText:2a$&" the tText step
                // yields "tText:2a$&", then "tText:2a", then "2a". A key with no "$&" after it
                // makes substring(0, -1) throw StringIndexOutOfBoundsException. A repeated key
                // only ever yields its first value.
                tmp = values.substring(values.indexOf("Datum:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                // replace removes every occurrence of the key inside the segment, not only the
                // leading one, so a value that itself contains the key text loses that part too.
                tmp = tmp.replace("Datum:", "");
                this.dfptnmDatum.setDate(tmp);
            }
            if (values.contains("Version:")) {
                tmp = values.substring(values.indexOf("Version:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Version:", "");
                // Only the exact value "short" selects the text field layout. Any other tnmTyp,
                // including one still empty after loading, uses the combo boxes.
                if ("short".equals(this.tnmTyp)) {
                    this.tfpTNMVersion.setText(tmp);
                } else {
                    // Only the position found in the list is carried over to the combo box. That
                    // list must therefore hold the same items in the same order as the box's
                    // model. JComboBox.setSelectedIndex accepts -1 (clear the selection) up to
                    // size-1 and throws outside that range.
                    this.cbpVersionTNM.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillVersionTNM(), tmp));
                }
            }
            // The y and r symbols have no list variant and go into text fields in both layouts.
            if (values.contains("ySymbol:")) {
                tmp = values.substring(values.indexOf("ySymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("ySymbol:", "");
                this.tfpYSymbol.setText(tmp);
            }
            if (values.contains("aSymbol:")) {
                tmp = values.substring(values.indexOf("aSymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("aSymbol:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpASymbol.setText(tmp);
                } else {
                    // In the list layout the a symbol is a check box, ticked only for the exact
                    // value "X". Any other value, including an empty one, unticks it.
                    this.chkpSymbolA.setSelected("X".equals(tmp));
                }
            }
            if (values.contains("rSymbol:")) {
                tmp = values.substring(values.indexOf("rSymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("rSymbol:", "");
                this.tfpRSymbol.setText(tmp);
            }
            if (values.contains("mSymbol:")) {
                tmp = values.substring(values.indexOf("mSymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("mSymbol:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpMSymbol.setText(tmp);
                } else {
                    this.cbpSymbol.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillSymbol(), tmp));
                }
            }
            if (values.contains("cpuPraefixT:")) {
                tmp = values.substring(values.indexOf("cpuPraefixT:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("cpuPraefixT:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpCpuPraefixT.setText(tmp);
                } else {
                    this.cbpCpuPraefixT.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getCpuPraefix(), tmp));
                }
            }
            if (values.contains("cpuPraefixN:")) {
                tmp = values.substring(values.indexOf("cpuPraefixN:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("cpuPraefixN:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpCpuPraefixN.setText(tmp);
                } else {
                    this.cbpCpuPraefixN.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getCpuPraefix(), tmp));
                }
            }
            if (values.contains("cpuPraefixM:")) {
                tmp = values.substring(values.indexOf("cpuPraefixM:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("cpuPraefixM:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpCpuPraefixM.setText(tmp);
                } else {
                    this.cbpCpuPraefixM.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getCpuPraefix(), tmp));
                }
            }

            if (values.contains("tText:")) {
                tmp = values.substring(values.indexOf("tText:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("tText:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpT.setText(tmp);
                } else {
                    // The T, N and M choices depend on the diagnosis. The array built here from
                    // diagnose has to match the one used to fill cbpT, or the index points at a
                    // different entry.
                    String[] array = this.fillTValues(diagnose);
                    this.cbpT.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(array, tmp));
                }
            }
            if (values.contains("nText:")) {
                tmp = values.substring(values.indexOf("nText:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("nText:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpN.setText(tmp);
                } else {
                    this.cbpN.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(this.fillNValues(diagnose), tmp));
                }
            }
            if (values.contains("mText:")) {
                tmp = values.substring(values.indexOf("mText:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("mText:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpM.setText(tmp);
                } else {
                    this.cbpM.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(this.fillMValues(diagnose), tmp));
                }
            }
            if (values.contains("Lymphgefaessinvasion:")) {
                tmp = values.substring(values.indexOf("Lymphgefaessinvasion:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Lymphgefaessinvasion:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpLymphgefaessinvasion.setText(tmp);
                } else {
                    this.cbpLymphgefaessinvasion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getLymphgefaessinvasion(), tmp));
                }
            }
            if (values.contains("Veneninvasion:")) {
                tmp = values.substring(values.indexOf("Veneninvasion:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Veneninvasion:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpVeneninvasion.setText(tmp);
                } else {
                    this.cbpVeneninvasion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getVeneninvasion(), tmp));
                }
            }
            if (values.contains("Perineuralinvasion:")) {
                tmp = values.substring(values.indexOf("Perineuralinvasion:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Perineuralinvasion:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpPerineuralinvasion.setText(tmp);
                } else {
                    this.cbpPerineuralinvasion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getPerineuralinvasion(), tmp));
                }
            }
            if (values.contains("Serumtumormarker:")) {
                tmp = values.substring(values.indexOf("Serumtumormarker:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Serumtumormarker:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpSerumtumormarker.setText(tmp);
                } else {
                    this.cbpSerumtumormarker.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getSerumtumormarker(), tmp));
                }
            }
            if (values.contains("UICCStadium:")) {
                tmp = values.substring(values.indexOf("UICCStadium:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("UICCStadium:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfpStadium.setText(tmp);
                } else {
                    this.cbpUiccStadium.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillUICCStadium(), tmp));
                }
            }
        }
    }

    /**
     * Mirror of fillExistingValuespTNM for the cTNM controls (tfc*, cbc*, dfctnmDatum), with the
     * same key names, parsing and layout rules. Any change to the key format has to be made in
     * both methods.
     */
    private void fillExistingValuescTNM(String values, String diagnose) {
        if (values != null && !values.isEmpty()) {

            if (this.tnmTyp.isEmpty()) {
                this.loadConfigTNM();
            }

            String tmp;
            if (values.contains("Datum:")) {
                tmp = values.substring(values.indexOf("Datum:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Datum:", "");
                this.dfctnmDatum.setDate(tmp);
            }
            if (values.contains("Version:")) {
                tmp = values.substring(values.indexOf("Version:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Version:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcTNMVersion.setText(tmp);
                } else {
                    this.cbcVersionTNM.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillVersionTNM(), tmp));
                }
            }
            if (values.contains("ySymbol:")) {
                tmp = values.substring(values.indexOf("ySymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("ySymbol:", "");
                this.tfcYSymbol.setText(tmp);
            }
            if (values.contains("aSymbol:")) {
                tmp = values.substring(values.indexOf("aSymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("aSymbol:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcASymbol.setText(tmp);
                } else {
                    this.chkcSymbolA.setSelected("X".equals(tmp));
                }
            }
            if (values.contains("rSymbol:")) {
                tmp = values.substring(values.indexOf("rSymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("rSymbol:", "");
                this.tfcRSymbol.setText(tmp);
            }
            if (values.contains("mSymbol:")) {
                tmp = values.substring(values.indexOf("mSymbol:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("mSymbol:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcMSymbol.setText(tmp);
                } else {
                    this.cbcSymbol.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillSymbol(), tmp));
                }
            }
            if (values.contains("cpuPraefixT:")) {
                tmp = values.substring(values.indexOf("cpuPraefixT:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("cpuPraefixT:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcCpuPraefixT.setText(tmp);
                } else {
                    this.cbcCpuPraefixT.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getCpuPraefix(), tmp));
                }
            }
            if (values.contains("cpuPraefixN:")) {
                tmp = values.substring(values.indexOf("cpuPraefixN:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("cpuPraefixN:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcCpuPraefixN.setText(tmp);
                } else {
                    this.cbcCpuPraefixN.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getCpuPraefix(), tmp));
                }
            }
            if (values.contains("cpuPraefixM:")) {
                tmp = values.substring(values.indexOf("cpuPraefixM:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("cpuPraefixM:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcCpuPraefixM.setText(tmp);
                } else {
                    this.cbcCpuPraefixM.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getCpuPraefix(), tmp));
                }
            }
            if (values.contains("tText:")) {
                tmp = values.substring(values.indexOf("tText:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("tText:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcT.setText(tmp);
                } else {
                    // Same diagnosis dependency as for pTNM: fillTValues, fillNValues and
                    // fillMValues must get the same diagnose that was used to fill cbcT, cbcN and
                    // cbcM.
                    this.cbcT.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(this.fillTValues(diagnose), tmp));
                }
            }
            if (values.contains("nText:")) {
                tmp = values.substring(values.indexOf("nText:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("nText:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcN.setText(tmp);
                } else {
                    this.cbcN.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(this.fillNValues(diagnose), tmp));
                }
            }
            if (values.contains("mText:")) {
                tmp = values.substring(values.indexOf("mText:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("mText:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcM.setText(tmp);
                } else {
                    this.cbcM.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(this.fillMValues(diagnose), tmp));
                }
            }
            if (values.contains("Lymphgefaessinvasion:")) {
                tmp = values.substring(values.indexOf("Lymphgefaessinvasion:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Lymphgefaessinvasion:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcLymphgefaessinvasion.setText(tmp);
                } else {
                    this.cbcLymphgefaessinvasion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getLymphgefaessinvasion(), tmp));
                }
            }
            if (values.contains("Veneninvasion:")) {
                tmp = values.substring(values.indexOf("Veneninvasion:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Veneninvasion:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcVeneninvasion.setText(tmp);
                } else {
                    this.cbcVeneninvasion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getVeneninvasion(), tmp));
                }
            }
            if (values.contains("Perineuralinvasion:")) {
                tmp = values.substring(values.indexOf("Perineuralinvasion:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Perineuralinvasion:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcPerineuralinvasion.setText(tmp);
                } else {
                    this.cbcPerineuralinvasion.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getPerineuralinvasion(), tmp));
                }
            }
            if (values.contains("Serumtumormarker:")) {
                tmp = values.substring(values.indexOf("Serumtumormarker:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("Serumtumormarker:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcSerumtumormarker.setText(tmp);
                } else {
                    this.cbcSerumtumormarker.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().getSerumtumormarker(), tmp));
                }
            }
            if (values.contains("UICCStadium:")) {
                tmp = values.substring(values.indexOf("UICCStadium:"));
                tmp = tmp.substring(0, tmp.indexOf("$&"));
                tmp = tmp.replace("UICCStadium:", "");
                if ("short".equals(this.tnmTyp)) {
                    this.tfcStadium.setText(tmp);
                } else {
                    this.cbcUiccStadium.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillUICCStadium(), tmp));
                }
            }


        }
    }
    // </editor-fold>


    private boolean checkIk(String ikNr) {
        // Asks the server whether the IK number belongs to a sonstiger Kostentraeger. Returns true
        // only when the command prints exactly "1". Invalid input, server errors and every other
        // reply give false.
        EVAConnector evaConnector = evaClient.getEVAConnector();

        // the IK number goes unquoted into a MUMPS command, so only digits are passed on
        if (ikNr == null || !ikNr.matches("\\d+")) {
            return false;
        }

        // "W" writes the result of the extrinsic function to the output that executeCommand
        // returns. ikNr is inserted as a bare numeric argument, which is why it is restricted to
        // digits above.
        String command = "W $$isSonstigerKostentraeger^KRMDATA(" + ikNr + ")";
        String tmp = "";

        // On a RemoteException or MumpsExecuteException the error is only logged. tmp stays "" and
        // the method answers false instead of propagating the failure.
        try {
            tmp = evaConnector.executeCommand(evaClient.getUCI(), command);
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(OpsDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The reply is compared exactly, so "1" with surrounding whitespace or a line break counts
        // as false.
        if (!tmp.isEmpty() && "1".equals(tmp)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Sets the insurance type from the IK number prefix. Text of 3 or fewer characters leaves the
     * type and the fields unchanged. A "16" or "950" prefix selects index 2, and a "10" prefix
     * selects index 1 unless checkIk reports otherwise. Both lock the type combo and disable the
     * insured-number and health-insurance fields. Any other prefix selects index 3 and enables
     * those fields. The indices follow the order of the list from fillKasse().
     */
    private void setKasse() {
        String tmp = tfIknr.getText();
        // checkIk is called before the length check, so it also runs on empty or short text.
        boolean isSonstigerKostentraeger = checkIk(tmp);

        // With length > 3, both the two-character and three-character prefixes below are in range.
        // For example, "9501" matches "950" and "10xy" matches "10".
        if (!tmp.isEmpty() && tmp.length() > 3) {
            if ("16".equals(tmp.substring(0, 2)) || "950".equals(tmp.substring(0, 3))) {
                // setSelectedIndex fires the combo's action listener, so the label and field
                // states are reapplied for the type selected here.
                cbVersicherungsart.setSelectedIndex(2);
                cbVersicherungsart.setEnabled(false);

                tfVersichertennummer.setEnabled(false);
                tfKrankenkasse.setEnabled(false);
            } else if (("10".equals(tmp.substring(0, 2))) && !isSonstigerKostentraeger) {
                cbVersicherungsart.setSelectedIndex(1);
                cbVersicherungsart.setEnabled(false);

                tfVersichertennummer.setEnabled(false);
                tfKrankenkasse.setEnabled(false);
            } else {
                cbVersicherungsart.setSelectedIndex(3);

                tfVersichertennummer.setEnabled(true);
                tfKrankenkasse.setEnabled(true);
            }
        }
    }

    /**
     * Builds the performance-status section. ECOG is selected by default, and switching between
     * ECOG and Karnofsky rebuilds the score list.
     */
    private void fillPlLeistungszustand() {

        //für jeden jButton den aktualisierungsbefehl setzen
        //für ecog
        ecog0.setActionCommand("0");
        // Action commands hold the bare score apart from the display text: 0 to 4 for ECOG, 10 to
        // 100 for Karnofsky and U for unknown.
        ecog1.setActionCommand("1");
        ecog2.setActionCommand("2");
        ecog3.setActionCommand("3");
        ecog4.setActionCommand("4");
        unknown.setActionCommand("U");

        //für Karnofsky
        karnofsky10.setActionCommand("10");
        karnofsky20.setActionCommand("20");
        karnofsky30.setActionCommand("30");
        karnofsky40.setActionCommand("40");
        karnofsky50.setActionCommand("50");
        karnofsky60.setActionCommand("60");
        karnofsky70.setActionCommand("70");
        karnofsky80.setActionCommand("80");
        karnofsky90.setActionCommand("90");
        karnofsky100.setActionCommand("100");

        //für unknown Button
        unknown.setActionCommand("U");

        //Radiobuttons
        ecog.setActionCommand("ECOG");
        karnofsky.setActionCommand("Karnofsky");

        //Ecog und Karnofsky Button in ButtonGroup zusamenfügen
        bgClassification.add(ecog);
        bgClassification.add(karnofsky);

        //default Auswahl
        ecog.setSelected(true);

        // The selector buttons go into the first row of plSystem, with ECOG in column 0 and
        // Karnofsky in column 1.
        plSystem.add(ecog, Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plSystem.add(karnofsky, Misc.createGBC(1, 0, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        this.repaintPlLeistungszustand();

        //bei auswahl eines anderen systems wird der leistungszustand neu aufgebaut
        ecog.addActionListener((ActionEvent e) -> {
            // Each selector rebuilds the score list, so only the scale of the selected system is
            // shown.
            repaintPlLeistungszustand();
        });

        karnofsky.addActionListener((ActionEvent e) -> {
            repaintPlLeistungszustand();
        });

        repaintPlLeistungszustand();

    }

    private void fillPlHealthInsurance() {
        ComboBoxUtility.getInstance().fillComboBox(cbVersicherungsart, fillKasse());
        ComboBoxUtility.getInstance().fillComboBox(cbErsatzkode, fillOtherCodes());

        tfIknr.setText(getIKNR());
        tfVersichertennummer.setText(getVersichertennummer());
        tfKrankenkasse.setText(getKrankenkasse());

        cbErsatzkode.setMinimumSize(ReportDataForm.this.formTextfieldDimension);
        cbErsatzkode.setPreferredSize(ReportDataForm.this.formTextfieldDimension);

        // row advances once per label/field pair, so each pair gets its own grid row. The first
        // label uses 0 directly, which equals row at that point.
        int row = 0;
        this.plHealthInsurance.add(lbVersicherungsart, Misc.createGBC(0, 0,
                1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        this.plHealthInsurance.add(cbVersicherungsart, Misc.createGBC(1, row,
                -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));

        this.plHealthInsurance.add(lbIknr, Misc.createGBC(0, ++row,
                1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        this.plHealthInsurance.add(tfIknr, Misc.createGBC(1, row,
                -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));

        this.plHealthInsurance.add(lbKrankenkasse, Misc.createGBC(0, ++row,
                1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plHealthInsurance.add(tfKrankenkasse, Misc.createGBC(1, row,
                -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        this.plHealthInsurance.add(lbVersichertennummer, Misc.createGBC(0, ++row,
                1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plHealthInsurance.add(tfVersichertennummer, Misc.createGBC(1, row,
                -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        this.plHealthInsurance.add(lbErsatzkode, Misc.createGBC(0, ++row,
                1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plHealthInsurance.add(cbErsatzkode, Misc.createGBC(1, row,
                -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        this.plHealthInsurance.add(lbHinweis, Misc.createGBC(0, ++row,
                2, new Insets(mediumGap, mediumGap, mediumGap, mediumGap)));
        // The hint starts hidden and is shown only while "sonstige" is selected.
        this.lbHinweis.setVisible(false);

        // Keeps the form's required fields in step with the selected insurance type.
        cbVersicherungsart.addActionListener((ActionEvent e) -> {
            String tmp = cbVersicherungsart.getSelectedItem().toString();

            if (tmp != null) {
                // "sonstige" enables the substitute code and marks substitute code, health
                // insurance and insured number as required with a red asterisk. It also shows the
                // hint that explains which of them must be given.
                if ("sonstige".equals(tmp)) {
                    cbErsatzkode.setEnabled(true);

                    this.lbErsatzkode.setText("<html>Ersatzkode<span style='color:red'><b>*</b></span> :</html>");
                    this.lbKrankenkasse.setText("<html>Krankenkasse<span style='color:red'><b>*</b></span> :</html>");

                    tfKrankenkasse.setEditable(true);
                    tfKrankenkasse.setEnabled(true);

                    this.lbVersichertennummer.setText("<html>Versichertennummer<span style='color:red'><b>*</b></span> :</html>");

                    tfVersichertennummer.setEditable(true);
                    tfVersichertennummer.setEnabled(true);

                    this.lbHinweis.setVisible(true);
                } else {
                    // Any other type resets the substitute code to its first entry and disables
                    // it. The substitute-code label is restored to plain text.
                    cbErsatzkode.setSelectedIndex(0);
                    cbErsatzkode.setEnabled(false);

                    this.lbErsatzkode.setText("Ersatzkode: ");

                    this.lbHinweis.setVisible(false);

                    if ("GKV".equals(tmp)) {
                        // For GKV, only fields that are still empty are marked required and
                        // enabled. Filled fields keep their current enabled state.
                        if (tfKrankenkasse.getText().isEmpty()) {
                            this.lbKrankenkasse.setText("<html>Krankenkasse<span style='color:red'><b>*</b></span> :</html>");

                            tfKrankenkasse.setEditable(true);
                            tfKrankenkasse.setEnabled(true);
                        }

                        if (tfVersichertennummer.getText().isEmpty()) {
                            this.lbVersichertennummer.setText("<html>Versichertennummer<span style='color:red'><b>*</b></span> :</html>");

                            tfVersichertennummer.setEditable(true);
                            tfVersichertennummer.setEnabled(true);
                        }
                    }

                    if ("PKV".equals(tmp)) {
                        // For PKV, the IK number is marked required and enabled only while it is
                        // empty. The insured-number label is restored to plain text.
                        if (tfIknr.getText().isEmpty()) {
                            this.lbIknr.setText("<html>IK-Nummer<span style='color:red'><b>*</b></span> :</html>");

                            tfIknr.setEditable(true);
                            tfIknr.setEnabled(true);
                        }

                        this.lbVersichertennummer.setText("Versichertennummer: ");
                    }
                }
            }
        });

        // The IK field starts disabled. Only the PKV branch of the type listener enables it again,
        // and only while it is empty.
        tfIknr.setEnabled(false);
        // setKasse must run after the type listener is registered, so that the automatic selection
        // updates the labels, fields and hint.
        setKasse();
    }

    /**
     * Each code list starts with the common initial entry from ComboBoxUtility, followed by
     * entries in the form "code: text". Index 0 is therefore always that initial entry.
     */
    private String[] getIntentionSyst() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "K: kurativ", "P: palliativ", "S: Sonstiges", "X: fehlende Angabe"
        };
    }

    private String[] getKindOfTherapy() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "CH: Chemotherapie", "HO: Hormontherapie", "IM: Immun-/Antikörpertherapie",
            "ZS: zielgerichtete Substanzen", "CI: Chemo- + Immun-/Antikörpertherapie",
            "CZ: Chemotherapie + zielgerichtete Substanzen",
            "CIZ: Chemo- + Immun-/Antikörpertherapie + zielgerichtete Substanzen",
            "IZ: Immun-/Antikörpertherapie + zielgerichtete Substanzen",
            "SZ: Stammzelltransplantation (inkl. Knochenmarktransplantation)",
            "AS: Active Surveillance", "WS: Wait and see", "WW: Watchful Waiting", "SO: Sonstiges"
        };
    }

    private String[] getEndeGrundSyst() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "E: Reguläres Ende", "R: reguläres Ende mit Dosisreduktion", "W: reguläres Ende mit Substanzwechsel",
            "A: Abbruch wegen Nebenwirkungen", "P: Abbruch wegen Progress",
            "S: Abbruch aus sonstigen Gründen", "V: Patient verweigert weitere Therapie",
            "T: Patient verstorben", "U: unbekannt"
        };
    }

    private String[] getMeldeanlassV() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "Statusänderung", "Statusmeldung"
        };
    }

    private String[] getFernmetastasenTumorstatus() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "K: keine Fernmetastasen nachweisbar", "T: Fernmetastasen Residuen", "P: Fernmetastasen Progress",
            "N: Fernmetastasen No Change", "R: neu aufgetretene Fernmetastase(n) bzw. Metastasenrezidiv",
            "F: fraglicher Befund", "U: unbekannt", "X: fehlende Angabe"
        };
    }

    private String[] getGesamtbeurteilungV() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "V: Vollremission (complete remission, CR)", "T: Teilremission (partial remission, PR)",
            "K: keine Änderung (no change, NC)", "P: Progression", "D: divergentes Geschehen",
            "B: klinische Besserung des Zustandes, Kriterien für Teilremission jedoch nicht erfüllt (minimal response, MR",
            "R: Vollremission mit residualen Auffälligkeiten (CRr)", "Y: Rezidiv",
            "U: Beurteilung unmöglich", "X: fehlende Angaben"
        };
    }

    private String[] getLokTumorstatus() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "K: kein Tumor nachweisbar", "T: Tumorreste (Residualtumor)", "P: Tumorreste (Residualtumor) Progress",
            "N: Tumorreste (Residualtumor) No Change", "R: Lokalrezidiv",
            "F: fraglicher Befund", "U: unbekannt", "X: fehlende Angabe"
        };
    }

    private String[] getLymphknotenTumorstatus() {
        return new String[]
        {
            ComboBoxUtility.getInstance().getInitialString(),
            "K: kein Lymphknotenbefall nachweisbar", "T: bekannter Lymphknotenbefall Residuen", "P: bekannter Lymphknotenbefall Progress",
            "N: bekannter Lymphknotenbefall No Change", "R: neu aufgetretenes Lymphknotenrezidiv",
            "F: fraglicher Befund", "U: unbekannt", "X: fehlende Angabe"
        };
    }


    /** Füllt das Panel der Systemtherapie.
     */
    private void fillPlSyst() {
        /* Liste gefüllt mit Meldeanlassen */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbMeldeanlassSyst, getMeldeanlassST());
        /* Liste gefüllt mit Intention */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbIntentionSyst, getIntentionSyst());
        /* Liste gefüllt mit Stellung zur OP */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbStellungOP, getStellungOP());
        /* Liste gefüllt mit Therapiearten */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbKindOfTherapy, getKindOfTherapy());
        /* Liste gefüllt mit Grund */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbEndeGrundSyst, getEndeGrundSyst());

        int row = 0;

        // Widths are measured from sample strings in the current font, so the table grows with the
        // font size.
        int column1Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int column2Width = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxx ");

        JScrollPane substancesScrollPane = new JScrollPane(tabSubstances);
        substancesScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        substancesScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        tabSubstances.setModel(substancesTableModel);
        tabSubstances.getTableHeader().setReorderingAllowed(false);
        tabSubstances.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabSubstances.setDefaultRenderer(Object.class, new de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SubstancesTableCellRenderer());
        // The model must supply at least five columns, or getColumn throws.
        tabSubstances.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        tabSubstances.getColumnModel().getColumn(1).setPreferredWidth(column2Width);
        tabSubstances.getColumnModel().getColumn(2).setPreferredWidth(column2Width);
        tabSubstances.getColumnModel().getColumn(3).setPreferredWidth(column2Width);
        tabSubstances.getColumnModel().getColumn(4).setPreferredWidth(column2Width);
        // Raises the row height by half, so 16 pixels become 24.
        tabSubstances.setRowHeight((int) (tabSubstances.getRowHeight() * 1.5));
        tabSubstances.setSelectionBackground(de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider.GREEN_TITLE_COLOR);
        tabSubstances.setSelectionForeground(java.awt.Color.WHITE);
        tabSubstances.setPreferredScrollableViewportSize(null);

        // For example, with column1Width 60 and column2Width 110, the scroll pane is 60 + 5 × 110
        // = 610 pixels wide.
        int width = column1Width + (5 * column2Width);

        JPanel buttonSubstancesPanel = new JPanel(new GridBagLayout());
        buttonSubstancesPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        addSubstancesButton.addActionListener(e -> {

            // When no therapy type is selected, an empty string is passed, so the dialog never
            // receives null.
            String therapy = "";
            if( cbKindOfTherapy.getSelectedItem() != null) {
                therapy = cbKindOfTherapy.getSelectedItem().toString();
            }

            String newEntry = SubstanzenDialog.getInstance(evaClient).showDialog("", "", therapy);

            /* Substanz hinzufügen */
            addSubstance(true, newEntry);

        });

        removeSubstancesButton.addActionListener(e -> {
            int selectedRow = tabSubstances.getSelectedRow();
            // A negative index means no row is selected, so nothing is removed.
            if (selectedRow < 0) {
                return;
            }
            removeSubstance(selectedRow);
            // Disables delete once countSubstances reaches zero, so removeSubstance must keep the
            // count in step with the table.
            if (countSubstances == 0) {
                removeSubstancesButton.setEnabled(false);
            }
        });

        // Incrementing row before use puts the buttons in rows 1 and 2 of their own panel.
        buttonSubstancesPanel.add(addSubstancesButton, util.Misc.createGBC(0, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonSubstancesPanel.add(removeSubstancesButton, util.Misc.createGBC(0, ++row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        util.Misc.setComponentSize(substancesScrollPane, new Dimension(width, 150));

        if (tabSubstances.getRowCount() > 0) {
            tabSubstances.setRowSelectionInterval(0, 0);
        }

        // Resets the counter after the button panel, so the main grid starts at row 0.
        row = 0;
        plSyst.add(lbMeldeanlassSyst, util.Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(cbMeldeanlassSyst, util.Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        plSyst.add(lbIntentionSyst, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(cbIntentionSyst, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plSyst.add(lbStellungOP, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(cbStellungOP, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plSyst.add(lbKindOfTherapy, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(cbKindOfTherapy, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plSyst.add(lbDateBeginSyst, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        /* Begin mit Genauigkeit */
        JPanel plBeginn = new JPanel(new GridBagLayout());
        JRadioButton rbExakt = new JRadioButton("exakt");
        // The button group reports these action commands for the chosen precision, and "E" is
        // preselected.
        rbExakt.setActionCommand("E");
        JRadioButton rbTagGeschaetzt = new JRadioButton("Tag geschätzt");
        rbTagGeschaetzt.setActionCommand("T");
        bgBeginnGenauigkeitSyst.add(rbExakt);
        bgBeginnGenauigkeitSyst.add(rbTagGeschaetzt);
        rbExakt.setSelected(true);
        plBeginn.add(dfDateBeginSyst, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plBeginn.add(rbExakt, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(plBeginn, util.Misc.createGBC(1, row, 3, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        /* Ende mit Grund */
        JPanel plEnde = new JPanel(new GridBagLayout());
        plEnde.add(dfDateEndSyst, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plEnde.add(lbEndeGrundSyst, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plEnde.add(cbEndeGrundSyst, util.Misc.createGBC(2, 0, 2, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plSyst.add(lbDateEndSyst, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(plEnde, util.Misc.createGBC(1, row, 4, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plSyst.add(lbProtokoll, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(tfProtokoll, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plSyst.add(new JLabel("       "), util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        plSyst.add(new JLabel("<html><b>Substanzen</b></html>"), util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(buttonSubstancesPanel, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plSyst.add(substancesScrollPane, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plSyst.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
        plSyst.add(new JPanel(), util.Misc.createGBC(1, ++row, 1, -1));

        /* füge Labels zur validierung hinzu */
        obligatedLabelsList.addAll(Arrays.asList(lbMeldeanlassSyst, lbIntentionSyst, lbStellungOP, lbKindOfTherapy, lbDateBeginSyst));

        /* Listener für Behandlungsende */
        cbMeldeanlassSyst.addActionListener(e -> {
            // A null selection throws here.
            String tmp = cbMeldeanlassSyst.getSelectedItem().toString();

            String labeltextDatum = lbDateEndSyst.getText();
            String labeltextGrund = lbEndeGrundSyst.getText();

            // Choosing "behandlungsende", in any letter case, marks the end date and the reason
            // with a red asterisk as mandatory. Any other choice resets both labels to their plain
            // texts, which must stay equal to the field initialisers.
            if ("behandlungsende".equals(tmp.toLowerCase())) {
                labeltextDatum = labeltextDatum.replaceFirst(":", "");
                labeltextDatum = "<html>" + labeltextDatum + " <span style='color:red'><b>*</b></span> :</html>";

                labeltextGrund = labeltextGrund.replaceFirst(":", "");
                labeltextGrund = "<html>" + labeltextGrund + " <span style='color:red'><b>*</b></span> :</html>";

            } else {
                labeltextDatum = "Ende: ";
                labeltextGrund = "Grund: ";
            }

            lbDateEndSyst.setText(labeltextDatum);
            lbEndeGrundSyst.setText(labeltextGrund);
        });

        validateButtonsSubstances();

        // Layout is recomputed and repainted because the components are added to a panel that may
        // already be shown.
        revalidate();
        repaint();

    }

    /**
     * Builds the course panel and fills its combo boxes before laying them out.
     */
    private void fillPlVerlauf() {
        int row = 0;
        /* Liste gefüllt mit Meldeanlassen */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbMeldeanlassV, getMeldeanlassV());
        /* Liste gefüllt mit Fernmetastasenstatus */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbFernmetastasenTumorstatus, getFernmetastasenTumorstatus());
        /* Liste gefüllt mit Tumorstatus */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbGesamtbeurteilung, getGesamtbeurteilungV());
        /* Liste gefüllt mit lokalen Tumorstatus */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbLokTumorstatus, getLokTumorstatus());
        /* Liste gefüllt mit Lymphknotenstatus */
        de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility.getInstance().fillComboBox(cbLymphknotenTumorstatus, getLymphknotenTumorstatus());

        // Minimum and preferred size are set to the same dimension so the combo box keeps a fixed
        // width.
        cbGesamtbeurteilung.setMinimumSize(formTextfieldDimension);
        cbGesamtbeurteilung.setPreferredSize(formTextfieldDimension);
        // durch setzen des Strings in cbGesamtBeurteilung wird cbMeldeanlassV gesetzt
        cbGesamtbeurteilung.addActionListener(e -> {
            // A null selection throws here. Entries containing "..." leave the report reason
            // untouched. Otherwise indices 2 and 1 of cbMeldeanlassV depend on the order of
            // getMeldeanlassV, so reordering that list changes which reason is chosen.
            String tmp = cbGesamtbeurteilung.getSelectedItem().toString();
            if (!tmp.contains("...")) {
                if (tmp.startsWith("V")) {
                    cbMeldeanlassV.setSelectedIndex(2);
                } else {
                    cbMeldeanlassV.setSelectedIndex(1);
                }
            }
        });

        plVerlauf.add(lbDateUntersuchung, util.Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plVerlauf.add(dfDateUntersuchung, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plVerlauf.add(lbGesamtbeurteilung, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plVerlauf.add(cbGesamtbeurteilung, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plVerlauf.add(lbLokTumorstatus, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plVerlauf.add(cbLokTumorstatus, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plVerlauf.add(lbLymphknotenTumorstatus, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plVerlauf.add(cbLymphknotenTumorstatus, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plVerlauf.add(lbFernmetastasenTumorstatus, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plVerlauf.add(cbFernmetastasenTumorstatus, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        // The report reason comes last and gets the larger top gap.
        plVerlauf.add(lbMeldeanlassV, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plVerlauf.add(cbMeldeanlassV, util.Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        // Report reason, examination date and overall assessment are mandatory.
        obligatedLabelsList.addAll(Arrays.asList(lbMeldeanlassV, lbDateUntersuchung, lbGesamtbeurteilung));

        revalidate();
        repaint();
    }

    /** Entscheidet welches Modul angezeigt werden soll.
     * @param diagnose Diagnosecode
     */
    private void checkModule(String diagnose) {
        // The diagnosis code must have at least three characters, or this line throws; a null code
        // throws as well. Shorter prefixes stay empty, so "C61" gives d3 "C61", d4 "" and d5 ""
        // and can match only three-character rules, while "C50.1" gives "C50", "C50." and "C50.1".
        String d3 = diagnose.substring(0, 3);
        String d4 = "";
        String d5 = "";
        if (diagnose.length() >= 4) {
            d4 = diagnose.substring(0, 4);
        }
        if (diagnose.length() >= 5) {
            d5 = diagnose.substring(0, 5);
        }
        showModulMamma = false;
        showModulProstata = false;
        showModulDarm = false;
        showModulMelanom = false;

        // The four-character Mamma prefix includes the dot, so a bare "C50" matches no module. The
        // branches are tested in order, and only the first match loads a module.
        if ("C50.".equals(d4) || "D05.".equals(d4)) { // C50., D05. Mamma
            fillPlModulMamma();
            if (existingValues.containsKey("ModulMamma")) {
                fillExistingValuesModulMamma(existingValues.get("ModulMamma"));
            }
            // Modul Mamma nur bei Diagnose, OP und Verlauf
            switch (reportingType) {
                case "Diagnose", "OP", "Verlauf" -> showModulMamma = true;
                default -> showModulMamma = false;
            }
            repaintPlModule();
        } else if ("C18".equals(d3) || "C19".equals(d3) || "C20".equals(d3) || "D01.0".equals(d5) || "D01.1".equals(d5) || "D01.2".equals(d5)) { // C18 - C20, D01.0/1/2 Dick/Enddarm
            fillPlModulDarm();
            if (existingValues.containsKey("ModulDarm")) {
                fillExistingValuesModulDarm(existingValues.get("ModulDarm"));
            }
            // Modul Darm nur bei Diagnose, OP und Verlauf
            switch (reportingType) {
                case "Diagnose", "OP", "Verlauf" -> showModulDarm = true;
                default -> showModulDarm = false;
            }
            repaintPlModule();
        } else if ("C43".equals(d3) || "D03".equals(d3)) { // C43, D03 Melanom
            fillPlModulMalignesMelanom();
            if (existingValues.containsKey("ModulMalignesMelanom")) {
                fillExistingValuesModulMalignesMelanom(existingValues.get("ModulMalignesMelanom"));
            }
            // Modul Melanom nur bei Diagnose, OP und Verlauf
            switch (reportingType) {
                case "Diagnose", "OP", "Verlauf" -> showModulMelanom = true;
                default -> showModulMelanom = false;
            }
            repaintPlModule();
        } else if ("C61".equals(d3) || "D07.5".equals(d5) || "D40.0".equals(d5)) { // C61, D07.5, D40.0 Prostata
            fillPlModulProstata();
            if (existingValues.containsKey("ModulProstata")) {
                fillExistingValuesModulProstata(existingValues.get("ModulProstata"));
            }
            // Modul Prostata nur bei Diagnose, OP und Verlauf
            switch (reportingType) {
                case "Diagnose", "OP", "Verlauf" -> showModulProstata = true;
                default -> showModulProstata = false;
            }
            repaintPlModule();
        }
    }

    /**
     * Saves the entered data concerning the Bowel cancer module to the
     * database.
     * @param lfdnr The running number under which the data are stored.
     * @return True if successful, else false.
     */
    public boolean saveModulDarm(String lfdnr) {
        String tmp = "";
        Globals intestineGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulDarm"});

        if (!tfRektumAbstandAnokutanlinie.getText().isEmpty()) {
            Global anokutanlinie = new Global(new String[]{"Rektum Abstand Anokutanlinie"});
            anokutanlinie.setValue(tfRektumAbstandAnokutanlinie.getText());
            intestineGlobal.addGlobal(anokutanlinie);
        }
        if (!tfRektumAbstandAboralerResektionsrand.getText().isEmpty()) {
            Global resektionsrand = new Global(new String[]{"Rektum Abstand aboraler Resektionsrand"});
            resektionsrand.setValue(tfRektumAbstandAboralerResektionsrand.getText());
            intestineGlobal.addGlobal(resektionsrand);
        }
        if (!tfRektumAbstandCircResektionsebene.getText().isEmpty()) {
            Global resektionsebene = new Global(new String[]{"Rektum Abstand circ Resektionsebene"});
            resektionsebene.setValue(tfRektumAbstandCircResektionsebene.getText());
            intestineGlobal.addGlobal(resektionsebene);
        }
        if (!tfRektumMRTDuennschichtAngabemesorektaleFaszie.getText().isEmpty()) {
            Global faszie = new Global(new String[]{"Rektum MRT Duennschicht Angabe mesorektale Faszie"});
            faszie.setValue(tfRektumMRTDuennschichtAngabemesorektaleFaszie.getText());
            intestineGlobal.addGlobal(faszie);
        }

        Global anastomoseninsuffizienzGlobal = new Global(new String[]{"Grad Rektum Anastomoseninsuffizienz"});
        // Combo entries have the form "CODE: label", and only the text before the first colon is
        // stored. For example "2: label" is stored as "2". An entry without a colon writes
        // nothing, so the kill above leaves the field absent.
        tmp = cbGradRektumAnastomoseninsuffizienz.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            anastomoseninsuffizienzGlobal.setValue(tmp);
            intestineGlobal.addGlobal(anastomoseninsuffizienzGlobal);
        }

        Global stomapositionGlobal = new Global(new String[]{"Rektum Anzeichnung Stomaposition"});
        tmp = cbRektumAnzeichnungStomaposition.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            stomapositionGlobal.setValue(tmp);
            intestineGlobal.addGlobal(stomapositionGlobal);
        }

        Global eingriffGlobal = new Global(new String[]{"Eingriff"});
        tmp = cbArtEingriff.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            eingriffGlobal.setValue(tmp);
            intestineGlobal.addGlobal(eingriffGlobal);
        }

        Global qualitaetTMEGlobal = new Global(new String[]{"Rektum Qualitaet TME"});
        tmp = cbRektumQualitaetTME.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            qualitaetTMEGlobal.setValue(tmp);
            intestineGlobal.addGlobal(qualitaetTMEGlobal);
        }

        Global asaGlobal = new Global(new String[]{"ASA"});
        tmp = cbASA.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            asaGlobal.setValue(tmp);
            intestineGlobal.addGlobal(asaGlobal);
        }

        Global rASMutationGlobal = new Global(new String[]{"RAS Mutation"});
        tmp = cbRASMutation.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            rASMutationGlobal.setValue(tmp);
            intestineGlobal.addGlobal(rASMutationGlobal);
        }

        // The module node is killed before it is written because empty fields and combos without a
        // code are never added. Without the kill, values that were cleared in the form would stay
        // stored from an earlier save. If the kill succeeds and setGlobals then fails, the node is
        // left empty and false is returned.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulDarm"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), intestineGlobal);
            return true;

        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Saves the entered data concerning the Melanoma module to the
     * database.
     * @param lfdnr The running number under which the data are stored.
     * @return True if successful, else false.
     */
    public boolean saveModulMalignesMelanom(String lfdnr) {
        String tmp = "";
        Globals maligMelGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulMalignesMelanom"});

        if (!tfSicherheitsabstandPrimaertumor.getText().isEmpty()) {
            Global sicherheitsabstand = new Global(new String[]{"Sicherheitsabstand Primaertumor"});
            sicherheitsabstand.setValue(tfSicherheitsabstandPrimaertumor.getText());
            maligMelGlobal.addGlobal(sicherheitsabstand);
        }

        // The thickness is stored with a decimal point and a leading digit. "1,5" becomes "1.5",
        // and ",8" becomes ".8" and then "0.8". Other text fields are stored exactly as typed.
        if (!tfTumordicke.getText().isEmpty()) {
            Global dicke = new Global(new String[]{"Tumordicke"});
            tmp = tfTumordicke.getText();
            tmp = tmp.replace(",", ".");
            if (tmp.startsWith(".")) {
                tmp = "0" + tmp;
            }
            dicke.setValue(tmp);
            maligMelGlobal.addGlobal(dicke);
        }

        if (!tfLDH.getText().isEmpty()) {
            Global ldhWert = new Global(new String[]{"LDH"});
            ldhWert.setValue(tfLDH.getText());
            maligMelGlobal.addGlobal(ldhWert);
        }


        Global ulzerationGlobal = new Global(new String[]{"Ulzeration"});
        tmp = cbUlzeration.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            ulzerationGlobal.setValue(tmp);
            maligMelGlobal.addGlobal(ulzerationGlobal);
        }

        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulMalignesMelanom"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), maligMelGlobal);
            return true;

        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Saves the entered data concerning the Prostate cancer module to the
     * database.
     * @param lfdnr The running number under which the data are stored.
     * @return True if successful, else false.
     */
    public boolean saveModulProstata(String lfdnr) {
        String tmp = "";
        Globals prostateGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulProstata"});

        if (!tfCaBefallStanze.getText().isEmpty()) {
            Global befallStanze = new Global(new String[]{"caBefallStanze"});
            befallStanze.setValue(tfCaBefallStanze.getText());
            prostateGlobal.addGlobal(befallStanze);
        }
        if (!tfAnzahlPosStanzen.getText().isEmpty()) {
            Global anzahlPos = new Global(new String[]{"AnzahlPositivStanzen"});
            anzahlPos.setValue(tfAnzahlPosStanzen.getText());
            prostateGlobal.addGlobal(anzahlPos);
        }
        if (!tfPsa.getText().isEmpty()) {
            Global psaWert = new Global(new String[]{"PSA"});
            psaWert.setValue(tfPsa.getText());
            prostateGlobal.addGlobal(psaWert);
        }
        if (!tfAnzahlStanzen.getText().isEmpty()) {
            Global anzStanzen = new Global(new String[]{"AnzahlStanzen"});
            anzStanzen.setValue(tfAnzahlStanzen.getText());
            prostateGlobal.addGlobal(anzStanzen);
        }

        Global komplikationen = new Global(new String[]{"Komplikationen Post-OP"});
        tmp = cbKomplPostOP.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            komplikationen.setValue(tmp);
            prostateGlobal.addGlobal(komplikationen);
        }

        Global anlass = new Global(new String[]{"Anlass Gleason-Score"});
        tmp = cbAnlassGleasonScore.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            anlass.setValue(tmp);
            prostateGlobal.addGlobal(anlass);
        }

        // Unlike the other combos, the two grade combos and this Gleason result combo store their
        // full item text, not a code cut at the colon. Any non-null item is written.
        Global ergebnis = new Global(new String[]{"Ergebnis Gleason-Score"});
        tmp = cbErgebnisGleasonScore.getSelectedItem().toString();
        if (tmp != null) {
            ergebnis.setValue(tmp);
            prostateGlobal.addGlobal(ergebnis);
        }

        Global sekundaer = new Global(new String[]{"Grad Sekundaer"});
        tmp = cbGradSekundaer.getSelectedItem().toString();
        if (tmp != null) {
            sekundaer.setValue(tmp);
            prostateGlobal.addGlobal(sekundaer);
        }

        Global primaer = new Global(new String[]{"Grad Primaer"});
        tmp = cbGradPrimaer.getSelectedItem().toString();
        if (tmp != null) {
            primaer.setValue(tmp);
            prostateGlobal.addGlobal(primaer);
        }

        // A date field whose text contains " 01.01.2000 " (with the surrounding spaces) counts as
        // not entered and is not written. Otherwise the German-format date is converted by
        // getDateObdsFromGerman before storing.
        if (dfDatumPSA.getDate() != null && !dfDatumPSA.getDate().contains(" 01.01.2000 ")) {
            Global datum1 = new Global(new String[]{"Datum PSA"});
            datum1.setValue(dfDatumPSA.getDateObdsFromGerman());
            prostateGlobal.addGlobal(datum1);
        }

        if (dfDatumStanzen.getDate() != null && !dfDatumStanzen.getDate().contains(" 01.01.2000 ")) {
            Global datum2 = new Global(new String[]{"Datum Stanzen"});
            datum2.setValue(dfDatumStanzen.getDateObdsFromGerman());
            prostateGlobal.addGlobal(datum2);
        }


        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulProstata"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), prostateGlobal);
            return true;

        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Saves the entered data concerning the breast cancer module to the
     * database.
     * @param lfdnr The running number under which the data are stored.
     * @return True if successful, else false.
     */
    public boolean saveModulMamma(String lfdnr) {
        String tmp = "";
        Globals mammaGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulMamma"});


        // Only this combo is checked for a null selection before toString is called. The other
        // combos are expected to always have a selected item.
        if (cbMenopausestatus.getSelectedItem() != null) {
            Global menopause = new Global(new String[]{"Menopausestatus"});
            tmp = cbMenopausestatus.getSelectedItem().toString();
            if (tmp != null && tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(":"));
                menopause.setValue(tmp);
                mammaGlobal.addGlobal(menopause);
            }
        }

        Global her2neu = new Global(new String[]{"Her2neuStatus"});
        tmp = cbHer2neuStatus.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            her2neu.setValue(tmp);
            mammaGlobal.addGlobal(her2neu);
        }

        Global drahtmarkierung = new Global(new String[]{"PraeopDrahtmarkierung"});
        tmp = cbPraeopDrahtmarkierung.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            drahtmarkierung.setValue(tmp);
            mammaGlobal.addGlobal(drahtmarkierung);
        }

        Global praeparatkontrolle = new Global(new String[]{"IntraopPraeparatkontrolle"});
        tmp = cbIntraopPraeparatkontrolle.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            praeparatkontrolle.setValue(tmp);
            mammaGlobal.addGlobal(praeparatkontrolle);
        }

        Global progesteron = new Global(new String[]{"RezeptorstatusProgesteron"});
        tmp = cbRezeptorstatusProgesteron.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            progesteron.setValue(tmp);
            mammaGlobal.addGlobal(progesteron);
        }

        Global oestrogen = new Global(new String[]{"RezeptorstatusOestrogen"});
        tmp = cbRezeptorstatusOestrogen.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            oestrogen.setValue(tmp);
            mammaGlobal.addGlobal(oestrogen);
        }


        if (!tfTumorgroesseDCIS.getText().isEmpty()) {
            Global dcis = new Global(new String[]{"TumorgroesseDCIS"});
            dcis.setValue(tfTumorgroesseDCIS.getText());
            mammaGlobal.addGlobal(dcis);
        }
        if (!tfTumorgroesseInvasiv.getText().isEmpty()) {
            Global invasiv = new Global(new String[]{"TumorgroesseInvasiv"});
            invasiv.setValue(tfTumorgroesseInvasiv.getText());
            mammaGlobal.addGlobal(invasiv);
        }

        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulMamma"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), mammaGlobal);
            return true;

        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    /**
     * Removes a complication from the table list of complications.
     * @param selectedRow Index of the selected row whose entry has to be
     * removed.
     */
    private void removeKomplikation(int selectedRow) {

        // Counter and row count are changed together to keep countComplication equal to the number
        // of rows. selectedRow is passed straight to the table model, so it must already be a
        // model index, not a view index.
        countComplication--;
        komplikationTableModel.removeRow(selectedRow);

        revalidate();
        repaint();
    }

    /**
     * Adds a new complication with the defined key to the table list of
     * complications.
     * @param resetFocus Indicates whether focus has to be reset or not.
     * @param value The key of the new complication.
     */
    private void addKomplikation(boolean resetFocus, String value) {

        // A null or empty value adds no row and leaves the counter unchanged. The button state and
        // the repaint still run.
        if (value != null && !value.isEmpty()) {
            countComplication++;

            // The entry is built as "<counter>||<value> " and must split into exactly five parts,
            // so value has to carry three "||" separators. The trailing space keeps a final empty
            // field, because String.split drops trailing empty strings. Example: counter 3 and
            // value "A||B||C||" give "3||A||B||C|| ", which splits into "3","A","B","C"," ".
            // Without the space it would be four parts and no row would be added.
            String tmp = countComplication + "||"
                    + value + " ";

            // "||" is first turned into "$&" and then split with an escaped regex. Splitting
            // directly on "||" as a regex would match the empty string instead.
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");

            if (entry.length == 5) {
                KomplikationModel model = new KomplikationModel(entry);
                // The same model object fills all four columns. saveKomplikationen reads it back
                // from column 0.
                komplikationTableModel.addRow(new Object[]{model, model, model, model});
            }
        }

        validateButtonsKomplikation();

        revalidate();
        repaint();
    }

    /**
     * Saves the entered data concerning the complications module to the
     * database.
     * @param lfdnr The running number under which the data are stored.
     * @return True if successful, else false.
     */
    public boolean saveKomplikationen(String lfdnr) {
        Globals complicationsGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Komplikationen"});

        // checkObligatedFieldsKomplikationen returns the list of missing obligatory fields, or an
        // empty string if none are missing. The flag below is "X" when the list is non-empty and
        // "" otherwise. Both the flag and the list are always written, even when empty.
        String allInserted = checkObligatedFieldsKomplikationen();

        Global missingFields = new Global(new String[]{"missing fields"});
        String tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        complicationsGlobal.addGlobal(missingFields);

        Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        complicationsGlobal.addGlobal(missingFieldsList);

        Global complication = new Global(new String[]{"Komplikation vorhanden"});
        // Items containing "..." are not written. Any other item is cut to its code before the
        // first colon.
        tmp = cbKomplikation.getSelectedItem().toString();
        if (!tmp.contains("...")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            complication.setValue(tmp);
            complicationsGlobal.addGlobal(complication);
        }

        // Complication rows are written only when the stored code is "J" and at least one row
        // exists. With any other code, the kill below removes previously saved rows.
        if ("J".equals(complication.getValue()) && countComplication > 0) {
            KomplikationModel model;
            Global abbreviation;
            Global icdCode;
            Global versionGlobal;

            for (int i = 0; i < countComplication; i++) {
                // Rows are taken in the table's displayed order and converted to model indices.
                // The stored numbering 1..n therefore follows the current sort of tabKomplikation,
                // not the insertion order.
                int selectedRowModel = tabKomplikation.convertRowIndexToModel(i);
                model = (KomplikationModel) tabKomplikation.getModel().getValueAt(selectedRowModel, 0);

                // Each row gets the subscripts (n,"Kuerzel"), (n,"ICD-Code") and (n,"Version"),
                // with n starting at 1.
                abbreviation = new Global(new String[]{String.valueOf(i + 1), "Kuerzel"});
                abbreviation.setValue(model.getKuerzel());
                complicationsGlobal.addGlobal(abbreviation);

                icdCode = new Global(new String[]{String.valueOf(i + 1), "ICD-Code"});
                icdCode.setValue(model.getIcdCode());
                complicationsGlobal.addGlobal(icdCode);

                versionGlobal = new Global(new String[]{String.valueOf(i + 1), "Version"});
                versionGlobal.setValue(model.getIcdVersion());
                complicationsGlobal.addGlobal(versionGlobal);
            }
        }

        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(patientID), lfdnr, "Komplikationen"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), complicationsGlobal);
            return true;

        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }


    /**
     * Returns a String array combining the possible values for the
     * menopausal state (resolved "1: pre-menopausal" ; "3: post-menopausal"
     * ; "U: unknown").
     * @return The menopausal state options array.
     */
    private String[] getMenopausenstatus() {
        // Index 0 holds the combo's initial placeholder string. The codes 1, 3 and U before the
        // colon are what saveModulMamma stores.
        String[] array = new String[4];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "1: Pr\u00e4menopausal";
        array[2] = "3: Postmenopausal";
        array[3] = "U: Unbekannt";
        return array;
    }

    /**
     * Returns a String array combining the possible values for the
     * preoperative wiremarker data (resolved "M: Mammography" ; "S:
     * Sonography" ; "T: MRT" ; "N: No wiremarker by imaging" ; "U:
     * Unknown").
     * @return The preoperative wiremarker options array.
     */
    private String[] getDrahtmarkierung() {
        // Index 0 is the placeholder. The single-letter codes before the colon (M, S, T, N, U) are
        // the stored values.
        String[] array = new String[6];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "M: Mammografie";
        array[2] = "S: Sonografie";
        array[3] = "T: MRT";
        array[4] = "N: Keine Drahtmarkierung durch Bildgebung";
        array[5] = "U: Unbekannt";
        return array;
    }

    /**
     * Returns a String array combining the possible imaging values
     * (resolved "M: Mammography" ; "S: Sonography" ; "N: No" ;
     * "U: Unknown").
     * @return The imaging options array.
     */
    private String[] getBildgebung() {
        // Same layout as getDrahtmarkierung but without the MRT option. Index 0 is the
        // placeholder, and the codes M, S, N and U are stored.
        String[] array = new String[5];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "M: Mammografie";
        array[2] = "S: Sonografie";
        array[3] = "N: Nein";
        array[4] = "U: Unbekannt";
        return array;
    }


    /**
     * Each option getter returns a new array whose first entry is the initial placeholder from
     * ComboBoxUtility. The coded entries follow the "code: text" pattern, with the code before the
     * colon.
     */
    private String[] getRezeptorstatus() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "P: Positiv",
            "N: Negativ",
            "U: Unbekannt"
        };
    }

    private String[] getGradProstata() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "1",
            "2",
            "3",
            "4",
            "5"
        };
    }

    private String[] getAnlass() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "O: Op",
            "S: Stanze",
            "U: Unbekannt"
        };
    }

    /**
     * The values are strings, not numbers: "7a" and "7b" sit between "7" and "8", and there is no
     * "1".
     */
    private String[] getErgebnis() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "7a",
            "7b",
            "8",
            "9",
            "10"
        };
    }

    private String[] getGradDarm() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "1: Grad 1 (gut)",
            "2: Grad 2 (moderat)",
            "3: Grad 3 (schlecht)",
            "P: PME durchgeführt",
            "L: Lokale Exzision durchgeführt",
            "A: Andere Operation durchgeführt",
            "U: Unbekannt"
        };
    }

    private String[] getRASMutation() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "W: Wildtyp",
            "M: Mutation",
            "U: Unbekannt"
        };
    }

    private String[] getASA() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "1: Normaler, ansonsten gesunder Patient",
            "2: Patient mit leichter Allgemeinerkrankung",
            "3: Patient mit schwerer Allgemeinerkrankung und Leistungseinschränkung",
            "4: Patient mit inaktivierender Allgemeinerkrankung, ständige Lebensbedrohung",
            "5: Moribunder Patient"
        };
    }

    private String[] getEingriff() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "E: Elektiveingriff",
            "N: Notfalleingriff",
            "U: Unbekannt"
        };
    }

    private String[] getAnzeichnung() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "D: Anzeichnung durchgeführt",
            "N: Anzeichnung nicht durchgeführt",
            "K: Kein Stoma",
            "S: Stoma angelegt, Anzeichnung nicht bekannt",
            "U: Unbekannt"
        };
    }

    private String[] getGradDarm2() {
        return new String[]{
            ComboBoxUtility.getInstance().getInitialString(),
            "B: Anastomoseninsuffizienz Grad B",
            "C: Anastomoseninsuffizienz Grad C",
            "K: Keine Insuffizienz oder höchstens Grad A",
            "U: Unbekannt"
        };
    }

    /**
     * This builds the malignant melanoma module. Which rows appear depends on reportingType. The
     * labels are created anew on each call, unlike the Darm labels, which are fields.
     */
    private void fillPlModulMalignesMelanom() {
        int row = 0;
        ComboBoxUtility.getInstance().fillComboBox(cbUlzeration, ComboBoxUtility.getInstance().getJNU());
        JLabel lbSicherheitsabstandPrimaertumor = new JLabel("Sicherheitsabstand Primaertumor");
        JLabel lbTumordicke = new JLabel("Tumordicke");
        JLabel lbLDH = new JLabel("LDH");
        JLabel lbUlzeration = new JLabel("Ulzeration");
        tfSicherheitsabstandPrimaertumor.setToolTipText("Minimaler Sicherheitsabstand zum Primärtumor in Millimeter");
        // The 0.1 to 99.0 mm range is given only as a tooltip hint; tfTumordicke is a plain text
        // field.
        tfTumordicke.setToolTipText("Tumordicke in mm (0.1 mm - 99.0 mm)");
        tfLDH.setToolTipText("LDH-Wert in Unit/Liter (U/l)");
        // The string literal is the receiver of equals, so a null reportingType fails both checks
        // and the melanoma panel stays empty. "Diagnose" shows all four rows, "OP" only the first
        // three, and "Verlauf" only LDH.
        if ("Diagnose".equals(reportingType) || "OP".equals(reportingType)) {
            // Only the first row gets a mediumGap top inset; later rows use zeroGap, so spacing
            // appears only above the block. Value columns use a left inset of 0 so each field sits
            // right against its label's mediumGap.
            plModulMalignesMelanom.add(lbSicherheitsabstandPrimaertumor, Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
            plModulMalignesMelanom.add(tfSicherheitsabstandPrimaertumor, Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
            row++;
            plModulMalignesMelanom.add(lbTumordicke, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plModulMalignesMelanom.add(tfTumordicke, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
            row++;
            plModulMalignesMelanom.add(lbUlzeration, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plModulMalignesMelanom.add(cbUlzeration, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        }
        // The row increment sits inside this block, so LDH goes below Ulzeration at row 3 for
        // "Diagnose" but at row 1 for "Verlauf". In that case row 0 stays empty, and GridBagLayout
        // gives it no height. The top inset here is always zeroGap, even when LDH is the only row.
        if ("Diagnose".equals(reportingType) || "Verlauf".equals(reportingType)) {
            row++;
            plModulMalignesMelanom.add(lbLDH, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plModulMalignesMelanom.add(tfLDH, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        }
        // This revalidates and repaints the whole form, not just the sub-panel, so components
        // added after the form is visible get laid out and drawn.
        revalidate();
        repaint();
    }

    /**
     * This builds the Darm module with ten label/input rows, one per row index from 0 to 9,
     * whatever the reportingType.
     */
    private void fillPlModulDarm() {
        int row = 0;
        ComboBoxUtility.getInstance().fillComboBox(cbRektumQualitaetTME, getGradDarm());
        ComboBoxUtility.getInstance().fillComboBox(cbArtEingriff, getEingriff());
        ComboBoxUtility.getInstance().fillComboBox(cbRektumAnzeichnungStomaposition, getAnzeichnung());
        ComboBoxUtility.getInstance().fillComboBox(cbGradRektumAnastomoseninsuffizienz, getGradDarm2());
        ComboBoxUtility.getInstance().fillComboBox(cbASA, getASA());
        ComboBoxUtility.getInstance().fillComboBox(cbRASMutation, getRASMutation());
        // The panel is cleared before rebuilding, so repeated calls do not pile up rows. The
        // labels, text fields and combo boxes are final fields, so the same instances are re-added
        // and any text typed into them stays.
        plModulDarm.removeAll();
        plModulDarm.add(lbRektumAbstandAnokutanlinie, Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(tfRektumAbstandAnokutanlinie, Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbRektumAbstandAboralerResektionsrand, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(tfRektumAbstandAboralerResektionsrand, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbRektumAbstandCircResektionsebene, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(tfRektumAbstandCircResektionsebene, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbRektumQualitaetTME, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(cbRektumQualitaetTME, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbRektumMRTDuennschichtAngabemesorektaleFaszie, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(tfRektumMRTDuennschichtAngabemesorektaleFaszie, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbArtEingriff, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(cbArtEingriff, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbRektumAnzeichnungStomaposition, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(cbRektumAnzeichnungStomaposition, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbGradRektumAnastomoseninsuffizienz, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(cbGradRektumAnastomoseninsuffizienz, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbASA, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(cbASA, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        row++;
        plModulDarm.add(lbRASMutation, Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulDarm.add(cbRASMutation, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        revalidate();
        repaint();
    }

    /**
     * fill DKKR-Modul
     */
    private void fillPlModulDKKR()
    {
        // Grid row index. Each label and its field share one row, and ++row starts the next one.
        int row = 0;

        ComboBoxUtility.getInstance().fillComboBox(cbMeldungEW, getMeldungDKKR());
        ComboBoxUtility.getInstance().fillComboBox(cbMeldungAustausch, getAustauschDKKR());
        ComboBoxUtility.getInstance().fillComboBox(cbTherapieStudie, ComboBoxUtility.getInstance().getJNU());

        JLabel lbMeldungEW = new JLabel("Einwilligung: ");
        JLabel lbMeldungAustausch = new JLabel("Datenaustausch DKKR: ");
        JLabel lbTherapieStudie = new JLabel("Therapiestudienpatient: ");

        JScrollPane therapyScrollPane = new JScrollPane(tabTherapyStudy);
        // Scroll 16 pixels per arrow or wheel step instead of Swing's default of 1 pixel.
        therapyScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        therapyScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        // Column widths follow the current font instead of fixed pixels. For example, with a
        // 7-pixel 'x' and a 3-pixel space, " xxxxxxxx " is 8*7 + 2*3 = 62 pixels. The second and
        // third columns use the same longer sample, so they are always equal.
        int columnFirstWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int columnSecondWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx ");
        int columnThirdWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx ");

        // The model must be set before the column widths. setModel rebuilds the column model, so
        // widths set earlier would be lost.
        tabTherapyStudy.setModel(therapyStudyTableModel);
        tabTherapyStudy.getTableHeader().setReorderingAllowed(false);
        tabTherapyStudy.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Applies to every column whose class has no more specific default renderer.
        tabTherapyStudy.setDefaultRenderer(Object.class, new TherapyStudyTableCellRenderer());

        // The study model must have at least three columns, or getColumn throws.
        tabTherapyStudy.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
        tabTherapyStudy.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);
        tabTherapyStudy.getColumnModel().getColumn(2).setPreferredWidth(columnThirdWidth);

        // Rows are twice the default height.
        tabTherapyStudy.setRowHeight(tabTherapyStudy.getRowHeight() * 2);

        tabTherapyStudy.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabTherapyStudy.setSelectionForeground(Color.WHITE);

        // The viewport width is the sum of the preferred column widths, so all columns fit at
        // their preferred size.
        int width = columnFirstWidth + columnSecondWidth + columnThirdWidth;
        // Half of the scroll pane's current preferred height. For example, 400 becomes 200.
        int height = (int) (therapyScrollPane.getPreferredSize().height * 0.5);
        therapyScrollPane.setPreferredSize(new Dimension(width, height));

        // Registered after the box is filled, so filling does not fire it. A programmatic
        // selection does fire it, so selecting anything other than "J" while loading data clears
        // every study.
        cbTherapieStudie.addActionListener(e -> {
                    String tmp = cbTherapieStudie.getSelectedItem().toString();
                    // The choice code is the text before the first colon, e.g. "J: ..." gives "J".
                    // Every item must contain a colon.
                    tmp = tmp.substring(0, tmp.indexOf(":"));
                    if ("J".equals(tmp))
                    {
                        addStudieButton.setEnabled(true);
                    } else
                    {
                        removeAllStudies();
                    }
                }
        );

        // Preselect the first row only when rows exist. setRowSelectionInterval throws on an empty
        // table.
        if (tabTherapyStudy.getRowCount() > 0)
        {
            tabTherapyStudy.setRowSelectionInterval(0, 0);
        }

        /* Buttons */
        JPanel buttonTherapyPanel = new JPanel(new GridBagLayout());
        buttonTherapyPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        addStudieButton.addActionListener(e -> {
                    // The dialog starts with an empty entry. Its result goes straight to
                    // addStudie, and then the sidebar and layout are refreshed.
                    String newEntry = TherapyStudyDialog.getInstance(evaClient).showDialog("", "\\$\\&");
                    addStudie(true, newEntry);
                    sidebar.revalidateCancerRegistryDataFormFields();
                    revalidate();
                }
        );

        removeStudieButton.addActionListener(e -> {
                    int selectedRow = tabTherapyStudy.getSelectedRow();

                    // With no row selected the click does nothing.
                    if (selectedRow < 0) return;
                    removeStudie(selectedRow);
                    sidebar.revalidateCancerRegistryDataFormFields();
                    revalidate();
                    // After the last study is removed the button is disabled, since nothing is
                    // left to delete.
                    if (countStudie == 0)
                    {
                        removeStudieButton.setEnabled(false);
                    }
                }
        );

        buttonTherapyPanel.add(addStudieButton, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        buttonTherapyPanel.add(removeStudieButton, util.Misc.createGBC(0, 1, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        JScrollPane syndromScrollPane = new JScrollPane(tabSyndrom);
        syndromScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        syndromScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        // As with the study table, the model must be set before the column widths. This model
        // needs at least two columns.
        tabSyndrom.setModel(syndromTableModel);
        tabSyndrom.getTableHeader().setReorderingAllowed(false);
        tabSyndrom.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabSyndrom.setDefaultRenderer(Object.class, new SyndromTableCellRenderer());

        tabSyndrom.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
        tabSyndrom.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);

        tabSyndrom.setRowHeight(tabSyndrom.getRowHeight() * 2);

        tabSyndrom.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabSyndrom.setSelectionForeground(Color.WHITE);

        // The syndrome table has only two columns, so its width is the first two column widths
        // added together.
        width = columnFirstWidth + columnSecondWidth;
        height = (int) (syndromScrollPane.getPreferredSize().height * 0.5);
        syndromScrollPane.setPreferredSize(new Dimension(width, height));

        /* Buttons */
        JPanel buttonSyndromPanel = new JPanel(new GridBagLayout());
        buttonSyndromPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        addSyndromButton.addActionListener(e -> {
                    String newEntry = SyndromDialog.getInstance(evaClient).showDialog("", "\\$\\&");
                    addSyndrom(true, newEntry);
                    sidebar.revalidateCancerRegistryDataFormFields();
                    revalidate();
                }
        );

        // Mirrors the study remove button: it ignores clicks without a selection and is disabled
        // when countSyndrom reaches 0.
        removeSyndromButton.addActionListener(e -> {
                    int selectedRow = tabSyndrom.getSelectedRow();
                    if (selectedRow < 0) return;
                    removeSyndrom(selectedRow);
                    sidebar.revalidateCancerRegistryDataFormFields();
                    revalidate();
                    if (countSyndrom == 0)
                    {
                        removeSyndromButton.setEnabled(false);
                    }
                }
        );

        // Same guard as for the study table: an empty table must not get a selection interval.
        if (tabSyndrom.getRowCount() > 0)
        {
            tabSyndrom.setRowSelectionInterval(0, 0);
        }

        buttonSyndromPanel.add(addSyndromButton, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        buttonSyndromPanel.add(removeSyndromButton, util.Misc.createGBC(0, 1, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(lbMeldungEW, util.Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        // Labels sit in column 0 and their fields in column 1 of the same row.
        this.plModulDKKR.add(cbMeldungEW, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(mediumGap, 0, zeroGap, mediumGap)));

        this.plModulDKKR.add(lbMeldungAustausch, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(cbMeldungAustausch, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        this.plModulDKKR.add(lbTherapieStudie, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(cbTherapieStudie, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        // An empty label acts as a spacer row before the next section.
        this.plModulDKKR.add(new JLabel("    "), util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(new JLabel("<html><b>Therapiestudie</b></html>"), util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        // The button panel and its table share one row, with the buttons to the left of the table.
        this.plModulDKKR.add(buttonTherapyPanel, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(therapyScrollPane, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        this.plModulDKKR.add(new JLabel("    "), util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(new JLabel("<html><b>Syndom</b></html>"), util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(buttonSyndromPanel, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(syndromScrollPane, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        validateButtonsDKKR();
        // Revalidate and repaint so the newly added components are laid out and shown.
        revalidate();
        repaint();
    }

    private void fillPlModulProstata()
    {
        int row = 0;
        // The date fields are recreated on every call. Dates entered earlier are dropped, and the
        // new fields replace the old ones in the layout.
        dfDatumStanzen = new DateField(evaClient, "germanDate", " 01.01.2000 ");
        dfDatumStanzen.setEnabled(true);
        dfDatumPSA = new DateField(evaClient, "germanDate", " 01.01.2000 ");

        // The primary and secondary grade boxes are filled from the same list.
        ComboBoxUtility.getInstance().fillComboBox(cbGradPrimaer, getGradProstata());
        ComboBoxUtility.getInstance().fillComboBox(cbGradSekundaer, getGradProstata());
        ComboBoxUtility.getInstance().fillComboBox(cbErgebnisGleasonScore, getErgebnis());
        ComboBoxUtility.getInstance().fillComboBox(cbAnlassGleasonScore, getAnlass());
        ComboBoxUtility.getInstance().fillComboBox(cbKomplPostOP, ComboBoxUtility.getInstance().getJNU());

        // Remove the previous content first, so a repeated call does not add every component a
        // second time.
        plModulProstata.removeAll();
        plModulProstata.add(lbGradPrimaer, util.Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(cbGradPrimaer, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(mediumGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbGradSekundaer, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(cbGradSekundaer, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbErgebnisGleasonScore, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(cbErgebnisGleasonScore, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbAnlassGleasonScore, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(cbAnlassGleasonScore, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbDatumStanzen, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(dfDatumStanzen, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbAnzahlStanzen, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(tfAnzahlStanzen, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbAnzahlPosStanzen, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(tfAnzahlPosStanzen, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbCaBefallStanze, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(tfCaBefallStanze, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbPsa, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(tfPsa, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbDatumPSA, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(dfDatumPSA, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbKomplPostOP, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(cbKomplPostOP, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        // Needed because this runs on a panel that may already be visible.
        revalidate();
        repaint();
    }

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
        JRadioButton rbElYes = new JRadioButton("Ja");
        // The group's selected model carries this command, so a "Ja" choice reads back as "J" and
        // a "Nein" choice as "N". If neither button is selected the group has no selection at all.
        rbElYes.setActionCommand("J");
        bgEigeneLeistung.add(rbElYes);
        JRadioButton rbElNo = new JRadioButton("Nein");
        rbElNo.setActionCommand("N");
        bgEigeneLeistung.add(rbElNo);
        buttonPanel.add(rbElYes, Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonPanel.add(rbElNo, Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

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

    private void fillPlDiagnose() {
        int row = 0;

        ComboBoxUtility.getInstance().fillComboBox(cbDiagnosesicherung, fillDiagnosesicherung());

        // Both topography fields are read-only, so the search button's dialog is the only way they
        // are filled.
        tfIcdCode.setEditable(false);
        taFreitext.setEditable(false);
        // Every call of fillPlDiagnose registers one more listener and adds the components again,
        // so it is meant to run once per form.
        topographieSearchButton.addActionListener(e -> {
            // evaClient is handed to the dialog's getInstance, so it should be set before the
            // button is pressed.
            String topographie = TopographieDialog.getInstance(this.evaClient).showDialog("", "");
            // An empty result ends the handler and leaves both topography fields as they were.
            if (topographie.isEmpty()) {
                return;
            }
            // The dialog result is expected as "freetext$&code". The regex escapes "$" so that the
            // literal two-character separator "$&" is matched. Part 0 goes to the free-text area
            // and part 1 to the ICD-O field, so a result without the separator has no index 1.
            String[] topographieArray = topographie.split("\\$&");
            tfIcdCode.setText(topographieArray[1]);
            taFreitext.setText(topographieArray[0]);
        });

        //Diagnosetext
        taDiagnoseText.addKeyListener(new MaxLengthKeyAdapter(1000));
        // Labels sit in column 0 with gaps on both sides. Inputs start at column 1 with no left
        // inset, so the label's right gap separates them.
        plDiagnose.add(lbDiagnoseText,
                util.Misc.createGBC(0, row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        plDiagnose.add(taDiagnoseText,
                util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));

        //IcdCode
        tfIcdCode.addKeyListener(new MaxLengthKeyAdapter(30));
        plDiagnose.add(lbIcdCode,
                util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        // The ICD-O field spans width -1 so that the search button still fits in column 2 of the
        // same row.
        plDiagnose.add(tfIcdCode, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));
        plDiagnose.add(topographieSearchButton,
                util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));

        //Freitext Topographie
        taFreitext.addKeyListener(new MaxLengthKeyAdapter(255));
        plDiagnose.add(lbFreitext,
                util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        plDiagnose.add(taFreitext, util.Misc.createGBC(1, row, -1, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));

        //Diagnosesicherung
        plDiagnose.add(lbDiagnosesicherung,
                util.Misc.createGBC(0, ++row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.mediumGap)));
        // This combo box spans two columns (1 and 2), reaching as far as the search button column
        // above it.
        plDiagnose.add(cbDiagnosesicherung,
                util.Misc.createGBC(1, row, 2, new Insets(this.zeroGap, 0, this.zeroGap, this.mediumGap)));

        // Only the label is marked as required; the combo box itself is not collected here.
        obligatedLabelsList.addAll(Arrays.asList(lbDiagnosesicherung));
    }

    private void fillPlcTNM() {
        // An empty tnmTyp means the TNM configuration has not been read yet. Whichever of
        // fillPlcTNM or fillPlpTNM runs first loads it, and the other reuses the value.
        if (this.tnmTyp.isEmpty()) {
            loadConfigTNM();
        }
        // The match is exact and case-sensitive. Any value other than "short" or "long" leaves
        // plcTNM empty, because there is no default branch.
        switch (this.tnmTyp) {
            case "short":
                fillPlcTNMshort();
                break;
            case "long":
                fillPlcTNMlong();
                break;
        }
    }

    private void fillPlcTNMshort() {
        ComboBoxUtility.getInstance().fillComboBox(cbcUiccStadium, ComboBoxUtility.getInstance().fillUICCStadium());

        // Row 0 is never used in this method, so the header row is 1 and the input row is 2.
        int row = 0;
        row++;
        // Only this first header cell has a top inset. GridBagLayout sizes a row by its tallest
        // cell, so that gap spaces the whole header row from the panel's top edge.
        plcTNM.add(lbcDatum, util.Misc.createGBC(1, row, 1, new Insets(this.mediumGap, this.mediumGap, this.zeroGap, this.zeroGap)));

        // Each header label takes the same gridx as its input field in the next row, which keeps
        // label and field aligned. Moving one column means moving both.
        plcTNM.add(lbcASymbol, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcYSymbol, util.Misc.createGBC(3, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcRSymbol, util.Misc.createGBC(4, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcCpuPraefixT, util.Misc.createGBC(5, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcT, util.Misc.createGBC(6, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcMSymbol, util.Misc.createGBC(7, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        // Columns 8, 14, 17 and 20 stay empty in both rows, acting as spacer columns between the
        // field groups.
        plcTNM.add(lbcLymphgefaessinvasion,
                util.Misc.createGBC(9, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcVeneninvasion,
                util.Misc.createGBC(10, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcPerineuralinvasion,
                util.Misc.createGBC(11, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(lbcCpuPraefixN,
                util.Misc.createGBC(12, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcN, util.Misc.createGBC(13, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(lbcCpuPraefixM,
                util.Misc.createGBC(15, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcM, util.Misc.createGBC(16, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(lbcSerumtumormarker,
                util.Misc.createGBC(18, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(lbcStadium, util.Misc.createGBC(19, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        // The right inset on the last real column is matched by the version field in the input
        // row.
        plcTNM.add(lbcVersion,
                util.Misc.createGBC(21, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        // The filler label takes column 22 with width -1, the same width value the diagnosis panel
        // gives its wide fields. The input row has nothing in column 22.
        plcTNM.add(new JLabel(" "), // Platzhalter
                util.Misc.createGBC(22, row, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));

        row++;
        // dfctnmDatum is not set in its declaration, so it must be assigned before this method
        // runs. Container.add throws NullPointerException for a null component.
        plcTNM.add(this.dfctnmDatum,
                util.Misc.createGBC(1, row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(tfcASymbol, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcYSymbol, util.Misc.createGBC(3, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcRSymbol, util.Misc.createGBC(4, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(this.tfcCpuPraefixT,
                util.Misc.createGBC(5, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcT, util.Misc.createGBC(6, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcMSymbol, util.Misc.createGBC(7, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(tfcLymphgefaessinvasion,
                util.Misc.createGBC(9, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcVeneninvasion,
                util.Misc.createGBC(10, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcPerineuralinvasion,
                util.Misc.createGBC(11, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(tfcCpuPraefixN,
                util.Misc.createGBC(12, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcN, util.Misc.createGBC(13, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(tfcCpuPraefixM,
                util.Misc.createGBC(15, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcM, util.Misc.createGBC(16, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plcTNM.add(tfcSerumtumormarker,
                util.Misc.createGBC(18, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plcTNM.add(tfcStadium, util.Misc.createGBC(19, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        // Uses the same column and right inset as lbcVersion, so the version field sits under its
        // header.
        plcTNM.add(this.tfcTNMVersion,
                util.Misc.createGBC(21, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
    }

    private void fillPlpTNM() {
        // Same lazy load as in fillPlcTNM, so both panels always use the same TNM variant.
        if (tnmTyp.isEmpty()) {
            loadConfigTNM();
        }
        // Only "short" and "long" fill plpTNM, and any other value leaves it empty.
        switch (this.tnmTyp) {
            case "short":
                fillPlpTNMshort();
                break;
            case "long":
                fillPlpTNMlong();
                break;
        }
    }

    /**
     * Builds the pathological short layout with the same grid columns and insets as
     * fillPlcTNMshort, so both panels line up when shown one above the other.
     */
    private void fillPlpTNMshort() {
        ComboBoxUtility.getInstance().fillComboBox(cbpUiccStadium, ComboBoxUtility.getInstance().fillUICCStadium());

        int row = 0;
        row++;
        // The top inset spaces the header row from the panel's top edge, as in the clinical panel.
        plpTNM.add(lbpDatum, util.Misc.createGBC(1, row, 1, new Insets(this.mediumGap, this.mediumGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(lbpASymbol, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpYSymbol, util.Misc.createGBC(3, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpRSymbol, util.Misc.createGBC(4, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpCpuPraefixT, util.Misc.createGBC(5, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpT, util.Misc.createGBC(6, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpMSymbol, util.Misc.createGBC(7, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(lbpLymphgefaessinvasion,
                util.Misc.createGBC(9, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpVeneninvasion,
                util.Misc.createGBC(10, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpPerineuralinvasion,
                util.Misc.createGBC(11, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(lbpCpuPraefixN,
                util.Misc.createGBC(12, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpN, util.Misc.createGBC(13, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(lbpCpuPraefixM,
                util.Misc.createGBC(15, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpM, util.Misc.createGBC(16, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(lbpSerumtumormarker,
                util.Misc.createGBC(18, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(lbpStadium, util.Misc.createGBC(19, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(lbpVersion,
                util.Misc.createGBC(21, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
        // Filler in column 22, matching the clinical panel's header row.
        plpTNM.add(new JLabel(" "), // Platzhalter
                util.Misc.createGBC(22, row, -1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));

        row++;
        // dfptnmDatum must be assigned before this runs, for the same reason as dfctnmDatum.
        plpTNM.add(this.dfptnmDatum,
                util.Misc.createGBC(1, row, 1, new Insets(this.zeroGap, this.mediumGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(tfpASymbol, util.Misc.createGBC(2, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpYSymbol, util.Misc.createGBC(3, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpRSymbol, util.Misc.createGBC(4, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(this.tfpCpuPraefixT,
                util.Misc.createGBC(5, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpT, util.Misc.createGBC(6, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpMSymbol, util.Misc.createGBC(7, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(tfpLymphgefaessinvasion,
                util.Misc.createGBC(9, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpVeneninvasion,
                util.Misc.createGBC(10, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpPerineuralinvasion,
                util.Misc.createGBC(11, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(tfpCpuPraefixN,
                util.Misc.createGBC(12, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpN, util.Misc.createGBC(13, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(tfpCpuPraefixM,
                util.Misc.createGBC(15, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpM, util.Misc.createGBC(16, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(tfpSerumtumormarker,
                util.Misc.createGBC(18, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));
        plpTNM.add(tfpStadium, util.Misc.createGBC(19, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.zeroGap)));

        plpTNM.add(this.tfpTNMVersion,
                util.Misc.createGBC(21, row, 1, new Insets(this.zeroGap, this.zeroGap, this.zeroGap, this.mediumGap)));
    }


	/**
	 * Fill pathological TNM classification panel.
	 */
	private void fillPlpTNMlong() {
		ComboBoxUtility.getInstance().fillComboBox(cbpUiccStadium, ComboBoxUtility.getInstance().fillUICCStadium());
		ComboBoxUtility.getInstance().fillComboBox(cbpVersionTNM, ComboBoxUtility.getInstance().fillVersionTNM());
		ComboBoxUtility.getInstance().fillComboBox(cbpCpuPraefixT, ComboBoxUtility.getInstance().getCpuPraefix());
		ComboBoxUtility.getInstance().fillComboBox(cbpCpuPraefixN, ComboBoxUtility.getInstance().getCpuPraefix());
		ComboBoxUtility.getInstance().fillComboBox(cbpCpuPraefixM, ComboBoxUtility.getInstance().getCpuPraefix());
		// The T, N and M choices are built from the diagnosis text as it stands at this call.
		// Later edits to tfDiagnose do not rebuild these lists here.
		ComboBoxUtility.getInstance().fillComboBox(cbpT, fillTValues(tfDiagnose.getText()));
		ComboBoxUtility.getInstance().fillComboBox(cbpN, fillNValues(tfDiagnose.getText()));
		ComboBoxUtility.getInstance().fillComboBox(cbpM, fillMValues(tfDiagnose.getText()));
		ComboBoxUtility.getInstance().fillComboBox(cbpSymbol, ComboBoxUtility.getInstance().fillSymbol());
		ComboBoxUtility.getInstance().fillComboBox(cbpLymphgefaessinvasion, ComboBoxUtility.getInstance().getLymphgefaessinvasion());
		ComboBoxUtility.getInstance().fillComboBox(cbpVeneninvasion, ComboBoxUtility.getInstance().getVeneninvasion());
		ComboBoxUtility.getInstance().fillComboBox(cbpPerineuralinvasion, ComboBoxUtility.getInstance().getPerineuralinvasion());
		ComboBoxUtility.getInstance().fillComboBox(cbpSerumtumormarker, ComboBoxUtility.getInstance().getSerumtumormarker());

		// Index 3 only works when fillVersionTNM() supplies at least four entries; with fewer,
		// JComboBox throws IllegalArgumentException. The call must come after the fill above,
		// because an empty box rejects every index except -1.
		cbpVersionTNM.setSelectedIndex(3);

		int row = 0;
		// Row starts at 0 and is pre-incremented, so the first row used is 1. GridBagLayout gives
		// an empty row no height, so nothing shows above the date.
		plpTNM.add(lbpDatum, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plpTNM.add(dfptnmDatum, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		plpTNM.add(lbpVersion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
		plpTNM.add(cbpVersionTNM, util.Misc.createGBC(1, row, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

		JPanel plA = new JPanel(new GridBagLayout());
		plA.add(new JLabel("a"), util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
		plA.add(chkpSymbolA, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

		// The "a" sub-panel sits in the value column with no label in column 0, so it lines up
		// under the version box.
		plpTNM.add(plA, util.Misc.createGBC(1, ++row, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

		plpTNM.add(lbpTNM, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		JPanel plTNM1 = new JPanel(new GridBagLayout());
		plTNM1.add(cbpCpuPraefixT, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM1.add(lbpT, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		// The T value spans grid columns 2 and 3, so the opening bracket goes to column 4, and the
		// symbol and closing bracket follow in 5 and 6.
		plTNM1.add(cbpT, util.Misc.createGBC(2, 0, 2, new Insets(zeroGap, smallGap, zeroGap, zeroGap)));
		plTNM1.add(new JLabel("("), util.Misc.createGBC(4, 0, 1, new Insets(zeroGap, largeGap, zeroGap, largeGap)));
		plTNM1.add(cbpSymbol, util.Misc.createGBC(5, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM1.add(new JLabel(")"), util.Misc.createGBC(6, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plpTNM.add(plTNM1, util.Misc.createGBC(1, row, 3, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		JPanel plTNM2 = new JPanel(new GridBagLayout());
		// Unlike the T row, this starts at column 1. Column 0 stays empty and GridBagLayout gives
		// it no width, so the prefix still sits at the left edge.
		plTNM2.add(cbpCpuPraefixN, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM2.add(lbpN, util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plTNM2.add(cbpN, util.Misc.createGBC(3, 0, 2, new Insets(zeroGap, smallGap, zeroGap, zeroGap)));
		plpTNM.add(plTNM2, util.Misc.createGBC(1, ++row, 3, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		JPanel plTNM3 = new JPanel(new GridBagLayout());
		plTNM3.add(cbpCpuPraefixM, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM3.add(lbpM, util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plTNM3.add(cbpM, util.Misc.createGBC(3, 0, 2, new Insets(zeroGap, smallGap, zeroGap, zeroGap)));
		plpTNM.add(plTNM3, util.Misc.createGBC(1, ++row, 3, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		plpTNM.add(lbpLymphgefaessinvasion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plpTNM.add(cbpLymphgefaessinvasion, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plpTNM.add(lbpVeneninvasion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plpTNM.add(cbpVeneninvasion, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plpTNM.add(lbpPerineuralinvasion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plpTNM.add(cbpPerineuralinvasion, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plpTNM.add(lbpSerumtumormarker, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plpTNM.add(cbpSerumtumormarker, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		plpTNM.add(lbpStadium, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		// Only the last pathological row gets a bottom inset, which leaves space below the stage
		// selector.
		plpTNM.add(cbpUiccStadium, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, mediumGap, zeroGap)));
	}

	/**
	 * Fill clinical TNM classification panel.
	 */
	private void fillPlcTNMlong() {
		ComboBoxUtility.getInstance().fillComboBox(cbcUiccStadium, ComboBoxUtility.getInstance().fillUICCStadium());
		ComboBoxUtility.getInstance().fillComboBox(cbcVersionTNM, ComboBoxUtility.getInstance().fillVersionTNM());
		ComboBoxUtility.getInstance().fillComboBox(cbcCpuPraefixT, ComboBoxUtility.getInstance().getCpuPraefix());
		ComboBoxUtility.getInstance().fillComboBox(cbcCpuPraefixN, ComboBoxUtility.getInstance().getCpuPraefix());
		ComboBoxUtility.getInstance().fillComboBox(cbcCpuPraefixM, ComboBoxUtility.getInstance().getCpuPraefix());
		ComboBoxUtility.getInstance().fillComboBox(cbcT, fillTValues(tfDiagnose.getText()));
		ComboBoxUtility.getInstance().fillComboBox(cbcN, fillNValues(tfDiagnose.getText()));
		ComboBoxUtility.getInstance().fillComboBox(cbcM, fillMValues(tfDiagnose.getText()));
		ComboBoxUtility.getInstance().fillComboBox(cbcSymbol, ComboBoxUtility.getInstance().fillSymbol());
		ComboBoxUtility.getInstance().fillComboBox(cbcLymphgefaessinvasion, ComboBoxUtility.getInstance().getLymphgefaessinvasion());
		ComboBoxUtility.getInstance().fillComboBox(cbcVeneninvasion, ComboBoxUtility.getInstance().getVeneninvasion());
		ComboBoxUtility.getInstance().fillComboBox(cbcPerineuralinvasion, ComboBoxUtility.getInstance().getPerineuralinvasion());
		ComboBoxUtility.getInstance().fillComboBox(cbcSerumtumormarker, ComboBoxUtility.getInstance().getSerumtumormarker());

		// Same rule as in the pathological panel: fillVersionTNM() must yield at least four
		// entries, and the box must be filled before index 3 is selected.
		cbcVersionTNM.setSelectedIndex(3);

		int row = 0;
		plcTNM.add(lbcDatum, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plcTNM.add(dfctnmDatum, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plcTNM.add(lbcVersion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
		plcTNM.add(cbcVersionTNM, util.Misc.createGBC(1, row, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

		JPanel plA = new JPanel(new GridBagLayout());
		plA.add(new JLabel("a"), util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
		plA.add(chkcSymbolA, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
		// The clinical "a" row also carries a label explaining that the classification was set by
		// autopsy; the pathological row shows only the check box.
		plA.add(new JLabel("(Die Klassifikation wurde durch eine Autopsie festgelegt.)"), util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

		plcTNM.add(plA, util.Misc.createGBC(1, ++row, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

		plcTNM.add(lbcTNM, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		JPanel plTNM1 = new JPanel(new GridBagLayout());
		plTNM1.add(cbcCpuPraefixT, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM1.add(lbcT, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plTNM1.add(cbcT, util.Misc.createGBC(2, 0, 2, new Insets(zeroGap, smallGap, zeroGap, zeroGap)));
		plTNM1.add(new JLabel("("), util.Misc.createGBC(4, 0, 1, new Insets(zeroGap, largeGap, zeroGap, largeGap)));
		plTNM1.add(cbcSymbol, util.Misc.createGBC(5, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM1.add(new JLabel(")"), util.Misc.createGBC(6, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plcTNM.add(plTNM1, util.Misc.createGBC(1, row, 3, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		JPanel plTNM2 = new JPanel(new GridBagLayout());
		plTNM2.add(cbcCpuPraefixN, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM2.add(lbcN, util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plTNM2.add(cbcN, util.Misc.createGBC(3, 0, 2, new Insets(zeroGap, smallGap, zeroGap, zeroGap)));
		plcTNM.add(plTNM2, util.Misc.createGBC(1, ++row, 3, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		JPanel plTNM3 = new JPanel(new GridBagLayout());
		plTNM3.add(cbcCpuPraefixM, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM3.add(lbcM, util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plTNM3.add(cbcM, util.Misc.createGBC(3, 0, 2, new Insets(zeroGap, smallGap, zeroGap, zeroGap)));
		plcTNM.add(plTNM3, util.Misc.createGBC(1, ++row, 3, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		plcTNM.add(lbcLymphgefaessinvasion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plcTNM.add(cbcLymphgefaessinvasion, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plcTNM.add(lbcVeneninvasion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plcTNM.add(cbcVeneninvasion, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plcTNM.add(lbcPerineuralinvasion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plcTNM.add(cbcPerineuralinvasion, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plcTNM.add(lbcSerumtumormarker, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plcTNM.add(cbcSerumtumormarker, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		plcTNM.add(lbcStadium, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plcTNM.add(cbcUiccStadium, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
	}

	/**
	 * Set buttons enable/disable.
	 *
	 * @param enable
	 *	true or false
	 * @param elements
	 *	buttons to enable/disable
	 */
	private void setButtonGroupEnable(final boolean enable, Enumeration elements) {
		// The enumeration is consumed and can be walked only once, so callers must pass a fresh
		// one each time. An empty enumeration changes nothing.
		while (elements.hasMoreElements()) {
			// Every element must be an AbstractButton; any other type causes a ClassCastException,
			// and buttons already handled keep their new state.
			AbstractButton button = (AbstractButton) elements.nextElement();
			button.setEnabled(enable);
		}
	}



    /**
     * Applies a stored value to one of the radio groups. Null or empty input leaves the current
     * selection untouched. Otherwise the group named by header is cleared first, then the first
     * button whose action command equals the value is selected. If no button matches, the group
     * stays empty.
     */
    private void setSelectedRadioButton(String existingValues, Enumeration elements, String header) {
        AbstractButton button;
        boolean setValue = false;
        if(existingValues != null && !existingValues.isEmpty()) {
            // Header must be exactly one of these four strings. Any other header skips the
            // clearing, and a null header throws NullPointerException in the string switch.
            switch (header) {
                case "Leistungszustand":
                    // Clearing before the search means a value with no matching button leaves
                    // nothing selected, rather than keeping the previous choice.
                    bgLeistungszustand.clearSelection();
                    break;
                case "Eigene Leistung":
                    bgEigeneLeistung.clearSelection();
                    break;
                case "Tod":
                    bgTod.clearSelection();
                    break;
                case "Tumorkonferenz":
                    bgTumorkonferenz.clearSelection();
                    break;
            }
            // Stops at the first match, so if two buttons share an action command only the earlier
            // one is selected. The enumeration is consumed and cannot be reused.
            while (elements.hasMoreElements() && !setValue) {
                // Every element must be an AbstractButton, or this cast throws ClassCastException.
                button = (AbstractButton) elements.nextElement();

                // A button with no action command set reports its label text here, so it only
                // matches a value equal to that text.
                if (button.getActionCommand().equals(existingValues)) {
                    button.setSelected(true);
                    setValue = true;
                }
            }
        }
    }
    /**
     * dfSterbedatum must already be assigned before this runs, because adding a null component to
     * a container throws.
     */
    private void fillPlTod() {
        // These codes are the values setSelectedRadioButton compares against when called with the
        // "Tod" header.
        tumorbedingtJ.setActionCommand("J");
        tumorbedingtN.setActionCommand("N");
        tumorbedingtU.setActionCommand("U");
        bgTod.add(tumorbedingtJ);
        bgTod.add(tumorbedingtN);
        bgTod.add(tumorbedingtU);

        JPanel buttonPanel = new JPanel(new GridBagLayout());

        buttonPanel.add(tumorbedingtJ, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonPanel.add(tumorbedingtN, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonPanel.add(tumorbedingtU, util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        plTod.add(lbSterbedatum, util.Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plTod.add(dfSterbedatum, util.Misc.createGBC(1, 0, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        plTod.add(lbTodTumorbedingt, util.Misc.createGBC(0, 1, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTod.add(buttonPanel, util.Misc.createGBC(1, 1, 2, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plTod.add(lbAbschlussID, util.Misc.createGBC(0, 2, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTod.add(tfAbschlussID, util.Misc.createGBC(1, 2, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plTod.add(lbTodesursache, util.Misc.createGBC(0, 3, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        // Collected in the same list as the Tumorkonferenz labels, so the list order follows the
        // order in which the fill methods are called.
        obligatedLabelsList.addAll(Arrays.asList(lbSterbedatum, lbTodTumorbedingt));

        JScrollPane todesursacheScrollPane = new JScrollPane(tabTodesursache);
        // Scrolls 16 px per arrow or wheel step instead of 1 px.
        todesursacheScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        todesursacheScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        // Column widths come from the panel font, using padded placeholder text of 10 and 26
        // characters. If every character were 7 px wide, that gives 70, 182 and 182 px, totalling
        // 434 px for the scroll pane at line 165.
        int columnFirstWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int columnSecondWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxx ");
        int columnThirdWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxx ");
        // The model must be set before the column widths below, because setModel rebuilds the
        // column model. The model also needs at least three columns, or getColumn(2) throws.
        tabTodesursache.setModel(todesursacheTableModel);
        // Keeps the columns in the order configured here.
        tabTodesursache.getTableHeader().setReorderingAllowed(false);
        // Single selection lets the delete handler act on exactly the one row returned by
        // getSelectedRow.
        tabTodesursache.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabTodesursache.setDefaultRenderer(Object.class, new TodesursacheTableCellRenderer());
        tabTodesursache.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
        tabTodesursache.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);
        tabTodesursache.getColumnModel().getColumn(2).setPreferredWidth(columnThirdWidth);
        // Doubles the default row height, e.g. 16 px becomes 32 px.
        tabTodesursache.setRowHeight(tabTodesursache.getRowHeight() * 2);
        tabTodesursache.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabTodesursache.setSelectionForeground(Color.WHITE);
        int width = columnFirstWidth + columnSecondWidth + columnThirdWidth;
        // Halves the scroll pane's default preferred height, truncated by the int cast. For
        // example, 427 becomes 213.
        int height = (int) (todesursacheScrollPane.getPreferredSize().height * 0.5);
        todesursacheScrollPane.setPreferredSize(new Dimension(width, height));
        JPanel buttonTodesursachePanel = new JPanel(new GridBagLayout());
        buttonTodesursachePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        addTodesursacheButton = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
        addTodesursacheButton.addActionListener(e -> {
            String newEntry = TodesursacheDialog.getInstance(evaClient).showDialog("", "");
            addTodesursache(true, newEntry);
        });
        removeTodesursacheButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
        // getSelectedRow returns -1 when nothing is selected, so the click is ignored then. The
        // button is disabled only once countTodesursache reaches zero after the removal.
        removeTodesursacheButton.addActionListener(e -> {
            int selectedRow = tabTodesursache.getSelectedRow();
            if (selectedRow < 0) {
                return;
            }
            removeTodesursache(selectedRow);
            if(countTodesursache == 0)
                removeTodesursacheButton.setEnabled(false);
        });
        buttonTodesursachePanel.add(addTodesursacheButton, util.Misc.createGBC(0, 4, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        buttonTodesursachePanel.add(removeTodesursacheButton, util.Misc.createGBC(0, 5, -1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTod.add(buttonTodesursachePanel, util.Misc.createGBC(0, 6, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTod.add(todesursacheScrollPane, util.Misc.createGBC(1, 6, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        // Called only after both buttons have been created above, since the button fields are null
        // until then.
        validateButtonsTodesursache();
    }

    /**
     * dfTumorkonferenzDatum must be assigned before this runs. It is placed into plBeginn at line
     * 235.
     */
    private void fillPlTumorkonferenz() {
        ComboBoxUtility.getInstance().fillComboBox(cbTumorKonferenzTyp, getTumorkonferenzTyp());
        ComboBoxUtility.getInstance().fillComboBox(cbTumorkonferenzMeldeanlass, getMeldeanlassTumorkonferenz());

        // These codes are what setSelectedRadioButton matches when called with the
        // "Tumorkonferenz" header.
        abweichungJ.setActionCommand("J");
        abweichungN.setActionCommand("N");
        bgTumorkonferenz.add(abweichungJ);
        bgTumorkonferenz.add(abweichungN);
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(abweichungJ, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonPanel.add(abweichungN, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        JPanel checkBoxPanel = new JPanel(new GridBagLayout());
        checkBoxPanel.add(chemoTherapy, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(hormonTherapy, util.Misc.createGBC(0, 1, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(immunTherapy, util.Misc.createGBC(0, 2, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(substances, util.Misc.createGBC(0, 3, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(stemCellTransplantation, util.Misc.createGBC(0, 4, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(chemoImmunTherapy, util.Misc.createGBC(0, 5, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(chemoTherapyAndSubstances, util.Misc.createGBC(0, 6, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(chemoImmunTherapyAndSubstances, util.Misc.createGBC(0, 7, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(immunTherapyAndSubstances, util.Misc.createGBC(0, 8, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(watchfulWaiting, util.Misc.createGBC(0, 9, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(activeSurveillance, util.Misc.createGBC(0, 10, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(waitAndSee, util.Misc.createGBC(0, 11, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(operation, util.Misc.createGBC(0, 12, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(radioTherapy, util.Misc.createGBC(0, 13, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(others, util.Misc.createGBC(0, 14, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        checkBoxPanel.add(noTherapy, util.Misc.createGBC(0, 15, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

        // The precision radio buttons are local variables and can only be reached later through
        // bgBeginnGenauigkeitTumorkonferenz. Their codes are E, T, M and V.
        JPanel plBeginn = new JPanel(new GridBagLayout());
        JRadioButton rbExakt = new JRadioButton("exakt");
        rbExakt.setActionCommand("E");
        JRadioButton rbTagGeschaetzt = new JRadioButton("Tag geschätzt");
        rbTagGeschaetzt.setActionCommand("T");
        JRadioButton rbMonatGeschaetzt = new JRadioButton("Monat geschätzt");
        rbMonatGeschaetzt.setActionCommand("M");
        JRadioButton rbVollstaendigGeschaetzt = new JRadioButton("vollständig geschätzt");
        rbVollstaendigGeschaetzt.setActionCommand("V");
        bgBeginnGenauigkeitTumorkonferenz.add(rbExakt);
        bgBeginnGenauigkeitTumorkonferenz.add(rbTagGeschaetzt);
        bgBeginnGenauigkeitTumorkonferenz.add(rbMonatGeschaetzt);
        bgBeginnGenauigkeitTumorkonferenz.add(rbVollstaendigGeschaetzt);
        // Preselecting "exakt" means the precision group always starts with a value.
        rbExakt.setSelected(true);
        plBeginn.add(dfTumorkonferenzDatum, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plBeginn.add(rbExakt, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plBeginn.add(rbTagGeschaetzt, util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plBeginn.add(rbMonatGeschaetzt, util.Misc.createGBC(3, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        plBeginn.add(rbVollstaendigGeschaetzt, util.Misc.createGBC(4, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        plTumorkonferenz.add(lbTumorkonferenzMeldeanlass, util.Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plTumorkonferenz.add(cbTumorkonferenzMeldeanlass, util.Misc.createGBC(1, 0, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        plTumorkonferenz.add(lbTumorkonferenzDatum, util.Misc.createGBC(0, 1, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plTumorkonferenz.add(plBeginn, util.Misc.createGBC(1, 1, 3, new Insets(mediumGap, 0, zeroGap, mediumGap)));
        plTumorkonferenz.add(lbTumorKonferenzTyp, util.Misc.createGBC(0, 2, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTumorkonferenz.add(cbTumorKonferenzTyp, util.Misc.createGBC(1, 2, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plTumorkonferenz.add(lbTumorkonferenzAbweichung, util.Misc.createGBC(0, 3, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTumorkonferenz.add(buttonPanel, util.Misc.createGBC(1, 3, 1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        // A blank label gives an empty row between the deviation buttons and the therapy check
        // boxes.
        plTumorkonferenz.add(new JLabel(" "), util.Misc.createGBC(0, 4, 3, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTumorkonferenz.add(checkBoxPanel, util.Misc.createGBC(0, 5, 3, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plTumorkonferenz.add(new JPanel(), util.Misc.createGBC(2, 5, -1));

        plTumorkonferenz.add(new JPanel(), util.Misc.createGBC(2, 6, 1, -1));

        // The Abweichung label is not added here, unlike Meldeanlass, Datum and Typ.
        obligatedLabelsList.addAll(Arrays.asList(lbTumorkonferenzMeldeanlass, lbTumorkonferenzDatum, lbTumorKonferenzTyp));
    }

    /**
     * Index 0 holds the ComboBoxUtility initial string as the first combo entry. Each later entry
     * starts with its code before the colon, and the array order is the order shown in the combo
     * box.
     */
    private String[] getTumorkonferenzTyp() {
        String[] values = new String[5];
        values[0] =  ComboBoxUtility.getInstance().getInitialString();
        values[1] = "praeth: prätherapeutische Tumorkonferenz";
        values[2] = "postop: postoperative Tumorkonferenz";
        values[3] = "postth: posttherapeutische Tumorkonferenz";
        values[4] = "ther: Therapieplanung ohne Tumorkonferenz";
        return values;
    }



    private void addTodesursache(boolean resetFocus, String values) {
        if (values != null && !values.isEmpty()) {
            countTodesursache++;
            // The trailing space keeps the last field when it is empty, because String.split drops
            // trailing empty strings. For example, "A||B||" becomes "1$&A$&B$& ", which splits
            // into four parts; without the space, "1$&A$&B$&" gives only three.
            String tmp = countTodesursache + "||" + values + " ";
            // "||" is rewritten to the same "$&" separator used by the stored values and then
            // split on literally. The regex escapes are needed because "$" and "&" are regex
            // metacharacters.
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");

            // Only the number plus exactly three fields make a row. Input with more or fewer "||"
            // separators, or with its own "$&", adds no row.
            if (entry.length == 4) {
                TodesursacheModel model = new TodesursacheModel(entry);
                // The same model instance fills all three columns of the row.
                todesursacheTableModel.addRow(new Object[]{model, model, model});
            }
        }

        // The focus move is optional so that bulk loading from fillExistingValuesTod leaves the
        // focus where it is.
        if (resetFocus) {
            dfSterbedatum.requestFocusInWindow();
        }

        validateButtonsTodesursache();
        revalidate();
        repaint();
    }


    private void removeTodesursache(Integer number) {
        countTodesursache--;
        // number is a table row index, not the leading number shown in the entry.
        todesursacheTableModel.removeRow(number);
        validateButtonsTodesursache();
        revalidate();
        repaint();
    }


    private void validateButtonsTodesursache() {
        if (countTodesursache > 0) {
            removeTodesursacheButton.setEnabled(true);
        } else {
            removeTodesursacheButton.setEnabled(false);
        }
    }


    /**
     * Reads the death data from a string of "Key:value" fields, each of which must be followed by
     * "$&". A key whose value has no "$&" after it makes substring throw. Keys that are absent
     * leave their widget unchanged.
     */
    private void fillExistingValuesTod(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }

        if (values.contains("Sterbedatum:")) {
            String tmp = values.substring(values.indexOf("Sterbedatum:"));
            // Takes the first "$&" after the key, so the value runs up to the next separator.
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Sterbedatum:", "");
            dfSterbedatum.setDate(tmp);
        }

        if (values.contains("tumorbedingt:")) {
            String tmp = values.substring(values.indexOf("tumorbedingt:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("tumorbedingt:", "");
            setSelectedRadioButton(tmp, bgTod.getElements(), "Tod");
        }

        if (values.contains("Abschluss-ID:")) {
            String tmp = values.substring(values.indexOf("Abschluss-ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Abschluss-ID:", "");
            tfAbschlussID.setText(tmp);
        }

        /******* Todesursachen *******/
        if (values.contains("Todesursache:")) {
            String tmp = values.substring(values.indexOf("Todesursache:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Todesursache:", "");
            // Several causes are joined by "^". The caret is escaped because split takes a regex.
            // Each part is then parsed as "a||b||c" by addTodesursache.
            String[] array = tmp.split("\\^");
            for (String arrayString : array) {
                // Rows are appended to any rows already in the table; nothing is cleared first.
                addTodesursache(false, arrayString);
            }
        }

        // Selects the first row so that a row is selected for the remove button after loading.
        if (tabTodesursache.getRowCount() > 0) {
            tabTodesursache.setRowSelectionInterval(0, 0);
        }

        validateButtonsTodesursache();
    }


    /**
     * Reads the tumour board data in the same "Key:value$&" format. Keys are matched with
     * case-sensitive contains and the first indexOf hit, so no key may occur inside an earlier
     * field. For example, "AS:" does not hit "Meldeanlass:" only because the match is
     * case-sensitive.
     */
    private void fillExistingValuesTumorkonferenz(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }

        if (values.contains("Datum:")) {
            String tmp = values.substring(values.indexOf("Datum:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Datum:", "");
            dfTumorkonferenzDatum.setDate(tmp);
        }

        if (values.contains("Typ:")) {
            String tmp = values.substring(values.indexOf("Typ:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Typ:", "");
            // The trimmed value is looked up among the entries of getTumorkonferenzTyp, so the
            // stored text must match one of them.
            cbTumorKonferenzTyp.setSelectedIndex(ComboBoxUtility.getInstance()
                    .getSelectedIndex(getTumorkonferenzTyp(), tmp.trim()));
        }

        if (values.contains("Meldeanlass:")) {
            String tmp = values.substring(values.indexOf("Meldeanlass:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Meldeanlass:", "");
            // The entries of getMeldeanlassTumorkonferenz all start with a capital letter. The
            // first letter is adjusted before the lookup.
            tmp = lowerToUpperFirst(tmp);
            cbTumorkonferenzMeldeanlass.setSelectedIndex(ComboBoxUtility.getInstance()
                    .getSelectedIndex(getMeldeanlassTumorkonferenz(), tmp.trim()));
        }

        // A box is selected only for exactly "X". Any other value, including " X" or an empty
        // value, clears it. A missing key leaves the box unchanged.
        if (values.contains("CH:")) {
            String tmp = values.substring(values.indexOf("CH:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("CH:", "");
            if ("X".equals(tmp)) {
                chemoTherapy.setSelected(true);
            } else {
                chemoTherapy.setSelected(false);
            }
        }

        if (values.contains("HO:")) {
            String tmp = values.substring(values.indexOf("HO:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("HO:", "");
            if ("X".equals(tmp)) {
                hormonTherapy.setSelected(true);
            } else {
                hormonTherapy.setSelected(false);
            }
        }

        if (values.contains("IM:")) {
            String tmp = values.substring(values.indexOf("IM:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("IM:", "");
            if ("X".equals(tmp)) {
                immunTherapy.setSelected(true);
            } else {
                immunTherapy.setSelected(false);
            }
        }

        if (values.contains("ZS:")) {
            String tmp = values.substring(values.indexOf("ZS:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ZS:", "");
            if ("X".equals(tmp)) {
                substances.setSelected(true);
            } else {
                substances.setSelected(false);
            }
        }

        if (values.contains("SZ:")) {
            String tmp = values.substring(values.indexOf("SZ:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("SZ:", "");
            if ("X".equals(tmp)) {
                stemCellTransplantation.setSelected(true);
            } else {
                stemCellTransplantation.setSelected(false);
            }
        }

        // "CI:" cannot match inside "CIZ:", because a "Z" follows the "CI" there, so this check
        // needs no separator guard.
        if (values.contains("CI:")) {
            String tmp = values.substring(values.indexOf("CI:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("CI:", "");
            if ("X".equals(tmp)) {
                chemoImmunTherapy.setSelected(true);
            } else {
                chemoImmunTherapy.setSelected(false);
            }
        }

        if (values.contains("CZ:")) {
            String tmp = values.substring(values.indexOf("CZ:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("CZ:", "");
            if ("X".equals(tmp)) {
                chemoTherapyAndSubstances.setSelected(true);
            } else {
                chemoTherapyAndSubstances.setSelected(false);
            }
        }

        if (values.contains("CIZ:")) {
            String tmp = values.substring(values.indexOf("CIZ:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("CIZ:", "");
            if ("X".equals(tmp)) {
                chemoImmunTherapyAndSubstances.setSelected(true);
            } else {
                chemoImmunTherapyAndSubstances.setSelected(false);
            }
        }

        // the leading "&" keeps "CIZ:" from matching
        if (values.contains("&IZ:")) {
            // The +1 skips the matched "&". Because the check needs a preceding "&", "IZ:" is
            // found only when it is not the first field of the string.
            String tmp = values.substring(values.indexOf("&IZ:") + 1);
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("IZ:", "");
            if ("X".equals(tmp)) {
                immunTherapyAndSubstances.setSelected(true);
            } else {
                immunTherapyAndSubstances.setSelected(false);
            }
        }

        if (values.contains("WW:")) {
            String tmp = values.substring(values.indexOf("WW:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("WW:", "");
            if ("X".equals(tmp)) {
                watchfulWaiting.setSelected(true);
            } else {
                watchfulWaiting.setSelected(false);
            }
        }

        if (values.contains("AS:")) {
            String tmp = values.substring(values.indexOf("AS:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("AS:", "");
            if ("X".equals(tmp)) {
                activeSurveillance.setSelected(true);
            } else {
                activeSurveillance.setSelected(false);
            }
        }

        if (values.contains("WS:")) {
            String tmp = values.substring(values.indexOf("WS:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("WS:", "");
            if ("X".equals(tmp)) {
                waitAndSee.setSelected(true);
            } else {
                waitAndSee.setSelected(false);
            }
        }

        if (values.contains("OP:")) {
            String tmp = values.substring(values.indexOf("OP:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("OP:", "");
            if ("X".equals(tmp)) {
                operation.setSelected(true);
            } else {
                operation.setSelected(false);
            }
        }

        if (values.contains("ST:")) {
            String tmp = values.substring(values.indexOf("ST:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ST:", "");
            if ("X".equals(tmp)) {
                radioTherapy.setSelected(true);
            } else {
                radioTherapy.setSelected(false);
            }
        }

        if (values.contains("SO:")) {
            String tmp = values.substring(values.indexOf("SO:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("SO:", "");
            if ("X".equals(tmp)) {
                others.setSelected(true);
            } else {
                others.setSelected(false);
            }
        }

        if (values.contains("KW:")) {
            String tmp = values.substring(values.indexOf("KW:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("KW:", "");
            if ("X".equals(tmp)) {
                noTherapy.setSelected(true);
            } else {
                noTherapy.setSelected(false);
            }
        }

        // "Abweichung Patientenwunsch:" selects a button of bgTumorkonferenz rather than setting a
        // check box.
        if (values.contains("Abweichung Patientenwunsch:")) {
            String tmp = values.substring(values.indexOf("Abweichung Patientenwunsch:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Abweichung Patientenwunsch:", "");
            setSelectedRadioButton(tmp, bgTumorkonferenz.getElements(), "Tumorkonferenz");
        }
    }


    /**
     * Gets the konferenz liste.
     *
     * @return the konferenz liste
     */
    private String getKonferenzListe() {
        // Builds the selected therapy codes in fixed checkbox order, with commas only between
        // codes. For example, CH and OP selected give "CH,OP"; no selection gives an empty string.
        String returnValue = "";

        if (chemoTherapy.isSelected()) {
            returnValue += returnValue.isEmpty() ? "CH" : ",CH";
        }
        if (hormonTherapy.isSelected()) {
            returnValue += returnValue.isEmpty() ? "HO" : ",HO";
        }
        if (immunTherapy.isSelected()) {
            returnValue += returnValue.isEmpty() ? "IM" : ",IM";
        }
        if (substances.isSelected()) {
            returnValue += returnValue.isEmpty() ? "ZS" : ",ZS";
        }
        if (stemCellTransplantation.isSelected()) {
            returnValue += returnValue.isEmpty() ? "SZ" : ",SZ";
        }
        if (chemoImmunTherapy.isSelected()) {
            returnValue += returnValue.isEmpty() ? "CI" : ",CI";
        }
        if (chemoTherapyAndSubstances.isSelected()) {
            returnValue += returnValue.isEmpty() ? "CZ" : ",CZ";
        }
        if (chemoImmunTherapyAndSubstances.isSelected()) {
            returnValue += returnValue.isEmpty() ? "CIZ" : ",CIZ";
        }
        if (immunTherapyAndSubstances.isSelected()) {
            returnValue += returnValue.isEmpty() ? "IZ" : ",IZ";
        }
        if (watchfulWaiting.isSelected()) {
            returnValue += returnValue.isEmpty() ? "WW" : ",WW";
        }
        if (activeSurveillance.isSelected()) {
            returnValue += returnValue.isEmpty() ? "AS" : ",AS";
        }
        if (waitAndSee.isSelected()) {
            returnValue += returnValue.isEmpty() ? "WS" : ",WS";
        }
        if (operation.isSelected()) {
            returnValue += returnValue.isEmpty() ? "OP" : ",OP";
        }
        if (radioTherapy.isSelected()) {
            returnValue += returnValue.isEmpty() ? "ST" : ",ST";
        }
        if (others.isSelected()) {
            returnValue += returnValue.isEmpty() ? "SO" : ",SO";
        }
        if (noTherapy.isSelected()) {
            returnValue += returnValue.isEmpty() ? "KW" : ",KW";
        }

        return returnValue;
    }


    /**
     * Clear selection tumorkonferenz.
     */
    private void clearSelectionTumorkonferenz() {
        // Resets every therapy box and the Typ combo. The Meldeanlass combo, the date and
        // bgTumorkonferenz keep their state.
        chemoTherapy.setSelected(false);
        hormonTherapy.setSelected(false);
        immunTherapy.setSelected(false);
        substances.setSelected(false);
        stemCellTransplantation.setSelected(false);
        chemoImmunTherapy.setSelected(false);
        chemoTherapyAndSubstances.setSelected(false);
        chemoImmunTherapyAndSubstances.setSelected(false);
        immunTherapyAndSubstances.setSelected(false);
        watchfulWaiting.setSelected(false);
        activeSurveillance.setSelected(false);
        waitAndSee.setSelected(false);
        operation.setSelected(false);
        radioTherapy.setSelected(false);
        others.setSelected(false);
        noTherapy.setSelected(false);
        // Index 0 is the initial entry. setSelectedIndex(0) throws IllegalArgumentException if the
        // combo has no items.
        cbTumorKonferenzTyp.setSelectedIndex(0);
    }


    /**
     * Entrys for Intention-ST.
     *
     * @return the strings
     */
    private String[] getIntentionST() {
        // Index 0 is the initial entry from ComboBoxUtility, and the following entries start with
        // their code letter. The combo indices follow this order, so reordering the array changes
        // which index each code maps to.
        String[] array = new String[6];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "K: kurativ";
        array[2] = "P: palliativ";
        array[3] = "O: lokal kurativ bei Oligometastasierung";
        array[4] = "S: Sonstiges";
        array[5] = "X: fehlende Angabe";
        return array;
    }


    /**
     * Entrys for Stellung-OP.
     *
     * @return the strings
     */
    private String[] getStellungOP() {
        String[] array = new String[7];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "O: Ohne Bezug zu einer operativen Therapie";
        array[2] = "A: adjuvant";
        array[3] = "N: neoadjuvant";
        array[4] = "I: intraoperativ";
        array[5] = "2: additiv";
        array[6] = "S: Sonstiges";
        return array;
    }


    /**
     * Entrys for Meldeanlass-ST.
     *
     * @return the strings
     */
    private String[] getMeldeanlassST() {
        // Unlike the coded lists, these entries have no code prefix and are matched as plain
        // words.
        String[] array = new String[3];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "Behandlungsbeginn";
        array[2] = "Behandlungsende";
        return array;
    }


    /**
     * Entrys for Meldeanlass-Tumorkonferenz.
     *
     * @return the strings
     */
    private String[] getMeldeanlassTumorkonferenz() {
        // A stored Meldeanlass value is looked up in this array, so each entry must match the
        // stored word after its first letter is capitalised and the value is trimmed.
        String[] array = new String[5];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "Diagnose";
        array[2] = "Behandlungsbeginn";
        array[3] = "Behandlungsende";
        array[4] = "Statusaenderung";
        return array;
    }


    /**
     * Entrys for Ende-Grund.
     *
     * @return the strings
     */
    private String[] getEndeGrund() {
        // Index 0 is the initial entry; the rest start with their one-letter code.
        String[] array = new String[9];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "E: Reguläres Ende";
        array[2] = "F: Zieldosis erreicht mit Unterbrechung >= 3 Kalendertage";
        array[3] = "A: Abbruch wegen Nebenwirkungen";
        array[4] = "P: Abbruch wegen Progress";
        array[5] = "S: Abbruch aus sonstigen Gründen";
        array[6] = "V: Patient verweigert weitere Therapie";
        array[7] = "T: Patient verstorben";
        array[8] = "U: unbekannt";
        return array;
    }
    
    /**
     * Fills the four radiotherapy combo boxes, sets up the radiotherapy table and its buttons, and
     * lays them out in plRadiotherapy.
     */
    private void fillPlRadiotherapy() {
        int row = 0;
        
        // Aktualisiere die ComboBoxen
        ComboBoxUtility.getInstance().fillComboBox(cbIntention, getIntentionST());
        ComboBoxUtility.getInstance().fillComboBox(cbStellungOP, getStellungOP());
        ComboBoxUtility.getInstance().fillComboBox(cbMeldeanlassST, getMeldeanlassST());
        ComboBoxUtility.getInstance().fillComboBox(cbEndeGrund, getEndeGrund());
        
        // Widths are measured from placeholder text in the panel's current font, so they scale
        // with the font size.
        int column1Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxx ");
        int column2Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxx-xx-xx ");
        int column3Width = this.getFontMetrics(this.getFont()).stringWidth(" xxxxxxxxxxxxxx ");

        JScrollPane radioTherapyScrollPane = new JScrollPane(tabRadioTherapy);
        radioTherapyScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        radioTherapyScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        tabRadioTherapy.setModel(radioTherapyTableModel);

        tabRadioTherapy.getTableHeader().setReorderingAllowed(false);
        tabRadioTherapy.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabRadioTherapy.setDefaultRenderer(Object.class, new RadioTherapyTableCellRenderer());

        // The model must have at least 19 columns, otherwise getColumn throws. Column 0 gets the
        // short width, columns 1 and 2 the date width, and all others the wide width.
        tabRadioTherapy.getColumnModel().getColumn(0).setPreferredWidth(column1Width);
        tabRadioTherapy.getColumnModel().getColumn(1).setPreferredWidth(column2Width);
        tabRadioTherapy.getColumnModel().getColumn(2).setPreferredWidth(column2Width);
        tabRadioTherapy.getColumnModel().getColumn(3).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(4).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(5).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(6).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(7).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(8).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(9).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(10).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(11).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(12).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(13).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(14).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(15).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(16).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(17).setPreferredWidth(column3Width);
        tabRadioTherapy.getColumnModel().getColumn(18).setPreferredWidth(column3Width);

        // Example: a default row height of 16 gives 24.
        tabRadioTherapy.setRowHeight((int) (tabRadioTherapy.getRowHeight() * 1.5));
        tabRadioTherapy.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabRadioTherapy.setSelectionForeground(Color.WHITE);
        tabRadioTherapy.setPreferredScrollableViewportSize(null);

        // Preferred width of the scroll pane. Example with widths 60, 80 and 110 px: 60 + 2·80 +
        // 17·110 = 2090 px.
        int width = column1Width
                + 2 * column2Width
                + 17 * column3Width;

        JPanel buttonRadioTherapyPanel = new JPanel(new GridBagLayout());
        buttonRadioTherapyPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        // Listeners are added on every call, so this method must run only once per form, or each
        // click would act several times.
        editRadioTherapyButton.addActionListener(ae -> {
            editRadioTherapy();
        });
        addRadioTherapyButton.addActionListener(ae -> {
            String newEntry = BestrahlungDialog.getInstance(evaClient).showDialog("", "");
            addRadioTherapy(true, newEntry);
        });
        removeRadioTherapyButton.addActionListener(ae -> {
            int selectedRow = tabRadioTherapy.getSelectedRow();
            // A negative index means no row is selected, so there is nothing to remove.
            if (selectedRow < 0) {
                return;
            }
            removeRadioTherapy(selectedRow);
            // Once the last radiotherapy entry is gone, the delete button is disabled.
            if (countRadioTherapy == 0) {
                removeRadioTherapyButton.setEnabled(false);
            }
        });

        buttonRadioTherapyPanel.add(addRadioTherapyButton, util.Misc.createGBC(0, ++row, GridBagConstraints.RELATIVE,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonRadioTherapyPanel.add(editRadioTherapyButton, util.Misc.createGBC(0, ++row, GridBagConstraints.RELATIVE,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
        buttonRadioTherapyPanel.add(removeRadioTherapyButton, (util.Misc.createGBC(0, ++row, GridBagConstraints.RELATIVE,
                new Insets(zeroGap, zeroGap, zeroGap, zeroGap))));

        util.Misc.setComponentSize(radioTherapyScrollPane, new Dimension(width, 150));
        // Preselects the first row so that edit and delete have a target without a click.
        if (tabRadioTherapy.getRowCount() > 0) {
            tabRadioTherapy.setRowSelectionInterval(0, 0);
        }

        
        // ComboBoxen mit ihren Labels anordnen
        JPanel plCombobox = new JPanel(new GridBagLayout());
        
        row = 0;
        // Each label sits in column 0 and its combo box in column 1 of the same row.
        plCombobox.add(lbMeldeanlassST, 
                util.Misc.createGBC(0, 0, 1, new Insets(largeGap, mediumGap, zeroGap, mediumGap)));
        plCombobox.add(cbMeldeanlassST, util.Misc.createGBC(
                1, row, GridBagConstraints.RELATIVE, new Insets(largeGap, 0, zeroGap, mediumGap)));
        plCombobox.add(lbIntention, util.Misc.createGBC(
                0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plCombobox.add(cbIntention, util.Misc.createGBC(
                1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plCombobox.add(lbStellungOP, util.Misc.createGBC(
                0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plCombobox.add(cbStellungOP, util.Misc.createGBC(
                1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plCombobox.add(lbEndeGrund, util.Misc.createGBC(
                0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plCombobox.add(cbEndeGrund, util.Misc.createGBC(
                1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        
        row = 0;
        // The combo box panel spans three columns above the table; the blank label adds vertical
        // space before the heading.
        plRadiotherapy.add(plCombobox, util.Misc.createGBC(0, row++, 3, new Insets(largeGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(new JLabel("     "), util.Misc.createGBC(0, row++, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(new JLabel("<html><b>Bestrahlung</b></html>"), util.Misc.createGBC(0, row++, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        // The button panel and the scroll pane share one row, with the buttons on the left.
        plRadiotherapy.add(buttonRadioTherapyPanel, util.Misc.createGBC(0, row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plRadiotherapy.add(radioTherapyScrollPane, util.Misc.createGBC(1, row++, GridBagConstraints.RELATIVE, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        
        // Both lists are appended to on every call, so repeated calls add the labels again.
        obligatedLabelsList.addAll(Arrays.asList(lbMeldeanlassST,
                lbIntention, lbStellungOP));
        dimensionLabelsList.addAll(Arrays.asList(lbDiagnose, lbMeldebegruendung,
                lbMelderID, lbAnmerkung, lbEigeneLeistung, lbZertifizierung,
                lbMeldepflicht, lbDiagnosedatum,
                lbSeitenlokalisation));
        validateButtonsRadiotherapy();
        revalidate();
        repaint();
    }
    
    private void determineRadioTherapyID() {
        String values = existingValues.get("ST");
        if (values == null || values.isEmpty()
                || !values.contains("ID:")) {
            radioTherapyID = UUID.randomUUID().toString();
        } else {
            // Takes the text after the first "ID:" up to the next "$&". Example: "A$&ID:abc$&B"
            // gives "abc". Without "ID:" in the "ST" value, a fresh random UUID is used.
            String tmp = values.substring(values.indexOf("ID:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            radioTherapyID = tmp;
        }
    }
  
    public boolean saveModulGeneral(String lfdnr) {
        // Subscripts are "KRM", patient ID, lfdnr and "ModuleAllgemein"; the kill below uses the
        // same path, so the two must be kept in step.
        Globals generalGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModuleAllgemein"});
        
        // Only dates that are set are written, converted from the German format; an empty date
        // field leaves its subscript absent.
        if (dfDateSocial.getDate() != null) {
            Global socialDate = new Global(new String[]{"Sozialdienstkontakt"});
            socialDate.setValue(dfDateSocial.getDateObdsFromGerman());
            generalGlobal.addGlobal(socialDate);
        }
        if (dfDatePsycho.getDate() != null) {
            Global psychoDate = new Global(new String[]{"Psychoonkologiekontakt"});
            psychoDate.setValue(dfDatePsycho.getDateObdsFromGerman());
            generalGlobal.addGlobal(psychoDate);
        }
        if (dfDateStudy.getDate() != null) {
            Global studyDate = new Global(new String[]{"Studienteilnahme"});
            studyDate.setValue(dfDateStudy.getDateObdsFromGerman());
            generalGlobal.addGlobal(studyDate);
        }
        
        // The stored node is deleted before writing, so a date cleared in the form does not
        // survive from an earlier save. If the delete succeeds and the write fails, the node stays
        // deleted and false is returned.
        try {
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA",
                    new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModuleAllgemein"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), generalGlobal);
            return true;
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
    }

    private void validateButtonsDKKR() {
        // Studien Button
        String tmp = cbTherapieStudie.getSelectedItem().toString();
        if (tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
        }
        if ("J".equals(tmp)) {
            addStudieButton.setEnabled(true);
        } else {
            addStudieButton.setEnabled(false);
        }
        // Studien Löschen
        if (countStudie > 0) {
            removeStudieButton.setEnabled(true);
        } else {
            removeStudieButton.setEnabled(false);
        }
        // Syndrom Löschen
        if (countSyndrom > 0) {
            removeSyndromButton.setEnabled(true);
        } else {
            removeSyndromButton.setEnabled(false);
        }
    }
    
    private String[] getAustauschDKKR() {
        // Index 0 is the utility's initial entry; the bracketed number is the code of each choice.
        String[] array = new String[5];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "Patientin/Patient/Eltern/Sorgeberechtige wurde/n informiert und hat/haben widersprochen [1]";
        array[2] = "Patientin/Patient/Eltern/Sorgeberechtige wurde/n informiert und hat/haben nicht widersprochen [2]";
        array[3] = "Die Informierung unterblieb [9]";
        return array;
    }
    
    private String[] getMeldungDKKR() {
        // Index 0 is the utility's initial entry; the number in brackets at the end of each text
        // is its code.
        String[] array = new String[5];
        array[0] = ComboBoxUtility.getInstance().getInitialString();
        array[1] = "EW liegt von/vom Sorgeberechtigten vor [1]";
        array[2] = "EW wurde verweigert [2]";
        array[3] = "EW wird bald nachgereicht [3]";
        array[4] = "EW liegt vom Patienten selbst vor [5]";
        return array;
    }
    
    private void addStudie(boolean resetFocus, String values) {
        if (values != null && !values.isEmpty()) {
            countStudie++;
            // The trailing space keeps the last field present even when it is empty, because
            // String.split drops trailing empty strings. Example with countStudie 1 and values
            // "A$&B$&": "1||A$&B$& " becomes "1$&A$&B$& " and splits into "1", "A", "B", " ",
            // which is four fields.
            String tmp = countStudie + "||" + values + " ";
            // Any "||" inside values also becomes a field separator, so values may separate their
            // fields with either "||" or "$&".
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");
            // A row is added only when the counter and the values make exactly four fields; the
            // same model object fills all three columns.
            if (entry.length == 4) {
                TherapyStudyModel model;
                model = new TherapyStudyModel(entry);
                therapyStudyTableModel.addRow(new Object[]{model, model, model});
            }
        }
        // Focus goes back to cbMeldungEW only when the caller asks for it.
        if (resetFocus) {
            cbMeldungEW.requestFocusInWindow();
        }
        validateButtonsDKKR();
        revalidate();
        repaint();
    }
    
    private void removeStudie(Integer number) {
        // Decremented together with the row removal so that validateButtonsDKKR sees the current
        // number of studies.
        countStudie--;
        therapyStudyTableModel.removeRow(number);
        revalidate();
        repaint();
    }
    
    private void addSyndrom(boolean resetFocus, String value) {
        if (value != null && !value.isEmpty()) {
            countSyndrom++;
            // Same scheme as addStudie, with three fields. Example with countSyndrom 2 and value
            // "X$&": "2$&X$& " splits into "2", "X", " ".
            String tmp = countSyndrom + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");
            if (entry.length == 3) {
                SyndromModel model;
                model = new SyndromModel(entry);
                syndromTableModel.addRow(new Object[]{model, model});
            }
        }
        if (resetFocus) {
            cbMeldungEW.requestFocusInWindow();
        }
        validateButtonsDKKR();
    }
    
    private void removeSyndrom(Integer number) {
        // Kept equal to the syndrome table's row count, which validateButtonsDKKR relies on.
        countSyndrom--;
        syndromTableModel.removeRow(number);
        revalidate();
        repaint();
    }
     
    private void removeAllStudies() {
        addStudieButton.setEnabled(false);
        int count = tabTherapyStudy.getRowCount();
        if (count > 0) {
            // Removes from the last row to the first so that the indices of the rows still to be
            // removed do not shift.
            for (int i = count - 1; i >= 0; i--) {
                removeStudie(i);
            }
        }
    }

    
    /**
     * save the values of the database table ModulDKKR in the database
     *
     * @return boolean whether data got saved or not
     */
    public boolean saveModulDKKR(String lfdnr) {
        // All ModulDKKR keys are collected here and written in one setGlobals call after the kill.
        Globals dkkrGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulDKKR"});

        // consent
        Global einwilligung = new Global(new String[]{"Einwilligung"});
        String tmp = cbMeldungEW.getSelectedItem().toString();
        // Only items containing ":" are stored, as the text before the first colon, so "A: text"
        // stores "A". An item without a colon leaves the key unset.
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            einwilligung.setValue(tmp);
            dkkrGlobal.addGlobal(einwilligung);
        }
        // have sharing of data been permitted?
        Global datenaustausch = new Global(new String[]{"Datenaustausch DKKR"});
        tmp = cbMeldungAustausch.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            datenaustausch.setValue(tmp);
            dkkrGlobal.addGlobal(datenaustausch);
        }
        // was the patient part of special therapy study?
        Global studie = new Global(new String[]{"Therapiestudiepatient"});
        tmp = cbTherapieStudie.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(":"));
            studie.setValue(tmp);
            dkkrGlobal.addGlobal(studie);
        }
        // write the datas to the database
        try {
            // The kill removes the whole ModulDKKR node, including the Therapiestudie and Syndrom
            // rows below it. Rows deleted from a table therefore do not survive a save. It has to
            // come before setGlobals. If the kill succeeds and the write fails, the node stays
            // empty and false is returned.
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulDKKR"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), dkkrGlobal);

        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        // save study data
        if (countStudie > 0) {
            // there is at least one therapy study
            int i = 0;
            // The loop runs over countStudie, not the table's row count, so countStudie must not
            // exceed the visible row count. With a sorter set, convertRowIndexToModel throws
            // IndexOutOfBoundsException for a view index past the end.
            while (i < countStudie) {
                // Subscripts count from 1 in displayed order. View row 0 is stored as
                // "Therapiestudie",1, so the stored order follows the current sort, not the model
                // order.
                Globals dkkrStudieGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulDKKR", "Therapiestudie", String.valueOf(i + 1)});

                // get the data from the table
                int selectedRowModel = tabTherapyStudy.convertRowIndexToModel(i); // because of sorting and filtering
                // Column 0 of each model row holds the whole TherapyStudyModel, not a single
                // display value.
                TherapyStudyModel model = (TherapyStudyModel) tabTherapyStudy.getModel().getValueAt(
                        selectedRowModel, 0);

                // therapy name
                Global name = new Global(new String[]{"Name"});
                name.setValue(model.getTherapyName());
                dkkrStudieGlobal.addGlobal(name);

                // therapy number
                Global nummer = new Global(new String[]{"Nummer"});
                nummer.setValue(model.getTherapyNr());
                dkkrStudieGlobal.addGlobal(nummer);

                // save this row
                try {
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), dkkrStudieGlobal);
                    // The counter only advances after a successful write. A failure returns false,
                    // leaving rows 1..i already written under the freshly killed node.
                    i++;
                } catch (RemoteException | MumpsExecuteException ex) {
                    String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                    Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                    return false;
                }
            }
        }

        // save syndrom data
        if (countSyndrom > 0) {
            // there is at least one syndrom
            int i = 0;
            while (i < countSyndrom) {
                // Syndrom rows use the same scheme as the studies: view row i is stored under
                // subscript i+1.
                Globals dkkrSyndromGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ModulDKKR", "Syndrom", String.valueOf(i + 1)});

                // get the data from the table
                int selectedRowModel = tabSyndrom.convertRowIndexToModel(i); // because of sorting and filtering
                // Column 0 holds the whole SyndromModel for the row.
                SyndromModel model = (SyndromModel) tabSyndrom.getModel().getValueAt(
                        selectedRowModel, 0);

                // syndrom name
                Global name = new Global(new String[]{"Name"});
                name.setValue(model.getName());
                dkkrSyndromGlobal.addGlobal(name);

                // save this row
                try {
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), dkkrSyndromGlobal);
                    i++;
                } catch (RemoteException | MumpsExecuteException ex) {
                    String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                    Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                    return false;
                }
            }
        }

        return true; // everything was fine
    }

    /**
     * save the values of the database table Verlauf in the database
     *
     * @return boolean whether data got saved or not
     */
    public boolean saveVerlauf(String lfdnr) {
        try {
            // determine the id of the course entry
            determineVerlaufID();

            // init global
            Globals verlaufGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Verlauf"});

            // check for obligate fields
            String allInserted = checkObligatedFieldsVerlauf();
            Global missingFields = new Global(new String[]{"missing fields"});
            // The flag is "X" whenever the list of missing mandatory fields is non-empty, and
            // empty otherwise. Both keys are written on every save, even when nothing is missing.
            String tmp = allInserted.isEmpty() ? "" : "X";
            missingFields.setValue(tmp);
            verlaufGlobal.addGlobal(missingFields); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"Verlauf","missing fields") = "" or "X"
            Global missingFieldsList = new Global(new String[]{"missing fields list"});
            missingFieldsList.setValue(allInserted);
            verlaufGlobal.addGlobal(missingFieldsList); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"Verlauf","missing fields list") = "Feld1, Feld2"

            Global id = new Global(new String[]{"ID"});
            id.setValue(verlaufID);
            verlaufGlobal.addGlobal(id); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"Verlauf","ID") = "xyz"

            Global meldeanlass = new Global(new String[]{"Meldeanlass"});
            tmp = cbMeldeanlassV.getSelectedItem().toString();
            // Items containing "..." count as no selection and are not written. Any other text is
            // stored lowercased, not cut at a colon.
            if (tmp != null && !tmp.contains("...")) {
                tmp = tmp.toLowerCase();
                meldeanlass.setValue(tmp);
                verlaufGlobal.addGlobal(meldeanlass); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"Verlauf","Meldeanlass") = <it>
            }

            Global untersuchungsdatum = new Global(new String[]{"Untersuchungsdatum"});
            // A missing date, or a date text containing " 01.01.2000 " with its surrounding
            // spaces, counts as not entered. Otherwise the value from getDateObdsFromGerman is
            // stored.
            if (!(dfDateUntersuchung.getDate() == null || dfDateUntersuchung.getDate().contains(" 01.01.2000 "))) {
                untersuchungsdatum.setValue(dfDateUntersuchung.getDateObdsFromGerman());
                verlaufGlobal.addGlobal(untersuchungsdatum); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"Verlauf","Untersuchungsdatum") = <date>
            }

            Global gesamtbeurteilung = new Global(new String[]{"Gesamtbeurteilung"});
            tmp = cbGesamtbeurteilung.getSelectedItem().toString();
            if (tmp != null && tmp.contains(":")) {
                // The check looks for ":" but the cut uses ": ". Every item containing a colon
                // must put a space after it, so "A: text" becomes "A".
                tmp = tmp.substring(0, tmp.indexOf(": "));
                gesamtbeurteilung.setValue(tmp);
                verlaufGlobal.addGlobal(gesamtbeurteilung); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"Verlauf","Gesamtbeurteilung") = <ge>
            }

            Global lokTumorstatus = new Global(new String[]{"Lokaler Tumorstatus"});
            tmp = cbLokTumorstatus.getSelectedItem().toString();
            if (tmp != null && tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                lokTumorstatus.setValue(tmp);
                verlaufGlobal.addGlobal(lokTumorstatus);
            }

            Global lymphknTumorstatus = new Global(new String[]{"Tumorstatus Lymphknoten"});
            tmp = cbLymphknotenTumorstatus.getSelectedItem().toString();
            if (tmp != null && tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                lymphknTumorstatus.setValue(tmp);
                verlaufGlobal.addGlobal(lymphknTumorstatus);
            }

            Global fernmetTumorstatus = new Global(new String[]{"Tumorstatus Fernmetastasen"});
            tmp = cbFernmetastasenTumorstatus.getSelectedItem().toString();
            if (tmp != null && tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                fernmetTumorstatus.setValue(tmp);
                verlaufGlobal.addGlobal(fernmetTumorstatus);
            }

            // write global to database
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Verlauf"});
            // The kill just above clears the whole Verlauf node first. A field skipped in this
            // save, such as a placeholder selection, leaves no old value behind.
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), verlaufGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }
        return true; // everything was fine
    }

    /**
     * save the values of the database table KRM_ST in the database
     *
     * @return boolean whether data got saved or not
     */
    public boolean saveRadioTherapy(String lfdnr) {
        // determine the id of the radio therapy entry
        determineRadioTherapyID();

        // ST head keys are gathered here. The Bestrahlung rows are written separately after this
        // node has been saved.
        Globals stGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ST"});

        // check for obligate fields
        String allInserted = checkObligatedFieldsRadioTherapy();
        Global missingFields = new Global(new String[]{"missing fields"});
        String tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        stGlobal.addGlobal(missingFields); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","missing fields") = "" or "X"
        Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        stGlobal.addGlobal(missingFieldsList); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","missing fields list") = "Feld1, Feld2"

        // data for db table
        Global id = new Global(new String[]{"ID"});
        id.setValue(radioTherapyID);
        stGlobal.addGlobal(id); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","ID") = "xyz"

        Global meldeanlass = new Global(new String[]{"Meldeanlass"});
        tmp = cbMeldeanlassST.getSelectedItem().toString();
        // Unlike the other ST fields, Meldeanlass is stored as the full item text. It is neither
        // cut at a colon nor skipped for placeholder items.
        meldeanlass.setValue(tmp);
        stGlobal.addGlobal(meldeanlass); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","Meldeanlass") = <ma>

        Global intention = new Global(new String[]{"Intention"});
        tmp = cbIntention.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            intention.setValue(tmp);
            stGlobal.addGlobal(intention); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","Intention") = <in>
        }

        Global stellungOP = new Global(new String[]{"Stellung OP"});
        tmp = cbStellungOP.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            stellungOP.setValue(tmp);
            stGlobal.addGlobal(stellungOP); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","Stellung OP") = <si>
        }

        Global endeGrund = new Global(new String[]{"Ende Grund"});
        tmp = cbEndeGrund.getSelectedItem().toString();
        if (tmp != null && tmp.contains(":")) {
            tmp = tmp.substring(0, tmp.indexOf(": "));
            endeGrund.setValue(tmp);
            stGlobal.addGlobal(endeGrund); // global ^KRMDATA("KRM",<patient id>,<lfdnr>,"ST","Ende Grund") = <eg>
        }

        // write global to database
        try {
            // Killing the ST node also drops every Bestrahlung row stored below it. The rows
            // written later renumber from 1, so no stale entries remain.
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ST"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), stGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        // save radio therapy data
        if (countRadioTherapy > 0) {
            // One try covers the whole loop. A failure on row k keeps rows 1..k-1, returns false
            // and skips saveSideEffects.
            try {
                // there is at least one radiation entry
                for (int i = 0; i < countRadioTherapy; i++) {
                    // Subscripts count from 1 in view order. A second visible row is stored at
                    // "Bestrahlung",2.
                    Globals radioTherapyGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "ST", "Bestrahlung", String.valueOf(i + 1)});

                    // get the data from the table
                    int selectedRowModel = tabRadioTherapy.convertRowIndexToModel(i); // because of sorting and filtering
                    // Column 0 holds the whole RadioTherapyModel for the row.
                    RadioTherapyModel model = (RadioTherapyModel) tabRadioTherapy.getModel().getValueAt(
                            selectedRowModel, 0);

                    // radio therapy's beginning date
                    Global beginn = new Global(new String[]{"Beginn"});
                    // convert date for writing into database
                    String dateObds = DateUtility.convertToFormat(model.getBegin(), "yyyy-MM-dd");
                    beginn.setValue(dateObds);
                    radioTherapyGlobal.addGlobal(beginn);

                    // radio therapy's end date
                    Global ende = new Global(new String[]{"Ende"});
                    // convert date for writing into database
                    dateObds = DateUtility.convertToFormat(model.getEnd(), "yyyy-MM-dd");
                    ende.setValue(dateObds);
                    radioTherapyGlobal.addGlobal(ende);

                    // application type
                    Global applikationsart = new Global(new String[]{"Applikationsart"});
                    applikationsart.setValue(model.getApplikationsart());
                    radioTherapyGlobal.addGlobal(applikationsart);

                    // area that has to be irradiated (target area)
                    Global zielgebiet = new Global(new String[]{"Zielgebiet"});
                    zielgebiet.setValue(model.getZielgebiet());
                    radioTherapyGlobal.addGlobal(zielgebiet);

                    // version of the target area's description
                    Global zielgebietVersion = new Global(new String[]{"Zielgebiet Version"});
                    zielgebietVersion.setValue(model.getZielgebietVersion());
                    radioTherapyGlobal.addGlobal(zielgebietVersion);

                    // which side
                    Global seiteZielgebiet = new Global(new String[]{"Seite Zielgebiet"});
                    seiteZielgebiet.setValue(model.getSeiteZielgebiet());
                    radioTherapyGlobal.addGlobal(seiteZielgebiet);

                    // Strahlenart
                    Global strahlenart = new Global(new String[]{"Strahlenart"});
                    strahlenart.setValue(model.getStrahlenart());
                    radioTherapyGlobal.addGlobal(strahlenart);

                    // Gesamtdosis
                    Global gesamtdosis = new Global(new String[]{"Gesamtdosis"});
                    gesamtdosis.setValue(model.getGesamtdosis());
                    radioTherapyGlobal.addGlobal(gesamtdosis);

                    // Einzeldosis
                    Global einzeldosis = new Global(new String[]{"Einzeldosis"});
                    einzeldosis.setValue(model.getEinzeldosis());
                    radioTherapyGlobal.addGlobal(einzeldosis);

                    // Einheit Gesamtdosis
                    Global gesamtdosisEinheit = new Global(new String[]{"Gesamtdosis Einheit"});
                    gesamtdosisEinheit.setValue(model.getGesamtdosisEinheit());
                    radioTherapyGlobal.addGlobal(gesamtdosisEinheit);

                    // Einheit Einzeldosis
                    Global einzeldosisEinheit = new Global(new String[]{"Einzeldosis Einheit"});
                    einzeldosisEinheit.setValue(model.getEinzeldosisEinheit());
                    radioTherapyGlobal.addGlobal(einzeldosisEinheit);

                    // Boostbestrahlung
                    Global boost = new Global(new String[]{"Boost"});
                    boost.setValue(model.getBoost());
                    radioTherapyGlobal.addGlobal(boost);

                    // simultan Chemotherapie
                    Global radioChemie = new Global(new String[]{"Radiochemo"});
                    radioChemie.setValue(model.getRadiochemie());
                    radioTherapyGlobal.addGlobal(radioChemie);

                    // stereotaktische Verfahren
                    Global stereotaktisch = new Global(new String[]{"Stereotaktisch"});
                    stereotaktisch.setValue(model.getStereotaktisch());
                    radioTherapyGlobal.addGlobal(stereotaktisch);

                    // Atemgetriggert
                    Global atemgetriggert = new Global(new String[]{"Atemgetriggert"});
                    atemgetriggert.setValue(model.getAtemgetriggert());
                    radioTherapyGlobal.addGlobal(atemgetriggert);

                    // Interstitiell, endokavitär, intraoperativ
                    Global interstitiellEndokavitaer = new Global(new String[]{"Interstitiell endokavitaer"});
                    interstitiellEndokavitaer.setValue(model.getInterstitiellEndokavitaer());
                    radioTherapyGlobal.addGlobal(interstitiellEndokavitaer);

                    // Art der Niedrigratentherapie
                    Global rateType = new Global(new String[]{"Rate Type"});
                    rateType.setValue(model.getRateType());
                    radioTherapyGlobal.addGlobal(rateType);

                    // Metabolischer Typ der Nuklearmedizinischen Therapie
                    Global metabolischTyp = new Global(new String[]{"Metabolisch Typ"});
                    metabolischTyp.setValue(model.getMetabolischTyp());
                    radioTherapyGlobal.addGlobal(metabolischTyp);

                    // write the global into the database
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), radioTherapyGlobal);
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                return false;
            }
        }

        // save radio therapies side effects
        saveSideEffects(lfdnr, "ST");

        return true; // everything was fine
    }


    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public-methods">
    public boolean saveSYST(String lfdnr) {
        determineSystID();
        Globals systGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "SYST"});

        String allInserted = checkObligatedFieldsSyst();
        Global missingFields = new Global(new String[]{"missing fields"});
        // The flag is "X" whenever the check returned a non-empty list of missing fields, and
        // empty otherwise. The list itself is stored next to it.
        String tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        systGlobal.addGlobal(missingFields);

        Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        systGlobal.addGlobal(missingFieldsList);

        Global id = new Global(new String[]{"ID"});
        id.setValue(systID);
        systGlobal.addGlobal(id);

        Global meldeanlass = new Global(new String[]{"Meldeanlass"});
        tmp = cbMeldeanlassSyst.getSelectedItem().toString();
        // Meldeanlass stores the whole item text in lower case, not a code prefix.
        tmp = tmp.toLowerCase();
        meldeanlass.setValue(tmp);
        systGlobal.addGlobal(meldeanlass);

        Global intention = new Global(new String[]{"Intention"});
        tmp = cbIntentionSyst.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                // Only the code before the first ": " is stored. For example, the item "A: some
                // text" stores "A". Items without a colon store nothing for this key.
                tmp = tmp.substring(0, tmp.indexOf(": "));
                intention.setValue(tmp);
                systGlobal.addGlobal(intention);
            }
        }

        Global stellungOP = new Global(new String[]{"Stellung OP"});
        tmp = cbStellungOP.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                stellungOP.setValue(tmp);
                systGlobal.addGlobal(stellungOP);
            }
        }

        Global beginn = new Global(new String[]{"Beginn"});
        if (dfDateBeginSyst.getDate() != null) {
            // A begin date whose text contains " 01.01.2000 ", including the surrounding spaces,
            // is not stored. Any other non-null date is converted with getDateObdsFromGerman.
            if (!dfDateBeginSyst.getDate().contains(" 01.01.2000 ")) {
                beginn.setValue(dfDateBeginSyst.getDateObdsFromGerman());
                systGlobal.addGlobal(beginn);
            }
        }

        if (bgBeginnGenauigkeitSyst.getSelection() != null) {
            Global beginnGenauigkeit = new Global(new String[]{"Beginn Genauigkeit"});
            tmp = bgBeginnGenauigkeitSyst.getSelection().getActionCommand();
            beginnGenauigkeit.setValue(tmp);
            systGlobal.addGlobal(beginnGenauigkeit);
        }

        if (dfDateEndSyst.getDate() != null) {
            if (!dfDateEndSyst.getDate().isEmpty()) {
                Global ende = new Global(new String[]{"Ende"});
                ende.setValue(dfDateEndSyst.getDateObdsFromGerman());
                systGlobal.addGlobal(ende);
            }
        }

        Global endeGrund = new Global(new String[]{"Ende Grund"});
        tmp = cbEndeGrundSyst.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                endeGrund.setValue(tmp);
                systGlobal.addGlobal(endeGrund);
            }
        }

        Global therapieart = new Global(new String[]{"Therapieart"});
        tmp = cbKindOfTherapy.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                tmp = tmp.substring(0, tmp.indexOf(": "));
                therapieart.setValue(tmp);
                systGlobal.addGlobal(therapieart);
            }
        }

        Global protokoll = new Global(new String[]{"Protokoll"});
        protokoll.setValue(tfProtokoll.getText());
        systGlobal.addGlobal(protokoll);

        try {
            // The whole SYST subtree for this report is deleted before the new nodes are written.
            // Any node skipped in this save, such as a combo with no "code: text" item, therefore
            // does not keep an older value.
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "SYST"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), systGlobal);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        if (countSubstances > 0) {
            // The loop runs to countSubstances, not to the table's row count. The counter has to
            // stay equal to the number of rows in tabSubstances.
            for (int i = 0; i < countSubstances; ++i) {
                Globals substancesGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "SYST", "Substanz", String.valueOf(i + 1)});
                // Rows are written in the table's view order, so the stored index 1..n follows the
                // displayed, possibly sorted, order and not the model order.
                int selectedRowModel = tabSubstances.convertRowIndexToModel(i);
                SubstancesModel model = (SubstancesModel) tabSubstances.getModel().getValueAt(selectedRowModel, 0);
                // A substance without an ATC code has the marker "fehlt". Its free-text name from
                // getSubstanz is stored as Bezeichnung, and SubstanzATC and ATC-Code are written
                // as empty strings so the nodes still exist.
                if ("fehlt".equals(model.getATCCode())) {
                    Global bezeichnung = new Global(new String[]{"Bezeichnung"});
                    bezeichnung.setValue(model.getSubstanz());
                    substancesGlobal.addGlobal(bezeichnung);

                    Global substanz = new Global(new String[]{"SubstanzATC"});
                    substanz.setValue("");
                    substancesGlobal.addGlobal(substanz);

                    Global atcCode = new Global(new String[]{"ATC-Code"});
                    atcCode.setValue("");
                    substancesGlobal.addGlobal(atcCode);

                    Global atcVersion = new Global(new String[]{"ATC-Version"});
                    atcVersion.setValue(model.getVersion());
                    substancesGlobal.addGlobal(atcVersion);

                } else {
                    Global bezeichnung = new Global(new String[]{"Bezeichnung"});
                    bezeichnung.setValue(model.getBezeichnung());
                    substancesGlobal.addGlobal(bezeichnung);

                    Global substanz = new Global(new String[]{"SubstanzATC"});
                    substanz.setValue(model.getSubstanz());
                    substancesGlobal.addGlobal(substanz);

                    Global atcCode = new Global(new String[]{"ATC-Code"});
                    atcCode.setValue(model.getATCCode());
                    substancesGlobal.addGlobal(atcCode);

                    Global atcVersion = new Global(new String[]{"ATC-Version"});
                    atcVersion.setValue(model.getVersion());
                    substancesGlobal.addGlobal(atcVersion);
                }

                try {
                    // Each substance is written in its own call after the SYST header. If one
                    // fails, the header and any earlier substances are already stored when false
                    // is returned.
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), substancesGlobal);
                } catch (RemoteException | MumpsExecuteException ex) {
                    String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                    Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
                    return false;
                }
            }
        }

        saveSideEffects(lfdnr, "SYST");
        return true;
    }

    private void determineHistID() {
        String values = existingValues.get("Histologie");
        if (values == null || values.isEmpty() || !values.contains("ID:")) {
            histologyID = UUID.randomUUID().toString();
        } else {
            String tmp = values.substring(values.indexOf("ID:"));
            // The stored section text holds the ID as "ID:" followed by the value and ending at
            // the first "$&". For example, "X$&ID:abc-1$&Datum:..." gives "abc-1". If there is no
            // "ID:" marker, a fresh random UUID is used instead.
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("ID:", "");
            histologyID = tmp;
        }
    }

    private void updateHistologyObligatedMarks() {
        // The three key histology labels get a red asterisk only while some histology field is
        // filled, and lose it again once all are empty.
        boolean obligated = isFilledHist();
        setObligatedMark(lbHistologySubmitNr, "Histologie-Einsendenr.", obligated);
        setObligatedMark(lbMorphologieICD, "Morphologie-ICD-O", obligated);
        setObligatedMark(lbGrading, "Grading", obligated);
    }

    private void setObligatedMark(JLabel label, String text, boolean obligated) {
        // HTML is used only for the marked form. The unmarked form is plain text with the same ":
        // " suffix.
        label.setText(obligated ? "<html>" + text + "<span style='color:red'><b>*</b></span> :</html>" : text + ": ");
    }

    /**
     * Returns true as soon as any one histology field has content. A grading at index 0 counts as
     * unset.
     */
    public boolean isFilledHist() {
        boolean returnValue = false;
        if (dfDatumHistologie.getDate() != null) {
            if (!dfDatumHistologie.getDate().isEmpty()) {
                returnValue = true;
            }
        }

        if (tfHistologySubmitNr.getText() != null) {
            if (!tfHistologySubmitNr.getText().isEmpty()) {
                returnValue = true;
            }
        }

        if (cbGrading.getSelectedIndex() > 0) {
            returnValue = true;
        }

        if (taMorphologieText.getText() != null) {
            if (!taMorphologieText.getText().isEmpty()) {
                returnValue = true;
            }
        }

        if (tfMorphologieICD.getText() != null) {
            if (!tfMorphologieICD.getText().isEmpty()) {
                returnValue = true;
            }
        }

        if (tfLkExamines.getText() != null) {
            if (!tfLkExamines.getText().isEmpty()) {
                returnValue = true;
            }
        }

        if (tfLkInfested.getText() != null) {
            if (!tfLkInfested.getText().isEmpty()) {
                returnValue = true;
            }
        }

        if (tfSentinelLkExamines.getText() != null) {
            if (!tfSentinelLkExamines.getText().isEmpty()) {
                returnValue = true;
            }
        }

        if (tfSentinelLkInfested.getText() != null) {
            if (!tfSentinelLkInfested.getText().isEmpty()) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Writes the Histologie section for report lfdnr. Returns false on a write error or an empty
     * ID.
     */
    public boolean saveHistologie(String lfdnr) {
        String tmp = "";

        // An empty histology form removes any stored Histologie subtree. The method returns true
        // even if that delete fails; the failure is only logged.
        if (!isFilledHist()) {
            String message = "Es gibt keine Daten für Histologie.";
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.FINEST, message);
            try {
                evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Histologie"});
            } catch (RemoteException | MumpsExecuteException ex) {
                message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
                Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            }
            return true;
        }
        determineHistID();
        String allInserted = checkObligatedFieldsHist();
        // This is reached when the stored text had "ID:" directly followed by "$&", which parses
        // to an empty ID.
        if (histologyID.isEmpty()) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: "
                    + "es konnte keine Histologie-ID vergeben werden.";
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message);
            return false;
        }
        Globals histologie = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Histologie"});

        Global id = new Global(new String[]{"ID"});
        id.setValue(histologyID);
        histologie.addGlobal(id);

        Global missingFields = new Global(new String[]{"missing fields"});
        tmp = allInserted.isEmpty() ? "" : "X";
        missingFields.setValue(tmp);
        histologie.addGlobal(missingFields);

        Global missingFieldsList = new Global(new String[]{"missing fields list"});
        missingFieldsList.setValue(allInserted);
        histologie.addGlobal(missingFieldsList);

        // Datum is written whenever getDate is not null, even if the date text is empty. Ende in
        // saveSYST is written only for a non-empty date.
        if (dfDatumHistologie.getDate() != null) {
            Global datum = new Global(new String[]{"Datum"});
            datum.setValue(dfDatumHistologie.getDateObdsFromGerman());
            histologie.addGlobal(datum);
        }

        if (bgBeginnGenauigkeitHist.getSelection() != null) {
            Global beginnGenauigkeit = new Global(new String[]{"Beginn Genauigkeit"});
            tmp = bgBeginnGenauigkeitHist.getSelection().getActionCommand();
            beginnGenauigkeit.setValue(tmp);
            histologie.addGlobal(beginnGenauigkeit);
        }

        Global nummer = new Global(new String[]{"Einsendenummer"});
        nummer.setValue(tfHistologySubmitNr.getText());
        histologie.addGlobal(nummer);

        Global gradingText = new Global(new String[]{"Grading"});
        tmp = cbGrading.getSelectedItem().toString();
        if (tmp != null) {
            if (tmp.contains(":")) {
                // Grading cuts at the first ":" and does not require a following space, unlike the
                // SYST combos.
                tmp = tmp.substring(0, tmp.indexOf(":"));
                gradingText.setValue(tmp);
                histologie.addGlobal(gradingText);
            }
        }

        Global freitext = new Global(new String[]{"Morphologie Freitext"});
        freitext.setValue(taMorphologieText.getText());
        histologie.addGlobal(freitext);

        Global icdCode = new Global(new String[]{"Morphologie ICD_O_Code"});
        icdCode.setValue(tfMorphologieICD.getText());
        histologie.addGlobal(icdCode);

        Global icdVersion = new Global(new String[]{"Morphologie ICD_O_Version"});
        // The ICD-O version is always written as the fixed value "33" and is not taken from the
        // form.
        icdVersion.setValue("33");
        histologie.addGlobal(icdVersion);

        Global lkuntersucht = new Global(new String[]{"Lymphknoten untersucht"});
        lkuntersucht.setValue(tfLkExamines.getText());
        histologie.addGlobal(lkuntersucht);

        Global lkbefallen = new Global(new String[]{"Lymphknoten befallen"});
        lkbefallen.setValue(tfLkInfested.getText());
        histologie.addGlobal(lkbefallen);

        Global slkuntersucht = new Global(new String[]{"Sentinel Lymphknoten untersucht"});
        slkuntersucht.setValue(tfSentinelLkExamines.getText());
        histologie.addGlobal(slkuntersucht);

        Global slkbefallen = new Global(new String[]{"Sentinel Lymphknoten befallen"});
        slkbefallen.setValue(tfSentinelLkInfested.getText());
        histologie.addGlobal(slkbefallen);

        try {
            // The Histologie subtree is deleted and then rewritten as a whole, so fields left out
            // of this save do not survive from earlier saves.
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, "Histologie"});
            evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), histologie);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        return true;
    }

    /**
     * Rewrites the Nebenwirkung subtree under the given report type, such as "SYST". Returns false
     * on any write error.
     */
    public boolean saveSideEffects(String lfdnr, String meldetyp) {
        boolean allInserted = true;
        String tmp = "";
        Globals sideEffectsGlobal = null;

        try {
            // The Nebenwirkung subtree is always deleted first. Every branch below rebuilds it
            // from scratch, and a failure part way through leaves only the rows written so far.
            evaClient.getEVAConnector().killGlobal(evaClient.getUCI(), "^KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, meldetyp, "Nebenwirkung"});
            if (bgSideEffectSchwGrad.getSelection() != null) {
                // A severity of "1", "2", "U" or "K" stores only that grade and the flag. Table
                // rows are written only for any other selected severity.
                if (("1".equals(bgSideEffectSchwGrad.getSelection().getActionCommand())) || ("2".equals(bgSideEffectSchwGrad.getSelection().getActionCommand()))
                        || ("U".equals(bgSideEffectSchwGrad.getSelection().getActionCommand()))
                        || ("K".equals(bgSideEffectSchwGrad.getSelection().getActionCommand()))) {
                    sideEffectsGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, meldetyp, "Nebenwirkung"});
                    Global grad = new Global(new String[]{"Schweregrad"});
                    grad.setValue(bgSideEffectSchwGrad.getSelection().getActionCommand());
                    sideEffectsGlobal.addGlobal(grad);
                    Global missingFields = new Global(new String[]{"missing fields"});
                    tmp = allInserted ? "" : "X";
                    missingFields.setValue(tmp);
                    sideEffectsGlobal.addGlobal(missingFields);
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), sideEffectsGlobal);
                } else {
                    for (int i = 0; i < countSideEffects; ++i) {
                        // Rows are stored under 1-based indexes in view order, via
                        // convertRowIndexToModel. The loop bound is countSideEffects, which has to
                        // match the table's row count.
                        sideEffectsGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, meldetyp, "Nebenwirkung", String.valueOf(i + 1)});
                        int selectedRowModel = tabSideEffects.convertRowIndexToModel(i);
                        SideEffectModel model = (SideEffectModel) tabSideEffects.getModel().getValueAt(selectedRowModel, 0);

                        Global bezeichnung = new Global(new String[]{"Bezeichnung"});
                        bezeichnung.setValue(model.getBezeichnung());
                        sideEffectsGlobal.addGlobal(bezeichnung);

                        Global medDRACode = new Global(new String[]{"MedDRA-Code"});
                        medDRACode.setValue(model.getMedDraCode());
                        sideEffectsGlobal.addGlobal(medDRACode);

                        Global grad = new Global(new String[]{"Grad"});
                        grad.setValue(model.getGrad());
                        sideEffectsGlobal.addGlobal(grad);

                        Global version = new Global(new String[]{"Version"});
                        version.setValue(model.getVersion());
                        sideEffectsGlobal.addGlobal(version);
                        evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), sideEffectsGlobal);
                    }
                    sideEffectsGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, meldetyp, "Nebenwirkung"});
                    Global missingFields = new Global(new String[]{"missing fields"});
                    tmp = allInserted ? "" : "X";
                    missingFields.setValue(tmp);
                    sideEffectsGlobal.addGlobal(missingFields);
                    evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), sideEffectsGlobal);
                }
            } else {
                // With no severity selected, the section is flagged as incomplete. The list holds
                // "Nebenwirkungen" followed by two spaces.
                sideEffectsGlobal = new Globals("KRMDATA", new String[]{"KRM", String.valueOf(patientID), lfdnr, meldetyp, "Nebenwirkung"});
                Global missingFields = new Global(new String[]{"missing fields"});
                tmp = "X";
                missingFields.setValue(tmp);
                sideEffectsGlobal.addGlobal(missingFields);
                Global missingFieldList = new Global(new String[]{"missing fields list"});
                missingFieldList.setValue("Nebenwirkungen  ");
                sideEffectsGlobal.addGlobal(missingFieldList);
                evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), sideEffectsGlobal);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Schreiben der Meldedaten in die Datenbank: " + ex.getMessage();
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, message, ex);
            return false;
        }

        return true;
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="private-methods">
    private void removeRadioTherapy(int selectedRow) {
        // The counter is decremented together with the model row so that it keeps matching the
        // number of radio therapy rows.
        countRadioTherapy--;
        radioTherapyTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    private void removeAllSideEffect() {
        // Removal goes from the last row down, so removing a row never shifts the indexes of rows
        // still to be removed.
        for (int row = tabSideEffects.getRowCount() - 1; row >= 0; row--) {
            removeSideEffect(row);
        }
    }

    private void removeSideEffect(int selectedRow) {
        // The counter is decremented together with the model row, because saveSideEffects iterates
        // up to countSideEffects.
        countSideEffects--;
        sideEffectTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    //</editor-fold>


    private void fillExistingValuesVerlauf(String values) {
        // Null or empty leaves every field as it is, and skips revalidate and repaint as well.
        if (values == null || values.isEmpty()) {
            return;
        }
        if (values.contains("Meldeanlass:")) {
            // Each key is located by its first occurrence and read up to the next "$&". A key with
            // no "$&" after it makes indexOf return -1, and substring(0, -1) then throws.
            String tmp = values.substring(values.indexOf("Meldeanlass:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Meldeanlass:", "");
            // Only the Meldeanlass value is passed through lowerToUpperFirst before it is matched
            // to a combo index.
            tmp = lowerToUpperFirst(tmp);
            cbMeldeanlassV.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getMeldeanlassV(), tmp));
        }
        if (values.contains("Untersuchungsdatum:")) {
            String tmp = values.substring(values.indexOf("Untersuchungsdatum:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Untersuchungsdatum:", "");
            dfDateUntersuchung.setDate(tmp);
        }
        if (values.contains("Gesamtbeurteilung:")) {
            String tmp = values.substring(values.indexOf("Gesamtbeurteilung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Gesamtbeurteilung:", "");
            cbGesamtbeurteilung.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getGesamtbeurteilungV(), tmp));
        }
        if (values.contains("Lokaler Tumorstatus:")) {
            String tmp = values.substring(values.indexOf("Lokaler Tumorstatus:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Lokaler Tumorstatus:", "");
            cbLokTumorstatus.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getLokTumorstatus(), tmp));
        }
        if (values.contains("Tumorstatus Lymphknoten:")) {
            String tmp = values.substring(values.indexOf("Tumorstatus Lymphknoten:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Tumorstatus Lymphknoten:", "");
            cbLymphknotenTumorstatus.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getLymphknotenTumorstatus(), tmp));
        }
        if (values.contains("Tumorstatus Fernmetastasen:")) {
            String tmp = values.substring(values.indexOf("Tumorstatus Fernmetastasen:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Tumorstatus Fernmetastasen:", "");
            cbFernmetastasenTumorstatus.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getFernmetastasenTumorstatus(), tmp));
        }
        revalidate();
        repaint();
    }

    private void fillExistingValuesRadiotherapy(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        if (values.contains("Intention:")) {
            String tmp = values.substring(values.indexOf("Intention:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Intention:", "");
            cbIntention.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getIntentionST(), tmp));
        }
        if (values.contains("Meldeanlass:")) {
            String tmp = values.substring(values.indexOf("Meldeanlass:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Meldeanlass:", "");
            cbMeldeanlassST.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getMeldeanlassST(), tmp));
        }
        if (values.contains("Stellung OP:")) {
            String tmp = values.substring(values.indexOf("Stellung OP:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Stellung OP:", "");
            cbStellungOP.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getStellungOP(), tmp));
        }
        if (values.contains("Ende Grund:")) {
            String tmp = values.substring(values.indexOf("Ende Grund:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Ende Grund:", "");
            cbEndeGrund.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getEndeGrund(), tmp));
        }
        
        // This block ends at the first "$&", so the fields of each radiotherapy entry must be
        // joined by "||". addRadioTherapy turns those into "$&" later.
        if (values.contains("Bestrahlung:")) {
            String tmp = values.substring(values.indexOf("Bestrahlung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Bestrahlung:", "");
            String[] array = tmp.split("\\^");
            for (String arrayString : array) {
                // Needed because "Seite Zielgebiet:" contains "Zielgebiet:". Left as it is,
                // addRadioTherapy would put the side value into the Zielgebiet slot (entry[4]).
                addRadioTherapy(false, arrayString.replace("Seite Zielgebiet", "Seite"));
            }
        }

        // Select the first row so edit and delete have a row to act on right after loading.
        if (tabRadioTherapy.getRowCount() > 0) {
            tabRadioTherapy.setRowSelectionInterval(0, 0);
        }
        validateButtonsRadiotherapy();
        revalidate();
        repaint();
    }

    private void fillExistingValuesSideEffects(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        // Schweregrad and Nebenwirkung exclude each other. When a grade is present, the
        // Nebenwirkung list is never read.
        if (values.contains("Schweregrad:")) {
            String tmp = values.substring(values.indexOf("Schweregrad:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            // A grade is a single value, so list and field separators are stripped before it is
            // matched to a radio button.
            tmp = tmp.replace("Schweregrad:", "").replace("^", "").replace("||", "");
            setSelectedRadioButton(tmp, bgSideEffectSchwGrad.getElements(), "");
        } else if (values.contains("Nebenwirkung:")) {
            String tmp = values.substring(values.indexOf("Nebenwirkung:"));
            tmp = tmp.substring(0, tmp.indexOf("$&"));
            tmp = tmp.replace("Nebenwirkung:", "");
            String[] array = tmp.split("\\^");
            for (String arrayString : array) {
                addSideEffect(false, arrayString);
            }
        }
        if (tabSideEffects.getRowCount() > 0) {
            tabSideEffects.setRowSelectionInterval(0, 0);
        }
        validateButtonsSideEffect();
        revalidate();
        repaint();
    }

    private void validateButtonsRadiotherapy() {
        // While an entry is being edited, all three buttons are on. Otherwise the add button keeps
        // whatever state it had.
        if (merkNr > 0) {
            addRadioTherapyButton.setEnabled(true);
            removeRadioTherapyButton.setEnabled(true);
            editRadioTherapyButton.setEnabled(true);
        } else {
            if (countRadioTherapy > 0) {
                editRadioTherapyButton.setEnabled(true);
                removeRadioTherapyButton.setEnabled(true);
            } else {
                editRadioTherapyButton.setEnabled(false);
                removeRadioTherapyButton.setEnabled(false);
            }
        }
    }

    private void editRadioTherapy() {
        // Needs a selected row: getSelectedRow returns -1 when none is selected, and getValueAt
        // then fails. Every column holds the same RadioTherapyModel, so column 0 is enough.
        int selectedRowModel = tabRadioTherapy.getSelectedRow();
        RadioTherapyModel model = (RadioTherapyModel) tabRadioTherapy.getModel().getValueAt(selectedRowModel, 0);
        // Marks edit mode. addRadioTherapy reuses this number and replaces the selected row
        // instead of adding a new one.
        merkNr = Integer.parseInt(model.getNr());
        String trenner = "||";
        String values = "";
        values += "Beginn:" + model.getBegin() + trenner;
        values += "Ende:" + model.getEnd() + trenner;
        values += "Applikationsart:" + model.getApplikationsart() + trenner;
        values += "Zielgebiet:" + model.getZielgebiet() + trenner;
        values += "Zielgebiet Version:" + model.getZielgebietVersion() + trenner;
        values += "Seite:" + model.getSeiteZielgebiet() + trenner;
        values += "Strahlenart:" + model.getStrahlenart() + trenner;
        values += "Gesamtdosis:" + model.getGesamtdosis() + trenner;
        values += "Einzeldosis:" + model.getEinzeldosis() + trenner;
        values += "Boost:" + model.getBoost() + trenner;
        values += "Stereotaktisch:" + model.getStereotaktisch() + trenner;
        values += "Atemgetriggert:" + model.getAtemgetriggert() + trenner;
        values += "Radiochemo:" + model.getRadiochemie() + trenner;
        values += "Interstitiell endokavitaer:" + model.getInterstitiellEndokavitaer() + trenner;
        values += "Rate Type:" + model.getRateType() + trenner;
        // The dialog takes "Key:value||" pairs, and its result goes through the same key parsing
        // in addRadioTherapy.
        String entry = BestrahlungDialog.getInstance(evaClient).showDialog(values, trenner);
        addRadioTherapy(true, entry);
        validateButtonsRadiotherapy();
        revalidate();
        repaint();
    }

    private void addSideEffect(boolean resetFocus, String value) {
        if (value != null && !value.isEmpty()) {
            // The counter goes up before the field-count check. A value that does not split into
            // six parts still uses up a number and raises the count, but adds no row.
            countSideEffects++;
            // The trailing space keeps a trailing empty field, because String.split drops trailing
            // empty strings. "1$&a$&" splits into ["1","a"], but "1$&a$& " splits into ["1","a","
            // "].
            String tmp = countSideEffects + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            // Labels are removed wherever they occur, so the same text inside a value disappears
            // too.
            tmp = tmp.replace("Grad:", "");
            tmp = tmp.replace("Version:", "");
            tmp = tmp.replace("Bezeichnung:", "");
            tmp = tmp.replace("MedDRA-Code:", "");
            String[] entry = tmp.split("\\$\\&");
            // The row number plus five fields. Any other count is silently dropped.
            if (entry.length == 6) {
                SideEffectModel model = new SideEffectModel(entry);
                sideEffectTableModel.addRow(new Object[]{model, model, model, model, model});
            }
        }
        validateButtonsSideEffect();
        revalidate();
        repaint();
    }

    private void addSubstance(boolean resetFocus, String value) {
        if (value != null && !value.isEmpty()) {
            countSubstances++;
            // Same layout as side effects: the number plus five fields, with the trailing space
            // guarding an empty last field.
            String tmp = countSubstances + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            String[] entry = tmp.split("\\$\\&");
            if (entry.length == 6) {
                SubstancesModel model = new SubstancesModel(entry);
                substancesTableModel.addRow(new Object[]{model, model, model, model, model});
            }
        }
        if (resetFocus) {
            cbMeldeanlassSyst.requestFocusInWindow();
        }
        validateButtonsSubstances();
        revalidate();
        repaint();
    }

    private void removeSubstance(int selectedRow) {
        // Only the count goes down. The numbers of the remaining rows stay as they are.
        countSubstances--;
        substancesTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    private void addRadioTherapy(boolean resetFocus, String value) {
        String[] entry = null;
        int nr = 0;
        if (value != null && !value.isEmpty()) {
            // merkNr > 0 means an edit is in progress: the entry keeps its number and the counter
            // does not move.
            if (merkNr > 0) {
                nr = merkNr;
            } else {
                countRadioTherapy++;
                nr = countRadioTherapy;
            }
            String tmp = value.replace("||", "$&");
            String[] existingEntry = tmp.split("\\$\\&");
            // Slot 0 is the number and slots 1 to 18 are the known keys. A key missing from the
            // value leaves its slot null.
            entry = new String[19];
            entry[0] = String.valueOf(nr);
            // Segments are matched with contains, not with a prefix test, and the first matching
            // branch wins. A new key must not contain an existing "Key:" text, and the branch
            // order decides any overlap.
            for (String existing : existingEntry) {
                if (!existing.isEmpty() && existing.contains("Beginn:")) {
                    entry[1] = existing.replace("Beginn:", "");
                } else if (!existing.isEmpty() && existing.contains("Ende:")) {
                    entry[2] = existing.replace("Ende:", "");
                } else if (!existing.isEmpty() && existing.contains("Applikationsart:")) {
                    entry[3] = existing.replace("Applikationsart:", "");
                } else if (!existing.isEmpty() && existing.contains("Zielgebiet:")) {
                    entry[4] = existing.replace("Zielgebiet:", "");
                } else if (!existing.isEmpty() && existing.contains("Zielgebiet Version:")) {
                    entry[5] = existing.replace("Zielgebiet Version:", "");
                } else if (!existing.isEmpty() && existing.contains("Seite:")) {
                    entry[6] = existing.replace("Seite:", "");
                } else if (!existing.isEmpty() && existing.contains("Strahlenart:")) {
                    entry[7] = existing.replace("Strahlenart:", "");
                } else if (!existing.isEmpty() && existing.contains("Gesamtdosis:")) {
                    entry[8] = existing.replace("Gesamtdosis:", "");
                } else if (!existing.isEmpty() && existing.contains("Einzeldosis:")) {
                    entry[9] = existing.replace("Einzeldosis:", "");
                } else if (!existing.isEmpty() && existing.contains("Boost:")) {
                    entry[10] = existing.replace("Boost:", "");
                } else if (!existing.isEmpty() && existing.contains("Radiochemo:")) {
                    entry[11] = existing.replace("Radiochemo:", "");
                } else if (!existing.isEmpty() && existing.contains("Stereotaktisch:")) {
                    entry[12] = existing.replace("Stereotaktisch:", "");
                } else if (!existing.isEmpty() && existing.contains("Atemgetriggert:")) {
                    entry[13] = existing.replace("Atemgetriggert:", "");
                } else if (!existing.isEmpty() && existing.contains("Interstitiell endokavitaer:")) {
                    entry[14] = existing.replace("Interstitiell endokavitaer:", "");
                } else if (!existing.isEmpty() && existing.contains("Rate Type:")) {
                    entry[15] = existing.replace("Rate Type:", "");
                } else if (!existing.isEmpty() && existing.contains("Metabolisch Typ:")) {
                    entry[16] = existing.replace("Metabolisch Typ:", "");
                } else if (!existing.isEmpty() && existing.contains("Gesamtdosis Einheit:")) {
                    entry[17] = existing.replace("Gesamtdosis Einheit:", "");
                } else if (!existing.isEmpty() && existing.contains("Einzeldosis Einheit:")) {
                    entry[18] = existing.replace("Einzeldosis Einheit:", "");
                }
            }
            if (merkNr > 0) {
                // An edit removes the selected row and appends a new one, so the edited entry
                // moves to the end of the table. This relies on the selection being unchanged
                // since editRadioTherapy.
                radioTherapyTableModel.removeRow(tabRadioTherapy.getSelectedRow());
            }
            RadioTherapyModel model = new RadioTherapyModel(entry);
            radioTherapyTableModel.addRow(new Object[]{model, model, model, model, model, model, model, model, model, model, model, model, model, model,
                model, model, model, model, model});
        }
        if (resetFocus) {
            cbMeldeanlassST.requestFocusInWindow();
        }
        validateButtonsRadiotherapy();
        // Reset even when the value was empty, so a cancelled edit does not leave edit mode
        // behind.
        merkNr = 0;
        revalidate();
        repaint();
    }

    private String getLocalisation(String diagnose) {
        // Exact ICD match, first hit wins, and "" when nothing matches. diagnoseList must be set
        // before this is called.
        for (DiagnoseInfo info : diagnoseList) {
            if (info.getIcd().equals(diagnose)) {
                return info.getLocalisation();
            }
        }
        return "";
    }

    private void setDiagnose(boolean changeLocalisation) {
        String tmp = tfDiagnose.getText();
        // Text containing "..." skips the date and localisation lookups. The module checks below
        // still run.
        if (!tmp.contains("...")) {
            // The "*" is removed before the ICD is used for lookups.
            tmp = tmp.replace("*", "");
            // The diagnosis date is only filled in when empty, so a date already entered is kept.
            if (tfDiagnoseDatum.getText().isEmpty()) {
                tfDiagnoseDatum.setText(DiagnoseRepository.getInstance().getDiagnosedatum(diagnoseList, tmp));
            }
            if (changeLocalisation) {
                tfSeitenlokalisation.setText(this.getLocalisation(tmp));
            }
        }
        checkModule(tmp);
        checkWeitereKlassifikation(tmp);
    }

    private void removeDistantMetastases(int selectedRow) {
        countDistantMetastases--;
        distantMetastasesTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    private void removePredictions(int selectedRow) {
        countPredictions--;
        predictionsTableModel.removeRow(selectedRow);
        revalidate();
        repaint();
    }

    private void addPredictions(String value) {
        if (value != null && !value.isEmpty()) {
            countPredictions++;
            // Trailing space as in addSideEffect. Three labels are stripped, and a valid value
            // gives the number plus four fields.
            String tmp = countPredictions + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            tmp = tmp.replace("Datum:", "");
            tmp = tmp.replace("Bezeichnung:", "");
            tmp = tmp.replace("ICD-Code:", "");
            String[] entry = tmp.split("\\$\\&");
            // Five parts fill a four-column row, with the same model object in every column.
            if (entry.length == 5) {
                PredictionsModel model = new PredictionsModel(entry);
                predictionsTableModel.addRow(new Object[]{model, model, model, model});
            }
        }
        validateButtonsPredictions();
        revalidate();
        repaint();
    }

    private void addDistantMetastases(String value) {
        if (value != null && !value.isEmpty()) {
            countDistantMetastases++;
            // Same layout as predictions: the number plus four fields after the labels are
            // stripped.
            String tmp = countDistantMetastases + "||" + value + " ";
            tmp = tmp.replace("||", "$&");
            tmp = tmp.replace("Diagnosedatum:", "");
            tmp = tmp.replace("Genauigkeit:", "");
            tmp = tmp.replace("Lokalisation:", "");
            String[] entry = tmp.split("\\$\\&");
            if (entry.length == 5) {
                DistantMetastasesModel model = new DistantMetastasesModel(entry);
                distantMetastasesTableModel.addRow(new Object[]{model, model, model, model});
            }
        }
        validateButtonsDistantMetastases();
        revalidate();
        repaint();
    }

    private void validateButtonsPredictions() {
        // Delete is only offered while the count says at least one row exists.
        if (countPredictions > 0) {
            removePredictionsButton.setEnabled(true);
        } else {
            removePredictionsButton.setEnabled(false);
        }
    }

    private void validateButtonsDistantMetastases() {
        if (countDistantMetastases > 0) {
            removeDistantMetastasesButton.setEnabled(true);
        } else {
            removeDistantMetastasesButton.setEnabled(false);
        }
    }

    private void fillExistingValuesPredictions(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        // The whole value is a "^" list. Each part is parsed on its own, and a malformed part adds
        // no row.
        String[] array = values.split("\\^");
        for (String arrayString : array) {
            addPredictions(arrayString);
        }
        if (tabPredictions.getRowCount() > 0) {
            tabPredictions.setRowSelectionInterval(0, 0);
        }
        validateButtonsPredictions();
    }
    
    private void fillExistingValuesGenetic(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        String[] array = values.split("\\^");
        for (String arrayString : array) {
            addGenetic(arrayString);
        }
        if (tabGenetic.getRowCount() > 0) {
            tabGenetic.setRowSelectionInterval(0, 0);
        }
        validateButtonsGenetic();
    }

    private void fillExistingValuesDistantMetastases(String values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        String[] array = values.split("\\^");
        for (String arrayString : array) {
            addDistantMetastases(arrayString);
        }
        if (tabDistantMetastases.getRowCount() > 0) {
            tabDistantMetastases.setRowSelectionInterval(0, 0);
        }
        validateButtonsDistantMetastases();
    }


    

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

  private String checkObligatedFieldsMeldung() {
    // "#" goes between items but never in front of the first one, so a single missing field yields
    // just its label.
    String returnValue = "";
    if (tfMelderID.getText().isEmpty()) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbMelderID.getText());
    }
    if (cbMeldebegruendung.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbMeldebegruendung.getText());
    }
    if (tfSeitenlokalisation.getText() == null || tfSeitenlokalisation.getText().isEmpty()) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbSeitenlokalisation.getText());
    }
    if (bgEigeneLeistung.getSelection() == null) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbEigeneLeistung.getText());
    }
    if (tfDiagnoseDatum.getText().isEmpty()) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbDiagnosedatum.getText());
    }
    // This is a date-order rule rather than a missing field, so it adds a fixed message instead of
    // a label.
    if (isHistologyBeforeDiagnosis()) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + "Histologiedatum liegt vor dem Diagnosedatum";
    }
    if (cbVersicherungsart.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbVersicherungsart.getText());
    }
    if (cbVersicherungsart.getSelectedIndex() == 1) {
      if (tfKrankenkasse.getText().isEmpty()) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbKrankenkasse.getText());
      }

      if (tfVersichertennummer.getText().isEmpty()) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbVersichertennummer.getText());
      }
      if (!tfVersichertennummer.getText().isEmpty()) {
        String wellFormed = "1";
        try {
          // quotes are doubled so the entered text stays inside the MUMPS string literal
          wellFormed = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$checkVersichertenID^SD14(\"" + tfVersichertennummer.getText().replace("\"", "\"\"") + "\")");
        } catch (RemoteException | MumpsExecuteException ex) {
          Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The default "1" survives a failed remote call, so then only the leading-letter rule
        // applies. A server answer of "0" or a first character that is not a letter gives the same
        // message. charAt(0) is reached only for non-empty text.
        if (!Character.isLetter(tfVersichertennummer.getText().charAt(0)) || "0".equals(wellFormed)) {
          returnValue += (returnValue.isEmpty() ? "" : "#") + "Versichertennummer entspricht nicht den Vorgaben";
        }
      }
      if (tfIknr.getText().isEmpty()) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbIknr.getText());
      }
      // For the first insurance type a non-empty IK number must start with "10".
      if (!(tfIknr.getText().isEmpty()) && !tfIknr.getText().startsWith("10")) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + "Iknr beginnt nicht mit 10";
      }

    }

    if (cbVersicherungsart.getSelectedIndex() == 2) {
      if (tfIknr.getText().isEmpty()) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbIknr.getText());
      }
      tfIknr.getText();
      // For the second insurance type the IK number must start with "16" or "950" and have at
      // least 9 characters. For example, "1612345" has 7 characters and gives the definition
      // message.
      if (!(tfIknr.getText().isEmpty()) && !(tfIknr.getText().startsWith("16") || tfIknr.getText().startsWith("950"))) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + "Iknr beginnt nicht mit 16 oder 950";
      }
      if (!(tfIknr.getText().isEmpty()) && tfIknr.getText().startsWith("950") && tfIknr.getText().length() < 9) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + "Iknr entspricht nicht der Definition (ggf Versicherungsart auf \"sonstige\" ändern und Ersatzkode auswählen)";
      }
      if (!(tfIknr.getText().isEmpty()) && tfIknr.getText().startsWith("16") && tfIknr.getText().length() < 9) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + "Iknr entspricht nicht der Definition (ggf Versicherungsart auf \"sonstige\" ändern und Ersatzkode auswählen)";
      }
    }

    // With the third type and no Ersatzkode chosen, a missing Krankenkasse or Versichertennummer
    // reports all three labels together.
    if (cbVersicherungsart.getSelectedIndex() == 3 && cbErsatzkode.getSelectedIndex() == 0) {
      if (tfKrankenkasse.getText().isEmpty() || tfVersichertennummer.getText().isEmpty()) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbKrankenkasse.getText());
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbVersichertennummer.getText());
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbErsatzkode.getText());
      }
    }
    return returnValue;
  }

  private String removeHTML(String value) {
    String returnvalue = value;
    returnvalue = returnvalue.replace("<html>", "");
    returnvalue = returnvalue.replace("<span style='color:red'>", "");
    // Colons are stripped only after the red span tag is removed, because that tag contains
    // "color:red"; doing this step first would leave the span unmatched. Every colon in the label
    // is dropped, so "Meldeanlass: " becomes "Meldeanlass " with its trailing space kept.
    returnvalue = returnvalue.replace(":", "");
    returnvalue = returnvalue.replace("<b>*</b></span>", "");
    returnvalue = returnvalue.replace("<b> *</b></span>", "");
    returnvalue = returnvalue.replace("</html>", "");
    return returnvalue;
  }

  /**
   * Index 0 means nothing chosen, so only a later entry passes.
   */
  private String checkObligatedFieldsDiagnose() {
    return (cbDiagnosesicherung.getSelectedIndex() > 0) ? "" : removeHTML(lbDiagnosesicherung.getText());
  }

  private String checkObligatedFieldsOperation() {
    String returnValue = "";
    if (cbIntentionOp.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbIntentionOp.getText());
    }
    // A date equal to " 01.01.2000 ", spaces included, counts as not entered, the same as null or
    // empty. The other date checks here use the same rule.
    if (dfDateOp.getDate() == null || dfDateOp.getDate().isEmpty() || dfDateOp.getDate().equals(" 01.01.2000 ")) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbDateOp.getText());
    }
    // At least one OPS key must have been entered.
    if (countOps == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + "OPS-Schlüssel";
    }
    return returnValue;
  }

  private String checkObligatedFieldsKomplikationen() {
    boolean filled = false;
    if (cbKomplikation.getSelectedIndex() > 0) {
      // Index 0 means no choice. An answer starting with "J" also needs at least one complication
      // entry, and any other answer is enough by itself.
      if (cbKomplikation.getSelectedItem().toString().startsWith("J")) {
        if (countComplication > 0) {
          filled = true;
        }
      } else {
        filled = true;
      }
    }
    return (filled) ? "" : "Komplikationen";
  }

  private String checkTabRadioTherapy() {
    boolean filled = true;
    String returnValue = "";
    for (int i = 0; i < countRadioTherapy; i++) {
      // Rows are walked in view order and mapped to the model, so sorting or filtering the table
      // still reads the right RadioTherapyModel from column 0. The reported number is the
      // zero-based view index; for example, failing rows 0 and 2 give "Lfd. Nr: 0#2".
      int selectedRowModel = tabRadioTherapy.convertRowIndexToModel(i);
      RadioTherapyModel model = (RadioTherapyModel) tabRadioTherapy.getModel().getValueAt(selectedRowModel, 0);
      // filled is reset for each row, so one incomplete row never marks later rows as incomplete.
      filled = (!model.getBegin().isEmpty() && !model.getApplikationsart().isEmpty() && !model.getZielgebiet().isEmpty() && model.getZielgebietVersion() != null && !model.getZielgebietVersion().isEmpty() && !model.getSeiteZielgebiet().isEmpty());
      // For "behandlungsende" in any letter case, end date, both doses and an end reason are also
      // required. cbEndeGrund belongs to the form, so leaving it unset fails every row. A selected
      // item is required here.
      if ("behandlungsende".equals(cbMeldeanlassST.getSelectedItem().toString().toLowerCase())) {
        filled &= (!model.getEnd().isEmpty() && !model.getGesamtdosis().isEmpty() && !model.getEinzeldosis().isEmpty() && cbEndeGrund.getSelectedIndex() > 0);
      }
      if (!filled) {
        returnValue += (returnValue.isEmpty() ? "Lfd. Nr: " : "#") + i;
      }
    }
    return returnValue;
  }

  private String checkTabSideEffects() {
    boolean filled = true;
    String returnValue = "";
    for (int i = 0; i < countSideEffects; i++) {
      // Same view-to-model mapping and "Lfd. Nr: " numbering as in checkTabRadioTherapy.
      int selectedRowModel = tabSideEffects.convertRowIndexToModel(i);
      SideEffectModel model = (SideEffectModel) tabSideEffects.getModel().getValueAt(selectedRowModel, 0);
      // Either a name or a MedDRA code is enough, but grade and version are always required.
      filled = ((!model.getBezeichnung().isEmpty() || (!model.getMedDraCode().isEmpty())) && !model.getGrad().isEmpty() && !model.getVersion().isEmpty());
      if (!filled) {
        returnValue += (returnValue.isEmpty() ? "Lfd. Nr: " : "#") + i;
      }
    }
    return returnValue;
  }

  private String checkObligatedFieldsRadioTherapy() {
    String returnValue = "";
    if (cbIntention.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbIntention.getText());
    }
    if (cbStellungOP.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbStellungOP.getText());
    }
    // The table check runs only when rows exist; an empty table adds nothing.
    if (countRadioTherapy > 0) {
      String tmp = checkTabRadioTherapy();
      returnValue += (tmp.isEmpty()) ? "" : "Strahlentherapie " + tmp;
    }
    return returnValue;
  }

  private String checkObligatedFieldsSyst() {
    String returnValue = "";
    if (cbMeldeanlassSyst.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbMeldeanlassSyst.getText());
    }
    if (cbIntentionSyst.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbIntentionSyst.getText());
    }
    if (cbStellungOP.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbStellungOP.getText());
    }
    if (cbKindOfTherapy.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbKindOfTherapy.getText());
    }
    if (dfDateBeginSyst.getDate() == null || dfDateBeginSyst.getDate().isEmpty() || dfDateBeginSyst.getDate().equals(" 01.01.2000 ")) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbDateBeginSyst.getText());
    }
    // End reason and end date are required only when the report reason is "behandlungsende" in any
    // letter case. This needs a selected item.
    if ("behandlungsende".equals(cbMeldeanlassSyst.getSelectedItem().toString().toLowerCase())) {
      if (cbEndeGrundSyst.getSelectedIndex() == 0) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbEndeGrundSyst.getText());
      }
      if (dfDateEndSyst.getDate() == null || dfDateEndSyst.getDate().isEmpty() || dfDateEndSyst.getDate().equals(" 01.01.2000 ")) {
        returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbDateEndSyst.getText());
      }
    }
    return returnValue;

  }

  private String checkObligatedFieldsVerlauf() {
    String returnValue = "";
    if (cbGesamtbeurteilung.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbGesamtbeurteilung.getText());
    }
    if (dfDateUntersuchung.getDate() == null || dfDateUntersuchung.getDate().isEmpty() || dfDateUntersuchung.getDate().equals(" 01.01.2000 ")) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbDateUntersuchung.getText());
    }
    return returnValue;
  }

  private String checkObligatedFieldsTumorkonferenz() {
    String returnValue = "";
    if (cbTumorkonferenzMeldeanlass.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbTumorkonferenzMeldeanlass.getText());
    }
    if (cbTumorKonferenzTyp.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbTumorKonferenzTyp.getText());
    }
    if (dfTumorkonferenzDatum.getDate() == null || dfTumorkonferenzDatum.getDate().isEmpty() || dfTumorkonferenzDatum.getDate().equals(" 01.01.2000 ")) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbTumorkonferenzDatum.getText());
    }
    return returnValue;
  }

  private String checkObligatedFieldsTod() {
    String returnValue = "";
    if (bgTod.getSelection() == null) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbTodTumorbedingt.getText());
    }
    if (cbTumorKonferenzTyp.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbTumorKonferenzTyp.getText());
    }
    if (dfSterbedatum.getDate() == null || dfSterbedatum.getDate().isEmpty() || dfSterbedatum.getDate().equals(" 01.01.2000 ")) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbSterbedatum.getText());
    }
    return returnValue;
  }

  private String checkObligatedFieldsHist() {
    String returnValue = "";
    if (tfHistologySubmitNr.getText().isEmpty()) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbHistologySubmitNr.getText());
    }
    if (tfMorphologieICD.getText().isEmpty()) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbMorphologieICD.getText());
    }
    if (cbGrading.getSelectedIndex() == 0) {
      returnValue += (returnValue.isEmpty() ? "" : "#") + removeHTML(lbGrading.getText());
    }
    return returnValue;

  }

  private String checkObligatedFieldsLeistungzustand() {
    // The label text is returned unless "unknown" is chosen, or a scale is chosen together with
    // one of its values. Choosing ECOG without a grade fails and never falls through to the
    // Karnofsky check.
    String returnValue = removeHTML(lbLeistungszustand.getText());
    if (unknown.isSelected()) {
      return "";
    }
    if (ecog.isSelected()) {
      if (ecog0.isSelected() || ecog1.isSelected() || ecog2.isSelected() || ecog3.isSelected() || ecog4.isSelected()) {
        return "";
      }
    } else {
      if (karnofsky.isSelected()) {
        if (karnofsky10.isSelected() || karnofsky20.isSelected() || karnofsky30.isSelected()
                || karnofsky40.isSelected() || karnofsky50.isSelected() || karnofsky60.isSelected()
                || karnofsky70.isSelected() || karnofsky80.isSelected() || karnofsky90.isSelected()
                || karnofsky100.isSelected()) {
          return ("");
        }
      }
    }
    return returnValue;
  }

  private void fillDateAccuracyFromCancer() {
    diagnoseDatumGenauigkeit = DiagnoseRepository.getInstance().getDiagnosedatumGenauigkeit(patientID, tumorID);
    // Only "T", "M" and "V" mark an estimated date. Any other code, including an empty one, is
    // shown as exact.
    switch (diagnoseDatumGenauigkeit) {
      case "T":
        tfDiagnoseDatumGenauigkeit.setText("Tag geschätzt");
        break;
      case "M":
        tfDiagnoseDatumGenauigkeit.setText("Monat geschätzt");
        break;
      case "V":
        tfDiagnoseDatumGenauigkeit.setText("vollständig geschätzt");
        break;
      default:
        tfDiagnoseDatumGenauigkeit.setText("exakt");
        break;
    }
  }

  private void fillInfosfromCancer() {
    String returnValue = "";
    String[] array;
    // Without a tumor ID nothing is queried and the fields keep their current values.
    if (tumorID == null) {
      return;
    }
    try {
      // quotes are doubled so the tumor ID stays inside the MUMPS string literal
      returnValue = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getCancerDataforID^KRMDATA(" + patientID + ",\"" + tumorID.replace("\"", "\"\"") + "\")");
      // The split is on the literal two characters "$&". Only a reply with exactly four parts is
      // applied, and the fourth part is not read. Any other shape leaves the fields unchanged
      // without logging.
      array = returnValue.split("\\$\\&");
      if (array.length == 4) {
        tfDiagnose.setText(array[0].trim());
        tfSeitenlokalisation.setText(array[1].trim());
        tfDiagnoseDatum.setText(array[2].trim());
        fillDateAccuracyFromCancer();
        checkModule(array[0].trim());
        checkWeitereKlassifikation(array[0].trim());
      }
    } catch (RemoteException | MumpsExecuteException ex) {
      Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
    }

  }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Tools">
    private String lowerToUpperFirst(String message) {
        // Needs a non-empty message; an empty one throws StringIndexOutOfBoundsException. For
        // example, "abc" becomes "Abc".
        char newChar = message.charAt(0);
        newChar = Character.toUpperCase(newChar);
        message = message.replaceFirst(String.valueOf(message.charAt(0)), String.valueOf(newChar));
        return message;
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Laden der Konfiguration">
    private void loadConfigZertifizierung() {
        String values = "";
        try {
            // On a remote or MUMPS failure the error is logged and values stays "", so the current
            // selection is left unchanged.
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"Meldung\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (values != null && !values.isEmpty()) {
            if (values.contains("Zertifizierung:")) {
                // A config section runs from its key up to the next "##", or to the end of the
                // reply, and the key is then stripped. "Zertifizierung:X##Typ:Y" gives "X".
                String tmp = values.substring(values.indexOf("Zertifizierung:"));
                tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
                tmp = tmp.replace("Zertifizierung:", "");
                cbZertifizierung.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(ComboBoxUtility.getInstance().fillZertifizierung(), tmp));
            }
        }
    }

    private void loadConfigTNM() {
        String values = "";
        try {
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"TNM\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (values != null && !values.isEmpty()) {
            if (values.contains("Typ:")) {
                // Each key is searched for in the whole reply, so the sections may arrive in any
                // order. A key that is absent leaves its field at its previous value.
                String tmp = values.substring(values.indexOf("Typ:"));
                tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
                tmp = tmp.replace("Typ:", "");
                tnmTyp = tmp;
            }
        }
        if (values != null && !values.isEmpty()) {
            if (values.contains("T-Values:")) {
                String tmp = values.substring(values.indexOf("T-Values:"));
                tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
                tmp = tmp.replace("T-Values:", "");
                tnmTValues = tmp;
            }
        }
        if (values != null && !values.isEmpty()) {
            if (values.contains("N-Values:")) {
                String tmp = values.substring(values.indexOf("N-Values:"));
                tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
                tmp = tmp.replace("N-Values:", "");
                tnmNValues = tmp;
            }
        }
        if (values != null && !values.isEmpty()) {
            if (values.contains("M-Values:")) {
                String tmp = values.substring(values.indexOf("M-Values:"));
                tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
                tmp = tmp.replace("M-Values:", "");
                tnmMValues = tmp;
            }
        }
    }

    private void loadConfig() {
        //init
        cbMeldebegruendung.setSelectedIndex(1);
        loadConfigZertifizierung();
        loadConfigVersionSideEffects();
        loadConfigTNM();
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="GUI">

    private void repaintPlLeistungszustand() {
        int row = 0;
        // The selection is cleared before rebuilding, so switching scales never carries a choice
        // from one scale over to the other.
        bgLeistungszustand.clearSelection();
        plLeistungszustand.removeAll();
        if (ecog.isSelected()) {
            bgLeistungszustand.add(ecog0);
            bgLeistungszustand.add(ecog1);
            bgLeistungszustand.add(ecog2);
            bgLeistungszustand.add(ecog3);
            bgLeistungszustand.add(ecog4);
            bgLeistungszustand.add(unknown);
            // Row 0 always holds the label and plSystem. The scale options follow one per row: the
            // first gets a top gap and unknown comes last with a bottom gap.
            plLeistungszustand.add(lbClassification, util.Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(plSystem, util.Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
            plLeistungszustand.add(ecog0, util.Misc.createGBC(0, ++row, 2, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(ecog1, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(ecog2, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(ecog3, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(ecog4, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(unknown, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, mediumGap, mediumGap)));
        } else {
            // The unknown button appears under both scales, so the same object is placed in
            // whichever layout is current.
            bgLeistungszustand.add(karnofsky10);
            bgLeistungszustand.add(karnofsky20);
            bgLeistungszustand.add(karnofsky30);
            bgLeistungszustand.add(karnofsky40);
            bgLeistungszustand.add(karnofsky50);
            bgLeistungszustand.add(karnofsky60);
            bgLeistungszustand.add(karnofsky70);
            bgLeistungszustand.add(karnofsky80);
            bgLeistungszustand.add(karnofsky90);
            bgLeistungszustand.add(karnofsky100);
            bgLeistungszustand.add(unknown);
            plLeistungszustand.add(lbClassification, util.Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(plSystem, util.Misc.createGBC(1, row, -1, new Insets(mediumGap, 0, zeroGap, mediumGap)));
            // Karnofsky options are laid out from 100% down to 10%, top to bottom.
            plLeistungszustand.add(karnofsky100, util.Misc.createGBC(0, ++row, 2, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky90, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky80, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky70, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky60, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky50, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky40, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky30, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky20, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(karnofsky10, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
            plLeistungszustand.add(unknown, util.Misc.createGBC(0, ++row, 2, new Insets(zeroGap, mediumGap, mediumGap, mediumGap)));
        }
        // revalidate is needed after removeAll and add so the layout is recomputed; repaint then
        // redraws the changed panel.
        revalidate();
        repaint();
    }

    private void loadConfigVersionSideEffects() {
        String values = "";
        try {
            values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$loadConfig^KRMDATA(\"Nebenwirkung\")");
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (values != null && !values.isEmpty() && values.contains("Version:")) {
            String tmp = values.substring(values.indexOf("Version:"));
            tmp = tmp.contains("##") ? tmp.substring(0, tmp.indexOf("##")) : tmp;
            tmp = tmp.replace("Version:", "");
            versionSideEffects = tmp;
        } else {
            // A missing "Version:" entry, or a failed call, falls back to "4".
            versionSideEffects = "4";
        } 
    }
    
    private String[] fillNValues(String diagnosekomplett) {
        if (diagnosekomplett != null && !diagnosekomplett.isEmpty()) {
            // The first three characters of the diagnosis are the lookup key, so "C50.9" looks up
            // "C50". A non-empty diagnosis shorter than three characters throws
            // StringIndexOutOfBoundsException here.
            String diagnose = diagnosekomplett.substring(0, 3);
            // The config value "long" selects the complete N list and ignores any
            // diagnosis-specific entries.
            if (!tnmNValues.isEmpty() && "long".equals(tnmNValues)) {
                return ComboBoxUtility.getInstance().fillNValuesAll();
            } else if (mapTNMNValues.containsKey(diagnose)) {
                List<String> allValues = new ArrayList<>();
                allValues.addAll(Arrays.asList(ComboBoxUtility.getInstance().fillNValuesDefault()));
                for (String value : mapTNMNValues.get(diagnose)) {
                    if (!allValues.contains(value)) {
                        allValues.add(value);
                    }
                }
                // The list holds the defaults plus diagnosis-specific extras, with duplicates
                // dropped. Sorting uses plain String order, so entries are ordered character by
                // character, not by any staging meaning.
                Collections.sort(allValues);
                String[] array = new String[allValues.size()];
                int i = 0;
                for (String entry : allValues) {
                    array[i] = entry;
                    i++;
                }
                return array;
            } else {
                return ComboBoxUtility.getInstance().fillNValuesDefault();
            }
        }
        // A null or empty diagnosis yields an empty array, not the default list.
        return new String[]{};
    }

    private String[] fillMValues(String diagnosekomplett) {
        if (diagnosekomplett != null && !diagnosekomplett.isEmpty()) {
            String diagnose = diagnosekomplett.substring(0, 3);
            if (!tnmMValues.isEmpty() && "long".equals(tnmMValues)) {
                return ComboBoxUtility.getInstance().fillMValuesAll();
            } else if (mapTNMMValues.containsKey(diagnose)) {
                List<String> allValues = new ArrayList<>();
                allValues.addAll(Arrays.asList(ComboBoxUtility.getInstance().fillMValuesDefault()));
                for (String value : mapTNMMValues.get(diagnose)) {
                    if (!allValues.contains(value)) {
                        allValues.add(value);
                    }
                }
                Collections.sort(allValues);
                String[] array = new String[allValues.size()];
                int i = 0;
                for (String entry : allValues) {
                    array[i] = entry;
                    i++;
                }
                return array;
            } else {
                return ComboBoxUtility.getInstance().fillMValuesDefault();
            }
        }
        return new String[]{};
    }

    private String[] fillTValues(String diagnoseKomplett) {
        if (diagnoseKomplett != null && !diagnoseKomplett.isEmpty()) {
            // Unlike the N and M lists, the "long" check runs before the three-character cut. With
            // the full T list configured, a short diagnosis therefore never reaches substring.
            if (!tnmTValues.isEmpty() && "long".equals(tnmTValues)) {
                return ComboBoxUtility.getInstance().fillTValuesAll();
            }
            String diagnose = diagnoseKomplett.substring(0, 3);
            if (mapTNMTValues.containsKey(diagnose)) {
                List<String> allValues = new ArrayList<>();
                allValues.addAll(Arrays.asList(ComboBoxUtility.getInstance().fillTValuesDefault()));
                for (String value : mapTNMTValues.get(diagnose)) {
                    if (!allValues.contains(value)) {
                        allValues.add(value);
                    }
                }
                Collections.sort(allValues);
                String[] array = new String[allValues.size()];
                int i = 0;
                for (String entry : allValues) {
                    array[i] = entry;
                    i++;
                }
                return array;
            } else {
                return ComboBoxUtility.getInstance().fillTValuesDefault();
            }
        }
        return new String[]{};
    }

    private void fillTNM() {
        // The TNM config is reloaded first, so the "long" switches reflect the current server
        // settings before the per-diagnosis maps are refilled.
        loadConfigTNM();
        // Without a connector or direct access, the maps keep their previous contents.
        if (evaClient.getEVAConnector() != null && evaClient.getEVAConnector().getEVADirect() != null) {
            try {
                Globals globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "KRMPRM", 4, new String[]{"TNM"});
                for (Map.Entry<String, GlobalMap> entry : globals.getGlobalMap().getGlobalMap().entrySet()) {
                    String key = entry.getKey();
                    GlobalMap map = entry.getValue();
                    // A null key ends the whole method, so any types that come after it in the
                    // iteration are not loaded.
                    if (key == null) {
                        return;
                    }
                    fillMap(key, map);
                }

            } catch (RemoteException | MumpsExecuteException ex) {
                Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 
    }

    /**
     * Expects typ to be "T", "N" or "M". The children of map are diagnosis keys, and each child's
     * own keys are the values allowed for that diagnosis.
     */
    private void fillMap(String typ, GlobalMap map) {
        if (typ == null || typ.isEmpty() || map == null) {
            return;
        }
        // The new map is built in full before the target is cleared, so the target is only
        // replaced once every entry has been read. An unknown typ leaves all three maps untouched.
        Map<String, List<String>> tnmMap = new HashMap<>();
        for (Map.Entry<String, GlobalMap> entry : map.getGlobalMap().entrySet()) {
            List<String> valueList = new ArrayList<>();
            for (Map.Entry<String, GlobalMap> globals : entry.getValue().getGlobalMap().entrySet()) {
                valueList.add(globals.getKey());
            }
            tnmMap.put(entry.getKey(), valueList);
        }
        switch (typ) {
            case "T":
                mapTNMTValues.clear();
                mapTNMTValues.putAll(tnmMap);
                break;
            case "N":
                mapTNMNValues.clear();
                mapTNMNValues.putAll(tnmMap);
                break;
            case "M":
                mapTNMMValues.clear();
                mapTNMMValues.putAll(tnmMap);
                break;
            default:
                break;
        }
    }
}
