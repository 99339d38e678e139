/*
 * Modal dialog for deleting recall entries in bulk, either the rows ticked in the patient table or
 * all entries up to a chosen date. Building the components in the constructor also shows the
 * dialog, and because it is modal the constructor returns only after the dialog is closed. Every
 * button, radio and date-picker event goes to one actionPerformed handler, which acts only when
 * the delete button is the source, while the radio buttons' item events show or hide the date
 * picker. Deletions go first to DBHandler and then to the static AllPatientsTable model, whose
 * first column holds the ticks that getSelectedRows, Tabledelete and resetCheckBox read.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.panels.PatientListPanel;
import de.dalredor.EVAClient.module.recall.table.AllPatientsTable;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Allows the user to delete many entries once. The user is able to choose between a selected delete
 * and a delete till a given date.
 */
public class RecallDelDialog extends JDialog implements ActionListener, ItemListener
{

    public JPanel mainPanel;
    public JPanel centerPanel;
    public JPanel buttonPanel;

    /**
     * Radio options choosing the delete mode; they share one ButtonGroup, so at most one is
     * selected, and none is selected when the dialog opens.
     */
    private JRadioButton selectedButton;
    private JRadioButton dateButton;
    private JLabel headLabel;
    private com.jidesoft.combobox.DateExComboBox datumComboBox;
    private JideButton delButton;
    /**
     * Static, so it is shared by all instances and replaced each time a dialog builds its
     * components.
     */
    public static ButtonGroup buttonGroup;

    public RecallDelDialog() {
        setTitle("Einträge löschen");
        setLocationRelativeTo(PatientListPanel.delButton);
        initComponents();
    }

    public void initComponents() {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.WHITE);
        centerPanel = new JPanel(new MigLayout());
        centerPanel.setBackground(Color.WHITE);
        centerPanel.setBorder(Constants.PEMPTYBORDER2);
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBackground(Color.WHITE);
        headLabel = new JLabel("Einträge löschen");
        headLabel.setForeground(Constants.EBACKGROUND2);
        headLabel.setBorder(Constants.PEMPTYBORDER2);
        selectedButton = createRadioButton("Ausgewählte");//selektierte
        selectedButton.setBorder(Constants.PEMPTYBORDER3);
        dateButton = createRadioButton("Bis Zeitpunkt");
        // Icon-only delete button; the D mnemonic also triggers it, and its clicks reach
        // actionPerformed.
        delButton = createJideButton("", Constants.del_Icon);
        delButton.setMnemonic(KeyEvent.VK_D);
        delButton.setToolTipText("Löschen");
        delButton.setForeground(Constants.EBACKGROUND2);
        buttonPanel.add(delButton);

        buttonGroup = new ButtonGroup();
        buttonGroup.add(selectedButton);
        buttonGroup.add(dateButton);

        DefaultDateModel model = new DefaultDateModel();

        // set the minimum date
        Calendar calendar = Calendar.getInstance();
        // The earliest selectable date is 1 January 1980; only the year and day of year are set,
        // so the time of day keeps the current clock value.
        calendar.set(Calendar.YEAR, 1980);
        calendar.set(Calendar.DAY_OF_YEAR, calendar.getMinimum(Calendar.DAY_OF_YEAR));
        model.setMinDate(calendar);

        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The popup override makes the calendar show dates only, with OK and Today buttons and no
        // None button.
        datumComboBox = new DateExComboBox(model) {

            @Override
            public PopupPanel createPopupComponent() {
                final DateChooserPanel dcp = new DateChooserPanel(getDateModel(), false, true, false, getLocale());
                dcp.setTimeDisplayed(false);
                dcp.setShowNoneButton(false);
                dcp.setShowOKButton(true);
                dcp.setShowTodayButton(true);
                dcp.setBackground(Color.WHITE);
                dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
                dcp.getTitlePanel().setBackground(Constants.EBACKGROUND2);
                return dcp;
            }
        };

        // Starts with no date, so actionPerformed sees a null selection and reports a missing date
        // until the user picks one.
        datumComboBox.setCalendar(null);
        datumComboBox.setFormat(new SimpleDateFormat("EEE dd.MM.yyyy"));
        datumComboBox.setFocusLostBehavior(3);
        datumComboBox.setPopupCancelBehavior(3);
        datumComboBox.setEditable(true);
        datumComboBox.setInvalidValueAllowed(false);
        datumComboBox.setPrototypeDisplayValue("01.01.0000");
        // Date changes also call actionPerformed; since the delete button is not their source,
        // they only recompute the date string and return.
        datumComboBox.addActionListener(this);
        datumComboBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        // Hidden until the date option is chosen; itemStateChanged toggles it.
        datumComboBox.setVisible(false);

        centerPanel.add(selectedButton, "wrap");
        centerPanel.add(dateButton, "wrap");
        centerPanel.add(datumComboBox, "wrap");

        mainPanel.add(headLabel, BorderLayout.PAGE_START);
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
        add(mainPanel);
        if (Recall.evaClient.getIconImages() != null) {
            setIconImages(Recall.evaClient.getIconImages());
        }

        JRootPane root = this.getRootPane();
        InputMap inputMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape and F9 are both bound to this one action, which disposes the dialog without
        // deleting anything.
        inputMap.put(stroke, "ESCAPE");
        root.getActionMap().put("ESCAPE", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "ESCAPE");
        // Modality is set before setVisible, which then blocks here until the dialog is disposed.
        setModal(true);
        pack();
        setResizable(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setVisible(true);
    }

    /**
     * Registers this dialog for both action and item events: item events drive the date picker's
     * visibility, and action events pass through actionPerformed without effect because their
     * source is not the delete button.
     */
    private JRadioButton createRadioButton(String name) {
        JRadioButton Item = new JRadioButton(name);
        Item.setForeground(Constants.EBACKGROUND2);
        Item.addActionListener(this);
        Item.addItemListener(this);

        return Item;
    }

