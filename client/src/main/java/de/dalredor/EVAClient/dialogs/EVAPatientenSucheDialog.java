/*
 * A modal singleton Swing dialog that collects patient search criteria (last name, first name,
 * birth date, billing slip code, phone number) and hands them back to the caller as one string.
 * showDialogVT picks a placement from a terminal and delegates to showDialog, which clears the
 * fields, positions the window and then blocks in setVisible(true) because the dialog is modal.
 * The three actions store their result through exit, which hides the dialog and so lets showDialog
 * return returnValue. A document listener on the phone field disables and clears the other fields
 * while it holds text. A shared key listener moves focus on Enter from field to field and starts
 * the search from the phone field.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateExComboBox;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.terminal.VTeva;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * Der Patienten-Suche-Dialog.
 */
public class EVAPatientenSucheDialog extends JDialog {

	/**
	 * Holds the one dialog; volatile so the double-checked locking in getInstance sees a fully
	 * built instance.
	 */
	private static volatile EVAPatientenSucheDialog instance;

	/**
	 * Liefert eine Instanz der Klasse <code>EVAPatientenSucheDialog</code>.
	 * 
	 * @param evaClient
	 *            evaClient Instanz
	 * @return Instanz
	 */
	public static EVAPatientenSucheDialog getInstance(final EVAClientInterface evaClient) {
		// Double-checked locking: only the first call constructs, and the evaClient passed to any
		// later call is ignored because the existing instance is returned.
		if (instance == null) {
			synchronized (EVAPatientenSucheDialog.class) {
				if (instance == null) {
					instance = new EVAPatientenSucheDialog(evaClient);
				}
			}
		}

		return instance;
	}

	/**
	 * Zeigt ein Dialogfenster basierend auf dem übergebenen Terminal an. Die
	 * optionalen <code>params</code> bestimmen die Position
	 * 
	 * @param terminal
	 *            Terminal Arbeitsplatz
	 * @param params
	 *            Parameter
	 * @return Eingabe
	 */
	public String showDialogVT(VTeva terminal, String[] params) {

		Component parent = terminal;
		Point location = null;

		// params[0] of "0", "1" or "2" selects a stored terminal screen position; an empty array
		// or any other value keeps the terminal as parent, so the dialog is centred on it.
		if (params.length > 0) {
			if ("0".equals(params[0])) {
				// Last cursor position
				parent = null;
				location = terminal.getLastCursorScreenPosition();
			} else if ("1".equals(params[0])) {
				// Last left mouse click
				parent = null;
				location = terminal.getLastLeftMouseclickScreenPosition();
			} else if ("2".equals(params[0])) {
				// Last right mouse click
				parent = null;
				location = terminal.getLastRightMouseclickScreenPosition();
			}
		}
		// A null parent makes showDialog use the location; if the terminal returned a null
		// position, showDialog falls back to the main frame.
		return showDialog(parent, location);
	}

	/**
	 * Zeigt den Dialog relativ zu <code>parent</code> oder an der angegebenen
	 * Position an.
	 * 
	 * @param parent
	 *            parent
	 * @param location
	 *            location
	 * @return die Eingabe
	 */
	public String showDialog(final Component parent, final Point location) {

		// Reset first so that closing the window by its title bar, which only hides it without
		// calling exit, yields an empty string rather than the previous result.
		returnValue = "";

		if (isVisible()) {
			setVisible(false);
		}

		// Clearing a non-empty phone field fires its document listener, whose toggleUI call
		// re-enables the four other fields that a previous phone search had disabled.
		nachnameTextfield.setText("");
		vornameTextfield.setText("");
		geburtsdatumComboBox.setSelectedItem("", false);
		abrechnungsscheinComboBox.setSelectedItem("", false);
		telefonnummerTextfield.setText("");

		// Packing before positioning makes getWidth and getHeight below reflect the current size.
		pack();

		// set Dialog location
		if (parent != null) {

			setLocationRelativeTo(parent);

		} else if (location != null) {

			final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

			// Shifts left so the right edge stays on screen, e.g. screen width 1920, x 1800, width
			// 300: x -= 1800 + 300 - 1920 = 180, giving x 1620. The passed Point itself is
			// changed.
			if (location.x + getWidth() > screenSize.width) {

				location.x -= location.x + getWidth() - screenSize.width;
			}

			// Same clamp vertically, e.g. screen height 1080, y 1000, height 250: y -= 170, giving
			// 830.
			if (location.y + getHeight() > screenSize.height) {

				location.y -= location.y + getHeight() - screenSize.height;
			}
			setLocation(location);

		} else {

			// With neither parent nor location, the dialog is centred over the client's main
			// frame.
			setLocationRelativeTo(evaClient.getMainFrame());
		}

		// Requested before showing so that the last-name field has focus when the window appears.
		nachnameTextfield.requestFocusInWindow();

		// Blocks here until exit or the close button hides the modal dialog; only then is
		// returnValue read.
		setVisible(true);
		return returnValue;
	}

