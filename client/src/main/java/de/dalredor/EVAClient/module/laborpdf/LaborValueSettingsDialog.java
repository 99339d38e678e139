package de.dalredor.EVAClient.module.laborpdf;

import com.jidesoft.grid.JideCellEditorAdapter;
import com.jidesoft.grid.JideTable;
import com.jidesoft.swing.JideLabel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.awsst.util.Misc;
import de.dalredor.EVAClient.module.epa2.gui.component.UneditableTableModel;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.EPADocument;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Dialog, mit dem der User festlegt, welche Laborwerte stigmatisierend oder genomdiagnostisch sind.
 */
public class LaborValueSettingsDialog extends JDialog {
    private static final Preferences preferences = Preferences.userRoot().node("/de/dalredor/EVAClient/Labor/ePA");
    private final JideLabel lbIntroduction = new JideLabel();
    private final UneditableTableModel tbmSettings = new UneditableTableModel(new String[]{"Laborwert", "", ""}, 0);
    private final JideTable tbSettings = new JideTable(tbmSettings);
    private final JScrollPane scrSettings = new JScrollPane(tbSettings);
    private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
    private final JButton btOk = new JButton("Bestätigen", Icons.getSmallImageIcon("actions", "dialog-ok"));
    private final EVAClientInterface evaClient;
    private final HashMap<String, LaborValueSetting> missingSettings;
    private final boolean callFromLDT;

    private boolean showDialog = true;
    private boolean updatedValues;

    /**
     * Der parentComponent ist optional; fehlt er, wird der Dialog relativ zum Hauptfenster angezeigt.
     *
     * @param evaClient
     * @param parentComponent
     * @param missingSettings
     * @param callFromLDT     true, wenn der Dialog nach einem LDT-Import aufgerufen wird,
     *                        false beim Upload
     */
    public LaborValueSettingsDialog(EVAClientInterface evaClient, JComponent parentComponent, HashMap<String, LaborValueSetting> missingSettings, boolean callFromLDT) {
        // The dialog is modal, so setVisible(true) blocks until dispose(). After the constructor
        // returns, hasUpdatedValues() holds the final result.
        super(evaClient.getMainFrame(), "Labordaten einstellen", true);
        this.evaClient = evaClient;
        this.missingSettings = missingSettings;
        this.callFromLDT = callFromLDT;

        initComponents();

        // Das Schließen per "x" wird im WindowListener behandelt, der ggf. nachfragt
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Dialog relativ zu dem übergebenen Parentcomponent zentriert zeichnen
        // oder, falls dieses nicht bekannt ist, zum Rahmen des EVAClients
        setLocationRelativeTo(parentComponent != null ? parentComponent : evaClient.getMainFrame());

        // showDialog is false only when loading from LABORPRM failed. In that case
        // initComponents() returned early and the empty dialog is disposed without being shown.
        if (showDialog) {
            setVisible(true);
        } else {
            dispose();
        }
    }

