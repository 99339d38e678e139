/*
 * Builds the side control panel of a layout editor and turns every change in its fields, toggles,
 * choosers and buttons into a call on the shared EditorPanel. Template and head lists come from
 * InvoiceMumpsHelper.getTemplateNames as key/name maps, are wrapped in Tuple entries and shown by
 * the inner renderer through their name part. The other direction runs through updatePanel, which
 * copies a selected text box or image back into the controls. The systemInput flag is shared by
 * all listeners: while it is set, the panel is writing its own controls and the guarded listeners
 * return without calling the editor. Vertical positions are flipped between field and editor by
 * subtracting from EPSHEIGHT.
 */
package de.dalredor.EVAClient.module.rechnung.gui.components;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.DocumentAdapter;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.rechnung.gui.dialogs.InfoDialog;
import de.dalredor.EVAClient.module.rechnung.gui.dialogs.SaveBGTemplateDialog;
import de.dalredor.EVAClient.module.rechnung.gui.dialogs.SaveHeaderDialog;
import de.dalredor.EVAClient.module.rechnung.gui.dialogs.SaveTemplateDialog;
import de.dalredor.EVAClient.module.rechnung.object.DocumentElement;
import de.dalredor.EVAClient.module.rechnung.object.ImageElement;
import de.dalredor.EVAClient.module.rechnung.object.TextPaneElement;
import de.dalredor.EVAClient.module.rechnung.object.Tuple;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceMumpsHelper;
import de.dalredor.EVAClient.module.rechnung.util.InvoiceUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.TreeMap;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import util.Misc;

/**
 * Keeps only widgets and a few selection values; text, images, templates and saving are all
 * reached through the editorPanel reference given to the constructor.
 */
public class EditorControllPanel extends JPanel {

	/**
	 * Used for dialogs, template name lookups, the main frame as file chooser parent and the font
	 * size factor that scales the layout gaps.
	 */
	private final EVAClientInterface evaClient;
	private final EditorPanel editorPanel;
	private JPanel controllPane;
	/**
	 * Position and size fields in page points; posY shows the distance from the bottom edge, not
	 * the editor's own y value.
	 */
	private JTextField posX, posY, width, height;
	private JCheckBox textfieldEditableBt, excludeHeaderBt, excludeBriefkopfBt, excludeInvoiceBlockBt;
	private JToggleButton bigBt, italicBt, underlineBt, centerBt, leftBt, rightBt, mainPageBt, followPageBt, r1PageBt, r2PageBt;;
	private JButton saveBt, saveAsTemplateBt, saveAsBGBt, deleteTextPane, deleteTemplate, createNewTemplate, createNewBGTemplate;
	/**
	 * Raw combo boxes: templateNameChooser and headNameChooser hold Tuple entries with an Integer
	 * key, the two font choosers hold plain Strings.
	 */
	private JComboBox templateNameChooser, fontSizeChooser, fontStyleChooser, headNameChooser;
	private JSlider imageSlider;
	private int fontSize = 12;
	/**
	 * Index in templateNameChooser that is restored when the user refuses to discard edits or to
	 * delete; it is updated only after a selection has been applied.
	 */
	private int lastSelectedTemplate = 0;
	private String font = "Arial";
	/**
	 * Type string passed to showHeader and updateHeadNames; starts as "head" and is reset from the
	 * key of every applied template selection.
	 */
	private String templateHeadType;
	/**
	 * Set while the panel changes its own controls, so guarded listeners skip the editor call
	 * instead of sending the value straight back.
	 */
	private boolean systemInput = false;
	private final boolean isBGEditor = true;
	private final int EPSWIDTH = 595; // Max Breite
	private final int EPSHEIGHT = 842; // Max Höhe
	private final int BGHEADMAXHEIGHT = 128; // Max Höhe im Briefkopf
	/**
	 * Last key/name map loaded for headNameChooser; replaced whenever updateHeadNames runs.
	 */
	private TreeMap<Integer, String> headNames;

	public EditorControllPanel(EVAClientInterface evaClient, EditorPanel editorPanel) {
		this.evaClient = evaClient;
		this.editorPanel = editorPanel;
		// Listeners built here read fields at event time, so a listener may use a field created
		// later in initComponents, such as rightBt inside centerBt's listener, as long as no event
		// fires before construction ends.
		initComponents();
	}

