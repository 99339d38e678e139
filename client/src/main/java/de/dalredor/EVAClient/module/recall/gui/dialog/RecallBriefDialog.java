/*
 * Modal Swing dialog that shows the letter list from BriefListTable and exports it to a CSV file.
 * The CSV button or Enter runs outputToCSV, which asks for a target file and writes the first four
 * columns with a header. When a server setting read through the EVA connector is "1", it then
 * files a letter contact for each ticked row of AllPatientsTable through saveInKarte. Cancel or
 * Escape only disposes, and because the dialog is built and shown inside the constructor, the
 * constructor returns after it closes.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import com.jidesoft.grid.CsvTableUtils;
import com.jidesoft.grid.ValueConverter;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.table.AllPatientsTable;
import de.dalredor.EVAClient.module.recall.table.BriefListTable;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

public class RecallBriefDialog extends JDialog implements ActionListener {
    /**
     * Reset to the user's home directory at the start of each export and then set to the folder
     * the user picked, so the picked folder is not the start of the next export.
     */
    protected String lastDirectory = ".";

    /**
     * Static, so these panels are shared by all instances and replaced each time a dialog is
     * built.
     */
    public static JPanel bfmainPanel;
    public static JPanel bfbuttonPanel;
    BriefListTable brieflistTable;
    private static JideButton bfCSVButton;
    private static JideButton bfCancelButton;
    private final Component parent;

    public RecallBriefDialog(Component parent) {
        this.parent = parent;
        this.setTitle("BriefKopf als CSV-Export");
        initComponents();
    }

    private void initComponents() {
        bfmainPanel = new JPanel(new BorderLayout());
        bfmainPanel.setBackground(Color.WHITE);
        bfbuttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bfbuttonPanel.setBackground(Color.WHITE);
        bfCSVButton = createJideButton("CSV", Constants.CSV_ICON);
        bfCSVButton.setFont(Constants.FONT_14);
        bfCSVButton.setToolTipText("ENTER");
        bfCancelButton = createJideButton("Abbrechen", Icons.getImageIcon("16", "actions",
                "dialog-cancel"));
        bfCancelButton.setFont(Constants.FONT_14);
        bfCancelButton.setToolTipText("ESC");
        // The table is created before its static scroll pane BriefListTable.bscroll is placed into
        // the dialog below.
        brieflistTable = new BriefListTable();

        bfbuttonPanel.add(bfCSVButton);
        bfbuttonPanel.add(bfCancelButton);
        bfmainPanel.add(BriefListTable.bscroll, BorderLayout.CENTER);
        bfmainPanel.add(bfbuttonPanel, BorderLayout.PAGE_END);
        this.add(bfmainPanel);
        bfmainPanel.setPreferredSize(new Dimension(900, 450));

        if (Recall.evaClient.getIconImages() != null) {
            this.setIconImages(Recall.evaClient.getIconImages());
        }
        
        JRootPane root = this.getRootPane();

        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "ESCAPE");

        // Escape and Enter are bound at window level to clicks on the cancel and CSV buttons, so
        // both keys follow the same path through actionPerformed.
        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                bfCancelButton.doClick();
            }
        });

        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                "ENTER");

        root.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                bfCSVButton.doClick();
            }
        }
        );

        this.setModal(true);
        this.pack();
        this.setLocationRelativeTo(parent);
        this.setResizable(true);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setVisible(true);
    }

    /**
     * Each button made here registers this dialog as its listener, which is how actionPerformed
     * receives both button clicks.
     */
    private JideButton createJideButton(String name, Icon icon) {
        JideButton button = new JideButton(name, icon);
        button.setBackground(Color.WHITE);
        button.setForeground(Color.BLACK);
        button.setMargin(new Insets(8, 3, 8, 7));
        button.setHorizontalAlignment(JideButton.LEFT);
        button.addActionListener(this);

        return button;
    }

    private void outputToCSV() {
        lastDirectory = System.getProperty("user.home");
        final JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Angezeigte Tabelle als CSV-Datei exportieren");
        // The chooser opens in the Desktop folder under the user's home directory.
        chooser.setCurrentDirectory(new File(lastDirectory + "/Desktop"));

        FileNameExtensionFilter filter = new FileNameExtensionFilter("CSV Dateien", "csv");
        chooser.setFileFilter(filter);
        int result = chooser.showDialog(Recall.evaClient.getMainFrame(), "Exportieren");

        if (result == JFileChooser.APPROVE_OPTION) {
            lastDirectory = chooser.getCurrentDirectory().getAbsolutePath();
            // Each cell value is cast to String, so every exported cell must hold a String or
            // null; any other type raises ClassCastException here.
            ValueConverter convert = new ValueConverter() {
                String result;

                public Object convert(JTable table, Object value, int row, int col) {
                    result = (String) value;
                    return result;
                }
            };

            CsvTableUtils.CsvTableExportConfig config = new CsvTableUtils.CsvTableExportConfig();
            config.setCellValueConverter(convert);
            // Only the first four columns of BriefListTable.blistTable are written, with the
            // header row.
            config.setNumOfColumns(4);
            config.setHeaderIncluded(true);

            try {
                String fileName = chooser.getSelectedFile().toString();
                // Appends the extension when ".csv" appears nowhere in the name: "liste" becomes
                // "liste.csv", while "liste.csv" is kept as is.
                if (!fileName.contains(".csv")) {
                    fileName = fileName + ".csv";
                }
                File csvfile = new File(fileName);
                boolean autoAblage = false;
                // The server's reply to this command is compared with "1"; only then are ticked
                // patients filed after a successful export.
                autoAblage = Recall.evaClient.getEVAConnector().executeCommand(Recall.evaClient.getUCI(),
                        "W $G(^PRM(\"RECALL\",\"autoCSVAblage\"))").equals("1");
                System.out.println(autoAblage);
                // For an existing file the user is asked first; only the answer "2" overwrites it
                // and goes on to filing, and any other answer writes nothing and skips filing.
                if (csvfile.exists()) {
                    String answer = JnaDialog.getInstance(Recall.evaClient).showDialog(
                            Recall.evaClient.getMainFrame(), null, "Datei bereits vorhanden", null, "<html>Der Dateiname ist bereits vergeben.<br>Möchten Sie die Datei überschreiben?.<br></html>",
                            "2", false, null);

                    if (answer.equals("2")) {
                        CsvTableUtils.export(BriefListTable.blistTable, fileName, config);
                        if (autoAblage) {
                            saveInKarte();
                        }
                    }
                } else {
                    CsvTableUtils.export(BriefListTable.blistTable, fileName, config);
                    if (autoAblage) {
                        saveInKarte();
                    }
                }
            } catch (IOException ex) {
                // RemoteException is a subclass of IOException, so a failed setting lookup also
                // lands here; that lookup runs before any export, so in that case nothing is
                // written or filed.
                Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            } catch (MumpsExecuteException ex) {
                Recall.evaClient.getLogger().log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Walks every row of AllPatientsTable and acts only on rows whose column 0 holds Boolean true.
     * For such a row it reads the ids from columns 2 and 3 and the contact count from column 11,
     * writes today's date as dd.MM.yyyy to column 10, the count plus one to column 11 and "Brief
     * gesendet" to column 12, and stores these through DBHandler.Status. Example: a count of "2"
     * becomes 3 and is passed on as "3".
     */
    private void saveInKarte() {
        for (int row = 0; row < AllPatientsTable.getTableModel().getRowCount(); row++) {
            Object value = AllPatientsTable.getTableModel().getValueAt(row, 0);
            if (value instanceof Boolean && value.equals(true)) {
                String eid = AllPatientsTable.getTableModel().getValueAt(row, 2).toString();
                String pid = AllPatientsTable.getTableModel().getValueAt(row, 3).toString();
                String val = AllPatientsTable.getTableModel().getValueAt(row, 11).toString();
                // Column 11 must hold integer text; anything else throws NumberFormatException,
                // which is not caught here and ends the loop.
                int kontakversuche = Integer.parseInt(val);
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
                Calendar todayStart = Calendar.getInstance();
                sdf.format(todayStart.getTime());
                String emailvalue = "Brief gesendet";
                AllPatientsTable.getTableModel().setValueAt(sdf.format(todayStart.getTime()), row, 10);
                AllPatientsTable.getTableModel().setValueAt(kontakversuche + 1, row, 11);
                AllPatientsTable.getTableModel().setValueAt(emailvalue, row, 12);

                String kt = String.valueOf(kontakversuche + 1);
                // Read back from column 12 right after it was set, so st is "Brief gesendet".
                String st = (String) AllPatientsTable.getTableModel().getValueAt(row, 12);

                // The date is passed in horolog form, taken from the same Calendar as the
                // displayed date.
                DBHandler.Status(pid, eid, MumpsHelper.getHorolog(todayStart), kt, st);

                // One server command runs ablageKontakt^RECALL with the patient id, the entry id,
                // "Brief" and the documentation abbreviation, each with its quotes escaped, and
                // then sets an entry under ^XKO keyed by getEIO and getEvaRandomID.
                String anweisung = "D ablageKontakt^RECALL(\""
                        + MumpsHelper.escapeQuotationMarks(pid) + "\",\"" + MumpsHelper.escapeQuotationMarks(eid) + "\",\"Brief\",\"" + MumpsHelper.escapeQuotationMarks(Recall.evaClient.getDokumentationsKuerzel())
                        + "\") S ^XKO(\"K\",\"" + Recall.evaClient.getEIO() + "\",\"XKOPF_" + Recall.evaClient.getEvaRandomID() + "\")=\"" + Recall.evaClient.getEvaRandomID() + "\"";
                try {
                    Recall.evaClient.getEVAConnector().executeCommand(Recall.evaClient.getUCI(), anweisung);
                } catch (RemoteException | MumpsExecuteException ex) {
                    Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                }

                // Sent once per ticked row, also after a failed command.
                Recall.evaClient.sendEVATerminalCode("X");
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The dialog is disposed after outputToCSV even when the chooser was cancelled or the
        // export failed.
        if (e.getSource().equals(bfCSVButton)) {
            outputToCSV();
            this.dispose();
        } else if (e.getSource().equals(bfCancelButton)) {
            this.dispose();
        }
    }

}
