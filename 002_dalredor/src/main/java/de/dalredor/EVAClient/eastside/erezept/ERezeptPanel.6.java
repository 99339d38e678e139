package de.dalredor.EVAClient.eastside.erezept;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.MultiInputDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ERezeptPanel extends JPanel implements PropertyChangeListener, ItemListener, FocusListener, ChangeListener {
    private static final Icon icon = Icons.getImageIcon("16", "medical", "Prescription");

    private final EVAClient evaClient;
    private EVAConnector connector;
    private String uci;

    private final Logger logger;
    private SettingsDialog settingsDialog;

    private class ExtendedPropertiesDialog extends JDialog {
        private ERezept eRezept;

        public ExtendedPropertiesDialog(ERezept eRezept) {
            super(evaClient.getMainFrame(), "Eigenschaften", true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            this.eRezept = eRezept;
        }

        public void showComponents() {
            long dbIndex = eRezept.getDbIndex();
            String type = eRezept.getType();
            String rezeptId = eRezept.geteRezeptId();
            String accessCode = eRezept.getAccessCode();

            JLabel lblDbIndex = new JLabel("Datenbank-ID:");
            JTextField txfDbIndex = new JTextField(30);
            txfDbIndex.setText(String.valueOf(dbIndex));
            txfDbIndex.setEditable(false);

            JLabel lblRezeptId = new JLabel("E-Rezept-ID:");
            JTextField txfRezeptId = new JTextField(40);
            txfRezeptId.setText(rezeptId);
            txfRezeptId.setEditable(false);

            JLabel lblAccessCode = new JLabel("Access Code:");
            JTextField txfAccessCode = new JTextField(40);
            txfAccessCode.setText(accessCode);
            txfAccessCode.setEditable(false);

            JLabel lblXml = new JLabel("xml-Datei:");
            JTextArea textAreaXml = new JTextArea(15, 100);

            Calendar signed = eRezept.getSigned();
            String filetype;
            if (signed != null) {
                filetype = "SIG";
            } else {
                filetype = "XML";
            }
            String cmd = "W $$getFile^FORPROU1(\"" + type + "\",\"" + dbIndex + "\",\"" + filetype + "\")";
            try {
                String fileContent = connector.executeCommand(uci, cmd);
                if (fileContent.startsWith("0>>>>")) {
                    fileContent = fileContent.substring(5);
                }
                textAreaXml.setText(fileContent);

            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.WARNING, ex.getMessage());
                textAreaXml.setText(ex.getMessage());
            }
            textAreaXml.setEditable(false);

            JLabel lblResponse = new JLabel("Antwort des eRezept-Servers:");
            JTextArea textAreaResponse = new JTextArea(15, 100);

            filetype = "RESP";
            cmd = "W $$getFile^FORPROU1(\"" + type + "\",\"" + dbIndex + "\",\"" + filetype + "\")";
            try {
                String fileContent = connector.executeCommand(uci, cmd);
                if (fileContent.startsWith("0>>>>")) {
                    fileContent = fileContent.substring(5);
                } else {
                    fileContent = "Keine Antwort vom eRezept-Server vorhanden oder Fehler beim Oeffnen der Antwort: " + fileContent;
                }
                textAreaResponse.setText(fileContent);

            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.WARNING, ex.getMessage());
                textAreaResponse.setText(ex.getMessage());
            }
            textAreaResponse.setEditable(false);

            JScrollPane scrollXml = new JScrollPane(textAreaXml);
            JScrollPane scrollResponse = new JScrollPane(textAreaResponse);

            CancelAction cancelAction = new CancelAction();
            JButton cancelButton = new JButton(cancelAction);
            JPanel formPanel = new JPanel(new MigLayout());

            formPanel.add(lblDbIndex);
            formPanel.add(txfDbIndex, "wrap");
            formPanel.add(lblRezeptId);
            formPanel.add(txfRezeptId, "wrap");
            formPanel.add(lblAccessCode);
            formPanel.add(txfAccessCode, "wrap");
            formPanel.add(lblXml, "wrap");
            formPanel.add(scrollXml, "span, grow, wrap");
            formPanel.add(lblResponse, "wrap");
            formPanel.add(scrollResponse, "span, grow, wrap");

            getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                    put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
            getRootPane().getActionMap().
                    put("ESC", cancelAction);

            ButtonPanel buttonPanel = new ButtonPanel();
            buttonPanel.setAlignment(4);
            buttonPanel.setSizeConstraint(1);
            buttonPanel.add(cancelButton, "CANCEL");

            Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5));
            buttonPanel.setBorder(border);

            add(formPanel, BorderLayout.NORTH);
            add(buttonPanel, BorderLayout.SOUTH);

            pack();
            setLocationRelativeTo(evaClient.getMainFrame());
            setMinimumSize(new Dimension(this.getWidth(), this.getHeight()));
            setVisible(true);
        }

        private class CancelAction extends AbstractAction {
            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

            public CancelAction() {
                putValue(NAME, "Schlie\u00dfen");
                putValue(MNEMONIC_KEY, KeyEvent.VK_C);
                putValue(SHORT_DESCRIPTION, "Dialog schlie\u00dfen");
                putValue(SMALL_ICON, icon);
                putValue(Action.LARGE_ICON_KEY, icon);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }
    }

    public boolean hasValidCreationData(ERezept eRezept, Calendar earliestCreationDate) {
        String savedFlowType = eRezept.getFlowType();
        Calendar createdCalendar = eRezept.getCreated();
        return (savedFlowType != null && createdCalendar != null && !createdCalendar.before(earliestCreationDate));
    }


    private class EditGlobalSettingsAction extends AbstractAction {
        public EditGlobalSettingsAction() {
            putValue(SHORT_DESCRIPTION, "Allgemeine Einstellungen zum eRezept");
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "configure"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "configure"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            List<char[]> passwordList = new ArrayList<>();
            try {
                Globals passwordGlobals = connector.getGlobals(uci, "KZ", 3, new String[]{"ERPPRM"});
                for (Map.Entry<String, GlobalMap> entry : passwordGlobals.getGlobalMap().getGlobalMap().entrySet()) {
                    String key = entry.getKey();
                    passwordList.add(key.toCharArray());
                }

                // daily password: digits of the horolog day in reverse order
                int day = MumpsHelper.getHorologDay(MumpsHelper.getHorolog(new GregorianCalendar()));
                char[] dayArray = String.valueOf(day).toCharArray();
                char[] dailyPassword = new char[dayArray.length];
                for (int i = 0; i < dayArray.length; i++) {
                    dailyPassword[i] = dayArray[dayArray.length - i - 1];
                }
                passwordList.add(dailyPassword);

                if (passwordList.size() > 1) {
                    String input = MultiInputDialog.getInstance(evaClient)
                                                   .showDialog(evaClient.getMainFrame(),
                                                               null,
                                                               "eRezept",
                                                               "Allgemeine Einstellungen",
                                                               "Bitte Passwort f\u00fcr eRezept-Einstellungen eingeben", "N='Passwort',T='P'");

                    boolean accepted = false;
                    char[] inputArray = input.toCharArray();
                    for (char[] array : passwordList) {
                        if (Arrays.equals(array, inputArray)) {
                            accepted = true;
                        }
                    }
                    if (!accepted) {
                        EvaOkDialog.getInstance(evaClient)
                                   .showDialog(evaClient.getMainFrame(),
                                               null,
                                               JOptionPane.ERROR_MESSAGE,
                                               "eRezept",
                                               "Allgemeine Einstellungen",
                                               "Kein Zugriff!");
                        return;
                    }
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                logger.log(Level.WARNING, "Fehler beim Lesen aus der Datenbank");
                return;
            }
            GlobalSettingsDialog settingsDialog = new GlobalSettingsDialog();
            settingsDialog.showComponents();
        }
    }

    private class GlobalSettingsDialog extends JDialog {
        private JCheckBox chbCreateInBackground;
        private JCheckBox chbSignInBackground;
        private JCheckBox chbSendInBackground;
        private JCheckBox chbSendInBackgroundTerminal;
        private JCheckBox chbDeleteInBackground;
        private JCheckBox chbNurMitEinlesetag;
        private JCheckBox chbStoreQC;
        private JComboBox cmbFormDefault;
        private JComboBox cmbQrDefault;
        private JCheckBox chbPrp;
        private JCheckBox chbRpg;
        private JCheckBox chbUseKonnektorDNS;
        private JCheckBox[] bsnrCheckBoxes;
        private JComboBox cmbOpenssl;
        private JCheckBox chbZuweisungKIM;
        private JCheckBox chbEnableDiGA;
        private JCheckBox chbWorkflow169;
        private JCheckBox chbSendKimInBackground;
        private String openssl;

        public GlobalSettingsDialog() {
            super(evaClient.getMainFrame(), "Allgemeine Einstellungen zum eRezept",true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
       }

    }

}
