/*
 * Runs a modal Swing dialog for entering refraction values for the right and left eye: sphere,
 * cylinder, axis and visus, plus, depending on configuration, reflex, vertex, near visus, prisms,
 * PD, test method, time, source and remark. The values are written as fixed-width record strings
 * through M commands sent over the EVA connector. The constructor drives a fixed order:
 * loadConfiguration reads the design flag and each value's "start_end" position and derives
 * maxLen; initComponents builds panels, key bindings and arrow-key lists; loadLastData and
 * showLastValues may prefill the fields from stored entries; setVisible then blocks until the
 * dialog closes. The index strings, visibility flags, value fields and running numbers are shared
 * state that layout, loading and saving all read. The measurement fields check their format on
 * focus loss, and Save builds either one combined record (old design) or an RA and an LA record
 * (design "J"), hands them to save, and closes only if saving did not fail.
 */
package de.dalredor.EVAClient.module.augenmedizin.gui;

import static de.dalredor.EVAClient.module.augenmedizin.helpers.StringHelper.orDefault;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.MaxLengthKeyAdapter;
import de.dalredor.EVAClient.module.augenmedizin.helpers.StringHelper;
import de.dalredor.EVAClient.module.augenmedizin.helpers.StringProviderAugenMedizin;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import util.Misc;

/**
 * OR Eingabe-Dialog
 * 
 */
public class ORDialog extends JDialog
{
	/**
	 * Tells exit whether to format and save the entries (SAVE) or just close (CANCEL).
	 */
	enum ActionEnum
	{

		SAVE, CANCEL;
	}

	private final EVAClientInterface evaClient;
	/**
	 * Static, but the constructor replaces it with the client's logger each time a dialog is
	 * created.
	 */
	private static Logger logger;
	/**
	 * Record strings that exit builds for save: one combined string in the old design, the RA
	 * record then the LA record in the new one.
	 */
	private List<String> returnValueList;
	private JPanel container;
	private JPanel northPanel;
	private JPanel mainPanel;
	private JPanel southPanel;

	private JButton cancelButton;
	private JButton saveButton;

	private JTextField tSphaerischR;
	private JTextField tSphaerischL;
	private JTextField tZylindrischR;
	private JTextField tZylindrischL;
	private JTextField tAchseR;
	private JTextField tAchseL;

	private JTextField tVisusR;
	private JTextField tVisusL;
	private JTextField tReflexR;
	private JTextField tReflexL;
	private JTextField tVertexabweichung;
	private JTextArea tBemerkung;
	private JTextField tAdd;

	private JTextField tQuelle;

	private JTextField tNVisusR;
	private JTextField tNVisusL;
	private JTextField tPD;
	private JTextField tTestmethode;
	private JTextField tHPrismaR;
	private JTextField tHPrismaL;
	private JTextField tVPrismaR;
	private JTextField tVPrismaL;
	private JTextField tUhrzeit;

	/**
	 * Row descriptions for the module; only their German titles are used, and buildMainPanel reads
	 * them by fixed index.
	 */
	private final ArrayList<TraitAugenMedizin> traits;

	/**
	 * Focusable inputs in arrow-key order, filled by setArrowKeyListeners; the F2, F3, F5, Enter
	 * and arrow bindings search it for the focus owner.
	 */
	private final LinkedList<JComponent> inputJComponents = new LinkedList<JComponent>();
	/**
	 * The first four arrow-key slots (sphere and cylinder of both eyes); only these react to the
	 * F2/F3 steps.
	 */
	private final LinkedList<JComponent> possibleAddJComponents = new LinkedList<JComponent>();
	/**
	 * True once an existing entry has been read; save then writes back to that entry's date and
	 * numbers instead of appending new ones.
	 */
	private boolean lastDataloaded = false;
	/**
	 * Set by save when a write throws, so that exit keeps the dialog open.
	 */
	private boolean saveFailed = false;
	/**
	 * Becomes true at the end of buildSouthPanel; until then buildMainPanel cannot build the
	 * arrow-key lists, because the buttons do not exist yet.
	 */
	private boolean buildComplete = false;

	/**
	 * Positions are "start_end", 1-based and inclusive, so "1_6" covers six characters. These
	 * defaults describe the old one-string layout and stay in place whenever the configuration
	 * returns nothing for a key.
	 */
	private String indexSphRe = "1_6";
	private String indexCylRe = "8_13";

	private String indexAchRe = "15_17";
	private String indexSphLi = "20_25";
	private String indexCylLi = "27_32";
	private String indexAchLi = "34_36";
	private String indexVisRe = "39_42";
	private String indexVisLi = "44_47";
	private String indexReflexRe = "50_54";
	private String indexReflexLi = "56_60";
	private String indexVertexabweichung = "63_64";
	/**
	 * The remark, source, addition and other new-design positions have no defaults; they stay null
	 * until the new-design loader assigns them.
	 */
	private String indexBemerkung;

	private String indexQuelle;
	private String indexAdd;

	private String indexNVisRe;
	private String indexNVisLi;

	private String indexPD;
	private String indexTestmethode;

	private String indexHPrisRe;
	private String indexHPrisLi;
	private String indexVPrisRe;
	private String indexVPrisLi;
	private String indexUhrzeit;
	/**
	 * Width of every record char array. With the default positions it is 64, the highest end
	 * position.
	 */
	private int maxLen = 64;
	/**
	 * "J" selects the per-eye layout. The constructor sets "N" before the configuration is read,
	 * so a failed read keeps the old layout.
	 */
	private String newDesign;
	private String headerBuild;

	/**
	 * Trimmed values split from the last stored entry by setValues or by the old-design loader;
	 * showLastValues copies them into the fields.
	 */
	private String valueSphRe;
	private String valueCylRe;
	private String valueAchRe;
	private String valueSphLi;
	private String valueCylLi;
	private String valueAchLi;
	private String valueVisRe;
	private String valueVisLi;
	private String valueReflexRe;
	private String valueReflexLi;
	private String valueVertexabweichung;

	private String valueQuelle;
	private String valueBemerkung;
	private String valueNVisRe;
	private String valueNVisLi;
	private String valuePD;
	private String valueTestmethode;
	private String valueHPrisRe;
	private String valueHPrisLi;
	private String valueVPrisRe;
	private String valueVPrisLi;
	private String valueUhrzeit;
	private String valueAdd;

	/**
	 * The same date in two forms: lastDatadatum is yyMMdd as used in the ^SD subscripts, and
	 * lastDatadatumStr is dd.MM.yyyy for the title.
	 */
	private String lastDatadatumStr;
	private String lastDatadatum;

	private StringHelper stringHelper;
	private String modul = "OR";

	private Integer lfdnr; ///> laufende Nummer in der Fallakte
	/**
	 * Running numbers of the loaded RA and LA records, set by setValues; save writes back to them
	 * when lastDataloaded is true.
	 */
	private Integer lfdnrRA;
	private Integer lfdnrLA;
	/**
	 * Visibility flags set by the loaders. Layout, focus order, arrow keys, getMaxLen and
	 * formatting all read them and must agree, because most hidden fields are never created and
	 * stay null.
	 */
	private boolean addIsVisible = false;
	private boolean reflexIsVisible = false;
	private boolean pdIsVisible = false;
	private boolean testMethodeIsVisible = false;
	private boolean quelleIsVisible = false;
	private boolean nVisusIsVisible = false;
	private boolean hPrismaIsVisible = false;
	private boolean vertexIsVisible = false;
	private boolean vPrismaIsVisible = false;
	private boolean uhrzeitIsVisible = false;

	/**
	 * Number of input fields counted by the new-design loader (a right/left pair counts two, a
	 * single field one), used to size the arrow-key array.
	 */
	private int anzahlComponents = 0;

