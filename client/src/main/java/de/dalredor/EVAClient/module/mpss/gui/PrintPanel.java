/*
 * Builds a white Swing form for the MPSS pain staging. It has ten combo boxes that each offer the
 * scores 1 to 3 for one item of four axes, placed with MigLayout beside descriptive labels, and
 * further labels that show each axis sum, each axis stage and the overall results. setCBValues
 * fetches a record through DBHandler.getDokumentation, selects the matching scores and then calls
 * sum. sum writes the axis sums and stages into labels, and getGesamtStadium reads those stage
 * labels back, so the labels are the state shared between the computing methods. The three
 * create*Label helpers differ only in size increase and text colour.
 */
package de.dalredor.EVAClient.module.mpss.gui;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.ListExComboBoxSearchable;
import com.jidesoft.grid.ListComboBoxShrinkSearchableSupport;

import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.module.mpss.dialogs.MpssIndexDialog;
import de.dalredor.EVAClient.module.mpss.utils.Constants;
import de.dalredor.EVAClient.module.mpss.utils.DBHandler;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Eingabemaske für das Ausfüllen der MPSS-Einschätzung des Patienten
 * 
 */
public class PrintPanel extends javax.swing.JPanel {

	/**
	 * Referenz auf das MpssIndexDialog, welches diese Klasse benutzt.
	 */
	protected MpssIndexDialog mpssIndexDialog;

	/**
	 * Zusätzliches Panel mit MigLayout.
	 */
	public JPanel printPanel;

	/**
	 * Comboboxen für die Auswahl der Einstufungen der einzelnen Items der
	 * 4Achsen.
	 */
	protected ListExComboBox cb1, cb2, cb3, cb4, cb5, cb6, cb7, cb8, cb9, cb10;

	/**
	 * Labels
	 */
	private JLabel lb1, lb2, lb3, lb4, lb5, lb6, lb7, lb8, lb9, lb10, lb11, lb12, lb13, lb14, lb15, lb16, lb17, lb18,
			lb19, lb20, lb21, lb22, lb23, lb24, lb25, lb26, lb27, lb28, lb29, lb30, lb31, lb32, lb33, lb34, lb35, lb36,
			lb37, lb38, lb39, lb40, lb41, lb42, lb43, lb44, lb45, lb46, lb47, lb48, lb49, lb50, lb51, lb52, lb53, lb54,
			lb55, lb56, lb57, lb58, lb59, lb60, lb61, lb62, lb63, lb64, lb65, lb66, lb67;

	/**
	 * Leere Panels als Platzhalter im Layout des Ergebnisbereichs.
	 */
	private JPanel mpssResultPanel, mpssResultPanel1, mpssEmptyPanel3, mpssEmptyPanel6, mpssEmptyPanel5, mpssEmptyPanel4,
			mpssEmptyPanel, mpssResultPanel4;

	// ########################//
	// // Konstruktor
	// ########################//
	/**
	 * Konstruktur der Klasse
	 * 
	 * @param mpssIndexDialog
	 *            Referenz auf das MpssIndexDialog, welches diese Klasse benutzt
	 */
	public PrintPanel(MpssIndexDialog mpssIndexDialog) {
		this.mpssIndexDialog = mpssIndexDialog;
		// Every combo and label field is created here, so setCBValues and sum can only work after
		// construction; until then those fields are null.
		initComponents();
	}

