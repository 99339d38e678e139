package de.dalredor.EVAClient.eastside.erezept;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.EvaJnaDialog;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.dialogs.PasswordDialog;
import de.dalredor.EVAClient.helpers.Arzteintrag;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ERezeptPanel extends JPanel implements PropertyChangeListener, ItemListener, FocusListener, ChangeListener {
    private final EVAClient evaClient;
    private EVAConnector connector;
    private String uci;
    private final Logger logger;
    private float skalierung;
    private String bsnr;
    private Map<String, List<Betriebsstaette>> bsnrMap;

    /**
     * One Betriebsstaette per site number, holding its doctors and whether it is shown. Only
     * displayed can change after construction.
     */
    private class Betriebsstaette {
        private int index;
        private String name;
        private String bsnr;
        private List<Arzteintrag> arzteintraege;
        private boolean displayed;

        public Betriebsstaette(int index, String name, String bsnr, List<Arzteintrag> arzteintraege,
                               boolean displayed) {
            this.index = index;
            this.name = name;
            this.bsnr = bsnr;
            this.arzteintraege = arzteintraege;
            this.displayed = displayed;
        }

        public int getIndex() {
            return (index);
        }

        public String getName() {
            return (name);
        }

        public String getBsnr() {
            return (bsnr);
        }

        public List<Arzteintrag> getArzteintraege() {
            return (arzteintraege);
        }

        public boolean isDisplayed() {
            return (displayed);
        }

        public void setDisplayed(boolean displayed) {
            this.displayed = displayed;
        }

        /**
         * Renders as "bsnr name", the same text the settings checkboxes use.
         */
        @Override
        public String toString() {
            return (bsnr + " " + name);
        }
    }

    /**
     * Dialog for client-wide eRezept settings. Boolean settings are stored as "X" for on; any
     * other value, including absent, means off.
     */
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
        /**
         * Each checkbox here mirrors one settings key read in showComponents.
         */
        private JCheckBox chbEnableDiGA;
        private JCheckBox chbWorkflow169;
        private JCheckBox chbSendKimInBackground;

        /**
         * Kept as a field, not a local variable, because it holds the stored openssl choice beyond
         * showComponents. It is "" when unset.
         */
        private String openssl;

        /**
         * Builds every control from the current settings and shows the dialog. Each call creates
         * new components.
         */
        public void showComponents() {
            // Settings are reread from the connector each time the dialog is built, so it always
            // starts from the stored state rather than from earlier unsaved edits.
            Map<String, String> mapSettings = readGlobalSettings(connector, uci, logger);
            // Each missing key is replaced by "" so the later "X".equals checks read an absent
            // flag as unchecked instead of failing on null.
            String signInBackground = mapSettings.get("signInBackground");
            if (signInBackground == null) signInBackground = "";
            String sendInBackground = mapSettings.get("sendInBackground");
            if (sendInBackground == null) sendInBackground = "";
            String createInBackground = mapSettings.get("createInBackground");
            if (createInBackground == null) createInBackground = "";
            String sendInBackgroundTerminal = mapSettings.get("sendInBackgroundTerminal");
            if (sendInBackgroundTerminal == null) sendInBackgroundTerminal = "";
            String deleteInBackground = mapSettings.get("deleteInBackground");
            if (deleteInBackground == null) deleteInBackground = "";
            String storeQC = mapSettings.get("storeQC");
            if (storeQC == null) storeQC = "";
            String nurMitEinlesetag = mapSettings.get("nurMitEinlesetag");
            if (nurMitEinlesetag == null) nurMitEinlesetag = "";
            String formDefault = mapSettings.get("formDefault");
            // The fallback text must match an item added to cmbFormDefault below exactly. A stored
            // value that matches no item leaves the combo on its first entry, because a
            // non-editable JComboBox ignores setSelectedItem for unknown objects.
            if (formDefault == null) formDefault = "Senden";
            String qrDefault = mapSettings.get("qrDefault");
            // The same exact-match rule applies to cmbQrDefault: an unknown stored value leaves
            // "ohne QR-Code-Druck" selected.
            if (qrDefault == null) qrDefault = "ohne QR-Code-Druck";
            String erpPrp = mapSettings.get("enablePRP");
            if (erpPrp == null) erpPrp = "";
            String erpRpg = mapSettings.get("enableRPG");
            if (erpRpg == null) erpRpg = "";
            String useKonnektorDNS = mapSettings.get("useKonnektorDNS");
            if (useKonnektorDNS == null) useKonnektorDNS = "";
            openssl = mapSettings.get("openssl");
            if (openssl == null) openssl = "";
            String zuweisungKIM = mapSettings.get("zuweisungKIM");
            if (zuweisungKIM == null) zuweisungKIM = "";
            String enableDiGA = mapSettings.get("enableDiGA");
            if (enableDiGA == null) enableDiGA = "";
            String workflow169 = mapSettings.get("workflow169");
            if (workflow169 == null) workflow169 = "";
            String sendKimInBackground = mapSettings.get("sendKimInBackground");
            if (sendKimInBackground == null) sendKimInBackground = "";

            chbCreateInBackground = new JCheckBox("Erstellen im Hintergrund bei Auswahl \"Stapel\"");
            chbCreateInBackground.setSelected("X".equals(createInBackground));
            chbSignInBackground = new JCheckBox("Signatur im Hintergrund");
            chbSignInBackground.setSelected("X".equals(signInBackground));
            chbSendInBackground = new JCheckBox("Senden im Hintergrund bei Auswahl in der rechten Seitenleiste");
            chbSendInBackground.setSelected("X".equals(sendInBackground));
            chbSendInBackgroundTerminal = new JCheckBox("Senden im Hintergrund bei Auswahl im Formular");
            chbSendInBackgroundTerminal.setSelected("X".equals(sendInBackgroundTerminal));
            chbDeleteInBackground = new JCheckBox("Löschen im Hintergrund");
            chbDeleteInBackground.setSelected("X".equals(deleteInBackground));
            chbNurMitEinlesetag = new JCheckBox("Senden nur ermöglichen, wenn " + "die Versichertenkarte im Quartal eingelesen wurde");
            chbNurMitEinlesetag.setSelected("X".equals(nurMitEinlesetag));
            chbStoreQC = new JCheckBox("nach Versenden automatisch QC-Code ablegen");
            chbStoreQC.setSelected("X".equals(storeQC));
            JLabel lblFormDefault = new JLabel("Vorgeschlagene Auswahl im Formular:");
            cmbFormDefault = new JComboBox();
            cmbFormDefault.addItem("Senden");
            cmbFormDefault.addItem("Stapel");
            cmbFormDefault.addItem("Drucken");
            cmbFormDefault.addItem("Senden bei Autoren, sonst Stapel");
            cmbFormDefault.setSelectedItem(formDefault);
            JLabel lblQrDefault = new JLabel("Vorgeschlagene Auswahl zum QR-Code:");
            cmbQrDefault = new JComboBox();
            cmbQrDefault.addItem("ohne QR-Code-Druck");
            cmbQrDefault.addItem("mit QR-Code-Druck");
            cmbQrDefault.addItem("patientenspezifisch");
            cmbQrDefault.setSelectedItem(qrDefault);
            JLabel lblEnableErp = new JLabel("eRezept zusätzlich aktivieren für:");
            chbPrp = new JCheckBox("Formular PRP");
            chbPrp.setSelected("X".equals(erpPrp));
            chbRpg = new JCheckBox("Formular RPG");
            chbRpg.setSelected("X".equals(erpRpg));
            chbZuweisungKIM = new JCheckBox("Zuweisung per KIM aktivieren");
            chbZuweisungKIM.setSelected("X".equals(zuweisungKIM));
            chbZuweisungKIM.addActionListener(e -> {
                if (chbZuweisungKIM.isSelected()) {
                    String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "eRezept",
                            "Einstellungen", "<html>Bitte beachten Sie, dass die direkte Zuweisung eines Rezepts per KIM im allgemeinen Fall<br>" +
                            "rechtlich problematisch sein kann.<br>" +
                            "Bei der Auswahl 'Zuweisung per KIM' wird nach dem Versenden des eRezepts eine KIM-Mail gesendet,<br>" +
                            "die die Daten für den Zugriff auf das eRezept enthält.<br>" +
                            "Der Patient hat über eine eRezept-App weiter Zugriff auf das eRezept.<br>" +
                            "Bitte informieren Sie sich über die rechtliche Lage, bevor Sie die Zuweisung per KIM einsetzen.<br>" +
                            "Wollen Sie die Zuweisung per KIM jetzt aktivieren?<html>", "1", false, null);
                    // Only an answer of "2" keeps the box checked. Any other answer, including
                    // null from a closed dialog, unchecks it again. Unchecking never asks.
                    if (!"2".equals(answer)) chbZuweisungKIM.setSelected(false);
                    else chbZuweisungKIM.setSelected(true);
                }
            });
            chbEnableDiGA = new JCheckBox("digitale Gesundheitsanwendungen (eVDGA)");
            chbEnableDiGA.setSelected("X".equals(enableDiGA));
            chbWorkflow169 = new JCheckBox("Workflow 169 aktivieren");
            chbWorkflow169.setSelected("X".equals(workflow169));
            chbWorkflow169.addActionListener(e -> {
                if (chbWorkflow169.isSelected()) {
                    String answer = EvaJnaDialog.getInstance(evaClient).showDialog(null, null, "eRezept", "Einstellungen",
                            "<html>Bitte beachten Sie, dass die Verwendung des Workflow 169 im allgemeinen Fall<br>" +
                                    "rechtlich problematisch sein kann.<br>" +
                                    "Bei der Auswahl 'Workflow 169' wird nach dem Versenden des eRezepts eine KIM-Mail gesendet,<br>" +
                                    "die die Daten für den Zugriff auf das eRezept enthält.<br>" +
                                    "Im Unterschied zur Einstellung 'Zuweisung KIM' hat der Patient bei Workflow 169 keinen Zugriff<br>" +
                                    "auf das eRezept.<br>" +
                                    "Bitte informieren Sie sich über die rechtliche Lage, bevor Sie diese Einstellung einsetzen.<br>" +
                                    "Wollen Sie den Workflow 169 jetzt aktivieren?<html>", "1", false, null);
                    // The same rule as for chbZuweisungKIM applies: only "2" confirms activation.
                    if (!"2".equals(answer)) chbWorkflow169.setSelected(false);
                    else chbWorkflow169.setSelected(true);
                }
            });
            chbSendKimInBackground = new JCheckBox("KIM-Zuweisungsnachrichten im Hintergrund senden");
            chbSendKimInBackground.setSelected("X".equals(sendKimInBackground));

            JLabel lblBetriebsstaetten = new JLabel("Verwendete Betriebsstätten:");
            JPanel betriebsstaettenPanel = new JPanel(new MigLayout());
            // Sites are looked up by uci. The checkbox at index i is built from the list element
            // at index i, so the array and the list must keep the same order for the choices to
            // map back to the right Betriebsstaette.
            List<Betriebsstaette> betriebsstaetten = bsnrMap.get(uci);
            if (betriebsstaetten != null) {
                int numberOfBSNR = betriebsstaetten.size();
                bsnrCheckBoxes = new JCheckBox[numberOfBSNR];
                int i = 0;
                for (Betriebsstaette betriebsstaette : betriebsstaetten) {
                    bsnrCheckBoxes[i] = new JCheckBox(betriebsstaette.getBsnr() + " " + betriebsstaette.getName());
                    bsnrCheckBoxes[i].setSelected(betriebsstaette.isDisplayed());
                    betriebsstaettenPanel.add(bsnrCheckBoxes[i], "wrap");
                    i++;
                }
            } else {
                // With no sites for this uci, an empty array is used instead of null so code
                // reading bsnrCheckBoxes can loop without a null check.
                bsnrCheckBoxes = new JCheckBox[0];
            }

            JLabel lblTechnical = new JLabel("Technische Einstellungen:");
            chbUseKonnektorDNS = new JCheckBox("Konnektor als DNS-Server benutzen");
            chbUseKonnektorDNS.setSelected("X".equals(useKonnektorDNS));
            // This stays read-only until the "Bearbeiten" password check succeeds.
            chbUseKonnektorDNS.setEnabled(false);
            JLabel lblOpenssl = new JLabel("Verwendete openssl-Version:");
            cmbOpenssl = new JComboBox();
            lblOpenssl.setLabelFor(cmbOpenssl);
            cmbOpenssl.addItem("system");
            cmbOpenssl.addItem("static");
            // openssl was already set to "" if missing, so an empty value keeps "system", the
            // first item, selected.
            if (openssl != null && !openssl.isEmpty()) cmbOpenssl.setSelectedItem(openssl);
            cmbOpenssl.setEnabled(false);
            JButton btnEdit = new JButton("Bearbeiten");
            btnEdit.addActionListener(e -> {
                // The expected password is today's day value from the MUMPS horolog date, written
                // as a decimal string. It therefore changes every day and must be typed without
                // leading zeros.
                int day = MumpsHelper.getHorologDay(MumpsHelper.getHorolog(new GregorianCalendar()));
                char[] password = String.valueOf(day).toCharArray();
                if (!PasswordDialog.getInstance(evaClient).showDialog(null, null, password,
                    "eRezept", "Sonderfunktionen", "Bitte geben Sie das Passwort ein, " +
                        "um die Sonderfunktionen freizuschalten.")) {
                    // When the entry is rejected, the expected value is overwritten and the
                    // technical controls stay disabled.
                    day = 0;
                    Arrays.fill(password, '0');
                } else {
                    // These are the only places where the two technical controls become editable.
                    // They start disabled on every showComponents call.
                    chbUseKonnektorDNS.setEnabled(true);
                    cmbOpenssl.setEnabled(true);
                }
            });
            JButton discoveryButton = new JButton("DiscoveryDocument herunterladen");
            discoveryButton.addActionListener(e -> {
                InputDialog inputDialog = new InputDialog(evaClient);
                // A null or empty workplace means the input was cancelled or left blank, and
                // nothing is sent.
                String workplace = inputDialog.showDialog(evaClient.getMainFrame(), null,
                    0, "eRezept", "DiscoveryDocument herunterladen", "Bitte die Nummer " +
                        "eines Arbeitsplatzes eingeben, der für die TI konfiguriert ist");
                if (workplace != null && !workplace.isEmpty()) {
                    // quotes are doubled so the input stays inside the MUMPS string literal
                    String cmd = "W $$callGetDiscovery^FORPAUT(\"" + workplace.replace("\"", "\"\"") + "\")";
                    String description = "Test: Abruf des DiscoveryDocument";
                    String progressDialogDescription = "Das DiscoveryDocument wird abgerufen";
                    // The MUMPS call's written output is returned as result and shown unchanged in
                    // an OK dialog.
                    String result = executeWithSwingWorker(cmd, description, progressDialogDescription);
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", description, result);
                }
            });
            JButton authenticateButton = new JButton("Authentisierung testen");
            authenticateButton.addActionListener(e -> {
                InputDialog inputDialog = new InputDialog(evaClient);
                String workplace = inputDialog.showDialog(evaClient.getMainFrame(), null,
                    0, "eRezept", "Authentisierung testen", "Bitte die Nummer " +
                        "eines Arbeitsplatzes eingeben, der für die TI konfiguriert ist");
                if (workplace != null && !workplace.isEmpty()) {
                    // quotes are doubled so the input stays inside the MUMPS string literal
                    String cmd = "W $$callAuthenticate^FORPAUT(\"" + bsnr + "\",\"" + workplace.replace("\"", "\"\"") + "\")";
                    String description = "Test: Authentisierung am IDP";
                    String progressDialogDescription = "Die Authentisierung am IDP wird durchgeführt";
                    String result = executeWithSwingWorker(cmd, description, progressDialogDescription);
                    EvaOkDialog.getInstance(evaClient).showDialog(null, null,
                        1, "eRezept", description, result);
                }
            });
            JScrollPane scrollBetriebsstaetten = new JScrollPane(betriebsstaettenPanel);
            // The maximum size scales with skalierung. For example, 1.5 gives 900 x 225 pixels, so
            // a long site list scrolls instead of stretching the dialog.
            scrollBetriebsstaetten.setMaximumSize(new Dimension((int) (600f * skalierung), (int) (150f * skalierung)));
            // Without this, each mouse wheel step would move the list by only a pixel or so.
            scrollBetriebsstaetten.getVerticalScrollBar().setUnitIncrement(16);

            JPanel formPanel = new JPanel(new MigLayout());
            formPanel.add(chbCreateInBackground, "span, grow, wrap");
            formPanel.add(chbSignInBackground, "span, grow, wrap");
            formPanel.add(chbSendInBackground, "span, grow, wrap");
            formPanel.add(chbSendInBackgroundTerminal, "span, grow, wrap");
            formPanel.add(chbDeleteInBackground, "span, grow, wrap");
            formPanel.add(chbStoreQC, "span, grow, wrap");
            formPanel.add(chbNurMitEinlesetag, "span, grow, wrap");
            formPanel.add(lblFormDefault);
            formPanel.add(cmbFormDefault, "span, grow, wrap");
            formPanel.add(lblQrDefault);
            formPanel.add(cmbQrDefault, "span, grow, wrap");
            formPanel.add(lblEnableErp, "wrap");
            formPanel.add(chbPrp);
            formPanel.add(chbRpg, "wrap");
            formPanel.add(chbEnableDiGA, "wrap");
            formPanel.add(chbZuweisungKIM, "wrap");
            formPanel.add(chbWorkflow169, "wrap");
            formPanel.add(chbSendKimInBackground, "wrap");
            formPanel.add(lblBetriebsstaetten, "wrap");
            formPanel.add(scrollBetriebsstaetten, "span, grow, wrap");
            formPanel.add(lblTechnical, "wrap");
            formPanel.add(chbUseKonnektorDNS, "wrap");
            formPanel.add(lblOpenssl);
            formPanel.add(cmbOpenssl, "wrap");
            formPanel.add(btnEdit, "wrap");
            formPanel.add(discoveryButton, "wrap");
            formPanel.add(authenticateButton);

            Action cancelAction = new CancelAction();
            JButton cancelButton = new JButton(cancelAction);
            // Enter is bound on each button separately while it has focus, so Enter fires the
            // focused button's own action rather than a shared default button.
            cancelButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            cancelButton.getActionMap().put("ENTER", cancelAction);
            Action saveAction = new SaveAction();
            JButton saveButton = new JButton(saveAction);
            saveButton.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
            saveButton.getActionMap().put("ENTER", saveAction);
            rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            // Escape is bound at window level so it closes the dialog from any focused field, the
            // same as the close button.
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
            rootPane.getActionMap().put("ESC", cancelAction);
            ButtonPanel buttonPanel = new ButtonPanel();
            buttonPanel.setAlignment(4);
            buttonPanel.setSizeConstraint(1);
            buttonPanel.add(saveButton, "AFFIRMATIVE");
            buttonPanel.add(cancelButton, "CANCEL");
            Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5));
            buttonPanel.setBorder(border);

            add(formPanel, BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);

            // pack must run before the minimum size is taken, so the packed size becomes the lower
            // bound and the dialog cannot be shrunk below its layout.
            pack();
            // The dialog is centred on the main frame, not on this panel.
            setLocationRelativeTo(evaClient.getMainFrame());
            setMinimumSize(new Dimension(getWidth(), getHeight()));
            setVisible(true);
        }

        /**
         * Closes without writing anything back. Unsaved changes to the checkboxes and combos are
         * lost.
         */
        private class CancelAction extends AbstractAction {
            private final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

            public CancelAction() {
                putValue(NAME, "Schließen");
                putValue(MNEMONIC_KEY, KeyEvent.VK_C);
                putValue(SHORT_DESCRIPTION, "Dialog schließen");
                putValue(SMALL_ICON, icon);
                putValue(LARGE_ICON_KEY, icon);
            }

            public void actionPerformed(ActionEvent e) {
                // dispose releases the dialog. showComponents must run again to rebuild it.
                dispose();
            }
        }
    }
}
