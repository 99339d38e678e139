/*
 * Builds the general settings page of the time-tracking options. It loads the stored general
 * parameters into prmMap, fills checkboxes, two multi-select lists and a start-date picker from
 * them, and writes everything back in saveSettings. Most checkbox listeners write "1" or "0" into
 * prmMap at once, so prmMap is the state shared between initComponents and saveSettings. The admin
 * DK list, the user-group list and the start date are instead read straight from their widgets
 * when saving. Picking a user group that has a stored password opens a password dialog, and the
 * group is dropped if the check fails.
 */
package de.dalredor.EVAClient.module.zeiterfassung.gui.options;

import com.jidesoft.combobox.MultiSelectListExComboBox;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.PasswordDialog;
import de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung;
import de.dalredor.EVAClient.module.zeiterfassung.util.DBHandler;
import de.dalredor.EVAClient.module.zeiterfassung.util.MyDateChooserComboBox;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;

public class GeneralOptionPage extends OptionPage{
    
    /**
     * Client handle taken from Zeiterfassung; used for the RMI password and parameter lookups, for
     * logging and as the owner of the password dialog.
     */
    private EVAClientInterface evaClient=Zeiterfassung.evaClient;
    private JCheckBox adminDKsCheckBox;
    private JCheckBox pausenabzugCheckBox;
    private JCheckBox ruestzeitCheckBox;
    private JCheckBox userGroupsCheckBox;
    private JCheckBox loginStatusCheckBox;
    private JCheckBox permissionRequiredCheckBox;
    private JCheckBox flextimeCheckBox;
    private JCheckBox only30DaysCheckBox;
    private JCheckBox dateFilterOnlyAdminsCheckBox;
    
    private MultiSelectListExComboBox adminDksComboBox;
    private MultiSelectListExComboBox userGroupsComboBox;
    /**
     * Set while the group listener changes the selection itself, so any action event that change
     * fires is ignored instead of prompting again.
     */
    private boolean updatingGroupSelection=false;
    
    private JPanel mainPanel;
    private JPanel centerPanel;
    
    /**
     * Parameter key to value as loaded by createPrmMap. Checkbox listeners update it, and
     * saveSettings writes every non-empty key back.
     */
    private Map<String,String> prmMap;
    /**
     * Trimmed adminDKs value as loaded, kept as the baseline that saveSettings compares against to
     * decide whether to rewrite and log the admin list.
     */
    private String adminDksString;
    private MyDateChooserComboBox startDateComboBox;
    
    public GeneralOptionPage(String name, Icon imageIcon) {
        super(name, imageIcon);
    }
    
