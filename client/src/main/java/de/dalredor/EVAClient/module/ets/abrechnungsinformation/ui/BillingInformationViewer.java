package de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.swing.JideScrollPane;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.BillingInformation;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.tools.Database;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.tools.ETSResponseRetriever;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.tools.ETSTableModel;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.tools.Mappings;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.comparators.LocalDateComparator;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.comparators.OffsetDateTimeComparator;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers.AbrechnungRender;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers.DringlichkeitRender;
import de.dalredor.EVAClient.kvconnect.ui.login.LoginService;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers.LocalDateRender;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers.OffsetDateTimeRender;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.ui.renderers.PatientenRender;
import de.dalredor.EVAClient.module.ets.abrechnungsinformation.work.GetAppointmentsWorker;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXLoginPane;

/**
 * Panel listing the eTerminservice billing information.
 */
public final class BillingInformationViewer extends JPanel {
    /**
     * Field names of the caret-separated billing information records, in record order.
     */
    private static final String[] KEYS = {
            "code",
            "lastUpdate",
            "start",
            "end",
            "priority",
            "state",
            "mapping",
            "patient_number",
            "patient_name",
            "patient_gender",
            "patient_address",
            "patient_birthDate",
            "practioner_identifier",
            "practioner_organization",
    };

    private static final long serialVersionUID = 1L;
    private static EVAClientInterface evaClient;
    private BillingInformation billingInfo;
    private static Logger logger;
    private BillingInformationViewer instance = null;
    private ArrayList<String> billingInformation;

    private EVAConnector evaConnector;
    private String uci;
    private SortableTable billings;
    private JLabel lSearch;
    private JTextField tfFilter;
    private JTextField statusLine;
    private JideScrollPane jspScroller;
    private JPanel pNorth;
    private JButton bRetrieveUpdatedData;
    private JToggleButton bCurrentDay;
    private JToggleButton bCurrentQuartal;
    private JToggleButton bPreviousQuartal;
    private JToggleButton bAllAppointments;

    /**
     * Unused default constructor.
     */
    private BillingInformationViewer() {
    }

    /**
     * Create a new viewer for the "Abrechnungsinformation" tab.
     *
     * @param billingInformation the instance of {@link BillingInformation} that is associated with this eva app module
     * @param client the active main frame into which this module is integrated
     * @param connector an active connection to the EVA platform to communicate with eva's services
     */
    public BillingInformationViewer(BillingInformation billingInformation, EVAClientInterface client, EVAConnector connector) {
        super();
        // instance is a per-object field and is always null at this point, so it always ends up
        // referring to this object; it is handed to BillingActions.
        if (this.instance == null) {
            this.instance = this;
        }

        this.billingInfo = billingInformation;
        this.billingInfo.setTitle("e-Terminservice Abrechnungsinformation - Nur unzugeordnete Termine");

        // evaClient and logger are static, so each newly constructed viewer replaces them for all
        // instances.
        this.evaClient = client;

        this.logger = client.getLogger();
        this.uci = client.getUCI();
        this.evaConnector = connector;

        // initComponents sets a GroupLayout, which initComponents2 replaces with a BorderLayout,
        // so the two calls must stay in this order.
        initComponents();
        initComponents2();
    }

