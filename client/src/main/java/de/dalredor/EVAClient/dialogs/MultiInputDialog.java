package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.text.StringEscapeUtils;

public class MultiInputDialog extends JDialog {
	/**
	 * Doubles each apostrophe so the text can sit between the quotes of a value in a fields
	 * string; processFields turns each doubled apostrophe back into one, e.g. it's becomes it''s.
	 */
	public static String escapeValue(String value) {
		return value.replace("'", "''");
	}

	/**
	 * A field's name for an HTML message: an HTML name without its html tags, any other name
	 * escaped.
	 */
	private static String htmlName(String name) {
		// The numbers 6 and 7 are the lengths of <html> and </html>, so "<html><b>Ort</b></html>"
		// yields "<b>Ort</b>", while "A&B" becomes "A&amp;B".
		return name.startsWith("<html>") && name.endsWith("</html>") ? name.substring(6, name.length() - 7) : StringEscapeUtils.escapeHtml4(name);
	}

	/**
	 * Plain-weight version of the title font of a JIDE BannerPanel, used for the banner labels,
	 * the message, the field labels and the check boxes.
	 */
	protected static final Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
	protected static final ImageIcon informationIcon = Icons.getImageIcon("48", "status", "dialog-information");

	/**
	 * Whole-string match deciding whether a text means checked: 1, X, t or true. The (?i) flag
	 * makes everything after it case-insensitive, so TRUE and x count too. Used for the F category
	 * and for check box start values.
	 */
	private static final Pattern patternChecked = Pattern.compile("1|(?i)t(rue)?|X");
	private static final String datePattern = "dd.MM.yyyy";

	protected JLabel titleLabel;
	protected JLabel iconLabel;
	protected JLabel subTitleLabel;
	protected JLabel messageLabel;
	protected JPanel contentPanel;
	/**
	 * Three-column grid: label in column 0, mandatory asterisk in column 1, control in column 2;
	 * check boxes use column 2 alone and carry their own text.
	 */
	protected final JPanel plInputComponents = new JPanel(new GridBagLayout());
	/**
	 * showDialog shrinks the preferred size of this scroll pane when the dialog would exceed 80
	 * percent of the screen.
	 */
	protected final JScrollPane scrInputComponents = new JScrollPane(plInputComponents);
	/**
	 * Parsed field descriptions in the order of the fields string; exit builds the returned values
	 * in this order.
	 */
	protected final LinkedList<InputComponent> inputComponents = new LinkedList<>();
	/**
	 * The input control of each field, in the same order as inputComponents. Date buttons and
	 * labels are not in it.
	 */
	protected final LinkedList<JComponent> inputJComponents = new LinkedList<>();

	protected JButton okButton;
	protected JButton cancelButton;
	protected Action okAction;
	protected Action cancelAction;

	protected final EVAClientInterface evaClient;
	protected float fontSizeFactor = 1;

	protected String returnValue;
	/**
	 * Same values separated by | with password fields masked, written only to the FINEST log.
	 */
	private String returnValueLog;

	public static MultiInputDialog getInstance(EVAClientInterface evaClient) {
		return new MultiInputDialog(evaClient);
	}

	/**
	 * Builds panels, actions and key bindings once; the fields themselves are added by each
	 * showDialog call.
	 */
	public MultiInputDialog(EVAClientInterface evaClient) {
		this.evaClient = evaClient;
		initComponents();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		setModal(true);
	}

