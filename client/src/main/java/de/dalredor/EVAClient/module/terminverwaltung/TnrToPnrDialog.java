/*
 * Shows a modal dialog that lists, for a chosen day, the appointments booked for temporary
 * patients, and moves all appointments of the selected temporary patient to the patient currently
 * open in the client. Choosing a date in the combo box starts a GetTerminAuskunftWorker, and its
 * ERROR or LIST property events come back through propertyChange, which fills the table, writes
 * the summary label and preselects a row. The table's selection listener keeps lastSelectedTermin
 * and the enabled state of the convert action in step. ConvertAction asks for confirmation, with a
 * stronger warning when name or birth date differ, and then runs the server command. The patient
 * fields are filled in showDialog before the dialog opens, because both the preselection and the
 * confirmation compare against them.
 */
package de.dalredor.EVAClient.module.terminverwaltung;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.ColumnCellStyleProvider;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.jidesoft.utils.DateUtils;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.terminverwaltung.terminauskunft.GetTerminAuskunftWorker;
import de.dalredor.EVAClient.module.terminverwaltung.terminauskunft.TerminAuskunftTableModel;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal Dialog, mit dem die Termine von temporären Patienten
 * an aktuell aufgerufene dauerhafte Patienten gebunden werden können.
 */
public class TnrToPnrDialog extends javax.swing.JDialog implements java.beans.PropertyChangeListener {

    /**
     * Singleton-Instanz
     */
    //--------------------------------------------------------------------------
    private static volatile TnrToPnrDialog instance;

    /**
     * Liefert die Instanz der Klasse
     *
     * @param evaClient EVA-Client
     * @return die Instanz des Dialogs
     */
    public static TnrToPnrDialog getInstance( EVAClient evaClient ) {
        // Double-checked locking on the volatile field builds exactly one dialog; the evaClient
        // passed on later calls is ignored, since the instance keeps the one from the first call.
        if (instance == null) {
            synchronized (TnrToPnrDialog.class) {
                if (instance == null) {
                    instance = new TnrToPnrDialog( evaClient);
                }
            }
        }
        return instance;
    }

    //--------------------------------------------------------------------------

    /**
     * Öffnet den Dialog, parsed das ergebnis der Aufrufschnittstelle und lädt dann erst die Termine
     * @param params Aufrufparameter, params[0] ist das Datum im Horolog-Format
     */    
    public void showDialog(String[] params) {
        Calendar cal = null;
        // An empty parameter array falls back to the current day; otherwise only params[0] is read
        // and converted from Horolog by MumpsHelper.
        if (params.length > 0 ) {
            cal = MumpsHelper.getCalendarFromHorolog(params[0]);
        }
        else {
            cal = Calendar.getInstance();
        }
        showDialog(cal);
    }
    
    /**
     * Öffnet den Dialog und lädt die Termine
     * @param calendar das anzuzeigende Datum
     */
    public void showDialog( Calendar calendar) {

        // A visible dialog is hidden first so that it is reopened with freshly loaded patient data
        // and date.
        if (isVisible()) {
            setVisible(false);
        }
        // Clearing the patient fields first means a failed lookup cannot leave the previous
        // patient's data behind for the comparison in ConvertAction.
        evaPatient = null;
        evaPatientNachname = "";
        evaPatientVorname = "";
        evaPatientGeburtsdatum = "";
        
        // With an empty UCI no lookup is made, evaPatient stays null and the error dialog below is
        // shown instead of the list.
        if (!evaClient.getUCI().isEmpty()) {
            try {
                evaPatient = evaClient.getEVAConnector().getEVAPatient(evaClient.getUCI(), evaClient.getPatientID());   
                evaPatientNachname = evaPatient.getNachname();
                evaPatientVorname = evaPatient.getVorname();
                evaPatientGeburtsdatum = evaPatient.getGeburtsdatumAsString();
                
            } catch (PatientNotExistentException | RemoteException | MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.WARNING, "Fehler beim Zugriff auf die Patientendatenbank", ex);
            }                   
        } 
        // evaPatient is still null here if the UCI was empty or the lookup threw, so the dialog is
        // not opened at all.
        if (evaPatient == null) {
            EvaOkDialog.getInstance(evaClient).showDialog(this, null, 2, "Terminverwaltung", "Umwandeln der Termine von temporären Patienten", "<html>Der Umwandlungsdialog konnte nicht gestartet werden:<br>Fehler beim Zugriff auf die Patientendatenbank</html>");  
            return; 
        }
        
