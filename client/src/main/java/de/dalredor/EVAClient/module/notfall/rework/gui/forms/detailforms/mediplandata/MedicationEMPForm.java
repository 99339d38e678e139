/*
 * Builds a Swing form where the user picks one of the patient's medication plans and sees that
 * plan's label and last-change value in two read-only fields. On construction, init asks the
 * server for the plan list through a MUMPS call with the patient ID. getMediplans parses the reply
 * into display strings and also sets maxIndex. The combo box preselects the last entry, and when
 * it permanently loses focus its listener splits the selected string back into the two fields.
 */
package de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.mediplandata;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.notfall.rework.gui.forms.detailforms.Form;
import de.dalredor.EVAClient.module.notfall.rework.persistence.DataTransferObject;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dom4j.Document;

public class MedicationEMPForm extends Form {

    // MainContainer
    private JPanel mainContainer;
    private GridBagConstraints mainGridBagConstraints;

    // Components
    private JTextField editAt;
    private JTextField mediPlanNr;
    private JComboBox cMediplan;

    /**
     * Count of plans from the last getMediplans call; 0 when the call failed or returned nothing.
     */
    private Integer maxIndex;

    /**
     * Registers the form under Sidebar.MEDICATIONPLAN_FORM before building its components, then
     * revalidates so the new layout is applied.
     */
    public MedicationEMPForm(final EVAClientInterface evaClient, final ArrayList<DataTransferObject> nodes, final Document document, final Sidebar sidebar, final JideButton sidebarButton) {
        super(evaClient, document, nodes, sidebar, sidebarButton);

        // set current form
        this.setID(Sidebar.MEDICATIONPLAN_FORM);

        // render form
        this.init();

        this.revalidate();
    }