	public String showDialog(Component parent, Point location, String title, String subTitle, String message, String fields) {
		// Checked first because processFields reads the last character of fields and would throw
		// on an empty string.
		if (fields.isEmpty()) {
			final String logMessage = "MultiInputDialog: fields ist leer";
			if (evaClient != null) evaClient.getLogger().severe(logMessage);
			else System.err.println(logMessage);
			return "";
		}

		// Reset before showing, so closing the window with its close button, which never calls
		// exit, yields an empty result.
		returnValue = "";
		returnValueLog = "";

		if (isVisible()) setVisible(false);

		setTitle("EVA Arbeitsplatz - Eingabe");
		iconLabel.setIcon(informationIcon);
		titleLabel.setText(title);
		subTitleLabel.setText(subTitle);

		// Errors come back as "index;message" with a zero-based character index, or as ";message"
		// without an index.
		String result = processFields(fields);
		if (!result.isEmpty()) {
			final String[] splitted = result.split(";", 2);
			// Turns the index into a one-based position, e.g. "5;Kategorie existiert nicht: X"
			// logs position 6. An index-less error such as ";Kein Feld definiert" leaves
			// splitted[0] empty, so no position is added.
			final String logMessage = "MultiInputDialog: " + splitted[1] + (splitted[0].matches("\\d+") ? " (Zeichenposition " + (Integer.parseInt(splitted[0]) + 1) + ")" : "") + ": " + fields;
			if (evaClient != null) evaClient.getLogger().severe(logMessage);
			else System.err.println(logMessage);
			return "";
		}

		message = message.trim();
		final String rawMessage = message.replaceAll("<.*?>", "").trim();
		// A colon is appended unless the visible text is empty, ends with ! . : ? or the message ends with a
		// closing tag. For example "Bitte eingeben" is shown as "Bitte eingeben:".
		final boolean addColon = !rawMessage.isEmpty() && !"!.:?".contains(rawMessage.substring(rawMessage.length() - 1)) && !message.matches(".*</[a-zA-Z]+>$");

		// A plain message is wrapped in <html> tags so the label renders it as HTML; a message
		// that already starts with <html> keeps its own markup.
		if (message.toLowerCase().startsWith("<html>")) {
			if (addColon) message = message.replaceAll("(?i) *</html>$", ":</html>");
		} else {
			if (addColon) message += ":";
			message = "<html>" + message + "</html>";
		}
		messageLabel.setText(message);

		pack();

		// The limit is based on the main frame when it is maximized, otherwise on the whole
		// screen.
		final int screenWidth = evaClient.getMainFrame().getExtendedState() == Frame.MAXIMIZED_BOTH ? evaClient.getMainFrame().getWidth() : Toolkit.getDefaultToolkit().getScreenSize().width;
		final int screenHeight = evaClient.getMainFrame().getExtendedState() == Frame.MAXIMIZED_BOTH ? evaClient.getMainFrame().getHeight() : Toolkit.getDefaultToolkit().getScreenSize().height;
		final int preferredMaxWidth = (int) (screenWidth * .8);
		final int preferredMaxHeight = (int) (screenHeight * .8);

		// Only the scroll pane shrinks, by the amount the whole dialog is too large. On a
		// 1920-wide screen the limit is 1536, so a dialog 1700 wide reduces the scroll pane width
		// by 164 and scroll bars appear.
		int width = scrInputComponents.getWidth();
		int height = scrInputComponents.getHeight();
		if (getWidth() > preferredMaxWidth) width -= getWidth() - preferredMaxWidth;
		if (getHeight() > preferredMaxHeight) height -= getHeight() - preferredMaxHeight;

		// The new preferred size takes effect only after a revalidate and a second pack.
		if (width != scrInputComponents.getWidth() || height != scrInputComponents.getHeight()) {
			scrInputComponents.setPreferredSize(new Dimension(width, height));
			contentPanel.revalidate();
			pack();
		}

		// Needs the inputJComponents filled by processFields above.
		setFocusOrder();
		if (parent != null) setLocationRelativeTo(parent);
		else if (location != null) {
			// Moves the given point left or up so the dialog's right or bottom edge ends at the
			// screen edge; the caller's Point is changed. E.g. x 1800 with width 300 on a 1920
			// screen becomes 1620.
			final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			if (location.x + this.getWidth() > screenSize.width) location.x -= location.x + this.getWidth() - screenSize.width;
			if (location.y + this.getHeight() > screenSize.height) location.y -= location.y + this.getHeight() - screenSize.height;
			setLocation(location);
		} else setLocationRelativeTo(evaClient.getMainFrame());

		requestFocusInWindow();
		// Blocks, because the dialog is modal, until exit or the close button hides it; only then
		// is returnValue read.
		setVisible(true);

		evaClient.getLogger().log(Level.FINEST, "R\u00fcckgabe des MultiInputDialogs: " + returnValueLog);
		return returnValue;
	}

