/*
 * Builds and shows a modal letter-writing dialog. On the left it collects the template, dictation
 * codes, entry date range, addressee and copy recipients. On the right it collects the ePA
 * document metadata. showDialog loads the parameter globals through the connector, builds and
 * wires every component, and then blocks in setVisible until an OK or cancel action sets
 * returnValue and disposes the dialog. Metadata edits reach epaParameterGlobalsOut through this
 * class's own listener methods, and OK writes that tree back when the chosen template is
 * ePA-enabled. The flag dontUpdateComponents silences label and title refreshes while many fields
 * are set together, and the private predicates derive discussion, patient decision and upload
 * state from the cached patient preferences.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.combobox.TableExComboBox;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.spinner.DateSpinner;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.DocumentAdapter;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.helpers.UASuche.UASucheDialog;
import de.dalredor.EVAClient.helpers.UASuche.UaMisc;
import de.dalredor.EVAClient.helpers.UASuche.UaPanel;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.KDLCode;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.Mapping;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.MappingCode;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.TableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * The dialog registers itself as item, action, change and property-change listener on the ePA
 * components. It does this only after the first template selection has filled them, so
 * itemStateChanged, actionPerformed, stateChanged and propertyChange see only later user edits and
 * programmatic changes.
 */
public class BriefschreibungDialog2026 extends JDialog implements ActionListener, ItemListener, ChangeListener, PropertyChangeListener {
    private final EVAClientInterface evaClient;
    private final EVAConnector evaConnector;
    private final Logger logger;
    /**
     * Session identifier taken from the client; every connector call and every
     * getEVAUeberweisenderArzt lookup in this class passes it along.
     */
    private String uci;
    /**
     * dontHandleVorlagenListeEvents is raised by setVorlagenListe while the template list is
     * rebuilt, so the selection listener ignores the intermediate clears. dontUpdateComponents
     * makes the label, title and discussion updaters return early while several fields are filled
     * at once. The two copy flags start true and are switched off only when their parameter reads
     * exactly "J".
     */
    private boolean dontHandleVorlagenListeEvents,
        dontUpdateComponents,
        nachrichtlichAnHausArzt = true,
        nachrichtlichAnUebwArzt = true;
    /**
     * Eight-digit year-first day format. It is used both to parse and to write serviceStartTime
     * and serviceStopTime, so stored values must match it or parsing falls back to an empty
     * picker.
     */
    private SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyyMMdd");
    /**
     * Formats an Instant in UTC, so a local time is shifted to UTC before it is stored. In a zone
     * one hour ahead of UTC, a local 14:30 is written with 1330 as its last four digits.
     */
    private DateTimeFormatter utcDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm").
        withZone(ZoneId.of("UTC"));
    /**
     * parameterGlobalsIn is the read-only tree loaded at startup. epaParameterGlobalsOut collects
     * the ePA metadata that OK writes back. epaParameterGlobalsOutBackup is the snapshot taken
     * when the additional-settings dialog opens, which its cancel action restores.
     */
    private Globals parameterGlobalsIn, epaParameterGlobalsOut, epaParameterGlobalsOutBackup;
    /**
     * Template number as a string key into the "V" subtree. "-1" means no template is selected,
     * and the main OK action refuses to close while it still holds that value.
     */
    private String dialogTitle,
        vorlagenNummer = "-1";
    /**
     * Code lists from Mapping used to fill the code combo boxes. eventCodesFiltered keeps only the
     * event codes of the single code system named in showDialog.
     */
    private List<MappingCode> kdlCodes, classCodes, typeCodes, eventCodes, formatCodes, languageCodes, eventCodesFiltered;
    private List<String> authorList;
    // ePA Patientenpräferenzen abfragen und zwischenspeichern
    private String patientPreferenceBlockUpload,
        patientPreferenceNonCritical,
        patientPreferenceStigmatizing,
        patientPreferenceGenomeTest,
        isGenomeTestSigned,
        isGenomeTest,
        isStigmatizing,
        isUplodMandatory,
        epaStatus;

    // ePA-Komponenten
    private JCheckBox isGenomeTestSignedCheckBox;
    /**
     * Typed as Object because the items are KDLCode or MappingCode instances for the code boxes
     * and plain strings for the author and patient-decision boxes.
     */
    private JComboBox<Object> kdlCodeComboBox, classCodeComboBox, typeCodeComboBox, authorComboBox, eventCodeComboBox, formatCodeComboBox, languageCodeComboBox, isUploadIntendedPatientComboBox;
    private JRadioButton isGenomeTestYesRadioButton,
        isGenomeTestNoRadioButton,
        isGenomeTestPendingRadioButton,
        isStigmatizingYesRadioButton,
        isStigmatizingNoRadioButton,
        isStigmatizingPendingRadioButton,
        isDiscussionNecessaryYesRadioButton,
        isDiscussionNecessaryNoRadioButton,
        isDiscussionNecessaryPendingRadioButton,
        isUploadIntendedPracticeYesRadioButton,
        isUploadIntendedPracticeNoRadioButton,
        isUploadIntendedPracticePendingRadioButton,
        hausArztRadioButton,
        ueberweisenderArztRadioButton;
    /**
     * Holds only a time of day. stateChanged joins it with today's date before converting to UTC.
     */
    private DateSpinner creationTimeTimeSpinner;
    private JXDatePicker serviceStartTimeDatePicker, serviceStopTimeDatePicker;
    /**
     * showDialog replaces this instance with a fresh field, and the title document listener is
     * attached to that replacement.
     */
    private JTextField titleTextfield = new JTextField();
    private JTextArea commentsTextArea;
    private Icon okIcon = Icons.getLargeImageIcon("epa", "HakenGruen"),
        errorIcon = Icons.getLargeImageIcon("epa", "Fehler"),
        mandatoryIcon = Icons.getLargeImageIcon("epa", "Pflichtdokument"),
        optionalIcon = Icons.getLargeImageIcon("epa", "Wahldokument");
    /**
     * The main and additional dialogs each carry a document-info and an upload-info label.
     * updateDocumentInfoLabel and updateUploadInfoLabel always set each pair together, so both
     * dialogs show the same state.
     */
    private JLabel documentInfoLabel, uploadInfoLabel, additionalDocumentInfoLabel, additionalUploadInfoLabel, epaStatusLabel;
    private JPanel epaParameterPanel, additionalEpaParameterPanel;
    private Color labelColorGreen = new Color(0xAADCAA),
        labelColorRed = new Color(0xDCAAAA);
    /**
     * The main dialog's OK button. The additional dialog's create action clicks it to finish the
     * whole dialog, while showDialog declares its own local okButton for the sub-dialog.
     */
    private JButton okButton;
    // Hausarzt und nachrichtliche Empfänger
    private EVAUeberweisenderArzt hArzt;
    /**
     * Copy-recipient ids offered by default: referrers whose info is "Nachrichtlich", plus the
     * referrer selected at start. The capacity of 4 is only an initial size.
     */
    private List<Long> nachrichtlichListeDefault = new ArrayList<>(4);
    private TableExComboBox ueberweisenderArztCombobox;

    /**
     * Initialisierung des Dialogs
     * @param evaClient das an der Praxissoftware angemeldete EVAClient-Objekt
     */
    public BriefschreibungDialog2026(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        evaConnector = evaClient.getEVAConnector();
        logger = evaClient.getLogger();
        uci = evaClient.getUCI();
        // The title combines the session id, a fixed label and the patient name, and the
        // additional dialog reuses it.
        dialogTitle = uci + " Arbeitsplatz" + " - Briefschreibung - " + evaClient.getPatientName();

        setTitle(dialogTitle);
        if (evaClient.getIconImages() != null) setIconImages(evaClient.getIconImages());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        // Because the dialog is modal, setVisible at the end of showDialog blocks until dispose,
        // and only then is returnValue read.
        setModal(true);
    }

    /**
     * Stays "-" unless the main OK action builds a result; cancel and the startup failure path
     * return it unchanged.
     */
    private String returnValue = "-"; // Rückgabewert

    /**
     * Der eigentliche Dialog
     * @param parent die Parent-Komponente, von der aus der Dialog aufgerufen wird (nicht zu verwechseln mit dem Owner)
     * @param daysBack Anzahl der Einträge zurück (&gt; 0) bzw. Anzahl der Tage vor dem Datum für das Von-Datum (&lt;= 0)
     * @param hausArzt Name des voreingestellten Behandlers bzw. Hausarztes
     * @param ueberweisendeAerzte Array aus ueberweisenden Ärzten
     * @param defaultVorlage Index der voreingestellten Briefvorlage (nicht ausgewertet)
     * @param vtvorlagen String-Array aus den Briefvorlagenbezeichnungen
     * @param vtvorlagengruppe String-Array aus den Briefvorlagengruppen
     * @param defaultBearbeiterDiktatZeichen Index des voreingestellten Diktatzeichens
     * @param bearbeiterDiktatZeichen String-Array aus den Diktatzeichen
     * @return String zur Auswertung, "-" bei Abbruch
     */
    public String showDialog(Component parent,
                             int daysBack,
                             String hausArzt,
                             String[] ueberweisendeAerzte,
                             int defaultVorlage,
                             String[] vtvorlagen,
                             String[] vtvorlagengruppe,
                             int defaultBearbeiterDiktatZeichen,
                             String[] bearbeiterDiktatZeichen,
                             int defaultAutorDiktatZeichen,
                             String[] autorDiktatZeichen,
                             Date datum,
                             String defaultfilter,
                             boolean datumsAenderungErlaubt,
                             String defaulttextgruppen,
                             String ejo
    ) {
        // A null or blank ejo becomes "0". The final copy EJO below can then be captured by the
        // lambdas and is used as a subscript of every output tree.
        if (ejo == null || ejo.isBlank()) ejo = "0";
        final String EJO = ejo;

        // The wait cursor is reset on the parent after the layout has been built, just before the
        // dialog becomes visible.
        if (parent != null) parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        Globals parameterGlobalsTmp = null;
        try {
            // Loads the parameter tree for this ejo. If the call throws, parameterGlobalsTmp stays
            // null and the dialog shows the error message instead of opening.
            parameterGlobalsTmp = evaConnector.getGlobals(uci, "K16", 6, new String[]{ EJO });
            // A failed Mapping initialisation is turned into an exception that lands in the same
            // catch and is only logged. By then parameterGlobalsTmp is already set, so the dialog
            // still opens with whatever Mapping returns.
            if (!Mapping.initialize(evaConnector, uci)) throw new MumpsExecuteException("Fehler beim Laden der ePA-Metadaten aus der Datenbank");
            // Copying to the family doctor is off only if the stored value equals "J". A missing
            // value or any other value leaves the flag true, and the same rule holds for the
            // referrer flag on the next line.
            nachrichtlichAnHausArzt = !Objects.equals(evaConnector.getValue(uci, "^PRM(\"\"BR\"\",\"\"NO_CC\"\",\"\"HA\"\")", false), "J");
            nachrichtlichAnUebwArzt = !Objects.equals(evaConnector.getValue(uci, "^PRM(\"\"BR\"\",\"\"NO_CC\"\",\"\"UA\"\")", false), "J");
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "Fehler beim Laden der ePA-Briefvorlagenparameter", ex);
        }
        // Without a parameter tree, no field can be prefilled, so the user is told, the dialog is
        // disposed and "-" is returned.
        if (parameterGlobalsTmp == null) {
            OkDialog.getInstance(evaClient).showDialog(
                evaClient.getMainPanel(),
                null,
                JOptionPane.WARNING_MESSAGE,
                dialogTitle,
                "",
                "<html>Der Briefschreibungsdialog konnte nicht aufgerufen werden:<br>Fehler beim Laden der Voreinstellungen aus der Datenbank</html>.");
            dispose();
            return returnValue;
        }

        parameterGlobalsIn = parameterGlobalsTmp;
        // The output tree gets the subscripts EJO and "EPA"; setGlobals at OK writes it under
        // them.
        epaParameterGlobalsOut = new Globals("K16", new String[]{ EJO, "EPA" });

        var ueberweisendeAerzteList = new ArrayList<String>();
        if (ueberweisendeAerzte != null && ueberweisendeAerzte.length > 0) {
                for (int i = 0; i < ueberweisendeAerzte.length; i++) {
                // Each entry is prefixed with its position and the separator. The confirmation
                // combo at OK keeps positions aligned with ueberweisenderArztCombobox, and its
                // renderer cuts the prefix off again.
                ueberweisendeAerzteList.add(i + "\u001f" + ueberweisendeAerzte[i]);
            }
        }


        String[] vorlagen = vtvorlagen;
        String[] vorlagengruppe = vtvorlagengruppe;

        // Auswahl der Vorlagengruppe
        // Vector für die Gruppennummern
        Vector<Integer> gruppenindex = new Vector<>();
        // gruppen holds the distinct group names shown in the combo. gruppenindex holds, at the
        // same position, the template index where that group first appears, and the blank entry at
        // position 0 maps to -1.
        Vector<String> gruppen = new Vector<>();
        JComboBox<String> listgruppe = new JComboBox<String>();
        int listgruppePreselectedIndex = -1;
        listgruppe.setRenderer(new CommonComboBoxRenderer());

        // Leerzeile
        gruppen.addElement("");
        gruppenindex.addElement(Integer.valueOf(-1));
        listgruppe.addItem("");

        // vorlagengruppe must be at least as long as vorlagen. For templates with groups A, blank,
        // A, B, gruppen becomes blank, A, B and gruppenindex becomes -1, 0, 3, because only the
        // first occurrence of a group is recorded and templates with an empty name are skipped.
        for (int i = 0; i < vorlagen.length; i++) {
            String voname = vorlagen[i];
            if (voname.length() > 0) {
                String vogruppe = vorlagengruppe[i];
                if (vogruppe.length() > 0 && !gruppen.contains(vogruppe)) {
                    gruppen.addElement(vogruppe);
                    gruppenindex.addElement(i);
                    listgruppe.addItem(vogruppe);
                    // If the caller's default filter matches a group, that group's combo position
                    // is remembered. Position 0 is the blank entry, so a match is always 1 or
                    // more.
                    if (vogruppe.equals(defaultfilter)) {
                        listgruppePreselectedIndex = listgruppe.getItemCount() - 1;
                    }
                }
            }
        }

        // Listgruppe nicht auswählbar machen, wenn keine Vorlagengruppe
        // vorhanden ist.
        if (gruppen.size() > 1) {
            listgruppe.setEnabled(true);
        } else {
            listgruppe.setEnabled(false);
        }

        // Leeres letztes Diktatzeichen entfernen
        if ((bearbeiterDiktatZeichen != null) && (bearbeiterDiktatZeichen.length > 0) && (bearbeiterDiktatZeichen[bearbeiterDiktatZeichen.length - 1] != null) && bearbeiterDiktatZeichen[bearbeiterDiktatZeichen.length - 1].isEmpty()) {
            String[] bearbeiterDiktatZeichenNeu = new String[bearbeiterDiktatZeichen.length - 1];
            for (int i = 0; i < (bearbeiterDiktatZeichen.length - 1); i++) {
                bearbeiterDiktatZeichenNeu[i] = bearbeiterDiktatZeichen[i];
            }
            bearbeiterDiktatZeichen = bearbeiterDiktatZeichenNeu;
        }

        if ((autorDiktatZeichen != null) && (autorDiktatZeichen.length > 0) && (autorDiktatZeichen[autorDiktatZeichen.length - 1] != null) && autorDiktatZeichen[autorDiktatZeichen.length - 1].isEmpty()) {
            String[] autorDiktatZeichenNeu = new String[autorDiktatZeichen.length - 1];
            for (int i = 0; i < (autorDiktatZeichen.length - 1); i++) {
                autorDiktatZeichenNeu[i] = autorDiktatZeichen[i];
            }
            autorDiktatZeichen = autorDiktatZeichenNeu;
        }


        // ********************************************************************************
        // ****************************** Layoutansatz ******************************
        // ********************************************************************************

