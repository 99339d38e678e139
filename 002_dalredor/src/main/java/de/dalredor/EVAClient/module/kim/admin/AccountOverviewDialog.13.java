package de.dalredor.EVAClient.module.kim.admin;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.dialogs.EVAFileChooserDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import okhttp3.OkHttpClient;

// This file is one excerpt of the class AccountOverviewDialog. It holds the
// certificate insertion dialog and its actions, which read a client or
// connector certificate file, store it and its validity date in the database,
// and recreate the connector HTTP client. Members used here but declared in
// other parts of the class:
//   public static OkHttpClient createKonnektorHttpClient(String konnektorId)
//   public static String writeValueToGlobal(String value, String[] indices)
//   public static String writePasswordToGlobal(String[] indices, char[] password)
//   public static String writeFileToGlobal(String filename, String[] mumpsIndices)
//   public static String getValidToFromCertFile(String filename)
//   public static Map<String, String> getValidToFromKeyStoreFile(String filename, char[] password)
//   public static String writeYAML(String yamlFilename)
//   public static void setClientsystemCertPin(String clientsystemCertPin)
public class AccountOverviewDialog extends JDialog
{
    private static OkHttpClient konnektorHttpClient;


    private static String konnektorId;
    private static String certDirectoryName;
    private static String yamlFilename;
    /**
     * Modal dialog that stores a client system certificate (type 0, with password) or a connector
     * certificate (any other type) under the TI/KONNEKTOR globals. An optional numeric connector
     * id adds one index level.
     */
    private class InsertCertificateDialog  extends JDialog
    {
        JTextField passwordField;
        JTextField filePathField;
        JComboBox idComboBox;
        private String certFilePath;
        private String result;
        private boolean successful;
        int certificateType;
        /**
         * @param certificateType 0 = Clientsystem-Zertifikat, sonst Konnektor-Zertifikat
         * @param certFilePath Datei mit dem Zertifikat
         */
        public InsertCertificateDialog(int certificateType, String certFilePath)
        {
            // Owned by the main frame and modal. DISPOSE_ON_CLOSE releases it on a window close
            // just like Cancel does.
            super(KIM.evaClient.getMainFrame(), true);
            setDefaultCloseOperation (DISPOSE_ON_CLOSE);
            String title;
            if (certificateType == 0)
            {
                title = "Clientsystem-Zertifikat in Datenbank schreiben";
            }
            else
            {
                title = "Konnektor-Zertifikat in Datenbank schreiben";
            }
            setTitle(title);
            this.certificateType = certificateType;
            this.certFilePath = certFilePath;
            // A cancel or window close leaves these values as set here, so the caller sees an
            // unsuccessful run with an empty result.
            this.result = "";
            this.successful = false;
        }