	/**
	 * Rebuilds the form from fields and returns "" on success or an error string as read by
	 * showDialog. Fields is a comma-separated list of entries, each a category letter, '=' and a
	 * quoted value: M or N starts a new field (M mandatory) and sets its name, T the type, R a
	 * regex, V the start value, and F marks the field for focus, either bare or with a value
	 * tested by patternChecked.
	 */
	protected String processFields(String fields) {
		inputComponents.clear();
		inputJComponents.clear();
		// Appends the entry N='' (after a comma unless fields already ends in one). A field is
		// stored only when the next M or N begins, so this entry stores the last real field and is
		// never stored itself. An unclosed value runs on into this entry and is reported there as
		// a missing apostrophe.
		fields += (fields.charAt(fields.length() - 1) == ',' ? "" : ",") + "N=''";

		// split("") yields one string per character.
		final String[] fieldsChars = fields.split("");
		String lastChar = "";
		StringBuilder valueBuilder = new StringBuilder();
		String valueCategory = "";
		boolean isValue = false;
		// Placeholder that the first M or N stores into the list; it is removed again after the
		// loop.
		InputComponent inputComponent = new InputComponent();
		// Trace for M='Ort',T='D': M stores the placeholder, starts a mandatory field and sets
		// valueCategory M; = and ' enter value mode; O, r, t are collected; the closing ' sets the
		// name to Ort; the comma follows a closing apostrophe; T='D' sets the type; the appended N
		// later stores the field.
		for (int i = 0; i < fieldsChars.length; i++) {
			String fieldsChar = fieldsChars[i];

			// Inside a quoted value every character is literal except the apostrophe.
			if (isValue) {
				// In valid input this is the closing apostrophe of the appended N='', whose value
				// lands on a field that is never stored.
				if (i == fieldsChars.length - 1) {
					if (!fieldsChar.equals("'")) return i + ";fields-Pattern endet nicht mit einem Apostroph";
					else inputComponent.setValue(valueBuilder.toString());
				} else if (fieldsChar.equals("'")) {
					// Reached when an earlier value was left open and the parser has run into the
					// apostrophes of the appended entry.
					if (i + 1 == fieldsChars.length - 1) return i + ";fields-Pattern endet nicht mit einem Apostroph";
					// Two apostrophes in a row stand for one literal apostrophe, as written by
					// escapeValue; i++ skips the second.
					if (fieldsChars[i + 1].equals("'")) {
						valueBuilder.append("'"); // innerhalb von Werten wird ein Apostroph doppelt geschrieben
						i++;
					} else isValue = false;
				} else valueBuilder.append(fieldsChar);

				// On the closing apostrophe the collected text goes to the attribute named by the
				// entry's category.
				if (!isValue) {
					switch (valueCategory) {
						case "M":
						case "N":
							inputComponent.setName(valueBuilder.toString());
							break;
						case "T":
							inputComponent.setType(valueBuilder.toString());
							break;
						case "R":
							inputComponent.setRegex(valueBuilder.toString());
							break;
						case "V":
							inputComponent.setValue(valueBuilder.toString());
							break;
						case "F":
							inputComponent.setFocused(patternChecked.matcher(valueBuilder.toString()).matches());
							break;
						default:
							return i + ";Kategorie existiert nicht: " + valueCategory;
					}
				}
			} else {
				String currentValueCategory;
				// Outside a value only category letters, '=', apostrophes and commas are allowed;
				// anything else, spaces included, is an error.
				switch (fieldsChar) {
					case "M":
					case "N":
						// Stores the field built so far (or the placeholder) and starts a new one.
						inputComponents.add(inputComponent);
						inputComponent = new InputComponent();
						if (fieldsChar.equals("M")) inputComponent.setMandatory(true);
					// M and N fall through into this group, so they record their category too.
					case "T":
					case "R":
					case "V":
					case "F":
						// A bare F marks the field for focus at once; a later F='...' value may
						// override this.
						if (fieldsChar.equals("F")) inputComponent.setFocused(true);
						currentValueCategory = fieldsChar;
						break;
					case "=":
						// '=' must directly follow a category letter.
						if (i == 0 || !lastChar.matches("[FMNRTV]")) return i + ";Gleichheitszeichen ohne vorhergehender Kategorie";
						else {
							lastChar = fieldsChar;
							continue;
						}
					case "'":
						// An opening apostrophe must directly follow '='.
						if (i == 0 || !lastChar.equals("=")) return i + ";Kein Gleichheitszeichen vor \u00f6ffnendem Apostroph";
						else {
							isValue = true;
							valueBuilder = new StringBuilder();
							lastChar = fieldsChar;
							continue;
						}
					case ",":
						// A comma may follow a closing apostrophe or a bare F, so N='A',F,T='D' is
						// accepted.
						if (i == 0 || !lastChar.equals("'") && !lastChar.equals("F")) return i + ";Komma ohne vorhergehenden schlie\u00dfenden Apostroph";
						else {
							lastChar = fieldsChar;
							continue;
						}
					default:
						return i + ";Kategorie existiert nicht: " + fieldsChar;
				}

				// A category letter must start the string or follow a comma; N='A'T='D' fails
				// here.
				if (i == 0 || lastChar.equals(",")) valueCategory = currentValueCategory;
				else return i + ";Komma vor Kategoriebeginn fehlt";
			}

			lastChar = fieldsChar;
		}

		// More than one entry means the placeholder plus at least one real field.
		if (inputComponents.size() > 1) {
			inputComponents.removeFirst();

			InputComponent inpComponentToFocus = null;
			InputComponent inpComponentToFocusFallback = null;

			KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

			// Arrow keys move focus: left and right everywhere except text and password fields, up
			// and down everywhere except combo boxes. Queued with invokeLater so the change runs
			// after the current key event.
			final KeyListener componentKeyListener = new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (!(e.getSource() instanceof JTextField || e.getSource() instanceof JPasswordField))
						if (e.getKeyCode() == KeyEvent.VK_RIGHT) SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
						else if (e.getKeyCode() == KeyEvent.VK_LEFT) SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
					if (!(e.getSource() instanceof JComboBox))
						if (e.getKeyCode() == KeyEvent.VK_DOWN) SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
						else if (e.getKeyCode() == KeyEvent.VK_UP) SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
				}
			};

			final int mediumGap = (int) (8 * fontSizeFactor);

