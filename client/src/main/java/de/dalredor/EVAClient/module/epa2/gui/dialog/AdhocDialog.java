/*
 * Builds a modal dialog in which the user picks, for each document category, access at level
 * "Normal" or "Vertraulich" (at most one per row) and a validity period in days, then requests
 * that access for one author institution using the patient's inserted card. The category table is
 * filled from the sorted FOLDER_CODE_LIST mapping codes, and each row holds one DocumentCategory
 * object whose two checkboxes both store and paint the choice. OkAction turns the chosen days into
 * an expiry date string and runs the request in a SwingWorker behind a ProgressDialog, retrying if
 * the card is missing. On success it stores the expiry date in Constants and in the ^EPA global.
 * The constructor blocks until the dialog closes, so callers read isSuccess afterwards.
 */
package de.dalredor.EVAClient.module.epa2.gui.dialog;

import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaListDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.epa2.gui.EPAPanel;
import de.dalredor.EVAClient.module.epa2.gui.component.UneditableTableModel;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2;
import de.dalredor.EVAClient.module.epa2.mapping.Mapping2Code;
import de.dalredor.EVAClient.module.epa2.net.TIUtils;
import de.dalredor.EVAClient.module.epa2.object.Result;
import de.dalredor.EVAClient.module.epa2.util.Constants;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import util.Misc;

/**
 * Dialog zum Beantragen der Zugriffsberechtigung.
 */
public class AdhocDialog extends JDialog {
    /** Referenz auf {@link EVAClientInterface}. */
    private final EVAClientInterface evaClient;
    /** Referenz auf {@link EPAPanel}. */
    private final EPAPanel epaPanel;
    /** JLabel für kurze Einleitung. */
    private final JLabel lbIntroduction = new JLabel();

    /** Tabellenmodell für Tabelle mit Berechtigungseinstellungen. */
    private final DefaultTableModel tbmPermission =
            new UneditableTableModel(new String[]{"Dokumentenkategorie", "Normal", "Vertraulich"}, 0);
    /** Tabelle mit Berechtigungseinstellungen. */
    private final JTable tbPermission = new JTable(tbmPermission) {
        // Returns the full category name as a tooltip only when the first-column text is cut off;
        // every other cell, and any point outside a row, gets no tooltip.
        @Override
        public String getToolTipText(MouseEvent e) {
            int row = rowAtPoint(e.getPoint());
            int column = columnAtPoint(e.getPoint());

            if (row != -1 && column == 0) {
                // Renders the cell off-screen with the real renderer so its preferred width can be
                // compared with the actual cell width.
                Component component = this.prepareRenderer(this.getCellRenderer(row, column), row, column);
                Rectangle bounds = this.getCellRect(row, column, false);

                // Getting the category from column 0 works because each row stores the same
                // DocumentCategory in all three columns.
                if (component.getPreferredSize().width > bounds.width)
                    return ((DocumentCategory) getValueAt(row, column)).getMappingCode().getDisplayName();
            }

            return null;
        }
    };
    /** Scrollpane mit Tabelle mit Berechtigungseinstellungen. */
    private final JScrollPane scrPermission = new JScrollPane(tbPermission);

    /** Label für den Spinner für die Gültigkeitsdauer der Berechtigung. */
    private final JLabel lbDuration = new JLabel("Gültig für:");
    /** Spinner für die Gültigkeitsdauer der Berechtigung. */
    private final JSpinner spDuration = new JSpinner(new SpinnerNumberModel(7, 1, 36500, 1));
    /** Label für den Spinner für die Gültigkeitsdauer der Berechtigung. */
    private final JLabel lbDurationDays = new JLabel("Tage");
    /** JPanel mit JLabels für verschiedene Kurzoptionen für die Gültigkeitsdauer der Berechtigung. */
    private final JPanel plDurationLabels = new JPanel();
    /** ArrayList mit JLabels für verschiedene Kurzoptionen für die Gültigkeitsdauer der Berechtigung. */
    private final ArrayList<DurationLabel> durationLabels = new ArrayList<>(Arrays.asList(
            new DurationLabel("1 Tag", 1),
            new DurationLabel("1 Woche", 7),
            new DurationLabel("1 Monat", 30),
            new DurationLabel("3 Monate", 90),
            new DurationLabel("Dauerhaft", -1)));

