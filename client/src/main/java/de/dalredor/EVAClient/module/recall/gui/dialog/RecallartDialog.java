/*
 * Modal Swing dialog that creates or edits a recall type, made of a name and a period: a unit
 * (years, quarters, months, weeks or days) and a count from 1 to 50. When a non-empty name is
 * passed in, the period stored for the item selected in RecallPatOptionPage.katTextField1 is read
 * through DBHandler and preselected. The button or F9 validates the input. katDatenspeichern then
 * checks the name against the combo box items, replaces the old entry when editing, adds the new
 * name to the combo box and stores it through DBHandler. The constructor returns only after the
 * dialog is disposed, because initComponents ends by showing it modally.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.options.RecallPatOptionPage;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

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

public class RecallartDialog extends JDialog implements ActionListener {


    /**
     * Static, so all instances share this one field, and each run of initComponents replaces it
     * with a new text field.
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
     * Konstruktor
     */
    public RecallartDialog(String titel, String recallart) {
        setTitle(titel);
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
        // All five spinners share this one model (start 1, range 1 to 50, step 1), so they always
        // hold the same number. Only the selected radio button decides which unit that number
        // counts.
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

        // The group lets at most one unit be selected, so at most one branch in katDatenspeichern
        // sets the unit key.
        timeGroup = new ButtonGroup();
        timeGroup.add(jahr);
        timeGroup.add(quartal);
        timeGroup.add(monat);
        timeGroup.add(woche);
        timeGroup.add(tag);
		// The lookup uses the combo box's selected item, not the recallart argument. The record is
		// split on the literal separator "$?": field 0 is the unit key and field 1 its count. For
		// example, "Month$?3" gives {"Month", "3"}, so monat is selected and monatSpinner is shown
		// and set to 3. A non-numeric count throws NumberFormatException, and a key matching none
		// of the five leaves nothing selected.
		if(!recallart.equals("")){
        	String ktDaten = DBHandler.getKtData(RecallPatOptionPage.katTextField1.getSelectedItem().toString());
			String[] ktDates = ktDaten.split("\\$\\?");
			if(ktDates.length>0){
				if(ktDates[0].equals("Quat")){
					quartal.setSelected(true);
					quartalSpinner.setVisible(true);
					quartalSpinner.setValue(Integer.valueOf(ktDates[1]));
				} 
				if(ktDates[0].equals("Year")){
					jahr.setSelected(true);
					jahrSpinner.setVisible(true);
					jahrSpinner.setValue(Integer.valueOf(ktDates[1]));
				} 
				if(ktDates[0].equals("Nextweek")){
					woche.setSelected(true);
					wocheSpinner.setVisible(true);
					wocheSpinner.setValue(Integer.valueOf(ktDates[1]));
				} 
				if(ktDates[0].equals("Days")){
					tag.setSelected(true);
					tagSpinner.setVisible(true);
					tagSpinner.setValue(Integer.valueOf(ktDates[1]));
				}
				if(ktDates[0].equals("Month")){
					monat.setSelected(true);
					monatSpinner.setVisible(true);
					monatSpinner.setValue(Integer.valueOf(ktDates[1]));
				} 
			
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
        // WHEN_IN_FOCUSED_WINDOW makes F9 work wherever focus is inside the dialog. doClick runs
        // the same validation and save path as a mouse click, while ESC below closes the dialog
        // without saving.
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
            KeyEvent.VK_F9, 0), keypressed);
        panel.getActionMap().put(keypressed, new AbstractAction() {
                @Override
				public void actionPerformed(ActionEvent e) {
                    saveKatButton.doClick();
                }
            });
        keypressed = "";
        keypressed = "ESC";
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
            KeyEvent.VK_ESCAPE, 0), keypressed);
        panel.getActionMap().put(keypressed, new AbstractAction() {
                @Override
				public void actionPerformed(ActionEvent e) {
                	RecallartDialog.this.dispose();
                }
            });
        
        if (Recall.evaClient.getIconImages() != null) {
            setIconImages(Recall.evaClient.getIconImages());
        }
          
       
        // Modal must be set before setVisible(true), which then blocks until ESC, the close button
        // or reset() disposes the dialog. pack() runs before setLocationRelativeTo, so the final
        // size is known when centering on the main frame.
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
    private void katDatenspeichern(String recallart) {
        // Maps the selected radio button to its unit key and reads the count from the shared
        // spinner model. actionPerformed calls this method only once a unit is selected, so
        // neither value stays empty.
        String value = "";
        String val = "";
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
        
        // When editing, keeping the same name does not count as a duplicate. The old entry is
        // deleted from the database and the combo box only after the duplicate check passes.
        boolean gleicherName = !recallart.equals("")
                && katTextField.getText().equals(RecallPatOptionPage.katTextField1.getSelectedItem());
        
        // Worked cases, with the combo box selection passed in as recallart. Selection "" and text
        // "B" (not listed) adds "B". Selection "A" and text "A" counts as the same name, so "A" is
        // deleted and stored again with the new period. Selection "A" and text "B" (not listed)
        // replaces "A" by "B". Text matching any other listed item only shows the message.
        if(isRecallUsed(katTextField.getText()) && !gleicherName){
  		 OkDialog.getInstance(Recall.evaClient).showDialog( Recall.evaClient.getMainFrame(),
          null, 0, "Recall", null,
          "<html>Die Recallart ist bereits vorhanden.<br></html>");
  		
  		}else{
        if(!recallart.equals("")){
     	   // Both this call and removeItem read the current selection, and removeItem changes it,
     	   // so the database deletion has to come first.
     	   DBHandler.delKtData((String) RecallPatOptionPage.katTextField1.getSelectedItem()); 
     	   RecallPatOptionPage.katTextField1.removeItem(RecallPatOptionPage.katTextField1.getSelectedItem());
     	   RecallPatOptionPage.katTextField1.setSelectedIndex(0);
     	}
  		// The new name is appended at the end of the combo box list and stored with its unit key
  		// and count, e.g. "Days" and "10".
  		RecallPatOptionPage.katTextField1.addItem(katTextField.getText());
        DBHandler.saveKatDaten(katTextField.getText(), value, val); 
  		}
    }

    
    
	/**
	 * Compares the name, exactly and case-sensitively, with each item's toString() and stops at
	 * the first match. An empty combo box gives false.
	 */
	private boolean isRecallUsed(String recallart) {
		boolean isused = false;
		
		
		
			for(int i=0; i < RecallPatOptionPage.katTextField1.getItemCount(); i++){
			   if(recallart.equals(RecallPatOptionPage.katTextField1.getItemAt(i).toString())){
				   isused = true;
				   break;
			   } 
				
			}
		
				
		return isused;
	}

	
	
    /**
     * Radio-Button mit Title name erstellen
     */
    private JRadioButton createRadioButton(String name) {
        JRadioButton item = new JRadioButton(name);
        // With this dialog as listener, actionPerformed can show or hide the matching spinner on
        // each click.
        item.addActionListener(this);
        return item;
    }

    /**
     * Actions für die Buttons
     */
    @Override
    public void actionPerformed(ActionEvent e) {
    	String answer ="";
        // The checks run in order: an empty name is reported first, then a missing period. The
        // combo box's selected item is passed as the entry being edited, and an empty item means a
        // new entry.
        if (e.getSource().equals(saveKatButton)) {
        	if(katTextField.getText().equals("")){
        		 answer =  OkDialog.getInstance(Recall.evaClient).showDialog( Recall.evaClient.getMainFrame(),
                         null, 0, "Recall", null,
                         "<html>Bitte geben Sie einen Namen für die Recallart ein.<br></html>");
        		
        	}else if(!jahr.isSelected()&& !woche.isSelected() && !quartal.isSelected() && !tag.isSelected() && !monat.isSelected()){
        		 answer =  OkDialog.getInstance(Recall.evaClient).showDialog( Recall.evaClient.getMainFrame(),
                         null, 0, "Recall", null,
                         "<html>Bitte wählen Sie einen Zeitraum aus.<br></html>");
        		
        	}else{
           katDatenspeichern(RecallPatOptionPage.katTextField1.getSelectedItem().toString());
           // This also runs after katDatenspeichern has shown the duplicate message, so the dialog
           // closes in that case without saving.
           reset();
        	}
        
        }
        // Each spinner is shown by a click on its own selected radio button and hidden by any
        // other event, the save button included. For example, clicking jahr while tag is selected
        // fires one event with source jahr. The group deselects tag without an action event, so
        // this code hides tagSpinner and shows jahrSpinner.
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
        // dispose() ends the blocking modal setVisible call, so the constructor returns after
        // this.
        katTextField.setText("");
        timeGroup.clearSelection();
       
        this.dispose();
    }
  

}
