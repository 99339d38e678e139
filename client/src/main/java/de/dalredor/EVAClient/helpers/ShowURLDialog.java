/*
 * Builds and shows a modeless window that loads a URL into a read-only editor pane, so
 * constructing the object is enough and nothing else needs to be called. Activated links open in
 * the desktop browser. A null URL and any load failure are logged and shown as plain text inside
 * the pane.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Window;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;

/**
 * Zeigt den Inhalt einer URL (HTML oder Text) in einem eigenen, nicht modalen Fenster an; Links
 * öffnen sich im Browser.
 */
public class ShowURLDialog extends JDialog {

	public ShowURLDialog(Component parent, Logger logger, String title, URL url, String progName, List<? extends Image> iconImages) {
		// The owner is the parent itself if it is a window, otherwise the window that contains it;
		// a null parent gives the dialog no owner.
		super(parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
		// Without a title, the last path segment of the URL names the window, so "/docs/help.html"
		// gives "help.html". A program name is appended as " - name".
		setTitle((title == null || title.isEmpty() ? (url == null ? "" : url.getFile().substring(url.getFile().lastIndexOf('/') + 1)) : title)
				+ (progName == null || progName.isEmpty() ? "" : " - " + progName));
		if (iconImages != null) {
			setIconImages(iconImages);
		}
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JEditorPane editorPane = new JEditorPane();
		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
				try {
					Desktop.getDesktop().browse(e.getURL().toURI());
				} catch (IOException | java.net.URISyntaxException | UnsupportedOperationException ex) {
					logger.log(Level.WARNING, "Link kann nicht geöffnet werden: " + e.getURL(), ex);
				}
			}
		});
		try {
			if (url == null) {
				// A null URL is sent through the same catch branch as a load failure, so the
				// window still opens and shows an error text.
				throw new IOException("keine Adresse");
			}
			// getFile includes any query string, so "a.html?x=1" does not match and is set to
			// text/plain like any name not ending in .htm or .html.
			if (!url.getFile().toLowerCase().matches(".*\\.html?$")) {
				editorPane.setContentType("text/plain");
			}
			editorPane.setPage(url);
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Inhalt von " + url + " kann nicht angezeigt werden", ex);
			editorPane.setContentType("text/plain");
			editorPane.setText("Der Inhalt kann nicht angezeigt werden: " + ex.getMessage());
		}
		getContentPane().add(new JScrollPane(editorPane));
		setSize(Icons.getScaledSizeInt(800), Icons.getScaledSizeInt(600));
		setLocationRelativeTo(parent);
		// The dialog is modeless, so setVisible returns at once and the constructor does not wait
		// for the user.
		setVisible(true);
	}
}
