package de.dalredor.EVAClient.module.fibvier.gui.settingspanels;

import com.jidesoft.combobox.ListExComboBox;

import de.dalredor.EVAClient.helpers.DocumentSizeFilter;
import de.dalredor.EVAClient.helpers.TextGroupHelper;
import de.dalredor.EVAClient.module.fibvier.FIBVier;
import de.dalredor.EVAClient.module.fibvier.gui.FIBDialog;
import de.dalredor.EVAClient.module.fibvier.gui.customs.FibTextField;
import de.dalredor.EVAClient.module.fibvier.util.FibConstants;
import de.dalredor.EVAClient.module.fibvier.util.FibData;
import de.dalredor.EVAClient.module.fibvier.util.FibDatentyp;
import de.dalredor.EVAClient.module.fibvier.util.LabData;
import de.dalredor.EVAClient.module.fibvier.util.Labordatentyp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * Diese Klasse stellt das zentrale Panel des Einstellungsfensters dar.
 * Hier werden die, in das Programm geladenen, Laborparameter den
 * jeweiligen Fibrose-Scores zugeordnet.
 * 
 * 
 */
public class SettingsCenterPanel extends JPanel {

	/**
	 * The three lab type boxes and their unit labels live here; findComboBox reads box bounds
	 * relative to this panel.
	 */
	private final JPanel parameterPanel;

	private final JPanel fallaktenPanel;

	private final JComboBox gotBox;
	private final JComboBox gptBox;
	private final JComboBox thromboBox;

	private final ListExComboBox textgroupBox;

	private final FibTextField filedTextField;

	private final JRadioButton fileInterpreatationRadioButton;
	private final JRadioButton fileUserInputRadioButton;

	private final JLabel chooseInterpretationLabel;

	/**
	 * Diese Map speichert die vom Benutzer gewählten Laborparameter
	 * als Schlüssel-Wert-Paare(FibDatentyp - Laborparameter) ab.
	 */
	private final TreeMap<FibDatentyp, Labordatentyp> settings;

	private final FibData fibIVData;
	private final LabData labData;

	private Labordatentyp laborDatentyp;

	/**
	 * Kriterium, ob die Interpretation des Scores im Fibrose-Fenster abgelegt werden soll.<br>
	 * Statt der Interpretation kann ein Text eingegeben werden, der dann anstelle der
	 * Interpretation abgelegt wird.<br>
	 * Ist der Wert true, wird nur die Interpretation genommen, sonst nur der eingegebene Text.
	 */
	private boolean fileScoreLevelInterpretation;

	/**
	 * Maps each lab type's toString() to the entry. Every fillComboBox call refills it, so for
	 * equal names only the last entry is kept. storeSelectionPerBox resolves selections through it.
	 */
	private HashMap<String, Labordatentyp> labordatentypenMapping = new HashMap<String, Labordatentyp>();

	private FIBDialog dialog;

	public SettingsCenterPanel(final FIBDialog dialog) {

		super(new BorderLayout());
		this.dialog = dialog;

		this.parameterPanel = new JPanel(new MigLayout());
		this.fallaktenPanel = new JPanel(new MigLayout());

		this.fibIVData = dialog.getFibIVData();
		this.labData = dialog.getLabData();
		this.settings = new TreeMap<FibDatentyp, Labordatentyp>();

		// radioButtonAction toggles from this value, so it must match what the radio buttons
		// currently show.
		fileScoreLevelInterpretation = fibIVData.isFileInterpretation();

		setBackground(FibConstants.SOUTH_PANEL_GRAY);
		this.parameterPanel.setBackground(FibConstants.SOUTH_PANEL_GRAY);
		this.fallaktenPanel.setBackground(FibConstants.SOUTH_PANEL_GRAY);

		// Each box gets its own array and so its own model, keeping the three selections
		// independent. Each call also refills labordatentypenMapping.
		this.gotBox = new JComboBox(fillComboBox());
		this.gptBox = new JComboBox(fillComboBox());
		this.thromboBox = new JComboBox(fillComboBox());
		initParameterPanel();

		String[] allTextGroups = TextGroupHelper.getAllTextGroups(
				FIBVier.evaClient.getUCI(), FIBVier.evaConnector);
		this.textgroupBox = new ListExComboBox(allTextGroups);
		this.filedTextField = new FibTextField(fibIVData.getFiledText());
		this.fileInterpreatationRadioButton = new JRadioButton();
		this.fileUserInputRadioButton = new JRadioButton();
		this.chooseInterpretationLabel = new JLabel();
		// Title von Parameter Panel
		JLabel parameterTitle = new JLabel(" Zugeordnete Labordatentypen");
		parameterTitle.setForeground(FibConstants.ZEITERFASSUNG_TURQUOIS);
		parameterTitle.setFont(FibConstants.BIG_FONT_BOLD);
		add(parameterTitle, BorderLayout.NORTH);

		add(parameterPanel, BorderLayout.CENTER);
		add(initFallaktenPanel(), BorderLayout.SOUTH);

	}