	/** Icon für die Suchen-Aktion. */
	private final ImageIcon icon = Icons.getImageIcon("16", "actions", "edit-find-user");
	/** eva client schnittstelle */
	private final EVAClientInterface evaClient;
	/** returnstring */
	private String returnValue;
	/** Such-Button. */
	private JButton suchButton;
	/** Nobody-Button. */
	private JButton nobodyButton;
	/** Cancel-Button. */
	private JButton cancelButton;
	/** Such-Aktion. */
	private final Action suchAction;
	/** Nobody-Aktion. */
	private final Action nobodyAction;
	/** Cancel-Aktion. */
	private final Action cancelAction;
	/** vorname */
	private JTextField vornameTextfield;
	/** nachname */
	private JTextField nachnameTextfield;
	/** telefonnummer */
	private JTextField telefonnummerTextfield;
	/** geburtsdatum */
	private DateExComboBox geburtsdatumComboBox;
	/** abrechnungsschein */
	private ListExComboBox abrechnungsscheinComboBox;
	/**
	 * One listener instance is shared by all input fields; it tells them apart by event source.
	 */
	private final KeyListener keyListener;
	/**
	 * Set on an Enter press inside an input field and cleared only in exit, so an Enter whose
	 * press happened elsewhere does nothing when released.
	 */
	private volatile boolean vkReleasedIsEnabled;

	/**
	 * Der standardmäßig versteckte Dialog zur Patientensuche.
	 * 
	 * @param evaClient
	 *            Instanz von evaClient
	 */
	private EVAPatientenSucheDialog(final EVAClientInterface evaClient) {

		// The listener and actions must exist before createContentPanel and createButtonPanel run,
		// because both attach them to components.
		this.evaClient = evaClient;
		keyListener = new KeyListener();
		suchAction = new SuchAction();
		nobodyAction = new NobodyAction();
		cancelAction = new CancelAction();

		add(createContentPanel(), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.SOUTH);

		// Add the cancellation action to the Escape key
		final String escapePushed = "EscapePushed";
		// Escape anywhere in the window triggers the same cancel action as the Abbrechen button.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
		rootPane.getActionMap().put(escapePushed, cancelAction);
		// Add the cancellation action to the Shift-3 key
		final String abbrechenPushed = "CancelPushed";
		// Shift+3 is bound to the cancel action as well.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.SHIFT_DOWN_MASK),
				abbrechenPushed);
		rootPane.getActionMap().put(abbrechenPushed, cancelAction);

		// With no default button, Enter is not consumed by a button click and reaches the field
		// key listener instead.
		rootPane.setDefaultButton(null);

		if (evaClient.getIconImages() != null) {

			setIconImages(evaClient.getIconImages());
		}

