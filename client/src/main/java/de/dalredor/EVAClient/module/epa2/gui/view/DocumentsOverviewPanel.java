/*
 * Shows a searchable table of ePA documents above a footer with the provider's home community ID
 * and the practice's access-authorization expiry. The constructor stacks three GridBag rows
 * (search field, table, footer), and every edit of the search text re-filters the table model.
 * Callers push documents and folders in through the add and remove methods, which keep the table
 * model and UUID-keyed maps in step. The footer labels read static values from Constants only when
 * their refresh methods are called, so those values must be set first.
 */
package de.dalredor.EVAClient.module.epa2.gui.view;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.EvaOkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.module.epa2.gui.EPAPanel;
import de.dalredor.EVAClient.module.epa2.gui.component.documentsTable.EPADocumentsTable;
import de.dalredor.EVAClient.module.epa2.gui.component.documentsTable.EPADocumentsTableModel;
import de.dalredor.EVAClient.module.epa2.gui.component.documentsTable.EPADocumentsTablePopupMenu;
import de.dalredor.EVAClient.module.epa2.gui.dialog.AdhocDialog;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.Folder;
import de.dalredor.EVAClient.module.epa2.util.Constants;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.swingx.prompt.PromptSupport;

public class DocumentsOverviewPanel extends JPanel implements ViewPanel {

	private final EVAClientInterface evaClient;
	private final EPAPanel epaPanel;

	/**
	 * Documents keyed by entry UUID, kept alongside the table model; a second document with the
	 * same UUID replaces the first.
	 */
	private final HashMap<String, EPA2Document> epaDocuments = new HashMap<>();
	/**
	 * Folders are held only here, not in the table, keyed by entry UUID, so duplicates collapse to
	 * the last one added.
	 */
	private final HashMap<String, Folder> folders = new HashMap<>();
	private final JLabel lbSearchIcon = new JLabel(
			Icons.getSmallImageIcon("actions", "document-preview"));
	private final JTextField tfSearch = new JTextField();
	private final EPADocumentsTableModel tbmEPADocuments = new EPADocumentsTableModel();
	private final EPADocumentsTable tbEPADocuments;
	private final JScrollPane scrEPADocumentsTable;
	
	private final JPanel plFooter = new JPanel();
	private final JLabel lbHomeCommunityID = new JLabel();
	private final JLabel lbAuthorizationExpirationDate = new JLabel();
	/**
	 * Starts hidden and only appears once an expiry date has been shown.
	 */
	private final JLabel lbRefreshAuthorizationExpirationDate = new JLabel("⟲");

