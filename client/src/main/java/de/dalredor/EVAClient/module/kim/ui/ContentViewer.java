package de.dalredor.EVAClient.module.kim.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Der Document Viewer zeigt den Inhalt einer Nachricht in einem (JDK-)EditorPane an.
 */
public class ContentViewer extends JPanel {
	
	/**
	 * Never null: set in initComponents and only replaced, never cleared, by setHeader.
	 */
	private JPanel header;
	private JEditorPane viewer;
	/**
	 * Placeholder text; its classes t1, lspace, info and emp match the style rules in
	 * initComponents.
	 */
	private static final String message = "<html><p class=\"t1\">Klicken Sie auf eine Nachricht, um sie hier anzuzeigen</p><div class=\"lspace\"></div><p class=\"info\">Mit dieser leeren Nachricht bieten wir zusätzlichen Schutz und bewahren <span class=\"emp\">Ihre Privatsphäre</span>.</p></html>";

	/**
	 * Erzeugt einen neuen ContentViewer.
	 */
	public ContentViewer() {
		initComponents();
	}
	
	/**
	 * Setzt den Viewer auf den Ursprungzustand zurück.
	 */
	public void resetView() {
		setHeader(null);
		setContent(null);
	}

	/**
	 * Swaps the panel in the NORTH slot; null shows an empty HeaderPanel. validate() lays out the
	 * new child at once.
	 */
	public void setHeader(JPanel headerPanel) {
		// Den alten Header löschen
		remove(header);

		if(headerPanel == null) {
			headerPanel = new HeaderPanel(null, null); // Header ohne Inhalt anzeigen
		}
	
		header = headerPanel;
		add(header, BorderLayout.NORTH);
		validate();
	}
	
	/**
	 * Zeigt den übergebenen Inhalt im Document Viewer an, oder setzt ihn bei null auf die Standardansicht zurück.
	 *
	 * @param content
	 */
	public void setContent(String content) {
		// null is replaced by the placeholder in the overridden setText below.
		viewer.setText(content);
	}

	/**
	 * Initialisiert die Formular-Komponenten für den Document Viewer.
	 */
	private void initComponents() {
		header = new HeaderPanel(null, null);
		viewer = new JEditorPane() {
			@Override
			public void setText(String t) {
				// Keine Nachricht? Ansicht auf Standard-Hinweis setzen.
				if(t == null) {
					t = message;
				}

				super.setText(t);
				// Back to the top so a new message is not shown at the previous scroll position.
				setCaretPosition(0); // Nach oben scrollen
			}
		};
		viewer.setEditable(false); // Inhalt nicht veränderbar machen

		// Inhalt des Document Viewers in ausgewählten Schriftstil anzeigen
		HTMLEditorKit ekit = new HTMLEditorKit();
		// getStyleSheet returns the style sheet shared by all HTMLEditorKit instances, so these
		// rules apply to other HTML views in the application too.
		StyleSheet styles = ekit.getStyleSheet();
		styles.addRule("p.t1 {font-size: 1.14em; color: #3f3f3f; text-align: center;}");
		styles.addRule("p.d1 {font-size: 1.14em; color: #3f3f3f;}");
		styles.addRule("div.lspace {margin-top: 9px; font-size: 1px; background-color: #f2f2f2;}");
		styles.addRule("p.info {font-size: 1.05em; text-align: center;}");
		styles.addRule("div.dmsg {margin-top: 12px; margin-right: 21px;}");
		styles.addRule("span.emp {color: #d24726;}");
		styles.addRule("pre {font-family: Courier,monospace;font-size: 1.03em;}");
		viewer.setEditorKit(ekit);
		viewer.setBorder(BorderFactory.createEmptyBorder(18, 36, 21, 36));
		// The document is created by the kit after setEditorKit, so text is parsed as HTML with
		// the rules above.
		viewer.setDocument(ekit.createDefaultDocument()); // Reset document
		viewer.setText(null); // Erstmal Standard-Hinweis anzeigen

		// ScrollPane um den EditorPane hinzufügen
		JScrollPane scrollPane = new JScrollPane(viewer);
		scrollPane.setBorder(null); // Keinen erneuten Border anzeigen

		// Layout des Document Viewers
		setLayout(new BorderLayout());
		add(header, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}
}
