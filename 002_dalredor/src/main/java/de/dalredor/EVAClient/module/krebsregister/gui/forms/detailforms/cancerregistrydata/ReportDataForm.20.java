package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.baseforms.Sidebar;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SyndromTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.SyndromTableModel;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TherapyStudyTableCellRenderer;
import de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.models.TherapyStudyTableModel;
import de.dalredor.EVAClient.module.krebsregister.providers.ColorProvider;
import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Form panel with two grid-bag sub-panels: the DKKR module (consent, data exchange, therapy
 * studies and syndromes) and the prostate module (Gleason grades, biopsy cores, PSA). Each is
 * filled by its own fill method.
 */
public class  ReportDataForm extends JPanel
{
	private final JPanel plModulDKKR = new JPanel(new GridBagLayout());
	private final JComboBox cbMeldungEW = new JComboBox();
	private final JComboBox cbMeldungAustausch = new JComboBox();
	private final JComboBox cbTherapieStudie = new JComboBox();
    private final JButton addStudieButton = new JButton("Hinzuf\u00fcgen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton removeStudieButton = new JButton("L\u00f6schen", Icons.getSmallImageIcon("actions", "edit-delete"));
	private final JTable tabTherapyStudy = new JTable();
	private final TherapyStudyTableModel therapyStudyTableModel = new TherapyStudyTableModel();
	/**
	 * Number of study rows added through this form. The remove button is disabled once it falls
	 * back to 0.
	 */
	private int countStudie = 0;
	private final JButton addSyndromButton = new JButton("Hinzuf\u00fcgen", Icons.getSmallImageIcon("actions", "list-add"));
	private final JButton removeSyndromButton = new JButton("L\u00f6schen", Icons.getSmallImageIcon("actions", "edit-delete"));
	private final JTable tabSyndrom = new JTable();
	private final SyndromTableModel syndromTableModel = new SyndromTableModel();
	private int countSyndrom = 0;
	
	private final JPanel plModulProstata = new JPanel(new GridBagLayout());
	private final JComboBox cbKomplPostOP = new JComboBox();
	private final JComboBox cbAnlassGleasonScore = new JComboBox();
	private final JComboBox cbErgebnisGleasonScore = new JComboBox();
	private final JComboBox cbGradSekundaer = new JComboBox();
	private final JComboBox cbGradPrimaer = new JComboBox();
	private final JTextField tfCaBefallStanze = new JTextField();
	private final JTextField tfAnzahlPosStanzen = new JTextField();
	private final JTextField tfPsa = new JTextField();
	private final JTextField tfAnzahlStanzen = new JTextField();

	private final JLabel lbKomplPostOP = new JLabel("Komplikationen Post-OP Clavien-Dindo: ");
	private final JLabel lbAnlassGleasonScore = new JLabel("Anlass Gleason-Score: ");
	private final JLabel lbErgebnisGleasonScore = new JLabel("Ergebnis Gleason-Score: ");
	private final JLabel lbGradSekundaer = new JLabel("sekund\u00e4rer Gleason Grad zum Gleason-Score: ");
	private final JLabel lbGradPrimaer = new JLabel("prim\u00e4rer Gleason Grad zum Gleason-Score: ");
	private final JLabel lbCaBefallStanze = new JLabel("Befall der Stanzen (%): ");
	private final JLabel lbAnzahlPosStanzen = new JLabel("Anzahl der positiven Stanzen: ");
	private final JLabel lbPsa = new JLabel("PSA-Wert: ");
	private final JLabel lbAnzahlStanzen = new JLabel("Anzahl der entnommenen Stanzen: ");
	private final JLabel lbDatumPSA = new JLabel("Datum der Blutentnahme zur PSA-Bestimmung: ");
	private final JLabel lbDatumStanzen = new JLabel("Datum der Entnahme der Stanzen: ");
	private DateField dfDatumPSA;
	private DateField dfDatumStanzen;
	
	/**
	 * The gaps are read once, when the form is constructed. Later changes in GbcUtility do not
	 * reach this form.
	 */
	private final int zeroGap = GbcUtility.getInstance().getZeroGap();
	private final int mediumGap = GbcUtility.getInstance().getMediumGap();
	

    protected EVAClientInterface evaClient;
    protected Sidebar sidebar;

    /**
     * fill DKKR-Modul
     */
    private void fillPlModulDKKR()
    {
        // Grid row index. Each label and its field share one row, and ++row starts the next one.
        int row = 0;

        ComboBoxUtility.getInstance().fillComboBox(cbMeldungEW, getMeldungDKKR());
        ComboBoxUtility.getInstance().fillComboBox(cbMeldungAustausch, getAustauschDKKR());
        ComboBoxUtility.getInstance().fillComboBox(cbTherapieStudie, ComboBoxUtility.getInstance().getJNU());

        JLabel lbMeldungEW = new JLabel("Einwilligung: ");
        JLabel lbMeldungAustausch = new JLabel("Datenaustausch DKKR: ");
        JLabel lbTherapieStudie = new JLabel("Therapiestudienpatient: ");

        JScrollPane therapyScrollPane = new JScrollPane(tabTherapyStudy);
        // Scroll 16 pixels per arrow or wheel step instead of Swing's default of 1 pixel.
        therapyScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        therapyScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        // Column widths follow the current font instead of fixed pixels. For example, with a
        // 7-pixel 'x' and a 3-pixel space, " xxxxxxxx " is 8*7 + 2*3 = 62 pixels. The second and
        // third columns use the same longer sample, so they are always equal.
        int columnFirstWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxx ");
        int columnSecondWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx ");
        int columnThirdWidth = getFontMetrics(getFont()).stringWidth(" xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx ");

        // The model must be set before the column widths. setModel rebuilds the column model, so
        // widths set earlier would be lost.
        tabTherapyStudy.setModel(therapyStudyTableModel);
        tabTherapyStudy.getTableHeader().setReorderingAllowed(false);
        tabTherapyStudy.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Applies to every column whose class has no more specific default renderer.
        tabTherapyStudy.setDefaultRenderer(Object.class, new TherapyStudyTableCellRenderer());

        // The study model must have at least three columns, or getColumn throws.
        tabTherapyStudy.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
        tabTherapyStudy.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);
        tabTherapyStudy.getColumnModel().getColumn(2).setPreferredWidth(columnThirdWidth);

        // Rows are twice the default height.
        tabTherapyStudy.setRowHeight(tabTherapyStudy.getRowHeight() * 2);

        tabTherapyStudy.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabTherapyStudy.setSelectionForeground(Color.WHITE);

        // The viewport width is the sum of the preferred column widths, so all columns fit at
        // their preferred size.
        int width = columnFirstWidth + columnSecondWidth + columnThirdWidth;
        // Half of the scroll pane's current preferred height. For example, 400 becomes 200.
        int height = (int) (therapyScrollPane.getPreferredSize().height * 0.5);
        therapyScrollPane.setPreferredSize(new Dimension(width, height));

        // Registered after the box is filled, so filling does not fire it. A programmatic
        // selection does fire it, so selecting anything other than "J" while loading data clears
        // every study.
        cbTherapieStudie.addActionListener(e -> {
                    String tmp = cbTherapieStudie.getSelectedItem().toString();
                    // The choice code is the text before the first colon, e.g. "J: ..." gives "J".
                    // Every item must contain a colon.
                    tmp = tmp.substring(0, tmp.indexOf(":"));
                    if ("J".equals(tmp))
                    {
                        addStudieButton.setEnabled(true);
                    } else
                    {
                        removeAllStudies();
                    }
                }
        );

        // Preselect the first row only when rows exist. setRowSelectionInterval throws on an empty
        // table.
        if (tabTherapyStudy.getRowCount() > 0)
        {
            tabTherapyStudy.setRowSelectionInterval(0, 0);
        }

        /* Buttons */
        JPanel buttonTherapyPanel = new JPanel(new GridBagLayout());
        buttonTherapyPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        addStudieButton.addActionListener(e -> {
                    // The dialog starts with an empty entry. Its result goes straight to
                    // addStudie, and then the sidebar and layout are refreshed.
                    String newEntry = TherapyStudyDialog.getInstance(evaClient).showDialog("", "\\$\\&");
                    addStudie(true, newEntry);
                    sidebar.revalidateCancerRegistryDataFormFields();
                    revalidate();
                }
        );

        removeStudieButton.addActionListener(e -> {
                    int selectedRow = tabTherapyStudy.getSelectedRow();

                    // With no row selected the click does nothing.
                    if (selectedRow < 0) return;
                    removeStudie(selectedRow);
                    sidebar.revalidateCancerRegistryDataFormFields();
                    revalidate();
                    // After the last study is removed the button is disabled, since nothing is
                    // left to delete.
                    if (countStudie == 0)
                    {
                        removeStudieButton.setEnabled(false);
                    }
                }
        );

        buttonTherapyPanel.add(addStudieButton, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        buttonTherapyPanel.add(removeStudieButton, util.Misc.createGBC(0, 1, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));

        JScrollPane syndromScrollPane = new JScrollPane(tabSyndrom);
        syndromScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        syndromScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

        // As with the study table, the model must be set before the column widths. This model
        // needs at least two columns.
        tabSyndrom.setModel(syndromTableModel);
        tabSyndrom.getTableHeader().setReorderingAllowed(false);
        tabSyndrom.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabSyndrom.setDefaultRenderer(Object.class, new SyndromTableCellRenderer());

        tabSyndrom.getColumnModel().getColumn(0).setPreferredWidth(columnFirstWidth);
        tabSyndrom.getColumnModel().getColumn(1).setPreferredWidth(columnSecondWidth);

        tabSyndrom.setRowHeight(tabSyndrom.getRowHeight() * 2);

        tabSyndrom.setSelectionBackground(ColorProvider.GREEN_TITLE_COLOR);
        tabSyndrom.setSelectionForeground(Color.WHITE);

        // The syndrome table has only two columns, so its width is the first two column widths
        // added together.
        width = columnFirstWidth + columnSecondWidth;
        height = (int) (syndromScrollPane.getPreferredSize().height * 0.5);
        syndromScrollPane.setPreferredSize(new Dimension(width, height));

        /* Buttons */
        JPanel buttonSyndromPanel = new JPanel(new GridBagLayout());
        buttonSyndromPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        addSyndromButton.addActionListener(e -> {
                    String newEntry = SyndromDialog.getInstance(evaClient).showDialog("", "\\$\\&");
                    addSyndrom(true, newEntry);
                    sidebar.revalidateCancerRegistryDataFormFields();
                    revalidate();
                }
        );

        // Mirrors the study remove button: it ignores clicks without a selection and is disabled
        // when countSyndrom reaches 0.
        removeSyndromButton.addActionListener(e -> {
                    int selectedRow = tabSyndrom.getSelectedRow();
                    if (selectedRow < 0) return;
                    removeSyndrom(selectedRow);
                    sidebar.revalidateCancerRegistryDataFormFields();
                    revalidate();
                    if (countSyndrom == 0)
                    {
                        removeSyndromButton.setEnabled(false);
                    }
                }
        );

        // Same guard as for the study table: an empty table must not get a selection interval.
        if (tabSyndrom.getRowCount() > 0)
        {
            tabSyndrom.setRowSelectionInterval(0, 0);
        }

        buttonSyndromPanel.add(addSyndromButton, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        buttonSyndromPanel.add(removeSyndromButton, util.Misc.createGBC(0, 1, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(lbMeldungEW, util.Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        // Labels sit in column 0 and their fields in column 1 of the same row.
        this.plModulDKKR.add(cbMeldungEW, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(mediumGap, 0, zeroGap, mediumGap)));

        this.plModulDKKR.add(lbMeldungAustausch, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(cbMeldungAustausch, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        this.plModulDKKR.add(lbTherapieStudie, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(cbTherapieStudie, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        // An empty label acts as a spacer row before the next section.
        this.plModulDKKR.add(new JLabel("    "), util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(new JLabel("<html><b>Therapiestudie</b></html>"), util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        // The button panel and its table share one row, with the buttons to the left of the table.
        this.plModulDKKR.add(buttonTherapyPanel, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(therapyScrollPane, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        this.plModulDKKR.add(new JLabel("    "), util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(new JLabel("<html><b>Syndom</b></html>"), util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(buttonSyndromPanel, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        this.plModulDKKR.add(syndromScrollPane, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        validateButtonsDKKR();
        // Revalidate and repaint so the newly added components are laid out and shown.
        revalidate();
        repaint();
    }

    private void fillPlModulProstata()
    {
        int row = 0;
        // The date fields are recreated on every call. Dates entered earlier are dropped, and the
        // new fields replace the old ones in the layout.
        dfDatumStanzen = new DateField(evaClient, "germanDate", " 01.01.2000 ");
        dfDatumStanzen.setEnabled(true);
        dfDatumPSA = new DateField(evaClient, "germanDate", " 01.01.2000 ");

        // The primary and secondary grade boxes are filled from the same list.
        ComboBoxUtility.getInstance().fillComboBox(cbGradPrimaer, getGradProstata());
        ComboBoxUtility.getInstance().fillComboBox(cbGradSekundaer, getGradProstata());
        ComboBoxUtility.getInstance().fillComboBox(cbErgebnisGleasonScore, getErgebnis());
        ComboBoxUtility.getInstance().fillComboBox(cbAnlassGleasonScore, getAnlass());
        ComboBoxUtility.getInstance().fillComboBox(cbKomplPostOP, ComboBoxUtility.getInstance().getJNU());

        // Remove the previous content first, so a repeated call does not add every component a
        // second time.
        plModulProstata.removeAll();
        plModulProstata.add(lbGradPrimaer, util.Misc.createGBC(0, row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(cbGradPrimaer, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(mediumGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbGradSekundaer, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(cbGradSekundaer, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbErgebnisGleasonScore, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(cbErgebnisGleasonScore, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbAnlassGleasonScore, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(cbAnlassGleasonScore, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbDatumStanzen, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(dfDatumStanzen, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbAnzahlStanzen, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(tfAnzahlStanzen, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbAnzahlPosStanzen, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(tfAnzahlPosStanzen, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbCaBefallStanze, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(tfCaBefallStanze, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbPsa, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(tfPsa, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbDatumPSA, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(dfDatumPSA, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));

        plModulProstata.add(lbKomplPostOP, util.Misc.createGBC(0, ++row, 1, new Insets(zeroGap, mediumGap, zeroGap, mediumGap)));
        plModulProstata.add(cbKomplPostOP, util.Misc.createGBC(1, row, GridBagConstraints.RELATIVE, new Insets(zeroGap, 0, zeroGap, mediumGap)));
        // Needed because this runs on a panel that may already be visible.
        revalidate();
        repaint();
    }
}