    /** Action für den OK-Button. */
    private final Action okAction = new OkAction();
    /** Action für den Abbrechen-Button. */
    private final Action cancelAction = new CancelAction();
    /** JPanel mit Buttons-Leiste. */
    private final JPanel plButtons = new JPanel();
    /** OK-Button. */
    private final JButton btOk = new JButton(okAction);
    /** Überspringen-Button. */
    private final JButton btSkip = new JButton("Überspringen", Icons.getSmallImageIcon("actions", "arrow-right-double"));
    /** Abbrechen-Button. */
    private final JButton btCancel = new JButton(cancelAction);

    /** Wurde das Beantragen der Zugriffsberechtigung abgeschlossen? Eventuelle Fehler-Warnungen werden evtl. bereits
     *  über Dialoge dargestellt. */
    private boolean success;

    /**
     * Because setVisible(true) on a modal dialog blocks, this constructor returns only after the
     * dialog has been disposed, so isSuccess is final by then.
     */
    public AdhocDialog(EVAClientInterface evaClient, EPAPanel epaPanel) {
        super();

        this.evaClient = evaClient;
        this.epaPanel = epaPanel;

        // Components are built and packed first so that setLocationRelativeTo below centres the
        // dialog using its final packed size.
        initComponents();

        setTitle("Zugriffsberechtigung anfordern");
        setIconImage(Icons.getSmallImageIcon("actions", "document-encrypt").getImage());
        setLocationRelativeTo(evaClient.getMainFrame());
        setModal(true);
        setVisible(true);
    }

