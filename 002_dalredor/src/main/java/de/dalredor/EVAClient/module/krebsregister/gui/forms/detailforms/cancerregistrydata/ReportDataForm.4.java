package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.utility.FurtherClassification;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Panel that builds its tabs from reportingType. The Meldedaten tab is always present. The
 * recognised types are Diagnose, Tod, Tumorkonferenz, OP, Strahlentherapie, Systemische Therapie
 * and Verlauf; a null or other value leaves Meldedaten as the only type-specific tab.
 */
public class ReportDataForm extends JPanel {

  private final JTabbedPane plTabbedPane = new JTabbedPane();

  private final JPanel plModule = new JPanel(new GridBagLayout());
  private JPanel plMainPredictions;
  private JPanel plMainGenetic;
  private JPanel plMainFM;

  private JPanel plGrunddatenDiagnose;

  private ArrayList<JLabel> obligatedLabelsList = new ArrayList<>();

  private final JPanel plHistologie = new JPanel(new GridBagLayout());
  private final JPanel plSyst = new JPanel(new GridBagLayout());
  private final JPanel plVerlauf = new JPanel(new GridBagLayout());
  private final JPanel plModulGeneral = new JPanel(new GridBagLayout());
  private final JPanel plRadiotherapy = new JPanel(new GridBagLayout());
  private final JPanel plSideEffects = new JPanel(new GridBagLayout());
  private final JPanel plDistantMetastases = new JPanel(new GridBagLayout());
  private final JPanel plPredictions = new JPanel(new GridBagLayout());
  private final JPanel plGenetic = new JPanel(new GridBagLayout());
  private final JPanel plOperation = new JPanel(new GridBagLayout());
  private final JPanel plKomplikationen = new JPanel(new GridBagLayout());
  private final JPanel plTumorkonferenz = new JPanel(new GridBagLayout());
  private final JPanel plTod = new JPanel(new GridBagLayout());
  private final JPanel plDiagnose = new JPanel(new GridBagLayout());
  private final JPanel plLeistungszustand = new JPanel(new GridBagLayout());
  /**
   * This HTML text is also used as a border title, so the red asterisk appears on the
   * Leistungszustand section too.
   */
  private final JLabel lbLeistungszustand = new JLabel("<html>Allgemeiner Leistungszustand<span style='color:red'><b> *</b></span></html>");

  private final JPanel plReportData = new JPanel(new GridBagLayout());
  private final JPanel plReportTumor = new JPanel(new GridBagLayout());
  private final JPanel plHealthInsurance = new JPanel(new GridBagLayout());
  private final JPanel plcTNM = new JPanel(new GridBagLayout());
  private final JPanel plpTNM = new JPanel(new GridBagLayout());