        Border lowerEtchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);

        // ########### linke Seite ###########

        // Felder Dokumentenparameter:
        // Erstellungsdatum, Briefvorlage, Bearbeiter-Diktatzeichen, Autoren-Diktatzeichen
        final JPanel brParameterPanel = new JPanel(new MigLayout("wrap 2", "[grow][grow]"));
        brParameterPanel.setBorder(BorderFactory.createTitledBorder(lowerEtchedBorder, "Einstellungen zum Brief"));

        // A null date means today; the letter date, the date range defaults and the creation date
        // in the result all start from this value.
        if (datum == null) datum = new Date();
        final JXDatePicker datePicker = new JXDatePicker(datum);
        if(!datumsAenderungErlaubt) datePicker.setEnabled(false);
        final JLabel dateLabel = new JLabel("Erstellungsdatum:");
        dateLabel.setDisplayedMnemonic('D');
        dateLabel.setLabelFor(datePicker);
        brParameterPanel.add(dateLabel, "");
        brParameterPanel.add(datePicker, "wrap");
        brParameterPanel.add(new JSeparator(), "growx, span");

        // Vorlagenauswahl
        final Vector<Integer> vorlagenEvaindex = new Vector<>();
        // Vorlagenbezeichnungen
        final DefaultListModel<String> vorlagenlistModel = new DefaultListModel<>();
        final JXList vorlagenListe = new JXList(vorlagenlistModel);
        vorlagenListe.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        vorlagenListe.setVisibleRowCount(6);
        // Zebramuster
        vorlagenListe.setHighlighters(new Highlighter[]{HighlighterFactory.createAlternateStriping()});

        final JLabel vorlagengruppenlabel = new JLabel("Vorlagengruppe:");
        vorlagengruppenlabel.setDisplayedMnemonic('G');
        vorlagengruppenlabel.setDisplayedMnemonicIndex(8);
        vorlagengruppenlabel.setLabelFor(listgruppe);
        final JLabel vorlagenListeLabel = new JLabel("Briefvorlage:");
        vorlagenListeLabel.setDisplayedMnemonic('V');
        vorlagenListeLabel.setLabelFor(vorlagenListe);
        brParameterPanel.add(vorlagengruppenlabel);
        brParameterPanel.add(listgruppe, "growx, wrap");
        brParameterPanel.add(vorlagenListeLabel, "span 2");
        brParameterPanel.add(new JScrollPane(vorlagenListe), "span 2, growx");

        // Vorlagenauswahl Ende

        brParameterPanel.add(new JSeparator(), "growx, span");

        // Auswahl Diktatzeichen des Bearbeiters
        JComboBox<String> bearbeiterDiktatZeichenCombobox;
        if ((bearbeiterDiktatZeichen != null) && (bearbeiterDiktatZeichen.length > 0)) {
            // The default index must lie within the array, because JComboBox.setSelectedIndex
            // rejects indexes outside -1 to size minus 1. The same applies to the author codes
            // below.
            bearbeiterDiktatZeichenCombobox = new JComboBox<String>(bearbeiterDiktatZeichen);
            bearbeiterDiktatZeichenCombobox.setSelectedIndex(defaultBearbeiterDiktatZeichen);
        } else {
            bearbeiterDiktatZeichenCombobox = new JComboBox<String>();
        }
        bearbeiterDiktatZeichenCombobox.setRenderer(new CommonComboBoxRenderer());
        final JLabel bearbeiterDiktatZeichenLabel = new JLabel("Bearbeiter-Diktatzeichen:");
        bearbeiterDiktatZeichenLabel.setDisplayedMnemonic('B');
        bearbeiterDiktatZeichenLabel.setLabelFor(bearbeiterDiktatZeichenCombobox);
        brParameterPanel.add(bearbeiterDiktatZeichenLabel);
        brParameterPanel.add(bearbeiterDiktatZeichenCombobox, "growx");

        // Auswahl Diktatzeichen des Autors
        JComboBox<String> autorDiktatZeichenCombobox;
        if ((autorDiktatZeichen != null) && (autorDiktatZeichen.length > 0)) {
            autorDiktatZeichenCombobox = new JComboBox<String>(autorDiktatZeichen);
            autorDiktatZeichenCombobox.setSelectedIndex(defaultAutorDiktatZeichen);
        } else {
            autorDiktatZeichenCombobox = new JComboBox<String>();
        }
        autorDiktatZeichenCombobox.setRenderer(new CommonComboBoxRenderer());
        // Diktatzeichen Autor Ende
        autorDiktatZeichenCombobox.addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED) return;
            // Boolean.parseBoolean yields false for null, so a template without an EPA flag never
            // triggers the sync.
            if (Boolean.parseBoolean(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA")) &&
                Objects.equals(Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA", "author")).orElse("?select"), "?select")) {
                if (autorDiktatZeichenCombobox.getSelectedItem() instanceof String autorDZ) {
                    for (String authorString : authorList) {
                        if (Objects.equals(autorDZ, authorString.split("\u001f", 2)[0])) {
                            authorComboBox.setSelectedItem(authorString);
                            break;
                        }
                    }
                }
            }
        });

        final JLabel autorDiktatZeichenLabel = new JLabel("Autoren-Diktatzeichen:");
        autorDiktatZeichenLabel.setDisplayedMnemonic('U');
        autorDiktatZeichenLabel.setLabelFor(autorDiktatZeichenCombobox);
        brParameterPanel.add(autorDiktatZeichenLabel);
        brParameterPanel.add(autorDiktatZeichenCombobox, "growx");

        brParameterPanel.add(new JSeparator(), "growx, span");

        // Textgruppenauswahl
        brParameterPanel.add(new JLabel("Eintr\u00e4ge aus Textgruppe \u00fcbernehmen:"), "span 2");
        JXDatePicker vonDatumPicker;
        // bis einschließlich bei daysBack <= 0
        if (daysBack <= 0) {
            Date vonDatum = new Date(datum.getTime()
                - daysBack * -1L * 24L * 60L * 60L * 1000L);
            vonDatumPicker = new JXDatePicker(vonDatum);
        } else {
            vonDatumPicker = new JXDatePicker();
            vonDatumPicker.setDate(null);
        }
        final JLabel vonDatumLabel = new JLabel("Von:");
        vonDatumLabel.setDisplayedMnemonic('N');
        vonDatumLabel.setLabelFor(vonDatumPicker);
        brParameterPanel.add(vonDatumLabel);
        brParameterPanel.add(vonDatumPicker);
        JXDatePicker bisDatumPicker = new JXDatePicker(datum);
        if (daysBack > 0) {
            bisDatumPicker.setDate(null);
        }
        final JLabel bisDatumLabel = new JLabel("Bis:");
        bisDatumLabel.setDisplayedMnemonic('S');
        bisDatumLabel.setLabelFor(bisDatumPicker);
        brParameterPanel.add(bisDatumLabel);
        brParameterPanel.add(bisDatumPicker);
        JTextField eintraegeZurueckTextfield;
        // bis einschließlich bei daysBack <= 0
        if (daysBack > 0) {
            eintraegeZurueckTextfield = new JTextField(Integer.toString(daysBack));
        } else {
            eintraegeZurueckTextfield = new JTextField();
        }
        eintraegeZurueckTextfield.setColumns(2);
        final JLabel eintraegeZurueckLabel = new JLabel("Eintr\u00e4ge zur\u00fcck:");
        eintraegeZurueckLabel.setDisplayedMnemonic('Z');
        eintraegeZurueckLabel.setLabelFor(eintraegeZurueckTextfield);
        brParameterPanel.add(eintraegeZurueckLabel);
        brParameterPanel.add(eintraegeZurueckTextfield);
        // Textgruppenauswahl Ende
        // DocumentFilter für die Textfelder
        DocumentFilter upfilter = new UppercaseDocumentFilter();
        // Textfeld für die Textgruppen
        final JTextField textgruppenTextfield = new JTextField(defaulttextgruppen.trim());
        ((AbstractDocument) (textgruppenTextfield.getDocument())).setDocumentFilter(upfilter);
        // The text-group field and its label are shown only while they hold text; the template
        // listener re-evaluates this on every selection.
        textgruppenTextfield.setVisible(!defaulttextgruppen.isBlank());
        final JLabel textgruppenLabel = new JLabel("Textgruppen:");
        textgruppenLabel.setDisplayedMnemonic('T');
        textgruppenLabel.setLabelFor(textgruppenTextfield);
        textgruppenLabel.setVisible(!defaulttextgruppen.isBlank());
        brParameterPanel.add(textgruppenLabel);
        brParameterPanel.add(textgruppenTextfield, "growx");
        // Ende der Textgruppen

        brParameterPanel.add(new JSeparator(), "growx, span");

        // Textfeld fuer die Beschreibung
        final JTextField beschreibungTextfield = new JTextField();
        final JLabel beschreibungLabel = new JLabel("Beschreibung:");
        beschreibungLabel.setDisplayedMnemonic('E');
        beschreibungLabel.setLabelFor(beschreibungTextfield);
        // Ende der Beschreibung

        brParameterPanel.add(beschreibungLabel);
        brParameterPanel.add(beschreibungTextfield, "growx");
        brParameterPanel.add(new JSeparator(), "growx, span");

        // Informationen über die nachrichtlichen Empfänger und den Hausarzt abfragen
        try {
            // The family doctor id comes from the HA node, where a missing value counts as 0 and
            // means no doctor. A non-numeric value throws into the catch below, which also skips
            // the whole copy-recipient loop.
            long haId = Long.parseLong(Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("HA"))
                .orElse("0"));
            if (haId > 0) {
                hArzt = this.evaClient.getEVAConnector().getEVAUeberweisenderArzt(this.evaClient.getUCI(), haId);
            }

            // Walks every UA entry and keeps those whose info reads "Nachrichtlich". The entry's
            // own value is the referrer id, and ids of 0 or less are ignored.
            for (var entry : parameterGlobalsIn.getGlobalMap().get("UA").getGlobalMap().entrySet()) {
                var key = entry.getKey();
                if (key != null && parameterGlobalsIn.getValueFromSubindizes("UA", key) != null && Objects.equals(parameterGlobalsIn.getValueFromSubindizes("UA", key, "info"), "Nachrichtlich")) {
                    Long uaId = Long.valueOf(Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("UA",
                        key)).orElse("0"));
                    if (uaId > 0) {
                        nachrichtlichListeDefault.add(uaId);
                    }
                }
            }
        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "Fehler beim Abruf von Briefmetadaten", e);
        }

        // Auswahl des Ueberweisers oder des Hausarztes
        brParameterPanel.add(new JLabel("Adressat:"), "span 2");
        ButtonGroup radioButtons = new ButtonGroup();

        // Hausarzt
        JTextField hausarztTextfield = new JTextField(hausArzt);
        hausarztTextfield.setEditable(false);
        // hArzt may still be null here if no doctor id was stored or the lookup did not run.
        hausarztTextfield.setToolTipText(UaMisc.getUaToolTipText(evaClient, evaClient.getUCI(), hArzt, false, false));

        hausArztRadioButton = new JRadioButton("Hausarzt");
        hausArztRadioButton.setMnemonic('H');
        radioButtons.add(hausArztRadioButton);
        brParameterPanel.add(hausArztRadioButton);
        brParameterPanel.add(hausarztTextfield, "growx");

        // Ueberweisender Arzt
        ueberweisenderArztRadioButton = new JRadioButton("Überweisender Arzt");
        ueberweisenderArztRadioButton.setMnemonic('W');
        radioButtons.add(ueberweisenderArztRadioButton);

        // Mirrors the ids in the copy list model. The listener rebuilds it on every insert and
        // removal, so the contains checks below can prevent duplicates without scanning panels.
        var nachrichtlichCurrent = new ArrayList<Long>(4);
        var nachrichtlichListeModel = new DefaultListModel<UaPanel>();
        nachrichtlichListeModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                nachrichtlichCurrent.clear();
                nachrichtlichListeModel.elements().asIterator().forEachRemaining(panel -> {
                    nachrichtlichCurrent.add(Long.valueOf(panel.eua.getID()));
                });
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                nachrichtlichCurrent.clear();
                nachrichtlichListeModel.elements().asIterator().forEachRemaining(panel -> {
                    nachrichtlichCurrent.add(Long.valueOf(panel.eua.getID()));
                });
            }

            // Replacements in the model are not mirrored; all code in this dialog changes the
            // model only with add and remove.
            @Override
            public void contentsChanged(ListDataEvent e) {
            }

        });

        // UA Tablemodell laden
        var uaTableModel = new BriefschreibungUaTableModel(evaClient, parameterGlobalsIn);
        // The referrer combo is built only when the caller passed referrers and the table model
        // has rows. Otherwise a disabled empty combo takes its place and the family doctor is
        // preselected.
        if (!ueberweisendeAerzteList.isEmpty() && uaTableModel.getRowCount() > 0) {
            ueberweisenderArztCombobox = new TableExComboBox(uaTableModel) {

                // Tabelle anpassen
                @Override
                protected JTable createTable(TableModel model) {
                    SortableTable table = new NavigationSortableTable(model);
                    table.setColumnAutoResizable(true);
                    table.setColumnSelectionAllowed(false);
                    table.setOptimized(true);
                    table.setShowVerticalLines(true);
                    table.setShowHorizontalLines(true);
                    table.getTableHeader().setReorderingAllowed(false);
                    FontMetrics fm = table.getFontMetrics(table.getFont());
                    table.setRowHeight(fm.getHeight() + table.getRowMargin());
                    // Column 0 holds the key that the combo reports as its value. It is removed
                    // from the view, but setValueColumnIndex(0) below still reads it from the
                    // model.
                    table.removeColumn(table.getColumnModel().getColumn(0)); // Die erste Spalte wird nicht angezeigt (evai)
                    TableUtils.autoResizeAllColumns(table);
                    return table;
                }

                @Override
                protected void setupTable(JTable table) {
                    super.setupTable(table);
                    // The popup is as wide as the table and twelve rows high.
                    setPreferredPopupSize(new Dimension(table.getPreferredSize().width, table.getRowHeight() * 12));
                }
            };

            ueberweisenderArztCombobox.setSettingPopupInitialValue(true);
            ueberweisenderArztCombobox.setStretchToFit(true);
            ueberweisenderArztCombobox.setKeepPopupSize(true);
            ueberweisenderArztCombobox.setValueColumnIndex(0);
            // The first row is preselected, so getSelectedIndex is at least 0 whenever this branch
            // ran.
            ueberweisenderArztCombobox.setSelectedIndex(0);
            // At most ten rows are visible; with three referrers the limit is three.
            ueberweisenderArztCombobox.setMaximumRowCount(Math.min(ueberweisendeAerzteList.size(), 10));
            ueberweisenderArztCombobox.setPopupType(0);
            ueberweisenderArztCombobox.setRenderer(new DefaultListCellRenderer() {

                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    // An index below 0 means the closed combo is being drawn. Its value is the UA
                    // key, used to look up name, schein and info. For schein X and info Y, the
                    // text reads name (X Y); with only info Y, it reads name (Y).
                    if (index < 0 && value instanceof String) {
                        if (ueberweisenderArztCombobox.isValid()) {
                            String selectedIndex = (String) value;
                            String text = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("UA", selectedIndex, "name")).orElse("");
                            String schein = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("UA", selectedIndex, "schein")).orElse("");
                            String info = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("UA", selectedIndex, "info")).orElse("");
                            if (!(schein.isBlank() && info.isBlank())) {
                                text += " (" + schein;
                                text += (!schein.isBlank() && !info.isBlank()) ? " " : "";
                                text += info + ")";
                            }
                            setText(text);
                            ueberweisenderArztCombobox.setToolTipText(uaTableModel.getUaToolTipText(selectedIndex));
                        }
                    }
                    return this;
                }
            });
            // Choosing a referrer removes that referrer from the copy list, so the addressee is
            // not also listed as a copy. Only the first matching panel is removed.
            ueberweisenderArztCombobox.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String uaId = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("UA", String.valueOf(e.getItem()))).orElse("0");
                    for (int i = 0; i < nachrichtlichListeModel.size(); i++) {
                        if (Objects.equals(Long.toString(nachrichtlichListeModel.get(i).eua.getID()), uaId)) {
                            nachrichtlichListeModel.remove(i);
                            break;
                        }
                    }
                }
            });

            // With a referrer as addressee, that referrer's id is added to the defaults unless
            // already present. The copy loop below skips it as long as it stays selected.
            ueberweisenderArztRadioButton.setSelected(true);
            Long uaId = getSelectedUaId();
            if (!nachrichtlichListeDefault.contains(uaId)) {
                nachrichtlichListeDefault.add(getSelectedUaId());
            }
        } else {
            ueberweisenderArztCombobox = new TableExComboBox();
            ueberweisenderArztCombobox.setEnabled(false);
            hausArztRadioButton.setSelected(true);
        }

        ueberweisenderArztCombobox.setEditable(false);

        brParameterPanel.add(ueberweisenderArztRadioButton);
        brParameterPanel.add(ueberweisenderArztCombobox, "growx, wrap");
        // Ende Auswahl des Überweisers

        // Information über die (Weiteren) Nachrichtlichen Empfänger
        if (ueberweisenderArztRadioButton.isSelected() && nachrichtlichAnHausArzt && hArzt != null && !nachrichtlichCurrent.contains(hArzt.getID())) {
            nachrichtlichListeModel.addElement(new UaPanel(evaClient, evaClient.getUCI(), hArzt, false));
        }

        // The stored defaults are added as copies, except the current addressee and ids already
        // listed. Each one is fetched from the connector.
        if (nachrichtlichAnUebwArzt) {
            for (var uaId : nachrichtlichListeDefault) {
                if (!Objects.equals(uaId, getSelectedUaId()) && !nachrichtlichCurrent.contains(uaId)) {
                    EVAUeberweisenderArzt eua = evaClient.getEVAConnector().getEVAUeberweisenderArzt(evaClient.getUCI(), uaId);
                    nachrichtlichListeModel.addElement(new UaPanel(evaClient, evaClient.getUCI(), eua, false));
                }
            }
        }

        // The toggle listener is installed only when a family doctor is known, because both
        // branches use hArzt's id.
        if (hArzt != null) {
            hausArztRadioButton.addItemListener(e -> {
                // Addressing the family doctor removes the doctor from the copies.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    for (int i = 0; i < nachrichtlichListeModel.size(); i++) {
                        if (nachrichtlichListeModel.get(i).eua.getID() == hArzt.getID())  {
                            nachrichtlichListeModel.remove(i);
                            break;
                        }
                    }
                } else {
                    if (nachrichtlichAnHausArzt && !nachrichtlichCurrent.contains(hArzt.getID())) {
                        nachrichtlichListeModel.add(0, new UaPanel(evaClient, evaClient.getUCI(), hArzt, false));
                    }
                    for (int i = 0; i < nachrichtlichListeModel.size(); i++) {
                        if (nachrichtlichListeModel.get(i).eua.getID() == getSelectedUaId())  {
                            nachrichtlichListeModel.remove(i);
                            break;
                        }
                    }
                }
                // The referrer combo is editable only while the family doctor radio button is not
                // selected.
                ueberweisenderArztCombobox.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
            });
        }

        // An empty panel serves only as a size template for the list renderer and the viewport.
        UaPanel uaDefaultListPanel = new UaPanel(evaClient, evaClient.getUCI(), null, false);
        JList<UaPanel> nachrichtlichListe = UaMisc.getUaPanelList(this.evaClient, this.evaClient.getUCI(), nachrichtlichListeModel, uaDefaultListPanel, 0);

        JScrollPane nachrichtlichScrollPane = new JScrollPane(nachrichtlichListe);
        // The viewport is two template panels wide plus 12 pixels and two panels high.
        nachrichtlichScrollPane.getViewport().setPreferredSize(new Dimension(2 * uaDefaultListPanel.getPreferredSize().width + 12, 2 * uaDefaultListPanel.getPreferredSize().height));

        JLabel nachrichtlichLabel = new JLabel("Nachrichtlich:");
        nachrichtlichLabel.setDisplayedMnemonic('A');
        nachrichtlichLabel.setLabelFor(nachrichtlichListe);

        JButton nachrichtlichButton = new JButton("Empfänger hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
        nachrichtlichButton.setMnemonic('R');
        // The popup is rebuilt on every click, so it offers exactly the recipients that are
        // missing at that moment.
        nachrichtlichButton.addActionListener(e -> {
            JPopupMenu popUpMenu = new JPopupMenu();

            // Item für UA Suche
            JMenuItem itemUA = new JMenuItem("Ärztestammdaten/Verzeichnisdienst", Icons.getSmallImageIcon("medical", "Search doctor"));
            itemUA.setMnemonic('D');
            itemUA.addActionListener(event -> {
                UASucheDialog dlg = new UASucheDialog(evaClient);
                // A null id means the search was closed without a choice. The addressee and
                // already-listed ids are not added again.
                Long uaId = dlg.enableDialog(this, evaClient.getUCI(), "", "", false, false, false, false, false, 0);
                if (uaId != null && !Objects.equals(uaId, getSelectedUaId()) && !nachrichtlichCurrent.contains(uaId)) {
                    EVAUeberweisenderArzt eua = evaClient.getEVAConnector().getEVAUeberweisenderArzt(evaClient.getUCI(), uaId);
                    eua.setTimeStampZero();
                    nachrichtlichListeModel.addElement(new UaPanel(evaClient, evaClient.getUCI(), eua, false));
                }
            });
            popUpMenu.add(itemUA);

            // Hausarzt anbieten, falls er zur Auswahl steht
            if (ueberweisenderArztRadioButton.isSelected() && hArzt != null && !nachrichtlichCurrent.contains(hArzt.getID())) {
                JMenuItem item1 = new JMenuItem("Hausarzt:" + " ".repeat(10) + UaMisc.getUaName(evaClient, evaClient.getUCI(), hArzt), 'H');
                item1.addActionListener(event -> {
                    nachrichtlichListeModel.addElement(new UaPanel(evaClient, evaClient.getUCI(), hArzt, false));
                });
                popUpMenu.add(item1);
            }

            // Weitere Ärzte aus der Liste anbieten
            nachrichtlichListeDefault.stream().filter(uaId -> !nachrichtlichCurrent.contains(uaId) && !Objects.equals(uaId, getSelectedUaId())).forEach(uaId -> {
                EVAUeberweisenderArzt eua = evaClient.getEVAConnector().getEVAUeberweisenderArzt(evaClient.getUCI(), uaId);
                JMenuItem item = new JMenuItem("Überweisender Arzt: " + UaMisc.getUaName(evaClient, evaClient.getUCI(), eua));
                item.addActionListener(event -> {
                    // The conditions are checked again on click, because the list or the addressee
                    // may have changed since the menu was built.
                    if (!Objects.equals(uaId, getSelectedUaId()) && !nachrichtlichCurrent.contains(uaId)) {
                        eua.setTimeStampZero();
                        nachrichtlichListeModel.addElement(new UaPanel(evaClient, evaClient.getUCI(), eua, false));
                    }
                });
                popUpMenu.add(item);
            });

            // Schließfunktion für die behelfsweise Option des Auswahlmenüs
            popUpMenu.registerKeyboardAction(event -> popUpMenu.setVisible(false), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            popUpMenu.registerKeyboardAction(event -> popUpMenu.setVisible(false), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

            // The popup opens 5 pixels right of and below the button, with coordinates relative to
            // the root pane.
            popUpMenu.show(this.rootPane, nachrichtlichButton.getX() + 5, nachrichtlichButton.getY() + nachrichtlichButton.getHeight() + 5);
        });

        brParameterPanel.add(nachrichtlichLabel);
        brParameterPanel.add(nachrichtlichButton, "wrap");
        brParameterPanel.add(nachrichtlichScrollPane, "grow, span");
        // Ende Information über die (Weiteren) Nachrichtlichen Empfänger


        ////////////// Bereich zu ePA ///////////////

        patientPreferenceBlockUpload = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("EPA", "patientPreferenceBlockUpload")).orElse("false");
        patientPreferenceNonCritical = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("EPA", "patientPreferenceNonCritical")).orElse("");
        patientPreferenceStigmatizing = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("EPA", "patientPreferenceStigmatizing")).orElse("");
        patientPreferenceGenomeTest = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("EPA", "patientPreferenceGenomeTest")).orElse("");
        isGenomeTestSigned = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("EPA", "isGenomeTestSigned")).orElse("false");
        epaStatus = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("EPA", "status")).orElse("noRecordFound");

        // Mappings laden
        kdlCodes = new ArrayList<>(Mapping.getKDLCodes());
        classCodes = Mapping.getMappingCodes(Mapping.EPADocumentProperty.CLASS_CODE);
        typeCodes = Mapping.getMappingCodes(Mapping.EPADocumentProperty.TYPE_CODE);
        eventCodes = Mapping.getMappingCodes(Mapping.EPADocumentProperty.EVENT_CODE);
        formatCodes = Mapping.getMappingCodes(Mapping.EPADocumentProperty.FORMAT_CODE);
        languageCodes = Mapping.getMappingCodes(Mapping.EPADocumentProperty.LANGUAGE_CODE);
        // Only event codes whose code system equals this exact string are offered in the event
        // combo.
        eventCodesFiltered = eventCodes.stream().filter(mappingCode -> Objects.equals(mappingCode.getCodeSystem(), "urn:oid:1.3.6.1.4.1.19376.3.276.1.5.16")).toList();

        // AuthorList
        authorList = new ArrayList<>(100);
        // The sentinel entry comes first, so an unmatched author falls back to position 0.
        authorList.add("?select\u001fAuswählen");
        // Author entries come from EPA authorList, where each key is the Kürzel and the node value
        // is the name. Entries without a value or name are skipped. A 35-character name is cut to
        // 30 characters plus an ellipsis.
        var entrySet = parameterGlobalsIn.getGlobalMap().get("EPA").get("authorList").getGlobalMap().entrySet();
        for (var entry : entrySet) {
            if (entry.getValue().getValue() == null) continue;
            String name = entry.getValue().getValue().getValue();
            if (name == null) continue;
            if (name.length() > 30) name = name.substring(0, 30).concat("\u2026");
            String dokukuerzel = entry.getKey();
            String value = dokukuerzel + "\u001f" + name;
            authorList.add(value);
        }

        // Defaultwerte
        Border emptyBorder = BorderFactory.createEmptyBorder(4, 4, 4, 4);
        // Gaps scale with the font factor and are truncated to int; for example, a factor of 1.2
        // gives gapy 6 and gapx 18.
        int gapy = (int) (5 * Icons.getFontSizeFactor());
        int gapx = (int) (15 * Icons.getFontSizeFactor());
        Font labelFont = getContentPane().getFont();
        // The code combos are at least as wide as 40 digits and at most as wide as 60 digits in
        // the content font; the minimum grows later to the widest preferred combo.
        int comboBoxMinimumWidth = getContentPane().getFontMetrics(labelFont).stringWidth("0123456789012345678901234567890123456789");
        int comboBoxMaximumWidth = getContentPane().getFontMetrics(labelFont).stringWidth("012345678901234567890123456789012345678901234567890123456789");
        Font labelFont1 = labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize() + 1);
        setLayout(new BorderLayout(gapy, 0));
        epaParameterPanel = new JPanel(new MigLayout("gapx " + gapx));
        epaParameterPanel.setBorder(BorderFactory.createTitledBorder(lowerEtchedBorder, "Einstellungen zum ePA-Dokument"));

        // Praxisentscheidung in ePA hochladen
        final JLabel intendedPracticeLabel = new JLabel("Praxisentscheidung:");
        intendedPracticeLabel.setFont(labelFont1);
        epaParameterPanel.add(intendedPracticeLabel, "wrap");

        isUploadIntendedPracticeYesRadioButton = new JRadioButton("Ja");
        isUploadIntendedPracticeNoRadioButton = new JRadioButton("Nein");
        isUploadIntendedPracticePendingRadioButton = new JRadioButton("Unklar");

        ButtonGroup isUploadIntendedPracticeButtonGroup = new ButtonGroup();
        isUploadIntendedPracticeButtonGroup.add(isUploadIntendedPracticeYesRadioButton);
        isUploadIntendedPracticeButtonGroup.add(isUploadIntendedPracticeNoRadioButton);
        isUploadIntendedPracticeButtonGroup.add(isUploadIntendedPracticePendingRadioButton);

        final JLabel isUploadIntendedPracticeLabel = new JLabel("In ePA hochladen");
        isUploadIntendedPracticeLabel.setLabelFor(isUploadIntendedPracticeYesRadioButton);

        // 1.25 × gapx is concatenated as a decimal, so gapx 15 yields the constraint "gapx 18.75".
        JPanel isUploadIntendedPracticePanel = new JPanel(new MigLayout("insets 0, gapx " + 1.25 * gapx));
        isUploadIntendedPracticePanel.add(isUploadIntendedPracticeYesRadioButton);
        isUploadIntendedPracticePanel.add(isUploadIntendedPracticeNoRadioButton);
        isUploadIntendedPracticePanel.add(isUploadIntendedPracticePendingRadioButton);

        epaParameterPanel.add(isUploadIntendedPracticeLabel, "gap para");
        epaParameterPanel.add(isUploadIntendedPracticePanel, "wrap " + gapy);

        // Patienten Information wie, das Dokument hochgeladen werden darf
        final JLabel documentStatusLabel = new JLabel("Dokumentenstatus:");
        documentStatusLabel.setFont(labelFont1);
        epaParameterPanel.add(documentStatusLabel, "wrap");

        // isGenomeTest
        isGenomeTestYesRadioButton = new JRadioButton("Ja");
        isGenomeTestNoRadioButton = new JRadioButton("Nein");
        isGenomeTestPendingRadioButton = new JRadioButton("Unklar");

        ButtonGroup isGenomeTestButtonGroup = new ButtonGroup();
        isGenomeTestButtonGroup.add(isGenomeTestYesRadioButton);
        isGenomeTestButtonGroup.add(isGenomeTestNoRadioButton);
        isGenomeTestButtonGroup.add(isGenomeTestPendingRadioButton);

        final JLabel isGenomeTestLabel = new JLabel("Genom:", Icons.getLargeImageIcon("epa", "Gendiagnostisch"), SwingConstants.LEADING);
        isGenomeTestLabel.setIconTextGap(gapx / 2);
        isGenomeTestLabel.setDisplayedMnemonic('M');
        isGenomeTestLabel.setDisplayedMnemonicIndex(4);
        isGenomeTestLabel.setLabelFor(isGenomeTestYesRadioButton);

        JPanel isGenomeTestPanel = new JPanel(new MigLayout("insets 0, gapx " + 1.25 * gapx));
        isGenomeTestPanel.add(isGenomeTestYesRadioButton);
        isGenomeTestPanel.add(isGenomeTestNoRadioButton);
        isGenomeTestPanel.add(isGenomeTestPendingRadioButton);

        epaParameterPanel.add(isGenomeTestLabel, "gap para");
        epaParameterPanel.add(isGenomeTestPanel, "wrap");

        // isStigmatizing
        isStigmatizingYesRadioButton = new JRadioButton("Ja");
        isStigmatizingNoRadioButton = new JRadioButton("Nein");
        isStigmatizingPendingRadioButton = new JRadioButton("Unklar");

        ButtonGroup isStigmatizingButtonGroup = new ButtonGroup();
        isStigmatizingButtonGroup.add(isStigmatizingYesRadioButton);
        isStigmatizingButtonGroup.add(isStigmatizingNoRadioButton);
        isStigmatizingButtonGroup.add(isStigmatizingPendingRadioButton);

        final JLabel isStigmatizingLabel = new JLabel("Stigmatisierend:", Icons.getLargeImageIcon("epa", "Stigmatisierend"), SwingConstants.LEADING);
        isStigmatizingLabel.setIconTextGap(gapx / 2);
        isStigmatizingLabel.setDisplayedMnemonic('I');
        isStigmatizingLabel.setDisplayedMnemonicIndex(2);
        isStigmatizingLabel.setLabelFor(isStigmatizingYesRadioButton);

        JPanel isStigmatizingPanel = new JPanel(new MigLayout("insets 0, gapx " + 1.25 * gapx));
        isStigmatizingPanel.add(isStigmatizingYesRadioButton);
        isStigmatizingPanel.add(isStigmatizingNoRadioButton);
        isStigmatizingPanel.add(isStigmatizingPendingRadioButton);

        epaParameterPanel.add(isStigmatizingLabel, "gap para");
        epaParameterPanel.add(isStigmatizingPanel, "wrap");

        // isDiscussionNecessary
        isDiscussionNecessaryYesRadioButton = new JRadioButton("Ja");
        isDiscussionNecessaryNoRadioButton = new JRadioButton("Nein");
        isDiscussionNecessaryPendingRadioButton = new JRadioButton("Unklar");

        ButtonGroup isDiscussionNecessaryButtonGroup = new ButtonGroup();
        isDiscussionNecessaryButtonGroup.add(isDiscussionNecessaryYesRadioButton);
        isDiscussionNecessaryButtonGroup.add(isDiscussionNecessaryNoRadioButton);
        isDiscussionNecessaryButtonGroup.add(isDiscussionNecessaryPendingRadioButton);

        final JLabel isDiscussionNecessaryLabel = new JLabel("Zu besprechen:", Icons.getLargeImageIcon("epa", "ZuBesprechen"), SwingConstants.LEADING);
        isDiscussionNecessaryLabel.setIconTextGap(gapx / 2);
        isDiscussionNecessaryLabel.setDisplayedMnemonic('R');
        isDiscussionNecessaryLabel.setDisplayedMnemonicIndex(7);
        isDiscussionNecessaryLabel.setLabelFor(isDiscussionNecessaryYesRadioButton);

        JPanel isDiscussionNecessaryPanel = new JPanel(new MigLayout("insets 0, gapx " + 1.25 * gapx));
        isDiscussionNecessaryPanel.add(isDiscussionNecessaryYesRadioButton);
        isDiscussionNecessaryPanel.add(isDiscussionNecessaryNoRadioButton);
        isDiscussionNecessaryPanel.add(isDiscussionNecessaryPendingRadioButton);

        epaParameterPanel.add(isDiscussionNecessaryLabel, "gap para");
        epaParameterPanel.add(isDiscussionNecessaryPanel, "wrap " + gapy);

        // Patientenentscheidung

        Icon isUploadIntendedPatientGenomeTestIcon;
        String isUploadIntendedPatientGenomeTestToolTipText;
        // Only the preferences "yes", "no" and "ask" have their own icon and tooltip. Any other
        // value, including the empty default, shows the neutral icon and the not-set text. The two
        // switches below follow the same scheme.
        switch (patientPreferenceGenomeTest) {
            case "yes" -> {
                isUploadIntendedPatientGenomeTestIcon = Icons.getLargeImageIcon("epa", "GendiagnostischErlaubt");
                isUploadIntendedPatientGenomeTestToolTipText = "<html>Genom Dokumente: &bdquo;Ja, immer hochladen&rdquo;</html>";
            }
            case "no" -> {
                isUploadIntendedPatientGenomeTestIcon = Icons.getLargeImageIcon("epa", "GendiagnostischVerbot");
                isUploadIntendedPatientGenomeTestToolTipText = "<html>Genom Dokumente: &bdquo;Nein, nie hochladen&rdquo;</html>";
            }
            case "ask" -> {
                isUploadIntendedPatientGenomeTestIcon = Icons.getLargeImageIcon("epa", "GendiagnostischFragen");
                isUploadIntendedPatientGenomeTestToolTipText = "<html>Genom Dokumente: &bdquo;Mich fragen&rdquo;</html>";
            }
            default -> {
                isUploadIntendedPatientGenomeTestIcon = Icons.getLargeImageIcon("epa", "Gendiagnostisch");
                isUploadIntendedPatientGenomeTestToolTipText = "Genom Dokumente: (Einstellung nicht hinterlegt)";
            }
        }

        JLabel isUploadIntendedPatientGenomeTestLabel = new JLabel(isUploadIntendedPatientGenomeTestIcon);
        isUploadIntendedPatientGenomeTestLabel.setToolTipText(isUploadIntendedPatientGenomeTestToolTipText);

        Icon isUploadIntendedPatientStigmatizingIcon;
        String isUploadIntendedPatientStigmatizingToolTipText;
        switch (patientPreferenceStigmatizing) {
            case "yes" -> {
                isUploadIntendedPatientStigmatizingIcon = Icons.getLargeImageIcon("epa", "StigmatisierendErlaubt");
                isUploadIntendedPatientStigmatizingToolTipText = "<html>Stigmatisierende Dokumente: &bdquo;Ja, immer hochladen&rdquo;</html>";
            }
            case "no" -> {
                isUploadIntendedPatientStigmatizingIcon = Icons.getLargeImageIcon("epa", "StigmatisierendVerbot");
                isUploadIntendedPatientStigmatizingToolTipText = "<html>Stigmatisierende Dokumente: &bdquo;Nein, nie hochladen&rdquo;</html>";
            }
            case "ask" -> {
                isUploadIntendedPatientStigmatizingIcon = Icons.getLargeImageIcon("epa", "StigmatisierendFragen");
                isUploadIntendedPatientStigmatizingToolTipText = "<html>Stigmatisierende Dokumente: &bdquo;Mich fragen&rdquo;</html>";
            }
            default -> {
                isUploadIntendedPatientStigmatizingIcon = Icons.getLargeImageIcon("epa", "Stigmatisierend");
                isUploadIntendedPatientStigmatizingToolTipText = "Stigmatisierende Dokumente: (Einstellung nicht hinterlegt)";
            }
        }

        JLabel isUploadIntendedPatientStigmatizingLabel = new JLabel(isUploadIntendedPatientStigmatizingIcon);
        isUploadIntendedPatientStigmatizingLabel.setToolTipText(isUploadIntendedPatientStigmatizingToolTipText);

        Icon isUploadIntendedPatientNonCriticalIcon;
        String isUploadIntendedPatientNonCriticalToolTipText;
        switch (patientPreferenceNonCritical) {
            case "yes" -> {
                isUploadIntendedPatientNonCriticalIcon = Icons.getLargeImageIcon("epa", "UnkritischErlaubt");
                isUploadIntendedPatientNonCriticalToolTipText = "<html>Unkritische Dokumente: &bdquo;Ja, immer hochladen&rdquo;</html>";
            }
            case "no" -> {
                isUploadIntendedPatientNonCriticalIcon = Icons.getLargeImageIcon("epa", "UnkritischVerbot");
                isUploadIntendedPatientNonCriticalToolTipText = "<html>Unkritische Dokumente: &bdquo;Nein, nie hochladen&rdquo;</html>";
            }
            case "ask" -> {
                isUploadIntendedPatientNonCriticalIcon = Icons.getLargeImageIcon("epa", "UnkritischFragen");
                isUploadIntendedPatientNonCriticalToolTipText = "<html>Unkritische Dokumente: &bdquo;Mich fragen&rdquo;</html>";
            }
            default -> {
                isUploadIntendedPatientNonCriticalIcon = Icons.getLargeImageIcon("epa", "Unkritisch");
                isUploadIntendedPatientNonCriticalToolTipText = "Unkritische Dokumente: (Einstellung nicht hinterlegt)";
            }
        }

        JLabel isUploadIntendedPatientNonCriticalLabel = new JLabel(isUploadIntendedPatientNonCriticalIcon);
        isUploadIntendedPatientNonCriticalLabel.setToolTipText(isUploadIntendedPatientNonCriticalToolTipText);

        // The empty item stands for no decision. The renderer shows it, and any non-string value,
        // as "Auswählen".
        isUploadIntendedPatientComboBox = new JComboBox<>(new String[]{ "", "yes", "no", "pending" });
        isUploadIntendedPatientComboBox.setRenderer(new CommonComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof String isUploadIntendedPatient) {
                    switch (isUploadIntendedPatient) {
                        case "yes" -> setText("Ja, hochladen");
                        case "no" -> setText("Nein, nicht hochladen");
                        case "pending" -> setText("Unklar");
                        default -> setText("Auswählen");
                    }
                } else setText("Auswählen");
                // When the combo is closed, the displayed text follows its enabled state, so
                // toggleComponents greys it out too.
                if (index < 0) setEnabled(isUploadIntendedPatientComboBox.isEnabled());
                return this;
            }
        });

        JLabel isUploadIntendedPatientLabel = new JLabel("Patientenentscheidung:");
        isUploadIntendedPatientLabel.setFont(labelFont1);
        isUploadIntendedPatientLabel.setDisplayedMnemonic('P');
        isUploadIntendedPatientLabel.setDisplayedMnemonicIndex(0);
        isUploadIntendedPatientLabel.setLabelFor(isUploadIntendedPatientComboBox);

        isGenomeTestSignedCheckBox = new JCheckBox("Schriftliche Zustimmung für gendiagnostische Dokumente liegt vor");
        // The consent box is ticked only if the stored value is exactly "true".
        isGenomeTestSignedCheckBox.setSelected(Objects.equals(isGenomeTestSigned, "true"));
        isGenomeTestSignedCheckBox.setMnemonic('F');

        epaParameterPanel.add(isUploadIntendedPatientLabel);

        JPanel isUploadIntendedPatientLabelPanel = new JPanel(new MigLayout("insets " + gapy + ", gapx " + gapx));
        isUploadIntendedPatientLabelPanel.setBackground(Color.WHITE);
        isUploadIntendedPatientLabelPanel.add(isUploadIntendedPatientGenomeTestLabel);
        isUploadIntendedPatientLabelPanel.add(isUploadIntendedPatientStigmatizingLabel);
        isUploadIntendedPatientLabelPanel.add(isUploadIntendedPatientNonCriticalLabel);

        epaParameterPanel.add(isUploadIntendedPatientLabelPanel, "split 2");
        epaParameterPanel.add(isUploadIntendedPatientComboBox, "gapx " + gapx + ", growx, wrap " + gapy);
        epaParameterPanel.add(new JLabel());
        epaParameterPanel.add(isGenomeTestSignedCheckBox, "wrap");
        epaParameterPanel.add(new JSeparator(), "growx, span, wrap " + gapy);

        // Eingabe des Titels
        titleTextfield = new JTextField();
        titleTextfield.setColumns(40);
        // On every edit, control characters are removed, the text is trimmed and cut to 255
        // characters, and the result is stored as title. A 300-character entry is stored with its
        // first 255 characters.
        titleTextfield.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            public void executeOnUpdate(DocumentEvent e) {
                String title = titleTextfield.getText().replaceAll("\\p{Cntrl}", "").trim();
                if (title.length() > 255) title = title.substring(0, 255);
                epaParameterGlobalsOut.addGlobal("title").setValue(title);
                updateUploadInfoLabel();
            }
        });

        JLabel titleLabel = new JLabel("Titel:");
        titleLabel.setLabelFor(titleTextfield);
        epaParameterPanel.add(titleLabel);
        epaParameterPanel.add(titleTextfield, "sgx comboBox, wrap");

        // Erstellzeitpunkt
        creationTimeTimeSpinner = new DateSpinner("HH:mm", Calendar.getInstance().getTime());

        JLabel creationTimeLabel = new JLabel("Erstellzeitpunkt:");
        creationTimeLabel.setLabelFor(creationTimeTimeSpinner);
        epaParameterPanel.add(creationTimeLabel);
        epaParameterPanel.add(creationTimeTimeSpinner, "split 2");
        epaParameterPanel.add(new JLabel("Uhr"), "align left, wrap");

        // Codes
        kdlCodeComboBox = new JComboBox<>();
        JLabel kdlCodeLabel = new JLabel("Dokumentenart:");
        kdlCodeLabel.setDisplayedMnemonic('K');
        kdlCodeLabel.setDisplayedMnemonicIndex(2);
        kdlCodeLabel.setLabelFor(kdlCodeComboBox);

        classCodeComboBox = new JComboBox<>();
        JLabel classCodeLabel = new JLabel("Dokumentenklasse:");
        classCodeLabel.setDisplayedMnemonic('L');
        classCodeLabel.setDisplayedMnemonicIndex(11);
        classCodeLabel.setLabelFor(classCodeComboBox);

        typeCodeComboBox = new JComboBox<>();
        JLabel typeCodeLabel = new JLabel("Dokumententyp:");
        typeCodeLabel.setDisplayedMnemonic('Y');
        typeCodeLabel.setDisplayedMnemonicIndex(11);
        typeCodeLabel.setLabelFor(typeCodeComboBox);

        epaParameterPanel.add(kdlCodeLabel);
        epaParameterPanel.add(kdlCodeComboBox, "sgx comboBox, wrap");
        epaParameterPanel.add(classCodeLabel);
        epaParameterPanel.add(classCodeComboBox, "sgx comboBox, wrap");
        epaParameterPanel.add(typeCodeLabel);
        epaParameterPanel.add(typeCodeComboBox, "sgx comboBox, wrap " + gapy);

        epaParameterPanel.add(new JSeparator(), "growx, span, wrap");

        // Dropdownboxen
        eventCodeComboBox = new JComboBox<>();
        formatCodeComboBox = new JComboBox<>();
        languageCodeComboBox = new JComboBox<>();
        authorComboBox = new JComboBox<>();

        DefaultComboBoxModel<Object> comboBoxModel = new DefaultComboBoxModel<>();
        comboBoxModel.addAll(authorList);

        authorComboBox.setEditable(false);
        // The searchable support and the renderer come from static helpers of
        // BriefvorlageEpaVoreinstellungenDialog, so both dialogs render and search the same way.
        BriefvorlageEpaVoreinstellungenDialog.installComboBoxSearchable(authorComboBox);
        authorComboBox.setModel(comboBoxModel);

        authorComboBox.setRenderer(new CommonComboBoxRenderer() {
            // These renderer fields are computed once, and the builder is reused for every cell.
            int borderHeight = getContentPane().getFontMetrics(labelFont).getHeight() / 2;
            Border popupBorder = BorderFactory.createEmptyBorder(borderHeight, 4, borderHeight, 4);
            StringBuilder textBuilder = new StringBuilder(100);

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof String string) {
                    // Every authorList entry contains the separator, so values[1] exists for all
                    // items of this model.
                    String[] values = string.split("\u001f", 2);
                    String dokukuerzel = values[0];
                    String name = values[1];
                    if (name.isEmpty()) name = "-";
                    // The closed combo shows "Kürzel (name)", with the name cut to 26 characters
                    // plus an ellipsis. The popup shows the Kürzel in bold above the full name.
                    if (index < 0) {
                        // Sentinel entries begin with "?" and show only their label; in the popup
                        // they get the extra vertical padding.
                        if (dokukuerzel.startsWith("?")) setText(name);
                        else {
                            textBuilder.setLength(0);
                            textBuilder.append("<html>").append(dokukuerzel).append("&ensp;(");
                            textBuilder.append(name.length() > 26 ? name.substring(0, 26).concat("\u2026") : name).append(")</html>");
                            setText(textBuilder.toString());
                        }
                        setEnabled(authorComboBox.isEnabled());
                    } else {
                        if (dokukuerzel.startsWith("?")) {
                            setText(name);
                            setBorder(popupBorder);
                        } else {
                            textBuilder.setLength(0);
                            textBuilder.append("<html><b>").append(dokukuerzel).append("</b><br>");
                            textBuilder.append(name).append("</html>");
                            setText(textBuilder.toString());
                        }
                    }
                }
                return this;
            }
        });

        // The additional settings dialog is modal and owned by this dialog. Its button handler
        // blocks until that dialog is disposed.
        JDialog additionalEpaParameterDialog = new JDialog(this, dialogTitle, true);
        additionalEpaParameterDialog.setLayout(new BorderLayout(0, 0));
        JButton additionalEpaParameterButton = new JButton("Weitere Einstellungen zum ePA-Dokument");
        additionalEpaParameterButton.setMnemonic('-');
        additionalEpaParameterButton.addActionListener(e -> {
            // Component updates are suppressed while fields are filled from the output tree, so
            // filling them does not overwrite the stored values via listeners.
            dontUpdateComponents = true;

            epaParameterGlobalsOutBackup = new Globals("K16", new String[]{ EJO, "EPA" });
            // A deep copy of the current output tree is what the cancel action restores; the tree
            // constructed just before is replaced by it.
            epaParameterGlobalsOutBackup = epaParameterGlobalsOut.getDeepCopy();

            String comments = Optional.ofNullable(epaParameterGlobalsOut.getValueFromSubindizes("comments")).orElse("");
            commentsTextArea.setText(comments);
            commentsTextArea.setCaretPosition(0);

            // Ereignis Code
            String eventCode = Optional.ofNullable(epaParameterGlobalsOut.getValueFromSubindizes(Mapping.EPADocumentProperty.EVENT_CODE.getIndexName())).orElse("");
            String formatCode = Optional.ofNullable(epaParameterGlobalsOut.getValueFromSubindizes(Mapping.EPADocumentProperty.FORMAT_CODE.getIndexName())).orElse("");
            // Without a stored language the combo is preset to "de-DE"; event and format start
            // empty.
            String languageCode = Optional.ofNullable(epaParameterGlobalsOut.getValueFromSubindizes(Mapping.EPADocumentProperty.LANGUAGE_CODE.getIndexName())).orElse("de-DE");

            BriefvorlageEpaVoreinstellungenDialog.initMappingCodeComboBox(eventCodeComboBox, eventCodesFiltered, eventCode);
            BriefvorlageEpaVoreinstellungenDialog.initMappingCodeComboBox(formatCodeComboBox, formatCodes, formatCode);
            BriefvorlageEpaVoreinstellungenDialog.initMappingCodeComboBox(languageCodeComboBox, languageCodes, languageCode);

            // Only the event combo is sized and hooked here. The client property ensures its
            // tooltip listener and renderer are installed once, no matter how often the dialog is
            // opened.
            List<JComboBox> mappingComboBoxes = Arrays.asList(eventCodeComboBox);
            mappingComboBoxes.forEach(comboBox -> {
                comboBox.setMinimumSize(kdlCodeComboBox.getMinimumSize());
                comboBox.setPreferredSize(kdlCodeComboBox.getPreferredSize());
                comboBox.setMaximumSize(kdlCodeComboBox.getMaximumSize());

                if (comboBox.getClientProperty("mappingListenerInstalled") == null) {
                    comboBox.putClientProperty("mappingListenerInstalled", Boolean.TRUE);
                    comboBox.addItemListener(e1 -> {
                        if (e1.getStateChange() == ItemEvent.SELECTED) BriefvorlageEpaVoreinstellungenDialog.setMappingComboBoxToolTipText(comboBox);
                    });
                    BriefvorlageEpaVoreinstellungenDialog.setMappingCodeComboBoxRenderer(comboBox);
                }
            });

            // Behandlungsstart
            try {
                String serviceStartTime = Optional.ofNullable(epaParameterGlobalsOut.getValueFromSubindizes("serviceStartTime")).orElse("");
                // An empty or malformed stored date makes SimpleDateFormat.parse throw, which
                // leaves the picker empty.
                serviceStartTimeDatePicker.setDate(simpleDateFormatter.parse(serviceStartTime));
            } catch (ParseException pe) {
                serviceStartTimeDatePicker.setDate(null);
            }

            // Behandlungsende
            try {
                String serviceStopTime = Optional.ofNullable(epaParameterGlobalsOut.getValueFromSubindizes("serviceStopTime")).orElse("");
                serviceStopTimeDatePicker.setDate(simpleDateFormatter.parse(serviceStopTime));
            } catch (ParseException pe) {
                serviceStopTimeDatePicker.setDate(null);
            }

            // Updates are resumed before the labels are refreshed; otherwise the two update calls
            // below would return at once.
            dontUpdateComponents = false;

            updateDocumentInfoLabel();
            updateUploadInfoLabel();

            additionalEpaParameterDialog.setLocationRelativeTo(additionalEpaParameterButton);
            additionalEpaParameterDialog.setVisible(true);
        });
        epaParameterPanel.add(additionalEpaParameterButton, "gapy " + (3 * gapy) + ", span, align right, wrap");

        // A single space keeps the label at text height before its first real update.
        documentInfoLabel = new JLabel(" ");
        documentInfoLabel.setOpaque(true);
        documentInfoLabel.setBorder(BorderFactory.createEmptyBorder(gapy, gapx, gapy, 0));
        documentInfoLabel.setHorizontalAlignment(SwingConstants.LEFT);
        documentInfoLabel.setIconTextGap(gapx / 2);

        uploadInfoLabel = new JLabel(" ");
        uploadInfoLabel.setOpaque(true);
        uploadInfoLabel.setBorder(BorderFactory.createEmptyBorder(gapy, 0, gapy, gapx));
        uploadInfoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        uploadInfoLabel.setIconTextGap(gapx / 2);

        epaStatusLabel = new JLabel(" ");
        epaStatusLabel.setOpaque(true);
        epaStatusLabel.setBorder(BorderFactory.createEmptyBorder(gapy, gapx, gapy, 0));
        epaStatusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        epaStatusLabel.setIconTextGap(gapx / 2);

        epaParameterPanel.add(documentInfoLabel, "gapy " + (3 * gapy) + ", span 2, split 2, grow");
        epaParameterPanel.add(uploadInfoLabel, "gapy " + (3 * gapy) + ", span , grow, wrap");
        epaParameterPanel.add(epaStatusLabel, "gapy " + (3 * gapy) + ", span , grow, wrap");

        additionalDocumentInfoLabel = new JLabel(" ");
        additionalDocumentInfoLabel.setOpaque(true);
        additionalDocumentInfoLabel.setBorder(BorderFactory.createEmptyBorder(gapy, gapx, gapy, 0));
        additionalDocumentInfoLabel.setHorizontalAlignment(SwingConstants.LEFT);
        additionalDocumentInfoLabel.setIconTextGap(gapx / 2);

        additionalUploadInfoLabel = new JLabel(" ");
        additionalUploadInfoLabel.setOpaque(true);
        additionalUploadInfoLabel.setBorder(BorderFactory.createEmptyBorder(gapy, 0, gapy, gapx));
        additionalUploadInfoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        additionalUploadInfoLabel.setIconTextGap(gapx / 2);

        // Template selection drives the whole ePA side. Events are ignored while the selection is
        // still adjusting or while setVorlagenListe rebuilds the list.
        vorlagenListe.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || dontHandleVorlagenListeEvents) return;

            vorlagenNummer = getVorlagenNummer(vorlagenListe, vorlagenEvaindex);

            // Text groups come from the template if it has any, otherwise from the caller's
            // default, otherwise the field is cleared; visibility then follows the result.
            String textgruppen = parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "TEXTGRUPPEN");
            if ((textgruppen != null) && (!textgruppen.isBlank())) {
                textgruppenTextfield.setText(textgruppen.trim());
            } else if (!defaulttextgruppen.isBlank()) {
                textgruppenTextfield.setText(defaulttextgruppen.trim());
            } else {
                textgruppenTextfield.setText("");
            }
            textgruppenTextfield.setVisible(!textgruppenTextfield.getText().isBlank());
            textgruppenLabel.setVisible(!textgruppenTextfield.getText().isBlank());

            // ePA fields are active only if the template's EPA flag is true and the record status
            // is neither "noRecordFound" nor "notEntitled".
            if (Boolean.parseBoolean(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA")) && !Objects.equals(epaStatus, "noRecordFound") && !Objects.equals(epaStatus, "notEntitled")) {
                // A general upload block from the patient disables the whole ePA panel and shows a
                // red status line instead of the document and upload labels.
                if (Objects.equals(patientPreferenceBlockUpload, "true")) {
                    toggleComponents(epaParameterPanel, false);

                    documentInfoLabel.setVisible(false);
                    uploadInfoLabel.setVisible(false);

                    epaStatusLabel.setIcon(Icons.getLargeImageIcon("epa", "Restriktion"));
                    epaStatusLabel.setText("Der Patient wünscht generell keinen Upload von Dokumenten in seine ePA");
                    epaStatusLabel.setBackground(labelColorRed);
                    epaStatusLabel.setVisible(true);
                    epaStatusLabel.setEnabled(true);
                } else {
                    documentInfoLabel.setVisible(true);
                    uploadInfoLabel.setVisible(true);
                    epaStatusLabel.setVisible(false);

                    toggleComponents(epaParameterPanel, true);

                    // While the template presets are copied into fields and the output tree,
                    // suppression keeps listeners from recomputing titles and labels with
                    // half-filled values.
                    dontUpdateComponents = true;

                    // Template presets default to a practice decision of "no" and to "pending" for
                    // genome test and stigmatising. The event code is reset to empty on every
                    // template change.
                    String isUploadIntendedPractice = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA", "isUploadIntendedPractice")).orElse("no");
                    isGenomeTest = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA", "isGenomeTest")).orElse("pending");
                    isStigmatizing = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA", "isStigmatizing")).orElse("pending");
                    String kdlCode = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA", "kdlCode")).orElse("");
                    String classCode = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA", Mapping.EPADocumentProperty.CLASS_CODE.getIndexName())).orElse("");
                    String typeCode = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA", Mapping.EPADocumentProperty.TYPE_CODE.getIndexName())).orElse("");
                    String eventCode = "";
                    String formatCode = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA", Mapping.EPADocumentProperty.FORMAT_CODE.getIndexName())).orElse("");
                    String languageCode = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA", Mapping.EPADocumentProperty.LANGUAGE_CODE.getIndexName())).orElse("");
                    String author = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA", "author")).orElse("?select");
                    // The preset "?signedIn" is replaced by the signed-in user's Kürzel, expanded
                    // to the full authorList entry when one matches.
                    if (Objects.equals(author.split("\u001f", 2)[0], "?signedIn")) {
                        author = evaClient.getDokumentationsKuerzel();
                        if (!author.isBlank()) {
                            for (String authorString : authorList) {
                                if (Objects.equals(author.split("\u001f", 2)[0], authorString.split("\u001f", 2)[0])) {
                                    author = authorString;
                                    break;
                                }
                            }
                        }
                    }

                    // The author is chosen in a fixed order: the template's author, then the
                    // author dictation code, then the "?select" sentinel. Each step compares only
                    // Kürzel parts.
                    String selectedItem = "?select\u001fAuswählen";
                    for (String authorString : authorList) {
                        if (Objects.equals(author.split("\u001f", 2)[0], authorString.split("\u001f", 2)[0])) {
                            selectedItem = authorString;
                            break;
                        }
                    }
                    if (Objects.equals(selectedItem, "?select\u001fAuswählen")) {
                        Object selectedAutorItem = autorDiktatZeichenCombobox.getSelectedItem();
                        if (selectedAutorItem instanceof String autorDZ) {
                            for (String authorString : authorList) {
                                if (Objects.equals(autorDZ, authorString.split("\u001f", 2)[0])) {
                                    selectedItem = authorString;
                                    break;
                                }
                            }
                        }
                    }
                    authorComboBox.setSelectedItem(selectedItem);
                    epaParameterGlobalsOut.addGlobal("author").setValue(selectedItem);

                    // creationTime starts as the current instant in UTC, regardless of the
                    // spinner, until the spinner is changed.
                    epaParameterGlobalsOut.addGlobal("creationTime").setValue(utcDateTimeFormatter.format(Instant.now()));

                    epaParameterGlobalsOut.addGlobal("isUploadIntendedPractice").setValue(isUploadIntendedPractice);
                    // A blank preset is stored as "pending", while the field isGenomeTest keeps
                    // the blank and the radio switch below maps it to the pending button.
                    epaParameterGlobalsOut.addGlobal("isGenomeTest").setValue(isGenomeTest.isBlank() ? "pending" : isGenomeTest);
                    epaParameterGlobalsOut.addGlobal("isStigmatizing").setValue(isStigmatizing.isBlank() ? "pending" : isStigmatizing);

                    epaParameterGlobalsOut.addGlobal("kdlCode").setValue(kdlCode);
                    epaParameterGlobalsOut.addGlobal(Mapping.EPADocumentProperty.CLASS_CODE.getIndexName()).setValue(classCode);
                    epaParameterGlobalsOut.addGlobal(Mapping.EPADocumentProperty.TYPE_CODE.getIndexName()).setValue(typeCode);
                    epaParameterGlobalsOut.addGlobal(Mapping.EPADocumentProperty.EVENT_CODE.getIndexName()).setValue(eventCode);
                    epaParameterGlobalsOut.addGlobal(Mapping.EPADocumentProperty.FORMAT_CODE.getIndexName()).setValue(formatCode);
                    epaParameterGlobalsOut.addGlobal(Mapping.EPADocumentProperty.LANGUAGE_CODE.getIndexName()).setValue(languageCode);

                    // setSelected on radio buttons fires no action event, so the matching values
                    // are written to the output tree directly, not through actionPerformed.
                    switch (isUploadIntendedPractice) {
                        case "yes" -> isUploadIntendedPracticeYesRadioButton.setSelected(true);
                        case "no" -> isUploadIntendedPracticeNoRadioButton.setSelected(true);
                        default -> isUploadIntendedPracticePendingRadioButton.setSelected(true);
                    }

                    switch (isGenomeTest) {
                        case "yes" -> isGenomeTestYesRadioButton.setSelected(true);
                        case "no" -> isGenomeTestNoRadioButton.setSelected(true);
                        default -> isGenomeTestPendingRadioButton.setSelected(true);
                    }

                    switch (isStigmatizing) {
                        case "yes" -> isStigmatizingYesRadioButton.setSelected(true);
                        case "no" -> isStigmatizingNoRadioButton.setSelected(true);
                        default -> isStigmatizingPendingRadioButton.setSelected(true);
                    }

                    // The discussion state is derived from the genome-test and stigmatising values
                    // just loaded, together with the cached preferences.
                    String isDiscussionNecessary = getIsDiscussionNecessary();
                    switch (isDiscussionNecessary) {
                        case "yes" -> isDiscussionNecessaryYesRadioButton.setSelected(true);
                        case "no" -> isDiscussionNecessaryNoRadioButton.setSelected(true);
                        default -> isDiscussionNecessaryPendingRadioButton.setSelected(true);
                    }
                    epaParameterGlobalsOut.addGlobal("isDiscussionNecessary").setValue(isDiscussionNecessary);

                    String isUploadIntendedPatient = getIsUploadIntendedPatient();
                    epaParameterGlobalsOut.addGlobal("isUploadIntendedPatient").setValue(isUploadIntendedPatient);
                    isUploadIntendedPatientComboBox.setSelectedItem(isUploadIntendedPatient);

                    // Filling the KDL combo also passes through itemStateChanged once the dialog's
                    // listeners are attached; in that case the class and type combos are aligned
                    // to the KDL code.
                    BriefvorlageEpaVoreinstellungenDialog.initMappingCodeComboBox(kdlCodeComboBox, kdlCodes, kdlCode);
                    BriefvorlageEpaVoreinstellungenDialog.initMappingCodeComboBox(classCodeComboBox, classCodes, classCode);
                    BriefvorlageEpaVoreinstellungenDialog.initMappingCodeComboBox(typeCodeComboBox, typeCodes, typeCode);

                    dontUpdateComponents = false;

                    // Prüfen ob Pflichtdokument
                    isUplodMandatory = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("EPA", "obligatoryDocuments", "kdlCodes", kdlCode)).orElse("false");

                    // These run after the suppression flag is cleared, so the title and both
                    // labels are rebuilt from the complete preset.
                    autoGenerateTitle();
                    updateDocumentInfoLabel();
                    updateUploadInfoLabel();
                }
            } else {
                // For templates without ePA, or without a usable record, the panel is disabled. A
                // red status text is shown only for the two record states; otherwise the status
                // label keeps its previous content.
                toggleComponents(epaParameterPanel, false);

                documentInfoLabel.setVisible(false);
                uploadInfoLabel.setVisible(false);
                epaStatusLabel.setEnabled(true);

                if (Objects.equals(epaStatus, "noRecordFound") || Objects.equals(epaStatus, "notEntitled")) {
                    epaStatusLabel.setIcon(Icons.getLargeImageIcon("epa", Objects.equals(epaStatus, "noRecordFound") ? "KeineEPA" : "ePAKeinZugriff"));
                    epaStatusLabel.setText(Objects.equals(epaStatus, "noRecordFound") ? "Keine ePA vorhanden" : "Kein Zugriff auf die ePA");
                    epaStatusLabel.setBackground(labelColorRed);
                    epaStatusLabel.setVisible(true);
                }
            }
        });

        // Wenn Vorlagengruppendrop down Box vorhanden, dann Listener einrichten
        if (listgruppe.isEnabled()) {
            // Changing the group rebuilds the template list. setSelectedIndex with a preselected
            // group fires this listener, which fills the list.
            listgruppe.addActionListener(e -> {
                setVorlagenListe(vorlagen, vorlagengruppe, (String) listgruppe.getSelectedItem(), vorlagenListe,
                    vorlagenlistModel, vorlagenEvaindex);
            });
            // Wenn Default-Filter vorhanden und diese auch vorhanden ist
            // dann diese selectieren
            if (listgruppePreselectedIndex > -1) {
                listgruppe.setSelectedIndex(listgruppePreselectedIndex);
            } else {
                setVorlagenListe(vorlagen, vorlagengruppe, (String) listgruppe.getSelectedItem(),
                    vorlagenListe, vorlagenlistModel, vorlagenEvaindex);
            }
        } else {
            setVorlagenListe(vorlagen, vorlagengruppe, (String) listgruppe.getSelectedItem(),
                vorlagenListe, vorlagenlistModel, vorlagenEvaindex);
        }

        // Widens the minimum to the widest preferred size among the three code combos, so all
        // three share one width.
        List<JComboBox> mappingComboBoxes = Arrays.asList(kdlCodeComboBox, classCodeComboBox, typeCodeComboBox);
        for (JComboBox comboBox : mappingComboBoxes) {
            if (comboBox.getPreferredSize().width > comboBoxMinimumWidth) {
                comboBoxMinimumWidth = comboBox.getPreferredSize().width;
            }
        }
        Dimension minimumSize = new Dimension(comboBoxMinimumWidth, kdlCodeComboBox.getPreferredSize().height);
        Dimension maximumSize = new Dimension(comboBoxMaximumWidth, kdlCodeComboBox.getPreferredSize().height);

        mappingComboBoxes.forEach(comboBox -> {
            comboBox.setMinimumSize(minimumSize);
            comboBox.setPreferredSize(minimumSize);
            comboBox.setMaximumSize(maximumSize);

            comboBox.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) BriefvorlageEpaVoreinstellungenDialog.setMappingComboBoxToolTipText(comboBox);
            });
            BriefvorlageEpaVoreinstellungenDialog.setMappingCodeComboBoxRenderer(comboBox);
        });

        // ####### Weitere Einstellungen zu ePA
        additionalEpaParameterPanel = new JPanel(new MigLayout("gapx " + gapx, "[grow][grow]"));
        additionalEpaParameterPanel.setBorder(BorderFactory.createTitledBorder(lowerEtchedBorder, "Weitere Einstellungen zum ePA-Dokument"));

        // Fachliche Details
        var detailsLabel1 = new JLabel("Fachliche Details");
        detailsLabel1.setFont(labelFont1);

        JLabel eventCodeLabel = new JLabel("Dokumentationsereignisse:");
        eventCodeLabel.setDisplayedMnemonic('G');
        eventCodeLabel.setDisplayedMnemonicIndex(18);
        eventCodeLabel.setLabelFor(eventCodeComboBox);

        // Behandlungsstart
        serviceStartTimeDatePicker = new JXDatePicker();

        JLabel serviceStartTimeLabel = new JLabel("Behandlungsstart:");
        serviceStartTimeLabel.setDisplayedMnemonic('S');
        serviceStartTimeLabel.setDisplayedMnemonicIndex(11);
        serviceStartTimeLabel.setLabelFor(serviceStartTimeDatePicker);

        // Behandlungsende
        serviceStopTimeDatePicker = new JXDatePicker();

        JLabel serviceStopTimeLabel = new JLabel("Behandlungsende:");
        serviceStopTimeLabel.setDisplayedMnemonic('E');
        serviceStopTimeLabel.setDisplayedMnemonicIndex(11);
        serviceStopTimeLabel.setLabelFor(serviceStopTimeDatePicker);

        // Zusammenbau der fachlichen Details
        additionalEpaParameterPanel.add(detailsLabel1, "growx, span, wrap");
        additionalEpaParameterPanel.add(eventCodeLabel);
        additionalEpaParameterPanel.add(eventCodeComboBox, "growx, sgx comboBox, wrap");
        additionalEpaParameterPanel.add(serviceStartTimeLabel);
        additionalEpaParameterPanel.add(serviceStartTimeDatePicker, "wrap");
        additionalEpaParameterPanel.add(serviceStopTimeLabel);
        additionalEpaParameterPanel.add(serviceStopTimeDatePicker, "wrap");
        additionalEpaParameterPanel.add(new JSeparator(), "growx, span, wrap");

        // Einrichtungs- und Autorendetails
        var detailsLabel2 = new JLabel("Einrichtungs- und Autorendetails");
        detailsLabel2.setFont(labelFont1);

        JLabel authorLabel = new JLabel("Autor:");
        authorLabel.setDisplayedMnemonic('A');
        authorLabel.setDisplayedMnemonicIndex(0);
        authorLabel.setLabelFor(authorComboBox);

        // Zusammenbau der Einrichtungs- und Autorendetails
        additionalEpaParameterPanel.add(detailsLabel2, "growx, span, wrap");
        additionalEpaParameterPanel.add(authorLabel);
        additionalEpaParameterPanel.add(authorComboBox, "growx, sgx comboBox, wrap");
        additionalEpaParameterPanel.add(new JSeparator(), "growx, span, wrap");

        // Technische Details
        var detailsLabel3 = new JLabel("Technische Details");
        detailsLabel3.setFont(labelFont1);

        JLabel formatCodeLabel = new JLabel("Format:");
        formatCodeLabel.setDisplayedMnemonic('F');
        formatCodeLabel.setDisplayedMnemonicIndex(0);
        formatCodeLabel.setLabelFor(formatCodeComboBox);

        JLabel languageCodeLabel = new JLabel("Sprache:");
        languageCodeLabel.setDisplayedMnemonic('S');
        languageCodeLabel.setDisplayedMnemonicIndex(0);
        languageCodeLabel.setLabelFor(languageCodeComboBox);

        // Zusammenbau der technischen Details
        additionalEpaParameterPanel.add(detailsLabel3, "growx, span, wrap");
        additionalEpaParameterPanel.add(formatCodeLabel);
        additionalEpaParameterPanel.add(formatCodeComboBox, "growx, sgx comboBox, wrap");
        additionalEpaParameterPanel.add(languageCodeLabel);
        additionalEpaParameterPanel.add(languageCodeComboBox, "growx, sgx comboBox, wrap");
        additionalEpaParameterPanel.add(new JSeparator(), "growx, span, wrap");

        // Komentarfeld für ePA-Dokument
        commentsTextArea = new JTextArea(3, 0);
        commentsTextArea.setLineWrap(true);
        commentsTextArea.setWrapStyleWord(true);
        Misc.patchFocusTraversalKeys(commentsTextArea);

        JLabel commentLabel = new JLabel("Kommentar:");
        commentLabel.setDisplayedMnemonic('K');
        commentLabel.setDisplayedMnemonicIndex(0);
        commentLabel.setLabelFor(commentsTextArea);

        additionalEpaParameterPanel.add(commentLabel);
        additionalEpaParameterPanel.add(new JScrollPane(commentsTextArea), "growx, sgx comboBox, wrap");

        additionalEpaParameterPanel.add(additionalDocumentInfoLabel, "gapy " + (3 * gapy) + ", span 2, split 2, grow");
        additionalEpaParameterPanel.add(additionalUploadInfoLabel, "gapy " + (3 * gapy) + ", span , grow, wrap");

        // The author and the three technical combos share a width computed the same way as for the
        // code combos, starting from the minimum already reached.
        List<JComboBox> mappingComboBoxes1 = Arrays.asList(eventCodeComboBox, formatCodeComboBox, languageCodeComboBox);
        var allComboBoxes = new ArrayList<JComboBox>(4);
        allComboBoxes.addAll(Arrays.asList(authorComboBox));
        allComboBoxes.addAll(mappingComboBoxes1);

        for (JComboBox comboBox : allComboBoxes) {
            if (comboBox.getPreferredSize().width > comboBoxMinimumWidth) {
                comboBoxMinimumWidth = comboBox.getPreferredSize().width;
            }
        }

        Dimension minimumSize1 = new Dimension(comboBoxMinimumWidth, eventCodeComboBox.getPreferredSize().height);
        Dimension maximumSize1 = new Dimension(comboBoxMaximumWidth, eventCodeComboBox.getPreferredSize().height);

        allComboBoxes.forEach(comboBox -> {
            comboBox.setMinimumSize(minimumSize1);
            comboBox.setPreferredSize(minimumSize1);
            comboBox.setMaximumSize(maximumSize1);
        });

        mappingComboBoxes1.forEach(comboBox -> {
            comboBox.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) BriefvorlageEpaVoreinstellungenDialog.setMappingComboBoxToolTipText(comboBox);
            });

            BriefvorlageEpaVoreinstellungenDialog.setMappingCodeComboBoxRenderer(comboBox);
        });

        // Closes the sub-dialog and clicks the main OK button, which validates, writes and returns
        // the result in one step.
        Action createAction = new AbstractAction() {
            {
                ImageIcon icon = Icons.getSmallImageIcon("places", "mail-message");

                putValue(Action.NAME, "Brief erstellen");
                putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
                putValue(Action.SMALL_ICON, icon);
                putValue(Action.LARGE_ICON_KEY, icon);
            }

            public void actionPerformed(ActionEvent e) {
                additionalEpaParameterDialog.dispose();
                okButton.doClick();
            }
        };

        // Stores the raw comment; the main OK later flattens it, strips control characters and
        // cuts it to 255 characters before writing.
        Action okAction = new AbstractActions.AbstractOkAction() {
            public void actionPerformed(ActionEvent e) {
                epaParameterGlobalsOut.addGlobal("comments").setValue(commentsTextArea.getText());

                additionalEpaParameterDialog.dispose();
            }
        };

        // Restores the snapshot taken when the dialog was opened, discarding every change made in
        // it.
        Action cancelAction = new AbstractActions.AbstractCancelAction() {
            public void actionPerformed(ActionEvent e) {
                epaParameterGlobalsOut = new Globals("K16", new String[]{ EJO, "EPA" });
                epaParameterGlobalsOut = epaParameterGlobalsOutBackup.getDeepCopy();
                additionalEpaParameterDialog.dispose();
            }
        };

        JButton createButton = new JButton(createAction);
        // This local okButton belongs to the sub-dialog and shadows the field that createAction
        // clicks.
        JButton okButton = new JButton(okAction);
        JButton cancelButton = new JButton(cancelAction);
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setButtonOrder("OAC");
        buttonPanel.setAlignment(SwingConstants.CENTER);
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(createButton, "ALTERNATIVE");
        buttonPanel.add(okButton, "AFFIRMATIVE");
        buttonPanel.add(cancelButton, "CANCEL");
        buttonPanel.setBorder(emptyBorder);
        additionalEpaParameterDialog.add(buttonPanel, BorderLayout.SOUTH);

        final JRootPane rootPane = additionalEpaParameterDialog.getRootPane();
        rootPane.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        rootPane.registerKeyboardAction(okAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        rootPane.setDefaultButton(okButton);
        rootPane.setBorder(emptyBorder);

        // SizeVariant anpassen
        Icons.setContainerSizeVariant(additionalEpaParameterPanel).forEach(component -> {
            if (component instanceof JComboBox jComboBox) jComboBox.addItemListener(BriefschreibungDialog2026.this);
            else if (component instanceof JXDatePicker jxDatePicker) jxDatePicker.addPropertyChangeListener(BriefschreibungDialog2026.this);
        });

        additionalEpaParameterDialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        additionalEpaParameterDialog.setResizable(false);
        additionalEpaParameterDialog.add(additionalEpaParameterPanel, BorderLayout.CENTER);
        if (evaClient.getIconImages() != null) additionalEpaParameterDialog.setIconImages(evaClient.getIconImages());
        additionalEpaParameterDialog.pack();


        /**************************************************************/
        /*************************** ButtonPanel **********************/
        /**************************************************************/

        Action okAction1 = new AbstractActions.AbstractOkAction() {
            public void actionPerformed(ActionEvent e) {
                // Without a template the dialog stays open and only a message is shown.
                if (Objects.equals(vorlagenNummer, "-1")) {
                    JOptionPane.showMessageDialog(BriefschreibungDialog2026.this, "Bitte eine Vorlage auswählen oder abbrechen!");
                    return;
                }

                String eintraegeZurueck = eintraegeZurueckTextfield.getText();
                // An empty entries field is accepted. Otherwise only whole numbers from 0 to 99
                // pass; for example, "100" or "x" keeps the dialog open with the field selected.
                if (!eintraegeZurueck.isBlank()) {
                    boolean ok = false;
                    try {
                        int value = Integer.parseInt(eintraegeZurueck);
                        ok = value > -1 && value < 100;
                    } catch (NumberFormatException ignore) {
                    }
                    if (!ok) {
                        OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, JOptionPane.INFORMATION_MESSAGE, dialogTitle, "Eingabefehler", "<html><b>Einträge zurück</b>: Bitte eine Zahl von 0 bis 99 eingeben.</html>.");
                        eintraegeZurueckTextfield.selectAll();
                        eintraegeZurueckTextfield.setCaretPosition(0);
                        eintraegeZurueckTextfield.requestFocusInWindow();
                        return;
                    }
                }

                // The group number is the first template index of the chosen group, or -1 for the
                // blank entry.
                int gnummertmp = listgruppe.getSelectedIndex();
                int gruppenNummer = -1;
                if ((gnummertmp > -1) && (gnummertmp < gruppenindex.size())) {
                    if (gruppenindex.elementAt(gnummertmp) != null)
                        gruppenNummer = gruppenindex.elementAt(gnummertmp)
                            .intValue();
                }
                int bearbeiterDiktatZeichenNummer = bearbeiterDiktatZeichenCombobox.getSelectedIndex();
                int autorDiktatZeichenNummer = autorDiktatZeichenCombobox.getSelectedIndex();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // Empty pickers produce empty date fields in the result.
                String datumVon = vonDatumPicker.getDate() != null ? sdf.format(vonDatumPicker.getDate()) : "";
                String datumBis = bisDatumPicker.getDate() != null ? sdf.format(bisDatumPicker.getDate()) : "";
                String empfaenger;
                // The addressee code is "H" for the family doctor or "Ü" plus the combo index,
                // such as "Ü2". If neither applies, fixed text is used.
                if (hausArztRadioButton.isSelected()) {
                    empfaenger = "H";
                } else if (ueberweisenderArztRadioButton.isSelected() && ueberweisenderArztCombobox.getSelectedIndex() > -1) {
                    empfaenger = "Ü" + ueberweisenderArztCombobox.getSelectedIndex();

                    // Rückfrage bei mehreren Scheinen
                    if (ueberweisendeAerzteList.size() > 1) {
                        try {
                            String cmd = "W $D(^PRM(\"BR\",\"CHECKUE\"))";
                            if ("1".equals(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd))) {
                                ComboBoxDialog dialog = new ComboBoxDialog(evaClient);
                                JComboBox<String> ueberweiserBox = new JComboBox(ueberweisendeAerzteList.toArray(String[]::new));

                                ueberweiserBox.setRenderer(new CommonComboBoxRenderer() {
                                    @Override
                                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                                        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                                        if (value instanceof String string) {
                                            setText(StringUtils.substringAfter(string, "\u001F"));
                                        }
                                        return this;
                                    }
                                });

                                ueberweiserBox.setSelectedIndex(ueberweisenderArztCombobox.getSelectedIndex());

                                Component dialogParent = parent != null ? parent : BriefschreibungDialog2026.this;
                                var addressat = dialog.showDialog(dialogParent, dialogParent.getLocation(), ueberweiserBox, "Der Patient hat mehrere Überweisungsscheine.", "", "Bitte stellen Sie sicher, dass der richtige Adressat ausgewählt ist:");
                                // A null answer cancels only the OK step; the letter dialog stays
                                // open.
                                if (addressat == null) return;

                                // The confirmed choice overwrites both the combo and the addressee
                                // code, so the result matches what was confirmed.
                                if (ueberweiserBox.getSelectedIndex() > -1) {
                                    ueberweisenderArztCombobox.setSelectedIndex(ueberweiserBox.getSelectedIndex());
                                    empfaenger = "Ü" + ueberweiserBox.getSelectedIndex();
                                }
                            }
                        } catch (RemoteException | MumpsExecuteException ex) {
                            evaClient.getLogger().log(Level.SEVERE, "Weiterer Parameter 16 -> 27 konnte nicht abgerufen werden", ex);
                        }
                    }

                } else {
                    empfaenger = "Unbekannter Empfänger";
                }
                String textgruppen = textgruppenTextfield.getText();
                String beschreibung = beschreibungTextfield.getText();
                String erstellungsDatum = sdf.format(datePicker.getDate() != null ? datePicker.getDate() : new Date());
                // Fields are joined with "$". For example, template 3 with codes 0 and 1, empty
                // dates, "H", 5 entries, the creation date, group -1, text group AB and
                // description x gives "3$0;1$$$H$5$" followed by the date and "$-1$AB$x$".
                returnValue = vorlagenNummer + "$"
                    + bearbeiterDiktatZeichenNummer + ";" + autorDiktatZeichenNummer
                    + "$" + datumVon + "$" + datumBis + "$" + empfaenger + "$"
                    + eintraegeZurueck + "$" + erstellungsDatum + "$"
                    + gruppenNummer + "$" + textgruppen.replaceAll("\\$", "") + "$"
                    + beschreibung.replaceAll("\\$", "") + "$";
                returnValue += ";";

                // Nachrichtliche Empfänger abfüllen
                nachrichtlichListeModel.elements().asIterator().forEachRemaining(panel -> returnValue += panel.eua.getID() + ";");
                returnValue += ";$";

                // Schein und Scheinindex des überweisenden Arztes anhängen
                if (empfaenger.startsWith("Ü") && ueberweisenderArztCombobox.getSelectedIndex() > -1) {
                    String index = String.valueOf(ueberweisenderArztCombobox.getSelectedIndex());
                    returnValue += Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("UA", index, "schein")).orElse("");
                    returnValue += ";";
                    returnValue += Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("UA", index, "scheinIndex")).orElse("");
                }

                // ePA data is finalised and written only for templates whose EPA flag is true.
                if (Boolean.parseBoolean(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA"))) {
                    // Line breaks become spaces, control characters are dropped, and the comment
                    // is cut to 255 characters.
                    String comments = commentsTextArea.getText().replaceAll("\n", " ").replaceAll("\\p{Cntrl}", "").trim();
                    if (comments.length() > 255) comments = comments.substring(0, 255);
                    epaParameterGlobalsOut.addGlobal("comments").setValue(comments);
                    epaParameterGlobalsOut.addGlobal("isUploadMandatory").setValue(isUplodMandatory);

                    // The warning appears only when the practice decided "no", the patient did not
                    // decide "no" or the document is mandatory, and the warning setting is true.
                    if (Objects.equals(epaParameterGlobalsOut.getValueFromSubindizes("isUploadIntendedPractice"), "no") && (!Objects.equals(epaParameterGlobalsOut.getValueFromSubindizes("isUploadIntendedPatient"), "no") || Objects.equals(isUplodMandatory, "true")) && Boolean.parseBoolean(parameterGlobalsIn.getValueFromSubindizes("EPA", "obligatoryDocuments", "warningNotMarkForUpload"))) {
                        String message = "<html>Das ePA-Dokument ist ein Pflichtdokument, dessen Upload der Patient zugestimmt hat. Bitte geben<br>Sie eine optionale Begründung an, warum das ePA-Dokument nicht hochgeladen werden soll.<br>Die Begründung wird in der Fallakte vermerkt.";
                        String checkBoxText = "Diese Meldung nicht mehr anzeigen (Wird in den Einstellungen vermerkt).";
                        String[] results = OkCheckboxTextDialog.getInstance(evaClient).showDialog(BriefschreibungDialog2026.this, null, JOptionPane.ERROR_MESSAGE, "Briefschreibung", "ePA-Dokument nicht hochladen", message, checkBoxText, false, true);

                        // A result of "0" aborts OK and leaves the dialog open.
                        if (Objects.equals(results[0], "0") ) return;

                        // A result of "3" writes the warning setting as "false", so the check
                        // above no longer passes on later calls.
                        if (Objects.equals(results[0], "3")) {
                            try {
                                String cmd = "S ^PRM(\"EPA3\",\"settings\",\"documents\",\"obligatoryDocuments\",\"warningNotMarkForUpload\")=\"false\"";
                                evaConnector.executeCommand(uci, cmd);
                            } catch (MumpsExecuteException | RemoteException ex) {
                                logger.log(Level.WARNING, "Fehler beim Speichern eines Parameters", ex);
                            }
                        }

                        // A non-blank reason is saved as an EPAD entry for the source patient. The
                        // author Kürzel comes from the ePA author, or from the signed-in user when
                        // none is set, and the step is skipped without a patient id.
                        if (!results[1].isBlank()) {
                            try {
                                long sourcePatientId = Long.parseLong(Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("EPA", "sourcePatientId")).orElse("0"));
                                String author = epaParameterGlobalsOut.getValueFromSubindizes("author");
                                if (author != null && !author.isBlank() && !author.startsWith("?")) {
                                    author = author.split("\u001f", 2)[0];
                                } else {
                                    author = evaClient.getDokumentationsKuerzel();
                                }

                                if (sourcePatientId > 0) {
                                    String cmd = "D saveEntry^SCHLSAVE(" + sourcePatientId + ",\"" + evaConnector.getHorolog(uci) + "\",\"" + MumpsHelper.escapeQuotationMarks(author) + "\",\"EPAD\",\"" + MumpsHelper.escapeQuotationMarks(results[1]) + "\",1)";
                                    evaConnector.executeCommand(uci, cmd);
                                }
                            } catch (RemoteException | MumpsExecuteException ex) {
                                logger.log(Level.WARNING, "Fehler beim Speichern in die Textgruppe EPAD", ex);
                            }
                        }
                    }

                    try {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // The whole output tree is written in one call. A failure is only logged,
                        // and the dialog still closes with its result.
                        evaConnector.setGlobals(uci, epaParameterGlobalsOut);
                    } catch (MumpsExecuteException | RemoteException ex) {
                        logger.log(Level.WARNING, "Fehler beim Speichern der ePA-Einstellungen", ex);
                    } finally {
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                }

                // Disposing ends the modal loop, and showDialog returns the string built above.
                dispose();
            }
        };

        Action cancelAction1 = new AbstractActions.AbstractCancelAction() {
            public void actionPerformed(ActionEvent e) {
                returnValue = "-";
                dispose();
            }
        };

        this.okButton = new JButton(okAction1);
        JButton cancelButton1 = new JButton(cancelAction1);

        ButtonPanel buttonPanel1 = new ButtonPanel();
        buttonPanel1.setButtonOrder("AC");
        buttonPanel1.setAlignment(SwingConstants.CENTER);
        buttonPanel1.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel1.add(this.okButton, "AFFIRMATIVE");
        buttonPanel1.add(cancelButton1, "CANCEL");
        buttonPanel1.setBorder(emptyBorder);
        add(buttonPanel1, BorderLayout.SOUTH);

        this.rootPane.registerKeyboardAction(cancelAction1, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        this.rootPane.registerKeyboardAction(okAction1, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        this.rootPane.setDefaultButton(this.okButton);
        this.rootPane.setBorder(emptyBorder);

        // The main dialog's OK button is marked selected after the default button is set.
        this.okButton.setSelected(true);

        // The parameter panel only gets its size variant; its components need no dialog listeners.
        Icons.setContainerSizeVariant(brParameterPanel);

        // SizeVariant anpassen
        Icons.setContainerSizeVariant(epaParameterPanel).forEach(component -> {
            if (component instanceof JRadioButton jRadioButton) jRadioButton.addActionListener(BriefschreibungDialog2026.this);
            else if (component instanceof JComboBox jComboBox) jComboBox.addItemListener(BriefschreibungDialog2026.this);
            else if (component instanceof JCheckBox jCheckBox) jCheckBox.addItemListener(BriefschreibungDialog2026.this);
            else if (component instanceof DateSpinner dateSpinner) dateSpinner.addChangeListener(BriefschreibungDialog2026.this);
        });

        add(brParameterPanel, BorderLayout.CENTER);
        add(epaParameterPanel, BorderLayout.EAST);

        pack();
        setLocationRelativeTo(parent != null ? parent : evaClient.getMainPanel());

        if (parent != null) parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        // Focus starts on the template list, so keyboard selection can begin at once.
        vorlagenListe.requestFocusInWindow();
        setVisible(true);
        return returnValue;
    }

    /**
     * Returns 0 when the family doctor is addressed or the combo is empty. Otherwise it returns
     * the referrer id stored under the selected index, and 0 if that value is missing or not
     * numeric.
     */
    private Long getSelectedUaId() {
        if (hausArztRadioButton.isSelected() || ueberweisenderArztCombobox.getModel().getSize() < 1) return 0L;
        else try {
            return Long.valueOf(Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("UA", String.valueOf(ueberweisenderArztCombobox.getSelectedIndex()))).orElse("0"));
        } catch (NumberFormatException ignore) {
            return 0L;
        }

    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // The consent checkbox reacts to both ticking and unticking, which is why it is handled
        // before the SELECTED-only filter below.
        if (Objects.equals(e.getItemSelectable(), isGenomeTestSignedCheckBox)) {
            isGenomeTestSigned = e.getStateChange() == ItemEvent.SELECTED ? "true" : "false";
            epaParameterGlobalsOut.addGlobal("isGenomeTestSigned").setValue(isGenomeTestSigned);
            updateIsDiscussionNecessary();
            return;
        }
        if (e.getStateChange() != ItemEvent.SELECTED) return;
        // A KDL code selects matching class and type codes unless they are missing or deprecated.
        // It then stores its code, regenerates the title and rechecks the mandatory flag.
        if (Objects.equals(e.getSource(), kdlCodeComboBox)) {
            if (e.getItem() instanceof KDLCode kdlCode) {
                // ClassCode
                if (kdlCode.getClassCode() != null && kdlCode.getClassCode().getCode() != null && !kdlCode.getClassCode().isDeprecated()) {
                    for (MappingCode mappingCode : classCodes) {
                        if (Objects.equals(mappingCode.getCode(), kdlCode.getClassCode().getCode())) {
                            classCodeComboBox.setSelectedItem(mappingCode);
                            break;
                        }
                    }
                }

                // TypeCode
                if (kdlCode.getTypeCode() != null && kdlCode.getTypeCode().getCode() != null && !kdlCode.getTypeCode().isDeprecated()) {
                    for (MappingCode mappingCode : typeCodes) {
                        if (Objects.equals(mappingCode.getCode(), kdlCode.getTypeCode().getCode())) {
                            typeCodeComboBox.setSelectedItem(mappingCode);
                            break;
                        }
                    }
                }
            }
            String code = e.getItem() instanceof MappingCode mappingCode && mappingCode.getCode() != null ? mappingCode.getCode() : "";
            epaParameterGlobalsOut.addGlobal("kdlCode").setValue(code);
            autoGenerateTitle();

            // Prüfen ob Pflichtdokument
            isUplodMandatory = Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("EPA", "obligatoryDocuments", "kdlCodes", code)).orElse("false");

            updateDocumentInfoLabel();
        } else if (Objects.equals(e.getSource(), classCodeComboBox)) {
            // A blank class selection, or one that differs from the current KDL code's class code,
            // resets the KDL combo to index 0. If KDL code K implies class A and the user picks
            // class B, KDL is reset.
            if (e.getItem() == null || (String.valueOf(e.getItem())).isBlank() || (e.getItem() instanceof MappingCode mappingCode && (kdlCodeComboBox.getSelectedItem() instanceof KDLCode kdlCode && (kdlCode.getClassCode() != null && !Objects.equals(mappingCode.getCode(), kdlCode.getClassCode().getCode()))))) kdlCodeComboBox.setSelectedIndex(0);
            String code = e.getItem() instanceof MappingCode mappingCode && mappingCode.getCode() != null ? mappingCode.getCode() : "";
            epaParameterGlobalsOut.addGlobal(Mapping.EPADocumentProperty.CLASS_CODE.getIndexName()).setValue(code);
            updateDocumentInfoLabel();
        } else if (Objects.equals(e.getSource(), typeCodeComboBox)) {
            // Applies the same rule as for the class code, but against the KDL code's type code.
            if (e.getItem() == null || (String.valueOf(e.getItem())).isBlank() || (e.getItem() instanceof MappingCode mappingCode && (kdlCodeComboBox.getSelectedItem() instanceof KDLCode kdlCode && (kdlCode.getTypeCode() != null && !Objects.equals(mappingCode.getCode(), kdlCode.getTypeCode().getCode()))))) kdlCodeComboBox.setSelectedIndex(0);
            String code = e.getItem() instanceof MappingCode mappingCode && mappingCode.getCode() != null ? mappingCode.getCode() : "";
            epaParameterGlobalsOut.addGlobal(Mapping.EPADocumentProperty.TYPE_CODE.getIndexName()).setValue(code);
            updateDocumentInfoLabel();
        } else if (Objects.equals(e.getSource(), eventCodeComboBox)) {
            // These three combos read the current selection instead of the event item, and a null
            // code is stored as empty text.
            String code = eventCodeComboBox.getSelectedItem() instanceof MappingCode mappingCode ? mappingCode.getCode() : "";
            epaParameterGlobalsOut.addGlobal(Mapping.EPADocumentProperty.EVENT_CODE.getIndexName()).setValue(code == null ? "" : code);
        } else if (Objects.equals(e.getSource(), formatCodeComboBox)) {
            String code = formatCodeComboBox.getSelectedItem() instanceof MappingCode mappingCode ? mappingCode.getCode() : "";
            epaParameterGlobalsOut.addGlobal(Mapping.EPADocumentProperty.FORMAT_CODE.getIndexName()).setValue(code == null ? "" : code);
        } else if (Objects.equals(e.getSource(), languageCodeComboBox)) {
            String code = languageCodeComboBox.getSelectedItem() instanceof MappingCode mappingCode ? mappingCode.getCode() : "";
            epaParameterGlobalsOut.addGlobal(Mapping.EPADocumentProperty.LANGUAGE_CODE.getIndexName()).setValue(code == null ? "" : code);
        } else if (Objects.equals(e.getSource(), authorComboBox) && e.getItem() instanceof String author) {
            epaParameterGlobalsOut.addGlobal("author").setValue(author);
            autoGenerateTitle();
        } else if (Objects.equals(e.getSource(), isUploadIntendedPatientComboBox) && e.getItem() instanceof String isUploadIntendedPatient) {
            // Only "yes" and "no" are stored as they are; the empty item and "pending" are both
            // stored as "pending".
            epaParameterGlobalsOut.addGlobal("isUploadIntendedPatient").setValue(",yes,no,".contains("," + isUploadIntendedPatient + ",") ? isUploadIntendedPatient : "pending");
        }
        // Every SELECTED branch ends with a refresh of the upload labels, which returns early
        // while updates are suppressed.
        updateUploadInfoLabel();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Practice and discussion choices are written straight to the tree. Genome-test and
        // stigmatising choices update the fields first, and only a real change stores both and
        // recomputes the derived states.
        String previousIsGenomeTest = isGenomeTest;
        String previousIsStigmatizing = isStigmatizing;

        if (Objects.equals(e.getSource(), isUploadIntendedPracticeYesRadioButton)) epaParameterGlobalsOut.addGlobal("isUploadIntendedPractice").setValue("yes");
        else if (Objects.equals(e.getSource(), isUploadIntendedPracticeNoRadioButton)) epaParameterGlobalsOut.addGlobal("isUploadIntendedPractice").setValue("no");
        else if (Objects.equals(e.getSource(), isUploadIntendedPracticePendingRadioButton)) epaParameterGlobalsOut.addGlobal("isUploadIntendedPractice").setValue("pending");
        else if (Objects.equals(e.getSource(), isGenomeTestYesRadioButton)) isGenomeTest = "yes";
        else if (Objects.equals(e.getSource(), isGenomeTestNoRadioButton)) isGenomeTest = "no";
        else if (Objects.equals(e.getSource(), isGenomeTestPendingRadioButton)) isGenomeTest = "pending";
        else if (Objects.equals(e.getSource(), isStigmatizingYesRadioButton)) isStigmatizing = "yes";
        else if (Objects.equals(e.getSource(), isStigmatizingNoRadioButton)) isStigmatizing = "no";
        else if (Objects.equals(e.getSource(), isStigmatizingPendingRadioButton)) isStigmatizing = "pending";
        else if (Objects.equals(e.getSource(), isDiscussionNecessaryYesRadioButton)) epaParameterGlobalsOut.addGlobal("isDiscussionNecessary").setValue("yes");
        else if (Objects.equals(e.getSource(), isDiscussionNecessaryNoRadioButton)) epaParameterGlobalsOut.addGlobal("isDiscussionNecessary").setValue("no");
        else if (Objects.equals(e.getSource(), isDiscussionNecessaryPendingRadioButton)) epaParameterGlobalsOut.addGlobal("isDiscussionNecessary").setValue("pending");

        if (!Objects.equals(previousIsGenomeTest, isGenomeTest) || !Objects.equals(previousIsStigmatizing, isStigmatizing)) {
            epaParameterGlobalsOut.addGlobal("isGenomeTest").setValue(isGenomeTest);
            epaParameterGlobalsOut.addGlobal("isStigmatizing").setValue(isStigmatizing);
            updateIsDiscussionNecessary();
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        if (Objects.equals(e.getSource(), creationTimeTimeSpinner)) {
            // Joins the spinner's time with today's date in the system zone and stores it in UTC.
            // For 09:15 in a zone two hours ahead, the stored string ends in 0715.
            Date creationTime = Optional.ofNullable((Date) creationTimeTimeSpinner.getValue()).orElse(new Date());
            LocalTime localTime = LocalTime.parse(new SimpleDateFormat("HH:mm").format(creationTime));
            Instant instant = LocalDate.now().atTime(localTime).atZone(ZoneId.systemDefault()).toInstant();
            epaParameterGlobalsOut.addGlobal("creationTime").setValue(utcDateTimeFormatter.format(instant));
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // The two date pickers keep start no later than stop by moving the other picker. Its
        // setDate fires a second event that stores that picker's value.
        if (Objects.equals(e.getPropertyName(), "date")) {
            if (Objects.equals(e.getSource(), serviceStartTimeDatePicker)) {
                Date serviceStartTime = serviceStartTimeDatePicker.getDate();
                Date serviceStopTime = serviceStopTimeDatePicker.getDate();
                if (serviceStartTime != null && serviceStopTime != null && serviceStartTime.after(serviceStopTime)) {
                    serviceStopTimeDatePicker.setDate(serviceStartTime);
                }
                epaParameterGlobalsOut.addGlobal("serviceStartTime").setValue(serviceStartTime == null ? "" : simpleDateFormatter.format(serviceStartTime));
            } else if (Objects.equals(e.getSource(), serviceStopTimeDatePicker)) {
                Date serviceStartTime = serviceStartTimeDatePicker.getDate();
                Date serviceStopTime = serviceStopTimeDatePicker.getDate();
                if (serviceStartTime != null && serviceStopTime != null && serviceStartTime.after(serviceStopTime)) {
                    serviceStartTimeDatePicker.setDate(serviceStopTime);
                }
                epaParameterGlobalsOut.addGlobal("serviceStopTime").setValue(serviceStopTime == null ? "" : simpleDateFormatter.format(serviceStopTime));
            }
        }
    }

    /**
     * Maps the list position to the original template index through vorlagenEvaindex; no valid
     * selection gives "-1".
     */
    private String getVorlagenNummer(JList vorlagenListe, Vector<Integer> vorlagenEvaindex) {
        int vnummertmp;
        vnummertmp = vorlagenListe.getSelectedIndex();
        if ((vnummertmp > -1) && (vnummertmp < vorlagenEvaindex.size())
            && (vorlagenEvaindex.elementAt(vnummertmp) != null)) {
            return String.valueOf(vorlagenEvaindex.elementAt(vnummertmp));
        } else {
            return "-1";
        }
    }

    /**
     * Rebuilds the list from templates with a non-empty name. With an empty filter all are shown,
     * otherwise only the given group. The listener is re-enabled before index 0 is selected, so it
     * runs once for the new first entry.
     */
    private void setVorlagenListe(String[] vorlagen, String[] vorlagengruppe, String grufilter,
                                  JList vorlagenListe, DefaultListModel<String> vorlagenListModel,
                                  Vector< Integer > vorlagenEvaindex) {
        dontHandleVorlagenListeEvents = true;
        vorlagenListe.setValueIsAdjusting(true);
        vorlagenListModel.removeAllElements();
        vorlagenEvaindex.removeAllElements();
        for (int i = 0; i < vorlagen.length; i++) {
            String voname = vorlagen[i];
            String vogruppe = vorlagengruppe[i];
            if (voname.length() > 0) {
                boolean ok = false;
                if (grufilter.length() == 0) ok = true;
                if (grufilter.length() > 0) {
                    if (vogruppe.equals(grufilter)) {
                        ok = true;
                    }
                }
                if (ok) {
                    vorlagenListModel.addElement(voname);
                    vorlagenEvaindex.addElement(i);
                }
            }
        }

        vorlagenListe.setValueIsAdjusting(false);
        dontHandleVorlagenListeEvents = false;
        vorlagenListe.setSelectedIndex(0);
    }

    /**
     * Enables or disables every component in the tree, recursing into nested containers.
     */
    private void toggleComponents(Container container, boolean enable) {
        for (var component : container.getComponents()) {
            if (component != null) component.setEnabled(enable);
            if (component instanceof Container subContainer) toggleComponents(subContainer, enable);
        }
    }

    /**
     * The rules are checked in order, and && binds tighter than ||. A blocked upload gives "no".
     * Any "ask" case or an unsigned genome test gives "yes". Settled preferences give "no", and
     * anything else gives "pending". For example, stigmatising "yes" with preference "ask" gives
     * "yes".
     */
    private String getIsDiscussionNecessary() {
        if (Objects.equals(patientPreferenceBlockUpload, "true")) {
            return "no";
        } else if (Objects.equals(isStigmatizing, "yes") && Objects.equals(patientPreferenceStigmatizing, "ask") || (Objects.equals(isGenomeTest, "yes") && (Objects.equals(isGenomeTestSigned, "false") || Objects.equals(patientPreferenceGenomeTest, "ask"))) || (Objects.equals(isStigmatizing, "no") && Objects.equals(isGenomeTest, "no") && Objects.equals(patientPreferenceNonCritical, "ask"))) {
            return "yes";
        } else if (Objects.equals(isStigmatizing, "yes") && Objects.equals(patientPreferenceStigmatizing, "yes") || (Objects.equals(isStigmatizing, "yes") && Objects.equals(patientPreferenceStigmatizing, "no")) || (Objects.equals(isGenomeTest, "yes") && Objects.equals(isGenomeTestSigned, "true") && Objects.equals(patientPreferenceGenomeTest, "yes")) || (Objects.equals(isGenomeTest, "yes") && Objects.equals(isGenomeTestSigned, "false") && Objects.equals(patientPreferenceGenomeTest, "no")) || (Objects.equals(isStigmatizing, "no") && Objects.equals(isGenomeTest, "no") && Objects.equals(patientPreferenceNonCritical, "yes")) || (Objects.equals(isStigmatizing, "no") && Objects.equals(isGenomeTest, "no") && Objects.equals(patientPreferenceNonCritical, "no"))) {
            return "no";
        } else {
            return "pending";
        }
    }

    /**
     * A blocked upload forces "no" for every document, a "no" preference only for the document
     * kind it is set for. "yes" for a genetic document needs both the signed consent and the
     * preference "yes". For example, genome "yes", signed "false" and preference "yes" gives
     * "pending".
     */
    private String getIsUploadIntendedPatient() {
        // All "no" rules are checked before any "yes" rule. A document that is both stigmatising
        // with preference "yes" and a genome test with preference "no" therefore yields "no".
        if (Objects.equals(patientPreferenceBlockUpload, "true") || (Objects.equals(isStigmatizing, "yes") && Objects.equals(patientPreferenceStigmatizing, "no")) || (Objects.equals(isGenomeTest, "yes") && Objects.equals(patientPreferenceGenomeTest, "no")) || (Objects.equals(isStigmatizing, "no") && Objects.equals(isGenomeTest, "no") && Objects.equals(patientPreferenceNonCritical, "no"))) {
            return "no";
        } else if ((Objects.equals(isStigmatizing, "yes") && Objects.equals(patientPreferenceStigmatizing, "yes")) || (Objects.equals(isGenomeTest, "yes") && Objects.equals(isGenomeTestSigned, "true") && Objects.equals(patientPreferenceGenomeTest, "yes")) || (Objects.equals(isStigmatizing, "no") && Objects.equals(isGenomeTest, "no") && Objects.equals(patientPreferenceNonCritical, "yes"))) {
            return "yes";
        } else {
            return "pending";
        }
    }

    /**
     * Skipped while suppressed. setSelected on the radios fires no action event, so this cannot
     * call itself through actionPerformed; the patient combo is then reset to the derived value.
     */
    private void updateIsDiscussionNecessary() {
        if (dontUpdateComponents) return;
        String isDiscussionNecessary = getIsDiscussionNecessary();
        switch (isDiscussionNecessary) {
            case "yes" -> isDiscussionNecessaryYesRadioButton.setSelected(true);
            case "no" -> isDiscussionNecessaryNoRadioButton.setSelected(true);
            default -> isDiscussionNecessaryPendingRadioButton.setSelected(true);
        }
        epaParameterGlobalsOut.addGlobal("isDiscussionNecessary").setValue(isDiscussionNecessary);

        isUploadIntendedPatientComboBox.setSelectedItem(getIsUploadIntendedPatient());
        updateUploadInfoLabel();
    }

    /**
     * Both document labels show mandatory in red when isUplodMandatory is "true", and optional in
     * green otherwise.
     */
    private void updateDocumentInfoLabel() {
        if (dontUpdateComponents) return;
        if (Objects.equals(isUplodMandatory, "true")) {
            documentInfoLabel.setText("Pflichtdokument");
            documentInfoLabel.setIcon(mandatoryIcon);
            documentInfoLabel.setBackground(labelColorRed);

            additionalDocumentInfoLabel.setText("Pflichtdokument");
            additionalDocumentInfoLabel.setIcon(mandatoryIcon);
            additionalDocumentInfoLabel.setBackground(labelColorRed);
        } else {
            documentInfoLabel.setText("Wahldokument  ");
            documentInfoLabel.setIcon(optionalIcon);
            documentInfoLabel.setBackground(labelColorGreen);

            additionalDocumentInfoLabel.setText("Wahldokument  ");
            additionalDocumentInfoLabel.setIcon(optionalIcon);
            additionalDocumentInfoLabel.setBackground(labelColorGreen);
        }
    }

    private void updateUploadInfoLabel() {
        if (dontUpdateComponents) return;

        // Both upload labels are switched together, so the main and additional dialogs always
        // agree.
        if (isUploadPossible()) {
            uploadInfoLabel.setText("Upload möglich");
            uploadInfoLabel.setIcon(okIcon);
            uploadInfoLabel.setBackground(labelColorGreen);

            additionalUploadInfoLabel.setText("Upload möglich");
            additionalUploadInfoLabel.setIcon(okIcon);
            additionalUploadInfoLabel.setBackground(labelColorGreen);
        } else {
            uploadInfoLabel.setText("Upload nicht möglich");
            uploadInfoLabel.setIcon(errorIcon);
            uploadInfoLabel.setBackground(labelColorRed);

            additionalUploadInfoLabel.setText("Upload nicht möglich");
            additionalUploadInfoLabel.setIcon(errorIcon);
            additionalUploadInfoLabel.setBackground(labelColorRed);
        }
    }

    /**
     * Upload needs a real author that does not start with "?", plus class code, type code and
     * title. It also needs a preference for the document kind that is neither "pending" nor "no".
     * For example, stigmatising "yes" with preference "pending" returns false, while "ask" does
     * not block.
     */
    private boolean isUploadPossible() {
        String author = epaParameterGlobalsOut.getValueFromSubindizes("author");
        String classCode = epaParameterGlobalsOut.getValueFromSubindizes("classCode");
        String typeCode = epaParameterGlobalsOut.getValueFromSubindizes("typeCode");
        String title = epaParameterGlobalsOut.getValueFromSubindizes("title");
        return author != null && !author.isBlank() && !author.startsWith("?") && classCode != null && !classCode.isBlank() && typeCode != null && !typeCode.isBlank() && title != null && !title.isBlank() && !(Objects.equals(isStigmatizing, "yes") && (Objects.equals(patientPreferenceStigmatizing, "pending") || Objects.equals(patientPreferenceStigmatizing, "no"))) && !(Objects.equals(isGenomeTest, "yes") && (Objects.equals(patientPreferenceGenomeTest, "pending") || Objects.equals(patientPreferenceGenomeTest, "no"))) && !(Objects.equals(isStigmatizing, "no") && Objects.equals(isGenomeTest, "no") && (Objects.equals(patientPreferenceNonCritical, "pending") || Objects.equals(patientPreferenceNonCritical, "no")));
    }

    private void autoGenerateTitle() {
        // The title is built only when the template's isAutoGenerateTitle flag is true, and then
        // that node's subtree must exist for the lookups below.
        if (dontUpdateComponents || !Boolean.parseBoolean(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA", "isAutoGenerateTitle"))) return;

        StringBuilder titleBuilder = new StringBuilder(100);

        var entrySet = parameterGlobalsIn.getGlobalMap().get("V").get(vorlagenNummer).get("EPA").get("isAutoGenerateTitle").getGlobalMap().entrySet();
        // Enabled parts are appended in the subtree's entry order and joined with "_". Author plus
        // document type gives "name_type", and parts with empty text are left out.
        for (var entry : entrySet) {
            String name = parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA", "isAutoGenerateTitle", entry.getKey(), "name");
            if (name != null && Boolean.parseBoolean(parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer, "EPA", "isAutoGenerateTitle", entry.getKey(), "isEnabled"))) switch (name) {
                case "Autor" -> {
                    String authorName = "";
                    if (authorComboBox.getSelectedItem() instanceof String author && author.contains("\u001f")) {
                        authorName = author.split("\u001f", 2)[1];
                    }
                    if (!authorName.isBlank()) titleBuilder.append(titleBuilder.length() > 0 ? "_" : "").append(authorName);
                }
                case "Dokumentenart" -> {
                    String displayName = "";
                    if (kdlCodeComboBox.getSelectedItem() instanceof KDLCode code && code.getDisplayName() != null) {
                        displayName = code.getDisplayName();
                    }
                    if (!displayName.isBlank()) titleBuilder.append(titleBuilder.length() > 0 ? "_" : "").append(displayName);
                }
                case "Erstelldatum" -> {
                    titleBuilder.append(titleBuilder.length() > 0 ? "_" : "");
                    // The date part uses today's date, not the letter date chosen in the picker.
                    titleBuilder.append(new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
                }
                case "Patientenname" -> {
                    try {
                        long sourcePatientId = Long.parseLong(Optional.ofNullable(parameterGlobalsIn.getValueFromSubindizes("EPA", "sourcePatientId")).orElse("0"));
                        if (sourcePatientId > 0) {
                            EVAPatient evaPatient = evaConnector.getEVAPatient(evaClient.getUCI(), sourcePatientId);
                            String nachname = evaPatient.getNachname();
                            String vorname = evaPatient.getVorname();

                            titleBuilder.append(titleBuilder.length() > 0 ? "_" : "");
                            titleBuilder.append(nachname);
                            // Gives "Nachname, Vorname", or only the last name when the first name
                            // is blank.
                            titleBuilder.append(vorname.isBlank() ? "" : ", ").append(vorname);
                        }
                    } catch (MumpsExecuteException | RemoteException | PatientNotExistentException | NumberFormatException e) {
                        logger.log(Level.WARNING, "Fehler beim Abruf von Patientendaten", e);
                    }
                }
                case "Vorlagenbezeichnung" -> {
                    String vorlagenBezeichnung = parameterGlobalsIn.getValueFromSubindizes("V", vorlagenNummer);
                    // The template label is split at "^", and the second piece is used; for
                    // "a^b^c" that is "b".
                    if (vorlagenBezeichnung != null && vorlagenBezeichnung.split("\\^", 3).length > 1) {
                        titleBuilder.append(titleBuilder.length() > 0 ? "_" : "").append(vorlagenBezeichnung.split("\\^", 3)[1]);
                    }
                }
            }
        }
        // Setting the text fires the title document listener, which cleans the text and stores it
        // in the output tree.
        titleTextfield.setText(titleBuilder.toString());
        titleTextfield.setCaretPosition(0);
        titleTextfield.setToolTipText(titleTextfield.getText());
    }
}
