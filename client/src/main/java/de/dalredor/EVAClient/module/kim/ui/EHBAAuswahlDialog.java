/*
 * Lets the user pick the health professional card (eHBA) that will sign documents, either by a
 * single signature or by a stored comfort signature, and returns that pick as a delimited string.
 * A caller builds the dialog, which refreshes the shared static list of comfort signatures, then
 * calls showDialog with the raw card list (fetched by getCardString) and finally reads getChoice.
 * showDialog loads the stored preselection, parses the cards, builds one table row per comfort
 * signature or card, and shows a modal table. Picking a comfort row can delete, renew or create a
 * comfort signature through background workers, or check its password, before the choice is
 * stored. The static helpers at the end keep the shared comfort signature list in step with the
 * cards that are present, guarding it with its own monitor.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaListDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.PasswordInputDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.kim.admin.am.Card;
import de.dalredor.EVAClient.module.kim.admin.am.ComfortSignature;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.text.StringEscapeUtils;
import org.jdesktop.swingx.JXTable;

/**
 * Dialog zur Auswahl des signierenden eHBAs.
 */
public class EHBAAuswahlDialog extends JDialog {
    
    /**
     * Per-dialog copy of the shared comfort signature list, taken after it was pruned to the cards
     * present now; showDialog builds the comfort rows from it.
     */
    private final ArrayList<ComfortSignature> availableComfortSignatures = new ArrayList<>();
    /**
     * When true, a database warning is shown as soon as the window opens, so the user knows
     * comfort signatures may be missing from the list.
     */
    private boolean showComfortSignaturesWarning;
    /**
     * Cards parsed from the current card list. Cards that already have a comfort signature are
     * removed from it before the single-signature rows are built.
     */
    private ArrayList<Card> availableHBAs;
    /**
     * Table rows in model order. The table model reads this list directly, and choice and the
     * modelRow arguments are indexes into it.
     */
    private final ArrayList<EHBATableEntry> tableEntries = new ArrayList<>();
    private JXTable ehbaTable;
    /**
     * Read from the database in readValuesCurl. When true, an existing comfort signature asks for
     * its password if the logged-in abbreviation has no stored password.
     */
    private boolean abbreviationSwitchingAllowed = true;
    private String abbreviation;
    /**
     * Decrypted password of the logged-in abbreviation. It stays empty if there is no abbreviation
     * or no stored password. It can be offered as the password for a new comfort signature.
     */
    private String abbreviationPassword = "";
    /**
     * Defaults to COMFORT. readValuesCurl switches it to SINGLE only when the stored preselection
     * names SINGLE.
     */
    private SignatureType preselectedSignatureType = SignatureType.COMFORT;
    private String preselectedCardHolderName = "";
    /**
     * -1 means nothing chosen (closed or escaped), -2 means there were neither cards nor comfort
     * signatures, and any other value is a model row index into tableEntries.
     */
    private int choice = -1;
    /**
     * Maps each parsed Card object to the raw "<<"-separated string it came from. That string is
     * handed on in the choice result and parsed for LANR and AKZ list.
     */
    private Map<Card, String> cardStringMap;
    /**
     * Number of documents to sign. It is compared with the remaining comfort signatures in
     * chooseAndDispose.
     */
    private int numberOfBeans;
    private EVAClientInterface evaClient;
    private EVAConnector evaConnector;
    private String uci;
    private Logger logger;
    private Component parentComponent;
    /**
     * Static and shared by all dialogs. The constructor replaces it with the caller's list, and
     * every change to it happens inside synchronized blocks on the list.
     */
    private static List<ComfortSignature> comfortSignatures;
    /**
     * Static lock that lets only one determineActiveComfortSignatures refresh run at a time. The
     * constructor replaces it with the caller's lock.
     */
    private static Lock comfortSignatureRefreshLock = new ReentrantLock();
    
