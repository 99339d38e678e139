/*
 * Shows a modal warning about sending patient data by unencrypted mail and records whether the
 * user confirmed it. The constructor builds the layout and then calls setVisible(true), which
 * blocks until the dialog is disposed, so a caller reads getResult() right after construction.
 * Only the confirm paths (the OK button or the plain V key) run apply(), which sets the flag
 * before disposing; any other way of closing leaves it false.
 */
package gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import util.MailIcons;
import util.Misc;

public class PrivacyWarningDialog extends JDialog
{	
	// ------------------------------------------------
	// Eigenschaften
	// ------------------------------------------------

	private final JLabel lbText = new JLabel();
	private final JPanel plButtons = new JPanel();
	private final JButton btOk = new JButton("Verstanden", MailIcons.getSmallImageIcon("actions", "dialog-ok-apply"));
	private final JButton btCancel = new JButton("Abbrechen", MailIcons.getSmallImageIcon("actions", "dialog-cancel"));

	/**
	 * False until apply() runs; no other code sets it, so a cancelled or closed dialog reports
	 * false.
	 */
	private boolean result;
	
	// ------------------------------------------------
	// Konstruktor
	// ------------------------------------------------
	
	public PrivacyWarningDialog(Window parent)
	{
		// DEFAULT_MODALITY_TYPE blocks input to the application's other windows while the warning
		// is open.
		super(parent, "Datenschutzwarnung", DEFAULT_MODALITY_TYPE);
		
		setIconImage(MailIcons.getSmallImageIcon("status", "dialog-warning").getImage());
		setResizable(false);
		// Closing through the title bar disposes without apply(), so it counts as a refusal.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		initComponents();
		
		setLocationRelativeTo(parent);
		// Must stay last: on a modal dialog this call does not return until dispose(), so code
		// placed after it would run only once the user has answered.
		setVisible(true);
	}
	
	// ------------------------------------------------
	// Komponenten initialisieren/anordnen
	// ------------------------------------------------
	
	@SuppressWarnings("serial")
	private void initComponents()
	{
		// Text
		lbText.setText("<html>Das Versenden von Patientendaten per unverschlüsselter E-Mail ist nur dann<br>"
				+ "gestattet, wenn Sie eine entsprechende <b>Patientenerlaubnis</b> vorliegen haben.<br><br>"
				+ "Sollten Sie <b>keine Patientenerlaubnis</b> vorliegen haben und die Patientendaten<br>"
				+ "dennoch per E-Mail versenden, verletzen Sie ein Privatgeheimnis der Patientin bzw.<br>"
				+ "des Patienten (siehe <b>\u00A7203 StGB</b>). Dieser Verstoß kann mit <font color='red'><b>bis zu zwei Jahren Haft</b></font><br>"
				+ "oder <font color='red'><b>Geldstrafe</b></font> bestraft werden sowie <font color='red'><b>berufsrechtliche Konsequenzen</b></font> zur Folge<br>"
				+ "haben.<br><br>"
				+ "Bitte prüfen Sie also nochmals die Patientenerlaubnis der Patientin / des Patienten<br>"
				+ "und fahren Sie nur dann fort, wenn sie:<ul><li>vorhanden ist,</li><li>eine entsprechende Klausel enthält und</li><li>noch gültig ist.</li></ul></html>");
		
		// Mindesthöhe der Buttons = JTextField Höhe
		Dimension minButtonDimension = new Dimension(0, new JTextField().getPreferredSize().height);
		// The zero width sets no lower bound on width; only the height, taken from a default text
		// field, raises the minimum.
		btOk.setMinimumSize(minButtonDimension);
		btCancel.setMinimumSize(minButtonDimension);
		
		// Panel mit Buttons
		plButtons.setLayout(new BoxLayout(plButtons, BoxLayout.LINE_AXIS));
		plButtons.add(btOk);
		plButtons.add(Box.createHorizontalStrut(5));
		plButtons.add(btCancel);
		
		setLayout(new GridBagLayout());
		add(lbText, Misc.createGBC(0, 0, -1, new Insets(8, 8, 22, 8)));
		// Row 1, below the label; with the LINE_END anchor the button panel sits at the right
		// edge.
		GridBagConstraints gbc = createGBC(1, new Insets(0, 0, 8, 8));
		gbc.anchor = GridBagConstraints.LINE_END;
		add(plButtons, gbc);
		
		pack();
		
		// Größe der Buttons angleichen	
		JComponent[] components = new JComponent[]{btOk, btCancel};
		Misc.unifyComponentSize(btOk, btCancel);
		Misc.addArrowKeyListener(components);
		Misc.setMoveDefaultButton(this, btOk, components);
		Misc.addEscapeKeyListener(this, false);
		
		// Action/InputMap einrichten
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, 0), "understand");
		// Both bindings use plain keys without modifiers and work anywhere in the window: V
		// confirms like OK, C closes like cancel.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_C, 0), "cancel");
		
		rootPane.getActionMap().put("understand", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				PrivacyWarningDialog.this.apply();
			}
		});
		
		rootPane.getActionMap().put("cancel", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Disposing without apply() leaves result false, which the caller treats as a
				// refusal.
				PrivacyWarningDialog.this.dispose();
			}
		});
		
		// Event-Listener
		btOk.addActionListener(e -> apply());
		btCancel.addActionListener(e -> dispose());
					
		// Tastatur-Shortcuts
		btOk.setMnemonic('v');
		// The cancel mnemonic is a, while its plain-key binding above is C.
		btCancel.setMnemonic('a');
		
		// Focus starts on cancel, so a key press that activates the focused button does not
		// confirm by accident.
		btCancel.requestFocusInWindow();
	}
	
	/**
	 * Einheitliche GridBagConstraints erzeugen
	 * @param gridY gridy
	 * @param insets Insets
	 * @return GridBagConstraints
	 */
	private GridBagConstraints createGBC(int gridY, Insets insets)
	{
		// Only gridy and insets are set; the other fields keep their defaults, with zero weights
		// and no fill, so the panel keeps its preferred size.
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridy = gridY;
		gbc.insets = insets;

		return gbc;
	}
	
	// ------------------------------------------------
	// Logik
	// ------------------------------------------------
	
	private void apply()
	{
		result = true;
		// dispose() ends the modal wait, and the constructor returns with result true.
		dispose();
	}
	
	// ------------------------------------------------
	// Result
	// ------------------------------------------------
	
	public boolean getResult()
	{
		return result;
	}
}
