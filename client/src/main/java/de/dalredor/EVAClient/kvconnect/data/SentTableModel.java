/*
 * Supplies a ten-column table of sent messages for a JIDE grid. Raw values come from getValueAt,
 * and rendering (icons, fonts, formatted dates, tooltips) comes from getCellStyleAt; both read the
 * same AbstractBean rows through getBean. getStatusIcon derives the confirmation column's flag
 * from the service type, the MDN and quitt data and the message's age, and both paths use it. Cell
 * and header styles are single shared instances that each call clears and refills before
 * returning.
 */
package de.dalredor.EVAClient.kvconnect.data;

import com.jidesoft.grid.CellStyle;

import de.dalredor.EVAClient.kvconnect.data.enums.Service;

import java.util.Date;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class SentTableModel extends AbstractBeanTableModel {

	public SentTableModel() {
		super(new String[] { "Dienst", "Arzt", "Anhänge", "Signiert", "Bestätigung", "Empfänger", "Betreff",
				"Versendet am", "Erstellt am", "ID" });
	}

	/**
	 * Returns null when no rule applies, so the cell stays without an icon. An MDN timestamp of -1
	 * or lower takes the QSPB-only branch; otherwise an unconfirmed message's flag follows its age
	 * since sending. For eArztbrief, eNachricht and OneClick, older than 2 days is yellow and
	 * older than 6 days (518,400,000 ms) is red. For DaleUV and eDMP/eHKS/FEK the limits are 3.5
	 * and 7 days. Example: an unconfirmed eArztbrief sent 3 days ago is yellow, while a DaleUV of
	 * the same age is black.
	 */
	private Icon getStatusIcon(AbstractBean element) {
		long mdnTs = element.getMdnTimestamp();
		Icon icon = null;
		Service serviceType = element.getServiceType();
		long diffTs = System.currentTimeMillis() - element.getSentTimestamp();
		if (mdnTs > -1) {
			if (serviceType.equals(Service.eArztbrief) || serviceType.equals(Service.eNachricht)) {
				// An MDN value of 0 means no receipt yet, so age colours the flag; any other value
				// here gives green.
				if (mdnTs == 0) {
					if (diffTs > 1000 * 60 * 60 * 24 * 6) {
						icon = redFlagIcon;
					} else if (diffTs > 1000 * 60 * 60 * 24 * 2) {
						icon = yellowFlagIcon;
					} else {
						icon = blackFlagIcon;
					}
				} else {
					icon = greenFlagIcon;
				}
			} else if (serviceType.equals(Service.OneClick)) {
				if (mdnTs < 1) {
					if (diffTs > 1000 * 60 * 60 * 24 * 6) {
						icon = redFlagIcon;
					} else if (diffTs > 1000 * 60 * 60 * 24 * 2) {
						icon = yellowFlagIcon;
					} else {
						icon = blackFlagIcon;
					}
				}
				// The quitt timestamp settles the returned icon: 0 ages the flag over the same 2-
				// and 6-day limits, and any other value gives green.
				if (element.getQuittTimestamp() == 0) {
					if (diffTs > 1000 * 60 * 60 * 24 * 6) {
						icon = redFlagIcon;
					} else if (diffTs > 1000 * 60 * 60 * 24 * 2) {
						icon = yellowFlagIcon;
					} else {
						icon = blackFlagIcon;
					}
				} else {
					icon = greenFlagIcon;
				}
			} else if (serviceType.equals(Service.DaleUV)) {
				if (mdnTs < 1) {
					if (diffTs > 1000 * 60 * 60 * 24 * 7) {
						icon = redFlagIcon;
					} else if (diffTs > 1000 * 60 * 60 * 24 * 3.5) {
						icon = yellowFlagIcon;
					} else {
						icon = blackFlagIcon;
					}
				} else {
					// Once an MDN exists, the quitt status string decides: "0" is green, "3" or
					// "5" is yellow, and anything else, null included, is red.
					String quittStatus = element.getQuittStatus();
					if ("0".equals(quittStatus)) {
						icon = greenFlagIcon;
					} else if ("3".equals(quittStatus) || "5".equals(quittStatus)) {
						icon = yellowFlagIcon;
					} else {
						icon = redFlagIcon;
					}
				}
			} else if (serviceType.equals(Service.eDMP) || serviceType.equals(Service.eHKS)
					|| serviceType.equals(Service.FEK)) {
				if (mdnTs < 1) {
					if (diffTs > 1000 * 60 * 60 * 24 * 7) {
						icon = redFlagIcon;
					} else if (diffTs > 1000 * 60 * 60 * 24 * 3.5) {
						icon = yellowFlagIcon;
					} else {
						icon = blackFlagIcon;
					}
				} else {
					// Only "0" counts as success for these services; every other status, null
					// included, is red.
					String quittStatus = element.getQuittStatus();
					if ("0".equals(quittStatus)) {
						icon = greenFlagIcon;
					} else {
						icon = redFlagIcon;
					}
				}
			}
		} else {
			// Without an MDN, only QSPB messages whose header from getXKVCHeader starts with the
			// V2.0 delivery prefix get a flag; unlisted status strings leave the icon null.
			if (serviceType.equals(Service.QSPB) && element.getXKVCHeader().startsWith("QSPB;Lieferung;V2.0")) {
				String quittStatus = element.getQuittStatus();
				if ("0".equals(quittStatus)) {
					icon = greenFlagIcon;
				} else if ("1".equals(quittStatus)) {
					icon = blackFlagIcon;
				} else if ("3".equals(quittStatus)) {
					icon = yellowFlagIcon;
				} else if ("4".equals(quittStatus)) {
					icon = redFlagIcon;
				}
			}
		}
		return icon;
	}

	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
		// rowCellStyle is one instance shared by all cells, so leftovers from the previous cell
		// must be cleared before this one is styled.
		resetCellStyle();

		AbstractBean element = getBean(rowIndex);
		// Rows without a bean get the freshly reset style and no tooltip.
		if (element == null) {
			return rowCellStyle;
		}
		switch (columnIndex) {
		case 0:
			rowCellStyle.setIcon(serviceIcons.get(element.getServiceType().getIdentifier()));
			break;
		case 1:
			rowCellStyle.setFont(monoFont);
			break;
		case 2:
			if (element.getDocumentCount() > 0) {
				rowCellStyle.setIcon(attachmentIcon);
				rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
			}
			break;
		case 3:
			if (element.getSignedTimestamp() > 0) {
				rowCellStyle.setIcon(signedIcon);
				rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
			}
			break;
		case 4: {
			Icon icon = getStatusIcon(element);
			if (icon != null) {
				rowCellStyle.setIcon(icon);
				rowCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
			}
			break;
		}
		case 7:
			// Timestamps of 0 or below show as an empty cell instead of a formatted epoch date.
			rowCellStyle.setText(
					element.getSentTimestamp() > 0 ? dateFormat.format(new Date(element.getSentTimestamp())) : "");
			break;
		case 8:
			rowCellStyle.setText(
					element.getCreatedTimestamp() > 0 ? dateFormat.format(new Date(element.getCreatedTimestamp()))
							: "");
			break;
		case 9:
			rowCellStyle.setText(String.valueOf(element.getID()));
			break;
		}
		// Every column of a row gets the same tooltip, built from the row's bean.
		rowCellStyle.setToolTipText(getRowToolTipText(element));
		return rowCellStyle;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		AbstractBean element = getBean(rowIndex);
		if (element == null) {
			return null;
		}
		switch (columnIndex) {
		case 0:
			return element.getServiceTypeString();
		case 1:
			return element.getDoctor();
		case 2:
			return element.getDocumentCount();
		case 3:
			return element.getSignedTimestamp();
		case 4:
			return getStatusIcon(element);
		case 5:
			return element.getFirstRecipientString();
		case 6:
			return element.getSubject();
		case 7:
			return element.getSentTimestamp();
		case 8:
			return element.getCreatedTimestamp();
		case 9:
			return element.getID();
		}
		return null;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Columns 2 to 4 are reported as Icon so they render through the cell-style icons. The
		// others take the class of the row-0 value, falling back to String when there is no row-0
		// bean or the value is null, as in an empty table.
		switch (columnIndex) {
		case 2:
		case 3:
		case 4:
			return Icon.class;
		default:
			Object value = getValueAt(0, columnIndex);
			if (value != null) {
				return value.getClass();
			}
			return String.class;
		}
	}

	@Override
	public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
		// headerCellStyle is shared, so its icon and text are cleared first. Columns 1 to 4 become
		// icon-only headers with empty text; other columns keep null text.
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
		case 4:
			headerCellStyle.setIcon(mailFlagIcon);
			headerCellStyle.setText("");
			break;
		}
		return headerCellStyle;
	}
}
