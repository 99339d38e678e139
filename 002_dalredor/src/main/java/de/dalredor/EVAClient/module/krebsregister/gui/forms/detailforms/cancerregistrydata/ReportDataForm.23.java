package de.dalredor.EVAClient.module.krebsregister.gui.forms.detailforms.cancerregistrydata;

import de.dalredor.EVAClient.module.krebsregister.utility.ComboBoxUtility;
import de.dalredor.EVAClient.module.krebsregister.utility.DateField;
import de.dalredor.EVAClient.module.krebsregister.utility.GbcUtility;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Swing form for report data: a diagnosis field plus one panel each for clinical (prefix c) and
 * pathological (prefix p) TNM classification, laid out with GridBagLayout.
 */
public class ReportDataForm extends JPanel {

	/** Diagnosis */
	private final JTextField tfDiagnose = new JTextField();

	/**
	 * Panel for clinical TNM.
	 */
	private final JPanel plcTNM = new JPanel(new GridBagLayout());
	private final JLabel lbcVersion = new JLabel("Auflage");
	private final JLabel lbcDatum = new JLabel("Datum");
	private final JLabel lbcT = new JLabel("T");
	private final JLabel lbcN = new JLabel("N");
	private final JLabel lbcM = new JLabel("M");
	private final JLabel lbcStadium = new JLabel("Stadium");
	private final JLabel lbcSerumtumormarker = new JLabel("S");
	private final JLabel lbcPerineuralinvasion = new JLabel("Pn");
	private final JLabel lbcLymphgefaessinvasion = new JLabel("L");
	private final JLabel lbcVeneninvasion = new JLabel("V");
	private final JComboBox cbcUiccStadium = new JComboBox();
	private DateField dfctnmDatum;
	private final JPanel plpTNM = new JPanel(new GridBagLayout());
	/**
	 * The pathological panel has its own labels even where the text matches the clinical ones,
	 * because a Swing component can belong to only one container at a time.
	 */
	private final JLabel lbpVersion = new JLabel("Auflage");
	private final JLabel lbpDatum = new JLabel("Datum");
	private final JLabel lbpTNM = new JLabel("TNM");
	private final JLabel lbcTNM = new JLabel("TNM");
	private final JLabel lbpT = new JLabel("T");
	private final JLabel lbpN = new JLabel("N");
	private final JLabel lbpM = new JLabel("M");
	private final JLabel lbpStadium = new JLabel("Stadium");
	private final JLabel lbpSerumtumormarker = new JLabel("S");
	private final JLabel lbpPerineuralinvasion = new JLabel("Pn");
	private final JLabel lbpLymphgefaessinvasion = new JLabel("L");
	private final JLabel lbpVeneninvasion = new JLabel("V");
	private final JComboBox cbpUiccStadium = new JComboBox();
	private JComboBox cbpSerumtumormarker = new JComboBox();
	private JComboBox cbpPerineuralinvasion = new JComboBox();
	private JComboBox cbpLymphgefaessinvasion = new JComboBox();
	private JComboBox cbpVeneninvasion = new JComboBox();
	private JComboBox cbpVersionTNM = new JComboBox();
	private JComboBox cbpCpuPraefixT = new JComboBox();
	private JComboBox cbpCpuPraefixN = new JComboBox();
	private JComboBox cbpCpuPraefixM = new JComboBox();
	private JComboBox cbpT = new JComboBox();
	private JComboBox cbpN = new JComboBox();
	private JComboBox cbpM = new JComboBox();
	private JComboBox cbpSymbol = new JComboBox();
	/* clinical */
	private JComboBox cbcSerumtumormarker = new JComboBox();
	private JComboBox cbcPerineuralinvasion = new JComboBox();
	private JComboBox cbcLymphgefaessinvasion = new JComboBox();
	private JComboBox cbcVeneninvasion = new JComboBox();
	private JComboBox cbcVersionTNM = new JComboBox();
	private JComboBox cbcCpuPraefixT = new JComboBox();
	private JComboBox cbcCpuPraefixN = new JComboBox();
	private JComboBox cbcCpuPraefixM = new JComboBox();
	private JComboBox cbcT = new JComboBox();
	private JComboBox cbcN = new JComboBox();
	private JComboBox cbcM = new JComboBox();
	private JComboBox cbcSymbol = new JComboBox();
	private JCheckBox chkcSymbolA = new JCheckBox();
	private JCheckBox chkpSymbolA = new JCheckBox();
	/** Date pathology */
	private final DateField dfptnmDatum;
	/**
	 * The gaps are read once, when the panel is created, from the shared GbcUtility instance.
	 * Later changes there do not reach an existing form.
	 */
	private final int zeroGap = GbcUtility.getInstance().getZeroGap();
	private final int smallGap = GbcUtility.getInstance().getSmallGap();
	private final int mediumGap = GbcUtility.getInstance().getMediumGap();
	private final int largeGap = GbcUtility.getInstance().getLargeGap();