        public void showComponents()
        {
            float skalierung = KIM.evaClient.getFontSizeFactor();
            // Actions
            CancelAction cancelAction = new CancelAction();
            ConfirmAction confirmAction = new ConfirmAction();
            ChooseAction chooseAction = new ChooseAction();

            // Komponenten
            String labelText;
            if (certificateType == 0)
            {
                labelText = "Passwort des Clientsystemzertifikats:";
            }
            else
            {
                // For the connector certificate the label stays empty, and neither it nor the
                // password field is added to the form.
                labelText = "";
            }
            JLabel lblPassword = new JLabel(labelText);
            passwordField = new JTextField(30);
            filePathField = new JTextField();
            // Disabled so the path can only come from the constructor or the file chooser, and
            // ConfirmAction reads the path from this field.
            filePathField.setEnabled(false);
            // nur übernehmen, wenn Datei vorhanden
            if(new File(certFilePath).exists())
            {
                filePathField.setText(certFilePath);
            }
            JLabel lblFile = new JLabel("Zertifikat aus Datei:");
            JButton chooseButton = new JButton(chooseAction);
            chooseButton.setIcon(Icons.getSmallImageIcon("actions", "document-open-data"));
            // Binds Enter to the focused button, so Enter runs the action of whichever button has
            // focus.
            chooseButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            chooseButton.getActionMap().put("ENTER", chooseAction);

            JLabel lblKonnektorId = new JLabel("Konnektor-Id:");
            idComboBox = new JComboBox();
            idComboBox.addItem("keine Konnektor-Id verwenden");
            // Adds ids 1 to 3 inclusive after the text entry at index 0.
            for (int i = 1; i <=3; i++)
            {
                idComboBox.addItem(String.valueOf(i));
            }

            // alles in ButtonPanel
            ButtonPanel buttonPanel = new ButtonPanel();
            JButton okButton = new JButton(confirmAction);
            okButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            okButton.getActionMap().put("ENTER", confirmAction);
            JButton cancelButton = new JButton(cancelAction);
            cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            cancelButton.getActionMap().put("ENTER", cancelAction);
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
            buttonPanel.setAlignment (4);
            buttonPanel.setSizeConstraint(1);
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            Border border = BorderFactory.createCompoundBorder( new PartialEtchedBorder(1, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5));
            buttonPanel.setBorder(border);
            rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // CANCEL mit Escape
            rootPane
                    .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(
                            KeyStroke.getKeyStroke("ESCAPE"),
                            "ESC");

            // The Escape binding uses the window input map, so it cancels no matter which
            // component has focus.
            rootPane
                    .getActionMap()
                    .put(
                            "ESC",
                            cancelAction);

            // Dialog erzeugen
            GridBagLayout gridBag = new GridBagLayout();
            JPanel formPanel = new JPanel(gridBag);
            // Scales the gap with the font factor and truncates toward zero, for example 1.5 gives
            // 3 px and 1.2 gives 2 px.
            int inset = (int) (2 * skalierung);
            GridBagConstraints constr = new GridBagConstraints();
            constr.insets = new Insets(inset, inset, inset, inset);
            constr.weightx = 1;
            constr.fill = GridBagConstraints.BOTH;
            int row = 0;
            constr.gridx = 0;
            constr.gridy = row;
            gridBag.setConstraints(lblFile, constr);
            formPanel.add(lblFile, constr);
            constr.gridx = 1;
            constr.gridy = row;
            gridBag.setConstraints(filePathField, constr);
            formPanel.add(filePathField, constr);
            constr.gridx = 2;
            // Post-increment places the button on the current row, then moves on. The Konnektor-Id
            // row is 1 without the password row and 2 with it.
            constr.gridy = row++;
            gridBag.setConstraints(chooseButton, constr);
            formPanel.add(chooseButton, constr);
            // Password nur bei Clientsystemzertifikat anzeigen
            if (certificateType == 0)
            {
                constr.gridx = 0;
                constr.gridy = row;
                gridBag.setConstraints(lblPassword, constr);
                formPanel.add(lblPassword, constr);
                constr.gridx = 1;
                constr.gridy = row++;
                gridBag.setConstraints(passwordField, constr);
                formPanel.add(passwordField, constr);
            }
            constr.gridx = 0;
            constr.gridy = row;
            gridBag.setConstraints(lblKonnektorId, constr);
            formPanel.add(lblKonnektorId, constr);
            constr.gridx = 1;
            constr.gridy = row++;
            gridBag.setConstraints(idComboBox, constr);
            formPanel.add(idComboBox, constr);
            add(formPanel, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);
            pack();
            setLocationRelativeTo(KIM.evaClient.getMainFrame());
            // Focus goes to the password field only when it is part of the form. It is requested
            // before the dialog is shown.
            if (certificateType == 0)
            {
                requestFocusInWindow();
                formPanel.requestFocusInWindow();
                passwordField.requestFocusInWindow();
            }
            // Must follow pack() so the minimum is the packed size and the form cannot be shrunk
            // below it.
            setMinimumSize(new Dimension(getWidth(), getHeight()));
            // The dialog is modal, so this call blocks until dispose(). The caller reads
            // isSuccessful() and getResult() afterwards.
            setVisible(true);
        }

