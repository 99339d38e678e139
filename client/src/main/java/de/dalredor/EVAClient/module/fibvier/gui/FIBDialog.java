/*
 * Modal dialog of the FIB-4 calculator that swaps three views (calculation, history, settings)
 * inside one content pane. The constructor reads the patient's age, creates the lab and score
 * data, loads the stored mapping and filing settings, binds F9 and Escape, then shows the
 * calculation view. Each view is a fresh set of north, center and south panels that reach the
 * shared FibData and LabData through the getters and come back through the switch methods. The
 * settings panel fields are non-null only while the settings view is open, and that gates
 * updateSettings and updateTextForFiling.
 */
package de.dalredor.EVAClient.module.fibvier.gui;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.module.fibvier.FIBVier;
import de.dalredor.EVAClient.module.fibvier.gui.fibpanels.FibCenterPanel;
import de.dalredor.EVAClient.module.fibvier.gui.fibpanels.FibNorthPanel;
import de.dalredor.EVAClient.module.fibvier.gui.fibpanels.FibSouthPanel;
import de.dalredor.EVAClient.module.fibvier.gui.historypanels.HistoryCenterPanel;
import de.dalredor.EVAClient.module.fibvier.gui.historypanels.HistoryNorthPanel;
import de.dalredor.EVAClient.module.fibvier.gui.historypanels.HistorySouthPanel;
import de.dalredor.EVAClient.module.fibvier.gui.settingspanels.SettingsCenterPanel;
import de.dalredor.EVAClient.module.fibvier.gui.settingspanels.SettingsNorthPanel;
import de.dalredor.EVAClient.module.fibvier.gui.settingspanels.SettingsSouthPanel;
import de.dalredor.EVAClient.module.fibvier.util.FibConstants;
import de.dalredor.EVAClient.module.fibvier.util.FibData;
import de.dalredor.EVAClient.module.fibvier.util.FibDatentyp;
import de.dalredor.EVAClient.module.fibvier.util.LabData;
import de.dalredor.EVAClient.module.fibvier.util.Labordatentyp;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Dialog des FIB-4-Score-Rechners mit drei Ansichten: Berechnung (Standard), Verlauf und
 * Einstellungen. Die Zuordnung der Labordatentypen zu GOT, GPT und Thrombozyten sowie die
 * Ablage-Einstellungen liegen in ^PRM("FIB4",...).
 */
public class FIBDialog extends JDialog {

	private final EVAClientInterface evaClient;
	private final FibData fibIVData;
	private final LabData labData;
	private SettingsCenterPanel settingsCenterPanel;
	private FibSouthPanel fibSouthPanel;
	private SettingsSouthPanel settingsSouthPanel;
	private JPanel shown;