	/**
	 * Fill pathological TNM classification panel.
	 */
	private void fillPlpTNMlong() {
		ComboBoxUtility.getInstance().fillComboBox(cbpUiccStadium, ComboBoxUtility.getInstance().fillUICCStadium());
		ComboBoxUtility.getInstance().fillComboBox(cbpVersionTNM, ComboBoxUtility.getInstance().fillVersionTNM());
		ComboBoxUtility.getInstance().fillComboBox(cbpCpuPraefixT, ComboBoxUtility.getInstance().getCpuPraefix());
		ComboBoxUtility.getInstance().fillComboBox(cbpCpuPraefixN, ComboBoxUtility.getInstance().getCpuPraefix());
		ComboBoxUtility.getInstance().fillComboBox(cbpCpuPraefixM, ComboBoxUtility.getInstance().getCpuPraefix());
		// The T, N and M choices are built from the diagnosis text as it stands at this call.
		// Later edits to tfDiagnose do not rebuild these lists here.
		ComboBoxUtility.getInstance().fillComboBox(cbpT, fillTValues(tfDiagnose.getText()));
		ComboBoxUtility.getInstance().fillComboBox(cbpN, fillNValues(tfDiagnose.getText()));
		ComboBoxUtility.getInstance().fillComboBox(cbpM, fillMValues(tfDiagnose.getText()));
		ComboBoxUtility.getInstance().fillComboBox(cbpLymphgefaessinvasion, ComboBoxUtility.getInstance().getLymphgefaessinvasion());
		ComboBoxUtility.getInstance().fillComboBox(cbpVeneninvasion, ComboBoxUtility.getInstance().getVeneninvasion());
		ComboBoxUtility.getInstance().fillComboBox(cbpPerineuralinvasion, ComboBoxUtility.getInstance().getPerineuralinvasion());
		ComboBoxUtility.getInstance().fillComboBox(cbpSerumtumormarker, ComboBoxUtility.getInstance().getSerumtumormarker());

		// Index 3 only works when fillVersionTNM() supplies at least four entries; with fewer,
		// JComboBox throws IllegalArgumentException. The call must come after the fill above,
		// because an empty box rejects every index except -1.
		cbpVersionTNM.setSelectedIndex(3);

		int row = 0;
		// Row starts at 0 and is pre-incremented, so the first row used is 1. GridBagLayout gives
		// an empty row no height, so nothing shows above the date.
		plpTNM.add(lbpDatum, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plpTNM.add(dfptnmDatum, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		plpTNM.add(lbpVersion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
		plpTNM.add(cbpVersionTNM, util.Misc.createGBC(1, row, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

		JPanel plA = new JPanel(new GridBagLayout());
		plA.add(new JLabel("a"), util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
		plA.add(chkpSymbolA, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

		// The "a" sub-panel sits in the value column with no label in column 0, so it lines up
		// under the version box.
		plpTNM.add(plA, util.Misc.createGBC(1, ++row, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

		plpTNM.add(lbpTNM, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		JPanel plTNM1 = new JPanel(new GridBagLayout());
		plTNM1.add(cbpCpuPraefixT, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM1.add(lbpT, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		// The T value spans grid columns 2 and 3, so the opening bracket goes to column 4, and the
		// symbol and closing bracket follow in 5 and 6.
		plTNM1.add(cbpT, util.Misc.createGBC(2, 0, 2, new Insets(zeroGap, smallGap, zeroGap, zeroGap)));
		plTNM1.add(new JLabel("("), util.Misc.createGBC(4, 0, 1, new Insets(zeroGap, largeGap, zeroGap, largeGap)));
		plTNM1.add(cbpSymbol, util.Misc.createGBC(5, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM1.add(new JLabel(")"), util.Misc.createGBC(6, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plpTNM.add(plTNM1, util.Misc.createGBC(1, row, 3, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		JPanel plTNM2 = new JPanel(new GridBagLayout());
		// Unlike the T row, this starts at column 1. Column 0 stays empty and GridBagLayout gives
		// it no width, so the prefix still sits at the left edge.
		plTNM2.add(cbpCpuPraefixN, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM2.add(lbpN, util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plTNM2.add(cbpN, util.Misc.createGBC(3, 0, 2, new Insets(zeroGap, smallGap, zeroGap, zeroGap)));
		plpTNM.add(plTNM2, util.Misc.createGBC(1, ++row, 3, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		JPanel plTNM3 = new JPanel(new GridBagLayout());
		plTNM3.add(cbpCpuPraefixM, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM3.add(lbpM, util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plTNM3.add(cbpM, util.Misc.createGBC(3, 0, 2, new Insets(zeroGap, smallGap, zeroGap, zeroGap)));
		plpTNM.add(plTNM3, util.Misc.createGBC(1, ++row, 3, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		plpTNM.add(lbpLymphgefaessinvasion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plpTNM.add(cbpLymphgefaessinvasion, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plpTNM.add(lbpVeneninvasion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plpTNM.add(cbpVeneninvasion, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plpTNM.add(lbpPerineuralinvasion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plpTNM.add(cbpPerineuralinvasion, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plpTNM.add(lbpSerumtumormarker, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plpTNM.add(cbpSerumtumormarker, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		plpTNM.add(lbpStadium, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		// Only the last pathological row gets a bottom inset, which leaves space below the stage
		// selector.
		plpTNM.add(cbpUiccStadium, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, mediumGap, zeroGap)));
	}

	/**
	 * Fill clinical TNM classification panel.
	 */
	private void fillPlcTNMlong() {
		ComboBoxUtility.getInstance().fillComboBox(cbcUiccStadium, ComboBoxUtility.getInstance().fillUICCStadium());
		ComboBoxUtility.getInstance().fillComboBox(cbcVersionTNM, ComboBoxUtility.getInstance().fillVersionTNM());
		ComboBoxUtility.getInstance().fillComboBox(cbcCpuPraefixT, ComboBoxUtility.getInstance().getCpuPraefix());
		ComboBoxUtility.getInstance().fillComboBox(cbcCpuPraefixN, ComboBoxUtility.getInstance().getCpuPraefix());
		ComboBoxUtility.getInstance().fillComboBox(cbcCpuPraefixM, ComboBoxUtility.getInstance().getCpuPraefix());
		ComboBoxUtility.getInstance().fillComboBox(cbcT, fillTValues(tfDiagnose.getText()));
		ComboBoxUtility.getInstance().fillComboBox(cbcN, fillNValues(tfDiagnose.getText()));
		ComboBoxUtility.getInstance().fillComboBox(cbcM, fillMValues(tfDiagnose.getText()));
		ComboBoxUtility.getInstance().fillComboBox(cbcSymbol, ComboBoxUtility.getInstance().fillSymbol());
		ComboBoxUtility.getInstance().fillComboBox(cbcLymphgefaessinvasion, ComboBoxUtility.getInstance().getLymphgefaessinvasion());
		ComboBoxUtility.getInstance().fillComboBox(cbcVeneninvasion, ComboBoxUtility.getInstance().getVeneninvasion());
		ComboBoxUtility.getInstance().fillComboBox(cbcPerineuralinvasion, ComboBoxUtility.getInstance().getPerineuralinvasion());
		ComboBoxUtility.getInstance().fillComboBox(cbcSerumtumormarker, ComboBoxUtility.getInstance().getSerumtumormarker());

		// Same rule as in the pathological panel: fillVersionTNM() must yield at least four
		// entries, and the box must be filled before index 3 is selected.
		cbcVersionTNM.setSelectedIndex(3);

		int row = 0;
		plcTNM.add(lbcDatum, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plcTNM.add(dfctnmDatum, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plcTNM.add(lbcVersion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, mediumGap)));
		plcTNM.add(cbcVersionTNM, util.Misc.createGBC(1, row, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

		JPanel plA = new JPanel(new GridBagLayout());
		plA.add(new JLabel("a"), util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
		plA.add(chkcSymbolA, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));
		// The clinical "a" row also carries a label explaining that the classification was set by
		// autopsy; the pathological row shows only the check box.
		plA.add(new JLabel("(Die Klassifikation wurde durch eine Autopsie festgelegt.)"), util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

		plcTNM.add(plA, util.Misc.createGBC(1, ++row, 1, new Insets(zeroGap, zeroGap, zeroGap, mediumGap)));

		plcTNM.add(lbcTNM, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		JPanel plTNM1 = new JPanel(new GridBagLayout());
		plTNM1.add(cbcCpuPraefixT, util.Misc.createGBC(0, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM1.add(lbcT, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plTNM1.add(cbcT, util.Misc.createGBC(2, 0, 2, new Insets(zeroGap, smallGap, zeroGap, zeroGap)));
		plTNM1.add(new JLabel("("), util.Misc.createGBC(4, 0, 1, new Insets(zeroGap, largeGap, zeroGap, largeGap)));
		plTNM1.add(cbcSymbol, util.Misc.createGBC(5, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM1.add(new JLabel(")"), util.Misc.createGBC(6, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plcTNM.add(plTNM1, util.Misc.createGBC(1, row, 3, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		JPanel plTNM2 = new JPanel(new GridBagLayout());
		plTNM2.add(cbcCpuPraefixN, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM2.add(lbcN, util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plTNM2.add(cbcN, util.Misc.createGBC(3, 0, 2, new Insets(zeroGap, smallGap, zeroGap, zeroGap)));
		plcTNM.add(plTNM2, util.Misc.createGBC(1, ++row, 3, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		JPanel plTNM3 = new JPanel(new GridBagLayout());
		plTNM3.add(cbcCpuPraefixM, util.Misc.createGBC(1, 0, 1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plTNM3.add(lbcM, util.Misc.createGBC(2, 0, 1, new Insets(zeroGap, largeGap, zeroGap, zeroGap)));
		plTNM3.add(cbcM, util.Misc.createGBC(3, 0, 2, new Insets(zeroGap, smallGap, zeroGap, zeroGap)));
		plcTNM.add(plTNM3, util.Misc.createGBC(1, ++row, 3, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		plcTNM.add(lbcLymphgefaessinvasion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plcTNM.add(cbcLymphgefaessinvasion, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plcTNM.add(lbcVeneninvasion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plcTNM.add(cbcVeneninvasion, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plcTNM.add(lbcPerineuralinvasion, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plcTNM.add(cbcPerineuralinvasion, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
		plcTNM.add(lbcSerumtumormarker, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plcTNM.add(cbcSerumtumormarker, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));

		plcTNM.add(lbcStadium, util.Misc.createGBC(0, ++row, 1, new Insets(mediumGap, mediumGap, zeroGap, zeroGap)));
		plcTNM.add(cbcUiccStadium, util.Misc.createGBC(1, row, -1, new Insets(zeroGap, zeroGap, zeroGap, zeroGap)));
	}

	/**
	 * Set buttons enable/disable.
	 *
	 * @param enable
	 *	true or false
	 * @param elements
	 *	buttons to enable/disable
	 */
	private void setButtonGroupEnable(final boolean enable, Enumeration elements) {
		// The enumeration is consumed and can be walked only once, so callers must pass a fresh
		// one each time. An empty enumeration changes nothing.
		while (elements.hasMoreElements()) {
			// Every element must be an AbstractButton; any other type causes a ClassCastException,
			// and buttons already handled keep their new state.
			AbstractButton button = (AbstractButton) elements.nextElement();
			button.setEnabled(enable);
		}
	}


}