			int row = 0;
			for (InputComponent inpComponent : inputComponents) {
				// Type CH, in any case, becomes a check box; every other type gets a label, an
				// optional asterisk and a control.
				if (inpComponent.getType().equalsIgnoreCase("CH")) {
					final String text;
					// For a mandatory check box the red asterisk is added to the box text: an HTML
					// name keeps its markup with the asterisk placed before </html>, and a plain
					// name is escaped and wrapped.
					if (inpComponent.isMandatory())
						if (inpComponent.getName().startsWith("<html>") && inpComponent.getName().endsWith("</html>"))
							text = inpComponent.getName().substring(0, inpComponent.getName().length() - 7).trim() + " <font color='red'><b>*</b></font></html>";
						else text = "<html>" + StringEscapeUtils.escapeHtml4(inpComponent.getName().trim()) + " <font color='red'><b>*</b></font></html>";
					else text = inpComponent.getName();
					// Starts checked when the V value matches patternChecked, e.g. V='X'.
					final JCheckBox checkBox = new JCheckBox(text, patternChecked.matcher(inpComponent.getValue()).matches());
					checkBox.setFont(font);
					plInputComponents.add(checkBox, Misc.createGBC(2, row, GridBagConstraints.RELATIVE, new Insets(0, 0, mediumGap, 0)));

					inpComponent.setComponent(checkBox);
					inputJComponents.add(checkBox);

					// The first field marked with F wins; later marks are ignored.
					if (inpComponentToFocus == null && inpComponent.isFocused())
						inpComponentToFocus = inpComponent;
					// Fallback focus goes to an unchecked box: the first one found, replaced later
					// only by a mandatory one while the current fallback is not mandatory.
					if (inpComponentToFocusFallback == null || !inpComponentToFocusFallback.isMandatory() && inpComponent.isMandatory())
						if (!checkBox.isSelected()) inpComponentToFocusFallback = inpComponent;
				} else {
					final JLabel label = new JLabel(inpComponent.getName() + (inpComponent.getName().endsWith(":") ? "" : ":"));
					label.setFont(font);
					plInputComponents.add(label, Misc.createGBC(0, row, 1, new Insets(0, 0, mediumGap, mediumGap)));

					if (inpComponent.isMandatory()) {
						final JLabel lbAsterisk = new JLabel("<html><font color='red'><b>*</b></font></html>");
						plInputComponents.add(lbAsterisk, Misc.createGBC(1, row, 1, new Insets(0, 0, mediumGap, mediumGap)));
					}

					boolean disabled = false;
					final JComponent layoutComponent;
					final JComponent component;
					switch (inpComponent.getType().toUpperCase()) {
						// Type D: a text field plus a calendar button that fills it through
						// chooseDate. The text field is recorded as the component; the panel
						// holding both goes into the grid.
						case "D": {
							JTextField dateField = new JTextField(12);
							dateField.setText(inpComponent.getValue().trim());
							JButton dateButton = new JButton(Icons.getSmallImageIcon("actions", "view-calendar"));
							dateButton.setToolTipText("Datum ausw\u00e4hlen");
							// Not focusable, so Tab and the arrow keys skip the button.
							dateButton.setFocusable(false);
							dateButton.addActionListener(ev -> chooseDate(dateButton, dateField));
							JPanel datePanel = new JPanel(new GridBagLayout());
							datePanel.setOpaque(false);
							datePanel.add(dateField, Misc.createGBC(0, 0, GridBagConstraints.RELATIVE, new Insets(0, 0, 0, (int) (4 * fontSizeFactor))));
							datePanel.add(dateButton, Misc.createGBC(1, 0, 1, GridBagConstraints.RELATIVE, new Insets(0, 0, 0, 0)));
							component = dateField;
							layoutComponent = datePanel;
							break;
						}
						// Type P: exit reads the password field untrimmed, and the log masks it.
						case "P": {
							JPasswordField pf = new JPasswordField(25);
							pf.setText(inpComponent.getValue());
							component = pf;
							layoutComponent = null;
							break;
						}
						case "CO": {
							final DefaultComboBoxModel<String> comboBoxModel = new DefaultComboBoxModel<>();

							final String[] values = inpComponent.getValue().split(inpComponent.getValue().contains("\u001f") ? "\u001f" : ";;", -1);
							final String defaultValue = values[0];
							Arrays.stream(values).distinct().sorted().forEach(comboBoxModel::addElement);

							final JComboBox comboBox = new JComboBox<>(comboBoxModel);
							comboBox.setSelectedItem(defaultValue);
							// With a single option there is nothing to choose, so the box is
							// disabled and is never chosen for focus.
							if (values.length < 2) {
								comboBox.setEnabled(false);
								disabled = true;
							}
							component = comboBox;
							layoutComponent = null;
							break;
						}
						// Any other type, an empty one included, becomes a plain text field.
						default:
							JTextField tf = new JTextField(25);
							tf.setText(inpComponent.getValue());
							component = tf;
							layoutComponent = null;
					}
					// The wrapper panel is placed when there is one (date fields), otherwise the
					// control itself.
					plInputComponents.add(layoutComponent != null ? layoutComponent : component, Misc.createGBC(2, row, GridBagConstraints.RELATIVE, new Insets(0, 0, mediumGap, 0)));

					inpComponent.setComponent(component);
					inputJComponents.add(component);

					if (inpComponentToFocus == null && inpComponent.isFocused() && !disabled)
						inpComponentToFocus = inpComponent;
					// Fallback focus goes to an empty enabled field (for combo boxes an empty
					// selected option): the first one found, replaced only by a mandatory empty
					// field while the current fallback is not mandatory. Empty optional A followed
					// by empty mandatory B gives B.
					if (!disabled && (inpComponentToFocusFallback == null || !inpComponentToFocusFallback.isMandatory() && inpComponent.isMandatory())
							&& (component instanceof JComboBox && ((JComboBox) component).getSelectedItem().toString().isEmpty() || !(component instanceof JComboBox) && inpComponent.getValue().isEmpty()))
						inpComponentToFocusFallback = inpComponent;
				}
				inpComponent.getComponent().addKeyListener(componentKeyListener);
				row++;
			}

