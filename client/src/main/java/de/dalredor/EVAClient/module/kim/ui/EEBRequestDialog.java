/*
 * Collects the patient, insurer and practice data needed to request an electronic substitute
 * certificate, then sends the request to the EVA backend as a MUMPS command through the connector.
 * The constructor only stores the client, the connector and the preference key. showDialog loads
 * login contexts, BSNRs, saved context lists, insurers and countries, pre-fills the form from the
 * patient record and then blocks as a modal dialog. The request action validates the form and
 * looks up the insurer's KIM address in a background worker via searchKimAddress. It then runs
 * createRequest in a second worker behind a progress dialog. On a result starting with "0>>>>" the
 * chosen BSNR and login context are saved to preferences, which the next showDialog uses for
 * preselection, and the dialog closes.
 */
package de.dalredor.EVAClient.module.kim.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.toedter.calendar.JDateChooser;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.ProgressDialog;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.ui.login.LoginContext;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * Dieser Dialog dient der Uebergabe der notwendigen und moeglichen Parameter
 * bie der Anforderung einer elektronischen Ersatzbescheinigung
 *
 */
public class EEBRequestDialog extends JDialog {

    /* Client- und Connector-Instanzen */
    private EVAClientInterface evaClient;
    /**
     * Taken from the client in the constructor. Every database read, the KIM address search and
     * the final request go through this connector, with uci as the first argument.
     */
    private EVAConnector evaConnector;

    /**
     * Passed unchanged to every connector call, and also used in the window title and in the
     * preference key bsnrNode.
     */
    private String uci;
    private Logger logger;

    /**
     * Font size factor from the client, multiplied into the width and height of every input field.
     * A factor of 1.5 turns 300 by 30 into 450 by 45.
     */
    private final float skalierung;

    /**
     * Maps a BSNR to a list of saved login context ids. When the user picks another BSNR, the
     * context with the first id of that BSNR's list is selected. showDialog replaces a null read
     * result with an empty map, so the item listener can call get without a null check.
     */
    private Map<String, List<Integer>> savedLoginContextIdLists;
    private List<String> bsnrList;
    /**
     * Login contexts keyed by id. Because it is a TreeMap, the combo box lists them in ascending
     * id order. RequestAction maps the selected context back to its id through this same map.
     */
    private TreeMap<Integer, LoginContext> loginContextMap;
    private JTextField familyTextField, givenTextField, streetNameTextField, houseNumberTextField, postalCodeTextField, cityTextField, kvidTextField;
    private JComboBox countryComboBox;
    private JDateChooser birthDateChooser, treatmentDateChooser;
    private JComboBox bsnrComboBox;
    private JComboBox<LoginContext> loginContextComboBox;
    /**
     * Insurer name to IK, sorted by name so the combo box lists the insurers alphabetically. After
     * a failed read it instead holds a single "error" entry whose value is the message to show.
     */
    private TreeMap<String, String> insuranceCompanyMap;
    /**
     * Country name to country code, as parsed by readCountries. The combo box shows the names,
     * while the request sends the code.
     */
    private TreeMap<String, String> countryMap;

    private JComboBox insuranceCompanyComboBox;

    /**
     * Only values above zero cause patient data to be read in showDialog. The value is also sent
     * as the last argument of createRequest.
     */
    private final Long evaPatientId;

    private static final String PREFS_NODE = "/de/dalredor/EVAClient/kim";
    /**
     * Preferences.userRoot() stores values per operating system user, so the remembered BSNR is
     * not shared between users of one machine.
     */
    private final Preferences prefs;
    /**
     * Key for the last successfully used BSNR. A uci of "ABC" gives "bsnr_abc" and a null uci
     * gives "bsnr", so each uci remembers its own BSNR.
     */
    private final String bsnrNode;

    /**
     * Konstruktor eines Dialogs
     *
     * @param evaClient   Eine Instanz des EVA-Client
     * @param uci         Der ausgewählte UCI
     * @param logger      Logger
     * @param evaPatientId Id des Patienten
     */
    public EEBRequestDialog(EVAClientInterface evaClient, String uci, Logger logger, Long evaPatientId) {
        // Modal over the main frame, so setVisible(true) at the end of showDialog blocks until the
        // dialog is disposed.
        super(evaClient.getMainFrame(), true);
        this.evaClient = evaClient;
        this.evaConnector = evaClient.getEVAConnector();
        this.uci = uci;
        this.logger = logger;
        this.evaPatientId = evaPatientId;

        skalierung = evaClient.getFontSizeFactor();

        prefs = Preferences.userRoot().node(PREFS_NODE);
        bsnrNode = "bsnr" + ((uci != null) ? "_" + uci.toLowerCase() : "");

        // Closing the window frees the dialog just as the cancel action does, and nothing is
        // saved.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        setTitle(uci + " - Anfrage einer elektronischen Ersatzbescheinigung");
    }