		setTitle("EVA Arbeitsplatz");
		// Hiding instead of disposing keeps the singleton reusable across calls to showDialog.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setResizable(false);
		// Modality is what makes showDialog block until a result exists.
		setModal(true);
		pack();
	}

	/**
	 * Schließt den Dialog.
	 */
	private void exit(String returnVal) {
		// A null result is stored as "", so showDialog never returns null.
		if (returnVal == null) {
			returnVal = "";
		}
		this.returnValue = returnVal;
		// Disarmed so the next showing needs a fresh Enter press in a field.
		vkReleasedIsEnabled = false;
		// Hiding the modal dialog releases the blocked setVisible(true) in showDialog.
		setVisible(false);
	}

	/**
	 * Generiert den Inhalt des Patientensuche Dialogs.
	 * 
	 * @return Der Inhalt.
	 */
	private JComponent createContentPanel() {

		nachnameTextfield = new JTextField(11);
		nachnameTextfield.addKeyListener(keyListener);
		vornameTextfield = new JTextField(11);
		vornameTextfield.addKeyListener(keyListener);

		// Limits selectable birth dates to between the first day of 1900 and now.
		final DefaultDateModel model = new DefaultDateModel();
		final Calendar calendar = Calendar.getInstance();
		model.setMaxDate(calendar);
		calendar.set(Calendar.YEAR, 1900);
		// Setting the day of year to its minimum, together with year 1900, gives January 1st,
		// 1900, keeping the current time of day.
		calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
		model.setMinDate(calendar);
		geburtsdatumComboBox = new DateExComboBox(model) {
			// Replaces the default popup with a date-only chooser that has no OK button, so
			// picking a day takes effect directly.
			public PopupPanel createPopupComponent() {
				DateChooserPanel dcp = new DateChooserPanel(
						getDateModel(), false, true, false, getLocale());
				dcp.setTimeDisplayed(false);
				dcp.setShowOKButton(false);
				dcp.setBackground(Color.WHITE);
				dcp.getTitlePanel().setBackground(new Color(210, 230, 255));
				return dcp;
			}
		};
		// Two-digit year display; SuchAction formats Calendar values with the same pattern.
		geburtsdatumComboBox.setFormat(new SimpleDateFormat("dd.MM.yy"));
		geburtsdatumComboBox.setFocusLostBehavior(3);
		geburtsdatumComboBox.setPopupCancelBehavior(3);
		geburtsdatumComboBox.setEditable(true);
		// Typed text that is not a valid date is kept, so SuchAction may receive a non-Calendar
		// item and falls back to toString.
		geburtsdatumComboBox.setInvalidValueAllowed(true);
		geburtsdatumComboBox.setPrototypeDisplayValue("01.01.0000");
		geburtsdatumComboBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		// Key events arrive at the editor component, not the combo box, which is why KeyListener
		// compares sources against getEditorComponent().
		geburtsdatumComboBox.getEditor().getEditorComponent().addKeyListener(keyListener);

		final String[] scheine = { "KR", "UE", "NO", "ZB", "PR", "PS", "VE", "BG", "LT", "MU", "BA" };
		abrechnungsscheinComboBox = new ListExComboBox(scheine, String.class);
		abrechnungsscheinComboBox.setFocusLostBehavior(3);
		abrechnungsscheinComboBox.setPopupCancelBehavior(3);
		abrechnungsscheinComboBox.setDownKeyBehavior(0);
		abrechnungsscheinComboBox.setEditable(true);
		abrechnungsscheinComboBox.setPrototypeDisplayValue("WWW");
		// The row count equals the number of codes (11), so the popup lists all of them without
		// scrolling.
		abrechnungsscheinComboBox.setMaximumRowCount(scheine.length);
		abrechnungsscheinComboBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		abrechnungsscheinComboBox.getEditor().getEditorComponent().addKeyListener(keyListener);

		telefonnummerTextfield = new JTextField(11);
		telefonnummerTextfield.addKeyListener(keyListener);
		// Every change to the phone text re-evaluates which fields are enabled.
		telefonnummerTextfield.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				toggleUI();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				toggleUI();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				toggleUI();

			}
		});

		// Two columns: each label is followed by its field, and "wrap" ends the row.
		final JPanel contentPanel = new JPanel(new MigLayout("fill", "", ""));

		final JLabel vorname = new JLabel("Vorname");
		vorname.setDisplayedMnemonic(KeyEvent.VK_V);
		vorname.setLabelFor(vornameTextfield);
		final JLabel nachname = new JLabel("Nachname");
		nachname.setDisplayedMnemonic(KeyEvent.VK_N);
		nachname.setLabelFor(nachnameTextfield);
		final JLabel geburtsDatum = new JLabel("Geburtsdatum");
		geburtsDatum.setDisplayedMnemonic(KeyEvent.VK_G);
		geburtsDatum.setLabelFor(geburtsdatumComboBox);
		final JLabel abrechnungsschein = new JLabel("Abrechnungsschein");
		abrechnungsschein.setDisplayedMnemonic(KeyEvent.VK_A);
		abrechnungsschein.setLabelFor(abrechnungsscheinComboBox);
		final JLabel telefonnummer = new JLabel("Telefonnummer");
		telefonnummer.setDisplayedMnemonic(KeyEvent.VK_T);
		telefonnummer.setLabelFor(telefonnummerTextfield);

		final JLabel titleLabel = new JLabel("Patientensuche");
		titleLabel.setIcon(Icons.getImageIcon("16", "actions", "edit-find-user"));
		titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		titleLabel.addKeyListener(keyListener);
		titleLabel.setIconTextGap(10);

		final Font font = titleLabel.getFont();
		titleLabel.setFont(font.deriveFont(font.getSize2D() + 2));

		contentPanel.add(titleLabel, "span 2, wrap");
		contentPanel.add(nachname);
		contentPanel.add(nachnameTextfield, "growx, wrap");
		contentPanel.add(vorname);
		contentPanel.add(vornameTextfield, "growx, wrap");
		contentPanel.add(geburtsDatum);
		contentPanel.add(geburtsdatumComboBox, "wrap");
		contentPanel.add(abrechnungsschein);
		contentPanel.add(abrechnungsscheinComboBox, "wrap");
		contentPanel.add(telefonnummer);
		contentPanel.add(telefonnummerTextfield, "growx, wrap");

		return contentPanel;
	}

	/**
	 * Generiert das Buttonpanel mit den Buttons Suchen, Kein Patient und
	 * Abbrechen.
	 * 
	 * @return Das Buttonpanel.
	 */
	private ButtonPanel createButtonPanel() {

		suchButton = new JButton(suchAction);
		// Enter released while the search button has focus clicks it, since the dialog has no
		// default button.
		suchButton.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(final KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					suchButton.doClick();
				}
			}
		});

		nobodyButton = new JButton(nobodyAction);

		cancelButton = new JButton(cancelAction);

		final ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setButtonOrder("AOC");
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);

		buttonPanel.add(suchButton, "AFFIRMATIVE");
		buttonPanel.add(nobodyButton, "ALTERNATIVE");
		buttonPanel.add(cancelButton, "CANCEL");

		final Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1),
				BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setBorder(border);

		return buttonPanel;
	}

	/**
	 * Such-Button.
	 * 
	 */
	private class SuchAction extends AbstractAction {

		/**
		 * Konstruktor.
		 */
		public SuchAction() {

			putValue(NAME, "Suchen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(SMALL_ICON, icon);
			putValue(LARGE_ICON_KEY, icon);
			putValue(SHORT_DESCRIPTION, "Ruft die Patientensuche mit den eingegebenen Filterparametern auf");
		}

		/**
		 * Interface-Implementierung.
		 * 
		 * @param e
		 *            Das ActionEvent.
		 */
		@Override
		public void actionPerformed(final ActionEvent e) {

			final String vorname = vornameTextfield.getText().trim();
			final String nachname = nachnameTextfield.getText().trim();
			// The editable combo may hold free text, so its item is converted to a string and
			// trimmed rather than cast.
			final String schein = ObjectConverterManager.toString(abrechnungsscheinComboBox.getSelectedItem()).trim();
			String geburtsdatum = "";
			// The birth date item is either a Calendar picked in the popup or raw typed text.
			Object gd = geburtsdatumComboBox.getSelectedItem();
			if (gd != null) {
				if (gd instanceof Calendar) {
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
					Calendar cal = (Calendar) geburtsdatumComboBox.getSelectedItem();
					geburtsdatum = sdf.format(cal.getTime());
				} else {
					geburtsdatum = gd.toString();
				}
			}
			String eingaben;
			// Without a phone number, the fields are joined with single spaces, and a separator is
			// emitted only if later parts exist. E.g. "Meier", "", "01.02.80", "" gives "Meier
			// 01.02.80". "Meier", "Hans", "", "" gives "Meier Hans". A non-empty slip code
			// replaces the date, e.g. "Meier  KR".
			if (telefonnummerTextfield.getText().trim().isEmpty()) {

				// Der Schein hat Vorrang vor dem Geburtsdatum
				eingaben = nachname + (vorname.length() + geburtsdatum.length() + schein.length() > 0 ? " " : "")
						+ vorname + (geburtsdatum.length() + schein.length() > 0 ? " " : "")
						+ (schein.length() == 0 ? geburtsdatum : "") + schein;

				// All fields empty becomes two spaces, which keeps a search with no criteria
				// distinguishable from the "" that cancelling returns.
				if (eingaben.length() < 1) {
					eingaben = "  ";
				}
			} else {
				// Three leading spaces followed by the trimmed number, e.g. "   0301234", which
				// the other fields cannot produce because the last name comes first.
				eingaben = "   " + telefonnummerTextfield.getText().trim();
			}

			exit(eingaben);
		}
	}

	/**
	 * Patient 0.
	 * 
	 */
	private class NobodyAction extends AbstractAction {

		/**
		 * Konstruktor.
		 */
		public NobodyAction() {

			final ImageIcon nobodyIcon = Icons.getSmallImageIcon("actions", "view-media-artist");
			putValue(NAME, "Kein");
			putValue(MNEMONIC_KEY, KeyEvent.VK_K);
			putValue(SMALL_ICON, nobodyIcon);
			putValue(LARGE_ICON_KEY, nobodyIcon);
			putValue(SHORT_DESCRIPTION, "Ruft den Patienten 0 auf");
		}

		/**
		 * Interface-Implementierung.
		 * 
		 * @param e
		 *            Das ActionEvent.
		 */
		@Override
		public void actionPerformed(final ActionEvent e) {

			// Returns "0", distinct from both cancel ("") and any search string.
			exit("0");
		}
	}

	/**
	 * Cancel.
	 * 
	 */
	private class CancelAction extends AbstractAction {

		/**
		 * Konstruktor.
		 */
		public CancelAction() {

			final ImageIcon cancelIcon = Icons.getSmallImageIcon("actions", "dialog-cancel");
			putValue(NAME, "Abbrechen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(SMALL_ICON, cancelIcon);
			putValue(LARGE_ICON_KEY, cancelIcon);
		}

		/**
		 * Interface-Implementierung.
		 * 
		 * @param e
		 *            Das ActionEvent.
		 */
		@Override
		public void actionPerformed(final ActionEvent e) {

			// Same result as closing the window: an empty string.
			exit("");
		}
	}

	/**
	 * A phone number excludes the other criteria: while the trimmed phone text is non-empty the
	 * other four fields are disabled and emptied; otherwise they are enabled.
	 */
	private void toggleUI() {

		if (telefonnummerTextfield.getText().trim().isEmpty()) {

			// The document must not be changed while it notifies its listeners
			if (!telefonnummerTextfield.getText().isEmpty()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Rechecked because the text may have changed between scheduling and
						// running.
						if (telefonnummerTextfield.getText().trim().isEmpty()) {
							telefonnummerTextfield.setText("");
						}
					}
				});
			}
			vornameTextfield.setEnabled(true);
			nachnameTextfield.setEnabled(true);
			geburtsdatumComboBox.setEnabled(true);
			abrechnungsscheinComboBox.setEnabled(true);

		} else {

			vornameTextfield.setEnabled(false);
			nachnameTextfield.setEnabled(false);
			geburtsdatumComboBox.setEnabled(false);
			abrechnungsscheinComboBox.setEnabled(false);

			// Clearing makes visible that only the phone number is searched; SuchAction ignores
			// these fields anyway when a phone number is present.
			vornameTextfield.setText("");
			nachnameTextfield.setText("");
			geburtsdatumComboBox.setSelectedItem("", false);
			abrechnungsscheinComboBox.setSelectedItem("", false);
		}
	}

	/**
	 * Springt mit Enter zum nächsten Eingabefeld und löst im letzten Feld die
	 * Suche aus.
	 */
	private class KeyListener extends KeyAdapter {
		@Override
		public void keyPressed(final KeyEvent e) {
			// Arms the release handler only for Enter presses in the five input fields.
			if (e.getKeyCode() == KeyEvent.VK_ENTER && !vkReleasedIsEnabled) {
				if (e.getSource().equals(nachnameTextfield) || e.getSource().equals(vornameTextfield)
						|| e.getSource().equals(geburtsdatumComboBox.getEditor().getEditorComponent())
						|| e.getSource().equals(abrechnungsscheinComboBox.getEditor().getEditorComponent())
						|| e.getSource().equals(telefonnummerTextfield)) {
					vkReleasedIsEnabled = true;
				}
			}
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			// On release, focus moves from last name to first name, birth date, billing slip,
			// phone number and then the search button.
			if (e.getKeyCode() == KeyEvent.VK_ENTER && vkReleasedIsEnabled) {
				if (e.getSource().equals(nachnameTextfield)) {
					vornameTextfield.requestFocusInWindow();
				} else if (e.getSource().equals(vornameTextfield)) {
					geburtsdatumComboBox.requestFocusInWindow();
				} else if (e.getSource().equals(geburtsdatumComboBox.getEditor().getEditorComponent())) {
					abrechnungsscheinComboBox.requestFocusInWindow();
				} else if (e.getSource().equals(abrechnungsscheinComboBox.getEditor().getEditorComponent())) {
					telefonnummerTextfield.requestFocusInWindow();
				} else if (e.getSource().equals(telefonnummerTextfield)) {
					suchButton.requestFocusInWindow();
					// From the phone field, the search runs directly; its exit call hides the
					// dialog and disarms the flag.
					suchButton.doClick();
				}
			}
		}
	}
}
