/*
 * Builds and rebuilds the navigation column of the emergency-data and medication-plan module, and
 * routes its button clicks to card operations, repositories and pages. The main menu groups card
 * read, delete, create and show buttons into collapsible sections chosen by the two license flags;
 * those buttons call the CardCommunicator singleton or hand a freshly built panel to MainPanel.
 * The four record views (emergency data, eMP data, personal consents, eMP consent) parse the
 * stored XML, build a DataTransferObject tree registered with XMLService, create the detail forms
 * on its nodes, and wire one Action per form button. Each build fills its panes first, then clears
 * the column, adds the logo, validates the forms, clicks the first form button, and only then adds
 * the panes. The panes list, the buttons list, the form fields and currentForm are shared between
 * these builds, the validation methods and the inner listener classes.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.pane.event.CollapsiblePaneListener;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.notfall.rework.communication.CardCommunicator;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.ManualDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.dialogs.legacy.PatientAgreementMPDialog;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.sidebarlisteners.RegularFocusListener;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.sidebarlisteners.SidebarButtonChangeListener;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata.AllergiesForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata.CarerForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata.CommunicationDisorderForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata.DiagnosesForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata.EmergencyContactForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata.ImplantsForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata.MedicationForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata.OtherInformationForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata.PatientDataForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.emergencydata.PregnancyForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.mediplanconsent.MediPlanBaseDataForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.mediplanconsent.MediPlanConsentLastWriteDateService;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.mediplandata.PatientDataMPForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.personalconsent.BaseDataForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.personalconsent.PersonalConsentLastWriteDateService;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.personalconsent.PersonalConsentsForm;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.EmergencyDataSelectionPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.MediPlanConsentSelectionPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.MediPlanDataSelectionPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.PersonalConsentSelectionPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.ProfileMPPanel;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.selectionforms.ProfilePanel;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAClient.module.notfall.rework.persistence.EmergencyDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanConsentRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.MediPlanDataRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.PersonalConsentRepository;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.NodeService;
import de.dalredor.EVAClient.module.notfall.rework.persistence.service.XMLService;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.DateUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The whole content is discarded and rebuilt by each show method, so the column holds either the
 * main menu or exactly one record view at a time; the form and button fields keep whatever the
 * last matching build assigned.
 */
public class Sidebar extends CollapsiblePanes {

    //hier werden die Seitenleisten-Buttons gesammelt, um später deren ChangeListener zurücksetzen zu können
    private final ArrayList<JideButton> sidebarButtons = new ArrayList<>();

    //Anklappfenster in denen die Buttons positioniert werden
    private ArrayList<CollapsiblePane> collapsiblePanes = new ArrayList<>();

    //Bei sehr großen Schriftarten können nur Teile der Seitenleiste des Moduls angezeigt werden,
    //entsprechend muss auf Anklappfenster verzichtet werden
    private boolean hugeFontSizeFactor = false;

    /**
     * Every page switch goes through this panel's delegateRenderPanel or
     * delegateSwitchCancelButtonAction; the sidebar never places a form in the centre area itself.
     */
    private final MainPanel mainPanel;
    /**
     * Source of the font size factor, the patient ID, the UCI and the connector used for the
     * database commands below; it is also handed to every form, panel and dialog built here.
     */
    private final EVAClientInterface evaClient;

    //Formulare, die in der gesamten Sitzung persistiert werden sollen, um so den Seiten ein
    //konsistentes Aussehen zu verleihen bei gleichzeitiger ständiger Validierung
    //bzw. Plausibilisierung der Daten
    //Sie nutzen die Daten, die im Objekt-Baum vorhanden sind
    private Form patientDataForm;
    /**
     * Each form stays null until showEmergencyData creates it, which is why
     * revalidateEmergencyDataFormFields null-checks every one; a later showEmergencyData call
     * replaces all of them with new instances built on a new node tree.
     */
    private Form carerForm;
    private Form emergencyContactForm;
    private Form allergiesForm;
    private Form diagnosesForm;
    private Form pregnancyForm;
    private Form implantsForm;
    private Form communicationDisorderForm;
    private Form otherInformationForm;
    /**
     * Declared as Form but only ever assigned a MedicationForm, which the casts in
     * revalidateEmergencyDataFormFields depend on.
     */
    private Form medicationForm;
    /**
     * Assigned only in showMediPlanData and shown by PatientDataMPAction;
     * revalidateMediPlanDataFormFields skips it while it is still null.
     */
    private Form patientDataMPForm;

    /**
     * Both consent forms are created together in showPersonalConsentData over one shared node
     * list; revalidatePersonalConsentFormFields uses them without a null check, so it may only run
     * after that method has built them.
     */
    private Form personalConsentBaseDataForm;
    private Form personalConsentDataForm;

    /**
     * Assigned in showMediPlanConsentData; revalidateMediPlanConsentFormFields dereferences it
     * directly and therefore needs that method to have run first.
     */
    private Form mediPlanConsentBaseDataForm;

    //Gibt an, ob ein bereits vorhandener Maskensatz mit neuem Inhalt versehen werden soll
    //oder ob keine Daten vorhanden sind
    private boolean newRecord;

    //Hier werden die relevanten Sidebar-Buttons persistiert
    private JideButton getEmergencyDataFromCardButton;
    /**
     * These point at the buttons of the most recently built main menu. The showXxxSelection
     * methods work by clicking the stored button, so they throw if showInitialSidebarContent has
     * never run; buttons of a section that was not added for lack of a license are still assigned
     * here.
     */
    private JideButton getPersonalConsentsFromCardButton;
    private JideButton getMediPlanDataFromCardButton;
    private JideButton getMediPlanDataVFromCardButton;
    private JideButton getMediPlanConsentDataFromCardButton;
    private JideButton emergencyDataShowButton;
    private JideButton personalConsentsShowButton;
    private JideButton mediPlanDataShowButton;
    /**
     * Stays null unless hasLizenzNFDM was true when the main menu was built; revokeConsentMPButton
     * likewise depends on hasLizenzEMP.
     */
    private JideButton revokeConsentNFDMButton;
    private JideButton revokeConsentMPButton;
    private JideButton mediPlanConsentsShowButton;

    //Kennungen der einzelnen Formularseiten
    public final static int PATIENT_DATA_FORM = 1;
    /**
     * These identifiers are compared with currentForm so that each form learns whether it is the
     * one on screen; the sequence jumps from 11 to 13, and PATIENT_DATA_MP_FORM is the value the
     * eMP data view uses.
     */
    public final static int CARER_FORM = 2;
    public final static int EMERGENCY_CONTACT_FORM = 3;
    public final static int ALLERGIES_FORM = 4;
    public final static int DIAGNOSES_FORM = 5;
    public final static int PREGNANCY_FORM = 6;
    public final static int IMPLANTS_FORM = 7;
    public final static int COMMUNICATION_DISORDER_FORM = 8;
    public final static int MEDICATION_FORM = 9;
    public final static int OTHER_INFORMATION_FORM = 10;
    public final static int MEDICATIONPLAN_FORM = 11;
    public final static int PATIENT_DATA_MP_FORM = 13;
    //Speichert die aktuell ausgewählte Seite
    private int currentForm = PATIENT_DATA_FORM;

    /**
     * Compared with "eMP" in init to choose the opening section and with "Notfalldatenmanagement"
     * in getRevokeConsentButton, and passed to dialogs and log entries; init calls equals on it,
     * so it must not be null.
     */
    private final String plugin;

    /**
     * Together with hasLizenzEMP this decides which sections of the main menu are added to the
     * column and how their numbers are counted.
     */
    boolean hasLizenzNFDM = false;
    boolean hasLizenzEMP = false;
    
    /**
     * Baut eine Seitenleiste zusammen.
     *
     * @param mainPanel Master-Panel, in welches - je nach ausgewähltem Button - andere Panels geladen werden
     * @param evaClient Objekt d. EVA-Clients
     */
    public Sidebar(MainPanel mainPanel, EVAClientInterface evaClient, String plugin, boolean hasLizenzNFDM, boolean hasLizenzEMP) {
        // init runs last because showInitialSidebarContent reads the license flags,
        // hugeFontSizeFactor, plugin, mainPanel and evaClient; calling it before these assignments
        // would build a menu with both licenses off and fail on the null plugin.
        this.mainPanel = mainPanel;
        this.evaClient = evaClient;
        this.hasLizenzEMP = hasLizenzEMP;
        this.hasLizenzNFDM = hasLizenzNFDM;
        setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
        // The threshold is strictly above 1.5: a factor of 1.5 keeps the normal layout, while 1.6
        // switches to accordion mode, where extra panes start collapsed and opening one pane
        // closes the others.
        this.hugeFontSizeFactor = evaClient.getFontSizeFactor() > 1.5;
        this.plugin = plugin;
        init();
    }

    /**
     * Zeichnet die Seitenleiste neu.
     */
    private void init() {
        // Any plugin value other than exactly "eMP" opens the emergency-data section; Module.DPE
        // is never chosen on this path.
        showInitialSidebarContent(this.plugin.equals("eMP") ? Module.EMP : Module.NFDM);
    }

    /**
     * Holds the identifier set by the last emergency-data or eMP-data action; the two consent
     * views and their actions never change it.
     */
    public int getCurrentForm() {
        return currentForm;
    }