    private void init() {
        this.setLabelColumnWidth(120);
        this.mainContainer = new JPanel(new GridBagLayout());
        this.add(this.mainContainer);

        // GridBag constraints
        this.mainGridBagConstraints = new GridBagConstraints();
        // The heading spans three grid columns in row 0; gridwidth is reset to 1 right after so
        // later cells take a single column.
        this.mainGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        this.mainGridBagConstraints.gridx = 0;
        this.mainGridBagConstraints.gridy = 0;
        this.mainGridBagConstraints.gridwidth = 3;

        // Mediplan Header
        JPanel headingContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
        this.mainContainer.add(headingContainer, this.mainGridBagConstraints);

        this.mainGridBagConstraints.gridwidth = 1;

        // Heading
        JLabel heading = new JLabel("<html><b>Medikationsplan</b></html>");
        headingContainer.add(heading);

        // The etched border panel holds an inner padded box container and sits at column 0 of row
        // 1.
        JPanel borderPanel = new JPanel();
        BoxLayout borderBoxLayout = new BoxLayout(borderPanel, BoxLayout.Y_AXIS);
        borderPanel.setBorder(BorderFactory.createEtchedBorder());
        borderPanel.setLayout(borderBoxLayout);

        JPanel mediContainer = new JPanel();
        BoxLayout mediBoxLayout = new BoxLayout(mediContainer, BoxLayout.Y_AXIS);
        mediContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mediContainer.setLayout(mediBoxLayout);
        borderPanel.add(mediContainer);

        this.mainGridBagConstraints.gridy++;
        this.mainContainer.add(borderPanel, this.mainGridBagConstraints);

        // Components
        this.mediPlanNr = new JTextField();
        // Both fields are disabled, so they only display values filled in by the combo box focus
        // listener.
        this.mediPlanNr.setEnabled(false);

        this.editAt = new JTextField();
        this.editAt.setEnabled(false);

        // getMediplans must run here, before setSelectedIndex below, because it is what sets
        // maxIndex.
        this.cMediplan = new JComboBox(this.getMediplans());
        // The combo box goes into column 1 of row 1, beside the border panel.
        this.mainGridBagConstraints.gridx++;
        this.mainContainer.add(this.cMediplan, this.mainGridBagConstraints);
        // preselect the last plan in the list
        this.cMediplan.setSelectedIndex(this.maxIndex - 1);
        this.cMediplan.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Temporary focus losses, such as switching to another window, are ignored, so the
                // fields change only when focus moves within the form.
                if (!e.isTemporary()) {
                    String tmp = (String) cMediplan.getSelectedItem();
                    if ((tmp != null) && !tmp.isEmpty() && tmp.contains("[")) {
                        // For "Plan 4 [letzte Änderung: d]" this takes the text up to the space
                        // before "[", giving "Plan 4"; the next line takes "letzte Änderung: d",
                        // and the prefix is then stripped so editAt shows "d".
                        String tmp1 = tmp.substring(0, tmp.indexOf("[") - 1);
                        String tmp2 = tmp.substring(tmp.indexOf("[") + 1, tmp.indexOf("]"));
                        mediPlanNr.setText(tmp1);
                        editAt.setText(tmp2.replace("letzte Änderung: ", ""));
                    } else {
                        // A null, empty or bracket-free selection clears both fields.
                        mediPlanNr.setText("");
                        editAt.setText("");
                    }
                }
            }
        });
        // The number and date fields go into the heading row next to the title rather than into
        // the grid.
        headingContainer.add(this.mediPlanNr);

        this.mainGridBagConstraints.gridy++;
        headingContainer.add(this.editAt);

        // set inital focus to the mediplan number
        mediPlanNr.requestFocusInWindow();
    }

    /**
     * Lets the caller move keyboard focus to the plan number field.
     */
    public void setFocus() {
        this.mediPlanNr.requestFocusInWindow();
    }

    /**
     * Fetches the latest plan data for the current patient from the server and returns the raw
     * response, or an empty string after logging a server or RMI failure.
     */
    private String getLastMediplan() {
        String result = "";
        String cmd = "";
        // load the latest medication plan of the patient
        try {
            // The patient ID is passed as the argument of the MUMPS function call, which runs
            // under the client's UCI.
            cmd = MumpsHelper.buildMumpsCall("W $$getLastMediPlanData^EMP", new Object[]{evaClient.getPatientID()});
            result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "$$getLastMediPlanData: " + evaClient.getPatientID(), ex);
            return "";
        }

        return result;
    }

    /**
     * Returns one display string per plan and sets maxIndex to the number of plans. On a server or
     * RMI error it logs, sets maxIndex to 0 and returns an empty array.
     */
    private String[] getMediplans() {
        String result = "";
        String cmd = "";
        String[] mediplans;
        String[] tmp;
        String[] tmp2;

        // load the medication plans of the patient
        try {
            cmd = MumpsHelper.buildMumpsCall("W $$getMediPlanData^EMP", new Object[]{evaClient.getPatientID()});
            result = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), cmd);
        } catch (MumpsExecuteException | RemoteException ex) {
            evaClient.getLogger().log(Level.SEVERE, "$$getMediPlanData: " + evaClient.getPatientID(), ex);
            maxIndex = 0;
            return new String[0];
        }
        // An empty response means the patient has no plans; it is handled like an error but
        // without logging.
        if (result.isEmpty()) {
            maxIndex = 0;
            return new String[0];
        }
        // plans are separated by "$&", fields of a plan by "_"
        tmp = result.split("\\$\\&");
        maxIndex = tmp.length;

        mediplans = new String[maxIndex];
        for (int i = 0; i < tmp.length; i++) {
            tmp2 = tmp[i].split("_");
            // Only fields 0 and 2 are used, so "4_c_d" becomes "Plan 4 [letzte Änderung: d]", the
            // format the focus listener parses back.
            mediplans[i] = "Plan " + tmp2[0] + " [letzte Änderung: " + tmp2[2] + "]";
        }
        return mediplans;
    }

}
