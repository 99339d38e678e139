/*
 * Provides a modal dialog for editing the display settings of a list of medical data types, with
 * the types listed on the left and a form for the selected type on the right. Selecting a type
 * fills the form, and each later checkbox, combo box or text change is written straight into the
 * selected DatumTyp object, which is the caller's own object, after which registered listeners are
 * notified. Clones taken in the constructor serve as the baseline for hasChanged, for saveAll,
 * which writes the setting globals of changed types through the EVAConnector, and for revertAll.
 * The changeListenerActive flag suppresses write-back while the form is being filled by code. The
 * text groups offered in the combo box are read once, in the constructor.
 */
package de.dalredor.EVAClient.MedizinischeDaten;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.CommonListCellRenderer;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class SettingsPane extends JDialog implements ListSelectionListener, ActionListener, DocumentListener {

	private final JCheckBox visible, uebernahmeInTG;
	private JTextField eigeneBezeichnung = new JTextField(30), einheit = new JTextField(30),
			hilfetext = new JTextField(30);
	private final transient EVAConnector evaConnector;
	private final String uci;
    private final JComboBox<TextGruppe> tgComboBox;
    /**
     * Snapshot of the types as they were at construction, matched to the live types by field name.
     * It is never updated afterwards, so it stays the baseline even after saveAll.
     */
    private transient LinkedList<DatumTyp> originalDatenTypen = new LinkedList<DatumTyp>();
	private final DefaultListModel<DatumTyp> datenTypenListModel = new DefaultListModel<DatumTyp>();
	private final JList<DatumTyp> datenTypenList = new JList<DatumTyp>(datenTypenListModel);
	/**
	 * The caller's list. The list model holds these same objects, so form edits and revertAll
	 * change them in place.
	 */
	private transient List<DatumTyp> datenTypen;
	/**
	 * Starts false, so the events fired while the constructor builds the widgets (for example the
	 * combo box selecting its first added item) are ignored. It first becomes true in
	 * fillSettingsDialog.
	 */
	private boolean changeListenerActive;
	private transient LinkedList<SettingsDialogChangeListener> listeners = new LinkedList<SettingsDialogChangeListener>();
	private JSplitPane splitPane;
	private JButton closeButton;

	/**
	 * Kontrolle über alle Einstellungen
	 * 
	 * @param evaClient
	 * @param parent
	 * @param uci 
	 * @param datenTypen 
	 */
	public SettingsPane(EVAClientInterface evaClient, Component parent,
			String uci, List<DatumTyp> datenTypen) throws RemoteException, MumpsExecuteException {
		this.uci = uci;
		this.evaConnector = evaClient.getEVAConnector();

		splitPane = new JSplitPane();
		setLayout(new BorderLayout());

		this.datenTypen = datenTypen;
		
		// Kopien der ursprünglichen Datentypen für hasChanged/revertAll merken
		for (DatumTyp dt : datenTypen) {
			datenTypenListModel.addElement(dt);
			try {
				// When clone throws, no copy is stored for that type, and hasChanged and saveAll
				// then treat the type as unchanged.
				originalDatenTypen.add(dt.clone());
			} catch (CloneNotSupportedException e1) {
			}
		}
		
		datenTypenList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    datenTypenList.addListSelectionListener(this);
	    datenTypenList.setVisibleRowCount(25);
	    datenTypenList.setCellRenderer(new CommonListCellRenderer());

		visible = new JCheckBox("Aktiv");
		visible.setMnemonic(KeyEvent.VK_A);
		visible.addActionListener(this);
		uebernahmeInTG = new JCheckBox("Übernahme in TG: ");
		uebernahmeInTG.setMnemonic(KeyEvent.VK_T);
		uebernahmeInTG.addActionListener(this);
		einheit.getDocument().addDocumentListener(this);
		hilfetext.getDocument().addDocumentListener(this);
		eigeneBezeichnung.getDocument().addDocumentListener(this);
		
		final JLabel listLabel = new JLabel("Datentypen: ");
		listLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	    listLabel.setDisplayedMnemonic(KeyEvent.VK_D);
	    listLabel.setLabelFor(datenTypenList);
		
		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.add(listLabel, BorderLayout.PAGE_START);
		listPanel.add(new JScrollPane(datenTypenList), BorderLayout.CENTER);
		splitPane.setLeftComponent(listPanel);

		// Combobox mit allen Textgruppen
		tgComboBox = new JComboBox<TextGruppe>();
		tgComboBox.setRenderer(new CommonComboBoxRenderer());
		tgComboBox.addActionListener(this);
		fillTGComboBox();
		
		JPanel settingsPanel = new JPanel(new MigLayout());
		settingsPanel.add(visible, "wrap");
		settingsPanel.add(uebernahmeInTG);
		settingsPanel.add(tgComboBox, "wrap");
		JLabel bezeichnungLabel = new JLabel("Bezeichnung: ");
		bezeichnungLabel.setDisplayedMnemonic(KeyEvent.VK_B);
	    bezeichnungLabel.setLabelFor(eigeneBezeichnung);
		settingsPanel.add(bezeichnungLabel, "gap push");
		settingsPanel.add(eigeneBezeichnung, "wrap");
		JLabel einheitLabel = new JLabel("Einheit: ");
		einheitLabel.setDisplayedMnemonic(KeyEvent.VK_E);
	    einheitLabel.setLabelFor(einheit);
		settingsPanel.add(einheitLabel, "gap push");
		settingsPanel.add(einheit, "wrap");
		JLabel hilfetextLabel = new JLabel("Hilfetext: ");
		hilfetextLabel.setDisplayedMnemonic(KeyEvent.VK_H);
	    hilfetextLabel.setLabelFor(hilfetext);
		settingsPanel.add(hilfetextLabel, "gap push");
		settingsPanel.add(hilfetext, "wrap");

		// This fires valueChanged, which fills the form and enables write-back. With an empty list
		// no item gets selected, so changeListenerActive stays false and every edit is ignored.
		datenTypenList.setSelectedIndex(0);
		splitPane.setRightComponent(settingsPanel);
		add(splitPane, BorderLayout.CENTER);
		
		closeButton = new JButton("Schließen");
		closeButton.setMnemonic(KeyEvent.VK_C);
		closeButton.addActionListener(this);
		
		JPanel southPanel = new JPanel(new MigLayout("nogrid,fillx"));
		southPanel.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
		southPanel.add(closeButton, "sg, gap push");
		
		setTitle("Medizinische Daten - Datentypen-Einstellungen");
		add(southPanel, BorderLayout.SOUTH);
		setIconImages(evaClient.getIconImages());
		setModal(true);
		setMinimumSize(new Dimension(640, 480));
		pack();
		
		// ESC is routed to a click on the close button, so it takes the same commit-and-hide path
		// as the button. Enter does too, because of the default button set below.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
		   KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		//register the action for the ESC stroke
		getRootPane().getActionMap().put("ESC", new AbstractAction() {
		  public void actionPerformed(ActionEvent e) {
			  closeButton.doClick();
		  }
		});
		getRootPane().setDefaultButton(closeButton);
		setLocationRelativeTo(parent);
	}

	/**
	 * Write-back is switched off here because setText fires remove and insert document events and
	 * setSelectedItem fires an action event. Without it, these would copy half-filled form values
	 * into the type. A null type leaves the fields unchanged.
	 */
	private void fillSettingsDialog(DatumTyp datumTyp) {
		changeListenerActive = false;
		if (datumTyp != null) {			
			visible.setSelected(datumTyp.isVisible());
			uebernahmeInTG.setSelected(datumTyp.isUebernahme());
			// When the type has no TG code, the combo box keeps the previous type's selection, and
			// the next updatedContent writes that code into this type. An unknown code selects the
			// first group instead.
			if (datumTyp.getUebernahmeInTG() != null) {
				TextGruppe tg, myTG;
				tg = null;
				for (int i = 0; i < tgComboBox.getItemCount(); i++) {
					myTG = tgComboBox.getItemAt(i);
					if (myTG.getKuerzel().equalsIgnoreCase(
							datumTyp.getUebernahmeInTG())) {
						tg = myTG;
						break;
					}
				}
				if (tg != null) {
					tgComboBox.setSelectedItem(tg);
				} else if (tgComboBox.getItemCount() > 0) {
					tgComboBox.setSelectedIndex(0);
				}
			}
			eigeneBezeichnung.setText(datumTyp.getAngezeigterName());
			einheit.setText(datumTyp.getEinheit());
			hilfetext.setText(datumTyp.getHilfetext());
		}
		activateInactivateElements();
		changeListenerActive = true;
	}

	/**
	 * Keeps the dependency chain: the TG checkbox is usable only while "Aktiv" is ticked, and the
	 * combo box only while the TG checkbox is ticked. Built-in types also lock unit and help text,
	 * while their name stays editable.
	 */
	private void activateInactivateElements() {
		DatumTyp dt = datenTypenList.getSelectedValue();
		if (dt != null) {
			tgComboBox.setEnabled(uebernahmeInTG.isSelected());
			uebernahmeInTG.setEnabled(visible.isSelected());
			if (!dt.isBuiltin()) {
				hilfetext.setEnabled(true);
				einheit.setEnabled(true);
			} else {
				hilfetext.setEnabled(false);
				einheit.setEnabled(false);
			}
		}
	}

	private void fillTGComboBox() throws RemoteException, MumpsExecuteException {
        TreeMap<String, TextGruppe> textGruppenMap = getTextGruppen();
        for(Map.Entry<String, TextGruppe> entry : textGruppenMap.entrySet()) {
           tgComboBox.addItem(entry.getValue());
        }
	}
	
	/**
	 * Liest die TextGruppen aus dem Kundensystem
	 * 
	 * @return Textgruppen nach Kürzel sortiert
	 * @throws RemoteException
	 * @throws MumpsExecuteException 
	 */
	private TreeMap<String, TextGruppe> getTextGruppen() throws RemoteException, MumpsExecuteException{		
        // Reads the PRM globals under the subscript "TG". Each global's first subscript becomes
        // the group code, and its value is passed as the second TextGruppe argument.
        Globals globals = evaConnector.getGlobals(this.uci, "PRM", 1, new String[]{"TG"});
        TreeMap<String, TextGruppe> textGruppen = new TreeMap<String, TextGruppe>();
        for(Global g : globals.getGlobals()) {
            // Globals with no subscript are skipped. Because the TreeMap is keyed by code, the
            // combo box lists groups in code order (codes "LAB" then "ANA" show as ANA, LAB), and
            // a repeated code keeps only the last value.
            if(g.getIndizes().length >= 1) {
                textGruppen.put(g.getIndizes()[0], new TextGruppe(g.getIndizes()[0], g.getValue()));
            }
        }
        return textGruppen;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getSource().equals(datenTypenList)) {
			fillSettingsDialog(datenTypenList.getSelectedValue());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Every action source, meaning both checkboxes, the combo box and the close button, first
		// commits the form to the selected type. The close button then hides the modal dialog,
		// which returns control to the code that showed it.
		updatedContent();
		if(e.getSource().equals(closeButton)) {
			datenTypenList.requestFocusInWindow();
			setVisible(false);
		}
	}

	/**
	 * Übernimmt die Eingaben in den ausgewählten Datentyp und informiert die
	 * Listener.
	 */
	private void updatedContent() {
		// A field is set only when it differs from the form. The TG selection is written whenever
		// it differs from the stored code, even while the TG checkbox is unticked.
		if (changeListenerActive) {
			activateInactivateElements();
			
			DatumTyp dt = datenTypenList.getSelectedValue();
			if (dt == null) {
				return;
			}
			
			if(dt.isVisible() != visible.isSelected()) {
				dt.setVisible(visible.isSelected());
			}
			if(!dt.getAngezeigterName().equals(eigeneBezeichnung.getText())) {
				dt.setAngezeigterName(eigeneBezeichnung.getText());
			}
			if(!dt.getEinheit().equals(einheit.getText())) {
				dt.setEinheit(einheit.getText());
			}
			if(!dt.getHilfetext().equals(hilfetext.getText())) {
				dt.setHilfetext(hilfetext.getText());
			}
			if(dt.isUebernahme() != uebernahmeInTG.isSelected()) {
				dt.setUebernahme(uebernahmeInTG.isSelected());
				if(uebernahmeInTG.isSelected()) {
					// Ticking the TG checkbox moves focus to the combo box, which
					// activateInactivateElements above has just enabled.
					tgComboBox.requestFocusInWindow();
				}
			}
			TextGruppe selectedTG = (TextGruppe) tgComboBox.getSelectedItem();
			if(selectedTG != null && !selectedTG.getKuerzel().equals(dt.getUebernahmeInTG())) {
				dt.setUebernahmeInTG(selectedTG.getKuerzel());
			}
			
			// Repaints the list so that a changed name or visibility appears in the renderer at
			// once.
			datenTypenList.validate();
			datenTypenList.repaint();
			
			// Listeners are notified after every committed edit, even when no value actually
			// differed.
			informListeners();
		}
	}

	/**
	 * @return hat sich etwas in den Einstellungen geändert?
	 */
	public boolean hasChanged() {
		// Compares each current type with the snapshot entry of the same field name, using
		// DatumTyp.equals. The result is true as soon as any one pair differs.
		boolean hasChanged = false;
		for (int i = 0; i < datenTypenList.getModel().getSize(); i++) {
			DatumTyp dt = datenTypenList.getModel().getElementAt(i);
			DatumTyp originalDT = null;
			for(DatumTyp dt2 : originalDatenTypen) {
				if(dt.getFeldName().equals(dt2.getFeldName())) {
					originalDT = dt2;
					break;
				}
			}
			if(originalDT != null && !originalDT.equals(dt)) {
				hasChanged = true;
			}
		}
		return hasChanged;
	}

	/**
	 * Speichert die Änderungen
	 * 
	 */
	public void saveAll() throws RemoteException, MumpsExecuteException {
		// Only the types that differ from their snapshot are written, one setGlobals call per
		// type. The snapshot is not refreshed, so hasChanged still reports true after saving.
		for (int i = 0; i < datenTypenList.getModel().getSize(); i++) {
			DatumTyp dt = datenTypenList.getModel().getElementAt(i);
			DatumTyp originalDT = null;
			for(DatumTyp dt2 : originalDatenTypen) {
				if(dt.getFeldName().equals(dt2.getFeldName())) {
					originalDT = dt2;
					break;
				}
			}
			if(originalDT != null && !originalDT.equals(dt)) {
				evaConnector.setGlobals(this.uci, dt.getSettingGlobals());
			}
		}
	}

	public void revertAll() {
		// Clearing the model also clears the selection, and the resulting valueChanged with a null
		// value leaves the form fields unchanged.
		datenTypenListModel.removeAllElements();
		//Kopieren der ursprünglichen Liste an Datentypen, damit neu gefüllt werden kann
		for(DatumTyp dt : originalDatenTypen) {
			for(DatumTyp dt2 : datenTypen) {
				if(dt.getFeldName().equalsIgnoreCase(dt2.getFeldName())) {
					dt2.setAngezeigterName(dt.getAngezeigterName());
					dt2.setBuiltin(dt.isBuiltin());
					dt2.setEinheit(dt.getEinheit());
					dt2.setHilfetext(dt.getHilfetext());
					dt2.setUebernahme(dt.isUebernahme());
					dt2.setUebernahmeInTG(dt.getUebernahmeInTG());
					dt2.setVisible(dt.isVisible());
				}
			}
		}
		for (DatumTyp dt : datenTypen) {
			datenTypenListModel.addElement(dt);
		}

		// Reselecting the first type refills the form from the restored values. The following
		// updatedContent writes those same values back and notifies listeners of the revert.
		datenTypenList.setSelectedIndex(0);
		updatedContent();
	}

	/**
	 * Listeners are kept in a plain list, so registering the same listener twice makes it notified
	 * twice, and each unregister call removes one entry.
	 */
	public void registerListener(SettingsDialogChangeListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(SettingsDialogChangeListener listener) {
		listeners.remove(listener);
	}

	private void informListeners() {
		for (SettingsDialogChangeListener listener : listeners) {
			listener.settingsChanged(this);
		}
	}

	/**
	 * Attributänderungen im Dokument werden ignoriert.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
	}

	/**
	 * Texteingabe in ein Textfeld
	 */
	@Override
	public void insertUpdate(DocumentEvent e) {
		// Typing and deleting commit on every keystroke, so the selected type always mirrors the
		// field contents.
		if (changeListenerActive) {
			updatedContent();
		}
	}

	/**
	 * Löschen von Text in einem Textfeld
	 */
	@Override
	public void removeUpdate(DocumentEvent e) {
		if (changeListenerActive) {
			updatedContent();
		}
	}
}
