/*
 * Shows a modal help dialog with the recall module's usage text in a scrollable HTML label under a
 * "Hilfe" header. The constructor builds and displays the dialog itself: initComponents ends with
 * setVisible(true) on a modal dialog, so creating a RecallInfoPanel does not return until the
 * dialog is closed. Escape and F9 run one shared action that resets the sidebar's InfoButton text
 * colour to white and disposes the dialog, while the window's close button disposes it without
 * that reset. The dialog's size scales with Recall.skalierung, and its window icons and position
 * come from Recall.evaClient.
 */
package de.dalredor.EVAClient.module.recall.panels;

import de.dalredor.EVAClient.module.recall.Recall;
import de.dalredor.EVAClient.module.recall.util.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class RecallInfoPanel extends JDialog {

	private JLabel allegemeinLabel;
	private JLabel InfoLabel;

	private JPanel mainPanel;
	private JPanel mergePanel;
	private JPanel labelPanel;

	private JScrollPane scroll;

	public RecallInfoPanel() {
		setBackground(new java.awt.Color(176, 224, 230));

		// On a JDialog, setLayout and add are forwarded to the content pane, so mainPanel fills
		// its centre.
		setLayout(new BorderLayout());
		setTitle("Recall-Information");
		initComponents();
	}

	private void initComponents() {
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(Color.WHITE);

		mergePanel = new JPanel(new BorderLayout());
		mergePanel.setBackground(Color.WHITE);

		// The header's background colour is painted only because of setOpaque(true), since a
		// JLabel is transparent by default. The white text depends on that background to be
		// readable.
		InfoLabel = new JLabel("Hilfe");
		InfoLabel.setForeground(Color.WHITE);
		InfoLabel.setFont(Constants.FONT_14);
		InfoLabel.setIcon(Constants.INFO_ICON);
		InfoLabel.setOpaque(true);
		InfoLabel.setBackground(Constants.EBACKGROUND2);

		// The black FONT_13 set by createLabel is the base styling. The label's text is then
		// replaced by the HTML below, whose span styles recolour the headings.
		allegemeinLabel = createLabel("Allgemeine Information:");

		// JLabel renders text that starts with "<html>" as HTML. HTML collapses spaces and ignores
		// line breaks in the source, so line breaks come from <br> and indentation from &nbsp;.
		allegemeinLabel
				.setText("<html><b><span style=\"color:#20B2AA\">&nbsp;  Allgemeine Information </b><br>&nbsp;&nbsp; Recall ist ein Modul, um Erinnerungen an bevorstehende Untersuchungen mittels <br>&nbsp;&nbsp; SMS oder Email an Patienten zu senden. Auf der Startseite werden die fälligen <br> &nbsp;&nbsp; Einträge aller Patienten in Diagrammen dargestellt. Außerdem werden alle heutigen <br>&nbsp;&nbsp; Termine in einer Tabelle angezeigt. Klickt man auf die Uhrzeit eines Eintrags <br>&nbsp;&nbsp; in der Tabelle, wird man automatisch zu den Recall Einträgen des zugehörigen<br>&nbsp;&nbsp; Patienten weitergeleitet.<br>&nbsp;&nbsp; <br>&nbsp;&nbsp; Das Recall System enthält folgende Funktionen:<br>&nbsp;&nbsp; <br>&nbsp; <b><span style=\"color:#20B2AA\"> 1. Alle Patienten</b><br>&nbsp;&nbsp; Diese Funktion gibt einen Überblick über alle Patienten, die am Recall-System<br>&nbsp;&nbsp; teilnehmen und deren Erinnerungseinträge. Hier können Einträge durchsucht <br>&nbsp;&nbsp; oder nach Datum und /oder Recallart gefiltert werden. Mit der rechten Maustaste<br>&nbsp;&nbsp; können Einträge bearbeitet oder gelöscht und ausgewählte Patienten kontaktiert<br>&nbsp;&nbsp; werden. Die ausgewählten Patienten können ebenfalls über den Button <B>Kontaktieren</B><br>&nbsp;&nbsp; kontaktiert werden. In dem Kontakt Fenster können Sie dann zwischen Telefon-, <br>&nbsp;&nbsp; SMS- und E-Mail Kontakt auswählen. Für die Einträge in der Tabelle können Termine <br>&nbsp;&nbsp; im Terminkalender vergeben werden oder bereits erstellte Termine bearbeitet werden.<br>&nbsp;&nbsp; Die angezeigte Tabelle kann über die  entsprechenden Buttons gedruckt oder<br>&nbsp;&nbsp; als CSV bzw. XLS exportiert werden. <br>&nbsp;&nbsp; <br>  <b><span style=\"color:#20B2AA\">&nbsp; 2. Ausgewählter Patient</b><br>&nbsp;&nbsp;  Mit dieser Funktion können Sie sich die Recall - Einträge eines ausgewählten<br> &nbsp;&nbsp; Patienten anzeigen lassen oder neue Einträge erstellen. Sollte kein Patient<br>&nbsp;&nbsp; ausgewählt sein, werden Sie dazu aufgefordert einen Patienten zu suchen und<br> &nbsp;&nbsp; auszuwählen. Außerdem können hier auch Einträge bearbeitet und gelöscht <br>&nbsp;&nbsp; werden . Mit dem Button Patientwechsel kann der ausgewählte Patient  <br>&nbsp;&nbsp; gewechselt werden.<br>&nbsp;&nbsp; <br> <b><span style=\"color:#20B2AA\">&nbsp; 3. Einverständniserklärung</b><br>&nbsp;&nbsp; Mit dem Button kann überprüft werden, ob der Patient eine Einverständniserklärung<br>&nbsp;&nbsp; unterzeichnet hat. <br>&nbsp;&nbsp; <br> <b><span style=\"color:#20B2AA\">&nbsp; 4. Einstellungen</b><br>&nbsp;&nbsp; In den Einstellungen können Sie Ihre Standard - Anmeldung für Ihren E-Mail<br>&nbsp;&nbsp; oder WebSMS Account eingeben. Außerdem können Voreinstellungen für die <br>&nbsp;&nbsp; Gesamtübersicht vorgenommen werden und Recallarten verwaltet werden. <br>&nbsp;&nbsp; Außerdem kann hier angezeigt werden, wieviele SMS für den aktuellen  <br>&nbsp;&nbsp; Monat noch verfügbar sind.<br>&nbsp;&nbsp; <br><b><span style=\"color:#20B2AA\">&nbsp; 5. Farbe des Icons im Patientenkopf</b><br>&nbsp;&nbsp; <b><span style=\"color:#969696\">&nbsp;Grau </b>: Bei dem ausgewählten Patienten sind keine Recall Einträge angelegt.<br>&nbsp;&nbsp; <b><span style=\"color:#FE2B09\">&nbsp;Rot </b>: Es gibt bei dem ausgewählten Patienten überfällige Einträge.<br>&nbsp;&nbsp; <b><span style=\"color:#ffbf00\">&nbsp;Orange </b>: Es gibt einen Eintrag , der im aktuellen Quartal fällig ist.<br>&nbsp;&nbsp; <b><span style=\"color:#00d200\">&nbsp;Grün </b>: Es gibt einen Eintrag, der im nächsten Quartal fällig ist.<br>&nbsp;&nbsp; <b><span style=\"color:#f9f900\">&nbsp;Gelb </b>: Es wurde für einen Eintrag bereits ein Termin vereinbart. <br>&nbsp;&nbsp; <br><b><span style=\"color:#FE2B09\">&nbsp;   Tastaturkürzel in der Tabelle:</b><br>&nbsp;&nbsp; In der ausgewählten Zeile <br>&nbsp;&nbsp; STRG+K&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;    -   &nbsp;&nbsp;  Kontaktieren <br>&nbsp;&nbsp; STRG+L&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;    -   &nbsp;&nbsp;  Eintrag löschen <br>&nbsp;&nbsp; STRG+B&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;    -   &nbsp;&nbsp;  Eintrag bearbeiten <br>&nbsp;&nbsp; STRG+V&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;    -   &nbsp;&nbsp;  Termin vergeben <br>&nbsp;&nbsp; STRG+M&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;    -   &nbsp;&nbsp;  Termin bearbeiten <br>&nbsp;&nbsp; Leertaste&nbsp;&nbsp;&nbsp;&nbsp; -   &nbsp;&nbsp;        Eintrag auswählen <br>&nbsp;&nbsp; F6&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;       -  &nbsp;&nbsp;  Kontextmenü öffnen <br>&nbsp;&nbsp; <br><b><span style=\"color:#FE2B09\">&nbsp;   Hinweis:</b><br>&nbsp;&nbsp; Um Termin Erinnerungen über SMS zu versenden, benötigen Sie einen WebSMS <br>&nbsp;&nbsp; Account. Schauen Sie bitte auf unserer Homepage <b><span style=\"color:#FE2B09\">&nbsp;www.vendor.example</b>  oder setzen   <br>&nbsp;&nbsp; Sie sich mit unserem Vertrieb<b><span style=\"color:#FE2B09\">&nbsp;(01234 - 56 78 900)</b> in Verbindung,  um hierfür   <br>&nbsp;&nbsp; ein Angebot zu erhalten und einen Account einzurichten.<br>&nbsp;&nbsp; <br>&nbsp;&nbsp; <br>    </html>)");

		labelPanel = new JPanel(new BorderLayout());
		labelPanel.add(InfoLabel, BorderLayout.PAGE_START);
		labelPanel.setForeground(Constants.EBACKGROUND2);

		mergePanel.add(allegemeinLabel);

		// Wrapping mergePanel in a scroll pane lets the long help text scroll inside the fixed
		// preferred size set below. The viewport is painted white to match the panels.
		scroll = new JScrollPane(mergePanel);
		scroll.setViewportView(mergePanel);
		scroll.getViewport().setBackground(Color.WHITE);

		mainPanel.add(labelPanel, BorderLayout.PAGE_START);
		mainPanel.add(scroll, BorderLayout.CENTER);
		// The base size of 550 by 450 is multiplied by Recall.skalierung and truncated to int. For
		// example, a factor of 1.25 gives 687 by 562.
		mainPanel.setPreferredSize(new Dimension((int) (550 * Recall.skalierung),
				(int) (450 * Recall.skalierung)));

		add(mainPanel, BorderLayout.CENTER);

		// Window icons are copied only when the client supplies some; otherwise the default icons
		// stay.
		if (Recall.evaClient.getIconImages() != null) {
			setIconImages(Recall.evaClient.getIconImages());
		}
		// The bindings go on the root pane's WHEN_IN_FOCUSED_WINDOW map, so the keys work
		// whichever component inside the dialog has focus.
		JRootPane root = getRootPane();
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
		// The action name ESCAPE links the input map to this action, and the F9 binding below
		// reuses the same name.
		root.getActionMap().put("ESCAPE", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Resets the sidebar info button's foreground before disposing.
				// RecallSidebar.InfoButton is static and must be set when the key is pressed.
				RecallSidebar.InfoButton.setForeground(Color.WHITE);
				RecallInfoPanel.this.dispose();
				
			}
		});
		// F9 closes the dialog as well
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "ESCAPE");

		// Order matters here. Modality must be set before setVisible to take effect, and pack
		// sizes the dialog from mainPanel's preferred size. setLocationRelativeTo centres the
		// dialog only after that final size is known. setVisible comes last because on a modal
		// dialog it does not return until the dialog closes.
		setModal(true);
		pack();
		setResizable(true);
		setLocationRelativeTo(Recall.evaClient.getMainFrame());
		// Closing from the title bar disposes the dialog but does not run the ESCAPE action, so
		// the sidebar button colour is left unchanged on that path.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	/**
	 * Builds a plain label with black FONT_13 text.
	 */
	private JLabel createLabel(String name) {
		JLabel label = new JLabel(name);
		label.setForeground(Color.BLACK);
		label.setFont(Constants.FONT_13);
		return label;
	}

}
