/*
 * Shows one attached document as a label with its file name and size, and offers ways to open or
 * save its bytes. Opening happens on a double left click or through a context menu, each only when
 * KIM.mainPanel allows opening documents. The data is written to a temporary file and passed to a
 * PDF viewer, the desktop application or a ShowURLDialog, chosen by operating system and file
 * extension. The menu also offers Save As and, for documents with a signed timestamp, signature
 * verification. Hovering swaps the background colour.
 */
package de.dalredor.EVAClient.module.kim.ui;

import de.dalredor.EVAClient.dialogs.SysinfoDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAClient.helpers.ShowURLDialog;
import de.dalredor.EVAClient.module.kim.KIM;
import de.dalredor.EVAClient.module.kim.data.AbstractBean;
import de.dalredor.EVAClient.module.kim.data.fields.Colors;
import de.dalredor.EVAClient.module.kim.data.misc.PluginUtilities;
import de.dalredor.EVAClient.module.kim.secure.SignUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Hiermit werden die Dokumente dargestellt, welche den Nachrichten anhaengen bzw. ihnen zugeordnet sind.
 *
 */
public class DocumentLabel extends JLabel implements MouseListener {
	/**
	 * Shared by all labels: a 10 pixel orange bar on the left plus padding of 6 pixels left and
	 * right and 2 above and below.
	 */
	private final static Border border = BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 10, 0, 0, Colors.metronicLightOrange),
			BorderFactory.createEmptyBorder(2, 6, 2, 6));
	
	/**
	 * Supplies the file name, bytes and icon, and the referring message bean used for window
	 * titles.
	 */
	private final AbstractBean.Document document;
	
	public DocumentLabel(AbstractBean.Document document) {
		super();

		this.document = document;
		
		initComponents();
		addMouseListener(this);
	}
	
	private void initComponents() {
		setBorder(border);
		setIcon(document.getSystemIcon());
		setForeground(Color.DARK_GRAY);
		setOpaque(true);
		setBackground(Colors.nimbusSimpleStriping);
		// The size shown is the length of the document's data array.
		setText(document.getFileName() + " (" + SysinfoDialog.longBytesToString(document.getData().length) + ")");
	}
	
	private JPopupMenu createPopupMenu() {
		final JPopupMenu pmenu = new JPopupMenu();
		pmenu.add("Aktionen für dieses Dokument");
		// The first entry serves as a disabled heading.
		pmenu.getComponent(0).setEnabled(false);
		pmenu.addSeparator();
		
		// Dokument-Aktionen hinzufügen
		if(System.getProperty("os.name").toLowerCase().contains("linux") && document.getFileName().toLowerCase().endsWith(".pdf")) {
			pmenu.add(new JMenuItem(new AbstractActions.AbstractOpenAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						EVAClientHelper.showPDFFile(EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData()), document.getReferringBean().getSenderString(false), KIM.logger);
					} catch(IOException ioe) {
						KIM.logger.log(Level.WARNING, "Die Datei kann nicht geöffnet werden: " + ioe.getLocalizedMessage());
					}	
				}	
			}));
		} else if(document.getFileName().toLowerCase().matches(".+\\.(xml|idx|auf|ldt)$")) {
			pmenu.add(new JMenuItem(new AbstractActions.AbstractOpenAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						File tempFile = EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData());
						// Shift opens the file in the desktop editor when editing is supported;
						// otherwise it is shown in a ShowURLDialog.
						if(KIM.editIsSupported && (e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
							KIM.desktop.edit(tempFile);
						} else {
							new ShowURLDialog(KIM.mainPanel, KIM.logger, document.getReferringBean().getSubject() + " - " + document.getFileName(), tempFile.toURI().toURL(), KIM.uci + " - " + KIM.pluginName, KIM.evaClient.getIconImages());
						}
					} catch(IOException ioe) {
						KIM.logger.log(Level.WARNING, "Die Datei kann nicht geöffnet werden: " + ioe.getLocalizedMessage());
					}
				}	
			}));
		} else if(KIM.desktop != null && KIM.openIsSupported && document.getFileName().toLowerCase().matches(".+\\.(pdf|jp[e]?g|gif|jp2|png|bmp|tif[f]?|doc[x]?|rtf|htm[l]?|mht[m]?|txt|xml|zip)$")) {
			pmenu.add(new JMenuItem(new AbstractActions.AbstractOpenAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						// Here a PDF on a non-Linux system still goes to showPDFFile, while a
						// double click on it uses the desktop application.
						if(document.getFileName().toLowerCase().endsWith(".pdf")) {
							EVAClientHelper.showPDFFile(EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData()), document.getReferringBean().getSenderString(false), KIM.logger);
						} else {
							KIM.desktop.open(EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData()));
						}
					} catch(IOException ioe) {
						KIM.logger.log(Level.WARNING, "Die Datei kann nicht geöffnet werden: " + ioe.getLocalizedMessage());
					}
				}
			}));
		}
		// Save As is offered for every file type.
		pmenu.add(new JMenuItem(new AbstractActions.AbstractSaveAsAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser(System.getProperty("user.home"));
				fc.setSelectedFile(new File(document.getFileName()));
				int option = fc.showSaveDialog(KIM.mainPanel);
				// 0 is JFileChooser.APPROVE_OPTION, so cancelling writes nothing.
				if(0 == option) {
					// Writing runs on the client's executor instead of the event thread, and
					// failures are only logged.
					KIM.evaClient.getSwExecutorService().execute(new Runnable() {
						@Override
						public void run() {
							try {
								PluginUtilities.replaceFileData(fc.getSelectedFile().getAbsolutePath(), document.getData(), false);
							} catch (IOException ioe) {
								KIM.logger.log(Level.WARNING, "Die Datei konnte nicht gespeichert werden: " + ioe.getLocalizedMessage());
							}
						}
					});
				}
			}
		}));
		// Verification is offered only for a positive signed timestamp.
		if(SignUtilities.getSignedTimestamp(document) > 0) {
			pmenu.addSeparator();
			pmenu.add(new JMenuItem(new VerifySignatureAction(document)));
		}
		
		return pmenu;
	}

	// Aktionsbereich für Dokumente
	@Override
	public void mouseClicked(MouseEvent e) {
		// Needs exactly two left clicks. The branch order differs from the menu: an .xml file goes
		// to desktop.open when opening is supported and reaches the viewer branch only otherwise.
		if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && KIM.mainPanel.isDocumentOpenAllowed()) {
			try {
				if(System.getProperty("os.name").toLowerCase().contains("linux") && document.getFileName().toLowerCase().endsWith(".pdf")) {
					EVAClientHelper.showPDFFile(EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData()), document.getReferringBean().getSenderString(false), KIM.logger);
				} else if(KIM.openIsSupported && document.getFileName().toLowerCase().matches(".+\\.(pdf|jp[e]?g|gif|jp2|png|bmp|tif[f]?|doc[x]?|rtf|htm[l]?|mht[m]?|txt|xml|zip)$")) {
					KIM.desktop.open(EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData()));
				} else if(document.getFileName().toLowerCase().matches(".+\\.(xml|idx|auf|ldt)$")) {
					File tempFile = EVAClientHelper.createTemporaryFile(document.getFileName(), document.getData());
					if(KIM.editIsSupported && e.isShiftDown()) {
						KIM.desktop.edit(tempFile);
					} else {
						new ShowURLDialog(KIM.mainPanel, KIM.logger, document.getReferringBean().getSubject() + " - " + document.getFileName(), tempFile.toURI().toURL(), KIM.uci + " - " + KIM.pluginName, KIM.evaClient.getIconImages());
					}
				}
			} catch(IOException ioe) {
				KIM.logger.log(Level.WARNING, "Die Datei kann nicht geöffnet werden: " + ioe.getLocalizedMessage());
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent ev) {
		// The popup trigger is checked on both press and release because platforms differ in which
		// event carries it; each time a fresh menu is built.
		if(ev.isPopupTrigger() && KIM.mainPanel.isDocumentOpenAllowed()) {
			createPopupMenu().show(this, ev.getX(), ev.getY());
		}
	}

	@Override
	public void mouseReleased(MouseEvent ev) {
		if(ev.isPopupTrigger() && KIM.mainPanel.isDocumentOpenAllowed()) {
			createPopupMenu().show(this, ev.getX(), ev.getY());
		}
	}

	/**
	 * Designanpassung fuer die Elemente beim Hinueberfahren mit der Mouse.
	 */
	@Override
	public void mouseEntered(MouseEvent ev) {
		// Hover colour; mouseExited restores the striping colour set in initComponents.
		setBackground(Colors.nimbusRolloverRow);
	}

	@Override
	public void mouseExited(MouseEvent ev) {
		setBackground(Colors.nimbusSimpleStriping);
	}
}
