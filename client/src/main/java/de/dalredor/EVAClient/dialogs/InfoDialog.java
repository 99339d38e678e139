package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.dialogs.thirdparty.ThirdPartyDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.ShowURLDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;

/**
 * Dialog with no public methods of its own; all of its work happens during construction, and the
 * instance is not needed afterwards.
 */
public class InfoDialog extends JDialog
{
	/**
	 * Receives a warning when a URI cannot be built or when the browser or mail client fails to
	 * start.
	 */
	private Logger logger;

	/**
	 * Konstruktor zur Erstellung des Dialogs
	 * 
	 * @param parent	Parent-Component des Dialogs
	 * @param logger	Logger, in den auftretende Fehler geloggt werden.
	 * @param progName	Name des Programms
	 * @param progVersion	Version des Programms
	 * @param buildDate	Build-Datum des Programms
	 * @param evaclient	Hauptanwendung
	 */
	public InfoDialog(Component parent, Logger logger, String progName, String progVersion, String buildDate, EVAClient evaclient)
	{
		// The initialized fields declared below already hold their values here, because instance
		// field initializers run before the constructor body even though they appear later in the
		// source.
		this.parentComponent = parent;
		this.logger = logger;
		this.progName = progName;
		this.progVersion = progVersion;
		this.buildDate = buildDate;
		this.evaclient = evaclient;

		// Must come after all assignments, because initComponents reads progName, evaclient,
		// logger and parentComponent at once and ends by showing the modal dialog.
		initComponents();
	}

	/**
	 * The fixed contact strings below are put into labels and link actions exactly as written.
	 */
	private String mailAdresse = "support@musterfirma.example";
	private String webAdresse = "www.musterfirma.example";
	private String salesAdresse = "vertrieb@musterfirma.example";
	private String progName;
	private String progVersion;
	private String copyRight = "\u00a9 2011 - 2026 Musterfirma AG";
	private String companyName = "Musterfirma AG";
	private String companyStrasse = "Musterstra\u00dfe 1";
	private String companyOrt = "12345 Musterstadt";
	/**
	 * The digit groups are separated by narrow no-break spaces, so the number does not wrap inside
	 * a label; dialing strips them again.
	 */
	private String hotlineTel = "01234\u202f56789\u202f20";
	private String technicsTel = "01234\u202f56789\u202f30";
	private String salesTel = "01234\u202f56789\u202f40";
	private String companyTel = "01234\u202f56789\u202f0";
	private String companyFax = "01234\u202f56789\u202f25";
	private String companyZeiten1 = "Montag bis Freitag";
	private String companyZeiten2 = "8:00\u202fUhr - 18:00\u202fUhr";

	/**
	 * Used only at the end, to center the packed dialog over it.
	 */
	private Component parentComponent;
	private String buildDate;
	private EVAClient evaclient;

