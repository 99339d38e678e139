package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.util.Misc;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.selectionforms.Profile;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.FurtherClassificationList;
import de.dalredor.EVAClient.module.krebsregister.utility.ObligatedLabels;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReportDataForm extends JPanel {

    private ArrayList<JLabel> obligatedLabelsList = new ArrayList<JLabel>();
    private final DateField dfDateBeginSyst;
    private final DateField dfDateEndSyst;
    private final DateField dfDateUntersuchung;
    private final DateField dfDateSocial;
    private final DateField dfDatePsycho;
    private final DateField dfDateStudy;
    private final DateField dfDateOp;
    private DateField dfTumorkonferenzDatum;
    private DateField dfSterbedatum;
    private final JTextField tfMelderID = new JTextField();
    private String tumorID = "";

    private DateField dfctnmDatum;
    private final DateField dfptnmDatum;
    private final HashMap<String, String> existingValues;
    private final String reportingType;
    private FurtherClassificationList furtherClassificationList;
    private Profile profile;
    boolean isChild = false;
    protected EVAClientInterface evaClient;
    protected Sidebar sidebar;
    private int ID = 0;
    private Long patientID;

    /**
     * Creates new Reportform
     */
    public ReportDataForm(final EVAClientInterface evaClient, Sidebar sidebar,
            JideButton sidebarButton, String reportingType, HashMap<String, String> existingValues,
            String tumorID, Long patientID) {
        this.evaClient = evaClient;
        furtherClassificationList = new FurtherClassificationList(this.evaClient);
        this.sidebar = sidebar;
        ID = 1;
        this.existingValues = existingValues;
        this.reportingType = reportingType;
        // tumorID must not be null, because trim() is called on it directly.
        this.tumorID = tumorID.trim();
        this.patientID = patientID;
        EVAPatient patient = null;
        try {
            patient = this.evaClient.getEVAConnector().getEVAPatient(this.evaClient.getUCI(), patientID);
        } catch (PatientNotExistentException ex) {
            // A missing patient is only logged, under the Sidebar logger, and the form is still
            // built.
            Logger.getLogger(Sidebar.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (patient != null) {
            // If the patient lookup fails, isChild keeps its default of false, so an unknown
            // patient is treated as an adult. Age 18 and above counts as adult.
            if (patient.getAge() >= 18) {
                isChild = false;
            } else {
                isChild = true;
            }
        }
        // The reporter ID is prefilled with the profile name only when the profile was populated
        // from Mumps. Otherwise it stays empty.
        if (Profile.isPopulatedFromMumps()) {
            profile = Profile.getInstance();
            tfMelderID.setText(profile.getName());
        }
        dfDateOp = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfDateSocial = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfDatePsycho = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfDateStudy = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfDateBeginSyst = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfDateEndSyst = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfDateUntersuchung = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfctnmDatum = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfptnmDatum = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfSterbedatum = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        dfTumorkonferenzDatum = new DateField(this.evaClient, "germanDate", " 01.01.2000 ");
        fillDiagnose();
        fillTNM();
        initComponents();
        loadConfig();
        // existingValues must not be null. An empty map means a new report, so prefilling and
        // setDiagnose(false) are skipped.
        if (!existingValues.isEmpty()) {
            fillExistingValues();
            setDiagnose(false);
        }

        // This runs after components are built and existing values are filled, so it acts on the
        // final label set.
        ObligatedLabels.getInstance().makeObligatedLabels(obligatedLabelsList);
        repaintPlModule();
        revalidate();
    }

    private int size(int px) {
        // Scales a pixel size by the client font factor and truncates it. For example, 20 px at
        // factor 1.25 gives 25, and 15 px at 1.3 gives 19 (19.5 truncated).
        return (int) (((double) px) * evaClient.getFontSizeFactor());
    }


    /**
     * This method looks for the biggest width and height produced by a set of
     * JLabels. Each label gets this width and height as its preferred size,
     * so every label should be exactly the same size, ensuring the optical
     * impression of well-alignment.
     */
    private void makeDimensionLabels(ArrayList<JLabel> labels) {
        int maxWidth = 0;
        int maxHeight = 0;

        for (JLabel lab : labels) {
            // The three trailing spaces widen every label by the same amount, leaving a gap before
            // the field that follows.
            Dimension stringBoundaries = Misc.calculateStringBoundaries(lab, lab.getText() + "   ");

            maxWidth = Math.max(maxWidth, stringBoundaries.width);
            maxHeight = Math.max(maxHeight, stringBoundaries.height);
        }

        // With an empty list, this 0x0 size is never applied, because the second loop does
        // nothing.
        Dimension preferredSize = new Dimension(maxWidth, maxHeight);

        for (JLabel lab : labels) {
            lab.setPreferredSize(preferredSize);
        }
    }
}
