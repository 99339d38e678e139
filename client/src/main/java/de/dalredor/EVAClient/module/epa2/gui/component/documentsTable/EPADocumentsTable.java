/*
 * Shows the model's filtered EPA2 documents in a table whose columns cannot be reordered and whose
 * cells are all drawn by one renderer. A double click on a selection passes the selected documents
 * to downloadEPADocuments with both flags true, as the popup's show item also does.
 */
package de.dalredor.EVAClient.module.epa2.gui.component.documentsTable;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.module.epa2.function.EPADocumentFunctions;
import de.dalredor.EVAClient.module.epa2.object.EPA2Document;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JTable;

public class EPADocumentsTable extends JTable
{
	private final EPADocumentsTableModel model;
	
	public EPADocumentsTable(EVAClientInterface evaClient, EPADocumentsTableModel model)
	{
		this.model = model;
		setModel(model);
		tableHeader.setReorderingAllowed(false);
		setDefaultRenderer(Object.class, new EPADocumentsTableCellRenderer(model));
		
		// Scales a 40-pixel base by the client's font factor and truncates, so a factor of 1.25
		// gives 50-pixel rows.
		int rowHeight = (int) (40.0f * evaClient.getFontSizeFactor());
		setRowHeight(rowHeight);
		
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				int rowClicks = e.getClickCount();
				// Only the second and later presses of a multi-click act, and only when at least
				// one row is selected.
				if (rowClicks < 2 || getSelectedRowCount() <= 0)
					return;
				
				// Double click opens the selected documents
				ArrayList<EPA2Document> epaDocuments = getSelectedEPADocuments();
				EPADocumentFunctions.downloadEPADocuments(epaDocuments, true, true);
			}
		});
	}
	
	
	public ArrayList<EPA2Document> getSelectedEPADocuments()
	{
		int[] selectedRows = getSelectedRows();
		
		ArrayList<EPA2Document> selectedEPADocuments = new ArrayList<>(selectedRows.length);
		
		for (int i = 0; i < selectedRows.length; i++)
		{
			// Selected view row indices are used directly as positions in the filtered list, the
			// same list and order the model builds its text rows from.
			selectedEPADocuments.add(model.getFilteredDocuments().get(selectedRows[i]));
		}
		
		return selectedEPADocuments;
	}
}
