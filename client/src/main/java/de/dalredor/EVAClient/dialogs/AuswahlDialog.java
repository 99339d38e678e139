/*
 * Generic modal picker: the constructor builds a search field, a list and optionally a preview
 * pane, and auswaehlen applies the preselection, places the dialog and blocks until it closes.
 * Each change in the search field refills the list model from the full entries through the
 * caller's filter predicate. Only choose() stores the chosen entry in result; Cancel, Escape and
 * closing the window dispose without setting it, so the caller gets null.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.BannerPanel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.CommonListCellRenderer;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Auswahl eines Eintrags aus einer Liste mit Suchfeld (Dokumentationskürzel, Textbausteine,
 * Arztkennzeichen). Enter oder Doppelklick übernimmt, Escape bricht ab (Ergebnis null).
 */
final class AuswahlDialog<T> {

	/**
	 * Holds only the entries that pass the current filter; entries itself is never changed.
	 */
	private final DefaultListModel<T> listModel = new DefaultListModel<>();
	private final JList<T> list = new JList<>(listModel);
	private final JDialog dialog;
	/**
	 * Stays null until choose() runs with a selection.
	 */
	private T result;

	private AuswahlDialog(EVAClientInterface evaClient, String title, String infoText, List<T> entries, BiPredicate<T, String> filter,
			String initialFilter, ListCellRenderer<Object> renderer, Function<T, String> preview) {
		// The owner is always the main frame; the parent passed to auswaehlen only affects
		// placement.
		dialog = new JDialog(evaClient.getMainFrame(), title, true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		if (evaClient.getIconImages() != null) {
			dialog.setIconImages(evaClient.getIconImages());
		}
		JTextField filterField = new JTextField(initialFilter == null ? "" : initialFilter, 25);
		// Rebuilds the model from entries using the trimmed search text, keeps the previous
		// selection if it still passes and otherwise selects the first row, so Enter can pick at
		// once. With no match the list stays empty and choose() does nothing.
		Runnable refill = () -> {
			T selected = list.getSelectedValue();
			listModel.clear();
			entries.stream().filter(e -> filter.test(e, filterField.getText().trim())).forEach(listModel::addElement);
			list.setSelectedValue(selected, true);
			if (list.isSelectionEmpty() && !listModel.isEmpty()) {
				list.setSelectedIndex(0);
			}
		};
		// All three document events refill, so typing, deleting and attribute changes all
		// re-filter.
		filterField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				refill.run();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				refill.run();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				refill.run();
			}
		});
		// Enter in the search field chooses the highlighted row without moving focus to the list.
		filterField.addActionListener(e -> choose());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(renderer != null ? renderer : new CommonListCellRenderer());
		list.setVisibleRowCount(15);
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					choose();
				}
			}
		});
		// The list gets its own Enter binding because Enter typed in the list does not reach the
		// search field's action listener.
		list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "auswahl");
		list.getActionMap().put("auswahl", new javax.swing.AbstractAction() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				choose();
			}
		});
		// Escape only disposes; result stays null.
		dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		JPanel filterPanel = new JPanel(new BorderLayout(5, 5));
		filterPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JLabel filterLabel = new JLabel("Suche:");
		filterLabel.setDisplayedMnemonic(KeyEvent.VK_S);
		filterLabel.setLabelFor(filterField);
		filterPanel.add(filterLabel, BorderLayout.WEST);
		filterPanel.add(filterField, BorderLayout.CENTER);
		JComponent center = new JScrollPane(list);
		// With a preview function the list and a read-only wrapping text area share a vertical
		// split; the area shows the preview of the current selection and is emptied when nothing
		// is selected.
		if (preview != null) {
			JTextArea previewArea = new JTextArea(6, 40);
			previewArea.setEditable(false);
			previewArea.setLineWrap(true);
			previewArea.setWrapStyleWord(true);
			list.addListSelectionListener(e -> previewArea.setText(list.getSelectedValue() == null ? "" : preview.apply(list.getSelectedValue())));
			center = new JSplitPane(JSplitPane.VERTICAL_SPLIT, center, new JScrollPane(previewArea));
		}
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(filterPanel, BorderLayout.NORTH);
		centerPanel.add(center, BorderLayout.CENTER);

		JButton okButton = new JButton("OK", Icons.getSmallImageIcon("actions", "dialog-ok"));
		okButton.setMnemonic(KeyEvent.VK_O);
		okButton.addActionListener(e -> choose());
		JButton cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
		cancelButton.setMnemonic(KeyEvent.VK_A);
		cancelButton.addActionListener(e -> dialog.dispose());
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		dialog.getContentPane().add(new BannerPanel(title, infoText == null ? "" : infoText), BorderLayout.NORTH);
		dialog.getContentPane().add(centerPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// The first fill runs after all listeners exist, so the initial selection also fills the
		// preview.
		refill.run();
	}

	/**
	 * Ignored when nothing is selected, so OK, Enter or a double click on an empty list leaves the
	 * dialog open.
	 */
	private void choose() {
		if (list.getSelectedValue() != null) {
			result = list.getSelectedValue();
			dialog.dispose();
		}
	}

	/**
	 * Zeigt die Einträge, die zum Suchtext passen, und liefert den gewählten oder null bei Abbruch.
	 */
	static <T> T auswaehlen(EVAClientInterface evaClient, Component parent, Point location, String title, String infoText, List<T> entries,
			T preselected, BiPredicate<T, String> filter, String initialFilter, ListCellRenderer<Object> renderer, Function<T, String> preview) {
		AuswahlDialog<T> auswahl = new AuswahlDialog<>(evaClient, title, infoText, entries, filter, initialFilter, renderer, preview);
		// Applied after the constructor's refill, so it overrides the default first-row selection;
		// matching uses equals against the filtered model.
		if (preselected != null) {
			auswahl.list.setSelectedValue(preselected, true);
		}
		// Packed before placement because placeDialog clamps the position using the dialog's size.
		auswahl.dialog.pack();
		BasisDialog.placeDialog(auswahl.dialog, parent, location, evaClient);
		// The dialog is modal, so this call blocks until it is disposed, and result is read
		// afterwards.
		auswahl.dialog.setVisible(true);
		return auswahl.result;
	}
}
