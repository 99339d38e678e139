/*
 * Builds a Swing form of ten scored items, each a group of check boxes whose names hold their
 * point value as text, and keeps at most one box per group selected. createCheckBox and
 * createlabel register each box and heading under its group number in check, listOfCheckBoxes,
 * listOfLabels and check2, and initComponents then lays everything out in a MigLayout grid. Every
 * selection change runs through itemStateChanged. It clears the sibling boxes, sums the names of
 * all selected boxes into total and shows the sum in label13. When the dialog's isNew is false it
 * also marks unanswered groups, and it enables the dialog's druckenButton only when isOk finds a
 * selection in every group. getCBValues and enablecheckBoxes let the dialog read back and lock the
 * selection states.
 */
package de.dalredor.EVAClient.BarthelIndex;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Listens to its own check boxes: every box made by createCheckBox registers this instance as its
 * ItemListener.
 */
public final class CheckBoxesPanel implements ItemListener
{

	/**
	 * Replaced by the MigLayout panel in initComponents, which the constructor always runs, so the
	 * instance created here is not the one getCheckBoxPanel returns.
	 */
	protected JPanel checkBoxPanel = new JPanel();
	/**
	 * label1 and label3 to label11 are group headings made by createlabel; label2 heads the points
	 * column, label12 and label13 are bold blue captions, and label14 to label43 show each box's
	 * points at the right of its row.
	 */
	protected JLabel label1;
	protected JLabel label2;
	protected JLabel label3;
	protected JLabel label4;
	protected JLabel label5;
	protected JLabel label6;
	protected JLabel label7;
	protected JLabel label8;
	protected JLabel label9;
	protected JLabel label10;
	protected JLabel label11;
	protected JLabel label12;
	protected JLabel label13;
	protected JLabel label14;
	protected JLabel label15;
	protected JLabel label16;
	protected JLabel label17;
	protected JLabel label18;
	protected JLabel label19;
	protected JLabel label20;
	protected JLabel label21;
	protected JLabel label22;
	protected JLabel label23;
	protected JLabel label24;
	protected JLabel label25;
	protected JLabel label26;
	protected JLabel label27;
	protected JLabel label28;
	protected JLabel label29;
	protected JLabel label30;
	protected JLabel label31;
	protected JLabel label32;
	protected JLabel label33;
	protected JLabel label34;
	protected JLabel label35;
	protected JLabel label36;
	protected JLabel label37;
	protected JLabel label38;
	protected JLabel label39;
	protected JLabel label40;
	protected JLabel label41;
	protected JLabel label42;
	protected JLabel label43;
	/**
	 * One box per answer, numbered in layout order; group sizes are 3, 2, 2, 3, 3, 3, 3, 4, 4 and
	 * 3, so cb1 to cb3 form group 1 and cb28 to cb30 group 10.
	 */
	protected JCheckBox cb1;
	protected JCheckBox cb2;
	protected JCheckBox cb3;
	protected JCheckBox cb4;
	protected JCheckBox cb5;
	protected JCheckBox cb6;
	protected JCheckBox cb7;
	protected JCheckBox cb8;
	protected JCheckBox cb9;
	protected JCheckBox cb10;
	protected JCheckBox cb11;
	protected JCheckBox cb12;
	protected JCheckBox cb13;
	protected JCheckBox cb14;
	protected JCheckBox cb15;
	protected JCheckBox cb16;
	protected JCheckBox cb17;
	protected JCheckBox cb18;
	protected JCheckBox cb19;
	protected JCheckBox cb20;
	protected JCheckBox cb21;
	protected JCheckBox cb22;
	protected JCheckBox cb23;
	protected JCheckBox cb24;
	protected JCheckBox cb25;
	protected JCheckBox cb26;
	protected JCheckBox cb27;
	protected JCheckBox cb28;
	protected JCheckBox cb29;
	protected JCheckBox cb30;
	final ArrayList<Integer> alertGroup = new ArrayList<>();
	/**
	 * Sum of the points of all selected boxes, rebuilt from zero on every item event; with the top
	 * answer in each group it reaches 10+5+5+10+10+10+10+15+15+10 = 100.
	 */
	protected int total = 0;