    private void initComponents() {
        setLayout(new GridBagLayout());

        lbIntroduction.setText("<html>In der elektronischen Patientenakte haben Sie nur Einsicht in Dokumente, die für Sie freigegeben wurden.<br><br>" +
                "Fordern Sie daher in Absprache mit " + Constants.PATIENT_DATIV + " Zugriff auf Dokumente verschiedener Kategorien an.<br>" +
                "Ihnen stehen zwei Vertraulichkeitsstufen zur Auswahl: “Normal” und “vertraulich” (enthält “normal”). Die<br>" +
                "höchste Vertraulichkeitsstufe “streng vertraulich” kann " + Constants.PATIENT_NOMINATIV + " ausschließlich in " +
                Constants.PATIENT_POSSESSIV_MALE + " Kranken-<br>kassen-App verwalten.<br><br>Beachten Sie, dass zum Anfordern der Berechtigung die Versichertenkarte " +
                Constants.PATIENT_GENITIV + " gesteckt sein<br>muss und " + Constants.PATIENT_NOMINATIV + " selbst am Kartenterminal die Berechtigungsanfrage bestätigen und " +
                Constants.PATIENT_POSSESSIV_FEMALE + " Karten-<br>PIN eingeben muss.</html>");

        // All spacing scales with the client font factor and is truncated to whole pixels; with a
        // factor of 1.25 the gaps become 6, 10 and 27.
        int smallGap = (int) (5 * evaClient.getFontSizeFactor());
        int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
        int largeGap = (int) (22 * evaClient.getFontSizeFactor());

        add(lbIntroduction, Misc.createGBC(0, 0, -3,
                new Insets(mediumGap, mediumGap, largeGap, mediumGap)));

        add(scrPermission, Misc.createGBC(0, 1, -3, -1,
                new Insets(0, mediumGap, largeGap, mediumGap)));

        add(lbDuration, Misc.createGBC(0, 2, 1, new Insets(0, mediumGap, mediumGap, smallGap)));
        add(spDuration, Misc.createGBC(1, 2, 1, new Insets(0, 0, mediumGap, smallGap)));
        add(lbDurationDays, Misc.createGBC(2, 2, 1, new Insets(0, 0, mediumGap, mediumGap)));

        plDurationLabels.setLayout(new BoxLayout(plDurationLabels, BoxLayout.X_AXIS));

        // Stops one short of the end so separators go only between labels: the five shortcut
        // labels get four separators, and the last label is added alone below.
        for (int i = 0; i < durationLabels.size() - 1; i++) {
            plDurationLabels.add(durationLabels.get(i));
            plDurationLabels.add(Box.createHorizontalStrut(smallGap));
            plDurationLabels.add(new JSeparator(JSeparator.VERTICAL));
            plDurationLabels.add(Box.createHorizontalStrut(smallGap));
        }

        plDurationLabels.add(durationLabels.get(durationLabels.size() - 1));

        add(plDurationLabels, Misc.createGBC(0, 3, 3, new Insets(0, mediumGap, largeGap, mediumGap)));

        add(new JSeparator(), Misc.createGBC(0, 4, -3,
                new Insets(0, mediumGap, mediumGap, mediumGap)));

        plButtons.setLayout(new BoxLayout(plButtons, BoxLayout.X_AXIS));
        plButtons.add(Box.createHorizontalGlue());
        plButtons.add(btOk);
        plButtons.add(Box.createHorizontalStrut(smallGap));
        plButtons.add(btSkip);
        plButtons.add(Box.createHorizontalStrut(smallGap));
        plButtons.add(btCancel);

        add(plButtons, Misc.createGBC(0, 5, -3, new Insets(0, mediumGap, mediumGap, mediumGap)));

        // pack() runs before the category rows are added further down; the packed size then
        // becomes the minimum, so the dialog cannot be shrunk below it.
        pack();
        setMinimumSize(getSize());

        Misc.unifyComponentSize(btOk, btSkip, btCancel);

        // Arrow keys are wired across the spinner and the three buttons, and the default button
        // follows focus among the buttons.
        Misc.addArrowKeyListener(spDuration, btOk, btSkip, btCancel);
        Misc.setMoveDefaultButton(this, btOk, btSkip, btCancel);
        Misc.addEscapeKeyListener(this, false);

        tbPermission.getTableHeader().setReorderingAllowed(false);
        // Scales the default row height by 1.5 and the font factor, so a 16-pixel row at factor
        // 1.0 becomes 24 pixels, leaving room for the checkboxes.
        tbPermission.setRowHeight((int) (tbPermission.getRowHeight() * 1.5 * evaClient.getFontSizeFactor()));
        // One renderer serves every column, since each cell value is the row's DocumentCategory;
        // the column index decides which part of it is shown.
        tbPermission.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(
                    JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JComponent component;
                DocumentCategory category = (DocumentCategory) value;

                switch (column) {
                    // The leading space keeps the category text off the left cell border.
                    case 0: component = new JLabel(" " + category.getMappingCode().getDisplayName());
                        component.setToolTipText(category.getMappingCode().getDisplayName());
                        break;
                    // Returns the live checkbox stored in the category, so its selected state is
                    // exactly what gets painted; no cell editor is involved, and toggling is done
                    // by the mouse listener below.
                    case 1: component = category.getChkNormal(); break;
                    case 2: component = category.getChkExtended(); break;
                    default: component = new JLabel("<html><font color='red'><ERROR></font></html>");
                }

                // Without setOpaque the background colour would be ignored and the alternating row
                // stripes would not show.
                component.setOpaque(true);
                component.setBackground((row % 2 == 0) ? Color.WHITE : Constants.colorTableAlternating);

                return component;
            }
        });
        // Clicks, not a cell editor, change the checkboxes: a press in column 1 or 2 toggles that
        // checkbox, and switching one on clears the other, so a row never has both levels
        // selected.
        tbPermission.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = tbPermission.rowAtPoint(e.getPoint());
                int column = tbPermission.columnAtPoint(e.getPoint());

                if (row != -1 && column > 0) {
                    DocumentCategory category = (DocumentCategory) tbmPermission.getValueAt(row, column);
                    JCheckBox activeCheckbox = (column == 1) ? category.getChkNormal() : category.getChkExtended();
                    JCheckBox passiveCheckbox = (column == 1) ? category.getChkExtended() : category.getChkNormal();
                    boolean newValue = !activeCheckbox.isSelected();
                    activeCheckbox.setSelected(newValue);

                    if (newValue)
                        passiveCheckbox.setSelected(false);

                    tbPermission.repaint();
                }

                // After every press, even one outside the checkbox columns, the OK action is
                // enabled if any row has either level selected and disabled otherwise.
                for (int i = 0; i < tbmPermission.getRowCount(); i++)
                    if (((DocumentCategory) tbmPermission.getValueAt(i, 0)).getChkNormal().isSelected() ||
                        ((DocumentCategory) tbmPermission.getValueAt(i, 0)).getChkExtended().isSelected()) {
                        okAction.setEnabled(true);
                        return;
                    }

                okAction.setEnabled(false);
            }
        });

        // Skipping asks for confirmation first; only the answer "2" ends the dialog, and it counts
        // as success and sets the global SKIP_ADHOC_REQUEST flag.
        btSkip.addActionListener(e -> {
            String choice = EvaJnaDialog.getInstance(evaClient).showDialog(
                    this,
                    null,
                    "Elektronische Patientenakte",
                    "Berechtigungsvergabe überspringen",
                    "<html>Wenn Sie die Berechtigungsvergabe überspringen, erhalten Sie unter Umständen<br>" +
                    "Fehlermeldungen, wenn Sie Dokumente hoch- oder herunterladen.<br><br>Möchten Sie dennoch " +
                    "fortfahren?</html>",
                    "1",
                    true,
                    "");

            if (choice.equals("2")) {
                success = true;
                Constants.SKIP_ADHOC_REQUEST = true;
                dispose();
            }
        });

        // Categories are sorted by ascending getOrder value; each code is wrapped once and the
        // same wrapper fills all three columns, which the renderer, tooltip and listeners all rely
        // on.
        Mapping2.getMappingCodes(Mapping2.EPADocumentProperty.FOLDER_CODE_LIST).stream()
                .sorted((a, b) -> Integer.compare(a.getOrder(), b.getOrder()))
                .map(DocumentCategory::new)
                .forEach(code -> tbmPermission.addRow(new Object[] { code, code, code }));
        // Columns are sized to the content after the rows exist, so the widths fit the longest
        // category names.
        TableUtils.autoResizeAllColumns(tbPermission);

        // OK starts disabled because no category is selected yet; the mouse listener enables it.
        okAction.setEnabled(false);
    }

    /**
     * Action um das Beantragen der Zugriffsberechtigung zu starten.
     */
    private class OkAction extends AbstractActions.AbstractOkAction {
        /**
         * Builds the expiry date string, chooses an institution, runs the request on a worker
         * thread and handles the outcome. The loop repeats only when the card is reported as not
         * inserted and the user asks to retry; every other outcome either breaks to the dispose
         * call at the end or returns early and leaves the dialog open.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            String expirationDateString;
            // The editor's first component is checked for the "∞" text that the permanent shortcut
            // writes into it.
            Component[] components = spDuration.getEditor().getComponents();

            // Permanent access is detected through the editor text "∞" or the spinner value 0, both
            // written by a "Dauerhaft" label. The value 0 must not reach the date arithmetic
            // below. The fixed string has the same date-plus-offset shape that ISO_DATE produces.
            if (Integer.valueOf(0).equals(spDuration.getValue()) ||
                (components.length > 0 && components[0] instanceof JTextField &&
                ((JTextField) components[0]).getText().equals("∞")))
                expirationDateString = "9999-12-31+01:00";
            else {
                // Subtracting one day counts today as the first valid day: 1 gives today's date,
                // and 7 gives the date six days from now. The cast relies on the spinner model
                // holding Integer values.
                ZonedDateTime expirationDate = ZonedDateTime.now().plusDays((int) spDuration.getValue() - 1);
                // ISO_DATE on a ZonedDateTime yields the date followed by the zone offset, such as
                // "+01:00", which LocalDate.parse with the same formatter accepts again further
                // down.
                expirationDateString = expirationDate.format(DateTimeFormatter.ISO_DATE);
            }

            while (true) { // Wiederholung, falls die Versichertenkarte nicht gesteckt ist
                // The institution names are fetched again on each retry, so changes made meanwhile
                // in the settings are picked up.
                ArrayList<String> institutions = new ArrayList<>(Mapping2.getAuthorInstitutionNames());

                // Without any author institution nothing can be requested: the user may open the
                // settings and the author mapping is reloaded, but in every branch the handler
                // returns before the dispose at the end, so the dialog stays open.
                if (institutions.isEmpty()) {
                    String choice = EvaJnaDialog.getInstance(evaClient).showDialog(
                            AdhocDialog.this,
                            null,
                            "Elektronische Patientenakte",
                            "Institution anlegen",
                            "<html>Um die Zugriffsberechtigung auf die ePA " + Constants.PATIENT_GENITIV + " anfordern zu können,<br>" +
                            "müssen Sie in den Einstellungen zunächst einen Autor anlegen.<br><br>Möchten Sie " +
                            "die Einstellungen jetzt öffnen?</html>",
                            "2",
                            true,
                            "");

                    if (choice.equals("2")) {
                        EPAParameterDialog.showOptionsDialog(evaClient, evaClient.getMainFrame(), evaClient.getIconImages(), 1, epaPanel.getDocumentsOverviewPanel());
                        Mapping2.reloadAuthorMapping();

                        if (Mapping2.getAuthorMap().isEmpty())
                            return;
                    }

                    return;
                }

                String institution;

                // A single institution is used directly; with several, the user picks from a list
                // and a negative index means the choice was cancelled.
                if (institutions.size() == 1)
                    institution = institutions.iterator().next();
                else {
                    int choice = EvaListDialog.getInstance(evaClient).showDialog(
                            AdhocDialog.this,
                            null,
                            "Elektronische Patientenakte",
                            "Bitte wählen Sie die Institution aus, die die Zugriffsberechtigung erhalten soll:",
                            false,
                            false,
                            "",
                            institutions.size(),
                            0,
                            institutions);

                    if (choice < 0)
                        return; // Abbrechen

                    institution = institutions.get(choice);
                }

                // The worker's return value is always null; its outcome is published only as a
                // "RESULT" property change, once per run, whether it is a card-lookup failure, a
                // missing card for this patient or the authorization result.
                SwingWorker swingWorker = new SwingWorker() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        Result result = TIUtils.getCardHandles(Constants.CardType.EGK);

                        if (!result.isSuccess()) {
                            firePropertyChange("RESULT", null, result);
                            return null;
                        }

                        // The card lookup's result is cast to a map of card handles; a handle for
                        // the current patient must be found under PATIENT_INSURANT_ID.
                        HashMap<String, String> egkHandles = (HashMap<String, String>) result.getResult();

                        // Another card may be inserted, so the absence of the current patient's
                        // key is reported as a separate "eGK fehlt" result.
                        if (!egkHandles.containsKey(Constants.PATIENT_INSURANT_ID)) {
                            firePropertyChange("RESULT", null, new Result("eGK fehlt"));
                            return null;
                        }

                        LinkedList<String> normalCategories = new LinkedList<>();
                        LinkedList<String> extendedCategories = new LinkedList<>();

                        // The else-if gives Normal priority if both boxes were selected, so each
                        // category code goes into at most one list; the mouse listener already
                        // keeps the two levels exclusive.
                        for (int row = 0; row < tbmPermission.getRowCount(); row++) {
                            DocumentCategory category = (DocumentCategory) tbmPermission.getValueAt(row, 0);

                            if (category.getChkNormal().isSelected())
                                normalCategories.add(category.getMappingCode().getCode());
                            else if (category.getChkExtended().isSelected())
                                extendedCategories.add(category.getMappingCode().getCode());
                        }

                        result = TIUtils.requestFacilityAuthorization(
                                egkHandles.get(Constants.PATIENT_INSURANT_ID),
                                institution,
                                expirationDateString,
                                String.join("\u001f", normalCategories),
                                String.join("\u001f", extendedCategories));
                        firePropertyChange("RESULT", null, result);
                        return null;
                    }
                };

                ProgressDialog dialog = new ProgressDialog(evaClient, swingWorker, AdhocDialog.this, null, false, null,
                        true, "Elektronische Patientenakte", "Zugriffsberechtigung wird angefordert", "<html>Bitte " +
                        "fordern Sie " + Constants.PATIENT_AKKUSATIV + " auf, die Angaben<br>am Kartenterminal zu bestätigen." +
                        "</html>");
                // A null result is treated as a cancel by the user, since the worker publishes a
                // Result in every other case.
                Result result = (Result) dialog.showDialog();

                if (result == null) // Abbruch durch Benutzer
                    break;
                else if (!result.isSuccess()) {
                    result.showErrorMessage(evaClient, AdhocDialog.this);
                    // After an error message the dialog still counts as successful when the result
                    // is only a warning.
                    success = result.isWarning();
                    break;
                } else if (!result.getResult().toString().isEmpty()) { // Versichertenkarte nicht gesteckt?
                    // A successful call with a non-empty result string is taken to mean the card
                    // is not inserted; "2" repeats the whole request, while any other answer
                    // returns and leaves the dialog open.
                    String choice = EvaJnaDialog.getInstance(evaClient).showDialog(
                            AdhocDialog.this,
                            null,
                            "Elektronische Patientenakte",
                            "Versichertenkarte nicht gesteckt",
                            "<html>Die Versichertenkarte " + Constants.PATIENT_GENITIV + " ist nicht gesteckt.<br>Möchten Sie die " +
                            "Berechtigung erneut anfordern?</html>",
                            "2",
                            true,
                            "");

                    if (!choice.equals("2"))
                        return;
                } else {
                    success = true;
                    // The expiry date is kept in the global Constants field, dropping the offset
                    // suffix when parsing.
                    Constants.AUTHORIZATION_EXPIRATION_DATE = LocalDate.parse(expirationDateString, DateTimeFormatter.ISO_DATE);

                    try {
                        // Writes the expiry date into the ^EPA global under "authorization", the
                        // patient's insurant ID and "expiration date". Quotation marks in the ID
                        // are escaped so the command string stays well-formed, and the date is
                        // turned into a horolog value from the epoch milliseconds of its start of
                        // day in the system time zone.
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                                "S ^EPA(\"authorization\"," + "\"" + MumpsHelper.escapeQuotationMarks(Constants.PATIENT_INSURANT_ID) + "\",\"expiration date\")=\"" +
                                MumpsHelper.getHorolog(LocalDate.parse(expirationDateString, DateTimeFormatter.ISO_DATE)
                                        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()) + "\"");
                    } catch (MumpsExecuteException | RemoteException ex) {
                        // A failed write is only logged: the request already succeeded, so success
                        // stays true and the dialog still closes.
                        evaClient.getLogger().log(Level.WARNING, "Ablauf der Zugriffsberechtigung konnte nicht gespeichert werden", ex);
                    }

                    break;
                }
            }

            // Reached after a user cancel, an error or a success; the early returns above skip
            // this call.
            AdhocDialog.this.dispose();
        }
    }

    /**
     * True only after a confirmed skip, a successful request, or a failed request whose result is
     * a warning; closing or cancelling leaves it false.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Action um diesen Dialog zu verwerfen.
     */
    private class CancelAction extends AbstractActions.AbstractCancelAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Closes the dialog without touching success, so it stays false unless an earlier step
            // set it.
            AdhocDialog.this.dispose();
        }
    }

    /**
     * Label mit vorformatierter Einstellung für die Gültigkeitsdauer der Berechtigung.
     */
    private class DurationLabel extends JLabel {
        /**
         * Erzeugt ein neues {@link DurationLabel}
         *
         * @param text Label-Text
         * @param days Anzahl der Gültigkeitstage
         */
        public DurationLabel(String text, int days) {
            // HTML blue underlined text makes the label look like a link; the hand cursor below
            // reinforces that.
            super("<html><font color='#0000ee'><u>" + text + "</u></font></html>");

            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // A negative day count stands for permanent access: the spinner is set to 0,
                    // below the model's minimum of 1, and its editor shows "∞", both of which
                    // OkAction checks.
                    if (days < 0) { // Dauerhaft
                        spDuration.setValue(0);
                        // The text is set after setValue so that the editor update for the value 0
                        // does not replace the "∞".
                        Component[] components = spDuration.getEditor().getComponents();

                        if (components.length > 0 && components[0] instanceof JTextField)
                            ((JTextField) components[0]).setText("∞");
                    } else
                        spDuration.setValue(days);
                }
            });
        }
    }

    /**
     * Bildet eine Dokumentenkategorie und deren Berechtigungsstufe bei der Anfrage der Zugriffsberechtigung ab.
     */
    private static class DocumentCategory {
        /**
         * Mapping code of the category; its display name is shown in column 0 and its code is sent
         * in the request.
         */
        private final Mapping2Code mappingCode;
        /**
         * The two checkboxes are the only place the chosen level is stored; the renderer paints
         * them directly and the worker reads them when building the request.
         */
        private final JCheckBox chkNormal = new JCheckBox();
        private final JCheckBox chkExtended = new JCheckBox();

        /**
         * Centring the checkboxes places them in the middle of their table cells when rendered.
         */
        public DocumentCategory(Mapping2Code mappingCode) {
            this.mappingCode = mappingCode;
            chkNormal.setHorizontalAlignment(SwingConstants.CENTER);
            chkExtended.setHorizontalAlignment(SwingConstants.CENTER);
        }

        public Mapping2Code getMappingCode() {
            return mappingCode;
        }

        public JCheckBox getChkNormal() {
            return chkNormal;
        }

        public JCheckBox getChkExtended() {
            return chkExtended;
        }
    }
}