	public DocumentsOverviewPanel(EVAClientInterface evaClient, EPAPanel epaPanel) {
		this.evaClient = evaClient;
		this.epaPanel = epaPanel;

		this.tbEPADocuments = new EPADocumentsTable(evaClient,tbmEPADocuments);
		this.scrEPADocumentsTable = new JScrollPane(this.tbEPADocuments);

		// Gaps scale with the font size factor and are truncated by the int cast, e.g. a factor of
		// 1.25 gives smallerGap 2 (from 2.5) and largeGap 27 (from 27.5).
		int smallerGap = (int) (2 * evaClient.getFontSizeFactor());
		int smallGap = (int) (5 * evaClient.getFontSizeFactor());
		int mediumGap = (int) (8 * evaClient.getFontSizeFactor());
		int largeGap = (int) (22 * evaClient.getFontSizeFactor());

		setLayout(new GridBagLayout());

		GridBagConstraints gbc;
		
		gbc = Misc.createGBC(0, 0, 1, new Insets(largeGap, 0, mediumGap, smallerGap));
		gbc.anchor = GridBagConstraints.CENTER;
		add(lbSearchIcon, gbc);
		
		add(tfSearch, Misc.createGBC(1, 0, -1, new Insets(largeGap, 0, mediumGap, 0)));
		
		gbc = Misc.createGBC(0, 1, -2);
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		add(scrEPADocumentsTable, gbc);
		
		plFooter.setLayout(new GridBagLayout());
		plFooter.add(lbAuthorizationExpirationDate, Misc.createGBC(0, 0, 1, new Insets(0, smallerGap, 0, smallGap)));
		// The negative top inset pulls the enlarged refresh symbol up to line up with the smaller
		// date text.
		plFooter.add(lbRefreshAuthorizationExpirationDate, Misc.createGBC(1, 0, 1, new Insets(-mediumGap, 0, smallerGap, 0)));
		// An empty panel in the stretching cell pushes the home community ID to the right edge.
		plFooter.add(new JPanel(), Misc.createGBC(2, 0, -1));
		plFooter.add(lbHomeCommunityID, Misc.createGBC(3, 0, 1));
		add(plFooter, Misc.createGBC(0, 2, -2, new Insets(0, 0, 0, smallerGap)));


		PromptSupport.setPrompt("Suchbegriff eingeben", tfSearch);
		this.lbHomeCommunityID.setForeground(Color.GRAY);
		this.lbAuthorizationExpirationDate.setForeground(Color.GRAY);
		this.lbRefreshAuthorizationExpirationDate.setForeground(Color.GRAY);
		// Keeps the label's font name but makes it bold and six points larger.
		this.lbRefreshAuthorizationExpirationDate.setFont(new Font(this.lbRefreshAuthorizationExpirationDate.getFont().getFontName(), Font.BOLD, this.lbRefreshAuthorizationExpirationDate.getFont().getSize() + 6));
		this.lbRefreshAuthorizationExpirationDate.setVisible(false);
		this.lbRefreshAuthorizationExpirationDate.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				AdhocDialog adHocDialog = new AdhocDialog(evaClient, epaPanel);
				// The expiry text is redrawn only when the dialog reports success, so a cancelled
				// renewal leaves the old date in place.
				if (adHocDialog.isSuccess()) {
					refreshAuthorizationExpirationLabel();
				}
			}
		});
		this.lbRefreshAuthorizationExpirationDate.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		// All three document events re-filter with the whole current text, so typing, deleting and
		// attribute changes give the same result.
		tfSearch.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				tbmEPADocuments.filterByText(tfSearch.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				tbmEPADocuments.filterByText(tfSearch.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				tbmEPADocuments.filterByText(tfSearch.getText());
			}
		});

		tbEPADocuments.setComponentPopupMenu(new EPADocumentsTablePopupMenu(evaClient, tbEPADocuments, tbmEPADocuments));

		lbSearchIcon.setToolTipText("<html>Alle Dokumenteninformationen nach dem eingegebenen Begriff durchsuchen<br>(einschließlich nicht sichtbarer Dokumenteninformationen)</html>");
		tfSearch.setToolTipText(lbSearchIcon.getToolTipText());
		lbAuthorizationExpirationDate.setToolTipText("Zugriffberechtigung der Praxis auf die Dokumente in der ePA");
		lbRefreshAuthorizationExpirationDate.setToolTipText("Zugriffsberechtigung erneuern");
		lbHomeCommunityID.setToolTipText("ePA-Aktenanbieter " + (Constants.PATIENT_IS_FEMALE ? "der Patientin" : "des Patienten"));
	}
	
	/**
	 * The parameter shadows the field, which is why the map is reached through this.
	 */
	public void addEPADocuments(List<EPA2Document> epaDocuments) {
		tbmEPADocuments.addEPADocuments(epaDocuments);
		epaDocuments.forEach(document -> this.epaDocuments.put(document.getEntryUUID(), document));
	}

	public void removeEPADocuments(List<EPA2Document> epaDocuments) {
		tbmEPADocuments.removeEPADocuments(epaDocuments);
		epaDocuments.forEach(document -> this.epaDocuments.remove(document.getEntryUUID()));
	}

	public void removeAllEPADocuments() {
		tbmEPADocuments.removeAllEPADocuments();
		epaDocuments.clear();
	}

	public void addFolders(List<Folder> folders) {
		// Unlike documents, folders are never added to the table model.
		folders.forEach(folder -> this.folders.put(folder.getEntryUUID(), folder));
	}

	public void removeFolders(List<Folder> folders) {
		folders.forEach(folder -> this.folders.remove(folder.getEntryUUID()));
	}

	public void removeAllFolders() {
		folders.clear();
	}

	/**
	 * Returns a new list each call, in HashMap order, so its order is not stable and changes to it
	 * do not touch the map.
	 */
	public ArrayList<Folder> getFolders() {
		return folders.values().stream().collect(Collectors.toCollection(ArrayList::new));
	}

	public void refreshHomeCommunityID() {
		// With no ID set, the label keeps whatever text it had before.
		if (Constants.HOME_COMMUNITY_ID != null) {
			this.lbHomeCommunityID.setText("<html>HomeCommunity-ID: <b>"
					+ Constants.HOME_COMMUNITY_ID + "</b></html>");
		}
	}

	public void refreshAuthorizationExpirationLabel() {
		if (Constants.AUTHORIZATION_EXPIRATION_DATE != null) {
			// One is added so that the expiry day itself counts, e.g. expiry today gives 1 and
			// shows "heute", expiry tomorrow gives 2 and shows "2 Tage".
			long remainingDays = ChronoUnit.DAYS.between(LocalDate.now(), Constants.AUTHORIZATION_EXPIRATION_DATE) + 1;
			this.lbAuthorizationExpirationDate.setText("<html>Berechtigung gültig bis: <b>"
					+ (Constants.AUTHORIZATION_EXPIRATION_DATE.getYear() == 9999 ? "∞"
							: Constants.germanDateFormatter.format(Constants.AUTHORIZATION_EXPIRATION_DATE) + " ("
									+ (remainingDays == 1 ? "heute" : remainingDays + " Tage") + ")")
					+ "</b></html>");
			// The refresh symbol is revealed only after a date is present, so renewing cannot
			// start before an expiry is known.
			this.lbRefreshAuthorizationExpirationDate.setVisible(true);
		}
	}
	
	/**
	 * Uses the same day count as the footer label and does nothing unless a date is set and the
	 * warning is switched on.
	 */
	public void checkAuthorizationExpirationWarning() {
		if (Constants.AUTHORIZATION_EXPIRATION_DATE != null 
				&& Constants.GENERAL_ADHOC_EXPIRATION_WARNING_ACTIVE) {
			long remainingDays = ChronoUnit.DAYS.between(LocalDate.now(), Constants.AUTHORIZATION_EXPIRATION_DATE) + 1;
			// A date already past gives zero or a negative count, which still passes this check;
			// e.g. with a threshold of 7, an expiry six days away gives 7 and shows the dialog.
			if (remainingDays <= Constants.GENERAL_ADHOC_EXPIRATION_WARNING_DAYS) {
				EvaOkDialog.getInstance(evaClient).showDialog(null, null, JOptionPane.INFORMATION_MESSAGE, "Zugriffsberechtigung läuft bald aus",
						"ePA-Zugriff besteht nur noch " + (remainingDays == 1 ? "heute" : remainingDays + " Tage"),
						"<html>Wenn Sie mit Zustimmung " + (Constants.PATIENT_IS_FEMALE ? "der Patientin" : "des Patienten")
								+ " länger Zugriff auf die ePA haben möchten,<br>sollten Sie "
								+ (Constants.PATIENT_IS_FEMALE ? "die Patientin" : "den Patienten")
								+ " darum bitten, Ihre Zugriffsrechte zu verlängern.</html>");
			}
		}
	}

	/**
	 * Only asks for focus, which Swing may refuse if the window is not active.
	 */
	public void focusDocumentsTable() {
		tbEPADocuments.requestFocusInWindow();
	}
}
