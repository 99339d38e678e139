/*
 * Searches a directory service over LDAP by BSNR, postal code or mail address, then lets the user
 * pick one address, add addresses to To and Cc lists, write an address into a doctor's record, or
 * create an address book entry. initComponents reads the specializations and the doctor's data,
 * builds the form and the mode-dependent buttons, and blocks in the modal setVisible. Each search
 * button calls doSearch, which builds a filter with getSearchFilter, fetches rows with searchVZD
 * and puts a new VZDTableModel on the table. The caller reads isSaved and getKimAddressSelected
 * after initComponents returns, and setListResult only has an effect before that call.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.VZDSuche.VZDSucheDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.admin.AccountOverviewDialog;
import de.dalredor.EVAClient.module.kim.admin.Specialization;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.ti.vzd.LDAPConnector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

/**
 * Holds the result rows, the table and the two outcome values that initComponents, doSearch and
 * the button listeners share. The listeners are lambdas, so they read these fields through the
 * instance each time they fire rather than capturing their values once.
 */
public class VZDSuchDialog extends JDialog {

    /**
     * One map per directory entry, or per mail address of an entry with several, from attribute id
     * to all its values as text. It is replaced by each search and read by the table model.
     */
    private List<Map<String, List<String>>> listResult;
    /**
     * The model currently on tabVzd. doSearch puts a new one in place, and the button listeners
     * read rows through this field, so they always see the latest search.
     */
    private AbstractTableModel tmVzd;
    private JXTable tabVzd;
    /**
     * Read once per initComponents call. The table model uses it in column 1 to turn a
     * specialization value into display text, so it must be set before any row is shown.
     */
    private Map<Integer, Specialization> mapSpecialization;
    /**
     * Only the new-entry action sets this to true, and only after the insert succeeds.
     * initComponents resets it to false.
     */
    private boolean saved;
    /**
     * Set only by the select action and the apply action, just before they dispose the dialog. It
     * stays null when the dialog is closed in any other way.
     */
    private InternetAddress kimAddressSelected;

    /**
     * initComponents compares the mode only with ==. A value other than these three adds only the
     * Schließen button and lays the form out as in the non-multi modes.
     */
    public static final int DIALOG_MODE_EDIT = 0;
    public static final int DIALOG_MODE_SINGLE_RECIPIENT = 1;
    public static final int DIALOG_MODE_MULTI_RECIPIENTS = 2;

    /**
     * Builds only the empty window, modal to the main frame. The components are created later in
     * initComponents, which must be called for anything to be shown.
     */
    public VZDSuchDialog(String title) {
        super(KIM.evaClient.getMainFrame(), true);
        // With DISPOSE_ON_CLOSE, closing the window also ends the blocking setVisible(true) at the
        // end of initComponents.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(title);
    }