			if (inpComponentToFocus != null) {
				final JComponent component = inpComponentToFocus.getComponent();
				SwingUtilities.invokeLater(() -> component.requestFocusInWindow());
			} else if (inpComponentToFocusFallback != null) {
				final JComponent component = inpComponentToFocusFallback.getComponent();
				SwingUtilities.invokeLater(() -> component.requestFocusInWindow());
			} else {
				// With no F mark and no empty field, the first control that is not a disabled
				// combo box gets focus; if every control is a disabled combo box, the OK button
				// does.
				boolean focused = false;
				for (JComponent component : inputJComponents) {
					if (component instanceof JComboBox) {
						if (((JComboBox) component).isEnabled()) {
							component.requestFocusInWindow();
							focused = true;
							break;
						}
					} else {
						component.requestFocusInWindow();
						focused = true;
						break;
					}
				}
				if (focused) return "";
				SwingUtilities.invokeLater(() -> okButton.requestFocusInWindow());
			}
		} else return ";Kein Feld definiert";

		return "";
	}

	/**
	 * Opens the client's date chooser below anchor, preselected with the field's date, and writes
	 * the chosen date back as dd.MM.yyyy.
	 */
	protected void chooseDate(JComponent anchor, JTextField dateField) {
		// Screen position of the button; adding its height puts the chooser under it.
		Point location = anchor.getLocationOnScreen();
		location.y += anchor.getHeight();

		String preselected = "";
		String current = dateField.getText().trim();
		if (!current.isEmpty()) {
			try {
				// Converts the typed date to the horolog form passed to the chooser; text that
				// fails to parse leaves the preselection empty.
				Date parsed = new SimpleDateFormat(datePattern).parse(current);
				preselected = MumpsHelper.getHorolog(parsed);
			} catch (ParseException ignored) {}
		}

		String horolog = evaClient.showDateChooserDialog(location, false, preselected);
		// Only a result of the form digits,digits is used; null or anything else leaves the field
		// unchanged.
		if (horolog != null && horolog.matches("\\d+,\\d+")) {
			Calendar calendar = MumpsHelper.getCalendarFromHorolog(horolog);
			dateField.setText(new SimpleDateFormat(datePattern).format(calendar.getTime()));
		}

		dateField.requestFocusInWindow();
	}

	/**
	 * Returns the date as dd.MM.yyyy, or null when the text is not d.m.yy or d.m.yyyy with one- or
	 * two-digit day and month, or is not a real date.
	 */
	protected String normalizeDate(String value) {
		if (!value.matches("\\d{1,2}\\.\\d{1,2}\\.(\\d{2}|\\d{4})")) return null;
		// A four-digit year uses dd.MM.yyyy and a two-digit year dd.MM.yy; SimpleDateFormat puts
		// two-digit years within 80 years before and 20 years after the current date.
		SimpleDateFormat parser = new SimpleDateFormat(value.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4}") ? datePattern : "dd.MM.yy");
		// Strict parsing rejects dates such as 31.02.2024 instead of rolling them into March.
		// 5.3.2024 becomes 05.03.2024.
		parser.setLenient(false);
		try {
			return new SimpleDateFormat(datePattern).format(parser.parse(value));
		} catch (ParseException ex) {
			return null;
		}
	}

	/**
	 * fontSizeFactor is set first because the panel builders read it, and the actions are created
	 * before createButtonPanel needs them. The builders also create titleLabel, messageLabel,
	 * contentPanel and the buttons that showDialog and the bindings below use.
	 */
	protected void initComponents() {
		if (evaClient != null) fontSizeFactor = evaClient.getFontSizeFactor();
		okAction = new OkAction();
		cancelAction = new CancelAction();

		add(createBannerPanel(), BorderLayout.NORTH);
		add(createContentPanel(), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.SOUTH);

		final KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

		final String enterPushed = "EnterPushed";
		// Enter on the OK button or on the last input control confirms, Enter on Cancel cancels,
		// and Enter anywhere else moves focus to the next control.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
		rootPane.getActionMap().put(enterPushed, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (okButton.isFocusOwner() || inputJComponents.getLast().isFocusOwner()) exit(false);
				else if (cancelButton.isFocusOwner()) exit(true);
				else SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
			}
		});

		// Shift+Enter confirms when there is a single input control and it has focus; otherwise it
		// moves focus back one control.
		final String ShiftEnterPushed = "ShiftEnterPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), ShiftEnterPushed);
		rootPane.getActionMap().put(ShiftEnterPushed, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (inputJComponents.size() == 1 && inputJComponents.getFirst().isFocusOwner())
					exit(false);
				else SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
			}
		});

		// Ctrl+Enter confirms from any control.
		final String ctrlEnterPushed = "CtrlEnterPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK), ctrlEnterPushed);
		rootPane.getActionMap().put(ctrlEnterPushed, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit(false);
			}
		});

		// Esc and Shift+3 both run cancelAction.
		final String escapePushed = "EscapePushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
		rootPane.getActionMap().put(escapePushed, cancelAction);

		final String abbrechenPushed = "CancelPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.SHIFT_DOWN_MASK), abbrechenPushed);
		rootPane.getActionMap().put(abbrechenPushed, cancelAction);

		// The focused button becomes the root pane's default button and stops being it when focus
		// leaves.
		FocusListener buttonFocusListener = new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				rootPane.setDefaultButton((JButton) e.getSource());
			}

			@Override
			public void focusLost(FocusEvent e) {
				if (e.getSource().equals(rootPane.getDefaultButton())) rootPane.setDefaultButton(null);
			}
		};
		okButton.addFocusListener(buttonFocusListener);
		cancelButton.addFocusListener(buttonFocusListener);
		if (evaClient.getIconImages() != null) setIconImages(evaClient.getIconImages());

		plInputComponents.setBackground(contentPanel.getBackground());
		scrInputComponents.setBorder(null);
		scrInputComponents.getHorizontalScrollBar().setUnitIncrement(16);
		scrInputComponents.getVerticalScrollBar().setUnitIncrement(16);
	}

	protected JComponent createBannerPanel() {
		titleLabel = new JLabel("", SwingConstants.CENTER);
		titleLabel.setForeground(Color.WHITE);
		titleLabel.setFont(font);

		subTitleLabel = new JLabel("", SwingConstants.CENTER);
		subTitleLabel.setForeground(Color.WHITE);
		subTitleLabel.setFont(font);

		JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Paints a gradient from the client's getAbasoftRot color to a brighter shade over
				// the whole panel.
				JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()),
						evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
			}
		};
		iconLabel = new JLabel();
		// Empty 48 x 48 label on the right, the same size as the 48-pixel icon on the left, so the
		// title and subtitle stay centered between them.
		final JLabel dummyLabel = new JLabel();
		dummyLabel.setPreferredSize(new Dimension(48, 48));
		bannerPanel.add(iconLabel, "span 1 2");
		bannerPanel.add(titleLabel, "align center");
		bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
		bannerPanel.add(subTitleLabel, "align center");

		return bannerPanel;
	}

	/**
	 * Stacks the message, a separator and the scrolling field grid in rows 0 to 2 inside an empty
	 * border scaled by fontSizeFactor.
	 */
	protected JComponent createContentPanel() {
		contentPanel = new JPanel(new GridBagLayout());

		messageLabel = new JLabel();
		messageLabel.setFont(font);

		int borderInset = (int) (20 * fontSizeFactor);
		int smallerBorderInset = (int) (12 * fontSizeFactor);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(borderInset, borderInset, smallerBorderInset, borderInset));
		contentPanel.setOpaque(true);

		contentPanel.setBackground(new Color(245, 245, 245));

		contentPanel.add(messageLabel, Misc.createGBC(0, 0, GridBagConstraints.RELATIVE, new Insets(0, 0, smallerBorderInset, 0)));
		contentPanel.add(new JSeparator(), Misc.createGBC(0, 1, GridBagConstraints.RELATIVE, new Insets(0, 0, smallerBorderInset, 0)));
		contentPanel.add(scrInputComponents, Misc.createGBC(0, 2, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE));

		return contentPanel;
	}

	protected ButtonPanel createButtonPanel() {
		okButton = new JButton(okAction);
		cancelButton = new JButton(cancelAction);

		okButton.setToolTipText("<html>Best\u00e4tigen: <b>Strg</b>+<b>Enter</b></html>");
		cancelButton.setToolTipText("<html>Abbrechen: <b>Esc</b></html>");

		final ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setAlignment(SwingConstants.CENTER);
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(okButton, "AFFIRMATIVE");
		buttonPanel.add(cancelButton, "CANCEL");

		int borderInset = (int) (5 * fontSizeFactor);
		Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(1, 1),
				BorderFactory.createEmptyBorder(borderInset, borderInset, borderInset, borderInset));
		buttonPanel.setBorder(border);

		return buttonPanel;
	}

	/**
	 * Cancelling clears the result; confirming checks every field first and leaves the dialog open
	 * on any error. Hiding the dialog at the end lets showDialog return.
	 */
	protected void exit(boolean cancelled) {
		if (cancelled) returnValue = "";
		else {
			final ArrayList<String> values = new ArrayList<>(inputJComponents.size());
			final LinkedList<InputComponent> emptyMandatory = new LinkedList<>();
			final LinkedList<InputComponent> errorneousRegex = new LinkedList<>();
			for (InputComponent inputComponent : inputComponents) {
				final JComponent component = inputComponent.getComponent();
				String value = "";
				// JPasswordField extends JTextField, so password fields are excluded here: text
				// fields are trimmed, passwords are read unchanged.
				if (component instanceof JTextField && !(component instanceof JPasswordField)) {
					value = ((JTextField) component).getText().trim();
				} else if (component instanceof JPasswordField) {
					value = new String(((JPasswordField) component).getPassword());
				} else if (component instanceof JCheckBox) {
					value = ((JCheckBox) component).isSelected() ? "1" : "0";
				} else if (component instanceof JComboBox) {
					value = ((JComboBox) component).getSelectedItem().toString();
				}

				// Date fields keep only digits and dots and are then normalized, e.g. 5.3.2024
				// becomes 05.03.2024, while 31.2.2024 is marked invalid.
				boolean isDate = inputComponent.getType().equalsIgnoreCase("D");
				boolean invalidDate = false;
				if (isDate && !value.isEmpty()) {
					value = value.replaceAll("[^\\d.]", "");
					if (!value.isEmpty()) {
						String normalizedDate = normalizeDate(value);
						if (normalizedDate != null) value = normalizedDate;
						else invalidDate = true;
					}
				}

				// Each field adds exactly one value, valid or not, so values stays aligned with
				// inputComponents.
				values.add(value);
				if (inputComponent.isMandatory()) {
					// A check box always counts as filled, since its value is 1 or 0; other
					// mandatory fields must not be empty.
					if ((component instanceof JCheckBox) || !value.isEmpty()) {
						// Date fields are checked by normalizeDate alone; their regex is not
						// applied.
						if (isDate) {
							if (invalidDate) errorneousRegex.add(inputComponent);
							continue;
						}
						// String.matches needs the regex to match the whole value: R='[0-9]{5}'
						// accepts 12345 but not 123456.
						if (!inputComponent.getRegex().isEmpty() && !value.matches(inputComponent.getRegex()))
							errorneousRegex.add(inputComponent);
					} else emptyMandatory.add(inputComponent);
				} else {
					if (isDate) {
						if (invalidDate) errorneousRegex.add(inputComponent);
						continue;
					}
					// An empty optional field skips the regex check.
					if (!value.isEmpty() && !inputComponent.getRegex().isEmpty() && !value.matches(inputComponent.getRegex()))
						errorneousRegex.add(inputComponent);
				}
			}

			// Missing mandatory fields are reported before format errors; either way a warning is
			// shown, the first offending field gets focus and the method returns without hiding
			// the dialog.
			if (emptyMandatory.size() == 1) {
				String field = htmlName(emptyMandatory.getFirst().getName());
				// Removes one trailing colon or space for the message, so Name: becomes Name.
				if (field.matches(".*: *$")) field = field.replaceAll("[ :]$", "");

				OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.WARNING_MESSAGE, "Ung\u00fcltige Eingabe", "Pflichtfeld nicht ausgef\u00fcllt",
						"<html>Das Feld \"" + field + "\" muss ausgef\u00fcllt werden.</html>");
				emptyMandatory.getFirst().getComponent().requestFocusInWindow();
				return;
			} else if (!emptyMandatory.isEmpty()) {
				final List<String> fieldNames = emptyMandatory.stream().map(inputComponent -> {
					String field = htmlName(inputComponent.getName());
					if (field.matches(".*: *$")) field = field.replaceAll("[ :]$", "");
					return field;
				}).collect(Collectors.toList());
				OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.WARNING_MESSAGE, "Ung\u00fcltige Eingabe", "Pflichtfelder nicht ausgef\u00fcllt",
						"<html>Die folgenden Felder m\u00fcssen ausgef\u00fcllt werden:<br><ul><li>" + String.join("</li><li>", fieldNames) + "</li></ul></html>");
				emptyMandatory.getFirst().getComponent().requestFocusInWindow();
				return;
			} else if (!errorneousRegex.isEmpty()) {
				if (errorneousRegex.size() == 1) {
					String field = htmlName(errorneousRegex.getFirst().getName());
					OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.WARNING_MESSAGE, "Ung\u00fcltige Eingabe", "Eingabe entspricht nicht dem erwarteten Format",
							"<html>Der Wert des Feldes \"" + field.replaceAll(": *$", "") + "\" entspricht<br>nicht dem erwarteten Format.</html>");
					errorneousRegex.getFirst().getComponent().requestFocusInWindow();
				} else {
					OkDialog.getInstance(evaClient).showDialog(this, null, JOptionPane.WARNING_MESSAGE, "Ung\u00fcltige Eingabe", "Mehrere Eingaben entsprechen nicht dem erwarteten Format",
							"<html>Die Werte der folgenden Felder entsprechen nicht dem erwarteten Format:<br><ul><li>"
									+ String.join("</li><li>", errorneousRegex.stream().map(inputComponent -> htmlName(inputComponent.getName()).replaceAll(": *$", "")).collect(Collectors.toList()))
									+ "</li></ul></html>");
					errorneousRegex.getFirst().getComponent().requestFocusInWindow();
				}
				return;
			}

			final StringBuilder sbReturnValue = new StringBuilder();
			final StringBuilder sbReturnValueLog = new StringBuilder();
			for (int i = 0; i < values.size(); i++) {
				final String value = values.get(i).replace("\u001f", "");
				sbReturnValue.append(value).append("\u001f");
				// The log uses "|" and writes **** for fields whose type is "P" in any case.
				sbReturnValueLog.append(inputComponents.get(i).getType().equalsIgnoreCase("P") ? "****" : value).append("|");
			}
			// Drops the trailing separator; values has one entry per field, and showDialog shows
			// the dialog only after processFields found at least one field.
			returnValue = sbReturnValue.deleteCharAt(sbReturnValue.length() - 1).toString();
			returnValueLog = sbReturnValueLog.deleteCharAt(sbReturnValueLog.length() - 1).toString();
		}

		setVisible(false);
	}

	/**
	 * Tab order: input controls in field order, then OK, then Cancel, wrapping around at both ends
	 * and skipping controls that are disabled or not focusable.
	 */
	protected void setFocusOrder() {
		final ArrayList<JComponent> componentsList = new ArrayList<>(inputJComponents.size() + 2);
		componentsList.addAll(inputJComponents);
		componentsList.add(okButton);
		componentsList.add(cancelButton);

		setFocusTraversalPolicy(new FocusTraversalPolicy() {
			@Override
			public Component getFirstComponent(Container focusCycleRoot) {
				return componentsList.get(0);
			}

			@Override
			public Component getLastComponent(Container focusCycleRoot) {
				return componentsList.get(componentsList.size() - 1);
			}

			@Override
			public Component getComponentAfter(Container focusCycleRoot, Component component) {
				final int componentIndex = componentsList.indexOf(component);
				for (int i = 0; i < componentsList.size(); i++) {
					// Walks forward modulo the list size. With two fields, OK and Cancel (size 4),
					// the control after Cancel at index 3 is (3 + 0 + 1) % 4 = 0, the first field.
					// A component not in the list has index -1, so the search starts at index 0.
					final Component listComponent = componentsList.get((componentIndex + i + 1) % componentsList.size());
					if (listComponent.isEnabled() && listComponent.isFocusable()) return listComponent;
				}
				return component;
			}

			@Override
			public Component getComponentBefore(Container focusCycleRoot, Component component) {
				final int componentIndex = componentsList.indexOf(component);
				for (int i = 0; i < componentsList.size(); i++) {
					// Adding the size keeps the index non-negative: before the first field (index
					// 0) comes (4 + 0 - 0 - 1) % 4 = 3, Cancel.
					final Component listComponent = componentsList.get((componentsList.size() + componentIndex - i - 1) % componentsList.size());
					if (listComponent.isEnabled() && listComponent.isFocusable()) return listComponent;
				}
				return component;
			}

			@Override
			public Component getDefaultComponent(Container focusCycleRoot) {
				return componentsList.get(0);
			}

			@Override
			public Component getInitialComponent(Window window) {
				return componentsList.get(0);
			}
		});
	}

	/**
	 * OK button action with mnemonic O; validates and confirms through exit(false).
	 */
	private class OkAction extends AbstractAction {
		public OkAction() {
			putValue(NAME, "OK");
			putValue(MNEMONIC_KEY, KeyEvent.VK_O);
			putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-ok"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			exit(false);
		}
	}

	/**
	 * Used by the Cancel button, Esc and Shift+3; closes with an empty result through exit(true).
	 */
	private class CancelAction extends AbstractAction {
		public CancelAction() {
			putValue(NAME, "Abbrechen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-cancel"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			exit(true);
		}
	}

	/**
	 * One parsed field from the fields string and, after processFields, the Swing control built
	 * for it.
	 */
	protected static class InputComponent {
		private boolean mandatory; // default: false
		private String name = "";
		private String type = "";
		private String regex = "";
		private String value = "";
		private boolean focused;
		private JComponent component;

		public boolean isMandatory() {
			return mandatory;
		}

		public void setMandatory(boolean mandatory) {
			this.mandatory = mandatory;
		}

		public String getName() {
			return name;
		}

		/**
		 * Name and type are trimmed, so N=' Ort ' shows as Ort; regex and value are kept exactly
		 * as written.
		 */
		public void setName(String name) {
			this.name = name.trim();
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type.trim();
		}

		public String getRegex() {
			return regex;
		}

		public void setRegex(String regex) {
			this.regex = regex;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public boolean isFocused() {
			return focused;
		}

		public void setFocused(boolean focused) {
			this.focused = focused;
		}

		public JComponent getComponent() {
			return component;
		}

		public void setComponent(JComponent component) {
			this.component = component;
		}

		@Override
		public String toString() {
			return (mandatory ? "M" : "N") + " = " + name + "\n"
					+ "\tR = " + regex + "\n"
					+ "\tT = " + type + "\n"
					+ "\tV = " + value.replace("\u001f", " ++ ");
		}
	}
}