    /**
     * Initializes all needed components
     */
    @Override
    public void initComponents(){        
        // Creates prmMap before any widget is built, because every initial checkbox state below is
        // read from it.
        super.initComponents();               
        this.mainPanel=new JPanel(new BorderLayout());        
        this.centerPanel=new JPanel(new MigLayout("nogrid,gap 10, fillx"));
        this.prmMap=createPrmMap();
        this.adminDKsCheckBox=new JCheckBox("Nur bestimmte Dokukürzel dürfen die Administratoren Ansicht aufrufen");        
        this.adminDksComboBox=new MultiSelectListExComboBox();
        // A leading empty entry lets the list hold a blank selection; saveSettings skips blank
        // entries when building the admin string.
        this.adminDksComboBox.addItem("");
        String dkCommand="W $$getAllDks^Zeiterfassung()";
        // With user groups active, the DK query is limited to the admin groups, quote-escaped so
        // they can sit inside the quoted argument.
        if (Zeiterfassung.userGroupsActive){
            dkCommand="W $$getAllDks^Zeiterfassung(\""+MumpsHelper.escapeQuotationMarks(Zeiterfassung.getAdminGroups())+"\")";
        }        
        String allDKsString=DBHandler.executeCommandInCurrentUCI(dkCommand);
        // Each response line is "dk$&name", for example "AB$&Some Name" gives dk "AB"; lines
        // without a dk and entries marked as deleted are not offered.
        for (String dkAndName : allDKsString.split("\n")){
            String[] dkNameSplit=dkAndName.split("\\$\\&");
            String dk=dkNameSplit.length>0?dkNameSplit[0]:"";
            String dkName=dkNameSplit.length>1?dkNameSplit[1]:"";
            if (!dk.isEmpty() && !dkName.trim().equals("Dokukürzel gelöscht")){
                this.adminDksComboBox.addItem(dk.trim());
            }
        }
        this.adminDksString=prmMap.get("adminDKs")!=null?prmMap.get("adminDKs").trim():"";
        JLabel adminDKsLabel=new JLabel("Dokukürzel, die die Administratoren Ansicht aufrufen dürfen (mit Passwort)");
        this.adminDksComboBox.setToolTipText("Für Mehrfachauswahl \"STRG\" gedrückt halten");
        this.adminDksComboBox.setEnabled(false);
        // Unticking clears the selection, so saveSettings then finds no DKs and stores an empty
        // admin list.
        this.adminDKsCheckBox.addItemListener((ItemEvent e) -> {
            adminDksComboBox.setEnabled(adminDKsCheckBox.isSelected());
            if (!adminDKsCheckBox.isSelected()){
                adminDksComboBox.setSelectedObjects(new String[0]);
            }
        });
        // The listener is attached first, so a stored non-empty list ticks the box and, through
        // that listener, enables the combo box. An empty or missing value leaves the box unticked
        // and the combo disabled from the line above.
        this.adminDKsCheckBox.setSelected(prmMap.get("adminDKs")!=null && !prmMap.get("adminDKs").isEmpty());
        // For an empty stored value, "".split(",") yields one empty string, which selects the
        // blank entry.
        this.adminDksComboBox.setSelectedObjects(adminDksString.split(","));
        this.pausenabzugCheckBox=new JCheckBox("Automatischer Pausenabzug aktiv");
        this.pausenabzugCheckBox.setSelected(prmMap.get("break")!=null && prmMap.get("break").equals("1"));
        this.pausenabzugCheckBox.addItemListener((ItemEvent e) -> {
            prmMap.put("break", this.pausenabzugCheckBox.isSelected()?"1":"0");
        });
        this.ruestzeitCheckBox=new JCheckBox("Rüstzeit individuell pro Tag festlegen");
        this.ruestzeitCheckBox.setSelected(prmMap.get("ruestzeit")!=null && prmMap.get("ruestzeit").equals("1"));
        this.ruestzeitCheckBox.addItemListener((ItemEvent e) -> {
            prmMap.put("ruestzeit", this.ruestzeitCheckBox.isSelected()?"1":"0");
        });        
        this.permissionRequiredCheckBox=new JCheckBox("Buchungen an Tagen außerhalb der Kernarbeitszeit nur mit Genehmigungslauf");
        this.permissionRequiredCheckBox.setSelected(prmMap.get("permissionRequired")!=null && prmMap.get("permissionRequired").equals("1"));
        this.permissionRequiredCheckBox.addItemListener((ItemEvent e) -> {
            prmMap.put("permissionRequired", this.permissionRequiredCheckBox.isSelected()?"1":"0");
        });
        this.flextimeCheckBox=new JCheckBox("Gleitzeit vor Arbeitsbeginn und nach Arbeitsende aktiv");
        this.flextimeCheckBox.setSelected(prmMap.get("flextime")!=null && prmMap.get("flextime").equals("1"));
        this.flextimeCheckBox.addItemListener((ItemEvent e) -> {
            prmMap.put("flextime", this.flextimeCheckBox.isSelected()?"1":"0");
        });
        this.loginStatusCheckBox=new JCheckBox("Den Anmelde-Status der Dokumentationskürzel in der Übersichts Tabelle anzeigen");
        this.loginStatusCheckBox.setSelected(prmMap.get("showLoginStatus")!=null && prmMap.get("showLoginStatus").equals("1"));
        this.loginStatusCheckBox.addItemListener((ItemEvent e) -> {
            prmMap.put("showLoginStatus", this.loginStatusCheckBox.isSelected()?"1":"0");
        });
        this.userGroupsCheckBox=new JCheckBox("Verwaltung nach Benutzergruppen aktiv");
        JLabel dkGroupsLabel=new JLabel("Von dem angemeldeten Dokukürzel \""+Zeiterfassung.dkZerf+"\" verwaltetete Benutzergruppen");
        String userGroupsString=DBHandler.executeCommandInCurrentUCI("W $$getDKGroups^Zeiterfassung()");
        // The group list is one "$&"-separated string; the extra empty item lets the selection be
        // blank.
        this.userGroupsComboBox=new MultiSelectListExComboBox(userGroupsString.split("\\$\\&"));               
        this.userGroupsComboBox.addItem("");
        this.userGroupsComboBox.setToolTipText("Für Mehrfachauswahl \"STRG\" gedrückt halten");
        this.userGroupsComboBox.setEnabled(false);        
        this.userGroupsCheckBox.addItemListener((ItemEvent e) -> {
            prmMap.put("userGroupsActive", this.userGroupsCheckBox.isSelected()?"1":"0");
            userGroupsComboBox.setEnabled(userGroupsCheckBox.isSelected());
        });              
        // Preselects the current admin groups before the action listener below is attached, so the
        // groups already held do not trigger password prompts.
        this.userGroupsComboBox.setSelectedObjects(Zeiterfassung.getAdminGroups().split("\\$\\&"));
        // Fires the checkbox listener when it turns the box on, which enables the group list and
        // writes the same value back into prmMap.
        this.userGroupsCheckBox.setSelected(prmMap.get("userGroupsActive")!=null && prmMap.get("userGroupsActive").equals("1"));
        this.userGroupsComboBox.addActionListener((ActionEvent e) -> {
            if (updatingGroupSelection){
                return;
            }
            // Every selected non-empty group that has a stored password must be confirmed. If the
            // dialog returns false or the lookup fails, that group is removed from the selection.
            for (Object group:userGroupsComboBox.getSelectedObjects()){
                if (!group.toString().isEmpty()){
                    try {
                        // The subscript quotes are already doubled, so the group name is
                        // quote-escaped twice to match that nesting. An empty password means no
                        // prompt.
                        String groupPassword=this.evaClient.getEVAConnector().getPassword(evaClient.getUCI(),"^KZ(\"\"BENUTZERGRUPPE\"\",\"\""+MumpsHelper.escapeQuotationMarks(MumpsHelper.escapeQuotationMarks(group.toString()))+"\"\")");
                        if (!groupPassword.isEmpty()){
                            boolean passwordCorrect = new PasswordDialog(evaClient).showDialog(evaClient.getMainFrame(), null, groupPassword.toCharArray(), "Zeiterfassung", "Benutzergruppen Passwort eingeben", "Bitte geben Sie das Passwort für die Benutzergruppe \""+group.toString()+"\" ein");
                            if (!passwordCorrect){
                                updatingGroupSelection=true;
                                // Removes the group from the current selection; the loop keeps
                                // going over the array it took before any removal.
                                this.userGroupsComboBox.setSelectedObjects(ArrayUtils.removeElement(userGroupsComboBox.getSelectedObjects(),group));
                                updatingGroupSelection=false;
                            }
                        }
                    } catch (MumpsExecuteException | RemoteException ex) {
                        Zeiterfassung.evaClient.getLogger().log(Level.SEVERE,null,ex);
                        updatingGroupSelection=true;
                        // A failed lookup is treated like a wrong password: the group is logged
                        // and taken out of the selection.
                        this.userGroupsComboBox.setSelectedObjects(ArrayUtils.removeElement(userGroupsComboBox.getSelectedObjects(),group));
                        updatingGroupSelection=false;
                    }                                            
                }
            }
        });
        this.only30DaysCheckBox=new JCheckBox("Nur Daten der letzten 30 Tage anzeigen");
        this.only30DaysCheckBox.setSelected(prmMap.get("only30Days")!=null && prmMap.get("only30Days").equals("1"));
        // Starts with no date; a stored startDate is converted from its MUMPS horolog form.
        this.startDateComboBox = new MyDateChooserComboBox("",true);
        this.startDateComboBox.setCalendar(null);
        if (prmMap.get("startDate")!=null && !prmMap.get("startDate").isEmpty()){
            this.startDateComboBox.setCalendar(MumpsHelper.getCalendarFromHorolog(prmMap.get("startDate")));
        }
        // Ticking disables the date picker and clears it. Unticking re-enables it and restores the
        // date that was loaded from the database, not one picked earlier in this session.
        this.only30DaysCheckBox.addItemListener((ItemEvent e) -> {
            prmMap.put("only30Days", this.only30DaysCheckBox.isSelected()?"1":"0");
            this.startDateComboBox.setEnabled(!only30DaysCheckBox.isSelected());
            Calendar calInDB= prmMap.get("startDate")!=null && !prmMap.get("startDate").isEmpty()?MumpsHelper.getCalendarFromHorolog(prmMap.get("startDate")):null;
            this.startDateComboBox.setCalendar(only30DaysCheckBox.isSelected()?null:calInDB);
        });
        // Picking a date unticks the 30-day box, because both settings together would conflict.
        this.startDateComboBox.addItemListener(e -> {
            if (startDateComboBox.getSelectedItem()!=null){
                this.only30DaysCheckBox.setSelected(false);
            }                    
        });
        this.dateFilterOnlyAdminsCheckBox=new JCheckBox("Filter gilt nur für Administratoren Ansicht");
        this.dateFilterOnlyAdminsCheckBox.setSelected(prmMap.get("dateFilterOnlyAdmins")!=null && prmMap.get("dateFilterOnlyAdmins").equals("1"));
        this.dateFilterOnlyAdminsCheckBox.addItemListener((ItemEvent e)-> {
            prmMap.put("dateFilterOnlyAdmins",this.dateFilterOnlyAdminsCheckBox.isSelected()?"1":"0");
        });
        
        
        this.centerPanel.add(this.adminDKsCheckBox,"wrap");
        this.centerPanel.add(adminDKsLabel);        
        this.centerPanel.add(this.adminDksComboBox,"wrap,growx");
        this.centerPanel.add(new JSeparator(), "growx,spanx 4,wrap");        
        this.centerPanel.add(this.pausenabzugCheckBox,"wrap");        
        this.centerPanel.add(this.ruestzeitCheckBox,"wrap");
        this.centerPanel.add(this.permissionRequiredCheckBox,"wrap");
        this.centerPanel.add(this.flextimeCheckBox,"wrap");
        this.centerPanel.add(this.loginStatusCheckBox,"wrap");
        this.centerPanel.add(new JSeparator(), "growx,spanx 4,wrap");        
        this.centerPanel.add(this.userGroupsCheckBox,"wrap");
        this.centerPanel.add(dkGroupsLabel);   
        this.centerPanel.add(this.userGroupsComboBox,"wrap,growx");
        this.centerPanel.add(new JSeparator(), "growx,spanx 4,wrap");        
        this.centerPanel.add(new JLabel("Daten nur ab folgendem Datum anzeigen"));
        this.centerPanel.add(this.startDateComboBox,"w 200");
        this.centerPanel.add(this.only30DaysCheckBox, "w 200,wrap");
        this.centerPanel.add(this.dateFilterOnlyAdminsCheckBox);
        this.mainPanel.add(this.centerPanel, BorderLayout.CENTER);
        add (this.mainPanel);
        
    }  
    
