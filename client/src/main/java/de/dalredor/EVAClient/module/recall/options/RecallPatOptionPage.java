/*
 * Builds an options page where predefined recall types can be picked from a drop-down, previewed,
 * created, edited and deleted. The drop-down is filled once, at build time, from stored entries
 * read through the EVA connector for the current patient. A blank first entry means that nothing
 * is selected. One listener method handles the three buttons and the drop-down's own selection
 * events; on a selection it reads that type's stored data through DBHandler and shows its interval
 * count and unit. The widgets sit in static fields, so building another page replaces the ones
 * every instance and handler works with.
 */
package de.dalredor.EVAClient.module.recall.options;

import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.swing.JideTabbedPane;

import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.CommonExComboBoxRenderer;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.gui.dialog.RecallartDialog;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * <p>
 * GUI for the functionality predefined RecallArt of the module
 */
public class RecallPatOptionPage extends OptionPage implements ActionListener {

    /**
     * Shows the interval count of the selected type, or a single space when the blank entry is
     * chosen or no count is stored.
     */
    public static JTextField timeField;
    /**
     * Holds the recall type names with the blank entry at index 0; the handlers rely on selecting
     * index 0 to reset to that blank entry.
     */
    public static JComboBox katTextField1;

    public static DateExComboBox datumComboBox, datumComboBox1;

    /**
     * The time label shows "In" followed by the German unit name of the selected type's interval.
     */
    private static JLabel katheadLabel, timelabel;
    private static JButton saveKatButton, delButton, editButton;
    public static JRadioButton jahr, monat, quartal, woche, tag;
    public static ButtonGroup timeGroup;
    public static JSpinner tagSpinner, jahrSpinner, quartalSpinner, monatSpinner;

    /**
     * Constructor
     * 
     * @param name
     *            - name of the pat option page
     * @param icon
     *            - icon of the pat option page
     */
    public RecallPatOptionPage(String name, Icon icon) {
        super(name, icon);
        initComponents();
    }

