/*
 * Modal settings dialog that loads the current module options from InaMainPanel into ten check
 * boxes and two combo boxes, lets the user edit them, and writes them back on save. The
 * constructor builds, packs and shows the form itself, and because the dialog is modal,
 * constructing it blocks the caller until the dialog is disposed. Escape, the window close button
 * and the close action all dispose without calling any setter. The save action copies every widget
 * value into InaMainPanel's setters and then persists them with InaMainPanel.insertParameters. It
 * closes only when that call does not report an error.
 */
package de.dalredor.EVAClient.module.impfnachweis.gui;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.impfnachweis.Impfnachweis;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Anzeige von abzufragenden Parametern
 *
 */
public class ParameterDialog extends JDialog {
    /**
     * Each check box mirrors one boolean option of InaMainPanel; SaveAction reads them back
     * through these fields, so showComponents must assign every one before the dialog becomes
     * visible.
     */
    private JCheckBox chbConfZert;
    private JCheckBox chbConfAbrechnung;
    private JCheckBox chbVorbelegungAbschluss;
    private JCheckBox chbVorschlagZ02_GVacc;
    private JCheckBox chbVorschlagZ02_GRecov;
    private JCheckBox chbVorbelegungIndikation;
    private JCheckBox chbVorbelegungZifferZertBeiImpfung;
    private JCheckBox chbVorbelegungZifferZertNurZert;
    private JCheckBox chbGenesenenzertifikatMenueAnzeigen;
    private JCheckBox chbCurlUsed;
    /**
     * Both combo boxes list the same text group names from InaMainPanel.readTextgruppen and hold
     * the group chosen for vaccination notes and for recovery notes.
     */
    private ListExComboBox cmbNoteVaccination;
    private ListExComboBox cmbNoteRecovery;

    public ParameterDialog() {

        // Modal with the main frame as owner, so setVisible(true) in showComponents does not
        // return until the dialog is disposed.
        super(Impfnachweis.mainFrame,true);

        setTitle("Parameter");
        // Closing the window only disposes it, which has the same effect as the close action: no
        // value is written.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Must stay the last step because it ends by showing the modal dialog; code placed after
        // this call runs only once the dialog has closed.
        showComponents();
    }

    private void showComponents() {

        JRootPane root=this.getRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component has focus; the bound action
        // disposes without saving.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke,"ESCAPE");
        root.getActionMap().put("ESCAPE",new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {

                dispose();
            }

        });

