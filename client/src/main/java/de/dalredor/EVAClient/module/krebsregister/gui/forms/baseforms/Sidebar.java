/*
 * Builds the sidebar of the cancer registry module, rebuilds it as the user moves between views,
 * and forwards each choice to the MainPanel. When a real patient is open, the sidebar shows the
 * overviews, that patient's reports, a list of missing mandatory fields and hints. For patient 0
 * it shows the all-patient overviews, hints and settings. showCancerData and
 * showCancerRegistryData replace this with an editing layout for one tumor or one report. Every
 * layout is built in the same order: clear, logo, panes with buttons, spacing, expansion. Click
 * handlers and the save methods share meldungId, lfdnr, tumorID and patientID, and ask the EVA
 * back end for new IDs and running numbers.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.pane.event.CollapsiblePaneListener;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideLabel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.dialogs.ManualDialog;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.sidebarlisteners.RegularFocusListener;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.sidebarlisteners.SidebarButtonChangeListener;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata.ReportDataForm;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.CancerDataPanel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.CancerRegistryDataSelectionPanel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.CancerRegistryPatientDataSelectionPanel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.CancerRegistrySentDataSelectionPanel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.ConfigurationPanel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.PossibleDataPatientSelectionPanel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.PossibleDataSelectionPanel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.ProfilePanel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.ReportDataPanel;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.providers.FontProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.TILog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;

/**
 * Collapsible sidebar whose layouts are torn down and rebuilt with removeAll, so any button
 * reference held in a field belongs to the layout that created it. The buttons only build a target
 * panel and pass it, together with themselves, to the MainPanel, which renders the panel.
 */
public class Sidebar extends CollapsiblePanes {

  /**
   * Every button ever created here, across all rebuilds. createButton adds each one, and the
   * CancerAction and ReportDataAction constructors add their button a second time, so
   * resetSidebarButtonListeners may visit the same button twice. Nothing is ever removed from this
   * list.
   */
  private final ArrayList< JideButton> sidebarButtons = new ArrayList<>();   //Liste aller Buttons
  /**
   * Panes of the current layout, used by SidebarCollapsiblePaneListener to collapse all other
   * panes. Most layout methods start a fresh list, but showCancerData appends to the existing one.
   */
  private ArrayList<CollapsiblePane> collapsiblePanes = new ArrayList< >();
  /**
   * True only when the font size factor is strictly above 1.5, so a factor of exactly 1.5 gives
   * false. When true, the help and last-update panes start collapsed and opening one pane closes
   * the others.
   */
  private boolean hugeFontSizeFactor = false;

  private final MainPanel mainPanel;

  private final EVAClientInterface evaClient; 
  private final EVAConnector connector;
  /**
   * Set only when the configuration button is clicked. saveConfig relies on it, so calling
   * saveConfig before that click finds this field null.
   */
  private ConfigurationPanel configPanel;

  /**
   * Created anew by each showCancerRegistryData call; ReportDataAction and save() work on this
   * instance.
   */
  private ReportDataForm reportDataForm;  
  /**
   * Created anew by each showCancerData call; CancerAction and saveCancer work on this instance.
   */
  private CancerDataPanel cancerDataPanel;

  private boolean newRecord;

  /**
   * ID des in Bearbeitung befindlichen Tumors
   */
  private String tumorID;

  /**
   * Reassigned by both initial layouts. In the per-patient layout it opens the patient's reports,
   * in the patient-0 layout the overview of created reports. showProfilePanel and
   * showReportDataPanel also use it as their sidebar button.
   */
  private JideButton cancerRegistryDataShowButton;
  private JideButton possibleCancerDataShowButton;

  /**
   * These three back-to-overview buttons are created only by showInitialSidebarContent.
   * goToPatient later hands them to overview panels as their sidebar button.
   */
  private JideButton backToOverviewPossibleButton;
  private JideButton backToOverviewCreatedButton;
  private JideButton backToOverviewSentButton;
  
  private JideButton possibleDataShowButton;
  private JideButton cancerRegistrySentDataShowButton;

  private JideButton profileDataShowButton;
  private JideButton prmButton;
  /**
   * Label inside the missing-fields pane, filled by showErrorListforEntry. It exists only after
   * showInitialSidebarContent has run at least once.
   */
  private JLabel showErrorList;
  
  /**
   * The six hint fragments are shown as six separate labels, one per line, in the hints pane of
   * both initial layouts.
   */
  private final String hint1 = "Die Krebsregister bieten allen meldepflichtigen Ärzten ";
  private final String hint2 = "Schulungen, Videos und Informationsmaterial ";
  private final String hint3 = "auf ihren Websites an. Bitte nutzen Sie diese, um ";
  private final String hint4 ="inhaltliche/medizinische Fragestellungen ";
  private final String hint5 = "zu klären bzw. wenden sich an das entsprechende ";
  private final String hint6 = "Krebsregister.";
  /**
   * Form identifiers. goToPatient switches on CANCER_DATA_FORM and CANCER_SENT_DATA_FORM, and
   * treats any other value as the possible-reports view.
   */
  public final static int REPORT_DATA_1_FORM = 0;
  public final static int REPORT_DATA_FORM = 1;
  public final static int CANCER_DATA_FORM = 21;
  public final static int CANCER_SENT_DATA_FORM = 22;
  public final static int POSSIBLE_DATA_FORM = 23;

  /**
   * Overview selectors understood by openOverviewData. The back-to-overview buttons pass them to
   * goToPatient, alongside the matching form identifier.
   */
  public final static int overviewPossible = 1; // mögliche Krebsregistermeldungen
  public final static int overviewCreated = 2; // erstellte Krebsregistermeldungen
  public final static int overviewSent = 3; // versendete Krebsregistermeldungen

  //Hier wird gespeichert, welche Reitkarte bzw. welches Formular derzeit angezeigt wird
  private int currentForm = REPORT_DATA_FORM; //Standard ist das Meldedaten-Formular

  private final String plugin;

  /**
   * ID and running number of the report being edited. save() reuses both when meldungId is not
   * blank. copyDataFromID overwrites them after a successful copy.
   */
  private String meldungId;
  private String lfdnr;
  private String reportingType; 
  private String recordSign;  

  /**
   * Patient whose data the sidebar works on; 0 selects the all-patient layout. goToPatient
   * replaces it when switching patients, and it is unboxed in comparisons, so it must not be null.
   */
  private Long patientID;

