/*
 * Shows a modal address book of referring physicians read from the UA global. Depending on the
 * mode passed to initComponents, the user either picks KIM recipients or maintains entries.
 * readUAEntries loads the entries into listUArzt, which backs an AdressbuchTableModel shown in a
 * JXTable; filtering and reloading swap in new table models, and every row lookup goes through the
 * model currently set on the table. Selected rows are turned into KIM addresses by directory
 * searches through VZDSuchDialog, and found addresses are added to the To or Cc recipient pane.
 * Database reads and writes go through KIM.evaConnector and report "SUCCESS" or an
 * "ERROR&&"-prefixed message.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.mail.internet.InternetAddress;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

/**
 * Dialog mit Adressbuch der überweisenden Ärzte (UA-Liste) für den KIM-Versand, KIM-Adressen können gesucht werden
 *
 */
public class AdressbuchDialog extends JDialog {
    
    // Liste aller überweisenden Ärzte
    private List<EVAUeberweisenderArzt> listUArzt;
    
    // nächster Index für das Anlegen eines neuen überweisenden Arztes
    private int nextIndex;
    
    /**
     * Filter text field, read both by the checkbox listener and by processUpdate; it must exist
     * before either of them can fire.
     */
    private JTextField txfName;
    /**
     * Model over the full listUArzt, replaced by reloadTable. Filtering sets separate models
     * directly on the table and leaves this field unchanged.
     */
    private AbstractTableModel tmAdressbuch;
    /**
     * Shared by all button listeners, which map selected rows through whatever model is currently
     * set on it, filtered or not.
     */
    private JXTable tableAdressbuch;
    
    /**
     * Mode values for initComponents: 0 shows the recipient panes and the To/Cc buttons, and 1
     * shows the new, edit, KIM search and directory search buttons. Any other value shows only the
     * table, the filter and the close button.
     */
    public static final int DIALOG_MODE_RECIPIENT = 0;
    public static final int DIALOG_MODE_EDIT = 1;

