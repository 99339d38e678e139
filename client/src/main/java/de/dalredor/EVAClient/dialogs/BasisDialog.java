package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.BannerPanel;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Gemeinsamer Rahmen der einfachen EVA-Dialoge: Kopfzeile mit Titel, Untertitel und Symbol je nach
 * Typ (0 Information, 1 Warnung, 2 Fehler, 3 Frage), Meldungstext und eine Zeile Schaltflächen. Jede
 * Schaltfläche legt ihre Antwort ab und schließt den modalen Dialog; Escape und das Schließen des
 * Fensters liefern die Abbruch-Antwort.
 */
abstract class BasisDialog extends JDialog {

	protected final EVAClientInterface evaClient;
	protected final BannerPanel bannerPanel = new BannerPanel();
	protected final JLabel messageLabel = new JLabel();
	protected final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	/** der Inhalt unter der Kopfzeile, wie ihn {@link #createContentPanel()} geliefert hat */
	protected final JComponent contentPanel;
	protected String answer;
	private final String cancelAnswer;

	protected BasisDialog(EVAClientInterface evaClient, String cancelAnswer) {
		super(evaClient == null ? null : evaClient.getMainFrame());
		this.evaClient = evaClient;
		this.cancelAnswer = cancelAnswer;
		setModal(true);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		if (evaClient != null && evaClient.getIconImages() != null) {
			setIconImages(evaClient.getIconImages());
		}
		messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(bannerPanel, BorderLayout.NORTH);
		contentPanel = createContentPanel();
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "abbrechen");
		rootPane.getActionMap().put("abbrechen", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close(BasisDialog.this.cancelAnswer);
			}
		});
	}

	/**
	 * Der Inhalt unter der Kopfzeile: ein Panel mit BorderLayout, der Meldungstext in der Mitte.
	 */
	public JComponent createContentPanel() {
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(messageLabel, BorderLayout.CENTER);
		return contentPanel;
	}

	/** Schaltfläche, die den Dialog mit der Antwort <code>buttonAnswer</code> schließt */
	protected JButton addButton(String text, int mnemonic, String buttonAnswer) {
		JButton button = new JButton(new AbstractAction(text) {
			@Override
			public void actionPerformed(ActionEvent e) {
				close(buttonAnswer);
			}
		});
		button.setMnemonic(mnemonic);
		buttonPanel.add(button);
		return button;
	}

	/** setzt die Eingabekomponente unter den Meldungstext (ersetzt eine vorige) */
	protected void setInputComponent(JComponent component) {
		BorderLayout layout = (BorderLayout) contentPanel.getLayout();
		if (layout.getLayoutComponent(BorderLayout.SOUTH) != null) {
			contentPanel.remove(layout.getLayoutComponent(BorderLayout.SOUTH));
		}
		contentPanel.add(component, BorderLayout.SOUTH);
	}

	protected void close(String closeAnswer) {
		answer = closeAnswer;
		setVisible(false);
	}

	/** Zeigt den Dialog modal an und liefert die Antwort der gewählten Schaltfläche. */
	protected String zeigeDialog(Component parent, Point location, int type, String title, String subTitle, String message) {
		answer = cancelAnswer;
		setTitle(title == null ? "" : title);
		bannerPanel.setTitle(subTitle == null || subTitle.isEmpty() ? title : subTitle);
		bannerPanel.setSubtitle(subTitle == null || subTitle.isEmpty() ? "" : title);
		bannerPanel.setTitleIcon(getTypeIcon(type));
		messageLabel.setText(message == null ? "" : message);
		pack();
		placeDialog(this, parent, location, evaClient);
		setVisible(true);
		return answer;
	}

	static ImageIcon getTypeIcon(int type) {
		return Icons.getLargeImageIcon("status", type == 2 ? "script-error" : type == 1 ? "dialog-warning" : type == 3 ? "dialog-question" : "dialog-information");
	}

	/** relativ zu parent, sonst an location (auf den Bildschirm gerückt), sonst über dem Hauptfenster */
	static void placeDialog(JDialog dialog, Component parent, Point location, EVAClientInterface evaClient) {
		if (parent != null) {
			dialog.setLocationRelativeTo(parent);
		} else if (location != null) {
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			dialog.setLocation(Math.max(0, Math.min(location.x, screen.width - dialog.getWidth())),
					Math.max(0, Math.min(location.y, screen.height - dialog.getHeight())));
		} else {
			dialog.setLocationRelativeTo(evaClient == null ? null : evaClient.getMainFrame());
		}
	}
}
