/*
 * Modal Swing dialog that records how patient consent is checked: by a patient list number typed
 * into a text field, or by one of two checkboxes for paper consent or for never asking. The text
 * field and the two checkboxes lock each other out through the key listener and actionPerformed,
 * and the confirm button is enabled only while one choice is active. Building the dialog preloads
 * the stored choice through showSavedSetting and then shows it, so the constructor returns only
 * after the modal dialog has closed. Confirming calls save, which writes the choice through
 * DBHandler, and then disposes the dialog.
 */
package de.dalredor.EVAClient.module.recall.gui.dialog;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.panels.RecallSidebar;
import de.dalredor.EVAClient.module.recall.util.Constants;
import de.dalredor.EVAClient.module.recall.util.DBHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class DatenschutzDialog extends JDialog implements ActionListener {

    private JPanel mainPanel;
    private JPanel centerPanel;
    private JPanel buttonPanel;
    private JPanel bottomPanel;
    private JLabel datenLabel;
    private JLabel InfoLabel;
    /**
     * Static, so each new dialog replaces these shared references; the key listener and the F9
     * action read them and not per-instance fields.
     */
    public static JTextField datenField;
    public static JideButton saveButton;
    public static JideButton cancelButton;
    private JCheckBox einversdButton;
    private JCheckBox nButton;
    /**
     * Holds what the last DBHandler call in save returned; it stays empty if save finds no active
     * choice.
     */
    public String val = "";

    public DatenschutzDialog() {
        this.setTitle("Einverständniserklärung überprüfen");
        initComponents();
    }

    public void initComponents() {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.WHITE);
        mainPanel.setBorder(Constants.PEMPTYBORDER);
        centerPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        centerPanel.setBackground(Color.WHITE);
        centerPanel.setBorder(Constants.PEMPTYBORDER1);
        buttonPanel = new JPanel(new MigLayout());
        buttonPanel.setBackground(Color.WHITE);
        buttonPanel.setBorder(Constants.PEMPTYBORDER1);
        bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        bottomPanel.setBackground(Color.WHITE);
        bottomPanel.setBorder(Constants.PEMPTYBORDER1);
        //InfoLabel
        InfoLabel = new JLabel("Einverständniserklärung überprüfen");
        InfoLabel.setForeground(Color.WHITE);
        InfoLabel.setFont(Constants.FONT_14);
        InfoLabel.setIcon(Icons.getImageIcon("32", "mimetypes", "application-vnd.oasis.opendocument.text"));
        // A JLabel paints no background unless it is opaque, so this is needed for the white text
        // to sit on the coloured band.
        InfoLabel.setOpaque(true);
        InfoLabel.setBackground(Constants.EBACKGROUND2);
        datenLabel = createLabel("<html>Bitte geben Sie die Nr. der Patientenliste ein, mit"
                + "<br> der überprüft werden kann, ob der Patient eine <br>Einverständniserklärung unterzeichnet hat.</br></html>");
        einversdButton = new JCheckBox("<html>Es werden keine PAL-Listen für die Erfassung von Einverständniserklärungen"
                + "<br> genutzt. Die Einverständniserklärungen liegen in Papierform vor.<br></br></html>");
        einversdButton.setFont(Constants.FONT_14);
        einversdButton.addActionListener(this);
        nButton = new JCheckBox("<html>Nie nach einer Einverständniserklärung fragen  <br>(auf eigene Verantwortung).</br></html>");
        nButton.setFont(Constants.FONT_14);
        nButton.addActionListener(this);
        datenField = new JTextField(5);
        datenField.setForeground(Color.BLACK);
        // Runs after each key release: an empty field frees both checkboxes and disables confirm,
        // while any text locks both checkboxes and enables confirm, so a number and a checkbox
        // can't be chosen together.
        datenField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (datenField.getText().length() == 0) {
                    nButton.setEnabled(true);
                    einversdButton.setEnabled(true);
                    saveButton.setEnabled(false);
                } else {
                    nButton.setEnabled(false);
                    einversdButton.setEnabled(false);
                    saveButton.setEnabled(true);
                }
            }
        });
        saveButton = new JideButton("Bestätigen", Constants.OK_ICON);
        saveButton.setMnemonic(KeyEvent.VK_B);
        saveButton.setToolTipText("F9");
        saveButton.setForeground(Constants.EBACKGROUND2);
        saveButton.addActionListener(this);

        cancelButton = new JideButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        cancelButton.setMnemonic(KeyEvent.VK_A);
        cancelButton.setToolTipText("ESC");
        cancelButton.setForeground(Constants.EBACKGROUND2);
        cancelButton.addActionListener(this);

        bottomPanel.add(saveButton);
        bottomPanel.add(cancelButton);

        buttonPanel.add(einversdButton, "wrap");
        buttonPanel.add(nButton, "wrap");
        buttonPanel.add(bottomPanel, "align center");
        // FlowLayout places the label and then the field left to right, in the order they are
        // added.
        centerPanel.add(datenLabel, BorderLayout.PAGE_START);
        centerPanel.add(datenField, BorderLayout.CENTER);

        mainPanel.add(InfoLabel, BorderLayout.PAGE_START);
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        this.add(mainPanel);

        if (Recall.evaClient.getIconImages() != null) {
            this.setIconImages(Recall.evaClient.getIconImages());
        }

        JRootPane root = this.getRootPane();

        // Escape works wherever focus is inside the window; it closes the dialog without saving
        // and sets the sidebar's consent button text back to white.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "ESCAPE");

        root.getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DatenschutzDialog.this.dispose();
                RecallSidebar.einversandButton.setForeground(Color.WHITE);
            }
        });
        // F9 clicks the confirm button, so it takes the same save-then-dispose path as a mouse
        // click, and then resets the sidebar button colour.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0),
                "ENTER");

        root.getActionMap().put("ENTER", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveButton.doClick();
                RecallSidebar.einversandButton.setForeground(Color.WHITE);
            }
        }
        );
        this.setModal(true);
        this.pack();
        this.setResizable(true);
        // Called after pack and before setVisible, so the stored setting is already applied when
        // the dialog first appears.
        showSavedSetting();
        this.setLocationRelativeTo(Recall.evaClient.getMainFrame());
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Because setModal(true) was called above, this call blocks until the dialog is disposed.
        this.setVisible(true);
    }

    private JLabel createLabel(String s) {
        JLabel label = new JLabel(s);
        label.setForeground(Color.BLACK);
        label.setFont(Constants.FONT_14);

        return label;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Ticking a checkbox disables the text field and the other checkbox and enables confirm;
        // unticking restores both and disables confirm again, mirroring the key listener.
        if (e.getSource().equals(einversdButton)) {
            if (einversdButton.isSelected()) {
                datenField.setEnabled(false);
                nButton.setEnabled(false);
                saveButton.setEnabled(true);

            } else {
                datenField.setEnabled(true);
                nButton.setEnabled(true);
                saveButton.setEnabled(false);
            }
        } else if (e.getSource().equals(nButton)) {
            if (nButton.isSelected()) {
                datenField.setEnabled(false);
                einversdButton.setEnabled(false);
                saveButton.setEnabled(true);

            } else {
                datenField.setEnabled(true);
                einversdButton.setEnabled(true);
                saveButton.setEnabled(false);
            }

        } else if (e.getSource().equals(cancelButton)) {
            // Cancel closes without saving and, unlike Escape, leaves the sidebar button colour
            // unchanged.
            dispose();

        } else if (e.getSource().equals(saveButton)) {
            // save runs before dispose so the field and checkbox states are still read from the
            // live dialog.
            save();
            dispose();
        }
    }

    /**
     * Chooses by priority: non-empty field text first, then the paper-consent checkbox, then the
     * never-ask checkbox; with none active nothing is written. For the text "12" it calls
     * Datenst1("12", Recall.patientID), then Datenst("12"), then Penst("12"), and val keeps the
     * result of Penst.
     */
    public void save() {

        if (!datenField.getText().isEmpty()) {
            val = DBHandler.Datenst1(datenField.getText(), Recall.patientID);
            val = DBHandler.Datenst(datenField.getText());
            val = DBHandler.Penst(datenField.getText());

        } else if (einversdButton.isSelected()) {
            // The checkbox label is replaced by the code "2" and that text is what reaches Penst;
            // it matches the "2" that showSavedSetting checks for.
            einversdButton.setText("2");
            val = DBHandler.Penst(einversdButton.getText());
        } else if (nButton.isSelected()) {
            // Likewise, the never-ask choice reaches Penst as "3".
            nButton.setText("3");
            val = DBHandler.Penst(nButton.getText());
        }
    }

    /**
     * Restores the dialog from the value DBHandler.getPP returns: "2" ticks the paper-consent
     * checkbox, "3" ticks the never-ask checkbox, and any other non-empty value is shown as a list
     * number in the field; in each case the other inputs are disabled. An empty value leaves every
     * input enabled and unticked.
     */
    private void showSavedSetting() {

        String einstData = DBHandler.getPP();

        if (!einstData.isEmpty()) {
            if (einstData.equals("2")) {
                einversdButton.setSelected((einstData.equals("2")));
                nButton.setEnabled(false);
                datenField.setEnabled(false);

            } else if (einstData.equals("3")) {
                nButton.setSelected((einstData.equals("3")));
                einversdButton.setEnabled(false);
                datenField.setEnabled(false);

            } else if (!einstData.equals("2") || !einstData.equals("3")) {
                // Reached for every value other than "2" or "3"; for example "12" is put into the
                // field and both checkboxes are locked.
                datenField.setText(einstData.toString());
                nButton.setEnabled(false);
                einversdButton.setEnabled(false);

            }
        }
    }
}