    /**
     * Lädt die Seitenleite neu, bei diesem Aufruf mit dem Hauptmenü innerhalb der Seitenleiste.
     */
    public void showInitialSidebarContent(Module module) {
        // Worked numbering with both licenses: emergency data 1, counter becomes 2 for personal
        // consents, 3 after those are added for eMP, 4 for the eMP consent and Sonstiges. With
        // only the eMP license: emergency and personal consents both get 1 but are not added, eMP
        // gets 1, and the consent pane and Sonstiges get 2.
        int counter_sidebar = 1;

        //entsprechende Positionen der Anklappfenster ermöglichen
        this.collapsiblePanes = new ArrayList<>();

        // The panes list was just replaced above because SidebarCollapsiblePaneListener reads the
        // field when an event fires, so listeners on panes of an earlier view work on this new
        // list; removeAll before addLogo keeps the logo as the first child.
        this.removeAll();
        this.addLogo();

        // Registration is repeated on every main-menu build so the singleton always holds this
        // sidebar and the current main panel.
        final CardCommunicator cardCommunicator = CardCommunicator.getInstance();
        //Verweis auf GUI eintragen
        cardCommunicator.registerUiContext(mainPanel);
        cardCommunicator.registerSidebar(this);

        // The number is underlined in the HTML title and repeated in brackets in the tooltip,
        // which shows the same text as plain words.
        CollapsiblePane emergencyDataPane = createOuterCollapsiblePane("<html><u>" + counter_sidebar + "</u> Verwaltung der Notfalldaten</html>");
        emergencyDataPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
        (emergencyDataPane).setToolTipText("(" + counter_sidebar + ") Verwaltung der Notfalldaten");

        // The read runs first, then the button is repainted, then the selection page opens, so
        // that page is built after readEmergencyData has returned.
        this.getEmergencyDataFromCardButton = this.createButton("Hole Notfalldaten von eGK", emergencyDataPane);

        this.getEmergencyDataFromCardButton.addActionListener((e) -> {
            // Passes false, where the emergency-access button below passes true for the same call.
            cardCommunicator.readEmergencyData(false);

            //Sichert das Neuzeichnen des Buttons in der Seitenleiste, um den geänderten Beschriftungstext sichtbar zu machen
            this.getEmergencyDataFromCardButton.repaint();

            this.showEmergencyDataSelection();
        });

        final JideButton btEmergencyAccess = this.createButton("Notfallzugriff auf eGK", emergencyDataPane);

        // Only triggers the read; unlike the regular read button it neither repaints nor opens the
        // selection page.
        btEmergencyAccess.addActionListener((e) -> cardCommunicator.readEmergencyData(true));

        this.emergencyDataShowButton = this.createButton("Zeige Notfalldaten", emergencyDataPane);

        this.emergencyDataShowButton.addActionListener((e) -> {
            // A new selection panel is built on every click; none is cached between clicks.
            EmergencyDataSelectionPanel emergencyDataSelectionPanel = new EmergencyDataSelectionPanel(evaClient, this, this.emergencyDataShowButton);
            this.mainPanel.delegateRenderPanel(emergencyDataSelectionPanel, this.emergencyDataShowButton);
        });

        JideButton btCreateNFD = this.createButton("Erstelle Notfalldaten", emergencyDataPane);

        btCreateNFD.addActionListener((e) -> {
            // The create flag is set before ProfilePanel is constructed, so the panel's
            // constructor already sees it set.
            EmergencyDataRepository.getInstance().setCreate(true);
            ProfilePanel profilePanel = new ProfilePanel(evaClient, this, true);
            mainPanel.delegateRenderPanel(profilePanel, btCreateNFD);
        });

        JideButton btDeleteNFD = this.createButton("Lösche Notfalldaten von eGK", emergencyDataPane);

        // All four delete buttons only forward to CardCommunicator; no page is shown from here
        // afterwards.
        btDeleteNFD.addActionListener((e) -> cardCommunicator.deleteEmergencyData());

        //Nummerierung der Bereiche abhängig von der Lizenz
        if(hasLizenzNFDM) {
            counter_sidebar++;
        }

        CollapsiblePane personalConsentPane = createOuterCollapsiblePane("<html><u>" + counter_sidebar + "</u> Verwaltung der persönlichen Erklärungen</html>");
        personalConsentPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
        (personalConsentPane).setToolTipText("(" + counter_sidebar + ") Verwaltung der persönlichen Erklärungen");

        this.getPersonalConsentsFromCardButton = this.createButton("Hole persönliche Erklärungen von eGK", personalConsentPane);

        this.getPersonalConsentsFromCardButton.addActionListener((e) -> {
            // Same read-repaint-show order as the emergency-data button, with false again marking
            // the regular read.
            cardCommunicator.readPersonalConsentData(false);

            //Sichert das Neuzeichnen des Buttons in der Seitenleiste, um den geänderten Beschriftungstext sichtbar zu machen
            this.getPersonalConsentsFromCardButton.repaint();

            this.showPersonalConsentSelection();
        });

        final JideButton btEmergencyAccessEGK = this.createButton("Notfallzugriff auf eGK", personalConsentPane);

        btEmergencyAccessEGK.addActionListener((e) -> cardCommunicator.readPersonalConsentData(true));

        this.personalConsentsShowButton = this.createButton("Zeige persönliche Erklärungen", personalConsentPane);

        this.personalConsentsShowButton.addActionListener((e) -> {
            PersonalConsentSelectionPanel personalConsentSelectionPanel = new PersonalConsentSelectionPanel(evaClient, this, this.personalConsentsShowButton);
            mainPanel.delegateRenderPanel(personalConsentSelectionPanel, this.personalConsentsShowButton);
        });

        final JideButton btCreateDPE = this.createButton("Erstelle persönliche Erklärungen", personalConsentPane);

        // Creating personal consents opens the record view directly with no stored XML, so its
        // forms get a null document and the last-edit label reads "Unbekannt oder Datensatz ist
        // neu".
        btCreateDPE.addActionListener((e) -> {
            //Löscht ggf. alte Formularmodelle, damit diese durch neue Inhalte ersetzt werden
            PersonalConsentLastWriteDateService.clearFormModels();

            PersonalConsentRepository.getInstance().setCreate(true);
            showPersonalConsentData(null);
        });

        JideButton btDeleteDPEfromEGK = this.createButton("Lösche persönliche Erklärungen von eGK", personalConsentPane);

        btDeleteDPEfromEGK.addActionListener((e) -> cardCommunicator.deletePersonalConsentData());

        // Both panes and their buttons are built regardless of the license; only here are they
        // added to the column and to the panes list, so without the license they never show and
        // never take part in collapsing.
        if (this.hasLizenzNFDM) {
            //Übersichten der einzelnen Bereiche dem Gesamt-Vektor hinzufügen, damit sie bei Klick auf den jeweiligen Bereich übergangsweise klappen
            collapsiblePanes.add(emergencyDataPane);

            collapsiblePanes.add(personalConsentPane);

            this.add(emergencyDataPane);
            this.add(Box.createRigidArea(new ResponsiveDimension(0, 10)));

            this.add(personalConsentPane);
            this.add(Box.createRigidArea(new ResponsiveDimension(0, 10)));
            // This second increment gives the eMP section the next free number after the two
            // emergency-data sections.
            counter_sidebar++;
        }

        CollapsiblePane mediPlanDataPane = createOuterCollapsiblePane("<html><u>" + counter_sidebar + "</u> Verwaltung der eMP</html>");
        mediPlanDataPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
        (mediPlanDataPane).setToolTipText("(" + counter_sidebar + ") Verwaltung der eMP");

        this.getMediPlanDataFromCardButton = this.createButton("Hole eMP von eGK", mediPlanDataPane);

        this.getMediPlanDataFromCardButton.addActionListener((e) -> {
            // readMediPlanData gets true here and false for the representative button below; both
            // then repaint and open the eMP selection page.
            cardCommunicator.readMediPlanData(true);
            
            //Sichert das Neuzeichnen des Buttons in der Seitenleiste, um den geänderten Beschriftungstext sichtbar zu machen
            this.getMediPlanDataFromCardButton.repaint();
            
            this.showMediPlanDataSelection();
        });

        this.getMediPlanDataVFromCardButton = this.createButton("Hole eMP von eGK (Vertreter)", mediPlanDataPane);

        this.getMediPlanDataVFromCardButton.addActionListener((e) -> {
            cardCommunicator.readMediPlanData(false);

            //Sichert das Neuzeichnen des Buttons in der Seitenleiste, um den geänderten Beschriftungstext sichtbar zu machen
            this.getMediPlanDataVFromCardButton.repaint();

            this.showMediPlanDataSelection();
        });

        this.mediPlanDataShowButton = this.createButton("Zeige eMP", mediPlanDataPane);

        this.mediPlanDataShowButton.addActionListener((e) -> {
            MediPlanDataSelectionPanel mediPlanDataSelectionPanel = new MediPlanDataSelectionPanel(evaClient, this, this.mediPlanDataShowButton);
            mainPanel.delegateRenderPanel(mediPlanDataSelectionPanel, this.mediPlanDataShowButton);
        });

        JideButton btCreateMP = this.createButton("Erstelle eMP", mediPlanDataPane);

        // The cheaper check runs first: only when a medication plan exists is checkAgreement
        // called, which may open a dialog; the create flag, cancel action and profile page follow
        // only when agreement is confirmed.
        btCreateMP.addActionListener((e) -> {
            //Prüfen, ob der Patient einen Medikationsplan hat und ob eine Einwilligung vorliegt
            if( this.mediplanExist() ){
                boolean agreed = this.checkAgreement();
                if(agreed){
                    MediPlanDataRepository.getInstance().setCreate(true);
                    // The cancel action is switched before the ProfileMPPanel is rendered so the
                    // page is shown with the eMP cancel behaviour already in place.
                    this.switchCancelButtonAction(CenterPanel.CANCEL_MEDIPLANDATAFORMS_ACTION);
                    ProfileMPPanel profilePanel = new ProfileMPPanel(evaClient, this, true);
                    mainPanel.delegateRenderPanel(profilePanel, btCreateMP);
                }
            } else {
                // Shown when mediplanExist returns false, which also covers a failed database
                // call, because that method returns false on exceptions.
                EvaOkDialog.getInstance(evaClient).showDialog(this, null, 0, plugin, "", "Patient hat keine Medikationspläne. Bitte erst einen anlegen.");
            }
        });

        JideButton btDeleteConsentMPfromEGK = this.createButton("Lösche Einwilligung und Daten von eGK", mediPlanDataPane);

        btDeleteConsentMPfromEGK.addActionListener((e) -> cardCommunicator.deleteMediPlanConsentData());

        // Same counting rule as for the emergency-data license: without the eMP license the
        // consent pane and Sonstiges keep the eMP number.
        if(hasLizenzEMP ){
            counter_sidebar++;
        }

        CollapsiblePane mediPlanConsentPane = createOuterCollapsiblePane("<html><u>" + counter_sidebar + "</u> Verwaltung der Einwilligung eMP</html>");
        mediPlanConsentPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
        (mediPlanConsentPane).setToolTipText("(" + counter_sidebar + ") Verwaltung der Einwilligung eMP");

        this.getMediPlanConsentDataFromCardButton = this.createButton("Hole Einwilligung eMP von eGK", mediPlanConsentPane);

        this.getMediPlanConsentDataFromCardButton.addActionListener((e) -> {
            // Unlike the other read buttons this one only reads and repaints; it does not open a
            // selection page.
            cardCommunicator.readMediPlanConsentData(true);

            //Sichert das Neuzeichnen des Buttons in der Seitenleiste, um den geänderten Beschriftungstext sichtbar zu machen
            this.getMediPlanConsentDataFromCardButton.repaint();
        });

        this.mediPlanConsentsShowButton = this.createButton("Zeige Einwilligung eMP", mediPlanConsentPane);

        this.mediPlanConsentsShowButton.addActionListener((e) -> {
            MediPlanConsentSelectionPanel mediPlanConsentSelectionPanel = new MediPlanConsentSelectionPanel(evaClient, this, this.mediPlanConsentsShowButton);
            mainPanel.delegateRenderPanel(mediPlanConsentSelectionPanel, this.mediPlanConsentsShowButton);
        });

        final JideButton btCreateConsentMP = this.createButton("Erstelle Einwilligung eMP", mediPlanConsentPane);

        // Only clears old models and sets the create flag; no page is opened and the sidebar is
        // not rebuilt by this click.
        btCreateConsentMP.addActionListener((e) -> {
            //Löscht ggf. alte Formularmodelle, damit diese durch neue Inhalte ersetzt werden
            MediPlanConsentLastWriteDateService.clearFormModels();

            MediPlanConsentRepository.getInstance().setCreate(true);
        });

        // Only the eMP data pane is added and registered for collapsing under this license.
        if (this.hasLizenzEMP) {
            //Übersichten der einzelnen Bereiche dem Gesamt-Vektor hinzufügen, damit sie bei Klick auf den jeweiligen Bereich übergangsweise klappen
            collapsiblePanes.add(mediPlanDataPane);

            this.add(mediPlanDataPane);
            this.add(Box.createRigidArea(new ResponsiveDimension(0, 10)));
        }

        // Gets the last counter value, so its number follows whichever sections were counted
        // above.
        CollapsiblePane additionalPane = createOuterCollapsiblePane("<html><u>" + counter_sidebar + "</u> Sonstiges</html>");
        additionalPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());

