/*
 * Shows a modal window for choosing a letter template with its letter parameters and the metadata
 * of the matching ePA document, and returns the choices as one '$'-separated string. showDialog
 * builds every component, loads patient preferences, mapping codes and per-template defaults
 * through the EVAConnector, then blocks in setVisible until an action disposes the window. Picking
 * a template copies its defaults into epaParameterGlobalsOut and into the widgets. The four
 * listener methods write each later change into epaParameterGlobalsOut and recompute derived
 * choices and status labels, and dontUpdateComponents holds that back during bulk loads. On OK the
 * collected values are saved with setGlobals when the template's EPA flag is set.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.spinner.DateSpinner;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.DocumentAdapter;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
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
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Acts as its own ItemListener, ActionListener, ChangeListener and PropertyChangeListener for the
 * widgets of the ePA panels, so the state those callbacks share is kept in fields declared after
 * showDialog rather than in locals.
 */
public class BriefschreibungDialog extends JDialog implements ActionListener, ItemListener, ChangeListener, PropertyChangeListener {

    private String dialogTitle;
    private String uci;

    /**
     * Only stores the client handles and sets the window properties; no component is added here,
     * so the dialog has content only after showDialog has run.
     */
    public BriefschreibungDialog(EVAClientInterface evaClient) {
        super();

        this.evaClient = evaClient;
        this.evaConnector = evaClient.getEVAConnector();
        this.logger = evaClient.getLogger();
        this.uci = evaClient.getUCI();
        dialogTitle = uci + " Arbeitsplatz - Briefschreibung - " + evaClient.getPatientName();

        setTitle(dialogTitle);
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        setModal(true);
    }

    /**
     * Builds the whole window on each call and returns returnValue once the modal setVisible call
     * comes back. vtvorlagen and vtvorlagengruppe are read as parallel arrays by index, so the
     * group array must be at least as long as the template array. defaulttextgruppen is trimmed
     * without a null check, so it must not be null. A null or blank ejo falls back to "0".
     */
    public String showDialog(Component parent, int daysBack, String hausArzt, String[] ueberweisendeAerzte, int defaultVorlage, String[] vtvorlagen,
            String[] vtvorlagengruppe, int defaultBearbeiterDiktatZeichen, String[] bearbeiterDiktatZeichen, int defaultAutorDiktatZeichen,
            String[] autorDiktatZeichen, Date datum, String defaultfilter, boolean datumsAenderungErlaubt, String defaulttextgruppen, String ejo) {

        // Initialisierungen
        final String EJO = ejo == null || ejo.isBlank() ? "0" : ejo;

        // Cursor -> Warten
        if (parent != null) {
            // The wait cursor set here is put back to the default cursor near the end, after pack
            // and positioning, just before the dialog is shown.
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        // Überweisenden Arzt ggf. korrigieren
        if (ueberweisendeAerzte != null && ueberweisendeAerzte.length > 0
                && ueberweisendeAerzte[ueberweisendeAerzte.length - 1] != null && ueberweisendeAerzte[ueberweisendeAerzte.length - 1].isEmpty()) {
            // Drops a single trailing empty entry, so {"A", "B", ""} becomes {"A", "B"}. Only the
            // last element is tested; empty entries in other positions stay.
            String[] ueberweisendeAerzteNeu = new String[ueberweisendeAerzte.length - 1];
            for (int i = 0; i < ueberweisendeAerzte.length - 1; i++) {
                ueberweisendeAerzteNeu[i] = ueberweisendeAerzte[i];
            }
            ueberweisendeAerzte = ueberweisendeAerzteNeu;
        }

        // Array der Überweisenden als "effectively final" Kopie anlegen
        final String[] ueberweiser = ueberweisendeAerzte;

        // Renderer für alle unsere Comboboxen
        CommonComboBoxRenderer commonComboBoxRenderer = new CommonComboBoxRenderer() {
            // Shared renderer for the plain string comboboxes; it changes only the closed-box
            // display (index below zero) and leaves popup rows as the base renderer draws them.
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                // An empty string in the closed box is drawn as a single space, which keeps one
                // line of text height that an empty label text would not have.
                if (index < 0) {
                    if (value instanceof String && ((String) value).isEmpty()) {
                        setText(" ");
                    }
                }
                return this;
            }
        };

        // gruppen and gruppenindex grow in step with the items of listgruppe, so a combobox index
        // also indexes both vectors. Index 0 is always the empty "no filter" entry with template
        // index -1.
        String[] vorlagen = vtvorlagen;
        String[] vorlagengruppe = vtvorlagengruppe;
        Vector<Integer> gruppenindex = new Vector<>();
        Vector<String> gruppen = new Vector<>();

        final JComboBox<String> listgruppe = new JComboBox<>();
        listgruppe.setRenderer(commonComboBoxRenderer);

        gruppen.addElement("");
        gruppenindex.addElement(-1);
        listgruppe.addItem("");
        int listgruppePreselectedIndex = -1;

        // Adds each group only at its first non-empty template. Example: templates {"A", "B", "C"}
        // with groups {"X", "Y", "X"} give listgruppe {"", "X", "Y"} and gruppenindex {-1, 0, 1}.
        // Templates with an empty name are skipped and add no group.
        for (int i = 0; i < vorlagen.length; i++) {
            String voname = vorlagen[i];
            if (voname.length() > 0) {
                String gruppe = vorlagengruppe[i];
                if (gruppe.length() > 0 && !gruppen.contains(gruppe)) {
                    gruppen.addElement(gruppe);
                    gruppenindex.addElement(i);
                    listgruppe.addItem(gruppe);
                    // If defaultfilter names one of the groups, its combobox index is remembered
                    // and selected once the template list listener exists; otherwise the index
                    // stays -1.
                    if (gruppe.equals(defaultfilter)) {
                        listgruppePreselectedIndex = listgruppe.getItemCount() - 1;
                    }
                }
            }
        }

        // With no group besides the empty entry the filter box is disabled, and further down the
        // template list is then filled without a filter.
        listgruppe.setEnabled(gruppen.size() > 1);

        // Bearbeiter-Diktatzeichen ggf. korrigieren
        if (bearbeiterDiktatZeichen != null && bearbeiterDiktatZeichen.length > 0
                && bearbeiterDiktatZeichen[bearbeiterDiktatZeichen.length - 1] != null
                && bearbeiterDiktatZeichen[bearbeiterDiktatZeichen.length - 1].isEmpty()) {
            // Same trailing-empty trimming as for the referring doctors, applied to the editor
            // dictation signs; defaultBearbeiterDiktatZeichen is later applied to the trimmed
            // array.
            String[] bearbeiterDiktatZeichenNeu = new String[bearbeiterDiktatZeichen.length - 1];
            for (int i = 0; i < bearbeiterDiktatZeichen.length - 1; i++) {
                bearbeiterDiktatZeichenNeu[i] = bearbeiterDiktatZeichen[i];
            }
            bearbeiterDiktatZeichen = bearbeiterDiktatZeichenNeu;
        }

        // Autoren-Diktatzeichen ggf. korrigieren
        if (autorDiktatZeichen != null && autorDiktatZeichen.length > 0
                && autorDiktatZeichen[autorDiktatZeichen.length - 1] != null
                && autorDiktatZeichen[autorDiktatZeichen.length - 1].isEmpty()) {
            // Same trimming for the author dictation signs; defaultAutorDiktatZeichen indexes the
            // trimmed array.
            String[] autorDiktatZeichenNeu = new String[autorDiktatZeichen.length - 1];
            for (int i = 0; i < autorDiktatZeichen.length - 1; i++) {
                autorDiktatZeichenNeu[i] = autorDiktatZeichen[i];
            }
            autorDiktatZeichen = autorDiktatZeichenNeu;
        }

        // Rand für unterschiedlich zusammengehörige Gruppen
        Border lowerEtchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);

        // Briefparamterpanel aufbauen
        JPanel brParameterPanel = new JPanel(new MigLayout("wrap 2", "[grow][grow]"));
        brParameterPanel.setBorder(BorderFactory.createTitledBorder(lowerEtchedBorder, "Einstellungen zum Brief"));

        // Erstellungsdatum
        if (datum == null) {
            // A null creation date falls back to the current time; datum then also anchors the
            // from/to range below.
            datum = new Date();
        }
        JXDatePicker datePicker = new JXDatePicker(datum);
        if (!datumsAenderungErlaubt) {
            datePicker.setEnabled(false);
        }
        JLabel dateLabel = new JLabel("Erstellungsdatum:");
        dateLabel.setDisplayedMnemonic(KeyEvent.VK_D);
        dateLabel.setLabelFor(datePicker);

        // Ausgewählte Vorlagengruppe
        JPanel gruppenfilterpanel = new JPanel(new BorderLayout());
        JLabel vorlagengruppenlabel = new JLabel("Vorlagengruppe:");
        vorlagengruppenlabel.setDisplayedMnemonic(KeyEvent.VK_G);
        // Index 8 puts the underline on the second "g" of "Vorlagengruppe" (V0 o1 r2 l3 a4 g5 e6
        // n7 g8) rather than on the first one at index 5.
        vorlagengruppenlabel.setDisplayedMnemonicIndex(8);
        vorlagengruppenlabel.setLabelFor(listgruppe);
        gruppenfilterpanel.add(vorlagengruppenlabel, BorderLayout.NORTH);
        gruppenfilterpanel.add(listgruppe, BorderLayout.SOUTH);

        brParameterPanel.add(dateLabel, "split 2");
        brParameterPanel.add(datePicker, "gap para");
        brParameterPanel.add(gruppenfilterpanel, "growx");
        brParameterPanel.add(new JSeparator(), "growx, span");

        // Vorlagenliste
        Vector<Integer> vorlagenEvaindex = new Vector<>();
        // vorlagenEvaindex, filled in setVorlagenListe, maps each visible row of this list back to
        // the template's index in the original arrays, because a group filter hides rows.
        DefaultListModel<String> vorlagenlistModel = new DefaultListModel<>();
        JXList vorlagenListe = new JXList(vorlagenlistModel);
        vorlagenListe.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        vorlagenListe.setVisibleRowCount(6);
        vorlagenListe.setHighlighters(new Highlighter[]{HighlighterFactory.createAlternateStriping()});
        JLabel vorlagenListeLabel = new JLabel("Bitte eine Briefvorlage wählen:");
        vorlagenListeLabel.setDisplayedMnemonic(KeyEvent.VK_V);
        vorlagenListeLabel.setLabelFor(vorlagenListe);
        brParameterPanel.add(vorlagenListeLabel, "span 2");
        brParameterPanel.add(new JScrollPane(vorlagenListe), "span 2, growx");
        brParameterPanel.add(new JSeparator(), "growx, span");

        // Bearbeiterdiktatzeichen
        JComboBox<String> bearbeiterDiktatZeichenCombobox;
        if (bearbeiterDiktatZeichen != null) {
            bearbeiterDiktatZeichenCombobox = new JComboBox<>(bearbeiterDiktatZeichen);
            // The default index refers to the trimmed array; JComboBox.setSelectedIndex throws
            // IllegalArgumentException for an index outside the remaining entries.
            bearbeiterDiktatZeichenCombobox.setSelectedIndex(defaultBearbeiterDiktatZeichen);
        } else {
            bearbeiterDiktatZeichenCombobox = new JComboBox<>();
        }
        bearbeiterDiktatZeichenCombobox.setRenderer(commonComboBoxRenderer);
        JLabel bearbeiterDiktatZeichenLabel = new JLabel("Bitte ein Bearbeiter-Diktatzeichen wählen:");
        bearbeiterDiktatZeichenLabel.setDisplayedMnemonic(KeyEvent.VK_B);
        bearbeiterDiktatZeichenLabel.setLabelFor(bearbeiterDiktatZeichenCombobox);
        brParameterPanel.add(bearbeiterDiktatZeichenLabel);
        brParameterPanel.add(bearbeiterDiktatZeichenCombobox, "growx");

