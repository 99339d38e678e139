/*
 * Builds the client's modal Swing dialogs and returns the user's choice to the caller as an int or
 * a dollar-separated string. Each static show method creates a fresh EVADialog, fills it with
 * components, and wires keys and listeners that store a result on the instance with
 * setSelectedValue or setReturnValue and then dispose it. Because every dialog is made modal
 * before setVisible(true), that call blocks until dispose, and the line after it reads the stored
 * result. The two letter-writing dialogs encode their fields into one string whose positions the
 * caller must parse in the same order. showFileDialog uses a JFileChooser instead and copies one
 * file into a directory.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.CommonComboBoxRenderer;
import de.dalredor.EVAClient.terminal.VTeva;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;


/**
 * Every instance is one dialog shown once: the static builders keep the result on the instance and
 * only read it after the modal setVisible call returns.
 */
public class EVADialog extends JDialog {

	/**
	 * Index result of the int-returning dialogs; each builder sets its own starting value before
	 * showing, so a dialog closed by Escape or the window button returns that starting value.
	 */
	private int selectedValue = -1;
	/**
	 * String result of the letter dialogs; they seed it with "-" so a cancelled dialog returns
	 * that instead of a coded selection.
	 */
	private String returnValue = "";
	/**
	 * Only read and written through its getter and setter; the shown dialogs set the root pane's
	 * default button instead, and nothing here links the two.
	 */
	private JButton defaultButton = null;
	/**
	 * Shared by all instances; only dialogs built after setMyIconImages has been called pick the
	 * icons up, because the constructor copies them once.
	 */
	private static List<Image> iconImages = null;
	/**
	 * One shared border instance giving five pixels of padding on every side, used for message
	 * labels and the list dialog's root pane.
	 */
	private static final Border EMPTY_BORDER_5 = BorderFactory.createEmptyBorder(5,5,5,5); 

	/**
	 * A null icon list leaves the platform default icons in place.
	 */
	public EVADialog() {
		super();
		if (iconImages != null) {
			this.setIconImages(iconImages);
		}
	}

	/**
	 * Replaces the icons for dialogs created later; already open dialogs keep what they were given
	 * at construction.
	 */
	public static void setMyIconImages(List<Image> iconImages) {
		EVADialog.iconImages = iconImages;
	}