    /**
     * Initializing the main GUI within an jscrollpanel
     */
    private void initComponents() {
        final JScrollPane scrollPane = new JScrollPane(createPatRecallPage(this));
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Creates the main GUI
     * 
     * @return JideTabbedPane
     */
    private JideTabbedPane createPatRecallPage(final AbstractDialogPage page) {
        JPanel panel = new JPanel(new MigLayout());

        katheadLabel = new JLabel("Recallart auswählen");

        Globals TGglobals = null;
        try {
            // Reads the stored entries under "RECALL" with subscript "KAT" for the patient's UCI;
            // on a remote or MUMPS failure the error is logged, TGglobals stays null and the list
            // keeps only its blank entry.
            TGglobals = Recall.evaClient.getEVAConnector().getGlobals(Recall.patient.getUCI(),
                    "RECALL", 2, new String[] { "KAT" });
        } catch (RemoteException | MumpsExecuteException ex) {
            Recall.evaClient.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }

        // The leading empty string is the no-selection entry; contains() skips repeats so each
        // first index is listed once, e.g. entries whose first indices are A, A, B give "", A, B.
        Vector<String> recallart = new Vector<String>();
        recallart.add("");
        if (TGglobals != null) {
            for (Global g : TGglobals.getGlobals()) {
                String katName = g.getIndizes()[0];
                if (!recallart.contains(katName)) {
                    recallart.add(katName);
                }
            }
        }

        timeField = new JTextField(2);

        // Building the combo box registers this page as its listener, so selection changes arrive
        // in the last branch of actionPerformed.
        katTextField1 = createComboBox(recallart);

        saveKatButton = new JButton("Erstellen", Constants.LISTNEW_ICON);
        saveKatButton.setMnemonic(KeyEvent.VK_T);
        saveKatButton.setForeground(Constants.EBACKGROUND2);
        saveKatButton.setFont(Constants.FONT_14);
        saveKatButton.setHorizontalAlignment(SwingConstants.CENTER);
        saveKatButton.addActionListener(this);

        delButton = new JButton("Löschen", Constants.LISTREMOVE_ICON);
        delButton.setMnemonic(KeyEvent.VK_L);
        delButton.setForeground(Constants.EBACKGROUND2);
        delButton.setFont(Constants.FONT_14);
        delButton.setHorizontalAlignment(SwingConstants.CENTER);
        delButton.addActionListener(this);

        timelabel = new JLabel();

        editButton = new JButton("Bearbeiten", Constants.EDIT_ICON);
        editButton.setForeground(Constants.EBACKGROUND2);
        editButton.setMnemonic(KeyEvent.VK_B);
        editButton.setFont(Constants.FONT_14);
        editButton.setHorizontalAlignment(SwingConstants.CENTER);
        editButton.addActionListener(this);

        panel.add(katheadLabel, "gaptop 30,wrap");
        panel.add(katTextField1);
        panel.add(timelabel, "gapleft 20");
        panel.add(timeField, "gapleft 20, wrap");
        panel.add(saveKatButton, "gaptop 180 ,gapleft 160");
        panel.add(delButton, "gapleft 20");
        panel.add(editButton, "gapleft 20, wrap");

        add(panel);

        JideTabbedPane tabbedPane = new JideTabbedPane(JTabbedPane.TOP);
        tabbedPane.setOpaque(true);
        tabbedPane.addTab("Recallart vordefinieren", Constants.recallArt_Icon, panel);
        tabbedPane.setBoldActiveTab(true);

        return tabbedPane;
    }

    /*
     * @see com.jidesoft.dialog.AbstractDialogPage#saveSettings()
     */
    @Override
    public void saveSettings() {
        super.saveSettings();
    }

    /**
     * Gets the recalltime to the chosen recallart
     */
    private void getTime() {
        // Stored data is split on the literal "$?" and part 1 holds the count; for stored text
        // Month$?6 the field shows "6 " because value stays empty, and with fewer than two parts a
        // single space is shown.
        String[] ktDates = DBHandler.getKtData(katTextField1.getSelectedItem().toString()).split("\\$\\?");
        String value = "";
        if (ktDates.length > 1) {
            timeField.setText(ktDates[1] + " " + value);
        } else {
            timeField.setText(" ");

        }
    }

    /**
     * Gets the time period to the chosen recallart
     */
    private void getTimePeriod() {
        // Part 0 names the unit: Quat, Year, Month, Nextweek and Days map to German plurals, e.g.
        // Month$?6 gives "In Monaten"; any other key still shows "In " with nothing after it.
        String[] ktDates = DBHandler.getKtData(katTextField1.getSelectedItem().toString()).split("\\$\\?");
        String value = "";
        if (ktDates.length > 0) {
            if (ktDates[0].equals("Quat")) {
                value = "Quartalen";
            } else if (ktDates[0].equals("Year")) {
                value = "Jahren";
            } else if (ktDates[0].equals("Month")) {
                value = "Monaten";
            } else if (ktDates[0].equals("Nextweek")) {
                value = "Wochen";
            } else if (ktDates[0].equals("Days")) {
                value = "Tag(en)";
            }
            timelabel.setText("In " + value);
        } else {
            timelabel.setText("");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(saveKatButton)) {
            // Creating first resets the selection to the blank entry, then opens the type dialog
            // with an empty name.
            katTextField1.setSelectedIndex(0);
            new RecallartDialog("Recallart erstellen", "");
        } else if (e.getSource().equals(delButton)) {
            // Deleting needs a non-blank selection; with the blank entry chosen an info dialog
            // asks the user to pick a type instead.
            if (!katTextField1.getSelectedItem().equals("")) {
                String answer = "";
                answer = JnaDialog.getInstance(Recall.evaClient).showDialog(
                        this, null, "Recall", null,
                        "<html>Möchten Sie die ausgewählte Recallart wirklich löschen?<br></html>", "2", false, null);
                // Stored data is deleted only when the confirm dialog returns "2"; the entry then
                // leaves the list and the blank entry is selected, which is never removed because
                // this branch only runs for a non-blank selection.
                if (answer.equals("2")) {
                    DBHandler.delKtData((String) katTextField1.getSelectedItem());
                    katTextField1.removeItem(katTextField1.getSelectedItem());
                    katTextField1.setSelectedIndex(0);
                }
                katTextField1.revalidate();
                katTextField1.repaint();
            } else {
                OkDialog.getInstance(Recall.evaClient).showDialog(
                        Recall.evaClient.getMainFrame(), null, 0, "Recall", null,
                        "<html>Bitte wählen Sie eine Recallart aus,<br> die Sie löschen möchten.<br></html>");
            }
        } else if (e.getSource().equals(editButton)) {
            if (!katTextField1.getSelectedItem().equals("")) {
                // Editing opens the same dialog as creating, but passes in the selected type's
                // name.
                new RecallartDialog("Recallart bearbeiten", katTextField1.getSelectedItem().toString());
            } else {
                OkDialog.getInstance(Recall.evaClient).showDialog(
                        Recall.evaClient.getMainFrame(), null, 0, "Recall", null,
                        "<html>Bitte wählen Sie eine Recallart aus,<br> die Sie bearbeiten möchten.<br></html>");
            }
        } else {
            // Any other source reaching here is the drop-down: a non-blank choice loads the count
            // and unit, the blank entry clears both.
            if (!katTextField1.getSelectedItem().equals("")) {
                getTime();
                getTimePeriod();
            } else if (katTextField1.getSelectedItem().equals("")) {
                timeField.setText(" ");
                timelabel.setText("");
            }
        }
    }

    /**
     * Creates a combobox with attributes
     * 
     * @param name
     *            - vector of entries to fill the combobox with
     * @return ListExComboBox
     */
    private ListExComboBox createComboBox(Vector name) {
        ListExComboBox combobox = new ListExComboBox(name);
        combobox.setEditable(false);
        CommonExComboBoxRenderer comboExBoxRenderer = new CommonExComboBoxRenderer();
        combobox.setRenderer(comboExBoxRenderer);
        combobox.setStretchToFit(true);
        // Index 0 is preselected before this page becomes a listener; on the first build an event
        // at this point would reach actionPerformed before timelabel is created.
        combobox.setSelectedIndex(0);
        combobox.addActionListener(this);
        return combobox;
    }

}