        //Anklappfenster per Default zuklappen bei hugeFontSizeFactor, da andernfalls die Ansicht nicht mehr stimmt
        if (this.hugeFontSizeFactor) {
            // With a normal font the pane stays expanded, since createOuterCollapsiblePane opens
            // every pane it creates.
            additionalPane.collapse(true);
        }

        // Registered for collapsing even when neither license adds it to the column.
        this.collapsiblePanes.add(additionalPane);

        //Tooltip mit Nummer des Bereichs
        (additionalPane).setToolTipText("(" + counter_sidebar + ") Sonstiges");

        // A plain label acts as the heading for the revoke buttons added below it in the same
        // pane.
        JLabel label = new JLabel("Patienteneinwilligung widerrufen und schließen");
        label.setForeground(Color.WHITE);
        label.setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
        label.setFont(FontProvider.getInstance().getFont14());
        label.setHorizontalAlignment(SwingConstants.LEFT);
        additionalPane.add(label);

        (additionalPane).setToolTipText("(" + counter_sidebar + ") Sonstiges");

        //Optionen basierend auf Lizenz
        if(hasLizenzNFDM){
            this.revokeConsentNFDMButton = this.createButton("NFDM", additionalPane);
            (this.revokeConsentNFDMButton).setToolTipText(this.revokeConsentNFDMButton.getText());
            // setAction replaces the button's text with the action's NAME, here "NFDM" again, and
            // routes clicks to RevokeConsentAction.
            this.revokeConsentNFDMButton.setAction(this.new RevokeConsentAction("NFDM"));
            // Adding a component already inside this container moves it instead of duplicating it,
            // so with both licenses the pane still appears once, placed by the second add.
            this.add(additionalPane);
        }
        if(hasLizenzEMP){
            this.revokeConsentMPButton = this.createButton("eMP", additionalPane);
            this.revokeConsentMPButton.setToolTipText(this.revokeConsentMPButton.getText());
            this.revokeConsentMPButton.setAction(this.new RevokeConsentMPAction("eMP"));
            this.add(additionalPane);
        }
        this.add(Box.createRigidArea(new ResponsiveDimension(0, 10)));

        // A copy is needed because removing the panes that should stay open must not change the
        // panes list the collapse listener uses.
        final ArrayList<CollapsiblePane> panesToCollapse = new ArrayList<>(collapsiblePanes);

        // NFDM keeps emergency data open and, with normal fonts, personal consents too; DPE does
        // the same the other way round; EMP keeps the eMP panes open. With huge fonts only one
        // pane stays open so the column still fits.
        switch (module) {
            case NFDM -> {
                panesToCollapse.remove(emergencyDataPane);

                if (!this.hugeFontSizeFactor) {
                    panesToCollapse.remove(personalConsentPane);
                }
            }
            case DPE -> {
                panesToCollapse.remove(personalConsentPane);

                if (!this.hugeFontSizeFactor) {
                    panesToCollapse.remove(emergencyDataPane);
                }
            }
            case EMP -> {
                panesToCollapse.remove(mediPlanDataPane);
                panesToCollapse.remove(mediPlanConsentPane);
            }
        }

        //Nur der Bereich des gewählten Moduls bleibt ausgeklappt
        panesToCollapse.forEach(pane -> pane.collapse(true));

