/*
 * Table model for deleted entries with five columns: service, source folder, deletion time,
 * creation time and ID. getCellStyleAt turns each bean field into display text or an icon, while
 * getValueAt returns the raw field values. Both fetch the row's bean from the superclass first and
 * return an empty result when there is none.
 */
package de.dalredor.EVAClient.kvconnect.data;

import com.jidesoft.grid.CellStyle;

import java.util.Date;

public class TrashTableModel extends AbstractBeanTableModel {
	
	public TrashTableModel () {
		super(new String[] { "Dienst", "Ursprung", "Gelöscht am", "Erstellt am", "ID" }); 
	}
	
	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
		// rowCellStyle is one inherited object reused for every cell, so it is reset before
		// filling; otherwise text or an icon from an earlier cell could carry over.
		resetCellStyle();
		
		AbstractBean abstractBean = getBean(rowIndex);
		if (abstractBean == null)
			return rowCellStyle;
		
		switch (columnIndex) {
			case 0: // SERVICE_TYPE
				rowCellStyle.setIcon(serviceIcons.get(abstractBean.getServiceType().getIdentifier())); break;
			case 1: // DELETED_FROM
				String folder = FOLDER_NAME_MAP.get(abstractBean.getDeletedFrom());
				rowCellStyle.setText(folder != null ? folder : ""); break;
			case 2: // DELETED_TIMESTAMP
				// A timestamp of 0 or less shows as empty text rather than as a formatted 1970
				// date.
				rowCellStyle.setText(abstractBean.getDeletedTimestamp() > 0 ? dateFormat.format(new Date(abstractBean.getDeletedTimestamp())) : ""); break;
			case 3: // CREATED_TIMESTAMP
				rowCellStyle.setText(abstractBean.getTimestamp() > 0 ? dateFormat.format(new Date(abstractBean.getTimestamp())) : ""); break;
			case 4: // ID
				rowCellStyle.setText(String.valueOf(abstractBean.getID())); break;
		}
		
		rowCellStyle.setToolTipText(getRowToolTipText(abstractBean));
		return rowCellStyle;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {		
		AbstractBean abstractBean = getBean(rowIndex);
		
		if (abstractBean == null)
			return null;
		
		switch (columnIndex) {
			case 0: // SERVICE_TYPE
				return abstractBean.getServiceTypeString();
			case 1: // DELETED_FROM
				return abstractBean.getDeletedFrom();
			case 2: // DELETED_TIMESTAMP
				return abstractBean.getDeletedTimestamp();
			case 3: // CREATED_TIMESTAMP
				return abstractBean.getTimestamp();	
			case 4: // ID
				return abstractBean.getID();
		}
		
		return null;
	}

}
