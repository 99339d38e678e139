/*
 * Builds and shows the modal "Tabelle filtern" dialog, where the user filters the recall patient
 * table by a von/bis date range, by a recall category read from the RECALL global, or by one of
 * four due-status radio buttons. The dialog itself is the action listener for the apply button,
 * the category combo box and every radio button, so actionPerformed handles both live
 * enabling/disabling of controls and the final apply step. Applying runs a DBHandler query and the
 * matching AllPatientsTable update, stores a filter code "1" to "7" through RecallButtonModel,
 * shows its label text and closes the dialog. A code passed to the constructor restores the
 * previous choice before the dialog appears.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.ListExComboBoxSearchable;
import com.jidesoft.grid.ListComboBoxShrinkSearchableSupport;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.CommonExComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.panels.PatientListPanel;
import de.dalredor.EVAClient.module.recall.table.AllPatientsTable;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/** Der RecallListDialog ist der Filterdialog "Tabelle filtern". Über diesen ist es möglich die Daten 
*   nach Datum und Recallart zu filtern.
*/

public class RecallListDialog extends JDialog implements ActionListener
{
    public JPanel lErstellenPanel,topPanel,rdatumPanel1,centerPanel,buttonPanel,katPanel,fallPanel;
    private JLabel headLabel1, vondatumLabel,bisdatumLabel,pLabel;
    /**
     * Static, like the radio buttons and their group, so each newly built dialog overwrites them
     * and they refer to the components of the most recently built dialog.
     */
    public static ListExComboBox tGpCombo1;
    public static JRadioButton fallBox,wochenBox,heuteBox,wvBox;
    /**
     * Holds the two date pickers: datumComboBox5 is placed under "von" and datumComboBox6 under
     * "bis".
     */
    private RecallDatumModel recallDatumModel;
    private final EVAClientInterface evaClient;
    private JideButton listerstellenButton,filterButton;
    public static ButtonGroup boxGroup;
    /**
     * showfiltersetting is a filter code "1" to "7" that showsavedfiltersetting restores;
     * recallart is the category to preselect for codes "2" and "3".
     */
    private String showfiltersetting,recallart;
    /**
     * Only used to restore the date pickers; actionPerformed reads fresh dates from the pickers
     * into same-named locals instead.
     */
    private Calendar calVon, calBis;