        public boolean isSuccessful()
        {
            return successful;
        }

        public String getResult()
        {
            return result;
        }

        private class CancelAction extends AbstractAction
        {
            private final ImageIcon icon;

            public CancelAction()
            {
                icon = Icons.getSmallImageIcon("actions", "dialog-cancel");
                putValue("Name", "Abbrechen");
                putValue("MnemonicKey", KeyEvent.VK_C);
                putValue("ShortDescription", "Abbrechen");
                putValue("SmallIcon", icon);
                putValue("SwingLargeIconKey", icon);
            }

            public void actionPerformed(ActionEvent e)
            {
                // Closes without touching result or successful.
                dispose();
            }
        }

        private class ConfirmAction extends AbstractAction
        {
            private final ImageIcon icon;

            public ConfirmAction()
            {
                icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
                putValue("Name", "Schreiben");
                putValue("MnemonicKey", KeyEvent.VK_S);
                putValue("ShortDescription", "Zertifikat in Datenbank schreiben");
                putValue("SmallIcon", icon);
                putValue("SwingLargeIconKey", icon);
            }
            public void actionPerformed(ActionEvent e)
            {
                // The password is read for both types but checked and used only for the client
                // system certificate.
                String pwString = passwordField.getText().trim();
                String filename = filePathField.getText().trim();
                // This local konnektorId hides the outer static field of the same name, so nothing
                // in this action changes the static value.
                String konnektorId = (String) idComboBox.getSelectedItem();
                if (filename == null ||filename.isBlank())
                {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM","Zertifikat in Datenbank schreiben","Es wurde keine Datei ausgewählt, die ein Zertifikat enthält");
                    return;
                }
                // The existence check runs again because the file may have been removed since it
                // was chosen.
                if (!(new File(filename).exists()))
                {
                    EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Zertifikat in Datenbank schreiben", "Die angegebene Datei " + filename + " wurde nicht gefunden");
                    return;
                }
                if (certificateType == 0)
                {
                    if (pwString == null ||pwString.isBlank())
                    {
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 0, "KIM", "Zertifikat in Datenbank schreiben", "Es wurde kein Passwort angegeben");
                        return;
                    }
                }
                // nur eine numerische ID übernehmen
                if (konnektorId == null || !konnektorId.matches("\\d+"))
                {
                    konnektorId = "";
                }

