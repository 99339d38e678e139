/*
 * Builds the client's right-hand sidebar: a north area showing either PAL labels and a patient
 * photo or a default photo, with a search field panel below them, and an OutlookTabbedPane holding
 * six content panels. updateGUI is the main entry point. It chooses the patient-related or
 * non-patient-related view from the patient ID, swaps the tab configuration stored for each view
 * in java.util.prefs, and then starts delayed refreshes of labels, photo and the selected tab. The
 * pane listens to its own tab model, so selecting a tab refreshes that tab, and to the content
 * panels, so their "TTT" events update tab tooltips. The *EDT methods move updates onto the Swing
 * event thread, and cleanup resets all panels when the patient ID is negative.
 */
package de.dalredor.EVAClient.eastside;

import com.jidesoft.pane.OutlookTabbedPane;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.eastside.briefe.BrieflistePanel;
import de.dalredor.EVAClient.eastside.erezept.ERezeptPanel;
import de.dalredor.EVAClient.eastside.evaarchiv.ArcDocumentPanel;
import de.dalredor.EVAClient.eastside.pal.PalPanel;
import de.dalredor.EVAClient.eastside.patientphoto.PhotoPanel;
import de.dalredor.EVAClient.eastside.suche.SuchfeldPanel;
import de.dalredor.EVAClient.eastside.wartezimmer.WartezimmerPanel;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.terminverwaltung.terminauskunft.TerminAuskunftPanel;
import de.dalredor.EVAClient.module.terminverwaltung.terminplan.TerminPlanPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StandardEastSidePane extends JPanel implements ChangeListener, PropertyChangeListener
{
	/**
	 * Base preference path. loadConfig and saveConfig append "patient_related" or
	 * "not_patient_related" and the subnodes "/visible_tabs" and "/tab_order", so the two views
	 * keep separate tab settings.
	 */
	private static final String prefsNode = "/de/dalredor/EVAClient/EVAClient/eastside/tabbedpane/";
	private final EVAClient evaClient;
	private final Logger logger;
	/**
	 * Forces the appointment plan tab to load once even when the name checks in
	 * updateShowingTabComponent would skip it. updateGUI sets it again when the patient ID is
	 * negative.
	 */
	private volatile boolean firstInit = true;
	
	/**
	 * Zufallszahlengenerator für zufällige Verzögerungszeiten
	 * der GUI-Komponentenaktualisierungen.
	 */
	private Random random;
	/**
	 * While true, saveConfig returns without writing and updateGUI loads the configuration of the
	 * current view instead of swapping views; cleanup sets it back to true.
	 */
	private boolean firstStartup = true;
	
	/**
	 * Um festzustellen, ob die PAL oder PP oder nichts angezeigt wurde, als die GUI aktualisiert wurde.
	 */
	private boolean viewIsPatientRelated;
	/**
	 * Checked by updateGUI after the negative-ID check, so a disabled pane can still be cleaned
	 * up.
	 */
	private boolean isEnabled = true;
	/**
	 * Width is 300 scaled by the font size factor (factor 1.5 gives 450); height follows the
	 * terminal panel's preferred height.
	 */
	private Dimension prefSize;
	private JPanel northPanel;
	private OutlookTabbedPane outlookTabbedPane;
	
	/**
	 * Das Panel der PAL-Bezeichner
	 */
	private PalPanel palPanel;
	
	/**
	 * Das Panel des Wartezimmerbildschirms
	 */
	private WartezimmerPanel wartezimmerPanel;
	
	/**
	 * Das Panel des Standardbildschirms, wenn kein Patientenfoto angezeigt wird.
	 */
	private PhotoPanel noPatientPhotoPanel;
	
	/**
	 * Das Panel des Patientenfotos
	 */
	private PhotoPanel patientPhotoPanel;
	
	/**
	 * Das Panel der Dokumentenliste
	 */
	private ArcDocumentPanel arcDocumentPanel;
	
	/**
	 * Das Panel der Terminauskunft
	 */
	private TerminAuskunftPanel terminAuskunftPanel;
	
	/**
	 * Das Panel der Briefliste
	 */
	private BrieflistePanel brieflistePanel;
	
	/**
	 * Das Panel des Terminplans
	 */
	private TerminPlanPanel terminPlanPanel;
	
	/**
	 * Das Panel der Suchfelder
	 */
	private SuchfeldPanel suchfeldPanel;
	
	/**
	 * Das Panel der E-Rezepte
	 */
	private ERezeptPanel eRezeptPanel;
	
	/**
	 * Creates every child panel, but only the north panel is added here; the tab pane is attached
	 * later by updateGUI or enableComponents(true).
	 */
	public StandardEastSidePane(EVAClient evaClient)
	{
		this.evaClient = evaClient;
		logger = evaClient.getLogger();
		
		initComponents();
	}

	/**
	 * Rebuilds the north panel from scratch on each call, so components never pile up. When
	 * disabled, only the default photo remains; the search panel and the tab pane are dropped.
	 */
	public void enableComponents(boolean enabled)
	{
		isEnabled = enabled;
		
		northPanel.removeAll();
		
		if (enabled)
		{
			if (viewIsPatientRelated)
			{
				if (palPanel != null && evaClient.getTerminalPanel().espShowPal.value)
				{
					northPanel.add(palPanel, BorderLayout.CENTER);
				}
				if (patientPhotoPanel != null && evaClient.getTerminalPanel().espShowPatientPhoto.value)
				{
					// The photo goes EAST when the PAL takes CENTER, and otherwise takes CENTER
					// itself so it fills the space.
					northPanel.add(patientPhotoPanel,
							evaClient.getTerminalPanel().espShowPal.value ? BorderLayout.EAST : BorderLayout.CENTER);
				}
			}
			else if (noPatientPhotoPanel != null)
			{
				northPanel.add(noPatientPhotoPanel, BorderLayout.CENTER);
			}
			if (suchfeldPanel != null) northPanel.add(suchfeldPanel, BorderLayout.SOUTH);
			add(outlookTabbedPane, BorderLayout.CENTER);
		}
		else
		{
			if (noPatientPhotoPanel != null) northPanel.add(noPatientPhotoPanel, BorderLayout.CENTER);
			remove(outlookTabbedPane);
		}
		// Needed after adding and removing children, otherwise the old layout stays on screen.
		validate(); repaint();
	}
	
	/**
	 * Clears each content panel after saving its own configuration, then saves the sidebar layout
	 * of the view that was showing and detaches the tab pane.
	 */
	public final void cleanup()
	{
		northPanel.removeAll();
		if (palPanel != null) palPanel.removeLabels();
		if (noPatientPhotoPanel != null) northPanel.add(noPatientPhotoPanel, BorderLayout.CENTER);
		if (patientPhotoPanel != null) patientPhotoPanel.cleanup();
		if (arcDocumentPanel != null)
		{
			arcDocumentPanel.saveConfig();
			arcDocumentPanel.removeDocuments();
		}
		if (brieflistePanel != null)
		{
			brieflistePanel.saveConfig();
			brieflistePanel.removeDocuments();
		}
		if (terminAuskunftPanel != null)
		{
			terminAuskunftPanel.saveConfig();
			terminAuskunftPanel.removeTermine();
		}
		if (terminPlanPanel != null)
		{
			terminPlanPanel.saveConfig();
			terminPlanPanel.removeTermine();
		}
		if (wartezimmerPanel != null) wartezimmerPanel.cleanup();
		if (suchfeldPanel != null) suchfeldPanel.cleanup();
		if (eRezeptPanel != null) eRezeptPanel.cleanup();

		// Must run before firstStartup is set to true, because saveConfig returns immediately
		// while that flag is set.
		saveConfig(viewIsPatientRelated);
		firstStartup = true;
		// The listener is removed before the selection is cleared, so setSelectedIndex(-1) does
		// not start a tab refresh through stateChanged.
		outlookTabbedPane.getModel().removeChangeListener(this);
		outlookTabbedPane.setBottomButtonCount(outlookTabbedPane.getTabCount());
		outlookTabbedPane.setSelectedIndex(-1);
		remove(outlookTabbedPane);
	}

	/**
	 * Runs directly when already on the event dispatch thread, otherwise queues the call there
	 * with invokeLater.
	 */
	public final void updatePALEDT(final boolean clearList, final long delay)
	{
		if (SwingUtilities.isEventDispatchThread())
			updatePAL(clearList, delay);
		else
			SwingUtilities.invokeLater(() -> updatePAL(clearList, delay));
	}
	
	/**
	 * Labels are shown only with a non-empty UCI and a positive patient ID.
	 */
	private void updatePAL(boolean clearList, long delay)
	{
		if (palPanel != null && !evaClient.getUCI().isEmpty() && evaClient.getPatientID() > 0)
			palPanel.showLabels(clearList, delay);
	}
	
	public final void updatePhotoEDT(final long delay)
	{
		if (SwingUtilities.isEventDispatchThread())
			updatePhoto(delay);
		else
			SwingUtilities.invokeLater(() -> updatePhoto(delay));
	}
	
	/**
	 * With a positive patient ID, shows the patient photo after the given delay; with zero or a
	 * negative ID, shows the default photo at once.
	 */
	private void updatePhoto(long delay)
	{
		if (evaClient.getPatientID() > 0)
		{
			if (patientPhotoPanel != null) patientPhotoPanel.showImage(delay);
		}
		else if (noPatientPhotoPanel != null) noPatientPhotoPanel.showImage(0);
	}
	
	/**
	 * Führt die Aktualisierungen für die aktuell angezeigte GUI-Komponente in der Seitenleiste durch.
	 * @param patientRelated true bei patientenbezogenem Aufruf, sonst false
	 */
	public final void updateShowingTabComponentEDT(final boolean patientRelated, final String[] params, final long delay)
	{
		if (SwingUtilities.isEventDispatchThread())
			updateShowingTabComponent(patientRelated, params, delay);
		else
			SwingUtilities.invokeLater(() -> updateShowingTabComponent(patientRelated, params, delay));
	}
	
	/**
	 * Führt die Aktualisierung für die sichtbare GUI-Komponente in der Seitenleiste durch.
	 * Ist der Parameter delay kleiner 0, dann wird die Aktualisierung nach einer zufälligen Verzögerung
	 * kleiner als der Betrag des Parameterwertes in Sekunden (höchstens 30) durchgeführt.
	 * @param patientRelated true bei patientenbezogenem Aufruf, sonst false
	 * @param params Parameter zum Aktualisieren
	 * @param delay eine Verzögerungszeit für die Aktualisierung
	 */
	private void updateShowingTabComponent(boolean patientRelated, String[] params, long delay)
	{
		// Null when no tab is selected (index -1); the whole refresh is then skipped.
		Component selectedComponent = outlookTabbedPane.getSelectedComponent();
		
		if (!evaClient.getUCI().isEmpty() & selectedComponent != null)
		{
			String name = "";
			
			// params[0] names the target area; an empty name means "refresh whatever tab is
			// showing".
			if (params != null && params.length > 0)
				name = params[0];
			
			// A negative delay becomes a random wait: it is clamped at -30, then drawn from 0 up
			// to |delay|*1000 exclusive. For example, -5 gives 0 to 4999, and -45 is clamped so it
			// gives less than 30000. A zero or positive delay passes through unchanged.
			if (delay < 0)
			{
				if (delay < -30) delay = -30;
				delay = random.nextLong(delay * -1000);
			}
			if (selectedComponent instanceof WartezimmerPanel)
			{
				// The waiting room refreshes only for unnamed calls, and only when a TV UCI is
				// set.
				if (name.isEmpty() && !evaClient.getTvUCI().isEmpty())
					wartezimmerPanel.showWartezimmer(evaClient.getTvUCI(), delay);
			}
			else if (selectedComponent instanceof ArcDocumentPanel)
			{
				if (name.isEmpty() || "ARCHIV".equals(name))
				{
					// A third parameter overrides the client's UCI: {"ARCHIV", "x", "U2"} shows
					// the documents for "U2".
					String uci = params == null || params.length <= 2 ? evaClient.getUCI() : params[2];
					
					arcDocumentPanel.showDocuments(delay, uci);
				}
			}
			else if (selectedComponent instanceof TerminAuskunftPanel)
			{
				// && binds tighter than ||, so the tab refreshes for an unnamed call or for
				// "TERMIN" whose params[3] is "TNR"; an appointment UCI is needed in both cases.
				if (!evaClient.getTmUCI().isEmpty() && (name.isEmpty() ||
						"TERMIN".equals(name) && params != null && params.length > 3 && "TNR".equals(params[3])))
					terminAuskunftPanel.showTermine(delay);
			}
			else if (selectedComponent instanceof BrieflistePanel)
			{
				if (name.isEmpty() || "BRIEF".equals(name))
					brieflistePanel.showDocuments(delay);
			}
			else if (selectedComponent instanceof TerminPlanPanel)
			{
				// Refreshes for a non-patient unnamed call, for any "TERMIN" call, or once after
				// firstInit.
				if (!evaClient.getTmUCI().isEmpty() &&
						((!patientRelated && name.isEmpty()) || "TERMIN".equals(name) || firstInit))
				{
					// Cleared even when the branch below shows nothing, for example with five or
					// more params whose params[3] is not "TP".
					firstInit = false;
					
					// Four or fewer params show the full plan with empty filters. {"TERMIN", "a",
					// "b", "TP", "K"} calls showTermine(false, "K", "", delay); a sixth value
					// fills the last argument.
					if (params == null || params.length <= 4)
						terminPlanPanel.showTermine(true, "", "", delay);
					else if ("TP".equals(params[3]))
					{
						String tk = params[4];
						String ttj = params.length > 5 ? params[5] : "";
						
						terminPlanPanel.showTermine(false, tk, ttj, delay);
					}
				}
			}
			else if (selectedComponent instanceof ERezeptPanel)
			{
				// Unlike the other tabs, the e-prescription panel receives the full params array.
				if (name.isEmpty() || "EREZEPT".equals(name))
					eRezeptPanel.showRezepte(evaClient.getUCI(), params, delay);
			}
		}
	}
	
	/**
	 * A negative patient ID means no session: the sidebar is cleaned up and firstInit is set
	 * again. A zero ID selects the non-patient view and a positive ID the patient view.
	 */
	public void updateGUI(boolean patientRelated)
	{
		if (evaClient.getPatientID() < 0)
		{
			cleanup();
			firstInit = true;
			return;
		}
		if (!isEnabled) return;

		// The listener and the tab pane are taken off while a configuration loads, so
		// setSelectedIndex in loadConfig does not start a refresh; both are restored at the end.
		outlookTabbedPane.getModel().removeChangeListener(this);
		remove(outlookTabbedPane);
		// After the first start, the configuration changes only when the view changes. If the view
		// was non-patient and the ID becomes 42, the non-patient layout is saved and the patient
		// layout is loaded.
		if (firstStartup)
		{
			loadConfig(evaClient.getPatientID() > 0);
			firstStartup = false;
		}
		else if (evaClient.getPatientID() > 0 && !viewIsPatientRelated)
		{
			saveConfig(false);
			loadConfig(true);
		}
		else if (evaClient.getPatientID() == 0 && viewIsPatientRelated)
		{
			saveConfig(true);
			loadConfig(false);
		}
		
		// Updated only after the switch checks above, because those compare the new ID with the
		// previous view.
		viewIsPatientRelated = evaClient.getPatientID() > 0;
		
		// Fotos
		if (viewIsPatientRelated)
		{
			northPanel.removeAll();
			if (evaClient.getTerminalPanel().espShowPal.value)
			{
				palPanel.setMySize();
				northPanel.add(palPanel, BorderLayout.CENTER);
			}
			else northPanel.remove(palPanel);
			if (evaClient.getTerminalPanel().espShowPatientPhoto.value)
				northPanel.add(patientPhotoPanel, evaClient.getTerminalPanel().espShowPal.value ?
						BorderLayout.EAST : BorderLayout.CENTER);
			else
				northPanel.remove(patientPhotoPanel);
		}
		else
		{
			// Leaving the patient view clears the PAL labels before the default photo replaces
			// them.
			palPanel.removeLabels();
			northPanel.removeAll();
			northPanel.add(noPatientPhotoPanel, BorderLayout.CENTER);
		}
		northPanel.add(suchfeldPanel, BorderLayout.SOUTH);
		northPanel.validate();
		
		// Seitenleistenkomponenten
		add(outlookTabbedPane, BorderLayout.CENTER);
		validate(); repaint();
		
		// Staggered delays of 100, 200 and 300 are passed to label, photo and tab refreshes;
		// patientRelated from the caller affects only the appointment plan condition.
		updatePALEDT(false, 100);
		updatePhoto(200);
		updateShowingTabComponent(patientRelated, null, 300);
		outlookTabbedPane.getModel().addChangeListener(this);
	}

	private void initComponents()
	{
		setBackground(Color.WHITE);
		// Seeded from nanoTime; used only for the random refresh delays.
		random = new Random(System.nanoTime());
		prefSize = new Dimension((int) (300 * evaClient.getFontSizeFactor()),
				evaClient.getTerminalPanel().getPreferredSize().height);
		
		// Fotos
		noPatientPhotoPanel = new PhotoPanel(evaClient, null);
        // The patient photo panel gets a default icon, while the no-patient panel gets none.
        patientPhotoPanel = new PhotoPanel(evaClient, Icons.getImageIcon("64", "apps", "system-users"));
        palPanel = new PalPanel(evaClient);
		northPanel = new JPanel(new BorderLayout());
		northPanel.add(noPatientPhotoPanel, BorderLayout.CENTER);
        
        // Seitenleiste
        outlookTabbedPane = new OutlookTabbedPane();
        outlookTabbedPane.setMinimumSize(prefSize);
        outlookTabbedPane.setPreferredSize(prefSize);
        outlookTabbedPane.setTabPlacement(SwingConstants.TOP);
        
        // Terminplan
        terminPlanPanel = new TerminPlanPanel(evaClient, true, prefSize);
        outlookTabbedPane.addTab(terminPlanPanel.getTitle(), terminPlanPanel.getIcon(),
        		terminPlanPanel, terminPlanPanel.getTip());
        // Mnemonic indices 0 to 5 follow the order of the addTab calls, so inserting a tab means
        // shifting the indices after it.
        outlookTabbedPane.setMnemonicAt(0, terminPlanPanel.getMnemonic());
        // Five panels register this pane for property changes; the waiting room panel does not, so
        // its tooltip is never updated through propertyChange.
        terminPlanPanel.addPropertyChangeListener(this);
        
        // WARTEZIMMER
        wartezimmerPanel = new WartezimmerPanel(evaClient, prefSize);
        outlookTabbedPane.addTab(wartezimmerPanel.getTitle(), wartezimmerPanel.getIcon(),
        		wartezimmerPanel, wartezimmerPanel.getTip());
        outlookTabbedPane.setMnemonicAt(1, wartezimmerPanel.getMnemonic());
        
        // TERMIN
        terminAuskunftPanel = new TerminAuskunftPanel(evaClient);
        outlookTabbedPane.addTab(terminAuskunftPanel.getTitle(), terminAuskunftPanel.getIcon(),
        		terminAuskunftPanel, terminAuskunftPanel.getTip());
        outlookTabbedPane.setMnemonicAt(2, terminAuskunftPanel.getMnemonic());
        terminAuskunftPanel.addPropertyChangeListener(this);
        
        // ARCHIV
        arcDocumentPanel = new ArcDocumentPanel(evaClient);
        outlookTabbedPane.addTab(arcDocumentPanel.getTitle(), arcDocumentPanel.getIcon(),
        		arcDocumentPanel, arcDocumentPanel.getTip());
        outlookTabbedPane.setMnemonicAt(3, arcDocumentPanel.getMnemonic());
        arcDocumentPanel.addPropertyChangeListener(this);
        
        // BRIEF
        brieflistePanel = new BrieflistePanel(evaClient);
        outlookTabbedPane.addTab(brieflistePanel.getTitle(), brieflistePanel.getIcon(),
        		brieflistePanel, brieflistePanel.getTip());
        outlookTabbedPane.setMnemonicAt(4, brieflistePanel.getMnemonic());
        brieflistePanel.addPropertyChangeListener(this);
        
        // EREZEPT
        eRezeptPanel = new ERezeptPanel(evaClient);
        outlookTabbedPane.addTab(eRezeptPanel.getTitle(), eRezeptPanel.getIcon(),
        		eRezeptPanel, eRezeptPanel.getTip());
        outlookTabbedPane.setMnemonicAt(5, eRezeptPanel.getMnemonic());
        eRezeptPanel.addPropertyChangeListener(this);
        
        outlookTabbedPane.setBottomButtonCount(outlookTabbedPane.getTabCount());
        // Starts with no tab selected, so no tab refresh runs before updateGUI.
        outlookTabbedPane.setSelectedIndex(-1);
        outlookTabbedPane.getModel().addChangeListener(this);
        outlookTabbedPane.addMouseListener(new TabbedPaneMouseListener());
        
        // Suchfelder
        suchfeldPanel = new SuchfeldPanel(evaClient, this, outlookTabbedPane);
        
        // Layout des Hauptpanels
        setLayout(new BorderLayout(0, 0));
        add(northPanel, BorderLayout.NORTH);
	}

	@SuppressWarnings("serial")
	private class TabbedPaneMouseListener extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			maybeShowPopupList(e);
		}
		
		@Override
		public void mouseReleased(MouseEvent e)
		{
			maybeShowPopupList(e);
		}

		/**
		 * Checked on both press and release because platforms differ in which event is the popup
		 * trigger. A new menu is built on each trigger: a disabled title, a separator and one
		 * action.
		 */
		private void maybeShowPopupList(MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				final JPopupMenu popupMenu = new JPopupMenu();
				
				final JMenuItem popupMenuTitle = new JMenuItem("Seitenleiste");
				popupMenuTitle.setEnabled(false);
				popupMenu.add(popupMenuTitle);
				popupMenu.add(new JSeparator());
				
				popupMenu.add(new JMenuItem(new AbstractAction()
				{
					{
						putValue(Action.NAME, "Aktive Schaltfläche deselektieren");
						putValue(Action.SHORT_DESCRIPTION, "Deselektiert die aktuelle Schaltfläche");
						putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
						putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-clear-list"));
						putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-clear-list"));
					}

					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Clearing the selection fires stateChanged, but the model then reports no
						// selection, so no refresh runs.
						outlookTabbedPane.setSelectedIndex(-1);
					}
				}));
				
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
	
	/**
	 * Lädt die Konfiguration der Seitenleiste für die entsprechende Ansicht
	 * (patientenbezogen oder {@literal nicht-}patientenbezogen).
	 * @param patientRelated true, wenn die patientenbezogene Seitenleiste
	 * 	geladen werden soll, sonst false
	 */
	 private void loadConfig(boolean patientRelated)
	 {
		String prefsNodeRelated = prefsNode + (patientRelated ? "patient_related" : "not_patient_related");
		String prefsNodeRelatedVisibleTabs = prefsNodeRelated + "/visible_tabs";
		String prefsNodeRelatedTabOrder = prefsNodeRelated + "/tab_order";
		
		try
		{
			// Reihenfolge und Sichtbarkeit der Seitenleistenbereiche
	        String[] tabOrder = outlookTabbedPane.getTabOrder();
			// Stored entries whose key is not a current tab are removed from the preferences.
			List<String> tabbedPaneComponentList = Arrays.asList(tabOrder);
			TreeMap<Integer, String> orderMap = new TreeMap<>();
			// The 999 entry gives lastKey() a value even before any stored position is read. Tabs
			// with no stored position, or with a position already taken, go to the highest free key
			// below the current highest key, so they sort after the stored positions.
			orderMap.put(999, "dummy"); // Ausgangswert für lastKey()
			Preferences prefs = Preferences.userRoot().node(prefsNodeRelatedTabOrder);
            String[] keys = prefs.keys();
            
            for (String key : keys)
            {
            	if (!tabbedPaneComponentList.contains(key))
            		prefs.remove(key); // wenn GUI-Element fehlt bzw. nicht enthalten ist
            	else
            	{
            		int value = prefs.getInt(key, -1);
            		
	            	// Missing or duplicate positions go to free keys below 999. With stored A=0,
	            	// B=0, C=1 read in that order, A takes 0, B takes 998 and C takes 1, giving
	            	// the order A, C, B.
	            	if (value == -1 || orderMap.containsKey(value))
	            	{
	            		int free = orderMap.lastKey() - 1;
	            		while (orderMap.containsKey(free)) free--;
	            		orderMap.put(free, key);
	            	}
	            	else
	            		orderMap.put(value, key);
            	}
            }
            int i = 0;
            
            // The placeholder is removed before copying, so it never becomes a tab name.
            orderMap.remove(999);
            for (Map.Entry<Integer, String> entry : orderMap.entrySet())
            {
				Integer key = entry.getKey();
            	
            	// Only non-negative keys are copied, and at most tabOrder.length of them; slots
            	// not overwritten keep their current titles.
            	if (key > -1 && i < tabOrder.length)
            	{
            		tabOrder[i] = entry.getValue();
            		i++;
            	}
            }
            // An order that setTabOrder rejects is only logged at INFO, so a corrupt preference
            // does not stop the rest of the load.
            try { outlookTabbedPane.setTabOrder(tabOrder); }
            catch (IllegalArgumentException | IndexOutOfBoundsException e)
            {
            	logger.log(Level.INFO, "Die gespeicherte Tab-Reihenfolge der Seitenleiste ist inkonsitent");
            }
            prefs = Preferences.userRoot().node(prefsNodeRelatedVisibleTabs);
            keys = prefs.keys();
			for (String key : keys)
            {
            	if (!tabbedPaneComponentList.contains(key))
            		prefs.remove(key);
            	else
            	{
	            	i = 0;
	                // Visibility is applied by finding the key's index in the order that was just
	                // applied.
	                for (String tab : outlookTabbedPane.getTabOrder())
	                {
	                	if (key.equals(tab)) outlookTabbedPane.setTabVisibleAt(i, prefs.getBoolean(key, true));
	                	i++;
	                }
            	}
            }
		}
		catch (BackingStoreException e)
		{
			logger.log(Level.INFO, "Die Konfiguration der Seitenleiste konnte nicht eingelesen werden", e);
		}
		
		// Read outside the try block, so these values are applied even if the key lists could not
		// be read.
		Preferences prefs = Preferences.userRoot().node(prefsNodeRelated);
		outlookTabbedPane.setBottomButtonCount(prefs.getInt("bottom_button_count", 0));
		int selectedIndex = prefs.getInt("selected_index", -1);
		
		// A stored index outside -1 to tabCount-1 falls back to no selection; with six tabs, a
		// stored 7 becomes -1.
		if (selectedIndex < -1 || selectedIndex >= outlookTabbedPane.getTabCount()) selectedIndex = -1;
		outlookTabbedPane.setSelectedIndex(selectedIndex);
        
        logger.log(Level.FINER, "Die Konfiguration der " +
				(patientRelated ? "" : "nicht-") + "patientenbezogenen Seitenleiste wurde eingelesen");
	 }
	 
	 /**
	  * Speichert die Konfiguration der Seitenleiste für die entsprechende Ansicht
	  * (patientenbezogen oder {@literal nicht-}patientenbezogen).
	  * @param patientRelated true, wenn die patientenbezogene Seitenleiste
	  * 	gespeichert werden soll, sonst false
	  */
	 private void saveConfig(boolean patientRelated)
	 {
		 // Prevents the defaults from overwriting stored settings before loadConfig has run once.
		 if (firstStartup) return;
		 
		 String prefsNodeRelated = prefsNode + (patientRelated ? "patient_related" : "not_patient_related");
		 String prefsNodeRelatedVisibleTabs = prefsNodeRelated + "/visible_tabs";
		 String prefsNodeRelatedTabOrder = prefsNodeRelated + "/tab_order";
		 Preferences prefs;
		int i;
		 
		 prefs = Preferences.userRoot().node(prefsNodeRelated);
		 prefs.putInt("bottom_button_count", outlookTabbedPane.getBottomButtonCount());
		 prefs.putInt("selected_index", outlookTabbedPane.getSelectedIndex());
		 
		 i = 0;
		 // Writes each tab's position and visibility under its title, which is the form loadConfig
		 // reads back.
		 for (String title : outlookTabbedPane.getTabOrder())
		 {
			 prefs = Preferences.userRoot().node(prefsNodeRelatedTabOrder);
			 prefs.putInt(title, i);
			 prefs = Preferences.userRoot().node(prefsNodeRelatedVisibleTabs);
			 prefs.putBoolean(title, outlookTabbedPane.isTabVisibleAt(i));
			 i++;
		 }
		 
		 logger.log(Level.FINER, "Die Konfiguration der " +
					(patientRelated ? "" : "nicht-") + "patientenbezogenen Seitenleiste wurde gespeichert");
	 }

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		final String propertyName = evt.getPropertyName();
		Object oldValue = evt.getOldValue();
		Object newValue = evt.getNewValue();
		
		// "TTT" events carry the tab title as the old value and the new tooltip as the new value;
		// events with a null value are ignored.
		if (propertyName.equals ("TTT") && oldValue != null && newValue != null)
		{
            int i = 0;
            
            for (String tabTitle : outlookTabbedPane.getTabOrder())
            {
            	if (tabTitle.equals((String) oldValue))
            	{
        			// The tooltip index is the title's position in getTabOrder; the bounds check
        			// and catch keep a stale title from throwing.
        			if (outlookTabbedPane.getTabCount() > 0 && i < outlookTabbedPane.getTabCount())
        			{
	                	try
	                	{
							outlookTabbedPane.setToolTipTextAt(i, (String) newValue);
						}
	                	catch (IndexOutOfBoundsException e)
	                	{
							break;
						}
        			}
            		break;
            	}
				i++;
            }
    	}
	}
	@Override
	public void stateChanged(ChangeEvent evt)
	{
        // Refreshes only for events from the tab model while a tab is selected, with no params and
        // no delay.
        if (evt.getSource().equals(outlookTabbedPane.getModel()) && outlookTabbedPane.getTabCount() > 0 &&
        		outlookTabbedPane.getModel().isSelected())
        {
        	updateShowingTabComponent(false, null, 0);
        }
	}

	public PalPanel getPalPanel()
	{
		return palPanel;
	}
	
	public BrieflistePanel getBrieflistePanel()
	{
		return brieflistePanel;
	}
}
