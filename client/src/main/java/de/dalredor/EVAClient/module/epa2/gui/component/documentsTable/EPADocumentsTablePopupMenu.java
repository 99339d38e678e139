/*
 * Offers context actions (show, download, archive, toggle a confidentiality mark, delete) on the
 * documents selected in the table, each handing the current selection to EPADocumentFunctions. The
 * details item stays disabled, and the archive item depends on a license flag. Each time the menu
 * is shown, setVisible reads the selected documents' confidentiality codes and local file
 * extensions to relabel or enable the mark item and the archive item, then repacks the menu for
 * the new text.
 */
package de.dalredor.EVAClient.module.epa2.gui.component.documentsTable;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.module.epa2.function.EPADocumentFunctions;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;
import de.dalredor.EVAClient.module.epa2.object.epadocument.Code;
import de.dalredor.EVAClient.module.epa2.util.Constants;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import net.lingala.zip4j.util.FileUtils;

public class EPADocumentsTablePopupMenu extends JPopupMenu
{
	private final EVAClientInterface evaClient;
	private final EPADocumentsTable epaDocumentsTable;
	private final EPADocumentsTableModel tableModel;
	
	private final JMenuItem miShow = new JMenuItem("Anzeigen", Icons.getSmallImageIcon("actions", "layer-visible-on"));
	private final JMenuItem miShowDetails = new JMenuItem("Dokumentendetails", Icons.getSmallImageIcon("actions", "help-about"));
	private final JMenuItem miDownload = new JMenuItem("Herunterladen", Icons.getSmallImageIcon("actions", "download"));
	private final JMenuItem miArchive = new JMenuItem("Archivieren", Icons.getSmallImageIcon("abasoft", "evaarchiv"));
	private final JMenuItem miLEAE = new JMenuItem("Als LE-äquivalent kennzeichnen", Icons.getSmallImageIcon("actions", "edit-redo"));
	private final JMenuItem miDelete = new JMenuItem("Löschen", Icons.getSmallImageIcon("actions", "edit-delete"));
	
	/**
	 * True when the mark item should add the mark, false when it should remove it; recomputed on
	 * each showing and passed to reclassifyEPADocuments.
	 */
	private boolean markerAddLEAE;
	
	
	public EPADocumentsTablePopupMenu(EVAClientInterface evaClient, EPADocumentsTable epaDocumentsTable, EPADocumentsTableModel tableModel)
	{
		this.evaClient = evaClient;
		this.epaDocumentsTable = epaDocumentsTable;
		this.tableModel = tableModel;
		
		initComponents();
	}
	
	
	private void initComponents()
	{
		// Build menu
		add(miShow);
		add(miShowDetails);
		add(new JSeparator());
		add(miDownload);
		add(miArchive);
		add(miLEAE);
		add(new JSeparator());
		add(miDelete);
		
		// Action listeners
		miShow.addActionListener(e ->
		{
			EPADocumentFunctions.downloadEPADocuments(epaDocumentsTable.getSelectedEPADocuments(), true, true);
		});
		
		miDownload.addActionListener(e ->
		{
			// Download passes both flags false, unlike show and the table's double click.
			EPADocumentFunctions.downloadEPADocuments(epaDocumentsTable.getSelectedEPADocuments(), false, false);
		});
		
		miArchive.addActionListener(e ->
		{
			EPADocumentFunctions.archiveEPADocuments(epaDocumentsTable.getSelectedEPADocuments());
		});
		
		miLEAE.addActionListener(e ->
		{
			EPADocumentFunctions.reclassifyEPADocuments(epaDocumentsTable.getSelectedEPADocuments(), markerAddLEAE);
		});
		
		miDelete.addActionListener(e ->
		{
			// Only the delete action also receives the table model.
			EPADocumentFunctions.deleteEPADocuments(epaDocumentsTable.getSelectedEPADocuments(), tableModel);
		});
		
		// Overwrites
		miShowDetails.setEnabled(false);
		miShowDetails.setToolTipText("In Entwicklung...");
		
		// Without the license the item stays disabled for good; with it, setVisible decides per
		// selection.
		miArchive.setEnabled(Constants.ARCHIVE_LICENSE_ACTIVE);
		if (!Constants.ARCHIVE_LICENSE_ACTIVE)
		{
			miArchive.setToolTipText("Sie verfügen über keine EVA Archiv-Lizenz.");
		}
	}
	
	
	@Override
	public void setVisible(boolean visible)
	{
		// The parent shows the menu first; the items are adjusted afterwards and pack resizes the
		// menu to fit them.
		super.setVisible(visible);
		
		if (visible)
		{
			// Prepare text for LEÄ-Marker and deactivate menu item for LEI
			markerAddLEAE = true;
			
			boolean archivable = false;
			
			miLEAE.setText("Als LE-äquivalent kennzeichnen");
			miLEAE.setEnabled(true);
			
			// For each document the first "LEÄ" or "LEI" code found ends its code loop, and no
			// later document undoes the change: with one document holding "LEÄ" and another "LEI",
			// the item offers removal and is disabled.
			for (EPA2Document document : epaDocumentsTable.getSelectedEPADocuments())
			{
				for (Code code : document.getConfidentialityCodes())
				{
					if (code.getCode().equals("LEÄ"))
					{
						markerAddLEAE = false;
						miLEAE.setText("LE-äquivalent Kennzeichnung entfernen");
						break;
					}
					else if (code.getCode().equals("LEI"))
					{
						miLEAE.setEnabled(false);
						break;
					}
				}
				
				// Archiving is allowed if any selected document has no local file path or has a
				// lowercased extension in the supported set; once true, the remaining documents'
				// paths are not examined.
				archivable = archivable || document.getLocalFilePath() == null ||
						Constants.archiveSupportedFileExtensions.contains(FileUtils.getFileExtension(document.getLocalFilePath().toFile()).toLowerCase());
			}
			
			if (Constants.ARCHIVE_LICENSE_ACTIVE)
			{
				miArchive.setEnabled(archivable);
				// A null tooltip clears it; otherwise one selected document gets the singular
				// wording and several get the plural.
				miArchive.setToolTipText(archivable
						                         ? null
						                         : (epaDocumentsTable.getSelectedEPADocuments().size() == 1
								                            ? "Dateiformat"
								                            : "Dateiformate")
								                           + " nicht unterstützt");
			}
			
			pack();
		}
	}
}
