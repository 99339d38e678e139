/*
 * Shows one reused modal dialog where the user picks an OPS code for a patient and tumor, and
 * returns the choice as a separator-joined string. getOps asks the MUMPS server for codes between
 * the current quarter and the tumor's quarter. It fills the combo box with them and keeps the
 * parsed records in opsCodeInfoList, which findDateforOPS later searches for the operation date.
 * getInstance either builds the single dialog or points it at new ids and reloads. showDialog then
 * preselects an existing code and blocks until Save or Cancel sets returnValue.
 */
package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import util.Misc;

public class OpsDialog extends JDialog {

    private final EVAClientInterface evaClient;

    enum ActionEnum {
        SAVE, CANCEL
    }

    private final JPanel plOperation = new JPanel(new GridBagLayout());
    private final JLabel lbOps = new JLabel("OPS-Schlüssel: ");
    private final JComboBox cbOps = new JComboBox();
    private final int zeroGap = GbcUtility.getInstance().getZeroGap();
    private final int smallGap = GbcUtility.getInstance().getSmallGap();
    private final int mediumGap = GbcUtility.getInstance().getMediumGap();
    private final int largeGap = GbcUtility.getInstance().getLargeGap();
    private JPanel mainPanel;
    private JPanel centerPanel;
    private JButton saveButton;
    private JButton cancelButton;
    /**
     * Result of the last showDialog call; it is empty after Cancel or when no valid entry was
     * chosen.
     */
    private String returnValue = "";
    /**
     * getOps adds one record per server entry and findDateforOPS searches them; only reloadOpsData
     * clears the list, so every getOps call adds to it.
     */
    private List<OpsCodeInfo> opsCodeInfoList = new ArrayList<>();
    /**
     * Volatile so that the unsynchronized first null check in getInstance sees a fully built
     * dialog.
     */
    private static volatile OpsDialog instance;

    private Long patientID;
    private String tumorID;

    /**
     * The ids are set before initComponents because it fills the combo box through getOps, which
     * sends them to the server.
     */
    private OpsDialog(EVAClientInterface evaClient, Long patientID, String tumorID) {
        this.evaClient = evaClient;

        this.patientID = patientID;
        this.tumorID = tumorID;

        setTitle("OPS-Schlüssel");
        initComponents();
    }

    /**
     * Double-checked locking: the first call builds the dialog, whose constructor already loads
     * the codes, and returns at once; every later call reuses that dialog with the new ids.
     */
    public static OpsDialog getInstance(EVAClientInterface evaClient, Long patientID, String tumorID) {
        if (instance == null) {
            synchronized (OpsDialog.class) {
                if (instance == null) {
                    instance = new OpsDialog(evaClient, patientID, tumorID);
                    return instance;
                }
            }
        }
        // existing dialog: switch to the new patient/tumor and reload its OPS codes
        instance.patientID = patientID;
        instance.tumorID = tumorID;
        instance.reloadOpsData();
        return instance;
    }

    private void reloadOpsData() {
        // Cleared first so findDateforOPS cannot match a record of the previous patient or tumor.
        opsCodeInfoList.clear();
        cbOps.removeAllItems();
        ComboBoxUtility.getInstance().fillComboBox(cbOps, getOps());
        returnValue = "";
    }

    private void clearFields() {
        // getOps queries the server again here and appends its records to opsCodeInfoList; only
        // its length is used, to skip setSelectedIndex(0) on an empty box.
        if (getOps().length > 0) {
            cbOps.setSelectedIndex(0);
        }
    }

    public String showDialog(final String values, final String trenner) {
        // Modal, so setVisible(true) below blocks until exit disposes the dialog, and returnValue
        // is read only after that.
        setModal(true);
        setResizable(false);
        pack();
        setLocationRelativeTo(evaClient.getMainFrame());

        // Resets to the first entry before preselecting, so a code from an earlier call does not
        // stay selected when values holds none.
        clearFields();
        fillExistungValues(values, trenner);
        requestFocusInWindow();
        setVisible(true);
        return returnValue;
    }