    /**
     * 
     * @return a Map of all general parameters
     */
    private Map<String,String> createPrmMap(){
        // Each response line is "key$&value", for example "break$&1" gives key "break" and value
        // "1". A missing value becomes "". An empty response yields one empty key, which
        // saveSettings skips. On an RMI or MUMPS failure the map stays empty, so every checkbox
        // starts unticked.
        Map<String,String> map=new HashMap<>();
        String command="W $$getParams^Zeiterfassung(\"general\")";
        try {
            String returnString=this.evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), command);
            String[] parameter=returnString.split("\n");
            for (String par:parameter){
                String[] parameterSplit=par.split("\\$\\&");
                String key=parameterSplit[0].trim();
                String value=parameterSplit.length>1?parameterSplit[1].trim():"";                
                map.put(key, value);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.SEVERE,null,ex);
        }
        return map;
    }
    
    @Override
    public void saveSettings(){
        super.saveSettings();
        // Write all parameters in DB
        for (String key:prmMap.keySet()){
            if (!key.isEmpty()){
                String value=prmMap.get(key);
                DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"general\",\""+MumpsHelper.escapeQuotationMarks(key)+"\")=\""+MumpsHelper.escapeQuotationMarks(value)+"\"");
            }
        }
        // Builds a string with a trailing comma, for example "AB,CD,". Blank selections are
        // skipped.
        String selectedAdminDKs="";
        for (Object dk : adminDksComboBox.getSelectedObjects()){
            if (!dk.toString().isEmpty()){
                selectedAdminDKs+=dk.toString()+",";
            }            
        }
        // Compares against the loaded baseline. Because the baseline is trimmed and the built
        // string ends with a comma, any non-empty list also counts as a change, so it is rewritten
        // and logged.
        if (!adminDksString.equals(selectedAdminDKs)){
            DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"general\",\"adminDKs\")=\""+MumpsHelper.escapeQuotationMarks(selectedAdminDKs)+"\"");
            String logText="";
            if (selectedAdminDKs.length()>0){
                // The substring drops the trailing comma from the list in the log text.
                logText="Der Administrator " + Zeiterfassung.dkZerf + " hat den Zugriff auf die Admin Oberfläche der Zeiterfassung für folgende Dokumentationskürzel zugelassen: " + selectedAdminDKs.substring(0, selectedAdminDKs.length()-1);
            }else{
                logText="Der Administrator " + Zeiterfassung.dkZerf + " hat den Zugriff auf die Admin Oberfläche der Zeiterfassung für alle Dokumentationskürzel zugelassen";
            }
            // The log entry goes to the current UCI, while the parameters go to the Zerf UCI.
            DBHandler.executeCommandInCurrentUCI("D addLogEntry^Zeiterfassung(\""+ MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf)+"\",\"Einstellungen\",\""+MumpsHelper.escapeQuotationMarks(logText)+"\")");
        }
        // Every selected group, the blank one included, is followed by "$&". For example G1 and G2
        // give "G1$&G2$&". The string is stored under the logged-in DK and also pushed into
        // Zeiterfassung's static state, so it takes effect without a reload.
        String selectedGroups="";
        for (Object group : userGroupsComboBox.getSelectedObjects()){
            selectedGroups+=group.toString()+"$&";
        }
        Zeiterfassung.setAdminGroups(selectedGroups);
        Zeiterfassung.userGroupsActive=userGroupsCheckBox.isSelected();
        DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"general\",\"userGroups\",\""+MumpsHelper.escapeQuotationMarks(Zeiterfassung.dkZerf)+"\")=\""+MumpsHelper.escapeQuotationMarks(selectedGroups)+"\"");        
        // A chosen date is stored as its horolog day. With no date, the node is killed so that no
        // start-date filter remains.
        if (startDateComboBox.getCalendar()!=null){
            DBHandler.executeCommandInZerfUCI("S ^ZEITERFASSUNG(\"parameter\",\"general\",\"startDate\")=\""+MumpsHelper.getHorologDay(MumpsHelper.getHorolog(this.startDateComboBox.getCalendar()))+"\"");
        }else{
            DBHandler.executeCommandInZerfUCI("K ^ZEITERFASSUNG(\"parameter\",\"general\",\"startDate\")");
        }
    }
    
}