        // Changing the selected date fires the combo box's item listener, which calls getTermine
        // and so starts loading the list for that day.
        datumComboBox.setSelectedItem(calendar, true);
        setLocationRelativeTo(evaClient.getTerminalPanel().getTerminalFrame());
        sortableTable.requestFocusInWindow();
        requestFocusInWindow();
        
        // Because initComponents makes the dialog modal, this call blocks until the dialog is
        // hidden; the two lines after it therefore run on close and leave the convert action
        // disabled and the table empty for the next opening.
        setVisible(true);
        convertAction.setEnabled(false);
        tableModel.clear(true);
    }

    //--------------------------------------------------------------------------
    private TnrToPnrDialog( EVAClient evaClient) {
        this.evaClient = evaClient;
        initComponents();
    }

    /**
     * Builds every component once for the singleton; convertAction must exist before the table
     * listeners and the key bindings that use it.
     */
    private void initComponents() {
        convertAction = new ConvertAction();
        cancelAction = new CancelAction();

        convertButton = new JButton( convertAction);
        cancelButton = new JButton( cancelAction);

        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setButtonOrder( "AC");
        buttonPanel.setSizeConstraint( ButtonPanel.NO_LESS_THAN);
        buttonPanel.add( convertButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        buttonPanel.add( cancelButton, ButtonPanel.CANCEL_BUTTON);
        Border border = BorderFactory.createCompoundBorder( new PartialEtchedBorder( PartialEtchedBorder.LOWERED, PartialEtchedBorder.NORTH), BorderFactory.createEmptyBorder( 5, 5, 5, 5));
        buttonPanel.setBorder( border);

        tableModel = new TerminAuskunftTableModel( true, true);

        sortableTable = new NavigationSortableTable( tableModel);
        javax.swing.table.TableColumnModel tcm = sortableTable.getColumnModel();
        // Model column 0 is only removed from the view; the model still holds it, so model indices
        // and view indices differ from here on.
        tcm.removeColumn( tcm.getColumn( 0));
        // Moves the view column now at position 4 to position 1; the auto-resize calls below use
        // these rearranged view indices.
        sortableTable.getColumnModel().moveColumn( 4, 1);

        sortableTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
        sortableTable.setTableStyleProvider( new RowStripeTableStyleProvider( new Color[]{new Color( 242, 242, 242), Color.WHITE}));
        sortableTable.setFillsViewportWithStripe(true);
        sortableTable.setShowSortOrderNumber( true);
        sortableTable.setShowVerticalLines( false);
        sortableTable.setShowHorizontalLines( false);
        sortableTable.setFillsBottom( true);
        sortableTable.setFillsRight( true);
        sortableTable.setFillsSelection( false);
        sortableTable.setAutoResizeMode( 256);
        sortableTable.setColumnResizable( false);
        sortableTable.setColumnAutoResizable( true);
        sortableTable.setOptimized( true);
        sortableTable.setMultiColumnSortable( false);
        // Starts sorted by the Uhrzeit column, so view rows follow time order and must be mapped
        // back to model rows whenever a Termin is read.
        sortableTable.sortColumn("Uhrzeit", true, true);
        sortableTable.setCellStyleProvider( new ColumnCellStyleProvider( tableModel));
        sortableTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {

            @Override
            public void valueChanged( ListSelectionEvent e) {
                // Events fired while the selection is still changing are skipped so that the state
                // is updated only once the selection is final.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                Termin termin = null;

                if (sortableTable.getSelectedRowCount() == 1) {
                    // The selected row is a view index in the sorted table; getActualRowAt maps it
                    // to the model row, for example view row 0 in time order may be model row 3.
                    int rowIndexModel = TableModelWrapperUtils.getActualRowAt( sortableTable.getModel(), sortableTable.getSelectedRow());
                    termin = tableModel.getTerminAt( rowIndexModel);
                }

                // lastSelectedTermin is the single source for both the double-click handler and
                // ConvertAction; with no selection it is null and the convert action is disabled.
                lastSelectedTermin = termin;
                convertAction.setEnabled(termin != null);
            }
        });
        sortableTable.addMouseListener( new MouseAdapter() {

            @Override
            public void mousePressed( MouseEvent e) {
                // Doppelklick mit links startet die Umwandlung
                if ((lastSelectedTermin != null) && SwingUtilities.isLeftMouseButton( e) && (e.getClickCount() == 2)) {
                    // doClick routes the double-click through the convert button, so it takes the
                    // same path as the button and the Enter key.
                    convertButton.doClick();
                }
            }
        });
        FontMetrics fm = sortableTable.getFontMetrics( sortableTable.getFont());
        // Row height is the font height plus 5 pixels of padding.
        sortableTable.setRowHeight( fm.getHeight() + 5);
        // The sample strings set the minimum width of each view column, for example six digits for
        // the first column and 24 wide letters for the name-like columns.
        TableUtils.autoResizeColumn( sortableTable, 0, true, false, fm.stringWidth( "000000"));
        TableUtils.autoResizeColumn( sortableTable, 1, false, false, fm.stringWidth( "WWWWWWWWWWWWWWWWWWWWWWWW"));
        TableUtils.autoResizeColumn( sortableTable, 2, false, false, fm.stringWidth( "WWWWW"));
        TableUtils.autoResizeColumn( sortableTable, 3, true, false, fm.stringWidth( "000"));
        TableUtils.autoResizeColumn( sortableTable, 4, false, false, fm.stringWidth( "WWWWWWWWWWWWWWWWWWWWWWWW"));

        de.dalredor.EVAClient.helpers.Misc.patchFocusTraversalKeys( sortableTable);

        // Limits the selectable dates to the range from the first day of 1980 through the last day
        // of 2079.
        DefaultDateModel dateModel = new DefaultDateModel();
        Calendar calendar = dateModel.createCalendarInstance();
        calendar.set( Calendar.YEAR, 1980);
        calendar.set( Calendar.DAY_OF_YEAR, calendar.getActualMinimum( Calendar.DAY_OF_YEAR));
        dateModel.setMinDate( calendar);
        calendar.set( Calendar.YEAR,2079);
        calendar.set( Calendar.DAY_OF_YEAR, calendar.getActualMaximum( Calendar.DAY_OF_YEAR));
        dateModel.setMaxDate( calendar);

        datumComboBox = new DateExComboBox( dateModel) {

            @Override
            public PopupPanel createPopupComponent() {
                // The popup shows a date chooser without time display and without an OK button, so
                // a click on a day selects it directly.
                DateChooserPanel dcp = new DateChooserPanel( this.getDateModel(), true, false, false, this.getLocale());
                dcp.setTimeDisplayed( false);
                dcp.setShowOKButton( false);
                dcp.setBackground( Color.WHITE);
                dcp.getTitlePanel().setBackground( new Color( 210, 230, 255));
                return dcp;
            }
        };
        datumComboBox.setFormat( new java.text.SimpleDateFormat( "dd.MM.yyyy"));
        datumComboBox.setFocusLostBehavior( 3);
        datumComboBox.setPopupCancelBehavior( 3);
        // The field cannot be typed into and invalid values are refused, so the selected item is
        // normally a Calendar or null.
        datumComboBox.setEditable( false);
        datumComboBox.setInvalidValueAllowed( false);
        datumComboBox.setPrototypeDisplayValue( "01.01.0000");
        datumComboBox.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 0));
        datumComboBox.addItemListener( new ItemListener() {

            @Override
            public void itemStateChanged( ItemEvent e) {
                // Only SELECTED events start a load; the matching DESELECTED event of the previous
                // date is ignored so each change loads once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    Object calendar = datumComboBox.getSelectedItem();

                    if (calendar == null || !(calendar instanceof Calendar)) {
                        return;
                    }
                    Calendar cal = (Calendar) calendar;
                    // The worker's filter expects the day as eight digits, year then month then
                    // day, which is what simpleDateFormat produces.
                    getTermine( simpleDateFormat.format( cal.getTime()));
                }
            }
        });

        JLabel datumLabel = new JLabel( "Datum: ");
        datumLabel.setDisplayedMnemonic( 'D');
        datumLabel.setLabelFor( datumComboBox);

        infoLabel = new JLabel( "");
        infoLabel.setDisplayedMnemonic( 'T');
        // The T mnemonic on the info label moves focus to the table.
        infoLabel.setLabelFor( sortableTable);
        infoLabel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 0));

        JScrollPane scrollPane = new JScrollPane( sortableTable);
        // Sizes the scroll viewport to the table's preferred size, which pack below uses to
        // compute the dialog size.
        scrollPane.getViewport().setPreferredSize( sortableTable.getPreferredSize());

        JPanel datumPanel = new JPanel( new FlowLayout());
        datumPanel.add( datumLabel);
        datumPanel.add( datumComboBox);

        StyledLabel titleLabel = new StyledLabel( dialogTitle);
        Font font = titleLabel.getFont();
        titleLabel.setFont( font.deriveFont( font.getSize2D() + 2));
        titleLabel.addStyleRange( new StyleRange( Font.BOLD, Color.BLUE.darker()));
        titleLabel.setIcon( icon);
        titleLabel.setIconTextGap( 10);
        titleLabel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5));

        final StyledLabel helpLabel = StyledLabelBuilder.createStyledLabel( "{Alle:b,u} {Termine des gewählten temporären Patienten werden zu Terminen des aktuell aufgerufenen Patienten umgewandelt.:b}@r:2");
        helpLabel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5));

        JPanel titlePanel = new JPanel( new BorderLayout( 0, 0));
        titlePanel.add( titleLabel, BorderLayout.NORTH);
        titlePanel.add( helpLabel, BorderLayout.CENTER);

        JPanel northPanel = new JPanel( new BorderLayout( 0, 0));
        northPanel.add( titlePanel, BorderLayout.NORTH);
        northPanel.add( infoLabel, BorderLayout.WEST);
        northPanel.add( datumPanel, BorderLayout.EAST);

        setLayout( new BorderLayout( 0, 0));
        add( northPanel, BorderLayout.NORTH);
        add( scrollPane, BorderLayout.CENTER);
        add( buttonPanel, BorderLayout.SOUTH);

        // Enter triggers the convert button, and the binding below makes Escape close the dialog
        // through exit from anywhere in the window.
        rootPane.setDefaultButton( convertButton);
        rootPane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW).put( KeyStroke.getKeyStroke( "ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", new AbstractAction( ) {

            @Override
            public void actionPerformed( java.awt.event.ActionEvent evt) {
                exit();
            }
        });

        if (evaClient.getIconImages() != null) {
            setIconImages( evaClient.getIconImages());
        }
        setTitle( "EVA Terminverwaltung");
        setMinimumSize( new Dimension( 800, 600));
        setResizable( false);
        pack();
        // Modality is set after pack, before the first setVisible call, so every showDialog call
        // blocks until the dialog is closed.
        setModal( true);
    }

    /**
     * Lade die Termine
     * @param ttjFilter Datum im Format yyyyMMdd
     */    
    private void getTermine( String ttjFilter) {
        // The wait cursor stays until propertyChange receives LIST or ERROR from this worker.
        setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));
        convertAction.setEnabled( false);
        tableModel.clear( true);
        lastSelectedTermin = null;

        // A still-running previous load is cancelled; because propertyChange checks the event
        // source against getTermineWorker, a late result from the old worker would be ignored
        // anyway.
        if ((getTermineWorker != null) && !getTermineWorker.isDone()) {
            getTermineWorker.cancel( true);
            getTermineWorker = null;
        }
        // The third argument restricts the query to the given day.
        getTermineWorker = new GetTerminAuskunftWorker(evaClient, "0", ttjFilter, 0L);
        getTermineWorker.addPropertyChangeListener( this);
        getTermineWorker.execute();
    }

    /**
     * Exit
     */    
    private void exit() {
        // Hiding the dialog releases the blocked setVisible call in showDialog; focus then returns
        // to the terminal frame when a terminal panel exists.
        setVisible(false);
        if ((evaClient != null) && (evaClient.getTerminalPanel() != null)) {
            evaClient.getTerminalPanel().getTerminalFrame().requestFocus();
        }
    }

    /**
     * Actions
     */    
    private class ConvertAction extends AbstractAction {

        public ConvertAction() {
            // Starts disabled; only the table's selection listener enables it once exactly one row
            // is selected.
            setEnabled( false);
            this.putValue( NAME, "Umwandeln");
            this.putValue( MNEMONIC_KEY, KeyEvent.VK_U);
            this.putValue( Action.SMALL_ICON, Icons.getSmallImageIcon( "actions", "dialog-ok-apply"));
            this.putValue( Action.LARGE_ICON_KEY, Icons.getLargeImageIcon( "actions", "dialog-ok-apply"));
        }

        @Override
        public void actionPerformed( ActionEvent e) {
            // uci selects where the command runs, while tmuci, the selected appointment's TNR and
            // the current patient ID are passed as arguments to the server function.
            String uci = evaClient.getUCI();
            String tmuci = evaClient.getTmUCI();
            String tnr = lastSelectedTermin.getTNR();
            long pnr = evaClient.getPatientID();
              
            String message = "<html> Möchten Sie alle Termine des temporären Patienten<br>&nbsp&nbsp&nbsp<b>"+ lastSelectedTermin.getTPatName() + (lastSelectedTermin.getTPatGebDat().isEmpty() ? "" : "  *" + lastSelectedTermin.getTPatGebDat()) +"</b><br>zu Terminen des aufgerufenen Patienten<br>&nbsp&nbsp&nbsp<b>" + evaPatientNachname+ ", "+ evaPatientVorname + (evaPatientGeburtsdatum.isEmpty() ? "" : "  *" + evaPatientGeburtsdatum) +"</b><br>umwandeln?";
            String dialogDefa = "2"; 
                             
            String name1 = evaPatientNachname.toUpperCase(Locale.GERMAN);
            String name2 = lastSelectedTermin.getTPatName().toUpperCase(Locale.GERMAN);
            // The warning is added when the birth dates differ as strings or the first three
            // letters of the upper-cased last names differ; for example, MÜLLER against MUELLER
            // compares MÜL with MUE and so warns. regionMatches also returns false when either
            // name is shorter than three characters, so such names always warn.
            if (!evaPatientGeburtsdatum.equals(lastSelectedTermin.getTPatGebDat()) || !name1.regionMatches(0, name2, 0, 3)) {
                message += "<br><br><b><font color=\"red\">ACHTUNG:</font><br>Der Nachname und/oder das Geburtsdatum stimmen nicht überein!</b><br>Sind Sie sicher, dass die Termine umgewandelt werden sollen?<br>Der Vorgang kann <b>nicht</b> rückgängig gemacht werden.";
                // With a warning the default answer switches to "1" and the dialog call below adds
                // a confirmation text that has to be acknowledged.
                dialogDefa = "1"; 
            }
            message += "</html>"; 
            
            String answer = EvaJnaDialog.getInstance(evaClient).showDialog(TnrToPnrDialog.this, null, "EVA Arbeitsplatz V2", dialogTitle, message, dialogDefa, true, "1".equals(dialogDefa) ? "Bestätigung: Ich habe den Warnhinweis zur Kenntnis genommen.": null);          
            // Answer "0" closes this dialog as well, answer "1" keeps it open for another choice,
            // and any other answer goes on to the conversion.
            if ("0".equals(answer)) {
                exit();
                return;
            }
            if ("1".equals(answer)) {
                return;
            }

            // The value is preset to the failure prefix, so an exception path is also reported as
            // a failure.
            String returnValue = "1 ";
            try {
                // String arguments are quoted with their quotation marks escaped by MumpsHelper,
                // while the patient ID and the EIO value are inserted unquoted; W writes the
                // function's result, which executeCommand returns.
                String cmd = "W $$TNR2PNR^TMGUI05(\"" + MumpsHelper.escapeQuotationMarks(tmuci) + "\",\"" + MumpsHelper.escapeQuotationMarks(tnr) + "\"," + pnr +"," + evaClient.getEIO() + ",\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) +"\")";
                returnValue = evaClient.getEVAConnector().executeCommand( uci, cmd).trim();

            } catch (RemoteException ex) {
                returnValue = "1 " + ex.getLocalizedMessage();

            } catch (MumpsExecuteException ex) {
                returnValue = "1 " + ex.getLocalizedMessage();
            }

            // A result starting with "1 " counts as failure; the text after those two characters
            // is the message, so "1 Fehler" yields "Fehler". Any other result closes the dialog as
            // success.
            if (!returnValue.isEmpty() && returnValue.startsWith("1 ")) {
                String errorMsg = returnValue.length() > 2 ? MumpsHelper.stringEVA2Java( returnValue.substring( 2).trim()) : "";
                evaClient.getLogger().log( Level.INFO, errorMsg);

                EvaOkDialog.getInstance( evaClient).showDialog( TnrToPnrDialog.this, null, 2, "Terminverwaltung", dialogTitle, "Die Umwandlung ist fehlgeschlagen" + (errorMsg.isEmpty() ? "." : ":\n(" + errorMsg + ")"));
                return;
            }
            exit();
        }
    }

    private class CancelAction extends AbstractAction {

        public CancelAction() {
            this.putValue( NAME, "Abbrechen");
            this.putValue( MNEMONIC_KEY, KeyEvent.VK_C);
            this.putValue( Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-cancel"));
            this.putValue( Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "dialog-cancel"));
        }

        @Override
        public void actionPerformed( ActionEvent e) {
            exit();
        }
    }

    //--------------------------------------------------------------------------
    private final Icon icon = Icons.getImageIcon("16", "actions", "view-pim-calendar");
    private final EVAClient evaClient;
    /**
     * Used as the title label text and as the heading of the confirmation and error dialogs.
     */
    private final String dialogTitle = "Umwandeln der Termine von temporären Patienten";
    private NavigationSortableTable sortableTable;
    private TerminAuskunftTableModel tableModel;
    private GetTerminAuskunftWorker getTermineWorker;
    private JLabel infoLabel;
    /**
     * Summary text built in propertyChange and passed on with the TTT property change.
     */
    private String labelText;
    /**
     * Produces the eight-digit day filter handed to the worker.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Long day name for the info label, formatted in the default locale.
     */
    private final SimpleDateFormat dateFormatDay = new SimpleDateFormat("EEEE, d. MMMM yyyy");
    private JButton convertButton;
    private JButton cancelButton;
    private Action convertAction;
    private Action cancelAction;
    /**
     * Appointment of the one selected row, or null when no single row is selected.
     */
    private Termin lastSelectedTermin;
    private DateExComboBox datumComboBox;
    private EVAPatient evaPatient;
    private String evaPatientNachname;
    private String evaPatientVorname;
    private String evaPatientGeburtsdatum;
    /**
     * Set after the first non-empty list so that the row heights are auto-resized only once for
     * the lifetime of the singleton.
     */
    private boolean rowsResized;
   
    //--------------------------------------------------------------------------
    @Override
    public void propertyChange( java.beans.PropertyChangeEvent evt) {
        // A failed load of the current worker resets the cursor and says so in the label.
        if (evt.getSource() == getTermineWorker && "ERROR".equals( evt.getPropertyName())) {
            setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR));
            infoLabel.setText( (String) evt.getNewValue());
        }
        // Only the list of the current worker is accepted, so results of a replaced worker never
        // overwrite a newer load.
        if (evt.getSource() instanceof GetTerminAuskunftWorker
                && evt.getSource() == getTermineWorker
                && "LIST".equals( evt.getPropertyName())) {
            setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR));
            List<Termin> terminList = (List<Termin>) evt.getNewValue();
            tableModel.clear( false);
            tableModel.addAll( terminList, true);

            // The current day is the fallback when the combo box has no date selected.
            Calendar calendar = Calendar.getInstance();
            Object datum = datumComboBox.getSelectedItem();
            if (datum instanceof Calendar || datum != null) {
                calendar = (Calendar) datumComboBox.getSelectedItem();
            }
            int rowCount = tableModel.getRowCount();
         
            labelText = "";
            // Example label: no rows give "Keine Termine", one row "1 Termin", three rows "3
            // Termine", followed by " bei temporären Patienten " and either "von heute, " or "am "
            // plus the long day.
            if (rowCount < 1) {
                labelText += "Keine Termine";
            }
            else if (rowCount == 1) {
                labelText += "1 Termin";
            }
            else {
                labelText += rowCount + " Termine"; 
            }
            labelText += " bei temporären Patienten ";
          
            labelText += DateUtils.isToday( calendar) ? "von heute, " : "am ";
            labelText += dateFormatDay.format( calendar.getTime()); 

            infoLabel.setText( labelText);           
            // Publishes the new summary as property TTT, with the current window title as the old
            // value.
            firePropertyChange("TTT", getTitle(), labelText);
            if (rowCount < 1) {
                return;
            }
            int preselectedRowView = -1;
            String name1 = evaPatientNachname.toUpperCase(Locale.GERMAN);
            
            // The first row in model order whose birth date matches exactly and whose last name
            // shares its first three upper-cased letters is preselected, using the same test that
            // ConvertAction uses for its warning; its model index is mapped to the view row.
            for (int i = 0; i < rowCount; i++) {
                Termin termin = tableModel.getTerminAt( i);
                String name2 = termin.getTPatName().toUpperCase(Locale.GERMAN);
                if (evaPatientGeburtsdatum.equals(termin.getTPatGebDat()) && name1.regionMatches(0, name2, 0, 3)) {                   
                    preselectedRowView = TableModelWrapperUtils.getRowAt( sortableTable.getModel(), i);
                    break;
                }
            }    
            // Without a matching patient and only for today's list, the appointment nearest to the
            // current time is chosen; for example, at 10:20 with appointments at 9:00, 10:00 and
            // 11:00 the gaps are 80, 20 and 40 minutes, so 10:00 wins. The strict less-than keeps
            // the earlier model row on ties.
            if ((preselectedRowView == -1) && DateUtils.isToday( calendar)) {
                // Suche nach dem eintag, der am nächsten zur aktuellen Zeit liegt
                Termin closestToCurrentTime = tableModel.getTerminAt( 0);
                preselectedRowView = TableModelWrapperUtils.getRowAt( sortableTable.getModel(), 0);
                long currentTimeMillis = System.currentTimeMillis();

                for (int i = 0; i < rowCount; i++) {
                    Termin termin = tableModel.getTerminAt( i);
                    if (Math.abs( termin.getTerminDatum().getTimeInMillis() - currentTimeMillis) < Math.abs( closestToCurrentTime.getTerminDatum().getTimeInMillis() - currentTimeMillis)) {
                        closestToCurrentTime = termin;
                        preselectedRowView = TableModelWrapperUtils.getRowAt( sortableTable.getModel(), i);
                    }
                }
            }
            if (!rowsResized && tableModel.getRowCount() > 0) {
                rowsResized = true;
                // Row heights are adjusted to the content once, after the first data has arrived.
                TableUtils.autoResizeAllRows( sortableTable);
            }
            // Setting the selection fires the selection listener, which sets lastSelectedTermin
            // and enables the convert action for the preselected row.
            sortableTable.getSelectionModel().setSelectionInterval( preselectedRowView, preselectedRowView);
            sortableTable.scrollRectToVisible( sortableTable.getCellRect( preselectedRowView, 0, true));
            // Focus goes to the table so the arrow keys and Enter act on the preselected row right
            // away.
            sortableTable.requestFocusInWindow();
        }
    }
}
