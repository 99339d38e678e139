/*
 * Shows a modal dialog in which the user picks one calendar, or a collective call
 * ("Sammelaufruf"), from entries read out of the TM/TMPRM Globals under the subscripts "SAM" and
 * "TP". The String[] overload turns the terminal parameters into flags and a screen position and
 * passes them to the String-returning overload. That overload calls showDialogTk, which refills
 * the shared list model, sizes and places the window and then blocks in setVisible(true). The
 * result lives in selectedTerminKalender: it is set to the preselection before showing and
 * overwritten by exit() on OK, double-click, Escape, Cancel or window close, then read once the
 * modal call returns.
 */
package de.dalredor.EVAClient.module.terminverwaltung.kalenderdialog;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.list.DefaultGroupableListModel;
import com.jidesoft.list.GroupList;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.GroupCellRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.terminverwaltung.TerminKalender;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TmvKalenderDialog extends JDialog implements ActionListener {

	/**
	 * Singleton instances
	 */
    private static volatile TmvKalenderDialog instance;
	
    private final EVAClient evaClient;
    /**
     * Result slot shared between showDialogTk and exit(); a null value means the dialog was left
     * without a choice.
     */
    private TerminKalender selectedTerminKalender;
	private GroupList groupList;
	private JLabel listLabel;
	private ButtonPanel buttonPanel;
	private JButton okButton;
	private JButton cancelButton;
	private DefaultGroupableListModel groupListModel;
	
    /**
     * One instance is created and reused so that removeWindowListener in exit() matches the
     * listener that showDialogTk added.
     */
    private WindowEventListener windowEventListener;
    private MouseListener mouseListener;
	
    /**
     * Zugriff auf die Singleton-Instanz.
     */
    public static TmvKalenderDialog getInstance(EVAClient evaClient) {
        // Double-checked locking means evaClient is only used on the very first call; later calls
        // return the existing dialog and ignore the argument.
        if(instance == null) {
            synchronized(TmvKalenderDialog.class) {
                if(instance == null)
                    instance = new TmvKalenderDialog(evaClient);
            }
        }
        return instance;
    }
    
    /**
     * Auswahldialog anzeigen
     * <p>
     * Parameter:
     * <br>Parameter[1]: Voreingestellter Kalender
     * <br>Parameter[2]: 1: mit Sammelaufrufen, 2: mit Sammelaufrufen und Gesamtübersicht
     * <br>Parameter[3]: Art der Platzierung des Dialogs relativ zum Terminal
     *    (0: Position des Cursors,
     *     1: Position des letzten Klicks mit der linken Maustaste
     *     2: Position des letzten Klicks mit der rechten Maustaste. 
     *     Bei allen anderen Werten (auch leer): Mittig zum Terminal.)
     *     
     * @param params Übergebene Parameter
     * 
     * @param tmPrmGlobals Globals aus dem TM/TMPRM
     * 
     * @return Gewählter Kalender
     */
    public String showDialog(String[] params, Globals tmPrmGlobals) {
    	
    	// The defaults give no preselection, single calendars only and centring on the terminal
    	// frame. Example: {"x","TP1","2","1"} preselects TP1, offers collective calls plus the
    	// overview, and places the dialog at the last left click.
    	String defaultTerminKalender = "";
    	boolean mitTerminKalender = true;
    	boolean mitSammelaufrufe = false;
    	boolean mitGesamtuebersicht = false;
    	Point location = null;
    	
    	// params[0] is never read here; shorter arrays simply keep the defaults.
    	if (params.length > 1) {
    		defaultTerminKalender = params[1];
    	}
    	
    	if (params.length > 2) {
    		if ("1".equals(params[2])) {
    			mitSammelaufrufe = true;
    		} else if ("2".equals(params[2])) {
    			mitSammelaufrufe = true;
    			mitGesamtuebersicht = true;
    		}
    	}
    	
    	if (params.length > 3) {
    		if ("0".equals(params[3])) {
    			location = evaClient.getTerminalPanel().getTerminalFrame().getLastCursorScreenPosition();
    		} else if ("1".equals(params[3])) {
    			location = evaClient.getTerminalPanel().getTerminalFrame().getLastLeftMouseclickScreenPosition();
    		} else if ("2".equals(params[3])) {
    			location = evaClient.getTerminalPanel().getTerminalFrame().getLastRightMouseclickScreenPosition();
    		} else {
    			location = null;
    		}
    	}
    	
    	// parent is always null on this path, so placement depends only on location or falls back
    	// to the terminal frame.
    	return showDialog(defaultTerminKalender, mitTerminKalender, mitSammelaufrufe, mitGesamtuebersicht, null, location, tmPrmGlobals);
    }

    /**
     * Auswahldialog anzeigen
     * 
     * @param defaultTerminKalender Voreingestellter Kalender
     * 
     * @param mitTerminKalender Auswahl von einzelnen Kalendern
     * 
     * @param mitSammelaufrufe Auswahl von Sammelaufrufen
     * 
     * @param mitGesamtuebersicht Anbieten Gesamtübersicht
     * (impliziert Anbieten Sammelaufrufe)
     * 
     * @param parent Optional: Fenster-Bezugsobjekt für mittlere Positionierung 
     * des Dialogfensters
     * 
     * @param location Optional: Position-Bezugspont für Positionierung 
     * des Dialogfensters
     * 
     * @param tmPrmGlobals Globals aus dem TM/TMPRM
     * 
     * @return Ausgewählter Kalender
     */
    public String showDialog(String defaultTerminKalender, boolean mitTerminKalender, boolean mitSammelaufrufe,
			boolean mitGesamtuebersicht, Component parent, Point location, Globals tmPrmGlobals) {    	

    	// An empty string is returned after Cancel, Escape, window close or missing Globals;
    	// otherwise the short name is returned, "*" for the overview.
    	TerminKalender tk = showDialogTk(defaultTerminKalender, mitTerminKalender, mitSammelaufrufe, 
    			mitGesamtuebersicht, parent, location, tmPrmGlobals);
    	if (tk == null) {
    		return "";
    	}
    	return tk.getKurzbezeichnung();
    }

    /**
     * Auswahldialog anzeigen (liefert Ergebnis als TerminKalender-Objekt)
     * 
     * @param defaultTerminKalender Voreingestellter Kalender
     * 
     * @param mitTerminKalender Auswahl von einzelnen Kalendern
     * 
     * @param mitSammelaufrufe Auswahl von Sammelaufrufen
     * 
     * @param mitGesamtuebersicht Anbieten Gesamtübersicht
     * (impliziert Anbieten Sammelaufrufe)
     * 
     * @param parent Optional: Fenster-Bezugsobjekt für mittlere Positionierung 
     * des Dialogfensters
     * 
     * @param location Optional: Position-Bezugspont für Positionierung 
     * des Dialogfensters
     * 
     * @param tmPrmGlobals Globals vom TM/TMPRM
     * 
     * @return Ausgewählter Kalender
     */
	public TerminKalender showDialogTk(String defaultTerminKalender, boolean mitTerminKalender, boolean mitSammelaufrufe,
            			boolean mitGesamtuebersicht, Component parent,
            			Point location, Globals tmPrmGlobals) {

        // The singleton may still be showing, so it is hidden before its list is rebuilt and shown
        // again.
        if (isVisible()) {
            setVisible(false);
        }
        
        // Wichtiger Fehler, daher Dialog ohne Ergebnis schließen
        if (tmPrmGlobals == null) {
            // exit(null) clears the result, so this returns null and the String overload returns
            // "".
            exit(null);
            return selectedTerminKalender;
        }
    	
        // Listenelemente leeren
        groupListModel.clear();
    	
        // Counts one extra visible row per section shown, for the group heading that sits above
        // that section's entries.
        int additionalVisibleRowCounts = 0;
        // The label text is built up piece by piece. With both sections it reads "Die folgenden
        // Sammelaufrufe und Terminkalender sind definiert:".
        String labelText = "Die folgenden ";

        TerminKalender defa = null;
        
        // Ohne Sammelaufrufe keine Gesamtübersicht 
        // (Gesamtübersicht ist logischer Sammelaufruf)
        if (mitGesamtuebersicht) {
        	// The overview counts as a logical collective call, so requesting it forces the
        	// collective section on.
        	mitSammelaufrufe = true;
        } 
        
        // Sammelaufrufe laden
        if (mitSammelaufrufe) {
        	
        	additionalVisibleRowCounts++;
        	
            labelText += "Sammelaufrufe ";
        	
            // Gesamtübersicht
           	if (mitGesamtuebersicht) {
           		// This synthetic overview entry has no colours, no search text and no member list;
           		// a default of "*" preselects it.
           		String kurzbezeichnung = "*";
                TerminKalender kalender = new TerminKalender(kurzbezeichnung, "Gesamtübersicht", true, "", null, null);
                groupListModel.addElement(kalender); 
                groupListModel.setGroupAt("Sammelaufrufe", groupListModel.getSize() - 1);
                if (defaultTerminKalender.equals(kurzbezeichnung)) {
                	defa = kalender;
                }
            }
            
            // Sammelaufrufe
            GlobalMap samGlobals = tmPrmGlobals.getGlobalMap().getGlobalMap().get("SAM");
            if (samGlobals != null) {
                for(Map.Entry<String, GlobalMap> entry1 : samGlobals.getGlobalMap().entrySet()) {
                	String kurzbezeichnung = entry1.getKey();
                    String bezeichnung = tmPrmGlobals.getValueFromSubindizes(new String[] {"SAM", kurzbezeichnung});
                    String such = tmPrmGlobals.getValueFromSubindizes(new String[] {"SAM", kurzbezeichnung, "SUCH"});
                    List<TerminKalender> tpList = new ArrayList<>();
                    GlobalMap tpGlobals = entry1.getValue().getGlobalMap().get("TP");
                    // Member short names come from the values of the TP child nodes, not from
                    // their keys. Nodes without a value are skipped, and each member's description
                    // is looked up under the top-level TP.
                    if (tpGlobals != null) for(Map.Entry<String, GlobalMap> entry2 : tpGlobals.getGlobalMap().entrySet()) {
                    	String tp = entry2.getValue().getValue().getValue();
                    	if (tp != null) {
	                        String bez = tmPrmGlobals.getValueFromSubindizes(new String[] {"TP", tp});
	                        tpList.add(new TerminKalender(tp, bez, false, "", null, null));
                    	}
                    }
                    Color hg = MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes(new String[] {"SAM", kurzbezeichnung, "FARBE", "HG"}), evaClient.getLogger());
                    Color vg = MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes(new String[] {"SAM", kurzbezeichnung, "FARBE", "VG"}), evaClient.getLogger());
                    // The constructor takes the foreground colour before the background colour
                    // (vg, hg).
                    TerminKalender kalender = new TerminKalender(kurzbezeichnung, bezeichnung, true, such, vg, hg);
                    kalender.setTkList(tpList);
                    groupListModel.addElement(kalender); 
                    groupListModel.setGroupAt("Sammelaufrufe", groupListModel.getSize() - 1);
                    if (defaultTerminKalender.equals(kurzbezeichnung)) {
                    	defa = kalender;
                    }
                }
            }
        }
        
        if (mitSammelaufrufe && mitTerminKalender) {
            labelText += "und ";
        }
        
        // Terminkalender laden
        if (mitTerminKalender) {
        	
        	additionalVisibleRowCounts++;
        	
            labelText += "Terminkalender ";
            
            // Single calendars take their colours from FARBE/HD, unlike collective calls, which
            // use FARBE directly.
            GlobalMap tpGlobals = tmPrmGlobals.getGlobalMap().getGlobalMap().get("TP");
            if (tpGlobals != null) {
                for(Map.Entry<String, GlobalMap> entry : tpGlobals.getGlobalMap().entrySet()) {
                    String kurzbezeichnung = entry.getKey();
                    String bezeichnung = tmPrmGlobals.getValueFromSubindizes(new String[] {"TP", kurzbezeichnung});
                    Color hg = MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes(new String[] {"TP", kurzbezeichnung, "FARBE", "HD", "HG"}), evaClient.getLogger());
                    Color vg = MumpsHelper.getMumpsColor(tmPrmGlobals.getValueFromSubindizes(new String[] {"TP", kurzbezeichnung, "FARBE", "HD", "VG"}), evaClient.getLogger());
                    TerminKalender kalender = new TerminKalender(kurzbezeichnung, bezeichnung, false, "", vg, hg);
                    groupListModel.addElement(kalender);
                    groupListModel.setGroupAt("Terminkalender", groupListModel.getSize() - 1);
                    // defa is overwritten on every match, so if a short name occurs in both
                    // sections the calendar match, added last, wins.
                    if (defaultTerminKalender.equals(kurzbezeichnung)) {
                    	defa = kalender;
                    }
                }
            }
        }
        
        listLabel.setText(labelText + "sind definiert:");
        
        // Maximale Anzahl Zeilen berechnen
        int max = Math.max(20, (evaClient.getMainFrame().getContentPane().getHeight() - 100) / listLabel.getPreferredSize().height);
        groupList.setVisibleRowCount(Math.min(max, groupListModel.getSize() + additionalVisibleRowCounts));
        
        if (defa != null) {
        	groupList.setSelectedValue(defa, true);
        } else {
        	// Without a matching default, index 1 is selected. The selection listener enables OK
        	// only if that value is a TerminKalender.
        	groupList.setSelectedIndex(1);
        }
        
        // The preselection is stored as the result before showing; each closing path through
        // exit() replaces it.
        selectedTerminKalender = (TerminKalender) groupList.getSelectedValue();
        
        // pack() runs before placement so that getWidth() and getHeight() reflect the newly set
        // row count.
        pack();
        
        // Platzierung des Fensters
        if (parent != null) {
        	setLocationRelativeTo(parent);
        } else if (location != null) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Shifts left by the overflow. Example: screen width 1920, x 1800, width 300 gives an
            // overflow of 180, so x becomes 1620. The caller's Point is changed in place.
            if (location.x + getWidth() > screenSize.width) {
            	location.x -= (location.x + getWidth()) - screenSize.width;
            }
            // Keeps a strip as high as the button panel free at the bottom. Example: screen height
            // 1080, y 900, height 400, panel 40 gives y = 900 − (1300 − 1080 + 40) = 640, so the
            // dialog ends at 1040.
            if (location.y + getHeight() > screenSize.height - buttonPanel.getHeight()) {
                location.y -= (location.y + getHeight()) - screenSize.height + buttonPanel.getHeight();
            }
            setLocation(location);
        } else {
        	setLocationRelativeTo(evaClient.getTerminalPanel().getTerminalFrame());
        }
        
        // Added on every show and removed in exit(), so the close button routes through exit(null)
        // while the dialog is open.
        addWindowListener(windowEventListener);
        
        groupList.requestFocusInWindow();
        
        // Because the dialog is modal this call blocks until exit() hides it; the following return
        // then reads the value exit() stored.
        setVisible(true);
        
        return selectedTerminKalender;
    }

    /**
     * Konstruktor. 
     */
    private TmvKalenderDialog(EVAClient evaClient) {
    	super();
    	
        this.evaClient = evaClient;
        
        initComponents();
    }

    /**
     * Initialisierung des Dialogfensters
     */
	private void initComponents() {
		
        // Created once here so that each later add/remove pair works on the same objects.
        windowEventListener = new WindowEventListener();
        mouseListener = new MouseListener();
        
		groupListModel = new DefaultGroupableListModel();
		groupList = new GroupList(groupListModel);
		// Group headings cannot be selected, so selection lands only on entries.
		groupList.setGroupCellSelectable(false);
		groupList.setLayoutOrientation(JList.VERTICAL);
		groupList.setCellRenderer(new TmvKalenderListRenderer(evaClient.getPlainMonospacedFont()));
        // A sample entry fixes the cell size, so the list does not measure every item to size its
        // rows.
        groupList.setPrototypeCellValue(new TerminKalender("0123456", "012345678901234567890123456789012 ", true, "(oder)  ", null, null));
		groupList.setGroupCellRenderer(new GroupCellRenderer());
		groupList.addMouseListener(mouseListener);
		groupList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events and events on an empty model are ignored. OK is enabled only
				// for a TerminKalender, and re-made the default button so Enter triggers it.
				if (!e.getValueIsAdjusting() && !groupListModel.isEmpty()) {
					if (groupList.getSelectedValue() instanceof TerminKalender) {
						okButton.setEnabled(true);
						rootPane.setDefaultButton(okButton);
					} else {
						okButton.setEnabled(false);
					}
				}
			}
		});
		
		okButton = new JButton("OK", Icons.getImageIcon("16", "actions", "dialog-ok")); //$NON-NLS-1$
		okButton.setMnemonic(KeyEvent.VK_O);
		okButton.addActionListener(this);
		cancelButton = new JButton("Abbrechen", Icons.getImageIcon("16", "actions", "dialog-cancel")); //$NON-NLS-1$
		cancelButton.setMnemonic(KeyEvent.VK_C);
		cancelButton.addActionListener(this);
		
		buttonPanel = new ButtonPanel();
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
		buttonPanel.setButtonOrder("AC");
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		listLabel = new JLabel();
		// Together with setLabelFor, Alt+D moves focus into the list.
		listLabel.setDisplayedMnemonic('D');
		listLabel.setIcon(Icons.getImageIcon("16", "apps", "office-calendar")); //$NON-NLS-1$
		listLabel.setLabelFor(groupList);
		listLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        JScrollPane listScroll = new JScrollPane(groupList);
        
        setLayout(new BorderLayout(0,0));
        
		add(listLabel, BorderLayout.PAGE_START);
		add(listScroll, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.PAGE_END);
		
		rootPane.setDefaultButton(okButton);
		// Escape anywhere in the window acts like Cancel and leaves without a result.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				exit(null);
			}
		});
		
		setIconImages(evaClient.getIconImages());
      
		setTitle("Auswahl Terminkalender");
		setResizable(false);
		// Modality is what makes setVisible(true) in showDialogTk wait for the user's choice.
		setModal(true);
	}
	
    /**
     * Verlassen des Dialogfensters; 
     * speichert den als Rückgabewert zu liefernden Terminkalender
     * 
     * @param terminKalender 
     */
    private void exit(TerminKalender terminKalender) {
    	// The result is stored before hiding, because hiding ends the modal wait in showDialogTk,
    	// which then returns this field. Afterwards focus goes back to the terminal frame if one
    	// exists.
    	selectedTerminKalender = terminKalender;
		removeWindowListener(windowEventListener);
        setVisible(false);
        if (evaClient != null && evaClient.getTerminalPanel() != null) {
        	evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
        }
    }
    
    /**
     * Aktionen des OK- und Cancel-Buttons
     */
    @Override
    public void actionPerformed(ActionEvent e) {
    	
        Object source = e.getSource();
        
        // Pressing OK while no TerminKalender is selected does nothing, and the dialog stays open.
        if (source.equals(okButton)) {
        	
        	Object selectedValue = groupList.getSelectedValue();
        	if (selectedValue != null && selectedValue instanceof TerminKalender) {
        		exit((TerminKalender) selectedValue);
        	}
            
        } else if (source.equals(cancelButton)) {
        	
            exit(null);
        }
    }

    /**
     * Maus-Unterstützung am Liste-Widget
     */
    private class MouseListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
        	if (groupList.isEnabled()) {
                // A left double-click on a calendar entry chooses it the same way OK does;
                // double-clicks on other values are ignored.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                	if (!groupListModel.isEmpty()) {
                   		Object selectedValue = groupList.getSelectedValue();
                		if (selectedValue != null && selectedValue instanceof TerminKalender) {
                			exit((TerminKalender) selectedValue);
                		}
                	}
                }
        	}
        }
    }

    /**
     * Fenster-Ereignis-Behandlung
     */
    private class WindowEventListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            exit(null);
        }
    }
}