	public ORDialog(EVAClientInterface evaClient, EVAConnector connector, String parameters, String modul)
	{
		// The dialog is owned by the main frame and is modal from the start; setModal(true)
		// further down repeats this.
		super(evaClient.getMainFrame(), true);
		this.evaClient = evaClient;
		logger = evaClient.getLogger();
		this.modul = modul;
		this.lfdnr = 1;
		this.newDesign = "N";
		this.headerBuild = "N";
		stringHelper = new StringHelper();

		returnValueList = new ArrayList<String>();

		String[] parametersArray = null;

		if (parameters.length() != 0)
		{
			parametersArray = parameters.replace(" ", ",").split(",");
		}

		SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyyy");
		Calendar calendar = Calendar.getInstance();
		Date dateObj = calendar.getTime();
		String formattedDate = dtf.format(dateObj);

		// The title starts with today's date as dd.MM.yyyy; showLastValues replaces it with the
		// date of the loaded entry.
		String title = StringProviderAugenMedizin.getHeader(modul) + " " + formattedDate;
		this.setTitle(title);

		List<Image> imageList = evaClient.getIconImages();
		if (imageList != null)
		{
			this.setIconImages(imageList);
		}

		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Closing through the window frame runs the cancel path, so the active plugin is closed
		// along with the dialog and nothing is saved.
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				exit(ActionEnum.CANCEL);
			}
		});
		// The trait order must match the rows buildMainPanel creates, since it reads positions 0
		// to 14 directly.
		traits = StringProviderAugenMedizin.provideTraits(this.modul);

		//Get the designtype	
		loadConfiguration();

		// The configuration must be loaded before this call, because the visibility flags, maxLen
		// and anzahlComponents decide which fields are created and how large the arrow-key array
		// is.
		initComponents();

		// Reads the newest stored entry (an empty date asks ^SD for the latest one) to learn
		// lastDatadatum and the running numbers, without filling any field. This sets
		// lastDataloaded to true whenever an entry exists, so every branch below that shows
		// nothing resets it to false; otherwise save would overwrite that entry.
		loadLastData("");
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
		Date currentTime = new Date();
		String aktdate = formatter.format(currentTime);
		// A parameter starting with K asks for an existing entry. Once every "K", the module name
		// and "_" are removed, an empty rest means today's entry and any other rest is parsed as a
		// dd.MM.yyyy date; for module OR, "KOR_" leaves an empty rest.
		if (parameters.startsWith("K"))
		{
			String tmp = parameters.replace("K", "").replace(this.modul, "").replace("_", "");
			if (tmp.isEmpty())
			{
				// Today's entry is shown only when the newest stored yyMMdd date equals today;
				// otherwise the dialog starts empty for a new entry.
				if (aktdate.equals(lastDatadatum))
				{
					showLastValues(lastDatadatum);
				}
				else
				{
					lastDataloaded = false;
				}
			}
			else
			{
				DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
				try
				{
					// If the text is not a valid date, the error is logged and currentTime keeps
					// the current moment, so today's date is looked up instead.
					currentTime = df.parse(tmp);
				}
				catch (ParseException ex)
				{
					Logger.getLogger(ORDialog.class.getName()).log(Level.SEVERE, null, ex);
				}
				// The date goes back to yyMMdd, the form used in the ^SD subscripts, and is shown
				// only if dateExist finds a value for it.
				String datum = formatter.format(currentTime);
				if (dateExist(datum))
				{
					showLastValues(datum);
					lastDatadatum = datum;
				}
				else
				{
					lastDataloaded = false;
				}
			}
		}
		else
		{
			// Without a K parameter the dialog always starts empty for a new entry, even though
			// the newest entry was just read above.
			lastDataloaded = false;
		}

		// Packing needs every field to exist. The packed size then becomes the minimum size, so
		// the dialog can grow but never shrink below its first layout.
		this.pack();
		// Replaces the default Tab order with the list built in setFocusOrder, which needs the
		// buttons and all visible fields to exist.
		setFocusOrder();
		this.setLocationRelativeTo(evaClient.getMainFrame());
		this.setModal(true);
		this.setResizable(true);
		this.setMinimumSize(new Dimension(getWidth(), getHeight()));

		Misc.unifyComponentSize(new JComponent[] { this.saveButton, this.cancelButton });
		Misc.setMoveDefaultButton(this, this.saveButton, new JComponent[] { this.cancelButton });

		tSphaerischR.requestFocusInWindow();
		// Because the dialog is modal, this call blocks until exit disposes it, so the constructor
		// returns only after the user has saved or cancelled.
		this.setVisible(true);
	}

	/**
	 * Reports whether the ^SD node for this patient and the module plus a yyMMdd date holds a
	 * non-empty value; loadLastData reads the same node as the count of entries for that date. A
	 * failed call is logged and also yields true.
	 */
	private boolean dateExist(String datum)
	{
		String tmp;
		String command;

		try
		{
			command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + this.modul + datum + "\"))";
			tmp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			if (!tmp.isEmpty())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (RemoteException | MumpsExecuteException ex)
		{
			logger.log(Level.SEVERE, ex.getMessage());
		}
		return true;

	}

	/**
	 * Resets the field count, then reads two ^PRM switches and loads the positions for the chosen
	 * design; any failed call is logged and the values read up to that point stay in place.
	 */
	private void loadConfiguration()
	{
		String command;
		//Wird einmal aufgerufen.
		anzahlComponents = 0;
		try
		{
			//neue Darstellung der Indexwerte?
			command = "W $G(^PRM(\"AUGEN\",\"NEUEDARST\"))";
			// Only the exact answer "J" selects the new design; any other answer, including an
			// empty one, keeps the old layout.
			newDesign = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

			//header soll erzeugt werden?
			command = "W $G(^PRM(\"AUGEN\",\"" + this.modul + "\",\"HEADER\"))";
			headerBuild = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

			if ("J".equals(newDesign))
			{
				this.loadIndexWerteNewDesign();
			}
			else
			{
				this.loadIndexWerteOldDesign();
			}
			// maxLen is derived only after the loader has set both the positions and the
			// visibility flags, because getMaxLen counts the optional fields only when they are
			// visible.
			maxLen = getMaxLen();

		}
		catch (RemoteException | MumpsExecuteException ex)
		{
			logger.log(Level.SEVERE, ex.getMessage());
		}
	}

	/**
	 * Reads the new layout's positions from ^PRM("AUGENNEUD", modul, key). Right and left share
	 * one position, because in this design each eye is stored as its own record, marked RA or LA.
	 * Sphere, cylinder, axis and visus fall back to their defaults; each optional group becomes
	 * visible only when a position is configured, and then adds two (right/left pair) or one
	 * (single field) to anzahlComponents.
	 */
	private void loadIndexWerteNewDesign()
	{
		String command;
		try
		{
			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"SPH\"))";
			this.indexSphRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), this.indexSphRe);
			// Stored positions separate start and end with "$&"; it is replaced by "_" so that
			// getMaxLen, getLenBemerkung and the StringHelper calls can split at the underscore.
			this.indexSphRe = this.indexSphRe.replace("$&", "_");
			this.indexSphLi = this.indexSphRe;
			anzahlComponents = anzahlComponents + 2;

			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"CYL\"))";
			this.indexCylRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), this.indexCylRe);
			this.indexCylRe = this.indexCylRe.replace("$&", "_");
			this.indexCylLi = this.indexCylRe;
			anzahlComponents = anzahlComponents + 2;

			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"ACH\"))";
			this.indexAchRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), this.indexAchRe);
			this.indexAchRe = this.indexAchRe.replace("$&", "_");
			this.indexAchLi = this.indexAchRe;
			anzahlComponents = anzahlComponents + 2;

			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"VIS\"))";
			this.indexVisRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), this.indexVisRe);
			this.indexVisRe = this.indexVisRe.replace("$&", "_");
			this.indexVisLi = this.indexVisRe;
			anzahlComponents = anzahlComponents + 2;

			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"NVIS\"))";
			this.indexNVisRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			// An empty answer hides the near-visus pair and sets both positions to empty strings
			// rather than leaving them null.
			if (this.indexNVisRe == null || this.indexNVisRe.isEmpty())
			{
				this.indexNVisRe = "";
				this.indexNVisLi = "";
				nVisusIsVisible = false;
			}
			else
			{
				this.indexNVisRe = this.indexNVisRe.replace("$&", "_");
				this.indexNVisLi = this.indexNVisRe;
				nVisusIsVisible = true;
				anzahlComponents = anzahlComponents + 2;
			}

			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"REF\"))";
			this.indexReflexRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			if (this.indexReflexRe == null || this.indexReflexRe.isEmpty())
			{
				this.indexReflexRe = "";
				this.indexReflexLi = "";
				reflexIsVisible = false;
			}
			else
			{
				this.indexReflexRe = this.indexReflexRe.replace("$&", "_");
				this.indexReflexLi = this.indexReflexRe;
				reflexIsVisible = true;
				anzahlComponents = anzahlComponents + 2;
			}

			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"VERT\"))";
			this.indexVertexabweichung = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			if (this.indexVertexabweichung == null || this.indexVertexabweichung.isEmpty())
			{
				vertexIsVisible = false;
			}
			else
			{
				this.indexVertexabweichung = this.indexVertexabweichung.replace("$&", "_");
				vertexIsVisible = true;
				anzahlComponents = anzahlComponents + 1;
			}

			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"ADD\"))";
			this.indexAdd = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			if (this.indexAdd == null || this.indexAdd.isEmpty())
			{
				addIsVisible = false;
			}
			else
			{
				this.indexAdd = this.indexAdd.replace("$&", "_");
				addIsVisible = true;
				anzahlComponents = anzahlComponents + 1;
			}

			// The remark has no emptiness check: it is always counted, and getMaxLen and
			// getLenBemerkung parse it in the new design, so this parameter must hold a
			// "start$&end" value there.
			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"BEM\"))";
			this.indexBemerkung = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			this.indexBemerkung = this.indexBemerkung.replace("$&", "_");
			anzahlComponents = anzahlComponents + 1;

			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"QUE\"))";
			this.indexQuelle = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			if (this.indexQuelle == null || this.indexQuelle.isEmpty())
			{
				quelleIsVisible = false;
			}
			else
			{
				this.indexQuelle = this.indexQuelle.replace("$&", "_");
				quelleIsVisible = true;
				anzahlComponents = anzahlComponents + 1;
			}

			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"HPRIS\"))";
			this.indexHPrisRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			if (this.indexHPrisRe == null || this.indexHPrisRe.isEmpty())
			{
				hPrismaIsVisible = false;
			}
			else
			{
				this.indexHPrisRe = this.indexHPrisRe.replace("$&", "_");
				this.indexHPrisLi = this.indexHPrisRe;
				hPrismaIsVisible = true;
				anzahlComponents = anzahlComponents + 2;
			}

			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"VPRIS\"))";
			this.indexVPrisRe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			if (this.indexVPrisRe == null || this.indexVPrisRe.isEmpty())
			{
				vPrismaIsVisible = false;
			}
			else
			{
				this.indexVPrisRe = this.indexVPrisRe.replace("$&", "_");
				this.indexVPrisLi = this.indexVPrisRe;
				vPrismaIsVisible = true;
				anzahlComponents = anzahlComponents + 2;
			}

			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"PD\"))";
			this.indexPD = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			if (this.indexPD == null || this.indexPD.isEmpty())
			{
				pdIsVisible = false;
			}
			else
			{
				this.indexPD = this.indexPD.replace("$&", "_");
				pdIsVisible = true;
				anzahlComponents = anzahlComponents + 1;
			}

			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"TM\"))";
			this.indexTestmethode = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			if (this.indexTestmethode == null || this.indexTestmethode.isEmpty())
			{
				testMethodeIsVisible = false;
			}
			else
			{
				this.indexTestmethode = this.indexTestmethode.replace("$&", "_");
				testMethodeIsVisible = true;
				anzahlComponents = anzahlComponents + 1;
			}

			command = "W $G(^PRM(\"AUGENNEUD\",\"" + this.modul + "\",\"UHR\"))";
			this.indexUhrzeit = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			if (this.indexUhrzeit == null || this.indexUhrzeit.isEmpty())
			{
				uhrzeitIsVisible = false;
			}
			else
			{
				this.indexUhrzeit = this.indexUhrzeit.replace("$&", "_");
				uhrzeitIsVisible = true;
				anzahlComponents = anzahlComponents + 1;
			}
		}
		catch (RemoteException | MumpsExecuteException ex)
		{
			logger.log(Level.SEVERE, ex.getMessage());
		}
	}

	/**
	 * Reads the old layout, in which one record holds both eyes, so right and left each have their
	 * own position key (R... and L...) under ^PRM("AUGEN", modul). Any empty answer keeps the
	 * initial default, and reflex and vertex are always shown.
	 */
	private void loadIndexWerteOldDesign()
	{
		String command;
		//Positionswerte für alle STRINGS
		try
		{
			command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RSPH\"))";
			indexSphRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexSphRe);
			indexSphRe = indexSphRe.replace("$&", "_");

			command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LSPH\"))";
			indexSphLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexSphLi);
			indexSphLi = indexSphLi.replace("$&", "_");

			command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RCYL\"))";
			indexCylRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexCylRe);
			indexCylRe = indexCylRe.replace("$&", "_");

			command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LCYL\"))";
			indexCylLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexCylLi);
			indexCylLi = indexCylLi.replace("$&", "_");

			command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RACH\"))";
			indexAchRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexAchRe);
			indexAchRe = indexAchRe.replace("$&", "_");

			command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LACH\"))";
			indexAchLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexAchLi);
			indexAchLi = indexAchLi.replace("$&", "_");

			command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RVS\"))";
			indexVisRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexVisRe);
			indexVisRe = indexVisRe.replace("$&", "_");

			command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LVS\"))";
			indexVisLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexVisLi);
			indexVisLi = indexVisLi.replace("$&", "_");

			command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"RREF\"))";
			indexReflexRe = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexReflexRe);
			indexReflexRe = indexReflexRe.replace("$&", "_");

			command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"LREF\"))";
			indexReflexLi = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexReflexLi);
			indexReflexLi = indexReflexLi.replace("$&", "_");

			command = "W $G(^PRM(\"AUGEN\",\"" + modul + "\",\"VER\"))";
			indexVertexabweichung = orDefault(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command), indexVertexabweichung);
			indexVertexabweichung = indexVertexabweichung.replace("$&", "_");

			// This first result ignores reflex and vertex, because their flags are only set below;
			// loadConfiguration calls getMaxLen again afterwards, with the flags set.
			maxLen = getMaxLen();
			// im alten Design sind Reflex und Vertex immer sichtbar
			reflexIsVisible = true;
			vertexIsVisible = true;
		}
		catch (RemoteException | MumpsExecuteException ex)
		{
			logger.log(Level.SEVERE, ex.getMessage());
		}
	}

	/**
	 * Returns the largest end position among the counted fields, which is the record width. Only
	 * the part after the underscore is parsed. With the defaults the ends are 6, 13, 17, 25, 32,
	 * 36, 42, 47, 54, 60 and 64, so the result is 64. A non-numeric end throws
	 * NumberFormatException.
	 */
	private int getMaxLen()
	{
		int tmp = Integer.parseInt(indexAchLi.substring(indexAchLi.indexOf("_") + 1));
		if (tmp < Integer.parseInt(indexSphLi.substring(indexSphLi.indexOf("_") + 1)))
		{
			tmp = Integer.parseInt(indexSphLi.substring(indexSphLi.indexOf("_") + 1));
		}
		if (tmp < Integer.parseInt(indexSphRe.substring(indexSphRe.indexOf("_") + 1)))
		{
			tmp = Integer.parseInt(indexSphRe.substring(indexSphRe.indexOf("_") + 1));
		}

		if (tmp < Integer.parseInt(indexAchRe.substring(indexAchRe.indexOf("_") + 1)))
		{
			tmp = Integer.parseInt(indexAchRe.substring(indexAchRe.indexOf("_") + 1));
		}
		if (tmp < Integer.parseInt(indexVisRe.substring(indexVisRe.indexOf("_") + 1)))
		{
			tmp = Integer.parseInt(indexVisRe.substring(indexVisRe.indexOf("_") + 1));
		}
		if (tmp < Integer.parseInt(indexVisLi.substring(indexVisLi.indexOf("_") + 1)))
		{
			tmp = Integer.parseInt(indexVisLi.substring(indexVisLi.indexOf("_") + 1));
		}
		if (tmp < Integer.parseInt(indexCylLi.substring(indexCylLi.indexOf("_") + 1)))
		{
			tmp = Integer.parseInt(indexCylLi.substring(indexCylLi.indexOf("_") + 1));
		}
		if (tmp < Integer.parseInt(indexCylRe.substring(indexCylRe.indexOf("_") + 1)))
		{
			tmp = Integer.parseInt(indexCylRe.substring(indexCylRe.indexOf("_") + 1));
		}
		// Reflex and vertex count only when shown, since in the new design their positions may be
		// empty strings, which would not parse.
		if (reflexIsVisible)
		{
			if (tmp < Integer.parseInt(indexReflexRe.substring(indexReflexRe.indexOf("_") + 1)))
			{
				tmp = Integer.parseInt(indexReflexRe.substring(indexReflexRe.indexOf("_") + 1));
			}
			if (tmp < Integer.parseInt(indexReflexLi.substring(indexReflexLi.indexOf("_") + 1)))
			{
				tmp = Integer.parseInt(indexReflexLi.substring(indexReflexLi.indexOf("_") + 1));
			}
		}
		if (vertexIsVisible)
		{
			if (tmp < Integer.parseInt(indexVertexabweichung.substring(indexVertexabweichung.indexOf("_") + 1)))
			{
				tmp = Integer.parseInt(indexVertexabweichung.substring(indexVertexabweichung.indexOf("_") + 1));
			}
		}
		// The extra fields count only with design "J"; the remark is the one extra field without a
		// visibility flag.
		if ("J".equals(newDesign))
		{
			if (quelleIsVisible)
			{
				if (tmp < Integer.parseInt(indexQuelle.substring(indexQuelle.indexOf("_") + 1)))
				{
					tmp = Integer.parseInt(indexQuelle.substring(indexQuelle.indexOf("_") + 1));
				}
			}
			if (tmp < Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_") + 1)))
			{
				tmp = Integer.parseInt(indexBemerkung.substring(indexBemerkung.indexOf("_") + 1));
			}
			if (nVisusIsVisible)
			{
				if (tmp < Integer.parseInt(indexNVisRe.substring(indexNVisRe.indexOf("_") + 1)))
				{
					tmp = Integer.parseInt(indexNVisRe.substring(indexNVisRe.indexOf("_") + 1));
				}
				if (tmp < Integer.parseInt(indexNVisLi.substring(indexNVisLi.indexOf("_") + 1)))
				{
					tmp = Integer.parseInt(indexNVisLi.substring(indexNVisLi.indexOf("_") + 1));
				}
			}
			if (hPrismaIsVisible)
			{
				if (tmp < Integer.parseInt(indexHPrisRe.substring(indexHPrisRe.indexOf("_") + 1)))
				{
					tmp = Integer.parseInt(indexHPrisRe.substring(indexHPrisRe.indexOf("_") + 1));
				}
				if (tmp < Integer.parseInt(indexHPrisLi.substring(indexHPrisLi.indexOf("_") + 1)))
				{
					tmp = Integer.parseInt(indexHPrisLi.substring(indexHPrisLi.indexOf("_") + 1));
				}
			}
			if (vPrismaIsVisible)
			{
				if (tmp < Integer.parseInt(indexVPrisRe.substring(indexVPrisRe.indexOf("_") + 1)))
				{
					tmp = Integer.parseInt(indexVPrisRe.substring(indexVPrisRe.indexOf("_") + 1));
				}
				if (tmp < Integer.parseInt(indexVPrisLi.substring(indexVPrisLi.indexOf("_") + 1)))
				{
					tmp = Integer.parseInt(indexVPrisLi.substring(indexVPrisLi.indexOf("_") + 1));
				}
			}
			if (pdIsVisible)
			{

				if (tmp < Integer.parseInt(indexPD.substring(indexPD.indexOf("_") + 1)))
				{
					tmp = Integer.parseInt(indexPD.substring(indexPD.indexOf("_") + 1));
				}
			}
			if (testMethodeIsVisible)
			{
				if (tmp < Integer.parseInt(indexTestmethode.substring(indexTestmethode.indexOf("_") + 1)))
				{
					tmp = Integer.parseInt(indexTestmethode.substring(indexTestmethode.indexOf("_") + 1));
				}
			}
			if (uhrzeitIsVisible)
			{
				if (tmp < Integer.parseInt(indexUhrzeit.substring(indexUhrzeit.indexOf("_") + 1)))
				{
					tmp = Integer.parseInt(indexUhrzeit.substring(indexUhrzeit.indexOf("_") + 1));
				}
			}
		}
		return tmp;
	}

	/**
	 * Reads the entry for the given yyMMdd date and, if one was found, copies its values into the
	 * visible fields and puts its date into the title.
	 */
	private void showLastValues(String datum)
	{
		loadLastData(datum);
		// If no entry was found, nothing is filled and the fields keep their initial content.
		if (this.lastDataloaded)
		{
			tAchseL.setText(this.valueAchLi.trim());
			tAchseR.setText(this.valueAchRe.trim());
			tSphaerischL.setText(this.valueSphLi.trim());
			tSphaerischR.setText(this.valueSphRe.trim());
			tVisusL.setText(this.valueVisLi.trim());
			tVisusR.setText(this.valueVisRe.trim());
			tZylindrischL.setText(this.valueCylLi.trim());
			tZylindrischR.setText(this.valueCylRe.trim());
			// Optional fields are touched only when visible, because invisible ones were never
			// created.
			if (this.reflexIsVisible)
			{
				tReflexL.setText(this.valueReflexLi.trim());
				tReflexR.setText(this.valueReflexRe.trim());
			}
			if (this.vertexIsVisible)
			{
				tVertexabweichung.setText(this.valueVertexabweichung.trim());
			}

			if ("J".equals(this.newDesign))
			{
				tBemerkung.setText(this.valueBemerkung.trim());
				if (this.quelleIsVisible)
				{
					tQuelle.setText(this.valueQuelle.trim());
				}
				if (nVisusIsVisible)
				{
					tNVisusL.setText(this.valueNVisLi.trim());
					tNVisusR.setText(this.valueNVisRe.trim());
				}
				if (pdIsVisible)
				{
					tPD.setText(this.valuePD.trim());
				}
				if (testMethodeIsVisible)
				{
					tTestmethode.setText(this.valueTestmethode.trim());
				}
				if (hPrismaIsVisible)
				{
					tHPrismaL.setText(this.valueHPrisLi.trim());
					tHPrismaR.setText(this.valueHPrisRe.trim());
				}
				if (vPrismaIsVisible)
				{
					tVPrismaL.setText(this.valueVPrisLi.trim());
					tVPrismaR.setText(this.valueVPrisRe.trim());
				}
				if (uhrzeitIsVisible)
				{
					tUhrzeit.setText(this.valueUhrzeit.trim());
				}
			}
			// The title now shows the date of the loaded entry instead of today.
			String title = StringProviderAugenMedizin.getHeader(this.modul) + " " + this.lastDatadatumStr;
			this.setTitle(title);
		}
	}

	// hole die letzten Daten eines Datums
	private void loadLastData(String datum)
	{
		// abhängig vom Design

		if ("J".equals(newDesign))
		{
			// Both loaders use the same ^SD lookups; they differ in how many records they read and
			// how they split them.
			loadLastDataNewDesign(datum);
		}
		else
		{
			loadLastDataOldDesign(datum);
		}
	}

	/**
	 * Looks up the date, then ^SD(patient, modul+date) for the number of entries on that date. The
	 * last two numbered entries, n-1 and n, are read as the newest right/left pair, and setValues
	 * picks the eye from each record's RA prefix, so their stored order does not matter. With a
	 * count of 6, for example, entries 5 and 6 are read.
	 */
	private void loadLastDataNewDesign(String datum)
	{
		String command;
		String answer;
		String values;
		try
		{
			// A given date is used as it is; an empty one makes the code ask ^SD(patient, modul)
			// for the newest stored date.
			if (datum.isEmpty())
			{
				command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + this.modul + "\"))";
				lastDatadatum = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			}
			else
			{
				lastDatadatum = datum;
			}

			if (lastDatadatum != null && !lastDatadatum.isEmpty())
			{
				// Datum JJMMTT in TT.MM.JJJJ umwandeln
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
				// Turns yyMMdd into dd.MM.yyyy. LocalDate.toString gives yyyy-MM-dd, so characters
				// 8-10 are the day, 5-7 the month and 0-4 the year. Two-digit years parse into
				// 2000-2099, and a malformed date throws an unchecked exception that the catch
				// below does not handle.
				LocalDate tmpDate = LocalDate.parse(lastDatadatum, formatter);
				String tmp = tmpDate.toString();
				lastDatadatumStr = tmp.substring(8, 10) + "." + tmp.substring(5, 7) + "." + tmp.substring(0, 4);
			}

			command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + this.modul + lastDatadatum + "\"))";
			answer = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

			// An empty count leaves all values and lastDataloaded unchanged; a count that is not a
			// number throws NumberFormatException.
			if (answer != null && !answer.isEmpty())
			{
				lfdnr = Integer.valueOf(answer);
				int nr = lfdnr - 1;
				command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + this.modul + lastDatadatum + "\"," + nr
									+ "))";
				values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
				setValues(values, nr);

				command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + this.modul + lastDatadatum + "\"," + lfdnr
									+ "))";
				values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
				setValues(values, lfdnr);
				lastDataloaded = true;
			}
		}
		catch (RemoteException | MumpsExecuteException ex)
		{
			logger.log(Level.SEVERE, ex.getMessage());
		}
	}

	/**
	 * Splits one stored record into value fields by the configured positions. A record starting
	 * with RA fills the right-eye values and all single values (PD, test method, time, source,
	 * addition, remark, vertex); any other record, an empty one included, is taken as the left
	 * eye. The record's number is kept in lfdnrRA or lfdnrLA so that save can write back to it.
	 */
	private void setValues(String values, int lnr)
	{
		if (values.startsWith("RA"))
		{
			this.valueSphRe = stringHelper.getSubstr(values, indexSphRe, this.maxLen).trim();
			this.valueCylRe = stringHelper.getSubstr(values, indexCylRe, this.maxLen).trim();
			this.valueAchRe = stringHelper.getSubstr(values, indexAchRe, this.maxLen).trim();
			this.valueVisRe = stringHelper.getSubstr(values, indexVisRe, this.maxLen).trim();
			this.valueReflexRe = stringHelper.getSubstr(values, indexReflexRe, this.maxLen).trim();
			this.valueNVisRe = stringHelper.getSubstr(values, indexNVisRe, this.maxLen).trim();
			this.valueHPrisRe = stringHelper.getSubstr(values, indexHPrisRe, this.maxLen).trim();
			this.valueVPrisRe = stringHelper.getSubstr(values, indexVPrisRe, this.maxLen).trim();
			this.valuePD = stringHelper.getSubstr(values, indexPD, this.maxLen).trim();
			this.valueTestmethode = stringHelper.getSubstr(values, indexTestmethode, this.maxLen).trim();
			this.valueUhrzeit = stringHelper.getSubstr(values, indexUhrzeit, this.maxLen).trim();
			this.valueQuelle = stringHelper.getSubstr(values, indexQuelle, this.maxLen).trim();
			this.valueAdd = stringHelper.getSubstr(values, indexAdd, this.maxLen).trim();
			this.valueBemerkung = stringHelper.getSubstr(values, indexBemerkung, this.maxLen).trim();
			this.valueVertexabweichung = stringHelper.getSubstr(values, indexVertexabweichung, this.maxLen).trim();
			lfdnrRA = lnr;
		}
		else
		{
			this.valueSphLi = stringHelper.getSubstr(values, indexSphLi, this.maxLen).trim();
			this.valueCylLi = stringHelper.getSubstr(values, indexCylLi, this.maxLen).trim();
			this.valueAchLi = stringHelper.getSubstr(values, indexAchLi, this.maxLen).trim();
			this.valueVisLi = stringHelper.getSubstr(values, indexVisLi, this.maxLen).trim();
			this.valueReflexLi = stringHelper.getSubstr(values, indexReflexLi, this.maxLen).trim();
			this.valueNVisLi = stringHelper.getSubstr(values, indexNVisLi, this.maxLen).trim();
			this.valueHPrisLi = stringHelper.getSubstr(values, indexHPrisLi, this.maxLen).trim();
			this.valueVPrisLi = stringHelper.getSubstr(values, indexVPrisLi, this.maxLen).trim();
			lfdnrLA = lnr;
		}
	}

	/**
	 * Same lookups as the new design, but only the newest entry is read, because one record holds
	 * both eyes. lfdnr keeps that entry's number, so a later save with lastDataloaded overwrites
	 * it.
	 */
	private void loadLastDataOldDesign(String datum)
	{
		String command;
		String answer;
		String values;
		try
		{
			if (datum.isEmpty())
			{
				command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + this.modul + "\"))";
				lastDatadatum = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			}
			else
			{
				lastDatadatum = datum;
			}

			if (lastDatadatum != null && !lastDatadatum.isEmpty())
			{
				// Datum JJMMTT in TT.MM.JJJJ umwandeln
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
				LocalDate tmpDate = LocalDate.parse(lastDatadatum, formatter);
				String tmp = tmpDate.toString();
				lastDatadatumStr = tmp.substring(8, 10) + "." + tmp.substring(5, 7) + "." + tmp.substring(0, 4);
			}

			command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + this.modul + lastDatadatum + "\"))";
			answer = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

			// Only entry number count is read; it is taken as the newest one.
			if (answer != null && !answer.isEmpty())
			{
				lfdnr = Integer.valueOf(answer);
				command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + this.modul + lastDatadatum + "\","
									+ lfdnr + "))";
				values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
				this.valueSphRe = stringHelper.getSubstr(values, indexSphRe, this.maxLen).trim();
				this.valueSphLi = stringHelper.getSubstr(values, indexSphLi, this.maxLen).trim();
				this.valueCylRe = stringHelper.getSubstr(values, indexCylRe, this.maxLen).trim();
				this.valueCylLi = stringHelper.getSubstr(values, indexCylLi, this.maxLen).trim();
				this.valueAchRe = stringHelper.getSubstr(values, indexAchRe, this.maxLen).trim();
				this.valueAchLi = stringHelper.getSubstr(values, indexAchLi, this.maxLen).trim();
				this.valueVisRe = stringHelper.getSubstr(values, indexVisRe, this.maxLen).trim();
				this.valueVisLi = stringHelper.getSubstr(values, indexVisLi, this.maxLen).trim();
				this.valueReflexRe = stringHelper.getSubstr(values, indexReflexRe, this.maxLen).trim();
				this.valueReflexLi = stringHelper.getSubstr(values, indexReflexLi, this.maxLen).trim();
				this.valueVertexabweichung = stringHelper.getSubstr(values, indexVertexabweichung, this.maxLen).trim();
				lastDataloaded = true;

			}
		}
		catch (RemoteException | MumpsExecuteException ex)
		{
			logger.log(Level.SEVERE, ex.getMessage());
		}
	}

	/**
	 * Adds the save and cancel buttons, binds F9 and Escape for the whole window, then builds the
	 * arrow-key lists, which need the buttons.
	 */
	private void buildSouthPanel()
	{
		this.saveButton = new JButton(new SaveAction());
		this.southPanel.add(this.saveButton);

		this.cancelButton = new JButton(new CancelAction());
		this.southPanel.add(this.cancelButton);

		// F9 anywhere in the window clicks the save button, so it runs SaveAction, including its
		// input check, just as a mouse click would.
		final String key = "SAVE";
		this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), key);
		this.rootPane.getActionMap().put(key, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				saveButton.doClick();
			}
		});

		// Escape is bound in both the window-wide and the focused input maps of the root pane;
		// either way it cancels without saving.
		final String key1 = "CLOSE";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
		rootPane.getInputMap(JComponent.WHEN_FOCUSED)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key1);
		getRootPane().getActionMap().put(key1, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				exit(ActionEnum.CANCEL);
			}
		});

		// From here on the buttons exist; buildComplete then lets any later buildMainPanel call
		// rebuild the lists itself.
		setArrowKeyListeners();
		this.buildComplete = true;
	}

	/**
	 * Builds the ordered array given to Misc.addArrowKeyListener and fills inputJComponents and
	 * possibleAddJComponents from it. Unlike the Tab order, right and left alternate here (sphere
	 * right, sphere left, cylinder right, and so on). Each call appends to both lists.
	 */
	private void setArrowKeyListeners()
	{
		//components in der richtigen Reihenfolge übergeben!
		int i = 0;
		int anzahl = 0;
		// With newDesign "N" the size is fixed at 13: eight core fields, two reflex fields, vertex
		// and the two buttons. Any other value uses anzahlComponents plus the two buttons. A new
		// design with only the four required pairs and the remark counts 9, for example, giving 11
		// slots: fields at 0-7, remark at 8, save at 9 and cancel at 10.
		if ("N".equals(this.newDesign))
		{
			anzahl = 13;
		}
		else
		{
			anzahl = anzahlComponents + 2;
		}
		JComponent[] components = new JComponent[anzahl];

		components[0] = tSphaerischR;
		components[1] = tSphaerischL;
		components[2] = tZylindrischR;
		components[3] = tZylindrischL;
		components[4] = tAchseR;
		components[5] = tAchseL;
		components[6] = tVisusR;
		components[7] = tVisusL;
		// i holds the last filled index, and each optional field increments it first, so the array
		// stays dense in the order of the visible fields.
		i = 7;
		if (reflexIsVisible)
		{
			i = i + 1;
			components[i] = tReflexR;
			i = i + 1;
			components[i] = tReflexL;
		}
		if (vertexIsVisible)
		{
			i = i + 1;
			components[i] = tVertexabweichung;
		}
		if ("N".equals(this.newDesign))
		{
			i = i + 1;
			components[i] = saveButton;
			i = i + 1;
			components[i] = cancelButton;
		}
		else
		{
			if (addIsVisible)
			{
				i = i + 1;
				components[i] = tAdd;
			}
			if (nVisusIsVisible)
			{
				i = i + 1;
				components[i] = tNVisusR;
				i = i + 1;
				components[i] = tNVisusL;
			}
			if (hPrismaIsVisible)
			{
				i = i + 1;
				components[i] = tHPrismaR;
				i = i + 1;
				components[i] = tHPrismaL;
			}
			if (vPrismaIsVisible)
			{
				i = i + 1;
				components[i] = tVPrismaR;
				i = i + 1;
				components[i] = tVPrismaL;
			}
			if (pdIsVisible)
			{
				i = i + 1;
				components[i] = tPD;
			}
			if (testMethodeIsVisible)
			{
				i = i + 1;
				components[i] = tTestmethode;
			}
			if (uhrzeitIsVisible)
			{
				i = i + 1;
				components[i] = tUhrzeit;
			}
			if (quelleIsVisible)
			{
				i = i + 1;
				components[i] = tQuelle;
			}
			i = i + 1;
			components[i] = tBemerkung;
			i = i + 1;
			components[i] = saveButton;
			i = i + 1;
			components[i] = cancelButton;
		}
		// The first four slots are always sphere and cylinder of both eyes; only these take the
		// F2/F3 step of plus or minus 0.25.
		possibleAddJComponents.add(components[0]);
		possibleAddJComponents.add(components[1]);
		possibleAddJComponents.add(components[2]);
		possibleAddJComponents.add(components[3]);

		Misc.addArrowKeyListener(components);
		for (i = 0; i < anzahl; i++)
		{
			this.inputJComponents.add(components[i]);
		}
		// Puts the caret into sphere right; the constructor asks for this again after packing.
		this.inputJComponents.getFirst().requestFocusInWindow();
	}

	private void buildNorthPanel()
	{
	}

	/**
	 * Returns the inclusive width of the remark range, end minus start plus one. For "70_119" that
	 * is 119 - 70 + 1 = 50 characters, which MaxLengthKeyAdapter then enforces while typing.
	 */
	private int getLenBemerkung()
	{
		int value2 = Integer.parseInt(this.indexBemerkung.substring(this.indexBemerkung.indexOf("_") + 1));
		int value1 = Integer.parseInt(this.indexBemerkung.substring(0, this.indexBemerkung.indexOf("_")));

		return value2 - value1 + 1;
	}

	/**
	 * Lays out a GridBagLayout table: a heading row, then one row per measurement with the label
	 * in column 0, the right-eye field in column 1 and the left-eye field in column 2. Each
	 * format-checked field gets a focus listener that, when focus leaves for good and the text is
	 * invalid, shows a format error and gives the focus back through FocusGrabber. Optional rows
	 * appear only when their flag is set, and the extra rows and the remark only in design "J".
	 */
	private void buildMainPanel()
	{
		int lenFieldBem = 0;
		// In the new design the remark limit comes from its configured range; the old design uses
		// a fixed 13.
		if ("J".equals(this.newDesign))
		{
			lenFieldBem = getLenBemerkung();
		}
		else
		{
			lenFieldBem = 13;
		}

		int lenField = 10;

		JPanel gridContainer = new JPanel();
		GridBagLayout gridLayout = new GridBagLayout();
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		gridContainer.setLayout(gridLayout);

		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;

		// One bold label per heading, left to right on row 0; the headings must line up with the
		// label, right and left columns below.
		for (String tableHeading : StringProviderAugenMedizin.provideTableHeadings(this.modul))
		{
			JLabel label = new JLabel(
				StringProviderAugenMedizin.parseBold(tableHeading));
			gridContainer.add(label, gridBagConstraints);
			gridBagConstraints.gridx++;
		}

		// Row Sphärisch
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy++;
		// Rows 1 to 4 take their labels from traits 0 to 3, for sphere, cylinder, axis and visus.
		final JLabel titleGermanLabel1 = new JLabel(this.traits.get(0).getTitleGerman());
		gridContainer.add(titleGermanLabel1, gridBagConstraints);
		this.tSphaerischR = new JTextField(lenField);
		this.tSphaerischL = new JTextField(lenField);
		this.tSphaerischR.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				//Nichts zu tun
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				// A temporary focus loss, such as focus moving to another window like the error
				// dialog itself, is ignored, so the check runs only when the user really leaves
				// the field and the message does not repeat.
				if (e.isTemporary())
				{
					//Nichts zu tun
				}
				else
				{
					// The message is shown first, and focus is taken back through invokeLater,
					// because inside focusLost the move to the next field is still in progress and
					// an immediate request would be overridden.
					if (!checkSphCyl(tSphaerischR.getText()))
					{
						EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
							2, "Formatfehler", "sphärisch rechts",
							"Bitte geben Sie den Wert im Format +/- 00.00 ein.");

						//Focus zurücksetzen
						SwingUtilities.invokeLater(new FocusGrabber(tSphaerischR));
					}
				}
			}
		});

		this.tSphaerischL.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				//Nichts zu tun
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if (e.isTemporary())
				{
					//Nichts zu tun
				}
				else
				{
					if (!checkSphCyl(tSphaerischL.getText()))
					{
						EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
							2, "Formatfehler", "sphärisch links",
							"Bitte geben Sie den Wert im Format +/- 00.00 ein.");

						//Focus zurücksetzen
						SwingUtilities.invokeLater(new FocusGrabber(tSphaerischL));
					}
				}
			}
		});
		gridBagConstraints.gridx++;
		gridContainer.add(this.tSphaerischR, gridBagConstraints);
		gridBagConstraints.gridx++;
		gridContainer.add(this.tSphaerischL, gridBagConstraints);

		// Row Zylindrisch
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy++;
		final JLabel titleGermanLabel2 = new JLabel(this.traits.get(1).getTitleGerman());
		gridContainer.add(titleGermanLabel2, gridBagConstraints);
		// Cylinder fields start with "-", which checkSphCyl accepts as a sign without digits, so
		// leaving them untouched raises no error.
		this.tZylindrischR = new JTextField("-", lenField);
		this.tZylindrischL = new JTextField("-", lenField);
		this.tZylindrischR.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				//Nichts zu tun
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if (e.isTemporary())
				{
					//Nichts zu tun
				}
				else
				{
					if (!checkSphCyl(tZylindrischR.getText()))
					{
						EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
							2, "Formatfehler", "zylindrisch rechts",
							"Bitte geben Sie den Wert im Format +/- 00.00 ein.");
						//Focus zurücksetzen
						SwingUtilities.invokeLater(new FocusGrabber(tZylindrischR));
					}
				}
			}
		});
		this.tZylindrischL.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				//Nichts zu tun
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if (e.isTemporary())
				{
					//Nichts zu tun
				}
				else
				{
					if (!checkSphCyl(tZylindrischL.getText()))
					{
						EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
							2, "Formatfehler", "zylindrisch links",
							"Bitte geben Sie den Wert im Format +/- 00.00 ein.");
						//Focus zurücksetzen
						SwingUtilities.invokeLater(new FocusGrabber(tZylindrischL));
					}
				}
			}
		});
		gridBagConstraints.gridx++;
		gridContainer.add(this.tZylindrischR, gridBagConstraints);
		gridBagConstraints.gridx++;
		gridContainer.add(this.tZylindrischL, gridBagConstraints);

		// Row Achse
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy++;
		final JLabel titleGermanLabel3 = new JLabel(this.traits.get(2).getTitleGerman());
		gridContainer.add(titleGermanLabel3, gridBagConstraints);
		this.tAchseR = new JTextField("", lenField);
		this.tAchseL = new JTextField("", lenField);
		this.tAchseR.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				//Nichts zu tun
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if (e.isTemporary())
				{
					//Nichts zu tun
				}
				else
				{
					if (!checkAchse(tAchseR.getText()))
					{
						EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
							2, "Formatfehler", "Achse rechts",
							"Bitte geben Sie den Wert im Format 000 ein.");
						//Focus zurücksetzen
						SwingUtilities.invokeLater(new FocusGrabber(tAchseR));
					}
				}
			}
		});
		this.tAchseL.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				//Nichts zu tun
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if (e.isTemporary())
				{
					//Nichts zu tun
				}
				else
				{
					if (!checkAchse(tAchseL.getText()))
					{
						EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
							2, "Formatfehler", "Achse links",
							"Bitte geben Sie den Wert im Format 000 ein.");
						//Focus zurücksetzen
						SwingUtilities.invokeLater(new FocusGrabber(tAchseL));
					}
				}
			}
		});
		gridBagConstraints.gridx++;
		gridContainer.add(this.tAchseR, gridBagConstraints);
		gridBagConstraints.gridx++;
		gridContainer.add(this.tAchseL, gridBagConstraints);

		// Row Visus
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy++;
		final JLabel titleGermanLabel4 = new JLabel(this.traits.get(3).getTitleGerman());
		gridContainer.add(titleGermanLabel4, gridBagConstraints);
		this.tVisusR = new JTextField("", lenField);
		this.tVisusL = new JTextField("", lenField);
		this.tVisusR.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				//Nichts zu tun
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if (e.isTemporary())
				{
					//Nichts zu tun
				}
				else
				{
					if (!stringHelper.checkVisus(tVisusR.getText()))
					{
						EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
							2, "Formatfehler", "Visus rechts",
							"Bitte geben Sie den Wert im Format 0.00p ein.");
						//Focus zurücksetzen
						SwingUtilities.invokeLater(new FocusGrabber(tVisusR));
					}
				}
			}
		});
		this.tVisusL.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				//Nichts zu tun
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if (e.isTemporary())
				{
					//Nichts zu tun
				}
				else
				{
					if (!stringHelper.checkVisus(tVisusL.getText()))
					{
						EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
							2, "Formatfehler", "Visus links",
							"Bitte geben Sie den Wert im Format 0.00p ein.");
						//Focus zurücksetzen
						SwingUtilities.invokeLater(new FocusGrabber(tVisusL));
					}
				}
			}
		});
		gridBagConstraints.gridx++;
		gridContainer.add(this.tVisusR, gridBagConstraints);
		gridBagConstraints.gridx++;
		gridContainer.add(this.tVisusL, gridBagConstraints);

		if (this.reflexIsVisible)
		{
			// Row Reflex
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy++;
			final JLabel titleGermanLabel6 = new JLabel(this.traits.get(4).getTitleGerman());
			gridContainer.add(titleGermanLabel6, gridBagConstraints);
			this.tReflexR = new JTextField("", lenField);
			this.tReflexL = new JTextField("", lenField);
			this.tReflexR.addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					//Nichts zu tun
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					if (e.isTemporary())
					{
						//Nichts zu tun
					}
					else
					{
						// The reflex fields exist only in this branch; checkReflex accepts up to
						// two digits with an optional decimal part.
						if (!checkReflex(tReflexR.getText()))
						{
							EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
								2, "Formatfehler", "Reflex rechts",
								"Bitte geben Sie den Wert im Format 00.00 ein.");
							//Focus zurücksetzen
							SwingUtilities.invokeLater(new FocusGrabber(tReflexR));
						}
					}
				}
			});
			this.tReflexL.addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					//Nichts zu tun
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					if (e.isTemporary())
					{
						//Nichts zu tun
					}
					else
					{
						if (!checkReflex(tReflexL.getText()))
						{
							EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
								2, "Formatfehler", "Reflex links",
								"Bitte geben Sie den Wert im Format 00.00 ein.");
							//Focus zurücksetzen
							SwingUtilities.invokeLater(new FocusGrabber(tReflexL));
						}
					}
				}
			});
			gridBagConstraints.gridx++;
			gridContainer.add(this.tReflexR, gridBagConstraints);
			gridBagConstraints.gridx++;
			gridContainer.add(this.tReflexL, gridBagConstraints);
		}

		// Addition, PD, test method, source, near visus and horizontal prism fields are created
		// here without a format check; in the new design they are placed in the grid further
		// below, after the vertex row.
		if (this.addIsVisible)
		{
			this.tAdd = new JTextField("", lenField);
			this.tAdd.addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					//Nichts zu tun
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					if (e.isTemporary())
					{
						//Nichts zu tun
					}
					else
					{
						// todo: check ?!?
					}
				}
			});
		}

		if (this.pdIsVisible)
		{
			this.tPD = new JTextField("", lenField);
			this.tPD.addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					//Nichts zu tun
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					if (e.isTemporary())
					{
						//Nichts zu tun
					}
					else
					{
						// todo: check ?!?
					}
				}
			});
		}

		if (this.testMethodeIsVisible)
		{
			this.tTestmethode = new JTextField("", lenField);
			this.tTestmethode.addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					//Nichts zu tun
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					if (e.isTemporary())
					{
						//Nichts zu tun
					}
					else
					{
						// todo: check ?!?
					}
				}
			});
		}

		if (this.quelleIsVisible)
		{
			this.tQuelle = new JTextField("", lenField);
			this.tQuelle.addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					//Nichts zu tun
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					if (e.isTemporary())
					{
						//Nichts zu tun
					}
					else
					{
						// todo: check ?!?
					}
				}
			});
		}
		if (this.nVisusIsVisible)
		{
			this.tNVisusL = new JTextField("", lenField);
			this.tNVisusR = new JTextField("", lenField);
			this.tNVisusL.addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					//Nichts zu tun
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					if (e.isTemporary())
					{
						//Nichts zu tun
					}
					else
					{
						// todo: check ?!?
					}
				}
			});
			this.tNVisusR.addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					//Nichts zu tun
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					if (e.isTemporary())
					{
						//Nichts zu tun
					}
					else
					{
						// todo: check ?!?
					}
				}
			});
		}
		
		if (this.hPrismaIsVisible)
		{
			this.tHPrismaL = new JTextField("", lenField);
			this.tHPrismaR = new JTextField("", lenField);
			this.tHPrismaL.addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					//Nichts zu tun
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					if (e.isTemporary())
					{
						//Nichts zu tun
					}
					else
					{
						// todo: check ?!?
					}
				}
			});
			this.tHPrismaR.addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					//Nichts zu tun
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					if (e.isTemporary())
					{
						//Nichts zu tun
					}
					else
					{
						// todo: check ?!?
					}
				}
			});
		}

		// The vertical prism and time fields are created whatever their flags say, so they are
		// never null; they reach the grid only when visible in the new design.
		this.tVPrismaL = new JTextField("", lenField);
		this.tVPrismaR = new JTextField("", lenField);
		this.tVPrismaL.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				//Nichts zu tun
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if (e.isTemporary())
				{
					//Nichts zu tun
				}
				else
				{
					// todo: check ?!?
				}
			}
		});
		this.tVPrismaR.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				//Nichts zu tun
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if (e.isTemporary())
				{
					//Nichts zu tun
				}
				else
				{
					// todo: check ?!?
				}
			}
		});

		this.tUhrzeit = new JTextField("", lenField);
		this.tUhrzeit.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				//Nichts zu tun
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if (e.isTemporary())
				{
					//Nichts zu tun
				}
				else
				{
					// todo: check ?!?
				}
			}
		});

		if (this.vertexIsVisible)
		{
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy++;
			final JLabel titleGermanLabel7 = new JLabel(this.traits.get(5).getTitleGerman());
			gridContainer.add(titleGermanLabel7, gridBagConstraints);
			this.tVertexabweichung = new JTextField("", lenField);
			this.tVertexabweichung.addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					//Nichts zu tun
				}

				@Override
				public void focusLost(FocusEvent e)
				{
					if (e.isTemporary())
					{
						//Nichts zu tun
					}
					else
					{
						// Only L, R, LR or an empty text pass, and lowercase letters fail.
						if (!checkVertexabweichung(tVertexabweichung.getText()))
						{
							EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
								2, "Formatfehler", "Vertexabweichung",
								"Bitte geben Sie nur einen der folgenden Werte ein: L, R oder LR.");
							//Focus zurücksetzen
							SwingUtilities.invokeLater(new FocusGrabber(tVertexabweichung));
						}
					}
				}
			});
			gridBagConstraints.gridx++;
			gridContainer.add(this.tVertexabweichung, gridBagConstraints);
		}

		// Row Bemerkung
		this.tBemerkung = new JTextArea(3, 20);
		// The remark is a wrapping area of three rows and 20 columns. MaxLengthKeyAdapter limits
		// typing to the remark width, which keeps the unpadded copy in getFormattedStringNewDesign
		// inside its range.
		this.tBemerkung.setLineWrap(true);
		this.tBemerkung.setWrapStyleWord(true);
		this.tBemerkung.addKeyListener(new MaxLengthKeyAdapter(lenFieldBem));
		this.tBemerkung.addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				//Nichts zu tun
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if (e.isTemporary())
				{
					//Nichts zu tun
				}
				else
				{
					// todo: check ?!?
				}
			}
		});

		// These rows and the remark row are added only in the new design; in the old design the
		// remark area is created but never placed.
		if ("J".equals(this.newDesign))
		{
			if (this.addIsVisible)
			{
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy++;
				// Trait positions used for these rows: 13 addition, 7 near visus, 8 horizontal
				// prism, 9 vertical prism, 11 PD, 12 test method, 10 time, 14 source and 6 remark.
				final JLabel titleGermanLabelAdd = new JLabel(this.traits.get(13).getTitleGerman());
				gridContainer.add(titleGermanLabelAdd, gridBagConstraints);
				gridBagConstraints.gridx++;
				gridContainer.add(this.tAdd, gridBagConstraints);
			}
			if (this.nVisusIsVisible)
			{
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy++;
				final JLabel titleGermanLabelNV = new JLabel(this.traits.get(7).getTitleGerman());
				gridContainer.add(titleGermanLabelNV, gridBagConstraints);
				gridBagConstraints.gridx++;
				gridContainer.add(this.tNVisusR, gridBagConstraints);
				gridBagConstraints.gridx++;
				gridContainer.add(this.tNVisusL, gridBagConstraints);
			}
			
			if (this.hPrismaIsVisible)
			{
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy++;
				final JLabel titleGermanLabelHP = new JLabel(this.traits.get(8).getTitleGerman());
				gridContainer.add(titleGermanLabelHP, gridBagConstraints);
				gridBagConstraints.gridx++;
				gridContainer.add(this.tHPrismaR, gridBagConstraints);
				gridBagConstraints.gridx++;
				gridContainer.add(this.tHPrismaL, gridBagConstraints);
			}

			if (this.vPrismaIsVisible)
			{
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy++;
				final JLabel titleGermanLabelVP = new JLabel(this.traits.get(9).getTitleGerman());
				gridContainer.add(titleGermanLabelVP, gridBagConstraints);
				gridBagConstraints.gridx++;
				gridContainer.add(this.tVPrismaR, gridBagConstraints);
				gridBagConstraints.gridx++;
				gridContainer.add(this.tVPrismaL, gridBagConstraints);
			}

			if (this.pdIsVisible)
			{
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy++;
				final JLabel titleGermanLabelPD = new JLabel(this.traits.get(11).getTitleGerman());
				gridContainer.add(titleGermanLabelPD, gridBagConstraints);
				gridBagConstraints.gridx++;
				gridContainer.add(this.tPD, gridBagConstraints);
			}
			if (this.testMethodeIsVisible)
			{
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy++;
				final JLabel titleGermanLabelT = new JLabel(this.traits.get(12).getTitleGerman());
				gridContainer.add(titleGermanLabelT, gridBagConstraints);
				gridBagConstraints.gridx++;
				gridContainer.add(this.tTestmethode, gridBagConstraints);
			}
			if (this.uhrzeitIsVisible)
			{
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy++;
				final JLabel titleGermanLabelU = new JLabel(this.traits.get(10).getTitleGerman());
				gridContainer.add(titleGermanLabelU, gridBagConstraints);
				gridBagConstraints.gridx++;
				gridContainer.add(this.tUhrzeit, gridBagConstraints);
			}
			if (this.quelleIsVisible)
			{
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy++;
				final JLabel titleGermanLabelQ = new JLabel(this.traits.get(14).getTitleGerman());
				gridContainer.add(titleGermanLabelQ, gridBagConstraints);
				gridBagConstraints.gridx++;
				gridContainer.add(this.tQuelle, gridBagConstraints);
			}
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy++;
			final JLabel titleGermanLabel8 = new JLabel(this.traits.get(6).getTitleGerman());
			gridContainer.add(titleGermanLabel8, gridBagConstraints);
			gridBagConstraints.gridx++;
			// The remark spans the right and left columns; gridwidth is set to 5 for the separator
			// below.
			gridBagConstraints.gridwidth = 2;
			gridContainer.add(this.tBemerkung, gridBagConstraints);
		}
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// The separator spans five columns with horizontal fill and weight, so it stretches across
		// the table under the last row.
		gridBagConstraints.gridwidth = 5;
		gridContainer.add(new JSeparator(), gridBagConstraints);
		gridBagConstraints.gridy++;

		this.mainPanel.add(gridContainer);
		// On the first build the buttons do not exist yet, so buildSouthPanel builds the arrow-key
		// lists; only a rebuild after that refreshes them here.
		if (this.buildComplete)
		{
			setArrowKeyListeners();
		}
	}

	/**
	 * Accepts zero to three digits and nothing else: empty and "180" pass, while "-5" and "1800"
	 * fail. The value range is not checked.
	 */
	private boolean checkAchse(String value)
	{
		return value.matches("[0-9]{0,3}");
	}

	/**
	 * Commas become dots and spaces are removed first, so "- 1,25" is checked as "-1.25". The
	 * first pattern allows an optional sign, up to two digits and a dot with one or two decimals
	 * (".5" passes). The second allows an optional sign and up to two digits, so empty text or a
	 * lone "+" or "-" also passes, while "123" and "1.255" fail.
	 */
	private boolean checkSphCyl(String inputValue)
	{
		String value = inputValue.replace(",", ".").replace(" ", "");

		if (value.matches("([+,-]{0,1})[ ]{0,1}[0-9]{0,2}(\\.[0-9]{1,2})"))
		{
			return true;
		}
		else if (value.matches("([+,-]{0,1})[0-9]{0,2}"))
		{
			return true;
		}
		return false;
	}

	/**
	 * After the same comma and space cleanup, accepts up to two digits, optionally followed by a
	 * dot and up to two decimals. No sign is allowed, so "12." and ".5" pass while "-1" and "123"
	 * fail.
	 */
	private boolean checkReflex(String inputValue)
	{
		String value = inputValue.replace(",", ".").replace(" ", "");

		if (value.matches("[0-9]{0,2}(\\.[0-9]{0,2})"))
		{
			return true;
		}
		else if (value.matches("[0-9]{0,2}"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Only exact matches after trimming pass. The empty test uses the untrimmed text, so a text of
	 * spaces only trims to empty, matches none of the letters and fails.
	 */
	private boolean checkVertexabweichung(String inputValue)
	{
		String value = inputValue.trim();

		if (inputValue.isEmpty())
		{
			return true;
		}
		else if (value.matches("L"))              //nur links
		{
			return true;
		}
		else if (value.matches("R"))         //nur rechts
		{
			return true;
		}
		else if (value.matches("LR"))        //links und rechts
		{
			return true;
		}
		return false;
	}

	/**
	 * Runs the format check that belongs to the given field; other components pass.
	 */
	private boolean isValidInput(JTextField field)
	{
		// Fields are compared by identity; hidden fields are null and never equal the given field.
		if (field == tSphaerischR || field == tSphaerischL || field == tZylindrischR || field == tZylindrischL)
		{
			return checkSphCyl(field.getText());
		}
		if (field == tAchseR || field == tAchseL)
		{
			return checkAchse(field.getText());
		}
		if (field == tVisusR || field == tVisusL)
		{
			return stringHelper.checkVisus(field.getText());
		}
		if (field == tReflexR || field == tReflexL)
		{
			return checkReflex(field.getText());
		}
		if (field == tVertexabweichung)
		{
			return checkVertexabweichung(field.getText());
		}
		return true;
	}

	/**
	 * Picks the date and first running number, then writes each record through its M routine, sets
	 * the ^XKO node and sends terminal code X. A failed write stops the remaining steps, sets
	 * saveFailed and shows an error message.
	 */
	private void save()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
		Date currentTime = new Date();
		String aktdate = formatter.format(currentTime);
		// When an entry was loaded, its stored date is reused, so the write goes back to that date
		// instead of today.
		if (lastDataloaded)
		{
			aktdate = lastDatadatum;
		}

		// For a new entry, the next number comes from today's count node: a count of 4 gives lfdnr
		// 4, and the increment makes it 5. An empty or "0" answer leaves 1, which the increment
		// turns into 2, and a failed read is only logged.
		if (!lastDataloaded)
		{
			this.lfdnr = 1;
			String command = "W $G(^SD(" + evaClient.getPatientID() + ",\"" + this.modul + aktdate + "\"))";
			try
			{
				String tmp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);

				if (!tmp.isEmpty() && !"0".equals(tmp))
				{
					this.lfdnr = Integer.valueOf(tmp);
				}
			}
			catch (RemoteException | MumpsExecuteException ex)
			{
				Logger.getLogger(SRDialog.class.getName()).log(Level.SEVERE, null, ex);
			}

			this.lfdnr++;
		}
		try
		{
			if ("J".equals(this.newDesign))
			{
				for (int i = 0; i < returnValueList.size(); i++)
				{
					String tmp = this.returnValueList.get(i);
					// When editing loaded data, each record goes back to the number it was read
					// from, chosen by its RA or LA prefix. For new data the two records take
					// consecutive numbers, RA first, for example 5 and 6.
					if (lastDataloaded)
					{
						if (tmp.startsWith("RA"))
						{
							this.lfdnr = lfdnrRA;
						}
						else
						{
							this.lfdnr = lfdnrLA;
						}
					}

					// The record is placed inside a quoted M string argument.
					// getFormattedStringNewDesign has already doubled its quotes and spliced in
					// its separators, so it is inserted unchanged here.
					String command = "D writeToFallakteNeu^AUG" + this.modul + "(" + evaClient.getPatientID() + ",\""
										+ evaClient.getDokumentationsKuerzel() + "\",\""
										+ returnValueList.get(i) + "\"," + aktdate + "," + this.lfdnr + ",\"J\")";
					evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
					this.lfdnr++;
				}
				// After all records are written, the ^XKO node named by the client's EIO and
				// random id is set to that id; the old design sends the same assignment in the
				// same command as its write.
				String command = " S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID()
									+ "\")=\"" + evaClient.getEvaRandomID() + "\"";
				evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
			}
			else
			{
				// In the old design the list holds only one record.
				String tmp = returnValueList.get(0);
				if (tmp == null)
				{
					tmp = "";
				}
				tmp = tmp.trim();

				// A record that is blank after trimming is not written at all, but the terminal
				// code is still sent and the dialog still closes.
				if (tmp.length() > 0)
				{

					// Quotes are doubled at write time here, because getFormattedString does not
					// do it; the write and the ^XKO assignment go out as one command.
					String command = "D writeToFallakte^AUG" + this.modul + "(" + evaClient.getPatientID() + ",\""
										+ evaClient.getDokumentationsKuerzel() + "\",\""
										+ escapeQuotes(returnValueList.get(0)) + "\"," + aktdate + "," + this.lfdnr
										+ ") S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient
										.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";
					evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
				}
			}
			// Sent only after every write has succeeded; any exception skips it.
			evaClient.sendEVATerminalCode("X");
		}
		catch (RemoteException | MumpsExecuteException ex)
		{
			logger.log(Level.SEVERE, ex.getMessage());
			// saveFailed makes exit return without closing, so the typed values stay in the dialog
			// for another attempt.
			saveFailed = true;
			EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 0, "Fehler", "Speichern", "Die Daten konnten nicht gespeichert werden.");
		}
	}

	/**
	 * Builds the two new-design records, RA then LA, and appends them to returnValueList. Each is
	 * a maxLen-wide array of spaces with the eye marker at positions 0-1 and a '%' separator at 3.
	 * Each visible value is formatted, padded on the right to a fixed width, copied from its
	 * 1-based start position and followed by a '%'. A sphere range starting at 5 with width 7, for
	 * example, fills array positions 4-10 and puts '%' at 11.
	 */
	private void getFormattedStringNewDesign()
	{
		char[] tmpArray = new char[maxLen];
		String tmp;
		int startIndex;
		char trenner = '%';

		for (int i = 0; i < maxLen; i++)
		{
			tmpArray[i] = ' ';
		}
		// Position 2 stays a space between the marker and the first separator.
		tmpArray[0] = 'R';
		tmpArray[1] = 'A';
		tmpArray[3] = trenner;

		// The start position in the index string is 1-based, hence minus one for the array index.
		startIndex = stringHelper.getStartIndex(indexSphRe);
		int j = startIndex - 1;

		tmp = stringHelper.formatSphCyl(tSphaerischR.getText());
		// "%-7s" pads to at least seven characters but does not cut longer text; every start plus
		// width plus separator must stay inside maxLen, or the copy runs past the array.
		tmp = String.format("%-7s", tmp);
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}
		// The separator lands right after the padded value, at array index start + 6 for a width
		// of 7.
		tmpArray[j] = trenner;

		startIndex = stringHelper.getStartIndex(indexCylRe);
		j = startIndex - 1;
		tmp = stringHelper.formatSphCyl(tZylindrischR.getText());
		tmp = String.format("%-7s", tmp);
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}
		tmpArray[j] = trenner;

		startIndex = stringHelper.getStartIndex(indexAchRe);
		j = startIndex - 1;
		tmp = stringHelper.formatAchsePrisma(tAchseR.getText());
		tmp = String.format("%-6s", tmp);
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}
		tmpArray[j] = trenner;

		startIndex = stringHelper.getStartIndex(indexVisRe);
		j = startIndex - 1;
		tmp = stringHelper.formatVisus(tVisusR.getText());
		tmp = String.format("%-6s", tmp);
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}
		tmpArray[j] = trenner;

		if (reflexIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexReflexRe);
			j = startIndex - 1;
			tmp = stringHelper.formatAdd(tReflexR.getText());
			tmp = String.format("%-7s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}

		if (vertexIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexVertexabweichung);
			j = startIndex - 1;
			tmp = stringHelper.formatVertex(tVertexabweichung.getText());
			tmp = String.format("%-10s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}
		if (quelleIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexQuelle);
			j = startIndex - 1;
			tmp = "";
			// The source slot is filled from the value read with the last entry, not from the
			// source text field; with nothing loaded it stays blank.
			if (this.valueQuelle != null)
			{
				tmp = this.valueQuelle;
			}
			tmp = String.format("%-8s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}
		if (nVisusIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexNVisRe);
			j = startIndex - 1;
			tmp = stringHelper.formatVisus(tNVisusR.getText());
			tmp = String.format("%-6s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}

		// The PD and test method slots are written as four spaces and a separator, whatever the
		// fields contain.
		if (pdIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexPD);
			j = startIndex - 1;
			tmp = "";
			tmp = String.format("%-4s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}
		if (testMethodeIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexTestmethode);
			j = startIndex - 1;
			tmp = "";
			tmp = String.format("%-4s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}
		if (hPrismaIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexHPrisRe);
			j = startIndex - 1;
			tmp = stringHelper.formatString(tHPrismaR.getText());
			tmp = String.format("%-6s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}
		if (vPrismaIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexVPrisRe);
			j = startIndex - 1;
			tmp = stringHelper.formatString(tVPrismaR.getText());
			tmp = String.format("%-6s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}
		if (uhrzeitIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexUhrzeit);
			j = startIndex - 1;
			tmp = this.tUhrzeit.getText();
			tmp = String.format("%-8s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}

		if (addIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexAdd);
			j = startIndex - 1;
			tmp = "";
			tmp = String.format("%-6s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}

		if (vertexIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexVertexabweichung);
			j = startIndex - 1;
			tmp = tVertexabweichung.getText();
			tmp = String.format("%-7s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}

		// The remark is copied without padding and without a trailing separator; its length is
		// held to the remark width while typing.
		startIndex = stringHelper.getStartIndex(indexBemerkung);
		j = startIndex - 1;
		tmp = this.tBemerkung.getText();
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}
		// Quotes are doubled before the separators are replaced, so the quotes the replacement
		// inserts are not doubled. Each '%' becomes "_$C(179)_", which closes the surrounding M
		// string literal, appends character 179 and opens the literal again. A '%' typed by the
		// user becomes a separator as well.
		tmp = escapeQuotes(new String(tmpArray));
		tmp = tmp.replace("%", "\"_$C(179)_\"");
		this.returnValueList.add(tmp);

		// reset tmpArray
		for (int i = 0; i < maxLen; i++)
		{
			tmpArray[i] = ' ';
		}
		// The LA record reuses the array, cleared to spaces, with the same positions as RA,
		// because both eyes share one position per value. The eye values come from the left
		// fields, while the addition, PD, test method, time and source slots are written blank.
		tmpArray[0] = 'L';
		tmpArray[1] = 'A';
		tmpArray[3] = trenner;

		startIndex = stringHelper.getStartIndex(indexSphLi);
		j = startIndex - 1;
		tmp = stringHelper.formatSphCyl(tSphaerischL.getText());
		tmp = String.format("%-7s", tmp);
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}
		tmpArray[j] = trenner;

		startIndex = stringHelper.getStartIndex(indexCylLi);
		j = startIndex - 1;
		tmp = stringHelper.formatSphCyl(tZylindrischL.getText());
		tmp = String.format("%-7s", tmp);
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}
		tmpArray[j] = trenner;

		startIndex = stringHelper.getStartIndex(indexAchLi);
		j = startIndex - 1;
		tmp = stringHelper.formatAchsePrisma(tAchseL.getText());
		tmp = String.format("%-6s", tmp);
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}
		tmpArray[j] = trenner;

		startIndex = stringHelper.getStartIndex(indexVisLi);
		j = startIndex - 1;
		tmp = stringHelper.formatVisus(tVisusL.getText());
		tmp = String.format("%-6s", tmp);

		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}
		tmpArray[j] = trenner;

		if (reflexIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexReflexLi);
			j = startIndex - 1;
			tmp = stringHelper.formatAdd(tReflexL.getText());
			tmp = String.format("%-7s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}

		if (vertexIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexVertexabweichung);
			j = startIndex - 1;
			tmp = "";
			tmp = String.format("%-10s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}

		if (nVisusIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexNVisLi);
			j = startIndex - 1;
			tmp = stringHelper.formatVisus(tNVisusL.getText());
			tmp = String.format("%-6s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}

		if (pdIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexPD);
			j = startIndex - 1;
			tmp = "";
			tmp = String.format("%-4s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}
		if (testMethodeIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexTestmethode);
			j = startIndex - 1;
			tmp = "";
			tmp = String.format("%-4s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}
		if (hPrismaIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexHPrisLi);
			j = startIndex - 1;
			tmp = stringHelper.formatString(tHPrismaL.getText());
			tmp = String.format("%-6s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}
		if (vPrismaIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexVPrisLi);
			j = startIndex - 1;
			tmp = stringHelper.formatString(tVPrismaL.getText());
			tmp = String.format("%-6s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}
		if (addIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexAdd);
			j = startIndex - 1;
			tmp = "";
			tmp = String.format("%-6s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}

		if (vertexIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexVertexabweichung);
			j = startIndex - 1;
			tmp = tVertexabweichung.getText();
			tmp = String.format("%-7s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}
		if (uhrzeitIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexUhrzeit);
			j = startIndex - 1;
			tmp = "";
			tmp = String.format("%-8s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}
		if (quelleIsVisible)
		{
			startIndex = stringHelper.getStartIndex(indexQuelle);
			j = startIndex - 1;
			tmp = "";
			tmp = String.format("%-8s", tmp);
			for (int i = 0; i < tmp.length(); i++)
			{
				tmpArray[j] = tmp.charAt(i);
				j++;
			}
			tmpArray[j] = trenner;
		}

		tmp = escapeQuotes(new String(tmpArray));
		tmp = tmp.replace("%", "\"_$C(179)_\"");
		this.returnValueList.add(tmp);
	}

	/**
	 * The text 5"x, for example, becomes 5""x, which M reads back as a single quote inside the
	 * literal.
	 */
	private static String escapeQuotes(String value)
	{
		// in M-Stringliteralen wird ein Anführungszeichen verdoppelt
		return value.replace("\"", "\"\"");
	}

	/**
	 * Builds the single old-design record holding both eyes. Each formatted value is copied from
	 * its 1-based start position into a maxLen-wide array of spaces, with no padding, eye marker
	 * or separators. Text longer than its range overwrites the positions that follow.
	 */
	private String getFormattedString()
	{
		char[] tmpArray = new char[maxLen];
		String tmp;
		int startIndex;

		for (int i = 0; i < maxLen; i++)
		{
			tmpArray[i] = ' ';
		}

		startIndex = stringHelper.getStartIndex(indexSphRe);
		int j = startIndex - 1;
		tmp = stringHelper.formatSphCyl(tSphaerischR.getText());
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}

		startIndex = stringHelper.getStartIndex(indexSphLi);
		j = startIndex - 1;
		tmp = stringHelper.formatSphCyl(tSphaerischL.getText());
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}

		startIndex = stringHelper.getStartIndex(indexCylRe);
		j = startIndex - 1;
		tmp = stringHelper.formatSphCyl(tZylindrischR.getText());
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}

		startIndex = stringHelper.getStartIndex(indexCylLi);
		j = startIndex - 1;
		tmp = stringHelper.formatSphCyl(tZylindrischL.getText());
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}

		startIndex = stringHelper.getStartIndex(indexAchRe);
		j = startIndex - 1;
		tmp = stringHelper.formatAchsePrisma(tAchseR.getText());
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}

		startIndex = stringHelper.getStartIndex(indexAchLi);
		j = startIndex - 1;
		tmp = stringHelper.formatAchsePrisma(tAchseL.getText());
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}

		startIndex = stringHelper.getStartIndex(indexVisRe);
		j = startIndex - 1;
		tmp = stringHelper.formatVisus(tVisusR.getText());
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}

		startIndex = stringHelper.getStartIndex(indexVisLi);
		j = startIndex - 1;
		tmp = stringHelper.formatVisus(tVisusL.getText());
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}

		startIndex = stringHelper.getStartIndex(indexReflexRe);
		j = startIndex - 1;
		tmp = stringHelper.formatVisus(tReflexR.getText());
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}

		startIndex = stringHelper.getStartIndex(indexReflexLi);
		j = startIndex - 1;
		tmp = stringHelper.formatVisus(tReflexL.getText());
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}

		// The vertex text is copied as typed, without formatting.
		startIndex = stringHelper.getStartIndex(indexVertexabweichung);
		j = startIndex - 1;
		tmp = tVertexabweichung.getText();
		for (int i = 0; i < tmp.length(); i++)
		{
			tmpArray[j] = tmp.charAt(i);
			j++;
		}
		// The record is returned unescaped; save doubles its quotes when building the command.
		return new String(tmpArray);
	}

	/**
	 * SAVE builds the records and saves, and returns early if saving failed; otherwise, like
	 * CANCEL, it closes the active plugin and disposes the dialog.
	 */
	private void exit(ActionEnum actionEnum)
	{
		if (actionEnum == ActionEnum.SAVE)
		{
			// The list is cleared before each attempt, so a retry after a failed save does not
			// send the previous attempt's records again.
			this.returnValueList.clear();
			if ("J".equals(newDesign))
			{
				getFormattedStringNewDesign();
			}
			else
			{
				this.returnValueList.add(getFormattedString());
			}
			saveFailed = false;
			save();
			if (saveFailed)
			{
				return;
			}
		}
		// Disposing ends the blocking setVisible call in the constructor.
		evaClient.closeActivePlugin();
		dispose();
	}

	/**
	 * Sets the Tab order: the right-eye column (sphere, cylinder, axis, visus, reflex), then the
	 * left-eye column, then vertex, the new-design extras and the remark, and last the two
	 * buttons. Hidden fields are skipped by their flags, so the list holds no null entries for
	 * them.
	 */
	private void setFocusOrder()
	{

		// 13 is only the initial capacity; the list grows as fields are added.
		final ArrayList<JComponent> componentsList = new ArrayList<JComponent>(13);
		componentsList.add(this.tSphaerischR);
		componentsList.add(this.tZylindrischR);
		componentsList.add(this.tAchseR);
		componentsList.add(this.tVisusR);
		if (this.reflexIsVisible)
		{
			componentsList.add(this.tReflexR);
		}

		componentsList.add(this.tSphaerischL);
		componentsList.add(this.tZylindrischL);
		componentsList.add(this.tAchseL);
		componentsList.add(this.tVisusL);
		if (this.reflexIsVisible)
		{
			componentsList.add(this.tReflexL);
		}
		if (this.vertexIsVisible)
		{
			componentsList.add(this.tVertexabweichung);
		}

		if ("J".equals(newDesign))
		{
			if (this.addIsVisible)
			{
				componentsList.add(this.tAdd);
			}

			if (this.nVisusIsVisible)
			{
				componentsList.add(this.tNVisusR);
				componentsList.add(this.tNVisusL);
			}
			if (this.hPrismaIsVisible)
			{
				componentsList.add(this.tHPrismaR);
				componentsList.add(this.tHPrismaL);
			}
			if (this.vPrismaIsVisible)
			{
				componentsList.add(this.tVPrismaR);
				componentsList.add(this.tVPrismaL);
			}
			if (this.pdIsVisible)
			{
				componentsList.add(this.tPD);
			}
			if (this.testMethodeIsVisible)
			{
				componentsList.add(this.tTestmethode);
			}
			if (this.uhrzeitIsVisible)
			{
				componentsList.add(this.tUhrzeit);
			}
			if (this.quelleIsVisible)
			{
				componentsList.add(this.tQuelle);
			}
			componentsList.add(this.tBemerkung);
		}

		componentsList.add(this.saveButton);
		componentsList.add(this.cancelButton);

		this.setFocusTraversalPolicy(new FocusTraversalPolicy()
		{
			@Override
			public Component getFirstComponent(Container focusCycleRoot)
			{
				return componentsList.get(0);
			}

			@Override
			public Component getLastComponent(Container focusCycleRoot)
			{
				return componentsList.get(componentsList.size() - 1);
			}

			@Override
			public Component getComponentAfter(Container focusCycleRoot, Component component)
			{
				// Walks forward from the current index with wrap-around, skipping disabled or
				// unfocusable entries. With 12 entries and cancel at index 11, the next is index
				// 0. A component not in the list gives index -1, so the search starts at 0, and if
				// nothing qualifies the current component keeps the focus.
				int componentIndex = componentsList.indexOf(component);

				for (int i = 0; i < componentsList.size(); i++)
				{
					Component listComponent = componentsList.get((componentIndex + i + 1) % componentsList.size());
					if (listComponent.isEnabled() && listComponent.isFocusable())
					{
						return listComponent;
					}
				}
				return component;
			}

			@Override
			public Component getComponentBefore(Container focusCycleRoot, Component component)
			{
				int componentIndex = componentsList.indexOf(component);
				for (int i = 0; i < componentsList.size(); i++)
				{
					// Adding the size keeps the index non-negative before the modulo: from index 0
					// the first candidate is size - 1, the last entry, and for a component not in
					// the list (index -1) it is size - 2.
					Component listComponent = componentsList.get(
						(componentsList.size() + componentIndex - i - 1) % componentsList.size());
					if (listComponent.isEnabled() && listComponent.isFocusable())
					{
						return listComponent;
					}
				}
				return component;
			}

			@Override
			public Component getDefaultComponent(Container focusCycleRoot)
			{
				return componentsList.get(0);
			}

			@Override
			public Component getInitialComponent(Window window)
			{
				return componentsList.get(0);
			}
		});
	}

	/**
	 * Creates the three panels, builds them north, main and south in that order, and adds
	 * window-wide key bindings on the root pane. F2/F3 step sphere or cylinder by plus or minus
	 * 0.25, Enter and the down arrow move forward, Shift+Enter and the up arrow move back, and F5
	 * clears the focused text field. Every binding except Shift+Enter acts only when the focus
	 * owner is in inputJComponents or is a button, so they rely on setArrowKeyListeners having
	 * filled that list.
	 */
	private void initComponents()
	{
		this.container = new JPanel(new BorderLayout());
		this.northPanel = new JPanel();
		BoxLayout boxLayout = new BoxLayout(this.northPanel, BoxLayout.X_AXIS);
		this.northPanel.setLayout(boxLayout);

		this.mainPanel = new JPanel();

		this.southPanel = new JPanel(new FlowLayout());

		buildNorthPanel();
		buildMainPanel();
		buildSouthPanel();

		this.container.add(this.northPanel, BorderLayout.NORTH);
		this.container.add(this.mainPanel, BorderLayout.CENTER);
		this.container.add(this.southPanel, BorderLayout.SOUTH);

		// Two empty 5-pixel borders combined give a 10-pixel margin on each side.
		Border border = BorderFactory
			.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEmptyBorder(5, 5, 5,
				5));
		this.container.setBorder(border);
		this.add(container);
		final KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		//Funktionstasten
		final String f2Pushed = "F2Pushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), f2Pushed);

		rootPane.getActionMap().put(f2Pushed, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Iterates over a copy of inputJComponents and stops at the first focused entry;
				// only members of possibleAddJComponents have their text replaced by addValue's
				// result.
				LinkedList<JComponent> focusableComponents = new LinkedList<JComponent>(
					ORDialog.this.inputJComponents);

				for (JComponent component : focusableComponents)
				{
					if (component.isFocusOwner())
					{
						if (component instanceof JTextField
							&& ORDialog.this.possibleAddJComponents.contains(component))
						{
							double toAdd = 0.25;
							((JTextField) component).setText(stringHelper.addValue(((JTextField) component).getText(),
								toAdd));
						}
						//else ignore it
						return;
					}
				}
			}
		});

		final String f3Pushed = "F3Pushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), f3Pushed);
		rootPane.getActionMap().put(f3Pushed, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				LinkedList<JComponent> focusableComponents = new LinkedList<JComponent>(
					ORDialog.this.inputJComponents);

				for (JComponent component : focusableComponents)
				{
					if (component.isFocusOwner())
					{
						if (component instanceof JTextField
							&& ORDialog.this.possibleAddJComponents.contains(component))
						{
							double toAdd = -0.25;
							((JTextField) component).setText(stringHelper.addValue(((JTextField) component).getText(),
								toAdd));
						}
						//else ignore it
						return;
					}
				}
			}
		});

		//ENTER
		final String enterPushed = "EnterPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);

		rootPane.getActionMap().put(enterPushed, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				LinkedList<JComponent> focusableComponents = new LinkedList<JComponent>(
					ORDialog.this.inputJComponents);
				// The buttons are added even though inputJComponents already contains them; the
				// duplicates do no harm, because the loop returns at the first focused match.
				focusableComponents.add(saveButton);
				focusableComponents.add(cancelButton);

				for (JComponent component : focusableComponents)
				{
					if (component.isFocusOwner())
					{
						if (!(component instanceof JComboBox))
						{
							// The move is deferred with invokeLater so that it runs after the
							// current key event has been processed.
							SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
						}
						//else ignore it
						return;
					}
				}
			}
		});

		final String shiftEnterPushed = "ShiftEnterPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), shiftEnterPushed);

		rootPane.getActionMap().put(shiftEnterPushed, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Shift+Enter moves back without checking which component has the focus.
				SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
			}
		});

		//Unten
		final String arrowDownPushed = "ArrowDownPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), arrowDownPushed);
		rootPane.getActionMap().put(arrowDownPushed, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				LinkedList<JComponent> focusableComponents = new LinkedList<JComponent>(
					ORDialog.this.inputJComponents);
				focusableComponents.add(saveButton);
				focusableComponents.add(cancelButton);

				for (JComponent component : focusableComponents)
				{
					if (component.isFocusOwner())
					{
						if (!(component instanceof JComboBox))
						{
							SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
						}
						//else ignore it
						return;
					}
				}
			}
		});

		//Oben
		final String arrowUpPushed = "ArrowUpPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), arrowUpPushed);
		rootPane.getActionMap().put(arrowUpPushed, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				LinkedList<JComponent> focusableComponents = new LinkedList<JComponent>(
					ORDialog.this.inputJComponents);
				focusableComponents.add(saveButton);
				focusableComponents.add(cancelButton);

				for (JComponent component : focusableComponents)
				{
					if (component.isFocusOwner())
					{
						if (!(component instanceof JComboBox))
						{
							SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
						}
						//else ignore it
						return;
					}
				}
			}
		});

		//Feld leeren
		final String f5Pushed = "F5Pushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), f5Pushed);

		rootPane.getActionMap().put(f5Pushed, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				LinkedList<JComponent> focusableComponents = new LinkedList<JComponent>(
					ORDialog.this.inputJComponents);
				focusableComponents.add(saveButton);
				focusableComponents.add(cancelButton);
				for (JComponent component : focusableComponents)
				{
					if (component.isFocusOwner())
					{
						// Only text fields are cleared; with a button focused the key does
						// nothing, and the remark area is not a JTextField, so F5 leaves it
						// unchanged.
						if (component instanceof JTextField)
						{
							((JTextField) component).setText("");
						}
						//else ignore it
						return;
					}
				}
			}
		});

	}

	/**
	 * Action behind the save button, its Alt+S mnemonic and F9; it checks the focused field before
	 * saving.
	 */
	private class SaveAction extends AbstractAction
	{
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

		public SaveAction()
		{
			putValue(NAME, "Speichern");
			setEnabled(true);
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(SHORT_DESCRIPTION, "Übernahme in die Fallakte");
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// If the user presses F9 or the mnemonic without leaving a field, its value has not
			// been checked yet, so it is checked here first, and nothing is saved on failure.
			Component owner = getFocusOwner();
			if (owner instanceof JTextField && !isValidInput((JTextField) owner))
			{
				// leaving the field runs its format check and returns the focus to it
				owner.transferFocus();
				return;
			}
			exit(ActionEnum.SAVE);
		}
	}

	/**
	 * Action behind the cancel button and its Alt+C mnemonic; all input is discarded.
	 */
	private class CancelAction extends AbstractAction
	{
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

		public CancelAction()
		{
			putValue(NAME, "Abbrechen");
			setEnabled(true);
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(SHORT_DESCRIPTION, "");
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			exit(ActionEnum.CANCEL);
		}
	}

	private class InputComponent
	{
		private boolean mandatory;
		private String name = "";
		private String type = "";
		private String regex = "";
		private String value = "";
		private JComponent component;

		public boolean isMandatory()
		{
			return mandatory;
		}

		public void setMandatory(boolean mandatory)
		{
			this.mandatory = mandatory;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name.trim();
		}

		public String getType()
		{
			return type;
		}

		public void setType(String type)
		{
			this.type = type.trim();
		}

		public String getRegex()
		{
			return regex;
		}

		public void setRegex(String regex)
		{
			this.regex = regex;
		}

		public String getValue()
		{
			return value;
		}

		public void setValue(String value)
		{
			this.value = value;
		}

		public JComponent getComponent()
		{
			return component;
		}

		public void setComponent(JComponent component)
		{
			this.component = component;
		}

		@Override
		public String toString()
		{
			return "N = " + name + "\n"
								+ "\tR = " + regex + "\n"
								+ "\tT = " + type + "\n"
								+ "\tV = " + value.replace("\u001f", " ++ ");
		}
	}

	/**
	 * Runnable that the focus listeners hand to SwingUtilities.invokeLater, so focus returns to
	 * the invalid field only after the current focus change has finished.
	 */
	private class FocusGrabber implements Runnable
	{

		private JComponent component;

		public FocusGrabber(JComponent component)
		{
			this.component = component;
		}

		@Override
		public void run()
		{
			this.component.grabFocus();
		}
	}
}