    private void fillExistungValues(String values, final String trenner) {
        if (values == null || values.isEmpty()) {
            return;
        }

        // The code is the text from "OPS:" up to the next trenner: with values "A|OPS:B|C" and
        // trenner "|" it is "B". If no trenner follows, indexOf gives -1 and substring throws.
        if (values.contains("OPS:")) {
            String tmp = values.substring(values.indexOf("OPS:"));
            tmp = tmp.substring(0, tmp.indexOf(trenner));
            tmp = tmp.replace("OPS:", "");
            cbOps.setSelectedIndex(ComboBoxUtility.getInstance().getSelectedIndex(getOps(), tmp));
        }
    }

    private void exit(ActionEnum actionEnum) {
        if (actionEnum == ActionEnum.SAVE) {
            save();
        } else {
            returnValue = "";
        }
        // dispose ends the modal wait in showDialog; the singleton can still be shown again later.
        dispose();
    }

    private void save() {
        final String trenner = "||";
        // No selection, or an entry containing "...", gives the same empty result as Cancel.
        if (cbOps.getSelectedItem() == null || cbOps.getSelectedItem().toString().contains("...")) {
            returnValue = "";
        } else {
            String tmp = cbOps.getSelectedItem().toString();
            // Entries must have the form "code (quarter) - date". For "X (20264)" the result is
            // "X||2026||" plus the date: the quarter digit is left out, and the year is the OPS
            // version that ReportDataForm stores.
            returnValue = ((cbOps.getSelectedItem() != null) ? tmp.substring(0, tmp.indexOf(" (")) : "") + trenner;
            // Underscores become hyphens, as in the combo entries built by getOps.
            returnValue = returnValue.replace("_", "-");
            returnValue = returnValue.trim();
            returnValue = returnValue + ((cbOps.getSelectedItem() != null) ? tmp.substring(tmp.indexOf("(") + 1, tmp.indexOf(")") - 1) : "") + trenner; 
            // The last part is the operation date that findDateforOPS finds, or empty if no record
            // matches.
            returnValue = returnValue + findDateforOPS(tmp) + trenner;
        }
    }