        // Daten für Auswahlfelder holen
        String[] arrayTextgruppen = InaMainPanel.readTextgruppen();
        // Gleich Objekt anlegen
        Dimension cmbDimension = new Dimension((int)(100* Impfnachweis.skalierung),(int)(30*Impfnachweis.skalierung));
        // All pixel sizes are scaled by Impfnachweis.skalierung and truncated to int, e.g. at 1.5
        // the border is (int)7.5 = 7, the insets are 3 and the combo size above is 150 x 45.
        JPanel formPanel=new JPanel();
        GridBagLayout gridBag=new GridBagLayout();
        formPanel.setLayout(gridBag);
        int borderWidth=(int)(5*Impfnachweis.skalierung);
        EmptyBorder border=new EmptyBorder(borderWidth,borderWidth,borderWidth,borderWidth);
        formPanel.setBorder(border);
        int inset=(int)(2*Impfnachweis.skalierung);
        // One constraints object is reused for every component; setConstraints stores a copy, so
        // later changes do not affect rows already added, but any field not reset (insets, fill,
        // gridwidth) carries over to the next row.
        GridBagConstraints constraints=new GridBagConstraints();
        constraints.insets=new Insets(inset,inset,inset,inset);
        constraints.fill= GridBagConstraints.BOTH;
        // Grid row of the next component; incremented after each completed row so rows stack top
        // to bottom in the order they are added.
        int row=0;
        this.chbConfZert=new JCheckBox("Bestätigungsdialog vor der Anfrage eines Zertifikats anzeigen");
        // Each box starts from the value InaMainPanel currently holds, so saving without changes
        // writes the same values back.
        this.chbConfZert.setSelected(InaMainPanel.getConfZert());
        constraints.gridx=0;
        constraints.gridy=row;
        // Width 4 lets the check boxes span both the label and the combo column; the value stays
        // in effect for every following check box row until it is reset for the label rows.
        constraints.gridwidth=4;
        gridBag.setConstraints(this.chbConfZert,constraints);
        formPanel.add(this.chbConfZert);
        row++;
        this.chbConfAbrechnung=new JCheckBox("Bestätigungsdialog vor der Ablage der Abrechnungsdaten anzeigen");
        this.chbConfAbrechnung.setSelected(InaMainPanel.getConfAbrechnung());
        constraints.gridx=0;
        constraints.gridy=row;
        gridBag.setConstraints(this.chbConfAbrechnung,constraints);
        formPanel.add(this.chbConfAbrechnung);
        row++;
        this.chbVorbelegungAbschluss=new JCheckBox("bei Abschlussimpfungen den Impfstoff der Erstimpfung vorschlagen");
        this.chbVorbelegungAbschluss.setSelected(InaMainPanel.getVorbelegungAbschluss());
        constraints.gridx=0;
        constraints.gridy=row;
        gridBag.setConstraints(this.chbVorbelegungAbschluss,constraints);
        formPanel.add(this.chbVorbelegungAbschluss);
        row++;
        this.chbVorschlagZ02_GVacc=new JCheckBox("Diagnose Z02.G bei Impfzertifikaten vorschlagen");
        this.chbVorschlagZ02_GVacc.setSelected(InaMainPanel.isVorschlagZ02_GVacc());
        constraints.gridx=0;
        constraints.gridy=row;
        gridBag.setConstraints(this.chbVorschlagZ02_GVacc,constraints);
        formPanel.add(this.chbVorschlagZ02_GVacc);
        row++;
        this.chbVorschlagZ02_GRecov=new JCheckBox("Diagnose Z02.G bei Genesenenzertifikaten vorschlagen");
        this.chbVorschlagZ02_GRecov.setSelected(InaMainPanel.isVorschlagZ02_GRecov());
        constraints.gridx=0;
        constraints.gridy=row;
        gridBag.setConstraints(this.chbVorschlagZ02_GRecov,constraints);
        formPanel.add(this.chbVorschlagZ02_GRecov);
        row++;
        this.chbVorbelegungIndikation=new JCheckBox("Vorbelegung Indikation \"allgemein\"");
        this.chbVorbelegungIndikation.setSelected(InaMainPanel.isVorbelegungIndikation());
        constraints.gridx=0;
        constraints.gridy=row;
        gridBag.setConstraints(this.chbVorbelegungIndikation,constraints);
        formPanel.add(this.chbVorbelegungIndikation);
        row++;
        this.chbVorbelegungZifferZertBeiImpfung=new JCheckBox("Vorbelegung Ziffer Zertifikat bei Auswahl \"Impfung und Zertifikat\"");
        this.chbVorbelegungZifferZertBeiImpfung.setSelected(InaMainPanel.isVorbelegungZifferZertBeiImpfung());
        constraints.gridx=0;
        constraints.gridy=row;
        gridBag.setConstraints(this.chbVorbelegungZifferZertBeiImpfung,constraints);
        formPanel.add(this.chbVorbelegungZifferZertBeiImpfung);
        row++;
        this.chbVorbelegungZifferZertNurZert=new JCheckBox("Vorbelegung Ziffer Zertifikat bei Auswahl \"nur Zertifikat\"");
        this.chbVorbelegungZifferZertNurZert.setSelected(InaMainPanel.isVorbelegungZifferZertNurZert());
        constraints.gridx=0;
        constraints.gridy=row;
        gridBag.setConstraints(this.chbVorbelegungZifferZertNurZert,constraints);
        formPanel.add(this.chbVorbelegungZifferZertNurZert);
        row++;
        this.chbGenesenenzertifikatMenueAnzeigen=new JCheckBox("Menü bei Genesenenzertifikat-Button anzeigen");
        this.chbGenesenenzertifikatMenueAnzeigen.setSelected(InaMainPanel.isGenesenenZertifikatMenueAnzeigen());
        constraints.gridx=0;
        constraints.gridy=row;
        gridBag.setConstraints(this.chbGenesenenzertifikatMenueAnzeigen,constraints);
        formPanel.add(this.chbGenesenenzertifikatMenueAnzeigen);
        row++;
        this.chbCurlUsed=new JCheckBox("cURL für TI-Anfragen verwenden");
        this.chbCurlUsed.setSelected(InaMainPanel.isCurlUsed());
        constraints.gridx=0;
        constraints.gridy=row;
        gridBag.setConstraints(this.chbCurlUsed,constraints);
        formPanel.add(this.chbCurlUsed);
        row++;
        JLabel lblNoteVaccination=new JLabel("Textgruppe für Notizen zur Impfung:");
        constraints.gridx=0;
        constraints.gridy=row;
        // From here on, width 1 places the label in column 0 and its combo in column 1 of the same
        // row; it also applies to the recovery row below.
        constraints.gridwidth=1;
        gridBag.setConstraints(lblNoteVaccination,constraints);
        formPanel.add(lblNoteVaccination);
        this.cmbNoteVaccination=new ListExComboBox(arrayTextgruppen);
        this.cmbNoteVaccination.setPreferredSize(cmbDimension);
        // Preselects the text group name stored in InaMainPanel.
        this.cmbNoteVaccination.setSelectedItem(InaMainPanel.getNoteVaccination());
        constraints.gridx=1;
        constraints.gridy=row;
        gridBag.setConstraints(this.cmbNoteVaccination,constraints);
        formPanel.add(this.cmbNoteVaccination);
        row++;
        JLabel lblNoteRecovery=new JLabel("Textgruppe für Notizen zum Genesenenzertifikat:");
        constraints.gridx=0;
        constraints.gridy=row;
        gridBag.setConstraints(lblNoteRecovery,constraints);
        formPanel.add(lblNoteRecovery);
        this.cmbNoteRecovery=new ListExComboBox(arrayTextgruppen);
        this.cmbNoteRecovery.setPreferredSize(cmbDimension);
        this.cmbNoteRecovery.setSelectedItem(InaMainPanel.getNoteRecovery());
        constraints.gridx=1;
        constraints.gridy=row;
        gridBag.setConstraints(this.cmbNoteRecovery,constraints);
        formPanel.add(this.cmbNoteRecovery);
        row++;
        SaveAction saveAction=new SaveAction();
        JButton btnSpeichern=new JButton(saveAction);
        // Bound in the button's default WHEN_FOCUSED input map, so Enter saves only while this
        // button has focus; the cancel button below gets the same binding for closing.
        btnSpeichern.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnSpeichern.getActionMap().put("ENTER",saveAction);
        CancelAction cancelAction=new CancelAction();
        JButton btnAbb=new JButton(cancelAction);
        btnAbb.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        btnAbb.getActionMap().put("ENTER",cancelAction);
        JPanel buttonPanel=new JPanel();
        buttonPanel.add(btnSpeichern);
        buttonPanel.add(btnAbb);
        // Form in the centre, buttons along the bottom; pack then sizes the dialog from the
        // preferred sizes, including the scaled combo dimension.
        setLayout(new BorderLayout());
        add(buttonPanel,BorderLayout.SOUTH);
        add(formPanel,BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(Impfnachweis.mainFrame);
        // Blocks here until dispose is called, because the dialog is modal.
        setVisible(true);
    }

