/*
 * Shows a modal dialog that sorts the given icons into one tab per German context and lets the
 * user pick one by double-click or OK. Each tab holds a wrapping list. A shared one-element array
 * remembers which list changed its selection last, and OK reads from that list. Because the dialog
 * is modal, enableDialog blocks in setVisible until the dialog is disposed and then returns
 * whatever result holds.
 */
package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Auswahl eines Symbols: je Kontext ein Reiter mit den Symbolen als Raster.
 */
public class IconSelectDialog {

	private final EVAClientInterface evaClient;
	private final List<IconResource> iconResourceList;
	private IconResource result;

	public IconSelectDialog(EVAClientInterface evaClient, List<IconResource> iconResourceList) {
		this.evaClient = evaClient;
		this.iconResourceList = iconResourceList;
	}

	/**
	 * @return das gewählte Symbol oder null bei Abbruch
	 */
	public IconResource enableDialog(Component parent, IconResource current) throws IOException {
		// Reset so that a second call on the same instance does not return the previous choice
		// after a cancel.
		result = null;
		JDialog dialog = new JDialog(evaClient.getMainFrame(), "Symbol auswählen", true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		if (evaClient.getIconImages() != null) {
			dialog.setIconImages(evaClient.getIconImages());
		}
		// LinkedHashMap keeps the tabs in the order in which each context first appears in the
		// list.
		Map<String, DefaultListModel<IconResource>> kontexte = new LinkedHashMap<>();
		for (IconResource resource : iconResourceList) {
			kontexte.computeIfAbsent(resource.getGermanContext(), k -> new DefaultListModel<>()).addElement(resource);
		}
		JTabbedPane tabbedPane = new JTabbedPane();
		DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// An empty string is passed as the value so no text is drawn; only the icon and
				// its tooltip show.
				super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
				setIcon(((IconResource) value).getIconImage());
				setToolTipText(((IconResource) value).getTooltipText());
				setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
				return this;
			}
		};
		// An array is used because the listeners below need a mutable holder that lambdas can
		// capture.
		JList<?>[] selected = new JList<?>[1];
		for (Map.Entry<String, DefaultListModel<IconResource>> kontext : kontexte.entrySet()) {
			JList<IconResource> list = new JList<>(kontext.getValue());
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			// With HORIZONTAL_WRAP, -1 lets the list use as many rows as the visible width
			// requires.
			list.setVisibleRowCount(-1);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setCellRenderer(renderer);
			list.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
						result = list.getSelectedValue();
						dialog.dispose();
					}
				}
			});
			// Any selection change, in whichever tab, makes that list the one OK reads, even while
			// another tab is showing.
			list.addListSelectionListener(e -> selected[0] = list);
			// Preselects the current icon, matched through IconResource.equals, and the check
			// below brings its tab to the front.
			if (current != null && kontext.getValue().contains(current)) {
				list.setSelectedValue(current, true);
				selected[0] = list;
			}
			tabbedPane.addTab(kontext.getKey(), new JScrollPane(list));
			if (selected[0] == list) {
				tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
			}
		}
		JButton okButton = new JButton("OK", Icons.getSmallImageIcon("actions", "dialog-ok"));
		okButton.setMnemonic(KeyEvent.VK_O);
		okButton.addActionListener(e -> {
			// OK without a selection leaves the dialog open.
			if (selected[0] != null && selected[0].getSelectedValue() != null) {
				result = (IconResource) selected[0].getSelectedValue();
				dialog.dispose();
			}
		});
		JButton cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
		cancelButton.setMnemonic(KeyEvent.VK_A);
		cancelButton.addActionListener(e -> dialog.dispose());
		// Escape, Abbrechen and the window close button all dispose without setting result, so the
		// method returns null.
		dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Enter triggers OK through the default button.
		dialog.getRootPane().setDefaultButton(okButton);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		dialog.getContentPane().add(tabbedPane, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		dialog.setSize(Icons.getScaledSizeInt(560), Icons.getScaledSizeInt(420));
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		return result;
	}
}