  /**
   * The font factor is read here once and cached in hugeFontSizeFactor. ResponsiveDimension,
   * however, reads the factor again each time it is built.
   */
  public Sidebar(MainPanel mainPanel, EVAClientInterface evaClient, EVAConnector connector, String plugin, Long patientID) {
    this.mainPanel = mainPanel;
    this.evaClient = evaClient;
    this.patientID = patientID;
    this.connector = connector;
    setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
    hugeFontSizeFactor = (evaClient.getFontSizeFactor() > 1.5);
    this.plugin = plugin;
    // init must run last, because the layout methods it calls read mainPanel, evaClient, connector
    // and hugeFontSizeFactor, which are set above.
    init();
  }
  
  private void init() {
 
     // Any positive ID gets the per-patient layout. 0 or a negative ID gets the all-patient
     // layout, and then no report ID is taken from the main panel.
     if (patientID > 0) {  //Nicht bei Patient UEID 0
      showInitialSidebarContent();
      // Only stores the main panel's report ID in meldungId; no data is loaded at this point.
      openRegistryData(mainPanel.getMeldungId()); 
    
    } else {
      
         showInitialSidebarContentPatient0();  //Einträge der Sidebar für Uebersichtsformulare in eVA
      }
      
   }
  
  
  public void setCurrentForm(int currentForm) {
    this.currentForm = currentForm;
  }

  public int getCurrentForm() {
    return currentForm;
  }
  
  public String getRecordSign(){
    return recordSign;
  }
  
  public void setRecordSign(String recordSign){
    this.recordSign = recordSign;
  }

  /**
   * Builds the per-patient layout in four numbered panes: overviews, this patient's reports,
   * missing mandatory fields, and hints. The number in each title is underlined, and the same
   * number appears in the tooltip.
   */
  public void showInitialSidebarContent() {  

    int counter_sidebar = 1;

    collapsiblePanes = new ArrayList < >();

    // Clearing first stops a rebuild from stacking a second copy of every pane under the old ones.
    removeAll();

    addLogo();
    

    CollapsiblePane cancerRegistryOverviewPane = createOuterCollapsiblePane("<html><u>" + counter_sidebar + "</u> Übersichten</html>");
    cancerRegistryOverviewPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
    cancerRegistryOverviewPane.setToolTipText("(" + counter_sidebar + ") Übersichten alle Patienten");
    
    backToOverviewPossibleButton = createButton("mögliche Meldungen alle Patienten", cancerRegistryOverviewPane);
    // Each overview button leaves the current patient by switching to patient 0 and opens the
    // matching all-patient overview. For example, the created-reports button passes
    // overviewCreated and CANCER_DATA_FORM.
    backToOverviewPossibleButton.addActionListener((ActionEvent e) -> {
                    goToPatient(0L,  overviewPossible, POSSIBLE_DATA_FORM, true);});
    backToOverviewCreatedButton = createButton("erstellte Meldungen alle Patienten", cancerRegistryOverviewPane);
    backToOverviewCreatedButton.addActionListener((ActionEvent e) -> {
                    goToPatient(0L,  overviewCreated, CANCER_DATA_FORM, true);});
    backToOverviewSentButton = createButton("versendete Meldungen alle Patienten", cancerRegistryOverviewPane);
    backToOverviewSentButton.addActionListener((ActionEvent e) -> {
             goToPatient(0L,  overviewSent, CANCER_SENT_DATA_FORM, true);});

    counter_sidebar++;

    collapsiblePanes.add(cancerRegistryOverviewPane);
    add(cancerRegistryOverviewPane);
    
    CollapsiblePane cancerRegistryDataPane = createOuterCollapsiblePane("<html><u>" + counter_sidebar + "</u> Verwaltung der Krebsregistermeldungen</html>");
    cancerRegistryDataPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
    cancerRegistryDataPane.setToolTipText("(" + counter_sidebar + ") Verwaltung der Krebsregistermeldungen");
    cancerRegistryDataShowButton = createButton("Meldungen des Patienten", cancerRegistryDataPane);
    cancerRegistryDataShowButton.addActionListener((ActionEvent e) -> {
          // The lambda reads meldungId, patientID and tumorID when the button is clicked, not when
          // it is built, so it always sees the current values of these fields.
          CancerRegistryPatientDataSelectionPanel cancerRegistryDataSelectionPanel = new CancerRegistryPatientDataSelectionPanel(evaClient, this, cancerRegistryDataShowButton, meldungId, patientID, tumorID);
          mainPanel.delegateRenderPanel(cancerRegistryDataSelectionPanel, cancerRegistryDataShowButton);
        });
   
    possibleCancerDataShowButton = createButton("mögliche Meldungen des Patienten", cancerRegistryDataPane);
    possibleCancerDataShowButton.addActionListener((ActionEvent e) -> {
          PossibleDataPatientSelectionPanel possibleDataSelectionPanel = new PossibleDataPatientSelectionPanel(evaClient, this, possibleCancerDataShowButton, patientID);
          mainPanel.delegateRenderPanel(possibleDataSelectionPanel, possibleCancerDataShowButton);
        });
    
    counter_sidebar++;

    collapsiblePanes.add(cancerRegistryDataPane);
    add(cancerRegistryDataPane);

    // Leere Pane für Fehlerliste
    CollapsiblePane errorListPane = createOuterCollapsiblePane("<html><u>" + counter_sidebar + "</u> Fehlende Pflichtfelder der Meldung</html>");
    errorListPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
    errorListPane.setToolTipText("(" + counter_sidebar + ") Pflichtfelder"); 
    // The label starts empty. showErrorListforEntry later fills it or hides it.
    showErrorList = createLabel("", errorListPane);
    
    counter_sidebar++;

    collapsiblePanes.add(errorListPane);  
    add(errorListPane);
   
     // Hinweise über Sidebar
    CollapsiblePane hintPane = createOuterCollapsiblePane("<html><u>" + counter_sidebar + "</u> Hinweise</html>");
    hintPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
   
    createLabel(hint1, hintPane);
    createLabel(hint2, hintPane); 
    createLabel(hint3, hintPane); 
    createLabel(hint4, hintPane);   
    createLabel(hint5, hintPane);
    createLabel(hint6, hintPane);
   
    
     
    counter_sidebar++;
    collapsiblePanes.add(hintPane);

    add(hintPane);
    
  
    // The two rigid areas give 20 unscaled pixels of space below the panes, scaled by the font
    // factor.
    add(Box.createRigidArea(new ResponsiveDimension(0, 10)));
    
    add(Box.createRigidArea(new ResponsiveDimension(0, 10)));

    // Added after the last pane, so the remaining height is taken up below the panes instead of
    // stretching them.
    addExpansion();
    setGap(0);

    revalidate();
  }
  