	/**
	 * Shows a modal Ja/Nein/Abbrechen prompt and returns 0, 1 or 2 for the pressed button; Escape
	 * or closing the window leaves the preset 2, so it reads as Abbrechen. initialValue must be 0,
	 * 1 or 2 because it indexes the button array. The message must not be null because replace is
	 * called on it.
	 */
	@Deprecated
	public static int showYesNoDialog(final Component parentComponent, String title, String message, final int initialValue) {

		final EVADialog dialog = new EVADialog();

		dialog.setTitle(title);

		final JButton[] button = new JButton[3];
		button[0] = new JButton("Ja");
		button[0].setMnemonic(KeyEvent.VK_J);
		button[1] = new JButton("Nein");
		button[1].setMnemonic(KeyEvent.VK_N);
		button[2] = new JButton("Abbrechen");
		button[2].setMnemonic(KeyEvent.VK_A);

		dialog.setLayout(new BorderLayout());

		// Wrapping in html and turning each newline into br lets a multi-line message show on
		// several lines inside one JLabel.
		JLabel msg = new JLabel("<html>" + message.replace("\n", "<br>") + "</html>");
		msg.setBorder(EMPTY_BORDER_5);
		dialog.add(msg, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		dialog.add(buttonPanel, BorderLayout.SOUTH);

		// One shared listener finds which button fired by comparing the event source with each
		// array slot, so the stored value is that button's array index.
		ActionListener actionListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < button.length; i++) {
					if (e.getSource().equals(button[i])) {
						dialog.setSelectedValue(i);
						dialog.dispose();
					}
				}
			}
		};

		// Keeps the root pane's default button in step with focus: the focused button becomes the
		// Enter target, and when a button loses focus the target goes back to the initial button
		// until another button gains focus.
		final FocusListener focusListener = new FocusListener() {

			public void focusLost(FocusEvent e) {
				dialog.getRootPane().setDefaultButton(button[initialValue]);
			}

			public void focusGained(FocusEvent e) {
				dialog.getRootPane().setDefaultButton((JButton) e.getSource());
			}
		};

		for (int i = 0; i < button.length; i++) {
			buttonPanel.add(button[i]);
			button[i].addActionListener(actionListener);
			button[i].addFocusListener(focusListener);
		}

		// Enter is bound on the whole window so it works wherever focus is; it clicks whichever of
		// the three buttons is currently the default, and does nothing if none is.
		String enterPushed = "EnterPushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
		dialog.getRootPane().getActionMap().put(enterPushed, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i <= 2; i++) {
					if (button[i].isDefaultButton()) {
						button[i].doClick();
						return;
					}
				}
			}
		});
		String EscapePushed = "EscapePushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), EscapePushed);
		dialog.getRootPane().getActionMap().put(EscapePushed, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		// Plain J and N keys without a modifier act as one-key answers for the first two buttons,
		// in addition to the Alt mnemonics set above.
		String jaPushed = "jaPushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_J, 0), jaPushed);
		dialog.getRootPane().getActionMap().put(jaPushed, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				button[0].doClick();
			}
		});
		String neinPushed = "neinPushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, 0), neinPushed);
		dialog.getRootPane().getActionMap().put(neinPushed, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				button[1].doClick();
			}
		});
		// Shift with the 3 key is bound to the third button.
		String abbrechenPushed = "abbrechenPushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), abbrechenPushed);
		dialog.getRootPane().getActionMap().put(abbrechenPushed, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				button[2].doClick();
			}
		});

		// Left moves the default button one place down the array and wraps, so with the default on
		// index 0 it jumps to index 2; Right below does the opposite, wrapping from 2 to 0.
		String linksPushed = "linksPushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), linksPushed);
		dialog.getRootPane().getActionMap().put(linksPushed, new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i <= 2; i++) {
					if (button[i].isDefaultButton()) {
						if (i == 0) {
							dialog.getRootPane().setDefaultButton(button[2]);
							button[2].setSelected(true);
							button[2].requestFocus();
						} else {
							dialog.getRootPane().setDefaultButton(button[i - 1]);
							button[i - 1].setSelected(true);
							button[i - 1].requestFocus();
						}
						return;
					}
				}
			}
		});
		String rechtsPushed = "rechtsPushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), rechtsPushed);
		dialog.getRootPane().getActionMap().put(rechtsPushed, new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i <= 2; i++) {
					if (button[i].isDefaultButton()) {
						if (i == 2) {
							dialog.getRootPane().setDefaultButton(button[0]);
							button[0].setSelected(true);
							button[0].requestFocus();
						} else {
							dialog.getRootPane().setDefaultButton(button[i + 1]);
							button[i + 1].setSelected(true);
							button[i + 1].requestFocus();
						}
						return;
					}
				}
			}
		});
		// Preset so that any close path other than a button click reports 2.
		dialog.setSelectedValue(2);
		dialog.pack();
		// Making the dialog modal before setVisible is what makes setVisible block, so the getter
		// on the return line sees the value stored by the listener.
		dialog.setModal(true);

		dialog.setLocationRelativeTo(parentComponent);
		dialog.getRootPane().setDefaultButton(button[initialValue]);
		button[initialValue].requestFocus();
		dialog.setVisible(true);
		return dialog.getSelectedValue();
	}

	/**
	 * Shows a modal message with a single OK button and returns 1 if OK or Enter was used and 0 if
	 * the dialog was closed by Escape or the window button.
	 */
	@Deprecated
	public static int showHinweisDialog(final Component parentComponent, String title, String message) {

		final EVADialog dialog = new EVADialog();

		dialog.setTitle(title);

		final JButton okButton = new JButton("OK");
		okButton.setMnemonic(KeyEvent.VK_O);

		dialog.setLayout(new BorderLayout());

		JLabel msg = new JLabel("<html>" + message.replace("\n", "<br>") + "</html>");
		msg.setBorder(EMPTY_BORDER_5);
		dialog.add(msg, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		dialog.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(okButton);
		// Starting value 0 distinguishes a dismissal from the OK click, which overwrites it with
		// 1.
		dialog.setSelectedValue(0);
		ActionListener actionListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				dialog.setSelectedValue(1);
				dialog.dispose();
			}
		};
		okButton.addActionListener(actionListener);

		String enterPushed = "EnterPushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
		dialog.getRootPane().getActionMap().put(enterPushed, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				okButton.doClick();
			}
		});
		String EscapePushed = "EscapePushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), EscapePushed);
		dialog.getRootPane().getActionMap().put(EscapePushed, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		dialog.pack();
		dialog.setModal(true);

		dialog.setLocationRelativeTo(parentComponent);
		dialog.getRootPane().setDefaultButton(okButton);
		dialog.setVisible(true);
		return dialog.getSelectedValue();
	}

	/**
	 * Shows a modal single-choice list and returns the zero-based selected index on OK or
	 * double-click, or -1 on cancel or Escape. defaultItem is one-based, so 3 preselects the third
	 * entry and 0 leaves nothing selected. With noExitOnOK the dialog stays open and each OK sends
	 * a code to the parent, which must then be a VTeva or the cast fails.
	 */
	@Deprecated
	public static int showListDialog(final Component parentComponent, String title, String message, boolean monospaced, 
			boolean noExitOnOK, String okButtonString, int listcnt, int defaultItem, String[] items) {

		final EVADialog dialog = new EVADialog();

		dialog.setTitle(title);

		dialog.getRootPane().setBorder(EMPTY_BORDER_5); 
		
		dialog.setLayout(new BorderLayout());

		JLabel msg = new JLabel("<html>" + message.replace("\n", "<br>") + "</html>");
		msg.setBorder(EMPTY_BORDER_5);
		dialog.add(msg, BorderLayout.NORTH);

		// Cancel and Escape only dispose, so this -1 is what they return.
		dialog.setSelectedValue(-1);


		final JXList liste = new JXList( items );
		
		liste.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Shows at most 25 rows and never more than listcnt or the item count; for example listcnt
		// 40 with 10 items gives 10 visible rows.
		liste.setVisibleRowCount(Math.min(Math.min( 25, listcnt),items.length));
		liste.setHighlighters(new Highlighter[] {HighlighterFactory.createAlternateStriping()});		
		if (monospaced) {
			liste.setFont(new Font(Font.MONOSPACED, Font.PLAIN, liste.getFont().getSize()));
		}
		// The one-based defaultItem is converted by subtracting one; when it exceeds the item
		// count or the list is empty, no row is selected.
		if ((items.length > 0) && (items.length >= defaultItem)) {
			liste.setSelectedIndex(defaultItem-1);
		} else {
			liste.setSelectedIndex(-1);
		}
		dialog.add(new JScrollPane(liste), BorderLayout.CENTER);
		
		
		JPanel buttonPanel = new JPanel();
		// An empty okButtonString falls back to the label OK.
		final JButton okButton = new JButton( okButtonString.isEmpty() ? "OK" : okButtonString);
		// The O mnemonic is only set when the button text contains an O in either case.
		if (okButton.getText().toUpperCase().contains("O")) {
			okButton.setMnemonic(KeyEvent.VK_O);
		}
		JButton cancelButton = new JButton("Abbrechen");
		cancelButton.setMnemonic(KeyEvent.VK_A);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		dialog.add(buttonPanel, BorderLayout.SOUTH);
			
		final String EscapePushed = "EscapePushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), EscapePushed);
		dialog.getRootPane().getActionMap().put(EscapePushed, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancelButton.doClick();
			}
		});		
		
		
		final String EnterPushed = "EnterPushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), EnterPushed);
		dialog.getRootPane().getActionMap().put(EnterPushed, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				okButton.doClick();
			}
		});		
		
		
		// On OK the current list index is stored first, so the value sent with noExitOnOK and the
		// value returned later are the same; a list with no selection gives -1.
		ActionListener actionListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (e.getSource().equals(okButton)) {
					dialog.setSelectedValue(liste.getSelectedIndex());
					// In this mode each OK sends G followed by the index, for example G2 for the
					// third row, to the terminal, and the dialog is not disposed.
					if (noExitOnOK) {
						((VTeva) parentComponent).sendEVATerminalCode( "G" + dialog.getSelectedValue() );
					} else {
						dialog.dispose();
					}
				} else if (e.getSource().equals(cancelButton)) {
					dialog.dispose();
				}
			}
		};

		// A double-click anywhere in the list goes through the OK button so it follows the same
		// path as a real click.
		liste.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					okButton.doClick();
				}
			}
		});
		
		okButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);

		dialog.pack();
		dialog.setModal(true);
		dialog.setLocationRelativeTo(parentComponent);
		dialog.getRootPane().setDefaultButton(okButton);
		liste.requestFocus();

		dialog.setVisible(true);
		return dialog.getSelectedValue();
	}

	

	
	/**
	 * Builds the patient letter dialog and returns either "-" on cancel or ten dollar-separated
	 * fields: template index$editor index;author index$from date$to date$recipient$entries
	 * back$creation date$group index$text groups$description, with dates as yyyyMMdd. vtvorlagen
	 * and vtvorlagengruppe must have the same length because they are read in parallel by index,
	 * and defaulttextgruppen must not be null.
	 */
	@Deprecated
	public static String showWbrDialogPat(final Component parentComponent, final int daysBack, final String hausArzt, String[] ueberweisendeAerzte,
			final int defaultVorlage, final String[] vtvorlagen, final String[] vtvorlagengruppe, final int defaultBearbeiterDiktatZeichen,
			String[] bearbeiterDiktatZeichen, final int defaultAutorDiktatZeichen, String[] autorDiktatZeichen, final Date datum,
			final String defaultfilter, final boolean datumsAenderungErlaubt, final String defaulttextgruppen, final EVAClient eVAClient) {

		// A single trailing empty entry is dropped before use, so {"A","B",""} becomes {"A","B"};
		// only the last element is checked, and an empty entry elsewhere stays.
		if (ueberweisendeAerzte != null && ueberweisendeAerzte.length > 0 && ueberweisendeAerzte[ueberweisendeAerzte.length - 1] != null
				&& ueberweisendeAerzte[ueberweisendeAerzte.length - 1].isEmpty()) {
			String[] ueberweisendeAerzteNeu = new String[ueberweisendeAerzte.length - 1];
			for (int i = 0; i < ueberweisendeAerzte.length - 1; i++) {

				ueberweisendeAerzteNeu[i] = ueberweisendeAerzte[i];
			}
			ueberweisendeAerzte = ueberweisendeAerzteNeu;
		}

		final String[] ueberweiser = ueberweisendeAerzte;

		final CommonComboBoxRenderer commonComboBoxRenderer = new CommonComboBoxRenderer();

		final String[] vorlagen = vtvorlagen;
		final String[] vorlagengruppe = vtvorlagengruppe;
		
		// gruppen holds each distinct non-empty group name once, gruppenindex holds the original
		// array index of the first template seen in that group, and the combo box lists the same
		// names, so all three share row positions.
		final Vector<Integer> gruppenindex = new Vector<Integer>();
		final Vector<String> gruppen = new Vector<String>();
		final JComboBox listgruppe = new JComboBox();
		listgruppe.setRenderer(commonComboBoxRenderer);
	
		// Row 0 is the blank entry meaning no filter, mapped to -1 so an unfiltered OK sends group
		// index -1.
		gruppen.addElement("");
		gruppenindex.addElement(-1);
		listgruppe.addItem("");

		// Templates with an empty name are skipped, so their group is only listed if another
		// non-empty template carries it. For example names {"A","B","C"} with groups {"X","Y","X"}
		// produce rows "", X, Y mapped to -1, 0, 1.
		for (int i = 0; i < vorlagen.length; i++) {
			String voname = vorlagen[i];
			if (voname.length() > 0) {
				String gruppe = vorlagengruppe[i];
				if (gruppe.length() > 0 && !gruppen.contains(gruppe)) {
					gruppen.addElement(gruppe);
					gruppenindex.addElement(i);
					listgruppe.addItem(gruppe);
					
					// Preselecting here happens before the action listener is attached, so it
					// fires no filter event; the list is filtered directly by the setvorlagenliste
					// call with defaultfilter further down.
					if (gruppe.equals(defaultfilter)) {
						listgruppe.setSelectedIndex(listgruppe.getItemCount() - 1);
					}
				}
			}
		}

		if (bearbeiterDiktatZeichen != null && bearbeiterDiktatZeichen.length > 0
				&& bearbeiterDiktatZeichen[bearbeiterDiktatZeichen.length - 1] != null
				&& bearbeiterDiktatZeichen[bearbeiterDiktatZeichen.length - 1].isEmpty()) {

			String[] bearbeiterDiktatZeichenNeu = new String[bearbeiterDiktatZeichen.length - 1];
			for (int i = 0; i < bearbeiterDiktatZeichen.length - 1; i++) {

				bearbeiterDiktatZeichenNeu[i] = bearbeiterDiktatZeichen[i];
			}
			bearbeiterDiktatZeichen = bearbeiterDiktatZeichenNeu;
		}

		if (autorDiktatZeichen != null && autorDiktatZeichen.length > 0 && autorDiktatZeichen[autorDiktatZeichen.length - 1] != null
				&& autorDiktatZeichen[autorDiktatZeichen.length - 1].isEmpty()) {

			String[] autorDiktatZeichenNeu = new String[autorDiktatZeichen.length - 1];
			for (int i = 0; i < autorDiktatZeichen.length - 1; i++) {

				autorDiktatZeichenNeu[i] = autorDiktatZeichen[i];
			}
			autorDiktatZeichen = autorDiktatZeichenNeu;
		}

		// The dialog is created only after the input arrays have been trimmed, so the combo boxes
		// below see the trimmed arrays.
		final EVADialog dialog = new EVADialog();
		dialog.setTitle("Briefschreibung");
		dialog.setLayout(new MigLayout("wrap 2", "[grow][grow]"));
		// Seeded with "-" so that Cancel, Escape or the window button all return this marker.
		dialog.setReturnValue("-");



		// A null date falls back to the current time and is used for the creation date, the
		// to-date and the from-date offset.
		Date d = datum;
		if (d == null) {
			d = new Date();
		}
		final JXDatePicker datePicker = new JXDatePicker(d);
		
		// When date changes are not allowed the picker still shows the given date and that date is
		// still returned.
		if (!datumsAenderungErlaubt) {
			datePicker.setEnabled(false);
		}
		JLabel dateLabel = new JLabel("Erstellungsdatum:");
		dateLabel.setDisplayedMnemonic(KeyEvent.VK_E);
		dateLabel.setLabelFor(datePicker);
		
		JPanel erstellungsdatumpanel = new JPanel();
		erstellungsdatumpanel.setLayout( new FlowLayout());
		erstellungsdatumpanel.add(dateLabel);
		erstellungsdatumpanel.add(datePicker);


		JPanel gruppenfilterpanel = new JPanel();
		gruppenfilterpanel.setLayout( new BorderLayout());
		
		JLabel vorlagengruppenlabel = new JLabel("Vorlagengruppe");
		vorlagengruppenlabel.setDisplayedMnemonic(KeyEvent.VK_G);
		vorlagengruppenlabel.setLabelFor(listgruppe);
		
		gruppenfilterpanel.add( vorlagengruppenlabel, BorderLayout.NORTH);
		gruppenfilterpanel.add( listgruppe, BorderLayout.SOUTH);
		
		dialog.add(erstellungsdatumpanel, "gap 0 20");
		dialog.add(gruppenfilterpanel, "growx"); 
		
		dialog.add((new JSeparator(SwingConstants.HORIZONTAL)), "growx, span 2");

		// vorlagenEvaindex maps each visible list row to the template's index in the full arrays,
		// so a filtered list can still report the original position.
		final Vector<Integer> vorlagenEvaindex = new Vector<Integer>();
		final DefaultListModel vorlagenlistModel = new DefaultListModel();
		final JXList vorlagenListe = new JXList(vorlagenlistModel);
			
				
		// Fills the list with the default filter applied; selecting row 0 afterwards preselects
		// the first visible template, or nothing if the filter left the list empty.
		setvorlagenliste(vorlagen, vorlagengruppe, defaultfilter, vorlagenlistModel, vorlagenEvaindex);

		vorlagenListe.setSelectedIndex(0);
		vorlagenListe.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		vorlagenListe.setVisibleRowCount(6);
		vorlagenListe.setHighlighters(new Highlighter[] {HighlighterFactory.createAlternateStriping()});
		
		JLabel vorlagenListeLabel = new JLabel("Bitte eine Briefvorlage w\u00e4hlen:");
		vorlagenListeLabel.setDisplayedMnemonic(KeyEvent.VK_V);
		vorlagenListeLabel.setLabelFor(vorlagenListe);

		dialog.add(vorlagenListeLabel, "span 2");
		dialog.add(new JScrollPane(vorlagenListe), "span 2, growx");


		dialog.add((new JSeparator(SwingConstants.HORIZONTAL)), "growx, span 2");

		JComboBox bearbeiterDiktatZeichenCombobox;
		if (bearbeiterDiktatZeichen != null) {
			bearbeiterDiktatZeichenCombobox = new JComboBox(bearbeiterDiktatZeichen);
			bearbeiterDiktatZeichenCombobox.setSelectedIndex(defaultBearbeiterDiktatZeichen);
		} else {
			bearbeiterDiktatZeichenCombobox = new JComboBox();
		}
		bearbeiterDiktatZeichenCombobox.setRenderer(commonComboBoxRenderer);

		JLabel bearbeiterDiktatZeichenLabel = new JLabel("Bitte ein Bearbeiter-Diktatzeichen w\u00e4hlen:");
		bearbeiterDiktatZeichenLabel.setDisplayedMnemonic(KeyEvent.VK_B);
		bearbeiterDiktatZeichenLabel.setLabelFor(bearbeiterDiktatZeichenCombobox);

		dialog.add(bearbeiterDiktatZeichenLabel);
		dialog.add(bearbeiterDiktatZeichenCombobox, "growx");


		JComboBox autorDiktatZeichenCombobox;
		if (autorDiktatZeichen != null) {
			autorDiktatZeichenCombobox = new JComboBox(autorDiktatZeichen);
			autorDiktatZeichenCombobox.setSelectedIndex(defaultAutorDiktatZeichen);
		} else {
			autorDiktatZeichenCombobox = new JComboBox();
		}
		autorDiktatZeichenCombobox.setRenderer(commonComboBoxRenderer);

		JLabel autorDiktatZeichenLabel = new JLabel("Bitte ein Autoren-Diktatzeichen w\u00e4hlen:");
		autorDiktatZeichenLabel.setDisplayedMnemonic(KeyEvent.VK_U);
		autorDiktatZeichenLabel.setLabelFor(autorDiktatZeichenCombobox);

		dialog.add(autorDiktatZeichenLabel);
		dialog.add(autorDiktatZeichenCombobox, "growx");


		dialog.add((new JSeparator(SwingConstants.HORIZONTAL)), "growx, span 2");
		dialog.add(new JLabel("Eintr\u00e4ge aus Textgruppe \u00fcbernehmen:"), "span 2");
		
		
		// daysBack at zero or below sets a date range: from-date is the base date minus that many
		// days and to-date is the base date. A positive daysBack instead clears both dates and
		// fills the entries-back field with the count.
		JXDatePicker vonDatumPicker;
		if (daysBack <= 0) {
			// Multiplying by -1L turns a negative daysBack into a positive day count in long
			// arithmetic, so no int overflow occurs; daysBack -7 gives 7 times 86,400,000 ms,
			// placing the from-date one week before the base date, and 0 gives the base date
			// itself.
			Date vonDatum = new Date(d.getTime() - daysBack * -1L * 24L * 60L * 60L * 1000L);
			vonDatumPicker = new JXDatePicker(vonDatum);
		} else {
			vonDatumPicker = new JXDatePicker();
			vonDatumPicker.setDate(null);
		}	
				
		JLabel vonDatumLabel = new JLabel("Von:");
		vonDatumLabel.setDisplayedMnemonic(KeyEvent.VK_N);
		vonDatumLabel.setLabelFor(vonDatumPicker);
		dialog.add(vonDatumLabel);
		dialog.add(vonDatumPicker);

		
		// Starts on the base date and is cleared below for a positive daysBack, matching the
		// from-date picker.
		JXDatePicker bisDatumPicker  = new JXDatePicker(d);
		if (daysBack > 0) {
			bisDatumPicker.setDate(null);
		}
		
		JLabel bisDatumLabel = new JLabel("Bis:");
		bisDatumLabel.setDisplayedMnemonic(KeyEvent.VK_S);
		bisDatumLabel.setLabelFor(bisDatumPicker);
		
		dialog.add(bisDatumLabel);
		dialog.add(bisDatumPicker);

		// Only a positive count is shown; for zero or negative daysBack the field starts empty and
		// its raw text is returned as typed.
		JTextField eintraegeZurueckTextfield;
		if (daysBack>0) {
			eintraegeZurueckTextfield = new JTextField(Integer.toString(daysBack));			
		} else {
			eintraegeZurueckTextfield = new JTextField();
		}
		eintraegeZurueckTextfield.setPreferredSize(new Dimension(85, eintraegeZurueckTextfield.getPreferredSize().height));

		JLabel eintraegeZurueckLabel = new JLabel("Eintr\u00e4ge zur\u00fcck:");
		eintraegeZurueckLabel.setDisplayedMnemonic(KeyEvent.VK_Z);
		eintraegeZurueckLabel.setLabelFor(eintraegeZurueckTextfield);
		dialog.add(eintraegeZurueckLabel);
		dialog.add(eintraegeZurueckTextfield);

		// The filter is installed on the document, so typed and pasted text pass through it before
		// reaching the field.
		DocumentFilter upfilter = new UppercaseDocumentFilter();
		JTextField textgruppenTextfield = new JTextField(defaulttextgruppen);
		
	    ((AbstractDocument) textgruppenTextfield.getDocument()).setDocumentFilter(upfilter);
	    
		JLabel textgruppenLabel = new JLabel("Textgruppen:");
		textgruppenLabel.setDisplayedMnemonic(KeyEvent.VK_T);
		textgruppenLabel.setLabelFor(textgruppenTextfield);
		
		// The text group field is only placed in the layout when a default was given; otherwise it
		// is never shown, yet its text, the empty default, is still added to the result.
		if (defaulttextgruppen.length() > 0) {
			dialog.add(textgruppenLabel);
			dialog.add(textgruppenTextfield, "growx");
		}
		
		
		JTextField beschreibungTextfield = new JTextField();
		JLabel beschreibungLabel = new JLabel("Beschreibung:");
		beschreibungLabel.setDisplayedMnemonic(KeyEvent.VK_E);
		beschreibungLabel.setLabelFor(beschreibungTextfield);
		dialog.add(beschreibungLabel);
		dialog.add(beschreibungTextfield, "growx");
		
		
		
		dialog.add((new JSeparator(SwingConstants.HORIZONTAL)), "growx, span 2");

		dialog.add(new JLabel("Bitte den Adressaten w\u00e4hlen:"), "span 2");

		ButtonGroup radioButtons = new ButtonGroup();


		JTextField hausarztTextfield = new JTextField(hausArzt);
		hausarztTextfield.setEditable(false);
		JRadioButton hausArztRadioButton = new JRadioButton("Hausarzt");
		hausArztRadioButton.setMnemonic(KeyEvent.VK_H);
		radioButtons.add(hausArztRadioButton);
		dialog.add(hausArztRadioButton);
		dialog.add(hausarztTextfield, "growx");


		JRadioButton ueberweisenderArztRadioButton = new JRadioButton("\u00dcberweisender Arzt");
		ueberweisenderArztRadioButton.setMnemonic(KeyEvent.VK_W);
		radioButtons.add(ueberweisenderArztRadioButton);

		JComboBox ueberweisenderArztCombobox;
		// The referring doctor option is preselected only when at least one doctor remains after
		// trimming; otherwise the family doctor option is preselected and the combo box starts
		// empty.
		if (ueberweisendeAerzte != null && ueberweisendeAerzte.length > 0) {
			ueberweisenderArztCombobox = new JComboBox(ueberweisendeAerzte);
			ueberweisenderArztRadioButton.setSelected(true);
		} else {
			ueberweisenderArztCombobox = new JComboBox();
			hausArztRadioButton.setSelected(true);
		}

		ueberweisenderArztCombobox.setRenderer(commonComboBoxRenderer);
		dialog.add(ueberweisenderArztRadioButton);
		dialog.add(ueberweisenderArztCombobox, "growx");


		dialog.add((new JSeparator(SwingConstants.HORIZONTAL)), "growx, span 2");

		JButton okButton = new JButton("OK");
		okButton.setMnemonic(KeyEvent.VK_O);
		dialog.add(okButton, "center, span 2, split 2");
		JButton cancelButton = new JButton("Abbrechen");
		cancelButton.setMnemonic(KeyEvent.VK_A);
		dialog.add(cancelButton);

		ActionListener actionListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// A change of the group combo box rebuilds the visible template list from the full
				// arrays and selects its first row.
				if (e.getSource().equals(listgruppe)) {
					String ngruppe = (String) listgruppe.getSelectedItem();
					setvorlagenliste(vorlagen, vorlagengruppe, ngruppe, vorlagenlistModel, vorlagenEvaindex);
					vorlagenListe.setSelectedIndex(0);
				}

				if (e.getSource().equals(okButton)) {

					SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");

					// The visible row is translated through vorlagenEvaindex; no selection or an
					// out-of-range row leaves -1, which blocks OK with a message and keeps the
					// dialog open.
					int vnummertmp = vorlagenListe.getSelectedIndex();
					int vorlagenNummer = -1;
					boolean keepDialog = false;
					
					if (vnummertmp > -1 && vnummertmp < vorlagenEvaindex.size() && vorlagenEvaindex.elementAt(vnummertmp) != null) {
						vorlagenNummer = vorlagenEvaindex.elementAt(vnummertmp);
					}

					if (vorlagenNummer < 0) {
						JOptionPane.showMessageDialog(dialog, "Bitte eine Vorlage ausw\u00e4hlen oder abbrechen!");
						return;
					}

					// The chosen group row is translated to the first template index of that
					// group, or -1 for the blank no-filter row.
					int gnummertmp = listgruppe.getSelectedIndex();
					int gruppenNummer = -1;

					if (gnummertmp > -1 && gnummertmp < gruppenindex.size() && gruppenindex.elementAt(gnummertmp) != null) {
						gruppenNummer = gruppenindex.elementAt(gnummertmp);
					}

					int bearbeiterDiktatZeichenNummer	= bearbeiterDiktatZeichenCombobox.getSelectedIndex();

					int autorDiktatZeichenNummer		= autorDiktatZeichenCombobox.getSelectedIndex();

					// An empty date picker contributes an empty field rather than breaking the
					// result, so a positive daysBack yields two empty date fields.
					String datumVon 					= vonDatumPicker.getDate() != null ? sf.format(vonDatumPicker.getDate()) : "";

					String datumBis 					= bisDatumPicker.getDate() != null ? sf.format(bisDatumPicker.getDate()) : "";
					
					
					String empfaenger;

					if (hausArztRadioButton.isSelected()) {
						empfaenger = "H";
					} 
					else if (ueberweisenderArztRadioButton.isSelected()) {
						if (ueberweisenderArztCombobox.getSelectedItem() == null) {
							JOptionPane.showMessageDialog(dialog, "Bitte einen \u00fcberweisenden Arzt ausw\u00e4hlen oder abbrechen!");
							return;
						}
						// The helper receives the trimmed doctor array and the displayed name. A
						// result of -2 keeps this dialog open; -1 falls back to the combo box
						// index; any other value is used as the doctor index.
						int ueberweisenderArztIndex = CheckAddresseeDialog.getFinalAddresseeSelection(eVAClient,  dialog, ueberweiser, ueberweisenderArztCombobox.getSelectedItem().toString());

						// keepDialog only suppresses building the result; the recipient string is
						// still set but discarded.
						if(ueberweisenderArztIndex == -2) {
							keepDialog=true;
						}
						// The recipient is a capital U-umlaut followed by the doctor index, so
						// index 3 becomes that letter and 3; the family doctor choice is the
						// letter H.
						if (ueberweisenderArztIndex != -1) {
							empfaenger = "\u00dc" + ueberweisenderArztIndex;

						} else {

							empfaenger = "\u00dc" + ueberweisenderArztCombobox.getSelectedIndex();

						}
					} else {
						empfaenger = "Unbekannter Empf\u00e4nger";
					}
					
					
					// Only here is the dialog closed with a result; the checks above return early
					// and leave it open for correction.
					if (!keepDialog) {

						String eintrageZurueck = eintraegeZurueckTextfield.getText();
						
						String textgruppen = textgruppenTextfield.getText();

						String beschreibung = beschreibungTextfield.getText();
						
						// The creation date is required even though the from and to dates may be
						// empty.
						if (datePicker.getDate() == null) {
							JOptionPane.showMessageDialog(dialog, "Bitte ein Erstellungsdatum angeben!");
							return;
						}
						String erstellungsDatum = sf.format(datePicker.getDate());
						
						// Example: template 4, editor 1, author 2, dates 20240101 and 20240131,
						// family doctor, empty entries count, creation 20240131, group -1, no
						// groups, description Befund gives
						// 4$1;2$20240101$20240131$H$$20240131$-1$$Befund. Text typed into the
						// free-text fields is not escaped, so a dollar sign there shifts the
						// fields.
						String retVal = vorlagenNummer + "$" + bearbeiterDiktatZeichenNummer + ";" + autorDiktatZeichenNummer + "$" + datumVon + "$" + datumBis + "$"
								+ empfaenger + "$" + eintrageZurueck + "$" + erstellungsDatum + "$" + gruppenNummer + "$" + textgruppen + "$" + beschreibung;
						dialog.setReturnValue(retVal);
						dialog.dispose();
					}
					
				} else if (e.getSource().equals(cancelButton)) {
					dialog.dispose();
				}
			}
		};
		
		// The same listener serves the group combo and both buttons and branches on the event
		// source.
		listgruppe.addActionListener(actionListener);
		okButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);

		AbstractAction okClick = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				okButton.doClick();
			}
		};
		
		AbstractAction cancelClick = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancelButton.doClick();
			}
		};

		// Escape and Enter are bound on the whole window and delegate to button clicks, so they
		// pass through the same validation as the buttons.
		final String EscapePushed = "EscapePushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), EscapePushed);
		dialog.getRootPane().getActionMap().put(EscapePushed, cancelClick);

		final String EnterPushed = "EnterPushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), EnterPushed);
		dialog.getRootPane().getActionMap().put(EnterPushed, okClick);

		dialog.setResizable(false);

		dialog.pack();
		// Focus is requested after pack so the template list has its size when it receives focus.
		vorlagenListe.requestFocus();

		dialog.setModal(true);
		dialog.setLocationRelativeTo(parentComponent);
		dialog.getRootPane().setDefaultButton(okButton);

		// Blocks until the listener disposes the dialog; the returned string is either the coded
		// result or the "-" seed.
		dialog.setVisible(true);
		return dialog.getReturnValue();
	}

	/**
	 * Clears and refills both the list model and the row-to-index vector so they stay in step row
	 * for row. An empty filter admits every template with a non-empty name; otherwise only those
	 * whose group equals the filter exactly. For names {"A","","B"} with groups {"X","X","Y"},
	 * filter Y gives rows {"B"} and indices {2}, and an empty filter gives {"A","B"} with {0,2}.
	 * The filter must not be null.
	 */
	public static void setvorlagenliste(String[] vorlagen, String[] vorlagengruppe, String grufilter, DefaultListModel vorlagenlistModel, Vector vorlagenEvaindex) {
		vorlagenlistModel.removeAllElements();		
		vorlagenEvaindex.removeAllElements();
		for (int i = 0; i < vorlagen.length; i++) {

			String voname = vorlagen[i];
			String vogruppe = vorlagengruppe[i];

			// Templates with an empty name never appear in the list, whatever the filter.
			if (voname.length() > 0) {

				boolean ok = false;

				if (grufilter.length() == 0) {
					ok = true;
				}

				if (grufilter.length() > 0 && vogruppe.equals(grufilter)) {
					ok = true;
				}

				if (ok) {
					vorlagenlistModel.addElement(voname);
					vorlagenEvaindex.addElement(Integer.valueOf(i));
				}
			}
		}
	}

	/**
	 * Builds the letter dialog used without a patient and returns "-" on cancel or five
	 * dollar-separated fields: template index$editor index;author index$address file index$letter
	 * name$addressee. The four input arrays each lose a single trailing empty entry first, in the
	 * same way as in the patient dialog.
	 */
	public static String showWbrDialogNoPat(final Component parentComponent, final int defaultVorlage, String[] vorlagen, int defaultBearbeiterDiktatZeichen,
			String[] bearbeiterDiktatZeichen, final int defaultAdressat, String[] adressaten, final int defaultAutorDiktatZeichen, String[] autorDiktatZeichen) {

		if (vorlagen != null && vorlagen.length > 0 && vorlagen[vorlagen.length - 1] != null && vorlagen[vorlagen.length - 1].isEmpty()) {
			String[] vorlagenNeu = new String[vorlagen.length - 1];
			for (int i = 0; i < vorlagen.length - 1; i++) {

				vorlagenNeu[i] = vorlagen[i];
			}
			vorlagen = vorlagenNeu;
		}

		if (bearbeiterDiktatZeichen != null && bearbeiterDiktatZeichen.length > 0
				&& bearbeiterDiktatZeichen[bearbeiterDiktatZeichen.length - 1] != null
				&& bearbeiterDiktatZeichen[bearbeiterDiktatZeichen.length - 1].isEmpty()) {

			String[] bearbeiterDiktatZeichenNeu = new String[bearbeiterDiktatZeichen.length - 1];
			for (int i = 0; i < bearbeiterDiktatZeichen.length - 1; i++) {

				bearbeiterDiktatZeichenNeu[i] = bearbeiterDiktatZeichen[i];
			}
			bearbeiterDiktatZeichen = bearbeiterDiktatZeichenNeu;
		}

		if (autorDiktatZeichen != null && autorDiktatZeichen.length > 0 && autorDiktatZeichen[autorDiktatZeichen.length - 1] != null
				&& autorDiktatZeichen[autorDiktatZeichen.length - 1].isEmpty()) {

			String[] autorDiktatZeichenNeu = new String[autorDiktatZeichen.length - 1];
			for (int i = 0; i < autorDiktatZeichen.length - 1; i++) {

				autorDiktatZeichenNeu[i] = autorDiktatZeichen[i];
			}
			autorDiktatZeichen = autorDiktatZeichenNeu;
		}

		if (adressaten != null && adressaten.length > 0 && adressaten[adressaten.length - 1] != null && adressaten[adressaten.length - 1].isEmpty()) {

			String[] adressatenNeu = new String[adressaten.length - 1];
			for (int i = 0; i < adressaten.length - 1; i++) {

				adressatenNeu[i] = adressaten[i];
			}
			adressaten = adressatenNeu;
		}

		final EVADialog dialog = new EVADialog();
		dialog.setTitle("Briefschreibung");
		dialog.setLayout(new MigLayout("wrap 2", "[grow][grow]"));
		dialog.setReturnValue("-");


		JTextField nameTextfield = new JTextField(20);
		JLabel nameLabel = new JLabel("Name des Briefes:");
		nameLabel.setDisplayedMnemonic(KeyEvent.VK_N);
		nameLabel.setLabelFor(nameTextfield);
		dialog.add(nameLabel);

		dialog.add(nameTextfield, "growx");

		dialog.add((new JSeparator(SwingConstants.HORIZONTAL)), "span, growx, span");

		JXList vorlagenListe;
		if (vorlagen != null) {
			vorlagenListe = new JXList(vorlagen);
		} else {
			vorlagenListe = new JXList();
		}
		// The default template index applies to the trimmed array; -1 leaves the list without a
		// selection.
		vorlagenListe.setSelectedIndex(defaultVorlage);
		vorlagenListe.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		vorlagenListe.setVisibleRowCount(6);
		vorlagenListe.setHighlighters(new Highlighter[] {HighlighterFactory.createAlternateStriping()});
		
		JLabel vorlagenListeLabel = new JLabel("Briefvorlage:");
		vorlagenListeLabel.setDisplayedMnemonic(KeyEvent.VK_V);
		vorlagenListeLabel.setLabelFor(vorlagenListe);

		dialog.add(vorlagenListeLabel, "span 2");
		dialog.add(new JScrollPane(vorlagenListe), "span 2, growx");


		dialog.add((new JSeparator(SwingConstants.HORIZONTAL)), "growx, span 2");

		CommonComboBoxRenderer commonComboBoxRenderer = new CommonComboBoxRenderer();

		JComboBox bearbeiterDiktatZeichenCombobox;
		if (bearbeiterDiktatZeichen != null) {
			bearbeiterDiktatZeichenCombobox = new JComboBox(bearbeiterDiktatZeichen);
			bearbeiterDiktatZeichenCombobox.setSelectedIndex(defaultBearbeiterDiktatZeichen);
		} else {
			bearbeiterDiktatZeichenCombobox = new JComboBox();
		}
		bearbeiterDiktatZeichenCombobox.setRenderer(commonComboBoxRenderer);

		JLabel bearbeiterDiktatZeichenLabel = new JLabel("Bitte ein Bearbeiter-Diktatzeichen w\u00e4hlen:");
		bearbeiterDiktatZeichenLabel.setDisplayedMnemonic(KeyEvent.VK_B);
		bearbeiterDiktatZeichenLabel.setLabelFor(bearbeiterDiktatZeichenCombobox);

		dialog.add(bearbeiterDiktatZeichenLabel);

		dialog.add(bearbeiterDiktatZeichenCombobox, "growx");


		JComboBox autorDiktatZeichenCombobox;
		if (autorDiktatZeichen != null) {
			autorDiktatZeichenCombobox = new JComboBox(autorDiktatZeichen);
			autorDiktatZeichenCombobox.setSelectedIndex(defaultAutorDiktatZeichen);
		} else {
			autorDiktatZeichenCombobox = new JComboBox();
		}
		autorDiktatZeichenCombobox.setRenderer(commonComboBoxRenderer);

		JLabel autorDiktatZeichenLabel = new JLabel("Bitte ein Autoren-Diktatzeichen w\u00e4hlen:");
		autorDiktatZeichenLabel.setDisplayedMnemonic(KeyEvent.VK_U);
		autorDiktatZeichenLabel.setLabelFor(autorDiktatZeichenCombobox);

		dialog.add(autorDiktatZeichenLabel);
		dialog.add(autorDiktatZeichenCombobox, "growx");


		JComboBox adressatenCombobox;
		if (adressaten != null) {
			adressatenCombobox = new JComboBox(adressaten);
			adressatenCombobox.setSelectedIndex(defaultAdressat);
		} else {
			adressatenCombobox = new JComboBox();
		}
		adressatenCombobox.setRenderer(commonComboBoxRenderer);

		JLabel adressatenLabel = new JLabel("Bitte eine Adressdatei w\u00e4hlen:");
		adressatenLabel.setDisplayedMnemonic(KeyEvent.VK_D);
		adressatenLabel.setLabelFor(adressatenCombobox);

		dialog.add(adressatenLabel);
		dialog.add(adressatenCombobox, "growx");


		JTextField adressatTextfield = new JTextField();
		JLabel adressatLabel = new JLabel("Adressat:");
		adressatLabel.setDisplayedMnemonic(KeyEvent.VK_R);
		adressatLabel.setLabelFor(adressatTextfield);

		dialog.add(adressatLabel);
		dialog.add(adressatTextfield, "growx");


		dialog.add((new JSeparator(SwingConstants.HORIZONTAL)), "growx, span 2");

		JButton okButton = new JButton("Weiter");
		okButton.setMnemonic(KeyEvent.VK_W);
		dialog.add(okButton, "center, span 2, split 2");
		JButton cancelButton = new JButton("Abbrechen");
		cancelButton.setMnemonic(KeyEvent.VK_A);
		dialog.add(cancelButton);

		ActionListener actionListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// OK validates before disposing, and each failing check shows a message and
				// returns, so the dialog stays open with the user's input intact.
				if (e.getSource().equals(okButton)) {

					int vorlagenNummer = vorlagenListe.getSelectedIndex();
					if (vorlagenNummer < 0) {
						JOptionPane.showMessageDialog(dialog, "Bitte Vorlage ausw\u00e4hlen oder abbrechen!");
						return;
					}

					int adressdatei = adressatenCombobox.getSelectedIndex();
					String adressat = adressatTextfield.getText();

					int bearbeiterDiktatZeichenNummer = bearbeiterDiktatZeichenCombobox.getSelectedIndex();

					int autorDiktatZeichenNummer = autorDiktatZeichenCombobox.getSelectedIndex();

					String briefname = nameTextfield.getText();

					// An address file whose name does not start with Ohne requires at least three
					// characters of addressee text, so "Mü" is rejected and "Mül" passes.
					if (adressatenCombobox.getSelectedItem() != null && !((String) adressatenCombobox.getSelectedItem()).startsWith("Ohne")
							&& adressat.length() < 3) {
						JOptionPane.showMessageDialog(dialog, "Bitte Adressaten genauer eingrenzen!", "Fehlerhafte Eingabe!", JOptionPane.WARNING_MESSAGE);
						return;
					}
					// The dollar sign is the field separator of the result, so it is rejected in
					// the two free-text fields that are copied into it.
					if (adressat.contains("$")) {
						JOptionPane.showMessageDialog(dialog, "Ung\u00fcltiges Zeichen im Adressaten!", "Fehlerhafte Eingabe!", JOptionPane.WARNING_MESSAGE);
						return;
					}
					if (briefname.contains("$")) {
						JOptionPane.showMessageDialog(dialog, "Ung\u00fcltiges Zeichen im Briefnamen!", "Fehlerhafte Eingabe!", JOptionPane.WARNING_MESSAGE);
						return;
					}

					// Example: template 0, editor 2, author 1, address file 3, name Kurzbrief,
					// addressee Muller gives 0$2;1$3$Kurzbrief$Muller.
					String retVal = vorlagenNummer + "$" + bearbeiterDiktatZeichenNummer + ";" + autorDiktatZeichenNummer + "$" + adressdatei + "$" + briefname
							+ "$" + adressat;
					dialog.setReturnValue(retVal);
					dialog.dispose();

				} else if (e.getSource().equals(cancelButton)) {
					dialog.dispose();
				}
			}
		};
		okButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);

		AbstractAction okClick = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				okButton.doClick();
			}
		};
		AbstractAction cancelClick = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancelButton.doClick();
			}
		};

		// Escape and Enter click the buttons rather than acting directly, so the validation above
		// always runs.
		final String EscapePushed = "EscapePushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), EscapePushed);
		dialog.getRootPane().getActionMap().put(EscapePushed, cancelClick);

		final String EnterPushed = "EnterPushed";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), EnterPushed);
		dialog.getRootPane().getActionMap().put(EnterPushed, okClick);

		dialog.setResizable(false);

		dialog.pack();
		vorlagenListe.requestFocus();

		dialog.setModal(true);
		dialog.setLocationRelativeTo(parentComponent);
		dialog.getRootPane().setDefaultButton(okButton);

		dialog.setVisible(true);
		return dialog.getReturnValue();
	}

	
	/**
	 * Copies one file into a directory chosen through a file chooser. In save mode the user picks
	 * the target directory and the source is sourceDirectory/sourceFile; otherwise the user picks
	 * the source file and the target is the directory built from destinationDirectory and
	 * destinationFile. It returns P0;0 when nothing was copied because of cancel, a chooser error
	 * or a failed check, and b;0 once the copy block has run.
	 */
	public static String showFileDialog(Component parentComponent, String title, String sourceDirectory, String sourceFile, String destinationDirectory,
			String destinationFile, boolean isSaveDialog) {

		JFileChooser chooser = new JFileChooser();

		chooser.setDialogTitle(title);

		// Default result for every early return and for a cancelled chooser.
		String retVal = "P0;0";

		chooser.setMultiSelectionEnabled(false);

		int fcRetVal;

		// Save mode restricts the chooser to directories because the selection is the copy target,
		// not a file.
		if (isSaveDialog) {
			chooser.setCurrentDirectory(new File(sourceDirectory));
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fcRetVal = chooser.showSaveDialog(parentComponent);
		} else {
			chooser.setCurrentDirectory(new File(destinationDirectory));
			fcRetVal = chooser.showOpenDialog(parentComponent);
		}

		if (fcRetVal == JFileChooser.APPROVE_OPTION) {

			File destination = null;

			File source = null;

			// Source and destination are resolved per mode so the checks below apply the same way
			// to both: the source must exist as a regular file and the destination must exist as a
			// directory.
			if (isSaveDialog) {
				destination = chooser.getSelectedFile();
				source = new File(sourceDirectory + "/" + sourceFile);
			} else {
				source = chooser.getSelectedFile();
				destination = new File(destinationDirectory + "/" + destinationFile);
			}

			if (!source.exists()) {
				JOptionPane.showMessageDialog(parentComponent, "Quelldatei (" + source.getAbsolutePath() + ") konnte nicht gefunden werden!",
						"Quelldatei nicht gefunden", JOptionPane.ERROR_MESSAGE);
				return retVal;
			}

			if (!destination.exists()) {
				JOptionPane.showMessageDialog(parentComponent, "Zieldatei/-verzeichnis (" + destination.getAbsolutePath() + ") konnte nicht gefunden werden!",
						"Zieldatei/-verzeichnis nicht gefunden", JOptionPane.ERROR_MESSAGE);
				return retVal;
			}

			if (!source.isFile()) {
				JOptionPane.showMessageDialog(parentComponent, "Quelle (" + source.getAbsolutePath() + ") ist keine ordin\u00e4re Datei!",
						"Quelle nicht kompatibel", JOptionPane.ERROR_MESSAGE);
				return retVal;
			}

			if (!destination.isDirectory()) {
				JOptionPane.showMessageDialog(parentComponent, "Ziel (" + destination.getAbsolutePath() + ") ist kein Verzeichnis!", "Ziel nicht kompatibel",
						JOptionPane.ERROR_MESSAGE);
				return retVal;
			}

			// The copy keeps the source's file name inside the target directory, so copying a.pdf
			// into /tmp writes /tmp/a.pdf, replacing any file of that name.
			destination = new File(destination.getAbsolutePath() + "/" + source.getName());

			InputStream is = null;
			OutputStream os = null;

			// Both streams are opened inside the try so a missing or unopenable file is reported
			// by message rather than thrown to the caller.
			try {

				is = new FileInputStream(source);
				os = new FileOutputStream(destination);

				long size = source.length();

				long copied = 0L;
				
				long percentage = 0L;

				byte[] buffer = new byte[1024];

				int bytesRead;

				// Copies in 1 KB blocks until read returns -1, writing only the bytes actually
				// read so the last partial block is not padded.
				while ((bytesRead = is.read(buffer)) != -1) { 
					os.write(buffer, 0, bytesRead);
					copied += bytesRead;

					// An empty source returns -1 on its first read, so this division never runs
					// with a size of zero.
					long newPercentage = (100 * copied) / size;

					if (newPercentage != percentage) {

						percentage = newPercentage;
					}

				}
			} catch (FileNotFoundException e) {
				JOptionPane.showMessageDialog(parentComponent, "Fehler beim Kopiervorgang: " + e.getMessage(), "Fehler beim Kopiervorgang", 
						JOptionPane.ERROR_MESSAGE);
			}
			catch (IOException e) {
				JOptionPane.showMessageDialog(parentComponent, "Fehler beim Kopiervorgang: " + e.getMessage(), "Fehler beim Kopiervorgang", 
						JOptionPane.ERROR_MESSAGE);
			}
			finally {

				// Each stream is closed in its own try so a failure closing the input still lets
				// the output be closed; close errors are ignored.
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
				}

				if (os != null)
					try {
						os.close();
					} catch (IOException e) {
					}
			}

			// Set after the try block, so it is also reached when a copy error was shown above.
			retVal = "b;0";

		} else if (fcRetVal == JFileChooser.ERROR_OPTION) {
			// Only the chooser's error result shows a message; a cancelled chooser falls through
			// and returns P0;0 silently.
			JOptionPane.showMessageDialog(parentComponent, "Es ist ein Fehler beim Anzeigen des Laden-/Speichern-Dialogs aufgetreten", "Fehler aufgetreten",
					JOptionPane.ERROR_MESSAGE);
		}

		return retVal;
	}


	/**
	 * Read by the int-returning builders after the modal dialog closes.
	 */
	public int getSelectedValue() {
		return selectedValue;
	}

	public void setSelectedValue(int selectedValue) {
		this.selectedValue = selectedValue;
	}

	public JButton getDefaultButton() {
		return defaultButton;
	}

	public void setDefaultButton(JButton defaultButton) {
		this.defaultButton = defaultButton;
	}

	/**
	 * Written by the letter dialogs' OK handlers just before they dispose, and by the builders
	 * with the "-" seed before showing.
	 */
	public void setReturnValue(String returnValue) {
		this.returnValue = returnValue;
	}

	public String getReturnValue() {
		return returnValue;
	}
}