	private void initComponents()
	{
		// Null when the platform offers no desktop integration; the link actions then stay
		// disabled, so their handlers do not run with a null desktop through the buttons.
		final Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;

		// Shared by the OK button, the Enter default button and the Escape key binding.
		Action exitAction = new AbstractActions.AbstractOkAction()
		{
			@Override
            public void actionPerformed(ActionEvent evt)
			{
				// Only hides the dialog, which ends the blocking modal setVisible(true) call at
				// the end of initComponents.
				setVisible(false);
			}
		};

		// With a font size factor above 1.7 the larger logo variant is chosen; at exactly 1.7 the
		// normal one is used.
		JLabel abaIconLabel = new JLabel(Icons.getImageIcon("", "", evaclient.getFontSizeFactor() > 1.7 ? "abasoftlogobig" : "abasoftlogo"));
		JLabel v2IconLabel = new JLabel(Icons.getImageIcon("", "", "evaclient"));
		JLabel gtmIconLabel = new JLabel(Icons.getImageIcon("", "", "abasoft_powered_by_gtm"));

		// Double quotes are removed only for this large title; the window title and the other
		// texts use progName unchanged.
		JLabel titleLabel = new JLabel(progName.replace("\"", ""));
		titleLabel.setFont(new java.awt.Font("SansSerif", Font.BOLD, 40));

		JLabel versionLabel = new JLabel("Version " + progVersion + " (Builddate: " + buildDate + ")");
		JLabel copyrightLabel = new JLabel(copyRight);

		JLabel thirdPartyLabel = new JLabel("<html>"+progName + " verwendet Bibliotheken und <br>Komponenten von Drittanbietern.</html>");

		final JXHyperlink wwwButton = new JXHyperlink();
		try
		{
			// The single-argument constructor parses the string as written, and a string without a
			// scheme yields a URI without one; a syntax error skips the action entirely.
			final URI uri = new URI(webAdresse);
			wwwButton.setAction(new AbstractAction()
			{
				{
					putValue(Action.NAME, webAdresse);
					putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
					putValue(Action.SHORT_DESCRIPTION, uri.toString());
					// Enabled only if a desktop exists and supports browsing.
					setEnabled(desktop != null && desktop.isSupported(Desktop.Action.BROWSE));
				}

				@Override
                public void actionPerformed(ActionEvent evt)
				{
					try
					{
						desktop.browse(uri);
						// Marks the link as visited only after browse returned without an
						// exception.
						wwwButton.setClicked(true);
					}
					catch(IOException e)
					{
						logger.warning(e.getMessage());
						JOptionPane.showMessageDialog(wwwButton, "Der Aufruf des Webbrowsers ist fehlgeschlagen.", "Fehlermeldung", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		}
		catch(URISyntaxException e)
		{
			// Fallback: shows the address as plain text, with no action, so clicking it does
			// nothing.
			wwwButton.setText(webAdresse);
			logger.warning(e.getMessage());
		}

		final JXHyperlink emsButton = new JXHyperlink();
		try
		{
			// The three-argument form of the URI constructor quotes illegal characters in the
			// address, so the result has the form mailto:address.
			final URI uri = new URI("mailto", mailAdresse, null);

			emsButton.setAction(new AbstractAction()
			{
				{
					putValue(Action.NAME, mailAdresse);
					putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
					putValue(Action.SHORT_DESCRIPTION, uri.toString());
					// Enabled only if a desktop exists and supports opening the mail client.
					setEnabled(desktop != null && desktop.isSupported(Desktop.Action.MAIL));
				}

				@Override
                public void actionPerformed(ActionEvent evt)
				{
					try
					{
						desktop.mail(uri);
						emsButton.setClicked(true);
					}
					catch(IOException e)
					{
						logger.warning(e.getMessage());
						JOptionPane.showMessageDialog(emsButton, "Der Aufruf des E-Mail-Programms ist fehlgeschlagen.", "Fehlermeldung", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

		}
		catch(URISyntaxException e)
		{
			// Same plain-text fallback as for the web link.
			emsButton.setText(mailAdresse);
			logger.warning(e.getMessage());
		}

		final JXHyperlink emvButton = new JXHyperlink();
		try
		{
			// Second mailto link, built the same way as the support address but with the Alt+V
			// mnemonic.
			final URI uri = new URI("mailto", salesAdresse, null);

			emvButton.setAction(new AbstractAction()
			{
				{
					putValue(Action.NAME, salesAdresse);
					putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
					putValue(Action.SHORT_DESCRIPTION, uri.toString());
					// Disable, falls Mail-Anwendung nicht regitstriert oder nicht unterstützt wird.
					setEnabled(desktop != null && desktop.isSupported(Desktop.Action.MAIL));
				}

				@Override
                public void actionPerformed(ActionEvent evt)
				{
					try
					{
						desktop.mail(uri);
						emvButton.setClicked(true);
					}
					catch(IOException e)
					{
						logger.warning(e.getMessage());
						JOptionPane.showMessageDialog(emvButton, "Der Aufruf des E-Mail-Programms ist fehlgeschlagen.", "Fehlermeldung", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

		}
		catch(URISyntaxException e)
		{
			emvButton.setText(salesAdresse);
			logger.warning(e.getMessage());
		}

		JLabel hotlineTelLabel = new JLabel(hotlineTel);
		JLabel technicsTelLabel = new JLabel(technicsTel);
		JLabel salesTelLabel = new JLabel(salesTel);
		JLabel companyTelLabel = new JLabel(companyTel);

		// If this is false, the four labels stay plain text and have no listener.
		if(evaclient.isTelephoneCallEnabled())
		{
			// Nummer soll anklickbar sein.
			
			// Telefonnummer für Hotline als Hyperlink formatieren
			hotlineTelLabel.setForeground(Color.blue);
			// HTML underlining together with the blue color and the hand cursor makes the label
			// look like a link; getText still returns the raw number at this point.
			hotlineTelLabel.setText("<html><body><u>" + hotlineTelLabel.getText() + "</u></body></html>");
			hotlineTelLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			// MouseListener hinzufügen um auf Maustaste zu reagieren
			hotlineTelLabel.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					// The raw field, not the HTML label text, is stripped of every non-digit, so
					// 01234 56789 20 with narrow spaces is dialed as 012345678920. The call fires
					// on mouse press, not on a full click.
					evaclient.dial(hotlineTel.replaceAll("\\D", ""), true);
				}
			});

			// Telefonnummer für Technik Hotline als Hyperlink formatieren
			technicsTelLabel.setForeground(Color.blue);
			technicsTelLabel.setText("<html><body><u>" + technicsTelLabel.getText() + "</u></body></html>");
			technicsTelLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			// MouseListener hinzufügen um auf Maustaste zu reagieren
			technicsTelLabel.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					// Same digit stripping as for the hotline, applied to the technical number.
					evaclient.dial(technicsTel.replaceAll("\\D", ""), true);
				}
			});

			// Telefonnummer für Vertrieb als Hyperlink formatieren
			salesTelLabel.setForeground(Color.blue);
			salesTelLabel.setText("<html><body><u>" + salesTelLabel.getText() + "</u></body></html>");
			salesTelLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			// MouseListener hinzufügen um auf Maustaste zu reagieren
			salesTelLabel.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					// Same digit stripping, applied to the sales number.
					evaclient.dial(salesTel.replaceAll("\\D", ""), true);
				}
			});	

			// Telefonnummer der Firma als Hyperlink formatieren
			companyTelLabel.setForeground(Color.blue);
			companyTelLabel.setText("<html><body><u>" + companyTelLabel.getText() + "</u></body></html>");
			companyTelLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			// MouseListener hinzufügen um auf Maustaste zu reagieren
			companyTelLabel.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					// Same digit stripping, applied to the main company number. The fax number has
					// no such link.
					evaclient.dial(companyTel.replaceAll("\\D", ""), true);
				}
			});
		}

		// Funktionsschaltflächen
		JButton okButton = new JButton(exitAction);

		JButton teamButton = new JButton("Mitwirkende");
		teamButton.setMnemonic(KeyEvent.VK_M);
		teamButton.setIcon(Icons.getSmallImageIcon("emotes", "face-angel"));
		// Passes this dialog as the parent, so the sub-dialog belongs to the information dialog
		// and not to the main window.
		teamButton.addActionListener((ActionEvent e) ->
		{
			new TeamDialog(this, progName, evaclient);
		});

		JButton historyButton = new JButton("Versionshinweise");
		historyButton.setMnemonic(KeyEvent.VK_H);
		historyButton.setIcon(Icons.getSmallImageIcon("actions", "view-history"));
		historyButton.addActionListener((ActionEvent e) ->
		{
			// The version notes are loaded from the resource path /history.txt through the Icons
			// helper.
			new ShowURLDialog(this, logger, "Versionshinweise", Icons.getURL("/history.txt"), progName, evaclient.getIconImages());
		});

		JButton sysButton = new JButton("Systeminformation");
		sysButton.setMnemonic(KeyEvent.VK_I);
		sysButton.setIcon(Icons.getSmallImageIcon("status", "dialog-information"));

		sysButton.addActionListener((ActionEvent e) ->
		{
			new SysinfoDialog(this, progName, evaclient);
		});

		JButton thirdPartyButton = new JButton("Weitere Informationen");
		thirdPartyButton.setMnemonic(KeyEvent.VK_R);

		thirdPartyButton.addActionListener((ActionEvent e) ->
		{
			new ThirdPartyDialog(this, progName, evaclient);
		});

		// Panel für allgemeine Infos 
		JPanel infoPanel = new JPanel(new MigLayout("", "[]10[]", ""));
		infoPanel.setBackground(Color.WHITE);
		infoPanel.add(v2IconLabel, "west");
		infoPanel.add(titleLabel, "span 2, wrap");
		infoPanel.add(versionLabel, "span 2, wrap");
		infoPanel.add(copyrightLabel, "span 2, wrap 10");
		infoPanel.add(historyButton, "wrap 10");

		// Trennlinie
		infoPanel.add(new JSeparator(), "growx, span 2, wrap 10");

		infoPanel.add(thirdPartyLabel, "span 2, wrap");
		infoPanel.add(thirdPartyButton);
		infoPanel.add(gtmIconLabel, "gapleft 10, wrap");

		// Panel für Kontaktdaten 
		JPanel kontaktPanel = new JPanel(new MigLayout("", "[]10[]", ""));
		kontaktPanel.setBackground(Color.WHITE);
		kontaktPanel.setBorder(BorderFactory.createTitledBorder("Kontakt"));
		kontaktPanel.add(new JLabel("Anschrift", Icons.getSmallImageIcon("apps", "office-address-book"), SwingConstants.LEFT));
		kontaktPanel.add(new JLabel(companyName + ", " + companyStrasse + ", " + companyOrt), "span 2, wrap 10");
		kontaktPanel.add(new JLabel("Internet", Icons.getSmallImageIcon("apps", "internet-web-browser"), SwingConstants.LEFT));
		kontaktPanel.add(wwwButton, "wrap 10");
		kontaktPanel.add(new JLabel("E-Mail", Icons.getSmallImageIcon("apps", "internet-mail"), SwingConstants.LEFT));
		kontaktPanel.add(emsButton, "");
		// The sales address shares the E-Mail row with the support address and is placed after a
		// paragraph gap.
		kontaktPanel.add(emvButton, "gap para, wrap 10");

		// Trennlinie
		kontaktPanel.add(new JSeparator(), "span 3, growx, wrap 10");

		kontaktPanel.add(new JLabel("EVA-Hotline", Icons.getSmallImageIcon("apps", "help-browser"), SwingConstants.LEFT));
		kontaktPanel.add(hotlineTelLabel);
		kontaktPanel.add(new JLabel(companyZeiten1 + " von " + companyZeiten2), "gap para, wrap 10");
		kontaktPanel.add(new JLabel("Technische Hotline  ", Icons.getSmallImageIcon("actions", "configure"), SwingConstants.LEFT));
		kontaktPanel.add(technicsTelLabel);
		kontaktPanel.add(new JLabel(companyZeiten1 + " von " + companyZeiten2), "gap para, wrap 10");
		kontaktPanel.add(new JLabel("Vertrieb", Icons.getSmallImageIcon("mimetypes", "package-x-generic"), SwingConstants.LEFT));
		kontaktPanel.add(salesTelLabel);
		kontaktPanel.add(new JLabel(companyZeiten1 + " von " + companyZeiten2), "gap para, wrap 10");
		kontaktPanel.add(new JLabel("Zentrale", Icons.getSmallImageIcon("actions", "go-home"), SwingConstants.LEFT));
		kontaktPanel.add(companyTelLabel);
		kontaktPanel.add(new JLabel(companyZeiten1 + " von " + companyZeiten2), "gap para, wrap 10");
		kontaktPanel.add(new JLabel("Fax", Icons.getSmallImageIcon("tapi", "fax"), SwingConstants.LEFT));
		kontaktPanel.add(new JLabel(companyFax));

		//Panel für Buttons
		JPanel buttonPanel = new JPanel(new MigLayout("nogrid, fillx"));
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.add(new JSeparator(), "span, growx, wrap, gapbottom 5");
		buttonPanel.add(okButton, "sg, gap push");
		buttonPanel.add(teamButton, "sg");
		buttonPanel.add(sysButton, "sg");

		setTitle(progName + " - Informationen");

		setIconImages(evaclient.getIconImages());
		// Only the window close button disposes the dialog; OK and Escape merely hide it.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Must be set before setVisible(true), otherwise the constructor would return at once
		// instead of waiting for the dialog to close.
		setModal(true);
		setLayout(new MigLayout());
		setResizable(false);
		getContentPane().setBackground(Color.WHITE);

		add(infoPanel, "north");
		add(new JSeparator(), "span, growx, wrap, gaptop 5, gapbottom 5");
		add(abaIconLabel, "center,wrap");
		add(kontaktPanel, "growx,wrap");
		add(buttonPanel, "south");

		rootPane.setBackground(Color.WHITE);
		// Enter triggers OK anywhere in the dialog.
		rootPane.setDefaultButton(okButton);
		rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Escape is bound at the root pane with WHEN_IN_FOCUSED_WINDOW, so it works whichever
		// child has the focus.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", exitAction);

		// Packing before positioning is needed, because centering over the parent uses the final
		// size.
		pack();

		setLocationRelativeTo(parentComponent);
		// The focus request is made before the dialog is shown, because the blocking setVisible
		// call would delay anything placed after it.
		okButton.requestFocusInWindow();
		setVisible(true); 	// Dialog anzeigen
	}
}
