/*
 * Dialog showing preview text in a scrollable text area with one cancel button. BriefHelper
 * creates it once, then hides it, calls setPreview with line-number-keyed text and shows it again;
 * setPreview sorts the lines and joins them with newlines. Construction builds the panels,
 * installs a two-step cyclic focus order, and adds root-pane key bindings for Enter, Shift+Enter,
 * the arrow keys, F5 and Escape. The window close button, Escape and the cancel button all go
 * through exit, which closes the client's active plugin and disposes the dialog.
 */
package de.dalredor.EVAClient.eastside.briefe;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import util.Misc;

public class BriefPreviewDialog extends JDialog {
	
	enum ActionEnum {
		SAVE, CANCEL }
	
	private final EVAClient evaClient;
	
	private static final Image icon = Icons.getImageIcon("16", "medical", "Letter").getImage();

	/**
	 * Filled by setArrowKeyListeners with the text area and the cancel button, in that order; the
	 * key actions copy it and add cancelButton again before searching for the focus owner.
	 */
	private final LinkedList<JComponent> inputJComponents = new LinkedList<>();

	private JPanel container;

	private JPanel northPanel;
	
	private JScrollPane mainPanel;
	
	private JPanel southPanel;
	
	private Dimension prefSize;

	private JButton cancelButton;

	private JTextArea tVorschau;

	/**
	 * Initial text, taken from the part of the constructor's parameters before the first '_';
	 * stays null when parameters is null or empty.
	 */
	String vorschauText;
	
	/**
	 * Leaves the dialog hidden. initComponents creates the text area and button that setFocusOrder
	 * and the key bindings refer to, and pack must run before the minimum size is taken from the
	 * packed size. The dialog is made modal both by the super call and by setModal(true), so a
	 * caller wanting it non-modal must call setModal(false) afterwards.
	 */
	public BriefPreviewDialog(final EVAClient evaClient,
			final EVAConnector connector, String parameters) {
		super(evaClient.getMainFrame(), true);
		this.evaClient = evaClient;
		if (parameters != null && !parameters.isEmpty()) {
			// e.g. "Hello_x" gives the initial text "Hello"; BriefHelper passes "", so nothing is
			// set here.
			String[] parameterArray = parameters.split("_");
			vorschauText = parameterArray[0];
		}
		setTitle("Briefvorschau");
		List<Image> imageList = evaClient.getIconImages();
		if (imageList != null) {
			setIconImages(imageList);
		}
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		initComponents();
		// Replaces the client's icon list with this single image.
		setIconImage(icon);
		
		pack();
		setFocusOrder();
		
		setLocationRelativeTo(evaClient.getMainFrame());
		setModal(true);
		setResizable(true);
		// The packed size becomes the floor: the window can grow but can't shrink below its
		// initial size.
		setMinimumSize(new Dimension(getWidth(), getHeight()));
		


		Misc.unifyComponentSize(new JComponent[] { cancelButton });
		
		Misc.setMoveDefaultButton(this, cancelButton);
		tVorschau.requestFocusInWindow();
		// setText(null) just clears the area, so a null vorschauText is harmless.
		tVorschau.setText(vorschauText);
		setVisible(false);
	}

	/**
	 * Both calls leave an empty area, which setPreview relies on before filling it.
	 */
	void removePreview() {
		tVorschau.removeAll();
		tVorschau.setText("");
	}

	/**
	 * Writes the values in ascending key order, one per line: {2="b", 1="a"} gives "a\nb". The
	 * first value is set and later ones are appended after a newline, so there is no trailing
	 * newline; an empty map leaves the area empty.
	 */
	public void setPreview(Map<Integer, String> mapPreview) {
		SortedSet<Integer> keys = new TreeSet<>(mapPreview.keySet());
		removePreview();
		boolean first = true;
		for (Integer key : keys) {
			String value = mapPreview.get(key);
			if(first){
				tVorschau.setText(value);
				first = false;
			} else {
				tVorschau.append("\n");
				tVorschau.append(value);
			}
		}		
	}

	private void exit() {		
		evaClient.closeActivePlugin();
		this.dispose();
	}