   /**
    * Builds the all-patient layout for patient 0: report overviews, hints and settings. Only this
    * layout creates possibleDataShowButton, cancerRegistrySentDataShowButton and prmButton, which
    * showConfiguration, openOverviewData and the selection shortcuts click.
    */
   public void showInitialSidebarContentPatient0() {  

    int counter_sidebar = 1;

    collapsiblePanes = new ArrayList < >();

    removeAll();

    addLogo();
    
    
    CollapsiblePane cancerRegistryDataPane = createOuterCollapsiblePane("<html><u>" + counter_sidebar + "</u> Verwaltung der Krebsregistermeldungen</html>");
    cancerRegistryDataPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
    cancerRegistryDataPane.setToolTipText("(" + counter_sidebar + ") Verwaltung der Krebsregistermeldungen");
    possibleDataShowButton = createButton("Übersicht mögliche Meldungen", cancerRegistryDataPane);
   
    possibleDataShowButton.addActionListener((ActionEvent e) -> {
          // recordSign is read at click time and handed to the possible-reports overview.
          PossibleDataSelectionPanel possibleDataSelectionPanel = new PossibleDataSelectionPanel(evaClient, connector, this, possibleDataShowButton, recordSign);
          mainPanel.delegateRenderPanel(possibleDataSelectionPanel, possibleDataShowButton);
        });
      
   
    cancerRegistryDataShowButton = createButton("Übersicht erstellte Meldungen", cancerRegistryDataPane);
    cancerRegistryDataShowButton.addActionListener((ActionEvent e) -> {
          CancerRegistryDataSelectionPanel cancerRegistrySelectionPanel = new CancerRegistryDataSelectionPanel(evaClient, this, cancerRegistryDataShowButton);
          mainPanel.delegateRenderPanel(cancerRegistrySelectionPanel, cancerRegistryDataShowButton);
        });
 
    cancerRegistrySentDataShowButton = createButton("Übersicht versendete Meldungen", cancerRegistryDataPane);
    cancerRegistrySentDataShowButton.addActionListener((ActionEvent e) -> {
          CancerRegistrySentDataSelectionPanel cancerRegistrySentDataSelectionPanel = new CancerRegistrySentDataSelectionPanel(evaClient, this, cancerRegistrySentDataShowButton);
             
          mainPanel.delegateRenderPanel(cancerRegistrySentDataSelectionPanel, cancerRegistrySentDataShowButton);
        });
 
    counter_sidebar++;

    collapsiblePanes.add(cancerRegistryDataPane);
    add(cancerRegistryDataPane);
   
   

     // Hinweise über Sidebar
    CollapsiblePane hintPane_Patient0 = createOuterCollapsiblePane("<html><u>" + counter_sidebar + "</u> Hinweise</html>");
    hintPane_Patient0.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
   
    createLabel(hint1, hintPane_Patient0);
    createLabel(hint2, hintPane_Patient0); 
    createLabel(hint3, hintPane_Patient0); 
    createLabel(hint4, hintPane_Patient0);   
    createLabel(hint5, hintPane_Patient0);
    createLabel(hint6, hintPane_Patient0);
   
     
    counter_sidebar++;
    collapsiblePanes.add(hintPane_Patient0);

    add(hintPane_Patient0);
    

    CollapsiblePane settingsPane = createOuterCollapsiblePane("<html><u>" + counter_sidebar + "</u> Einstellungen</html>");
    settingsPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
    settingsPane.setToolTipText("(" + counter_sidebar + ") Einstellungen");
    profileDataShowButton = createButton("Übersicht Melder", settingsPane);
    profileDataShowButton.addActionListener((ActionEvent e) -> {
          // Builds a new profile panel on each click, with fixed flags and an empty string.
          ProfilePanel profilePanel = new ProfilePanel(evaClient, this, false, true, false, ""); 
          mainPanel.delegateRenderPanel(profilePanel,profileDataShowButton);
        });
    prmButton = createButton("Konfiguration", settingsPane);
    prmButton.addActionListener((ActionEvent e) -> {
          // The panel is kept in configPanel so that saveConfig can later save this same instance.
          configPanel = new ConfigurationPanel(evaClient, this); 
          mainPanel.delegateRenderPanel(configPanel, prmButton);
        });
    
    counter_sidebar++;

    collapsiblePanes.add(settingsPane);
    add(settingsPane);
      
    add(Box.createRigidArea(new ResponsiveDimension(0, 10)));
    
    add(Box.createRigidArea(new ResponsiveDimension(0, 10)));

    addExpansion();
    setGap(0);

    revalidate();
  }

  /**
   * Button action that shows the tumor form. Its name supplies the button text and Alt+T as the
   * mnemonic. It requires cancerDataPanel to be set, which showCancerData does before it clicks
   * the button.
   */
  private class CancerAction extends AbstractAction { 

    private final JideButton sidebarButton;