    /**
     * All building and showing happens in initComponent, and the dialog is modal, so this
     * constructor returns only after the dialog has been closed.
     */
    public RecallListDialog(EVAClientInterface evaClient, String showfiltersetting, String recallart, Calendar calVon , Calendar calBis)
    {
        // Titel und Position des Dialogs
        this.evaClient = evaClient;
        setTitle("Tabelle filtern");
        this.recallart=recallart;
        this.calVon=calVon;
        this.calBis=calBis;
        this.showfiltersetting=showfiltersetting;
        setLocationRelativeTo(RecallButtonModel.filterButton);
        //Komponenten aktivieren
        initComponent();
        
       
    }

        
    public void initComponent()
    {
        // Oberer Bereich
        topPanel = new JPanel( new BorderLayout());
        topPanel.setBackground(Color.WHITE);
        topPanel.setBorder(Constants.PEMPTYBORDER1);
        
         // Rechte Seite_Datum bis
        centerPanel = new JPanel( new BorderLayout());
        centerPanel.setBackground(Color.WHITE);
        centerPanel.setBorder(Constants.PEMPTYBORDER2);
        
        //Linke Seite_Datum von
        rdatumPanel1 = new JPanel(new BorderLayout());
         rdatumPanel1.setBackground(Color.WHITE);
         rdatumPanel1.setBorder(Constants.PEMPTYBORDER4);
         
        //Unten Mittlere Seite_Apply
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBackground(Color.WHITE);
        
         // Unten_recall_Kategorie_filter
        katPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        katPanel.setBackground(Color.WHITE);
        katPanel.setBorder(Constants.PEMPTYBORDER);
        
         
        //Recall_Status_Filter Panel
        fallPanel=new JPanel(new GridLayout(4,1));
        fallPanel.setBackground(Color.WHITE);
        fallPanel.setBorder(Constants.PEMPTYBORDER2);
      
      
    	
        // Define DatumModel
        recallDatumModel = new RecallDatumModel();

        // Komponenten erzuegen
        headLabel1 = new JLabel("Nach Datum und Recallart filtern ");
        headLabel1.setForeground(Constants.EBACKGROUND2);
                        
       
        // RadioButton Gruppe
        fallBox = createRadioButton("Überfällig");
        fallBox.setMnemonic(KeyEvent.VK_L);
        heuteBox = createRadioButton("Fällig bis heute");
        heuteBox.setMnemonic(KeyEvent.VK_H);
        wochenBox = createRadioButton("Fällig bis zur nächsten Woche");
        wochenBox.setMnemonic(KeyEvent.VK_N);
        wvBox = createRadioButton("Einträge aus WV");
        wvBox.setMnemonic(KeyEvent.VK_V);
        
        // Das Von-Datum darf nicht nach dem Bis-Datum liegen
        recallDatumModel.datumComboBox6.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e) 
            {
                // If the new bis date lies before von, von is pulled back to bis. Example: von is
                // the 10th and the user picks bis as the 5th, so von becomes the 5th as well.
                if(recallDatumModel.datumComboBox6.getCalendar() != null && recallDatumModel.datumComboBox6.getCalendar().before(recallDatumModel.datumComboBox5.getCalendar()))
                {
                    recallDatumModel.datumComboBox5.setCalendar(recallDatumModel.datumComboBox6.getCalendar());
                }
                // Caps the von picker at the bis date so von can't be chosen later than bis
                // afterwards.
                recallDatumModel.datumComboBox5.getDateModel().setMaxDate(recallDatumModel.datumComboBox6.getCalendar());
            }
        });
        
        // Boxgroup
        boxGroup = new ButtonGroup();
        // The group lets at most one status button be selected; none is selected until the user or
        // showsavedfiltersetting selects one.
        boxGroup.add(fallBox);
        boxGroup.add(heuteBox);
        boxGroup.add(wochenBox);
        boxGroup.add(wvBox);
        
        // Button
        filterButton = createJideButton("Filter entfernen", Constants.FILTER_ICON);
        filterButton.setMnemonic(KeyEvent.VK_F);
        filterButton.setForeground(Constants.EBACKGROUND2);
        filterButton.setToolTipText("F5");
        // This extra listener clears the stored filter and resets the list view. The dialog's own
        // actionPerformed also receives this button's events, but no branch there matches
        // filterButton, so it only reads the current selections.
        filterButton.addActionListener( new ActionListener() 
        {
            @Override
            public void actionPerformed( ActionEvent e) 
            {
                delsavedfiltersetting();
                refreshButtonsetting();
                RecallListDialog.this.dispose();
            }
        });
        
              
        // Label
        vondatumLabel = createLabel("von");
        bisdatumLabel = createLabel("bis");
        pLabel=createLabel("Recallart ");
        
        //TextTabelle
        Globals TGglobals = null;
        
		try {
			// Reads the RECALL globals below the "KAT" subscript. On a remote or MUMPS failure the
			// error is logged, TGglobals stays null, and the category list holds only the empty
			// entry.
			TGglobals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "RECALL", 2, new String[] { "KAT" });
		} catch (RemoteException | MumpsExecuteException e1) {
			Recall.evaClient.getLogger().log(Level.SEVERE,e1.getMessage(),e1);
		}
		// Vector für Kategorie-Liste
		Vector txtgruppe = new Vector();
		// The empty string at index 0 means "no category"; actionPerformed tests for "" to decide
		// which filter applies.
		txtgruppe.add("");
		if (TGglobals != null)
			for (Global g : TGglobals.getGlobals()) {
				// The first subscript of each global is taken as the category name. Repeated names
				// are added once, in order of first appearance.
				String katName = g.getIndizes()[0];
				if (!txtgruppe.contains(katName))
					txtgruppe.add(katName);
			}
		
		// ComboBox für Recallart
		tGpCombo1 = createComboBox(txtgruppe);
        // Attaches JIDE's searchable support to the combo box. The support object is built only
        // for its effect on the combo box, and no reference to it is kept.
        new ListComboBoxShrinkSearchableSupport((new ListExComboBoxSearchable(tGpCombo1)));
        tGpCombo1.setSelectedIndex(0);
        
        // Clicks on this apply button reach actionPerformed through the listener added in
        // createJideButton.
        listerstellenButton = createJideButton("Anwenden", Icons.getImageIcon("16", "actions", "meeting-attending"));
        listerstellenButton.setMnemonic(KeyEvent.VK_W);
        listerstellenButton.setToolTipText("F9");
        listerstellenButton.setForeground(Constants.EBACKGROUND2);
       
    
        
        // Komponenten auf entsprechende Panel hinzufuegen 
        topPanel.add(headLabel1, BorderLayout.PAGE_START);
        rdatumPanel1.add(vondatumLabel, BorderLayout.PAGE_START);
        rdatumPanel1.add(recallDatumModel.datumComboBox5, BorderLayout.CENTER);
        centerPanel.add(bisdatumLabel, BorderLayout.PAGE_START);
        centerPanel.add(recallDatumModel.datumComboBox6, BorderLayout.CENTER);
        katPanel.add(pLabel);
        katPanel.add(tGpCombo1);
        fallPanel.add(fallBox);
        fallPanel.add(heuteBox);
        fallPanel.add(wochenBox);
        fallPanel.add(wvBox);
        
       
       
        //Panele auf topPanel hinzufügen 
        topPanel.add(rdatumPanel1, BorderLayout.WEST);
        topPanel.add(centerPanel, BorderLayout.EAST);
        topPanel.add(katPanel , BorderLayout.PAGE_END);
        //Buttons hinzufügen
        buttonPanel.add(listerstellenButton);
        buttonPanel.add(filterButton);

        //Hauptpanel erstellen
        lErstellenPanel = new JPanel();
        lErstellenPanel.setBackground(Color.WHITE);
        lErstellenPanel.setLayout(new BorderLayout(20, 20));
        
        lErstellenPanel.add(topPanel, BorderLayout.PAGE_START);
        lErstellenPanel.add(fallPanel, BorderLayout.CENTER);
        lErstellenPanel.add(buttonPanel, BorderLayout.PAGE_END);
        lErstellenPanel.setBorder(Constants.PEMPTYBORDER);
        // Hauptpanel auf Dialogoberfläche hinzufuegen        
        this.add(lErstellenPanel);
        // Reuses the client's window icons when it provides any.
        if(this.evaClient.getIconImages() !=null)
            this.setIconImages(this.evaClient.getIconImages());
        
       
        //Tastenbefehle
               
        JRootPane root = this.getRootPane();
        String cancel = "ESCAPE";
        // Escape closes the dialog without applying or clearing anything.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancel);
        root.getActionMap().put(cancel, new AbstractAction() 
        {
            @Override
            public void actionPerformed( ActionEvent e) 
            {
            	RecallListDialog.this.dispose();
            }
        });
         String applyListenfilter = "ENTER";
         // "ENTER" is only the key that links the input map to the action map; the key actually
         // bound is F9, which clicks the apply button.
         root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), applyListenfilter);
         root.getActionMap().put(applyListenfilter, new AbstractAction() 
         {
 				@Override
 				public void actionPerformed( ActionEvent e) 
 				{
 								listerstellenButton.doClick();
 				}
         });
          String removeallfilterKey = "F5";
          // F5 clicks the remove-filter button, so it runs that button's listeners exactly as a
          // mouse click would.
          root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), removeallfilterKey);
          root.getActionMap().put(removeallfilterKey, new AbstractAction() 
          {
        	  @Override
        	  public void actionPerformed( ActionEvent e) 
        	  {
                     filterButton.doClick();
        	  }
           });
          
         
        // Must run after all components exist, because it selects items in them. showfiltersetting
        // must not be null, since a switch on a null String throws a NullPointerException.
        showsavedfiltersetting();
        
        // Dialogeinstellungen
        setModal(true);
        pack();
        setResizable(true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setVisible(true);
      
    }
    
    /**
     * Every radio button reports to this dialog's actionPerformed, which disables the date and
     * category inputs once one is chosen.
     */
    private JRadioButton createRadioButton( String name)
    {
        JRadioButton Item = new  JRadioButton(name);
        Item.setForeground(Constants.EBACKGROUND2);
        Item.addActionListener(this);
        return Item;
    }
    
    private JLabel createLabel( String name)
    {
        JLabel label= new JLabel(name);
        label.setForeground(Color.GRAY);
        return label;
    }
    
   
    /**
     * Adds this dialog as an action listener, so actionPerformed also sees events from both
     * buttons built here.
     */
    private JideButton createJideButton( String name, Icon icon)
    {
        JideButton button = new JideButton(name, icon);
        button.setBackground(Color.WHITE);
        button.setForeground(Color.BLACK);
        button.setMargin(new Insets(8, 3, 8, 7));
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.addActionListener(this);
        
        return button;
    }
    

    // Listener
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The empty string means no category was chosen.
        String value = (String) tGpCombo1.getSelectedItem();

        Calendar calVon = (Calendar)recallDatumModel.datumComboBox5.getSelectedItem();
        Calendar calBis = (Calendar)recallDatumModel.datumComboBox6.getSelectedItem();
        String h="", h2="";
        if(calVon != null)
        {
        	// Keeps only the part of the MUMPS $HOROLOG value before the comma, which is the day
        	// count. Example: "66000,43200" becomes "66000". An empty h or h2 means that date was
        	// not set.
        	h=MumpsHelper.getHorolog(calVon).split(",")[0];
        }
       
       	if(calBis != null)
       	{
       		h2=MumpsHelper.getHorolog(calBis).split(",")[0];
       	}
       
       	//Parameterkombination für die Filter
        if (e.getSource().equals(listerstellenButton))
       	{
        	
       		// The branches are checked in order, so a von date or a category always wins over any
       		// selected radio button. Only a von date is needed for the date filter; h2 stays ""
       		// when no bis date is chosen.
       		if (value.equals("") && !h.equals("") )
       		{
       			DBHandler.getDate(h, h2);
       			AllPatientsTable.addRowFromTable(h,h2);
       			RecallButtonModel.setfiltersetting("1","",calVon,calBis);
       			
       		}
       		else if (!h.equals("") && !value.equals(""))      			       				
       		{
       			// Each branch runs the DBHandler query first, then the matching AllPatientsTable
       			// method with the same arguments, then records the filter code with
       			// RecallButtonModel.
       			DBHandler.getKateData(h, h2, value);
       			AllPatientsTable.addKateDaten(h,h2,value);
       			RecallButtonModel.setfiltersetting("2",value,calVon,calBis);
       		}
       		else if (h.equals("") && !value.equals(""))
       		{
       			// Any bis date is ignored here because no von date was set; the stored code "3"
       			// carries no dates.
       			DBHandler.getKatData(value);
       			AllPatientsTable.addKatDaten(value);
       			RecallButtonModel.setfiltersetting("3",value,null,null);
       		}
       		else if (RecallListDialog.fallBox.isSelected())
       		{
       			// Reached only when neither a von date nor a category is set. A bis date without
       			// von counts as not set here.
       			DBHandler.getUbData();
       			AllPatientsTable.addOverdatedDaten();
       			RecallButtonModel.setfiltersetting("4","",null,null);
       			
       		}
       		else if (heuteBox.isSelected())
       		{
       			DBHandler.getHTData();
       			AllPatientsTable.addTodayDaten();
       			RecallButtonModel.setfiltersetting("5","",null,null);
       		
       		
       		}
       		else if (wochenBox.isSelected())
       		{
       			DBHandler.getWeekData();
       			AllPatientsTable.addWeeklyDaten();
       			RecallButtonModel.setfiltersetting("6","",null,null);
       			
       		}
       		else if (wvBox.isSelected())
       		{
       			DBHandler.holeALTDaten2();
       			AllPatientsTable.addWVDaten();
       			RecallButtonModel.setfiltersetting("7","",null,null);
       			
       		}
       		
       		
       		// If no branch matched, the label shows the text for whatever code RecallButtonModel
       		// already held.
       		PatientListPanel.aktuellfilterLabel.setText(getValue());
       		// Tells the table to redraw with its new contents before the dialog closes.
       		AllPatientsTable.getTableModel().fireTableDataChanged();
            RecallListDialog.this.dispose();
        }
        else if (e.getSource().equals(tGpCombo1))
        {
               // Choosing a category locks the status buttons, and choosing the empty entry
               // unlocks them again. An already selected status button stays selected either way.
               if(!value.equals(""))
               {
            	   fallBox.setEnabled(false);
        		   heuteBox.setEnabled(false);
        		   wochenBox.setEnabled(false);
        		   wvBox.setEnabled(false);
               }
               else
               {
            	   fallBox.setEnabled(true);
           		   heuteBox.setEnabled(true);
           		   wochenBox.setEnabled(true);
           		   wvBox.setEnabled(true);
               }
        }
        else if (e.getSource().equals(fallBox))
        {
        	 
        	    // The status branches disable the date pickers and the category box. No code in
        	    // this dialog enables them again, so they stay disabled until a new dialog is
        	    // built.
        	    recallDatumModel.datumComboBox5.setEnabled(false);
        		recallDatumModel.datumComboBox6.setEnabled(false);
        		tGpCombo1.setEnabled(false);
        }
        else if (e.getSource().equals(heuteBox))
        {
        		recallDatumModel.datumComboBox5.setEnabled(false);
        		recallDatumModel.datumComboBox6.setEnabled(false);     		
        		tGpCombo1.setEnabled(false);
        }
        else if (e.getSource().equals(wochenBox))
        {
        		recallDatumModel.datumComboBox5.setEnabled(false);
        		recallDatumModel.datumComboBox6.setEnabled(false);     		
        		tGpCombo1.setEnabled(false);
        }
        else if (e.getSource().equals(wvBox))
        {
        		recallDatumModel.datumComboBox5.setEnabled(false);
        		recallDatumModel.datumComboBox6.setEnabled(false);     		
        		tGpCombo1.setEnabled(false);
        }

     }
    
       
   /** delsavedfiltersetting löscht die erfassten Filtersettings
    * */
    private void delsavedfiltersetting()
    {  
    	
    	// An empty code matches no case in getValue or showsavedfiltersetting, so the next dialog
    	// opens with nothing preselected.
    	RecallButtonModel.setfiltersetting("","",null,null);
    	PatientListPanel.aktuellfilterLabel.setText("");
    	
    }
    
    /** getValue setzt alle Filtersetting Tags in Name um
     * */
    
    private String getValue()
    {
    	// Stays a single space for any code outside "1" to "7", including the empty code.
    	String value=" ";
    		switch(RecallButtonModel.getfiltersetting())
    		{
    			case "1" : value ="Nach Datum gefiltert"; break;
    			case "2" : value ="Nach Datum und Recallart gafiltert"; break;
    			case "3" : value ="Nach Recallart gefiltert"; break;
    			case "4" : value ="Überfällig"; break;
       			case "5" : value ="Fällig bis heute"; break;
    			case "6" : value ="Fällig bis zur nächsten Woche"; break;
    			case "7" : value ="Einträge aus WV"; break;
    		}
    		return value;
    		
    }
   
    /**showsavedfiltersetting visualisiert die erfasste Filtersetting nach erneutem Aufruf des RecallListDialog
     * */
   
    private void showsavedfiltersetting()
    {  
    	
    
    	switch(showfiltersetting)
    	{
    		case "1" :recallDatumModel.datumComboBox5.setSelectedItem(calVon);
    				  recallDatumModel.datumComboBox6.setSelectedItem(calBis);break;
    		case "2" :recallDatumModel.datumComboBox5.setSelectedItem(calVon);
    				  recallDatumModel.datumComboBox6.setSelectedItem(calBis);
   				      // Selecting the category here may fire the combo box's action event, which
   				      // would run the branch that disables the status buttons.
   				      tGpCombo1.setSelectedItem(recallart);break;
    		case "3" :tGpCombo1.setSelectedItem(recallart);break;
    		case "4" :fallBox.setSelected(true);break;
    		case "5" :heuteBox.setSelected(true);break;
    		case "6" :wochenBox.setSelected(true);break;
    		case "7" :wvBox.setSelected(true);break;
    	}
    	
    }
    
    private ListExComboBox createComboBox(Vector name)
    {
         // Editable, so a typed entry can become the selected item and is passed on as the
         // category string in actionPerformed.
         ListExComboBox combobox = new ListExComboBox(name);
         combobox.setEditable(true);
         CommonExComboBoxRenderer comboExBoxRenderer = new CommonExComboBoxRenderer();
         combobox.setRenderer(comboExBoxRenderer);
         combobox.setStretchToFit(true);
         combobox.setSelectedIndex(0);
         // Added after the initial selection, so the setSelectedIndex(0) call above it does not
         // reach actionPerformed.
         combobox.addActionListener(this);
         return combobox;
    }
    
    /** refreshButtonsetting liest Einstellungen ein und aktualisiert die Listenansicht
     * */   
   
    public void refreshButtonsetting()
    {  
    	// Splits the settings string on the literal "$?". Example: "A$?True" gives ["A", "True"],
    	// which selects showList.
    	String einstData [] = de.dalredor.EVAClient.module.recall.util.DBHandler.getETData().split ("\\$\\?");
        
        // Der zweite Eintrag bestimmt die Listenansicht
        if (einstData.length > 1)
        {
       	 // Any second field other than exactly "True" selects showAktuellList. A string with fewer
       	 // than two fields leaves the list view unchanged.
       	 if (einstData[1].equals("True")) AllPatientsTable.showList();
       	 else AllPatientsTable.showAktuellList();
        }
    }	  
    
}