    private JideButton createJideButton(String name, Icon icon) {
        JideButton button = new JideButton(name, icon);
        button.setBackground(Color.WHITE);
        button.setForeground(Color.BLACK);
        button.setMargin(new Insets(8, 3, 8, 7));
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.addActionListener(this);
        return button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        Boolean check = false;
        // The selection and its day string are computed on every event; h keeps the text before
        // the first comma of MumpsHelper.getHorolog's result, so "12345,600" gives "12345".
        Calendar calBis = (Calendar) datumComboBox.getSelectedItem();
        String h = "";
        if (calBis != null) {
            check = true;
            h = MumpsHelper.getHorolog(calBis).split(",")[0];
        }

        if (e.getSource().equals(delButton)) {
            if (selectedButton.isSelected()) {

                // Selected mode: answer "2" deletes the ticked rows and "1" closes without
                // deleting; in every case, including when nothing is ticked, the dialog closes and
                // all ticks are cleared.
                if (getSelectedRows().size() > 0) {
                    String answer = JnaDialog.getInstance(Recall.evaClient).showDialog(this, null, "Recall", null, "<html>Möchten Sie die ausgewählten Einträge<br> wirklich löschen?<br></html>", "2", false, null);

                    if (answer.equals("2")) {
                        Tabledelete();
                    }
                    if (answer.equals("1")) {
                        dispose();
                        resetCheckBox();
                        return;
                    }
                } else {
                    OkDialog.getInstance(Recall.evaClient).showDialog(this, null, 0, "Recall", "", "<html>Sie haben leider keine Einträge ausgewählt.<br>Bitte wählen Sie einen oder mehrere aus, um <br>diese Funktion nutzen zu können.<br></html>");
                }
                dispose();
                resetCheckBox();
            }

            // Date mode: the dialog stays open when no date is set or the user answers "1"; answer
            // "2" deletes in the database by day string and then removes the matching table rows,
            // and any answer other than "1" closes the dialog.
            if (dateButton.isSelected()) {

                if (check == true) {
                    Calendar datum = (Calendar) datumComboBox.getSelectedItem();
                    String dateAsString;
                    SimpleDateFormat simple = new SimpleDateFormat("dd.MM.yyyy");
                    dateAsString = simple.format(datum.getTime());

                    String answer = JnaDialog.getInstance(Recall.evaClient).showDialog(this, null, "Recall", null, "<html>Möchten Sie alle Einträge<br>bis zum <b>"+dateAsString+"</b>  löschen?.<br></html>", "2", false, null);

                    if (answer.equals("2")) {
                        DBHandler.getdelDate(h);
                        AllPatientsTable.deleteRowFromTableBis(calBis);
                    }
                    if (answer.equals("1")) {
                        return;
                    }
                    dispose();
                } else if (check == false) {
                    OkDialog.getInstance(Recall.evaClient).showDialog(this, null, 0, "Recall", "", "<html>Bitte wählen Sie zuerst ein Datum aus,<br>um diese Funktion nutzen zu können.<br></html>");
                }
            }
            // Reached when neither option is selected, which is the state on opening; the dialog
            // stays open so the user can pick one.
            if (selectedButton.isSelected() == false && dateButton.isSelected() == false) {
                OkDialog.getInstance(Recall.evaClient).showDialog(this, null, 0, "Recall", "", "<html>Bitte wählen Sie eine Option aus!.<br></html>");
            }
        }
    }

    /**
     * Walks the rows from last to first so that removing row i does not shift the indices still to
     * be visited; with rows 1 and 2 ticked, row 2 goes first and row 1 keeps its index. Each
     * ticked row is deleted in the database using columns 3 and 2 before it is removed from the
     * model.
     */
    private void Tabledelete() {

        for (int i = AllPatientsTable.getTableModel().getRowCount() - 1; i >= 0; i--) {
            if (AllPatientsTable.getTableModel().getValueAt(i, 0).equals(true)) {
                String ID = AllPatientsTable.getTableModel().getValueAt(i, 3).toString();
                String EID = AllPatientsTable.getTableModel().getValueAt(i, 2).toString();
                DBHandler.SelPatListdelete(ID, EID);
                AllPatientsTable.getTableModel().removeRow(i);
                AllPatientsTable.getTableModel().fireTableDataChanged();
            }
        }
    }

    /**
     * Clears every tick in column 0, so the rows left after a selected-mode delete start unticked
     * the next time.
     */
    public void resetCheckBox() {
        for (int i = AllPatientsTable.getTableModel().getRowCount() - 1; i >= 0; i--) {
            if (AllPatientsTable.getTableModel().getValueAt(i, 0).equals(true)) {
                AllPatientsTable.getTableModel().setValueAt(false, i, 0);
            }
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Runs on both select and deselect events of either radio button, so the picker always
        // follows whichever option is current.
        if (dateButton.isSelected()) {
            datumComboBox.setVisible(true);
        } else {
            datumComboBox.setVisible(false);
        }
    }

    /**
     * Returns the indices, in ascending order, of rows whose column 0 holds Boolean true; the
     * instanceof check skips null or non-Boolean values. Only its size is used here, to decide
     * whether anything is ticked.
     */
    public List<Integer> getSelectedRows() {

//this method returns a List with the number off all rows that are selected
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < AllPatientsTable.getTableModel().getRowCount(); i++) {
            final Object value = AllPatientsTable.getTableModel().getValueAt(i, 0);
            if (value instanceof Boolean) {
                if (value.equals(true)) {
                    rows.add(i);
                }
            }

        }
        return rows;
    }
}
