/*
 * Builds a modal Swing dialog that shows which EVA modules are already licensed, lets the user
 * tick the missing ones and sends an order mail. initLicenseStatus reads status lines from the EVA
 * connector into the boolean and orderedBy fields. initComponents then turns those fields into
 * four collapsible category panes of license rows. Each license checkbox keeps selectedLicenses
 * current, and that list, together with the office seat spinner, enables the send button.
 * sendOrderEmail asks for a confirming name, builds a plain text with prices from
 * getLicensePrices, turns it into HTML and sends it through MailDialog in SendMailWorker, or falls
 * back to the desktop mail program. Orders are recorded in the database by setLicenseOrderStatus,
 * while the TI-Gateway box first runs the static setupBsnrRelations site dialog and
 * FetchTiGatewayDataWorker, whose results land in bsnrDataList and the card terminal counts.
 */
package de.dalredor.EVAClient.dialogs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideSwingUtilities;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.EVAWiki;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.EPADocument;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.abasoftlogger.MailDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;

import util.Misc;

/**
 * Dialog zur Bestellung von EVA-Lizenzen.
 *
 */
public class OrderEVALicenseDialog extends JDialog
{

    /**
     * Client facade used for every connector call, dialog instance, logger, icon set and font size
     * factor in this dialog and its workers. It is set once in the constructor.
     */
    private final EVAClient evaClient;
    private JPanel mainPanel;
    private JButton sendOrderButton;
    /**
     * True only when both AIS and the archive are active. When true, the base pane gets no
     * select-all box in its title bar.
     */
    private boolean allBaseLicensesActive;
    /**
     * The active flags in this group are filled by initLicenseStatus from the status lines. Each
     * one stays false when reading the status fails.
     */
    private boolean aisActive;
    private boolean archivActive;
    /**
     * Ordered-by texts come from the third field of a status line. A non-empty value makes the
     * matching checkbox checked, disabled and tooltipped. They stay null when the status read
     * fails, and createLicenseCheckBox treats null like an empty value.
     */
    private String aisOrderedBy;
    private String archivOrderedBy;
    private JPanel baseLicensesPanel;
    /**
     * Assigned true by initLicenseStatus whatever the HZV entries say, so the HZV pane never gets
     * a select-all box.
     */
    private boolean allHZVLicensesActive;
    private JPanel hzvLicensesPanel;
    /**
     * Also decides whether the TI pane shows the note that every TI license is present. The
     * TI-Gateway listener recomputes it once the gateway turns out to be fully licensed.
     */
    private boolean allTILicensesActive;
    private boolean nfdmActive;
    private boolean eMPActive;
    private boolean epaActive;
    private boolean kimActive;
    private boolean eRPActive;
    private boolean eArztbriefActive;
    /**
     * Set from the ninth TI status line at load time. The checkbox listener later sets it to true
     * when every site and card terminal turns out to be licensed already.
     */
    private boolean tiGatewayActive;
    /**
     * Set by FetchTiGatewayDataWorker only after the license JSON was parsed completely. When it
     * is true, the checkbox listener skips another fetch. The listener resets it to false when the
     * user declines to continue after errors.
     */
    private boolean tiGatewayLicensesFetched;
    private String nfdmOrderedBy;
    private String epaOrderedBy;
    private String kimOrderedBy;
    private String eRPOrderedBy;
    private String eArztbriefOrderedBy;
    private String tiGatewayOrderedBy;
    private JPanel tiLicensePanel;
    /**
     * Filled from the bsnrData array of the license JSON by the worker. It is cleared before each
     * refill, so repeated fetches do not duplicate entries. The summary dialog and the TI-Gateway
     * price lines read it.
     */
    private final ArrayList<BsnrData> bsnrDataList = new ArrayList<>();
    /**
     * Both counts come from the same JSON as bsnrDataList. Licensed extra terminals only appear in
     * the summary. Missing terminals must be zero for the gateway to count as fully licensed, and
     * they appear as a quantity in the order mail.
     */
    private int tiGatewayCardTerminalLicenseCount;
    private int tiGatewayMissingCardTerminalLicenseCount;
    /**
     * True when any license entry of the customer short code carries the searched rental device
     * marker. When false, both the summary and the order mail add a request for a personal
     * consultation about the gateway.
     */
    private boolean hasRentalSophos;
    /**
     * Includes onlineTerminvergabeActive, which stays false when the additional status list has no
     * eighth line.
     */
    private boolean allAdditionalLicensesActive;
    private boolean daleuvActive;
    private boolean eformsActive;
    private boolean impfdocneActive;
    private boolean krebsregisterActive;
    private boolean viomediActive;
    private boolean zeiterfassungActive;
    private boolean onlineTerminvergabeActive;
    private String daleuvOrderedBy;
    private String eformsOrderedBy;
    private String impfdocneOrderedBy;
    private String krebsregisterOrderedBy;
    private String viomediOrderedBy;
    private String zeiterfassungOrderedBy;
    /**
     * Read from the order global of the terminal rather than from a status line. initLicenseStatus
     * sets it to an empty string first, so the isEmpty check in initComponents works even if that
     * read fails.
     */
    private String zerfTerminalorderedBy;
    private String onlineTerminvergabeOrderedBy;
    private JPanel additionalLicensesPanel;
    /**
     * Number of extra office seats, from 0 to 99. It is not part of selectedLicenses, so
     * sendOrderEmail and the button state read it directly.
     */
    private JSpinner wordLicenseSpinner;
    private JRadioButton wordRadioButton;
    private JRadioButton softmakerRadiobutton;
    /**
     * Kept as a field because the time tracking checkbox listener and the terminal case of
     * addLicenseComponent both refer to it. It must therefore exist before either is used.
     */
    private JCheckBox zerfTerminalCheckbox;
    /**
     * Shown only while wordRadioButton is selected. getLicensePrices uses the monthly-cancellable
     * price only when this box is both ticked and visible.
     */
    private JCheckBox officeMonthlyCheckbox;
    /**
     * Display names of the ticked licenses in click order, kept by the checkbox item listeners.
     * The send button is enabled while the list is not empty. Already-ordered boxes are checked
     * before their listener is attached, so they never enter this list.
     */
    private List<String> selectedLicenses;
    /**
     * Maps a category name to its grid panel. createLicenseCategoryPanel fills it, and the
     * select-all boxes use it to find the checkboxes of their category.
     */
    private Map<String, JPanel> licensePanelMap;

    /**
     * Builds the whole component tree at once, including the database reads in initLicenseStatus,
     * so construction waits on the connector. showDialog only sizes and shows the result.
     */
    public OrderEVALicenseDialog(EVAClient evaClient)
    {
        this.evaClient = evaClient;
        initComponents();
    }

    /**
     * The creation order matters here. licensePanelMap must exist before any category panel
     * registers itself. The HZV panel must exist before initLicenseStatus, which adds one row per
     * HZV contract to it while parsing. The panes are built after the status read because their
     * select-all box depends on the all-active flags.
     */
    private void initComponents()
    {
        setIconImages(evaClient.getIconImages());
        setTitle("Bestellung von EVA Lizenzen");
        licensePanelMap = new HashMap<>();
        mainPanel = new JPanel();
        mainPanel.setOpaque(true);
        mainPanel.setLayout(new JideBorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mainPanel.setBackground(Color.WHITE);
        // Created ahead of the status read, since initLicenseStatus calls addLicense with this
        // panel for every contract line.
        hzvLicensesPanel = createLicenseCategoryPanel("HZV Verträge");
        initLicenseStatus();
        // The base and TI panes start expanded, while the HZV and additional panes start
        // collapsed. The row count only sets the GridLayout of each pane's inner label panel, not
        // the license grid.
        CollapsiblePane baseLicensesPane = createLicenseCategoryCollapsiblePane("Grundmodule", false, 1, allBaseLicensesActive);
        baseLicensesPanel = createLicenseCategoryPanel("Grundmodule");
        baseLicensesPane.add(baseLicensesPanel);
        CollapsiblePane hzvLicensesPane = createLicenseCategoryCollapsiblePane("HZV Verträge", true, 1, allHZVLicensesActive);
        hzvLicensesPane.add(hzvLicensesPanel);
        CollapsiblePane tiLicensesPane = createLicenseCategoryCollapsiblePane("TI Lizenzen", false, 6, allTILicensesActive);
        tiLicensePanel = createLicenseCategoryPanel("TI Lizenzen");
        tiLicensesPane.add(tiLicensePanel);
        CollapsiblePane additionalLicensesPane = createLicenseCategoryCollapsiblePane("Zusatzmodule", true, 1, allAdditionalLicensesActive);
        additionalLicensesPanel = createLicenseCategoryPanel("Zusatzmodule");
        additionalLicensesPane.add(additionalLicensesPanel);
        CollapsiblePanes paneContainer = new CollapsiblePanes();
        paneContainer.setBorder(BorderFactory.createEmptyBorder());
        paneContainer.add(baseLicensesPane);
        paneContainer.add(hzvLicensesPane);
        paneContainer.add(tiLicensesPane);
        paneContainer.add(additionalLicensesPane);
        // The checkbox listeners read this field only when they fire, so it just has to exist
        // before the user can click. The rows that initLicenseStatus has already added therefore
        // work too.
        this.selectedLicenses = new ArrayList<>();

        this.sendOrderButton = new JButton("Ausgewählte Lizenzen bestellen", Icons.getImageIcon("16", "actions", "mail-forwarded"));
        // Bold font enlarged by ten percent. The size cast truncates, so a 12 point font gives 13,
        // because 13.2 is cut to 13.
        this.sendOrderButton.setFont(this.sendOrderButton.getFont().deriveFont(Font.BOLD, (int) (this.sendOrderButton.getFont().getSize() * 1.1f)));
        // Minimum and preferred size scale with the client font factor. At factor 1.0 the button
        // is 160 by 60 pixels, and at 1.25 it is 200 by 75.
        this.sendOrderButton.setMinimumSize(new Dimension((int) (160.0f * evaClient.getFontSizeFactor()), (int) (60.0f * evaClient.getFontSizeFactor())));
        this.sendOrderButton.setPreferredSize(this.sendOrderButton.getMinimumSize());
        this.sendOrderButton.setBorder(BorderFactory.createEmptyBorder(50, 30, 50, 30));
        this.sendOrderButton.addActionListener(e -> sendOrderEmail());
        // Starts disabled. The checkbox listeners and the spinner listener enable it as soon as
        // something is selected.
        this.sendOrderButton.setEnabled(false);
        addLicense("Medikamentendatenbank/Arzneimittelinformationssystem (AIS)", baseLicensesPanel, aisActive, aisOrderedBy);
        addLicense("EVA Archiv", baseLicensesPanel, archivActive, archivOrderedBy);

        // Keeps both the status label and the checkbox, because the listener below swaps the
        // status icon and hides the box when the gateway proves to be fully licensed.
        Pair<JLabel, JCheckBox> tiGatewayLicensePair = addLicense("TI-Gateway", tiLicensePanel, tiGatewayActive, tiGatewayOrderedBy);
        JLabel lbTiGatewayStatus = tiGatewayLicensePair.getLeft();
        JCheckBox chkTiGateway = tiGatewayLicensePair.getRight();
        // Used when the site setup or the data fetch fails. Deselecting fires the selection
        // listener from createLicenseCheckBox, which removes TI-Gateway from selectedLicenses and
        // updates the send button.
        Runnable disableTiGateway = () -> {
            chkTiGateway.setSelected(false);
            chkTiGateway.setEnabled(false);
            chkTiGateway.setToolTipText("Das TI-Gateway kann aufgrund eines Fehlers derzeit nicht bestellt werden.");
        };
        // Runs through invokeLater, so the click's own event handling, including the selection
        // listener added in createLicenseCheckBox, finishes before the modal dialogs below open.
        // Only SELECTED events do any work here, and a deselection just falls through.
        chkTiGateway.addItemListener(e -> SwingUtilities.invokeLater(() -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // Opens the site relation dialog only when the stored configuration is not already
                // valid. The returned SUCCESS, CANCEL or ERROR string decides how the listener
                // goes on.
                String result = setupBsnrRelations(evaClient, true, OrderEVALicenseDialog.this);
                // Cancelling the relation dialog unticks the box again, which also drops the
                // license from the selection.
                if (result.equals("CANCEL")) {
                    chkTiGateway.setSelected(false);
                    return;
                }
                if (result.startsWith("ERROR ")) {
                    disableTiGateway.run();
                    return;
                }
                // The fetch runs at most once per dialog while it succeeds. A later selection goes
                // straight to the summary dialog with the data already gathered.
                if (!tiGatewayLicensesFetched) {
                    FetchTiGatewayDataWorker worker = new FetchTiGatewayDataWorker();
                    ProgressDialog dialog = new ProgressDialog(evaClient, worker, OrderEVALicenseDialog.this, null, true,
                            null, false, "Lizenzen bestellen", "TI-Gateway: Kartenterminals ermitteln",
                            "EVA ermittelt Ihre Kartenlesegeräte. Bitte warten Sie einen Moment ...");
                    // Blocks until the worker finishes or the user cancels, because the progress
                    // dialog is shown modal with this dialog as its owner.
                    dialog.showDialog();

                    if (worker.isCancelled()) {
                        chkTiGateway.setSelected(false);
                        return;
                    }

                    // There are two error cases. If fetching never completed, for instance because
                    // no UCI could be updated or the license JSON failed, the gateway is disabled.
                    // If only some UCI updates failed but the JSON was read, the user may choose
                    // to continue.
                    if (!worker.getErrorMessage().isEmpty()) {
                        if (!tiGatewayLicensesFetched) {
                            EvaOkDialog.getInstance(evaClient).showDialog(OrderEVALicenseDialog.this, null,
                                    2, "Lizenzen bestellen", "TI-Gateway: Fehler",
                                    worker.getErrorMessage().replace("</html>", "<br><br>Das TI-Gateway kann daher derzeit nicht bestellt werden.</html>"));
                            disableTiGateway.run();
                            return;
                        }
                        String choice = EvaJnaDialog.getInstance(evaClient).showDialog(OrderEVALicenseDialog.this, null,
                                "Lizenzen bestellen", "TI-Gateway: Fehler", worker.getErrorMessage(), "1", true, "");
                        // Any answer other than 2 aborts. The fetched flag is reset, so the next
                        // tick fetches everything again.
                        if (!choice.equals("2")) {
                            tiGatewayLicensesFetched = false;
                            chkTiGateway.setSelected(false);
                            return;
                        }
                    }

                    // When every site and every card terminal is already licensed, there is
                    // nothing to order. The gateway is then marked active and its checkbox removed
                    // from use.
                    if (bsnrDataList.stream().allMatch(BsnrData::isLicensed) && tiGatewayMissingCardTerminalLicenseCount == 0) {
                        tiGatewayActive = true;
                        // Recomputed without tiGatewayActive because that flag was just set to
                        // true.
                        allTILicensesActive = nfdmActive && eMPActive && epaActive && kimActive && eRPActive && eArztbriefActive;
                        lbTiGatewayStatus.setIcon(Icons.getImageIcon("16", "actions", "dialog-ok-apply"));
                        // Deselecting before the listeners are removed lets the selection listener
                        // take TI-Gateway out of selectedLicenses and update the send button.
                        chkTiGateway.setSelected(false);
                        chkTiGateway.setVisible(false);
                        // Removes every item listener of the box, this one included, so the hidden
                        // checkbox cannot trigger anything later.
                        Arrays.stream(chkTiGateway.getItemListeners()).forEach(chkTiGateway::removeItemListener);
                        return;
                    }
                }

                // Four non-breaking spaces used as the indentation of each list line in the HTML
                // summary.
                String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
                // Summary of the fetched data. It lists licensed sites, extra licensed terminals,
                // unlicensed sites and missing terminals, each section only when it is not empty.
                // A consultation note is added when hasRentalSophos is false.
                EvaOkDialog.getInstance(evaClient).showDialog(OrderEVALicenseDialog.this, null,
                        0, "Lizenzen bestellen", "TI-Gateway", "<html>"
                        + "EVA hat folgende Informationen für das TI-Gateway automatisch ermittelt:<br>"
                        + ((bsnrDataList.stream().anyMatch(BsnrData::isLicensed)) ?
                                "<br><b>Lizenzierte Betriebsstätten (" + bsnrDataList.stream().filter(BsnrData::isLicensed).count() + "):</b><br>" +
                                        bsnrDataList.stream().filter(BsnrData::isLicensed).sorted((a, b) -> {
                                            // Both site lists sort main sites first and then by
                                            // display name. For example, main site Z, side site B
                                            // and side site A are shown as Z, A, B.
                                            if (a.isMainBsnr() && !b.isMainBsnr()) {
                                                return -1;
                                            } else if (!a.isMainBsnr() && b.isMainBsnr()) {
                                                return 1;
                                            } else {
                                                return a.displayName().compareTo(b.displayName());
                                            }
                                        }).map(bsnrData -> tab + "\u2022 " + bsnrData.displayName() + " (" +
                                                (bsnrData.isMainBsnr() ? "Hauptbetriebsstätte" : "Nebenbetriebsstätte") + ")<br>").collect(Collectors.joining())
                                    : "")
                        + ((tiGatewayCardTerminalLicenseCount > 0) ?
                                "<br><b>Zusätzlich lizenzierte Kartenterminals: " + tiGatewayCardTerminalLicenseCount + "</b><br>"
                                    : "")
                        + ((bsnrDataList.stream().anyMatch(Predicate.not(BsnrData::isLicensed))) ?
                                "<br><b>Nicht lizenzierte Betriebsstätten (" + bsnrDataList.stream().filter(Predicate.not(BsnrData::isLicensed)).count() + "):</b><br>" +
                                        bsnrDataList.stream().filter(Predicate.not(BsnrData::isLicensed)).sorted((a, b) -> {
                                            if (a.isMainBsnr() && !b.isMainBsnr()) {
                                                return -1;
                                            } else if (!a.isMainBsnr() && b.isMainBsnr()) {
                                                return 1;
                                            } else {
                                                return a.displayName().compareTo(b.displayName());
                                            }
                                        }).map(bsnrData -> tab + "\u2022 " + bsnrData.displayName() + " (" +
                                                (bsnrData.isMainBsnr() ? "Hauptbetriebsstätte" : "Nebenbetriebsstätte") + ")<br>").collect(Collectors.joining())
                                    : "")
                        + ((tiGatewayMissingCardTerminalLicenseCount > 0) ?
                                "<br><b>Nicht lizenzierte Kartenterminals: " + tiGatewayMissingCardTerminalLicenseCount + "</b>"
                                    : "")
                        + (hasRentalSophos ?
                                ""
                                    : "<br><br>Darüber hinaus wird in Ihrer Anfrage um ein persönliches Beratungsgespräch<br>bzgl. der technischen Möglichkeiten des TI-Gateways gebeten."
                        ) + "</html>");
            }
        }));
        // NFDM and eMP share one row that counts as active only when both are. The checkbox
        // listener and the info icon handle the cases where just one of the two is licensed.
        addLicense("Notfalldatenmanagement (NFDM) / Elektronischer Medikationsplan (eMP)", tiLicensePanel, nfdmActive && eMPActive, nfdmOrderedBy);
        addLicense("Elektronische Patientenakte (ePA)", tiLicensePanel, epaActive, epaOrderedBy);
        addLicense("Kommunikation im Medizinwesen (KIM)", tiLicensePanel, kimActive, kimOrderedBy);
        addLicense("Elektronischer Arztbrief (eArztbrief) Versand", tiLicensePanel, eArztbriefActive, eArztbriefOrderedBy);
        addLicense("Elektronische Verordnungen (eRezept)", tiLicensePanel, eRPActive, eRPOrderedBy);
        // The note and its icon appear only when every TI license, the gateway included, was
        // active at load time.
        if (allTILicensesActive) {
            tiLicensePanel.add(new JLabel("<html><b>Sie besitzen bereits alle benötigten TI-Lizenzen!</b></html>"), "newline,gapleft 5");
            tiLicensePanel.add(new JLabel(Icons.getImageIcon("16", "actions", "dialog-ok-apply")), "alignx center,wrap");
        }

