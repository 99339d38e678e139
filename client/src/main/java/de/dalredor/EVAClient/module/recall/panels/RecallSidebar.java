/*
 * Builds the recall module's navigation column and sends each button press to a view change or a
 * dialog. init stacks a logo, the overview button, a collapsible list group holding the
 * all-patients and selected-patient buttons, a separator and three more buttons. All of these
 * buttons are made by createJideButton, so this sidebar is their single action listener.
 * actionPerformed highlights the pressed button in gold, resets others to white, and for the three
 * view buttons collapses the other center views, clears MainRecallPanel.centerPanel and adds the
 * chosen view before expanding it. Buttons and panes live in static fields, so other classes reach
 * them without an instance, and each new sidebar reassigns them.
 */
package de.dalredor.EVAClient.module.recall.panels;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.pane.event.CollapsiblePaneAdapter;
import com.jidesoft.pane.event.CollapsiblePaneEvent;
import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.PatientSearchDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.gui.dialog.DatenschutzDialog;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallOptionDialog;
import de.dalredor.EVAClient.module.recall.table.AllPatientsTable;
import de.dalredor.EVAClient.module.recall.table.OverviewTable;
import de.dalredor.EVAClient.module.recall.table.SinglePatientTable;
import de.dalredor.EVAClient.module.recall.table.TableHeaderRenderer;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class RecallSidebar extends CollapsiblePanes implements ActionListener {

    private EVAClientInterface evaClient;
    private Logger logger;
    private String uci;
    /**
     * Static so the handlers and other classes can compare against or recolour them; every
     * construction of a sidebar overwrites them.
     */
    public static JideButton recallviewButton;
    public static JideButton einstellungenButton, gesamtpatListButton,
            einzelpatListButton, InfoButton, einversandButton;
    public static JMenuItem neuerEintragItem, erstellenItem, drückItem, einversandItem, gdrückItem;
    /**
     * InPanel stays null until the overview button is first pressed, which is why the handlers
     * check it for null before collapsing it.
     */
    public static CollapsiblePane recallSystem, patientList, einstellungen, InPanel;

    /**
     * Konstruktor initialisiert das Panel.
     *
     * @param evaClient EVAClientInterface
     * @param evaConnector EVAConnector
     */
    public RecallSidebar(EVAClientInterface evaClient, EVAConnector evaConnector) {
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        this.uci = this.evaClient.getUCI();
        setBorder(BorderFactory.createEmptyBorder());
        setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        // init runs only after logger is set, because createOuterCollapsiblePane logs through it
        // when a collapse is vetoed.
        init();
    }

    /**
     * Initialisiert das Panel und setzt den Inhalt.
     */
    public void init() {

        //Logo of sidebar
        JLabel label = new JLabel(Icons.getImageIcon("", "", "abasoftlogo"), SwingConstants.CENTER);
        label.setOpaque(true);
        label.setBackground(Color.WHITE);
        // Components are stacked in the order they are added, so the logo sits at the top.
        add(label);

        //Patient list
        patientList = createOuterCollapsiblePane("Recall - Listen", Constants.SMALL_PAT_ICON);
        gesamtpatListButton = createJideButton("Alle Patienten", Icons.getImageIcon("16", "medical", "Patients"));
        gesamtpatListButton.setMnemonic(KeyEvent.VK_A);
        einversandButton = createJideButton("Einverständniserklärung", Icons.getImageIcon("32", "mimetypes", "application-vnd.oasis.opendocument.text"));
        // Overrides the FONT_13 set by createJideButton; the other top-level buttons below do the
        // same, while the two list buttons keep the smaller font.
        einversandButton.setFont(Constants.FONT_14);
        einversandButton.setMnemonic(KeyEvent.VK_E);
        einversandButton.setForeground(Color.WHITE);
        einversandButton.setHorizontalAlignment(SwingConstants.CENTER);
        recallviewButton = createJideButton("Recall - Übersicht ", Constants.RECALL_ICON);
        recallviewButton.setMnemonic(KeyEvent.VK_R);
        recallviewButton.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        recallviewButton.setFont(Constants.FONT_14);
        InfoButton = createJideButton("Hilfe", Constants.INFO_ICON);
        InfoButton.setMnemonic(KeyEvent.VK_H);
        InfoButton.setForeground(Color.WHITE);
        InfoButton.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        InfoButton.setFont(Constants.FONT_14);
        InfoButton.setHorizontalAlignment(SwingConstants.CENTER);
        einzelpatListButton = createJideButton("Ausgewählter Patient", Constants.SMALL_SINGLEPAT_ICON);
        einzelpatListButton.setMnemonic(KeyEvent.VK_P);
        einstellungenButton = createJideButton("Einstellungen", Constants.SETTINGS_ICON_BIG);
        einstellungenButton.setMnemonic(KeyEvent.VK_G);
        einstellungenButton.setForeground(Color.WHITE);
        einstellungenButton.setFont(Constants.FONT_14);
        einstellungenButton.setHorizontalAlignment(SwingConstants.CENTER);
        // Only these two buttons go into the list pane's grid content panel; the remaining buttons
        // are added directly to the sidebar.
        patientList.add(gesamtpatListButton);
        patientList.add(einzelpatListButton);

        //Recall View Menu add to sidebar
        add(recallviewButton);
        //Patient list
        add(patientList);
        add(new JSeparator());
        add(einversandButton);
        add(einstellungenButton);
        add(InfoButton);

        // Called after every component has been added, so the expansion filler takes the leftover
        // height below the last button.
        addExpansion();

        setGap(10);
    }

    /**
     * Erstellt einen einheitlichen collabsiblePane für die Seitenleiste.
     *
     * @return CollapsiblePane
     */
    private CollapsiblePane createOuterCollapsiblePane(String name, Icon icon) {
        final CollapsiblePane pane = new CollapsiblePane(name);
        pane.setName(name);
        pane.setIcon(icon);
        pane.setForeground(Color.WHITE);
        pane.setFont(Constants.FONT_14);
        pane.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
        JPanel labelPanel = new JPanel();
        labelPanel.setOpaque(true);
        // With 10 rows given, GridLayout ignores the 30 columns and derives the column count from
        // the number of components: two buttons give (2 + 10 - 1) / 10 = 1 column, so each button
        // gets a tenth of the height, with a 1-pixel horizontal gap.
        labelPanel.setLayout(new java.awt.GridLayout(10, 30, 1, 0));
        labelPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        labelPanel.setBackground(Constants.SIDEBAR_PANEL_COLOR);
        pane.setContentPane(labelPanel);
        pane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        try {
            // A veto is logged and the pane keeps its current state.
            pane.setCollapsed(true);
        } catch (PropertyVetoException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        pane.setEmphasized(true);
        // The header colour changes as soon as expanding or collapsing starts, not after the
        // animation finishes.
        pane.addCollapsiblePaneListener(new CollapsiblePaneAdapter() {
            @Override
            public void paneExpanding(CollapsiblePaneEvent cpe) {
                pane.setBackground(Constants.EBACKGROUND2);
            }
            @Override
            public void paneCollapsing(CollapsiblePaneEvent cpe) {
                pane.setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
            }
        });
        return pane;
    }

    /**
     * Erstellt einen einheitlichen Button für die Seitenleiste.
     *
     * @param name
     * @param icon
     * @return JideButton
     */
    private JideButton createJideButton(String name, Icon icon) {
        JideButton button = new JideButton(name, icon);
        button.setBackground(Color.WHITE);
        button.setForeground(Color.WHITE);
        button.setFont(Constants.FONT_13);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        // Every button built here reports to this sidebar's actionPerformed, which tells them
        // apart by comparing the event source with the static fields.
        button.addActionListener(this);
        // Insets are top, left, bottom, right: 8 pixels above and below, 3 on the left and 7 on
        // the right.
        button.setMargin(new Insets(8, 3, 8, 7));
        return button;
    }

    /**
     * Splits the setting at the literal "$?". A second field of "True" selects showList, and any
     * other value selects showAktuellList. With fewer than two fields the list is left unchanged.
     */
    private void refreshListsetting() {

        // Both $ and ? are regex metacharacters, so each is escaped to match literally.
        String[] einstData = DBHandler.getETData().split("\\$\\?");
        if (einstData.length > 1) {

            if (einstData[1].equals("True")) {

                AllPatientsTable.showList();
            } else {
                AllPatientsTable.showAktuellList();
            }
        }
    }

    

    /**
     * Checks the event source in an if-else chain; the header checkbox reset at the end runs for
     * every source, including unrecognised ones.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        //Gesamte Patienten Liste
        if (e.getSource().equals(gesamtpatListButton)) {

            // Gold (255, 215, 0) marks the active entry, and the branches reset the other buttons
            // to white.
            gesamtpatListButton.setForeground(new Color(255, 215, 0));

            if ((CollapsiblePanel.createEinPanel()) != null) {
                CollapsiblePanel.createEinPanel().collapse(true);
                einzelpatListButton.setForeground(Color.WHITE);
            }
            // InPanel is null until the overview view has been opened once.
            if ((InPanel) != null) {
                InPanel.collapse(true);
                recallviewButton.setForeground(Color.WHITE);
            }
            einversandButton.setForeground(Color.WHITE);
            einstellungenButton.setForeground(Color.WHITE);
            InfoButton.setForeground(Color.WHITE);
            // Clearing the center first means the list panel is the only view in it afterwards.
            MainRecallPanel.centerPanel.removeAll();
            MainRecallPanel.centerPanel.add(CollapsiblePanel.ListPanel, JideBorderLayout.CENTER);
            // Purges completed recalls from the list before the panel is expanded, when the delete
            // setting is on.
            RecallSidebar.showDelSetting();
            CollapsiblePanel.ListPanel.collapse(false);

            if (CollapsiblePanel.ListPanel.isCollapsed()) {

                AllPatientsTable.table.requestFocus();
            }
            // Reapplies the stored list filter as the last step, after the list panel has been
            // swapped in.
            refreshListsetting();
         //Gesamte Patienten Liste ende    

       //Recall - Übersicht    
        } else if (e.getSource().equals(recallviewButton)) {

            recallviewButton.setForeground(new Color(255, 215, 0));

            if ((CollapsiblePanel.ListPanel) != null) {
                CollapsiblePanel.ListPanel.collapse(true);
                gesamtpatListButton.setForeground(Color.WHITE);
            }
            if ((CollapsiblePanel.createEinPanel()) != null) {
                CollapsiblePanel.createEinPanel().collapse(true);
                einzelpatListButton.setForeground(Color.WHITE);
            }
            einversandButton.setForeground(Color.WHITE);
            einstellungenButton.setForeground(Color.WHITE);
            InfoButton.setForeground(Color.WHITE);
            MainRecallPanel.centerPanel.removeAll();
            // A new pane and ChartPanel are built on every press; the previous InPanel has already
            // been dropped from the center by removeAll above.
            InPanel = createCollapsiblePane("");
            // Focus given to the pane is passed on to the today list table, so keyboard input
            // lands in the table.
            InPanel.addFocusListener(new FocusAdapter() {

                @Override
                public void focusGained(FocusEvent e) {
                    OverviewTable.todaylistTable.requestFocus();
                    

                }
            });
            InPanel.setLayout(new BorderLayout());

            ChartPanel cp = new ChartPanel();
            InPanel.add(cp, JideBorderLayout.CENTER);
            MainRecallPanel.centerPanel.add(InPanel, JideBorderLayout.CENTER);
            RecallSidebar.showDelSetting();
            InPanel.collapse(false);

            if (InPanel.isCollapsed()) {

                OverviewTable.todaylistTable.requestFocus();

            }

        } else if (e.getSource().equals(einzelpatListButton)) {
            einzelpatListButton.setForeground(new Color(255, 215, 0));
            gesamtpatListButton.setForeground(Color.WHITE);
            recallviewButton.setForeground(Color.WHITE);
            einversandButton.setForeground(Color.WHITE);
            einstellungenButton.setForeground(Color.WHITE);
            InfoButton.setForeground(Color.WHITE);

            // A patient ID of zero means no patient is selected yet, so the search dialog is shown
            // first; otherwise the existing single-patient panel is brought back.
            if (Recall.patientID == 0l) {

                PatientSearchDialog psd = new PatientSearchDialog(evaClient, evaClient.getUCI());
                Recall.patient = psd.showDialog(null, Recall.patient, "");
                // A cancelled search leaves patient null and the ID at zero, so the view switch
                // below is skipped, although the client is still told to switch to ID 0.
                Recall.patientID = Recall.patient == null ? 0L : Recall.patient.getPatientID();

                try {
                    // Remote and MUMPS failures are only logged; whether the view changes depends
                    // only on the ID.
                    evaClient.switchToPatient(evaClient.getUCI(), false, Recall.patient == null ? 0L : Recall.patient.getPatientID());
                } catch (RemoteException | MumpsExecuteException ex) {
                    Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                }

                if (Recall.patientID != 0l) {
                    try { // Checken ob hierher gehöhrt Sonst in model einfügen
                        // Loads the chosen patient's data before the panel is shown; if loading
                        // throws, the catch below logs it and the center panel stays as it was.
                        Recall.holePatientenDaten();

                        if ((CollapsiblePanel.ListPanel != null)) {
                            CollapsiblePanel.ListPanel.collapse(true);

                        }
                        if ((InPanel != null)) {
                            InPanel.collapse(true);

                        }

                        MainRecallPanel.centerPanel.removeAll();
                        MainRecallPanel.centerPanel.add(CollapsiblePanel.createEinPanel(), JideBorderLayout.CENTER);
                        CollapsiblePanel.EinPanel.collapse(false);

                        CollapsiblePanel.EinPanel.addFocusListener(new FocusAdapter() {

                            @Override
                            public void focusGained(FocusEvent e) {

                                SinglePatientTable.table.requestFocus();
                            }
                        });
                        // If the pane gains focus, the listener above passes it on to the
                        // single-patient table.
                        CollapsiblePanel.EinPanel.requestFocus();
                    } catch (RemoteException | PatientNotExistentException | MumpsExecuteException ex) {
                        Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                    }

                }
            } else {
                if ((CollapsiblePanel.ListPanel) != null) {
                    CollapsiblePanel.ListPanel.collapse(true);
                }
                if ((InPanel) != null) {
                    InPanel.collapse(true);
                }

                MainRecallPanel.centerPanel.removeAll();
                MainRecallPanel.centerPanel.add(CollapsiblePanel.EinPanel, JideBorderLayout.CENTER);
                // Unlike the search path, this path runs showDelSetting before expanding the
                // panel.
                showDelSetting();
                CollapsiblePanel.EinPanel.collapse(false);

                if (CollapsiblePanel.EinPanel.isCollapsed()) {
                    SinglePatientTable.table.requestFocus();
                }

            }
        } else if (e.getSource().equals(einversandButton)) {
            einversandButton.setForeground(new Color(255, 215, 0));
            einstellungenButton.setForeground(Color.WHITE);
            gesamtpatListButton.setForeground(Color.WHITE);
            einzelpatListButton.setForeground(Color.WHITE);
            recallviewButton.setForeground(Color.WHITE);
            InfoButton.setForeground(Color.WHITE);

            // The dialog is only constructed; no reference is kept, and the center view is left as
            // it is.
            new DatenschutzDialog();            
                      
        } else if (e.getSource().equals(einstellungenButton)) {
            einstellungenButton.setForeground(new Color(255, 215, 0));
            gesamtpatListButton.setForeground(Color.WHITE);
            einzelpatListButton.setForeground(Color.WHITE);
            recallviewButton.setForeground(Color.WHITE);
            einversandButton.setForeground(Color.WHITE);
            InfoButton.setForeground(Color.WHITE);

            // Opens the options dialog over the client's main frame, using the client's window
            // icons.
            RecallOptionDialog.showOptionsDialog(evaClient.getMainFrame(), evaClient.getIconImages(), 0);
        } else if (e.getSource().equals(InfoButton)) {
            InfoButton.setForeground(new Color(255, 215, 0));
            einstellungenButton.setForeground(Color.WHITE);
            gesamtpatListButton.setForeground(Color.WHITE);
            einzelpatListButton.setForeground(Color.WHITE);
            recallviewButton.setForeground(Color.WHITE);
            einversandButton.setForeground(Color.WHITE);
            
            // As with the consent dialog, the center view is left unchanged.
            new RecallInfoPanel(); 
        } else {
            // Any other source only resets the help button's colour.
            InfoButton.setForeground(Color.WHITE);
        }
        // Checkbox auf Fasle setzen aus header
        ((TableHeaderRenderer) AllPatientsTable.table.getColumnModel().getColumn(0).getHeaderRenderer()).setSelected(false);
    }

    /**
     * When the delete setting is "True", removes every row whose status is "Recall erledigt" from
     * both the database (Autodel) and the table model. Column 3 holds the ID, column 2 the EID and
     * column 12 the status.
     */
    public static void showDelSetting() {

        // Nothing is removed unless the value is exactly "True"; the comparison is case-sensitive.
        String einstData = DBHandler.getDelBoxValue();

        if (einstData.equals("True")) {

            // Walks from the last row down so removeRow never shifts a row not yet visited: with
            // rows 0 to 4, removing row 3 moves old row 4 into index 3, which was already checked.
            for (int i = AllPatientsTable.getTableModel().getRowCount() - 1; i >= 0; i--) {

                // A null cell in column 2, 3 or 12 throws a NullPointerException.
                String ID = AllPatientsTable.getTableModel().getValueAt(i, 3).toString();
                String EID = AllPatientsTable.getTableModel().getValueAt(i, 2).toString();
                String ST = AllPatientsTable.getTableModel().getValueAt(i, 12).toString();
                if (ST.equals("Recall erledigt")) {
                    DBHandler.Autodel(ID, EID);
                    AllPatientsTable.getTableModel().removeRow(i);
                    // A full data-changed event is fired after each removal, so the view refreshes
                    // once per deleted row.
                    AllPatientsTable.getTableModel().fireTableDataChanged();

                }
            }
        }
    }
    /**
     * Builds a borderless center view with the title bar and expand button hidden, so the pane
     * opens and closes only through collapse calls in code, as the sidebar handlers make them. It
     * starts collapsed and slides to the east, and a vetoed collapse is ignored without logging.
     */
    public static CollapsiblePane createCollapsiblePane(String name) {

        final CollapsiblePane pane = new CollapsiblePane(name);
        pane.setName(name);

        pane.setForeground(Color.BLACK);
        pane.setFont(Constants.FONT_18);
        pane.setBackground(Color.WHITE);
        try {
            pane.setCollapsed(true);

        } catch (PropertyVetoException e) {
        }
        pane.setShowExpandButton(false);
        pane.setShowTitleBar(false);
        pane.setSlidingDirection(SwingConstants.EAST);
        pane.setEmphasized(true);

        return pane;

    }

}
