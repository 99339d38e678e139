/*
 * Presents received messages as a nine-column table. getValueAt supplies raw data per column,
 * while getCellStyleAt overlays icons, formatted text, bold for unseen rows and a tooltip on one
 * shared style object. getStatusIcon picks the acknowledgement flag and feeds both the value and
 * the style of column 3. getColumnClass samples row 0 for the columns without icons.
 */
package de.dalredor.EVAClient.kvconnect.data;

import com.jidesoft.grid.CellStyle;

import de.dalredor.EVAClient.kvconnect.data.enums.Service;

import java.awt.Font;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class InboxTableModel extends AbstractBeanTableModel {

	public InboxTableModel() {
		// The order of these headers fixes the column indexes used by every switch below.
		super(new String[] { "Dienst", "Anhänge", "Signiert", "Bestätigung", "Archiviert am", "Sender", "Betreff", "Erhalten am", "ID" });
	}

	/**
	 * Returns the flag for the Bestätigung column, or null for none. eArztbrief, eNachricht and
	 * QSPB show blue once the MDN time is at least 0. All other services need the acknowledgement
	 * header first, and services outside the listed ones get null. Example: DaleUV with a positive
	 * quitt time and status "5" gives yellow, while eDMP with "5" gives red.
	 */
	private Icon getStatusIcon(AbstractBean bean) {
		Icon icon = null;
		Service serviceType = bean.getServiceType();
		String xKVCHeader = bean.getXKVCHeader();
		if (!serviceType.equals(Service.eArztbrief) && !serviceType.equals(Service.eNachricht) && !serviceType.equals(Service.QSPB)) {
			if (xKVCHeader.equals(serviceType.getValueForAcknowledgement())) {
				// A quitt time below 1 means the header marks an acknowledgement but no receipt
				// time is recorded yet, so the flag is black.
				if (bean.getQuittTimestamp() < 1L) {
					icon = blackFlagIcon;
				} else {
					String quittStatus = bean.getQuittStatus();
					if (serviceType.equals(Service.DaleUV)) {
						if (quittStatus.equals("0")) {
							icon = greenFlagIcon;
						} else if (quittStatus.equals("3") || quittStatus.equals("5")) {
							icon = yellowFlagIcon;
						} else {
							icon = redFlagIcon;
						}
					} else if (serviceType.equals(Service.eDMP) || serviceType.equals(Service.eHKS) || serviceType.equals(Service.FEK) || serviceType.equals(Service.OneClick)) {
						if (quittStatus.equals("0")) {
							icon = greenFlagIcon;
						} else {
							icon = redFlagIcon;
						}
					}
				}
			}
		} else {
			if (bean.getMdnTimestamp() > -1L) {
				icon = blueFlagIcon;
			}
		}
		return icon;
	}

	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
		// rowCellStyle is one object reused for every cell, and each case sets only some
		// properties, so it is reset first to keep an icon or bold font from the previous cell
		// from carrying over.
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
			if (bean.getDocumentCount() > 0) {
				rowCellStyle.setIcon(attachmentIcon);
				rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
			}
			break;
		case 2:
			if (bean.getSignedTimestamp() > 0) {
				rowCellStyle.setIcon(signedIcon);
				rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
			}
			break;
		case 3:
			Icon icon = getStatusIcon(bean);
			if (icon != null) {
				rowCellStyle.setIcon(icon);
				rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
			}
			break;
		case 4:
			if (bean.getArchivedTimestamp() > 0L) {
				rowCellStyle.setIcon(archivedIcon);
				rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
			}
			break;
		case 6:
			rowCellStyle.setText(bean.getSubject());
			break;
		case 7:
			// The cell shows a formatted date, or an empty string when the time is 0 or less,
			// while getValueAt keeps the raw long.
			rowCellStyle.setText(bean.getTimestamp() > 0L ? dateFormat.format(new Date(bean.getTimestamp())) : "");
			break;
		case 8:
			rowCellStyle.setText(String.valueOf(bean.getID()));
			break;
		default:
			break;
		}
		// Rows with a seen time below 1 render bold in every column.
		if (bean.getSeenTimestamp() < 1) {
			rowCellStyle.setFontStyle(Font.BOLD);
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
			return bean.getDocumentCount();
		case 2:
			return bean.getSignedTimestamp();
		case 3:
			return getStatusIcon(bean);
		case 4:
			return bean.getArchivedTimestamp();
		case 5:
			return bean.getSenderString();
		case 6:
			return bean.getSubject();
		case 7:
			return bean.getTimestamp();
		case 8:
			return bean.getID();
		default:
			return null;
		}
	}

	/**
	 * Columns 1 to 4 report Icon even though getValueAt gives counts or timestamps there; their
	 * icon comes from getCellStyleAt. The remaining columns take the class of row 0's value, and
	 * fall back to String when it is null.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 1:
		case 2:
		case 3:
		case 4:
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
		// headerCellStyle is shared, so icon and text are cleared on each call; only columns 1 to
		// 4 swap their caption for an icon with empty text.
		headerCellStyle.setIcon(null);
		headerCellStyle.setText(null);

		switch (columnIndex) {
		case 1:
			headerCellStyle.setIcon(attachmentIcon);
			headerCellStyle.setText("");
			break;
		case 2:
			headerCellStyle.setIcon(signedIcon);
			headerCellStyle.setText("");
			break;
		case 3:
			headerCellStyle.setIcon(mailFlagIcon);
			headerCellStyle.setText("");
			break;
		case 4:
			headerCellStyle.setIcon(archivedIcon);
			headerCellStyle.setText("");
			break;
		}

		return headerCellStyle;
	}

}