    /**
     * Konstruktor: modaler Dialog mit dem Hauptfenster als Parent.
     */
    public AdressbuchDialog() {
        // The dialog is modal, with the main frame as owner, so setVisible(true) in initComponents
        // blocks until it is disposed. Nothing is built here; initComponents must be called to
        // create and show the content.
        super(KIM.evaClient.getMainFrame(), true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("KIM-Adressbuch");
    }

    /**
     * Liest alle Einträge aus dem eigenen Adressbuch und speichert sie in einer Liste ab.
     *
     * @return SUCCESS oder ERROR&&<Fehlermeldung>
     */
    public String readUAEntries() {
        try {
            // If this call throws, listUArzt and nextIndex keep their previous values, because
            // both are reset only after it returns.
            Globals uaGlobals = KIM.evaConnector.getGlobals(KIM.uci, "UA",
                1, new String[0]);
            listUArzt = new ArrayList<>();
            nextIndex = 0;

            // Only keys made entirely of digits are treated as entries, and all other keys are
            // skipped. Example: keys "3", "12" and "x" give entries 3 and 12, and nextIndex ends
            // at 13.
            for (Map.Entry<String, GlobalMap> entry : uaGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                String indexString = entry.getKey();
                if (indexString.matches("^\\d++$")) {
                    GlobalMap mapUA = uaGlobals.getGlobalMap().get(indexString);
                    // A numeric key without a sub-map is skipped and does not count towards
                    // nextIndex.
                    if (mapUA == null) {
                        continue;
                    }
                    int index = Integer.parseInt(indexString);
                    if (index > nextIndex) {
                        nextIndex = index;
                    }
                    // Each entry is fetched by its numeric index with its own connector call, so
                    // the list holds one object per numeric key in map iteration order.
                    listUArzt.add(KIM.evaConnector.getEVAUeberweisenderArzt(KIM.uci, index));
                }
            }
            // Turns the highest index found into the next free one; with no numeric keys at all it
            // becomes 1.
            nextIndex++;
            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Lesen der Ärztestammdaten: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            // The prefix lets callers such as initComponents tell failure from success with
            // startsWith and strip it off for display.
            return "ERROR&&" + message;
        }
    }

    /**
     * Dialog aufbauen und im Client alle Elemente zum Adressbuch aufbauen, um Adressen zu den beiden Empfängerlisten
     * aufzunehmen. Die übergebenen Empfängerlisten werden dargestellt.
     *
     * @param dialogMode DIALOG_MODE_RECIPIENT (Empfänger auswählen) oder DIALOG_MODE_EDIT (Adressbuch ändern)
     * @param listRecipients Aktuelle Liste der Empfänger-Adressen
     * @param listRecipientsCc Eine Aktuelle Liste der Cc-Empfänger-Adressen
     */
    public void initComponents(int dialogMode, List<InternetAddress> listRecipients,
        List<InternetAddress> listRecipientsCc) {

        /*
         * Bestimme einen Skalierungsfaktor anhand der im Client eingestellten Schriftgröße. Dieser Faktor wird
         * verwendet, um manche Objekte zu vergrößern, damit diese auch bei größerer Schrift gut zu bedienen und lesbar
         * sind.
         */
        float skalierung = KIM.evaClient.getFontSizeFactor();

        // Sizes scale with the font factor. At 1.5 the recipient panes get 1200 x 150 pixels and
        // the input field 300 x 45.
        Dimension recipientsDimension = new Dimension((int) (800 * skalierung), (int) (100 * skalierung));
        Dimension inputDimension = new Dimension((int) (200 * skalierung), (int) (30 * skalierung));

        // Liste aller überweisenden Ärzte aus dem lokalen Adressbuch (UA-Liste) lesen
        String readResult = readUAEntries();
        // On a read failure the message is shown without its prefix, the dialog is disposed, and
        // nothing is built or shown.
        if (readResult.startsWith("ERROR&&")) {
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                    "KIM", "KIM-Adressbuch", readResult.substring("ERROR&&".length()));
            dispose();
            return;
        }

        JLabel lblAn = new JLabel("An:");
        JLabel lblCc = new JLabel("Cc:");

        // Each pane shows its own recipient list; the To and Cc buttons later add found addresses
        // through these panes.
        JScrollPane scrRecipients = new RecipientsScrollPane(listRecipients);
        scrRecipients.setPreferredSize(recipientsDimension);
        scrRecipients.setMinimumSize(recipientsDimension);

        JScrollPane scrRecipientsCc = new RecipientsScrollPane(listRecipientsCc);
        scrRecipientsCc.setPreferredSize(recipientsDimension);
        scrRecipientsCc.setMinimumSize(recipientsDimension);

        // The table starts on the full list. Filtering later replaces the table's model but not
        // this field.
        tmAdressbuch = new AdressbuchTableModel(listUArzt);
        tableAdressbuch = new JXTable(tmAdressbuch);
        // With single selection, the loops over getSelectedRows in the listeners below handle at
        // most one row.
        tableAdressbuch.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableAdressbuch.setRowHeight((int) (30 * skalierung));
        tableAdressbuch.setVisibleRowCount(10);

        // Reference widths come from the dialog font: the pixel width of 30 and of 25 'X'
        // characters, used for the wider and the narrower columns.
        int size30 = getFontMetrics(getFont()).stringWidth("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        int size25 = getFontMetrics(getFont()).stringWidth("XXXXXXXXXXXXXXXXXXXXXXXXX");

        tableAdressbuch.getColumn(0).setPreferredWidth(size30); // Name
        tableAdressbuch.getColumn(1).setPreferredWidth(size25); // Fachrichtung
        tableAdressbuch.getColumn(2).setPreferredWidth(size25); // Straße und Nummer
        tableAdressbuch.getColumn(3).setPreferredWidth(size25); // PLZ und Ort
        // getColumn(4) = BSNR
        tableAdressbuch.getColumn(5).setPreferredWidth(size30); // Kim-Adresse

        JScrollPane scrAdressbuch = new JScrollPane(tableAdressbuch);

        JCheckBox chbFilter = new JCheckBox("Tabelle filtern nach:");
        JLabel lblName = new JLabel("Name:");
        txfName = new JTextField();

        txfName.setPreferredSize(inputDimension);
        txfName.getDocument().addDocumentListener(new MyDocumentListener());
        txfName.setEnabled(false);

        // Checking the box enables the field and, if it already holds non-blank text, filters at
        // once; blank text leaves the current model in place. Unchecking builds a fresh model over
        // the full listUArzt.
        chbFilter.addItemListener((ItemEvent e) -> {
            txfName.setEnabled(chbFilter.isSelected());
            if (txfName.isEnabled()) { // Derzeit nur Suche nach Namen möglich
                txfName.requestFocusInWindow();
                String name = txfName.getText().trim();
                if (!name.isEmpty()) {
                    List<EVAUeberweisenderArzt> filteredList = filterByName(name);
                    AdressbuchTableModel filteredTableModel = new AdressbuchTableModel(filteredList);
                    tableAdressbuch.setModel(filteredTableModel);
                }
            } else {
                AdressbuchTableModel fullTableModel = new AdressbuchTableModel(listUArzt);
                tableAdressbuch.setModel(fullTableModel);
            }
        });

        JButton btnNewEntry = new JButton("Neuer Eintrag", Icons.getSmallImageIcon("actions", "list-add"));
        JButton btnEditEntry = new JButton("Bearbeiten", Icons.getSmallImageIcon("actions", "document-edit"));
        // Row-dependent buttons start disabled and are toggled by the selection listener below.
        btnEditEntry.setEnabled(false);

        JButton btnKimAddress = new JButton("KIM-Adresse suchen", Icons.getSmallImageIcon("actions", "edit-find"));
        btnKimAddress.setEnabled(false);
        
        JButton btnAddTo = new JButton("Hinzufügen zu An:");
        btnAddTo.setEnabled(false);
        
        JButton btnAddCc = new JButton("Hinzufügen zu Cc:");
        btnAddCc.setEnabled(false);
        
        JButton btnNewVzdSearch = new JButton("Neue Suche im Verzeichnisdienst",
                Icons.getSmallImageIcon("actions", "edit-find-project"));

        ListSelectionModel lsmAdressbuch = tableAdressbuch.getSelectionModel();
        // Keeps the four row-dependent buttons enabled exactly while a row is selected.
        lsmAdressbuch.addListSelectionListener((ListSelectionEvent e) -> {
            // Buttons nur aktivieren, wenn mindestens eine Zeile im Adressbuch ausgewählt wurde
            boolean selectionNotEmpty = !lsmAdressbuch.isSelectionEmpty();
            btnEditEntry.setEnabled(selectionNotEmpty);
            btnKimAddress.setEnabled(selectionNotEmpty);
            btnAddTo.setEnabled(selectionNotEmpty);
            btnAddCc.setEnabled(selectionNotEmpty);
        });

        btnNewEntry.addActionListener((ActionEvent e) -> {
            // A null entry makes the editor create a new one. The table is reloaded from the
            // database only if the editor reports that it saved.
            AdressbuchEditor editor = new AdressbuchEditor(null);
            editor.initComponents();
            if (editor.isSaved()) {
                reloadTable();
            }
        });
        
        // Enter on the focused button runs its first action listener, which is the lambda added
        // just above; this depends on that lambda being registered first. The same binding is
        // repeated for every button below.
        btnNewEntry.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnNewEntry.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnNewEntry.getActionListeners()[0].actionPerformed(e);
            }
        });

        btnEditEntry.addActionListener(e -> {
            int selectedRowView = tableAdressbuch.getSelectedRow();
            if (selectedRowView > -1) {
                // Maps the view row to the model row, so that sorting in the JXTable does not pick
                // the wrong entry.
                int selectedRowModel = tableAdressbuch.convertRowIndexToModel(selectedRowView);

                if (selectedRowModel > -1) {
                    // Eintrag aus dem aktuell angezeigten (ggf. gefilterten) Modell
                    EVAUeberweisenderArzt uArzt = ((AdressbuchTableModel) tableAdressbuch.getModel())
                            .listUATableModel.get(selectedRowModel);
                    // The editor gets the entry object itself. A reload after saving rebuilds
                    // listUArzt from the database and shows the full list again.
                    AdressbuchEditor editor = new AdressbuchEditor(uArzt);
                    editor.initComponents();
                    if (editor.isSaved()) {
                        reloadTable();
                    }
                }
            }
        });

        btnEditEntry.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnEditEntry.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnEditEntry.getActionListeners()[0].actionPerformed(e);
            }
        });

        btnKimAddress.addActionListener(e -> {

            // Runs the BSNR/PLZ directory search for each selected row of the model currently on
            // the table.
            int[] selectedRowsTable = tableAdressbuch.getSelectedRows();
            for (int selectedRowTable : selectedRowsTable) {        
                int selectedRowModel = tableAdressbuch.convertRowIndexToModel(selectedRowTable);

                if (selectedRowModel > -1) {
                    EVAUeberweisenderArzt uArzt = ((AdressbuchTableModel) tableAdressbuch.getModel())
                            .listUATableModel.get(selectedRowModel);
                    findKimAddressBsnrPlz(uArzt, listRecipients, listRecipientsCc);
                    // Re-reads the UA entries after the search, so that entry changes written
                    // during it show in the table.
                    reloadTable();
                }
            }
        });

        btnKimAddress.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnKimAddress.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnKimAddress.getActionListeners()[0].actionPerformed(e);
            }
        });
        
        btnAddTo.addActionListener(e -> {
            // Found addresses go to the To pane; both recipient lists are passed on to the
            // directory search.
            searchAndAddRecipients((RecipientsScrollPane)scrRecipients, listRecipients, listRecipientsCc);
        });

        btnAddTo.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAddTo.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnAddTo.getActionListeners()[0].actionPerformed(e);
            }
        });

        btnAddCc.addActionListener(e -> {
            // Same as the To button, except that the Cc pane receives the address.
            searchAndAddRecipients((RecipientsScrollPane)scrRecipientsCc, listRecipients, listRecipientsCc);
        });

        btnAddCc.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAddCc.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnAddCc.getActionListeners()[0].actionPerformed(e);
            }
        });

        btnNewVzdSearch.addActionListener(e -> {
            // Mode 0 with no entry starts a free directory search. The table is reloaded only when
            // the search dialog reports that it saved.
            VZDSuchDialog vzdSuchDialog = new VZDSuchDialog("Neue Suche im Verzeichnisdienst");
            vzdSuchDialog.initComponents(0, null,
                                listRecipients, listRecipientsCc);
            if (vzdSuchDialog.isSaved()) {
                reloadTable();
            }
        });

        btnNewVzdSearch.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnNewVzdSearch.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnNewVzdSearch.getActionListeners()[0].actionPerformed(e);
            }
        });

        JButton cancelButton = new JButton("Schließen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        // Disposing ends the modal loop, so the setVisible call in initComponents returns.
        cancelButton.addActionListener((ActionEvent e) -> {
            dispose();
        });

        cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        cancelButton.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelButton.getActionListeners()[0].actionPerformed(e);
            }
        });

        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        // Neuer Eintrag, Bearbeiten und Suche nur bei Aufruf mit Dialogmode DIALOG_MODE_EDIT möglich
        if (dialogMode == DIALOG_MODE_EDIT) {
            buttonPanel.add(btnNewEntry);
            buttonPanel.add(btnEditEntry);
            buttonPanel.add(btnKimAddress);
            buttonPanel.add(btnNewVzdSearch);
        }
        // Empfänger hinzufügen nur bei Aufruf mit DialogMode DIALOG_MODE_RECIPIENT möglich
        if (dialogMode == DIALOG_MODE_RECIPIENT) {
            buttonPanel.add(btnAddTo);
            buttonPanel.add(btnAddCc);
        }

        // Close is added in every mode, so the button panel is never empty.
        buttonPanel.add(cancelButton);

        // An etched border with 5-pixel padding separates the buttons from the form.
        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1,
            1), BorderFactory.createEmptyBorder(5, 5, 5, 5));

        buttonPanel.setBorder(border);

        JPanel formPanel = new JPanel(new MigLayout());
        
        // Recipient panes appear only in recipient mode, and their MigLayout size follows the font
        // factor. At 1.0 the constraint is "h 100, w 400, wrap".
        if (dialogMode == DIALOG_MODE_RECIPIENT) {
            formPanel.add(lblAn);
            formPanel.add(scrRecipients, "h " + (int) (100 * skalierung) + ", w " + (int) (400 * skalierung) + 
                    ", wrap");
            formPanel.add(lblCc);
            formPanel.add(scrRecipientsCc, "h " + (int) (100 * skalierung) + ", w " + (int) (400 * skalierung) + 
                    ", wrap");
        }
        
        // The address book spans the full row; the filter checkbox and the name field follow on
        // their own rows.
        formPanel.add(scrAdressbuch, "span, wrap");
        formPanel.add(chbFilter, "wrap");
        formPanel.add(lblName);
        formPanel.add(txfName, "wrap");

        setLayout(new BorderLayout());
        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Escape soll den Dialog wieder schließen.
        KeyStroke escKS = KeyStroke.getKeyStroke("ESCAPE");
        // Bound on the root pane for the whole focused window, so Escape closes the dialog
        // whichever component has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escKS, "ESC");
        getRootPane().getActionMap().put("ESC", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        // Because the dialog is modal, setVisible blocks until it is disposed. Callers therefore
        // see the recipient lists as changed by the user only after initComponents returns.
        pack();
        setLocationRelativeTo(KIM.mainPanel);
        setVisible(true);
    }
    
    /**
     * Maps each selected row of the current table model to a KIM address via findKimAddress and
     * appends it, with its display name, to the given pane. Rows for which no address is returned
     * add nothing here, since findKimAddress has already shown its own message.
     */
    public void searchAndAddRecipients(RecipientsScrollPane scr, List<InternetAddress> listRecipients,
            List<InternetAddress> listRecipientsCc) {
        
        int[] selectedRowsTable = tableAdressbuch.getSelectedRows();
        for (int selectedRowTable : selectedRowsTable) {        
            // The model row indexes the model currently on the table, which may be a filtered one.
            int selectedRowModel = tableAdressbuch.convertRowIndexToModel(selectedRowTable);
            if (selectedRowModel > -1) {
                EVAUeberweisenderArzt uArzt = ((AdressbuchTableModel) tableAdressbuch.getModel())
                        .listUATableModel.get(selectedRowModel);
                InternetAddress kimAddressFound = findKimAddress(uArzt, listRecipients, listRecipientsCc);
                if (kimAddressFound != null) {
                    // Address and display name are passed as parallel one-element arrays.
                    scr.addRecipientsAndUpdate(new String[]{kimAddressFound.getAddress()}, 
                            new String[]{kimAddressFound.getPersonal()});
                }
            }
        }
    }
    
    /**
     * Returns a KIM address for one entry, named with the entry's title, first name and last name,
     * or null. It first builds a filter from BSNR and the stored address only, and adds the PLZ
     * when that filter is not usable or finds nothing. A single hit whose mail equals the stored
     * address is returned without asking; other results open the search dialog in mode 1 for the
     * user to choose. Each null return is preceded by a message dialog.
     */
    public InternetAddress findKimAddress(EVAUeberweisenderArzt uArzt, 
            List<InternetAddress> listRecipients, List<InternetAddress> listRecipientsCc) {
        try {
            // Bestehende KIM-Adresse zu dem Eintrag ausgeben
            String kimAddress = uArzt.getKIMMail("");
            
            // Display name. trim drops the leading blank when the title is empty, so an empty
            // title gives "first last" with no space in front.
            String personal = (uArzt.getTitel() + " " + uArzt.getVorname("") + " " + 
                    uArzt.getNachname("")).trim();
            String bsnr = uArzt.getBSNR();
            String plzUndOrt = uArzt.getPlzUndOrt("");
            // The PLZ is the first space-separated token: "12345 Stadt" gives "12345", and an
            // empty value gives an empty string.
            String plz = plzUndOrt.split(" ")[0];
            
            VZDSuchDialog vzdSuchDialog = new VZDSuchDialog("KIM-Adresse im Verzeichnisdienst suchen");
            // The first attempt passes an empty PLZ, so only BSNR and the stored address can form
            // the filter.
            String searchFilter = vzdSuchDialog.getSearchFilter(bsnr, "", kimAddress);
            List<Map<String, List<String>>> listResult;

            // A null or error filter means BSNR and address alone are not enough, so the PLZ is
            // added for a second attempt.
            if (searchFilter == null || searchFilter.startsWith("ERROR&&")) {
                searchFilter = vzdSuchDialog.getSearchFilter(bsnr, plz, kimAddress);
                if (searchFilter == null || searchFilter.startsWith("ERROR&&")) {
                    String message = "Bitte geben Sie für die "
                            + "Suche eine BSNR (9 Ziffern), eine "
                            + "PLZ (5 Ziffern) oder eine KIM-Adresse ein.";
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
                            0, "KIM", "Suche im Verzeichnisdienst",
                            message);
                    return null;
                }
                listResult = vzdSuchDialog.searchVZD(searchFilter);
                if (listResult == null || listResult.isEmpty()) {
                    String message = "Es wurde kein Eintrag mit der "
                            + "BSNR " + bsnr + " oder "
                            + "der PLZ " + plz + " oder "
                            + "der KIM-Adresse "
                            + kimAddress + " gefunden.";
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
                            0, "KIM", "Suche im Verzeichnisdienst",
                            message);
                    return null;
                }
                // An error entry is reported here, but execution goes on and hands the result to
                // the search dialog below.
                if (listResult.get(0) != null
                        && listResult.get(0).containsKey("ERROR")
                        && listResult.get(0).get("ERROR") != null) {

                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
                            0, "KIM", "Suche im Verzeichnisdienst",
                            "Fehler bei der Suche im Verzeichnisdienst: " 
                            + listResult.get(0).get("ERROR").get(0));
                }
            } else {
                listResult = vzdSuchDialog.searchVZD(searchFilter);
                if (listResult != null && !listResult.isEmpty()) {
                    // Im Fehlerfall enthält listResult nur einen Eintrag, in dem unter ERROR
                    // die Fehlermeldungen stehen
                    if (listResult.get(0) != null
                            && listResult.get(0).containsKey("ERROR")
                            && listResult.get(0).get("ERROR") != null) {

                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null,
                                0, "KIM", "Suche im Verzeichnisdienst",
                                "Fehler bei der Suche im Verzeichnisdienst: " 
                                + listResult.get(0).get("ERROR").get(0));
                    } else if (listResult.size() == 1) {
                        // Reached only with exactly one hit. If its first mail value equals the
                        // stored address, that address is returned directly with the display name
                        // and the dialog is skipped.
                        for (Map<String, List<String>> map : listResult) {

                            if (map.containsKey("mail")) {
                                String kimAddressFound = map.get("mail").get(0);
                                if (kimAddressFound != null && kimAddressFound.equals(kimAddress)) {
                                    // Gefundene Adresse stimmt mit der gespeicherten KIM-Adresse überein
                                    return new InternetAddress(kimAddressFound, personal);
                                }
                            }
                        }
                    }
                } else {
                    // PLZ suchen, falls noch nicht mit PLZ gesucht wurde
                    if (plz.matches("^\\d{5}$")) {
                        // The PLZ search runs only when the token is exactly five digits;
                        // otherwise the user is told nothing was found and null is returned.
                        searchFilter = vzdSuchDialog.getSearchFilter(bsnr, plz, kimAddress);
                        listResult = vzdSuchDialog.searchVZD(searchFilter);
                        if (listResult == null || listResult.isEmpty()) {
                            String message = "Es wurde kein Eintrag mit der BSNR "
                                    + bsnr + " oder "
                                    + "der PLZ " + plz + " oder "
                                    + "der KIM-Adresse "
                                    + kimAddress + " gefunden.";
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                    "KIM", "Suche im Verzeichnisdienst", message);
                            return null;
                        }
                        if (listResult.get(0) != null
                                && listResult.get(0).containsKey("ERROR")
                                && listResult.get(0).get("ERROR") != null) {

                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                    "KIM", "Suche im Verzeichnisdienst",
                                    "Fehler bei der Suche im Verzeichnisdienst: " 
                                    + listResult.get(0).get("ERROR").get(0));
                        }
                    } else {
                        String message = "Es wurde kein Eintrag mit der BSNR "
                                + bsnr + " oder der KIM-Adresse "
                                + kimAddress + " gefunden.";
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                "KIM", "Suche im Verzeichnisdienst", message);
                        return null;
                    }
                }
            }
            
            // Every path that gets here hands the result list to the dialog and shows it in mode 1
            // with the entry. The user's choice is read once the dialog returns.
            vzdSuchDialog.setListResult(listResult);
            vzdSuchDialog.initComponents(1, uArzt, 
                    listRecipients, listRecipientsCc);
            
            InternetAddress kimAddressSelected = vzdSuchDialog.getKimAddressSelected();
            if (kimAddressSelected == null) {
                String message = "Es wurde keine KIM-Adresse ausgewählt.";
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                        "KIM", "Suche im Verzeichnisdienst", message);    
            } else {
                // The selected address gets the entry's display name in place of the personal name
                // it carried.
                kimAddressSelected.setPersonal(personal);
                return kimAddressSelected;
            }
        } catch (InterruptedException | ExecutionException | TimeoutException | RejectedExecutionException |
                IllegalArgumentException | IndexOutOfBoundsException ex) {
            // Search and parsing failures, including an index failure such as get(0) on an empty
            // list, are logged and shown, and the method then returns null.
            String message = "Fehler bei der Suche im Verzeichnisdienst: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                    "KIM", "Suche im Verzeichnisdienst", message);     
        } catch (RemoteException | MumpsExecuteException ex) {
            // Failures while reading the entry's fields from the database end the search with a
            // message.
            String message = "Fehler beim Abrufen der Ärztestammdaten: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                    "KIM", "Abrufen der Ärztestammdaten", message);     
        } catch (UnsupportedEncodingException ex) {
            // Thrown by the InternetAddress constructor or setPersonal when the display name
            // cannot be encoded.
            String message = "Fehler beim Bestimmen der KIM-Adresse: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                    "KIM", "Bestimmung der KIM-Adresse", message);     
        }
        return null;
    }
    
    /**
     * Searches the directory with BSNR and PLZ together. On any non-empty result it opens the
     * search dialog in mode 0 and returns the user's choice, or null. It needs a nine-digit BSNR
     * or a five-digit PLZ; otherwise it asks for one and searches nothing.
     */
    public InternetAddress findKimAddressBsnrPlz(EVAUeberweisenderArzt uArzt, List<InternetAddress> listRecipients, 
            List<InternetAddress> listRecipientsCc) {
        try {
            // Bestehende KIM-Adresse zu dem Eintrag ausgeben
            String kimAddress = uArzt.getKIMMail("");

            String bsnr = uArzt.getBSNR("");
            String plzUndOrt = uArzt.getPlzUndOrt("");
            String plz = plzUndOrt.split(" ")[0];
            
            VZDSuchDialog vzdSuchDialog = new VZDSuchDialog("KIM-Adresse im Verzeichnisdienst suchen");
            
            // Example: BSNR "123456789" with PLZ "abc" still searches, while an eight-digit BSNR
            // with an empty PLZ does not.
            if ((bsnr != null && bsnr.matches("^\\d{9}$")) ||
                (plz != null && plz.matches("^\\d{5}$"))) {
                String searchFilter = vzdSuchDialog.getSearchFilter(bsnr, plz, kimAddress);
                List<Map<String, List<String>>> listResult = vzdSuchDialog.searchVZD(searchFilter);

                if (listResult != null && !listResult.isEmpty()) {
                    // Im Fehlerfall enthält listResult nur einen Eintrag,
                    // in dem unter ERROR die Fehlermeldungen stehen
                    if (listResult.get(0) != null
                            && listResult.get(0).containsKey("ERROR")
                            && listResult.get(0).get("ERROR") != null) {

                        // An error entry is shown, but the result list is still handed to the
                        // dialog below.
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                                "KIM", "Suche im Verzeichnisdienst",
                                listResult.get(0).get("ERROR").get(0));
                    }

                    vzdSuchDialog.setListResult(listResult);
                    vzdSuchDialog.initComponents(0, uArzt, 
                            listRecipients, listRecipientsCc);
                    
                    // Null when the user chose no address in the dialog.
                    return vzdSuchDialog.getKimAddressSelected();
                } else {
                    String searchString;
                    // The message names only the criteria that were valid; a valid BSNR alone
                    // gives "Zur BSNR 123456789".
                    if (bsnr != null && bsnr.matches("^\\d{9}$") &&
                            plz != null && plz.matches("^\\d{5}$")) {
                        searchString = "Zur BSNR " + bsnr + " oder PLZ " + plz;
                    } else if (bsnr != null && bsnr.matches("^\\d{9}$")) {
                        searchString = "Zur BSNR " + bsnr;
                    } else if (plz != null && plz.matches("^\\d{5}$")) {
                        searchString = "Zur PLZ " + plz;
                    } else {
                        searchString = "Es";
                    }
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                            "KIM", "Suche im Verzeichnisdienst",
                            "Ergebnis der Suche im VZD: " + searchString + " wurde kein Eintrag gefunden.");
                }
            } else {
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                        "KIM", "Suche im Verzeichnisdienst", "Bitte geben Sie für die "
                                + "Suche im VZD eine gültige BSNR (9 Ziffern) oder eine gültige PLZ (5 Ziffern) an.");
            }
        } catch (InterruptedException | ExecutionException | TimeoutException | RejectedExecutionException |
                IllegalArgumentException | IndexOutOfBoundsException ex) {
            // Search failures are logged and shown, and the method returns null.
            String message = "Fehler bei der Suche im Verzeichnisdienst: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                    "KIM", "Suche im Verzeichnisdienst", message);     
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler bei der Datenbankkommunikation: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0,
                    "KIM", "Datenbankkommunikation", message);     
        }
        return null;
    }
    
    /**
     * Schreibe BSNR, KIM-Adresse und Versandweg in einen UA-Eintrag
     * 
     * @param idString Index des UA-Eintrags als String
     * @param bsnr Die Betriebsstättennummer
     * @param kimAdresse die KIM-Adresse
     * @param versandweg der Versandweg
     * @return ("SUCCESS" oder "ERROR&&&lt;Fehlermeldung&gt;"
     */
    public static String insertBsnrKimIntoUA(String idString, String bsnr, String kimAdresse, String versandweg) {
        // Writes happen only for a positive all-digit index; "0" or "12a" return an error without
        // touching the database.
        if (idString.matches("^\\d+$") && Long.parseLong(idString) > 0) {
            try {
                // MUMPS SET of the second "$&"-delimited piece of node ^UA("<id>F") to the BSNR.
                // Each value passes through MumpsHelper.escapeQuotationMarks because it is placed
                // inside a quoted string literal of the command.
                KIM.evaConnector.executeCommand(KIM.uci, "S $P(^UA(\"" + idString + "F\"),\"$&\",2)=\""
                        + MumpsHelper.escapeQuotationMarks(bsnr) + "\"");
                // The KIM address and the Versandweg go to the subscripts "M3" and "VW" of
                // ^UA(id).
                KIM.evaConnector.executeCommand(KIM.uci, "S ^UA(" + idString + ",\"M3\")=\"" +
                        MumpsHelper.escapeQuotationMarks(kimAdresse) + "\"");
                KIM.evaConnector.executeCommand(KIM.uci, "S ^UA(" + idString + ",\"VW\")=\"" +
                        MumpsHelper.escapeQuotationMarks(versandweg) + "\"");
                // The three writes are separate commands. If a later one fails, the earlier ones
                // stay written and the error string is returned.
                return "SUCCESS";
            } catch (RemoteException | MumpsExecuteException ex) {
                String message = "Fehler beim Schreiben in die Datenbank: " + ex.getMessage();
                KIM.logger.log(Level.SEVERE, message, ex);
                return "ERROR&&" + message;
            }
        }
        return "ERROR&&" + "Fehler beim Schreiben in die Datenbank: " +
                "Der Index des Datenbankeintrags konnte nicht bestimmt werden.";
    }
    
    /**
     * Aktualisiere die Tabelle, nachdem das Adressbuch geändert wurde.
     */
    public void reloadTable() {
        // Rebuilds the model from listUArzt after re-reading and shows the full list, even while
        // the filter checkbox is on.
        readUAEntries();
        tmAdressbuch = new AdressbuchTableModel(listUArzt);
        tableAdressbuch.setModel(tmAdressbuch);
    }

    /**
     * Read-only model with six columns over a given list of entries. The outer dialog reads
     * listUATableModel directly to map a model row back to its entry.
     */
    class AdressbuchTableModel extends AbstractTableModel {

        private List<EVAUeberweisenderArzt> listUATableModel;

        /**
         * Initialisiere das Tabellenmodell mit der übergebenen Liste
         * @param listUATableModel 
         */
        public AdressbuchTableModel(List<EVAUeberweisenderArzt> listUATableModel) {
            // Stores the passed list itself; this constructor makes no copy.
            this.listUATableModel = listUATableModel;
        }

        @Override
        public int getRowCount() {
            return listUATableModel.size();
        }

        @Override
        public int getColumnCount() {
            return 6;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Each cell is fetched from the entry through a connector call. A failing lookup is
            // logged and the cell shows null.
            EVAUeberweisenderArzt uArzt = listUATableModel.get(rowIndex);

            try {
                switch (columnIndex) {
                    case 0: // Name
                        // Name column is surname, first name and title: surname "A", first name
                        // "B" and an empty title give "A B".
                        return (uArzt.getNachname("") + " " + uArzt.getVorname("") + " "
                                + uArzt.getTitel("")).trim();
                    case 1:
                        return  uArzt.getFachrichtung("").trim();
                    case 2:
                        return uArzt.getStrasse("").trim();
                    case 3:
                        return uArzt.getPlzUndOrt("").trim();
                    case 4:
                        return uArzt.getBSNR("").trim();
                    case 5:
                        return uArzt.getKIMMail("").trim();
                }
            } catch (RemoteException | MumpsExecuteException | NullPointerException ex) {
                KIM.logger.log(Level.SEVERE, null, ex);
                return null;
            }
            // Column indexes outside 0 to 5 give an empty string.
            return "";
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return "Name";
                case 1:
                    return "Fachrichtung";
                case 2:
                    return "Straße Hausnummer";
                case 3:
                    return "PLZ Ort";
                case 4:
                    return "BSNR";
                case 5:
                    return "KIM-Mailadresse";
            }
            // Null for any index outside the six columns.
            return null;
        }
    }

    /**
     * Returns the entries of listUArzt whose surname or first name contains the text, ignoring
     * case: "ab" matches surname "Xaby". Null or empty text yields an empty list, not the full
     * one. Entries whose name lookup throws are logged and left out.
     */
    private List<EVAUeberweisenderArzt> filterByName(String searchString) {
        List<EVAUeberweisenderArzt> filteredListUA = new ArrayList<>();

        if (searchString != null && !searchString.isEmpty()) {
            String lowerCaseString = searchString.toLowerCase();

            for (EVAUeberweisenderArzt ua : listUArzt) {
                try {
                    if (ua.getNachname().toLowerCase().contains(lowerCaseString) ||
                            ua.getVorname().toLowerCase().contains(lowerCaseString)) {
                        filteredListUA.add(ua);
                    }
                } catch (RemoteException | MumpsExecuteException ex) {
                    KIM.logger.log(Level.SEVERE, null, ex);
                }
            }
        }
        return filteredListUA;
    }

    /**
     * Refilters on every change of the name field. Blank text gets an empty list from
     * filterByName, so the table shows no rows until text is entered or the checkbox is cleared.
     */
    private void processUpdate(DocumentEvent e) {
        String name = txfName.getText().trim();

        if (e.getDocument() != null) {
            // Only events from txfName's own document trigger filtering.
            if (e.getDocument().equals(txfName.getDocument())) {
                List<EVAUeberweisenderArzt> filteredList = filterByName(name);
                AdressbuchTableModel filteredTableModel = new AdressbuchTableModel(filteredList);
                tableAdressbuch.setModel(filteredTableModel);
            }
        }
    }

    /**
     * Sends insert, remove and attribute-change events alike to processUpdate.
     */
    class MyDocumentListener implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent e) {
            processUpdate(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            processUpdate(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            processUpdate(e);
        }
    }
}