        addLicense("Dale-UV", additionalLicensesPanel, daleuvActive, daleuvOrderedBy);
        addLicense("eForms", additionalLicensesPanel, eformsActive, eformsOrderedBy);
        addLicense("ImpfDocNE", additionalLicensesPanel, impfdocneActive, impfdocneOrderedBy);
        addLicense("Krebsregister Modul", additionalLicensesPanel, krebsregisterActive, krebsregisterOrderedBy);
        addLicense("EVA Onlineterminvergabe", additionalLicensesPanel, onlineTerminvergabeActive, onlineTerminvergabeOrderedBy);
        addLicense("VIOMEDI Videosprechstunde", additionalLicensesPanel, viomediActive, viomediOrderedBy);
        // Created with the plain selection listener before the time tracking row, whose checkbox
        // listener enables and clears this box.
        zerfTerminalCheckbox = createLicenseCheckBox("EVA Zeiterfassungsterminal", zerfTerminalorderedBy);
        addLicense("EVA-Zeiterfassung", additionalLicensesPanel, zeiterfassungActive, zeiterfassungOrderedBy);
        // This call only supplies the indented name label and info icon. The terminal case in
        // addLicenseComponent places zerfTerminalCheckbox in the selection column, so the status
        // flag passed here is not shown.
        addLicense("EVA Zeiterfassungsterminal", additionalLicensesPanel, true, zerfTerminalorderedBy);
        // The terminal can be chosen only when time tracking is already licensed and no terminal
        // was ordered yet. While the dialog is open, ticking the time tracking box also enables
        // it.
        zerfTerminalCheckbox.setEnabled(zeiterfassungActive && zerfTerminalorderedBy.isEmpty());
        // Adds the separator, the office radio buttons and the spinner as the last rows of the
        // additional pane.
        addOfficeLicense();

        mainPanel.add(new JScrollPane(paneContainer), BorderLayout.CENTER);
        mainPanel.add(this.sendOrderButton, BorderLayout.SOUTH);
        setContentPane(mainPanel);
        paneContainer.addExpansion();