    /**
     * Fetches the raw HBA card list for the workplace through the KIMUTIL callGetCards routine on
     * a SwingWorker while a ProgressDialog is shown. The user id is fixed and the card terminal id
     * is empty. On a database error the worker yields "ERROR&&" plus the message instead of
     * throwing.
     */
    public String getCardString(String mandant, String workplaceId) {
        String userID = "evaUser1", ctID = "";
        
        SwingWorker swingWorker = new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground () {
                try {
                    String cards = evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall(
                                "W $$callGetCards^KIMUTIL",
                                new Object[] {
                                workplaceId,
                                "HBA",
                                userID,
                                ctID,
                                mandant }));
                    
                    // Logged at FINE only, so the full card response shows up only when verbose
                    // logging is enabled.
                    logger.log(Level.FINE, "Ergebnis HBA-Karten: " + cards);
                    return cards;
                } catch (RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.SEVERE, "Fehler beim Abrufen der Karten: " + ex.getMessage());
                    // Errors are turned into a string result so that done() and the progress
                    // dialog still get a value to pass on.
                    return "ERROR&&" + ex.getMessage();
                }
            }
            
            @Override
            protected void done () {
                String cards = null;
                try {
                    // get() rethrows anything doInBackground threw; cards then stays null.
                    cards = get();
                } catch (InterruptedException | ExecutionException ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                } finally {
                    // Fires in finally so the RESULT property change happens even when get()
                    // fails. In that case the new value is null, which showDialog reports as "no
                    // answer".
                    firePropertyChange("RESULT", null, cards);
                }
            }
        };
        
        ProgressDialog progressDialog = new ProgressDialog(evaClient, swingWorker, evaClient.getMainFrame(),
                null, false, null, true, SIGNATURE_NAME, "Abfrage der Karten",
                "Die verfügbaren eHBAs werden abgefragt...");
        // The value returned by the progress dialog is cast to String and handed back as the raw
        // card list.
        return (String) progressDialog.showDialog();
    }
    
    
    /**
     * Stores the collaborators, then replaces the shared static comfort signature list and reloads
     * it from the database at once. Construction therefore blocks the calling thread on database
     * calls. A null documentation abbreviation becomes "", so the later trim() and equals calls
     * never see null.
     */
    public EHBAAuswahlDialog(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, Logger logger,
            Component parentComponent, int numberOfBeans, List<ComfortSignature> comfortSignatures,
            Lock comfortSignatureRefreshLock) {
        this.evaClient = evaClient;
        this.evaConnector = evaConnector;
        this.uci = uci;
        this.logger = logger;
        this.parentComponent = parentComponent;
        this.numberOfBeans = numberOfBeans;
        this.comfortSignatures = comfortSignatures;
        determineActiveComfortSignatures(evaClient, evaConnector, uci, logger);
        this.comfortSignatureRefreshLock = comfortSignatureRefreshLock;
        abbreviation = Optional.ofNullable(evaClient.getDokumentationsKuerzel()).orElse("");
        cardStringMap = new HashMap<>();
    }
            
            
    /**
     * Must run after the constructor. It reads preselection and password data first, then parses
     * the card list. It returns early with a message on any error. Otherwise it shows the modal
     * table and returns only after the dialog is disposed, so getChoice is read afterwards.
     */
    public void showDialog(String mandant, String workplaceId, String cards) {
        // Reads the abbreviation password and the preselection before the table is built, so
        // showComponents can apply the preselection.
        String result = readValuesCurl();
        if (result.startsWith("ERROR&&")) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, SIGNATURE_NAME, "Auswahl des eHBA",
                    result.split("&&")[1]);
            return;
        }
        
        // A null here means the background query ended without a result; see getCardString.done.
        if (cards == null) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, SIGNATURE_NAME, "Auswahl des eHBA",
                    "Beim Abfragen der eHBAs wurde keine Antwort erhalten.");
            logger.log(Level.SEVERE, "Beim Abfragen der eHBAs wurde keine Antwort erhalten.");
            return;
        }
        
        // The regex ">>+" matches two or more ">" characters, and the limit 2 splits only once.
        // Example: "0>>>>A<<...>>B<<..." gives ["0", "A<<...>>B<<..."].
        String[] cardsData = cards.split(">>+", 2);
        if (cardsData.length == 2) {
            // Element 0 is a status code where "0" means success. For any other code, element 1 is
            // the error text shown to the user.
            if (!cardsData[0].equals("0")) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, SIGNATURE_NAME, "Auswahl des eHBA",
                        "Fehler beim Abrufen der Karten: " + cardsData[1]);
                logger.log(Level.SEVERE, "Fehler beim Abrufen der Karten: " + cardsData[1]);
                return;
            }
            // Each ">>"-separated part is one card. A payload made only of separators yields an
            // empty array. An empty payload yields one empty string, which then fails the
            // field-count check below.
            String[] cardsDataSplit = cardsData[1].split(">>");
            if (cardsDataSplit.length == 0) {
                EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, SIGNATURE_NAME, "Auswahl des eHBA",
                        "Es wurden keine eHBAs zum Arbeitsplatz " + workplaceId + " gefunden.");
                return;
            }
            availableHBAs = new ArrayList<>(cardsDataSplit.length);
            cardStringMap = new HashMap<>();
            for (String cardString : cardsDataSplit) {
                String[] cardArray = cardString.split("<<");
                // A card needs at least nine "<<" fields, because index 8 holds the ICCSN. Shorter
                // entries are only logged and skipped.
                if (cardArray.length < 9) {
                    logger.log(Level.WARNING, "Zu wenige Kartendaten empfangen: " + cardString);
                } else {
                    Card card = new Card();
                    // Field layout used here: 0 handle, 1 type, 2 holder, 3 card terminal id, 8
                    // ICCSN. Field 6 is parsed later by EHBATableEntry.
                    card.setHandle(cardArray[0]);
                    card.setType(cardArray[1]);
                    card.setHolder(cardArray[2]);
                    card.setCtId(cardArray[3]);
                    card.setIccsn(cardArray[8]);
                    availableHBAs.add(card);
                    // The raw string is kept per card, so table entries and the final choice can
                    // pass it on unchanged.
                    cardStringMap.put(card, cardString);
                }
            }
            
            // Drops comfort signatures from the shared list whose card handle is not among the
            // cards reported now. Because of this, every remaining signature has a matching card
            // in the handle map below.
            updateComfortSignatures(availableHBAs, comfortSignatures);
            // The shared list is copied after pruning, so this dialog keeps a stable snapshot even
            // if a later refresh clears the shared list.
            availableComfortSignatures.addAll(comfortSignatures);
            
            if (availableHBAs.isEmpty() && availableComfortSignatures.isEmpty()) {
                // -2 makes getChoice return "-". The dialog is never shown in this case.
                choice = -2;
                return;
            } else {
                // Create map of card handles - and remove all cards associated with
                // a comfort signature for that card
                HashMap<String, Card> cardHandlesMap = availableHBAs.stream().collect(
                        Collectors.toMap(Card::getHandle, Function.identity(), (a, b) -> a, HashMap::new));
                
                // Each comfort signature takes the card string from this query. Its card is then
                // removed from availableHBAs, so that card gets no separate single-signature row.
                availableComfortSignatures.forEach((comfortSignature) -> {
                    Card card = cardHandlesMap.get(comfortSignature.getCard().getHandle());
                    comfortSignature.setCardString(cardStringMap.get(card));
                    // Remove card
                    availableHBAs.remove(card);
                    // Add comfort signature
                    tableEntries.add(new EHBATableEntry(comfortSignature));
                });
                
                // Every card without a comfort signature gets two rows: a COMFORT row that creates
                // a new comfort signature on selection, and a SINGLE row.
                availableHBAs.forEach((card) -> {
                    tableEntries.add(new EHBATableEntry(new ComfortSignature(evaClient, evaConnector, uci, logger,
                            card, cardStringMap.get(card)), true));
                    tableEntries.add(new EHBATableEntry(card, cardStringMap.get(card)));
                });
                
                // All COMFORT rows, including the creation rows, sort before SINGLE rows. Within a
                // group, rows are ordered by holder name. Example: a creation row for holder B
                // sorts after an existing comfort row for A and before any single row.
                Collections.sort(tableEntries, (a, b) -> {
                    if (a.getSignatureType() == SignatureType.COMFORT && b.getSignatureType() == SignatureType.SINGLE) {
                        return -1;
                    } else if (a.getSignatureType() == SignatureType.SINGLE && b.getSignatureType()
                            == SignatureType.COMFORT) {
                        return 1;
                    } else {
                        return a.getCardHolderName().compareTo(b.getCardHolderName());
                    }
                });
                
                // Builds the UI and blocks until the modal dialog closes.
                showComponents(mandant, workplaceId);
            }
        } else {
            // Reached when the response contains no run of two or more ">" at all, for example a
            // plain "ERROR&&..." string from getCardString.
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 0, SIGNATURE_NAME, "Auswahl des eHBA",
                    "Unerwartete Antwort von der Datenbank: " + cards);
            logger.log(Level.SEVERE, "Unerwartete Antwort von der Datenbank: " + cards);
        }
    }
    
    
    /**
     * One table row. Its type, holder and terminal id are fixed when it is built. Only the card
     * string can be replaced, after a comfort signature has been created. LANR and AKZ list are
     * derived from field 6 of the card string, and every failed parsing step leaves them as "".
     */
    private static class EHBATableEntry {

        private final SignatureType signatureType;
        private final String cardHolderName;

        private final String cardTerminalID;
        private String cardString;
        private String lanr;
        private String akzList;
        private final Card card;
        private ComfortSignature comfortSignature;
        private boolean comfortSignatureCreation;

        /**
         * Builds a SINGLE row for a card. LANR and AKZ list are parsed from the raw card string,
         * which may be null.
         */
        public EHBATableEntry(Card card, String cardString) {
            this.card = card;

            signatureType = SignatureType.SINGLE;
            cardHolderName = card.getHolder();
            cardTerminalID = card.getCtId();
            this.cardString = cardString;

            // Split card string to read LANR and AkzList
            if (cardString != null) {
                // Field 6 of the "<<"-separated card string is a "$&"-separated context. Its
                // element 5 is the LANR and element 6 is the Base64 AKZ list. Example: context
                // "a$&b$&c$&d$&e$&123$&<base64>" gives LANR "123".
                String[] cardStringSplit = cardString.split("<<");
                if (cardStringSplit.length > 6) {
                    String context = cardStringSplit[6];
                    // Und nun 5. und 6. Parameter (ld nr, akz liste)
                    String[] contextSplit = context.split("\\$&");
                    if (contextSplit.length > 5) {
                        lanr = contextSplit[5];
                    } else {
                        lanr = "";
                    }

                    if (contextSplit.length > 6) {
                        // Die AKZ-Liste ist Base64-kodiert
                        String akzBase64 = contextSplit[6];
                        // Only characters of the standard Base64 alphabet pass this check, and the
                        // "+" in the pattern requires at least one character. URL-safe "-" and "_"
                        // are rejected, so the AKZ list becomes "".
                        if (akzBase64.matches("^[abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890/+=]+$")) {
                            try {
                                // The decoder can still throw IllegalArgumentException for bad
                                // length or padding, which is handled below. The decoded bytes use
                                // the platform default charset before MumpsHelper.stringEVA2Java
                                // converts them.
                                akzList = MumpsHelper.stringEVA2Java(new String(Base64.getDecoder().decode(akzBase64)));
                            } catch (IllegalArgumentException ex) {
                                akzList = "";
                            }
                        } else {
                            akzList = "";
                        }
                    } else {
                        akzList = "";
                    }
                } else {
                    lanr = "";
                    akzList = "";
                }
            } else {
                lanr = "";
                akzList = "";
            }
        }

        /**
         * Builds a COMFORT row for an existing signature. The card and card string come from the
         * signature, and LANR and AKZ list are parsed exactly as in the card constructor.
         */
        public EHBATableEntry(ComfortSignature comfortSignature) {
            this.comfortSignature = comfortSignature;

            signatureType = SignatureType.COMFORT;
            card = comfortSignature.getCard();
            cardHolderName = card.getHolder();
            cardTerminalID = card.getCtId();
            cardString = comfortSignature.getCardString();
            // Split card string to read LANR and AkzList
            if (cardString != null) {
                String[] cardStringSplit = cardString.split("<<");
                if (cardStringSplit.length > 6) {
                    String context = cardStringSplit[6];
                    // Und nun 5. und 6. Parameter (ld nr, akz liste)
                    String[] contextSplit = context.split("\\$&");
                    if (contextSplit.length > 5) {
                        lanr = contextSplit[5];
                    } else {
                        lanr = "";
                    }

                    if (contextSplit.length > 6) {
                        // Die AKZ-Liste ist Base64-kodiert
                        String akzBase64 = contextSplit[6];
                        if (akzBase64.matches("^[abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890/+=]+$")) {
                            try {
                                akzList = MumpsHelper.stringEVA2Java(new String(Base64.getDecoder().decode(akzBase64)));
                            } catch (IllegalArgumentException ex) {
                                akzList = "";
                            }
                        } else {
                            akzList = "";
                        }
                    } else {
                        akzList = "";
                    }
                } else {
                    lanr = "";
                    akzList = "";
                }
            } else {
                lanr = "";
                akzList = "";
            }
        }

        /**
         * Marks a COMFORT row whose selection creates a new comfort signature for the card instead
         * of using an existing one.
         */
        public EHBATableEntry(ComfortSignature comfortSignature, boolean comfortSignatureCreation) {
            this(comfortSignature);
            this.comfortSignatureCreation = comfortSignatureCreation;
        }

        public SignatureType getSignatureType() {
            return signatureType;
        }

        /**
         * SINGLE rows always read "Einzelsignatur". For COMFORT rows the creation flag wins over
         * the counter. Any count of zero or below shows "?", which covers the -1 that
         * determineActiveComfortSignatures sets when counts are unknown.
         */
        public String getSignatureTypeText() {
            if (signatureType == SignatureType.SINGLE) {
                return "Einzelsignatur";
            } else {
                int remainingSignatures = comfortSignature.getRemainingSignatures();
                if (comfortSignatureCreation) {
                    return "Komfortsignatur erstellen";
                }
                if (remainingSignatures > 1) {
                    return "Komfortsignatur (" + remainingSignatures + " verbleibend)";
                } else if (remainingSignatures == 1) {
                    return "Komfortsignatur (eine verbleibend)";
                } else {
                    return "Komfortsignatur (? verbleibend)";
                }
            }
        }

        public String getCardHolderName() {
            return cardHolderName;
        }

        public String getCardTerminalID() {
            return cardTerminalID;
        }

        public Card getCard() {
            return card;
        }

        public ComfortSignature getComfortSignature() {
            return comfortSignature;
        }

        public boolean isComfortSignatureCreation() {
            return comfortSignatureCreation;
        }

        public String getCardString() {
            return cardString;
        }

        public void setCardString(String cardString) {
            this.cardString = cardString;
        }

        public String getLanr() {
            return lanr;
        }

        public String getAkzList() {
            return akzList;
        }
    }

    /**
     * The constant names are written into the stored preselection by getChoice and compared in
     * readValuesCurl, so renaming them changes the stored format.
     */
    private enum SignatureType {
        SINGLE,
        COMFORT
    }

    /**
     * Read-only view of tableEntries. It has no setters, and AbstractTableModel reports cells as
     * not editable by default.
     */
    private class EHBATableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return tableEntries.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public Object getValueAt(int row, int column) {
            switch (column) {
            case 0:
                // Shows a 1-based number taken from the model row, so the numbers move with the
                // rows when the user sorts the table.
                return row + 1;
            case 1:
                return tableEntries.get(row).getSignatureTypeText();
            case 2:
                return tableEntries.get(row).getCardHolderName();
            case 3:
                return tableEntries.get(row).getLanr();
            case 4:
                return tableEntries.get(row).getAkzList();
            default:
                return "";
            }
        }

        final private String[] columnNames = { "Nr.", "Signaturtyp", "Kartenhaltername", "LANR",
            "Liste von Arztkennzeichen" };

        @Override
        public String getColumnName(int columnIndex) {
            return columnNames[columnIndex];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
            case 0:
                // Integer makes the number column sort numerically, so 10 comes after 9 and not
                // after 1.
                return Integer.class;
            default:
                return String.class;
            }
        }
    }
    
    
    /**
     * Translates choice into the caller's result: "-" for no cards at all, "" for no selection.
     * For a selected row it stores the row as the new preselection, then returns
     * "komfort&uuid&terminal&cardString" or "einzel&holder&terminal&cardString".
     */
    public String getChoice() {
        switch (choice) {
        case -2:
            return "-";
        case -1:
            return "";
        default:
            EHBATableEntry tableEntry = tableEntries.get(choice);
            
            try {
                // The abbreviation-specific slot is written only when an abbreviation is logged
                // in. readValuesCurl reads this slot first.
                if (!abbreviation.trim().isEmpty()) {
                    // Write selection to the database (depending on the currently logged in abbreviation)
                    evaConnector.executeCommand(uci, "S ^PRM(\"TI\",\"COMSIG\",\"KIM\",\"PRESELECTION\","
                            + evaClient.getEIO() + ",\"" + MumpsHelper.escapeQuotationMarks(abbreviation) + "\")=\""
                            + tableEntry.getSignatureType() + "$&"
                            + MumpsHelper.escapeQuotationMarks(tableEntry.getCardHolderName()) + "\"");
                }
                
                // Also write the default selection slot of the workplace
                evaConnector.executeCommand(uci, "S ^PRM(\"TI\",\"COMSIG\",\"KIM\",\"PRESELECTION\","
                        + evaClient.getEIO() + ")=\"" + tableEntry.getSignatureType() + "$&"
                        + MumpsHelper.escapeQuotationMarks(tableEntry.getCardHolderName()) + "\"");
            } catch (MumpsExecuteException | RemoteException ex) {
                // A failed preselection write is only logged. The selected result is still
                // returned.
                logger.log(Level.WARNING, "Auswahl konnte für die Vorauswahl nicht gespeichert werden", ex);
            }
            
            if (tableEntry.getSignatureType() == SignatureType.COMFORT) {
                // A comfort result carries the signature UUID where a single-signature result
                // carries the holder name.
                return "komfort&" + tableEntry.getComfortSignature().getUuid() + "&" + tableEntry.getCardTerminalID()
                        + "&" + tableEntry.getCardString();
            } else {
                return "einzel&" + tableEntry.getCardHolderName() + "&" + tableEntry.getCardTerminalID()
                        + "&" + tableEntry.getCardString();
            }
        }
    }
    
    
    /**
     * Builds and shows the modal dialog: a gradient banner, the single-selection table, an OK
     * button, keyboard and mouse selection, Escape to close, and the preselected row. setVisible
     * blocks until dispose, so showDialog returns only after the user has finished.
     */
    private void showComponents(String mandant, String workplaceId) {
        // Uses the title font of a JIDE BannerPanel in plain style for both banner labels.
        Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
        
        JLabel titleLabel = new JLabel("Signatur mit eHBA", JLabel.CENTER);
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setFont(font);
        
        JLabel subTitleLabel = new JLabel("Auswahl des eHBA", JLabel.CENTER);
        subTitleLabel.setForeground(Color.WHITE);
        subTitleLabel.setFont(font);
        
        JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
            @Override
            protected void paintComponent (Graphics g) {
                super.paintComponent(g);
                // The gradient is painted after super.paintComponent so it is not overdrawn by the
                // panel's own background fill.
                JideSwingUtilities.fillGradient(
                        (Graphics2D) g, new Rectangle(getWidth(), getHeight()),
                        evaClient.getAbasoftRot(),
                        evaClient.getAbasoftRot().brighter(), false);
            }
        };
        
        JLabel iconLabel = new JLabel();
        iconLabel.setIcon(Icons.getImageIcon("48", "status", "dialog-question"));
        
        // An empty 48x48 label on the right balances the 48-pixel icon on the left, so the titles
        // stay centred.
        JLabel dummyLabel = new JLabel();
        dummyLabel.setPreferredSize( new Dimension(48, 48));
        
        bannerPanel.add(iconLabel, "span 1 2");
        bannerPanel.add(titleLabel, "align center");
        bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
        bannerPanel.add(subTitleLabel, "align center");
        float skalierung = evaClient.getFontSizeFactor();
        EHBATableModel tmEHBA = new EHBATableModel();
        ehbaTable = new JXTable(tmEHBA);
        ehbaTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Scales the row height with the client font factor. Example: a factor of 1.25 gives (int)
        // 37.5, which is 37 pixels.
        ehbaTable.setRowHeight((int) (skalierung * 30F));
        int size = getFontMetrics(ehbaTable.getFont()).stringWidth(" Nr. ");
        ehbaTable.getColumn(0).setPreferredWidth(size);
        ehbaTable.packAll();
        // Shows between 3 and 10 rows. Example: 1 entry still reserves 3 rows, and 25 entries show
        // 10 with scrolling.
        ehbaTable.setVisibleRowCount(Math.max(3, Math.min(10, tmEHBA.getRowCount())));
        Misc.patchFocusTraversalKeys(ehbaTable);
        final ListSelectionModel lsmEHBA = ehbaTable.getSelectionModel();
        JScrollPane scrEHBATable = new JScrollPane(ehbaTable);
        ehbaTable.addKeyListener(new KeyAdapter() {
            
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    int tableRow = ehbaTable.getSelectedRow();
                    if (tableRow > -1) {
                        // The user can sort the JXTable, so view rows must be converted before
                        // indexing tableEntries, which is in model order.
                        int modelRow = ehbaTable.convertRowIndexToModel(tableRow);
                        if (modelRow > -1) {
                            chooseAndDispose(modelRow, mandant, workplaceId);
                            // Consuming Enter keeps the table's own Enter handling from also
                            // acting on the key press.
                            e.consume();
                        }
                    }
                }
            }
        });
        ehbaTable.addMouseListener(new MouseAdapter() {
            
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    int row = ehbaTable.rowAtPoint(e.getPoint());
                    // A right click first moves the selection to the row under the pointer, so
                    // later actions work on that row.
                    if (!ehbaTable.isRowSelected(row)) {
                        ehbaTable.changeSelection(row, 0, false, false);
                    }
                    return;
                }
            }
            
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left double-click chooses the row. Single clicks just select it.
                if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 2)) {
                    int tableRow = ehbaTable.getSelectedRow();
                    if (tableRow > -1) {
                        int modelRow = ehbaTable.convertRowIndexToModel(tableRow);
                        if (modelRow > -1) {
                            chooseAndDispose(modelRow, mandant, workplaceId);
                        }
                    }
                }
                
            }
            
        });
        
        JButton okButton = new JButton(new AbstractActions.AbstractOkAction() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                int tableRow = ehbaTable.getSelectedRow();
                if (tableRow > -1) {
                    int modelRow = ehbaTable.convertRowIndexToModel(tableRow);
                    if (modelRow > -1) {
                        chooseAndDispose(modelRow, mandant, workplaceId);
                    }
                } else {
                    // With no selection the dialog just closes, leaving choice at -1.
                    EHBAAuswahlDialog.this.dispose();
                }
            }
        });
        // The button starts disabled and follows the selection, so OK is normally pressed only
        // with a row selected.
        okButton.setEnabled(false);
        lsmEHBA.addListSelectionListener((ListSelectionEvent event) -> {
            okButton.setEnabled(!lsmEHBA.isSelectionEmpty());
        });
        
        
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(scrEHBATable);
        
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        
        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED,
                PartialEtchedBorder.NORTH), BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setBorder(border);
        
        add(bannerPanel, BorderLayout.NORTH);
        add(contentPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened (WindowEvent e) {
                // Shown from windowOpened so the warning appears on top of the already visible
                // dialog.
                if (showComfortSignaturesWarning) {
                    EvaOkDialog.getInstance(evaClient).showDialog(EHBAAuswahlDialog.this, null,
                            1, "Datenbankfehler",
                            "Komfortsignaturen konnten nicht ermittelt werden", "<html>Die angelegten Komfortsignaturen konnten aufgrund eines"
                            + " Datenbankfehlers nicht ermittelt werden.<br>Bitte nutzen Sie stattdessen die "
                            + "Einzelsignatur oder versuchen es in wenigen Minuten erneut.</html>");
                }
            }
            
        });
        
        // Makes Enter press OK anywhere in the dialog. Inside the table, the key listener above
        // handles Enter first and consumes it.
        rootPane.setDefaultButton(okButton);
        rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        // Escape closes the dialog without a choice, so getChoice returns "".
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        
        // Looks for a row whose holder matches the stored preselection. A row with the same holder
        // and the stored type is selected at once. Otherwise the last holder match of the other
        // type becomes the fallback. Before any user sorting, the model index i equals the view
        // row.
        if (!preselectedCardHolderName.isEmpty()) {
            int preselectionFallback = -1;
            for (int i = 0; i < tableEntries.size(); i++) {
                EHBATableEntry tableEntry = tableEntries.get(i);
                if (tableEntry.getCardHolderName().equals(preselectedCardHolderName)) {
                    if (tableEntry.getSignatureType() == preselectedSignatureType) {
                        ehbaTable.getSelectionModel().setSelectionInterval(i, i);
                        break;
                    }
                    else {
                        preselectionFallback = i;
                    }
                }
            }
            // In single-selection mode, addSelectionInterval replaces any selection, so at most
            // one row ends up selected.
            if (ehbaTable.getSelectedRow() == -1 && preselectionFallback != -1) {
                // Use alternative card type (e.g. komfort signature)
                ehbaTable.getSelectionModel().addSelectionInterval(preselectionFallback, preselectionFallback);
            }
            if (ehbaTable.getSelectedRow() != -1) {
                ehbaTable.scrollRowToVisible(ehbaTable.getSelectedRow());
            }
        }
        
        setTitle(uci + " - " + mandant + " - " + workplaceId + " - Signatur mit eHBA");
        setResizable(false);
        // Being modal makes setVisible below block until the dialog is disposed.
        setModal(true);
        pack();
        setLocationRelativeTo(parentComponent);
        setVisible(true);
    }

    
    
    /**
     * Reads everything showDialog needs before building rows: whether abbreviation switching is
     * allowed, the abbreviation's decrypted password and the stored preselection. Database errors
     * are returned as "ERROR&&message" instead of thrown.
     */
    private String readValuesCurl () {
        try {
            // In MUMPS, $D(node)#10 is 1 when the node holds a value, so switching is allowed only
            // if that parameter node holds a value.
            abbreviationSwitchingAllowed = evaConnector.executeCommand(uci,
                    "W $D(^PRM(\"DOKKUE\",\"WAHL\"))#10").equals("1");
        
            if (!abbreviation.trim().isEmpty()) {
                // $G gives "" for a missing node, so an abbreviation without a stored password
                // leaves abbreviationPassword empty.
                abbreviationPassword = evaConnector.executeCommand(uci,
                        ("W $$PASSDEC^UTIL1($G(^KZ(\"DIKTATP\",\"" + MumpsHelper.escapeQuotationMarks(abbreviation)
                        + "\",\"PASS2\")))"));
            }

            String preselection = "";
            if (!abbreviation.trim().isEmpty()) {
                // Try to read the abbreviation-specific preselection
                preselection = evaConnector.executeCommand(uci,
                        "W $G(^PRM(\"TI\",\"COMSIG\",\"KIM\",\"PRESELECTION\"," + evaClient.getEIO()
                        + ",\"" + MumpsHelper.escapeQuotationMarks(abbreviation) + "\"))");
            }
            
            // Falls back to the workplace slot when there is no abbreviation or its slot is empty.
            // This is the same slot getChoice always writes.
            if (preselection.isEmpty()) {
                // If no abbreviation-specific preselection exists, read the default/machine selection
                preselection = evaConnector.executeCommand(uci,
                        "W $G(^PRM(\"TI\",\"COMSIG\",\"KIM\",\"PRESELECTION\"," + evaClient.getEIO() + "))");
            }
            
            // The limit 2 keeps any "$&" inside the holder name. Example: "SINGLE$&<name>" sets
            // SINGLE and that name, and "COMFORT$&<name>" keeps the COMFORT default.
            String[] preselectionData = preselection.split("\\$&", 2);
            if (preselectionData.length == 2) {
                if (preselectionData[0].equals(SignatureType.SINGLE.toString())) {
                    preselectedSignatureType = SignatureType.SINGLE;
                }
                preselectedCardHolderName = preselectionData[1];
            }
            return "SUCCESS";
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Lesen aus der Datenbank: " + ex.getMessage();
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            return "ERROR&&" + message;
        }
    }
    
    
    /**
     * Decides whether to warn that the card holder does not match the logged-in abbreviation's
     * stored last name. It returns false when there is no abbreviation, no stored name, or a
     * database error, so the warning only appears on a confirmed mismatch.
     */
    private boolean showHBAHolderWarning(ComfortSignature comfortSignature) {
        if (evaClient.getDokumentationsKuerzel() == null || evaClient.getDokumentationsKuerzel().isBlank()) {
            return false;
        }
        
        try {
            String lastName = evaClient.getEVAConnector().executeCommand(
                    evaClient.getUCI(), "W $G(^KZ(\"DIKTATP\",\"" + MumpsHelper.escapeQuotationMarks(
                    evaClient.getDokumentationsKuerzel()) + "\",\"NACHNAME\"))");
        
            if (lastName.isBlank()) {
                return false;
            }
            
            // Only the longest part of the last name (split at every non-letter) is compared
            // with the card holder name
            String longestNamePart = Arrays.stream(lastName.split("[^\\p{L}]")).max(
                        (a, b) -> Integer.compare(a.length(), b.length())).get();
            
            // The comparison ignores case and checks containment. Example: the last name
            // "Abc-Defgh" gives the longest part "Defgh", so there is no warning when the holder
            // text contains "defgh".
            return !comfortSignature.getCard().getHolder().toLowerCase().contains(longestNamePart
                    .toLowerCase());
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Der hinterlegte Nachname des angemeldeten Dokumentationskürzels "
                    + evaClient.getDokumentationsKuerzel() + " konnte nicht ermittelt werden", ex);
            return false;
        }
    }
    
    
    /**
     * Confirms a row. A SINGLE row is chosen at once. A COMFORT row first adopts the TI settings,
     * then renews, creates or unlocks the comfort signature. Any failure or cancel returns without
     * setting choice, so the dialog stays open.
     */
    private void chooseAndDispose(int modelRow, String mandant, String workplaceId) {
        EHBATableEntry tableEntry = tableEntries.get(modelRow);

        if (tableEntry.getSignatureType() == SignatureType.COMFORT) {

            try {
                // Comfort signatures need the TI settings of this mandant and workplace. Only the
                // result "1" counts as success.
                String result = evaConnector.executeCommand(uci, MumpsHelper.buildMumpsCall(
                        "W $$adoptTISettings^TICOMSIG", new Object[] { mandant, workplaceId }));
                if (!result.equals("1")) {
                    EvaOkDialog.getInstance(evaClient).showDialog(this, null, 0,
                            "Übernahme der TI-Einstellungen fehlgeschlagen",
                            "TI-Einstellungen sind nicht eindeutig oder invalide", "<html>Bitte beachten Sie, dass Komfortsignaturen nur von "
                            + "Arbeitsplätzen genutzt werden können,<br>die bereits für die TI konfiguriert sind.<br><br>Sollten mehrere Mandanten "
                            + "zur Auswahl stehen, dann erstellen Sie bitte die erste Komfort-<br>signatur mit dem Befehl <tt><b>==&gt;KOMF</b></tt>, "
                            + "um den Mandanten einzustellen.<br><br>Danach können Sie Komfortsignaturen auch aus KIM heraus erstellen.");
                    return;
                }
            } catch (MumpsExecuteException | RemoteException ex) {
                logger.log(Level.SEVERE, "TI-Einstellungen konnten nicht übernommen werden", ex);
                EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2, "Datenbankfehler",
                        "TI-Einstellungen konnten nicht übernommen werden", "<html>Aufgrund eines unerwarteten Datenbankfehlers konnten die "
                        + "TI-Einstellungen nicht übernommen werden.<br>Bite konfigurieren Sie den Komfortsignatur-Aufrufkontext stattdessen manuell.</html>");
                return;
            }
            
            ComfortSignature comfortSignature = tableEntry.getComfortSignature();
            SwingWorker swingWorker;
            ProgressDialog progressDialog;
            String[] errorMessage;
            boolean createComfortSignature = tableEntry.isComfortSignatureCreation();
            boolean updateComfortSignatures = false;
            boolean cancelledComfortSignatureActions = false;
            
            // Offers renewal when the remaining count is below the document count modulo 250 and
            // is not the unknown value -1. Example: 260 documents give 10, so 5 remaining prompts.
            // 250 documents give 0, which never prompts.
            if (!createComfortSignature && comfortSignature.getRemainingSignatures() < numberOfBeans % 250
                    && comfortSignature.getRemainingSignatures() != -1) {
                String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "Zu wenige Komfortsignaturen verbleibend",
                        "Komfortsignatur erneuern?", "<html>Sie haben " + numberOfBeans + " eArztbriefe zum Signieren ausgewählt, "
                        + "es " + (comfortSignature.getRemainingSignatures() == 1 ? "ist aber nur noch eine Komfortsignatur" :
                        "sind aber nur noch " + comfortSignature.getRemainingSignatures() + " "
                        + " Komfortsignaturen") + " verfügbar.<br>"
                        + "Möchten Sie Ihre Komfortsignatur stattdessen erneuern?", "2", true, "");

                // "2" renews, "1" goes on with the current signature, and any other answer
                // cancels.
                if (choice.equals("2")) {
                    
                    // Delete old comfort signature, create new one
                    swingWorker = new DeleteComfortSignatureWorker(comfortSignature, mandant, workplaceId);
                    progressDialog = new ProgressDialog(evaClient, swingWorker, this, null, false, null,
                            true, "Kommunikation mit dem Konnektor", "Komfortsignatur deaktivieren",
                            "Bitte warten Sie einen Moment.");
                    progressDialog.showDialog();
                    // Set before checking the result, so the shared list is reloaded even when the
                    // delete failed.
                    updateComfortSignatures = true;
                    
                    errorMessage = ((DeleteComfortSignatureWorker) swingWorker).getErrorMessage();
                    // An empty first element means the worker recorded no error.
                    if (!errorMessage[0].isEmpty()) {
                        EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2,
                                errorMessage[0], errorMessage[1], errorMessage[2]);
                        cancelledComfortSignatureActions = true;
                    } else {
                        // The deleted signature is removed from the shared list at once. The
                        // asynchronous reload below then brings the list back in step with the
                        // database.
                        deleteComfortSignature(comfortSignature, comfortSignatures);

                        if (swingWorker.isCancelled()) {
                            cancelledComfortSignatureActions = true;
                        } else {
                            // Switches this row to the creation path, so a new comfort signature
                            // replaces the deleted one.
                            createComfortSignature = true;
                        }
                    }
                } else if (!choice.equals("1")) {
                    cancelledComfortSignatureActions = true;
                }
            }
            if (!cancelledComfortSignatureActions) {
                if (createComfortSignature) {
                    String password = "";
                    // Without a stored abbreviation password, the user always has to type one.
                    if (!abbreviationPassword.isEmpty()) {
                        // Documentation abbreviation password available
                        String choice = EvaJnaDialog.getInstance(evaClient).showDialog(this, null,
                                "Passwort der Komfortsignatur festlegen", "<html>Vom angemeldeten Dokumentationskürzel <b>"
                                + abbreviation + "</b> übernehmen?</html>",
                        "<html>" + (showHBAHolderWarning(comfortSignature) ? "<table><tr><td><b>⚠ Achtung:<br>&nbsp;</b></td>"
                        + "<td>Der Name des eHBAs stimmt nicht mit dem Namen des<br>Dokumentationskürzels überein.</td></table><br>" : "")
                        + "Möchten Sie das Passwort des aktuell angemeldeten Dokumentationskürzels<br>für die "
                        + "Komfortsignatur übernehmen?", "2",
                                true, "");

                        // "2" takes the abbreviation's password, "1" falls through to manual
                        // entry, and any other answer cancels.
                        if (choice.equals("2")) {
                            password = abbreviationPassword;
                        } else if (!choice.equals("1")) {
                            cancelledComfortSignatureActions = true;
                        }
                    }

                    if (!cancelledComfortSignatureActions) {
                        if (password.isEmpty()) {
                            // Go ahead an determine a password
                            password = "dummy";
                            // Starting with "dummy" skips the empty-password warning on the first
                            // pass. After that, every empty entry warns and asks again until the
                            // user enters text or cancels (null).
                            do {
                                if (password.isEmpty()) {
                                    EvaOkDialog.getInstance(evaClient).showDialog(this, null, 0,
                                            "Passwort der Komfortsignatur darf nicht leer sein", "Passwort muss mindestens ein Zeichen lang sein",
                                            "Das Passwort der Komfortsignatur muss mindestens ein Zeichen lang sein.");
                                }
                                password = PasswordInputDialog.getInstance(evaClient).showDialog(this, null,
                                        "Passwort für die Komfortsignatur festelegen", "Passwort muss mindestens ein Zeichen lang sein",
                                        "Bitte legen Sie das Passwort der Komfortsignatur fest:");

                            } while (password != null && password.isEmpty());
                            if (password == null) {
                                cancelledComfortSignatureActions = true;
                            }
                        }
                        if (!cancelledComfortSignatureActions) {
                            // The password is set on the signature before the worker runs, because
                            // the create call sends it to the database.
                            comfortSignature.setPassword(password);

                            swingWorker = new CreateComfortSignatureWorker(comfortSignature, mandant, workplaceId);
                            // The user enters the signature PIN at the card terminal while this
                            // progress dialog is open.
                            progressDialog = new ProgressDialog(evaClient, swingWorker, this, null, true, null,
                                    true, "Kommunikation mit dem Konnektor", "Komfortsignatur anlegen",
                                    "<html>Bitte geben Sie jetzt Ihre <b>Signatur-PIN</b> am Kartenterminal ein.</html>");
                            progressDialog.showDialog();
                            updateComfortSignatures = true;

                            errorMessage = ((CreateComfortSignatureWorker) swingWorker).getErrorMessage();
                            if (!errorMessage[0].isEmpty()) {
                                // Escape plain text first to avoid <br> tags and similar getting into the dialog;
                                // text that is already HTML only loses its outer html tags
                                String errorMessageText = errorMessage[2].startsWith("<html>")
                                        ? errorMessage[2].replaceAll("</?html>", "")
                                        : StringEscapeUtils.escapeHtml4(errorMessage[2]);
                                // Add final . if not already present
                                if (!errorMessageText.matches(".*[\\.!\\?]$")) {
                                    errorMessageText += '.';
                                }
                                // A connector without comfort signature support gets its own
                                // configuration message instead of the error text.
                                if (errorMessage[2].equals("Komfortsignaturfunktion nicht aktiviert")) {
                                    EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
                                            "Konnektor-Konfiguration", "Komfortsignatur nicht aktiv", "<html>Die Komfortsignatur-Einstellung Ihres Konnektors ist "
                                            + "nicht aktiv.<br><br>Wenn Sie Komfortsignaturen verwenden möchten, dann melden<br>Sie sich bitte bei der technischen Hotline "
                                            + "von Beispielhaus, sodass<br>wir die Funktion aktivieren können.</html>");
                                } else if (errorMessage[1].equals("Fehlercode -670") && !errorMessageText.contains("Remote-PIN-KT")) {
                                    // Error 670 scenario
                                    EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2,
                                            errorMessage[0], errorMessage[1], "<html>" + errorMessageText + "<br><br>Dieser Fehler tritt auf, wenn der eHBA gerade von "
                                            + "einem anderen Arbeitsplatz<br>benutzt wird oder sich in einem Fehlerzustand befindet.<br><br>Sollte er gerade "
                                            + "nicht benutzt werden, löschen Sie bitte die entsprechende<br>Komfortsignatur per &nbsp;<tt><b>"
                                            + "==&gt;</b></tt> <tt><b>KOMF</b></tt> &rarr; Signatur auswählen &rarr; "
                                            + "<b>[F5]</b> oder ziehen<br>und stecken Sie den eHBA neu. Sobald Sie KIM daraufhin neu starten,<br>sollten Sie wieder "
                                            + "wie gewohnt signieren können.</html>");
                                } else {
                                    // General error
                                    EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2,
                                            errorMessage[0], errorMessage[1], "<html>" + errorMessageText + "</html>");
                                }
                                // Clears the password so a failed creation does not leave it on
                                // the signature.
                                comfortSignature.setPassword("");
                                cancelledComfortSignatureActions = true;
                            } else {
                                if (swingWorker.isCancelled()) {
                                    cancelledComfortSignatureActions = true;
                                } else {
                                    // Keeps the card string returned by the creation, which
                                    // getChoice later passes on.
                                    tableEntry.setCardString(comfortSignature.getCardString());
                                }
                            }
                        }
                    }
                } else {
                    // Existing comfort signature: ask for its password unless it belongs to the
                    // logged-in abbreviation (and, with abbreviation switching allowed, that
                    // abbreviation has a password of its own)
                    if (abbreviation.trim().isEmpty() || !abbreviation
                            .equals(comfortSignature.getDocumentationAbbreviation())
                            || (abbreviationSwitchingAllowed && abbreviationPassword.isEmpty())) {
                        // Check for password in dialog
                        String input = new PasswordInputDialog(evaClient).showDialog(this, null,
                                "Passworteingabe", "Komfortsignatur ist passwortgeschützt",
                                "Bitte geben Sie das Passwort der Komfortsignatur ein:");
                        // An empty entry or a cancel returns without a message, and the dialog
                        // stays open.
                        if (input == null || input.isEmpty()) {
                            return;
                        } else if (!input.equals(comfortSignature.getPassword())) {
                            EvaOkDialog.getInstance(evaClient).showDialog(this, null, 1,
                                    "Passworteingabe", "Komfortsignatur ist passwortgeschützt", "Das eingegebene Passwort ist falsch.");
                            return;
                        }
                    }
                }
            }
            if (updateComfortSignatures) {
                // The reload runs on the client's executor, so the user does not wait for it. It
                // uses the same lock as every other refresh.
                evaClient.getSwExecutorService().submit(() -> {
                    determineActiveComfortSignatures(evaClient, evaConnector, uci, logger);
                });
            }
            if (cancelledComfortSignatureActions) {
                return;
            }
        }

        // Single signature, or all comfort signature actions succeeded
        choice = modelRow;
        dispose();
    }
    
    
    /**
     * Creates a comfort signature in the database for the signature's card. It stores the new UUID
     * and card string on the signature, or fills errorMessage with title, heading and text.
     * chooseAndDispose reads errorMessage after the progress dialog returns.
     */
    private class CreateComfortSignatureWorker extends SwingWorker {

        private final ComfortSignature comfortSignature;
        private final String[] errorMessage;
        private final String mandant, workplaceId;

        public CreateComfortSignatureWorker (ComfortSignature comfortSignature, String mandant, String workplaceId) {
            // The three elements are title, heading and text. An empty title means success.
            errorMessage = new String[] { "", "", "" };
            this.comfortSignature = comfortSignature;
            this.mandant = mandant;
            this.workplaceId = workplaceId;
        }

        @Override
        protected Object doInBackground () {
            // Reports progress step 1 through a PROGRESS property change.
            firePropertyChange("PROGRESS", null, 1);

            Card card = comfortSignature.getCard();
            
            try {
                String result = evaConnector.executeCommandWithoutStringTranslation(uci, MumpsHelper.buildMumpsCall(
                        "W $$createComfortSignatureKIM^TICOMSIG",
                        new Object[] {
                        evaClient.getEIO(),
                        evaClient.getDokumentationsKuerzel(),
                        comfortSignature.getPassword(),
                        mandant,
                        "EVA",
                        workplaceId,
                        card.getHandle(),
                        card.getType(),
                        card.getHolder(),
                        card.getCtId().split("!")[0],
                        "",
                        card.getIccsn() }));
                
                // Example of a success result: "0>>>>p>>q>>UUID>>r>>CARD" splits into
                // ["0","","p","q","UUID","r","CARD"]. Element 4 is the UUID and element 6 the card
                // string. The limit 7 keeps any ">>" inside the card string.
                String[] resultData = result.split(">>", 7);
                if (result.startsWith("0>>>>") && resultData.length >= 5) {
                    comfortSignature.setUuid(resultData[4]);

                    if (resultData.length >= 7) {
                        // Store signature card string from creation result
                        comfortSignature.setCardString(resultData[6]);
                    }
                }
                else {
                    // Result contains an error message
                    
                    String[] splitted = result.split(">>", 2);
                    // Example: "-670>>Karte belegt" gives heading "Fehlercode -670" and text
                    // "Karte belegt".
                    if (splitted.length == 2) {
                        // Error message of format <code>>><text>
                        errorMessage[0] = "Komfortsignatur konnte nicht erstellt werden";
                        errorMessage[1] = "Fehlercode " + splitted[0];
                        errorMessage[2] = splitted[1];
                    } else {
                        // Unexpected or missing error message
                        errorMessage[0] = "Unbekannter Fehler";
                        errorMessage[1] = "Komfortsignatur konnte nicht erstellt werden";
                        errorMessage[2] = "<html>Aufgrund eines unbekannten Fehlers konnte die Komfortsignatur nicht erstellt werden."
                                + "<br>Bitte nutzen Sie vorübergehend die Einzelsignatur und versuchen es später erneut.</html>";
                    }
                }
            } catch (MumpsExecuteException | RemoteException ex) {
                logger.log(Level.SEVERE, "Komfortsignatur konnte nicht erstellt werden: " + comfortSignature.getUuid(),
                        ex);
                errorMessage[0] = "Datenbankfehler";
                errorMessage[1] = "Komfortsignatur erstellen fehlgeschlagen";
                errorMessage[2] = "<html>Aufgrund eines Datenbankfehlers konnte die Komfortsignatur nicht erstellt werden."
                        + "<br>Bitte nutzen Sie vorübergehend die Einzelsignatur und versuchen es später erneut.</html>";
            }
            return null;
        }

        @Override
        protected void done () {
            try {
                get();
            } catch (ExecutionException | InterruptedException ex) {
                // Logs the cause, which is the exception thrown inside doInBackground.
                logger.log(Level.SEVERE, "Komfortsignatur konnte nicht angelegt werden (SwingWorker-Absturz)",
                        ex.getCause());
                errorMessage[0] = "Unbekannter Fehler";
                errorMessage[1] = "Komfortsignatur anlegen fehlgeschlagen";
                errorMessage[2] = "<html>Aufgrund eines unbekannten Fehlers konnte die Komfortsignatur nicht angelegt werden."
                        + "<br>Bitte nutzen Sie vorübergehend die Einzelsignatur und versuchen es später erneut.</html>";
            } catch (CancellationException ex) {
                // Worker was cancelled - this is no failure, simply continue
            }
            // Fires RESULT in every case, including cancellation, so the progress dialog is told
            // the work has ended.
            firePropertyChange("RESULT", null, null);
        }

        public String[] getErrorMessage () {
            return errorMessage;
        }
    }
    
    
    /**
     * Deactivates a comfort signature in the database for its card and UUID. Any failure goes into
     * errorMessage using the same title, heading and text layout as the create worker.
     */
    private class DeleteComfortSignatureWorker extends SwingWorker {

        private final ComfortSignature comfortSignature;
        private final String[] errorMessage;
        private final String mandant, workplaceId;

        public DeleteComfortSignatureWorker (ComfortSignature comfortSignature, String mandant, String workplaceId) {
            errorMessage = new String[] { "", "", "" };
            this.comfortSignature = comfortSignature;
            this.mandant = mandant;
            this.workplaceId = workplaceId;
        }

        @Override
        protected Void doInBackground () {
            firePropertyChange("PROGRESS", null, 1);

            Card card = comfortSignature.getCard();
            
            try {
                String result = evaConnector.executeCommandWithoutStringTranslation(uci, MumpsHelper.buildMumpsCall(
                        "W $$deleteComfortSignatureKIM^TICOMSIG",
                        new Object[] {
                        evaClient.getEIO(),
                        mandant,
                        "EVA",
                        workplaceId,
                        card.getHandle(),
                        card.getType(),
                        card.getHolder(),
                        card.getCtId().split("!N")[0],
                        comfortSignature.getUuid() }));
                
                // Any result not starting with "0>>>>" counts as an error. Success needs no
                // further data.
                if (!result.startsWith("0>>>>")) {
                    // Result contains an error message
                    String[] splitted = result.split(">>", 2);
                    if (splitted.length == 2) {
                        // Error message of format <code>>><text>
                        errorMessage[0] = "Komfortsignatur konnte nicht gelöscht werden";
                        errorMessage[1] = "Fehlercode " + splitted[0];
                        errorMessage[2] = splitted[1];
                    } else {
                        // Unexpected or missing error message
                        errorMessage[0] = "Unbekannter Fehler";
                        errorMessage[1] = "Komfortsignatur konnte nicht gelöscht werden";
                        errorMessage[2] = "<html>Aufgrund eines unbekannten Fehlers konnte die Komfortsignatur nicht gelöscht werden."
                                + "<br>Bitte nutzen Sie vorübergehend die Einzelsignatur und versuchen es später erneut.</html>";
                    }
                }
            } catch (MumpsExecuteException | RemoteException ex) {
                logger.log(Level.SEVERE, "Komfortsignatur konnte nicht gelöscht werden: " + comfortSignature.getUuid(),
                        ex);
                errorMessage[0] = "Datenbankfehler";
                errorMessage[1] = "Komfortsignatur löschen fehlgeschlagen";
                errorMessage[2] = "<html>Aufgrund eines Datenbankfehlers konnte die Komfortsignatur nicht gelöscht werden."
                        + "<br>Bitte nutzen Sie vorübergehend die Einzelsignatur und versuchen es später erneut.</html>";
            }
            return null;
        }

        @Override
        protected void done () {
            try {
                get();
            } catch (ExecutionException ex) {
                logger.log(Level.SEVERE, "Komfortsignatur konnte nicht gelöscht werden (SwingWorker-Absturz): "
                        + comfortSignature.getUuid(), ex.getCause());
                errorMessage[0] = "Unbekannter Fehler";
                errorMessage[1] = "Komfortsignatur löschen fehlgeschlagen";
                errorMessage[2] = "<html>Aufgrund eines unbekannten Fehlers konnte die Komfortsignatur nicht gelöscht werden."
                        + "<br>Bitte nutzen Sie vorübergehend die Einzelsignatur und versuchen es später erneut.</html>";
            } catch (InterruptedException e) {}
            // Signals the progress dialog that the delete has ended.
            firePropertyChange("RESULT", null, null);
        }

        public String[] getErrorMessage () {
            return errorMessage;
        }
    }
    
    
    /**
     * Reads the call contexts of workplace eio and returns the mandant to sign for, or "" on error
     * or cancel. With one context, its mandant is taken without asking. With several, the user
     * picks from a list.
     */
    public static String selectMandant (EVAClientInterface evaClient, EVAConnector evaConnector,
            String uci, Logger logger, String eio) {
        String contexts;
        // Read contexts

        try {
            String cmd = "w $$getContexts^TICURL5(\"" + eio + "\")";

            contexts = evaConnector.executeCommand(uci, cmd);
        } catch (RemoteException | MumpsExecuteException ex) {
            String message = "Fehler beim Bestimmen der Aufrufkontexte: " + ex.getMessage();
            EvaOkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null,
                    2, SIGNATURE_NAME, "Auswahl des eHBA", message);
            logger.log(Level.SEVERE, message);
            return "";
        }

        List<String> listMandanten = new ArrayList<>();

        // Example error result: "-1>>Text" shows "Text". A result without ">>" shows the whole
        // string.
        if (!contexts.startsWith("0>>>>")) {
            String message;
            String[] contextsSplit = contexts.split(">>");

            if (contextsSplit.length > 1) {
                message = contextsSplit[1];
            } else {
                message = contextsSplit[0];
            }
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
                    SIGNATURE_NAME, "Auswahl des eHBA", "Fehler beim Abrufen der Signatureinstellungen: " + message);
            return "";
        } else {
            // Removes the five characters of "0>>>>", leaving only the ">>"-separated contexts.
            contexts = contexts.substring(5);
        }

        String[] contextsSplit = contexts.split(">>");
        if (contextsSplit.length == 0) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
                    SIGNATURE_NAME, "Auswahl des eHBA", "Die Signatur wird abgebrochen, da kein Aufrufkontext "
                       + "für den Arbeitsplatz " + eio + " gefunden wurde.");
            return "";
        }

        // Collect the mandant of each context
        for (String context : contextsSplit) {
            // The mandant is the part of a context before its first "$&". Example: "M1$&a$&b"
            // gives "M1".
            listMandanten.add(context.split("\\$&")[0]);
        }
        int selectedValue;

        // Mandant explizit wählen
        if (listMandanten.size() > 1) {
            selectedValue = EvaListDialog.getInstance(evaClient).showDialog(null, null, "Signatur mit eHBA",
                    "Bitte wählen Sie einen Mandanten", false, false, "Auswählen", listMandanten.size(),
                    1, listMandanten);
            // -1 is the list dialog's cancel value.
            if (selectedValue == -1) {
                return "";
            }
        } else {
            selectedValue = 0;
        }
        String mandant = listMandanten.get(selectedValue);

        // An empty context list after the prefix still yields one empty mandant, which is rejected
        // here.
        if (mandant == null || mandant.isEmpty()) {
            EvaOkDialog.getInstance(evaClient).showDialog(null, null, 1,
                    SIGNATURE_NAME, "Auswahl des eHBA", "Die Signatur wird abgebrochen, da kein Mandant bestimmt werden konnte.");
            return "";
        }
        return mandant;
    }
    
    
    /**
     * Title of the error dialogs in getCardString, showDialog and selectMandant.
     */
    private final static String SIGNATURE_NAME = "HBA-Signatur";
    
    
    /**
     * Lädt die aktiven Komfortsignaturen neu und ermittelt deren verbleibende Signaturen.
     * 
     * @param evaClient
     * @param evaConnector
     * @param uci
     * @param logger
     */
    public static synchronized void determineActiveComfortSignatures(EVAClientInterface evaClient,
            EVAConnector evaConnector, String uci, Logger logger) {
        // Ensure a comfort signature refresh is only handled by one thread
        // at a time
        comfortSignatureRefreshLock.lock();
        // The method is static synchronized on the class and also takes the caller's lock, so
        // refreshes from the constructor and from the executor never overlap.
        try {
            // Clearing and refilling under the list's monitor means updateComfortSignatures and
            // deleteComfortSignature never see a half-filled list.
            synchronized (comfortSignatures) {
                comfortSignatures.clear();
                comfortSignatures.addAll(ComfortSignature.getAvailabeComfortSignatures(
                        evaClient, evaConnector, uci, logger));
            }
            
            // The remaining counts are requested outside the list's monitor, after the list has
            // been refilled.
            if (!ComfortSignature.requestRemainingSignatures(evaConnector, uci, logger, comfortSignatures)) {
                // The remaining signatures could not be determined. The comfort signatures stay
                // selectable, their remaining signature counter is set to -1 (unknown).
                synchronized (comfortSignatures) {
                    // The value -1 makes the row text show "?" and skips the renewal prompt in
                    // chooseAndDispose.
                    comfortSignatures.forEach((comfortSignature) -> comfortSignature
                        .setRemainingSignatures(-1));
                }
            }
        } finally {
            // Unlocks in finally, so a failing database call cannot leave the lock held.
            comfortSignatureRefreshLock.unlock();
        }
    }
    
    
    /**
     * Removes, in place, every comfort signature whose card handle is not among the given cards.
     * On duplicate handles the first card is kept.
     */
    public static void updateComfortSignatures (List<Card> availableHBAs, List<ComfortSignature> comfortSignatures) {
        HashMap<String, Card> hbaHandles = availableHBAs.stream().collect(
                Collectors.toMap(Card::getHandle, Function.identity(), (a, b) -> a, HashMap::new));
        synchronized (comfortSignatures) {
            for (int i = 0; i < comfortSignatures.size(); i++) {
                ComfortSignature comfortSignature = comfortSignatures.get(i);
                // After a removal the index steps back, so the next element, now at the same
                // index, is still checked. Example: removing index 2 checks the new index 2 next.
                if (!hbaHandles.containsKey(comfortSignature.getCard().getHandle())) {
                    // Remove comfort signature, as the associated card is no longer available
                    comfortSignatures.remove(i--);
                }
            }
        }
    }
    
    
    /**
     * Removes the first entry with the same UUID and then stops, so duplicates beyond it stay in
     * the list.
     */
    public static void deleteComfortSignature (ComfortSignature comfortSignature, List<ComfortSignature> comfortSignatures) {
        synchronized (comfortSignatures) {
            for (int i = 0; i < comfortSignatures.size(); i++) {
                if (comfortSignatures.get(i).getUuid().equals(comfortSignature.getUuid())) {
                    comfortSignatures.remove(i);
                    break;
                }
            }
        }
    }
    
    
}
