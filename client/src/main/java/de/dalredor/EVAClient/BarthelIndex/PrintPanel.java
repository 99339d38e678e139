/*
 * Builds a Swing form for the ten Barthel index activities and lets a caller tick its boxes from a
 * list of flags. Each activity is a bold header followed by rows of option checkboxes, with each
 * option's point value printed to its right. The constructor stores its collaborators and then
 * runs initComponents. That method creates every header through createlabel and every option
 * through createCheckBox, then places them with MigLayout. The two factories register each
 * component in shared maps keyed by activity number, and setCBValues later walks the checkbox map
 * to apply selections.
 */
package de.dalredor.EVAClient.BarthelIndex;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Font;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Declared final, so the initComponents call in the constructor cannot reach an override before a
 * subclass's fields are initialised.
 */
public final class PrintPanel extends JPanel {
	
	protected JPanel mainPanel = new JPanel();
	protected JPanel druckPanel = new JPanel();
	private final EVAPatient patient;
	private final EVAClientInterface evaClient;
	
	protected final BarthelIndexDialog barthelIndexPanel;
	
	final CheckBoxesPanel cbPanel;
	
	protected JLabel label1, label2, label3, label4, label5, label6, label7, label8, label9, label10, label11,
			label12, label13, label14, label15, label16, label17, label18, label19, label20, label21, label22,
			label23, label24, label25, label26, label27, label28, label29, label30, label31, label32, label33,
			label34, label35, label36, label37, label38, label39, label40, label41, label42, label43,
			label44, label45, label46, label47;
	protected JCheckBox cb1, cb2, cb3, cb4, cb5, cb6, cb7, cb8, cb9, cb10, cb11, cb12, cb13, cb14,
			cb15, cb16, cb17, cb18, cb19, cb20, cb21, cb22, cb23, cb24, cb25,cb26,cb27,cb28,cb29,cb30;
	
	protected int total = 0;
	
	protected final List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>(30);
	
	/**
	 * Holds the same list objects as check, in the order their groups were first seen; activities
	 * 1 to 10 are created in order, so index 0 holds activity 1's boxes and index 9 holds activity
	 * 10's.
	 */
	protected final ArrayList<List<JCheckBox>> listOfCheckBoxes = new ArrayList<List<JCheckBox>>();
	/**
	 * Maps activity number to its checkboxes in creation order; for example, key 1 holds the three
	 * boxes worth 10, 5 and 0 points. Only createCheckBox fills it.
	 */
	protected final HashMap<Integer,List<JCheckBox>> check = new HashMap<Integer, List<JCheckBox>>();
	/**
	 * Collects every header made by createlabel in creation order; the capacity of 10 matches the
	 * ten activity headers.
	 */
	protected ArrayList<JLabel> listOfLabels = new ArrayList<JLabel>(10);
	/**
	 * Maps activity number to its header labels; with the calls in initComponents, each key
	 * receives exactly one label.
	 */
	protected final HashMap<Integer,ArrayList<JLabel>> check2 = new HashMap<Integer, ArrayList<JLabel>>();
	
	/**
	 * The collaborators are stored before initComponents runs, so the whole form exists once
	 * construction returns; the declared checked exceptions pass through from initComponents.
	 */
	public PrintPanel(EVAClientInterface evaClient, EVAPatient patient, CheckBoxesPanel cbPanel, BarthelIndexDialog barthelIndexPanel) throws RemoteException, MumpsExecuteException {
		super();
		this.evaClient = evaClient;
		this.patient = patient;
		this.barthelIndexPanel = barthelIndexPanel;
		this.cbPanel = cbPanel;
		initComponents();
	}
	