    /**
     * Anzeigen des Dialogs zum Vervollstaendigen der Patientendaten bei Anforderung einer eEB
     *
     * @param parent Eine Component, relativ zu der der Dialog angezeigt werden soll
     * @param pluginName Der Name des Plugins, welches den Dialog aufruft (z.B. "KIM")
     */
    public void showDialog(Component parent, String pluginName) {

        // Initialisierungen
        String family  = null;      // Nachname
        String given   = null;      // Vorname
        String gebuehrenordnung = null; // GO
        String kassenname = null;   // Kasse
        Date birthDate = null;      // Geburtstag
        String streetName = null;   // Strassenname
        String houseNumber = null;  // Hausnummer
        String postalCode = null;   // Postleitzahl
        String city = null;         // Stadt
        String country = null;      // Land
        String kvid = null;         // Versichertennummer

        String subtitle = "Elektronische Ersatzbescheinigung";

        // Die benoetigten Daten aus EVA lesen
        try {
            // All five reads share one try block. The first RemoteException or
            // MumpsExecuteException skips the remaining reads and the patient data. Maps left null
            // are then caught by the checks after the catch block.
            loginContextMap = EEBParameterDialog.readLoginContexts(evaClient, evaConnector, uci, logger);
            bsnrList = EEBParameterDialog.readBSNR(evaClient, evaConnector, uci, logger);
            savedLoginContextIdLists = EEBParameterDialog.readSavedContextIdLists(evaClient, evaConnector, uci, logger);
            insuranceCompanyMap = readInsuranceCompanies(evaClient, evaConnector, uci, logger);
            countryMap = this.readCountries(evaClient, evaConnector, uci, logger);

            // Only ids greater than zero load a patient. Otherwise the form starts empty apart
            // from the treatment date and the country default.
            if(evaPatientId > 0) {
                // Patientendaten aus der Datenbank eintragen, falls sie vorhanden sind
                EVAPatient evaPatient = new EVAPatient(evaConnector, uci, evaPatientId);

                family = evaPatient.getNachname();
                given = evaPatient.getVorname();
                birthDate = evaPatient.getGeburtsdatum();

                gebuehrenordnung = evaPatient.getGO();
                kassenname = evaPatient.getKasse();

                // Strasse und Hausnummer lesen
                String command = "W $$STRAHAU^FOXML(" + evaPatientId + ")";
                String streetAddress = evaConnector.executeCommand(uci, command);
                // The result is split at the literal "$&", escaped because split takes a regex.
                // "X$&Y" yields street X and house number Y. With fewer than two parts both stay
                // null and the fields remain empty.
                String[] streetAddressSplit = streetAddress.split("\\$&");
                if (streetAddressSplit.length > 1) {
                    streetName = streetAddressSplit[0];
                    houseNumber = streetAddressSplit[1];
                }

                // Postleitzahl, Stadt und Land lesen
                command = "W $$PLZORT^FOXML(" + evaPatientId + ")";
                String location = evaConnector.executeCommand(uci, command);
                String[] locationSplit = location.split("\\$&");
                // Needs at least three parts: postal code, city and country code. The country code
                // later selects the matching name in the country combo box.
                if (locationSplit.length > 2) {
                    postalCode = locationSplit[0];
                    city       = locationSplit[1];
                    country    = locationSplit[2];
                }

                // Versichertennummer lesen
                kvid = evaPatient.getVersichertenNummer();
            }

        } catch(RemoteException | MumpsExecuteException ex) {
            // A read failure is only logged and reported, and the method carries on. The null
            // checks below then end it with a more specific message.
            logger.log(Level.SEVERE, "Fehler bei einer Datenbank-Abfrage: " + ex.getMessage());
            OkDialog.getInstance(evaClient).showDialog(this, null, 2, pluginName, subtitle, "Parameterwerte konnten nicht aus der Datenbank gelesen werden.");
        }

        // Die Logincontexte benötigt man zwingend
        if(loginContextMap == null || loginContextMap.isEmpty()) {
            OkDialog.getInstance(evaClient).showDialog(this, null, 2, pluginName, subtitle, "Es wurden keine KIM-Aufrufkontexte gefunden.");
            return;
        }
        // Die BSNRs der Betriebsstaetten benoetigt man zwingend
        if(bsnrList == null || bsnrList.isEmpty()) {
            OkDialog.getInstance(evaClient).showDialog(this, null, 2, pluginName, subtitle, "Es wurden keine Betriebsstätten gefunden.");
            return;
        }

        // Vorauswahl der Login-Kontexte pro BSNR, falls vorhanden
        if(savedLoginContextIdLists == null) {
            // An empty map lets the BSNR listener look up saved lists without handling null.
            savedLoginContextIdLists = new HashMap<>();
        }

        if(insuranceCompanyMap == null || insuranceCompanyMap.isEmpty()) {
            OkDialog.getInstance(evaClient).showDialog(this, null, 2, pluginName, subtitle, "Es wurden keine Kassenstammdaten gefunden.");
            return;
        } else if(insuranceCompanyMap.containsKey("error")) {
            OkDialog.getInstance(evaClient).showDialog(this, null, 2, pluginName, subtitle, insuranceCompanyMap.get("error"));
            return;
        }


        if(countryMap == null || countryMap.isEmpty()) {
            OkDialog.getInstance(evaClient).showDialog(this, null, 2, pluginName, subtitle, "Es wurden keine Länderdaten gefunden.");
            return;
        }

        // Bei privat versicherten Patienten (GO...) keine Anfragemoeglichkeit bieten
        if((gebuehrenordnung != null) && (gebuehrenordnung.length() > 2) && (gebuehrenordnung.substring(0, 2).equals("GO"))) {
            OkDialog.getInstance(evaClient).showDialog(this, null, 2, pluginName, subtitle,
                    "<html>Eine Arztpraxis kann keine elektronische Ersatzbescheinigung für privat Versicherte anfordern.<br>Um der Praxis eine elektronische Ersatzbescheinigung zukommen zu lassen, müssen privat Versicherte<br>selbst eine elektronische Ersatzbescheinigung über eine App ihrer Kasse anfordern und dabei die<br>KIM-Adresse der Arztpraxis angeben.</html>");
            return;
        }

        // GUI-variablen
        Dimension inputDimension = new Dimension((int) (300.f * skalierung), (int) (30f * skalierung));
        JLabel familyLabel = new JLabel("Nachname:");
        familyTextField = new JTextField(30);
        familyTextField.setPreferredSize(inputDimension);
        familyTextField.setMinimumSize(inputDimension);
        familyLabel.setLabelFor(familyTextField);

        JLabel givenLabel = new JLabel("Vorname:");
        givenTextField = new JTextField(30);
        givenTextField.setPreferredSize(inputDimension);
        givenTextField.setMinimumSize(inputDimension);
        givenLabel.setLabelFor(givenTextField);

        JLabel birthDateLabel = new JLabel("Geburtsdatum:");
        birthDateChooser = new JDateChooser();
        birthDateChooser.setPreferredSize(inputDimension);
        birthDateChooser.setMinimumSize(inputDimension);
        birthDateLabel.setLabelFor(birthDateChooser);

        JLabel treatmentDateLabel = new JLabel("Leistungsdatum:");
        treatmentDateChooser = new JDateChooser();
        treatmentDateChooser.setPreferredSize(inputDimension);
        treatmentDateChooser.setMinimumSize(inputDimension);
        // The treatment date defaults to now, taken from a fresh GregorianCalendar. The user can
        // still change it.
        treatmentDateChooser.setCalendar(new GregorianCalendar());
        treatmentDateLabel.setLabelFor(treatmentDateChooser);

        JLabel insuranceCompanyLabel = new JLabel("Krankenversicherung:");
        insuranceCompanyComboBox = new JComboBox();
        insuranceCompanyComboBox.setPreferredSize(inputDimension);
        insuranceCompanyComboBox.setMinimumSize(inputDimension);
        insuranceCompanyLabel.setLabelFor(insuranceCompanyComboBox);

        // Empty first entry. If it stays selected, the name maps to no IK in insuranceCompanyMap,
        // and RequestAction stops with the IK-not-found message.
        insuranceCompanyComboBox.addItem("");
        for(String name : insuranceCompanyMap.keySet()) {
            insuranceCompanyComboBox.addItem(name);
        }

        JLabel streetNameLabel = new JLabel("Straße:");
        streetNameTextField = new JTextField(30);
        streetNameTextField.setPreferredSize(inputDimension);
        streetNameTextField.setMinimumSize(inputDimension);
        streetNameLabel.setLabelFor(streetNameTextField);

        JLabel houseNumberLabel = new JLabel("Hausnummer:");
        houseNumberTextField = new JTextField(10);
        houseNumberTextField.setPreferredSize(inputDimension);
        houseNumberTextField.setMinimumSize(inputDimension);
        houseNumberLabel.setLabelFor(houseNumberTextField);

        JLabel postalCodeLabel = new JLabel("PLZ:");
        postalCodeTextField = new JTextField(10);
        postalCodeTextField.setPreferredSize(inputDimension);
        postalCodeTextField.setMinimumSize(inputDimension);
        postalCodeLabel.setLabelFor(postalCodeTextField);

        JLabel cityLabel = new JLabel("Ort:");
        cityTextField = new JTextField(30);
        cityTextField.setPreferredSize(inputDimension);
        cityTextField.setMinimumSize(inputDimension);

        JLabel countryLabel = new JLabel("Staat:");
        countryComboBox = new JComboBox<>();
        countryComboBox.setPreferredSize(inputDimension);
        countryComboBox.setMinimumSize(inputDimension);
        countryLabel.setLabelFor(countryComboBox);

        JLabel kvidLabel = new JLabel("Versichertennummer (optional):");
        kvidTextField = new JTextField(30);
        kvidTextField.setPreferredSize(inputDimension);
        kvidTextField.setMinimumSize(inputDimension);
        kvidLabel.setLabelFor(kvidTextField);

        JLabel bsnrLabel = new JLabel("Betriebsstättennummer:");
        bsnrComboBox = new JComboBox<>();
        bsnrComboBox.setPreferredSize(inputDimension);
        bsnrComboBox.setMinimumSize(inputDimension);
        bsnrLabel.setLabelFor(bsnrComboBox);

        JLabel loginContextLabel = new JLabel("KIM-Adresse:");
        loginContextComboBox = new JComboBox<>();
        loginContextLabel.setLabelFor(loginContextComboBox);

        // Zuletzt verwendeten Logincontext anzeigen, wenn vorhanden
        String lastLoginContextIdentifier = KIM.BASE_PREFS.get("last_login_context", "");

        // The same EIO string is passed to getIdentifier here and in RequestAction, so identifiers
        // compare consistently between preselection, lookup and saving.
        String eio = String.valueOf(evaClient.getEIO());
        for(String bsnr : bsnrList) {
            bsnrComboBox.addItem(bsnr);
        }

        // Vorwahl der Anfangs angezeigten BSNR: der letzten Auswahl oder der ersten BSNR der Liste
        String initialBsnr = prefs.get(bsnrNode, "");
        if(initialBsnr == null || initialBsnr.isEmpty()) {
            initialBsnr = bsnrList.get(0);
        }

        if(initialBsnr != null && !initialBsnr.isEmpty()) {
            // A non-editable JComboBox ignores setSelectedItem for a value that is not in its
            // list. A saved BSNR that no longer exists therefore leaves the first added BSNR
            // selected.
            bsnrComboBox.setSelectedItem(initialBsnr);

            // The context list is filled here because the item listener is registered only further
            // down. This initial selection therefore does not trigger a second fill.
            for (Integer loginContextId : loginContextMap.keySet()) {
                loginContextComboBox.addItem(loginContextMap.get(loginContextId));
            }
        }

        // Zuletzt verwendeten Logincontext vorauswaehlen
        for (int i = 0; i < loginContextComboBox.getItemCount(); i++) {
            if (loginContextComboBox.getItemAt(i) instanceof LoginContext) {
                LoginContext itLoginContext = loginContextComboBox.getItemAt(i);
                String itIdentifier;
                if (itLoginContext != null) {
                    itIdentifier = itLoginContext.getIdentifier(eio);
                    if ((itIdentifier != null) && itIdentifier.equals(lastLoginContextIdentifier)) {
                        loginContextComboBox.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }

        // Registered after the initial fill, so it reacts only to later changes. It runs for both
        // deselect and select events. Each run clears the list and refills it with every context
        // from loginContextMap; the BSNR only decides which entry gets selected.
        bsnrComboBox.addItemListener(e -> {
            // Beim Wechsel der BSNR die Logincontextliste neu initialisieren
            loginContextComboBox.removeAllItems();
            String selectedBsnr = (String) bsnrComboBox.getSelectedItem();
            if (selectedBsnr != null) {
                List<Integer> savedLoginContextIdList = savedLoginContextIdLists.get(selectedBsnr);

                for (Integer loginContextId : loginContextMap.keySet()) {
                    loginContextComboBox.addItem(loginContextMap.get(loginContextId));
                }

                // Beim Wechsel der BSNR ersten Logincontext aus der gespeicherten Liste auswaehlen
                if (savedLoginContextIdList != null && !savedLoginContextIdList.isEmpty()) {
                    // Selects the context of the first saved id for this BSNR. Without a saved
                    // list the first added context stays selected.
                    loginContextComboBox.setSelectedItem(loginContextMap.get(savedLoginContextIdList.get(0)));
                }
            }
        });

        /*
         * Eigener Renderer fuer die Anzeige der Logincontexte als HTML
         */
        loginContextComboBox.setRenderer(new CommonComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                // The super call first sets colours, font and default text for the cell. Only
                // LoginContext values get their text replaced by the HTML label below.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof LoginContext) {
                    LoginContext context = (LoginContext) value;
                    // Shows the user name in bold above client id and workplace id; &#160 keeps a
                    // space between the two cells.
                    String labelText = "<html><tr><td colspan=\"5\"><b>".concat(context.getUserName()).concat("</b></td></tr>")
                            .concat("<tr>").concat("<td>").concat(context.getMandantId()).concat("</td>")
                            .concat("<td>&#160 ").concat(context.getWorkplaceId()).concat("</td>")
                            .concat("</tr></html>");
                    setText(labelText);
                }
                return this;
            }
        });

        // Laenderauswahl
        for(String countryName : countryMap.keySet()) {
            // Land aus der Datenbank vorauswaehlen, falls vorhanden
            countryComboBox.addItem(countryName);

            // Compares the patient's country code with each country's code and selects the
            // matching name. Without a match, the first name added stays selected, because
            // JComboBox selects the first item added to an empty model.
            if(country != null) {
                if(countryMap.get(countryName).equals(country)) {
                    countryComboBox.setSelectedItem(countryName);
                }
            }
        }

        if(country == null) {
            // Without a patient country this default applies, but only if that name is among the
            // countries read; otherwise the first name stays selected.
            countryComboBox.setSelectedItem("Deutschland");
        }

        // Vorhandene Patientendaten aus der Datenbank eintragen
        if(family != null) {
            // Each field is only set when a value was read, so null never reaches setText or
            // setDate, and the defaults set above stay otherwise.
            familyTextField.setText(family);
        }
        if(given != null) {
            givenTextField.setText(given);
        }
        if(birthDate != null) {
            birthDateChooser.setDate(birthDate);
        }
        if(kassenname != null) {
            // Matches only if the patient's insurer text equals one of the insurer name keys
            // exactly. Otherwise the empty first entry remains selected.
            insuranceCompanyComboBox.setSelectedItem(kassenname);
        }
        if(streetName != null) {
            streetNameTextField.setText(streetName);
        }
        if(houseNumber != null) {
            houseNumberTextField.setText(houseNumber);
        }
        if(postalCode != null) {
            postalCodeTextField.setText(postalCode);
        }
        if(city != null) {
            cityTextField.setText(city);
        }
        if(kvid != null) {
            kvidTextField.setText(kvid);
        }

        // Layout
        JPanel formPanel = new JPanel(new MigLayout());
        // Each "wrap" ends a row, giving a two-column form of label and input in the order they
        // are added.
        formPanel.add(familyLabel);
        formPanel.add(familyTextField, "wrap");
        formPanel.add(givenLabel);
        formPanel.add(givenTextField, "wrap");
        formPanel.add(birthDateLabel);
        formPanel.add(birthDateChooser, "wrap");
        formPanel.add(treatmentDateLabel);
        formPanel.add(treatmentDateChooser, "wrap");
        formPanel.add(insuranceCompanyLabel);
        formPanel.add(insuranceCompanyComboBox, "wrap");
        formPanel.add(streetNameLabel);
        formPanel.add(streetNameTextField, "wrap");
        formPanel.add(houseNumberLabel);
        formPanel.add(houseNumberTextField, "wrap");
        formPanel.add(postalCodeLabel);
        formPanel.add(postalCodeTextField, "wrap");
        formPanel.add(cityLabel);
        formPanel.add(cityTextField, "wrap");
        formPanel.add(countryLabel);
        formPanel.add(countryComboBox, "wrap");
        formPanel.add(kvidLabel);
        formPanel.add(kvidTextField, "wrap");
        formPanel.add(bsnrLabel);
        formPanel.add(bsnrComboBox, "wrap");
        formPanel.add(loginContextLabel);
        formPanel.add(loginContextComboBox, "wrap");

        CancelAction cancelAction = new CancelAction();
        JButton cancelButton = new JButton(cancelAction);
        // A button's default input map only applies while that button has focus. Enter therefore
        // triggers whichever button is focused: cancel on one, request on the other.
        cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        cancelButton.getActionMap().put("ENTER", cancelAction);

        RequestAction requestAction = new RequestAction();
        JButton requestButton = new JButton(requestAction);
        requestButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        requestButton.getActionMap().put("ENTER", requestAction);

        // Erst dialog und buttonpanel
        getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Escape is bound at the root pane for the whole window and runs the same cancel action as
        // the button.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        getRootPane().getActionMap().put("ESC", cancelAction);

        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setAlignment(SwingConstants.RIGHT);
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(requestButton);
        buttonPanel.add(cancelButton);
        // dann dialog aufbauen
        add(formPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // Dialog anzeigen
        pack();
        setLocationRelativeTo(parent);
        setMinimumSize(new Dimension(this.getWidth(), this.getHeight()));
        // As a modal dialog this call returns only after dispose, triggered by cancel, closing the
        // window or a successful request.
        setVisible(true);
    }

    /**
     * Methode, die die Kassen-Stammdaten (K200) ausliest und eine Kassenauswahl zur Verfuegung stellt
     *
     * @param evaClient   Eine Instanz des EVA-Client
     * @param evaConnector Der EVA-Kopplungs-Connector
     * @param uci         Der ausgewählte UCI
     * @param logger      Logger
     * @return Eine Map aus Krankenkassennamen zu IK
     *
     * @throws RemoteException Diese Exception kann bei Remote Method Invocations geworfen werden
     * @throws MumpsExecuteException Bei Fehlermeldungen, die aus den MUMPS-Prozessen geworfen werden
     */
    public static TreeMap<String, String> readInsuranceCompanies(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, Logger logger) throws RemoteException, MumpsExecuteException {

        // Prefix of every error message this method produces, so the shown text names the step
        // that failed.
        String subtitle = "Abfrage der Kassenstammdaten";
        TreeMap<String, String> result = new TreeMap<>();

        String command = "W $$collectKassen^EEB()";
        // The command's output is expected to be "0>>>>" followed by a numeric id. The checks
        // below turn anything else into an "error" entry instead of throwing.
        String k200Id = evaConnector.executeCommand(uci, command);

        // Checks run in order: null, empty, shorter than five characters, wrong prefix,
        // non-numeric rest. Exactly one of them stores a message under "error"; otherwise the map
        // is filled with insurers.
        if(k200Id == null) {
            String message = subtitle + ": Das Ergebnis ist null";
            logger.log(Level.WARNING, message);
            result.put("error", message);
        } else if(k200Id.isEmpty()) {
            String message = subtitle + ": Das Ergebnis ist leer";
            logger.log(Level.WARNING, message);
            result.put("error", message);
        } else if(k200Id.length() < 5) {
            String message = subtitle + ": Das Ergebnis ist zu kurz: " + k200Id;
            logger.log(Level.WARNING, message);
            result.put("error", message);
        } else if(!k200Id.substring(0,5).equals("0>>>>")) {
            String message;
            // For a wrong prefix, the text after the first ">>" becomes the message. For example
            // "1>>msg>>x" splits into "1", "msg", "x" and reports "msg"; without any ">>" the
            // whole output is shown.
            String[] k200IdSplit = k200Id.split(">>");
            if (k200IdSplit.length > 1) {
                message = subtitle + ": Fehler: " + k200IdSplit[1];
            } else {
                message = subtitle + ": Fehler: " + k200Id;
            }
            logger.log(Level.WARNING, message);
            result.put("error", message);
        } else if(!k200Id.substring(5, k200Id.length()).matches("\\d+")) {
            String message = subtitle + ": Unerwartetes Ergebnis: " + k200Id.substring(5, k200Id.length());
            logger.log(Level.WARNING, message);
            result.put("error", message);
        } else {
            // "0>>>>4711" becomes "4711", which serves as the subscript for reading the K200
            // global below.
            k200Id = k200Id.substring(5, k200Id.length());

            // Alle IK aus der Tabelle lesen

            Globals prmGlobals = evaConnector.getGlobals(uci, "K200", 3, new String[]{k200Id});

            // Each child key is taken as an insurer name and its node value as the IK. Children
            // without a value, or with a null value, are skipped and never appear in the insurer
            // combo box.
            for(Map.Entry<String, GlobalMap> entry : prmGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                String name = entry.getKey();
                GlobalMap testVorhanden = prmGlobals.getGlobalMap().get(name);
                if((testVorhanden != null) && (testVorhanden.getValue() != null)) {
                    String ikKasse = testVorhanden.getValue().getValue();
                    if ((ikKasse != null)) {
                        result.put(name, ikKasse);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Methode, die die Laenderdaten (TAP, STAATEN) ausliest
     *
     * @param evaClient   Eine Instanz des EVA-Client
     * @param evaConnector Der EVA-Kopplungs-Connector
     * @param uci         Der ausgewählte UCI
     * @param logger      Logger
     * @return Eine Map aus Laendernamen zu Laendercode
     *
     * @throws RemoteException Diese Exception kann bei Remote Method Invocations geworfen werden
     * @throws MumpsExecuteException Bei Fehlermeldungen, die aus den MUMPS-Prozessen geworfen werden
     */
    public TreeMap<String, String> readCountries(EVAClientInterface evaClient, EVAConnector evaConnector, String uci, Logger logger) throws RemoteException, MumpsExecuteException {
        // Sorted by country name, so the combo box lists countries alphabetically.
        TreeMap<String, String> result = new TreeMap<>();

        Globals countryGlobals = evaConnector.getGlobals(uci, "TAP", 2, new String[]{"STAATEN"});

        // Each child of TAP("STAATEN") holds a value of the form "Name,Code"; for example
        // "Name,XY" adds Name mapped to XY. The child key itself is not stored. Values without a
        // comma are skipped, and if two children share a name, the later put overwrites the code.
        for(Map.Entry<String, GlobalMap> entry : countryGlobals.getGlobalMap().getGlobalMap().entrySet()) {
            String isoCode = entry.getKey();
            GlobalMap testVorhanden = countryGlobals.getGlobalMap().get(isoCode);
            if ((testVorhanden != null) && (testVorhanden.getValue() != null)) {
                String value = testVorhanden.getValue().getValue();
                String[] countryArray = value.split(",");
                if (countryArray != null && countryArray.length > 1) {
                    String countryName = countryArray[0];
                    String code = countryArray[1];
                    result.put(countryName, code);
                }
            }
        }
        return result;
    }

    /**
     * Abbruch des Dialogs
     */
    private class CancelAction extends AbstractAction {
        /**
         * Icon shared by the small and large icon keys, so it shows at either size the button
         * requests.
         */
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

        public CancelAction() {
            putValue(Action.NAME, "Abbrechen");
            // Alt+C triggers cancel through the button mnemonic.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(Action.SHORT_DESCRIPTION, "Abbrechen");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Closes without saving any preference; only a successful request stores the BSNR and
            // login context.
            EEBRequestDialog.this.dispose();
        }
    }

    /**
     * Hilfsmethode zum Pruefen der selektierten Versichertennummer
     *
     * Die Eingabe-KVNR ist in der Form 'A999999999'.
     *
     * @param kvid Die Kassenversichertennummer des aktuellen Patienten, wie im eGK gespeichert
     * @return  0: gueltige KVNR
     *         -1: kein String
     *         -2: ungueltiger String (nicht vom Format A999999999)
     *         -3: ungueltige Pruefsumme
     */

    private int validateKvid(String kvid) {
        // Rueckgabewert
        int returnValue;

        // Hilfsvariable
        int pruefsumme = 0;

        // Null gives -1. Otherwise the format check decides between -2 and the checksum test.
        if (kvid == null) {
            returnValue = -1;
        } else {
            // Requires exactly one uppercase letter followed by nine digits. The caller uppercases
            // the input first, so a lowercase leading letter still passes.
            if (!kvid.matches("[A-Z]\\d{9}")) {
                returnValue = -2;
            } else {
                String kvidNeu;
                // Buchstabe als zweistellige Zahl, mit Nullvorbelegung

                char letter = kvid.charAt(0);
                // Converts the letter to its alphabet position, since 'A' is 65: 'A' gives 1 and
                // 'Z' gives 26.
                int value = letter - 64;
                if (value < 10) {
                    kvidNeu = "0" + String.valueOf(value) + kvid.substring(1, kvid.length());
                } else {
                    kvidNeu = String.valueOf(value) + kvid.substring(1, kvid.length());
                }

                // Walks every digit except the last. Digits at even positions count once and those
                // at odd positions twice, and each product is reduced to its digit sum, so 2 times
                // 8 gives 16, which adds 7.
                for (int i = 0; i < kvidNeu.length() - 1; i++) {
                    if (i % 2 == 0) {
                        value = Integer.parseInt(kvidNeu.substring(i, i + 1));
                    } else {
                        value = 2 * Integer.parseInt(kvidNeu.substring(i, i + 1));
                    }
                    int quersumme = (value / 10) + (value % 10);
                    pruefsumme = pruefsumme + quersumme;
                }
                // The last character minus 48 is its digit value. Trace for "01123456780": the
                // contributions 0, 2, 1, 4, 3, 8, 5, 3, 7, 7 sum to 40, and 40 mod 10 equals the
                // final 0, so the result is 0. "A123456789" gives -3.
                if (((pruefsumme % 10)) == (kvidNeu.charAt(kvidNeu.length() - 1) - 48)) {
                    returnValue = 0;
                } else {
                    returnValue = -3;
                }
            }
        }
        return returnValue;
    }

    /**
     * Maskiert Anfuehrungszeichen fuer die Verwendung in einem MUMPS-Stringliteral
     */
    private static String mumpsString(String value) {
        // Doubling each quote keeps it as one literal quote inside a quoted MUMPS string: a"b
        // becomes a""b, so a typed quote cannot end the literal early.
        return value.replace("\"", "\"\"");
    }

    /**
     * Abfrage KIM-Adresse bei Verzeichnisdienst
     */
    private String searchKimAddress(String ikKasse) {
        // Runs the directory search off the event thread while the progress dialog below is shown.
        // The result string is handed back through the RESULT property change in done.
        SwingWorker<String, Void> kimAddressWorker = new SwingWorker<String, Void>() {

            @Override
            protected String doInBackground() throws Exception {

                // Suche KIM-Adresse im Verzeichnisdienst
                String kimAddress = null;

                // Global zur Zwischenspeicherung eines Ergebnisses belegen
                String cmd = "W $$GETID^UTIL2()";
                // The returned value serves as a subscript under ^K200 for this one search. The
                // same subscript is used to read the found address and is then killed.
                String k200RandomSubscript = evaConnector.executeCommand(uci, cmd);
                if ((k200RandomSubscript == null) || k200RandomSubscript.isEmpty()) {
                    // The "ERROR&&" prefix is how RequestAction recognises a failure. It strips
                    // these seven characters before showing the rest as the message.
                    return "ERROR&&KIM-Adress-Suche: Keine freien Resourcen";
                } else {
                    // Suche der KIM-Adresse der Kasse
                    cmd = "W $$searchKimMail^EEBRequest(\"" + ikKasse + "\",\"" + k200RandomSubscript + "\")";
                    // IK and subscript are passed as quoted arguments. A result without the
                    // "0>>>>" prefix is only logged, and the address is read from the global
                    // regardless.
                    String result = evaConnector.executeCommand(uci, cmd);
                    if (result == null) {
                        logger.log(Level.INFO, "Ergebnis der VZD-Suche ist null");
                    } else if (result.isEmpty()) {
                        logger.log(Level.INFO, "Ergebnis der VZD-Suche ist leer");
                    } else {
                        if (!result.startsWith("0>>>>")) {
                            logger.log(Level.INFO, "Ergebnis der VZD-Suche: " + result);
                        }
                    }

                    // Ermittle KIM-Adresse
                    cmd = "W $G(^K200(\"" + k200RandomSubscript + "\",\"mail\"))";
                    // $G yields the value of ^K200(subscript,"mail"), or an empty string when that
                    // node is undefined. A search without a hit therefore returns an empty
                    // address, which the caller retries once.
                    kimAddress = evaConnector.executeCommand(uci, cmd);

                    // Freigeben Global
                    evaConnector.killGlobal(uci, "^K200", new String[]{k200RandomSubscript});
                }
                return kimAddress;
            }

            @Override
            protected void done() {
                String retVal = null;
                try {
                    // get rethrows any exception from doInBackground wrapped in an
                    // ExecutionException, which the second catch logs.
                    retVal = get();
                } catch(InterruptedException | CancellationException e) {
                    // interrupt
                    logger.log(Level.INFO, "Abbruch");
                    return;
                } catch(ExecutionException e) {
                    // Fehler in der aufgerufenen Funktion
                    logger.log(Level.WARNING, "Fehler", e);
                    return;
                } finally {
                    // Placed in finally so the RESULT event fires on every path, even after the
                    // return in a catch block. After a cancellation or failure it carries null.
                    firePropertyChange("RESULT", null, retVal);
                }   // finally
            }   // done
        };  //execute command swingworker
        // Anzeigen des Ladedialogs
        ProgressDialog ldapSearchDialog = new ProgressDialog(evaClient, kimAddressWorker, evaClient.getMainFrame(), null, true, null, true, "KIM", "Elektronische Ersatzbescheinigung", "Die KIM-Adresse wird im Verzeichnisdienst gesucht ...");

        // The object returned by the progress dialog is cast to String. The caller handles null,
        // blank and "ERROR&&" results separately.
        return (String)ldapSearchDialog.showDialog();
    }

    /**
     * Anfrage einer elektronischen Ersatzbescheinigung absenden
     */
    private class RequestAction extends AbstractAction {
        /**
         * Icon shared by the small and large icon keys, as for the cancel action.
         */
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

        public RequestAction() {
            putValue(Action.NAME, "Anfrage stellen");
            // Alt+S triggers the request through the button mnemonic.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(Action.SHORT_DESCRIPTION, "Anfrage stellen");
            putValue(SMALL_ICON, icon);
            putValue(LARGE_ICON_KEY, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Initialisierungen
            String selectedLoginContextId = null;

            // Betriebsstaettennummer aus der Combobox lesen
            String bsnr = (String) bsnrComboBox.getSelectedItem();
            // Checks run in order: BSNR, login context, treatment date, names, birth date,
            // insurer, KVNR, address. The first failure shows a message and returns, leaving the
            // dialog open with all input intact.
            if(bsnr == null) {
                String message = "Es wurde keine BSNR eingegeben.";
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                return;
            }

            // Must match the string used for preselection in showDialog, or identifiers would not
            // compare equal.
            String eio = String.valueOf(evaClient.getEIO());

            // LoginContext auswaehlen
            LoginContext selectedLoginContext = (LoginContext) loginContextComboBox.getSelectedItem();
            // A context that has no identifier for this EIO counts as no selection.
            if(selectedLoginContext == null || selectedLoginContext.getIdentifier(eio) == null) {
                String message = "Es wurde keine KIM-Aufrufkontext eingegeben.";
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                return;
            }

            // Finds the map key of the selected context by comparing identifiers. There is no
            // break, so if several contexts share an identifier, the highest id wins, because a
            // TreeMap iterates its keys in ascending order.
            for(Integer loginContextId : loginContextMap.keySet()) {
                LoginContext loginContext = loginContextMap.get(loginContextId);
                if(loginContext != null) {
                    if(selectedLoginContext.getIdentifier(eio).equals(loginContext.getIdentifier(eio))) {
                        selectedLoginContextId = String.valueOf(loginContextId);
                    }
                }
            }

            // Reached when the selected identifier matches no entry in loginContextMap.
            if(selectedLoginContextId == null) {
                String message = "Aus der Auswahl konnte kein KIM-Aufrufkontext bestimmt werden.";
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                return;
            }

            // Leistungsdatum
            Calendar treatmentDate = treatmentDateChooser.getCalendar();
            String treatmentDateString;

            if(treatmentDate == null) {
                String message = "Es wurde kein Leistungsdatum ausgewählt.";
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                return;
            } else {
                // Formats as year-month-day with zero padding. Calendar.MONTH counts from zero, so
                // month index 2 and day 5 give "-03-05".
                treatmentDateString = String.valueOf(treatmentDate.get(Calendar.YEAR)) + "-" +
                        String.format("%02d", (treatmentDate.get(Calendar.MONTH) + 1)) + "-" +
                        String.format("%02d", treatmentDate.get(Calendar.DATE));
            }

            // Nachname
            String family;

            // Nachname nehmen
            family = familyTextField.getText();
            if(family == null || family.isEmpty()) {
                String message = "Es wurde kein Nachname angegeben.";
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                return;
            }

            // Vorname nehmen
            String given = givenTextField.getText();
            if(given == null || given.isEmpty()) {
                String message = "Es wurde kein Vorname angegeben.";
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                return;
            }

            // Geburtsdatum nehmen

            Calendar birthDate = birthDateChooser.getCalendar();
            String birthDateString;

            if(birthDate == null) {
                String message = "Es wurde kein Geburtsdatum ausgewählt.";
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                return;
            } else {
                // Same year-month-day format as the treatment date: month index plus one, each
                // part padded to two digits.
                birthDateString = String.valueOf(birthDate.get(Calendar.YEAR)) + "-" +
                                    String.format("%02d", (birthDate.get(Calendar.MONTH) + 1)) + "-" +
                                    String.format("%02d", birthDate.get(Calendar.DATE));
            }

            // Kassenname in IK umwandeln

            String insuranceCompanyName = (String) insuranceCompanyComboBox.getSelectedItem();
            // Null only when nothing is selected. The empty first entry passes here and is caught
            // by the IK lookup below.
            if(insuranceCompanyName == null) {
                String message = "Es wurde keine Krankenkasse angegeben.";
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                return;
            }
            String ikKasse = insuranceCompanyMap.get(insuranceCompanyName);
            // The empty first entry, or any name missing from the map, has no IK and ends the
            // request here.
            if(ikKasse == null) {
                String message = "Das IK der ausgewählten Kasse wurde nicht gefunden.";
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                return;
            }
            // The IK must be exactly nine digits. It is placed in both the KIM search command and
            // the createRequest command.
            if(!ikKasse.matches("\\d{9}")) {
                String message = "Das IK der ausgewählten Kasse ist ungültig: " + ikKasse;
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                return;
            }

            // Address fields are trimmed, so fields containing only spaces count as empty in the
            // completeness check below.
            String streetName = streetNameTextField.getText().trim();
            String houseNumber = houseNumberTextField.getText().trim();
            String postalCode = postalCodeTextField.getText().trim();
            String city = cityTextField.getText().trim();

            String countryName = (String) countryComboBox.getSelectedItem();
            // Without a selection the name becomes "", which maps to no code. The country then
            // falls back to "" and counts as missing for the address check.
            if(countryName == null) {
                countryName = "";
            }
            String country = countryMap.get(countryName);
            if(country == null) {
                country = "";
            }

            // Trimmed and uppercased before validation, so "a123456780" is checked and sent as
            // "A123456780".
            String kvid = kvidTextField.getText().trim();
            if(kvid == null) {
                kvid = "";
            }
            kvid = kvid.toUpperCase();

            // Hier nun die KVID anhand ihrer Pruefziffer testen
            if(!kvid.isEmpty()) {
                // Only a non-empty KVNR is validated. Each non-zero code shows its own message and
                // stops the request.
                int kvidCheck = validateKvid(kvid);
                if (kvidCheck == -1) {
                    OkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", "<html>Es wurde keine Versichertennummer übergeben.</html>");
                    return;
                } else if (kvidCheck == -2) {
                    OkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", "<html>Eine elektronische Ersatzbescheinigung kann nur angefordert werden<br>für Versichertennummern im eGK-Format (1 Großbuchstabe gefolgt von 9 Ziffern)<br>Die angegebene Versichertennummer " + kvid + " hat nicht diese Form.</html>");
                    return;
                } else if (kvidCheck == -3) {
                    OkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", "<html>Die angegebene Versichertennummer " + kvid + " ist nicht gültig.</html>");
                    return;
                } else if (kvidCheck != 0) {
                    OkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", "<html>DFie Prüfung der angegebenen Versichertennummer " + kvid + " liefert den Fehler " + kvidCheck + "</html>");
                    return;
                }
            }
            // Without a KVNR, all five address parts must be present. Otherwise the user is asked,
            // and only an answer of "2" from the dialog lets the request continue.
            if(kvid.isEmpty() && (streetName.isEmpty() || houseNumber.isEmpty() || postalCode.isEmpty() || city.isEmpty() || country.isEmpty())) {
                String message = "Es ist weder eine Versichertennummer noch eine Adresse des Versicherten angegeben";
                String choice = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "KIM", "Elektronische Ersatzbescheinigung", "<html>" + message + "<br>Einige Kassen stellen in solchen Fällen keine elektronischen Ersatzbescheinigungen aus.<br>Wollen Sie die Anfrage dennoch versuchen?", "1", true, "");
                if(!"2".equals(choice)) {
                    return;
                }
            }

            // A null result ends the request. A blank result repeats the search once, and a second
            // null or blank result ends it with its own message.
            String kimAddress = searchKimAddress(ikKasse);
            if(kimAddress == null) {
                String message = "Bei der Suche im Verzeichnisdienst wurde kein Ergebnis erhalten";
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                return;
            } else if(kimAddress.trim().isEmpty()) {
                kimAddress = searchKimAddress(ikKasse);
                if(kimAddress == null) {
                    String message = "Bei der Suche im Verzeichnisdienst wurde kein Ergebnis erhalten";
                    logger.log(Level.WARNING, message);
                    OkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                    return;
                } else if(kimAddress.trim().isEmpty()) {
                    String message = "Bei der Suche im Verzeichnisdienst wurde ein leeres Ergebnis erhalten";
                    logger.log(Level.WARNING, message);
                    OkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                    return;
                }
            }

            // "ERROR&&" is seven characters long, so substring(7) leaves only the worker's
            // message, such as "KIM-Adress-Suche: Keine freien Resourcen".
            if(kimAddress.startsWith("ERROR&&")) {
                String message = "Fehler bei der Suche im Verzeichnisdienst: " + kimAddress.substring(7, kimAddress.length());
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainFrame(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
                return;
            }

            // Gesammelte Daten an die Erstellung der Anfrage in EVA uebergeben
            String command = "W $$createRequest^EEBRequest(\""
                    + bsnr + "\",\"" + selectedLoginContextId
                    + "\",\"" + evaClient.getDokumentationsKuerzel()
                    + "\",\"" + mumpsString(family)
                    + "\",\"" + mumpsString(given)
                    + "\",\"" + birthDateString
                    + "\",\"" + mumpsString(streetName)
                    + "\",\"" + mumpsString(houseNumber)
                    + "\",\"" + mumpsString(postalCode)
                    + "\",\"" + mumpsString(city)
                    + "\",\"" + country
                    + "\",\"" + mumpsString(kvid)
                    + "\",\"" + ikKasse
                    + "\",\"" + treatmentDateString
                    + "\",\"" + kimAddress
                    + "\",\"" + evaPatientId + "\")";

            // Runs the request off the event thread behind the progress dialog. done publishes the
            // output as RESULT, or null after a cancellation or failure.
            SwingWorker<String, Void> creationWorker = new SwingWorker<String, Void>() {

                @Override
                protected String doInBackground() throws Exception {
                    return evaConnector.executeCommand(uci, command);
                }

                @Override
                protected void done() {
                    String retVal = null;
                    try {
                        retVal = this.get();
                    } catch(InterruptedException | CancellationException e) {
                        // interrupt
                        logger.log(Level.INFO, "Abbruch");
                        return;
                    } catch(ExecutionException e) {
                        // Fehler in der aufgerufenen Funktion
                        logger.log(Level.WARNING, "Fehler", e);
                        return;
                    } finally {
                        firePropertyChange("RESULT", null, retVal);
                    }   // finally
                }   // done
            };  //creation command swingworker

            // Anzeigen des Ladedialogs
            ProgressDialog creationDialog = new ProgressDialog(evaClient, creationWorker, evaClient.getMainFrame(), null, true, null, true, "KIM", "Elektronische Ersatzbescheinigung", "Die eEB-Anfrage wird erstellt ...");

            // The value returned by the progress dialog is the command output. The checks below
            // treat null and empty the same way.
            String result = (String) creationDialog.showDialog();

            // Only output starting with "0>>>>" counts as success. Any other non-empty output is
            // shown unchanged as the error message, and the dialog stays open.
            if (result == null || result.isEmpty()) {
                String message = "Das Ergebnis ist null oder leer";
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
            } else if(result.length() < 5) {
                String message = "Das Ergebnis ist zu kurz: " + result.length();
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
            } else if (!result.substring(0, 5).equals("0>>>>")) {
                String message = result;
                logger.log(Level.WARNING, message);
                OkDialog.getInstance(evaClient).showDialog(evaClient.getMainPanel(), null, 2, "KIM", "Elektronische Ersatzbescheinigung", message);
            } else {
                // Speichere zuletzt gewaehlte BSNR
                if(bsnr != null) {
                    // Saved under bsnrNode only after success. The next showDialog for this uci
                    // preselects this BSNR.
                    prefs.put(bsnrNode, bsnr);
                }
                // Speichere zuletzt gewaehlten Login-Kontext
                if(selectedLoginContext != null && selectedLoginContext.getIdentifier(eio) != null) {
                    // This identifier is what showDialog compares with each context when
                    // preselecting the login context next time.
                    KIM.BASE_PREFS.put("last_login_context", selectedLoginContext.getIdentifier(eio));
                }
                // Erfolg. Dialog verlassen.
                EEBRequestDialog.this.dispose();
            }
        }
    }
}