                if (certificateType == 0)
                {
                    String returnString;
                    Map<String, String> validToMap;
                    validToMap = getValidToFromKeyStoreFile(filename, pwString.toCharArray());
                    // An "ERROR" key marks a failed keystore read. Otherwise every key is an alias
                    // mapped to its validity date.
                    if (validToMap.containsKey("ERROR"))
                    {
                        result = validToMap.get("ERROR");
                        KIM.logger.log(Level.SEVERE, result);
                        EvaOkDialog.getInstance(KIM.evaClient).showDialog(null, null, 2, "KIM", "Zertifikat in Datenbank schreiben", result);
                    }
                    else
                    {
                        // The pin is set before any database write, so it stays set even if a
                        // later write below fails and the action returns.
                        setClientsystemCertPin(pwString);
                        String[] mumpsIndices;
                        if (konnektorId != null && konnektorId.matches("\\d+"))
                        {
                            mumpsIndices = new String[]{"TI","KONNEKTOR", konnektorId,"eva.p12"};
                        }
                        else
                        {
                            mumpsIndices = new String[]{"TI","KONNEKTOR","eva.p12"};
                        }
                        returnString = writeFileToGlobal(filename,mumpsIndices);
                        // On a failed file write the action returns without a message box and
                        // without closing. successful stays false, and result holds the error
                        // text.
                        if (returnString.startsWith("ERROR&&"))
                        {
                            result=returnString.split("ERROR&&")[1];
                            KIM.logger.log(Level.SEVERE, result);
                            return;
                        }
                        else
                        {
                            for(String alias: validToMap.keySet())
                            {
                                String validTo = validToMap.get(alias);
                                // Aliases without a validity date are skipped and get no
                                // clientsystemCertValidTo entry.
                                if (validTo == null)
                                {
                                    continue;
                                }
                                if (konnektorId != null && konnektorId.matches("\\d+"))
                                {
                                    mumpsIndices = new String[]{"TI","KONNEKTOR", konnektorId,"clientsystemCertValidTo",alias};
                                }
                                else
                                {
                                    mumpsIndices = new String[]{"TI","KONNEKTOR","clientsystemCertValidTo",alias};
                                }
                                returnString = writeValueToGlobal(validTo, mumpsIndices);
                                if (returnString.startsWith("ERROR&&"))
                                {
                                    String message = returnString.split("ERROR&&")[1];
                                    KIM.logger.log(Level.SEVERE, message);
                                    // The first failed validity write stops the remaining aliases
                                    // from being stored. result is not changed, and the password
                                    // is still written.
                                    break;
                                }
                            }
                            if (konnektorId != null && konnektorId.matches("\\d+"))
                            {
                                    mumpsIndices = new String[]{"TI","KONNEKTOR", konnektorId,"eva.p12.pw"};
                            }
                            else
                            {
                                    mumpsIndices = new String[]{"TI","KONNEKTOR","eva.p12.pw"};
                            }
                            returnString = writePasswordToGlobal(mumpsIndices, pwString.toCharArray());
                            if (returnString.startsWith("ERROR&&"))
                            {
                                result=returnString.split("ERROR&&")[1];
                                KIM.logger.log(Level.SEVERE, result);
                                return;
                            }
                            // The success text is set only after the file and password writes have
                            // both succeeded. The YAML and file-creation steps below can only
                            // append to it.
                            result = "Das Clientsystem-Zertifikat " + filename + " wurde in die Datenbank geschrieben.";
                        }
                        // konnektorHttpClient neu erzeugen
                        konnektorHttpClient = createKonnektorHttpClient(konnektorId);
                        // YAML-Datei schreiben
                        String directoryName = new File(filename).getParent();
                        // The YAML file is written into the directory of the chosen certificate
                        // file, not into certDirectoryName.
                        returnString = writeYAML(directoryName + File.separator + yamlFilename);
                        if (returnString.startsWith("ERROR&&"))
                        {
                            result += " " + returnString.split("ERROR&&")[1];
                            KIM.logger.log(Level.SEVERE, returnString.split("ERROR&&")[1]);
                        }

                        // Datei des Clientsystem-Zertifikats anlegen
                        try
                        {
                            // The id is the second argument here, while writeKonCertFile below
                            // takes it as the first. A reply starting with "0" counts as success,
                            // and any other reply is appended to result.
                            returnString = KIM.evaConnector.executeCommand(KIM.uci, "W $$writeP12ForId^TICURL1(\"\",\"" + konnektorId + "\")");
                            if (returnString == null)
                            {
                                returnString = "Die Datei des Clientsystem-Zertifikats konnte nicht angelegt werden.";
                                KIM.logger.log(Level.WARNING, returnString);
                                result += " " + returnString;
                            }
                            else if (!returnString.startsWith("0"))
                            {
                                KIM.logger.log(Level.WARNING, returnString);
                                result += " " + returnString;
                            }
                            // else: alles OK
                        }
                        catch (MumpsExecuteException | RemoteException ex)
                        {
                            returnString = "Die Datei des Clientsystem-Zertifikats konnte nicht angelegt werden.";
                            KIM.logger.log(Level.WARNING, returnString);
                            result += " " + returnString;
                        }
                        // Reached even when the YAML write or the file creation failed. Those
                        // failures are logged and appended to result but still count as success.
                        successful = true;
                        dispose();
                    }
                }
                else
                {
                    String returnString;
                    // ist ein Cert File
                    String[] mumpsIndices;
                    if (konnektorId != null && konnektorId.matches("\\d+"))
                    {
                        mumpsIndices = new String[]{"TI","KONNEKTOR", konnektorId,"konnektor.cer"};
                    }
                    else
                    {
                        mumpsIndices = new String[]{"TI","KONNEKTOR","konnektor.cer"};
                    }
                    returnString = writeFileToGlobal(filename,mumpsIndices);

                    // If the certificate file cannot be stored, the dialog stays open with the
                    // error in result, and no message box is shown.
                    if (returnString.startsWith("ERROR&&"))
                    {
                        result=returnString.split("ERROR&&")[1];
                        KIM.logger.log(Level.SEVERE, result);
                    }
                    else
                    {
                        // validTo auch speichern und Datei anlegen
                        returnString = getValidToFromCertFile(filename);
                        if (returnString.startsWith("ERROR&&"))
                        {
                            result=returnString.split("ERROR&&")[1];
                            KIM.logger.log(Level.SEVERE, result);
                        }
                        else
                        {
                            // successful is set before the validity date is written and is reset
                            // to false if that write fails. The file command still runs and the
                            // dialog still closes in that case.
                            successful = true;
                            result = "Das Konnektor-Zertifikat " + filename + " wurde in die Datenbank geschrieben.";
                            if (konnektorId != null && konnektorId.matches("\\d+"))
                            {
                                mumpsIndices = new String[]{"TI","KONNEKTOR", konnektorId,"konnektorCertValidTo"};
                            }
                            else
                            {
                                mumpsIndices = new String[]{"TI","KONNEKTOR","konnektorCertValidTo"};
                            }
                            returnString = writeValueToGlobal(returnString,mumpsIndices);
                            if (returnString.startsWith("ERROR&&"))
                            {
                                successful = false;
                                result=returnString.split("ERROR&&")[1];
                                KIM.logger.log(Level.SEVERE, result);
                            }
                            // Datei des Konnektor-Zertifikats anlegen
                            try
                            {
                                // The id is the first argument here, unlike writeP12ForId. A null
                                // reply or an exception is only logged and appended to result.
                                returnString = KIM.evaConnector.executeCommand(KIM.uci, "W $$writeKonCertFile^TICURL1(\"" + konnektorId + "\",\"\",\"1\")");
                                if (returnString == null)
                                {
                                    returnString = "Die Datei des Konnektor-Zertifikats konnte nicht angelegt werden.";
                                    KIM.logger.log(Level.WARNING, returnString);
                                    result += " " + returnString;
                                }
                                else if (!returnString.startsWith("0"))
                                {
                                    KIM.logger.log(Level.WARNING, returnString);
                                    result += " " + returnString;
                                }
                            }
                            catch (MumpsExecuteException | RemoteException ex)
                            {
                                returnString = "Die Datei des Konnektor-Zertifikats konnte nicht angelegt werden.";
                                KIM.logger.log(Level.WARNING, returnString);
                                result += " " + returnString;
                            }
                            dispose();
                        }
                    }
                }
            }
        }

        private class ChooseAction extends AbstractAction
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String description;
                if (certificateType == 0)
                {
                    description = "Datei mit Clientsystem-Zertifikat wählen (eva.p12)";
                }
                else
                {
                    description = "Datei mit Konnektor-Zertifikat wählen (konnektor.cer)";
                }
                // A cancelled chooser may set certFilePath to null or empty, but the field keeps
                // its previous text, and only the field is read on confirm.
                certFilePath = EVAFileChooserDialog.getInstance(KIM.evaClient).showDialog(description, "Auswählen", new File(certDirectoryName) , false, JFileChooser.FILES_ONLY);
                if (certFilePath != null && !certFilePath.isEmpty())
                {
                    filePathField.setText(certFilePath);
                }
            }
        }

    }

}