	/**
	 * Hier wird das Parameter-Panel initialisiert und alle erforderlichen ComboBoxen
	 * generiert und zusammengesetzt.
	 */
	private void initParameterPanel() {

		// Darstellung der Einheit der im Settings-Dialog ausgewählten Parameter
		final FibTextField gotUnitField = new FibTextField(
				initUnitTextField(FibDatentyp.GOT), 4);
		gotUnitField.setEditable(false);
		final FibTextField gptUnitField = new FibTextField(
				initUnitTextField(FibDatentyp.GPT), 4);
		gptUnitField.setEditable(false);
		final FibTextField thrombUnitField = new FibTextField(
				initUnitTextField(FibDatentyp.THROMB), 4);
		thrombUnitField.setEditable(false);

		// The selection is set before the item listeners are added, so no event fires here. The
		// unit fields got their initial text from initUnitTextField instead.
		gotBox.setSelectedItem(getDBTypeForFirstComboBoxItem(FibDatentyp.GOT));
		gptBox.setSelectedItem(getDBTypeForFirstComboBoxItem(FibDatentyp.GPT));
		thromboBox.setSelectedItem(getDBTypeForFirstComboBoxItem(FibDatentyp.THROMB));

		// Opens the list on a single click anywhere on the box.
		gotBox.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				gotBox.showPopup();
			}
		});

		gptBox.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				gptBox.showPopup();
			}
		});

		thromboBox.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				thromboBox.showPopup();
			}
		});

		// ItemListener: zeigt die Einheit der ausgewählten Entitaet an
		gotBox.addItemListener(e -> {
			// Fires on both deselect and select. Both read the current selection, so either event
			// shows the same unit.
			final Labordatentyp auswahl = (Labordatentyp) gotBox.getSelectedItem();
			gotUnitField.setText(auswahl.getDimension());
		});

		gptBox.addItemListener(e -> {
			final Labordatentyp auswahl = (Labordatentyp) gptBox.getSelectedItem();
			gptUnitField.setText(auswahl.getDimension());
		});

		thromboBox.addItemListener(e -> {
			final Labordatentyp auswahl = (Labordatentyp) thromboBox.getSelectedItem();
			thrombUnitField.setText(auswahl.getDimension());
		});

		AutoCompleteDecorator.decorate(gotBox);
		AutoCompleteDecorator.decorate(gptBox);
		AutoCompleteDecorator.decorate(thromboBox);

		gotBox.setSize(FibConstants.BIG_BUTTON_SIZE);

		// Label und entsprechende Einheiten
		parameterPanel.add(new JLabel("GOT"));
		parameterPanel.add(gotBox);
		parameterPanel.add(new JLabel("Einheit:"));
		parameterPanel.add(gotUnitField, "wrap");
		parameterPanel.add(new JLabel("GPT"));
		parameterPanel.add(gptBox);
		parameterPanel.add(new JLabel("Einheit:"));
		parameterPanel.add(gptUnitField, "wrap");
		parameterPanel.add(new JLabel("Thrombozytenzahl"));
		parameterPanel.add(thromboBox);
		parameterPanel.add(new JLabel("Einheit:"));
		parameterPanel.add(thrombUnitField);
	}

	/**
	 * Hier wird das Fallakten-Panel initialisiert und eine
	 * ComboBox fuer die Textgruppen, eine JRadioButton mit Interpretationsanzeige
	 * und eine JRadioButton mit eigenem Textfeld hinzugefuegt.
	 */
	private JPanel initFallaktenPanel() {
		JPanel fallaktenWrap = new JPanel(new BorderLayout());
		fallaktenWrap.setBackground(FibConstants.SOUTH_PANEL_GRAY);
		textgroupBox.setSelectedItem(fibIVData.getTextGroup());
		AutoCompleteDecorator.decorate(textgroupBox);

		((AbstractDocument) filedTextField.getDocument())
				.setDocumentFilter(new DocumentSizeFilter(50));

		// Width scales with the font size factor: 1.25 gives 500 pixels. Height is left as it is.
		filedTextField.setPreferredSize(new Dimension(
				(int) (400 * FIBVier.evaClient.getFontSizeFactor()),
				filedTextField.getPreferredSize().height));
		filedTextField.setSize(
				new Dimension((int) (400 * FIBVier.evaClient.getFontSizeFactor()),
						filedTextField.getSize().height));

		// Starts in interpretation mode, with the user text field read-only and greyed out.
		filedTextField.setEditable(false);
		filedTextField.setForeground(Color.LIGHT_GRAY);
		fileInterpreatationRadioButton.setPreferredSize(FibConstants.RADIO_BUTTON_SIZE);
		fileInterpreatationRadioButton.setSelected(true);
		fileUserInputRadioButton.setSelected(false);
		chooseInterpretationLabel.setText("Interpretationstext des Scores ablegen");
		// Switches to user text mode when the stored data asks for it.
		if (!fileScoreLevelInterpretation) {
			fileScoreLevelInterpretation = true;
			radioButtonAction();
		}
		fileInterpreatationRadioButton.addActionListener(e -> radioButtonAction());

		fileUserInputRadioButton.addActionListener(e -> radioButtonAction());
		// Title von Fallakten Panel
		JLabel fallaktenTitle = new JLabel(" Fallaktenablage");
		fallaktenTitle.setForeground(FibConstants.ZEITERFASSUNG_TURQUOIS);
		fallaktenTitle.setFont(FibConstants.BIG_FONT_BOLD);
		fallaktenWrap.add(fallaktenTitle, BorderLayout.NORTH);

		this.fallaktenPanel.add(new JLabel("Textgruppe"), "cell 0 0");
		this.fallaktenPanel.add(textgroupBox, "cell 2 0");
		this.fallaktenPanel.add(new JLabel("Ablagetext"), "cell 0 1");
		this.fallaktenPanel.add(fileInterpreatationRadioButton, "cell 1 1");
		this.fallaktenPanel.add(chooseInterpretationLabel, "cell 2 1");

		this.fallaktenPanel.add(fileUserInputRadioButton, "cell 1 2");
		this.fallaktenPanel.add(filedTextField, "cell 2 2");
		fallaktenWrap.add(fallaktenPanel, BorderLayout.CENTER);

		return fallaktenWrap;
	}

	/**
	 * Toggles between filing the interpretation and filing the user text on every call, whichever
	 * button fired. The flag, not the button, decides the new state, and the new value is written
	 * to fibIVData at once.
	 */
	private void radioButtonAction() {
		if (fileScoreLevelInterpretation) {
			fileInterpreatationRadioButton.setSelected(false);
			chooseInterpretationLabel.setForeground(Color.LIGHT_GRAY);
			fileUserInputRadioButton.setSelected(true);
			filedTextField.setEditable(true);
			filedTextField.setForeground(Color.BLACK);
			fileScoreLevelInterpretation = false;
			fibIVData.setFileInterpretation(fileScoreLevelInterpretation);
		} else {
			fileInterpreatationRadioButton.setSelected(true);
			chooseInterpretationLabel.setForeground(Color.BLACK);
			fileUserInputRadioButton.setSelected(false);
			filedTextField.setEditable(false);
			filedTextField.setForeground(Color.LIGHT_GRAY);
			fileScoreLevelInterpretation = true;
			fibIVData.setFileInterpretation(fileScoreLevelInterpretation);
		}
	}

	/**
	 * Diese Methode bereitet die Laborparameter für die Darstellung in den
	 * ComboBoxen vor.<br>
	 * 
	 * @return daten- Array mit den J-Combo-Box Inhalten(DB-Labordatentypen).
	 */
	private Labordatentyp[] fillComboBox() {
		// An empty list yields an empty array, which getDBTypeForFirstComboBoxItem cannot index
		// when no settings are stored.
		ArrayList<Labordatentyp> datentypenList = labData.getLaborDatentypen();
		final int arrayLength = datentypenList.size();
		Labordatentyp[] elements = new Labordatentyp[arrayLength];
		for (int i = 0; i < datentypenList.size(); i++) {
			if (datentypenList.get(i).toString().length() > 25) {
			}
			elements[i] = datentypenList.get(i);
			labordatentypenMapping.put(datentypenList.get(i).toString(),
					datentypenList.get(i));

		}
		return elements;

	}

	/**
	 * @param fibDatentyp
	 *            Fibrosetyp
	 * @return Gibt die in der Textfeldbox anzuzeigende Einheit der
	 * (gespeicherten oder ersten) Entitaet zurueck
	 */
	private String initUnitTextField(final FibDatentyp fibDatentyp) {
		return getDBTypeForFirstComboBoxItem(fibDatentyp).getDimension();
	}

	/**
	 * Diese Methode findet den, in der ComboBox anzuzeigenden, Labordatentyp und gibt
	 * diesen zurück.
	 * 
	 * @param fibDatentyp
	 *            Fibrosetyp
	 * @return Der DB-Labordatentyp
	 */
	private Labordatentyp getDBTypeForFirstComboBoxItem(final FibDatentyp fibDatentyp) {
		Labordatentyp dbDatentyp;
		// Stored settings must hold an entry for each of the three types. A missing one yields
		// null, and initUnitTextField calls getDimension on the result.
		if (!fibIVData.getSettings().isEmpty()) {
			dbDatentyp = fibIVData.getSettings().get(fibDatentyp);
		} else {
			// Without stored settings every box starts on the first lab type. This call rebuilds
			// the array and refills the mapping.
			dbDatentyp = this.fillComboBox()[0];
		}
		return dbDatentyp;
	}

	/**
	 * Diese Methode speichert die ausgewählten Einträge der jeweiligen
	 * ComboBoxen in der TreeMap settings ab. Kann der Eintrag keinem
	 * Laborparameter zugeordnet werden, wird eine Warnung geloggt.
	 * 
	 * @param box
	 *            jeweilige ComboBox, es muss entscheidbar sein, welche Box benötigt wird.
	 * @param fibTyp
	 *            Schlüsselwert, unter dem die Auswahl der ComboBox gespeichert wird.
	 */
	private void storeSelectionPerBox(final JComboBox box, final FibDatentyp fibTyp) {
		// Looks up by display text rather than casting, so an entry picked via autocompletion
		// resolves when its text matches a name. With no match the previous setting for fibTyp
		// stays.
		if (labordatentypenMapping.containsKey(box.getSelectedItem().toString())) {

			laborDatentyp = labordatentypenMapping.get(box.getSelectedItem().toString());
			if (settings.containsKey(fibTyp)) {
				settings.remove(fibTyp);
			}
			settings.put(fibTyp, laborDatentyp);
			fibIVData.setSettings(settings);
		} else {
			dialog.getEvaClient().getLogger().log(Level.WARNING,
					"Fehler beim Konvertieren: Der gespeicherte Wert konnte keinem Laborparameter "
							+ "zugeordnet werden.");
		}
	}

	/**
	 * Opens the box's popup only when the mouse lies strictly inside its bounds; points on the
	 * edge do not count. Returns true only when the mouse is outside parameterPanel.
	 */
	private boolean findComboBox(final JComboBox box) {
		final Point p = parameterPanel.getMousePosition(true);
		boolean isNotInParameterPanel = true;
		if (p != null) {
			isNotInParameterPanel = false;
			final double xEnd = box.getX() + box.getSize().width;
			final double xStart = box.getX();
			final double yEnd = box.getY() + box.getSize().height;
			final double yStart = box.getY();
			if (p.x < xEnd && p.x > xStart && p.y < yEnd && p.y > yStart) {
				box.showPopup();
			}
		}
		return isNotInParameterPanel;
	}

	public void storeSelection() {
		// Order of writes to fibIVData: the three lab types, then the text group, then the filed
		// text.
		storeSelectionPerBox(gotBox, FibDatentyp.GOT);
		storeSelectionPerBox(gptBox, FibDatentyp.GPT);
		storeSelectionPerBox(thromboBox, FibDatentyp.THROMB);
		fibIVData.setTextGroup(textgroupBox.getSelectedItem().toString());
		updateTextForFiling();
	}

	public void updateTextForFiling() {
		fibIVData.setFiledText(filedTextField.getText());
	}

	public void setAblageTextSelection(final boolean fileScoreLevelInterpretation,
			final String textForFiling) {
		// The value is inverted because radioButtonAction flips the flag. The final state
		// therefore equals the argument, and the buttons, text field and fibIVData all follow it.
		this.fileScoreLevelInterpretation = !fileScoreLevelInterpretation;

		radioButtonAction();
		this.filedTextField.setText(textForFiling);
	}

	public void openComboBox() {
		// The mouse position is the same for all three calls. Either the first returns true and
		// the other two are skipped, or all three are checked and the text group is not.
		if (findComboBox(gotBox) || findComboBox(gptBox) || findComboBox(thromboBox)) {
			// textgroupBox is placed in fallaktenPanel, so its bounds and this mouse position
			// share one coordinate frame.
			final Point p = fallaktenPanel.getMousePosition(true);
			if (p != null) {
				final double xEnd = textgroupBox.getX() + textgroupBox.getSize().width;
				final double xStart = textgroupBox.getX();
				final double yEnd = textgroupBox.getY() + textgroupBox.getSize().height;
				final double yStart = textgroupBox.getY();
				if (p.x < xEnd && p.x > xStart && p.y < yEnd && p.y > yStart) {
					textgroupBox.showPopup();
				}
			}
		}
	}
}