    public CancerAction(JideButton sidebarButton) {
      super();
      putValue(Action.NAME, "neuen Tumor anlegen");
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);
      this.sidebarButton = sidebarButton;
      sidebarButtons.add(sidebarButton);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Renders the panel, moves focus into it, and records CANCER_DATA_FORM as the current form.
      mainPanel.delegateRenderPanel(cancerDataPanel, sidebarButton);
      cancerDataPanel.setFocus();
      currentForm = CANCER_DATA_FORM;
    }

  }

  /**
   * Button action that shows the report form, with Alt+M as the mnemonic. It requires
   * reportDataForm to be set, which showCancerRegistryData does before it clicks the button.
   */
  private class ReportDataAction extends AbstractAction {

    private final JideButton sidebarButton;

    public ReportDataAction(JideButton sidebarButton) {
      super();
      putValue(Action.NAME, "Meldedaten");
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
      this.sidebarButton = sidebarButton;
      sidebarButtons.add(sidebarButton);
    }

    @Override
    public void actionPerformed(ActionEvent e) { 
      mainPanel.delegateRenderPanel(reportDataForm, sidebarButton); 
      reportDataForm.setFocus();  
      currentForm = REPORT_DATA_FORM; 
    }

  } 

  /**
   * Switches the sidebar into the tumor editing layout and opens a CancerDataPanel prefilled with
   * the given diagnosis values. The panel is created, rendered and focused before the sidebar is
   * cleared. The button click then renders it once more and sets currentForm, after which the
   * tumor and help panes are added.
   */
  public void showCancerData(String diagnose, String diagnoseDatum, String lokalisation, String tumorID, boolean edit) {
  
    CollapsiblePane cancerDataPane = createOuterCollapsiblePane("Krebsregistermeldung");
    cancerDataPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
    collapsiblePanes.add(cancerDataPane);
    JideButton cancerButton = createButton("neuer Tumor", cancerDataPane);
    cancerButton.setAction(new CancerAction(cancerButton));

    // The ID is trimmed, and null stays null. saveCancer treats both null and an empty result as a
    // new tumor and then generates an ID.
    this.tumorID = tumorID != null ? tumorID.trim() : null;

    // Clearing the report ID makes a later save() take the branch that generates a new report ID
    // and running number.
    meldungId = "";
    cancerDataPanel = new CancerDataPanel(evaClient, this,cancerButton, diagnose, diagnoseDatum, lokalisation, edit, patientID, this.tumorID);
    mainPanel.delegateRenderPanel(cancerDataPanel, cancerButton);
    cancerDataPanel.setFocus();

    CollapsiblePane helpPane = createOuterCollapsiblePane("Hilfe");
    helpPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
    // With large fonts the help pane starts collapsed, so the editing pane gets most of the
    // height.
    if (hugeFontSizeFactor) {
      helpPane.collapse(true);

    }
    collapsiblePanes.add(helpPane);
    JideButton manualButton = createButton("Anleitung zur Tastatursteuerung", helpPane);
    manualButton.setMnemonic(KeyEvent.VK_Z);
    manualButton.addActionListener(e -> 
    {
        // Each click builds a new manual dialog; the dialog itself handles its display.
        new ManualDialog(evaClient);
    });

    removeAll();

    addLogo();
    cancerButton.doClick();
      
    add(Box.createRigidArea(new Dimension(0, 10)));
    add(cancerDataPane);
    add(Box.createRigidArea(new Dimension(0, 10)));
    add(helpPane);

    addExpansion();
    setGap(0);

    revalidate();
  }

  
  
  /**
   * Works only after the patient-0 layout has been built, because prmButton is created there.
   */
  public void showConfiguration() {
    prmButton.doClick();
    
  }  

  /**
   * Switches the sidebar into the report editing layout for one report type, prefilled from the
   * back end. When copyFromID is true, the report given by lfdnr is first copied, and the copy is
   * then edited. The form is built, rendered and focused before the sidebar is cleared and
   * refilled; the button click then renders it again and sets currentForm.
   */
  public void showCancerRegistryData(String lfdnr, String meldungID, String createdAt, String meldungstyp, boolean copyFromID, String tumorID) {
    collapsiblePanes = new ArrayList<>();
    
    CollapsiblePane lastEditPane = createOuterCollapsiblePane("Letzte Aktualisierung");
    lastEditPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
    if (hugeFontSizeFactor) {
      lastEditPane.collapse(true);
    }
    collapsiblePanes.add(lastEditPane);
    JLabel lastEditLabel = new JLabel();

    // A null or empty creation time shows a fixed placeholder text in place of the date.
    if (null != createdAt && !createdAt.isEmpty()) {
      lastEditLabel.setText(createdAt);
    } else {
      lastEditLabel.setText("Unbekannt oder Datensatz ist neu");
    }
    lastEditLabel.setForeground(Color.WHITE);
    lastEditLabel.setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
    lastEditLabel.setFont(FontProvider.getInstance().getFont14());
    lastEditLabel.setHorizontalAlignment(SwingConstants.LEFT);  
    lastEditPane.add(lastEditLabel);

    CollapsiblePane cancerDataPane = createOuterCollapsiblePane("Krebsregistermeldung");
    cancerDataPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
    collapsiblePanes.add(cancerDataPane);
    JideButton reportDataButton = createButton("Meldedaten", cancerDataPane);
    reportDataButton.setAction(new ReportDataAction(reportDataButton));

    
    HashMap<String, String> existingValues = new HashMap<>();    
    // copyDataFromID returns the new running number. It returns "" when a back-end call fails and
    // "no index" when nothing could be copied; both turn into null here.
    if (copyFromID) {
        lfdnr = copyDataFromID(lfdnr, meldungstyp);
        if ("".equals(lfdnr) || "no index".equals(lfdnr)) {
            lfdnr = null;
        }
    }
       
    // With a null lfdnr, existingValues stays empty and the form opens blank. If copying failed,
    // lfdnr is set to null above, so the lookups below are skipped.
    if (lfdnr != null) {
       // Each entry costs one back-end call through getMeldung. A Diagnose report makes 16 calls;
       // an unknown report type loads only the "Meldung" part. A failed lookup stores "" under its
       // key instead of leaving the key out.
       existingValues.put("Meldung", getMeldung(lfdnr, "Meldung"));
        
       /*
        Meldung: bei allen Meldungstypen
        Grunddaten Diagnose: bei Diagnose
        Leistungszustand: bei Diagnose / Verlauf
        cTNM: bei Diagnose / OP / Verlauf
        pTNM: bei Diagnose
        ModuleAllgemein: bei Diagnose / OP / Strahlentherapie / Systemische Therapie / Verlauf
        ModulMamma: bei Diagnose / OP / Verlauf
        ModulDarm: bei Diagnose / OP / Verlauf
        ModulProstata: bei Diagnose / OP / Verlauf
        ModulMalignesMelanom: bei Diagnose / OP / Verlauf
        ModulDKKR: bei OP / Diagnose / Verlauf
        Histologie: bei Diagnose / OP / Verlauf
        weitere Klassifikationen: bei Diagnose / OP / Verlauf
        Genetik: bei Diagnose / OP
        fruehere Tumorerkrankungen: bei Diagnose
        Fernmetastasen: bei Diagnose / Verlauf
        Tumorkonferenz: nur bei Tumorkonferenz
        OP: nur bei OP
        ST: nur bei Strahlentherapie
        SYST: nur bei Systemische Therapie
        Verlauf: nur bei Verlauf
        Tod: nur bei Tod
        Komplikationen: bei OP
        */

        if ("Diagnose".equals(meldungstyp)) {
           existingValues.put("Grunddaten Diagnose", getMeldung(lfdnr, "Grunddaten Diagnose"));
           existingValues.put("Leistungszustand", getMeldung(lfdnr, "Leistungszustand"));
           existingValues.put("cTNM", getMeldung(lfdnr, "cTNM"));
           existingValues.put("pTNM", getMeldung(lfdnr, "pTNM"));
           existingValues.put("ModuleAllgemein", getMeldung(lfdnr, "ModuleAllgemein"));
           existingValues.put("ModulMamma", getMeldung(lfdnr, "ModulMamma"));
           existingValues.put("ModulDarm", getMeldung(lfdnr, "ModulDarm"));
           existingValues.put("ModulProstata", getMeldung(lfdnr, "ModulProstata"));
           existingValues.put("ModulMalignesMelanom", getMeldung(lfdnr, "ModulMalignesMelanom"));
           existingValues.put("ModulDKKR", getMeldung(lfdnr, "ModulDKKR"));
           existingValues.put("Histologie", getMeldung(lfdnr, "Histologie"));
           existingValues.put("weitere Klassifikationen", getMeldung(lfdnr, "weitere Klassifikationen"));
           existingValues.put("fruehere Tumorerkrankungen", getMeldung(lfdnr, "fruehere Tumorerkrankungen"));
           existingValues.put("Fernmetastasen", getMeldung(lfdnr, "Fernmetastasen"));
           existingValues.put("Genetik", getMeldung(lfdnr, "Genetik"));        
        } else if ("Tod".equals(meldungstyp)) {
           existingValues.put("Tod", getMeldung(lfdnr, "Tod"));
        } else if ("Tumorkonferenz".equals(meldungstyp)) {
           existingValues.put("Tumorkonferenz", getMeldung(lfdnr, "Tumorkonferenz"));
        } else if ("OP".equals(meldungstyp)) {
           existingValues.put("OP", getMeldung(lfdnr, "OP"));
           existingValues.put("Komplikationen", getMeldung(lfdnr, "Komplikationen"));
           existingValues.put("ModuleAllgemein", getMeldung(lfdnr, "ModuleAllgemein"));
           existingValues.put("ModulDarm", getMeldung(lfdnr, "ModulDarm"));
           existingValues.put("ModulMalignesMelanom", getMeldung(lfdnr, "ModulMalignesMelanom"));
           existingValues.put("ModulProstata", getMeldung(lfdnr, "ModulProstata"));
           existingValues.put("ModulDKKR", getMeldung(lfdnr, "ModulDKKR"));
           existingValues.put("ModulMamma", getMeldung(lfdnr, "ModulMamma"));
           existingValues.put("Histologie", getMeldung(lfdnr, "Histologie"));
           existingValues.put("weitere Klassifikationen", getMeldung(lfdnr, "weitere Klassifikationen"));
           existingValues.put("Genetik", getMeldung(lfdnr, "Genetik"));
           existingValues.put("cTNM", getMeldung(lfdnr, "cTNM"));
        } else if ("Strahlentherapie".equals(meldungstyp)) {
           existingValues.put("ST", getMeldung(lfdnr, "ST"));
           existingValues.put("ModuleAllgemein", getMeldung(lfdnr, "ModuleAllgemein"));
        } else if ("Verlauf".equals(meldungstyp)) {
           existingValues.put("Verlauf", getMeldung(lfdnr, "Verlauf"));
           existingValues.put("Leistungszustand", getMeldung(lfdnr, "Leistungszustand"));
           existingValues.put("ModuleAllgemein", getMeldung(lfdnr, "ModuleAllgemein"));
           existingValues.put("ModulDarm", getMeldung(lfdnr, "ModulDarm"));
           existingValues.put("ModulMalignesMelanom", getMeldung(lfdnr, "ModulMalignesMelanom"));
           existingValues.put("ModulProstata", getMeldung(lfdnr, "ModulProstata"));
           existingValues.put("ModulMamma", getMeldung(lfdnr, "ModulMamma"));
           existingValues.put("ModulDKKR", getMeldung(lfdnr, "ModulDKKR"));
           existingValues.put("cTNM", getMeldung(lfdnr, "cTNM"));
           existingValues.put("Histologie", getMeldung(lfdnr, "Histologie"));
           existingValues.put("weitere Klassifikationen", getMeldung(lfdnr, "weitere Klassifikationen"));
           existingValues.put("Fernmetastasen", getMeldung(lfdnr, "Fernmetastasen"));
        } else if ("Systemische Therapie".equals(meldungstyp)) {
           existingValues.put("SYST", getMeldung(lfdnr, "SYST"));
           existingValues.put("ModuleAllgemein", getMeldung(lfdnr, "ModuleAllgemein"));
        }       
    }
    
    // The form receives the map, which is empty for a new or uncopyable report, together with the
    // report type and the current tumor and patient.
    reportDataForm = new ReportDataForm(evaClient, this, reportDataButton, meldungstyp, existingValues, tumorID, patientID);
    mainPanel.delegateRenderPanel(reportDataForm, reportDataButton); 
  
    reportDataForm.setFocus();
    
    CollapsiblePane helpPane = createOuterCollapsiblePane("Hilfe");
    helpPane.addCollapsiblePaneListener(new SidebarCollapsiblePaneListener());
    if (hugeFontSizeFactor) {
      helpPane.collapse(true);

    }
    collapsiblePanes.add(helpPane);
    JideButton manualButton = createButton("Anleitung zur Tastatursteuerung", helpPane);
    manualButton.setMnemonic(KeyEvent.VK_Z);
    manualButton.addActionListener(e -> 
    {
        new ManualDialog(evaClient);
    });
   
    removeAll();

    addLogo();
     
    // Revalidates and repaints while the sidebar holds only the logo; the panes are added after
    // the click below.
    revalidateCancerRegistryDataFormFields();
        
    reportDataButton.doClick();  //Einsprungpunkt für Meldung
    
    add(lastEditPane);
    add(Box.createRigidArea(new Dimension(0, 10)));
    add(cancerDataPane);
    add(Box.createRigidArea(new Dimension(0, 10)));
    add(helpPane);

    addExpansion();
    setGap(0);

    revalidate();
  }
  
   /**
    * Adds the logo centred on an opaque white background, followed by 10 pixels of space scaled by
    * the font factor. Each layout calls this right after removeAll, so the logo is always the
    * first component.
    */
   private void addLogo(){
       JLabel logoAbasoft = new JLabel(
              Icons.getImageIcon("","","abasoftlogo" ) ,SwingConstants.CENTER);
      
      logoAbasoft.setOpaque(true);
      logoAbasoft.setBackground(Color.WHITE);
      this.add(logoAbasoft);
      add(Box.createRigidArea(new ResponsiveDimension(0, 10)));
   
   }
  
  /**
   * In the per-patient layout this opens the patient's reports, in the patient-0 layout the
   * overview of created reports, depending on which layout last set the button.
   */
  public void showCancerRegistryDataSelection() {
    cancerRegistryDataShowButton.doClick();
    
  }
  
  /**
   * Needs the patient-0 layout, where cancerRegistrySentDataShowButton is created.
   */
  public void showCancerRegistrySentDataSelection() {
    cancerRegistrySentDataShowButton.doClick();
    
  }
  
  public void showCancerRegistryDataPatient0Selection() {
    possibleDataShowButton.doClick();
    
  }

  public void showProfilePanel(ProfilePanel profilePanel) { 
    mainPanel.delegateRenderPanel(profilePanel, cancerRegistryDataShowButton);
  }

  public void showReportDataPanel(ReportDataPanel reportDataPanel) {
    mainPanel.delegateRenderPanel(reportDataPanel, cancerRegistryDataShowButton);
  }

  /**
   * Passes the cancel-action code through to the main panel unchanged.
   */
  public void switchCancelButtonAction(int cancelAction) {
    mainPanel.delegateSwitchCancelButtonAction(cancelAction);
  }

  /**
   * Creates a white, left-aligned sidebar button and registers it in sidebarButtons. Each button
   * gets its own change listener, which carries the error and active state read by
   * resetSidebarButtonListeners, and its own focus listener. The tooltip repeats the button text.
   */
  private JideButton createButton(String text, CollapsiblePane parentPane) {
    JideButton button = new JideButton(text);
    button.setForeground(Color.WHITE);
    button.setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
    button.setFont(FontProvider.getInstance().getFont14());
    button.setHorizontalAlignment(SwingConstants.LEFT);
   
    button.addChangeListener(new SidebarButtonChangeListener());
    button.addFocusListener(new RegularFocusListener());
    button.setToolTipText(text);  //Alternativer Text der Tooltipp bei mouseover
    sidebarButtons.add(button);
    parentPane.add(button);
    return button;
  }

  private JTextArea createTextArea(String text, CollapsiblePane parentPane) {
    JTextArea textArea = new JTextArea(text);
    textArea.setForeground(Color.WHITE);
    textArea.setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
    textArea.setFont(FontProvider.getInstance().getFont14());
  
    textArea.addFocusListener(new RegularFocusListener());
    parentPane.add(textArea);

    return textArea;
  }

  /**
   * Plain white text label added to the pane. Unlike buttons, labels are not registered in
   * sidebarButtons and get no focus listener.
   */
  private JLabel createLabel(String text, CollapsiblePane parentPane) {
    JLabel label = new JLabel(text);
    label.setForeground(Color.WHITE);
    label.setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
    label.setFont(FontProvider.getInstance().getFont14());
    parentPane.add(label);
    return label;
  }

  private JideLabel createJideLabel(String text, CollapsiblePane parentPane) {
    JideLabel label = new JideLabel(text);
    label.setForeground(Color.WHITE);
    label.setBackground(ColorProvider.SIDEBAR_BACKGROUND_COLOR);
    label.setFont(FontProvider.getInstance().getFont14());
    parentPane.add(label);
    return label;
  }
  
  /**
   * Builds a pane with a green title, which starts expanded and emphasised. The name is used both
   * as the title and as the component name, so HTML titles also end up as component names.
   */
  private CollapsiblePane createOuterCollapsiblePane(String name) {
    CollapsiblePane pane = new CollapsiblePane(name);
    pane.setName(name);
    pane.setForeground(Color.WHITE);
    pane.setFont(FontProvider.getInstance().getFont16());
    pane.setBackground(ColorProvider.GREEN_TITLE_COLOR);
    // Dadurch, dass bei add(componenent) anstelle der contentPane mit einem JPanel gerechnet wird, wird für jede Pane ein JPanel erstellt
    JPanel labelPanel = new JPanel(); 
    labelPanel.setOpaque(true);
    BoxLayout labelPanelBoxLayout = new BoxLayout(labelPanel, BoxLayout.Y_AXIS);
    labelPanel.setLayout(labelPanelBoxLayout);
    labelPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));  
    labelPanel.setBackground(ColorProvider.SIDEBAR_PANEL_COLOR);

    // The content pane is replaced by a panel with a vertical BoxLayout and an 8/10 pixel inner
    // margin, so that children added to the pane are stacked one below the other.
    pane.setContentPane(labelPanel);
    try {

      // Expanding can be vetoed by a listener. A veto is only logged, and the pane is still
      // returned, possibly collapsed.
      pane.setCollapsed(false);
    } catch (PropertyVetoException e) {
      TILog.getInstance().writeToLog("SEVERE", "Fehler beim automatischen Ausklappen einer Pane", e.getMessage(), false);
    }
    pane.setEmphasized(true);
    return pane;
  }

  public boolean isNewRecord() {
    return newRecord;
  }

  public void setNewRecord(boolean newRecord) {
    this.newRecord = newRecord;
  }

  public void revalidateCancerRegistryDataFormFields() {
    
    revalidate();
    repaint();
  }

  /**
   * For every registered button, clears the background and makes it transparent. Buttons whose
   * change listener reports an error turn red; the others keep their current text colour. Every
   * listener is then marked inactive. Each step sets a fixed value, so visiting a button twice
   * gives the same result.
   */
  public void resetSidebarButtonListeners() { // Setzt alle Buttons zurück, fehlerhafte werden rot markiert

    for (JideButton sidebarButton : sidebarButtons) {
      sidebarButton.setBackground(null);
      sidebarButton.setOpaque(false);
      ChangeListener[] changeListeners = sidebarButton.getChangeListeners();
      
      for (ChangeListener changeListener : changeListeners) {

        if (changeListener instanceof SidebarButtonChangeListener) {
          
          if (((SidebarButtonChangeListener) changeListener).getError()) {
              
              sidebarButton.setForeground(Color.RED);
           
          }
          
          ((SidebarButtonChangeListener) changeListener).setActive(false);
        }
      }
    }
  }

  public MainPanel getMainPanel() {
    return mainPanel;
  }

  /**
   * Saves the tumor form and returns "gespeichert" on success. It returns the error list produced
   * by the panel when fields fail, and "" when a back-end call throws.
   */
  public String saveCancer() {
    String saveData = "";
    String returnValue = "";
    try {
        
      String laufendeNrTumor;

      // A new tumor gets a new ID from the GUID routine and the next free tumor index for the
      // patient. An existing tumor looks up its current index by patient and ID.
      if (tumorID == null || tumorID.isEmpty()) {
          
        // The new ID is stored in the field before the panel saves. A second saveCancer call
        // therefore takes the existing-tumor branch.
        tumorID = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
          "W $$GUID^UTIL1()");
        
        laufendeNrTumor = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getNextIndexCancer^KRMDATA(" + patientID + ")");
        
        // If the back end prints the text "null", the index is requested once more, and that
        // second result is used whatever it is.
        if ("null".equals(laufendeNrTumor)) {
            
          laufendeNrTumor = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getNextIndexCancer^KRMDATA(" + patientID + ")");  
        }
      } else {
          
          laufendeNrTumor = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getIndexForCancerID^KRMDATA(" + patientID + ",\"" + tumorID + "\")");  
           
        }
    
      // Wenn keine Fehler - leeren String, sonst kommt Fehlertabelle
      saveData = cancerDataPanel.save(tumorID, laufendeNrTumor);
      
    } catch (RemoteException | MumpsExecuteException ex) {
      Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
      return "";
    }
    
    if (saveData.isEmpty()) {
      returnValue = "gespeichert";
      
    }else {
        
      returnValue = saveData;   //Fehlerliste
      
    }
  
    return returnValue;
  }

  /**
   * Saves the report form. It returns "gespeichert" when the form's save returns true, and "" when
   * that save fails or a back-end call throws, in which case the form's save is not called.
   */
  public String save() {

    String returnValue = "";
    boolean saveData = false;
    try {
      String meldungID;
      String newNr;

      // A non-blank meldungId means an existing or copied report, which keeps its ID and running
      // number. Otherwise a new ID and the next free report index for the patient are requested.
      if (meldungId != null && !meldungId.trim().isEmpty()) {
          
        meldungID = meldungId;
        newNr = lfdnr;
    } else {
        
        meldungID = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$GUID^UTIL1()");

        newNr = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getNextIndex^KRMDATA(" + patientID + ")");

        // As in saveCancer, a printed "null" leads to exactly one more request.
        if ("null".equals(newNr)) {
            
          newNr = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getNextIndex^KRMDATA(" + patientID + ")");

      }
    }
    saveData = reportDataForm.save(meldungID, newNr);
    } catch (RemoteException | MumpsExecuteException ex) {
      Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    if (saveData) {
        returnValue = "gespeichert";
    } else {
        returnValue = "";
    }
    
    return returnValue;
  }
  
  /**
   * Needs configPanel, which is set only by clicking the configuration button, and reports
   * "gespeichert" whatever the panel's save does.
   */
  public String saveConfig() {
    
    configPanel.save();
    return "gespeichert";
  }
  

    /**
     * Fetches one part of a stored report. For example, patient 42, running number 3 and part "OP"
     * send W $$getMeldung^KRMDATA(42,3,"OP"). A null running number returns "" without calling the
     * back end, and a failed call is logged and also gives "".
     */
    private String getMeldung(String lfdnr, String part) {

    String returnValue = "";
    
    if (lfdnr == null) {
       return returnValue;     
    }
    
    try {

      returnValue = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
        "W $$getMeldung^KRMDATA(" + patientID + "," + lfdnr + ",\"" + part + "\")");

    } catch (RemoteException | MumpsExecuteException ex) {
      Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
    }

    return returnValue;
  }

  public void setReportingType(String reportingType) {
    this.reportingType = reportingType;
  }

  public void setMeldungID(String meldungId) {
    this.meldungId = meldungId;
  }

  public void setLfdnr(String lfdnr) {
    this.lfdnr = lfdnr;
  }

  /**
   * All three overloads pass null as the button to the main panel; the button argument is not
   * passed on.
   */
  public void delegateRenderPanel(ProfilePanel profilePanel, JButton button) {
    mainPanel.delegateRenderPanel(profilePanel, null);
  }

  public void delegateRenderPanel(ReportDataPanel reportDataPanel, JButton button) {
    mainPanel.delegateRenderPanel(reportDataPanel, null);
  }
  
    public void delegateRenderPanel(CancerDataPanel cancerDataPanel, JButton button) {
    mainPanel.delegateRenderPanel(cancerDataPanel, null);
    }

  public void delegateUpdatePatientHeader() {
    mainPanel.delegateUpdatePatientHeader();
  }
  
    public void delegateUpdatePatientHeader(Long patientenID) {
    mainPanel.delegateUpdatePatientHeader(patientenID);
  }
  
  /**
   * With large fonts, expanding any pane collapses every other pane in the current
   * collapsiblePanes list, so only one pane is open at a time. With normal fonts it does nothing.
   * The other three callbacks are empty.
   */
  private class SidebarCollapsiblePaneListener implements CollapsiblePaneListener {

    @Override
    public void paneExpanding(CollapsiblePaneEvent cpe) {
      if (!hugeFontSizeFactor) {
        return;
      }
      CollapsiblePane sourcePane = (CollapsiblePane) cpe.getSource();
      // Reads the field at event time, so the listener always works on the panes of the most
      // recent layout.
      for (CollapsiblePane collapsiblePane : collapsiblePanes) {
        if (sourcePane != collapsiblePane) {
          collapsiblePane.collapse(true);
        }

      }
    }

    @Override
    public void paneExpanded(CollapsiblePaneEvent cpe) {
    }

    @Override
    public void paneCollapsing(CollapsiblePaneEvent cpe) {
    }

    @Override
    public void paneCollapsed(CollapsiblePaneEvent cpe) {
    }
  }
  
    /**
     * Asks the back end to copy the report with the given running number and type under a freshly
     * generated report ID, and returns the new running number. A new ID is requested even when the
     * copy then fails.
     */
    private String copyDataFromID(String lfdnrValue, String meldungstyp) {
  
    String lfdnrNew = "";
      
    try {
      
      String meldungID = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$GUID^UTIL1()");
    
      lfdnrNew = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(),
        "W $$copyData^KRMDATA(" + patientID + "," + lfdnrValue + ",\"" + meldungstyp + "\",\"" + meldungID + "\")");
      
      // Only a successful copy moves meldungId and lfdnr to the copy, so a later save() updates
      // the copy and not the source. If a call throws, the method returns "" and the fields stay
      // unchanged.
      if (!lfdnrNew.equals("no index")) {
      
         meldungId = meldungID;
         lfdnr = lfdnrNew;
         
      }
      
    } catch (RemoteException | MumpsExecuteException ex) {
        
      Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
      
    } 
    return lfdnrNew; 
  }

    /**
     * Switches the client to another patient and shows the requested view. With openKRM, the
     * sidebar is rebuilt for the new patient and one view is opened: positive IDs go to the
     * per-patient layout, 0 or negative IDs to the all-patient layout. Without openKRM, the plugin
     * is closed and the patient is opened in the terminal. Back-end errors are logged and leave
     * the sidebar as it is.
     */
    public void goToPatient(Long patientId, int menueEntry, int formID, boolean openKRM) {
        try {

            if (openKRM) {
             evaClient.switchToPatient(evaClient.getUCI(), false, patientId);
             mainPanel.delegateUpdatePatientHeader(patientId);
             // Updated before the rebuild, because both layouts and their click handlers read
             // patientID.
             patientID = patientId;
               if (patientId > 0) {
               showInitialSidebarContent();
                switch (formID){
                    // Both report forms open the patient's reports list. Every other form ID,
                    // including POSSIBLE_DATA_FORM, opens the patient's possible reports.
                    case CANCER_DATA_FORM:
                    case CANCER_SENT_DATA_FORM:
                      cancerRegistryDataShowButton.doClick();
                    break;
                    default:
                      possibleCancerDataShowButton.doClick();   
                }
                 
               } else {
                  showInitialSidebarContentPatient0();
                  switch (formID){
                      
                  // For patient 0 the overview panel is built directly. It receives the
                  // back-to-overview button from the last per-patient layout as its sidebar
                  // button, not a button of the newly built layout.
                  case CANCER_DATA_FORM:
                      
                    CancerRegistryDataSelectionPanel cancerRegistryDataSelectionPanel = new
                     CancerRegistryDataSelectionPanel(evaClient, this, backToOverviewCreatedButton);
                     
                     mainPanel.delegateRenderPanel(cancerRegistryDataSelectionPanel, backToOverviewCreatedButton);
                  break; 
                  case CANCER_SENT_DATA_FORM:
                      
                     CancerRegistrySentDataSelectionPanel cancerRegistrySentDataSelectionPanel = new
                     CancerRegistrySentDataSelectionPanel(evaClient, this, backToOverviewSentButton);
                     
                   mainPanel.delegateRenderPanel(cancerRegistrySentDataSelectionPanel, backToOverviewSentButton);
                  break; 
                 
                 default:
                   PossibleDataSelectionPanel possibleDataSelectionPanel = new PossibleDataSelectionPanel(evaClient, connector, 
                     this, backToOverviewPossibleButton, recordSign);
                mainPanel.delegateRenderPanel(possibleDataSelectionPanel, backToOverviewPossibleButton);
                }
               }
            
            
            } else {
                
               // The plugin is closed first, and then the terminal command for this patient is
               // issued.
               mainPanel.closePlugin();
               evaClient.executeInTerminal(evaClient.getUCI(), false, "P " + patientId, "k f"); 
               
               }
            
            } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
            
            } 
        }
       
    /**
     * Only records the report ID for later use by save() and the click handlers; nothing is
     * loaded.
     */
    private void openRegistryData(String meldungID) {
        meldungId = meldungID;
       
    }

    /**
     * Shows the missing mandatory fields when errors is not blank, otherwise hides the label. In
     * the list, each '#' becomes a line break, so "A#B" is shown as "<html>A<br/>B</html>".
     * errorsList must not be null when errors is not blank.
     */
    public void showErrorListforEntry(String errors, String errorsList) {

    if (errors != null && !errors.trim().isEmpty()) {
      showErrorList.setVisible(true);
      String tmp = errorsList.replace("#", "<br/>");
      showErrorList.setText("<html>" + tmp + "</html>");
    }  else {
    showErrorList.setVisible(false); 
       }
       // Revalidates in both branches, so the pane resizes to the new label height, or to no label
       // at all.
       revalidate();
  
    }

    /**
     * Opens an empty tumor form with the given diagnosis and blank date, localisation and tumor
     * ID. The tumor is not saved here; saveCancer later generates its ID.
     */
    public void createCancerforPatient(long patientID, String diagnose) {
   
    showCancerData(diagnose, "", "", "", false);
    
    }

    /**
     * Clicks the overview button of the patient-0 layout that matches overviewPossible,
     * overviewCreated or overviewSent. Any other value does nothing, and null throws when it is
     * unboxed for the comparison.
     */
    public void openOverviewData(Integer overviewID) {
   
   if (overviewPossible == overviewID)  
      possibleDataShowButton.doClick();
   else if (overviewCreated == overviewID)  
      cancerRegistryDataShowButton.doClick();
   else if (overviewSent == overviewID)  
      cancerRegistrySentDataShowButton.doClick();
   
    }
  
  /**
   * Dimension scaled by the client's current font factor, truncated toward zero. With a factor of
   * 1.25, (0, 10) becomes (0, 12), because 12.5 is cut to 12.
   */
  private class ResponsiveDimension extends Dimension {
    /**
     * Responsive Dimension.
     *
     * @param width  Pixel width to gets multiplied by FontSizeFactor
     * @param height Pixel height to gets multiplied by FontSizeFactor
     */
    public ResponsiveDimension(int width, int height) {
      super((int) (evaClient.getFontSizeFactor() * width), (int) (evaClient.getFontSizeFactor() * height));
    }
  }  
}