    /**
     * Aktion "Abbrechen"
     *
     */
    private class CancelAction extends AbstractAction {

        /**
         * Field initialisers run before the constructor body, so the icon has already been loaded
         * when putValue stores it.
         */
        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

        public CancelAction() {

            putValue(Action.NAME, "Schließen");
            // Alt+C triggers the action from anywhere in the dialog's button.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(Action.SHORT_DESCRIPTION, "Dialog schließen");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);

        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // Discards all edits: InaMainPanel keeps its previous values because no setter has
            // been called.
            dispose();

        }

    }

    /**
     * Aktion "Speichern"
     *
     */
    private class SaveAction extends AbstractAction {

        private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

        public SaveAction() {

            putValue(Action.NAME, "Speichern");
            // Alt+S triggers saving.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(Action.SHORT_DESCRIPTION, "Einstellungen speichern");
            putValue(Action.SMALL_ICON, icon);
            putValue(Action.LARGE_ICON_KEY, icon);

        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // All setters run before insertParameters; if the database write then fails, the
            // setters have already been called with the new values while the dialog stays open.
            InaMainPanel.setConfZert(ParameterDialog.this.chbConfZert.isSelected());
            InaMainPanel.setConfAbrechnung(ParameterDialog.this.chbConfAbrechnung.isSelected());
            InaMainPanel.setVorbelegungAbschluss(ParameterDialog.this.chbVorbelegungAbschluss.isSelected());
            InaMainPanel.setVorschlagZ02_GVacc(ParameterDialog.this.chbVorschlagZ02_GVacc.isSelected());
            InaMainPanel.setVorschlagZ02_GRecov(ParameterDialog.this.chbVorschlagZ02_GRecov.isSelected());
            InaMainPanel.setVorbelegungIndikation(ParameterDialog.this.chbVorbelegungIndikation.isSelected());
            InaMainPanel.setVorbelegungZifferZertBeiImpfung(ParameterDialog.this.chbVorbelegungZifferZertBeiImpfung.isSelected());
            InaMainPanel.setVorbelegungZifferZertNurZert(ParameterDialog.this.chbVorbelegungZifferZertNurZert.isSelected());
            InaMainPanel.setGenesenenZertifikatMenueAnzeigen(ParameterDialog.this.chbGenesenenzertifikatMenueAnzeigen.isSelected());
            InaMainPanel.setCurlUsed(ParameterDialog.this.chbCurlUsed.isSelected());
            // A missing selection is passed on as an empty string so the setter never gets null;
            // the cast holds because both combos were filled from a String array.
            Object selectedObject = ParameterDialog.this.cmbNoteVaccination.getSelectedItem();
            if (selectedObject==null) {
                InaMainPanel.setNoteVaccination("");
            } else {
                InaMainPanel.setNoteVaccination((String)selectedObject);
            }
            selectedObject = ParameterDialog.this.cmbNoteRecovery.getSelectedItem();
            if (selectedObject==null) {
                InaMainPanel.setNoteRecovery("");
            } else {
                InaMainPanel.setNoteRecovery((String)selectedObject);
            }
            // A result beginning with "ERROR&&" marks a failed write and carries the message after
            // the separator, e.g. "ERROR&&timeout" splits into ["ERROR", "timeout"] and the dialog
            // shows "timeout".
            String result = InaMainPanel.insertParameters();
            if (result.startsWith("ERROR&&")) {
                EvaOkDialog.getInstance(Impfnachweis.evaClient).showDialog(Impfnachweis.mainFrame,null,JOptionPane.ERROR_MESSAGE,"Impfnachweis","Fehler","Beim Schreiben in die Datenbank ist ein Fehler aufgetreten: "+result.split("&&")[1]);
                // Returning without dispose keeps the dialog open with the user's edits so the
                // save can be retried or the dialog closed.
                return;
            }
            // Reached only when insertParameters did not report an error.
            dispose();

        }

    }

}
