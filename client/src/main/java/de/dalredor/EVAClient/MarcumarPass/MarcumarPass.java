package de.dalredor.EVAClient.MarcumarPass;

import com.jidesoft.combobox.ListExComboBox;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.MarcumarPass.diagnosen.Dauerdiagnose;
import de.dalredor.EVAClient.MarcumarPass.diagnosen.Diagnose;
import de.dalredor.EVAClient.MarcumarPass.gui.MPDruckDialog;
import de.dalredor.EVAClient.MarcumarPass.gui.MarcumarDateChooser;
import de.dalredor.EVAClient.MarcumarPass.gui.QuickINRUmrechner;
import de.dalredor.EVAClient.module.evafax.helpers.DateStringComparator;
import de.dalredor.EVAClient.MarcumarPass.misc.MapUtil;
import de.dalredor.EVAClient.MarcumarPass.misc.PDFHeaderFooter;
import de.dalredor.EVAClient.MarcumarPass.schemamanager.SchemeManager;
import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;
import de.dalredor.EVAClient.configuration.SingletonConfigurableObject;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public final class MarcumarPass extends JPanel implements EVAClientGUIPlugin, ActionListener, KeyListener, MouseListener,
        FocusListener {

    private JLabel lDate, lQuick, lINR, lWochendosis, lMontag;

    private JLabel lDienstag, lMittwoch, lDonnerstag, lFreitag, lSamstag, lSonntag;

    private JLabel lEinheit, lBemerkung, lZielInr, lMedikament, lDiagnose, lStatusbar, lAktuellesSchema;

    private JTextField tfDate, tfQuick, tfINR, tfWochendosis, tfMontag, tfDienstag;

    private JTextField tfMittwoch, tfDonnerstag, tfFreitag, tfSamstag, tfSonntag, tfZielInr, tfMedikament, tfDiagnose;

    private JTextField tfAktuellesSchema;

    private ListExComboBox jcEinheit, jcEinheitInTabelle;

    private JTextField tfBemerkung;

    private DefaultTableModel tm;

    private JXTable tDaten;

    private JPanel pOben, pDate, pWahl, pQuick, pINR, pSchema, pAktuellesSchema, pUebernehmen;

    private JPanel pZuruecksetzen, pWerte, pMontag, pDienstag, pMittwoch, pDonnerstag;

    private JPanel pFreitag, pSamstag, pSonntag, pZielInr, pSumme, pEinheit, pBemerkung;

    private JPanel pMedikament, pDiagnose, pPerDayDose, pActions, pCenter, topPanel;

    private JScrollPane sDatenPane;

    private JPanel bottomPanel;

    private JButton bDatumWaehlen, bAblegen, bLoeschen, bDrucken, bManager, bZuruecksetzen, bSchemaUebernehmen;

    private JMenu mDrucken, mTabelle, mSchemaManager, mUmrechner, mSettings;

    private JMenuItem iDrucken, iAblegen, iLoeschen, iManagerStart, iSchemaUebernehmen, iRechner, iParameter;

    private Action printAction, settingsAction;

    private JSplitPane komplettPanel;

    private SimpleDateFormat deutschesDatum;

    private DecimalFormat zahlenFormat;

    /**
     * nachrichtenModus makes meldung show a dialog (true) or write into the status bar (false).
     * bSteuerung records that Ctrl was pressed, because keyPressed sees the Ctrl key and the
     * shortcut letter as separate events; a Ctrl shortcut or a key from an unhandled source clears
     * it again.
     */
    private boolean nachrichtenModus, bSteuerung;

    /**
     * textgruppe stays null unless holeTextgruppe could validate a name, and mouseReleased checks
     * it before offering to file a row. textgruppenEinfuegeTyp holds the upper-cased
     * ^PRM("MPASS","INSERT") value, where "S" writes one text-group line per field and anything
     * else writes the compact header/values/remark form.
     */
    private String textgruppe, textgruppenEinfuegeTyp;

    /**
     * wochentagRot marks weekday fields that are unchecked or invalid, and wochentagGruen marks
     * fields that are valid or came from a schema or stored row. patientenUebergreifend colours
     * the schema field when the schema id starts with "0".
     */
    private Color wochentagRot, wochentagGruen, patientenUebergreifend;

    private Logger logger;

    private EVAPatient patient;

    /**
     * Static, so every instance of the panel shares the one client set by the most recent init
     * call, and getEvaClient returns that same reference.
     */
    public static EVAClientInterface evaClient;

    private EVAConnector evaConnector;

    /**
     * uci is the namespace passed to every executeCommand call and is taken from the client in
     * init. title is computed once in init and returned by getTitle.
     */
    private String title, uci;

    /**
     * Font size factor from the client. baueKomponenten multiplies every preferred size by it, and
     * postShow picks the split divider position from it.
     */
    private float skalierung;

    /**
     * Patient number from the client, used as the first subscript in ^MPASS, ^LABOR and the MPASSP
     * calls, and passed to SchemeManager.
     */
    private long patientID;

    /**
     * Last remark text that still fitted the 256-character budget. keyPressed stores it when the
     * budget is exactly used up and writes it back into the remark field when the budget is
     * exceeded; ladeAusgewaehlteZeile resets it to the loaded row's remark.
     */
    private String cachedBemerkung;

    /**
	 * Anzahl der bereits verbrauchten Zeichen eines Tabelleneintrags
	 */
    private int summeVerbrauchteZeichen = 0;

    /**
	 * Informationsfeld, ob QUICK-Wert eingetragen werden muss
	 */
    private boolean istQuickFakultativ = true;

    /**
	 * Informationsfeld, ob INR-Wert eingetragen werden muss
	 */
    private boolean istINRFakultativ;

    /**
	 * Automatik für TG-Ablage
	 */
    private boolean autoTGAblage;

    /**
	 * Informationsfeld, ob nur die erste Seite gedruckt werden soll
	 */
    private boolean nurErsteSeite;

    /**
	 * Informationsfeld, ob Parametermeldung schon gemacht wurde
	 */
    private boolean parameterMeldung;

    /**
	 * Speichert das Druckformat
	 */
    private String druckFormat = "A4";

    /**
     * Set by ablegen. Together with autoTGAblage it makes close() offer to move the temporary
     * entries into the text group.
     */
    private boolean gibtEsNeueDaten;

    /**
     * Patient data read again from the EVAPatient each time erzeugen builds a PDF. Empty phone,
     * address or city values are replaced by "keine Angabe" there.
     */
    private String patientNachname, patientVorname, patientGeburtstag, patientPLZOrt, patientStrasse, patientTelefon;

    /**
     * A new SchemeManager is created each time the manager is opened and each time a schema is
     * taken over, so state from an earlier manager window is not reused.
     */
    private SchemeManager schemaManager;

    /**
     * "" means a schema link was dropped by an edit, " " is the placeholder for "no schema" that
     * fuelleTabelle and leereEingabeFelder store, and any other value is a schema id of two parts
     * joined by ";", which ladeAusgewaehlteZeile splits into the two ^MPASSWM subscripts.
     */
    private String schemaID;

    /**
	 * Informationsfelder, ob die Daten in der Tabelle abgelegt oder ein Schema
	 * in das GUI geladen wurde
	 */
    private boolean abgelegt, schemaAngewendet, isGUICreated;

    /**
	 * Gibt an, ob in der Tabelle ein oder mehrere der Trennzeichen
	 * "$?" enthalten sind
	 */
    private boolean trennzeichenInTabelle;

    /**
	 * TableSorter
	 */
    private TableRowSorter<TableModel> sorter;

    /**
	 * DateStringComparator für die Tabellensortierung
	 */
    private DateStringComparator dateStringCompararator;

    /**
	 * Configurable Object
	 */
    private transient ConfigurableObject settings;

    /**
	 * Wrapper-Object für Sortierreihenfolge
	 */
    private transient ByReference<String> dateSorting;

    /**
     * baut alle Komponenten zusammen
     * @throws IOException 
     */
    private void baueKomponenten() throws IOException {
        wochentagRot = new Color(139, 26, 26);
        wochentagGruen = new Color(0, 100, 0);
        patientenUebergreifend = new Color(51, 204, 255);
        // The pattern dd.MM.yyyy is shared by the date field, the comparator and every stored date
        // string; konvertiereNachInteger, konvertiereMDatum and the text-group code all split on
        // the dots of this exact form.
        deutschesDatum = new SimpleDateFormat("dd.MM.yyyy");
        // "#.##" gives at most two decimals and drops trailing zeros, so 1.50 becomes "1.5" and
        // 7.0 becomes "7". The decimal separator follows the default locale, which is why callers
        // replace "," with ".".
        zahlenFormat = new DecimalFormat("#.##");

        dateStringCompararator = new DateStringComparator("dd.MM.yyyy");
        // Holds the date column's sort order as a SortOrder name. holeSortOrder fills it from the
        // stored settings and save copies the sorter's current order into it before writeConfig.
        dateSorting = new ByReference<String>("");

        // One Action instance is shared by the Drucken menu item and the print button, so both
        // show the same name and enabled state.
        printAction = new PrintAction();
        settingsAction = new AbstractAction() {
            {
                putValue(Action.NAME, "Einstellungen");
                this.setEnabled(true);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs two MUMPS commands in the client's terminal: first "MPASS PRM", then
                // "MPASS". A failure is only logged, and the panel's own cached settings are not
                // reloaded afterwards.
                try {
                    final LinkedList<String> befehle = new LinkedList<String>();
                    befehle.add("MPASS PRM");
                    befehle.add("MPASS");
                    evaClient.executeInTerminal(evaClient.getUCI(), true, befehle.toArray(new String[0]));
                } catch (final RemoteException | MumpsExecuteException e1) {
                    logger.log(Level.WARNING, "Fehler beim Aufrufen der MPASS-Parameter", e1);
                }
            }
        };
        // Label
        lDate = new JLabel("Datum");
        lQuick = new JLabel("Quick-Wert");
        lINR = new JLabel("INR-Wert");
        lWochendosis = new JLabel("Wochendosis");
        lMontag = new JLabel("Montag");
        lDienstag = new JLabel("Dienstag");
        lMittwoch = new JLabel("Mittwoch");
        lDonnerstag = new JLabel("Donnerstag");
        lFreitag = new JLabel("Freitag");
        lSamstag = new JLabel("Samstag");
        lSonntag = new JLabel("Sonntag");
        lEinheit = new JLabel("Einheit");
        lBemerkung = new JLabel("Bemerkung");
        lZielInr = new JLabel("ind. INR-Zielwert");
        lMedikament = new JLabel("Medikament");
        lDiagnose = new JLabel("Diagnose (F6)");
        lStatusbar = new JLabel(" ");
        lAktuellesSchema = new JLabel("Aktuell verwendetes Schema");
        // Textfelder
        tfDate = new JTextField();
        tfQuick = new JTextField();
        tfINR = new JTextField();
        tfWochendosis = new JTextField();
        tfMontag = new JTextField();
        tfDienstag = new JTextField();
        tfMittwoch = new JTextField();
        tfDonnerstag = new JTextField();
        tfFreitag = new JTextField();
        tfSamstag = new JTextField();
        tfSonntag = new JTextField();
        tfZielInr = new JTextField();
        tfMedikament = new JTextField();
        tfDiagnose = new JTextField();
        tfAktuellesSchema = new JTextField();

        // Dropdownkästen
        jcEinheit = new ListExComboBox(new String[] { "Tabletten", "ml", "mg" });
        jcEinheitInTabelle = new ListExComboBox(new String[] { "Tabletten", "ml", "mg" });

        tfBemerkung = new JTextField();

        // Tabelle
        tm = new DefaultTableModel();
        tDaten = new JXTable(tm);

        // Layouts
        pOben = new JPanel();
        pDate = new JPanel();
        pWahl = new JPanel();
        pQuick = new JPanel();
        pINR = new JPanel();
        pSchema = new JPanel();
        pAktuellesSchema = new JPanel();
        pUebernehmen = new JPanel();
        pZuruecksetzen = new JPanel();
        pWerte = new JPanel();
        pMontag = new JPanel();
        pDienstag = new JPanel();
        pMittwoch = new JPanel();
        pDonnerstag = new JPanel();
        pFreitag = new JPanel();
        pSamstag = new JPanel();
        pSonntag = new JPanel();
        pZielInr = new JPanel();
        pSumme = new JPanel();
        pEinheit = new JPanel();
        pBemerkung = new JPanel();
        pMedikament = new JPanel();
        pDiagnose = new JPanel();
        pPerDayDose = new JPanel();
        pActions = new JPanel();
        pCenter = new JPanel();

        topPanel = new JPanel();
        sDatenPane = new JScrollPane(tDaten);
        bottomPanel = new JPanel();

        // Buttons
        bDatumWaehlen = new JButton("Datum wählen");
        bAblegen = new JButton("Einfügen");
        bLoeschen = new JButton("Löschen");
        bDrucken = new JButton();
        bManager = new JButton("Schema-Manager");
        bZuruecksetzen = new JButton("Werte zurücksetzen");
        bSchemaUebernehmen = new JButton("Aktuelles Schema in Manager übernehmen");

        // Menüs
        mDrucken = new JMenu("Drucken");
        mTabelle = new JMenu("Tabelle");
        mSchemaManager = new JMenu("Schema-Manager");
        mUmrechner = new JMenu("Rechner");
        mSettings = new JMenu("Einstellungen");

        iDrucken = new JMenuItem();
        iAblegen = new JMenuItem("Einfügen");
        iLoeschen = new JMenuItem("Löschen");

        iManagerStart = new JMenuItem("Schema-Manager öffnen");
        iSchemaUebernehmen = new JMenuItem("Aktuelles Schema in Manager übernehmen");
        iRechner = new JMenuItem("INR-Quick-Umrechner");
        iParameter = new JMenuItem("Einstellungen");

        // Panes
        komplettPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        // -------------------------------
        // Menüs aufbauen
        // -------------------------------
        mDrucken.setMnemonic(KeyEvent.VK_D);
        // iDrucken takes its label and enabled state from printAction, so the empty constructor
        // text above is replaced by "Drucken".
        iDrucken.setAction(printAction);
        mDrucken.add(iDrucken);
        mTabelle.setMnemonic(KeyEvent.VK_T);
        iAblegen.setMnemonic(KeyEvent.VK_A);
        iLoeschen.setMnemonic(KeyEvent.VK_L);
        iAblegen.addActionListener(this);
        mTabelle.add(iAblegen);
        mTabelle.add(iLoeschen);
        mSchemaManager.setMnemonic(KeyEvent.VK_M);
        iManagerStart.addActionListener(this);
        iSchemaUebernehmen.addActionListener(this);
        mSchemaManager.add(iManagerStart);
        mSchemaManager.add(iSchemaUebernehmen);
        mUmrechner.setMnemonic(KeyEvent.VK_U);
        iRechner.setMnemonic(KeyEvent.VK_R);
        iRechner.addActionListener(this);
        mUmrechner.add(iRechner);
        iRechner.setEnabled(false);
        mSettings.setMnemonic(KeyEvent.VK_I);
        iParameter.setAction(settingsAction);
        mSettings.add(iParameter);
        iParameter.setMnemonic(KeyEvent.VK_I);

        // -------------------------------
        // Kopfzeile definieren
        // -------------------------------
        erzeugeKopfzeile();

        // -------------------------------
        // GridLayout erstes Ausrichten
        // -------------------------------
        // Erste Zeile

        // Ausrichten INR
        lZielInr.setHorizontalAlignment(SwingConstants.CENTER);
        tfZielInr.setHorizontalAlignment(SwingConstants.CENTER);
        tfZielInr.setBackground(new Color(198, 226, 255));

        // Größe Textfeld
        tfZielInr.setPreferredSize(new Dimension((int) (150 * skalierung), (int) (26 * skalierung)));

        pZielInr.setLayout(new GridLayout(2, 1, 10, 2));
        pZielInr.add(lZielInr);
        pZielInr.add(tfZielInr);

        // Ausrichten Medikament
        lMedikament.setHorizontalAlignment(SwingConstants.LEFT);
        tfMedikament.setHorizontalAlignment(SwingConstants.LEFT);
        tfMedikament.setBackground(new Color(198, 226, 255));

        // Größe Textfeld
        tfMedikament.setPreferredSize(new Dimension((int) (175 * skalierung), (int) (26 * skalierung)));

        pMedikament.setLayout(new GridLayout(2, 1, 10, 2));
        pMedikament.add(lMedikament);
        pMedikament.add(tfMedikament);

        // Ausrichten Diagnose
        lDiagnose.setHorizontalAlignment(SwingConstants.LEFT);
        tfDiagnose.setHorizontalAlignment(SwingConstants.LEFT);
        tfDiagnose.setBackground(new Color(198, 226, 255));

        // Größe Textfeld
        tfDiagnose.setPreferredSize(new Dimension((int) (400 * skalierung), (int) (26 * skalierung)));

        pDiagnose.setLayout(new GridLayout(2, 1, 10, 2));
        pDiagnose.add(lDiagnose);
        pDiagnose.add(tfDiagnose);

        // Ausrichten Datum
        lDate.setHorizontalAlignment(SwingConstants.CENTER);
        // Not editable, so the text changes only through code (today's date below,
        // datumAusgewaehlt, ladeAusgewaehlteZeile) and always keeps the dd.MM.yyyy form that
        // konvertiereMDatum splits.
        tfDate.setEditable(false);
        tfDate.setHorizontalAlignment(SwingConstants.CENTER);

        // Größe Textfeld
        tfDate.setPreferredSize(new Dimension((int) (100 * skalierung), (int) (26 * skalierung)));

        // Setze heutiges Datum
        tfDate.setText(deutschesDatum.format(new Date()));

        pDate.setLayout(new GridLayout(2, 1, 10, 2));
        pDate.add(lDate);
        pDate.add(tfDate);

        // Datumswahl
        pWahl.setLayout(new GridLayout(2, 1, 10, 2));
        pWahl.add(new JLabel()); // Platzhalter

        bDatumWaehlen.setPreferredSize(new Dimension((int) (120 * skalierung), (int) (26 * skalierung)));
        pWahl.add(bDatumWaehlen);

        // Leerer Panel um Schema Button nach unten zu rücken
        pSchema.setLayout(new GridLayout(2, 1, 10, 2));
        pSchema.add(new JLabel()); // Platzhalter

        // Button setzen
        bManager.setPreferredSize(new Dimension((int) (130 * skalierung), (int) (26 * skalierung)));

        // Mnemonic
        bManager.setMnemonic(KeyEvent.VK_H);

        pSchema.add(bManager);

        // Schema-Feld
        pAktuellesSchema.setLayout(new GridLayout(2, 1, 10, 2));
        pAktuellesSchema.add(lAktuellesSchema);

        // Textfeld
        tfAktuellesSchema.setEditable(false);

        // Größe Textfeld
        tfAktuellesSchema.setPreferredSize(new Dimension((int) (130 * skalierung), (int) (26 * skalierung)));

        // Ausrichten
        tfAktuellesSchema.setHorizontalAlignment(SwingConstants.CENTER);

        pAktuellesSchema.add(tfAktuellesSchema);

        // Außenabstand Button Übernehmen
        pUebernehmen.setLayout(new GridLayout(2, 1, 10, 2));
        pUebernehmen.add(new JLabel()); // Platzhalter

        // Button setzen
        bSchemaUebernehmen.setPreferredSize(new Dimension((int) (280 * skalierung), (int) (26 * skalierung)));

        // Mnemonic
        bSchemaUebernehmen.setMnemonic(KeyEvent.VK_K);

        pUebernehmen.add(bSchemaUebernehmen);

        // Außenabstand Button Zurücksetzen
        pZuruecksetzen.setLayout(new GridLayout(2, 1, 10, 2));
        pZuruecksetzen.add(new JLabel()); // Platzhalter

        // Button setzen
        bZuruecksetzen.setPreferredSize(new Dimension((int) (150 * skalierung), (int) (26 * skalierung)));

        // Mnemonic
        bZuruecksetzen.setMnemonic(KeyEvent.VK_W);

        pZuruecksetzen.add(bZuruecksetzen);

        // -------------------------------
        // Paneauswahl Oben
        // -------------------------------
        pOben.setLayout(new FlowLayout(FlowLayout.LEFT));
        pOben.add(pDate);
        pOben.add(new JSeparator());
        pOben.add(pWahl);
        pOben.add(new JSeparator());
        pOben.add(pZielInr);
        pOben.add(new JSeparator());
        pOben.add(pAktuellesSchema);
        // Mitte
        // Ausrichten QUICK
        lQuick.setHorizontalAlignment(SwingConstants.LEFT);
        tfQuick.setHorizontalAlignment(SwingConstants.CENTER);
        tfQuick.setBackground(Color.ORANGE);
        pQuick.setLayout(new GridLayout(2, 1, 10, 2));
        pQuick.add(lQuick);
        pQuick.add(tfQuick);

        // Ausrichten INR
        lINR.setHorizontalAlignment(SwingConstants.LEFT);
        tfINR.setHorizontalAlignment(SwingConstants.CENTER);
        tfINR.setBackground(Color.ORANGE);
        pINR.setLayout(new GridLayout(2, 1, 10, 2));
        pINR.add(lINR);
        pINR.add(tfINR);

        // Ausrichten Summe
        lWochendosis.setHorizontalAlignment(SwingConstants.LEFT);
        tfWochendosis.setHorizontalAlignment(SwingConstants.CENTER);
        tfWochendosis.setBackground(new Color(255, 193, 193));
        // Read-only. berechneWochenSumme writes the sum of the seven day fields into it, and
        // fuelleTabelle copies that text into the Summe column.
        tfWochendosis.setEditable(false);
        pSumme.setLayout(new GridLayout(2, 1, 10, 2));
        pSumme.add(lWochendosis);
        pSumme.add(tfWochendosis);

        // -------------------------------
        // Paneauswahl Mitte
        // -------------------------------
        pWerte.setLayout(new FlowLayout());
        pWerte.add(pSchema);
        pWerte.add(pUebernehmen);
        pWerte.add(pZuruecksetzen);
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(pQuick);
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(pINR);
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(new JSeparator());
        pWerte.add(pSumme);

        // Montag
        lMontag.setHorizontalAlignment(SwingConstants.CENTER);
        tfMontag.setHorizontalAlignment(SwingConstants.CENTER);
        // Day fields start with the red background. focusLost recolours each field green or red
        // according to pruefeWochentag, and ablegen and setzeZurueck restore the red shade (139,
        // 26, 26), which equals wochentagRot.
        tfMontag.setBackground(wochentagRot);
        tfMontag.setForeground(Color.WHITE);
        pMontag.setLayout(new GridLayout(2, 1, 10, 1));
        pMontag.add(lMontag);
        pMontag.add(tfMontag);

        // Dienstag
        lDienstag.setHorizontalAlignment(SwingConstants.CENTER);
        tfDienstag.setHorizontalAlignment(SwingConstants.CENTER);
        tfDienstag.setBackground(wochentagRot);
        tfDienstag.setForeground(Color.WHITE);
        pDienstag.setLayout(new GridLayout(2, 1, 10, 1));
        pDienstag.add(lDienstag);
        pDienstag.add(tfDienstag);

        // Mittwoch
        lMittwoch.setHorizontalAlignment(SwingConstants.CENTER);
        tfMittwoch.setHorizontalAlignment(SwingConstants.CENTER);
        tfMittwoch.setBackground(wochentagRot);
        tfMittwoch.setForeground(Color.WHITE);
        pMittwoch.setLayout(new GridLayout(2, 1, 10, 1));
        pMittwoch.add(lMittwoch);
        pMittwoch.add(tfMittwoch);

        // Donnerstag
        lDonnerstag.setHorizontalAlignment(SwingConstants.CENTER);
        tfDonnerstag.setHorizontalAlignment(SwingConstants.CENTER);
        tfDonnerstag.setBackground(wochentagRot);
        tfDonnerstag.setForeground(Color.WHITE);
        pDonnerstag.setLayout(new GridLayout(2, 1, 10, 1));
        pDonnerstag.add(lDonnerstag);
        pDonnerstag.add(tfDonnerstag);

        // Freitag
        lFreitag.setHorizontalAlignment(SwingConstants.CENTER);
        tfFreitag.setHorizontalAlignment(SwingConstants.CENTER);
        tfFreitag.setBackground(wochentagRot);
        tfFreitag.setForeground(Color.WHITE);
        pFreitag.setLayout(new GridLayout(2, 1, 10, 1));
        pFreitag.add(lFreitag);
        pFreitag.add(tfFreitag);

        // Samstag
        lSamstag.setHorizontalAlignment(SwingConstants.CENTER);
        tfSamstag.setHorizontalAlignment(SwingConstants.CENTER);
        tfSamstag.setBackground(wochentagRot);
        tfSamstag.setForeground(Color.WHITE);
        pSamstag.setLayout(new GridLayout(2, 1, 10, 1));
        pSamstag.add(lSamstag);
        pSamstag.add(tfSamstag);

        // Sonntag
        lSonntag.setHorizontalAlignment(SwingConstants.CENTER);
        tfSonntag.setHorizontalAlignment(SwingConstants.CENTER);
        tfSonntag.setBackground(wochentagRot);
        tfSonntag.setForeground(Color.WHITE);
        pSonntag.setLayout(new GridLayout(2, 1, 10, 1));
        pSonntag.add(lSonntag);
        pSonntag.add(tfSonntag);

        // Einheit
        lEinheit.setHorizontalAlignment(SwingConstants.CENTER);

        // Hinzufügen zum Panel
        pEinheit.setLayout(new GridLayout(2, 1, 10, 1));
        pEinheit.add(lEinheit);
        pEinheit.add(jcEinheit);
        // Zu Identifikation als eigenständiger Eintrag
        jcEinheit.addActionListener(this);
        // CommonComboBoxRenderer
        jcEinheit.setRenderer(new CommonComboBoxRenderer());
        jcEinheit.setBackground(new Color(210, 230, 255));
        // One row of eight cells: the seven weekday panels followed by the unit selector.
        pPerDayDose.setLayout(new GridLayout(1, 8, 10, 1));
        pPerDayDose.add(pMontag);
        pPerDayDose.add(pDienstag);
        pPerDayDose.add(pMittwoch);
        pPerDayDose.add(pDonnerstag);
        pPerDayDose.add(pFreitag);
        pPerDayDose.add(pSamstag);
        pPerDayDose.add(pSonntag);
        pPerDayDose.add(pEinheit);

        // Bemerkung
        pBemerkung.setLayout(new GridLayout(2, 1, 10, 1));
        pBemerkung.add(lBemerkung);
        pBemerkung.add(tfBemerkung);

        // -------------------------------
        // Paneauswahl Unten
        // -------------------------------
        // Panel festlegen
        bDrucken.setAction(printAction);
        pActions.setLayout(new FlowLayout(FlowLayout.CENTER));
        // Events hinzufügen
        // Bemerkung
        tfBemerkung.addKeyListener(this);
        tfBemerkung.addMouseListener(this);
        // Tabelle
        tDaten.addKeyListener(this);
        tDaten.addMouseListener(this);
        // Montag
        tfMontag.addKeyListener(this);
        tfMontag.addFocusListener(this);
        // Dienstag
        tfDienstag.addKeyListener(this);
        tfDienstag.addFocusListener(this);
        // Mittwoch
        tfMittwoch.addKeyListener(this);
        tfMittwoch.addFocusListener(this);
        // Donnerstag
        tfDonnerstag.addKeyListener(this);
        tfDonnerstag.addFocusListener(this);
        // Freitag
        tfFreitag.addKeyListener(this);
        tfFreitag.addFocusListener(this);
        // Samstag
        tfSamstag.addKeyListener(this);
        tfSamstag.addFocusListener(this);
        // Sonntag
        tfSonntag.addKeyListener(this);
        tfSonntag.addFocusListener(this);
        // Quick
        tfQuick.addKeyListener(this);
        tfQuick.addFocusListener(this);
        tfQuick.addMouseListener(this);
        tfQuick.setToolTipText("Auswahl Quick-Werte: F6");
        // INR
        tfINR.addKeyListener(this);
        tfINR.addFocusListener(this);
        tfINR.addMouseListener(this);
        tfINR.setToolTipText("Auswahl INR-Werte: F6");
        // Diagnose
        tfDiagnose.addMouseListener(this);
        tfDiagnose.addKeyListener(this);
        tfDiagnose.setToolTipText("Auswahl Diagnosen: F6");
        // Buttons
        bAblegen.setToolTipText("Tastaturkombination: Strg+S");
        bLoeschen.setToolTipText("Tastaturkombination: Strg+L");
        bDrucken.setToolTipText("Tastaturkombination: Strg+P");
        // Zum Panel hinzufügen
        pActions.add(bAblegen);
        pActions.add(bLoeschen);
        pActions.add(bDrucken);

        // -------------------------------
        // Events hinzufügen
        // -------------------------------
        bDatumWaehlen.addActionListener(this);
        bAblegen.addActionListener(this);
        bLoeschen.addActionListener(this);
        bManager.addActionListener(this);
        bSchemaUebernehmen.addActionListener(this);
        bZuruecksetzen.addActionListener(this);

        // Six rows: values and buttons, per-day doses, remark, diagnosis, medication and the
        // action buttons.
        pCenter.setLayout(new GridLayout(6, 1, 10, 1));
        pCenter.add(pWerte);
        pCenter.add(pPerDayDose);
        pCenter.add(pBemerkung);
        pCenter.add(pDiagnose);
        pCenter.add(pMedikament);
        pCenter.add(pActions);

        // Gesamtansicht im Fenster
        topPanel.setLayout(new BorderLayout());
        topPanel.add(pOben, BorderLayout.NORTH);
        topPanel.add(pCenter, BorderLayout.SOUTH);

        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.add(sDatenPane, BorderLayout.CENTER);
        bottomPanel.add(lStatusbar, BorderLayout.SOUTH);

        komplettPanel.setAutoscrolls(true);
        // With the split pane disabled, the user cannot drag the divider; postShow sets its
        // position for larger scale factors.
        komplettPanel.setEnabled(false);

        komplettPanel.setTopComponent(topPanel);
        komplettPanel.setBottomComponent(bottomPanel);

        // ChangeListener hinzufügen
        this.fuegeChangeListenerHinzu(tfMontag);
        this.fuegeChangeListenerHinzu(tfDienstag);
        this.fuegeChangeListenerHinzu(tfMittwoch);
        this.fuegeChangeListenerHinzu(tfDonnerstag);
        this.fuegeChangeListenerHinzu(tfFreitag);
        this.fuegeChangeListenerHinzu(tfSamstag);
        this.fuegeChangeListenerHinzu(tfSonntag);

        tDaten.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent event) {
                // Returns when nothing is selected, for example after a row was removed, so
                // ladeAusgewaehlteZeile never runs with index -1.
                if (!(tDaten.getSelectedRow() > -1)) {
                    return;
                }
                ladeAusgewaehlteZeile();
            }
        });

        // Definiere EditorCell für Tabelleneditor
        tDaten.getColumnModel().getColumn(11).setCellEditor(new DefaultCellEditor(jcEinheitInTabelle));

        // CommonComboBoxRenderer
        jcEinheitInTabelle.setRenderer(new CommonComboBoxRenderer());
        jcEinheitInTabelle.setBackground(new Color(210, 230, 255));

        // Nur ein Auswahlmodus
        tDaten.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // "" means no schema is attached yet; fuelleTabelle stores it as " ".
        schemaID = "";

        // Schema-Manager anlegen
        schemaManager = new SchemeManager(this, evaConnector, uci, skalierung, evaClient.getIconImages(), patientID,
                logger);

        super.setLayout(new BorderLayout());
        super.add(komplettPanel, BorderLayout.CENTER);
    }

    /**
	 * @return the evaClient
	 */
    public static EVAClientInterface getEvaClient() {
        return evaClient;
    }

    /**
	 * getter für einige Felder
	 */

    public String getQUICK() {
        return this.tfQuick.getText();
    }

    public String getINR() {
        return this.tfINR.getText();
    }

    /**
	 * setter für einige Felder
	 */

    public void setQUICK(final String wert) {
        this.tfQuick.setText(wert);
    }

    public void setINR(final String wert) {
        this.tfINR.setText(wert);
    }

    /**
     * Prüft, ob alle Wochentage keine falschen Werte wie z.B. leere Eingaben haben
     * @return boolean
     */
    private boolean pruefeEingabeAlleWochentage() {
        if (this.istQuickFakultativ && this.istINRFakultativ) {
            // Only emptiness is tested here; whether a value is a valid number is checked later by
            // pruefeInhalt. All seven day fields are always required, while Quick and INR are
            // required only when the matching Fakultativ flag is false, and the four branches
            // cover the four combinations.
            return !("".equals(tfMontag.getText()) || "".equals(tfDienstag.getText()) || "".equals(tfMittwoch.getText()) || "".equals(tfDonnerstag.getText()) || "".equals(tfFreitag.getText())
                    || "".equals(tfSamstag.getText()) || "".equals(tfSonntag.getText()));
        } else if (this.istQuickFakultativ && !this.istINRFakultativ) {
            return !("".equals(tfMontag.getText()) || "".equals(tfDienstag.getText()) || "".equals(tfMittwoch.getText()) || "".equals(tfDonnerstag.getText()) || "".equals(tfFreitag.getText())
                    || "".equals(tfSamstag.getText()) || "".equals(tfSonntag.getText()) || "".equals(tfINR.getText()));
        } else if (!this.istQuickFakultativ && this.istINRFakultativ) {
            return !("".equals(tfMontag.getText()) || "".equals(tfDienstag.getText()) || "".equals(tfMittwoch.getText()) || "".equals(tfDonnerstag.getText()) || "".equals(tfFreitag.getText())
                    || "".equals(tfSamstag.getText()) || "".equals(tfSonntag.getText()) || "".equals(tfQuick.getText()));
        } else {
            return !("".equals(tfMontag.getText()) || "".equals(tfDienstag.getText()) || "".equals(tfMittwoch.getText()) || "".equals(tfDonnerstag.getText()) || "".equals(tfFreitag.getText())
                    || "".equals(tfSamstag.getText()) || "".equals(tfSonntag.getText()) || "".equals(tfQuick.getText()) || "".equals(tfINR.getText()));
        }
    }

    /**
     * Konvertiert das Datum ins ganzzahlige Format JJJJMMTT
     * @param datum
     * @return konvertiertes Datum
     */
    private int konvertiereNachInteger(final String datum) {
        // Splits dd.MM.yyyy at the dots and joins the parts in reverse order as yyyyMMdd, so the
        // resulting integers compare in date order. A string without two dots throws
        // ArrayIndexOutOfBoundsException.
        final String[] datumsTrenner = datum.split("\\.");
        return Integer.parseInt(datumsTrenner[2] + datumsTrenner[1] + datumsTrenner[0]);
    }

    /**
     * Hilfsmethode
     * 
     * @return retourniert alle Tabellendaten nach Datum absteigend
     *         sortiert als Vektor aus Vektoren.
     */
    private Vector sortiereTabellenDaten() {
        // The returned vector holds the same row vectors as the model, taken out in a new order,
        // not copies of them.
        Vector alleDaten = tm.getDataVector();
        final Vector<Vector> sortierteDaten = new Vector<Vector>(alleDaten.capacity());
        // Keys are model row indexes and values are date integers, so two rows with the same date
        // stay separate entries.
        final HashMap<Integer, Integer> ersteSpalten = new HashMap<Integer, Integer>();
        for (int i = 0; i < alleDaten.size(); i++) {
            // Datum ins passende int Format
            ersteSpalten.put(i, konvertiereNachInteger((String) ((Vector) alleDaten.get(i)).get(0)));
        }
        // The keys are taken in the iteration order of the map returned by MapUtil.sortByValue,
        // and the loop below walks them from last to first, so the result is the reverse of that
        // order.
        final Map<Integer, Integer> sortierteSpalten = MapUtil.sortByValue(ersteSpalten);
        final Set<Integer> schluesselMenge = sortierteSpalten.keySet();
        final Object[] sortierteMenge = schluesselMenge.toArray();
        for (int iCounter = sortierteMenge.length - 1; iCounter >= 0; iCounter--) {
            final Vector element = (Vector) alleDaten.get((Integer) sortierteMenge[iCounter]);
            if (element == null) {
                continue;
            }
            sortierteDaten.add(element);
        }
        return sortierteDaten;
    }

    /**
     * Hilfsmethode
     */
    private void fuegeSortierteDatenEin() {
        // Kopfleiste erstellen
        final Vector<String> kopfLeiste = new Vector<String>();
        // These names must match erzeugeKopfzeile, because setDataVector replaces the model's
        // columns with exactly this list.
        kopfLeiste.add("Datum");
        kopfLeiste.add("Quick");
        kopfLeiste.add("INR");
        kopfLeiste.add("MO");
        kopfLeiste.add("DI");
        kopfLeiste.add("MI");
        kopfLeiste.add("DO");
        kopfLeiste.add("FR");
        kopfLeiste.add("SA");
        kopfLeiste.add("SO");
        kopfLeiste.add("Summe");
        kopfLeiste.add("Einheit");
        kopfLeiste.add("Bemerkung");
        kopfLeiste.add("SchemaID");

        Vector sortierteDaten = sortiereTabellenDaten();
        // Tabelle neu erstellen und dann die Zeilen einfügen
        tm.setDataVector(sortierteDaten, kopfLeiste);
        // SchemaID-Spalte in der Ansicht ausblenden
        TableColumnModel tcm = tDaten.getColumnModel();
        TableColumn column = tcm.getColumn(13);
        tcm.removeColumn(column);
    }

    /**
     * Hilfsmethode
     */
    private void befuelleTemporaerenSpeicher() {
        try {

            // Erzeuge Index für Temporären Global
            String anweisung = "W $$TEMIND^MPASSP(\"" + this.tfDate.getText() + "\")+1";

            final String index = evaConnector.executeCommand(uci, anweisung);

            // Speichere Daten in Temporären Global
            String daten = this.tfQuick.getText() + "$?";
            daten = daten + this.tfINR.getText() + "$?";
            daten = daten + this.tfMontag.getText() + "$?";
            daten = daten + this.tfDienstag.getText() + "$?";
            daten = daten + this.tfMittwoch.getText() + "$?";
            daten = daten + this.tfDonnerstag.getText() + "$?";
            daten = daten + this.tfFreitag.getText() + "$?";
            daten = daten + this.tfSamstag.getText() + "$?";
            daten = daten + this.tfSonntag.getText() + "$?";
            daten = daten + this.tfWochendosis.getText() + "$?";
            daten = daten + jcEinheit.getSelectedItem().toString() + "$?";
            daten = daten + this.tfBemerkung.getText() + "$?";
            daten = daten + this.schemaID;

            final String neueZeile;
            // A result of "0" is replaced by subscript "1"; any other result is used as it is.
            if (!index.equals("0")) {
                neueZeile = "S ^MPASSN(" + '"' + this.tfDate.getText() + '"' + "," + '"' + index + '"' + ")="
                        + '"' + maskiereAnfuehrungszeichen(daten) + '"';
            } else {
                neueZeile = "S ^MPASSN(" + '"' + this.tfDate.getText() + '"' + "," + '"' + "1" + '"' + ")="
                        + '"' + maskiereAnfuehrungszeichen(daten) + '"';
            }
            if (!neueZeile.isEmpty()) {
                // The value is wrapped in MUMPS double quotes after maskiereAnfuehrungszeichen has
                // doubled any quote inside it, so a remark containing a quote does not end the
                // string literal early.
                evaConnector.executeCommand(uci, neueZeile);
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Verdoppelt Anführungszeichen, damit der Text als MUMPS-Zeichenkette eingesetzt werden kann
     * 
     * @param text
     * @return maskierter Text
     */
    private String maskiereAnfuehrungszeichen(final String text) {
        // MUMPS writes a quote inside a string literal as two quotes, so a"b becomes a""b, and the
        // literal "a""b" then stands for the original text.
        return text.replace("\"", "\"\"");
    }

    /**
     * Fügt die eingegebenen Daten als Reihe in die Tabelle ein
     */
    private void fuelleTabelle() {
        // Vorbereitung für Tabelle
        final Vector<String> neueZeile = new Vector<String>(11);
        neueZeile.add(0, this.tfDate.getText());
        neueZeile.add(1, this.tfQuick.getText());
        neueZeile.add(2, this.tfINR.getText());
        neueZeile.add(3, this.tfMontag.getText());
        neueZeile.add(4, this.tfDienstag.getText());
        neueZeile.add(5, this.tfMittwoch.getText());
        neueZeile.add(6, this.tfDonnerstag.getText());
        neueZeile.add(7, this.tfFreitag.getText());
        neueZeile.add(8, this.tfSamstag.getText());
        neueZeile.add(9, this.tfSonntag.getText());
        neueZeile.add(10, this.tfWochendosis.getText());
        neueZeile.add(11, jcEinheit.getSelectedItem().toString());
        // Remark and schemaID are kept non-empty because String.split drops trailing empty
        // strings, so an empty last field would come back shorter when save's joined string is
        // split by schreibeInTabelle. The blank also stays visible in tfBemerkung until
        // leereEingabeFelder runs.
        if (tfBemerkung.getText().isEmpty()) {
            tfBemerkung.setText(" "); // Leere Bemerkung als Leerzeichen ablegen
        }
        neueZeile.add(12, this.tfBemerkung.getText());
        if (this.schemaID.isEmpty()) {
            this.schemaID = " ";
        }
        neueZeile.add(13, this.schemaID);

        // Zeile hinzufügen
        tm.addRow(neueZeile);
        // Tabellendaten sortieren
        fuegeSortierteDatenEin();
        // Rebuilding the columns through setDataVector resets the sorter's settings for the old
        // columns, so the date comparator for column 0 is registered again.
        sorter.setComparator(0, dateStringCompararator);
        // CellEditor nach Neuaufbau der Spalten erneut setzen
        tDaten.getColumnModel().getColumn(11).setCellEditor(new DefaultCellEditor(jcEinheitInTabelle));
    }

    /**
     * Definiert die Spaltennamen der Tabelle
     */
    private void erzeugeKopfzeile() {
        // Fourteen model columns. Index 12 (Bemerkung) is what the "$?" checks read, and index 13
        // (SchemaID) stays in the model but is hidden from view.
        tm.addColumn("Datum");
        tm.addColumn("Quick");
        tm.addColumn("INR");
        tm.addColumn("MO");
        tm.addColumn("DI");
        tm.addColumn("MI");
        tm.addColumn("DO");
        tm.addColumn("FR");
        tm.addColumn("SA");
        tm.addColumn("SO");
        tm.addColumn("Summe");
        tm.addColumn("Einheit");
        tm.addColumn("Bemerkung");
        tm.addColumn("SchemaID");

        // SchemaID-Spalte in der Ansicht ausblenden
        TableColumnModel tcm = tDaten.getColumnModel();
        TableColumn column = tcm.getColumn(13);
        tcm.removeColumn(column);

        // Zustand Tabelle
        tDaten.setRowHeight(getFont().getSize() + 4);
        // Die Kopfleiste soll nicht vertauschbar sein
        tDaten.getTableHeader().setReorderingAllowed(false);

        // Nur die Datumsspalte ist sortierbar
        sorter = new TableRowSorter<TableModel>(tDaten.getModel()) {
            @Override
            public boolean isSortable(final int column) {
                if (column == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        // Definiere DateStringCompararator
        sorter.setComparator(0, dateStringCompararator);
        // With sortsOnUpdates set, edited rows are re-sorted at once instead of staying where they
        // were until the next header click.
        sorter.setSortsOnUpdates(true);
        tDaten.setRowSorter(sorter);
        tDaten.setHighlighters(new Highlighter[] { HighlighterFactory.createAlternateStriping() });
    }

    /**
     * Fügt einen ChangeListener für die Tabelle hinzu
     */
    private void addChangeListenerToTable() {
        tDaten.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Clear table bei Änderungen
                clearTable();
                // Überprüfung auf Trennzeichen "$?" in Tabelle
                if (!trennzeichenInTabelle) {
                    int rowIndex = pruefeTrennzeichenInTabelle();
                    // Each repair removes every "$?" from one row, and the next scan returns the
                    // next affected row or -1, so the loop ends after at most one pass per
                    // affected row.
                    while (trennzeichenInTabelle && rowIndex > -1) {
                        // Ersetzung der Trennzeichen
                        repariereTabellenEintrag(rowIndex);
                        // Überprüfung auf weitere Trennzeichen "$?"
                        // innerhalb der Tabelle
                        rowIndex = pruefeTrennzeichenInTabelle();
                    }
                }
            }
        });
    }

    /**
     * Funktion für Eingabefelder Löschen
     */
    private void leereEingabeFelder() {
        // Clears the per-entry inputs but keeps the date, target INR, medication and diagnosis,
        // which belong to the pass and not to one row. schemaID becomes the " " placeholder.
        tfQuick.setText("");
        tfINR.setText("");
        tfMontag.setText("");
        tfDienstag.setText("");
        tfMittwoch.setText("");
        tfDonnerstag.setText("");
        tfFreitag.setText("");
        tfSamstag.setText("");
        tfSonntag.setText("");
        tfWochendosis.setText("");
        jcEinheit.setSelectedIndex(0);
        tfBemerkung.setText("");
        tfAktuellesSchema.setText("");
        tfAktuellesSchema.setBackground(Color.WHITE);
        schemaID = " ";
    }

    /**
     * Normalisiere Texteintrag für Methode berechneWochenSumme und
     * pruefeInhalt. Ersetze: , > . ; ganze Zahlen > Kommazahl ; x > X
     * 
     * @param tag
     * @return normalisierter Wert
     */
    private String normalisiereTexteingaben(String tag) {
        // Examples: "x" becomes "X"; "-" stays; "0,5" becomes "0.5" (only commas are replaced);
        // "2" becomes "2.0" through Integer and Double; text such as "abc" is logged at FINER and
        // returned unchanged. An empty string passes through as empty.
        if ("-".equals(tag) || "X".equals(tag.toUpperCase())) {
            tag = tag.toUpperCase();
        } else if (tag.contains(".") || tag.contains(",")) {
            tag = tag.replace(",", ".");
        } else if (!tag.isEmpty()) {
            try {
                final Integer iTag = Integer.valueOf(tag);
                final Double dTag = iTag.doubleValue();
                tag = dTag.toString();
            } catch (final NumberFormatException ex) {
                logger.log(Level.FINER, "Falscher Datentyp in Feld");
            }
        }
        return tag;
    }

    /**
     * Berechnet die Wochensumme und aktualisiert das zugehörige Feld.
     */
    private void berechneWochenSumme() {
        try {
            // An empty day is written back as "0.0" so that the sum counts it as zero; focusGained
            // clears the placeholder again when the field is entered.
            if (tfMontag.getText().length() > 0) {
                tfMontag.setText(normalisiereTexteingaben(tfMontag.getText()));
            } else {
                tfMontag.setText("0.0");
            }
            if (tfDienstag.getText().length() > 0) {
                tfDienstag.setText(normalisiereTexteingaben(tfDienstag.getText()));
            } else {
                tfDienstag.setText("0.0");
            }
            if (tfMittwoch.getText().length() > 0) {
                tfMittwoch.setText(normalisiereTexteingaben(tfMittwoch.getText()));
            } else {
                tfMittwoch.setText("0.0");
            }
            if (tfDonnerstag.getText().length() > 0) {
                tfDonnerstag.setText(normalisiereTexteingaben(tfDonnerstag.getText()));
            } else {
                tfDonnerstag.setText("0.0");
            }
            if (tfFreitag.getText().length() > 0) {
                tfFreitag.setText(normalisiereTexteingaben(tfFreitag.getText()));
            } else {
                tfFreitag.setText("0.0");
            }
            if (tfSamstag.getText().length() > 0) {
                tfSamstag.setText(normalisiereTexteingaben(tfSamstag.getText()));
            } else {
                tfSamstag.setText("0.0");
            }
            if (tfSonntag.getText().length() > 0) {
                tfSonntag.setText(normalisiereTexteingaben(tfSonntag.getText()));
            } else {
                tfSonntag.setText("0.0");
            }
            // Aufsummieren der Wochendosis mit Prüfungen
            Double werte = getDoubleValue(tfMontag.getText());
            werte = werte + getDoubleValue(tfDienstag.getText());
            werte = werte + getDoubleValue(tfMittwoch.getText());
            werte = werte + getDoubleValue(tfDonnerstag.getText());
            werte = werte + getDoubleValue(tfFreitag.getText());
            werte = werte + getDoubleValue(tfSamstag.getText());
            werte = werte + getDoubleValue(tfSonntag.getText());
            // zahlenFormat may produce a comma in some locales, so it is replaced with a dot
            // before the sum is shown.
            tfWochendosis.setText(zahlenFormat.format(werte).replace(",", "."));
        } catch (final NumberFormatException e) {
            logger.log(Level.FINER, "Falscher Datentyp in Feld");
        }

    }

    private Double getDoubleValue(String text) {
        // "X" in either case and "-" count as zero. Any other text goes to Double.valueOf, which
        // throws NumberFormatException for text like "1,5", so callers normalise commas first.
        if ("X".equals(text.toUpperCase())) {
            return 0d;
        }
        if ("-".equals(text)) {
            return 0d;
        }
        return Double.valueOf(text);
    }

    /**
     * Überprüfung auf die Eingabe, per Tastatur, in einem Wochentagfeld
     * 
     * @param tfWochentag
     * @return korrekter bzw. falscher Wert des Wochentagfelds
     */
    private boolean pruefeWochentag(final JTextField tfWochentag) {
        boolean rueckgabe = true;
        // "X" (upper case only) and "-" are accepted as they are. Any other text must parse as a
        // non-negative number whose "#.##" form has one to four characters: 12.5 gives "12.5" and
        // passes, 0.125 gives "0.13" and passes, and 10.25 gives "10.25" and fails.
        if (!("X".equals(tfWochentag.getText())) && !("-".equals(tfWochentag.getText()))) {
            rueckgabe = false;
            try {
                double doWochentag = Double.parseDouble(tfWochentag.getText());
                if (doWochentag >= 0) {
                    String dWochentag = zahlenFormat.format(doWochentag);
                    if ((dWochentag.length() >= 1) && (dWochentag.length() <= 4)) {
                        rueckgabe = true;
                    }
                }
            } catch (final NumberFormatException ex) {
                logger.log(Level.WARNING, "Falsches Datenformat.");
            }
        }
        return rueckgabe;
    }

    /**
     * Überprüfung auf die Eingabe, per Tastatur, und Rückgabe der vorhin
     * normalisierten Daten
     * 
     * @return korrekter bzw. falscher Wert als boolean
     */
    private boolean pruefeInhalt() {
        // Prüfungen sind extra, damit falsche Eingaben alle durchgegangen werden
        boolean result = true;
        result &= pruefeWochentag(tfMontag);
        result &= pruefeWochentag(tfDienstag);
        result &= pruefeWochentag(tfMittwoch);
        result &= pruefeWochentag(tfDonnerstag);
        result &= pruefeWochentag(tfFreitag);
        result &= pruefeWochentag(tfSamstag);
        result &= pruefeWochentag(tfSonntag);

        // Nicht-numerische Zeichen aus Quick und INR entfernen
        tfQuick.setText(tfQuick.getText().replaceAll("[^0-9^.]", ""));
        tfINR.setText(tfINR.getText().replaceAll("[^0-9^.]", ""));

        return result;
    }

    /**
     * Überprüfung auf in Bemerkung enthaltene Trennzeichen
     * 
     * @return true, wenn die Bemerkung das Trennzeichen "$?" enthält
     */
    private boolean pruefeBemerkung() {
        // "$?" is the field separator of the stored row strings, so a remark containing it would
        // split into extra fields when read back.
        return this.tfBemerkung.getText().contains("$?");
    }

    private boolean pruefeZielwertINR() {
        return true;
    }

    /**
     * Eine Meldung wird dem Benutzer ausgegeben.
     * 
     * @param nachricht
     */
    public void meldung(final String nachricht) {
        // The dialog opens at a fixed point relative to this panel. In status-bar mode the message
        // is shown in bold through HTML and stays until the status text is next replaced.
        if (nachrichtenModus) {
            OkDialog dialog = OkDialog.getInstance(evaClient);
            dialog.showDialog(this, new Point(200, 200), 0, this.getPluginName(), "Benachrichtigung", nachricht);
        } else {
            lStatusbar.setText("<html>&nbsp;<b>" + nachricht + "&nbsp;</b></html>");
        }
    }

    /**
     * Stellt sicher, dass die Daten in der JTable des MarcumarPasses gespeichert werden
     */
    private void ablegen() {
        // Leerung des SchemaFlags
        schemaAngewendet = false;
        if (pruefeEingabeAlleWochentage()) {
            // Validation runs before berechneWochenSumme, so the sum that goes into the new row
            // always comes from values that pruefeInhalt accepted; a remark containing "$?" is
            // rejected even when the numbers are valid.
            if (pruefeInhalt() && !pruefeBemerkung()) {
                berechneWochenSumme();
                fuelleTabelle();
                // Wochentagfelder wieder rot einfärben
                setzeFarbeWochentage(Color.WHITE, new Color(139, 26, 26));
                // Marks unsaved transfer work for close(); with autoTGAblage the same entry is
                // also written to ^MPASSN right away.
                gibtEsNeueDaten = true;
                if (autoTGAblage) {
                    befuelleTemporaerenSpeicher();
                }
                // Runs after fuelleTabelle and befuelleTemporaerenSpeicher, because both read the
                // form fields that are cleared here.
                leereEingabeFelder();
                meldung("Daten abgelegt.");
                // Statuszeile leeren bei erfolgreichem Ablegen der Daten.
                lStatusbar.setText(" ");
                logger.log(Level.INFO, "Es wurden Daten in die Tabelle abgelegt.");
                abgelegt = true;
            } else if (pruefeBemerkung()) {
                meldung("In dem Bemerkungsfeld ist die Kombination \"$?\" nicht erlaubt");
            } else {
                meldung("In einem der Felder wurde ein nicht kompatibler Wert eingetragen.");
            }
        } else {
            if (this.istQuickFakultativ) {
                meldung("Es müssen INR-Wert und alle Tagesfelder ausgefüllt sein.");
            } else {
                meldung("Es müssen Quick-Wert, INR-Wert und alles Tagesfelder ausgefüllt sein.");
            }
        }
    }

    /**
     * Löscht eine Zeile aus der Tabelle
     */
    private void loeschen() {
        // Needs exactly one selected row. Only the dialog answer "2" deletes the row; any other
        // answer, including a cancelled dialog, leaves it.
        if ((tDaten.getSelectedRowCount() == 1) && (tDaten.getSelectedRow() > -1)) {
            String entscheidung = JnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, this.getPluginName(),
                    "Löschen einer Tabellenzeile",
                    "Wollen Sie wirklich die markierte Zeile löschen?", "", false, null);

            if ("2".equals(entscheidung)) {
                // The selection index is in view order, which the date sorter can reorder, so it
                // is converted to the model index before removal.
                tm.removeRow(tDaten.convertRowIndexToModel(tDaten.getSelectedRow()));
                meldung("Die markierte Tabellenzeile wurde gelöscht.");
            } else {
                meldung("Die markierte Tabellenzeile wurde nicht gelöscht.");
            }
        } else {
            meldung("Es muss genau eine Zeile in der Tabelle ausgewählt sein.");
        }
    }

    /**
     * @return int Höhe des Datumswahl-Buttons
     */
    public int holeHoeheDatum() {
        // Current height of the date button in pixels; it is 0 until the panel has been laid out.
        return bDatumWaehlen.getSize().height;
    }
    
    private void datumAusgewaehlt() {
    	MarcumarDateChooser dcDatumsAuswahl = MarcumarDateChooser.getInstance(evaClient);
        // The chooser returns null when cancelled, and the old date then stays. actionPerformed
        // reloads lab values for the date afterwards in both cases.
        Date ausgewaehlt = dcDatumsAuswahl.showDialog(this, new Point(bDatumWaehlen.getLocation()));
        if (ausgewaehlt != null) {
            tfDate.setText(deutschesDatum.format(ausgewaehlt));
        }
    }

    /**
     * Wandelt bestimmte Kommazahlen in Brüche um.
     * 
     * @param wert
     * @return String
     */
    private String wandleInBruch(final String wert) {
        // Input is a "#.###" string using '.'. "1.5" gives "1  1/2", "0.25" gives "1/4", and "2"
        // (no decimal point) is returned unchanged. A zero or empty whole part is dropped, and two
        // spaces separate whole part and fraction.
        final String[] zahlen = wert.split("[.]");
        String umgewandelt;
        if (zahlen.length == 2) {
            if (!zahlen[0].isEmpty() && !zahlen[0].equals("0")) {
                umgewandelt = zahlen[0] + "  "; // Platzhalter
            } else {
                umgewandelt = "";
            }
            // The "16" and "33" prefixes catch three-decimal values such as "0.167" and "0.333".
            // Because "#.###" drops trailing zeros, "2.0" arrives as "2", which has no dot and is
            // returned unchanged.
            if (zahlen[1].equals("1")) {
                umgewandelt = umgewandelt + "1/10";
            } else if (zahlen[1].equals("125")) {
                umgewandelt = umgewandelt + "1/8";
            } else if (zahlen[1].startsWith("16")) {
                umgewandelt = umgewandelt + "1/6";
            } else if (zahlen[1].equals("2")) {
                umgewandelt = umgewandelt + "1/5";
            } else if (zahlen[1].equals("25")) {
                umgewandelt = umgewandelt + "1/4";
            } else if (zahlen[1].equals("3")) {
                umgewandelt = umgewandelt + "3/10";
            } else if (zahlen[1].startsWith("33")) {
                umgewandelt = umgewandelt + "1/3";
            } else if (zahlen[1].equals("4")) {
                umgewandelt = umgewandelt + "2/5";
            } else if (zahlen[1].equals("5")) {
                umgewandelt = umgewandelt + "1/2";
            } else if (zahlen[1].equals("6")) {
                umgewandelt = umgewandelt + "3/5";
            } else if (zahlen[1].equals("7")) {
                umgewandelt = umgewandelt + "7/10";
            } else if (zahlen[1].equals("75")) {
                umgewandelt = umgewandelt + "3/4";
            } else if (zahlen[1].equals("8")) {
                umgewandelt = umgewandelt + "4/5";
            } else if (zahlen[1].equals("9")) {
                umgewandelt = umgewandelt + "9/10";
            } else if (zahlen[1].equals("0")) {
                // nichts
            }

        } else {
            umgewandelt = wert;
        }
        return umgewandelt;
    }

    /**
     * Builds the whole pass as a PDF in memory and returns its bytes. entrysBack limits how many
     * table rows are printed; 0 or a value at least as large as the row count prints all rows. On
     * a DocumentException, MumpsExecuteException or IOException the error is logged and whatever
     * was written so far is returned, which can be an empty array.
     */
    private byte[] erzeugen(int entrysBack) {
        Document marcumarPass = null;
        PdfWriter pdfDrucker = null;
        final ByteArrayOutputStream pdfBytes = new ByteArrayOutputStream(4096);
        try {
            // Both page sizes are rotated to landscape; druckFormat "A5" picks A5 and any other
            // value picks A4.
            marcumarPass = new Document(druckFormat.equals("A5") ? PageSize.A5.rotate() : PageSize.A4.rotate());
            pdfDrucker = PdfWriter.getInstance(marcumarPass, pdfBytes);
            PDFHeaderFooter kopfFusszeileEreignis = new PDFHeaderFooter(druckFormat);
            pdfDrucker.setPageEvent(kopfFusszeileEreignis);
            marcumarPass.open();
            // Einbetten der Schriftsätze:
            FontFactory.defaultEmbedding = true;
            // Kopf der Tabellen:
            Font kopfTabelleSchrift = new Font(FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD, Color.BLACK));
            // Inhalt der Tabelle:
            Font tabellenInhaltSchrift = new Font(FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL, Color.BLACK));
            // Wichtige Zeile, farblich unterlegt:
            Font wichtigeZeile = new Font(FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD, Color.WHITE));
            // Sonstige Zeile:
            Font sonstigeZeile = new Font(FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL, Color.BLACK));
            // Schrift der Paragraphen:
            Font paragraphenSchrift = new Font(FontFactory.getFont(FontFactory.HELVETICA, 18, Font.BOLD, Color.BLACK));

            // Titel setzen:
            Paragraph paraTitel = new Paragraph(new Chunk("Marcumarplan", FontFactory.getFont(FontFactory.HELVETICA, 20, Font.BOLD)));

            // Anpassung an DIN A5
            if (druckFormat.equals("A5")) {
                // For A5 every font shrinks (table fonts from 12 to 8 points, headings from 18 to
                // 14, title from 20 to 18) so that the same thirteen columns fit on the smaller
                // page.
                kopfTabelleSchrift = new Font(FontFactory.getFont(FontFactory.HELVETICA, 8, Font.BOLD, Color.BLACK));
                tabellenInhaltSchrift = new Font(FontFactory.getFont(FontFactory.HELVETICA, 8, Font.NORMAL, Color.BLACK));
                wichtigeZeile = new Font(FontFactory.getFont(FontFactory.HELVETICA, 8, Font.BOLD, Color.WHITE));
                sonstigeZeile = new Font(FontFactory.getFont(FontFactory.HELVETICA, 8, Font.NORMAL, Color.BLACK));
                paragraphenSchrift = new Font(FontFactory.getFont(FontFactory.HELVETICA, 14, Font.BOLD, Color.BLACK));
                paraTitel = new Paragraph(new Chunk("Marcumarplan", FontFactory.getFont(FontFactory.HELVETICA, 18, Font.BOLD)));
            }

            // Leerer Paragraph:
            Paragraph paraSeparator = new Paragraph(new Phrase("\n"));

            paraTitel.setAlignment(Element.ALIGN_CENTER);
            marcumarPass.add(paraTitel);

            // Patientendaten auslesen:
            this.patientGeburtstag = this.deutschesDatum.format(this.patient.getGeburtsdatum());
            this.patientNachname = this.patient.getDataField(EVAPatient.PatientDataFieldName.NACHNAME);
            this.patientVorname = this.patient.getDataField(EVAPatient.PatientDataFieldName.VORNAME);
            this.patientStrasse = this.patient.getDataField(EVAPatient.PatientDataFieldName.STRASSE);
            this.patientPLZOrt = this.patient.getDataField(EVAPatient.PatientDataFieldName.ORT);
            this.patientTelefon = this.patient.getDataField(EVAPatient.PatientDataFieldName.TELEFON);

            // Falls keine Telefonnummer hinterlegt ist, so wird statt dessen
            // die Handynummer eingetragen:
            if (this.patientTelefon.isEmpty()) {
                this.patientTelefon = this.patient.getDataField(EVAPatient.PatientDataFieldName.MOBILTELEFON);
            }
            // Fehlerabfänge
            if (this.patientTelefon.isEmpty()) {
                this.patientTelefon = "keine Angabe";
                meldung("Die Telefonnumer des Patienten fehlt in den Patienteninformationen.");
            }
            if (this.patientPLZOrt.isEmpty()) {
                this.patientPLZOrt = "keine Angabe";
                meldung("Die Postleitzahl und der Ort fehlen in den Patienteninformationen.");
            }
            if (this.patientStrasse.isEmpty()) {
                this.patientStrasse = "keine Angabe";
                meldung("Die Straße und die Hausnummer fehlt in den Patienteninformationen.");
            }

            // INR-Ziel, Medikament, Diagnose
            String zielINR;
            // Empty form fields are printed as "keine Angabe" instead of as blank cells.
            if ("".equals(this.tfZielInr.getText())) {
                zielINR = "keine Angabe";
            } else {
                zielINR = this.tfZielInr.getText();
            }
            String medikament;
            if ("".equals(this.tfMedikament.getText())) {
                medikament = "keine Angabe";
            } else {
                medikament = this.tfMedikament.getText();
            }
            final String diagnose;
            if ("".equals(this.tfDiagnose.getText())) {
                diagnose = "keine Angabe";
            } else {
                diagnose = this.tfDiagnose.getText();
            }

            // Setze Kopf für Drucken aus Patienteninformationen
            final String kopf = "Patient: " + this.patientNachname + ", " + this.patientVorname;
            final Phrase kopfzeile = new Phrase(kopf, tabellenInhaltSchrift);
            // The page-event helper receives the header phrase ("Patient: last name, first name")
            // and is responsible for drawing it; it was registered with the writer before the
            // document was opened.
            kopfFusszeileEreignis.setHeader(kopfzeile);

            // Setze Paragraphenüberschrift: (Patienteninformationen)
            final Paragraph paraPatient = new Paragraph(new Chunk("Patienteninformationen", paragraphenSchrift));
            paraPatient.setAlignment(Element.ALIGN_LEFT);
            marcumarPass.add(paraPatient);
            marcumarPass.add(paraSeparator);

            // Erstelle Tabellenkopf für Daten:
            PdfPCell kopfZeileGeburtstag = new PdfPCell(new Phrase("Geboren am", kopfTabelleSchrift));
            PdfPCell kopfZeileNachname = new PdfPCell(new Phrase("Nachname", kopfTabelleSchrift));
            PdfPCell kopfZeileVorname = new PdfPCell(new Phrase("Vorname", kopfTabelleSchrift));
            PdfPCell kopfZeileStrasse = new PdfPCell(new Phrase("Straße", kopfTabelleSchrift));
            PdfPCell kopfZeilePLZOrt = new PdfPCell(new Phrase("Ort", kopfTabelleSchrift));
            PdfPCell kopfZeileTelefon = new PdfPCell(new Phrase("Telefon", kopfTabelleSchrift));

            // Hintergrund der Spalten:
            kopfZeileGeburtstag.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileNachname.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileVorname.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileStrasse.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeilePLZOrt.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileTelefon.setBackgroundColor(Color.LIGHT_GRAY);

            // Mitte ausrichten
            kopfZeileGeburtstag.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileNachname.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileVorname.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileStrasse.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeilePLZOrt.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileTelefon.setHorizontalAlignment(Element.ALIGN_CENTER);

            // Erstelle nun Tabellendaten aus den Patienteninformationen:
            final PdfPTable tabPatient = new PdfPTable(new float[] { 6, 9, 9, 11, 14, 8 });

            tabPatient.setHorizontalAlignment(Element.ALIGN_LEFT);
            tabPatient.setWidthPercentage(100f);

            tabPatient.addCell(kopfZeileGeburtstag);
            tabPatient.addCell(kopfZeileNachname);
            tabPatient.addCell(kopfZeileVorname);
            tabPatient.addCell(kopfZeileStrasse);
            tabPatient.addCell(kopfZeilePLZOrt);
            tabPatient.addCell(kopfZeileTelefon);
            tabPatient.addCell(new Phrase(this.patientGeburtstag, tabellenInhaltSchrift));
            tabPatient.addCell(new Phrase(this.patientNachname, tabellenInhaltSchrift));
            tabPatient.addCell(new Phrase(this.patientVorname, tabellenInhaltSchrift));
            tabPatient.addCell(new Phrase(this.patientStrasse, tabellenInhaltSchrift));
            tabPatient.addCell(new Phrase(this.patientPLZOrt, tabellenInhaltSchrift));
            tabPatient.addCell(new Phrase(this.patientTelefon, tabellenInhaltSchrift));

            // Erstelle Tabellenkopf für Medikament und Diagnose:
            final PdfPTable tabMediDig = new PdfPTable(new float[] { 33, 33, 33 });

            tabMediDig.setHorizontalAlignment(Element.ALIGN_LEFT);
            tabMediDig.setWidthPercentage(100f);

            PdfPCell kopfZeileZielInr = new PdfPCell(new Phrase("INR-ZIEL", kopfTabelleSchrift));
            PdfPCell kopfZeileMedikament = new PdfPCell(new Phrase("Medikament", kopfTabelleSchrift));
            PdfPCell kopfZeileDiagnose = new PdfPCell(new Phrase("Diagnose", kopfTabelleSchrift));

            // Mitte ausrichten
            kopfZeileZielInr.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileMedikament.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileDiagnose.setHorizontalAlignment(Element.ALIGN_CENTER);

            // Hintergrund der Spalten:
            kopfZeileZielInr.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileMedikament.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileDiagnose.setBackgroundColor(Color.LIGHT_GRAY);

            PdfPCell zielInrZeile = new PdfPCell(new Phrase(zielINR, tabellenInhaltSchrift));
            PdfPCell medikamentZeile = new PdfPCell(new Phrase(medikament, tabellenInhaltSchrift));
            final PdfPCell diagnoseZeile = new PdfPCell(new Phrase(diagnose, tabellenInhaltSchrift));

            // Mitte ausrichten
            zielInrZeile.setHorizontalAlignment(Element.ALIGN_CENTER);
            medikamentZeile.setHorizontalAlignment(Element.ALIGN_CENTER);
            diagnoseZeile.setHorizontalAlignment(Element.ALIGN_CENTER);

            tabMediDig.addCell(kopfZeileZielInr);
            tabMediDig.addCell(kopfZeileMedikament);
            tabMediDig.addCell(kopfZeileDiagnose);

            tabMediDig.addCell(zielInrZeile);
            tabMediDig.addCell(medikamentZeile);
            tabMediDig.addCell(diagnoseZeile);

            marcumarPass.add(tabPatient);
            marcumarPass.add(paraSeparator);
            marcumarPass.add(tabMediDig);
            marcumarPass.add(paraSeparator);

            // Behandelnder Arzt:
            final Paragraph paraArzt = new Paragraph(new Chunk("Arztinformationen", paragraphenSchrift));
            paraArzt.setAlignment(Element.ALIGN_LEFT);
            marcumarPass.add(paraArzt);
            marcumarPass.add(paraSeparator);

            // Daten auslesen:
            final String arztName = evaConnector.executeCommand(uci, "W $G(^PRM(3))");
            final String arztStrasse = evaConnector.executeCommand(uci, "W $G(^PRM(6))");
            final String arztOrt = evaConnector.executeCommand(uci, "W $G(^PRM(5))");
            final String arztPraxis = evaConnector.executeCommand(uci, "W $G(^PRM(4))");
            final String arztTelefon = evaConnector.executeCommand(uci, "W $G(^PRM(7))");

            // Tabellenkopf für Arztdaten:
            PdfPCell kopfZeileArztName = new PdfPCell(new Phrase("Name", kopfTabelleSchrift));
            PdfPCell kopfZeileArztStrasse = new PdfPCell(new Phrase("Straße", kopfTabelleSchrift));
            PdfPCell kopfZeileArztPLZOrt = new PdfPCell(new Phrase("Ort", kopfTabelleSchrift));
            PdfPCell kopfZeileArztPraxis = new PdfPCell(new Phrase("Praxis", kopfTabelleSchrift));
            PdfPCell kopfZeileArztTelefon = new PdfPCell(new Phrase("Telefon", kopfTabelleSchrift));

            // Hintergrund der Spalten:
            kopfZeileArztName.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileArztStrasse.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileArztPLZOrt.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileArztPraxis.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileArztTelefon.setBackgroundColor(Color.LIGHT_GRAY);

            // Mitte ausrichten:
            kopfZeileArztName.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileArztStrasse.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileArztPLZOrt.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileArztPraxis.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileArztTelefon.setHorizontalAlignment(Element.ALIGN_CENTER);

            // Arzttabelle aufbauen:
            final PdfPTable tabArzt = new PdfPTable(new float[] { 19, 19, 19, 25, 18 });

            tabArzt.setHorizontalAlignment(Element.ALIGN_LEFT);
            tabArzt.setWidthPercentage(100f);

            tabArzt.addCell(kopfZeileArztName);
            tabArzt.addCell(kopfZeileArztStrasse);
            tabArzt.addCell(kopfZeileArztPLZOrt);
            tabArzt.addCell(kopfZeileArztPraxis);
            tabArzt.addCell(kopfZeileArztTelefon);

            tabArzt.addCell(new Phrase(arztName, tabellenInhaltSchrift));
            tabArzt.addCell(new Phrase(arztStrasse, tabellenInhaltSchrift));
            tabArzt.addCell(new Phrase(arztOrt, tabellenInhaltSchrift));
            tabArzt.addCell(new Phrase(arztPraxis, tabellenInhaltSchrift));
            tabArzt.addCell(new Phrase(arztTelefon, tabellenInhaltSchrift));

            marcumarPass.add(tabArzt);
            marcumarPass.add(paraSeparator);

            // Marcumartabelle:
            final Paragraph paraMarcumar = new Paragraph(new Chunk("Marcumarplan", paragraphenSchrift));
            paraMarcumar.setAlignment(Element.ALIGN_LEFT);
            marcumarPass.add(paraMarcumar);
            marcumarPass.add(paraSeparator);

            // Kopfzellen Marcumartabelle:
            final PdfPCell kopfZeileDatum = new PdfPCell(new Phrase("Datum", kopfTabelleSchrift));
            final PdfPCell kopfZeileQuick = new PdfPCell(new Phrase("Quick", kopfTabelleSchrift));
            final PdfPCell kopfZeileINR = new PdfPCell(new Phrase("INR", kopfTabelleSchrift));
            final PdfPCell kopfZeileMontag = new PdfPCell(new Phrase("MO", kopfTabelleSchrift));
            final PdfPCell kopfZeileDienstag = new PdfPCell(new Phrase("DI", kopfTabelleSchrift));
            final PdfPCell kopfZeileMittwoch = new PdfPCell(new Phrase("MI", kopfTabelleSchrift));
            final PdfPCell kopfZeileDonnerstag = new PdfPCell(new Phrase("DO", kopfTabelleSchrift));
            final PdfPCell kopfZeileFreitag = new PdfPCell(new Phrase("FR", kopfTabelleSchrift));
            final PdfPCell kopfZeileSamstag = new PdfPCell(new Phrase("SA", kopfTabelleSchrift));
            final PdfPCell kopfZeileSonntag = new PdfPCell(new Phrase("SO", kopfTabelleSchrift));
            final PdfPCell kopfZeileSumme = new PdfPCell(new Phrase("Summe", kopfTabelleSchrift));
            final PdfPCell kopfZeileEinheit = new PdfPCell(new Phrase("Ein.", kopfTabelleSchrift));
            final PdfPCell kopfZeileBemerkung = new PdfPCell(new Phrase("Bem.", kopfTabelleSchrift));

            // Hintergrund der Spalten:
            kopfZeileDatum.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileQuick.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileINR.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileMontag.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileDienstag.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileMittwoch.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileDonnerstag.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileFreitag.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileSamstag.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileSonntag.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileSumme.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileEinheit.setBackgroundColor(Color.LIGHT_GRAY);
            kopfZeileBemerkung.setBackgroundColor(Color.LIGHT_GRAY);

            // Mitte ausrichten:
            kopfZeileDatum.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileQuick.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileINR.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileMontag.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileDienstag.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileMittwoch.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileDonnerstag.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileFreitag.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileSamstag.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileSonntag.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileSumme.setHorizontalAlignment(Element.ALIGN_CENTER);
            kopfZeileEinheit.setHorizontalAlignment(Element.ALIGN_LEFT);
            kopfZeileBemerkung.setHorizontalAlignment(Element.ALIGN_LEFT);

            // Spaltenbreiten der Marcumartabelle
            final PdfPTable tabMarcumar = new PdfPTable(new float[] { 10, 5, 5, 7, 7, 7, 7, 7, 7, 7, 8, 5, 17 });

            // Setze Tabellenbreite
            tabMarcumar.setWidthPercentage(100f);

            // Füge Kopfleiste hinzu
            tabMarcumar.addCell(kopfZeileDatum);
            tabMarcumar.addCell(kopfZeileQuick);
            tabMarcumar.addCell(kopfZeileINR);
            tabMarcumar.addCell(kopfZeileMontag);
            tabMarcumar.addCell(kopfZeileDienstag);
            tabMarcumar.addCell(kopfZeileMittwoch);
            tabMarcumar.addCell(kopfZeileDonnerstag);
            tabMarcumar.addCell(kopfZeileFreitag);
            tabMarcumar.addCell(kopfZeileSamstag);
            tabMarcumar.addCell(kopfZeileSonntag);
            tabMarcumar.addCell(kopfZeileSumme);
            tabMarcumar.addCell(kopfZeileEinheit);
            tabMarcumar.addCell(kopfZeileBemerkung);

            // Vorbereitung für Wochendosis:
            Double summe = 0.0;
            if (pruefeDatenInTabelle()) {
                // The second header row is a single cell spanning all thirteen columns. It reads
                // "Weiter auf nächster Seite" unless only the first page is printed, in which case
                // it is empty.
                final PdfPCell zelleFortsetzung = new PdfPCell(new Phrase(nurErsteSeite ? "" : "Weiter auf nächster Seite", tabellenInhaltSchrift));

                // Formatierung
                zelleFortsetzung.setColspan(13);
                zelleFortsetzung.setHorizontalAlignment(Element.ALIGN_CENTER);

                // Hinzufügen
                tabMarcumar.addCell(zelleFortsetzung);
                // With two header rows and one footer row, iText treats the last header row (the
                // continuation cell) as the footer: the column heads repeat on every page, the
                // continuation line appears at the bottom of each page, and
                // setSkipLastFooter(true) leaves it off the final page.
                tabMarcumar.setSkipFirstHeader(false);
                tabMarcumar.setSkipLastFooter(true);
                tabMarcumar.setHeaderRows(2);
                tabMarcumar.setFooterRows(1);

                // Example: 30 rows and entrysBack 10 print model rows 0 to 9; entrysBack 0 or 40
                // prints all 30.
                final int maxRow = ((entrysBack > 0) && (entrysBack < tm.getRowCount())) ? entrysBack : tm.getRowCount();
                for (int i = 0; i < maxRow; i++) {
                    // Rows are taken in model order, not in the view's sorted order; fuelleTabelle
                    // keeps the model sorted through fuegeSortierteDatenEin, while rows loaded by
                    // holeMarcumarDaten stay in the order of the global's subscripts.
                    final Vector row = tm.getDataVector().elementAt(i);
                    for (int j = 0; j < 3; j++) {
                        // Hole Wert
                        final String wert = row.elementAt(j).toString();
                        final PdfPCell zelle;
                        if (j == 0) {
                            // Model row 0 is printed in white bold on dark grey in the date column
                            // and in the seven day columns; Quick, INR, sum, unit and remark stay
                            // in the normal style.
                            if (i == 0) {
                                zelle = new PdfPCell(new Phrase(wert, wichtigeZeile));
                                // Hintergrund für erste Zeile:
                                zelle.setBackgroundColor(Color.DARK_GRAY);
                            } else {
                                zelle = new PdfPCell(new Phrase(wert, sonstigeZeile));
                            }
                        } else {
                            zelle = new PdfPCell(new Phrase(wert, sonstigeZeile));
                        }
                        // Mitte ausrichten
                        zelle.setHorizontalAlignment(Element.ALIGN_CENTER);
                        // In Tabelle übernehmen:
                        tabMarcumar.addCell(zelle);
                    }
                    for (int j = 3; j < 10; j++) {
                        String wert = row.elementAt(j).toString();
                        try {

                            // The sum is added before formatting, so X and - count as 0 but are
                            // printed as they are.
                            double zahlenWert = getDoubleValue(wert);
                            summe = summe + zahlenWert;
                            if (!("X".equals(wert.toUpperCase())) && (!("-").equals(wert))) {
                                // Auf drei Nachkommastellen runden und als Bruch darstellen
                                wert = new DecimalFormat("#.###").format(zahlenWert).replace(",", ".");
                                wert = wandleInBruch(wert);
                            }
                            final PdfPCell zelle;
                            if (i == 0) {
                                // Zellenformatierung
                                zelle = new PdfPCell(new Phrase(wert, wichtigeZeile));
                                // Hintergrund für erste Zeile:
                                zelle.setBackgroundColor(Color.DARK_GRAY);
                            } else {
                                zelle = new PdfPCell(new Phrase(wert, sonstigeZeile));
                            }
                            // Mitte ausrichten
                            zelle.setHorizontalAlignment(Element.ALIGN_CENTER);
                            // Zelle zu Tabelle hinzufügen
                            tabMarcumar.addCell(zelle);
                        } catch (final NumberFormatException exp) {
                            // Fallback: Wenn aufgrund des Datentyps in einer
                            // Zelle keine Wochendosis gebildet werden kann!
                            logger.log(Level.WARNING, exp.getMessage());
                        }
                    }
                    // Wochendosis:
                    final PdfPCell zellenSumme;
                    // The printed sum is recomputed from the seven day cells of this row instead
                    // of copied from the Summe column, and summe is reset afterwards for the next
                    // row.
                    zellenSumme = new PdfPCell(new Phrase(zahlenFormat.format(summe).replace(",", "."), sonstigeZeile));
                    // zur Nullung
                    summe = 0.0;
                    // Mitte ausrichten:
                    zellenSumme.setHorizontalAlignment(Element.ALIGN_CENTER);
                    tabMarcumar.addCell(zellenSumme);
                    // Definiere letzte zwei Spalten
                    for (int j = 11; j < 13; j++) {
                        String wert = row.elementAt(j).toString();
                        // nur bei Menge wichtig
                        if (wert.equals("Tabletten")) {
                            wert = "Tab.";
                        }
                        final PdfPCell zelle = new PdfPCell(new Phrase(wert, sonstigeZeile));
                        // Links ausrichten
                        zelle.setHorizontalAlignment(Element.ALIGN_LEFT);
                        tabMarcumar.addCell(zelle);
                    }
                }
            }
            // alles zum Dokument hinzufügen
            marcumarPass.add(tabMarcumar);
        } catch (DocumentException | MumpsExecuteException | IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            // Closing the document writes the end of the PDF into pdfBytes, so it must happen
            // before toByteArray; it runs in finally so that the stream is finished on the error
            // path too.
            if (marcumarPass != null) {
                marcumarPass.close();
            }
            if (pdfDrucker != null) {
                pdfDrucker.close();
            }
        }
        return pdfBytes.toByteArray();
    }

    /**
     * Erzeugt den Marcumarpass als PDF und druckt ihn auf dem gewählten Drucker
     */
    private void drucken() {
        // Hole aktuellen Drucker
        final J2Printer14 printer = evaClient.getJ2Printer14();
        // With no printer installed the method stops before the dialog and before any PDF is
        // built.
        if (printer.getAllPrinterNames().length == 0) {
            meldung("Es konnte kein Standarddrucker gefunden werden.");
            logger.log(Level.WARNING, "Es konnte kein Standarddrucker gefunden werden");
            return;
        }
        final PrintRequestAttributeSet druckEigenschaften = new HashPrintRequestAttributeSet();
        //
        // Setzen der Druckeigenschaften
        //
        // Ob A4 oder A5 gewählt wird
        druckEigenschaften.add(druckFormat.equals("A5") ? MediaSizeName.ISO_A5 : MediaSizeName.ISO_A4);
        // Immer im Querformat
        druckEigenschaften.add(OrientationRequested.LANDSCAPE);
        // Immer in Schwarz-Weiß
        druckEigenschaften.add(Chromaticity.MONOCHROME);
        // Randbegrenzung
        druckEigenschaften.add(new MediaPrintableArea(5, 5, 200, 287, MediaPrintableArea.MM));

        druckEigenschaften.add(new Copies(1));
        // Wenn nur die erste Seite gedruckt werden soll
        if (this.nurErsteSeite) {
            // Limits the job to page 1; erzeugen also leaves the continuation text empty in this
            // mode.
            druckEigenschaften.add(new PageRanges(1, 1));
        }
        // Starts at the row count and is passed by reference to the print dialog; whatever value
        // it holds when the dialog returns is read back through get() and decides how many rows
        // erzeugen prints.
        AtomicInteger entrysBack = new AtomicInteger(tm.getRowCount());
        // Auswahl vom Drucker
        final PrintService druckDienst = new MPDruckDialog(evaClient, this, printer, entrysBack).printDialog();
        // Wenn im Druckdialog abgebrochen wurde
        if (druckDienst == null) {
            meldung("Der Druckdialog wurde abgebrochen.");
            logger.log(Level.FINE, "Der Druck-Dialog wurde abgebrochen.");
            return;
        }
        final byte[] pdfBytes = erzeugen(entrysBack.get());
        // Echtes Drucken
        try {
            // An empty array means erzeugen failed, and throwing IOException here sends that case
            // to the general print-error message below.
            if (pdfBytes.length < 1) {
                throw new IOException("Leeres PDF-Dokument");
            }
            try (PDDocument document = Loader.loadPDF(pdfBytes)) {
                final PrinterJob druckAuftrag = PrinterJob.getPrinterJob();
                // The job name depends on the printer name: names containing "eva" followed by
                // "mail" (lower-cased) or "eva" followed by "fax" (case-insensitive) get a name
                // made of client and patient identifiers, and other printers get the plugin name
                // and patient ID.
                if (printer.getPrinter().toLowerCase().matches(".*eva.*mail.*")) {
                    druckAuftrag.setJobName("eva-" + evaClient.getEvaRandomID() + "-" + evaClient.getPatientID() + "-" + this.getPluginName());
                } else if (printer.getPrinter().matches("(?i).*eva.*fax.*")) {
                    druckAuftrag.setJobName("evafax-" + new String(
                            Base64.getEncoder().encode(evaClient.getEVAConnector().getClientID().getBytes(StandardCharsets.UTF_8)),
                            StandardCharsets.UTF_8)
                            + "-" + evaClient.getEIO() + "-" + evaClient.getUCI() + "-" + evaClient.getPatientID());
                } else {
                    druckAuftrag.setJobName(this.getPluginName() + " - " + this.patient.getPatientID());
                }
                druckAuftrag.setPrintService(druckDienst);
                // PDFPageable gives the printer job the pages of the loaded PDFBox document; the
                // try-with-resources block closes that document after print returns or throws.
                druckAuftrag.setPageable(new PDFPageable(document));
                druckAuftrag.print(druckEigenschaften);
                // Erfolgsmeldung
                meldung("Der Pass wurde erfolgreich gedruckt.");
                logger.log(Level.INFO, "Der Pass wurde erfolgreich gedruckt");
            }
        } catch (final PrinterAbortException ex) {
            meldung("Der Druck wurde abgebrochen.");
            logger.log(Level.INFO, "Der Druck wurde abgebrochen");
        } catch (IOException | PrinterException ex) {
            meldung("Beim Druck ist ein Fehler aufgetreten.");
            logger.log(Level.SEVERE, "Beim Druck ist ein Fehler aufgetreten", ex);
        }
    }

    /**
     * Prüft, ob in der Tabelle Datensätze enthalten sind, die beim Drucken gedruckt werden können
     * @return boolean
     */
    private boolean pruefeDatenInTabelle() {
        return (tm.getRowCount() > 0);
    }

    /**
     * Prüft, ob in der Spalte mit den Bemerkungen der Tabelle das normalerweise nicht vorhandene
     * Trennzeichen vorliegt
     */
    private int pruefeTrennzeichenInTabelle() {
        // Returns the model index of the first row whose remark (column 12) contains "$?", or -1,
        // and sets trennzeichenInTabelle to match as a side effect.
        trennzeichenInTabelle = false;
        int rowIndex = -1;
        for (int row = 0; row < tm.getRowCount(); row++) {
            if (tm.getValueAt(row, 12).toString().contains("$?")) { // 12 = Bemerkung
                rowIndex = row;
                trennzeichenInTabelle = true;
                break;
            }
        }
        return rowIndex;
    }

    /**
     * Löscht das normalerweise nicht vorhandene Trennzeichen "$?"
     * aus einem Eintrag der Tabelle
     */
    private void repariereTabellenEintrag(int rowIndex) {
        Object value = tDaten.getModel().getValueAt(rowIndex, 12);
        // replace removes every "$?" in the remark, so "a$?b$?c" becomes "abc". setValueAt then
        // fires a nested tableChanged, which is why the listener checks trennzeichenInTabelle
        // first.
        Object newValue = value.toString().replace("$?", "");
        tDaten.getModel().setValueAt(newValue, rowIndex, 12);
    }

    /**
     * Cleans Table
     */
    private void clearTable() {
        // Covers model columns 0 to 10 (date, Quick, INR, the seven days and the sum). Only
        // digits, '.', '^', 'X' and '-' survive, so "2.5 Tab" becomes "2.5"; the date form
        // dd.MM.yyyy passes unchanged.
        for (int row = 0; row < tm.getRowCount(); row++) {
            // Columns with values and no Text
            for (int col = 0; col < 11; col++) {
                String oldValue = tDaten.getModel().getValueAt(row, col).toString();
                String newValue = oldValue.replaceAll("[^0-9^.X-]", "");
                // Only replace if different
                if (!oldValue.equals(newValue)) {
                    tDaten.getModel().setValueAt(newValue, row, col);
                }
            }
        }
    }

    /**
     * Fügt Tabellendaten der Tabelle hinzu
     * 
     * @param tabellenZeile
     */
    private void schreibeInTabelle(final String tabellenZeile) {
        if (!tabellenZeile.isEmpty()) {
            final Vector<String> neueZeile = new Vector<String>(12);
            // "$" and "?" are regex metacharacters, so both are escaped to split on the literal
            // separator "$?". Column 11 must exist in the stored string, because it is read
            // without a length check.
            final String[] inhalt = tabellenZeile.split("\\$\\?");
            if (inhalt[11].equals("Tab.")) {
                // Stored rows may carry the short form "Tab.", and it is turned back into
                // "Tabletten" so the unit matches an item of the table's combo editor.
                inhalt[11] = "Tabletten";
            }
            neueZeile.addAll(Arrays.asList(inhalt));
            tm.addRow(neueZeile);
            logger.log(Level.FINEST, "Zeile in Tabelle überführt.");
        }
    }

    /**
     * Konfigurationsmethode, ob der Benutzer über das Modal Fenster oder die
     * Statuszeile über Fehler und Tips informiert wird.
     */
    private void holeNachrichtenmodus() {
        try {
            // $D returns "1" for a node with a value and no children. Only then is the value read,
            // and "J" selects dialogs; any other value selects the status bar. When the node is
            // missing, nachrichtenModus keeps its default false.
            String anweisung = "W $D(^PRM(" + '"' + "MPASS" + '"' + "," + '"' + "FEHLER" + '"' + "))";
            String zustand = evaConnector.executeCommand(uci, anweisung);
            if (zustand.equals("1")) {
                anweisung = "W $G(^PRM(" + '"' + "MPASS" + '"' + "," + '"' + "FEHLER" + '"' + "))";
                zustand = evaConnector.executeCommand(uci, anweisung);
                if (zustand.equals("J")) {
                    nachrichtenModus = true;
                    logger.log(Level.INFO, "Nachrichtenmodus mittels Dialogen gesetzt.");
                } else {
                    nachrichtenModus = false;
                    logger.log(Level.INFO, "Nachrichtenmodus über Statuszeile gesetzt.");
                }
            } else { // Statuszeile als Default
                lStatusbar.setText("Kein Wert für Nachrichtenmodus gesetzt. Defaultmodus.");
                logger.log(Level.INFO, "Kein Wert für Nachrichtenmodus gesetzt. Defaultmodus!");
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }
    
    /**
     * Speichert das gewählte Druckformat in der Klassenvariable
     */
    private void holeDruckFormat() {
        try {
            // "J" in either case selects A5; any other value selects A4. When the call fails,
            // druckFormat keeps its current value, which starts as "A4".
            druckFormat = Objects.equals(evaConnector.executeCommand(uci, "W $G(^PRM(" + '"' + "MPASS" + '"' + "," + '"' + "FORMAT" + '"' + "))")
                    .toUpperCase(), "J")
                    ? "A5" : "A4";
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Konfigurationsmethode, ob das Feld QUICK verpflichtend ist oder nicht.
     */
    private void holeWichtigkeitQuickFeld() {
        try {
            // If the node exists, an empty value makes Quick optional and any non-empty value
            // makes it required; if it is missing, Quick is required. When the call fails, the
            // initial value true (optional) stays.
            String anweisung = "W $D(^PRM(" + '"' + "MPASS" + '"' + "," + '"' + "QUICK" + '"' + "))";
            String zustand = evaConnector.executeCommand(uci, anweisung);
            if (zustand.equals("1")) {
                anweisung = "W $G(^PRM(" + '"' + "MPASS" + '"' + "," + '"' + "QUICK" + '"' + "))";
                zustand = evaConnector.executeCommand(uci, anweisung);
                if (zustand.isEmpty()) {
                    istQuickFakultativ = true;
                } else {
                    istQuickFakultativ = false;
                }
            } else {
                istQuickFakultativ = false;
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Liest, ob der INR-Wert fakultativ ist
     */
    private void holeINRFakultativ() {
        // Inr als fakultativ?
        try {
            // The flag changes only when the node exists, and then only the exact value "J" makes
            // INR optional; otherwise it keeps its default false, so INR is required.
            String anweisung = "W $D(^PRM(" + '"' + "MPASS" + '"' + "," + '"' + "INRFAK" + '"' + "))";
            String zustand = evaConnector.executeCommand(uci, anweisung);
            if (zustand.equals("1")) {
                anweisung = "W $G(^PRM(" + '"' + "MPASS" + '"' + "," + '"' + "INRFAK" + '"' + "))";
                zustand = evaConnector.executeCommand(uci, anweisung);
                istINRFakultativ = zustand.equals("J");
            } // keine Änderung
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }

    }

    /**
     * Konfigurationsmethode, ob die Daten automatisch in der Textgruppe abgelegt werden
     * oder die Speicherung den Benutzer fragen soll
     */
    private void holeAutomatischTGAblegen() {
        try {
            // Only an exact "J" turns automatic filing on; an empty or missing value, or a failed
            // call, leaves it off.
            autoTGAblage = Objects.equals("J", evaConnector.executeCommand(uci, "W $G(^PRM(\"MPASS\",\"AUTO\"))"));
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Konfigurationsmethode, ob der Marcumarpass immer mit einer Seite zu drucken ist
     * oder immer mit allen gefüllten Seiten zu drucken ist
     */
    private void holeNurErsteSeiteDrucken() {
        try {
            // Only an exact "J" limits printing to page 1; drucken adds a PageRanges attribute and
            // erzeugen leaves the continuation text empty.
            nurErsteSeite = Objects.equals("J", evaConnector.executeCommand(uci, "W $G(^PRM(\"MPASS\",\"ONLYFP\"))"));
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Prüft die Konsistenz der Textgruppe
     * 
     * @param textgruppe
     * @return boolean
     */
    private boolean pruefeTextgruppe(final String textgruppe) {
        boolean rueckgabe = false;
        if (!textgruppe.isEmpty()) {
            try {
                // The group name is inserted into the subscript as it is. $D values "1" and "11"
                // both mean the node holds a value (with or without children); "10", which has
                // children only, is rejected. The name is accepted only when that value is
                // non-empty.
                String anweisung = "W $D(^PRM(" + '"' + "TG" + '"' + "," + '"' + textgruppe + '"' + "))";
                String zustand = evaConnector.executeCommand(uci, anweisung);
                if (zustand.equals("1") || zustand.equals("11")) {
                    anweisung = "W $G(^PRM(" + '"' + "TG" + '"' + "," + '"' + textgruppe + '"' + "))";
                    zustand = evaConnector.executeCommand(uci, anweisung);
                    if (!zustand.isEmpty()) {
                        rueckgabe = true;
                        logger.log(Level.INFO, String.format("Es wird die Textgruppe %s (%s) verwendet.", zustand, textgruppe));
                    }
                }
            } catch (final RemoteException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            } catch (final MumpsExecuteException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
        return rueckgabe;
    }

    /**
     * Konfigurationsmethode, ob die Textgruppe gesetzt ist
     */
    private void holeTextgruppe() {
        try {
            // this.textgruppe is assigned only after pruefeTextgruppe accepted the name; in every
            // other case it stays null and a message explains why rows cannot go into the case
            // file.
            final String anweisung = "W $D(^PRM(" + '"' + "MPASS" + '"' + "," + '"' + "TG" + '"' + "))";
            final String zustand = evaConnector.executeCommand(uci, anweisung);
            if (zustand.equals("1") || zustand.equals("11")) {
                final String anweisungGet = "W $G(^PRM(" + '"' + "MPASS" + '"' + "," + '"' + "TG" + '"' + "))";
                final String ret = evaConnector.executeCommand(uci, anweisungGet);
                if (!"".equals(ret)) {
                    if (pruefeTextgruppe(ret)) {
                        this.textgruppe = ret;
                    } else {
                        meldung("Es wurde erkannt, dass die Textgruppe bisher nicht bekannt ist. Wenn Sie diese Textgruppe dennoch verwenden wollen, tragen Sie diese nach.");
                    }
                } else {
                    meldung("Es wurde eine leere Textgruppe hinterlegt. Tabellendaten werden deshalb nicht in die Fallakte übernommen.");
                }
            } else {
                meldung("Es wurde keine Textgruppe hinterlegt. Tabellendaten werden damit nicht in die Fallakte übernommen!");
            }
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        } catch (MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Holt die Daten aus ^MPASS und trägt sie in die Tabelle des
     * MarcumarPasses ein.
     */
    private void holeMarcumarDaten() {
        try {
            String index = "";
            do {
                // $O with an empty subscript returns the first subscript under ^MPASS(patientID),
                // and each later call returns the next one; an empty result means there are no
                // more, which ends the loop.
                final String anweisungOrder = "W $O(^MPASS(" + this.patientID + "," + '"' + index + '"' + "))";
                index = evaConnector.executeCommand(uci, anweisungOrder);
                // ZIELINR, MEDIKAMENT and DIAGNOSE are single values that save stores under the
                // same patient node, so they are skipped here and read by holeMPASSWert instead.
                if (!"".equals(index) && !"ZIELINR".equals(index) && !"MEDIKAMENT".equals(index) && !"DIAGNOSE".equals(index)) {
                    final String anweisungZeile = "W $G(^MPASS(" + this.patientID + "," + '"' + index + '"' + "))";
                    final String tabellenZeile = evaConnector.executeCommand(uci, anweisungZeile);
                    this.schreibeInTabelle(tabellenZeile);
                }
            } while (!"".equals(index));
        } catch (final RemoteException e) {
            logger.log(Level.SEVERE, "Verbindung gestört");
        } catch (final MumpsExecuteException e) {
            logger.log(Level.SEVERE, "Syntaxfehler in MUMPS-Anweisung");
        }
    }

    /**
     * Holt einen einzelnen Wert aus ^MPASS
     */
    private void holeMPASSWert(final String parameter) {
        try {
            // A node holding a single blank is treated as unset and leaves the field empty. The
            // parameter name decides which of the three form fields receives the value.
            String anweisung = "W $D(^MPASS(" + '"' + this.patientID + '"' + "," + '"' + parameter + '"' + "))";
            String ergebnis = evaConnector.executeCommand(uci, anweisung);
            if (ergebnis.equals("1")) {
                anweisung = "W $G(^MPASS(" + '"' + this.patientID + '"' + "," + '"' + parameter + '"' + "))";
                ergebnis = evaConnector.executeCommand(uci, anweisung);
                if (!ergebnis.equals(" ")) {
                    if (parameter.equals("ZIELINR")) {
                        this.tfZielInr.setText(ergebnis);
                    }
                    if (parameter.equals("MEDIKAMENT")) {
                        this.tfMedikament.setText(ergebnis);
                        if (this.tfMedikament.getText().length() >= 1) {
                            // Setzt den Cursor hinter das erste Zeichen
                            this.tfMedikament.setCaretPosition(1);
                        }
                    }
                    if (parameter.equals("DIAGNOSE")) {
                        this.tfDiagnose.setText(ergebnis);
                        if (this.tfDiagnose.getText().length() >= 1) {
                            this.tfDiagnose.setCaretPosition(1);
                        } // Setzt den Cursor hinter das erste Zeichen
                    }
                }
            }
        } catch (final RemoteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        } catch (final MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Führt eine Schreibanweisung für die Marcumardaten aus
     */
    private void schreibeMarcumarDaten(final String anweisung) {
        // An empty command is skipped; failures are only logged, so save goes on with the next row
        // even when one write fails.
        if (!anweisung.isEmpty()) {
            try {
                evaConnector.executeCommand(uci, anweisung);
            } catch (final RemoteException e) {
                logger.log(Level.SEVERE, "Verbindung gestört");
            } catch (final MumpsExecuteException e) {
                logger.log(Level.SEVERE, "Fehler beim Ausführen von " + anweisung, e);
            }
        }
    }

    /**
     * Prüft, ob die MPASS-Parameter für Quick und INR vorhanden sind
     * @return boolean
     */
    private boolean pruefeMPASSParameter() {
        boolean rueckgabewert = false;
        try {
            final String anweisungQuick = "W $D(^PRM(" + '"' + "MPASS" + '"' + "," + '"' + "QUICK" + '"' + "))";
            final String anweisungInr = "W $D(^PRM(" + '"' + "MPASS" + '"' + "," + '"' + "INR" + '"' + "))";
            final String quick = evaConnector.executeCommand(uci, anweisungQuick);
            final String inr = evaConnector.executeCommand(uci, anweisungInr);
            // Both nodes have to exist with a value and no children ($D "1"); otherwise
            // kopiereSpaltenBezeichnung does nothing.
            if (inr.equals("1") && quick.equals("1")) {
                rueckgabewert = true;
            }
        } catch (final MumpsExecuteException | RemoteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        return rueckgabewert;
    }

    /**
     * prüfen, ob sich die Parameter, die für Quick und INR zuständig sind,
     * geändert haben.
     */
    private boolean pruefeMARCPParameter(final String[] mpass) {
        boolean rueckgabewert = false;
        try {
            // An empty Quick name becomes a single blank, because standard MUMPS does not allow an
            // empty string as a global subscript. The change is made in the caller's array, so
            // later reads of mpass[0] see the blank too.
            if (mpass[0].isEmpty()) {
                mpass[0] = " ";
            }
            String quick = evaConnector.executeCommand(uci, "W $D(^MARCP(" + '"' + mpass[0] + '"' + "))");
            final String inr = evaConnector.executeCommand(uci, "W $D(^MARCP(" + '"' + mpass[1] + '"' + "))");
            // Prüft und vergleicht Paramaterwerte
            if (mpass[0].equals(" ") && inr.equals("1")) {
                rueckgabewert = true;
            }
            if (quick.equals("1") && inr.equals("1")) {
                quick = evaConnector.executeCommand(uci, "W $G(^MARCP(" + '"' + mpass[0] + '"' + "))");
                final String abgleichInr = evaConnector.executeCommand(uci, "W $G(^MARCP(" + '"' + mpass[1] + '"' + "))");
                if (!quick.isEmpty() && !abgleichInr.isEmpty()) {
                    rueckgabewert = true;
                }
            }
        } catch (final MumpsExecuteException | RemoteException e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return rueckgabewert;
    }

    /**
     * Holt die Spalten der Laborparameter aus ^MARCP
     */
    private String[] holeMARCPParameter(final String[] mpass) {
        final String[] parameter = new String[2];
        try {
            // Also writes the blank into the caller's array. If a call throws, the matching entry
            // stays null, and holeLabordaten would then fail on isEmpty, outside its own catch.
            if (mpass[0].isEmpty()) {
                mpass[0] = " ";
            }
            parameter[0] = evaConnector.executeCommand(uci, "W $G(^MARCP(" + '"' + mpass[0] + '"' + "))");
            parameter[1] = evaConnector.executeCommand(uci, "W $G(^MARCP(" + '"' + mpass[1] + '"' + "))");
        } catch (final MumpsExecuteException | RemoteException e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return parameter;
    }

    /**
     * Holt die MPASS-Parameterwerte aus ^PRM
     */
    private String[] holeMPASSParameter() {
        final String[] parameter = new String[2];
        try {
            parameter[0] = evaConnector.executeCommand(uci, "W $G(^PRM(" + '"' + "MPASS" + '"' + "," + '"' + "QUICK" + '"' + "))");
            final String inr = evaConnector.executeCommand(uci, "W $G(^PRM(" + '"' + "MPASS" + '"' + "," + '"' + "INR" + '"' + "))");
            // A missing INR parameter becomes " " so it can serve as a subscript. The warning is
            // shown at most once per panel, tracked by parameterMeldung.
            if (inr.isEmpty()) {
                parameter[1] = " ";
                if (!parameterMeldung) {
                    meldung("Die MarcumarPass-Parameter wurden noch nicht eingestellt. Bitte einstellen!");
                    logger.log(Level.WARNING, "Die MarcumarPass-Parameter wurden noch nicht eingestellt.");
                    parameterMeldung = true;
                }
            } else {
                parameter[1] = inr;
            }
        } catch (final MumpsExecuteException | RemoteException e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return parameter;
    }

    /**
     * Herauslesen der Spalte, in der der Laborwert in der Global ^LABORPRM("BEZ", #) steht.
     * 
     * @param mpara
     * @return spalte
     */
    private String holeSpalteLaboreintrag(final String mpara) {
        String spalte = "";
        try {
            String index = "";
            do {
                // Goes through every subscript of ^LABORPRM("BEZ") and compares its label with
                // mpara, ignoring case; the loop does not stop at a match, so with duplicate
                // labels the last matching subscript is returned. With no match the result is "".
                final String anweisungLaborDatum = "W $O(^LABORPRM(" + '"' + "BEZ" + '"' + "," + '"' + index + '"' + "))";
                index = evaConnector.executeCommand(uci, anweisungLaborDatum);
                if (!"".equals(index)) {
                    final String anweisungBezeichnung = "W $G(^LABORPRM(" + '"' + "BEZ" + '"' + "," + '"' + index + '"' + "))";
                    final String bezeichnung = evaConnector.executeCommand(uci, anweisungBezeichnung);
                    // Groß- und Kleinschreibung ignorieren
                    if (bezeichnung.toUpperCase().equals(mpara.toUpperCase())) {
                        spalte = index;
                    }
                }
            } while (!"".equals(index));
        } catch (final RemoteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        } catch (final MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        return spalte;
    }

    /**
     * Speichert die Spaltenbezeichnungen aus MPASS
     * 
     * @param mpara
     * @param spalte
     */
    private void speichereSpaltenBezeichnung(final String mpara, final String spalte) {
        final String anweisungSpeichern = "S ^MARCP(" + '"' + mpara + '"' + ")=" + '"' + spalte + '"';
        // The write is skipped only when both name and column are empty; a name with an empty
        // column is still stored.
        if (!mpara.isEmpty() || !spalte.isEmpty()) {
            try {
                evaConnector.executeCommand(uci, anweisungSpeichern);
            } catch (final RemoteException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            } catch (final MumpsExecuteException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }

    private void loescheGlobal(final String global) {
        try {
            // K without subscripts removes the whole global with all its nodes, for every patient,
            // not just one entry.
            evaConnector.executeCommand(uci, "K " + global);
            logger.log(Level.INFO, String.format("Die Global %s wurde gekillt.", global));
        } catch (final RemoteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        } catch (final MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Kopiert die Spaltenbezeichnungen aus ^LABORPRM und überträgt sie in ^MARCP
     */
    private void kopiereSpaltenBezeichnung() {
        // Rebuilds ^MARCP from nothing: the old mapping is killed and every current parameter name
        // from ^PRM is looked up again in ^LABORPRM.
        if (pruefeMPASSParameter()) {
            loescheGlobal("^MARCP");
            final String[] mParameter = holeMPASSParameter();
            for (final String mPara : mParameter) {
                final String spalte = holeSpalteLaboreintrag(mPara);
                speichereSpaltenBezeichnung(mPara, spalte);
            }
        }
    }

    /**
     * Prüfe ob Aenderungen an den Marcumar Parametern
     */
    private void pruefeAenderungMarcumarParameter() {
        // Checks the mapping, rebuilds it once if the check fails, and warns only if the second
        // check also fails.
        final String[] mpassParameter = holeMPASSParameter();
        if (!pruefeMARCPParameter(mpassParameter)) {
            kopiereSpaltenBezeichnung();
            if (!pruefeMARCPParameter(mpassParameter)) {
                meldung("Beim Abgleich mit den Laborparametern trat ein Fehler auf, bitte prüfen.");
                logger.log(Level.WARNING, "Beim Abgleich mit den Laborparametern trat ein Fehler auf.");
            }
        }
    }

    /**
     * Formatiere Laborwert (Wird hier verwendet um INR-Wert aus Laborbefund zu extrahieren.
     * @param merkmal
     * @return formatierter Laborwert
     */
    String formatiereLabordaten(String merkmal) {
        String laborwert = "";
        // Extrahiere INR-Wert
        final String[] laborwertmitnormwert = merkmal.split("\\$&");
        if ((laborwertmitnormwert != null) && (laborwertmitnormwert.length >= 1) && (laborwertmitnormwert[0] != null)) {
            laborwert = laborwertmitnormwert[0].trim();
        }
        return laborwert;
    }

    /**
     * Erstellt ein Datum im Format YYMMDD
     * @return konvertiertes Datum für Global LABOR
     */
    private String konvertiereMDatum() {
        final String datum = this.tfDate.getText();
        final String[] datumsFelder = datum.split("\\.");
        // From dd.MM.yyyy keeps the last two digits of the year (substring 2 to 4) and builds
        // yyMMdd, the date subscript of ^LABOR.
        return (datumsFelder[2].substring(2, 4)) + (datumsFelder[1]) + (datumsFelder[0]);
    }

    /**
     * Holt die Labordaten aus der Global ^LABOR
     */
    private void holeLabordaten() {
        try {
            final String[] parameter = holeMARCPParameter(holeMPASSParameter());
            String datum = konvertiereMDatum();
            if (parameter[0].isEmpty()) {
                parameter[0] = " ";
            }
            if (parameter[1].isEmpty()) {
                parameter[1] = " ";
            }
            // Reads ^LABOR(patient, yyMMdd, column), where the column comes from ^MARCP for each
            // configured parameter name; a blank column name reads a node that usually does not
            // exist, and $G then returns "".
            final String anweisungQuick = "W $G(^LABOR(" + this.patientID + "," + datum + "," + '"' + parameter[0] + '"' + "))";
            final String anweisungINR = "W $G(^LABOR(" + this.patientID + "," + datum + "," + '"' + parameter[1] + '"' + "))";
            String quick = evaConnector.executeCommand(uci, anweisungQuick);
            String inr = evaConnector.executeCommand(uci, anweisungINR);
            quick = formatiereLabordaten(quick);
            inr = formatiereLabordaten(inr);
            // Both fields are cleared first, so values from the previously chosen date do not stay
            // when the new date has none.
            this.tfQuick.setText("");
            this.tfINR.setText("");
            // A missing Quick value is reported only when Quick is required. A missing INR value
            // is not reported when no INR column is configured, and in that case the else branch
            // writes the empty value into the field.
            if (quick.isEmpty()) {
                datum = tfDate.getText();
                if (!this.istQuickFakultativ) {
                    // Ausgabe in Statuszeile
                    meldung("Es ist kein Quick-Wert für den " + datum + " vorhanden.");
                    logger.log(Level.INFO, String.format("Der %s verfügt über keinen Laborwert für QUICK.", datum));
                }
            } else {
                tfQuick.setText(quick);
            }
            if (inr.isEmpty() && !parameter[1].equals(" ")) {
                // Ausgabe in Statuszeile
                datum = tfDate.getText();
                meldung("Es ist kein INR-Wert für den " + datum + " vorhanden.");
                logger.log(Level.INFO, String.format("Der %s verfügt über keinen Laborwert für INR.", datum));
            } else {
                tfINR.setText(inr);
            }
        } catch (final RemoteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        } catch (final MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Füllt die Labordaten in die Felder
     */
    private void fuelleAusLabordaten() {
        // Prüfe Parameter
        pruefeAenderungMarcumarParameter();
        // Hole und trage ein
        holeLabordaten();
    }

    /**
     * Berechnet die Leerschritte zwischen den Wörtern basierend auf der Länge des Wortes und der Spaltenbreite der
     * Kopfleiste
     * 
     * @param eintrag
     * @param kopfEintrag
     * @return String
     */
    private String berechneLeerschritte(final String eintrag, final String kopfEintrag) {
        // Pads a value to the width of its header label: "2.5" under "Quick " (6 characters) gets
        // 3 spaces, and a value longer than its label gets none.
        StringBuilder leerschritte = new StringBuilder();
        for (int i = 0; i < (kopfEintrag.length() - eintrag.length()); i++) {
            leerschritte.append(" ");
        }
        return leerschritte.toString();
    }

    /**
     * Holt den Typ der Textgruppenspeicherung.
     * S (Standard) - Verteilung auf mehrere Zeilen
     * sonst (Kompakt) - Alle Informationen auf einer Zeile
     */
    private void holeTextgruppenEinfuegungsTyp() {
        try {
            // Upper-cased, so a stored "s" also selects the one-line-per-field layout; on failure
            // the field keeps its previous value, which starts as null and so selects the compact
            // layout.
            textgruppenEinfuegeTyp = evaConnector.executeCommand(uci, "W $G(^PRM(\"MPASS\",\"INSERT\"))").toUpperCase();
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Holt die Daten aus dem temporären Speicher ^MPASSN
     * 
     * @return array of string
     */
    private String[] holeDatenAusTemp() {
        try {
            final String anweisung = "D GETDATA^MPASSP";
            // The server routine GETDATA^MPASSP returns all temporary entries joined by "&". An
            // empty result or a failure yields one empty entry instead of an empty array.
            final String ergebnis = evaConnector.executeCommand(uci, anweisung);
            if (!ergebnis.isEmpty()) {
                return ergebnis.split("&");
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        return new String[] { "" };
    }

    /**
     * Zerlegt die temporären Einträge anhand des Trennzeichens "$?" in Zeilen
     * für erstelleTextgruppenEintrag
     * 
     * @param basis
     * @return Vector aus Zeilen
     */
    private Vector<Vector<String>> normalisiereTemporaereDaten(final String[] basis) {
        Vector<Vector<String>> normalisierteZeilen = new Vector<Vector<String>>();
        for (String eintrag : basis) {
            // Each entry is split on the literal "$?"; close() expects index 0 of each entry to be
            // a dd.MM.yyyy date followed by the same fields as a table row.
            final String[] zeile = eintrag.split("\\$\\?");
            Vector<String> normalisierteZeile = new Vector<String>();
            normalisierteZeile.addAll(Arrays.asList(zeile));
            normalisierteZeilen.add(normalisierteZeile);
        }
        return normalisierteZeilen;

    }

    /**
     * Erstellt für den Kopf der Textgruppe die formatierte Linie
     * 
     * @param eintrag
     * @return String[]
     */
    private String[] erstelleTextgruppenEintrag(final Vector eintrag) {
        final StringBuilder kopfZeile = new StringBuilder();

        String ergebnis = "";

        // Twelve labels, each six characters wide, one for every field after the date;
        // berechneLeerschritte pads each value to the width of its label so values line up under
        // the header.
        final String[] kopfZeilenFeld = { "Quick ", "INR   ", "Mo    ", "Di    ", "Mi    ", "Do    ", "Fr    ", "Sa    ", "So    ", "Summe ",
                "Ein.  ", "Bem.  " };
        for (final String feld : kopfZeilenFeld) {
            kopfZeile.append(feld);
        }
        // Abfangen des Datums
        for (int i = 1; i < eintrag.size(); i++) {
            // The unit is changed in the vector that was passed in, so a row taken from the table
            // model shows "Tab." afterwards.
            if (((String) eintrag.get(11)).equals("Tabletten")) {
                eintrag.set(11, "Tab.");
            }
            // Fehlerbereinigung, falls sich die JTable zeilenweise auf 14 Dimensionen ausweitet
            if (i <= 12) {

                // Field i goes under label i-1. Example: Quick "25" becomes "25" plus 4 spaces,
                // and INR "2.5" becomes "2.5" plus 3 spaces, so the line reads "25    2.5   ...".
                ergebnis = ergebnis + eintrag.get(i) + berechneLeerschritte((String) eintrag.get(i), kopfZeilenFeld[i - 1]);
            }
        }
        return new String[] { kopfZeile.toString(), ergebnis };
    }

    /**
     * Erstellt die Eintragszeile für die Textgruppe
     * @param index int: als Spaltenindex
     * @param eintrag Vector: Zeile der Datentabelle MPASS
     * @return String
     */
    private String erstelleTextgruppenEintrag(int index, final Vector eintrag) {
        final String[] kopfZeilenFeld = { "Quick      ", "INR        ", "Mo         ", "Di         ", "Mi         ", "Do         ",
                "Fr         ", "Sa         ", "So         ", "Summe      ", "Einheiten  ", "Bemerkung  " };
        // One line per field: index 1 gives "Quick      25" for a Quick value of 25, and index 12
        // gives the remark after "Bemerkung  ". The caller limits index to the range 1 to 12.
        return kopfZeilenFeld[index - 1] + (String) eintrag.get(index);
    }

    /**
     * Setzt Vorder- und Hintergrundfarbe eines Wochentagfelds
     */
    private void setzeFarbeWochentag(final JTextField tfWochentag, final Color vFarbe, final Color hFarbe) {
        tfWochentag.setForeground(vFarbe);
        tfWochentag.setBackground(hFarbe);
    }

    private void setzeFarbeWochentage(final Color vFarbe, final Color hFarbe) {
        setzeFarbeWochentag(this.tfMontag, vFarbe, hFarbe);
        setzeFarbeWochentag(this.tfDienstag, vFarbe, hFarbe);
        setzeFarbeWochentag(this.tfMittwoch, vFarbe, hFarbe);
        setzeFarbeWochentag(this.tfDonnerstag, vFarbe, hFarbe);
        setzeFarbeWochentag(this.tfFreitag, vFarbe, hFarbe);
        setzeFarbeWochentag(this.tfSamstag, vFarbe, hFarbe);
        setzeFarbeWochentag(this.tfSonntag, vFarbe, hFarbe);
    }

    /**
     * @return PopupMenu für Quick- und INR-Werte
     */
    private JPopupMenu erstellePopupMenu(HashMap<Long, Double> letzteTage, final int modus) {
        int mode = modus;
        JPopupMenu kontext = new JPopupMenu();
        if (letzteTage.isEmpty()) {
            final JMenuItem eintrag = new JMenuItem("Keine Daten gefunden");
            kontext.add(eintrag);
        } else {
            // Copies the keys into a TreeSet to sort them in ascending order, then moves them one
            // by one into vKeys; the loop below reads vKeys backwards, so the newest values are
            // listed first.
            final SortedSet<Long> keys = new TreeSet<Long>(letzteTage.keySet());
            Vector<Long> vKeys = new Vector<Long>();
            final int ende = keys.size();
            for (int i = 0; i < ende; i++) {
                long key = keys.first();
                if (keys.remove(key)) {
                    vKeys.add(key);
                }
            }
            for (int i = vKeys.size() - 1; i >= 0; i--) {
                // Keys are used as milliseconds since the epoch for the Date shown in the menu.
                final Date date = new Date(vKeys.elementAt(i));
                final Double laborWert = letzteTage.get(vKeys.elementAt(i));
                final String laborWertZK = laborWert.toString();
                // Shows the date followed by the value right-aligned in a 20-character field.
                final JMenuItem menuEintrag = new JMenuItem(String.format("%s%20s" + "\n", deutschesDatum.format(date), laborWertZK));
                menuEintrag.addActionListener(new AbstractAction() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // Mode 1 writes the chosen value into Quick and mode 2 into INR; the value
                        // is the Double's toString form, such as "1.2".
                        if (mode == 1) {
                            tfQuick.setText(laborWertZK);
                        }
                        if (mode == 2) {
                            tfINR.setText(laborWertZK);
                        }
                    }
                });
                kontext.add(menuEintrag);
            }
        }
        return kontext;
    }

    /**
     * Holt die letzten Laborwerte für Quick (modus 1) oder INR (modus 2)
     * 
     * @param modus
     * @return HashMap
     */
    private HashMap<Long, Double> holeLaborwerteXTage(final int modus) {
        final HashMap<Long, Double> rueckgabe = new HashMap<Long, Double>();
        // Only modes 1 (Quick) and 2 (INR) are queried; any other mode returns an empty map
        // without a server call.
        if ((modus != 1) && (modus != 2)) {
            return rueckgabe;
        }
        try {
            final String anweisung = String.format("W $$GETLDAT^MPASSP(%d,%d)", this.patientID, modus);
            final String ergebnis = evaConnector.executeCommand(uci, anweisung);
            if (!ergebnis.isEmpty()) {
                // Expects items like "(1000;1,2)" separated by "#": the parentheses are removed,
                // the comma becomes a dot, and that item yields key 1000 with value 1.2. Items
                // that do not split into exactly two parts are skipped; if two items share a key,
                // the later one wins.
                final String[] ergebnisFeld = ergebnis.split("#");
                for (final String element : ergebnisFeld) {
                    final String[] elementFeld = element.split(";");
                    if (elementFeld.length == 2) {
                        final long kWert = Long.parseLong(elementFeld[0].replace("(", ""));
                        final double vWert = getDoubleValue(elementFeld[1].replace(")", "").replace(",", "."));
                        rueckgabe.put(kWert, vWert);
                    }
                }
            }
        } catch (final RemoteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        } catch (final MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        return rueckgabe;
    }

    /**
     * Fügt Daten entsprechend des Datums in die Fallakte ein
     * @param date
     * @param textgruppenEintrag
     */
    private void legeInTextgruppe(final Date date, final String textgruppenEintrag) {
        try {
            // Files one line under the given date in the configured text group, together with the
            // client's documentation code; failures are only logged.
            evaConnector.addTGEntry(uci, this.patientID, this.textgruppe, date, textgruppenEintrag, evaClient.getDokumentationsKuerzel());

        } catch (final RemoteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        } catch (final MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }

    }

    /**
     * Berechnet die Anzahl der bereits verbrauchten Zeichen
     */
    private void berechneSummeZeichen() {
        // Base of 22 plus the lengths of ten fields. Example: seven day fields of "1.0" (21
        // characters), Quick "25", INR "2.5" and a 200-character remark give 22+21+2+3+200 = 248,
        // so keyPressed reports 8 characters left. It is computed in keyPressed before the typed
        // character reaches the field, so it lags one keystroke behind.
        summeVerbrauchteZeichen = 22 + this.tfMontag.getText().length() + this.tfDienstag.getText().length()
                + this.tfMittwoch.getText().length() + this.tfDonnerstag.getText().length() + this.tfFreitag.getText().length()
                + this.tfSamstag.getText().length() + this.tfSonntag.getText().length() + this.tfQuick.getText().length()
                + this.tfINR.getText().length() + this.tfBemerkung.getText().length();
    }

    /**
     * Setze Parameter auf Default-Werte, falls nötig.
     */
    private void setzeDefaultWerteParameter() {
        try {
            final String anweisung = "W $$DEFAULT^MPPRM()";
            // The server routine $$DEFAULT^MPPRM() answers "1" on success; other answers are only
            // logged as a warning.
            final String ergebnis = this.evaConnector.executeCommand(uci, anweisung);
            if (ergebnis.equals("1")) {
                logger.log(Level.INFO, "Default-Werte wurden gesetzt, wenn nicht bereits anders belegt.");
            } else {
                logger.log(Level.WARNING, "Das ist was falsch gelaufen.");
            }
        } catch (final RemoteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        } catch (final MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    private Vector<String> holeDiagnosen() {
        final Vector<String> diagnosen = new Vector<String>();
        try {
            // GETPD^MPASSP returns the patient's diagnoses joined by "&"; an empty answer or a
            // failure gives an empty vector.
            final String anweisung = "W $$GETPD^MPASSP(" + "\"" + this.patientID + "\"" + ")";
            final String ergebnis = evaConnector.executeCommand(uci, anweisung);
            if (!ergebnis.isEmpty()) {
                final String[] elemente = ergebnis.split("&");
                diagnosen.addAll(Arrays.asList(elemente));
            }
        } catch (final RemoteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        } catch (final MumpsExecuteException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
        return diagnosen;
    }

    /**
     * Konstruktion des PopupsMenüs für die Diagnose
     * 
     * @return PopupMenu für Diagnose-Auswahl (MenuItems: Diagnosen, Dauerdiagnosen){@link Diagnose}{@link Dauerdiagnose}
     */
    private JPopupMenu zeigeDiagnosen() {
        // With diagnoses present the menu has two entries that open the Diagnose and Dauerdiagnose
        // windows; both receive the same list, the diagnosis field and its position.
        final JPopupMenu kontext = new JPopupMenu();
        final Vector<String> alle_diagnosen = holeDiagnosen();
        if (alle_diagnosen.isEmpty()) {
            final JMenuItem eintrag = new JMenuItem("Keine Diagnosen gefunden");
            kontext.add(eintrag);
        } else {
            final JMenuItem diagnoseItem = new JMenuItem("Diagnosen");
            diagnoseItem.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    new Diagnose(evaClient.getMainFrame(), alle_diagnosen, tfDiagnose, tfDiagnose.getX(), tfDiagnose.getY(),
                            tfDiagnose.getLocationOnScreen(), evaClient.getIconImages());
                }
            });
            kontext.add(diagnoseItem);
            final JMenuItem dauerDiagnoseItem = new JMenuItem("Dauerdiagnosen");
            dauerDiagnoseItem.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    new Dauerdiagnose(evaClient.getMainFrame(), alle_diagnosen, tfDiagnose, tfDiagnose.getX(), tfDiagnose.getY(),
                            tfDiagnose.getLocationOnScreen(), evaClient.getIconImages());
                }
            });
            kontext.add(dauerDiagnoseItem);
        }
        return kontext;
    }

    /**
     * Lädt aktuelle Schemawerte in die Marcumarplan Oberfläche
     * 
     * @param schemaWerte Object[]: SchemaDaten
     */
    public void verwendeSchema(final Object[] schemaWerte) {
        // Array layout: [0] schema name, [1] to [7] Monday to Sunday, [8] unit, [9] schema id. The
        // id and name are set after the day fields because setting the day texts fires the
        // document listeners, which may clear schemaID.
        abgelegt = false;
        this.tfMontag.setText(normalisiereTexteingaben(schemaWerte[1].toString()));
        this.tfDienstag.setText(normalisiereTexteingaben(schemaWerte[2].toString()));
        this.tfMittwoch.setText(normalisiereTexteingaben(schemaWerte[3].toString()));
        this.tfDonnerstag.setText(normalisiereTexteingaben(schemaWerte[4].toString()));
        this.tfFreitag.setText(normalisiereTexteingaben(schemaWerte[5].toString()));
        this.tfSamstag.setText(normalisiereTexteingaben(schemaWerte[6].toString()));
        this.tfSonntag.setText(normalisiereTexteingaben(schemaWerte[7].toString()));
        this.jcEinheit.setSelectedItem(schemaWerte[8]);
        this.tfMontag.setBackground(wochentagGruen);
        this.tfDienstag.setBackground(wochentagGruen);
        this.tfMittwoch.setBackground(wochentagGruen);
        this.tfDonnerstag.setBackground(wochentagGruen);
        this.tfFreitag.setBackground(wochentagGruen);
        this.tfSamstag.setBackground(wochentagGruen);
        this.tfSonntag.setBackground(wochentagGruen);
        this.schemaID = schemaWerte[9].toString();
        this.tfAktuellesSchema.setText(schemaWerte[0].toString());
        // An id starting with "0" gets the patientenUebergreifend colour; any other id gets white.
        if (this.schemaID.startsWith("0")) {
            this.tfAktuellesSchema.setBackground(patientenUebergreifend);
        } else {
            this.tfAktuellesSchema.setBackground(Color.WHITE);
        }
        // Set last, so that the next edit of a day field or the unit drops the schema link.
        schemaAngewendet = true;
    }

    /**
     * Setzt das Interface für den Marcumar Pass wieder zurück
     */
    private void setzeZurueck() {
        // The red (139, 26, 26) equals wochentagRot, so the day fields look as they did after
        // startup.
        setzeFarbeWochentage(Color.WHITE, new Color(139, 26, 26));
        leereEingabeFelder();
    }

    /**
     * Lädt bestimmte Datensätze des ausgewählten Tabelleneintrages in passende Oberflächenfelder. Zusätzlich wird die
     * Bemerkung sowie das Schemafeld gesetzt.
     */
    private void ladeAusgewaehlteZeile() {
        final Vector rowVec = tm.getDataVector();
        // Hole Zeilendaten und setze in Spalten
        final Vector colVec = (Vector) rowVec.elementAt(tDaten.convertRowIndexToModel(tDaten.getSelectedRow()));
        // Spaltendaten füllen:
        // 1&2:
        this.tfDate.setText(colVec.elementAt(0).toString());
        this.tfQuick.setText(colVec.elementAt(1).toString());
        // 3:
        this.tfINR.setText(colVec.elementAt(2).toString());
        // 4-10 + Grüneinfärbung:
        this.tfMontag.setText(colVec.elementAt(3).toString());
        this.tfDienstag.setText(colVec.elementAt(4).toString());
        this.tfMittwoch.setText(colVec.elementAt(5).toString());
        this.tfDonnerstag.setText(colVec.elementAt(6).toString());
        this.tfFreitag.setText(colVec.elementAt(7).toString());
        this.tfSamstag.setText(colVec.elementAt(8).toString());
        this.tfSonntag.setText(colVec.elementAt(9).toString());
        setzeFarbeWochentage(Color.WHITE, wochentagGruen);
        // 11:
        this.tfWochendosis.setText(colVec.elementAt(10).toString());
        // 12:
        this.jcEinheit.setSelectedItem(colVec.elementAt(11).toString());
        // 13:
        this.tfBemerkung.setText(colVec.elementAt(12).toString());
        // Setze Bemerkung
        cachedBemerkung = tfBemerkung.getText();
        // The day texts set above fire the document listeners, which may have cleared schemaID, so
        // the stored id is applied only afterwards.
        try { // Lade Schema
            String loaded = colVec.elementAt(13).toString();
            if (!(loaded.isEmpty()) && !(loaded.equals(" "))) {
                this.schemaID = loaded;
                if (this.schemaID.startsWith("0")) {
                    this.tfAktuellesSchema.setBackground(patientenUebergreifend);
                } else {
                    this.tfAktuellesSchema.setBackground(Color.WHITE);
                }
                final String[] sub = loaded.split(";");
                // The id "a;b" is split into subscripts a and b of ^MPASSWM, and $P(...,";") takes
                // the part of the stored value before the first ";", which the field then shows as
                // the schema name.
                final String anweisung = "W $P($G(^MPASSWM(" + sub[0] + "," + sub[1] + ")),\";\")";
                loaded = evaConnector.executeCommand(uci, anweisung);
                // set to Text Feld
                this.tfAktuellesSchema.setText(loaded);
            } else {
                this.schemaID = " ";
                this.tfAktuellesSchema.setText("");
                this.tfAktuellesSchema.setBackground(Color.WHITE);
            }
            // After a loaded row, abgelegt is true and schemaAngewendet false, so editing a day
            // field or the unit drops the loaded schema link. If the MUMPS call throws, both flags
            // keep their old values.
            schemaAngewendet = false;
            abgelegt = true;
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.SEVERE, "", ex);
        }
    }

    /**
     * Übernimmt das Schema
     */
    private void uebernehmeSchema() {
        // The day values and the unit are read before the name dialog opens.
        final String mon = this.tfMontag.getText();
        final String tue = this.tfDienstag.getText();
        final String wed = this.tfMittwoch.getText();
        final String thur = this.tfDonnerstag.getText();
        final String fri = this.tfFreitag.getText();
        final String sat = this.tfSamstag.getText();
        final String sun = this.tfSonntag.getText();
        final String unit = this.jcEinheit.getSelectedItem().toString();
        final String name = newSchemeDialog();
        // Überprüfen eingabe Name
        if (name != null) {
            schemaManager = new SchemeManager(this, this.evaConnector, this.uci, this.skalierung, evaClient.getIconImages(),
                    this.patientID, this.logger);
            if (name.isEmpty()) {
                noNameEnteredDialog();
            } else {
                // Prüft, ob der Name schon vergeben ist
                schemaManager.checkIfSchemeIsUsed(name);
                // checkIfSchemeIsUsed sets isSchemaUsed, which is read right afterwards; the new
                // schema is added only when the name is still free.
                if (!schemaManager.isSchemaUsed) {
                    // Fügt Schema hinzu
                    schemaManager.addNewFilledScheme(name, mon, tue, wed, thur, fri, sat, sun, unit);
                    if (!isVisible()) {
                        setVisible(true);
                    }
                } else {
                    // Rückmeldung, dass schon vergeben
                    nameIsUsedDialog(name);
                }
            }
        }
    }

    /**
     * Einfügen des Namens fürs neue Schema
     * @return Name für neues Schema
     */
    private String newSchemeDialog() {
        final InputDialog dialog = new InputDialog(evaClient);
        dialog.setLocationRelativeTo(this);
        // Disable ; as character
        dialog.getInputField().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // On a German keyboard ";" is Shift plus the comma key, so on that key any ";" is
                // removed from the name. Stored schema values are split on ";" when read in
                // ladeAusgewaehlteZeile.
                if (e.getKeyCode() == KeyEvent.VK_COMMA) {
                    dialog.getInputField().setText(dialog.getInputField().getText().replaceAll(";", ""));
                    e.consume();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_COMMA) {
                    dialog.getInputField().setText(dialog.getInputField().getText().replaceAll(";", ""));
                    e.consume();
                }
            }
        });
        // Removes the plain O keystroke from the root pane's input map and the "OkPushed" action
        // from its action map, so typing the letter o in the name field does not trigger that
        // action.
        dialog.getRootPane().getInputMap().remove(KeyStroke.getKeyStroke(KeyEvent.VK_O, 0));
        dialog.getRootPane().getActionMap().remove("OkPushed");
        // Use InputDialog
        final String name = dialog.showDialog(this, this.getLocation(), 0, "Schema-Manager", "Neues Schema",
                "Bitte geben Sie einen Namen für das neue Schema ein.");
        return name;
    }

    /**
     * Fehlermeldung für fehlenden Namen eines Schemas
     * @return Info: kein Name eingegeben
     */
    private String noNameEnteredDialog() {
        String info = OkDialog.getInstance(evaClient).showDialog(this, this.getLocation(),
                0, "Schema-Manager", "Neues Schema", "Es wurde kein Name eingebeben. Das Schema wurde nicht erstellt.");
        return info;
    }

    /**
     * Fehlermeldung für belegten Namen des Schemas
     * @param name
     * @return Info: Name schon vergeben
     */
    private String nameIsUsedDialog(final String name) {
        String info = OkDialog.getInstance(evaClient).showDialog(this, this.getLocation(), 0,
                "Schema-Manager", "Neues Schema", "Der Name " + name + " ist bereits vergeben. Bitte wählen Sie einen anderen Namen.");
        return info;
    }

    /**
     * Setzt ChangeLister für Oberflächentextfelder
     * @param tf
     */

    private void fuegeChangeListenerHinzu(final JTextField tf) {
        tf.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(final DocumentEvent e) {
                // Only after a schema was applied or a row was loaded does an edit clear the
                // schema id and the schema field; while entering a fresh row, the flags are false
                // and nothing is cleared.
                if (schemaAngewendet || abgelegt) {
                    schemaID = "";
                    tfAktuellesSchema.setText("");
                    tfAktuellesSchema.setBackground(Color.WHITE);
                }
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                if (schemaAngewendet || abgelegt) {
                    schemaID = "";
                    tfAktuellesSchema.setText("");
                    tfAktuellesSchema.setBackground(Color.WHITE);
                }
            }
        });
    }

    public long getPatientID() {
        return patientID;
    }

    public void setPatientID(final long patientID) {
        this.patientID = patientID;
    }

    /**
     * setzt die gespeicherte Sort-Order für die Sortierung der Datumsspalte
     */
    private void holeSortOrder() {
        try {
            // Registers the setting DateSortOrder with the default "UNSORTED" and reads the stored
            // configuration into dateSorting. If this fails, the value stays as it was, and
            // SortOrder.valueOf below would throw for the initial empty string.
            settings = new SingletonConfigurableObject(this.getPluginName());
            settings.addSetting("DateSortOrder", "Sortierreihenfolge der Datumspalte", dateSorting, SortOrder.UNSORTED.toString());
            settings.readConfig();
        } catch (ConfigurableObjectException e) {
            logger.log(Level.SEVERE, "Fehler beim Instanzieren des Marcumarpass", e);
        }
        ArrayList<RowSorter.SortKey> list = new ArrayList<RowSorter.SortKey>();
        // Sorts column 0 with the stored order, so the table opens sorted as it was when it was
        // last saved.
        list.add(new RowSorter.SortKey(0, SortOrder.valueOf(dateSorting.value)));
        sorter.setSortKeys(list);
        sorter.sort();
    }

    /**
     * Baut die Oberfläche auf und lädt die Daten
     */
    @Override
    public void createGUI() throws Exception {
        // The order matters: init must already have run; baueKomponenten creates the model and
        // sorter that the loading and sorting steps use; the settings are read before
        // fuelleAusLabordaten because that step checks istQuickFakultativ and calls meldung; and
        // the table listener is added last, so loading the stored rows does not run its clean-up.
        this.baueKomponenten();
        this.holeMarcumarDaten();
        this.holeSortOrder();
        /* Parameter: nur interne Konstruktion */
        this.holeNachrichtenmodus();
        this.holeWichtigkeitQuickFeld();
        this.holeINRFakultativ();
        this.holeAutomatischTGAblegen();
        this.holeNurErsteSeiteDrucken();
        this.holeDruckFormat();
        this.fuelleAusLabordaten();
        this.holeMPASSWert("ZIELINR");
        this.holeMPASSWert("MEDIKAMENT");
        this.holeMPASSWert("DIAGNOSE");
        this.holeTextgruppenEinfuegungsTyp();
        this.holeTextgruppe();
        this.berechneSummeZeichen();
        this.setzeDefaultWerteParameter();
        this.addChangeListenerToTable();
        // save does nothing until this flag is set, so a failed createGUI does not kill the stored
        // ^MPASS data.
        isGUICreated = true;
    }

    /**
     * Weitere Einstellungen nach dem anzeigen der GUI
     */
    @Override
    public void postShow() {
        // At a factor of 2 or more the top form gets 70 % of the height, from 1.5 up to 2 it gets
        // 55 %, and below 1.5 the split pane keeps its default position.
        if (skalierung >= 2f) {
            komplettPanel.setDividerLocation(0.7);
        } else if (skalierung >= 1.5f) {
            komplettPanel.setDividerLocation(0.55);
        }
    }

    /**
     * Events für Buttons und Menüeinträge
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // Events are matched by source, so a button and its menu item run the same method.
        if ((e.getSource() == this.bAblegen) || (e.getSource() == this.iAblegen)) {
            this.ablegen();
        } else if ((e.getSource() == this.bLoeschen) || (e.getSource() == this.iLoeschen)) {
            this.loeschen();
        } else if (e.getSource() == this.bDatumWaehlen) {
        	this.datumAusgewaehlt();
            // A new date also loads the lab values for that date, replacing whatever Quick and INR
            // values were in the form.
            this.fuelleAusLabordaten();
        } else if ((e.getSource() == this.bManager) || (e.getSource() == this.iManagerStart)) {
            schemaManager = new SchemeManager(this, this.evaConnector, this.uci, this.skalierung, evaClient.getIconImages(),
                    this.patientID, this.logger);
            schemaManager.setVisible(true);
        } else if ((e.getSource() == this.bSchemaUebernehmen) || (e.getSource() == this.iSchemaUebernehmen)) {
            this.uebernehmeSchema();
        } else if (e.getSource() == this.bZuruecksetzen) {
            // Setze Oberfläche zurück
            this.setzeZurueck();
        } else if (e.getSource() == jcEinheit) {
            // Like a document change on a day field, changing the unit after a schema or row was
            // loaded drops the schema link.
            if (schemaAngewendet || abgelegt) {
                this.schemaID = "";
                this.tfAktuellesSchema.setText("");
                this.tfAktuellesSchema.setBackground(Color.WHITE);
            }
        } else if (e.getSource() == this.iRechner) {
            new QuickINRUmrechner("QUICK-INR-UMRECHNER", this.logger, skalierung, this, evaClient.getIconImages());
            logger.log(Level.INFO, "Der QUICK-INR-UMRECHNER wurde beendet.");
        } else {
            // Fallback
            logger.log(Level.FINE, String.format("%s wird noch nicht abgefangen!", e.paramString()));
        }
    }

    /**
     * Nicht benötigt
     */
    @Override
    public void keyTyped(final KeyEvent e) {
    }

    /**
     * Tastatureigaben, hier Hotkeys
     */
    @Override
    public void keyPressed(final KeyEvent e) {
        // Berechne Anzahl verbrauchter Zeichen
        this.berechneSummeZeichen();

        // Ctrl only arms bSteuerung; the letter that follows in a later keyPressed chooses the
        // shortcut, and the branches reset the flag after S, L and D.
        if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
            this.bSteuerung = true;
        } else if ((e.getKeyCode() == KeyEvent.VK_S) && this.bSteuerung) {
            this.ablegen();
            this.bSteuerung = false;
        } else if ((e.getKeyCode() == KeyEvent.VK_L) && this.bSteuerung) {
            this.loeschen();
            this.bSteuerung = false;
        } else if ((e.getKeyCode() == KeyEvent.VK_D) && this.bSteuerung) {
            // Ctrl+D removes the selected row at once, without the confirmation that loeschen asks
            // for.
            if (tDaten.getSelectedRow() > -1) {
                tm.removeRow(tDaten.convertRowIndexToModel(tDaten.getSelectedRow()));
                meldung("Die markierte Zeile wurde gelöscht.");
            }
            this.bSteuerung = false;
        } else if ((e.getSource() == this.tfQuick) && (e.getKeyCode() == KeyEvent.VK_F6)) {
            // F6 on Quick lists recent lab values only when Quick is required; otherwise the menu
            // just says that Quick is optional.
            if (!this.istQuickFakultativ) {
                final HashMap<Long, Double> letzteTage = holeLaborwerteXTage(1);
                final JPopupMenu kontextMenu = erstellePopupMenu(letzteTage, 1);
                kontextMenu.show(tfQuick, tfQuick.getX(), tfQuick.getY());
            } else {
                final JPopupMenu kontextMenu = new JPopupMenu();
                kontextMenu.add(new JMenuItem("QUICK ist fakultativ."));
                kontextMenu.show(tfQuick, tfQuick.getX(), tfQuick.getY());
            }
        } else if ((e.getSource() == this.tfINR) && (e.getKeyCode() == KeyEvent.VK_F6)) {
            final HashMap<Long, Double> letzteTage = holeLaborwerteXTage(2);
            final JPopupMenu kontextMenu = erstellePopupMenu(letzteTage, 2);
            kontextMenu.show(tfINR, tfINR.getX(), tfINR.getY());
        } else if (((e.getSource() == this.tfQuick) || (e.getSource() == this.tfINR)) && (e.getKeyCode() == KeyEvent.VK_R) && this.bSteuerung) {
            new QuickINRUmrechner("QUICK-INR-UMRECHNER", this.logger, skalierung, this, evaClient.getIconImages());
            logger.log(Level.INFO, "Der QUICK-INR-UMRECHNER wurde beendet.");
        } else if ((e.getSource() == tfBemerkung) || (e.getSource() == tfQuick) || (e.getSource() == tfINR)
                || (e.getSource() == tfMontag) || (e.getSource() == tfDienstag) || (e.getSource() == tfMittwoch)
                || (e.getSource() == tfDonnerstag) || (e.getSource() == tfFreitag) || (e.getSource() == tfSamstag)
                || (e.getSource() == tfSonntag)) {
            // Applies to the remark, Quick, INR and the seven day fields, which share one
            // 256-character budget through berechneSummeZeichen.
            final int MAX_ZEICHEN_ANZAHL = 256;
            // With exactly 0 characters left, the current remark is remembered; once the count
            // goes below 0, that remembered remark is written back, which shortens the remark
            // again.
            if ((MAX_ZEICHEN_ANZAHL - summeVerbrauchteZeichen) == 0) {
                // Grenze genau erreicht: aktuelle Bemerkung merken
                cachedBemerkung = tfBemerkung.getText();
            } else if ((MAX_ZEICHEN_ANZAHL - summeVerbrauchteZeichen) <= 0) {
                // Grenze überschritten: letzte gültige Bemerkung wiederherstellen
                tfBemerkung.setText(cachedBemerkung);
            } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                if (e.getSource() == this.tfMontag) {
                    final String wert = this.tfMontag.getText();
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        // Raises the dose by 0.25: "1.0" becomes "1.25". The format uses the
                        // default locale, so a comma result is turned back into a dot. Empty
                        // fields and "X" and "-" are left alone.
                        tfMontag.setText(String.format("%.2f", Double.parseDouble(wert) + 0.25));
                        tfMontag.setText(this.tfMontag.getText().replace(",", "."));
                    }
                } else if (e.getSource() == this.tfDienstag) {
                    final String wert = this.tfDienstag.getText();
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        tfDienstag.setText(String.format("%.2f", Double.parseDouble(wert) + 0.25));
                        tfDienstag.setText(this.tfDienstag.getText().replace(",", "."));
                    }
                } else if (e.getSource() == this.tfMittwoch) {
                    final String wert = this.tfMittwoch.getText();
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        tfMittwoch.setText(String.format("%.2f", Double.parseDouble(wert) + 0.25));
                        tfMittwoch.setText(this.tfMittwoch.getText().replace(",", "."));
                    }
                } else if (e.getSource() == this.tfDonnerstag) {
                    final String wert = this.tfDonnerstag.getText();
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        tfDonnerstag.setText(String.format("%.2f", Double.parseDouble(wert) + 0.25));
                        tfDonnerstag.setText(this.tfDonnerstag.getText().replace(",", "."));
                    }
                } else if (e.getSource() == this.tfFreitag) {
                    final String wert = this.tfFreitag.getText();
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        tfFreitag.setText(String.format("%.2f", Double.parseDouble(wert) + 0.25));
                        tfFreitag.setText(this.tfFreitag.getText().replace(",", "."));
                    }
                } else if (e.getSource() == this.tfSamstag) {
                    final String wert = this.tfSamstag.getText();
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        tfSamstag.setText(String.format("%.2f", Double.parseDouble(wert) + 0.25));
                        tfSamstag.setText(this.tfSamstag.getText().replace(",", "."));
                    }
                } else if (e.getSource() == this.tfSonntag) {
                    final String wert = this.tfSonntag.getText();
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        tfSonntag.setText(String.format("%.2f", Double.parseDouble(wert) + 0.25));
                        tfSonntag.setText(this.tfSonntag.getText().replace(",", "."));
                    }
                }
            } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                if (e.getSource() == this.tfMontag) {
                    final String wert = this.tfMontag.getText();
                    // prüft, ob das Feld immer noch gefüllt ist,
                    // bei pfeiltaste runter
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        // Lowers the dose by 0.25: "1.0" becomes "0.75". No lower limit is applied
                        // here, so "0.0" becomes "-0.25", which pruefeWochentag then rejects.
                        tfMontag.setText(String.format("%.2f", Double.parseDouble(wert) - 0.25));
                        tfMontag.setText(this.tfMontag.getText().replace(",", "."));
                    }
                } else if (e.getSource() == this.tfDienstag) {
                    final String wert = this.tfDienstag.getText();
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        tfDienstag.setText(String.format("%.2f", Double.parseDouble(wert) - 0.25));
                        tfDienstag.setText(this.tfDienstag.getText().replace(",", "."));
                    }
                } else if (e.getSource() == this.tfMittwoch) {
                    final String wert = this.tfMittwoch.getText();
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        tfMittwoch.setText(String.format("%.2f", Double.parseDouble(wert) - 0.25));
                        tfMittwoch.setText(this.tfMittwoch.getText().replace(",", "."));
                    }
                } else if (e.getSource() == this.tfDonnerstag) {
                    final String wert = this.tfDonnerstag.getText();
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        tfDonnerstag.setText(String.format("%.2f", Double.parseDouble(wert) - 0.25));
                        tfDonnerstag.setText(this.tfDonnerstag.getText().replace(",", "."));
                    }
                } else if (e.getSource() == this.tfFreitag) {
                    final String wert = this.tfFreitag.getText();
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        tfFreitag.setText(String.format("%.2f", Double.parseDouble(wert) - 0.25));
                        tfFreitag.setText(this.tfFreitag.getText().replace(",", "."));
                    }
                } else if (e.getSource() == this.tfSamstag) {
                    final String wert = this.tfSamstag.getText();
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        tfSamstag.setText(String.format("%.2f", Double.parseDouble(wert) - 0.25));
                        tfSamstag.setText(this.tfSamstag.getText().replace(",", "."));
                    }
                } else if (e.getSource() == this.tfSonntag) {
                    final String wert = this.tfSonntag.getText();
                    if (!wert.isEmpty() && !"X".equals(wert) && !("-").equals(wert)) {
                        tfSonntag.setText(String.format("%.2f", Double.parseDouble(wert) - 0.25));
                        tfSonntag.setText(this.tfSonntag.getText().replace(",", "."));
                    }
                }
            }
            // Shown after every key in these fields; it can show a negative number once the budget
            // is exceeded.
            lStatusbar.setText("Sie haben noch " + (MAX_ZEICHEN_ANZAHL - summeVerbrauchteZeichen) + " Zeichen übrig!");
        } else if (e.getSource() == tfDiagnose) {
            // Konstruktion Popupmenü für Diagnose
            if (e.getKeyCode() == KeyEvent.VK_F6) {
                final JPopupMenu diagnosenPopup = zeigeDiagnosen();
                diagnosenPopup.show(tfDiagnose, tfDiagnose.getX(), tfDiagnose.getY());
            }
        } else {
            // Any key from a source not handled above clears a pending Ctrl, so for example Ctrl
            // followed by a key elsewhere does not later trigger Ctrl+S.
            bSteuerung = false;
        }
    }

    /**
     * Nicht benötigt
     */
    @Override
    public void keyReleased(final KeyEvent e) {
    }

    /**
     * Nicht benötigt
     */
    @Override
    public void mousePressed(final MouseEvent e) {

    }

    /**
     * Zerlegt den korrekt formatierten Tabelleneintrag anhand von
     * mg, ml und Tab. in Werte und Bemerkung.
     */
    private String[] holeTextgruppenEintragsFelder(final String zeichenkette) {
        // Splits a compact text-group line after the unit: the first part ends just after "ml",
        // "mg" or "Tab.", and the rest, trimmed, becomes the remark. Example: "... 7     Tab.
        // note" gives "... 7     Tab." and "note". The start value 10000 stands for "no unit found
        // yet".
        String[] antwort = { "", "" };
        final int mlIndex = zeichenkette.indexOf("ml");
        final int mgIndex = zeichenkette.indexOf("mg");
        final int tbIndex = zeichenkette.indexOf("Tab.");
        int minimum = 10000;
        // Lokalisiere das Ende der Einheit und zerschneide Zeichenkette anhand
        // der Indizies
        if (mlIndex != -1) {
            minimum = mlIndex + 2;
        }
        if (mgIndex != -1) {
            minimum = minimum > mgIndex ? mgIndex + 2 : minimum;
        }
        if (tbIndex != -1) {
            minimum = minimum > tbIndex ? tbIndex + 4 : minimum;
        }
        antwort[0] = zeichenkette.substring(0, minimum);
        antwort[1] = zeichenkette.substring(minimum).trim();
        return antwort;
    }

    /**
     * Eventhandling, falls mit der Maus in der Tabelle geklickt wird
     */
    @Override
    public void mouseReleased(final MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e) && (e.getSource() == this.tDaten)) {
            // Vorbereitung der PopupMenüs
            final JPopupMenu kontextMenu = new JPopupMenu();
            // The filing menu is offered only when holeTextgruppe accepted a text group.
            if ((textgruppe != null) && (!textgruppe.isEmpty())) {
                // Hole Daten
                final int zeilenNummer = tDaten.rowAtPoint(e.getPoint());
                // rowAtPoint gives a view row, which is converted to the model row before the data
                // is read.
                final Vector zeilenInformation = tm.getDataVector().get(tDaten.convertRowIndexToModel(zeilenNummer));
                final String[] datum = ((String) zeilenInformation.get(0)).split("\\.");
                // Turns the date parts back into dd.MM.yyyy for the menu text; Arrays.toString
                // yields "[dd, MM, yyyy]", and the brackets, commas and spaces are then replaced.
                final String datumString = Arrays.toString(datum).replace("[", "").replace("]", "").replace(",", ".").replace(" ", "");
                // Calendar months are zero-based, so 1 is subtracted from the month field.
                final Date date = new Calendar.Builder().setDate(Integer.parseInt(datum[2]), Integer.parseInt(datum[1]) - 1,
                        Integer.parseInt(datum[0])).build().getTime();
                final String[] textgruppenDokument = erstelleTextgruppenEintrag(zeilenInformation);
                // The remark label is removed from the compact header, because the remark is filed
                // on its own lines after a separate "Bemerkung" line.
                final String textgruppenKopf = textgruppenDokument[0].replace("  Bem.", "");
                final String[] textgruppenEintraege = holeTextgruppenEintragsFelder(textgruppenDokument[1]);
                final String textgruppenEintrag = textgruppenEintraege[0];
                final String tgBemerkung = textgruppenEintraege[1];
                final JMenuItem kontextMenuEintrag = new JMenuItem("Die Marcumardaten des " + datumString + " in Textgruppe " + textgruppe
                        + " ablegen.");
                kontextMenuEintrag.addActionListener(new AbstractAction() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // "S" files one line per field (indexes 1 to 12) and then a separator
                        // line; any other type files header, values, the "Bemerkung" label and the
                        // remark as four lines.
                        if (Objects.equals(textgruppenEinfuegeTyp, "S")) {
                            for (int index = 1; index < Math.min(zeilenInformation.size(), 13); index++) {
                                legeInTextgruppe(date, erstelleTextgruppenEintrag(index, zeilenInformation));
                            }
                            legeInTextgruppe(date, "===============================================================");
                        } else {
                            legeInTextgruppe(date, textgruppenKopf);
                            legeInTextgruppe(date, textgruppenEintrag);
                            legeInTextgruppe(date, "Bemerkung");
                            legeInTextgruppe(date, tgBemerkung);
                        }
                        logger.log(Level.INFO, "Es wurde ein Eintrag in die Fallakte abgelegt.");
                        try {
                            // necessary to let the Fallakte know about the changes
                            final String anweisung = " S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID()
                                    + "\")=" + '"' + evaClient.getEvaRandomID() + '"';
                            evaConnector.executeCommand(evaClient.getUCI(), anweisung);
                            evaClient.sendEVATerminalCode("X");
                        } catch (final RemoteException ex) {
                            logger.log(Level.WARNING, ex.getMessage());
                        } catch (final MumpsExecuteException ex) {
                            logger.log(Level.WARNING, ex.getMessage());
                        }
                    }
                });
                kontextMenu.add(kontextMenuEintrag);
                kontextMenu.show(tDaten, e.getX(), e.getY());
            }
        } else if (SwingUtilities.isRightMouseButton(e) && (e.getSource() == this.tfINR)) {
            final HashMap<Long, Double> letzteTage = holeLaborwerteXTage(2);
            final JPopupMenu kontextMenu = erstellePopupMenu(letzteTage, 2);
            kontextMenu.show(tfINR, e.getX(), e.getY());
        } else if (SwingUtilities.isRightMouseButton(e) && (e.getSource() == this.tfQuick)) {
            if (!this.istQuickFakultativ) {
                final HashMap<Long, Double> letzteTage = holeLaborwerteXTage(1);
                final JPopupMenu kontextMenu = erstellePopupMenu(letzteTage, 1);
                kontextMenu.show(tfQuick, e.getX(), e.getY());
            } else {
                final JPopupMenu kontextMenu = new JPopupMenu();
                kontextMenu.add(new JMenuItem("QUICK ist fakultativ."));
                kontextMenu.show(tfQuick, e.getX(), e.getY());
            }
        } else if (SwingUtilities.isRightMouseButton(e) && (e.getSource() == this.tfDiagnose)) {
            // Konstruktion Popupmenü für Diagnose
            final JPopupMenu diagnosenPopup = zeigeDiagnosen();
            diagnosenPopup.show(tfDiagnose, tfDiagnose.getX(), tfDiagnose.getY());
        }
    }

    /**
     * Nicht benötigt
     */
    @Override
    public void mouseEntered(final MouseEvent e) {
    }

    /**
     * Nicht benötigt
     */
    @Override
    public void mouseExited(final MouseEvent e) {
    }

    /**
     * Nicht benötigt
     */
    @Override
    public void mouseClicked(final MouseEvent e) {
    }

    /**
     * Leert bei Per-Tag-Dosen den Inhalt "0.0", sobald das Feld den Fokus erhält
     */
    @Override
    public void focusGained(final FocusEvent e) {
        // Removes the "0.0" placeholder that berechneWochenSumme writes for empty days, so the
        // user can type without deleting it first.
        if (e.getSource() == this.tfMontag) {
            if ("0.0".equals(this.tfMontag.getText())) {
                this.tfMontag.setText("");
            }
        } else if (e.getSource() == this.tfDienstag) {
            if ("0.0".equals(this.tfDienstag.getText())) {
                this.tfDienstag.setText("");
            }
        } else if (e.getSource() == this.tfMittwoch) {
            if ("0.0".equals(this.tfMittwoch.getText())) {
                this.tfMittwoch.setText("");
            }
        } else if (e.getSource() == this.tfDonnerstag) {
            if ("0.0".equals(this.tfDonnerstag.getText())) {
                this.tfDonnerstag.setText("");
            }
        } else if (e.getSource() == this.tfFreitag) {
            if ("0.0".equals(this.tfFreitag.getText())) {
                this.tfFreitag.setText("");
            }
        } else if (e.getSource() == this.tfSamstag) {
            if ("0.0".equals(this.tfSamstag.getText())) {
                this.tfSamstag.setText("");
            }
        } else if (e.getSource() == this.tfSonntag) {
            if ("0.0".equals(this.tfSonntag.getText())) {
                this.tfSonntag.setText("");
            }
        }

    }

    /**
     *  Normalisiert die Textfelder, um uneindeutige Daten wie z.B. , oder ganze Zahlen in einem einheitlichen Format
     * (0.x) darzustellen.
     */
    @Override
    public void focusLost(final FocusEvent e) {
        // Each day field is normalised, the weekly sum is recomputed and the field is coloured
        // green if pruefeWochentag accepts it and red if not. Quick and INR are only normalised,
        // so "25" becomes "25.0".
        if (e.getSource() == this.tfMontag) {
            this.tfMontag.setText(this.normalisiereTexteingaben(this.tfMontag.getText()));
            this.berechneWochenSumme();
            if (this.pruefeWochentag(this.tfMontag)) {
                this.setzeFarbeWochentag(tfMontag, Color.WHITE, wochentagGruen);
            } else {
                this.setzeFarbeWochentag(tfMontag, Color.WHITE, wochentagRot);
            }

        } else if (e.getSource() == this.tfDienstag) {
            this.tfDienstag.setText(this.normalisiereTexteingaben(this.tfDienstag.getText()));
            this.berechneWochenSumme();
            if (this.pruefeWochentag(this.tfDienstag)) {
                this.setzeFarbeWochentag(tfDienstag, Color.WHITE, wochentagGruen);
            } else {
                this.setzeFarbeWochentag(tfDienstag, Color.WHITE, wochentagRot);
            }

        } else if (e.getSource() == this.tfMittwoch) {
            this.tfMittwoch.setText(this.normalisiereTexteingaben(this.tfMittwoch.getText()));
            this.berechneWochenSumme();
            if (this.pruefeWochentag(this.tfMittwoch)) {
                this.setzeFarbeWochentag(tfMittwoch, Color.WHITE, wochentagGruen);
            } else {
                this.setzeFarbeWochentag(tfMittwoch, Color.WHITE, wochentagRot);
            }
        } else if (e.getSource() == this.tfDonnerstag) {
            this.tfDonnerstag.setText(this.normalisiereTexteingaben(this.tfDonnerstag.getText()));
            this.berechneWochenSumme();
            if (this.pruefeWochentag(this.tfDonnerstag)) {
                this.setzeFarbeWochentag(tfDonnerstag, Color.WHITE, wochentagGruen);
            } else {
                this.setzeFarbeWochentag(tfDonnerstag, Color.WHITE, wochentagRot);
            }
        } else if (e.getSource() == this.tfFreitag) {
            this.tfFreitag.setText(this.normalisiereTexteingaben(this.tfFreitag.getText()));
            this.berechneWochenSumme();
            if (this.pruefeWochentag(this.tfFreitag)) {
                this.setzeFarbeWochentag(tfFreitag, Color.WHITE, wochentagGruen);
            } else {
                this.setzeFarbeWochentag(tfFreitag, Color.WHITE, wochentagRot);
            }

        } else if (e.getSource() == this.tfSamstag) {
            this.tfSamstag.setText(this.normalisiereTexteingaben(this.tfSamstag.getText()));
            this.berechneWochenSumme();
            if (this.pruefeWochentag(this.tfSamstag)) {
                this.setzeFarbeWochentag(tfSamstag, Color.WHITE, wochentagGruen);
            } else {
                this.setzeFarbeWochentag(tfSamstag, Color.WHITE, wochentagRot);
            }

        } else if (e.getSource() == this.tfSonntag) {
            this.tfSonntag.setText(this.normalisiereTexteingaben(this.tfSonntag.getText()));
            this.berechneWochenSumme();
            if (this.pruefeWochentag(this.tfSonntag)) {
                this.setzeFarbeWochentag(tfSonntag, Color.WHITE, wochentagGruen);
            } else {
                this.setzeFarbeWochentag(tfSonntag, Color.WHITE, wochentagRot);
            }

        } else if (e.getSource() == this.tfQuick) {
            this.tfQuick.setText(this.normalisiereTexteingaben(this.tfQuick.getText()));
        } else if (e.getSource() == this.tfINR) {
            this.tfINR.setText(this.normalisiereTexteingaben(this.tfINR.getText()));
        }
    }

    @Override
    public boolean close(final boolean autosave) {
        // Asks only when automatic filing is on and ablegen added data in this session; otherwise
        // close returns true at once.
        if (autoTGAblage && gibtEsNeueDaten) {
            String antwort;
            if (autosave) {
                antwort = "2";
            } else {
                antwort = JnaDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, this.getPluginName(),
                        "Aktualisierung der Fallakte",
                        "Sollen die neuen Daten in die Fallakte übernommen werden?", "", false, null);
            }
            try {
                // Answer 1 closes without filing, 2 files every temporary entry and closes, and 0
                // cancels the close by returning false. Any other number also returns false, and a
                // non-numeric answer is logged and closes.
                final int iAntwort = Integer.parseInt(antwort);
                if (iAntwort == 1) {
                    return true;
                } else if (iAntwort == 2) {
                    // Reads the entries from the server's temporary store, not from the table, so
                    // rows deleted from the table after ablegen are still filed.
                    final String[] basis = holeDatenAusTemp();
                    final Vector<Vector<String>> zeilenInformation = normalisiereTemporaereDaten(basis);
                    for (final Vector<String> zeile : zeilenInformation) {
                        final String[] datum = zeile.get(0).split("\\.");
                        final Date date = new Calendar.Builder().setDate(Integer.parseInt(datum[2]), Integer.parseInt(datum[1]) - 1,
                                Integer.parseInt(datum[0])).build().getTime();
                        final String[] textgruppenDokument = erstelleTextgruppenEintrag(zeile);
                        final String textgruppenKopf = textgruppenDokument[0].replace("  Bem.", "");
                        final String[] textgruppenEintraege = holeTextgruppenEintragsFelder(textgruppenDokument[1]);
                        final String textgruppenEintrag = textgruppenEintraege[0];
                        final String tgBemerkung = textgruppenEintraege[1];
                        // Uses the same two layouts as the table's right-click menu.
                        if (Objects.equals(textgruppenEinfuegeTyp, "S")) {
                            for (int index = 1; index < Math.min(zeile.size(), 13); index++) {
                                legeInTextgruppe(date, erstelleTextgruppenEintrag(index, zeile));
                            }
                            legeInTextgruppe(date, "===============================================================");
                        } else {
                            legeInTextgruppe(date, textgruppenKopf);
                            legeInTextgruppe(date, textgruppenEintrag);
                            legeInTextgruppe(date, "Bemerkung");
                            legeInTextgruppe(date, tgBemerkung);
                        }
                    }
                    logger.log(Level.INFO, "Es wurden Daten in die Fallakte kopiert.");
                    try {
                        // Wichtig!: das Fallakte-Programm soll über die neuen Daten informiert werden
                        final String anweisung = " S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_" + evaClient.getEvaRandomID() + "\")="
                                + '"' + evaClient.getEvaRandomID() + '"';
                        evaConnector.executeCommand(evaClient.getUCI(), anweisung);
                        evaClient.sendEVATerminalCode("X");
                        // The close goes ahead even if notifying the case file fails; the failure
                        // is only logged at WARNING.
                        return true;
                    } catch (RemoteException | MumpsExecuteException ex) {
                        logger.log(Level.WARNING, ex.getMessage());
                        return true;
                    }
                } else if (iAntwort == 0) {
                    return false;
                }
            } catch (final NumberFormatException e) {
                logger.log(Level.SEVERE, "Argument lag im falschen Datentyp vor.", e);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Führt die Default-Logik beim Entladen des MarcumarPasses durch
     */
    @Override
    public void cleanup() {
        // With automatic filing on, the temporary globals are killed as a whole when the plugin
        // unloads; close() must have copied their entries before this runs.
        if (autoTGAblage) {
            loescheGlobal("^MPASSN");
            loescheGlobal("^MPASSK");
        }
    }

    /**
     * Führt die Default-Logik beim Speichern des MarcumarPasses durch
     */
    @Override
    public void save() {
        // Before createGUI finishes, save returns at once, so the kill below cannot remove stored
        // data that was never loaded into the table.
        if (!isGUICreated) {
            return;
        }
        // Loesche alte Daten
        final String loescheGlobalPatienten = "K ^MPASS(" + patientID + ")";
        String valString = "";
        this.schreibeMarcumarDaten(loescheGlobalPatienten);
        
        // Takes the order of the last sort key; with no key it stays UNSORTED. A failing
        // writeConfig is ignored.
        SortOrder dateSortOrder = SortOrder.UNSORTED;
        for (RowSorter.SortKey sortkey : sorter.getSortKeys()) {
            dateSortOrder = sortkey.getSortOrder();
        }
        dateSorting.value = dateSortOrder.toString();
        try {
            settings.writeConfig();
        } catch (ConfigurableObjectException e) {
        }
        if (pruefeDatenInTabelle()) {
            for (int i = 0; i < tm.getRowCount(); i++) { // Inhalt der Zeile
                valString = "";
                // All fourteen model columns are joined, including the hidden SchemaID, in the
                // same order that schreibeInTabelle splits.
                for (int j = 0; j < tm.getColumnCount(); j++) {
                    valString = valString + tm.getDataVector().elementAt(i).elementAt(j).toString() + "$?";
                }
                // Removes the two characters of the final "$?" separator.
                valString = valString.substring(0, valString.length() - 2);
                // Each row goes through the server function $$SVINGLB^MPASSP with the patient
                // number and the quoted row string; W only forces the function to run, and its
                // result is not checked.
                final String anweisung = "W $$SVINGLB^MPASSP(" + patientID + "," + '"' + maskiereAnfuehrungszeichen(valString) + '"' + ")";
                this.schreibeMarcumarDaten(anweisung);
                logger.log(Level.FINEST, "Tabellenzeile in Global überführt.");
            }
        }
        if (pruefeZielwertINR()) {
            // Datenlegen
            String anweisung = "S ^MPASS(" + '"' + patientID + '"' + "," + '"' + "ZIELINR" + '"' + ")=" + '"' + maskiereAnfuehrungszeichen(tfZielInr.getText()) + '"';
            this.schreibeMarcumarDaten(anweisung);
            anweisung = "S ^MPASS(\"" + patientID + "\",\"MEDIKAMENT\")=" + '"' + maskiereAnfuehrungszeichen(tfMedikament.getText()) + '"';
            this.schreibeMarcumarDaten(anweisung);
            anweisung = "S ^MPASS(\"" + patientID + "\",\"DIAGNOSE\")=" + '"' + maskiereAnfuehrungszeichen(tfDiagnose.getText()) + '"';
            this.schreibeMarcumarDaten(anweisung);
        }
    }    

    /**
     * Shared by the print button and the Drucken menu item; the name set in the constructor is the
     * label of both.
     */
    private class PrintAction extends AbstractActions.AbstractPrintAction {
        /**
         * Setzt Name und Zustand der Druckaktion
         */
        public PrintAction() {
            super();
            this.putValue(Action.NAME, "Drucken");
            this.setEnabled(true);
        }

        /**
         * Druckt den Pass, sofern Daten in der Tabelle vorhanden sind
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Printing is refused when the table is empty, so erzeugen always has at least one row
            // when reached from here.
            if (pruefeDatenInTabelle()) {
                drucken();
            } else {
                meldung("Es sind keine Daten in der Tabelle enthalten, Drucken ist nicht möglich.");
            }
        }
    }

    @Override
    public JPanel getPanel() {
        return this;
    }

    @Override
    public JMenu[] getMenu() {
        // The panel contributes these four menus in this order.
        return new JMenu[] { mDrucken, mTabelle, mSchemaManager, mSettings };
    }

    @Override
    public JPanel getBottomPanel() {
        // The panel has no separate bottom panel; the status bar sits inside bottomPanel.
        return null;
    }

    private void holePatientenDaten() throws RemoteException, PatientNotExistentException, MumpsExecuteException {
        // Loads the patient record used for the PDF and for the default print job name; the
        // exceptions go up through init.
        patient = evaConnector.getEVAPatient(uci, patientID);
    }

    @Override
    public void init(final EVAClientInterface evaClient, final EVAConnector connector, final Logger logger, final String parameters)
            throws Exception {
        // The client is stored statically, so the latest init replaces the client for every
        // instance.
        MarcumarPass.evaClient = evaClient;
        skalierung = MarcumarPass.evaClient.getFontSizeFactor();
        this.evaConnector = connector;
        this.uci = MarcumarPass.evaClient.getUCI();
        // Mindestversion der EVA auf dem Server prüfen
        if (this.evaConnector.executeCommand(this.uci, "w $$CALL^VERSIO()<227").equals("1")) {
            throw new RuntimeException("Die auf dem Server installierte EVA-Version  \n"
                    + "ist nicht mit der Version des Marcumar Pass kompatibel. \n" + "Bitte installieren Sie die aktuelle EVA-Version.");

        }
        title = MarcumarPass.evaClient.getTitleString(this.isPatientRelated(), this.getPluginName());
        // patientID must be set here, because baueKomponenten passes it to SchemeManager and
        // createGUI uses it in every global access.
        this.patientID = MarcumarPass.evaClient.getPatientID();
        this.logger = logger;
        this.holePatientenDaten();
    }

    @Override
    public boolean isPatientRelated() {
        return true;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isDialog() {
        return false;
    }

    @Override
    public JDialog getDialog() {
        return null;
    }

    @Override
    public String getID() {
        return "MarcumarPass";
    }

    @Override
    public String getPluginName() {
        return "MarcumarPass";
    }

}