        // Autorendiktatzeichen
        JComboBox<String> autorDiktatZeichenCombobox;
        if (autorDiktatZeichen != null) {
            autorDiktatZeichenCombobox = new JComboBox<>(autorDiktatZeichen);
            autorDiktatZeichenCombobox.setSelectedIndex(defaultAutorDiktatZeichen);
        } else {
            autorDiktatZeichenCombobox = new JComboBox<>();
        }
        autorDiktatZeichenCombobox.setRenderer(commonComboBoxRenderer);
        // When the author dictation sign changes and the current template has EPA enabled with
        // author still "?select" (or unset), the ePA author box follows it to the entry whose key
        // equals the sign. epaParameterGlobalsIn is assigned further below and is read only when
        // the event fires.
        autorDiktatZeichenCombobox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (Boolean.parseBoolean(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer, "EPA"}))
                        && Objects.equals(Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer, "EPA", "author"})).orElse("?select"), "?select")) {
                    Object selectedAuthorItem = autorDiktatZeichenCombobox.getSelectedItem();
                    if (selectedAuthorItem instanceof String autorDZ) {
                        for (String authorString : authorList) {
                            if (Objects.equals(autorDZ, authorString.split("\u001F", 2)[0])) {
                                authorComboBox.setSelectedItem(authorString);
                                break;
                            }
                        }
                    }
                }
            }
        });
        JLabel autorDiktatZeichenLabel = new JLabel("Bitte ein Autoren-Diktatzeichen wählen:");
        autorDiktatZeichenLabel.setDisplayedMnemonic(KeyEvent.VK_U);
        autorDiktatZeichenLabel.setLabelFor(autorDiktatZeichenCombobox);
        brParameterPanel.add(autorDiktatZeichenLabel);
        brParameterPanel.add(autorDiktatZeichenCombobox, "growx");
        brParameterPanel.add(new JSeparator(), "growx, span");
        brParameterPanel.add(new JLabel("Einträge aus Textgruppe übernehmen:"), "span 2");

        // Feld für "Von Datum"
        JXDatePicker vonDatumPicker;
        // For daysBack zero or below, the from-date lies |daysBack| days before datum: daysBack -7
        // gives datum - (7 * 86 400 000 ms), a week earlier; daysBack 0 gives datum itself.
        if (daysBack <= 0) {
            Date vonDatum = new Date(datum.getTime() - (-1L * daysBack * 24L * 60L * 60L * 1000L));
            vonDatumPicker = new JXDatePicker(vonDatum);
        } else {
            // A positive daysBack means an entry count instead of a date range, so both pickers
            // are left empty and the number goes into the entries-back field.
            vonDatumPicker = new JXDatePicker();
            vonDatumPicker.setDate(null);
        }
        JLabel vonDatumLabel = new JLabel("Von:");
        vonDatumLabel.setDisplayedMnemonic(KeyEvent.VK_N);
        vonDatumLabel.setLabelFor(vonDatumPicker);
        brParameterPanel.add(vonDatumLabel);
        brParameterPanel.add(vonDatumPicker);

        // Feld für "Bis Datum"
        JXDatePicker bisDatumPicker = new JXDatePicker(datum);
        if (daysBack > 0) {
            bisDatumPicker.setDate(null);
        }
        JLabel bisDatumLabel = new JLabel("Bis:");
        bisDatumLabel.setDisplayedMnemonic(KeyEvent.VK_S);
        bisDatumLabel.setLabelFor(bisDatumPicker);
        brParameterPanel.add(bisDatumLabel);
        brParameterPanel.add(bisDatumPicker);

        // Eintage zurück
        JTextField eintraegeZurueckTextfield;
        if (daysBack > 0) {
            // The field carries daysBack only when it is positive, matching the empty date
            // pickers; otherwise it starts empty.
            eintraegeZurueckTextfield = new JTextField(Integer.toString(daysBack));
        } else {
            eintraegeZurueckTextfield = new JTextField();
        }
        // Fixes only the width at 85 pixels and keeps the height the text field computes for the
        // current font.
        eintraegeZurueckTextfield.setPreferredSize(new Dimension(85, eintraegeZurueckTextfield.getPreferredSize().height));
        JLabel eintraegeZurueckLabel = new JLabel("Einträge zurück:");
        eintraegeZurueckLabel.setDisplayedMnemonic(KeyEvent.VK_Z);
        eintraegeZurueckLabel.setLabelFor(eintraegeZurueckTextfield);
        brParameterPanel.add(eintraegeZurueckLabel);
        brParameterPanel.add(eintraegeZurueckTextfield);

        // Textgruppentextfeld
        DocumentFilter upfilter = new UppercaseDocumentFilter();
        // The UppercaseDocumentFilter converts typed and pasted text to upper case. The field and
        // its label stay hidden while the default text groups are blank; a template selection can
        // show them again.
        JTextField textgruppenTextfield = new JTextField(defaulttextgruppen.trim());
        ((AbstractDocument) textgruppenTextfield.getDocument()).setDocumentFilter(upfilter);
        textgruppenTextfield.setVisible(!defaulttextgruppen.isBlank());
        JLabel textgruppenLabel = new JLabel("Textgruppen:");
        textgruppenLabel.setDisplayedMnemonic(KeyEvent.VK_T);
        textgruppenLabel.setLabelFor(textgruppenTextfield);
        textgruppenLabel.setVisible(!defaulttextgruppen.isBlank());
        brParameterPanel.add(textgruppenLabel);
        brParameterPanel.add(textgruppenTextfield, "growx");
        brParameterPanel.add(new JSeparator(), "growx, span");

        // Beschreibung
        JTextField beschreibungTextfield = new JTextField();
        JLabel beschreibungLabel = new JLabel("Beschreibung:");
        beschreibungLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        beschreibungLabel.setLabelFor(beschreibungTextfield);
        brParameterPanel.add(beschreibungLabel);
        brParameterPanel.add(beschreibungTextfield, "growx");
        brParameterPanel.add(new JSeparator(), "growx, span");

        // Radiobuttons für Empfänger
        brParameterPanel.add(new JLabel("Bitte den Adressaten wählen:"), "span 2");
        ButtonGroup radioButtons = new ButtonGroup();
        // Shows the family doctor passed in; it is read-only because the return string carries
        // only "H" for this choice, not the text.
        JTextField hausarztTextfield = new JTextField(hausArzt);
        hausarztTextfield.setEditable(false);
        JRadioButton hausArztRadioButton = new JRadioButton("Hausarzt");
        hausArztRadioButton.setMnemonic(KeyEvent.VK_H);
        radioButtons.add(hausArztRadioButton);
        brParameterPanel.add(hausArztRadioButton);
        brParameterPanel.add(hausarztTextfield, "growx");
        JRadioButton ueberweisenderArztRadioButton = new JRadioButton("Überweisender Arzt");
        ueberweisenderArztRadioButton.setMnemonic(KeyEvent.VK_W);
        radioButtons.add(ueberweisenderArztRadioButton);

        JComboBox<String> ueberweisenderArztCombobox;
        // With at least one referring doctor that option is preselected; otherwise the family
        // doctor is preselected, so one of the two radio buttons starts selected.
        if (ueberweisendeAerzte != null && ueberweisendeAerzte.length > 0) {
            ueberweisenderArztCombobox = new JComboBox<>(ueberweisendeAerzte);
            ueberweisenderArztRadioButton.setSelected(true);
        } else {
            ueberweisenderArztCombobox = new JComboBox<>();
            hausArztRadioButton.setSelected(true);
        }
        ueberweisenderArztCombobox.setRenderer(commonComboBoxRenderer);
        brParameterPanel.add(ueberweisenderArztRadioButton);
        brParameterPanel.add(ueberweisenderArztCombobox, "growx");

        // Einstellungen zum ePA-Dokument abrufen
        Globals epaParameterGlobalsTmp = null;
        try {
            // Reads the template and patient parameters for EJO from the server and then loads the
            // mapping tables. A false result from Mapping.initialize is turned into a
            // MumpsExecuteException so both kinds of failure end up in the same warning log entry.
            epaParameterGlobalsTmp = evaConnector.getGlobals(uci, "K16", 6, new String[]{EJO});
            if (!Mapping.initialize(evaConnector, uci)) {
                throw new MumpsExecuteException("Fehler beim Laden der ePA-Metadaten aus der Datenbank");
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            logger.log(Level.WARNING, "Fehler beim Laden der ePA-Briefvorlagenparameter", ex);
        }

        // When no parameter globals were obtained, the user sees an error dialog and the method
        // returns the unchanged returnValue without the window ever becoming visible.
        if (epaParameterGlobalsTmp == null) {
            OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, dialogTitle, "",
                    "<html>Der Briefschreibungsdialog konnte nicht aufgerufen werden:<br>Fehler beim Laden der Voreinstellungen aus der Datenbank</html>.");
            dispose();
            return returnValue;
        }

        // Laden der ePA-Parameter, Codes, ePA-Status etc.
        epaParameterGlobalsIn = epaParameterGlobalsTmp;
        // Output globals are collected under the EJO and "EPA" subscripts and start empty;
        // template selection and every listener write single keys into them.
        epaParameterGlobalsOut = new Globals("K16", new String[]{EJO, "EPA"});

        // Missing preference values get defaults here: no upload block ("false"), empty strings
        // for the three upload preferences, genetic consent "false" and status "noRecordFound",
        // which disables the ePA panel on template selection.
        patientPreferenceBlockUpload = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"EPA", "patientPreferenceBlockUpload"})).orElse("false");
        patientPreferenceNonCritical = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"EPA", "patientPreferenceNonCritical"})).orElse("");
        patientPreferenceStigmatizing = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"EPA", "patientPreferenceStigmatizing"})).orElse("");
        patientPreferenceGenomeTest = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"EPA", "patientPreferenceGenomeTest"})).orElse("");
        isGenomeTestSigned = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"EPA", "isGenomeTestSigned"})).orElse("false");
        epaStatus = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"EPA", "status"})).orElse("noRecordFound");

        // MappingCodes in Listen speichern
        kdlCodes = new ArrayList<>(Mapping.getKDLCodes());
        // The mapping code lists are taken from Mapping after its initialize call above; they feed
        // the comboboxes and the KDL-to-class/type lookup in itemStateChanged.
        classCodes = Mapping.getMappingCodes(Mapping.EPADocumentProperty.CLASS_CODE);
        typeCodes = Mapping.getMappingCodes(Mapping.EPADocumentProperty.TYPE_CODE);
        eventCodes = Mapping.getMappingCodes(Mapping.EPADocumentProperty.EVENT_CODE);
        formatCodes = Mapping.getMappingCodes(Mapping.EPADocumentProperty.FORMAT_CODE);
        languageCodes = Mapping.getMappingCodes(Mapping.EPADocumentProperty.LANGUAGE_CODE);

        // Nur Event-Codes aus dem Codesystem urn:oid:1.3.6.1.4.1.19376.3.276.1.5.16 übernehmen
        eventCodesFiltered = eventCodes.stream().filter(mappingCode -> {
            // Only event codes whose code system equals this single OID are offered in the event
            // combobox; the unfiltered list is kept in eventCodes.
            return Objects.equals(mappingCode.getCodeSystem(), "urn:oid:1.3.6.1.4.1.19376.3.276.1.5.16");
        }).collect(Collectors.toList());

        // Autorliste erstellen
        authorList = new ArrayList<>(100);
        // The first entry is the "?select" placeholder. Every entry has the form key, unit
        // separator, display name, and the renderer and the isUploadPossible check rely on that
        // split.
        authorList.add("?select\u001FAuswählen");
        Set<Map.Entry<String, GlobalMap>> entrySet = epaParameterGlobalsIn.getGlobalMap().get("EPA").get("authorList").getGlobalMap().entrySet();
        for (Map.Entry<String, GlobalMap> entry : entrySet) {
            // Author nodes without a value, or whose value text is null, are skipped.
            if (entry.getValue().getValue() != null) {
                String name = entry.getValue().getValue().getValue();
                if (name != null) {
                    // Names longer than 30 characters are cut to 30 and get an ellipsis, so a
                    // 35-character name becomes 31 characters.
                    if (name.length() > 30) {
                        name = name.substring(0, 30).concat(("…"));
                    }
                    String dokukuerzel = entry.getKey();
                    String value = dokukuerzel + "\u001F" + name;
                    authorList.add(value);
                }
            }
        }

        // Leerer Rand für Buttonpanels und Rootpanes
        Border emptyBorder5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);

        // Abstände anpassen
        int gapy = (int) (5 * Icons.getFontSizeFactor());
        // Both gaps scale with the font size factor and are truncated to int: with factor 1.5,
        // gapy is 7 (from 7.5) and gapx is 22 (from 22.5).
        int gapx = (int) (15 * Icons.getFontSizeFactor());

        // Comboboxbreite anpassen
        Font labelFont = getContentPane().getFont();
        // Width bounds for the mapping comboboxes are the pixel widths of 40 and of 60 digits in
        // the content pane font; the minimum is raised later to the widest preferred width found.
        int comboBoxMinimumWidth = getContentPane().getFontMetrics(labelFont).stringWidth("0123456789012345678901234567890123456789");
        int comboBoxMaximumWidth = getContentPane().getFontMetrics(labelFont).stringWidth("012345678901234567890123456789012345678901234567890123456789");

        // Schriftart für Überschriften
        Font headingFont = labelFont.deriveFont(labelFont.getStyle(), labelFont.getSize() + 1);

        // Layout aufbauen
        setLayout(new BorderLayout(gapy, 0));
        // The ePA panel is kept in a field because template selection enables or disables its
        // whole component tree through toggleComponents.
        epaParameterPanel = new JPanel(new MigLayout("gapx " + gapx));
        epaParameterPanel.setBorder(BorderFactory.createTitledBorder(lowerEtchedBorder, "Einstellungen zum ePA-Dokument"));

        // RadioButtons für IsUploadIntendedPractice
        JLabel intendedPracticeLabel = new JLabel("Praxisentscheidung:");
        intendedPracticeLabel.setFont(headingFont);
        epaParameterPanel.add(intendedPracticeLabel, "wrap");
        // The three buttons of each group carry "yes", "no" and "pending"; actionPerformed maps a
        // click on each to that value in epaParameterGlobalsOut or in the matching field.
        isUploadIntendedPracticeYesRadioButton = new JRadioButton("Ja");
        isUploadIntendedPracticeNoRadioButton = new JRadioButton("Nein");
        isUploadIntendedPracticePendingRadioButton = new JRadioButton("Unklar");
        ButtonGroup isUploadIntendedPracticeButtonGroup = new ButtonGroup();
        isUploadIntendedPracticeButtonGroup.add(isUploadIntendedPracticeYesRadioButton);
        isUploadIntendedPracticeButtonGroup.add(isUploadIntendedPracticeNoRadioButton);
        isUploadIntendedPracticeButtonGroup.add(isUploadIntendedPracticePendingRadioButton);
        JLabel isUploadIntendedPracticeLabel = new JLabel("In ePA hochladen");
        isUploadIntendedPracticeLabel.setLabelFor(isUploadIntendedPracticeYesRadioButton);
        // 1.25 * gapx is a double, so the constraint text holds a fraction, for example "gapx
        // 18.75" when gapx is 15.
        JPanel isUploadIntendedPracticePanel = new JPanel(new MigLayout("insets 0, gapx " + (1.25 * gapx)));
        isUploadIntendedPracticePanel.add(isUploadIntendedPracticeYesRadioButton);
        isUploadIntendedPracticePanel.add(isUploadIntendedPracticeNoRadioButton);
        isUploadIntendedPracticePanel.add(isUploadIntendedPracticePendingRadioButton);
        epaParameterPanel.add(isUploadIntendedPracticeLabel, "gap para");
        epaParameterPanel.add(isUploadIntendedPracticePanel, "wrap " + gapy);

        // RadioButtons für Genom / isGenomeTest
        JLabel documentStatusLabel = new JLabel("Dokumentenstatus:");
        documentStatusLabel.setFont(headingFont);
        epaParameterPanel.add(documentStatusLabel, "wrap");
        isGenomeTestYesRadioButton = new JRadioButton("Ja");
        isGenomeTestNoRadioButton = new JRadioButton("Nein");
        isGenomeTestPendingRadioButton = new JRadioButton("Unklar");
        ButtonGroup isGenomeTestButtonGroup = new ButtonGroup();
        isGenomeTestButtonGroup.add(isGenomeTestYesRadioButton);
        isGenomeTestButtonGroup.add(isGenomeTestNoRadioButton);
        isGenomeTestButtonGroup.add(isGenomeTestPendingRadioButton);
        JLabel isGenomeTestLabel = new JLabel("Genom:", Icons.getLargeImageIcon("epa", "Gendiagnostisch"), SwingConstants.LEADING);
        // Displayed mnemonic indices in these labels point at a letter inside the word: index 4 in
        // "Genom:" is the "m", index 2 in "Stigmatisierend:" is the "i", index 7 in "Zu
        // besprechen:" is the "r".
        isGenomeTestLabel.setIconTextGap(gapx / 2);
        isGenomeTestLabel.setDisplayedMnemonic(KeyEvent.VK_M);
        isGenomeTestLabel.setDisplayedMnemonicIndex(4);
        isGenomeTestLabel.setLabelFor(isGenomeTestYesRadioButton);
        JPanel isGenomeTestPanel = new JPanel(new MigLayout("insets 0, gapx " + (1.25 * gapx)));
        isGenomeTestPanel.add(isGenomeTestYesRadioButton);
        isGenomeTestPanel.add(isGenomeTestNoRadioButton);
        isGenomeTestPanel.add(isGenomeTestPendingRadioButton);
        epaParameterPanel.add(isGenomeTestLabel, "gap para");
        epaParameterPanel.add(isGenomeTestPanel, "wrap");

        // RadioButtons für Stigma
        isStigmatizingYesRadioButton = new JRadioButton("Ja");
        isStigmatizingNoRadioButton = new JRadioButton("Nein");
        isStigmatizingPendingRadioButton = new JRadioButton("Unklar");
        ButtonGroup isStigmatizingButtonGroup = new ButtonGroup();
        isStigmatizingButtonGroup.add(isStigmatizingYesRadioButton);
        isStigmatizingButtonGroup.add(isStigmatizingNoRadioButton);
        isStigmatizingButtonGroup.add(isStigmatizingPendingRadioButton);
        JLabel isStigmatizingLabel = new JLabel("Stigmatisierend:", Icons.getLargeImageIcon("epa", "Stigmatisierend"), SwingConstants.LEADING);
        isStigmatizingLabel.setIconTextGap(gapx / 2);
        isStigmatizingLabel.setDisplayedMnemonic(KeyEvent.VK_I);
        isStigmatizingLabel.setDisplayedMnemonicIndex(2);
        isStigmatizingLabel.setLabelFor(isStigmatizingYesRadioButton);
        JPanel isStigmatizingPanel = new JPanel(new MigLayout("insets 0, gapx " + (1.25 * gapx)));
        isStigmatizingPanel.add(isStigmatizingYesRadioButton);
        isStigmatizingPanel.add(isStigmatizingNoRadioButton);
        isStigmatizingPanel.add(isStigmatizingPendingRadioButton);
        epaParameterPanel.add(isStigmatizingLabel, "gap para");
        epaParameterPanel.add(isStigmatizingPanel, "wrap");

        // RadioButtons für Zu besprechen / isDiscussionNecessary
        isDiscussionNecessaryYesRadioButton = new JRadioButton("Ja");
        isDiscussionNecessaryNoRadioButton = new JRadioButton("Nein");
        isDiscussionNecessaryPendingRadioButton = new JRadioButton("Unklar");
        ButtonGroup isDiscussionNecessaryButtonGroup = new ButtonGroup();
        isDiscussionNecessaryButtonGroup.add(isDiscussionNecessaryYesRadioButton);
        isDiscussionNecessaryButtonGroup.add(isDiscussionNecessaryNoRadioButton);
        isDiscussionNecessaryButtonGroup.add(isDiscussionNecessaryPendingRadioButton);
        JLabel isDiscussionNecessaryLabel = new JLabel("Zu besprechen:", Icons.getLargeImageIcon("epa", "ZuBesprechen"), SwingConstants.LEADING);
        isDiscussionNecessaryLabel.setIconTextGap(gapx / 2);
        isDiscussionNecessaryLabel.setDisplayedMnemonic(KeyEvent.VK_R);
        isDiscussionNecessaryLabel.setDisplayedMnemonicIndex(7);
        isDiscussionNecessaryLabel.setLabelFor(isDiscussionNecessaryYesRadioButton);
        JPanel isDiscussionNecessaryPanel = new JPanel(new MigLayout("insets 0, gapx " + (1.25 * gapx)));
        isDiscussionNecessaryPanel.add(isDiscussionNecessaryYesRadioButton);
        isDiscussionNecessaryPanel.add(isDiscussionNecessaryNoRadioButton);
        isDiscussionNecessaryPanel.add(isDiscussionNecessaryPendingRadioButton);
        epaParameterPanel.add(isDiscussionNecessaryLabel, "gap para");
        epaParameterPanel.add(isDiscussionNecessaryPanel, "wrap " + gapy);

        // IsUploadIntendedPatient
        Icon isUploadIntendedPatientGenomeTestIcon;
        String isUploadIntendedPatientGenomeTestToolTipText;
        // Maps the patient's stored genetic-document preference to an icon and tooltip; any value
        // other than "yes", "no" or "ask", including the empty default, shows the neutral icon
        // with the "not stored" text.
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
        // These three icons only display the patient preferences; the values behind them are used
        // in getIsDiscussionNecessary, getIsUploadIntendedPatient and isUploadPossible.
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

        // The items are the stored codes themselves; the renderer turns them into text, and the
        // empty first item shows "Auswählen".
        isUploadIntendedPatientComboBox = new JComboBox<>(new String[]{"", "yes", "no", "pending"});
        isUploadIntendedPatientComboBox.setRenderer(new CommonComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                // Any value that is not "yes", "no" or "pending", including null and the empty
                // string, is shown as "Auswählen".
                if (value instanceof String isUploadIntendedPatient) {
                    switch (isUploadIntendedPatient) {
                        case "yes" ->
                            setText("Ja, hochladen");
                        case "no" ->
                            setText("Nein, nicht hochladen");
                        case "pending" ->
                            setText("Unklar");
                        default ->
                            setText("Auswählen");
                    }
                } else {
                    setText("Auswählen");
                }
                if (index < 0) {
                    // The closed-box renderer takes over the combobox's enabled state, so the
                    // shown value greys out when toggleComponents disables the panel.
                    setEnabled(isUploadIntendedPatientComboBox.isEnabled());
                }
                return this;
            }
        });

        JLabel isUploadIntendedPatientLabel = new JLabel("Patientenentscheidung:");
        isUploadIntendedPatientLabel.setFont(headingFont);
        isUploadIntendedPatientLabel.setDisplayedMnemonic(KeyEvent.VK_P);
        isUploadIntendedPatientLabel.setDisplayedMnemonicIndex(0);
        isUploadIntendedPatientLabel.setLabelFor(isUploadIntendedPatientComboBox);

        isGenomeTestSignedCheckBox = new JCheckBox("Schriftliche Zustimmung für gendiagnostische Dokumente liegt vor");
        // Preselected only when the loaded value is exactly "true"; afterwards itemStateChanged
        // keeps isGenomeTestSigned and the output globals in step with the box.
        isGenomeTestSignedCheckBox.setSelected(Objects.equals(isGenomeTestSigned, "true"));
        isGenomeTestSignedCheckBox.setMnemonic(KeyEvent.VK_F);

        epaParameterPanel.add(isUploadIntendedPatientLabel);

        JPanel isUploadIntendedPatientLabelPanel = new JPanel(new MigLayout("insets " + gapy + ", gapx " + gapx));
        // The white background sets the three preference icons apart from the panel.
        isUploadIntendedPatientLabelPanel.setBackground(Color.WHITE);
        isUploadIntendedPatientLabelPanel.add(isUploadIntendedPatientGenomeTestLabel);
        isUploadIntendedPatientLabelPanel.add(isUploadIntendedPatientStigmatizingLabel);
        isUploadIntendedPatientLabelPanel.add(isUploadIntendedPatientNonCriticalLabel);
        epaParameterPanel.add(isUploadIntendedPatientLabelPanel, "split 2");

        // The constraint "split 2" on the icon panel puts this combobox into the same cell after
        // it.
        epaParameterPanel.add(isUploadIntendedPatientComboBox, "gapx " + gapx + ", growx, wrap " + gapy);
        epaParameterPanel.add(new JLabel());
        epaParameterPanel.add(isGenomeTestSignedCheckBox, "wrap");

        epaParameterPanel.add(new JSeparator(), "growx, span, wrap " + gapy);

        // Eingabefelder "Titel".
        titleTextfield = new JTextField();
        titleTextfield.setColumns(40);
        // Every edit, including text set by autoGenerateTitle, is stored as "title" in the output
        // globals and re-evaluates whether upload is possible.
        titleTextfield.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            public void executeOnUpdate(DocumentEvent e) {
                // Control characters are removed and the text is trimmed before the 255-character
                // cap, so 300 typed characters are stored as the first 255; the field itself keeps
                // the full text.
                String title = titleTextfield.getText().replaceAll("\\p{Cntrl}", "").trim();
                if (title.length() > 255) {
                    title = title.substring(0, 255);
                }
                epaParameterGlobalsOut.addGlobal(new String[]{"title"}).setValue(title);
                updateUploadInfoLabel();
            }
        });
        JLabel titleLabel = new JLabel("Titel:");
        titleLabel.setLabelFor(titleTextfield);
        epaParameterPanel.add(titleLabel);
        epaParameterPanel.add(titleTextfield, "sgx comboBox, wrap");

        // Eingabefelder "Erstellzeitpunkt".
        creationTimeTimeSpinner = new DateSpinner("HH:mm", Calendar.getInstance().getTime());
        // The spinner starts at the current time; stateChanged stores a new creation time only
        // when the user changes it, and template selection stores the current moment.
        JLabel creationTimeLabel = new JLabel("Erstellzeitpunkt:");
        creationTimeLabel.setLabelFor(creationTimeTimeSpinner);
        epaParameterPanel.add(creationTimeLabel);
        epaParameterPanel.add(creationTimeTimeSpinner, "split 2");
        epaParameterPanel.add(new JLabel("Uhr"), "align left, wrap");

        // Eingabefelder "Dokumentenart".
        kdlCodeComboBox = new JComboBox<>();
        // The kdl, class and type comboboxes start empty; template selection fills them through
        // initMappingCodeComboBox.
        JLabel kdlCodeLabel = new JLabel("Dokumentenart:");
        kdlCodeLabel.setDisplayedMnemonic(KeyEvent.VK_K);
        // Mnemonic index 2 marks the "k" of "Dokumentenart", index 11 marks the "l" of
        // "Dokumentenklasse" and the "y" of "Dokumententyp".
        kdlCodeLabel.setDisplayedMnemonicIndex(2);
        kdlCodeLabel.setLabelFor(kdlCodeComboBox);

        // Eingabefelder "Dokumentenklasse".
        classCodeComboBox = new JComboBox<>();
        JLabel classCodeLabel = new JLabel("Dokumentenklasse:");
        classCodeLabel.setDisplayedMnemonic(KeyEvent.VK_L);
        classCodeLabel.setDisplayedMnemonicIndex(11);
        classCodeLabel.setLabelFor(classCodeComboBox);

        // Eingabefelder "Dokumententyp".
        typeCodeComboBox = new JComboBox<>();
        JLabel typeCodeLabel = new JLabel("Dokumententyp:");
        typeCodeLabel.setDisplayedMnemonic(KeyEvent.VK_Y);
        typeCodeLabel.setDisplayedMnemonicIndex(11);
        typeCodeLabel.setLabelFor(typeCodeComboBox);

        epaParameterPanel.add(kdlCodeLabel);
        epaParameterPanel.add(kdlCodeComboBox, "sgx comboBox, wrap");
        epaParameterPanel.add(classCodeLabel);
        epaParameterPanel.add(classCodeComboBox, "sgx comboBox, wrap");
        epaParameterPanel.add(typeCodeLabel);
        epaParameterPanel.add(typeCodeComboBox, "sgx comboBox, wrap " + gapy);

        epaParameterPanel.add(new JSeparator(), "growx, span, wrap");

        // Comboboxen mit erweiterten Daten
        eventCodeComboBox = new JComboBox<>();
        // Event, format and language comboboxes are filled each time the extra settings dialog is
        // opened, from the values then in epaParameterGlobalsOut.
        formatCodeComboBox = new JComboBox<>();
        languageCodeComboBox = new JComboBox<>();

        // Combobox mit Autorendaten
        authorComboBox = new JComboBox<>();
        DefaultComboBoxModel<Object> comboBoxModel = new DefaultComboBoxModel<>();
        // The model holds the authorList strings themselves, so selected items and the "author"
        // value are the full key-plus-name strings.
        comboBoxModel.addAll(authorList);
        authorComboBox.setEditable(false);
        // Searchable support is installed before the model is set; both steps go through the
        // helper shared with BriefvorlageEpaVoreinstellungenDialog.
        BriefvorlageEpaVoreinstellungenDialog.installComboBoxSearchable(authorComboBox);
        authorComboBox.setModel(comboBoxModel);

        authorComboBox.setRenderer(new CommonComboBoxRenderer() {
            // Border height, border and StringBuilder are created once per renderer and reused for
            // every cell, so the builder is cleared with setLength(0) before each use.
            int borderHeight = getContentPane().getFontMetrics(labelFont).getHeight() / 2;
            Border popupBorder = BorderFactory.createEmptyBorder(borderHeight, 4, borderHeight, 4);
            StringBuilder textBuilder = new StringBuilder(100);

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value instanceof String string) {
                    // Each entry holds one separator, so values[1] exists; an empty name is shown
                    // as "-".
                    String[] values = string.split("\u001F", 2);
                    String dokukuerzel = values[0];
                    String name = values[1];
                    if (name.isEmpty()) {
                        name = "-";
                    }
                    // The closed box shows "KEY (name)" on one line, with the name cut to 26
                    // characters plus an ellipsis; placeholders starting with "?" show only their
                    // name.
                    if (index < 0) {
                        if (dokukuerzel.startsWith("?")) {
                            setText(name);
                        } else {
                            textBuilder.setLength(0);
                            textBuilder.append("<html>").append(dokukuerzel).append("&ensp;(");
                            textBuilder.append(name.length() > 26 ? name.substring(0, 26).concat("…") : name).append(")</html>");
                            setText(textBuilder.toString());
                        }

                        setEnabled(authorComboBox.isEnabled());
                    } else {
                        // Popup rows show the key in bold with the full name on a second line;
                        // placeholder rows get the extra empty border instead.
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

        /*
         * Eigenes Modaldialog mit nochmals erweiterten Einstellungen
         */
        JDialog additionalEpaParameterDialog = new JDialog(this, dialogTitle, true);
        // The extra settings window is modal and owned by this dialog, so setVisible on it blocks
        // the opening button's handler until that window is disposed.
        additionalEpaParameterDialog.setLayout(new BorderLayout(0, 0));

        // Button zum Öffnen des Dialogs
        JButton additionalEpaParameterButton = new JButton("Weitere Einstellungen zum ePA-Dokument");
        // The mnemonic is the '-' character of the button text.
        additionalEpaParameterButton.setMnemonic('-');
        additionalEpaParameterButton.addActionListener(e -> {
            // The flag keeps updateDocumentInfoLabel and updateUploadInfoLabel quiet while the
            // widgets below are refilled; they run once after it is cleared.
            dontUpdateComponents = true;
            epaParameterGlobalsOutBackup = new Globals("K16", new String[]{EJO, "EPA"});

            // The deep copy taken before any widget is filled is what the Cancel action restores,
            // so every value written while this window is open is undone by Cancel.
            epaParameterGlobalsOutBackup = epaParameterGlobalsOut.getDeepCopy();

            // Eingabefeld "Kommentar".
            String comments = Optional.ofNullable(epaParameterGlobalsOut.getValueFromSubindizes(new String[]{"comments"})).orElse("");
            commentsTextArea.setText(comments);
            // Caret to position 0 shows the start of a long comment rather than its end.
            commentsTextArea.setCaretPosition(0);

            // Comboboxen mit erweiterten Daten mit Daten füllen
            String eventCode = Optional.ofNullable(epaParameterGlobalsOut.getValueFromSubindizes(new String[]{Mapping.EPADocumentProperty.EVENT_CODE.getIndexName()})).orElse("");
            String formatCode = Optional.ofNullable(epaParameterGlobalsOut.getValueFromSubindizes(new String[]{Mapping.EPADocumentProperty.FORMAT_CODE.getIndexName()})).orElse("");
            // A missing language code preselects "de-DE"; missing event and format codes preselect
            // nothing.
            String languageCode = Optional.ofNullable(epaParameterGlobalsOut.getValueFromSubindizes(new String[]{Mapping.EPADocumentProperty.LANGUAGE_CODE.getIndexName()})).orElse("de-DE");
            BriefvorlageEpaVoreinstellungenDialog.initMappingCodeComboBox(eventCodeComboBox, eventCodesFiltered, eventCode);
            BriefvorlageEpaVoreinstellungenDialog.initMappingCodeComboBox(formatCodeComboBox, formatCodes, formatCode);
            BriefvorlageEpaVoreinstellungenDialog.initMappingCodeComboBox(languageCodeComboBox, languageCodes, languageCode);

            // Combobox mit metadata Tooltip-Text auf ausgewähltem Item versorgen
            List<JComboBox> mappingComboBoxes = Arrays.asList(new JComboBox[]{eventCodeComboBox});
            // The event combobox is sized like the kdl combobox each time, but its listener and
            // renderer are installed only once, marked by the client property, because this button
            // can be pressed many times.
            mappingComboBoxes.forEach(comboBox -> {
                comboBox.setMinimumSize(kdlCodeComboBox.getMinimumSize());
                comboBox.setPreferredSize(kdlCodeComboBox.getPreferredSize());
                comboBox.setMaximumSize(kdlCodeComboBox.getMaximumSize());
                if (comboBox.getClientProperty("mappingListenerInstalled") == null) {
                    comboBox.putClientProperty("mappingListenerInstalled", Boolean.TRUE);
                    comboBox.addItemListener(e2 -> {
                        if (e2.getStateChange() == ItemEvent.SELECTED) {
                            BriefvorlageEpaVoreinstellungenDialog.setMappingComboBoxToolTipText(comboBox);
                        }
                    });
                    BriefvorlageEpaVoreinstellungenDialog.setMappingCodeComboBoxRenderer(comboBox);
                }
            });

            // Behandlungsstart
            String serviceStartTime;
            try {
                serviceStartTime = Optional.ofNullable(epaParameterGlobalsOut.getValueFromSubindizes(new String[]{"serviceStartTime"})).orElse("");
                // Service dates are stored as yyyyMMdd; an empty or unreadable value makes parse
                // throw ParseException and leaves the picker empty.
                serviceStartTimeDatePicker.setDate(simpleDateFormatter.parse(serviceStartTime));
            } catch (ParseException pe) {
                serviceStartTimeDatePicker.setDate(null);
            }

            // Behandlungsende
            String serviceStopTime;
            try {
                serviceStopTime = Optional.ofNullable(epaParameterGlobalsOut.getValueFromSubindizes(new String[]{"serviceStopTime"})).orElse("");
                serviceStopTimeDatePicker.setDate(simpleDateFormatter.parse(serviceStopTime));
            } catch (ParseException pe) {
                serviceStopTimeDatePicker.setDate(null);
            }

            // With the flag cleared, both label updates run once for the current state so the
            // extra window opens with matching labels.
            dontUpdateComponents = false;
            updateDocumentInfoLabel();
            updateUploadInfoLabel();

            // The window is packed once further below and is only placed and shown here, so its
            // layout is kept between openings.
            additionalEpaParameterDialog.setLocationRelativeTo(additionalEpaParameterButton);
            additionalEpaParameterDialog.setVisible(true);
        });
        epaParameterPanel.add(additionalEpaParameterButton, "gapy " + 3 * gapy + ", span, align right, wrap");

        // Label für Uploadinformation für das Hauptfenster
        documentInfoLabel = new JLabel(" ");
        // Labels start with a single space so they reserve text height before the first update
        // sets their text.
        documentInfoLabel.setOpaque(true);
        documentInfoLabel.setBorder(BorderFactory.createEmptyBorder(gapy, gapx, gapy, 0));
        documentInfoLabel.setHorizontalAlignment(SwingConstants.LEFT);
        documentInfoLabel.setIconTextGap(gapx / 2);

        uploadInfoLabel = new JLabel(" ");
        uploadInfoLabel.setOpaque(true);
        uploadInfoLabel.setBorder(BorderFactory.createEmptyBorder(gapy, 0, gapy, gapx));
        uploadInfoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        uploadInfoLabel.setIconTextGap(gapx / 2);

        // Label für Statusinformation für das Hauptfenster
        epaStatusLabel = new JLabel(" ");
        epaStatusLabel.setOpaque(true);
        epaStatusLabel.setBorder(BorderFactory.createEmptyBorder(gapy, gapx, gapy, 0));
        epaStatusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        epaStatusLabel.setIconTextGap(gapx / 2);

        // The document info and upload info labels share one row; the status label takes its own
        // row and is shown only when ePA settings are not possible.
        epaParameterPanel.add(documentInfoLabel, "gapy " + 3 * gapy + ", span 2, split 2, grow");
        epaParameterPanel.add(uploadInfoLabel, "gapy " + 3 * gapy + ", span , grow, wrap");
        epaParameterPanel.add(epaStatusLabel, "gapy " + 3 * gapy + ", span , grow, wrap");

        // Label für Uploadinformation für den weiteren Dialog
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

        // Auswahl einer Vorlage verarbeiten
        vorlagenListe.addListSelectionListener(e -> {

            // Only the final event of a selection change is handled, and none while
            // setVorlagenListe refills the list.
            if (!e.getValueIsAdjusting()) {
                if (dontHandleVorlagenListeEvents) {
                    return;
                }

                // vorlagenNummer, a field, is the template's index in the original arrays as a
                // string, or "-1" when no row is selected; the OK action and autoGenerateTitle
                // read it.
                vorlagenNummer = getVorlagenNummer(vorlagenListe, vorlagenEvaindex);

                /*
                 * Bearbeite Textgruppentextfeld in der eigentlichen Maske
                 */
                String textgruppen = epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer, "TEXTGRUPPEN"});
                // Text groups come from the template, else from the default passed in, else stay
                // empty; the field and its label are visible only when the result is not blank.
                if (textgruppen != null && !textgruppen.isBlank()) {
                    textgruppenTextfield.setText(textgruppen.trim());
                } else if (!defaulttextgruppen.isBlank()) {
                    textgruppenTextfield.setText(defaulttextgruppen.trim());
                } else {
                    textgruppenTextfield.setText("");
                }
                // Ausblenden, wenn keine Textgruppe gesetzt ist
                textgruppenTextfield.setVisible(!textgruppenTextfield.getText().isBlank());
                textgruppenLabel.setVisible(!textgruppenTextfield.getText().isBlank());

                /*
                 * Bearbeite ePA-Einstellungen in der eigentlichen Maske
                 */
                if (Boolean.parseBoolean(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer, "EPA"}))
                        && !Objects.equals(epaStatus, "noRecordFound") && !Objects.equals(epaStatus, "notEntitled")) {

                    // Keine Datenübergabe erlaubt
                    if (Objects.equals(patientPreferenceBlockUpload, "true")) {
                        // A general upload block from the patient disables the whole ePA panel and
                        // shows only the red status label with the reason.
                        toggleComponents(epaParameterPanel, false);
                        documentInfoLabel.setVisible(false);
                        uploadInfoLabel.setVisible(false);
                        epaStatusLabel.setIcon(Icons.getLargeImageIcon("epa", "Restriktion"));
                        epaStatusLabel.setText("Der Patient wünscht generell keinen Upload von Dokumenten in seine ePA");
                        epaStatusLabel.setBackground(labelColorRed);
                        epaStatusLabel.setVisible(true);
                        epaStatusLabel.setEnabled(true);

                        // ePA-Einstellungen sind grundsätzlich möglich
                    } else {
                        // When the panel is shown again, the status label is hidden and the panel
                        // tree enabled before defaults are loaded.
                        documentInfoLabel.setVisible(true);
                        uploadInfoLabel.setVisible(true);
                        epaStatusLabel.setVisible(false);
                        toggleComponents(epaParameterPanel, true);
                        // Set while the template defaults are written into the widgets, whose
                        // events would otherwise trigger title generation and label updates on
                        // half-loaded values.
                        dontUpdateComponents = true;

                        // Für die ePA nötige Vorgaben der Vorlage auslesen
                        String isUploadIntendedPractice = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer,
                            "EPA", "isUploadIntendedPractice"})).orElse("no");
                        // These two are fields, because getIsDiscussionNecessary,
                        // getIsUploadIntendedPatient and isUploadPossible read them. Missing
                        // values default to "pending", while the practice decision defaults to
                        // "no".
                        isGenomeTest = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer,
                            "EPA", "isGenomeTest"})).orElse("pending");
                        isStigmatizing = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer,
                            "EPA", "isStigmatizing"})).orElse("pending");
                        String kdlCode = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer,
                            "EPA", "kdlCode"})).orElse("");
                        String classCode = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer,
                            "EPA", Mapping.EPADocumentProperty.CLASS_CODE.getIndexName()})).orElse("");
                        String typeCode = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer,
                            "EPA", Mapping.EPADocumentProperty.TYPE_CODE.getIndexName()})).orElse("");
                        // The event code is never taken from the template; it starts empty and can
                        // be set in the extra settings window.
                        String eventCode = "";
                        String formatCode = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer,
                            "EPA", Mapping.EPADocumentProperty.FORMAT_CODE.getIndexName()})).orElse("");
                        String languageCode = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer,
                            "EPA", Mapping.EPADocumentProperty.LANGUAGE_CODE.getIndexName()})).orElse("");

                        // The template's author value is compared only by its key, the part before
                        // the first unit separator.
                        String author = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer,
                            "EPA", "author"})).orElse("?select");
                        // "?signedIn" stands for the logged-in user's documentation code: if it is
                        // in authorList, the full entry replaces it; otherwise the bare code is
                        // used in the lookup below.
                        if (Objects.equals(author.split("\u001F", 2)[0], "?signedIn")) {
                            // Check, ob Dokumentationskürzel in der Liste ist
                            author = evaClient.getDokumentationsKuerzel();
                            // A blank documentation code skips the lookup, and the matching loop
                            // below then finds no entry for it.
                            if (!author.isBlank()) {
                                for (String authorString : authorList) {
                                    if (Objects.equals(author.split("\u001F", 2)[0], authorString.split("\u001F", 2)[0])) {
                                        author = authorString;
                                        break;
                                    }
                                }
                            }
                        }
                        // Finds the author list entry with the same key. The default "?select"
                        // also matches the placeholder entry, so it stays selected. After this,
                        // the author box is set to the result and "author" is also written
                        // directly, because setSelectedItem fires no item event when that entry
                        // was already selected.
                        String selectedItem = "?select\u001FAuswählen";
                        for (String authorString : authorList) {
                            if (Objects.equals(author.split("\u001F", 2)[0], authorString.split("\u001F", 2)[0])) {
                                selectedItem = authorString;
                                break;
                            }
                        }
                        // Default: Dokumentationskürzel nicht in der Liste, kein gesignedIn
                        // -> nutze Autorendiktatzeichen
                        if (Objects.equals(selectedItem, "?select\u001FAuswählen")) {
                            // Still on the placeholder: the author dictation sign chosen in the
                            // letter settings is looked up by key instead, so a sign "AB" selects
                            // "AB" followed by the separator and a name.
                            Object selectedAuthorItem = autorDiktatZeichenCombobox.getSelectedItem();
                            if (selectedAuthorItem instanceof String autorDZ) {
                                for (String authorString : authorList) {
                                    if (Objects.equals(autorDZ, authorString.split("\u001F", 2)[0])) {
                                        selectedItem = authorString;
                                        break;
                                    }
                                }
                            }
                        }
                        // ggf. auf erste Stelle setzen
                        authorComboBox.setSelectedItem(selectedItem);
                        // Autordefault setzen
                        epaParameterGlobalsOut.addGlobal(new String[]{"author"}).setValue(selectedItem);
                        // Erstellungszeitpunkt setzen
                        epaParameterGlobalsOut.addGlobal(new String[]{"creationTime"}).setValue(utcDateTimeFormatter.format(Instant.now()));

                        // Defaultwerte in das epaParameterGlobalsOut speichern.
                        epaParameterGlobalsOut.addGlobal(new String[]{"isUploadIntendedPractice"}).setValue(isUploadIntendedPractice);
                        // Blank values are stored as "pending", matching the radio button defaults
                        // chosen in the switch statements below.
                        epaParameterGlobalsOut.addGlobal(new String[]{"isGenomeTest"}).setValue(isGenomeTest.isBlank() ? "pending" : isGenomeTest);
                        epaParameterGlobalsOut.addGlobal(new String[]{"isStigmatizing"}).setValue(isStigmatizing.isBlank() ? "pending" : isStigmatizing);
                        epaParameterGlobalsOut.addGlobal(new String[]{"kdlCode"}).setValue(kdlCode);
                        epaParameterGlobalsOut.addGlobal(new String[]{Mapping.EPADocumentProperty.CLASS_CODE.getIndexName()}).setValue(classCode);
                        epaParameterGlobalsOut.addGlobal(new String[]{Mapping.EPADocumentProperty.TYPE_CODE.getIndexName()}).setValue(typeCode);
                        epaParameterGlobalsOut.addGlobal(new String[]{Mapping.EPADocumentProperty.EVENT_CODE.getIndexName()}).setValue(eventCode);
                        epaParameterGlobalsOut.addGlobal(new String[]{Mapping.EPADocumentProperty.FORMAT_CODE.getIndexName()}).setValue(formatCode);
                        epaParameterGlobalsOut.addGlobal(new String[]{Mapping.EPADocumentProperty.LANGUAGE_CODE.getIndexName()}).setValue(languageCode);

                        // Defaultwerte in die einzelnen GUI-Komponenten eintragen.
                        switch (isUploadIntendedPractice) {
                            case "yes" ->
                                isUploadIntendedPracticeYesRadioButton.setSelected(true);
                            case "no" ->
                                isUploadIntendedPracticeNoRadioButton.setSelected(true);
                            default ->
                                isUploadIntendedPracticePendingRadioButton.setSelected(true);
                        }
                        switch (isGenomeTest) {
                            case "yes" ->
                                isGenomeTestYesRadioButton.setSelected(true);
                            case "no" ->
                                isGenomeTestNoRadioButton.setSelected(true);
                            default ->
                                isGenomeTestPendingRadioButton.setSelected(true);
                        }
                        switch (isStigmatizing) {
                            case "yes" ->
                                isStigmatizingYesRadioButton.setSelected(true);
                            case "no" ->
                                isStigmatizingNoRadioButton.setSelected(true);
                            default ->
                                isStigmatizingPendingRadioButton.setSelected(true);
                        }
                        // Computed from isGenomeTest and isStigmatizing, which were just assigned
                        // from the template, and from the patient preferences loaded earlier.
                        String isDiscussionNecessary = getIsDiscussionNecessary();
                        switch (isDiscussionNecessary) {
                            case "yes" ->
                                isDiscussionNecessaryYesRadioButton.setSelected(true);
                            case "no" ->
                                isDiscussionNecessaryNoRadioButton.setSelected(true);
                            default ->
                                isDiscussionNecessaryPendingRadioButton.setSelected(true);
                        }
                        epaParameterGlobalsOut.addGlobal(new String[]{"isDiscussionNecessary"}).setValue(isDiscussionNecessary);
                        // setSelectedItem on the patient combobox fires an item event when the
                        // value changes; itemStateChanged then stores the same value again,
                        // turning anything other than "yes" or "no" into "pending".
                        String isUploadIntendedPatient = getIsUploadIntendedPatient();
                        epaParameterGlobalsOut.addGlobal(new String[]{"isUploadIntendedPatient"}).setValue(isUploadIntendedPatient);
                        isUploadIntendedPatientComboBox.setSelectedItem(isUploadIntendedPatient);

                        // Combonboxen mit Daten füllen.
                        BriefvorlageEpaVoreinstellungenDialog.initMappingCodeComboBox(kdlCodeComboBox, kdlCodes, kdlCode);
                        // Filling these comboboxes fires their item events; itemStateChanged still
                        // writes codes to the output globals, while the update methods it calls
                        // return early because of the flag.
                        BriefvorlageEpaVoreinstellungenDialog.initMappingCodeComboBox(classCodeComboBox, classCodes, classCode);
                        BriefvorlageEpaVoreinstellungenDialog.initMappingCodeComboBox(typeCodeComboBox, typeCodes, typeCode);

                        dontUpdateComponents = false;
                        // The mandatory flag is read for the template's kdl code from the
                        // obligatory documents list and is "false" when the code is not listed.
                        isUplodMandatory = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"EPA",
                            "obligatoryDocuments", "kdlCodes", kdlCode})).orElse("false");

                        // Dokumententitel (ggf.) automatisch generieren
                        autoGenerateTitle();

                        // The title is generated and the labels are updated only after the flag is
                        // cleared, so each runs once on the fully loaded values.
                        updateDocumentInfoLabel();
                        updateUploadInfoLabel();
                    }

                    // ePA-Einstellungen sind nicht möglich
                } else {
                    // Without EPA on the template, or with no record or no access, the panel is
                    // disabled. The status label appears only for those two statuses, with icon
                    // and text chosen by the status.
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
            }
        });

        if (listgruppe.isEnabled()) {
            // The listener is attached only when groups exist; setSelectedIndex then fires it and
            // fills the list with the preselected group.
            listgruppe.addActionListener(e -> {
                setVorlagenListe(vorlagen, vorlagengruppe, (String) listgruppe.getSelectedItem(), vorlagenListe, vorlagenlistModel, vorlagenEvaindex);
            });

            if (listgruppePreselectedIndex > -1) {
                listgruppe.setSelectedIndex(listgruppePreselectedIndex);
            } else {
                // Without a preselected group, or without any groups, the list is filled with the
                // empty filter, which shows every template with a non-empty name.
                setVorlagenListe(vorlagen, vorlagengruppe, (String) listgruppe.getSelectedItem(), vorlagenListe, vorlagenlistModel, vorlagenEvaindex);
            }
        } else {
            setVorlagenListe(vorlagen, vorlagengruppe, (String) listgruppe.getSelectedItem(), vorlagenListe, vorlagenlistModel, vorlagenEvaindex);
        }

        // Combobox mit metadata Tooltip-Text auf ausgewähltem Item versorgen
        List<JComboBox> mappingComboBoxes = Arrays.asList(new JComboBox[]{kdlCodeComboBox, classCodeComboBox, typeCodeComboBox});
        for (JComboBox comboBox : mappingComboBoxes) {
            // The minimum width is raised to the widest preferred width of the three comboboxes
            // and is then set as minimum and preferred size of all three, so they line up.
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
            // Each selection refreshes the tooltip of the selected mapping code; the renderer is
            // installed here for the main panel comboboxes.
            comboBox.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    BriefvorlageEpaVoreinstellungenDialog.setMappingComboBoxToolTipText(comboBox);
                }
            });
            BriefvorlageEpaVoreinstellungenDialog.setMappingCodeComboBoxRenderer(comboBox);
        });

        /*
         * Weiteres GUI für zweitrangige Parameter
         */
        additionalEpaParameterPanel = new JPanel(new MigLayout("gapx " + gapx, "[grow][grow]"));
        // The extra panel is placed in the separate modal window and is never added to this dialog
        // itself.
        additionalEpaParameterPanel.setBorder(BorderFactory.createTitledBorder(lowerEtchedBorder, "Weitere Einstellungen zum ePA-Dokument"));

        // Fachliche Details
        JLabel detailsLabel1 = new JLabel("Fachliche Details");
        detailsLabel1.setFont(headingFont);

        JLabel eventCodeLabel = new JLabel("Dokumentationsereignisse:");
        eventCodeLabel.setDisplayedMnemonic(KeyEvent.VK_G);
        eventCodeLabel.setDisplayedMnemonicIndex(18);
        eventCodeLabel.setLabelFor(eventCodeComboBox);

        serviceStartTimeDatePicker = new JXDatePicker();
        JLabel serviceStartTimeLabel = new JLabel("Behandlungsstart:");
        serviceStartTimeLabel.setDisplayedMnemonic(KeyEvent.VK_S);
        serviceStartTimeLabel.setDisplayedMnemonicIndex(11);
        serviceStartTimeLabel.setLabelFor(serviceStartTimeDatePicker);

        serviceStopTimeDatePicker = new JXDatePicker();
        JLabel serviceStopTimeLabel = new JLabel("Behandlungsende:");
        serviceStopTimeLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        serviceStopTimeLabel.setDisplayedMnemonicIndex(11);
        serviceStopTimeLabel.setLabelFor(serviceStopTimeDatePicker);

        additionalEpaParameterPanel.add(detailsLabel1, "growx, span, wrap");
        additionalEpaParameterPanel.add(eventCodeLabel);
        additionalEpaParameterPanel.add(eventCodeComboBox, "growx, sgx comboBox, wrap");
        additionalEpaParameterPanel.add(serviceStartTimeLabel);
        additionalEpaParameterPanel.add(serviceStartTimeDatePicker, "wrap");
        additionalEpaParameterPanel.add(serviceStopTimeLabel);
        additionalEpaParameterPanel.add(serviceStopTimeDatePicker, "wrap");

        additionalEpaParameterPanel.add(new JSeparator(), "growx, span, wrap");
        JLabel detailsLabel2 = new JLabel("Einrichtungs- und Autorendetails");
        detailsLabel2.setFont(headingFont);

        JLabel authorLabel = new JLabel("Autor:");
        authorLabel.setDisplayedMnemonic(KeyEvent.VK_A);
        authorLabel.setDisplayedMnemonicIndex(0);
        authorLabel.setLabelFor(authorComboBox);

        additionalEpaParameterPanel.add(detailsLabel2, "growx, span, wrap");
        additionalEpaParameterPanel.add(authorLabel);
        additionalEpaParameterPanel.add(authorComboBox, "growx, sgx comboBox, wrap");

        additionalEpaParameterPanel.add(new JSeparator(), "growx, span, wrap");
        JLabel detailsLabel3 = new JLabel("Technische Details");
        detailsLabel3.setFont(headingFont);

        JLabel formatCodeLabel = new JLabel("Format:");
        formatCodeLabel.setDisplayedMnemonic(KeyEvent.VK_F);
        formatCodeLabel.setDisplayedMnemonicIndex(0);
        formatCodeLabel.setLabelFor(formatCodeComboBox);

        JLabel languageCodeLabel = new JLabel("Sprache:");
        languageCodeLabel.setDisplayedMnemonic(KeyEvent.VK_S);
        languageCodeLabel.setDisplayedMnemonicIndex(0);
        languageCodeLabel.setLabelFor(languageCodeComboBox);

        additionalEpaParameterPanel.add(detailsLabel3, "growx, span, wrap");
        additionalEpaParameterPanel.add(formatCodeLabel);
        additionalEpaParameterPanel.add(formatCodeComboBox, "growx, sgx comboBox, wrap");
        additionalEpaParameterPanel.add(languageCodeLabel);
        additionalEpaParameterPanel.add(languageCodeComboBox, "growx, sgx comboBox, wrap");

        additionalEpaParameterPanel.add(new JSeparator(), "growx, span, wrap");
        // Comments are stored in the output globals only by the extra window's OK action, and in
        // cleaned form by the main OK action when the template's EPA flag is set.
        commentsTextArea = new JTextArea(3, 0);
        commentsTextArea.setLineWrap(true);
        commentsTextArea.setWrapStyleWord(true);
        // Misc.patchFocusTraversalKeys is applied to the text area, whose own key handling would
        // otherwise consume the Tab key.
        Misc.patchFocusTraversalKeys(commentsTextArea);
        JLabel commentLabel = new JLabel("Kommentar:");
        commentLabel.setDisplayedMnemonic(KeyEvent.VK_K);
        commentLabel.setDisplayedMnemonicIndex(0);
        commentLabel.setLabelFor(commentsTextArea);

        additionalEpaParameterPanel.add(commentLabel);
        additionalEpaParameterPanel.add(new JScrollPane(commentsTextArea), "growx, sgx comboBox, wrap");

        additionalEpaParameterPanel.add(additionalDocumentInfoLabel, "gapy " + 3 * gapy + ", span 2, split 2, grow");
        additionalEpaParameterPanel.add(additionalUploadInfoLabel, "gapy " + 3 * gapy + ", span , grow, wrap");

        // Breite der Detailkomboboxen anpassen
        List<JComboBox> detailMappingComboBoxes = Arrays.asList(new JComboBox[]{eventCodeComboBox, formatCodeComboBox, languageCodeComboBox});

        // The minimum width reached so far, including the three main panel comboboxes, is raised
        // again by the author and detail comboboxes, so the extra panel's boxes are at least as
        // wide as the main ones.
        List<JComboBox> allComboBoxes = new ArrayList<>(4);
        allComboBoxes.addAll(Arrays.asList(new JComboBox[]{authorComboBox}));
        allComboBoxes.addAll(detailMappingComboBoxes);
        for (JComboBox comboBox : allComboBoxes) {
            if (comboBox.getPreferredSize().width > comboBoxMinimumWidth) {
                comboBoxMinimumWidth = comboBox.getPreferredSize().width;
            }
        }
        Dimension allMinimumSize = new Dimension(comboBoxMinimumWidth, eventCodeComboBox.getPreferredSize().height);
        Dimension allMaximumSize = new Dimension(comboBoxMaximumWidth, eventCodeComboBox.getPreferredSize().height);
        allComboBoxes.forEach(comboBox -> {
            comboBox.setMinimumSize(allMinimumSize);
            comboBox.setPreferredSize(allMinimumSize);
            comboBox.setMaximumSize(allMaximumSize);
        });

        // Combobox mit metadata Tooltip-Text auf ausgewähltem Item versorgen
        detailMappingComboBoxes.forEach(comboBox -> {
            // The tooltip listener and renderer for the detail comboboxes are installed once here;
            // the event combobox additionally gets them in the button handler, guarded by its
            // client property.
            comboBox.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    BriefvorlageEpaVoreinstellungenDialog.setMappingComboBoxToolTipText(comboBox);
                }
            });
            BriefvorlageEpaVoreinstellungenDialog.setMappingCodeComboBoxRenderer(comboBox);
        });

        // Button-Action für "Brief erstellen"
        Action createAction = new AbstractAction() {
            {
                ImageIcon icon = Icons.getSmallImageIcon("places", "mail-message");
                putValue(NAME, "Brief erstellen");
                putValue(MNEMONIC_KEY, KeyEvent.VK_B);
                putValue(SMALL_ICON, icon);
                putValue(LARGE_ICON_KEY, icon);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Verhält sich wie OK im Hauptdialog
                additionalEpaParameterDialog.dispose();
                // okButton here resolves to the field holding the main dialog's OK button,
                // assigned further below, so this closes the extra window and then runs the full
                // main OK action.
                okButton.doClick();
            }
        };

        // Button-Action für "OK"
        Action okAction = new AbstractActions.AbstractOkAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stores the comment text as typed; when the main OK action runs with EPA on the
                // template, it replaces this with a cleaned version.
                epaParameterGlobalsOut.addGlobal(new String[]{"comments"}).setValue(commentsTextArea.getText());

                // Schließe Dialog
                additionalEpaParameterDialog.dispose();
            }
        };

        // Button-Action für "Abbrechen"
        Action cancelAction = new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Replaces the output globals with a copy of the backup taken when the window was
                // opened, so every change made in the window is dropped, not only the comment.
                epaParameterGlobalsOut = new Globals("K16", new String[]{EJO, "EPA"});
                epaParameterGlobalsOut = epaParameterGlobalsOutBackup.getDeepCopy();

                // Schließe Dialog
                additionalEpaParameterDialog.dispose();
            }
        };

        // Und hier die Buttons
        JButton createButton = new JButton(createAction);
        JButton okButton = new JButton(okAction);
        JButton cancelButton = new JButton(cancelAction);

        // Buttonpanel aufbauen
        ButtonPanel buttonPanel = new ButtonPanel();
        // The button order string and the constraints on the buttons decide their placement in the
        // JIDE ButtonPanel.
        buttonPanel.setButtonOrder("OAC");
        buttonPanel.setAlignment(SwingConstants.CENTER);
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(createButton, "ALTERNATIVE");
        buttonPanel.add(okButton, "AFFIRMATIVE");
        buttonPanel.add(cancelButton, "CANCEL");
        buttonPanel.setBorder(emptyBorder5);

        // Acelerators und Escape-Taste aktivieren
        additionalEpaParameterDialog.add(buttonPanel, BorderLayout.SOUTH);
        JRootPane rootPane = additionalEpaParameterDialog.getRootPane();
        String escapePushed = "EscapePushed";
        // Escape runs the Cancel action and Enter runs OK in this window, independent of which
        // component has the focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
        rootPane.getActionMap().put(escapePushed, cancelAction);
        String EnterPushed = "EnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), EnterPushed);
        rootPane.getActionMap().put(EnterPushed, okAction);
        rootPane.setDefaultButton(okButton);
        rootPane.setBorder(emptyBorder5);

        // ItemListener und PropertyChangeListener für Comboboxen bzw. Datepicker
        Icons.setContainerSizeVariant(additionalEpaParameterPanel).forEach(component -> {
            if (component instanceof JComboBox jComboBox) {
                jComboBox.addItemListener(this);
            } else if (component instanceof JXDatePicker jxDatePicker) {
                jxDatePicker.addPropertyChangeListener(this);
            }
        });

        // Zusatzpanel hinzufügen
        additionalEpaParameterDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        additionalEpaParameterDialog.setResizable(false);
        additionalEpaParameterDialog.add(additionalEpaParameterPanel, BorderLayout.CENTER);
        if (evaClient.getIconImages() != null) {
            additionalEpaParameterDialog.setIconImages(evaClient.getIconImages());
        }
        // Packed here, once, after all components were added; the opening button only positions
        // and shows the window.
        additionalEpaParameterDialog.pack();

        // Button-Action für "OK" im Hauptdialog
        Action mainOkAction = new AbstractActions.AbstractOkAction() {
            // Main OK: validates the choices, builds the '$'-separated return string, saves the
            // ePA settings for EPA templates and closes. Each early return keeps the dialog open.
            @Override
            public void actionPerformed(ActionEvent e) {
                // "-1" means no template row is selected.
                if (Objects.equals(vorlagenNummer, "-1")) {
                    JOptionPane.showMessageDialog(BriefschreibungDialog.this, "Bitte eine Vorlage auswählen oder abbrechen!");
                    return;
                } else {
                    // Maps the selected filter entry back to a template index through
                    // gruppenindex: with groups {"", "X", "Y"} and indices {-1, 0, 1}, choosing
                    // "Y" gives 1 and the empty entry gives -1.
                    int gnummertmp = listgruppe.getSelectedIndex();
                    int gruppenNummer = -1;
                    if (gnummertmp > -1 && gnummertmp < gruppenindex.size() && gruppenindex.elementAt(gnummertmp) != null) {
                        gruppenNummer = gruppenindex.elementAt(gnummertmp);
                    }

                    // getSelectedIndex gives -1 when nothing is selected, for example for a
                    // combobox built without dictation signs.
                    int bearbeiterDiktatZeichenNummer = bearbeiterDiktatZeichenCombobox.getSelectedIndex();
                    int autorDiktatZeichenNummer = autorDiktatZeichenCombobox.getSelectedIndex();

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    // An empty picker yields an empty string in the return value.
                    String datumVon = (vonDatumPicker.getDate() != null) ? sdf.format(vonDatumPicker.getDate()) : "";
                    String datumBis = (bisDatumPicker.getDate() != null) ? sdf.format(bisDatumPicker.getDate()) : "";

                    String empfaenger;
                    // The recipient becomes "H" for the family doctor or "Ü" followed by an index
                    // into the list of referring doctors.
                    if (hausArztRadioButton.isSelected()) {
                        empfaenger = "H";
                    } else if (ueberweisenderArztRadioButton.isSelected()) {
                        if (ueberweisenderArztCombobox.getSelectedItem() == null) {
                            JOptionPane.showMessageDialog(BriefschreibungDialog.this, "Bitte einen überweisenden Arzt auswählen oder abbrechen!");
                            return;
                        }
                        // The check dialog returns -2 when cancelled, -1 to keep the combobox
                        // choice, or another index that replaces it: combobox index 2 with result
                        // -1 gives "Ü2", with result 0 gives "Ü0".
                        int ueberweisenderArztIndex = CheckAddresseeDialog.getFinalAddresseeSelection(evaClient, BriefschreibungDialog.this,
                                ueberweiser, ueberweisenderArztCombobox.getSelectedItem().toString());
                        if (ueberweisenderArztIndex == -2) {
                            // Cancelled
                            return;
                        }
                        if (ueberweisenderArztIndex != -1) {
                            // Overwritten
                            empfaenger = "Ü" + ueberweisenderArztIndex;
                        } else {
                            // Selected combobox item
                            empfaenger = "Ü" + ueberweisenderArztCombobox.getSelectedIndex();
                        }
                    } else {
                        // Should never get here
                        empfaenger = "Unbekannter Empfänger";
                    }

                    String eintrageZurueck = eintraegeZurueckTextfield.getText();
                    String textgruppen = textgruppenTextfield.getText();
                    String beschreibung = beschreibungTextfield.getText();

                    // A cleared creation date picker falls back to today, so this field always
                    // holds yyyyMMdd.
                    String erstellungsDatum = sdf.format(datePicker.getDate() != null ? datePicker.getDate() : new Date());

                    // Fields in order: template index, editor and author sign indices joined by
                    // ';', from and to date, recipient, entries back, creation date, group
                    // template index, text groups, description. Example: template 3, signs 0 and
                    // 1, daysBack 5, family doctor, no group gives "3$0;1$$$H$5$", then the
                    // creation date, "$-1$", text groups, "$" and description.
                    returnValue = vorlagenNummer + "$" + bearbeiterDiktatZeichenNummer + ";" + autorDiktatZeichenNummer + "$" + datumVon + "$" + datumBis + "$" + empfaenger
                            + "$" + eintrageZurueck + "$" + erstellungsDatum + "$" + gruppenNummer + "$" + textgruppen + "$" + beschreibung;

                    // Einstellungen zum Brief speichern, wenn nötig
                    if (Boolean.parseBoolean(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer, "EPA"}))) {
                        // Newlines become spaces, other control characters are removed, and the
                        // result is trimmed and cut to 255 characters before it is stored.
                        String comments = commentsTextArea.getText().replaceAll("\n", " ").replaceAll("\\p{Cntrl}", "").trim();
                        if (comments.length() > 255) {
                            comments = comments.substring(0, 255);
                        }
                        epaParameterGlobalsOut.addGlobal(new String[]{"comments"}).setValue(comments);
                        // The mandatory flag is written under the key "isUploadMandatory".
                        epaParameterGlobalsOut.addGlobal(new String[]{"isUploadMandatory"}).setValue(isUplodMandatory);

                        // Frage nach Begründung bei Pflichtdokument mit nicht gewollten Upload
                        if (Objects.equals(epaParameterGlobalsOut.getValueFromSubindizes(new String[]{"isUploadIntendedPractice"}), "no")
                                && (!Objects.equals(epaParameterGlobalsOut.getValueFromSubindizes(new String[]{"isUploadIntendedPatient"}), "no")
                                || Objects.equals(isUplodMandatory, "true"))
                                && Boolean.parseBoolean(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"EPA", "obligatoryDocuments", "warningNotMarkForUpload"}))) {
                            // The question is asked when the practice decision is "no", the
                            // patient decision is not "no" or the document is mandatory, and the
                            // stored warning setting is "true". Example: practice "no", patient
                            // "pending", not mandatory, warning on, so the question appears.
                            String message = "<html>Das ePA-Dokument ist ein Pflichtdokument, dessen Upload der Patient zugestimmt hat. Bitte geben<br>"
                                    + "Sie eine optionale Begründung an, warum das ePA-Dokument nicht hochgeladen werden soll.<br>"
                                    + "Die Begründung wird in der Fallakte vermerkt.";
                            String checkBoxText = "Diese Meldung nicht mehr anzeigen (Wird in den Einstellungen vermerkt).";
                            String[] results = OkCheckboxTextDialog.getInstance(evaClient).showDialog(BriefschreibungDialog.this,
                                    null, 0, "Briefschreibung",
                                    "ePA-Dokument nicht hochladen", message, checkBoxText, false, true);
                            // A first result of "0" abandons the OK action and keeps the dialog
                            // open; "3" turns the warning off in the stored settings; any other
                            // result continues.
                            if (Objects.equals(results[0], "0")) {
                                // Briefschreibung abgebrochen
                                return;
                            } else if (Objects.equals(results[0], "3")) {
                                // Warnung nicht mehr anzeigen
                                try {
                                    // The MUMPS set command writes "false" into the warning
                                    // setting read above, so later letters skip this question.
                                    String cmd = "S ^PRM(\"EPA3\",\"settings\",\"documents\",\"obligatoryDocuments\",\"warningNotMarkForUpload\")=\"false\"";
                                    evaConnector.executeCommand(uci, cmd);
                                } catch (MumpsExecuteException | RemoteException ex) {
                                    logger.log(Level.WARNING, "Fehler beim Speichern eines Parameters", ex);
                                }
                            }
                            // Fallakte aktualisieren
                            if (!results[1].isBlank()) {
                                // The reason text is saved only when it is not blank and a
                                // positive sourcePatientId is stored; an absent id counts as 0 and
                                // skips saving.
                                try {
                                    long sourcePatientId = Long.parseLong(Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"EPA", "sourcePatientId"}))
                                            .orElse("0"));
                                    // The author key is taken from the chosen author entry; a
                                    // missing or placeholder author falls back to the logged-in
                                    // user's documentation code.
                                    String author = epaParameterGlobalsOut.getValueFromSubindizes(new String[]{"author"});
                                    if (author == null || author.isBlank() || author.startsWith("?")) {
                                        author = evaClient.getDokumentationsKuerzel();
                                    } else {
                                        author = author.split("\u001F", 2)[0];
                                    }
                                    if (sourcePatientId > 0) {
                                        // The author key and reason text go through
                                        // MumpsHelper.escapeQuotationMarks before being placed
                                        // inside the quoted arguments of the MUMPS call.
                                        String cmd = "D saveEntry^SCHLSAVE(" + sourcePatientId + ",\"" + evaConnector.getHorolog(uci)
                                                + "\",\"" + MumpsHelper.escapeQuotationMarks(author) + "\",\"EPAD\",\""
                                                + MumpsHelper.escapeQuotationMarks(results[1]) + "\",1)";
                                        evaConnector.executeCommand(uci, cmd);
                                    }
                                } catch (RemoteException | MumpsExecuteException ex) {
                                    logger.log(Level.WARNING, "Fehler beim Speichern in die Textgruppe EPAD", ex);
                                }
                            }
                        }

                        try {
                            // A failed save is only logged; the dialog still closes and returns
                            // the built string.
                            BriefschreibungDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            evaConnector.setGlobals(uci, epaParameterGlobalsOut);
                        } catch (MumpsExecuteException | RemoteException ex) {
                            logger.log(Level.WARNING, "Fehler beim Speichern der ePA-Einstellungen", ex);
                        } finally {
                            BriefschreibungDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        }
                    }

                    // Disposing ends the modal setVisible call in showDialog, which then returns
                    // returnValue.
                    dispose();
                }
            }
        };

        Action mainCancelAction = new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // "-" tells the caller that the dialog was cancelled.
                returnValue = "-";
                dispose();
            }
        };

        // Stored in the field so that the extra window's "Brief erstellen" action can click it.
        this.okButton = new JButton(mainOkAction);
        JButton mainCancelButton = new JButton(mainCancelAction);

        ButtonPanel mainButtonPanel = new ButtonPanel();
        mainButtonPanel.setButtonOrder("AC");
        mainButtonPanel.setAlignment(SwingConstants.CENTER);
        mainButtonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        mainButtonPanel.add(this.okButton, "AFFIRMATIVE");
        mainButtonPanel.add(mainCancelButton, "CANCEL");
        mainButtonPanel.setBorder(emptyBorder5);

        add(mainButtonPanel, BorderLayout.SOUTH);

        String mainEscapePushed = "EscapePushed";
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), mainEscapePushed);
        getRootPane().getActionMap().put(mainEscapePushed, mainCancelAction);
        String mainEnterPushed = "EnterPushed";
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), mainEnterPushed);
        getRootPane().getActionMap().put(mainEnterPushed, mainOkAction);
        getRootPane().setDefaultButton(this.okButton);
        getRootPane().setBorder(emptyBorder5);
        // The main OK button is also the default button for Enter.
        this.okButton.setSelected(true);

        // Listener für RadioButtons, Comboboxen, Checkbox und Spinner
        Icons.setContainerSizeVariant(brParameterPanel);
        // Radio buttons, comboboxes, the checkbox and the time spinner of the ePA panel report to
        // this object, so their changes reach actionPerformed, itemStateChanged and stateChanged.
        Icons.setContainerSizeVariant(epaParameterPanel).forEach(component -> {
            if (component instanceof JRadioButton jRadioButton) {
                jRadioButton.addActionListener(this);
            } else if (component instanceof JComboBox jComboBox) {
                jComboBox.addItemListener(this);
            } else if (component instanceof JCheckBox jCheckBox) {
                jCheckBox.addItemListener(this);
            } else if (component instanceof DateSpinner dateSpinner) {
                dateSpinner.addChangeListener(this);
            }
        });

        // The letter settings go in the center and the ePA panel on the right, so the size
        // computed by pack holds both.
        add(brParameterPanel, BorderLayout.CENTER);
        add(epaParameterPanel, BorderLayout.EAST);

        pack();
        // Centered over the parent, or over the client's main panel when no parent is given.
        setLocationRelativeTo((parent != null) ? parent : evaClient.getMainPanel());
        if (parent != null) {
            parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        // The template list gets the initial focus; setVisible then blocks until an action
        // disposes the dialog.
        vorlagenListe.requestFocusInWindow();
        setVisible(true);

        // Reached after the dialog is closed; the value is whatever the last action stored, "-"
        // unless OK completed.
        return returnValue;
    }

    // Rückgabewert des Dialogs
    private String returnValue = "-";

    // Handles
    private final EVAClientInterface evaClient;
    private final EVAConnector evaConnector;
    private final Logger logger;

    // Sonstige private
    private boolean dontHandleVorlagenListeEvents;
    /**
     * True while widgets are filled from stored values; the update and title methods return at
     * once while it is set.
     */
    private boolean dontUpdateComponents;
    /**
     * Format for service start and stop dates in the output globals, yyyyMMdd.
     */
    private SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyyMMdd");
    /**
     * Creation times are stored as yyyyMMddHHmm in UTC.
     */
    private DateTimeFormatter utcDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneId.of("UTC"));

    // GUI Stuff
    private Globals epaParameterGlobalsIn;
    /**
     * Collects the ePA settings chosen for the document; replaced by a copy when the extra window
     * is cancelled and saved by the main OK action.
     */
    private Globals epaParameterGlobalsOut;
    /**
     * Snapshot of the output globals taken when the extra window opens.
     */
    private Globals epaParameterGlobalsOutBackup;
    /**
     * Index of the selected template in the original arrays as a string; "-1" means none.
     */
    private String vorlagenNummer = "-1";
    private List<MappingCode> kdlCodes;
    private List<MappingCode> classCodes;
    private List<MappingCode> typeCodes;
    private List<MappingCode> eventCodes;
    private List<MappingCode> formatCodes;
    private List<MappingCode> languageCodes;
    /**
     * Event codes limited to the one code system accepted in the event combobox.
     */
    private List<MappingCode> eventCodesFiltered;
    /**
     * Author entries in the form key, unit separator, name, with the "?select" placeholder first.
     */
    private List<String> authorList;
    /**
     * Patient preference strings as loaded; "true" for the block flag, and "yes", "no", "ask" or
     * other values for the three document kinds.
     */
    private String patientPreferenceBlockUpload;
    private String patientPreferenceNonCritical;
    private String patientPreferenceStigmatizing;
    private String patientPreferenceGenomeTest;
    private String isGenomeTestSigned;
    /**
     * Template or user choice for the genetic flag and, below, the stigmatizing flag: "yes", "no"
     * or "pending".
     */
    private String isGenomeTest;
    private String isStigmatizing;
    /**
     * "true" when the chosen kdl code is listed as an obligatory document, otherwise "false".
     */
    private String isUplodMandatory;
    /**
     * ePA status; "noRecordFound" and "notEntitled" disable the ePA panel.
     */
    private String epaStatus;

    // Buttons, Comboboxen, Panels etc.
    private JCheckBox isGenomeTestSignedCheckBox;
    /**
     * The mapping comboboxes hold mapping code objects rather than strings; the kdl combobox may
     * hold KDLCode items, which drive the class and type boxes.
     */
    private JComboBox<Object> kdlCodeComboBox;
    private JComboBox<Object> classCodeComboBox;
    private JComboBox<Object> typeCodeComboBox;
    private JComboBox<Object> authorComboBox;
    private JComboBox<Object> eventCodeComboBox;
    private JComboBox<Object> formatCodeComboBox;
    private JComboBox<Object> languageCodeComboBox;
    private JComboBox<Object> isUploadIntendedPatientComboBox;
    private JRadioButton isGenomeTestYesRadioButton;
    private JRadioButton isGenomeTestNoRadioButton;
    private JRadioButton isGenomeTestPendingRadioButton;
    private JRadioButton isStigmatizingYesRadioButton;
    private JRadioButton isStigmatizingNoRadioButton;
    private JRadioButton isStigmatizingPendingRadioButton;
    private JRadioButton isDiscussionNecessaryYesRadioButton;
    private JRadioButton isDiscussionNecessaryNoRadioButton;
    private JRadioButton isDiscussionNecessaryPendingRadioButton;
    private JRadioButton isUploadIntendedPracticeYesRadioButton;
    private JRadioButton isUploadIntendedPracticeNoRadioButton;
    private JRadioButton isUploadIntendedPracticePendingRadioButton;
    private DateSpinner creationTimeTimeSpinner;
    private JXDatePicker serviceStartTimeDatePicker;
    private JXDatePicker serviceStopTimeDatePicker;
    private JTextField titleTextfield;
    private JTextArea commentsTextArea;
    private Icon okIcon = Icons.getLargeImageIcon("epa", "HakenGruen");
    private Icon errorIcon = Icons.getLargeImageIcon("epa", "Fehler");
    private Icon mandatoryIcon = Icons.getLargeImageIcon("epa", "Pflichtdokument");
    private Icon optionalIcon = Icons.getLargeImageIcon("epa", "Wahldokument");
    private JLabel documentInfoLabel;
    private JLabel uploadInfoLabel;
    private JLabel additionalDocumentInfoLabel;
    private JLabel additionalUploadInfoLabel;
    private JLabel epaStatusLabel;
    private JPanel epaParameterPanel;
    private JPanel additionalEpaParameterPanel;
    /**
     * Light green marks a positive state on the info labels and light red a restriction or error.
     */
    private Color labelColorGreen = new Color(170, 220, 170);
    private Color labelColorRed = new Color(220, 170, 170);
    /**
     * Main OK button; also clicked by the extra window's create action.
     */
    private JButton okButton;

    // ItemListener

    @Override
    public void itemStateChanged(ItemEvent e) {
        // The genetic consent checkbox is handled on both selection and deselection, because
        // unchecking changes the stored value as well.
        if (Objects.equals(e.getItemSelectable(), isGenomeTestSignedCheckBox)) {
            isGenomeTestSigned = (e.getStateChange() == ItemEvent.SELECTED) ? "true" : "false";
            epaParameterGlobalsOut.addGlobal(new String[]{"isGenomeTestSigned"}).setValue(isGenomeTestSigned);
            // The consent takes part in getIsDiscussionNecessary and getIsUploadIntendedPatient,
            // so both derived values are recomputed.
            updateIsDiscussionNecessary();
        } else {
            // For all other sources only the selection event counts; the deselection event of the
            // previous item is ignored.
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }

            // Picking a document kind also selects the class and type codes linked to it, if they
            // are not deprecated and present in the lists. Those selections fire their own events,
            // which store the codes.
            if (Objects.equals(e.getSource(), kdlCodeComboBox)) {

                // KlassenCode und TypCode werden entsprechend gesetzt
                if (e.getItem() instanceof KDLCode kdlCode) {
                    if (kdlCode.getClassCode() != null && kdlCode.getClassCode().getCode() != null && !kdlCode.getClassCode().isDeprecated()) {
                        // The first list entry with an equal code is selected; without a match the
                        // class combobox keeps its current item.
                        for (MappingCode mappingCode : classCodes) {
                            if (Objects.equals(mappingCode.getCode(), kdlCode.getClassCode().getCode())) {
                                classCodeComboBox.setSelectedItem(mappingCode);
                                break;
                            }
                        }
                    }

                    if (kdlCode.getTypeCode() != null && kdlCode.getTypeCode().getCode() != null && !kdlCode.getTypeCode().isDeprecated()) {
                        for (MappingCode mappingCode : typeCodes) {
                            if (Objects.equals(mappingCode.getCode(), kdlCode.getTypeCode().getCode())) {
                                typeCodeComboBox.setSelectedItem(mappingCode);
                                break;
                            }
                        }
                    }
                }

                // Any item that is not a mapping code with a code, such as an empty first entry,
                // is stored as an empty string.
                String code = (e.getItem() instanceof MappingCode mappingCode && mappingCode.getCode() != null) ? mappingCode.getCode() : "";
                epaParameterGlobalsOut.addGlobal(new String[]{"kdlCode"}).setValue(code);

                // Dokumententitel (ggf.) automatisch generieren
                autoGenerateTitle();

                // The mandatory flag follows the chosen kdl code; a code not in the obligatory
                // list, or an empty one, gives "false".
                isUplodMandatory = Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"EPA", "obligatoryDocuments",
                    "kdlCodes", code})).orElse("false");
                updateDocumentInfoLabel();
            } else if (Objects.equals(e.getSource(), classCodeComboBox)) {
                // A blank class choice, or one differing from the class linked to the selected
                // document kind, resets the kdl combobox to its first entry, since that kind no
                // longer fits. Choosing the linked class from a kdl selection matches and leaves
                // the kind selected.
                if (e.getItem() == null || String.valueOf(e.getItem()).isBlank()
                        || (e.getItem() instanceof MappingCode mappingCode
                        && kdlCodeComboBox.getSelectedItem() instanceof KDLCode kdlCode
                        && (kdlCode.getClassCode() != null && !Objects.equals(mappingCode.getCode(), kdlCode.getClassCode().getCode())))) {
                    kdlCodeComboBox.setSelectedIndex(0);
                }
                String code = (e.getItem() instanceof MappingCode mappingCode && mappingCode.getCode() != null) ? mappingCode.getCode() : "";
                epaParameterGlobalsOut.addGlobal(new String[]{Mapping.EPADocumentProperty.CLASS_CODE.getIndexName()}).setValue(code);
                updateDocumentInfoLabel();

            } else if (Objects.equals(e.getSource(), typeCodeComboBox)) {
                // Same rule for the type code: a blank choice or one not linked to the selected
                // document kind resets the kdl combobox to its first entry.
                if (e.getItem() == null || String.valueOf(e.getItem()).isBlank()
                        || (e.getItem() instanceof MappingCode mappingCode
                        && kdlCodeComboBox.getSelectedItem() instanceof KDLCode kdlCode
                        && (kdlCode.getTypeCode() != null && !Objects.equals(mappingCode.getCode(), kdlCode.getTypeCode().getCode())))) {
                    kdlCodeComboBox.setSelectedIndex(0);
                }
                String code = (e.getItem() instanceof MappingCode mappingCode && mappingCode.getCode() != null) ? mappingCode.getCode() : "";
                epaParameterGlobalsOut.addGlobal(new String[]{Mapping.EPADocumentProperty.TYPE_CODE.getIndexName()}).setValue(code);
                updateDocumentInfoLabel();

            } else if (Objects.equals(e.getSource(), eventCodeComboBox)) {
                String code;
                // A non-mapping item, or a mapping code whose code is null, is stored as an empty
                // string.
                code = (eventCodeComboBox.getSelectedItem() instanceof MappingCode mappingCode) ? mappingCode.getCode() : "";
                epaParameterGlobalsOut.addGlobal(new String[]{Mapping.EPADocumentProperty.EVENT_CODE.getIndexName()}).setValue((code == null) ? "" : code);

            } else if (Objects.equals(e.getSource(), formatCodeComboBox)) {
                String code;
                code = (formatCodeComboBox.getSelectedItem() instanceof MappingCode mappingCode) ? mappingCode.getCode() : "";
                epaParameterGlobalsOut.addGlobal(new String[]{Mapping.EPADocumentProperty.FORMAT_CODE.getIndexName()}).setValue((code == null) ? "" : code);

            } else if (Objects.equals(e.getSource(), languageCodeComboBox)) {
                String code;
                code = (languageCodeComboBox.getSelectedItem() instanceof MappingCode mappingCode) ? mappingCode.getCode() : "";
                epaParameterGlobalsOut.addGlobal(new String[]{Mapping.EPADocumentProperty.LANGUAGE_CODE.getIndexName()}).setValue((code == null) ? "" : code);
            } else if (Objects.equals(e.getSource(), authorComboBox) && e.getItem() instanceof String author) {
                // The full author entry, key and name, is stored; the title may contain the
                // author's name, so it is regenerated.
                epaParameterGlobalsOut.addGlobal(new String[]{"author"}).setValue(author);

                // Dokumententitel (ggf.) automatisch generieren
                autoGenerateTitle();
            } else if (Objects.equals(e.getSource(), isUploadIntendedPatientComboBox) && e.getItem() instanceof String isUploadIntendedPatient) {
                // Only "yes" and "no" are stored as chosen; the empty item, "pending" or anything
                // else is stored as "pending".
                epaParameterGlobalsOut.addGlobal(new String[]{"isUploadIntendedPatient"}).setValue(
                        (",yes,no,".contains("," + isUploadIntendedPatient + ",")) ? isUploadIntendedPatient : "pending");
            }

            // Every handled selection re-evaluates upload possibility, since author, codes and the
            // patient decision all take part in it.
            updateUploadInfoLabel();
        }
    }

    // ActionListener

    @Override
    public void actionPerformed(ActionEvent e) {
        // Vorherige Einstellungen merken
        String previousIsGenomeTest = isGenomeTest;
        // The previous genetic and stigmatizing values are kept so that the derived values are
        // recomputed only when one of those two really changed.
        String previousIsStigmatizing = isStigmatizing;

        // RadioButtons für IsUploadIntendedPractice, Genom / isGenomeTest, Stigma / isStigmatizing und Zu besprechen / isDiscussionNecessary
        if (Objects.equals(e.getSource(), isUploadIntendedPracticeYesRadioButton)) {
            // Practice decision and discussion buttons write their value directly; genetic and
            // stigmatizing buttons only set fields, which are written below.
            epaParameterGlobalsOut.addGlobal(new String[]{"isUploadIntendedPractice"}).setValue("yes");
        } else if (Objects.equals(e.getSource(), isUploadIntendedPracticeNoRadioButton)) {
            epaParameterGlobalsOut.addGlobal(new String[]{"isUploadIntendedPractice"}).setValue("no");
        } else if (Objects.equals(e.getSource(), isUploadIntendedPracticePendingRadioButton)) {
            epaParameterGlobalsOut.addGlobal(new String[]{"isUploadIntendedPractice"}).setValue("pending");
        } else if (Objects.equals(e.getSource(), isGenomeTestYesRadioButton)) {
            isGenomeTest = "yes";
        } else if (Objects.equals(e.getSource(), isGenomeTestNoRadioButton)) {
            isGenomeTest = "no";
        } else if (Objects.equals(e.getSource(), isGenomeTestPendingRadioButton)) {
            isGenomeTest = "pending";
        } else if (Objects.equals(e.getSource(), isStigmatizingYesRadioButton)) {
            isStigmatizing = "yes";
        } else if (Objects.equals(e.getSource(), isStigmatizingNoRadioButton)) {
            isStigmatizing = "no";
        } else if (Objects.equals(e.getSource(), isStigmatizingPendingRadioButton)) {
            isStigmatizing = "pending";
        } else if (Objects.equals(e.getSource(), isDiscussionNecessaryYesRadioButton)) {
            epaParameterGlobalsOut.addGlobal(new String[]{"isDiscussionNecessary"}).setValue("yes");
        } else if (Objects.equals(e.getSource(), isDiscussionNecessaryNoRadioButton)) {
            epaParameterGlobalsOut.addGlobal(new String[]{"isDiscussionNecessary"}).setValue("no");
        } else if (Objects.equals(e.getSource(), isDiscussionNecessaryPendingRadioButton)) {
            epaParameterGlobalsOut.addGlobal(new String[]{"isDiscussionNecessary"}).setValue("pending");
        }

        // Clicking the already selected option changes nothing and skips the recomputation.
        // setSelected on the discussion buttons, as used by updateIsDiscussionNecessary, fires no
        // action event, so that method writes its value itself.
        if (!Objects.equals(previousIsGenomeTest, isGenomeTest) || !Objects.equals(previousIsStigmatizing, isStigmatizing)) {
            epaParameterGlobalsOut.addGlobal(new String[]{"isGenomeTest"}).setValue(isGenomeTest);
            epaParameterGlobalsOut.addGlobal(new String[]{"isStigmatizing"}).setValue(isStigmatizing);
            updateIsDiscussionNecessary();
        }
    }

    // ChangeListner

    @Override
    public void stateChanged(ChangeEvent e) {
        // Spinner "Erstellzeitpunkt"
        if (Objects.equals(e.getSource(), creationTimeTimeSpinner)) {
            // Only the hours and minutes of the spinner count; a null value falls back to now.
            Date creationTime = Optional.ofNullable((Date) creationTimeTimeSpinner.getValue()).orElse(new Date());
            LocalTime localTime = LocalTime.parse(new SimpleDateFormat("HH:mm").format(creationTime));
            // The time is combined with today's date in the system time zone and converted to UTC.
            // Example: in a zone one hour ahead of UTC, 14:30 is stored with time 1330, and 00:30
            // is stored as 2330 of the previous day.
            Instant instant = LocalDate.now().atTime(localTime).atZone(ZoneId.systemDefault()).toInstant();
            epaParameterGlobalsOut.addGlobal(new String[]{"creationTime"}).setValue(utcDateTimeFormatter.format(instant));
        }
    }

    // PropertyChangeListener

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Datepickermanager
        if (Objects.equals(e.getPropertyName(), "date")) {
            // Keeps the start no later than the stop by moving the other picker. Its setDate fires
            // another "date" event, which stores the moved value through the other branch.
            if (Objects.equals(e.getSource(), serviceStartTimeDatePicker)) {
                Date serviceStartTime = serviceStartTimeDatePicker.getDate();
                Date serviceStopTime = serviceStopTimeDatePicker.getDate();

                // Example: a start set after the current stop moves the stop to the same day; an
                // empty picker on either side skips the check.
                if (serviceStartTime != null && serviceStopTime != null && serviceStartTime.after(serviceStopTime)) {
                    serviceStopTimeDatePicker.setDate(serviceStartTime);
                }

                // A cleared picker is stored as an empty string.
                epaParameterGlobalsOut.addGlobal(new String[]{"serviceStartTime"}).setValue((serviceStartTime == null) ? "" : simpleDateFormatter.format(serviceStartTime));

            } else if (Objects.equals(e.getSource(), serviceStopTimeDatePicker)) {
                Date serviceStartTime = serviceStartTimeDatePicker.getDate();
                Date serviceStopTime = serviceStopTimeDatePicker.getDate();

                if (serviceStartTime != null && serviceStopTime != null && serviceStartTime.after(serviceStopTime)) {
                    // A stop set before the current start moves the start back to the stop's day.
                    serviceStartTimeDatePicker.setDate(serviceStopTime);
                }

                epaParameterGlobalsOut.addGlobal(new String[]{"serviceStopTime"}).setValue((serviceStopTime == null) ? "" : simpleDateFormatter.format(serviceStopTime));
            }
        }
    }

    // Hilfsmethoden
    private String getVorlagenNummer(JList vorlagenListe, Vector<Integer> vorlagenEvaindex) {
        String vorlagenNummer;

        int vnummertmp = vorlagenListe.getSelectedIndex();
        // The selected row is mapped through vorlagenEvaindex; no selection or an out-of-range row
        // gives "-1".
        if (vnummertmp > -1 && vnummertmp < vorlagenEvaindex.size() && vorlagenEvaindex.elementAt(vnummertmp) != null) {
            vorlagenNummer = String.valueOf(vorlagenEvaindex.elementAt(vnummertmp));
        } else {
            vorlagenNummer = "-1";
        }

        return vorlagenNummer;
    }

    /**
     * Refills the template list for one group filter; an empty filter shows every template with a
     * non-empty name, otherwise only templates whose group equals the filter. The caller must pass
     * a non-null filter.
     */
    private void setVorlagenListe(String[] vorlagen, String[] vorlagengruppe, String grufilter, JList vorlagenListe, DefaultListModel<String> vorlagenListModel,
            Vector<Integer> vorlagenEvaindex) {
        // Both the flag and the adjusting state are set before the model is cleared, so the
        // selection events from removing rows are ignored by the list listener.
        dontHandleVorlagenListeEvents = true;
        vorlagenListe.setValueIsAdjusting(true);

        vorlagenListModel.removeAllElements();
        vorlagenEvaindex.removeAllElements();
        for (int i = 0; i < vorlagen.length; i++) {
            String voname = vorlagen[i];
            String vogruppe = vorlagengruppe[i];
            if (voname.length() > 0) {
                boolean ok = false;
                if (grufilter.length() == 0) {
                    ok = true;
                }
                if (grufilter.length() > 0) {
                    if (vogruppe.equals(grufilter)) {
                        ok = true;
                    }
                }
                if (ok) {
                    // Row and original index are added together, keeping vorlagenEvaindex aligned
                    // with the visible rows.
                    vorlagenListModel.addElement(voname);
                    vorlagenEvaindex.addElement(i);
                }
            }
        }

        // The adjusting state ends while the flag is still set, so that event is ignored too; only
        // the selection of row 0 after clearing the flag loads a template. On an empty list
        // setSelectedIndex(0) selects nothing.
        vorlagenListe.setValueIsAdjusting(false);
        dontHandleVorlagenListeEvents = false;
        vorlagenListe.setSelectedIndex(0);
    }

    private void toggleComponents(Container container, boolean enable) {
        // Enables or disables every component below the container, however deeply nested, since
        // nested panels are walked recursively.
        for (Component component : container.getComponents()) {
            if (component != null) {
                component.setEnabled(enable);
            }
            if (component instanceof Container container1) {
                toggleComponents(container1, enable);
            }
        }
    }

    /**
     * Derives whether the document needs discussing with the patient, from its genetic and
     * stigmatizing flags, the genetic consent and the patient preferences. Conditions are tested
     * in order: the block flag, then the "yes" cases, then the "no" cases.
     */
    private String getIsDiscussionNecessary() {
        String isDiscussionNecessary;

        // A general upload block gives "no" before any other condition is tested.
        if (Objects.equals(patientPreferenceBlockUpload, "true")) {
            isDiscussionNecessary = "no";

        } else if (Objects.equals(isStigmatizing, "yes") && Objects.equals(patientPreferenceStigmatizing, "ask")
                || (Objects.equals(isGenomeTest, "yes") && (Objects.equals(isGenomeTestSigned, "false") || Objects.equals(patientPreferenceGenomeTest, "ask")))
                || (Objects.equals(isStigmatizing, "no") && Objects.equals(isGenomeTest, "no") && Objects.equals(patientPreferenceNonCritical, "ask"))) {

            // Reached for stigmatizing with preference "ask", genetic without consent or with
            // preference "ask", or a non-critical document with preference "ask". Example: genetic
            // "yes", consent "false", preference "yes" gives "yes".
            isDiscussionNecessary = "yes";
        } else if ((Objects.equals(isStigmatizing, "yes") && Objects.equals(patientPreferenceStigmatizing, "yes"))
                || (Objects.equals(isStigmatizing, "yes") && Objects.equals(patientPreferenceStigmatizing, "no"))
                || (Objects.equals(isGenomeTest, "yes") && Objects.equals(isGenomeTestSigned, "true") && Objects.equals(patientPreferenceGenomeTest, "yes"))
                || (Objects.equals(isGenomeTest, "yes") && Objects.equals(isGenomeTestSigned, "false") && Objects.equals(patientPreferenceGenomeTest, "no"))
                || (Objects.equals(isStigmatizing, "no") && Objects.equals(isGenomeTest, "no") && Objects.equals(patientPreferenceNonCritical, "yes"))
                || (Objects.equals(isStigmatizing, "no") && Objects.equals(isGenomeTest, "no") && Objects.equals(patientPreferenceNonCritical, "no"))) {

            // A stated "yes" or "no" preference for the document's kind settles the question
            // without discussion.
            isDiscussionNecessary = "no";
        } else {
            // For example both flags "pending" match no condition and give "pending".
            isDiscussionNecessary = "pending";
        }

        return isDiscussionNecessary;
    }

    /**
     * "no" is checked before "yes". A general block gives "no", and so does a "no" preference that
     * matches the document kind. A genetic document needs isGenomeTestSigned "true" to reach
     * "yes". Example: genetic, unsigned, preference "yes", not stigmatizing gives "pending".
     */
    private String getIsUploadIntendedPatient() {
        String isUploadIntendedPatient;

        if ((Objects.equals(patientPreferenceBlockUpload, "true")
                || (Objects.equals(isStigmatizing, "yes") && Objects.equals(patientPreferenceStigmatizing, "no"))
                || (Objects.equals(isGenomeTest, "yes") && Objects.equals(patientPreferenceGenomeTest, "no"))
                || (Objects.equals(isStigmatizing, "no") && Objects.equals(isGenomeTest, "no") && Objects.equals(patientPreferenceNonCritical, "no")))) {

            isUploadIntendedPatient = "no";
        } else if ((Objects.equals(isStigmatizing, "yes") && Objects.equals(patientPreferenceStigmatizing, "yes"))
                || (Objects.equals(isGenomeTest, "yes") && Objects.equals(isGenomeTestSigned, "true") && Objects.equals(patientPreferenceGenomeTest, "yes"))
                || (Objects.equals(isStigmatizing, "no") && Objects.equals(isGenomeTest, "no") && Objects.equals(patientPreferenceNonCritical, "yes"))) {

            isUploadIntendedPatient = "yes";
        } else {
            // Both flags "pending", or an "ask" preference, match neither branch and give
            // "pending".
            isUploadIntendedPatient = "pending";
        }

        return isUploadIntendedPatient;
    }

    private void updateIsDiscussionNecessary() {
        // Returns without any change while widgets are being loaded; template selection then sets
        // these values itself.
        if (dontUpdateComponents) {
            return;
        }

        String isDiscussionNecessary = getIsDiscussionNecessary();
        switch (isDiscussionNecessary) {
            case "yes" -> {
                isDiscussionNecessaryYesRadioButton.setSelected(true);
            }
            case "no" -> {
                isDiscussionNecessaryNoRadioButton.setSelected(true);
            }
            default -> {
                isDiscussionNecessaryPendingRadioButton.setSelected(true);
            }
        }

        // The value is written explicitly because setSelected on the radio buttons does not run
        // actionPerformed.
        epaParameterGlobalsOut.addGlobal(new String[]{"isDiscussionNecessary"}).setValue(isDiscussionNecessary);
        // Selecting the patient decision fires an item event when it changes, which stores it
        // through itemStateChanged.
        isUploadIntendedPatientComboBox.setSelectedItem(getIsUploadIntendedPatient());

        updateUploadInfoLabel();
    }

    private void updateDocumentInfoLabel() {
        if (dontUpdateComponents) {
            return;
        }

        // Main window and extra window labels are set together, so both show the same state.
        if (Objects.equals(isUplodMandatory, "true")) {
            documentInfoLabel.setText("Pflichtdokument");
            documentInfoLabel.setIcon(mandatoryIcon);
            documentInfoLabel.setBackground(labelColorRed);
            additionalDocumentInfoLabel.setText("Pflichtdokument");
            additionalDocumentInfoLabel.setIcon(mandatoryIcon);
            additionalDocumentInfoLabel.setBackground(labelColorRed);
        } else {
            // Text, icon and background mark the document as optional whenever the mandatory flag
            // is not exactly "true", including null.
            documentInfoLabel.setText("Wahldokument  ");
            documentInfoLabel.setIcon(optionalIcon);
            documentInfoLabel.setBackground(labelColorGreen);
            additionalDocumentInfoLabel.setText("Wahldokument  ");
            additionalDocumentInfoLabel.setIcon(optionalIcon);
            additionalDocumentInfoLabel.setBackground(labelColorGreen);
        }
    }

    private void updateUploadInfoLabel() {
        if (dontUpdateComponents) {
            return;
        }

        // Both upload labels are updated together from isUploadPossible.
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
     * Upload is judged possible only with a real author, a class code, a type code and a title,
     * and when the patient preference for the document's kind is neither "pending" nor "no". An
     * "ask" preference does not block.
     */
    private boolean isUploadPossible() {
        String author = epaParameterGlobalsOut.getValueFromSubindizes(new String[]{"author"});
        String classCode = epaParameterGlobalsOut.getValueFromSubindizes(new String[]{"classCode"});
        String typeCode = epaParameterGlobalsOut.getValueFromSubindizes(new String[]{"typeCode"});
        String title = epaParameterGlobalsOut.getValueFromSubindizes(new String[]{"title"});
        // A key starting with "?" marks the placeholder author. Example: stigmatizing "yes" and
        // preference "no" gives false even with all fields filled.
        if (author == null || author.isBlank() || author.startsWith("?")
                || classCode == null || classCode.isBlank()
                || typeCode == null || typeCode.isBlank()
                || title == null || title.isBlank()
                || (Objects.equals(isStigmatizing, "yes") && Objects.equals(patientPreferenceStigmatizing, "pending"))
                || (Objects.equals(isGenomeTest, "yes") && Objects.equals(patientPreferenceGenomeTest, "pending"))
                || (Objects.equals(isStigmatizing, "no") && Objects.equals(isGenomeTest, "no") && Objects.equals(patientPreferenceNonCritical, "pending"))
                || (Objects.equals(isStigmatizing, "yes") && Objects.equals(patientPreferenceStigmatizing, "no"))
                || (Objects.equals(isGenomeTest, "yes") && Objects.equals(patientPreferenceGenomeTest, "no"))
                || (Objects.equals(isStigmatizing, "no") && Objects.equals(isGenomeTest, "no") && Objects.equals(patientPreferenceNonCritical, "no"))) {
            return false;
        }

        return true;
    }

    /**
     * Builds the title from the parts enabled for the current template and sets it into the title
     * field, whose listener stores it and updates the upload label.
     */
    private void autoGenerateTitle() {
        if (dontUpdateComponents) {
            return;
        }

        // Runs only when the template's auto-title flag is true; otherwise the title field keeps
        // its text.
        if (Boolean.parseBoolean(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer, "EPA",
            "isAutoGenerateTitle"}))) {

            StringBuilder titleBuilder = new StringBuilder(100);

            // The parts are the children of the template's auto-title node, visited in the order
            // of that map's entry set; each child has a name and an isEnabled flag.
            Set<Map.Entry<String, GlobalMap>> entrySet = epaParameterGlobalsIn.getGlobalMap().get("V").get(vorlagenNummer).get("EPA")
                    .get("isAutoGenerateTitle").getGlobalMap().entrySet();
            for (Map.Entry<String, GlobalMap> entry : entrySet) {
                String name = epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer, "EPA",
                    "isAutoGenerateTitle", entry.getKey(), "name"});
                // Parts without a name or not enabled are skipped; unknown names add nothing.
                if (name != null && Boolean.parseBoolean(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer, "EPA",
                    "isAutoGenerateTitle", entry.getKey(), "isEnabled"}))) {
                    switch (name) {
                        case "Autor" -> {
                            String authorName = "";
                            if (authorComboBox.getSelectedItem() instanceof String author) {
                                if (author.contains("\u001F")) {
                                    // The author part uses the display name after the separator,
                                    // so an author key alone is never put into the title.
                                    authorName = author.split("\u001F", 2)[1];
                                }
                            }
                            if (!authorName.isBlank()) {
                                // Parts are joined with "_": author then creation date gives the
                                // name, an underscore and the date as dd.MM.yyyy.
                                titleBuilder.append(titleBuilder.length() > 0 ? "_" : "").append(authorName);
                            }
                        }
                        case "Dokumentenart" -> {
                            String displayName = "";
                            if (kdlCodeComboBox.getSelectedItem() instanceof KDLCode code
                                    && code.getDisplayName() != null) {
                                displayName = code.getDisplayName();
                            }
                            if (!displayName.isBlank()) {
                                titleBuilder.append(titleBuilder.length() > 0 ? "_" : "").append(displayName);
                            }
                        }
                        case "Erstelldatum" -> {
                            titleBuilder.append(titleBuilder.length() > 0 ? "_" : "");
                            // The date is today's date at the time of generation, not the date
                            // chosen in the letter settings.
                            titleBuilder.append(new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
                        }
                        case "Patientenname" -> {
                            try {
                                // The patient name is fetched only for a positive sourcePatientId;
                                // lookup or number errors are logged and the part is left out.
                                long sourcePatientId = Long.parseLong(Optional.ofNullable(epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"EPA",
                                    "sourcePatientId"})).orElse("0"));
                                if (sourcePatientId > 0) {
                                    EVAPatient evaPatient = evaConnector.getEVAPatient(evaClient.getUCI(), sourcePatientId);
                                    String nachname = evaPatient.getNachname();
                                    String vorname = evaPatient.getVorname();
                                    titleBuilder.append(titleBuilder.length() > 0 ? "_" : "");
                                    titleBuilder.append(nachname);
                                    // Surname and first name are joined with ", " when the first
                                    // name is not blank.
                                    titleBuilder.append((vorname.isBlank()) ? "" : ", ").append(vorname);
                                }
                            } catch (MumpsExecuteException | RemoteException | PatientNotExistentException | NumberFormatException e) {
                                logger.log(Level.WARNING, "Fehler beim Abruf von Patientendaten", e);
                            }
                        }
                        case "Vorlagenbezeichnung" -> {
                            String vorlagenBezeichnung = epaParameterGlobalsIn.getValueFromSubindizes(new String[]{"V", vorlagenNummer});
                            // The template value is split at "^" with limit 3 and the second piece
                            // is used: "a^b^c^d" gives "b". A value without "^" adds nothing.
                            if (vorlagenBezeichnung != null && vorlagenBezeichnung.split("\\^", 3).length > 1) {
                                titleBuilder.append(titleBuilder.length() > 0 ? "_" : "").append(vorlagenBezeichnung.split("\\^", 3)[1]);
                            }
                        }
                    }
                }
            }
            // Setting the text fires the title field's document listener, which stores the
            // cleaned, length-capped title in the output globals.
            titleTextfield.setText(titleBuilder.toString());
            titleTextfield.setCaretPosition(0);
            // The tooltip shows the full title, which may be wider than the 40-column field.
            titleTextfield.setToolTipText(titleTextfield.getText());
        }
    }
}