	private final BarthelIndexDialog barthelIndexDialog;

	private final EVAClientInterface evaClient;

	/**
	 * Group lists in the order each group number first reached createCheckBox, so index 0 holds
	 * group 1 and index 9 group 10; pruefecheckboxes pairs this index with listOfLabels.
	 */
	protected final ArrayList<List<JCheckBox>> listOfCheckBoxes = new ArrayList<>();
	/**
	 * Maps group numbers 1 to 10 to the same list objects that listOfCheckBoxes holds; the total,
	 * isOk, enablecheckBoxes and getCBValues all walk it in keySet order.
	 */
	protected final HashMap<Integer, List<JCheckBox>> check     = new HashMap<>();
	/**
	 * Headings in the order createlabel was called, one per group; must stay aligned with
	 * listOfCheckBoxes by index, so a new group needs its heading created at the matching
	 * position.
	 */
	protected ArrayList<JLabel>                       listOfLabels;
	/**
	 * Headings keyed by group number, filled alongside listOfLabels.
	 */
	protected final HashMap<Integer, ArrayList<JLabel>> check2   = new HashMap<>();
	private final BarthelIndexList                       barthelIndexList;


	/**
	 * listOfLabels is assigned before initComponents because createlabel appends to it while the
	 * form is built; the dialog reference is stored first too, as itemStateChanged reads it on the
	 * first click.
	 */
	public CheckBoxesPanel(BarthelIndexDialog barthelIndexDialog, EVAClientInterface evaClient, BarthelIndexList barthelIndexList)
	{
		this.listOfLabels = new ArrayList<>(12);
		this.barthelIndexDialog = barthelIndexDialog;
		this.evaClient = evaClient;
		this.barthelIndexList = barthelIndexList;
		initComponents();
		this.total = 0;
	}


	/**
	 * Creates all headings, point labels and boxes, then adds them row by row: a heading row, then
	 * for each answer its box indented with gap para and its point label pushed to the right edge
	 * with gap push, each row closed by wrap.
	 */
	protected void initComponents()
	{
		// label1 joins group 1 through createlabel; label2 is a plain column heading given the
		// same styling by hand.
		label1 = createlabel("1. Essen  ", 1);
		label2 = new JLabel("Punkte");
		Font font = label2.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize() + 2);
		label2.setFont(font);
		label2.setForeground(Color.BLUE.darker());
		label3 = createlabel("2. Baden ", 2);

		label4 = createlabel("3. Waschen ", 3);

		label5 = createlabel("4. An- und Auskleiden", 4);

		label6 = createlabel("5. Stuhlkontrolle", 5);

		label7 = createlabel("6. Urinkontrolle", 6);

		label8 = createlabel("7. Toilettenbenutzung", 7);

		label9 = createlabel("8. Bett-/(Roll-)Stuhltransfer", 8);

		label10 = createlabel("9. Bewegung", 9);

		label11 = createlabel("10. Treppensteigen", 10);