	/**
	 * Installs a focus cycle over only the text area and the cancel button; moving forward past
	 * the last wraps to the first, and moving back from the first wraps to the last.
	 */
	private void setFocusOrder() {
		final ArrayList<JComponent> componentsList = new ArrayList<>(14);
		componentsList.add(tVorschau);
		componentsList.add(cancelButton);

		this.setFocusTraversalPolicy(new FocusTraversalPolicy() {
			@Override
			public Component getFirstComponent(Container focusCycleRoot) {
				return componentsList.get(0);
			}

			@Override
			public Component getLastComponent(Container focusCycleRoot) {
				return componentsList.get(componentsList.size() - 1);
			}

			@Override
			public Component getComponentAfter(Container focusCycleRoot,
					Component component) {
				// Walks forward from the current index with wrap-around: from cancelButton (index
				// 1), (1+0+1)%2=0 gives the text area. An unlisted component has index -1 and
				// starts at 0. Disabled or unfocusable entries are skipped, and if none qualifies
				// focus stays put.
				int componentIndex = componentsList.indexOf(component);
				for (int i = 0; i < componentsList.size(); i++) {
					Component listComponent = componentsList
							.get((componentIndex + i + 1)
									% componentsList.size());
					if (listComponent.isEnabled() && listComponent.isFocusable()) {
						return listComponent;
					}
				}
				return component;
			}

			@Override
			public Component getComponentBefore(Container focusCycleRoot,
					Component component) {
				int componentIndex = componentsList.indexOf(component);
				for (int i = 0; i < componentsList.size(); i++) {
					// Adding the size keeps the remainder non-negative when stepping back from
					// index 0: (2+0-0-1)%2=1 gives the cancel button.
					Component listComponent = componentsList
							.get((componentsList.size() + componentIndex - i -
									1)
									% componentsList.size());
					if (listComponent.isEnabled() && listComponent.isFocusable()) {
						return listComponent;
					}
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

	private void initComponents() {
		container = new JPanel(new BorderLayout());
		northPanel = new JPanel();
		final BoxLayout boxLayout = new BoxLayout(northPanel, BoxLayout.X_AXIS);
		northPanel.setLayout(boxLayout);
		southPanel = new JPanel(new FlowLayout());
		
		// The product is truncated after multiplying: 1.5 gives width 600, 2.0 gives 800. The
		// height follows the terminal panel.
		prefSize = new Dimension((int)(400*evaClient.getFontSizeFactor()), evaClient
				.getTerminalPanel().getPreferredSize().height);
		container.setPreferredSize(prefSize);
		
		// buildSouthPanel must follow buildMainPanel, because its setArrowKeyListeners call
		// registers tVorschau, which has to exist by then.
		buildNorthPanel();
		buildMainPanel();
		buildSouthPanel();

		container.add(northPanel, BorderLayout.NORTH);
		container.add(mainPanel, BorderLayout.CENTER);
		container.add(southPanel, BorderLayout.SOUTH);

		// Two nested 5-pixel empty borders add 10 pixels of padding on each side.
		final javax.swing.border.Border border = BorderFactory
				.createCompoundBorder(
						BorderFactory.createEmptyBorder(5, 5, 5, 5),
						BorderFactory.createEmptyBorder(5, 5, 5, 5));
		container.setBorder(border);

		add(container);
		final KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager
				.getCurrentKeyboardFocusManager();
		final String enterPushed = "EnterPushed";
		// Root-pane bindings in WHEN_IN_FOCUSED_WINDOW fire only when the focused component's own
		// bindings don't take the key first, so keys the text area handles itself, such as Enter,
		// stay with it.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(KeyStroke
						.getKeyStroke(KeyEvent.VK_ENTER, 0),
								enterPushed);
		getRootPane().getActionMap().put(enterPushed, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Focus moves only when a listed component owns it, and combo boxes keep Enter for
				// themselves; invokeLater performs the move after the current key event has been
				// handled.
				LinkedList<JComponent> focusableComponents = new LinkedList<>(
						inputJComponents);
				focusableComponents.add(cancelButton);
				for (JComponent component : focusableComponents) {
					if (component.isFocusOwner()) {
						if (!(component instanceof JComboBox)) {
							SwingUtilities
									.invokeLater(
											keyboardFocusManager::focusNextComponent);
						}
						break;
					}
				}
			}
		});
		final String shiftEnterPushed = "ShiftEnterPushed";
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(KeyStroke
						.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK),
								shiftEnterPushed);
		getRootPane().getActionMap().put(shiftEnterPushed,
				new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Shift+Enter moves focus back whichever component owns it, with no list
						// check.
						SwingUtilities
								.invokeLater(
										keyboardFocusManager::focusPreviousComponent);
					}
				});
		final String arrowDownPushed = "ArrowDownPushed";
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(KeyStroke
						.getKeyStroke(KeyEvent.VK_DOWN, 0),
								arrowDownPushed);
		// Down arrow behaves like Enter; the up-arrow binding below is its backward counterpart.
		getRootPane().getActionMap().put(arrowDownPushed, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LinkedList<JComponent> focusableComponents = new LinkedList<>(
						inputJComponents);
				focusableComponents.add(cancelButton);
				for (JComponent component : focusableComponents) {
					if (component.isFocusOwner()) {
						if (!(component instanceof JComboBox)) {
							SwingUtilities
									.invokeLater(
											keyboardFocusManager::focusNextComponent);
						}
						break;
					}
				}
			}
		});
		final String arrowUpPushed = "ArrowUpPushed";
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(KeyStroke
						.getKeyStroke(KeyEvent.VK_UP, 0),
								arrowUpPushed);
		getRootPane().getActionMap().put(arrowUpPushed, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LinkedList<JComponent> focusableComponents = new LinkedList<>(
						inputJComponents);
				focusableComponents.add(cancelButton);
				for (JComponent component : focusableComponents) {
					if (component.isFocusOwner()) {
						if (!(component instanceof JComboBox)) {
							SwingUtilities
									.invokeLater(
											keyboardFocusManager::focusPreviousComponent);
						}
						break;
					}
				}
			}
		});
		final String f5Pushed = "F5Pushed";
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(KeyStroke
						.getKeyStroke(KeyEvent.VK_F5, 0),
								f5Pushed);
		// F5 empties the focused component only when it is a JTextField, so it acts only on text
		// fields placed in inputJComponents.
		getRootPane().getActionMap().put(f5Pushed, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LinkedList<JComponent> focusableComponents = new LinkedList<>(
						inputJComponents);
				focusableComponents.add(cancelButton);
				for (JComponent component : focusableComponents) {
					if (component.isFocusOwner()) {
						if (component instanceof JTextField) {
							((JTextField)component).setText("");
						}
						break;
					}
				}
			}
		});
	}

	/**
	 * Registers both components with Misc.addArrowKeyListener, records them in inputJComponents in
	 * focus order, and requests focus for the first, the text area.
	 */
	private void setArrowKeyListeners() {
		final int anzahl = 2;
		final JComponent[] components = new JComponent[anzahl];
		components[0] = tVorschau;
		components[1] = cancelButton;
		Misc.addArrowKeyListener(components);
		for (int i = 0; i < anzahl; i++) {
			inputJComponents.add(components[i]);
		}
	
		inputJComponents.getFirst().requestFocusInWindow();
	}

	private void buildNorthPanel() {
	}

	/**
	 * Binds Escape to exit both while any component in the window has focus and while the root
	 * pane itself has it.
	 */
	private void buildSouthPanel() {
		cancelButton = new JButton(new CancelAction());
		southPanel.add(cancelButton);
		final String key = "CLOSE";
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(KeyStroke
						.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
								key);
		getRootPane().getInputMap(JComponent.WHEN_FOCUSED).
				put(KeyStroke
						.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
								key);
		getRootPane().getActionMap().put(key, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		setArrowKeyListeners();
	}

	private void buildMainPanel() {
		// Rows and columns only shape the preferred size; as the BorderLayout centre, the scroll
		// pane is stretched to whatever space the container's fixed preferred size leaves,
		// whatever preferred size is set below.
		tVorschau = new JTextArea(50, 50);
		tVorschau.setEnabled(true);
		tVorschau.addFocusListener(new FocusListener() {			
			@Override
			public void focusLost(FocusEvent e) {
				if(!e.isTemporary()){
				}
			}
			
			@Override
			public void focusGained(FocusEvent e) {
			}
		});
		mainPanel = new JScrollPane(tVorschau);
		Icons.setComponentSizeVariant(mainPanel.getHorizontalScrollBar());
		Icons.setComponentSizeVariant(mainPanel.getVerticalScrollBar());
		mainPanel.setPreferredSize(new Dimension(1000, mainPanel.getFontMetrics(mainPanel.getFont()).getHeight()+10));
	}

	
	/**
	 * Cancel button action with the label Abbrechen, mnemonic C and the same icon at small and
	 * large size; activating it calls exit.
	 */
	private class CancelAction extends AbstractAction {
		private final ImageIcon icon = Icons.getSmallImageIcon("actions",
				"dialog-cancel");

		public CancelAction() {
			putValue(NAME, "Abbrechen");
			this.setEnabled(true);
			this.putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			this.putValue(SHORT_DESCRIPTION, "");
			this.putValue(SMALL_ICON, icon);
			this.putValue(Action.LARGE_ICON_KEY, icon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			exit();
		}
	}

}