    private void initComponents() {
        // Fehler beim Laden des Einstellungstexts protokollieren und ggf. nicht den Dialog anzeigen
        if (!loadLaborValueMetadata()) {
            return;
        }

        setLayout(new GridBagLayout());

        //<editor-fold defaultstate="collapsed" desc="Beschriftungen anzeigen">
        lbIntroduction.setText("<html>Stellen Sie mittels der folgenden Tabelle ein, welche der " + (callFromLDT ? "soeben importierten Laborwerte" : "Laborwerte in den hochzuladenden Dokumenten") + " stigmatisierend oder genomdiagnostisch sind.<br><br>" +
                "Laborwerte, die einmal eingestellt wurden, werden bei späteren " + (callFromLDT ? "Importen" : "Uploads") +
                " nicht mehr angezeigt. Sie können sie bei Bedarf jederzeit unter <b>==> LABPRM &rarr; 1. Eingabe Korrektur / Untersuchung</b> anpassen.</html>");
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Konstanten initialisieren">
        Dimension defaultSize = new Dimension((int) (650 * evaClient.getFontSizeFactor()), (int) (600 * evaClient.getFontSizeFactor()));

        // in der Regsitry gespeicherte Größe konnte nicht geladen werden -> Standard zurückgeben
        String dialogSize = preferences.get("labor_value_settings_dialog_size", defaultSize.getWidth() + ";" + defaultSize.getHeight());
        // With a font size factor of 1.25 this gives 812 x 750 (812.5 is truncated).
        int preferredWidth = (int) (650 * evaClient.getFontSizeFactor());
        int preferredHeight = (int) (600 * evaClient.getFontSizeFactor());

        // Only two integers of 2 to 4 digits separated by ';' are accepted, for example "812;750".
        // The default built at line 447 prints doubles ("650.0;600.0"), so it never matches, and
        // the font-scaled size from lines 448-449 is kept.
        if (dialogSize.matches("\\d{2,4};\\d{2,4}")) {
            // Breite und Höhe aus den in der Registry gespeicherten Größen übernehmen
            String[] splitted = dialogSize.split(";", 2);
            preferredWidth = Integer.parseInt(splitted[0]);
            preferredHeight = Integer.parseInt(splitted[1]);
        }

        setPreferredSize(new Dimension(preferredWidth, preferredHeight));

        final int SMALL_GAP = (int) (5 * evaClient.getFontSizeFactor());
        final int MEDIUM_GAP = (int) (8 * evaClient.getFontSizeFactor());
        final int LARGE_GAP = (int) (12 * evaClient.getFontSizeFactor());
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Tabelle anzeigen">
        // Breitesten Anzeigetext der Laborwerte ermitteln
        JLabel lbDefault = new JLabel();
        lbDefault.setText(missingSettings.values().stream().map(LaborValueSetting::getDisplayString)
                .max((a, b) -> Integer.compare(Misc.calculateStringBoundaries(lbDefault, a).width,
                        Misc.calculateStringBoundaries(lbDefault, b).width)).get());

        // Zeilenhöhe soll vergrößert werden, damit in den Zellen längere Texte Platz finden
        tbSettings.setRowHeight((int) (tbSettings.getRowHeight() * 1.7 * evaClient.getFontSizeFactor()));
        tbSettings.getTableHeader().setReorderingAllowed(false);

        // Alternierender DefaultTableCellRenderer - graue und weiße Zeilen alternierend einfügen
        // zudem Laborwerte-Klasse anzeigen
        tbSettings.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            private final Color colorAlternating = new Color(242, 242, 242);

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // Each cell in a row holds the same LaborValueSetting object (see line 553), so
                // the cast holds in every column. The column only selects which aspect is drawn.
                LaborValueSetting setting = (LaborValueSetting) value;

                switch (column) {
                    case 0:
                        setText(setting.getDisplayString());
                        setToolTipText(setting.getDisplayString());
                        // Even view rows are white, and odd rows are light grey.
                        setBackground((row % 2 == 0) ? Color.WHITE : colorAlternating);
                        break;
                    case 1: {
                        // A new panel and checkbox are built on every paint. The checkbox is only
                        // drawn and never gets events. Toggling happens in the mouse listener
                        // below.
                        JPanel panel = new JPanel(new GridBagLayout());
                        panel.setBackground((row % 2 == 0) ? Color.WHITE : colorAlternating);
                        JCheckBox checkBox = new JCheckBox("Stigmatisierend", setting.isStigma());
                        GridBagConstraints gbc = util.Misc.createGBC(0, 0, -1, new Insets(0, MEDIUM_GAP, 0, MEDIUM_GAP));
                        gbc.anchor = GridBagConstraints.WEST;
                        panel.add(checkBox, gbc);
                        return panel;
                    }
                    case 2: {
                        JPanel panel = new JPanel(new GridBagLayout());
                        panel.setBackground((row % 2 == 0) ? Color.WHITE : colorAlternating);
                        JCheckBox checkBox = new JCheckBox("Genomdiagnostisch", setting.isGenome());
                        GridBagConstraints gbc = util.Misc.createGBC(0, 0, -1, new Insets(0, MEDIUM_GAP, 0, MEDIUM_GAP));
                        gbc.anchor = GridBagConstraints.WEST;
                        panel.add(checkBox, gbc);
                        return panel;
                    }
                }

                return this;
            }
        });

        // Bei nicht editierbaren Tabellen muss man den Button selber reagieren lassen!
        tbSettings.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = tbSettings.rowAtPoint(e.getPoint());
                int column = tbSettings.columnAtPoint(e.getPoint());

                if (row == -1 || column == -1) {
                    return;
                }

                row = tbSettings.convertRowIndexToModel(row);
                column = tbSettings.convertRowIndexToModel(column);
                LaborValueSetting setting = (LaborValueSetting) tbmSettings.getValueAt(row, column);

                // A click toggles the flag on the shared object, and the cell update triggers a
                // repaint. Clicks in column 0 change nothing.
                if (column == 1) {
                    setting.setStigma(!setting.isStigma());
                    tbmSettings.fireTableCellUpdated(row, column);
                } else if (column == 2) {
                    setting.setGenome(!setting.isGenome());
                    tbmSettings.fireTableCellUpdated(row, column);
                }
            }
        });

        // Die Checkboxen in der Tabelle werden nur gezeichnet, weshalb die Bearbeitung der
        // Zelle nie beginnen können soll
        tbSettings.addCellEditorListener(new JideCellEditorAdapter() {
            @Override
            public boolean editingStarting(ChangeEvent e) {
                // Returning false vetoes every edit, so the drawn checkbox is never replaced by an
                // editor component.
                return false;
            }
        });

        scrSettings.getVerticalScrollBar().setUnitIncrement(16);

        // Tabelle befüllen, die Werte selbst waren dazu ja bereits aufbereitet
        missingSettings.keySet().stream().sorted((a, b) -> a.toLowerCase().compareTo(b.toLowerCase()))
                .forEach(name -> tbmSettings.addRow(new Object[]{missingSettings.get(name), missingSettings.get(name), missingSettings.get(name)}));

        // breitesten Eintrag in einer Spalte suchen, damit diese auch groß genug ist
        TableColumnModel columnModel = tbSettings.getColumnModel();
        for (int column = 0; column < tbSettings.getColumnCount(); column++) {
            double width = tbSettings.getTableHeader().getHeaderRect(column).getWidth();

            for (int row = 0; row < tbSettings.getRowCount(); row++) {
                TableCellRenderer renderer = tbSettings.getCellRenderer(row, column);
                Component comp = tbSettings.prepareRenderer(renderer, row, column);
                // The width gets 1 pixel of slack and never drops below the header width.
                width = Math.max(comp.getPreferredSize().width + 1, width);
            }

            // Every column is at least 100 pixels wide.
            columnModel.getColumn(column).setPreferredWidth(Math.max((int) width, 100));
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Elemente hinzufügen">
        add(lbIntroduction, util.Misc.createGBC(0, 0, -1, new Insets(MEDIUM_GAP, MEDIUM_GAP, LARGE_GAP, MEDIUM_GAP)));
        add(scrSettings, util.Misc.createGBC(0, 1, -1, -1, new Insets(0, MEDIUM_GAP, LARGE_GAP, MEDIUM_GAP)));

        JPanel plButtons = new JPanel(new GridBagLayout());
        plButtons.add(new JPanel(), util.Misc.createGBC(0, 0, -1));
        plButtons.add(btOk, util.Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, SMALL_GAP)));
        plButtons.add(btCancel, util.Misc.createGBC(2, 0, 1));

        add(plButtons, util.Misc.createGBC(0, 2, -1, new Insets(0, MEDIUM_GAP, MEDIUM_GAP, MEDIUM_GAP)));

        pack();

        // Der Dialog soll eine Mindestgröße haben, die zwar nicht bei jedem Start genutzt wird, aber die Tabelle
        // wenigstens größenstabil macht
        setMinimumSize(new Dimension((int) (defaultSize.getWidth() * 0.8), (int) (defaultSize.getHeight() * 0.6)));
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Funktionalität und Layout">
        util.Misc.setFocusOrder(this, new JComponent[]{btOk, btCancel});
        util.Misc.addArrowKeyListener(new JComponent[]{btOk, btCancel});
        util.Misc.setMoveDefaultButton(this, null, new JComponent[]{btOk, btCancel});
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeWindow");
        rootPane.getActionMap().put("closeWindow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Escape goes through WINDOW_CLOSING, so it gets the same discard prompt as the
                // close button.
                dispatchEvent(new WindowEvent(LaborValueSettingsDialog.this, WindowEvent.WINDOW_CLOSING));
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The prompt appears only if at least one value is checked. With everything
                // unchecked, the dialog closes silently.
                if (missingSettings.values().stream().anyMatch(m -> m.isStigma() || m.isGenome())) {
                    // Daten drohten, verloren zu gehen
                    String choice = EvaJnaDialog.getInstance(evaClient).showDialog(LaborValueSettingsDialog.this, null, "Laborwerte einstellen",
                            "Ungespeicherte Änderungen", "Möchten Sie Ihre Änderungen wirklich verwerfen?", "1", true, "");

                    // Only the answer "2" continues to dispose(). Any other answer keeps the
                    // dialog open.
                    if (!choice.equals("2")) {
                        return;
                    }
                }

                dispose();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // Dialoggröße in der Registry speichern, damit nächstes Mal exakt die gleichen Abmaße genutzt werden
                preferences.put("labor_value_settings_dialog_size", LaborValueSettingsDialog.this.getWidth() + ";" + LaborValueSettingsDialog.this.getHeight());

                try {
                    // Bei nicht vorhandenen Berechtigungen etc. -> Abbruch
                    // Der Fehler wird nur auf Level FINE protokolliert
                    preferences.flush();
                } catch (BackingStoreException ex) {
                    evaClient.getLogger().log(Level.FINE, "Registryeinträge konnten nicht geschrieben werden", ex);
                }
            }
        });
        //</editor-fold>

        btOk.setMnemonic('B');
        btCancel.setMnemonic('C');

        //<editor-fold defaultstate="collapsed" desc="Actions">
        btOk.addActionListener(e -> {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Elemente deaktivieren, damit während der Speicherung keine Eingaben zu verlorener Information führen
            util.Misc.getAllJComponentsRecursively(LaborValueSettingsDialog.this).forEach(component -> component.setEnabled(false));

            Globals globals = new Globals("LABORPRM", new String[]{});
            missingSettings.values().forEach(setting -> {
                // Both flags are written for every setting, so unchecked values are stored
                // explicitly as "N".
                globals.addGlobal(EPADocument.createGlobal(setting.isStigma() ? "J" : "N", new String[]{"isStigmatizing", setting.getEvaName()}));
                globals.addGlobal(EPADocument.createGlobal(setting.isGenome() ? "J" : "N", new String[]{"isGenomeTest", setting.getEvaName()}));
            });

            try {
                evaClient.getEVAConnector().setGlobals(evaClient.getUCI(), globals);
                // This is set only if the write succeeded. After an error the dialog still closes,
                // and hasUpdatedValues() stays false.
                updatedValues = true;
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(Level.WARNING, "Laborwerteinstellungen konnten nicht gespeichert werden", ex);
                setCursor(Cursor.getDefaultCursor());
                EvaOkDialog.getInstance(evaClient).showDialog(LaborValueSettingsDialog.this, null, 2, "Datenbankfehler",
                        "Laborwerteinstellungen konnten nicht gespeichert werden",
                        "<html>Aufgrund eines Datenbankfehlers konnten die Laborwerte nicht gespeichert werden.<br>" +
                                "Bitte versuchen Sie es später erneut.</html>");
            }

            // Calling dispose() directly skips windowClosing, so the discard prompt never appears
            // after OK.
            dispose();
        });

        // Cancel follows the same path as the window's close button and Escape, including the
        // prompt.
        btCancel.addActionListener(e -> dispatchEvent(new WindowEvent(LaborValueSettingsDialog.this, WindowEvent.WINDOW_CLOSING)));
        //</editor-fold>

        tbSettings.requestFocusInWindow();
    }

    /**
     * Liest Kurz- und Langbezeichnungen der Laborwerte aus LABORPRM in die Objekte ein.
     * @return ob die Daten vollständig erfolgreich geladen werden konnten und der Dialog sinnvoll ist
     */
    private boolean loadLaborValueMetadata() {
        try {
            // Short names (KBEZ) and long descriptions (LBEZ) are read as two separate global
            // maps, both keyed by the database name.
            GlobalMap gmNames = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "LABORPRM", 1, new String[]{"KBEZ"}).getGlobalMap();
            GlobalMap gmDescriptions = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "LABORPRM", 1, new String[]{"LBEZ"}).getGlobalMap();

            missingSettings.values().forEach(setting -> {
                if (gmNames.getGlobalMap().containsKey(setting.getEvaName())) {
                    // Every setting gets a non-null name here, either from KBEZ or falling back to
                    // the database name. getDisplayString() relies on this.
                    setting.setName(gmNames.getGlobalMap().get(setting.getEvaName()).getValue().getValue());
                } else {
                    setting.setName(setting.getEvaName());
                }

                // Without an LBEZ entry the description stays "", and the display text is then
                // just the name.
                if (gmDescriptions.getGlobalMap().containsKey(setting.getEvaName())) {
                    setting.setDescription(gmDescriptions.getGlobalMap().get(setting.getEvaName()).getValue().getValue());
                }
            });
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "Laboreinstellungen konnten nicht geladen werden", ex);
            // Any read error suppresses the whole dialog rather than showing it with incomplete
            // names.
            showDialog = false;
            return false;
        }

        return true;
    }

    /**
     * Gibt an, ob die Einstellungen in diesem Dialog gespeichert wurden.
     *
     * @return true, wenn die Einstellungen gespeichert wurden
     */
    public boolean hasUpdatedValues() {
        return updatedValues;
    }

    /**
     * Datenklasse, um die Einstellungen für Laborwerte komfortabel als JTable zu nutzen
     */
    public static class LaborValueSetting {
        /**
         * Name gemäß der E4-Datenbank
         */
        private final String evaName;

        /**
         * Name des Laborwerts, wie er in den E4-Stammdaten steht (»KBEZ« in LABORPRM)
         */
        private String name;

        /**
         * Ausführliche Bezeichnung (»LBEZ« in LABORPRM)
         */
        private String description = "";

        /**
         * Laborwert ist stigmatisierend
         */
        private boolean stigma;

        /**
         * Laborbestimmung ist für Genomdiagnostik
         */
        private boolean genome;

        public LaborValueSetting(String evaName) {
            this.evaName = evaName;
        }

        public String getEvaName() {
            return evaName;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public boolean isStigma() {
            return stigma;
        }

        public void setStigma(boolean stigma) {
            this.stigma = stigma;
        }

        public boolean isGenome() {
            return genome;
        }

        public void setGenome(boolean genome) {
            this.genome = genome;
        }

        /**
         * Liefert den Anzeigetext für den Laborwert, in der Form »<i>Beschreibung</i> (<i>Name</i>)«
         *
         * @return Anzeigetext des Laborwerts
         */
        public String getDisplayString() {
            // For a description "Ferritin" and a name "FER" this gives "Ferritin (FER)". If either
            // part is empty, the other is shown alone without parentheses. The name must be set
            // first.
            return name.isEmpty() || description.isEmpty() ? description + name : description + " (" + name + ")";
        }
    }
}