  private ArrayList<FurtherClassification> classificationList = new ArrayList<>();
  private final JPanel plWeitereKlassifikationen = new JPanel(new GridBagLayout());
  private final JTable tabWeitereKlassifikationen = new JTable();
  private int countWeitereKlassifikationen = 0;
  private final JButton addWeitereKlassifikationButton = new JButton("Hinzufügen", Icons.getSmallImageIcon("actions", "list-add"));
  private final JButton removeWeitereKlassifikationButton = new JButton("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
  private boolean showWeitereKlassifikation = false;

  /**
   * This field must stay above insMeldedaten, because Java rejects a field initializer that reads
   * a field declared later.
   */
  private final int mediumGap = GbcUtility.getInstance().getMediumGap();

  private final String reportingType;

  private final JPanel plMeldedaten = new JPanel(new GridBagLayout());

  protected EVAClientInterface evaClient;
  protected Sidebar sidebar;

  private Dimension formTextfieldDimension;

  /**
   * Every section is placed with these same insets: small gaps top and left, medium gaps bottom
   * and right.
   */
  private final Insets insMeldedaten = new Insets(smallGap, smallGap, mediumGap, mediumGap);

  /**
   * Each call appends tabs and registers button listeners. Only obligatedLabelsList and plModule
   * are emptied beforehand.
   */
  private void initComponents() {

    // Set before any fill method runs. The height comes from a default JTextField, so sized fields
    // keep the text field height of the current look and feel.
    formTextfieldDimension = new Dimension(size(250), (int) new JTextField().getPreferredSize().getHeight());

    // rowRight keeps counting across several wrapper panels, so later panels start at high gridy
    // values. GridBagLayout only uses the relative order of rows, so the skipped rows take no
    // space. For Diagnose, the first panel uses rows 0 to 5, then plMainPredictions 6 and 7,
    // plMainGenetic 8 and 9, and plMainFM 10 and 11.
    int rowLeft = 0;
    int rowRight = 0;

    obligatedLabelsList.clear();

    fillPlReportData();
    fillPlHealthInsurance();

    createTitledBorder(plReportTumor, "Tumorzuordnung");
    createTitledBorder(plReportData, "Meldeinformationen");
    createTitledBorder(plHealthInsurance, "Kasseninformationen");
    plMeldedaten.add(plReportTumor, util.Misc.createGBC(0, rowLeft, 3, insMeldedaten));
    plMeldedaten.add(plReportData, util.Misc.createGBC(0, ++rowLeft, 3, insMeldedaten));
    plMeldedaten.add(plHealthInsurance, util.Misc.createGBC(0, ++rowLeft, 3, insMeldedaten));
    plMeldedaten.add(new JPanel(), util.Misc.createGBC(1, ++rowLeft, 1, -1));
    plMeldedaten.add(new JPanel(), util.Misc.createGBC(1, 0, -1));

    // A red asterisk in a tab title marks the tab as mandatory. The same markup is used for each
    // type's main tab.
    plTabbedPane.addTab("<html>Meldedaten <span style='color:red'><b>*</b></span></html>", plMeldedaten);

    // Calling equals on the constant keeps a null reportingType from throwing.
    if ("Diagnose".equals(reportingType)) {

      fillPlDiagnose();
      fillPlLeistungszustand();
      fillPlcTNM();
      fillPlpTNM();
      fillPlModulAllgemein();
      fillPlModulDKKR();
      fillPlHistologie();
      fillPlPredictions();
      fillPlGenetic();
      fillPlDistantMetastases();

      createTitledBorder(plDiagnose, "Diagnose");
      createTitledBorder(plHistologie, "Histologie");
      // The label's HTML text is passed as the title, not a plain string, so the mandatory marker
      // carries over.
      createTitledBorder(plLeistungszustand, lbLeistungszustand.getText());
      createTitledBorder(plcTNM, "cTNM");
      createTitledBorder(plpTNM, "pTNM");
      createTitledBorder(plModulGeneral, "Modul Allgemein");

      // A new wrapper is built on each call. A Swing component has one parent, so adding a shared
      // section here moves it out of any earlier wrapper.
      plGrunddatenDiagnose = new JPanel(new GridBagLayout());
      plGrunddatenDiagnose.add(plDiagnose, util.Misc.createGBC(0, rowRight, 3, insMeldedaten));
      plGrunddatenDiagnose.add(plLeistungszustand, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(plcTNM, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(plpTNM, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(plHistologie, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plMainPredictions = new JPanel(new GridBagLayout());
      // This continues from row 5 of plGrunddatenDiagnose. It does not restart at 0.
      plMainPredictions.add(plPredictions, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plMainPredictions.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plMainPredictions.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plMainGenetic = new JPanel(new GridBagLayout());
      plMainGenetic.add(plGenetic, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plMainGenetic.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plMainGenetic.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plMainFM = new JPanel(new GridBagLayout());
      plMainFM.add(plDistantMetastases, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plMainFM.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plMainFM.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      // plModule is a final field that outlives each call, so it is emptied before plModulGeneral
      // is added again. The other wrappers are created fresh instead.
      plModule.removeAll();
      plModule.add(plModulGeneral, util.Misc.createGBC(0, 0, 1, insMeldedaten));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("<html>Diagnose <span style='color:red'><b>*</b></span></html>", plGrunddatenDiagnose);
      plTabbedPane.addTab("Frühere Tumorerkrankung", plMainPredictions);
      plTabbedPane.addTab("Fernmetastasen", plMainFM);
      plTabbedPane.addTab("Genetik", plMainGenetic);
      plTabbedPane.addTab("Modulangaben", plModule);

    } else if ("Tod".equals(reportingType)) {

      fillPlTod();

      plGrunddatenDiagnose = new JPanel(new GridBagLayout());
      // rowRight is still 0 here, and the fillers use fixed rows 0 and 1.
      plGrunddatenDiagnose.add(plTod, util.Misc.createGBC(0, rowRight, 2, insMeldedaten));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("<html>Tod <span style='color:red'><b>*</b></span></html>", plGrunddatenDiagnose);

    } else if ("Tumorkonferenz".equals(reportingType)) {

      fillPlTumorkonferenz();

      plGrunddatenDiagnose = new JPanel(new GridBagLayout());
      plGrunddatenDiagnose.add(plTumorkonferenz, util.Misc.createGBC(0, rowRight, 2, insMeldedaten));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("<html>Tumorkonferenz <span style='color:red'><b>*</b></span></html>", plGrunddatenDiagnose);

    } else if ("OP".equals(reportingType)) {

      fillPlOperation();
      fillPlKomplikationen();
      fillPlcTNM();
      fillPlModulAllgemein();
      fillPlModulDKKR();
      fillPlHistologie();
      fillPlGenetic();

      createTitledBorder(plOperation, "Operation");
      createTitledBorder(plModulGeneral, "Modul Allgemein");
      // For OP and Verlauf, the same plcTNM panel is titled TNM instead of cTNM.
      createTitledBorder(plcTNM, "TNM");
      createTitledBorder(plKomplikationen, "Komplikationen");
      createTitledBorder(plHistologie, "Histologie");

      plGrunddatenDiagnose = new JPanel(new GridBagLayout());
      plGrunddatenDiagnose.add(plOperation, util.Misc.createGBC(0, rowRight, 3, insMeldedaten));
      plGrunddatenDiagnose.add(plKomplikationen, util.Misc.createGBC(0, ++rowRight, 3, insMeldedaten));
      plGrunddatenDiagnose.add(plcTNM, util.Misc.createGBC(0, ++rowRight, 3, insMeldedaten));
      plGrunddatenDiagnose.add(plHistologie, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));

      plModule.removeAll();
      plModule.add(plModulGeneral, util.Misc.createGBC(0, 0, 1, insMeldedaten));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plMainGenetic = new JPanel(new GridBagLayout());
      // Rows continue from 3, so Genetik uses rows 4 and 5.
      plMainGenetic.add(plGenetic, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plMainGenetic.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plMainGenetic.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plTabbedPane.addTab("<html>Operation <span style='color:red'><b>*</b></span></html>", plGrunddatenDiagnose);
      plTabbedPane.addTab("Genetik", plMainGenetic);
      plTabbedPane.addTab("Modulangaben", plModule);

    } else if ("Strahlentherapie".equals(reportingType)) {

      fillPlRadiotherapy();
      fillPlSideEffects();
      fillPlModulAllgemein();

      // BorderLayout.NORTH gives the side-effects panel its preferred height at the top instead of
      // stretching it over the whole tab.
      JPanel plTmpSideEffects = new JPanel(new BorderLayout());
      plTmpSideEffects.add(plSideEffects, BorderLayout.NORTH);

      JPanel plTmpRadioTherapy = new JPanel(new GridBagLayout());
      plTmpRadioTherapy.add(plRadiotherapy, util.Misc.createGBC(0, 0, 1, insMeldedaten));
      plTmpRadioTherapy.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plTmpRadioTherapy.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("<html>Strahlentherapie <span style='color:red'><b>*</b></span></html>", plTmpRadioTherapy);
      plTabbedPane.addTab("<html>Nebenwirkungen <span style='color:red'><b>*</b></span></html>", plTmpSideEffects);

      createTitledBorder(plModulGeneral, "Modul Allgemein");

      plModule.removeAll();
      plModule.add(plModulGeneral, util.Misc.createGBC(0, 0, 1, insMeldedaten));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("Modulangaben", plModule);

    } else if ("Systemische Therapie".equals(reportingType)) {

      fillPlSyst();
      fillPlSideEffects();
      fillPlModulAllgemein();

      JPanel plTmpSideEffects = new JPanel(new BorderLayout());
      plTmpSideEffects.add(plSideEffects, BorderLayout.NORTH);

      // plSyst is added as the tab directly, without a wrapper panel or titled border.
      plTabbedPane.addTab("<html>Systemische Therapie <span style='color:red'><b>*</b></span></html>", plSyst);
      plTabbedPane.addTab("<html>Nebenwirkungen <span style='color:red'><b>*</b></span></html>", plTmpSideEffects);

      createTitledBorder(plModulGeneral, "Modul Allgemein");

      plModule.removeAll();
      plModule.add(plModulGeneral, util.Misc.createGBC(0, 0, 1, insMeldedaten));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("Modulangaben", plModule);

    } else if ("Verlauf".equals(reportingType)) {

      fillPlVerlauf();
      fillPlLeistungszustand();
      fillPlHistologie();
      fillPlModulAllgemein();
      fillPlModulDKKR();
      fillPlDistantMetastases();
      fillPlGenetic();
      fillPlcTNM();

      createTitledBorder(plVerlauf, "Verlauf");
      createTitledBorder(plLeistungszustand, lbLeistungszustand.getText());
      createTitledBorder(plModulGeneral, "Modul Allgemein");
      createTitledBorder(plHistologie, "Histologie");
      createTitledBorder(plcTNM, "TNM");

      plGrunddatenDiagnose = new JPanel(new GridBagLayout());
      plGrunddatenDiagnose.add(plVerlauf, util.Misc.createGBC(0, rowRight, 3, insMeldedaten));
      plGrunddatenDiagnose.add(plLeistungszustand, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(plcTNM, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(plHistologie, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plGrunddatenDiagnose.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plMainPredictions = new JPanel(new GridBagLayout());
      // In this branch, plMainPredictions holds plDistantMetastases and is shown as the
      // Fernmetastasen tab.
      plMainPredictions.add(plDistantMetastases, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plMainPredictions.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plMainPredictions.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plMainGenetic = new JPanel(new GridBagLayout());
      plMainGenetic.add(plGenetic, util.Misc.createGBC(0, ++rowRight, -1, insMeldedaten));
      plMainGenetic.add(new JPanel(), util.Misc.createGBC(1, rowRight, -1));
      plMainGenetic.add(new JPanel(), util.Misc.createGBC(1, ++rowRight, 1, -1));

      plModule.removeAll();
      plModule.add(plModulGeneral, util.Misc.createGBC(0, 0, 1, insMeldedaten));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 0, -1));
      plModule.add(new JPanel(), util.Misc.createGBC(1, 1, 1, -1));

      plTabbedPane.addTab("<html>Verlauf <span style='color:red'><b>*</b></span></html>", plGrunddatenDiagnose);
      plTabbedPane.addTab("Fernmetastasen", plMainPredictions);
      plTabbedPane.addTab("Genetik", plMainGenetic);
      plTabbedPane.addTab("Modulangaben", plModule);
    }

    // This tab is added last, after the type-specific tabs, and only if showWeitereKlassifikation
    // is already true when this runs.
    if (showWeitereKlassifikation) {
      plTabbedPane.addTab("Weitere Klassifikationen", plWeitereKlassifikationen);
      repaint();
    }

    addWeitereKlassifikationButton.addActionListener(e -> {
      // The dialog receives the current classificationList. The entry it returns is passed
      // straight to addWeitereKlassifikation.
      String newEntry = WeitereKlassifikationDialog.getInstance(evaClient).showDialog("", "", classificationList);
      addWeitereKlassifikation(newEntry);
    });

    removeWeitereKlassifikationButton.addActionListener(e -> {
      int selectedRow = tabWeitereKlassifikationen.getSelectedRow();
      // getSelectedRow returns -1 when no row is selected. Nothing is removed in that case.
      if (selectedRow < 0) {
        return;
      }
      removeWeitereKlassifikation(selectedRow);
      // The sidebar's form fields are revalidated after the entry is gone, and then this panel is.
      sidebar.revalidateCancerRegistryDataFormFields();
      revalidate();
      // The counter is read after removal. The button is disabled once no entries remain.
      if (countWeitereKlassifikationen == 0) {
        removeWeitereKlassifikationButton.setEnabled(false);
      }
    });

    this.setLayout(new GridBagLayout());
    // Only the bottom edge of the tabbed pane gets a gap.
    add(plTabbedPane, util.Misc.createGBC(0, 0, -1, -1, new Insets(0, 0, mediumGap, 0)));
  }

}