		// Not registered in any group, so pruefecheckboxes never marks label12 or label13.
		label12 = new JLabel("Gesamtpunktzahl (max.100)");
		font = label12.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize() + 2);
		label12.setFont(font);
		label12.setForeground(Color.BLUE.darker());
		// Holds placeholder text until the first item event writes the total into it.
		label13 = new JLabel("  ");
		font = label13.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize() + 2);
		label13.setFont(font);
		label13.setForeground(Color.BLUE.darker());
		// Point labels only repeat each box's value for display; the score itself comes from the
		// box names set in createCheckBox.
		label14 = new JLabel("10");
		font = label14.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label14.setFont(font);
		label15 = new JLabel("5");
		font = label15.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label15.setFont(font);
		label16 = new JLabel("0");
		font = label16.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label16.setFont(font);
		label17 = new JLabel("5");
		font = label17.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label17.setFont(font);
		label18 = new JLabel("0");
		font = label18.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label18.setFont(font);
		label19 = new JLabel("5");
		font = label19.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label19.setFont(font);
		label20 = new JLabel("0");
		font = label20.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label20.setFont(font);
		label21 = new JLabel("10");
		font = label21.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label21.setFont(font);
		label22 = new JLabel("5");
		font = label22.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label22.setFont(font);
		label23 = new JLabel("0");
		font = label23.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label23.setFont(font);
		label24 = new JLabel("10");
		font = label24.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label24.setFont(font);
		label25 = new JLabel("5");
		font = label25.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label25.setFont(font);
		label26 = new JLabel("0");
		font = label26.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label26.setFont(font);
		label27 = new JLabel("10");
		font = label27.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label27.setFont(font);
		label28 = new JLabel("5");
		font = label28.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label28.setFont(font);
		label29 = new JLabel("0");
		font = label29.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label29.setFont(font);
		label30 = new JLabel("10");
		font = label30.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label30.setFont(font);
		label31 = new JLabel("5");
		font = label31.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label31.setFont(font);
		label32 = new JLabel("0");
		font = label32.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label32.setFont(font);
		label33 = new JLabel("15");
		font = label33.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label33.setFont(font);
		label34 = new JLabel("10");
		font = label34.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label34.setFont(font);
		label35 = new JLabel("5");
		font = label35.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label35.setFont(font);
		label36 = new JLabel("0");
		font = label36.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label36.setFont(font);
		label37 = new JLabel("15");
		font = label37.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label37.setFont(font);
		label38 = new JLabel("10");
		font = label38.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label38.setFont(font);
		label39 = new JLabel("5");
		font = label39.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label39.setFont(font);
		label40 = new JLabel("0");
		font = label40.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label40.setFont(font);
		label41 = new JLabel("10");
		font = label41.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label41.setFont(font);
		label42 = new JLabel("5");
		font = label42.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label42.setFont(font);
		label43 = new JLabel("0");
		font = label43.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		label43.setFont(font);
		// The second argument becomes the box name and must parse as an int; the third is the
		// group number, and the same grouping must be mirrored in the sibling clearing of
		// itemStateChanged.
		cb1 = createCheckBox(" Unabhängig, benutzt Geschirr und Besteck", "10", 1);
		cb2 = createCheckBox(" Braucht Hilfe z.B. beim Schneiden", "5", 1);
		cb3 = createCheckBox(" Total hilfsbedürftig", "0", 1);
		cb4 = createCheckBox(" Badet oder duscht ohne Hilfe", "5", 2);
		cb5 = createCheckBox(" Badet oder duscht mit Hilfe", "0", 2);
		cb6 = createCheckBox(" Wäscht Gesicht, kämmt, rasiert bzw. schminkt sich, putzt Zähne", "5", 3);
		cb7 = createCheckBox(" Braucht Hilfe", "0", 3);
		cb8 = createCheckBox(" Unabhängig inkl. Schuhe anziehen", "10", 4);
		cb9 = createCheckBox(" Hilfsbedürftig, kleidet sich teilweise selbst an/aus", "5", 4);
		cb10 = createCheckBox(" Total hilfsbedürftig", "0", 4);
		cb11 = createCheckBox(" Kontinent", "10", 5);
		cb12 = createCheckBox(" Teilweise inkontinent", "5", 5);
		cb13 = createCheckBox(" Inkontinent", "0", 5);
		cb14 = createCheckBox(" Kontinent", "10", 6);
		cb15 = createCheckBox(" Teilweise inkontinent", "5", 6);
		cb16 = createCheckBox(" Inkontinent", "0", 6);
		cb17 = createCheckBox(" Unabhängig bei Benutzung der Toilette/des Nachtstuhls", "10", 7);
		cb18 = createCheckBox(" Braucht Hilfe für z.B. Gleichgewicht, Kleidung aus/-anziehen, Klopapier", "5", 7);
		cb19 = createCheckBox(" Kann nicht auf Toilette/Nachtstuhl", "0", 7);
		cb20 = createCheckBox(" Unabhängig (gilt auch für Rollstuhlfahrer) ", "15", 8);
		cb21 = createCheckBox(" Minimale Assistenz oder Supervision", "10", 8);
		cb22 = createCheckBox(" Kann sitzen, braucht für den Transfer jedoch Hilfe", "5", 8);
		cb23 = createCheckBox(" Bettlägerig", "0", 8);
		cb24 = createCheckBox(" Unabhängiges Gehen (auch mit Gehhilfe) für mindestens 50m", "15", 9);
		cb25 = createCheckBox(" Mindestens 50m gehen, jedoch mit Unterstützung", "10", 9);
		cb26 = createCheckBox(" Für Rollstuhlfahrer: unabhängig für mindestens 50m", "5", 9);
		cb27 = createCheckBox(" Kann sich nicht mindestens 50m fortbewegen", "0", 9);
		cb28 = createCheckBox(" Unabhängig (auch mit Gehhilfe) ", "10", 10);
		cb29 = createCheckBox(" Braucht Hilfe oder Supervision", "5", 10);
		cb30 = createCheckBox(" Kann nicht Treppensteigen", "0", 10);
		// Components are added in display order; MigLayout fills cells left to right and starts a
		// new row at each wrap, so moving an add changes the grid.
		checkBoxPanel = new JPanel(new MigLayout());
		checkBoxPanel.add(label1);
		// label2 sits at the right of the first heading row, above the column of point labels.
		checkBoxPanel.add(label2, " gap para, wrap");
		checkBoxPanel.add(cb1, "gap para");// 1.Zeile
		checkBoxPanel.add(label14, "gap push,wrap");
		checkBoxPanel.add(cb2, "gap para ");// 2. Zeile
		checkBoxPanel.add(label15, "gap push, wrap");
		checkBoxPanel.add(cb3, " gap para ");
		checkBoxPanel.add(label16, "gap push, wrap");
		checkBoxPanel.add(label3, " wrap");
		checkBoxPanel.add(cb4, " gap para ");// 1. Zeile
		checkBoxPanel.add(label17, "gap push,wrap ");
		checkBoxPanel.add(cb5, "gap para ");// 2. Zeile
		checkBoxPanel.add(label18, "gap push,wrap ");
		checkBoxPanel.add(label4, "wrap");
		checkBoxPanel.add(cb6, "gap para  ");// 1. Zeile
		checkBoxPanel.add(label19, "gap push,wrap ");
		checkBoxPanel.add(cb7, " gap para ");// 2. Zeile
		checkBoxPanel.add(label20, "gap push,wrap ");
		checkBoxPanel.add(label5, " wrap");
		checkBoxPanel.add(cb8, "  gap para ");// 1. Zeile
		checkBoxPanel.add(label21, "gap push,wrap ");
		checkBoxPanel.add(cb9, "gap para  ");// 2. Zeile
		checkBoxPanel.add(label22, "gap push,wrap ");
		checkBoxPanel.add(cb10, "gap para  ");// 3. Zeile
		checkBoxPanel.add(label23, "gap push,wrap ");
		checkBoxPanel.add(label6, "wrap");
		checkBoxPanel.add(cb11, " gap para ");// 1.Zeile
		checkBoxPanel.add(label24, "gap push,wrap ");
		checkBoxPanel.add(cb12, "gap para ");// 2. Zeile
		checkBoxPanel.add(label25, "gap push,wrap ");
		checkBoxPanel.add(cb13, "gap para");// 3. Zeile
		checkBoxPanel.add(label26, "gap push,wrap ");
		checkBoxPanel.add(label7, " wrap");
		checkBoxPanel.add(cb14, "gap para  ");// 1.Zeile
		checkBoxPanel.add(label27, "gap push,wrap ");
		checkBoxPanel.add(cb15, "gap para ");// 2. Zeile
		checkBoxPanel.add(label28, "gap push,wrap ");
		checkBoxPanel.add(cb16, "gap para ");
		checkBoxPanel.add(label29, "gap push,wrap ");
		checkBoxPanel.add(label8, " wrap");
		checkBoxPanel.add(cb17, "gap para  ");
		checkBoxPanel.add(label30, "gap push,wrap ");
		checkBoxPanel.add(cb18, "gap para  ");
		checkBoxPanel.add(label31, "gap push,wrap ");
		checkBoxPanel.add(cb19, " gap para");
		checkBoxPanel.add(label32, "gap push,wrap ");
		checkBoxPanel.add(label9, "wrap");
		checkBoxPanel.add(cb20, "gap para  ");
		checkBoxPanel.add(label33, "gap push,wrap ");
		checkBoxPanel.add(cb21, " gap para ");
		checkBoxPanel.add(label34, "gap push,wrap ");
		checkBoxPanel.add(cb22, "gap para ");
		checkBoxPanel.add(label35, "gap push,wrap ");
		checkBoxPanel.add(cb23, "gap para ");
		checkBoxPanel.add(label36, "gap push,wrap ");
		checkBoxPanel.add(label10, " wrap ");
		checkBoxPanel.add(cb24, " gap para ");
		checkBoxPanel.add(label37, "gap push,wrap ");
		checkBoxPanel.add(cb25, " gap para ");
		checkBoxPanel.add(label38, "gap push,wrap ");
		checkBoxPanel.add(cb26, "gap para  ");
		checkBoxPanel.add(label39, "gap push,wrap ");
		checkBoxPanel.add(cb27, "gap para  ");
		checkBoxPanel.add(label40, "gap push,wrap ");
		checkBoxPanel.add(label11, " wrap");
		checkBoxPanel.add(cb28, "gap para  ");
		checkBoxPanel.add(label41, "gap push,wrap ");
		checkBoxPanel.add(cb29, " gap para ");
		checkBoxPanel.add(label42, "gap push,wrap ");
		checkBoxPanel.add(cb30, "gap para  ");
		// The final cell needs no wrap.
		checkBoxPanel.add(label43, "gap push");
	}


	/**
	 * Stores value as the component name, which itemStateChanged parses as the score. The first
	 * box of a group creates the group's list and appends it to listOfCheckBoxes, so list order
	 * follows the order groups first appear; later boxes join the same list in creation order.
	 * Example: cb1 with group 1 creates the list, then cb2 and cb3 join it.
	 */
	protected JCheckBox createCheckBox(final String label, final String value, final int group)
	{
		JCheckBox cb = new JCheckBox(label);
		cb.setName(value);
		// Registering here routes every state change of this box, including those made by
		// setSelected, into itemStateChanged.
		cb.addItemListener(this);

		List<JCheckBox> cblist = check.get(group);

		if (cblist == null)
		{
			cblist = new ArrayList<JCheckBox>();
			check.put(group, cblist);
			listOfCheckBoxes.add(cblist);
		}
		cblist.add(cb);
		return cb;
	}


	/**
	 * Styles a group heading bold, two points larger and dark blue, and records it both in
	 * listOfLabels by call order and in check2 under its group number.
	 */
	protected JLabel createlabel(final String value, final int group)
	{
		JLabel lab = new JLabel(value);
		Font font = lab.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize() + 2);
		lab.setFont(font);
		lab.setForeground(Color.BLUE.darker());
		listOfLabels.add(lab);
		ArrayList<JLabel> labe = check2.get(group);
		if (labe == null)
		{
			labe = new ArrayList<JLabel>();
			check2.put(group, labe);
		}
		labe.add(lab);
		return lab;
	}


	/**
	 * Runs for selections and deselections alike. On a selection it clears the other boxes of the
	 * same group; each setSelected(false) that changes a box fires this method again with
	 * DESELECTED, which skips the clearing and only redoes the totals, so the outer call still
	 * finishes with a consistent sum. Clicking a selected box clears it and leaves its group
	 * empty, which makes isOk false.
	 */
	@Override
	public void itemStateChanged(final ItemEvent e)
	{
		// Only a newly selected box clears its siblings; a deselection leaves the other boxes
		// alone.
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			// Each if compares the source with one box and clears the rest of its group; these
			// pairs must match the group numbers given to createCheckBox.
			if (e.getSource().equals(cb1))
			{
				cb2.setSelected(false);
				cb3.setSelected(false);
			}
			if (e.getSource().equals(cb2))
			{
				cb1.setSelected(false);
				cb3.setSelected(false);
			}
			if (e.getSource().equals(cb3))
			{
				cb1.setSelected(false);
				cb2.setSelected(false);
			}
			if (e.getSource().equals(cb4))
			{
				cb5.setSelected(false);
			}
			if (e.getSource().equals(cb5))
			{
				cb4.setSelected(false);
			}
			if (e.getSource().equals(cb6))
			{
				cb7.setSelected(false);
			}
			if (e.getSource().equals(cb7))
			{
				cb6.setSelected(false);
			}
			if (e.getSource().equals(cb8))
			{
				cb9.setSelected(false);
				cb10.setSelected(false);
			}
			if (e.getSource().equals(cb9))
			{
				cb8.setSelected(false);
				cb10.setSelected(false);
			}
			if (e.getSource().equals(cb10))
			{
				cb8.setSelected(false);
				cb9.setSelected(false);
			}
			if (e.getSource().equals(cb11))
			{
				cb12.setSelected(false);
				cb13.setSelected(false);
			}
			if (e.getSource().equals(cb12))
			{
				cb11.setSelected(false);
				cb13.setSelected(false);
			}
			if (e.getSource().equals(cb13))
			{
				cb11.setSelected(false);
				cb12.setSelected(false);
			}
			if (e.getSource().equals(cb14))
			{
				cb15.setSelected(false);
				cb16.setSelected(false);
			}
			if (e.getSource().equals(cb15))
			{
				cb14.setSelected(false);
				cb16.setSelected(false);
			}
			if (e.getSource().equals(cb16))
			{
				cb14.setSelected(false);
				cb15.setSelected(false);
			}
			if (e.getSource().equals(cb17))
			{
				cb18.setSelected(false);
				cb19.setSelected(false);
			}
			if (e.getSource().equals(cb18))
			{
				cb17.setSelected(false);
				cb19.setSelected(false);
			}
			if (e.getSource().equals(cb19))
			{
				cb17.setSelected(false);
				cb18.setSelected(false);
			}
			// Groups 8 and 9 have four boxes, so three siblings are cleared each time.
			if (e.getSource().equals(cb20))
			{
				cb21.setSelected(false);
				cb22.setSelected(false);
				cb23.setSelected(false);
			}
			if (e.getSource().equals(cb21))
			{
				cb20.setSelected(false);
				cb22.setSelected(false);
				cb23.setSelected(false);
			}
			if (e.getSource().equals(cb22))
			{
				cb20.setSelected(false);
				cb21.setSelected(false);
				cb23.setSelected(false);
			}
			if (e.getSource().equals(cb23))
			{
				cb20.setSelected(false);
				cb21.setSelected(false);
				cb22.setSelected(false);
			}
			if (e.getSource().equals(cb24))
			{
				cb25.setSelected(false);
				cb26.setSelected(false);
				cb27.setSelected(false);
			}
			if (e.getSource().equals(cb25))
			{
				cb24.setSelected(false);
				cb26.setSelected(false);
				cb27.setSelected(false);
			}
			if (e.getSource().equals(cb26))
			{
				cb24.setSelected(false);
				cb25.setSelected(false);
				cb27.setSelected(false);
			}
			if (e.getSource().equals(cb27))
			{
				cb24.setSelected(false);
				cb25.setSelected(false);
				cb26.setSelected(false);
			}
			if (e.getSource().equals(cb28))
			{
				cb29.setSelected(false);
				cb30.setSelected(false);
			}
			if (e.getSource().equals(cb29))
			{
				cb28.setSelected(false);
				cb30.setSelected(false);
			}
			if (e.getSource().equals(cb30))
			{
				cb28.setSelected(false);
				cb29.setSelected(false);
			}
		}
		// Recomputed from every box rather than adjusted by a delta, so the nested deselection
		// events cannot leave it off. Example: cb1 (10), cb4 (5) and cb20 (15) selected give 30.
		total = 0;
		for (Integer key : check.keySet())
		{
			List<JCheckBox> boxes = check.get(key);
			for (JCheckBox box : boxes)
			{
				if (box.isSelected())
				{
					// parseInt throws NumberFormatException if a box name is not integer text.
					total += Integer.parseInt(box.getName());
					// Selected answers turn dark blue, all others go back to black.
					box.setForeground(Color.BLUE.darker());
				}
				else
				{
					box.setForeground(Color.BLACK);
				}
			}
		}
		label13.setText(total + "  Punkte");
		// Missing groups are marked only when isNew is false; the flag pruefecheckboxes returns is
		// not used here because isOk decides the button.
		if (!this.barthelIndexDialog.isNew)
		{
			pruefecheckboxes();
		}
		// druckenButton follows isOk on every change, so it turns off again as soon as any group
		// loses its selection.
		this.barthelIndexDialog.druckenButton.setEnabled(isOk());
	}


	/**
	 * Walks groups by index and uses the heading at the same index in listOfLabels. A group with
	 * no selected box gets a red heading with " (fehlt)" appended, and the contains check stops
	 * repeated calls from stacking the marker. A group with a selection turns dark blue again and
	 * loses the marker text. Returns false if any group is empty.
	 */
	protected boolean pruefecheckboxes()
	{
		boolean ok = true;

		for (int groupId = 0; groupId < this.listOfCheckBoxes.size(); ++groupId)
		{
			JLabel labi = listOfLabels.get(groupId);
			boolean groupOk = false;

			for (JCheckBox checkBox : this.listOfCheckBoxes.get(groupId))
			{
				if (checkBox.isSelected())
				{
					groupOk = true;
				}
			}
			if (!groupOk)
			{
				labi.setForeground(Color.red);
				ok = false;
				if (!labi.getText().contains("fehlt"))
				{
					labi.setText(labi.getText() + " (fehlt)");
				}
			}
			else
			{
				labi.setForeground(Color.BLUE.darker());
				labi.setText(labi.getText().replace("(fehlt)", ""));
			}
		}

		return ok;
	}


	/**
	 * Returns false at the first group with nothing selected and true only when every group in
	 * check has a selection; on true it also enables druckenButton itself, so a caller that only
	 * queries the state still turns the button on.
	 */
	public boolean isOk()
	{
		for(Integer group : this.check.keySet())
		{
			List<JCheckBox> cblist = this.check.get(group);
			boolean cbok = false;
			
			for (JCheckBox checkBox : cblist)
			{
				if (checkBox.isSelected())
				{
					cbok = true;
				}
			}
			if(!cbok)
			{
				return false;
			}
		}
		this.barthelIndexDialog.druckenButton.setEnabled(true);
		return true;
	}


	/**
	 * Changes only the enabled state of all 30 boxes, not their selection, so no item events fire
	 * and total stays as it is.
	 */
	protected void enablecheckBoxes(final boolean enable)
	{

		for (Integer group : this.check.keySet())
		{
			List<JCheckBox> cblist = this.check.get(group);
			for (JCheckBox checkBox : cblist)
			{
				checkBox.setEnabled(enable);
			}
		}
	}


	/**
	 * Returns the MigLayout panel built in initComponents.
	 */
	public JPanel getCheckBoxPanel()
	{
		return this.checkBoxPanel;
	}


	/**
	 * Flattens the selection state of every box into one list of 30 booleans, grouped in check's
	 * keySet order and in creation order within each group; a caller that maps entries back to
	 * boxes by position depends on that order.
	 */
	public ArrayList<Boolean> getCBValues()
	{
		ArrayList<Boolean> values = new ArrayList<Boolean>();
		for (Integer key : check.keySet())
		{
			final List<JCheckBox> boxes = check.get(key);
			for (JCheckBox box : boxes)
			{
				values.add(box.isSelected());
			}
		}

		return values;
	}
}
