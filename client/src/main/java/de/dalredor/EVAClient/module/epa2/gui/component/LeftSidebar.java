/*
 * Sidebar of JIDE buttons that switches the EPA panel between its views and opens the settings
 * dialog. Each click or switch call first paints all entries white, then paints the chosen entry
 * orange and asks epaPanel to show the matching view. lastFocusedButton remembers the entry of the
 * visible view. Because of that, the settings entry, which shows a dialog instead of a view, keeps
 * the highlight on that entry, and switchToLastPanel can return to it. The button fields are
 * static, so all instances share them and each init call replaces them.
 */
package de.dalredor.EVAClient.module.epa2.gui.component;

import com.jidesoft.pane.CollapsiblePanes;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.epa2.gui.EPAPanel;
import de.dalredor.EVAClient.module.epa2.gui.EPAPanel.View;
import de.dalredor.EVAClient.module.epa2.gui.dialog.EPAParameterDialog;
import de.dalredor.EVAClient.module.recall.util.Constants;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class LeftSidebar extends CollapsiblePanes implements ActionListener {
	/** Color used when an entry is focused **/
	private static final Color selectionColor = new Color(255, 125, 0);

	private final EVAClientInterface evaClient;
	private final EPAPanel epaPanel;

	// All entries for the sidebar
	private static JideButton jbDocumentsOverview;
	private static JideButton jbDocumentSearch;
	private static JideButton jbDocumentUpload;
	private static JideButton jbAccessProtocol;
	private static JideButton jbSettings;

	/** Button of the currently visible view **/
	private static JideButton lastFocusedButton;

	public LeftSidebar(final EVAClientInterface evaClient, final EPAPanel epaPanel) {
		this.evaClient = evaClient;
		this.epaPanel = epaPanel;

		setBorder(BorderFactory.createEmptyBorder());
		setBackground(Constants.SIDEBAR_BACKGOUND_COLOR);
	
		init();
	}

	/**
	 * This method initializes the design of the panel
	 */
	public void init() {
		JLabel label = new JLabel(Icons.getImageIcon("", "", "abasoftlogo"), SwingConstants.CENTER);
		label.setOpaque(true);
		label.setBackground(Color.WHITE);
		add(label);
		
		jbDocumentsOverview = createJideButton("Dokumenten\u00fcbersicht",  Icons.getImageIcon("32", "actions", "documentation"));
		jbDocumentsOverview.setMnemonic('d');
		jbDocumentSearch =  createJideButton("Dokument suchen",  Icons.getImageIcon("32", "actions", "document-preview"));
		jbDocumentSearch.setMnemonic('s');
		jbDocumentUpload =  createJideButton("Dokument hochladen",  Icons.getImageIcon("32", "actions", "document-export"));
		jbDocumentUpload.setMnemonic('h');
		jbAccessProtocol = createJideButton("Zugriffsprotokoll",  Icons.getImageIcon("32", "actions", "edit-find-project"));
		jbAccessProtocol.setMnemonic('z');
		jbSettings = createJideButton("Einstellungen",  Icons.getImageIcon("32", "actions", "run-build-configure"));
		jbSettings.setMnemonic('e');
		
		add(jbDocumentsOverview);
		add(jbDocumentUpload);
		add(jbAccessProtocol);
		add(jbSettings);
		addExpansion();
		
		setGap(10);

		// select first entry of the sidebar
		jbDocumentsOverview.setForeground(selectionColor);
		// Set here so switchToLastPanel has an entry to return to; while it is null that method
		// closes the active plugin instead.
		lastFocusedButton = jbDocumentsOverview;
	}


	/**
	 * Every entry starts white with this sidebar as its action listener; the later alignment call
	 * wins, so the text is centered.
	 */
	private JideButton createJideButton(String name, Icon icon) {
		JideButton button = new JideButton(name, icon);
		button.setBackground(Color.WHITE);
		button.setForeground(Color.WHITE);
		button.setFont(Constants.FONT_14);
		button.setHorizontalAlignment(SwingConstants.LEFT);
		button.addActionListener(this);
		button.setMargin(new Insets(8, 3, 8, 7));
		button.setHorizontalAlignment(SwingConstants.CENTER);
		return button;
	}

	/**
	 * Dispatches on the clicked button; a source that is none of the five only resets all colors.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		// reset all colors
		jbDocumentsOverview.setForeground(Color.WHITE);
		jbDocumentSearch.setForeground(Color.WHITE);
		jbDocumentUpload.setForeground(Color.WHITE);
		jbAccessProtocol.setForeground(Color.WHITE);
		jbSettings.setForeground(Color.WHITE);

		Object source = e.getSource();

		// Each view entry highlights itself, shows its view and becomes the entry
		// switchToLastPanel returns to.
		if (source.equals(jbDocumentsOverview)) {
			jbDocumentsOverview.setForeground(selectionColor);
			epaPanel.switchPanel(View.DOCUMENTS_OVERVIEW);
			lastFocusedButton = jbDocumentsOverview;
		} else if (source.equals(jbDocumentSearch)) {
			jbDocumentSearch.setForeground(selectionColor);
			epaPanel.switchPanel(View.DOCUMENT_SEARCH);
			lastFocusedButton = jbDocumentSearch;
		} else if (source.equals(jbDocumentUpload)) {
			jbDocumentUpload.setForeground(selectionColor);
			epaPanel.switchPanel(View.DOCUMENT_UPLOAD);
			lastFocusedButton = jbDocumentUpload;
		} else if (source.equals(jbAccessProtocol)) {
			jbAccessProtocol.setForeground(selectionColor);
			epaPanel.switchPanel(View.ACCESS_PROTOCOL);
			lastFocusedButton = jbAccessProtocol;
		} else if (source.equals(jbSettings)) {
			// Settings is not a view: the previous entry stays highlighted and remains
			// lastFocusedButton, and the options dialog opens with the documents overview panel.
			lastFocusedButton.setForeground(selectionColor);
			EPAParameterDialog.showOptionsDialog(evaClient, evaClient.getMainFrame(), evaClient.getIconImages(), 0,
					epaPanel.getDocumentsOverviewPanel());
		}
	}

	/**
	 * Switch to the last shown panel, or close the plugin if there is none.
	 */
	public void switchToLastPanel() {
		// Replays the remembered entry without a click; unlike actionPerformed it does not change
		// lastFocusedButton.
		if (lastFocusedButton != null) {
			// reset all colors
			jbDocumentsOverview.setForeground(Color.WHITE);
			jbDocumentSearch.setForeground(Color.WHITE);
			jbDocumentUpload.setForeground(Color.WHITE);
			jbAccessProtocol.setForeground(Color.WHITE);
			jbSettings.setForeground(Color.WHITE);

			if (lastFocusedButton.equals(jbDocumentsOverview)) {
				jbDocumentsOverview.setForeground(selectionColor);
				epaPanel.switchPanel(View.DOCUMENTS_OVERVIEW);
			} else if (lastFocusedButton.equals(jbDocumentSearch)) {
				jbDocumentSearch.setForeground(selectionColor);
				epaPanel.switchPanel(View.DOCUMENT_SEARCH);
			} else if (lastFocusedButton.equals(jbDocumentUpload)) {
				jbDocumentUpload.setForeground(selectionColor);
				epaPanel.switchPanel(View.DOCUMENT_UPLOAD);
			} else if (lastFocusedButton.equals(jbAccessProtocol)) {
				jbAccessProtocol.setForeground(selectionColor);
				epaPanel.switchPanel(View.ACCESS_PROTOCOL);
			} else if (lastFocusedButton.equals(jbSettings)) {
				lastFocusedButton.setForeground(selectionColor);
				EPAParameterDialog.showOptionsDialog(evaClient, evaClient.getMainFrame(), evaClient.getIconImages(), 0,
						epaPanel.getDocumentsOverviewPanel());
			}
		} else {
			// With nothing remembered there is no view to return to, so the whole plugin is
			// closed.
			evaClient.closeActivePlugin();
		}
	}

	/**
	 * Highlights the entry for a view chosen by code, e.g. switchToView(View.ACCESS_PROTOCOL)
	 * paints that entry orange and shows its panel. It does not update lastFocusedButton, so a
	 * later switchToLastPanel returns to the entry last clicked.
	 */
	public void switchToView(View view) {
		// reset all colors
		jbDocumentsOverview.setForeground(Color.WHITE);
		jbDocumentSearch.setForeground(Color.WHITE);
		jbDocumentUpload.setForeground(Color.WHITE);
		jbAccessProtocol.setForeground(Color.WHITE);
		jbSettings.setForeground(Color.WHITE);
		
		switch(view) {
		case DOCUMENTS_OVERVIEW:
			jbDocumentsOverview.setForeground(selectionColor);
			epaPanel.switchPanel(View.DOCUMENTS_OVERVIEW);
			break;
		case DOCUMENT_UPLOAD:
			jbDocumentUpload.setForeground(selectionColor);
			epaPanel.switchPanel(View.DOCUMENT_UPLOAD);
			break;
		case ACCESS_PROTOCOL:
			jbAccessProtocol.setForeground(selectionColor);
			epaPanel.switchPanel(View.ACCESS_PROTOCOL);
			break;
		// Opens the options dialog while every entry stays white, since no entry is highlighted in
		// this case.
		case SETTINGS:
			EPAParameterDialog.showOptionsDialog(evaClient, evaClient.getMainFrame(), evaClient.getIconImages(), 0,
					epaPanel.getDocumentsOverviewPanel());
			break;
		// Views without a case here leave all entries white and the shown panel unchanged.
		default:
			break;
		
		}
	}

}
