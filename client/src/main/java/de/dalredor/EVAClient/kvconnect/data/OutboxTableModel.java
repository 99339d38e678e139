/*
 * Presents outgoing messages as an eight-column table: service, doctor, attachments, signature,
 * first recipient, subject, creation time and ID. getValueAt returns raw values, and
 * getCellStyleAt decorates one shared style with icons, a monospaced doctor column, formatted
 * dates and a tooltip. Unlike the inbox, there is no status flag column and no bold for unseen
 * rows.
 */
package de.dalredor.EVAClient.kvconnect.data;

import com.jidesoft.grid.CellStyle;

import java.util.Date;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class OutboxTableModel extends AbstractBeanTableModel {

	public OutboxTableModel() {
		super(new String[] { "Dienst", "Arzt", "Anhänge", "Signiert", "Empfänger", "Betreff", "Erstellt am", "ID" });
	}

	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
		// The style object is shared across cells, so it is reset before this cell's properties
		// are set.
		resetCellStyle();
		AbstractBean bean = getBean(rowIndex);
		if (bean == null) {
			return rowCellStyle;
		}
		switch (columnIndex) {
		case 0:
			rowCellStyle.setIcon(serviceIcons.get(bean.getServiceType().getIdentifier()));
			break;
		case 1:
			rowCellStyle.setFont(monoFont);
			break;
		case 2:
			if (bean.getDocumentCount() > 0) {
				rowCellStyle.setIcon(attachmentIcon);
				rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
			}
			break;
		case 3:
			if (bean.getSignedTimestamp() > 0L) {
				rowCellStyle.setIcon(signedIcon);
				rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
			}
			break;
		case 6:
			// Uses the creation time, not the bean's timestamp; a time of 0 or less shows an empty
			// cell.
			rowCellStyle.setText(bean.getCreatedTimestamp() > 0L ? dateFormat.format(new Date(bean.getCreatedTimestamp())) : "");
			break;
		case 7:
			rowCellStyle.setText(String.valueOf(bean.getID()));
			break;
		default:
			break;
		}
		rowCellStyle.setToolTipText(getRowToolTipText(bean));
		return rowCellStyle;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		AbstractBean bean = getBean(rowIndex);
		if (bean == null) {
			return null;
		}
		switch (columnIndex) {
		case 0:
			return bean.getServiceTypeString();
		case 1:
			return bean.getDoctor();
		case 2:
			return bean.getDocumentCount();
		case 3:
			return bean.getSignedTimestamp();
		case 4:
			return bean.getFirstRecipientString();
		case 5:
			return bean.getSubject();
		case 6:
			return bean.getCreatedTimestamp();
		case 7:
			return bean.getID();
		default:
			return null;
		}
	}

	/**
	 * Columns 2 and 3 are declared Icon although their values are a count and a timestamp. The
	 * other columns take the class of row 0's value, or String when it is null.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 2:
		case 3:
			return Icon.class;
		default: {
			Object value = getValueAt(0, columnIndex);
			if (value != null) {
				return value.getClass();
			} else {
				return String.class;
			}
		}
		}
	}

	@Override
	public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
		// Clears the shared header style so that only columns 1 to 3 get an icon with empty text.
		headerCellStyle.setIcon(null);
		headerCellStyle.setText(null);

		switch (columnIndex) {
		case 1:
			headerCellStyle.setIcon(doctorIcon);
			headerCellStyle.setText("");
			break;
		case 2:
			headerCellStyle.setIcon(attachmentIcon);
			headerCellStyle.setText("");
			break;
		case 3:
			headerCellStyle.setIcon(signedIcon);
			headerCellStyle.setText("");
			break;
		}

		return headerCellStyle;
	}

}