    /**
     * Builds and shows the modal dialog. setVisible(true) at the end blocks until the dialog is
     * disposed, so isSaved() and getKimAddressSelected() are meaningful once this returns. Every
     * early return shows an error and never opens the dialog, leaving saved false and
     * kimAddressSelected null.
     */
    public void initComponents(int dialogMode, EVAUeberweisenderArzt uArzt, List<InternetAddress> listRecipients, 
            List<InternetAddress> listRecipientsCc) {

        // Resets the flag so that a value from an earlier call on the same instance does not reach
        // isSaved.
        saved = false;

        // A null or empty map counts as a read failure, and the dialog is not shown at all.
        mapSpecialization = AccountOverviewDialog.readPracticeSetting();
        if (mapSpecialization == null || mapSpecialization.isEmpty()) {
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM",
                    "Lesen der Spezialisierungen", "Beim Lesen der Spezialisierungen ist ein Fehler aufgetreten.");
            return;
        }
        // An entry at key 0 whose display name contains "ERROR&&" carries an error text after the
        // marker rather than a specialization.
        if (mapSpecialization.get(0) != null && mapSpecialization.get(0).getDisplayName() != null
                && mapSpecialization.get(0).getDisplayName().contains("ERROR&&")) {
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM",
                    "Lesen der Spezialisierungen", mapSpecialization.get(0).getDisplayName().split("ERROR&&")[1]);
            return;
        }

        // Lesen der Arztstammdaten
        String bsnrSuche, plzSuche, kimAddressSuche, arztString;
        try {
            // With a doctor record, the three search fields are pre-filled from it and the summary
            // line is built. Without one, everything starts empty and the summary line is left off
            // the form.
            if (uArzt != null) {
                bsnrSuche = uArzt.getBSNR("");
                String plzUndOrtSuche = uArzt.getPlzUndOrt("");
                // Only the first space-separated token is used. Example: "12345 Musterstadt" gives
                // "12345".
                plzSuche = plzUndOrtSuche.split(" ")[0];
                kimAddressSuche = uArzt.getKIMMail("");
                // trim removes the spaces left at the ends when the title or first name is empty.
                // Example: "" + " " + "A" + " " + "B" gives " A B", which becomes "A B".
                String personal = (uArzt.getTitel() + " " + uArzt.getVorname("") + " " + uArzt.getNachname("")).trim();
                // The joined text goes into the read-only field under the table, so the user can
                // compare the record with the rows found.
                arztString = personal + ", " + uArzt.getStrasse("") + ", " + plzUndOrtSuche + ", "
                        + "BSNR: " + bsnrSuche + ", "
                        + "KIM-Mailadresse: " + kimAddressSuche;
            } else {
                bsnrSuche = "";
                plzSuche = "";
                kimAddressSuche = "";
                arztString = "";
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Lesen der Ärztestammdaten: " + ex.getMessage();
            KIM.logger.log(Level.SEVERE, message, ex);
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM",
                    "Lesen der Ärztestammdaten", message);
            return;
        }

        // Every pixel size below is multiplied by this factor. Example: a factor of 1.5 gives 1200
        // x 150 for the recipient boxes and 450 x 45 for the input fields.
        float skalierung = KIM.evaClient.getFontSizeFactor();
        Dimension recipientsDimension = new Dimension((int) (800 * skalierung), (int) (100 * skalierung));
        Dimension inputDimension = new Dimension((int) (300 * skalierung), (int) (30 * skalierung));

        JLabel lblAn = new JLabel("An:");
        JLabel lblCc = new JLabel("Cc:");
        // Both recipient panes are always created, because the An/Cc listeners refer to them. They
        // are placed on the form only in multi-recipient mode.
        JScrollPane scrRecipients = new RecipientsScrollPane(listRecipients);
        scrRecipients.setPreferredSize(recipientsDimension);
        scrRecipients.setMinimumSize(recipientsDimension);
        JScrollPane scrCc = new RecipientsScrollPane(listRecipientsCc);
        scrCc.setPreferredSize(recipientsDimension);
        scrCc.setMinimumSize(recipientsDimension);

        JLabel lblBSNR = new JLabel("BSNR:");
        JTextField txfBSNR = new JTextField();
        txfBSNR.setPreferredSize(inputDimension);
        txfBSNR.setMinimumSize(inputDimension);
        // Only a non-empty value is filled in, so the field otherwise starts blank rather than
        // holding a null.
        if (bsnrSuche != null && !bsnrSuche.isEmpty()) {
            txfBSNR.setText(bsnrSuche);
        }

        JLabel lblPLZ = new JLabel("PLZ:");
        JTextField txfPLZ = new JTextField();
        txfPLZ.setPreferredSize(inputDimension);
        txfPLZ.setMinimumSize(inputDimension);
        if (plzSuche != null && !plzSuche.isEmpty()) {
            txfPLZ.setText(plzSuche);
        }

        JLabel lblKimAddress = new JLabel("KIM-Adresse:");
        JTextField txfKimAddress = new JTextField();
        txfKimAddress.setPreferredSize(inputDimension);
        txfKimAddress.setMinimumSize(inputDimension);
        if (kimAddressSuche != null && !kimAddressSuche.isEmpty()) {
            txfKimAddress.setText(kimAddressSuche);
        }

        // Each search button searches on its own field only. Filling in several fields therefore
        // never leads to a combined search from these buttons.
        JButton btnSucheBSNR = new JButton("Suche nach BSNR", Icons.getSmallImageIcon("actions", "edit-find"));
        JButton btnSuchePLZ = new JButton("Suche nach PLZ", Icons.getSmallImageIcon("actions", "edit-find"));
        JButton btnSucheKIM = new JButton("Suche nach KIM-Adresse", Icons.getSmallImageIcon("actions", "edit-find"));

        // A list set through setListResult before this call fills the table at once; otherwise the
        // table starts empty.
        if (listResult == null) {
            listResult = new ArrayList<>();
        }
        // The model wraps listResult by reference, so a list handed in through setListResult shows
        // up without being copied.
        tmVzd = new VZDTableModel(listResult);
        tabVzd = new JXTable(tmVzd);
        // With single selection, the An/Cc loops further down handle at most one row per click.
        tabVzd.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabVzd.setRowHeight((int) (30 * skalierung));
        // JXTable uses this to size the scroll viewport to about ten rows, each at the scaled row
        // height set above.
        tabVzd.setVisibleRowCount(10);
        // Column widths follow the width of 30 or 25 "X" in the dialog font, so they scale with
        // the font. Column 4 keeps the default width.
        int size30 = getFontMetrics(getFont()).stringWidth("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        int size25 = getFontMetrics(getFont()).stringWidth("XXXXXXXXXXXXXXXXXXXXXXXXX");
        tabVzd.getColumn(0).setPreferredWidth(size30);
        tabVzd.getColumn(1).setPreferredWidth(size25);
        tabVzd.getColumn(2).setPreferredWidth(size25);
        tabVzd.getColumn(3).setPreferredWidth(size25);
        tabVzd.getColumn(5).setPreferredWidth(size30);
        JScrollPane scrVzd = new JScrollPane(tabVzd);

        JLabel lblSelectedData = new JLabel("Ausgewählter Datensatz:");
        JTextField txfSelectedData = new JTextField(arztString);
        txfSelectedData.setEditable(false);

        // trim drops surrounding spaces, so "123456789 " still passes the nine-digit check in
        // getSearchFilter.
        btnSucheBSNR.addActionListener(e -> {
            doSearch(txfBSNR.getText().trim(), "", "", "Bitte geben Sie eine 9-stellige BSNR ein.");
        });
        // A JButton does not fire on Enter by default. This binding forwards Enter to the first
        // action listener, which is the one added just above, so that listener must stay first.
        // The same applies to the other buttons.
        btnSucheBSNR.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnSucheBSNR.getActionMap().put("ENTER", new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                btnSucheBSNR.getActionListeners()[0].actionPerformed(e);
            }
        });

        btnSuchePLZ.addActionListener(e -> {
            // The PLZ search passes only the postal code. The BSNR and address arguments are
            // empty, so getSearchFilter reaches its postalCode-only branch.
            doSearch("", txfPLZ.getText().trim(), "", "Bitte geben Sie eine 5-stellige PLZ ein.");
        });
        btnSuchePLZ.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnSuchePLZ.getActionMap().put("ENTER", new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                btnSuchePLZ.getActionListeners()[0].actionPerformed(e);
            }
        });

        btnSucheKIM.addActionListener(e -> {
            // The address is passed as typed after trimming. getSearchFilter escapes it before it
            // is put into the filter.
            doSearch("", "", txfKimAddress.getText().trim(), "Bitte geben Sie eine KIM-Adresse ein.");
        });
        btnSucheKIM.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnSucheKIM.getActionMap().put("ENTER", new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                btnSucheKIM.getActionListeners()[0].actionPerformed(e);
            }
        });

        // The An and Cc buttons start disabled, and the selection listener below switches them on
        // only while a table row is selected.
        JButton btnAddTo = new JButton("Hinzufügen zu An:");
        btnAddTo.setEnabled(false);
        JButton btnAddCc = new JButton("Hinzufügen zu Cc:");
        btnAddCc.setEnabled(false);
        ListSelectionModel lsmAdressbuch = tabVzd.getSelectionModel();
        // Fires on every selection change, including the change when a new model is set and the
        // selection is cleared.
        lsmAdressbuch.addListSelectionListener(e -> {
            boolean selectionNotEmpty = !lsmAdressbuch.isSelectionEmpty();
            btnAddTo.setEnabled(selectionNotEmpty);
            btnAddCc.setEnabled(selectionNotEmpty);
        });

        // View rows are converted to model rows because JXTable may sort or filter the view.
        // Column 5 is the KIM address and column 0 the name.
        btnAddTo.addActionListener((ActionEvent e) -> {
            int[] selectedRowsTable = tabVzd.getSelectedRows();
            int[] selectedRowsModel = new int[selectedRowsTable.length];
            String[] arrayAddress = new String[selectedRowsTable.length];
            String[] arrayPersonal = new String[selectedRowsTable.length];
            for (int i = 0; i < selectedRowsTable.length; i++) {
                selectedRowsModel[i] = tabVzd.convertRowIndexToModel(selectedRowsTable[i]);
                arrayAddress[i] = (String) tmVzd.getValueAt(selectedRowsModel[i], 5);
                arrayPersonal[i] = (String) tmVzd.getValueAt(selectedRowsModel[i], 0);
            }
            ((RecipientsScrollPane) scrRecipients).addRecipientsAndUpdate(arrayAddress, arrayPersonal);
        });
        btnAddTo.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAddTo.getActionMap().put("ENTER", new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                btnAddTo.getActionListeners()[0].actionPerformed(e);
            }
        });

        btnAddCc.addActionListener((ActionEvent e) -> {
            int[] selectedRowsTable = tabVzd.getSelectedRows();
            int[] selectedRowsModel = new int[selectedRowsTable.length];
            String[] arrayAddress = new String[selectedRowsTable.length];
            String[] arrayPersonal = new String[selectedRowsTable.length];
            for (int i = 0; i < selectedRowsTable.length; i++) {
                selectedRowsModel[i] = tabVzd.convertRowIndexToModel(selectedRowsTable[i]);
                arrayAddress[i] = (String) tmVzd.getValueAt(selectedRowsModel[i], 5);
                arrayPersonal[i] = (String) tmVzd.getValueAt(selectedRowsModel[i], 0);
            }
            ((RecipientsScrollPane) scrCc).addRecipientsAndUpdate(arrayAddress, arrayPersonal);
        });
        btnAddCc.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAddCc.getActionMap().put("ENTER", new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                btnAddCc.getActionListeners()[0].actionPerformed(e);
            }
        });

        // The three record and selection actions start disabled like An/Cc. Only the ones that fit
        // the dialog mode are placed in the button panel.
        JButton btnSetAddress = new JButton("KIM-Adresse in ausgewählten Datensatz übernehmen",
                Icons.getSmallImageIcon("actions", "document-save"));
        btnSetAddress.setEnabled(false);
        JButton btnNewEntry = new JButton("Datensatz zum Adressbuch hinzufügen",
                Icons.getSmallImageIcon("actions", "list-add"));
        btnNewEntry.setEnabled(false);
        JButton btnSelectKimAddress = new JButton("Auswählen");
        btnSelectKimAddress.setEnabled(false);
        ListSelectionModel lsmVzd = tabVzd.getSelectionModel();
        // This is the same selection model as lsmAdressbuch, since both come from tabVzd.
        lsmVzd.addListSelectionListener(e -> {
            boolean selectionNotEmpty = !lsmAdressbuch.isSelectionEmpty();
            btnSetAddress.setEnabled(selectionNotEmpty);
            btnNewEntry.setEnabled(selectionNotEmpty);
            btnSelectKimAddress.setEnabled(selectionNotEmpty);
        });
        JButton cancelButton = new JButton("Schließen",
                Icons.getSmallImageIcon("actions", "dialog-cancel"));
        // Closing through this button leaves saved and kimAddressSelected as they are.
        cancelButton.addActionListener(e -> dispose());
        cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        // The Enter binding here calls dispose directly instead of forwarding to the action
        // listener. Either way the dialog closes.
        cancelButton.getActionMap().put("ENTER", new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Applies the selected row's BSNR and KIM address to the given doctor's record, then
        // closes the dialog.
        btnSetAddress.addActionListener((ActionEvent e) -> {
            // getSelectedRow returns -1 when no row is selected, so the action does nothing then.
            // The model-index check below guards the same way.
            int selectedRowTable = tabVzd.getSelectedRow();
            if (selectedRowTable > -1) {
                int selectedRowModel = tabVzd.convertRowIndexToModel(selectedRowTable);
                if (selectedRowModel > -1) {
                    // Column 4 is the domainID attribute, shown as BSNR, and column 5 is the mail
                    // attribute. Both come from the current model.
                    String bsnrFound = (String) tmVzd.getValueAt(selectedRowModel, 4);
                    String kimAddressFound = (String) tmVzd.getValueAt(selectedRowModel, 5);
                    // This dialog is the parent of the question, so the question appears on top of
                    // the modal search dialog.
                    String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(this, 
                                    null, "KIM", "Eintrag ins Adressbuch", 
                                    "<html>Wollen Sie die KIM-Adresse " + kimAddressFound + " und die BSNR " + bsnrFound + 
                                            "<br>in den ausgewählten Datensatz übernehmen?</html>", 
                                    "2", false, null);
                    // Only an answer of "2" goes ahead; any other answer leaves everything
                    // unchanged.
                    if ("2".equals(answer)) {
                        try {
                            // The address is parsed before anything is written, so an unparsable
                            // address shows an error and nothing is stored. kimAddressSelected is
                            // set even when uArzt is null.
                            kimAddressSelected = new InternetAddress(kimAddressFound);
                            if (uArzt != null) {
                                // The doctor's id is passed as text. The record is written only
                                // when the dialog was opened with a doctor.
                                AdressbuchDialog.insertBsnrKimIntoUA(String.valueOf(uArzt.getID()), 
                                        bsnrFound, kimAddressFound, "KIM");
                            }
                            // dispose ends the modal setVisible in initComponents, so the caller
                            // can read the chosen address right after that call returns.
                            dispose();
                        } catch (AddressException ex) {
                            String message = "Fehler beim Bestimmen der KIM-Mailadresse: " + ex.getMessage();
                            KIM.logger.log(Level.WARNING, message, ex);
                            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM",
                                    "Fehler beim Bestimmen der KIM-Mailadresse",
                                    "<html>Aus den angegebenen Daten<br>" + kimAddressFound 
                                            + "<br>konnte keine KIM-Mailadresse bestimmt werden.</html>");
                        }
                    }
                }
            }
        });
        btnSetAddress.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnSetAddress.getActionMap().put("ENTER", new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                btnSetAddress.getActionListeners()[0].actionPerformed(e);
            }
        });
        // Creates a new address book entry from the selected row. The new record id is requested
        // first and then filled with the row's values.
        btnNewEntry.addActionListener((ActionEvent e) -> {
            // Same selection guard as the apply action. This action runs only in edit mode when no
            // doctor was passed in.
            int selectedRowTable = tabVzd.getSelectedRow();
            if (selectedRowTable > -1) {
                int selectedRowModel = tabVzd.convertRowIndexToModel(selectedRowTable);
                if (selectedRowModel > -1) {
                    try {
                        String nachname = (String) tmVzd.getValueAt(selectedRowModel, 0);
                        // Column 1 holds the specialization text that the table model resolved,
                        // trimmed before it is stored and shown in the question.
                        String fachrichtung = ((String) tmVzd.getValueAt(selectedRowModel, 1)).trim();
                        String strasse = (String) tmVzd.getValueAt(selectedRowModel, 2);
                        String plzUndOrtFound = (String) tmVzd.getValueAt(selectedRowModel, 3);
                        String bsnrFound = (String) tmVzd.getValueAt(selectedRowModel, 4);
                        String kimAddressFound = (String) tmVzd.getValueAt(selectedRowModel, 5);
                        String answer = EvaJnaDialog.getInstance(KIM.evaClient).showDialog(this, 
                                        null, "KIM", "Eintrag ins Adressbuch", 
                                        "<html>Wollen Sie den Eintrag<br>" + nachname + ", " + 
                                                fachrichtung + ", " + strasse + ", " + plzUndOrtFound + ", " + 
                                                bsnrFound + ", " + kimAddressFound + "<br>zum Adressbuch hinzufügen?</html>", 
                                        "2", false, null);
                        if ("2".equals(answer)) {
                            // KIM.uci goes between escaped quotes, so the server command receives
                            // it as a string argument. The returned text is used as the id of the
                            // new record.
                            String idString = KIM.evaConnector.executeCommand(KIM.uci, 
                                    "W $$enterNewUA^KIMAM(\"" + KIM.uci + "\")");
                            // The row has only one name column, so first name and title stay
                            // empty.
                            String vorname = "";
                            String titel = "";
                            // The row's name goes in as the last name, and the displayed
                            // specialization goes in as the specialty. The BSNR and address are
                            // taken from columns 4 and 5.
                            String rval = VZDSucheDialog.insertNewUA(idString, nachname, vorname, titel, 
                                    strasse, plzUndOrtFound, fachrichtung, bsnrFound, kimAddressFound,
                                    "KIM", KIM.evaConnector, KIM.uci, KIM.logger);
                            // A null result and a result starting with "ERROR&&" are both
                            // failures; only any other value sets saved.
                            if (rval == null) {
                                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM",
                                        "Eintrag ins Adressbuch",
                                        "Beim Eintrage ins Adressbuch ist ein unerwarteter Fehler aufgetreten.");
                                return;
                            }
                            if (rval.startsWith("ERROR&&")) {
                                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM",
                                        "Eintrag ins Adressbuch",
                                        "Fehler beim Eintrag ins Adressbuch: " + rval.split("ERROR&&")[1]);
                            } else {
                                // The dialog stays open after a successful insert, so several rows
                                // can be added in one session. saved then stays true.
                                saved = true;
                                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM",
                                        "Eintrag ins Adressbuch",
                                        "Der Datensatz wurde zum Adressbuch hinzugefügt.");
                            }
                        }
                    } catch (RemoteException | MumpsExecuteException ex) {
                        String message = "Fehler beim Eintragen in die Ärztestammdaten: " + ex.getMessage();
                        KIM.logger.log(Level.SEVERE, message, ex);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM",
                                "Fehler beim Eintragen in die Ärztestammdaten", message);
                    }
                }
            }
        });
        btnNewEntry.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnNewEntry.getActionMap().put("ENTER", new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                btnNewEntry.getActionListeners()[0].actionPerformed(e);
            }
        });
        // Returns the selected row's address to the caller through getKimAddressSelected() and
        // closes the dialog. An unparsable address leaves the dialog open.
        btnSelectKimAddress.addActionListener((ActionEvent e) -> {
            int selectedRowTable = tabVzd.getSelectedRow();
            if (selectedRowTable > -1) {
                int selectedRowModel = tabVzd.convertRowIndexToModel(selectedRowTable);
                if (selectedRowModel > -1) {
                    // Declared outside the try so the error message in the catch can show the
                    // address that failed to parse.
                    String kimAddress = "";
                    try {
                        kimAddress = (String) tmVzd.getValueAt(selectedRowModel, 5);
                        kimAddressSelected = new InternetAddress(kimAddress);
                        // Closes only after the address has parsed, so a returned address is
                        // always an InternetAddress built from the row's mail value.
                        dispose();
                    } catch (AddressException ex) {
                        String message = "Fehler bei der Bestimmung der KIM-Mailadresse: " 
                                + ex.getMessage();
                        KIM.logger.log(Level.WARNING, message, ex);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM",
                                "Fehler beim Bestimmen der KIM-Mailadresse",
                                "<html>Aus den angegebenen Daten<br>" + kimAddress 
                                        + "<br>konnte keine KIM-Mailadresse bestimmt werden.</html>");
                    }
                }
            }
        });
        btnSelectKimAddress.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnSelectKimAddress.getActionMap().put("ENTER", new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                btnSelectKimAddress.getActionListeners()[0].actionPerformed(e);
            }
        });

        // JIDE's ButtonPanel lays out the action buttons in the order they are added below.
        // Schließen is added last.
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        // The mode picks the action buttons. Single recipient offers "Auswählen", multiple
        // recipients offer An/Cc, and edit offers "new entry" when there is no doctor and "apply
        // address" when there is one. "Schließen" is always present.
        if (dialogMode == DIALOG_MODE_SINGLE_RECIPIENT) {
            buttonPanel.add(btnSelectKimAddress);
        }
        if (dialogMode == DIALOG_MODE_MULTI_RECIPIENTS) {
            buttonPanel.add(btnAddTo);
            buttonPanel.add(btnAddCc);
        }
        if (dialogMode == DIALOG_MODE_EDIT) {
            if (uArzt == null) {
                buttonPanel.add(btnNewEntry);
            } else {
                buttonPanel.add(btnSetAddress);
            }
        }
        buttonPanel.add(cancelButton);
        // An etched line with 5 pixels of padding inside it separates the buttons from the form.
        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED,
                1), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setBorder(border);

        JPanel formPanel = new JPanel(new MigLayout());
        // row tracks the MigLayout row so each text field lands in column 1 of its line. In
        // multi-recipient mode the An and Cc rows come first, so BSNR is on row 2; otherwise it is
        // on row 0.
        int row = 0;
        if (dialogMode == DIALOG_MODE_MULTI_RECIPIENTS) {
            formPanel.add(lblAn);
            // Each recipient pane spans the two columns to the right of its label, and wrap ends
            // the line. That is why row is raised once per pane.
            formPanel.add(scrRecipients, "h " + (int) (100 * skalierung) + ", w " + (int) (400 * skalierung) + ", spanx 2, wrap");
            row ++;
            formPanel.add(lblCc);
            formPanel.add(scrCc, "h " + (int) (100 * skalierung) + ", w " + (int) (400 * skalierung) + ", spanx 2, wrap");
            row ++;
        }
        formPanel.add(lblBSNR);
        // "cell 1 row" pins the field to column 1 of the current line. row must match the number
        // of lines added so far, or fields would land on the wrong line.
        formPanel.add(txfBSNR, "cell 1 " + row);
        formPanel.add(btnSucheBSNR, "wrap");
        row ++;
        formPanel.add(lblPLZ);
        formPanel.add(txfPLZ, "cell 1 " + row);
        formPanel.add(btnSuchePLZ, "wrap");
        row ++;
        formPanel.add(lblKimAddress);
        formPanel.add(txfKimAddress, "cell 1 " + row);
        formPanel.add(btnSucheKIM, "wrap");
        row ++;
        // The results table spans all three columns on its own line below the search fields.
        formPanel.add(scrVzd, "spanx 3, wrap");
        // The summary of the doctor's data appears only when a doctor was passed in, matching the
        // arztString built above.
        if (uArzt != null) {
            formPanel.add(lblSelectedData);
            formPanel.add(txfSelectedData);
        }

        setLayout(new BorderLayout());
        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever component has focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        // pack sizes the window from the preferred sizes set above. It is centred on the main
        // frame and then blocks in setVisible until one of the dispose paths runs.
        pack();
        setLocationRelativeTo(KIM.evaClient.getMainFrame());
        setVisible(true);
    }
    
    /**
     * The search buttons each pass only their own field and empty strings for the rest, so from
     * them only the single-attribute filters arise. errorMessage is shown only when that field is
     * not valid.
     */
    public void doSearch(String bsnr, String plz, String kimAddress, String errorMessage) {
        // getSearchFilter never returns null. When no field is valid it returns its ERROR&&
        // marker, and then the caller's errorMessage is shown instead of that text. Example: a
        // BSNR of "12345" fails the nine-digit check, so the BSNR button shows its 9-stellige
        // message.
        String searchFilter = getSearchFilter(bsnr, plz, kimAddress);
        if (searchFilter != null && !searchFilter.startsWith("ERROR&&")) {
            // If the search throws, listResult keeps the previous results, and the table below is
            // rebuilt from them.
            try {
                // The worker adds an error entry at index 0 rather than throwing, so directory
                // failures usually arrive through this check and not through the catch.
                listResult = searchVZD(searchFilter);
                // The error map is removed before the list reaches the table, so the table shows
                // only data rows. Its message is shown in a dialog.
                if (!listResult.isEmpty() && listResult.get(0).containsKey("ERROR")) {
                    String searchError = listResult.get(0).get("ERROR").get(0);
                    listResult.remove(0);
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM",
                            "Suche im Verzeichnisdienst", searchError);
                }
            } catch (InterruptedException | ExecutionException | TimeoutException | 
                    RejectedExecutionException | IllegalArgumentException | IndexOutOfBoundsException ex) {
                String message = "Fehler bei der Suche im VZD: " + ex.getMessage();
                EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM",
                        "Suche im Verzeichnisdienst", message);
                KIM.logger.log(Level.SEVERE, message, ex);
            }
            // A new model is set even after an error or an exception. The table then shows
            // whatever listResult holds at that point.
            tmVzd = new VZDTableModel(listResult);
            tabVzd.setModel(tmVzd);
        } else {
            EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, JOptionPane.ERROR_MESSAGE, "KIM",
                    "Suche im Verzeichnisdienst",
                    errorMessage);
        }
    }
    
    /**
     * Builds an LDAP filter from whichever inputs are valid, joining several with OR. A single
     * criterion is returned without the surrounding parentheses. If nothing is valid, the result
     * starts with "ERROR&&", the marker doSearch checks for. BSNR and PLZ go in unescaped because
     * they are all digits by then; only the KIM address is escaped.
     */
    public String getSearchFilter(String bsnr, String plz, String kimAddress) {
        // Each branch needs its inputs to be valid; checked from the most to the fewest criteria.
        // Example: BSNR "123456789" and PLZ "12345" with an empty address give
        // "(|(domainID=123456789)(postalCode=12345))".
        String searchFilter;
        // matches() must cover the whole string, so this needs exactly nine digits. "123456789"
        // passes; "12345678" and "1234567890" do not. The PLZ check below works the same way with
        // five digits.
        boolean bsnrValid = bsnr != null && bsnr.matches("^\\d{9}");
        boolean plzValid = plz != null && plz.matches("^\\d{5}");
        // Any non-empty text counts as a valid address. Its form is not checked here.
        boolean kimAddressValid = kimAddress != null && !kimAddress.isEmpty();
        // Only a valid address is escaped. An invalid one passes through unchanged but is never
        // used in a filter.
        String kimAddressFilterValue = kimAddressValid ? escapeLdapFilterValue(kimAddress) : kimAddress;
        if (bsnrValid && plzValid && kimAddressValid) {
            searchFilter = "(|(domainID=" + bsnr + ")(postalCode=" + plz + ")(mail=" + kimAddressFilterValue + "))";
        } else if (bsnrValid && plzValid) {
            searchFilter = "(|(domainID=" + bsnr + ")(postalCode=" + plz + "))";
        } else if (bsnrValid && kimAddressValid) {
            searchFilter = "(|(domainID=" + bsnr + ")(mail=" + kimAddressFilterValue + "))";
        } else if (plzValid && kimAddressValid) {
            searchFilter = "(|(postalCode=" + plz + ")(mail=" + kimAddressFilterValue + "))";
        } else if (bsnrValid) {
            searchFilter = "domainID=" + bsnr;
        } else if (plzValid) {
            searchFilter = "postalCode=" + plz;
        } else if (kimAddressValid) {
            searchFilter = "mail=" + kimAddressFilterValue;
        } else {
            // The text after the marker is never shown by doSearch, which uses the errorMessage
            // given by its caller instead.
            searchFilter = "ERROR&&Es wurde kein passender Suchfilter angegeben.";
        }
        return searchFilter;
    }

    /**
     * Escapes the characters that have a meaning in an LDAP filter value as a backslash plus two
     * hex digits, so a typed address cannot alter the filter. Example: "a*b(c)" becomes
     * "a\2ab\28c\29".
     */
    private static String escapeLdapFilterValue(String value) {
        // The initial capacity is the input length. The builder grows when an escape turns one
        // character into three.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // Each replacement is a backslash followed by the two-digit hex code of the character,
            // in the style of RFC 4515. Every other character is copied unchanged.
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Runs the directory search in a SwingWorker behind a ProgressDialog and returns the rows it
     * collected. On failure, done() puts a map with the single key "ERROR" at index 0.
     */
    public List<Map<String, List<String>>> searchVZD(String searchFilter) throws InterruptedException, 
            ExecutionException, TimeoutException, RejectedExecutionException, IllegalArgumentException, IndexOutOfBoundsException {

        // The worker adds rows to this list in doInBackground, and done() may insert an error
        // entry at index 0. It is the list this method returns.
        List<Map<String, List<String>>> listSearchResult = new ArrayList<>();

        // The result type is String, but doInBackground only ever returns "SUCCESS". Search errors
        // arrive in done() as exceptions.
        SwingWorker swingWorker = new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                // The connector is set up only once. The connection data is read from the server
                // only on the first search, and later searches reuse that setup.
                if (!LDAPConnector.isInitialized()) {
                    // The server address and port, the key store, the certificate and the password
                    // are read from the server with executeCommand. The password is read through
                    // the call without string translation.
                    String tiConnectorIp = KIM.evaConnector.executeCommand(KIM.uci, 
                            "W $$getKonnektorIP^TIVER05(" + KIM.evaClient.getEIO() + ")");
                    String ldapPort = KIM.evaConnector.executeCommand(KIM.uci, 
                            "W $G(^PRM(\"TI\",\"KONNEKTOR\",\"VZD\",\"PORT\"))");
                    String evaP12AsBase64 = KIM.evaConnector.executeCommand(KIM.uci, 
                            "w $$GETVAL^UTIL1(\"^PRM(\"\"TI\"\",\"\"KONNEKTOR\"\",\"\"eva.p12\"\")\")");
                    String konnektorCertAsBase64 = KIM.evaConnector.executeCommand(KIM.uci, 
                            "w $$GETVAL^UTIL1(\"^PRM(\"\"TI\"\",\"\"KONNEKTOR\"\",\"\"konnektor.cer\"\")\")");
                    String evaP12Password = KIM.evaConnector.executeCommandWithoutStringTranslation(KIM.uci, 
                            "w $$PASSDEC^UTIL1($G(^PRM(\"TI\",\"KONNEKTOR\",\"eva.p12.pw\")))");
                    if (evaP12Password == null || evaP12Password.isEmpty()) {
                        evaP12Password = "123456";
                    }
                    // The key store and the connector certificate arrive as Base64 text and are
                    // decoded to bytes here.
                    LDAPConnector.initialize(KIM.logger, tiConnectorIp, ldapPort, 
                            Base64.getDecoder().decode(evaP12AsBase64.getBytes()), evaP12Password.toCharArray(),
                            Base64.getDecoder().decode(konnektorCertAsBase64.getBytes()));
                }
                // LDAPConnector runs the search with the filter exactly as built by
                // getSearchFilter.
                NamingEnumeration<SearchResult> results = LDAPConnector.search(KIM.logger, searchFilter);
            
                while (results.hasMore()) {
                    // Every attribute of a result becomes one map entry, holding all its values,
                    // so an entry with several values keeps them in order.
                    Attributes resultAttributes = results.next().getAttributes();
                    NamingEnumeration<String> attributeIds = resultAttributes.getIDs();
                    Map<String, List<String>> mapAttributeValues = new HashMap<>();
                    while (attributeIds.hasMore()) {
                        String attributeId = attributeIds.next();
                        Attribute resultAttribute = resultAttributes.get(attributeId);
                        List<String> listValues = new ArrayList<>();
                        NamingEnumeration enumeration = resultAttribute.getAll();
                        while (enumeration.hasMore()) {
                            // toString is used for every value, whatever type the directory
                            // returns for it.
                            listValues.add(enumeration.next().toString());
                        }
                        mapAttributeValues.put(attributeId, listValues);
                    }
                    // Eintrag mit mehreren Mailadressen: je Adresse eine eigene Zeile
                    List<String> listMail = mapAttributeValues.get("mail");
                    // Example: an entry whose mail list is [a, b] becomes two rows, one with mail
                    // [a] and one with [b]. All other attributes share the same list objects.
                    if (listMail != null && listMail.size() > 1) {
                        for (String mail : listMail) {
                            List<String> listOneMailAddress = new ArrayList<>();
                            listOneMailAddress.add(mail);
                            Map<String, List<String>> newMap = new HashMap<>();
                            for (String attribute : mapAttributeValues.keySet()) {
                                newMap.put(attribute, mapAttributeValues.get(attribute));
                            }
                            newMap.put("mail", listOneMailAddress);
                            listSearchResult.add(newMap);
                        }
                    } else {
                        // An entry with zero or one mail address is added as a single row.
                        listSearchResult.add(mapAttributeValues);
                    }
                }
                return "SUCCESS";
            }

            @Override
            protected void done() {
                // Fired before get() so listeners are notified even when the search failed.
                firePropertyChange("RESULT", null, null);
                try {
                    // doInBackground only ever returns "SUCCESS", so errors reach this method
                    // through the ExecutionException branch.
                    String result = get();
                    if (result.startsWith("ERROR&&")) {
                        List<String> errorList = new ArrayList<>();
                        errorList.add("Fehler bei der Suche im Verzeichnisdienst: " + result.split("ERROR&&")[1]);
                        Map<String, List<String>> errorMap = new HashMap<>();
                        errorMap.put("ERROR", errorList);
                        listSearchResult.add(0, errorMap);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // The exception message ends up as the error text that doSearch shows to the
                    // user.
                    String message = "Fehler bei der Suche im Verzeichnisdienst: " + ex.getMessage();
                    KIM.logger.log(Level.WARNING, message, ex);
                    List<String> errorList = new ArrayList<>();
                    errorList.add(message);
                    Map<String, List<String>> errorMap = new HashMap<>();
                    errorMap.put("ERROR", errorList);
                    // The error goes in at index 0 because doSearch checks only the first map for
                    // the ERROR key.
                    listSearchResult.add(0, errorMap);
                }
            }
        };
        // The worker is handed to ProgressDialog, which gets the main frame as its parent along
        // with the title and the waiting text.
        ProgressDialog progressDialog = new ProgressDialog(KIM.evaClient, 
                swingWorker, KIM.evaClient.getMainFrame(), null,false, null, true,
                "KIM", "Suche im Verzeichnisdienst", "Die Suche im Verzeichnisdienst wird durchgeführt...");
        progressDialog.showDialog();
        // Returns the list the worker fills. doSearch reads it at once and looks at index 0 for an
        // error.
        return listSearchResult;
    }
    
    /**
     * True once at least one new address book entry was stored while this dialog was open.
     */
    public boolean isSaved() {
        return saved;
    }
    
    /**
     * Null unless the select or apply action parsed a row's address and closed the dialog.
     */
    public InternetAddress getKimAddressSelected() {
        return kimAddressSelected;
    }

    /**
     * Shows the result maps as six fixed columns, taking the first value of each attribute. A
     * missing attribute shows "". The list is held by reference, not copied.
     */
    class VZDTableModel extends AbstractTableModel {

        /**
         * Only the reference is kept, so later changes to the list, such as doSearch removing the
         * error entry, show in the table.
         */
        private List<Map<String, List<String>>> entryList;

        public VZDTableModel(List<Map<String, List<String>>> entryList) {
            this.entryList = entryList;
        }

        @Override
        public int getRowCount() {
            // One table row per map. After the split in searchVZD, that means one row per mail
            // address.
            return entryList.size();
        }

        @Override
        public int getColumnCount() {
            return 6;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Every column reads only the first value of its attribute, even when the directory
            // returned several.
            Map<String, List<String>> mapAttributes = entryList.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    List<String> listCn = mapAttributes.get("cn");
                    List<String> listDisplayName = mapAttributes.get("displayName");
                    // Uses cn, falls back to displayName, and gives "" when both are missing.
                    return listCn != null ? listCn.get(0) : (listDisplayName != null ? listDisplayName.get(0) : "");
                case 1:
                    List<String> listSpecialization = mapAttributes.get("specialization");
                    if (listSpecialization == null) {
                        return "";
                    }
                    // The raw specialization value is turned into display text through the map
                    // read in initComponents.
                    return AccountOverviewDialog.resolveSpecialization(listSpecialization.get(0), mapSpecialization);
                case 2:
                    List<String> listStreetAddress = mapAttributes.get("streetAddress");
                    return listStreetAddress != null ? listStreetAddress.get(0) : "";
                case 3:
                    List<String> listPostalCode = mapAttributes.get("postalCode");
                    List<String> listLocalityName = mapAttributes.get("localityName");
                    String plz = listPostalCode != null ? listPostalCode.get(0) : "";
                    String localityName = listLocalityName != null ? listLocalityName.get(0) : "";
                    // Example: "12345" and "Musterstadt" give "12345 Musterstadt". Without a
                    // postal code only the place name is shown.
                    return (plz != null && !plz.isEmpty()) ? plz + " " + localityName : localityName;
                case 4:
                    List<String> listDomainID = mapAttributes.get("domainID");
                    // The domainID attribute is shown as the BSNR, and it is also the attribute
                    // the BSNR search filters on.
                    return listDomainID != null ? listDomainID.get(0) : "";
                case 5:
                    List<String> listMail = mapAttributes.get("mail");
                    // After the split in searchVZD, each row holds at most one mail address, so
                    // index 0 is the row's only address.
                    return listMail != null ? listMail.get(0) : "";
            }
            // Any column index outside 0..5 yields null.
            return null;
        }

        @Override
        public String getColumnName(int columnIndex) {
            // The headers match the column order of getValueAt. The listeners rely on column 0 for
            // the name, 4 for the BSNR and 5 for the address.
            switch (columnIndex) {
                case 0:
                    return "Name";
                case 1:
                    return "Fachrichtung";
                case 2:
                    return "Adresse";
                case 3:
                    return "PLZ Ort";
                case 4:
                    return "BSNR";
                case 5:
                    return "KIM-Mailadresse";
            }
            return null;
        }
    }

    /**
     * Must be called before initComponents to take effect, since the table model is built there.
     */
    public void setListResult(List<Map<String, List<String>>> listResult) {
        // Only the reference is stored. initComponents uses it as the first table content and
        // replaces a null with an empty list.
        this.listResult = listResult;
    }
}
