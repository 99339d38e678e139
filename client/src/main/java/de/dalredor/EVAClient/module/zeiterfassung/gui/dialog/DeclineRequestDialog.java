package de.dalredor.EVAClient.module.zeiterfassung.gui.dialog;

import com.jidesoft.dialog.BannerPanel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.JnaDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * A confirmation dialog as extension from the JnaDialog with an additional
 * text field for the reason of a declined request.
 */
public class DeclineRequestDialog extends JnaDialog {

	/**
	 * Instance of this class. Volatile to avoid thread synchronisation issues.
	 */
	private static volatile DeclineRequestDialog instance = null;

	private JTextField reasonTextField;
	private EVAClientInterface evaClient;

	private String reason;

	/**
	 * Creates the dialog; the J and N shortcuts are removed so they can be typed
	 * into the reason field.
	 */
	public DeclineRequestDialog(EVAClientInterface evaClient) {

		super(evaClient);
		this.evaClient = evaClient;

		// reasonTextField is only assigned in createContentPanel, so this line relies on
		// super(evaClient) having built the content panel already. The field must keep having no
		// initializer: Java runs field initializers after super(), and one would overwrite the
		// field with null.
		reasonTextField.setText("");
		reason = "";

		// These are unmodified J and N keystrokes bound for the whole window, so without removing
		// them, typing those letters in the reason field would trigger the bindings.
		this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.remove(KeyStroke.getKeyStroke(KeyEvent.VK_J, 0));
		this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.remove(KeyStroke.getKeyStroke(KeyEvent.VK_N, 0));

	}


	@Override
	public String showDialog(Component parent, Point location, String title, String subTitle, String message, String defaultValue, boolean showCancelButton,
							 String confirmationText) {

		String answer = super.showDialog(parent, location, title, subTitle, message, defaultValue, showCancelButton, confirmationText);
		// The reason is only taken over for answer "2". Any other answer leaves getReason at its
		// previous value.
		if (answer.equals("2")) {
			reason = reasonTextField.getText();
		}
		return answer;
	}


	@Override
	public JComponent createContentPanel() {

		// This assumes the superclass builds its content as a BorderLayout JPanel. The cast and
		// the SOUTH constraint depend on that.
		JPanel contentPanel = (JPanel) super.createContentPanel();

		JPanel bottomPanel = new JPanel(new MigLayout("nogrid,fillx"));
		JLabel reasonLabel = new JLabel("Begründung: ");
		reasonLabel.setFont(new BannerPanel().getTitleFont().deriveFont(Font.PLAIN));

		bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 20));
		bottomPanel.setOpaque(true);
		bottomPanel.setBackground(new Color(245,245,245));

		reasonTextField = new JTextField();
		reasonTextField.setFont(new BannerPanel().getTitleFont().deriveFont(Font.PLAIN));

		bottomPanel.add(reasonLabel);
		bottomPanel.add(reasonTextField, "growx");

		contentPanel.add(bottomPanel, BorderLayout.SOUTH);


		return contentPanel;
	}

	/**
	 * @return the reason
	 */
	public String getReason() {
		return reason;
	}

}
