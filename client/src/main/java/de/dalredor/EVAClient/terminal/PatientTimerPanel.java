/*
 * Shows a running treatment-time stopwatch for the current patient in a small bevelled bar, with
 * buttons to stop it, restart it, file the elapsed time into a text group, and choose that text
 * group. The start instant is kept per session in the MUMPS global ^P(randomID,"ZEIT"): onOff
 * reads it or creates it, the restart button overwrites it and the stop button blanks it, so
 * showing the panel again for the same session resumes the stored count. A one-second Swing timer
 * takes server time minus that start and hides the panel when no duration can be computed. The
 * chosen text group lives in ^PRM("ZEIT","TG") and is mirrored in the textgruppe field.
 */
package de.dalredor.EVAClient.terminal;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.UnitFormatter;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class PatientTimerPanel extends JPanel {
    private final EVAClient evaClient;
    private final Logger logger;
    private Timer patientTimer;
    /**
     * Start of the measured interval in epoch milliseconds: server time when the connector is
     * reachable, otherwise the local clock.
     */
    private volatile long patientTimerStartTime;
    /**
     * Elapsed seconds as of the last timer tick; -1 means no value could be computed, which the
     * tick turns into hiding the panel. The filing button reads this field, so it uses the last
     * tick's value.
     */
    private volatile long patientTimerDuration; //in seconds

    /**
     * The panel stays hidden after construction until onOff(true) is called.
     */
    public PatientTimerPanel(EVAClient evaClient) {
        super();
        this.evaClient = evaClient;
        this.logger = evaClient.getLogger();
        initComponents();
    }

    /**
     * On start, the local clock serves as a fallback start. With a connection and a non-empty
     * random ID, it then loads the text group for the tooltip and the stored start stamp, creating
     * that stamp from server time when absent. Any failure, including a non-numeric stored stamp,
     * is logged and leaves the local-clock start in place.
     */
    public void onOff(boolean on) {
        if (on) {
            // Start and stop are both reset to now, and the duration reads -1 until the first tick
            // computes it.
            patientTimerStartTime = patientTimerStopTime = System.currentTimeMillis();
            patientTimerDuration = -1;
            if (evaClient.getEVAConnector() != null && evaClient.getEVAConnector().getEVADirect() != null && !evaClient.getEvaRandomID().isEmpty()) {
                try {
                    // The command writes the configured group name only when ^PRM("ZEIT","TG") is
                    // non-empty and ^PRM("TG",name) exists, so an empty result means there is no
                    // usable group.
                    String cmd = "N TG S TG=$G(^PRM(\"ZEIT\",\"TG\")) I TG'=\"\",$D(^PRM(\"TG\",TG)) W TG";
                    textgruppe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
                    patientTimerTGablageButton.setToolTipText("<html>Beenden und Ablage der Behandlungszeit in die Textgruppe <b>"
                            + (textgruppe.isBlank() ? "(nicht definiert)" : textgruppe) + "</b></html>");
                    // Reads the stored start stamp for this session; $G yields an empty string
                    // when none exists.
                    String cmd1 = "W $G(^P(\"" + evaClient.getEvaRandomID() + "\",\"ZEIT\"))";
                    String timestamp = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd1);
                    // With no stored stamp, server time is taken and stored, so later onOff calls
                    // for the same random ID resume from this instant rather than starting over.
                    if (timestamp.isEmpty()) {
                        timestamp = String.valueOf(evaClient.getEVAConnector().getServerTime().getTime());
                        String cmd2 = "S ^P(\"" + evaClient.getEvaRandomID() + "\",\"ZEIT\")=" + timestamp;
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd2);
                    }
                    // parseLong throws on a non-numeric stamp; that is caught below, and the start
                    // stays at the local clock.
                    patientTimerStartTime = Long.parseLong(timestamp);
                } catch (NumberFormatException | RemoteException | MumpsExecuteException ex) {
                    logger.log(Level.WARNING, "", ex);
                }
            }
            // Shows zero at once; because the timer's initial delay is 0, restart makes the first
            // real tick fire right away.
            patientTimerLabel.setText(UnitFormatter.getTimeString(0, false));
            patientTimer.restart();
        } else {
            if (patientTimer.isRunning()) patientTimer.stop();
        }
        PatientTimerPanel.this.setVisible(on);
    }

    /**
     * Stop instant in epoch milliseconds, -1 until the first stop; it is used only in the text of
     * the filed entry.
     */
    private volatile long patientTimerStopTime = -1;
    private JLabel patientTimerLabel;
    private JButton patientTimerStopButton;
    private JButton patientTimerRestartButton;
    private JButton patientTimerTGablageButton;
    private JButton patientTimerSettingsButton;
    /**
     * Mirror of ^PRM("ZEIT","TG"); blank means there is no filing target.
     */
    private String textgruppe = "";
    /**
     * Builds the buttons, the layout and the timer. The filing tooltip is built while textgruppe
     * is still empty, so it reads "(nicht definiert)" until onOff or the settings dialog updates
     * it.
     */
    private void initComponents() {
        // Placeholder start until onOff sets the real one.
        patientTimerStartTime = System.currentTimeMillis();
        patientTimerLabel = new JLabel();
        patientTimerLabel.setToolTipText("Behandlungszeit");
        // Stop hides the panel, halts the timer and records the stop time (server time when
        // reachable, else the local clock). It then blanks the stored stamp so the next onOff
        // starts a fresh count, and returns focus to the main frame.
        patientTimerStopButton = new JButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PatientTimerPanel.this.setVisible(false);
                patientTimer.stop();
                PatientTimerPanel.this.patientTimerStopTime = System.currentTimeMillis();
                if (evaClient.getEVAConnector() != null && evaClient.getEVAConnector().getEVADirect() != null && !evaClient.getEvaRandomID().isEmpty()) {
                    try {
                        PatientTimerPanel.this.patientTimerStopTime = evaClient.getEVAConnector().getServerTime().getTime();
                        // An empty stamp makes $G return "" in onOff, which triggers a new stamp
                        // there.
                        String cmd = "S ^P(\"" + evaClient.getEvaRandomID() + "\",\"ZEIT\")=\"\"";
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
                    } catch (RemoteException | MumpsExecuteException ex) {
                        logger.log(Level.WARNING, "", ex);
                    }
                }
                evaClient.getMainFrame().requestFocusInWindow();
            }
        });
        patientTimerStopButton.setIcon(Icons.getSmallImageIcon("actions", "process-stop"));
        patientTimerStopButton.setBorder(null);
        patientTimerStopButton.setToolTipText("Behandlungszeit beenden");

        // Restart moves the start to now and persists it, so both the running timer and later
        // onOff calls count from it. The timer is not touched, so the next tick shows about zero.
        patientTimerRestartButton = new JButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                patientTimerStartTime = System.currentTimeMillis();
                if (evaClient.getEVAConnector() != null && evaClient.getEVAConnector().getEVADirect() != null && !evaClient.getEvaRandomID().isEmpty()) {
                    try {
                        patientTimerStartTime = evaClient.getEVAConnector().getServerTime().getTime();
                        String cmd = "S ^P(\"" + evaClient.getEvaRandomID() + "\",\"ZEIT\")=" + patientTimerStartTime;
                        evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
                    } catch (RemoteException | MumpsExecuteException ex) {
                        logger.log(Level.WARNING, "", ex);
                    }
                }
            }
        });
        patientTimerRestartButton.setIcon(Icons.getSmallImageIcon("actions", "view-refresh"));
        patientTimerRestartButton.setBorder(null);
        patientTimerRestartButton.setToolTipText("Behandlungszeit zurücksetzen");

        // doClick runs the stop action synchronously first, so the stop time is set and the timer
        // halted before the entry text is built. Filing also requires a positive patient ID.
        patientTimerTGablageButton = new JButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                patientTimerStopButton.doClick();
                if (evaClient.getEVAConnector() != null && evaClient.getEVAConnector().getEVADirect() != null && !evaClient.getEvaRandomID().isEmpty()
                        && evaClient.getPatientID() > 0) {
                    try {
                        // Re-reads the group instead of trusting the field, so a group missing
                        // from ^PRM("TG") gives a blank result and nothing is filed.
                        String cmd = "N TG S TG=$G(^PRM(\"ZEIT\",\"TG\")) I TG'=\"\",$D(^PRM(\"TG\",TG)) W TG";
                        textgruppe = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
                        if (!textgruppe.isBlank()) {
                            // The entry is dated by the local clock. Its text combines the last
                            // tick's duration, e.g. 3725 seconds formatted by UnitFormatter, with
                            // start and stop as HH:mm local times, e.g. 09:15 to 10:17.
                            evaClient.getEVAConnector().addTGEntry(evaClient.getUCI(), evaClient.getPatientID(), textgruppe, Calendar.getInstance().getTime(),
                                "Behandlungszeit: " + UnitFormatter.getTimeString(patientTimerDuration, true)
                                        + " von " + new SimpleDateFormat("HH:mm").format(new Date(patientTimerStartTime)) + " Uhr"
                                        + " bis " + new SimpleDateFormat("HH:mm").format(new Date(patientTimerStopTime)) + " Uhr",
                                    evaClient.getDokumentationsKuerzel());
                            // After filing, stores the random ID under
                            // ^XKO("K",EIO,"XKOPF_"+randomID) and then sends X to the terminal
                            // session.
                            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_"
                                    + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"");
                            evaClient.sendEVATerminalCode("X");
                        }
                    } catch (RemoteException | MumpsExecuteException ex) {
                        logger.log(Level.WARNING, "", ex);
                    }
                }
            }
        });
        patientTimerTGablageButton.setIcon(Icons.getSmallImageIcon("places", "folder-orange"));
        patientTimerTGablageButton.setBorder(null);
        patientTimerTGablageButton.setToolTipText("<html>Beenden und Ablage der Behandlungszeit in die Textgruppe <b>" +
                (textgruppe.isBlank() ? "(nicht definiert)" : textgruppe) + "</b></html>");

        // Builds a fresh modal dialog on each click, listing the text groups found under
        // ^PRM("TG"), and saves the chosen one.
        patientTimerSettingsButton = new JButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // TreeMap keeps the codes sorted, and the empty key, which sorts first, offers the
                // choice of not filing at all.
                Map<String, String> textgruppen = new TreeMap<>();
                textgruppen.put("", "(Keine Ablage in eine Textgruppe)");
                if (evaClient.getEVAConnector() != null && evaClient.getEVAConnector().getEVADirect() != null) {
                    try {
                        Globals globals;
                        // Each returned global contributes its first index as the group code and
                        // its value as the label; entries without an index are skipped. On
                        // failure, only the empty choice is listed.
                        globals = evaClient.getEVAConnector().getGlobals(evaClient.getUCI(), "PRM", 1, new String[]{"TG"});
                        for (Global glo : globals.getGlobals()) {
                            if (glo.getIndizes().length >= 1) textgruppen.put(glo.getIndizes()[0], glo.getValue());
                        }
                    } catch (RemoteException | MumpsExecuteException ex) {
                        logger.log(Level.WARNING, "", ex);
                    }
                }
                JComboBox<String> textgruppenComboBox = new JComboBox<>();
                for (String key : textgruppen.keySet()) {
                    textgruppenComboBox.addItem(key);
                }
                // The prototype fixes the combo width instead of letting it size to the longest
                // entry.
                textgruppenComboBox.setPrototypeDisplayValue("WWWWW WWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
                textgruppenComboBox.setMaximumRowCount(20);
                // On a non-editable combo, a value that is not in the list is ignored, leaving the
                // first item (the empty choice) selected.
                textgruppenComboBox.setSelectedItem(textgruppe);
                textgruppenComboBox.setRenderer(new CommonComboBoxRenderer() {
                    Font font = evaClient.getPlainMonospacedFont();

                    @Override
                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                                  boolean cellHasFocus) {
                        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus); //set the colors
                        if (value instanceof String key) {
                            setFont(font.deriveFont(getFont().getStyle(), getFont().getSize2D()));
                            // In a monospaced font, the code is padded to 7 characters and the
                            // name to 20 so the columns line up, e.g. "AB" becomes "AB" plus five
                            // spaces, followed by its name.
                            setText(String.format("%-7s%-20s", key, textgruppen.get(key)));
                            // Index -1 is the closed combo's own display, so alternating row
                            // colours apply only to unselected rows in the popup list.
                            if (index > -1 && !isSelected) setBackground(comboBoxRowColors[index % comboBoxRowColors.length]);
                        }
                        return this;
                    }
                });
                JLabel textgruppenLabel = new JLabel("Ablage der Behandlungszeit in die Textgruppe");
                textgruppenLabel.setDisplayedMnemonic(KeyEvent.VK_T);
                // Index 34 is the T of "Textgruppe", so Alt+T focuses the combo box.
                textgruppenLabel.setDisplayedMnemonicIndex(34);
                textgruppenLabel.setLabelFor(textgruppenComboBox);

                // Modal, so setVisible(true) below blocks until one of the close paths hides the
                // dialog.
                JDialog settingsDialog = new JDialog(evaClient.getMainFrame(), "Behandlungszeit Einstellungen", true);

                JButton okButton = new JButton(new AbstractActions.AbstractOkAction() {
                    {
                        putValue(SHORT_DESCRIPTION, "F9");
                    }

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Writes only when the selection differs from the current group, then
                        // updates the field and the tooltip. The dialog closes even if the write
                        // fails, and in that case the field is left unchanged.
                        if (evaClient.getEVAConnector() != null && evaClient.getEVAConnector().getEVADirect() != null) {
                            try {
                                if (textgruppenComboBox.getSelectedItem() instanceof String tg
                                        && !Objects.equals(tg, PatientTimerPanel.this.textgruppe)) {
                                    String cmd = "S ^PRM(\"ZEIT\",\"TG\")=\"" + tg + "\"";
                                    evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
                                    PatientTimerPanel.this.textgruppe = tg;
                                    patientTimerTGablageButton.setToolTipText("<html>Beenden und Ablage der Behandlungszeit in die Textgruppe <b>" +
                                            (PatientTimerPanel.this.textgruppe.isBlank() ? "(nicht definiert)" : PatientTimerPanel.this.textgruppe)
                                            + "</b></html>");
                                }
                            } catch (RemoteException | MumpsExecuteException ex) {
                                logger.log(Level.WARNING, "", ex);
                            }
                        }
                        settingsDialog.setVisible(false);
                    }
                });
                JButton cancelButton = new JButton(new AbstractActions.AbstractCancelAction() {
                    {
                        putValue(SHORT_DESCRIPTION, "ESC");
                    }

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        settingsDialog.setVisible(false);
                    }
                });

                // Scaled by the font factor, e.g. a factor of 1.5 gives 7 pixels, because the cast
                // truncates 7.5.
                int borderwidth = (int) (5 * evaClient.getFontSizeFactor());
                JPanel buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
                buttonPanel.add(new JSeparator(), "span,growx,wrap,gapbottom " + borderwidth);
                buttonPanel.add(okButton, "sg,gap push");
                buttonPanel.add(cancelButton, "sg");

                settingsDialog.setLayout(new MigLayout());
                settingsDialog.getRootPane().setBorder(new EmptyBorder(borderwidth, borderwidth, borderwidth, borderwidth));
                settingsDialog.setIconImages(evaClient.getIconImages());
                settingsDialog.setResizable(false);
                settingsDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
                //Enable closing with the F9 key
                settingsDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "F9");
                // F9 goes through okButton.doClick, so it behaves exactly like pressing OK.
                settingsDialog.getRootPane().getActionMap().put("F9", new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        okButton.doClick();
                    }
                });
                //Enable the closing with the escape key
                settingsDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
                // Escape only hides the dialog, like Cancel, so nothing is saved.
                settingsDialog.getRootPane().getActionMap().put("ESC", new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        settingsDialog.setVisible(false);
                    }
                });

                settingsDialog.add(textgruppenLabel, "wrap");
                settingsDialog.add(textgruppenComboBox);
                settingsDialog.add(buttonPanel, "dock south");
                settingsDialog.pack();
                settingsDialog.setLocationRelativeTo(evaClient.getMainPanel());
                // Returns only after the dialog is hidden; dispose then releases it, since each
                // click builds a new one.
                settingsDialog.setVisible(true); //show the modal dialog
                settingsDialog.dispose();
            }
        });
        patientTimerSettingsButton.setIcon(Icons.getSmallImageIcon("categories", "preferences-other"));
        patientTimerSettingsButton.setBorder(null);
        patientTimerSettingsButton.setToolTipText("Behandlungszeit Einstellungen");

        setBorder(BorderFactory.createLoweredBevelBorder());
        setVisible(false);
        setFocusable(false);
        setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
        add(patientTimerLabel);
        add(patientTimerTGablageButton);
        add(patientTimerRestartButton);
        add(patientTimerStopButton);
        add(patientTimerSettingsButton);
        // Ticks every second on the Swing event thread. Both times are divided by 1000 before
        // subtracting, e.g. start 10500 ms and server time 12400 ms give 12 - 10 = 2 seconds. A
        // negative result, when server time is behind the stored start, is clamped to 0.
        patientTimer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                patientTimerDuration = -1;
                if (evaClient.getEVAConnector() != null && evaClient.getEVAConnector().getEVADirect() != null) {
                    try {
                        patientTimerDuration = (evaClient.getEVAConnector().getServerTime().getTime()/1000
                                - patientTimerStartTime/1000); //in seconds
                        if (patientTimerDuration < 0) patientTimerDuration = 0;
                    } catch (RemoteException | MumpsExecuteException ex) {
                        logger.log(Level.WARNING, "", ex);
                    }
                }
                // Without a connection or after an error, the duration stays -1, so the panel
                // hides itself and the timer stops.
                if (patientTimerDuration == -1) {
                    PatientTimerPanel.this.setVisible(false);
                    patientTimer.stop();
                } else {
                    patientTimerLabel.setText("<html><b>" + UnitFormatter.getTimeString(patientTimerDuration, false) + "</b></html>");
                    // The tooltip shows the start as local HH:mm, taken from the same start value
                    // that the count uses.
                    patientTimerLabel.setToolTipText("<html> Behandlungszeit ab <b>" + new SimpleDateFormat("HH:mm").format(new Date(patientTimerStartTime)) + "</b> Uhr</html>");
                }
            }
        });
        // Makes the first tick fire immediately on start or restart instead of one second later.
        patientTimer.setInitialDelay(0);
    }
}