    /**
     * Initialize the default group layout of this panel with its preferred size; replaced by initComponents2().
     */
    private void initComponents() {
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 760, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 518, Short.MAX_VALUE)
        );
    }

    /**
     * Initialize the components of this panel.
     */
    private void initComponents2() {
        // Create Layout Manager (GridBagLayout for nested panels)
        GridBagLayout gbl = new GridBagLayout();

        // Initialize components of the "search panel" above the table
        this.pNorth = new JPanel();
        this.lSearch = new JLabel("Suche: ");
        this.bRetrieveUpdatedData = new JButton("Daten aktualisieren");
        this.bCurrentDay = new JToggleButton("Aktueller Tag");
        this.bCurrentQuartal = new JToggleButton("Aktuelles Quartal");
        this.bPreviousQuartal = new JToggleButton("Vorheriges Quartal");
        this.bAllAppointments = new JToggleButton("Alle Termine");
        this.statusLine = new JTextField();

        this.setLayout(new BorderLayout());
        this.setFocusable(true);

        this.pNorth.setLayout(gbl);
        this.pNorth.setFocusable(false);

        this.bCurrentDay.setSelected(false);
        this.bCurrentDay.setFocusable(false);

        this.bCurrentQuartal.setSelected(false);
        this.bCurrentQuartal.setFocusable(false);

        this.bPreviousQuartal.setSelected(false);
        this.bPreviousQuartal.setFocusable(false);

        this.bAllAppointments.setSelected(false);
        this.bAllAppointments.setFocusable(false);

        this.statusLine.setEditable(false);
        this.statusLine.setForeground(Color.BLACK);
        this.statusLine.setFocusable(false);

        // An empty value means no fetch has succeeded yet.
        String lastUpdate = Database.fetchLastSuccessfulUpdate(evaConnector, uci, logger);
        lastUpdate = lastUpdate.isEmpty() ? "Es gab noch keine Abrufe." : lastUpdate;
        this.statusLine.setText(MessageFormat.format("Letzte erfolgreiche Aktualisierung: {0}", lastUpdate));

        ETSTableModel etsModel = new ETSTableModel(
                new Object[][]{},
                new String[]{
                        "Vermittlungscode",
                        "1. Vermittlungsversuch",
                        "Start",
                        "Dringlichkeit",
                        "Name",
                        "Patientenzuordnung",
                        "Abrechnungsschein"
                }
        ); // Create model for table with a default ETSTableModel
        TableRowSorter<ETSTableModel> sorter = new TableRowSorter<ETSTableModel>(); // Create RowSorter for table sorting

        // Create the sortable table on top of the model
        this.billings = new SortableTable(new SortableTableModel(etsModel));
        this.billings.setFocusable(true);

        // Add different cell renderers for different columns of the table model to display their values properly
        this.billings.getColumnModel().getColumn(1).setCellRenderer(new LocalDateRender());
        this.billings.getColumnModel().getColumn(2).setCellRenderer(new OffsetDateTimeRender());
        this.billings.getColumnModel().getColumn(3).setCellRenderer(new DringlichkeitRender());
        this.billings.getColumnModel().getColumn(5).setCellRenderer(new PatientenRender());
        this.billings.getColumnModel().getColumn(6).setCellRenderer(new AbrechnungRender());

        // Associate RowSorter to table
        this.billings.setRowSorter(sorter);
        // The sorter is attached before the search field is created, so createRowFilter reuses it
        // instead of auto-creating a new one. The comparators below are then added to the same
        // sorter.
        sorter.setModel(etsModel);

        // Make columns like "start" sortable regarding their internal DateTime instead of String representations
        sorter.setComparator(1, new LocalDateComparator());
        // Comparator indices are model column indices and must match the date columns that use the
        // LocalDate and OffsetDateTime renderers.
        sorter.setComparator(2, new OffsetDateTimeComparator());

        // Set specific table attributes
        this.billings.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        this.billings.setSelectionBackground(EVAClient.abasoftRot);
        this.billings.setSelectionForeground(Color.WHITE);
        // The table is disabled, and rows are selected by the hover listener below instead.
        this.billings.setEnabled(false);

        // Initialize search field
        this.tfFilter = createRowFilter(this.billings);
        this.tfFilter.setFocusable(false);

        // Wrap this instance of table in a scrollable pane.
        this.jspScroller = new JideScrollPane();
        this.jspScroller.setFocusable(false);
        this.jspScroller.setViewportView(this.billings);
        // The default row height is doubled.
        this.billings.setRowHeight(this.billings.getRowHeight() * 2);

        // Keep only one toggle button selected at a time
        this.bCurrentDay.addItemListener(itemEvent -> {
            // Get the state of the toggle button
            int state = itemEvent.getStateChange();

            // Keep only one toggle button selected at a time
            if (state == ItemEvent.SELECTED) {
                // Deselecting the other buttons fires DESELECTED on them. If "Alle Termine" was
                // selected, its listener then resets the title to unassigned appointments only.
                this.bCurrentQuartal.setSelected(false);
                this.bPreviousQuartal.setSelected(false);
                this.bAllAppointments.setSelected(false);
            }
        });

        this.bCurrentQuartal.addItemListener(itemEvent -> {
            // Get the state of the toggle button
            int state = itemEvent.getStateChange();

            // Keep only one toggle button selected at a time
            if (state == ItemEvent.SELECTED) {
                this.bCurrentDay.setSelected(false);
                this.bPreviousQuartal.setSelected(false);
                this.bAllAppointments.setSelected(false);
            }
        });

        this.bPreviousQuartal.addItemListener(itemEvent -> {
            // Get the state of the toggle button
            int state = itemEvent.getStateChange();

            // Keep only one toggle button selected at a time
            if (state == ItemEvent.SELECTED) {
                this.bCurrentDay.setSelected(false);
                this.bCurrentQuartal.setSelected(false);
                this.bAllAppointments.setSelected(false);
            }
        });

        this.bAllAppointments.addItemListener(itemEvent -> {
            // Get the state of the toggle button
            int state = itemEvent.getStateChange();

            // Keep only one toggle button selected at a time
            if (state == ItemEvent.SELECTED) {
                // Only this button changes the title; deselecting it restores the title set in the
                // constructor.
                this.billingInfo.setTitle("e-Terminservice Abrechnungsinformation - Alle Termine");
                this.bCurrentDay.setSelected(false);
                this.bCurrentQuartal.setSelected(false);
                this.bPreviousQuartal.setSelected(false);
            } else {
                this.billingInfo.setTitle("e-Terminservice Abrechnungsinformation - Nur unzugeordnete Termine");
            }
            this.evaClient.setTitle(); // Update to the new title
        });

        // Add mouse listeners for clicks and for hovering over table rows
        this.billings.addMouseListener(new MouseAdapter() {
            // Double clicks are detected manually. The first left click sets this flag, and a
            // second left click within 500 ms opens the details.
            boolean isAlreadyClicked= false;
            Timer pendingTimer;
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                // Detect double clicks manually to open the Details dialog for the clicked row
                if (SwingUtilities.isLeftMouseButton(mouseEvent)) {
                    if (isAlreadyClicked) {
                        isAlreadyClicked = false;
                        // Convert the clicked view row index to the index of the underlying model
                        int selectedRowIndex = billings.convertRowIndexToModel(billings.rowAtPoint(mouseEvent.getPoint()));
                        // getModel returns the SortableTableModel wrapper. The ETSTableModel is
                        // unwrapped so that the model index and column 0, which holds the code,
                        // can be read.
                        ETSTableModel billingsModel = (ETSTableModel) ((SortableTableModel)billings.getModel()).getActualModel();

                        // Open the details dialog for the clicked row
                        SwingUtilities.invokeLater(() -> {
                            Details details = new Details(evaClient.getMainFrame(), evaClient, (String) billingsModel.getValueAt(selectedRowIndex, 0), getBillingInformation());
                            details.setVisible(true);
                        });
                    } else {
                        // Mark the first click and reset it after 500 ms unless a second click follows
                        isAlreadyClicked = true;
                        // A separate daemon timer thread is started for each first click, so it
                        // never keeps the JVM alive. The timer clears the flag after 500 ms.
                        Timer t = new Timer("doubleclicked", true);
                        pendingTimer = t;
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                t.cancel();
                                SwingUtilities.invokeLater(() -> {
                                    if (pendingTimer == t) {
                                        isAlreadyClicked = false;
                                    }
                                });
                            }
                        }, 500);
                    }
                } else if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                    SwingUtilities.invokeLater(() -> {
                        // Show the context menu with billing actions
                        BillingActions billingActions = new BillingActions(instance, evaClient);
                        billingActions.show(billings, mouseEvent.getX(), mouseEvent.getY());
                    });
                }
            }
        });

        this.billings.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent mouseEvent) {
                // Select the row the mouse pointer hovers over
                int newSelectedRow = billings.rowAtPoint(mouseEvent.getPoint());
                billings.clearSelection();
                // Hovering moves the single-row selection, which is why the 'd' key below acts on
                // the row under the pointer.
                billings.setRowSelectionInterval(newSelectedRow, newSelectedRow);
            }
        });

        this.billings.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent keyEvent) {
                // Call default implementation of key typed in order to get correct and intended behaviour
                super.keyTyped(keyEvent);
                // Convert the selected view row index to the index of the underlying model
                int selectedRowIndex = billings.convertRowIndexToModel(billings.getSelectedRow());
                ETSTableModel billingsModel = (ETSTableModel) ((SortableTableModel) billings.getModel()).getActualModel();

                // Open the details dialog on key 'd'
                switch(keyEvent.getKeyChar()) {
                    case 'd':
                        // Open the details dialog for the selected row
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                Details details = new Details(evaClient.getMainFrame(), evaClient, (String) billingsModel.getValueAt(selectedRowIndex, 0), getBillingInformation());
                                details.setVisible(true);
                            }
                        });
                        break;
                }
            }
        });


        // The panel itself is focusable only so that it can pass focus on to the table.
        this.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent focusEvent) {
                // Focus table to select and highlight rows also if the BillingInformationViewer does not have the focus
                setFocus();
            }
        });

        this.bCurrentDay.addActionListener(e -> {

        });

        this.bCurrentQuartal.addActionListener(actionEvent -> {

        });

        this.bPreviousQuartal.addActionListener(actionEvent -> {

        });

        this.bAllAppointments.addActionListener(actionEvent -> {

        });

        this.bRetrieveUpdatedData.addActionListener(actionEvent -> {
            Session session = null; // Only set when a new KV-Connect login is required

            // Check if credential for login to KV-Connect are already given at first
            boolean valid = Database.isCredentialValid(evaConnector, uci, logger);

            // If no valid access data for KV-Connect are available display login form to enter them and authenticate
            if (!valid) {
                // Login is needed only when the stored KV-Connect credentials are not valid.
                // Otherwise session stays null and is passed to the worker as null.
                String evaboxIP = Database.fetchEvaboxIP(evaConnector, "EVA", logger);
                LoginService loginService = new LoginService(evaConnector, evaboxIP, uci, logger);

                // The login panel is offered only the single server that the login service
                // reports.
                final LoginPanel loginPanel = new LoginPanel(loginService, null, Collections.singletonList(loginService.getServer()), logger);
                final JDialog loginDialog = new JDialog();

                loginDialog.setModal(true);
                loginDialog.setTitle("Anmelden bei KV-Connect");
                loginDialog.setContentPane(loginPanel);
                loginDialog.setResizable(false);
                loginDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

                KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
                ActionListener closeAction=new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        loginPanel.cancelLogin();
                        loginDialog.setVisible(false);
                        loginDialog.dispose();
                    }
                };
                loginDialog.getRootPane().registerKeyboardAction(closeAction,
                        ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

                loginPanel.addPropertyChangeListener("status", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (JXLoginPane.Status.SUCCEEDED.equals(evt.getNewValue())) {
                            loginDialog.setVisible(false);
                            loginDialog.dispose();
                        }
                    }
                });

                loginDialog.pack();
                loginDialog.setLocationRelativeTo(this);
                loginDialog.setVisible(true);
                // The modal dialog blocks until it is closed by success, Escape or the window
                // button. Any status other than SUCCEEDED ends the action without fetching.
                if (loginPanel.getStatus() != JXLoginPane.Status.SUCCEEDED) {
                    return;
                }
                session = loginService.getSession(); // The session is valid as the credentials are correct
            }

            String since = Database.fetchLastSuccessfulSince(evaConnector, uci, logger);
            this.statusLine.setForeground(Color.BLACK);
            // An empty mapping of the since value means there was no earlier fetch.
            this.statusLine.setText("Daten holen ab: " + (Mappings.mapSince(since).isEmpty() ? "Es gab noch keine Abrufe." : Mappings.mapSince(since)));

            String mailTo = Database.fetchMailTo(evaConnector, uci, logger);
            String testMailTo = Database.fetchETSRecipient(evaConnector, uci, logger);

            String base64EncodedMsgBundle = Database.fetchTerminserviceMessage(evaConnector, uci, logger, mailTo, since);

            // The GetAppointmentsWorker fetches the appointments from the eTerminservice
            GetAppointmentsWorker getAppointmentsWorker = new GetAppointmentsWorker(evaConnector, logger, uci, base64EncodedMsgBundle, session);

            ProgressDialog getAppointmentsDialog = new ProgressDialog(null, getAppointmentsWorker, this, null, true, null, true, "eTerminservice", "TSS-Abrechnungsinformation abrufen", MessageFormat.format("Die Daten werden abgerufen von {0}", testMailTo));

            StringBuilder message = new StringBuilder("<html><b>Beim Abruf der TSS-Abrechnungsinformation ist ein Fehler aufgetreten.</b><br><br>");
            String webanwendungMessage = "<br><br>Sie können alternativ die notwendigen Daten in der <b>eTerminservice-Webanwendung</b> abrufen:<br><a href=\"https://praxis.eterminservice.de\"> praxis.eterminservice.de</a>";

            // The progress dialog runs the worker and returns its result string. A null result
            // ends the action without a message.
            String result = (String)getAppointmentsDialog.showDialog();

            if (result == null) {
                return;
            }

            // The first two characters hold the result code
            String resultCode = result.substring(0, 2);

            // Only a result of exactly two characters counts as a bare status code and gets a
            // message here. A longer result starting with "00" is a success followed by the XML
            // response. For example, "61" is a bare code, while "00<...>" is a success.
            if (result.length() <= 2 || !resultCode.equals("00")) {
                // We know that an error occurred in the communication with the eTerminservice platform.
                // If the length is exactly 2, we can access the resultCode and handle the error accordingly.
                if (result.length() == 2) {
                    // This accepts "-1" to "-9" and "10" to "99" but rejects a leading zero, so
                    // "00" and "01" never reach the numeric branches. "01" is handled in its own
                    // branch below.
                    if (resultCode.matches("-?[1-9]\\d?")) {
                        int resultCodeRepr = Integer.parseInt(resultCode);
                        // The branch order decides the text: -2 to -9 give the technical failure,
                        // -1 gives the request timeout, then 61, then anything above 29, then 20
                        // and 10. Codes 11–19 and 21–29 match no branch and get only the header
                        // and the web application hint.
                        if (resultCodeRepr < -1) {
                            message.append("Die Verbindung zum eTerminservice ist aus technischen Gründen nicht möglich.").append("<br>");
                            message.append("Bitte wenden Sie sich zur Behebung des Fehlers an die abasoft-Hotline.");
                            this.statusLine.setText("Die Verbindung zum eTerminservice ist aus technischen Gründen nicht möglich.");
                        } else if (resultCodeRepr < 0) {
                            message.append("Die Anfrage konnte nicht innerhalb von 20 Sekunden abgerufen werden.").append("<br><br>");
                            message.append("Falls der Fehler wiederholt auftritt, dann wenden Sie sich zur Behebung des Fehlers bitte an die abasoft-Hotline.");
                            this.statusLine.setText("Die Anfrage konnte nicht innerhalb von 20 Sekunden abgerufen werden.");
                        } else if (resultCodeRepr == 61) {
                            message.append("Die Anmeldung an KV-Connect ist fehlgeschlagen.").append("<br>");
                            message.append("Möglicherweise sind die Anmeldedaten nicht korrekt oder").append("<br>");
                            message.append("der KV-Connect Client hat keine Verbindung");
                            this.statusLine.setText("Die Anmeldung an KV-Connect ist fehlgeschlagen.");
                        } else if (resultCodeRepr > 29) {
                            message.append("Die Verbindung zum eTerminservice ist aus technischen Gründen nicht möglich.").append("<br>");
                            message.append("Bitte wenden Sie sich zur Behebung des Fehlers an die abasoft-Hotline.");
                            this.statusLine.setText("Die Verbindung zum eTerminservice ist aus technischen Gründen nicht möglich.");
                        } else if (resultCodeRepr == 20) {
                            message.append("Die Antwort konnte nicht innerhalb von 20 Sekunden abgerufen werden.").append("<br>");
                            message.append("Falls der Fehler wiederholt auftritt, dann wenden Sie sich zur Behebung des Fehlers bitte an die abasoft-Hotline.");
                            this.statusLine.setText("Die Antwort konnte nicht innerhalb von 20 Sekunden abgerufen werden.");
                        } else if (resultCodeRepr == 10) {
                            message.append("Die Signatur der empfangenen Nachricht ist ungültig. Die Nachricht wurde verworfen.").append("<br>");
                            message.append("Falls der Fehler wiederholt auftritt, dann wenden Sie sich zur Behebung des Fehlers bitte an die abasoft-Hotline.");
                            this.statusLine.setText("Die Signatur der empfangenen Nachricht ist ungültig. Die Nachricht wurde verworfen.");
                        }

                        // This is appended for every code the regex accepts, including codes that
                        // matched none of the branches above.
                        message.append(webanwendungMessage).append("</html>");
                        OkDialog.getInstance(evaClient).showDialog(this, null, 0, "eTerminservice", "TSS-Abrechnungsinformation abrufen", message.toString());
                    } else if (resultCode.equals("01")) {
                        message.append("Die empfangene Nachricht hat keinen Inhalt.").append("<br>");
                        message.append("Falls der Fehler wiederholt auftritt, dann wenden Sie sich zur Behebung des Fehlers bitte an die abasoft-Hotline.");
                        this.statusLine.setText("Die empfangene Nachricht hat keinen Inhalt.");
                        message.append(webanwendungMessage).append("</html>");
                        OkDialog.getInstance(evaClient).showDialog(this, null, 0, "eTerminservice", "TSS-Abrechnungsinformation abrufen", message.toString());
                    } else {
                        message.append("Bei der Verbindung zum eTerminservice ist ein unbekannter Fehler aufgetreten.").append("<br>");
                        message.append("Bitte wenden Sie sich zur Behebung des Problems an die abasoft-Hotline.");
                        message.append(webanwendungMessage).append("</html>");
                        this.statusLine.setText("Bei der Verbindung zum eTerminservice ist ein unbekannter Fehler aufgetreten.");

                        OkDialog.getInstance(evaClient).showDialog(this, null, 0, "eTerminservice", "TSS-Abrechnungsinformation abrufen", message.toString());
                    }
                }
            } else {
                // True if we no longer have to deal with a 2-Byte short error code that makes it legal to substring
                // and if this substring is equal to the succeeding status code 00
                if (resultCode.equals("00")) {
                    // Split the status prefix from the XML response message string
                    String statusMessage = result.substring(0, result.indexOf("<"));
                    // Everything before the first '<' is the status prefix; the XML response
                    // starts at the first '<'.
                    String xml = result.substring(result.indexOf("<"));

                    // Initialize the retriever object and set the retrieved XML response message string
                    ETSResponseRetriever retriever = new ETSResponseRetriever(logger, evaConnector, uci);
                    retriever.setDOMasString(xml);

                    // Call the retrieve method and store the result for later analysis
                    String retrieveCode = retriever.retrieve();
                    // The retriever answers with colon-separated tokens. On success the first
                    // token is "S" and the fourth is the number of added appointments, for example
                    // "S:x:y:3" shows 3. On failure the first token is "F", the second is the
                    // internal code, the third the error level, the fourth the error code and the
                    // fifth the error text.
                    String[] retrieveCodeToken = retrieveCode.split(":");

                    if (retrieveCodeToken.length == 0) {
                        return; // Nothing to do as we always either get a failed or success message
                    }

                    // Check if we have success and if the result carries the number of added appointments
                    if (retrieveCodeToken[0].equals("S") && retrieveCodeToken.length > 3) {
                        // Update the last successful access to later know from where we have to fetch the new data
                        Database.setLastSuccessfulSince(evaConnector, uci, logger);
                        // The since marker is stored before the update time, and the returned
                        // timestamp is shown in the status line. The next fetch reads the since
                        // marker to request only newer data.
                        String newUpdate = Database.setLastSuccessfulUpdate(evaConnector, uci, logger);

                        // Update status line to current state
                        this.statusLine.setForeground(new Color(0,153,0));
                        this.revalidate();
                        this.statusLine.setText(MessageFormat.format("Es wurden {0} Termine hinzugefügt; letzte Aktualisierung {1}", retrieveCodeToken[3], newUpdate));

                        // Empty the table and refill it with the newly stored data
                        insertIntoBillings();
                    } else if (retrieveCodeToken[0].equals("F")) {
                        // Report the failure in the status line and show the details to the user

                        this.statusLine.setForeground(Color.RED);
                        this.revalidate();
                        // Only the internal code reaches the status line. A dialog is shown only
                        // when the failure carries at least four tokens.
                        this.statusLine.setText(MessageFormat.format("Interner Fehlercode: {0}", retrieveCodeToken[1]));

                        // With five or more tokens the level, code and text are all shown; with
                        // exactly four, the third and fourth tokens are shown.
                        if (retrieveCodeToken.length > 4) {
                            message.append("Sollte dieser Fehler wiederholt auftreten, wenden Sie sich bitte zur Behebung des Fehlers <br>")
                                    .append("an die abasoft-Hotline.<br><br>")
                                    .append("Details zum Fehler:<br>")
                                    .append(MessageFormat.format("Fehlergrad: {0}<br>Fehlercode: {1}<br>Fehlertext: {2}", Mappings.mapErrorLevel(retrieveCodeToken[2]), retrieveCodeToken[3], retrieveCodeToken[4]))
                                    .append(webanwendungMessage)
                                    .append("</html>");

                            OkDialog.getInstance(evaClient).showDialog(this, null, 0, "eTerminservice", "TSS-Abrechnungsinformation abrufen", message.toString());
                        } else if (retrieveCodeToken.length > 3) {
                            message.append("Bitte wenden Sie sich zur Behebung des Fehlers an die abasoft-Hotline.<br><br>")
                                    .append("Details zum Fehler:<br>")
                                    .append(MessageFormat.format("Fehlercode: {0}<br>Fehlertext: {1}<br>", Mappings.mapErrorLevel(retrieveCodeToken[2]), retrieveCodeToken[3]))
                                    .append(webanwendungMessage)
                                    .append("</html>");

                            OkDialog.getInstance(evaClient).showDialog(this, null, 0, "eTerminservice", "TSS-Abrechnungsinformation abrufen", message.toString());
                        }
                    }
                }
            }
        });

        // Add controls to panel
        GridBagConstraints gbc;

        gbc = constructConstraints(0, 0, 1, 1);
        gbl.setConstraints(bRetrieveUpdatedData, gbc);

        gbc = constructConstraints(1, 0, 1, 1);
        gbl.setConstraints(bCurrentDay, gbc);

        gbc = constructConstraints(2, 0, 1, 1);
        gbl.setConstraints(bCurrentQuartal, gbc);

        gbc = constructConstraints(3, 0, 1, 1);
        gbl.setConstraints(bPreviousQuartal, gbc);

        gbc = constructConstraints(4, 0, 1, 1);
        gbl.setConstraints(bAllAppointments, gbc);

        gbc = constructConstraints(5, 0, 1, 1);
        gbl.setConstraints(lSearch, gbc);

        gbc = constructConstraints(6, 0, 1, 1);
        // The large weights give the search field all remaining width of the top row.
        gbc.weightx = 100;
        gbc.weighty = 100;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(tfFilter, gbc);

        // Add all components to this panel
        this.pNorth.add(bRetrieveUpdatedData);
        this.pNorth.add(bCurrentDay);
        this.pNorth.add(bCurrentQuartal);
        this.pNorth.add(bPreviousQuartal);
        this.pNorth.add(bAllAppointments);
        this.pNorth.add(lSearch);
        this.pNorth.add(tfFilter);

        // Add all components to this panel; order matters
        this.add(jspScroller, BorderLayout.CENTER);
        this.add(pNorth, BorderLayout.NORTH);
        this.add(statusLine, BorderLayout.SOUTH);

        // Fill the table with the stored billing information
        insertIntoBillings();
    }

    /**
     * Construct a preconfigured GridConstraint
     *
     * @param x the x base value
     * @param y the y base value
     * @param w the width value
     * @param h the height value
     * @return the created GridConstraint
     */
    private GridBagConstraints constructConstraints(int x, int y, int w, int h) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        // Every control gets a one-pixel margin on all sides.
        gbc.insets = new Insets(1,1,1,1);

        return gbc;
    }

    /**
     * Create a search field that filters the rows of the given table by a case-insensitive regular expression.
     *
     * @param table the table whose rows are filtered by this search field
     * @return the created search field
     */
    public static JTextField createRowFilter(SortableTable table) {
        RowSorter<? extends TableModel> rs = table.getRowSorter();
        if (rs == null) {
            table.setAutoCreateRowSorter(true);
            rs = table.getRowSorter();
        }
        // Only a TableRowSorter accepts the RowFilter set below, so any other sorter type is
        // rejected.
        final TableRowSorter<? extends TableModel> rowSorter = rs instanceof TableRowSorter ? (TableRowSorter<? extends TableModel>) rs : null;
        if (rowSorter == null) {
            throw new RuntimeException("Cannot find ... " + rs);
        }
        final JTextField tf = new JTextField(15);
        tf.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent documentEvent) {
                update(documentEvent);
            }

            @Override
            public void removeUpdate(DocumentEvent documentEvent) {
                update(documentEvent);
            }

            @Override
            public void changedUpdate(DocumentEvent documentEvent) {
                update(documentEvent);
            }

            private void update(DocumentEvent documentEvent) {
                String text = tf.getText();

                // Input that is empty or only whitespace removes the filter and shows all rows
                // again.
                if (text.trim().length() == 0) {
                    rowSorter.setRowFilter(null);
                } else {
                    // The typed text is used as a raw regular expression, prefixed with "(?i)" for
                    // case-insensitive matching. regexFilter checks every column, so "mai" also
                    // matches "MAIER". An incomplete pattern such as "[" makes regexFilter throw
                    // PatternSyntaxException.
                    rowSorter.setRowFilter(RowFilter.<Object, Object>regexFilter("(?i)" + text));
                }
            }
        });
        return tf;
    }

    /**
     * Return the raw billing information records currently shown in the table.
     *
     * @return the list of billing information records
     */
    ArrayList<String> getBillingInformation() {
        return this.billingInformation;
    }

    /**
     * Return the reference to the table displaying the fetched billing information from eva.
     *
     * @return the {@link SortableTable} instance
     */
    SortableTable getTable() {
        return this.billings;
    }

    /**
     * Request the focus for the table.
     */
    void setFocus() {
        this.billings.requestFocus();
    }

    /**
     * Remove all elements from the data vector to sanitize table before inserting new rows.
     *
     * @param model model to remove all rows from
     */
    private void removeAllElements(ETSTableModel model) {
        // The rows are removed directly from the model's data vector.
        model.getDataVector().removeAllElements();
        this.revalidate();
    }

    /**
     * Reload all billing information from the database into the table.
     */
    private void insertIntoBillings() {
        ETSTableModel model = (ETSTableModel) ((SortableTableModel)billings.getModel()).getActualModel();
        // The table is emptied first so that each reload replaces the rows instead of appending to
        // them.
        removeAllElements(model); // Removes all elements from the table
        this.billingInformation = fetchBillingInformation(); // Retrieve the billing information from the database
        // The list is kept in load order and handed unchanged to Details through
        // getBillingInformation, together with the code from column 0.
        for (String information : this.billingInformation) {
            // The caret is escaped because split takes a regular expression and "^" alone is an
            // anchor. String.split drops trailing empty fields, so a record whose trailing fields
            // are empty yields fewer elements.
            Object[] rowData = information.split("\\^");

            HashMap<String, String> fetchedReducedRowData = fetchReducedRowData(rowData);
            Object[] transformedReducedRowData = transform(fetchedReducedRowData);

            model.addRow(transformedReducedRowData);
        }
    }

    /**
     * Transform the rows fetched from the data vector into the representation viewable by the end user.
     *
     * @param data the row data by field name
     * @return the transformed row as object
     */
    private Object[] transform(HashMap<String, String> data) {
        // This must equal the seven column names given to the ETSTableModel.
        Object[] result = new Object[7];

        // Each position matches the table column at the same index: code → Vermittlungscode,
        // lastUpdate → 1. Vermittlungsversuch, start → Start, priority → Dringlichkeit,
        // patient_name → Name, patient_number → Patientenzuordnung, mapping → Abrechnungsschein. A
        // missing key leaves that cell null.
        String[] specialOrder = new String[]{"code", "lastUpdate", "start", "priority", "patient_name", "patient_number", "mapping"};

        for (int i = 0; i < specialOrder.length; i++) {
            if (data.containsKey(specialOrder[i])) {
                switch(i) {
                    default:
                        result[i] = data.get(specialOrder[i]);
                }
            }
        }

        return result;
    }


    /**
     * Map the first nine fields of a billing information record to their key names.
     *
     * @param rowData unmodified billing information data row
     * @return reduced Map of billing information
     */
    private HashMap<String, String> fetchReducedRowData(Object[] rowData) {
        HashMap<String, String> reducedData = new HashMap<>();
        int reducedSize = 8;

        // The loop bound is inclusive, so nine fields are mapped: KEYS[0] "code" through KEYS[8]
        // "patient_name". A record must therefore have at least nine caret-separated elements, and
        // the remaining KEYS are never read here.
        for (int i=0; i <= reducedSize; i++) {
            reducedData.put(KEYS[i], (String) rowData[i]);
        }

        return reducedData;
    }

    /**
     * Fetch billing information entries from the database and return them.
     *
     * @return available billing information entries.
     */
    private ArrayList<String> fetchBillingInformation() {
        // Records are collected in database order, from index 1 up to the stored count.
        ArrayList<String> billingData = new ArrayList<>();

        // The size is stored as text; Integer.parseInt throws NumberFormatException if it is not a
        // number. A count of "0" yields an empty list and an empty table.
        int amountOfBilliings = Integer.parseInt(Database.fetchBillingInformationSize(this.evaConnector, this.uci, logger));

        // Records are numbered from 1 up to and including the count.
        for (int i = 1; i <= amountOfBilliings; i++) {
            String billingRecord = Database.fetchBillingInformation(this.evaConnector, this.uci, logger, i);
            billingData.add(billingRecord);
        }

        return billingData;
    }
}