	private void initComponents() {
		// Set before the head list is loaded further down, because that first load uses this type.
		templateHeadType = "head";

		posX = new JTextField("100");
		final JLabel posXLabel = new JLabel("Horizontale Position: (max. 595)");
		posX.setEditable(true);

		// Default 742 reaches the editor as y 100 through the posY listener, since 842 - 742 =
		// 100.
		posY = new JTextField(Integer.toString(742));
		posY.setEditable(true);
		final JLabel posYLabel = new JLabel("Verikale Position: (max. 842)");

		width = new JTextField("200");
		width.setEditable(true);
		final JLabel widthLabel = new JLabel("Breite des Textblocks: (max. 595)");

		height = new JTextField("200");
		height.setEditable(true);
		final JLabel heightLabel = new JLabel("Höhe des Textblocks: (max. 128)");

		posX.getDocument().addDocumentListener((DocumentAdapter) e -> {
			if (systemInput) {
				return;
			}
			// The lookahead limits the whole text to one to three characters and the class allows
			// digits only, so "0" to "999" pass while "", "1000", "-5" or "12a" are ignored;
			// parseInt therefore never sees text it cannot read.
			if (posX.getText().matches("(?=.{1,3}$)[0-9]+")) {
				editorPanel.setPosX(Integer.parseInt(posX.getText()), true);
			}
		});
		posY.getDocument().addDocumentListener((DocumentAdapter) e -> {
			if (systemInput) {
				return;
			}
			if (posY.getText().matches("(?=.{1,3}$)[0-9]+")) {
				// Flips the typed distance from the bottom into the editor's y value: typing 742
				// sends 842 - 742 = 100.
				editorPanel.setPosY(EPSHEIGHT - Integer.parseInt(posY.getText()), true);
			}
		});
		width.getDocument().addDocumentListener((DocumentAdapter) e -> {
			if (systemInput) {
				return;
			}
			// Same digit rule as the position fields, with no further limit on the value.
			if (width.getText().matches("(?=.{1,3}$)[0-9]+")) {
				editorPanel.setWidth(Integer.parseInt(width.getText()));
			}
		});
		height.getDocument().addDocumentListener((DocumentAdapter) e -> {
			if (systemInput) {
				return;
			}
			if (height.getText().matches("(?=.{1,3}$)[0-9]+")) {
				int _height = Integer.parseInt(height.getText());
				// Heights above BGHEADMAXHEIGHT are cut down: typing 200 sends 128, typing 99
				// sends 99; the field itself keeps showing what was typed.
				_height = Math.min(_height, BGHEADMAXHEIGHT);
				editorPanel.setHeight(_height);
			}
		});

		bigBt = new JToggleButton("<html><b>Fett</b></html>");
		bigBt.setFocusable(false);
		bigBt.addItemListener(e -> {
			if (systemInput) {
				return;
			}
			int state = e.getStateChange();
			// Each toggle builds a new style named "main" carrying only the bold attribute, set on
			// SELECTED and cleared on DESELECTED, and hands it to saveFont.
			Style style = editorPanel.getContext().addStyle("main", null);
			StyleConstants.setBold(style, (state == ItemEvent.SELECTED) ? true : false);
			editorPanel.saveFont(style);
		});

		underlineBt = new JToggleButton("<html><u>Unterstr.</u></html>");
		underlineBt.setFocusable(false);
		underlineBt.addItemListener(e -> {
			if (systemInput) {
				return;
			}
			int state = e.getStateChange();
			// Same pattern as the bold toggle, for the underline attribute.
			Style style = editorPanel.getContext().addStyle("main", null);
			StyleConstants.setUnderline(style, (state == ItemEvent.SELECTED) ? true : false);
			editorPanel.saveFont(style);
		});

		italicBt = new JToggleButton("<html><i>Kursiv</i></html>");
		italicBt.setFocusable(false);
		italicBt.addItemListener(e -> {
			if (systemInput) {
				return;
			}
			int state = e.getStateChange();
			// Same pattern as the bold toggle, for the italic attribute.
			Style style = editorPanel.getContext().addStyle("main", null);
			StyleConstants.setItalic(style, (state == ItemEvent.SELECTED) ? true : false);
			editorPanel.saveFont(style);
		});

		centerBt = new JToggleButton(Icons.getImageIcon("16", "actions", "format-justify-center"));
		centerBt.setFocusable(false);
		centerBt.addItemListener(e -> {
			if (systemInput) {
				return;
			}
			int state = e.getStateChange();
			// Raised before touching the other alignment toggles so their listeners return at
			// once; otherwise clearing rightBt would run its deselect branch and select leftBt
			// again.
			systemInput = true;
			if (state == ItemEvent.SELECTED) {
				rightBt.setSelected(false);
				leftBt.setSelected(false);
				Style style = editorPanel.getContext().addStyle("main", null);
				StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);
				// Alignment codes passed to setTextAlign across the three toggles are 0 for left,
				// 1 for center and 2 for right.
				editorPanel.setTextAlign(1, style);
			} else {
				// Turning center off falls back to left with code 0, so one alignment toggle stays
				// selected.
				centerBt.setSelected(false);
				rightBt.setSelected(false);
				leftBt.setSelected(true);
				Style style = editorPanel.getContext().addStyle("main", null);
				StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);
				editorPanel.setTextAlign(0, style);
			}
			systemInput = false;
		});

		leftBt = new JToggleButton(Icons.getImageIcon("16", "actions", "format-justify-left"));
		leftBt.setFocusable(false);
		leftBt.addItemListener(e -> {
			if (systemInput) {
				return;
			}
			// Every state change, including a click that deselects it, ends with leftBt selected
			// again, so left can only be left by choosing another alignment.
			systemInput = true;
			rightBt.setSelected(false);
			centerBt.setSelected(false);
			leftBt.setSelected(true);
			Style style = editorPanel.getContext().addStyle("main", null);
			StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);
			editorPanel.setTextAlign(0, style);
			systemInput = false;
		});

		rightBt = new JToggleButton(Icons.getImageIcon("16", "actions", "format-justify-right"));
		rightBt.setFocusable(false);
		rightBt.addItemListener(e -> {
			if (systemInput) {
				return;
			}
			int state = e.getStateChange();
			systemInput = true;
			// Mirrors the center toggle with code 2; deselecting right falls back to left.
			if (state == ItemEvent.SELECTED) {
				leftBt.setSelected(false);
				centerBt.setSelected(false);
				Style style = editorPanel.getContext().addStyle("main", null);
				StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);
				editorPanel.setTextAlign(2, style);
			} else {
				centerBt.setSelected(false);
				rightBt.setSelected(false);
				leftBt.setSelected(true);
				Style style = editorPanel.getContext().addStyle("main", null);
				StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);
				editorPanel.setTextAlign(0, style);
			}
			systemInput = false;
		});

		saveBt = new JButton(new AbstractActions.AbstractOkAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reads the key of the current template entry, so a template must be selected when
				// this runs.
				SaveHeaderDialog saveHeader = new SaveHeaderDialog(evaClient, editorPanel,
						(Integer) ((Tuple) templateNameChooser.getSelectedItem()).getX());
				saveHeader.showDialog();
				// The list is reloaded after the dialog closes so an entry written by it shows up.
				templateNameChooser.setModel(createModel());
			}
		});
		saveBt.setText("speichern als Kopf");

		saveAsTemplateBt = new JButton(new AbstractActions.AbstractOkAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Unlike the head save, this passes the list index rather than the key, plus
				// whether the follow page is shown.
				SaveTemplateDialog saveTemplate = new SaveTemplateDialog(evaClient, editorPanel, templateNameChooser.getSelectedIndex(),
						followPageBt.isSelected());
				saveTemplate.showDialog();
				templateNameChooser.setModel(createModel());
			}
		});
		saveAsTemplateBt.setText("speichern als Vorlage");

		

		saveAsBGBt = new JButton(new AbstractActions.AbstractOkAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Null when the template chooser is empty; nothing is saved then.
				Tuple<Integer, String> selectedTemplate = (Tuple<Integer, String>) templateNameChooser.getSelectedItem();
				if (selectedTemplate == null) return;
				// A negative key takes the new-entry path: a dialog saves it with -2 while the R1
				// form toggle is selected and -3 otherwise, then the list is reloaded.
				if (selectedTemplate.getX() < 0) {
					SaveBGTemplateDialog saveBGTemplate = new SaveBGTemplateDialog(evaClient, editorPanel,
							r1PageBt.isSelected() ? -2 : -3);
					saveBGTemplate.showDialog();
					templateNameChooser.setModel(createModel());
					return;
				}
				String answer = JnaDialog.getInstance(evaClient).showDialog(null, null, "Kopf speichern", "Änderungen übernehmen?",
						"<html>Wollen Sie den Kopf \"" + selectedTemplate.getY() + "\" überschreiben?</html>", "1", false, null);
				// Only the answer "2" continues to the overwrite; any other answer leaves the
				// stored entry as it is.
				if (!answer.equals("2")) {
					return;
				}
				// Overwrites in place under the existing key and name, with "R1" or "R2" chosen by
				// the form toggle.
				editorPanel.saveAll(selectedTemplate.getX(), r1PageBt.isSelected() ? "R1" : "R2", selectedTemplate.getY(), false);
			}
		});
		saveAsBGBt.setText("Kopf speichern");

		

		deleteTextPane = new JButton(new AbstractActions.AbstractDeleteAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editorPanel.deleteObject();
			}
		});
		deleteTextPane.setText("Objekt löschen");
		deleteTextPane.setEnabled(true);

		String[] fontStyles = { "Arial", "Courier", "Times New Roman" };
		fontStyleChooser = new JComboBox(fontStyles);
		fontStyleChooser.addActionListener(e -> {
			JComboBox combo = (JComboBox) e.getSource();
			font = (String) combo.getSelectedItem();
			// The style named "test" carries only the chosen font family when it reaches saveFont.
			Style style = editorPanel.addStyleContext("test");
			StyleConstants.setFontFamily(style, font);
			editorPanel.saveFont(style);
		});

		String[] fontSizes = { "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "20", "22", "24", "26", "28",
				"32", "36", "40", "48", "56", "64" };
		fontSizeChooser = new JComboBox(fontSizes);
		fontSizeChooser.addActionListener(e -> {
			if (systemInput) {
				return;
			}
			JComboBox combo = (JComboBox) e.getSource();
			// Every entry in fontSizes is a digit string, so this parse cannot fail.
			fontSize = Integer.parseInt((String) combo.getSelectedItem());
			Style style = editorPanel.addStyleContext("test");
			StyleConstants.setFontSize(style, fontSize);
			editorPanel.saveFont(style);
		});

		JLabel textfieldEditableLabel = new JLabel("Textfeld editierbar: ");
		JLabel excludeHeaderLabel = new JLabel("Kopf einblenden: ");
		JLabel excludeBriefkopfLabel = new JLabel("Briefkopf einblenden: ");
		JLabel excludeInvoiceBlockLabel = new JLabel("Rechnungsblock einblenden: ");

		textfieldEditableBt = new JCheckBox();
		textfieldEditableBt.setSelected(true);
		// Starts selected; updatePanel later sets it from the selected text pane while listeners
		// are muted.
		textfieldEditableBt.addActionListener((ActionEvent event) -> {
			JCheckBox cb = (JCheckBox) event.getSource();
			editorPanel.setEditable(cb.isSelected());
		});

		excludeHeaderBt = new JCheckBox();
		excludeHeaderBt.addActionListener((ActionEvent event) -> {
			JCheckBox cb = (JCheckBox) event.getSource();
			if (cb.isSelected()) headNameChooser.setEnabled(true);
			else headNameChooser.setEnabled(false);
			// The head chooser can be used only while the head is shown. The call below reads the
			// chooser's current entry and is skipped while the chooser is empty.
			revalidate();
			Tuple selectedHead = (Tuple) headNameChooser.getSelectedItem();
			if (selectedHead == null) {
				return;
			}
			editorPanel.showHeader(cb.isSelected(), templateHeadType, "main",
					(Integer) selectedHead.getX());
		});

		excludeBriefkopfBt = new JCheckBox();
		excludeBriefkopfBt.addActionListener((ActionEvent event) -> {
			JCheckBox cb = (JCheckBox) event.getSource();
			editorPanel.showBriefkopf(cb.isSelected());
		});

		excludeInvoiceBlockBt = new JCheckBox();
		excludeInvoiceBlockBt.addActionListener((ActionEvent event) -> {
			JCheckBox cb = (JCheckBox) event.getSource();
			editorPanel.showRechnungsblock(cb.isSelected());
		});

		JButton choosenImageBt = new JButton("Bild hinzufügen");
		choosenImageBt.setIcon(Icons.getImageIcon("16", "actions", "list-add"));
		choosenImageBt.addActionListener(e -> {
			String dataTypes[] = { "jpg", "png", "jpeg", "gif" };
			JFileChooser fileChooser = new JFileChooser();
			File filePath = null;
			fileChooser.setDialogTitle("Bild auswählen");
			fileChooser.setCurrentDirectory(new File(FileSystemView.getFileSystemView().getDefaultDirectory().getPath()));
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setFileFilter(new FileNameExtensionFilter("Erlaubte Dateiformate: " + String.join(",", dataTypes), dataTypes));
			// filePath stays null if the dialog is cancelled or closed, which ends the action
			// below.
			if (fileChooser.showDialog(evaClient.getMainFrame(), "hinzufügen") == JFileChooser.APPROVE_OPTION) {
				filePath = fileChooser.getSelectedFile();
			}
			if (filePath == null || filePath.getPath().equals("")) return;
			String type = "template";
			if (true) {
				type = "R1";
			}
			// A null image, for a vanished file or a format the reader cannot load, shows the
			// message and adds nothing.
			BufferedImage bi = InvoiceUtils.getImageFrom(filePath.getPath());
			if (bi == null) {
				OkDialog.getInstance(evaClient).showDialog(null, null, 2, "Bild konnte nicht hinzugefügt werden", "Datei nicht mehr vorhanden oder falsches Dateiformat", "<html>Das Bild konnte nicht hinzugefügt werden, da die Datei nicht vorhanden oder ein falsches Dateiformat ist. <br> Bitte wählen Sie ein Bild im .jpg oder .png Format aus.</html>");
				return;
			}
			// New images start at the origin with scale 1.0, the type string set just above and
			// the file name taken from the path.
			ImageElement ie = new ImageElement(new Point(0, 0), bi, InvoiceUtils.getFilename(filePath.getPath()), type, 1.0);
			editorPanel.addImage(ie);
		});
		JButton choosenTemplateBt = new JButton("Textfeld hinzufügen");
		choosenTemplateBt.setIcon(Icons.getImageIcon("16", "actions", "list-add"));
		choosenTemplateBt.addActionListener(e -> {
			String type = "template";

			// The new text box gets type "R1" while the R1 form toggle is selected and "R2"
			// otherwise.
			if (r1PageBt.isSelected()) {
				type = "R1";
			} else {
				type = "R2";
			}
			editorPanel.createNewTextBox(null, type, true, false);
		});

		JLabel snappingLabel = new JLabel("Textfeld einrasten: ");
		JCheckBox isSnappingBt = new JCheckBox();
		isSnappingBt.setSelected(true);
		isSnappingBt.addActionListener((ActionEvent e) -> {
			JCheckBox cb = (JCheckBox) e.getSource();
			editorPanel.setSnapping(cb.isSelected());
		});

		JLabel imageSliderLabel = new JLabel("Bild skalieren: ");
		// Range 0 to 1000 starting at 1000; updatePanel maps the selected image's scaling onto
		// this range.
		imageSlider = new JSlider(0, 1000);
		imageSlider.setValue(1000);
		imageSlider.addChangeListener((ChangeEvent e) -> {
			if (systemInput) {
				return;
			}
			// The raw slider value goes to the editor; the guard keeps updatePanel's setValue from
			// being sent back.
			editorPanel.changeImageScale(imageSlider.getValue());
		});

		createNewTemplate = new JButton("neuer Kopf");
		createNewTemplate.addActionListener((ActionEvent e) -> {
			editorPanel.updateTemplate(-1, true, excludeBriefkopfBt.isSelected(), excludeInvoiceBlockBt.isSelected());
		});
		createNewTemplate.setIcon(Icons.getImageIcon("16", "actions", "document-new"));

		createNewBGTemplate = new JButton("neuer Kopf");
		createNewBGTemplate.addActionListener((ActionEvent e) -> {
			if (editorPanel.isEdited()) {
				String answer = JnaDialog.getInstance(evaClient).showDialog(this, getLocation(), "Datei wurde bearbeitet", "Änderungen verwerfen?",
						"<html>Diese Datei wurde verändert. Wollen Sie<br>diese Änderungen verwerfen?</html>", "1", false, null);
				// Only the answer "2" discards the edits; any other answer keeps the current state
				// and skips the reset.
				if (!answer.equals("2")) {
					return;
				}
				editorPanel.setIsEdited(false);
			}
			// Loads an empty form of the current type on the main page and moves the list to its
			// first entry, keeping lastSelectedTemplate in step.
			editorPanel.updateTemplate(r1PageBt.isSelected() ? -2 : -3, true, false, false);
			templateNameChooser.setSelectedIndex(0);
			lastSelectedTemplate = 0;
		});
		createNewBGTemplate.setIcon(Icons.getImageIcon("16", "actions", "document-new"));

		
		

		this.deleteTemplate = new JButton(new AbstractActions.AbstractDeleteAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// An entry with key -1 is never deleted and no question is asked.
				if (((Integer) ((Tuple) templateNameChooser.getSelectedItem()).getX()) == -1) {
					return;
				}
				String answer = JnaDialog.getInstance(evaClient).showDialog(null, null, "Sind Sie Sicher?", "Template wirklich löschen?",
						"<html>Wollen Sie das Template wirklich löschen?</html>", "1", false, null);
				if (!answer.equals("2")) {
					// Puts the previous entry back while listeners are muted, so the template
					// chooser's own listener does not react to the reset.
					systemInput = true;
					templateNameChooser.setSelectedIndex(lastSelectedTemplate);
					systemInput = false;
					return;
				}
				// Deletes by key, with "R1" or "template" as type depending on the form toggle.
				InvoiceMumpsHelper.deleteTemplate(evaClient, (Integer) ((Tuple) templateNameChooser.getSelectedItem()).getX(),
						r1PageBt.isSelected() ? "R1" : "template");
				
				// After deleting, the editor gets an empty form of the current type and the list
				// is rebuilt without the removed entry.
				editorPanel.updateTemplate(r1PageBt.isSelected() ? -2 : -3, true, false, false);
				templateNameChooser.setModel(createModel());
			}
		});
		this.deleteTemplate.setText("Kopf löschen");
		this.deleteTemplate.setEnabled(true);

		headNames = InvoiceMumpsHelper.getTemplateNames(this.templateHeadType, evaClient, "main", true);
		DefaultComboBoxModel headModel = new DefaultComboBoxModel<>();
		// TreeMap yields keys in ascending order, so entries appear sorted by key; keys 3, 1, 2
		// are listed as 1, 2, 3.
		for (Integer key : headNames.keySet()) {
			Tuple<Integer, String> item = new Tuple<Integer, String>(key, headNames.get(key));
			headModel.addElement(item);
		}
		headNameChooser = new JComboBox(headModel);
		headNameChooser.setRenderer(new MyComboBoxRenderer());
		// The chooser is enabled only while excludeHeaderBt is selected, so a user pick here
		// always asks for the head to be shown.
		headNameChooser.addActionListener(e -> {
			JComboBox combo = (JComboBox) e.getSource();
			editorPanel.showHeader(true, templateHeadType, "main", ((Integer) (((Tuple) combo.getSelectedItem()).getX())));
		});
		// excludeHeaderBt starts unselected, so the head chooser starts disabled.
		headNameChooser.setEnabled(excludeHeaderBt.isSelected());
		headNameChooser.revalidate();

		JLabel headNameChooserLabel = new JLabel("Kopf auswählen: ");

		mainPageBt = new JToggleButton("Hauptseite");
		// Selected before its listener is attached, so construction triggers no template update;
		// r1PageBt below follows the same order.
		mainPageBt.setSelected(true);
		mainPageBt.addItemListener(itemEvent -> {
			int state = itemEvent.getStateChange();

			// Main and follow page toggles form a pair: selecting one clears the other and
			// deselecting one selects the other. Neither listener checks systemInput, so the
			// partner's listener also runs and updateTemplate is called from both, with true for
			// the main page and false for the follow page.
			if (state == ItemEvent.SELECTED) {
				followPageBt.setSelected(false);
				editorPanel.updateTemplate(r1PageBt.isSelected() ? -2 : -3, true, false, false);
			} else {
				followPageBt.setSelected(true);
				editorPanel.updateTemplate(r1PageBt.isSelected() ? -2 : -3, false, false, false);
			}
		});

		followPageBt = new JToggleButton("Folgeseite");
		followPageBt.addItemListener(itemEvent -> {
			int state = itemEvent.getStateChange();
			if (state == ItemEvent.SELECTED) {
				mainPageBt.setSelected(false);

				// On the follow page the letterhead checkbox is disabled, cleared and hidden in
				// the editor; setSelected fires no ActionEvent, so showBriefkopf is called
				// directly.
				excludeBriefkopfBt.setEnabled(false);

				editorPanel.updateTemplate(r1PageBt.isSelected() ? -2 : -3, false, false, false);
				editorPanel.showBriefkopf(false);
				excludeBriefkopfBt.setSelected(false);
			} else {
				mainPageBt.setSelected(true);

				excludeBriefkopfBt.setEnabled(true);

				editorPanel.updateTemplate(r1PageBt.isSelected() ? -2 : -3, true, false, false);
			}
		});

		r1PageBt = new JToggleButton("R1 Formular");
		r1PageBt.setSelected(true);
		r1PageBt.addItemListener(itemEvent -> {
			int state = itemEvent.getStateChange();
			// R1 and R2 form toggles form the same kind of pair; each switch also forces the main
			// page on and loads an empty form, -2 for R1 and -3 for R2.
			if (state == ItemEvent.SELECTED) {
				r2PageBt.setSelected(false);
				mainPageBt.setSelected(true);

				excludeBriefkopfBt.setEnabled(false);
				editorPanel.updateTemplate(-2, true, false, false);
			} else {
				r2PageBt.setSelected(true);
				mainPageBt.setSelected(true);

				excludeBriefkopfBt.setEnabled(false);

				editorPanel.updateTemplate(-3, true, false, false);
			}
			// The template list is rebuilt after every form switch, then the panel is laid out and
			// painted again for the new contents.
			templateNameChooser.setModel(createModel());
			revalidate();
			repaint();
		});
		r2PageBt = new JToggleButton("R2 Formular");
		r2PageBt.addItemListener(itemEvent -> {
			int state = itemEvent.getStateChange();
			if (state == ItemEvent.SELECTED) {
				r1PageBt.setSelected(false);
				mainPageBt.setSelected(true);
				editorPanel.updateTemplate(-3, true, false, false);
				// Choosing the R2 form also hides the letterhead in the editor.
				editorPanel.showBriefkopf(false);
			} else {
				r1PageBt.setSelected(true);
				mainPageBt.setSelected(true);
				editorPanel.updateTemplate(-2, true, false, false);
				excludeBriefkopfBt.setEnabled(false);
			}
			
			templateNameChooser.setModel(createModel());
			revalidate();
			repaint();
		});

		// Created after the buttons whose listeners use it; those listeners reach it through the
		// field at event time.
		templateNameChooser = new JComboBox(createModel());
		templateNameChooser.setRenderer(new MyComboBoxRenderer());
		templateNameChooser.addActionListener(e -> {
			if (systemInput) {
				return;
			}
			JComboBox combo = (JComboBox) e.getSource();
			int selectedTemplate = ((Integer) ((Tuple) combo.getSelectedItem()).getX());

			// With unsaved edits the user must answer "2" to go on; any other answer restores the
			// previous entry under systemInput and stops.
			if (editorPanel.isEdited()) {
				String answer = JnaDialog.getInstance(evaClient).showDialog(this, getLocation(), "Datei wurde bearbeitet", "Änderungen verwerfen?",
						"<html>Diese Datei wurde verändert. Wollen Sie<br>diese Änderungen verwerfen?</html>", "1", false, null);
				if (!answer.equals("2")) {
					systemInput = true;
					templateNameChooser.setSelectedIndex(lastSelectedTemplate);
					systemInput = false;
					return;
				}
				editorPanel.setIsEdited(false);
			}
			String s = "";
			// Maps the selected key to a head type: -2 gives "R1", -3 gives "R2" and any other
			// key, for example 5, gives "head".
			switch (selectedTemplate) {
			case -2:
				s = "R1";
				break;
			case -3:
				s = "R2";
				break;
			default:
				s = "head";
				break;
			}
			templateHeadType = s;
			// The head list is reloaded for the new type before the editor loads the chosen
			// template.
			updateHeadNames(templateHeadType, "main");
			editorPanel.updateBGTemplate(r1PageBt.isSelected() ? -2 : -3, selectedTemplate, mainPageBt.isSelected());
			// Stored only after the template was applied, so a declined change goes back to the
			// last applied entry.
			lastSelectedTemplate = templateNameChooser.getSelectedIndex();
		});
		
		JButton saveR1 = new JButton("R1 Formular speichern");
		saveR1.addActionListener(e -> {
			editorPanel.saveBGFormular(1, mainPageBt.isSelected());
		});
		
		JButton saveR2 = new JButton("R2 Formular speichern");
		saveR2.addActionListener(e -> {
			editorPanel.saveBGFormular(2, mainPageBt.isSelected());
		});
		

		JLabel templateNameLabel = new JLabel("Vorlage auswählen: ");

		JPanel templatePaneButtons = new JPanel(new GridBagLayout());
		JPanel textAlignPane = new JPanel(new GridBagLayout());
		JPanel textOptionsPane = new JPanel(new GridBagLayout());

		JLabel fontStyleLabel = new JLabel("Schriftart: ");
		JLabel fontSizeLabel = new JLabel("Schriftgröße: ");
		JLabel formatLabel = new JLabel("Formatierung: ");
		JLabel alignmentLabel = new JLabel("Ausrichtung:");
		JLabel showAllLabel = new JLabel("alle Textfelder hevorheben: ");
		JLabel bgTemplateNameChooserLabel = new JLabel("Kopf auswählen: ");

		JCheckBox showAllcb = new JCheckBox();
		showAllcb.addActionListener((ActionEvent event) -> {
			JCheckBox cb = (JCheckBox) event.getSource();
			editorPanel.setShowAll(cb.isSelected());
		});

		/*
		 * layout constraint
		 */
		int smallGap = (int) (5 * evaClient.getFontSizeFactor());
		// Gaps grow with the font size factor and are cut to whole pixels: a factor of 1.5 gives
		// 7, 12, 18 and 33 for the four gaps.
		int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
		int mediumLargeGap = (int) (12 * evaClient.getFontSizeFactor());
		int largeGap = (int) (22 * evaClient.getFontSizeFactor());

		/*
		 * Insets
		 */
		Insets defaultInsets = new Insets(0, 0, mediumGap, mediumGap);
		// Insets run top, left, bottom, right, so these add space only below and to the right of
		// each cell.
		Insets smallInsets = new Insets(0, 0, smallGap, mediumGap);
		Insets separatorInsets = new Insets(mediumLargeGap, 0, mediumLargeGap, mediumGap);
		Insets topAndBottomInsets = new Insets(mediumGap, 0, mediumGap, mediumGap);
		GridBagConstraints gbc;

		// add whole text-adjust-pane
		gbc = Misc.createGBC(0, 0, GridBagConstraints.RELATIVE, new Insets(0, 0, 0, 0));
		gbc.anchor = GridBagConstraints.CENTER;
		textAlignPane.add(bigBt, gbc);
		textAlignPane.add(italicBt, Misc.createGBC(1, 0, GridBagConstraints.RELATIVE));
		textAlignPane.add(underlineBt, Misc.createGBC(2, 0, GridBagConstraints.RELATIVE));

		// Style toggles fill the first row of textAlignPane and the alignment toggles the second,
		// one column per toggle.
		textAlignPane.add(leftBt, Misc.createGBC(0, 1, GridBagConstraints.RELATIVE));
		textAlignPane.add(centerBt, Misc.createGBC(1, 1, GridBagConstraints.RELATIVE));
		textAlignPane.add(rightBt, Misc.createGBC(2, 1, GridBagConstraints.RELATIVE));
		gbc = Misc.createGBC(0, 0, GridBagConstraints.RELATIVE, defaultInsets);
		gbc.anchor = GridBagConstraints.CENTER;
		templatePaneButtons.add(choosenTemplateBt, gbc);
		templatePaneButtons.add(choosenImageBt, Misc.createGBC(1, 0, GridBagConstraints.RELATIVE, defaultInsets));
		templatePaneButtons.add(this.deleteTextPane, Misc.createGBC(2, 0, GridBagConstraints.RELATIVE, defaultInsets));
		templatePaneButtons.add(new JSeparator(), Misc.createGBC(0, 1, -3, 1, new Insets(mediumGap, 0, smallGap, mediumGap)));

		/*
		 * add all to textOptions
		 */
		gbc = Misc.createGBC(0, 0, 1, defaultInsets);
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;

		int row = 0;
		

		// The row counter starts at 0 and is raised before each row is filled, so the first filled
		// row of textOptionsPane has index 1.
		row++;
		textOptionsPane.add(bgTemplateNameChooserLabel, Misc.createGBC(0, row, GridBagConstraints.RELATIVE, defaultInsets));
		textOptionsPane.add(templateNameChooser, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, defaultInsets));

		JSeparator sep = new JSeparator();
		row++;
		// Separators occupy a row of their own between groups of controls.
		textOptionsPane.add(sep, Misc.createGBC(0, row, -2, 1, separatorInsets));
		row++;
		
		textOptionsPane.add(fontStyleLabel, Misc.createGBC(0, row, GridBagConstraints.RELATIVE, defaultInsets));
		textOptionsPane.add(fontStyleChooser, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, defaultInsets));
		row++;
		textOptionsPane.add(fontSizeLabel, Misc.createGBC(0, row, GridBagConstraints.RELATIVE, defaultInsets));
		textOptionsPane.add(fontSizeChooser, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, defaultInsets));
		row++;
		textOptionsPane.add(formatLabel, Misc.createGBC(0, row, GridBagConstraints.RELATIVE, smallInsets));
		textOptionsPane.add(textAlignPane, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, -2, smallInsets));
		row++;
		textOptionsPane.add(alignmentLabel, Misc.createGBC(0, row, -2, smallInsets));

		JSeparator sep0 = new JSeparator();
		row++;
		textOptionsPane.add(sep0, Misc.createGBC(0, row, -2, 1, separatorInsets));

		row++;
		textOptionsPane.add(posXLabel, Misc.createGBC(0, row, GridBagConstraints.RELATIVE, defaultInsets));
		textOptionsPane.add(posX, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, defaultInsets));
		row++;
		textOptionsPane.add(posYLabel, Misc.createGBC(0, row, GridBagConstraints.RELATIVE, defaultInsets));
		textOptionsPane.add(posY, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, defaultInsets));
		row++;
		textOptionsPane.add(widthLabel, Misc.createGBC(0, row, GridBagConstraints.RELATIVE, defaultInsets));
		textOptionsPane.add(width, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, defaultInsets));
		row++;
		textOptionsPane.add(heightLabel, Misc.createGBC(0, row, GridBagConstraints.RELATIVE, defaultInsets));
		textOptionsPane.add(height, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, defaultInsets));
		
		row++;
		textOptionsPane.add(textfieldEditableLabel, Misc.createGBC(0, row, GridBagConstraints.RELATIVE, topAndBottomInsets));
		textOptionsPane.add(textfieldEditableBt, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, topAndBottomInsets));		
		row++;
		textOptionsPane.add(snappingLabel, Misc.createGBC(0, row, GridBagConstraints.RELATIVE, topAndBottomInsets));
		textOptionsPane.add(isSnappingBt, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, topAndBottomInsets));
		row++;
		textOptionsPane.add(imageSliderLabel, Misc.createGBC(0, row, 1, topAndBottomInsets));
		textOptionsPane.add(imageSlider, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, topAndBottomInsets));
		
		JSeparator sep2 = new JSeparator();
		row++;
		textOptionsPane.add(sep2, Misc.createGBC(0, row, -2, 1, separatorInsets));
		row++;
		textOptionsPane.add(showAllLabel, Misc.createGBC(0, row, GridBagConstraints.RELATIVE, topAndBottomInsets));
		textOptionsPane.add(showAllcb, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, topAndBottomInsets));

		row++;
		textOptionsPane.add(templatePaneButtons, Misc.createGBC(0, row, 2, topAndBottomInsets));
		
		row++;
		textOptionsPane.add(this.saveAsBGBt, Misc.createGBC(0, row, GridBagConstraints.RELATIVE, defaultInsets));
		textOptionsPane.add(createNewBGTemplate, Misc.createGBC(1, row, GridBagConstraints.RELATIVE, defaultInsets));
		row++;
		textOptionsPane.add(this.deleteTemplate, Misc.createGBC(0, row, GridBagConstraints.RELATIVE, defaultInsets));
		
		
		/*
		 * Layout for metaPanel
		 */
		Insets insMetaPanel = new Insets(0, largeGap, largeGap, mediumGap);
		controllPane = new JPanel(new GridBagLayout());

		JButton helpText = new JButton(Icons.getSmallImageIcon("actions", "help-about"));
		helpText.addActionListener(e -> {
			// Each click builds a new InfoDialog.
			new InfoDialog(evaClient);
		});

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.insets = new Insets(0, largeGap, largeGap, largeGap);
		// This panel gets its own grid layout, with controllPane holding the help button at the
		// top right and the options below it.
		setLayout(new GridBagLayout());
		controllPane.add(helpText, constraints);
		controllPane.add(textOptionsPane, Misc.createGBC(0, 1, GridBagConstraints.RELATIVE, insMetaPanel));
		this.add(controllPane, Misc.createGBC(0, 1, GridBagConstraints.RELATIVE));
	}

	public void updatePanel(TextPaneElement tp, int selectedTE, ImageElement ie) {
		// Held for the whole update so every setText, setSelected and setValue below stays inside
		// the panel; both exits clear it again.
		systemInput = true;
		// With no text pane the image branch runs only if an image is given; with both null only
		// the flag is touched.
		if (tp == null) {
			if (ie != null) {
				posX.setText(Integer.toString(ie.getPoint().x));
				// Image y is flipped using the image's current height: y 100 with height 200 shows
				// 842 - 100 - 200 = 542.
				posY.setText(Integer.toString(EPSHEIGHT - ie.getPoint().y - ie.getLocalImage().getHeight()));

				// Size, style, alignment and editable controls are disabled for images; the
				// position fields keep their current enabled state.
				height.setEnabled(false);
				width.setEnabled(false);

				underlineBt.setEnabled(false);
				bigBt.setEnabled(false);
				italicBt.setEnabled(false);
				underlineBt.setSelected(false);
				bigBt.setSelected(false);
				italicBt.setSelected(false);

				leftBt.setEnabled(false);
				rightBt.setEnabled(false);
				centerBt.setEnabled(false);
				
				textfieldEditableBt.setEnabled(false);

				// Stays 0 when the image is not larger than the page on the side that decides, and
				// the slider is then set to 0.
				int scaleValue = 0;

				// Integer division makes this true only when height is below width: 400 / 800 = 0
				// takes the width branch, while 800 / 400 = 2 and a square's 1 take the height
				// branch.
				if (ie.getOriginalImage().getHeight() / ie.getOriginalImage().getWidth() < 1) {
					if (ie.getOriginalImage().getWidth() > EPSWIDTH) {
						// Width 1190 at scaling 0.5 gives 0.5 * 1190 * 1000 / 595 = 1000, the
						// slider's top end.
						scaleValue = (int) (ie.getScaling() * ie.getOriginalImage().getWidth() * 1000 / EPSWIDTH);
					}
				} else {
					if (ie.getOriginalImage().getHeight() > EPSHEIGHT) {
						// Height 1684 at scaling 0.25 gives 0.25 * 1684 * 1000 / 842 = 500, mid
						// slider.
						scaleValue = (int) (ie.getScaling() * ie.getOriginalImage().getHeight() * 1000 / EPSHEIGHT);
					}
				}
				imageSlider.setValue(scaleValue);
			}
			systemInput = false;
			return;
		}
		DocumentElement de = tp.getDe();

		// The element type decides which controls are usable: "Briefkopf" locks position, size and
		// style, "invoice" allows position and size but not style, any other type enables
		// everything. Alignment toggles are only switched on in the last case; the first two leave
		// them as they were.
		switch (de.getType()) {
		case "Briefkopf":
			posX.setEnabled(false);
			posY.setEnabled(false);
			height.setEnabled(false);
			width.setEnabled(false);
			underlineBt.setEnabled(false);
			bigBt.setEnabled(false);
			italicBt.setEnabled(false);
			textfieldEditableBt.setEnabled(true);
			textfieldEditableBt.setSelected(true);
			break;
		case "invoice":
			posX.setEnabled(true);
			posY.setEnabled(true);
			height.setEnabled(true);
			width.setEnabled(true);
			underlineBt.setEnabled(false);
			bigBt.setEnabled(false);
			italicBt.setEnabled(false);
			textfieldEditableBt.setEnabled(true);
			textfieldEditableBt.setSelected(true);
			break;
		default:
			posX.setEnabled(true);
			posY.setEnabled(true);
			height.setEnabled(true);
			width.setEnabled(true);
			underlineBt.setEnabled(true);
			bigBt.setEnabled(true);
			italicBt.setEnabled(true);

			leftBt.setEnabled(true);
			rightBt.setEnabled(true);
			centerBt.setEnabled(true);
			textfieldEditableBt.setEnabled(true);
			textfieldEditableBt.setSelected(true);
			break;
		}
		


		posX.setText(Integer.toString(de.getPoint().x));
		// Same flip as for images: y 100 and height 200 show 542 in the posY field.
		posY.setText(Integer.toString(EPSHEIGHT - de.getPoint().y - de.getHeight()));
		height.setText(Integer.toString(de.getHeight()));
		width.setText(Integer.toString(de.getWidth()));
		// A negative index means no text element is selected, and the style toggles are all
		// cleared.
		if (selectedTE >= 0) {
			underlineBt.setSelected(de.getTextElementAt(selectedTE).isUnderline());
			bigBt.setSelected(de.getTextElementAt(selectedTE).isBig());
			italicBt.setSelected(de.getTextElementAt(selectedTE).isItalic());
		} else {
			underlineBt.setSelected(false);
			bigBt.setSelected(false);
			italicBt.setSelected(false);
		}
		// At most one alignment toggle ends up selected; an alignment other than left, right or
		// center, such as justified, leaves all three off.
		leftBt.setSelected(de.getAlign() == StyleConstants.ALIGN_LEFT);
		rightBt.setSelected(de.getAlign() == StyleConstants.ALIGN_RIGHT);
		centerBt.setSelected(de.getAlign() == StyleConstants.ALIGN_CENTER);
		// Overrides the value set in the switch above with the pane's real editable state.
		textfieldEditableBt.setSelected(tp.getTextPane().isEditable());
		systemInput = false;
		revalidate();
		repaint();
	}

	/**
	 * Replaces the whole head model; the previous selection is not carried over.
	 */
	private void updateHeadNames(String type, String page) {
		headNames = InvoiceMumpsHelper.getTemplateNames(type, evaClient, page, true);
		DefaultComboBoxModel headModel = new DefaultComboBoxModel<>();
		for (Integer key : headNames.keySet()) {
			Tuple<Integer, String> item = new Tuple<Integer, String>(key, headNames.get(key));
			headModel.addElement(item);
		}
		headNameChooser.setModel(headModel);
	}

	private ComboBoxModel createModel() {
		// Always loads names for "R1" on "main", whatever form toggle is selected; callers rebuild
		// the list after saves, deletes and form switches. Keys come out ascending, so index 0,
		// which createNewBGTemplate selects, holds the smallest key.
		TreeMap<Integer, String> templateNames = InvoiceMumpsHelper.getTemplateNames("R1", evaClient, "main", true);
		DefaultComboBoxModel model = new DefaultComboBoxModel<>();
		for (Integer key : templateNames.keySet()) {
			Tuple<Integer, String> item = new Tuple<Integer, String>(key, templateNames.get(key));
			model.addElement(item);
		}
		return model;
	}

	/**
	 * Both combo boxes hold only Tuple entries with an Integer key and a String name; any other
	 * value, such as null for an empty list, keeps the default cell text.
	 */
	private class MyComboBoxRenderer extends DefaultListCellRenderer {

		/*
		 * Shows the name part of the Tuple entry as the cell text.
		 */
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The superclass sets colours, font, border and a default text for the cell; only the
			// text is replaced below.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof Tuple) {
				String anotherName = ((Tuple<Integer, String>) value).getY();
				setText(anotherName);
			}
			// One renderer instance is returned for every cell, each time reconfigured for that
			// cell's value.
			return this;
		}
	}
}