	/**
	 * Initialisiert die oberfläche
	 */
	public void initComponents() {
		// --- Grundsetup des Panels, welches alle Widgets enthält ---/
		setLayout(new MigLayout());
		printPanel = new JPanel(new MigLayout());
		setBackground(Color.WHITE);

		// --- Erzeugung der Combobox-Modelle ---/
		// In diesem Array werden die Einträge fetsgelegt, die in den
		// Comboboxen angeboten werden.
		Integer[] comboBoxListe = { 1, 2, 3 };

		// Für jede Combobox ein Modell erzeugen, welches "searchable" für
		// das Suchen nach Einträgen enthält
		cb1 = new ListExComboBox(comboBoxListe);
		// The searchable support is built only for its effect on cb1 and is not stored; the same
		// setup repeats for cb2 to cb10. Each combo holds the Integer items 1, 2 and 3, which the
		// getSelectedItem methods cast back to Integer.
		new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb1));
		cb1.setRenderer(new CommonComboBoxRenderer());
		cb1.setBackground(new Color(210, 230, 255));

		cb2 = new ListExComboBox(comboBoxListe);
		new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb2));
		cb2.setRenderer(new CommonComboBoxRenderer());
		cb2.setBackground(new Color(210, 230, 255));

		cb3 = new ListExComboBox(comboBoxListe);
		new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb3));
		cb3.setRenderer(new CommonComboBoxRenderer());
		cb3.setBackground(new Color(210, 230, 255));

		cb4 = new ListExComboBox(comboBoxListe);
		new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb4));
		cb4.setRenderer(new CommonComboBoxRenderer());
		cb4.setBackground(new Color(210, 230, 255));

		cb5 = new ListExComboBox(comboBoxListe);
		new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb5));
		cb5.setRenderer(new CommonComboBoxRenderer());
		cb5.setBackground(new Color(210, 230, 255));

		cb6 = new ListExComboBox(comboBoxListe);
		new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb6));
		cb6.setRenderer(new CommonComboBoxRenderer());
		cb6.setBackground(new Color(210, 230, 255));

		cb7 = new ListExComboBox(comboBoxListe);
		new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb7));
		cb7.setRenderer(new CommonComboBoxRenderer());
		cb7.setBackground(new Color(210, 230, 255));

		cb8 = new ListExComboBox(comboBoxListe);
		new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb8));
		cb8.setRenderer(new CommonComboBoxRenderer());
		cb8.setBackground(new Color(210, 230, 255));

		cb9 = new ListExComboBox(comboBoxListe);
		new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb9));
		cb9.setRenderer(new CommonComboBoxRenderer());
		cb9.setBackground(new Color(210, 230, 255));

		cb10 = new ListExComboBox(comboBoxListe);
		new ListComboBoxShrinkSearchableSupport(new ListExComboBoxSearchable(cb10));
		cb10.setRenderer(new CommonComboBoxRenderer());
		cb10.setBackground(new Color(210, 230, 255));

		// --- Erzeugung der Labels ---/
		lb1 = createTitelLabel("Achse 1: Zeitliche Aspekte");
		// These are the column headings: item text, chosen value, axis sum and axis stage. The
		// combos, sums and stages in later rows line up under them.
		lb2 = createTitelLabel("Wert");
		lb3 = createTitelLabel("Achsensumme");
		lb4 = createTitelLabel("Achsenstadium");

		// Each item group is a heading followed by three option labels numbered 1 to 3, and the
		// number chosen in that group's combo box is the item's score.
		lb5 = createHeadingLabel("Auftretensh\u00e4ufigkeit");
		lb6 = createLabel("      1. einmal t\u00e4glich oder seltener");
		lb7 = createLabel("      2. mehrmals t\u00e4glich");
		lb8 = createLabel("      3. dauernd");

		lb43 = createHeadingLabel("Dauer");
		lb44 = createLabel("      1. bis zu mehreren Stunden");
		lb45 = createLabel("      2. mehrere Tage");
		lb46 = createLabel("      3. l\u00e4nger als eine Woche oder dauernd");

		lb47 = createHeadingLabel("Intensit\u00e4tswechsel");
		lb48 = createLabel("      1. h\u00e4ufig");
		lb49 = createLabel("      2. gelegentlich");
		lb50 = createLabel("      3. nie");

		lb9 = createTitelLabel("Achse 2: R\u00e4umliche Aspekte");

		lb10 = createHeadingLabel("Schmerzbild");
		lb11 = createLabel("      1. monolokul\u00e4r");
		lb12 = createLabel("      2. bilokul\u00e4r");
		lb13 = createLabel("      3. multilokul\u00e4r oder Panalgesie");

		lb14 = createTitelLabel("Achse 3: Medikamenteneinnahmeverhalten");

		lb15 = createHeadingLabel("Medikamenteneinnahme");
		lb16 = createLabel("      1. unregelm\u00e4\u00dfiger Gebrauch von");
		lb17 = createLabel("         max.2 peripheren Analgetika");
		lb18 = createLabel("      2. max.3 peripheren Analgetika,");
		lb19 = createLabel("         h\u00f6chstens 2 regelm\u00e4\u00dfig");
		lb20 = createLabel("      3. regelm\u00e4\u00dfig mehr als 2 periphere");
		lb21 = createLabel("         Analgetika oder zentralwirkende Analgetika");

		lb22 = createHeadingLabel("Anzahl der Entzugsbehandlungen");
		lb23 = createLabel("      1. keine");
		lb24 = createLabel("      2. eine");
		lb25 = createLabel("      3. mehr als eine Entzugbehandlung");

		lb26 = createTitelLabel("Achse 4: Inanspruchnahme des Gesundheitswesens");

		lb27 = createHeadingLabel("Wechsel des pers\u00f6nlichen Arztes");
		lb28 = createLabel("      1. kein Wechsel");
		lb29 = createLabel("      2. max 3 Wechsel");
		lb30 = createLabel("      3. mehr als 3 Wechsel");

		lb31 = createHeadingLabel("Schmerzbedingte Krankenhausaufenthalte");
		lb32 = createLabel("      1. bis 1");
		lb33 = createLabel("      2. 2 bis 3");
		lb34 = createLabel("      3. mehr als 3");

		lb35 = createHeadingLabel("Schmerzbedingte Operationen");
		lb36 = createLabel("      1. bis 1");
		lb37 = createLabel("      2. 2 bis 3");
		lb38 = createLabel("      3. mehr als 3");

		lb39 = createHeadingLabel("Schmerzbedingte Rehabilitationsma\u00dfnahmen");
		lb40 = createLabel("      1. keine");
		lb41 = createLabel("      2. bis 2");
		lb42 = createLabel("      3. mehr als 2");

		// lb51 to lb54 start empty and receive the axis sums from sum().
		lb51 = createTitelLabel("");
		lb52 = createTitelLabel("");
		lb53 = createTitelLabel("");
		lb54 = createTitelLabel("");

		// lb55 to lb58 receive the axis stage as I, II or III. getGesamtStadium reads them back
		// and counts any other text, including the initial empty text, as 0.
		lb55 = createTitelLabel("");
		lb56 = createTitelLabel("");
		lb57 = createTitelLabel("");
		lb58 = createTitelLabel("");
		lb58 = createTitelLabel("");

		lb59 = createTitelLabel("Addition der Achsensumme  ");
		lb61 = createTitelLabel("Addition der Achsenstadium");

		// lb60 shows the total of all ten scores from getAddition, framed green.
		lb60 = createTitelLabel("");
		lb60.setBorder(BorderFactory.createLineBorder(Color.GREEN, 3));

		// lb62 shows the overall stage derived from the sum of the four axis stages, framed red.
		lb62 = createTitelLabel("");
		lb62.setBorder(BorderFactory.createLineBorder(Color.RED, 3));

		// This legend maps the sum of the axis stages to the overall stage, using the same
		// thresholds as the end of sum().
		lb63 = createTitelLabel("Gesamtstadium       ");
		lb64 = createTitelLabel("4 - 6               I ");
		lb65 = createTitelLabel("7 - 8               II ");
		lb66 = createTitelLabel("9 - 12              III ");
		// lb67 shows the plain sum of the four axis stages, framed yellow.
		lb67 = createTitelLabel("");
		lb67.setBorder(BorderFactory.createLineBorder(Color.YELLOW, 3));

		// --- Hinzufügen aller Widgets zum Panel ---/
		add(lb1, "gap right 30");
		// MigLayout puts each added component in the next cell of the current row until a "wrap"
		// constraint ends that row. These four heading cells form the first row.
		add(lb2, "align center, gap right 30");
		add(lb3, "gap right 30");
		add(lb4, "align right ,wrap");

		add(lb5, "wrap");

		add(lb6, "wrap");
		add(lb7, "gap right 30");
		// Each combo sits in the row of its item's option 2. For the first item of an axis, that
		// axis's sum and stage labels follow in the same row, in the third and fourth columns.
		add(cb1, "align center, gap right 30");
		add(lb51, "align center");
		add(lb55, "align center,wrap");

		add(lb8, "wrap");
		add(lb43, "wrap");
		add(lb44, "wrap");
		add(lb45, "gap right 30");
		add(cb2, "align center, gap right 30,wrap");

		add(lb46, "wrap");

		add(lb47, "wrap");

		add(lb48, "wrap");

		add(lb49, "gap right 30");
		add(cb3, "align center,gap right 30,wrap");

		add(lb50, "wrap");
		add(lb15, "wrap");
		add(lb9, "wrap");

		add(lb10, "wrap");
		add(lb11, "wrap");
		add(lb12, "gap right 30");
		add(cb4, "align center,gap right 30");
		add(lb52, "align center");
		add(lb56, "align center, wrap");

		add(lb13, "wrap");

		add(lb14, "wrap");
		add(lb15, "wrap");
		add(lb16, "wrap");
		add(lb17, "wrap");
		add(lb18, "gap right 30");
		add(cb5, "align center,gap right 30");
		add(lb53, "align center");
		add(lb57, "align center,wrap");

		add(lb19, "wrap");
		add(lb20, "wrap");
		add(lb21, "wrap");
		add(lb22, "wrap");
		add(lb23, "wrap");
		add(lb24, "gap right 30");
		add(cb6, "align center,gap right 30,wrap");

		add(lb25, "wrap");

		add(lb26, "wrap");

		add(lb27, "wrap");
		add(lb28, "wrap");
		add(lb29, "gap right 30");
		add(cb7, "align center,gap right 30");
		add(lb54, "align center");
		add(lb58, "aligncenter,wrap");

		add(lb30, "wrap");
		add(lb31, "wrap");
		add(lb32, "wrap");
		add(lb33, "gap right 30");
		add(cb8, "align center,gap right 30,wrap");

		add(lb34, "wrap");
		add(lb35, "wrap");
		add(lb36, "wrap");
		add(lb37, "gap right 30");
		add(cb9, "align center,gap right 30,wrap");

		add(lb38, "wrap");

		add(lb39, "wrap");
		add(lb40, "wrap");

		add(lb67, "align center");
		add(lb63, "align center,wrap");

		add(lb41, "gap right 30");
		add(cb10, "align center,gap right 30,wrap");

		add(lb41, "gap right 30");
		add(cb10, "align center,gap right 30");
		// These empty panels are only cell fillers that push the legend labels into the last
		// column.
		mpssEmptyPanel3 = new JPanel(new MigLayout());
		add(mpssEmptyPanel3);
		add(lb64, "align center, wrap");

		add(lb42, "gap right 30");

		mpssEmptyPanel4 = new JPanel(new MigLayout());
		add(mpssEmptyPanel4);
		mpssEmptyPanel5 = new JPanel(new MigLayout());
		add(mpssEmptyPanel5);
		mpssEmptyPanel6 = new JPanel(new MigLayout());
		add(mpssEmptyPanel6);

		add(lb65, "align center,wrap");

		// mpssResultPanel and mpssResultPanel1 are added empty as fillers in the summary rows.
		mpssResultPanel = new JPanel(new MigLayout());
		mpssResultPanel1 = new JPanel(new MigLayout());

		// In the summary row, the caption is followed by a filler, the total score lb60 and a
		// legend line.
		add(lb59, "align center");

		add(mpssResultPanel);
		add(lb60, "align center");

		add(lb66, "align center, wrap");

		add(lb61, "align center");

		add(mpssResultPanel1);

		add(mpssEmptyPanel6);
		add(lb67, "gap right 50,wrap");
		add(lb63, "align center");

		mpssResultPanel4 = new JPanel(new MigLayout());

		add(mpssResultPanel4);
		mpssEmptyPanel = new JPanel(new MigLayout());
		add(mpssEmptyPanel);

		add(lb62, "align right 30");
	}

	// ########################//
	// // Methoden
	// ########################//
	/**
	 * Erzeugt ein Titel-Label. (Label für einen Hauptbereich, z.B.
	 * "Achse 1 : Zeitliche Aspekte")
	 * 
	 * @param value
	 *            Text auf dem Label
	 * @return Das Labelobjekt
	 */
	protected JLabel createTitelLabel(String value) {
		JLabel lab = new JLabel(value);
		Font font = lab.getFont();
		// deriveFont keeps the font family and replaces style and size. For example, a default
		// size of 12 gives a bold title of 15, while headings get 14 and items get 13.
		font = font.deriveFont(Font.BOLD, font.getSize() + 3);
		lab.setFont(font);
		// Title text is drawn in Constants.BACKGROUNDCOLOR, whereas headings and items are black.
		lab.setForeground(Constants.BACKGROUNDCOLOR);
		return lab;
	}

	/**
	 * Erzeugt ein Stichpunkt-Label. (Label für einen speziellen Unterbereich,
	 * z.B. "Auftretenshäufigkeit").
	 * 
	 * @param value
	 *            Text auf dem Label
	 * @return Das Labelobjekt
	 */
	protected JLabel createHeadingLabel(String value) {
		JLabel lab = new JLabel(value);
		Font font = lab.getFont();
		// Headings are bold and two points above the default label size.
		font = font.deriveFont(Font.BOLD, font.getSize() + 2);
		lab.setFont(font);
		lab.setForeground(Color.black);
		return lab;
	}

	/**
	 * Erzeugt ein normales Label. (z.B. für die einzelnen Items innerhalb
	 * eines Unterbereichs, wie "1. einmal täglich oder seltener")
	 * 
	 * @param value
	 *            Text auf dem Label
	 * @return Das Labelobjekt
	 */
	protected JLabel createLabel(String value) {
		JLabel lab = new JLabel(value);
		Font font = lab.getFont();
		// Item labels are also bold but only one point larger, so size alone sets them apart from
		// headings.
		font = font.deriveFont(Font.BOLD, font.getSize() + 1);
		lab.setFont(font);
		lab.setForeground(Color.black);
		return lab;
	}

	/**
	 * Gibt die Summe der ausgewahlten Eintragen in den Comboboxen von Achse1
	 * zurück.
	 * 
	 * @return Summe der Eintragen in Achse1
	 */
	private String getSelectedItem1() {
		int value = 0;

		// The result stays 0 unless all three axis-1 items are chosen, so a partial selection
		// never gives a partial sum. With 1, 2 and 3 selected the result is "6".
		if (cb1.getSelectedItem() != null && cb2.getSelectedItem() != null && cb3.getSelectedItem() != null) {
			value = ((Integer) cb1.getSelectedItem()) + ((Integer) cb2.getSelectedItem())
					+ ((Integer) cb3.getSelectedItem());

		}

		// The sum is returned as text because sum writes it straight into lb51; getAddition parses
		// it back.
		return String.valueOf(value);

	}

	/**
	 * Gibt der ausgewahlten Eintrag in der Combobox von Achse2 zurück.
	 * 
	 * @return Summe der Eintragen in Achse2
	 */
	private String getSelectedItem2() {
		int value = 0;
		// Axis 2 has a single item, so its sum is that score, or 0 when nothing is selected.
		if (cb4.getSelectedItem() != null) {
			value = (((Integer) cb4.getSelectedItem()));
		}
		return String.valueOf(value);

	}

	/**
	 * Gibt die Summe der ausgewahlten Eintragen in den Comboboxen von Achse3
	 * zurück.
	 * 
	 * @return Summe der Eintragen in Achse3
	 */
	private String getSelectedItem3() {
		int value = 0;

		// Both axis-3 items must be chosen, giving a sum from 2 to 6.
		if (cb5.getSelectedItem() != null && cb6.getSelectedItem() != null) {
			value = ((Integer) cb5.getSelectedItem()) + ((Integer) cb6.getSelectedItem());
		}
		return String.valueOf(value);

	}

	/**
	 * Gibt die Summe der ausgewahlten Eintragen in den Comboboxen von Achse4
	 * zurück.
	 * 
	 * @return Summe der Eintragen in Achse4
	 */
	private String getSelectedItem4() {
		int value = 0;

		// All four axis-4 items must be chosen. The sum then ranges from 4 to 12, for example
		// 1+2+1+3 = 7.
		if (cb7.getSelectedItem() != null && cb8.getSelectedItem() != null && cb9.getSelectedItem() != null
				&& cb10.getSelectedItem() != null) {
			value = ((Integer) cb7.getSelectedItem()) + ((Integer) cb8.getSelectedItem())
					+ ((Integer) cb9.getSelectedItem()) + ((Integer) cb10.getSelectedItem());
		}
		return String.valueOf(value);

	}

	/**
	 * Setzt den Text (Einstufung) für zugehörige Combobox
	 * 
	 * @param datum
	 *            Datum für den gesuchten MPSS Einträge
	 */
	public void setCBValues(String datum) {
		// Die Werte sind durch "$&" getrennt; leere Werte am Ende bleiben erhalten
		String[] values = DBHandler.getDokumentation(datum).split("\\$\\&", -1);

		// The record must split into at least ten fields in the order cb1 to cb10, or indexing the
		// array throws ArrayIndexOutOfBoundsException. A non-empty field that is not an integer
		// makes Integer.valueOf throw NumberFormatException. An empty field leaves that combo's
		// current selection unchanged. For a record starting "1$&2$&3", cb1 gets 1, cb2 gets 2 and
		// cb3 gets 3.
		if (!values[0].isEmpty()) {
			cb1.setSelectedItem(Integer.valueOf(values[0]));
		}
		if (!values[1].isEmpty()) {
			cb2.setSelectedItem(Integer.valueOf(values[1]));
		}
		if (!values[2].isEmpty()) {
			cb3.setSelectedItem(Integer.valueOf(values[2]));
		}
		if (!values[3].isEmpty()) {
			cb4.setSelectedItem(Integer.valueOf(values[3]));
		}
		if (!values[4].isEmpty()) {
			cb5.setSelectedItem(Integer.valueOf(values[4]));
		}
		if (!values[5].isEmpty()) {
			cb6.setSelectedItem(Integer.valueOf(values[5]));
		}
		if (!values[6].isEmpty()) {
			cb7.setSelectedItem(Integer.valueOf(values[6]));
		}
		if (!values[7].isEmpty()) {
			cb8.setSelectedItem(Integer.valueOf(values[7]));
		}
		if (!values[8].isEmpty()) {
			cb9.setSelectedItem(Integer.valueOf(values[8]));
		}
		if (!values[9].isEmpty()) {
			cb10.setSelectedItem(Integer.valueOf(values[9]));
		}

		// This recalculates all sums and stages from the new selections. Without it, the result
		// labels keep the values of the previous record.
		sum();

	}

	/**
	 * Berechnet die Summe aller Achsensummen der MPSS Einstufung
	 * 
	 * @return String, welche die Addition darstellt.
	 */
	private String getAddition() {
		int value = 0;

		// Adds the four axis sums. An axis with any unselected item contributes 0, so the total
		// covers only complete axes; for example, axes of 6, 2, 4 and 7 give "19".
		value = Integer.parseInt(getSelectedItem4()) + Integer.parseInt(getSelectedItem1())
				+ Integer.parseInt(getSelectedItem3()) + Integer.parseInt(getSelectedItem2());

		return String.valueOf(value);

	}

	/**
	 * Berechnet das Gesamtstadium aus dem Achsenstadien
	 * 
	 * @return String, welche die Summe der Achsenstadien darstellt
	 */
	private String getGesamtStadium() {

		String value1 = "", value2 = "", value3 = "", value4 = "";
		int value5 = 0, value6 = 0, value7 = 0, value8 = 0, val = 0;

		// The stages are read from the labels written by sum() rather than recomputed, so this
		// must run after sum has set them.
		value1 = lb55.getText();
		value2 = lb56.getText();
		value3 = lb57.getText();
		value4 = lb58.getText();

		// The Roman numerals I, II and III map to 1, 2 and 3. For example, stages I, II, II and
		// III give "8".
		if (value1.equals("I")) {
			value5 = 1;
		}
		if (value1.equals("II")) {
			value5 = 2;
		}
		if (value1.equals("III")) {
			value5 = 3;
		}

		value2 = lb56.getText();
		if (value2.equals("I")) {
			value6 = 1;
		}
		if (value2.equals("II")) {
			value6 = 2;
		}
		if (value2.equals("III")) {
			value6 = 3;
		}

		value3 = lb57.getText();
		if (value3.equals("I")) {
			value7 = 1;
		}
		if (value3.equals("II")) {
			value7 = 2;
		}
		if (value3.equals("III")) {
			value7 = 3;
		}

		value4 = lb58.getText();
		if (value4.equals("I")) {
			value8 = 1;
		}
		if (value4.equals("II")) {
			value8 = 2;
		}
		if (value4.equals("III")) {
			value8 = 3;
		}

		// Once all four axes are staged, the result lies between 4 and 12.
		val = value5 + value6 + value7 + value8;
		return String.valueOf(val);
	}

	/**
	 * Summe von den einzelnen Achsensumme und Stadien Ausgabe ins Label
	 */
	private void sum() {

		int slectedValue = 0;

		// Axis 1 has three items with a sum from 3 to 9. A sum of 3 gives I, 4 to 6 gives II and 7
		// to 9 gives III, so 2+2+1 = 5 gives II. If any item is unselected, neither lb51 nor lb55
		// is updated and both keep their earlier text.
		if (cb1.getSelectedItem() != null && cb2.getSelectedItem() != null && cb3.getSelectedItem() != null) {
			lb51.setText(getSelectedItem1());
			slectedValue = Integer.parseInt(lb51.getText());
			if (slectedValue <= 3) {
				lb55.setText("I");
			} else if (slectedValue <= 6) {
				lb55.setText("II");
			} else if (slectedValue <= 9) {
				lb55.setText("III");
			}
		}

		// Axis 2 maps its single score directly: 1 gives I, 2 gives II and 3 gives III.
		if (cb4.getSelectedItem() != null) {
			lb52.setText(getSelectedItem2());
			slectedValue = Integer.parseInt(lb52.getText());
			if (slectedValue == 1) {
				lb56.setText("I");
			} else if (slectedValue == 2) {
				lb56.setText("II");
			} else if (slectedValue == 3) {
				lb56.setText("III");
			}

		}
		// Axis 3 has two items with a sum from 2 to 6. A sum of 2 gives I, 3 or 4 gives II and 5
		// or 6 gives III, so 3+1 = 4 gives II.
		if (cb5.getSelectedItem() != null && cb6.getSelectedItem() != null) {
			lb53.setText(getSelectedItem3());
			slectedValue = Integer.parseInt(lb53.getText());
			if (slectedValue == 2) {
				lb57.setText("I");
			} else if (slectedValue <= 4) {
				lb57.setText("II");
			} else if (slectedValue <= 6) {
				lb57.setText("III");
			}
		}

		// Axis 4 has four items with a sum from 4 to 12. A sum of 4 gives I, 5 to 8 gives II and 9
		// to 12 gives III.
		if (cb7.getSelectedItem() != null && cb8.getSelectedItem() != null && cb9.getSelectedItem() != null
				&& cb10.getSelectedItem() != null) {
			lb54.setText(getSelectedItem4());
			slectedValue = Integer.parseInt(lb54.getText());
			if (slectedValue <= 4) {
				lb58.setText("I");
			} else if (slectedValue <= 8) {
				lb58.setText("II");
			} else if (slectedValue <= 12) {
				lb58.setText("III");
			}
		}
		// The total comes from getAddition, which reads the combos directly. The stage sum below
		// depends on lb55 to lb58 having been set above.
		lb60.setText(getAddition());
		slectedValue = Integer.parseInt(getGesamtStadium());
		lb67.setText(" " + getGesamtStadium());

		// The overall stage follows the legend: 4 to 6 gives I, 7 to 8 gives II and 9 to 12 gives
		// III. For example, stages I, I, II and II sum to 6 and give I. A sum of 0, with no axis
		// staged, also gives I.
		if (slectedValue <= 6) {
			lb62.setText("I");
		} else if (slectedValue <= 8) {
			lb62.setText("II");
		} else if (slectedValue <= 12) {
			lb62.setText("III");
		}

	}

}
