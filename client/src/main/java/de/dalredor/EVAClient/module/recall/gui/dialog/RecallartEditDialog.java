/*
 * Modal Swing dialog that stores a recall type's name and period and then derives a due date from
 * it for one pid and eid. The period is a unit (years, quarters, months, weeks or days) with a
 * count from 1 to 50, and no unit is preselected when the dialog opens. On save, once the name and
 * period checks pass, katDatenspeichern writes the entry through DBHandler. The period stored
 * under the opening name is then read back and added to the current date, with a Saturday or
 * Sunday moved to Monday. The result goes with pid and eid to DBHandler.AutodelTermin before the
 * dialog closes.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class RecallartEditDialog extends JDialog implements ActionListener {

	/**
	 * Static, so all instances share it, and each initComponents run replaces it.
	 */
	private static JTextField katTextField;
	private JLabel katheadLabel, vonDatumLabel;
	private JButton saveKatButton;
	private JRadioButton jahr;
	private JRadioButton monat;
	private JRadioButton quartal;
	private JRadioButton woche;
	private JRadioButton tag;
	private ButtonGroup timeGroup;
	private JSpinner tagSpinner;
	private JSpinner jahrSpinner;
	private JSpinner quartalSpinner;
	private JSpinner monatSpinner;
	private JSpinner wocheSpinner;
	/**
	 * Name the dialog was opened with. The save handler reads the stored period under this name,
	 * not under the text field's possibly changed text.
	 */
	private String recallart;
	/**
	 * pid and eid are passed unchanged to DBHandler.AutodelTermin together with the computed date.
	 */
	private String pid;
	private String eid;

	/**
	 * Konstruktor
	 */
	public RecallartEditDialog(String titel, String recallart,String pid, String eid) {
		setTitle(titel);
		// The fields are set before initComponents because that call shows the modal dialog and
		// blocks, and the save handler reads them while it is open.
		this.recallart = recallart;
		this.pid =pid;
		this.eid =eid;
		initComponents(recallart);
	}

	@SuppressWarnings("serial")
	private void initComponents(String recallart) {
		JPanel panel = new JPanel(new MigLayout());

		katheadLabel = new JLabel("Bezeichnung der Recallart");

		katTextField = new JTextField(15);

		katTextField.setText(recallart);

		vonDatumLabel = new JLabel("Zeitraum auswählen");

	
		saveKatButton = new JButton("Übernehmen", Constants.KATSAVE_ICON);
		saveKatButton.setMnemonic(KeyEvent.VK_H);
		saveKatButton.setForeground(Constants.EBACKGROUND2);
		saveKatButton.setFont(Constants.FONT_14);
		saveKatButton.setHorizontalAlignment(SwingConstants.CENTER);
		saveKatButton.addActionListener(this);
		// One model is shared by all five spinners, so they hold a single count from 1 to 50,
		// starting at 1. The selected radio button decides which unit it means.
		SpinnerModel spinnerModel = new SpinnerNumberModel(1, 1, 50, 1);

		tagSpinner = new JSpinner(spinnerModel);
		tagSpinner.setVisible(false);
		jahrSpinner = new JSpinner(spinnerModel);
		jahrSpinner.setVisible(false);
		quartalSpinner = new JSpinner(spinnerModel);
		quartalSpinner.setVisible(false);
		monatSpinner = new JSpinner(spinnerModel);
		monatSpinner.setVisible(false);
		wocheSpinner = new JSpinner(spinnerModel);
		wocheSpinner.setVisible(false);

		tag = createRadioButton("In Tag(en)");
		jahr = createRadioButton("In Jahren");
		quartal = createRadioButton("In Quartalen");
		monat = createRadioButton("In Monaten");
		woche = createRadioButton("In Wochen");

		timeGroup = new ButtonGroup();
		timeGroup.add(jahr);
		timeGroup.add(quartal);
		timeGroup.add(monat);
		timeGroup.add(woche);
		timeGroup.add(tag);
		if (!recallart.equals("")) {
			String ktDaten = recallart;
		    if(ktDaten.equals("")){
		    	quartal.setSelected(false);
				jahr.setSelected(false);
				woche.setSelected(false);
				tag.setSelected(false);
				monat.setSelected(false);
		    	
		    }
			
		}
		panel.add(katheadLabel, "gaptop 10,wrap");
		panel.add(katTextField, "wrap");

		panel.add(vonDatumLabel, "gapleft 20,wrap");
		panel.add(jahr, "gapleft 20");
		panel.add(jahrSpinner, "wrap");
		panel.add(quartal, "gapleft 20");
		panel.add(quartalSpinner, "wrap");
		panel.add(monat, "gapleft 20");
		panel.add(monatSpinner, "wrap");
		panel.add(woche, "gapleft 20");
		panel.add(wocheSpinner, "wrap");
		panel.add(tag, "gapleft 20");
		panel.add(tagSpinner, "wrap");

		panel.add(saveKatButton, "gapleft 160");

		add(panel);
		String keypressed = "";
		keypressed = "F9";
		panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), keypressed);
		panel.getActionMap().put(keypressed, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveKatButton.doClick();
			}
		});
		keypressed = "";
		keypressed = "ESC";
		panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), keypressed);
		panel.getActionMap().put(keypressed, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				RecallartEditDialog.this.dispose();
			}
		});

		if (Recall.evaClient.getIconImages() != null) {
			setIconImages(Recall.evaClient.getIconImages());
		}

		// setModal precedes setVisible(true), which then blocks until dispose(). pack() precedes
		// centering so the final size is used.
		setModal(true);
		pack();
		setResizable(false);
		setLocationRelativeTo(Recall.evaClient.getMainFrame());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	/**
	 * Recallart-Daten speichern
	 */
	private void katDatenspeichern() {

		// Unit keys are "Quat", "Year", "Month", "Nextweek" and "Days". The count is the shared
		// spinner value as text.
		String val=""; 
		String value = "";

		if (quartal.isSelected()) {
			value = "Quat";
			val = quartalSpinner.getModel().getValue().toString();
		}
		if (jahr.isSelected()) {
			value = "Year";
			val = jahrSpinner.getModel().getValue().toString();
		}
		if (monat.isSelected()) {
			value = "Month";
			val = monatSpinner.getModel().getValue().toString();
		}

		if (woche.isSelected()) {
			value = "Nextweek";
			val = wocheSpinner.getModel().getValue().toString();
		}
		if (tag.isSelected()) {
			value = "Days";
			val = tagSpinner.getModel().getValue().toString();
		}
	
		// The entry is stored under the text field's current name, with no check against existing
		// names and no combo box update.
		DBHandler.saveKatDaten(katTextField.getText()
				.toString(), value, val);

	}

	/**
	 * Radio-Button mit Title name erstellen
	 */
	private JRadioButton createRadioButton(String name) {
		JRadioButton item = new JRadioButton(name);
		// With this dialog as listener, actionPerformed shows or hides the matching spinner.
		item.addActionListener(this);
		return item;
	}

	/**
	 * Actions für die Buttons
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource().equals(saveKatButton)) {
			
		    
			if (katTextField.getText().equals("")) {
				OkDialog.getInstance(Recall.evaClient).showDialog(
						Recall.evaClient.getMainFrame(), null,
						0, "Recall", null,
						"<html>Bitte geben Sie einen Namen für die Recallart ein.<br></html>");

			} else if (!jahr.isSelected() && !woche.isSelected()
					&& !quartal.isSelected() && !tag.isSelected()
					&& !monat.isSelected()) {
				OkDialog.getInstance(Recall.evaClient).showDialog(
						Recall.evaClient.getMainFrame(), null,
						0, "Recall", null,
						"<html>Bitte wählen Sie einen Zeitraum aus.<br></html>");

			} else {
				// Saving first means that, when the name is unchanged, the lookup below reads the
				// period just chosen.
				katDatenspeichern();
				// Reads the record stored under the opening name, split on the literal "$?" into
				// unit key and count. If the name was changed, this still reads whatever is stored
				// under the old name.
				String ktDaten = DBHandler
				.getKtData(recallart);
		        String[] ktDates = ktDaten.split("\\$\\?");
		        // calBis starts at the current date and time. If field 0 matches none of the five
		        // keys, it stays unchanged and no weekend shift is applied.
		        Calendar calBis = Calendar.getInstance();
		        if (ktDates.length > 0) {
		           if (ktDates[0].equals("Quat")) {
		        	   // Quarters are added as three months each, so count 2 adds 6 months.
		        	   calBis.add(Calendar.MONTH, Integer.parseInt(ktDates[1]) * 3);
		        	   // Every branch applies this shift: Saturday moves 2 days and Sunday 1 day,
		        	   // both landing on Monday. After the Saturday move, the Sunday check no
		        	   // longer matches.
		        	   if(calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
							calBis.add(calBis.DAY_OF_MONTH, 2);
						}
						if(calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
							calBis.add(calBis.DAY_OF_MONTH, 1);
						}
		           } else if (ktDates[0].equals("Year")) {
		        	        calBis.add(Calendar.YEAR, Integer.parseInt(ktDates[1]));
		        	        if(calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
								calBis.add(calBis.DAY_OF_MONTH, 2);
							}
							if(calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
								calBis.add(calBis.DAY_OF_MONTH, 1);
							}
							} else if (ktDates[0].equals("Month")) {
		        	        calBis.add(Calendar.MONTH, Integer.parseInt(ktDates[1]));
		        	        if(calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
								calBis.add(calBis.DAY_OF_MONTH, 2);
							}
							if(calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
								calBis.add(calBis.DAY_OF_MONTH, 1);
							}
						   } else if (ktDates[0].equals("Nextweek")) {
		        	         
		        	                   // Adding to WEEK_OF_MONTH moves the date by whole weeks, so
		        	                   // count 3 adds 21 days.
		        	                   calBis.add(Calendar.WEEK_OF_MONTH,
							        Integer.parseInt(ktDates[1]));
							    if(calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
									calBis.add(calBis.DAY_OF_MONTH, 2);
								}
								if(calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
									calBis.add(calBis.DAY_OF_MONTH, 1);
								}
								} else if (ktDates[0].equals("Days")) {
		        	        // Example: on a Wednesday, count 3 gives Saturday, which the shift
		        	        // below moves to Monday, 5 days ahead.
		        	        calBis.add(Calendar.DAY_OF_MONTH,
							    Integer.parseInt(ktDates[1]));
							if(calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
								calBis.add(calBis.DAY_OF_MONTH, 2);
							}
						 if(calBis.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
							 calBis.add(calBis.DAY_OF_MONTH, 1);
							}
				
		           }
		           // Only the text before the first comma of the MumpsHelper result is passed on
		           // with pid and eid, then the dialog closes.
		           String h2 =MumpsHelper.getHorolog(calBis.getTime()).split(",")[0];
		           DBHandler.AutodelTermin(pid, eid, h2);
					this.dispose();
		        }
				
			}

		}
		// Each spinner is shown by a click on its own selected radio button and hidden by any
		// other event, the save button included.
		if (e.getSource().equals(tag)) {
			if (tag.isSelected()) {
				tagSpinner.setVisible(true);
			}

		} else {
			tagSpinner.setVisible(false);
		}
		if (e.getSource().equals(jahr)) {
			if (jahr.isSelected()) {
				jahrSpinner.setVisible(true);
			}

		} else {
			jahrSpinner.setVisible(false);
		}
		if (e.getSource().equals(quartal)) {
			if (quartal.isSelected()) {
				quartalSpinner.setVisible(true);
			}

		} else {
			quartalSpinner.setVisible(false);
		}
		if (e.getSource().equals(monat)) {
			if (monat.isSelected()) {
				monatSpinner.setVisible(true);
			}

		} else {
			monatSpinner.setVisible(false);
		}

		if (e.getSource().equals(woche)) {
			if (woche.isSelected()) {
				wocheSpinner.setVisible(true);
			}

		} else {
			wocheSpinner.setVisible(false);
		}
	}

	/**
	 * Kategorie-Panel wieder leeren
	 */
	private void reset() {
		katTextField.setText("");
		timeGroup.clearSelection();

		this.dispose();
	}

}