	public FIBDialog(EVAClientInterface evaClient) {
		super(evaClient.getMainFrame(), FibConstants.HEADING, true);
		this.evaClient = evaClient;
		setIconImages(evaClient.getIconImages());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing with the window button also goes through exit, so the host is told the
				// plug-in closed and the window is not just disposed.
				exit();
			}
		});

		// Stays -1 when the connector reports the patient as missing; the score data is then
		// created with that age.
		int age = -1;
		try {
			age = FIBVier.evaConnector.getEVAPatient(evaClient.getUCI(), evaClient.getPatientID()).getAge();
		} catch (PatientNotExistentException e) {
			FIBVier.logger.log(Level.WARNING, "Patient " + evaClient.getPatientID() + " existiert nicht.", e);
		}
		// LabData must exist before loadSettings, which matches the stored ids against its lab
		// data types.
		labData = new LabData();
		fibIVData = new FibData(age, LocalDate.now());
		loadSettings();

		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "SAVE");
		rootPane.getActionMap().put("SAVE", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// show wraps each view in a new panel, so comparing a south panel's parent with
				// shown tells which view is visible. In the history view neither matches and F9
				// does nothing, and the fibSouthPanel still set after switching to settings cannot
				// match either.
				if (settingsSouthPanel != null && shown == settingsSouthPanel.getParent()) {
					settingsSouthPanel.clickSaveButton();
				} else if (fibSouthPanel != null && shown == fibSouthPanel.getParent()) {
					fibSouthPanel.clickSaveButton();
				}
			}
		});
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CLOSE");
		rootPane.getActionMap().put("CLOSE", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});

		showMainPanel();
		setMinimumSize(new Dimension(FibConstants.MINIMUM_WINDOW_WIDTH, FibConstants.MINIMUM_WINDOW_HEIGHT));
		pack();
		setLocationRelativeTo(evaClient.getMainFrame());
	}

	/**
	 * Liest die Zuordnung der Labordatentypen und die Ablage-Einstellungen. Ohne Zuordnung bleibt
	 * die Map leer; die Einstellungsansicht zeigt dann die ersten Typen.
	 */
	private void loadSettings() {
		TreeMap<FibDatentyp, Labordatentyp> settings = new TreeMap<>();
		try {
			for (FibDatentyp typ : FibDatentyp.values()) {
				// An unset key matches no lab type id, so that type stays unmapped; if several lab
				// types share the stored id, the last one in the list wins.
				String spalte = prm(typ.name());
				for (Labordatentyp ldt : labData.getLaborDatentypen()) {
					if (ldt.getId().equals(spalte)) {
						settings.put(typ, ldt);
					}
				}
			}
			String tg = prm("TG");
			// Only a stored text group replaces the one FibData already holds.
			if (!tg.isEmpty()) {
				fibIVData.setTextGroup(tg);
			}
			// Any value other than "N", including an unset key, turns filing of the interpretation
			// on.
			fibIVData.setFileInterpretation(!"N".equals(prm("INTERPRETATION")));
			fibIVData.setFiledText(prm("TEXT"));
		} catch (RemoteException | MumpsExecuteException e) {
			FIBVier.logger.log(Level.SEVERE, "Einstellungen des FIB-4-Scores konnten nicht gelesen werden.", e);
		}
		// Nur eine vollständige Zuordnung wird verwendet; sonst wählen die Einstellungen die ersten Typen.
		if (settings.size() == FibDatentyp.values().length) {
			fibIVData.setSettings(settings);
		}
	}

	/**
	 * Reads one setting by writing the node; $G makes an unset node give an empty result instead
	 * of an error, and the code uses the written output as the value.
	 */
	private String prm(String key) throws RemoteException, MumpsExecuteException {
		return FIBVier.evaConnector.executeCommand(evaClient.getUCI(), "W $G(^PRM(\"FIB4\",\"" + key + "\"))");
	}

	/**
	 * Builds one MUMPS SET command but does not run it. Quotes in the value are escaped, and the
	 * trailing space lets updateSettings chain several commands into one line: key "TG" with value
	 * A gives S ^PRM("FIB4","TG")="A" followed by a space.
	 */
	private String setPrm(String key, String value) {
		return "S ^PRM(\"FIB4\",\"" + key + "\")=\"" + MumpsHelper.escapeQuotationMarks(value) + "\" ";
	}

	/**
	 * Replaces the visible view; revalidate and repaint are needed because the content pane
	 * changes while the dialog may already be on screen.
	 */
	private void show(JPanel north, JPanel center, JPanel south) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(north, BorderLayout.NORTH);
		panel.add(center, BorderLayout.CENTER);
		panel.add(south, BorderLayout.SOUTH);
		if (shown != null) {
			getContentPane().remove(shown);
		}
		shown = panel;
		getContentPane().add(panel, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	private void showMainPanel() {
		// Clearing these makes updateSettings and updateTextForFiling do nothing until the
		// settings view is opened again.
		settingsCenterPanel = null;
		settingsSouthPanel = null;
		fibSouthPanel = new FibSouthPanel(this);
		show(new FibNorthPanel(this), new FibCenterPanel(this), fibSouthPanel);
	}

	public FibData getFibIVData() {
		return fibIVData;
	}

	public LabData getLabData() {
		return labData;
	}

	public EVAClientInterface getEvaClient() {
		return evaClient;
	}

	public void errorDialog(String message) {
		EvaOkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.ERROR_MESSAGE, FibConstants.HEADING, "Fehler", message);
	}

	public void exit() {
		evaClient.closeActivePlugin();
		dispose();
	}

	public void switchToHistoryPanel() {
		show(new HistoryNorthPanel(), new HistoryCenterPanel(fibIVData), new HistorySouthPanel(this));
	}

	public void switchFromHistoryToMainPanel() {
		showMainPanel();
	}

	public void switchToSettingsPanel() {
		settingsCenterPanel = new SettingsCenterPanel(this);
		settingsSouthPanel = new SettingsSouthPanel(this);
		show(new SettingsNorthPanel(this), settingsCenterPanel, settingsSouthPanel);
	}

	public void switchFromSettingsToMainPanel() {
		showMainPanel();
	}

	/**
	 * Übernimmt die Auswahl der Einstellungsansicht, speichert sie und rechnet mit der neuen
	 * Zuordnung neu.
	 */
	public void updateSettings() {
		if (settingsCenterPanel == null) {
			return;
		}
		// Writes the panel's choice into fibIVData, and the loop below reads it back from there to
		// build the commands.
		settingsCenterPanel.storeSelection();
		StringBuilder cmd = new StringBuilder();
		for (FibDatentyp typ : fibIVData.getSettings().keySet()) {
			cmd.append(setPrm(typ.name(), fibIVData.getSettings().get(typ).getId()));
		}
		cmd.append(setPrm("TG", fibIVData.getTextGroup()));
		cmd.append(setPrm("INTERPRETATION", fibIVData.isFileInterpretation() ? "J" : "N"));
		cmd.append(setPrm("TEXT", fibIVData.getFiledText()));
		try {
			// All SET commands go in one call; if it fails the dialog stays in the settings view.
			FIBVier.evaConnector.executeCommand(evaClient.getUCI(), cmd.toString());
		} catch (RemoteException | MumpsExecuteException e) {
			FIBVier.logger.log(Level.SEVERE, "Einstellungen des FIB-4-Scores konnten nicht gespeichert werden.", e);
			errorDialog("Die Einstellungen konnten nicht gespeichert werden.");
			return;
		}
		// Neue Zuordnung: Werte und Daten der Berechnung neu aufsetzen.
		fibIVData.setGot(-1);
		fibIVData.setGpt(-1);
		fibIVData.setThromb(-1);
		fibIVData.setGlobalDate(LocalDate.now());
		showMainPanel();
	}

	/**
	 * Die Berechnungsansicht meldet einen neuen Score; die offene Einstellungsansicht übernimmt
	 * dann ihren Ablagetext.
	 */
	public void updateTextForFiling() {
		if (settingsCenterPanel != null) {
			settingsCenterPanel.updateTextForFiling();
		}
	}

}