    private void initComponents() {
        mainPanel = new JPanel(new BorderLayout());
        centerPanel = new JPanel(new GridBagLayout());

        int row = 0;
        // Loads codes from the server while the form is built, so patientID and tumorID must
        // already be set.
        ComboBoxUtility.getInstance().fillComboBox(cbOps, getOps());
        // row is incremented before use, so the label and combo box share row 1 and the spacer
        // label takes row 2.
        plOperation.add(lbOps, Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plOperation.add(cbOps, Misc.createGBC(1, row, -1, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        plOperation.add(new JLabel("    "), Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        centerPanel.add(plOperation, Misc.createGBC(0, 0, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

        saveButton = new JButton("Speichern", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
        cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));

        saveButton.addActionListener((ActionEvent e) -> {
            exit(ActionEnum.SAVE);
        });
        cancelButton.addActionListener((ActionEvent e) -> {
            exit(ActionEnum.CANCEL);
        });

        centerPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(saveButton, Misc.createGBC(0, 0, 1, new Insets(mediumGap, mediumGap, mediumGap, zeroGap)));
        buttonPanel.add(cancelButton, Misc.createGBC(1, 0, 1, new Insets(mediumGap, zeroGap, mediumGap, mediumGap)));

        mainPanel.add(centerPanel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        this.setContentPane(mainPanel);
    }

    private String getQuartalFromTumor() {
        String quarter = "";
        
        try {
            // quotes inside a MUMPS string literal are escaped by doubling them
            String values = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$getCancerDataforID^KRMDATA(" + patientID + ",\"" + String.valueOf(tumorID).replace("\"", "\"\"") + "\")");

            // The reply is split on "$&" and must have exactly four fields, the third being a
            // dd.MM.yyyy date; any other field count leaves quarter empty.
            String[] array = values.split("\\$\\&");
            if (array.length == 4) {
                String dateStr = array[2].trim();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
                LocalDate date = LocalDate.parse(dateStr, formatter);
                // For 14.08.2025 the month is 8, so (8-1)/3+1 = 3 and the result is "20253".
                int quarterInt = (date.getMonthValue() - 1) / 3 + 1;
                quarter = ("" + date.getYear() + quarterInt);
            }

        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(ReportDataForm.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Empty when the server call fails or the reply has another shape; getOps then falls back
        // to the previous quarter.
        return quarter;
    }

    private String[] getOps() {

        EVAConnector evaConnector = evaClient.getEVAConnector();

        Calendar calLow = new GregorianCalendar(TimeZone.getTimeZone("CET"));

        // Calendar.MONTH counts from 0, so month/3+1 gives 1 to 4: February (1) yields quarter 1,
        // or "20261" in 2026.
        int quartal = calLow.get(Calendar.MONTH) / 3 + 1;
        int jahr = calLow.get(Calendar.YEAR);
        String quartal1 = String.valueOf(jahr) + String.valueOf(quartal);
        String quartal2 = getQuartalFromTumor();
        if (quartal2.isEmpty()) {
            // Without a tumor quarter, the second bound is the quarter three months back: in
            // January 2026 that is October 2025, MONTH 9, giving "20254".
            calLow.add(Calendar.MONTH, -3);
            quartal = calLow.get(Calendar.MONTH) / 3 + 1;
            jahr = calLow.get(Calendar.YEAR);

            quartal2 = String.valueOf(jahr) + String.valueOf(quartal);
        }
        // Both quarters are passed unquoted as numbers, the current one first.
        String command = "W $$getOps^KRMDATA(" + patientID + "," + quartal1 + "," + quartal2 + ")";

        String tmp = "";
        try {
            tmp = evaConnector.executeCommand(evaClient.getUCI(), command);
        } catch (RemoteException | MumpsExecuteException ex) {
            Logger.getLogger(OpsDialog.class.getName()).log(Level.SEVERE, null, ex);
        }

        // An empty reply, including after a failed call, yields an empty array and leaves
        // opsCodeInfoList unchanged.
        if (!tmp.isEmpty()) {
            // Records are split on "##" and their fields on "$&". The first field, with
            // underscores made hyphens, becomes the combo entry, after ComboBoxUtility's initial
            // string.
            String[] array = tmp.split("##");
            List<String> dList = new ArrayList<String>();
            dList.add(ComboBoxUtility.getInstance().getInitialString());
            for (String element : array) {
                String[] elementArray = element.split("\\$\\&");
                // A repeated entry is shown once, but every record still goes into
                // opsCodeInfoList.
                if (!dList.contains(elementArray[0].replace("_", "-"))) {
                    dList.add(elementArray[0].replace("_", "-"));
                }

                OpsCodeInfo opsCodeInfo = new OpsCodeInfo(element);
                opsCodeInfoList.add(opsCodeInfo);
            }

            String[] d = new String[dList.size()];
            return dList.toArray(d);
        } else {
            return new String[0];
        }
    }
    
    private String findDateforOPS(String cbEntry) {
        // The code is the text before "(" (trimmed) and the quarter is the text inside the
        // parentheses. The date of the first record matching both is returned, otherwise an empty
        // string.
        String opsCode = cbEntry.substring(0, cbEntry.indexOf("(")).trim();
        String quarter = cbEntry.substring(cbEntry.indexOf("(") + 1, cbEntry.indexOf(")"));
        for (OpsCodeInfo entry : opsCodeInfoList) {
            if (opsCode.equals(entry.getOpsCode()) && quarter.equals(entry.getQuarter())) {
                return entry.getOpDate();
            }
           
        }
        return "";
        
    }
}