        JRootPane root = this.getRootPane();
        // Escape closes the dialog from anywhere in the window, because the key is bound on the
        // root pane with the focused-window condition.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Disposing discards the dialog without sending anything, and the current
                // selection is lost.
                dispose();
            }
        });
    }

    /**
     * Call after construction. It sizes the dialog to at most 80 percent of the available area,
     * centers it and then blocks, because the dialog is modal.
     */
    public void showDialog()
    {
        setModal(true);
        setMinimumSize(new Dimension(800, 400));
        // Größe des Dialogs an Bildschirmgröße anpassen, dann erst mittig positionieren
        pack();
        // When the main frame is maximized, its size is the reference. Otherwise the size of the
        // whole screen is used.
        int screenWidth = evaClient.getMainFrame().getExtendedState() == Frame.MAXIMIZED_BOTH ?
                                  evaClient.getMainFrame().getWidth() : Toolkit.getDefaultToolkit().getScreenSize().width;
        int screenHeight = evaClient.getMainFrame().getExtendedState() == Frame.MAXIMIZED_BOTH ?
                                   evaClient.getMainFrame().getHeight() : Toolkit.getDefaultToolkit().getScreenSize().height;
        // For example, a 1920 by 1080 screen gives limits of 1536 by 864 pixels.
        final int preferredMaxWidth = (int)(screenWidth * 0.8);
        final int preferredMaxHeight = (int)(screenHeight * 0.8);
        int width = mainPanel.getWidth();
        int height = mainPanel.getHeight();
        // Only the overflow is taken off the content panel, so the window decoration stays
        // included. For example, a packed width of 1700 with a 1690 wide panel under a 1536 limit
        // gives 1690 minus 164, which is 1526.
        if (getWidth() > preferredMaxWidth)
        {
            width -= (getWidth() - preferredMaxWidth);
        }
        if (getHeight() > preferredMaxHeight)
        {
            height -= (getHeight() - preferredMaxHeight);
        }
        // Repacks only when a limit was exceeded. The scroll pane in the center then takes
        // whatever room is left.
        if (width != mainPanel.getWidth() || height != mainPanel.getHeight())
        {
            mainPanel.setPreferredSize(new Dimension(width, height));
            mainPanel.revalidate();
            pack();
        }

        // Centers on the terminal frame after the final pack, so the final size is already known.
        setLocationRelativeTo(evaClient.getTerminalPanel().getTerminalFrame());
        setVisible(true);
    }

    /**
     * Called by the send button. It collects a confirming name, closes this dialog, builds the
     * mail, asks for final approval and then sends it or offers the desktop mail program. Orders
     * are recorded only after a successful send or a confirmed fallback send.
     */
    private void sendOrderEmail()
    {
        String displayName = "";
        String firstName = "";
        String lastName = "";
        String suggestion = "";
        // A name suggestion is looked up only when a documentation short code is logged in.
        // Otherwise the input field starts empty.
        if (!evaClient.getDokumentationsKuerzel().isEmpty()) {
            try {
                // Three reads fetch the display name, first name and last name of the short code.
                // A failure is only logged and leaves the values that were not read yet empty.
                displayName = evaClient.getEVAConnector().getValue(evaClient.getUCI(), "^KZ(\"\"DIKTAT\"\",\"\""+evaClient.getDokumentationsKuerzel()+"\"\")", true);
                firstName = evaClient.getEVAConnector().getValue(evaClient.getUCI(), "^KZ(\"\"DIKTATP\"\",\"\""+evaClient.getDokumentationsKuerzel()+"\"\",\"\"VORNAME\"\")", true);
                lastName = evaClient.getEVAConnector().getValue(evaClient.getUCI(), "^KZ(\"\"DIKTATP\"\",\"\""+evaClient.getDokumentationsKuerzel()+"\"\",\"\"NACHNAME\"\")", true);
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(Level.WARNING, "Dokukürzelinformationen konnten nicht abgerufen werden", ex);
            }
            // Uses the display name when it already contains both name parts, otherwise first plus
            // last name. Runs of two or more spaces are deleted entirely, and single quotes are
            // doubled because the value sits inside a quoted field spec. For example, with both
            // parts empty contains is true and the display name is taken, while only a last name Y
            // gives " Y", trimmed to "Y".
            suggestion = (displayName.contains(firstName) && displayName.contains(lastName) ? displayName : firstName + " " + lastName).trim().replaceAll("  +", "").replace("'", "''");
        }
        // The field spec holds the label, the prefilled value and a pattern that requires a
        // letter, whitespace and another letter, with at most 24 further characters after each
        // letter. An empty result means the user cancelled.
        String name = MultiInputDialog.getInstance(evaClient).showDialog(this, null, "Lizenzen bestellen",
                "Bestellung bestätigen", "<html>"
        + ((!evaClient.getDokumentationsKuerzel().isBlank()) ? "Angemeldetes Dokumentationskürzel: <b>" + evaClient.getDokumentationsKuerzel() + "</b><br><br>" : "")
        + "Bitte bestätigen Sie mit Ihrem Namen (Vor- und Nachname),<br>dass Sie die ausgewählten EVA-Module bestellen möchten:</html>",
                "M='Name',V='" + suggestion + "',R='\\s*\\p{L}.{0,24}\\s+\\p{L}.{0,24}'");
        // An empty name means cancel. The dialog stays open with its selection intact.
        if (name.isEmpty()) {
            return;
        }
        // Closed before the mail dialogs, which use the terminal frame as parent. The fields of
        // this object stay readable afterwards, so selectedLicenses and the spinner are still used
        // below.
        dispose();

        String myKubez = null;
        // The short code is read only with a connector, a direct link and a non-blank UCI.
        // Otherwise it stays null when the text is built.
        if (evaClient.getEVAConnector() != null
                    && evaClient.getEVAConnector().getEVADirect() != null
                    && !evaClient.getUCI().trim().isEmpty())
        {
            try {
                myKubez = evaClient.getEVAConnector().getKUBEZ(evaClient.getUCI());
            } catch (RemoteException | MumpsExecuteException e) {
                evaClient.getLogger().log(Level.WARNING, "Fehler beim Auslesen der KUBEZ", e);
            }
        }
        String kubez = myKubez;

        // Plain-text body. Newlines and tabs become HTML line breaks and em spaces later, while
        // this plain version is kept for the desktop mail fallback.
        String emailtext = "Praxis: Kundenkürzel "+ kubez + "\n"
                + "Kubez aus System: "+ kubez + "\n"
                + "EIO aus System: "+ evaClient.getEIO() +"\n"
                + "Dokumentationskürzel: "+ evaClient.getDokumentationsKuerzel() + "\n"
                + "Name: " + name + "\n"
                + "Datum: " + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.GERMAN).format(new Date(System.currentTimeMillis()))
                + "\n\nHiermit bestelle ich die Lizenzen für folgende EVA-Module:\n\n";
        // Each ticked license gets a bullet and its price lines. Names without a price entry only
        // add a newline.
        for (String license : selectedLicenses) {
            emailtext += "\t\u2022 " + license + "\n";
            emailtext += getLicensePrices(license);
       }
        // Office seats come from the spinner, not from selectedLicenses. The wording switches to
        // singular for exactly one seat, so 3 gives "für 3 zusätzliche Arbeitsplätze" and 1 gives
        // "für 1 zusätzlichen Arbeitsplatz".
        if ((int)wordLicenseSpinner.getValue() > 0) {
            emailtext = emailtext + "\t\u2022 "
                    + (wordRadioButton.isSelected() ? "Microsoft 365": "Softmaker")
                    + " Lizenzen für " + (int)wordLicenseSpinner.getValue() + (((int)wordLicenseSpinner.getValue() > 1) ?
                     " zusätzliche Arbeitsplätze" : " zusätzlichen Arbeitsplatz") + "\n";
            emailtext += getLicensePrices("Office Lizenzen");
        }
        // The consultation request is added only when the gateway is ordered and no rental device
        // was found.
        if (selectedLicenses.contains("TI-Gateway") && !hasRentalSophos) {
            emailtext +="Darüber hinaus bitte ich um ein persönliches Beratungsgespräch\n"
                + "bzgl. der technischen Möglichkeiten des TI-Gateways.\n\n";
        }
        emailtext += "Mit freundlichen Grüßen\n" + name;

        // The text is escaped first, then newlines and tabs are replaced. This keeps the inserted
        // <br> and &emsp; as markup while user text such as the name stays literal.
        String finalEmailText = "<html>" + StringEscapeUtils.escapeHtml4(emailtext).replace("\n", "<br>").replace("\t", "&emsp;") + "</html>";

        // The final approval shows the HTML body without its outer html tags. Only answer 2
        // continues to the sending step.
        String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getTerminalPanel().getTerminalFrame(), null,
                "EVA Lizenzen", "Bestellen fehlender EVA Lizenzen", "<html>"
                + " Möchten Sie eine E-Mail mit folgendem Text an bestellung@musterfirma.example senden?"
                + "<br><br>"
                + finalEmailText.replaceAll("</?html>", "")
               + "<br></html>","0", false, "");

        if (!answer.equals("2")) {
            return;
        }

        // Bestellmail über den Mailserver versenden
        MailDialog mailDialog = new MailDialog(this, "kunde@mail.musterfirma.example", "bestellung@musterfirma.example", "mail.musterfirma.example", "mail.musterfirma.example_ea", kubez, Integer.toString(evaClient.getEIO()), null, evaClient.getLogger());
        mailDialog.setCalledByLicenseDialog(true);
        // When the mail server is not reachable, the else branch offers the desktop mail program
        // right away.
        if (mailDialog.isMailserverReachable())
        {
            // Sending runs in the worker under a non-modal progress dialog. The worker records the
            // order itself when sending succeeds.
            SendMailWorker sendMailWorker = new SendMailWorker(mailDialog, kubez, name, finalEmailText);
            ProgressDialog progressDialog = new ProgressDialog(evaClient, sendMailWorker, null, null, false,
                    null, false, "Lizenzen bestellen", "E-Mail wird gesendet", "Bitte warten Sie einen Moment ...");
            progressDialog.showDialog();
            // A cancelled progress dialog ends here without any further message.
            if (sendMailWorker.isCancelled())
            {
                return;
            }
            if (sendMailWorker.getErrorMessage().isEmpty())
            {
                EvaOkDialog.getInstance(evaClient).showDialog(OrderEVALicenseDialog.this, null, 0,
                        "Lizenzen bestellen", "E-Mail wurde gesendet", "<html>Ihre E-Mail wurde soeben versandt,<br>wir setzen uns in Kürze mit Ihnen in Kontakt!</html>");
            }
            else
            {
                // On a send failure, the plain text rather than the HTML version is handed to the
                // desktop mail program.
                answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getTerminalPanel().getTerminalFrame(), null,
                        "Lizenzen bestellen", "E-Mail konnte nicht gesendet werden", "<html>Beim Versand der E-Mail trat ein Fehler auf.<br>"
                        + "Möglicherweise ist der Mail-Server nicht erreichbar.<br>"
                        + "Möchten Sie die E-Mail stattdessen mit Ihrem Standard E-Mail-Programm versenden?</html","0", true, "");
                if (answer.equals("2")) {
                    sendWithDefaultProgramm("bestellung@musterfirma.example", "Bestellung von TI-Modulen", emailtext, name);
                }
            }
            // The eArztbrief hint is shown whenever that license was selected, whether or not the
            // mail went out.
            if (selectedLicenses.contains("Elektronischer Arztbrief (eArztbrief) Versand")){
                answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getTerminalPanel().getTerminalFrame(), null,
                        "EVA Lizenzen", "Elektronischer Arztbrief (eArztbrief) Versand", "<html>Sie haben den eArztbrief Versand bestellt und die Lizenz wurde somit bereits aktiviert."
                        + "<br>Möchten Sie die Anleitung hierfür im EVA Wiki öffnen?</html>","0", true, "");
                if (answer.equals("2")) {
                    EVAWiki.open(evaClient, "earztbrief-schreibung", true);
                }
            }
            // Disposes once more before the optional print.
            dispose();
            // Prints the subject and text only when the mail dialog's print flag is set.
            if (mailDialog.isPrint())
            {
                mailDialog.print(mailDialog.getSubject(), mailDialog.getText());
            }
        } else {
            answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getTerminalPanel().getTerminalFrame(), null,
                    "EVA Lizenzen", "E-Mail konnte nicht versendet werden", "<html>Beim Versand der E-Mail trat ein Fehler auf.<br>"
                    + "Möglicherweise ist der Mail-Server nicht erreichbar.<br>"
                    + "Möchten Sie die E-Mail stattdessen mit Ihrem Standard E-Mail-Programm versenden?</html","0", true, "");
            if (answer.equals("2")) {
                sendWithDefaultProgramm("bestellung@musterfirma.example", "Bestellung von TI-Modulen", emailtext, name);
            }
        }
    }

    /**
     * Opens the desktop mail client with a prefilled mailto link. If it opened in time, it asks
     * whether the mail was sent, and only a yes records the order via setLicenseOrderStatus.
     */
    private void sendWithDefaultProgramm(String receiverMail, String subject, String emailText, String name)
    {
        // Subject and body are percent-encoded with spaces as %20, because a mailto link does not
        // turn a plus sign into a space.
        final String mailTo = "mailto:" + receiverMail + "?subject=" + encodeURL(subject) + "&body=" + encodeURL(emailText);
        // Desktop.mail mit Zeitlimit ausführen, da der Aufruf je nach System nicht zurückkehren kann
        Runnable runnable = () -> {
            evaClient.getLogger().log(Level.FINER, "Öffne MailTo-Link: " + mailTo);
            try {
                // Errors from the desktop call are logged and reported inside the runnable. They
                // do not count as a timeout.
                Desktop.getDesktop().mail(new URI(mailTo));
            } catch (IOException | URISyntaxException ex) {
                evaClient.getLogger().log(Level.SEVERE, "MailTo-Link konnte nicht geöffnet werden: " + mailTo, ex);
                JOptionPane.showMessageDialog(OrderEVALicenseDialog.this,
                        "Das Standard-E-Mail-Programm konnte nicht geöffnet werden.",
                        "Unbekannter Fehler",
                        JOptionPane.ERROR_MESSAGE);
            }
        };
        // Waits at most five seconds. A false result reports that the mail program is not
        // responding and skips the confirmation question.
        if (!Misc.executeWithTimeout(runnable, 5L, TimeUnit.SECONDS))
        {
            JOptionPane.showMessageDialog(this,
                    "Das Standard-E-Mail-Programm reagiert nicht.",
                    "Unbekannter Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The user must confirm the fallback send, because nothing here can tell whether the mail
        // was actually sent.
        String answer = EvaJnaDialog.getInstance(evaClient).showDialog(evaClient.getTerminalPanel().getTerminalFrame(), null,
                "EVA Lizenzen", "E-Mail gesendet bestätigen", "<html>Haben Sie die Bestell E-Mail mit Ihrem Standard E-Mail-Programm gesendet?<br>"
                        + "<b>Achtung: </b>Wenn Sie mit \"Ja\" bestätigen, können Sie die bestellten Module nicht erneut bestellen.</html>","0", false, "");
        if (answer.equals("2")) {
            setLicenseOrderStatus(name);
        }
    }

    /**
     * Records each selected license as ordered, with the confirming name and the short code. The
     * switch maps display names to the license keys used in the order global. Names without a
     * case, such as TI-Gateway, the separate NFDM or eMP entries and the time tracking terminal,
     * are stored under their display name.
     */
    private void setLicenseOrderStatus(String name)
    {
        for (String module : selectedLicenses) {
            String license;
            switch (module) {
                case "Medikamentendatenbank/Arzneimittelinformationssystem (AIS)" -> license = "Arzneimittelinformationssystem";
                case "EVA Archiv" -> license = "Archiv Programm";
                case "Notfalldatenmanagement (NFDM) / Elektronischer Medikationsplan (eMP)" -> license = "EVA-NFDM";
                case "Elektronische Patientenakte (ePA)" -> license = "EVA-ePA";
                case "Kommunikation im Medizinwesen (KIM)" -> license = "KIM-Dienst";
                case "Elektronische Verordnungen (eRezept)" -> license = "Softwarewartung-eRP";
                case "Elektronischer Arztbrief (eArztbrief) Versand" -> license = "KIM-eArztbrief Versand";
                case "VIOMEDI Videosprechstunde" -> license = "VIOMEDI Videosprechstunde - EVA-Schnittstellenwartung";
                case "EVA-Zeiterfassung" -> license = "Zeiterfassung";
                case "Krebsregister Modul" -> license = "Softwarewartung Krebsregister-Modul";
                case "EVA Onlineterminvergabe" -> license = "Softwarewartung EVA Onlineterminvergabe";
                default -> license = module;
            }

            // The switch never yields an empty key for a non-empty name. So this skips only an
            // empty display name.
            if (!license.isEmpty()) {
                // Double quotes in the name are doubled, so the value stays one M string literal.
                // For example, a name containing ab"c is written as ab""c.
                try {
                    // Anführungszeichen im Namen für den MUMPS-String verdoppeln
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S ^TILIZ(\"" + license + "\",\"ordered\")=\"" + name.replace("\"", "\"\"") + " (" + evaClient.getDokumentationsKuerzel() + ")\"");
                    // eRezept and eArztbrief sending are also activated right away through
                    // activateLicense with their numeric codes. All other licenses are only marked
                    // as ordered.
                    if (license.equals("Softwarewartung-eRP")) {
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("D activateLicense^LIZVER2", 261, license, "TI-Lizenzdialog"));
                    } else if (license.equals("KIM-eArztbrief Versand")) {
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), MumpsHelper.buildMumpsCall("D activateLicense^LIZVER2", 263, license, "TI-Lizenzdialog"));
                    }
                } catch (RemoteException | MumpsExecuteException ex) {
                    // A failure is logged and the loop goes on with the next license, so one
                    // failed write does not stop the others.
                    evaClient.getLogger().log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Opens the information dialog with the HTML text from getInfoText. An unknown name shows an
     * empty text.
     */
    private void showInfoDialog(String license)
    {
        EvaOkDialog.getInstance(evaClient).showDialog(OrderEVALicenseDialog.this, null,
                0, "EVA Lizenzen", license, getInfoText(license));
    }

    private String encodeURL(String text)
    {
        try
        {
            // The plus replacement only touches encoded spaces, since a literal plus is already
            // encoded as %2B. For example, "a+b c" becomes "a%2Bb%20c".
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException impossible)
        {
            // UTF-8 wird von jeder JVM unterstützt!
        }

        return null;
    }

    /**
     * Creates the checkbox and the info icon and lays out one row. It returns the status label,
     * which is null for the office and terminal rows, together with the checkbox, so callers can
     * change either later.
     */
    private Pair<JLabel, JCheckBox> addLicense(String licenseName, JPanel categoryPanel, boolean licenseActive, String orderedBy)
    {
        JCheckBox licenseCheckBox = createLicenseCheckBox(licenseName, orderedBy);
        JLabel licenseInfoLabel = createInfoIconLabel(licenseName);
        JLabel label = addLicenseComponent(licenseName, licenseActive, licenseInfoLabel, licenseCheckBox, categoryPanel);
        return new ImmutablePair<>(label, licenseCheckBox);
    }

    /**
     * Builds a titled pane with a dark grey bar when collapsed and a teal bar when expanded. When
     * not every license of the category is active, a select-all checkbox sits in the title bar.
     */
    private CollapsiblePane createLicenseCategoryCollapsiblePane(String name, boolean collapsed, int rows, boolean allLicensesActive)
    {
        final CollapsiblePane pane = new CollapsiblePane(name);
        pane.setName(name);
        pane.setForeground(Color.WHITE);
        pane.setFont(new Font("Calibri", Font.BOLD, (int) (16.0f * evaClient.getFontSizeFactor())));
        pane.setBackground(new Color(64, 64, 64));
        pane.setHorizontalAlignment(SwingConstants.LEFT);
        pane.setCollapseOnTitleClick(true);//Click entire title bar to expand/collapse

        JPanel labelPanel = new JPanel();
        labelPanel.setOpaque(true);
        // rows sets the grid rows of this inner label panel. The category grid itself is added to
        // the pane later by the caller.
        labelPanel.setLayout(new GridLayout(rows, 1, 1, 0));//Rows, cols
        labelPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        labelPanel.setBackground(Color.WHITE);
        pane.setContentPane(JideSwingUtilities.createTopPanel(labelPanel));

        // Box zum automatischen Auswählen aller Lizenzen der aktuellen Kategorie
        if (!allLicensesActive)
        {
            JCheckBox checkBox = new JCheckBox("Alle auswählen");
            checkBox.setForeground(Color.WHITE);
            // Ticking selects every enabled checkbox that lies directly in the category panel, and
            // unticking clears them. Disabled, already-ordered boxes keep their state.
            checkBox.addItemListener(e -> {
                if (checkBox.isSelected())
                {
                    selectAllLicensesOfCategory(name);
                }
                else
                {
                    deselectAllLicensesOfCategory(name);
                }
            });
            pane.setTitleComponent(checkBox);
        }

        // Setting the collapsed state can be vetoed by a listener. A veto is only logged.
        try
        {
            pane.setCollapsed(collapsed);
        }
        catch (PropertyVetoException ex)
        {
            evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        // The starting colour must match the starting state, because the listener below only
        // reacts to later expanding and collapsing.
        pane.setBackground(collapsed ? new Color(64, 64, 64) : new Color(0, 153, 153));
        pane.setEmphasized(true);
        pane.addCollapsiblePaneListener(new CollapsiblePaneAdapter()
        {

            @Override
            public void paneExpanding(CollapsiblePaneEvent cpe)
            {
                pane.setBackground(new Color(0, 153, 153));
            }

            @Override
            public void paneCollapsing(CollapsiblePaneEvent cpe)
            {
                pane.setBackground(new Color(64, 64, 64));
            }

        });
        return pane;
    }

    /**
     * Builds a three-column MigLayout grid with a name column, a status column and a selection
     * column, and puts the header labels in the first row. The panel registers itself in
     * licensePanelMap under the category name.
     */
    private JPanel createLicenseCategoryPanel(String name)
    {
        // The first column is 450 pixels times the font factor. For example, a factor of 1.2 gives
        // the constraint [540.0].
        JPanel licenseCategoryPanel = new JPanel(new MigLayout("gap 15,fill", "[" + (450.0f * evaClient.getFontSizeFactor()) + "][][]", ""));
        licenseCategoryPanel.setBackground(Color.WHITE);
        JLabel licenseLabel = new JLabel("Lizenz");
        licenseLabel.setFont(licenseLabel.getFont().deriveFont(Font.BOLD));
        JLabel statusLabel = new JLabel("Status");
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD));
        JLabel chooseLabel = new JLabel("Auswahl");
        chooseLabel.setFont(chooseLabel.getFont().deriveFont(Font.BOLD));
        // HZV gets a contract header and an info label showing the region number read from the KV
        // parameters. A failed read leaves the region empty in that text.
        if (name.equals("HZV Verträge"))
        {
            licenseLabel.setText("Vertrag");
            // HZV-Modul und HÄVG Kern Hinweis
            String kvBereich = "";
            try {
               kvBereich = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^KVDTPRM(\"ALLG\",\"KVNR\"))");
            } catch (RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.SEVERE, null, ex);
            }
            CopyableLabel hzvKernInfoLabel = new CopyableLabel(
                    "<html>Zur Bestellung des HZV-Grundmoduls und des HÄVG Kerns kontaktieren Sie bitte"
                            + " unseren Vertrieb:<br>vertrieb@musterfirma.example / 01234 56 78 900 "
                            + "<br>Jeder HZV Vertrag kostet 10,68 € (zzgl. gesetzlicher Mehrwertsteuer) im Monat."
                            + "<br>Folgende Verträge sind für Ihren KV Bereich ("+kvBereich+") verfügbar: </html>");
            licenseCategoryPanel.add(hzvKernInfoLabel, "gapleft 5");
        }
        // newline forces the header onto its own row after the optional HZV info label.
        licenseCategoryPanel.add(licenseLabel, "gapleft 5,newline");
        licenseCategoryPanel.add(statusLabel, "alignx center");
        licenseCategoryPanel.add(chooseLabel, "alignx center");
        // A second call with the same name replaces the earlier map entry.
        licensePanelMap.put(name, licenseCategoryPanel);
        return licenseCategoryPanel;
    }

    /**
     * Adds one license row: the name with its info icon, except on HZV rows, followed by the
     * status and selection columns for that license. It returns the status icon label only in the
     * default case.
     */
    private JLabel addLicenseComponent(String licenseName, boolean isLicenseActive, JLabel licenseLabel, JCheckBox chooseCheckBox, JPanel parentComponent)
    {
        JPanel nameInfoPanel = new JPanel();
        nameInfoPanel.setBackground(Color.WHITE);
        nameInfoPanel.add(new JLabel(licenseName));
        if (parentComponent != hzvLicensesPanel)
        {
            nameInfoPanel.add(licenseLabel);
        }
        // The terminal row is indented by 20 pixels, so it reads as part of the time tracking row
        // above it.
        parentComponent.add(nameInfoPanel, "newline" + (licenseName.equals("EVA Zeiterfassungsterminal") ? ",gapleft 20" : ""));
        JLabel label = null;
        switch (licenseName)
        {
            case "Office Lizenzen":

                JPanel radioButtonPanel = new JPanel();
                // A null background makes the panel show its parent's background.
                radioButtonPanel.setBackground((Color) null);
                radioButtonPanel.add(wordRadioButton);
                radioButtonPanel.add(officeMonthlyCheckbox);
                radioButtonPanel.add(softmakerRadiobutton);
                parentComponent.add(radioButtonPanel, "alignx center");
                parentComponent.add(wordLicenseSpinner, "alignx center");
                break;

            case "EVA Zeiterfassungsterminal":
                // skip 1 leaves the status column empty, and the checkbox goes into the selection
                // column.
                parentComponent.add(zerfTerminalCheckbox, "skip 1,alignx center");
                break;

            default:
                // The status icon is a check mark when the license is active and a delete icon
                // otherwise.
                parentComponent.add(label = new JLabel((isLicenseActive) ? Icons.getImageIcon("16", "actions", "dialog-ok-apply") : Icons.getImageIcon("16", "actions", "edit-delete")), "alignx center");
                // Active licenses get an empty placeholder that ends the row. Only inactive ones
                // get a checkbox, so the select-all boxes never touch active rows.
                if (isLicenseActive) {
                    parentComponent.add(new JLabel(""), "wrap");
                } else {
                    parentComponent.add(chooseCheckBox, "alignx center,wrap");
                 }
         }
        return label;
    }

    /**
     * Builds a checkbox with an item listener that keeps selectedLicenses and the send button in
     * step with the box's state.
     */
    private JCheckBox createLicenseCheckBox(String licenseName, String orderedBy)
    {
        JCheckBox licenseCheckbox = new JCheckBox("");
        // Lizenzen, die bereits bestellt wurden, können nicht erneut ausgewählt werden
        if (orderedBy != null && !orderedBy.isEmpty())
        {
            // The box is selected before any listener is attached, so already-ordered licenses
            // show as checked without entering selectedLicenses.
            licenseCheckbox.setSelected(true);
            licenseCheckbox.setEnabled(false);
            licenseCheckbox.setToolTipText("Bereits bestellt von " + orderedBy);
        }
        switch (licenseName)
        {
            case "EVA-Zeiterfassung":
                // Time tracking also governs the terminal box: unticking clears it, ticking
                // enables it. Clearing the terminal box fires its own listener, which removes the
                // terminal from the selection. This box exists only while time tracking is not
                // licensed, because active rows get no checkbox.
                licenseCheckbox.addItemListener(e -> {
                    if (licenseCheckbox.isSelected()) {
                        selectedLicenses.add(licenseName);
                    } else {
                        selectedLicenses.remove(licenseName);
                        zerfTerminalCheckbox.setSelected(false);
                    }
                    zerfTerminalCheckbox.setEnabled(licenseCheckbox.isSelected());
                    sendOrderButton.setEnabled(isCheckBoxSelected());
                });
                break;

            case "Notfalldatenmanagement (NFDM) / Elektronischer Medikationsplan (eMP)":
                // The combined row maps to different order entries. If both are missing, the
                // combined item is ordered; if only NFDM is active, eMP alone is ordered; in every
                // other case NFDM alone is ordered. For example, nfdmActive true and eMPActive
                // false puts "Elektronischer Medikationsplan (eMP)" in the list.
                licenseCheckbox.addItemListener(e -> {
                    if (licenseCheckbox.isSelected()) {
                        if (!nfdmActive && !eMPActive) {
                            selectedLicenses.add(licenseName);
                        } else if (nfdmActive && !eMPActive) {
                            selectedLicenses.add("Elektronischer Medikationsplan (eMP)");
                        } else {
                            selectedLicenses.add("Notfalldatenmanagement (NFDM)");
                        }
                    } else {
                        // Removal uses the same case split, so the entry added on selection is the
                        // one that is removed.
                        if (!nfdmActive && !eMPActive) {
                            selectedLicenses.remove(licenseName);
                        } else if (nfdmActive && !eMPActive) {
                            selectedLicenses.remove("Elektronischer Medikationsplan (eMP)");
                        } else {
                            selectedLicenses.remove("Notfalldatenmanagement (NFDM)");
                        }
                    }
                    sendOrderButton.setEnabled(isCheckBoxSelected());
                });
                break;

            default:
                licenseCheckbox.addItemListener(e -> {
                    if (licenseCheckbox.isSelected()) {
                        selectedLicenses.add(licenseName);
                    } else {
                        selectedLicenses.remove(licenseName);
                    }
                    sendOrderButton.setEnabled(isCheckBoxSelected());
                });
                break;
        }
        return licenseCheckbox;
    }

    /**
     * Looks only at the checkbox list. The spinner is checked separately in its own listener.
     */
    private boolean isCheckBoxSelected()
    {
        return !selectedLicenses.isEmpty();
    }

    /**
     * Info icon with a hand cursor. A click opens the information text for the license.
     */
    private JLabel createInfoIconLabel(String licenseName)
    {
        JLabel infoIconLabel = new JLabel(Icons.getImageIcon("16", "status", "dialog-information"));
        infoIconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (licenseName.equals("Notfalldatenmanagement (NFDM) / Elektronischer Medikationsplan (eMP)"))
        {
            infoIconLabel.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // When NFDM is already licensed but eMP is missing, the eMP-only text is
                    // shown, which matches what the checkbox would order.
                    if (nfdmActive && !eMPActive)
                    {
                        showInfoDialog("Elektronischer Medikationsplan (eMP)");
                    }
                    else
                    {
                        showInfoDialog("Notfalldatenmanagement (NFDM) / Elektronischer Medikationsplan (eMP)");
                    }
                }
            });
        }
        else
        {
            infoIconLabel.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    showInfoDialog(licenseName);
                }
            });
        }
        return infoIconLabel;
    }

    /**
     * Reads the terminal order mark, the four status lists and the rental device check, then
     * parses the lists. Each status line is split at the two-character separator $&: field 1 equal
     * to 1 means active, and field 2 is the ordered-by text. For example, "X$&1$&N (AB)" gives an
     * active license ordered by "N (AB)". If any read fails, all flags keep their defaults and no
     * HZV rows are added.
     */
    private void initLicenseStatus()
    {
        zerfTerminalorderedBy = "";
        String baseComponentLicenseString;
        String hzvLicenseString;
        String tiLicenseString;
        String additionalLicenseString;
        try
        {
            // Raw order mark of the terminal, which is empty when it was not ordered.
            zerfTerminalorderedBy = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $G(^TILIZ(\"EVA Zeiterfassungsterminal\",\"ordered\"))");
            baseComponentLicenseString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getLizStatus^LIZVER2(\"base\")");
            hzvLicenseString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getLizStatus^LIZVER2(\"hzv\")");
            tiLicenseString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getLizStatus^LIZVER2(\"ti\")");
            additionalLicenseString = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getLizStatus^LIZVER2(\"additional\")");

            // Rental Sophos
            String kubez = evaClient.getEVAConnector().getKUBEZ(evaClient.getUCI());
            // Loops over the license entries of the customer short code and writes 1 as soon as
            // the third semicolon piece of an entry, lowercased, contains the searched text. When
            // nothing matches, nothing is written and the equals check is false.
            hasRentalSophos = evaClient.getEVAConnector().executeCommandWithoutStringTranslation(evaClient.getUCI(), "S licenseID=\"\" F  S licenseID=$O(^LIZGLO(\"" + kubez + "\",licenseID)) Q:licenseID=\"\"  I $$toLowerCase^STRING($P($G(^LIZGLO(\"" + kubez + "\",licenseID)),\";\",3))[\"mietgeraet sophos\" W 1 Q").equals("1");
        }
        catch (RemoteException | MumpsExecuteException ex)
        {
            evaClient.getLogger().log(Level.SEVERE, "Lizenzstatus konnte nicht abgerufen werden", ex);
            // The early return leaves every active flag false, so every category offers a
            // select-all box and every row shows a checkbox.
            return;
        }

        // Grundmodule
        String[] baseComponentLicenses = baseComponentLicenseString.split("\n");
        if (baseComponentLicenses.length >= 2)
        {
            aisActive = baseComponentLicenses[0].split("\\$\\&")[1].trim().equals("1");
            aisOrderedBy = baseComponentLicenses[0].split("\\$\\&")[2].trim();
            archivActive = baseComponentLicenses[1].split("\\$\\&")[1].trim().equals("1") || (baseComponentLicenses.length > 2 ? baseComponentLicenses[2].split("\\$\\&")[1].trim().equals("1") : false);
            archivOrderedBy = baseComponentLicenses[1].split("\\$\\&")[2].trim();
        }

        allBaseLicensesActive = aisActive && archivActive;

        // HZV Verträge
        if (!hzvLicenseString.isEmpty())
        {
            // An empty HZV string adds no rows. Otherwise there is one row per line.
            String[] hzvLicenses = hzvLicenseString.split("\n");
            for (String hzvLicense : hzvLicenses)
            {
                // Limit 4 keeps any further separators inside the ordered-by field. Each line is
                // number, name, active flag and ordered-by, and it is shown as "name (number)".
                String[] splitted = hzvLicense.split("\\$\\&", 4);
                addLicense(splitted[1] + " (" + splitted[0] + ")", hzvLicensesPanel, splitted[2].equals("1"), splitted[3]);
            }
        }
        allHZVLicensesActive = true;

        // TI
        String[] tiLicenses = tiLicenseString.split("\n");
        // TI lines are read by fixed position: 0 NFDM, 1 eMP, 2 ePA, 3 or 4 KIM, 5 eRezept, 6 or 7
        // eArztbrief and 8 the gateway. The list must therefore have at least nine lines, and the
        // ordered-by text of the combined NFDM row comes from the NFDM line.
        nfdmActive = tiLicenses[0].split("\\$\\&")[1].trim().equals("1");
        eMPActive = tiLicenses[1].split("\\$\\&")[1].trim().equals("1");
        nfdmOrderedBy = tiLicenses[0].split("\\$\\&")[2].trim();
        epaActive = tiLicenses[2].split("\\$\\&")[1].trim().equals("1");
        epaOrderedBy = tiLicenses[2].split("\\$\\&")[2].trim();
        // KIM counts as active when either of its two lines is active, and its ordered-by text
        // comes from the first one. eArztbrief below works the same way.
        kimActive = tiLicenses[3].split("\\$\\&")[1].trim().equals("1") || tiLicenses[4].split("\\$\\&")[1].trim().equals("1");
        kimOrderedBy = tiLicenses[3].split("\\$\\&")[2].trim();
        eRPActive = tiLicenses[5].split("\\$\\&")[1].trim().equals("1");
        eRPOrderedBy = tiLicenses[5].split("\\$\\&")[2].trim();
        eArztbriefActive = tiLicenses[6].split("\\$\\&")[1].trim().equals("1") || tiLicenses[7].split("\\$\\&")[1].trim().equals("1");
        eArztbriefOrderedBy = tiLicenses[6].split("\\$\\&")[2].trim();
        tiGatewayActive = tiLicenses[8].split("\\$\\&")[1].trim().equals("1");
        tiGatewayOrderedBy = tiLicenses[8].split("\\$\\&")[2].trim();
        // The gateway is included here. The TI-Gateway listener later recomputes the flag without
        // it.
        allTILicensesActive = tiGatewayActive && nfdmActive && eMPActive && epaActive && kimActive && eRPActive && eArztbriefActive;

        // Zusatzmodule
        String[] additionalLicenses = additionalLicenseString.split("\n");
        daleuvActive = additionalLicenses[0].split("\\$\\&")[1].trim().equals("1");
        daleuvOrderedBy = additionalLicenses[0].split("\\$\\&")[2].trim();
        eformsActive = additionalLicenses[1].split("\\$\\&")[1].trim().equals("1");
        eformsOrderedBy = additionalLicenses[1].split("\\$\\&")[2].trim();
        impfdocneActive = additionalLicenses[2].split("\\$\\&")[1].trim().equals("1");
        impfdocneOrderedBy = additionalLicenses[2].split("\\$\\&")[2].trim();
        krebsregisterActive = additionalLicenses[3].split("\\$\\&")[1].trim().equals("1");
        krebsregisterOrderedBy = additionalLicenses[3].split("\\$\\&")[2].trim();
        viomediActive = additionalLicenses[5].split("\\$\\&")[1].trim().equals("1");
        viomediOrderedBy = additionalLicenses[5].split("\\$\\&")[2].trim();
        zeiterfassungActive = additionalLicenses[6].split("\\$\\&")[1].trim().equals("1");
        zeiterfassungOrderedBy = additionalLicenses[6].split("\\$\\&")[2].trim();
        // A list with only seven lines counts online booking as neither active nor ordered.
        onlineTerminvergabeActive = additionalLicenses.length > 7
                ? additionalLicenses[7].split("\\$\\&")[1].trim().equals("1")
                : false;
        onlineTerminvergabeOrderedBy = additionalLicenses.length > 7
                ? additionalLicenses[7].split("\\$\\&")[2].trim()
                : "";
        allAdditionalLicensesActive = daleuvActive && eformsActive && impfdocneActive && krebsregisterActive &&
                viomediActive && zeiterfassungActive && onlineTerminvergabeActive;
    }

    /**
     * Setzt die Checkboxen aller Lizenzen der angegebenen Kategorie, die auswählbar sind
     * @param categoryName Name der Kategorie
     */
    private void selectAllLicensesOfCategory(String categoryName)
    {
        // An unknown category name is ignored. Only components lying directly in the panel are
        // checked, so the office monthly box in its nested panel is left alone, while the terminal
        // box is set whenever it is enabled.
        JPanel categoryPanel = licensePanelMap.get(categoryName);
        if (categoryPanel != null)
        {
            for (Component c : categoryPanel.getComponents())
            {
                if (c instanceof JCheckBox && c.isEnabled())
                {
                    ((JCheckBox)c).setSelected(true);
                }
            }
        }
    }

    /**
     * Deselektiert alle Lizenzen der angegebenen Kategorie
     * @param categoryName Name der Kategorie
     */
    private void deselectAllLicensesOfCategory(String categoryName)
    {
        // Mirror of the select loop. Each change fires the box's own listener, which removes the
        // license from selectedLicenses and updates the send button.
        JPanel categoryPanel = licensePanelMap.get(categoryName);
        if (categoryPanel != null)
        {
            for (Component c : categoryPanel.getComponents())
            {
                if (c instanceof JCheckBox && c.isEnabled())
                {
                    ((JCheckBox)c).setSelected(false);
                }
            }
        }
    }

    /**
     * Ein Label, dessen Text sich mit der Maus selektieren lässt und dadurch kopiert werden kann.
     */
    private class CopyableLabel extends JTextPane
    {

        private static final long serialVersionUID = -1L;
        /**
         * Chosen once for every copyable label, from the look-and-feel label font with a fixed
         * fallback when none is defined.
         */
        private static final Font DEFAULT_FONT;

        static
        {
            Font font = UIManager.getFont("Label.font");
            DEFAULT_FONT = (font != null) ? font : new Font("Tahoma", Font.PLAIN, 11);
        }

        public CopyableLabel(String text)
        {
            // Setup runs before setText, so the text is parsed as HTML with the final settings.
            construct();
            setText(text);
        }

        private void construct()
        {
            setContentType("text/html");
            setEditable(false);
            // With no background and no border, the pane blends into the panel like a plain label.
            setBackground(null);
            setBorder(null);
            // Makes the HTML rendering use the component font set on the next line instead of the
            // HTML default font.
            putClientProperty("JEditorPane.honorDisplayProperties", true);
            setFont(DEFAULT_FONT);
        }

    }

    /**
     * Adds the office row after a separator that spans all three columns. The radio buttons choose
     * the product, the monthly box shows only for wordRadioButton, and the spinner sets the seat
     * count.
     */
    private void addOfficeLicense()
    {
        additionalLicensesPanel.add(new JSeparator(), "growx,spanx 3,newline");

        // Radiobuttons zwischen Microsoft und Softmaker
        ButtonGroup group = new ButtonGroup();
        wordRadioButton = new JRadioButton("Microsoft 365");
        wordRadioButton.setSelected(true);
        officeMonthlyCheckbox = new JCheckBox("monatlich kündbar");
        // Both radio buttons run the same visibility update, so switching either way hides or
        // shows the monthly option.
        wordRadioButton.addActionListener(e -> officeMonthlyCheckbox.setVisible(wordRadioButton.isSelected()));
        group.add(wordRadioButton);
        softmakerRadiobutton = new JRadioButton("Softmaker");
        softmakerRadiobutton.addActionListener(e -> officeMonthlyCheckbox.setVisible(wordRadioButton.isSelected()));
        group.add(softmakerRadiobutton);

        // Spinner zur Auswahl der Anzahl an Lizenzen
        wordLicenseSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
        // Enables the send button when seats are chosen or any checkbox is ticked.
        wordLicenseSpinner.addChangeListener(e -> sendOrderButton.setEnabled((int)wordLicenseSpinner.getValue() > 0 || isCheckBoxSelected()));
        // Added as active with an empty ordered-by text. The office case in addLicenseComponent
        // ignores the status and places the radio panel and spinner instead of a checkbox.
        addLicense("Office Lizenzen", additionalLicensesPanel, true, "");
    }

    /**
     * Gibt die Informationen eines jeden für EVA verfügbaren Moduls zurück.
     * @param module Name des Moduls
     * @return Information / Erklärung
     */
    private String getInfoText(String module)
    {
        // Unknown names keep this empty default, so the info dialog then shows no text.
        String infoText = "";
        switch (module)
        {
            case "Medikamentendatenbank/Arzneimittelinformationssystem (AIS)" ->
                infoText =  "<html><big>Medikamentendatenbank/Arzneimittelinformationssystem (AIS)</big><br><br>"
                        + "Das AIS – Arzneimittelinformationssystem stellen wir von der ABDATA bereit, KBV Zertifizierung nach AVWG, KBV-Prüfnummer: Y/442/1504/12/062.<br>"
                        + " Diese beinhaltet alle nötigen Angaben für die Verordnung von Arzneimitteln sowie medizinische und pharmazeutische Informationen, <br>"
                        + "um eine sichere Arzneimitteltherapie zu gewährleisten. Sie ist unabdingbar für die Verordnung von eRezepten.<br>"
                        + "<br>"
                        + "<b>Kosten:</b><br>"
                        + "• monatlich 26,70 €*"
                        + "<br><br>"
                        + "<small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.</small></html>";
            case "EVA Archiv" ->
                infoText =  "<html><big>EVA Archiv</big><br><br>"
                        + "Das EVA-Archiv ermöglicht Ihnen das sichere und strukturierte Speichern von Bilddaten, Fremdbefunden und eArztbriefen. <br>"
                        + "Dadurch sparen Sie Zeit und haben jederzeit sofortigen Zugriff auf alle Patienteninformationen, da Sie die archivierten Daten in Sekundenschnelle <br>"
                        + "auf Ihren Bildschirm zurückholen können. Das EVA-Archiv ist nahtlos mit der EVA-Datenbank verbunden, um einen schnellen reibungslosen Datenaustausch zu gewährleisten. <br>"
                        + "Daten von externen Quellen, wie Ultraschall- oder Endoskopiegeräten, Scannern, verschiedenen Videoquellen und Digitalkameras, lassen sich mühelos und zügig im EVA-Archiv speichern."
                        + "<br><br>"
                        + "<b>Kosten:</b><br>"
                        + "• einmaliger Lizenzpreis von 1590,- €*<br>"
                        + "• monatlich 30,97 €*"
                        + "<br><br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.</small></html>";
            // Combined text shown by the info icon unless NFDM alone is active. Its prices match
            // the combined entry in getLicensePrices.
            case "Notfalldatenmanagement (NFDM) / Elektronischer Medikationsplan (eMP)" ->
                infoText =  "<html><big>Notfalldatenmanagement (NFDM) / Elektronischer Medikationsplan (eMP)</big><br><br>"
                        + "Ab sofort wird es möglich sein, in einem medizinischen Notfall wichtige notfallrelevante Informationen direkt von der elektronischen<br>"
                        + "Gesundheitskarte (eGK) abzurufen. Außerdem besteht die Möglichkeit, elektronische Medikationspläne zu erstellen und diese zu aktualisieren.<br>"
                        + "Mit dem elektronischen Mediationsplan (eMP) erhalten Praxen einen strukturierten Überblick über die Medikamente, die<br>"
                        + "ein Patient einnimmt. Die Daten werden auf der eGK des Patienten gespeichert. Der eMP stellt eine digitale Weiterentwicklung<br>"
                        + "des bereits im Oktober 2016 eingeführten bundeseinheitlichen Medikationsplans (BMP) dar. Die Nutzung für den Patienten ist freiwillig.<br>"
                        + "Für Praxen ist dieses Modul verpflichtend!<br>"
                        + "<br>"
                        + "<b>Wie funktioniert das?</b><br>"
                        + "Auf der eGK des Patienten werden medizinisch notwendige Daten, unter anderem der eMP, gespeichert. Der Patient muss<br>"
                        + "hierzu vorab aufgeklärt werden und seine Einwilligung geben. Anschließend wird der Datensatz elektronisch signiert und<br>"
                        + "auf der eGK gespeichert. Lesen dürfen den Notfalldatensatz bei einem medizinischen Notfall alle Personen, die einen elektronischen<br>"
                        + "Heilberufsausweis (eHBA) besitzen - auch ohne weitere Zustimmung. In der Arztpraxis gilt: Notfalldaten dürfen<br>"
                        + "nur mit Zustimmung gelesen und bearbeitet werden. Zusätzlich werden die Zugriffe protokolliert.<br>"
                        + "<br>"
                        + "<b>Voraussetzung und Kosten:</b><br>"
                        + "• e-Health Konnektor Upgrade<br>"
                        + "• Einmaliger Lizenzpreis von 400 €*<br>"
                        + "• Wartungspauschale 15 €*<br>"
                        + "• Für die Nutzung ist ein freigeschalteter eHBA der 2. Generation notwendig<br>"
                        + "• Pro zusätzlicher Fachrichtung / Standort 140 €* einmalig / 5,25 €* mtl.<br>"
                        + "<br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.<br>"
                        + "Für die Nutzung der Fachdienste benötigen Sie einen Heilberufsausweis (eHBA). Diesen erhalten Sie unter: www.ehba.example/musterfirma</small></html>";
            // Text for the case where NFDM is already licensed. It lists the lower eMP-only
            // maintenance prices that the order mail also uses.
            case "Elektronischer Medikationsplan (eMP)" ->
                infoText =  "<html>Sie besitzen bereits eine Lizenz für NFDM<br><big> Elektronischer Medikationsplan (eMP)</big><br><br>"
                        + "Mit dem elektronischen Mediationsplan (eMP) erhalten Praxen einen strukturierten Überblick über die Medikamente, die<br>"
                        + "ein Patient einnimmt. Die Daten werden auf der eGK des Patienten gespeichert. Der eMP stellt eine digitale Weiterentwicklung<br>"
                        + "des bereits im Oktober 2016 eingeführten bundeseinheitlichen Medikationsplans (BMP) dar. Die Nutzung für den Patienten ist freiwillig.<br>"
                        + "Für Praxen ist dieses Modul verpflichtend!<br>"
                        + "<br>"
                        + "<b>Wie funktioniert das?</b><br>"
                        + "Auf der eGK des Patienten werden medizinisch notwendige Daten, unter anderem der eMP, gespeichert. Der Patient muss<br>"
                        + "hierzu vorab aufgeklärt werden und seine Einwilligung geben. Anschließend wird der Datensatz elektronisch signiert und<br>"
                        + "auf der eGK gespeichert. Lesen dürfen den Notfalldatensatz bei einem medizinischen Notfall alle Personen, die einen elektronischen<br>"
                        + "Heilberufsausweis (eHBA) besitzen - auch ohne weitere Zustimmung. In der Arztpraxis gilt: Notfalldaten dürfen<br>"
                        + "nur mit Zustimmung gelesen und bearbeitet werden. Zusätzlich werden die Zugriffe protokolliert.<br>"
                        + "<br>"
                        + "<b>Voraussetzung und Kosten:</b><br>"
                        + "• e-Health Konnektor Upgrade<br>"
                        + "• Einmaliger Lizenzpreis von 400 €*<br>"
                        + "• Wartungspauschale 4,32 €*<br>"
                        + "• Für die Nutzung ist ein freigeschalteter eHBA der 2. Generation notwendig<br>"
                        + "<br>"
                        + "• Pro zusätzlicher Fachrichtung / Standort 140 €* einmalig / 1,51 €* mtl.<br>"
                        + "<br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.<br>"
                        + "Für die Nutzung der Fachdienste benötigen Sie einen Heilberufsausweis (eHBA). Diesen erhalten Sie unter: www.ehba.example/musterfirma</small></html>";
            case "Elektronische Patientenakte (ePA)" ->
                infoText =  "<html><big>Elektronische Patientenakte (ePA)</big><br><br>"
                        + "Die ePA ist ein digitaler Speicher von gesundheitsrelevanten Informationen, der es Patienten ermöglicht, diese schnell und<br>"
                        + "sicher mit allen behandelnden Ärzten zu teilen. Dies war bisher so nicht möglich, da diese Informationen meist nur lokal bei<br>"
                        + "den verschiedenen Praxen und Krankenhäusern hinterlegt waren.<br>"
                        + "<i>Folgende Informationen sollen zukünftig in der ePA hinterlegt werden:</i><br>"
                        + "Befunde › Diagnosen › Therapiemaßnahmen › Behandlungsberichte › Medikationsplan › Notfalldatensatz › Impfpass ›<br>"
                        + "Mutterpass › Kinder-Untersuchungsheft › Arbeitsunfähigkeitsbescheinigungen › Rezepte & u.v.m.<br>"
                        + "<br>"
                        + "<b>Wie funktioniert das?</b><br>"
                        + "Behandelnde Ärzte haben auf Wunsch des Patienten die Pflicht, diese Informationen in die ePA abzulegen. Seit dem<br>"
                        + "1. Juli 2021 sind alle Ärzte gesetzlich dazu verpflichtet, diese Daten über die TI in die ePA zu übertragen und auszulesen.<br>"
                        + "Andernfalls droht eine Honorarkürzung von 1%. Zukünftig sind auch Patienten in der Lage, Dokumente in die ePA hochzuladen.<br>"
                        + "Dies stellt für die Praxis ein erhöhtes Sicherheitsrisiko dar, da nicht gewährleistet werden kann, dass die Dateien virenfrei sind.<br>"
                        + "Zum Schutz Ihres Praxisnetzwerks sind ein professioneller Virenschutz und eine Firewall zwingend erforderlich.<br>"
                        + "<br>"
                        + "<b>Voraussetzung zur Nutzung:</b><br>"
                        + "• TI-Anbindung<br>"
                        + "• Professioneller Virenschutz & Firewall (Entsprechend der IT-Sicherheitsrichtlinie nach §75b SGB V)<br>"
                        + "• e-Health Konnektor Upgrade (Bitte nutzen Sie hierfür unser separates Bestellformular)<br>"
                        + "• ePA-Modul im PVS (429,- €* einmalige Lizenzkosten & 20,29 €* Wartungspauschale)<br>"
                        + "• zusätzlicher Standort (7,10 €*)<br>"
                        + "<br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.</small></html>";
            case "Kommunikation im Medizinwesen (KIM)" ->
                infoText =  "<html><big>Kommunikation im Medizinwesen (KIM)</big><br><br>"
                        + "Mit KIM ist es für Praxen möglich medizinische Dokumente elektronisch & sicher über die Telematikinfrastruktur (TI) zu versenden und zu empfangen.<br>"
                        + "Angeschlossen an KIM werden unter anderem Arztpraxen, Apotheken, Krankenhäuser, Krankenkassen & Kassenärztliche Vereinigungen.<br>"
                        + "Seit dem 01. Juli 2022 darf die Arbeitsunfähigkeits-Bescheinigung nur noch digital an die Krankenkassen verschickt werden (eAU),<br>"
                        + "weshalb die Nutzung des KIM-Dienstes verpflichtend für Sie ist. Aus diesem Grund bieten wir Ihnen den KIM-Dienst von<br>"
                        + "der DGN an. Dieser ist komplett in EVA integriert und für Sie einfach zu bedienen.<br>"
                        + "<br>"
                        + "<b>Voraussetzung und Kosten:</b><br>"
                        + "• TI-Anbindung<br>"
                        + "• e-Health Konnektor Upgrade (Bitte nutzen Sie hierfür unser separates Bestellformular)<br>"
                        + "• e-HBA**<br>"
                        + "• Vertrag mit dem KIM-Dienst-Anbieter inkl. KIM-Adresse (6,55 €* / mtl.)<br>"
                        + "• EVA-Box (26,70 €* / mtl. zzgl. Versand)***<br>"
                        + "• Einrichtungspauschale von der DGN 168,- €*<br>"
                        + "• Installationspauschale von Musterfirma 199,- €*<br>"
                        + "<br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.<br>"
                        + "** Für die Nutzung der Fachdienste benötigen Sie einen Heilberufsausweis (eHBA). Diesen erhalten Sie unter: www.ehba.example/musterfirma<br>"
                        + "*** Die EVA-Box ist Voraussetzung für KIM und weitere TI-Anwendungen. Wenn bisher noch keine EVA-Box in der Praxis vorhanden ist oder noch nicht bestellt<br>"
                        + "wurde, dann wird diese mit dieser Bestellung automatisch mitbestellt.</small></html>";
            case "Elektronischer Arztbrief (eArztbrief) Versand" ->
                infoText =  "<html><big>Elektronischer Arztbrief (eArztbrief) Versand</big><br><br>"
                        + "Mit KIM ist es für Praxen möglich medizinische Dokumente bspw. Briefe, Medikationspläne u.v.m. elektronisch & sicher<br>"
                        + "über die Telematikinfrastruktur (TI) mit Hilfe von KIM zu versenden und zu empfangen. Angeschlossen an KIM werden<br>"
                        + "unter anderem Arztpraxen, Apotheken, Krankenhäuser, Krankenkassen & Kassenärztliche Vereinigungen.<br>"
                        + "Der Empfang der Dokumente ist mit dem KIM-Modul bereits kostenfrei für Sie enthalten. Für den Versand benötigen Sie eine erweiterte Lizenz<br>"
                        + "Der <b>Versand</b> und <b>Empfang</b> von eArztbriefen ist komplett in EVA integriert und für Sie einfach zu bedienen.<br>"
                        + "<br>"
                        + "<b>Voraussetzung und Kosten:</b><br>"
                        + "• TI-Anbindung<br>"
                        + "• e-Health Konnektor Upgrade (Bitte nutzen Sie hierfür unser separates Bestellformular)<br>"
                        + "• e-HBA**<br>"
                        + "• EVA-Box (26,70 €* / mtl. zzgl. Versand)***<br>"
                        + "• KIM-Dienst (Bitte nutzen Sie hierfür unser separates Bestellformular)<br>"
                        + "• Lizenz zum eArztbrief-Versand (23,50 € / mtl.)*<br>"
                        + "• Zusätzlicher Standort / Fachrichtung zzgl. 35% der Hauptlizenz (8,23 € / mtl.)*<br>"
                        + "• Die Einrichtung des eArztbrief Versand erfolgt nach dem regulären Stundensatz von 135 €*/h<br>"
                        + "<br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.<br>"
                        + "** Für die Nutzung der Fachdienste benötigen Sie einen Heilberufsausweis (eHBA). Diesen erhalten Sie unter: www.ehba.example/musterfirma<br>"
                        + "*** Die EVA-Box ist Voraussetzung für KIM und weitere TI-Anwendungen. Wenn bisher noch keine EVA-Box in der Praxis vorhanden ist oder noch nicht bestellt<br>"
                        + "wurde, dann wird diese mit dieser Bestellung automatisch mitbestellt.</small></html>";
            case "Elektronische Verordnungen (eRezept)" ->
                infoText =  "<html><big>Elektronische Verordnungen (eRezept)</big><br><br>"
                        + "Das eRezept spart Arztpraxen und Apotheken wertvolle Zeit, die sie effizient für administrative Tätigkeiten und Ihre<br>"
                        + "Patienten nutzen können. Zudem ersparen sich Versicherte unnötige bzw. zusätzliche Arztgänge.<br>"
                        + "<br>"
                        + "<b>Wie funktioniert das?</b><br>"
                        + "Das Rezept wird wie gewohnt in EVA erstellt und dann mit der Komfortsignatur signiert und an den eRezept-Server gesendet.<br>"
                        + "<br>"
                        + "<b>Die Wege zur Einlösung von eRezepten für Ihre Patienten:</b><br>"
                        + "1. mit dem Ausdruck des QR-Codes auf weißem Papier (entsprechend der eAU)<br>"
                        + "2. über die eRezept-App der Gematik - die App generiert einen QR-Code, den die Apotheke dann ausliest<br>"
                        + "3. der Patient geht in die Apotheke, die ebenfalls über Kartenlesegeräte verfügt und dort wird mit dem<br>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;Nachweis der eGK (Chipkarte) das eRezept vom eRezept-Server abgerufen<br>"
                        + "<br>"
                        + "<b>Voraussetzungen und Kosten:</b><br>"
                        + "• für die Nutzung ist ein freigeschalteter eHBA G2 notwendig<br>"
                        + "• Freischaltung der Komfortsignatur (250 Signaturen)<br>"
                        + "• Kosten einmalig 120 €* je Standort, Mandant und Fachrichtung<br>"
                        + "&nbsp;&nbsp;<i>(wird über KV zurückerstattet werden; keine monatlichen Kosten)</i><br>"
                        + "<br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.<br>"
                        + "Für die Nutzung der Fachdienste benötigen Sie einen Heilberufsausweis (eHBA). Diesen erhalten Sie unter: www.ehba.example/musterfirma</small></html>";
            case "Dale-UV" ->
                infoText =  "<html><big>Dale-UV</big><br><br>"
                        + "Dale-UV bildet den elektronischen Datenaustausch zwischen Durchgangsärzten (Leistungserbringende) und den Trägern der Gesetzlichen Unfallversicherung<br>"
                        + "(Berufsgenossenschaften und Unfallkassen) ab.<br>"
                        + "Der Versand der D-Arzt-Berichte erfolgt via KIM. Alle benötigten Formulare stehen Ihnen innerhalb EVA zur Verfügung.<br>"
                        + "<br>"
                        + "<b>Kosten:</b><br>"
                        + "• monatlich 10,68 €*<br>"
                        + "• Einrichtung und Schulung nach Zeitaufwand (135,- €*/h)"
                        + "<br><br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.</small></html>";
            // Ends with the note that ordering here only expresses interest, and the order mail's
            // eForms entry says the same.
            case "eForms" ->
                infoText = "<html><big>eForms</big><br><br>Mit eForms können Sie praxiseigene Formulare ganz einfach digital auf einem Tablet ausfüllen, signieren und archivieren.<br>"
                        + " Es eignet sich perfekt für einfache Einverständnis- und Datenschutzerklärungen bis hin zu Anamnesebögen sowie individuelle Dokumente und Verträge, <br>"
                        + "die innerhalb von EVA erstellt und vom Patienten und/oder Behandler auf dem Tablet unterzeichnet werden müssen. <br>"
                        + " Dazu senden Sie das Dokument einfach direkt aus EVA zur Unterschrift auf das eForms-Tablet.<br>"
                        + " Dort wird das Dokument angezeigt, digital unterzeichnet und medienbruchfrei im EVA-Archiv beim Patienten gespeichert. <br>"
                        + "Gleichzeitig erscheint ein Eintrag in der Karteikarte des Patienten. Zusätzlich können Stammdaten, wie Mailadresse oder Telefonnummern<br>"
                        + " in EVA so vollautomatisiert gepflegt werden, indem der Patient die entsprechenden Felder in dem Dokument auf dem Tablet ausfüllt.<br>"
                        + " Optional können so auch weitere Inhalte, wie angegebene Anamnesen oder Informationen in der Karteikarte in EVA abgelegt werden.<br>"
                        + "<br><b>Kosten:</b><br>"
                        + "• Grundpaket 1: keine einmaligen Lizenzkosten, monatlich 60,- €* + 1 User- und 1 Tablet-Lizenz<br>"
                        + "• Grundpaket 2: einmalig 1.190,- €* + monatlich 30,- €* + 1 User- und 1 Tablet-Lizenz<br>"
                        + "• mögliche Zusatzmodule:<br>"
                        + "&nbsp;&nbsp;&nbsp;• zusätzliche User-Lizenz: monatlich 5,- €*<br>"
                        + "&nbsp;&nbsp;&nbsp;• zusätzliche Tablet-Lizenz (2. Tablet): monatlich 20,- €*<br>"
                        + "&nbsp;&nbsp;&nbsp;• zusätzliche Tablet-Lizenz (ab dem 3. Tablet): monatlich 15,- €*<br>"
                        + "• Tablet-Angebot: derzeit Lenovo Tab P11 2nd Gen 29,5cm (11,5\") MediaTek Helio G99 4GB 128GB Android: einmalig 349,- €*<br>"
                        + "Die Arbeitszeit zur Installation, Einrichtung und Schulung von eForms und der entsprechenden Dokumente wird nach Aufwand je Stunde berechnet (135,- €*/h)<br>"
                        + "<br>Für weitere Informationen können Sie sich jederzeit gerne bei unserem Vertrieb unter 01234/56789-00 oder vertrieb@musterfirma.example melden. <br>"
                        + "Wir beraten Sie gerne und finden die passende  Produktkombination für Sie.<br>"
                        + "<br><b>Bei einer Bestellung über dieses Tool wird nicht direkt ein bestimmtes Paket gebucht.<br>"
                        + "Unser Vertrieb wird sich bei Ihnen melden, um die genauen Details zu klären.<b><br><br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.</small></html>";
            case "ImpfDocNE" ->
                infoText =  "<html><big>ImpfDocNE</big><br><br>"
                        + "Das Impfmodul ImpfDocNE wurde von erfahrenen Impfexperten aus der haus- und kinderärztlichen Praxis entwickelt und gehört<br>"
                        + " zur neuesten Generation von Impfmodulen. Das Ziel des Moduls ist es, das Qualitätsmanagement zu verbessern, die Arbeitsabläufe <br>"
                        + " auf intuitive Weise zukunftssicher zu gestalten und die Impfdaten mit dem eImpfpass (elektronischer Impfpass) zu verknüpfen.<br>"
                        + "  ImpfDocNE bietet ein hohes Maß an Sicherheit und Kompetenz, da es von erfahrenen Entwicklern konzipiert wurde. <br>"
                        + " Es überzeugt mit Kompatibilität, Qualität und nahtloser Integration mit der EVA-Praxissoftware.<br>"
                        + "  Innovativ und zukunftsorientiert ist die offene Softwarearchitektur für alle mobilen Technologien geeignet. <br>"
                        + "<br>"
                        + "<b>Es besteht die Möglichkeit, eine ImpfDocNE-Datenbank basierend auf den abgerechneten Impfziffern für Kassen- und HZV-Patienten rückwirkend bis zum 01.01.2008 zu erstellen.<br>"
                        + " Dadurch entfällt die zeitaufwendige manuelle Erfassung der Impfdaten für jeden Patienten, was Ihnen und Ihrem Team Zeit erspart.</b><br>"
                        + "<br>"
                        + "<b>Ihre Vorteile:</b><br>"
                        + "• automatisierte Abfrage des Impfstatus und Anzeige der Impfampel in der EVA-Fallakte<br>"
                        + "• automatisierter Patienten-Recall per E-Mail für fällige Impfungen möglich<br>"
                        + "• umfangreiche Merkblätter und Aufklärungshinweise zu allen Impfungen<br>"
                        + "• Warnsystem, das bei Impfverordnungsfehlern informiert<br>"
                        + "• Berücksichtigung von Parametern wie chronischen Erkrankungen, Patientenalter, Schwangerschaften und mehr bei der Impfterminvergabe<br>"
                        + "<br>"
                        + "<b>Kosten:</b><br>"
                        + "• einmaliger Lizenzpreis von 500,- €* <br>"
                        + "• monatlich 20,- €*<br>"
                        + "• Erstellung einer ImpfdocNE-Datenbank einmalig: 169,- €*<br>"
                        + "• Berechnung der Einrichtung nach Aufwand: 135,- €*/h"
                        + "<br><br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.</small></html>";
            case "Krebsregister Modul" ->
                infoText =  "<html><big>Krebsregister Modul</big><br><br>"
                        + "Meldung von Tumorerkrankungen an das zuständige Krebsregister über die bundeseinheitliche Schnittstelle.<br>"
                        + "Die Meldungen werden nach dem einheitlichen onkologischen Basisdatensatz (oBDS) erfasst.<br>"
                        + " Somit erfolgt eine einheitliche Meldung aller meldepflichtigen Tumorerkrankungen, sodass eine vergleichbare Erfassung und<br>"
                        + "Auswertung über die Landesgrenzen hinweg ermöglicht wird.<br>"
                        + "<br>"
                        + "Funktionen: <br>"
                        + "• Durchführung von Meldungen an das für Sie zuständige Krebsregister Ihres Bundeslandes<br>"
                        + "• Meldungen an das bundesweite Kinder-Krebsregister<br>"
                        + "• EVA bietet eine Datenerfassungsmaske mit Zugriff auf die Fallakte für alle Meldungstypen<br>"
                        + "• Übersicht über ausstehende Meldungen<br>"
                        + "• Erstellung einer XML-Datei aus den erfassten Daten, die im Krebsregisterportal hochgeladen werden kann<br>"
                        + "• XML-Schnittstellenversion 3.0.1 (oBDS v 3.0.1)<br>"
                        + "<br>"
                        + "<b>Kosten:</b><br>"
                        + "• einmaliger Lizenzpreis von 499,- €* <br>"
                        + "• monatlich 24,90 €*<br>"
                        + "<br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.</small></html>";
            case "EVA Onlineterminvergabe" ->
                infoText =  "<html><big>EVA Onlineterminvergabe</big><br><br>"
                        + "EVA Onlineterminvergabe zum Online-Terminplaner (einbindbar in die Praxishomepage) mit automatischer Kalendersynchronisierung.<br>"
                        + "Inklusive E-Mail Termin -Benachrichtungungsfunktion (SMS-Benachrichtigungen optional zubuchbar).<br>"
                        + "<br>"
                        + "<b>Voraussetzungen und Kosten:</b><br>"
                        + "• EVA-Box <br>"
                        + "• EVA Terminbenachrichtigungen<br>"
                        + "• einmaliger Lizenzpreis von 490,- €* <br>"
                        + "• monatlich 59,90 €* für 3 EVA-Kalenderspalten<br>"
                        + "• monatlich 14,90 €* für jede zusätzliche Kalenderspalte"
                        + "<br><br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.</small></html>";
            case "VIOMEDI Videosprechstunde" ->
                infoText =  "<html><big>VIOMEDI Videosprechstunde</big><br><br>"
                        + "Dieses Modul bietet eine hohe Flexibilität in der Praxis, steigert die Effizienz und überzeugt durch seine einfache Handhabung. <br>"
                        + "Ortsunabhängige Sprechstunden, kombiniert mit erheblichen Zeit- und Aufwandsersparnissen, machen dieses Modul in der modernen Arztpraxis unverzichtbar. <br>"
                        + "Für weitere Informationen zur Vergütung stehen Ihnen unsere freundlichen Mitarbeiter jederzeit unter der bekannten Rufnummer zur Verfügung. <br>"
                        + "<br>"
                        + "<b>Ihre Vorteile:</b><br>"
                        + "• unbegrenzte Videosprechstunden pro Arzt / Betreuer<br>"
                        + "• automatische und vollständige Benachrichtigung der Patienten<br>"
                        + "• ein Zugang pro Praxis reicht aus<br>"
                        + "• automatische Synchronisation mit Ihrem EVA-Terminkalender<br>"
                        + "• vollständige Integration in EVA<br>"
                        + "• wartende Patienten werden in der Wartezimmerliste angezeigt<br>"
                        + "• sichere und vollständige \"Ende-zu-Ende-Verschlüsselung\"<br>"
                        + "• Schulung bequem per Fernwartung<br>"
                        + "• kostenfreier Support<br>"
                        + "• Mindestvertragslaufzeit von nur 6 Monaten<br>"
                        + "<br>"
                        + "<b>Voraussetzungen und Kosten:</b><br>"
                        + "• Kamera<br>"
                        + "• Mikrofon<br>"
                        + "• einmaliger Lizenzpreis von 199,- €*<br>"
                        + "• monatlich 42,60 €*"
                        + "<br><br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.</small></html>";
            case "EVA-Zeiterfassung" ->
                infoText =  "<html><big>EVA-Zeiterfassung</big><br><br>"
                        + "Die Erfassung der Arbeitszeit ist bereits seit längerem verpflichtend. Am 13.09.2022 hat jedoch das deutsche Arbeitsgericht klargestellt, <br>"
                        + "dass die gesamte Arbeitszeit – nicht nur Überstunden und Sonntagsarbeit – vollständig und systematisch aufgezeichnet werden muss (s. §3 Abs. 2, Nr. 1 Urteil des Bundesarbeitsgerichts (1 ABR 22/21)). <br>"
                        + "Diese Verpflichtung ist seit September 2022 gesetzlich vorgeschrieben, und Arbeitgeber müssen dieser Regelung nachkommen.<br>"
                        + " Das Ziel ist, unkontrollierter Mehrarbeit entgegenzuwirken und die Gesundheit der Mitarbeiter zu schützen.<br>"
                        + "<br>"
                        + "Wir von Musterfirma empfehlen, die Arbeitszeit ab sofort digital zu erfassen, um der Zettelwirtschaft entgegenzuwirken, die durch die verstärkte Dokumentationsanforderung entstehen kann. <br>"
                        + "Zu Ihrer Erleichterung haben wir direkt ein Modul entwickelt, welches Ihnen ermöglicht, den digitalen Anforderungen dieser Gesetzesvorlage zu entsprechen.<br>"
                        + "<br>"
                        + "<b>Ihre Vorteile:</b><br>"
                        + "• Einfache und übersichtliche Lösung für eine korrekte und transparente Zeiterfassung<br>"
                        + "• Plus- und Minusstunden, Abwesenheiten (Urlaub, Krankheit) werden exakt festgehalten<br>"
                        + "• entspricht der gesetzlichen Dokumentationspflicht<br>"
                        + "• zusätzlich einfaches Chip Verfahren, ohne PC hochfahren zu müssen<br>"
                        + "• Weniger Schreibarbeit für die Mitarbeiter und dadurch weniger Zeitaufwand<br>"
                        + "• Überschaubarkeit und Transparenz der Zeiten<br>"
                        + "• PDF Übertrag an Mitarbeiter möglich<br>"
                        + "<br>"
                        + "<b>Kosten:</b><br>"
                        + "• einmaliger Lizenzpreis von 999,- €*<br>"
                        + "• monatlich 30 €*"
                        + "<br><br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.</small></html>";
            case "EVA Zeiterfassungsterminal" ->
                infoText =  "<html><big>EVA Zeiterfassungsterminal</big><br><br>"
                        + "Das EVA-Zeiterfassungsterminal erleichtert Ihnen und Ihren Mitarbeitern die Erfassung der Arbeitszeit erheblich. <br>"
                        + "Mittels Zeiterfassungs-Chip kann sich jeder Mitarbeiter schnell und einfach ein- und ausstechen.<br>"
                        + " Das Zeiterfassungsterminal spielt die gestochenen Zeiten direkt in die EVA-Zeiterfassung ein.<br>"
                        + "<br>"
                        + "<b>Kosten:</b><br>"
                        + "• einmaliger Preis für das Zeiterfassungsterminal von 399,- €*<br>"
                        + "• pro Zeiterfassungschip 5,99 €*"
                        + "<br><br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.</small></html>";
            // Covers both office products. The order mail picks exactly one price line for them
            // through getLicensePrices.
            case "Office Lizenzen" ->
                infoText =  "<html><big>Office Lizenzen</big><br><br>"
                        + "Für die EVA-Briefschreibung ist ein Schreibprogramm notwendig. Gerne können Sie über dieses Lizenztool eine oder mehrere Office 365 oder Softmaker Lizenzen erwerben.<br>"
                        + "An jedem PC, an dem Sie die EVA-Briefschreibung nutzen möchten, brauchen Sie eine Lizenz. Bitte geben Sie an, wie viele Lizenzen Sie benötigen<br>"
                        + "<br>"
                        + "<b>Microsoft 365 Business Standard EEA (ohne Teams)</b>: beinhaltet Desktopversionen von Word, Excel, PowerPoint und Outlook (mit Sicherheitsupdates und Fehlerbehebungen)<br>"
                        + "Wenn Sie Lizenzen inklusive Microsoft Teams wünschen kontaktieren Sie bitte unseren Vertrieb.<br>"
                        + "<b>Wichtig: Diese Lizenzen sind nicht für die Terminalserver-Umgebung geeignet!</b><br>"
                        + "<b>Kosten:</b><br>"
                        + "• je Lizenz 9,70 €* im Monat (Vertragslaufzeit von 12 Monaten)<br>"
                        + "• je Lizenz 11,64 €* im Monat (monatlich kündbar)<br>"
                        + "• Einrichtung und Installation nach Zeitaufwand (135,- €*/h)<br>"
                        + "<br>"
                        + "<b>Softmaker-Lizenzpaket</b>: beinhaltet TextMaker, PlanMaker, Presentations, BasisMaker (keine Versionsupdates inkludiert)<br>"
                        + "<b>Kosten:</b><br>"
                        + "• 1er Lizenz : 88,- €* einmalig<br>"
                        + "• 5 er Lizenz: 200,- €* einmalig<br>"
                        + "• Einrichtung und Installation nach Zeitaufwand (135,- €*/h)<br>"
                        + "<br><small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.</small></html>";
            // The prices per main site, side site and extra card terminal match the three lines
            // built for the order mail.
            case "TI-Gateway" ->
                infoText =  "<html><big>TI-Gateway</big><br><br>"
                        + "Das TI-Gateway ist der moderne, softwarebasierte Zugang zu Ihrer Telematikinfrastruktur (TI) und ersetzt den Konnektor in Ihrer Praxis. Musterfirma ist zertifizierter TI-Gateway Anbieter, daher können wir Ihnen diese Lösung aus erster Hand anbieten.<br>"
                        + "Diese zentrale, mandantenfähige Infrastruktur liefert kontinuierliche Updates und Security-Patches sowie die Möglichkeit neue Spezifikationen direkt umzusetzen und das alles ohne manuelle Rollouts oder teuren Austausch von Hardware.<br>"
                        + "<b>Voraussetzungen und Kosten</b>:<br>"
                        + "• das TI-Gateway wird Ihnen über Ihre Mietsophos bereitgestellt<br>"
                        + "• pro BSNR 159,- €*/monatl. (inkl. der Anbindung von 4 KTs)<br>"
                        + "• Anschluss jedes weiteren KTs 9,90 €*/monatl.<br>"
                        + "• pro NBSNR 55,60 €*/monatl.<br>"
                        + "• Mindestlaufzeit 24 Monate"
                        + "<br><br>Sollten Sie keine Mietsophos von uns haben:<br>"
                        + "• falls Sie eine gekaufte Sophos von uns haben, melden Sie sich in unserem Vertrieb für ein Rückkaufangebot<br>"
                        + "• falls Sie noch keine Sophos haben, lassen Sie sich von unserem Vertrieb hierzu in einem persönlichen Gespräch beraten<br>"
                        + "<small>* Alle Preise sind Nettopreise zzgl. gesetzlicher Mehrwertsteuer.</small></html>";
        }
        return infoText;
    }

    /**
     * Gibt die Preise der jeweiligen für EVA verfügbaren Module zurück.
     * @param module dessen Preise
     * @return Preisauflistung
     */
    private String getLicensePrices(String module)
    {
        // Price lines for the mail start with two tabs, shown as &emsp; in the HTML version, and
        // end with a blank line. Other names give just a newline.
        switch (module)
        {
            case "Medikamentendatenbank/Arzneimittelinformationssystem (AIS)" ->
                 {
                     return "\t\t• 26,70 € mtl.\n\n";
                 }
            case "EVA Archiv" ->
                 {
                     return "\t\t• Einmaliger Lizenzpreis von 1590,- €\n\t\t• 30,97 € mtl.\n\n";
                 }
            case "Notfalldatenmanagement (NFDM) / Elektronischer Medikationsplan (eMP)" ->
                 {
                     return "\t\t• Einmaliger Lizenzpreis von 400,- €\n\t\t• Wartungspauschale 15,- €\n"
                             + "\t\t• Pro zusätzlicher Fachrichtung / Standort 140 € einmalig / 5,25 € mtl."
                             + "\n\n";
                 }
            case "Elektronischer Medikationsplan (eMP)" ->
                 {
                     return "\t\t• Einmaliger Lizenzpreis von 400,- €\n\t\t• Wartungspauschale 4,32 €\n"
                             + "\t\t• Pro zusätzlicher Fachrichtung / Standort 140 € einmalig / 1,51 € mtl."
                             + "\n\n";
                 }
            case "Elektronische Patientenakte (ePA)" ->
                 {
                     return "\t\t• Einmaliger Lizenzpreis von 429,- €\n\t\t• Wartungspauschale 20,29 €\n"
                             + "\t\t• Pro zusätzlichem Standort 7,10 € mtl."
                             + "\n\n";
                 }
            case "Kommunikation im Medizinwesen (KIM)" ->
                 {
                     return "\t\t• inklusive elektronischer Arbeitsunfähigkeitsbescheinigung (eAU) und elektronischem Arztbrief (eArztbrief) Empfang\n"
                             + "\t\t• Vertrag mit dem KIM-Dienst-Anbieter inkl. KIM-Adresse (6,55 € / mtl.)\n"
                             + "\t\t• EVA-Box (26,70 € / mtl. zzgl. Versand)\n"
                             + "\t\t• Einrichtungspauschale von der DGN 168,- €\n"
                             + "\t\t• Installationspauschale von Musterfirma 199,- €"
                             + "\n\n";
                 }
            case "Elektronische Verordnungen (eRezept)" ->
                 {
                     return "\t\t• Einmaliger Lizenzpreis von 120,- €\n\n";
                 }
            case "Elektronischer Arztbrief (eArztbrief) Versand" ->
                 {
                     return "\t\t• 23,50 € / mtl.\n"
                             + "\t\t• Zusätzlicher Standort / Fachrichtung zzgl. 35% der Hauptlizenz (8,23 € / mtl.)\n"
                             + "\t\t• Die Einrichtung des eArztbrief Versand erfolgt nach dem regulären Stundensatz von 135 €/h"
                             + "\n\n";
                 }
            case "Dale-UV" ->
                 {
                     return "\t\t• 10,68 € mtl.\n"
                             + "\t\t• Einrichtung und Schulung nach Zeitaufwand (135,- €/h) \n\n";
                 }
            case "eForms" ->
                 {
                     return "\t\tDiese Bestellung ist eine Interessensbekundung.\n"
                             + "\t\tUnser Vetrieb wird sich mit Ihnen in Verbindung setzen, um die Details zu klären.\n\n";
                 }
            case "ImpfDocNE" ->
                 {
                     return "\t\t• einmaliger Lizenzpreis von 500,- € \n"
                             + "\t\t• 20,- € mtl.\n"
                             + "\t\t• Erstellung einer ImpfdocNE-Datenbank einmalig: 169,- €\n"
                             + "\t\t• Berechnung der Einrichtung nach Aufwand: 135,-/h\n\n";
                 }
            case "Krebsregister Modul" ->
                 {
                     return "\t\t• einmaliger Lizenzpreis von 499,- € \n"
                             + "\t\t• 24,90 € mtl.\n\n";
                 }
            case "EVA Onlineterminvergabe" ->
                 {
                     return "\t\t• einmaliger Lizenzpreis von 490,- € \n"
                             + "\t\t• 59,90 € mtl. für 3 EVA-Kalenderspalten \n"
                             + "\t\t• 14,90 € mtl. jede zusätzliche Kalenderspalte \n\n";
                 }
            case "VIOMEDI Videosprechstunde" ->
                 {
                     return "\t\t• einmaliger Lizenzpreis von 199,- € \n"
                             + "\t\t• 42,60 € mtl.\n\n";
                 }
            case "EVA-Zeiterfassung" ->
                 {
                     return "\t\t• einmaliger Lizenzpreis von 999,- € \n"
                             + "\t\t• 30,- € mtl.\n\n";
                 }
            case "EVA Zeiterfassungsterminal" ->
                 {
                     return "\t\t• einmaliger Preis für das Zeiterfassungsterminal von 399,- € \n"
                             + "\t\t• pro Zeiterfassungschip 5,99 €\n\n";
                 }
            case "Office Lizenzen" ->
                 {
                     // softmakerRadiobutton wins when it is selected. Otherwise the monthly price
                     // applies only if its box is ticked and visible, and else the twelve-month
                     // price is used.
                     if (softmakerRadiobutton.isSelected()) {
                         return "\t\t• je Lizenz 88,- € einmalig\n\t\t• 5er Lizenz: 200,- € einmalig\n\n";
                     } else if (officeMonthlyCheckbox.isSelected() && officeMonthlyCheckbox.isVisible()) {
                         return "\t\t• je Lizenz 11,64 € mtl.\n\n";
                     } else {
                         return "\t\t• je Lizenz 9,70 € mtl.\n\n";
                     }
                 }
            case "TI-Gateway" ->
                 {
                     // Quantities come from the fetched site data, with unlicensed main and side
                     // sites counted separately and missing terminals taken from the JSON count.
                     // For example, two unlicensed main sites, one unlicensed side site and three
                     // missing terminals give 2×, 1× and 3×.
                     return "\t\t• je Hauptbetriebsstätte inkl. 4× Kartenterminals 159,- € mtl. (" + bsnrDataList.stream().filter(bsnrData -> bsnrData.isMainBsnr() && !bsnrData.isLicensed()).count() + "×)\n" +
                                    "\t\t• je Nebenbetriebsstätte 55,60 € mtl. (" + bsnrDataList.stream().filter(bsnrData -> !bsnrData.isMainBsnr() && !bsnrData.isLicensed()).count() + "×)\n" +
                                    "\t\t• je weiterem Kartenterminal 9,90 € mtl. (" + tiGatewayMissingCardTerminalLicenseCount + "×)" + "\n\n";
                 }
            default ->
                 {
                     // Any name without prices, such as the separate NFDM or eMP entries, yields a
                     // single newline so that the next bullet starts on its own line.
                     return "\n";
                 }
        }
    }

    /**
     * Lässt den Benutzer zu jedem UCI die Hauptbetriebsstätte wählen und speichert die daraus
     * abgeleiteten Beziehungen der Betriebsstätten für das TI-Gateway.
     * @return "SUCCESS", "CANCEL" oder "ERROR " gefolgt von der Fehlermeldung
     */
    public static String setupBsnrRelations(EVAClientInterface evaClient, boolean showDialogOnlyIfNecessary, Component parent)
    {
        // uciBsnrMap lists the BSNRs assigned to each UCI. bsnrNameMap and bsnrIndexMap hold the
        // practice name and parameter index per BSNR. bsnrRelationMap holds the stored main BSNR
        // per BSNR, and knownBsnrs holds those already known to the gateway.
        HashMap<String, ArrayList<String>> uciBsnrMap = new HashMap<>();
        HashMap<String, String> bsnrNameMap = new HashMap<>();
        HashMap<String, String> bsnrIndexMap = new HashMap<>();
        HashMap<String, String> bsnrRelationMap = new HashMap<>();
        HashSet<String> knownBsnrs = new HashSet<>();
        try
        {
            // With showDialogOnlyIfNecessary, a configuration that the database reports as valid
            // returns SUCCESS without showing any dialog.
            if (showDialogOnlyIfNecessary && evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$isBsnrConfigurationValid^TIUtil()").equals("1"))
            {
                return "SUCCESS";
            }

            // BSNRs, die dem TI-Gateway bereits bekannt sind
            List<Global> globals = evaClient.getEVAConnector().getGlobals("EVA", "PRM", 4, new String[]{"TI", "gateway", "license", "uci"}).getGlobals();
            // Entries shaped like (uci, "bsnr", number, "knownSince") below the license uci node
            // mark BSNRs already connected to the gateway, grouped by their UCI.
            for (Global global : globals)
            {
                String[] indices = global.getIndizes();
                if (indices.length == 4 && indices[1].equals("bsnr") && indices[3].equals("knownSince"))
                {
                    String uci = indices[0];
                    String bsnr = indices[2];
                    uciBsnrMap.computeIfAbsent(uci, key -> new ArrayList<>()).add(bsnr);
                }
            }

            // Bisher gespeicherte Beziehungen
            globals = evaClient.getEVAConnector().getGlobals("EVA", "PRM", 2, new String[]{"TI", "gateway", "bsnrRelation"}).getGlobals();
            // Stored relations have the shape (bsnr, "mainBsnr"). The value is the main BSNR of
            // that BSNR, or 0 for a main one.
            for (Global global : globals)
            {
                String[] indices = global.getIndizes();
                if (indices.length == 2 && indices[1].equals("mainBsnr"))
                {
                    bsnrRelationMap.put(indices[0], global.getValue());
                }
            }
            // Every BSNR from the gateway entries counts as known. Only the others get the
            // "without card terminal" note in the options.
            uciBsnrMap.values().forEach(knownBsnrs::addAll);

            // Weitere BSNRs der Praxen aus allen UCIs
            HashSet<String> allBsnrs = new HashSet<>(knownBsnrs);
            // The UCI list is dash-separated, and only names made of EV plus one capital letter
            // are kept, in sorted order. For example, "EVA-EVB-DEV" gives EVA and EVB.
            List<String> ucis = Arrays.stream(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$UCILIST^OS()").split("-"))
                    .filter(uci -> uci.matches("EV[A-Z]")).sorted().toList();
            for (String uci : ucis)
            {
                for (String bsnr : evaClient.getEVAConnector().executeCommand(uci, "W $$getPracticeBsnrs^TIUtil()").split(";"))
                {
                    // add returns false for a BSNR already seen, so each BSNR belongs to exactly
                    // one UCI. Known ones keep their gateway UCI, and the others go to the first
                    // UCI in sorted order that lists them. Empty pieces from the semicolon split
                    // are skipped.
                    if (!bsnr.isEmpty() && allBsnrs.add(bsnr))
                    {
                        uciBsnrMap.computeIfAbsent(uci, key -> new ArrayList<>()).add(bsnr);
                    }
                }
            }

            // Index und Name der BSNRs ermitteln
            for (Map.Entry<String, ArrayList<String>> entry : uciBsnrMap.entrySet())
            {
                for (String bsnr : entry.getValue())
                {
                    // Searches the BSNR parameter entries of that UCI for this BSNR and writes its
                    // index, a space and the practice name, stopping at the first match.
                    String indexAndName = evaClient.getEVAConnector().executeCommand(entry.getKey(),
                            "S it=\"\" F  S it=$O(^KVDTPRM(\"BSNR\",it)) Q:it=\"\"  I $G(^KVDTPRM(\"BSNR\",it))=\""
                                    + bsnr + "\" W it,\" \",$G(^KVDTPRM(\"BSNR\",it,\"PNAM\")) Q");
                    // The name is everything after the first space and the index everything before
                    // it. For example, "3 Praxis Mitte" gives index 3 and name "Praxis Mitte". No
                    // match gives no index and the placeholder name.
                    String name = indexAndName.contains(" ") ? indexAndName.substring(indexAndName.indexOf(' ') + 1) : "";
                    if (!indexAndName.isEmpty())
                    {
                        bsnrIndexMap.put(bsnr, indexAndName.split(" ")[0]);
                    }
                    bsnrNameMap.put(bsnr, !name.isEmpty() ? name : "(kein Name angegeben)");
                }
            }
        }
        catch (MumpsExecuteException | RemoteException ex)
        {
            evaClient.getLogger().log(Level.SEVERE, "BSNR-Beziehungen konnten nicht abgerufen werden", ex);
            // Any read failure ends with an error dialog and an ERROR result, which makes the
            // caller disable the gateway.
            return showBsnrRelationError(evaClient, parent,
                    "<html>Die Betriebsstätteneinstellungen konnten aufgrund eines Datenbankfehlers nicht abgerufen werden.<br>Bitte versuchen Sie es später erneut.</html>");
        }

        HashMap<String, String> newBsnrRelationMap = new HashMap<>();
        HashMap<String, String> uciMainBsnrMap = new HashMap<>();
        HashMap<String, String> bsnrUciMap = new HashMap<>();
        // Reverse lookup from each BSNR to its UCI, used by the validation below.
        uciBsnrMap.forEach((uci, bsnrs) -> bsnrs.forEach(bsnr -> bsnrUciMap.put(bsnr, uci)));
        List<String> sortedUcis = uciBsnrMap.keySet().stream().sorted().collect(Collectors.toList());
        ArrayList<String> errors = new ArrayList<>();
        // Without a BSNR in any UCI there is nothing to configure, so this returns an error.
        if (sortedUcis.isEmpty())
        {
            return showBsnrRelationError(evaClient, parent,
                    "<html>Es wurden keine Betriebsstätten mit TI-Anbindung gefunden.<br>Bitte wenden Sie sich an die Musterfirma-Hotline.</html>");
        }

        // Auswahloptionen "UCI – Index – BSNR – Name" aufbauen
        HashMap<String, String> bsnrOptionMap = new HashMap<>();
        // Indices are zero-padded to the longest index within the same UCI. For example, indices 1
        // and 12 give 01 and 12, and a BSNR without an index shows ??.
        HashMap<String, String> optionBsnrMap = new HashMap<>();
        for (String uci : sortedUcis)
        {
            int indexLength = Math.max(1, uciBsnrMap.get(uci).stream()
                    .mapToInt(uciBsnr -> bsnrIndexMap.getOrDefault(uciBsnr, "").length()).max().orElse(1));
            for (String bsnr : uciBsnrMap.get(uci))
            {
                String index = bsnrIndexMap.containsKey(bsnr)
                        ? "0".repeat(indexLength - bsnrIndexMap.get(bsnr).length()) + bsnrIndexMap.get(bsnr)
                        : "?".repeat(indexLength);
                // The option text joins UCI, index, BSNR and name with dashes, with a note for
                // BSNRs the gateway has not seen yet. The two maps translate between BSNR and
                // option text in both directions.
                String option = uci + " – " + index + " – " + bsnr + " – " + bsnrNameMap.get(bsnr)
                        + (knownBsnrs.contains(bsnr) ? "" : " (bisher ohne Kartenterminal)");
                bsnrOptionMap.put(bsnr, option);
                optionBsnrMap.put(option, bsnr);
            }
        }

        // Anzahl der lizenzierten Betriebsstätten, -1 wenn unbekannt
        int licenseMainBsnrCount = -1;
        int licenseSideBsnrCount = -1;
        try
        {
            // Both counts start at -1, which means unknown and turns off the later comparison.
            // That holds as long as either count fails to read or parse, even if the other one
            // succeeded.
            licenseMainBsnrCount = Integer.parseInt(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    "W $$getLicenseCount^LIZVER2(\"TI-Gateway: Hauptbetriebsstaette\")"));
            licenseSideBsnrCount = Integer.parseInt(evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
                    "W $$getLicenseCount^LIZVER2(\"TI-Gateway: Nebenbetriebsstaette\")"));
        }
        catch (MumpsExecuteException | RemoteException | NumberFormatException ex)
        {
            evaClient.getLogger().log(Level.WARNING, "TI-Gateway-Lizenzanzahl konnte nicht ermittelt werden", ex);
            EvaOkDialog.getInstance(evaClient).showDialog(parent, null, 1, "TI-Gateway", "Betriebsstättenbeziehungen: Warnung",
                    "<html>Die Anzahl der TI-Gateway-Lizenzen konnte aufgrund eines Datenbankfehlers nicht ermittelt werden.<br>"
                            + "Die Betriebsstätten können dennoch eingestellt werden, ein Abgleich mit den vorhandenen Lizenzen findet jedoch nicht statt.</html>");
        }

        // Repeats the dialog until the input validates and is stored, or until the user cancels. A
        // declined count mismatch or any validation error loops back.
        while (true)
        {
            // Nach einer fehlerhaften Eingabe die zuletzt gewählten Einstellungen vorbelegen
            if (!newBsnrRelationMap.isEmpty())
            {
                // After a rejected attempt, the stored relations are replaced with the last input,
                // so the combo boxes come back prefilled with what the user just chose.
                bsnrRelationMap.clear();
                bsnrRelationMap.putAll(newBsnrRelationMap);
            }
            StringBuilder fields = new StringBuilder();
            for (String uci : sortedUcis)
            {
                // Derives the current main BSNR of each UCI from its stored relations. It is
                // prefilled only when all relations of the UCI point to one main BSNR and that
                // BSNR has an option.
                List<String> uciMains = uciBsnrMap.get(uci).stream().filter(bsnrRelationMap::containsKey)
                        .map(bsnr -> bsnrRelationMap.get(bsnr).equals("0") ? bsnr : bsnrRelationMap.get(bsnr))
                        .distinct().collect(Collectors.toList());
                String prefillBsnr = uciMains.size() == 1 && bsnrOptionMap.containsKey(uciMains.get(0))
                        ? uciMains.get(0) : "";
                // Each field is a spec of field type CO with a label and a value made of the
                // prefill followed by every option of every UCI, each preceded by the unit
                // separator. Single quotes are doubled as in the other field specs.
                fields.append("M='Hauptbetriebsstätte in ").append(uci).append("',T='CO',V='");
                if (!prefillBsnr.isEmpty())
                {
                    fields.append(bsnrOptionMap.get(prefillBsnr).replace("'", "''"));
                }
                fields.append(bsnrOptionMap.values().stream().map(option -> option.replace("'", "''"))
                        .collect(Collectors.joining("\u001f", "\u001f", ""))).append("',");
            }
            String dialog = MultiInputDialog.getInstance(evaClient).showDialog(parent, null, "TI-Gateway bestellen",
                    "Betriebsstättenbeziehungen einstellen",
                    "<html>Um das TI-Gateway bestellen zu können, müssen die Beziehungen der Betriebsstätten zueinander eingestellt werden.<br><br>"
                            + "Wählen Sie dazu im Folgenden zu jedem UCI die zugehörige Hauptbetriebsstätte aus. Alle übrigen Betriebsstätten des UCIs<br>"
                            + "werden automatisch als Nebenbetriebsstätten dieser Hauptbetriebsstätte zugeordnet.<br><br>"
                            + "Enthält ein UCI selbst keine Hauptbetriebsstätte, wählen Sie die Hauptbetriebsstätte eines anderen UCIs aus:</html>",
                    fields.toString());
            if (dialog.isEmpty())
            {
                return "CANCEL";
            }
            // The answer holds one value per field, separated by the unit separator. The -1 limit
            // keeps empty trailing values, so positions stay aligned with sortedUcis.
            String[] splitted = dialog.split("\u001f", -1);
            for (int it = 0; it < splitted.length; it++)
            {
                // Unknown or empty selections map to an empty main BSNR, which the check below
                // reports as missing.
                uciMainBsnrMap.put(sortedUcis.get(it), optionBsnrMap.getOrDefault(splitted[it], ""));
            }

            errors.clear();
            for (String uci : sortedUcis)
            {
                String mainBsnr = uciMainBsnrMap.get(uci);
                // A main BSNR chosen from another UCI is accepted only if that UCI chose the same
                // BSNR as its own main; otherwise it is a side site. For example, if EVA picks a
                // BSNR of EVB while EVB picks a different one, EVA gets an error.
                if (mainBsnr.isEmpty())
                {
                    errors.add("UCI " + uci + ": keine Hauptbetriebsstätte ausgewählt");
                }
                else if (!uci.equals(bsnrUciMap.get(mainBsnr))
                        && !mainBsnr.equals(uciMainBsnrMap.get(bsnrUciMap.get(mainBsnr))))
                {
                    errors.add("UCI " + uci + ": " + mainBsnr + " – " + bsnrNameMap.get(mainBsnr)
                            + " ist selbst eine Nebenbetriebsstätte");
                }
                for (String bsnr : uciBsnrMap.get(uci))
                {
                    // Every BSNR of the UCI gets 0 if it is the chosen main, and the chosen main
                    // otherwise. This map is built even when errors exist, so the next round is
                    // prefilled.
                    newBsnrRelationMap.put(bsnr, bsnr.equals(mainBsnr) ? "0" : mainBsnr);
                }
            }

            if (errors.isEmpty())
            {
                // Counted only over gateway-known BSNRs: mains are the distinct resolved main
                // BSNRs, and sides are the entries pointing to another BSNR. For example, A set to
                // 0 with B and C pointing to A gives one main and two sides.
                long configMainBsnrCount = newBsnrRelationMap.entrySet().stream()
                        .filter(entry -> knownBsnrs.contains(entry.getKey()))
                        .map(entry -> entry.getValue().equals("0") ? entry.getKey() : entry.getValue())
                        .distinct().count();
                long configSideBsnrCount = newBsnrRelationMap.entrySet().stream()
                        .filter(entry -> knownBsnrs.contains(entry.getKey()) && !entry.getValue().equals("0")
                                && !entry.getValue().equals(entry.getKey())).count();
                // A mismatch with the license counts asks for confirmation. Any answer other than
                // 2 shows the relation dialog again.
                if (licenseMainBsnrCount >= 0 && licenseSideBsnrCount >= 0
                        && (configMainBsnrCount != licenseMainBsnrCount || configSideBsnrCount != licenseSideBsnrCount))
                {
                    String overrideAnswer = EvaJnaDialog.getInstance(evaClient).showDialog(parent, null, "TI-Gateway bestellen",
                            "Einstellungen stimmen nicht mit den Lizenzen überein",
                            "<html>Die eingestellten Betriebsstätten stimmen nicht mit den vorhandenen Lizenzen überein:<br><br>"
                                    + "<table><tr><td>Hauptbetriebsstätten:&nbsp;&nbsp;</td><td>eingestellt <b>"
                                    + configMainBsnrCount + "</b>, lizenziert <b>" + licenseMainBsnrCount
                                    + "</b></td></tr><tr><td>Nebenbetriebsstätten:&nbsp;&nbsp;</td><td>eingestellt <b>"
                                    + configSideBsnrCount + "</b>, lizenziert <b>" + licenseSideBsnrCount
                                    + "</b></td></tr></table><br>Möchten Sie die Einstellungen trotzdem übernehmen?</html>",
                            "1", true, "");
                    if (!overrideAnswer.equals("2"))
                    {
                        continue;
                    }
                }

                // Every relation is written below the bsnrRelation node with the subscripts (bsnr,
                // "mainBsnr"). A main BSNR stores its own number instead of 0, and the reading
                // code above resolves both forms to the BSNR itself.
                Globals globals = new Globals("PRM", new String[]{"TI", "gateway", "bsnrRelation"});
                newBsnrRelationMap.entrySet().stream()
                        .forEach(entry -> globals.addGlobal(EPADocument.createGlobal(entry.getValue().equals("0")
                                ? entry.getKey() : entry.getValue(), new String[]{entry.getKey(), "mainBsnr"})));
                try
                {
                    // The relations are saved first and then confirmBsnrRelations runs. A failure
                    // in either step returns an ERROR result.
                    evaClient.getEVAConnector().setGlobals("EVA", globals);
                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "D confirmBsnrRelations^TIUtil()");
                    return "SUCCESS";
                }
                catch (MumpsExecuteException | RemoteException ex)
                {
                    evaClient.getLogger().log(Level.SEVERE, "BSNR-Beziehungen konnten nicht gespeichert werden", ex);
                    return showBsnrRelationError(evaClient, parent,
                            "<html>Die soeben eingestellten Betriebsstättenbeziehungen konnten aufgrund eines Datenbankfehlers nicht gespeichert werden.<br>Bitte versuchen Sie es später erneut.</html>");
                }
            }

            // Validation errors are listed in a dialog, and then the loop shows the input again.
            EvaOkDialog.getInstance(evaClient).showDialog(parent, null, 2, "Lizenzen bestellen", "TI-Gateway",
                    "<html>Folgende Betriebsstätteneinstellungen müssen korrigiert werden:<ul><li>"
                            + String.join("</li><li>", errors) + "</li></ul></html>");
        }
    }

    /**
     * Shows the message and returns it with the ERROR prefix, which callers test with startsWith.
     */
    private static String showBsnrRelationError(EVAClientInterface evaClient, Component parent, String message)
    {
        EvaOkDialog.getInstance(evaClient).showDialog(parent, null, 2, "TI-Gateway", "Betriebsstättenbeziehungen: Fehler", message);
        return "ERROR " + message;
    }

    /**
     * One site from the license JSON, with its label, whether it is a main site and whether it is
     * already licensed.
     */
    private record BsnrData(String displayName, boolean isMainBsnr, boolean isLicensed)
    {

    }

    /**
     * Background fetch for the TI-Gateway: it refreshes the TI components in every relevant UCI,
     * then reads the license JSON into the dialog's fields. The checkbox listener reads the
     * results and errors after the modal progress dialog closes. errorMessage stays empty on full
     * success.
     */
    private class FetchTiGatewayDataWorker extends SwingWorker<Void, Void>
    {

        private String errorMessage = "";

        @Override
        protected Void doInBackground()
        {
            ArrayList<String> errorMessages = new ArrayList<>();
            ArrayList<String> ucis = new ArrayList<>();
            try
            {
                var uciList = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$UCILIST^OS()").split("-");
                // Besides EV plus one capital letter, this filter also keeps DEV and HOT, unlike
                // the relation setup.
                ucis.addAll(Arrays.stream(uciList).filter(uci -> uci.matches("EV[A-Z]|DEV|HOT")).toList());
            }
            catch (MumpsExecuteException | RemoteException ex)
            {
                evaClient.getLogger().log(Level.SEVERE, "TI-Gateway-Informationen konnten nicht abgerufen werden", ex);
                errorMessage = "<html>Die TI-Gateway-Informationen konnten aufgrund eines Datenbankfehlers nicht abgerufen werden.<br>Bitte versuchen Sie es später erneut.</html>";
                // Without a UCI list nothing else runs, and the fetched flag stays false.
                return null;
            }

            double progress = 0;
            // Progress rises evenly per UCI. With four UCIs the events carry 25, 50, 75 and 100.
            double progressIncrement = 100.0 / ucis.size();
            for (String uci : ucis)
            {
                try
                {
                    var response = evaClient.getEVAConnector().executeCommand(uci, "W $$updateTiGatewayComponents^TIUtil()");
                    // A response starting with "ERROR " is collected with its text after the
                    // six-character prefix. For example, "ERROR timeout" from EVA becomes "UCI
                    // EVA: timeout".
                    if (response.startsWith("ERROR "))
                    {
                        errorMessages.add("UCI " + uci + ": " + response.substring(6));
                    }
                }
                catch (MumpsExecuteException | RemoteException ex)
                {
                    evaClient.getLogger().log(Level.WARNING, "TI-Komponenten in UCI " + uci + " konnten nicht aktualisiert werden", ex);
                    errorMessages.add("UCI " + uci + ": Aktualisieren der TI-Komponenten fehlgeschlagen");
                }
                firePropertyChange("PROGRESS", null, (int) (progress += progressIncrement));
            }

            // With partial failures, the message ends with a question whether to continue, and the
            // license read still runs. If every UCI failed, the message has no question and the
            // worker stops here.
            if (!errorMessages.isEmpty())
            {
                errorMessage = "<html>Beim Abruf der TI-Gateway-Informationen sind Fehler aufgetreten:<ul><li>" +
                        String.join("</li><li>", errorMessages) + "</li></ul><br>" +
                        ((ucis.size() > errorMessages.size()) ? "Möchten Sie dennoch fortfahren?" : "") + "</html>";
                if (ucis.size() == errorMessages.size())
                {
                    return null;
                }
            }

            try
            {
                String json = evaClient.getEVAConnector().executeCommandWithoutStringTranslation(evaClient.getUCI(), "W $$getLicenseInfoJson^TIUtil()");
                // Missing members or wrong types raise the exceptions listed in the catch, and all
                // of them end in the same database error message.
                JsonObject rootObject = new JsonParser().parse(json).getAsJsonObject();
                tiGatewayCardTerminalLicenseCount = rootObject.get("cardTerminalLicenseCount").getAsInt();
                tiGatewayMissingCardTerminalLicenseCount = rootObject.get("missingCardTerminalLicenseCount").getAsInt();
                JsonArray bsnrArray = rootObject.getAsJsonArray("bsnrData");
                // Without any sites the gateway cannot be ordered, so the fetched flag stays
                // false.
                if (bsnrArray == null || bsnrArray.size() == 0)
                {
                    errorMessage = "<html>Für das TI-Gateway konnten keine Betriebsstätten mit Kartenterminals ermittelt werden.<br>" +
                                           "Bitte prüfen Sie die Verbindung zum Konnektor bzw. TI-Gateway und versuchen Sie es später erneut.</html>";
                    return null;
                }
                bsnrDataList.clear();
                for (JsonElement bsnrElement : bsnrArray)
                {
                    JsonObject bsnrObject = bsnrElement.getAsJsonObject();
                    bsnrDataList.add(new BsnrData(bsnrObject.get("displayName").getAsString(),
                            bsnrObject.get("isMainBsnr").getAsBoolean(), bsnrObject.get("isLicensed").getAsBoolean()));
                }
                // Set only after all sites were parsed. An earlier partial-failure message is
                // kept, so the listener can still ask whether to continue.
                tiGatewayLicensesFetched = true;
            }
            catch (MumpsExecuteException | RemoteException | JsonParseException | IllegalStateException |
                   ClassCastException | UnsupportedOperationException | NullPointerException | NumberFormatException ex)
            {
                evaClient.getLogger().log(Level.SEVERE, "TI-Gateway-Lizenzen konnten nicht abgerufen / geparsed werden", ex);
                // A failure here overwrites any partial-failure message. With the flag still
                // false, the listener then disables the gateway.
                errorMessage = "<html>Aufgrund eines Datenbankfehlers konnten die Lizenzen des TI-Gateways nicht abgerufen werden.<br>Bitte versuchen Sie es später erneut.</html>";
            }

            return null;
        }

        @Override
        protected void done()
        {
            // Fires a RESULT property change when the background work has ended, after the
            // PROGRESS events sent while it ran.
            firePropertyChange("RESULT", null, null);
        }

        /**
         * Empty on success, otherwise an HTML message ready to show in a dialog.
         */
        public String getErrorMessage()
        {
            return errorMessage;
        }

    }

    /**
     * Sends the order mail off the event thread with a 60 second limit and advances the progress
     * once per second. It records the order through setLicenseOrderStatus only when sending
     * succeeded.
     */
    private class SendMailWorker extends SwingWorker<Void, Void>
    {

        private final MailDialog mailDialog;
        private final String kubez;
        private final String name;
        private final String mailText;
        private String errorMessage = "";

        public SendMailWorker(MailDialog mailDialog, String kubez, String name, String mailText)
        {
            this.mailDialog = mailDialog;
            this.kubez = kubez;
            this.name = name;
            this.mailText = mailText;
        }

        @Override
        protected Void doInBackground() throws Exception
        {
            final int timeoutInSeconds = 60;
            AtomicInteger progress = new AtomicInteger();
            double progressIncrement = 100.0 / timeoutInSeconds;
            // The Swing timer ticks once per second, and each tick adds 100/60 percent. After 30
            // seconds the event carries 50.
            Timer timer = new Timer(1000, e -> firePropertyChange("PROGRESS", null, (int) (progress.incrementAndGet() * progressIncrement)));
            timer.start();
            try
            {
                // Sending runs on the client's executor, so get can give up on it after the
                // timeout. The task turns mail errors into errorMessage instead of throwing them.
                evaClient.getSwExecutorService().submit(() -> {
                    try
                    {
                        mailDialog.sendMail("Bestellung von TI-Modulen",
                                mailDialog.getMailsenderAddress(), kubez, mailDialog.getMailRecipientAddress(),
                                mailDialog.getMailserver(), mailDialog.getMailserverAccount(), null, mailText);
                    }
                    catch (MessagingException | IOException ex)
                    {
                        evaClient.getLogger().log(Level.WARNING, "Fehler beim Versenden der E-Mail", ex);
                        errorMessage = "<html>Beim Versand der E-Mail ist ein Fehler aufgetreten.<br><br>" +
                                "Bitte melden Sie sich direkt bei Musterfirma bzw. Ihrem<br>" +
                                "Vertriebspartner oder versuchen Sie es später erneut.</html>";
                    }
                }).get(timeoutInSeconds, TimeUnit.SECONDS);
                // Only a send without an error marks the selected licenses as ordered in the
                // database.
                if (errorMessage.isEmpty())
                {
                    setLicenseOrderStatus(name);
                }
            }
            catch (InterruptedException | ExecutionException | TimeoutException ex)
            {
                // A timeout, an interruption or an unexpected exception inside the task all
                // produce the same message for the user.
                evaClient.getLogger().log(Level.SEVERE, "Fehler beim Versand der Bestellungsmail", ex);
                errorMessage = "<html>Beim Versand der E-Mail ist ein Fehler aufgetreten.<br><br>" +
                        "Bitte melden Sie sich direkt bei Musterfirma bzw. Ihrem<br>" +
                        "Vertriebspartner oder versuchen Sie es später erneut.</html>";
            }
            finally
            {
                // The timer is stopped in every case, so no progress events fire after the worker
                // returns.
                timer.stop();
            }

            return null;
        }

        @Override
        protected void done()
        {
            firePropertyChange("RESULT", null, null);
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }

    }

}