        // The expansion filler is added after the last pane so it sits below all of them;
        // setGap(0) removes the spacing between panes, and revalidate lays out the rebuilt
        // content.
        this.addExpansion();
        this.setGap(0);
        this.revalidate();
    }

    /**
     * Lädt die neu Seitenleiste, bei diesem Aufruf mit sämtlichen Menüpunkten innerhalb der Seitenleiste zum Notfalldatenobjekt.
     *
     * @param existingXml derzeit gespeichertes XML-Notfalldatenobjekt
     */
    public void showEmergencyData(String existingXml) {
        // Replaced before any pane is created so this view's accordion behaviour only covers panes
        // built here.
        this.collapsiblePanes = new ArrayList<>();

        // Every view parses with this reader so no external entity or DTD is loaded while reading
        // stored XML.
        SAXReader reader = createXmlReader();
        Document document = null;

        // A null input leaves document null; the forms then receive null and the view opens as a
        // new record.
        if (existingXml != null) {
            try {
                // Namespaces are stripped first because the XPath expressions below use unprefixed
                // names such as Notfalldaten.
                document = reader.read(new InputSource(new StringReader(XMLService.stripNamespaces(this.evaClient, existingXml))));
            } catch (DocumentException e) {
                // A parse error is only logged; the method carries on with a null document exactly
                // as for missing XML.
                TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen des XML der Notfalldaten", e.getMessage(), false);
            }
        }

        Node emergencyXmlNode = null;
        if (document != null) {
            // Takes the first Notfalldaten element at any depth; without one no date lookup
            // happens and the label below falls back to the unknown text.
            emergencyXmlNode = document.selectSingleNode(".//Notfalldaten");
        }

        Node lastEditDateXmlNode = null;
        Node lastEditTimeXmlNode = null;

        if (emergencyXmlNode != null) {
            // Both attributes are searched anywhere below the node, and the first match of each is
            // used.
            lastEditDateXmlNode = emergencyXmlNode.selectSingleNode(".//@NFD_letzte_Aktualisierung_date");
            lastEditTimeXmlNode = emergencyXmlNode.selectSingleNode(".//@NFD_letzte_Aktualisierung_time");
        }

        String lastEditDate = null;
        String lastEditTime = null;

        // Date and time are converted only when both attributes exist; if either is missing both
        // stay null.
        if (lastEditDateXmlNode != null && lastEditTimeXmlNode != null) {
            lastEditDate = DateUtility.getInstance().convertISO8601FormatToReadableString(lastEditDateXmlNode.getStringValue());
            lastEditTime = DateUtility.getInstance().convertToMumpsTime(lastEditTimeXmlNode.getStringValue());
        }

        CollapsiblePane lastEditPane = createOuterCollapsiblePane("Letzte Aktualisierung");
        lastEditPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());

        //Anklappfenster per Default zuklappen bei hugeFontSizeFactor, da andernfalls die Ansicht nicht mehr stimmt
        if (this.hugeFontSizeFactor) {
            lastEditPane.collapse(true);
        }

        this.collapsiblePanes.add(lastEditPane);

        JLabel lastEditLabel = new JLabel();

        // Shown text is the readable date, a space, the time without milliseconds and " Uhr"; a
        // missing date or time gives the fallback text instead.
        if (lastEditDate != null && lastEditTime != null) {
            //Millisekunden abschneiden
            lastEditLabel.setText(lastEditDate + " " + DateUtility.getInstance().stripMillisecondsFromTimeString(lastEditTime) + " Uhr");
        } else {
            lastEditLabel.setText("Unbekannt oder Datensatz ist neu");
        }

        lastEditLabel.setForeground(Color.WHITE);
        lastEditLabel.setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
        lastEditLabel.setFont(FontProvider.getInstance().getFont14());
        lastEditLabel.setHorizontalAlignment(SwingConstants.LEFT);
        lastEditPane.add(lastEditLabel);

        // Not collapsed under huge fonts, unlike the last-edit and help panes, so the form buttons
        // stay reachable.
        CollapsiblePane emergencyDataPane = createOuterCollapsiblePane("Notfalldaten");
        emergencyDataPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
        this.collapsiblePanes.add(emergencyDataPane);

        //Patientendaten
        JideButton patientButton = this.createButton("Patientendaten", emergencyDataPane);
        // setAction sets the button text from the action NAME and installs its mnemonic; within
        // this view the keys P, N, B, A, D, W, I, K, M, H and T on the manual button are all
        // distinct.
        patientButton.setAction(new PatientDataAction(patientButton));

        //Notfallkontakt
        JideButton emergencyContactButton = this.createButton("Notfallkontakt", emergencyDataPane);
        emergencyContactButton.setAction(new EmergencyContactAction(emergencyContactButton));

        //Behandler
        JideButton carerButton = this.createButton("Behandler", emergencyDataPane);
        carerButton.setAction(new CarerAction(carerButton));

        //Allergien
        JideButton allergyButton = this.createButton("Allergien", emergencyDataPane);
        allergyButton.setAction(new AllergiesAction(allergyButton));

        //Diagnosen
        JideButton diagnosesButton = this.createButton("Diagnosen", emergencyDataPane);
        diagnosesButton.setAction(new DiagnosesAction(diagnosesButton));

        //Schwangerschaft
        JideButton pregnancyButton = this.createButton("Schwangerschaft", emergencyDataPane);
        pregnancyButton.setAction(new PregnancyAction(pregnancyButton));

        //Implantate
        JideButton implantsButton = this.createButton("Implantate", emergencyDataPane);
        implantsButton.setAction(new ImplantsAction(implantsButton));

        //Kommunikationsstörung und Weglaufgefährdung
        JideButton communicationDisorderButton = this.createButton("Kommunikationsstörung und Weglaufgefährdung", emergencyDataPane);
        communicationDisorderButton.setAction(new CommunicationDisorderAction(communicationDisorderButton));

        //Medikation
        JideButton medicationButton = this.createButton("Medikation", emergencyDataPane);
        medicationButton.setAction(new MedicationAction(medicationButton));

        //Sonstige Hinweise zu den Befunddaten
        JideButton otherInformationButton = this.createButton("Sonstige Hinweise zu den Befunddaten", emergencyDataPane);
        otherInformationButton.setAction(new OtherInformationAction(otherInformationButton));

        //Standardisierte Knoten, die unabhängig vom Baum der Formular-Objekte
        //innerhalb der Sidebar existieren

        DataTransferObject rootNode = new DataTransferObject("ns2:NFD_Document", null);
        // The tree built here is NFD_Document, then Notfalldaten, whose children are
        // NFD_Versicherter and NFD_Befunddaten, the latter holding Besondere_Hinweise. The root
        // and Notfalldaten are registered with XMLService so other code reaches them through its
        // static setters.
        rootNode.forceParse();
        XMLService.setEmergencyDataRootNode(rootNode);

        DataTransferObject emergencyNode = new DataTransferObject("ns2:Notfalldaten", null);
        emergencyNode.forceParse();
        XMLService.setEmergencyDataNode(emergencyNode);

        // Both attribute values are fixed strings wrapped in labels, set the same way for every
        // record.
        emergencyNode.addAttribute("ID", new JLabel("DID02"));
        emergencyNode.addAttribute("ID_NFD", new JLabel("1.2.276.0.76.7.8"));

        // The child is attached after its attributes are set; the other children are attached
        // right after their creation.
        rootNode.addChild(emergencyNode);

        DataTransferObject insurantNode = new DataTransferObject("ns2:NFD_Versicherter", null);
        insurantNode.forceParse();
        emergencyNode.addChild(insurantNode);

        DataTransferObject indicationNode = new DataTransferObject("ns2:NFD_Befunddaten", null);
        emergencyNode.addChild(indicationNode);

        DataTransferObject specialInformationNode = new DataTransferObject("ns2:Besondere_Hinweise", null);
        indicationNode.addChild(specialInformationNode);

        //Jede Form bekommt jetzt genau die Knoten, die für sie relevant sind

        ArrayList<DataTransferObject> patientDataFormNodes = new ArrayList<>();
        // Node assignment: patient data gets Notfalldaten and NFD_Versicherter; carer and
        // emergency contact get NFD_Versicherter; allergies and diagnoses get NFD_Befunddaten;
        // medication gets Notfalldaten; pregnancy, implants, communication disorder and other
        // information get Besondere_Hinweise.
        patientDataFormNodes.add(emergencyNode);
        patientDataFormNodes.add(insurantNode);

        // Each form receives the possibly null parsed document and its own sidebar button; all
        // forms share the nodes created above.
        patientDataForm = new PatientDataForm(this.evaClient, patientDataFormNodes, document, this, patientButton);

        ArrayList<DataTransferObject> carerFormNodes = new ArrayList<>();
        carerFormNodes.add(insurantNode);

        carerForm = new CarerForm(this.evaClient, carerFormNodes, document, this, carerButton);

        ArrayList<DataTransferObject> emergencyContactFormNodes = new ArrayList<>();
        emergencyContactFormNodes.add(insurantNode);

        emergencyContactForm = new EmergencyContactForm(this.evaClient, emergencyContactFormNodes, document, this, emergencyContactButton);

        ArrayList<DataTransferObject> allergiesFormNodes = new ArrayList<>();
        allergiesFormNodes.add(indicationNode);

        allergiesForm = new AllergiesForm(this.evaClient, allergiesFormNodes, document, this, allergyButton);

        ArrayList<DataTransferObject> diagnosesFormNodes = new ArrayList<>();
        diagnosesFormNodes.add(indicationNode);

        diagnosesForm = new DiagnosesForm(this.evaClient, diagnosesFormNodes, document, this, diagnosesButton);

        ArrayList<DataTransferObject> pregnancyFormNodes = new ArrayList<>();
        pregnancyFormNodes.add(specialInformationNode);

        pregnancyForm = new PregnancyForm(this.evaClient, pregnancyFormNodes, document, this, pregnancyButton);

        ArrayList<DataTransferObject> implantsFormNodes = new ArrayList<>();
        implantsFormNodes.add(specialInformationNode);

        implantsForm = new ImplantsForm(this.evaClient, implantsFormNodes, document, this, implantsButton);

        ArrayList<DataTransferObject> communicationDisorderFormNodes = new ArrayList<>();
        communicationDisorderFormNodes.add(specialInformationNode);

        communicationDisorderForm = new CommunicationDisorderForm(this.evaClient, communicationDisorderFormNodes, document, this, communicationDisorderButton);

        ArrayList<DataTransferObject> medicationFormNodes = new ArrayList<>();
        medicationFormNodes.add(emergencyNode);

        medicationForm = new MedicationForm(this.evaClient, medicationFormNodes, document, this, medicationButton);

        ArrayList<DataTransferObject> otherInformationFormNodes = new ArrayList<>();
        otherInformationFormNodes.add(specialInformationNode);

        otherInformationForm = new OtherInformationForm(this.evaClient, otherInformationFormNodes, document, this, otherInformationButton);

        //Möglichkeit, dass die Formulare ihre jeweilige Node durch einen entsprechenden Ankerpunkt genauer bestimmen
        //z. B. liegen Patientendaten und Versichertendaten im gleichen Node, es muss jedoch unterschieden werden,
        //welche Daten zu Patienten- und welche zu Versichertendaten gehören

        insurantNode.addContextForm(patientDataForm);

        insurantNode.addContextForm(carerForm);

        insurantNode.addContextForm(emergencyContactForm);

        // Pregnancy, implants, communication disorder and other information register on both
        // NFD_Befunddaten and Besondere_Hinweise, allergies and diagnoses only on NFD_Befunddaten,
        // and the medication form on no node.
        indicationNode.addContextForm(allergiesForm);
        indicationNode.addContextForm(pregnancyForm);
        indicationNode.addContextForm(diagnosesForm);
        indicationNode.addContextForm(implantsForm);
        indicationNode.addContextForm(communicationDisorderForm);
        indicationNode.addContextForm(otherInformationForm);

        specialInformationNode.addContextForm(implantsForm);
        specialInformationNode.addContextForm(pregnancyForm);
        specialInformationNode.addContextForm(communicationDisorderForm);
        specialInformationNode.addContextForm(otherInformationForm);

        // Only these three nodes are handed to the sorting service; the root and NFD_Befunddaten
        // are not.
        NodeService.addNodeToSort(insurantNode);
        NodeService.addNodeToSort(emergencyNode);
        NodeService.addNodeToSort(specialInformationNode);

        // The patient data form is rendered and focused before the column is rebuilt, so the
        // centre already shows it while the sidebar changes.
        this.mainPanel.delegateRenderPanel(patientDataForm, patientButton);
        this.patientDataForm.setFocus();

        //Markiert alle Buttons, deren Formulare gefüllt wurden
        if (patientDataForm.isFilled()) {
            patientButton.setFont(FontProvider.getInstance().getFont14Italic());
        }

        // Italic marks a filled form; unfilled forms keep the regular font that createButton set.
        // The medication button is not checked here.
        if (carerForm.isFilled()) {
            carerButton.setFont(FontProvider.getInstance().getFont14Italic());
        }

        if (emergencyContactForm.isFilled()) {
            emergencyContactButton.setFont(FontProvider.getInstance().getFont14Italic());
        }

        if (allergiesForm.isFilled()) {
            allergyButton.setFont(FontProvider.getInstance().getFont14Italic());
        }

        if (diagnosesForm.isFilled()) {
            diagnosesButton.setFont(FontProvider.getInstance().getFont14Italic());
        }

        if (pregnancyForm.isFilled()) {
            pregnancyButton.setFont(FontProvider.getInstance().getFont14Italic());
        }

        if (implantsForm.isFilled()) {
            implantsButton.setFont(FontProvider.getInstance().getFont14Italic());
        }

        if (communicationDisorderForm.isFilled()) {
            communicationDisorderButton.setFont(FontProvider.getInstance().getFont14Italic());
        }

        if (otherInformationForm.isFilled()) {
            otherInformationButton.setFont(FontProvider.getInstance().getFont14Italic());
        }

        final CollapsiblePane helpPane = createOuterCollapsiblePane("Hilfe");
        helpPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());

        //Anklappfenster per Default zuklappen bei hugeFontSizeFactor, da andernfalls die Ansicht nicht mehr stimmt
        if (this.hugeFontSizeFactor) {
            // Under huge fonts the help pane starts collapsed like the last-edit pane.
            helpPane.collapse(true);
        }

        this.collapsiblePanes.add(helpPane);

        JideButton manualButton = this.createButton("Anleitung zur Tastatursteuerung", helpPane);
        // Alt+T opens the manual; a new ManualDialog is created on each click.
        manualButton.setMnemonic(KeyEvent.VK_T);
        manualButton.addActionListener((e) -> new ManualDialog(evaClient));

        // Only the column is cleared; the panes built above keep their buttons and are added back
        // below.
        this.removeAll();
        this.addLogo();

        // Runs before the click below, so currentForm still holds whatever the previous action
        // set; the click then sets it to PATIENT_DATA_FORM.
        this.revalidateEmergencyDataFormFields();

        //Löst den Klick auf den Button "Patientendaten" aus, so dass das Formular auf seinen Inhalt überprüft werden kann,
        //was für die Kennzeichnung von fehlerhaften oder nicht ausgefüllten (Pflicht-)Feldern notwendig ist

        //Ein programmatischer Klick schaltet den Button auch auf die weiße Schriftfarbe, weshalb der Klick vor der Neuzeichnung
        //der Seitenleiste erfolgen muss
        patientButton.doClick();

        // Panes are added only after the programmatic click, following the order the comment above
        // requires.
        this.add(lastEditPane);
        this.add(Box.createRigidArea(new Dimension(0, 10)));

        this.add(emergencyDataPane);

        this.add(Box.createRigidArea(new Dimension(0, 10)));

        this.add(helpPane);

        this.addExpansion();
        this.setGap(0);
        this.revalidate();
    }

    /**
     * Prüft ob das Plugin von aktuellen Patienten verwendet werden kann
     */
    public boolean checkAgreement(){
        //Prüfung, ob für den Patienten eine Einwilligung vorliegt
        try {
            // $G yields an empty string for an undefined global node, so an empty result means no
            // agreement is stored for this patient.
            String cmd = "W $G(^EMPDATA(\"agreement\"," + this.evaClient.getPatientID() + "))";
            String result = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), cmd);
            // Any non-empty output counts as an existing agreement and returns true without a
            // dialog.
            if (!result.isEmpty()) {
                return true;
            } else {
                TILog.getInstance().writeToLog("INFO", "Es wurden keine Datensätze zum aktuellen Patienten gefunden", null, false, this.plugin);
            }
        } catch (MumpsExecuteException | RemoteException e) {
            // On a database error the method does not give up; it falls through to the agreement
            // dialog just like the empty case.
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der Daten für die eMP-Übersicht aus der Datenbank", e.getMessage(), false, this.plugin);
        }

        //Einwilligung per Dialog einholen
        boolean agreed = (new PatientAgreementMPDialog(evaClient)).isAgreed();
        // The dialog answer decides the result whenever no stored agreement was found or the
        // lookup failed.
        return agreed;
    }

    /**
     * Prüft, ob für den aktuellen Patienten ein Medikationsplan vorliegt
     */
    public boolean mediplanExist(){
        Long patientNumber = evaClient.getPatientID();
        try {
            // The patient number is passed as a string argument to the MUMPS call built by
            // MumpsHelper; any non-empty output counts as an existing plan.
            String result = this.evaClient.getEVAConnector().executeCommand(this.evaClient.getUCI(), (MumpsHelper.buildMumpsCall("W $$getLastMediPlan^EMP", new Object[]{String.valueOf(patientNumber)})));
            if (!result.isEmpty()) {
                return true;
            } else {
                TILog.getInstance().writeToLog("INFO", "Es wurden keine Datensätze zum aktuellen Patienten gefunden", null, false, this.plugin);
            }
        } catch (MumpsExecuteException | RemoteException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen der Daten für die eMP-Übersicht aus der Datenbank", e.getMessage(), false, this.plugin);
        }
        // Reached both when the result is empty and after a logged exception, so callers cannot
        // tell the two apart.
        return false;
    }

    /**
     * Lädt die neu Seitenleiste, bei diesem Aufruf mit sämtlichen Menüpunkten innerhalb der Seitenleiste zu den eMP-Daten.
     *
     * @param existingXml derzeit gespeichertes XML-Objekt der eMP-Daten
     */
    public void showMediPlanData(String existingXml) {
        // Same reset as in the other views: only the last-edit, eMP and help panes join the
        // collapse list.
        this.collapsiblePanes = new ArrayList<>();

        SAXReader reader = createXmlReader();
        Document document = null;

        if (existingXml != null) {
            try {
                document = reader.read(new InputSource(new StringReader(XMLService.stripNamespaces(this.evaClient, existingXml))));
            } catch (DocumentException e) {
                TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen des XML der eMP-Daten", e.getMessage(), false);
            }
        }

        Node mediPlanXmlNode = null;
        if (document != null) {
            // The eMP-Daten element is looked up after namespace stripping; its absence leads to
            // the unknown-date label.
            mediPlanXmlNode = document.selectSingleNode(".//eMP-Daten");
        }

        Node lastEditDateXmlNode = null;
        Node lastEditTimeXmlNode = null;

        if (mediPlanXmlNode != null) {
            // The same NFD_ attribute names as in the emergency view are read below the eMP-Daten
            // element.
            lastEditDateXmlNode = mediPlanXmlNode.selectSingleNode(".//@NFD_letzte_Aktualisierung_date");
            lastEditTimeXmlNode = mediPlanXmlNode.selectSingleNode(".//@NFD_letzte_Aktualisierung_time");
        }

        String lastEditDate = null;
        String lastEditTime = null;

        if (lastEditDateXmlNode != null && lastEditTimeXmlNode != null) {
            lastEditDate = DateUtility.getInstance().convertISO8601FormatToReadableString(lastEditDateXmlNode.getStringValue());
            lastEditTime = DateUtility.getInstance().convertToMumpsTime(lastEditTimeXmlNode.getStringValue());
        }

        CollapsiblePane lastEditPane = createOuterCollapsiblePane("Letzte Aktualisierung");
        lastEditPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());

        //Anklappfenster per Default zuklappen bei hugeFontSizeFactor, da andernfalls die Ansicht nicht mehr stimmt
        if (this.hugeFontSizeFactor) {
            lastEditPane.collapse(true);
        }

        this.collapsiblePanes.add(lastEditPane);

        JLabel lastEditLabel = new JLabel();

        if (lastEditDate != null && lastEditTime != null) {
            //Millisekunden abschneiden
            lastEditLabel.setText(lastEditDate + " " + DateUtility.getInstance().stripMillisecondsFromTimeString(lastEditTime) + " Uhr");
        } else {
            lastEditLabel.setText("Unbekannt oder Datensatz ist neu");
        }

        lastEditLabel.setForeground(Color.WHITE);
        lastEditLabel.setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
        lastEditLabel.setFont(FontProvider.getInstance().getFont14());
        lastEditLabel.setHorizontalAlignment(SwingConstants.LEFT);
        lastEditPane.add(lastEditLabel);

        final CollapsiblePane mediPlanPane = createOuterCollapsiblePane("eMP");
        mediPlanPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
        this.collapsiblePanes.add(mediPlanPane);

        //Daten
        JideButton patientButton = this.createButton("Daten", mediPlanPane);
        // The button was created as "Daten", but setAction replaces its text with the action NAME
        // "Patientendaten" and adds the P mnemonic.
        patientButton.setAction(new PatientDataMPAction(patientButton));

        //Einwilligung
        final DataTransferObject rootNodeConsent = new DataTransferObject("Einwilligung", null);
        // Registering this consent root replaces any consent root a previous
        // showMediPlanConsentData call left in XMLService.
        rootNodeConsent.forceParse();
        XMLService.setMediPlanConsentRootNode(rootNodeConsent);

        final DataTransferObject rootNode = new DataTransferObject("MP", null);
        rootNode.forceParse();
        XMLService.setMediPlanDataRootNode(rootNode);

        //Daten
        final ArrayList<DataTransferObject> patientDataMPFormNodes = new ArrayList<>();
        // The eMP data form is the only form of this view and gets both the MP root and the
        // consent root.
        patientDataMPFormNodes.add(rootNode);
        patientDataMPFormNodes.add(rootNodeConsent);

        patientDataMPForm = new PatientDataMPForm(this.evaClient, patientDataMPFormNodes, document, this, patientButton);

        // Rendered and focused before the rebuild, as in the emergency view; the italic check
        // below applies to its single button.
        this.mainPanel.delegateRenderPanel(patientDataMPForm, patientButton);
        this.patientDataMPForm.setFocus();

        //Markiert den Button, wenn das Formular gefüllt wurde
        if (patientDataMPForm.isFilled()) {
            patientButton.setFont(FontProvider.getInstance().getFont14Italic());
        }

        final CollapsiblePane helpPane = createOuterCollapsiblePane("Hilfe");
        helpPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());

        //Anklappfenster per Default zuklappen bei hugeFontSizeFactor, da andernfalls die Ansicht nicht mehr stimmt
        if (this.hugeFontSizeFactor) {
            helpPane.collapse(true);
        }

        this.collapsiblePanes.add(helpPane);

        final JideButton manualButton = this.createButton("Anleitung zur Tastatursteuerung", helpPane);
        manualButton.setMnemonic(KeyEvent.VK_T);
        manualButton.addActionListener((e) -> new ManualDialog(evaClient));

        this.removeAll();
        this.addLogo();


        // Validation runs before the click below, so the current-form check uses the identifier
        // from the previous action.
        this.revalidateMediPlanDataFormFields();

        //Löst den Klick auf den Button "Daten" aus, so dass das Formular auf seinen Inhalt überprüft werden kann,
        //was für die Kennzeichnung von fehlerhaften oder nicht ausgefüllten (Pflicht-)Feldern notwendig ist

        //Ein programmatischer Klick schaltet den Button auch auf die weiße Schriftfarbe, weshalb der Klick vor der Neuzeichnung
        //der Seitenleiste erfolgen muss
        patientButton.doClick();

        // The panes are re-added after the click, in the order last edit, eMP, help.
        this.add(lastEditPane);
        this.add(Box.createRigidArea(new Dimension(0, 10)));

        this.add(mediPlanPane);

        this.add(Box.createRigidArea(new Dimension(0, 10)));

        this.add(helpPane);

        this.addExpansion();
        this.setGap(0);
        this.revalidate();
    }

    /**
     * Lädt die neu Seitenleiste, bei diesem Aufruf mit sämtlichen Menüpunkten innerhalb der Seitenleiste zu den persönlichen Erklärungen.
     *
     * @param existingXml derzeit gespeichertes XML-Objekt der persönlichen Erklärungen
     */
    public void showPersonalConsentData(String existingXml) {
        // Reset before any pane is built so only this view's panes take part in accordion
        // collapsing.
        this.collapsiblePanes = new ArrayList<>();

        //Löscht ggf. alte Formularmodelle, damit diese durch neue Inhalte ersetzt werden
        PersonalConsentLastWriteDateService.clearFormModels();

        SAXReader reader = createXmlReader();
        Document document = null;

        if (existingXml != null) {
            try {
                document = reader.read(new InputSource(new StringReader(XMLService.stripNamespaces(this.evaClient, existingXml))));
            } catch (DocumentException e) {
                TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen des XML der persönlichen Erklärungen", e.getMessage(), false);
            }
        }

        Node personalConsentsXmlNode = null;
        if (document != null) {
            // Looks for the first Persoenliche_Erklaerungen element; its DPE_ date and time
            // attributes supply the last-edit label.
            personalConsentsXmlNode = document.selectSingleNode(".//Persoenliche_Erklaerungen");
        }

        Node lastEditDateXmlNode = null;
        Node lastEditTimeXmlNode = null;

        if (personalConsentsXmlNode != null) {
            lastEditDateXmlNode = personalConsentsXmlNode.selectSingleNode(".//@DPE_letzte_Aktualisierung_date");
            lastEditTimeXmlNode = personalConsentsXmlNode.selectSingleNode(".//@DPE_letzte_Aktualisierung_time");
        }

        String lastEditDate = null;
        String lastEditTime = null;

        if (lastEditDateXmlNode != null && lastEditTimeXmlNode != null) {
            lastEditDate = DateUtility.getInstance().convertISO8601FormatToReadableString(lastEditDateXmlNode.getStringValue());
            lastEditTime = DateUtility.getInstance().convertToMumpsTime(lastEditTimeXmlNode.getStringValue());
        }

        CollapsiblePane lastEditPane = createOuterCollapsiblePane("Letzte Aktualisierung");
        lastEditPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());

        //Anklappfenster per Default zuklappen bei hugeFontSizeFactor, da andernfalls die Ansicht nicht mehr stimmt
        if (this.hugeFontSizeFactor) {
            lastEditPane.collapse(true);
        }

        this.collapsiblePanes.add(lastEditPane);

        JLabel lastEditLabel = new JLabel();

        if (lastEditDate != null && lastEditTime != null) {
            //Millisekunden abschneiden
            lastEditLabel.setText(lastEditDate + " " + DateUtility.getInstance().stripMillisecondsFromTimeString(lastEditTime) + " Uhr");
        } else {
            lastEditLabel.setText("Unbekannt oder Datensatz ist neu");
        }

        lastEditLabel.setForeground(Color.WHITE);
        lastEditLabel.setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
        lastEditLabel.setFont(FontProvider.getInstance().getFont14());
        lastEditLabel.setHorizontalAlignment(SwingConstants.LEFT);
        lastEditPane.add(lastEditLabel);

        CollapsiblePane personalConsentPane = createOuterCollapsiblePane("Persönliche Erklärungen");
        personalConsentPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
        this.collapsiblePanes.add(personalConsentPane);

        //Einwilligung
        JideButton personalConsentBaseDataButton = this.createButton("Einwilligung", personalConsentPane);
        personalConsentBaseDataButton.setAction(new PersonalConsentBaseDataAction(personalConsentBaseDataButton));

        //Erklärungen
        JideButton personalConsentDataButton = this.createButton("Erklärungen", personalConsentPane);
        personalConsentDataButton.setAction(new PersonalConsentDataAction(personalConsentDataButton));

        // This tree is just DPE_Document with one Persoenliche_Erklaerungen child, both registered
        // with XMLService; the child also gets a fixed ID_DPE attribute.
        DataTransferObject rootNode = new DataTransferObject("ns2:DPE_Document", null);
        rootNode.forceParse();
        XMLService.setPersonalConsentRootNode(rootNode);

        DataTransferObject personalConsentDataNode = new DataTransferObject("ns2:Persoenliche_Erklaerungen", null);
        personalConsentDataNode.forceParse();
        XMLService.setPersonalConsentDataNode(personalConsentDataNode);
        rootNode.addChild(personalConsentDataNode);

        personalConsentDataNode.addAttribute("ID_DPE", new JLabel("1.2.276.0.76.7.9"));

        // Both consent forms get the same list holding only the consent node, so they read and
        // write that one node.
        ArrayList<DataTransferObject> formNodes = new ArrayList<>();
        formNodes.add(personalConsentDataNode);

        personalConsentBaseDataForm = new BaseDataForm(this.evaClient, formNodes, document, this, personalConsentBaseDataButton);
        personalConsentDataForm = new PersonalConsentsForm(this.evaClient, formNodes, document, this, personalConsentDataButton);

        personalConsentDataNode.addContextForm(personalConsentBaseDataForm);
        personalConsentDataNode.addContextForm(personalConsentDataForm);

        // Only focus is set here; the actual rendering happens through the button click further
        // down.
        this.personalConsentBaseDataForm.setFocus();
        // The cancel action is switched for this view; the emergency and eMP data views do not
        // switch it in their build.
        mainPanel.delegateSwitchCancelButtonAction(CenterPanel.CANCEL_PERSONALCONSENTFORMS_ACTION);

        //Markiert alle Buttons, deren Formulare gefüllt wurden
        if (personalConsentBaseDataForm.isFilled()) {
            personalConsentBaseDataButton.setFont(FontProvider.getInstance().getFont14Italic());
        }

        if (personalConsentDataForm.isFilled()) {
            personalConsentDataButton.setFont(FontProvider.getInstance().getFont14Italic());
        }

        NodeService.addNodeToSort(personalConsentDataNode);

        // Both forms are validated in initial mode before the button click below renders the first
        // one.
        this.revalidatePersonalConsentFormFields(true);

        //Löst den Klick auf den Button "Einwilligung" aus, so dass das Formular auf seinen Inhalt überprüft werden kann,
        //was für die Kennzeichnung von fehlerhaften oder nicht ausgefüllten (Pflicht-)Feldern notwendig ist

        //Ein programmatischer Klick schaltet den Button auch auf die weiße Schriftfarbe, weshalb der Klick vor der Neuzeichnung
        //der Seitenleiste erfolgen muss
        personalConsentBaseDataButton.doClick();

        // Here the programmatic click happens before clearing the column, which still keeps it
        // ahead of re-adding the panes.
        this.removeAll();
        this.addLogo();

        this.add(lastEditPane);
        this.add(Box.createRigidArea(new Dimension(0, 10)));

        this.add(personalConsentPane);

        this.addExpansion();
        this.setGap(0);
        this.revalidate();
    }

    /**
     * Lädt die neue Seitenleiste, bei diesem Aufruf mit sämtlichen Menüpunkten innerhalb der Seitenleiste zur eMP-Einwilligung.
     *
     * @param existingXml derzeit gespeichertes XML-Objekt der Einwilligung
     */
    public void showMediPlanConsentData(String existingXml) {
        // This view has a single consent pane and no last-edit or help pane, so only that pane
        // joins the collapse list.
        this.collapsiblePanes = new ArrayList<>();

        //Löscht ggf. alte Formularmodelle, damit diese durch neue Inhalte ersetzt werden
        MediPlanConsentLastWriteDateService.clearFormModels();

        SAXReader reader = createXmlReader();
        Document document = null;

        if (existingXml != null) {
            try {
                document = reader.read(new InputSource(new StringReader(XMLService.stripNamespaces(this.evaClient, existingXml))));
            } catch (DocumentException e) {
                TILog.getInstance().writeToLog("SEVERE", "Fehler beim Lesen des XML der Einwilligung", e.getMessage(), false);
            }
        }

        final CollapsiblePane mediPlanConsentPane = createOuterCollapsiblePane("Einwilligung");
        mediPlanConsentPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
        this.collapsiblePanes.add(mediPlanConsentPane);

        //Einwilligung
        JideButton mediPlanConsentBaseDataButton = this.createButton("Einwilligung", mediPlanConsentPane );
        mediPlanConsentBaseDataButton.setAction(new MediPlanConsentBaseDataAction(mediPlanConsentBaseDataButton));

        // Registering this root replaces the consent root that showMediPlanData may have set, so
        // only the last built view's consent root is held.
        final DataTransferObject rootNode = new DataTransferObject("Einwilligung", null);
        rootNode.forceParse();
        XMLService.setMediPlanConsentRootNode(rootNode);

        //Einwilligung
        final ArrayList<DataTransferObject> formNodes = new ArrayList<>();
        formNodes.add(rootNode);

        // The only form of this view works on a list holding just the consent root.
        mediPlanConsentBaseDataForm = new MediPlanBaseDataForm(this.evaClient, formNodes, document, this, mediPlanConsentBaseDataButton);

        this.mediPlanConsentBaseDataForm.setFocus();
        // The cancel action for eMP consent forms is set before the first form is rendered by the
        // click below.
        mainPanel.delegateSwitchCancelButtonAction(CenterPanel.CANCEL_MEDIPLANCONSENTFORMS_ACTION);

        //Markiert den Button, wenn das Formular gefüllt wurde
        if (this.mediPlanConsentBaseDataForm.isFilled()) {
            mediPlanConsentBaseDataButton.setFont(FontProvider.getInstance().getFont14Italic());
        }

        // Validation in initial mode runs before the click renders the form.
        this.revalidateMediPlanConsentFormFields(true);

        //Löst den Klick auf den Button "Einwilligung" aus, so dass das Formular auf seinen Inhalt überprüft werden kann,
        //was für die Kennzeichnung von fehlerhaften oder nicht ausgefüllten (Pflicht-)Feldern notwendig ist

        //Ein programmatischer Klick schaltet den Button auch auf die weiße Schriftfarbe, weshalb der Klick vor der Neuzeichnung
        //der Seitenleiste erfolgen muss
        mediPlanConsentBaseDataButton.doClick();

        this.removeAll();

        this.addLogo();

        // addLogo already adds a spacer, so the pane sits below two spacers here.
        this.add(Box.createRigidArea(new Dimension(0, 10)));

        this.add(mediPlanConsentPane);

        this.addExpansion();
        this.setGap(0);
        this.revalidate();
    }

    /**
     * Erstellt einen XML-Leser, der keine externen Entitäten oder DTDs nachlädt.
     *
     * @return konfigurierter XML-Leser
     */
    private SAXReader createXmlReader() {
        SAXReader reader = new SAXReader();
        // Every entity the parser would resolve is answered with an empty input instead of being
        // fetched.
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        try {
            // The three features switch off general entities, parameter entities and loading
            // external DTDs.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // If the parser rejects a feature, the error is logged and the reader is still
            // returned with the resolver above in place.
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim Konfigurieren des XML-Lesers", e.getMessage(), false);
        }
        return reader;
    }

    /**
     * Zeichnet das Logo in die Seitenleiste.
     */
    private void addLogo() {
        // Made opaque with a white background so the logo stands apart from the sidebar colour.
        JLabel logoAbasoft = new JLabel(Icons.getImageIcon("", "", "abasoftlogo"), SwingConstants.CENTER);
        logoAbasoft.setOpaque(true);
        logoAbasoft.setBackground(Color.WHITE);
        this.add(logoAbasoft);
        // The spacer scales with the font size factor through ResponsiveDimension.
        this.add(Box.createRigidArea(new ResponsiveDimension(0, 10)));
    }

    public void showEmergencyDataSelection() {
        // A programmatic click runs the same listener as a user click, so this needs the main menu
        // to have been built; before that the button field is null.
        this.emergencyDataShowButton.doClick();
    }

    public void showMediPlanDataSelection() {
        // Same precondition as showEmergencyDataSelection, using the eMP show button.
        this.mediPlanDataShowButton.doClick();
    }

    /**
     * Bringt die Auswahlseite der Notfalldaten in die Ansicht.
     */
    public void showProfilePanel(ProfilePanel profilePanel) {
        // The emergency-data show button is passed as the sidebar button belonging to the page, so
        // it is the one MainPanel receives.
        this.mainPanel.delegateRenderPanel(profilePanel, this.emergencyDataShowButton);
    }

    /**
     * Bringt das übergebene Panel im Bereich der eMP in die Ansicht.
     */
    public void showProfilePanelMP(ProfilePanel profilePanel) {
        // Same as showProfilePanel but with the eMP show button as the associated sidebar button.
        this.mainPanel.delegateRenderPanel(profilePanel, this.mediPlanDataShowButton);
    }

    public void showPersonalConsentSelection() {
        // Needs the main menu to exist; the click rebuilds a new PersonalConsentSelectionPanel
        // through the button's listener.
        this.personalConsentsShowButton.doClick();
    }

    public void showMediPlanConsentSelection() {
        // Opens the eMP consent selection page through the stored button, with the same
        // precondition.
        this.mediPlanConsentsShowButton.doClick();
    }

    public void switchCancelButtonAction(int cancelAction) {
        // Forwards to the main panel; callers pass CenterPanel constants such as
        // CANCEL_MEDIPLANDATAFORMS_ACTION.
        mainPanel.delegateSwitchCancelButtonAction(cancelAction);
    }

    /**
     * Erstellt eine neue Seitenleisten-Schaltfläche.
     *
     * @param text Beschriftungstext
     * @return fertige Schaltfläche
     */
    private JideButton createButton(String text, CollapsiblePane parentPane) {
        //Button Design
        JideButton button = new JideButton(text);
        // White text on the sidebar colour is the default look; filled forms later switch the font
        // to italic.
        button.setForeground(Color.WHITE);

        button.setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);

        button.setFont(FontProvider.getInstance().getFont14());
        button.setHorizontalAlignment(SwingConstants.LEFT);

        // resetSidebarButtonListeners finds its SidebarButtonChangeListener again among the change
        // listeners. Every button also enters sidebarButtons here, and the form actions add their
        // button once more, so such buttons appear twice in that list.
        button.addChangeListener(new SidebarButtonChangeListener());
        button.addFocusListener(new RegularFocusListener());

        //Tooltip mit Name des Forms anzeigen
        button.setToolTipText(text);

        //Button zur Liste aller Sidebar-Buttons hinzufügen
        sidebarButtons.add(button);

        // The button is placed in its pane at creation, so it exists even when the pane is never
        // added to the column.
        parentPane.add(button);

        return button;
    }

    /**
     * Erstellt ein äußeres Anklappfenster.
     *
     * @param name Beschriftung
     * @return äußeres Anklappfenster
     */
    private CollapsiblePane createOuterCollapsiblePane(String name) {
        // The pane name equals the title, so HTML titles from the main menu become names too.
        CollapsiblePane pane = new CollapsiblePane(name);
        pane.setName(name);
        pane.setForeground(Color.WHITE);
        pane.setFont(FontProvider.getInstance().getFont16());
        pane.setBackground(ColorProvider.GREEN_TITLE_COLOR);

        // The vertical BoxLayout stacks the buttons and labels in the order they are added.
        JPanel labelPanel = new JPanel();
        labelPanel.setOpaque(true);

        final BoxLayout labelPanelBoxLayout = new BoxLayout(labelPanel, BoxLayout.Y_AXIS);
        labelPanel.setLayout(labelPanelBoxLayout);
        // Empty border of 8 pixels top and bottom and 10 left and right around the pane content.
        labelPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        labelPanel.setBackground(ColorProvider.SIDEBAR_PANEL_COLOR);
        pane.setContentPane(labelPanel);

        try {
            // Every pane starts expanded; a vetoed expansion is only logged and the pane is
            // returned anyway.
            pane.setCollapsed(false);
        } catch (PropertyVetoException e) {
            TILog.getInstance().writeToLog("SEVERE", "Fehler beim automatischen Ausklappen einer Pane", e.getMessage(), false);
        }

        pane.setEmphasized(true);

        return pane;
    }

    public boolean isNewRecord() {
        // Plain flag with getter and setter; callers outside these views decide its value.
        return newRecord;
    }

    public void setNewRecord(boolean newRecord) {
        this.newRecord = newRecord;
    }

    /**
     * Überprüft auf Validität der eingetragenen Daten bei formularbezogenen Änderungen.
     */
    public void revalidateEmergencyDataFormFields() {

        // Order per form: choose the fields to check, evaluate fill state without the flag set,
        // then validate with true only for the form that currentForm names.
        if (patientDataForm != null) {
            patientDataForm.decideWhichFieldsToValidate();
            patientDataForm.evaluateFilled(false);
            // With currentForm at PATIENT_DATA_FORM this passes true here and false to every other
            // form in this method.
            patientDataForm.validateFields(this.currentForm == Sidebar.PATIENT_DATA_FORM);
        }

        if (carerForm != null) {
            carerForm.decideWhichFieldsToValidate();
            carerForm.evaluateFilled(false);
            carerForm.validateFields(this.currentForm == Sidebar.CARER_FORM);
        }

        if (emergencyContactForm != null) {
            emergencyContactForm.decideWhichFieldsToValidate();
            emergencyContactForm.evaluateFilled(false);
            emergencyContactForm.validateFields(this.currentForm == Sidebar.EMERGENCY_CONTACT_FORM);
        }

        if (allergiesForm != null) {
            allergiesForm.decideWhichFieldsToValidate();
            allergiesForm.evaluateFilled(false);
            allergiesForm.validateFields(this.currentForm == Sidebar.ALLERGIES_FORM);
        }

        if (diagnosesForm != null) {
            diagnosesForm.decideWhichFieldsToValidate();
            diagnosesForm.evaluateFilled(false);
            diagnosesForm.validateFields(this.currentForm == Sidebar.DIAGNOSES_FORM);
        }

        if (pregnancyForm != null) {
            pregnancyForm.decideWhichFieldsToValidate();
            pregnancyForm.evaluateFilled(false);
            pregnancyForm.validateFields(this.currentForm == Sidebar.PREGNANCY_FORM);
        }

        if (implantsForm != null) {
            implantsForm.decideWhichFieldsToValidate();
            implantsForm.evaluateFilled(false);
            implantsForm.validateFields(this.currentForm == Sidebar.IMPLANTS_FORM);
        }

        if (communicationDisorderForm != null) {
            communicationDisorderForm.decideWhichFieldsToValidate();
            communicationDisorderForm.evaluateFilled(false);
            communicationDisorderForm.validateFields(this.currentForm == Sidebar.COMMUNICATION_DISORDER_FORM);
        }

        // The medication form is handled through its concrete type: it skips evaluateFilled and
        // instead updates its sidebar button colour after validating.
        if (medicationForm != null) {
            ((MedicationForm) medicationForm).decideWhichFieldsToValidate();
            ((MedicationForm) medicationForm).validateFields(this.currentForm == Sidebar.MEDICATION_FORM);
            ((MedicationForm) medicationForm).evaluateSidebarButtonColor();
        }

        if (otherInformationForm != null) {
            otherInformationForm.decideWhichFieldsToValidate();
            otherInformationForm.evaluateFilled(false);
            otherInformationForm.validateFields(this.currentForm == Sidebar.OTHER_INFORMATION_FORM);
        }

        // Revalidate and repaint make colour or font changes on the sidebar buttons visible at
        // once.
        this.revalidate();
        this.repaint();
    }

    /**
     * Same three-step sequence as the emergency forms for the single eMP data form, guarded the
     * same way against null.
     */
    public void revalidateMediPlanDataFormFields() {
        if (patientDataMPForm != null) {
            patientDataMPForm.decideWhichFieldsToValidate();
            patientDataMPForm.evaluateFilled(false);
            patientDataMPForm.validateFields(this.currentForm == Sidebar.PATIENT_DATA_MP_FORM);
        }

        this.revalidate();
        this.repaint();
    }

    /**
     * Überprüft auf Validität der eingetragenen Daten bei Änderungen der persönlichen Erklärungen.
     */
    public void revalidatePersonalConsentFormFields(boolean initial) {

        // No null check: calling this before showPersonalConsentData has created both forms
        // throws.
        personalConsentBaseDataForm.decideWhichFieldsToValidate();
        // The caller's initial flag goes to both forms unchanged, unlike the emergency method
        // which derives it from currentForm.
        personalConsentBaseDataForm.validateFields(initial);

        personalConsentDataForm.decideWhichFieldsToValidate();
        personalConsentDataForm.validateFields(initial);
    }

    /**
     * Überprüft auf Validität der eingetragenen Daten bei Änderungen der Medikations-Einwilligung.
     * @param initial
     */
    public void revalidateMediPlanConsentFormFields(boolean initial) {

        // Needs showMediPlanConsentData to have created the form first.
        mediPlanConsentBaseDataForm.decideWhichFieldsToValidate();
        mediPlanConsentBaseDataForm.validateFields(initial);
    }

    /**
     * Setzt alle Buttons auf die Grundfarbe zurück, Fehlerfarbe bleibt.
     */
    public void resetSidebarButtonListeners() {

        // Buttons listed twice are reset twice with the same steps.
        for (JideButton sidebarButton : sidebarButtons) {
            // Clearing the background and opacity removes any highlight; the foreground is left
            // alone unless the listener reports an error.
            sidebarButton.setBackground(null);
            sidebarButton.setOpaque(false);

            ChangeListener[] changeListeners = sidebarButton.getChangeListeners();

            for (ChangeListener changeListener : changeListeners) {
                if (changeListener instanceof SidebarButtonChangeListener) {
                    SidebarButtonChangeListener sidebarButtonChangeListener = (SidebarButtonChangeListener) changeListener;

                    // A button whose listener reports an error is turned red here, so errors stay
                    // visible after the reset.
                    if (sidebarButtonChangeListener.getError()) {
                        sidebarButton.setForeground(Color.RED);
                    }

                    // The listener is made inactive and then fed a synthetic event so it reacts to
                    // the inactive state now, not on the next real button change.
                    sidebarButtonChangeListener.setActive(false);
                    sidebarButtonChangeListener.stateChanged(new ChangeEvent(sidebarButton));
                }
            }
        }
    }

    public MainPanel getMainPanel() {
        return mainPanel;
    }

    public enum Module {
        /**
         * Chooses which main-menu pane stays expanded; init only ever picks NFDM or EMP.
         */
        NFDM, DPE, EMP
    }

    /**
     * Gibt den Button auf der linken Seite für NFD zurück.
     *
     * @return JideButton auf der linken Seite wo Hole NFD von Karte steht.
     */
    public JideButton getGetEmergencyDataFromCardButton() {
        return getEmergencyDataFromCardButton;
    }

    /**
     * Gibt den Button auf der linken Seite für MP zurück.
     *
     * @return JideButton auf der linken Seite wo Hole MP von Karte steht.
     */
    public JideButton getGetMediPlanDataFromCardButton() {
        return getMediPlanDataFromCardButton;
    }

    /**
     * Gibt den Button auf der linken Seite für persönliche Erklärungen zurück.
     *
     * @return JideButton auf der linken Seite wo Hole persönliche Erklärungen von Karte steht.
     */
    public JideButton getGetPersonalConsentsFromCardButton() {
        return getPersonalConsentsFromCardButton;
    }

    /**
     * Gibt den Button auf der linken Seite für NFD oder MP, je nach Modul, zurück.
     *
     * @return JideButton auf der linken Seite wo Einwilligung widerrufen und schließen steht.
     */
    public JideButton getRevokeConsentButton() {
        // Only the exact value "Notfalldatenmanagement" returns the NFDM button; any other value,
        // including "eMP", returns the eMP button, and either may be null when its license was
        // off.
        if ("Notfalldatenmanagement".equals(plugin)) {
            return revokeConsentNFDMButton;
        } else {
            return revokeConsentMPButton;
        }
    }

    /**
     * Erstellt eine Dimension, welche auch bei verschiedenen Skalierungen die gleiche Größe beibehält
     */
    private class ResponsiveDimension extends Dimension {

        public ResponsiveDimension(int width, int height) {
            // Both sides are scaled and truncated: with factor 1.75 a height of 10 becomes 17,
            // with factor 1.0 it stays 10.
            super((int) (width * Sidebar.this.evaClient.getFontSizeFactor()), (int) (height * Sidebar.this.evaClient.getFontSizeFactor()));
        }
    }

    /**
     * Ruft die Seite der Patientendaten auf.
     */
    private class PatientDataAction extends AbstractAction {

        private final JideButton sidebarButton;

        /**
         * setAction on the button copies NAME and MNEMONIC_KEY to it; the constructor adds the
         * same button to sidebarButtons a second time.
         */
        public PatientDataAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Patientendaten");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The form is rendered and focused before currentForm changes, so anything running
            // during rendering still sees the previous identifier.
            mainPanel.delegateRenderPanel(patientDataForm, this.sidebarButton);
            patientDataForm.setFocus();
            currentForm = Sidebar.PATIENT_DATA_FORM;
        }
    }

    /**
     * Ruft die Seite der eMP-Daten auf.
     */
    private class PatientDataMPAction extends AbstractAction {

        private final JideButton sidebarButton;

        /**
         * The NAME here replaces the "Daten" text the button was created with.
         */
        public PatientDataMPAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Patientendaten");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            mainPanel.delegateRenderPanel(patientDataMPForm, this.sidebarButton);
            patientDataMPForm.setFocus();
            // Sets PATIENT_DATA_MP_FORM so revalidateMediPlanDataFormFields validates this form as
            // the one shown.
            currentForm = Sidebar.PATIENT_DATA_MP_FORM;
        }
    }

    /**
     * Ruft die Seite der Behandler auf.
     */
    private class CarerAction extends AbstractAction {

        private final JideButton sidebarButton;

        public CarerAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Behandler");
            // Alt+B opens the carer form; each emergency action sets currentForm after rendering,
            // as in PatientDataAction.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            mainPanel.delegateRenderPanel(carerForm, this.sidebarButton);
            carerForm.setFocus();
            currentForm = Sidebar.CARER_FORM;
        }
    }

    /**
     * Ruft die Seite der Notfallkontakte auf.
     */
    private class EmergencyContactAction extends AbstractAction {

        private final JideButton sidebarButton;

        public EmergencyContactAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Notfallkontakt");
            // Alt+N selects the emergency contact page.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_N);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            mainPanel.delegateRenderPanel(emergencyContactForm, this.sidebarButton);
            emergencyContactForm.setFocus();
            currentForm = Sidebar.EMERGENCY_CONTACT_FORM;
        }
    }

    /**
     * Ruft die Seite der Allergien auf.
     */
    private class AllergiesAction extends AbstractAction {

        private final JideButton sidebarButton;

        public AllergiesAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Allergien");
            // Alt+A selects the allergies page.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            mainPanel.delegateRenderPanel(allergiesForm, this.sidebarButton);
            allergiesForm.setFocus();
            currentForm = Sidebar.ALLERGIES_FORM;
        }
    }

    /**
     * Ruft die Seite der Diagnosen auf.
     */
    private class DiagnosesAction extends AbstractAction {

        private final JideButton sidebarButton;

        public DiagnosesAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Diagnosen");
            // Alt+D selects the diagnoses page.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            mainPanel.delegateRenderPanel(diagnosesForm, this.sidebarButton);
            diagnosesForm.setFocus();
            currentForm = Sidebar.DIAGNOSES_FORM;
        }
    }

    /**
     * Ruft die Seite der Schwangerschaft auf.
     */
    private class PregnancyAction extends AbstractAction {

        private final JideButton sidebarButton;

        public PregnancyAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Schwangerschaft");
            // W is used because no other key in this view takes it; the eMP consent action also
            // uses W, but in a different view.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            mainPanel.delegateRenderPanel(pregnancyForm, this.sidebarButton);
            pregnancyForm.setFocus();
            currentForm = Sidebar.PREGNANCY_FORM;
        }
    }

    /**
     * Ruft die Seite Implantate auf.
     */
    private class ImplantsAction extends AbstractAction {

        private final JideButton sidebarButton;

        public ImplantsAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Implantate");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            mainPanel.delegateRenderPanel(implantsForm, this.sidebarButton);
            implantsForm.setFocus();
            currentForm = Sidebar.IMPLANTS_FORM;
        }
    }

    /**
     * Ruft die Seite Kommunikationsstörung und Weglaufgefährdung auf.
     */
    private class CommunicationDisorderAction extends AbstractAction {

        private final JideButton sidebarButton;

        public CommunicationDisorderAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Kommunikationsstörung und Weglaufgefährdung");
            // Alt+K selects the communication disorder page.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_K);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            mainPanel.delegateRenderPanel(communicationDisorderForm, this.sidebarButton);
            communicationDisorderForm.setFocus();
            currentForm = Sidebar.COMMUNICATION_DISORDER_FORM;
        }
    }

    /**
     * Ruft die Seite Medikation auf.
     */
    private class MedicationAction extends AbstractAction {

        private final JideButton sidebarButton;

        public MedicationAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Medikation");
            // Alt+M selects the medication page.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            mainPanel.delegateRenderPanel(medicationForm, this.sidebarButton);
            medicationForm.setFocus();
            currentForm = Sidebar.MEDICATION_FORM;
        }
    }

    /**
     * Ruft die Seite Sonstige Hinweise zu Befunddaten auf.
     */
    private class OtherInformationAction extends AbstractAction {

        private final JideButton sidebarButton;

        public OtherInformationAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Sonstige Hinweise zu den Befunddaten");
            // Alt+H selects the other-information page.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            mainPanel.delegateRenderPanel(otherInformationForm, this.sidebarButton);
            otherInformationForm.setFocus();
            currentForm = Sidebar.OTHER_INFORMATION_FORM;
        }
    }

    /**
     * Ruft die Seite Einwilligung auf.
     */
    private class PersonalConsentBaseDataAction extends AbstractAction {

        private final JideButton sidebarButton;

        public PersonalConsentBaseDataAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Einwilligung");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Unlike the emergency actions this does not change currentForm, which keeps the value
            // from the last emergency or eMP action.
            mainPanel.delegateRenderPanel(personalConsentBaseDataForm, this.sidebarButton);
            personalConsentBaseDataForm.setFocus();
        }
    }

    /**
     * Ruft die Seite persönliche Erklärungen auf.
     */
    private class PersonalConsentDataAction extends AbstractAction {

        private final JideButton sidebarButton;

        public PersonalConsentDataAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Erklärungen");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            mainPanel.delegateRenderPanel(personalConsentDataForm, this.sidebarButton);
            personalConsentDataForm.setFocus();
        }
    }

    /**
     * Ruft die Seite Einwilligung auf.
     */
    private class MediPlanConsentBaseDataAction extends AbstractAction {

        private final JideButton sidebarButton;

        public MediPlanConsentBaseDataAction(JideButton sidebarButton) {
            putValue(Action.NAME, "Einwilligung");
            // Alt+W selects the single form of the eMP consent view.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
            this.sidebarButton = sidebarButton;
            sidebarButtons.add(sidebarButton);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Renders and focuses the form without touching currentForm.
            mainPanel.delegateRenderPanel(mediPlanConsentBaseDataForm, this.sidebarButton);
            mediPlanConsentBaseDataForm.setFocus();
        }
    }
    
    /**
     * Popup öffnen und Aktion starten (Patienteneinwilligung widerrufen und schließen).
     */
    private class RevokeConsentAction extends AbstractAction {

        public RevokeConsentAction(String value) {
            // The name passed in becomes the button text through setAction, here "NFDM".
            putValue(Action.NAME, value);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EvaJnaDialog jnaDialog = EvaJnaDialog.getInstance(evaClient);
            String choice = jnaDialog.showDialog(null, null, "Notfalldatenmanagement", "Patienteneinwilligung widerrufen", "Möchten Sie die Patienteneinwilligung wirklich widerrufen?", "1", true, "");
            // Any answer other than "2" returns without touching the database; equals is called on
            // the answer, so the dialog must not return null.
            if (!choice.equals("2") ) {
                return;
            }

            // The MUMPS K command removes the agreement node of the current patient in ^NFDMDATA.
            String query = "K ^NFDMDATA(\"agreement\"," + evaClient.getPatientID() + ")";

            try {
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), query);
            } catch (MumpsExecuteException | RemoteException ex) {
                // After a failed removal the error is logged and a dialog shown, and execution
                // continues, so the plugin is closed in both the success and the failure case.
                TILog.getInstance().writeToLog("SEVERE", "Fehler beim Entfernen der Einwilligung", ex.getMessage(), false);
                EvaOkDialog okDialog = EvaOkDialog.getInstance(evaClient);
                okDialog.showDialog(null, null, 2, "Notfalldatenmanagement", "Ein Fehler ist aufgetreten", "Das Notfalldatenmanagement muss unerwartet geschlossen werden.");
            }

            // Plugin schließen
            evaClient.closeActivePlugin();
        }
    }

    /**
     * Popup öffnen und Aktion starten (Patienteneinwilligung widerrufen und schließen).
     */
    private class RevokeConsentMPAction extends AbstractAction {

        public RevokeConsentMPAction(String value) {
            putValue(Action.NAME, value);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EvaJnaDialog jnaDialog = EvaJnaDialog.getInstance(evaClient);
            String choice = jnaDialog.showDialog(null, null, "eMP", "Patienteneinwilligung widerrufen", "Möchten Sie die Patienteneinwilligung wirklich widerrufen?", "1", true, "");
            if (!choice.equals("2") ) {
                return;
            }

            // Removes the same ^EMPDATA agreement node that checkAgreement reads, so the next eMP
            // creation for this patient falls back to the agreement dialog.
            String query = "K ^EMPDATA(\"agreement\"," + evaClient.getPatientID() + ")";

            try {
                evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), query);
            } catch (MumpsExecuteException | RemoteException ex) {
                TILog.getInstance().writeToLog("SEVERE", "Fehler beim Entfernen der Einwilligung", ex.getMessage(), false);
                EvaOkDialog okDialog = EvaOkDialog.getInstance(evaClient);
                // The failure dialog uses the same title argument as the NFDM action, with its own
                // message text.
                okDialog.showDialog(null, null, 2, "Notfalldatenmanagement", "Ein Fehler ist aufgetreten", "Das eMP muss unerwartet geschlossen werden.");
            }
            // Plugin schließen
            evaClient.closeActivePlugin();
        }
    }

    /**
     * Klappt alle anderen (vorhandenen) Anklappfenster zu, sobald ein Anklappfenster geöffnet wird.
     */
    private class SidebarCollapsiblePaneListener implements CollapsiblePaneListener {

        @Override
        public void paneExpanding(CollapsiblePaneEvent e) {
            //Nur bei großem hugeFontSizeFactor werden die übrigen Anklappfenster zugeklappt
            if (!hugeFontSizeFactor) {
                // With normal font sizes several panes may stay open, so nothing is collapsed.
                return;
            }

            //Ermitteln, welche Pane angeklickt wird, und alle anderen Anklappfenster zuklappen
            CollapsiblePane sourcePane = ((CollapsiblePane) e.getSource());

            // Reads the current panes list, so after a rebuild only this view's panes are closed;
            // panes that were never registered are not affected, and the source pane itself is
            // skipped.
            for (CollapsiblePane collapsiblePane : collapsiblePanes) {
                if (sourcePane != collapsiblePane) {
                    collapsiblePane.collapse(true);
                }
            }
        }

        /**
         * Only the expanding event is used; this and the other callbacks do nothing.
         */
        @Override
        public void paneExpanded(CollapsiblePaneEvent e) {

        }

        @Override
        public void paneCollapsing(CollapsiblePaneEvent e) {

        }

        @Override
        public void paneCollapsed(CollapsiblePaneEvent e) {

        }
    }
}