	/**
	 * Creates all headers, score labels and option checkboxes, then adds them to this panel row by
	 * row. Both factories must be called in activity order 1 to 10 so that the positions in
	 * listOfCheckBoxes line up with the activity numbers.
	 */
	protected void initComponents() throws RemoteException, MumpsExecuteException {
		
		label1 = createlabel("1. Essen  ", 1);
		// This column heading shares the first row with the first activity header instead of being
		// registered under a group.
		label2 = new JLabel("Punkte");
		Font font1 = label2.getFont();
		font1 = font1.deriveFont(Font.BOLD, font1.getSize());
		label2.setFont(font1);
		label3 = createlabel("2. Baden ", 2);
		label4 = createlabel("3. Waschen ", 3);
		label5 = createlabel("4. An- und Auskleiden", 4);
		label6 = createlabel("5. Stuhlkontrolle", 5);
		label7 = createlabel("6. Urinkontrolle", 6);
		label8 = createlabel("7. Toilettenbenutzung", 7);
		label9 = createlabel("8. Bett-/(Roll-)Stuhltransfer", 8);
		label10 = createlabel("9. Bewegung", 9);
		label11 = createlabel("10. Treppensteigen", 10);
		label12 = new JLabel("Gesamtpunktzahl (max.100)");
		Font font11 = label12.getFont();
		font11 = font11.deriveFont(Font.BOLD, font11.getSize());
		label12.setFont(font11);
		label13 = new JLabel("  ");
		Font font12 = label13.getFont();
		font12 = font12.deriveFont(Font.BOLD, font12.getSize());
		label13.setFont(font12);

		label13.setForeground(Color.BLUE.darker());
		// From here through label43, each bold label shows the points of one option and is placed
		// to the right of the checkbox with the same value. Its text must match the value passed
		// to the corresponding createCheckBox call.
		label14 = new JLabel("10");
		Font font13 = label14.getFont();
		font13 = font13.deriveFont(Font.BOLD, font13.getSize());
		label14.setFont(font13);

		label15 = new JLabel("5");
		Font font14 = label15.getFont();
		font14 = font14.deriveFont(Font.BOLD, font14.getSize());
		label15.setFont(font14);

		label16 = new JLabel("0");
		Font font15 = label16.getFont();
		font15 = font15.deriveFont(Font.BOLD, font15.getSize());
		label16.setFont(font15);

		label17 = new JLabel("5");
		Font font16 = label17.getFont();
		font16 = font16.deriveFont(Font.BOLD, font16.getSize());
		label17.setFont(font16);

		label18 = new JLabel("0");
		Font font17 = label18.getFont();
		font17 = font17.deriveFont(Font.BOLD, font17.getSize());
		label18.setFont(font17);

		label19 = new JLabel("5");
		Font font18 = label19.getFont();
		font18 = font18.deriveFont(Font.BOLD, font18.getSize());
		label19.setFont(font18);

		label20 = new JLabel("0");
		Font font19 = label20.getFont();
		font19 = font19.deriveFont(Font.BOLD, font19.getSize());
		label20.setFont(font19);

		label21 = new JLabel("10");
		Font font20 = label21.getFont();
		font20 = font20.deriveFont(Font.BOLD, font20.getSize());
		label21.setFont(font20);

		label22 = new JLabel("5");
		Font font21 = label22.getFont();
		font21 = font21.deriveFont(Font.BOLD, font21.getSize());
		label22.setFont(font21);

		label23 = new JLabel("0");
		Font font22 = label23.getFont();
		font22 = font22.deriveFont(Font.BOLD, font22.getSize());
		label23.setFont(font22);

		label24 = new JLabel("10");
		Font font23 = label24.getFont();
		font23 = font23.deriveFont(Font.BOLD, font23.getSize());
		label24.setFont(font23);

		label25 = new JLabel("5");
		Font font24 = label25.getFont();
		font24 = font24.deriveFont(Font.BOLD, font24.getSize());
		label25.setFont(font24);

		label26 = new JLabel("0");
		Font font25 = label26.getFont();
		font25 = font25.deriveFont(Font.BOLD, font25.getSize());
		label26.setFont(font25);


		label27 = new JLabel("10");
		Font font26 = label27.getFont();
		font26 = font26.deriveFont(Font.BOLD, font26.getSize());
		label27.setFont(font26);

		label28 = new JLabel("5");
		Font font27 = label28.getFont();
		font27 = font27.deriveFont(Font.BOLD, font27.getSize());
		label28.setFont(font27);

		label29 = new JLabel("0");
		Font font28 = label29.getFont();
		font28 = font28.deriveFont(Font.BOLD, font28.getSize());
		label29.setFont(font28);

		label30 = new JLabel("10");
		Font font29 = label30.getFont();
		font29 = font29.deriveFont(Font.BOLD, font29.getSize());
		label30.setFont(font29);

		label31 = new JLabel("5");
		Font font30 = label31.getFont();
		font30 = font30.deriveFont(Font.BOLD, font30.getSize());
		label31.setFont(font30);

		label32 = new JLabel("0");
		Font font31 = label32.getFont();
		font31 = font31.deriveFont(Font.BOLD, font31.getSize());
		label32.setFont(font31);

		label33 = new JLabel("15");
		Font font32 = label33.getFont();
		font32 = font32.deriveFont(Font.BOLD, font32.getSize());
		label33.setFont(font32);

		label34 = new JLabel("10");
		Font font33 = label34.getFont();
		font33 = font33.deriveFont(Font.BOLD, font33.getSize());
		label34.setFont(font33);

		label35 = new JLabel("5");
		Font font34 = label35.getFont();
		font34 = font34.deriveFont(Font.BOLD, font34.getSize());
		label35.setFont(font34);

		label36 = new JLabel("0");
		Font font35 = label36.getFont();
		font35 = font35.deriveFont(Font.BOLD, font35.getSize());
		label36.setFont(font35);

		label37 = new JLabel("15");
		Font font36 = label37.getFont();
		font36 = font36.deriveFont(Font.BOLD, font36.getSize());
		label37.setFont(font36);

		label38 = new JLabel("10");
		Font font37 = label38.getFont();
		font37 = font37.deriveFont(Font.BOLD, font37.getSize());
		label38.setFont(font37);

		label39 = new JLabel("5");
		Font font38 = label39.getFont();
		font38 = font38.deriveFont(Font.BOLD, font38.getSize());
		label39.setFont(font38);

		label40 = new JLabel("0");
		Font font39 = label40.getFont();
		font39 = font39.deriveFont(Font.BOLD, font39.getSize());
		label40.setFont(font39);

		label41 = new JLabel("10");
		Font font40 = label41.getFont();
		font40 = font40.deriveFont(Font.BOLD, font40.getSize());
		label41.setFont(font40);

		label42 = new JLabel("5");
		Font font41 = label42.getFont();
		font41 = font41.deriveFont(Font.BOLD, font41.getSize());
		label42.setFont(font41);

		label43 = new JLabel("0");
		Font font42 = label43.getFont();
		font42 = font42.deriveFont(Font.BOLD, font42.getSize());
		label43.setFont(font42);

		label47 = new JLabel("Aktuelle Datum");
		Font font43 = label47.getFont();
		font43 = font43.deriveFont(Font.BOLD, font43.getSize());
		label47.setFont(font43);

		// The second argument becomes the box's name and is its point value; the third is the
		// activity number. Taking the top option of each activity gives
		// 10+5+5+10+10+10+10+15+15+10 = 100, the maximum named in the total heading.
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
		// Each header is added with wrap so it sits on its own row. Each option row is a checkbox
		// indented with gap para, followed by its score label with gap push, which shoves the
		// label to the right edge, and wrap then starts the next row.
		setLayout(new MigLayout());
		druckPanel = new JPanel( new MigLayout() );
		setBackground(Color.WHITE);
		add(label1);
		// Ending the first row here makes the option rows for activity 1 begin below the header
		// and the column heading.
		add(label2," gap para ,wrap");
		
			add(cb1, "gap para");
			add(label14, "gap push,wrap");
			add(cb2, "gap para ");
			add(label15, "gap push, wrap");
			add(cb3, " gap para ");
			add(label16, "gap push, wrap");
		
		// Headers of later activities carry no gap, so they stay flush left while their options
		// below them are indented.
		add(label3, " wrap");
		
			add(cb4, " gap para ");
			add(label17, "gap push,wrap ");
			add(cb5, "gap para ");
			add(label18, "gap push,wrap ");
		
		add(label4, "wrap");
		
			add(cb6, "gap para  ");
			add(label19, "gap push,wrap ");
			add(cb7, " gap para ");
			add(label20, "gap push,wrap ");
		
		add(label5, " wrap");
		 
			add(cb8, "  gap para ");
			add(label21, "gap push,wrap ");
			add(cb9, "gap para  ");
			add(label22, "gap push,wrap ");
			add(cb10, "gap para  ");
			add(label23, "gap push,wrap ");
		
		add(label6, "wrap");
		
			add(cb11, " gap para ");
			add(label24, "gap push,wrap ");
			add(cb12, "gap para ");
			add(label25, "gap push,wrap ");
			add(cb13, "gap para");
			add(label26, "gap push,wrap ");

		add(label7, " wrap");
		
			add(cb14, "gap para  ");
			add(label27, "gap push,wrap ");
			add(cb15, "gap para ");
			add(label28, "gap push,wrap ");
			add(cb16, "gap para ");
			add(label29, "gap push,wrap ");
		
		add(label8, " wrap");
		
			add(cb17, "gap para  ");
			add(label30, "gap push,wrap ");
			add(cb18, "gap para  ");
			add(label31, "gap push,wrap ");
			add(cb19, " gap para");
			add(label32, "gap push,wrap ");
	
		add(label9, "wrap");

			add(cb20, "gap para  ");
			add(label33, "gap push,wrap ");
			add(cb21, " gap para ");
			add(label34, "gap push,wrap ");
			add(cb22, "gap para ");
			add(label35, "gap push,wrap ");
			add(cb23, "gap para ");
			add(label36, "gap push,wrap ");
		
		add(label10, "wrap");
		 
			add(cb24, " gap para ");
			add(label37, "gap push,wrap");
			add(cb25, " gap para ");
			add(label38, "gap push ,wrap ");
			add(cb26, "gap para  ");
			add(label39, "gap push,wrap");
			add(cb27, "gap para  ");
			add(label40, "gap push,wrap ");
		
		add(label11, " wrap ");
	    
			add(cb28, "gap para ");
			add(label41, "gap Push,wrap");
			add(cb29, " gap para ");
			add(label42, "gap push,wrap");
			add(cb30, "gap para  ");
			add(label43, "gap push,wrap");
		
	}
	/**
	 * Builds an unselected checkbox and files it under its activity. The first box of a group
	 * creates the list and puts the same object into both check and listOfCheckBoxes, so later
	 * boxes of that group appear through both. For example, cb1 creates group 1's list and cb2 and
	 * cb3 append to it, leaving three entries. Repeated label texts such as Kontinent are allowed,
	 * because boxes are told apart only by group and position.
	 */
	protected JCheckBox createCheckBox(String label, String value, int group) {
		JCheckBox cb = new JCheckBox(label);
		// The point value is kept as the component name, so a selected box's score can be read
		// back with getName().
		cb.setName(value);
		List<JCheckBox> cblist = check.get(group);
		if (cblist == null) {
			cblist = new ArrayList<JCheckBox>();
			check.put(group, cblist);
			listOfCheckBoxes.add(cblist);
		}
		cblist.add(cb);
		return cb;
	}
	/**
	 * Makes a bold header, appends it to listOfLabels and files it under its activity number in
	 * check2, creating the group's list on first use. Unlike createCheckBox, it does not add its
	 * group lists to any ordered list of groups.
	 */
	protected JLabel createlabel(String value, int group) {

		JLabel lab = new JLabel(value);
		Font font = lab.getFont();
		font = font.deriveFont(Font.BOLD, font.getSize());
		lab.setFont(font);
		listOfLabels.add(lab);
		ArrayList<JLabel> labe = check2.get(group);
		if (labe == null) {
			labe = new ArrayList<JLabel>();
			check2.put(group, labe);
		}
		labe.add(lab);
		return lab;
	}

	/**
	 * Applies one flag per checkbox, consuming values in sequence as it walks the groups of check
	 * and the boxes inside each. values needs at least as many entries as there are boxes, 30
	 * here, or get throws IndexOutOfBoundsException. Extra entries are ignored, and a null element
	 * fails on booleanValue. Within a group the flags follow creation order, but the order of
	 * groups is whatever check.keySet() yields, which HashMap does not specify.
	 */
	public void setCBValues(ArrayList<Boolean> values) {
		// This running index into values is shared across all groups and is not reset per
		// activity, so the fourth flag reaches the first box of the next group walked after group
		// 1.
		int iCBCell = 0;
		for (Integer key:check.keySet()) {
			List<JCheckBox> boxes = check.get(key);
			for (JCheckBox box:boxes) {
				box.setSelected(values.get(iCBCell).booleanValue() );
				iCBCell++;
			}
		}
	}
}
